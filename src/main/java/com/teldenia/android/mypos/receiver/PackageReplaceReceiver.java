/*
 * On a broadcast, when the installed version code equals 80, re-applies the auto-update alarm from
 * the default preferences. If auto-update is on, the alarm is stopped and started again with the
 * stored interval; otherwise it is only stopped. Any failure is logged and rethrown as a
 * RuntimeException.
 */
package com.teldenia.android.mypos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldenia.android.mypos.utils.AlarmManagerUtil;

public class PackageReplaceReceiver extends BroadcastReceiver {
    private static final String TAG = StartupIntentReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Package replace receiver start");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Builds with any other version code do nothing here.
            if(packageInfo.versionCode == 80) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPref.getBoolean("pref_auto_update", false)) {
                    AlarmManagerUtil.stopAlarmManager(context);
                    // The interval is stored as a string, default "6"; a value that is not an
                    // integer throws NumberFormatException, which the catch below logs and
                    // rethrows.
                    AlarmManagerUtil.startAlarmManager(context, Integer.parseInt(sharedPref.getString("pref_auto_update_interval", "6")));
                } else {
                    AlarmManagerUtil.stopAlarmManager(context);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error occurs when startup AlarmManager", ex);
            throw new RuntimeException(ex);
        }
    }
}
