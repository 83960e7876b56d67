/*
 * Fetches DHL tracking JSON with a GET to the courier URL, where <CODE> is replaced by the
 * tracking code, and reads it with org.json. Any element of results may carry a checkpoints array,
 * and each checkpoint becomes a TrackingResult numbered from 1 across all results in order. A
 * JSONException logs and returns the rows built so far, while any other failure becomes a
 * TrackingException.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches DHL tracking JSON and maps its checkpoints.
 */
public class DhlTask extends RestTask {
    private static final String TAG = DhlTask.class.getName();


    public DhlTask(Context context, TrackingBean param) {
        super(context, param);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            HttpGet getRequest = new HttpGet(new URI(mCourier.getUrl().replace("<CODE>",mTrackingCode)));
            Header[] headers = new Header[]{
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.146 Safari/537.36")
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
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();

        try {
            // One counter spans all results: two results with 3 and 2 checkpoints give positions 1
            // to 5.
            int count = 1;
            // A reply that is not a JSON object throws JSONException here, so the method returns
            // an empty list instead of failing.
            JSONObject json = new JSONObject(response);

            // getJSONArray throws JSONException when results is absent or not an array, which
            // leads to an empty list through the catch below.
            JSONArray results = json.getJSONArray("results");
            if( results != null){
                for( int i = 0; i < results.length(); i++){
                    JSONObject rec = results.getJSONObject(i);

                    // Results without a checkpoints key are skipped; a checkpoint missing
                    // location, description, date or time throws JSONException and stops parsing
                    // at that point.
                    if(rec.has("checkpoints")) {
                    	JSONArray infos = rec.getJSONArray("checkpoints");
                    	for( int j = 0; j < infos.length(); j++){
                    		JSONObject info = infos.getJSONObject(j );
                            String location = info.getString("location");
                            String status = info.getString("description");
                            // The date text must fit EEEE, MMMM dd, yyyy, for example Monday,
                            // March 02, 2020; if parsing throws, the exception is not a
                            // JSONException and ends in TrackingException.
                            String date = DateUtil.formatDBDate(DateUtil.parseDate(info.getString("date"), "EEEE, MMMM dd, yyyy"));
                            String time = DateUtil.appendSecondOn24HDate(info.getString("time"));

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
                }
            }

        } catch (JSONException jex) {
            // malformed JSON yields whatever was collected so far
            Log.e(TAG, "Error occur when converting json response", jex);
        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }

        return resultList;
    }
}
