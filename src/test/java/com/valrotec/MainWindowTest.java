/*
 * Drives the main tabbed screen end to end under Robolectric: first run without a bound account,
 * the tab bar and dial pad, the call bar, the More and contacts lists, the server-fed shop and
 * recharge pages, and the update download. Most tests start through main(), which binds an account
 * before building the activity, then reach a tab's inner activity through the base class's tab
 * helper and act on views of both. The helpers read Robolectric's records of started activities
 * and services and the latest alert dialog. Each read of a started activity or service takes it
 * off its queue, so the order of assertions matters. ok() idles the main looper after a click so
 * work the click posted has run before the next check.
 */
package com.valrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mimi6141.R;
import com.valrotec.service.FloatWindowService;
import com.valrotec.service.GetAdertService;
import com.valrotec.setting.AbountIntroActivity;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.CallSettingActivity;
import com.valrotec.setting.HelpIntroActivity;
import com.valrotec.welecome.WelcomeActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest extends AppTestBase {
	/**
	 * Digits only, because type() maps each character to a key index; it is also the form the
	 * contacts test expects once separators are stripped from the stored number.
	 */
	private static final String NUMBER = "13900001111";
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * Binds an account first so the main screen stays open; firstRunLeadsToBinding shows that
	 * without one the activity finishes at once.
	 */
	private YaloeActivity main() {
		bindAccount("13812345678", "123456");
		return Robolectric.buildActivity(YaloeActivity.class).setup().get();
	}

	private void type(DialActivity pDial, String pNumber) {
		// Index k holds the key for digit k, so c - '0' picks the button: for '3' that is 51 - 48
		// = 3, popup_key_btn3. A non-digit character gives an index outside 0..9 and throws.
		int[] _Keys = { R.id.popup_key_btn0, R.id.popup_key_btn1, R.id.popup_key_btn2, R.id.popup_key_btn3,
				R.id.popup_key_btn4, R.id.popup_key_btn5, R.id.popup_key_btn6, R.id.popup_key_btn7,
				R.id.popup_key_btn8, R.id.popup_key_btn9 };
		for (char c : pNumber.toCharArray())
			pDial.findViewById(_Keys[c - '0']).performClick();
	}

	private String nextStarted() {
		// getNextStartedActivity removes the intent it returns and gives null when none is queued,
		// so calling this when nothing was started throws a NullPointerException.
		return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
	}

	private static AlertDialog dialog() {
		// If the last action opened no dialog, this returns one shown by an earlier step.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, such as a dismissal or a started
		// activity, before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Job 1: welcome, back with visit 1, binding tip, OK opens binding.
	@Test
	public void firstRunLeadsToBinding() {
		// No account is bound here, so the main screen is expected to finish at once and hand over
		// to the welcome screen.
		YaloeActivity _Main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		assertTrue(_Main.isFinishing());
		WelcomeActivity _Welcome = follow(_Main, WelcomeActivity.class);
		_Welcome.findViewById(R.id.welcome_btn_enter).performClick();
		YaloeActivity _Again = follow(_Welcome, YaloeActivity.class);
		assertFalse(_Again.isFinishing());
		assertEquals(mApp.getString(R.string.app_update_tip3), shadowOf(dialog()).getMessage());
		ok();
		follow(_Again, BangDingActivity.class);
	}

	// Job 2: five tabs, dial current, services by setting.
	@Test
	public void boundStartShowsTabsAndStartsServices() {
		YaloeActivity _Main = main();
		// The tag is the assertion message, so a failure names the missing tab.
		for (String _Tag : new String[] { "mgrsc_tab", "mtxl_tab", "more_tab", "dial_tab", "weishop_tab" })
			assertTrue(_Tag, shadowOf(_Main.getTabHost()).getSpecByTag(_Tag) != null);
		assertEquals("dial_tab", _Main.getTabHost().getCurrentTabTag());
		// The bound start opens no other activity, unlike the unbound start in
		// firstRunLeadsToBinding.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// Services come off the queue in start order: the float window service first, then
		// GetAdertService.
		assertEquals(FloatWindowService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertEquals(GetAdertService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		// With iDesktopFloat set to 1 and saved, a second start is expected to skip the float
		// window service, leaving only GetAdertService and then an empty queue.
		Common.iDesktopFloat = 1;
		Common.saveUserInfo(mApp);
		Robolectric.buildActivity(YaloeActivity.class).setup();
		assertEquals(GetAdertService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	// Job 3: radio buttons switch tabs; dial button again toggles the pad.
	@Test
	public void tabBarSwitchesTabsAndTogglesDialPad() {
		YaloeActivity _Main = main();
		DialActivity _Dial = tab(_Main, "dial_tab", DialActivity.class);
		View _Pad = _Dial.findViewById(R.id.lay_dial);
		// Clicking the dial button while the dial tab is already current toggles the pad: GONE
		// after the first click, VISIBLE after the second.
		_Main.findViewById(R.id.main_tab_dial).performClick();
		assertEquals(View.GONE, _Pad.getVisibility());
		_Main.findViewById(R.id.main_tab_dial).performClick();
		assertEquals(View.VISIBLE, _Pad.getVisibility());
		// Dial appears twice, each time entered from another tab; the pad is still VISIBLE at the
		// end, so switching into the dial tab does not toggle it.
		int[] _Ids = { R.id.main_tab_grsc, R.id.main_tab_txl, R.id.main_tab_more, R.id.main_tab_dial, R.id.main_tab_weishop, R.id.main_tab_dial };
		String[] _Tags = { "mgrsc_tab", "mtxl_tab", "more_tab", "dial_tab", "weishop_tab", "dial_tab" };
		for (int i = 0; i < _Ids.length; i++) {
			_Main.findViewById(_Ids[i]).performClick();
			assertEquals(_Tags[i], _Main.getTabHost().getCurrentTabTag());
			assertTrue(((RadioButton) _Main.findViewById(_Ids[i])).isChecked());
		}
		assertEquals(View.VISIBLE, _Pad.getVisibility());
	}

	// Job 4: typed number shows the call bar; its buttons call, hide, add contact.
	@Test
	public void callBarCallsHidesAndAddsContact() {
		YaloeActivity _Main = main();
		DialActivity _Dial = tab(_Main, "dial_tab", DialActivity.class);
		View _Bar = _Main.findViewById(R.id.lay_show_call);
		// Typing a number swaps the tab bar for the call bar.
		type(_Dial, NUMBER);
		assertEquals(View.VISIBLE, _Bar.getVisibility());
		assertEquals(View.GONE, _Main.findViewById(R.id.main_tab_group).getVisibility());
		_Main.findViewById(R.id.ibtn_add_contact).performClick();
		Intent _Insert = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, _Insert.getAction());
		assertEquals(NUMBER, _Insert.getStringExtra("phone"));
		// ibtn_dial hides the bar and restores the tab bar on the dial tab; the typed number is
		// kept, as the call below still goes to NUMBER.
		_Main.findViewById(R.id.ibtn_dial).performClick();
		assertEquals(View.GONE, _Bar.getVisibility());
		assertEquals(View.VISIBLE, _Main.findViewById(R.id.main_tab_group).getVisibility());
		assertEquals("dial_tab", _Main.getTabHost().getCurrentTabTag());
		assertTrue(((RadioButton) _Main.findViewById(R.id.main_tab_dial)).isChecked());
		_Main.findViewById(R.id.dialcall).performClick();
		assertEquals(CallWaitActivity.class.getName(), nextStarted());
		// The dialled number is left in the static Common.iCallNumber.
		assertEquals(NUMBER, Common.iCallNumber);
		assertEquals(View.GONE, _Bar.getVisibility());
	}

	// Job 5: each More row opens its screen.
	@Test
	public void moreRowsOpenTheirScreens() {
		MoreActivity _More = tab(main(), "more_tab", MoreActivity.class);
		ListView _List = (ListView) _More.findViewById(R.id.more_list);
		Class<?>[] _Screens = { BalanceActivity.class, BangDingActivity.class, AccountManagerActivity.class,
				CallSettingActivity.class, AgentActivity.class, HelpIntroActivity.class, AbountIntroActivity.class };
		// Checking the count first means every row has an expected screen; the array is in row
		// order, so position i opens _Screens[i].
		assertEquals(_Screens.length, _List.getAdapter().getCount());
		for (int i = 0; i < _Screens.length; i++) {
			// No row view is passed; the test relies on the position alone.
			_List.performItemClick(null, i, i);
			assertEquals(_Screens[i].getName(), nextStarted());
		}
	}

	// Job 6: contacts listed; a row opens ContactDetail, whose button calls.
	@Test
	public void contactsListOpensDetailThatCalls() {
		ContentValues _Row = new ContentValues();
		_Row.put("display_name", "张三");
		// Stored with a dash and a space; the list and the detail screen are expected to show it
		// as 13900001111, with both removed.
		_Row.put("data1", "139-0000 1111");
		mApp.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, _Row);
		ContactsActivity _Contacts = tab(main(), "mtxl_tab", ContactsActivity.class);
		ListView _List = (ListView) _Contacts.findViewById(R.id.contacts_list);
		// Builds row 0 from the adapter so its text views can be read, then passes that same view
		// to the item click.
		View _Item = _List.getAdapter().getView(0, null, _List);
		assertEquals("张三", ((TextView) _Item.findViewById(R.id.TextName)).getText().toString());
		assertEquals(NUMBER, ((TextView) _Item.findViewById(R.id.TextNumber)).getText().toString());
		_List.performItemClick(_Item, 0, 0);
		ContactDetail _Detail = follow(_Contacts, ContactDetail.class);
		assertEquals("张三", ((TextView) _Detail.findViewById(R.id.contact_name)).getText().toString());
		assertEquals(NUMBER, ((TextView) _Detail.findViewById(R.id.contact_number)).getText().toString());
		_Detail.findViewById(R.id.contact_btn_call).performClick();
		assertEquals(CallWaitActivity.class.getName(), nextStarted());
		assertEquals(NUMBER, Common.iCallNumber);
	}

	// Job 7: shop and recharge pages from the setting answer.
	@Test
	public void shopAndRechargeLoadSettingUrls() {
		YaloeActivity _Main = main();
		// The shop tab depends on the setting answer, so the test waits until iOfficeWebUrl is
		// non-empty before reading the tab.
		waitFor(() -> Common.iOfficeWebUrl.length() > 0);
		assertEquals(View.VISIBLE, _Main.findViewById(R.id.flay_weishop).getVisibility());
		assertEquals("微商城", ((TextView) _Main.findViewById(R.id.main_tab_weishop)).getText().toString());
		WebView _Shop = (WebView) tab(_Main, "weishop_tab", WeishopActivity.class).findViewById(R.id.weishop_web);
		// Each web view loads the test server's base URL plus its own path, shop/ here and
		// recharge/ below.
		assertEquals(mServer.url() + "shop/", shadowOf(_Shop).getLastLoadedUrl());
		WebView _Pay = (WebView) tab(_Main, "mgrsc_tab", ChongZhiListActivity.class).findViewById(R.id.chongzhi_web);
		assertEquals(mServer.url() + "recharge/", shadowOf(_Pay).getLastLoadedUrl());
	}

	// Job 8: higher version: dialog, download with progress, install screen.
	@Test
	public void updateDownloadsAndAsksToInstall() {
		// A version code of 1 makes the server's version the higher one, so the update dialog is
		// expected.
		Common.iVersionCode = 1;
		YaloeActivity _Main = main();
		String _Msg = mApp.getString(R.string.soft_update_msg);
		waitFor(() -> dialog() != null && _Msg.equals(shadowOf(dialog()).getMessage()));
		ok();
		AlertDialog _Progress = dialog();
		assertEquals(mApp.getString(R.string.updateing), shadowOf(_Progress).getTitle());
		ProgressBar _Bar = (ProgressBar) _Progress.findViewById(R.id.progressBar1);
		// One-element array so the lambda, which can only capture effectively final locals, can
		// hand the started intent out of waitFor.
		Intent[] _Started = new Intent[1];
		waitFor(() -> (_Started[0] = shadowOf(mApp).getNextStartedActivity()) != null);
		Intent _View = _Started[0];
		// The download is expected at the external storage root under Common.iAPKName, 50 bytes
		// long, with the bar at 100 and the progress dialog closed by the time the install screen
		// opens.
		File _File = new File(Environment.getExternalStorageDirectory(), Common.iAPKName);
		assertEquals(Intent.ACTION_VIEW, _View.getAction());
		assertEquals("application/vnd.android.package-archive", _View.getType());
		assertEquals(_File.getAbsolutePath(), _View.getData().getPath());
		assertEquals(50, _File.length());
		assertEquals(100, _Bar.getProgress());
		assertFalse(_Progress.isShowing());
	}

	// Job 8: no higher version: no update dialog.
	@Test
	public void noHigherVersionNoDialog() {
		Common.iVersionCode = 99;
		try {
			// Runs AsyncTasks inline on the calling thread, so the version check completes during
			// main() and the idle below delivers what it posted.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			main();
			shadowOf(Looper.getMainLooper()).idle();
			// The newest dialog is the app_tip one rather than the update dialog.
			assertEquals(mApp.getString(R.string.app_tip), shadowOf(dialog()).getTitle());
		} finally {
			// Common.iVersionCode is static, so it is put back to 1 even when an assertion fails.
			Common.iVersionCode = 1;
		}
	}
}
