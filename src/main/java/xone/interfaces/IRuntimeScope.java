/*
 * A single execution scope names its owner and holds named items and formal parameters. It tracks
 * control flow through exit and break signals with their target items, an error-check switch, the
 * current code line and script, and a list of local variable names.
 */
package xone.interfaces;

import java.util.List;

import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneScriptException;

public interface IRuntimeScope {
	IRuntimeObject getOwner();
	String getName();
	void AddFormalParameter(IRuntimeObject obj) throws XoneScriptException;
	void Exit();
	void ExitComplete();
	void BreakInit();
	void BreakEnd();
	boolean getExitSignaled();
	boolean getIsGlobal();
	IRuntimeObject GetNamedItem(String name, int typeSpecfier);
	void SetNamedItem(IRuntimeObject obj);
	void SetNamedItem(String name, IRuntimeObject obj);
	void SetBreakTarget(ExecuteItem target);
	void SetExitTarget(ExecuteItem target);
	ExecuteItem getBreakTarget();
	ExecuteItem getExitTarget();	
	boolean getBreakSignaled();
	boolean getErrorCheck();
	void ActivateErrorCheck();
	void DeactivateErrorCheck();	
	void setCurrentCodeLine(int codeLine);
	int getCurrentCodeLine();
	VbsScript getCurrentScript();
	void setCurrentScript(VbsScript script);
	List<String> getLocalVariables();
}
