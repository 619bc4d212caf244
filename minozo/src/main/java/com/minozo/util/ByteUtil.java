package com.minozo.util;

/**
 * Byte helpers.
 */
public class ByteUtil {

    /**
     * @return the bytes as lower case hex digits, two per byte
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            buf.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            buf.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return buf.toString();
    }
}
