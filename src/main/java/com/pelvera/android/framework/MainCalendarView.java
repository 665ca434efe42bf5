/*
 * Shows a calendar view over one data collection, named by the "collname" extra, inside the
 * mainlistcollection layout. onCreate and onConfigurationChanged each build an XoneCalendarView
 * sized to the screen less the status bar and wire it to the shared handler. That handler turns
 * incoming messages into calendar refreshes, a message dialog or error handling. Editing an object
 * opens EditView and refreshes the calendar when that screen returns a matching result. Back first
 * returns the calendar to view mode 0 before leaving. Many of the overridden interface methods do
 * nothing or return null or false.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvera.android.calendarview.XoneCalendarView;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;

import java.io.File;
import java.util.Calendar;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class MainCalendarView extends Activity implements IXoneCommonUI{
	/**
	 * Replaced on every configuration change, with the old instance's view mode and visible date
	 * carried over to the new one.
	 */
	private XoneCalendarView _MainCalendarView;
	
	private xoneApp _app;
	private XoneApplication _appData;
	
	private String _filter;
	private String _collName;

	/**
	 * The title, text and code of the next message box. Handler message 700 sets them just before
	 * showDialog(2017), onCreateDialog and onPrepareDialog read them, and the accept button resets
	 * them; code 0 selects the info icon and any other value the alert icon.
	 */
	private String _titleMessage;
	private String _textMessage;
	private int _codeMessage;
	
	private boolean _isOtherEditViewOpen;
	private boolean _isWaitDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must contain the RelativeLayout with id mainlistview, which the calendar is
		// added to.
		setContentView(R.layout.mainlistcollection);

        _filter = getIntent().getStringExtra("filter");
		_collName = getIntent().getStringExtra("collname");
		
		// The cast requires the application class to be xoneApp; its app data is cached in
		// _appData for later collection lookups.
		_app = (xoneApp)getApplication();
		_appData = _app.appData();
		
		try
		{			
			// If no collection is found for the name, the activity closes without showing a
			// calendar.
			XoneDataCollection coll = _appData.GetCollection(_collName);			
			if (coll == null)
			{
				finish();
				return;				
			}
			int MaxScreenWidth = this.getResources().getDisplayMetrics().widthPixels;
			// Height given to the calendar is the full display height less the status bar, e.g.
			// 1920 − 63 = 1857 pixels.
			int nMaxHeight = this.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
			RelativeLayout ly = (RelativeLayout)findViewById(R.id.mainlistview);
			// A fresh start opens in view mode 0 on today's date; onConfigurationChanged passes
			// the saved mode and date instead.
			_MainCalendarView = new XoneCalendarView(this, this,ly, handler, null, null, true, 0, Calendar.getInstance(),coll, MaxScreenWidth, nMaxHeight);
			_MainCalendarView.setId(R.id.mainlist);
			
			ly.addView(_MainCalendarView,RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		AlertDialog.Builder bld;
		
		switch(id) {		
		
		// A spinner-style wait dialog with no title or message; _isWaitDialog records that it has
		// been created.
		case 2007:
			try{				
				_isWaitDialog = true;
				ProgressDialog dialog = new ProgressDialog(this); 
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);				
				dialog.setMessage(null);
				dialog.setTitle(null);
				return dialog;				
			}		
			catch(Exception ex){
				ex.printStackTrace();
			}			
			break;
		// Builds the message box from the fields set by handler message 700.
		case 2017:
			try{		        
				bld =  new AlertDialog.Builder(this);		
				if (_codeMessage == 0)
					bld.setIcon(android.R.drawable.ic_dialog_info);
				else
					bld.setIcon(android.R.drawable.ic_dialog_alert);
				if (!StringUtils.IsEmptyString(_titleMessage))
					bld.setTitle(_titleMessage);
				bld.setMessage(_textMessage);
				// Not cancelable, so the accept button is the way to close it.
				bld.setCancelable(false);
				bld.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int whichButton) {		            	
		            	// Because the fields are cleared here, a later showDialog(2017) without
		            	// fresh values shows an empty message.
		            	_codeMessage= 0;
		            	_titleMessage= null;
		            	_textMessage= null;	            	
		        		dialog.dismiss();
		        		return;		            	
		            }});				
				
				return bld.create();
			}		
			catch(Exception ex){
				ex.printStackTrace();
			}
			break;
		default:
			return null;
		}
	    // Reached only when building a dialog threw, so showDialog receives no dialog.
	    return null;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
		// A dialog is created once per id and then reused, so every later showDialog(2017) needs
		// the current values applied again here. An empty title clears the previous one.
		case 2017:
			try{
				if (_codeMessage == 0) 
					((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_info);
				else
					((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);
				if (!StringUtils.IsEmptyString(_titleMessage))
					((AlertDialog)dialog).setTitle(_titleMessage);
				else
					((AlertDialog)dialog).setTitle(null);
				((AlertDialog)dialog).setMessage(_textMessage);
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			break;			
			default:
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes for request 503, the code editCustomObject starts EditView with, and only when
		// it returns result 10. A failed refresh is ignored.
		if (requestCode == 503 && resultCode == 10) 
			try{
				_MainCalendarView.Refresh();
			}
			catch(Exception e){				
			}
	}	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		try{
			// Without the application or its app data there is nothing to rebuild from, so the
			// activity closes.
			if (_app == null){ 
				finish();
				return;
			}		
			if (_app.appData() == null){ 
				finish();
				return;
			}
			// Wait until no script is running
			while (_app.appData().IsScriptExecute()){
				try{
					
					// Polls every 100 ms; if the app data disappears meanwhile the method returns
					// without rebuilding.
					Thread.sleep(100);
					if (_app.appData() == null){
						return;
					}
				}catch (Exception e){}
				Thread.yield();
			}
			
			// The busy flag stays raised for the whole rebuild and is lowered at the end or in the
			// catch; MaintenanceThread tasks poll isbusy() before running.
			_app.setisbusy(true);
				// The orientation is published to the app data both as a visual condition and as
				// the ##CURRENT_ORIENTATION## macro; any orientation other than portrait counts as
				// horizontal.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					_app.appData().SetVisualConditions("vertical",false);
					_app.appData().setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
				}
				else{
					_app.appData().SetVisualConditions("horizontal",false);
					_app.appData().setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
				}

				int MaxScreenWidth = this.getResources().getDisplayMetrics().widthPixels;
				int nMaxHeight = this.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
				RelativeLayout ly = (RelativeLayout)findViewById(R.id.mainlistview);
				int viewMode = 0;
				Calendar startDate = Calendar.getInstance();
				// The mode and visible date are read before the old view is removed, so the new
				// view reopens where the user was; with no old view it starts in mode 0 on today.
				if(_MainCalendarView != null){
					viewMode = _MainCalendarView.getViewMode();
					startDate = _MainCalendarView.getCurrentViewDate();
					ly.removeView(_MainCalendarView);
				}
								
				// The collection is looked up again by name, and if it is no longer found the
				// activity closes.
				XoneDataCollection coll = _appData.GetCollection(_collName);

				if (coll == null){
					finish();
					return;
				}
				
				_MainCalendarView = new XoneCalendarView(this, this,ly, handler, null, null, true, viewMode, startDate,coll, MaxScreenWidth, nMaxHeight);
				_MainCalendarView.setId(R.id.mainlist);
				
				ly.addView(_MainCalendarView,RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				_app.setisbusy(false);
			}
		catch (Exception ex){
			ex.printStackTrace();
			_app.setisbusy(false);
		}
		
	}
	@Override
	public void onBackPressed() {
		// Any view mode other than 0 is a level Back steps out of: it returns to mode 0 and
		// refreshes instead of closing the activity.
		if(_MainCalendarView != null && _MainCalendarView.getViewMode() != 0){
			_MainCalendarView.setViewMode(0);
			_MainCalendarView.Refresh();
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Codes that ErrorsJobs.checkifExist recognises are acted on here. Code -666 clears the app
	 * data error and refreshes the calendar, the text ##EXIT## closes this activity, and
	 * ##EXITAPP## closes it with result 14. Other text is shown through the handler, with NO
	 * DESCRIPTION in place of an empty text; unrecognised codes go straight to NotifyErrorMessage.
	 */
	private void HandleErrors(int code, String title, String sError){
		if (ErrorsJobs.checkifExist(code)){
			if (code == -666){
				clearAppDataError();
				_MainCalendarView.Refresh();
			}else{
				if (!StringUtils.IsEmptyString(sError))
					if ("##EXIT##".equals(sError)){
						clearAppDataError();
						finish();
					}
					else if ("##EXITAPP##".equals(sError)){
						clearAppDataError();
						setResult(14);
						finish();
					}
					else
						ErrorsJobs.NotifyErrorMessage(handler,code,title,sError);	
				else
					ErrorsJobs.NotifyErrorMessage(handler,code,title,"NO DESCRIPTION");	
			}
		} else
			ErrorsJobs.NotifyErrorMessage(handler,code,title,sError);
	}
	/**
	 * Clears the error held by the app data, stepping past a missing app, app data or error.
	 * Exceptions are swallowed so callers can go on to finish or refresh.
	 */
	private void clearAppDataError(){
		try{
			if (_app != null)
				if ( _app.appData()!= null)
					if ( _app.appData().getError() != null)
						_app.appData().getError().Clear();	
		}
		catch (Exception e){}
	}
	
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it binds to
	 * the main thread's looper, and dialogs and view updates run there.
	 */
	final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			try
			{
				if (msg.what == 0) // The message id is carried in arg1
				{					
					// Both branches map the same ids, so a sender may put the id in arg1 with what
					// 0 or directly in what. 404 signals a partial change, 405 a full one, 700
					// shows the message box, and 701 goes to HandleErrors.
					switch(msg.arg1){					
						case 404:
							ListAdapterNotifyChange(false);
							break;
						case 405:
							ListAdapterNotifyChange(true);
							break;
						case 700:
							_codeMessage = msg.getData().getInt("code");
							_titleMessage = msg.getData().getString("title");
							_textMessage = msg.getData().getString("message");
							
							showDialog(2017);
							
							break;
						case 701:
							int code = msg.getData().getInt("code");
							String title = msg.getData().getString("title");
							String message = msg.getData().getString("message");
							HandleErrors(code, title, message);
							break;
						default:							
							break;
					}					
				}
				else
				{
					switch (msg.what){
						case 404:
							ListAdapterNotifyChange(false);
							break;
						case 405:
							ListAdapterNotifyChange(true);
							break;
						case 700:
							_codeMessage = msg.getData().getInt("code");
							_titleMessage = msg.getData().getString("title");
							_textMessage = msg.getData().getString("message");
							
							showDialog(2017);
							
							break;
						case 701:
							int code = msg.getData().getInt("code");
							String title = msg.getData().getString("title");
							String message = msg.getData().getString("message");
							HandleErrors(code, title, message);								
							break;
						default:
							break;
					
				}	
				
			}
			}
			catch (Exception ex)
			{
						
			}
		}
		
		
	};
	
	/**
	 * bAll is passed through to the calendar: false for message 404 and true for 405.
	 */
	private void ListAdapterNotifyChange(boolean bAll){
		_MainCalendarView.notifyDataSetChanged(bAll);
	}

	@Override
	public void createMapView(XoneDataObject objItem,String propName) {
		
	}

	@Override
	public void setPropSelected(String value) {
		
	}

	@Override
	public String getPropSelected() {
		return null;
	}

	@Override
	public void setViewSelected(View value) {
		
	}

	@Override
	public boolean updateLastFocusView() {
		return false;
	}

	@Override
	public void setScrollSelected(int xScroll, int yScroll) {
		
	}

	@Override
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp, String value) {
		
	}

	@Override
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp, String value, Boolean bForceRefresh) {
		
	}
	
	@Override
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp, Object[] value) {
		
	}
	
	@Override
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp, Object[] value, Boolean bForceRefresh) {
		
	}
	
	@Override
	public void UpdateDataObjecValue(XoneDataObject objItem, String sProp,
			File value) {
		
	}
	
	/**
	 * Opens EditView on the object's index within its owning collection, with saveandquit set.
	 * When that collection has an owner object, the object is also pushed to the app under a
	 * random integer id, passed as parentID along with pushobject. The result returns through
	 * onActivityResult under request 503; failures are reported through ErrorsJobs.ErrorMessage
	 * with the exception text.
	 */
	@Override
	public void editCustomObject(XoneDataObject obj) {
		if (obj != null){
			try{
				Intent intent = new Intent(this, EditView.class);
				intent.setAction("android.intent.action.MAIN");
				
				intent.putExtra("collname", obj.getOwnerCollection().getName());
				intent.putExtra("saveandquit", true);				
				intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
				if (obj.getOwnerCollection().getOwnerObject() != null) {
					intent.putExtra("pushobject", true);					
					Integer objectId = _app.getRandom().nextInt();
					intent.putExtra("parentID", objectId);					
					_app.pushObject(obj,objectId);
				}
				
				startActivityForResult(intent, 503);
				_isOtherEditViewOpen = true;
			}
			catch(Exception e){
				ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto",e.getMessage());
			}
		}
	}

	/**
	 * Does nothing; the calendar itself is refreshed through _MainCalendarView.Refresh().
	 */
	@Override
	public void Refresh() {
		
	}
}
