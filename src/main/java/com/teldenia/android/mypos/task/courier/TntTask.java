/*
 * Posts a consignment search form for one code to the courier URL and reads events from the second
 * appTable table in the HTML reply. The form sends the code in both the cons and refs fields,
 * together with fixed search settings. Each row after the header gives date, time, location and
 * status by position, with the date and time passed through DateUtil and rows numbered from 1.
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

public class TntTask extends RestTask {

    private static final String TAG = TntTask.class.getName();

    public TntTask(Context context, TrackingBean bean) {
        super(context, bean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));
            // No Content-Type header is listed; the UrlEncodedFormEntity supplies the form content
            // type itself.
            Header [] headers = new Header [] {
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36"),
                    new BasicHeader("Referer", "http://www.tnt.com/webtracker/tracker.do?navigation=1&respLang=en&respCountry=my"),
                    new BasicHeader("Origin", "http://www.tnt.com"),
                    new BasicHeader("Host", "www.tnt.com")
            };

            List<NameValuePair> params = new ArrayList<>();
            // mTrackingCode is sent twice, here and in refs below; every other field is fixed.
            params.add(new BasicNameValuePair("cons", mTrackingCode));
            params.add(new BasicNameValuePair("trackType", "CON"));
            params.add(new BasicNameValuePair("requestType", "GEN"));
            params.add(new BasicNameValuePair("respCountry", "my"));
            params.add(new BasicNameValuePair("respLang", "en"));
            params.add(new BasicNameValuePair("page", "1"));
            params.add(new BasicNameValuePair("sourceID", "1"));
            params.add(new BasicNameValuePair("sourceCountry", "ww"));
            params.add(new BasicNameValuePair("refs", mTrackingCode));
            params.add(new BasicNameValuePair("navigation", "1"));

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
            // appTable is skipped.
            Elements tableElements = doc.select("table[class=appTable]");
            int tableCount = 0;
            for (Element tabElement : tableElements) {
                // Only the table at index 1, the second appTable, is read. The loop still runs
                // past it without doing anything more. With fewer than two such tables the list is
                // empty.
                if (tableCount == 1) {
                    Elements rows = tabElement.select("tr:gt(0)");
                    for (Element row : rows) {
                        Elements cols = row.select("td");
                        // Cells are read by position: 0 date, 1 time, 2 location, 3 status. Fewer
                        // than four cells makes get throw, and the parse fails with
                        // TrackingException.
                        String location = cols.get(2).text();
                        String statusDate = cols.get(0).text();
                        String statusTime = cols.get(1).text();
                        String status = cols.get(3).text();

                        // The full month name is expected, for example "05 January 2020".
                        statusTime = DateUtil.appendSecondOn24HDate(statusTime);
                        String date = DateUtil.formatDBDate(DateUtil.parseDate(statusDate, "dd MMMM yyyy"));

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
                }
                // Counted for every table, read or not, so tableCount always equals the table's
                // position in tableElements.
                tableCount++;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
