/*
 * Fetches the courier's tracking page by GET, with <CODE> in the configured URL replaced by the
 * tracking code, and scrapes its event boxes into TrackingResult rows numbered from 1. The pickup
 * date is read before the loop because every event's date is resolved against it before
 * formatting.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Async task for Tracking J&T Express
 */
public class JntExpressTask extends RestTask {

    private static final String TAG = JntExpressTask.class.getName();

    public JntExpressTask(Context context, TrackingBean trackingBean) {
        super(context, trackingBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            // Sends a mobile-browser User-Agent and an HTML accept header; a malformed URL is
            // logged and rethrown unchecked.
            HttpGet getRequest = new HttpGet(new URI(mCourier.getUrl().replace("<CODE>", mTrackingCode)));
            Header[] headers = new Header[]{
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Mobile Safari/537.36"),
                    new BasicHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")};
            getRequest.setHeaders(headers);
            return getRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        // Returns an empty list when the page has the pickup field but no
        // div.tracking-result-box-right.
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();
        TrackingResult trackingResult;

        int eventCount = 1;
        try {
            Document doc = Jsoup.parse(response);

            Elements topInfo = doc.select("div.shipping-content");
            Element topFirstInfo = topInfo.first();

            // A missing div.shipping-content or div.track-input makes first() return null, so the
            // next call throws and the parse ends as TrackingException.
            String pickupDate = topFirstInfo.select("div.track-input").first().text();

            //only the first result box is used
            for (Element row : doc.select("div.tracking-result-box-right")) {

                for(Element col: row.select("div.tracking-result-box-right-inner")){
                    Element colDate = col.select("span.tracking-date").first();
                    // The time is the second div.tracking-point-date-time in the box, at index 1;
                    // a box with fewer than two throws.
                    Element colTime = col.select("div.tracking-point-date-time").get(1);
                    Element colLocationStatus = col.select("div.tracking-point-details").first();

                    String statusDate = colDate.text();
                    String statusTime = colTime.text();
                    String status = colLocationStatus.select("span").first().text();

                    // The location is the trimmed HTML before the first "<br />" of the details
                    // block; without that marker, the whole block's HTML is used.
                    String[] statusLocations = colLocationStatus.html().split("<br />");

                    statusTime = DateUtil.appendSecondOn24HDate(statusTime);

                    //the year is taken from the pickup date
                    trackingResult = new TrackingResult(null, mTrackingCode, mCourier.getCode(), status, DateUtil.formatDBDate(DateUtil.convertDateMissingYear(pickupDate, statusDate)), statusTime, StringUtils.trim(statusLocations[0]), eventCount);
                    resultList.add(trackingResult);

                    eventCount++;
                }

                break;
            }

        } catch (Exception ex) {
            // Any failure is logged and wrapped in TrackingException.
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
