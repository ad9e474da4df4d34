/*
 * Shows the help text for message type 4 and caches it in the local msg_db database. onCreate
 * first shows any cached text and reads its version, then getMsg posts the type and that version
 * to the message path. On code "0", postExecute replaces the shown text and writes the text and
 * version back, updating this type's row or inserting one. The version the server receives is
 * therefore the cached one, or "1.0" when nothing is cached.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrotec.Common;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.mimi6141.R;

public class HelpIntroActivity extends Activity implements RequestTaskInterface {

    private Button title_btn_back;
    private Button title_btn_ok;
    private TextView mTitleView;
    private Handler mHandler;
    private static final String tag = "ChargeInfoActivity";
    private String mInfo;
    private String mReturnErrMSG;
    private TextView mText;
    private ProgressDialog mProgressDialog, progressDialog = null;
    
    private String introMsg = "";
    
    /**
     * Key for both the cache row and the server request; fixed at 4 for this screen.
     */
    private int type = 4;
    /**
     * Sent with the request. getLocalMsg replaces it with the cached version, and a successful
     * reply replaces it with the server's version.
     */
    private String version = "1.0";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.app_help);
        
        mText = (TextView)findViewById(R.id.help_msg);
        introMsg = getLocalMsg();
        if (introMsg != null && introMsg.length() > 0) {
            // Stored text contains literal backslash-n pairs; these become real line breaks, so
            // text with one such pair shows as two lines.
            mText.setText(introMsg.replace("\\n", "\n"));
        }
        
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
        
        // The request is sent every time the screen opens, even when cached text is already shown.
        getMsg();
    }
    
    /**
     * Reads the first row for type. With no row, the result stays empty and version keeps its
     * initial "1.0", which is then what getMsg sends.
     */
    private String getLocalMsg() {
        String msg = "";
        
        DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
        Cursor cursor = dbHelper.getCursor(type);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            
            version = cursor.getString(cursor.getColumnIndex("version"));
            msg = cursor.getString(cursor.getColumnIndex("string"));
            
            cursor.close();
            dbHelper.close();
        } else {
            cursor.close();
            dbHelper.close();
        }
        
        return msg;
    }
    
    private void getMsg() {
        mProgressDialog = ProgressDialog.show(this, 
                getString(R.string.app_progress_title), 
                getString(R.string.app_progress_tip), 
                true, 
                false);
        // Cancelable, so the user can dismiss the wait; postExecute still dismisses it when the
        // reply arrives.
        mProgressDialog.setCancelable(true);
        
        StringBuilder builder = new StringBuilder()
        .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<request>")
        .append("<msg_type>").append(type).append("</msg_type>")
        .append("<msg_version>").append(version).append("</msg_version>")
        .append("</request>");
        
        String path = Common.getMsgPath();
        String msg = builder.toString();
        RequestTask task = new RequestTask(this, path, msg, "POST", this);
        task.execute(new String[] { path });
    }
    
    @Override
    public void postExecute(String result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        
        if (result != null) {
            AnalysisXML analysisXML = new AnalysisXML();
            String code = analysisXML.paramXml(result, "code");
            
            if ("0".equals(code)) {
                mInfo = analysisXML.paramXml(result, "msg");
                // The version is replaced only when the reply carries one; otherwise the cached or
                // default version is saved with the new text.
                if (analysisXML.paramXml(result, "version") != null) {
                    version = analysisXML.paramXml(result, "version");
                }
                
                // An empty or missing msg leaves the text already on screen unchanged.
                if (mInfo != null && mInfo.length() > 0) {
                    mText.setText(mInfo.replace("\\n", "\n"));
                }
                
                DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
                Cursor cursor = dbHelper.getCursor(type);
                if (cursor != null) {
                    // An existing row for this type is updated in place; otherwise one is
                    // inserted, so this screen keeps at most one row per type.
                    if (cursor.getCount() > 0) {
                        dbHelper.update(type, version, mInfo);
                    } else {
                        dbHelper.insert(type, version, mInfo);
                    }
                    
                }
                
                cursor.close();
                dbHelper.close();
            }
        }
    }
}
