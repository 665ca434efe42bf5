/*
 * Provides a "UserInterface" object for the script runtime: it describes four functions through
 * type-info records and runs them by case-insensitive name in Invoke. MsgBox and MsgBoxEx both go
 * through WrapMessageBox to MessageBox, which posts a request to the handler and then blocks its
 * calling thread. The wait ends only after setMessageBoxButtonClick stores a nonnegative button,
 * so MessageBox must run on a thread other than the handler's looper thread. ShowCollection and
 * GetInputString only print a notice and return null, and any other name throws a script
 * exception.
 */
package com.pelvera.android.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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

public class XoneCustomUI implements IRuntimeObject {
    /**
     * Caches property managers by lowercase name. Parameters are set only when a manager is
     * created, so later calls for the same name do not apply new PropertyParams.
     */
    private Hashtable<String, IRuntimePropertyManager> m_propManagers;
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
    private IScriptRuntime m_runtime;
	private Handler _handler;
	/**
	 * -1 means no answer yet. It is volatile because setMessageBoxButtonClick writes it from
	 * another thread while MessageBox polls it.
	 */
	private volatile int _nResponse;
	
	// params para el dialogo
	private int _options;
	private String _caption;
	String _message;
	
    public XoneCustomUI(IScriptRuntime Runtime, Handler handler) {
        m_runtime = Runtime;
        _handler = handler;
        _nResponse = -1;
        
        m_propManagers = new Hashtable<String, IRuntimePropertyManager>();
        CreateTypeInfoData();
	}

    private void CreateTypeInfoData() {
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder msgBoxInfo = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
        msgBoxInfo.AddParam("MessageText", 1, false);
        msgBoxInfo.AddParam("Caption", 1, false);
        msgBoxInfo.AddParam("Options", 3, false);
        // Keys are lowercased so that GetTypeInfo and Invoke match names in any case.
        m_lstTypeInfoList.put(msgBoxInfo.getName().toLowerCase(), msgBoxInfo);

        XoneVBSTypeInfoHolder msgBoxExInfo = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
        msgBoxExInfo.AddParam("MessageText", 1, false);
        msgBoxExInfo.AddParam("Caption", 1, false);
        msgBoxExInfo.AddParam("Options", 3, false);
        m_lstTypeInfoList.put(msgBoxExInfo.getName().toLowerCase(), msgBoxExInfo);

        XoneVBSTypeInfoHolder showCollectionInfo = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
        showCollectionInfo.AddParam("CollName", 1, false);
        showCollectionInfo.AddParam("Options", 3, false);
        m_lstTypeInfoList.put(showCollectionInfo.getName().toLowerCase(), showCollectionInfo);

        XoneVBSTypeInfoHolder getInputStringInfo = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
        getInputStringInfo.AddParam("MessageText", 1, false);
        getInputStringInfo.AddParam("Caption", 1, false);
        getInputStringInfo.AddParam("Options", 3, false);
        m_lstTypeInfoList.put(getInputStringInfo.getName().toLowerCase(), getInputStringInfo);
    }
    
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		Object result = null; 
        if (m_propManagers.containsKey(PropertyName.toLowerCase())) {
            result = m_propManagers.get(PropertyName.toLowerCase());

        } else {
        	// The type info may be null for an unknown name; the manager is still created and
        	// cached.
        	XoneVBSPropertyManager manager = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
            manager.setParameters(PropertyParams);
            m_propManagers.put(PropertyName.toLowerCase(), manager);
            result = manager;
        }
        return result;
    }

	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        IRuntimeTypeInfo TypeInfo = null;

        String strElementName = ElementName.toLowerCase();
        if (m_lstTypeInfoList.containsKey(strElementName)) TypeInfo = m_lstTypeInfoList.get(strElementName);
        return TypeInfo;
    }

	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
        Object Result = null;

        {
            String strFunctionName = FunctionName.toLowerCase();
            if (strFunctionName.equals("msgbox")){
                Result = WrapMessageBox(FunctionParams);

            } else if (strFunctionName.equals("msgboxex")) {
                Result = WrapMessageBox(FunctionParams);

            } else if (strFunctionName.equals("showcollection")) {
                System.out.println("No está implementado '" + FunctionName + "' en esta versión.");

            } else if (strFunctionName.equals("getinputstring")) { 
            	System.out.println("No está implementado '" + FunctionName + "' en esta versión.");
                
            } else {
                throw new XoneScriptException("Función/Método/Propiedad '" + FunctionName + "' no implementada.", -1, m_runtime.getCurrentCodeLine());
            }
        }
		return Result;
    }
    
	/**
	 * The null check runs first so that the count check never reads the length of a null array. A
	 * null array throws -92113 and any count other than 3 throws -92119, and the chosen button is
	 * returned as an Integer.
	 */
	private Object WrapMessageBox(Object[] FunctionParams) throws Exception {
		String FunctionName = "MessageBox";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String strMsg = StringUtils.SafeToString(FunctionParams[0]);
        String strCaption = StringUtils.SafeToString(FunctionParams[1]);
        int nOptions = NumberUtils.SafeToInt(FunctionParams[2]);
        return new Integer(MessageBox(strMsg, strCaption, nOptions));
	}

	
	/**
	 * Método por defecto. 
	 */
	public String getDefaultMethod() {
		return "";
	}

	/**
	 * Nombre del objeto. 
	 */
	public String getName() {
		return "UserInterface";
	}

	/**
	 * Obtener el ámbito de validez de los objetos.
	 */
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception {
        if (FunctionParams.length != ExpectedCount) {
            throw new XoneGenericException(-92119, "Error de ejecución. Número incorrecto de parámetros para '" + FunctionName + "'");
        }
    }

    private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception {
        if (FunctionParams == null) {
            throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + FunctionName + "'");
        }
    }

    
    /**
     * Any nonnegative value ends the wait in MessageBox; a negative value leaves it waiting.
     */
    public void setMessageBoxButtonClick(int nButton) {
    	_nResponse = nButton;
    }
    
	public int MessageBox(String message, String caption, int options) {
		int result = -1;

		try {
			// Reset before posting so that an answer left from an earlier box cannot end this
			// wait.
			_nResponse = -1;
			
			Message msg = _handler.obtainMessage();
			// The handler receives code 2004 in arg1 and a bundle with keys "code" (the options),
			// "title" and "message".
			msg.arg1 = 2004;
	        
			Bundle bundle = new Bundle();
	        bundle.putInt("code", options);
	        bundle.putString("title", caption);
	        bundle.putString("message", message);
	        msg.setData(bundle);
	        
	        _handler.sendMessage(msg);

	        // Esperar a que el usuario pulse un botón del diálogo
	        while ( _nResponse<0 ) {
	        	// Polls every 100 ms until _nResponse becomes nonnegative.
	        	Thread.sleep(100);
	 			Thread.yield();
	        }
	        
        	return _nResponse;
	        
		} catch (Exception e) {
		}

        // -1 is returned only when an exception interrupts the request, for example an interrupted
        // sleep.
        return result;
    }
    
}
