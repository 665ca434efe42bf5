/*
 * Moves values between Android UI widgets and XoneDataObject properties. formatTextViewValue turns
 * a property into display text, keyboard input type and alignment based on its type code.
 * setDataObjectValue goes the other way: it converts edited input by type code and writes it only
 * when it differs from the stored value. The URI helpers treat a string as online when it has an
 * authority. getAbsolutePath resolves a property's file value unless it is an http or rtsp link.
 */
package com.pelvera.ui.format;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;

import com.pelvera.android.utils.Utils;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class FrameworkUtils {

	public static Utils.TextViewFormatValues formatTextViewValue(XoneDataObject objItem,String sType,String sProp){
		Utils.TextViewFormatValues f=new Utils.TextViewFormatValues(null,1,3);
		f.value=null;
		// Type codes starting with N are numeric and right-aligned, and a suffix fixes the
		// decimals. For example, N2 formats 3.14159 as 3.14 with the locale's separator. A
		// non-numeric suffix or an unformattable value falls back to the raw field string.
		if(sType.startsWith("N")){
			if(!"N".equals(sType)){
				try{
					
					String sDecimal=sType.substring(1);
					Integer nDecimal=Integer.valueOf(sDecimal);
					DecimalFormat frt =(DecimalFormat)DecimalFormat.getInstance();
					frt.setMinimumFractionDigits(nDecimal);
					frt.setMaximumFractionDigits(nDecimal);						
					f.value = frt.format(objItem.get(sProp));
					
				}
				catch (Exception e) {
					try{
						f.value=objItem.GetRawStringField(sProp);
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				f.inputType=	InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL;			
			}else{
				try{
					f.value=objItem.GetRawStringField(sProp);
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				f.inputType=	InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED;
			}
			f.gravity=Gravity.RIGHT;
		}else{
			try{
				f.value=objItem.GetRawStringField(sProp);
			}catch (Exception e) {
				e.printStackTrace();
			}
			f.gravity=Gravity.LEFT;
		}
		return f;
	}
	
	public static Uri checkisOnlineResource(String value){
		Uri url=null;
		try{
			if(!TextUtils.isEmpty(value)){
				URI uri= new URI(value);
				if(uri.getAuthority()!=null)
					url=Uri.parse(value);				
			}
		}catch (Exception e) {

		}
		return url;
	}
	
	public static String getAbsolutePath(Context context,String appName,String executionPath,XoneDataObject objItem,String sProp ,String sResPath) throws Exception{
		String ssPath=null;
		if(objItem!=null && context!=null && sProp!=null){
			String sValue=sResPath;
			if(StringUtils.IsEmptyString(sValue))
				sValue=objItem.GetRawStringField(sProp);
			if(!TextUtils.isEmpty(sValue))
				if( sValue.startsWith("http://")||
					sValue.startsWith("rtsp://")) 
					try{
						Uri uri = Uri.parse(sValue);
						return uri.toString();
					}catch (Exception e) {}			
				
			ssPath=Utils.getAbsolutePath(context, appName, executionPath,sValue);		
		}
		return ssPath;
		
	}
	
	public static String getAuthority(String value){
		String sValue=null;
		try{
			if(!TextUtils.isEmpty(value)){
				URI uri= new URI(value);
				if(uri.getAuthority()!=null)
					sValue=uri.getAuthority();				
			}
		}catch (Exception e) {}
		return sValue;
	}

	public static boolean isDocumentProp(String sType){	
		String[] types = {"PH","AT","IMG"};		
		return Arrays.asList(types).contains(sType);
	}
	
	public static Boolean setDataObjectValue(Context context,XoneDataObject objItem,String sProp ,String value) throws Exception
	{
		return  setDataObjectValue(context,objItem, sProp ,new String[]{value});				
	}
	
	/**
	 * Blocks the calling thread, sleeping 50 ms at a time, while the owner application runs a
	 * script. It then converts and stores by type code. It returns false when nothing changes
	 * (already null, or equal to the raw string) and true otherwise, including for Z types, which
	 * are never written.
	 */
	public static Boolean setDataObjectValue(Context context,XoneDataObject objItem,String sProp ,Object[] value) throws Exception
	{
	
		// Wait until no script is running on the owner application
		while(objItem.getOwnerApp().IsScriptExecute()){
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			Thread.yield();
		}
		String sType=objItem.FieldPropertyValue(sProp, "type");		
		if(value==null){
			if(objItem.GetPropertyValue(sProp)==null)
				return false;
			else
				objItem.SetPropertyValue(sProp,null);
		}else if(value.length>0){

			if(value[0]==null){
				if(objItem.GetPropertyValue(sProp)==null)
					return false;
				else
					objItem.SetPropertyValue(sProp,null);
					
			}else if(sType.startsWith("Z")){
				return true;
			}
			else if(TextUtils.equals(objItem.GetRawStringField(sProp), value[0].toString()))
			{
				return false;
			}else if(sType.startsWith("D")){ 
				// A string date gets " 0:00" appended, or the second element for DT types, and is
				// parsed with the device date format. A Date is used as is, and any other object
				// leaves the current time.
				Calendar dt=Calendar.getInstance();
				if(String.class.equals(value[0].getClass())){	
					StringBuilder sFecha=new StringBuilder((String)value[0]);
					sFecha.append(" ");
					if(value.length>1 && sType.equals("DT")){
						sFecha.append(value[1]);
					}else
						sFecha.append("0:00");

					dt.setTime(DateFormat.
								getDateFormat(context).
								parse(sFecha.toString()));
					
				}else if(Date.class.equals(
						value[0].getClass())){
					dt.setTime(((Date)value[0]));				
					
				}
				objItem.SetPropertyValue(sProp,dt);
				
			}else if(sType.equals("NC")){
				// Boolean.valueOf ignores case, so "TRUE" stores 1, and anything else, including
				// "yes", stores 0.
				if(Boolean.valueOf(String.valueOf(value[0])))
					objItem.SetPropertyValue(sProp,1);
				else
					objItem.SetPropertyValue(sProp,0);				

			}else if(sType.startsWith("N")){
				String sVal = String.valueOf(value[0]);			
				if(TextUtils.isEmpty(sVal)){
					objItem.SetPropertyValue(sProp,0);
				}else{					
				
					String sSep=".";
					NumberFormat nf = NumberFormat.getInstance();
					if (nf instanceof DecimalFormat) {
						sSep=String.valueOf(((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator());
					}
					
					// The later of the two separators is taken as the decimal one. In a comma
					// locale, "1.234,5" becomes 1234.5 and "3.5" becomes "3,5". In a dot locale,
					// "1,234.5" becomes 1234.5 and "3,5" becomes 3.5.
					if(TextUtils.equals(sSep,",")){
						if(sVal.indexOf(",")>
							sVal.indexOf(".")){
							sVal=sVal.replace(".","");
						}else{
							sVal=sVal.replace(".",sSep);
						}
					}else{
						if(sVal.indexOf(".")>
						   sVal.indexOf(",")){
							sVal=sVal.replace(",","");
						}else{
							sVal=sVal.replace(",",sSep);
						}
					}
					Number nr = nf.parse(sVal);
					// A bare N stores an int, truncating any fraction, and longer codes store a
					// double.
					if(sType.length()==1)
						objItem.SetPropertyValue(sProp,nr.intValue());
					else
						objItem.SetPropertyValue(sProp,nr.doubleValue());
				}
			}else if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "embed"),false) &&
						isDocumentProp(sType)){	
				// Embedded PH, AT and IMG types keep the raw object, and all other types are
				// stored as strings.
				objItem.SetPropertyValue(sProp,value[0]);
			}else{
				objItem.SetPropertyValue(sProp,String.valueOf(value[0]));
			}

		}else
			objItem.SetPropertyValue(sProp,null);		
		// An empty array also lands here after clearing, returning true even if the property was
		// already null.
		return true;
	}
}
