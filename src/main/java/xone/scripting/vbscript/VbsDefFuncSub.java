/*
 * Shared base for function and sub definitions: a named script whose body is a VbsFunctionBlock.
 * An optional source filename, when set, is logged on entry before execution is delegated to
 * VbsScript.
 */
package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IScriptRuntime;
import xone.utils.StringUtils;

public class VbsDefFuncSub extends VbsScript
{
	protected String m_strFileName;
	protected String m_name;

	public VbsDefFuncSub(String Name, int CodeLine)
	{
		super(Name, CodeLine);
		m_name = Name;
		// The body is a VbsFunctionBlock created at the definition's own code line.
		m_block = new VbsFunctionBlock(CodeLine);
	}

	void SetFunctions(Vector<ExecuteItem> Functions)
	{
		// Replaces rather than appends, so after repeated calls only the latest list remains.
		m_functions.removeAllElements();
		for (int i = 0; i < Functions.size(); i++)
		{
			m_functions.addElement(Functions.elementAt(i));
		}
	}

	public String getName()
	{
		return m_name;
	}

	void setName(String Name)
	{
		m_name = Name;
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		if (!StringUtils.IsEmptyString(getFilename()))
		{
			System.out.println("Entering function '" + getName() + "'\t\tFilename: " + getFilename() + "\n");
		}

		super.Execute(Runtime);
	}

	public String getFilename()
	{
		return m_strFileName;
	}

	public void setFileName(String value)
	{
		m_strFileName = value;
	}
}
