/*
 * Constants only: the content URI and column names that SMSObserver passes to
 * ContentResolver.query, where DATE orders the rows and TYPE filters them.
 */
package com.valrotec.sms;

import android.net.Uri;

/**
 * The phone's SMS provider and the columns SMSObserver reads.
 */
public class SMS {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
	public static final String _ID = "_id";
	public static final String ADDRESS = "address";
	public static final String BODY = "body";
	public static final String DATE = "date";
	/** 1 is a received message. */
	public static final String TYPE = "type";
}
