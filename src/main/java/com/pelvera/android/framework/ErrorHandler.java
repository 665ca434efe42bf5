/*
 * Posts a message-dialog request to a handler, with arg1 SHOW_MESSAGE_DIALOG and a bundle holding
 * type, code and message.
 */
package com.pelvera.android.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ErrorHandler {

	public static final int SHOW_MESSAGE_DIALOG			= 2000;

	public static final int ERROR_TYPE_INFORMATION		= 600;
	public static final int ERROR_TYPE_WARNING			= 601;
	public static final int ERROR_TYPE_ERROR			= 602;
	
	public static void errMsg(Handler handler, int code, String sTextMessage) {
        Message msg = handler.obtainMessage();
        msg.arg1 = SHOW_MESSAGE_DIALOG;
        Bundle bd = new Bundle();
        // Code -11888 is shown as information; every other code as an error.
        if (code == -11888)
        	bd.putInt("type", ERROR_TYPE_INFORMATION);
        else
        	bd.putInt("type", ERROR_TYPE_ERROR);
	    bd.putInt("code", code);
	    bd.putString("message", sTextMessage);
	    msg.setData(bd);
	    
        handler.sendMessage(msg);
	}
}
