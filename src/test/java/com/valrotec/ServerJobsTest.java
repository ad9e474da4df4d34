/*
 * Checks the screens that exchange requests with the stub server: binding, start-up sync, balance,
 * password change and recovery, help and about text, and callback calls. Tests fill fields through
 * submit(), which presses the title bar's OK button and waits for the expected toast. They then
 * read back what was saved by clearing Common's static fields and reloading them with
 * Common.getUserInfo. Expected server values come from the stub server's properties file through
 * data(), and stored texts from the msg_db database through msg().
 */
package com.valrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.mimi6141.R;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.RequestTask;
import com.valrotec.setting.AbountIntroActivity;
import com.valrotec.setting.AnalysisXML;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.ChangePasswordActivity;
import com.valrotec.setting.FindPasswordActivity;
import com.valrotec.setting.HelpIntroActivity;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppTestBase {
	/**
	 * Reloads the properties file on every call, from a path relative to the working directory. A
	 * missing file becomes a RuntimeException and a missing key returns null. The reader is UTF-8,
	 * so non-ASCII values compare equal with screen text.
	 */
	static String data(String pKey) {
		Properties _Data = new Properties();
		try (FileReader _In = new FileReader("stubs/host/stubs/server.properties", StandardCharsets.UTF_8)) {
			_Data.load(_In);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return _Data.getProperty(pKey);
	}

	/**
	 * Robolectric's setup() creates, starts and resumes the activity before it is returned.
	 */
	static <T extends Activity> T start(Class<T> pClass) {
		return Robolectric.buildActivity(pClass).setup().get();
	}

	/**
	 * Throws ClassCastException if the view is not a TextView and NullPointerException if the id
	 * is not in the layout.
	 */
	static String text(Activity pA, int pId) {
		return ((TextView) pA.findViewById(pId)).getText().toString();
	}

	static void set(Activity pA, int pId, String pText) {
		((TextView) pA.findViewById(pId)).setText(pText);
	}

	static String msg(int pType) {
		// Opens msg_db at version 1 and returns the string column of the first row getCursor gives
		// for the type, or null when there is none. Types 4, 5, 6 and 10 are read below for help,
		// about, notice and share text.
		Cursor _C = new DatabaseHelper(RuntimeEnvironment.getApplication(), "msg_db", null, 1).getCursor(pType);
		return _C.moveToFirst() ? _C.getString(_C.getColumnIndex("string")) : null;
	}

	/** Fills the fields in order, presses the title's OK button and checks the toast. */
	static void submit(Activity pA, int pToast, Object... pFields) {
		// Resets toasts so waitFor only sees a toast raised by this press. Fields are (id, text)
		// pairs; fields not named keep their earlier text, which the tests rely on, and an odd
		// count throws.
		ShadowToast.reset();
		for (int i = 0; i < pFields.length; i += 2)
			set(pA, (Integer) pFields[i], (String) pFields[i + 1]);
		pA.findViewById(R.id.title_btn4).performClick();
		waitFor(() -> toastShown(pToast));
	}

	@Test // bind: input checks, a new number is validated and saved, a wrong password is refused
	public void bindPhone() {
		// Each submit changes only the named field. The second keeps password pw1 and tries a
		// ten-digit number starting with 2, the third gives a valid number with an empty password,
		// and the fourth restores pw1 and binds.
		BangDingActivity _A = start(BangDingActivity.class);
		submit(_A, R.string.bangding_7, R.id.bangding_edit1, "", R.id.bangding_edit2, "pw1");
		submit(_A, R.string.bangding_7, R.id.bangding_edit1, "2380000000");
		submit(_A, R.string.bangding_8, R.id.bangding_edit1, "13800000001", R.id.bangding_edit2, "");
		submit(_A, R.string.bangding_9, R.id.bangding_edit2, "pw1");
		assertTrue(_A.isFinishing());
		// Setting the fields to x before getUserInfo proves the values come from storage, not from
		// statics left by the bind.
		Common.iMyPhoneNumber = Common.iPassword = Common.iAccount = "x";
		Common.getUserInfo(_A);
		assertEquals("13800000001", Common.iMyPhoneNumber);
		assertEquals("pw1", Common.iPassword);
		// A balance query for the saved account answering code 0 shows the server now holds the
		// binding.
		assertEquals("0", AnalysisXML.parseResponseXML(RequestTask.request(Common.queryBalancePath(), "<request><account>"
				+ Common.iAccount + "</account><msisdn>13800000001</msisdn></request>", "POST"), "code"));
		// Only the password is typed on the fresh screen; the refusal toast is bangding_11.
		submit(start(BangDingActivity.class), R.string.bangding_11, R.id.bangding_edit2, "bad");
	}

	@Test // start-up: settings saved and shown, login, notice dialog stored, then the update check
	public void startUpSync() {
		bindAccount("13800000002", "pw");
		YaloeActivity _A = start(YaloeActivity.class);
		// Start-up is expected to show exactly two dialogs, the notice first and the update prompt
		// second.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
		List<Dialog> _Shown = ShadowDialog.getShownDialogs();
		assertEquals(data("msg.6"), shadowOf((AlertDialog) _Shown.get(0)).getMessage().toString());
		assertEquals(_A.getString(R.string.soft_update_tip), shadowOf((AlertDialog) _Shown.get(1)).getTitle().toString());
		assertEquals(data("msg.6"), msg(6));
		assertEquals(data("share"), msg(10));
		assertEquals(data("shop.name"), text(_A, R.id.main_tab_weishop));
		// Blanking both statics and reloading shows the shop name and service phone were saved,
		// not only held in memory.
		Common.iWeiShopName = Common.serviceTel = "";
		Common.getUserInfo(_A);
		assertEquals(data("shop.name"), Common.iWeiShopName);
		assertEquals(data("service.phone"), Common.serviceTel);
	}

	@Test // balance screen, its refresh, an unknown account; the dial screen's balance on resume
	public void balance() {
		bindAccount("13800000003", "pw");
		BalanceActivity _A = start(BalanceActivity.class);
		// The balance is expected without any press, and balance_17 is its toast.
		waitFor(() -> toastShown(R.string.balance_17));
		assertEquals(Common.iAccount, text(_A, R.id.balance_textVew1));
		assertEquals("13800000003", text(_A, R.id.balance_textVew2));
		assertEquals(data("open.balance"), text(_A, R.id.balance_textVew3));
		// Clearing balance_textVew4 and pressing OK refreshes it to the server's open.valid value.
		submit(_A, R.string.balance_17, R.id.balance_textVew4, "");
		assertEquals(data("open.valid"), text(_A, R.id.balance_textVew4));
		// The server does not know account 1, so the refresh fails with balance_18.
		Common.iAccount = "1";
		submit(_A, R.string.balance_18);
		// Reloading restores the bound account from storage before the dial screen is resumed.
		Common.getUserInfo(_A);
		DialActivity _D = tab(start(YaloeActivity.class), "dial_tab", DialActivity.class);
		// Expected text is the balance followed by balance_20.
		String _Shown = data("open.balance") + _D.getString(R.string.balance_20);
		waitFor(() -> text(_D, R.id.tv_balance).equals(_Shown));
	}

	@Test // change password: input checks, wrong old password, right one changes server and saved account
	public void changePassword() {
		bindAccount("13800000004", "old");
		ChangePasswordActivity _A = start(ChangePasswordActivity.class);
		// Trace: an empty old password, then a 17-character one, then new and confirm differing,
		// then matching but with old still bad, then the right old password; each submit keeps the
		// fields it does not name.
		submit(_A, R.string.changepassword_5, R.id.changepassword_edit1, "");
		submit(_A, R.string.changepassword_6, R.id.changepassword_edit1, "12345678901234567");
		submit(_A, R.string.changepassword_7, R.id.changepassword_edit1, "bad", R.id.changepassword_edit2, "new",
				R.id.changepassword_edit3, "neu");
		submit(_A, R.string.changepassword_9, R.id.changepassword_edit3, "new");
		submit(_A, R.string.changepassword_8, R.id.changepassword_edit1, "old");
		assertTrue(_A.isFinishing());
		Common.iPassword = "";
		Common.getUserInfo(_A);
		assertEquals("new", Common.iPassword);
		// Logging in with the new password answering code 0 shows the server changed it too.
		assertEquals("0", AnalysisXML.parseResponseXML(RequestTask.request(Common.loginPath(),
				"<request><msisdn>13800000004</msisdn><password>new</password></request>", "POST"), "code"));
	}

	/** Sends the check SMS and lets it arrive from the number it went to. */
	static void smsCheck(FindPasswordActivity pA) {
		// Tap the code button, confirm the tip dialog and idle so the SMS is sent.
		pA.findViewById(R.id.findpasswod_code).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextSmsParams _Sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		ContentValues _V = new ContentValues();
		_V.put("address", _Sms.getDestinationAddress());
		_V.put("body", _Sms.getText());
		_V.put("date", System.currentTimeMillis());
		// Inserting the sent text into the inbox under its destination address makes the check
		// message appear as received; waitFor then holds until the code field is filled.
		pA.getContentResolver().insert(Uri.parse("content://sms/inbox"), _V);
		waitFor(() -> text(pA, R.id.findpassword_edit2).length() > 0);
	}

	@Test // find password: the server's password in a dialog; only the checked number asks; an unknown number fails
	public void findPassword() {
		bindAccount("13800000005", "secret");
		FindPasswordActivity _A = start(FindPasswordActivity.class);
		smsCheck(_A);
		_A.findViewById(R.id.title_btn4).performClick();
		String _Shown = _A.getString(R.string.findpassword_9) + "secret";
		// The message is findpassword_9's text followed by the server's password.
		waitFor(() -> _Shown.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		smsCheck(_A);
		set(_A, R.id.findpassword_edit1, "13900000000");
		// The number is changed to one that was not checked, so OK is refused with
		// findpassword_11.
		submit(_A, R.string.findpassword_11);
		// A code is sent to the new number but never arrives, so OK is still refused.
		_A.findViewById(R.id.findpasswod_code).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		submit(_A, R.string.findpassword_11);
		// After the check SMS for 13900000000 arrives, the server does not know that number,
		// giving findpassword_10.
		smsCheck(_A);
		submit(_A, R.string.findpassword_10);
	}

	@Test // answers laid out over several lines are read; answers without a code or a setting fail without a crash
	public void formattedAndShortAnswers() throws Exception {
		// The bind answer puts code and number on separate lines; the account is read from number.
		answer("bind", "<code>0</code>\n<number>80001234</number>");
		submit(start(BangDingActivity.class), R.string.bangding_9, R.id.bangding_edit1, "13800000008", R.id.bangding_edit2, "pw");
		assertEquals("80001234", Common.iAccount);
		// The setting answer carries only rcode and phone, and login only a code. Start-up is
		// still expected to ask setting, login, msg and update in that order and to keep phone
		// 4000.
		answer("setting", "<rcode>0</rcode>\n<phone>4000</phone>", "login", "<code>0</code>");
		start(YaloeActivity.class);
		waitFor(() -> mAsked.contains("update"));
		assertEquals("[setting, login, msg, update]", mAsked.toString());
		assertEquals("4000", Common.serviceTel);
		// With no answers given, each following job is expected to report its failure by toast or
		// by closing rather than crash.
		answer();
		start(YaloeActivity.class);
		waitFor(() -> mAsked.contains("update"));
		submit(start(BangDingActivity.class), R.string.bangding_10, R.id.bangding_edit1, "13800000008", R.id.bangding_edit2, "pw");
		submit(start(ChangePasswordActivity.class), R.string.changepassword_9, R.id.changepassword_edit1, "pw",
				R.id.changepassword_edit2, "new", R.id.changepassword_edit3, "new");
		start(BalanceActivity.class);
		waitFor(() -> toastShown(R.string.balance_18));
		CallWaitActivity _C = start(CallWaitActivity.class);
		waitFor(() -> toastShown(R.string.cw_call_fail) && _C.isFinishing());
		start(HelpIntroActivity.class);
		start(AbountIntroActivity.class);
		// Help and about show progress dialogs; the test waits until none is still showing.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		FindPasswordActivity _F = start(FindPasswordActivity.class);
		smsCheck(_F);
		submit(_F, R.string.findpassword_10);
	}

	@Test // help and about: stored text at once, then the server's text shown and stored
	public void helpAndAbout() {
		List<Runnable> _Held = new ArrayList<Runnable>();
		// Queues every AsyncTask instead of running it, so the stored texts can be checked before
		// any server answer.
		ShadowPausedAsyncTask.overrideExecutor(_Held::add);
		DatabaseHelper _Db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "msg_db", null, 1);
		// Seeds stored help (type 4) and about (type 5) text.
		_Db.insert(4, "0.9", "旧帮助");
		_Db.insert(5, "0.9", "旧关于");
		Activity _H = start(HelpIntroActivity.class), _B = start(AbountIntroActivity.class);
		assertEquals("旧帮助", text(_H, R.id.help_msg));
		assertEquals("旧关于", text(_B, R.id.about_msg));
		// Running the held tasks lets the server texts replace the stored ones, and msg_db is then
		// expected to hold them.
		_Held.forEach(Runnable::run);
		waitFor(() -> text(_H, R.id.help_msg).equals(data("msg.4")) && text(_B, R.id.about_msg).equals(data("msg.5")));
		assertEquals(data("msg.4"), msg(4));
		assertEquals(data("msg.5"), msg(5));
	}

	@Test // callback: success status, a repeat within 30 s, an unknown account closes with the server's message
	public void callbackRequest() {
		bindAccount("13800000007", "pw");
		// The number to call is set in Common before the screen starts.
		Common.iCallNumber = "13912345678";
		CallWaitActivity _A = start(CallWaitActivity.class);
		waitFor(() -> text(_A, R.id.cw_status_tip).equals(_A.getString(R.string.cw_call_success)));
		// A second screen started at once for the same number is refused with cw_call_repeat.
		start(CallWaitActivity.class);
		waitFor(() -> toastShown(R.string.cw_call_repeat));
		Common.iAccount = "1";
		CallWaitActivity _C = start(CallWaitActivity.class);
		// The expected toast is the server's message from the properties file, not a string
		// resource.
		waitFor(() -> ShadowToast.showedToast(data("callback.fail")) && _C.isFinishing());
	}
}
