/*
 * Receives download progress as a whole percent from 0 to 100.
 */
package com.valrotec.http;

public interface UpdateProcessInterface {
	void processUpate(int progress);
}
