/*
 * Statement that turns on error checking in the current scope, so VbsBlock rethrows errors instead
 * of only registering them; Dump prints nothing.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IScriptRuntime;

public class VbsErrorActivate extends ExecuteItem
{
	public VbsErrorActivate(int CodeLine)
	{
		super(CodeLine);
	}

	public void Dump(int TabCount) 
	{
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().ActivateErrorCheck();
	}
}
