/*
 * Drives MainActivity under Robolectric to check the refresh menu item on the watchlist page. The
 * refresh shows a progress dialog, searches each watched number against the servers started by
 * StandInServers and stores the results. It then posts a notification per entry plus a summary,
 * reloads the list and ends with a toast. setUp clears the database and local broadcasts, then
 * initialises the SQLiteDBHelper singleton, so each test starts with nothing watched.
 * watchlistPage opens pager index 1, and row reads a rendered list row.
 */
package com.teldenia.android.mypos;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: refresh all watchlists from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistRefreshTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		TestSupport.resetLocalBroadcasts();
		// The helper singleton is set up against the just-reset database before any test reads it
		// through DatabaseUtil.
		SQLiteDBHelper.initializeInstance(app);
		StandInServers.start();
	}

	private static ActivityController<MainActivity> watchlistPage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1);
		// Changing the pager's item queues work on the main looper; idling runs it so the
		// watchlist page is in place before the caller clicks menu items.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String row(MainActivity main, int position, int id) {
		ListView list = (ListView) main.findViewById(R.id.watch_list_view);
		// Asks the adapter to build the row view with no convertView and reads one TextView from
		// it, so the check does not depend on which rows the ListView itself has laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void menuRefreshSearchesStoresAndNotifiesEachEntry() throws Exception {
		TestSupport.watch("1234567890", "DHL");
		TestSupport.watch("MY37012345678", "GDEX");
		// Notifications are checked only with this preference on, and it is committed before the
		// activity starts so the refresh sees it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_auto_update_notification", true).commit();
		ActivityController<MainActivity> controller = watchlistPage();
		MainActivity main = controller.get();

		shadowOf(main).clickMenuItem(R.id.action_refresh_result);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// the user leaves and comes back while the entries are searched
		controller.pause().resume();
		// The msg_watchlist_updated toast marks the end of the refresh, so polling for it lets the
		// searches finish. By then the progress dialog must be gone, even after the pause and
		// resume.
		TestSupport.idleUntil(() -> main.getString(R.string.msg_watchlist_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());

		// Each of the two numbers ends with three stored events from the servers' answers.
		assertEquals(3, DatabaseUtil.findTrackingResults("1234567890", "DHL").size());
		assertEquals(3, DatabaseUtil.findTrackingResults("MY37012345678", "GDEX").size());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Entry notifications are checked at ids 1 and 2, and the summary titled
		// msg_notification_new_status_found at id 9999.
		assertEquals("DHL - 1234567890", shadowOf(notifications.getNotification(1)).getContentTitle());
		assertEquals("GDEX - MY37012345678", shadowOf(notifications.getNotification(2)).getContentTitle());
		assertEquals(main.getString(R.string.msg_notification_new_status_found), shadowOf(notifications.getNotification(9999)).getContentTitle());
		// the list is reloaded with each entry's latest event
		assertEquals("Delivered", row(main, 0, R.id.txt_watchlist_result));
		// Dates appear in the dd/MMM/yy hh:mm a form that DateUtilTest checks for
		// formatTrackingItemDatetime.
		assertEquals("03/Mar/20 03:40 PM", row(main, 0, R.id.txt_watchlist_status_date));
		assertEquals("Delivered to Consignee", row(main, 1, R.id.txt_watchlist_result));
		assertEquals("03/Mar/20 11:45 AM", row(main, 1, R.id.txt_watchlist_status_date));

		// A second refresh straight after the first is refused with msg_try_again_later instead of
		// searching again.
		shadowOf(main).clickMenuItem(R.id.action_refresh_result);
		assertEquals(main.getString(R.string.msg_try_again_later), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuRefreshNeedsEntriesOnTheWatchlistPage() {
		// Without moving the pager, the refresh item is clicked on another page, and no toast
		// appears.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_refresh_result);
		assertNull(ShadowToast.getTextOfLatestToast());
		((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
		// On the watchlist page with nothing watched, the item answers with
		// msg_watchlist_is_empty.
		shadowOf(main).clickMenuItem(R.id.action_refresh_result);
		assertEquals(main.getString(R.string.msg_watchlist_is_empty), ShadowToast.getTextOfLatestToast());
	}
}
