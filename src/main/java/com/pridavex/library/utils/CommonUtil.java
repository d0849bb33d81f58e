package com.pridavex.library.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Conversions shared by the device library, the dongle module and the app: hexadecimal text,
 * the CRCs of the dongle frames and of the bootloader image, device serialisation for the static
 * database, and the MAC address / EPC mapping.
 */
public class CommonUtil {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Bytes as upper-case hexadecimal text, two digits per byte: {0x0F, 0x0A} gives "0F0A".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Same as byteArrayToHexString; the dongle module uses this name for its CRC text.
     */
    public static String bytesToHex(byte[] bytes) {
        return byteArrayToHexString(bytes);
    }

    /**
     * Hexadecimal text, two digits per byte and either case, as bytes: "0a05" gives {0x0A, 0x05}
     * and "" gives an empty array.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    /**
     * CRC of the dongle frames: CRC-16 with polynomial 0x1021 processed bit-reversed (0x8408),
     * initial value 0xFFFF and final XOR 0xFFFF (the X.25 / HDLC frame check), returned low byte
     * first. "SK" gives {0x0F, 0x0A} and "SI" gives {0x1D, 0x29}, hence the frames "[SK0F0A]" and
     * "[SI1D29]".
     */
    public static byte[] crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >>> 1) ^ 0x8408;
                } else {
                    crc >>>= 1;
                }
            }
        }
        crc ^= 0xFFFF;
        return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)};
    }

    /**
     * @return true when crc holds the two bytes crc16 gives for data
     */
    public static boolean checkCrc(byte[] data, byte[] crc) {
        return Arrays.equals(crc16(data), crc);
    }

    /**
     * CRC of a firmware image for the bootloader: CRC-16/CCITT with polynomial 0x1021, initial value
     * 0xFFFF, no reflection and no final XOR, returned high byte first ("123456789" gives
     * {0x29, 0xB1}).
     */
    public static byte[] crc16CCITT(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) ^ 0x1021) & 0xFFFF;
                } else {
                    crc = (crc << 1) & 0xFFFF;
                }
            }
        }
        return new byte[]{(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
    }

    /**
     * Java serialisation of the object, as Base64 text to store in the static database.
     */
    public static String encodeSerializableObjToString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Inverse of encodeSerializableObjToString.
     */
    public static Object decodeStringToSerializableObj(String string) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(string, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * EPC under which the OrbiEdge engine knows a device: its MAC address without the colons, in
     * upper case, so "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF". epcToMAC is the inverse.
     */
    public static String macToEpc(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    /**
     * MAC address of an EPC made by macToEpc: "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF".
     */
    public static String epcToMAC(String epc) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < epc.length(); i += 2) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(epc, i, i + 2);
        }
        return mac.toString();
    }

    /**
     * The text encoded for use in a URL query (UTF-8, application/x-www-form-urlencoded).
     */
    public static String encodeURLString(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
