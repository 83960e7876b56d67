/*
 * Turns a tracking code into ABX checkpoints in two steps. initUriRequest fills the courier URL
 * template with the code and adds fixed browser-style headers. getTrackingResult scrapes the
 * returned HTML with Jsoup, turning each li inside the first div.tracking block into one
 * TrackingResult with status, normalized date, 24-hour time, location and a 1-based position in
 * page order. A SORRY title stops parsing early, and any missing element or unparseable value
 * surfaces as a TrackingException.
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
 * Fetches the ABX tracking page and parses its checkpoints.
 */
public class AbxTask extends RestTask {
    private static final String TAG = AbxTask.class.getName();


    public AbxTask(Context context, TrackingBean param) {
        super(context, param);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            // Every "<CODE>" marker in the courier URL is replaced by the raw tracking code; the
            // code is not escaped, so characters illegal in a URI make the URI constructor throw.
            HttpGet getRequest = new HttpGet(new URI(mCourier.getUrl().replace("<CODE>",mTrackingCode)));
            Header[] headers = new Header[]{
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                            +"80.0.3987.163 Safari/537.36 OPR/67.0.3575.137"),
                    new BasicHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9"),
                    new BasicHeader("Host", "abxexpress.com.my")
            };
            // setHeaders replaces any headers already on the request with exactly these three.
            getRequest.setHeaders(headers);
            request = getRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            // The checked exception is rethrown unchecked, so this method either returns a request
            // or throws; it never returns the initial null.
            throw new RuntimeException(e);
        }
        return request;
    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {

        // Sequence number for the next row: the first li gets 1, the second 2, and so on.
        int count = 1;
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();

        try {
            Document doc = Jsoup.parse(response);
            String latestStatus = null;
            String latestStatusDate = null;
            String latestStatusTime = null;
            String location = null;
            Elements nodes = doc.select("div.tracking");

            Iterator<Element> itr = nodes.iterator();
            // only the first tracking block is read
            if(itr.hasNext()) {
                Element trackingTable = itr.next();
                Elements allRows = trackingTable.select("li");

                for (Element row : allRows) {
                    // first() gives null when a row lacks div.title, and the text() call then
                    // throws; the catch below turns that into a TrackingException.
                    Element eLocation = row.select("div.title").first();
                    location = eLocation.text();
                    // A SORRY title ends parsing and returns the rows already built, so a page
                    // whose first row says SORRY yields an empty list.
                    if ("SORRY".equals(location)) {
                        return resultList;
                    }
                    Element eStatus = row.select("div.info").first();
                    Element eDateTime = row.select("div.time").first();
                    Element eDate = eDateTime.select("span").first();
                    // div.time must hold at least two spans, the date and then the time; with
                    // fewer, get(1) throws and no rows are returned.
                    Element eTime = eDateTime.select("span").get(1);

                    latestStatus = eStatus.text();
                    latestStatusDate = eDate.text();
                    latestStatusTime = eTime.text();

                    // The date text must fit dd/MMM/yyyy, for example 05/Mar/2020, before
                    // formatDBDate rewrites it for storage.
                    String date = DateUtil.formatDBDate(DateUtil.parseDate(latestStatusDate, "dd/MMM/yyyy"));
                    String time = DateUtil.convert12HTo24Hour(latestStatusTime);

                    TrackingResult trackingResult = new TrackingResult(
                            null,
                            mTrackingCode,
                            mCourier.getCode(),
                            latestStatus,
                            date,
                            time,
                            location,
                            count);

                    resultList.add(trackingResult);

                    count++;
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }

        return resultList;
    }
}
