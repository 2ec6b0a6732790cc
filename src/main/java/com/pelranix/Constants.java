package com.pelranix;

/**
 * Contents written to the tag's 32-byte capability container file (file 01h).
 */
public class Constants {

    /**
     * The tag's factory content: NDEF file E104h of 256 bytes, read and write access granted.
     */
    public static final byte[] NDEF_FILE_01_CAPABILITY_CONTAINER_DEFAULT = {
            0x00, 0x17, 0x20, 0x01, 0x00, 0x00, (byte) 0xFF,
            0x04, 0x06, (byte) 0xE1, 0x04, 0x01, 0x00, 0x00, 0x00,
            0x05, 0x06, (byte) 0xE1, 0x05, 0x00, (byte) 0x80, (byte) 0x82, (byte) 0x83,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * As the factory content, but the NDEF file is read-only to NFC Forum readers.
     */
    public static final byte[] NDEF_FILE_01_CAPABILITY_CONTAINER_R = {
            0x00, 0x17, 0x20, 0x01, 0x00, 0x00, (byte) 0xFF,
            0x04, 0x06, (byte) 0xE1, 0x04, 0x01, 0x00, 0x00, (byte) 0xFF,
            0x05, 0x06, (byte) 0xE1, 0x05, 0x00, (byte) 0x80, (byte) 0x82, (byte) 0x83,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };
}
