package com.torvotro.android.babymonitor.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    /**
     * AES with the 16-byte key; the cipher text comes back as Base64 text.
     */
    public static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 text on one line.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
