/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.command;

import eu.taamini.ntag424.sdm.SDMSettings;

import java.io.ByteArrayOutputStream;

/**
 * A file's settings as GetFileSettings reads and ChangeFileSettings writes them. Access rights are
 * key numbers 0 to 4, Eh for free access and Fh for none.
 */
public class FileSettings {
    public int fileType;
    /** Bits 1-0 of the file option: 0 plain, 1 MAC, 3 full encryption. */
    public int commMode;
    public int readPerm;
    public int writePerm;
    public int readWritePerm;
    public int changePerm;
    public int fileSize;
    public SDMSettings sdmSettings = new SDMSettings();

    /**
     * Reads FileType, FileOption, AccessRights, FileSize and, where SDM is on, the SDM options,
     * SDM access rights and the offsets that these call for.
     */
    static FileSettings parse(byte[] data) {
        FileSettings settings = new FileSettings();
        settings.fileType = data[0];
        settings.commMode = data[1] & 0x03;
        settings.readWritePerm = (data[2] >> 4) & 0x0F;
        settings.changePerm = data[2] & 0x0F;
        settings.readPerm = (data[3] >> 4) & 0x0F;
        settings.writePerm = data[3] & 0x0F;
        settings.fileSize = getInt24(data, 4);
        SDMSettings sdm = settings.sdmSettings;
        sdm.sdmEnabled = (data[1] & 0x40) != 0;
        if (sdm.sdmEnabled) {
            int options = data[7];
            sdm.sdmOptionUid = (options & 0x80) != 0;
            sdm.sdmOptionReadCounter = (options & 0x40) != 0;
            sdm.sdmOptionReadCounterLimit = (options & 0x20) != 0;
            sdm.sdmOptionEncryptFileData = (options & 0x10) != 0;
            sdm.sdmMetaReadPerm = (data[8] >> 4) & 0x0F;
            sdm.sdmFileReadPerm = data[8] & 0x0F;
            sdm.sdmReadCounterRetrievalPerm = data[9] & 0x0F;
            int[] offsets = new int[(data.length - 10) / 3];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = getInt24(data, 10 + 3 * i);
            }
            int next = 0;
            boolean plainMirror = sdm.sdmMetaReadPerm == 0x0E;
            if (plainMirror && sdm.sdmOptionUid) sdm.sdmUidOffset = offsets[next++];
            if (plainMirror && sdm.sdmOptionReadCounter) sdm.sdmReadCounterOffset = offsets[next++];
            if (sdm.sdmMetaReadPerm <= 4) sdm.sdmPiccDataOffset = offsets[next++];
            if (sdm.sdmFileReadPerm != 0x0F) {
                sdm.sdmMacInputOffset = offsets[next++];
                if (sdm.sdmOptionEncryptFileData) {
                    sdm.sdmEncOffset = offsets[next++];
                    sdm.sdmEncLength = offsets[next++];
                }
                sdm.sdmMacOffset = offsets[next++];
            }
            if (sdm.sdmOptionReadCounterLimit) sdm.sdmReadCounterLimit = offsets[next];
        }
        return settings;
    }

    /**
     * FileOption, AccessRights and, where SDM is on, its options, access rights and offsets.
     */
    byte[] toChangeBytes() {
        SDMSettings sdm = sdmSettings;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(commMode | (sdm.sdmEnabled ? 0x40 : 0));
        out.write(readWritePerm << 4 | changePerm);
        out.write(readPerm << 4 | writePerm);
        if (sdm.sdmEnabled) {
            out.write((sdm.sdmOptionUid ? 0x80 : 0) | (sdm.sdmOptionReadCounter ? 0x40 : 0)
                    | (sdm.sdmOptionReadCounterLimit ? 0x20 : 0) | (sdm.sdmOptionEncryptFileData ? 0x10 : 0) | 0x01);
            out.write(sdm.sdmMetaReadPerm << 4 | sdm.sdmFileReadPerm);
            out.write(0xF0 | sdm.sdmReadCounterRetrievalPerm);
            boolean plainMirror = sdm.sdmMetaReadPerm == 0x0E;
            if (plainMirror && sdm.sdmOptionUid) writeInt24(out, sdm.sdmUidOffset);
            if (plainMirror && sdm.sdmOptionReadCounter) writeInt24(out, sdm.sdmReadCounterOffset);
            if (sdm.sdmMetaReadPerm <= 4) writeInt24(out, sdm.sdmPiccDataOffset);
            if (sdm.sdmFileReadPerm != 0x0F) {
                writeInt24(out, sdm.sdmMacInputOffset);
                if (sdm.sdmOptionEncryptFileData) {
                    writeInt24(out, sdm.sdmEncOffset);
                    writeInt24(out, sdm.sdmEncLength);
                }
                writeInt24(out, sdm.sdmMacOffset);
            }
            if (sdm.sdmOptionReadCounterLimit) writeInt24(out, sdm.sdmReadCounterLimit);
        }
        return out.toByteArray();
    }

    /** Puts a 3-byte number, least significant byte first, as the tag's commands take them. */
    static void putInt24(byte[] target, int index, int value) {
        target[index] = (byte) value;
        target[index + 1] = (byte) (value >> 8);
        target[index + 2] = (byte) (value >> 16);
    }

    private static void writeInt24(ByteArrayOutputStream out, int value) {
        byte[] bytes = new byte[3];
        putInt24(bytes, 0, value);
        out.writeBytes(bytes);
    }

    private static int getInt24(byte[] data, int index) {
        return (data[index] & 0xFF) | (data[index + 1] & 0xFF) << 8 | (data[index + 2] & 0xFF) << 16;
    }
}
