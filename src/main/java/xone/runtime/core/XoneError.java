/*
 * Script-visible error object that keeps an error number, description and failed SQL text for the
 * application that owns it. Scripts reach it through Invoke, which lowercases the member name,
 * sends number, description and failedsql to WrapNormalProperty for reading or assignment, runs
 * clear, and rejects any other name with an exception. Messages for those exceptions come from the
 * owner's message holder, captured once in the constructor.
 */
package xone.runtime.core;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneError implements IRuntimeObject {
	private int 					m_nError;
	private String			 		m_strError;
	private String					m_strFailedSql;
	private XoneApplication			m_owner;
	private XoneMessageHolder		m_messages;
	
	/**
	 * The owner must not be null, since its message holder is read here and used by every error
	 * path.
	 */
	public XoneError(XoneApplication Owner)
	{
		m_owner = Owner;
		m_messages = m_owner.getMessageHolder();
	}

	public int getNumber()
	{
		return m_nError;
	}

	public void setNumber(int value)
	{
		m_nError = value;
	}

	public String getDescription()
	{
		return m_strError;
	}

	public void setDescription(String value)
	{
		m_strError = value;
	}

	public String getFailedSql()
	{
		return m_strFailedSql;
	}

	public void setFailedSql(String value)
	{
		m_strFailedSql = value;
	}

	/**
	 * Resets to the no-error state: number 0 and both texts null.
	 */
	public void Clear()
	{
		m_nError = 0;
		m_strFailedSql = null;
		m_strError = null;
	}

	/**
	 * Each call builds a fresh property manager tied to this object, its owner and the type info
	 * for the named property, carrying the given parameters.
	 */
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_owner, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		// Type info is looked up in the owner under the fixed class name XoneError.
		return m_owner.GetTypeInfo("XoneError", ElementName);
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws XoneGenericException {
		Object	o = null;
		// Lowercasing makes member names case-insensitive, so "Number" and "NUMBER" both match;
		// WrapNormalProperty compares against this lowercased name.
		String	strFunction = FunctionName.toLowerCase();
		
		if ((strFunction.equals("number")) || (strFunction.equals("description")) || (strFunction.equals("failedsql"))) {
			o = WrapNormalProperty(strFunction, FunctionType, FunctionParams);
		}  else if (strFunction.equals("clear")) {
			Clear();
		} else {
			// Unknown members raise code -90101, with the name as the caller wrote it placed in
			// the message.
			String sb = (m_messages.GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'")).replace("{0}", FunctionName);
			throw new XoneGenericException(-90101, sb);
		}
		
		return o;
	}
	
	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount)
		throws XoneGenericException {
		if (FunctionParams.length != ExpectedCount) {
			String sb = (m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")).replace("{0}", FunctionName);
			throw new XoneGenericException(-92119, sb);
		}
	}

	private void CheckNullParameters(String FunctionName, Object[] FunctionParams)
		throws XoneGenericException {
		if (FunctionParams == null) {
			String sb = (m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")).replace("{0}", FunctionName);
			throw new XoneGenericException(-92113, sb);
		}
	}

	/**
	 * Type 1 assigns the single parameter, type 2 reads the value; any other type does nothing and
	 * returns null.
	 */
	private Object WrapNormalProperty(String FunctionName, int FunctionType, Object[] FunctionParams)
		throws XoneGenericException {
		switch (FunctionType) {
			// Asignación
			case 1:
				// The null check must run first, because the count check reads the array length.
				CheckNullParameters(FunctionName, FunctionParams);
				CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
	
				if (FunctionName.equals("number")) {
					setNumber(NumberUtils.SafeToInt(FunctionParams[0]));
				} else if (FunctionName.equals("description")) {
					m_strError = StringUtils.SafeToString(FunctionParams[0]);
				} else if (FunctionName.equals("failedsql")) {
					m_strFailedSql = StringUtils.SafeToString(FunctionParams[0]);
				}
				break;
	
			case 2:
				// Propiedades...
				if (FunctionName.equals("number")) {
					// The number is returned boxed as a Long, not an Integer.
					return new Long(getNumber());
				} else if (FunctionName.equals("description")) {
					return getDescription();
				} else if (FunctionName.equals("failedsql")) {
					return getFailedSql();
				}
				break;

			default:
				break;
			}
		
			return null;
		}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "XoneError";
	}

	@Override
	public IRuntimeScope getScope() {
		return m_owner.getCurrentContext().getCurrentScope();
	}
}
