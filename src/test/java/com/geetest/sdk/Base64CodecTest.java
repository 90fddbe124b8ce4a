/*
 * Pins Base64Codec.encode's output for three zero bytes and three -1 bytes. A single byte yields
 * four characters ending in two dots.
 */
package com.geetest.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64CodecTest {

    @Test
    public void encodeShufflesBitsAndPadsWithDots() {
        assertEquals("AAAA", new String(Base64Codec.encode(new byte[]{0, 0, 0})));
        assertEquals("))))", new String(Base64Codec.encode(new byte[]{-1, -1, -1})));
        assertEquals("hA..", new String(Base64Codec.encode(new byte[]{'A'})));
    }
}
