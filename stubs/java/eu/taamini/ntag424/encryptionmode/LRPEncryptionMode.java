/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.encryptionmode;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * AuthenticateLRPFirst: the EV2 handshake with the LRP flag (PCDcap2.1 = 02h) set.
 */
public class LRPEncryptionMode {

    public static boolean authenticateLRP(DnaCommunicator communicator, int keyNumber, byte[] key) throws IOException {
        return AESEncryptionMode.authenticate(communicator, new byte[] {(byte) keyNumber, 0x01, 0x02}, key);
    }
}
