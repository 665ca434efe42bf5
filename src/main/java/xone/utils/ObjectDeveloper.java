/*
 * Turns a value into SQL-style literal text, choosing the form from the value's type tag given by
 * ObjUtils. Numbers pass through as text, booleans become -1 or 0, and strings get single quotes
 * with inner quotes doubled. Dates are laid out by a date mask that is either one of a few fixed
 * layouts or a template whose tokens are replaced in place. Null and unrecognised types yield
 * NULL.
 */
package xone.utils;

import java.util.Calendar;

public class ObjectDeveloper {

		/**
		 * Durations in milliseconds, each built from ONESECOND upward. A month counts as 28 days.
		 * The year is a long because 86,400,000 × 365 = 31,536,000,000 exceeds int range, while a
		 * week (604,800,000) still fits in an int.
		 */
		public static final long ONEYEAR	= (long)ObjectDeveloper.ONEDAY  * 365L;
		public static final long ONEMONTH = (long)ObjectDeveloper.ONEDAY  * 28L;
		public static final int ONEWEEK  = ObjectDeveloper.ONEDAY  * 7;
		public static final int ONEDAY   = ObjectDeveloper.ONEHOUR * 24;
		public static final int ONEHOUR  = ObjectDeveloper.ONEMINUTE * 60;
		public static final int ONEMINUTE= ObjectDeveloper.ONESECOND * 60;
		public static final int ONESECOND= 1000;

		/**
		 * Uses the "ymd" layout with ForceNulls on, so an empty string comes back as NULL rather
		 * than ''.
		 */
		public String	DevelopObjectValue (Object o){
			return DevelopObjectValue(o, "ymd", true);
		}
		public String	DevelopObjectValue (Object Value, String Datemask, boolean ForceNulls){ 
			String strReturn;
			// An empty mask falls back to the year-first layout.
			if (Datemask.length()<=0) Datemask = "ymd";
			int nType = ObjUtils.GetTypeTag(Value);
			switch (nType){
			case ObjUtils.NATIVE_TYPE_LONG: case ObjUtils.NATIVE_TYPE_INT: strReturn = Value.toString(); break;
			// True becomes -1 and false becomes 0.
			case ObjUtils.NATIVE_TYPE_BOOL: strReturn = NumberUtils.SafeToBool(Value)?"-1":"0"; break;
			case ObjUtils.NATIVE_TYPE_DOUBLE: case ObjUtils.NATIVE_TYPE_FLOAT: 
					{
						strReturn = Value.toString();
						// Swaps a decimal comma for a dot, so "3,5" becomes "3.5".
						if (strReturn.indexOf(",")!= -1) strReturn = StringUtils.Replace(strReturn, ",", ".");
					}
					break;
			case ObjUtils.OBJ_TYPE_STRING: 
					{
						strReturn = Value.toString();
						// With ForceNulls off, an empty string goes on to become ''. The break
						// skips the quoting below.
						if (StringUtils.IsEmptyString(strReturn)&& ForceNulls) { strReturn = "NULL"; break; }
						// Doubling the quote keeps it inside the literal: O'Neil becomes
						// 'O''Neil'.
						if (strReturn.indexOf("'")!= -1)strReturn = StringUtils.Replace(strReturn, "'", "''"); 
						strReturn = "'" + strReturn + "'";
					}
					break;
				case ObjUtils.OBJ_TYPE_DATE: case ObjUtils.OBJ_TYPE_CALENDAR:
					{
						Calendar dtTime = ObjUtils.SafeToDate(Value);
						String strTimeStyle = "";
						String strSep = "'";
						// A mask starting with "##" carries its own quote character in the third position
						if (Datemask.substring(0, 2).equals("##")) { strSep = Datemask.substring(2,3); Datemask = Datemask.substring(3, Datemask.length()-0); }
						// The fixed layouts wrap the full date and time in the separator. Calendar
						// months count from zero, hence +1.
						if (Datemask.equals("mm/dd/yyyy") || Datemask.equals("mdy"))
							strReturn = String.format( "%s%02d/%02d/%04d %02d:%02d:%02d%s", strSep, dtTime.get(Calendar.MONTH)+1, dtTime.get(Calendar.DAY_OF_MONTH), dtTime.get(Calendar.YEAR), dtTime.get(Calendar.HOUR_OF_DAY), dtTime.get(Calendar.MINUTE), dtTime.get(Calendar.SECOND), strSep);
						else if (Datemask.equals("dd/mm/yyyy") || Datemask.equals("dmy"))
							strReturn = String.format( "%s%02d/%02d/%04d %02d:%02d:%02d%s", strSep, dtTime.get(Calendar.DAY_OF_MONTH), dtTime.get(Calendar.MONTH)+1, dtTime.get(Calendar.YEAR), dtTime.get(Calendar.HOUR_OF_DAY), dtTime.get(Calendar.MINUTE), dtTime.get(Calendar.SECOND), strSep);
						else if (Datemask.equals("yyyy/mm/dd") || Datemask.equals("ymd"))
							strReturn = String.format( "%s%04d-%02d-%02d %02d:%02d:%02d%s", strSep, dtTime.get(Calendar.YEAR), dtTime.get(Calendar.MONTH)+1, dtTime.get(Calendar.DAY_OF_MONTH), dtTime.get(Calendar.HOUR_OF_DAY), dtTime.get(Calendar.MINUTE), dtTime.get(Calendar.SECOND), strSep);
						else {
							// Any other mask is a template. Each dmy, mdy or ymd token is replaced
							// by the quoted date, with a ##TIME## placeholder inside the quotes
							// that is filled in below.
							if (Datemask.indexOf("dmy")!=-1) { strReturn = String.format("%s%02d/%02d/%04d ##TIME##%s", strSep, dtTime.get(Calendar.DAY_OF_MONTH), dtTime.get(Calendar.MONTH)+1, dtTime.get(Calendar.YEAR), strSep); Datemask = StringUtils.Replace(Datemask, "dmy", strReturn); }
							if (Datemask.indexOf("mdy")!=-1) { strReturn = String.format( "%s%02d/%02d/%04d ##TIME##%s", strSep, dtTime.get(Calendar.MONTH)+1, dtTime.get(Calendar.DAY_OF_MONTH), dtTime.get(Calendar.YEAR), strSep); Datemask = StringUtils.Replace(Datemask, "mdy", strReturn); }
							if (Datemask.indexOf("ymd")!=-1) { strReturn = String.format( "%s%04d-%02d-%02d ##TIME##%s", strSep, dtTime.get(Calendar.YEAR), dtTime.get(Calendar.MONTH)+1, dtTime.get(Calendar.DAY_OF_MONTH), strSep); Datemask = StringUtils.Replace(Datemask, "ymd", strReturn); };
							int nHour = dtTime.get(Calendar.HOUR_OF_DAY);
							if (Datemask.indexOf("##PM##")!=-1) { 
								// Converts to a 12-hour clock: 0 becomes 12 AM, 12 stays 12 PM, 13
								// becomes 1 PM, and 11 stays 11 AM.
								switch (nHour){ case 12: strTimeStyle = "PM"; nHour = 12;  break; case 0 : strTimeStyle = "AM"; nHour = 12; break; default: strTimeStyle = "AM"; if (nHour > 12) strTimeStyle = "PM"; nHour = (nHour>12)?nHour - 12:nHour; break; }				
								Datemask = StringUtils.Replace(Datemask, "##PM##", strTimeStyle);
							} else strTimeStyle = "24";

							if (strTimeStyle.length()>0) strReturn =String.format("%02d:%02d:%02d", nHour, dtTime.get(Calendar.MINUTE), dtTime.get(Calendar.SECOND)); else strReturn = "";
							Datemask = StringUtils.Replace(Datemask, "##TIME##", strReturn);
							// The template is returned as built. For example, "ymd ##PM##" at
							// 13:05:00 gives the quoted date and "01:05:00", followed by " PM"
							// outside the quotes.
							strReturn = Datemask;
						}
					}
					break;
				case ObjUtils.OBJ_TYPE_NULL : strReturn = "NULL"; break;
				default: strReturn = "NULL"; break;
			}

			return strReturn;
		}
	
}
