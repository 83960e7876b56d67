/*
 * Tests WatchlistUtil's processResponse and sortWatchlist against a Robolectric database that is
 * reset before each test. Each processResponse case saves a watchlist entry for EP1 with POSMY,
 * backdates its last check, passes a response and reads the entry back. resetRows deletes that
 * entry and its results between cases, because one test method runs several cases on the same
 * database. The sort cases read back each entry's code, which is its courier string.
 */
package com.teldenia.android.mypos.utils;

import android.content.Context;

import com.teldenia.android.mypos.TestSupport;
import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WatchlistUtilTest {

	/**
	 * A last check older than any the run could record, so a case can tell whether processResponse
	 * stamped a new check by comparing against it.
	 */
	private static final String OLD_CHECK = "2000-01-01 00:00:00";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
		SQLiteDBHelper.initializeInstance(app);
	}

	private static TrackingResult result(String date, String time, String status) {
		return new TrackingResult(null, "EP1", "POSMY", status, date, time, "KL", 0);
	}

	/** Stores a watchlist entry holding the given status, then runs processResponse on it. */
	private Watchlist process(String storedStatus, ArrayList<TrackingResult> response, boolean expectUpdate) throws Exception {
		TrackingHistory history = new TrackingHistory(null, "EP1", "POSMY", null, "Shoes");
		// An all-null result comes before the dated one that carries the stored status. The later
		// cases expect the saved entry to keep that dated result's 2017-03-05.
		history.setResultList(Arrays.asList(result(null, null, null), result("2017-03-05", "10:00:00", storedStatus)));
		DatabaseUtil.saveWatchlist(history);
		Watchlist stored = DatabaseUtil.getWatchlist("EP1", "POSMY");
		// Backdating the last check lets every case detect a fresh check because the value
		// changes.
		stored.setLastCheckedOn(OLD_CHECK);
		DatabaseUtil.updateWatchlist(stored, false);

		// The entry is read again from the database rather than reusing stored, so the assertions
		// see what was persisted.
		assertEquals(expectUpdate, WatchlistUtil.processResponse(app, response, stored));
		return DatabaseUtil.getWatchlist("EP1", "POSMY");
	}

	private static ArrayList<TrackingResult> list(TrackingResult... results) {
		return new ArrayList<>(Arrays.asList(results));
	}

	@Test
	public void processResponseFlagsOnlyNewStatuses() throws Exception {
		// a later result than the stored one: the latest after sorting is taken and every result stored
		Watchlist w = process("In transit", list(result("2017-03-05", "10:00:00", "In transit"),
				result("2017-03-06", "08:00:00", "Delivered")), true);
		// Sorting puts the 2017-03-06 Delivered result ahead of the 2017-03-05 one, so it becomes
		// the status, and both results are saved as rows.
		assertEquals("Delivered", w.getStatus());
		assertEquals("2017-03-06", w.getStatusDate());
		assertEquals(2, DatabaseUtil.findTrackingResults("EP1", "POSMY").size());
		assertFalse(OLD_CHECK.equals(w.getLastCheckedOn()));
		resetRows();
		// Same date and status, with only the time moved from 10:00:00 to 18:00:00: a changed time
		// alone counts as news.
		assertEquals("18:00:00", process("In transit", list(result("2017-03-05", "18:00:00", "In transit")), true).getStatusTime());
		resetRows();
		// A changed status on the same date and time is news too.
		assertEquals("Out", process("In transit", list(result("2017-03-05", "10:00:00", "Out")), true).getStatus());
		resetRows();
		// a stored "no record" always takes the first result, even an identical one
		assertEquals("2017-03-05", process("No record found.",
				list(result("2017-03-05", "10:00:00", "No record found.")), true).getStatusDate());
	}

	@Test
	public void processResponseKeepsTheStatusWhenNothingIsNew() throws Exception {
		// no answer at all changes nothing
		assertEquals(OLD_CHECK, process("In transit", null, false).getLastCheckedOn());
		// A null response saves no tracking history either.
		assertNull(DatabaseUtil.getTrackingHistory("EP1", "POSMY"));
		resetRows();
		// an empty answer keeps the stored results and status, but records the check and the history
		DatabaseUtil.saveTrackingResult(result("2017-03-05", "10:00:00", "In transit"));
		Watchlist w = process("In transit", list(), false);
		assertEquals("In transit", w.getStatus());
		assertFalse(OLD_CHECK.equals(w.getLastCheckedOn()));
		assertEquals(1, DatabaseUtil.findTrackingResults("EP1", "POSMY").size());
		assertEquals("Shoes", DatabaseUtil.getTrackingHistory("EP1", "POSMY").getName());
		resetRows();
		// the same values again are not news
		w = process("In transit", list(result("2017-03-05", "10:00:00", "In transit")), false);
		assertFalse(OLD_CHECK.equals(w.getLastCheckedOn()));
		resetRows();
		// nor are empty ones
		assertEquals("2017-03-05", process("In transit", list(result("", "", "")), false).getStatusDate());
	}

	private static void resetRows() {
		DatabaseUtil.deleteWatchlist("EP1", "POSMY");
		DatabaseUtil.deleteTrackingResults("EP1", "POSMY");
	}

	private static Watchlist entry(String service, String lastChecked) {
		// Only the courier string, used for two fields, and the last-check time are set. The other
		// fields stay null.
		return new Watchlist(null, null, service, service, null, null, null, null, null, lastChecked);
	}

	/**
	 * Sorts the list in place, then joins the codes with single spaces.
	 */
	private static String order(List<Watchlist> list, int option) {
		WatchlistUtil.sortWatchlist(list, option);
		StringBuilder codes = new StringBuilder();
		for (Watchlist w : list) {
			codes.append(w.getCode()).append(' ');
		}
		return codes.toString().trim();
	}

	@Test
	public void sortWatchlistByEachOrder() {
		Watchlist dhl = entry("DHL", "2017-03-02 00:00:00");
		Watchlist abx = entry("ABX", "2017-03-03 00:00:00");
		Watchlist ups = entry("UPS", "2017-03-01 00:00:00");
		// Options 1 and 2 are the date orders: 1 puts the oldest check first (UPS 03-01, DHL
		// 03-02, ABX 03-03) and 2 the newest first. For this data, 3 yields ABX DHL UPS from a
		// different starting order and 4 yields the reverse.
		assertEquals("UPS DHL ABX", order(new ArrayList<>(Arrays.asList(dhl, abx, ups)), 1));
		assertEquals("ABX DHL UPS", order(new ArrayList<>(Arrays.asList(dhl, abx, ups)), 2));
		assertEquals("ABX DHL UPS", order(new ArrayList<>(Arrays.asList(dhl, ups, abx)), 3));
		assertEquals("UPS DHL ABX", order(new ArrayList<>(Arrays.asList(dhl, abx, ups)), 4));
		// an entry never checked goes last in both date orders
		for (int option = 1; option <= 2; option++) {
			// Both input orders are tried, so a pass cannot come from the list simply staying as
			// it was.
			assertEquals("DHL TNT", order(new ArrayList<>(Arrays.asList(dhl, entry("TNT", null))), option));
			assertEquals("DHL TNT", order(new ArrayList<>(Arrays.asList(entry("TNT", null), dhl)), option));
		}
	}
}
