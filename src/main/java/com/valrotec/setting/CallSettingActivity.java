/*
 * Shows a call settings menu of seven rows, built from two parallel resource arrays. Each tap
 * opens an AlertDialog bound to one setting. Most dialogs write the chosen index straight into a
 * static field of Common as soon as an item is tapped, and only their OK button persists it with
 * Common.saveUserInfo. So dismissing a dialog without OK changes the in-memory value but does not
 * save it. Auto-answer is the exception: it writes a boolean into PreferencesWrapper on every tap.
 * The area-code dialog validates free text and saves it both to Common and to the "area_code"
 * preference. The floating-window setting also starts or stops FloatWindowService after saving.
 */
package com.valrotec.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.Common;
import com.valrotec.CornerListView;
import com.valrotec.service.FloatWindowService;
import com.valrotec.utils.PreferencesWrapper;
import com.mimi6141.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Title: CallSettingActivity
 * Description:呼叫设置
 */
public class CallSettingActivity extends Activity {
	private CornerListView cornerListView1 = null;
	/**
	 * Parallel to menu_name_array1: getMenuAdapter reads both arrays at the same index, so this
	 * array must be at least as long as the name array. Both hold seven entries.
	 */
	private int[] menu_image_array1 = { R.drawable.more_bindcall,
			R.drawable.more_bindcall, R.drawable.more_bindcall,	R.drawable.more_bindcall,
			R.drawable.more_bindcall, R.drawable.more_bindcall,
			R.drawable.more_bindcall };
	/**
	 * The order here fixes which handler each row position (0 to 6) calls in onItemClick.
	 */
	private int[] menu_name_array1 = { R.string.more_bhfs,
			R.string.more_zmfb, R.string.more_jpsy, R.string.more_showorhide,
			 R.string.more_autoanswer,R.string.more_fontsetting, R.string.more_zone};

	private TextView mTitleView;

	private Button title_btn_back;

	private Button title_btn_ok;

	private PreferencesWrapper mPreferencesWrapper;


	private ProgressDialog progressDialog = null;
	private int select_show_type = 0;
	private int select_type = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_settings);
		mPreferencesWrapper = new PreferencesWrapper(this);
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.more_hjsz);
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
		createListView1();
	}

	/**
	 * 菜单列表
	 */

	private SimpleAdapter getMenuAdapter(int[] menuNameArray,
			int[] imageResourceArray) {
		// Each row is a map whose "title" and "img" keys are bound to the R.id.title and R.id.img
		// views of more_list_item. Titles are resolved to strings now, while images stay as
		// resource ids.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", this.getApplicationContext().getString(menuNameArray[i]));
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
		return simperAdapter;
	}

	private void createListView1() {
		
		cornerListView1 = (CornerListView) findViewById(R.id.callsetting_list1);
	
		cornerListView1.setAdapter(getMenuAdapter(menu_name_array1,
				menu_image_array1));
		cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The positions follow the order of menu_name_array1: 0 dial mode, 1 floating
				// icon, 2 key sound, 3 number display, 4 auto-answer, 5 font, 6 area code.
				if (position == 0) {	
					dialShow();
				}
				
				if (position == 1) {
					desktopFloatShow();
				}
				
				if (position == 2) {
					dialSound();
				}
				
				if (position == 3) {
					showOrHidePhone();
				}
				
				if (position == 4) {
					autoanswerSetting();
				}
				
				
				if (position == 5) {
					fontSetting();
				}
				
				
				if (position == 6) {
					// zone() only builds the dialog, so show() is needed here. It builds a new
					// dialog on every tap, prefilled from the saved preference.
					zone().show();
					
				}
				
			}
		});
	}
	
	
	
	/**
	 * 呼叫方式显示
	 */
	private void dialShow() {
		// The item checked at first is the current Common.iCallTip, taken as an index into
		// R.array.call_setting2. A tap changes the field at once, and only OK saves it.
		new AlertDialog.Builder(this)
				.setTitle(R.string.more_bhfs)
				.setSingleChoiceItems(R.array.call_setting2,
						Common.iCallTip,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Common.iCallTip = which;
							}
						})

				.setPositiveButton(getString(R.string.app_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Common.saveUserInfo(CallSettingActivity.this);
								
							}
						}).create().show();
	}
	
	/**
	 * 桌面浮标显示
	 */
	private void desktopFloatShow() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.more_zmfb)
				.setSingleChoiceItems(R.array.call_setting2,
						Common.iDesktopFloat,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Common.iDesktopFloat = which;
							}
						})

				.setPositiveButton(getString(R.string.app_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								Common.saveUserInfo(CallSettingActivity.this);
								// After saving, index 1 stops FloatWindowService and any other
								// index starts it. Example: choosing the second item (1) stops the
								// service; choosing the first (0) starts it.
								if(Common.iDesktopFloat ==1){
									Intent intentFloatWindow = new Intent(CallSettingActivity.this, FloatWindowService.class);
									CallSettingActivity.this.stopService(intentFloatWindow);
								}else{
									Intent intentFloatWindow = new Intent(CallSettingActivity.this, FloatWindowService.class);
									CallSettingActivity.this.startService(intentFloatWindow);
								}
							}
					
						}).create().show();
	}
	
	/**
	 * 拨号音效显示
	 */
	private void dialSound() {
		// Follows the same pattern as dialShow, but for Common.iDialerTipSound.
		new AlertDialog.Builder(this)
				.setTitle(R.string.more_jpsy)
				.setSingleChoiceItems(R.array.call_setting2,
						Common.iDialerTipSound,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Common.iDialerTipSound = which;
							}
						})

				.setPositiveButton(getString(R.string.app_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							
								Common.saveUserInfo(CallSettingActivity.this);
							}
						}).create().show();
	}
	/**
	 * 号码隐藏显示
	 */
	private void showOrHidePhone() {
		// Uses its own list, R.array.call_show_setting, and the chosen index is stored in
		// Common.iShowOrHidePhone.
		new AlertDialog.Builder(this)
				.setTitle(R.string.more_showorhide)
				.setSingleChoiceItems(R.array.call_show_setting,
						Common.iShowOrHidePhone,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Common.iShowOrHidePhone = which;
							}
						})

				.setPositiveButton(getString(R.string.app_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								Common.saveUserInfo(CallSettingActivity.this);
							}
					
						}).create().show();
		
	}
	
	/**
	 * The boolean preference maps to list indexes: true is index 0 and false is index 1. A tap
	 * writes the preference at once, so the OK button has nothing left to save and Common is not
	 * involved.
	 */
	private void autoanswerSetting(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.more_autoanswer)
			.setSingleChoiceItems(R.array.call_setting2,
					mPreferencesWrapper.getPreferenceBooleanValue("autoanswer")?0:1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							mPreferencesWrapper.setPreferenceBooleanValue("autoanswer", which == 0);//which 为 0 时设置为自动接听
						}
					})

			.setPositiveButton(getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							
						}
					}).create().show();
		
	}

	
	/**
	 * The chosen index into R.array.call_rec_fontsetting goes into Common.iCallRecFont and is
	 * persisted only on OK.
	 */
	private void fontSetting(){
		new AlertDialog.Builder(this)
			.setTitle(R.string.more_fontsetting)
			.setSingleChoiceItems(R.array.call_rec_fontsetting,
					Common.iCallRecFont,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							Common.iCallRecFont = which;
							Log.i("font setting",String.valueOf(which));
						}
					})

			.setPositiveButton(getString(R.string.app_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							
							Common.saveUserInfo(CallSettingActivity.this);
						}
					}).create().show();
		
	}

	
	/**
	 * 区号设置界面显示
	 */
	private AlertDialog zone() {
		LayoutInflater factory = LayoutInflater.from(this);
		// A new view is inflated on each call. etZone is final so that the OK listener can read
		// the text typed into this dialog.
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_zone, null);
		final EditText etZone = (EditText) textEntryView
				.findViewById(R.id.et_zone_edit);
		etZone.setText(mPreferencesWrapper.getPreferenceStringValue("area_code"));

		return new AlertDialog.Builder(this)
				.setTitle(R.string.more_zone).setView(textEntryView)
				.setPositiveButton(R.string.app_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String strZone = etZone.getText().toString();
								// 空区号允许保存，非空时须为以0开头的3或4位
								if((strZone.length()!=0)
										&&(!(strZone.length()==3||strZone.length()==4)||!strZone.startsWith("0"))){
									Toast.makeText(CallSettingActivity.this, "请输入正确的区号",Toast.LENGTH_LONG).show();
									// Opens a fresh dialog, which is prefilled from the saved
									// "area_code" preference rather than from the rejected text.
									zone().show();
								}else{
									// A valid code is stored in both places: Common.iZone,
									// persisted through saveUserInfo, and the "area_code"
									// preference that prefills this dialog.
									Common.iZone = strZone;
									Common.saveUserInfo(CallSettingActivity.this);
									mPreferencesWrapper.setPreferenceStringValue("area_code", strZone);
								}
							}
						})
				.setNegativeButton(R.string.app_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}

	
}
