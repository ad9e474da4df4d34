/*
 * Process-wide static fields that the screens read and write instead of passing values to each
 * other, plus helpers for connection state and number checks, and builders for server paths.
 * saveUserInfo and getUserInfo copy a fixed subset of the fields to and from the private
 * "userinfo" preferences. The two methods must use the same keys. Fields they leave out, such as
 * iBalance or iCallNumber, reset with the process. Every path is iServerUrl followed by one fixed
 * word, so changing iServerUrl redirects all requests.
 */
package com.valrotec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.Random;

/**
 * Static state shared by the screens, the saved account and settings, and the server paths.
 */
public class Common {
	private static final String TAG = "Common";
	private static final String PREFS = "userinfo";

	/**
	 * Must end with a slash, because the path builders below append words directly, giving
	 * "…/login".
	 */
	public static String iServerUrl = "http://127.0.0.1:8080/";
	public static String iAgentId = "6141";
	public static int iVersionCode = 1;
	/**
	 * DownLoadAPK saves the update under this file name in external storage.
	 */
	public static String iAPKName = "mimi6141.apk";

	public static String iMyPhoneNumber = "";
	public static String iAccount = "";
	public static String iPassword = "";
	public static String iCarAccount = "";
	public static String iBalance = "";
	public static String iBycontent = "";
	public static int iBaoyue = 0;
	public static String iCallNumber = "";
	public static String iCallName = "";
	public static String iZone = "";
	public static int iCallTip = 0;
	public static int iDesktopFloat = 0;
	public static int iDialerTipSound = 0;
	public static int iShowOrHidePhone = 0;
	public static int iCallRecFont = 0;
	public static String iWeiShopUrl = "";
	public static String iWeiShopName = "";
	public static String iOfficeWebUrl = "";
	public static String serviceTel = "";
	public static int iRechargSetting = 0;
	public static String smsvalidate = "";
	public static int iWidthPixels = 0;
	public static int iheightPixels = 0;
	public static boolean iIsCalling = false;
	public static boolean iEndCallUIFlag = false;
	public static boolean iShowAutoAnswer = false;
	public static boolean iIsHasAD = false;
	public static boolean deleteCalllogFlag = false;

	/**
	 * Each key written here must match the key read in getUserInfo. commit writes synchronously,
	 * so the values are on disk when this returns.
	 */
	public static void saveUserInfo(Context pContext) {
		pContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("phone", iMyPhoneNumber)
				.putString("account", iAccount)
				.putString("password", iPassword)
				.putString("caraccount", iCarAccount)
				.putString("zone", iZone)
				.putInt("calltip", iCallTip)
				.putInt("desktopfloat", iDesktopFloat)
				.putInt("dialersound", iDialerTipSound)
				.putInt("showorhide", iShowOrHidePhone)
				.putInt("callrecfont", iCallRecFont)
				.putString("servicetel", serviceTel)
				.putString("weishopurl", iWeiShopUrl)
				.putString("weishopname", iWeiShopName)
				.putString("officeweb", iOfficeWebUrl)
				.putString("bycontent", iBycontent)
				.putInt("baoyue", iBaoyue)
				.putInt("recharge", iRechargSetting)
				.commit();
	}

	/**
	 * Keys that were never saved fall back to "" or 0, so a fresh install starts with an empty
	 * account and all switches at 0.
	 */
	public static void getUserInfo(Context pContext) {
		SharedPreferences _Prefs = pContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		iMyPhoneNumber = _Prefs.getString("phone", "");
		iAccount = _Prefs.getString("account", "");
		iPassword = _Prefs.getString("password", "");
		iCarAccount = _Prefs.getString("caraccount", "");
		iZone = _Prefs.getString("zone", "");
		iCallTip = _Prefs.getInt("calltip", 0);
		iDesktopFloat = _Prefs.getInt("desktopfloat", 0);
		iDialerTipSound = _Prefs.getInt("dialersound", 0);
		iShowOrHidePhone = _Prefs.getInt("showorhide", 0);
		iCallRecFont = _Prefs.getInt("callrecfont", 0);
		serviceTel = _Prefs.getString("servicetel", "");
		iWeiShopUrl = _Prefs.getString("weishopurl", "");
		iWeiShopName = _Prefs.getString("weishopname", "");
		iOfficeWebUrl = _Prefs.getString("officeweb", "");
		iBycontent = _Prefs.getString("bycontent", "");
		iBaoyue = _Prefs.getInt("baoyue", 0);
		iRechargSetting = _Prefs.getInt("recharge", 0);
	}

	/**
	 * 1 no network, 2 connecting, 3 connected.
	 */
	public static int isConnectingToInternet(Context pContext) {
		ConnectivityManager _Manager = (ConnectivityManager) pContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and no active network are treated alike and give 1.
		NetworkInfo _Info = _Manager == null ? null : _Manager.getActiveNetworkInfo();
		if (_Info == null) {
			return 1;
		}
		if (_Info.getState() == NetworkInfo.State.CONNECTED) {
			return 3;
		}
		if (_Info.getState() == NetworkInfo.State.CONNECTING) {
			return 2;
		}
		// Any other state, such as DISCONNECTED or SUSPENDED, also counts as no network.
		return 1;
	}

	public static int isConnNetWork(Context pContext) {
		return isConnectingToInternet(pContext);
	}

	/**
	 * Only a leading "+86" is cut off, so "+8613800000000" becomes "13800000000". Any other prefix
	 * is left as it is, and null becomes "".
	 */
	public static String analysePhoneNumber(String pNumber) {
		if (pNumber == null) {
			return "";
		}
		if (pNumber.startsWith("+86")) {
			return pNumber.substring(3);
		}
		return pNumber;
	}

	public static boolean isMobileNO(String pNumber) {
		// matches tests the whole string, so it must be exactly 11 digits with a leading 1; a
		// "+86" prefix fails.
		return pNumber != null && pNumber.matches("1\\d{10}");
	}

	public static String randomCode() {
		// The number runs from 0 to 999999 and is zero-padded to six digits, so 42 becomes
		// "000042".
		return String.format("%06d", new Random().nextInt(1000000));
	}

	public static void androidOsInfo() {
		Log.i(TAG, "model = " + Build.MODEL + ", release = " + Build.VERSION.RELEASE);
	}

	public static String loginPath() {
		return iServerUrl + "login";
	}

	public static String getSysSetting() {
		return iServerUrl + "setting";
	}

	public static String getMsgPath() {
		return iServerUrl + "msg";
	}

	public static String updatePath() {
		return iServerUrl + "update";
	}

	public static String queryBalancePath() {
		return iServerUrl + "balance";
	}

	public static String callPath() {
		return iServerUrl + "callback";
	}

	public static String bangdingPath() {
		return iServerUrl + "bind";
	}

	public static String validatePath() {
		return iServerUrl + "validate";
	}

	public static String changePasswordPath() {
		return iServerUrl + "changepwd";
	}

	public static String findPasswordPath() {
		return iServerUrl + "findpwd";
	}

	public static String getAdertPath() {
		return iServerUrl + "advert";
	}
}
