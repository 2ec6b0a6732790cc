package com.pelranix;

import java.util.HexFormat;

/**
 * Hex conversions for keys and UIDs.
 */
public class Utils {

    /**
     * Returns the bytes as upper-case hex without separators.
     */
    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    /**
     * Returns null for null or empty text, and throws IllegalArgumentException for text that is
     * not hex.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        return HexFormat.of().parseHex(hex);
    }
}
