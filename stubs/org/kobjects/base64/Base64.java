// Replacement for kobjects' Base64, written for this project (not the original library).
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;

/** Standard-alphabet Base64 with '=' padding; encode breaks the text with "\r\n" after every 15 full quads (60 characters). */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        StringBuilder text = new StringBuilder(data.length * 4 / 3 + data.length / 45 * 2 + 4);
        int i = 0;
        int quads = 0;
        for (; i + 3 <= data.length; i += 3) {
            int bits = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            text.append(ALPHABET[bits >> 18]).append(ALPHABET[(bits >> 12) & 63])
                    .append(ALPHABET[(bits >> 6) & 63]).append(ALPHABET[bits & 63]);
            if (++quads == 15) {
                quads = 0;
                text.append("\r\n");
            }
        }
        if (data.length - i == 2) {
            int bits = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            text.append(ALPHABET[bits >> 18]).append(ALPHABET[(bits >> 12) & 63])
                    .append(ALPHABET[(bits >> 6) & 63]).append('=');
        } else if (data.length - i == 1) {
            int bits = (data[i] & 0xff) << 16;
            text.append(ALPHABET[bits >> 18]).append(ALPHABET[(bits >> 12) & 63]).append("==");
        }
        return text.toString();
    }

    /** Decodes quads, skipping characters up to ' ' between them; stops at '=' padding. */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int i = 0;
        int length = text.length();
        while (true) {
            while (i < length && text.charAt(i) <= ' ') {
                i++;
            }
            if (i == length) {
                break;
            }
            int bits = (value(text.charAt(i)) << 18) + (value(text.charAt(i + 1)) << 12);
            out.write(bits >> 16);
            if (text.charAt(i + 2) == '=') {
                break;
            }
            bits += value(text.charAt(i + 2)) << 6;
            out.write((bits >> 8) & 0xff);
            if (text.charAt(i + 3) == '=') {
                break;
            }
            bits += value(text.charAt(i + 3));
            out.write(bits & 0xff);
            i += 4;
        }
        return out.toByteArray();
    }

    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        } else if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        } else if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        } else if (c == '+') {
            return 62;
        } else if (c == '/') {
            return 63;
        } else if (c == '=') {
            return 0;
        }
        throw new RuntimeException("unexpected code: " + c);
    }
}
