package xone.interfaces;

import xone.scripting.vbscript.XoneScriptException;

/**
 *  Provides a public interface for all
 *  types that can be returned from expression evaluation.
 *
 */
public interface IRuntimeObject {
	String getName();
	IRuntimeScope getScope();	
	/**
	 * Returns a plain Object rather than IRuntimePropertyManager, so callers must check its type
	 * before using it as one.
	 */
	Object GetPropertyManager(String name, Object[] parameters) throws XoneScriptException;
	String getDefaultMethod();
	IRuntimeTypeInfo GetTypeInfo(String name);
	Object Invoke(String name, int method, Object[] parameters) throws Exception;
}
