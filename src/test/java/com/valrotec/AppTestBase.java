/*
 * Each test starts with a fresh StubServer, with Common.iServerUrl pointing at it and
 * PhoneProvider registered. Before the test runs, the saved user is loaded back into Common and
 * the per-call statics are cleared; the servers are stopped afterwards. A test can replace the
 * server with a local HttpServer that gives scripted answers, or bind an account over real HTTP.
 * Because that HTTP runs on worker threads, results reach the UI only while waitFor pumps the main
 * looper. Start requests that the host only records are turned into live activities by building
 * them from the recorded intents.
 */
package com.valrotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.valrotec.http.RequestTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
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
	private HttpServer mAnswers;
	/** The paths asked of the server that answer() started last. */
	protected List<String> mAsked;

	@Before
	public void startHost() throws Exception {
		mServer = StubServer.start(0);
		// Common is static and shared across tests, so every field the app reads is reset here; a
		// value left by one test would otherwise leak into the next.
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
		// answer may not have run in this test, so mAnswers can be null.
		if (mAnswers != null)
			mAnswers.stop(0);
	}

	/** Points the app at a server that answers each named path with its fields, one a line, and any other with none. */
	protected void answer(String... pPathsAndFields) throws IOException {
		// Arguments come in path, fields pairs: answer("a", "<x>1</x>") maps path a to that body.
		// An odd number of arguments throws ArrayIndexOutOfBoundsException at the last path.
		Map<String, String> _Fields = new HashMap<>();
		for (int i = 0; i < pPathsAndFields.length; i += 2)
			_Fields.put(pPathsAndFields[i], pPathsAndFields[i + 1]);
		// Each call gets a new list captured by the handler, so requests that reach a replaced
		// server never land in the current list.
		List<String> _Asked = mAsked = new CopyOnWriteArrayList<>();
		// Only one scripted server runs at a time; the previous one stops at once, with a delay of
		// 0.
		if (mAnswers != null)
			mAnswers.stop(0);
		// Port 0 takes any free loopback port; getAddress later reports the one chosen.
		mAnswers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mAnswers.createContext("/", ex -> {
			// The leading slash is cut, so a request for /a/b is looked up as a/b; getPath never
			// includes the query string.
			String _Path = ex.getRequestURI().getPath().substring(1);
			_Asked.add(_Path);
			// Every reply is 200 with the fields wrapped in response and ret, the shape
			// parseResponseXML reads. An unknown path gets an empty ret, so every field reads as
			// null.
			byte[] _Body = ("<response>\n<ret>\n" + _Fields.getOrDefault(_Path, "") + "\n</ret>\n</response>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, _Body.length);
			ex.getResponseBody().write(_Body);
			ex.close();
		});
		mAnswers.start();
		// Overrides the URL set in startHost; the trailing slash comes before any path the app
		// adds.
		Common.iServerUrl = "http://127.0.0.1:" + mAnswers.getAddress().getPort() + "/";
	}

	/** Idles the main looper until the condition holds (real HTTP runs on worker threads). */
	protected static void waitFor(BooleanSupplier pCondition) {
		// A ten-second limit: the assert fails the test once the deadline passes while the
		// condition is still false.
		long _End = System.currentTimeMillis() + 10000;
		while (!pCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < _End);
			// Running queued main-thread work lets results posted by worker threads reach the
			// views being checked; the sleep then gives those threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static boolean toastShown(int pResId) {
		// Matches by text against every toast shown so far, so a toast from an earlier step of the
		// same test also counts.
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(pResId));
	}

	/** Registers and validates an account on the server, then saves it as the bound one. */
	protected void bindAccount(String pPhone, String pPassword) {
		// The account comes from the first answer's number field and goes into the second request.
		// If that field is missing, string concatenation sends the text null.
		String _Answer = RequestTask.request(Common.bangdingPath(), "<request><msisdn>" + pPhone
				+ "</msisdn><password>" + pPassword + "</password></request>", "POST");
		String _Account = com.valrotec.setting.AnalysisXML.parseResponseXML(_Answer, "number");
		RequestTask.request(Common.validatePath(), "<request><account>" + _Account + "</account><msisdn>"
				+ pPhone + "</msisdn><password>" + pPassword + "</password></request>", "POST");
		// Common and the saved preferences are filled only after both requests, so they always
		// hold the same account.
		Common.iMyPhoneNumber = pPhone;
		Common.iPassword = pPassword;
		Common.iAccount = _Account;
		Common.saveUserInfo(RuntimeEnvironment.getApplication());
	}

	/** Starts the activity that the given one asked for last. */
	protected static <T extends Activity> T follow(Activity pFrom, Class<T> pClass) {
		// getNextStartedActivity removes the intent it returns, so each call moves to the next
		// recorded start; an earlier start that was never consumed is returned first.
		Intent _Intent = shadowOf(pFrom).getNextStartedActivity();
		assertTrue("expected " + pClass.getSimpleName() + ", got " + _Intent,
				_Intent != null && pClass.getName().equals(_Intent.getComponent().getClassName()));
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// ready for clicks.
		return Robolectric.buildActivity(pClass, _Intent).setup().get();
	}

	/** Builds a tab's activity from its spec, as the tab host would. */
	protected static <T extends Activity> T tab(YaloeActivity pMain, String pTag, Class<T> pClass) {
		// Robolectric keeps a TabSpec's intent without launching it; building from that intent
		// gives the tab's activity the extras the app configured.
		TabHost.TabSpec _Spec = shadowOf(pMain.getTabHost()).getSpecByTag(pTag);
		return Robolectric.buildActivity(pClass, shadowOf(_Spec).getContentAsIntent()).setup().get();
	}
}
