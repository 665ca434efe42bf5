/*
 * A VbsMethod that can be built as a copy of another, taking its name, count, host expression,
 * code line and parameter list.
 */
package xone.scripting.vbscript;

public class VbsMethodDefault extends VbsMethod {
	
	public VbsMethodDefault(final String Name,final int ParamCount, ExpressionItem HostObject, final int CodeLine) {
		super(Name,ParamCount,HostObject,CodeLine);
	}

	public VbsMethodDefault(VbsMethod Source ) {
		super(Source.GetName(),Source.GetParamsCount(),Source.GetHostObject(),Source.getCodeLine());
		CopyExpParams(Source.GetExpParams());
	}
//----------------------------------------------------------------------------   
}
