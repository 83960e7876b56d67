/*
 * Encrypts text or bytes with an RSA public key read from the app's assets and returns the result
 * as single-line Base64 text. The constructor loads the key once, so a missing or unreadable asset
 * fails construction, and every encrypt call reuses that key.
 */
package com.teldenia.android.mypos.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.teldenia.android.mypos.crypto.RsaEncryption;

import java.io.ObjectInputStream;
import java.security.PublicKey;

public class RSACrypto {
    private static final String TAG = RSACrypto.class.getName();

    private final Context mContext;
    private PublicKey key;

    public RSACrypto(Context mContext) throws Exception {
        this.mContext = mContext;
        retrieveKey();
    }

    public String encrypt(String contents) throws Exception {
        return encrypt(contents.getBytes("UTF-8"));
    }

    public String encrypt(byte[] contentBytes) throws Exception {
        try {
            RsaEncryption rsa = new RsaEncryption(this.key);
            byte[] encryptedContent = rsa.encrypt(contentBytes);
            // NO_WRAP keeps the Base64 output on one line with no inserted line breaks.
            byte[] encyptBytes = Base64.encode(encryptedContent, Base64.NO_WRAP);
            return new String(encyptBytes, "UTF-8");
        } catch (Exception ex) {
            Log.e(TAG, "Error when decrypting value", ex);
            throw ex;
        }
    }

    private void retrieveKey() throws Exception {
        ObjectInputStream inputStream = null;
        try {
            // The asset must hold a Java-serialized PublicKey; any other object makes the cast
            // throw ClassCastException.
            inputStream = new ObjectInputStream(mContext.getAssets().open("public.key"));
            key = (PublicKey) inputStream.readObject();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
