/*
 * Exercises TrackTraceActivity: arriving from the tracking tab's form, its header buttons for
 * watchlist, name and number, menu refresh and share, its choice between stored and live results,
 * its error statuses, and the private watchlist update rule. Screens are built from intents that
 * carry the courier type, a single code and a code array. Searches finish asynchronously, so tests
 * wait with TestSupport.idleUntil until the result adapter reaches a group count. The shown helper
 * flattens one group's children into strings, so a whole result list compares as one value.
 */
package com.teldenia.android.mypos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldenia.android.mypos.courier.CourierUtils;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 6 and 7 on the tracking screen, and its watchlist update rule. DHL 1234567890 is held by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackTraceActivityTest {

	/**
	 * Rows expected for 1234567890 after a live search: two date dividers and three events, newest
	 * first, each event written as status and time; the database keeps only the three events.
	 */
	private static final List<String> HELD_EVENTS = Arrays.asList("2020-03-03", "Delivered 15:40:00",
			"Arrived at delivery facility 09:05:00", "2020-03-02", "Shipment picked up 14:30:00");

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		// The helper is set up before any activity exists, so DatabaseUtil calls that tests make
		// before building a screen have a database.
		SQLiteDBHelper.initializeInstance(RuntimeEnvironment.getApplication());
		StandInServers.start();
	}

	/**
	 * Adapter of the result list: one group per tracked number, with that number's rows as its
	 * children.
	 */
	private static ExpandableListAdapter results(TrackTraceActivity activity) {
		return ((ExpandableListView) activity.findViewById(R.id.result_view)).getExpandableListAdapter();
	}

	/** The rows shown under the number's header: a date divider, or the event's status and time. */
	private static List<String> shown(TrackTraceActivity activity, String code) {
		// Scans every group for the code, so a number shown twice would yield its rows twice. A
		// divider row gives its date; an event gives its status alone when it has no time,
		// otherwise status, a space and time, as in "Delivered 15:40:00".
		ExpandableListAdapter adapter = results(activity);
		List<String> rows = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (((TrackingHistory) adapter.getGroup(g)).getCode().equals(code)) {
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					TrackingResult r = (TrackingResult) adapter.getChild(g, c);
					rows.add(r.isDateDivider() ? r.getStatusDate() : r.getStatusTime() == null ? r.getStatus() : r.getStatus() + " " + r.getStatusTime());
				}
			}
		}
		return rows;
	}

	/**
	 * Message of the most recent alert dialog.
	 */
	private static String alert() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void trackingTabTracksEachNumberAndRefusesMistakes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner couriers = (Spinner) main.findViewById(R.id.spinner_couriers);
		EditText number = (EditText) main.findViewById(R.id.txt_tracking_code);

		number.setText("1234567890");
		main.findViewById(R.id.btn_couriers_next).performClick();
		// With a number typed but no courier chosen, the next button shows the mandatory-courier
		// alert.
		assertEquals(main.getString(R.string.msg_mandatory_courier), alert());
		// Spinner position is the courier's list index plus one, because position 0 holds no
		// courier: clearing the form resets to 0, and an unchosen courier raises the alert above.
		couriers.setSelection(CourierUtils.COURIER.indexOf(CourierUtils.getCourierByCode("DHL")) + 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Each pair is an input and the alert it must raise: blank text, a character outside the
		// allowed set, and eleven semicolon-separated numbers, which is over the count limit.
		Object[][] mistakes = { { " ", R.string.msg_tracking_number_required }, { "12#4", R.string.msg_tracking_validation_error },
				{ "1;2;3;4;5;6;7;8;9;10;11", R.string.msg_tracking_number_limit_error } };
		for (Object[] mistake : mistakes) {
			number.setText((String) mistake[0]);
			main.findViewById(R.id.btn_couriers_next).performClick();
			assertEquals(main.getString((Integer) mistake[1]), alert());
		}

		// Spaces around each part are dropped and letters are upper-cased, so this becomes two
		// numbers, 1234567890 and ZZ123, hence the two groups awaited below.
		number.setText(" 1234567890; zz123 ");
		((EditText) main.findViewById(R.id.txt_tracking_name)).setText("Gift");
		main.findViewById(R.id.btn_couriers_next).performClick();
		// The form starts TrackTraceActivity for a result; the shadow only records that intent, so
		// it is replayed into a newly built activity.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		TrackTraceActivity track = Robolectric.buildActivity(TrackTraceActivity.class, started).setup().get();
		TestSupport.idleUntil(() -> results(track).getGroupCount() == 2);

		assertEquals(HELD_EVENTS, shown(track, "1234567890"));
		// An unknown number gets a single row reading the no-record status.
		assertEquals(Arrays.asList(track.getString(R.string.status_no_record)), shown(track, "ZZ123"));
		// Three stored results match the three event rows of HELD_EVENTS; dividers are not stored.
		assertEquals(3, DatabaseUtil.findTrackingResults("1234567890", "DHL").size());
		// The name typed on the form is saved against each number, checked here on the second one.
		assertEquals("Gift", DatabaseUtil.getTrackingHistory("ZZ123", "DHL").getName());
		assertTrue(((ExpandableListView) track.findViewById(R.id.result_view)).isGroupExpanded(1));
	}

	/**
	 * Idles the looper, then finds the view by id inside the list's first visible child, which is
	 * the header of the first group.
	 */
	private static View header(TrackTraceActivity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ExpandableListView) activity.findViewById(R.id.result_view)).getChildAt(0).findViewById(id);
	}

	/** Opens the dialog the button shows, types the text and saves. */
	private static void edit(TrackTraceActivity activity, int button, String text) {
		// The positive button saves the text, and idling runs whatever the save posts.
		header(activity, button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txt_dialog_input)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a DHL number as the watchlist, history or a notification does (code), or as the tracking tab does (codes). */
	private static TrackTraceActivity open(String code, String... codes) {
		return Robolectric.buildActivity(TrackTraceActivity.class, intent(code, codes)).setup().get();
	}

	/**
	 * All three extras are always set; in open(null) the code is null and the array is empty.
	 */
	private static Intent intent(String code, String... codes) {
		return new Intent(RuntimeEnvironment.getApplication(), TrackTraceActivity.class).putExtra("TRACK_TYPE", "DHL")
				.putExtra("TRACK_CODE", code).putExtra("TRACK_CODE_ARRAY", codes);
	}

	@Test
	public void trackingScreenActions() throws Exception {
		// Ten numbers already on the watchlist fill it, so the first add below is refused.
		for (int i = 0; i < 10; i++) {
			TrackingHistory other = new TrackingHistory(null, "W" + i, "DHL", null, null);
			other.setResultList(Arrays.asList(new TrackingResult()));
			DatabaseUtil.saveWatchlist(other);
		}
		// ZZ9 exists as tracking history, so renaming the number to it is refused.
		DatabaseUtil.saveOrupdateTrackingHistory("ZZ9", "DHL", null);
		// Carries the code array and name the way the tracking tab sends them, with no single
		// code.
		Intent fromTrackingTab = new Intent(RuntimeEnvironment.getApplication(), TrackTraceActivity.class).putExtra("TRACK_TYPE", "DHL")
				.putExtra("TRACK_CODE_ARRAY", new String[] { "1234567890" }).putExtra("TRACK_NAME", "Gift");
		TrackTraceActivity track = Robolectric.buildActivity(TrackTraceActivity.class, fromTrackingTab).setup().get();
		TestSupport.idleUntil(() -> results(track).getGroupCount() == 1);

		header(track, R.id.img_btn_add_fav).performClick();
		assertEquals("Only 10 watchlists are allowed!", ShadowToast.getTextOfLatestToast());
		DatabaseUtil.deleteWatchlist("W0", "DHL");
		header(track, R.id.img_btn_add_fav).performClick();
		// Deleting one entry leaves nine, so the add succeeds and the watchlist row takes the
		// number's latest status.
		assertEquals("Delivered", DatabaseUtil.getWatchlist("1234567890", "DHL").getStatus());

		edit(track, R.id.img_btn_result_tracking_name_edit, "Shoes");
		// Renaming updates both the history and the watchlist entry.
		assertEquals("Shoes", DatabaseUtil.getTrackingHistory("1234567890", "DHL").getName());
		assertEquals("Shoes", DatabaseUtil.getWatchlist("1234567890", "DHL").getName());

		edit(track, R.id.img_btn_result_tracking_no_edit, "ZZ9");
		assertEquals(track.getString(R.string.msg_tracking_no_is_already_exist), ShadowToast.getTextOfLatestToast());
		// Renaming the number to an unused code moves the history and the watchlist entry. The
		// name follows to ZZ1, the old code's history is gone, and a new search gives ZZ1 the
		// no-record row.
		edit(track, R.id.img_btn_result_tracking_no_edit, "ZZ1");
		TestSupport.idleUntil(() -> !shown(track, "ZZ1").isEmpty());
		assertEquals(Arrays.asList(track.getString(R.string.status_no_record)), shown(track, "ZZ1"));
		assertEquals("Shoes", DatabaseUtil.getWatchlist("ZZ1", "DHL").getName());
		assertEquals(null, DatabaseUtil.getTrackingHistory("1234567890", "DHL"));

		shadowOf(track).clickMenuItem(R.id.action_refresh_result);
		// Refresh is refused with a try-again toast while LAST_UPDATE is recent.
		assertEquals(track.getString(R.string.msg_try_again), ShadowToast.getTextOfLatestToast());
		SharedPreferences pref = track.getSharedPreferences("myPosProPref", Context.MODE_PRIVATE);
		// Backdating LAST_UPDATE by 15000 ms is enough for the next refresh to run; commit writes
		// synchronously, so the menu handler reads the new value.
		pref.edit().putLong("LAST_UPDATE", System.currentTimeMillis() - 15000).commit();
		shadowOf(track).clickMenuItem(R.id.action_refresh_result);
		// Refresh empties the list before the new search fills it again.
		assertEquals(0, results(track).getGroupCount());
		TestSupport.idleUntil(() -> results(track).getGroupCount() == 1);
		// the edited name outlives later searches
		assertEquals("Shoes", ((TextView) header(track, R.id.txt_vw_result_watchlist_name)).getText().toString());

		shadowOf(track).clickMenuItem(R.id.action_share);
		// The share text is the courier type, a colon and the current number.
		assertEquals("DHL: ZZ1", shadowOf(track).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the watchlist button on a number already on the watchlist removes it.
		header(track, R.id.img_btn_add_fav).performClick();
		assertEquals(null, DatabaseUtil.getWatchlist("ZZ1", "DHL"));

		track.onBackPressed();
		// Leaving the screen puts reloadWatchlist set to true in the result intent.
		assertTrue(shadowOf(track).getResultIntent().getBooleanExtra("reloadWatchlist", false));
	}

	/** Only text that is really cut off opens, so this needs real text measuring. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void longNameExpandsAndCollapsesOnTap() throws Exception {
		// A short name is not cut off, so the first tap leaves the text on one line.
		DatabaseUtil.saveOrupdateTrackingHistory("ZZ7", "DHL", "Gift");
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "ZZ7", "DHL", "Delivered", "2020-01-02", "10:00:00", "KL", 1));
		TrackTraceActivity track = open("ZZ7");
		TextView name = (TextView) header(track, R.id.txt_vw_result_watchlist_name);
		name.performClick();
		assertEquals(1, name.getMaxLines());

		// This name is long enough to be cut off: a tap expands it to several lines with no
		// ellipsis on the last, and the next tap collapses it back to one line.
		edit(track, R.id.img_btn_result_tracking_name_edit, "Birthday shoes for my sister, wrapped, with the card and the ribbon");
		name.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(name.getLineCount() > 1);
		assertEquals(0, name.getLayout().getEllipsisCount(name.getLineCount() - 1));
		name.performClick();
		assertEquals(1, name.getMaxLines());
	}

	@Test
	public void storedNumberShowsAtOnceElseSearchesLive() throws Exception {
		// ZZ7 has stored history and results, so it opens from the database without a search, each
		// date with its divider and the newest date first.
		DatabaseUtil.saveOrupdateTrackingHistory("ZZ7", "DHL", null);
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "ZZ7", "DHL", "Delivered", "2020-01-02", "10:00:00", "KL", 1));
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "ZZ7", "DHL", "Picked up", "2020-01-01", "09:00:00", "KL", 2));
		// events without a date, as FedEx gives before its first date row, come last and get no divider
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "ZZ7", "DHL", "Held", null, "08:00:00", "KL", 3));
		DatabaseUtil.saveTrackingResult(new TrackingResult(null, "ZZ7", "DHL", "Held", null, "07:00:00", "KL", 4));
		TrackTraceActivity stored = open("ZZ7");
		assertEquals(Arrays.asList("2020-01-02", "Delivered 10:00:00", "2020-01-01", "Picked up 09:00:00", "Held 08:00:00", "Held 07:00:00"),
				shown(stored, "ZZ7"));

		// 1234567890 has history but no stored results, so opening it searches live.
		DatabaseUtil.saveOrupdateTrackingHistory("1234567890", "DHL", null);
		// the screen leaves and comes back while the search runs
		ActivityController<TrackTraceActivity> controller = Robolectric.buildActivity(TrackTraceActivity.class, intent("1234567890")).setup();
		controller.pause().resume();
		TrackTraceActivity live = controller.get();
		// Exactly one group is awaited, so after the pause and resume the screen shows the number
		// once.
		TestSupport.idleUntil(() -> results(live).getGroupCount() == 1);
		assertEquals(HELD_EVENTS, shown(live, "1234567890"));
	}

	@Test
	public void unreachableCourierShowsServiceUnavailableOrNoNetwork() throws Exception {
		// With this property set, the search ends in the service-unavailable row; the finally
		// block clears it so later tests in the same JVM run without it.
		System.setProperty("standin.unreachable", "true");
		try {
			TrackTraceActivity track = open(null, "1234567890");
			TestSupport.idleUntil(() -> results(track).getGroupCount() == 1);
			assertEquals(Arrays.asList(track.getString(R.string.status_service_unvailable)), shown(track, "1234567890"));

			// With no active network, the next screen shows the no-network status instead.
			shadowOf((ConnectivityManager) track.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			TrackTraceActivity offline = open(null, "1234567890");
			TestSupport.idleUntil(() -> results(offline).getGroupCount() == 1);
			assertEquals(Arrays.asList(track.getString(R.string.status_no_network)), shown(offline, "1234567890"));
		} finally {
			System.clearProperty("standin.unreachable");
		}
	}

	/**
	 * Saves a watched number; its watchlist row takes the second result's status, date 2020-03-03
	 * and time 09:05:00, as the later asserts read back.
	 */
	private static void watch(String code, String status) {
		TrackingHistory history = new TrackingHistory(null, code, "DHL", null, null);
		history.setResultList(Arrays.asList(new TrackingResult(), new TrackingResult(null, code, "DHL", status, "2020-03-03", "09:05:00", "KL", 1)));
		DatabaseUtil.saveWatchlist(history);
	}

	@Test
	public void watchlistUpdateRule() throws Exception {
		TrackTraceActivity track = open(null);
		// updateWatchlist is private, so it is reached by reflection. Its five String parameters
		// are code, status, date, time and location, in the order the calls below pass them.
		// Renaming the method or changing its parameters makes this line throw
		// NoSuchMethodException.
		Method update = TrackTraceActivity.class.getDeclaredMethod("updateWatchlist", String.class, String.class, String.class, String.class, String.class);
		update.setAccessible(true);
		update.invoke(track, "NONE", "Delivered", null, null, null);
		// A number not on the watchlist changes nothing, so the reload flag stays false.
		assertFalse(track.reloadWatchlist);

		// a field given empty counts as unchanged
		watch("SAME", "In transit");
		update.invoke(track, "SAME", "In transit", "2020-03-03", null, null);
		// The time is passed as null, so the stored 09:05:00 is kept.
		assertEquals("09:05:00", DatabaseUtil.getWatchlist("SAME", "DHL").getStatusTime());
		assertTrue(track.reloadWatchlist);
		// any given field that differs, the location too
		watch("MOVED", "In transit");
		update.invoke(track, "MOVED", "In transit", "2020-03-03", "09:05:00", "PENANG");
		// Status, date and time match the stored values, but the location differs, so the new
		// location is written.
		assertEquals("PENANG", DatabaseUtil.getWatchlist("MOVED", "DHL").getStatusLocation());
		// a search with no results keeps a stored "no record"
		watch("NEW", track.getString(R.string.status_no_record));
		update.invoke(track, "NEW", null, null, null, null);
		// The null status from an empty search does not overwrite the stored no-record status.
		assertEquals(track.getString(R.string.status_no_record), DatabaseUtil.getWatchlist("NEW", "DHL").getStatus());
	}
}
