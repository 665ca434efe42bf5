/*
 * Exposes a script-callable object to the runtime. A case-insensitive table describes each
 * function's parameters, and Invoke sends each lowercased function name to a wrapper that checks
 * the argument array, converts the arguments and calls the app (message boxes, sound, GPS, Wi-Fi,
 * menus, files, groups, signing) or a bound print service. Message boxes block the calling thread:
 * they reset _nResponse to -1, ask the app to show the box, and poll every 100 ms until
 * setMessageBoxButtonClick stores a button or setIsExecuting(false) clears the flag. Printing
 * binds a remote service whose proxy lands in remotePrintService; EndPrint waits for the job to
 * drain and then unbinds.
 */
package com.pelvera.android.framework;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.print.interfaces.IXonePrint;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.core.XoneGenericException;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneGlobalUI implements IRuntimeObject {
	
	/**
	 * Poll limit for the message-box loops at 100 ms per iteration, so 1000 iterations allow about
	 * 100 seconds. The three-argument MessageBox counts an iteration only while the app reports
	 * that no box is created.
	 */
	private final int _nMaxTimeoutMessageBox	= 1000;
	private xoneApp _app;
	private IScriptRuntime m_runtime;
	private Hashtable<String,IRuntimeTypeInfo> m_lstTypeInfoList;
	private Hashtable<String,IRuntimePropertyManager> m_propManagers;
	private int _options;
	private String _caption;
	String _message;
	/**
	 * Shared between the waiting thread and whatever calls setIsExecuting. Setting it to false
	 * ends every message-box wait early, and the wait then returns the current _nResponse (-1 if
	 * no button arrived).
	 */
	private volatile Boolean _isExecuting;
    /**
     * Button result of the last message box. -1 means no answer yet, and any value of 0 or more
     * ends the wait loops.
     */
    private volatile int _nResponse;
    private Handler _handler;
    /**
     * Created on the first PlaySoundAndVibrate call, reused through Refresh on later calls, and
     * dropped by StopPlaySoundAndVibrate so the next play builds a new one.
     */
    private SoundManager _smanager;
    /**
     * Text entered in the last message box. WrapSignDataObject reads it as the PIN once the loop
     * ends.
     */
    private volatile String _nResponseText;
    private boolean _bScanOk;
    private String _BTDeviceName;
    
    private String _BTDeviceAddr;
    
    /**
     * Fetched again from the app on each WifiOn or WifiOff call rather than cached between them.
     */
    private WifiManager wifiManager;
    
	/**
	 * Starts with no answer (-1), not executing and no scan result, then builds the type table so
	 * GetTypeInfo works as soon as the object exists.
	 */
	public XoneGlobalUI(xoneApp app, IScriptRuntime Runtime, Handler handler) {
		_app = app;
		m_runtime = Runtime;
		_handler = handler;
		_nResponse = -1;
		setIsExecuting(false);
		m_propManagers = new Hashtable<String,IRuntimePropertyManager>();
		
		_bScanOk = false;
		_BTDeviceName = null;
		_BTDeviceAddr = null;
		
		CreateTypeInfoData();
	}
	
	/**
	 * Registers name, kind and ordered parameters for each function under its lowercased name.
	 * Invoke also accepts openmenu and openfile, which have no entry here, so GetTypeInfo returns
	 * null for them.
	 */
	private void CreateTypeInfoData(){
		XoneVBSTypeInfoHolder ti;
		
		m_lstTypeInfoList = new Hashtable<String,IRuntimeTypeInfo>();

		ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("MessageText",1,false);
		ti.AddParam("Caption",1,false);
		ti.AddParam("Options",3,false);
		// Lowercased keys let GetTypeInfo and GetPropertyManager match script names regardless of
		// case, e.g. "MSGBOX" and "MsgBox" hit the same entry.
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);
		
		ti = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("MessageText",1,false);
		ti.AddParam("Caption",1,false);
		ti.AddParam("Options",3,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);
		
		ti = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("CollName",1,false);
		ti.AddParam("Options",3,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		
		
		ti = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("MessageText",1,false);
		ti.AddParam("Caption",1,false);
		ti.AddParam("Options",3,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		
		
		ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("MessageText",1,false);
		ti.AddParam("Caption",1,false);
		ti.AddParam("Options",3,false);
		ti.AddParam("Sound",1,false);
		ti.AddParam("Vibrate",1,false);
		ti.AddParam("Repeat",3,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		

		ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("Sound",1,false);
		ti.AddParam("Vibrate",1,false);
		ti.AddParam("Repeat",3,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		

		ti = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);

		ti = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		
		
		ti = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);
		
		ti = new XoneVBSTypeInfoHolder("StartWIFI", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		
		
		ti = new XoneVBSTypeInfoHolder("StopWIFI", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);
		
		ti = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("Data",1,false);
		ti.AddParam("Mask",3,false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(),ti);		
		
	    ti = new XoneVBSTypeInfoHolder("StartPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	    
	    ti = new XoneVBSTypeInfoHolder("EndPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	    
	    ti = new XoneVBSTypeInfoHolder("PrintLine", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("Data", 1, false);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);	
	    
	    ti = new XoneVBSTypeInfoHolder("PrintCommand", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("Data", 1, false);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	    
	    ti = new XoneVBSTypeInfoHolder("LineFeed", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("Lines", 2, false);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);	
	    
	    ti = new XoneVBSTypeInfoHolder("PrintBarcode", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("Type", 1, false);
	    ti.AddParam("Data", 1, false);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	    
	    ti = new XoneVBSTypeInfoHolder("PrintImage", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("fileUrl", 1, false);
	    ti.AddParam("width", 2, false);	    
	    ti.AddParam("height", 2, false);
	    ti.AddParam("align", 1, false);
	    ti.AddParam("dither", 2, false);	    
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);	
	    
	    ti = new XoneVBSTypeInfoHolder("PrintBIDI", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("Size", 2, false);
	    ti.AddParam("LV", 1, false);	    
	    ti.AddParam("Data", 1, false);	    
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);	
	    
	    // Five parameters, matching the count that ShowGroup checks before it reads them.
	    ti = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
	    ti.AddParam("GroupId", 1, false);
	    ti.AddParam("InAnimation", 1, false);
	    ti.AddParam("InAnimationDuration", 2, false);
	    ti.AddParam("OutAnimation", 1, false);
	    ti.AddParam("OutAnimationDuration", 2, false);
	    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	    
		
	}
	
	/**
	 * Caches one manager per lowercased property name. The parameters apply only when the manager
	 * is first created: a later call for "MsgBox" with different parameters gets back the cached
	 * manager, still holding the first set.
	 */
	@Override
	public Object GetPropertyManager (String PropertyName, Object[] PropertyParams) throws XoneScriptException{
		Object objReturn;
		
		if (m_propManagers.containsKey(PropertyName.toLowerCase()))
			objReturn = m_propManagers.get(PropertyName.toLowerCase()); 
		else{
			XoneVBSPropertyManager newProp = new XoneVBSPropertyManager(PropertyName,this,m_runtime,GetTypeInfo(PropertyName));
			newProp.setParameters(PropertyParams);
			m_propManagers.put(PropertyName.toLowerCase(), newProp);
			objReturn = newProp;
		}
		return objReturn;
	}

	/**
	 * Returns null for any name not registered in CreateTypeInfoData.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		String sElement = ElementName.toLowerCase();
		
		if (m_lstTypeInfoList.containsKey(sElement))
			return m_lstTypeInfoList.get(sElement);
		else
			return null;
	}

	/**
	 * Matches the lowercased name against a fixed chain. msgbox and msgboxex share one wrapper,
	 * showcollection and getinputstring only print a notice and return null, and any other name
	 * throws XoneScriptException with code -1 and the runtime's current code line.
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType,Object[] FunctionParams) throws Exception {
		Object objReturn=null;
		String sFunctionCall = FunctionName.toLowerCase();
		
		if (sFunctionCall.equals("msgbox") || sFunctionCall.equals("msgboxex") ){
			objReturn=WrapMessageBox(FunctionParams);
		} else if (sFunctionCall.equals("msgboxwithsound")) {
			objReturn=WrapMessageBoxWithSound(FunctionParams);
		} else if (sFunctionCall.equals("playsoundandvibrate")) {
			objReturn=WrapPlaySoundAndVibrate(FunctionParams);
		} else if (sFunctionCall.equals("stopplaysoundandvibrate")) {
			objReturn=StopPlaySoundAndVibrate();
		} else if (sFunctionCall.equals("startgps")) {
			objReturn=_app.StartGPS();
		} else if (sFunctionCall.equals("stopgps")) {
			objReturn=_app.StopGPS();
		} else if (sFunctionCall.equals("startwifi")) {
			objReturn=WifiOn();
		} else if (sFunctionCall.equals("stopwifi")) {		
			objReturn=WifiOff();
		} else if (sFunctionCall.equals("signdataobject")) {
			objReturn=WrapSignDataObject(FunctionParams);
		} else if (sFunctionCall.equals("openmenu")) {
			objReturn=OpenMenu(FunctionParams);
		} else if (sFunctionCall.equals("openfile")) {    
		    objReturn = OpenFile(FunctionParams); 
		} else if (sFunctionCall.equals("showgroup")){
			objReturn = ShowGroup(FunctionParams);
		} else if (sFunctionCall.equals("showcollection")||(sFunctionCall.equals("getinputstring"))){
             // Nothing is invoked on this path, so objReturn stays null.
             System.out.println("No está implementado '" + FunctionName + 
            		 			"' en esta versión.");
		} else if (sFunctionCall.equals("startprint")){
			objReturn=StartPrint(FunctionParams);
		} else if (sFunctionCall.equals("endprint")){
			objReturn=EndPrint(FunctionParams);
		} else if (sFunctionCall.equals("printline")){
			objReturn=PrintLine(FunctionParams);
		} else if (sFunctionCall.equals("printcommand")){
			objReturn=PrintCommand(FunctionParams);			
		} else if (sFunctionCall.equals("linefeed")){
			objReturn=LineFeed(FunctionParams);	
		} else if (sFunctionCall.equals("printbarcode")){
			objReturn=PrintBarcode(FunctionParams);	
		} else if (sFunctionCall.equals("printbidi")){
			objReturn = PrintBIDI(FunctionParams);
		} else if (sFunctionCall.equals("printimage")){
			objReturn = PrintImage(FunctionParams);
		}
		else 
			throw new XoneScriptException ( "Función/Método/Propiedad '" + FunctionName +  "' no implementada.", -1, m_runtime.getCurrentCodeLine());
		
		return objReturn;
	}
	
	/**
	 * Needs exactly three arguments (sound, vibrate, repeat). The repeat value goes through
	 * NumberUtils.SafeToInt, and the Boolean comes from PlaySoundAndVibrate, which is false when
	 * it caught an exception.
	 */
	private Object WrapPlaySoundAndVibrate(Object[] FunctionParams) throws Exception{
		
		final String FunctionName = "PlaySoundAndVibrate";
		CheckNullParameters 	(FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 3);
		
		String sSound    		= StringUtils.SafeToString( FunctionParams[0]);
    	String sVibrate    	= StringUtils.SafeToString( FunctionParams[1]);
    	int nRepeat      = NumberUtils.SafeToInt   ( FunctionParams[2]);

    	return new Boolean(PlaySoundAndVibrate(sSound, sVibrate ,nRepeat));		
	}
	
	/**
	 * Needs exactly six arguments. Error messages use the label "MessageBoxWithSound", not the
	 * script name MsgBoxWithSound.
	 */
	private Object WrapMessageBoxWithSound(Object[] FunctionParams) throws Exception{
		
		final String FunctionName = "MessageBoxWithSound";
		CheckNullParameters 	(FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 6);
		
		String strMsg    		= StringUtils.SafeToString( FunctionParams[0]);
    	String strCaption    	= StringUtils.SafeToString( FunctionParams[1]);
    	int nOptions      = NumberUtils.SafeToInt   ( FunctionParams[2]);
    	
    	String sSound    		= StringUtils.SafeToString( FunctionParams[3]);
    	String sVibrate    	= StringUtils.SafeToString( FunctionParams[4]);
    	int nRepeat      = NumberUtils.SafeToInt   ( FunctionParams[5]);

    	return new Integer(MessageBox(strMsg, strCaption, nOptions, sSound, sVibrate, nRepeat));		
	}
	
	
	/**
	 * Needs exactly three arguments. Returns the button number from MessageBox, or -1 when the
	 * wait failed or ended without an answer.
	 */
	private Object WrapMessageBox(Object[] FunctionParams) throws Exception{
		
		final String FunctionName = "MessageBox";
		CheckNullParameters 	(FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 3);
		
		String strMsg    		= StringUtils.SafeToString( FunctionParams[0]);
    	String strCaption    	= StringUtils.SafeToString( FunctionParams[1]);
    	int nOptions      = NumberUtils.SafeToInt   ( FunctionParams[2]);

    	return new Integer(MessageBox(strMsg, strCaption, nOptions));		
	}	

	/**
	 * Asynchronous: the request is posted to the main entry handler and null comes back at once,
	 * without waiting for the menu to open or close.
	 */
	private Object OpenMenu(Object[] FunctionParams) throws Exception{
		
		final String FunctionName = "OpenMenu";
		CheckNullParameters 	(FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 3);
		
		String strCollName    = StringUtils.SafeToString( FunctionParams[0]);
    	int nMask    		  = NumberUtils.SafeToInt   ( FunctionParams[1]);
    	int nMode    	      = NumberUtils.SafeToInt   ( FunctionParams[2]);
    	
    	// The message comes from the same handler it is sent to, so it is tied to that handler's
    	// target.
    	Message msg = _app.getMainEntryHandler().obtainMessage();
    	// Show menu request for the main entry handler
    	msg.arg1= 300;
    	Bundle b = new Bundle();
    	b.putString("collname",strCollName);
    	b.putInt("mask", nMask);
    	b.putInt("mode", nMode);
    	msg.setData(b);
    	_app.getMainEntryHandler().sendMessage(msg);

		return null;		
	}	
	
	/**
	 * Signs data through a class looked up by name at run time. It returns null when the class is
	 * missing, and asks for a PIN first; only button 1 leads to signing, and any other answer
	 * returns null.
	 */
	private Object WrapSignDataObject(Object[] FunctionParams) throws Exception{
		
		final String FunctionName = "SignDataObject";
		CheckNullParameters 	(FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 2);
		
		String strData    = StringUtils.SafeToString( FunctionParams[0]);
    	int    nMask    	= NumberUtils.SafeToInt   ( FunctionParams[1]);
    	
    	Object value=null;
    	
    	// checkIfClassExist yields null when the class cannot be found, which ends the call
    	// quietly with null instead of an error.
    	Class csign      = WrapReflection.checkIfClassExist("com.pelvera.sign.signer");
    	if (csign==null) {
    		return null;
    	}
    	
    	// getConstructor throws NoSuchMethodException when there is no public no-argument
    	// constructor, and that exception leaves this method.
    	Constructor cons = csign.getConstructor();
    	if (cons==null) {
    		return null;    		
    	}
    	Object obj = cons.newInstance();
    	if (obj==null)   {
    		return null; 
    	}
	    // Hay que obtener el PIN si lo hubiera.
	    // En caso de obteber el PIN, continuar el proceso y si no
	    // entonces cancelar esta operación.
	    try{
	    	int nCount=0;
	    	// Resets the shared answer before showing the box, so a stale button from an earlier
	    	// box cannot end this wait at once.
	    	_isExecuting = true;
            _nResponse = -1;
	    	// Password-style message box
	    	_app.ShowMessageBox(10 , "PIN", "Escriba el PIN", "##DEFAULT##", null,1);
	    	// The wait ends when a button arrives or setIsExecuting(false) is called. The PIN text
	    	// must be stored through setMessageBoxText before the button, because it is read right
	    	// after the loop.
	    	while ((_nResponse < 0)&&(_isExecuting)&&(nCount<_nMaxTimeoutMessageBox)){
	    		Thread.sleep(100);
	    		Thread.yield();
	    	}	    	
	    	_isExecuting = false;
	    }catch(Exception e){
	    	_isExecuting = false;
	    	// An exception while waiting, such as an interrupted sleep, returns -1 boxed as an
	    	// Integer rather than null.
	    	return -1;
	    }
	    
	    // 1 = OK pressed
	    if (_nResponse==1){
	    	// Arguments in the order the signer method receives them: main entry, null, PIN text,
	    	// path of template.xml under the app path, data string, mask.
	    	Object[] objOf=new Object[6]; 
	    	objOf[0] = _app.getMainEntry();
	    	objOf[1] = null;
	    	objOf[2] = _nResponseText;
	    	objOf[3] = FileUtils.getFormatPathFile(_app.appData().getAppPath(),"template.xml");
	    	objOf[4] = strData;
	    	objOf[5] = nMask;

	    	// Invoked by name via reflection, so a change to the signer's method name or
	    	// parameters shows up only at run time.
	    	value = WrapReflection.invokePrivateMethod(obj, "SignDataObject", objOf);
	    }	    	
    	
		return value;
	}	
	
	
	@Override
	public String getDefaultMethod() {
		return "";
	}

	/**
	 * Name this object reports to the runtime.
	 */
	@Override
	public String getName() {
		return "UserInterface";
	}

	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	/**
	 * Requires an exact match, not a minimum, and throws -92119 otherwise. Callers run
	 * CheckNullParameters first, because a null array would fail on length here.
	 */
	private void CheckIncorrectParamCount (String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception{
		if (FunctionParams.length != ExpectedCount)
        	throw new XoneGenericException(-92119, "Error de ejecución. Número incorrecto de parámetros para '" + FunctionName + "'");
	}	
		
	/**
	 * Synchronized on this object, so it cannot run while a MessageBox call on the same instance
	 * is waiting.
	 */
	public synchronized Object OpenFile(Object[] FunctionParams) throws Exception {

	    try {
	        
	        final String FunctionName = "OpenFile";
	        CheckNullParameters(FunctionName,FunctionParams);
	        CheckIncorrectParamCount(FunctionName,FunctionParams, 1);       
	        
	        String strRelativePath = StringUtils.SafeToString(FunctionParams[0]);
	        // An empty or null path, or a file that does not exist, returns null without any
	        // error.
	        if(!TextUtils.isEmpty(strRelativePath)){
	            
	            String fullPath = _app.getFilesPath(strRelativePath);
	            File fReturn = new File(fullPath);
	            if(fReturn.exists()){
	                    
	                final String sExtension = Utils.getFileExtension(fReturn.getAbsolutePath());
	                // MimeTypeMap returns null for an extension it does not know, and the intent
	                // is then sent with a null type.
	                final String sMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
	                
	                Intent intent = new Intent();
	                intent.setAction(Intent.ACTION_VIEW);
	                intent.setDataAndType(Uri.fromFile(fReturn), sMime);
	                // Started from the main entry. If no installed app handles the intent,
	                // ActivityNotFoundException is rethrown to the script.
	                _app.getMainEntry().startActivity(intent);  
	            }               
	        }
	        
	        return null;

	    }catch(Exception e){    
	        throw e;
	    }
	}	
	
	/**
	 * Throws -92113 when the script passed no argument array at all.
	 */
	private void CheckNullParameters  (String FunctionName, Object[] FunctionParams) throws Exception{
		if (FunctionParams == null)
        	throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + FunctionName + "'");		
	}	
	
	
	/**
	 * Storing a value of 0 or more ends the wait loops in both MessageBox methods and in
	 * WrapSignDataObject.
	 */
	public void setMessageBoxButtonClick(int nButton) {
		_nResponse=nButton;

	}

	/**
	 * Call this before setMessageBoxButtonClick so the text is in place when the waiting thread
	 * reads it.
	 */
	public void setMessageBoxText(String text) {
		_nResponseText = text;
	}

	/**
	 * Blocks the calling thread until the user answers. Synchronized, so a second box on this
	 * instance waits until the first returns. Uses the default sound token, no vibration and one
	 * repeat.
	 */
	public synchronized int MessageBox(String message, String caption, int options){
		
		try{
			int nCount=0;
			_isExecuting = true;
            _nResponse = -1;
	    	_app.ShowMessageBox(options , caption, message, "##DEFAULT##", null, 1);	    	
	    	// Example: if the app never reports the box as created, nCount reaches 1000 after
	    	// about 100 seconds, the loop stops, and -1 is returned because _nResponse was never
	    	// set.
	    	while ((_nResponse < 0)&&(_isExecuting)&&(nCount<_nMaxTimeoutMessageBox)){
				Thread.sleep(100);
				Thread.yield();
				// While the box is showing, the count does not advance, so an open box is waited
				// on with no time limit.
				if (!_app.isMessageBoxCreated()) nCount++;
            }
			_isExecuting = false;
			return _nResponse;
		}catch(Exception e){
			_isExecuting = false;
			return -1;
		}
		
	}

	/**
	 * Same blocking wait, but passes the sound, vibrate and repeat values through to the app. The
	 * loop ends when a button arrives or _isExecuting is cleared.
	 */
	public synchronized int MessageBox(String message, String caption, int options, String sound, String vibrate, int repeat){
		
		try{
			int nCount=0;
			_isExecuting = true;
            _nResponse = -1;
	    	_app.ShowMessageBox(options , caption, message, sound, vibrate, repeat);	    	
	    	while ((_nResponse < 0)&&(_isExecuting)&&(nCount<_nMaxTimeoutMessageBox)){
				Thread.sleep(100);
				Thread.yield();
            }
			_isExecuting = false;
			return _nResponse;
		}catch(Exception e){
			_isExecuting = false;
			return -1;
		}
		
	}	
	
	/**
	 * Returns true once both the sound and the vibration were started. Any exception is printed
	 * and yields false instead of reaching the script.
	 */
	public Boolean PlaySoundAndVibrate(String sound, String vibrate, int repeat){
		try{
			// Refreshing the existing manager keeps one SoundManager per instance instead of
			// building a new one on every call.
			if (_smanager==null) 
				_smanager = new SoundManager(_app.getApplicationContext(), sound, vibrate, repeat);
			else
				_smanager.Refresh(_app.getApplicationContext(), sound, vibrate, repeat);
			
			_smanager.createSoundPlay();							
			_smanager.createDefaultVibration();
			// Brief pause after starting playback before control returns to the script.
			Thread.sleep(50);
			Thread.yield();			
			return true;
		}catch(Exception e){
			System.out.print("Error PlaySound: "+e.getMessage());
			return false;
		}
	}	
	
	/**
	 * Returns true even when no sound was playing.
	 */
	public Boolean StopPlaySoundAndVibrate(){
		try{
			if (_smanager!=null) {
				try {
					// If finalize throws, the error is printed, _smanager stays set, and the next
					// PlaySoundAndVibrate refreshes that same object.
					_smanager.finalize();
					_smanager=null;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			Thread.sleep(50);
			Thread.yield();			
			return true;
		}catch(Exception e){
			System.out.print("Error PlaySound: "+e.getMessage());
			return false;
		}
	}		

	/**
	 * Passing false lets another thread cancel a pending message-box wait.
	 */
	public void setIsExecuting(Boolean _isExecuting) {
		this._isExecuting = _isExecuting;
	}

	public Boolean getIsExecuting() {
		return _isExecuting;
	}

	/**
	 * Stores a Bluetooth scan outcome on this object as three values: success flag, device name
	 * and device address.
	 */
	public void setScanValues(boolean bOK, String name, String addr) {
		
		_bScanOk = bOK;
		_BTDeviceName = name;
		_BTDeviceAddr = addr;
	}
	
	/**
	 * Sets or clears remotePrintService as the bind connects or drops; releaseService also clears
	 * it. StartPrint polls that field to learn the bind has completed.
	 */
	class RemoteServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService ) {
			// asInterface turns the raw binder into the typed print proxy that all print calls
			// use.
			remotePrintService = IXonePrint.Stub.asInterface(boundService);
            Log.d(getClass().getSimpleName(), "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			remotePrintService = null;
			Log.d(getClass().getSimpleName(), "onServiceDisconnected");
		}
	
	}
	
    /**
     * Volatile so a write by the connection callbacks is seen by the polling loops in StartPrint
     * and EndPrint.
     */
    private volatile IXonePrint remotePrintService = null;
    /**
     * Non-null from the moment a bind is requested until releaseService unbinds it.
     */
    private RemoteServiceConnection connPrinter = null;
	
    private void bindService() {
    	// A new connection object is made and bound only when none is held. releaseService
    	// unbinds it and clears this field.
    	if(connPrinter != null)
    		return;
    	connPrinter = new RemoteServiceConnection();
    	
        Intent i = new Intent();
        i.setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");

        // The extra tells the print server which initializer class to load for this binding.
        i.putExtra("library", "com.pelvera.print.dpp.XonePrintDPPInitializer");
        // Binding is asynchronous: this returns at once, and remotePrintService stays null until
        // onServiceConnected runs.
        _app.getCurrentActivity().bindService(i, connPrinter, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the connection and the proxy together, so the next print call starts a fresh bind.
     */
    private void releaseService() {
    	
        if (connPrinter != null) {    
        	_app.getCurrentActivity().unbindService(connPrinter);
        	connPrinter = null;
        	remotePrintService = null;
        	Log.d(getClass().getSimpleName(), "releaseService()");
        } else {
            Log.d(getClass().getSimpleName(), "Cannot unbind - service not bound");
        }
    }    
    
    /**
     * Only requests the bind and pauses 100 ms. It never waits for the connection, and it returns
     * true or throws, so callers' false checks never fire.
     */
    private boolean InitializePrinter() throws Exception{
    	try{
    	bindService();
    	Thread.sleep(100);
    	return true;
	    	}catch(Exception e){
    		throw e;
    	}
    }
    
    /**
     * Requests the bind and returns null without waiting for the service to connect.
     */
    private Object StartPrintWithCallback(Object[] FunctionParams) throws Exception{
    	InitializePrinter();
    	return null;
    }
    
	/**
	 * Waits up to 500 polls of 100 ms (about 50 seconds) for the connection, then throws
	 * "StartPrint timeout." if the proxy is still null; otherwise it starts the job on the
	 * service.
	 */
	private Object StartPrint(Object[] FunctionParams) throws Exception{
		InitializePrinter();
		
		int nCount=0;
    	int nMaxTime= 500;
		while ((nCount < nMaxTime)&&(remotePrintService==null)){
			try {
				Thread.sleep(100);
				Thread.yield();
				nCount++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (remotePrintService==null) throw new Exception("StartPrint timeout.");

		remotePrintService.StartPrint();

		return null;
	}	
	
	/**
	 * Requires a connected service. It ends the job, then waits up to about 50 seconds for
	 * hasPrintingAll, checking the service's last error on each pass.
	 */
	private Object EndPrint(Object[] FunctionParams) throws Exception{
		
    	int nCount=0;
    	
    	try{
    	
        	int nMaxTime= 500;
    		// Thrown inside the try, so the finally still runs releaseService even when no service
    		// was connected.
    		if (remotePrintService==null) throw new Exception("EndPrint error.");
    		
    		try {
    			remotePrintService.EndPrint();	
    		}catch(Exception e){
    			throw e;
    		}

    		while ((nCount < nMaxTime)&&(!remotePrintService.hasPrintingAll())){
    			String sLastError = remotePrintService.getLastErrorMessage();
    			// The first non-empty error clears the service's state and is thrown with the
    			// service's own message, ending the wait at once.
    			if (!TextUtils.isEmpty(sLastError)){
    				remotePrintService.clear();
    				throw new Exception(sLastError);
    			}
    			
    			Thread.sleep(100);
    			Thread.yield();
    			nCount++;
    		}
    		
    		if (!remotePrintService.hasPrintingAll()) throw new Exception("EndPrint timeout.");
    	}finally{
			// Unbinds on every exit, whether success, error or timeout, so each print job after
			// this one must bind again.
			releaseService();
    	}   		

		return null;
	}	

	/**
	 * Binds on demand if no proxy is held. Because binding is asynchronous, the proxy may still be
	 * null afterwards; the line is then not sent, yet 0 is still returned. -1 means the service
	 * call threw.
	 */
	private Object PrintLine(Object[] FunctionParams) throws Exception{

		final String FunctionName = "PrintLine";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 1);

		Integer objReturn = null;

    	String strData    = StringUtils.SafeToString(FunctionParams[0]);
  
    	if (remotePrintService==null) 
    		if (!InitializePrinter()) 
    			return objReturn;

    	try{
    		if (remotePrintService!=null)
    			remotePrintService.PrintLine(strData);
    		objReturn = 0;      		
    	}catch(Exception e){
    		objReturn = -1;
    	}

		return objReturn;
	}	
	
	/**
	 * Same pattern as PrintLine: binds on demand, sends the command only when the proxy exists,
	 * returns 0 unless the service call threw (then -1).
	 */
	private Object PrintCommand(Object[] FunctionParams) throws Exception{

		final String FunctionName = "PrintCommand";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 1);

		Integer objReturn = null;

    	String strData    = StringUtils.SafeToString(FunctionParams[0]);
  
    	if (remotePrintService==null) 
    		if (!InitializePrinter()) 
    			return objReturn;

    	try{
    		if (remotePrintService!=null)
    			remotePrintService.PrintCommand(strData);
    		objReturn = 0;      		
    	}catch(Exception e){
    		objReturn = -1;
    	}

		return objReturn;
	}	

	/**
	 * Same pattern as PrintLine, with the line count converted through NumberUtils.SafeToInt.
	 */
	private Object LineFeed(Object[] FunctionParams) throws Exception{

		final String FunctionName = "LineFeed";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 1);

		Integer objReturn = null;

 	   int nLines = NumberUtils.SafeToInt(FunctionParams[0]);
		  
    	if (remotePrintService==null) 
    		if (!InitializePrinter()) 
    			return objReturn;

    	try{
    		if (remotePrintService!=null)
    			remotePrintService.LineFeed(nLines);
    		objReturn = 0;      		
    	}catch(Exception e){
    		objReturn = -1;
    	}

		return objReturn;
	}
	
	/**
	 * Same pattern as PrintLine. The barcode type and data are passed to the service as plain
	 * strings.
	 */
	private Object PrintBarcode(Object[] FunctionParams) throws Exception{

		final String FunctionName = "PrintBarcode";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 2);

		Integer objReturn = null;

    	String strType = StringUtils.SafeToString(FunctionParams[0]);
    	String strData = StringUtils.SafeToString(FunctionParams[1]);
  
    	if (remotePrintService==null) 
    		if (!InitializePrinter()) 
    			return objReturn;

    	try{
    		if (remotePrintService!=null)
    			remotePrintService.PrintBarcode(strType, strData);
    		objReturn = 0;      		
    	}catch(Exception e){
    		objReturn = -1;
    	}

		return objReturn;
	}
	
	/**
	 * Same pattern as PrintLine, sending size, the LV string and the data in that order.
	 */
	private Object PrintBIDI(Object[] FunctionParams) throws Exception{

		final String FunctionName = "PrintBIDI";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 3);

		Integer objReturn = null;

 	   int nSize = NumberUtils.SafeToInt(FunctionParams[0]); 
 	   String lv = StringUtils.SafeToString(FunctionParams[1]);
    	String strData    = StringUtils.SafeToString(FunctionParams[2]);
  
    	if (remotePrintService==null) 
    		if (!InitializePrinter()) 
    			return objReturn;

    	try{
    		if (remotePrintService!=null)
    			remotePrintService.PrintBIDI(nSize, lv, strData);
    		objReturn = 0;      		
    	}catch(Exception e){
    		objReturn = -1;
    	}

		return objReturn;
		
	}
	
	/**
	 * Five arguments: file reference, width, height, alignment, dither.
	 */
	private Object PrintImage(Object[] FunctionParams) throws Exception{

		final String FunctionName = "PrintImage";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 5);

		Integer objReturn = null;

		String fileUrl = StringUtils.SafeToString(FunctionParams[0]);
	    // An empty file reference throws before the service is touched and reaches the script. A
	    // reference that resolves to no file throws inside the try below and becomes -1 instead.
	    if (TextUtils.isEmpty(fileUrl))
	    	throw new Exception("File not found.");
	    int width = NumberUtils.SafeToInt(FunctionParams[1]);	    
	    int height = NumberUtils.SafeToInt(FunctionParams[2]);
	    String align = StringUtils.SafeToString(FunctionParams[3]);
	    int dither = NumberUtils.SafeToInt(FunctionParams[4]);
	    
    	if (remotePrintService==null)
    		if (!InitializePrinter())
    			return objReturn;

    	try{
    		if (remotePrintService!=null) {

    			// Resolves the script's file reference to a real path using the app name and
    			// execution path; an empty result means the file was not found.
    			String filePath = xone.localization.utils.FileUtils.getFileInAllResources(_app.getApplicationContext(), _app.getAppName(), _app.getExecutionPath(), fileUrl, false, true);
    			if (TextUtils.isEmpty(filePath))
    				throw new Exception("File not found.");

    			remotePrintService.PrintImage(filePath, width, height, align, dither);
    		}
    		objReturn = 0;      		
    	}catch(Exception e){
    		objReturn = -1;
    	}

		return objReturn;
		
	}
	
	/**
	 * Asks the last edit view to show a group with in and out transitions. Returns -1 when no edit
	 * view exists or posting fails, 0 once the message is sent; it does not wait for the group to
	 * appear.
	 */
	private Object ShowGroup(Object[] FunctionParams) throws Exception{
		
		final String FunctionName = "ShowGroup";
		CheckNullParameters (FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams, 5);
		
    	Integer objReturn=null;
    	
    	String sId = StringUtils.SafeToString(FunctionParams[0]);
    	String inTransition = StringUtils.SafeToString(FunctionParams[1]);
    	int inTransitionDuration=NumberUtils.SafeToInt(FunctionParams[2]);
    	String outTransition = StringUtils.SafeToString(FunctionParams[3]);
    	int outTransitionDuration=NumberUtils.SafeToInt(FunctionParams[4]);
		
		try {
				XoneBaseActivity editView = _app.getLastEditView();
				if (editView==null) return -1;

				// The message is taken from the edit view's own handler, so it runs on that
				// handler's thread.
				Message msg = editView.handler.obtainMessage();
				Bundle b = new Bundle();
		    	b.putString("group",sId);
		    	b.putString("intransition",inTransition);
		    	b.putInt("intransition_duration",inTransitionDuration);
		    	b.putString("outtransition",outTransition);
		    	b.putInt("outtransition_duration",outTransitionDuration);
				msg.setData(b);
				// Show group request for the edit view handler
				msg.what = 1008;
				// The request code is carried in what here, whereas OpenMenu puts its code in
				// arg1.
				editView.handler.sendMessage(msg);
				objReturn = 0;
    	}catch(Exception e){
    		objReturn = -1;
    	}
		return objReturn; 

	}
	
	/**
	 * Enables Wi-Fi only when it is currently off. Always returns 0; the boolean that
	 * setWifiEnabled returns is not checked.
	 */
	private int WifiOn(){

		wifiManager = (WifiManager) _app.getSystemService(Context.WIFI_SERVICE);
		if(!wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(true);
			}
		return 0;
	}
	
	
	
	/**
	 * Disables Wi-Fi only when it is currently on, and likewise always returns 0.
	 */
	private int WifiOff(){
	
		wifiManager = (WifiManager) _app.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(false);
			}
		return 0;
	}
	
	
}
