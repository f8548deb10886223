/*
 * Stores conversion records in one SQLite table with one row per item, keyed by a text id, and
 * offers insert, update, delete and fetch operations on it. Every data method uses mDb, so open()
 * or open(boolean) must run first, and close() drops both the helper and the handle. Both fetch
 * methods return a cursor already on its first row, or null when nothing matches, and the caller
 * must close any cursor it receives. createDownloadedItem calls fetchDownloaded(id) first, so it
 * does not insert an id that is already stored.
 */
package com.DaltaNo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {

	/**
	 * Each *_NUM constant is the column index of its key in the projection of fetchDownloaded().
	 * It is also the column's position in the create statement, which fetchDownloaded(id) relies
	 * on because it selects all columns.
	 */
	public static final String KEY_CONVERT_ID = "_id";
	public static final int KEY_CONVERT_ID_NUM= 0;
	public static final String KEY_CONVERT_TITLE = "convert_title";
	public static final int KEY_CONVERT_TITLE_NUM= 1;
	public static final String KEY_CONVERT_TOTAL_SIZE = "convert_total_size";
	public static final int KEY_CONVERT_TOTAL_SIZE_NUM= 2;
	public static final String KEY_CONVERT_DOWNLOADED_SIZE = "convert_downloaded_size";
	public static final int KEY_CONVERT_DOWNLOADED_SIZE_NUM= 3;
	public static final String KEY_CONVERT_URL = "convert_url";
	public static final int KEY_CONVERT_URL_NUM= 4;
	public static final String KEY_CONVERT_SAVE_PATH = "convert_path";
	public static final int KEY_CONVERT_SAVE_PATH_NUM= 5;
	public static final String KEY_CONVERT_DOWNLOAD_TIME = "convert_time";
	public static final int KEY_CONVERT_DOWNLOAD_TIME_NUM= 6;
	public static final String KEY_CONVERT_STATE = "convert_state";
	public static final int KEY_CONVERT_STATE_NUM= 7;
	public static final String KEY_CONVERT_EXTRA = "convert_extra";
	public static final int KEY_CONVERT_EXTRA_NUM= 8;
	
	
	private static String TAG = "DbAdapter";

	private static final String DATABASE_NAME = "DaltaNo";
	private static final String CONVERT_DB_TABLE = "convert";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The text primary key rejects a second row with the same id. Defaults apply only to columns
	 * left out of an insert. The insert and update methods set every column they touch, so a null
	 * argument stores NULL rather than the default.
	 */
	private static final String CONVERT_DB_CREATE = 
					"create table " + CONVERT_DB_TABLE + " (" 
					+ KEY_CONVERT_ID + " text primary key, " 
					+ KEY_CONVERT_TITLE + " text default '', " 
					+ KEY_CONVERT_TOTAL_SIZE + " bigint default 0, "
					+ KEY_CONVERT_DOWNLOADED_SIZE + " bigint default 0, "
					+ KEY_CONVERT_URL + " text default '', "
					+ KEY_CONVERT_SAVE_PATH + " text default '', "
					+ KEY_CONVERT_DOWNLOAD_TIME + " date default CURRENT_DATE, "
					+ KEY_CONVERT_STATE + " int default 0, "
					+ KEY_CONVERT_EXTRA + " text default '' "
				    + ");";

	
	/**
	 * Runs CONVERT_DB_CREATE only when the database file is first created.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CONVERT_DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			return;
		}
	}

	private final Context context;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	public DbAdapter(Context _context) {
		context = _context;
		mDbHelper = null;
		mDb = null;
	}

	/**
	 * Wraps open(false) and turns its exceptions into a false result instead of throwing them. If
	 * a handle is already open, it returns true without doing anything else.
	 */
	public boolean open() {
		boolean bRet = true;
		try {
			open(false);
		} catch (SQLiteException e) {
			e.printStackTrace();
			bRet = false;
		} catch (SQLException e) {
			e.printStackTrace();
			bRet = false;
		}
		// If opening failed, mDb is still null. The helper is closed and cleared so that the next
		// call builds a new helper, because open(boolean) skips all work while mDbHelper is set.
		if (mDb == null) {
			if (mDbHelper != null) {
				mDbHelper.close();
			}
			mDbHelper = null;
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Acts only when no helper exists. Later calls return this unchanged, so switching between
	 * read-only and writable needs close() first. The get*Database calls can throw
	 * SQLiteException.
	 */
	public DbAdapter open(boolean readOnly) throws SQLException {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(context);
			
			if (readOnly)
				mDb = mDbHelper.getReadableDatabase();
			else
				mDb = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Clears the database too, so call open() again before any further query.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
		mDb = null;
	}

	/**
	 * Returns 0 when the id already exists, -1 when insert fails, and otherwise the new row id.
	 * For example, calling it twice with "a" returns a row id and then 0.
	 */
	public long createDownloadedItem(String download_id, String download_title, long download_total_size, 
			long download_downloaded_size, String download_url, String download_path, String download_time, 
			int download_state, String download_extra) {
		long lRet = 0;
		// A non-null cursor means the id is taken. It is closed in the else branch because nothing
		// else holds it.
		Cursor c = fetchDownloaded(download_id);
		if (c == null) {
			ContentValues vals = new ContentValues();
			vals.put(KEY_CONVERT_ID, download_id);
			vals.put(KEY_CONVERT_TITLE, download_title);
			vals.put(KEY_CONVERT_TOTAL_SIZE, download_total_size);
			vals.put(KEY_CONVERT_DOWNLOADED_SIZE, download_downloaded_size);
			vals.put(KEY_CONVERT_URL, download_url);
			vals.put(KEY_CONVERT_SAVE_PATH, download_path);
			vals.put(KEY_CONVERT_DOWNLOAD_TIME, download_time);
			vals.put(KEY_CONVERT_STATE, download_state);
			vals.put(KEY_CONVERT_EXTRA, download_extra);
			lRet = mDb.insert(CONVERT_DB_TABLE, null, vals);
		}
		else {
			c.close();
		}
		return lRet;
	}

	/**
	 * Overwrites every column except the id. It returns true only if at least one row matched, and
	 * an id that is not present yields false with no insert. A SQLiteException is caught and also
	 * yields false.
	 */
	public boolean updateDownloadedItem(String download_id, String download_title, long download_total_size, 
			long download_downloaded_size, String download_url, String download_path, String download_time, 
			int download_state, String download_extra) {
		boolean bRet = false;
		ContentValues vals = new ContentValues();
		vals.put(KEY_CONVERT_TITLE, download_title);
		vals.put(KEY_CONVERT_TOTAL_SIZE, download_total_size);
		vals.put(KEY_CONVERT_DOWNLOADED_SIZE, download_downloaded_size);
		vals.put(KEY_CONVERT_URL, download_url);
		vals.put(KEY_CONVERT_SAVE_PATH, download_path);
		vals.put(KEY_CONVERT_DOWNLOAD_TIME, download_time);
		vals.put(KEY_CONVERT_STATE, download_state);
		vals.put(KEY_CONVERT_EXTRA, download_extra);
		int num = 0;
		try {
			// String.valueOf on a null id gives the text "null", so a null id matches only a row
			// whose id is that string.
			num = mDb.update(CONVERT_DB_TABLE, vals, KEY_CONVERT_ID+"=?", new String[] {String.valueOf(download_id)});
			if (num > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		return bRet;
	}	
	
	/**
	 * Writes only the two size columns. Unlike updateDownloadedItem, it does not catch
	 * SQLiteException, so that exception reaches the caller.
	 */
	public boolean updateDownloadedItemProgress(String download_id, long download_total_size, long download_downloaded_size) {
		boolean bRet = false;
		ContentValues vals = new ContentValues();
		vals.put(KEY_CONVERT_TOTAL_SIZE, download_total_size);
		vals.put(KEY_CONVERT_DOWNLOADED_SIZE, download_downloaded_size);
		int num = mDb.update(CONVERT_DB_TABLE, vals, KEY_CONVERT_ID+"=?", new String[] {String.valueOf(download_id)});
		if (num > 0) {
			bRet = true;
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Returns true only if a row was removed. A missing id or a SQLiteException gives false.
	 */
	public boolean deleteDownloadedItem(String download_id) {
		boolean bRet = false;
		int num = 0;
		try {
			num = mDb.delete(CONVERT_DB_TABLE, KEY_CONVERT_ID+"=?", new String[] {String.valueOf(download_id)});
			if (num > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Removes every row. It returns false when the table was already empty.
	 */
	public boolean deleteAllDownloadedItem() {
		return mDb.delete(CONVERT_DB_TABLE, null, null) > 0;
	}
	
	/**
	 * Returns all rows with columns in *_NUM order. The cursor is already on the first row, so the
	 * caller reads it before calling moveToNext. An empty table gives null.
	 */
	public Cursor fetchDownloaded() throws SQLException {
		Cursor mCursor = null;
		boolean bRet = false;
		String[] columns = new String[] 
				{KEY_CONVERT_ID, KEY_CONVERT_TITLE, KEY_CONVERT_TOTAL_SIZE, KEY_CONVERT_DOWNLOADED_SIZE, 
				KEY_CONVERT_URL, KEY_CONVERT_SAVE_PATH, KEY_CONVERT_DOWNLOAD_TIME, KEY_CONVERT_STATE,
				KEY_CONVERT_EXTRA};
		mCursor = mDb.query(CONVERT_DB_TABLE, columns, 
				null, 
				null, null, null, null);
		if (mCursor != null)
			bRet = mCursor.moveToFirst();
		if (!bRet) {
			if (mCursor != null)
				mCursor.close();
			mCursor = null;
		}
		return mCursor;
	}
	/**
	 * The null projection selects every column in table order. As with the other fetch method, no
	 * match gives null rather than an empty cursor.
	 */
	public Cursor fetchDownloaded(String download_id) throws SQLException {
		Cursor mCursor = null;
		boolean bRet = false;
		mCursor = mDb.query(CONVERT_DB_TABLE, null, 
				KEY_CONVERT_ID+"=?", 
				new String[] {String.valueOf(download_id)}, null, null, null, null);
		if (mCursor != null)
			bRet = mCursor.moveToFirst();
		if (!bRet) {
			if (mCursor != null)
				mCursor.close();
			mCursor = null;
		}
		return mCursor;
	}
}
