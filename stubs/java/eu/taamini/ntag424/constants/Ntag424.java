/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.constants;

public final class Ntag424 {
    /** The key that every key slot holds when the tag leaves the factory. */
    public static final byte[] FACTORY_KEY = new byte[16];
    /** The capability container file. */
    public static final int CC_FILE_NUMBER = 1;
    /** The NDEF file. */
    public static final int NDEF_FILE_NUMBER = 2;

    private Ntag424() {
    }
}
