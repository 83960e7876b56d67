/*
 * Checks that ACRA reports reach the /crashReport.action path recorded by AppServer. A silent
 * exception must arrive there, and a handled crash must show msg_crash_toast and then arrive too.
 */
package com.teldenia.android.mypos.custom;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.TestSupport;

import java.util.List;
import java.util.Map;

import standin.AppServer;
import standin.StandInServers;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderTest {

	/**
	 * AppServer's record for the path is read as a list of field maps, and each test polls it for
	 * its own message text.
	 */
	private final List<Map<String, String>> reports = AppServer.received("/crashReport.action");

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
	}

	@Test
	public void silentReportReachesServer() throws Exception {
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("silent report 19"));
		// Polling is needed because the report arrives asynchronously, and matching on the message
		// text tells this report apart from any other.
		TestSupport.idleUntil(() -> reports.toString().contains("silent report 19"));
	}

	@Test
	public void crashShowsToastAndReachesServer() throws Exception {
		ACRA.getErrorReporter().handleException(new IllegalStateException("crash 19"));
		String toast = RuntimeEnvironment.getApplication().getString(R.string.msg_crash_toast);
		TestSupport.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.idleUntil(() -> reports.toString().contains("crash 19"));
	}
}
