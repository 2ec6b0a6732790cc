/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * GetFileSettings (F5h).
 */
public class GetFileSettings {

    public static FileSettings run(DnaCommunicator communicator, int fileNumber) throws IOException {
        return FileSettings.parse(communicator.nativeCommand("GetFileSettings", 0xF5, new byte[] {(byte) fileNumber}));
    }
}
