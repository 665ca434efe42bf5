/*
 * Runtime facade that resolves and registers named items and variables, enters and leaves scopes,
 * records errors, tracks the current code line, and exposes the debugger, object factory and
 * locale.
 */
package xone.interfaces;

public interface IScriptRuntime {
	ILocale getLocale();
	String GetMessage(String key, String defaultText);
	IRuntimeScope getCurrentScope();
	IRuntimeObject GetNamedItem(String name, int typeSpecifier);
	void SetNamedItem(IRuntimeObject obj);
	void EnterScope(IRuntimeObject owner);
	void LeaveScope() throws Exception;
	IXoneObjectFactory getObjectFactory();
	void RegisterError(int errvalue, String desc);
	IDebugger getDebugger();
	int getCurrentCodeLine();
	void setCurrentCodeLine(int codeLine);
	
	void AddVariable(String name, int[] dims);
	IRuntimeTypeInfo GetTypeInfo(String kind, String name);
	
}
