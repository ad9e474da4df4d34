/*
 * Recovers the account password after checking the phone number by SMS. The get-code button makes
 * a random code and sends an SMS containing it to the entered number. An SMSObserver watching the
 * SMS content provider reports back through FPSMSHandler, which fills the code field and marks the
 * check as passed. The OK button then posts the confirmed number to the find-password path, and
 * postExecute shows the returned password in a dialog. If sending through SmsManager fails, later
 * attempts hand the text to the system SMS app instead. The observer and the sent-status receiver
 * are released in onDestroy.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.Common;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.sms.MessageItem;
import com.valrotec.sms.SMS;
import com.valrotec.sms.SMSObserver;
import com.mimi6141.R;

import java.util.ArrayList;

public class FindPasswordActivity extends Activity implements RequestTaskInterface {
    
    private Button title_btn_back;
    private Button title_btn_ok;
    TextView mTitleView;
    EditText numberText;
    /**
     * Not focusable, so the user cannot type a code; only FPSMSHandler writes to it.
     */
    EditText codeText;
    String passwordText;
    
    Button btn_GetCode;
    
    /**
     * Request code for the SMS app started by sendSMSFromSystem.
     */
    private final int REQUEST_SMS = 1;
    
    /**
     * The bare random code put into codeText once the SMS is seen. m_Code is the full SMS text:
     * the findpassword_8 string followed by this code.
     */
    private String code = "";
    /**
     * True once smsRet is registered, so onDestroy unregisters it only in that case.
     */
    private boolean isRegisetSMS = false;
    /**
     * Counts send failures reported to smsRet. Once it is above zero, sendTip skips its dialog and
     * uses the system SMS app.
     */
    private int mSendSMSErrorCount = 0;
    private String m_Code = "";
    private ContentObserver mObserver;
    /**
     * The number the current code was sent to; submitFindPassword accepts only this number.
     */
    private String myPhoneNumber = "";
    ProgressDialog progressDialog = null;
    /**
     * Set by FPSMSHandler when the observer reports the SMS. It is cleared on each new code and
     * after a successful reply, so every password request needs a fresh code.
     */
    private boolean sendCodeSuccessed = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword);
        
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.findpassword_1);
        
        myPhoneNumber = Common.iMyPhoneNumber;
        
        ContentResolver resolver = getContentResolver();
        // The observer is created with the number and text held at this point; sendTip replaces
        // both through setMatch before any SMS is sent.
        mObserver = new SMSObserver(resolver, new FPSMSHandler(this), myPhoneNumber, m_Code);
        // Passing true also delivers changes to URIs below SMS.CONTENT_URI to the observer.
        resolver.registerContentObserver(SMS.CONTENT_URI, true, mObserver);
        
        numberText = (EditText) findViewById(R.id.findpassword_edit1);
        numberText.setText(myPhoneNumber);
        
        codeText = (EditText) findViewById(R.id.findpassword_edit2);
        codeText.setFocusable(false);
        
        btn_GetCode = (Button) findViewById(R.id.findpasswod_code);
        btn_GetCode.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Clearing the field and the flag first means a confirmation from an earlier code
                // never carries over to the new one.
                codeText.setText("");
                sendCodeSuccessed = false;
                code = Common.randomCode();
                m_Code = getString(R.string.findpassword_8) + code;
                sendTip();
            }
        });
        
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_ok_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (Common.isConnectingToInternet(FindPasswordActivity.this) == 3) {
                    submitFindPassword();
                } else {
                    Toast.makeText(FindPasswordActivity.this, R.string.no_network, 3000).show();
                }
            }
        });
    }

    private void sendTip() {
        String title = getString(R.string.app_tip); 
        String button_yes = getString(R.string.app_ok);
        String button_no = getString(R.string.app_cancel);
        String msg = getString(R.string.app_tip_sms);
        
        // The number is read from the field at tap time and given to the observer together with
        // the message text, so the check follows whatever number was entered before tapping get
        // code.
        myPhoneNumber = numberText.getText().toString();
        ((SMSObserver) mObserver).setMatch(myPhoneNumber, m_Code);
        
        // The first attempt asks for confirmation and then sends directly. After any failure
        // reported to smsRet, the text goes to the system SMS app with no dialog.
        if (mSendSMSErrorCount == 0) {
            new AlertDialog.Builder(this)  
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(button_yes,  
                new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int whichButton) {  
                        sendSMS(myPhoneNumber, m_Code);
                    }  
                })  
                .setNegativeButton(button_no,  
                    new DialogInterface.OnClickListener() {  
                        // Cancel sends nothing, so sendCodeSuccessed stays false and the OK button
                        // keeps refusing.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }  
                    })  
                    .show(); 
        } else {
            sendSMSFromSystem(myPhoneNumber, m_Code);
        }
    }
    
    private void sendSMS(String number, String body) {
        // A missing number or text sends nothing and registers no receiver.
        if (number == null || number.length() == 0 || body == null
                || body.length() == 0)
            return;

        SmsManager smsManager = SmsManager.getDefault();
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("SENT_SMS_ACTION"), 0);
        PendingIntent deliveryIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("DELIVERED_SMS_ACTION"),
                0);

        // smsRet receives the sent status of each message. Its result code decides between the
        // success toast and counting a failure.
        registerReceiver(smsRet, new IntentFilter("SENT_SMS_ACTION"));
        isRegisetSMS = true;
        
        // A text longer than 70 characters is split by divideMessage, and each part is sent
        // separately with the same intents and a toast per part.
        if (body.length() > 70) {
            ArrayList<String> msgList = smsManager.divideMessage(body);
            for (String msg : msgList) {
                String toast = getString(R.string.app_commend_11);
                Toast.makeText(getBaseContext(), toast, 3000).show();
                smsManager.sendTextMessage(number, null, msg, sentIntent, deliveryIntent);
            }
        } else {
            smsManager.sendTextMessage(number, null, body, sentIntent, deliveryIntent);
        }
    }
    
    private void sendSMSFromSystem(String number, String body) {
        // Opens the SMS app addressed to the number with the text prefilled; the user has to send
        // it from there.
        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                + number));
        it.putExtra("sms_body", body);
        startActivityForResult(it, REQUEST_SMS);
    }
    
    /**
     * For example, a code sent to one number with the field then edited to another number is
     * refused. The same happens when the field is empty or no code has been confirmed.
     */
    private void submitFindPassword() {
        String msg = null;
        
        String number = numberText.getText().toString();
        if (number.length() == 0) {
            msg = getString(R.string.findpassword_12);
            Toast.makeText(this, msg, 3000).show();
            return;
        }
        
        // Only the number that the SMS check confirmed may ask for its password.
        if (!sendCodeSuccessed || !number.equals(myPhoneNumber)) {
            msg = getString(R.string.findpassword_11);
            Toast.makeText(getApplicationContext(), msg, 3000).show();
            return;
        }
        
        String title = getString(R.string.app_progress_title);
        String tip = getString(R.string.app_progress_tip);
        
        // The confirmed number becomes the app-wide current number before the request goes out.
        Common.iMyPhoneNumber = myPhoneNumber;
        progressDialog = ProgressDialog.show(this, 
                title, 
                tip, 
                true, 
                false);
        progressDialog.setCancelable(true);
        StringBuilder builder = new StringBuilder()
        .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<request>")
        .append("<msisdn>").append(TextUtils.htmlEncode(myPhoneNumber)).append("</msisdn>")
        .append("</request>");
        
        // request
        String strMsg = builder.toString();
        String strPath = Common.findPasswordPath();

        RequestTask task = new RequestTask(this, strPath, strMsg, "POST", this);
        task.execute(new String[] { strPath });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering only when registered avoids the exception Android throws for a receiver
        // that was never registered.
        if (smsRet != null && isRegisetSMS) {
            unregisterReceiver(smsRet);
            isRegisetSMS = false;
        }
        // The observer registered in onCreate is always removed here, whether or not any code was
        // sent.
        getContentResolver().unregisterContentObserver(mObserver);
    }
    
    private BroadcastReceiver smsRet = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            // getResultCode holds the status attached to the sent broadcast. Anything other than
            // RESULT_OK counts as a failure and relabels the get-code button.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    String msg = getString(R.string.findpassword_13);
                    Toast.makeText(getBaseContext(), msg, 3000).show();
                    break;
                default:
                    mSendSMSErrorCount++;
                    btn_GetCode.setText(R.string.findpassword_6);
                    String smsErr = getString(R.string.findpassword_7); 
                    Toast.makeText(FindPasswordActivity.this, smsErr, 3000).show();
            }
        }
    };
    
    @Override
    public void postExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AnalysisXML analysisXML = new AnalysisXML();
        // Code "0" means success; the password element of the same reply is then shown in the
        // dialog.
        String code = analysisXML.paramXml(result, "code");
        if ("0".equals(code)) {
            passwordText = analysisXML.paramXml(result, "password");
            
            String title = getString(R.string.app_tip);
            String button_yes = getString(R.string.app_ok);
            
            String msg = getString(R.string.findpassword_9) + passwordText;
            // Cleared so that another lookup needs a new code and a new SMS check.
            sendCodeSuccessed = false;
            new AlertDialog.Builder(this)  
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }  
                }).show(); 

        } else {
            // Any other code, or no code at all, only shows this toast and keeps the confirmation
            // flag as it was.
            String err_msg = getString(R.string.findpassword_10);
            Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    class FPSMSHandler extends Handler {
        public static final String TAG = "FPSMSHandler";

        private Context mContext;

        public FPSMSHandler(Context context) {
            this.mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is expected to be a MessageItem posted by the observer; a different object
            // type would fail this cast.
            MessageItem mItem = (MessageItem) msg.obj;
            Uri uri = ContentUris.withAppendedId(SMS.CONTENT_URI, mItem.getId());
            try {
                // The code put in the field is the one this activity generated, not text read from
                // the SMS. The flag set next is what submitFindPassword requires.
                codeText.setText(code);
                sendCodeSuccessed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
