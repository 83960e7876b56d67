/*
 * Posts notifications through WatchlistUtil.initNotification, then opens MainActivity with the
 * content intent of one of them, as a tap would. The tracking notification makes MainActivity
 * start TrackTraceActivity with the number and courier type. The notification posted under id 9999
 * opens the watchlist page and clears every posted notification.
 */
package com.teldenia.android.mypos;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.teldenia.android.mypos.custom.CustomViewPager;
import com.teldenia.android.mypos.database.entity.Watchlist;
import com.teldenia.android.mypos.utils.WatchlistUtil;

import standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: MainActivity started from the content intent of each kind of notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

	/**
	 * The notification manager is shadowed so that posted notifications can be fetched back by id.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
	}

	/**
	 * Fetches the notification posted under id, takes the intent saved in its content
	 * PendingIntent, and builds MainActivity from it.
	 */
	private MainActivity tap(int id) {
		Notification notification = shadowOf(manager).getNotification(id);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void trackingNotificationOpensTheTrackingScreen() {
		Watchlist watchlist = new Watchlist(1, null, "EP123MY", "POSMY", null, "Delivered", "2017-03-05", "10:00:00", "KL", null);
		WatchlistUtil.initNotification(app, watchlist, 1, false);

		// The first activity that MainActivity starts must be TrackTraceActivity, carrying the
		// watchlist's code and type as extras.
		Intent next = shadowOf(tap(1)).getNextStartedActivity();
		assertEquals(TrackTraceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("EP123MY", next.getStringExtra("TRACK_CODE"));
		assertEquals("POSMY", next.getStringExtra("TRACK_TYPE"));
	}

	@Test
	public void watchlistNotificationOpensTheWatchlistPageAndClearsNotifications() {
		Watchlist watchlist = new Watchlist(1, "Shoes", "EP123MY", "POSMY", null, "Delivered", null, null, null, null);
		WatchlistUtil.initNotification(app, watchlist, 1, false);
		WatchlistUtil.initNotification(app, null, 9999, true);

		MainActivity activity = tap(9999);
		// Page index 1 of the view pager is the second of the four tabs, Watchlist.
		assertEquals(1, ((CustomViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
		// Two notifications were posted, ids 1 and 9999, so a size of 0 shows that opening the
		// activity cancelled both, not only the tapped one.
		assertEquals(0, shadowOf(manager).size());
	}
}
