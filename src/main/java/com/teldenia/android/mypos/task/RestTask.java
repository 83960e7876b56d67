/*
 * Abstract base for courier tracking lookups. doInBackground executes one Apache request and reads
 * the body as a string; onPostExecute, on the UI thread, has the subclass's getTrackingResult
 * parse it into TrackingResult items and broadcasts them locally together with the tracking code,
 * courier code and index. The TrackingBean constructor builds the request via initUriRequest, and
 * the no-argument execute sends it.
 */
package com.teldenia.android.mypos.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;

import java.io.Serializable;
import java.util.ArrayList;

import org.acra.ACRA;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * AsyncTask
 *
 */
public abstract class RestTask extends AsyncTask<HttpUriRequest, Void, String> {

    private static final String TAG = RestTask.class.getName();

    private HttpClient mClient;

    private String mAction;

    protected Context mContext;

    protected String mTrackingCode;

    protected Courier mCourier;

    private Integer mIndex;

    protected HttpUriRequest mUriRequest;

    public RestTask(Context context, String action, HttpClient client) {
        this.mContext = context;
        this.mAction = action;
        this.mClient = client;
    }

    /**
     * initUriRequest runs here before the subclass's constructor body and field initializers, and
     * before mClient is built, so it can use only the fields set above.
     */
    public RestTask(Context context, TrackingBean bean) {
        this.mContext = context;
        this.mAction = bean.getAction();
        this.mTrackingCode = bean.getTrackingCode();
        this.mCourier = bean.getServiceType();
        this.mIndex = bean.getIndex();

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 100000);
        this.mUriRequest = initUriRequest();
        this.mClient = new DefaultHttpClient(params);
    }

    protected abstract ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException;

    protected abstract HttpUriRequest initUriRequest();

    @Override
    protected String doInBackground(HttpUriRequest... httpUriRequests) {
        String response = null;
        try {
            HttpUriRequest uriRequest = httpUriRequests[0];

            // BasicResponseHandler throws for any status of 300 or more, so such replies end here
            // with a null result, as do network failures.
            HttpResponse serverResponse = mClient.execute(uriRequest);
            BasicResponseHandler handler = new BasicResponseHandler();
            response = handler.handleResponse(serverResponse);

        } catch (Exception e) {
            Log.e(TAG, "Error when sending request", e);
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {

        Serializable trackingResultList = null;

        try {
            if (null != response) {
                trackingResultList = getTrackingResult(response);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error when send broadcast", e);
            ACRA.getErrorReporter().putCustomData("trackingCode", mTrackingCode);
            // Reads mCourier, which the TrackingBean constructor sets; the constructor taking a
            // client leaves it null.
            ACRA.getErrorReporter().putCustomData("serviceType", mCourier.getCode());
            ACRA.getErrorReporter().handleSilentException(e);
        } finally {
            Intent intent = new Intent(mAction);
            intent.putExtra("httpResponse", trackingResultList);
            intent.putExtra("PARAM_CODE", mTrackingCode);
            intent.putExtra("PARAM_SERVICE", mCourier.getCode());
            intent.putExtra("PARAM_INDEX", mIndex.intValue());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

    }

    /**
     * Sends the request built by initUriRequest.
     */
    public void execute() {
        execute(this.mUriRequest);
    }

}
