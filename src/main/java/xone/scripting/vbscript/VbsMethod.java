/*
 * A call on an explicit host expression, built either from a parsed function-style call plus its
 * host or from a name and count with the parameters added later. SetObject can replace the host
 * after construction.
 */
package xone.scripting.vbscript;

public class VbsMethod extends VbsFunctionSubMethod {

	public VbsMethod(VbsArrayFunctionMethod Function, ExpressionItem HostObject, final int CodeLine) {
		super(Function.GetName(),Function.GetParamsCount(),CodeLine);
		m_host = HostObject;
		CopyExpParams(Function.GetExpParams());
	}

	public VbsMethod(final String Name,final int ParamCount, ExpressionItem HostObject, final int CodeLine) {
		super(Name,ParamCount,CodeLine);
		m_host = HostObject;
	}
	//----------------------------------------------------------------------------   
	void SetObject(ExpressionItem Host) {
		m_host = Host;
	}

	//----------------------------------------------------------------------------   
	ExpressionItem GetHostObject() {
		return m_host;
	}

//----------------------------------------------------------------------------   
}
