/*
 * Runs one scripted node of a data object and drives the edit view around it; run blocks with
 * sleeps and polling loops, so it does not belong on the main thread. The parent is told a script
 * is running, optionally with a wait dialog. The object is saved before or after as the _save bit
 * flags ask, and the node is executed once no other script is running. Errors reported by the
 * application data become exits, login restarts or error messages, and unless the run exits or the
 * node's refresh attribute says otherwise, a refresh message is posted to the handler.
 */
package com.pelvera.android.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class EditViewExecuteNode implements Runnable {

	private XoneBaseActivity _parent;
	private XoneDataObject _objItem;
	private xoneApp _app;
	private Handler _handler;
	private String _NodeName;
	/**
	 * Becomes true once the parent has been asked to finish; run then skips the remaining steps
	 * and the refresh.
	 */
	private Boolean _bExit;
	private int _save;
	private boolean _issaving;
	private boolean _customRefresh;
	private boolean _startReplicaAfterAction;
	private boolean _isUIEvent;
	
    /**
     * Bit flags combined in nSave; e.g. EXECUTENODE_SAVE_BEFORE | EXECUTENODE_QUIT_AFTER (0x11)
     * saves, executes the node, then returns without the refresh.
     */
    public static int EXECUTENODE_SAVE_BEFORE = 0x01;
    public static int EXECUTENODE_SAVE_AFTER = 0x02;
    public static int EXECUTENODE_EXECUTE = 0x04;
    public static int EXECUTENODE_QUIT_BEFORE = 0x08;
    public static int EXECUTENODE_QUIT_AFTER = 0x10;
    public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x20;
    public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x40;
    
	public EditViewExecuteNode(xoneApp app, XoneBaseActivity parent, XoneDataObject objItem, Handler handler, String NodeName)  
	{
		this(app, parent, objItem, handler, NodeName, 0);
	}

	/**
	 * The flag is set after delegating because the full constructor resets _isUIEvent to false.
	 */
	public EditViewExecuteNode(xoneApp app, XoneBaseActivity parent, XoneDataObject objItem, Handler handler, String NodeName, boolean isUIEvent)  
	{
		this(app, parent, objItem, handler, NodeName, 0);
		_isUIEvent = isUIEvent;
	}
	
	public EditViewExecuteNode(xoneApp app, XoneBaseActivity parent, XoneDataObject objItem, Handler handler, String NodeName, int nSave) {
		this(app, parent, objItem, handler, NodeName, nSave, false);
	}

	
	public EditViewExecuteNode(xoneApp app, XoneBaseActivity parent, XoneDataObject objItem, Handler handler, String NodeName, int nSave, boolean customRefresh) 
    {
		_parent = parent;
		_objItem = objItem;
		_app = app;
		_handler = handler; 
 		_NodeName = NodeName;
		_bExit = false; 
		_save = nSave;
		_issaving = false;
		_customRefresh = customRefresh;
		_startReplicaAfterAction = true;
		_isUIEvent = false;
    }
	
	// Extracts the node name from an "executenode(...)" call, otherwise returns the text unchanged
	private String getNodeName(String sMethod) {
		try {
	        int nStart = sMethod.toLowerCase().indexOf("executenode");
	        if (nStart >= 0) {
	            int n = sMethod.indexOf("(", nStart);
	            int n1 = sMethod.indexOf(")", n);
	            // The "(" must lie past index 10 and before ")"; e.g. "ExecuteNode(onsave)" has
	            // "(" at 11 and ")" at 18, giving "onsave". Empty parentheses keep the whole text,
	            // and a null input makes toLowerCase throw, so null is returned.
	            if ((n > 10)&&(n < n1)) {
	                String NodeName = sMethod.substring(n + 1, n1);
	                if(!StringUtils.IsEmptyString(NodeName)){
	                	sMethod = NodeName;
	                }
	            }
	        }
		} catch (Exception e1) {
			sMethod = null;
			e1.printStackTrace();
		}
        return sMethod;
	}
	
	private void RefreshParentView() {
        // Both refresh messages carry their code in what, unlike the arg1 codes used by
        // EditTabView and ErrorHandler.
        Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW);
        msg.what = Utils.REFRESH_VIEW;
        _handler.sendMessage(msg);
	}
	
	private void RefreshParentViewCustom() {
        Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
        msg.what = Utils.REFRESH_VIEW_CUSTOM;
        _handler.sendMessage(msg);
		
	}
	
	/**
	 * Any exception from the checks is swallowed and counts as no error.
	 */
	private boolean checkAppDataErrorExist() {
		boolean result = false;

		try {
			if (_app != null && _app.appData() != null && _app.appData().getError() != null)
				result = true;	
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Turns the application's pending error into an action. A description containing "##EXIT##"
	 * finishes the view with the parent's result code, and "##EXITAPP##" finishes it with
	 * ACTIVITY_RESULT_CODE_EXITAPP. "##LOGIN_START##" returns the three login variables as DIRTY
	 * result data and finishes with -255, and any other non-empty description is shown as a
	 * message. In all four of these cases the error is then cleared; with no error or an empty
	 * description, e is passed to the message instead.
	 */
	private void HandleErrors(Exception e)
	{
		if (_app == null) return;
		if(_app.appData() == null)
			return;			
		try {
			if (_app.appData().getError() != null) {
				String sError = _app.appData().getError().getDescription();
				if(!StringUtils.IsEmptyString(sError)){
					if(sError.indexOf("##EXIT##") >= 0){ 
						//ForceQuit
						_bExit = true;
						_parent.finishEditViewActivity(_parent.getresultCode());
					}
					else if(sError.indexOf("##EXITAPP##") >= 0)
					{
						//Exit application from view
						_bExit = true;
						_parent.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
					}
					else if(sError.indexOf("##LOGIN_START##") >= 0)
					{	    	        	
						_bExit = true;
						Intent data = new Intent();
						data.putExtra("##LOGIN_USERCOLL##", (String)_objItem.getVariables("##LOGIN_USERCOLL##"));
						data.putExtra("##LOGIN_NEWUSER##", (String)_objItem.getVariables("##LOGIN_NEWUSER##"));
						data.putExtra("##LOGIN_NEWPASS##", (String)_objItem.getVariables("##LOGIN_NEWPASS##"));
			    		_parent.setResultCodeAndData(Utils.ACTIVITY_RESULT_CODE_DIRTY, data);
			    		_parent.finishEditViewActivity(-255);
					} else{
			    		_bExit = false;
						ErrorsJobs.ErrorMessage(_handler, "", null, _app.appData());
					}
					_app.appData().getError().Clear();
				} else {
					ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
				}
			} else {
				ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Waits, polling every 50 ms, until the application has no script running, then saves; a save
	 * failure is rethrown to run's catch, and _issaving is reset in finally.
	 */
	private void saveObject() throws Exception {
        _issaving = true;

        if (_app == null || _app.appData() == null)
        	return;
        
		while (_app.appData().IsScriptExecute() == true) {
			try {
				Thread.sleep(50);
			} catch(Exception ex) {}
			Thread.yield();
		}
		try {
			_objItem.Save();
		} catch(Exception ex) {
			throw ex;
		} finally {
	        _issaving = false;
		}
	}

	/**
	 * Looks up ui/events/event whose name attribute equals NodeName; any missing level or
	 * exception gives null.
	 */
	private XmlNode getUIEvent(String NodeName) {
		try {
			XmlNode ui = _objItem.GetNode("ui");
			if (ui == null)
				return null;

			XmlNode events = ui.SelectSingleNode("events");
			if (events == null)
				return null;
			
			XmlNode nEvent = events.SelectSingleNode("event", "name", NodeName);
			if (nEvent == null)
				return null;
			
			return nEvent;
		} catch(Exception ex) {
			return null;
		}
	}
	@Override
	public void run() {
		if (_app == null)
			return;
		if (_app.appData() == null || _objItem == null)
			return;

		
		boolean bShowWait = true;
		boolean bRefresh = true;
        String NodeName = getNodeName(_NodeName);
        if (!TextUtils.isEmpty(NodeName)) {
        	XmlNode nd = _objItem.GetNode(NodeName);
        	if (nd != null) {
        		// Both attributes are read with true as the default.
        		bShowWait = StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"), true);
        		bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);
        	}
        }
        
        _parent.setisExeScript(true, bShowWait);
		try {
			// Short pause after telling the parent a script is running, before any save or
			// execution.
			Thread.sleep(100);
			
			if ((_save & EXECUTENODE_SAVE_BEFORE) > 0)
				saveObject();

			// Quit-before flags are checked after the optional save, so SAVE_BEFORE |
			// QUIT_EDITVIEW_BEFORE saves and then closes the view without running the node.
			if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0)
			{
				_parent.setisExeScript(false, true);
				_bExit = true;
				_parent.finishEditViewActivity(_parent.getresultCode());
				return;
			}

			if ((_save & EXECUTENODE_QUIT_BEFORE) > 0)
			{
				_parent.setisExeScript(false, true);
				return;
			}
			
			if (_app == null || _app.appData() == null)
				return;
	        
			// An empty node name, e.g. after getNodeName failed, ends the run after the optional
			// save.
			if (TextUtils.isEmpty(NodeName)) {
				if (_parent != null)
					_parent.setisExeScript(false, true);
				return;
			}
			
			// Same wait as in saveObject, so the node never starts while another script runs.
			while (_app.appData().IsScriptExecute() == true) {
				try {
					Thread.sleep(50);
				} catch(Exception ex) {}
				Thread.yield();
			}
			     
			 //Avoid null pointers when pressing back
			if(_objItem == null)
				return;
			 
			if (_isUIEvent == false)
				_objItem.ExecuteNode(NodeName);
			else
				_objItem.ExecuteNode(getUIEvent(_NodeName));
			 
			// A data object popped from the application stack is handed to the parent for editing,
			// and the run ends without the after-steps or the refresh.
			XoneDataObject objFireEvent = (XoneDataObject) _objItem.getOwnerApp().PopValue();
	        if (objFireEvent != null)
	        {
            	_parent.editCustomObject(objFireEvent);                	
            	_parent.setisExeScript(false, true);
            	return;
	        }
					
			 //Avoid null pointers when pressing back
			if(_objItem == null)
				return;		
			
	        // Errors the node left in the application data are handled here with no exception; an
	        // exit marker sets _bExit and stops the run.
	        if (_objItem.getOwnerApp().getError() != null)
	        	HandleErrors(null);
	        if (_bExit)
	        	return;
	        
	        if ((_save & EXECUTENODE_SAVE_AFTER) > 0)
	        	saveObject();
			
			if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0)
			{
				_parent.setisExeScript(false, true);
				_bExit = true;
				_parent.finishEditViewActivity(_parent.getresultCode());
				return;
			}

			if ((_save & EXECUTENODE_QUIT_AFTER) > 0)
			{
				_parent.setisExeScript(false, true);
				return;
			}
		} catch(Exception e) {
			if(checkAppDataErrorExist()) {
				// Error number -666 suppresses the refresh, except for the node named
				// "selecteditem".
				if (_app.appData().getError().getNumber() == -666 && !_NodeName.equals("selecteditem"))
						bRefresh = false;
			} 
			HandleErrors(e);
		} finally {
	        _parent.setisExeScript(false, true);
		}
	
		if (!_bExit && bRefresh) {
			if (_customRefresh)
				RefreshParentViewCustom();
			else
				RefreshParentView();	
		}
	}
}
