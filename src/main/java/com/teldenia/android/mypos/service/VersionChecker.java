/*
 * Asks a remote endpoint for the latest app version at most once per six hours and, when the
 * returned code is higher than the installed one, offers a dialog that opens the app's store page.
 * initAppVersionCheck gates on connectivity and a timestamp in the private preferences, which it
 * updates before calling startAppCheck. startAppCheck registers receiverVersion for a local
 * action, builds a form-encoded POST with device, app and token parameters, and runs it in
 * HttpRequestTask with that action. The receiver parses the JSON reply with Gson, compares codes,
 * and unregisters itself after each delivery.
 */
package com.teldenia.android.mypos.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldenia.android.mypos.NetworkService;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.common.HttpParam;
import com.teldenia.android.mypos.common.HttpRequest;
import com.teldenia.android.mypos.common.HttpResponse;
import com.teldenia.android.mypos.common.VersionBean;
import com.teldenia.android.mypos.task.HttpRequestTask;
import com.teldenia.android.mypos.utils.DeviceInfoUtil;
import com.teldenia.android.mypos.utils.PackageUtil;
import com.teldenia.android.mypos.utils.RSACrypto;
import com.teldenia.android.mypos.utils.TrackingUtil;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;

public final class VersionChecker {

    private static final String URL_PATH = "/androidAppVersion.action";
    private static final String TAG = VersionChecker.class.getName();
    /**
     * The same string filters receiverVersion and is handed to HttpRequestTask, which ties the
     * reply to that receiver.
     */
    private static final String CHECK_VERSION_ACTION = VersionChecker.class.getName().concat(".CHECK_VERSION_ACTION");
    private final LocalBroadcastManager localBroadcastManager;
    private final SharedPreferences mPrivateSharePref;
    private final Activity mActivity;

    /**
     * The activity supplies package info, strings and the dialog context; the private preferences
     * hold the last check time.
     */
    public VersionChecker(Activity activity, final LocalBroadcastManager broadcastManager, final SharedPreferences privateSharePref) {
        mActivity = activity;
        localBroadcastManager = broadcastManager;
        mPrivateSharePref = privateSharePref;
    }

    public void initAppVersionCheck() {
        NetworkService network = new NetworkService(mActivity);
        if (network.isConnected()) {
            long now = (new Date()).getTime();
            // A stored 0 means no check has been made yet.
            long lastCheck = mPrivateSharePref.getLong("PREF_LAST_APP_VERSION_CHECK", 0l);
            //on next 6 hours
            if(lastCheck == 0l || (now - lastCheck) > 21600000l ){
                // The time is saved before the request, so a failed request still waits another
                // six hours; 21600000 ms is 6 × 60 × 60 × 1000, so a check 5 hours ago (18000000
                // ms) is skipped.
                mPrivateSharePref.edit().putLong("PREF_LAST_APP_VERSION_CHECK", now).commit();
                startAppCheck();
            }
        }
    }

    private void startAppCheck() {
        List<HttpParam>   params  = new ArrayList<HttpParam>();
        Map<String, String> headers = new HashMap<String, String>();
        try {
            // Registered before the request is started so the reply cannot arrive without a
            // listener.
            localBroadcastManager.registerReceiver(receiverVersion, new IntentFilter(CHECK_VERSION_ACTION));
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            String phoneId = TrackingUtil.getDeviceId(mActivity);
            String deviceName = DeviceInfoUtil.getDeviceName();
            String appName = mActivity.getString(R.string.app_name);
            String appVersion = pInfo.versionName;

            headers.put("User-Agent", System.getProperty("http.agent"));
            headers.put("Content-Type", "application/x-www-form-urlencoded");

            params.add(new HttpParam("pId", phoneId, true));
            params.add(new HttpParam("dn", deviceName, false));
            params.add(new HttpParam("an", appName, false));
            params.add(new HttpParam("av", appVersion, false));
            params.add(new HttpParam("package", mActivity.getPackageName(), false));
            params.add(new HttpParam("_eventName", "getAppVersion", false));
            // The token is the value from PackageUtil.getPackageSignatureSHA passed through
            // RSACrypto.encrypt.
            params.add(new HttpParam("token", new RSACrypto(mActivity).encrypt(PackageUtil.getPackageSignatureSHA(mActivity)), false));

            // Endpoint URL is the host string with URL_PATH appended.
            HttpRequest request = new HttpRequest(true, "tracker.example" + URL_PATH, "POST", params, headers, true);
            HttpRequestTask requestTask = new HttpRequestTask(mActivity, CHECK_VERSION_ACTION);
            requestTask.execute(request);
        } catch (Exception ex) {
            Log.e(TAG, "Error when checking latest version", ex);
            ACRA.getErrorReporter().handleSilentException(ex);
        }
    }

    private void unregisterReceiver() {
        try {
            localBroadcastManager.unregisterReceiver(receiverVersion);
            Log.d(TAG, "BroadcastReceiver unregistered");
        } catch (IllegalArgumentException ignore) {
            Log.e(TAG, "Error: UnregisterReceiver BroadcastReceiver");
        }
    }

    private BroadcastReceiver receiverVersion = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            HttpResponse response = (HttpResponse)intent.getSerializableExtra("httpResponse");
            // A null reply or any status other than 200 skips parsing, but the receiver is still
            // unregistered below.
            if(response != null && response.getStatus() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, response.getContent());
                try {
                    // Gson returns null for empty content, so version.getCode() then throws and
                    // the catch reports it.
                    VersionBean version = (new Gson()).fromJson(response.getContent(), VersionBean.class);
                    PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                    // Equal or lower server codes count as up to date; only a strictly higher one
                    // shows the dialog.
                    if(version.getCode() > pInfo.versionCode) {
                        Log.d(TAG, "New version found");
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                        dialog.setMessage(R.string.msg_new_version_found);
                        dialog.setPositiveButton(R.string.label_yes, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // Opens the store listing for this package through an ACTION_VIEW
                                // intent.
                                i.setData(Uri.parse("market://details?id=com.teldenia.android.mypos"));
                                mActivity.startActivity(i);
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(R.string.label_cancel, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        // The dialog is skipped when the activity is finishing, since showing it
                        // there would need a live window.
                        if(!mActivity.isFinishing()) {
                            dialog.create().show();
                        }
                    }else {
                        Log.d(TAG, "App is up-to-date.");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error when checking latest version", ex);

                    if(StringUtils.isNotBlank(response.getContent())) {
                        try {
                            // Bodies longer than 100 characters are cut to their first 99, e.g. a
                            // 150-character body is stored as 99 characters; one of exactly 100 is
                            // kept whole.
                            ACRA.getErrorReporter().putCustomData("vJsonResp", response.getContent().length() > 100 ? response.getContent().substring(0, 99) : response.getContent());
                        }catch (Exception exx){
                            ACRA.getErrorReporter().handleSilentException(ex);
                        }
                    }
                    ACRA.getErrorReporter().handleSilentException(ex);
                }
            }
            // Unregistering after every delivery means one reply is handled per registration; a
            // later startAppCheck registers again.
            unregisterReceiver();
        }
    };
}
