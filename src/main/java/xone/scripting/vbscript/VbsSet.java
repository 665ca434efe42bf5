package xone.scripting.vbscript;

import xone.interfaces.IAssignable;
import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IScriptRuntime;
import xone.utils.StringUtils;

// Set statement: evaluates the left expression as an lvalue and assigns the right expression's value to it.
public class VbsSet extends VbsAssign
{
	/**
	 * Only the two expressions are taken; Assign itself is not kept.
	 */
	public VbsSet(VbsAssign Assign, int CodeLine)
	{
		super(CodeLine);
		m_leftExp = Assign.getLeftExpression();
		m_rightExp = Assign.getRightExpression();
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		IAssignable asgn = null;
		
		// Extract an IRuntimeObject from the left expression
		IRuntimeObject lval = GetLeftExpression(Runtime);
		if (lval==null)
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE","VBS Runtime Error. Expression is not an lvalue."),-1,getCodeLine());
		
		// The left side must be assignable or at least have a default method.
		if (lval instanceof IAssignable)
		{
			// An assignable lvalue is also treated as readable, and its value is read before the
			// right side is evaluated.
			asgn = (IAssignable)lval;
			IReadable rd = (IReadable)lval;
			rd.getValue();
		}
		else
		{
			String strDefaultMethod = lval.getDefaultMethod();
			if (StringUtils.IsEmptyString(strDefaultMethod)==true)
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE","VBS Runtime Error. Expression is not assignable."),-1,getCodeLine());
		}
		
		// Evaluate right expression
		Object vl = m_rightExp.Evaluate(Runtime,0);
	
		// If the expression is a variant, whatever it is, access the value inside.
		if (vl instanceof VbsVariant)
			vl = ((VbsVariant)vl).getValue();
		
		// A property manager on the right side carries the value to assign.
		if (vl instanceof IRuntimeObject && vl instanceof IRuntimePropertyManager)
		{
			IRuntimePropertyManager pm = (IRuntimePropertyManager)vl;
			vl = pm.getValue();
		}
		
		if (asgn != null)
			asgn.AssignValue(vl);
	}
}
