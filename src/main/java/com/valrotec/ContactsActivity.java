/*
 * Lists the phone numbers from the system contacts in a CallLogAdapter, sorted by the contacts'
 * sort key. getPhoneContacts fills mContactList before the adapter is made over that same list, so
 * a click position indexes straight into it. A click copies the row's name and number into
 * Common.iCallName and Common.iCallNumber before ContactDetail opens, because that screen reads
 * them from there.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimi6141.R;

import java.util.ArrayList;

/**
 * The contacts tab: the phone's numbers in a CallLogAdapter list; a row opens ContactDetail.
 */
public class ContactsActivity extends Activity {

	/**
	 * Same columns as DialActivity; 1 = display_name, 2 = data1 are read by index.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
			"_id", "display_name", "data1", "sort_key",
			"photo_id", "contact_id" };

	private TextView mTitleView;
	private ListView mContactsList;
	private ArrayList<CallLogData> mContactList = new ArrayList<CallLogData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.bar_txl);

		// Must run before setAdapter, because the adapter is built over mContactList.
		getPhoneContacts();
		mContactsList = (ListView) findViewById(R.id.contacts_list);
		mContactsList.setAdapter(new CallLogAdapter(mContactList, this));
		mContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallLogData _CallLogData = mContactList.get(position);
				// Rows without a number stay in the list, but tapping them does nothing.
				if (_CallLogData.number != null) {
					Common.iCallName = _CallLogData.name;
					Common.iCallNumber = _CallLogData.number;
					startActivity(new Intent(ContactsActivity.this, ContactDetail.class));
				}
			}
		});
	}

	private void getPhoneContacts() {
		// Clearing first keeps a repeated call from listing each contact twice.
		mContactList.clear();
		// One row per phone number, so a contact with two numbers appears twice.
		Cursor _Cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, "sort_key");
		startManagingCursor(_Cursor);
		if (_Cursor == null) {
			return;
		}
		while (_Cursor.moveToNext()) {
			CallLogData _CallLogData = new CallLogData();
			_CallLogData.number = _Cursor.getString(2);
			if (_CallLogData.number != null) {
				// Dropping dashes and spaces gives the same form that NUMBER_SELECTION compares,
				// so "138 0000-0000" becomes "13800000000".
				_CallLogData.number = _CallLogData.number.replace("-", "").replace(" ", "");
			}
			_CallLogData.name = _Cursor.getString(1);
			mContactList.add(_CallLogData);
		}
	}
}
