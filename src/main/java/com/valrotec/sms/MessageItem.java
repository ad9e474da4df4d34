package com.valrotec.sms;

/**
 * One SMS as SMSObserver reads it.
 */
public class MessageItem {
	private long mId;
	private String mAddress;
	private String mBody;
	private long mDate;
	private int mType;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public void setBody(String body) {
		mBody = body;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public void setType(int type) {
		mType = type;
	}
}
