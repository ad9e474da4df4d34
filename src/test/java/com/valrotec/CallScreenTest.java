/*
 * Runs the call screen end to end under Robolectric. It covers CallWaitActivity with its waiting
 * tone, phone-state changes, speaker and mute buttons and the call log it writes, and the
 * auto-answer top window. It also covers the call-screen adverts, the floating icon service with
 * its setting, and the advert download service. Each test uses AppTestBase's per-test server and,
 * where needed, a bound account. It moves the app forward by setting the shadow TelephonyManager
 * call state and pumping the main looper. Window-level views are read through the shadow
 * WindowManager because they belong to no activity.
 */
package com.valrotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.support.v4.view.ViewPager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mimi6141.R;
import com.valrotec.autoanswer.AutoAnswerIntentService;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.service.FloatWindowService;
import com.valrotec.service.GetAdertService;
import com.valrotec.service.MediaPlayService;
import com.valrotec.setting.CallSettingActivity;
import com.valrotec.utils.PreferencesWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends AppTestBase {
	/**
	 * Services that the activity starts are recorded on the application, so they are read from
	 * here rather than from the activity.
	 */
	Application mApp = RuntimeEnvironment.getApplication();
	android.media.MediaPlayer mTone;

	List<View> windows() {
		// Lists every view added through WindowManager.addView, which is where the top window and
		// the floating icon live.
		return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	static byte[] file(String pName) throws Exception {
		// The path is relative to the working directory the tests run in.
		return Files.readAllBytes(Path.of("stubs/host/stubs/files/" + pName));
	}

	String text(View pRoot, int pId) {
		return ((TextView) pRoot.findViewById(pId)).getText().toString();
	}

	void ring(Activity pActivity, int pState) {
		// Setting the shadow call state notifies the registered PhoneStateListeners, which is how
		// the app sees rings, answers and hang-ups.
		shadowOf((TelephonyManager) pActivity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(pState);
	}

	ActivityController<CallWaitActivity> call() {
		// The account is bound and the number and name are set before the activity is built, since
		// the screen shows them as soon as it is created.
		bindAccount("13800138000", "123456");
		Common.iCallNumber = "13912345678";
		Common.iCallName = "张三";
		return Robolectric.buildActivity(CallWaitActivity.class).setup();
	}

	@Test // job 1: call screen, waiting tone, ring, timer, speaker, mute, end (mute off, rings no longer heard), call log
	public void callScreen() {
		// Robolectric's MediaPlayer needs media info registered for the exact android.resource URI
		// of the tone, or create fails; the info gives a 1000 ms duration and no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.mimi6141/" + R.raw.wait_tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Captures the player that MediaPlayService creates, because the service keeps it in a
		// private field.
		ShadowMediaPlayer.setCreateListener((p, s) -> mTone = p);
		ActivityController<CallWaitActivity> _C = call();
		CallWaitActivity _A = _C.get();
		View _Root = _A.getWindow().getDecorView();
		assertEquals("张三", text(_Root, R.id.cw_tv_name));
		assertEquals("13912345678", text(_Root, R.id.cw_tv_number));
		// The activity only requests the tone service and Robolectric does not run it, so the
		// service is built by hand from the recorded intent.
		Intent _Tone = shadowOf(mApp).getNextStartedService();
		assertEquals(MediaPlayService.class.getName(), _Tone.getComponent().getClassName());
		// create alone runs onCreate, which is where the looping tone starts.
		ServiceController<MediaPlayService> _S = Robolectric.buildService(MediaPlayService.class, _Tone).create();
		assertTrue(mTone.isPlaying() && mTone.isLooping());
		// The status tip and the timer change only after the call request is answered on a worker
		// thread, so both are awaited. The pattern accepts 0:0:1 to 0:0:9, so at least one second
		// must have passed, but fewer than ten.
		waitFor(() -> text(_Root, R.id.cw_status_tip).equals(_A.getString(R.string.cw_call_success)));
		waitFor(() -> text(_Root, R.id.cw_callTimer).matches("0:0:[1-9]"));
		// The ring makes the activity stop MediaPlayService. Destroying the built service by hand
		// then runs onDestroy, which leaves the player in END.
		ring(_A, TelephonyManager.CALL_STATE_RINGING);
		assertEquals(MediaPlayService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		_S.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mTone).getState());
		// Once the call state is OFFHOOK, each button is clicked twice: speaker and mute turn on
		// and then off, and the backgrounds switch between the select and none drawables.
		ring(_A, TelephonyManager.CALL_STATE_OFFHOOK);
		AudioManager _Audio = (AudioManager) _A.getSystemService(Context.AUDIO_SERVICE);
		View _Mt = _A.findViewById(R.id.cw_btn_mt), _Voice = _A.findViewById(R.id.cw_btn_voice);
		_Mt.performClick();
		_Voice.performClick();
		assertTrue(_Audio.isSpeakerphoneOn() && _Audio.isMicrophoneMute());
		assertEquals(R.drawable.mt_select, shadowOf(_Mt.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.voice_select, shadowOf(_Voice.getBackground()).getCreatedFromResId());
		_Mt.performClick();
		_Voice.performClick();
		assertFalse(_Audio.isSpeakerphoneOn() || _Audio.isMicrophoneMute());
		assertEquals(R.drawable.mt_none, shadowOf(_Mt.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.voice_none, shadowOf(_Voice.getBackground()).getCreatedFromResId());
		// _Voice is left on before ending, and after destroy the microphone must not be muted.
		_Voice.performClick();
		_A.findViewById(R.id.cw_btn_end).performClick();
		assertTrue(_A.isFinishing());
		// finish only marks the activity; the controller runs the rest of the lifecycle so its
		// teardown code executes.
		_C.pause().stop().destroy();
		assertFalse(_Audio.isMicrophoneMute());
		// A ring after teardown must leave Common.iIsCalling false.
		ring(_A, TelephonyManager.CALL_STATE_RINGING);
		assertFalse(Common.iIsCalling);
		// The app writes an outgoing call-log row whose duration is at least 1, because the timer
		// had already passed one second.
		Cursor _Log = mApp.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
		assertTrue(_Log.moveToFirst());
		assertEquals("13912345678", _Log.getString(_Log.getColumnIndex(Calls.NUMBER)));
		assertEquals(Calls.OUTGOING_TYPE, _Log.getInt(_Log.getColumnIndex(Calls.TYPE)));
		assertTrue(_Log.getInt(_Log.getColumnIndex(Calls.DURATION)) >= 1);
		// DialActivity fills its list after a background load, so the adapter is awaited; item 0
		// must be the number just called.
		ListView _List = Robolectric.buildActivity(DialActivity.class).setup().get().findViewById(R.id.lv_diallog);
		waitFor(() -> _List.getAdapter() != null);
		assertEquals("13912345678", ((CallLogData) _List.getAdapter().getItem(0)).number);
	}

	@Test // job 2: auto-answer shows a top window and answers the callback's ring
	public void autoAnswer() {
		// An array, so that the anonymous TelecomManager subclass can set the flag.
		boolean[] _Accepted = {false};
		// Replaces the telecom service so that acceptRingingCall only records that the call was
		// accepted.
		shadowOf(mApp).setSystemService(Context.TELECOM_SERVICE, new TelecomManager(mApp) {
			@Override
			public void acceptRingingCall() {
				_Accepted[0] = true;
			}
		});
		// With the autoanswer preference on, the call details appear in a top window, found among
		// the WindowManager views by its number field.
		new PreferencesWrapper(mApp).setPreferenceBooleanValue("autoanswer", true);
		ActivityController<CallWaitActivity> _C = call();
		View _Top = windows().stream().filter(v -> v.findViewById(R.id.cw_tv_number) != null).findFirst().get();
		assertEquals("13912345678", text(_Top, R.id.cw_tv_number));
		waitFor(() -> text(_Top, R.id.cw_status_tip).equals(mApp.getString(R.string.cw_call_success)));
		// The ring starts AutoAnswerIntentService as the last started service. It is run by hand,
		// and its IntentService work runs off the main thread, so the acceptance is awaited.
		ring(_C.get(), TelephonyManager.CALL_STATE_RINGING);
		List<Intent> _Started = shadowOf(mApp).getAllStartedServices();
		Intent _Answer = _Started.get(_Started.size() - 1);
		assertEquals(AutoAnswerIntentService.class.getName(), _Answer.getComponent().getClassName());
		Robolectric.buildService(AutoAnswerIntentService.class, _Answer).create().startCommand(0, 1);
		waitFor(() -> _Accepted[0]);
		ring(_C.get(), TelephonyManager.CALL_STATE_OFFHOOK);
		// OFFHOOK then IDLE is an answered call that was hung up; it must finish the activity and
		// remove the top window.
		ring(_C.get(), TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> _C.get().isFinishing() && !windows().contains(_Top));
		_C.pause().stop().destroy();
	}

	@Test // job 3: type-1 adverts become the call screen's pages and dots
	public void callAdverts() throws Exception {
		// Adverts go straight into advert_db, version 8, with an empty link. The two type-1 rows
		// must give two pages and two dots; the type-9 row adds neither.
		AdvertBaseHelper _Db = new AdvertBaseHelper(mApp, "advert_db", null, 8);
		_Db.insert(1, file("advert_call.png"), "");
		_Db.insert(1, file("advert_call.png"), "");
		_Db.insert(9, file("advert_dial.png"), "");
		CallWaitActivity _A = Robolectric.buildActivity(CallWaitActivity.class).setup().get();
		ViewGroup _Dots = _A.findViewById(R.id.layout_circle_images);
		// The dots appear after a background load, so their count is awaited before the pager is
		// checked.
		waitFor(() -> _Dots.getChildCount() == 2);
		assertEquals(2, ((ViewPager) _A.findViewById(R.id.vp_call_ad)).getAdapter().getCount());
	}

	@Test // job 4: floating icon window, its tap, and the desktop-float setting
	public void floatIcon() {
		// create must add the floating icon as the only WindowManager view.
		ServiceController<FloatWindowService> _S = Robolectric.buildService(FloatWindowService.class).create();
		assertEquals(1, windows().size());
		// Clicking the icon starts YaloeActivity; destroying the service must then remove the
		// icon.
		windows().get(0).performClick();
		assertEquals(YaloeActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		_S.destroy();
		assertTrue(windows().isEmpty());
		CallSettingActivity _A = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
		// In the second row of the setting list, choice 1 and then choice 0 are each confirmed.
		// The main looper is idled after each so that the dialog's posted work runs. Together the
		// two rounds must stop FloatWindowService once and start it once.
		for (int i : new int[] {1, 0}) {
			shadowOf((ListView) _A.findViewById(R.id.callsetting_list1)).performItemClick(1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(FloatWindowService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
		assertEquals(FloatWindowService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test // job 5: GetAdertService fills advert_db and msg_db, then the dial screen shows them
	public void advertDownload() throws Exception {
		// startCommand runs the download, and the service stops itself when done, which is what
		// waitFor watches.
		GetAdertService _S = Robolectric.buildService(GetAdertService.class).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(_S).isStoppedBySelf());
		// Each advert type must end with exactly one row. Its image bytes must equal the served
		// file, and its link must be the server URL plus shop/ for type 9 or recharge/ for type 1.
		for (int t : new int[] {9, 1}) {
			Cursor _C = new AdvertBaseHelper(mApp, "advert_db", null, 8).queryByType(t);
			assertTrue(_C.getCount() == 1 && _C.moveToFirst());
			assertArrayEquals(file(t == 9 ? "advert_dial.png" : "advert_call.png"), _C.getBlob(_C.getColumnIndex("bitmap")));
			assertEquals(mServer.url() + (t == 9 ? "shop/" : "recharge/"), _C.getString(_C.getColumnIndex("bitmap_link")));
		}
		String _Roll = "欢迎使用回拨电话，绑定本机号码即可拨打。";
		// msg_db is version 1; getCursor(9) reads the roll text stored for type 9.
		Cursor _M = new DatabaseHelper(mApp, "msg_db", null, 1).getCursor(9);
		assertTrue(_M.moveToFirst());
		assertEquals(_Roll, _M.getString(_M.getColumnIndex("string")));
		// The dial tab is opened after binding and must show one dot for the single type-9 advert,
		// plus the downloaded roll text.
		bindAccount("13800138000", "123456");
		DialActivity _D = tab(Robolectric.buildActivity(YaloeActivity.class).setup().get(), "dial_tab", DialActivity.class);
		waitFor(() -> ((ViewGroup) _D.findViewById(R.id.layout_circle_images)).getChildCount() == 1
				&& text(_D.getWindow().getDecorView(), R.id.tv_rooltext).equals(_Roll));
	}
}
