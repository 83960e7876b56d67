/*
 * Tracks a parcel by posting its code as a form to the courier's tracking page and turning the
 * returned HTML into TrackingResult rows. initUriRequest builds the POST, and getTrackingResult
 * parses the page with Jsoup. The parser picks one of four table layouts from the first row of the
 * second table inside div#subhdrbody, then walks every row with that layout's column map. Some
 * layouts carry a date or time over from earlier rows, so row order matters.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.teldenia.android.mypos.utils.DateUtil;
import com.teldenia.android.mypos.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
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

/**
 * Async task for Tracking DPE
 */
public class DpeTask extends RestTask {

    private static final String TAG = DpeTask.class.getName();

    public DpeTask(Context context, TrackingBean trackingBean) {
        super(context, trackingBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        // Builds a form POST whose single field tracknumbers holds the tracking code, with
        // browser-style User-Agent, Referer, Origin and Host headers. A malformed URL or an
        // unsupported form encoding is logged and rethrown unchecked, so no request is returned in
        // either case.
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));

            Header[] headers = new Header[4];
            headers[0] = new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36");
            headers[1] = new BasicHeader("Referer", "http://www.dpe.net.cn/Tracking.php");
            headers[2] = new BasicHeader("Origin", "http://www.dpe.net.cn");
            headers[3] = new BasicHeader("Host", "www.dpe.net.cn");
            parameters.add(new BasicNameValuePair("tracknumbers", mTrackingCode));
            postRequest.setHeaders(headers);
            postRequest.setEntity(new UrlEncodedFormEntity(parameters));
            return postRequest;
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
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();
        TrackingResult trackingResult;
        int sequence = 1;
        try {
            Document doc;
            Element dpe_div;
            Element dpe_info_tbl;

            doc = Jsoup.parse(response);

            int eventCount = 0;
            String statusDate = null;
            // statusDate and statusTime live outside the row loop, so a value set on one row is
            // reused by later rows that don't set it, as layout 2 does for dates and for blank
            // time cells.
            String statusTime = "";
            String statusLocation;
            String status;
            dpe_div = doc.select("div[id=subhdrbody]").first();
            int type = 0;

            if (dpe_div != null) {

                //has result
                Elements dpe_info_tbls = dpe_div.select("table");
                if (dpe_info_tbls != null && dpe_info_tbls.size() > 1) {
                    dpe_info_tbl = dpe_info_tbls.get(1);

                    Elements trs = dpe_info_tbl.select("tr");
                    Element firstRow = trs.first();
                    // Layout rules: 1 cell, or 3 cells whose HTML contains #DEDEDE, gives type 1;
                    // 3 cells whose first text isn't exactly DateTime gives 2; 3 cells starting
                    // with DateTime gives 3; 4 cells gives 4. #DEDEDE is tested first, so a 3-cell
                    // DateTime row with that colour is type 1. An empty table leaves firstRow
                    // null, and the parse then ends in TrackingException.
                    int colCount = firstRow.select("td").size();
                    String firstRowFirstCol = "";
                    if (colCount > 0) {
                        firstRowFirstCol = firstRow.select("td").first().text();
                    }
                    // detect the table layout from the first row
                    if (colCount == 1 || (colCount == 3 && firstRow.outerHtml().contains("#DEDEDE"))) {
                        type = 1;
                    } else if (colCount == 3 && !"DateTime".equals(firstRowFirstCol)) {
                        type = 2;
                    } else if (colCount == 3 && "DateTime".equals(firstRowFirstCol)) {
                        type = 3;
                    } else if (colCount == 4) {
                        type = 4;
                    }

                    //loop tr
                    for (Element tr : trs) {
                        eventCount++;
                        Elements tds = tr.select("td");

                        if (type == 1) {
                            //header rows skipped
                            boolean skipDHeader = (firstRow.outerHtml().contains("#DEDEDE"));

                            // With the #DEDEDE first row only row 1 is dropped; otherwise rows 1
                            // and 2 are. Kept rows read the location from cell 0, a dd/MM/yyyy
                            // date and a time split on the space in cell 1, and the status from
                            // cell 2.
                            if ((skipDHeader && eventCount < 2)
                                    || (!skipDHeader && eventCount < 3)) {
                                continue;
                            }
                            String[] dateSplit = tds.get(1).text().split(" ");
                            statusDate = DateUtil.formatDBDate(DateUtil.parseDate(dateSplit[0], "dd/MM/yyyy"));
                            statusTime = DateUtil.appendSecondOn24HDate(dateSplit[1]);
                            statusLocation = tds.get(0).text();
                            status = tds.get(2).text();

                        } else if (type == 2) {
                            //rows without #fff only hold the date for the rows that follow
                            if (!tr.outerHtml().contains("#fff")) {
                                // Two patterns are tried, with and without a space after the comma
                                // (Thu, 19 Feb 2015 then Thu,19 Feb 2015). If both fail, the
                                // second ParseException reaches the outer catch.
                                try {
                                    statusDate = DateUtil.formatDBDate(DateUtil.parseDate(tds.get(0).text(), "EEE, dd MMM yyyy"));
                                } catch (ParseException e) {
                                    statusDate = DateUtil.formatDBDate(DateUtil.parseDate(tds.get(0).text(), "EEE,dd MMM yyyy"));
                                }
                                continue;
                            } else {
                                // An empty time cell keeps the previous row's time.
                                if (tds.get(1).hasText()) {
                                    statusTime = DateUtil.convert12HTo24Hour(tds.get(1).text());
                                }
                                statusLocation = tds.get(2).text();
                                status = tds.get(0).text();
                            }
                        } else if (type == 3) {
                            //row one skipped
                            if (eventCount == 1) {
                                continue;
                            }
                            //columns: DateTime, Location, Status
                            String[] dateSplit = tds.get(0).text().split(" ");
                            statusDate = DateUtil.formatDBDate(DateUtil.parseDate(dateSplit[0], "yyyy-MM-dd"));
                            // A cell holding only a date gives an empty time instead of an index
                            // error.
                            if (dateSplit.length > 1) {
                                statusTime = DateUtil.appendSecondOn24HDate(dateSplit[1]);
                            } else {
                                statusTime = "";
                            }
                            statusLocation = tds.get(1).text();
                            status = tds.get(2).text();
                        } else if (type == 4) {
                            if (eventCount == 1) {
                                continue;
                            }
                            statusLocation = tds.get(3).text();
                            status = tds.get(2).text();

                            // Rows whose status starts with the maintenance text from resources
                            // are dropped; rows with an empty status are still kept and parsed.
                            if (StringUtil.isEmpty(status)
                                    || !status.startsWith(mContext.getString(R.string.status_dpe_system_maintenance))) {
                                // The first attempt is a dd MMM yyyy date with a 12-hour time. A
                                // ParseException from either call switches to dd-MMM-yyyy, then
                                // yyyy-MM-dd, with the time handled as 24-hour.
                                try {
                                    statusDate = DateUtil.formatDBDate(DateUtil.parseDate(tds.get(0).text(), "dd MMM yyyy"));
                                    statusTime = DateUtil.convert12HTo24Hour(tds.get(1).text());
                                } catch (ParseException e) {
                                    try {
                                        //format date is 19-FEB-2015
                                        statusDate = DateUtil.formatDBDate(DateUtil.parseDate(tds.get(0).text(), "dd-MMM-yyyy"));
                                    } catch (ParseException e1) {
                                        statusDate = DateUtil.formatDBDate(DateUtil.parseDate(tds.get(0).text(), "yyyy-MM-dd"));
                                    }

                                    statusTime = DateUtil.appendSecondOn24HDate(tds.get(1).text());
                                }
                            } else {
                                continue;
                            }
                        } else {
                            // type is fixed before the loop, so this runs on the first row and
                            // returns the still empty list.
                            return resultList;
                        }

                        trackingResult = new TrackingResult(null, mTrackingCode, mCourier.getCode(), status, statusDate, statusTime, statusLocation, sequence);
                        resultList.add(trackingResult);
                        sequence++;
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
