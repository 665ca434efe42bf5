/*
 * Runs the body first and tests the condition after each pass, repeating while the condition
 * converts to true, so the body always runs at least once. The loop registers itself as the
 * scope's break target and clears that target on every normal way out. A null condition ends the
 * loop quietly, and an object-valued condition is an error.
 */
package xone.scripting.vbscript;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.utils.NumberUtils;

public class VbsDoLoopWhile extends VbsDo
{

	public VbsDoLoopWhile(int CodeLine)
	{
		super(CodeLine);
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Runtime.getCurrentScope().SetBreakTarget(this);
		Object condition;
		do
		{
			m_body.Execute(Runtime);
			// On exit the loop returns at once and leaves the break target unchanged.
			if (Runtime.getCurrentScope().getExitSignaled())
			{
				return;
			}
			if (Runtime.getCurrentScope().getBreakSignaled())
			{
				// The break is consumed only when it is addressed to this loop; otherwise it stays
				// signaled for an outer construct to handle.
				if (Runtime.getCurrentScope().getBreakTarget().equals(this))
				{
					Runtime.getCurrentScope().BreakEnd();
					Runtime.getCurrentScope().SetBreakTarget(null);
				}
				return;
			}
			condition = m_expression.Evaluate(Runtime, 0);
			// A null condition is treated as the end of the loop rather than as false or an error.
			if (condition == null)
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				return;
			}
			if (condition instanceof IRuntimeObject)
			{
				Runtime.getCurrentScope().SetBreakTarget(null);
				throw new XoneScriptException("Error de ejecuci\u00f3n. La expresi\u00f3n de control del lazo no puede ser un objeto.", -1, getCodeLine());
			}
		} while (NumberUtils.SafeToBool(condition));
		Runtime.getCurrentScope().SetBreakTarget(null);
	}

	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsDoLoopWhile<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);

		super.Dump(TabCount + 1);
	}
}
