/*
 * Shared base for Do loops, holding the condition expression and a body block built lazily from
 * the statements added to it.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;

public abstract class VbsDo extends ExecuteItem
{
	protected VbsBlock m_body;
	protected ExpressionItem m_expression;
	
	public VbsDo(int CodeLine)
	{
		super(CodeLine);
	}
	
	public void AddBody(ExecuteItem Body)
	{
		if (m_body == null)
		{
			m_body = new VbsBlock(codeLine + 1);
		}
		m_body.Add(Body);
	}
	
	public void setExpression(ExpressionItem Expression)
	{
		m_expression = Expression;
	}
	
	public ExpressionItem getExpression()
	{
		return m_expression;
	}
	
	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "CVbsDo<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);

		if(m_expression != null)
		{
			strLog = strLeader + "\tExpression:" + "\r\n";
			System.out.print(strLog);
			m_expression.Dump(TabCount + 2);
		}
		if(m_body != null)
		{
			strLog = strLeader + "\tCode:" + "\r\n";
			System.out.print(strLog);
			m_body.Dump(TabCount + 2);
		}
	}
}
