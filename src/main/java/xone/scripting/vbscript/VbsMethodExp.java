/*
 * Evaluates a call or property access on a host object. It finds the host by evaluating m_host,
 * or, when m_host is null, by looking up the method name as a named item in the runtime. An empty
 * or default name is replaced by the host's default method. When the host's type info rejects the
 * argument count, a parameterless member is read and its result's default method receives the
 * arguments instead; otherwise E_SHOULDTRYDEFAULT is thrown. The arguments are evaluated, objects
 * among them are rejected, and the call is either invoked or turned into a property manager.
 * m_bIsEvaluating stays true only while Evaluate runs and is cleared on every exit.
 */
package xone.scripting.vbscript;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.utils.StringUtils;

public class VbsMethodExp extends VbsArrayFunctionMethod
{
	/**
	 * Expression that yields the object owning the method; null means the method name itself is
	 * resolved as a named item.
	 */
	protected ExpressionItem m_host;
	/**
	 * Only stored here: both constructors set it false and SetOwnsMethod changes it.
	 */
	protected boolean m_bOwnsMethod;
	
	public VbsMethodExp(String Name, int ParamsCount, ExpressionItem HostObject,  int CodeLine)
	{
		super(Name, ParamsCount, CodeLine);
		m_host = HostObject; 
		m_bOwnsMethod = false;
	}
	
	/**
	 * Takes name, count, line and parameter expressions from an already parsed call, so the same
	 * call can be re-targeted at HostObject.
	 */
	public VbsMethodExp(VbsArrayFunctionMethod Function, ExpressionItem HostObject)
	{
		super(Function.GetName(), Function.GetParamsCount(), Function.getCodeLine());
		CopyExpParams(Function.GetExpParams());
		m_host = HostObject;
		m_bOwnsMethod = false;
	}
	
	public void SetObject(ExpressionItem pObj)
	{
		m_host = pObj;
	}
	
	public ExpressionItem GetObject()
	{
		return m_host;
	}
	
	public void SetOwnsMethod(boolean newVal)
	{
		m_bOwnsMethod = newVal;
	}
	
	/**
	 * Replaces the current parameter list with Source's items in order; the expression objects are
	 * shared, not cloned.
	 */
	public void CopyExpParams(Vector<ExpressionItem> Source)
	{
		m_expParams.removeAllElements();
		for(int i = 0; i<Source.size(); i++)
			m_expParams.addElement(Source.elementAt(i));
	}
	
	public EvaluateContext CreateEvalContext()
	{
		// The new instance has a null host and none of this instance's parameter expressions, so
		// its Evaluate would resolve the host by name.
		return new EvaluateContext(new VbsMethodExp(m_name,m_nParams,null,codeLine));
	}

	public Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception
	{
		IRuntimeObject host=null;
		
		m_bIsEvaluating = true;
		try
		{
			// Obtains an IRuntimeObject that represents the host (or owner) of
			// the method to be called.
			if (m_host!=null)
			{
				Object item = m_host.Evaluate(Runtime, 0);
				if (item!=null)
				{
					// A property manager that is also a runtime object is replaced by its value,
					// so in a.b.c() the call goes to the object stored in b. Any result that is
					// not an IRuntimeObject leaves host null.
					if (item instanceof IRuntimeObject && item instanceof IRuntimePropertyManager)
					{
						IRuntimePropertyManager pm = (IRuntimePropertyManager)item;
						item = pm.getValue();
					}
					if (item instanceof IRuntimeObject)
						host = (IRuntimeObject)item;
				}
			}
			else
				host = Runtime.GetNamedItem(m_name,ItemPurpose.ITEM_PURPOSE_EVAL);
			
			if (host==null)
			{
				m_bIsEvaluating=false;
				throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR","VBS Runtime Error. Expression cannot be evaluated."),-1,this.getCodeLine());
			}
			
			// Both an empty name and XONE_METHOD_DEFAULT mean "call the host's default method".
			String strName = m_name;
			boolean bDefault = false;
			if (StringUtils.IsEmptyString(strName))
				bDefault=true;
			else if (strName.equals(StringUtils.XONE_METHOD_DEFAULT))
				bDefault = true;
			
			if (bDefault)
			{
				strName = host.getDefaultMethod();
				if (StringUtils.IsEmptyString(strName))
				{
					m_bIsEvaluating=false;
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR","VBS Runtime Error. Expression cannot be evaluated."),-1,this.getCodeLine());
				}
			}
			
			// Find the target method.
			// 1) The method could be on the host's type information.
			// 2) The target method is another object with a default method or property (obj.prop).
			IRuntimeTypeInfo rti = host.GetTypeInfo(strName);
			// Neither a method nor a property of that name exists on the host.
			if (rti==null)
			{
				String strMessage = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL","VBS Runtime Error. Unknown symbol '{0}'");
				strMessage = strMessage.replace("{0}",strName);
				m_bIsEvaluating=false;
				throw new XoneScriptException(strMessage,-1,this.getCodeLine());
			}
			
			// The member exists but does not accept m_nParams arguments.
			if (!rti.SupportsParamCount(m_nParams))
			{
				// The member takes no parameters: get the object it returns and
				// evaluate the parameters against that object's default method.
				if (rti.getParamCount()==0)
				{
					// The parameterless member is read without arguments. For x.Items(3) where
					// Items takes none, Items' returned object is fetched and its default method
					// later receives the 3.
					Object tmp = host.Invoke(strName,2,null);
					if (tmp==null)
					{
						m_bIsEvaluating=false;
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_NOTHINGLVALUE","VBS Runtime Error. The method {0}.{1} returned NOTHING. It cannot be used as lvalue.");
						strMessage = strMessage.replace("{0}", host.getName());
						strMessage = strMessage.replace("{1}", strName);
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}					
					
					if (!(tmp instanceof IRuntimeObject))
					{
						m_bIsEvaluating=false;
						throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR","VBS Runtime Error. Expression cannot be evaluated."),-1,this.getCodeLine());
					}
					
					IRuntimeObject tmpHost = (IRuntimeObject)tmp;
					
					// The arguments now go to the returned object's default method, which must
					// exist and accept the same count.
					strName = tmpHost.getDefaultMethod();
					if (StringUtils.IsEmptyString(strName))
					{
						m_bIsEvaluating=false;
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEFUNC","VBS Runtime Error. Call to function '{0}' cannot be evaluated.");
						strMessage = strMessage.replace("{0}",GetName());
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}

					rti = tmpHost.GetTypeInfo(strName);
					if (rti==null)
					{
						m_bIsEvaluating=false;
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEFUNC_01","VBS Runtime Error. Call to function '{0}' cannot be evaluated because it has no type information.");
						strMessage = strMessage.replace("{0}",strName);
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}
					
					if (!rti.SupportsParamCount(m_nParams))
					{
						m_bIsEvaluating=false;
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT_01","VBS Runtime Error. Incorrect number of parameters for {0}.{1}. Expected: {2}");
						strMessage = strMessage.replace("{0}",GetName());
						strMessage = strMessage.replace("{1}",strName);
						strMessage = strMessage.replace("{2}", StringUtils.SafeToString(rti.getParameters().size()));						
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}
					
					// The final Invoke or GetPropertyManager below now targets the returned object
					// under its default method's name.
					host = tmpHost;
				}
				else
				{
					// The member needs arguments, but not this many, so no default-method fallback
					// applies.
					if (m_nParams > 0)
					{
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'");
						strMessage = strMessage.replace("{0}",GetName());
						m_bIsEvaluating=false;
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}
					
					// Calling the default method itself with a wrong parameter count is an error.
					if (strName.compareToIgnoreCase(host.getDefaultMethod())==0)
					{
						m_bIsEvaluating = false;
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'");
					    strMessage = strMessage.replace("{0}",GetName());
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}
					
					// With no arguments on a non-default member, a signal code with an empty
					// message is thrown instead of a user error, telling the caller to try a
					// default method.
					m_bIsEvaluating = false;
					throw new XoneScriptException("",XoneScriptException.E_SHOULDTRYDEFAULT,this.getCodeLine());
				}
			}

			// Evaluate the parameters. Objects are not accepted as parameter values.
			Object[] params = null;
			// Arguments are evaluated left to right, so side effects of earlier ones happen even
			// if a later one fails.
			if (m_nParams>0)
			{
				params = new Object[m_nParams];
				for(int i=0; i<m_nParams; i++)
				{
					Object tmpVal;
					// m_evalParams is used only when its size matches m_nParams exactly; otherwise
					// the parsed m_expParams are evaluated.
					if (m_evalParams.size()==m_nParams)
						tmpVal = ((ExpressionItem)m_evalParams.elementAt(i)).Evaluate(Runtime, 0);
					else
						tmpVal = m_expParams.elementAt(i).Evaluate(Runtime, 0);
					
					// Object values are refused. The message gives a 1-based position: the third
					// argument (i = 2) is reported as parameter 3.
					if (tmpVal instanceof IRuntimeObject)
					{
						String strMessage = Runtime.GetMessage("SYS_MSG_VBS_INVALIDPARAMVALUE","VBS Runtime Error. Value for parameter {0} cannot be an object.");
						strMessage = strMessage.replace("{0}",StringUtils.SafeToString(i+1));
						m_bIsEvaluating = false;
						throw new XoneScriptException(strMessage,-1,this.getCodeLine());
					}
					
					params[i] = tmpVal;
				}
			}
			
			// Raise the evaluation to the right method according to the type information found for it.
			Object result;
			// Functions are invoked and return their result; anything else yields a property
			// manager for strName with the arguments.
			if (rti.getType()==RuntimeTypeInfoType.RTTI_FUNCTION)
				result = host.Invoke(strName,0,params);
			else
				result = host.GetPropertyManager(strName,params);
			m_bIsEvaluating=false;
			return result;
		}
		catch(Exception e)
		{ 
			// The flag is also cleared here so it is false after any failure, including ones
			// thrown by host or parameter evaluation.
			m_bIsEvaluating=false;
			throw e;
		}
	}
}
