/*
 * Executes one VBScript assignment statement: the left expression is resolved to the runtime
 * object that receives the value, then the right expression is evaluated and stored into it.
 * GetLeftExpression does the lookup and creates an undeclared simple variable on first use.
 * Execute rejects a target that resolves to null, or that is neither IAssignable nor exposes a
 * default method name. Each error is raised as an XoneScriptException carrying the statement's
 * code line.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IAssignable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;
import xone.utils.StringUtils;

public class VbsAssign extends ExecuteItem
{

	/**
	 * Target of the assignment: a VbsVar is looked up by name, and any other expression is
	 * evaluated and must yield an IRuntimeObject.
	 */
	protected ExpressionItem m_leftExp;
	/**
	 * Source expression; Execute dereferences it without a null check, so a parsed assignment
	 * needs both sides set.
	 */
	protected ExpressionItem m_rightExp;

	public VbsAssign(int CodeLine)
	{
		super(CodeLine);
	}

	public void SetRExp(ExpressionItem Expression)
	{
		m_rightExp = Expression;
	}

	public ExpressionItem GetRExp()
	{
		return m_rightExp;
	}

	public void SetLExp(ExpressionItem Expression)
	{
		m_leftExp = Expression;
	}

	public ExpressionItem GetLExp()
	{
		return m_leftExp;
	}

	/**
	 * Returns null only when a non-variable left expression evaluates to null; Execute turns that
	 * case into a not-an-lvalue error.
	 */
	protected IRuntimeObject GetLeftExpression(IScriptRuntime Runtime) throws Exception
	{
		IRuntimeObject lval = null;

		if (m_leftExp == null)
		{
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_MISSINGLVALUE", "VBS Runtime Error. Missing lvalue in expression."), -1, getCodeLine());
		}

		// A simple name is resolved with the assign purpose; if the first lookup fails, the name
		// is added as a variable with no dimensions and looked up a second time.
		if (m_leftExp instanceof VbsVar)
		{
			VbsVar tmpVar = (VbsVar) m_leftExp;
			String str = tmpVar.GetName();
			lval = Runtime.GetNamedItem(str, ItemPurpose.ITEM_PURPOSE_ASSIGN);
			if (lval == null)
			{
				// VBScript allows undeclared variables: the variable does not exist yet,
				// so create it and look it up again.
				Runtime.AddVariable(str, null);
				lval = Runtime.GetNamedItem(str, ItemPurpose.ITEM_PURPOSE_ASSIGN);
				if (lval == null)
				{
					String message = Runtime.GetMessage("SYS_MSG_VBS_CANNOTCREATEVAR", "VBS Runtime Error. Cannot create variable '{0}'.");
					message = message.replace("{0}", tmpVar.GetName());
					throw new XoneScriptException(message, -1, getCodeLine());
				}
			}
		}
		else
		{
			// Other forms, such as member access, are evaluated, and the result must itself be a
			// runtime object to be written into; a null result is returned as is.
			Object tmpVal = m_leftExp.Evaluate(Runtime, 1);
			if (tmpVal != null)
			{
				if (!(tmpVal instanceof IRuntimeObject))
				{
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, getCodeLine());
				}
				lval = (IRuntimeObject) tmpVal;
			}
		}

		return lval;
	}

	public ExpressionItem getLeftExpression()
	{
		return m_leftExp;
	}

	public ExpressionItem getRightExpression()
	{
		return m_rightExp;
	}

	public void Dump(int TabCount)
	{

		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "CVbsAssign<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);

		if (m_leftExp != null)
		{
			String leftLabel = strLeader + "\tLeft Exp:" + "\r\n";
			System.out.print(leftLabel);
			m_leftExp.Dump(TabCount + 2);
		}

		if (m_rightExp != null)
		{
			String rightLabel = strLeader + "\tRight Exp:" + "\r\n";
			System.out.print(rightLabel);
			m_rightExp.Dump(TabCount + 2);
		}
	}

	/**
	 * The target is resolved before the value is evaluated, so a missing variable is already
	 * created even if the right side then throws.
	 */
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		IRuntimeObject lval = GetLeftExpression(Runtime);
		if (lval == null)
		{
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."), -1, getCodeLine());
		}

		Object value = m_rightExp.Evaluate(Runtime, 0);
		// A null value empties an assignable target.
		if (value == null)
		{
			if (lval instanceof IAssignable)
			{
				((IAssignable) lval).AssignValue(null);
			}
		}
		else if (lval instanceof IAssignable)
		{
			IAssignable ias = (IAssignable) lval;
			ias.AssignValue(value);
		}
		else
		{
			// An object that is not assignable passes only when it names a default method; an
			// empty name makes the statement fail.
			String strDefaultMethod = lval.getDefaultMethod();
			if (StringUtils.IsEmptyString(strDefaultMethod))
			{
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."), -1, getCodeLine());
			}
			// Assignment through the default method is not performed here.
		}
	}
}
