/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;
import java.io.ByteArrayOutputStream;

/**
 * ChangeFileSettings (5Fh); needs a session of the file's change key.
 */
public class ChangeFileSettings {

    public static void run(DnaCommunicator communicator, int fileNumber, FileSettings settings) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(fileNumber);
        data.writeBytes(settings.toChangeBytes());
        communicator.nativeCommand("ChangeFileSettings", 0x5F, data.toByteArray());
    }
}
