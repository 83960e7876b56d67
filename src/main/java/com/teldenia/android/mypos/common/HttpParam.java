package com.teldenia.android.mypos.common;

/**
 * A form parameter for HttpRequestTask. With encryptIfHttp set, the value is AES-encrypted when
 * the request goes over plain http.
 */
public class HttpParam {

    private final String name;
    private final String value;
    private final boolean encryptIfHttp;

    public HttpParam(String name, String value, boolean encryptIfHttp) {
        this.name = name;
        this.value = value;
        this.encryptIfHttp = encryptIfHttp;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isEncryptIfHttp() {
        return encryptIfHttp;
    }
}
