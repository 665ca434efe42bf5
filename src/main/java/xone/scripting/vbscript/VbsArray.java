/*
 * Array access node that adds nothing to VbsArrayFunctionMethod.
 */
package xone.scripting.vbscript;

public class VbsArray extends VbsArrayFunctionMethod 
{
	public VbsArray( String Name, int ParamsCount, int CodeLine ) {
		super(Name, ParamsCount, CodeLine);
	}
}
