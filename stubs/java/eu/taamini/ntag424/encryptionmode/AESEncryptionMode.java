/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.encryptionmode;

import eu.taamini.ntag424.DnaCommunicator;
import eu.taamini.ntag424.exception.ProtocolException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AuthenticateEV2First with AES-128. Commands after it go plain: this stand-in, like the tag
 * stand-in, leaves out secure messaging.
 */
public class AESEncryptionMode {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Returns true when the tag proves it holds the key, false when it does not.
     */
    public static boolean authenticateEV2(DnaCommunicator communicator, int keyNumber, byte[] key) throws IOException {
        return authenticate(communicator, new byte[] {(byte) keyNumber, 0x00}, key);
    }

    /**
     * The challenge-response: the tag sends E(RndB); the reader answers E(RndA || RndB rotated);
     * the tag, if it holds the key, answers E(TI || RndA rotated || capabilities).
     */
    static boolean authenticate(DnaCommunicator communicator, byte[] keyAndCapabilities, byte[] key) throws IOException {
        byte[] rndB = aes(Cipher.DECRYPT_MODE, key, communicator.nativeCommand("AuthenticateEV2First", 0x71, keyAndCapabilities));
        byte[] rndA = new byte[16];
        RANDOM.nextBytes(rndA);
        byte[] answer = new byte[32];
        System.arraycopy(rndA, 0, answer, 0, 16);
        System.arraycopy(rotate(rndB), 0, answer, 16, 16);
        byte[] proof;
        try {
            proof = aes(Cipher.DECRYPT_MODE, key, communicator.nativeCommand("AuthenticateEV2Part2", 0xAF, aes(Cipher.ENCRYPT_MODE, key, answer)));
        } catch (ProtocolException e) {
            return false;
        }
        return proof.length == 32 && Arrays.equals(Arrays.copyOfRange(proof, 4, 20), rotate(rndA));
    }

    private static byte[] rotate(byte[] bytes) {
        byte[] rotated = Arrays.copyOfRange(bytes, 1, bytes.length + 1);
        rotated[bytes.length - 1] = bytes[0];
        return rotated;
    }

    /**
     * AES-128 in CBC mode with a zero IV, as authentication uses it.
     */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("AES failed: " + e.getMessage(), e);
        }
    }
}
