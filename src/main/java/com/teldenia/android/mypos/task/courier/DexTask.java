/*
 * Fetches the DEX tracking page with a GET to the courier URL, where <CODE> is replaced by the
 * tracking code, using mobile browser headers. getTrackingResult reads only the first
 * checkpoints_container_wrapper div and maps each li whose class is exactly checkpoint to a
 * TrackingResult numbered from 1 in page order. Date and time come from the checkpoint__time
 * block, status and location from the checkpoint__content block. Any missing element or
 * unparseable value becomes a TrackingException.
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
 * Fetches the DEX tracking page and parses its checkpoint list.
 */
public class DexTask extends RestTask {
    private static final String TAG = DexTask.class.getName();


    public DexTask(Context context, TrackingBean param) {
        super(context, param);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            // The tracking code is inserted unescaped; characters illegal in a URI make the
            // constructor throw, which is rethrown below as a RuntimeException.
            HttpGet getRequest = new HttpGet(new URI(mCourier.getUrl().replace("<CODE>",mTrackingCode)));
            Header[] headers = new Header[]{
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                            +"71.0.3578.98 Mobile Safari/537.36"),
                    new BasicHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
            };
            getRequest.setHeaders(headers);
            request = getRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }
        return request;
    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {

        int count = 1;
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();

        try {
            Document doc = Jsoup.parse(response);
            Elements nodes = doc.select("div[id=checkpoints_container_wrapper]");

            Iterator<Element> itr = nodes.iterator();
            // only the first checkpoint container is read
            if(itr.hasNext()) {
                Element infoTable = itr.next();

                // [class=checkpoint] compares the whole class attribute, so an li with an extra
                // class, such as "checkpoint active", is not matched.
                Elements allRows = infoTable.select("li[class=checkpoint]");
                for (Element row : allRows) {
                	Element colDateTime = row.select("div[class=checkpoint__time]").first();
                	Element colStatus = row.select("div[class=checkpoint__content]").first();
                	// div.hint appears in both blocks: the one under content is the location and
                	// the one under time is the time, so each is searched within its own parent.
                	Element colLocation = colStatus.select("div[class=hint]").first();
                	                	
                	String location = colLocation.text();
                	String statusDate = colDateTime.select("strong").first().text();
                	String statusTime = colDateTime.select("div[class=hint]").first().text();
                	// ownText keeps only text directly inside the strong element, leaving out the
                	// text of its child elements.
                	String status = colStatus.select("strong").first().ownText();

                	// Writes each parsed row to standard output before mapping it.
                	System.out.println ( location + " " + statusDate + " " + statusTime + " " + status);
             
                    String time = DateUtil.convert12HTo24Hour(statusTime);
                    // The date text must fit MMM dd, yyyy, for example Mar 02, 2020.
                    String date = DateUtil.formatDBDate(DateUtil.parseDate(statusDate, "MMM dd, yyyy"));

                    TrackingResult trackingResult = new TrackingResult(
                            null,
                            mTrackingCode,
                            mCourier.getCode(),
                            status,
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
