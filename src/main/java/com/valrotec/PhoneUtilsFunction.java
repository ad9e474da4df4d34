package com.valrotec;

import android.content.Context;
import android.provider.CallLog;

/**
 * Call log deletion for DialActivity's context menu.
 */
public class PhoneUtilsFunction {

	public static boolean deleteCallLogByNumber(Context context, String number) {
		try {
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number=?", new String[] { number });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean clearCallLog(Context context) {
		try {
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
