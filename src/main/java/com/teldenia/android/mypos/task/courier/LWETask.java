/*
 * Posts a tracking form with the tracking code and fixed task and view fields plus a fixed Referer
 * header, then reads the HTML reply. getTrackingResult finds the collapsible div whose id embeds
 * the tracking code and takes its first table. Every row after the first becomes a result with a
 * combined date-time, a location and a status, numbered from 1 in page order.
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
import java.util.Date;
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

public class LWETask extends RestTask {

    private static final String TAG = LWETask.class.getName();

    public LWETask(Context ctx, TrackingBean trackBean) {
        super(ctx, trackBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("hawb", mTrackingCode));
            nvps.add(new BasicNameValuePair("task", "track"));
            nvps.add(new BasicNameValuePair("view", "track"));

            // The Referer is a fixed value and does not depend on the tracking code or the courier
            // URL.
            Header[] headers = {
                    new BasicHeader("Referer", "http://www.lwe.com.my/tracking/track"),
            };

            HttpPost httpPost = null;

            URI siteUrl = new URI(mCourier.getUrl());
            httpPost = new HttpPost(siteUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
            // setHeaders replaces any headers already on the request with this array, so it must
            // come after the request is created.
            httpPost.setHeaders(headers);

            return httpPost;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        ArrayList<TrackingResult> results = new ArrayList();

        int count = 1;
        try {
            Document doc = Jsoup.parse(response);
            // A missing div or a missing table means no tracking data, and an empty list is
            // returned rather than an exception.
            Element div = doc.select("div[id=collapse-" + mTrackingCode + "]").first();
            if (div == null) return results;

            Element table = div.select("table").first();
            if (table == null) return results;

            // tr:gt(0) skips the row with sibling index 0, the table's first row.
            Elements rows = table.select("tr:gt(0)");
            for (Element eTr : rows) {
                Elements eTd = eTr.select("td");
                // Cells 0, 1 and 2 hold date-time, location and status. A row with fewer cells
                // throws, which fails the whole parse.
                String tempDateTime = eTd.get(0).text();
                // One cell carries both date and time, for example "Thu, 05 Mar 2020 14:30:00".
                // The parsed Date is formatted twice, into HH:mm:ss (14:30:00) and into the stored
                // date form.
                Date dateTime = DateUtil.parseDate(tempDateTime, "EEE, dd MMM yyyy HH:mm:ss");
                String location = eTd.get(1).text();
                String latestStatus = eTd.get(2).text();

                String time = DateUtil.formatDate(dateTime, "HH:mm:ss");
                String date = DateUtil.formatDBDate(dateTime);

                TrackingResult result = new TrackingResult(null, mTrackingCode, mCourier.getCode(), latestStatus, date, time, location, Integer.valueOf(count));
                results.add(result);
                count++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occur when converting response", e);
            throw new TrackingException(e);
        }

        return results;
    }
}
