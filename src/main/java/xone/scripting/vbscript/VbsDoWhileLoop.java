/*
 * Tests the condition before each pass, so the body may run zero times. The loop registers itself
 * as the scope's break target and clears it when the condition is null or false. An object-valued
 * condition is an error. After a pass that raised a break, the loop ends and consumes the break
 * only if this loop is the target.
 */
package xone.scripting.vbscript;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.utils.NumberUtils;

public class VbsDoWhileLoop extends VbsDo
{

	public VbsDoWhileLoop(int CodeLine)
	{
		super(CodeLine);
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().SetBreakTarget(this); 
		do
		{
			Object condition = m_expression.Evaluate(Runtime, 0);
			if (condition == null)
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				return;
			}
			if (condition instanceof IRuntimeObject)
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_LOOPVARNOTOBJECT", "VBS Runtime Error. Loop control expression cannot be an object."), -1, getCodeLine());
			}
			if (!NumberUtils.SafeToBool(condition))
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				return;
			}
			m_body.Execute(Runtime);
			// On exit the loop returns at once and leaves the break target unchanged.
			if (Runtime.getCurrentScope().getExitSignaled())
			{
				return;
			}
		} while (!Runtime.getCurrentScope().getBreakSignaled());
		// The break is cleared only when it is addressed to this loop; otherwise it is left for an
		// outer construct.
		if (Runtime.getCurrentScope().getBreakTarget().equals(this))
		{
			Runtime.getCurrentScope().BreakEnd();
			Runtime.getCurrentScope().SetBreakTarget(null);
		}
	}

	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsDoWhileLoop<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);

		super.Dump(TabCount + 1);
	}
}
