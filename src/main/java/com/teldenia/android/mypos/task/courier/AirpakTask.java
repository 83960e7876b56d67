/*
 * Queries Airpak by POSTing a form to the courier URL and maps the JSON answer to TrackingResult
 * rows. initUriRequest sends action=gettrack, the tracking code as cn and stid=airpak with fixed
 * headers. getTrackingResult lets Gson fill AirpakResultJson and walks its TrackingDetails list in
 * order, numbering rows from 1. A blank reply, the literal "[]" or a reply without TrackingDetails
 * gives an empty list, while a parse failure of any kind is rethrown as TrackingException.
 */
package com.teldenia.android.mypos.task.courier;

import android.content.Context;
import android.util.Log;

import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.teldenia.android.mypos.utils.DateUtil;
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
 * Posts an Airpak tracking query and maps the JSON checkpoints.
 */
public class AirpakTask extends RestTask {
    private static final String TAG = AirpakTask.class.getName();


    public AirpakTask(Context context, TrackingBean param) {
        super(context, param);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        HttpUriRequest request = null;
        try {
            // Form fields sent in the body, with the tracking code as cn; UrlEncodedFormEntity
            // percent-encodes their values.
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("action", "gettrack"));
            parameters.add(new BasicNameValuePair("cn", mTrackingCode));
            parameters.add(new BasicNameValuePair("stid", "airpak"));

            // The Referer embeds the raw tracking code in a query string, unlike the form body,
            // whose values are encoded.
            Header[] headers = new Header[]{
                    new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"),
                    new BasicHeader("Host", "tracking.frontierforce.com"),
                    new BasicHeader("Origin", "https://tracking.frontierforce.com"),
                    new BasicHeader("Referer", "https://tracking.frontierforce.com/tracking.aspx?cn=" + mTrackingCode + "&stid=airpak"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36"),
            };

            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()));
            postRequest.setEntity(new UrlEncodedFormEntity(parameters));
            // setHeaders replaces any headers already on the request with this list.
            postRequest.setHeaders(headers);

            request = postRequest;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error when create URI instance", e);
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error when create URI instance", e);
            // Both URI and encoding failures are rethrown unchecked, so the method never returns
            // the initial null.
            throw new RuntimeException(e);
        }
        return request;
    }

    @Override
    protected ArrayList<TrackingResult> getTrackingResult(String response) throws TrackingException {
        ArrayList<TrackingResult> resultList = new ArrayList<>();

        try {
            int count = 1;
            // Only an exact "[]" is short-circuited; "[ ]" or a non-empty array reaches Gson,
            // which expects an object here and throws, ending in TrackingException.
            if(StringUtils.isNotBlank(response) && !"[]".equals(response)) {
                // Gson maps JSON keys to field names as written, so the capitalized field names in
                // the nested classes must match the server's keys exactly; a renamed field is
                // simply left null.
                AirpakResultJson output = new Gson().fromJson(response,AirpakResultJson.class);
                // An absent TrackingDetails key leaves the list null, which is treated as no
                // checkpoints rather than an error.
                if( output.getTrackingDetails() != null){
                    for( AirpakDetailsJson detail : output.getTrackingDetails()){
                        // The display date must fit dd MMM yyyy, for example 05 Mar 2020; it is
                        // read from the field directly, which gives the same value as its getter.
                        String date = DateUtil.formatDBDate(DateUtil.parseDate(detail.TrackingDisplayDate, "dd MMM yyyy"));
                        String time = DateUtil.convert12HTo24Hour(detail.getTrackingDisplayTime());
                        TrackingResult trackingResult = new TrackingResult(
                                null,
                                mTrackingCode,
                                mCourier.getCode(),
                                detail.getTrackingEventName(),
                                date,
                                time,
                                detail.getTrackingLocation(),
                                count);

                        resultList.add(trackingResult);

                        // count advances only after a row is added, so positions stay contiguous
                        // from 1.
                        count++;
                    }
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error occur when converting response", ex);
            throw new TrackingException(ex);
        }

        return resultList;
    }

    /**
     * Top-level shape of the JSON reply; getTrackingResult reads only TrackingDetails from it.
     */
    class AirpakResultJson {
        private List<AirpakDetailsJson> TrackingDetails;

        public List<AirpakDetailsJson> getTrackingDetails() {
            return TrackingDetails;
        }

        public void setTrackingDetails(List<AirpakDetailsJson> trackingDetails) {
            TrackingDetails = trackingDetails;
        }
    }
    /**
     * One checkpoint of the reply. TrackingLocation, TrackingDisplayDate, TrackingDisplayTime and
     * TrackingEventName feed TrackingResult; the other fields are filled by Gson when present but
     * are not passed on.
     */
    class AirpakDetailsJson {
        private String TrackingLocation;
        private String TrackingDate;
        private String TrackingDisplayDate;
        private String TrackingDisplayTime;
        private String TrackingEventName;
        private String TrackingCountry;
        private String TrackingNotes;

        public String getTrackingLocation() {
            return TrackingLocation;
        }

        public void setTrackingLocation(String trackingLocation) {
            TrackingLocation = trackingLocation;
        }

        public String getTrackingDate() {
            return TrackingDate;
        }

        public void setTrackingDate(String trackingDate) {
            TrackingDate = trackingDate;
        }

        public String getTrackingDisplayDate() {
            return TrackingDisplayDate;
        }

        public void setTrackingDisplayDate(String trackingDisplayDate) {
            TrackingDisplayDate = trackingDisplayDate;
        }

        public String getTrackingDisplayTime() {
            return TrackingDisplayTime;
        }

        public void setTrackingDisplayTime(String trackingDisplayTime) {
            TrackingDisplayTime = trackingDisplayTime;
        }

        public String getTrackingEventName() {
            return TrackingEventName;
        }

        public void setTrackingEventName(String trackingEventName) {
            TrackingEventName = trackingEventName;
        }

        public String getTrackingCountry() {
            return TrackingCountry;
        }

        public void setTrackingCountry(String trackingCountry) {
            TrackingCountry = trackingCountry;
        }

        public String getTrackingNotes() {
            return TrackingNotes;
        }

        public void setTrackingNotes(String trackingNotes) {
            TrackingNotes = trackingNotes;
        }
    }
}
