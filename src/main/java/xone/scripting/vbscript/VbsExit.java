/*
 * Statement that calls BreakInit on the current scope, raising the break flag that VbsBlock checks
 * before each line. The Do loops consume that flag when they are the break target.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IScriptRuntime;

public class VbsExit extends ExecuteItem
{
	protected ExecuteItem m_destination;

	public VbsExit(int CodeLine)
	{
		super(CodeLine);
	}

	ExecuteItem GetDestination()
	{
		return m_destination;
	}

	void SetDestination(ExecuteItem Destination)
	{
		m_destination = Destination;
	}

	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsExit<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);
	}

	/**
	 * The enclosing block stops at its next per-line check after this returns.
	 */
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().BreakInit();
	}

}
