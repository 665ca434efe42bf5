/*
 * Statement that turns off error checking in the current scope, so VbsBlock registers a failing
 * statement's error and continues with the next line.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IScriptRuntime;

public class VbsErrorDeactivate extends ExecuteItem
{
	public VbsErrorDeactivate(int CodeLine)
	{
		super(CodeLine);
	}

	public void Dump(int TabCount) 
	{
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().DeactivateErrorCheck();
	}

}
