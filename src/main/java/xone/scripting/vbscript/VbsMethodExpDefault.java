/*
 * Adds no behaviour to VbsMethodExp; the copying constructor also sets codeLine again from the
 * source function.
 */
package xone.scripting.vbscript;

public class VbsMethodExpDefault extends VbsMethodExp
{
	public VbsMethodExpDefault(String Name, int ParamsCount, ExpressionItem HostObject, int CodeLine)
	{
		super(Name,ParamsCount, HostObject, CodeLine);
	}
	
	public VbsMethodExpDefault(VbsArrayFunctionMethod Function, ExpressionItem HostObject)
	{
		super(Function, HostObject);
		codeLine = Function.getCodeLine();
	}
}
