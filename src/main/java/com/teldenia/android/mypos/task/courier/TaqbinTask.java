/*
 * Posts a search form for one code to the courier URL and parses the first meisai table of the
 * HTML reply into TrackingResult rows. The form has ten tracking slots, of which only the first
 * gets mTrackingCode, plus a fixed set of action and setting fields. Each row after the header
 * gives status, date, time and location by position, numbered from 1. The first row's date text
 * travels with every later row into DateUtil.parseDayMonthDate.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.teldenia.android.mypos.utils.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TaqbinTask extends RestTask {

    private static final String TAG = TaqbinTask.class.getName();

    public TaqbinTask(Context context, TrackingBean bean) {
        super(context, bean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            List<NameValuePair> params = new ArrayList<>();
            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));

            // Unlike the other form tasks, no Content-Type header is listed. The
            // UrlEncodedFormEntity sets application/x-www-form-urlencoded as its own content type.
            Header [] headers = new Header [] {
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36"),
                    new BasicHeader("Referer", "http://etrace.9625taqbin.com/gli_trace/GDXTX010S10Action_doSearch.action"),
                    new BasicHeader("Origin", "http://etrace.9625taqbin.com"),
                    new BasicHeader("Host", "etrace.9625taqbin.com")};

            // Only the first of the ten tracking slots is filled; the other nine are sent empty.
            params.add(new BasicNameValuePair("tTrackingNoInputVal1", mTrackingCode));
            params.add(new BasicNameValuePair("tTrackingNoInputVal2", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal3", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal4", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal5", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal6", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal7", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal8", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal9", ""));
            params.add(new BasicNameValuePair("tTrackingNoInputVal10", ""));
            // The remaining fields are fixed strings sent unchanged on every request, and none of
            // them depend on the tracking code.
            params.add(new BasicNameValuePair("action:GDXTX010S10Action_doSearch", "Track"));
            params.add(new BasicNameValuePair("sLanguageMode", "0"));
            params.add(new BasicNameValuePair("sCountryCd", "0968983fa1feb763"));
            params.add(new BasicNameValuePair("CHAR_SET", "3f572693955bb3ff"));
            params.add(new BasicNameValuePair("sDefCharSet", "3f572693955bb3ff"));
            params.add(new BasicNameValuePair("sCharSetCsv", "3f572693955bb3ff"));
            params.add(new BasicNameValuePair("jvCd", "42dec70a4f25166d"));
            params.add(new BasicNameValuePair("sTimeDifference", "671cb6bcdedd72c7"));

            postRequest.setHeaders(headers);
            postRequest.setEntity(new UrlEncodedFormEntity(params));
            request = postRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }
        return request;
    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        ArrayList<TrackingResult> resultList = new ArrayList<>();
        try {
            int count = 1;
            Document doc = Jsoup.parse(response);

            // The class attribute must match exactly, so a table whose class list holds more than
            // meisai is not picked up.
            Elements tableElements = doc.select("table[class=meisai]");
            for (Element tabElement : tableElements) {
                // Reset per table. It holds the first row's raw date text.
                String firstDate = null;
                // tr:gt(0) drops the row at sibling index 0 in each row group, which is the header
                // row.
                Elements rows = tabElement.select("tr:gt(0)");
                for (Element row : rows) {
                    Elements cols = row.select("td");
                    // Cells are read by position: 0 status, 1 date, 2 time, 3 location. A row with
                    // fewer than four cells makes get throw, and the whole parse fails with
                    // TrackingException.
                    String location = cols.get(3).text();
                    String statusDate = cols.get(1).text();
                    String statusTime = cols.get(2).text();
                    String status = cols.get(0).text();

                    // The time goes through appendSecondOn24HDate before it is stored. The date
                    // goes through parseDayMonthDate, then formatDBDate.
                    statusTime = DateUtil.appendSecondOn24HDate(statusTime);

                    // The first row's date text is passed along with this row's, so every row
                    // after a new year gets the next year. It is null for the first row.
                    String date = DateUtil.formatDBDate(DateUtil.parseDayMonthDate(statusDate, firstDate));

                    // Set once and never updated, so every later row in this table is compared
                    // against the same first-row text.
                    if (firstDate == null) {
                        firstDate = statusDate;
                    }

                    TrackingResult trackingResult = new TrackingResult(
                            null,
                            mTrackingCode,
                            mCourier.getCode(),
                            status,
                            date,
                            statusTime,
                            location,
                            count
                    );
                    resultList.add(trackingResult);
                    count++;
                }
                // Stops after the first meisai table, so later tables never add rows. With no such
                // table the list is empty.
                break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
