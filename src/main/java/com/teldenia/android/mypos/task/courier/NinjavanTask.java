/*
 * Fetches a courier tracking page by GET with mobile-browser headers and parses a checkpoint list
 * from the HTML. initUriRequest substitutes the tracking code into the courier URL.
 * getTrackingResult reads only the first checkpoints wrapper div. Each checkpoint item in it gives
 * a date and a 12-hour time from its time block, and a status and a location from its content
 * block. Results are numbered from 1 in page order.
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

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NinjavanTask extends RestTask {

    private static final String TAG = NinjavanTask.class.getName();

    public NinjavanTask(Context ctx, TrackingBean trackBean) {
        super(ctx, trackBean);
        Log.i(TAG, "Init NinjavanTask");
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            HttpGet httpGet = null;
            // The headers are built before the URI, and they are discarded if the URI constructor
            // throws.
            Header[] headers = {
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Mobile Safari/537.36"),
                    new BasicHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")
            };

            // The tracking code replaces <CODE> without encoding, so characters that are illegal
            // in a URI make the URI constructor fail, which is rethrown unchecked.
            URI siteUrl = new URI(mCourier.getUrl().replace("<CODE>", mTrackingCode));
            httpGet = new HttpGet(siteUrl);
            httpGet.setHeaders(headers);

            return httpGet;
        } catch (URISyntaxException e) {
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
            Elements divCheckpointsTable = doc.select("div[id=checkpoints_container_wrapper]");
            for (Element eDateTable :  divCheckpointsTable) {
                // [class=checkpoint] matches only items whose class attribute is exactly
                // checkpoint, so items with added classes are skipped.
                Elements eStatusTable = eDateTable.select("li[class=checkpoint]");
                for (Element eStatusRow : eStatusTable) {
                    Element eStatusHead = eStatusRow.select("div[class=checkpoint__time]").first();
                    Element eStatusDetail = eStatusRow.select("div[class=checkpoint__content]").first();
                    // The hint div inside the content block is the location, while the hint div
                    // inside the time block is the time. Any missing element yields null, and the
                    // exception fails the whole parse.
                    Element eLocation = eStatusDetail.select("div[class=hint]").first();

                    String location = eLocation.text();
                    String tempDate = eStatusHead.select("strong").first().text();
                    String tempTime = eStatusHead.select("div[class=hint]").first().text();
                    // ownText keeps only the strong element's direct text, so text in child tags
                    // is left out of the status.
                    String latestStatus = eStatusDetail.select("strong").first().ownText();

                    String time = DateUtil.convert12HTo24Hour(tempTime);
                    // The date text must match MMM dd, yyyy, for example "Mar 05, 2020", and the
                    // time goes from 12-hour to 24-hour form.
                    String date = DateUtil.formatDBDate(DateUtil.parseDate(tempDate, "MMM dd, yyyy"));

                    TrackingResult result = new TrackingResult(null, mTrackingCode, mCourier.getCode(), latestStatus, date, time, location, Integer.valueOf(count));
                    results.add(result);
                    count++;

                }
                // This break stops after the first wrapper div, so checkpoints in any later
                // wrapper with the same id are ignored.
                break;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error occur when converting response", e);
            throw new TrackingException(e);
        }

        return results;
    }

}
