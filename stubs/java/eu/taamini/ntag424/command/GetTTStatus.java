/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * GetTTStatus (F7h): the permanent and current tag tamper status, 'C' for a closed loop.
 */
public class GetTTStatus {

    public static byte[] run(DnaCommunicator communicator) throws IOException {
        return communicator.nativeCommand("GetTTStatus", 0xF7, new byte[0]);
    }
}
