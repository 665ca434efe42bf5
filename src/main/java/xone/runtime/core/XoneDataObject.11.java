package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeParameterInfo;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject
{
	/// <summary>
	/// Owner collection of this object
	/// </summary>
	protected XoneDataCollection  m_owner;

	/// <summary>
	/// Message holder
	/// </summary>
	protected XoneMessageHolder   m_messages; 

	// CLASS PROPERTIES
	/// <summary>
	/// Normal properties
	/// </summary>
	protected Hashtable<String, Object> m_lstNormalProperties = new Hashtable<String,Object>();

	/// <summary>
	/// Flag to determine if the object is being cloned
	/// </summary>
	protected boolean m_bIsCloning;

	/// <summary>
	/// Flag to determine if the object is being loaded
	/// </summary>
	protected boolean m_bIsLoading;

	/// <summary>
	/// Copies properties from this object to another one
	/// </summary>
	/// <param name="DestObj">[in] Destination object</param>
	/// <param name="CopyId">[in] Will the copy include the key field?</param>
	/// <returns>True if OK</returns>
	private boolean CopyProperties(XoneDataObject DestObj, boolean CopyId) throws Exception
	{
		String	strKey;

		// Get all child objects and add them to the destination object
		Enumeration<String> e = m_lstNormalProperties.keys();
		while(e.hasMoreElements())
		{
			strKey = e.nextElement();
			if(!strKey.equals(getIdFieldName()) && !(strKey.equals(m_owner.getRowIdFieldName())) || CopyId) 
				DestObj.put(strKey, m_lstNormalProperties.get(strKey));
		}

		return true;
	}

	/// <summary>
	/// Pre-operations after cloning an object
	/// </summary>
	private void CloneStart()
	{
		m_bIsCloning = true;
		m_bIsLoading = true;
	}

	/// <summary>
	/// Executes the actions inside a node
	/// It's public to allow module objects to execute a node
	/// </summary>
	/// <param name="node">Node to get execute from</param>
	/// <returns></returns>
	public boolean ExecuteNode(XmlNode node) throws Exception
	{
		return node == null ?  false : ExecuteNodeActions(node);
	}

	/// <summary>
	/// Executes the actions inside a named node
	/// Overload
	/// </summary>
	/// <param name="NodeName">Name of the node</param>
	/// <returns></returns>
	public boolean ExecuteNode(String NodeName) throws Exception
	{
		XmlNode node = m_owner.GetNode(NodeName);
		return node == null ? true : ExecuteNodeActions(node);
	}

	/// <summary>
	/// Executes a method
	/// </summary>
	/// <param name="MethodName">Method name to execute</param>
	/// <returns>The value returned by the method. Nothing if no value was returned</returns>
	public Object InvokeMethod(String MethodName) throws Exception
	{
		return GetPropertyMacro(MethodName);
	}

	/// <summary>
	/// Method to get the properties as macro tokens (##ITEM/FIELD##)
	/// </summary>
	/// <param name="FieldName">Property to get the value</param>
	/// <returns></returns>
	private Object GetPropertyMacro(String FieldName) throws Exception
	{
		String strMethod;

		// Check if the field is a method
		strMethod = FieldPropertyValue(FieldName,"method");
		return StringUtils.IsEmptyString(strMethod) ? AdjustNullValue(FieldName) : ExecuteMethod(strMethod, FieldName);
	}

	/// <summary>
	/// Executes a method/property in a CXoneDataObject
	/// If the method name contains a parameter list, this method extracts de values
	/// and dispatches the method
	/// If the method has not parameters or the FieldName is empty, it receives no
	/// value from the parameter list
	/// </summary>
	/// <param name="MethodName">Method/Property name to execute. If parameters are
	/// passed to the method, this parameter MUST be filled</param>
	/// <param name="FieldName">Field name if any</param>
	/// <returns></returns>
	public Object ExecuteMethod(String MethodName, String FieldName) throws Exception
	{
		String			  	strSaveMethodType;
		String			  	strMethodName;
		IRuntimeTypeInfo	TypeInfo;

		String				strParams;

		Vector<String> 		lstParams = null;
		Object objReturn;
		int				  	n;

		Object o = null;
		strMethodName = MethodName;
		n = MethodName.indexOf("(");
		if(-1 != n && MethodName.trim().endsWith(")"))
		{
			strParams = MethodName.substring(n,MethodName.length()).trim();						
			lstParams = GetMethodParams(strParams);
			strMethodName = MethodName.substring(0, n);
		}

		// Trims the method name
		strMethodName = strMethodName.trim();

		// If field name is empty means running a new method directly
		if(!StringUtils.IsEmptyString(FieldName))
		{
			strSaveMethodType = FieldPropertyValue(FieldName,"methodtype");
			if(StringUtils.IsEmptyString(strSaveMethodType))
				strSaveMethodType = "method";
		} 
		else strSaveMethodType = "method";

		// If original methodtype is get_ convert the type in property
		// to make it work
		String strMethodType = strSaveMethodType;
		if(strSaveMethodType.startsWith("get_")) 
		{
			strMethodType = "property";
			strMethodName = strMethodName.substring(4, strMethodName.length());
		}
		objReturn = null;

		// --- Method
		if(strMethodType.equalsIgnoreCase("method")) 
		{
			TypeInfo = GetTypeInfo(strMethodName);
			if (TypeInfo == null)
			{
				return o;
			}

			Object[] parameters = (Object[])null;
			if (lstParams != null)
			{
				parameters = this.GetParams(TypeInfo,lstParams);
			}
			objReturn = Invoke(MethodName,0,parameters);

		}
		else if(strMethodType.equalsIgnoreCase("property")) 
		{
			TypeInfo = GetTypeInfo(strMethodName);
			if (TypeInfo == null)
			{
				return o;
			}
			objReturn = Invoke(strMethodName, 2, null);
		}

		o = objReturn == null ? AdjustNullValue(FieldName) : objReturn; 
		return o;
	}

	/// <summary>
	/// This function builds de XOneDataObject array
	/// that will be passed to the method
	/// </summary>
	/// <param name="Info"></param>
	/// <param name="ParamList">List of parameters as String</param>
	/// <returns></returns>
	private Object[] GetParams(IRuntimeTypeInfo Info, Vector<String> ParamList) throws Exception
	{
		Hashtable<String,IRuntimeParameterInfo> pi;
		IRuntimeParameterInfo	rtpi;
		Object[]				mparams;
		int					i;
		String				FunctionName = "CXoneDataObject::GetParams";
		pi = Info.getParameters();
		// It's possible that no information about parameters is supplied
		// Check for equal parameter count
		if(pi.size() != ParamList.size())
		{
			XmlNode xn = m_owner.GetNode("method", "name", Info.getName());
			if(xn == null)
			{
				// Cannot reconstruct the parameters.
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_EXECUTEMETHODFAIL_01", "{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.");
				sb = sb.replace("{0}", FunctionName);
				sb = sb.replace("{1}", Info.getName());
				throw new XoneGenericException(-77223, sb);
			}
			XmlNodeList xparams = xn.SelectNodes("param");
			if(xparams.count() == 0)
			{
				// Cannot reconstruct the parameter configuration
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_EXECUTEMETHODFAIL_01", "{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.");
				sb = sb.replace("{0}", FunctionName);
				sb = sb.replace("{1}", Info.getName());
				throw new XoneGenericException(-77224, sb);
			}
			// Build the parameter array
			mparams = new Object[xparams.count()];
			int n = 0;
			for(i = 0; i < xparams.count(); i++)
			{
				String strType = XmlUtils.GetNodeAttr(xparams.get(i), "type");
				if(StringUtils.IsEmptyString(strType))
				{
					strType = "T";
				}
				switch(strType.charAt(0))
				{
				case 'D':
					if(n < ParamList.size())
						mparams[n] = ObjUtils.SafeToDate(ParamList.elementAt(n));
					break;
				case 'N':
					if(strType.length() > 0)
					{
						if(n < ParamList.size())
							mparams[n] = new Double(NumberUtils.SafeToDouble(ParamList.elementAt(n)));
					} else {
						if(n < ParamList.size())
							mparams[n] = NumberUtils.SafeToLongObj(ParamList.elementAt(n));
					}
					break;
				case 'T':
					if(n < ParamList.size())
						mparams[n] = ParamList.elementAt(n);
					break;
				}
				n++;
			}
			if(!Info.SupportsParamCount(n))
			{
				// Build an alternate error with the information processed
				throw new Exception("No se puede ejecutar el m\u00e9todo porque la cantidad de par\u00e1metros no es correcta y no se encuentra ninguno con la definici\u00f3n del XML");
			}
		} 
		else
		{
			mparams = new Object[pi.size()];
			Enumeration<String> e = pi.keys();
			i = 0;
			while(e.hasMoreElements())
			{
				rtpi = pi.get(e.nextElement());
				int nType = rtpi.getType();
				switch(nType)
				{
				case 1:
					mparams[i] = ParamList.elementAt(i);
					break;
				case 2:
				case 3:
					mparams[i] = NumberUtils.SafeToLongObj(ParamList.elementAt(i));
					break;
				case 5:
					mparams[i] = new Double(NumberUtils.SafeToDouble(ParamList.elementAt(i)));
					break;
				default:
					mparams[i] = ParamList.elementAt(i);
					break;
				}
				i++;
			}
		}
		return mparams;
	}

	/// <summary>
	/// Gets the list of parameters from a string
	/// </summary>
	/// <param name="ParamString">String with the parameters</param>
	/// <returns>A vector holding String objects for each parameter</returns>
	private Vector<String> GetMethodParams(String ParamString)
	{
		int				nParamStart;
		char				cChar;
		int				nSize;
		int				i;
		String				strTmp;
		Vector<String> 		lstParams;
		boolean				bParamEnd;
		bParamEnd = false;
		nParamStart = 0;
		nSize = ParamString.length();
		strTmp = "";
		lstParams = new Vector<String>();
		for(i = 0; i < nSize; i++)
		{
			cChar = ParamString.charAt(i);

			switch(cChar)
			{
			case '\'':
				if(nParamStart == 0)
				{
					nParamStart = 1;
				} 
				else
				{
					if(nSize - 1 > i)
					{
						if(ParamString.charAt(i + 1) == '\'')
						{
							// Escaped quote
							i++;
							strTmp = (new StringBuilder(String.valueOf(strTmp))).append(ParamString.substring(i, i + 1)).toString();
						} 
						else
						{
							// Closing quote, the next character is skipped
							bParamEnd = true;
							i++;
						}
					}
				}
				break;
			case ',':
				if(nParamStart != 0)
					strTmp = new StringBuilder(String.valueOf(strTmp)).append(ParamString.substring(i, i + 1)).toString();
				else
					bParamEnd = true;
				break;
			default:
				strTmp = (new StringBuilder(String.valueOf(strTmp))).append(ParamString.substring(i, i + 1)).toString();
				break;
			}
			if(bParamEnd)
			{
				lstParams.addElement(strTmp);
				nParamStart = 0;
				bParamEnd = false;
				strTmp = "";
			}
		}

		if(!StringUtils.IsEmptyString(strTmp))
			lstParams.addElement(strTmp);
		return lstParams;
	}

	/// <summary>
	/// Adjusts the nullvalue of a property. If no nullvalue is configured in the
	/// XML, the function tries to guess the nullvalue according to the type
	/// </summary>
	/// <param name="FieldName">Property name to be adjusted</param>
	/// <returns>Object that holds the null value</returns>
	protected Object AdjustNullValue(String FieldName) throws Exception
	{
		String						strType;
		Object							vl  = null;
		XoneDataCollection collection;

		strType = FieldPropertyValue(FieldName,"type");
		if(StringUtils.IsEmptyString(strType))
		{
			// Probably, this is a linked field
			strType = FieldPropertyValue(FieldName, "linkedto");
			if(!StringUtils.IsEmptyString(strType))
			{
				// Get the mapped collection (mapcol)
				strType = FieldPropertyValue(strType, "mapcol");
				if(!StringUtils.IsEmptyString(strType))
				{
					collection = m_owner.getOwnerApp().GetCollection(strType);
					if(collection != null) 
					{
						strType = collection.FieldPropertyValue(this.FieldPropertyValue(FieldName, "linkedfield"), "type");
					}
				}
			}
		} 

		// If the type is not resolved, we might be dealing
		// with the key field or the row id field
		if(StringUtils.IsEmptyString(strType))
		{
			// Key field
			if(FieldName.equals(getIdFieldName()))
				vl = m_owner.getStringKey() ? "" : new Long(0);
			
			if(FieldName.equals(m_owner.getConnection().getRowIdFieldName()))
				vl = "";
			
		} 
		else
		{
			switch(strType.charAt(0))
			{
			case 'T':
				// Text values
			case 'X':
				vl = "";
				break;
			case 'N':
				// Numeric values
				vl = strType.length() == 1 ? (Object)new Long(0) : strType.equals("NC") ? (Object)new Long(0) : new Double(0);
				break;
			case 'I':
				if(strType.equalsIgnoreCase("img"))
				{
					vl = "";					
				}
				break;
			}
		}

		return vl;
	}

	/// <summary>
	/// Calculates the value for a bitmapped flag
	/// A bitmapped flag is a boolean that resides inside a number
	/// like 1100011b
	/// </summary>
	/// <param name="FieldName">Property name to be checked for a Bit configuration</param>
	/// <returns>A Long value with the current bit state for the field</returns>
	private Object GetBitmappedProperty(String FieldName) throws Exception
	{
		long							lVal;
		int  							nBit;
		String  						strVal;
		String  						str;
		int 							n;
		Object  						vl;
		Object							propValue;
		vl = new Long(0);

		// Get reference bitmap
		strVal = this.FieldPropertyValue(FieldName, "bit");
		if(!StringUtils.IsEmptyString(strVal)) 
		{
			// Get main property value ##Reference##.##Bit##
			nBit = NumberUtils.SafeToInt(strVal);

			// Parse Reference field
			strVal = this.FieldPropertyValue(FieldName, "linkedto");
			if(!StringUtils.IsEmptyString(strVal)) 
			{
				// Get the linked value
				propValue = GetPropertyValue(strVal);
				if (propValue instanceof String)
				{
					// Get the bit value from string
					str = (String) propValue;
					n = str.length();
					if(n == 0) 
					{
						vl = new Long(0);
						return vl;
					}

					if(nBit >= n)
					{
						// Trying to get an out of range bit will return false
						lVal = 0;
					} 
					else
					{
						// Parse from LSB to MSB
						lVal = NumberUtils.SafeToInt(str.substring(str.length() - nBit - 1, str.length()).substring(0, 1));
					}
				} 
				else
				{
					// Shift and mask the numeric value
					lVal = NumberUtils.SafeToLong(propValue);
					lVal = ((1 << nBit) & lVal) != 0 ? 1 : 0;
				}
				vl = new Long(lVal);

			}
		}

		return vl;

	}

	/// <summary>
	/// Executes all actions inside a certain node
	/// </summary>
	/// <param name="Node">Node to execute</param>
	/// <returns>true, or false if an action stopped the execution</returns>
	protected boolean ExecuteNodeActions(XmlNode Node) throws Exception
	{
		return ExecuteNodeActions(Node, "action", null);
	}

	/// <summary>
	/// Executes all actions inside a certain node
	/// </summary>
	/// <param name="Node">Node to execute</param>
	/// <param name="Prefix">[optional (null/Nothing allowed)] Name of the actions to run.
	/// Possible values: action, request</param>
	/// <param name="Scopes">[optional (null/nothing allowed)] The scope list to evaluate the rule from</param>
	/// <returns>true, or false if an action stopped the execution</returns>
	protected boolean ExecuteNodeActions(XmlNode Node, String Prefix, XoneScopeList Scopes) throws Exception
	{	
		XmlNodeList	XmlNodeList;
		int			i;
		XmlNode		XmlNode;
		boolean		bRuleResult;

		//  Set requests to be executed
		XmlNodeList = Node.SelectNodes(StringUtils.IsEmptyString(Prefix) ? "action" : Prefix);

		//  Loop through all available requests
		for(i = 0; i < XmlNodeList.count(); i++)
		{
			XmlNode = XmlNodeList.get(i);
			//  Check if node action is enabled
			try
			{
				bRuleResult = EvaluateNodeRules(XmlNode, Scopes);
			}
			catch(XoneValidationException e)
			{
				continue;
			}
			if(bRuleResult == true)
			{
				//  Execute the action
				if(ExecuteNodeAction(XmlNode) == false)
				{
					return false;
				}
			}
		}
		return true;

	}

	/// <summary>
	/// Evaluates a rule against this object
	/// </summary>
	/// <param name="Rule">Rule to be evaluated
	/// <returns>True if the rule succeeded</returns>
	public boolean EvaluateRule(XmlNode Rule) throws Exception
	{
		XoneRuleResult result;
		result = this.EvaluateRule(null, null, Rule, null);
		return result.getRuleResult();
	}

	/// <summary>
	/// Overloaded. Evaluates a rule against the value of an object property
	/// </summary>
	/// <param name="FieldName">Field name/property to apply the rule to</param>
	/// <param name="Value">Value to be tested</param>
	/// <param name="Rule">Rule to be evaluated</param>
	/// <param name="Target">[optional (null/nothing allowed)] Overrides the target object from this object
	/// to the target parameter</param>
	/// <returns>CXoneRuleResult object holding captions, correct values, etc.</returns>
	public XoneRuleResult EvaluateRule(String FieldName, Object Value, XmlNode Rule, 
			XoneDataObject Target) throws Exception
	{	
		String		str;
		boolean     bFail;
		XoneRuleResult		result = null;
		bFail = false;

		if(Target == null)
		{
			Target = this;
		}

		str = XmlUtils.GetNodeAttr(Rule, "name");
		if(StringUtils.IsEmptyString(str))
		{
			str = XmlUtils.GetNodeAttr(Rule, "value").toLowerCase();
		}
		if (str.equals("false"))
		{
			bFail = true;
		}
		else if(str.equals("failifzero") || str.equals("failifnull") || str.equals("fail-if-zero") || str.equals("fail-if-null") || str.equals("fail-if-empty")) 
		{
			return EvaluateFailIfNull(Rule, str);
		} 
		else if(str.equals("fail-if-valid") || str.equals("fail-if-not-valid"))
		{
			return EvaluateFailIfNotValid(Rule, str);
		} 
		else if(str.equals("combined") || str.equals("not-combined"))
		{
			result = EvaluateCombinedRule(FieldName, Value, Rule, Target);
			result.negate();
		} 
		else if(str.equals("for-each"))
		{
			return EvaluateCombinedRule(FieldName, Value, Rule, Target);
		} 
		else if(str.equals("is-zero-contents") || str.equals("is-not-zero-contents"))
		{
			bFail = EvaluateIsZeroContents(Rule, str);
		} //  Check if the contents of the field contains zero values
		else if(str.equals("is-valid-datetime") || str.equals("is-not-valid-datetime"))
		{
			bFail = EvaluateIsDateTime(Value, str);
		} //  Check is value is valid date / full date time value
		else if(str.equals("is-valid-ccc") || str.equals("is-not-valid-ccc"))
		{
			result = EvaluateIsValidCcc(Value, str);
		} //  Checkccc
		else if(str.equals("is-valid-nif") || str.equals("is-not-valid-nif"))
		{
			result = EvaluateIsValidNif(Value, str);
		} //  Check Nif
		else if(str.equals("is-equal-to") || str.equals("is-not-equal-to"))
		{
			bFail = EvaluateIsEqualTo(FieldName, Value, Rule, str, Target);
		} //  Check value equals another value
		else if(str.equals("is-null") || str.equals("is-not-null"))
		{
			bFail = EvaluateIsNull(Rule, str);
		} //  Check value is null
		else if(str.equals("is-greater-than") || str.equals("is-not-greater-than") || str.equals("is-lower-than") || str.equals("is-not-lower-than"))
		{
			bFail = EvaluateNumberComparison(FieldName, Value, Rule, str, Target);
		} //  Check comparison
		else if(str.equals("eof") || str.equals("neof") || str.equals("not-eof"))
		{
			bFail = EvaluateEofRule(Rule, str);
		} //  Check eof
		else if(str.equals("runscript"))
		{
			bFail = true;
			try
			{
				this.getOwnerApp().PushValue(Value);
				if (this.DoRunScript(Rule) == false)
				{
					// The result is taken from the value stack anyway
				}
				Object vl = this.getOwnerApp().PopValue();
				int n = NumberUtils.SafeToInt(vl);

				if(n != 0)
				{
					bFail = true;
				} 
				else
				{
					bFail = false;
				}
			}
			catch (Exception e)
			{
				// Errors leave the rule as failed
			}
		}
		else if(str.equals("executemethod")) 
		{
			str = XmlUtils.GetNodeAttr(Rule, "methodname");
			if(!StringUtils.IsEmptyString(str)) 
			{
				bFail = true;
				try
				{
					this.getOwnerApp().PushValue(Value);
					GetPropertyMacro(str);
					int n = NumberUtils.SafeToInt(getOwnerApp().PopValue());
					if(n != 0)
					{
						bFail = true;
					} 
					else
					{
						bFail = false;
					}
				}
				catch(Exception e)
				{
					// Errors leave the rule as failed
				}
			}
		}
		if(result == null)
		{
			result = new XoneRuleResult();
			result.setRuleResult(!bFail);
		}
		return ProcessRuleResult(FieldName, Value, Rule, result);
	}

	/// <summary>
	/// Process the result of a rule
	/// </summary>
	/// <param name="FieldName">Field name/property where the rule was applied</param>
	/// <param name="Value">Rule's value</param>
	/// <param name="Rule">Evaluated rule</param>
	/// <param name="Result">Rule's result</param>
	/// <returns>The Result object</returns>
	private XoneRuleResult ProcessRuleResult(String FieldName, Object Value, XmlNode Rule, XoneRuleResult Result) throws Exception
	{
		boolean		blnRaise;
		String		str;
		String		strMsg;
		String		strCaption;
		if(!Result.getRuleResult())
		{
			str = XmlUtils.GetNodeAttr(Rule, "raise");
			blnRaise = StringUtils.ParseBoolValue(str, true);
			strMsg = GetRuleErrorMessage(Rule);
			// Show here result message

			if(StringUtils.IsEmptyString(strMsg))
			{
				strMsg = m_messages.GetMessage("SYS_MSG_OBJ_RULEFAIL", "Validation rule for field '{0}' failed.");
				strMsg = strMsg.replace("{0}", FieldName);
			}
			if(strMsg.indexOf("##CRLF##") != -1)
			{
				strMsg = StringUtils.Replace(strMsg, "##CRLF##", "\r\n");
			}

			// Prepares the correct value, if any
			if(strMsg.indexOf("##CORRECT##") != -1) 
			{
				str = this.DevelopObjectValue(Result.getCorrectValue());
				strMsg = StringUtils.Replace(strMsg, "##CORRECT##", str);
			}

			// Prepares the current value
			if(strMsg.indexOf("##VAL##") != -1) 
			{
				str = this.DevelopObjectValue(Value);
				strMsg = StringUtils.Replace(strMsg, "##VAL##",str);
			}


			strCaption = XmlUtils.GetNodeAttr(Rule, "caption");
			if(StringUtils.IsEmptyString(strCaption))
			{
				m_messages.GetMessage("SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");
			}

			str = XmlUtils.GetNodeAttr(Rule, "fail");
			if(StringUtils.IsEmptyString(str) || str.equals("fail")) 
			{
				// Here should raise an error to stop the method or a flag to mark the failure
				if (blnRaise)
				{
					throw new XoneValidationException(-7500, strMsg);
				}
			} 
			else if(str.equals("setval")) 
			{
				// Get the destination field
				str = XmlUtils.GetNodeAttr(Rule, "dstfield");
				strMsg = XmlUtils.GetNodeAttr(Rule, "msg");

				// Makes changes to string (if any) prepares the string
				// before doing any other operation with it
				strMsg = this.PrepareSqlString(strMsg);

				// Check for macros
				if(strMsg.contains("##"))
				{
					strMsg = m_owner.EvaluateAllMacros(strMsg);
				}

				Object vl = strMsg;
				this.SetPropertyValue(str,vl);
				Result.setRuleResult(true);
			}
		}

		return Result;
	}

	/// <summary>
	/// This method returns the message to show to the user when a rule fails
	/// Because there are several possibilities to supply a fail message for a rule
	/// this method walks up through the parent rule nodes until the text is found.
	/// The object searches for the text-value in the following attributes:
	/// - text
	/// - msg
	/// - errormsg
	/// </summary>
	/// <param name="Rule">Rule to get the fail message from</param>
	/// <returns>Strings with the fail message, an empty string if no message
	/// was found</returns>
	private String GetRuleErrorMessage(XmlNode Rule)
	{
		XmlNode		ParentNode;
		String		strMsg;
		XmlNode		HelperNode;

		HelperNode = Rule;
		while(true)
		{
			// Get the fail message from different locations,
			// first from the rule node itself
			strMsg = XmlUtils.GetNodeAttr(HelperNode, "text");
			if(!StringUtils.IsEmptyString(strMsg))
				return strMsg;

			strMsg = XmlUtils.GetNodeAttr(HelperNode, "msg");
			if(!StringUtils.IsEmptyString(strMsg))
				return strMsg;

			strMsg = XmlUtils.GetNodeAttr(HelperNode, "errormsg");
			if(!StringUtils.IsEmptyString(strMsg))
				return strMsg;

			// No message found, check parent node
			ParentNode = HelperNode.getParentNode();
			if(ParentNode != null)
			{
				if("rule".equals(ParentNode.getName()))
					HelperNode = ParentNode;
				else break;
			}
			else break;
		}
		return strMsg;
	}

	/// <summary>
	/// Evaluates an End-of-file rule
	/// </summary>
	/// <param name="Rule">Rule to be evaluated</param>
	/// <param name="RuleName">Name of the rule</param>
	/// <returns>True if the rule failed</returns>
	private boolean EvaluateEofRule(XmlNode Rule, String RuleName) throws Exception
	{
		String           	strSQLStatement;
		String           	FunctionName;
		boolean          	bFail; 
		ResultSet       	pRS = null;
		bFail = false;

		// SQL expression comes from the node 'sql' attribute
		strSQLStatement = this.PrepareSqlString(XmlUtils.GetNodeAttr(Rule, "sql"));
		FunctionName = "CXoneDataObject::EvaluateEofRule";

		// Check for Macros in the SQL statement
		if(strSQLStatement.contains("##"))
		{
			strSQLStatement = m_owner.EvaluateAllMacros(strSQLStatement);
		}

		try
		{
			if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
				Utils.DebugLog("XoneDatabase.log", "EvaluateEofRule: " + strSQLStatement);
			//    Exec SQLStatement
			pRS = m_owner.getConnection().CreateRecordset(strSQLStatement);
			if(pRS == null)
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_EOFRULEFAIL", "{0} failed. Cannot execute rule SQL sentence.");
				sb = sb.replace("{0}", FunctionName);
				throw new XoneGenericException(-1999, sb);
			}
			if (RuleName.equals("eof"))
			{
				if(pRS.next())
					bFail = true;
			} else
			{
				if(!pRS.next())
					bFail = true;
			}
			//    Clean up
			pRS.close();
		} catch(Exception e)
		{
			if(pRS != null)
				try
				{
					pRS.close();
				}
			catch (SQLException e1)
			{

			}
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
			sb = sb.replace("{0}", FunctionName);
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-1919, sb);
		}
		return bFail;
	}

}
