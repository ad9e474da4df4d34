package com.valrotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.Toast;

import com.valrotec.http.RequestTask;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PhoneProvider;
import stubs.StubServer;

/**
 * Starts the server stand-in and the phone's providers for each test, and plays Android's part
 * where the host only records: tabs, started activities.
 */
public abstract class AppTestBase {
	protected StubServer mServer;

	@Before
	public void startHost() throws Exception {
		mServer = StubServer.start(0);
		Common.iServerUrl = mServer.url();
		PhoneProvider.register();
		Common.getUserInfo(RuntimeEnvironment.getApplication());
		Common.iCallNumber = "";
		Common.iCallName = "";
		Common.iBalance = "";
		Common.iIsCalling = false;
		Common.iShowAutoAnswer = false;
		Common.iEndCallUIFlag = false;
	}

	@After
	public void stopHost() {
		mServer.stop();
	}

	/** Idles the main looper until the condition holds (real HTTP runs on worker threads). */
	protected static void waitFor(BooleanSupplier pCondition) {
		long _End = System.currentTimeMillis() + 10000;
		while (!pCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < _End);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static boolean toastShown(int pResId) {
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(pResId));
	}

	/** Registers and validates an account on the server, then saves it as the bound one. */
	protected void bindAccount(String pPhone, String pPassword) {
		String _Answer = RequestTask.request(Common.bangdingPath(), "<request><msisdn>" + pPhone
				+ "</msisdn><password>" + pPassword + "</password></request>", "POST");
		String _Account = com.valrotec.setting.AnalysisXML.parseResponseXML(_Answer, "number");
		RequestTask.request(Common.validatePath(), "<request><account>" + _Account + "</account><msisdn>"
				+ pPhone + "</msisdn><password>" + pPassword + "</password></request>", "POST");
		Common.iMyPhoneNumber = pPhone;
		Common.iPassword = pPassword;
		Common.iAccount = _Account;
		Common.saveUserInfo(RuntimeEnvironment.getApplication());
	}

	/** Starts the activity that the given one asked for last. */
	protected static <T extends Activity> T follow(Activity pFrom, Class<T> pClass) {
		Intent _Intent = shadowOf(pFrom).getNextStartedActivity();
		assertTrue("expected " + pClass.getSimpleName() + ", got " + _Intent,
				_Intent != null && pClass.getName().equals(_Intent.getComponent().getClassName()));
		return Robolectric.buildActivity(pClass, _Intent).setup().get();
	}

	/** Builds a tab's activity from its spec, as the tab host would. */
	protected static <T extends Activity> T tab(YaloeActivity pMain, String pTag, Class<T> pClass) {
		TabHost.TabSpec _Spec = shadowOf(pMain.getTabHost()).getSpecByTag(pTag);
		return Robolectric.buildActivity(pClass, shadowOf(_Spec).getContentAsIntent()).setup().get();
	}
}
