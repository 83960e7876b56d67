/*
 * Exercises DatabaseUtil against a freshly reset database. The tracking history holds at most 100
 * numbers, and the oldest by date is dropped along with its stored results. saveWatchlist takes
 * its status fields from a TrackingHistory's result list, skipping the leading divider row when
 * there is more than one row.
 */
package com.teldenia.android.mypos.database;

import android.content.ContentValues;

import com.teldenia.android.mypos.TestSupport;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		SQLiteDBHelper.initializeInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a DHL result with a fixed time of 10:00:00, location KL and count 0, so only code,
	 * status and date differ between rows.
	 */
	private static TrackingResult result(String code, String status, String date) {
		return new TrackingResult(null, code, "DHL", status, date, "10:00:00", "KL", 0);
	}

	@Test
	public void historyKeeps100NumbersDroppingTheOldestWithItsResults() {
		for (int i = 0; i < 100; i++) {
			// Fills the history to exactly its limit of 100 numbers, C0 to C99.
			DatabaseUtil.saveOrupdateTrackingHistory("C" + i, "DHL", null);
		}
		assertEquals(100, DatabaseUtil.getHistoryList("DHL").size());
		// C50 becomes the oldest
		ContentValues old = new ContentValues();
		// Backdating C50 makes it the oldest row, so evicting C50 rather than C0 shows the choice
		// goes by date, not by insertion order.
		old.put("date", "2000-01-01 00:00:00");
		SQLiteDBHelper.getInstance().openDatabase().update("tracking_history", old, "code = ?", new String[] {"C50"});
		// The raw update borrowed the helper's connection, so it is handed back here before
		// DatabaseUtil is used again.
		SQLiteDBHelper.getInstance().closeDatabase();
		DatabaseUtil.saveTrackingResult(result("C50", "Out", "2017-03-05"));
		// C51 also gets a result, as a control showing that only the dropped number's results are
		// removed.
		DatabaseUtil.saveTrackingResult(result("C51", "Out", "2017-03-05"));

		// The 101st number pushes the history over the limit. C50 and its one result go, C51's
		// result stays, and the count returns to 100.
		DatabaseUtil.saveOrupdateTrackingHistory("C100", "DHL", null);
		assertEquals(100, DatabaseUtil.getHistoryList("DHL").size());
		assertNull(DatabaseUtil.getTrackingHistory("C50", "DHL"));
		assertEquals(0, DatabaseUtil.findTrackingResults("C50", "DHL").size());
		assertEquals(1, DatabaseUtil.findTrackingResults("C51", "DHL").size());
		assertNotNull(DatabaseUtil.getTrackingHistory("C100", "DHL"));
	}

	@Test
	public void saveWatchlistTakesTheLatestEventOrTheOnlyRow() {
		TrackingHistory events = new TrackingHistory(null, "E1", "DHL", null, "Shoes");
		// element 0 is the date divider the tracking screen puts above the latest event
		TrackingResult divider = new TrackingResult(null, null, null, null, "2017-03-06", null, null, null);
		events.setResultList(Arrays.asList(divider, result("E1", "Delivered", "2017-03-06"),
				result("E1", "Out", "2017-03-05")));
		// The saved status, date, time and location come from element 1, the newest event, not
		// from the divider.
		DatabaseUtil.saveWatchlist(events);
		Watchlist w = DatabaseUtil.getWatchlist("E1", "DHL");
		assertEquals("Shoes", w.getName());
		assertEquals("Delivered", w.getStatus());
		assertEquals("2017-03-06", w.getStatusDate());
		assertEquals("10:00:00", w.getStatusTime());
		assertEquals("KL", w.getStatusLocation());

		TrackingHistory noRecord = new TrackingHistory(null, "E2", "DHL", null, null);
		noRecord.setResultList(Collections.singletonList(result("E2", "No record found.", "2017-03-06")));
		// With a single row, as for an unknown number, only the status text is kept, and the date,
		// time and location stay null.
		DatabaseUtil.saveWatchlist(noRecord);
		w = DatabaseUtil.getWatchlist("E2", "DHL");
		assertEquals("No record found.", w.getStatus());
		assertNull(w.getStatusDate());
		assertNull(w.getStatusTime());
		assertNull(w.getStatusLocation());
	}
}
