/*
 * Builds a form POST for one tracking code to the courier URL and turns the HTML reply into
 * TrackingResult rows. initUriRequest sends the code in one form field with fixed headers.
 * getTrackingResult cuts the first tbDetails table out of the raw reply with a regex and a string
 * search, parses only that slice with Jsoup, and maps each data row to a result numbered from 1. A
 * failure while building the request is rethrown as RuntimeException, and a failure while parsing
 * is rethrown as TrackingException.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class PosMalaysiaTask extends RestTask {

    /**
     * Log tag, which is the fully qualified class name.
     */
    private static final String TAG = PosMalaysiaTask.class.getName();

    public PosMalaysiaTask(Context context, TrackingBean bean) {
        super(context, bean);
    }

    /**
     * Uses mTrackingCode and mCourier, which this class reads but does not declare, so the
     * base-class constructor must have set them before this runs. Only trackingNo03 carries the
     * code; the other two form fields are always sent with fixed values.
     */
    @Override
    public HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("hvtrackNoHeader03", ""));
            params.add(new BasicNameValuePair("trackingNo03", mTrackingCode));
            params.add(new BasicNameValuePair("hvfromheader03", "0"));

            // setHeaders replaces any headers already on the request. Host, Origin and Referer all
            // carry the tracking site's own values.
            Header [] headers = new Header [] {
                    new BasicHeader("Content-Type", "application/x-www-form-urlencoded"),
                    new BasicHeader("Host", "track.pos.com.my"),
                    new BasicHeader("Origin", "http://track.pos.com.my"),
                    new BasicHeader("Referer", "http://track.pos.com.my/postal-services/quick-access/?track-trace"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/78.0.3904.70 Mobile Safari/537.36")
            };

            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));
            // The UrlEncodedFormEntity constructor is the call that declares
            // UnsupportedEncodingException; the URI constructor declares URISyntaxException.
            postRequest.setEntity(new UrlEncodedFormEntity(params));
            postRequest.setHeaders(headers);

            request = postRequest;
        } catch (URISyntaxException e) {
            // Both failures are logged and rethrown unchecked, so callers never get a null request
            // back from this method.
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        }
        return request;
    }

    @Override
    public ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        ArrayList<TrackingResult> resultList = new ArrayList<>();
        try {
            int count = 1;

            // Returns where the pattern first matches, or -1. The pattern needs exactly one
            // whitespace character between <table and id='tbDetails' with single quotes, so any
            // other spacing or quoting gives -1 and an empty list.
            int firstIdx = findResultTableFirstIdx(response,"<table\\sid='tbDetails'");
            if (firstIdx != -1) {
                int tableIndex = findResultTableFirstIdx(response,"<table\\sid='tbDetails'");
                // The slice runs from the table start to just past the first </table> after it, so
                // the closing tag is kept.
                int tableLast = response.indexOf("</table>", tableIndex);
                String table = response.substring(tableIndex, tableLast + "</table>".length());

                System.out.println(table);

                Document doc = Jsoup.parse(table);
                // Jsoup wraps the fragment in a full document, so the id selector still finds the
                // table inside the slice.
                Elements tableElements = doc.select("table[id=tbDetails]");

                // count is shared across every matched table and only advances for rows that
                // produce a result.
                for (Element tabElement : tableElements) {
                    Elements rows = tabElement.select("tr");
                    for (Element row : rows) {
                        Elements cols = row.select("td");
                        // This skips rows with fewer than three cells, such as header rows. Data
                        // rows are read as cell 0 date and time, cell 1 status, cell 2 location.
                        if (cols.size() > 2) {
                            String status = cols.get(1).text();
                            String location = cols.get(2).text();

                            //Date and time are separated by a comma
                            String [] dateTime = cols.get(0).text().split(", ");
                            // Example: "05 Jan 2020, 03:15 PM" splits into "05 Jan 2020" and
                            // "03:15 PM". Text without ", " leaves a single element, dateTime[1]
                            // throws, and the whole parse fails with TrackingException.
                            String latestStatusDate = dateTime[0];
                            String latestStatusTime = dateTime[1];

                            // The date part must fit the pattern dd MMM yyyy before formatDBDate
                            // reformats it. The time goes through convert12HTo24Hour.
                            String date = DateUtil.formatDBDate(DateUtil.parseDate(latestStatusDate, "dd MMM yyyy"));
                            String time = DateUtil.convert12HTo24Hour(latestStatusTime);

                            // Arguments in order: null, tracking code, courier code, status, date,
                            // time, location, sequence number.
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
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception in the block lands here, including index errors from short rows or
            // split text. It reaches the caller as TrackingException with the cause attached.
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }
        return  resultList;
    }

    /**
     * Non-static inner class, so creating one needs an enclosing PosMalaysiaTask. It holds six
     * strings with plain getters and setters and has no other logic.
     */
    class PosMalaysiaJson {
        private String ErrorDetails;
        private String EventType;

        private String date;
        private String office;
        private String process;
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getProcess() {
            return process;
        }

        public void setProcess(String process) {
            this.process = process;
        }

        public String getOffice() {
            return office;
        }

        public void setOffice(String office) {
            this.office = office;
        }

        public String getErrorDetails() {
            return ErrorDetails;
        }

        public void setErrorDetails(String errorDetails) {
            ErrorDetails = errorDetails;
        }

        public String getEventType() {
            return EventType;
        }

        public void setEventType(String eventType) {
            EventType = eventType;
        }
    }

    /**
     * Compiles the pattern on every call. Returns the start offset of the first match anywhere in
     * text, or -1 when there is none.
     */
    private static int findResultTableFirstIdx(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return (matcher.find()) ? matcher.start() : -1;
    }
}
