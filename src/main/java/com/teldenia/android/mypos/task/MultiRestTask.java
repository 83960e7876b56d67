/*
 * Abstract base for a task that takes an array of Apache HTTP requests and yields one
 * HttpResponse. The constructor copies the action, tracking code, courier and index out of the
 * TrackingBean, sets 15 s connect and 100 s socket timeouts, and stores the requests returned by
 * the subclass's initUriRequest. Subclasses must supply doInBackground, which AsyncTask leaves
 * abstract.
 */
package com.teldenia.android.mypos.task;

import android.content.Context;
import android.os.AsyncTask;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.Courier;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * AsyncTask
 *
 */
public abstract class MultiRestTask extends AsyncTask<HttpUriRequest[], Void, HttpResponse> {

    private HttpClient mClient;

    private String mAction;

    protected Context mContext;

    protected String mTrackingCode;

    protected Courier mCourier;

    private Integer mIndex;

    protected HttpUriRequest[] mUriRequests;


    public MultiRestTask(Context context, TrackingBean bean) {
        this.mContext = context;
        this.mAction = bean.getAction();
        this.mTrackingCode = bean.getTrackingCode();
        this.mCourier = bean.getServiceType();
        this.mIndex = bean.getIndex();

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 100000);
        // Called from this constructor, so a subclass's version runs before that subclass's own
        // field initializers and constructor body; it can rely only on the fields set above.
        this.mUriRequests = initUriRequest();
        this.mClient = new DefaultHttpClient(params);
    }

    protected abstract HttpUriRequest[] initUriRequest();

}
