// Stand-in of the phone's own content providers (call log, contacts' phone numbers, SMS), which the
// Robolectric host lacks: one SQLite-backed provider registered for the three authorities.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	// content://call_log/calls, content://com.android.contacts/data/phones, content://sms[/inbox]
	public static void register() {
		Robolectric.buildContentProvider(PhoneProvider.class).create("call_log;com.android.contacts;sms");
	}

	@Override
	public boolean onCreate() {
		// In memory only: each run starts with no calls, contacts or messages, unlike the device's
		// providers, which keep them.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
		// Only these columns exist, so a projection naming another column of Android's contacts
		// data throws here.
		mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT,"
				+ " sort_key TEXT, photo_id INTEGER, contact_id INTEGER)");
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER,"
				+ " type INTEGER, read INTEGER DEFAULT 0)");
		return true;
	}

	private static String table(Uri uri) {
		switch (uri.getAuthority()) {
		case "call_log":
			return "calls";
		case "com.android.contacts":
			return "phones";
		default:
			return "sms";
		}
	}

	private static boolean isInbox(Uri uri) {
		return uri.getPathSegments().contains("inbox");
	}

	private static boolean isRow(Uri uri) {
		String _Last = uri.getLastPathSegment();
		return _Last != null && TextUtils.isDigitsOnly(_Last);
	}

	// The caller's selection, narrowed to the inbox (type 1) or to one row when the URI names them.
	private static String where(Uri uri, String selection) {
		List<String> _Parts = new ArrayList<>();
		if (!TextUtils.isEmpty(selection))
			_Parts.add("(" + selection + ")");
		if (isInbox(uri))
			_Parts.add("type = 1");
		if (isRow(uri))
			_Parts.add("_id = ?");
		return _Parts.isEmpty() ? null : TextUtils.join(" AND ", _Parts);
	}

	private static String[] args(Uri uri, String[] args) {
		if (!isRow(uri))
			return args;
		List<String> _Args = new ArrayList<>(args == null ? List.of() : Arrays.asList(args));
		_Args.add(uri.getLastPathSegment());
		return _Args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unlike Android's own providers, no read or write permission is checked.
		Cursor _Cursor = mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		_Cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return _Cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues _Values = new ContentValues(values);
		if (isInbox(uri) && !_Values.containsKey("type"))
			_Values.put("type", 1);
		long _Id = mDb.insert(table(uri), null, _Values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, _Id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int _Count = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return _Count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int _Count = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return _Count;
	}

	@Override
	public String getType(Uri uri) {
		// Always null, unlike Android's providers, which give their URIs' MIME types.
		return null;
	}
}
