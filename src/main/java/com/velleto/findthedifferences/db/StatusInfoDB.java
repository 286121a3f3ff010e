package com.velleto.findthedifferences.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stage results, written by DBHelper.setScore.
 */
public class StatusInfoDB {

	private DBHelper dbHelper;
	private SQLiteDatabase database;

	public StatusInfoDB(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void open() {
		// The handle is read-only, and open must run before getScore.
		database = dbHelper.getReadableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * A cursor already on the stage's row (updateDate, duration, errors), or an empty one.
	 */
	public Cursor getScore(int id) {
		Cursor cursor = database.query(DBHelper.TABLE_STATUS, null, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		// Callers check getCount before reading, because the cursor is empty when no result is
		// stored.
		cursor.moveToFirst();
		return cursor;
	}
}
