/*
 * Fetches the courier's tracking page with a GET, after replacing <CODE> in the configured URL
 * with the tracking code. The first qualifying HTML table is then turned into TrackingResult rows
 * numbered from 1 in page order. A bad URL ends as an unchecked exception, and a parse failure
 * ends as TrackingException.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.teldenia.android.mypos.utils.DateUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Async task for Tracking Freightmark
 */
public class FreightmarkTask extends RestTask {

    private static final String TAG = FreightmarkTask.class.getName();

    public FreightmarkTask(Context context, TrackingBean trackingBean) {
        super(context, trackingBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            // Only a desktop-browser User-Agent and a fixed Host header are sent; a malformed URL
            // is logged and rethrown unchecked.
            HttpGet getRequest = new HttpGet(new URI(mCourier.getUrl().replace("<CODE>", mTrackingCode)));
            Header[] headers = new Header[2];
            headers[0] = new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.90 Safari/537.36");
            headers[1] = new BasicHeader("Host", "www.freightmark.com.my");
            getRequest.setHeaders(headers);
            return getRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();
        TrackingResult trackingResult;

        int eventCount = 1;
        try {
            Document doc = Jsoup.parse(response);
            Elements fmk=null;

            // table:gt(0) matches direct-child tables of div.shipping_content whose sibling index
            // is above 0, so a table in first position is never picked.
            fmk = doc.select("div[class=shipping_content] > table:gt(0)");

            //only the first matching table is used
            Iterator<Element> tables = fmk.iterator();
            if (tables.hasNext()) {
                // tr:gt(0) drops the header row. Each remaining row needs at least four cells:
                // date (dd MMM yyyy), time, location, status. A shorter row throws, and the whole
                // result becomes a TrackingException.
                for (Element tr : tables.next().select("tr:gt(0)")) {
                    Elements td = tr.select("td");
                    String statusLocation = td.get(2).text();
                    String statusDate = td.get(0).text();
                    String statusTime = td.get(1).text();
                    String status = td.get(3).text();

                    statusTime  = DateUtil.appendSecondOn24HDate(statusTime);
                    statusDate  = DateUtil.formatDBDate(DateUtil.parseDate(statusDate, "dd MMM yyyy"));

                    trackingResult = new TrackingResult(null, mTrackingCode, mCourier.getCode(), status, statusDate, statusTime, statusLocation, eventCount);
                    resultList.add(trackingResult);

                    eventCount++;
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
