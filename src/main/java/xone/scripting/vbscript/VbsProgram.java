/*
 * A VbsScript under its own type; the constructor only forwards the name and line.
 */
package xone.scripting.vbscript;

public class VbsProgram extends VbsScript
{
	public VbsProgram(String Name, int CodeLine)
	{
		super(Name,CodeLine);
	}
}
