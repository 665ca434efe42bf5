/*
 * Runs actions described by XML nodes on a repeating schedule, using one non-daemon
 * java.util.Timer thread. addTask reads the unit and frequency from the node, converts them to
 * milliseconds and schedules a maintenanceTask at that fixed rate. Each run waits for scripts and
 * the busy flag to clear, then executes the named maintenance action on the current company's
 * owner collection. It opens any object the action left for editing and can ask the handler to
 * refresh the panel. After close the timer is gone, so addTask can no longer be called.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import java.util.Timer;
import java.util.TimerTask;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class MaintenanceThread {
	private Boolean _cancel;
	private Context _context;
	private Timer _timer;
	private final Handler _handler;
	private xoneApp _app;
	
	
	public MaintenanceThread(Context context,Handler handler,xoneApp app,IXoneCommonUI parent){
		_context = context;
		_timer = new Timer(false);
		_handler = handler;
		_app = app;
	}
	
	public void close(){
		_timer.cancel();
		_timer = null;		
	}

	public void addTask(XmlNode ndAction){

		// Nodes without child elements are ignored, so an empty action is never scheduled.
		if (ndAction == null || ndAction.getChildren() == null || ndAction.getChildren().size() == 0)
			return;
		
		boolean bRefreshPanel = StringUtils.ParseBoolValue((XmlUtils.GetNodeAttr(ndAction,"panel-refresh", "false")), false);
		
		String period =  XmlUtils.GetNodeAttr(ndAction, "period", "X");
				
		Long frecuency;
		// A missing or unparsable frequency becomes 300; with the default unit X that gives 300 *
		// 60 * 1000 = 18,000,000 ms, five hours. A period other than X, S or H schedules nothing.
		try{
			String sFrec = XmlUtils.GetNodeAttr(ndAction, "frecuency", "300");
			frecuency = Long.valueOf(sFrec);
		} catch (Exception e){
			frecuency = 300l;
		}
		
		// X = minutes, S = seconds, H = hours
		if ("X".equals(period))
			addTask(frecuency * 60 * 1000, ndAction,bRefreshPanel);
		else if ("S".equals(period))
			addTask(frecuency * 1000, ndAction,bRefreshPanel);
		else if ("H".equals(period))
			addTask(frecuency * 60 * 60 * 1000, ndAction,bRefreshPanel);
	}

	public void addTask(long period, XmlNode ndAction,boolean bRefreshPanel){
		// A delay of 0 runs the task at once on the timer thread. A period of 0 or less, such as a
		// frequency of 0, makes scheduleAtFixedRate throw IllegalArgumentException.
		_timer.scheduleAtFixedRate(new maintenanceTask(period, ndAction,bRefreshPanel), 0 , period);
	}

	public class maintenanceTask extends TimerTask{
		private long _period;
		private XmlNode _action;		
		private Boolean _refreshPanel;
		
		public maintenanceTask(long period, XmlNode ndAction,boolean bRefreshPanel){
			this._period = period;
			this._action = ndAction;
			this._refreshPanel = bRefreshPanel;
		}
		
		private void RefreshPanel(){
			try{
				// Sends what 0 with 2012 in arg1, so the message is handled on the handler's own
				// thread.
				_handler.obtainMessage(0, 2012, 0).sendToTarget();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		public void run( ) {
			// Runs on the single timer thread, so while one task waits, later runs of every task
			// on this timer are held back.
			if (_app == null || _app.appData() == null ) return;
			
			try{
				
				if (_app.appData().getCurrentCompany() == null) return;
				
				String sName = XmlUtils.GetNodeAttr(_action, "name");
				if ( ! TextUtils.isEmpty(sName) ) {

					if (_app.appData() == null) return ;
					
					// Wait until no script is running and the app is not busy
					while (_app.appData().IsScriptExecute() || _app.isbusy() ){
						try{
							Thread.sleep(100);
							if (_app.appData() == null) return;
						}catch (Exception e){}
						Thread.yield();
					}
					
					if (_app.appData() == null) return ;
					// A XoneDataObject the action leaves on the app data's value stack is popped
					// and opened for editing. A value of another type makes the cast throw and
					// goes to the error path.
					_app.appData().getCurrentCompany().getOwnerCollection().ExecuteCollAction("maintenance", sName );													
					Object obj = _app.appData().PopValue();

					XoneDataObject objFireEvent = (XoneDataObject) obj;
					if (objFireEvent != null)
						_app.editCustomObject(objFireEvent);

					if (_refreshPanel)
						RefreshPanel();
				}
			}catch (Exception e){
				// On failure the panel is still refreshed if requested, and the app data's error
				// description is shown in preference to the exception text.
				try{
					if (_app.appData() != null){
						if (this._refreshPanel)
							RefreshPanel();
							
						if (_app.appData().getError() != null)
							_app.ShowMessageBox(0, "Maintenance Error", _app.appData().getError().getDescription(), "##DEFAULT##", null, 1);
						else
							_app.ShowMessageBox(0, "Maintenance Error", e.getMessage(), "##DEFAULT##", null, 1);
					}
				}catch (Exception ex)
				{ex.printStackTrace(); }
			}
		}
		
	}
	
}
