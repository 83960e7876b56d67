/*
 * Schedules and cancels repeated starts of MyPosService through AlarmManager, and can switch off
 * the auto-update preference. Start and stop build the same service intent with the same request
 * code, so stop cancels the PendingIntent that start registered.
 */
package com.teldenia.android.mypos.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldenia.android.mypos.service.MyPosService;

public class AlarmManagerUtil {

    public static final long INTERVAL_HOUR_MILLIS = AlarmManager.INTERVAL_HOUR;

    public static void stopAlarmManager(Context pContext) {
        try {
            //Stop Alarm Manager
            Intent intentstop = new Intent(pContext, MyPosService.class);
            // Request code 900990 and the intent must match those in startAlarmManager, otherwise
            // getService yields a different PendingIntent and cancel removes nothing.
            PendingIntent senderstop = PendingIntent.getService(pContext, 900990, intentstop, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManagerstop = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
            alarmManagerstop.cancel(senderstop);
            pContext.stopService(intentstop);
            Log.d("Alarm Manager", "Alarm Stop");
        } catch (Exception e) {
            Log.e("Alarm Manager", e.getMessage());
        }
    }

    public static void startAlarmManager(Context pContext, int interval) {
        // Hours become milliseconds; the int is widened to long before multiplying, so 3 hours
        // gives 10,800,000 ms without int overflow.
        long intervalMilli = interval * INTERVAL_HOUR_MILLIS;
        try {
            // The first run comes one full interval from now, not at once; elapsed time since boot
            // is used, so wall-clock changes do not move it.
            long startAt = SystemClock.elapsedRealtime() + intervalMilli;
            Intent intent = new Intent(pContext, MyPosService.class);
            PendingIntent pintent = PendingIntent.getService(pContext, 900990, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startAt, intervalMilli, pintent);
            Log.d("Alarm Manager", "Alarm Start on every " + interval + " hours");
        } catch (Exception e) {
            Log.e("Alarm Manager", e.getMessage());
        }
    }

    /**
     * Only the stored preference changes; a scheduled alarm keeps firing until stopAlarmManager is
     * called.
     */
    public static void setAutoUpdateFalse(Context context) {

        SharedPreferences.Editor sharedPrefEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPrefEdit.putBoolean("pref_auto_update",false);
        sharedPrefEdit.apply();
    }
}
