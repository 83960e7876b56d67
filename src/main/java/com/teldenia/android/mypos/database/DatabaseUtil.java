/*
 * Static helpers that read and write three SQLite tables (watchlist, tracking_history and
 * tracking_result) and map their rows into Watchlist, TrackingHistory and TrackingResult objects.
 * Every public method gets the database from the SQLiteDBHelper singleton with openDatabase and
 * calls closeDatabase in a finally block, either directly or through endTransactionAndDB.
 * Multi-step writes run inside one transaction: the public method begins it and passes the same
 * SQLiteDatabase to private overloads, which do the work without opening or closing anything.
 * Public methods log any caught exception and rethrow it wrapped in a RuntimeException.
 */
package com.teldenia.android.mypos.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teldenia.android.mypos.R;
import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.entity.Watchlist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseUtil {
	private static final String TAG = DatabaseUtil.class.getName();
	
	/**
	 * Column order here fixes the cursor indexes used to build Watchlist objects: index 0 is id
	 * and index 9 is last_check_on. Reordering or inserting a column means changing every
	 * getInt/getString index in getWatchlists and getWatchlist.
	 */
	public static final String [] WATCHLIST_PROJECTION = 
		{
			"id", 
			"name", 
			"code",
			"service",
			"updated_date",
			"status",
			"status_date",
			"status_time",
			"status_location",
			"last_check_on"
		};
	
	/**
	 * Read by position in the three tracking_result readers, where index 0 (_id) and index 7
	 * (count) are read with getInt and the rest as strings. Keep this order in step with those
	 * constructor calls.
	 */
	public static final String [] TRACKING_RESULT_PROJECTION = 
		{
			"_id", 
			"code", 
			"type",
			"status",
			"status_date",
			"status_time",
			"status_location",
			"count"
		};
	
	/**
	 * Indexes 0 to 4 feed the TrackingHistory constructor in getTrackingHistory and getHistoryList
	 * in this order, and _id is the only column read as an int.
	 */
	public static final String [] TRACKING_HISTORY_PROJECTION = 
		{
			"_id", 
			"code", 
			"type",
			"date",
			"name"
		};
	
	/**
	 * Runs the private overload in its own transaction with no code change. The result is the new
	 * row id after an insert or the number of rows changed after an update, and the -1 that insert
	 * gives on failure passes through unchanged.
	 */
	public static long saveOrupdateTrackingHistory(String trackNo, String type, String newTrackingName) {
		long newRowId = -1;
		SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
		
		db.beginTransaction();
		
		try {
			newRowId = saveOrupdateTrackingHistory(db, trackNo, type, newTrackingName, null);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "Error: saveOrupdateTrackingHistory", ex);
			throw new RuntimeException(ex);
		} finally {
			endTransactionAndDB(db);
		}
		
		return newRowId;
	}
	
	/**
	 * Updates the existing row for trackNo and type in place, or inserts a new one. The date is
	 * always reset to now, while name and code are written only when their arguments are non-null,
	 * so passing null keeps the stored value on update.
	 */
	private static long saveOrupdateTrackingHistory(SQLiteDatabase db, String trackNo, String type, String newTrackingName, String newTrackingCode) throws Exception {
		Log.d(TAG, "saveOrupdateTrackingHistory");
		// getTrackingHistory does its own openDatabase/closeDatabase pair instead of reading
		// through db.
		TrackingHistory history = getTrackingHistory(trackNo, type);
		long newRowId = -1;
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("date", SQLiteDBHelper.sdf.format(new Date()));
		
		if(newTrackingName != null) {
			values.put("name", newTrackingName);
		}

		if(newTrackingCode != null) {
			values.put("code", newTrackingCode);
		}
		
		try {
			if(history == null) {
				values.put("code", trackNo);
				
				// Fetches every history row ordered by date ascending, so the first row is the
				// oldest and the one to evict.
				cursor = db.query(
					    "tracking_history",  
					    new String[]{
					    	"_id", 
					    	"code",
					    	"type",
					    	"date"
					    },  
					    null, 
					    null, 
					    null, 
					    null,
					    "date"
					);
				
				// Caps the table by removing one row, the first and oldest, before inserting when
				// there are 100 or more, so a table at 100 goes to 99 and back to 100. Only one
				// row is removed per call, so 150 rows becomes 149 and then 150 again.
				if(cursor.getCount() >= 100) {
					// deleteTrackingHistoryAndResult also drops that entry's tracking_result rows,
					// and it starts its own transaction and its own open/close pair.
					if(cursor.moveToFirst()) {
						//Delete the oldest record
						deleteTrackingHistoryAndResult(
								cursor.getInt(0), 
								cursor.getString(1),
								cursor.getString(2)
							);
					}
				}
				
				//Insert the new row, returning the primary key value of the new row
				newRowId = db.insert(
					 "tracking_history",
					 null,
					 values
				);
			} else {
				//Update existing
				newRowId = db.update(
						"tracking_history",
						values,
						"_id = "+history.get_id(),
						null
					);
			}
		} catch (Exception ex) {
			// Rethrowing skips setTransactionSuccessful in the public callers, so their
			// endTransactionAndDB rolls the transaction back.
			Log.e(TAG, "Error: saveOrupdateTrackingHistory", ex);
			throw new Exception(ex);
		} finally {
			// The cursor is only non-null on the insert branch.
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
		}
		
		// After an update this holds the affected row count (normally 1), not the row's _id.
		return newRowId;
	}
	
	/**
	 * Returns the first row matching both code and type, or null when none matches. With no ORDER
	 * BY, which row comes first when several match is not defined.
	 */
	public static TrackingHistory getTrackingHistory(String trackNo, String type) {
		Log.d(TAG, "getTrackingHistory");
		TrackingHistory item = null;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			
			cursor = db.query(
				    "tracking_history",  
				    TRACKING_HISTORY_PROJECTION, 
				    "code = ? and type = ?", 
				    new String[] {trackNo, type}, 
				    null, 
				    null,
				    null
				);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				item = new TrackingHistory(
					    cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2), 
						cursor.getString(3),
						cursor.getString(4)
					);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: getTrackingHistory", ex);
			throw new RuntimeException(ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			
			// Runs even when the query throws, so the openDatabase above is always balanced.
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return item;
	}
	
	/**
	 * Returns every history row of the given type, newest date first.
	 */
	public static List<TrackingHistory> getHistoryList(String type) {
		Log.d(TAG, "getHistoryList");
		List<TrackingHistory> histories = new ArrayList<TrackingHistory>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
					"tracking_history",
					TRACKING_HISTORY_PROJECTION, 
					"type = ?",
					new String[] {type}, 
					null, 
					null,
					"date DESC"
				);
			
			// On an empty result moveToFirst fails and leaves the cursor after the last row, so
			// the loop is skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TrackingHistory item = new TrackingHistory(
					cursor.getInt(0),
					cursor.getString(1),
					cursor.getString(2), 
					cursor.getString(3),
					cursor.getString(4)
				);
		    
				histories.add(item);
				cursor.moveToNext();
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Error: getHistoryList", ex);
			throw new RuntimeException(ex);
		} finally {
			
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
	    return histories;
	}
	
	/**
	 * Loads every watchlist row with no ORDER BY; an empty table yields an empty list through the
	 * same moveToFirst/isAfterLast loop as getHistoryList.
	 */
	public static List<Watchlist> getWatchlists() {
		Log.d(TAG, "getWatchlists");
		List<Watchlist> watchlists = new ArrayList<Watchlist>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
					"watchlist",
					WATCHLIST_PROJECTION, 
					null,
					null, 
					null, 
					null,
					null
				);
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Watchlist item = new Watchlist(
					cursor.getInt(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3), 
					cursor.getString(4),
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9)
				);
		    
				watchlists.add(item);
				cursor.moveToNext();
			}	
		} catch (Exception ex) {
			Log.e(TAG, "Error: getWatchlists", ex);
			throw new RuntimeException(ex);
		} finally {
			
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
	    return watchlists;
	}
	
	/**
	 * The type argument is matched against the service column. Returns the first match or null.
	 */
	public static Watchlist getWatchlist(String code, String type) {
		Log.d(TAG, "getWatchlist");
		Watchlist item = null;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
					"watchlist",
					WATCHLIST_PROJECTION, 
					"code = ? and service = ?",
					new String[] {code, type}, 
					null, 
					null,
					null
				);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				item = new Watchlist(
					cursor.getInt(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3), 
					cursor.getString(4),
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7),
					cursor.getString(8),
					cursor.getString(9)
				);
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Error: getWatchlist", ex);
			throw new RuntimeException(ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return item;
	}
	
	//Update a watchlist name
	public static int updateWatchlistName(String newName, long targetId) {
		Log.d(TAG, "updateWatchlistName");		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("name", newName);
			// updated_date is stamped with the current time in SQLiteDBHelper.sdf format. Returns
			// the number of rows changed, which is 0 when targetId matches none.
			values.put("updated_date", SQLiteDBHelper.sdf.format(new Date()));
			
			return db.update(
				"watchlist",
				values,
				"id = "+targetId,
				null
			);
		} catch (Exception ex) {
			Log.e(TAG, "Error: updateWatchlistName", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Wrapper that opens the database without a transaction. The long it returns is the count of
	 * rows updated, not a row id.
	 */
	public static long updateWatchlist(Watchlist watchlist, boolean hasNewUpdate) {
		long updatedRowCount = -1;
		
		try {
			updatedRowCount = updateWatchlist(SQLiteDBHelper.getInstance().openDatabase(), watchlist, hasNewUpdate);
		} catch (Exception ex) {
			Log.e(TAG, "Error: updateWatchlist", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return updatedRowCount;
	}
	
	/**
	 * With hasNewUpdate false only last_check_on is written, leaving code, status and updated_date
	 * as stored. With true, those fields are also copied from the object. Rows are matched by the
	 * object's id, so an unknown id updates 0 rows.
	 */
	private static long updateWatchlist(SQLiteDatabase db, Watchlist watchlist, boolean hasNewUpdate) {
		Log.d(TAG, "updateWatchlist");	
		ContentValues values = new ContentValues();
		
		if(hasNewUpdate) {
			values.put("code", watchlist.getCode());
			values.put("status", watchlist.getStatus());
			values.put("status_date", watchlist.getStatusDate());
			values.put("status_time", watchlist.getStatusTime());
			values.put("status_location", watchlist.getStatusLocation());
			values.put("updated_date", watchlist.getUpdatedDate());
		}
		
		values.put("last_check_on", watchlist.getLastCheckedOn());
		
		return db.update(
			"watchlist",
			values,
			"id = "+watchlist.getId(),
			null
		);
	}
	
	/**
	 * Inserts a new watchlist row built from a history entry and its result list. The list needs
	 * at least one result, because an empty list throws on get(0) and surfaces as a
	 * RuntimeException.
	 */
	public static long saveWatchlist(TrackingHistory trackingHistory) {
		Log.d(TAG, "saveWatchlist");
		long newRowId = -1;
		
		try {
			String todayDate = SQLiteDBHelper.sdf.format(new Date());
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("name", trackingHistory.getName());
			values.put("code", trackingHistory.getCode());
			values.put("service", trackingHistory.getType());
			// Status comes from the second result when there are two or more and from the first
			// otherwise. For example, three results use get(1) and a single result uses get(0).
			values.put(
					"status", 
					trackingHistory.getResultList().size() > 1 ? 
						trackingHistory.getResultList().get(1).getStatus() : 
						trackingHistory.getResultList().get(0).getStatus());
			// Date, time and location follow only the two-or-more case and are stored as null for
			// a single result.
			values.put(
					"status_date", 
					trackingHistory.getResultList().size() > 1 ? 
						trackingHistory.getResultList().get(1).getStatusDate() : 
						null);
			values.put(
					"status_time", 
					trackingHistory.getResultList().size() > 1 ? 
						trackingHistory.getResultList().get(1).getStatusTime() : 
						null);
			values.put(
					"status_location", 
					trackingHistory.getResultList().size() > 1 ? 
						trackingHistory.getResultList().get(1).getStatusLocation() : 
						null);
			// updated_date and last_check_on share the one timestamp taken before the database was
			// opened.
			values.put("updated_date", todayDate);
			values.put("last_check_on", todayDate);
			
			newRowId = db.insert(
					   "watchlist",
					   null,
					   values
				   );
		} catch (Exception ex) {
			Log.e(TAG, "Error: saveWatchlist", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return newRowId;
	}
	
	/**
	 * Deletes by code plus service, so rows for the same code under another service are kept.
	 * Returns how many rows were removed.
	 */
	public static int deleteWatchlist(String trackNo, String type) {
		Log.d(TAG, "deleteWatchlist");
		int deletedRowCount = 0;
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();

			deletedRowCount = db.delete(
					"watchlist", 
					"code = ? and service = ?", 
					new String[] {trackNo, type}
				);
		} catch (Exception ex) {
			Log.e(TAG, "Error: deleteWatchlist", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return deletedRowCount;
	}
	
	/**
	 * The int id is concatenated into the WHERE clause. Returns the number of rows whose id
	 * matched.
	 */
	public static int deleteWatchlistById(int watchlistId) {
		Log.d(TAG, "deleteWatchlistById");
		int deletedRowCount = 0;
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			deletedRowCount = db.delete(
					"watchlist", 
					"id = "+watchlistId,
					null
				);
		} catch (Exception ex) {
			Log.e(TAG, "Error: deleteWatchlistById", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return deletedRowCount;
	}
	
	/**
	 * Counts rows by opening a cursor over all columns of every row and reading getCount.
	 */
	public static int getWatchListCount() {
		Log.d(TAG, "getWatchListCount");
		int rowCount = 0;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
				    "watchlist",  
				    null, 
				    null,
				    null,
				    null, 
				    null,
				    null
				);
			
			rowCount = cursor.getCount();
		} catch (Exception ex) {
			Log.e(TAG, "Error: getWatchListCount", ex);
			throw new RuntimeException(ex);
		} finally {
			
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return rowCount;
	}
	
	/**
	 * Inserts one result row with every field from the object, including count. Returns the new
	 * row id, or the -1 that insert gives on failure.
	 */
	public static long saveTrackingResult(TrackingResult trackingResult) {
		Log.d(TAG, "saveTrackingResult");
		long newRowId = -1;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("code", trackingResult.getCode());
			values.put("type", trackingResult.getType());
			values.put("status", trackingResult.getStatus());
			values.put("status_date", trackingResult.getStatusDate());
			values.put("status_time", trackingResult.getStatusTime());
			values.put("status_location", trackingResult.getStatusLocation());
			values.put("count", trackingResult.getCount());
			
			newRowId = db.insert(
					   "tracking_result",
					   null,
					   values
				   );
		} catch (Exception ex) {
			Log.e(TAG, "Error: saveTrackingResult", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return newRowId;
	}
	
	/**
	 * Exact match on all five fields. Android binds these arguments as strings and rejects a null
	 * one, so a null statusDate or statusTime raises an exception, rethrown as a RuntimeException,
	 * instead of matching a NULL column.
	 */
	public static TrackingResult findTrackingResult(String type, String code, String status, String statusDate, String statusTime) {
		Log.d(TAG, "findTrackingResult");
		TrackingResult trackingResult = null;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
					"tracking_result",
				    TRACKING_RESULT_PROJECTION, 
				    "type = ? and code = ? and status = ? and status_date = ? and status_time = ?", 
				    new String[]{type, code, status, statusDate, statusTime},
				    null,
				    null,
				    null
				);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				trackingResult = new TrackingResult(
						cursor.getInt(0),
				    	cursor.getString(1),
				    	cursor.getString(2),
				    	cursor.getString(3),
				    	cursor.getString(4),
				    	cursor.getString(5),
				    	cursor.getString(6),
				    	cursor.getInt(7)
					);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error: findTrackingResult", ex);
			throw new RuntimeException(ex);
		} finally {
			
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return trackingResult;
	}
	
	/**
	 * All results for a code and type, ordered by status_date descending, with ties broken by
	 * status_time descending.
	 */
	public static List<TrackingResult> findTrackingResults(String code, String type) {
		Log.d(TAG, "findTrackingResults");
		List<TrackingResult> trackingResults = new ArrayList<TrackingResult>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
				    "tracking_result",  
				    TRACKING_RESULT_PROJECTION, 
				    "code = ? and type = ?", 
				    new String[] {code, type}, 
				    null, 
				    null, 
				    "status_date desc, status_time desc"
				);
			
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TrackingResult trackingResult = new TrackingResult(
						cursor.getInt(0),
				    	cursor.getString(1),
				    	cursor.getString(2),
				    	cursor.getString(3),
				    	cursor.getString(4),
				    	cursor.getString(5),
				    	cursor.getString(6),
				    	cursor.getInt(7)
					);
				
				trackingResults.add(trackingResult);
				cursor.moveToNext();
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Error: findTrackingResults", ex);
			throw new RuntimeException(ex);
		} finally {
			
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return trackingResults;
	}
	
	/**
	 * Same filter and order as findTrackingResults but keeps only the first row. It returns the
	 * entry that list would have at index 0, or null if there are none.
	 */
	public static TrackingResult getLatestTrackingResult(String code, String type) {
		Log.d(TAG, "getLatestTrackingResult");
		TrackingResult result = null;
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			cursor = db.query(
					"tracking_result",
					TRACKING_RESULT_PROJECTION, 
				    "code = ? and type = ?", 
				    new String[] {code, type}, 
				    null, 
				    null, 
				    "status_date desc, status_time desc"
				);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = new TrackingResult(
						cursor.getInt(0),
				    	cursor.getString(1),
				    	cursor.getString(2),
				    	cursor.getString(3),
				    	cursor.getString(4),
				    	cursor.getString(5),
				    	cursor.getString(6),
				    	cursor.getInt(7)
					);
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Error: getLatestTrackingResult", ex);
			throw new RuntimeException(ex);
		} finally {
			
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			SQLiteDBHelper.getInstance().closeDatabase();
		}
		
		return result;
	}
	
	/**
	 * Sets count on the one row with this _id and returns the number of rows changed.
	 */
	public static int updateTrackingResultCount(Integer id, Integer count) {
		Log.d(TAG, "updateTrackingResultCount");		
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("count", count);
			
			return db.update(
				"tracking_result",
				values,
				"_id = "+id,
				null
			);
		} catch (Exception ex) {
			Log.e(TAG, "Error: updateTrackingResultCount", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Rewrites code on a single result row. Unlike updateTrackingCode, it touches neither
	 * watchlist nor tracking_history.
	 */
	public static int updateTrackingResultCode(Integer id, String code) {
		Log.d(TAG, "updateTrackingResultCode");		
		
		try {
			SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
			ContentValues values = new ContentValues();
			values.put("code", code);
			
			return db.update(
				"tracking_result",
				values,
				"_id = "+id,
				null
			);
		} catch (Exception ex) {
			Log.e(TAG, "Error: updateTrackingResultCode", ex);
			throw new RuntimeException(ex);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
	}
	
	/**
	 * Deletes one history row by _id and, only if exactly one row was removed, every
	 * tracking_result row for code and type, all in one transaction. Returns true only in that
	 * case; when no history row matched, the transaction still commits, nothing is deleted and
	 * false is returned.
	 */
	public static boolean deleteTrackingHistoryAndResult(int id, String code, String type) {
		Log.d(TAG, "deleteTrackingHistoryAndResult");
		boolean executed = false;
		SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
		
		try {
			db.beginTransaction();
			int historyTransactionCount = db.delete("tracking_history", "_id = "+id, null);
			
			if(historyTransactionCount == 1) {
				int resultTransactionCount = db.delete("tracking_result", "code = ? and type = ?", new String[]{code, type});
				Log.d(TAG, "TrackingResult delete count: " + resultTransactionCount);
				executed = true;
			}
			
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "Error: deleteTrackingHistoryAndResult", ex);
			throw new RuntimeException(ex);
		} finally {
			endTransactionAndDB(db);
		}
		
		return executed;
	}

	/**
	 * Opens the database and a transaction around the private delete and returns the number of
	 * rows removed.
	 */
	public static int deleteTrackingResults(String code, String type) {
		SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
		int count = 0;

		try {
			db.beginTransaction();
			count = deleteTrackingResults(db, code, type);
			Log.d(TAG, "TrackingResult delete count: "+count);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "Error: deleteTrackingResults", ex);
			throw new RuntimeException(ex);
		} finally {
			endTransactionAndDB(db);
		}

		return count;
	}
	
	/**
	 * Uses the caller's db and transaction and does no open or close. It must only be called
	 * between beginTransaction and endTransactionAndDB.
	 */
	private static int deleteTrackingResults(SQLiteDatabase db, String code, String type) {
		Log.d(TAG, "deleteTrackingResults");
		return db.delete("tracking_result", "code = ? and type = ?", new String[]{code, type});
	}
	
	/**
	 * Moves a tracking entry from oldCode to newCode in one transaction. The watchlist row, if
	 * any, gets the new code and a reset status, the history row gets code set to newCode, and the
	 * old results are deleted, so a failure in any step rolls back all three.
	 */
	public static void updateTrackingCode(Context context, String newCode, String oldCode, String type) {
		Log.d(TAG, "updateTrackingCode");
		// The watchlist is read before the transaction begins, through its own open/close pair.
		Watchlist watchlist = getWatchlist(oldCode, type);
		SQLiteDatabase db = SQLiteDBHelper.getInstance().openDatabase();
		
		try {
			db.beginTransaction();
			
			if(watchlist != null) {
				watchlist.setCode(newCode);
				// Status is set to the status_no_record string and date, time and location are
				// cleared, matching the removal of the old code's results below. Passing true
				// makes updateWatchlist write these fields along with the new code.
				watchlist.setStatus(context.getString(R.string.status_no_record));
				watchlist.setStatusDate(null);
				watchlist.setStatusTime(null);
				watchlist.setStatusLocation(null);
				updateWatchlist(db, watchlist, true);
			}

			// When no history row exists for oldCode, this inserts a new row under oldCode rather
			// than newCode.
			saveOrupdateTrackingHistory(db, oldCode, type, null, newCode);
			// Results stored under oldCode are deleted, not moved to newCode.
			deleteTrackingResults(db, oldCode, type);
			
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e(TAG, "Error: updateTrackingCode", ex);
			throw new RuntimeException(ex);
		} finally {
			endTransactionAndDB(db);
		}
	}
	
	/**
	 * endTransaction commits if setTransactionSuccessful was called on this transaction and rolls
	 * back otherwise. closeDatabase follows it to pair with the caller's openDatabase.
	 */
	private static void endTransactionAndDB(SQLiteDatabase db) {
		db.endTransaction();
		SQLiteDBHelper.getInstance().closeDatabase();
	}
}
