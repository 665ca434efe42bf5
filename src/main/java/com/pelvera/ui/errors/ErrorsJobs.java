/*
 * Turns application errors and exceptions into messages posted to an Android Handler, which shows
 * them or reacts to them. The four-argument ErrorMessage overload that takes an Exception reads
 * the XoneApplication's current error and builds the text from the error's description, the
 * exception or the title. It then clears the error and hands off to the five-argument overload.
 * That overload strips ## markers and posts a Bundle with code, title, message and critical under
 * what 701. NotifyErrorMessage posts the first three keys under 700, and StartReplicator posts
 * 1005.
 */
package com.pelvera.ui.errors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import xone.runtime.core.XoneApplication;

public class ErrorsJobs {


	/**
	 * Codes in this list are sent as non-critical messages without the failed SQL. -666 is listed,
	 * but it is silenced before this lookup.
	 */
	private static int[] _errorInternalMessageCode = new int[]{-11888,-8100,-666,100};
	
	private Handler _handler=null; 
	public ErrorsJobs(Handler handler){
		_handler=handler;
	}
	
	public static Boolean checkifExist(int value){
		return checkifExist(_errorInternalMessageCode,value);
	}
	
	/**
	 * Linear scan; an empty array gives false.
	 */
	public static Boolean checkifExist(int[] list,int value){
		Boolean b=false;	
		for(int i=0;i<list.length;i++){
			if(list[i]==value){
				b=true;
				break;
			}
		}
		return b;
	}
	
	public static Boolean ErrorMessage(Handler handler,String title,Exception exc,XoneApplication appData){
		Boolean b=false;
		try{
			if(handler==null) 
				return b;
			
			if(appData!=null && appData.getError()!=null){
				
				int code = appData.getError().getNumber();
				
				// These codes are silenced: the method returns true and posts nothing, and the
				// error is not cleared on this path.
				if (code==-666 || 
					(code==-8100 && 
					 TextUtils.isEmpty(appData.getError().getDescription())))
					return true;	
				
				if(code!=0){
					String sdescTmp=appData.getError().getDescription();
					StringBuilder sDesc=null;
					// An empty description falls back to the exception. A NullPointerException
					// gets fixed text, and other exceptions give their message or toString. With
					// no exception the text stays empty, so the later call posts nothing.
					if(TextUtils.isEmpty(sdescTmp)){
						if(exc!=null)
						if(exc instanceof NullPointerException){
							sDesc= new StringBuilder("Null Pointer Exception");
						}else{
							sDesc= new StringBuilder(exc.getMessage()!=null ? exc.getMessage() : exc.toString());
						}else
							sDesc= new StringBuilder();
					}else{
						sDesc= new StringBuilder(sdescTmp);
					}
					if(checkifExist(_errorInternalMessageCode,code)){
						appData.getError().Clear();
						return ErrorMessage(handler,code,title,sDesc.toString(),false);
					}else if(code!=0){
						// The failed SQL is read before Clear and appended after CRLF, e.g. "Table
						// missing\r\nSELECT ...", and the message is sent as critical.
						String ssSQL =appData.getError().getFailedSql();						
						appData.getError().Clear();
						if(!TextUtils.isEmpty(ssSQL)){
							sDesc.append("\r\n");
							sDesc.append(ssSQL);
						}
						return ErrorMessage(handler,code,title,sDesc.toString(),true);					
					}
				}
			}
			
			// Reached when there is no error or its code is 0.
			if(exc!=null){
				b=ErrorMessage(handler,-1,"Error",exc.getMessage(),true);
			}else if(!TextUtils.isEmpty(title)){
				b=ErrorMessage(handler,-1,"",title,true);
			}else
				b=true;
		}
		catch (Exception e) {
			b=false;
		}
		return b;	
	}
	
	public static Boolean ErrorMessage(Handler handler,int code,String title,String message){
		Boolean b=false;
		try{
			b=ErrorMessage(handler, code, title, message, false);
		}
		catch (Exception e) {
			b=false;
		}
		return b;
	}
	
	public static void StartReplicator(Handler handler)
	{
		Message msg=handler.obtainMessage();
		msg.what=1005;
        handler.sendMessage(msg);
		 
	}
	
	public static Boolean ErrorMessage(Handler handler,int code,String title,String message,boolean critical){
		Boolean b=false;
		String text;
		try{
			
			if(!TextUtils.isEmpty(message))
			{
				// Each marker is removed wherever it occurs. Only the replica marker triggers an
				// extra message, and it is posted before the error itself.
				if(message.contains("##STARTREPLICA##"))
				{
					text = message.replace("##STARTREPLICA##", "");
					message = text;
					StartReplicator(handler);
					
				}
				if(message.contains("##SOUND##"))
				{
					text = message.replace("##SOUND##", "");
					message = text;
				}
				if(message.contains("##WIFION##"))
				{
					text = message.replace("##WIFION##", "");
					message = text;
				}
				if(message.contains("##WIFIOFF##"))
				{
					text = message.replace("##WIFIOFF##", "");
					message = text;
				}
			}
			
			// A message that was empty or held only markers posts nothing but still returns true.
			if(TextUtils.isEmpty(message))
				return true;
				
			Message msg=handler.obtainMessage();		
			
			Bundle b2 = new Bundle();
			b2.putInt("code", code);
			b2.putString("title", title);
			b2.putString("message", message);
			b2.putBoolean("critical", critical);
			
			msg.setData(b2);
			
			msg.what=701;
			
			handler.sendMessage(msg);
			
			b=true;

		}
		catch (Exception e) {
			b=false;
		}
		return b;
	}
	
	public static Boolean NotifyErrorMessage(Handler handler,int code,String title,String message){
		Boolean b=false;
		try
		{		
			Message msg=handler.obtainMessage();		
			
			Bundle b2 = new Bundle();
			b2.putInt("code", code);
			b2.putString("title", title);
			b2.putString("message", message);
			
			msg.setData(b2);
			
			msg.what=700;
			
			handler.sendMessage(msg);
			
			b=true;

		}
		catch (Exception e) {
			b=false;
		}
		return b;
	}
}
