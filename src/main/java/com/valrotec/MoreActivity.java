/*
 * Builds the "more" menu from three parallel arrays and opens the matching screen when a row is
 * tapped. Each row's map carries a title string and an image resource. These are bound to
 * R.id.title and R.id.img in more_list_item. The tapped position indexes mMenuClasses directly.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrotec.setting.AbountIntroActivity;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.CallSettingActivity;
import com.valrotec.setting.HelpIntroActivity;
import com.mimi6141.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "more" tab: one row per screen that no other screen opens.
 */
public class MoreActivity extends Activity {

	private TextView mTitleView;
	private CornerListView mMoreList;
	/**
	 * Parallel arrays: row i shows mMenuNames[i] and mMenuImages[i] and opens mMenuClasses[i].
	 */
	private int[] mMenuImages = { R.drawable.grsc, R.drawable.more_bindcall,
			R.drawable.more_change_accout1, R.drawable.more, R.drawable.jiameng_zhuce,
			R.drawable.more_findpwd, R.drawable.more_updatepwd };
	/**
	 * The loop counts over this array, so mMenuImages and mMenuClasses must be at least as long,
	 * or building the rows or a tap will throw.
	 */
	private int[] mMenuNames = { R.string.balance_title, R.string.register_info_18,
			R.string.more_title_15, R.string.more_hjsz, R.string.agent_tab,
			R.string.app_help, R.string.app_about };
	/**
	 * The order must match the two arrays above; for example, row 3 is the more_hjsz title, which
	 * opens CallSettingActivity.
	 */
	private Class<?>[] mMenuClasses = { BalanceActivity.class, BangDingActivity.class,
			AccountManagerActivity.class, CallSettingActivity.class, AgentActivity.class,
			HelpIntroActivity.class, AbountIntroActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.bar_more);

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// One map per row; the keys "title" and "img" must match the from array passed to
		// SimpleAdapter.
		for (int i = 0; i < mMenuNames.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", getString(mMenuNames[i]));
			map.put("img", mMenuImages[i]);
			data.add(map);
		}
		mMoreList = (CornerListView) findViewById(R.id.more_list);
		mMoreList.setAdapter(new SimpleAdapter(this, data, R.layout.more_list_item,
				new String[] { "title", "img" }, new int[] { R.id.title, R.id.img }));
		mMoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position equals the array index because the adapter rows were built in array
				// order, with no headers.
				startActivity(new Intent(MoreActivity.this, mMenuClasses[position]));
			}
		});
	}
}
