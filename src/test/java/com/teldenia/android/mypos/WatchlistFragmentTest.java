/*
 * Fills the watchlist with two entries, then checks the watchlist tab in MainActivity. It covers
 * row order under a chosen sorting and that tapping a row opens TrackTraceActivity with that row's
 * code. It also checks that deleting both rows through the confirm dialog empties the database and
 * replaces the list with the empty message.
 */
package com.teldenia.android.mypos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;

import standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchlistFragmentTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
		// The helper must exist before DatabaseUtil saves the entries below, because no activity
		// has been built yet.
		SQLiteDBHelper.initializeInstance(RuntimeEnvironment.getApplication());
		// Each type gets one entry whose code is the type followed by 1, with a single In transit
		// result that has no date, time or place.
		for (String type : new String[] { "DHL", "UPS" }) {
			TrackingHistory entry = new TrackingHistory(null, type + "1", type, null, null);
			entry.setResultList(Collections.singletonList(
					new TrackingResult(null, type + "1", type, "In transit", null, null, null, 0)));
			DatabaseUtil.saveWatchlist(entry);
		}
	}

	@Test
	public void listInChosenOrderOpensAndDeletes() {
		// courier name, Z to A
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_watchlist_sorting", "4").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.watch_list_view);
		// The entries were saved in the order of the type array, and under this sorting they
		// appear reversed.
		assertEquals("UPS1", name(list, 0));
		assertEquals("DHL1", name(list, 1));

		// Row 0 holds the entry saved second, so its code is the one passed in the intent.
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrackTraceActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("UPS1", opened.getStringExtra("TRACK_CODE"));

		// Each pass deletes the first visible row and confirms the dialog; after a deletion the
		// next row moves up to position 0, so two passes remove both entries.
		for (int i = 0; i < 2; i++) {
			list.getChildAt(0).findViewById(R.id.btn_delete_watchlist).performClick();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, DatabaseUtil.getWatchListCount());
		// With no entries left, the empty message is shown and the list is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_vw_watch_list_empty_msg).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	/**
	 * Reads the code text from the given row, counted from the first child on screen.
	 */
	private static String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.txt_watchlist_name_code)).getText().toString();
	}
}
