/*
 * Shows the stored account, phone number and balance, then asks a server for a fresh balance.
 * onCreate fills the views from Common and starts a query when the network check returns 3; the
 * refresh button repeats that check. submitQuery posts an XML request through RequestTask, which
 * calls back into postExecute. postExecute closes the progress dialog and, on success, updates
 * Common.iBalance and the views. It shows a toast either way.
 */
package com.valrotec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.setting.AnalysisXML;
import com.mimi6141.R;

public class BalanceActivity extends Activity implements  RequestTaskInterface {
	TextView mTitleView;
	TextView mAccountView;
	TextView mPhoneView;
	TextView mBalanceView;
	TextView mValidView;
	TextView mTipView;
	TextView textView6;
	private Button title_btn_back;
	private Button title_btn_ok; 
	private String TAG = "BalanceActivity";
	ProgressDialog mProgressDialog = null;
	private String mQueryFailMSG;
	private String mTime;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);
		mTitleView = (TextView) findViewById(R.id.app_title_center);
	    mTitleView.setText(R.string.balance_title);
	
	    mAccountView = (TextView) findViewById(R.id.balance_textVew1);
	    mPhoneView = (TextView) findViewById(R.id.balance_textVew2);
	    mBalanceView = (TextView) findViewById(R.id.balance_textVew3);
	    mValidView = (TextView) findViewById(R.id.balance_textVew4);
	    mTipView = (TextView) findViewById(R.id.balance_textVew5);
	    mPhoneView.setText(Common.iMyPhoneNumber);
		mAccountView.setText(Common.iAccount);
		// When Common.iBaoyue is 1 and Common.iBycontent has more than one character, that text
		// replaces the balance; in every other case the balance shows. postExecute repeats this
		// same rule after a refresh.
		if(Common.iBaoyue==1){
			
           if(Common.iBycontent!= null && Common.iBycontent.length() > 1){
        	   mBalanceView.setText(Common.iBycontent);
           }else{
        	   mBalanceView.setText(Common.iBalance);
           }
			
		}else{
			mBalanceView.setText(Common.iBalance);
		}
		
	    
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
		title_btn_ok.setText(R.string.app_refurbish_tip);
		title_btn_ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				int _NetState = Common.isConnNetWork(BalanceActivity.this);
				if( _NetState == 3 )
				{
					submitQuery();
				}
				else
				{
					Toast.makeText(BalanceActivity.this, R.string.no_network, 3000).show();
				}
				
			}
		});
		// The first query runs as soon as the screen opens. The values read from Common above are
		// shown only until the reply arrives.
		int _NetState = Common.isConnNetWork(this);
		if( _NetState == 3 )
		{
			submitQuery();
		}
		else
		{
			Toast.makeText(this, R.string.no_network, 3000).show();
		}
		
	}
	
	private void submitQuery()
	{
		// The dialog is created non-cancelable and then made cancelable, so the user can dismiss
		// the wait while the request is still pending.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.app_progress_title),getString(R.string.app_progress_tip), true, false);
		mProgressDialog.setCancelable(true);
		String _Url = Common.queryBalancePath();
		// Account and number are placed between the tags as they are. For example, account A1 and
		// number 555 give <request><account>A1</account><msisdn>555</msisdn></request> after the
		// XML declaration.
		String _Param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"+ Common.iAccount+"</account><msisdn>"+Common.iMyPhoneNumber+"</msisdn></request>";
		
		RequestTask _RequestTask = new RequestTask(this, _Url, _Param,"POST", this);
		_RequestTask.execute(_Url);
	}

	@Override
	public void postExecute(String result) {
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		// A null result counts as a failed query and gets the same toast as a non-zero code.
		if( result == null )
		{
			Toast.makeText(this, R.string.balance_18, 3000).show();
		}
		else
		{
			Log.i(TAG, "query return = " + result);
			AnalysisXML _AnalysisXML = new AnalysisXML();
			// Code "0" means success. The balance is stored in Common so other screens read the
			// new value, and "valid" goes to mValidView.
			if( "0".equals(_AnalysisXML.paramXml(result, "code")) )
			{
				Common.iBalance = _AnalysisXML.paramXml(result, "balance");
				if(Common.iBaoyue==1){
					
					if(Common.iBycontent!= null && Common.iBycontent.length() > 1){
			        	   mBalanceView.setText(Common.iBycontent);
			           }else{
			        	   mBalanceView.setText(Common.iBalance);
			           }
				}else{
					mBalanceView.setText(Common.iBalance);
				}
				
				// valid is written only on success; on failure mValidView keeps whatever it showed
				// before.
				mValidView.setText(_AnalysisXML.paramXml(result, "valid"));
				Toast.makeText(this, R.string.balance_17,3000).show();
			}
			else
			{
				Toast.makeText(this, R.string.balance_18, 3000).show();
			}
		}
	}
	
}
