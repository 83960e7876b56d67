/*
 * Rewrites the courier code from EXP, RD or PJL to POSMY in the tracking_result, tracking_history
 * and watchlist tables of an already open SQLite database. init runs the three table passes in
 * turn, and each pass takes the same steps: query the matching rows, update each one by its key,
 * then close the cursor. A failure on one row is logged and skipped, so the other rows still
 * change.
 */
package com.teldenia.android.mypos.database.update;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldenia.android.mypos.database.DatabaseUtil;

/**
 * Changed The courier record type value from "EXP, RD
 * and PJL" to "POSMY"
 */
public class Version8 {

	private final static String TAG = Version8.class.getName();
	private final SQLiteDatabase db;

	/**
	 * The database is supplied by the caller and stays open, since this class never closes it.
	 */
	public Version8(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Runs the passes in this order: tracking_result, then tracking_history, then watchlist. An
	 * exception from a query itself is not caught and stops the later passes.
	 */
	public void init() {
		updateTrackingResult();
		updateTrackingHistory();
		updateWatchlist();
		android.util.Log.d(TAG, "SQL update for version 8 executed.");
	}

	private void updateWatchlist() {
		android.util.Log.d(TAG, "SQL update for version 8 (Watchlist) executing...");
		// Binds the three old codes as arguments to the IN clause. When no row matches,
		// moveToFirst leaves the cursor after the last row, so the loop body never runs.
		Cursor dbCursor = db.query("watchlist", DatabaseUtil.WATCHLIST_PROJECTION, "service IN (?, ?, ?)",
				new String[] { "EXP", "RD", "PJL" }, null, null, null);
		dbCursor.moveToFirst();
		android.util.Log.d(TAG, "SQL update for version 8 (Watchlist) total record: " + dbCursor.getCount());
		while (!dbCursor.isAfterLast()) {
			// Column 0 of the projection is taken as the row key and matched against the
			// watchlist's id column in the update below.
			final int key = dbCursor.getInt(0);
			try {
				android.util.Log.d(TAG, "Updating Watchlist record " + (dbCursor.getPosition() + 1));
				ContentValues values = new ContentValues();
				values.put("service", "POSMY");
				db.update("watchlist", values, "id = " + key, null);
			} catch (Exception e) {
				android.util.Log.e(TAG, "Error when executing sql update version 8 for Watchlist entity #" + key, e);
			}
			dbCursor.moveToNext();
		}
		// The cursor is closed only after every row has been visited.
		dbCursor.close();
		android.util.Log.d(TAG, "SQL update for version 8 (Watchlist) completed.");
	}

	private void updateTrackingHistory() {
		android.util.Log.d(TAG, "SQL update for version 8 (TrackingHistory) executing...");
		Cursor dbCursor = db.query("tracking_history", DatabaseUtil.TRACKING_HISTORY_PROJECTION, "type IN (?, ?, ?)",
				new String[] { "EXP", "RD", "PJL" }, null, null, null);
		dbCursor.moveToFirst();
		android.util.Log.d(TAG, "SQL update for version 8 (TrackingHistory) total record: " + dbCursor.getCount());
		while (!dbCursor.isAfterLast()) {
			// Column 0 is used as the key and matched against _id, unlike the watchlist pass,
			// which uses id.
			final int key = dbCursor.getInt(0);
			try {
				android.util.Log.d(TAG, "Updating TrackingHistory record " + (dbCursor.getPosition() + 1));
				ContentValues values = new ContentValues();
				values.put("type", "POSMY");
				db.update("tracking_history", values, "_id = " + key, null);
			} catch (Exception e) {
				android.util.Log.e(TAG, "Error when executing sql update version 8 for TrackingHistory entity #" + key,
						e);
			}
			dbCursor.moveToNext();
		}
		dbCursor.close();
		android.util.Log.d(TAG, "SQL update for version 8 (TrackingHistory) completed.");
	}

	private void updateTrackingResult() {
		android.util.Log.d(TAG, "SQL update for version 8 (TrackingResult) executing...");
		Cursor dbCursor = db.query("tracking_result", DatabaseUtil.TRACKING_RESULT_PROJECTION, "type IN (?, ?, ?)",
				new String[] { "EXP", "RD", "PJL" }, null, null, null);
		dbCursor.moveToFirst();
		android.util.Log.d(TAG, "SQL update for version 8 (TrackingResult) total record: " + dbCursor.getCount());
		// Same walk as the other passes: with three matching rows, the log shows records 1 to 3
		// and each row's type becomes POSMY.
		while (!dbCursor.isAfterLast()) {
			final int key = dbCursor.getInt(0);
			try {
				android.util.Log.d(TAG, "Updating TrackingResult record " + (dbCursor.getPosition() + 1));
				ContentValues values = new ContentValues();
				values.put("type", "POSMY");
				db.update("tracking_result", values, "_id = " + key, null);
			} catch (Exception e) {
				android.util.Log.e(TAG, "Error when executing sql update version 8 for TrackingResult entity #" + key,
						e);
			}
			dbCursor.moveToNext();
		}
		dbCursor.close();
		android.util.Log.d(TAG, "SQL update for version 8 (TrackingResult) completed.");
	}

}
