package com.teldenia.android.mypos.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageUtil {

    /**
     * SHA-1 digest over the app's signing certificates, Base64 (NO_WRAP). A package with no
     * signatures gives the digest of no bytes.
     */
    public static String getPackageSignatureSHA(Context context)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        MessageDigest md = MessageDigest.getInstance("SHA");
        if (signatures != null) {
            for (Signature signature : signatures) {
                md.update(signature.toByteArray());
            }
        }
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    }
}
