/*
 * Constants for a debug switch, set on, and a log tag prefix.
 */
package com.calrania.call.callrecorder.phonecallrecorder;

public class AppDebug {

	public static final boolean DEBUG = true;
	
	public static final String DEBUG_TAG_HEADER = "TEST";
	
}
