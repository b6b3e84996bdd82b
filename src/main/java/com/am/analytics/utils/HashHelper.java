/*
 * Turns a string into a fixed 32-character hex name. EventWriter builds its folder and file names
 * from it, so the same input must always give the same output.
 */
package com.am.analytics.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

    /**
     * Lower-case hex MD5 digest of the UTF-8 bytes, 32 characters long.
     */
    public static String MD5(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 bytes as a positive number, and %032x pads with leading zeros,
            // so a digest starting with byte 0x0a keeps its leading 0.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
