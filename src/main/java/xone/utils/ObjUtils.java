/*
 * Converts values between boxed numbers, Boolean, String, Date and Calendar, using integer type
 * tags. GetTypeTag classifies a value or a class. ChangeNativeType picks a branch by the source
 * tag and then by the target tag. ChangeType maps a Class to its tag first. A pair with no
 * conversion yields null, while unparsable text for a numeric target throws a RuntimeException
 * with the message "Type Mismatch". The wrappers in NumberUtils and SafeToDate catch that
 * exception.
 */
package xone.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ObjUtils {
	/**
	 * Tags are compared only with ==, so they just need to be distinct: values below 100 are
	 * numeric or boolean kinds, values of 100 and up are object kinds, and NOT_NATIVE_TYPE covers
	 * every other class.
	 */
	public final static int NATIVE_TYPE_LONG = 1;
	public final static int NATIVE_TYPE_INT = 2;
	public final static int NATIVE_TYPE_BOOL = 3;
	public final static int NATIVE_TYPE_DOUBLE = 4;
	public final static int NATIVE_TYPE_FLOAT = 5;
	public final static int NOT_NATIVE_TYPE = -1;
	public final static int OBJ_TYPE_STRING = 100;
	public final static int OBJ_TYPE_DATE = 101;
	public final static int OBJ_TYPE_CALENDAR = 102;
	public final static int OBJ_TYPE_NULL = 103;

	public static boolean IsNumeric(Object Value) {
		// Short, Byte and BigDecimal count as non-numeric here.
		return (Value instanceof Integer) || (Value instanceof Long) || (Value instanceof Double) || (Value instanceof Float);
	}

	public static Calendar SafeToDate(Object Source) {
		Calendar value = null;
		// Any exception or an unsupported source gives null; a number is read as epoch
		// milliseconds.
		try {value = (Calendar)ChangeNativeType(Source, OBJ_TYPE_CALENDAR);} catch(Exception e) {}
		return value;
	}
	
	public static Calendar SafeToDateFromInstance(Object Source) throws Exception {
		Calendar value = null;
		try {
			// A Calendar is returned as is. A String with '-' at index 4 is parsed as yyyy-MM-dd,
			// or with HH:mm:ss when it is longer than 10 chars; any other String uses the default
			// locale format. Parse errors propagate, and other types return null.
			if (Source instanceof Calendar) value = (Calendar)Source;
			else if (Source instanceof String) {
				String strDate = (String)Source;
				strDate = strDate.trim();
				value = Calendar.getInstance();
				if (strDate.indexOf("-") == 4) {
					SimpleDateFormat sdf = null;
					if (strDate.length() > 10) sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					else sdf = new SimpleDateFormat("yyyy-MM-dd");
					value.setTime(sdf.parse(strDate));
				} else value.setTime(SimpleDateFormat.getInstance().parse(strDate));
			}
		} catch(Exception e) {throw(e);}
		return value;
	}
	
	public static Object ChangeType(Object Source, Class ClassType) {
		// A null Source is returned as null without looking up a tag.
		if (Source != null) {
			int nTypeTag = GetTypeTag(ClassType);
			Source = ChangeNativeType(Source, nTypeTag);
		}
		return Source;
	}
	
	public static boolean IsDate(Object Value) {
		return (Value instanceof Date) || (Value instanceof Calendar);
	}
	
	public static Object ChangeNativeType(Object Source, int TypeTag) {
		Object result = null;
		int nTypeTag = GetTypeTag(Source);
		// A matching tag returns the same instance without converting it, and this also holds when
		// both tags are NOT_NATIVE_TYPE, so an unknown object is returned unchanged.
		if (nTypeTag == TypeTag) result = Source;
		else if (TypeTag == OBJ_TYPE_STRING) result = Source.toString();
		else switch (nTypeTag) {
			case NATIVE_TYPE_LONG:{
				switch (TypeTag) {
					// Narrowing keeps the low 32 bits: 4294967297L becomes 1.
					case NATIVE_TYPE_INT:result = new Integer((int)((Long)Source).longValue());break;
					case NATIVE_TYPE_BOOL:result = new Boolean(((Long)Source).longValue() != 0); break;
					case NATIVE_TYPE_DOUBLE:result = new Double(((Long)Source).longValue()); break;
					case NATIVE_TYPE_FLOAT:result = new Double((float)((Long)Source).longValue()); break;
					// A numeric source becomes a Calendar at that epoch millisecond, in the
					// default time zone.
					case OBJ_TYPE_CALENDAR:{Calendar c = Calendar.getInstance(); c.setTime(new Date(((Long)Source).longValue())); result = c;}break;
					default: break;
				}
				break;}
			case NATIVE_TYPE_INT:{
				switch (TypeTag) {
					case NATIVE_TYPE_LONG:result = new Long(((Integer)Source).longValue()); break;
					case NATIVE_TYPE_BOOL:result = new Boolean(((Integer)Source).longValue() != 0); break;
					case NATIVE_TYPE_DOUBLE:result = new Double(((Integer)Source).longValue()); break;
					case NATIVE_TYPE_FLOAT:result = new Double((float)((Integer)Source).longValue()); break;
					case OBJ_TYPE_CALENDAR:{Calendar c = Calendar.getInstance(); c.setTime(new Date(((Integer)Source).longValue())); result = c;}break;
					default: break;
				}
				break;}
			case NATIVE_TYPE_BOOL:{
				switch (TypeTag) {
					case NATIVE_TYPE_LONG:result = new Long(((Boolean)Source).booleanValue() ? (long)1:(long)0); break;
					case NATIVE_TYPE_INT:result = new Integer(((Boolean)Source).booleanValue() ? 1:0); break;
					case NATIVE_TYPE_DOUBLE:result = new Double(((Boolean)Source).booleanValue() ? 1d:0d); break;
					case NATIVE_TYPE_FLOAT:result = new Float(((Boolean)Source).booleanValue() ? 1f:0f); break;
					// Boolean to Calendar has no conversion and leaves the result null.
					case OBJ_TYPE_CALENDAR:break;
					default:break;
				}
				break;}
			case NATIVE_TYPE_DOUBLE:{
				switch (TypeTag) {
					// The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
					case NATIVE_TYPE_LONG:result = new Long((long)((Double)Source).doubleValue()); break;
					case NATIVE_TYPE_INT:result = new Integer((int)((Double)Source).doubleValue()); break;
					case NATIVE_TYPE_BOOL:result = new Boolean(((Double)Source).doubleValue() != 0); break;
					case NATIVE_TYPE_FLOAT:result = new Double((float)((Double)Source).doubleValue()); break;
					case OBJ_TYPE_CALENDAR:{Calendar c = Calendar.getInstance(); c.setTime(new Date((long)((Double)Source).doubleValue())); result = c;}break;
					default: break;
				}
				break;}
			case NATIVE_TYPE_FLOAT:{
				switch (TypeTag) {
					case NATIVE_TYPE_LONG:result = new Long((long)((Float)Source).floatValue()); break;
					case NATIVE_TYPE_INT:result = new Integer((int)((Float)Source).floatValue()); break;
					case NATIVE_TYPE_BOOL:result = new Boolean(((Float)Source).floatValue() != 0); break;
					case NATIVE_TYPE_DOUBLE:result = new Double(((Float)Source).floatValue()); break;
					case OBJ_TYPE_CALENDAR:{Calendar c = Calendar.getInstance(); c.setTime(new Date((long)((Float)Source).floatValue())); result = c;}break;
					default: break;
				}
				break;}
			case OBJ_TYPE_CALENDAR:{
				switch (TypeTag) {
					// Calendar and Date convert to epoch milliseconds, and the int target keeps
					// only their low 32 bits.
					case NATIVE_TYPE_LONG:result = new Long(((Calendar)Source).getTime().getTime()); break;
					case NATIVE_TYPE_INT:result = new Integer((int)((Calendar)Source).getTime().getTime()); break;
					case NATIVE_TYPE_BOOL:break;
					case NATIVE_TYPE_DOUBLE:result = new Double(((Calendar)Source).getTime().getTime()); break;
					case NATIVE_TYPE_FLOAT:result = new Double((float)((Calendar)Source).getTime().getTime()); break;
					default:break;
				}
				break;}
			case OBJ_TYPE_DATE:{
				switch (TypeTag) {
					case NATIVE_TYPE_LONG:result = new Long(((Date)Source).getTime()); break;
					case NATIVE_TYPE_INT:result = new Integer((int)((Date)Source).getTime()); break;
					case NATIVE_TYPE_BOOL:break;
					case NATIVE_TYPE_DOUBLE:result = new Double(((Date)Source).getTime()); break;
					case NATIVE_TYPE_FLOAT:result = new Double((float)((Date)Source).getTime()); break;
					// Date to Calendar builds a GregorianCalendar holding the same instant.
					case OBJ_TYPE_CALENDAR:{Calendar c = new GregorianCalendar(); c.setTime((Date)Source); result = c;} break;
					default:break;
				}
				break;}
			// An unrecognized object is converted through its toString text, the same way as a
			// String.
			case NOT_NATIVE_TYPE:
			case OBJ_TYPE_STRING:{
				String str = Source.toString();
				switch (TypeTag) {
					// The parse methods do not trim, so " 12" also becomes "Type Mismatch".
					case NATIVE_TYPE_LONG:try{result = new Long(Long.parseLong(str));}catch(NumberFormatException e) {throw new RuntimeException("Type Mismatch");}; break;
					case NATIVE_TYPE_INT:try{result = new Integer(Integer.parseInt(str));}catch(NumberFormatException e) {throw new RuntimeException("Type Mismatch");}; break;
					case NATIVE_TYPE_BOOL:result = new Boolean(StringUtils.ParseBoolValue(str, false)); break;
					case NATIVE_TYPE_DOUBLE:try{result = new Double(Double.parseDouble(str));}catch(NumberFormatException e) {throw new RuntimeException("Type Mismatch");} break;
					case NATIVE_TYPE_FLOAT:try{result = new Float(Float.parseFloat(str));}catch(NumberFormatException e) {throw new RuntimeException("Type Mismatch");}; break;
					// An empty string gives the current time. A string with '-' at index 4 is
					// parsed with the full date-time pattern; a parse error is printed and
					// swallowed, leaving the Calendar at the current time.
					case OBJ_TYPE_CALENDAR:{Calendar c = Calendar.getInstance();result = c;try{if (TextUtils.isEmpty(str)) break;else if (str.indexOf("-") == 4) {SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");c.setTime(sdf.parse(str));break;} else c.setTime(SimpleDateFormat.getInstance().parse(str));}catch(Exception e) {e.printStackTrace();} break;}
					default:break;
				}
			}
			default:break;
		}
			
		return result;
	}
	
	/**
	 * Matches the lower-cased fully qualified class name exactly, so any class not listed gets
	 * NOT_NATIVE_TYPE; both Calendar and GregorianCalendar map to the calendar tag.
	 */
	private static int GetTypeTag(Class ClassType) {
		int tag = NATIVE_TYPE_DOUBLE;
		String strType = ClassType.getName().toLowerCase();
		if (strType.equals("java.lang.long")) tag = NATIVE_TYPE_LONG;
		else if (strType.equals("java.lang.integer")) tag = NATIVE_TYPE_INT;
		else if (strType.equals("java.lang.boolean")) tag = NATIVE_TYPE_BOOL;
		else if (strType.equals("java.lang.double") || strType.equals("com.jaltemex.db.decimal")) tag = NATIVE_TYPE_DOUBLE;
		else if (strType.equals("java.lang.float")) tag = NATIVE_TYPE_FLOAT;
		else if (strType.equals("java.lang.string")) tag = OBJ_TYPE_STRING;
		else if (strType.equals("java.util.date")) tag = OBJ_TYPE_DATE;
		else if (strType.equals("java.util.calendar") || strType.equals("java.util.gregoriancalendar")) tag = OBJ_TYPE_CALENDAR;
		else tag=ObjUtils.NOT_NATIVE_TYPE;
		return tag;
	}
	
	/**
	 * Uses instanceof, so subclasses match their parent tag, for example a subclass of Date gets
	 * OBJ_TYPE_DATE. Null gets OBJ_TYPE_NULL, which no conversion branch handles, so null converts
	 * to null for numeric, boolean and calendar targets.
	 */
	public static int GetTypeTag(Object Source) {
		int tag = OBJ_TYPE_CALENDAR;
		if (Source ==null) tag = OBJ_TYPE_NULL;
		else if (Source instanceof Long) tag = NATIVE_TYPE_LONG;
		else if (Source instanceof Integer) tag = NATIVE_TYPE_INT;
		else if (Source instanceof Double) tag = NATIVE_TYPE_DOUBLE;
		else if (Source instanceof Float) tag = NATIVE_TYPE_FLOAT;
		else if (Source instanceof Boolean) tag = NATIVE_TYPE_BOOL;
		else if (Source instanceof String) tag = OBJ_TYPE_STRING;
		else if (Source instanceof Date) tag = OBJ_TYPE_DATE;	
		else if (Source instanceof Calendar || Source instanceof GregorianCalendar) tag = OBJ_TYPE_CALENDAR;
		else tag = ObjUtils.NOT_NATIVE_TYPE;
		return tag;
	}

	public static boolean EqualObj(Object Value1, Object Value2) {
		// Two nulls are equal, and exactly one null is unequal.
		boolean result = true;
		if (Value1 == null) {
			if (Value2 != null) result = false;
		} else if(Value2 == null) {
			if (Value1 != null) result = false;
		} else {
			Object left = Value1;
			Object right = Value2;
			// Long is narrowed to int and Float widened to double before equals, so Long 5 equals
			// Integer 5 and 0.5f equals Double 0.5. Integer 5 and Double 5.0 still differ, because
			// equals also compares the class.
			if (Value1 instanceof Long) left=((Long)Value1).intValue();
			else if (Value1 instanceof Float) left=((Float)Value1).doubleValue();
			else if (Value1 instanceof Date) {Calendar c = Calendar.getInstance(); c.setTime((Date)Value1); left = c;}
			if (Value2 instanceof Long) right=((Long)Value2).intValue();
			else if (Value2 instanceof Float) right=((Float)Value2).doubleValue();
			else if (Value2 instanceof Date) {Calendar c = Calendar.getInstance(); c.setTime((Date)Value2); right = c;}
			result = left.equals(right);
		}
		return result;
	}
	
	/**
	 * Keeps the date and sets the time of day to midnight; a null argument is ignored.
	 */
	public static void ZeroCalendarTime(Calendar Source) {
		if(Source != null) {
			// This set overload writes HOUR_OF_DAY, and milliseconds need the separate call below.
			Source.set(Source.get(Calendar.YEAR), Source.get(Calendar.MONTH), Source.get(Calendar.DAY_OF_MONTH),0,0,0);
			Source.set(Calendar.MILLISECOND,0);
			// getTime forces the calendar to recompute its fields after the set calls.
			Source.getTime();
		}
	}
}
