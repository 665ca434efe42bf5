/*
 * Sub definition node; all of its behaviour comes from VbsDefFuncSub.
 */
package xone.scripting.vbscript;

public class VbsDefSub extends VbsDefFuncSub
{

	public VbsDefSub(String Name, int CodeLine)
	{
		super(Name, CodeLine);
	}
}
