/*
 * Builds a 64-symbol alphabet and a reverse lookup table once when the class loads, then encodes
 * bytes three at a time into four symbols. The six bits of each symbol are gathered from scattered
 * positions across the three input bytes rather than taken in plain order.
 */
package com.geetest.sdk;

// Base64-like encoding with a custom bit permutation; '(' and ')' are the
// last two symbols and '.' is used as padding.
public class Base64Codec {

    /**
     * Filled in order: A–Z at indices 0–25, a–z at 26–51, digits at 52–61, '(' at 62 and ')' at
     * 63.
     */
    private static char[] ALPHABET = new char[64];
    private static byte[] DECODE_TABLE;

    static {
        int index = 0;

        for (char c = 'A'; c <= 'Z'; c++) {
            ALPHABET[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            ALPHABET[index++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            ALPHABET[index++] = c;
        }

        ALPHABET[index++] = '(';
        ALPHABET[index++] = ')';

        // Indexed by character code below 128; each entry holds that character's alphabet index,
        // or -1 if it is not in the alphabet.
        DECODE_TABLE = new byte[128];
        for (index = 0; index < DECODE_TABLE.length; index++) {
            DECODE_TABLE[index] = -1;
        }
        for (index = 0; index < 64; index++) {
            DECODE_TABLE[ALPHABET[index]] = (byte) index;
        }
    }

    public static char[] encode(byte[] data) {
        return encode(data, data.length);
    }

    public static char[] encode(byte[] data, int len) {
        // Number of symbols that carry data; for len 4 this is 6 while out holds 8, so the last
        // two symbols become padding.
        int len2 = (len * 4 + 2) / 3;
        char[] out = new char[(len + 2) / 3 * 4];
        int k = 0, m = 0;
        while (k < len) {
            int n0 = data[k++] & 0xff;
            // Bytes past len are read as zero, so a short final group still yields four symbols.
            int n1 = (k < len ? data[k++] : 0) & 0xff;
            int n2 = (k < len ? data[k++] : 0) & 0xff;
            int s0 = (n0 & 0x60) >>> 1;
            int s1 = (n0 & 0x80) >>> 2;
            int s2 = (n1 & 0x40) >>> 1;
            int s3 = (n1 & 0x80) >>> 4;
            int o0 = s0 | n0 & 0xf;
            int o1 = s1 | n0 & 0x10 | s3 | (n1 & 0x30) >>> 3 | (n1 & 4) >>> 2;
            int o2 = s2 | (n1 & 8) << 1 | (n1 & 3) << 2 | (n2 & 0x10) >>> 3
                    | (n2 & 4) >>> 2;
            int o3 = (n2 & 0xe0) >>> 2 | (n2 & 8) >> 1 | (n2 & 3);
            out[m++] = ALPHABET[o0];
            out[m++] = ALPHABET[o1];
            out[m] = m < len2 ? ALPHABET[o2] : '.';
            m++;
            out[m] = m < len2 ? ALPHABET[o3] : '.';
            m++;
        }
        return out;
    }

}
