/*
 * Expression holding a fixed value. Evaluate and getValue both return that value unchanged, and
 * setValue replaces it.
 */
package xone.scripting.vbscript;

import xone.interfaces.IScriptRuntime;

public class VbsVariant extends ExpressionItem
{
	private Object m_vval;
	
	public VbsVariant(Object Value,int CodeLine)
	{
		super(CodeLine);
		m_vval = Value;
	}
	
	/**
	 * Leaves the value null.
	 */
	public VbsVariant(int CodeLine)
	{
		super(CodeLine);
	}

	/**
	 * The package-private constructors box primitive literals into their wrapper types.
	 */
	VbsVariant(boolean Value,int CodeLine)
	{
		super(CodeLine);
		m_vval = new Boolean(Value);
	}
	
	VbsVariant(int Value,int CodeLine)
	{
		super(CodeLine);
		m_vval = new Integer(Value);
	}

	VbsVariant(double Value,int CodeLine)
	{
		super(CodeLine);
		m_vval = new Double(Value);
	}
	
	public void Dump(int TabCount) 
	{
		String strLog;
		String strLeader = GenerateLeader(TabCount);

		strLog = strLeader + "VbsVariant<" + hashCode() + ">\r\n";
		System.out.print(strLog);
		
		String strValue;
		if (m_vval==null)
			strValue = strLeader + " Value: NULL\r\n";
		else
			strValue = strLeader + " Value: " + m_vval.hashCode() + "\r\n";
		System.out.print(strValue);
	}
		
	public Object Evaluate(IScriptRuntime Runtime, int Purpose)  throws Exception
	{
		return m_vval;	
	}
	
	public void setValue(Object value)
	{
		m_vval = value;
	}
	
	public Object getValue()
	{
		return m_vval;	
	}
	
	/**
	 * Compares the wrapped value with the argument itself, not with another variant's content: a
	 * variant holding Integer 5 equals Integer 5 but not another VbsVariant holding 5. Two nulls
	 * count as equal.
	 */
	public boolean equals(Object value)
	{
		return (m_vval==null)?(value==null):m_vval.equals(value);
	}
}
