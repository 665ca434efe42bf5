package xone.runtime.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject
{
	///////////////////////////////////////////////////////////////////////
	// Class Members
	///////////////////////////////////////////////////////////////////////
	protected boolean m_bIsLoading; /** Is loading the object from the filer */

	protected boolean m_bDirty; /** The object values have been modified */
	protected boolean m_bFollowRules; /** Process rules on this object */
	protected boolean m_bReadOnly; /** The object is marked as readonly */
	protected boolean m_bIsCurrentItem; //** The object is the "current" collection item

	protected boolean m_bNewObject = true; //** The object has not been yet committed
	protected String m_strObjectId;    /** Current ObjectId (string based) */
	protected long m_lObjectId;   /** Current ObjectID (number) */
	protected Hashtable<String,Object> m_lstNormalProperties = new Hashtable<String, Object>(); /** Modified simple properties */
	protected XoneObjectList m_lstOldValues = new XoneObjectList(); /** Original object values (to restore) */
	protected Vector<String> m_lstDirtyProperties = new Vector<String>(); /** List of dirty properties */
	protected Vector<String> m_lstXlatProperties = new Vector<String>(); //** List of translated properties
	protected Vector<String> m_lstDevelopedXlatProperties = new Vector<String>(); //** List of translated & developed properties

	protected XoneDataCollection m_owner; //** Object collection
	protected boolean m_bPropagateDirty; //** Set container object dirty (if any)
	protected String m_strChangeField; //** Fields to send modified event notification 
	protected Vector<LinkData> m_lstLinkItems;
	protected XoneObjectList m_lstVariables; //** Run-time variable list
	protected boolean m_bIsCreating; //** Is currently creating the object (spooled)
	protected boolean m_bIsCloning;  //** Is creating a temp. clone from cache

	protected boolean m_bChangesMade; //** Did a change (store) during the Put Operation

	protected Hashtable<String,XoneDataCollection> m_lstContents; //** Collection fillers
	protected boolean m_bDependent; //** Object is auto-spooled from server
	protected boolean m_bContentsLoaded; //** Contents has been fully matched to database

	protected Vector<String> m_lstDevelopingFields; //** Cached developing fields for UPDATE
	protected XoneMessageHolder m_messages;  //** Localized errors and messages holder

	protected boolean m_bUseTimestamp; //** Updates flush the OBJTIMESTAMP field
	protected Calendar m_dtTimeStamp;  //** Last modification timestamp

	protected boolean m_bIsChecking; //** Is being checked using a filter text (GET operation)
	protected boolean m_bIsRestoring; //** Is being loaded from a filter performed on the updates table
	protected boolean m_bNewClone; //** Was cloned from a not-yet persistent and empty object
	protected boolean m_bForceCurrChanges; //** OnChange events will generate an update

	protected boolean m_bXlatExist; //** At least one property has been translated

	public XoneDataObject(XoneDataCollection OwnerCollection)
	{
		m_owner = OwnerCollection;
		m_bPropagateDirty = true;
		m_lstLinkItems = new Vector<LinkData>();
		m_lstVariables = new XoneObjectList();
		m_lstContents = new Hashtable<String, XoneDataCollection>();
		m_lstDevelopingFields = new Vector<String>();
		m_messages = getOwnerApp().getMessageHolder();
	}

	public boolean IsNew()
	{
	    boolean bNew = m_bNewObject;
	    
		//** A numeric identity key already assigned means the object exists
	    if (bNew && !m_owner.getStringKey())
	    {
			try
			{
				Object vl = GetPropertyValue(m_owner.getIdFieldName());
				if (NumberUtils.SafeToLong(vl) > 0)
				{
					boolean b = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("identity-key"), true);
					if (b)
						bNew = false;
				}
			}
			catch(Exception e) {}
	    }
	    
		return bNew;
	}

	public String getObjectName()
	{
	    return m_owner.getObjectName();
	}

	public String getIdFieldName()
	{
		return m_owner.getIdFieldName();
	}

	public String getUpdateObjectName()
	{
		return m_owner.getUpdateObjectName();
	}

	public int getContentsCount()
	{
	    return m_lstContents.size();
	}

	public Object getVariables(String VarName)
	{
	    if (!m_lstVariables.containsKey(VarName))
	    	return null;

	    return m_lstVariables.get(VarName);
	}

	public Object getVariables(int Index)
	{
	    return m_lstVariables.get(Index);
	}

	public void putVariables(String VarName, Object value)
	{
	    if (value == null)
	    {
	        if (m_lstVariables.containsKey(VarName))
	        	m_lstVariables.remove(VarName);
	    }
	    else
	    {
	    	m_lstVariables.put(VarName, value);
	    }
	}

	public void putVariables(int Index, Object value)
	{
	    m_lstVariables.put(Index, value);
	}

	public boolean getStringPK()
	{
	    return m_owner.getStringKey();
	}

	public Object getOldItem(String FieldName)
	{
		if (!m_lstOldValues.containsKey(FieldName))
			return null;
	    return m_lstOldValues.get(FieldName);
	}

	public void setOldItem(String FieldName, Object value)
	{
		m_lstOldValues.put(FieldName, value);
	}

	public boolean getReadOnly()
	{
	    return m_bReadOnly;
	}

	public void setReadOnly(boolean value)
	{
	    m_bReadOnly = value;
	}

	public boolean getIsCurrentItem()
	{
	    return m_bIsCurrentItem;
	}

	public void setIsCurrentItem(boolean value)
	{
	    boolean bOldVal = m_bIsCurrentItem;

	    m_bIsCurrentItem = value;

	    if (value)
	    {
			Object vl = GetRawPropertyValue(getIdFieldName());
	        m_strObjectId = StringUtils.SafeToString(vl);

	        if (m_owner.getStringKey())
	            m_lObjectId = -1;
	        else
	            m_lObjectId = NumberUtils.SafeToLong(vl);

	        // clear all fillers
	        Enumeration<String> e = m_lstContents.keys();
	        while (e.hasMoreElements())
	        {
	        	XoneDataCollection cnt = m_lstContents.get(e.nextElement());
	            cnt.Clear();
	        	cnt.setFilter(null);
	        }

	        m_lstNormalProperties.clear();
	        m_lstOldValues.clear();
	        ClearAllVariables();
	        SetDirty(false);

	        try
	        {
	            OnLoad();
	        }
	        catch(XoneGenericException e1)
	        {
	        	e1.printStackTrace();
	        }
	    }
	    else
	    {
	        if (bOldVal)
	        {
	            m_lObjectId = 0;
	            m_strObjectId = null;
	        }
	    }
	}

	public XoneApplication getOwnerApp()
	{
	    return (m_owner == null)?null:m_owner.getOwnerApp();
	}

	public boolean getFollowRules()
	{
	    return m_bFollowRules;
	}

	public void setFollowRules(boolean value)
	{
	    m_bFollowRules = value;
	}

	public String getRowId() throws Exception
	{
	    return this.get(m_owner.getConnection().getRowIdFieldName()).toString();
	}

	public void setRowId(String value) throws Exception
	{
		this.put(m_owner.getConnection().getRowIdFieldName(), value);
	}

	//////////////////////////////////////////////////////////////////////
	// Object ID
	//////////////////////////////////////////////////////////////////////
	public String GetObjectIdString() throws Exception
	{
	    return GetObjectIdString(false);
	}

	public String GetObjectIdString(boolean Develop) throws Exception
	{
	    String strID;
	    
	    if (!StringUtils.IsEmptyString(m_strObjectId) && !Develop)
	        strID = m_strObjectId;
	    else if (m_lObjectId > 0)
	    {
	        if (StringUtils.IsEmptyString(m_strObjectId))
	            m_strObjectId = String.format("%d", m_lObjectId);
	        
	        strID = m_strObjectId;
	    }
	    else if (!m_owner.getStringKey())
	    {
			if (Develop)
				strID = "NULL";
			else
				strID = "";
	    }
	    else if (m_owner.getMultipleKey())
	    {
	        m_strObjectId = GetMultipleKeyString(false);
	        strID = GetMultipleKeyString(Develop);
	    }
	    else if (Develop)
	    {
	    	strID = DevelopObjectValue(get(getIdFieldName()));
	    }
	    else
	    {
	        strID = get(getIdFieldName()).toString();
	        m_strObjectId = strID;
	    }

	    return strID;
	}

	public XoneDataObject ObjectItem(String FieldName) throws Exception
	{
		return ObjectItem(FieldName, null);
	}

	public XoneDataObject ObjectItem(String FieldName, String SearchCollName) throws Exception
	{
		XoneDataObject object = null;
	    
		String strCollName = SearchCollName;
	    if (StringUtils.IsEmptyString(strCollName))
	    {
	    	strCollName = FieldPropertyValue(FieldName, "mapcol");
	        if (StringUtils.IsEmptyString(strCollName))
	            return object;
	    }
	    
	    Object objId = get(FieldName);
	    if (objId != null)
	    {
	    	XoneDataCollection coll = getOwnerApp().GetCollection(strCollName);
	        if (coll != null)
	            object = coll.get(objId.toString());
	    }

	    return object;
	}

	//////////////////////////////////////////////////////////////////////
	// Dictionary Methods
	//////////////////////////////////////////////////////////////////////
	public String NodePropertyValue(String NodeName, String ItemName, String AttrName) throws Exception
	{
	    return NodePropertyValue(NodeName, ItemName, AttrName, true);
	}

	public String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate) throws Exception
	{
		String sVal;
	    if (m_owner == null)
	        sVal = null;
	    else
	    {
	    	sVal = m_owner.NodePropertyValue(NodeName, ItemName, AttrName);

			if (bEvaluate && !StringUtils.IsEmptyString(sVal))
			{
				//** Evaluate property values (string oriented)
				if (sVal.contains("##"))
				{
					if (sVal.equals("##XONE_EMPTY_STRING##"))
						sVal = null;
					else
					{
						sVal = PrepareSqlString(sVal);

						if (sVal.equals("NULL"))
		                    sVal = null;
		                else if (!StringUtils.IsEmptyString(sVal))
		                {
		                    if (sVal.startsWith("'") ||
		                       (sVal.endsWith("'") && (sVal.length() >= 2)))
		                	{
		                        sVal = sVal.substring(1, sVal.length() - 1);
		                	}
		                }
					}
				}
			}
	    }

	    return sVal;
	}

	public String FieldPropertyValue(String FieldName, String AttrName) throws Exception
	{
	    return FieldPropertyValue(FieldName, AttrName, true);
	}

	public String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception
	{
		String sVal;
	    if (m_owner == null)
	        sVal = null;
	    else
	    {
	    	sVal = m_owner.FieldPropertyValue(FieldName, AttrName);

			if (bEvaluate && !StringUtils.IsEmptyString(sVal))
			{
				//** Evaluate property values (string oriented)
				if (sVal.contains("##"))
				{
					if (sVal.equals("##XONE_EMPTY_STRING##"))
						sVal = null;
					else
					{
						sVal = PrepareSqlString(sVal);

						if (sVal.equals("NULL"))
		                    sVal = null;
		                else if (!StringUtils.IsEmptyString(sVal))
		                {
		                    if (sVal.startsWith("'") ||
		                       (sVal.endsWith("'") && (sVal.length() >= 2)))
		                	{
		                        sVal = sVal.substring(1, sVal.length() - 1);
		                	}
		                }
					}
				}
			}
	    }

	    return sVal;
	}

	////////////////////////////////////////////////////////////////////
	//object Access methods
	////////////////////////////////////////////////////////////////////
	public long getId()
	{
	    return m_lObjectId;
	}

	public Object get(String FieldName) throws Exception
	{
	    return GetItem(FieldName);
	}

	public void put(String FieldName, Object value) throws XoneGenericException, Exception
	{
	    PutItem(FieldName, value);
	}

	public void put(String FieldName, long value) throws Exception
	{
	    PutItem(FieldName, new Long(value));
	}

	protected void PutItem(String FieldName, Object o) throws XoneGenericException
	{
	    boolean bMask = true;
	    boolean bUpdate = true;
	    boolean bForce  = false;
	    boolean bUpdated = false;

	    String FunctionName = "CXoneDataObject::PutItem";
		m_bChangesMade = false;

	    try
	    {
		    String str = FieldName;
		    if (StringUtils.IsEmptyString(str))
		        return;

		    //** Rowset Status, ignore this (implicit property)
		    if (str.startsWith("#") || str.startsWith("@"))
		        return;

		    if (str.startsWith("%"))
		    {
		        //** Bitwise definitions (properties are not available at Fields propertybag)
		        PutBitmappedProperty(FieldName, o);
		        return;
		    }

		    //** Bitwised field?
		    String strType = FieldPropertyValue(str, "bit");
		    if (!StringUtils.IsEmptyString(strType))
		    {
		        PutBitmappedProperty(FieldName, o);
		        return;
		    }

		    //** Methods never store any values
		    if (!StringUtils.IsEmptyString(FieldPropertyValue(str, "method")))
		    	return;

		    //** Volatile fields are always sent as modified properties
		    String strType1 = FieldPropertyValue(str, "volatile");
		    if (StringUtils.ParseBoolValue(strType1, false))
		    	bForce = true;

		    if (str.startsWith("MAP_"))
		    {
		        bMask = false; //** Mapped fields do not mark the object as dirty
	    	}

		    /////////////////////////////////////////////////////////////////////
		    // Normal property
		    /////////////////////////////////////////////////////////////////////
		    Object OldValue;

		    if (m_lstNormalProperties.containsKey(str))
		       	OldValue = m_lstNormalProperties.get(str);
		    else
		    {
		        OldValue = null;
		        //** Mark this property as translated
		        if (!StringUtils.IsEmptyString(FieldPropertyValue(str, "xlat")))
	            	m_lstXlatProperties.addElement(str);
		    }

		    String strKey = str;
		    m_lstOldValues.remove(strKey);
		    if (OldValue != null)
		        m_lstOldValues.put(strKey, OldValue);

		    Object Value;

		    ///////////////////////////////////////////////////////////////////////////////////
		    // Object is a string, while original object is not (allows spool string only)
		    ///////////////////////////////////////////////////////////////////////////////////
		    if (o instanceof String)
		    {
		        str = o.toString();
				    
		        //** String Only: Apply validation rules
		        boolean bVal = StringUtils.ParseBoolValue(this.FieldPropertyValue(FieldName, "validate"), false);
		        if (bVal & !m_bIsCloning)
		        {
		        	String testVal = str;
		            XoneValidateData vd = new XoneValidateData(testVal);
		            if (!ValidateFieldValue(FieldName, vd))
		            {
		            	if (!vd.getAllow())
		            		return; //** Cancel property set operation (validation rejects)
		            	bUpdate = false;
		            }

		            str = vd.getValue().toString();
		        }

		        /////////////////////////////////////////////////////////////////////
		        // Native String
		        /////////////////////////////////////////////////////////////////////
		        strType1 = FieldPropertyValue(FieldName, "type");
		        if (StringUtils.IsEmptyString(strType1))
		            strType1 = "T"; //** default type

		        if (strType1.equals("X")) //** Obfuscated string property
		        {
		        	//** Copy String to a raw byte array
		        	if (!StringUtils.IsEmptyString(str))
		            {
		                byte[] buf = new byte[str.length()];
		                StringUtils.CopyAsBytes(str, buf, 0);

		                String strTmp = FieldPropertyValue(FieldName, "hash-type");
		                if (!StringUtils.IsEmptyString(strTmp))
		                	str = this.CalculatePasswordHash(str, strTmp);
		                else
		                	str = Base64.encodeBytes(buf);

		                o = str;
		            }
		        }
		        else if (strType1.equals("TD")) //** Native date
		        {
		        	str = AdjustDate(str);
		        	o = str;
		        }
		        else if (strType1.equals("TM")) //** Month year: MMYYYY
		        {
					/////////////////////////////////////////////////////////////////
			    	// Adjust MMYYYY
			    	/////////////////////////////////////////////////////////////////
		        	str = AdjustMonthYear(str);
		        	o = str;
		        }
		        else if (strType1.equals("TB")) //** Bank Acc
		        {
		        	str = FormatAcc(str);
		        	o = str;
		        }
		        else if (strType1.equals("TN")) //** To upper string
		        {
		        	str = str.toUpperCase();
		        	o = str;
		        }
		        else if (strType1.equals("TC")) //** CCC
		        {
		        	str = FormatCCC(str);
		        	str = this.AdjustAccNumber(str);
		        	o = str;
		        }
		        /////////////////////////////////////////////////////////////////////
		        // Numeric String
		        /////////////////////////////////////////////////////////////////////
		        else if (strType1.equals("D")) //** Date type
		        {
		            if (StringUtils.IsEmptyString(str))
		                o = null;
		            else
		            {
		                Calendar c = StringUtils.ParseDateString(str);
		                o = c;
		            }
		        }
		        else if (strType1.startsWith("N")) //** Numeric (long or double)
		        {
		        	if (strType1.length() == 1)
		        	{
		                long l = NumberUtils.SafeToLong(str);
		                o = new Long(l);
		        	}
		            else
		            {
		                double d = NumberUtils.SafeToDouble(str);
		                o = new Double(d);
		        	}
		        }

		        if (o instanceof String)
		        {
		            String strProtect = FieldPropertyValue(FieldName, "protect");
		            if (StringUtils.ParseBoolValue(strProtect, false))
		            {
		                //** Get field size
		                String szField = FieldPropertyValue(FieldName, "size");
		                if (!StringUtils.IsEmptyString(szField))
		                    ProtectString(str, NumberUtils.SafeToInt(szField));
		            }

		            if (bUpdate)
		            {
		        		m_lstOldValues.put(FieldName, OldValue);
		                //** If we are loading or cloning, do not rename the mapped field.
				        if (FieldName.startsWith("MAP_") || (m_bIsLoading && !m_bIsCloning))
				        	bMask = false;

		        		m_lstNormalProperties.put(FieldName, o);

		                bUpdated = true;
		            }
		        }
		    }
		    Value = o;

		    if (!(Value instanceof String) && !bUpdated)
		    {
		        //** Zero numeric ID values are stored as NULL
		        if (FieldName.startsWith("ID") && ObjUtils.IsNumeric(Value))
		        	if (NumberUtils.SafeToLong(Value) == 0)
		        		Value = null;
		    
		        String strProtect = FieldPropertyValue(FieldName, "validate");
		        if (StringUtils.ParseBoolValue(strProtect, false) && !m_bIsCloning)
		        {
			        boolean bAllow = false;
			        XoneValidateData vd = new XoneValidateData(Value);

			        if (!ValidateFieldValue(FieldName, vd))
			        {
						if (!bAllow)
				            return; //*** Cancel property set operation
						
						bUpdate = false; //*** Mark property as NON modified
			        }

			        Value = vd.getValue();
		        }

		        if (bUpdate || bForce)
		        {
		            if (OldValue != null)
		            	m_lstOldValues.put(FieldName, OldValue);
		            else 
		            	m_lstOldValues.remove(FieldName);

		            //** Property was set to NULL
		    		if (Value == null)
		            	m_lstNormalProperties.remove(FieldName);
		    		else
		    			m_lstNormalProperties.put(FieldName, Value);
		        }
		    }

		    //** Mark object data as modified. If object is loading, do not
		    //** raise changes or mark object as dirty. New sets doesn't add
		    //** to dirty properties list.
		    boolean bCheck;
		    if (!ObjUtils.EqualObj(OldValue, Value) || bForce)
		    {
				if (!m_bIsLoading && bUpdate)
					bCheck = true;
				else
					bCheck = false;
		    }
		    else
		    	bCheck = false;

		    if (bCheck)
		    {
		        if (bMask)
		        {
		            SetDirty(true);
		            if (!m_lstDirtyProperties.contains(FieldName))
		            	m_lstDirtyProperties.addElement(FieldName);
		        }

		        m_bChangesMade = true;

		        if (m_bUseTimestamp)
		        {
		            Date d = new Date();
		            if (m_dtTimeStamp == null)
		            	m_dtTimeStamp = Calendar.getInstance(); //** get system time
		            else
				        m_dtTimeStamp.setTime(d);
		        }
		    }

		    if (m_bDirty && m_bPropagateDirty && m_owner.getOwnerObject() != null)
		        m_owner.getOwnerObject().SetDirty(m_bDirty);

		    if (m_bChangesMade)
		    {
		        //** Keep the numeric object id in synch
		        if (FieldName.equals(getIdFieldName()))
		        {
		            if (!m_owner.getStringKey())
		                m_lObjectId = NumberUtils.SafeToLong(Value);
		        }

		        //** check link attribute or OnChange Event
		        strKey = FieldPropertyValue(FieldName, "updates");
		        if (!StringUtils.IsEmptyString(strKey))
		        {
		            Object o2 = PreprocessValue(FieldName, strKey, Value);
		    		SetPropertyValue(strKey, o2);
		        }

		        //** If the object is loading, do not launch onChange event.
		        if (!m_bIsLoading && m_owner != null)
		        {
		            //** Restore mapped field
		            if (!RestoreMappedFields(FieldName))
		            {
		            	String sb = m_messages.GetMessage("SYS_MSG_OBJ_PUTITEMFAIL", "{0} failed. Cannot update mapped fields.");
		            	sb = sb.replace("{0}", FunctionName);
			            throw new XoneGenericException(-23231, sb);
		            }

		            OnChange(FieldName);
		        }

		        //** Automatically (re)set the object timestamp protected attribute
		        if (m_bUseTimestamp && !FieldName.equals("OBJTIMESTAMP") && !FieldName.startsWith("MAP_"))
		            if (!m_bIsLoading || m_bIsCloning)
		                PutItem("OBJTIMESTAMP", m_dtTimeStamp);

		        m_bChangesMade = true; //** So the system is aware the user has changed something
		    }
	    }
	    catch(XoneGenericException e)
	    {
	    	throw e;
	    }
	    catch(Exception e)
	    {
	        //** Something wrong has happened so raise local custom exception to count it
	        String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
	        sb = sb.replace("{0}", FunctionName);
	        sb = sb.concat(e.getMessage());
	        throw new XoneGenericException(-10101, sb);
	    }
	}
	private String CalculatePasswordHash(String Source, String HashType)
	{
		MessageDigest md = null;
		
		if (HashType.equals("MD5"))
		{
			try
			{
				md = MessageDigest.getInstance("MD5");
			}
			catch(NoSuchAlgorithmException e)
			{
			}
		}
		else if (HashType.equals("SHA1"))
		{
			try
			{
				md = MessageDigest.getInstance("SHA1");
			}
			catch(NoSuchAlgorithmException e)
			{
			}
		}

        byte[] buf = new byte[Source.length()];
        StringUtils.CopyAsBytes(Source, buf, 0);

        if (md != null)
        {
	        md.update(buf);
	        byte[] btmp = md.digest();
	        buf = btmp;
        }

        return Base64.encodeBytes(buf);
	}

	private String AdjustAccNumber(String Value)
	{
		return AdjustAccNumber(Value, false);
	}

	private String AdjustAccNumber(String Value, boolean Force)
	{
		if ((Value.length() != 22) || (Value.indexOf("xx") != -1) || (Value.indexOf("XX") != -1))
		{
	        //** Combine 3 or 4 groups of numbers separated by hyphen characters
	    	//** in order to form a single string with hash characters.
	    	String strTmp = Value;
			if ((strTmp.length() == 23) && (strTmp.charAt(4) == '-') && (strTmp.charAt(9) == '-') && (strTmp.charAt(12) == '-'))
	    	{
	        	strTmp = Value.substring(0, 4) + Value.substring(5, 9) + "#" + 
	        	Value.substring(10, 12) + "#" + Value.substring(13, 23);
	    	}
	    	else if ((strTmp.length() == 20) && (strTmp.indexOf("-") == -1))
	    	{
		    	strTmp = Value.substring(0, 8) + "#" + Value.substring(8, 10) + "#" + 
		    				Value.substring(10, 20);
	    	}
			
	    	//** Regenerate the control digits when they are "XX" or when forced
	        if ((strTmp.length() == 22) && (strTmp.substring(9, 11).equals("XX") ||
	                                        strTmp.substring(9, 11).equals("xx") ||
	                                        Force))
	        {
	        	strTmp = strTmp.substring(0, 9) + GenerateAccDigits(strTmp) + strTmp.substring(10, 21);
	        }
	        
			Value = strTmp;
		}

		return Value;
	}
}
