/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * SetConfiguration (5Ch) option 00h: turns on random ID, so that the reader sees a new random
 * UID at each activation; needs a session of key 0.
 */
public class SetPICCConfiguration {

    public static void run(DnaCommunicator communicator) throws IOException {
        communicator.nativeCommand("SetConfiguration", 0x5C, new byte[] {0x00, 0x02});
    }
}
