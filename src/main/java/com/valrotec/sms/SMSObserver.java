/*
 * Runs as a ContentObserver and queries the provider again on every change notification. It keeps
 * no record of what it has already reported, so a later change that leaves the same newest message
 * in place reports that message again. The one handler passed in both decides where onChange runs
 * and receives the result. setMatch can replace the number and the code between notifications.
 */
package com.valrotec.sms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.valrotec.Common;

/**
 * Watches the SMS provider for the verification message. On each change it reads the newest
 * received message and, when it comes from the watched number and holds the code, sends the
 * handler a Message whose obj is that MessageItem. Nothing matches while the code is empty.
 */
public class SMSObserver extends ContentObserver {
	private ContentResolver mResolver;
	private Handler mHandler;
	private String mPhoneNumber;
	private String mCode;

	public SMSObserver(ContentResolver resolver, Handler handler, String phoneNumber, String code) {
		// The handler given to super chooses the thread onChange runs on; the same handler later
		// gets the match.
		super(handler);
		mResolver = resolver;
		mHandler = handler;
		setMatch(phoneNumber, code);
	}

	/**
	 * The number the message must come from and the text it must hold.
	 */
	public void setMatch(String phoneNumber, String code) {
		// The stored number and every sender address pass through the same
		// Common.analysePhoneNumber call, so both sides compare in the same form.
		mPhoneNumber = Common.analysePhoneNumber(phoneNumber);
		mCode = code == null ? "" : code;
	}

	@Override
	public void onChange(boolean selfChange) {
		// An empty code is contained in every body, so the query is skipped entirely rather than
		// matching any message.
		if (mCode.length() == 0) {
			return;
		}
		// Only rows of type 1 are read, newest date first. The projection order fixes the column
		// indexes 0, 1 and 2 read below.
		Cursor _Cursor = mResolver.query(SMS.CONTENT_URI,
				new String[] { SMS._ID, SMS.ADDRESS, SMS.BODY },
				SMS.TYPE + "=?", new String[] { "1" }, SMS.DATE + " DESC");
		if (_Cursor == null) {
			return;
		}
		// Only the newest received message is checked; an older matching message is ignored.
		if (_Cursor.moveToFirst()) {
			String _Address = _Cursor.getString(1);
			String _Body = _Cursor.getString(2);
			if (_Body != null && _Body.contains(mCode)
					&& Common.analysePhoneNumber(_Address).equals(mPhoneNumber)) {
				MessageItem _Item = new MessageItem();
				_Item.setId(_Cursor.getLong(0));
				// The Message has what 0 and the item as obj.
				mHandler.obtainMessage(0, _Item).sendToTarget();
			}
		}
		// The cursor is closed on both the match and the no-match path; the early return above
		// happens only when there is no cursor to close.
		_Cursor.close();
	}
}
