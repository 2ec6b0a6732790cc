/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * ChangeKey (C4h); needs a session of key 0. Key 0 takes the new key and its version; the others
 * take (new key XOR old key), the version and a CRC32 of the new key, so that the tag refuses a
 * wrong old key.
 */
public class ChangeKey {

    public static void run(DnaCommunicator communicator, int keyNumber, byte[] oldKey, byte[] newKey, int keyVersion)
            throws IOException {
        byte[] data = new byte[keyNumber == 0 ? 18 : 22];
        data[0] = (byte) keyNumber;
        for (int i = 0; i < 16; i++) {
            data[1 + i] = (byte) (keyNumber == 0 ? newKey[i] : newKey[i] ^ oldKey[i]);
        }
        data[17] = (byte) keyVersion;
        if (keyNumber != 0) {
            CRC32 crc = new CRC32();
            crc.update(newKey);
            FileSettings.putInt24(data, 18, (int) crc.getValue());
            data[21] = (byte) (crc.getValue() >>> 24);
        }
        communicator.nativeCommand("ChangeKey", 0xC4, data);
    }
}
