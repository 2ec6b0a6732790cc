/*
 * Stand-in for the NTAG 424 DNA library that TagsWindow imports (no registry serves it): written from
 * its callers and the tag's published command set, with only the members that TagsWindow calls.
 */
package eu.taamini.ntag424;

import eu.taamini.ntag424.exception.ProtocolException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.Consumer;

/**
 * Sends NTAG 424 native commands, each wrapped in an ISO 7816-4 APDU (CLA 90, INS = command code,
 * data, Le 00), through the transceiver that the caller hands in.
 */
public class DnaCommunicator {
    private static final byte[] SELECT_NDEF_APPLICATION = HexFormat.of().parseHex("00A4040007D276000085010100");

    /**
     * Sends one command APDU to the tag and returns its whole response, status included.
     */
    public interface Transceiver {
        byte[] transceive(byte[] command) throws IOException;
    }

    private Transceiver transceiver;
    private Consumer<String> logger = info -> { };

    public void setTransceiver(Transceiver transceiver) {
        this.transceiver = transceiver;
    }

    public void setLogger(Consumer<String> logger) {
        this.logger = logger;
    }

    /**
     * Selects the tag's NDEF application.
     */
    public void beginCommunication() throws IOException {
        exchange("ISOSelectFile", SELECT_NDEF_APPLICATION);
    }

    /**
     * Sends a native command and returns the response data. Statuses 91 00 and 90 00 pass, and
     * 91 AF where the tag asks for the next frame; any other is a ProtocolException naming it.
     */
    public byte[] nativeCommand(String name, int command, byte[] data) throws IOException {
        byte[] apdu = new byte[data.length + (data.length == 0 ? 5 : 6)];
        apdu[0] = (byte) 0x90;
        apdu[1] = (byte) command;
        if (data.length > 0) {
            apdu[4] = (byte) data.length;
            System.arraycopy(data, 0, apdu, 5, data.length);
        }
        return exchange(name, apdu);
    }

    private byte[] exchange(String name, byte[] apdu) throws IOException {
        byte[] response = transceiver.transceive(apdu);
        int status = response.length < 2 ? -1
                : ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
        logger.accept(name + ": " + String.format("%04X", status));
        if (status != 0x9100 && status != 0x9000 && status != 0x91AF) {
            throw new ProtocolException(name + " refused by the tag with status " + String.format("%04X", status));
        }
        return Arrays.copyOf(response, response.length - 2);
    }
}
