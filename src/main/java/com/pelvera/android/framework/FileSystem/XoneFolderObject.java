/*
 * Exposes file copy and delete to the script runtime as an object named "FileSystemObject". Invoke
 * matches the function name case-insensitively and routes to InternalCopyFile or
 * InternalDeleteFile, while GetTypeInfo describes the parameters of the same two functions so
 * calls can be bound. Both helpers reject a null parameter array first, then read the paths as
 * strings. Any other name makes Invoke and GetTypeInfo return null.
 */
package com.pelvera.android.framework.FileSystem;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import java.io.File;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.core.XoneGenericException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.StringUtils;

public class XoneFolderObject implements IRuntimeObject {
	
	private Context _context;
	
	private IScriptRuntime m_runtime;	
	
	public XoneFolderObject(Context context, IScriptRuntime runTime) {
		_context = context;
		m_runtime = runTime;
	}
	
	
	public String getName() { return "FileSystemObject"; }
	public String getDefaultMethod() { return null; }
	public IRuntimeScope getScope() { return null; }
	
	/**
	 * FunctionType is not consulted; every call, including a successful one, returns null.
	 */
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		
		if ("copyfile".compareToIgnoreCase(FunctionName) == 0)
			return InternalCopyFile (FunctionParams);		
	
		if ("deletefile".compareToIgnoreCase(FunctionName) == 0)
			return InternalDeleteFile (FunctionParams);		
		
		return null;	
	}
	
	private Object InternalCopyFile(Object[] FunctionParams) throws Exception {		
		CheckNullParameters ("CopyFile", FunctionParams);		
		
		String source, destination; 		
		boolean bOverWrite = true;
		// Case 3 falls through into case 2, so the optional third argument only sets overwrite
		// before the copy. Any other count, such as 1 or 4, does nothing and returns null. A
		// non-Boolean third argument throws ClassCastException.
		switch (FunctionParams.length) {
			case 3: bOverWrite = ((Boolean)FunctionParams[2]).booleanValue();
			case 2: 
				source = StringUtils.SafeToString(FunctionParams[0]);
				destination = StringUtils.SafeToString(FunctionParams[1]);

				File fSource = new File(source);
				// A missing source is skipped without error, unlike DeleteFile.
				if (fSource.exists()) {					
					File fDest = new File(destination);
					// CopyFile("a", "b", false) with an existing "b" skips the copy. With two
					// arguments, overwrite stays true and "b" is replaced.
					if (bOverWrite || !fDest.exists())
						Utils.copyFile(_context, fSource, fDest);
				}
				break;
			default: break;
		}
		

		return null;
	}
	
	private Object InternalDeleteFile(Object[] FunctionParams) throws Exception {
		CheckNullParameters ("DeleteFile", FunctionParams);	
		
		String source; 		
		boolean bForce = false;
		// Case 2 falls through into case 1 after reading the second argument as a Boolean.
		switch (FunctionParams.length) {
			case 2: bForce = ((Boolean)FunctionParams[1]).booleanValue();
			case 1: 
				source = StringUtils.SafeToString(FunctionParams[0]);				
				
				File fSource = new File(source);
				// Code -2 is raised together with the script line currently executing.
				if (!fSource.exists())
					throw new XoneScriptException("File Not Found", -2, m_runtime.getCurrentCodeLine());
				
				// The boolean returned by delete() is not checked, so the call returns null
				// whether or not the file was removed.
				fSource.delete();
				break;
			default: break;
		}
		
		return null;
	}
	
	/**
	 * The third AddParam argument marks overwrite and force as optional. Any other name yields
	 * null.
	 */
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
	
		XoneVBSTypeInfoHolder ti = null;
		
		if ("copyfile".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("CopyFile", RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("source", 1, false);
			ti.AddParam("destination", 1, false);
			ti.AddParam("overwrite", 6, true);
		}
		
		if ("deletefile".compareToIgnoreCase(ElementName) == 0)
		{
			ti = new XoneVBSTypeInfoHolder("DeleteFile", RuntimeTypeInfoType.RTTI_FUNCTION);
			ti.AddParam("filespec", 1, false);
			ti.AddParam("force", 6, true);
		}
		
		return ti;
	}
	
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		return null;
	}	
	
	/**
	 * Throws code -92119 when the number of parameters differs from ExpectedCount.
	 */
	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception {
        if (FunctionParams.length != ExpectedCount)
        	throw new XoneGenericException(-92119, String.format("Error de ejecución. Número incorrecto de parámetros para '{0}'", FunctionName));
    }
	
	/**
	 * An empty array passes this check. Only null triggers code -92113.
	 */
	private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception {
        if (FunctionParams==null)
        	throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + FunctionName + "'");                	        
    }	

}
