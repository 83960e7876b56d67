/*
 * Base for tracking lookups done by loading a page in an off-screen WebView with JavaScript turned
 * on. Page scripts call getResult on the object exposed as "Android"; the subclass's
 * getTrackingResult parses that string, and the result is broadcast locally with the same extras
 * as RestTask uses. Subclasses supply the WebViewClient and loadUrl, and execute starts the load.
 */
package com.teldenia.android.mypos.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;

import java.io.Serializable;
import java.util.ArrayList;

import org.acra.ACRA;

public abstract class WebViewTask {

    private static final String TAG = WebViewTask.class.getName();

    private String mAction;

    private Context mContext;

    protected final WebView mWebView;

    protected final String mTrackingCode;

    protected final Courier mCourier;

    protected final String url;

    private Integer mIndex;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewTask(Context context, TrackingBean bean, String url) {
        this.mContext = context;
        this.mAction = bean.getAction();
        this.mTrackingCode = bean.getTrackingCode();
        this.mCourier = bean.getServiceType();
        this.mIndex = bean.getIndex();
        this.url = url;

        // The WebView is built from mContext, so this constructor must run on the UI thread.
        mWebView = new WebView(mContext);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new WebViewInterface(), "Android");
        // initWebViewClient runs before the subclass's constructor body, so it can rely only on
        // the fields set above.
        mWebView.setWebViewClient(initWebViewClient());

    }

    protected abstract WebViewClient initWebViewClient();

    protected abstract void loadUrl();

    protected abstract ArrayList<TrackingResult> getTrackingResult(String content) throws TrackingException;

    public void execute() {
        loadUrl();
        // The tracking code is stored as the view's tag.
        mWebView.setTag(mTrackingCode);
        mWebView.clearCache(true);
        mWebView.clearHistory();
    }

    /**
     * Bound to the page as "Android", so a script calls Android.getResult(text); only methods
     * marked with JavascriptInterface are reachable from the page.
     */
    class WebViewInterface {
        @JavascriptInterface
        public synchronized void getResult(String result) {

            Serializable trackingResultList = null;

            try {
                if (null != result) {
                    trackingResultList = getTrackingResult(result);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when send broadcast", e);
                ACRA.getErrorReporter().putCustomData("trackingCode", mTrackingCode);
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
    }

}
