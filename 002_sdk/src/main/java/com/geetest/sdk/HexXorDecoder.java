/*
 * Turns a string of character pairs into bytes by looking up each character's index in a table
 * string. It then XORs every byte with a repeating key and returns the result as a String, and
 * decodeDefault runs this on a fixed input.
 */
package com.geetest.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HexXorDecoder {
    private static final String quotes = "";
    private static final String key = "geetest";

    // Decodes hex digit pairs into bytes, then XORs them with the key
    private static String decode(String input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(input.length() / 2);
        // The input length must be even, or charAt(pos + 1) throws on the last odd character.
        for (int pos = 0; pos < input.length(); pos += 2) {
            out.write((quotes.indexOf(input.charAt(pos)) << 4 | quotes.indexOf(input.charAt(pos + 1))));
        }

        byte[] result = out.toByteArray();
        int keyLen = result.length;
        int strLen = key.length();
        // With the 7-character key, byte 7 is XORed with key character 0 again.
        for (int pos = 0; pos < keyLen; ++pos) {
            result[pos] ^= key.charAt(pos % strLen);
        }

        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(result);
    }

    public static String decodeDefault() {
        return decode("");
    }
}
