// The start: plays Android's part for the app under Robolectric (the host here). It starts the server
// stand-in on 127.0.0.1:8080 and the phone's providers, launches the manifest's launcher activity,
// follows the activities it starts and the current tab's activity, and for each screen prints its
// visible texts and saves a PNG under target/screens/. Run it with the README's start command.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private int mScreen = 0;

	@Test
	public void start() throws Exception {
		StubServer _Server = StubServer.start(8080);
		PhoneProvider.register();
		try {
			Intent _Intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Dialog _Shown = null;
			while (_Intent != null) {
				Activity _Activity = Robolectric.buildActivity(
						RuntimeEnvironment.getApplication().getClassLoader().loadClass(_Intent.getComponent().getClassName()).asSubclass(Activity.class), _Intent)
						.setup().get();
				// Each screen gets only settle()'s fixed wait of about a second (50 rounds of 20
				// ms) for its answers, so an answer arriving later is not in the printed texts or
				// the PNG.
				settle();
				if (!_Activity.isFinishing()) {
					show(_Activity.getClass().getSimpleName(), _Activity.getWindow().getDecorView());
				}
				if (_Activity instanceof TabActivity && !_Activity.isFinishing()) {
					TabHost _Host = ((TabActivity) _Activity).getTabHost();
					Intent _Tab = shadowOf(shadowOf(_Host).getCurrentTabSpec()).getContentAsIntent();
					Activity _Content = Robolectric.buildActivity(
							RuntimeEnvironment.getApplication().getClassLoader().loadClass(_Tab.getComponent().getClassName()).asSubclass(Activity.class), _Tab)
							.setup().get();
					settle();
					show(_Activity.getClass().getSimpleName() + "-" + _Host.getCurrentTabTag(),
							_Content.getWindow().getDecorView());
				}
				Dialog _Dialog = ShadowDialog.getLatestDialog();
				if (_Dialog != null && _Dialog != _Shown && _Dialog.isShowing()) {
					_Shown = _Dialog;
					show(_Activity.getClass().getSimpleName() + "-dialog", _Dialog.getWindow().getDecorView());
				}
				// Only the first activity this screen started is followed, and any others it
				// started are never built, unlike on a device, where each would start.
				_Intent = shadowOf(_Activity).getNextStartedActivity();
				List<Button> _Buttons = new ArrayList<Button>();
				collect(_Activity.getWindow().getDecorView(), null, _Buttons);
				if (_Intent == null && !(_Activity instanceof TabActivity) && _Buttons.size() == 1) {
					// A screen whose only way on is its one button (the welcome screen): press it.
					System.out.println("[press] " + _Buttons.get(0).getText());
					_Buttons.get(0).performClick();
					_Intent = shadowOf(_Activity).getNextStartedActivity();
				}
			}
		} finally {
			_Server.stop();
		}
	}

	/** Lets the answers of the server arrive. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void collect(View pView, List<String> pTexts, List<Button> pButtons) {
		if (!pView.isShown()) {
			return;
		}
		if (pView instanceof Button && pButtons != null) {
			pButtons.add((Button) pView);
		}
		if (pView instanceof TextView && pTexts != null && ((TextView) pView).getText().length() > 0) {
			pTexts.add(((TextView) pView).getText().toString());
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				collect(((ViewGroup) pView).getChildAt(i), pTexts, pButtons);
			}
		}
	}

	private void show(String pName, View pRoot) throws Exception {
		List<String> _Texts = new ArrayList<String>();
		collect(pRoot, _Texts, null);
		String _Name = String.format("%02d-%s", ++mScreen, pName);
		System.out.println("[screen] " + _Name + ": " + String.join(" | ", _Texts));
		if (pRoot.getWidth() == 0) {
			// A view that has not been laid out is drawn at a fixed 480 by 800 size, not the size
			// of any real screen.
			pRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			pRoot.layout(0, 0, 480, 800);
		}
		Bitmap _Bitmap = Bitmap.createBitmap(pRoot.getWidth(), pRoot.getHeight(), Bitmap.Config.ARGB_8888);
		pRoot.draw(new Canvas(_Bitmap));
		File _File = new File("target/screens/" + _Name + ".png");
		_File.getParentFile().mkdirs();
		FileOutputStream _Out = new FileOutputStream(_File);
		_Bitmap.compress(Bitmap.CompressFormat.PNG, 100, _Out);
		_Out.close();
	}
}
