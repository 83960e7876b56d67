/*
 * Fetches the courier's tracking page with a GET whose URL is built by putting the code into the
 * courier URL. It reads event rows from one dataTable table of the reply: the second table when
 * there are exactly two, otherwise the first. Each row after the header gives location, date, time
 * and status by position, numbered from 1.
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

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpsTask extends RestTask {

    private static final String TAG = UpsTask.class.getName();

    public UpsTask(Context context, TrackingBean bean) {
        super(context, bean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            // Every <CODE> in the courier URL is replaced by the raw tracking code, not
            // URL-encoded. A code with characters a URI cannot hold makes the URI constructor
            // throw, and that is rethrown unchecked.
            request = new HttpGet(new URI(mCourier.getUrl().replace("<CODE>", mTrackingCode)));
        } catch (URISyntaxException e) {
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

            Document doc = Jsoup.parse(response);
            Elements tableElements = doc.select("table[class=dataTable]");

            int tableCount = 0;
            for (Element tabElement : tableElements) {
                // With two tables, the first pass sets tableCount to 1 and skips; the second pass
                // fails this test and is parsed. With one or three tables, the first is parsed at
                // once. Because of the break below, at most one table is ever read.
                if (tableElements.size() == 2 && tableCount == 0) {
                    tableCount = 1;
                    continue;
                }
                Elements rows = tabElement.select("tr:gt(0)");
                for (Element row : rows) {
                    Elements cols = row.select("td");
                    // Cells are read by position: 0 location, 1 date, 2 time, 3 status. Fewer than
                    // four cells makes get throw and the parse fail.
                    String location = cols.get(0).text();
                    String statusDate = cols.get(1).text();
                    String statusTime = cols.get(2).text();
                    String status = cols.get(3).text();

                    // Dates are day first: "05/01/2020" read with dd/MM/yyyy is 5 January 2020.
                    String date = DateUtil.formatDBDate(DateUtil.parseDate(statusDate, "dd/MM/yyyy"));
                    // The time goes through appendZeroOn24HDate first and appendSecondOn24HDate
                    // second, in that order.
                    String time = DateUtil.appendSecondOn24HDate(DateUtil.appendZeroOn24HDate(statusTime));

                    TrackingResult trackingResult = new TrackingResult(
                                    null,
                                    mTrackingCode,
                                    mCourier.getCode(),
                                    status,
                                    date,
                                    time,
                                    location,
                                    count
                        );
                    resultList.add(trackingResult);
                    count++;
                }
                break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return resultList;
    }
}
