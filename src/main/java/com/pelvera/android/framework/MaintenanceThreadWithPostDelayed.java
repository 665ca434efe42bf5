/*
 * Schedules the same maintenance actions as MaintenanceThread, but through an Android Handler
 * instead of a Timer, so each run executes on the thread of the handler's looper. addTask converts
 * the node's unit and frequency to milliseconds and posts a maintenanceTask, which reposts itself
 * on each run. The shared _cancel flag stops every task at its next run. updateHandler changes the
 * handler that later reposts and close use; errors are shown as a message box through the app
 * data's user interface.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

public class MaintenanceThreadWithPostDelayed {
	private Boolean _cancel;
	private Context _context;	
	private maintenanceTask _task;
	private Handler _handler;
	private XoneApplication _appData;
	private xoneApp _app;
	
	public MaintenanceThreadWithPostDelayed(Context context,Handler handler,xoneApp app,IXoneCommonUI parent){
		_context = context;		
		_handler = handler;
		_appData = app.appData();
		_app = app;
	}
	
	public void close(){
		// Only the last task added is removed here, since addTask replaces _task; the others stop when they next run.
		_cancel = Boolean.TRUE;
		_handler.removeCallbacks(_task);
	}

	public void addTask(XmlNode ndAction){

		// Unlike MaintenanceThread, a node with no children is still scheduled.
		if (ndAction == null)
			return;
		
		String period =  XmlUtils.GetNodeAttr(ndAction, "period", "X");
				
		Long frecuency;
		// A missing or unparsable frequency becomes 300, and a period other than X, S or H
		// schedules nothing.
		try{
			String sFrec = XmlUtils.GetNodeAttr(ndAction, "frecuency", "300");
			frecuency = Long.valueOf(sFrec);
		} catch (Exception e){
			frecuency = 300l;
		}
		
		// X = minutes, S = seconds, H = hours
		if ("X".equals(period))
			addTask(frecuency * 60 * 1000, ndAction);
		else if ("S".equals(period))
			addTask(frecuency * 1000, ndAction);
		else if ("H".equals(period))
			addTask(frecuency * 60 * 60 * 1000, ndAction);
	}

	public void updateHandler(Handler handler){
		_handler = handler;
	}
	
	public final void addTask(long period, XmlNode ndAction){
		_task = new maintenanceTask(period, ndAction);
		// postDelayed first runs the task period ms from now; it then reposts itself. S with 300 gives 300,000
		// ms.
		_handler.postDelayed(_task, period);
	}

	public class maintenanceTask implements Runnable{
		private long _period;
		private XmlNode _action;		
		
		public maintenanceTask(long period, XmlNode ndAction){
			this._period = period;
			this._action = ndAction;			
		}
		
		public void run( ) {
			if (Boolean.TRUE.equals(_cancel)) return;
			// Reposting before the work keeps the schedule going even when the action throws, and
			// counts the next run from this run's start.
			_handler.postDelayed(this, _period);
			// Without a current company the run is skipped but stays scheduled, so actions start
			// once a company is set.
			if (_appData == null || _appData.getCurrentCompany() == null) return;
			
			try{
				String sName = XmlUtils.GetNodeAttr(_action, "name");
				if ( ! TextUtils.isEmpty(sName) ) {
					// Polls every 100 ms on the handler's thread until no script runs; nothing
					// else posted to that thread runs meanwhile.
					while (_appData.IsScriptExecute()){
						try{
							Thread.sleep(100);
						}catch (Exception e){}
						Thread.yield();
					}
					
					_appData.getCurrentCompany().getOwnerCollection().ExecuteCollAction("maintenance", sName );
					Object obj = _appData.PopValue();
					
					XoneDataObject objFireEvent = (XoneDataObject) obj;
					if (objFireEvent != null)
						_app.editCustomObject(objFireEvent);
				}
			}catch (Exception e){
				try{
					// The user interface is cast to XoneGlobalUI; if the cast or the message box
					// fails, the error is dropped.
					if (_appData.getError() != null)
						((XoneGlobalUI)_appData.getUserInterface()).MessageBox(_appData.getError().getDescription(), "Maintenance Error", 0);
					else
						((XoneGlobalUI)_appData.getUserInterface()).MessageBox(e.getMessage(), "Maintenance Error", 0);
				}catch(Exception ex){
					
				}
			}
		}
		
	}
	
}
