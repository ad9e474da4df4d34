/*
 * Holds one call-log row's fields for CallLogAdapter; times defaults to 1.
 */
package com.valrotec;

public class CallLogData {
	public String number;
	public String name;
	public String date;
	public String type;
	public String area;
	public int duration;
	public int In_Phone = 1;
	public int times = 1;
}
