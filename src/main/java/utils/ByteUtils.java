/*
 * Converts byte arrays to lowercase hex and back, and computes SHA-256 digests. fromHex accepts
 * either letter case, because Character.digit reads both.
 */
package utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] fromHex(String hex) {
        // The integer division drops an odd trailing character. For example, "abc" yields the
        // single byte 0xab.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("invalid hex string");
            }
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes sign extension from negative bytes. For (byte) 0xf0, the shift
            // gives -1, and the mask turns it into 15, which is 'f'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    // SHA-256
    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
