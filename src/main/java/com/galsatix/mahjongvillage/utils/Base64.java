package com.galsatix.mahjongvillage.utils;

/**
 * Base64 decoding of keys and signatures; invalid input throws IllegalArgumentException.
 */
public class Base64 {
    public static byte[] decode(String s) {
        // java.util.Base64's basic decoder: it rejects line breaks and URL-safe characters.
        return java.util.Base64.getDecoder().decode(s);
    }
}
