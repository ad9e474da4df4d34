/*
 * Receives a finished task's result on the main thread, null on failure.
 */
package com.valrotec.http;

public interface RequestTaskInterface {
	public void postExecute(String result);
}
