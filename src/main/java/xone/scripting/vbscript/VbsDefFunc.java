/*
 * Function definition node; all of its behaviour comes from VbsDefFuncSub.
 */
package xone.scripting.vbscript;

public class VbsDefFunc extends VbsDefFuncSub
{
	public VbsDefFunc(String Name, int CodeLine)
	{
		super(Name, CodeLine);
	}
}
