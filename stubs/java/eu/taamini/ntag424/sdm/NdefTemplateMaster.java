/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424.sdm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the NDEF file content for a URL: one URI record, the URL whole (identifier code 00h),
 * with {PICC}, {FILE} and {MAC} replaced by placeholders of the lengths the tag mirrors in ASCII
 * hex, their offsets set in the SDM settings.
 */
public class NdefTemplateMaster {
    /** NLEN (2 bytes), record header D1h 01h, payload length, type 'U', identifier code. */
    private static final int URI_START = 7;
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(PICC|FILE|MAC)\\}");

    /** LRP mirrors 24 bytes of PICC data (48 hex digits), AES 16 (32 digits). */
    public boolean usesLRP;
    /** Bytes of file data that the tag encrypts; the {FILE} placeholder is twice as long. */
    public int fileDataLength;

    public byte[] generateNdefTemplateFromUrlString(String url, SDMSettings sdmSettings) {
        StringBuilder uri = new StringBuilder();
        Matcher placeholder = PLACEHOLDER.matcher(url);
        int copied = 0;
        boolean first = true;
        while (placeholder.find()) {
            uri.append(url, copied, placeholder.start());
            int offset = URI_START + uri.toString().getBytes(StandardCharsets.UTF_8).length;
            if (first) {
                sdmSettings.sdmMacInputOffset = offset;
                first = false;
            }
            int length = switch (placeholder.group(1)) {
                case "PICC" -> {
                    sdmSettings.sdmPiccDataOffset = offset;
                    yield usesLRP ? 48 : 32;
                }
                case "FILE" -> {
                    sdmSettings.sdmEncOffset = offset;
                    sdmSettings.sdmEncLength = 2 * fileDataLength;
                    yield 2 * fileDataLength;
                }
                default -> {
                    sdmSettings.sdmMacOffset = offset;
                    yield 16;
                }
            };
            uri.append("0".repeat(length));
            copied = placeholder.end();
        }
        uri.append(url.substring(copied));
        byte[] text = uri.toString().getBytes(StandardCharsets.UTF_8);
        int recordLength = 5 + text.length;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(recordLength >> 8);
        file.write(recordLength);
        file.writeBytes(new byte[] {(byte) 0xD1, 0x01, (byte) (text.length + 1), 'U', 0x00});
        file.writeBytes(text);
        return file.toByteArray();
    }
}
