/*
 * Encodes bytes as standard Base64 with '=' padding, turning each three input bytes into four
 * alphabet characters; encodedLength uses the same length formula, so callers can check a size
 * budget before encoding.
 */
package com.elberia.app.util;

/**
 * Tiny dependency-free Base64 (standard alphabet, '=' padding).
 */
public final class B64 {
    private B64() {}

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        // Null input yields an empty string, the same as an empty array.
        if (data == null) return "";
        int n = data.length;
        StringBuilder out = new StringBuilder(((n + 2) / 3) * 4);
        int i = 0;
        // The condition i + 2 < n stops before a partial group, leaving 0, 1 or 2 bytes for the
        // padding branches below.
        for (; i + 2 < n; i += 3) {
            int triple = ((data[i] & 0xFF) << 16)
                    | ((data[i + 1] & 0xFF) << 8)
                    | (data[i + 2] & 0xFF);
            out.append(ALPHABET[(triple >> 18) & 0x3F])
                    .append(ALPHABET[(triple >> 12) & 0x3F])
                    .append(ALPHABET[(triple >> 6) & 0x3F])
                    .append(ALPHABET[triple & 0x3F]);
        }
        int rem = n - i;
        // For example, one byte 0x4D gives the bit groups 010011 and 010000, which are indexes 19
        // and 16, so the output is "TQ==".
        if (rem == 1) {
            int triple = (data[i] & 0xFF) << 16;
            out.append(ALPHABET[(triple >> 18) & 0x3F])
                    .append(ALPHABET[(triple >> 12) & 0x3F])
                    .append("==");
        } else if (rem == 2) {
            int triple = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
            out.append(ALPHABET[(triple >> 18) & 0x3F])
                    .append(ALPHABET[(triple >> 12) & 0x3F])
                    .append(ALPHABET[(triple >> 6) & 0x3F])
                    .append('=');
        }
        return out.toString();
    }

    /** Base64 length for {@code n} raw bytes (matches encode()). */
    public static int encodedLength(int n) {
        return ((n + 2) / 3) * 4;
    }
}
