/*
 * Runs a While loop for the VBScript interpreter: the condition expression is evaluated before
 * every pass, and the body block runs while that value converts to true. Callers give the
 * condition through SetExpression and append statements through AddBody before calling Execute.
 * Dump prints the condition and the body, each indented two tabs deeper.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.utils.NumberUtils;

public class VbsWhile extends ExecuteItem{
	protected ExpressionItem m_expression = null;
	protected VbsBlock m_body = null;

	public VbsWhile(int CodeLine) {
		super(CodeLine);
		// The body block is numbered one line below the While statement itself.
		m_body = new VbsBlock(CodeLine+1);
	}

	@Override
	public void Dump(int TabCount) {
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader+"VbsWhile<"+this.hashCode()+">\r\n";
		System.out.print(strLog);
		if (m_expression != null) {
			strLog = strLeader+"\tExpression:\r\n";
			System.out.print(strLog);
			this.m_expression.Dump(TabCount+2);
		}
		if (m_body != null) {
			strLog = strLeader+"\tCode:\r\n";
			System.out.print(strLog);
			this.m_body.Dump(TabCount+2);
		}
	}

	@Override
	public void Execute(IScriptRuntime Runtime) throws Exception {
		// Without a condition Execute throws instead of looping.
		if (m_expression != null) {
			// The first evaluation happens before any pass, so a condition that is false on entry
			// never runs the body.
			Object tmpVal = m_expression.Evaluate(Runtime, 0);
			if (tmpVal == null)
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, this.getCodeLine());
			else if (tmpVal instanceof VbsVariant) {
				// A variant is unwrapped so that the checks below test the value it holds, not the
				// wrapper.
				tmpVal = ((VbsVariant)tmpVal).getValue();
			}
			if (tmpVal == null)
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, this.getCodeLine());
			else if (tmpVal instanceof IRuntimeObject)
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, this.getCodeLine());

			// SafeToBool turns a failed conversion into false, which ends the loop instead of
			// raising an error.
			boolean bCondition = NumberUtils.SafeToBool(tmpVal);
			while (bCondition) {
				m_body.Execute(Runtime);
				// The condition is evaluated again after each body run, with the same checks;
				// nothing here limits the number of passes.
				tmpVal = m_expression.Evaluate(Runtime, 0);
				if (tmpVal == null)
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, this.getCodeLine());
				else if (tmpVal instanceof VbsVariant) {
					tmpVal = ((VbsVariant)tmpVal).getValue();
				}
				if (tmpVal == null)
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT", "VBS Runtime Error. Condition evaluation gave no result."), -1, this.getCodeLine());
				else if (tmpVal instanceof IRuntimeObject)
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT", "VBS Runtime Error. Condition expression should not evaluate to an object."), -1, this.getCodeLine());
				
				bCondition = NumberUtils.SafeToBool(tmpVal);
			}
		} else
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_MISSINGEVALEXPR", "VBS Runtime Error. Missing evaluation expression."), -1, this.getCodeLine());
	}

	public void SetExpression(ExpressionItem Expression) {
		m_expression = Expression;
	}
	
	public void AddBody(ExecuteItem Body) {
		m_body.Add(Body);
	}

}
