/*
 * Variable reference expression: it finds the variable by name in the runtime and yields its
 * current value.
 */
package xone.scripting.vbscript;

import xone.interfaces.IReadable;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;

public class VbsVar extends ExpressionItem
{
	protected String m_name;

	public VbsVar(int Dimensions, String Name,int CodeLine)
	{
		super(CodeLine);
		m_name = Name;
	}

	public VbsVar(String Name,int CodeLine)
	{
		super(CodeLine);
		m_name = Name;
	}

	public void Dump(int TabCount) 
	{
		String strLeader;
		String strLog;
		
		strLeader = GenerateLeader(TabCount);
		strLog = strLeader + "VbsVar<" + hashCode() + ">"  + " Name: " + GetName() + "\r\n";
		System.out.print(strLog);
	}	
	
	public Object Evaluate(IScriptRuntime Runtime, int Purpose)  throws Exception
	{
		Object result;
		
		// A missing name yields null. A readable item yields its value, with one VbsVariant layer
		// removed. Any other item is returned as the runtime object itself.
		result = Runtime.GetNamedItem(GetName(),ItemPurpose.ITEM_PURPOSE_EVAL);
		if (result==null)
			result=null;
		else if (result instanceof IReadable)
		{
			IReadable gv = (IReadable)result;
			result = gv.getValue();
			
			if (result instanceof VbsVariant)
				result = ((VbsVariant)result).getValue();
		}			
		
		return result;
	}
	
	public String GetName()
	{
		return m_name;
	}
	
	public void setName(String value)
	{
		m_name = value;	
	}
}
