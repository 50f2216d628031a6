/*
 * Hashes a string to a hex key and rethrows the JDK's checked exceptions unchecked; every Java
 * platform is required to support both MD5 and UTF-8.
 */
package com.syvavio.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyGenerator {

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes the byte unsigned, so -1 prints as ff rather than a sign-extended
                // value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
