/*
 * Sets up ACRA crash reporting for the whole app. The annotation asks for a toast on a crash and
 * JSON reports, and onCreate starts ACRA and then swaps its report sender for CrashReportSender.
 */
package com.teldenia.android.mypos;

import android.app.Application;

import com.teldenia.android.mypos.custom.CrashReportSender;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(resToastText = R.string.msg_crash_toast,
		mode = ReportingInteractionMode.TOAST,
		formKey = "",
		reportType = HttpSender.Type.JSON,
		formUri = "",

		forceCloseDialogAfterToast = false

)
public class MyPosApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// init the ACRA
		ACRA.init(this);

		// use the custom crash report sender
		final CrashReportSender reporter = new CrashReportSender(this);
		ACRA.getErrorReporter().setReportSender(reporter);
	}

}
