package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject {

	// Date masks and formats
	public static final String XONE_DATE_MASK_US = "mdy";
	public static final String XONE_DATE_MASK_EU = "dmy";
	private static final int XONE_DATEFORMAT_US = 0;
	private static final int XONE_DATEFORMAT_EU = 1;
	private static final int XONE_DATEFORMAT_ISO = 2;
	
	// Flags
	protected boolean m_bNewObject = true;
	protected boolean m_bIsCreating;
	protected boolean m_bPropagateDirty;
	protected boolean m_bUseTimestamp;
	protected boolean m_bDependent;
	protected boolean m_bReadOnly;
	protected boolean m_bForceCurrChanges;
	protected boolean m_bXlatExist;	

	// Properties (caches)	
	protected String m_strObjectId;
	protected long m_lObjectId;
	protected Hashtable<String, Object> m_lstNormalProperties = new Hashtable<>();
	protected Vector<String> m_lstDirtyProperties = new Vector<>();
	
	// Owner collection and messages
	protected XoneDataCollection m_owner;
	protected XoneMessageHolder m_messages;
	
	

	private boolean CheckUniqueFields() throws Exception {
		
		boolean bFail = false;
		String FunctionName = "CXoneDataObject::CheckUniqueFields";	
				
		XoneDataCollection coll = m_owner;
		
		do {			
			
			XmlNodeList props;
						
			// Check collection property or fast check
			props = coll.GetNodeList("prop","unique-filter]", null, true);
				
			for (int i=0; i < props.count(); i++) {
					
				XmlNode prop = props.get(i);
				
				String strFilter = XmlUtils.GetNodeAttr(prop, "unique-filter");
				
				if(StringUtils.IsEmptyString(strFilter))
				{
					continue;
				}
				
				strFilter = PrepareSqlString(strFilter);
				strFilter = m_owner.PrepareFilter(strFilter);
				
			    String text = m_owner.getLinkFilter();
			    if(!StringUtils.IsEmptyString(text))
			    {
			    	strFilter = "(" + strFilter + ") AND (" + m_owner.PrepareFilter(text) + ")";
			    }
			    
				
				String strCmd;
				
				if(!StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(prop, "fast-check"), false)) { //Default
					
					if(!m_owner.getUseRawSql())
					{	
						strCmd = "SELECT " + getIdFieldName() + " FROM (" + m_owner.getAccessString() +  ") rrss WHERE (" + strFilter + ")";
					} 
					else
					{
						strCmd = m_owner.EmbedFilters(strFilter);
					}				
					
				} else { // Fast check table
					strCmd = "SELECT " + getIdFieldName() + " FROM " + getFixedObjectName() +  " WHERE (" + strFilter + ")";
				}
				
				if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
	    		{	    			
	    			Utils.DebugLog("XoneDatabase.log", "CheckUniqueFields: " + strCmd);
	    		} 
				
					
				ResultSet rs = m_owner.getConnection().CreateRecordset(strCmd);
				
				if(rs != null) { 
					
					if(rs.next()) {
						bFail = true;
					}

					rs.close();

					if(bFail) {
						String strFieldName = prop.getAttrValue("name");
						String strErrorKey = prop.getAttrValue("error-key");
						String strErrorMsg;
						if(StringUtils.IsEmptyString(strErrorKey)) {
							strErrorMsg = prop.getAttrValue("error-msg");
						}else {
							strErrorMsg = m_messages.GetMessage(strErrorKey, "");
						}
						if(StringUtils.IsEmptyString(strErrorMsg)) {
							strErrorMsg = m_messages.GetMessage("SYS_MSG_OBJ_CHKUNIQFLDFAIL_02", "{0} failed. Field '{1}' is not unique in collection '{2}'")
							.replace("{0}", FunctionName)
							.replace("{1}", strFieldName)
							.replace("{2}", m_owner.getName());
						}
						throw new XoneGenericException(-7000, strErrorMsg);						
					}
				
				}else {
					String strMsg = m_messages.GetMessage("SYS_MSG_OBJ_CHKUNIQFLDFAIL_01", "{0} failed. Cannot open data source to check data.").replace("{0}", FunctionName);
					throw new XoneGenericException(-7500, strMsg);
				}
			}
			
			coll = coll.getParentCollection();
		} while(coll != null);		
		
		return true;
	}
	

	private String MapField(String FieldName, boolean DatabaseField)
	{
		return m_owner.MapField(FieldName, DatabaseField);
	}	

	private boolean BeforeSave() throws Exception {
		
		XoneDataCollection host = m_owner;
		boolean bInherit = true;
		
		do {
		
			XmlNode insertNode = host.GetNode("insert");
			
			// Evaluates before action, if any
			if (insertNode != null) {
				
				XmlNodeList nodeList = insertNode.SelectNodes("beforeaction");
				
				int i;
				
				for (i=0; i < nodeList.count(); i++) {
					XmlNode contNode = nodeList.get(i);				
					if(EvaluateNodeRules(contNode)) {
						if(!ExecuteNodeAction(contNode)) {							
							return false;
						}
					}
				}

				bInherit = StringUtils.ParseBoolValue(host.CollPropertyValue("inherits"), true);
				
				// Evaluate rules
				nodeList = insertNode.SelectNodes("rule");
				
				for (i=0; i < nodeList.count(); i++) {
					XmlNode contNode = nodeList.get(i);
					if(!EvaluateRule(contNode)) {
						return false;
					}
				}
			
			}
			
			if(!bInherit) { 
				host = null;
			} else {
				host = host.getParentCollection();
			}
			
		} while(host != null);		
				
		return true;
	}
	

	private Object GetValueFromString(String StringValue, String Type) throws XoneGenericException {
		return GetValueFromString(StringValue,Type,null);
	}
	
	private Object GetValueFromString(String StringValue, String Type, String UseDatemask) throws XoneGenericException {
	
		Object value = null;
		String strVal;
		Calendar dt = Calendar.getInstance();
		
		try {
			
			strVal = StringValue;
			
			if(StringUtils.IsEmptyString(strVal)) {
				value = strVal;
			} else if(strVal.equals("##NULL##") || strVal.equals("##EMPTY##")) {
				value = null; // Or should it be a empty string?
			} else {
				
				if(StringUtils.IsEmptyString(Type))
					Type = "T"; // By default, string
				else
					if(Type.equals("type")) 
						Type = "T";
				
				if(strVal.charAt(0) == '\'') { 
					strVal = strVal.substring(1, strVal.length() - 2);
				}
				
				if(strVal.equals("##NOW##") || strVal.equals("##NOW_NOTIME##") || strVal.equals("##NOW_TIME##")) {
					if(Type.charAt(0) == 'D') {
						// Clears time
						if(strVal.equals("##NOW##") || strVal.equals("##NOW_NOTIME##")) {
							ObjUtils.ZeroCalendarTime(dt);
						}						
						value = dt;
					} else if(Type.equals("TD")) {
						String dateText = String.format("%04d%02d%02d", dt.get(Calendar.YEAR),dt.get(Calendar.MONTH) + 1,dt.get(Calendar.DATE));
						value = dateText;
					}
				}
				
				if(strVal.equals("##DAY##"))
					value = new Long(dt.get(Calendar.DATE));
				
				if(strVal.equals("##MONTH##"))
					value = new Long(dt.get(Calendar.MONTH) + 1);
				
				if(strVal.equals("##YEAR##"))
					value = new Long(dt.get(Calendar.YEAR));
				
				if(value == null) {
					
					// Check replacement values
					if(strVal.indexOf("##") != -1)
						strVal = PrepareSqlString(strVal);
					
					// Replace remaining macros
					if (strVal.contains("##")) {
						strVal = m_owner.EvaluateAllMacros(strVal);
					}
					
					// Text based
					if(Type.startsWith("T")) {
						if(strVal.equals("''")) {
							strVal = "";
						} else {
							if(strVal.startsWith("'"))
								strVal = strVal.substring(0, strVal.length() - 1);
							if(strVal.endsWith("'"))
								strVal = strVal.substring(0, strVal.length() - 1);
						}
						value = strVal;
					}
					
					// Numbers
					if(Type.charAt(0) == 'N'){
						if(strVal.equals("NULL")) {
							value = null;
						} else {
							if(Type.equals("NC")) {
								if(!strVal.equals("on") && !strVal.equals("1") && !strVal.equals("yes") && !strVal.equals("true")) {
									value = new Long(0);
								} else {
									value = new Long(1);
								}
							} else {
								if(Type.length() == 1) {
									try {
										value = NumberUtils.SafeToLongObj(strVal);
									} catch(Exception e) {
										value = new Long(0);
									}
								} else {
									try {
										value = new Double(NumberUtils.SafeToDouble(strVal));
									} catch(Exception e) {
										value = new Double(0.00f);
									}
								}
							}
						}
					}
					
					// Date
					if(Type.startsWith("D")) {
						String str = strVal.trim();
						if(!StringUtils.IsEmptyString(str)) {
							if(strVal.equals("NULL")) {
								value = null;
							} else {								
								String strDatemask = UseDatemask;
								if (StringUtils.IsEmptyString(strDatemask)) {
									strDatemask = m_owner.getConnection().getDatemask();
								}
								if(strDatemask.startsWith("#"))
									strDatemask = strDatemask.substring(2, strDatemask.length()-2);
									
								int nFormat;
								
								if(strDatemask.equals(XONE_DATE_MASK_US))
									nFormat = XONE_DATEFORMAT_US;
								else
									if(strDatemask.equals(XONE_DATE_MASK_EU))
										nFormat = XONE_DATEFORMAT_EU;
									else
										nFormat = XONE_DATEFORMAT_ISO;
								
								String strDate;
								String strMonth;
								String strYear;
								
								String[] strComponents = StringUtils.Split(strVal, '/');
								
								switch(nFormat)
								{
									case XONE_DATEFORMAT_US:								
										strMonth = strComponents[0];
										strDate = strComponents[1];
										strYear = strComponents[2];
										break;
									case XONE_DATEFORMAT_EU:
										strDate = strComponents[0];
										strMonth = strComponents[1];
										strYear = strComponents[2];
										break;
									default:
										strDate = strComponents[2];
										strMonth = strComponents[1];
										strYear = strComponents[0];
										break;
								}
								
								// Sistema puede ser distinto de usuario
								String strSysDateMask = getOwnerApp().getSysDatemask();
								
								if(strSysDateMask.equals(XONE_DATE_MASK_US))
									nFormat = XONE_DATEFORMAT_US;
								else
									if(strSysDateMask.equals(XONE_DATE_MASK_EU))
										nFormat = XONE_DATEFORMAT_EU;
									else
										nFormat = XONE_DATEFORMAT_ISO;
								
								switch(nFormat)
								{
									case XONE_DATEFORMAT_US:
										str = strMonth + "/" + strDate  + "/" + strYear;
										if(strComponents.length > 3)
											str += " " + strComponents[3];									
										break;
									case XONE_DATEFORMAT_EU:
										str = strDate + "/" + strMonth + "/" + strYear;
										break;
									case XONE_DATEFORMAT_ISO:
										str = strYear + "/" + strMonth + "/" + strDate;
										if(strComponents.length > 3)
											str += " " + strComponents[3];
										break;
								}
								
								value = StringUtils.ParseDateString(str);
							}
						}
					}
				}
			}
		} catch(XoneGenericException e) {
			throw e;
		} catch(Exception e) {
			throw new XoneGenericException(-7000, e.getMessage());
		}
		
		return value;
	}
	
	private String ProcessGeneratedString(String Value, String Mask) {
		
		String str = Value;
		
		str = StringUtils.Replace(str, "[%VALUE]", Mask);
		
		if(str.indexOf("[%EAN-13-DC]") != -1) {
			String strVal = GenerateEAN13CheckCode(str.substring(0, 12));
			str =  StringUtils.Replace(str, "[%EAN-13-DC]", strVal);
		}
		
		Calendar dt = Calendar.getInstance();
		
		if(str.indexOf("[%TEXT-DATE]") != -1) {
			String strVal = String.format("%02d%02d%04d", dt.get(Calendar.DATE), dt.get(Calendar.MONTH) + 1, dt.get(Calendar.YEAR));
			str =  StringUtils.Replace(str, "[%TEXT-DATE]", strVal);
		}
		
		if(str.indexOf("[%DAY]") != -1) {
			String strVal = String.format("%02d", dt.get(Calendar.DATE));
			str =  StringUtils.Replace(str, "[%DAY]", strVal);
		}
		
		if(str.indexOf("[%MONTH]") != -1) {
			String strVal = String.format("%02d", dt.get(Calendar.MONTH) + 1);
			str =  StringUtils.Replace(str, "[%MONTH]", strVal);
		}
		
		if(str.indexOf("[%YEAR]") != -1) {
			String strVal = String.format("%04d", dt.get(Calendar.YEAR));
			str =  StringUtils.Replace(str, "[%YEAR]", strVal);
		}
		
		if(str.indexOf("[%RANDOM]") != -1) { 
			Random r = new Random();			
			int randomA = r.nextInt();
			int randomB = r.nextInt();
			String strVal = String.format("%05d%05d", randomA, randomB);
			str =  StringUtils.Replace(str, "[%RANDOM]", strVal);
		}
		
		return str;
	}	

	private String GenerateEAN13CheckCode(String Code) {
		
		int sum = 0, digit = 0;
		int index;
		
		if(Code.length() == 12) {
			for(index=0; index < 12; index++) {
				if(index % 2 == 0) {
					sum += NumberUtils.SafeToInt(Code.substring(index, index + 1));
				} else {
					sum += NumberUtils.SafeToInt(Code.substring(index, index + 1))*3;
				}
			}
			
			digit = 10 - (sum % 10);
			
			if(digit == 10) {
				digit = 0;
			}
		}
		
		return String.format("%01d", digit);
	}
	
	
	/*
	 * Public methods
	 */
	public String DevelopObjectValue(Object Value) {
		return m_owner.DevelopObjectValue(Value);
	}

	public XmlNode GetNode(String NodeName) {
		return m_owner.GetNode(NodeName);
	}

	public String GetRawStringField(String FieldName) throws Exception {
		return GetRawStringField(FieldName, false, false);
	}

	public String GetRawStringField(String FieldName, boolean TrimLeft, boolean TrimRight) throws Exception {
		String str  = StringUtils.SafeToString(GetPropertyValue(FieldName));
		
		if(!StringUtils.IsEmptyString(str)) {
			if(TrimLeft && TrimRight)
				str = str.trim();			
		}
		
		return str;
	}

	public int GetRawNumberField(String FieldName) throws Exception {
		int n = NumberUtils.SafeToInt(GetPropertyValue(FieldName));
		return n;
	}

	/**
	 * Replaces every macro that starts with Prefix and ends with '##' by
	 * the developed value of the field it names.
	 */
	private String ReplaceFieldValueMacros(String Sentence, String Prefix) throws Exception {
		
		String FunctionName = "CXoneDataObject::ReplaceFieldValueMacros";
		
		int nPrefix,nPostfix;
		String strTmp;
		String strRpl;
				
		nPrefix = Sentence.indexOf(Prefix);
		
		while(nPrefix != -1) {			
			
			nPostfix = Sentence.indexOf("##", nPrefix + 1);
			
			if(-1 == nPostfix) { 
				String strMsg = m_messages.GetMessage("SYS_MSG_OBJ_REPLFLDVALUEMACROFAIL", "{0} failed. Syntax error in expression '{1}'").replace("{0}", FunctionName).replace("{1}", Sentence);
				throw new XoneGenericException(-13667, strMsg);
			}
			
			strTmp = Sentence.substring(nPrefix + 6, nPostfix);			
			
			Object fieldValue = null;
			
			// Get value
			if(strTmp.length() > 1 && strTmp.charAt(0) == '$' && strTmp.charAt(1) == '$') {
				strTmp = strTmp.substring(1, strTmp.length() - 1); 
			}	
						
			fieldValue = get(strTmp);
			strTmp = DevelopObjectValue(fieldValue);

			// Replace macro in string 
			strRpl = Sentence.substring(nPrefix, nPostfix+2);
			Sentence = StringUtils.Replace(Sentence, strRpl, strTmp);			 	
		
			nPrefix = Sentence.indexOf(Prefix);
		} 
				
		return Sentence;			
	}
	
	private String GetMultipleKeyString(boolean Develop) throws Exception { 
		String strKey = "";
		
		if(m_owner.getMultipleKey()) {
			
			for(int i=0; i < m_owner.getKeyFields().size(); i++) {

				String s = (String) m_owner.getKeyFields().elementAt(i);

				Object value = get(s);
				
				if(value != null) {
					String strTmp = s + "=" + DevelopObjectValue(value);
					if(strKey.length() > 0) {
						strKey += (Develop ? " AND " : ",");
					}
					strKey += strTmp;			
				}
			}		
			
			
		} else {
			strKey = getIdFieldName() + "=" + GetObjectIdString(Develop); 
		}
		
		return strKey;
	}
	
	public String GetClientIdColl() {
		return String.format("%d", m_lObjectId);
	}
	
	public void OnNormalSearh() {

	}
	
	public boolean OnCreate(boolean CreateNew) throws XoneGenericException {
		
		m_bIsCreating = true;
		
		try {
		
			if(true == m_owner.getSpecial()) {
				m_bPropagateDirty = false; // Special collections don't allow dirty propagation
			}
			
			// Reads collection attributes
			m_bPropagateDirty = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("propagate-dirty"),m_bPropagateDirty);
			
			// Checks if has time stamps
			if(FieldExists("OBJTIMESTAMP"))
			{
				m_bUseTimestamp = true;
			}
			
			// Check persistence settings
			m_bForceCurrChanges = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("forcechanges"), false);
			m_bXlatExist = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("xlat-exist"), true);	
			
			// Look for create actions
			XoneDataCollection coll = m_owner;
			int nCount=0;
			XmlNodeList nodeList;
			do
			{	
				nodeList = null;
				XmlNode createNode = coll.GetNode("create");
				if (createNode != null) {
					nodeList = createNode.SelectNodes("action");
					nCount = nodeList.count();
				}
				coll = coll.getParentCollection();
			} while(coll != null && nCount == 0);
			
			if(nodeList != null)
			{
				for (int i=0; i < nodeList.count(); i++) {
					XmlNode node = nodeList.get(i);
					
					// Check for always action
					boolean bAlways = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(node, "always"), false);
					XmlUtils.GetNodeAttr(node, "name");
					
					if(CreateNew || bAlways) {
						if(EvaluateNodeRules(node)) {
							if(!ExecuteNodeAction(node)) {
								return false;
							}
						}
					}
				}
			}
				
			// Retains dependent options
			m_bDependent = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("dependent"), true);
			
			m_bIsCreating = false;
			
		} catch(Exception e) {
			String strMsg = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::OnCreate").concat(e.getMessage());
			throw new XoneGenericException(-10181, strMsg);
		}
		
		return true;
	}
	
	public boolean PrepareSpecialCollection(XoneDataCollection Collection){		
		return true;
	}
	
	protected String resolveFieldName(String name) {
		
		if((TextUtils.isEmpty(name)==true || name.startsWith("##")==true)
				&& TextUtils.isEmpty(name)==false) {
			
			XmlNode properties = m_owner.getProperties();
			
			if(properties!=null) {
				String index;
				int n = name.indexOf("##", 2);
				if(n < 0) {
					n = name.length();
				}
				index = name.substring(2, n);
				
				XmlNode nd = properties.SelectSingleNode("prop", "index", index);
				if(nd != null) {
					name = nd.getAttrValue("name");
				}
			}
				
		}
	
		return name;
	}
	
	protected String reverseResolveFieldName(String name) {
		
		if(m_owner.isIndexed() && !TextUtils.isEmpty(name)) {			
			XmlNode properties = m_owner.getProperties();
			
			if(properties!=null) {
				
				String index;
				try {
					index = m_owner.FieldPropertyValue(name, "index");
				} catch(Exception e) {
					return name;
				}
				
				if(!TextUtils.isEmpty(index)) {
					name = "##" + index;
				}
			}					
		}
		
		return name;
	}
	
	public boolean Load(ResultSet Source) throws Exception {
		
		boolean bRet = false;
		
		try {
			
			m_lstNormalProperties.clear();
			
			ClearContents();
			
			String strFieldName;
			Object objVal;
			
			for(int i=0;i<Source.getColumnCount(); i++) {

				
				strFieldName = Source.getColumnName(i);
				strFieldName = resolveFieldName(strFieldName);		
				
				objVal = Source.getValue(i+1,m_owner.getTypeFromXml(m_owner.PropType(strFieldName)));
				
				
				if(objVal != null) {
											
					if(objVal instanceof ResultSet && !strFieldName.startsWith("##") && !strFieldName.equals("ID")) {
						// Referenced object or collection
						if(LoadObjectContents(strFieldName, (ResultSet) objVal) == false) {
							return bRet;
						}
					} else {
						
						m_lstNormalProperties.put(strFieldName, objVal);
					} 
					
				} else {
					
					// Field null removes from property collection
					m_lstNormalProperties.remove(strFieldName);
				
				}
				
				// Object identification
				if(m_owner.getMultipleKey() == false) {				
					if(strFieldName.equals(getIdFieldName())) {
						
						// Numeric primary key
						if(m_owner.getStringKey() == false) {
							
							m_lObjectId = NumberUtils.SafeToLong(objVal);
							
							if(0L == m_lObjectId) {
								m_bReadOnly = true;
							} else {
								m_strObjectId = String.format("%d", m_lObjectId);
							}
							
						} else {
							
							if(objVal != null) {
								m_strObjectId = objVal.toString();
							}
							m_lObjectId = -1;
							
						}
						
					}
				}
			}
			
			// Reset Dirty property
			m_lstDirtyProperties.removeAllElements();
					
			// Multiple key
			if(m_owner.getMultipleKey() == true)
			{
				m_strObjectId = GetMultipleKeyString();
				m_lObjectId = -1;
			}
					
			
			// Reset Dirty flag
			SetDirty(false);
					
			// Clear m_bNewObject flag
			m_bNewObject = false;
			
			bRet = OnLoad();
									
		} catch (Exception e) {
			throw e;
		}
		
		return bRet;		
	}	

}
