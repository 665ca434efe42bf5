package xone.scripting.vbscript;

import xone.interfaces.IScriptRuntime;

public class EvaluateContext{
	private VbsArrayFunctionMethod m_owner;
	
	public EvaluateContext(VbsArrayFunctionMethod Owner){
		m_owner = Owner;
	}
	
	/**
	 * Returns zero when there is no owner.
	 */
	int GetRequiredParams(){
		return m_owner == null ? 0 : m_owner.GetParamsCount();
	}
	
	void AddParam(Object Param){
		// Each new parameter goes to the front, so parameters must be added from last to first.
		m_owner.InsertEvalParams(Param);
	}
	
	public Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception{
		return m_owner.Evaluate(Runtime, Purpose);
	}
	
	/**
	 * Set the host object when the owner is a VbsMethodExp.
	 * 
	 * @param HostObject
	 *            The object for the VbsMethodExp.
	 */
	public void SetObject(ExpressionItem HostObject)
	{
		// Only VbsMethodExp owners take a host object. For any other owner this call does nothing.
		if(m_owner instanceof VbsMethodExp){
			VbsMethodExp tmp = (VbsMethodExp)m_owner;
			tmp.SetObject(HostObject);    
		}
	}
}
