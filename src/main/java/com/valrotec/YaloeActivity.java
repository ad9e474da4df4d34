/*
 * Hosts the app's main tab screen, with five activity tabs driven by a row of radio buttons and a
 * call bar that forwards taps to DialActivity. On start it loads user info and, when online,
 * starts a chain of XML POST requests: settings, then login, then a system message, then an update
 * check, and finally an APK download and install. Every request goes through RequestTask or
 * DownLoadAPK and returns to postExecute, which reads the shared request_type field to decide how
 * to parse the reply and which request to send next. Because only one request_type exists, each
 * request is started only after the previous reply has been handled. A static instance lets other
 * screens reach the live activity.
 */
package com.valrotec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.DownLoadAPK;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.http.UpdateProcessInterface;
import com.valrotec.service.FloatWindowService;
import com.valrotec.service.GetAdertService;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.utils.PreferencesWrapper;
import com.valrotec.welecome.WelcomeActivity;
import com.mimi6141.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class YaloeActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener, RequestTaskInterface,
		UpdateProcessInterface

{
	/**
	 * Callback for anything that needs to ask this screen to show a popup; no code here calls it.
	 */
	public interface KeyInterface {
		public void popup();
	}

	private static final String TAG = "YaloeActivity";
	public static final String LAST_KNOWN_VERSION_PREF = "last_known_version";
	private TabHost mHost;
	public ImageButton mbtnHideCallBar;
	/**
	 * mlayCallBar and mlayMainTabGroup are swapped: hiding the call bar shows the tab group again.
	 */
	public LinearLayout mlayCallBar,mlayMainTabGroup,mlayDialShow;
	public ImageButton mbtnAddContact;
	private RadioButton mbtnWeishop;
	public LinearLayout mlayCall;
	private Intent mTXLIntent,mGRSCIntent,mMoreIntent,mDialIntent,
			mWeishopIntent;
	private FrameLayout mFrameWeishop;
	private DisplayMetrics displayMetrics;
	private Handler mHandler;
	/**
	 * Tracks whether the dial tab's keypad is showing, so each tap on the dial button flips it;
	 * other tabs set it to false so the next dial tap shows the keypad again.
	 */
	private boolean misDialCheck = true;
	private String message = "";
	private String msg = "";
	private ProgressDialog progressDialog = null;
	private int repeatCount = 0;
	/**
	 * Chooses how postExecute reads the next reply: 7 settings, 1 login, 4 system message, 5
	 * update check, 6 APK download.
	 */
	int request_type = 1;
	private String mReturnMSG;
	private PopupWindow mPopupSysMsg;
	private TimerTask task = null;
	private Timer timer = null;
	/**
	 * Key for both the stored system message row in msg_db and the msg_type sent to the server.
	 */
	private int type = 6;
	/**
	 * Message version sent by submitGetMsg; getLocalMsg and the type 4 reply both overwrite it.
	 */
	private String version = "1.0";
	/**
	 * Set in onCreate and cleared in onDestroy only by the same object.
	 */
	private static YaloeActivity instance;// instance单例
	private String mAPKUrlPath = "";
	private ProgressBar mProgressBar;
	private AlertDialog mProgressDialog;
	private JSONArray mDaHao;

	/**
	 * Builds one tab whose label and icon come from resources and whose body is the activity
	 * started by content.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView, which looks up views in this layout.
		setContentView(R.layout.main);
		
		instance = this;
		initView();
		// Loads saved user data into Common before the phone number and password checks below read
		// it.
		Common.getUserInfo(this);
		Common.androidOsInfo();

		// With no stored phone number, welcome either leaves for WelcomeActivity or asks the user
		// to bind an account.
		if(Common.iMyPhoneNumber.length() == 0){
			welcome();
		}
		
		if (Common.isConnNetWork(this) == 3) {
			// Starts the request chain; later steps are sent from postExecute.
			submitGetSetting();
		}
		
		if(Common.iDesktopFloat == 0){
			Intent intent = new Intent(this,FloatWindowService.class);
			startService(intent);
		}
		
		if(Common.isConnectingToInternet(this) == 3){
			Intent intent = new Intent(this, GetAdertService.class);
			startService(intent);
		}
	}
	
	/**
	 * Reads the "visit" int from the launch intent's "key" bundle and defaults to 0 when the
	 * bundle is absent. A value of 0 opens WelcomeActivity and finishes this screen; any other
	 * value stays here and shows the binding prompt.
	 */
	private void welcome(){
		int visit = 0;
		Intent intent = this.getIntent();
		if(intent != null){
			Bundle bundle = intent.getBundleExtra("key");
			if(bundle != null){
				visit = bundle.getInt("visit");
			}
			if (visit == 0) {
				Intent intent1 = new Intent(YaloeActivity.this,
						WelcomeActivity.class);
				startActivity(intent1);
				finish();
			} else {
				showBangdingTip();
			}
		}else{
			Intent intent2 = new Intent(YaloeActivity.this, WelcomeActivity.class);
			startActivity(intent2);
			finish();
		}
	}

	public static YaloeActivity getInstant() {
		return instance;
	}

	private void initView() {
		// A daemon timer, so its thread never keeps the process alive.
		timer = new Timer(true);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen size is stored in Common so other screens can read it without measuring again.
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iheightPixels = displayMetrics.heightPixels;

		mbtnWeishop = (RadioButton) findViewById(R.id.main_tab_weishop);
		mFrameWeishop = (FrameLayout) findViewById(R.id.flay_weishop);
		// The shop tab is shown only when a shop URL was saved from an earlier settings reply;
		// postExecute can change this later.
		if (Common.iWeiShopUrl != null && Common.iWeiShopUrl.length() != 0) {
			mFrameWeishop.setVisibility(View.VISIBLE);
			mbtnWeishop.setText(Common.iWeiShopName);
		} else {
			mFrameWeishop.setVisibility(View.GONE);
		}
		mGRSCIntent = new Intent(this, ChongZhiListActivity.class);
		mTXLIntent = new Intent(this, ContactsActivity.class);
		mMoreIntent = new Intent(this, MoreActivity.class);
		mDialIntent = new Intent(this,DialActivity.class); 
		mWeishopIntent = new Intent(this,WeishopActivity.class);

		mlayMainTabGroup = (LinearLayout)findViewById(R.id.main_tab_group);
		mlayCallBar = (LinearLayout) findViewById(R.id.lay_show_call);
		mlayCall = (LinearLayout) findViewById(R.id.dialcall);
		mlayCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call bar only forwards to the dial screen, which must already exist because
				// the dial tab is the first one shown.
				DialActivity.getInstance().sumbitCall2();
			}
		});
		mbtnHideCallBar = (ImageButton) findViewById(R.id.ibtn_dial);
		mbtnHideCallBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mlayCallBar.setVisibility(View.GONE);
				mlayMainTabGroup.setVisibility(View.VISIBLE);
				// Clears all tab buttons, switches to the dial tab and rechecks its button, so
				// exactly one button stays checked.
				setRadioButtonCheckedToFalse();
				mHost.setCurrentTabByTag("dial_tab");
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setChecked(true);
			}
		});

		mbtnAddContact = (ImageButton) findViewById(R.id.ibtn_add_contact);
		mbtnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialActivity.getInstance().insertContact();
			}
		});

		((RadioButton) findViewById(R.id.main_tab_grsc))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_txl))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_weishop))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_more))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_dial))
				.setOnCheckedChangeListener(this);
		
		((RadioButton) findViewById(R.id.main_tab_dial))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A RadioButton click checks the button before this listener runs, so this
						// handler only decides whether to hide or show the dial screen's keypad.
						// With text typed, only mlayDial is toggled; with an empty number, the
						// call log and the mlayOval view are swapped too, and the oval is shown
						// again only when Common.iIsHasAD is set.
						int dialLength = DialActivity.getInstance().numberTextView.getText()
								.toString().length();
						if (misDialCheck == true) {
							((RadioButton) findViewById(R.id.main_tab_dial))
							.setChecked(false);
							misDialCheck = false;
							if (dialLength > 0) {
								DialActivity.getInstance().mlayDial.setVisibility(View.GONE);
							} else {
								DialActivity.getInstance().mlayDial.setVisibility(View.GONE);
								DialActivity.getInstance().mDiallogList.setVisibility(View.VISIBLE);
								DialActivity.getInstance().mlayOval.setVisibility(View.GONE);
							}
						} else {
							((RadioButton) findViewById(R.id.main_tab_dial))
							.setChecked(true);
							misDialCheck = true;
							if (dialLength > 0) {
								DialActivity.getInstance().mlayDial.setVisibility(View.VISIBLE);
							} else {
								DialActivity.getInstance().mlayDial.setVisibility(View.VISIBLE);
								if(Common.iIsHasAD){
									DialActivity.getInstance().mDiallogList.setVisibility(View.GONE);
									DialActivity.getInstance().mlayOval.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});

		// Tabs are added only after the Intents exist; tags must match those used in
		// onCheckedChanged and the hide-call-bar handler.
		mHost = getTabHost();
		mHost.addTab(buildTabSpec("mgrsc_tab", R.string.bar_grsc,
				R.drawable.grsc, mGRSCIntent));
		mHost.addTab(buildTabSpec("mtxl_tab", R.string.bar_txl, R.drawable.txl,
				mTXLIntent));
		mHost.addTab(buildTabSpec("more_tab", R.string.bar_more,
				R.drawable.more, mMoreIntent));
		mHost.addTab(buildTabSpec("dial_tab", R.string.agent_tab,
				R.drawable.more, mDialIntent));
		mHost.addTab(buildTabSpec("weishop_tab", R.string.weishop_tab,
				R.drawable.more, mWeishopIntent));
		// Starts on the dial tab with its button checked, so DialActivity is created early for the
		// call bar listeners.
		mHost.setCurrentTabByTag("dial_tab");
		((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(true);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
	}

	/**
	 * Each setChecked(false) fires onCheckedChanged with isChecked false, which that method
	 * ignores.
	 */
	private void setRadioButtonCheckedToFalse() {
		((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_more)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_dial)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_weishop)).setChecked(false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Only reacts to a button becoming checked. It first clears every button, then switches
		// the TabHost and rechecks the chosen one. Any tab other than dial marks the dial button
		// as selected and resets misDialCheck, so the next dial tap shows the keypad.
		if (isChecked == true) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_txl:
				mHost.setCurrentTabByTag("mtxl_tab");
				((RadioButton) findViewById(R.id.main_tab_txl))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			case R.id.main_tab_grsc:
				mHost.setCurrentTabByTag("mgrsc_tab");
				((RadioButton) findViewById(R.id.main_tab_grsc))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			case R.id.main_tab_more:
				mHost.setCurrentTabByTag("more_tab");
				((RadioButton) findViewById(R.id.main_tab_more))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			case R.id.main_tab_dial:
				mHost.setCurrentTabByTag("dial_tab");
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(false);
				break;
			case R.id.main_tab_weishop:
				mHost.setCurrentTabByTag("weishop_tab");
				((RadioButton) findViewById(R.id.main_tab_weishop))
						.setChecked(true);
				((RadioButton) findViewById(R.id.main_tab_dial))
						.setSelected(true);
				misDialCheck = false;
				break;
			}
		}
	}

	/**
	 * Builds a wrap-content popup from activity_notice_pop whose cancel image dismisses it;
	 * closeOptionsMenu, onOptionsMenuClosed and onDestroy also dismiss it.
	 */
	private void initSysTipPopupwindow(String pMsg) {
		View pop = LayoutInflater.from(YaloeActivity.this).inflate(
				R.layout.activity_notice_pop, null);
		mPopupSysMsg = new PopupWindow(pop, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupSysMsg.setAnimationStyle(R.style.popup_style);
		ImageView cancel = (ImageView) pop.findViewById(R.id.tv_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupSysMsg.dismiss();
			}
		});
	}

	/**
	 * Sends account, phone number, card account and password as XML. The reply is read in
	 * postExecute under type 1.
	 */
	private void submitLogin() {
		request_type = 1;
		String url = Common.loginPath();
		String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"
				+ Common.iAccount
				+ "</account><msisdn>"
				+ Common.iMyPhoneNumber
				+ "</msisdn><acctcard>"
				+ Common.iCarAccount
				+ "</acctcard><password>" + Common.iPassword + "</password></request>";
		RequestTask requestTask = new RequestTask(YaloeActivity.this, url,
				requestParam, "POST", YaloeActivity.this);
		requestTask.execute(url);
	}

	/**
	 * Sends Common.iAgentId as both productid and agentid. The reply, read under type 7, fills
	 * Common fields and then triggers login.
	 */
	private void submitGetSetting() {
		request_type = 7;
		String url = Common.getSysSetting();
		String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><productid>"
				+ Common.iAgentId
				+ "</productid><agentid>"
				+ Common.iAgentId
				+ "</agentid></request>";
		RequestTask requestTask = new RequestTask(YaloeActivity.this, url,
				requestParam, "POST", YaloeActivity.this);
		requestTask.execute(url);
	}

	/**
	 * Returns the stored text for this.type from msg_db, or "" when there is no row. As a side
	 * effect it sets version to the stored version.
	 */
	private String getLocalMsg() {
		DatabaseHelper dbHelper = new DatabaseHelper(YaloeActivity.this,
				"msg_db", null, 1);
		Cursor cursor = dbHelper.getCursor(type);
		String pStr = "";
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			version = cursor.getString(cursor.getColumnIndex("version"));
			pStr = cursor.getString(cursor.getColumnIndex("string"));
			cursor.close();
			dbHelper.close();
		} else {
			cursor.close();
			dbHelper.close();
		}
		return pStr;
	}

	/**
	 * Sends the current type and version. Under type 4, postExecute compares the returned message
	 * with the stored one before showing it.
	 */
	private void submitGetMsg() {
		request_type = 4;
		String url = Common.getMsgPath();
		String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msg_type>"
				+ type + "</msg_type><msg_version>" + version + "</msg_version></request>";
		RequestTask requestTask = new RequestTask(YaloeActivity.this, url,
				requestParam, "POST", YaloeActivity.this);
		requestTask.execute(url);
		Log.i(TAG, "submitGetMsg = " + requestParam);
	}

	/**
	 * Sends the app's version code with the agent id as mcid. A reply with code 0 and a non-empty
	 * url offers an update.
	 */
	private void checkUpdateAPK() {
		request_type = 5;
		String url = Common.updatePath();
		String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><version>" + Common.iVersionCode + "</version><platform>Android</platform><mcid>" + Common.iAgentId + "</mcid></request>";
		RequestTask requestTask = new RequestTask(YaloeActivity.this, url,requestParam, "POST", YaloeActivity.this);
		requestTask.execute();
		Log.i(TAG, "checkUpdateAPK = " + requestParam);
	}

	/**
	 * Starts the download from mAPKUrlPath. Progress arrives through processUpate, and the saved
	 * file path arrives through postExecute under type 6.
	 */
	private void downloadAPK() {
		request_type = 6;
		DownLoadAPK downLoadAPK = new DownLoadAPK(YaloeActivity.this,mAPKUrlPath, this,YaloeActivity.this);
		downLoadAPK.execute();
	}

	private void showUpdateVersionDialog() {
		new AlertDialog.Builder(YaloeActivity.this)
				.setTitle(R.string.soft_update_tip)
				.setMessage(R.string.soft_update_msg)
				.setPositiveButton(R.string.update_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// showUpdateDialog must run before downloadAPK, because it creates
								// mProgressBar, which processUpate writes to.
								dialog.dismiss();
								showUpdateDialog();
								downloadAPK();
							}
						})
				.setNegativeButton(R.string.update_no,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private void showUpdateDialog() {
		View v = LayoutInflater.from(YaloeActivity.this).inflate(
				R.layout.update_probar, null);
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		AlertDialog.Builder build = new AlertDialog.Builder(YaloeActivity.this);

		build.setTitle(R.string.updateing).setView(v);
		mProgressDialog = build.create();
		mProgressDialog.show();
	}

	/**
	 * Shows the message field as set by the type 4 branch of postExecute; OK only closes the
	 * dialog.
	 */
	private void showMessageTip() {
		Log.i(TAG, "showMessageTip = " + message);
		String title = getString(R.string.app_tip);
		String okText = getString(R.string.app_ok);
		new AlertDialog.Builder(YaloeActivity.this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Offers to open BangDingActivity; any exception while building the dialog is only printed.
	 */
	private void showBangdingTip() {
		try {
			String title = getString(R.string.app_tip);
			String okText = getString(R.string.app_ok);
			String cancelText = getString(R.string.app_cancel);
			String messageText = getString(R.string.app_update_tip3);
			new AlertDialog.Builder(YaloeActivity.this)
					.setTitle(title)
					.setMessage(messageText)
					.setPositiveButton(okText, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent mIntent = new Intent();
									mIntent.setClass(YaloeActivity.this,
											BangDingActivity.class);
									startActivity(mIntent);
								}
							})
					.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static final boolean isInstanciated() {
		return instance != null;
	}
	/**
	 * Unlike getInstant, which may return null, this throws when no instance is live.
	 */
	public static final YaloeActivity instance() {
		if (instance != null) {
			return instance;
		} else {
			throw new RuntimeException("YaloeActivity not instantiated yet");
		}
	}
	
	/**
	 * Callback for every RequestTask and DownLoadAPK started here. Null or empty replies are
	 * dropped for all request types, which also stops the chain at that step.
	 */
	@Override
	public void postExecute(String result) {
		if (result == null || result.equals("")){
			return;
		}
		
		AnalysisXML analysisXML = new AnalysisXML();
		if(request_type == 7){
			Log.i(TAG, " 7 = " + result);
			// Settings are applied only when rcode is "0", but login below is tried either way.
			String mRcode = AnalysisXML.parseResponseXML(result, "rcode");
			if (mRcode != null && mRcode.equals("0")) {
				Common.serviceTel = AnalysisXML.parseResponseXML(result, "phone");
				String vipUrl = AnalysisXML.parseResponseXML(result, "vipurl");
				if(vipUrl != null && vipUrl.length() != 0){
					// vipurl must hold exactly one "@": "Shop@path" gives the name "Shop" and the
					// URL "path". A value with two "@" splits into three parts and leaves the shop
					// tab unchanged.
					String[] url = vipUrl.split("@");
					if(url.length == 2){
						mFrameWeishop.setVisibility(View.VISIBLE);
						mbtnWeishop.setText(url[0]);
						Common.iWeiShopUrl = url[1];
						Common.iWeiShopName = url[0];
					}				
				}else{
					mFrameWeishop.setVisibility(View.GONE);
					Common.iWeiShopName = "";
					Common.iWeiShopUrl = "";
				}
				if (AnalysisXML.parseResponseXML(result, "officeweb") != null) {
					Common.iOfficeWebUrl = AnalysisXML.parseResponseXML(result,"officeweb");
				}
				if (AnalysisXML.parseResponseXML(result, "bycontent") != null) {
					Common.iBycontent = AnalysisXML.parseResponseXML(result,"bycontent");
				}
				if (AnalysisXML.parseResponseXML(result, "baoyue") != null) {
					Common.iBaoyue = Integer.valueOf(AnalysisXML.parseResponseXML(result,"baoyue"));
				}
				if (AnalysisXML.parseResponseXML(result, "recharge") != null) {
					Common.iRechargSetting = Integer.valueOf(AnalysisXML.parseResponseXML(result, "recharge"));		
				}
				// Share text is stored in msg_db under type 10 with a fixed version "1.0",
				// updating the row if one exists and inserting otherwise.
				String sharecontent = AnalysisXML.parseResponseXML(result, "share");
				if(sharecontent != null && sharecontent.length() > 0){
					DatabaseHelper dbHelper = new DatabaseHelper(YaloeActivity.this, "msg_db", null, 1);
					Cursor cursor = dbHelper.getCursor(10);
					if(cursor != null){
						if(cursor.getCount() > 0){
							dbHelper.update(10, "1.0", sharecontent);
						}else{
							dbHelper.insert(10, "1.0", sharecontent);
						}
					}
					cursor.close();
					dbHelper.close();
				}
				// Persists the Common fields just changed so they survive a restart.
				Common.saveUserInfo(this);
			}
			
			// Login needs both a phone number and a password, so new users stop here after the
			// settings step.
			if (Common.iMyPhoneNumber.length() > 0 && Common.iPassword.length() > 0) {
				submitLogin();
			}
			
		}else if(request_type == 6){
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// For type 6 the reply is the downloaded file's path rather than XML. A file at the
			// expected external storage path is opened directly; any other path is first chmod 644
			// (owner read-write, others read), and the installer is then opened on it.
			String apkName = Environment.getExternalStorageDirectory() + "/"
					+ Common.iAPKName;
			if (result.equals(apkName)) {
				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(new File(result));
				intent2.setDataAndType(uri,
						"application/vnd.android.package-archive");
				startActivity(intent2);
			} else {
				String[] command = { "chmod", "644", result };
				ProcessBuilder builder = new ProcessBuilder(command);
				try {
					builder.start();
					Intent intent2 = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File(result));
					intent2.setDataAndType(uri,
							"application/vnd.android.package-archive");
					startActivity(intent2);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} else if (request_type == 5) { // check update APK
			// The type 5 reply is XML whose code "0" and non-empty url trigger the update prompt;
			// mAPKUrlPath keeps the URL for downloadAPK.
			if (result == null || result.length() == 0) {
				return;
			}
			String code = analysisXML.paramXml(result, "code");
			if (code != null && code.equals("0")) {
				mAPKUrlPath = analysisXML.paramXml(result, "url");
				if (mAPKUrlPath != null && mAPKUrlPath.length() > 0) {
					showUpdateVersionDialog();
				}
			}
		} else if (request_type == 4) { // system msg tip
			Log.i(TAG, "message = " + result);
			String code = analysisXML.paramXml(result, "code");
			if ("0".equals(code)) {
				message = analysisXML.paramXml(result, "msg");
				if(message != null){
					// Turns literal backslash-n sequences from the server into real line breaks.
					message = message.replace("\\n", "\n");
				}
				// getLocalMsg sets version from the database first, so a version in the reply,
				// read next, takes priority.
				String localMsg = getLocalMsg();
				if (analysisXML.paramXml(result, "version") != null) {
					version = analysisXML.paramXml(result, "version");
				}
				PreferencesWrapper preferencesWrapper = new PreferencesWrapper(
						this);
				String time = preferencesWrapper.getPreferenceStringValue("sys_msg_tip_time");
				// A non-empty message is shown if it differs from the stored one, if no show time
				// is saved, or if at least 12 hours have passed (12*60*60*1000 = 43,200,000 ms).
				// For example, the same text last shown 13 hours ago is shown again, while the
				// same text shown 2 hours ago is not.
				if (message != null && message.length() > 0 && 
						(localMsg == null
								|| localMsg.equals(message) == false
								|| time == null || (System.currentTimeMillis()
								- Long.parseLong(time) >= 12 * 60 * 60 * 1000))) {
					showMessageTip();
					// Saves the show time and stores the message with its version, so the checks
					// above work on the next run.
					preferencesWrapper.setPreferenceStringValue(
							"sys_msg_tip_time",
							String.valueOf(System.currentTimeMillis()));
					DatabaseHelper dbHelper = new DatabaseHelper(YaloeActivity.this, "msg_db", null, 1);
					Cursor cursor = dbHelper.getCursor(type);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							dbHelper.update(type, version, message);
						} else {
							dbHelper.insert(type, version, message);
						}
					}
					cursor.close();
					dbHelper.close();
				}
			}
			// The update check runs after every system message reply, whatever its code.
			checkUpdateAPK();
		} else if (request_type == 1) {
			// A successful login goes on to the system message, which then leads to the update
			// check. A failed login skips straight to the update check.
			if ("0".equals(analysisXML.paramXml(result, "code"))) {
				submitGetMsg();
			} else if ("0".equals(analysisXML.paramXml(result, "code")) == false) {
				checkUpdateAPK();
			}
		}
	}

	@Override
	public void processUpate(int progress) {
		// Relies on showUpdateDialog having run before the download started.
		mProgressBar.setProgress(progress);
	}

	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		if (mPopupSysMsg != null) {
			mPopupSysMsg.dismiss();
		}
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
		if (mPopupSysMsg != null) {
			mPopupSysMsg.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so a newer instance created
		// before this one is destroyed stays reachable.
		if (instance == this) {
			instance = null;
		}
		if(mPopupSysMsg != null){
			mPopupSysMsg.dismiss();
		}
	}
}
