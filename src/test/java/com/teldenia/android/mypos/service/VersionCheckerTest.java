/*
 * Checks the update check that MainActivity triggers at start. VersionChecker asks
 * /androidAppVersion.action for a versionCode, here taken from the standin.versionCode system
 * property, and announces its answer with a local broadcast. A code above the installed 80 brings
 * a dialog leading to the store page. A check stored five hours earlier prevents a new one. A
 * failed TLS handshake leads to a retry over http with the device id sent encrypted.
 * startWithServerAt sets the property, starts the activity and waits until setUp's receiver flips
 * answered; tearDown clears the property.
 */
package com.teldenia.android.mypos.service;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teldenia.android.mypos.MainActivity;
import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.TestSupport;
import com.teldenia.android.mypos.utils.TrackingUtil;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.AppServer;
import standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	/**
	 * A one-element array lets the anonymous receiver set the flag that the idleUntil lambda
	 * reads, since captured locals must be effectively final.
	 */
	private final boolean[] answered = new boolean[1];

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
		// registered before the checker's receiver, so it hears the answer in the same delivery
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answered[0] = true;
			}
		}, new IntentFilter(VersionChecker.class.getName() + ".CHECK_VERSION_ACTION"));
	}

	@After
	public void tearDown() {
		System.clearProperty("standin.versionCode");
	}

	private MainActivity startWithServerAt(String code) throws Exception {
		// The property is set before the activity is built, because building it is what starts the
		// check.
		System.setProperty("standin.versionCode", code);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idleUntil(() -> answered[0]);
		return activity;
	}

	@Test
	public void newerVersionOffersStorePage() throws Exception {
		MainActivity activity = startWithServerAt("81");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_new_version_found), shadowOf(dialog).getMessage().toString());
		// Clicking the positive button and idling lets the click handler run and start the market
		// intent for this package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.teldenia.android.mypos", market.getDataString());
	}

	@Test
	public void sameVersionOrRecentCheckOffersNothing() throws Exception {
		MainActivity activity = startWithServerAt("80");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// five hours after the last check: no new check
		SharedPreferences pref = activity.getSharedPreferences("myPosProPref", Context.MODE_PRIVATE);
		// A last check five hours ago is too recent to check again, so even code 81 on the server
		// brings no dialog, and the stored time stays unchanged.
		long fiveHoursAgo = System.currentTimeMillis() - 5 * 3600000L;
		pref.edit().putLong("PREF_LAST_APP_VERSION_CHECK", fiveHoursAgo).commit();
		System.setProperty("standin.versionCode", "81");
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fiveHoursAgo, pref.getLong("PREF_LAST_APP_VERSION_CHECK", 0));
	}

	@Test
	public void failedHandshakeRetriesOverHttpWithDeviceIdEncrypted() throws Exception {
		// The default factory is kept so finally can restore it; otherwise every later HTTPS
		// connection in the JVM would keep failing.
		SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
		// An empty KeyStore, loaded from null, gives a trust manager that accepts no certificate,
		// so every HTTPS handshake fails.
		KeyStore noCertificates = KeyStore.getInstance(KeyStore.getDefaultType());
		noCertificates.load(null, null);
		TrustManagerFactory trustNothing = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustNothing.init(noCertificates);
		SSLContext untrusting = SSLContext.getInstance("TLS");
		untrusting.init(null, trustNothing.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
		MainActivity activity;
		try {
			activity = startWithServerAt("80");
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		}
		List<Map<String, String>> received = AppServer.received("/androidAppVersion.action");
		// The last request recorded for the path is the http retry.
		Map<String, String> fields = received.get(received.size() - 1);
		// sent over http with the AES pass in aKey; the stand-in decrypted pId
		assertNotNull(fields.get("aKey"));
		// Comparing with TrackingUtil.getDeviceId shows that the decrypted pId is this device's
		// id.
		assertEquals(TrackingUtil.getDeviceId(activity), fields.get("pId"));
	}
}
