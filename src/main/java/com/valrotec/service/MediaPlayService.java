/*
 * Loops one raw tone for the whole life of a started service. onCreate starts it and onDestroy
 * stops and releases it, so callers control the tone only by starting and stopping the service.
 */
package com.valrotec.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.mimi6141.R;

/**
 * Plays the waiting tone in a loop while CallWaitActivity waits for the callback.
 */
public class MediaPlayService extends Service {
	private MediaPlayer mMediaPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		// create returns null when the tone cannot be prepared; then the wait is silent.
		mMediaPlayer = MediaPlayer.create(this, R.raw.wait_tone);
		if (mMediaPlayer != null) {
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
	}

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Clearing the field makes a second onDestroy skip the block instead of stopping a
			// released player.
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding yields no interface, so the tone is controlled only through startService and
		// stopService.
		return null;
	}
}
