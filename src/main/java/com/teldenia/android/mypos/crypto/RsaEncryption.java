/*
 * Encrypts bytes with a given RSA public key and PKCS#1 v1.5 padding, one block per call.
 */
package com.teldenia.android.mypos.crypto;

import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts with the server's RSA public key (RSA/ECB/PKCS1Padding).
 */
public class RsaEncryption {

    private final PublicKey key;

    public RsaEncryption(PublicKey key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] content) throws Exception {
        // A fresh Cipher is made on each call. Input longer than the key's byte length minus 11
        // makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(content);
    }
}
