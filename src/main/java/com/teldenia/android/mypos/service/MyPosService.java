/*
 * Background service that, on each start, loads the watchlists from the database and starts one
 * tracking request per watchlist, passing each its list index, an action suffixed with that index,
 * and the shared receiver. Replies arrive through the receiver into processResponse, which counts
 * them, matches each to a watchlist and, when WatchlistUtil reports an update, may post a
 * notification. The service stops itself when offline, on errors, or once the received count
 * equals the total. onDestroy unregisters the receiver and, if any update was seen, calls
 * initNotification with index 9999.
 */
package com.teldenia.android.mypos.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.teldenia.android.mypos.NetworkService;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.utils.WatchlistUtil;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class MyPosService extends Service {
    public static final int REQUEST_CODE = 900990;
    private static final String TAG = MyPosService.class.getName();

    private NetworkService networkService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Per-request actions append "_" and the index, e.g. index 2 gives
     * "com.teldenia.android.mypos.service.MyPosService.action_2".
     */
    static final String SERVICE_SEARCH_ACTION = MyPosService.class.getName().concat(".action");
    private List<Watchlist> watchlists;
    /**
     * Both counters back the stop check in processResponse; receivedCount is reset on each start,
     * totalCount set from the loaded list.
     */
    private int totalCount = 0;
    private int receivedCount = 0;
    /**
     * Set once any reply reports an update; onStartCommand does not reset it.
     */
    private boolean hasNotification = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Loads the AsyncTask class during onCreate; a failure is only logged and creation
            // continues.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            Log.e(TAG, "Error when load android.os.AsyncTask in runtime");
        }
        networkService = new NetworkService(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Must run before onStartCommand reads watchlists through DatabaseUtil.
        SQLiteDBHelper.initializeInstance(this);
    }

    @Override
    public void onDestroy() {
        try {
            // Safe to call when the receiver was never registered, since the
            // IllegalArgumentException is swallowed.
            unregisterReceiver();
            if(hasNotification) {
                WatchlistUtil.initNotification(this, null, 9999, true);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Error when destroying service", ex);
        }
        super.onDestroy();
        Log.d(TAG, "===Finished===");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service start");
        try {
            if(!networkService.isConnected()) {
                Log.i(TAG, "No internet connection");
                // Offline starts stop at once without loading watchlists, yet still return
                // START_STICKY below.
                stopSelf();
            }else {
                receivedCount = 0;
                watchlists = DatabaseUtil.getWatchlists();
                // An empty list sends no requests, so the service stops at once.
                totalCount = watchlists.size();
                if(totalCount == 0)
                    stopSelf();
                int count = 0;
                for (Watchlist watchlist: watchlists) {
                    // The index is sent with the request and is expected back as PARAM_INDEX,
                    // where it selects the watchlist.
                    String action = MyPosService.SERVICE_SEARCH_ACTION.concat("_" + count);
                    WatchlistUtil.initWatchlistTracking(this, watchlist, count, receiver, action);
                    count++;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error when start service", ex);
            ACRA.getErrorReporter().handleSilentException(ex);
            stopSelf();
        }
        // Returned on every path, including after stopSelf.
        return START_STICKY;
    }

    /**
     * Synchronized so that counter updates and watchlist lookups from separate deliveries do not
     * interleave. Every delivery is counted first, including null or failed replies, so the
     * finally check can reach the total.
     */
    private synchronized void processResponse(Context context, Intent intent) {
        receivedCount ++;
        String code = null;
        try {
            String serviceType = null;
            try {
                ArrayList<TrackingResult> trackingResults = (ArrayList<TrackingResult>) intent.getSerializableExtra("httpResponse");
                code = intent.getStringExtra("PARAM_CODE");
                serviceType = intent.getStringExtra("PARAM_SERVICE");
                Log.d(TAG, code);
                if (trackingResults != null) {
                    // A missing index defaults to 100; with, say, 3 watchlists get(100) throws
                    // IndexOutOfBoundsException, which the inner catch handles.
                    int id = intent.getIntExtra("PARAM_INDEX", 100);
                    Watchlist watchlist = watchlists.get(id);

                    // If the watchlist at that index has a different code, the list is searched by
                    // code instead; a null watchlist code throws here.
                    if(!watchlist.getCode().equals(code)) {
                        watchlist = getWatchlistByCode(code);
                    }

                    if(watchlist != null) {
                        boolean hasUpdate = WatchlistUtil.processResponse(context, trackingResults, watchlist);
                        if(hasUpdate){
                            hasNotification = true;
                            // Notifications stay off unless the preference is set; the list index
                            // doubles as the notification id.
                            boolean notification = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_update_notification", false);
                            if(notification) {
                                WatchlistUtil.initNotification(this, watchlist, id, false);
                            }
                        }
                    }else {
                        Log.e(TAG, "Unable to find watchlist with code: " + code);
                    }
                } else {
                    Log.d(TAG, "Response is null.");
                }
            } catch (Exception ex) {
                // code is still null when the failure happens before the extra was read.
                Log.e(TAG, code, ex);
                ACRA.getErrorReporter().putCustomData("trackingCode", code);
                ACRA.getErrorReporter().putCustomData("serviceType", serviceType);
                // After an error the receiver is unregistered, so later responses in this run are
                // not processed, and the service stops.
                unregisterReceiver();
                stopSelf();
                ACRA.getErrorReporter().handleSilentException(ex);
            }
        }finally {
            // Runs after the catch too; with 3 watchlists the third counted delivery stops the
            // service.
            if(totalCount == receivedCount)
                this.stopSelf();
        }
    }

    /**
     * Linear scan returning the first watchlist whose code equals the given one, or null when none
     * does, including when code is null.
     */
    private Watchlist getWatchlistByCode(String code) {
        Watchlist wl = null;
        for (Watchlist watchlist: watchlists) {
            if(watchlist.getCode().equals(code)){
                wl = watchlist;
                break;
            }
        }
        return wl;
    }

    private void unregisterReceiver() {
        try {
            localBroadcastManager.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * Single receiver shared by every tracking request of a run; each delivery goes straight to
     * processResponse.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            processResponse(context, intent);
        }
    };
}
