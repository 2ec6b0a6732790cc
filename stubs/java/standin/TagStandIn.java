/*
 * Stand-in for NTAG 424 DNA tags, which can't be had here. It connects to the virtual PC/SC reader
 * (Debian's pcscd with the vsmartcard vpcd driver, on 127.0.0.1:35963) as the card lying on it,
 * so that the program's own javax.smartcardio code runs unchanged. One tag lies on the reader at a
 * time: a line with a 7-byte UID in hex places that tag (a factory-new one the first time), an
 * empty line lifts it. Commands go plain after authentication, as the ntag424 stand-in sends them.
 * Start: java standin.TagStandIn (with pcscd running)
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TagStandIn {
    private static final int VPCD_PORT = 35963;
    /** An ISO 14443-4 card as PC/SC readers present it. */
    private static final byte[] ATR = HexFormat.of().parseHex("3B8180018080");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One tag's memory, as the data sheet gives it from the factory. */
    public static class Tag {
        public final byte[] uid;
        public final byte[][] keys = new byte[5][16];
        public final int[] keyVersions = new int[5];
        /** Files 01h (capability container), 02h (NDEF) and 03h (proprietary). */
        public final byte[][] files = {
                HexFormat.of().parseHex("001720010000FF0406E104010000000506E10500808283" + "00".repeat(9)),
                new byte[256], new byte[128]};
        /** Per file: FileOption, the two AccessRights bytes (RW|Change, Read|Write), then the SDM part. */
        public final byte[][] settings = {{0x00, 0x00, (byte) 0xE0}, {0x00, (byte) 0xE0, (byte) 0xEE}, {0x03, 0x30, 0x23}};
        public boolean randomUid;
        public boolean tagTamper;

        public Tag(byte[] uid) {
            this.uid = uid;
        }
    }

    /** A command the tag refuses, with the second byte of its status (91 xx). */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    private final Map<String, Tag> tags = new HashMap<>();
    private Socket socket;
    private Thread thread;
    private Tag tag;
    private int authenticatedKey = -1;
    private int pendingKey = -1;
    private byte[] pendingRndB;
    private byte[] randomId;

    public static void main(String[] args) throws Exception {
        TagStandIn reader = new TagStandIn();
        System.out.println("Type a 7-byte UID in hex to place that tag on the reader, an empty line to lift it.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                reader.lift();
                System.out.println("Tag lifted");
            } else {
                reader.place(line.trim());
                System.out.println("Tag " + line.trim().toUpperCase() + " placed");
            }
        }
        reader.lift();
    }

    /** Lifts any tag, then places the one with this UID (hex), factory-new the first time. */
    public synchronized Tag place(String uidHex) throws IOException {
        lift();
        byte[] uid = HexFormat.of().parseHex(uidHex);
        if (uid.length != 7) {
            throw new IllegalArgumentException("A tag UID has 7 bytes");
        }
        tag = tags.computeIfAbsent(uidHex.toUpperCase(), key -> new Tag(uid));
        socket = new Socket("127.0.0.1", VPCD_PORT);
        Socket connection = socket;
        thread = new Thread(() -> serve(connection), "tag " + uidHex);
        thread.setDaemon(true);
        thread.start();
        return tag;
    }

    /** Lifts the tag, and gives pcscd, which polls the reader, time to see it gone. */
    public synchronized void lift() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
            try {
                thread.join(2000);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** vpcd sends a 2-byte length, then the bytes: 0 power off, 1 on, 2 reset, 4 the ATR, or an APDU. */
    private void serve(Socket connection) {
        try (DataInputStream in = new DataInputStream(connection.getInputStream());
             DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = null;
                if (message.length == 1 && message[0] == 4) {
                    answer = ATR;
                } else if (message.length == 1) {
                    powerUp();
                } else {
                    answer = answer(message);
                }
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // The tag was lifted, or the reader went away.
        }
    }

    private synchronized void powerUp() {
        authenticatedKey = -1;
        pendingRndB = null;
        randomId = new byte[4];
        RANDOM.nextBytes(randomId);
        randomId[0] = 0x08;
    }

    private synchronized byte[] answer(byte[] apdu) {
        if ((apdu[0] & 0xFF) == 0xFF && (apdu[1] & 0xFF) == 0xCA) {
            return join(tag.randomUid ? randomId : tag.uid, new byte[] {(byte) 0x90, 0x00});
        }
        if (apdu[0] == 0x00 && (apdu[1] & 0xFF) == 0xA4) {
            authenticatedKey = -1;
            return new byte[] {(byte) 0x90, 0x00};
        }
        if ((apdu[0] & 0xFF) != 0x90) {
            return new byte[] {0x6E, 0x00};
        }
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        try {
            int command = apdu[1] & 0xFF;
            byte[] response = command(command, data);
            return join(response, new byte[] {(byte) 0x91, (byte) (command == 0x71 ? 0xAF : 0x00)});
        } catch (Refusal refusal) {
            authenticatedKey = -1;
            return new byte[] {(byte) 0x91, (byte) refusal.status};
        } catch (RuntimeException e) {
            authenticatedKey = -1;
            return new byte[] {(byte) 0x91, 0x7E};
        }
    }

    private byte[] command(int command, byte[] data) throws Refusal {
        switch (command) {
            case 0x71: { // AuthenticateEV2First / AuthenticateLRPFirst: keyNo, capabilities
                authenticatedKey = -1;
                pendingKey = data[0];
                if (pendingKey < 0 || pendingKey > 4) {
                    throw new Refusal(0x40);
                }
                pendingRndB = new byte[16];
                RANDOM.nextBytes(pendingRndB);
                return aes(Cipher.ENCRYPT_MODE, tag.keys[pendingKey], pendingRndB);
            }
            case 0xAF: { // second part: E(RndA || RndB rotated) -> E(TI || RndA rotated || capabilities)
                if (pendingRndB == null) {
                    throw new Refusal(0xCA);
                }
                byte[] key = tag.keys[pendingKey];
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, data);
                boolean match = Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotate(pendingRndB));
                pendingRndB = null;
                if (!match) {
                    throw new Refusal(0xAE);
                }
                authenticatedKey = pendingKey;
                byte[] proof = new byte[32];
                RANDOM.nextBytes(proof);
                System.arraycopy(rotate(Arrays.copyOf(plain, 16)), 0, proof, 4, 16);
                return aes(Cipher.ENCRYPT_MODE, key, proof);
            }
            case 0xC4: { // ChangeKey: keyNo, key data, version [, CRC32 of the new key]
                requireKey(0);
                int keyNumber = data[0];
                if (keyNumber == 0) {
                    tag.keys[0] = Arrays.copyOfRange(data, 1, 17);
                    authenticatedKey = -1;
                } else {
                    byte[] newKey = Arrays.copyOfRange(data, 1, 17);
                    for (int i = 0; i < 16; i++) {
                        newKey[i] ^= tag.keys[keyNumber][i];
                    }
                    CRC32 crc = new CRC32();
                    crc.update(newKey);
                    if (int32(data, 18) != (int) crc.getValue()) {
                        throw new Refusal(0x1E);
                    }
                    tag.keys[keyNumber] = newKey;
                }
                tag.keyVersions[keyNumber] = data[17];
                return new byte[0];
            }
            case 0xF5: { // GetFileSettings: FileType, FileOption, AccessRights, FileSize, SDM part
                byte[] settings = settings(data[0]);
                byte[] size = {(byte) tag.files[data[0] - 1].length, (byte) (tag.files[data[0] - 1].length >> 8), 0};
                return join(new byte[] {0x00}, Arrays.copyOf(settings, 3), size, Arrays.copyOfRange(settings, 3, settings.length));
            }
            case 0x5F: { // ChangeFileSettings: fileNo, FileOption, AccessRights, SDM part
                requireAccess(settings(data[0])[1] & 0x0F);
                tag.settings[data[0] - 1] = Arrays.copyOfRange(data, 1, data.length);
                return new byte[0];
            }
            case 0x8D: { // WriteData: fileNo, offset (3), length (3), data
                byte[] settings = settings(data[0]);
                int write = settings[2] & 0x0F;
                int readWrite = (settings[1] >> 4) & 0x0F;
                if (!allows(write) && !allows(readWrite)) {
                    throw new Refusal(0x9D);
                }
                byte[] file = tag.files[data[0] - 1];
                int offset = int32(data, 1) & 0xFFFFFF;
                int length = int32(data, 4) & 0xFFFFFF;
                if (offset + length > file.length || length != data.length - 7) {
                    throw new Refusal(0xBE);
                }
                System.arraycopy(data, 7, file, offset, length);
                return new byte[0];
            }
            case 0x51: // GetCardUID
                if (authenticatedKey < 0) {
                    throw new Refusal(0x9D);
                }
                return tag.uid.clone();
            case 0x5C: // SetConfiguration: option 00h PICC configuration, 07h tag tamper
                requireKey(0);
                if (data[0] == 0x00 && (data[1] & 0x02) != 0) {
                    tag.randomUid = true;
                } else if (data[0] == 0x07) {
                    tag.tagTamper = (data[1] & 0x01) != 0;
                }
                return new byte[0];
            case 0xF7: // GetTTStatus: permanent and current status, 'C' for a closed loop
                if (!tag.tagTamper) {
                    throw new Refusal(0x1C);
                }
                return new byte[] {'C', 'C'};
            default:
                throw new Refusal(0x1C);
        }
    }

    private byte[] settings(int fileNumber) throws Refusal {
        if (fileNumber < 1 || fileNumber > 3) {
            throw new Refusal(0xF0);
        }
        return tag.settings[fileNumber - 1];
    }

    private void requireKey(int keyNumber) throws Refusal {
        if (authenticatedKey != keyNumber) {
            throw new Refusal(0x9D);
        }
    }

    private void requireAccess(int access) throws Refusal {
        if (!allows(access)) {
            throw new Refusal(0x9D);
        }
    }

    /** Eh is free access, Fh none, 0 to 4 the key whose session is needed. */
    private boolean allows(int access) {
        return access == 0x0E || access == authenticatedKey;
    }

    private static int int32(byte[] data, int index) {
        int value = 0;
        for (int i = Math.min(index + 3, data.length - 1); i >= index; i--) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }

    private static byte[] rotate(byte[] bytes) {
        byte[] rotated = Arrays.copyOfRange(bytes, 1, bytes.length + 1);
        rotated[bytes.length - 1] = bytes[0];
        return rotated;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] join(byte[]... parts) {
        byte[] joined = new byte[Arrays.stream(parts).mapToInt(part -> part.length).sum()];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, joined, at, part.length);
            at += part.length;
        }
        return joined;
    }
}
