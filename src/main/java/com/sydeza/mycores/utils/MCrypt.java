package com.sydeza.mycores.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request encryption: AES-128 in CBC mode with PKCS5 padding, under the key and IV that the
 * server shares.
 */
public class MCrypt {

    private static final String KEY = "k3Dq8ZpW1vNc7LmR";
    private static final String IV = "t5Yh2JxB9sFe4GaU";

    private final Cipher cipher;
    private final SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes(), "AES");
    private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());

    public MCrypt() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(String text) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    /**
     * Lowercase hex, two digits a byte.
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
