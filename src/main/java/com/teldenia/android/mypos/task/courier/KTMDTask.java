/*
 * Fetches a consignment's tracking history through a WebView instead of a plain HTTP client.
 * loadUrl posts the tracking form, and the WebViewClient built by initWebViewClient injects a
 * polling script after each page load. That script passes the status-history table HTML, or an
 * empty string, to a JavaScript interface named Android. getTrackingResult then turns that HTML
 * into numbered TrackingResult rows. mWebView, mTrackingCode, mCourier and url are inherited from
 * WebViewTask.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.WebViewTask;
import com.teldenia.android.mypos.utils.DateUtil;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class KTMDTask extends WebViewTask {

    private static final String TAG = KTMDTask.class.getName();

    public KTMDTask(Context ctx, TrackingBean trackBean, String url) {
        super(ctx, trackBean, url);
    }

    @Override
    public void loadUrl() {
        // The tracking code is concatenated into the form body as is, with no URL encoding, so
        // characters such as & or = in it would split or change the fields.
        String postData = "cn=" + mTrackingCode + "&btn_check=check";
        // postUrl sends the byte array as the body of a POST to url, and the resulting page load
        // later triggers onPageFinished.
        mWebView.postUrl(url, EncodingUtils.getBytes(postData, "BASE64"));
    }

    @Override
    protected WebViewClient initWebViewClient() {
        return new WebViewClient() {
            // onPageFinished runs for every page that finishes loading, so the polling script is
            // injected again after each navigation.
            @Override
            public void onPageFinished(WebView view, String url) {
                // If ten polls pass without the tracking section, or the section has no status
                // history table, the script sends an empty string instead of the table HTML.
                // Parsing that yields an empty result list.
                Log.i(TAG, "WebViewClient - " + url);
                // Poll every 2 secs, up to 10 tries, then hand the status history table to the JS interface
                view.loadUrl("javascript:(function(){var count = 0;var anInterval = null;function getResult() {var content = document.getElementById('ConsignmentNoteTracking');if((content != null && content.innerHTML !== undefined) || count == 10){Android.getResult(count==10||document.getElementById('StatusHistoryTable')==null?'':document.getElementById('StatusHistoryTable').outerHTML);clearInterval(anInterval);}count++;}anInterval = setInterval(getResult,2000);})()");
            }

            // Errors are only logged and passed to the default WebViewClient handling, and no
            // result is reported from here.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i(TAG, "WebViewClient - onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        };
    }

    /**
     * Only the first table with id StatusHistoryTable is read, because of the break after its
     * rows. Each numbered row becomes one result whose sequence starts at 1. An empty response
     * contains no such table and so gives an empty list.
     */
    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        ArrayList<TrackingResult> results = new ArrayList();

        int count = 1;
        try {
            Document doc = Jsoup.parse(response);
            Elements statusHistoryTables = doc.select("table[id=StatusHistoryTable]");
            for (Element eTable :  statusHistoryTables) {
                // tr:gt(1) keeps rows whose sibling index is above 1, so the first two rows of
                // each row group, such as headers, are skipped.
                Elements eRow = eTable.select("tr:gt(1)");
                for (Element eTr : eRow) {
                    Elements eTd = eTr.select("td");
                    // Single-cell rows, such as spanning captions, are skipped without consuming a
                    // sequence number.
                    if (eTd.size() == 1) continue;

                    // Cell 0 is ignored, and cells 1 to 3 hold date, time and status. A row with
                    // two or three cells throws here, and the whole parse fails as a
                    // TrackingException.
                    String tempDate = eTd.get(1).text();
                    String tempTime = eTd.get(2).text();
                    String latestStatus = eTd.get(3).text();
                    String location = null;

                    String time = DateUtil.convert12HTo24Hour(tempTime);
                    // The date cell must match dd-MM-yyyy, for example 05-03-2020, before
                    // formatDBDate rewrites it into the stored form.
                    String date = DateUtil.formatDBDate(DateUtil.parseDate(tempDate, "dd-MM-yyyy"));

                    // The location is always null for this courier, and count gives the row's
                    // position in page order.
                    TrackingResult result = new TrackingResult(null, mTrackingCode, mCourier.getCode(), latestStatus, date, time, location, Integer.valueOf(count));
                    results.add(result);
                    count++;
                }
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occur when converting response", e);
            throw new TrackingException(e);
        }

        return results;
    }
}
