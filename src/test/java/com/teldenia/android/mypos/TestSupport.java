package com.teldenia.android.mypos;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.teldenia.android.mypos.database.DatabaseUtil;
import com.teldenia.android.mypos.database.SQLiteDBHelper;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: waits for work that crosses threads, and drops the process-wide database helper that a
 * previous test's application left behind.
 */
public final class TestSupport {

	/** Runs the main looper until the condition holds; background tasks post their results to it. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	public static void resetDatabase() throws Exception {
		Field instance = SQLiteDBHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * LocalBroadcastManager keeps its first caller's application for the JVM; receivers then get that stale context
	 * (and its preferences) in onReceive. Call in @Before where a receiver reads the context.
	 */
	public static void resetLocalBroadcasts() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Adds the number to the watchlist with an older status than the stand-in's. */
	public static void watch(String code, String courier) {
		TrackingHistory history = new TrackingHistory(null, code, courier, null, null);
		history.setResultList(Arrays.asList(new TrackingResult(), new TrackingResult(null, code, courier, "Picked up", "2020-03-02", "14:30:00", "KL", 1)));
		DatabaseUtil.saveWatchlist(history);
	}
}
