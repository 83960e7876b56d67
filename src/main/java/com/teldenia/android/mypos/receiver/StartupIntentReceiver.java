/*
 * On any broadcast it receives, starts the auto-update alarm with the stored interval when the
 * auto-update preference is true, and stops it otherwise. It has no version check and does not
 * stop the alarm before starting it. Failures are logged and rethrown.
 */
package com.teldenia.android.mypos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldenia.android.mypos.utils.AlarmManagerUtil;

public class StartupIntentReceiver extends BroadcastReceiver {
    private static final String TAG = StartupIntentReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPref.getBoolean("pref_auto_update", false)) {
                // The preference holds the interval as a string (default "6"); a non-numeric value
                // throws here and ends in the catch.
                AlarmManagerUtil.startAlarmManager(context, Integer.parseInt(sharedPref.getString("pref_auto_update_interval", "6")));
            } else {
                AlarmManagerUtil.stopAlarmManager(context);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error occurs when startup AlarmManager", ex);
            throw new RuntimeException(ex);
        }
    }
}
