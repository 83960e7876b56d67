/*
 * Robolectric tests for the history screens over seeded data: two DHL tracking histories, with
 * DHL1 holding two results and DHL2 none. The first test opens the History tab and checks the
 * per-courier counts and what row clicks do. The second opens HistoryActivity for DHL and checks
 * the latest status shown, then sharing, deleting and opening a single code.
 */
package com.teldenia.android.mypos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldenia.android.mypos.common.ServiceHistoryBean;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingResult;

import standin.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		StandInServers.start();
		SQLiteDBHelper.initializeInstance(RuntimeEnvironment.getApplication());
		DatabaseUtil.saveOrupdateTrackingHistory("DHL1", "DHL", null);
		DatabaseUtil.saveOrupdateTrackingHistory("DHL2", "DHL", null);
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "DHL1", "DHL", "Picked up", "2024-01-01", "10:00:00", "KL", 0));
		// Both results belong to DHL1, and the later one, "Delivered", is the one its row should
		// show as latest.
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "DHL1", "DHL", "Delivered", "2024-01-02", "09:00:00", "KL", 0));
	}

	@Test
	public void historyTabCountsAndOpensCourier() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
		// Page 2 is the History tab in PagerAdapter's title order. Idling the main looper runs the
		// pending work that fills the list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.history_list);
		// 22 is the number of couriers in CourierUtils.COURIER, so every courier gets a row,
		// including UPS, which has no history.
		assertEquals(22, list.getCount());
		int dhl = row(list, "DHL");
		View dhlRow = list.getAdapter().getView(dhl, null, list);
		// The counter reads 2 because DHL has two tracking histories, DHL1 and DHL2. Both results
		// belong to DHL1 and do not add to the count.
		assertEquals("2", ((TextView) dhlRow.findViewById(R.id.txt_service_name_child_counter)).getText().toString());

		// Clicking a courier with no history only shows a toast and starts no activity.
		shadowOf(list).performItemClick(row(list, "UPS"));
		assertEquals("No history for this courier yet.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(list).performItemClick(dhl);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("DHL", opened.getStringExtra("TRACK_TYPE"));
	}

	/**
	 * Finds a row by courier code rather than by position, so the test does not depend on list
	 * order. A missing code fails with that code as the message.
	 */
	private static int row(ListView list, String code) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((ServiceHistoryBean) list.getItemAtPosition(i)).getService().getCode().equals(code)) {
				return i;
			}
		}
		throw new AssertionError(code);
	}

	@Test
	public void courierHistorySharesDeletesAndOpens() {
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
				new Intent().putExtra("TRACK_TYPE", "DHL")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.history_tracking_list);
		// The row order of DHL1 and DHL2 is not assumed; the test picks whichever child view shows
		// DHL1.
		View first = code(list, 0).equals("DHL1") ? list.getChildAt(0) : list.getChildAt(1);
		assertEquals("Delivered", ((TextView) first.findViewById(R.id.txt_tracking_hist_status)).getText().toString());

		first.findViewById(R.id.child_list_checkbox).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// Only the checked DHL1 row is shared, in the form "type: code".
		assertEquals("DHL: DHL1", shared.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.action_discard);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the discard removes DHL1's history row and its results, which leaves only
		// DHL2 in the list.
		assertNull(DatabaseUtil.getTrackingHistory("DHL1", "DHL"));
		assertTrue(DatabaseUtil.findTrackingResults("DHL1", "DHL").isEmpty());
		assertEquals(1, list.getCount());

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrackTraceActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("DHL2", opened.getStringExtra("TRACK_CODE"));
	}

	/**
	 * Reads the code from a laid-out child view, so it works only after the looper has idled and
	 * the rows exist.
	 */
	private static String code(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.txt_tracking_hist_code)).getText().toString();
	}
}
