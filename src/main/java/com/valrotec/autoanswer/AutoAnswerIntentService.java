/*
 * Accepts the currently ringing call through TelecomManager on the IntentService worker thread,
 * once per intent received.
 */
package com.valrotec.autoanswer;

import android.app.IntentService;
import android.content.Intent;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Answers the ringing callback.
 */
public class AutoAnswerIntentService extends IntentService {
	private static final String TAG = "AutoAnswerIntentService";

	public AutoAnswerIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			((TelecomManager) getSystemService(TELECOM_SERVICE)).acceptRingingCall();
		} catch (SecurityException e) {
			// Thrown when the app lacks the permission to answer calls; the call keeps ringing and
			// only a log line is left.
			Log.e(TAG, "acceptRingingCall refused", e);
		}
	}
}
