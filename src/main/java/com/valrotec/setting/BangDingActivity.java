/*
 * Binds a phone number and password to an account through a two-step server exchange. A tap on the
 * bind button validates the input and posts a bind request (request_type 1). postExecute reads the
 * response's code through paramXml and chooses what to do next. Code 0 saves the credentials in
 * Common and closes the screen. Code 1 sends a validate request (request_type 2) with the returned
 * account number. -1, -2 and -3 show messages, and any other code resends the bind request, up to
 * three tries in all. The shared request_type field tells postExecute which request the response
 * belongs to, so only one request should be in flight at a time.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.Common;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.mimi6141.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BangDingActivity extends Activity implements RequestTaskInterface  {
	
	private String TAG ="BangDingActivity";
	
	private EditText metPhoneNumber;
	private String msPnoneNumber;
	private EditText metPassword;
	private String msPassword;
	private EditText metCarAccount;

	private Button mbtnBangDing;
	private Button mbtnBack;	
	private TextView mtvTitleCenter;
	private String mBangDingFail;
	private Handler mHandler;
	ProgressDialog mProgressDialog;
	private String msCarAccount;
	//请求类型： 1绑定， 2验证
	private int request_type;
	//绑定请求提交次数
	private int sumbitCount = 0;
	//验证请求提交次数
	private int sumbitValidateCount = 0;
	
	private String mAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding);
		// Loads the stored user info into Common first, so initView can prefill the saved phone
		// number.
		Common.getUserInfo(this);
		initView();
		initListener();
	}
	
	private void initView() {
		
		metPhoneNumber = (EditText) findViewById(R.id.bangding_edit1);
		metPassword = (EditText) findViewById(R.id.bangding_edit2);
		metCarAccount = (EditText) findViewById(R.id.bangding_edit_agent);
		mtvTitleCenter = (TextView) findViewById(R.id.app_title_center);
		mtvTitleCenter.setText(R.string.register_info_18);
		mbtnBack = (Button) findViewById(R.id.title_btn1);
		mbtnBack.setVisibility(1);
		mbtnBack.setText(R.string.app_back_tip);
		mbtnBangDing = (Button) findViewById(R.id.title_btn4);
		mbtnBangDing.setVisibility(1);
		mbtnBangDing.setText(R.string.app_bangding);

		if(Common.iMyPhoneNumber!=null &&Common.iMyPhoneNumber.length()>0){
			
			metPhoneNumber.setText(Common.iMyPhoneNumber);
		}
	}
	
	private void initListener() {
		mbtnBack.setOnClickListener(new OnDangDingClickListner());
		mbtnBangDing.setOnClickListener(new OnDangDingClickListner());
	}
	
    private class OnDangDingClickListner implements View.OnClickListener {

    	public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.title_btn1:
				finish();
				break;

			case R.id.title_btn4:
				// Binding goes ahead only when Common.isConnNetWork returns 3; any other value
				// shows the no-network toast instead.
				if(Common.isConnNetWork(BangDingActivity.this)==3)
				{
					bangDing();
				}
				else
					Toast.makeText(BangDingActivity.this, R.string.no_network,  3000).show();
				break;
			}
		}
    }
    
    /**
	 * 点击绑定按钮的响应事件处理
	 */
	private void bangDing() {
		msPnoneNumber = metPhoneNumber.getText().toString();
		// An empty number or one rejected by Common.isMobileNO stops here; the password is read
		// only after the number passes.
		if(msPnoneNumber.length() == 0||!Common.isMobileNO(msPnoneNumber))
		{
			Toast.makeText(this, R.string.bangding_7, 3000).show();
		}
		else
		{
			msPassword = metPassword.getText().toString();
			if(msPassword.length()== 0)
			{
				Toast.makeText(this, R.string.bangding_8, 3000).show();
			}
			else
			{
				sumbitBangDing(msPnoneNumber,msPassword,true);
			}
		}
	}
	
	 /**
	  * isShowProgress is true only for the first, user-triggered attempt. Automatic retries run
	  * without a dialog, because postExecute has already dismissed the first dialog before
	  * retrying.
	  */
	 private void sumbitBangDing(String phoneNumber,String password,boolean isShowProgress) { 
		 if(isShowProgress){
				mProgressDialog = ProgressDialog.show(BangDingActivity.this,
					getString(R.string.app_progress_title),
					getString(R.string.app_progress_tip), true, false);
				mProgressDialog.setCancelable(true);
		 }
			request_type = 1;
			String url = Common.bangdingPath();
			// Only the password is escaped with TextUtils.htmlEncode, so characters such as < or &
			// in it cannot break the XML; the phone number and agent are inserted as they are.
			// validate is 1 here and 0 in the validate request.
			String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msisdn>" + phoneNumber + "</msisdn>"
					+ "<password>" + TextUtils.htmlEncode(password) + "</password>" + "<agent>" + Common.iAgentId +"</agent>" +
							"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"+"<validate>1</validate></request>";
			RequestTask requestTask = new RequestTask(this, url, param, "POST", this);
			String[]params = {
				url
				
			};
			
			requestTask.execute(params);
			sumbitCount++;
			Log.i(TAG, "send url = "+url);
			
		}
	
	private void sumbitValidate(String account,String phoneNumber,String password,String validatecode){
		request_type = 2;
		String url = Common.validatePath();
		String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>" + account + "</account>"
				+"<msisdn>" + phoneNumber + "</msisdn>"
				+ "<password>" + TextUtils.htmlEncode(password) + "</password>" 
				+"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"
				+"<validate>0</validate>"
				+"<validatecode>"+validatecode+"</validatecode></request>";
		RequestTask requestTask = new RequestTask(this, url, param, "POST", this);
		String[]params = {
			url
			
		};
		
		requestTask.execute(params);
		sumbitValidateCount++;
		Log.i(TAG, "sumbitValidate = "+url);
	}
	
	@Override
	public void postExecute(String result) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// A null or empty response shows the failure toast directly and is never retried.
		if (result != null && !result.equals("")) {
			Log.i(TAG, "return = "+result);
			if(request_type == 1){
				// On success the entered number and password, plus the account returned in
				// "number", are written to Common and persisted before the screen closes.
				if(result!=null &&  "0".equals(paramXml(result, "code")) ){
					Common.iMyPhoneNumber = msPnoneNumber;
					Common.iPassword = msPassword;
					Common.iAccount = paramXml(result, "number");
					Common.saveUserInfo(this);
					Toast.makeText(BangDingActivity.this,R.string.bangding_9, 3000).show();
					finish();
				}else if (result!=null && "1".equals(paramXml(result, "code"))){
					// The account number is kept in mAccount so that validate retries resend the
					// same account.
					mAccount = paramXml(result, "number");
					sumbitValidate(mAccount,msPnoneNumber,msPassword,"");
				}else if (result!=null &&  "-1".equals(paramXml(result, "code"))){
					Toast.makeText(BangDingActivity.this, R.string.bangding_11,  3000).show();
				}else if ("-2".equals(paramXml(result, "code"))){
					Toast.makeText(this, R.string.bangding_5, 3000).show();
				}else if ("-3".equals(paramXml(result, "code"))){
					Toast.makeText(this, "发送短信验证码失败", 3000).show();
				}else{
					// This covers any code other than 0, 1, -1, -2 and -3, including a null code
					// from a response paramXml cannot parse.
					if (sumbitCount < 3) {
						sumbitBangDing(msPnoneNumber,msPassword,false);
					}else{
						sumbitCount = 0;
						Toast.makeText(this, R.string.bangding_10, 3000)
						.show();
					}
				}
			}else if(request_type == 2){
				if("0".equals(paramXml(result, "code"))){
					Common.iMyPhoneNumber = msPnoneNumber;
					Common.iPassword = msPassword;
					Common.iAccount = paramXml(result, "number");
					Common.saveUserInfo(this);
					Toast.makeText(BangDingActivity.this,R.string.bangding_9, 3000).show();
					finish();
				}else{
					// Validate retries reuse mAccount and the number and password from the last
					// bind attempt, always with an empty validate code.
					if(sumbitValidateCount < 3) {
						sumbitValidate(mAccount,msPnoneNumber,msPassword,"");
					}else{
						Toast.makeText(this, R.string.app_sms_code_fail, 3000).show();
					}
				}
			}
		}else{
			Toast.makeText(this, R.string.bangding_10, 3000)
			.show();
		}
		
	}
	
	/**
	 * Parses the whole response on every call and looks only at elements named "ret" directly
	 * under the root element. It returns the text of the first child element of "ret" whose name
	 * is paramName. Example: for a response whose root holds a ret element containing code 0 and
	 * number 123, paramXml(xml, "code") gives "0". A missing element or a parse error gives null.
	 * An empty element has no first child, and the exception that follows is caught, so that case
	 * also returns null.
	 */
	private String paramXml(String xml,String paramName){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		InputStream inStream;
		try {
			DocumentBuilder builder = dbf.newDocumentBuilder();  
            inStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document doc = builder.parse(inStream);
            Element elements = doc.getDocumentElement();
            NodeList nodeList = elements.getChildNodes();
            for(int i=0; i< nodeList.getLength(); i++)  
            {  
                Node node = nodeList.item(i);  
                if(node.getNodeType() == Node.ELEMENT_NODE)  
                {  
                    Element elms = (Element)node;  
                    if("ret".equals(elms.getNodeName())){
                    	NodeList nodeList1 = elms.getChildNodes();
                    	for(int j =0; j< nodeList1.getLength(); j++){
                    		if(nodeList1.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    		elms = (Element)nodeList1.item(j); 
                    		if(paramName.equals(elms.getNodeName())){
                    			return elms.getFirstChild().getNodeValue();
                    		}
                    	}
                    }
                } 
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
