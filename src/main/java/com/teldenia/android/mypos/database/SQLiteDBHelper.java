/*
 * Manages the app's one SQLite database. A single process-wide helper is created by
 * initializeInstance and fetched by getInstance, and openDatabase/closeDatabase keep a count of
 * callers so the first opens the writable connection and the last closes it. onCreate builds the
 * tracking history, tracking result and watchlist tables. onUpgrade runs cumulative steps keyed on
 * oldVersion, so an old database passes through every later step in order up to version 8. Several
 * steps read rows through cursors and write them back, and later steps rely on tables and columns
 * that earlier steps or onCreate made.
 */
package com.teldenia.android.mypos.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teldenia.android.mypos.database.entity.TrackingHistory;
import com.teldenia.android.mypos.database.entity.TrackingResult;
import com.teldenia.android.mypos.database.update.Version8;
import com.teldenia.android.mypos.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteDBHelper extends SQLiteOpenHelper {

    private static final String TAG = SQLiteDBHelper.class.getName();

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "pos.db";

    /**
     * The shared helper, set once by initializeInstance and never cleared; openDatabase calls
     * getWritableDatabase on it.
     */
    private static SQLiteDBHelper instance;
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            DateUtil.DEFAULT_LOCALE);

    /**
     * The type fragments start with a space so that, for example, "name" + TEXT_TYPE becomes "name
     * TEXT".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * _id INTEGER PRIMARY KEY gets an automatic value when an insert leaves it out, as the version
     * 2 reinsert does. IF NOT EXISTS lets onCreate run again inside onUpgrade without failing on
     * tables that already exist.
     */
    private static final String SQL_CREATE_HISTORY_ENTRIES =
            "CREATE TABLE IF NOT EXISTS tracking_history (" +
                    "_id INTEGER PRIMARY KEY" + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "code" + TEXT_TYPE + COMMA_SEP +
                    "type" + TEXT_TYPE + COMMA_SEP +
                    "date" + TEXT_TYPE +
                    " )";

    /**
     * Column names come from TrackingResult's constants, so renaming one there changes this schema
     * and the upgrade queries together.
     */
    private static final String SQL_CREATE_HISTORY_RESULT_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TrackingResult.TABLE_NAME + " (" +
                    TrackingResult.COLUMN_NAME_ENTRY_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_CODE + TEXT_TYPE + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_STATUS + TEXT_TYPE + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_STATUS_DATE + TEXT_TYPE + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_STATUS_TIME + TEXT_TYPE + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_STATUS_LOC + TEXT_TYPE + COMMA_SEP +
                    TrackingResult.COLUMN_NAME_COUNT + INTEGER_TYPE +
                    " )";

    /**
     * This table's key column is id, not _id, which is why the watchlist updates in onUpgrade
     * select on "id = ".
     */
    private static final String SQL_CREATE_WATCHLIST_ENTRIES =
            "CREATE TABLE IF NOT EXISTS watchlist (" +
                    "id INTEGER PRIMARY KEY" + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "code" + TEXT_TYPE + COMMA_SEP +
                    "service" + TEXT_TYPE + COMMA_SEP +
                    "status" + TEXT_TYPE + COMMA_SEP +
                    "updated_date" + TEXT_TYPE + COMMA_SEP +
                    "status_date" + TEXT_TYPE + COMMA_SEP +
                    "status_time" + TEXT_TYPE + COMMA_SEP +
                    "status_location" + TEXT_TYPE + COMMA_SEP +
                    "last_check_on" + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_HISTORY_ENTRIES =
            "DROP TABLE IF EXISTS tracking_history";

    private static final String SQL_DELETE_WATCHLIST_ENTRIES =
            "DROP TABLE IF EXISTS watchlist";

    /**
     * Only the first call uses its context; later calls return the existing helper and ignore the
     * argument.
     */
    public static synchronized SQLiteDBHelper initializeInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteDBHelper(context);
        }
        return instance;
    }

    /**
     * Must follow initializeInstance; until then it throws rather than returning null.
     */
    public static synchronized SQLiteDBHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException(SQLiteDBHelper.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; it is read and changed only
     * inside the synchronized methods.
     */
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    /**
     * Only the caller that raises the count to 1 opens the connection; the rest share it. Example:
     * A opens (1, opened), B opens (2, reused), A closes (1, still open), B closes (0, closed).
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Opening new database
            mDatabase = instance.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Each call must pair with one openDatabase. The counter is not clamped, so an unmatched call
     * shifts the count that later openers see.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // Closing database
            mDatabase.close();

        }
    }

    /**
     * Private, so instances come only from initializeInstance. Passing version 8 makes
     * SQLiteOpenHelper call onCreate for a new file, or onUpgrade when the stored version is
     * lower.
     */
    private SQLiteDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_HISTORY_ENTRIES);
        db.execSQL(SQL_CREATE_HISTORY_RESULT_ENTRIES);
        db.execSQL(SQL_CREATE_WATCHLIST_ENTRIES);
    }

    /**
     * SQLiteOpenHelper runs this in a transaction, so an exception that escapes rolls back every
     * step and the stored version stays unchanged. The steps are separate ifs rather than
     * else-ifs, so a version 1 database runs all seven steps in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TrackingHistory history;
        // For version 2
        // Get all records and reinsert the same
        // execute SQL_DELETE_HISTORY_ENTRIES
        // execute SQL_CREATE_HISTORY_ENTRIES for insertion
        if (oldVersion < 2) {
            // A version 1 table is read into memory before it is dropped, because the drop deletes
            // its rows. Columns are read by position 0 to 2, so this assumes the version 1 column
            // order.
            List<TrackingHistory> historyList = new ArrayList<>();
            Cursor dbCursor = db.query(
                    "tracking_history",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop does
            // not run.
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                history = new TrackingHistory(null, dbCursor.getString(0),
                        dbCursor.getString(1), dbCursor.getString(2), null);
                historyList.add(history);
                dbCursor.moveToNext();
            }
            dbCursor.close();
            db.execSQL(SQL_DELETE_HISTORY_ENTRIES);
            // Recreates tracking_history. Because onCreate builds the whole schema, this also
            // creates the other two tables in their current form, and tracking_history with its name
            // column, which the version 4 step therefore adds only to a version 2 or 3 table.
            onCreate(db);
            // Only code, type and date are copied back, so each row gets a new _id and a null
            // name.
            for (TrackingHistory historyObj : historyList) {
                ContentValues values = new ContentValues();
                values.put("code", historyObj.getCode());
                values.put("type", historyObj.getType());
                values.put("date", historyObj.getDate());
                // Insert the new row
                db.insert("tracking_history", null, values);
            }
        }
        // For version 3
        if (oldVersion < 3) {
            // For a version 1 database onCreate has already made this table, so IF NOT EXISTS
            // turns this into a no-op.
            db.execSQL(SQL_CREATE_WATCHLIST_ENTRIES);
        }
        // For version 4
        // Tracking result table created.
        // Tracking name column added to TrackingHistory
        if (oldVersion < 4) {
            String addColumnQuery = "ALTER TABLE tracking_history ADD COLUMN name" + TEXT_TYPE;
            // On a version 1 database the table was just rebuilt with a name column, so this ALTER
            // would fail with a duplicate column.
            if (oldVersion > 1) {
                db.execSQL(addColumnQuery);
            }
            // This creates the table for versions 2 and 3. At version 1 it already exists, and at
            // those versions it is made with the count column.
            db.execSQL(SQL_CREATE_HISTORY_RESULT_ENTRIES);
            Log.d(TAG, "SQL for version 4 executed.");
        }
        // For version 5, status dates are converted from 'dd-MMM-yyyy' to the DB date format
        if (oldVersion < 5) {
            // Only a version 4 table lacks count, since a table created by the step above already
            // has it.
            if (oldVersion == 4) {
                String addColumnQuery = "ALTER TABLE " + TrackingResult.TABLE_NAME + " ADD COLUMN " +
                        TrackingResult.COLUMN_NAME_COUNT + INTEGER_TYPE;
                db.execSQL(addColumnQuery);
            }
            // Update TrackingResult
            Cursor dbCursor = db.query(
                    TrackingResult.TABLE_NAME,
                    DatabaseUtil.TRACKING_RESULT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            String statusDate;
            Date dt;
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                try {
                    ContentValues contentValues = new ContentValues();
                    dt = DateUtil.parseDate(dbCursor.getString(4), "dd-MMM-yyyy");
                    statusDate = DateUtil.formatDBDate(dt);
                    contentValues.put(TrackingResult.COLUMN_NAME_STATUS_DATE, statusDate);
                    // The id is an int from the cursor, so concatenating it needs no argument
                    // placeholder.
                    String selection = TrackingResult.COLUMN_NAME_ENTRY_ID + " = " + dbCursor.getInt(0);
                    db.update(TrackingResult.TABLE_NAME, contentValues, selection, null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dbCursor.moveToNext();
            }
            dbCursor.close();
            // Update Watchlist
            dbCursor = db.query(
                    "watchlist",
                    DatabaseUtil.WATCHLIST_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                try {
                    ContentValues contentValues = new ContentValues();
                    Date statusDt = DateUtil.parseDate(dbCursor.getString(6),
                            "dd-MMM-yyyy");
                    statusDate = DateUtil.formatDBDate(statusDt);
                    contentValues.put("status_date", statusDate);
                    String selection = "id = " + dbCursor.getInt(0);
                    db.update("watchlist", contentValues, selection, null);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                dbCursor.moveToNext();
            }
            dbCursor.close();
            Log.d(TAG, "SQL update for version 5 executed.");
        }
        // For version 6, seconds are appended to the stored status times
        if (oldVersion < 6) {
            // Positions 0 and 5 are read as the id and the status time. Catching Exception means
            // any failure for one row, in the conversion or the update, is logged and that row
            // keeps its old value.
            Cursor dbCursor = db.query(
                    TrackingResult.TABLE_NAME,
                    DatabaseUtil.TRACKING_RESULT_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                try {
                    ContentValues contentValues = new ContentValues();
                    String statusTime = DateUtil.appendSecondOn24HDate(dbCursor.getString(5));
                    contentValues.put(TrackingResult.COLUMN_NAME_STATUS_TIME, statusTime);
                    String selection = TrackingResult.COLUMN_NAME_ENTRY_ID + " = " + dbCursor.getInt(0);
                    db.update(TrackingResult.TABLE_NAME, contentValues, selection, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error when converting TrackingResult time value", e);
                }
                dbCursor.moveToNext();
            }
            dbCursor.close();
            // Update Watchlist
            dbCursor = db.query(
                    "watchlist",
                    DatabaseUtil.WATCHLIST_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                try {
                    ContentValues contentValues = new ContentValues();
                    String statusTime = DateUtil.appendSecondOn24HDate(dbCursor.getString(7));
                    contentValues.put("status_time", statusTime);
                    String selection = "id = " + dbCursor.getInt(0);
                    db.update("watchlist", contentValues, selection, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error when converting Watchlist time value", e);
                }
                dbCursor.moveToNext();
            }
            dbCursor.close();
            Log.d(TAG, "SQL update for version 6 executed.");
        }
        // Update tracking_history table Name column with Watchlist data
        if (oldVersion < 7) {
            // Update tracking_history name
            Cursor dbCursor = db.query(
                    "watchlist",
                    DatabaseUtil.WATCHLIST_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                try {
                    Cursor historyCursor = db.query("tracking_history", DatabaseUtil.TRACKING_HISTORY_PROJECTION,
                            "code = ? and type = ?", new String[] {dbCursor.getString(2), dbCursor.getString(3)}, null, null, null);
                    // Only the first matching history row is taken. If two history rows share a
                    // code and type, only the first returned gets the name. The lookup cursor is
                    // closed before the update runs.
                    history = historyCursor.moveToFirst() ? new TrackingHistory(historyCursor.getInt(0), null, null, null, null) : null;
                    historyCursor.close();
                    if (history != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", dbCursor.getString(1));
                        String selection = "_id = "
                                + history.get_id();
                        db.update("tracking_history", contentValues, selection, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error when executing sql update version 7", e);
                }
                dbCursor.moveToNext();
            }
            dbCursor.close();
            Log.d(TAG, "SQL update for version 7 executed.");
        }
        // For version 8
        if (oldVersion < 8) {
            // The version 8 changes run through Version8 on the same database, inside this
            // upgrade's transaction.
            new Version8(db).init();
        }
    }

}
