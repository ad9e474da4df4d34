/*
 * Runs DialActivity as the dial tab of YaloeActivity. It covers keypad input and click sounds,
 * number search over contacts and the call log, grouped call-log rows and their buttons, and
 * placing calls with the zone prefix. It also covers detail screens, context-menu deletion, the
 * network status line and the advert pager. Test data goes straight into the contacts and call-log
 * providers registered by AppTestBase. List contents are read through DialActivity's fields and
 * fresh rows from its adapter's getView.
 */
package com.valrotec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimi6141.R;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.db.DatabaseHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class DialScreenTest extends AppTestBase {
	private static final String PHONE = "13500001234";

	private static DialActivity dial() {
		// The main activity is set up first because the call button and the call bar belong to it,
		// not to the dial tab.
		YaloeActivity _Main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		return tab(_Main, "dial_tab", DialActivity.class);
	}

	/**
	 * Writes one call-log row with a fixed 30-second duration. Its date is pMinutesAgo minutes
	 * before now, and its type follows CallLog.Calls: 1 incoming, 2 outgoing, 3 missed.
	 */
	private static void call(String pNumber, int pMinutesAgo, int pType, String pName) {
		ContentValues _V = new ContentValues();
		_V.put("number", pNumber);
		// The L suffix keeps the multiplication in long arithmetic.
		_V.put("date", System.currentTimeMillis() - pMinutesAgo * 60000L);
		_V.put("type", pType);
		_V.put("duration", 30);
		_V.put("name", pName);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, _V);
	}

	/**
	 * Inserts a row with display_name and the data1 number column into the contacts phone
	 * provider.
	 */
	private static void contact(String pName, String pNumber) {
		ContentValues _V = new ContentValues();
		_V.put("display_name", pName);
		_V.put("data1", pNumber);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, _V);
	}

	private static int calls() {
		Cursor _C = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		int _N = _C.getCount();
		_C.close();
		return _N;
	}

	private static View row(DialActivity d, int i) {
		// getView with no recycled view builds a new row, so the row reflects the adapter's
		// current data and the font settings at that moment.
		return d.mDiallogList.getAdapter().getView(i, null, d.mDiallogList);
	}

	private static String text(View pRoot, int pId) {
		return ((TextView) pRoot.findViewById(pId)).getText().toString();
	}

	private static int count(DialActivity d) {
		return d.mDiallogList.getAdapter().getCount();
	}

	private static String started(android.app.Activity a) {
		Intent _I = shadowOf(a).getNextStartedActivity();
		// Returns the component class for an explicit intent, the action plus the data for an
		// implicit one, or null when nothing was started. Each call consumes one recorded start.
		return _I == null ? null : _I.getComponent() == null ? _I.getAction() + " " + _I.getDataString() : _I.getComponent().getClassName();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int res(android.graphics.drawable.Drawable pD) {
		return shadowOf(pD).getCreatedFromResId();
	}

	/**
	 * A menu item whose menu info points at list position 0, the row the delete actions then act
	 * on; the id picks the action.
	 */
	private static MenuItem item(int pId) {
		return new RoboMenuItem(pId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	@Test // job 1
	public void keypadTypesDeletesClearsAndClicks() {
		DialActivity d = dial();
		// The twelve keys in keypad order; each click must add its character to the number.
		for (int _Key : new int[] { R.id.popup_key_btn1, R.id.popup_key_btn2, R.id.popup_key_btn3, R.id.popup_key_btn4,
				R.id.popup_key_btn5, R.id.popup_key_btn6, R.id.popup_key_btn7, R.id.popup_key_btn8, R.id.popup_key_btn9,
				R.id.popup_key_btn_star, R.id.popup_key_btn0, R.id.popup_key_btn_hash })
			d.findViewById(_Key).performClick();
		assertEquals("123456789*0#", d.numberTextView.getText().toString());
		d.findViewById(R.id.latest_sd_del).performClick();
		assertEquals("123456789*0", d.numberTextView.getText().toString());
		// A long press on delete clears the whole number.
		d.findViewById(R.id.latest_sd_del).performLongClick();
		assertEquals("", d.numberTextView.getText().toString());
		// The SoundPool is private in both DialActivity and PlaySoundPool, so it is reached by
		// reflection.
		ShadowSoundPool _Pool = shadowOf((SoundPool) getField(getField(d, "mPlaySoundPool"), "mSoundPool"));
		// All twelve presses must have played key_click, since every key shares that sample.
		assertEquals(12, _Pool.getResourcePlaybacks(R.raw.key_click).size());
		_Pool.clearPlayed();
		// With iDialerTipSound set to 1, a key press must no longer play the click.
		Common.iDialerTipSound = 1;
		d.findViewById(R.id.popup_key_btn5).performClick();
		assertFalse(_Pool.wasResourcePlayed(R.raw.key_click));
	}

	@Test // job 2
	public void searchListsMatchingContactsThenCallLogAgain() {
		contact("张三", "138-0000-1111");
		contact("李四", "13900002222");
		call("13700003333", 5, 1, null);
		DialActivity d = dial();
		// 0001 occurs in the digits of 138-0000-1111 once the dashes are ignored, and in no other
		// number, so only that contact is listed.
		d.numberTextView.setText("0001");
		assertEquals(1, count(d));
		assertEquals("张三", text(row(d, 0), R.id.TextName));
		// While a search is active, the main screen's call bar is visible.
		assertEquals(View.VISIBLE, YaloeActivity.getInstant().mlayCallBar.getVisibility());
		d.numberTextView.setText("");
		// Clearing the number reloads the call log, and idling lets that reload finish.
		idle();
		assertEquals(1, count(d));
		assertEquals("13700003333", text(row(d, 0), R.id.TextName));
	}

	@Test // job 3
	public void callLogRowsGroupedNewestFirstWithSmsAndCall() {
		bindAccount(PHONE, "123456");
		call("12345678", 30, 3, "李四");
		call("13800001111", 60, 1, null);
		call("13800001111", 10, 2, null);
		call("110", 5, 1, null);
		DialActivity d = dial();
		// Set after the activity is built but before any row is made, since rows read the font and
		// zone settings in getView.
		Common.iCallRecFont = 1;
		Common.iZone = "010";
		// Four calls give two rows: the two calls to the same number merge into one, and the call
		// to 110 has no row.
		assertEquals(2, count(d));
		View _Row = row(d, 0);
		// The merged row shows the number with a (1) suffix and the outgoing icon of its newest
		// call, from 10 minutes ago.
		assertEquals("13800001111(1)", text(_Row, R.id.TextName));
		assertEquals(R.drawable.ic_call_log_list_outgoing_call, res(((ImageView) _Row.findViewById(R.id.call_type_icon)).getDrawable()));
		assertEquals(24f, ((TextView) _Row.findViewById(R.id.TextName)).getTextSize(), 0);
		assertEquals(18f, ((TextView) _Row.findViewById(R.id.TextNumber)).getTextSize(), 0);
		_Row = row(d, 1);
		// The named entry shows its name, and type 3 maps to the missed-call icon.
		assertEquals("李四", text(_Row, R.id.TextName));
		assertEquals(R.drawable.ic_call_log_list_missed_call, res(((ImageView) _Row.findViewById(R.id.call_type_icon)).getDrawable()));
		_Row.findViewById(R.id.MailButton).performClick();
		// The SMS button sends an implicit SENDTO with an smsto URI for the raw number.
		assertEquals(Intent.ACTION_SENDTO + " smsto://12345678", started(d));
		_Row.findViewById(R.id.latest_btn_call).performClick();
		assertEquals(CallWaitActivity.class.getName(), started(d));
		// Calling 12345678 with zone 010 must set iCallNumber to 01012345678 and take iCallName
		// from the row.
		assertEquals("01012345678", Common.iCallNumber);
		assertEquals("李四", Common.iCallName);
	}

	@Test // job 4
	public void dialCallPlacesTypedNumber() {
		bindAccount(PHONE, "123456");
		DialActivity d = dial();
		Common.iZone = "0755";
		View _Call = YaloeActivity.getInstant().findViewById(R.id.dialcall);
		_Call.performClick();
		// With an empty number, the call button only shows a toast.
		assertTrue(toastShown(R.string.app_msg_phone_number_1));
		d.numberTextView.setText("12345");
		_Call.performClick();
		assertEquals(CallWaitActivity.class.getName(), started(d));
		// Zone 0755 is put before 12345, giving 075512345, and the number field is cleared once
		// the call is placed.
		assertEquals("075512345", Common.iCallNumber);
		assertEquals("", d.numberTextView.getText().toString());
		d.numberTextView.setText("13912345678");
		_Call.performClick();
		// An 11-digit number starting with 1 is passed on without the zone.
		assertEquals("13912345678", Common.iCallNumber);
		// Consumes the start from the previous call, so the final assertNull looks only at the
		// unbound attempt.
		started(d);
		// Without a bound number of its own, a call is refused with the binding tip and nothing
		// starts.
		Common.iMyPhoneNumber = "";
		d.numberTextView.setText("12345");
		_Call.performClick();
		assertTrue(toastShown(R.string.app_tip_bangding));
		assertNull(started(d));
	}

	@Test // job 5
	public void rowsOpenDetails() {
		bindAccount(PHONE, "123456");
		call("13800001111", 10, 1, null);
		call("138-0000 1111", 20, 3, null);
		call(RuntimeEnvironment.getApplication().getString(R.string.number_private), 30, 1, null);
		call("13600006666", 40, 1, "王五");
		contact("张三", "13900002222");
		DialActivity d = dial();
		// Row 0 merges 13800001111 and 138-0000 1111, so its detail must list both calls.
		d.mDiallogList.performItemClick(null, 0, 0);
		CallLogDetail _Detail = follow(d, CallLogDetail.class);
		View _Root = _Detail.getWindow().getDecorView();
		assertEquals("13800001111", text(_Root, R.id.calllog_number));
		assertEquals(2, ((ListView) _Root.findViewById(R.id.calllog_list)).getAdapter().getCount());
		_Root.findViewById(R.id.calllog_btn_add).performClick();
		// The add button passes the number to the next screen as the phone extra.
		assertEquals("13800001111", shadowOf(_Detail).getNextStartedActivity().getStringExtra("phone"));
		_Root.findViewById(R.id.calllog_btn_call).performClick();
		assertEquals(CallWaitActivity.class.getName(), started(_Detail));
		d.mDiallogList.performItemClick(null, 1, 1);
		// Row 1 is the private-number entry, and tapping it shows the app_net_tip1 toast.
		assertTrue(toastShown(R.string.app_net_tip1));
		d.mDiallogList.performItemClick(null, 2, 2);
		// Row 2 already has a name, so its detail hides the add button.
		assertEquals(View.GONE, follow(d, CallLogDetail.class).findViewById(R.id.calllog_btn_add).getVisibility());
		// While a search is active the rows are contacts, and a tap opens ContactDetail for the
		// match.
		d.numberTextView.setText("2222");
		d.mDiallogList.performItemClick(null, 0, 0);
		assertEquals("张三", text(follow(d, ContactDetail.class).getWindow().getDecorView(), R.id.contact_name));
	}

	@Test // job 6
	public void contextMenuDeletesEntryAndAll() {
		call("13800001111", 10, 1, null);
		call("138-0000 1111", 20, 1, null);
		call("13900002222", 30, 1, null);
		contact("林小雨", "+86 135 7788 2345");
		DialActivity d = dial();
		d.numberTextView.setText("7788");
		// 7788 matches only the contact, so deleting the entry at row 0 must leave all three calls
		// in place.
		d.onContextItemSelected(item(1));
		assertEquals(3, calls());
		d.numberTextView.setText("");
		idle();
		// With the search cleared, row 0 is the merged 13800001111 pair, and deleting it removes
		// both calls, leaving one.
		d.onContextItemSelected(item(1));
		assertTrue(toastShown(R.string.callLog_delete_success));
		idle();
		assertEquals(1, calls());
		assertEquals(1, count(d));
		assertEquals("13900002222", text(row(d, 0), R.id.TextName));
		// Item 2 asks for confirmation first; nothing is deleted until the positive button is
		// clicked.
		d.onContextItemSelected(item(2));
		assertEquals(1, calls());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, calls());
		assertEquals(0, count(d));
	}

	@Test // job 7
	public void statusLineFollowsNetwork() {
		DialActivity d = dial();
		TextView _State = d.findViewById(R.id.tv_isonline);
		// The line follows the shadow ConnectivityManager's active network: connected at start,
		// connecting for a CONNECTING mobile network, and no connection for null. Each change is
		// awaited.
		waitFor(() -> _State.getText().toString().equals(d.getString(R.string.network_connected)));
		ConnectivityManager _Cm = d.getSystemService(ConnectivityManager.class);
		shadowOf(_Cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		waitFor(() -> _State.getText().toString().equals(d.getString(R.string.network_connecting)));
		shadowOf(_Cm).setActiveNetworkInfo(null);
		waitFor(() -> _State.getText().toString().equals(d.getString(R.string.network_no_connect)));
	}

	@Test // job 8
	public void advertPagesAdvanceOpenLinksAndRollText() throws Exception {
		byte[] _Png = Files.readAllBytes(Paths.get("stubs/host/stubs/files/advert_dial.png"));
		AdvertBaseHelper _Ads = new AdvertBaseHelper(RuntimeEnvironment.getApplication(), "advert_db", null, 8);
		// Two type-9 adverts with different links, plus one roll text stored for type 9 in msg_db.
		_Ads.insert(9, _Png, "http://ad.example/1");
		_Ads.insert(9, _Png, "http://ad.example/2");
		new DatabaseHelper(RuntimeEnvironment.getApplication(), "msg_db", null, 1).insert(9, "1", "欢迎使用");
		DialActivity d = dial();
		ViewGroup _Dots = d.findViewById(R.id.layout_circle_images);
		ViewPager _Pager = d.findViewById(R.id.iv_dial_ad);
		// The page views are private, so they are read by reflection.
		List<View> _Pages = getField(d, "mImagePageViews");
		assertEquals(2, _Dots.getChildCount());
		// The pager starts on page 0, so the first tap opens the first link.
		_Pages.get(0).performClick();
		assertEquals(Intent.ACTION_VIEW + " http://ad.example/1", started(d));
		Handler _Handler = getField(d, "mHandler");
		// Message 5 moves the pager on one page and moves the selected dot with it; after the last
		// page it wraps back to 0.
		_Handler.sendEmptyMessage(5);
		idle();
		assertEquals(1, _Pager.getCurrentItem());
		// Each dot sits inside the wrapper made by getLinearLayout, hence the inner getChildAt(0).
		assertEquals(R.drawable.dot_selected, res(((ViewGroup) _Dots.getChildAt(1)).getChildAt(0).getBackground()));
		assertEquals(R.drawable.dot_none, res(((ViewGroup) _Dots.getChildAt(0)).getChildAt(0).getBackground()));
		// Once the pager has moved on, tapping page 1 must open the second link, which shows the
		// shared link was updated.
		_Pages.get(1).performClick();
		assertEquals(Intent.ACTION_VIEW + " http://ad.example/2", started(d));
		_Handler.sendEmptyMessage(5);
		idle();
		assertEquals(0, _Pager.getCurrentItem());
		TextView _Roll = d.findViewById(R.id.tv_rooltext);
		// The roll text is loaded in the background, so it is awaited.
		waitFor(() -> _Roll.getText().toString().equals("欢迎使用"));
	}
}
