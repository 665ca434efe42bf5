/*
 * Runs a debugger watch expression as a script named WATCH_NAME whose body is an expression block.
 * Afterwards it reads the named item WATCH_RESULT from the runtime, keeps its value for getResult,
 * and clears that item in the current scope.
 */
package xone.scripting.vbscript;

import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;

public class VbsWatchEvaluation extends VbsScript
{
	public static final String WATCH_NAME = "###evaluate###";
	public static final String WATCH_RESULT = "xpr_debug_result";
	protected Object m_result;
	
	public VbsWatchEvaluation(int CodeLine)
	{
		super(VbsWatchEvaluation.WATCH_NAME,CodeLine);
		// Replaces the block created by VbsScript, so the body holds the watch expression.
		m_block = new VbsExpressionBlock(CodeLine);
	}
	
	public Object getResult()
	{
		return m_result;
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		super.Execute(Runtime);
		IRuntimeObject r = Runtime.GetNamedItem(WATCH_RESULT,ItemPurpose.ITEM_PURPOSE_EVAL);
		// When the item is neither readable nor a variant, m_result keeps whatever it held before.
		if (r instanceof IReadable)
			m_result = ((IReadable)r).getValue();
		else if (r instanceof VbsVariant)
			m_result = ((VbsVariant)r).getValue();
		// Clearing the item keeps a later evaluation from reading this result again.
		Runtime.getCurrentScope().SetNamedItem(VbsWatchEvaluation.WATCH_RESULT,null);
	}
}
