/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.sdm;

/**
 * Secure Dynamic Messaging settings of the NDEF file. Access rights are key numbers 0 to 4, Eh
 * for free and Fh for none; offsets count bytes from the start of the file.
 */
public class SDMSettings {
    public boolean sdmEnabled;
    public boolean sdmOptionUid;
    public boolean sdmOptionReadCounter;
    public boolean sdmOptionReadCounterLimit;
    public boolean sdmOptionEncryptFileData;
    public int sdmMetaReadPerm = 0x0F;
    public int sdmFileReadPerm = 0x0F;
    public int sdmReadCounterRetrievalPerm = 0x0F;
    public int sdmReadCounterLimit;
    public int sdmUidOffset;
    public int sdmReadCounterOffset;
    public int sdmPiccDataOffset;
    public int sdmMacInputOffset;
    public int sdmEncOffset;
    public int sdmEncLength;
    public int sdmMacOffset;
}
