/*
 * Holds a script's variable declarations, function definitions and body statements, each filled
 * through the Add methods in parse order. Execute runs only the body block, printing a console
 * message on entry and exit whenever the module has a name. Dump prints the functions, then the
 * block, as an indented tree.
 */
package xone.scripting.vbscript;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IScriptRuntime;
import xone.utils.StringUtils;

// Encapsulates a VbsScript. A script has the following elements:
//	- Variables.
//	- Functions and subroutines.
//	- List of commands. The code lines.
public class VbsScript extends ExecuteItem
{
	/**
	 * Body statements in the order AddBody received them; subclasses may replace it with another
	 * block type.
	 */
	protected VbsBlock m_block;
	protected Vector<ExpressionItem> m_variables;
	/**
	 * Dump casts every entry to VbsDefFuncSub, so any other ExecuteItem added through AddFunctions
	 * makes Dump fail.
	 */
	protected Vector<ExecuteItem> m_functions;
	protected String m_strName;
	
	public VbsScript(String Name, int CodeLine)
	{
		super(CodeLine);
		m_block = new VbsBlock(CodeLine);
		m_variables = new Vector<ExpressionItem>();
		m_functions = new Vector<ExecuteItem>();
		m_strName = Name;
		
		// An empty or null name falls back to the module name of m_owner.
		if (StringUtils.IsEmptyString(m_strName))
			m_strName = m_owner.getModuleName();
	}
	
	public void AddVar(String Name, int CodeLine)
	{
		m_variables.addElement(new VbsVar(Name,CodeLine));
	}
	
	public void AddVar(VbsVar Var)
	{
		m_variables.addElement(Var);
	}
	
	public void AddVars(Vector<ExpressionItem> List)
	{
		for(int i = 0; i<List.size(); i++)
			m_variables.addElement(List.elementAt(i));
	}
	
	public Vector<ExpressionItem> getVariables()
	{
		return m_variables;
	}
	
	public Vector<ExecuteItem> getFunctions()
	{
		return m_functions;
	}
	
	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		// Console tracing only; the block runs whether or not a name is set.
		if (m_strName!=null)
			System.out.println(String.format("Entrada al modulo: %s",m_strName));
		m_block.Execute(Runtime);
		if (m_strName!=null)
			System.out.println(String.format("Salida del m—dulo: %s",m_strName));
	}

	public void Dump(int TabCount) 
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsScript<" + hashCode() + ">\r\n";
		System.out.print(strLog);

		if (m_functions.size()>0)
		{
			String strFunctions = strLeader + "\tFunctions:\r\n";
			System.out.print(strFunctions);
			for(int i=0; i<m_functions.size(); i++)
			{
				VbsDefFuncSub fn = (VbsDefFuncSub)m_functions.elementAt(i);
				fn.Dump(TabCount+2);
			}
		}
		
		if (m_block!=null)
		{
			String strBlock = strLeader + "\tBlock:\r\n";
			System.out.print(strBlock);

			m_block.Dump(TabCount+2);
		}
	}

	public void AddBody(ExecuteItem Line)
	{
		m_block.Add(Line);
	}
	
	public void AddFunctions(Hashtable<String,ExecuteItem> List)
	{
		// Hashtable key order is unspecified, so functions are appended in no guaranteed order and
		// the keys are discarded.
		Enumeration<String> e = List.keys();
		while(e.hasMoreElements())
		{
			String strKey = e.nextElement();
			m_functions.addElement(List.get(strKey));
		}
	}
	
	public void AddFunction(VbsDefFuncSub Function)
	{
		m_functions.addElement(Function);
	}
	
	public String getModuleName()
	{
		return m_strName;
	}
}
