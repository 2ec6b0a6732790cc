/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.card;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A key and, when diversifyKeys is set, the data that AN10922 AES-128 diversification derives a
 * per-card key from.
 */
public class KeyInfo {
    public boolean diversifyKeys;
    public byte[] key;
    public byte[] applicationId;
    public byte[] systemIdentifier;

    /**
     * The key for the card with this UID: CMAC(key, 01h || UID || application ID || system
     * identifier), or the key itself when diversification is off.
     */
    public byte[] generateKeyForCardUid(byte[] uid) {
        if (!diversifyKeys) {
            return key.clone();
        }
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update((byte) 0x01);
        cmac.update(uid, 0, uid.length);
        cmac.update(applicationId, 0, applicationId.length);
        cmac.update(systemIdentifier, 0, systemIdentifier.length);
        byte[] diversified = new byte[16];
        cmac.doFinal(diversified, 0);
        return diversified;
    }
}
