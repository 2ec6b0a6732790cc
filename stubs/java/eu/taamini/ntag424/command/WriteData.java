/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * WriteData (8Dh): writes the data at the offset, in frames of at most 128 bytes.
 */
public class WriteData {

    private static final int FRAME = 128;

    public static void run(DnaCommunicator communicator, int fileNumber, byte[] data, int offset) throws IOException {
        for (int done = 0; done < data.length; done += FRAME) {
            int length = Math.min(FRAME, data.length - done);
            byte[] frame = new byte[7 + length];
            frame[0] = (byte) fileNumber;
            FileSettings.putInt24(frame, 1, offset + done);
            FileSettings.putInt24(frame, 4, length);
            System.arraycopy(data, done, frame, 7, length);
            communicator.nativeCommand("WriteData", 0x8D, frame);
        }
    }
}
