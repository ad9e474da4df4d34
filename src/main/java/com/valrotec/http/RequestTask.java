/*
 * Sends one HTTP request with an XML body and returns the answer as text. It runs as an AsyncTask
 * for screens, and as the static request and load methods for callers already on a worker thread.
 * The task runs request in doInBackground, then delivers the result, null on any failure, to
 * RequestTaskInterface.postExecute on the main thread. load returns raw bytes, such as images, and
 * request decodes them as UTF-8.
 */
package com.valrotec.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the request body to the server off the main thread and hands the answer body (null on any
 * failure) to postExecute on the main thread.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = "RequestTask";
	private Context mContext;
	private String mUrl;
	private String mParam;
	private String mMethod;
	private RequestTaskInterface mInterface;

	public RequestTask(Context pContext, String pUrl, String pParam, String pMethod,
			RequestTaskInterface pInterface) {
		mContext = pContext;
		mUrl = pUrl;
		mParam = pParam;
		mMethod = pMethod;
		mInterface = pInterface;
	}

	@Override
	protected String doInBackground(String... params) {
		// Uses the values given to the constructor; any arguments passed to execute are ignored.
		return request(mUrl, mParam, mMethod);
	}

	@Override
	protected void onPostExecute(String result) {
		mInterface.postExecute(result);
	}

	public static String request(String pUrl, String pParam, String pMethod) {
		byte[] _Body = load(pUrl, pParam, pMethod);
		// A null body passes through as null instead of being decoded.
		return _Body == null ? null : new String(_Body, StandardCharsets.UTF_8);
	}

	/**
	 * The answer's bytes, null on any failure.
	 */
	public static byte[] load(String pUrl, String pParam, String pMethod) {
		try {
			HttpURLConnection _Conn = (HttpURLConnection) new URL(pUrl).openConnection();
			_Conn.setConnectTimeout(10000);
			_Conn.setReadTimeout(20000);
			_Conn.setRequestMethod(pMethod);
			_Conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// With a null parameter, no body is sent, so a plain GET works through the same
			// method.
			if (pParam != null) {
				_Conn.setDoOutput(true);
				OutputStream _Out = _Conn.getOutputStream();
				_Out.write(pParam.getBytes("UTF-8"));
				_Out.close();
			}
			// Any status other than 200 counts as a failure, with the same null as an exception.
			if (_Conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream _In = _Conn.getInputStream();
			ByteArrayOutputStream _Body = new ByteArrayOutputStream();
			byte[] _Buf = new byte[4096];
			int _Len;
			// Reading stops at the first read that returns 0 or -1.
			while ((_Len = _In.read(_Buf)) > 0) {
				_Body.write(_Buf, 0, _Len);
			}
			_In.close();
			return _Body.toByteArray();
		} catch (Exception e) {
			// All failures, including timeouts of 10 s to connect or 20 s to read, are logged with
			// the URL and return null.
			Log.e(TAG, "request " + pUrl + " failed", e);
			return null;
		}
	}
}
