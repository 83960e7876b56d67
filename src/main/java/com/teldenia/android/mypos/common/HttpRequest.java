/*
 * Holds one fixed description of a call for HttpRequestTask: the scheme choice, address, method,
 * form parameters, headers and whether to fall back to plain http. Every field is set once in the
 * constructor and is read only through getters.
 */
package com.teldenia.android.mypos.common;

import java.util.List;
import java.util.Map;

/**
 * A request for HttpRequestTask. The url has no scheme: secured picks https:// or http://, and
 * useHttpIfFailed retries over http:// after an SSL failure.
 */
public class HttpRequest {

    private final boolean secured;
    private final String url;
    private final String method;
    /**
     * The list and the map are stored as given, not copied, so later changes the caller makes to
     * them show in this request.
     */
    private final List<HttpParam> params;
    private final Map<String, String> headers;
    private final boolean useHttpIfFailed;

    public HttpRequest(boolean secured, String url, String method, List<HttpParam> params,
                       Map<String, String> headers, boolean useHttpIfFailed) {
        this.secured = secured;
        this.url = url;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.useHttpIfFailed = useHttpIfFailed;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public List<HttpParam> getParams() {
        return params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isUseHttpIfFailed() {
        return useHttpIfFailed;
    }
}
