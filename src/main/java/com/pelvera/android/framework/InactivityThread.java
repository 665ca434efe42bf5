/*
 * Holds one process-wide InactivityThread, created lazily by getInstance; later calls return it
 * and ignore their arguments. Running the thread schedules a TimerTask _time minutes ahead, so the
 * default 90 becomes 90*60*1000 = 5,400,000 ms.
 */
package com.pelvera.android.framework;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class InactivityThread extends Thread {

	private static InactivityThread _instance = null;
	private Timer _theTimer;
	private int _time = 90;
	private Context _context;
	
	 public InactivityThread(Context context, int nTime) {
		 
		 _time = nTime;
		 _theTimer = new Timer();
		 _context = context;
	 }
	 
	public static synchronized InactivityThread getInstance(Context context, int nTime) {
		
		if (_instance == null)
		{
			_instance = new InactivityThread(context, nTime);
		}
		
		return _instance;
	}
 
	private void startTimer(){
		_theTimer.schedule(new TimerTask(){
			@Override
			public void run() {
			}
			
		}, _time * 60*1000);
	}
 
	@Override
	public void run() {
	
		super.run();
		startTimer();
	}
}
