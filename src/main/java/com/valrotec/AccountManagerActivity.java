/*
 * Shows an account menu of three rows whose clicks lead to a password change, password recovery or
 * clearing the stored account. onCreate sets the title, wires both title buttons to finish(), then
 * builds the list. The row handler reads and writes the shared Common fields, so the
 * change-password and clear rows act only once Common.iMyPhoneNumber is non-empty, and otherwise
 * show a prompt.
 */
package com.valrotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.ChangePasswordActivity;
import com.valrotec.setting.FindPasswordActivity;
import com.mimi6141.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountManagerActivity extends Activity {

	TextView mTitleView;
	EditText numberText;
	EditText passwordText;
	EditText passwordText2;
	EditText oldPasswordText;
	private Button title_btn_back;
	private Button title_btn_ok;
	private CornerListView cornerListView1 = null;
	/**
	 * Parallel to menu_name_array1: index i gives the icon for row i, and this row order fixes the
	 * positions tested in createListView1.
	 */
	int[] menu_image_array1 = { R.drawable.more_updatepwd,
			R.drawable.more_findpwd, R.drawable.more_change_accout1 };
	int[] menu_name_array1 = { R.string.more_title_4, R.string.more_title_5,R.string.more_title_7 };
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountmanager);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.more_title_15);

		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(View.VISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(View.VISIBLE);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		createListView1();
	}

	/**
	 * Builds one map per row keyed "title" and "img", bound to R.id.title and R.id.img in
	 * more_list_item. The loop runs over the name array, so the image array must be at least as
	 * long or indexing fails.
	 */
	private SimpleAdapter getMenuAdapter(int[] menuNameArray, int[] menuImageArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title",getApplicationContext().getString(menuNameArray[i]));
			map.put("img", menuImageArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
		return simperAdapter;
	}

	private void createListView1() {
		cornerListView1 = (CornerListView) findViewById(R.id.account_list1);
		cornerListView1.setAdapter(getMenuAdapter(menu_name_array1,
				menu_image_array1));
		cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Rows 0 and 2 share the empty-number guard. Row 1 runs without it, so password
				// recovery opens even when no number is stored.
				if (position == 0) {
					if (Common.iMyPhoneNumber.length() == 0) {

						Toast.makeText(AccountManagerActivity.this,R.string.app_tip_bangding, 3000).show();

					} else {
						Intent _Intent = new Intent(AccountManagerActivity.this,ChangePasswordActivity.class);
						startActivity(_Intent);
					}
				}
				if (position == 1) {
					Intent _Intent = new Intent(AccountManagerActivity.this,FindPasswordActivity.class);
					startActivity(_Intent);
				}
				if (position == 2) {
					if (Common.iMyPhoneNumber.length() == 0) {

						Toast.makeText(AccountManagerActivity.this,R.string.app_tip_bangding, 3000).show();

					} else {
						// The fields are cleared before saveUserInfo so the persisted copy is
						// emptied too. finish() after the start removes this screen, so going back
						// does not land on the cleared account menu.
						Common.iMyPhoneNumber = "";
						Common.iAccount = "";
						Common.iPassword = "";
						Common.saveUserInfo(AccountManagerActivity.this);

						Intent _Intent = new Intent();
						_Intent.setClass(AccountManagerActivity.this,BangDingActivity.class);
						_Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(_Intent);
						finish();
					}
				}

			}
		});
	}

	private void logout_ok() {

		Common.iMyPhoneNumber = "";
		Common.iPassword = "";

	}
}
