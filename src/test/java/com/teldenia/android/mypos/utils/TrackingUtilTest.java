/*
 * Checks that sortTrackingResult puts newer dates first, later times first within one day and
 * undated results last, by sorting results built from date, time and status triples and reading
 * their statuses back in order.
 */
package com.teldenia.android.mypos.utils;

import com.teldenia.android.mypos.database.entity.TrackingResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TrackingUtilTest {

	private static String sorted(String... dateTimeStatus) {
		List<TrackingResult> list = new ArrayList<>();
		for (int i = 0; i < dateTimeStatus.length; i += 3) {
			list.add(new TrackingResult(null, "C", "DHL", dateTimeStatus[i + 2], dateTimeStatus[i], dateTimeStatus[i + 1], null, 0));
		}
		TrackingUtil.sortTrackingResult(list);
		StringBuilder order = new StringBuilder();
		for (TrackingResult r : list) {
			order.append(r.getStatus());
		}
		return order.toString();
	}

	@Test
	public void newestDateFirstThenLatestTimeAndUndatedLast() {
		// c has the newest date, d beats a on the same day by its later time, and b has no date,
		// so the order is cdab.
		assertEquals("cdab", sorted(
				"2017-03-05", "09:00:00", "a",
				null, "23:00:00", "b",
				"2017-03-06", "08:00:00", "c",
				"2017-03-05", "18:00:00", "d"));
		// an event without a time keeps its place among the same day's events, on either side
		assertEquals("ef", sorted("2017-03-07", "", "e", "2017-03-07", "10:00:00", "f"));
		assertEquals("hg", sorted("2017-03-07", "10:00:00", "h", "2017-03-07", null, "g"));
	}
}
