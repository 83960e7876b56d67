/*
 * Reads a tracking history by loading the courier's page in a WebView instead of sending an HTTP
 * request. After each page load, injected JavaScript polls for the result area and passes its HTML
 * to Android.getResult. getTrackingResult then parses that HTML into TrackingResult rows, carrying
 * each date header down to the time rows beneath it.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FedexTask extends WebViewTask {

    private static final String TAG = FedexTask.class.getName();

    public FedexTask(Context context, TrackingBean trackingBean, String url) {
        super(context, trackingBean, url);
    }

    /**
     * method to assign url to the web view
     */
    @Override
    public void loadUrl() {
        mWebView.loadUrl(url);
    }

    @Override
    protected WebViewClient initWebViewClient() {
        return (new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs on every finished page load, so each load starts a new poll.
                Log.i(TAG, "WebViewClient - " + url);
                // params[1] is the text between the first and second '=' of the finished page URL, or
                // nothing when the URL has no '='. It follows the "<||>" separator in the string
                // handed back.
                String[] params = url.split("\\=");
                //timeout in 20 seconds with count
                view.loadUrl("javascript:(function(){var count = 0;var anInterval = null;function getResult() {var content = document.getElementsByClassName('dp_body_area')[0];" +
                        "if((content != null && content.innerHTML !== undefined)|| count == 10){Android.getResult(count==10?'':document.getElementsByClassName('dp_travel_history_area')[0].innerHTML+'<||>" + (params.length > 1 ? params[1] : "") + "');" +
                        "clearInterval(anInterval);}count++;}anInterval = setInterval(getResult,2000);})()");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.i(TAG, "WebViewClient - onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }

    /**
     * @param innerHML ; String InnerHTML from webview
     * @throws com.teldenia.android.mypos.exception.TrackingException
     */
    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String innerHML) throws TrackingException {
        String cellText;
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();
        TrackingResult trackingResult;

        int eventCount = 1;
        try {
            Document doc = Jsoup.parse(innerHML);
            Elements tables = null;

            // Only tables whose class is exactly th_table are read, and tr:gt(0) skips each
            // table's first row. A one-cell row is a date header: the text before " - " is parsed
            // as dd/MM/yyyy and kept for later rows, even across tables. A two-cell row emits an
            // event: the time comes from cell 0, and the location and status come from the divs in
            // cell 1. Rows with other cell counts are ignored.
            tables = doc.select("table[class=th_table]");
            eventCount = 1;
            // statusDate starts null, so an event row met before any header row is stored with a
            // null date.
            String statusDate = null;
            String statusTime = "";
            String statusLocation = "";
            String status = "";

            for (Element t : tables) {
                for (Element tr : t.select("tr:gt(0)")) {
                        Elements td = tr.select("td");
                        if(td.size() == 1){
                            //header row holds the date for the rows that follow
                            cellText =  td.first().select("div.travel_history_header_date"  ).first().text();
                            statusDate = DateUtil.formatDBDate(DateUtil.parseDate(cellText.split(" - ")[0], "dd/MM/yyyy"));
                            continue;
                        }else if(td.size() == 2){
                            statusLocation = td.get(1).select("div[class=location]").text();
                            cellText = td.get(0).text();
                            status = td.get(1).select("div[class=status]").text();
                            statusTime  = DateUtil.appendSecondOn24HDate(cellText);
                            trackingResult = new TrackingResult(null, mTrackingCode, mCourier.getCode(), status, statusDate, statusTime, statusLocation, eventCount);
                            resultList.add(trackingResult);

                            eventCount++;
                        }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and wrapped in TrackingException.
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
