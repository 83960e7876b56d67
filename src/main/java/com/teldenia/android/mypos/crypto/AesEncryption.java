package com.teldenia.android.mypos.crypto;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding under a key derived from the pass with PBKDF2WithHmacSHA1 over a random
 * salt. The receiver needs the pass, the salt and the IV of each value, all Base64 (NO_WRAP).
 */
public class AesEncryption {

    public static final int ITERATION_COUNT = 10000;
    public static final int KEY_LENGTH = 256;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();
    private final byte[] salt = new byte[SALT_LENGTH];
    private final String pass;
    private SecretKeySpec key;
    private byte[] iv;

    public AesEncryption(String pass) {
        this.pass = pass;
        random.nextBytes(salt);
    }

    /**
     * The key is derived on the first call and kept. Each call draws a fresh IV, which
     * getBase64IV returns until the next call.
     */
    public String encrypt(String value) throws Exception {
        if (key == null) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(pass.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
            key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String getBase64Salt() {
        return Base64.encodeToString(salt, Base64.NO_WRAP);
    }

    public String getBase64IV() {
        return Base64.encodeToString(iv, Base64.NO_WRAP);
    }
}
