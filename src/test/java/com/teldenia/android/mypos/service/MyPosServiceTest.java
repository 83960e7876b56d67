/*
 * Starts MyPosService with the same intent that the alarm scheduled by AlarmManagerUtil holds,
 * then checks what the run leaves behind. With a network, it refreshes both watched entries,
 * stores their results, notifies and stops itself. With no network or an empty watchlist, it stops
 * without doing any work. setUp resets the database and broadcasts, initialises the database
 * helper, starts StandInServers and watches one POSMY and one DHL number.
 */
package com.teldenia.android.mypos.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.teldenia.android.mypos.TestSupport;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.utils.AlarmManagerUtil;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the alarm starts MyPosService, which refreshes every watchlist entry and stops itself. */
@RunWith(RobolectricTestRunner.class)
public class MyPosServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		TestSupport.resetLocalBroadcasts();
		SQLiteDBHelper.initializeInstance(app);
		StandInServers.start();
		TestSupport.watch("EP123456789MY", "POSMY");
		TestSupport.watch("1234567890", "DHL");
	}

	/** Starts the service with the intent the alarm holds. */
	private ServiceController<MyPosService> alarmFires() {
		// A 3-hour alarm is scheduled so the started intent is the one taken from its
		// PendingIntent, not one the test builds itself.
		AlarmManagerUtil.startAlarmManager(app, 3);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		// create followed by startCommand(0, 1) runs onCreate and then onStartCommand with start
		// id 1, as happens when the alarm fires.
		return Robolectric.buildService(MyPosService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void alarmRefreshesEachEntryNotifiesAndStops() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_update_notification", true).commit();
		ServiceController<MyPosService> service = alarmFires();
		// The refresh finishes asynchronously; the service stopping itself marks its end, after
		// which it is destroyed.
		TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		assertEquals("Item delivered", DatabaseUtil.getWatchlist("EP123456789MY", "POSMY").getStatus());
		assertEquals("Delivered", DatabaseUtil.getWatchlist("1234567890", "DHL").getStatus());
		assertEquals(3, DatabaseUtil.findTrackingResults("1234567890", "DHL").size());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Entry notifications are checked at ids 0 and 1, and there are three notifications in
		// all.
		assertEquals("Pos Malaysia - EP123456789MY", shadowOf(notifications.getNotification(0)).getContentTitle());
		assertEquals("DHL - 1234567890", shadowOf(notifications.getNotification(1)).getContentTitle());
		assertEquals(3, notifications.size());
	}

	@Test
	public void withoutNetworkStopsAtOnce() {
		// A null active network means no connection. The service stops within startCommand, so no
		// waiting is needed, and the POSMY entry keeps its unrefreshed Picked up status.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(shadowOf(alarmFires().get()).isStoppedBySelf());
		assertEquals("Picked up", DatabaseUtil.getWatchlist("EP123456789MY", "POSMY").getStatus());
	}

	@Test
	public void withEmptyWatchlistStopsAtOnce() {
		// With both entries deleted, the service again stops within startCommand.
		DatabaseUtil.deleteWatchlist("EP123456789MY", "POSMY");
		DatabaseUtil.deleteWatchlist("1234567890", "DHL");
		assertTrue(shadowOf(alarmFires().get()).isStoppedBySelf());
	}
}
