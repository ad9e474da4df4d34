/*
 * Exercises the settings screens: call settings with their choice dialogs and zone entry, the
 * account menu, password recovery by SMS code, and the agent pages. Rows are opened through row(),
 * which clicks a list position, idles the main looper and returns the newest alert dialog; ok()
 * confirms a dialog the same way. Saved values are checked by overwriting Common's statics with
 * junk, calling Common.getUserInfo and comparing, so only values that reached storage pass. The
 * SMS check reads what was sent from Robolectric's SmsManager shadow and makes the reply arrive
 * through the SMS inbox provider.
 */
package com.valrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimi6141.R;
import com.valrotec.setting.BangDingActivity;
import com.valrotec.setting.CallSettingActivity;
import com.valrotec.setting.ChangePasswordActivity;
import com.valrotec.setting.FindPasswordActivity;
import com.valrotec.utils.PreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/**
	 * No view is passed with the click. If the row opens no dialog, the returned dialog is an
	 * older one or null.
	 */
	private static AlertDialog row(Activity pActivity, int pListId, int pRow) {
		((ListView) pActivity.findViewById(pListId)).performItemClick(null, pRow, pRow);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog pDialog) {
		pDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks the tip text, confirms it, then asserts the SMS went to the bound number and returns
	 * its body so the caller can make it arrive.
	 */
	private static String sendCode(Activity pA) {
		pA.findViewById(R.id.findpasswod_code).performClick();
		AlertDialog _D = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pA.getString(R.string.app_tip_sms), shadowOf(_D).getMessage().toString());
		ok(_D);
		assertEquals("13800000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	// Job 1: each choice row's dialog marks the saved choice, OK keeps the new one.
	@Test
	public void callSettingsMarkAndKeepChoices() {
		// All five values start at 1 and the font at 2, so each dialog should mark item 1, except
		// row 5, which marks item 2.
		Common.iCallTip = Common.iDesktopFloat = Common.iDialerTipSound = Common.iShowOrHidePhone = 1;
		Common.iCallRecFont = 2;
		Common.saveUserInfo(mApp);
		Activity _A = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
		for (int i = 0; i < 6; i++) {
			AlertDialog _D = row(_A, R.id.callsetting_list1, i);
			assertEquals("row " + i, i == 5 ? 2 : 1, _D.getListView().getCheckedItemPosition());
			// Choosing item 0 and OK should save 0 for that row; row 4 is the autoanswer
			// preference, read as 0 when true.
			shadowOf(_D).clickOnItem(0);
			ok(_D);
			// Writing 9 to every static before reloading means a 0 can only come from storage.
			Common.iCallTip = Common.iDesktopFloat = Common.iDialerTipSound = Common.iShowOrHidePhone = Common.iCallRecFont = 9;
			Common.getUserInfo(mApp);
			assertEquals("row " + i, 0, new int[] { Common.iCallTip, Common.iDesktopFloat, Common.iDialerTipSound, Common.iShowOrHidePhone,
					new PreferencesWrapper(mApp).getPreferenceBooleanValue("autoanswer") ? 0 : 1, Common.iCallRecFont }[i]);
		}
	}

	// Job 1, zone row: it shows the saved code and keeps only empty or 3-4 digits starting with 0, else toast and ask again.
	@Test
	public void zoneKeepsOnlyEmptyOrAreaCode() {
		Activity _A = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
		for (String _Zone : new String[] { "0755", "01", "1234", "010", "" }) {
			// Good means not two characters and not starting with 1: 0755, 010 and the empty
			// string pass; 01 and 1234 fail. The first value saves 0755, so both failures keep
			// 0755, which the prompt shown again must also hold.
			boolean _Good = _Zone.length() != 2 && !_Zone.startsWith("1");
			AlertDialog _D = row(_A, R.id.callsetting_list1, 6);
			((EditText) _D.findViewById(R.id.et_zone_edit)).setText(_Zone);
			ShadowToast.reset();
			ok(_D);
			Common.iZone = "x";
			Common.getUserInfo(mApp);
			assertEquals(_Good ? _Zone : "0755", Common.iZone);
			assertEquals(Common.iZone, new PreferencesWrapper(mApp).getPreferenceStringValue("area_code"));
			if (!_Good) {
				assertTrue(_Zone, ShadowToast.showedToast("请输入正确的区号"));
				// A rejected code opens a new dialog rather than keeping the old one; it is
				// dismissed so the next row click starts clean.
				AlertDialog _Again = ShadowAlertDialog.getLatestAlertDialog();
				assertNotSame(_D, _Again);
				assertTrue(_Again.isShowing());
				assertEquals("0755", ((EditText) _Again.findViewById(R.id.et_zone_edit)).getText().toString());
				_Again.dismiss();
			}
		}
	}

	// Job 2: change password needs a bound number, find password opens, switch account clears and goes to binding.
	@Test
	public void accountMenuOpensScreensAndSwitchesAccount() {
		Activity _A = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		// With no bound account, row 0 toasts app_tip_bangding and opens nothing.
		row(_A, R.id.account_list1, 0);
		assertTrue(toastShown(R.string.app_tip_bangding));
		assertNull(shadowOf(_A).getNextStartedActivity());
		row(_A, R.id.account_list1, 1);
		follow(_A, FindPasswordActivity.class);
		bindAccount("13800000001", "123456");
		row(_A, R.id.account_list1, 0);
		follow(_A, ChangePasswordActivity.class);
		row(_A, R.id.account_list1, 2);
		// After row 2, number, account and password reload as empty; concatenating them checks all
		// three at once.
		Common.iMyPhoneNumber = Common.iAccount = Common.iPassword = "x";
		Common.getUserInfo(mApp);
		assertEquals("", Common.iMyPhoneNumber + Common.iAccount + Common.iPassword);
		follow(_A, BangDingActivity.class);
	}

	// Job 3: the code goes out by SMS after a tip, its arrival fills the code field, then the password is found.
	@Test
	public void findPasswordChecksCodeBySms() {
		bindAccount("13800000001", "123456");
		FindPasswordActivity _A = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// The number field is prefilled from the bound account.
		EditText _Number = _A.findViewById(R.id.findpassword_edit1);
		assertEquals("13800000001", _Number.getText().toString());
		_Number.setText("");
		// OK with an empty number gives findpassword_12.
		_A.findViewById(R.id.title_btn4).performClick();
		assertTrue(toastShown(R.string.findpassword_12));
		_Number.setText("13800000001");
		String _Sms = sendCode(_A);
		// The body is findpassword_8's text followed by six digits.
		assertTrue(_Sms, _Sms.matches(_A.getString(R.string.findpassword_8) + "\\d{6}"));
		// Before any reply arrives, OK is refused with findpassword_11.
		_A.findViewById(R.id.title_btn4).performClick();
		assertTrue(toastShown(R.string.findpassword_11));
		ContentValues _V = new ContentValues();
		_V.put("address", "13800000001");
		_V.put("body", _Sms);
		// Type 1 marks the row as a received message in the SMS provider.
		_V.put("type", 1);
		_V.put("date", System.currentTimeMillis());
		_A.getContentResolver().insert(Uri.parse("content://sms/inbox"), _V);
		TextView _Code = _A.findViewById(R.id.findpassword_edit2);
		// The code field must end up holding the body's last six digits.
		waitFor(() -> _Sms.endsWith(_Code.getText().toString()) && _Code.length() == 6);
		_A.findViewById(R.id.title_btn4).performClick();
		// The found password is the bound one, shown after findpassword_9's text.
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.equals(_A.getString(R.string.findpassword_9) + "123456"));
	}

	// Job 3: a failed send relabels the button and the next tap hands the code to the system SMS app.
	@Test
	public void findPasswordFailedSendUsesSmsApp() {
		FindPasswordActivity _A = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		((EditText) _A.findViewById(R.id.findpassword_edit1)).setText("13800000001");
		sendCode(_A);
		// Delivers the send-result broadcast with a generic failure code, as when the SMS fails to
		// send.
		_A.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
		idle();
		assertEquals(_A.getString(R.string.findpassword_6), ((TextView) _A.findViewById(R.id.findpasswod_code)).getText().toString());
		// The relabelled button now opens the SMS app with the same text addressed to the number.
		_A.findViewById(R.id.findpasswod_code).performClick();
		Intent _I = shadowOf(_A).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, _I.getAction());
		assertEquals("smsto:13800000001", _I.getDataString());
		assertTrue(_I.getStringExtra("sms_body").matches(_A.getString(R.string.findpassword_8) + "\\d{6}"));
	}

	// Job 4: the three agent rows open their pages; the sign-up page names the agent id.
	@Test
	public void agentRowsOpenPages() {
		Activity _A = Robolectric.buildActivity(AgentActivity.class).setup().get();
		int[][] _Pages = { { R.string.agent_fangfa, R.string.agent_fangfa_msg }, { R.string.agent_zhengce, R.string.agent_zhengce_msg },
				{ R.string.agent_zhuce, R.string.agent_zhuce_msg } };
		// Row i opens AgentDetail with TYPE i + 1, so the three rows give 1, 2 and 3.
		for (int i = 0; i < 3; i++) {
			row(_A, R.id.agent_list, i);
			Activity _D = follow(_A, AgentDetail.class);
			assertEquals(i + 1, _D.getIntent().getIntExtra("TYPE", 0));
			assertEquals(_A.getString(_Pages[i][0]), ((TextView) _D.findViewById(R.id.app_title_center)).getText().toString());
			// The message resource is formatted with Common.iAgentId.
			assertEquals(_A.getString(_Pages[i][1], Common.iAgentId), ((TextView) _D.findViewById(R.id.agent_msg)).getText().toString());
		}
	}
}
