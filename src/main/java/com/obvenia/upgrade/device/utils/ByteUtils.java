/*
 * Static helpers that pack bytes into an int and render byte arrays as hex text for logs.
 */
package com.obvenia.upgrade.device.utils;

import java.nio.ByteBuffer;

public class ByteUtils {

    private ByteUtils() {

    }

    public static int combineByte(byte... bytes) {
        int result = 0;

        int length = bytes.length;

        for (int i = 0; i < length; i++) {
            byte b = bytes[i];
            // Bytes are combined big-endian and unsigned, e.g. (0x12, 0xFF) gives 0x12FF; an empty
            // array gives 0, and only up to four bytes give a plain result because longer shifts
            // wrap.
            result |= (b & 0xff) << (8 * (length - i - 1));
        }

        return result;
    }

    public static String changeByteArrayToString(byte[] data) {
        StringBuilder builder = new StringBuilder();

        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);

            builder.append("0x");

            if (hex.length() == 1) {
                builder.append("0");
            }

            builder.append(hex).append(" ");
        }

        // Produces the same text as getStringFromByteArray, e.g. "0X0A 0XFF ", since the prefix is
        // uppercased too.
        return builder.toString().toUpperCase();
    }

    public static String getStringFromByteBuffer(ByteBuffer byteBuffer) {
        return getStringFromByteArray(byteBuffer.array());
    }

    public static String getStringFromByteArray(byte[] data) {
        StringBuilder builder = new StringBuilder();

        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);

            builder.append("0x");

            if (hex.length() == 1) {
                builder.append("0");
            }

            builder.append(hex).append(" ");
        }

        return builder.toString().toUpperCase();
    }

    public static String byteArrayToString(byte[] b) {
        if (b == null) return null;
        else {
            StringBuilder result = new StringBuilder();
            for (Byte item : b) {
                // Unlike the other formatters this pads nothing and keeps a lowercase prefix: byte
                // -1 prints as "0xFF " and 10 as "0xA ".
                result.append(String.format("0x%X ", item));
            }
            return result.toString();
        }
    }
}
