/*
 * Asks the courier's tracking endpoint for an event list by POSTing the tracking code, then maps
 * the JSON reply with Gson into TrackingResult rows. Each event's date and time come from its scan
 * timestamp. getLocation and getStatus turn the raw origin and type codes into readable text. Only
 * the first entry of the reply's result array is read.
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
 * Async task for Tracking GDEX
 */
public class GdexTask extends RestTask {

    private static final String TAG = GdexTask.class.getName();

    public GdexTask(Context context, TrackingBean trackingBean) {
        super(context, trackingBean);
    }

    @Override
    protected HttpUriRequest initUriRequest() {
        try {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("input", mTrackingCode));
            // The code goes both onto the end of the courier URL and into the form field input.
            // The headers set an explicit UTF-8 form content type plus browser-style Origin,
            // Referer and User-Agent values. Either checked failure is logged and rethrown
            // unchecked.
            HttpPost postRequest = new HttpPost(new URI(mCourier.getUrl()+mTrackingCode));
            postRequest.setEntity(new UrlEncodedFormEntity(parameters));
            Header[] headers = new Header[]{
                    new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"),
                    new BasicHeader("Origin", "https://web3.gdexpress.com"),
                    new BasicHeader("Referer", "https://web3.gdexpress.com/official/iframe/etracking_v4.php"),
                    new BasicHeader("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Mobile Safari/537.36")};
            postRequest.setHeaders(headers);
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
    protected ArrayList<TrackingResult> getTrackingResult(String jsonString) throws TrackingException {
        ArrayList<TrackingResult> resultList = new ArrayList<TrackingResult>();
        TrackingResult trackingResult;

        int eventCount = 1;
        try {
            //response format: {"result":[{"listPodData":[{"DT_SCAN":"yyyy-MM-dd HH:mm", ...}]}]}
            if(StringUtils.isNotBlank(jsonString) && !"[]".equals(jsonString)) {

                Gson gson = new Gson();

                JsonResult result = gson.fromJson(jsonString, JsonResult.class);

                // A null or empty level anywhere down to listPodData leaves the list empty instead
                // of throwing.
                if (result.getResult() != null && !result.getResult().isEmpty() && result.getResult().get(0) != null && result.getResult().get(0).getListPodData() != null) {

                    for (ListPodDatum data : result.getResult().get(0).getListPodData()) {
                        // DT_SCAN splits on its space into date and time, the time with seconds added.
                        String[] dateTime = data.getDtScan().split(" ");
                        String statusDate = DateUtil.formatDBDate(DateUtil.parseDate(dateTime[0], "yyyy-MM-dd"));

                        // A DT_SCAN without a space has no dateTime[1], which throws and turns the
                        // whole result into a TrackingException.
                        String statusTime = DateUtil.appendSecondOn24HDate(dateTime[1]);

                        String statusLocation = getLocation(data);

                        String status = getStatus(data);

                        trackingResult = new TrackingResult(null, mTrackingCode, mCourier.getCode(), status, statusDate, statusTime, statusLocation, eventCount);
                        resultList.add(trackingResult);
                        eventCount++;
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
     * A non-blank originDefi wins. Otherwise four fixed origin codes map to city names, and
     * Petaling Jaya is also used when originDefi is exactly empty or origin starts with KW;
     * anything else yields an empty string. For example, originDefi null with origin KWX gives
     * Petaling Jaya, and originDefi null with origin ABC gives empty.
     */
    private String getLocation(ListPodDatum data){
        String location="";
        if(StringUtils.isNotBlank(data.getOriginDefi())){
            location = data.getOriginDefi();
        }else{
            String origin = data.getOrigin();
            if("HUB".equals(origin)){
                location = "Petaling Jaya";
            }else if("HBN".equals(origin)){
                location = "Butterworth";
            }else if("HBS".equals(origin)){
                location = "Johor Bahru";
            }else if("HWB".equals(origin)){
                location = "Ipoh";
            }else if("".equals(data.getOriginDefi()) || StringUtils.startsWith(origin, "KW")){
                location = "Petaling Jaya";
            }
        }
        return location;
    }

    /**
     * Maps the event type, compared case-sensitively, to a status text. For delivery types,
     * problemCd decides: blank gives Delivered, 00 and P1 get fixed texts, and any other code is
     * shown as is. Undelivered and station events splice problemCd or origin into the text. An
     * unrecognised or null type falls through to the final default.
     */
    private String getStatus(ListPodDatum data){
        String status="";

        String type = data.getType();
        String problemCd = data.getProblemCode();

        if("pod".equals(type) || "m_pod".equals(type)){
            if(StringUtils.isBlank(problemCd)){
                status = "Delivered";
            }else{
                if("00".equals(problemCd)){
                    status = "Delivered to Consignee";
                }else if("P1".equals(problemCd)){
                    status = "Delivered to Smart Locker";
                }else{
                    status = problemCd;
                }
            }
        }else if("i_pod".equals(type)){
            status = "Under Claim";
        }else if("undl".equals(type) || "m_undl".equals(type)){
            status = "Undelivered due to "+problemCd;
        }else if("rts".equals(type) || "m_rts".equals(type)){
            status = "Returned to shipper";
        }else if("I".equals(type)){
            status = "Picked up by courier";
        }else if("M".equals(type)){
            status = "Outbound from "+data.getOrigin()+" station";
        }else if("H".equals(type)){
            status = "In transit";
        }else if("R".equals(type)){
            status = "Inbound to "+data.getOrigin()+" station";
        }else{
            status = "Out of deliver";
        }

        return status;
    }
}
