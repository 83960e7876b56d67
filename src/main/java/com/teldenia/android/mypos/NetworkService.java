/*
 * Takes one snapshot of the active network when it is built and answers connectivity queries from
 * that snapshot, so a new instance is needed to see later changes. With no active network, every
 * query returns false.
 */
package com.teldenia.android.mypos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Network state helper class.
 */
public class NetworkService {

	private static final String TAG = NetworkService.class.getName();
	private final NetworkInfo networkInfo;

	public NetworkService(final Context mContext) {
		final ConnectivityManager mManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This may be null when no network is active, which every method below treats as offline.
		networkInfo = mManager.getActiveNetworkInfo();
	}

	public boolean isConnected() {
		final boolean isConnected;
		if (networkInfo == null) {
			isConnected = false;
		} else {
			isConnected = networkInfo.isConnected();
			// When connected, the network type is only logged and does not change the result.
			if (isConnected) {
				if (isWifi()) {
					Log.d(TAG, "Connected to WIFI");
				} else if (isMobile()) {
					Log.d(TAG, "Connected to Mobile");
				} else {
					Log.d(TAG, "Connected to unknown network");
				}
			}
		}
		return isConnected;
	}

	public boolean isWifi() {
		return (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	public boolean isMobile() {
		return (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
	}
}
