/*
 * Runs an If statement: the condition expression is evaluated, rejected if it gives null or an
 * object, converted to a boolean, and then the Then or Else block runs. Statements are added to
 * either branch with AddThen and AddElse, which create the block on first use; a branch that never
 * gets a statement stays null and is skipped.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.utils.NumberUtils;

public class VbsIf extends ExecuteItem {
	protected ExpressionItem m_expression;
	protected VbsBlock m_else;
	protected VbsBlock m_then;
//-----------------------------------------------------------------------------------	
	public VbsIf(final int CodeLine) {
		super(CodeLine);
		m_else = null;
		m_then = null;
		
	}
//-----------------------------------------------------------------------------------	
	void AddThen(ExecuteItem Block) {
		// Blocks are created lazily with code line -1, so getThen and getElse return null for a
		// branch with no statements.
		if ( m_then == null ) {
			m_then = new VbsBlock(-1);
		}
		m_then.Add(Block);
	}
//-----------------------------------------------------------------------------------	
	void AddElse(ExecuteItem Block) {
		if ( m_else == null ) {
			m_else = new VbsBlock(-1);
		}
		m_else.Add(Block);
	}
//-----------------------------------------------------------------------------------	
	void SetExp( ExpressionItem Expression ) {
			m_expression = Expression;
	}
//-----------------------------------------------------------------------------------	
	public void Dump(final int TabCount) {
		String strLeader = GenerateLeader(TabCount);
	
		String strLog = strLeader+ "VbsIf<"+ hashCode() + ">\r\n";
		System.out.print(strLog);
		if (m_expression != null) 	{
			strLog =    strLeader + "\tExpression:\r\n";
			System.out.print(strLog);
			m_expression.Dump(TabCount+2);
		}
		if (m_then != null) 	{
			strLog = strLeader + "\tThen:\r\n" ;
			System.out.print(strLog);
			m_then.Dump(TabCount+2);
		}
		if (m_else != null) 	{
			strLog =    strLeader + "\tElse:\r\n" ;
			System.out.print(strLog);
			m_else.Dump(TabCount+2);
		}
	}
//-----------------------------------------------------------------------------------	
	public void Execute(final IScriptRuntime Runtime) throws Exception {
	
		boolean condition;
		
		// SetExp must have been called first; m_expression is not checked for null here.
		final Object tmpVal = m_expression.Evaluate(Runtime,0);
		if (tmpVal == null) {
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_NOCONDITIONRESULT",
				"VBS Runtime Error. Condition evaluation gave no result."),-1, this.getCodeLine());
		}
		// Objects are refused before conversion, so SafeToBool only receives non-object values.
		if (tmpVal instanceof IRuntimeObject) {
			throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CONDITIONNOTOBJECT",
				"VBS Runtime Error. Condition expression should not evaluate to an object."),-1, this.getCodeLine());
		}
		condition = NumberUtils.SafeToBool(tmpVal);
		
		// When the chosen branch is absent nothing runs; for example a false condition with no
		// Else does nothing.
		if (condition) {
			if (m_then != null) {
				m_then.Execute(Runtime);
			}
		}
		else  {
			if (m_else != null) {
				m_else.Execute(Runtime);
			}
		}
	}
	VbsBlock getThen(){
		return m_then;
	}
	VbsBlock getElse(){
		return m_else;
	}
	//-----------------------------------------------------------------------------------	
}
