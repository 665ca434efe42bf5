package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject
{
	protected XoneMessageHolder  m_messages;
	protected Hashtable<String, Object> m_lstNormalProperties = new Hashtable<String, Object> ();
	protected XoneDataCollection  m_owner;
	protected boolean       m_bIsCurrentItem;
	protected boolean       m_bIsLoading;
	protected boolean       m_bDirty;

	@SuppressWarnings("unused")
	private Object WrapItem(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		String        strPropName;

		CheckNullParameters(FunctionName, FunctionParams);

		if(FunctionParams.length < 1 || FunctionParams.length > 2)
		{
			String str = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
					"VBS Runtime Error. Incorrect number of parameters for '{0}'");
			str = str.replace("{0}", FunctionName);
			throw new XoneGenericException(-92104, str);
		}

		//Obtenemos el nombre pasado como parámetro
		if(!(FunctionParams[0] instanceof String))
		{
			String strType = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.");

			strType = strType.replace("{0}", FunctionName);
			strType = strType.replace("{1}", "1");
			throw new XoneGenericException(-92116, strType);
		}

		strPropName = FunctionParams[0].toString();

		String strFunction = FunctionName.toLowerCase();

		switch(FunctionType)
		{
			case 1:
			{
				if(FunctionParams.length != 2)
				{
					String str = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", 
							"VBS Runtime Error. Incorrect number of parameters for '{0}'");
					str = str.replace("{0}", FunctionName);
					throw new XoneGenericException(-92105, str);
				}

				/*Soportamos ambos casos Item y OldItem*/

				if(strFunction.equals("item"))
					put(strPropName, FunctionParams[1]);
				else if(strFunction.equals("olditem"))
					setOldItem(strPropName, FunctionParams[1]);
			}
			break;
			case 2:
				/*Soportamos ambos casos Item y OldItem*/
				if(strFunction.equals("item"))
					return get(strPropName);
				else if(strFunction.equals("olditem"))
					return getOldItem(strPropName);
				break;
			default:
				break;
		}
		return null;
	}

//###############################################################

	@SuppressWarnings("unused")
	private Object WrapInvokeMethod(Object[] FunctionParams) throws Exception
	{
		String strFunction = "InvokeMethod";

		CheckNullParameters(strFunction, FunctionParams);

		CheckIncorrectParamCount(strFunction, FunctionParams, 2);

		if(!(FunctionParams[0] instanceof String))
		{
			String strType = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.");

			strType = strType.replace("{0}", strFunction);
			strType = strType.replace("{1}", "1");
			throw new XoneGenericException(-92111, strType);
		}

		return InvokeMethod(FunctionParams[0].toString());
	}

	@SuppressWarnings("unused")
	private Object WrapFieldPropertyValue(Object[] FunctionParams) throws Exception
	{
		String strFunction = "FieldPropertyValue";

		CheckNullParameters(strFunction, FunctionParams);
		CheckIncorrectParamCount(strFunction, FunctionParams, 2);

		if(!(FunctionParams[0] instanceof String))
		{
			String strType = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.");

			strType = strType.replace("{0}", strFunction);
			strType = strType.replace("{1}", "1");
			throw new XoneGenericException(-92109, strType);
		}

		if(!(FunctionParams[1] instanceof String))
		{
			String strType = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", 
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.");

			strType = strType.replace("{0}", strFunction);
			strType = strType.replace("{1}", "2");
			throw new XoneGenericException(-92110, strType);
		}

		return FieldPropertyValue(FunctionParams[0].toString(), FunctionParams[1].toString());
	}

	@SuppressWarnings("unused")
	private Object WrapExecuteNode(Object[] FunctionParams) throws Exception
	{	
		String strFunction = "ExecuteNode";

		CheckNullParameters(strFunction, FunctionParams);
		CheckIncorrectParamCount(strFunction, FunctionParams, 1);

		if(!(FunctionParams[0] instanceof String))
		{
			String strType = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
					"VBS Runtime Error. {0}. Parameter: {1} type mismatch.");	

			strType = strType.replace("{0}", strFunction);
			strType = strType.replace("{1}", "1");
			throw new XoneGenericException(-92108, strType);
		}

		return new Boolean(ExecuteNode(FunctionParams[0].toString()));
	}

	@SuppressWarnings("unused")
	private Object WrapNormalProperty(String PropName, int FunctionType, Object[] FunctionParams) throws XoneGenericException
	{
		switch(FunctionType)
		{
			case 1:
			{
				//Compruebo el número de parámetros
				CheckNullParameters(PropName, FunctionParams);
				CheckIncorrectParamCount(PropName, FunctionParams, 1);

				if(PropName.equals("ownercollection") )
				{
					if(!(FunctionParams[1] instanceof XoneDataCollection))
					{
						throw new XoneGenericException(-92116,
								m_messages.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
										"VBS Runtime Error. Type Mismatch."));
					}

					setOwnerCollection((XoneDataCollection)FunctionParams[1]);
				}
				//Comprobando propiedades de solo lectura
				if(PropName.equals("contentscount") || PropName.equals("dirty")
                        || PropName.equals("ownerapp"))
				{

					String str = m_messages.GetMessage("SYS_MSG_VBS_READONLYPROP", 
							"VBS Runtime Error. Property '{0}' is read-only.");
					str = str.replace("{0}", PropName);
					throw new XoneGenericException(-92107, str);
				}
			}
			break;
			case 2:
			{
				if( PropName.equals("contentscount") )
					return new Integer(getContentsCount());

				if( PropName.equals("dirty") )
					return new Boolean(getDirty());

                if( PropName.equals("ownerapp") )
                    return getOwnerApp();

                if( PropName.equals("ownercollection") )
                    return getOwnerCollection();

				break;
			}
		}
		return null;
	}

	@SuppressWarnings("unused")
	private Object WrapContents(Object[] FunctionParams) throws XoneGenericException
	{
		if(FunctionParams == null)
			throw new XoneGenericException(-93100, "Error de ejecuci\u00f3n. Faltan par\u00e1metros para 'Contents'");

		if(FunctionParams.length != 1)
			throw new XoneGenericException(-93100, "Error de ejecuci\u00f3n. N\u00famero de par\u00e1metros incorrecto para 'Contents'");

		return (FunctionParams[0] instanceof String)?
				Contents(FunctionParams[0].toString()):
					Contents(NumberUtils.SafeToInt(FunctionParams[0]));
	}

	@SuppressWarnings("unused")
	private Object WrapClone(Object[] FunctionParams) throws Exception
	{
		boolean CopyId = false;

		if(FunctionParams != null)
		{    
			if(FunctionParams.length > 1)
			{
				String str = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
						"VBS Runtime Error. Incorrect number of parameters for '{0}'");
				str = str.replace("{0}","Clone");
				throw new XoneGenericException(-92102, str);
			}

			if(FunctionParams.length == 1)
			{
				CopyId = NumberUtils.SafeToBool(FunctionParams[0]);    			    
			}
		}
		return Clone(CopyId);
	}

//###############################################################

	public String getDefaultMethod(){
		return "Item";
	}

	public String getName() {
		String sDO = "DataObject.0";

		try {
			StringBuilder sb = new StringBuilder(getOwnerCollection().getName());
			sb.append('.');

			String sID = GetObjectIdString();

			if (TextUtils.isEmpty(sID))
				sb.append(getOwnerCollection().ObjectIndex(this));
			else
				sb.append(sID);

			sDO = sb.toString();
		}catch (Exception e) {
		}
		return sDO;
	}

	public IRuntimeScope getScope() {
		return getOwnerApp().getCurrentContext().getCurrentScope();
	}

//###############################################################

	/**
	 * Recupera el valor de la propiedad sin alterar el mapa de asignaciones*/
	public Object GetRawPropertyValue(String FieldName) {

		if (m_bIsCurrentItem)
			return m_owner.GetCurrentItemValue(FieldName);

		if (!m_lstNormalProperties.containsKey(FieldName))
			return null;

		return m_lstNormalProperties.get(FieldName);
	}

	/** Get an Object Property Value*/
	public Object GetPropertyValue(String FieldName) throws Exception
	{
		String strField = MapField(FieldName);
		return get(strField);
	}

	private String MapField(String FieldName) {
		return m_owner.MapField(FieldName);
	}

	/** 
	 * Get a field value as long, 0 if it is null*/
	public long GetLong(String FieldName) throws Exception
	{
		Object aux = get(FieldName);
		return ((aux == null ? 0 : NumberUtils.SafeToLong(aux)));
	}

	/**
	 * Returns if the given field exists in the collection of this item.
	 * 
	 * @param FieldName - Name of the field to check
	 * @return boolean */
	public boolean FieldExists(String FieldName) throws Exception {
		return m_owner.FieldExists(FieldName);
	}

	public XoneDataCollection getOwnerCollection() {
		return m_owner;
	}

	public void setOwnerCollection(XoneDataCollection value)
	{
		m_owner = value;
	}

	public boolean getDirty() {
		return m_bDirty;
	}

	public boolean getIsLoading() {
		return m_bIsLoading;
	}

	public void setIsLoading(boolean value) {
		m_bIsLoading = value;
	}

	public String getFixedObjectName() {
		return m_owner.getFixedObjectName();
	}

	public String getFixedUpdateObjectName() {
		return m_owner.getFixedUpdateObjectName();
	}

	public String getUpdateIdFieldName() {
		return m_owner.getUpdateIdFieldName();
	}

	/**
	 * Prepares SQL string, replacing the following special macros:
	 * <li>##FLD_field##       => Value of a field of this object.
	 * <li>##OWN_field##       => Value of a field in the Owner object.
	 * <li>##ID##              => Client id of the current object.
	 * <li>##MULTIKEY##        => Client id multikey 
	 * <li>##CLIENTIDCOLL##    => Client id collection of the current collection.
	 * <li>##ISNULL(FIELD)##   => SQL snippet comparing a field with its value.
	 * @param Sentence SQL sentence to be prepared.
	 * @return String prepared SQL string*/

	public String PrepareSqlString(String Sentence) throws Exception
	{
		if (StringUtils.IsEmptyString(Sentence))
			return Sentence;    	

		if (Sentence.indexOf("##") == -1)
			return Sentence;

		String strTemp = m_owner.PrepareSqlString(Sentence);

		if (strTemp.indexOf("##") == -1)
			return strTemp;

		if (StringUtils.IsEmptyString(strTemp.trim()))
			return strTemp;

		String strReturn = strTemp;

		strReturn = StringUtils.Replace(strReturn, "\"", "##QUOTES##");
		strReturn = StringUtils.Replace(strReturn, "##ID##", GetObjectIdString(true));

		if (strReturn.indexOf("##") == -1 )
			return strReturn;    	

		if (strReturn.indexOf("##CLIENTIDCOLL##") != -1 )
		{
			strTemp = GetClientIdColl();    		
			if (StringUtils.IsEmptyString(strTemp))
			{
				strTemp = "=##CLIENTIDCOLL##";
				strReturn = StringUtils.Replace(strReturn, strTemp, " IS NOT NULL ");
			}
			else if (strTemp.indexOf(",") == -1 )
				strReturn = StringUtils.Replace(strReturn, "=##CLIENTIDCOLL##",  "=" + strTemp);
			else
				strReturn = StringUtils.Replace(strReturn, "=##CLIENTIDCOLL##",  " IN (" + strTemp + ")");

			if (strReturn.indexOf("##") == -1)
				return strReturn;        
		}

		if (strReturn.indexOf("##MULTIKEY##") != -1 )
			strReturn = StringUtils.Replace(strReturn, "##MULTIKEY##", GetMultipleKeyString(true));

		if (strReturn.indexOf("##") == -1)
			return strReturn;

		if (strReturn.indexOf("##FLD_") != -1 )
		{
			strReturn = ReplaceFieldValueMacros(strReturn, "##FLD_");
			if (strReturn.indexOf("##") == -1)
				return strReturn;

		}
		if (strReturn.indexOf("##OWN_") != -1 )
		{
			XoneDataObject objOwnerItem = m_owner.getOwnerObject();
			if (objOwnerItem != null)
			{
				strReturn = objOwnerItem.ReplaceFieldValueMacros(strReturn, "##OWN_");
				if (strReturn.indexOf("##") == -1)
					return strReturn;
			}
		}

		strReturn = strReturn.replace('"', '\'');
		strReturn = StringUtils.Replace(strReturn, "##QUOTES##", "\"");
		
		int nStart, nEnd;
		String sParam;
		
		
		/* Cambia las macros ##ISNULL(FIELD)## por la comparacion del campo con su valor
		 * */
		if (strReturn.indexOf("##") != -1){

			while(true){
				nStart = strReturn.indexOf("##ISNULL(");
				if (-1 == nStart)
					break;

				nEnd = strReturn.indexOf(")##", nStart + 8);
				if(-1 == nEnd)
					break;
				sParam = strReturn.substring(nStart + 9, nEnd);
				Object oVal = get(sParam);
				String rValue = null;

				String sCls = oVal.getClass().getName();
				if (sCls.equalsIgnoreCase("string")){
					rValue = oVal.toString();
					if (StringUtils.IsEmptyString(rValue))
						rValue = "(" + sParam + "='' OR {0} IS NULL)";
					else
						rValue = sParam + "=" + DevelopObjectValue(oVal);
				}else
					if (sCls.equalsIgnoreCase("integer") || sCls.equalsIgnoreCase("long")){
						//va contra ficha.
						double dblValor = NumberUtils.SafeToDouble(oVal);
						if (Math.abs(dblValor) < 0.000001){
							rValue = "(" + sParam + "=0 OR {0} IS NULL)";
							break;
						}

						oVal = get(sParam);
						rValue = sParam + "=" + DevelopObjectValue(oVal);
						break;
					}
					else
						rValue = sParam + "=" + DevelopObjectValue(oVal);

				strReturn = strReturn.substring(0, nStart)+rValue+strReturn.substring(nEnd + 3);
			}
		}

		if (strReturn.indexOf("##") == -1)
			return strReturn;
		
		return strReturn;
	}

	public boolean GenerateField(String FieldName, String Mask) throws Exception
	{
		XmlNode         xNode;
		XmlNode         xNodePar;
		XmlNodeList     xNodeList;
		int             j, i, nPlaces;
		boolean         bNumeric;
		String          strVal, strFieldType, strType, strSQL, strName, strPad;
		Object          objVal = null;
		Double          dblValue;
		Long            lngValue;
		ResultSet 			    rsAux = null;

		xNodePar = m_owner.GetNode("generate");
		if( xNodePar == null)
		{
			put(FieldName, Mask);
			return true;
		}

		xNode = xNodePar.SelectSingleNode("field", "name", FieldName);
		if(xNode != null)
		{
			strVal = XmlUtils.GetNodeAttr(xNode, "mask");
			if(StringUtils.IsEmptyString(strVal))
				strVal = "[%VALUE]";

			xNodeList = xNode.SelectNodes("rule");
			for(i = 0; i < xNodeList.count(); i++)
			{
				xNode = xNodeList.get(i);
				strType = XmlUtils.GetNodeAttr(xNode, "type");
				if(strType.equals("field"))
				{
					strType = XmlUtils.GetNodeAttr(xNode, "places");
					nPlaces = NumberUtils.SafeToInt(strType);
					if( getIdFieldName().equals((strName = XmlUtils.GetNodeAttr(xNode, "src"))))
					{
						strType = GetObjectIdString();
						objVal = strType;
						strFieldType = "T";
					}
					else
					{
						strFieldType = FieldPropertyValue(strName, "type");
						if(StringUtils.IsEmptyString(strFieldType))
							strFieldType = "T";

						if(!FieldExists(strName))
						{
							String strEx = m_messages.GetMessage("SYS_MSG_COLL_UNDEFINEDFIELD", 
									"XoneDataObject::GenerateField has failed. Field '{0}' undefined in collection '{1}'.");
							strEx = strEx.replace("{0}", strName);
							strEx = strEx.replace("{1}", m_owner.getName());
							throw new XoneGenericException(-1890, strEx);
						}

						objVal = get(strName);
					}
					if(strFieldType.startsWith("T"))
					{                    
						if((objVal instanceof String))
							strType = objVal.toString();
						else
							strType = objVal.toString();

						strPad = XmlUtils.GetNodeAttr(xNode, "numeric");
						bNumeric = StringUtils.ParseBoolValue(strPad, false);
						if( bNumeric )
						{                    	
							strPad = "";	
							for(j=0; j < strType.length(); j++)
							{
								if( StringUtils.IsDigit(strType.charAt(j)) )
									strPad += strType.charAt(j);
								if(strPad.length() >= nPlaces)
									break;
							}
							strType = strPad;
						}
						if( nPlaces > 0)
							strType = strType; 
						else
							strType = strType; 

						strPad = XmlUtils.GetNodeAttr(xNode, "padchar");
						if( !StringUtils.IsEmptyString(strPad) )
							strType = StringUtils.Replace(strType, " ", strPad);
					}
					else if( nPlaces > 0 )
					{
						dblValue = new Double(NumberUtils.SafeToDouble(objVal));
						strType = dblValue.toString();

						if( strType.length() > nPlaces)
							strType = strType.substring(0, nPlaces);
						else
							while( strType.length() < nPlaces )
								strType += "0"; 
					}
					else
					{
						lngValue = new Long(NumberUtils.SafeToLong(objVal));
						strType = lngValue.toString();
					}
					if( nPlaces > 0 )
					{
						strFieldType = XmlUtils.GetNodeAttr(xNode, "orientation");
						if( StringUtils.IsEmptyString(strFieldType) )
							strFieldType = "right";

						if(strFieldType.equals("right"))
							strType = strType.substring(strType.length() - nPlaces, strType.length());
						else
							strType = strType.substring(0, nPlaces);                    	
					}
					strName = "[" + XmlUtils.GetNodeAttr(xNode,"name") + "]";
					strVal = StringUtils.Replace(strVal, strName, strType);
				}
				else if( strType.equals("sql") )
				{
					strSQL = XmlUtils.GetNodeAttr(xNode, "sql");                
					strName = XmlUtils.GetNodeAttr(xNode, "name");
					strSQL = PrepareSqlString(strSQL);

					try
					{
						if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
							Utils.DebugLog("XoneDatabase.log", 
									"GenerateField (" + FieldName + "): " + strSQL);

						rsAux = m_owner.getConnection().CreateRecordset(strSQL);
						if(rsAux != null)
						{
							if( rsAux.next() )
							{    			    	    	
								objVal = rsAux.getValue(strName,
										m_owner.getTypeFromXml(m_owner.PropType(strName)));    			    	 
								strSQL = DevelopObjectValue(objVal);
							}    			    
							else
								strSQL = XmlUtils.GetNodeAttr(xNode, "oneof");

							rsAux.close();
							rsAux = null;
						}
						else
							throw new XoneGenericException(-1999,
                                    m_messages.GetMessage(
                                    		"SYS_MSG_OBJ_GENERATEFLDFAIL", 
                                    		"CXoneDataObject::GenerateField failed. Cannot execute rule SQL."));
						
					}
					catch(Exception ex)
					{
						if(rsAux != null)
						{
							try
							{
								rsAux.close();
							}
							catch(SQLException e1) {}
						}

						String strEx = m_messages.GetMessage("SYS_MSG_GENERALFAIL", 
								"{0} failed. ");
						strEx = strEx.replace("{0}", "CXoneDataObject::GenerateField");
						strEx = strEx.concat(ex.getMessage());
						throw new XoneGenericException(-10001 , strEx);
					}

					strName = "[" + strName + "]";
			        strVal = StringUtils.Replace(strVal, strName, strSQL);
				}
			}

			strVal =  ProcessGeneratedString(strVal, Mask);
			strFieldType = FieldPropertyValue(FieldName, "type");
			objVal = GetValueFromString(strVal, strFieldType);

			SetPropertyValue(FieldName, objVal);
		}
		else 
			put(FieldName, Mask);

		return true;
	}
}
