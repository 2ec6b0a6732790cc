/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.DnaCommunicator;

import java.io.IOException;

/**
 * GetCardUID (51h): the tag's real 7-byte UID; needs an authenticated session.
 */
public class GetCardUid {

    public static byte[] run(DnaCommunicator communicator) throws IOException {
        return communicator.nativeCommand("GetCardUID", 0x51, new byte[0]);
    }
}
