/*
 * Holds string helpers used across the package, mainly for byte-level string I/O, parsing and
 * formatting. Strings are written to byte buffers, streams and length-prefixed serial form one
 * byte per char, and read back from zero-terminated byte or char arrays. Date text in month-first
 * or year-first order is parsed into a Calendar. Other helpers cover comma-separated token lists,
 * substring removal, and boolean and date-mask normalisation. Each method is static and keeps no
 * state between calls.
 */
package xone.utils;

import android.text.TextUtils;

import com.jaltemex.common.LittleEndianDataOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class StringUtils {

		public static final String XONE_METHOD_DEFAULT ="##xoneMethodDefault##";
		
		public static final int FMT_DATE_TIME =4;
		public static final int FMT_DATE =     5;
		public static final int FMT_TIME =     6;

		public static final String XONE_EMPTY_STRING = "##XONE_EMPTY_STRING##";

		public static boolean USE_UTF8_DATABASE = false;


		public static String ReadFromBytes(byte[] Source) { return ReadFromBytes(Source, -1); }
		/**
		 * Stops at the first zero byte or after Count bytes; a Count of zero or less means the
		 * whole array. The bytes are decoded by the String constructor with the platform default
		 * charset.
		 */
		private static String ReadFromBytes(byte[] Source, int Count){
			int nCount = Count; if (nCount <= 0) nCount = Source.length; int ix = 0;
			while (ix < nCount) { if (Source[ix] == 0) break; ix++; }
			return new String(Source, 0, ix);
		}

		/**
		 * Unlike the overload above, casts each byte straight to a char with no charset decoding.
		 * Reading stops at the end of the array or at a zero byte, so a zero at Offset returns "".
		 */
		public static String ReadFromBytes(byte[] Source, int Offset, int Count){ 
			String strReturn ="";

			int nCount = Count; 
			if (nCount <= 0) nCount = Source.length - Offset; 

			int ix = 0;
			int nFinalCount = 0;
			while (ix < nCount) {
				if (ix+Offset >= Source.length || Source[ix+Offset] == 0) break; 
				nFinalCount++; ix++; 
			}
			if (nFinalCount != 0) {
				char[] arr = new char[nFinalCount];
				ix = 0;
				while ((ix< nFinalCount) && Source[Offset+ix]!= 0) {
					arr[ix] = (char)Source[ix + Offset]; 
					ix++;
				}
				strReturn = new String(arr);
			}

			return	strReturn;
		}
		
		/**
		 * Copies chars up to the first NUL, or the whole array if there is none.
		 */
		public static String ReadFromChars(char[] Source){
			String strReturn ="";
			int ix =0;
			while ((ix < Source.length) && Source[ix] != (char)0 ) {
				strReturn = strReturn + Source[ix]; ix++;
			}

			return strReturn;
		}

		//
		// StrValue checked for null and length
		public static boolean IsEmptyString(String StrValue){
			return TextUtils.isEmpty(StrValue);
		}

		/**
		 * Returns strDefault for both null and empty input.
		 */
		public static String getString(String strValue, String strDefault){
			if (TextUtils.isEmpty(strValue))
				return strDefault;
			return strValue;
		}

		/**
		 * Keeps only the low 8 bits of each char and stops at the end of the buffer. Returns the
		 * number of bytes written, which is 0 for null or empty input.
		 */
		public static int CopyAsBytes(String SourceString, byte[] DestBuffer, int DestOffset){
			int i= 0;
			if (!IsEmptyString(SourceString)){
				i = 0;
				while((i< SourceString.length()) && (DestOffset+i< DestBuffer.length)){
					DestBuffer[DestOffset+i] = (byte)SourceString.charAt(i); i++;
				}
			}

			return i;
		}

		/**
		 * Has no bounds to respect, so every char is written, each cut to one byte.
		 */
		public static int CopyAsBytes(String SourceString, OutputStream Destination) throws IOException{
			int i;

			if(!IsEmptyString(SourceString)){
				for(i=0;i < SourceString.length();){
					Destination.write((byte)SourceString.charAt(i++));
				}

				return i;
			}

			return 0;
		}
		
		/**
		 * Writes exactly NumBytes bytes where the buffer allows, truncating longer text and
		 * zero-padding shorter text. For example, "ab" with NumBytes 4 writes 'a', 'b', 0, 0 and
		 * returns 4.
		 */
		public static int CopyAsBytesFixed(String SourceString, byte[] DestBuffer, int DestOffset, int NumBytes){
			int i = 0;
			if (IsEmptyString(SourceString)){
				for (i = 0; i < NumBytes; i++) DestBuffer[DestOffset + i] = (byte)0;
				
			} else {

				i = 0;
				while((i< NumBytes) && (DestOffset+i< DestBuffer.length)){

					if (i < SourceString.length())
						DestBuffer[DestOffset+i] = (byte)SourceString.charAt(i); 							
					else 
						DestBuffer[DestOffset+i] = (byte)0;
					
					i++;
				}
			}

			return i;
		}


		/**
		 * Replaces each of + % & ? = and space with its two uppercase hex digits, so "a b" becomes
		 * "a20b". A null Source throws inside the try and is returned as is from the catch.
		 */
		public static String EscapeString(String Source){
			String strReturn ="";
			char  ch;
			char[] escapeChars= new char[] {'+', '%', '&', '?', '=', ' '  };
			String strTmp;
			boolean bEscaped = false;

			try {
				strReturn ="";
				for (int i = 0; i < Source.length(); i++) {
					bEscaped = false;
					ch = Source.charAt(i);
					
					for (int j=0; j< escapeChars.length; j++) {
						if (ch == escapeChars[j]) {
							strTmp = String.format("%02X", (int) ch);
							strReturn = strReturn + strTmp; bEscaped = true;
							break;
						}
					}
					if (!bEscaped)
						strReturn = strReturn + ch;
				}

			} catch (Exception e1) { strReturn = Source; }
			return strReturn;
		}
		
		/**
		 * True only for non-empty text that is not wrapped in single quotes and contains + - / or
		 * *. For example, "a+b" is true, "'x-y'" is false, and "ab" is false.
		 */
		public static boolean IsFormula(String Source){
			return !(IsEmptyString(Source) ||
					   // Avoid handling strings like 'Something-related-date'
					   (Source.length()>2 && (Source.charAt(0)== '\'') && (Source.charAt(Source.length()-1)=='\'')) ||
					   // Check very simple for math operations						
					   ((Source.indexOf("+")==-1) && 
						 (Source.indexOf("-")==-1) && 
						 (Source.indexOf("/")==-1) && 
						 (Source.indexOf("*")==-1)));
		}
		
		/**
		 * Uses the device's current local time.
		 */
		public static String GetCurrentDateString(){
			String strReturn;

			SimpleDateFormat  fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date dt = new Date();
			strReturn = fmt.format(dt);

			return strReturn;
		}
		
		/**
		 * Replaces every literal occurrence of FindString. A null or empty Source or FindString
		 * returns Source unchanged.
		 */
		public static String Replace(String Source, String FindString, String Target){
			if (TextUtils.isEmpty(Source)) return Source;
			if (TextUtils.isEmpty(FindString))	return Source;
			return Source.replace(FindString, Target);
		}
		
		/**
		 * Formats Calendar and Date values as yyyy-MM-dd HH:mm:ss, and null as "". Anything else
		 * goes through String.valueOf.
		 */
		public static String SafeToString(Object Source){
			String strReturn = "";
			if (Source == null) return strReturn;
			try {

				if (Source instanceof Calendar ) {
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					strReturn = dateformat.format(((Calendar) Source).getTime().getTime()); 
				} else if (Source instanceof Date ) {
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					strReturn = dateformat.format(((Date) Source).getTime()); 					
				} else
					strReturn = String.valueOf(Source);

			} catch (Exception e1) {}

			return strReturn;
		}
		
		/**
		 * Accepts true, yes, 1 and -1 as true, and false, no and 0 as false. Any other text, null
		 * or empty returns Default.
		 */
		public static boolean ParseBoolValue(String Value, boolean Default){
			boolean bReturn = Default;
			if (!IsEmptyString(Value)) {
				if (Value.equalsIgnoreCase("true") || Value.equalsIgnoreCase("yes")  || Value.equals("1") || Value.equals("-1")) bReturn = true;
				else if (Value.equalsIgnoreCase("false") || Value.equalsIgnoreCase("no") || Value.equals("0") ) bReturn = false;
				Default = bReturn;
			}
			return	Default;
		}

		public static boolean IsDigit(char Character){
			return "0123456789".indexOf(Character) !=-1;
		}

		/**
		 * Keeps empty fields, so "a,,b" gives ["a","","b"] and "a," gives ["a",""]. A null Value
		 * throws inside the try and yields a one-element array holding the exception text.
		 */
		public static String[] Split(String Value, char Separator){
			String ar[];
			try {
				Vector vec = new Vector();
				String str;
				
				int indexA = 0;
				int indexB = Value.indexOf(Separator);
				while (indexB!= -1) 	{
					str = Value.substring(indexA, indexB - 0);
					vec.addElement(str);
					
					indexA = indexB + 1;
					indexB = Value.indexOf(Separator, indexA);
				}

				str = Value.substring(indexA, Value.length());
				vec.addElement(str);

				ar = new String[vec.size()];
				vec.copyInto((Object[])ar);
								
			} catch (Exception ex){
				ar = new String[1];
				ar[0] = ex.toString();
			}
			return ar;
		}
		
		/**
		 * FMT_DATE skips the time section, so hour, minute, second and millisecond stay zero.
		 */
		public static Calendar ParseDateString(String DateString){ return ParseDateString(DateString, FMT_DATE); }

		/**
		 * Parses month-first text after turning '/' and '.' into '-'. If the first dash sits at
		 * index 4, parsing is handed to the year-first parser. Any part not found keeps its
		 * default of 1970-01-01 00:00:00.000, and non-numeric parts throw NumberFormatException
		 * from Integer.parseInt.
		 */
		public static Calendar ParseDateString(String Source, int Format){
			
			// mm-dd-yyyy, also with '/' or '.' separators
			// yyyy-mm-dd is handed over to ParseDateStringYearFirst

			if (Source== null) return null;
			Calendar dt;
			
			
			int month = 1, day = 1, year = 1970;
			int hour = 0, minute = 0, second = 0, msec = 0;

			String str = Source.replace('/', '-').replace('.', '-');
			int n1, n2, n3;
			
			// date and time are separated by a space
			int pos = str.indexOf((char)32) + 1;

			//
			// Date
			//
			
			if (Format != FMT_TIME) {
				
				n1 = str.indexOf((char)45);    n2 = str.indexOf((char)45, n1+1);
				
				if (n1 == 4) {

					return ParseDateStringYearFirst(str, Format);

				} else if ((n1 > 0)&&(n2 > 0)&&(n2 < str.length()-1)){
					
					month = Integer.parseInt(str.substring(0, n1 - 0));
					day   = Integer.parseInt(str.substring(n1+1,n2));
					
					// When a time follows, the year ends just before the space.
					if (pos!= 0) year = Integer.parseInt(str.substring(n2+1,pos-1));
					else year = Integer.parseInt(str.substring(n2+1));
					
				}
				
			}

			//
			// Time
			//
			
			if ( Format != FMT_DATE) {
				
				// 58 is ':'. A missing seconds part gets ":00" appended, so "10:30" parses as
				// 10:30:00.
				n1 = str.indexOf((char)58);       n2 = str.indexOf((char)58, n1+1); 
				
				if (n2 == -1) {
					str = str + ":00";
					n2 =  str.indexOf((char)58, n1+1); 
				}
				
				if ((n1 > 0)&&(n2 > 0)&&(n2 < str.length()-1)){
					
					hour = Integer.parseInt(str.substring(pos, n1));
					minute	= Integer.parseInt(str.substring(n1+1,n2));
					
					// Searches only after the seconds colon, so dashes in the date part are
					// skipped.
					n3 = str.indexOf((char)45,n2+1); // the '.' before the milliseconds became '-' above
					if (n3 == -1) {
						second = Integer.parseInt(str.substring(n2+1));
					} else {
						// Padding ensures three digits for milliseconds: ".5" reads as 500 and
						// ".25" as 250.
						str = str + "000";
						msec = Integer.parseInt(str.substring(n3+1,n3+4));
						second = Integer.parseInt(str.substring(n2+1,n3));
					}
					
				}
			
			}

			// The Calendar uses the default time zone, and each field is set separately on it.
			dt = Calendar.getInstance();

			dt.set(Calendar.YEAR, year);
			dt.set(Calendar.MONTH, month-1);
			dt.set(Calendar.DAY_OF_MONTH, day);
			dt.set(Calendar.HOUR_OF_DAY, hour);
			dt.set(Calendar.MINUTE, minute);
			dt.set(Calendar.SECOND, second);
			dt.set(Calendar.MILLISECOND, msec);

			return dt;
		}


		/**
		 * Parses year-first text the same way as ParseDateString, except that the first number is
		 * the year and the day comes last.
		 */
		public static Calendar ParseDateStringYearFirst(String DateString, int Format){
		
			// yyyy-mm-dd or yyyy/mm/dd 
			
			if (DateString== null) return null;
			Calendar dt;
			
			int year = 1970, month = 1, day = 1;
			int hour = 0, minute = 0, second = 0, msec = 0;
			String str = DateString.replace('/', '-').replace('.', '-');
			int posLastDash, posFirstDash, posDot;
			
			// date and time are separated by a space
			int pos = str.indexOf((char)32) + 1;

			//
			// Date
			//
			
			if (Format != FMT_TIME) {
				
				posFirstDash = str.indexOf((char)45);    posLastDash = str.indexOf((char)45, posFirstDash+1);
				if ((posFirstDash > 0) && (posLastDash > 0) && (posLastDash < str.length() - 1) ){
					
					year  = Integer.parseInt(str.substring(0, posFirstDash - 0));
					month = Integer.parseInt(str.substring(posFirstDash+1,posLastDash));
					
					// When a time follows, the day ends just before the space.
					if (pos!= 0) day = Integer.parseInt(str.substring(posLastDash+1,pos-1));
					else day = Integer.parseInt(str.substring(posLastDash+1));
					
					
				}
				
			}

			//
			// Time
			//
			
			if ( Format != FMT_DATE) {
				
				posFirstDash = str.indexOf((char)58);       	posLastDash = str.indexOf((char)58, posFirstDash+1); 
				
				if (posLastDash == -1) {
					str = str + ":00";
					posLastDash =  str.indexOf((char)58, posFirstDash+1);
				}
				
				if ( (posFirstDash > 0) && (posLastDash > 0) && (posLastDash < str.length() - 1) ) {
					
					hour = Integer.parseInt(str.substring(pos, posFirstDash));
					minute	= Integer.parseInt(str.substring(posFirstDash+1,posLastDash));
					
					posDot = str.indexOf((char)45,posLastDash+1); // the '.' before the milliseconds became '-' above

					if (posDot == -1) {
						second = Integer.parseInt(str.substring(posLastDash+1));
					} else {
						str = str + "000";
						msec = Integer.parseInt(str.substring(posDot+1,posDot+4));
						second = Integer.parseInt(str.substring(posLastDash+1,posDot));
					}
					
				}
			
			}

			dt = Calendar.getInstance();

			dt.set(Calendar.YEAR, year);
			dt.set(Calendar.MONTH, month-1);
			dt.set(Calendar.DAY_OF_MONTH, day);
			dt.set(Calendar.HOUR_OF_DAY, hour);
			dt.set(Calendar.MINUTE, minute);
			dt.set(Calendar.SECOND, second);
			dt.set(Calendar.MILLISECOND, msec);

			return dt;

			
		}
				
		public static int CountChars(String Value, char FindChar){
			int nRet = 0;
			for (int nIndex = 0; nIndex < Value.length(); nIndex++){
				nRet += (Value.charAt(nIndex)== FindChar)? 1:0;
			}
			return nRet;
		}

		/**
		 * Lowercases the mask and drops slashes and spaces, collapsing dd, mm and yyyy/yy to
		 * single letters. For example, "DD/MM/YYYY" becomes "dmy" and "MM/DD/YY" becomes "mdy".
		 */
		public static String NormalizeDateMask(String Datemask){
			String str = Datemask.toLowerCase();
			if (str.indexOf("/")!=-1) str = Replace(str, "/", "");
			return Replace (Replace( Replace( Replace( Replace(str, "dd", "d"), "mm", "m"), "yyyy", "y"), "yy", "y"), " ", "").trim();
		}
		
		/**
		 * Writes an int char count, then each char as one byte, then a zero byte. The return value
		 * is 4 + length + 1, so "abc" gives 8 and null or empty gives 5.
		 */
		public static int SerializeString(String Source, LittleEndianDataOutputStream Destination)throws IOException { 
			int nCount = 0;
			int nOutput = 0;

			if (!IsEmptyString(Source)) nCount = Source.length();
			Destination.writeInt(nCount); nOutput += 4;
			if (nCount > 0){ 
				char[] cnts = Source.toCharArray();
				for (int i = 0; i < cnts.length; i++ ) {
					Destination.writeByte((byte) cnts[i]); nOutput += 1;
				}
			}
			Destination.writeByte((byte)0); nOutput += 1;
			return nOutput;
		}

		/**
		 * Appends Token to a comma-separated list only when no item equals it exactly. For
		 * example, "a,b" with "c" gives "a,b,c", "a,b" with "b" gives "a,b", and an empty Host
		 * gives just Token.
		 */
		public static String SafeAddToken(String Host, String Token) {
			String strReturn = Token;
			boolean bFound = false;
			if (!IsEmptyString(Host)){
				String[] strItems = Split(Host, ',');
				for (int i=0; i < strItems.length ; i++){
					String s = strItems[i];
					if ( s.equals(Token)) { bFound = true; break; }
				}
				if (!bFound) {
					strReturn = String.format("%s,%s", Host, Token);
				} else {
					strReturn = Host;
				}
			}
			return strReturn;
		}

		/**
		 * Treats null and empty as equal.
		 */
		public static boolean StringsAreEqual(String s1, String s2) {
			if (IsEmptyString(s1)) s1 = "";
			if (IsEmptyString(s2)) s2 = "";
			return s1.equals(s2);
		}

		
		/**
		 * Removes every occurrence of Remove, so "a--b--c" with "--" gives "abc".
		 */
		public static String removeChars(String Host, String Remove) {  
			String retString = ""; 
			String strTest = Host;
			int n;

			if(IsEmptyString(Host)|| IsEmptyString(Remove)) return Host;
			if(!(Host.contains(Remove))) return Host;

			do {
				n = strTest.indexOf(Remove);
				if(n< 0) { retString = retString + strTest; break; }
				retString = retString + strTest.substring(0,n);
				strTest = strTest.substring(n+Remove.length());
			} while (strTest.length()> 0);
			return retString;
		}

	    /**
	     * Drops one leading char per pass while source starts with pattern, so "xxab" with "x"
	     * gives "ab". An empty pattern matches every time and strips the whole string.
	     */
	    public static String TrimFirstString(String source, String pattern)   { 
	    	while ((source.startsWith(pattern))&&source.length()> 0)   
	        	source = source.substring(1,source.length());

	    	return source;
	    } 

}
