package com.pelvera.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.notify.XoneNotifyThread;

public class XoneBroadcastReceiver extends BroadcastReceiver {

    public XoneBroadcastReceiver() {
    }

    
    /**
     * Acts only on "com.pelvera.replicator.replicaok" once app data exists. The notification work
     * runs on a new thread, and any exception is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ( TextUtils.equals(intent.getAction(), "com.pelvera.replicator.replicaok") &&
            	 ((xoneApp)context.getApplicationContext()).appData()!=null ) {
            	
        		new Thread(new XoneNotifyThread((xoneApp)context.getApplicationContext(), context, intent.getStringExtra("database"), intent.getStringArrayListExtra("tables"))).start();
            }
            
        } catch (Exception e) {
        }
    }

}
