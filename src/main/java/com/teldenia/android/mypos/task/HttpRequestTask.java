/*
 * Sends one HTTP or HTTPS request on a background thread and broadcasts the outcome locally under
 * the action given at construction. doInBackground hands the first request to prepareRequest,
 * which calls sendRequest and passes SSL handshake or protocol failures to sslErrorHandler; that
 * handler either retries through prepareRequest with a plain HTTP copy of the request or returns
 * status 998. Any other exception becomes status 999, so a response is always broadcast. The AES
 * and RSA helpers are created lazily and kept on the instance, so the AES password sent as aKey
 * belongs to the key that encrypted the parameters.
 */
package com.teldenia.android.mypos.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldenia.android.mypos.common.HttpParam;
import com.teldenia.android.mypos.common.HttpRequest;
import com.teldenia.android.mypos.common.HttpResponse;
import com.teldenia.android.mypos.utils.AESCrypto;
import com.teldenia.android.mypos.utils.RSACrypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.acra.ACRA;

public class HttpRequestTask extends AsyncTask<HttpRequest, Void, HttpResponse> {

    /**
     * Status put in the response when sending fails with any exception that prepareRequest does
     * not turn into a response; it lies outside the HTTP status range, so receivers can tell it
     * from a server reply.
     */
    public static final int ERR_SYSTEM_ERROR = 999;
    /**
     * Status returned after an SSL handshake or protocol failure when the request does not allow a
     * retry over HTTP.
     */
    public static final int ERR_SSL_PROTOCAL = 998;

    private static final String TAG = HttpRequestTask.class.getName();

    private static final String PROTOCAL = "http://";

    private static final String PROTOCAL_SECURE = "https://";

    private final Context mContext;

    private final String mAction;

    /**
     * Set on the first parameter that needs encryption and then reused, so every encrypted
     * parameter shares one key; while it is null no aKey parameter is added.
     */
    private AESCrypto aesCrypto;

    private RSACrypto rsaCrypto;

    public HttpRequestTask(Context context, String action) {
        mContext = context;
        mAction = action;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... httpRequests) {
        // Only the first request is sent; any further arguments are ignored.
        HttpRequest request = httpRequests[0];

        HttpResponse response = null;
        try {
            response = prepareRequest(request);
        } catch (Exception e) {
            Log.e(TAG, "Error when sending HTTP request", e);
            // Failures of requests to the crash report endpoint are only logged, not handed back
            // to ACRA.
            if (!request.getUrl().contains("/crashReport.action")) {
                ACRA.getErrorReporter().handleSilentException(e);
            }
            response = new HttpResponse(HttpRequestTask.ERR_SYSTEM_ERROR, "SYSTEM ERROR");
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        // Runs on the UI thread; receivers registered for mAction find the response, never null,
        // under the extra "httpResponse".
        Intent intent = new Intent(mAction);
        intent.putExtra("httpResponse", httpResponse);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private HttpResponse prepareRequest(HttpRequest request) throws Exception {
        HttpResponse response;
        try {
            response = sendRequest(request);
        } catch (SSLHandshakeException ssle) {
            response = sslErrorHandler(request, ssle);
        } catch (SSLProtocolException ssle) {
            response = sslErrorHandler(request, ssle);
        }

        return response;
    }

    private HttpResponse sendRequest(HttpRequest request) throws Exception {
        BufferedReader br = null;
        InputStreamReader isr = null;
        HttpURLConnection conn = null;
        StringBuffer response = new StringBuffer("");
        try {
            boolean isSecured = request.isSecured();
            String protocol = isSecured ? PROTOCAL_SECURE : PROTOCAL;

            String actualUrl = new StringBuilder(protocol).append(request.getUrl()).toString();
            URL url = new URL(actualUrl);
            Log.d(TAG, new StringBuilder("Opening connection to ").append(actualUrl).toString());
            conn = (HttpURLConnection) url.openConnection();

            // Set Timeout and method
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(25000);
            // The method string goes straight from the request, so it must be a name
            // HttpURLConnection accepts, such as "GET" or "POST".
            conn.setRequestMethod(request.getMethod());
            conn.setDoInput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            // Only POST writes a body; parameters of any other method are not sent.
            if ("POST".equals(request.getMethod())) {
                conn.setDoOutput(true);

                if (null != request.getParams() && !request.getParams().isEmpty()) {
                    Uri.Builder builder = new Uri.Builder();
                    for (HttpParam param : request.getParams()) {
                        // Encryption applies only over plain HTTP and only to flagged parameters;
                        // over HTTPS every value is sent as given.
                        if (!isSecured && param.isEncryptIfHttp()) {
                            builder.appendQueryParameter(param.getName(), aesEncrypt(param.getValue()));
                        } else {
                            builder.appendQueryParameter(param.getName(), param.getValue());
                        }
                    }

                    //Add aKey at the end of the parameters
                    if (null != aesCrypto) {
                        builder.appendQueryParameter("aKey", getRSACrypto().encrypt(aesCrypto.getPass()));
                    }

                    // Produces the form body, with names and values percent-encoded: parameters
                    // a=1 and b="x y" give "a=1&b=x%20y".
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter bufferedWriter = new BufferedWriter(writer);

                    bufferedWriter.write(query);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    os.close();
                }
            }

            conn.connect();
            int status = conn.getResponseCode();
            Log.d(TAG, new StringBuilder("The response status is: ").append(status).toString());
            // Statuses 200 to 399 are read from the input stream; any other, such as 404 or 500,
            // from the error stream.
            if (status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream inputStream = conn.getInputStream();
                isr = new InputStreamReader(inputStream, "UTF-8");
                br = new BufferedReader(isr);
            } else {
                InputStream inputStream = conn.getErrorStream();
                // An error with no body gives no stream.
                if (null == inputStream) {
                    return new HttpResponse(status, "");
                }
                isr = new InputStreamReader(inputStream, "UTF-8");
                br = new BufferedReader(isr);
            }

            String line;
            // readLine drops line endings, so a multi-line body is joined with no separators.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }

            String responseBody = response.toString();
            return new HttpResponse(status, responseBody);

        } finally {
            // Runs on every path, including the early return for an error with no body, so streams
            // and the connection are released even when reading throws.
            if (null != isr) {
                isr.close();
            }
            if (null != br) {
                br.close();
            }
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reports the SSL failure unless the request goes to the crash report endpoint. If the request
     * allows it, a copy with isSecured false and the same URL, method, parameters and headers is
     * sent again through prepareRequest, so its parameters flagged for HTTP get encrypted;
     * otherwise status 998 is returned.
     */
    private HttpResponse sslErrorHandler(HttpRequest request, SSLException ssle) throws Exception {
        if (!request.getUrl().contains("/crashReport.action")) {
            Log.e(TAG, "Error when sending HTTP request", ssle);
            ACRA.getErrorReporter().handleSilentException(ssle);
        }
        Log.d(TAG, new StringBuilder("Retry with http: ").append(request.isUseHttpIfFailed()).toString());
        return request.isUseHttpIfFailed()
                ? prepareRequest(
                new HttpRequest(false, request.getUrl(), request.getMethod(),
                        request.getParams(), request.getHeaders(), false)) : new HttpResponse(HttpRequestTask.ERR_SSL_PROTOCAL,
                "SSL HANDSHAKE ERROR");
    }

    private String aesEncrypt(String source) throws Exception {
        // Created once per task, so the retried request reuses the same key.
        if (null == aesCrypto) {
            aesCrypto = new AESCrypto();
        }
        return aesCrypto.encrypt(source);
    }

    private RSACrypto getRSACrypto() throws Exception {
        // Needs the Context, and is built only when an aKey parameter has to be added.
        if (null == rsaCrypto) {
            rsaCrypto = new RSACrypto(mContext);
        }
        return rsaCrypto;
    }

}
