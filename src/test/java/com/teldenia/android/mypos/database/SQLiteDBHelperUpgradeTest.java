package com.teldenia.android.mypos.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldenia.android.mypos.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * pos.db as an older version left it, opened as the app opens it. Versions 1, 2 and 4 each run a step no other
 * version runs (history rebuilt, watchlist created, count added). 3 takes 2's path without creating the watchlist,
 * and 5, 6 and 7 join 4's path at a later step with their rows already in the form the earlier steps leave.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteDBHelperUpgradeTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.resetDatabase();
	}

	/** The rebuilt history already has name, so the version 4 step must not add it again. */
	@Test
	public void fromVersion1() {
		upgradeFrom(1);
	}

	@Test
	public void fromVersion2() {
		upgradeFrom(2);
	}

	/** Dates, times, names copied from the watchlist, count column, EXP/RD to POSMY. */
	@Test
	public void fromVersion4() {
		upgradeFrom(4);
	}

	private void upgradeFrom(int v) {
		write(v);
		SQLiteDatabase db = SQLiteDBHelper.initializeInstance(context).openDatabase();
		try {
			assertEquals(8, db.getVersion());
			assertRows(db, "SELECT _id IS NOT NULL, type, name FROM tracking_history", "1", "POSMY", v > 2 ? "Shoes" : null);
			String[] converted = { "POSMY", "2017-01-05", "09:30:00" };
			assertRows(db, "SELECT service, status_date, status_time FROM watchlist", v > 2 ? converted : new String[0]);
			List<String> result = new ArrayList<>(Arrays.asList(converted));
			result.add(null);
			assertRows(db, "SELECT type, status_date, status_time, count FROM tracking_result",
					v > 3 ? result.toArray(new String[0]) : new String[0]);
		} finally {
			SQLiteDBHelper.getInstance().closeDatabase();
		}
	}

	/** One history row; from 3 a watchlist row, from 4 a result row without count; dates dd-MMM-yyyy, times HH:mm. */
	private void write(int v) {
		File file = context.getDatabasePath("pos.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE tracking_history (" + (v > 1 ? "_id INTEGER PRIMARY KEY, " : "")
				+ "code TEXT, type TEXT, date TEXT" + (v > 3 ? ", name TEXT" : "") + ")");
		db.execSQL("INSERT INTO tracking_history (code, type, date) VALUES ('EP1', 'EXP', '2017-01-04 10:00:00')");
		if (v > 2) {
			db.execSQL("CREATE TABLE watchlist (id INTEGER PRIMARY KEY, name TEXT, code TEXT, service TEXT, status TEXT,"
					+ " updated_date TEXT, status_date TEXT, status_time TEXT, status_location TEXT, last_check_on TEXT)");
			db.execSQL("INSERT INTO watchlist (name, code, service, status_date, status_time)"
					+ " VALUES ('Shoes', 'EP1', 'EXP', '05-Jan-2017', '09:30')");
		}
		if (v > 3) {
			db.execSQL("CREATE TABLE tracking_result (_id INTEGER PRIMARY KEY, code TEXT, type TEXT, status TEXT,"
					+ " status_date TEXT, status_time TEXT, status_location TEXT)");
			db.execSQL("INSERT INTO tracking_result (code, type, status, status_date, status_time)"
					+ " VALUES ('EP1', 'RD', 'Delivered', '05-Jan-2017', '09:30')");
		}
		db.setVersion(v);
		db.close();
	}

	private static void assertRows(SQLiteDatabase db, String sql, String... expected) {
		List<String> actual = new ArrayList<>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				actual.add(c.getString(i));
			}
		}
		c.close();
		assertEquals(Arrays.asList(expected), actual);
	}
}
