/*
 * Stands for one element of an array variable: it stores a copy of the subscripts and forwards
 * reads and writes to the host's getValue(int[]) and AssignValue(Object, int[]), so it can be
 * handed out as an assignable target. Calls not about element access return null, an empty name or
 * false.
 */
package xone.runtime.scripting;

import java.util.Vector;

import xone.interfaces.IArrayEvaluator;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IVariable;
import xone.scripting.vbscript.XoneScriptException;

public class XoneVbsArrayEvaluator implements IArrayEvaluator, IRuntimeObject, IVariable {
	protected IVariable m_host;
	protected int[] m_indexes;
	
	public XoneVbsArrayEvaluator(IVariable Variable, int[] Indexes){
		m_host = Variable;
		// Copying keeps the caller's array from changing which element this evaluator addresses.
		m_indexes = new int[Indexes.length];
		for(int i = 0; i < m_indexes.length; i ++){
			m_indexes[i] = Indexes[i];
		}
	}

	@Override
	public void AssignValue(Object Value) throws Exception {
		m_host.AssignValue(Value, m_indexes);
	}

	@Override
	public Object getValue() throws Exception {
		return m_host.getValue(m_indexes);
	}

	@Override
	public Object GetPropertyManager(String PropertyName,
			Object[] PropertyParams) throws XoneScriptException {
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		return null;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception {
		return null;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return m_host.getName();
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}

	@Override
	public int[] GetDimensions() throws Exception {
		return m_host.GetDimensions();
	}

	@Override
	public IArrayEvaluator GetEvaluator(int[] IndexList)
			throws Exception {
		// Ignores IndexList and returns the same evaluator.
		return this;
	}

	@Override
	public boolean IsArray() {
		return false;
	}

	@Override
	public Object getValue(int[] IndexList) throws Exception {
		// Overwrites the stored subscripts before reading, so IndexList needs at least as many
		// entries as the constructor got, and later getValue() calls use the new element.
		for(int i = 0; i < m_indexes.length; i ++){
			m_indexes[i] = IndexList[i];
		}
		return this.getValue();
	}

	@Override
	public void AssignValue(Object Value, int[] IndexList)
			throws Exception {
		for(int i = 0; i < m_indexes.length; i ++){
			m_indexes[i] = IndexList[i];
		}
		this.AssignValue(Value);
	}

	@Override
	public Vector<Object> GetContents() throws XoneScriptException {
		return m_host.GetContents();
	}

}
