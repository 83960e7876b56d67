/*
 * Fetches a tracking page with a GET request and reads status entries grouped by day.
 * initUriRequest fills the tracking code into the courier URL and adds browser-style headers.
 * getTrackingResult visits each day block in page order. It builds a full date from the day text
 * plus a year chosen by month, then turns every status row of that day's table into a result.
 * count runs across all day blocks, so sequence numbers continue from one day to the next, and
 * location is always an empty string.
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

public class LazadaTask extends RestTask {

    private static final String TAG = LazadaTask.class.getName();

    public LazadaTask(Context ctx, TrackingBean trackBean) {
        super(ctx, trackBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            HttpGet httpGet = null;

            // The tracking code replaces the <CODE> placeholder without encoding. A code with
            // characters that are illegal in a URI makes the URI constructor fail, which is
            // rethrown unchecked.
            URI siteUrl = new URI(mCourier.getUrl().replace("<CODE>", mTrackingCode));
            httpGet = new HttpGet(siteUrl);

            // Header names beginning with a colon are added as ordinary header entries. The :path
            // value embeds the tracking code the same way as the URL.
            Header[] headers = {
                    new BasicHeader(":authority", "tracker.lel.asia"),
                    new BasicHeader(":method", "get"),
                    new BasicHeader(":path", "/tracker?trackingNumber=<CODE>&lang=en-US".replace("<CODE>", mTrackingCode)),
                    new BasicHeader(":scheme", "https"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36"),
            };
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

        try {
            int count = 1;
            Document doc = Jsoup.parse(response);
            // class*= matches any class attribute that contains trace__date_row, so day blocks
            // with extra classes are still found.
            Elements divDateStatus = doc.select("div[class*=trace__date_row]");
            if (divDateStatus == null) return results;
            for (Element eDateTable : divDateStatus) {

                String tempDate = "";
                String tempTime = "";
                String location = "";
                String latestStatus = "";

                Element divDate = eDateTable.select("div.trace__date").first();

                // The page shows no year; a month later than the current one belongs to last year
                String dateIncYear = "";
                if (DateUtil.monthIsAfter(divDate.text())) {
                    dateIncYear = divDate.text() + " " + (DateUtil.getCurrentYear() - 1);
                } else {
                    // The day text, such as "05 Mar", gets a space and a year appended, for
                    // example "05 Mar 2020". This must match the dd MMM yyyy pattern used on the
                    // next parse.
                    dateIncYear = divDate.text() + " " + (DateUtil.getCurrentYear());
                }

                tempDate = dateIncYear;
                String date = DateUtil.formatDBDate(DateUtil.parseDate(tempDate, "dd MMM yyyy"));

                // A day block without a table of class exactly trace__table gives a null element,
                // and the resulting exception fails the whole parse.
                Element tableStatus = eDateTable.select("table[class=trace__table]").first();
                // Only rows whose class attribute is exactly trace__item are read, so rows
                // carrying extra classes are skipped.
                Elements tableRow = tableStatus.select("tr[class=trace__item]");
                for (Element eStatusRow : tableRow) {
                    Elements eCol = eStatusRow.select("span");
                    // The first span is a 24-hour HH:mm time and the second is the status. Fewer
                    // than two spans in a row throws.
                    tempTime = eCol.get(0).text();
                    latestStatus = eCol.get(1).text();

                    // appendSecondOn24HDate completes the HH:mm value with seconds, for example
                    // 14:30 to a full time of day.
                    String time = DateUtil.appendSecondOn24HDate(tempTime);
                    TrackingResult result = new TrackingResult(null, mTrackingCode, mCourier.getCode(), latestStatus, date, time, location, Integer.valueOf(count));
                    results.add(result);

                    count++;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error occur when converting response", e);
            throw new TrackingException(e);
        }

        return results;
    }

}
