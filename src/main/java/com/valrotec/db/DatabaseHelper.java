/*
 * SQLite helper for the "msg" table, which holds a server text with its version, keyed by type.
 * Callers use getCursor to see whether a type has a row, then call update or insert, so that each
 * type keeps one row. insert itself does not check for an existing row.
 */
package com.valrotec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Texts fetched from the server, one row per type: 4 help, 5 about, 6 notice, 9 rolling text,
 * 10 share text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "msg";

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, version TEXT, string TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops all stored texts; they come back only when fetched again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public Cursor getCursor(int type) {
		// Returns all columns of every row of the type; an empty cursor means the type has not
		// been stored yet.
		return getReadableDatabase().query(TABLE, null, "type=?",
				new String[] { String.valueOf(type) }, null, null, null);
	}

	/**
	 * Adds a new row even if the type already exists; check getCursor first to keep one row per
	 * type.
	 */
	public void insert(int type, String version, String string) {
		ContentValues _Values = new ContentValues();
		_Values.put("type", type);
		_Values.put("version", version);
		_Values.put("string", string);
		getWritableDatabase().insert(TABLE, null, _Values);
	}

	/**
	 * Changes every row of the type; if there is none, nothing is written, and the new text is
	 * lost.
	 */
	public void update(int type, String version, String string) {
		ContentValues _Values = new ContentValues();
		_Values.put("version", version);
		_Values.put("string", string);
		getWritableDatabase().update(TABLE, _Values, "type=?", new String[] { String.valueOf(type) });
	}
}
