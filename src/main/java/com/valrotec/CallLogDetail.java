/*
 * Shows every call-log entry for the one number passed in the "number" extra, and lets the user
 * call that number back. onCreate wires the title, back and call buttons, then setCallList builds
 * the rows from the system call log. The call button shares the number through Common.iCallNumber
 * with ContactDetail.submitCall, so that field must be set before the call is started. The
 * add-contact button is wired only when the "inphone" extra is 0.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mimi6141.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The calls of one number (extra "number"), newest first. Extra "inphone" 0 means the number has
 * no contact, so an add-to-contacts button is shown.
 */
public class CallLogDetail extends Activity {

	private TextView mTitleView;
	private TextView mNumberView;
	private Button mBtnBack;
	private Button mBtnCall;
	private Button mBtnAddContact;
	private ListView mCallList;
	private String mNumber;
	private int mInPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_detail);
		mNumber = getIntent().getStringExtra("number");
		// The default of 1 keeps the add-contact button hidden when the caller sends no "inphone"
		// extra.
		mInPhone = getIntent().getIntExtra("inphone", 1);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.scr_calllog_title);

		mBtnBack = (Button) findViewById(R.id.title_btn1);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setText(R.string.app_back_tip);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mNumberView = (TextView) findViewById(R.id.calllog_number);
		mNumberView.setText(mNumber);

		mBtnCall = (Button) findViewById(R.id.calllog_btn_call);
		mBtnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// submitCall takes no number argument, so the number has to be in
				// Common.iCallNumber before the call.
				Common.iCallNumber = mNumber;
				ContactDetail.submitCall(CallLogDetail.this);
			}
		});

		mBtnAddContact = (Button) findViewById(R.id.calllog_btn_add);
		if (mInPhone == 0) {
			mBtnAddContact.setVisibility(View.VISIBLE);
			mBtnAddContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number goes along as the "phone" extra, so the contacts insert screen
					// opens with it filled in.
					Intent _Intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					_Intent.putExtra("phone", mNumber);
					startActivity(_Intent);
				}
			});
		}

		mCallList = (ListView) findViewById(R.id.calllog_list);
		// The list is built once here, so calls made while this screen stays open do not appear
		// until it is created again.
		setCallList();
	}

	/**
	 * One row per call: the time, then the type word (1 in, 2 out, 3 missed) and the seconds.
	 */
	private void setCallList() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// NUMBER_SELECTION compares the log number with its dashes and spaces removed against
		// mNumber, so "138-0000 0000" in the log matches "13800000000". Rows come newest first,
		// and the columns are read by index 0 date, 1 type, 2 duration, in projection order.
		Cursor _Cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION },
				PhoneUtilsFunction.NUMBER_SELECTION, new String[] { mNumber }, CallLog.Calls.DATE + " DESC");
		// The activity then owns the cursor and closes it along with itself.
		startManagingCursor(_Cursor);
		if (_Cursor != null) {
			String[] _Types = getResources().getStringArray(R.array.scr_call_types);
			while (_Cursor.moveToNext()) {
				int _Type = _Cursor.getInt(1);
				HashMap<String, Object> map = new HashMap<String, Object>();
				// The time shows as a relative span with minutes as the smallest unit, for example
				// "5 min. ago".
				map.put("time", DateUtils.getRelativeTimeSpanString(_Cursor.getLong(0),
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString());
				// A type of 2 reads _Types[1]; any type outside 1 to 3 gets no word, only the two
				// spaces and the duration.
				map.put("info", (_Type >= 1 && _Type <= 3 ? _Types[_Type - 1] : "") + "  "
						+ getString(R.string.scr_duration, _Cursor.getInt(2)));
				data.add(map);
			}
		}
		// The adapter is set even when the cursor is null, which leaves an empty list.
		mCallList.setAdapter(new SimpleAdapter(this, data, android.R.layout.simple_list_item_2,
				new String[] { "time", "info" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
