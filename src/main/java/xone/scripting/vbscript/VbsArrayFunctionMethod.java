package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.IArrayEvaluator;
import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.IVariable;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Function, method or array access with expressions as parameters
 */
public class VbsArrayFunctionMethod extends ExpressionItem {
	protected String m_name;
	protected int m_nParams;
	/**
	 * Set at the start of Evaluate.
	 */
	protected boolean m_bIsEvaluating;
	/**
	 * Parameter expressions as parsed.
	 */
	protected Vector<ExpressionItem> m_expParams;
	/**
	 * Parameters ready for evaluation. They are filled by InsertEvalParams, or copied from
	 * m_expParams inside Evaluate.
	 */
	protected Vector<Object> m_evalParams;

	/**
	 * Constructor. 
	 * 
	 * @param Name Name of the method
	 * @param ParamsCount
	 *            Count of parameters
	 * @param CodeLine
	 *            The code line where the method appears.
	 */	
	public VbsArrayFunctionMethod(String Name, int ParamsCount, int CodeLine){
		super(CodeLine);
		m_name = Name;
		m_nParams = ParamsCount;
		m_bIsEvaluating = false;
		m_expParams = new Vector<ExpressionItem>();
		m_evalParams = new Vector<Object>();
	}
	
	/**
	 * Takes the name and parameter count from the function declaration.
	 */
	public VbsArrayFunctionMethod(VbsFunctionSub Function, int CodeLine){
		super(CodeLine);
		m_name = Function.GetName();
		m_nParams = Function.GetParamsCount();
		m_bIsEvaluating = false;
		m_expParams = new Vector<ExpressionItem>();
		m_evalParams = new Vector<Object>();
	}
	
	/**
	 * Get the count of parameters.
	 * 
	 * @return The count of required parameters
	 */
	public int GetParamsCount() {
		return m_nParams;
	}
	
	/**
	 * Insert an object at the front of the evaluation parameters.
	 * 
	 * @param x
	 *            The object to be added.
	 */
	public void InsertEvalParams(Object x){
		// Each call inserts at index 0, so repeated calls reverse the order: adding a and then b
		// gives [b, a].
		this.m_evalParams.insertElementAt(x, 0);
	}
	
	/**
	 * Clear the parameters list.
	 */
	public void ClearEvalP() {
		this.m_evalParams.removeAllElements();
	}
	
	@Override
	public void Dump(int TabCount) {
		String strLeader = GenerateLeader(TabCount);

		String strLog = strLeader + "CVbsArrayFunctionMethod<" + hashCode() + "> "
				+ "Name:" + m_name + " Params: \r\n" + m_nParams;

		System.out.print(strLog);

		// Input parameters waiting evaluate
		if (m_expParams.size() > 0) {
			String str = strLeader + "\texpParams:\r\n";
			System.out.print(str);

			for (int i = 0; i < m_expParams.size(); i++) {
				ExpressionItem item = m_expParams.elementAt(i);
				
				item.Dump(TabCount + 2);
			}
		}
		
		if (m_evalParams.size() > 0) {
			String str = strLeader + "\tevalParams:\r\n";
			System.out.print(str);

			for (int i = 0; i < m_evalParams.size(); i++) {
				ExpressionItem item = (ExpressionItem) (m_evalParams.elementAt(i));
				item.Dump(TabCount + 2);
			}
		
		}
	}

	@Override
	public Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception {
		Object result = null;
		IRuntimeObject item = null;
		String strName = m_name;
		boolean bIsProperty = false;

		m_bIsEvaluating = true;

		// Chech if need pop up the parameters.
		if ((m_nParams > 0) && (m_expParams.size() == m_nParams)
				&& (m_evalParams.size() != m_nParams)) {
			m_evalParams.clear();

			for (int i = 0; i < m_expParams.size(); i++) {
				ExpressionItem ti = m_expParams.elementAt(i);
				m_evalParams.add(ti);
			}
		}

		// When the counts differ, nothing is looked up and the result stays null.
		if (m_evalParams.size() == m_nParams) {
			// Get the runtime item.
			item = Runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
			String strTmpName = strName;

			if (item == null) {
				m_bIsEvaluating = false;
				String sb = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL"
						, "VBS Runtime Error. Unknown symbol '{0}'");
				sb = sb.replace("{0}", strName);
				throw new XoneScriptException(sb, -1, getCodeLine());
			}
			
			/*
			 * Check if the current item is Variable instance.
			 */
			if(item instanceof IVariable){
				IVariable var = (IVariable)item;
				
				/*
				 * Check if the current Variable is Array.
				 */
				if(var.IsArray()){
					// An array must be indexed with exactly one subscript per dimension.
					if(var.GetDimensions().length != m_nParams){
						m_bIsEvaluating = false;
						String sb = Runtime.GetMessage("SYS_MSG_VBS_INDEXNUMBER"
								, "VBS Runtime Error. Invalid number of subscripts for symbol '{0}'");
						sb = sb.replace("{0}", strName);
						throw new XoneScriptException(sb, -1, getCodeLine());
					}
					/*
					 * Get all subscripts out.
					 */					
					int[] idx = new int[ m_nParams ];
					for(int i = 0; i < m_evalParams.size(); i ++){
						Object tmpVal = ((ExpressionItem)m_evalParams.elementAt(i)).Evaluate(Runtime, Purpose);
						// Variables used as subscripts are read through to their value. A null
						// value ends evaluation with null rather than an error.
						if(tmpVal instanceof IRuntimeObject){
							if((tmpVal instanceof IReadable)){
								tmpVal = ((IReadable)tmpVal).getValue();
								
								if(tmpVal == null){
									this.m_bIsEvaluating = false;
									return null;
								}
							}
						}			
						
						idx[i] = NumberUtils.SafeToInt(tmpVal);
					}
					
					IArrayEvaluator evaluator = var.GetEvaluator(idx);
					/*
					 * Check if the expected purpose has already reached.
					 */
					if(Purpose == 1){
						m_bIsEvaluating = false;
						return evaluator;
					}else if(Purpose == 0){
						m_bIsEvaluating = false;
						return evaluator.getValue();
					}
				}
			}
			
			IRuntimeObject tmpHost = item;
			strName = m_name;
			// Resolves the host and the member name. With no type info, it follows the default
			// method. When the member rejects m_nParams arguments, it reads the item's value and
			// retries on that object's default method.
			do {
				IRuntimeTypeInfo ti = tmpHost.GetTypeInfo(strName);
				if (ti == null) {
					String str = tmpHost.getDefaultMethod();

					if (!StringUtils.IsEmptyString(str)) {
						// The name comparison stops the loop from following the same default
						// method repeatedly. On a repeat, the previous name is restored.
						if (!strName.equals(str)) {
							strTmpName = strName;
							strName = str;
							continue;
						} else {
							strName = strTmpName;
						}
					}
					
					break;
				}
				
				if(ti.getType() == RuntimeTypeInfoType.RTTI_PROPERTY){
					bIsProperty = true;
				}else{
					bIsProperty = false;
				}
				
				if (!ti.SupportsParamCount(m_nParams)) {
					/*
					 * Fall back to the item's value and continue with its default method.
					 */
					if(tmpHost instanceof IReadable){
						Object tmp = ((IReadable)tmpHost).getValue();
						if(tmp == null){
							m_bIsEvaluating = false;
							return null;
						}
						
						if(tmp instanceof IRuntimeObject){
							tmpHost = (IRuntimeObject)tmp;
							strName = tmpHost.getDefaultMethod();
							
							if(StringUtils.IsEmptyString(strName)){
								String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATE"
										, "VBS Runtime Error. Cannot evaluate symbol '{0}'");
								sb = sb.replace("{0}", m_name);
								m_bIsEvaluating = false;
								throw new XoneScriptException(sb, -1, getCodeLine());
							}							
						}else{
							// A value that is not a runtime object ends the lookup and is returned
							// as is.
							result = tmp;
							break;
						}						
					}else{
						String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATE"
								, "VBS Runtime Error. Cannot evaluate symbol '{0}'");
						sb = sb.replace("{0}", strName);
						m_bIsEvaluating = false;
						throw new XoneScriptException(sb, -1, getCodeLine());
					}
				}else{
					item = tmpHost;
					strName = item.getDefaultMethod();
					break;
				}
			} while (true);
			
			// Only a value read through the item returns early. Otherwise the member is invoked
			// below.
			if(result != null){
				m_bIsEvaluating = false;
				return result;
			}			
			Object[] fp = null;
			
			// Parameters are evaluated again here, separately from the subscript pass. A variable
			// argument whose value is null ends evaluation with null.
			if(m_evalParams.size() > 0){
				fp = new Object[m_evalParams.size()];
				for(int i = 0; i < m_evalParams.size(); i ++){
					Object obj = ((ExpressionItem)m_evalParams.elementAt(i)).Evaluate(Runtime, Purpose);
					if(obj instanceof IRuntimeObject){
						if((obj instanceof IReadable)){
							obj = ((IReadable)obj).getValue();
							
							if(obj == null){
								this.m_bIsEvaluating = false;
								return null;
							}
						}
					}			
					
					fp[i] = obj;
				}
			}
			
			// Purpose 0 invokes the member. Other purposes only fetch a property manager, and
			// non-property members leave the result null.
			if(Purpose == 0){
				result = item.Invoke(strName, 2, fp);
			}else{
				if(bIsProperty){
					result = item.GetPropertyManager(strName, fp);
				}
			}
			
			// A readable result that is not an array is unwrapped to its value. Array variables
			// are returned as they are, so they can still be indexed.
			if(result != null && result instanceof IRuntimeObject && Purpose == 0){
				if(result instanceof IReadable){
					boolean bIsArray = false;
					if(result instanceof IVariable){
						bIsArray = ((IVariable)result).IsArray();
					}				
					if(!bIsArray){						
						result = ((IReadable)result).getValue();
						if (result == null) {
							this.m_bIsEvaluating = false;
							return null;
						}		
					}					
				}	
			}
		}
		

		m_bIsEvaluating = false;

		return result;
	}

	/**
	 * Create an EvaluateContext for it to be evaluated.
	 * 
	 * @return An instance of EvaluateContext
	 */
	public EvaluateContext CreateEvalContext() {
		// The context gets a fresh node with the same name, count and line but no parameters, so
		// inserting parameters leaves this node untouched.
		return new EvaluateContext(new VbsArrayFunctionMethod(this.GetName(), this.GetParamsCount(), this.getCodeLine()));
	}
	
	/**
	 * Get the Name of the current method.
	 */
	public String GetName() {
		return m_name;
	}

	/**
	 * Set the name of the current method.
	 * 
	 * @param value
	 *            The name to be set.
	 */
	public void SetName(String value) {
		m_name = value;
	}
	
	/**
	 * Append the parameters.
	 * 
	 * @param Source
	 *            The ExpressionItems to be added.
	 */
	public void Add(Vector<ExpressionItem> Source) {
		for (int i = 0; i < Source.size(); i++) {
			ExpressionItem item = Source.elementAt(i);
			m_expParams.addElement(item);
		}
	}

	/**
	 * Append the parameter.
	 * 
	 * @param Item
	 *            The ExpressionItem to be added.
	 */
	public void Add(ExpressionItem Item) {
		m_expParams.addElement(Item);
	}
	
	/**
	 * @return Returns the m_expParams.
	 */
	public Vector<ExpressionItem> GetExpParams() {
		return m_expParams;
	}
	
	/**
	 * @return Returns the m_evalParams.
	 */
	public Vector<Object> GetEvalParams() {
		return m_evalParams;
	}

	/**
	 * @return Returns the m_bIsEvaluating.
	 */
	public boolean IsEvaluating() {
		return m_bIsEvaluating;
	}
}
