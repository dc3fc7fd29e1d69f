/*
 * Stores string values under string keys in one SQLite table, opened for writing when an instance
 * is built and kept open until close. updateData looks the key up with getData first, then either
 * issues an SQL UPDATE or falls back to insertData. The write methods are synchronized on the
 * instance and the reads are not. DatabaseHelper creates the two-column table when the database
 * file is first created.
 */
package com.evvolia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MxGameDB {
	private static final String TAG = "MxGameDB";
	private static final boolean DEBUG_ON = false;
	private static final String DATABASE_NAME = "MxGameDB.db";
	private static final int DATABASE_VERSION = 1;

	private static final String DB_TABLE_NAME = "mxgamedata";
	static final String DB_KEY_COL   = "dataKey";
	static final String DB_VALUE_COL = "dataValue";
	
	private static final String DB_COLUMNS[] = new String[] {
		DB_KEY_COL,
		DB_VALUE_COL,
	};

	private SQLiteDatabase mDb;

	private DatabaseHelper mDatabaseHelper;

	public MxGameDB(Context context) {
		mDatabaseHelper = new DatabaseHelper(context, DATABASE_NAME);
		byte[] bytes = {'&','L','.', 0x12, 0x0A};
		
		// The first call creates the database file and runs DatabaseHelper.onCreate, and it throws
		// if the database cannot be opened for writing.
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close()
	{
		mDatabaseHelper.close();
	}
	
	public synchronized void insertData(String packageName, String saveContent) {
		ContentValues cv = new ContentValues();
		cv.put(DB_KEY_COL, packageName);
		cv.put(DB_VALUE_COL, saveContent);
		// The table has no key constraint, so inserting an existing key adds a second row instead
		// of replacing the first.
		mDb.insert(DB_TABLE_NAME, null, cv);
	}
	
	public synchronized void updateData(String packageName, String saveContent) {
		String strData = getData(packageName);
		// UPDATE is used only when getData found exactly one row for the key, and otherwise a new
		// row is inserted.
		if (strData != null){
			ContentValues cv = new ContentValues();
			cv.put(DB_VALUE_COL, saveContent);
			mDb.update(DB_TABLE_NAME, cv, DB_KEY_COL+"=?", new String[] { packageName });
		}else{
			insertData(packageName, saveContent);
		}
	}
	
	public synchronized void removeData(String packageName) {
		mDb.delete(DB_TABLE_NAME, DB_KEY_COL + "=?", new String[] { packageName });
	}
	
	public String getData(String packageName) {
		String recvData = null;
		
		Cursor cursor =  mDb.query(DB_TABLE_NAME, DB_COLUMNS, DB_KEY_COL+"=?", new String[] { packageName }, null, null, null, null);
		cursor.moveToFirst();
		// Only a single match yields a value, so zero or duplicate matches both return null. Index
		// 1 is dataValue, following the order of DB_COLUMNS.
		if (cursor.getCount() != 0 && cursor.getCount() == 1){
			recvData = cursor.getString(1);
		}
		cursor.close();
		return recvData;
	}
	
	public Cursor queryOrder() {
		// The limit "1" returns at most one row, and the caller owns the cursor and must close it.
		return mDb.query(DB_TABLE_NAME, DB_COLUMNS, null, null, null, null, null, "1");
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			createDataTable(db);
		}

		public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
			// Any upgrade to a version other than 1 drops the table and every stored row before
			// recreating it.
			if ( newV  != 1) {
				db.execSQL("DROP TABLE IF EXISTS "+DB_TABLE_NAME);
				createDataTable(db);
			}
		}

		private void createDataTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE "+DB_TABLE_NAME+"("+
					DB_KEY_COL+" TEXT, "+
					DB_VALUE_COL+" TEXT) ");
		}
	}
}
