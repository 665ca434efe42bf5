/*
 * Constants for replica data exchange, a Java charset name and a date format tag, plus date and id
 * helpers that return null for any input.
 */
package com.pelvera.replicator;

import java.util.Date;

public class XOneUtil {
	  /**
	   * Windows code page 1252 name as accepted by Java charset lookup.
	   */
	  public static final String REPLICA_ENCODING = "Cp1252";
	  public static final String FMT_DATE_TIME = "ymd";
	  
	  public static String generateOID()
	  {
	    return null;
	  }
	  
	  public static String dateToDatabaseFormat(Date value)
	  {
	    return null;
	  }
	  
	  public static String dateToDatabaseFormatZeroTime(Date value)
	  {
	    return null;
	  }
	  
	  public static String dateToServerStr(Date value)
	  {
	    return null;
	  }
	  
	  public static Date strFromReplicaToDate(String strToDate, String fmtDateTime)
	  {
	    return null;
	  }
}
