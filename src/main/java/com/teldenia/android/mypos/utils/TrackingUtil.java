/*
 * Starts courier tracking lookups and offers helpers around their results. initTrack maps the
 * bean's courier code to one task, either a REST-style task or a web-view task, runs it, and wraps
 * any failure in TrackingException after adding the codes to crash reports. sortTrackingResult
 * orders results newest first, getDeviceId creates and stores a lasting identifier on first use,
 * and shareTrackingCodes sends codes as plain text. The two static synchronized methods share the
 * class lock, so they never run at the same time.
 */
package com.teldenia.android.mypos.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.exception.TrackingException;
import com.teldenia.android.mypos.task.RestTask;
import com.teldenia.android.mypos.task.WebViewTask;
import com.teldenia.android.mypos.task.courier.AbxTask;
import com.teldenia.android.mypos.task.courier.AirpakTask;
import com.teldenia.android.mypos.task.courier.CitiLinkTask;
import com.teldenia.android.mypos.task.courier.ComoneTask;
import com.teldenia.android.mypos.task.courier.DexTask;
import com.teldenia.android.mypos.task.courier.DhlTask;
import com.teldenia.android.mypos.task.courier.DpeTask;
import com.teldenia.android.mypos.task.courier.FedexTask;
import com.teldenia.android.mypos.task.courier.FreightmarkTask;
import com.teldenia.android.mypos.task.courier.GdexTask;
import com.teldenia.android.mypos.task.courier.JntExpressTask;
import com.teldenia.android.mypos.task.courier.KTMDTask;
import com.teldenia.android.mypos.task.courier.KangarooTask;
import com.teldenia.android.mypos.task.courier.LWETask;
import com.teldenia.android.mypos.task.courier.LazadaTask;
import com.teldenia.android.mypos.task.courier.NationwideTask;
import com.teldenia.android.mypos.task.courier.NinjavanTask;
import com.teldenia.android.mypos.task.courier.PosMalaysiaTask;
import com.teldenia.android.mypos.task.courier.SkynetTask;
import com.teldenia.android.mypos.task.courier.TaqbinTask;
import com.teldenia.android.mypos.task.courier.TntTask;
import com.teldenia.android.mypos.task.courier.UpsTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;

public class TrackingUtil {

    private static final String TAG = TrackingUtil.class.getName();

    /**
     * At most one of taskInstance and webViewTaskInstance is set by the switch, depending on
     * whether the courier is served by a REST task or a web-view task; each task gets the whole
     * bean and reads the code from it.
     */
    public static void initTrack(Context context, final TrackingBean trackingBean) throws TrackingException {
        Courier serviceTypeObj = trackingBean.getServiceType();
        String trackingCode = trackingBean.getTrackingCode();
        RestTask taskInstance = null;
        WebViewTask webViewTaskInstance = null;
        try {
            // Codes match exactly and case-sensitively; a code with no case leaves both task
            // variables null and reaches the throw below.
            switch (serviceTypeObj.getCode()) {
                case "CITYLINK":
                    taskInstance = new CitiLinkTask(context, trackingBean);
                    break;
                case "SKYNET":
                    taskInstance = new SkynetTask(context, trackingBean);
                    break;
                case "NW":
                    taskInstance = new NationwideTask(context, trackingBean);
                    break;
                case "ABX":
                    taskInstance = new AbxTask(context, trackingBean);
                    break;
                case "DEX":
                    taskInstance = new DexTask(context, trackingBean);
                    break;
                case "DHL":
                    taskInstance = new DhlTask(context, trackingBean);
                    break;
                case "DPE":
                    taskInstance = new DpeTask(context, trackingBean);
                    break;
                case "JNT":
                    taskInstance = new JntExpressTask(context, trackingBean);
                    break;
                case "LEX":
                    taskInstance = new LazadaTask(context, trackingBean);
                    break;
                case "LWE":
                    taskInstance = new LWETask(context, trackingBean);
                    break;
                case "TNT":
                    taskInstance = new TntTask(context, trackingBean);
                    break;
                case "UPS":
                    taskInstance = new UpsTask(context, trackingBean);
                    break;
                case "TQB":
                    taskInstance = new TaqbinTask(context, trackingBean);
                    break;
                case "KTMD":
                    String ktmdUrl = serviceTypeObj.getUrl();
                    webViewTaskInstance = new KTMDTask(context, trackingBean, ktmdUrl);
                    break;
                case "FREIGHTMARK":
                    taskInstance = new FreightmarkTask(context, trackingBean);
                    break;
                case "POSMY":
                    taskInstance = new PosMalaysiaTask(context, trackingBean);
                    break;
                case "FEDEX":
                    // Every literal <CODE> in the courier URL is replaced by the tracking code, so
                    // a URL ending in ?id=<CODE> with code AB123 becomes ?id=AB123. KTMD above
                    // passes its URL unchanged.
                    String fedexUrl = serviceTypeObj.getUrl().replace("<CODE>", trackingCode);
                    webViewTaskInstance = new FedexTask(context, trackingBean, fedexUrl);
                    break;
                case "GDEX":
                    taskInstance = new GdexTask(context, trackingBean);
                    break;
                case "NINJAVAN":
                    taskInstance = new NinjavanTask(context, trackingBean);
                    break;
                case "KANGAROO":
                    taskInstance = new KangarooTask(context, trackingBean);
                    break;
                case "AIRPAK":
                    taskInstance = new AirpakTask(context, trackingBean);
                    break;
                case "COMONE":
                    taskInstance = new ComoneTask(context, trackingBean);
                    break;
            }

            if (taskInstance != null) {
                taskInstance.execute();
            } else if (webViewTaskInstance != null) {
                webViewTaskInstance.execute();
            } else {
                // Thrown inside the try so an unknown courier code goes through the same catch: it
                // is logged, reported and rethrown as TrackingException like any task failure.
                throw new IllegalArgumentException("Both task instance is null");
            }
        } catch (Exception ex) {
            // The codes are attached to the ACRA error reporter before rethrowing, so a later
            // crash report carries the tracking and courier codes that failed.
            ACRA.getErrorReporter().putCustomData("trackingCode", trackingCode);
            ACRA.getErrorReporter().putCustomData("serviceType", serviceTypeObj.getCode());
            Log.e(TAG, "Error occur when init tracking", ex);
            throw new TrackingException(ex);
        }
    }


    /**
     * Sort based on Date and Timing in Descending Order
     *
     * @param listResults
     */
    public static synchronized void sortTrackingResult(List<TrackingResult> listResults) {

        // Null and empty lists are left as they are; otherwise the list is sorted in place.
        if (listResults == null || listResults.isEmpty()) {
            return;
        }

        Collections.sort(listResults, new Comparator<TrackingResult>() {
            @Override
            public int compare(TrackingResult f1, TrackingResult f2) {
                // Comparing f2 against f1 gives descending order, newest first. A null date counts
                // as time 0, so for 2 Jan, null and 1 Jan the order becomes 2 Jan, 1 Jan, null.
                int c = Long.valueOf(f2.getDate() == null ? 0 : f2.getDate().getTime()).compareTo(f1.getDate() == null ?
                        0 : f1.getDate().getTime());
                // Equal dates fall back to comparing status times as text in descending order,
                // which only orders correctly for fixed-width times such as "09:05". A missing time
                // on either side counts as equal.
                if (c == 0) {
                    if (StringUtils.isEmpty(f2.getStatusTime()) || StringUtils.isEmpty(f1.getStatusTime())) {
                        c = 0;
                    } else {
                        c = f2.getStatusTime().compareTo(f1.getStatusTime());
                    }
                }
                return c;
            }
        });
    }

    /**
     * Once an identifier is stored, every call returns it: the first call generates it, saves it
     * under DEVICE_UNIQUE_ID in the private myPosProPref preferences, and later calls read it
     * back. The class lock stops two threads in this process from both seeing null and storing
     * different IDs.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("myPosProPref", Context.MODE_PRIVATE);
        String uniqueID = sharedPrefs.getString("DEVICE_UNIQUE_ID", null);
        if (uniqueID == null) {
            uniqueID = DeviceInfoUtil.getUniqueId();

            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("DEVICE_UNIQUE_ID", uniqueID);
            // commit writes synchronously, so the ID is persisted before it is returned.
            editor.commit();
        }
        return uniqueID;
    }

    public static void shareTrackingCodes(final Context context, List<String> codes, String serviceType) {
        try {
            // Each code gets a trailing comma and the last character is cut below: type DHL with
            // codes A1 and B2 builds "DHL: A1,B2," and shares "DHL: A1,B2". With an empty list the
            // space of "DHL: " is cut instead, giving "DHL:".
            StringBuilder strB = new StringBuilder(serviceType).append(": ");
            for (String code : codes) {
                strB.append(code).append(",");
            }
            String shareBody = strB.toString();
            Intent sharIntent = new Intent();
            sharIntent.setAction(Intent.ACTION_SEND);
            sharIntent.putExtra(Intent.EXTRA_TEXT, shareBody.substring(0, shareBody.length() - 1));
            sharIntent.setType("text/plain");
            // No chooser is shown; if no installed app accepts ACTION_SEND text, the
            // ActivityNotFoundException becomes a short toast instead of propagating.
            context.startActivity(sharIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.msg_no_suitable_app_found, Toast.LENGTH_SHORT).show();
        }
    }
}
