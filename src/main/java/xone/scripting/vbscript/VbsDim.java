/*
 * Executes a Dim statement, declaring each listed variable in order in the runtime. A name that is
 * already visible and owned by the current scope is an error, while a name owned by another scope
 * does not block the declaration. Array declarations pass their sizes as an int array; scalars and
 * arrays without sizes pass null. Declarations happen one at a time, so a failure on a later name
 * leaves the earlier ones declared.
 */
package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;

public class VbsDim extends ExecuteItem
{

	protected Vector<VbsVar> m_vars;

	public VbsDim(int CodeLine)
	{
		super(CodeLine);
		m_vars = new Vector<VbsVar>();
	}

	void AddVar(VbsVar Variable)
	{
		m_vars.addElement(Variable);
	}

	public void Dump(int TabCount)
	{
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "CVbsDim<" + hashCode() + ">" + "\r\n";
		System.out.print(strLog);

		if (m_vars.size() > 0)
		{
			String varsLabel = strLeader + "\tVars:" + "\r\n";
			System.out.print(varsLabel);
			for (int i = 0; i < m_vars.size(); i++)
			{
				VbsVar var = m_vars.elementAt(i);
				var.Dump(TabCount + 2);
			}

		}
	}

	public void Execute(IScriptRuntime Runtime) throws Exception
	{
		for (int i = 0; i < m_vars.size(); i++)
		{
			VbsVar declared = m_vars.elementAt(i);

			IRuntimeObject variable = Runtime.GetNamedItem(declared.GetName(), ItemPurpose.ITEM_PURPOSE_EVAL);
			// Compares scopes rather than existence alone, so only a second Dim in the same scope
			// is rejected.
			if (variable != null && variable.getScope().equals(Runtime.getCurrentScope()))
			{
				String message = Runtime.GetMessage("SYS_MSG_VBS_ALREADYDECLARED", "VBS Runtime Error. Variable '{0}' is already declared.");
				message = message.replace("{0}", declared.GetName());
				throw new XoneScriptException(message, -1, getCodeLine());
			}

			int[] dimensions = null;
			if (declared instanceof VbsDefArray && ((VbsDefArray) declared).getDimensions() != null)
			{
				VbsDefArray arrayVar = (VbsDefArray) declared;
				dimensions = new int[arrayVar.getDimensions().length];
				for (int j = 0; j < dimensions.length; j++)
				{
					// Unboxes each size; for example, sizes [3, 5] become int[]{3, 5}.
					dimensions[j] = (int) arrayVar.getDimensions()[j];
				}
			}
			Runtime.AddVariable(declared.GetName(), dimensions);
		}
	}
}
