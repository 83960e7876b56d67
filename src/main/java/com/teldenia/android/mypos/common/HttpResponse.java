package com.teldenia.android.mypos.common;

import java.io.Serializable;

/**
 * Status and body of an HttpRequestTask reply. Serializable because it travels in an Intent.
 */
public class HttpResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int status;
    private final String content;

    public HttpResponse(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }
}
