/*
 * Deletes call-log rows for one number, or all of them, through the content resolver.
 */
package com.valrotec;

import android.content.Context;
import android.provider.CallLog;

/**
 * Call log deletion for DialActivity's context menu.
 */
public class PhoneUtilsFunction {

	// Matches a call-log number as DialActivity lists it, with dashes and spaces dropped.
	static final String NUMBER_SELECTION = "replace(replace(" + CallLog.Calls.NUMBER + ", '-', ''), ' ', '')=?";

	/**
	 * Returns true whenever delete does not throw, even if no row matched; false means an
	 * exception was caught and printed.
	 */
	public static boolean deleteCallLogByNumber(Context context, String number) {
		try {
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, NUMBER_SELECTION, new String[] { number });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean clearCallLog(Context context) {
		try {
			// With a null selection, every call-log row is deleted.
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
