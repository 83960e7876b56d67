/*
 * Stand-in for Google Play services' error helpers. Play services is another app on a device and is not rebuilt
 * here; with no Play services app to install, update or enable, no error can be recovered by the user, so none is
 * offered and no dialog is shown.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		return false;
	}
}
