/*
 * Starts courier tracking for a watchlist entry, turns the returned tracking results into stored
 * rows and an updated watchlist entry, posts notifications about entries and sorts watchlists for
 * display. To start tracking, a local broadcast receiver is registered on a per-position action
 * before a TrackingBean carrying that action is handed to TrackingUtil. processResponse takes a
 * result list, replaces the stored results for the entry's code and service, compares the first
 * sorted result with the entry's saved status and writes the entry back with a flag saying whether
 * that status changed. All members are static and share no state beyond the log tag.
 */
package com.teldenia.android.mypos.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.common.TrackingBean;
import com.teldenia.android.mypos.courier.Courier;
import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.exception.TrackingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WatchlistUtil {

    private static final String TAG = WatchlistUtil.class.getName();

    /**
     * @param context : Context
     * @param watchlist
     * @param position
     * @param broadcastReceiver: BroadcastReceiver
     * @param action: String
     * @throws TrackingException
     */
    public static void initWatchlistTracking(Context context, Watchlist watchlist, int position, BroadcastReceiver broadcastReceiver, String action) throws TrackingException{

        // All whitespace is removed, so a code such as "AB 12 3" is tracked as "AB123".
        String traceCode = watchlist.getCode().replaceAll("\\s+", "");
        Courier courier = CourierUtils.getCourierByCode(watchlist.getService());
        // The position is appended to the action, so action "TRACK" at position 3 gives "TRACK_3"
        // and each row gets its own filter.
        String trackAction = action.concat("_"+position);

        // The receiver is registered before the track starts, so a broadcast on trackAction can
        // reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                broadcastReceiver, new IntentFilter(trackAction));

        TrackingBean trackingBean = new TrackingBean(courier, traceCode, trackAction, Integer.valueOf(position));

        TrackingUtil.initTrack(context, trackingBean);
    }

    /**
     *
     * @param context
     * @param resultList
     * @param watchlist
     * @return TRUE: If there is a new update
     */
    public static boolean processResponse(Context context, ArrayList<TrackingResult> resultList, Watchlist watchlist) throws TrackingException{

        // Stays false when the list or watchlist is null, when the list is empty, or when the
        // first result matches the saved status.
        boolean hasNewUpdate = false;
        if(resultList !=null){
            if(null != watchlist){

                String code = watchlist.getCode();
                String serviceType = watchlist.getService();
                int sequence = 0;
                // One formatted timestamp is used for both the updated date and the last-checked
                // date.
                String today =  SQLiteDBHelper.sdf.format(new Date());

                if (resultList != null && !resultList.isEmpty()) {

                    //Remove history
                    DatabaseUtil.deleteTrackingResults(code, serviceType);

                    //Sort the results
                    TrackingUtil.sortTrackingResult(resultList);

                    // Only the first result after sorting, where sequence is 0, is compared with
                    // the watchlist; every result is saved.
                    for (TrackingResult result : resultList) {
                        // Get latest result
                        String date = result.getStatusDate();
                        String time = result.getStatusTime();
                        String location = result.getStatusLocation();
                        String status = result.getStatus();

                        if(sequence==0){

                            // An empty date, time or status never counts as a change; any one
                            // non-empty differing field, or a saved "no record" status, does. For
                            // example, saved status "In transit" and result status "Delivered"
                            // gives an update.
                            if(context.getString(R.string.status_no_record).equals(watchlist.getStatus())
                                    || ( !StringUtil.isEmpty(date) && !date.equals(watchlist.getStatusDate()) )
                                    || ( !StringUtil.isEmpty(time) && !time.equals(watchlist.getStatusTime()) )
                                    || ( !StringUtil.isEmpty(status) && !status.equals(watchlist.getStatus()) )){

                                // Once triggered, all four fields are overwritten, even with empty
                                // values, and location is copied though it is never compared.
                                watchlist.setStatusDate(date);
                                watchlist.setStatusTime(time);
                                watchlist.setStatus(status);
                                watchlist.setStatusLocation(location);
                                watchlist.setUpdatedDate(today);

                                hasNewUpdate = true;
                            }
                        }
                        // Save every tracking result to DB
                        long reuslt_id = DatabaseUtil.saveTrackingResult(result);
                        Log.d(TAG,"Inserted. ID - "+ reuslt_id);
                        // Incrementing here makes every later result skip the comparison.
                        sequence ++;
                    }
                }

                // Save the history
                DatabaseUtil.saveOrupdateTrackingHistory(code, serviceType, watchlist.getName());

                // Update watchlis status
                watchlist.setLastCheckedOn(today);

                // Runs even for an empty result list, so the last-checked date moves forward while
                // hasNewUpdate stays false.
                DatabaseUtil.updateWatchlist(watchlist, hasNewUpdate);
            }else{
                // Nothing is written to the database and false is returned.
                Log.e(TAG,"Watchlist is null");
            }
        }else{
            // The null watchlist is not checked on this path; false is returned with no database
            // writes.
            Log.d(TAG,"Response is null.");
        }
        return hasNewUpdate;
    }

    /**
     * @param context
     * @param watchlist
     * @param id : NotificationID
     */
    public static synchronized void initNotification(Context context,Watchlist watchlist, int id, boolean finalAlert) {

        // Build the notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notify);
        Intent resultIntent = null;

        // The final alert is a summary with a fixed title, empty text and default sound, vibration
        // and lights; the other branch describes one watchlist entry.
        if(finalAlert){
            mBuilder.setContentTitle(context.getString(R.string.msg_notification_new_status_found))
                    .setContentText("")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLights(Color.BLUE, 2000, 5000); //color, onMs, offTimr
            resultIntent = new Intent(context, MainActivity.class);
            resultIntent.putExtra("fromNotification", "WL");
        }else{

            StringBuffer strTitle = new StringBuffer(CourierUtils.getCourierByCode(watchlist.getService()).getName());
            // Falls back to the tracking code when the entry has no name, giving a title such as
            // "<courier name> - AB123".
            strTitle.append(" - ").append((null==watchlist.getName())?(watchlist.getCode()):(watchlist.getName()));

            mBuilder.setContentTitle(strTitle.toString())
                    .setContentText(watchlist.getStatus())
                    .setDefaults(0)
                    .setStyle(new NotificationCompat.InboxStyle()
                            .addLine("Status  : "+watchlist.getStatus())
                            .addLine("Date    : "+watchlist.getStatusDate())
                            .addLine("Time    : "+watchlist.getStatusTime())
                            .addLine("Location: "+watchlist.getStatusLocation()));
            resultIntent = new Intent(context, MainActivity.class);
            resultIntent.putExtra("TRACK_CODE", watchlist.getCode());
            resultIntent.putExtra("TRACK_TYPE", watchlist.getService());
            resultIntent.putExtra("fromNotification", "TRACKING");
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // The id is the request code; with FLAG_UPDATE_CURRENT, reusing an id replaces the extras
        // of the pending intent already made for it.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        id,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        // The notification is dismissed when tapped.
        mBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        // Posting with an id already shown replaces that notification instead of adding one.
        mNotificationManager.notify(id, mBuilder.build());

    }

    /**
     * @param watchlists
     * @param option 1: Last Updated - ASC
     *               2: Last Updated - DESC
     *               3: Courier Name - ASC
     *               4: Courier Name - DESC
     *
     */
    public static void sortWatchlist(List<Watchlist> watchlists, final int option){
        // A null or empty list is left untouched.
        if(null != watchlists && !watchlists.isEmpty()){
            // Collections.sort is stable, so entries that compare equal keep their current order.
            Collections.sort(watchlists, new Comparator<Watchlist>() {

                @Override
                public int compare(Watchlist c1, Watchlist c2) {

                    int result;
                    // Both courier names are looked up on every comparison, even for the date
                    // orderings that do not use them.
                    String courierServiceName1 = CourierUtils.getCourierByCode(c1.getService()).getName();
                    String courierServiceName2 = CourierUtils.getCourierByCode(c2.getService()).getName();

                    switch (option){
                        case 2:
                            // A null last-checked date sorts last.
                            result = ObjectUtils.compare(c2.getLastCheckedOn(), c1.getLastCheckedOn(), false);
                            break;
                        case 3:
                            // String.compareTo is case-sensitive, so uppercase names sort before
                            // lowercase ones.
                            result = courierServiceName1.compareTo(courierServiceName2);
                            break;
                        case 4:
                            result = courierServiceName2.compareTo(courierServiceName1);
                            break;
                        // Option 1 and any unlisted option fall through to ascending last-checked
                        // order.
                        default:
                            // A null last-checked date sorts last.
                            result = ObjectUtils.compare(c1.getLastCheckedOn(), c2.getLastCheckedOn(), true);
                    }
                    return result;
                }
            });
        }
    }
}
