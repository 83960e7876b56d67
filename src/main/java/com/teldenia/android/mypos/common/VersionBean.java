package com.teldenia.android.mypos.common;

/**
 * The server's answer to the app version check, filled by Gson: {"code": latest versionCode}.
 */
public class VersionBean {

    private int code;

    public int getCode() {
        return code;
    }
}
