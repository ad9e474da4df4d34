/*
 * Shows the name and number that the calling screen left in Common.iCallName and
 * Common.iCallNumber, and starts a call to that number. The static submitCall is also used by
 * CallLogDetail. It blocks calling until the user's own phone number is bound, then opens
 * CallWaitActivity, which gets the number only through Common.iCallNumber.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mimi6141.R;

/**
 * Shows Common.iCallName and Common.iCallNumber, set by the caller, and calls that number.
 */
public class ContactDetail extends Activity {

	private TextView mTitleView;
	private TextView mNameView;
	private TextView mNumberView;
	private Button mBtnBack;
	private Button mBtnCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.scr_contact_title);

		mBtnBack = (Button) findViewById(R.id.title_btn1);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setText(R.string.app_back_tip);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mNameView = (TextView) findViewById(R.id.contact_name);
		// The fields are read only here, so a change to them after the screen opens is not shown.
		mNameView.setText(Common.iCallName);
		mNumberView = (TextView) findViewById(R.id.contact_number);
		mNumberView.setText(Common.iCallNumber);

		mBtnCall = (Button) findViewById(R.id.contact_btn_call);
		mBtnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitCall(ContactDetail.this);
			}
		});
	}

	/**
	 * Same as DialActivity.submitCall: the number reaches the call screen through Common.iCallNumber.
	 */
	static void submitCall(Context pContext) {
		// An empty Common.iMyPhoneNumber means no number is bound yet, so the user sees the
		// binding tip instead of a call.
		if (Common.iMyPhoneNumber.length() == 0) {
			Toast.makeText(pContext, R.string.app_tip_bangding, 3000).show();
		} else {
			Intent _Intent = new Intent();
			// No extras are attached, so Common.iCallNumber must already hold the number to call.
			_Intent.setClass(pContext, CallWaitActivity.class);
			pContext.startActivity(_Intent);
		}
	}
}
