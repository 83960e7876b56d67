/*
 * Posts one tracking code as a form to the courier URL and reads the HTML reply into
 * TrackingResult rows. getTrackingResult finds the first div whose class contains dateTrackDiv,
 * climbs three levels to the node holding the rows, and walks that node's direct tr children after
 * the first. A row holding a date div updates a running date. A row holding a time cell becomes a
 * result that reuses the latest date, so the row order in the page decides which date each event
 * gets.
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

public class SkynetTask extends RestTask {

    private static final String TAG = SkynetTask.class.getName();

    public SkynetTask(Context context, TrackingBean bean) {
        super(context, bean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            List<NameValuePair> params = new ArrayList<>();
            // The form has one field, hawbNoList, which carries mTrackingCode.
            params.add(new BasicNameValuePair("hawbNoList", mTrackingCode));

            Header [] headers = new Header [] {
                    new BasicHeader("Content-Type", "application/x-www-form-urlencoded"),
                    new BasicHeader("Host", "www.skynet.com.my"),
                    new BasicHeader("Origin", "http://www.skynet.com.my"),
                    new BasicHeader("Referer", "http://www.skynet.com.my/track"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.84 Safari/537.36")
            };

            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));
            postRequest.setEntity(new UrlEncodedFormEntity(params));
            postRequest.setHeaders(headers);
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
        try{
            int count = 1;

            // Carries the last date seen from row to row. A time row that comes before any date
            // row gets this empty string.
            String date = "";
            Document doc = Jsoup.parse(response);

            // Jsoup's select returns an empty Elements rather than null, so it is the first()
            // check below that handles a page with no date divs, giving an empty list.
            Elements dateDivs = doc.select("div[class*=dateTrackDiv]");
            if (dateDivs != null) {
                Element firstRootNode = dateDivs.first();
                if (firstRootNode != null) {
                    // Three parent() calls take the div up through its td and tr to the node that
                    // holds the rows. The code relies on the page having that nesting.
                    firstRootNode = firstRootNode.parent();
                    firstRootNode = firstRootNode.parent();
                    firstRootNode = firstRootNode.parent();
                    // When select runs on an element, :root matches that element itself. So this
                    // takes only its direct tr children, skips the one at index 0, and does not
                    // descend into rows of inner tables.
                    Elements trList = firstRootNode.select(":root > tr:gt(0)");

                    for (Element tr : trList) {
                        //Check if there is date in column
                        Element divDate = tr.select("div[class*=dateTrackDiv]").first();
                        if (divDate != null) {
                            date = divDate.text();
                            // Example: "05 Jan 2020" is parsed with dd MMM yyyy and reformatted by
                            // formatDBDate. The result stays in date for each following time row
                            // until the next date row replaces it.
                            date = DateUtil.formatDBDate(DateUtil.parseDate(date, "dd MMM yyyy"));
                        } else {
                            //Check if there is time in column
                            Element divTime = tr.select("td[class*=trackTimeFont]").first();
                            if (divTime != null) {
                                String time = divTime.text();
                                time = DateUtil.convert12HTo24Hour(time);

                                //Get the detail
                                Element divTable = tr.select("table").get(1);
                                // Status and location are the first and second td under that
                                // table, in document order, including any td nested deeper.
                                Element tdStatus = divTable.select("td").get(0);
                                Element tdLocation = divTable.select("td").get(1);

                                TrackingResult trackingResult = new TrackingResult(
                                        null,
                                        mTrackingCode,
                                        mCourier.getCode(),
                                        tdStatus.text(),
                                        date,
                                        time,
                                        tdLocation.text(),
                                        count
                                );

                                resultList.add(trackingResult);
                                // Only time rows advance the sequence; date rows add nothing.
                                count++;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
