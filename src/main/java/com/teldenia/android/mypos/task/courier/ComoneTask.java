/*
 * Looks up a Com1 Express waybill by POSTing waybillNum with the tracking code to the courier URL,
 * with browser-style headers. The reply is read as a JSON array that Gson maps to Data objects,
 * each turned, in array order, into a TrackingResult numbered from 1. Date and time are stored
 * exactly as the server sends them, with no DateUtil conversion. A blank reply or "[]" yields an
 * empty list, and any parse failure becomes a TrackingException.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a Com1 Express waybill query and maps the JSON result.
 */
public class ComoneTask extends RestTask {
    private static final String TAG = ComoneTask.class.getName();


    public ComoneTask(Context context, TrackingBean param) {
        super(context, param);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("waybillNum", mTrackingCode));

            // The URL is used as configured; the tracking code travels only in the encoded form
            // body.
            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));
            postRequest.setEntity(new UrlEncodedFormEntity(parameters));
            
            Header[] headers = new Header[]{
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.90 Safari/537.36"),
                    new BasicHeader("Host", "www.com1express.net")
            };
            // setHeaders replaces any headers on the request; the form entity set above is not a
            // header, so it is unaffected.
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

        try {
            int count = 1;
            // The "[]" check is only a shortcut, since Gson would map it to an empty array too; a
            // reply that is a JSON object rather than an array makes Gson throw.
            if(StringUtils.isNotBlank(response) && !"[]".equals(response)) {
                // Gson fills each Data by field name, so the reply's keys must be date, time,
                // position and podstatus; a missing key leaves that field null, which is passed on
                // unchanged.
                Data[] responseList = new Gson().fromJson(response,Data[].class);
                for( Data data : responseList){
                    String location = data.getPosition();
                    String statusDate = data.getDate();
                    String statusTime = data.getTime();
                    String status = data.getPodstatus();

                    TrackingResult trackingResult = new TrackingResult(
                            null,
                            mTrackingCode,
                            mCourier.getCode(),
                            status,
                            statusDate,
                            statusTime,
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
    
    /**
     * One element of the reply array; being static, it needs no enclosing ComoneTask instance to
     * be created.
     */
    static class Data {

        private String date;
        private String time;
        private String position;
        private String podstatus;

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getPodstatus() {
            return podstatus;
        }

        public void setPodstatus(String podstatus) {
            this.podstatus = podstatus;
        }

    }
    

}
