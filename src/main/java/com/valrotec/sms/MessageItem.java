/*
 * Carries the provider row id of a matched SMS from SMSObserver to its handler.
 */
package com.valrotec.sms;

/**
 * One SMS as SMSObserver reads it.
 */
public class MessageItem {
	private long mId;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}
}
