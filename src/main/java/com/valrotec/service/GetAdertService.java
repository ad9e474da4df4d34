/*
 * Fetches the advert list and its images into advert_db, and the rolling text (message type 9)
 * into msg_db. Both run on the IntentService worker thread, so the blocking RequestTask.request
 * and load calls are allowed. Each step first needs an answer whose "code" is "0", otherwise it
 * changes nothing. getAdert runs before getRollText, but a failure in one does not stop the other.
 */
package com.valrotec.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.valrotec.Common;
import com.valrotec.db.AdvertBaseHelper;
import com.valrotec.db.DatabaseHelper;
import com.valrotec.http.RequestTask;
import com.valrotec.setting.AnalysisXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Fetches the adverts into advert_db and the rolling text (msg type 9) into msg_db on a
 * worker thread, then stops (IntentService stops itself when the work is done).
 */
public class GetAdertService extends IntentService {
	private static final String TAG = "GetAdertService";

	public GetAdertService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		getAdert();
		getRollText();
	}

	/**
	 * A type's old rows are deleted just before its first newly downloaded image is stored, so a
	 * type whose images all fail keeps its old adverts.
	 */
	private void getAdert() {
		// The request carries only Common.iAgentId; the answer's XML holds one "advert" element
		// per image, each with type, img and link.
		String _Result = RequestTask.request(Common.getAdertPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><agentid>" + Common.iAgentId + "</agentid></request>", "POST");
		if (_Result == null || !"0".equals(AnalysisXML.parseResponseXML(_Result, "code"))) {
			return;
		}
		// The version number is passed straight to SQLiteOpenHelper; a change drops the table
		// through onUpgrade.
		AdvertBaseHelper _AdvertBaseHelper = new AdvertBaseHelper(this, "advert_db", null, 8);
		try {
			NodeList _Adverts = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(_Result.getBytes("UTF-8"))).getElementsByTagName("advert");
			// Holds the types already cleared in this run. For the types 9, 9, 1 in order, the
			// first 9 deletes the old type-9 rows, the second 9 only adds a row, and the 1 deletes
			// the old type-1 rows.
			HashSet<Integer> _Replaced = new HashSet<Integer>();
			for (int i = 0; i < _Adverts.getLength(); i++) {
				Element _Advert = (Element) _Adverts.item(i);
				// A missing or non-numeric type throws and ends the loop, but rows already stored
				// stay.
				int _Type = Integer.parseInt(text(_Advert, "type"));
				// Images are downloaded one after another on this thread; a failed image is
				// skipped without touching its type.
				byte[] _Bitmap = RequestTask.load(text(_Advert, "img"), null, "GET");
				if (_Bitmap == null) {
					continue;
				}
				if (_Replaced.add(_Type)) {
					_AdvertBaseHelper.deleteByType(_Type);
				}
				_AdvertBaseHelper.insert(_Type, _Bitmap, text(_Advert, "link"));
			}
		} catch (Exception e) {
			// The helper is closed below even when parsing fails.
			Log.e(TAG, "advert answer not usable", e);
		}
		_AdvertBaseHelper.close();
	}

	private void getRollText() {
		String _Result = RequestTask.request(Common.getMsgPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msg_type>9</msg_type><msg_version>1.0</msg_version></request>", "POST");
		if (_Result == null || !"0".equals(AnalysisXML.parseResponseXML(_Result, "code"))) {
			return;
		}
		String _Msg = AnalysisXML.parseResponseXML(_Result, "msg");
		if (_Msg == null) {
			return;
		}
		DatabaseHelper _DatabaseHelper = new DatabaseHelper(this, "msg_db", null, 1);
		Cursor _Cursor = _DatabaseHelper.getCursor(9);
		// Updating an existing row, and otherwise inserting, keeps one type-9 row in msg_db.
		if (_Cursor.getCount() > 0) {
			_DatabaseHelper.update(9, "1.0", _Msg);
		} else {
			_DatabaseHelper.insert(9, "1.0", _Msg);
		}
		_Cursor.close();
		_DatabaseHelper.close();
	}

	/**
	 * Returns the text of the first element with that name below the given element, or null if
	 * there is none.
	 */
	private static String text(Element element, String name) {
		Node _Node = element.getElementsByTagName(name).item(0);
		return _Node == null ? null : _Node.getTextContent();
	}
}
