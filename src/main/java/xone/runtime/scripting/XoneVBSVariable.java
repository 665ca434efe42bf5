/*
 * Represents one script variable that holds either a single value in m_value or, when dimensions
 * are present, an array stored as nested Vectors with one level per dimension. An array variable
 * returns itself from getValue, so callers reach its elements through getValue(int[]),
 * AssignValue(Object, int[]) or an XoneVbsArrayEvaluator. Each of these goes through GetDataRow to
 * reach the innermost row. Rows are created only when first touched and are sized from the
 * matching entry of m_dimensions, so unset elements read as null.
 */
package xone.runtime.scripting;

import java.util.Vector;

import xone.interfaces.IArrayEvaluator;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.IVariable;
import xone.interfaces.RuntimeTypeInfoType;
import xone.scripting.vbscript.XoneScriptException;

public class XoneVBSVariable extends XoneVBSItem implements IVariable {
	/**
	 * The underlying array
	 */
	protected Vector<Object> m_array;
	protected XoneVBSTypeInfoHolder m_typeinfo;
	
	public XoneVBSVariable(String VarName, int[] Dimensions, IScriptRuntime Executor){
		super(VarName, null, Executor);
		// A null Dimensions makes a scalar variable; otherwise the sizes are copied, so later
		// changes to the caller's array do not alter this variable.
		if(Dimensions != null){
			m_dimensions = new int[Dimensions.length];
			for(int i = 0; i < Dimensions.length; i ++){
				m_dimensions[i] = Dimensions[i];
			}
		}
	}
	
	/**
	 * The value of the current variable.
	 */
	protected Object m_value;
	
	/**
	 * Get the current value of the VBS Variable, or the variable itself when it is an array.
	 */
	public Object getValue() throws Exception {
		if(m_dimensions == null){
			return m_value;
		}else{
			return this;
		}
	}
	
	/**
	 * Assign a value to the VBS variable.
	 * @param Value The value to assign.
	 */
	public void AssignValue(Object Value) throws Exception {
		if(m_dimensions != null){
			throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_VARNOTARRAY"
					, "VBS Runtime Error. Variable is not an array."), -1, m_runtime.getCurrentCodeLine());
		}
		
		boolean bAssigned = false;
		if(Value instanceof IVariable){
			IVariable ivr = (IVariable)Value;
			// For an array source, this keeps the dimensions array and contents vector the source
			// returns instead of a scalar value, and from then on IsArray reports true.
			if(ivr.IsArray()){
				m_dimensions = ivr.GetDimensions();
				m_array = ivr.GetContents();
				bAssigned = true;
			}
		}
		if(!bAssigned){
			m_value = Value;
		}
	}
	
	protected int[] m_dimensions;

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		// The same holder is returned whatever ElementName is asked for, and it always reports a
		// property.
		if(this.m_typeinfo != null){
			return m_typeinfo;
		}
		
		m_typeinfo = new XoneVBSTypeInfoHolder(this.getName(), RuntimeTypeInfoType.RTTI_PROPERTY);
		
		return m_typeinfo;
	}

	@Override
	public Object GetPropertyManager(String PropertyName,
			Object[] PropertyParams) throws XoneScriptException {
		throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_VARNOPROPERTIES"
				, "VBS Runtime Error. Variables have no properties."), -1, m_runtime.getCurrentCodeLine());
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception {
		return m_value;
	}

	@Override
	public Object getValue(int[] IndexList) throws Exception {
		// The subscript count must equal the dimension count, because GetDataRow and the check
		// below index m_dimensions by position.
		if(IndexList.length != m_dimensions.length){
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE"
					, "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", this.m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
		
		Vector<Object> row = this.GetDataRow(IndexList);
		
		int idx = IndexList[IndexList.length - 1];
		// Example: sizes {3, 4} and indexes {2, 5} pass GetDataRow, which creates row 2 with four
		// null slots, then fail here because 5 is not below 4.
		if((idx < 0) || (idx >= m_dimensions[m_dimensions.length - 1])){
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE"
					, "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", this.m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
		
		return row.elementAt(idx);
	}
	
	public void AssignValue(Object Value, int[] IndexList) throws Exception{
		if(IndexList.length != m_dimensions.length){
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE"
					, "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", this.m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
		
		Vector<Object> row = this.GetDataRow(IndexList);
		
		int idx = IndexList[IndexList.length - 1];
		if((idx < 0) || (idx >= m_dimensions[m_dimensions.length - 1])){
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE"
					, "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", this.m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
		
		row.set(idx, Value);
	}
	
	private Vector<Object> GetDataRow(int[] IndexList) throws Exception{
		// setSize is needed because a Vector's capacity alone holds no slots; without it,
		// elementAt and set would fail on every index.
		if(this.m_array == null){
			m_array = new Vector<Object>(this.m_dimensions[0]);
			m_array.setSize(m_dimensions[0]);
		}
		Vector<Object> row = this.m_array;
		
		// Walks every index except the last, going one level deeper per index; for a
		// one-dimensional variable the loop does not run and the outermost row is returned.
		for(int i = 0; i < IndexList.length - 1; i ++){
			int idx = IndexList[i];
			
			if(idx < 0 || idx >= m_dimensions[i]){
				String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE"
						, "VBS Runtime Error. Subscript out of range for '{0}'");
				sb = sb.replace("{0}", this.m_strName);
				throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
			}
			
			Object o = row.elementAt(idx);
			@SuppressWarnings("unchecked")
			Vector<Object> r = (Vector<Object>)o;
			
			// A null slot means this row has not been reached before; the new row takes the size
			// of the next dimension and is stored so later accesses reuse it.
			if(r == null){
				// The new row is indexed by the next subscript
				r = new Vector<Object>(this.m_dimensions[i + 1]);
				r.setSize(m_dimensions[i + 1]);
				row.set(idx, r);
			}
			
			row = r;
		}
		
		return row;
	}

	@Override
	public int[] GetDimensions() throws Exception {
		return this.m_dimensions;
	}

	@Override
	public boolean IsArray() {
		return m_dimensions != null;
	}

	@Override
	public IArrayEvaluator GetEvaluator(int[] IndexList) throws Exception {
		if(!this.IsArray()){
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_VARNOTARRAY_01"
					, "VBS Runtime Error. Symbol '{0}' is not an array.");
			sb = sb.replace("{0}", this.m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
		// The evaluator keeps its own copy of the indexes and reads or writes through this
		// variable on each use.
		return new XoneVbsArrayEvaluator(this, IndexList);
	}

	@Override
	public Vector<Object> GetContents() {
		return this.m_array;
	}

}
