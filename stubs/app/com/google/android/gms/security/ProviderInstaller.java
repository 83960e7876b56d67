/*
 * Stand-in for Google Play services' security-provider installer. Play services is another app on a device and
 * is not rebuilt here; this stand-in answers as a device whose Play services are current: the provider counts as
 * installed, and the listener hears so on the main thread.
 */
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

	public interface ProviderInstallListener {
		void onProviderInstalled();

		void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
	}

	public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onProviderInstalled();
			}
		});
	}
}
