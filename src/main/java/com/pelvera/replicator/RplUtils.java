/*
 * Constants shared across the replicator: shared-state and widget keys, the ini field names
 * RplTask reads and writes, widget status codes and replica direction codes, plus a zero-padding
 * helper.
 */
package com.pelvera.replicator;

import java.util.Formatter;

public class RplUtils {
	public static final String SHARED_NAME = "com.pelvera.replicator.shared";
	public static final String WIDGET_UPDATE = "com.pelvera.replicator.widget";
	public static final String SHARED_RX = "rx";
	public static final String SHARED_TX = "tx";
	public static final String SHARED_STATUS = "status";
	public static final String SHARED_TITLE = "title";
	public static final String SHARED_DATA = "data";
	/**
	 * Keys of the per-app ini file that RplTask compares and rewrites.
	 */
	public static final String LICENSE_FIELD_NAME = "License";
	public static final String SERVER_FIELD_NAME = "ServerADDR";
	public static final String OPSEND_FIELD_NAME = "OPERSEND";
	public static final String OPREC_FIELD_NAME = "OPERREC";
	
	/**
	 * RplTask compares a descriptor's license with this to decide whether to replicate it.
	 */
	public static String EMPTY = "";
	public static final Integer SHARED_STATUS_REPLICAOK = 1;
	public static final Integer SHARED_STATUS_REPLICAERROR = 2;
	public static final Integer SHARED_STATUS_REPLICAPAUSE = 3;
	/**
	 * Passed by RplTask with the next communication time after each app's pass.
	 */
	public static final Integer SHARED_STATUS_REPLICAWAIT = 4;
	
	public static String INIT_LOG_TAG ="##XONEREPLICATORTAG##";
	/**
	 * Values for REPLICA CODE
	 */
	public static final Integer REPLICA_IN = 0;
	public static final Integer REPLICA_OUT = 1;
	
		
	
	public static boolean isRadioOn() {
	      return true;
	}
	
	
	/**
	 * Right-aligns the value in a field of n characters, then turns the padding spaces into zeros,
	 * e.g. 42 with n=5 gives "   42" and then "00042". A longer value is not cut, so 12345 with
	 * n=3 stays "12345".
	 */
	static public String ceroLeftPaddingString(Integer value,int n) {
		try {
			StringBuilder bld = new StringBuilder();
			Formatter frt = new Formatter(bld);
			frt.format("%" + n + "s",value.toString());
			return bld.toString().replace(" ", "0");	
		}
		catch(Exception ex) {
			return value.toString();
		}
	}
	
	
	
}
