/*
 * Reads and writes single boolean and string values in the app's default SharedPreferences. Each
 * setter commits synchronously on the calling thread.
 */
package com.valrotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper {
	private SharedPreferences mPrefs;

	public PreferencesWrapper(Context pContext) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
	}

	public boolean getPreferenceBooleanValue(String key) {
		// A key that was never set reads as false.
		return mPrefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		// commit blocks until the write finishes, so a setter should not run where blocking
		// matters.
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public String getPreferenceStringValue(String key) {
		// A key that was never set reads as null, so callers must check for null.
		return mPrefs.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}
}
