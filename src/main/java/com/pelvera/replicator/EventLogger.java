/*
 * Defines event severity codes; register always returns true and logEvent does nothing.
 */
package com.pelvera.replicator;

public class EventLogger {

	public static final int VIEWER_STRING 	= 100;
	public static final int INFORMATION 	= 101;
	public static final int ERROR	     	= 102;

	public static Boolean register(long planguid, String event_name, int info_severity)
	{
		return true;
	}

	public static void logEvent(long planguid, byte[] event, int info_severity)
	{

	} 
}
