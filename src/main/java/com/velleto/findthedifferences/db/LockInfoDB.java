/*
 * Wraps the lock table. open must be called before any query or write, since it fetches the
 * database the other methods use, and close releases it through the helper. Rows carry an _id, a
 * level number and a locked flag, all built by values.
 */
package com.velleto.findthedifferences.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Lock state of each level: locked 1 means locked.
 */
public class LockInfoDB {

	private DBHelper dbHelper;
	private SQLiteDatabase database;

	public LockInfoDB(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * A cursor already on the level's row, or an empty one.
	 */
	public Cursor getLockInfoByLevel(int level) {
		// This query matches on the level column, while updateLockInfo matches on _id.
		Cursor cursor = database.query(DBHelper.TABLE_LOCK, null, "level = ?",
				new String[] { String.valueOf(level) }, null, null, null);
		// moveToFirst lets callers read the row at once; on no match, getCount is 0.
		cursor.moveToFirst();
		return cursor;
	}

	public void createLockInfo(int id, int level, int locked) {
		database.insert(DBHelper.TABLE_LOCK, null, values(id, level, locked));
	}

	public void updateLockInfo(int id, int level, int locked) {
		database.update(DBHelper.TABLE_LOCK, values(id, level, locked), "_id = ?",
				new String[] { String.valueOf(id) });
	}

	private ContentValues values(int id, int level, int locked) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("level", level);
		values.put("locked", locked);
		return values;
	}
}
