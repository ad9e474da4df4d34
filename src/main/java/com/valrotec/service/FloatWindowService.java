/*
 * While the service runs, it keeps a small icon pinned to the right middle of the screen above
 * other apps, and a tap on the icon opens YaloeActivity. The view is added in onCreate and removed
 * in onDestroy. If adding is refused, mFloatView is set to null and the service stops itself.
 */
package com.valrotec.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mimi6141.R;
import com.valrotec.YaloeActivity;

/**
 * Shows a small icon over other apps while running; a tap on it opens YaloeActivity.
 */
public class FloatWindowService extends Service {
	private static final String TAG = "FloatWindowService";
	private WindowManager mWindowManager;
	private ImageView mFloatView;

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		mFloatView = new ImageView(this);
		mFloatView.setImageResource(R.drawable.part_float);
		mFloatView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _Intent = new Intent(FloatWindowService.this, YaloeActivity.class);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(_Intent);
			}
		});
		// TYPE_PHONE draws above other apps, and FLAG_NOT_FOCUSABLE leaves keys and input focus
		// with the app underneath.
		WindowManager.LayoutParams _Params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		_Params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		try {
			mWindowManager.addView(mFloatView, _Params);
		} catch (RuntimeException e) {
			// Refused when the app may not draw over other apps.
			Log.e(TAG, "float window refused", e);
			// Nulling the view makes onDestroy skip removeView for a view that was never added.
			mFloatView = null;
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		if (mFloatView != null) {
			mWindowManager.removeView(mFloatView);
			mFloatView = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
