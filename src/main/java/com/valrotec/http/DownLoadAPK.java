/*
 * Streams the file at the given URL to external storage on a background thread. Percent progress
 * is sent through UpdateProcessInterface, and the saved path, or null on failure, through
 * RequestTaskInterface. Both callbacks run on the main thread, because AsyncTask delivers
 * onProgressUpdate and onPostExecute there. The callback objects must be non-null.
 */
package com.valrotec.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.valrotec.Common;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update to external storage as Common.iAPKName, reporting percent done, and
 * hands the file's path (null on failure) to postExecute.
 */
public class DownLoadAPK extends AsyncTask<Void, Integer, String> {
	private String mUrl;
	private RequestTaskInterface mRequestTaskInterface;
	private UpdateProcessInterface mUpdateProcessInterface;

	public DownLoadAPK(Context context, String url, RequestTaskInterface requestTaskInterface, UpdateProcessInterface updateProcessInterface) {
		mUrl = url;
		mRequestTaskInterface = requestTaskInterface;
		mUpdateProcessInterface = updateProcessInterface;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Every download goes to the same file name, so a new download overwrites the old one.
		String _Path = Environment.getExternalStorageDirectory() + "/" + Common.iAPKName;
		HttpURLConnection _Connection = null;
		try {
			_Connection = (HttpURLConnection) new URL(mUrl).openConnection();
			_Connection.setConnectTimeout(10000);
			_Connection.setReadTimeout(10000);
			// Any answer other than 200 ends the task with null, and no file is written.
			if (_Connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The length is -1 when the server gives none; then no progress is published, but the
			// download goes on.
			int _Length = _Connection.getContentLength();
			InputStream _In = _Connection.getInputStream();
			FileOutputStream _Out = new FileOutputStream(_Path);
			// _Percent starts at -1, so the first chunk always publishes a value, even 0.
			byte[] _Buffer = new byte[4096];
			int _Read;
			int _Total = 0;
			int _Percent = -1;
			while ((_Read = _In.read(_Buffer)) != -1) {
				_Out.write(_Buffer, 0, _Read);
				_Total += _Read;
				// The long multiply keeps _Total * 100 from overflowing int once _Total passes
				// about 21 MB. Progress is published only when the whole percent changes: 4096 of
				// 1,000,000 bytes gives 0, and 10,240 bytes gives 1.
				if (_Length > 0 && _Total * 100L / _Length != _Percent) {
					_Percent = (int) (_Total * 100L / _Length);
					publishProgress(_Percent);
				}
			}
			_Out.close();
			_In.close();
			return _Path;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (_Connection != null) {
				// Runs on every path, including the early null returns, so the connection is
				// always released.
				_Connection.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mUpdateProcessInterface.processUpate(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		mRequestTaskInterface.postExecute(result);
	}
}
