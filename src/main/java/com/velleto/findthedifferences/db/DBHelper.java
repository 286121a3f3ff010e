/*
 * Creates the SQLite database with a lock table and a results table, and offers a static write of
 * a level's result. onCreate runs only when the database does not yet exist, so both tables are
 * made together. LockInfoDB and StatusInfoDB each hold their own DBHelper and use the table names
 * declared here.
 */
package com.velleto.findthedifferences.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: level locks and stage results.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "findthedifferences.db";
	private static final int DATABASE_VERSION = 1;
	static final String TABLE_LOCK = "lockinfo";
	static final String TABLE_STATUS = "statusinfo";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables are keyed by _id; PlayActivity uses the level number minus one as that id
		// for results and for lock rows.
		db.execSQL("CREATE TABLE " + TABLE_LOCK + " (_id INTEGER PRIMARY KEY, level INTEGER, locked INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_STATUS + " (_id INTEGER PRIMARY KEY, updateDate TEXT, duration INTEGER, errors INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a stage's result under that id, replacing an older one.
	 */
	public static void setScore(Context context, int id, String date, int duration, int errors) {
		DBHelper helper = new DBHelper(context);
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("updateDate", date);
		values.put("duration", duration);
		values.put("errors", errors);
		// CONFLICT_REPLACE turns a second write for the same _id into a replacement, so each level
		// keeps one result row.
		helper.getWritableDatabase().insertWithOnConflict(TABLE_STATUS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		// A helper is created and closed for every call.
		helper.close();
	}
}
