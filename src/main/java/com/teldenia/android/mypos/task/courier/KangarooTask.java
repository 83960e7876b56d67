/*
 * Queries a courier tracking page with a form POST and extracts status lines from the returned
 * HTML. initUriRequest builds the POST, using the courier URL and the tracking code as form
 * fields. getTrackingResult scans every big element in document order. Only elements after the one
 * whose text is exactly Status: are parsed. Each of those is split into a name, a four-character
 * location, a time and a date.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class KangarooTask extends RestTask {

    private static final String TAG = KangarooTask.class.getName();

    public KangarooTask(Context ctx, TrackingBean trackBean) {
        super(ctx, trackBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // These values go in the POST body as URL-encoded form fields.
            params.add(new BasicNameValuePair("CN_NO", mTrackingCode));
            params.add(new BasicNameValuePair("B1", "Track"));

            HttpPost httpPost = null;

            // A malformed courier URL and an encoding failure in UrlEncodedFormEntity are both
            // logged with the same message and rethrown unchecked, so no request is returned.
            URI siteUrl = new URI(mCourier.getUrl());
            httpPost = new HttpPost(siteUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(params));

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
            Elements EBig = doc.select("big");
            // The flag stays false until the Status: marker is seen, and every big element before
            // it is ignored.
            boolean startResult = false;
            for (Element eBig : EBig) {
                if (startResult  && StringUtils.isNotEmpty(eBig.text())) {
                    // A line such as "Received ABCD : 14:30 xx - 05 March 2020 : note" splits into
                    // three parts on " : ". Lines with fewer than two parts are skipped.
                    String[] splitStr = eBig.text().split(" : ");
                    if (splitStr.length < 2) continue;

                    // With a third part the name becomes "Received ABCD. note", otherwise just
                    // "Received ABCD".
                    String name = splitStr.length > 2 ? splitStr[0] + ". " + splitStr[2] : splitStr[0];

                    // The last four characters of the first part are the location, "ABCD" above. A
                    // first part shorter than four characters throws, and the parse fails.
                    String location = splitStr[0].substring(splitStr[0].length() - 4);

                    // The second part is split on " - ". Its first five characters are taken as
                    // HH:mm, "14:30", and seconds are appended. The remainder must match dd MMMM
                    // yyyy with a full month name.
                    splitStr = splitStr[1].split(" - ");
                    String time = DateUtil.appendSecondOn24HDate(splitStr[0].substring(0, 5));
                    String date = DateUtil.formatDBDate(DateUtil.parseDate(splitStr[1], "dd MMMM yyyy"));

                    TrackingResult result = new TrackingResult(null, mTrackingCode, mCourier.getCode(), name, date, time, location, Integer.valueOf(count));
                    results.add(result);

                    count++;
                }

                // The marker is tested after the parsing block, so the marker element itself is
                // never turned into a result.
                if ("Status:".equals(eBig.text())) startResult = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occur when converting response", e);
            throw new TrackingException(e);
        }

        return results;
    }

}
