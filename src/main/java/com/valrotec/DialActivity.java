/*
 * Runs the dialer screen. Keypad buttons type digits into a field that takes no soft keyboard, and
 * every change to that field switches the list between the call log and contacts whose number
 * contains the typed text. Advert images loaded from a local database fill a ViewPager, which a
 * once-per-second timer advances. A main-thread Handler takes numbered messages from that timer,
 * from a background roll-text thread and from the call-log loader, and is the only place their
 * results reach the views. onResume starts the timer and asks a server for the balance, and the
 * reply comes back through postExecute.
 */
package com.valrotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.RequestTask;
import com.valrotec.http.RequestTaskInterface;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.utils.MarqueeTextView;
import com.valrotec.utils.PlaySoundPool;
import com.valrotec.utils.SlideImageLayout;
import com.mimi6141.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DialActivity extends Activity implements View.OnClickListener,RequestTaskInterface {

    /**
     * Set in onCreate and returned by getInstance, so it always holds the most recently created
     * dialer.
     */
    public static DialActivity INSTANCE;
    
	private PlaySoundPool mPlaySoundPool;

	private static final String TAG = "DialActivity";
	
	private ImageButton btn1 = null;
	private ImageButton btnStar = null;
	private ImageButton btn0 = null;
	private ImageButton btnHash = null;
	private ImageButton btn2 = null;
	private ImageButton btn3 = null;
	private ImageButton btn4 = null;
	private ImageButton btn5 = null;
	private ImageButton btn6 = null;
	private ImageButton btn7 = null;
	private ImageButton btn8 = null;
	private ImageButton btn9 = null;
	
	
	private String rolltxt = "";
	private String version = "1.0";

	private Button btnAdd = null;
	private Button btnCall = null;
	private ImageView btnDel = null;
	EditText numberTextView = null;
	
	/**
	 * Call-log entries, one per distinct number; the list is rebuilt by setListItemAdapter and
	 * shown when the field is empty.
	 */
	ArrayList<CallLogData> mCallLogList = new ArrayList<CallLogData>();
	ArrayList<CallLogData> searchList = new ArrayList<CallLogData>();
	/**
	 * Every phone row from the contacts provider, filled once in onCreate; it is the only source
	 * for the typed-number search.
	 */
	ArrayList<CallLogData> mContactList = new ArrayList<CallLogData>();
	private CallLogAdapter mCallLogAdapter;

	/**
	 * getPhoneContacts reads these columns by position, index 1 as the name and index 2 as the
	 * number, so reordering this array changes what it reads.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
		     "_id",         "display_name", "data1", "sort_key",
		     "photo_id",    "contact_id" };
	
	private AudioManager mAudioManager;
	
    private static boolean mDTMFToneEnabled;
    private static final int DTMF_DURATION_MS = 120;
    private ToneGenerator mToneGenerator;
    /**
     * Shares the Handler's switch with the literal codes 1 to 8, so it must not reuse any of them.
     */
    private static final int PLAY_TONE = 6;
    /**
     * Guards mToneGenerator across initTone, playTone and onDestroy.
     */
    private Object mToneGeneratorLock = new Object();
    
    private SlideImageLayout mSlideImageLayout=null;
    private ViewGroup mImageCircleView=null;
    private ImageView[] mImageCircleViews=null;
    private ArrayList<View> mImagePageViews=null;
    private ViewPager mViewPager=null;
    private ArrayList<Bitmap> mAdertBitmaps = new ArrayList<Bitmap>();
    /**
     * Counts timer ticks. It runs 0 to 5, then the sixth tick resets it and sends message 5, so
     * with a 1000 ms period the advert page turns about every six seconds.
     */
    private int mAdertPlayDelay = 0;
    private int pageIndex = 0;
    /**
     * Maps a page index to its link. Only adverts with a non-empty link have an entry, so a lookup
     * can return null.
     */
    private HashMap<Integer, String> mBitmapLinkMap = new HashMap<Integer, String>();
    
    LinearLayout mlayDial;
    FrameLayout mlayOval;
    private ImageView mivPay=null;
    private Button mBtnAnimation=null;
    ListView mDiallogList;
    
    private MarqueeTextView mtvDisplayRolltxt=null;
    private TextView mtvDisplayNetState=null;
    private TextView mtvDisplayBalance=null;
    
    private TimerTask mTimerTask=null;
    private Timer mTimer=null;
    
    private Handler mHandler;
    /**
     * 0 while the list shows the call log and 1 while it shows contact search results. The item
     * click listener uses it to choose which detail screen to open.
     */
    int itemType;
    
    /**
     * Reloads the whole call log, unfiltered and newest first. It is posted to mHandler, so it
     * runs on the main thread.
     */
    private Runnable queryCalllogRun = new Runnable() {  
        public void run() {
           
            setListItemAdapter("", null);
            
        }  
    };  
    
    
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial);
        
        initView();        
        
        initTone();
        
        getPhoneContacts();
        
        INSTANCE = this;

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);  
        // Message codes: 1 to 3 set the network label, 4 builds the advert pages, 5 turns to the
        // next page, PLAY_TONE plays a DTMF tone, 7 rebuilds the call-log adapter and 8 shows the
        // roll text.
        mHandler = new Handler() {   
            @Override
            public void handleMessage(Message msg) {   
                super.handleMessage(msg);              
                switch (msg.what) {                
                	case 1:
                		mtvDisplayNetState.setText(R.string.network_no_connect);
                		break;
                	case 2:
                		mtvDisplayNetState.setText(R.string.network_connecting);
                		break;
                	case 3:
                		mtvDisplayNetState.setText(R.string.network_connected);
                		break;            
                	case 4:
                		initAdetViews();
                		break;
                	case 5:
                		{
                			// Wraps from the last page back to page 0 and otherwise moves forward
                			// one page.
                			if(mViewPager!=null && mImagePageViews!=null && mImageCircleViews.length != 0){
    		                    if (mViewPager.getCurrentItem() == mImagePageViews.size() -1) {  
    		                    	mViewPager.setCurrentItem(0);
    		                    }  
    		                    else{
    		                    	mViewPager.setCurrentItem((mViewPager.getCurrentItem()+1));
    		                    }
                			}
                		}
                		break;   
                	case PLAY_TONE:
                		Integer tone_id = (Integer)msg.obj;
                		if(tone_id!=null)
                			playTone(tone_id);
                		break;
                	case 7:
                		// A fresh adapter is built from mCallLogList every time, so the list picks
                		// up whatever setListItemAdapter has added so far.
                		mCallLogAdapter = new CallLogAdapter(mCallLogList, DialActivity.this);
                		mDiallogList.setAdapter(mCallLogAdapter);
                		break;
                	case 8:
                		if(rolltxt != null && !rolltxt.equals("")){
	            			mtvDisplayRolltxt.setText(rolltxt);
	            		}
                		break;
                }
            }
        };
        
        // getAdert sends messages to mHandler, so it must run after the Handler is created. Any
        // exception is ignored so the screen still opens without adverts.
        try{
        	getAdert();
        }catch(Exception e){
        	
        }
        
        mPlaySoundPool = new PlaySoundPool(this);
        
	}
	
	public static DialActivity getInstance() {
        return INSTANCE;
    }
	
    /**
     * The timer task runs on the Timer's own thread, so it only sends messages and never touches
     * views. A cancelled TimerTask cannot be scheduled again, which is why stopTimer nulls both
     * fields and this method builds new ones.
     */
    private void startTimer(){      	
    	if(mTimer == null){   
            mTimer = new Timer();  
        }   
    	if(mTimerTask==null){
	    	mTimerTask = new TimerTask(){
				@Override
				public void run() {
					if(Common.isConnectingToInternet(DialActivity.this) == 1){
	            		mHandler.sendEmptyMessage(1);
	            	}
	            	if(Common.isConnectingToInternet(DialActivity.this) == 2){
	            		mHandler.sendEmptyMessage(2);
	            	}
	            	if(Common.isConnectingToInternet(DialActivity.this) == 3){
	            		mHandler.sendEmptyMessage(3);
	            	}	
	            	if(mAdertPlayDelay < 5){
	            		mAdertPlayDelay++;
	            	}
	            	else{
	            		mAdertPlayDelay = 0;
	            		mHandler.sendEmptyMessage(5);
	            	}
				}
	    	};
    	}
        // Runs the task at once and then every 1000 ms.
        if(mTimer != null && mTimerTask != null ){
        	mTimer.schedule(mTimerTask, 0,1000);     
        }
  
    }
	
	/**
	 * Called from onPause and onDestroy. Nulling both fields lets the next startTimer build a
	 * fresh Timer and task.
	 */
	private void stopTimer(){   
        if(mTimer != null){   
            mTimer.cancel();   
            mTimer = null;   
        }  
        if(mTimerTask != null){
        	mTimerTask.cancel();
        	mTimerTask = null;
        }
	}
    
    /**
     * Runs when message 4 is handled. It starts the roll-text thread, which as a Thread can start
     * only once, so this must run at most once per activity. It builds one page view and one
     * indicator dot per decoded bitmap and then sets the first page's link.
     */
    private void initAdetViews(){
    	
    	queryRoolTexThread.start();
    	
		mImagePageViews = new ArrayList<View>();
		mSlideImageLayout = new SlideImageLayout(this);
		mViewPager.setCurrentItem(mAdertBitmaps.size());
	    mSlideImageLayout.setCircleImageLayout(mAdertBitmaps.size());
	    mImageCircleViews = new ImageView[mAdertBitmaps.size()];
	    mImageCircleView = (ViewGroup)findViewById(R.id.layout_circle_images);
	    mImageCircleView.removeAllViews();
	    // Page i, dot i and mBitmapLinkMap key i all refer to the same bitmap,
	    // mAdertBitmaps.get(i).
	    for(int i = 0;i<mAdertBitmaps.size();i++){
    		mImagePageViews.add(mSlideImageLayout.getSlideImageLayout(mAdertBitmaps.get(i)));
    		mImageCircleViews[i] = mSlideImageLayout.getCircleImageLayout(i);
    		mImageCircleView.addView(mSlideImageLayout.getLinearLayout(mImageCircleViews[i], 10, 10));
	    }
	    mViewPager.setAdapter(new SlideImageAdapter());
	    mSlideImageLayout.setPageImageUrl(mBitmapLinkMap.get(0));
	}

	private class ImagePageChangeListener implements ViewPager.OnPageChangeListener { 
        
		@Override
        public void onPageScrollStateChanged(int state) {
        }
   
        @Override
        public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
        }
        
		/**
		 * The index also keys mBitmapLinkMap, whose keys are page indexes.
		 */
		@Override
		public void onPageSelected(int index) {
			// Records the selection, points the slide layout at this page's link, which may be
			// null, and highlights only the dot for this page.
			pageIndex = index;
			mSlideImageLayout.setPageIndex(index);
			String url = mBitmapLinkMap.get(index);
			mSlideImageLayout.setPageImageUrl(url);
			for (int i = 0; i < mImageCircleViews.length; i++) {
				mImageCircleViews[index].setBackgroundResource(R.drawable.dot_selected);
				if (index != i) {
					mImageCircleViews[i].setBackgroundResource(R.drawable.dot_none);
				}
			}   
		}     
    }
   
    /**
     * Serves the prebuilt views in mImagePageViews as pages, and each view is also the key object,
     * which is why isViewFromObject compares identity.
     */
    private class SlideImageAdapter extends PagerAdapter {   
      
		@Override
        public int getCount() {
			return mImagePageViews.size();
		}
   
        @Override
        public boolean isViewFromObject(View view, Object object) {
        	return view == object; 
        }
   
        @Override
        public Object instantiateItem(View view, int position) {
        	// If adding the view fails the exception is ignored, and the view is still returned as
        	// the key.
        	try{
        		((ViewPager) view).addView(mImagePageViews.get(position));
        	}
        	catch(Exception e){
        		
        	}
        	return mImagePageViews.get(position);
        }
   
        @Override
        public void destroyItem(View view, int position, Object object) {
        	// Skips removal when the page list is empty or the position lies past its end.
        	if(mImagePageViews.size() == 0){
        		return;
        	}
 
        	if(position < mImagePageViews.size()){
        		((ViewPager) view).removeView(mImagePageViews.get(position));
        	}
        }
    }
	
	/**
	 * Binds the keys, list and labels. The keypad keys and the delete, pay and animation views all
	 * report to onClick.
	 */
	private void initView(){
		
		btn1 = (ImageButton)findViewById(R.id.popup_key_btn1);
        btn1.setOnClickListener(this);
        btn2 = (ImageButton)findViewById(R.id.popup_key_btn2);
        btn2.setOnClickListener(this);
        btn3 = (ImageButton)findViewById(R.id.popup_key_btn3);
        btn3.setOnClickListener(this);
        btn4 = (ImageButton)findViewById(R.id.popup_key_btn4);
        btn4.setOnClickListener(this);
        btn5 = (ImageButton)findViewById(R.id.popup_key_btn5);
        btn5.setOnClickListener(this);
        btn6 = (ImageButton)findViewById(R.id.popup_key_btn6);
        btn6.setOnClickListener(this);
        btn7 = (ImageButton)findViewById(R.id.popup_key_btn7);
        btn7.setOnClickListener(this);
        btn8 = (ImageButton)findViewById(R.id.popup_key_btn8);
        btn8.setOnClickListener(this);
        btn9 = (ImageButton)findViewById(R.id.popup_key_btn9);
        btn9.setOnClickListener(this);
        btnStar = (ImageButton)findViewById(R.id.popup_key_btn_star);
        btnStar.setOnClickListener(this);
        btn0 = (ImageButton)findViewById(R.id.popup_key_btn0);
        btn0.setOnClickListener(this);
        btnHash = (ImageButton)findViewById(R.id.popup_key_btn_hash);
        btnHash.setOnClickListener(this);
        
		btnAdd = (Button)findViewById(R.id.popup_key_btn_add);
		btnAdd.setOnClickListener(this);
		btnDel = (ImageView)findViewById(R.id.latest_sd_del);
		btnDel.setOnClickListener(this);
		
		mlayDial = (LinearLayout)findViewById(R.id.lay_dial);
		mlayOval = (FrameLayout)findViewById(R.id.oval);
		
		mViewPager=(ViewPager)findViewById(R.id.iv_dial_ad);
		mViewPager.setOnPageChangeListener(new ImagePageChangeListener());
		
		mDiallogList = (ListView)findViewById(R.id.lv_diallog);
		mBtnAnimation = (Button)findViewById(R.id.btn_animation);
		mBtnAnimation.setOnClickListener(this);
		
		mtvDisplayRolltxt = (MarqueeTextView)findViewById(R.id.tv_rooltext);
		
		mtvDisplayNetState = (TextView)findViewById(R.id.tv_isonline);
		mtvDisplayNetState.setVisibility(View.VISIBLE);
		mtvDisplayBalance = (TextView)findViewById(R.id.tv_balance);
		mtvDisplayBalance.setVisibility(View.VISIBLE);
		mtvDisplayBalance.setText("");
		mivPay = (ImageView)findViewById(R.id.iv_pay);
		mivPay.setOnClickListener(this);
		mivPay.setVisibility(View.GONE);
				
		//let edittext not use mobile keyboard  
		numberTextView = (EditText) this.findViewById(R.id.latest_sd_text);
		// With no input type the field accepts only the synthetic key events sent by keyPressed.
		numberTextView.setInputType(InputType.TYPE_NULL);
		// Each change chooses what the list shows. Non-empty text shows YaloeActivity's call bar,
		// hides the advert frame and lists every contact whose number contains the text. For
		// example, "138" matches both "13800001111" and "01381234". Empty text restores the tab
		// group and the advert frame when adverts exist, then reuses the call-log adapter or
		// reloads the log if there is no adapter or the log is empty.
		numberTextView.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() > 0)
				{
					YaloeActivity.getInstant().mlayCallBar.setVisibility(View.VISIBLE);
					YaloeActivity.getInstant().mlayMainTabGroup.setVisibility(View.GONE);
					
					mlayOval.setVisibility(View.GONE);
					mDiallogList.setVisibility(View.VISIBLE);
					searchList.clear();
					for (int i = 0; i < mContactList.size(); i++) {
						CallLogData _CallLogData = mContactList.get(i);
						// Contacts with no number are skipped. The match is a plain substring
						// test, not a prefix test.
						if(_CallLogData.number != null && _CallLogData.number.contains(s)){
							searchList.add(_CallLogData); 
						}
					}
					CallLogAdapter _CallLogAdapter = new CallLogAdapter(searchList, DialActivity.this);
					itemType = 1;
					mDiallogList.setAdapter(_CallLogAdapter);
				}
				else
				{
					YaloeActivity.getInstant().mlayCallBar.setVisibility(View.GONE);
					YaloeActivity.getInstant().mlayMainTabGroup.setVisibility(View.VISIBLE);
					if(Common.iIsHasAD){
						mlayOval.setVisibility(View.VISIBLE);
						mDiallogList.setVisibility(View.GONE);
						if(mCallLogList.size() == 0 || mCallLogAdapter == null){
							mHandler.post(queryCalllogRun);  
						}
						else{
							itemType = 0;
							mDiallogList.setAdapter(mCallLogAdapter);
						}
					}
					else{
						if(mCallLogList.size() == 0 || mCallLogAdapter == null){
							mHandler.post(queryCalllogRun);  
						}
						else{
							itemType = 0;
							mDiallogList.setAdapter(mCallLogAdapter);
						}
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}	
			@Override
			public void afterTextChanged(Editable s) {				
			}		
		});    
		// A long press clears the whole number, and that change runs the watcher's empty-text
		// branch.
		btnDel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {	
				numberTextView.setText("");
				return false;
			}
        });
		
		// Each tapped entry's name is copied to Common.iCallName before a detail screen opens.
		// Entries with a null number open nothing.
		mDiallogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallLogData _CallLogData = (CallLogData) parent.getAdapter().getItem(position);				
				String _Number = _CallLogData.number;				
				Common.iCallName = _CallLogData.name;
				if(itemType == 0){
					if(_Number != null){
						switchCallLogDetail(_Number, _CallLogData.In_Phone);
					}
				}
				else{
					if(_Number != null){
						switchToContactDetail(Common.iCallName, _Number);
					}
				}
			}
		});	
		
		calLogItemLongClick();		
	}
	
	/**
	 * Loads type 9 adverts from advert_db. Rows whose bitmap blob is null are skipped along with
	 * their link, so map keys stay equal to positions in mAdertBitmaps.
	 */
	private void getAdert()
	{
		AdvertBaseHelper _AdvertBaseHelper = new AdvertBaseHelper(this, "advert_db", null, 8);
		Cursor _Cursor = _AdvertBaseHelper.queryByType(9);
		// With no rows the advert frame is hidden and the list takes its place at once.
		if(_Cursor.getCount() > 0){
			_Cursor.moveToFirst();
			do{
				byte[] _bitmapByte = _Cursor.getBlob(_Cursor.getColumnIndex("bitmap"));
				String url = _Cursor.getString(_Cursor.getColumnIndex("bitmap_link"));
				
				if(_bitmapByte != null){
					Bitmap bitmap = BitmapFactory.decodeByteArray(_bitmapByte, 0,_bitmapByte.length);
					mAdertBitmaps.add(bitmap);
					if(url != null && url.length()>0){
						// Keyed by page: the index of the bitmap just added.
						mBitmapLinkMap.put(mAdertBitmaps.size() - 1, url);
					}	
				}
			}while(_Cursor.moveToNext());
			_Cursor.close();
			_AdvertBaseHelper.close();
			// Because the Handler runs on this main thread, message 4 is handled only after
			// onCreate returns.
			mHandler.sendEmptyMessage(4);
			Common.iIsHasAD = true;
			// The log loads here only when nothing has filled mCallLogList yet.
			if(mCallLogList.size() == 0){
				mHandler.post(queryCalllogRun);
			}
		}
		else{
			_Cursor.close();
			_AdvertBaseHelper.close();
			mlayOval.setVisibility(View.GONE);
			mDiallogList.setVisibility(View.VISIBLE);
			Common.iIsHasAD = false;
			if(mCallLogList.size() == 0){
				mHandler.post(queryCalllogRun);
			}
		}	
	}

	/**
	 * Receives the server's XML reply to submitQuery. A null or empty reply is ignored, which
	 * leaves the balance label blank as onResume set it. Code "0" counts as success.
	 */
	@Override
	public void postExecute(String result) {
    	if(result==null||result.length()==0){
    		return;
    	}
    	
    	AnalysisXML _AnalysisXML = new AnalysisXML();
    	if(_AnalysisXML.paramXml(result,"code")!=null&&
    	    _AnalysisXML.paramXml(result,"code").equals("0"))
    	{
    		Common.iBalance = _AnalysisXML.paramXml(result,"balance");
    		String str = Common.iBalance+getString(R.string.balance_20);
    		// When iBaoyue is 1 and iBycontent has more than one character, that text replaces the
    		// balance.
    		if(Common.iBaoyue == 1){
    			if(Common.iBycontent != null && Common.iBycontent.length()>1){
    				mtvDisplayBalance.setText(Common.iBycontent);
    			}
    			else{
    				mtvDisplayBalance.setText(str);
    			}
    		}
    		else{
	    		mtvDisplayBalance.setText(str);
    		}
    	}
	}

	/**
	 * Requires the user's own number. The intent carries no extras, so CallWaitActivity gets only
	 * what is already in Common.
	 */
	public void submitCall(){
		if(Common.iMyPhoneNumber.length()==0)
    	{
    		Toast.makeText(this, R.string.app_tip_bangding, 3000).show();			
    	}
		else
		{
			Intent _Intent = new Intent();
			_Intent.setClass(this, CallWaitActivity.class);
			startActivity(_Intent);
		}
	}
	
	/**
	 * Sends the account and own number as an XML POST. Passing this as the callback makes the
	 * reply arrive in postExecute.
	 */
	private void submitQuery()
	{
		String url = Common.queryBalancePath();
		String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request>"+
				"<account>"+Common.iAccount+"</account>"+
				"<msisdn>"+Common.iMyPhoneNumber+"</msisdn>"+
				"</request>";
		RequestTask _RequestTask = new RequestTask(this,url,requestParam,"POST", this);
		_RequestTask.execute(new String[]{url});
	}
	
	/**
	 * Created together with the activity and started once by initAdetViews, so getRollText runs
	 * off the main thread.
	 */
	Thread queryRoolTexThread = new Thread(new Runnable(){ 		
		@Override
		public void run() {
			getRollText();	
		}
	});
	
	/**
	 * A number equal to the private-number string opens no detail screen and shows a tip instead.
	 */
	private void switchCallLogDetail(String pNumber,int pInPhone)
	{
		if(pNumber.equals(getString(R.string.number_private)))
		{
			String str = getString(R.string.app_net_tip1);
			Toast.makeText(getApplicationContext(),str,3000).show();
		}
		else
		{
			Intent _Intent = new Intent();
	    	_Intent.setClass(this, com.valrotec.CallLogDetail.class);
	    	_Intent.putExtra("number", pNumber);
	    	_Intent.putExtra("inphone", pInPhone);
	    	startActivity(_Intent);
		}
	}
	
	/**
	 * Passes the name and number through Common fields rather than intent extras.
	 */
	public void switchToContactDetail(String pCallName, String pCallNumber)
	{
		if(pCallNumber.equals(getString(R.string.number_private)))
		{
			String str = getString(R.string.app_net_tip1);
			Toast.makeText(this,str,3000).show();
		}
		else{
			// These fields are overwritten only when the detail screen is about to open.
			Common.iCallName = pCallName;
			Common.iCallNumber = pCallNumber;
			Intent _Intent = new Intent();
			_Intent.setClass(this, ContactDetail.class);
			startActivity(_Intent);
		}
	}
	
	/**
	 * Opens the system's new-contact screen with the typed number under the "phone" extra. An
	 * empty field does nothing.
	 */
	public void insertContact(){
		if(numberTextView.getText() != null){
			if(!numberTextView.getText().toString().equals("")) {
				String _insertNumber = numberTextView.getText().toString();
				Intent _Intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				_Intent.putExtra("phone", _insertNumber);
				startActivity(_Intent);
			}
		}
	}
	
	/**
	 * Numbers of 4 to 8 characters get the zone prefix; for example, zone "010" with "12345678"
	 * gives "01012345678". Shorter or longer numbers, and any number with a null zone, are used as
	 * typed.
	 */
	public void sumbitCall2()
	{
		// An empty field shows a prompt and dials nothing.
		if (numberTextView.getText() != null && !numberTextView.getText().toString().equals("")) {
			Common.iCallName = "";
			String _Number = numberTextView.getText().toString();
			int _numlen = numberTextView.getText().toString()
					.length();
			String _zone = Common.iZone;
			if (_Number != null) {
				if (_numlen <= 8 && _numlen >= 4) {
					if(_zone != null){
						Common.iCallNumber = _zone + _Number;
					}else{
						Common.iCallNumber = _Number;
					}
				} else {
					Common.iCallNumber = _Number;
				}
			}
			// The field is cleared after dialing, and that change runs the watcher's empty-text
			// branch, which brings the call-log view back.
			submitCall();
			numberTextView.setText("");
		} else {
			Toast.makeText(DialActivity.this,
					R.string.app_msg_phone_number_1, 3000).show();
		}  
	} 
	
	/**
	 * Sends a KeyEvent down event to the field, so digit keys insert at the cursor and KEYCODE_DEL
	 * removes the character before it. Then, for every key, it drops the last character of
	 * Common.iCallNumber when that string is not empty, so Common.iCallNumber must not be null.
	 */
	private void keyPressed(int keyCode)
    {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        numberTextView.onKeyDown(keyCode, keyEvent);
        int i = Common.iCallNumber.length();
        if (i > 0)
        {
        	Common.iCallNumber = Common.iCallNumber.substring(0, i - 1);
        }
    }
	
	@Override
	public void onClick(View v) {
		int _ID = v.getId();
		// Stays at -1 for the delete and pay views, so those play no key sound.
		int soundId = -1;
		switch (_ID) {

		case R.id.latest_sd_del:{	
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		}

		case R.id.popup_key_btn1:
			keyPressed(KeyEvent.KEYCODE_1);
			soundId = 1;
			break;
		case R.id.popup_key_btn2:
			keyPressed(KeyEvent.KEYCODE_2);
			soundId = 2;
			break; 
		case R.id.popup_key_btn3:
			keyPressed(KeyEvent.KEYCODE_3);
			soundId = 3;
			break;
		case R.id.popup_key_btn4:
			keyPressed(KeyEvent.KEYCODE_4);
			soundId = 4;
			break;
		case R.id.popup_key_btn5:
			keyPressed(KeyEvent.KEYCODE_5);
			soundId = 5;
			break;
		case R.id.popup_key_btn6:
			keyPressed(KeyEvent.KEYCODE_6);
			soundId = 6;
			break;
		case R.id.popup_key_btn7:
			keyPressed(KeyEvent.KEYCODE_7);
			soundId = 7;
			break;
		case R.id.popup_key_btn8:
			keyPressed(KeyEvent.KEYCODE_8);
			soundId = 8;
			break;
		case R.id.popup_key_btn9:
			keyPressed(KeyEvent.KEYCODE_9);
			soundId = 9;
			break;
		case R.id.popup_key_btn_star:
			keyPressed(KeyEvent.KEYCODE_STAR);
			// The keypad sound ids are the digit itself, then 10 for star and 11 for hash.
			soundId = 10;
			break;
		case R.id.popup_key_btn0:
			keyPressed(KeyEvent.KEYCODE_0);
			soundId = 0;
			break;
		case R.id.popup_key_btn_hash:
			keyPressed(KeyEvent.KEYCODE_POUND);
			soundId = 11;
			break;
		case R.id.iv_pay:{
			Intent _Intent = new Intent(this, ChongZhiListActivity.class);
			startActivity(_Intent);
			break;
		}
		default:
			break;
		}
		// Key sounds play only when iDialerTipSound is 0. playTone bails out when it is 1.
		if(Common.iDialerTipSound == 0){
			if(soundId >= 0){
				mPlaySoundPool.play(soundId,0);
			}
		}
		
	}
	
	/**
	 * Reads the system "DTMF tone when dialing" setting, with 1 as the default, and creates the
	 * generator at volume 80 on the DTMF stream only when that setting is on. Any exception turns
	 * tones off.
	 */
	private void initTone(){
		
		try{
	    	mDTMFToneEnabled = Settings.System.getInt(getContentResolver(),
	                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
	    	synchronized (mToneGeneratorLock) { 
	    		 if (mDTMFToneEnabled && mToneGenerator == null) {
	    			  mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
	                          80);
	    			 setVolumeControlStream(AudioManager.STREAM_DTMF);
	    		 }
	    	}
    	}
    	catch(Exception e){
    		mDTMFToneEnabled = false;
    		mToneGenerator = null;
    	}
	}
	
	/**
	 * Stays silent when DTMF is off, when iDialerTipSound is 1, when the ringer is silent or on
	 * vibrate, or when the generator is gone. Otherwise the tone lasts DTMF_DURATION_MS.
	 */
	private void playTone(int tone) {
		
        if (mDTMFToneEnabled) {
        	if(Common.iDialerTipSound == 1){
        		return;
        	}
        } else {
            return;
        }
        
        	
        int ringerMode = mAudioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                return;
            }

            mToneGenerator.startTone(tone, DTMF_DURATION_MS);
        }
    }
	
	/**
	 * Rebuilds mCallLogList from the system call log. An empty condition string selects every
	 * call, and a null order means newest first. Numbers are stripped of dashes and spaces, and
	 * numbers of three or fewer characters are skipped. Repeated numbers collapse into their first
	 * entry, whose times count rises by one per repeat. For example, two calls to "138-0000-1111"
	 * give one entry "13800001111".
	 */
	public void setListItemAdapter(String pConditionStr, String pSortOrder)
	{
		String order = "";
		if(pSortOrder == null)
		{
			order = android.provider.CallLog.Calls.DATE+" DESC";
		}
		else
		{
			order = pSortOrder;
		}
		itemType = 0;
		mCallLogList.clear();
		Cursor _Cursor = getContentResolver()
				.query(android.provider.CallLog.Calls.CONTENT_URI,
						new String[] { android.provider.CallLog.Calls.DATE,
								android.provider.CallLog.Calls.NUMBER,
								android.provider.CallLog.Calls.CACHED_NAME,
								android.provider.CallLog.Calls.TYPE }, 
								pConditionStr,
						null, order);
		// The activity manages this cursor, so it is not closed here.
		startManagingCursor(_Cursor);
		if (_Cursor == null || _Cursor.getCount() == 0) {
			return;
		} else {
			// Here i advances only inside the loop body, through both the skip branch and the
			// normal path.
			for(int i=0; i<_Cursor.getCount();){
				_Cursor.moveToPosition(i);
				CallLogData _CallLogData = new CallLogData();
				String _Number = _Cursor.getString(_Cursor.getColumnIndex(CallLog.Calls.NUMBER));
				if(_Number != null){
					_Number = _Number.replace("-", "").replace(" ", "");
				}
				else{
					_Number = "";
				}
				if(_Number.length() <= 3){
					// Message 7 is also sent for skipped rows, so the adapter is rebuilt once per
					// row either way.
					mHandler.sendEmptyMessage(7);
					i++;
					continue;
				}
				String _Name = _Cursor.getString(_Cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				String _Date = _Cursor.getString(_Cursor.getColumnIndex(CallLog.Calls.DATE));
				String _Type = _Cursor.getString(_Cursor.getColumnIndex(CallLog.Calls.TYPE));
				_CallLogData.number = _Number;
				_CallLogData.name = _Name;
				_CallLogData.date = _Date;
				_CallLogData.type = _Type;
				// In_Phone is set to 0 only for unnamed entries. Named entries keep CallLogData's
				// default.
				if(_CallLogData.name==null || _CallLogData.name.equals("")){
					_CallLogData.In_Phone = 0;
				}
				Common.analysePhoneNumber(_Number);
				
				boolean flag = true;
				// Linear search by number, so loading n rows costs on the order of n squared
				// comparisons.
				for (int j = 0; j < mCallLogList.size(); j++) {				
					String nu = mCallLogList.get(j).number;
					if(nu.equals(_Number)){
						mCallLogList.get(j).times++;
						flag = false;
						break;
					}
				}

				if(flag){
					mCallLogList.add(_CallLogData);
					}
				mHandler.sendEmptyMessage(7);
				i++;
			}
		}
	}
	
	/**
	 * Runs on queryRoolTexThread. It rereads the first row up to 10 times, sleeping one second
	 * each time, until the text is non-empty, then sends message 8 so the main thread shows it.
	 * When a row exists, version and rolltxt are taken from the last read.
	 */
	private void getRollText(){
		DatabaseHelper _DatabaseHelper = new DatabaseHelper(this, "msg_db", null, 1);
		Cursor _Cursor = _DatabaseHelper.getCursor(9);
		rolltxt = "";
		if(_Cursor!=null&&_Cursor.getCount()>0){
			for(int i=0;i<10;i++){
				_Cursor.moveToFirst();
				version = _Cursor.getString(_Cursor.getColumnIndex("version"));
				rolltxt = _Cursor.getString(_Cursor.getColumnIndex("string"));
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(rolltxt != null && !rolltxt.equals("")){
					break;
				}
			}
			_Cursor.close();
			_DatabaseHelper.close();
			
			mHandler.sendEmptyMessage(8);
		}
		else
		{
			_Cursor.close();
			_DatabaseHelper.close();	
		}
	}
	
	/**
	 * Loads every phone row with its number stripped of dashes and spaces. A contact with several
	 * numbers appears once per number.
	 */
	private void getPhoneContacts(){
		mContactList.clear();
		Cursor _Cursor = getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						PHONES_PROJECTION, null, null, null);
		startManagingCursor(_Cursor);
		if (_Cursor == null || _Cursor.getCount() == 0) {
			return;
		} else {
			while(_Cursor.moveToNext()){
				CallLogData _CallLogData = new CallLogData();
				_CallLogData.number = _Cursor.getString(2);
				if(_CallLogData.number != null){
					_CallLogData.number = _CallLogData.number.replaceAll("-", "").replace(" ", "");
				}
				_CallLogData.name = _Cursor.getString(1);
				_CallLogData.date = "";
				_CallLogData.type = null;
				mContactList.add(_CallLogData);
				}
			}
		}
	
	/**
	 * Menu item 1 deletes one number's entries and item 2 deletes the whole log.
	 * onContextItemSelected matches on these ids.
	 */
	private void calLogItemLongClick(){
		mDiallogList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(	
					ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
					menu.add(0,1,0,getString(R.string.callLog_delete_entry));
					menu.add(0,2,0,getString(R.string.callLog_delete_all));	
			}
		});
	}
	
	/**
	 * Case 1 deletes every log entry for the entry's number and reloads the log on success. Case 2
	 * asks for confirmation before clearing the log. Only case 2 returns true. Menu info of the
	 * wrong type is caught and gives false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		try{
			AdapterView.AdapterContextMenuInfo _AdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// The entry at that position in the list shown: the call log or the contact search results.
			CallLogData _CallLogData = 	(CallLogData) mDiallogList.getItemAtPosition(_AdapterContextMenuInfo.position);
			if(_CallLogData == null){
				return false;
			}
			switch(item.getItemId()){
				case 1:{
					String _Number = _CallLogData.number;
					if(_Number != null && _Number.length() > 0){
						boolean sts = PhoneUtilsFunction.deleteCallLogByNumber(this, _Number);
						if(!sts){
							Toast.makeText(getApplicationContext(), getString(R.string.callLog_delete_fail), 3000).show();
						}
						else{
							Toast.makeText(getApplicationContext(), getString(R.string.callLog_delete_success), 3000).show();
							setListItemAdapter("", null);
						}						
					}
					break;
				}
				
				case 2:{
					 new AlertDialog.Builder(this).setTitle(R.string.callLog_delDialog_title)
                     .setMessage(R.string.callLog_delDialog_message)
                     .setNeutralButton(R.string.callLog_delDialog_no, null)
                     .setPositiveButton(R.string.callLog_delDialog_yes,
                             new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog,
                                         int which) {
                                	 // The in-memory list is emptied first, then clearCallLog
                                	 // reloads it from the provider when the delete succeeds.
                                	 mCallLogList.clear();
                                	 clearCallLog();
                                 }
                             }) 
                      .show(); 
					return true;
					
				}
				
				default:
					break;
			}
		}
		catch(ClassCastException e){
			e.printStackTrace();
			return false;
		}
	return false;
	}  
	
	private void clearCallLog()
	{
		boolean sts = PhoneUtilsFunction.clearCallLog(this);						
		if(sts){
			Toast.makeText(getApplicationContext(), getString(R.string.callLog_delete_success), 3000).show();
			setListItemAdapter("", null);
		}
		else{
			Toast.makeText(getApplicationContext(), getString(R.string.callLog_delete_fail), 3000).show();
		}
	}
	
	/**
	 * Starts the network and advert timer. The balance is requested only once the user's own
	 * number is known, and the label stays blank until postExecute fills it.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		this.startTimer();
		if(Common.iMyPhoneNumber.length()>0)
    	{
			submitQuery();
			mtvDisplayBalance.setText("");
    	}
		
		if(Common.deleteCalllogFlag){
			Common.deleteCalllogFlag = false;
		}
		
	}
	
	/**
	 * Stopping the timer here ends network checks and page turns while the screen is hidden.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		this.stopTimer();
	}
	
	@Override
	  protected void onDestroy()
	  {
		super.onDestroy();
		this.stopTimer();
		// The generator is released under the same lock that playTone uses, so a tone cannot start
		// on a released generator.
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}
	
}
