/*
 * Requests a courier tracking page by GET with fixed browser-like headers and parses its HTML
 * reply. initUriRequest builds the URL from a tracking code cut to at most eight characters.
 * getTrackingResult counts every table in document order and reads only the fourth one. Each row
 * of that table with exactly four cells becomes a result numbered from 1.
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

public class NationwideTask extends RestTask {

    private static final String TAG = NationwideTask.class.getName();

    public NationwideTask(Context ctx, TrackingBean trackBean) {
        super(ctx, trackBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            HttpGet httpGet = null;

            // Only the URL uses the shortened code. A ten-character code sends its first eight
            // characters, while the results still store the full mTrackingCode.
            URI siteUrl = new URI(mCourier.getUrl().replace("<CODE>", mTrackingCode.length() > 8 ? mTrackingCode.subSequence(0,8) : mTrackingCode));
            httpGet = new HttpGet(siteUrl);
            // Referer, Host and Cookie are fixed strings, so the request carries the same session
            // cookie for every tracking code.
            Header[] headers = {
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36"),
                    new BasicHeader("Referer", "http://www.nationwide2u.com/v2/cgi-bin/trackbe.cfm"),
                    new BasicHeader("Host", "www.nationwide2u.com"),
                    new BasicHeader("Cookie", "maintab=tcontent3; CFID=7702804; CFTOKEN=99276882")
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

        int count = 1;
        // doc.select("table") lists nested tables too, in document order, so index 3 counts every
        // table before it, nested ones included.
        int tableCount = 0;
        try {
            Document doc = Jsoup.parse(response);
            Elements tables = doc.select("table");
            for (Element eTable :  tables) {
                // The status rows are in the fourth table of the page
                if (tableCount == 3)
                {
                    // tr:gt(0) drops the first row by sibling index, normally the table header.
                    Elements eRow = eTable.select("tr:gt(0)");
                    for (Element eTr : eRow) {
                        Elements eTd = eTr.select("td");
                        // Rows with any other cell count are skipped silently and take no sequence
                        // number.
                        if (eTd.size() == 4) {
                            // Cells hold date, time, location and status in that order, so
                            // location is read from index 2, not 0.
                            String location = eTd.get(2).text();
                            String tempDate = eTd.get(0).text();
                            String tempTime = eTd.get(1).text();
                            String latestStatus = eTd.get(3).text();

                            String time = DateUtil.appendSecondOn24HDate(tempTime);
                            // The date cell must match dd MMM yyyy, for example "05 Mar 2020", and
                            // the time is HH:mm with seconds appended.
                            String date = DateUtil.formatDBDate(DateUtil.parseDate(tempDate, "dd MMM yyyy"));

                            TrackingResult result = new TrackingResult(null, mTrackingCode, mCourier.getCode(), latestStatus, date, time, location, Integer.valueOf(count));
                            results.add(result);
                            count++;
                        }
                    }
                }
                // The counter advances for every table, including those after the fourth, so only
                // one table is ever read. A page with fewer than four tables returns an empty
                // list.
                tableCount++;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error occur when converting response", e);
            throw new TrackingException(e);
        }

        return results;
    }

}
