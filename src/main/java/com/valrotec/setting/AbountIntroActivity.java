/*
 * Shows the "about us" text: it first shows a copy cached in a local database, then asks the
 * server for a newer one. onCreate reads the cached row through getLocalMsg, which also loads the
 * cached version into the version field, and then calls getMsg. getMsg posts an XML request
 * carrying that version, and the RequestTask later calls back into postExecute. On a success code,
 * postExecute shows the returned text and writes the text and version back to the same database
 * row, so the next visit starts from the newer copy.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotec.Common;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.mimi6141.R;

public class AbountIntroActivity extends Activity implements RequestTaskInterface{
	private TextView mTitleView;
	private TextView mText;
	private Button title_btn_back;
	private Button title_btn_ok;
	private String introMsg = "";
	private Handler mHandler;
	private ProgressDialog progressDialog = null;
	private static final String tag = "ChargeInfoActivity";
	private ProgressDialog mProgressDialog;
	private String mReturnErrMSG;
	private String mInfo;
	/**
	 * One number is used both as the row key in "msg_db" and as the msg_type sent to the server.
	 * The version field starts at "1.0" and is overwritten by the cached row, so the request
	 * reports the version already held locally.
	 */
	private int type = 5;
	private String version = "1.0";
	 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_about);
		mText = (TextView) findViewById(R.id.about_msg);
		
		/*
		 * 读取本地保存的信息
		 */
		introMsg = this.getLocalMsg();
		// The stored text holds literal backslash-n pairs; replace turns each pair into a real
		// line break. Null or empty text leaves the layout's default text in place.
		if(introMsg!=null && introMsg.length() > 0)
			mText.setText(introMsg.replace("\\n", "\n"));
		
		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs after getLocalMsg so that the request carries the cached version rather than the
		// default.
		this.getMsg();
	}
	
	/**
	 * Opens the helper, reads the first row for the current type, and closes both the cursor and
	 * the helper on either branch. It returns "" when no row exists. As a side effect it sets
	 * version from the row's "version" column.
	 */
	private String getLocalMsg(){
		DatabaseHelper dbHelper = new DatabaseHelper(this,"msg_db",null,1);
		Cursor cursor = dbHelper.getCursor(type);
		String localMsg;
		if(cursor!=null && cursor.getCount() > 0){
			cursor.moveToFirst();
			this.version = cursor.getString(cursor.getColumnIndex("version"));
			localMsg = cursor.getString(cursor.getColumnIndex("string"));
			cursor.close();
			dbHelper.close();
		}else{
			cursor.close();
			dbHelper.close();
			localMsg = "";
		}
		return localMsg;
	}
	
	 private void getMsg() {

			mProgressDialog = ProgressDialog.show(AbountIntroActivity.this,
					getString(R.string.app_progress_title),
					getString(R.string.app_progress_tip), true, false);
			mProgressDialog.setCancelable(true);
			
			String url = Common.getMsgPath();
			//msg_type = 5 ,表示关于我们
			String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msg_type>"+type+"</msg_type><msg_version>"+version+"</msg_version></request>";
			// The activity is passed both as context and as the RequestTaskInterface callback, so
			// the response arrives in postExecute.
			RequestTask requestTask = new RequestTask(this, url, param, "POST", this);
			String[]params = {
				url
				
			};
			
			requestTask.execute(params);
					
		}

	@Override
	public void postExecute(String result) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		if (result != null) {
			Log.i("关于我们", result);
			AnalysisXML axml = new AnalysisXML();
			// Only code "0" counts as success; any other code, or a null result, keeps the cached
			// text on screen and leaves the database unchanged.
			if("0".equals(axml.paramXml(result, "code"))){
				mInfo = axml.paramXml(result, "msg");
				// The version is replaced only when the response carries one; otherwise the old
				// version is stored along with the new text.
				if (axml.paramXml(result, "version") != null)
					this.version = axml.paramXml(result, "version");
				if (mInfo != null && mInfo.length() > 0)
					mText.setText(mInfo.replace("\\n", "\n"));
				//保存到本地
				DatabaseHelper dbHelper = new DatabaseHelper(this,"msg_db",null,1);
				Cursor cursor = dbHelper.getCursor(this.type);
				if(cursor != null){
					// Keeps a single row per type: it updates when a row for this type exists and
					// inserts only on first save.
					if(cursor.getCount() > 0){
						dbHelper.update(this.type, this.version, this.mInfo);
					}else{
						dbHelper.insert(this.type, this.version, this.mInfo);
					}
				}
				cursor.close();
				dbHelper.close();
				
			}
		}
		
	}
}
