/*
 * Select Case statement. Execute evaluates the selector once, then evaluates the case expressions
 * in the order added and compares each to the selector through the runtime's "=" operator item.
 * The first match runs its block; without a match the Case Else block runs, if there is one. Both
 * sides are unwrapped from VbsVariant and from readable runtime objects before comparing.
 */
package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;

public class VbsSelectCase extends ExecuteItem
{
	/**
	 * Case Else block; null when the statement has none.
	 */
	protected VbsBlock m_Default;
	protected ExpressionItem m_caseExp;
	protected Vector<VbsCaseBlockPair> m_cases;
	
	public VbsSelectCase(int CodeLine)
	{
		super(CodeLine);
		m_cases = new Vector<VbsCaseBlockPair>();
	}

	public void Dump(int TabCount) 
	{
		String strLog;
		String strLeader = GenerateLeader(TabCount);

		strLog = strLeader + "VbsSelectCase<" + hashCode() + ">\r\n";
		System.out.print(strLog);
		
		if (m_caseExp!=null)
		{
			strLog = strLeader + "\tExpression:\r\n";
			System.out.print(strLog);
			m_caseExp.Dump(TabCount+2);
		}		
		
		if (m_cases.size()>0)
		{
			for(int i=0; i<m_cases.size(); i++)
			{
				VbsCaseBlockPair pair = m_cases.elementAt(i);
				
				strLog = "\tCase:\r\n" + strLeader + "Expression:\r\n";
				System.out.print(strLog);
				pair.m_exp.Dump(TabCount+2);
				
				strLog = strLeader + "\tCode:\r\n";
				System.out.print(strLog);
				pair.m_code.Dump(TabCount+2);
			}
		}
		
		if (m_Default!=null)
		{
			strLog = strLeader + "\tCase Else:\r\n";
			System.out.print(strLog);
			m_Default.Dump(TabCount+2);
		}
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		Object exp; 
		// Starts as the Case Else block, so it stays in effect when no case matches.
		VbsBlock code = m_Default;
		
		exp = m_caseExp.Evaluate(Runtime,0);
		if(exp instanceof VbsVariant)
			exp = ((VbsVariant)exp).getValue();
		// A readable runtime object is replaced by its value, so the comparison sees plain values
		// rather than the object.
		if (exp instanceof IRuntimeObject && exp instanceof IReadable)
		{
			IReadable ird = (IReadable)exp;
			exp = ird.getValue();
		}
	
		for(int i=0; i<m_cases.size(); i++)
		{
			VbsCaseBlockPair pair = m_cases.elementAt(i);
			Object caseExp;
			
			// Case expressions are evaluated lazily: those after the first match are never
			// evaluated.
			caseExp = pair.m_exp.Evaluate(Runtime,0);
			if(caseExp instanceof VbsVariant)
				caseExp = ((VbsVariant)caseExp).getValue();
			if (caseExp instanceof IRuntimeObject && caseExp instanceof IReadable)
			{
				IReadable ird = (IReadable)caseExp;
				caseExp = ird.getValue();
			}
			
			// The first case whose value equals the selector wins, compared by the "=" operator
			if (((Boolean) Runtime.GetNamedItem("=", ItemPurpose.ITEM_PURPOSE_EVAL).Invoke("=", RuntimeTypeInfoType.RTTI_FUNCTION, new Object[] { exp, caseExp })).booleanValue())
			{
				code = pair.m_code;
				break;
			}
		}
		
		// Null only when nothing matched and there is no Case Else, in which case the statement
		// does nothing.
		if (code!=null)
			code.Execute(Runtime);
	}
		
	public void setCaseExp(ExpressionItem Expression)
	{
		m_caseExp = Expression;
	}

	public void setDefaultCase(VbsBlock value) 
	{
		m_Default = value;
	}

	public VbsBlock GetDefaultCase()
	{
		return m_Default;
	}

	public void AddCase(ExpressionItem Expression, VbsBlock Code)
	{
		m_cases.addElement(new VbsCaseBlockPair(Expression, Code));
	}
}
