/*
 * Loads one click sample into a SoundPool of at most four streams when constructed. Each play call
 * replays that sample at full volume on both channels and at normal rate.
 */
package com.valrotec.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.mimi6141.R;

/**
 * Dial pad key clicks. Every key id (0-11) shares the one click sound.
 */
public class PlaySoundPool {
	private SoundPool mSoundPool;
	private int mClickId;

	public PlaySoundPool(Context context) {
		mSoundPool = new SoundPool(4, AudioManager.STREAM_SYSTEM, 0);
		mClickId = mSoundPool.load(context, R.raw.key_click, 1);
	}

	public void play(int soundId, int loop) {
		// soundId is not used. loop goes straight to SoundPool, where 0 plays the sample once and
		// -1 repeats it until stopped.
		mSoundPool.play(mClickId, 1, 1, 0, loop, 1);
	}
}
