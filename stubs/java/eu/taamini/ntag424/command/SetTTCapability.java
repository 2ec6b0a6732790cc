/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * SetConfiguration (5Ch) option 07h: turns on tag tamper detection, its status readable without
 * a key (Eh); needs a session of key 0.
 */
public class SetTTCapability {

    public static void run(DnaCommunicator communicator) throws IOException {
        communicator.nativeCommand("SetConfiguration", 0x5C, new byte[] {0x07, 0x01, 0x0E});
    }
}
