/*
 * Shows the welcome layout. The enter button starts YaloeActivity with a nested bundle under the
 * extra "key" that holds visit = 1, then finishes this screen so Back does not return to it.
 */
package com.valrotec.welecome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valrotec.YaloeActivity;
import com.mimi6141.R;

/**
 * First screen while no number is bound. "visit" 1 tells YaloeActivity to show the binding tip
 * instead of coming back here.
 */
public class WelcomeActivity extends Activity {

	private Button mBtnEnter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		mBtnEnter = (Button) findViewById(R.id.welcome_btn_enter);
		mBtnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle _Bundle = new Bundle();
				// The flag sits inside a Bundle stored as the extra "key", so the receiver has to
				// read that bundle first; it is not a plain int extra.
				_Bundle.putInt("visit", 1);
				Intent _Intent = new Intent(WelcomeActivity.this, YaloeActivity.class);
				_Intent.putExtra("key", _Bundle);
				startActivity(_Intent);
				finish();
			}
		});
	}
}
