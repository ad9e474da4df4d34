/*
 * Shows the waiting screen for a callback call. It posts an XML request with the account, the
 * user's own number and the number to call, and on a reply code of "1" starts a one-second timer.
 * When the "autoanswer" preference is true, the layout is inflated into a full-screen window added
 * through WindowManager; otherwise it is the normal content view. Timer ticks, the phone-state
 * listener and a background advert loader all post integer messages to one Handler, which redraws
 * the call time, stops MediaPlayService, closes the screen or pages the advert images. Static
 * fields of Common (iIsCalling, iShowAutoAnswer, iEndCallUIFlag) carry state between the listener,
 * the timer thread and the next call, and onDestroy writes a call-log entry and resets them.
 */
package com.valrotec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.valrotec.autoanswer.AutoAnswerIntentService;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.service.MediaPlayService;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.utils.PreferencesWrapper;
import com.valrotec.utils.SlideImageLayout;
import com.mimi6141.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName:CallWaitActivity <br/>
 * Descript:发起呼叫&触发回呼 <br/>
 */
public class CallWaitActivity extends Activity implements RequestTaskInterface{
	/**
	 * TAG:日志调试
	 */
	private String TAG ="CallWaitActivity";
	/**
	 * 运用列表来保存更换的不同布局 
	 * mlayCallAdert:广告(原图广告) 
	 * mImagePageViews:广告(滑动)
	 * mSlideImageLayout:滑动图片广告	
	 * mViewPager:滑动图片的广告
	 */
	private RelativeLayout mlayCallAdert;
    /**
     * Advert pages, one per bitmap in mAdertBitmaps. The list is built by initAdetViews on message
     * 7 and stays null until then.
     */
    private ArrayList<View> mImagePageViews;
    private SlideImageLayout mSlideImageLayout;
	private ViewPager mViewPager;
	
	// 是否静音
	private boolean misSilence = true;
	// 扬声器是否开启状态
	private boolean misHFP = true;
	
	private TextView mtvCallSataus;
	private TextView mtvUserName;
	private TextView mtvUserNumber;
	private TextView mtvCallTime;
	
	private Button mbtnEndCall;
	private Button mbtnSilence;
	private Button mbtnHFP;
	
	private Bitmap mBitmap;
	private AudioManager mAudioManager;
	private long mSartTime;
	
	// 使用处理器来判断不同状态
	private Handler mHandler;
	/**
	 * True from the start of MediaPlayService in onCreate until it is stopped. Every stopService
	 * call checks it and then clears it, so the service is stopped at most once.
	 */
	private boolean mIsRring = false;
	// 响铃监听定时器是否已启动
	private boolean mRingWatchStarted = false;
	/**
	 * mCount holds the seconds and mHour and mMinute take its carries. Together they give both the
	 * on-screen time and the call-log duration.
	 */
	private int mHour = 0;
	private int mMinute = 0;
	private int mSecond = 0;
	private int mCount = 0;
	
	// 通话计时定时器
	private Timer mTimer = new Timer();
	
	/**
	 * Set to null by stopRingWatchTimer and created again by startRingWatchTimer, because a
	 * cancelled Timer cannot schedule new tasks.
	 */
	private Timer mRingWatchTimer = new Timer();
	private TimerTask mRingWatchTimerTask;
	private TimerTask mTimerTask;
	private String mCallFaill;
	private PreferencesWrapper mPreferencesWrapper;
	/**
	 * Counts timer ticks while Common.iIsCalling is true. Once it reaches 5, every later tick
	 * sends message 6.
	 */
	private int mWaitCallCount;
	private View mView;
	TelephonyManager telManager;
	/**
	 * Registered for call-state changes in onCreate and unregistered in onDestroy.
	 */
	private MobliePhoneStateListener mPhoneStateListener = new MobliePhoneStateListener();
	private ViewGroup mImageCircleView = null;
	
	// Slide Layout
	private ImageView[] mImageCircleViews= null;
	/**
	 * Filled on the advert thread in getAdert, then read on the main thread only after message 7
	 * arrives.
	 */
	private ArrayList<Bitmap> mAdertBitmaps = new ArrayList<Bitmap>();
	
	/**
	 * Cycles from 0 to 5, one step per timer tick, to pace the advert paging.
	 */
	private int mAdertPlayDelay = 0;
	private int pageIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//判断 setContentView(int),使界面显示
        mPreferencesWrapper = new PreferencesWrapper (this);
		// The same preference is read again in initView to choose where views are looked up, so
		// both places must agree. In normal mode mView stays null, and clearTopWindow tolerates
		// that.
		if(!mPreferencesWrapper.getPreferenceBooleanValue("autoanswer"))
		{
			setContentView(R.layout.callwait);
		} else	{
			mView = LayoutInflater.from(CallWaitActivity.this).inflate(R.layout.callwait, null);
			//给现有图层加一个顶级显示
			showTopWindow(mView);
		}
		
		
		/**
		 * 通过getSystemService()取得AudioManager对象，
		 * 用来控制扬声器和静音
		 */
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		//初始化控件
		initView();
		//加监听器
		initListener();
		
		//初始化接电话时的监听
		telManager = (TelephonyManager) getSystemService
				(android.content.Context.TELEPHONY_SERVICE);
		telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		/**
		 * 使用处理器来获取状态
		 */
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Message codes: 2 redraws the time, 4 ends the screen after the call goes idle, 5
				// stops MediaPlayService, 6 closes the screen if the phone is ringing, 7 builds
				// the advert views, and 8 turns the advert page.
				switch(msg.what)
				{
					// 定时器走的方法
					case 2:
						mtvCallTime.setText(mHour+":" + mMinute+":"+mCount);
						break;
					// Sent by the timer after the listener sets iEndCallUIFlag on IDLE. It removes
					// the overlay before finishing in auto-answer mode.
					case 4:
						if(mIsRring)
						{
							Intent intent = new Intent(CallWaitActivity.this, MediaPlayService.class);
							stopService(intent);
							mIsRring = false;
						}
						if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer"))
							clearTopWindow(mView);
						finish();
						break;
					// Sent on every tick while mIsRring and iIsCalling are both true. Only the
					// first one does anything, because mIsRring is cleared here.
					case 5:
						if(mIsRring)
						{
							Intent intent = new Intent(CallWaitActivity.this, MediaPlayService.class);
							stopService(intent);
							mIsRring = false;
						}
						break;
					// The call state is read again when the message is handled, so the screen
					// closes only if the phone is ringing at that moment.
					case 6:
						if(telManager.getCallState() == TelephonyManager.CALL_STATE_RINGING){
							if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer"))
								clearTopWindow(mView);
							finish();
						}
						break;
					case 7:
						initAdetViews();
						break;
					case 8:
						//adert play
						if (mViewPager != null && mImagePageViews != null && mImageCircleViews.length!=0) {
							if (mViewPager.getCurrentItem() == mImagePageViews.size()-1) {
								mViewPager.setCurrentItem(0);
							}else{
								mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1);
							}
						}
					default:
						break;
				}
			}
		};	 
		
		/**
		 * 判断网络是否连接
		 */
		if(Common.isConnNetWork(this) == 3)
		{
			//如果网络连接,执行 callBack() 方法
			callBack();
			Intent intent = new Intent(CallWaitActivity.this,MediaPlayService.class);
			startService(intent);					
			// Recorded so that the handler cases, the RINGING branch and onDestroy know the
			// service still has to be stopped.
			mIsRring = true;
		}
		else
			Toast.makeText(this, R.string.no_network,3000).show();
		
		//获取广告	
		new Thread(new Runnable(){
			@Override
			public void run() {
				getAdert();
			}
		}).start();
		
	}
	
	/**
	 * 初始化布局
	 */
	private void initView() 
	{
		// Both branches look up the same ids. They differ only in whether the lookup goes through
		// the overlay view mView or the activity's content view.
		if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer"))	
		{
			mtvCallSataus = (TextView)mView.findViewById(R.id.cw_status_tip);
			mViewPager = (ViewPager)mView.findViewById(R.id.vp_call_ad);
			// The listener is attached now, but onPageSelected uses mSlideImageLayout and
			// mImageCircleViews, which are created only later in initAdetViews.
			mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
			
			mtvUserName = (TextView)mView.findViewById(R.id.cw_tv_name);
			// The name and number are read once from the static fields of Common when the screen
			// is built.
			mtvUserName.setText(Common.iCallName);
			mtvUserNumber = (TextView)mView.findViewById(R.id.cw_tv_number);
			mtvUserNumber.setText(Common.iCallNumber);
			mtvCallTime = (TextView)mView.findViewById(R.id.cw_callTimer);
			mtvCallTime.setText("");

			// 扬声器（扩声器）
			mbtnHFP = (Button)mView.findViewById(R.id.cw_btn_mt);
			// 静音
			mbtnSilence = (Button)mView.findViewById(R.id.cw_btn_voice);
			// 结束按钮
			mbtnEndCall = (Button)mView.findViewById(R.id.cw_btn_end);
			
			//circle的小点
			mImageCircleView = (ViewGroup)mView.findViewById(R.id.layout_circle_images);
		} else	{
			mtvCallSataus = (TextView)findViewById(R.id.cw_status_tip);
			mViewPager = (ViewPager)findViewById(R.id.vp_call_ad);
			mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
			
			mtvUserName = (TextView)findViewById(R.id.cw_tv_name);
			mtvUserName.setText(Common.iCallName);
			mtvUserNumber = (TextView)findViewById(R.id.cw_tv_number);
			mtvUserNumber.setText(Common.iCallNumber);
			mtvCallTime = (TextView)findViewById(R.id.cw_callTimer);
			mtvCallTime.setText("");

			// 扬声器（扩声器）
			mbtnHFP = (Button)findViewById(R.id.cw_btn_mt);
			// 静音
			mbtnSilence = (Button)findViewById(R.id.cw_btn_voice);
			// 结束按钮
			mbtnEndCall = (Button)findViewById(R.id.cw_btn_end);
			
			//circle的小点
			mImageCircleView = (ViewGroup)findViewById(R.id.layout_circle_images);
		}
	}
	
	/**
	 * 给按钮加监听器
	 */
	private void initListener()
	{
		// 扩声器的时候
		mbtnHFP.setOnClickListener(new OnCallSatausClickListener());
		// 静音
		mbtnSilence.setOnClickListener(new OnCallSatausClickListener());
		// 结束按钮
		mbtnEndCall.setOnClickListener(new OnCallSatausClickListener());	
	}

	/**
	 * 获取广告
	 */
	private void getAdert()
	{
		// Opens the advert database "advert_db" at version 8 and reads the rows returned by
		// queryByType(1).
		AdvertBaseHelper advertHelper = new AdvertBaseHelper(this,"advert_db",null,8);
		Cursor cursor = advertHelper.queryByType(1);  //获取广告大图
		// With no rows, message 7 is never sent, so the advert views are never built.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			do{
				byte[] in = cursor.getBlob(cursor.getColumnIndex("bitmap"));
				// Rows with a null blob are skipped, so there can be fewer bitmaps than rows.
				if(in != null){
					Bitmap bmpout = BitmapFactory.decodeByteArray(in, 0, in.length);
					mAdertBitmaps.add(bmpout);
				}
			}while(cursor.moveToNext());
			//通知界面显示广告
			mHandler.sendEmptyMessage(7);
		}
		
		cursor.close();
		advertHelper.close();
		Log.i(TAG, "count size = "+cursor.getCount());
	}
	
	/**
	 * 关闭定时器
	 */
	private void stopTimer()
	{	
		// Both the Timer and its task are cancelled and set to null, so startTimer will create new
		// ones; cancelled ones cannot be scheduled again.
		if (mTimer!= null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
	
	/**
	 * 启动定时器
	 */
	private void startTimer()
	{
		// Creates the Timer and task only when they are missing, so a call after stopTimer builds
		// new ones.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				public void run() {
					// One tick every 1000 ms after a 1000 ms delay, and each tick adds one to
					// mCount. After 60 ticks mCount goes back to 0 and mMinute becomes 1. The
					// display has no padding, e.g. "0:1:5".
					mCount++;
					if (mCount > 59) {
						mCount = 0;
						mMinute++;
						if (mMinute > 59) {
							mMinute = 0;
							mHour++;
						}
					}
					
					// While a call is ringing or active, each tick adds one to mWaitCallCount. For
					// example, ticks 1 to 5 raise it from 0 to 5, and from tick 6 on each tick
					// sends message 6.
					if(Common.iIsCalling){
						if (mWaitCallCount == 5) {	
							mHandler.sendEmptyMessage(6);
						}else{
							mWaitCallCount++;
						}					
					}
					
					// The flag is cleared before the message is sent, so message 4 goes out once
					// for each idle transition.
					if(Common.iEndCallUIFlag){
						Common.iEndCallUIFlag = false;
						mHandler.sendEmptyMessage(4);
					}
					
					if(mIsRring && Common.iIsCalling)
					{
						mHandler.sendEmptyMessage(5); 
					}
					
					// Values 0 to 5 cycle, so message 8 turns the advert page every sixth tick,
					// about every 6 s.
					if ( mAdertPlayDelay == 5) {
						mAdertPlayDelay = 0;	
						mHandler.sendEmptyMessage(8);
					}else{
						mAdertPlayDelay++;
					}
					// This runs on the Timer thread, so every view change, including the time
					// text, is posted to mHandler rather than done here.
					mHandler.sendEmptyMessage(2);
				}
			};
		}
		
		// The first run comes after 1000 ms, then one run every 1000 ms.
		if(mTimer != null && mTimerTask != null )
			mTimer.schedule(mTimerTask, 1000, 1000);
	}

	/**
	 * 启动响铃监听定时器
	 */
	private void startRingWatchTimer()
	{
		if (mRingWatchTimer == null) {
			mRingWatchTimer = new Timer();
		}
		
		if (mRingWatchTimerTask == null) {
			// Each run tries to remove the overlay. clearTopWindow checks isShown, so runs after
			// the overlay is gone do nothing.
			mRingWatchTimerTask = new TimerTask() {
				public void run() {
					clearTopWindow(mView);
					Log.i(TAG, "\u54cd\u94c3\u76d1\u542c\u5b9a\u65f6\u5668\u542f\u52a8...");
				}
			};
		}
		
		// The first run comes after 3000 ms, then every 2000 ms until stopRingWatchTimer is called
		// on OFFHOOK or IDLE.
		if(mRingWatchTimer != null && mRingWatchTimerTask != null )
			mRingWatchTimer.schedule(mRingWatchTimerTask, 3000, 2000);
	}
	
	/**
	 * 关闭响铃监听定时器
	 */
	private void stopRingWatchTimer()
	{	
		if (mRingWatchTimer!= null) {
			mRingWatchTimer.cancel();
			mRingWatchTimer = null;
		}
		
		if (mRingWatchTimerTask != null) {
			mRingWatchTimerTask.cancel();
			mRingWatchTimerTask = null;
		}
	}
	/**
	 * 初始化广告视图（滑动广告）
	 */
	private void initAdetViews(){
		// Runs on the main thread for message 7 and rebuilds the pages and the dot indicators from
		// mAdertBitmaps.
		mImagePageViews = new ArrayList<View>();
		mSlideImageLayout = new SlideImageLayout(this);
		
		mViewPager.setCurrentItem(mAdertBitmaps.size());
		//设置圆点
		mSlideImageLayout.setCircleImageLayout(mAdertBitmaps.size());
		mImageCircleViews = new ImageView[mAdertBitmaps.size()];
		
		// Removes dots left from any earlier build before one dot per bitmap is added.
		mImageCircleView.removeAllViews();
		for(int i = 0;i < mAdertBitmaps.size();i++){
			mImagePageViews.add(mSlideImageLayout.getSlideImageLayout(mAdertBitmaps.get(i)));
			mImageCircleViews[i] = mSlideImageLayout.getCircleImageLayout(i);
			mImageCircleView.addView(mSlideImageLayout.getLinearLayout(mImageCircleViews[i],10,10));
			// The adapter's getCount reads mImagePageViews.size(), so the page count follows the
			// list built in this loop.
			mViewPager.setAdapter(new SlideImageAdapter());
		}
	}
	
	/**
	 * 回呼
	 */
	private void callBack()
	{
		// 本机号码为空时，获取用户信息
		if(Common.iMyPhoneNumber.length() == 0)
			Common.getUserInfo(CallWaitActivity.this);
		
		// Checked again after Common.getUserInfo. If the number is still empty, only a toast is
		// shown, no request is sent and the timer never starts.
		if(Common.iMyPhoneNumber.length() == 0)
			Toast.makeText(this, R.string.app_tip_bangding,3000).show();
		else
		{	
			//此处需要分析下获取的号码是否满足回拨条件
			Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
			//这里有条件分支
			String showorhidenumber = null;
			// When iShowOrHidePhone is 0, the digit 9 is put in front of the number, so "12345" is
			// sent as "912345".
			if(Common.iShowOrHidePhone == 0)
				showorhidenumber = 9+Common.iCallNumber;
			else
				showorhidenumber = Common.iCallNumber;
			
			final String iServerUrl = Common.callPath();
			
			String iParamXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			iParamXML += "<request>";
			iParamXML += "<account>"+Common.iAccount+"</account>";
			iParamXML += "<mynumber>"+Common.iMyPhoneNumber+"</mynumber>";
			iParamXML += "<callnumber>"+showorhidenumber+"</callnumber>";
			iParamXML += "</request>";
			
			String iHttpMethod = "POST";
			// The activity is passed as the RequestTaskInterface, and its postExecute handles the
			// reply text.
			RequestTask iCallObj = new RequestTask(this,iServerUrl,iParamXML, iHttpMethod, this);
			iCallObj.execute(iServerUrl);
		}
	}
	/**
	 * Adds the view as a full-screen TYPE_PRIORITY_PHONE window through the application's
	 * WindowManager. Every finish call in this class first calls clearTopWindow when autoanswer is
	 * set, so the window is removed before the screen closes.
	 */
	public void showTopWindow(View view)	{ 
		  WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);  
		  WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams(); 
		  windowLayoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE; 
		  windowLayoutParams.width= WindowManager.LayoutParams.FILL_PARENT; 
		  windowLayoutParams.height= WindowManager.LayoutParams.FILL_PARENT; 
		  windowLayoutParams.x=0; 
		  windowLayoutParams.y=0; 
		  windowManager.addView(view, windowLayoutParams);
	}
	
	/**
	 * Does nothing for a null view, which is the case in normal mode, or for a view that is not
	 * shown, so repeated calls are harmless.
	 */
	public void clearTopWindow(View view)	{
		if (view != null) {
			if (view.isShown()) {
				WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.removeView(view);
			}
		}
	}
	
	/**
	 * Gets TelephonyManager's private getITelephony method by reflection and hangs up only while
	 * the call state is OFFHOOK. Any Throwable is printed and ignored, so the end button still
	 * closes the screen.
	 */
	private void endCall()	{
		TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		Method mthGetITelephony = null;
		try {
			mthGetITelephony = c.getDeclaredMethod("getITelephony", (Class[]) null);
			mthGetITelephony.setAccessible(true);
			final ITelephony iTel = (ITelephony) mthGetITelephony.invoke(telMag, (Object[]) null);
			//TelephonyManager.CALL_STATE_IDLE == 0, TelephonyManager.CALL_STATE_OFFHOOK = 2
			if (telMag.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				iTel.endCall();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same reflective lookup as endCall to answer a ringing call; exceptions are printed
	 * and ignored.
	 */
	private void startCall()	{
		TelephonyManager telMag = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;
		Method mthGetITelephony = null;
		try {
			mthGetITelephony = c.getDeclaredMethod("getITelephony", (Class[]) null);
			mthGetITelephony.setAccessible(true);
			final ITelephony iTel = (ITelephony) mthGetITelephony.invoke(telMag, (Object[]) null);
			iTel.answerRingingCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener first, so later state changes no longer write to Common or
		// touch this activity.
		telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		stopRingWatchTimer();
		
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		if(mIsRring)
		{
			mIsRring = false;
			Intent intent = new Intent(CallWaitActivity.this,MediaPlayService.class);
			stopService(intent);
		}
		
		// An outgoing entry is written whenever iCallNumber is not empty, whatever the server
		// reply was.
		if(Common.iCallNumber.length() > 0)
		{
			ContentValues values = new ContentValues();
			//维护登出状态下的通话记录
			values.put(Calls.NUMBER, Common.iCallNumber);
			values.put(Calls.DATE, System.currentTimeMillis());
			values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
			// Duration in seconds. For example, 0 hours, 2 minutes and 5 in mCount give 0 + 120 +
			// 5 = 125.
			values.put(Calls.DURATION, (mHour*60*60+mMinute*60+mCount));
			values.put(Calls.NEW, 1);
			values.put(Calls.CACHED_NUMBER_TYPE ,0);
			values.put(Calls.CACHED_NUMBER_LABEL,"");
			values.put(Calls.CACHED_NAME, Common.iCallName); 
			getContentResolver().insert(Calls.CONTENT_URI, values);
		}
		// Common holds static state shared beyond this activity. It is reset here so the next call
		// starts with auto-answer off, no call in progress, the speaker and the mute off and no name.
		Common.iShowAutoAnswer = false;
		Common.iIsCalling = false;
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMicrophoneMute(false);
		Common.iCallName = "";
	}	
	
	@Override
	public void postExecute(String result) {
		// A null or empty result only shows a toast, and the screen stays open.
		if(result != null && !result.equals("")){
			AnalysisXML an = new AnalysisXML();
			// On success, iShowAutoAnswer lets the next RINGING state in the listener trigger
			// auto-answer, and the timer starts ticking.
			if("1".equals(an.paramXml(result,"code")) ){			
				mtvCallSataus.setText(R.string.cw_call_success);
				Common.iShowAutoAnswer = true;
				startTimer();
			}
			else if("-8006006".equals(an.paramXml(result,"code"))){
				Toast.makeText(this, R.string.cw_call_repeat,3000).show();
			}
			else	{
				// Any other code shows the reply's message if it is not empty, or a default text,
				// and then closes the screen.
				String callFail = an.paramXml(result,"message");
				if(callFail != null && callFail.length() >0)
					Toast.makeText(this, callFail,3000).show();
				else
					Toast.makeText(this, R.string.cw_call_fail,3000).show();
				if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer"))
					clearTopWindow(mView);
				finish();				
			}				
		}else{
			Toast.makeText(this, R.string.call_msg_6,3000).show();
		}	
	}
	
	/**
	 * ClassName:OnCallSatausClickListener <br/>
	 * Descript:呼叫状态监听 <br/>
	 */
	private class OnCallSatausClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {			
			switch(v.getId())
			{
				case R.id.cw_btn_mt:
					// Toggles the speaker, then reads the new state back to choose the button
					// background.
					mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
					if(mAudioManager.isSpeakerphoneOn())	{
						mbtnHFP.setBackgroundResource(R.drawable.mt_select);
					}
					else	{
						mbtnHFP.setBackgroundResource(R.drawable.mt_none);
					}
					break;
				case R.id.cw_btn_voice:
					// The background is chosen from the state before the toggle. An unmuted
					// microphone gets voice_select and is then muted.
					if (!mAudioManager.isMicrophoneMute()) {
						mbtnSilence.setBackgroundResource(R.drawable.voice_select);
					}else	{
						mbtnSilence.setBackgroundResource(R.drawable.voice_none);
					}
					mAudioManager.setMicrophoneMute(!mAudioManager.isMicrophoneMute());
					break;
				case R.id.cw_btn_end:
					endCall();
					// Cleared after hanging up, so a following IDLE state no longer sets
					// iEndCallUIFlag.
					Common.iIsCalling = false;
					if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer"))
						clearTopWindow(mView);
					finish();
					break;
				default:
					break;
			}
		}		
	}
	
	/**
	 * ClassName:MobliePhoneStateListener <br/>
	 * Descript:监听电话的状态<br/>
	 */
	private class MobliePhoneStateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		  switch(state){
		  case TelephonyManager.CALL_STATE_IDLE:
			  // Acts only while a call is marked active. The flag set here becomes message 4 on
			  // the next timer tick.
			  if(Common.iIsCalling){
				  Common.iEndCallUIFlag = true;
				  Common.iIsCalling = false;
				  if (mRingWatchStarted) {
					  stopRingWatchTimer();
					  Log.i(TAG, "\u5173\u95ed\u54cd\u94c3\u76d1\u63a7\u5b9a\u65f6\u5668");
					  mRingWatchStarted = false;	
				  }			  
			  }
			  break;
		  case TelephonyManager.CALL_STATE_OFFHOOK:
			  Log.i(TAG, "CALL_STATE_OFFHOOK");
			  // Clearing this means a later ringing call cannot start auto-answer again.
			  Common.iShowAutoAnswer = false;
			  if (mRingWatchStarted) {
				  stopRingWatchTimer();
				  Log.i(TAG, "\u5173\u95ed\u54cd\u94c3\u76d1\u63a7\u5b9a\u65f6\u5668");
				  mRingWatchStarted = false;
			  }
			  break;
		  case TelephonyManager.CALL_STATE_RINGING:
			 // Stops MediaPlayService when the incoming call rings.
			 if(mIsRring){
				Intent intent = new Intent(CallWaitActivity.this, MediaPlayService.class);
				stopService(intent);
				mIsRring = false;
			 }
			 
			 // Auto-answer needs both a successful reply, which set iShowAutoAnswer, and the
			 // preference. The flag is cleared here so it runs once for each request. The
			 // ring-watch timer then removes the overlay after 3 s.
			 if (Common.iShowAutoAnswer) {
				 if(mPreferencesWrapper.getPreferenceBooleanValue("autoanswer")) {
					Log.i(TAG, "CALL_STATE_RINGING");
					Common.iShowAutoAnswer = false;
					Common.iIsCalling = true;
					startService(new Intent(CallWaitActivity.this,AutoAnswerIntentService.class)); 
					startRingWatchTimer();
					mRingWatchStarted = true;
			     }	
			 }
			 // Without auto-answer, any ringing marks the call active, which starts the wait count
			 // that leads to message 6.
			 if(!mPreferencesWrapper.getPreferenceBooleanValue("autoanswer")){
				   Common.iIsCalling = true;
			 }				
		  }	
		}
	}
	
	//添加滑动监听器类
		 private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		 
			// 当滑动状态改变时调用
			@Override
			public void onPageScrollStateChanged(int state) {
		
			}			
		 
			// 当当前页面被滑动时调用
			@Override
			public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {				
				
			}
		 
			// 当新的页面被选中时调用
			@Override
			public void onPageSelected(int index) {
				// Stores the selected page and passes it to mSlideImageLayout.
				pageIndex = index;
				mSlideImageLayout.setPageIndex(index);
				// 设置底部小点选中状态
				for(int i = 0;i < mImageCircleViews.length;i++){
					// Marks the selected dot and clears every other one. For index 1 of 3, dot 1
					// is selected and dots 0 and 2 are cleared.
					mImageCircleViews[index].setBackgroundResource(R.drawable.dot_selected);
					if (index!= i) {
						mImageCircleViews[i].setBackgroundResource(R.drawable.dot_none);
					}
				}
			}	 
		}	
		 
		//定义滑动图片适配器类		
		private class SlideImageAdapter extends PagerAdapter{
		 
			//这个方法用来返回视图页面的个数
			@Override
			public int getCount() {
				return mImagePageViews.size();
			}
		 
			// 这个方法用来判断是否由对象来生成界面
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its view itself, as returned by instantiateItem.
				return (view == object);
			}
		 
			// 这个方法用来实例化页卡
			@Override
			public Object instantiateItem(View container, int position) {
				// Exceptions from addView are ignored, and the same view is returned as the page
				// key.
				try{
					((ViewPager)container).addView(mImagePageViews.get(position));
				} catch (Exception e) {
					// 忽略重复添加等异常
				}				
				return mImagePageViews.get(position);
			}
		 
			// 这个方法用来销毁页卡
			@Override
			public void destroyItem(View iView, int iIndex, Object iObject) {
				// Removes the page only when its index lies inside the current list.
				if((mImagePageViews.size() != 0) && (iIndex < mImagePageViews.size()))
				((ViewPager)iView).removeView(mImagePageViews.get(iIndex));
			}			 
		}	
}
