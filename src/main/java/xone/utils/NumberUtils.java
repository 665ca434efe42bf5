/*
 * Converts loosely typed values to numbers and booleans through ObjUtils.ChangeNativeType. The
 * primitive-returning Safe methods catch every exception and fall back to 0, false or a caller
 * default. The Obj variants return a value that is already of the right type unchanged and let
 * conversion errors propagate. It also rounds to decimal places and packs an int as four bytes.
 */
package xone.utils;

import org.apache.http.util.ByteArrayBuffer;

public class NumberUtils {
	/**
	 * A null source, an unparsable string such as "abc", or a conversion that yields null all come
	 * back as 0.
	 */
	public static long SafeToLong(Object Source) {
		long value = 0;
		if (Source == null) value =0;
		else try {
			value = (Long)ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_LONG);
		} catch(Exception e) {} 
		return value;
	}
	
	/**
	 * A null source returns null, and an unparsable string throws.
	 */
	public static Long SafeToLongObj(Object Source) {
		return (Source instanceof Long) ? (Long)Source : (Long)ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_LONG); 
	}
	
	/**
	 * A null result from the conversion fails on unboxing, and that is caught, so null becomes 0.
	 */
	public static int SafeToInt(Object Source) {
		int value = 0;
		try {
			value = (Integer) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_INT);
		} catch(Exception e) {} 
		return value;
	}

	public static int SafeToInt(Object Source, int ndefault) {
		try {
			ndefault = (Integer) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_INT);
		} catch(Exception e) {}
		return ndefault;
	}
	
	public static double SafeToDouble(Object Source) {
		return SafeToDouble(Source, 0d);
	}
	
	public static double SafeToDouble(Object Source, double ndefault) {
		double value = ndefault;
		try {
			value = (Double) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_DOUBLE);
		} catch(Exception e) {
		}
		return value;
	}
	
	public static Double SafeToDoubleObj(Object Source) {
		return (Source instanceof Double) ? (Double)Source : (Double)ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_DOUBLE);
	}
	
	/**
	 * Rounds half away from zero: -2.5 with 0 places gives d=3.0, floor 3, so the result is -3.
	 */
	public static double SafeRound(double Value, int Places) {
		double sgn = (Value < 0 ? -1:1);
		double d = Math.abs(Value);
		d *= power(10, Places);
		d += 0.5;
		double dInt = Math.floor(d);
		double dDec = d-dInt;
		// If scaling leaves d just under a whole number, for example 234.999999 after adding 0.5,
		// the 1E-5 tolerance lifts dInt to 235.
		if (Math.abs(1-dDec)<1E-5) dInt = dInt+1;
		return (dInt/power(10, Places))*sgn;
	}
	
	/**
	 * Multiplies repeatedly, so a zero or negative Exponent returns 1 and negative Places act like
	 * 0.
	 */
	private static double power(double Base, int Exponent) {
		double result = 1;
		for (int i=0;i<Exponent;i++) {
			result *=Base;
		}
		return result;
	}
	
	/**
	 * Calendar and Date sources convert to null, which fails on unboxing and gives false.
	 */
	public static boolean SafeToBool(Object Source) {
		boolean value = false;
		try {
			value = (Boolean) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_BOOL);
		} catch(Exception e) {}
		return value;
	}
	
	public static Integer SafeToIntObj(Object Source) {
		return (Source instanceof Integer) ? (Integer)Source : (Integer)ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_INT); 
	}
	
	/**
	 * Little-endian order: 0x01020304 gives the bytes 04 03 02 01.
	 */
	public static byte[] RenderAsUint32(int value) {
		ByteArrayBuffer array = new ByteArrayBuffer(0);
	    array.append((byte) value);
	    array.append((byte) (value >>> 8));
	    array.append((byte) (value >>> 16));
	    array.append((byte) (value >>> 24));
	    return array.toByteArray();
	}

}
