/*
 * Lists three agent topics and opens AgentDetail for the chosen one. setupView shows the tab title
 * and binds the list through getMenuAdapter. Each click hands over the row as a 1-based TYPE
 * extra, which AgentDetail's switch reads to pick its texts.
 */
package com.valrotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mimi6141.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AgentActivity extends Activity{
	private CornerListView cornerListView = null;
	int[] menu_image_array1 = { R.drawable.jiameng_fangfa,
			R.drawable.jiameng_zhengce, R.drawable.jiameng_zhuce };
	int[] menu_name_array1 = { R.string.agent_fangfa, R.string.agent_zhengce,R.string.agent_zhuce };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.agent);
		
		 setupView();
	}
	
	/**
	 * Takes the image array first and the name array second, the reverse order of
	 * AccountManagerActivity's helper. The loop runs over ImageArray, so NameArray must be at
	 * least as long or indexing fails.
	 */
	private SimpleAdapter getMenuAdapter(int[] ImageArray,int[] NameArray) {
		 ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		 for(int i = 0;i < ImageArray.length;i++)
			 {
			 HashMap<String, Object> map = new HashMap<String, Object>();
			 map.put("title", getString(NameArray[i]));
			 map.put("img", ImageArray[i]);
			 data.add(map);
			 }
		 SimpleAdapter _SimperAdapter = new SimpleAdapter(this, data,R.layout.more_list_item,  new String[] { "title", "img" },
				 new int[]{R.id.title, R.id.img});
		return _SimperAdapter;
	}
	
	private void setupView()
	{
		TextView _TextView = (TextView) findViewById(R.id.index_center_tx2);
		_TextView.setVisibility(View.VISIBLE);
		_TextView.setText(R.string.agent_tab);
	
		cornerListView = (CornerListView) findViewById(R.id.agent_list);
		cornerListView.setAdapter(getMenuAdapter(menu_image_array1,menu_name_array1));
		cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent _Intent = new Intent();
				_Intent.setClass(AgentActivity.this, AgentDetail.class);
				// Adds one to the 0-based row so the values match AgentDetail's cases 1 to 3. For
				// example, tapping the second row sends TYPE 2, which selects the agent_zhengce
				// title and message.
				_Intent.putExtra("TYPE", position + 1);
				startActivity(_Intent);
			}
		});
	}

}
