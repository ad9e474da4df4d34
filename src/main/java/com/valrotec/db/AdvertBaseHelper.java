/*
 * SQLite helper for the "advert" table, where each row holds a type, the image bytes and the link
 * opened on tap. GetAdertService replaces one type's rows through deleteByType and insert, and
 * readers fetch them with queryByType.
 */
package com.valrotec.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Advert images by type (9 dial screen, 1 call screen), each with the link a tap opens.
 */
public class AdvertBaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "advert";

	public AdvertBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, bitmap BLOB, bitmap_link TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the stored adverts, and they stay empty until the next fetch.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public Cursor queryByType(int type) {
		// Ordering by _id returns the adverts of one type in the order they were inserted.
		return getReadableDatabase().query(TABLE, null, "type=?",
				new String[] { String.valueOf(type) }, null, null, "_id");
	}

	/**
	 * Removes every row of the type; the caller refills it with insert.
	 */
	public void deleteByType(int type) {
		getWritableDatabase().delete(TABLE, "type=?", new String[] { String.valueOf(type) });
	}

	/**
	 * Nothing here stops duplicates; repeated inserts of the same type add more rows.
	 */
	public void insert(int type, byte[] bitmap, String link) {
		ContentValues _Values = new ContentValues();
		_Values.put("type", type);
		_Values.put("bitmap", bitmap);
		_Values.put("bitmap_link", link);
		getWritableDatabase().insert(TABLE, null, _Values);
	}
}
