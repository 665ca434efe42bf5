/*
 * Runs a script call statement by name: it finds the object to call on, evaluates the argument
 * expressions and invokes the named member on that object, keeping no result. The host comes from
 * a host expression that subclasses set or, when none is set, from a runtime lookup of the name
 * itself. Parameter expressions are collected with Add or CopyExpParams before Execute runs, and
 * Dump prints the tree for debugging.
 */
package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;

public class VbsFunctionSubMethod extends ExecuteItem {
	protected String              m_name;
	/**
	 * Number of arguments Execute evaluates; m_expParams must hold at least this many expressions
	 * or elementAt throws.
	 */
	protected int                 m_nParams;
	/**
	 * Expression that yields the target object; null here means the name is looked up as a global
	 * item at run time.
	 */
	protected ExpressionItem      m_host;
	protected Vector<ExpressionItem> m_expParams;

	//-----------------------------------------------------------------------------------
	public VbsFunctionSubMethod(final String Name ,final int ParamCount ,final int CodeLine) {
		super(CodeLine);
		m_name = Name;
		m_nParams = ParamCount;
		m_host = null;
		m_expParams = new Vector<ExpressionItem>();
	}
	//-----------------------------------------------------------------------------------
	public void Add(Vector<ExpressionItem> Source ) {
		for (int i = 0; i < Source.size(); i++){
			m_expParams.addElement(Source.elementAt(i));
		}
	}
	//-----------------------------------------------------------------------------------
	int GetParamsCount(){
		return m_nParams;
	}
	//-----------------------------------------------------------------------------------
	String GetName() {
		return m_name;
	}
	//-----------------------------------------------------------------------------------
	void SetName(String value){
		m_name = value;
	}
	//-----------------------------------------------------------------------------------
	void CopyExpParams(Vector<ExpressionItem> Source){
		// Unlike Add, clears first, so the list ends up matching Source exactly.
		m_expParams.removeAllElements();
		for (int i = 0; i < Source.size(); i++){
			m_expParams.addElement(Source.elementAt(i));
		}
	}
	//-----------------------------------------------------------------------------------
	Vector<ExpressionItem> GetExpParams() {
		return m_expParams;
	}
	//-----------------------------------------------------------------------------------
	public void Dump(final int TabCount) {
		// Prints one header line, then the host and parameter sub-trees at TabCount+2 under
		// labelled sections, all to standard output.
		String strLeader = GenerateLeader(TabCount);
		String strLog = strLeader + "VbsFunctionSubMethod<" + hashCode() + "> Name: "
		+ m_name + "  Params: " + m_nParams + "\r\n";
		System.out.print(strLog);
	
		if (m_host != null) {
			String strSection = strLeader + "\tHost:\r\n";
			System.out.print(strSection);
			m_host.Dump(TabCount+2);
		}
		if (m_expParams.size() > 0) {
			String strSection = strLeader+"\texpParams:\r\n";
			System.out.print(strSection);
			for (int i = 0 ;i < m_expParams.size(); i++){
				final ExpressionItem item = m_expParams.elementAt(i);
				item.Dump(TabCount+2);
			}
		} 
	}
	//-----------------------------------------------------------------------------------
	public void Execute(final IScriptRuntime Runtime) throws Exception {
		IRuntimeObject host = null;
	
		if (m_host != null) {
			// The host expression must evaluate to a runtime object; anything else, including
			// null, is reported as an undefined member named m_name.
			Object item = m_host.Evaluate(Runtime,0);
			if (!(item instanceof IRuntimeObject)) {
				// Must fail: no host
				String message = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD",
					"VBS Runtime Error. Undefined Method/Function/Property '{0}'");
				message= message.replace("{0}", m_name);
				Runtime.RegisterError(-1,message);
				throw new XoneScriptException(message, -1, Runtime.getCurrentCodeLine());
			}
			if (item instanceof IRuntimeObject){
				host = (IRuntimeObject)item;
				// A property manager wraps a value; if that value is itself a runtime object the
				// call goes to it instead, unwrapped only one level.
				if (host instanceof IRuntimePropertyManager){
					IRuntimePropertyManager pm = (IRuntimePropertyManager)host;
					item = pm.getValue();
					if (item instanceof IRuntimeObject){
						host = (IRuntimeObject)item;
					}
				}
			}
		} else {
			// If not, locate name hoping for a global method or property
			host = Runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
			// With no host expression the name itself is resolved through the runtime, and a null
			// result raises the same undefined-member error.
			if (host == null) {
				// Must fail: wrong or undefined name
				String message = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD",
				"VBS Runtime Error. Undefined Method/Function/Property '{0}'");
				message= message.replace("{0}", m_name);
				Runtime.RegisterError(-1,message);
				throw new XoneScriptException(message, -1, Runtime.getCurrentCodeLine());
			}
		}
		// Stays null when m_nParams is zero, so Invoke then receives a null argument array rather
		// than an empty one.
		Object[] params = null;
	
		if (m_nParams > 0) {
			// complete params with real values
			params = new Object[m_nParams];
			// Arguments are evaluated left to right, each once, before the call; an exception from
			// any of them stops the call.
			for (int i = 0; i < m_nParams; i++) {
				params[i]=m_expParams.elementAt(i).Evaluate(Runtime,0);
			}
		}
		// The value returned by Invoke is not kept.
		host.Invoke(m_name, 0, params);
	}
//----------------------------------------------------------------------------   
}
