/*
 * Executes one Apache HTTP request with 15 s connect and 100 s socket timeouts and broadcasts the
 * body text and all response headers locally under the action given at construction. The body is
 * buffered on the background thread, so onPostExecute can read it on the UI thread.
 */
package com.teldenia.android.mypos.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * AsyncTask
 *
 */
public class RestTask2 extends AsyncTask<HttpUriRequest, Void, HttpResponse> {

    private static final String TAG = RestTask2.class.getName();

    private HttpClient mClient;

    private String mAction;

    protected Context mContext;

    public RestTask2(Context context, String action) {
        this.mContext = context;
        this.mAction = action;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 100000);
        this.mClient = new DefaultHttpClient(params);
    }

    @Override
    protected HttpResponse doInBackground(HttpUriRequest... httpUriRequests) {
        HttpResponse response = null;
        try {
            HttpUriRequest uriRequest = httpUriRequests[0];
            // On any exception the task returns null, or the unbuffered response if only the
            // buffering step failed.
            response = mClient.execute(uriRequest);
            // The body is read here, off the UI thread, so onPostExecute only hands it on.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        } catch (Exception e) {
            Log.e(TAG, "Error when sending request", e);
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse serverResponse) {

        String response = null;
        Header[] headers = null;
        try {
            headers = serverResponse.getAllHeaders();
            BasicResponseHandler handler = new BasicResponseHandler();
            response = handler.handleResponse(serverResponse);
        } catch (Exception e) {
            Log.e(TAG, "Error when send broadcast", e);
        } finally {
            Intent intent = new Intent(mAction);
            intent.putExtra("httpResponse", response);
            intent.putExtra("httpResponseHeader", headers);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

}
