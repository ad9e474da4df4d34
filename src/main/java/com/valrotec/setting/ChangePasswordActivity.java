/*
 * Lets the signed-in user change the account password: the OK button checks the network, then
 * validates the old, new and confirmation fields, then posts an XML request to the change-password
 * path. RequestTask hands the server reply to postExecute. On code "0", postExecute stores the new
 * password in Common, saves it and closes the screen; otherwise it only shows a failure toast.
 * mNewPwd carries the new password from the submit to the reply, because the reply text alone does
 * not contain it.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.Common;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.mimi6141.R;

public class ChangePasswordActivity extends Activity implements RequestTaskInterface {
    private String TAG = "ChangePasswordActivity";
    
    private EditText oldPasswordText;
    private EditText passwordText;
    private EditText passwordText2;
    private EditText numberText;
    private Button title_btn_back;
    private Button title_btn_ok;
    private TextView mTitleView;
    private Handler mHandler;
    private String mReturnErrMSG;
    /**
     * Set in submitChangePwd and read in postExecute. Only the reply text reaches postExecute, so
     * the password to store has to be kept here between the two calls.
     */
    private String mNewPwd;
    
    /**
     * Stays null until the first submit, which is why postExecute checks it before dismissing.
     */
    private ProgressDialog progressDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepassword);
        initView();
        initListener();
    }

    private void initView() {
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.changepassword_title);
        
        numberText = (EditText) findViewById(R.id.changepassword_edit0);
        // This field only displays the stored number. The request always takes the number from
        // Common.iMyPhoneNumber, so editing the field changes nothing that is sent.
        numberText.setText(Common.iMyPhoneNumber);
        
        oldPasswordText = (EditText) findViewById(R.id.changepassword_edit1);
        
        passwordText = (EditText) findViewById(R.id.changepassword_edit2);
        passwordText2 = (EditText) findViewById(R.id.changepassword_edit3);
        
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_ok_tip);
    }
    
    private void initListener() {
        // Both buttons share one listener class, which tells them apart by the clicked view's id.
        title_btn_back.setOnClickListener(new OnChangePasswordClickListener());
        title_btn_ok.setOnClickListener(new OnChangePasswordClickListener());
    }
    
    private class OnChangePasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_btn1:
                    finish();
                    break;
                case R.id.title_btn4:
                    // The request is attempted only when Common.isConnectingToInternet returns
                    // exactly 3. Any other value shows the no-network toast and sends nothing.
                    if (Common.isConnectingToInternet(ChangePasswordActivity.this) == 3) {
                        changepassword();
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, R.string.no_network, 3000).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks the fields in a fixed order (old, new, then confirmation) and stops at the first
     * failure with a single toast: empty gives changepassword_5, more than 16 characters gives
     * changepassword_6, and a new value that differs from the confirmation gives changepassword_7.
     * For example, old "abc", new "pass1" and confirm "pass2" pass every length check and stop at
     * the mismatch.
     */
    private void changepassword() {
        String pOldPwd = oldPasswordText.getText().toString();
        String pNewPwd;
        String pConfirmPwd;
        
        if (pOldPwd.length() == 0) {
            Toast.makeText(ChangePasswordActivity.this, R.string.changepassword_5, 3000).show();
        } else if (pOldPwd.length() > 16) {
            Toast.makeText(ChangePasswordActivity.this, R.string.changepassword_6, 3000).show();
        } else {
            pNewPwd = passwordText.getText().toString();
            if (pNewPwd.length() == 0) {
                Toast.makeText(ChangePasswordActivity.this, R.string.changepassword_5, Toast.LENGTH_SHORT).show();
            } else if (pNewPwd.length() > 16) {
                Toast.makeText(getApplicationContext(), R.string.changepassword_6, Toast.LENGTH_SHORT).show();
            } else {
                pConfirmPwd = passwordText2.getText().toString();
                
                if (pConfirmPwd.length() == 0) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.changepassword_5, 3000).show();
                } else if (pConfirmPwd.length() > 16) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.changepassword_6, Toast.LENGTH_SHORT).show();
                } else {
                    // String.equals is case sensitive, so "Pass" and "pass" count as different and
                    // are rejected.
                    if (!pNewPwd.equals(pConfirmPwd)) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.changepassword_7, Toast.LENGTH_SHORT).show();
                    } else {
                        submitChangePwd(pOldPwd, pNewPwd);
                    }
                }
            }
        }
    }
    
    private void submitChangePwd(String pOldPwd, String pNewPwd) {
        // Kept for postExecute, which needs it only if the server accepts the change.
        mNewPwd = pNewPwd;
        progressDialog = ProgressDialog.show(this, 
                getString(R.string.app_progress_title), 
                getString(R.string.app_progress_tip), true,
                false);
        // Cancelable, so the back key can close the dialog while the request keeps running;
        // postExecute still dismisses it when the reply arrives.
        progressDialog.setCancelable(true);
        // Both passwords pass through TextUtils.htmlEncode so markup characters cannot break the
        // XML; for example "a<b" is sent as "a&lt;b". The number is appended as stored.
        StringBuilder builder = new StringBuilder()
        .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<request>")
        .append("<msisdn>").append(Common.iMyPhoneNumber).append("</msisdn>")
        .append("<password>").append(TextUtils.htmlEncode(pOldPwd)).append("</password>")
        .append("<newpassword>").append(TextUtils.htmlEncode(pNewPwd)).append("</newpassword>")
        .append("</request>");
        
        String msg = builder.toString();
        String path = Common.changePasswordPath();
        
        // This activity is also passed as the callback, so the server's reply comes back through
        // postExecute.
        RequestTask task = new RequestTask(this, path, msg, "POST", this);
        task.execute(new String[] { path });
    }

    @Override
    public void postExecute(String result) {
        String msg = null;
        AnalysisXML analysisXML = new AnalysisXML();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // A null result and any code other than "0", including a missing code, lead to the same
        // failure toast and leave the screen open for another try.
        if (result != null) {
            String code = analysisXML.paramXml(result, "code");
            if ("0".equals(code)) {
                // The in-memory password is replaced and persisted with saveUserInfo only on
                // success, and only then does the activity close.
                Common.iPassword = mNewPwd;
                Common.saveUserInfo(this);
                
                msg = getString(R.string.changepassword_8);
                Toast.makeText(this, msg, 3000).show();
                
                finish();
            } else {
                msg = getString(R.string.changepassword_9);
                Toast.makeText(this, msg, 3000).show();
            }
        } else {
            msg = getString(R.string.changepassword_9);
            Toast.makeText(this, msg, 3000).show();
        }
    }

}
