/*
 * Return statement node: it keeps an optional expression that Dump prints beneath its own line,
 * and executing it leaves the runtime's current scope.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IScriptRuntime;

public class VbsReturn extends ExecuteItem
{
	protected ExpressionItem m_retVal;
	
	public VbsReturn(ExpressionItem Expression, int CodeLine)
	{
		super(CodeLine);
		m_retVal = Expression;
	}

	public void Dump(int TabCount) 
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsReturn<" + hashCode() + ">\r\n";
		System.out.print(strLog);
		
		if (m_retVal!=null)
			m_retVal.Dump(TabCount+2);
	}			

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().Exit();
	}
	
}
