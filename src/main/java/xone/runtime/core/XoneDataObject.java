/*
 * Holds one record of an XML-described collection in memory and keeps its values, change state and
 * database row in step. PutItem converts and validates incoming values, records old values and
 * dirty fields, then restores linked fields and runs onchange actions. GetItem sends reads to
 * method macros, bit flags, formulas, the collection's current item or the local cache, and
 * ProcessValue applies type defaults and display formats. Save builds an INSERT or UPDATE from the
 * changed or cached properties, fetches a numeric key, then runs insert actions, link
 * notifications and child contents saves, undoing the insert when a later step fails. Rules,
 * validate nodes and named actions from the schema are dispatched through EvaluateRule and
 * ExecuteNodeAction, usually taking the nearest matching node while walking up the parent
 * collections, and script calls arrive through Invoke.
 */
package xone.runtime.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeParameterInfo;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.scripting.vbscript.VbsScript;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Objeto de datos en memoria perteneciente a una colección
 * {@link XoneDataCollection}. Sus propiedades se definen en los esquemas XML.
 *
 * Runtime data object: cached property values, load and change events, delete rules and refresh
 * from the owner collection's connection.
 *
 * Data object of a collection. The private Do* methods carry out the XML-declared actions that
 * generate, propagate and copy field values.
 *
 * Boolean evaluators here return true when the rule fails. The XoneRuleResult ones store the
 * opposite, a pass flag.
 *
 * @see XoneDataCollection
 */
@SuppressWarnings("boxing")
public class XoneDataObject implements IRuntimeObject
{
	///////////////////////////////////////////////////////////////////////
	// Class Members
	///////////////////////////////////////////////////////////////////////
	protected boolean m_bIsLoading; /** Is loading the object from the filer */

	/**
	 * Set by PutItem when a masked field really changes outside loading. SetDirty(false) also
	 * empties m_lstDirtyProperties, and Save builds its column list only while this flag is true.
	 */
	protected boolean m_bDirty; /** The object values have been modified */
	/**
	 * DeleteObject asks CanDelete only when this is true and sets it back to true on each exit it
	 * reaches; UndoSave turns it off around its own delete so no delete rules stop the undo.
	 */
	protected boolean m_bFollowRules; /** Process rules on this object */
	/**
	 * Save returns true at once while this is set. Load sets it when a numeric key loads as 0, and
	 * Save sets it when the collection has a true readonly attribute.
	 */
	protected boolean m_bReadOnly; /** The object is marked as readonly */
	/**
	 * While true, raw reads go to m_owner.GetCurrentItemValue instead of the local cache, and
	 * deferred collections serve GetItem from the collection's current row.
	 */
	protected boolean m_bIsCurrentItem; //** The object is the "current" collection item

	/**
	 * Cleared by Load and by a successful INSERT in Save, set back by UndoSave. IsNew can still
	 * report false before that when a positive numeric identity key is present.
	 */
	protected boolean m_bNewObject = true; //** The object has not been yet committed
	/**
	 * Cached text form of the key. GetObjectIdString returns it directly for the plain form, and
	 * for multiple keys it holds the comma-joined key pairs.
	 */
	protected String m_strObjectId;    /** Current ObjectId (string based) */
	/**
	 * Positive only for numeric keys that were loaded, saved or assigned; string and multiple keys
	 * store -1 here and 0 means no key yet.
	 */
	protected long m_lObjectId;   /** Current ObjectID (number) */
	/**
	 * Keyed by field name. A null assignment removes the key, so a missing entry reads as null and
	 * GetNormalProperty then restores, develops or falls back to the type default from
	 * AdjustNullValue.
	 */
	protected Hashtable<String,Object> m_lstNormalProperties = new Hashtable<String, Object>(); /** Modified simple properties */
	/**
	 * Value each field had before its latest assignment, read back by getOldItem and the OldItem
	 * script property. PutItem rebuilds the entry on every set.
	 */
	protected XoneObjectList m_lstOldValues = new XoneObjectList(); /** Original object values (to restore) */
	/**
	 * Field names in order of their first change since the last SetDirty(false). Save writes only
	 * these columns when incremental-save is on, which is the default.
	 */
	protected Vector<String> m_lstDirtyProperties = new Vector<String>(); /** List of dirty properties */
	/**
	 * Fields whose first assignment happened while they carry an xlat attribute; ProcessValue
	 * develops a null read of these through DevelopXlatProperties.
	 */
	protected Vector<String> m_lstXlatProperties = new Vector<String>(); //** List of translated properties
	/**
	 * Fields ProcessValue has already developed, so the xlat lookup runs at most once for each of
	 * them.
	 */
	protected Vector<String> m_lstDevelopedXlatProperties = new Vector<String>(); //** List of translated & developed properties

	protected XoneDataCollection m_owner; //** Object collection
	/**
	 * True from the constructor; OnCreate lowers it for special collections and lets
	 * propagate-dirty override. PutItem marks the owner object dirty only when this is true.
	 */
	protected boolean m_bPropagateDirty; //** Set container object dirty (if any)
	/**
	 * Name of the field whose onchange actions are running. OnChange saves and restores the
	 * previous value, so nested changes unwind to the outer field.
	 */
	protected String m_strChangeField; //** Fields to send modified event notification 
	/**
	 * LinkData entries whose source values were not all available when registered; LinkItems
	 * retries them during Save and drops each one once CopyLinkFields copies every field.
	 */
	protected Vector<LinkData> m_lstLinkItems;
	/**
	 * Script-visible variables such as ##CLONESRC##; putVariables with a null value removes the
	 * entry instead of storing null.
	 */
	protected XoneObjectList m_lstVariables; //** Run-time variable list
	/**
	 * Set while OnCreate runs create actions. RestoreMappedFields does not push translated values
	 * to the owner object during that time.
	 */
	protected boolean m_bIsCreating; //** Is currently creating the object (spooled)
	/**
	 * Set by CloneStart and cleared by CloneEnd. While true PutItem skips validation rules, and a
	 * timestamped object still copies OBJTIMESTAMP during the copy.
	 */
	protected boolean m_bIsCloning;  //** Is creating a temp. clone from cache

	/**
	 * Reset at the start of every PutItem and set only for a real change outside loading; it gates
	 * the key sync, the updates attribute, the mapped-field restore and onchange.
	 */
	protected boolean m_bChangesMade; //** Did a change (store) during the Put Operation

	/**
	 * Child collections keyed by contents name, built on first use by LoadContents from clones of
	 * the src collections and owned by this object through setOwnerObject.
	 */
	protected Hashtable<String,XoneDataCollection> m_lstContents; //** Collection fillers
	/**
	 * Read from the dependent attribute in OnCreate, default true. Save skips a dependent object
	 * while its owner object is still new.
	 */
	protected boolean m_bDependent; //** Object is auto-spooled from server
	/**
	 * Set once LoadContents has built m_lstContents, so later Contents calls reuse the table
	 * instead of rebuilding it.
	 */
	protected boolean m_bContentsLoaded; //** Contents has been fully matched to database

	/**
	 * Fields being assigned by DevelopXlatProperties; an entry is added just before its put and
	 * removed right after it.
	 */
	protected Vector<String> m_lstDevelopingFields; //** Cached developing fields for UPDATE
	protected XoneMessageHolder m_messages;  //** Localized errors and messages holder

	/**
	 * Turned on by OnCreate when the collection declares OBJTIMESTAMP; PutItem then stamps
	 * m_dtTimeStamp and copies it into OBJTIMESTAMP on each real change.
	 */
	protected boolean m_bUseTimestamp; //** Updates flush the OBJTIMESTAMP field
	/**
	 * Created on the first timestamped change and reset to the current time on later ones; written
	 * into OBJTIMESTAMP by PutItem.
	 */
	protected Calendar m_dtTimeStamp;  //** Last modification timestamp

	protected boolean m_bIsChecking; //** Is being checked using a filter text (GET operation)
	/**
	 * Set by RestoreMappedFields while it assigns the search value to a newly created translation
	 * object; RestoreTranslatedValues on this object returns at once while it is set.
	 */
	protected boolean m_bIsRestoring; //** Is being loaded from a filter performed on the updates table
	protected boolean m_bNewClone; //** Was cloned from a not-yet persistent and empty object
	protected boolean m_bForceCurrChanges; //** OnChange events will generate an update

	/**
	 * Read from xlat-exist in OnCreate, default true. When true and the object has no positive
	 * numeric id, translation lookups search only loaded objects instead of the database.
	 */
	protected boolean m_bXlatExist; //** At least one property has been translated

	public XoneDataObject(XoneDataCollection OwnerCollection)
	{
		// OwnerCollection must not be null: getOwnerApp is used two lines below to fetch the
		// message holder that every error message in this class comes from.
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
	    // A new object is one Save must INSERT. The flag alone is trusted for string keys; numeric
	    // keys get the extra identity check below.
	    boolean bNew = m_bNewObject;
	    
		//** A numeric identity key already assigned means the object exists
	    if (bNew && !m_owner.getStringKey())
	    {
			// Reading the key may run formulas, restores or SQL; any exception is swallowed and
			// the object keeps its new flag.
			try
			{
				Object vl = GetPropertyValue(m_owner.getIdFieldName());
				if (NumberUtils.SafeToLong(vl) > 0)
				{
					// identity-key defaults to true, so a positive numeric key is enough on its
					// own. Example: ID 42 with no identity-key attribute makes IsNew return false
					// even before Save.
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
	    // A null value deletes the variable; Clone relies on this to remove ##CLONESRC## after the
	    // onclone actions.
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
		// Returns the value recorded before the latest PutItem of this field, or null when none
		// was recorded.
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
	    // Making the object the collection's current item resets it to a freshly loaded state
	    // taken from the collection's current row.
	    boolean bOldVal = m_bIsCurrentItem;

	    m_bIsCurrentItem = value;

	    if (value)
	    {
			// The key is read after the flag is set, so GetRawPropertyValue goes to
			// m_owner.GetCurrentItemValue instead of the stale local cache.
			Object vl = GetRawPropertyValue(getIdFieldName());
	        m_strObjectId = StringUtils.SafeToString(vl);

	        // String keys keep -1 as their numeric id; numeric keys take the current row's key,
	        // for example 17.
	        if (m_owner.getStringKey())
	            m_lObjectId = -1;
	        else
	            m_lObjectId = NumberUtils.SafeToLong(vl);

	        // clear all fillers
	        Enumeration<String> e = m_lstContents.keys();
	        // Child contents are emptied and unfiltered so they load again for the new current
	        // record.
	        while (e.hasMoreElements())
	        {
	        	XoneDataCollection cnt = m_lstContents.get(e.nextElement());
	            cnt.Clear();
	        	cnt.setFilter(null);
	        }

	        // Cached values, old values, variables and dirty state are dropped so later reads come
	        // from the collection's current row.
	        m_lstNormalProperties.clear();
	        m_lstOldValues.clear();
	        ClearAllVariables();
	        SetDirty(false);

	        try
	        {
	            // OnLoad runs onload change handlers and load actions; a failure is printed here
	            // and not passed to the caller.
	            OnLoad();
	        }
	        catch(XoneGenericException e1)
	        {
	        	e1.printStackTrace();
	        }
	    }
	    else
	    {
	        // Dropping current-item status clears the key only if the object really was the
	        // current item, so an unrelated object keeps its id.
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
	    // Reads the row id column, whose name comes from the owner's connection, and returns its
	    // text.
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
	    // Plain form of the key, suitable for display and for collection lookups.
	    return GetObjectIdString(false);
	}

	public String GetObjectIdString(boolean Develop) throws Exception
	{
	    // Develop asks for a SQL-ready form: NULL in place of a missing numeric key and the
	    // developed value of string keys.
	    String strID;
	    
	    // A cached text id is reused only for the plain form; the developed form is rebuilt every
	    // time.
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
	    	// A single string key in developed form goes through the owner's DevelopObjectValue,
	    	// the same formatting used for all SQL values built in this class.
	    	strID = DevelopObjectValue(get(getIdFieldName()));
	    }
	    else
	    {
	        // A plain single string key becomes the cached id.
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
		// Follows a reference field to the object it names: the collection comes from
		// SearchCollName or the field's mapcol attribute, and the field's value is the key handed
		// to that collection's get.
		XoneDataObject object = null;
	    
		String strCollName = SearchCollName;
	    if (StringUtils.IsEmptyString(strCollName))
	    {
	    	strCollName = FieldPropertyValue(FieldName, "mapcol");
	        // A field without mapcol and no explicit collection is not a reference, so no object
	        // is returned.
	        if (StringUtils.IsEmptyString(strCollName))
	            return object;
	    }
	    
	    Object objId = get(FieldName);
	    // A null reference value, or an unknown collection name, also gives null.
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
		// Reads an XML attribute through the owner and, when bEvaluate is set, expands ## macros
		// against this object's current values.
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
					// The ##XONE_EMPTY_STRING## marker forces a null result.
					if (sVal.equals("##XONE_EMPTY_STRING##"))
						sVal = null;
					else
					{
						sVal = PrepareSqlString(sVal);

						// After expansion the SQL word NULL becomes null, and a value that starts
						// with a quote or ends with one has its first and last characters removed,
						// so 'abc' becomes abc.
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
		// Same evaluation as NodePropertyValue for a field attribute. Most schema lookups in this
		// class go through here, so any ## macro in an attribute is expanded against the object's
		// current values.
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
	    // Numeric key, 0 before the key is known and -1 for string or multiple keys.
	    return m_lObjectId;
	}

	public Object get(String FieldName) throws Exception
	{
	    // Reads go through GetItem, which applies formulas, bit flags, defaults and display
	    // formatting.
	    return GetItem(FieldName);
	}

	public void put(String FieldName, Object value) throws XoneGenericException, Exception
	{
	    // All writes from scripts, actions and restores funnel into PutItem.
	    PutItem(FieldName, value);
	}

	public void put(String FieldName, long value) throws Exception
	{
	    // Boxes the number so PutItem takes its non-string path.
	    PutItem(FieldName, new Long(value));
	}

	protected void PutItem(String FieldName, Object o) throws XoneGenericException
	{
	    // bMask controls dirty marking, bUpdate whether the value is stored, bForce makes volatile
	    // fields count as changed even when equal, and bUpdated records that the string path
	    // already stored the value.
	    boolean bMask = true;
	    boolean bUpdate = true;
	    boolean bForce  = false;
	    boolean bUpdated = false;

	    String FunctionName = "CXoneDataObject::PutItem";
		// Cleared on entry so the flag describes only this call; PutItem sets it again only after
		// a real change.
		m_bChangesMade = false;

	    try
	    {
		    String str = FieldName;
		    // An empty name is ignored without error.
		    if (StringUtils.IsEmptyString(str))
		        return;

		    //** Rowset Status, ignore this (implicit property)
		    if (str.startsWith("#") || str.startsWith("@"))
		        return;

		    // A % name is a bit flag with no entry in the field list, so it goes straight to the
		    // bit writer.
		    if (str.startsWith("%"))
		    {
		        //** Bitwise definitions (properties are not available at Fields propertybag)
		        PutBitmappedProperty(FieldName, o);
		        return;
		    }

		    //** Bitwised field?
		    String strType = FieldPropertyValue(str, "bit");
		    // A field with a bit attribute stores into its linkedto holder field rather than into
		    // itself.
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

		    // MAP_ fields are looked-up copies from other collections, so changing them does not
		    // make the object dirty.
		    if (str.startsWith("MAP_"))
		    {
		        bMask = false; //** Mapped fields do not mark the object as dirty
	    	}

		    /////////////////////////////////////////////////////////////////////
		    // Normal property
		    /////////////////////////////////////////////////////////////////////
		    Object OldValue;

		    // The previous value comes only from the local cache, so a field never stored before
		    // counts as null. Such a first set of an xlat field is recorded in
		    // m_lstXlatProperties.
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
		    // The old-value entry is rebuilt on every set: removed, then put back only when there
		    // was a previous value.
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
		            XoneValidateData vd = new XoneValidateData(str);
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

		        // Type X stores either the hash named by hash-type or plain Base64 of the text;
		        // ProcessValue later decodes only the Base64 form.
		        if (strType1.equals("X")) //** Obfuscated string property
		        {
		        	//** Copy String to a raw byte array
		        	if (!StringUtils.IsEmptyString(str))
		            {
		                // CopyAsBytes fills one byte per character, so the buffer is as long as
		                // the string.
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
		        	// TD expects day/month/year text and stores yyyymmdd, for example 5/3/24
		        	// becomes 20240305.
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
		        	// TB expands a dotted account code with zeros, for example 43.1 becomes
		        	// 43000001 with the default length of 8.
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
		        	// TC hyphenates a bank account and then returns it to the #-separated form,
		        	// regenerating the control digits when they read XX or xx.
		        	str = FormatCCC(str);
		        	str = this.AdjustAccNumber(str);
		        	o = str;
		        }
		        /////////////////////////////////////////////////////////////////////
		        // Numeric String
		        /////////////////////////////////////////////////////////////////////
		        else if (strType1.equals("D")) //** Date type
		        {
		            // D: empty text clears the field, other text is parsed by
		            // StringUtils.ParseDateString.
		            if (StringUtils.IsEmptyString(str))
		                o = null;
		            else
		            {
		                o = StringUtils.ParseDateString(str);
		            }
		        }
		        else if (strType1.startsWith("N")) //** Numeric (long or double)
		        {
		        	// N alone parses to Long; any longer code such as N2 parses to Double.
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

		        // Values still of type String are stored here; D and N conversions fall through to
		        // the non-string path below.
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
		        		// Mapped fields, and any set made while loading outside a clone, never
		        		// mark the object dirty.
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

		    // Non-string input, and text that was converted to a date or number above, is stored
		    // here.
		    if (!(Value instanceof String) && !bUpdated)
		    {
		        //** Zero numeric ID values are stored as NULL
		        if (FieldName.startsWith("ID") && ObjUtils.IsNumeric(Value))
		        	if (NumberUtils.SafeToLong(Value) == 0)
		        		Value = null;
		    
		        // Validation here cancels the set on any failing rule; there is no allowupdate
		        // path for non-string values.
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

		        // A null value removes the cache entry, so a later read falls back to the type
		        // default.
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
		    // A change counts only when the value differs under ObjUtils.EqualObj or the field is
		    // volatile, and never while loading. Example: setting QTY from 5 to 5 fires nothing.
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
		        // MAP_ fields skip dirty marking but still run the change side effects below.
		        if (bMask)
		        {
		            SetDirty(true);
		            if (!m_lstDirtyProperties.contains(FieldName))
		            	m_lstDirtyProperties.addElement(FieldName);
		        }

		        m_bChangesMade = true;

		        // m_dtTimeStamp is created on the first change and reset to the current time on
		        // later ones.
		        if (m_bUseTimestamp)
		        {
		            Date d = new Date();
		            if (m_dtTimeStamp == null)
		            	m_dtTimeStamp = Calendar.getInstance(); //** get system time
		            else
				        m_dtTimeStamp.setTime(d);
		        }
		    }

		    // Dirtiness spreads to the owner object of this collection; a clean object never
		    // clears its owner.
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
		// Hashes the text bytes with MD5 or SHA1 and returns Base64 of the digest. Any other
		// HashType, or an unavailable algorithm, leaves md null and returns plain Base64 of the
		// bytes.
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
	        buf = md.digest();
        }

        return Base64.encodeBytes(buf);
	}

	private String AdjustAccNumber(String Value)
	{
		return AdjustAccNumber(Value, false);
	}

	private String AdjustAccNumber(String Value, boolean Force)
	{
		// Brings a bank account to the 22-character form with '#' separators, regenerating the two
		// control digits when they read XX or xx or when Force is set. A 22-character value
		// without XX or xx is returned unchanged.
		if ((Value.length() != 22) || (Value.indexOf("xx") != -1) || (Value.indexOf("XX") != -1))
		{
	        //** Combine 3 or 4 groups of numbers separated by hyphen characters
	    	//** in order to form a single string with hash characters.
	    	String strTmp = Value;
			// Example: 1234-5678-XX-1234567890 has hyphens at 4, 9 and 12 and becomes
			// 12345678#XX#1234567890.
			if ((strTmp.length() == 23) && (strTmp.charAt(4) == '-') && (strTmp.charAt(9) == '-') && (strTmp.charAt(12) == '-'))
	    	{
	        	strTmp = Value.substring(0, 4) + Value.substring(5, 9) + "#" + 
	        	Value.substring(10, 12) + "#" + Value.substring(13, 23);
	    	}
	    	else if ((strTmp.length() == 20) && (strTmp.indexOf("-") == -1))
	    	{
		    	// Twenty bare digits, such as 12345678061234567890, become 12345678#06#1234567890.
		    	strTmp = Value.substring(0, 8) + "#" + Value.substring(8, 10) + "#" + 
		    				Value.substring(10, 20);
	    	}
			
	    	//** Regenerate the control digits when they are "XX" or when forced
	        if ((strTmp.length() == 22) && (strTmp.substring(9, 11).equals("XX") ||
	                                        strTmp.substring(9, 11).equals("xx") ||
	                                        Force))
	        {
	        	strTmp = strTmp.substring(0, 9) + GenerateAccDigits(strTmp) + strTmp.substring(11, 22);
	        }
	        
			Value = strTmp;
		}

		return Value;
	}

	/**
	 * Utilizado para generar dígitos de control para las cuentas bancarias.
	 * 
	 * @param Source
	 *            Número de cuenta completo, con o sin los separadores '#' y
	 *            '-'.
	 * @return Los dos dígitos de control, o null si la cuenta sin separadores
	 *         no tiene 20 posiciones.
	 */
	private String GenerateAccDigits(String Source) {
		// Separators are removed first, so the account must reduce to 20 digits; positions 8 and 9
		// of that string are the control digits and are not summed.
		int sum1 = 0;
		int sum2 = 0;
		String strDC = null;
		// Weights for the eight leading digits and for the ten trailing digits.
		int[] nMult1 = { 4, 8, 5, 10, 9, 7, 3, 6 };
		int[] nMult2 = { 1, 2, 4, 8, 5, 10, 9, 7, 3, 6 };

		if (Source.indexOf('#') != -1) {
			Source = StringUtils.removeChars(Source, "#");
		}

		if (Source.indexOf("-") != -1) {
			Source = StringUtils.removeChars(Source, "-");
		}

		if (Source.length() == 20) {
			// Example: 12345678 + 06 + 1234567890 gives sum1 = 231 and sum2 = 280; 231 % 11 = 0 so
			// 11 becomes 0, 280 % 11 = 5 so 11 - 5 = 6, and the result is "06".
			for (int n = 0; n < 10; n++) {
				if (n < 8) {
					sum1 += NumberUtils.SafeToInt(Source.substring(n,
							n + 1)) * nMult1[n];
				}

				sum2 += NumberUtils.SafeToInt(Source.substring(n + 10,
						n + 11))
						* nMult2[n];
			}
			// A check value of 11 becomes 0 and 10 becomes 1, so each control digit is a single
			// character.
			sum1 = 11 - sum1 % 11;
			if (sum1 == 11) {
				sum1 = 0;
			} else if (sum1 == 10) {
				sum1 = 1;
			}

			sum2 = 11 - sum2 % 11;
			if (sum2 == 11) {
				sum2 = 0;
			} else if (sum2 == 10) {
				sum2 = 1;
			}

			strDC = String.format("%d%d", sum1, sum2);
		}
		return strDC;
	}

	/**
	 * Formatea el número de una cuenta bancaria {@code CCC} con guiones.
	 * 
	 * @param Value
	 *            La cuenta {@code CCC} con separadores {@code '#'} en las
	 *            posiciones 8 y 11, o bien 20 dígitos sin separadores.
	 * 
	 * @return La cuenta formateada, o el valor original si no tiene ninguno
	 *         de esos formatos.
	 */
	private String FormatCCC(String Value) {

		// The separator positions are read before any length test, so Value needs at least 12
		// characters. Example: 12345678#06#1234567890 becomes 1234-5678-06-1234567890.
		String strType = Value;
		if (Value.substring(8, 9).equals("#")
				&& Value.substring(11, 12).equals("#")) {
			strType = Value.substring(0, 4) + "-" + Value.substring(4, 8) + "-"
					+ Value.substring(9, 11) + "-" + Value.substring(12, 22);
		} else if (Value.length() == 20 && Value.indexOf("#") == -1 && Value.indexOf("-") == -1) {
			strType = Value.substring(0, 4) + "-" + Value.substring(4, 8) + "-"
					+ Value.substring(8, 10) + "-" + Value.substring(10, 20);
		}
		return strType;
	}

	/**
	 * Expande un número de cuenta abreviado con '.' rellenando con ceros.
	 * 
	 * @param Value
	 *            Número de la cuenta, p. ej. con la forma "43.1"
	 * 
	 * @return La cuenta expandida a la longitud definida en la empresa
	 *         (MAP_N5..MAP_N1), o a 8 si no hay ninguna definida. Si no hay
	 *         '.', se devuelve el valor sin espacios.
	 * @exception Exception
	 *                Si falla la lectura de las propiedades de la empresa.
	 */
	private String FormatAcc(String Value) throws Exception {
		// The default length of 8 applies when no company object is set or none of its MAP_N
		// fields is positive.
		int nAccLen = 8; // Longitud de máscara a aplicar
		int i;
		int x;

		String strAccForm = Value.trim();
		String strAcc = strAccForm;

		// Obtener los datos de la máscara
		XoneDataObject ent = (XoneDataObject) getOwnerApp().getCompany();
		// The first positive value found from MAP_N5 down to MAP_N1 on the company object sets the
		// target length.
		if (ent != null) {
			for (i = 5; i > 0; i--) {
				String str = "MAP_N" + i;
				Object vl = ent.GetPropertyValue(str);
				if (vl == null) {
					x = 0;
				} else {
					x = NumberUtils.SafeToInt(vl);
				}

				if (x > 0) {
					nAccLen = x;
					break;
				}
			}
		}

		// Buscar el separador
		int nLen = strAccForm.length();
		int nPos = strAccForm.indexOf('.');

		// Zeros fill the gap between the two parts: 43.1 with length 8 gives 43 + 00000 + 1 =
		// 43000001. A gap of zero or less adds nothing, and text without a dot only loses its
		// surrounding spaces.
		if (nPos != -1) {
			String str1 = strAccForm.substring(0, nPos);
			String str2 = strAccForm.substring(nPos + 1, nLen);
			strAcc = str1;
			nAccLen -= str1.length() + str2.length();
			for (i = 0; i < nAccLen; i++) {
				strAcc += "0";
			}
			strAcc += str2;
		}

		return strAcc;
	}

	/**
	 * Transforma una fecha en el formato MMYY, MMYYYY o MM a su equivalente en
	 * MM/YYYY
	 * 
	 * @param Value
	 *            Valor en formato anterior
	 * @return Cadena del formato nuevo. Si el formato no fue adecuado, se
	 *         devuelve exactamente lo mismo recibido.
	 */
	private String AdjustMonthYear(String Value) {
		String s;
		if (StringUtils.IsEmptyString(Value)) {
			s = Value;
		} else if (Value.length() == 4) {
			// Two-digit years below 50 go to 20xx and 50 to 99 to 19xx: 0324 gives 03/2024 and
			// 1299 gives 12/1999.
			int n = NumberUtils.SafeToInt(Value.substring(2, 4));
			if (n < 50) {
				n = 2000 + n;
			} else if (n < 100) {
				n = 1900 + n;
			}
			s = Value.substring(0, 2) + "/" + n;
		} else if (Value.length() == 6) {
			s = Value.substring(0, 2) + "/" + Value.substring(2, 6);
		} else if (Value.length() == 2) {
			Calendar dt = Calendar.getInstance();
			s = Value + "/" + dt.get(Calendar.YEAR);
		} else {
			s = Value;
		}

		return s;
	}

	/**
	 * Convierte una fecha 'dd/mm/yyyy' (o con año de dos dígitos) al formato
	 * ISO 'yyyymmdd'.
	 * 
	 * @param Value
	 *            Una fecha en formato cadena 'dd/mm/yyyy'
	 * @return Cadena que representa la fecha en formato ISO 'yyyymmdd', o el
	 *         valor original si no contiene dos '/'.
	 */
	private String AdjustDate(String Value) {
		if (!StringUtils.IsEmptyString(Value)) {
			int l = Value.length();
			int x = StringUtils.CountChars(Value, '/');
			String str;
			// Only text with exactly two slashes is converted. Example: 5/3/24 gives day 5, month
			// 3 and year 24, which becomes 2024, so the result is 20240305; a four-digit year
			// passes unchanged.
			if (2 == x) {
				x = Value.indexOf("/");
				int k = Value.indexOf("/", x + 1);
				int y = NumberUtils.SafeToInt(Value.substring(k + 1, l));
				if (y < 50) {
					y = 2000 + y;
				} else if (y < 100) {
					y = 1900 + y;
				}
				str = String.format("%04d%02d%02d", y,
						NumberUtils.SafeToInt(Value.substring(x + 1, k)),
						NumberUtils.SafeToInt(Value.substring(0, x)));
				Value = str;
			}
		}

		return Value;
	}

	/**
	 * Copia los valores de los campos ligados al campo indicado desde la
	 * colección de mapeo, y aplica las traducciones (xlat) definidas.
	 * 
	 * @param FieldName
	 *            El nombre del campo ligado por mapeo que ha cambiado su valor
	 * @return Devuelve true si la operación es exitosa
	 * @exception XoneGenericException
	 *                Si no se encuentra la colección de mapeo o falla la
	 *                traducción.
	 * @exception Exception
	 *                May throw an exception while getting data from internal
	 *                collections.
	 */
	private boolean RestoreMappedFields(String FieldName) throws Exception {
		// Runs after a reference field changes. It fills the fields linked to it, then handles an
		// xlat translation, then lets the owner object pull xlatrefresh values from this object.
		XoneDataCollection coll = null;
		XoneDataObject obj = null;
		Object vl = null;
		XoneDataObject nullObj = null;
		String FunctionName = "CXoneDataObject::RestoreMappedFields";

		// Ahora buscar los campos (si alguno) ligado a este campo.
		XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto",
				FieldName);
		if (nodeList.count() == 0) {
			return true;
		}

		// Encontrar la colección origen declarada en el mapeo

		String str = FieldPropertyValue(FieldName, "mapcol");

		// retain defaults to true. When false, a mapped collection that had to be searched is
		// cleared at the end so it does not keep the fetched object.
		boolean bRetain = StringUtils.ParseBoolValue(
				FieldPropertyValue(FieldName, "retain"), true);
		boolean bClearColl = false;

		// No habrá mapeos
		if (StringUtils.IsEmptyString(str)) {
			// Puede haber todavía un xlat
		} else {
			/*
			 * Caso de colección Join: la colección del objeto propietario es
			 * la colección de mapeo
			 */
			if (str.equals("##OWNERCOLL##")) {

				// ##OWNERCOLL## uses the collection holding this collection's owner object,
				// falling back to default-mapcol when there is no owner object.
				if (m_owner.getOwnerObject() != null) {
					coll = m_owner.getOwnerObject().getOwnerCollection();

				} else {
					str = FieldPropertyValue(FieldName, "default-mapcol");
					if (!StringUtils.IsEmptyString(str)) {
						coll = getOwnerApp().GetCollection(str);
					}
				}

			} else {
				coll = getOwnerApp().GetCollection(str);
			}

			if (coll == null) {
				String strMsg = m_messages.GetMessage(
						"SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01",
						"{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.");
				strMsg = strMsg.replace("{0}", FunctionName);
				strMsg = strMsg.replace("{1}", str);
				strMsg = strMsg.replace("{2}", FieldName);
				throw new XoneGenericException(-3200, strMsg);
			}

			// A null reference clears every linked field by restoring from a null source.
			Object vl2 = GetPropertyValue(FieldName);
			// Si el mapeo esta vacío no mapear
			if (vl2 == null) {
				return DoRestoreMapValues(coll, FieldName, nullObj);
			}

			// mapfld names the field in the mapped collection that is matched against this field's
			// value.
			str = FieldPropertyValue(FieldName, "mapfld");

			// Obtener el tipo para realizar la búsqueda
			String strType = coll.FieldPropertyValue(str, "type");
			// Without a declared type, the mapped collection's id field takes T or N from whether
			// it has a string key.
			if (StringUtils.IsEmptyString(strType)
					&& str.equals(coll.getIdFieldName())) {
				if (coll.getStringKey()) {
					strType = "T";
				} else {
					strType = "N";
				}
			}

			// Un número <= 0 o una cadena vacía se tratan como mapeo vacío
			long n;
			// n keeps the numeric search value, or -1 for text keys, which later selects equals()
			// instead of a numeric comparison.
			if (strType.startsWith("N")) {
				n = NumberUtils.SafeToLong(vl2);
				if (n <= 0) {
					return DoRestoreMapValues(coll, FieldName,nullObj);
				}
			} else {
				n = -1;
				String strtmp = StringUtils.SafeToString(vl2);
				if (StringUtils.IsEmptyString(strtmp)) {
					return DoRestoreMapValues(coll,FieldName, nullObj);
				}
			}
			// When the mapped collection is the owner object's own collection and the owner's
			// mapfld value equals the reference, the owner object is the source and no search is
			// needed.
			obj = m_owner.getOwnerObject(); // Bypass para colecciones tipo join
			if (obj != null) {
				XoneDataCollection ownercoll = obj.getOwnerCollection();

				if (ownercoll != null) {
					if (coll.getName().equals(ownercoll.getName())) {
						vl = obj.GetPropertyValue(str);
						if (n != -1) {
							long l = NumberUtils.SafeToLong(vl);
							if (l != n) {
								obj = null;
							}
						} else if (!vl.equals(vl2)) {
							obj = null;
						}
					} else {
						obj = null;
					}

				} else {
					obj = null;
				}
			}

			/*
			 * Si el objeto propietario no sirve, buscar el objeto en la
			 * colección de mapeo.
			 */
			if (obj == null) {
				boolean b = false;
				// getUseObjectsInRestore decides whether GetObject may load objects. When it is
				// off and nothing is found, values are read from a ResultSet instead.
				if (coll.getUseObjectsInRestore()) {
					b = true;
				}
				obj = coll.GetObject(str, vl2, b, b);

				if (bRetain) {
					bClearColl = false;

				} else {
					bClearColl = true;
				}
			}

			if (obj != null) {
				if (!DoRestoreMapValues(coll, FieldName, obj)) {
					return false;
				}

			} else if (!coll.getUseObjectsInRestore()) {

				// Leer los valores directamente de la base de datos
				ResultSet rs = coll.GetResultSet(str, vl2);
				// A null ResultSet ends the restore with false, which PutItem turns into an
				// exception.
				if (rs == null) {

					return false;
				}

				if (!DoRestoreMapValues(coll, FieldName, rs)) {
					return false;
				}
			}

			// Each parent collection of the owner restores the same linked fields in turn, walking
			// up until there is no parent.
			for (XoneDataCollection parent = m_owner.getParentCollection(); parent != null; parent = parent.getParentCollection()) {
				if (!DoRestoreMapValues(parent, FieldName, obj) ) {
					return false;
				}
			}
		}

		/*
		 * Si el campo tiene una traducción existente
		 */
		str = FieldPropertyValue(FieldName, "xlat");
		// xlat names a contents collection whose translation object mirrors this field's value.
		if (!StringUtils.IsEmptyString(str)) {
			coll = Contents(str);
			if (coll != null) {
				boolean bXlatExist = coll.getXlatExist();

				// cmpfield and cmpvalue pick the translation object; both set to self means the
				// first object of the contents, loaded in full first for persisted objects.
				String strFieldFrom = FieldPropertyValue(FieldName, "cmpfield");
				String strSrch = FieldPropertyValue(FieldName, "cmpvalue");

				if (StringUtils.IsEmptyString(strFieldFrom)
						|| StringUtils.IsEmptyString(strSrch)) {
					// Sin campo o valor de comparación no hay traducción
				} else {

					// Obtener acá el valor a buscar
					if (strFieldFrom.equals("self") && strSrch.equals("self")) {
						if (!coll.getFull() && m_lObjectId > 0 ) {

							coll.LoadAll();
						}
						obj = coll.get(0);

					} else {
						// The comparison value is typed by the contents field's type, and a quoted
						// T value is unquoted, so 'ES' searches for ES.
						String strType = coll.FieldPropertyValue(strFieldFrom,"type");
						vl = GetValueFromString(strSrch, strType);
						if (vl instanceof String ) {
							strSrch = vl.toString();
							if (strType.equals("T") && strSrch.startsWith("'") &&
									strSrch.endsWith("'")) {
								strSrch = strSrch.substring(1, strSrch.length() - 1);
							}
							vl = strSrch;
						}

						boolean bSearchDB = false;
						if (bXlatExist && m_bXlatExist) {
						}

						// Buscar en la base de datos si el objeto no admite
						// traducciones o si ya existe
						if (m_bXlatExist) {
							// Searching the database is skipped only when this object has
							// xlat-exist and no positive id, so new objects look only at loaded
							// translations.
							bSearchDB = false;
						} else {
							bSearchDB = true;
						}

						if (!bSearchDB && m_lObjectId > 0) {
							bSearchDB = true;
						}

						obj = coll.GetObject(strFieldFrom, vl, true, bSearchDB);
					}

					String strFieldTo;
					// No se encontró un objeto que satisfaga la búsqueda
					if (obj == null) {
						// Crear un objeto de nuevo que contenga ese valor
						// Solamente si existe el atributo CREATE
						str = FieldPropertyValue(FieldName, "create");

						// With create=true a missing translation object is created, given the
						// search value while m_bIsRestoring is set, and added to the contents.
						if (StringUtils.ParseBoolValue(str, false)) {
							obj = coll.CreateObject();
							if (obj == null) {
								strFieldFrom = FieldName;
								// Obtener el valor desde el objeto
								Object vl1;
								vl1 = get(strFieldFrom);
								strFieldTo = DevelopObjectValue(vl1);
								str = m_messages.GetMessage(
										"SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02",
										"{0} failed. Field '{1}' Value: {2}");
								str = str.replace("{0}", FunctionName);
								str = str.replace("{1}", strFieldFrom);
								str = str.replace("{2}", strFieldTo);
								throw new XoneGenericException(
										-9000, str);
							}
							// Marcar la restauración mientras se asigna el valor
							m_bIsRestoring = true;

							// Aplicar el filtro de criterio
							if (!strFieldFrom.equals("self")) {
								obj.SetPropertyValue(strFieldFrom, vl);
							}
							m_bIsRestoring = false;

							coll.AddItem(obj);
						}
					}
					/*
					 * Si hay objeto traducido, copiarle el valor del campo
					 */
					if (obj != null) {
						str = FieldName;
						// targetfield names where the translation object stores this field's
						// value; a missing name or a field unknown to that object raises an error.
						strFieldTo = FieldPropertyValue(str, "targetfield");
						if (StringUtils.IsEmptyString(strFieldTo)) {
							str = m_messages.GetMessage(
									"SYS_MSG_OBJ_NOXLATTARGET",
									"{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
							str = str.replace("{0}", FunctionName);
							str = str.replace("{1}", strFieldTo);
							throw new XoneGenericException(
									-8888, str);
						}

						if (!obj.FieldExists(strFieldTo)) {
							str = m_messages.GetMessage(
									"SYS_MSG_OBJ_XLATMISSINGFLD",
									"{0} failed. Field '{1}' is missing in derived object.");
							str = str.replace("{0}", FunctionName);
							str = str.replace("{1}", strFieldTo);
							throw new XoneGenericException(
									-8889, str);
						}

						Object vl1 = get(str);
						obj.put(strFieldTo, vl1);

						// When the target is also the comparison field, values tied to it through
						// xlatrefresh are copied back into this object from the translation
						// object.
						if (strFieldTo.equals(FieldPropertyValue(str, "cmpfield"))) {
							str = FieldPropertyValue(str, "xlat");
							RestoreTranslatedValues(obj, str, strFieldTo);

						}
					}
				}
			}

		}

		// Finally the owner object pulls xlatrefresh values from this object, unless this object
		// is still running its create actions.
		obj = m_owner.getOwnerObject();
		if (obj == null) {
			
			
			if (bClearColl) {
				coll.Clear();
			}
			return true;
		}

		if (!m_bIsCreating) { 
			str = m_owner.getName();
			obj.RestoreTranslatedValues(this, str, FieldName);
		}
		if (bClearColl) {
			coll.Clear();
		}
		return true;
	}

	private boolean RestoreTranslatedValues(XoneDataObject Source,
			String Collection, String TargetField) throws Exception {

		// Copiar en el objeto actual los valores del objeto Source según las
		// entradas xlatrefresh que apuntan a la colección indicada y cuyo
		// campo de cambio es TargetField.
		if (Source == null || m_bIsRestoring) {
			return true;
		}

		XmlNode xlrNode = m_owner.GetNode("xlatrefresh");
		if (xlrNode == null) {

			return true;
		}

		// Contenidos que usan la colección indicada como origen
		XmlNodeList contList = m_owner.GetNodeList("contents", "src",
				Collection);
		for (int i = 0; i < contList.count(); i++) {
			XmlNode node = contList.get(i);
			String strCnt = XmlUtils.GetNodeAttr(node, "name");

			/*
			 * Encontrar todas las acciones de xlatrefresh para este contenido
			 */
			XmlNodeList nodeList = xlrNode.SelectNodes("action", "coll",  strCnt);
			for (int j = 0; j < nodeList.count(); j++) {
				// Obtener de cada una de estas entradas el origen y el
				// destino
				XmlNode xrnode = nodeList.get(j);
				String str = XmlUtils.GetNodeAttr(xrnode, "changefld");
				// Only actions whose changefld is TargetField apply; their targetfld names the
				// field to fill here.
				if (str.equals(TargetField)) {
					String strFieldTo = XmlUtils.GetNodeAttr( xrnode, "targetfld");
				
					
					XmlNode propNode = m_owner.GetNode("prop", "name", strFieldTo);
					 XmlUtils.GetNodeAttr(propNode, "type");
					// The target prop's cmpfield decides whether the action applies; without one
					// it is skipped, and self applies it unconditionally.
					String strFieldFrom = XmlUtils.GetNodeAttr(propNode, "cmpfield");
					if (StringUtils.IsEmptyString(strFieldFrom)) {
						continue;
					}

					// Verificar si el valor de los campos coincide
					boolean bUseThis;
					if (!strFieldFrom.equals("self")) {
						str = XmlUtils.GetNodeAttr(propNode, "cmpvalue");
						String strCmpType = Source.FieldPropertyValue(strFieldFrom, "type");
	
						// cmpvalue is typed by Source's field type and unquoted before it is
						// compared with Source's current value using equals().
						Object vl = GetValueFromString(str, strCmpType);
	
						if (vl instanceof String) {
							str = vl.toString();
							if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'') {
								if (str.length() > 2) {
									str = str.substring(1, str.length() - 1);
								} else {
									str = "";
								}
							}
							vl = str;
						}

						// Que tal si el objeto es un int en lugar de un
						// long, etc.
						Object vl1 = Source.GetPropertyValue(strFieldFrom);
						str = vl1.getClass().getName().toLowerCase();
						if (str.equals("int") || str.equals("byte")) {
							vl1 = new Long(NumberUtils.SafeToLong(vl1));
						} else if (str.equals("single") || str.equals("decimal")) {
							vl1 = new Double(NumberUtils.SafeToDouble(vl1));
						}
						bUseThis = vl.equals(vl1);
					} else {
						bUseThis = true;
					}
					// Si los valores coinciden, copiar el valor
					if (bUseThis) {
						// A matching action copies Source's sourcefld into targetfld through put,
						// so this object's change handling runs.
						strFieldFrom = XmlUtils.GetNodeAttr(xrnode, "sourcefld");
						put(strFieldTo, ((Source != null) ? Source.get(strFieldFrom) : null));
					}
				}

			}

		}
		return true;
	}

	private boolean DoRestoreMapValues(XoneDataCollection Collection,
			String FieldName, ResultSet Data) throws Exception {

		// Ahora buscar los datos de todas las entradas que están ligadas a
		// este campo
		XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);
		
		for (int i = 0; i < nodeList.count(); i++) {
			XmlNode node = nodeList.get(i);
			String strFieldTo;
			if (!StringUtils.IsEmptyString(XmlUtils.GetNodeAttr(node, "bit"))) {
					continue;
			}

			strFieldTo = XmlUtils.GetNodeAttr(node, "name");
			String strFieldFrom = XmlUtils.GetNodeAttr(node, "linkedfield");
			boolean bUpdate = true;

			Object value;
			if ((Data !=  null)) {
				// When a column cannot be read, the collection switches to object-based restore
				// and the whole restore starts again through RestoreMappedFields, which then goes
				// through GetObject.
				try {
					value = Data.getValue(strFieldFrom, m_owner.getTypeFromXml(m_owner.PropType(strFieldFrom)));

				} catch (Exception E) {
					/*
					 * Si no se puede leer el valor, restaurar usando los
					 * objetos de la colección
					 */
					Collection.setUseObjectsInRestore(true);
					Data.close();
					return RestoreMappedFields(FieldName);

				}
			} else {
				value = null;
			}
			if (bUpdate) {
				put(strFieldTo, value);
			}

		}
		if (Data != null) {
			Data.close();
		}

		return true;
	}

	private boolean DoRestoreMapValues(XoneDataCollection Collection,
			String FieldName, XoneDataObject Source) throws Exception {
		
		// Ahora buscar los datos de todas las entradas que están ligadas a
		// este campo
		XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);
		Object o;
		for (int i = 0; i < nodeList.count(); i++) {
			XmlNode node = nodeList.get(i);
			String strFieldTo;
			String str = XmlUtils.GetNodeAttr(node, "bit");
			if (!StringUtils.IsEmptyString(str)) {
					continue;
			}

			strFieldTo = XmlUtils.GetNodeAttr(node, "name");
			String strFieldFrom = XmlUtils.GetNodeAttr(node, "linkedfield");
			boolean bUpdate = true;

			if (Source != null) {
				if (!Source.FieldExists(strFieldFrom)) {
					str = m_messages.GetMessage(
							"SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03",
							"{0} failed. Cannot find linked field '{1}' to restore field '{2}'")
							.replace("{0}",
									"CXoneDataObject::DoRestoreMapValues")
							.replace("{1}", strFieldFrom).replace("{2}",
									strFieldTo);

					throw new XoneGenericException(
							-2444, str);
				}

				o = Source.get(strFieldFrom);
			} else {
				o = null;
			}
			if (bUpdate) {
				put(strFieldTo, o);
			}

		}

		return true;
	}

	private String ProtectString(String String, long Flags) {
		throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
	}

	private void PutBitmappedProperty(String FieldName, Object Value) throws Exception {
		String strFld;
		String strVal;
		boolean bUpdate = true;
		boolean bAllow;
		
		// La propiedad representa un bit ('bit') del campo indicado en
		// 'linkedto'; ese campo puede ser numérico o una cadena de unos y
		// ceros.
		strFld = FieldPropertyValue(FieldName, "validate");
		// Any failing validation rule cancels the set, because bAllow stays false here.
		if (StringUtils.ParseBoolValue(strFld, false)) {
			
			 bAllow = false;
			XoneValidateData vd = new XoneValidateData(Value);
			if (!ValidateFieldValue(FieldName, vd)) {
				if (!bAllow) {
					return;
				}
				bUpdate = false;		
			}
			Value = vd.getValue();
		}

		if (bUpdate) {
			// Campo que almacena los bits
			strFld = FieldPropertyValue(FieldName, "linkedto");
			
			if (!StringUtils.IsEmptyString(strFld)) {
				strVal = FieldPropertyValue(FieldName, "bit");
				if (StringUtils.IsEmptyString(strVal)) {
					// Sin número de bit no hay nada que hacer
					return;
				}
				
				 
				int nBit = NumberUtils.SafeToInt(strVal);
				
				// Obtener el valor anterior.
				Object vl = GetPropertyValue(strFld);
				Object o;
				if ((vl instanceof String)) {
					String str = vl.toString();
					int n = str.length();
					
					// Si el bit supera la longitud de la cadena, ampliarla
					// con ceros por delante
					if (nBit > n - 1 || n == 0) {
						strVal = "";
						for (int i = 0; i < (nBit + 1); i++) {
							strVal = strVal + "0";
						}
						str = strVal + str;
						n = str.length();
					}
					int i = NumberUtils.SafeToInt(Value);
					// El bit 0 es el último carácter de la cadena
					char[] tmp = str.toCharArray();
					tmp[n - nBit - 1] =  ( i != 0 ? '1' : '0'); 
					str = new String(tmp);
					o = str;

				} else {
					// Example: holder 5 (binary 101), bit 1, value 1: mask 2, clearing keeps 5,
					// setting gives 7; value 0 would give 5.
					long lVal = NumberUtils.SafeToLong(vl);
					int i = NumberUtils.SafeToInt(Value);
					// Máscara del bit
					long lMask = 1L << nBit;
					// Dejar a 0 este bit
					lVal &= ~lMask;
					if (i != 0) {
						lVal |= lMask;
					}

					// Asignar nuevo valor a la propiedad que almacena los
					// valores
					o = new Long(lVal);
				}
				
				
				// Guardar el campo de estado.
				SetPropertyValue(strFld, o);

				OnChange(FieldName);
			}
		}
	}

    private String ProcessMask(String Mask, Object Value)  throws Exception {
        // Expands an action mask: ##FLD_x## takes this object's values, ##NONULL_x## becomes 1 or
        // 0, ##OWN_x## is replaced when the collection has an owner object, and ##VAL## takes
        // Value.
        String strTmp;

        if(Mask.indexOf("##FLD_") != -1)
            Mask = ReplaceFieldValueMacros(Mask, "##FLD_");

        int k = Mask.indexOf("##NONULL_");

        // Each ##NONULL_field## macro becomes "1" when the field holds a non-zero value, else "0"
        while(k != -1) {
            int x = Mask.indexOf("##", k + 1);
            if(-1 == x)
                break;
            strTmp = Mask.substring(k + "##NONULL_".length(), x);
            if(0L != NumberUtils.SafeToLong(GetPropertyValue(strTmp)))
                strTmp = "1";
            else
                strTmp = "0";
            // The whole macro text, such as ##NONULL_QTY## with QTY 3, is replaced by 1; the
            // search restarts from the start of the mask after each replacement.
            Mask = StringUtils.Replace(Mask, Mask.substring(k, x + 2), strTmp);
            k = Mask.indexOf("##NONULL_");
        }

        if(m_owner.getOwnerObject() != null)
            if(Mask.indexOf("##OWN_") != -1)
                Mask = ReplaceFieldValueMacros(Mask, "##OWN_");
        strTmp = DevelopObjectValue(Value);

        // A leading quote marks a developed text literal, so both the first and last characters
        // are dropped before ##VAL## is replaced.
        if(strTmp.startsWith("'"))
            strTmp = strTmp.substring(1, strTmp.length() - 1);

        return StringUtils.Replace(Mask, "##VAL##", strTmp);
    }

    protected Object GetItem(String FieldName) throws Exception {
        // Dispatches a read by name: # goes to GetPropertyMacro, % to bit flags and $ to direct
        // formulas. Plain names check formula, bit, type B, deferred current-item loading, then
        // the local cache.
        Object vl = null;

        if(!StringUtils.IsEmptyString(FieldName)) {
            switch(FieldName.charAt(0)) {
            case 35: //'#'
                vl = GetPropertyMacro(FieldName);
                break;

            case 37: //'%'
                vl = GetBitmappedProperty(FieldName);
                break;

            case 36: //'$'
                vl = GetFormulaProperty(FieldName);
                break;

            default:
                String str = FieldPropertyValue(FieldName, "formula");
                // A generated formula field is read like a plain field instead of being recomputed
                // on each read.
                if(!StringUtils.IsEmptyString(str) && !StringUtils.ParseBoolValue(FieldPropertyValue(FieldName, "generated"), false))
                    vl = GetFormulaProperty(FieldName);
                else
                if(!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "bit")))
                    vl = GetBitmappedProperty(FieldName);
                else
                {
                    String str1 = FieldPropertyValue(FieldName, "type");
                    // Type B returns the property title unless a non-empty value is cached.
                    if(!StringUtils.IsEmptyString(str1) && str1.equals("B"))
                    {
                        vl = PropertyTitle(FieldName);
                        Object v2 = GetNormalProperty(FieldName);
                        String str2 = StringUtils.SafeToString(v2);
                        if(!StringUtils.IsEmptyString(str2))
                            vl = str2;
                    } else
                    if(m_owner.getDeferredLoad() && m_bIsCurrentItem)
                    {
                        vl = m_owner.GetCurrentItemValue(FieldName);
                        // A null current value may trigger a linked-field restore when the
                        // connection lacks outer joins; otherwise it becomes the type default.
                        if(vl == null)
                        {
                            String strLinkedTo = FieldPropertyValue(FieldName, "linkedto");
                            if(!StringUtils.IsEmptyString(strLinkedTo) && !m_owner.getConnection().IsOuterJoinSupported() && !StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "linkedfield")))
                            {
                                RestoreMappedFields(strLinkedTo);
                                if(m_lstNormalProperties.containsKey(FieldName))
                                {
                                    vl = m_lstNormalProperties.get(FieldName);
                                    return vl;
                                }
                            }
                            vl = AdjustNullValue(FieldName);
                        } else
                        {
                            m_lstNormalProperties.put(FieldName, vl);
                            vl = ProcessValue(FieldName, vl);
                        }
                    } else
                    {
                        vl = GetNormalProperty(FieldName);
                    }
                }
                break;
            }
        }

        return vl;
    }

    private Object GetFormulaProperty(String FieldName) throws Exception {
        // A declared field evaluates its formula attribute with its type and caches the result,
        // while an undeclared name is the formula itself, typed N6 and not cached.
        Object token = null;

        boolean bDirect = false;
        String FunctionName = "XoneDataObject::GetFormulaProperty";
        String strField = FieldName;
        String strFormula;
        String strType;
        if(FieldExists(strField))
        {
            strFormula = FieldPropertyValue(strField, "formula");
            // A declared field with an empty formula, or one with no type, yields its null default
            // without evaluation.
            if(StringUtils.IsEmptyString(strFormula)) {
                token = AdjustNullValue(FieldName);
                return token;
            }

            strType = FieldPropertyValue(strField, "type");
        } else
        {
            bDirect = true;
            strFormula = strField;
            strType = "N6";
            if(StringUtils.IsEmptyString(strFormula))
            {
                return null;
            }
        }

        if(!bDirect) {
            strType = FieldPropertyValue(strField, "type");
            if(StringUtils.IsEmptyString(strType)) {
                token = AdjustNullValue(strField);
                return token;
            }
        }

        FormulaParser fp = new FormulaParser(m_messages);
        if(fp.ParseFormula(strFormula) == -1)
        {
            String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01","{0} failed. Error in formula '{1}'");
            sb = sb.replace("{0}", FunctionName);
            sb = sb.replace("{1}", strFormula);
            throw new XoneGenericException(-6500, sb);
        }

        // Operand tokens in square brackets are replaced in place by values: [F] reads this
        // object's F, and ext.[P] reads ext-formula parameter P.
        Vector<Object> tokens = fp.getStack().getTokenList();
        for(int i = 0; i < tokens.size(); i++) {
            Object token1 = tokens.elementAt(i);
            if(token1 instanceof String) {
                String str = token1.toString();
                boolean bExt = false;
                if(!FormulaParser.IsOperator(str)) {
                    if(str.startsWith("ext.")) {
                        str = str.substring(4, str.length());
                        bExt = true;
                    }
                    str = str.trim();
                    if(str.charAt(0) == '[' && str.charAt(str.length() - 1) == ']') {
                        String str1 = str.substring(1, str.length() - 1);
                        Object vl;
                        if(!bExt)
                            vl = GetPropertyValue(str1);
                        else
                            vl = GetExternalFieldValue(str1);

                        if(str.charAt(0) == '\'' || str.charAt(str.length() - 1) == '\'')
                            if(strType.charAt(0) != 'T')
                            {
                                String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02","{0} failed. There is an error in formula '{1}'. {2} type mismatch.");
                                sb = sb.replace("{0}", FunctionName);
                                sb = sb.replace("{1}", strFormula);
                                sb = sb.replace("{2}", str1);
                                throw new XoneGenericException(-6501, sb);
                            }

                        tokens.removeElementAt(i);
                        tokens.insertElementAt(vl, i);
                    }
                }
            }
        }

        if(!StringUtils.IsEmptyString(strType))
            fp.setType(strType);
        token = fp.EvaluateFormula();
        if(token != null) {
            if(token instanceof String) {
                String str = token.toString();
                // A trim attribute of true, yes, 1, both or left trims both ends of a string
                // result.
                String str1 = StringUtils.SafeToString(FieldPropertyValue(FieldName, "trim"));
                if(str1.equals("true") || str1.equals("yes") || str1.equals("1") || str1.equals("both") || str1.equals("left"))
                    str = str.trim();
                token = str;
            }
            // Double results are rounded to the digits after the type letter, so N2 turns 3.14159
            // into 3.14 and N rounds to whole numbers.
            if(token instanceof Double && strType.length() > 1) {
                String str = strType.substring(1, strType.length());
                int n;
                if(!StringUtils.IsEmptyString(str))
                    n = NumberUtils.SafeToInt(str);
                else
                    n = 0;
                Double vl = new Double(NumberUtils.SafeRound(((Double)token).doubleValue(), n));
                token = vl;
            }
            if(!bDirect && token != null)
                m_lstNormalProperties.put(FieldName, token);
        } else
        {
            token = null;
        }
        return token;
    }

    private Object GetExternalFieldValue(String FieldName) throws Exception {
        // Resolves an ext-formula param by name. A value attribute is expanded and typed;
        // otherwise an sql query is run, then a script child when present. Returns null when no
        // param matches.
        ResultSet rs = null;
        Object o = null;
        String FunctionName = "CXoneDataObject::GetExternalFieldValue";
        XmlNode extFormulaNode = GetNode("ext-formula");
        if(extFormulaNode != null) {
            XmlNode node = extFormulaNode.SelectSingleNode("param", "name", FieldName);
            if(node != null) {
                String str = XmlUtils.GetNodeAttr(node, "value");
                String strType = XmlUtils.GetNodeAttr(node, "type");
                if(StringUtils.IsEmptyString(strType))
                    strType = "T";
                if(!StringUtils.IsEmptyString(str)) {
                    str = PrepareSqlString(str);
                    o = GetValueFromString(str, strType);
                } else {
                    str = XmlUtils.GetNodeAttr(node, "sql");
                    if(!StringUtils.IsEmptyString(str)) {
                        String s = XmlUtils.GetNodeAttr(node, "cache");
                        if(StringUtils.IsEmptyString(s)) {
                        }
                        str = PrepareSqlString(str);
                        // Macros left by PrepareSqlString are expanded by the collection before
                        // the query runs.
                        if(str.indexOf("##") != -1)
                            str = m_owner.EvaluateAllMacros(str);
                        try {
                            if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
                                Utils.DebugLog("XoneDatabase.log", "ext-formula[" + FieldName + "]: " + str);
                            rs = m_owner.getConnection().CreateRecordset(str);
                            if(rs == null)
                            {
                                String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETEXTFORMULAFAIL","{0} failed. Error executing SQL statement ({1})").replace("{0}", FunctionName).replace("{1}", str);
                                throw new XoneGenericException(-1999, sb);
                            }

                            // The column read from the first row is the field attribute, N by
                            // default.
                            str = XmlUtils.GetNodeAttr(node, "field");
                            if(StringUtils.IsEmptyString(str))
                                str = "N";

                            if(rs.next())
                                o = rs.getValue(str, m_owner.getTypeFromXml(strType));
                            rs.close();
                            rs = null;
                            // An empty result gives a type default: the current date and time for
                            // D, 0 or 0.0 for N and empty text for T.
                            if(o == null)
                                switch(strType.charAt(0)) {
                                case 68: //'D'
                                    Calendar dt = Calendar.getInstance();
                                    return dt;

                                case 78: //'N'
                                    if(strType.length() == 1)
                                        return new Long(0L);
                                    else
                                        return new Double(0.0D);

                                case 84: //'T'
                                    return "";

                                default:
                                    return o;
                                }
                        }
                        catch(Exception e) {
                            if(rs != null)
                                try {
                                    rs.close();
                                }
                                catch(SQLException saex) {
                                }
                            String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ").replace("{0}", FunctionName);
                            sb = sb.concat(e.getMessage());
                            throw new XoneGenericException(-10171, sb);
                        }
                    }
                    // A script child runs after any sql result and replaces it with the value the
                    // script pushed, or null when the script fails.
                    if(node.SelectSingleNode("script") != null) {
                        if(!DoRunScript(node))
                            o = null;
                        else
                            o = getOwnerApp().PopValue();
                    }
                }
            }
        }
        return o;
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object PropertyParams[]) {
        // Wraps a property for the VBScript runtime together with its type info and the call's
        // parameters.
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, getOwnerApp(), GetTypeInfo(PropertyName));
        pm.setParameters(PropertyParams);
        return pm;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        return getOwnerApp().GetTypeInfo("XoneDataObject", ElementName);
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object FunctionParams[])  throws Exception {
        // Script entry point: matches the lower-cased name against the supported members and
        // forwards to a Wrap helper or a direct method. create accepts a flat name/value array or
        // one nested array, and unknown names raise an error.
        Object o = null;
        String strFunction = FunctionName.toLowerCase();
        if(strFunction.equals("clearallvariables")) {
            ClearAllVariables();
            o = null;
        } else if(strFunction.equals("clone"))
            o = WrapClone(FunctionParams);
        else if(strFunction.equals("contents"))
            o = WrapContents(FunctionParams);
        else if(strFunction.equals("contentscount") || strFunction.equals("dirty") || strFunction.equals("idfieldname") || strFunction.equals("ownerapp") || strFunction.equals("ownercollection"))
            o = WrapNormalProperty(strFunction, FunctionType, FunctionParams);
        else if(strFunction.equals("create")) {
            if(FunctionParams.length == 1 && ((FunctionParams[0] instanceof Object[])))
                o = new Boolean(Create((Object[])FunctionParams[0]));
            else
                o = new Boolean(Create(FunctionParams));
        } else if(strFunction.equals("deleteobject"))
            o = new Boolean(DeleteObject());
        else if(strFunction.equals("executenode"))
            o = WrapExecuteNode(FunctionParams);
        else if(strFunction.equals("fieldpropertyvalue"))
            o = WrapFieldPropertyValue(FunctionParams);
        else if(strFunction.equals("invokemethod"))
            o = WrapInvokeMethod(FunctionParams);
        else if(strFunction.equals("item") || strFunction.equals("olditem"))
            o = WrapItem(FunctionName, FunctionType, FunctionParams);
        else if(strFunction.equals("loadall"))
            o = new Boolean(LoadAll());
        else if(strFunction.equals("objectitem"))
            o = WrapObjectItem(FunctionParams);
        else if(strFunction.equals("propertygroup"))
            o = WrapPropertyGroup(FunctionParams);
        else if(strFunction.equals("propertytitle"))
            o = WrapPropertyTitle(FunctionParams);
        else if(strFunction.equals("refresh"))
            o = WrapRefresh(FunctionParams);
        else if(strFunction.equals("save"))
            o = new Boolean(Save());
        else if(strFunction.equals("setownercoll"))
            o = WrapSetOwnerColl(FunctionParams);
        else if(strFunction.equals("variables"))
            o = WrapIndexedProperty(FunctionName, FunctionType, FunctionParams);
        else
            throw new XoneGenericException(-92101, "Función/método/propiedad " + FunctionName + " desconocida.");
        return o;
    }

    private Object WrapIndexedProperty(String FunctionName, int FunctionType, Object FunctionParams[])  throws XoneGenericException {
        // FunctionType 1 is a property set (name or index, then value) and 2 a get; only variables
        // is handled, and other types return null.
        CheckNullParameters(FunctionName, FunctionParams);
        String strName = FunctionName.toLowerCase();
        switch(FunctionType) {
        case 1:
            CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
            if((FunctionParams[0] instanceof String)) {
                if(strName.equals("variables"))
                    putVariables(FunctionParams[0].toString(), FunctionParams[1]);
            } else if(strName.equals("variables"))
                putVariables(NumberUtils.SafeToInt(FunctionParams[0]), FunctionParams[1]);
            break;

        case 2:
            CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
            if((FunctionParams[0] instanceof String)) {
                if(strName.equals("variables"))
                    return getVariables(FunctionParams[0].toString());
            } else
            if(strName.equals("variables"))
                return getVariables(NumberUtils.SafeToInt(FunctionParams[0]));
            break;
        }
        return null;
    }

    private Object WrapSetOwnerColl(Object FunctionParams[])  throws XoneGenericException {
        // Rebinds the object to another collection; the single argument must be a
        // XoneDataCollection.
        CheckNullParameters("SetOwnerColl", FunctionParams);
        CheckIncorrectParamCount("SetOwnerColl", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof XoneDataCollection)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            sb = sb.replace("{0}", "SetOwnerColl");
            sb = sb.replace("{1}", "1");
            throw new XoneGenericException(-92120, sb);
        }

        setOwnerCollection((XoneDataCollection)FunctionParams[0]);
        return null;
    }

    private Object WrapRefresh(Object FunctionParams[])  throws Exception {
        Boolean b;
        // No parameters reload through the collection's access string; one string parameter is
        // used as the refresh SQL.
        if(FunctionParams == null) {
            b = new Boolean(Refresh());
        } else if(FunctionParams.length == 0) {
            b = new Boolean(Refresh());
        } else {
            CheckIncorrectParamCount("Refresh", FunctionParams, 1);
            if (!(FunctionParams[0] instanceof String)) {
                String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "Refresh");
                sb = sb.replace("{1}", "1");
                throw new XoneGenericException(-92119, sb);
            }

            b = new Boolean(Refresh(FunctionParams[0].toString()));
        }
        return b;
    }

    private Object WrapPropertyTitle(Object FunctionParams[])  throws Exception {
        // Requires exactly one string argument, the field name, before delegating.
        CheckNullParameters("PropertyTitle", FunctionParams);
        CheckIncorrectParamCount("PropertyTitle", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            sb = sb.replace("{0}", "PropertyTitle");
            sb = sb.replace("{1}", "1");
            throw new XoneGenericException(-92118, sb);
        }

        return PropertyTitle(FunctionParams[0].toString());
    }

    private Object WrapPropertyGroup(Object FunctionParams[])  throws Exception {
        // Requires exactly one string argument, the field name, before delegating.
        CheckNullParameters("PropertyGroup", FunctionParams);
        CheckIncorrectParamCount("PropertyGroup", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
            sb = sb.replace("{0}", "PropertyGroup");
            sb = sb.replace("{1}", "1");
            throw new XoneGenericException(-92117, sb);
        }

        return PropertyGroup(FunctionParams[0].toString());
    }

    private Object WrapObjectItem(Object FunctionParams[])  throws Exception {
        // Accepts one argument (field) or two (field, collection), all strings; other counts raise
        // a parameter-count error.
        CheckNullParameters("ObjectItem", FunctionParams);
        switch(FunctionParams.length) {
        default:
            String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'");
            sb = sb.replace("{0}", "ObjectItem");
            throw new XoneGenericException(-92115, sb);

        case 1:
            if(!(FunctionParams[0] instanceof String)) {
                sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "ObjectItem");
                sb = sb.replace("{1}", "1");
                throw new XoneGenericException(-92112, sb);
            }

            return ObjectItem(FunctionParams[0].toString());

        case 2:
            if(!(FunctionParams[0] instanceof String)) {
                sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "ObjectItem");
                sb = sb.replace("{1}", "1");
                throw new XoneGenericException(-92113, sb);
            }
            if(!(FunctionParams[1] instanceof String)) {
                sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
                sb = sb.replace("{0}", "ObjectItem");
                sb = sb.replace("{1}", "2");
                throw new XoneGenericException(-92114, sb);
            } else {
                return ObjectItem(FunctionParams[0].toString(), FunctionParams[1].toString());
            }
        }
    }

	@SuppressWarnings("unused")
	private Object WrapItem(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		// Serves both Item and OldItem: type 1 needs name and value and writes through put or
		// setOldItem, type 2 reads through get or getOldItem.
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
		// Needs exactly two arguments and invokes the first as a method name through
		// GetPropertyMacro.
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
		// Both arguments must be strings: the field name and the attribute to read, which is
		// evaluated like any schema lookup.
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
		// Runs the actions of the collection node named by the single argument; a missing node
		// counts as success.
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
		// Type 1 sets ownercollection and rejects the read-only properties; type 2 returns
		// contentscount, dirty, ownerapp or ownercollection.
		switch(FunctionType)
		{
			case 1:
			{
				//Compruebo el número de parámetros
				CheckNullParameters(PropName, FunctionParams);
				CheckIncorrectParamCount(PropName, FunctionParams, 1);

				if(PropName.equals("ownercollection") )
				{
					if(!(FunctionParams[0] instanceof XoneDataCollection))
					{
						throw new XoneGenericException(-92116,
								m_messages.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
										"VBS Runtime Error. Type Mismatch."));
					}

					setOwnerCollection((XoneDataCollection)FunctionParams[0]);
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
		// A string argument selects contents by name; anything else is taken as a position through
		// SafeToInt.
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
		// An optional argument says whether the key and row id are copied as well.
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
		// Item is the default member, so obj("FIELD") in scripts reads a field.
		return "Item";
	}

	public String getName() {
		// Builds the script-visible name Collection.ID, or Collection.index when there is no id;
		// any failure keeps the DataObject.0 default.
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

		// Current items read straight from the collection's current row; otherwise only the local
		// cache is consulted, with no formulas, defaults or restores.
		if (m_bIsCurrentItem)
			return m_owner.GetCurrentItemValue(FieldName);

		if (!m_lstNormalProperties.containsKey(FieldName))
			return null;

		return m_lstNormalProperties.get(FieldName);
	}

	/** Get an Object Property Value*/
	public Object GetPropertyValue(String FieldName) throws Exception
	{
		// The owner's MapField may rename the field before the normal get.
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
		// Null reads as 0.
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
		// Empty text and text without ## are returned as they are.
		if (StringUtils.IsEmptyString(Sentence))
			return Sentence;    	

		if (Sentence.indexOf("##") == -1)
			return Sentence;

		// The collection expands its own macros first; the object-level macros below run only when
		// ## remains.
		String strTemp = m_owner.PrepareSqlString(Sentence);

		if (strTemp.indexOf("##") == -1)
			return strTemp;

		if (StringUtils.IsEmptyString(strTemp.trim()))
			return strTemp;

		String strReturn = strTemp;

		// Double quotes are parked as ##QUOTES## so the later swap of double quotes for single
		// ones touches only quotes brought in by macro values, and are restored afterwards.
		strReturn = StringUtils.Replace(strReturn, "\"", "##QUOTES##");
		// ##ID## takes the developed id, so an unsaved numeric object yields NULL.
		strReturn = StringUtils.Replace(strReturn, "##ID##", GetObjectIdString(true));

		if (strReturn.indexOf("##") == -1 )
			return strReturn;    	

		// An empty client id turns =##CLIENTIDCOLL## into IS NOT NULL, a single id into =id and a
		// comma list into IN (...).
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
		// ##OWN_ macros expand from the owner object's values and stay as they are when the
		// collection has no owner object.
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
				// field rules read a source field; the id field uses the object id string and is
				// treated as text.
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

						// numeric=true keeps only digits, stopping once places of them are
						// collected.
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

						// padchar replaces every space in the value.
						strPad = XmlUtils.GetNodeAttr(xNode, "padchar");
						if( !StringUtils.IsEmptyString(strPad) )
							strType = StringUtils.Replace(strType, " ", strPad);
					}
					else if( nPlaces > 0 )
					{
						// Numbers with places use the Double text cut or zero-padded to that
						// width, so 12.5 with places 6 gives 12.500.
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
					// With places the value keeps its rightmost characters by default, or its
					// leftmost with any other orientation; 000123 with places 4 gives 0123.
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
					// The rule's result replaces every [name] placeholder with that rule's name.
					strName = "[" + XmlUtils.GetNodeAttr(xNode,"name") + "]";
					strVal = StringUtils.Replace(strVal, strName, strType);
				}
				else if( strType.equals("sql") )
				{
					// sql rules run a query and use the developed value of the column named by the
					// rule, or the oneof attribute when no row comes back.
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

	//******************************************************************************************
	//SQL Operations
	
	/**
	 * Actualiza todos los campos
	 */
	public boolean Save() throws Exception {
		// Writes the object. Dirty objects pass BeforeSave, then their changed or cached
		// properties become an UPDATE keyed by the id or the multiple key, or an INSERT with a
		// generated row id. After an INSERT the numeric key is fetched, then insert actions, links
		// and contents run, and a later failure undoes the insert. Returns false on rule or SQL
		// failure and throws on errors.
		boolean boolResult;
		boolean boolNewObj = false;
		String str;
		String strFields;
        String strRowID = null;
		String strTmp;
		String strCmd;
		String FunctionName = "CXoneDataObject::Save";
        ResultSet rs = null;
        Object o;
        String resolve;
        boolean boolUpdate;
        boolean boolReplicate;
        // Developed id such as 42, or NULL for an unsaved numeric object; used in the UPDATE WHERE
        // clause.
        String strIDString = GetObjectIdString(true);
        String strPK;
        boolean boolTransacted;
        long lPossibleKey;
        boolean boolRegister = false;
        /* Return subrutine, we don't have to do anything */
        if (true == m_bReadOnly)
            return true;
            
        // transactions defaults to false, and it is also switched off below when the connection
        // cannot do transactions.
        boolTransacted = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("transactions"), false);
        
        // Dependent objects wait until their owner object exists in the database.
        if (null != m_owner.getOwnerObject() && true == m_bDependent && true == m_owner.getOwnerObject().IsNew())
            return true;
            
        strPK = getIdFieldName();
        
        lPossibleKey = 0;
        
        boolean boolNeedRowID = true;
        XoneConnectionData conn = m_owner.getConnection();
        
        str = m_owner.CollPropertyValue("readonly");
        if (StringUtils.ParseBoolValue(str, false)) {
        	m_bReadOnly = true;
        	return true;
        }
        
        // strChkID is the id without quotes, spaces and commas; it only decides whether a row id
        // column may be written.
        String strChkID = strIDString;
 
       	if (strChkID.indexOf("'") != -1) {
            strChkID = StringUtils.removeChars(strChkID, "'");
        }
        
        if (strChkID.indexOf(" ") != -1) {
            strChkID = StringUtils.removeChars(strChkID, " ");
        }
        
        if (strChkID.indexOf(",") != -1) {
        	strChkID = StringUtils.removeChars(strChkID, ",");
        }
        
        // BeforeSave runs insert beforeaction entries and insert rules; new objects are noted for
        // RegisterObjectKey after a successful commit.
        if (m_bDirty) {
            if (IsNew()) {
                boolRegister = true;
            }
            if (!BeforeSave()) {
                return false;
            }
        }
        
        SqlParser sentence = new SqlParser(m_owner.getConnection().getRowIdFieldName(), m_messages);
        sentence.SetTableName(getFixedUpdateObjectName());
        try {
            
            boolean bStringKey = m_owner.getStringKey();
            boolean bMultipleKey = m_owner.getMultipleKey();
            m_owner.getUpdateObjectName();

            if (m_bDirty) {
                Enumeration<String> e;
                str = m_owner.CollPropertyValue("incremental-save");
                // incremental-save defaults to true, writing only changed fields; false writes
                // every cached property.
                if (StringUtils.ParseBoolValue(str, true)) {
                    e = m_lstDirtyProperties.elements();
                } else {
                    e = m_lstNormalProperties.keys();
                }
                
                while (e.hasMoreElements()) {
                    String strKey = e.nextElement();
                    
                    strTmp = FieldPropertyValue(strKey, "type");
                    if (!StringUtils.IsEmptyString(strTmp)) {
                        if (strTmp.equals("B")) {
                            /* Binary fields are skipped */
                            continue;
                        } 
                    }
                    boolUpdate = true;
                    // A single numeric key is never written; the database assigns it.
                    if (!bStringKey && !bMultipleKey) {
                        if (strKey.equals(strPK)) {
                            boolUpdate = false;
                        }
                    }
                    // For collections with an update object name, MAP_, $ and # fields are left
                    // out, and so is the row id of an object that already has an id.
                    if (boolUpdate && !StringUtils.IsEmptyString(getUpdateObjectName())) {
                        if (strKey.startsWith("MAP_")) 
                            boolUpdate = false;
                        if (strKey.charAt(0) == '$' || strKey.charAt(0) == '#') 
                            boolUpdate = false;
                        if (strKey.equals(m_owner.getConnection().getRowIdFieldName())) {
                            if (!StringUtils.IsEmptyString(strChkID) && !strChkID.equals("NULL"))
                                boolUpdate = false;
                        }
                    }    
                    if (boolUpdate) {
                        // Fields with a true readonly attribute are never written.
                        str = FieldPropertyValue(strKey, "readonly");
                        if (StringUtils.ParseBoolValue(str, false)) 
                            boolUpdate = false;
                    }
                    
                    if (boolUpdate) {
                        if (strKey.equals(m_owner.getConnection().getRowIdFieldName()))
                            boolNeedRowID = false;
                        strTmp = strKey;
                        // alias overrides the column name; otherwise MapField gives the database
                        // column.
                        str = FieldPropertyValue(strTmp, "alias");
                        if (!StringUtils.IsEmptyString(str)) {
                            strFields = str;
                        } else {
                            strFields = MapField(strTmp, true);
                        } 
                        if (m_lstNormalProperties.containsKey(strKey)) {
                            o = m_lstNormalProperties.get(strKey);
                        } else {
                            o = null;
                        }
                        
                        // Reference fields (those with mapcol) store 0 or empty text as NULL.
                        if (!StringUtils.IsEmptyString(FieldPropertyValue(strKey, "mapcol")) && (o != null)) {
                            if (ObjUtils.IsNumeric(o)) {
                                long lNewValue = NumberUtils.SafeToLong(o);
                                if(0 == lNewValue)
                                    o = null;
                                else
                                    o = new Long(lNewValue);
                            } else {
                                str = o.toString();
                                if(StringUtils.IsEmptyString(str))
                                    o = null;
                                else
                                    o = str;
                            }
                        }

                        // DevelopObjectValue yields SQL text; quoted strings longer than two
                        // characters are re-escaped with the connection's own escaping when it has
                        // escape characters.
                        str = DevelopObjectValue(o);
                        if((o instanceof String) && !StringUtils.IsEmptyString(str) && (str.length() > 2)) {
                            if (m_owner.getConnection().HasEscapeChars()) {
                                str = str.substring(1, str.length() - 1);
                                str = m_owner.getConnection().EscapeString(str);
                                str = "'" + str + "'";
                            }
                        }
                        
                        // Indexed collections name columns ##index, so a field with index 3 is
                        // written as ##3.
                        resolve = reverseResolveFieldName(strFields);
                        sentence.SetFieldValue(resolve, str);
                        
                        // embed passes field type 1 for that column to the parser.
                        if (StringUtils.ParseBoolValue(FieldPropertyValue(strKey, "embed"), false)) {
                            sentence.SetFieldType(resolve, 1);
                        }
                    }				
                }
        	
                // Nothing is written when no column qualifies, though the later steps still run.
                if (sentence.GetFields().size() > 0) {
                    if(!IsNew()) {
                        /* UPDATE */            
                        boolNewObj = false;
                        if (!bMultipleKey) {
                            // UPDATE uses WHERE id=strIDString for single keys or the AND-joined
                            // key pairs for multiple keys.
                            sentence.SetWhereSentence("WHERE " + strPK + "=" + strIDString);	
                        } else {
                            sentence.SetWhereSentence(GetMultipleKeyString(true));
                        }    
                        sentence.SetSqlType(3);
                        strCmd = sentence.RegenerateSql();
                        if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode()) {
                            Utils.DebugLog("XoneDatabase.log", strCmd);
                        }
                        if (m_owner.getConnection().ExecuteSqlString(strCmd) == null) {
                            /* Execute error */
                            return false;
                        } else {
                            sentence.SetSqlType(3);
                            if (m_owner.getMultipleKey()) {
                                strTmp = " WHERE " + GetMultipleKeyString(true);
                            } else {
                                strTmp = " WHERE " + getIdFieldName() + "=" + GetObjectIdString(true);
                            }
                        }
                    } else {
                        /* INSERT */
                        boolNewObj = true;
                        strRowID = getRowId();
                        // Unique-filter checks run first and throw on a duplicate. A row id is
                        // then generated, retried until the collection reports it unused, unless
                        // the row id was among the written fields.
                        if (m_owner.getConnection().getIsReplicating() || (!bStringKey && !bMultipleKey)) {
                            
                            if (!CheckUniqueFields())
                                return false;
                                
                            if (boolNeedRowID) {
                                do {
                                    strRowID = m_owner.GenerateRowId();
                                } while (!m_owner.IsUniqueRowId(strRowID));
                                
                                str = DevelopObjectValue(strRowID);
                                sentence.SetFieldValue(m_owner.getConnection().getRowIdFieldName(), str);
                            } else {
                                // When the row id was written as a field, that value is quoted and
                                // reused to find the new row.
                                Object idval = GetRawPropertyValue(m_owner.getConnection().getRowIdFieldName());
                                if (idval != null) {
                                    strRowID = idval.toString();
                                    str = quoteRowId(strRowID);
                                }
                            }
                            sentence.SetSqlType(1);
                        }
                        Object Result;
                        strCmd = sentence.RegenerateSql();
                        if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode()) {
                            Utils.DebugLog("XoneDatabase.log", strCmd);
                            this.getOwnerApp().WriteConsoleString(strCmd);
                        }
                        boolReplicate = false;
                        // Replicating connections run the statement on the replicating path unless
                        // selective replication excludes this collection; others use the local
                        // execute methods, and parsed execution is preferred when the connection
                        // accepts it.
                        if (conn.getIsReplicating()) {
                            boolReplicate = true;
                            if (m_owner.getOwnerApp().getSelectiveReplication() && !m_owner.getReplicate())
                                    boolReplicate = false;
                        }	
                        if (boolTransacted)
                            boolTransacted = conn.supportsTransactions();
                        if (boolTransacted)
                            conn.beginTrans();
                        if (boolReplicate) {
                            if (conn.acceptsParsedSentences()) {
                                Result = conn.ExecuteParsedSql(sentence);
                            } else {
                                Result = conn.ExecuteSqlString(strCmd);
                            }		
                        } else {
                            if (conn.acceptsParsedSentences()) {
                                Result = conn.ExecuteLocalParsedSql(sentence);
                            } else {
                                Result = conn.ExecuteLocalSqlString(strCmd);
                            }
                        }		
                    
                        // A null or false result means the INSERT failed, and any open transaction
                        // is rolled back.
                        if (Result == null || ((Result instanceof Boolean) && !(Boolean)Result)) {
                            /* Execute error */  
                            if (boolTransacted)
                                conn.rollBack();
                            return false;
                        } else {
                            // A ResultSet result with a save-result collection is loaded into a
                            // new object of that collection and pushed on the application's value
                            // stack.
                            if(Result instanceof ResultSet) {
                                String retObject = m_owner.CollPropertyValue("save-result");
                                if (!TextUtils.isEmpty(retObject)) {
                                    XoneDataCollection rCollection = m_owner.getOwnerApp().GetCollection(retObject);
                                    if ( rCollection != null) {
                                        XoneDataObject retObj = rCollection.CreateObject();
                                        rCollection.AddItem(retObj);
                                        retObj.Load((ResultSet)Result);
                                        m_owner.getOwnerApp().PushValue(retObj);
                                    }
                                }
                            }
                            /* Retrieve key value for numeric keys */
                            if (!bStringKey && !bMultipleKey) {
                                if (conn.retrievesAutonumericKeys()) {
                                    try {
                                        lPossibleKey = conn.RetrieveNumericKey(getFixedObjectName(), strPK, m_owner.getRowIdFieldName(), str);
                                    } catch(Exception e1) {
                                        lPossibleKey = -1; 
                                    }
                                } else {
                                    /* Retrieve by automatic rowid */
                                    strCmd = "SELECT " + strPK + " FROM " + getFixedObjectName() + " WHERE " + m_owner.getRowIdFieldName() + "=" + str;
                                    if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode()) {
                                        Utils.DebugLog("XoneDatabase.log", "Save Find Record: " + strCmd);
                                    }
                                    
                                    rs = m_owner.getConnection().CreateRecordset(strCmd);
                                    // When the new row cannot be found again it is deleted by row
                                    // id and an error is thrown.
                                    if (rs == null) {
                                        /* Can't retrieve object identity */
                                        strCmd = "DELETE FROM " + m_owner.getFixedObjectName() + " WHERE " + m_owner.getRowIdFieldName() + "=" + str;
                                        m_owner.getConnection().ExecuteSqlString(strCmd);
                                        str = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
                                        strTmp = str.replace("{0}", FunctionName);
                                        strCmd = strTmp;
                                        if (boolTransacted)
                                            conn.rollBack();
                                        throw new XoneGenericException(-1999, strCmd);
                                    }
                                    if (rs.next()) {
                                        if (!bStringKey) {
                                            lPossibleKey = NumberUtils.SafeToLong(rs.getValue(strPK, m_owner.getIdFieldType()));
                                            // A key of 0 means the id column was not filled by the
                                            // database, so the work is rolled back, or without a
                                            // transaction the row is deleted and an error
                                            // reported.
                                            if (lPossibleKey == 0) {
                                                if (boolTransacted) {
                                                    conn.rollBack();
                                                } else {
                                                    strCmd = "DELETE FROM " + m_owner.getFixedObjectName() + " WHERE " + m_owner.getRowIdFieldName() + "=" + quoteRowId(strRowID);
                                                    Result = m_owner.getConnection().ExecuteSqlString(strCmd);
                                                    if (Result != null) {
                                                        /* Cannot retrieve object ID */
                                                        str = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
                                                        strTmp = str.replace("{0}", FunctionName);
                                                        strTmp = strTmp.replace("{1}", strPK);
                                                        str = strTmp;
                                                        throw new XoneGenericException(-19899, str);
                                                    }
                                                    return false;
                                                }
                                            }
                                        } else {
                                            lPossibleKey = -1;
                                        }
                                    }
                                    /* Don't forget to close recordset */
                                    rs.close();
                                    rs = null;
                                }
                            }
                            
                            // The object stops being new only after a successful INSERT.
                            m_bNewObject = false;
                        }
                    }
                }
            }
        	
            // A retrieved key is stored with put, cached as text and number, and the parser's row
            // id is written when it generated one.
            if (lPossibleKey > 0) {
                if(StringUtils.IsEmptyString(strRowID)) {
                    strRowID = getRowId();
                }
                if(!bStringKey) {
                    put(strPK, lPossibleKey);
                    m_strObjectId = String.format("%s", lPossibleKey);
                }
                m_lObjectId = lPossibleKey;
                if(boolNeedRowID) {
                    put(m_owner.getRowIdFieldName(), sentence.GetRowId());
                }
            }
        	
            try {
                // OnSave runs the insert node's actions; a false result or an exception triggers
                // UndoSave.
                boolResult = OnSave();
            } catch(Exception e) {
                UndoSave(boolNewObj, boolTransacted);
                throw e;
            }
            if (!boolResult) {
                UndoSave(boolNewObj, boolTransacted);
            } else {
                boolResult = true;
                // Pending link notifications are tried before the contents save and again after
                // it.
                if (m_lstLinkItems.size() > 0) {
                    try {
                        boolResult = LinkItems();
                    } catch(Exception e){
                        if (lPossibleKey > 0)
                            UndoSave(boolNewObj, boolTransacted);
                        throw e;
                    }
                }
                if (boolResult) {
                    try {
                        boolResult = SaveContents();
                    } catch(Exception e) {
                        if(lPossibleKey > 0)
                            UndoSave(boolNewObj, boolTransacted);
                        throw e;
                    }
                }
                if (boolResult && m_lstLinkItems.size() > 0) {
                    try {
                        boolResult = LinkItems();
                    } catch(Exception e){
                        if (lPossibleKey > 0)
                            UndoSave(boolNewObj, boolTransacted);
                        throw e;
                    }
                }
                if(boolResult) {
                    // commit is called even without a transaction; a ResultSet it returns is
                    // handled like the INSERT result.
                    Object commitResult = conn.commit();
                    if(commitResult instanceof ResultSet) {
                        ResultSet rsResult = (ResultSet) commitResult;
                        String retObject = m_owner.CollPropertyValue("save-result");
                        if (!TextUtils.isEmpty(retObject)) {
                            XoneDataCollection rCollection = m_owner.getOwnerApp().GetCollection(retObject);
                            if ( rCollection != null) {
                                XoneDataObject retObj = rCollection.CreateObject();
                                rCollection.AddItem(retObj);
                                if (rsResult.next()) {
                                    retObj.Load(rsResult);
                                }
                                m_owner.getOwnerApp().PushValue(retObj);
                            }
                        }
                    }
                    // Success clears the dirty state, and a new object registers its key with the
                    // collection.
                    SetDirty(false);
                    if (boolRegister) {
                        m_owner.RegisterObjectKey(this);
                    }
                } else {
                    // A failure after a key was obtained undoes the insert; otherwise only an open
                    // transaction is rolled back.
                    if(lPossibleKey > 0) {
                    	UndoSave(boolNewObj, boolTransacted);
                    } else if(boolTransacted) {
                	    conn.rollBack();
                    }
                }
            }
        } catch (XoneGenericException e) {
            /* Since we fail in the operation, undo any change if needeed */
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException abc) {		
                }	
            }
            
            if (boolTransacted)
                conn.rollBack();
                
            throw e;
        } catch (Exception e) {
            /* Since we fail in the operation, undo any change if needeed */
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException abc) {		
                }	
            }
            if(boolTransacted)
                conn.rollBack();
            throw new XoneGenericException(-10111, e.getMessage());
        }
		return boolResult;
	}
	
	
	//******************************************************************************************
	//Contents
	
	public XoneDataCollection Contents(String ContentsName) throws XoneGenericException {
		// The contents table is built on first use; null comes back when the name is unknown.
		if ((true == m_bContentsLoaded) || LoadContents()) {
			if (m_lstContents.containsKey(ContentsName))
				return m_lstContents.get(ContentsName);
		}
		return null;
	}
	
	public XoneDataCollection Contents(int Index) throws XoneGenericException {
		int i;
		String strKey;
		// Position follows the Hashtable's enumeration order, not the order of the XML contents
		// nodes.
		if ((true == m_bContentsLoaded) || LoadContents()) {
			if (Index < m_lstContents.size()) {
				Enumeration<String> e = m_lstContents.keys();
				for (i = 0; i < m_lstContents.size(); i++) {
					strKey = e.nextElement();
					if (i == Index) {
						return m_lstContents.get(strKey);
					}
				}
			}
		}
		return null;
	}
	
	private boolean LoadContents() throws XoneGenericException {
		// Finds the first collection up the parent chain that declares contents, then clones each
		// src collection, applies filter, sort and xlat-exist, and makes this object its owner. A
		// missing src collection raises an error.
		String FunctionName = "CXoneDataObject::LoadContents";
		XoneDataCollection Coll = m_owner;
		XmlNodeList Contents = null;
		boolean partialResult;
		XoneDataCollection parentColl;
		String str;
		int Count;
        int i;
        XoneApplication Owner;
		XoneDataCollection Obj;
		XmlNode ContNode;
		String CollectionName;
		
		try {
			
			if (m_lstContents == null) {
				m_lstContents = new Hashtable<String, XoneDataCollection>();
			}
            // The table is rebuilt from scratch on every call.
            m_lstContents.clear();
	    	partialResult = true;
            /* Find the contents in the collection */
            while (null != Coll) {
                Contents = Coll.GetNodeList("contents");
                if (Contents.count() != 0)
                    break;
                Coll = Coll.getParentCollection();
            }
            
            // When no collection declares contents, the last empty list still gets here, so the
            // table stays empty and is marked loaded.
            if (null != Contents) {
            	Count = Contents.count();
                for (i = 0 ; i < Count; i++) {
                	ContNode = Contents.get(i);
                    Owner = getOwnerApp();
                    Obj = null;
                    str = XmlUtils.GetNodeAttr(ContNode, "src");
                    parentColl = Owner.GetCollection(str);
                    if (null == parentColl) {
                        partialResult = false;
                    } else {
                    	Obj = parentColl.CreateClone();
                    }
                    
                    if (partialResult) {
                        if (null == Obj) {
                            str = m_messages.GetMessage("SYS_MSG_OBJ_LOADCONTENTFAIL_02", "{0} failed. Cannot clone collection '{1}'");
                            str = str.replace("{0}", FunctionName);
                            str = str.replace("{1}", XmlUtils.GetNodeAttr(ContNode, "src"));
                            throw new XoneGenericException(-9192, str);
                        }
                                    
                        str = XmlUtils.GetNodeAttr(ContNode, "filter");
                        Obj.setLinkFilter(str);
                        CollectionName = XmlUtils.GetNodeAttr(ContNode, "name");
                        
                        AddContentsColl(CollectionName, Obj);
                        Obj.setXlatExist(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(ContNode, "xlat-exist"), true));

                        str = XmlUtils.GetNodeAttr(ContNode, "sort");
                        if(!StringUtils.IsEmptyString(str)) {
                            Obj.setSort(str);
                        }
                    } else {
                        str = m_messages.GetMessage("SYS_MSG_OBJ_LOADCONTENTFAIL_01", "{0} failed. Cannot find collection '{1}' to create contents '{2}'");
                    	str = str.replace("{0}", FunctionName);
                        str = str.replace("{1}", XmlUtils.GetNodeAttr(ContNode, "src"));
                        str = str.replace("{2}", ContNode.getAttrValue("name"));
                        throw new XoneGenericException(-9191, str);
                    }
                }
                m_bContentsLoaded = true;
                return true;
            }
            return false;
		} catch (XoneGenericException e) {
			throw e;
		} catch (Exception e) {
			str = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
			str = str.replace("{0}", FunctionName);
            str += e.getMessage();
			throw new XoneGenericException(-10131, str);
		}
	}
	
	private void AddContentsColl(String ContentsName, XoneDataCollection Collection) {
		// Registers the clone under its contents name and makes this object its owner.
		m_lstContents.put(ContentsName, Collection);
		Collection.setOwnerObject(this);
	}
	
	private void SetDirty(boolean Value) {
		// Clearing dirtiness also forgets which fields changed; setting it keeps the list.
		m_bDirty = Value;
		if (!Value) {
			m_lstDirtyProperties.removeAllElements();
		}
	}
	
	private boolean SaveContents() throws Exception {
		Enumeration<String> KContent;
		XoneDataCollection contColl;
		// Saves each contents collection and stops at the first SaveAll that fails.
		boolean contResult = true;
		if (null != m_lstContents) {
			KContent = m_lstContents.keys();
			while (KContent.hasMoreElements()) {
				contColl = m_lstContents.get(KContent.nextElement());
				if (!contColl.SaveAll()) {
					contResult = false;
					break;
				}
			}
		}
		return contResult;
	}
	
	private boolean LinkItems() throws Exception {
		int i;
		LinkData ld;
		// Retries pending link notifications and drops the ones that now copy every field; the
		// index steps back after a removal so no entry is skipped. The method returns true in
		// every case.
		for (i = 0; i < m_lstLinkItems.size(); i++) {
			ld = m_lstLinkItems.elementAt(i);
			if (CopyLinkFields(ld)) {
				m_lstLinkItems.removeElement(ld);
				i--;
			}
		}
		return true;
	}
	
	private void UndoSave(boolean NewObj, boolean Transacted) throws Exception {
		// Reverses an insert: rolls back, or deletes the row with delete rules off, then clears
		// key and row id and marks the object new and dirty. For an update only an open
		// transaction is rolled back.
		boolean boolOwnerFollowRules = m_bFollowRules;
		  if (NewObj) {
		  	m_bFollowRules = false;
		    try {
		      if (Transacted)
		        m_owner.getConnection().rollBack();
		      else
		        DeleteObject();
		    } catch(Exception e) {
		    }		    
		    m_bFollowRules = boolOwnerFollowRules;
		    // Clearing through PutItem runs the normal change handling for the key and row id
		    // fields.
		    PutItem(getIdFieldName(), null);
		    m_lObjectId = 0;
		    m_strObjectId = null;
		    PutItem(m_owner.getRowIdFieldName(), null);
		    SetDirty(true);
		    m_bNewObject = true;
		  } else {
		    if (Transacted)
		      m_owner.getConnection().rollBack();
		  }
	}

	protected boolean OnSave() throws XoneGenericException {
		// Runs the nearest insert node that has action children, walking up the parent chain.
		return ExecuteActionGroup("insert", "action");
	}

	private String quoteRowId(String value) {
		// Quotes a row id for SQL with the connection's escaping when it has escape characters,
		// otherwise by doubling single quotes: ab'c becomes 'ab''c'.
		String strValue = String.valueOf(value);
		XoneConnectionData conn = m_owner.getConnection();
		if (conn.HasEscapeChars()) {
			return "'" + conn.EscapeString(strValue) + "'";
		}
		return "'" + strValue.replace("'", "''") + "'";
	}

	// Date masks and formats
	public static final String XONE_DATE_MASK_US = "mdy";
	/**
	 * Format codes picked by GetValueFromString from the mdy and dmy masks; any other mask is read
	 * as ISO year/month/day.
	 */
	public static final String XONE_DATE_MASK_EU = "dmy";
	private static final int XONE_DATEFORMAT_US = 0;
	private static final int XONE_DATEFORMAT_EU = 1;
	private static final int XONE_DATEFORMAT_ISO = 2;
	
	// Flags

	// Properties (caches)	
	
	// Owner collection and messages
	
	

	private boolean CheckUniqueFields() throws Exception {
		
		// For every prop with a unique-filter, in this collection and each parent, runs a query
		// with the expanded filter plus the link filter. Any returned row throws with the prop's
		// error-key message, its error-msg or a default; otherwise returns true.
		boolean bFail = false;
		String FunctionName = "CXoneDataObject::CheckUniqueFields";	
				
		XoneDataCollection coll = m_owner;
		
		do {			
			
			XmlNodeList props;
						
			// Check collection property or fast check
			props = coll.GetNodeList("prop","unique-filter", null, true);
				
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
				
				// The default check queries the collection's access SQL as a subquery, or embeds
				// the filter in raw SQL; fast-check queries the table directly.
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
				
					
				// A data source that cannot be opened is reported as an error rather than a pass.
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
		
		// Walks insert nodes from this collection upward: runs beforeaction entries whose rules
		// pass, then requires every insert rule to pass. inherits=false on a collection stops the
		// walk there.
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
		// Uses the connection's date mask.
		return GetValueFromString(StringValue,Type,null);
	}
	
	private Object GetValueFromString(String StringValue, String Type, String UseDatemask) throws XoneGenericException {
	
		// Turns attribute text into a typed value. Empty text is returned as it is, ##NULL## and
		// ##EMPTY## give null, date macros give current values, and other text is expanded and
		// parsed by type: T unquoted text, N Long or Double, NC a 0 or 1 flag, D a date reordered
		// from the connection mask to the system mask.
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
				
				// A leading quote strips the first and the last character.
				if(strVal.charAt(0) == '\'') { 
					strVal = strVal.substring(1, strVal.length() - 1);
				}
				
				// ##NOW## and ##NOW_NOTIME## zero the time of a D value; TD gets yyyymmdd text
				// instead.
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
				
				// Only text not already resolved by a macro is parsed.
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
								strVal = strVal.substring(1);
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
							// NC: on, 1, yes or true give 1, anything else 0.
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
								// A mask wrapped as ##mdy## is unwrapped to mdy.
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
								
								// Example: 05/03/2024 with mask dmy gives day 05, month 03, year
								// 2024; with system mask mdy it is rebuilt as 03/05/2024 before
								// ParseDateString.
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
										// Only the US and ISO orders keep a fourth component such
										// as a time.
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
		
		// Replaces [%VALUE] with Mask, computes [%EAN-13-DC] from the first twelve characters, and
		// fills [%TEXT-DATE] (ddmmyyyy), [%DAY], [%MONTH], [%YEAR] and [%RANDOM] from the current
		// date and a new Random.
		String str = Value;
		
		str = StringUtils.Replace(str, "[%VALUE]", Mask);
		
		// Example: [%VALUE][%EAN-13-DC] with Mask 400638133393 gives 4006381333931.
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
		
		// Weights digits 1 and 3 alternately from the left and returns the digit that brings the
		// sum to a multiple of 10; text that is not 12 characters long gives 0.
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
			
			// For 400638133393 the weight-1 digits sum to 20 and the weight-3 digits to 23 * 3 =
			// 69; 89 % 10 = 9 and 10 - 9 = 1.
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
		// Trims only when both TrimLeft and TrimRight are true; either alone leaves the text
		// unchanged.
		String str  = StringUtils.SafeToString(GetPropertyValue(FieldName));
		
		if(!StringUtils.IsEmptyString(str)) {
			if(TrimLeft && TrimRight)
				str = str.trim();			
		}
		
		return str;
	}

	public int GetRawNumberField(String FieldName) throws Exception {
		// Reads through GetPropertyValue, so formulas and defaults apply before the integer
		// conversion.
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
			
			// The name starts six characters after the prefix, the length of both ##FLD_ and
			// ##OWN_.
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
			// Every occurrence of the same macro is replaced at once, and the scan restarts.
			Sentence = StringUtils.Replace(Sentence, strRpl, strTmp);			 	
		
			nPrefix = Sentence.indexOf(Prefix);
		} 
				
		return Sentence;			
	}
	
	private String GetMultipleKeyString(boolean Develop) throws Exception { 
		// Joins field=value for each non-null key field, with AND for SQL (Develop) or commas for
		// the cached id; single-key collections give id=value.
		String strKey = "";
		
		if(m_owner.getMultipleKey()) {
			
			for(int i=0; i < m_owner.getKeyFields().size(); i++) {

				String s = m_owner.getKeyFields().elementAt(i);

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
		// Decimal text of the numeric id, used for ##CLIENTIDCOLL##; string-keyed objects give -1.
		return String.format("%d", m_lObjectId);
	}
	
	public void OnNormalSearh() {

	}
	
	public boolean OnCreate(boolean CreateNew) throws XoneGenericException {
		
		// Prepares a newly created object: dirty propagation, timestamps, forcechanges and
		// xlat-exist flags, then the first create node with actions up the parent chain. Actions
		// marked always run even when CreateNew is false, and any failure is wrapped as a general
		// error.
		m_bIsCreating = true;
		
		try {
		
			if(true == m_owner.getSpecial()) {
				// Special collections default to no propagation, but propagate-dirty can still
				// override it on the next line.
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
			// The walk stops at the first collection whose create node has action children.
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
						// Each action's own rules must pass before it runs, and a false action
						// result stops creation with false.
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
		
		// Column names of the form ##index or ##index## are mapped to the prop whose index
		// attribute matches, so ##3## finds the prop with index 3; other names pass through.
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
		
		// Inverse of resolveFieldName for indexed collections: a field whose index attribute is 3
		// is written as ##3.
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
		
		// Fills the object from the current row of Source. Columns are resolved and cached with
		// their XML types, null removing the entry, and ResultSet columns fill the contents of
		// that name. Then the id is set, dirty state cleared, the object stops being new and
		// OnLoad runs.
		boolean bRet = false;
		
		try {
			
			// Cached values and contents are dropped first so fields missing from this row do not
			// survive.
			m_lstNormalProperties.clear();
			
			ClearContents();
			
			String strFieldName;
			Object objVal;
			
			for(int i=0;i<Source.getColumnCount(); i++) {

				
				strFieldName = Source.getColumnName(i);
				strFieldName = resolveFieldName(strFieldName);		
				
				objVal = Source.getValue(i+1,m_owner.getTypeFromXml(m_owner.PropType(strFieldName)));
				
				
				if(objVal != null) {
											
					// A nested ResultSet loads child rows into the contents of the same name; the
					// ID column is never treated that way.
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
							
							// A numeric key of 0 makes the object read-only, so Save does nothing
							// for it.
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
				// Multiple keys cache the comma-joined key pairs once all columns are in.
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

	private boolean LoadObjectContents(String ContentsName, ResultSet Source) throws Exception
	{
		// Loads nested rows into the contents named ContentsName, or the one named by that field's
		// contents attribute, creating and adding one object per row and marking the collection
		// full. Errors are registered with the application and give false.
		XoneDataCollection cnt;
		String ContentsFromProp;

		cnt = Contents(ContentsName);
		if(cnt == null)
		{
			ContentsFromProp = m_owner.FieldPropertyValue(ContentsName, "contents");
			if(TextUtils.isEmpty(ContentsFromProp))
			{
				getOwnerApp().RegisterError(-1, "Cannot find contents with name '" + ContentsName + "'");
				return false;
			}
			else
				cnt = Contents(ContentsFromProp);
			if(cnt == null)
			{
				getOwnerApp().RegisterError(-1, "Cannot find contents with name '" + ContentsName + "'");
				return false;
			}
		}
		XoneDataCollection coll = cnt;
			// The collection is unlocked and emptied so the nested rows replace its old content.
			coll.Unlock();
			coll.Clear();
			XoneDataObject nobj;
			XoneDataCollection cll;
			while(true)
			{
				if( ! Source.next())
				{
					coll.setFull(true);

					return true;
				}
				else
				{
					cll = coll;
					nobj = cll.CreateObject(false);
					if(nobj == null)
					{
						if(getOwnerApp().getError().getNumber() != 0)
							getOwnerApp().RegisterError(-1, "Cannot create new object for contents '" + ContentsName + "'");
						break;
					}
					if( ! nobj.Load(Source))
					{
						if(getOwnerApp().getError().getNumber() != 0)
							getOwnerApp().RegisterError(-1, "Error loading object data for contents '" + ContentsName + "'");
						break;
					}
					if( ! cnt.AddItem(nobj))
					{
						if(getOwnerApp().getError().getNumber() != 0)
							getOwnerApp().RegisterError(-1, "Cannot add new object to contents '" + ContentsName + "'");
						break;
					}
				}
			}
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//               onload  --> Runs onchange for the properties marked onload
	//                           and then the actions of the first 'load' node
	//                           found in the collection or its parents
	//

	protected boolean OnLoad() throws XoneGenericException
	{
		// Every collection in the parent chain contributes its onload props, so inherited fields
		// fire too; then only the nearest load node with actions runs.
		XoneDataCollection coll;
		int i;
		XmlNodeList prps;
		XmlNode loadNode = null;
		
		
		try
		{
			coll = getOwnerCollection();
			do
			{
				prps = coll.GetNodeList("prop", "onload", "true");
				i = 0;
				for(i = 0; i < prps.count(); ++i)
				{
					OnChange(XmlUtils.GetNodeAttr(prps.get(i), "name"));
				}
				coll = coll.getParentCollection();
			}
			while(coll != null);

			coll = getOwnerCollection();
			do
			{
				prps = null;
				loadNode = coll.GetNode("load");
				if(loadNode != null)
				{
					prps = loadNode.SelectNodes("action");
					if(prps.count() > 0)
						break;
				}
				coll = coll.getParentCollection();
			}
			while(coll != null);
			if(prps != null)
			{
				for(i = 0; i < prps.count(); ++i)
				{
					XmlNode action = prps.get(i);
					
					XmlUtils.GetNodeAttr(action, "name");
					// Each load action runs only when its own rules pass, and a false result stops
					// with false.
					if(EvaluateNodeRules(action))
						if(!ExecuteNodeAction(action))
							return false;
				}
			}
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::AfterLoad");
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10181, sb);
		}
	}

	protected void OnChange(String FieldName) throws Exception
	{
		// Runs the onchange field entry for FieldName and then, unless that returned false, the
		// ##ANY## entry; m_strChangeField names the field meanwhile.
		XmlNode onchangeNode = GetNode("onchange");
		if(onchangeNode != null)
		{
			String strOldChgField = m_strChangeField;
			m_strChangeField = FieldName;
			boolean b = true;
			XmlNode cnode = onchangeNode.SelectSingleNode("field", "name", FieldName);
			if(cnode != null)
				b = ExecuteNodeActions(cnode);
			if(b)
			{
				//evaluate ##ANY##
				cnode = onchangeNode.SelectSingleNode("field", "name", "##ANY##");
				if(cnode != null)
					ExecuteNodeActions(cnode);
			}
			m_strChangeField = strOldChgField;
		}
	}

	private String GetMultipleKeyString() throws Exception
	{
		return GetMultipleKeyString(false);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//
	//               SET DATA into objects...
	//
	public void SetPropertyValue(String FieldName, Object FieldValue) throws Exception
	{
		// MAP_SYS_ORDER is cached directly, bypassing PutItem and its events; other names are
		// mapped and then put.
		if("MAP_SYS_ORDER".equals(FieldName))
			m_lstNormalProperties.put(FieldName, FieldValue);
		else
		{
			String strField = m_owner.MapField(FieldName);
			put(strField, FieldValue);
		}
	}

	/**
	 * Deletes the object from the database, following the delete rules and
	 * running the pre-delete and post-delete actions.
	 */
	public boolean DeleteObject() throws XoneGenericException
	{
		boolean bDelete;

		boolean bDeleteActions = false;
		String FunctionName = "CXoneDataObject::DeleteObject";	//$NON-NLS-1$
		try
		{
			// With rules off the delete always proceeds; otherwise CanDelete decides.
			if( ! m_bFollowRules)
			{
				bDelete = true;		//no se deben seguir reglas...
			}
			else
			{
				bDelete = CanDelete();	//primeramente, podemos borrar el objeto ???...
			}
			if(bDelete)
			{
				//en colecciones especiales no se ejecutan las acciones previas y posteriores al borrado
				if( ! m_owner.getSpecial())
					bDeleteActions = true;
			}
			if(bDeleteActions && !ExecuteDeleteActions())
			{
				m_bFollowRules = true;
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_DELETEOBJFAIL_01", "{0} failed. Pre-delete actions have not been executed.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneGenericException(-6000, sb);
			}
			// Objects without a table name or with a NULL id skip the SQL but still run
			// post-delete actions.
			if(StringUtils.IsEmptyString(getObjectName()) || GetObjectIdString().equals("NULL"))
			{
				//No hay nada que borrar en la base de datos
			}
			else
			{
				// A refused delete returns false only when there is a row to delete.
				if( ! bDelete)
				{
					m_bFollowRules = true;
					return false;			//aqui no se debe ejecutar nada...
				}
				// Rows are deleted by the developed id, so string keys use their quoted form.
				String strCmd = "DELETE FROM " + getFixedObjectName() + " WHERE " + getIdFieldName() + "=" + GetObjectIdString(true);	//$NON-NLS-1$ //$NON-NLS-2$
				m_owner.getConnection().ExecuteSqlString(strCmd);
			}
			if(bDelete && bDeleteActions)
			{
				if( ! ExecuteDeleteActions(true))
				{
					m_bFollowRules = true;
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_DELETEOBJFAIL_02", "{0} failed. Could not execute post-delete actions.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
					throw new XoneGenericException(-6001, sb);
				}
			}
			m_bFollowRules = true;
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-1001, sb);
		}
	}

	/**
	 * Loads the property-value pairs given as a parameter into the object.
	 *
	 * @param Params
	 *            - parameters containing the property-value pairs 
	 * @return true if the operation was successful
	 */
	public boolean Create(Object[] Params) throws XoneGenericException
	{
		String FunctionName = "CXoneDataObject::Create";	//$NON-NLS-1$

		try
		{
			int lUBound;

			lUBound = Params.length;
			// Names and values alternate, for example {"CODE", "A1", "QTY", 30}, so the length
			// must be even.
			if((lUBound & 1) != 0)
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneGenericException(-19195, sb);
			}
			for(int l1 = 0; l1 < lUBound; ++l1)
			{
				int l = l1;
				Object vv1 = Params[l1];
				Object vv2;

				vv2 = Params[l + 1];
				if( ! (vv1 instanceof String))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
					sb = sb.replace("{1}", StringUtils.SafeToString(l));
					throw new XoneGenericException(-19196, sb);
				}
				String str = vv1.toString();
				if( ! FieldExists(str))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'").replace("{0}", FunctionName).replace("{1}", str);	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					sb = sb.replace("{2}", m_owner.getName());
					throw new XoneGenericException(-19197, sb);
				}
				put(str, vv2);
				// The extra increment skips over the value slot.
				++l1;
			}
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch  (Exception e)
		{
			throw new XoneGenericException(-1012, "CXoneDataObject::Create ha fallado." + e.getMessage());
		}
	}

	/**
	 * Retrieves an object's properties from the database.
	 * Uses the access sentence of the owner collection.
	 *
	 * @return true if the operation was successful
	 */
	public boolean Refresh() throws Exception
	{
		// Reloads through the collection's access string.
		return Refresh(null);
	}

	/**
	 * Refreshes an object using a custom sentence
	 */
	public boolean Refresh(String Sentence) throws Exception
	{
		ResultSet rs = null;

		String strIDString = GetObjectIdString(true);

		String FunctionName = "CXoneDataObject::Refresh";	//$NON-NLS-1$
		try
		{
			String strSQL;
			String strPK;

			// Special collections and objects with an empty developed id have nothing to reload.
			if(m_owner.getSpecial() || StringUtils.IsEmptyString(strIDString))
			{
				return true;
			}
			String str = Sentence;
			strPK = getUpdateIdFieldName();
			if(m_owner.getUseRawSql())
				strPK = m_owner.QualifyField(strPK);
			if(StringUtils.IsEmptyString(str))
			{
				//Como generar un refresh standard a travez de sql ?
				str = m_owner.getAccessString();	//take an access string...
				// An access string without ##ID## is replaced by generated refresh SQL keyed by
				// the update id field.
				if(str.indexOf("##ID##") == -1)	//no ID key defined in access string
				{
					str = m_owner.GenerateRefreshSql(strPK);
				}
			}
			strSQL = PrepareSqlString(str);
			if(strSQL.contains("##"))
				strSQL = m_owner.EvaluateAllMacros(strSQL);
			rs = m_owner.getConnection().CreateRecordset(strSQL);
			if(rs == null)
			{
				String sb = m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
				throw new XoneGenericException(-1999, sb);
			}
			// No matching row leaves the object unchanged and still returns true.
			boolean ret = true;
			if(rs.next())
			{
				ret = Load(rs);
			}
			rs.close();	//cerramos el resultset
			return ret;
		}
		catch(XoneGenericException e)
		{
			if(rs != null)
			{
				try
				{
					rs.close();		//cerramos el recordset
				}
				catch(SQLException ignored)
				{
				}
			}
			throw e;
		}
		catch  (Exception e)
		{
			if(rs != null)
			{
				try
				{
					rs.close();		//cerramos el recordset
				}
				catch(SQLException ignored)
				{
				}
			}
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);	//$NON-NLS-1$ //$NON-NLS-2$
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10121, sb);
		}
	}

	/**
	 * Retrieves a property group name. 
	 *
	 * @param FieldName
	 *            - the property name whose group will be retrieved
	 * @return the group name
	 */
	public String PropertyGroup(String FieldName) throws Exception
	{
		return m_owner.PropetyGroup(FieldName);
	}

	/**
	 * Retrieves a property title. 
	 *
	 * @param FieldName
	 *            - the property name whose title will be retrieved
	 * @return the title
	 */
	public String PropertyTitle(String FieldName) throws Exception
	{
		String sVal;
		if(m_owner == null)
			return null;
		// The title gets the same ## evaluation as FieldPropertyValue.
		sVal = m_owner.PropertyTitle(FieldName);
		if(StringUtils.IsEmptyString(sVal))
			return sVal;
		if(sVal.contains("##"))
		{
			if(sVal.equals("##XONE_EMPTY_STRING##"))
			{
				return null;
			}
			sVal = PrepareSqlString(sVal);
			if( ! StringUtils.IsEmptyString(sVal))
			{
				if(sVal.equals("NULL"))
					sVal = null;
				else if(sVal.startsWith("'") || sVal.endsWith("'") && sVal.length() >= 2)
					sVal = sVal.substring(1, sVal.length() - 1);
			}
		}
		return sVal;
	}

	/**
	 * ExecuteDeleteActions <b>Without Parameters</b>: runs the pre-delete actions.
	 */
	private boolean ExecuteDeleteActions() throws Exception
	{
		return ExecuteDeleteActions(false);
	}

	/**
	 * Function that checks delete rules for the current object
	 *
	 * @return true if the current object could be deleted
	 */
	protected boolean CanDelete() throws Exception
	{
		// Objects without an id can always be deleted. Otherwise the nearest delete node with
		// rules up the chain must pass every rule, and a read-only collection raises an error.
		String strIDString = GetObjectIdString(true);

		try
		{
			int i;
			XmlNode deleteNode;
			XmlNodeList rules;

			if(StringUtils.IsEmptyString(strIDString))
			{
				//Un objeto sin ID puede ser borrado
			}
			else
			{
				//Aqui se evalua si el objeto puede ser borrado o no en funcion de:
				//'<delete>'
				XoneDataCollection coll = m_owner;
				do
				{
					rules = null;
					deleteNode = coll.GetNode("delete");
					if(deleteNode != null)
					{
						rules = deleteNode.SelectNodes("rule");
						if(rules.count() > 0)
							break;
					}
					coll = coll.getParentCollection();
				}
				while(coll != null);
				if(rules != null)
				{
					for(i = 0; i < rules.count(); ++i)
					{
						XmlNode node = rules.get(i);
						if( ! EvaluateRule(node))
						{
							return false;	//si una regla de delete no es cumplida, NO se puede hacer el borrado !
						}
					}
				}
				//Si la coleccion se especifica como READ-ONLY, entonces no se puede borrar ningun elemento...
				if(StringUtils.ParseBoolValue(m_owner.CollPropertyValue("readonly"), false))		//$NON-NLS-1$
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CANNOTDELETE", "Cannot delete object. Collection '{0}' is read-only.");	//$NON-NLS-1$
					sb = sb.replace("{0}", m_owner.getName());
					throw new XoneGenericException(-8101, sb);
				}
			}
			return true;
		}
		catch(XoneGenericException e)
		{
			throw e;
		}
		catch  (Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete");	//$NON-NLS-1$ //$NON-NLS-2$
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10151, sb);
		}
	}

	/**
	 * Retrieves the value of a normal property
	 * @throws Exception 
	 */
	protected Object GetNormalProperty(String FieldName) throws Exception
	{
		// Reads a plain field: the cache first; otherwise xlat fields are developed, linked fields
		// are restored when outer joins are not supported, and current items pull from the
		// collection. The result goes through ProcessValue.
		Object vl = null;

		if( ! m_lstNormalProperties.containsKey(FieldName))
		{
			if( ! StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "xlat")))		//$NON-NLS-1$
			{
				//no hay en la lista, traer valor...
				if( ! DevelopXlatProperties(FieldName))	//Evaluar el contenido de la propiedad xlat
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETNORMALPROPFAIL", "CXoneDataObject::GetNormalProperty failed. Cannot develop slat property '{0}'").replace("{0}", FieldName);	//$NON-NLS-1$ //$NON-NLS-2$
					throw new XoneGenericException(-19199, sb);
				}
				if(m_lstNormalProperties.containsKey(FieldName))
					vl = m_lstNormalProperties.get(FieldName);	//Ahora si podemos obtener NULL como valor
			}
			else
			{
				String strLinkedTo;

				//Campos ligados: solo es necesario cuando la base de datos
				//no soporta OUTER JOINS...
				if( ! m_owner.getConnection().IsOuterJoinSupported()
						&& ! StringUtils.IsEmptyString(strLinkedTo = FieldPropertyValue(FieldName, "linkedto")))		//$NON-NLS-1$
				{
					String strLinkedField = FieldPropertyValue(FieldName, "linkedfield");		//$NON-NLS-1$
					if( ! StringUtils.IsEmptyString(strLinkedField))
					{
						//El objeto se debe refrescar dependiendo de los campos ligados
						RestoreMappedFields(strLinkedTo);
						if(m_lstNormalProperties.containsKey(FieldName))
						{
							vl = m_lstNormalProperties.get(FieldName);	//Ahora si podemos obtener NULL como valor
						}
					}
				}
				else if(m_bIsCurrentItem)
				{
					vl = m_owner.GetCurrentItemValue(FieldName);
					if(vl != null)
						m_lstNormalProperties.put(FieldName, vl);
				}
			}
		}
		else
			vl = m_lstNormalProperties.get(FieldName);
		return ProcessValue(FieldName, vl);
	}

	/**
	 * Converts a raw property value according to the field's type and attributes.
	 */
	private Object ProcessValue(String FieldName, Object Value) throws Exception
	{
		// Prepares a stored value for reading: develops a pending xlat field once, maps null to
		// the type default, formats text by type, and returns N or NC doubles as Integer.
		if((Value == null) && m_lstXlatProperties.contains(FieldName) && ! m_lstDevelopedXlatProperties.contains(FieldName))
		{
			if( ! DevelopXlatProperties(FieldName))
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'");
				sb = sb.replace("{0}", FieldName);
				throw new XoneGenericException(-19991, sb);
			}
			m_lstDevelopedXlatProperties.addElement(FieldName);
		}
		if(Value == null)
		{
			return AdjustNullValue(FieldName);
		}
		Object o = Value;
		String str;
		if(Value instanceof String)
		{
			str = Value.toString();
			String strType, strProtect;
			strType = FieldPropertyValue(FieldName, "type");
			if(StringUtils.IsEmptyString(strType))
				strType = "T";
			// TW stores a day number and reads back the application's day name for it.
			if(strType.equals("TW"))
			{
				int n = NumberUtils.SafeToInt(Value);
				str = getOwnerApp().GetWeekDayName(n);
			}
			else if(strType.equals("X"))
			{
				if( ! StringUtils.IsEmptyString(str))
				{
					byte[] buffer = Base64.decode(str);
					String strTmp = FieldPropertyValue(FieldName, "hash-type");
					if(StringUtils.IsEmptyString(strTmp))
						str = StringUtils.ReadFromBytes(buffer);
				}
			}
			else
			{
				strProtect = FieldPropertyValue(FieldName, "protect");
				if( ! StringUtils.IsEmptyString(strProtect))
					if( ! (strProtect.equals("0") || strProtect.equals("false")))
						str = UnprotectString(str, strProtect);
				int nLen = str.length();
				switch(nLen)
				{
				// Eight-character TD text yyyymmdd is shown as dd/mm/yyyy, so 20240305 gives
				// 05/03/2024.
				case 8:
					if(strType.equals("TD"))
					{
						str = String.format("%02d/%02d/%04d",
							Integer.parseInt(str.substring(6, 8)),
							Integer.parseInt(str.substring(4, 6)),
							Integer.parseInt(str.substring(0, 4)));
					}
					break;
				// 22-character TC text with # at 8 and 11 is shown hyphenated:
				// 12345678#06#1234567890 gives 1234-5678-06-1234567890.
				case 22:
					if(strType.equals("TC"))
					{
						if(str.substring(8, 9).equals("#"))
							if(str.substring(11, 12).equals("#"))
							{
								strType = str.substring(0, 4) +
								"-" + str.substring(4, 8) +
								"-" + str.substring(9, 11) +
								"-" + str.substring(12, 22);
								str = strType;
							}
					}
					break;
				default:
					break;
				}
			}
			o = str;
		}
		if(Value instanceof Double)
		{
			Double dbl;
			dbl = (Double)Value;
			str = FieldPropertyValue(FieldName, "type");
			// N and NC values stored as Double are returned as Integer, dropping any fraction.
			if("N".equals(str) || "NC".equals(str))
			{
				return (new Integer(dbl.intValue()));
			}
		}
		// MAP_MULTIPLE and MAP_REFINE are dropped after each read, so the next read fetches them
		// again.
		if(FieldName.equals("MAP_MULTIPLE") || FieldName.equals("MAP_REFINE"))
		{
			//Liberar el contenido para que se pueda volver a cargar mas tarde
			m_lstNormalProperties.remove(FieldName);
		}
		return o;
	}

	private String UnprotectString(String Source, String ProtectCode)
	{
		throw new UnsupportedOperationException("No soportado en esta versi\u00f3n.");
	}

	private boolean DevelopXlatProperties(String FieldName)
			throws Exception {
		// Fills xlat fields that have no cached value from their translation contents, choosing
		// the translation object by cmpfield and cmpvalue and putting its targetfield value into
		// the field. An empty FieldName processes every xlat prop up the chain.
		boolean bSelf = false;
		String FunctionName = "CXoneDataObject::DevelopXlatProperties";
		if (this.m_lstDevelopingFields.contains(FieldName)) {
			this.m_owner.getAccessString();
			XoneDataCollection coll = this.m_owner;
			do {
				XmlNodeList nodeList;
				if (!StringUtils.IsEmptyString(FieldName)) {
					nodeList = coll.GetNodeList("prop", "name", FieldName);
				} else {
					nodeList = coll
							.GetNodeList("prop", "xlat", null, true);
				}
				for (int i = 0; i < nodeList.count(); i++) {
					XmlNode contNode = nodeList.get(i);
					String str = XmlUtils.GetNodeAttr(
							contNode, "xlat");
					if (!StringUtils.IsEmptyString(str)) {
						String strFld = XmlUtils.GetNodeAttr(
								contNode, "name");
						Object vl = this.GetRawPropertyValue(strFld);
						if (vl == null) {
							XoneDataCollection newColl = this
									.Contents(str);
							if (newColl != null) {
								boolean bXlatExist = newColl
										.getXlatExist();
								String strFld1 = XmlUtils
										.GetNodeAttr(contNode,
												"cmpfield");
								String strVal = XmlUtils
										.GetNodeAttr(contNode,
												"cmpvalue");
								if ((strFld1.equals("self"))
										&& (strVal.equals("self"))) {
									bSelf = true;
								}
								boolean bCircular = false;
								String strTmp = null;
								// A cmpvalue of ##FLD_ plus the prop's own name refers to the
								// field itself; its current raw value is then the search value,
								// and a null one finds no object.
								if (strVal.startsWith("##FLD_")) {
									strTmp = XmlUtils
											.GetNodeAttr(
													contNode,
													"name");
									str = new StringBuilder(
											"##FLD_").append(
											strTmp)
											.append("##")
											.toString();
									if (strVal.equals(str)) {
										bCircular = true;
									}
								}

								if ((!StringUtils
										.IsEmptyString(strFld1))
										&& (!StringUtils
												.IsEmptyString(strVal))) {
									str = newColl
											.FieldPropertyValue(
													strFld1,
													"type");
									if ((!StringUtils
											.IsEmptyString(str))
											|| (bSelf)) {
										if (!bSelf) {
											if (!bCircular) {
												vl = GetValueFromString(
														strVal,
														str);
											} else {
												vl = GetRawPropertyValue(strTmp);
											}
										}
										boolean bSearchDB;
										// The database is searched unless the translation
										// collection has xlat-exist and this object also has it
										// and no positive id.
										if (bXlatExist) {
											if (this.m_bXlatExist) {
												bSearchDB = false;
											} else {
												bSearchDB = true;
											}
										} else {
											bSearchDB = true;
										}

										if ((!bSearchDB)
												&& (this.m_lObjectId > 0L))
											bSearchDB = true;
										// self selects the current item of the translation
										// contents while browsing, or the first loaded object when
										// no id is found.
										if (bSelf) {
											strTmp = null;
											if ((0L != newColl
													.getCount())
													&& (bSearchDB)) {
												newColl.StartBrowse();
												XoneDataObject obj = newColl
														.getCurrentItem();
												strTmp = obj
														.GetObjectIdString();
												newColl.EndBrowse();
											}
										} else
											strTmp = strFld1;
										XoneDataObject obj;
										if ((bCircular)
												&& (vl == null)) {
											obj = null;
										} else {
											if (strTmp == null)
												obj = newColl.get(0);
											else {
												obj = newColl.GetObject(
														strTmp,
														null,
														true,
														bSearchDB);
											}
										}
										if (obj != null) {
											strFld1 = XmlUtils
													.GetNodeAttr(
															contNode,
															"targetfield");
											if (StringUtils
													.IsEmptyString(strFld1)) {
												strFld1 = XmlUtils
														.GetNodeAttr(
																contNode,
																"name");
												String sb = this.m_messages
														.GetMessage(
																"SYS_MSG_OBJ_NOXLATTARGET",
																"{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");

												sb = sb.replace(
														"{0}",
														FunctionName);
												sb = sb.replace(
														"{1}",
														strFld1);

												throw new XoneGenericException(
														-8888,
														sb);
											}

											if (!obj.FieldExists(strFld1)) {
												String sb = this.m_messages
														.GetMessage(
																"SYS_MSG_OBJ_XLATMISSINGFLD",
																"{0} failed. Field '{1}' is missing in derived object.");

												sb = sb.replace(
														"{0}",
														FunctionName);
												sb = sb.replace(
														"{1}",
														strFld1);
												throw new XoneGenericException(
														-8889,
														sb);
											}

											// Plain fields of the translation object are read raw;
											// computed ones go through get.
											if (!obj.IsSpecialField(strFld1))
												vl = obj.GetRawPropertyValue(strFld1);
											else {
												vl = obj.get(strFld1);
											}
											if (vl != null) {
												strFld1 = XmlUtils
														.GetNodeAttr(
																contNode,
																"name");
												// The field is listed as developing during the put
												// and removed right after it.
												this.m_lstDevelopingFields
														.addElement(strFld1);

												this.put(
														strFld1,
														vl);

												this.m_lstDevelopingFields
														.removeElement(strFld1);
											}
										}
									}
								}
							}
						}
					}
				}
				coll = coll.getParentCollection();
			} while (coll != null);
			return true;
		}
		return true;
	}

	// A field is special when its value is computed (bit of a linked field, formula, method or xlat)
	private boolean IsSpecialField(String FieldName) throws Exception {
		return ((!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "linkedto"))) && (!StringUtils
				.IsEmptyString(FieldPropertyValue(FieldName, "bit"))))
				|| (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "formula")))
				|| (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "method")))
				|| (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "xlat")));
	}

	public boolean ExecuteDeleteActions(boolean AfterActions) throws Exception {
		boolean z = true;
		// Runs action (before) or afteraction (after) entries of the delete nodes up the chain
		// whose rules pass, with action type 2 so mapval entries do nothing. The walk stops at the
		// first collection without a delete node, and objects without an id skip it all.
		String strIDString = GetObjectIdString(true);
		try {
			if (!StringUtils.IsEmptyString(strIDString)) {
				XoneDataCollection coll = this.m_owner;
				do {
					XmlNode deleteNode = coll.GetNode("delete");

					if (deleteNode == null) {
						return z;
					}

					XmlNodeList nodeList = deleteNode
							.SelectNodes(AfterActions ? "afteraction" : "action");
					for (int i = 0; i < nodeList.count(); i++) {
						XmlNode node = nodeList.get(i);
						if (EvaluateNodeRules(node))
							if (!ExecuteNodeAction(null, node,
									2)) {
								return false;
							}
					}
					coll = coll.getParentCollection();
				} while (coll != null);

				return z;
			}
			return z;
		} catch (XoneGenericException e) {
			throw e;
		} catch (Exception e) {
			String sb = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL",
					"{0} failed. ").replace("{0}",
					"CXoneDataObject::ExecuteDeleteActions");
			sb = sb.concat(e.getMessage());
			throw new XoneGenericException(-10171, sb);
		}
	}

	public double GetDblVal(String FieldName) throws Exception {
		// Conversion errors give 0.
		Object vl = this.get(FieldName);
		double d = 0.0D;
		try {
			d = NumberUtils.SafeToDouble(vl);
		} catch (Exception e) {
		}
		return d;
	}

	protected boolean ExecuteNodeAction(XmlNode Action) throws Exception {
		return ExecuteNodeAction(null, Action);
	}

	protected boolean ExecuteNodeAction(String FieldName, XmlNode Action)
			throws Exception {
		return ExecuteNodeAction(FieldName, Action, 1);
	}

	protected boolean ExecuteNodeAction(String FieldName, XmlNode Action,
			int ActionType) throws Exception {
		String str = XmlUtils.GetNodeAttr(Action, "name");
		// Dispatches on the action's name attribute: a missing name fails the action, and unknown
		// names go to ExecuteExternalAction. ActionType 2 turns mapval into the delete variant.
		return StringUtils.IsEmptyString(str) ? false : str.equals("link") ? DoLink(
				FieldName, Action) : str.equals("executesql") ? DoExecuteSql(Action) : str
				.equals("executecompsql") ? DoExecuteCompSql(Action) : str
				.equals("executenode") ? ExecuteNode(XmlUtils.GetNodeAttr(
				Action, "nodename")) : str.equals("addval") ? DoAddVal(
				Action, null) : str.equals("mapval") ? ActionType == 2 ? DoDelMapVal(Action)
				: DoMapVal(Action)
				: str.equals("setfldval") ? DoSetFldVal(Action) : str
						.equals("updateobj") ? DoUpdateObj(Action) : str
						.equals("updateacc") ? DoUpdateAcc(Action) : str
						.equals("setval") ? DoSetVal(Action) : str
						.equals("updatecnt") ? DoUpdateCnt(FieldName,
						Action) : str.equals("generatecnt") ? DoGenerateCnt(
						FieldName, Action) : str
						.equals("generatemember") ? DoGenerateMember(
						FieldName, Action) : str.equals("updatemember") ? DoUpdateMember(
						FieldName, Action)
						: str.equals("updatedepth") ? DoUpdateDepth(
								FieldName, Action)
								: str.equals("generate") ? DoGenerate(Action)
										: str.equals("executemethod") ? InvokeMethod(Action)
												: str.equals("for-each-contents") ? DoForEachContents(
														FieldName, Action)
														: str.equals("add-content") ? DoAddContent(Action)
																: str.equals("remove-content") ? DoRemoveContent(Action)
																		: str.equals("runscript") ? DoRunScript(Action)
																				: str.equals("msgbox") ? DoMessageBox(Action)
																						: ExecuteExternalAction(FieldName, Action);
	}

	protected Object PreprocessValue(String FieldName, String DestField,
			Object Value) {
		// Hook for subclasses to change a value copied by the updates attribute; returned
		// unchanged here.
		return Value;
	}

	protected boolean ValidateFieldValue(String FieldName,
			XoneValidateData Data) throws Exception {
		// Evaluates the validate node's rules for FieldName against Data's value, each in its
		// scope object. The first failing rule sets Data's allow flag from allowupdate and returns
		// false; rules whose scope resolves to nothing are skipped.
		boolean z = true;
		boolean bResult = true;
		XmlNode validateNode = GetNode("validate");
		if (validateNode != null) {
			XmlNode node = validateNode.SelectSingleNode("field",
					"name", FieldName);
			if (node != null) {
				XmlNodeList rules = node.SelectNodes("rule");
				for (int i = 0; i < rules.count(); i++) {
					XmlNode rule = rules.get(i);
					XoneDataObject exec = FindScopeObject(rule, null);
					if (exec == null)
						continue;
					XoneRuleResult result = exec.EvaluateRule(FieldName,
							Data.getValue(), rule, null);
					bResult = result.getRuleResult();
					if (bResult)
						continue;
					Data.setAllow(
							StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(rule, "allowupdate"), false));

					return bResult;
				}

				return z;
			}
		}

		return z;
	}

	// Unknown actions are accepted without doing anything
	private boolean ExecuteExternalAction(String FieldName, XmlNode Action) {
		return true;
	}

	private boolean DoMessageBox(XmlNode ActionNode) throws Exception {
		// Shows a message through the application, defaulting the caption to the application name;
		// the box's result becomes the action's result.
		long nOptions = 0L;
		String strMessage = XmlUtils.GetNodeAttr(ActionNode, "message");

		String strCaption = XmlUtils.GetNodeAttr(ActionNode, "caption");

		if (StringUtils.IsEmptyString(strCaption)) {
			strCaption = getOwnerApp().getApplicationName();
		}

		String str = XmlUtils.GetNodeAttr(ActionNode, "options");
		if (!StringUtils.IsEmptyString(str))
			nOptions = NumberUtils.SafeToInt(str);
		return getOwnerApp().DoMessageBox(strMessage, strCaption, nOptions);
	}

	protected boolean DoRunScript(XmlNode ActionNode) throws Exception {
		// Loads include files into a ScriptContext bound to this object, then runs each script
		// child, or a named collection script, in its language (VBScript by default). A missing
		// include or a failing script returns false.
		ScriptContext ctx = new ScriptContext(this);

		XmlNodeList includes = ActionNode.SelectNodes("include");
		for (int i = 0; i < includes.count(); i++) {
			String strFilename = includes.get(i).getAttrValue(
					"file");
			if (!StringUtils.IsEmptyString(strFilename)) {
				VbsScript script = getOwnerApp().LoadIncludeFile(strFilename, null, "vbscript");
				if (script == null) {
					return false;
				}
				ctx.getLocalIncludes().addElement(script);
			}
		}

		XmlNodeList scripts = ActionNode.SelectNodes("script");
		for (int i = 0; i < scripts.count(); i++) {
			XmlNode script = scripts.get(i);
			XmlNode xs = script;
			String str = XmlUtils.GetNodeAttr(script,
					"name");
			// An unnamed script uses its own text; a named one is taken from the collection and
			// skipped when not found.
			if ((StringUtils.IsEmptyString(str))
					|| ((xs = this.m_owner.GetNode("script", "name", str)) != null)) {
				String strLang = XmlUtils
						.GetNodeAttr(xs, "language");

				if (StringUtils.IsEmptyString(strLang)) {
					strLang = "VBScript";
				}
				String strScript = xs.getText();
				String strFunctionName = getOwnerApp().GenerateFunctionName(
						ActionNode);
				if (!getOwnerApp().RunScript(strFunctionName, strLang, strScript, ctx)) {
					return false;
				}
			}
		}

		return true;
	}

	private boolean DoRemoveContent(XmlNode ActionNode) throws Exception {
		// Finds a contents object matching every key entry and deletes it by id; no keys or no
		// match count as success.
		boolean z = true;
		XoneDataObject obj = null;

		if (ActionNode != null) {
			String str = XmlUtils.GetNodeAttr(ActionNode,
					"contents");

			if (!StringUtils.IsEmptyString(str)) {
				XoneDataCollection coll = Contents(str);
				if (coll != null) {
					XmlNodeList items = ActionNode.SelectNodes("key");

					String strCmd = "";
					for (int i = 0; i < items.count(); i++) {
						XmlNode item = items.get(i);
						String strField = XmlUtils.GetNodeAttr(
								item, "name");
						String strType = coll.FieldPropertyValue(strField,
								"type");

						if (!StringUtils.IsEmptyString(strType)) {
							// Quotes written in the attribute survive while quotes added by macro
							// expansion are removed, by parking them as [%COMMENT] around the
							// expansion.
							String strValue = StringUtils.Replace(
									XmlUtils.GetNodeAttr(item,
											"value"),
									"'",
									"[%COMMENT]");
							strValue = StringUtils.Replace(
									StringUtils.Replace(PrepareSqlString(strValue),
											"'", ""),
									"[%COMMENT]",
									"'");
							Object vl = GetValueFromString(strValue, strType);
							strValue = DevelopObjectValue(vl);
							if (!StringUtils.IsEmptyString(strCmd)) {
								strCmd = new StringBuilder(
										String.valueOf(strCmd))
										.append(" AND ")
										.toString();
							}
							str = new StringBuilder(String.valueOf(strField))
									.append(" = ").append(strValue)
									.toString();
							strCmd = new StringBuilder(
									String.valueOf(strCmd))
									.append(str).toString();
						}
					}

					if (!StringUtils.IsEmptyString(strCmd)) {
						obj = coll.FindObject(strCmd);
					}
					if (obj != null) {
						str = obj.GetObjectIdString();
						z = coll.DeleteItem(str);
					}
					return z;
				}
			}
		}
		return z;
	}

	private boolean DoAddContent(XmlNode ActionNode) throws Exception {
		// Finds the contents object matching the key entries or creates and adds one, then sets
		// each field entry from its value or formula. save=true saves it and returns that result.
		XoneDataObject obj = null;
		String strCmd = "";
		int i;
		Object o = null;
		boolean z;
		if (ActionNode == null) {
			z = true;
		} else {
			String str = XmlUtils.GetNodeAttr(ActionNode,
					"contents");

			if (StringUtils.IsEmptyString(str)) {
				z = true;
			} else {
				XoneDataCollection coll = Contents(str);
				if (coll != null) {
					XmlNodeList items = ActionNode.SelectNodes("key");

					for (i = 0; i < items.count(); i++) {
						XmlNode item = items.get(i);
						String strField = XmlUtils.GetNodeAttr(
								item, "name");
						String strType = coll.FieldPropertyValue(strField,
								"type");

						if (!StringUtils.IsEmptyString(strType)) {
							String strValue = StringUtils.Replace(
									XmlUtils.GetNodeAttr(item,
											"value"),
									"'",
									"[%COMMENT]");
							strValue = StringUtils.Replace(
									StringUtils.removeChars(
											PrepareSqlString(strValue), "'"),
									"[%COMMENT]",
									"'");
							o = GetValueFromString(strValue, strType);
							strValue = DevelopObjectValue(o);
							if (!StringUtils.IsEmptyString(strCmd)) {
								strCmd = new StringBuilder(
										String.valueOf(strCmd))
										.append(" AND ")
										.toString();
							}
							str = new StringBuilder(String.valueOf(strField))
									.append(" = ").append(strValue)
									.toString();
							strCmd = new StringBuilder(
									String.valueOf(strCmd))
									.append(str).toString();
						}
					}

					if (!StringUtils.IsEmptyString(strCmd)) {
						obj = coll.FindObject(strCmd);
					}
					if (obj == null) {
						obj = coll.CreateObject();
						if (obj == null) {
							String sb = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL",
									"{0} failed. ").replace(
									"{0}", "CXoneDataObject::DoAddContents");
							throw new XoneGenericException(-8000,
									sb);
						}
						coll.AddItem(obj);
					}
					items = ActionNode.SelectNodes("field");

					for (i = 0; i < items.count(); i++) {
						XmlNode item = items.get(i);
						String strField = XmlUtils.GetNodeAttr(
								item, "name");
						String strType = coll.FieldPropertyValue(strField,
								"type");

						if (!StringUtils.IsEmptyString(strType)) {
							String strValue = XmlUtils.GetNodeAttr(
									item, "value");
							if (StringUtils.IsEmptyString(strValue)) {
								str = XmlUtils.GetNodeAttr(
										item, "formula");
								if (!StringUtils
										.IsEmptyString(str)) {
									o = GetFormulaProperty(str);
								}
							}
							if (!StringUtils.IsEmptyString(strValue)) {
								// Date values skip the quote processing before typing.
								if (!strType.equals("D")) {
									strValue = StringUtils.Replace(
											strValue, "'",
											"[%COMMENT]");
									strValue = StringUtils.Replace(
											StringUtils.removeChars(
													PrepareSqlString(strValue),
													"'"),
											"[%COMMENT]",
											"'");
								}
								o = GetValueFromString(
										strValue, strType);
							}
							obj.SetPropertyValue(strField, o);
						}
					}

					return !(StringUtils.ParseBoolValue(
							XmlUtils.GetNodeAttr(ActionNode,
									"save"), false)) || obj.Save();
				}
				z = true;
			}
		}

		return z;
	}

	private boolean DoForEachContents(String FieldName, XmlNode ActionNode)
			throws Exception {
		// Runs each doaction on every object of the contents; the first failure returns false. An
		// empty contents name also returns false, and an unknown one true.
		boolean z = false;
		String strColl = XmlUtils.GetNodeAttr(ActionNode,
				"contents");

		if (!StringUtils.IsEmptyString(strColl)) {
			XoneDataCollection coll = Contents(strColl);
			if (coll != null) {
				XmlNodeList actions = ActionNode.SelectNodes("doaction");

				for (int i = 0; i < coll.getCount(); i++) {
					XoneDataObject obj = coll
							.get(i);
					for (int j = 0; j < actions.count(); j++) {
						XmlNode action = actions.get(j);
						if (!obj.ExecuteNodeAction(FieldName, action)) {
							return z;
						}
					}
				}

				return true;
			}
			z = true;
		}

		return z;
	}

	private boolean InvokeMethod(XmlNode ActionNode) throws Exception {
		// Runs the method named by methodname, or method, through GetPropertyMacro; the result is
		// discarded and the action returns true.
		String strMethod = XmlUtils.GetNodeAttr(ActionNode, "methodname");

		if (StringUtils.IsEmptyString(strMethod)) {
			strMethod = XmlUtils.GetNodeAttr(ActionNode,
					"method");
		}
		if (!StringUtils.IsEmptyString(strMethod)) {
			GetPropertyMacro(strMethod);
		}

		return true;
	}

    // Action execution methods
    private boolean DoGenerate(XmlNode ActionNode) throws Exception {
        // Fills field with the next value: ##COUNTER## takes the highest value among loaded
        // objects plus one; otherwise the value attribute is a query whose column N, plus one, is
        // used, or 1 when no row comes back.
        String FunctionName = "CXoneDataObject::DoGenerate";
        ResultSet rs = null;

        String strTmp = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (!StringUtils.IsEmptyString(strTmp)) {
            String strValue = XmlUtils.GetNodeAttr(ActionNode, "value");
            FieldPropertyValue(strTmp, "type");
            if (strValue.equals("##COUNTER##")) {
                int l = 0;
                int n = (int)m_owner.getCount();
                // Example: loaded values 3, 7 and 5 give 8.
                for (int i = l; i < n; i++) {
                    XoneDataObject obj = m_owner.get(i);
                    Object vl = obj.GetPropertyValue(strTmp);
                    long x = NumberUtils.SafeToLong(vl);
                    if (x > l) l = (int)x;
                }
                Long vl = new Long(l + 1);
                SetPropertyValue(strTmp, vl);
                return true;
            }
            strValue = PrepareSqlString(strValue);
            if (strValue.contains("##"))
                strValue = m_owner.EvaluateAllMacros(strValue);

            try {
                if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode()) {
                    String strCmd = strValue;
                    Utils.DebugLog("XoneDatabase.log", "DoGenerate: " + strCmd);
                    getOwnerApp().WriteConsoleString(strCmd);
                }
                rs = m_owner.getConnection().CreateRecordset(strValue);
                if (rs == null) {
                    String sb =
                            m_messages
                                    .GetMessage(
                                            "SYS_MSG_DATASRCFAIL",
                                            "{0} failed. Cannot open data source.");
                    sb = sb.replace("{0}", FunctionName);

                    throw new XoneGenericException(-1999, sb);
                }
                Object o;
                if (!rs.next())
                    o = new Long(1);
                else {
                    Object vl = rs.getValue("N", 1);
                    String str = FieldPropertyValue(strTmp, "type");
                    // Text fields increment their trailing digits: INV009 gives INV10.
                    if (!str.startsWith("N")) {
                        // Increment the trailing numeric part of a text value
                        str = vl.toString();
                        int i = str.length() - 1;
                        String str1 = "";
                        do {
                            if (i < 0 || !StringUtils.IsDigit(str.charAt(i)))
                                break;
                            str1 = str.substring(i, i + 1) + str1;
                            i--;
                        } while (true);
                        if (!StringUtils.IsEmptyString(str1)) {
                            int l = NumberUtils.SafeToInt(str1) + 1;
                            str1 = String.format("%d", new Object[] {
                                Integer.valueOf(l)
                            });
                            if (i >= 0)
                                str1 = str.substring(0, i + 1) + str1;
                        }
                        o = str1;
                    } else {
                        o = new Long(NumberUtils.SafeToLong(vl) + 1);
                    }
                }
                rs.close();
                SetPropertyValue(strTmp, o);
            } catch (XoneGenericException e) {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e1) {
                    }
                }
                throw e;
            } catch (Exception e) {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e1) {
                    }
                }
                String sb =
                        m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                                "{0} failed. ");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.concat(e.getMessage());
                throw new XoneGenericException(-2001, sb);
            }
        }
        return true;
    }

    private boolean DoUpdateDepth(String FieldName, XmlNode ActionNode)
            throws Exception {
        // Sets field to the depth of this object in a parent chain: 0 without a parent, otherwise
        // 1 plus the parent's stored depth. The parent is found by FieldName's value in the same
        // collection with its filter lifted for the lookup.
        String FunctionName = "CXoneDataObject::DoUpdateDepth";
        long nDepth = 0;
        long nID = 0;

        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (!StringUtils.IsEmptyString(strTarget)) {
            if (!FieldExists(FieldName)) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                                        "{0} failed. Field '{1}' is not declared in collection '{2}'.");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", FieldName);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneGenericException(-1111, sb);
            }
            if (FieldExists(strTarget) == false) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_UPDDEPTHFAIL_01",
                                        "{0} failed. Field '{1}' is not declared in collection '{2}'.");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", strTarget);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneGenericException(-1111, sb);
            }
            String strTmp = FieldPropertyValue(FieldName, "type");
            if (!strTmp.startsWith("N")) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                                        "{0} failed. Field '{1}' in collection '{2}' is not numeric.");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", FieldName);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneGenericException(-1112, sb);
            }
            Object vl = get(FieldName);
            if (vl != null) {
                if (!ObjUtils.IsNumeric(vl)) {
                    String sb =
                            m_messages
                                    .GetMessage(
                                            "SYS_MSG_OBJ_UPDDEPTHFAIL_02",
                                            "{0} failed. Field '{1}' in collection '{2}' is not numeric.");
                    sb = sb.replace("{0}", FunctionName);
                    sb = sb.replace("{1}", FieldName);
                    sb = sb.replace("{2}", m_owner.getName());
                    throw new XoneGenericException(-1113, sb);
                }
                nID = NumberUtils.SafeToLong(vl);
            }
            try {
                // Example: a parent with depth 2 gives this object depth 3.
                if (nID > 0) {
                    nDepth++;
                    String strFilter = m_owner.getFilter();
                    m_owner.setFilter(null);
                    String strCmd = String.format("%d", new Object[] {
                        Long.valueOf(nID)
                    });
                    XoneDataObject obj = m_owner.get(strCmd);
                    if (obj != null) {
                        nID = NumberUtils.SafeToLong(obj
                                .GetPropertyValue(strTarget));
                        nDepth += nID;
                    }
                    m_owner.setFilter(strFilter);
                }
                put(strTarget, nDepth);
            } catch (XoneGenericException e) {
                throw e;
            } catch (Exception e) {
                String sb =
                        m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                                "{0} failed. ");
                sb = sb.replace("{0}", FunctionName);
                sb = sb.concat(e.getMessage());
                throw new XoneGenericException(-1114, sb);
            }
        }
        return true;
    }

    private boolean DoUpdateMember(String FieldName, XmlNode ActionNode)
            throws Exception {
        // Expands the mask macros and stores the typed result in field.
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (!StringUtils.IsEmptyString(strTarget)) {
            String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
            if (!StringUtils.IsEmptyString(strMask)) {
                strMask = ProcessMask(strMask, null);
                Object vl =
                        GetValueFromString(strMask,
                                FieldPropertyValue(strTarget, "type"));
                put(strTarget, vl);
            }
        }
        return true;
    }

    private boolean DoGenerateMember(String FieldName, XmlNode ActionNode)
            throws Exception {
        // Expands the mask, then lets GenerateField build the value of field.
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (StringUtils.IsEmptyString(strTarget))
            return true;
        String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
        if (!StringUtils.IsEmptyString(strMask))
            strMask = ProcessMask(strMask, null);
        return GenerateField(strTarget, strMask);
    }

    private boolean DoGenerateCnt(String FieldName, XmlNode ActionNode)
            throws Exception {
        // Runs GenerateField on field of every contents object with the same expanded mask.
        String strColl = XmlUtils.GetNodeAttr(ActionNode, "src");
        if (StringUtils.IsEmptyString(strColl))
            return true;
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (StringUtils.IsEmptyString(strTarget))
            return true;
        String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
        XoneDataCollection coll = Contents(strColl);
        if (coll == null)
            throw new XoneGenericException(
                    -22112,
                    "XoneDataObject::DoGenerateCnt ha fallado. No se encuentra un contents con el nombre '"
                            + strColl + "'");
        int n = (int)coll.getCount();
        if (n == 0)
            return true;
        if (!StringUtils.IsEmptyString(strMask))
            strMask = ProcessMask(strMask, null);
        for (int l = 0; l < n; l++) {
            XoneDataObject obj = coll.get(l);
            if (!obj.GenerateField(strTarget, strMask))
                return false;
        }
        return true;
    }

    private boolean DoUpdateCnt(String FieldName, XmlNode ActionNode)
            throws Exception {
        // Copies this object's FieldName value, or the typed expansion of mask with ##VAL## set to
        // it, into field of every object in the src contents.
        String strType;
        String strColl = XmlUtils.GetNodeAttr(ActionNode, "src");
        if (StringUtils.IsEmptyString(strColl))
          return true;
        String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
        if (StringUtils.IsEmptyString(strTarget))
          return true;
        String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
        strType = XmlUtils.GetNodeAttr(ActionNode, "type");
        XoneDataCollection coll = Contents(strColl);
        if (coll == null) {
            String sb =
                    m_messages.GetMessage("SYS_MSG_OBJ_UPDATECNTFAIL",
                            "{0} failed. Cannot find a contents named '{1}'.");
            sb = sb.replace("{0}", "CXoneDataObject::DoUpdateCnt");
            sb = sb.replace("{1}", strColl);
            throw new XoneGenericException(-19191, sb);
        }

        if (StringUtils.IsEmptyString(strType)) {
            strType = coll.FieldPropertyValue(strTarget, "type");
            if (StringUtils.IsEmptyString(strType)) {
                strType = "T";
            }
        }
        int n = (int)coll.getCount();
        if (n != 0) {
            Object vl = get(FieldName);
            if (!StringUtils.IsEmptyString(strMask)) {
                strMask = ProcessMask(strMask, vl);
                vl = GetValueFromString(strMask, strType);
            }

            for (int i = 0; i < n; i++) {
                XoneDataObject obj = coll.get(i);
                obj.put(strTarget, vl);
            }
        }
        return true;
    }

    private boolean DoSetVal(XmlNode ActionNode) throws Exception {
        // Types the value attribute by the field's type, or the action's type when the field has
        // none, and stores it; an undeclared field raises a validation exception.
        String strTmp = XmlUtils.GetNodeAttr(ActionNode, "field");
        String strValue = XmlUtils.GetNodeAttr(ActionNode, "value");
        if (!StringUtils.IsEmptyString(strValue)) {
            if (!FieldExists(strTmp)) {
                String sb =
                        m_messages
                                .GetMessage(
                                        "SYS_MSG_OBJ_SETVALFAIL",
                                        "{0} failed. Field '{1}' is not declared in collection '{2}.");
                sb = sb.replace("{0}", "CXoneDataObject::DoSetVal");
                sb = sb.replace("{1}", strTmp);
                sb = sb.replace("{2}", m_owner.getName());
                throw new XoneValidationException(-1991, sb);
            }

            String strType = FieldPropertyValue(strTmp, "type");
            if (StringUtils.IsEmptyString(strType))
                strType = XmlUtils.GetNodeAttr(ActionNode, "type");

            Object vl = GetValueFromString(strValue, strType);
            put(strTmp, vl);
        }
        return true;
    }

    protected boolean DoUpdateAcc(XmlNode Action) throws Exception {
        // Updates accumulator records. The target is a contents of the object referenced by
        // idfield and coll, or the application collection coll when acc is ##SELF##. Key entries
        // find or create a record, field entries fill it, saldo names a method to run, and the
        // record is saved.
        XoneDataObject updateObj;
        XoneDataCollection acc;

        String strField = XmlUtils.GetNodeAttr(Action, "idfield");
        String strColl = XmlUtils.GetNodeAttr(Action, "coll");
        String str = XmlUtils.GetNodeAttr(Action, "acc");

        if (!str.equals("##SELF##")) {
            updateObj = ObjectItem(strField, strColl);
            if (updateObj == null)
                return true;
            strColl = XmlUtils.GetNodeAttr(Action, "acc");
            acc = updateObj.Contents(strColl);
            if (acc == null)
                return true;
        } else {
            acc = getOwnerApp().GetCollection(strColl);
            if (acc == null)
                return true;
        }

        XmlNodeList itemList = Action.SelectNodes("item");
        for (int i = 0; i < itemList.count(); i++) {
            XmlNode item = itemList.get(i);

            String strFilter = "";
            XmlNodeList fieldList = item.SelectNodes("key");
            int j;
            for (j = 0; j < fieldList.count(); j++) {
                XmlNode field = fieldList.get(j);
                strField = XmlUtils.GetNodeAttr(field, "name");
                String strValue = XmlUtils.GetNodeAttr(field, "value");
                // ##EVAL## evaluates the entry's formula with its param children.
                if (strValue.equals("##EVAL##"))
                    strValue = EvalProperty(field);
                String strPlace = XmlUtils.GetNodeAttr(field, "place");
                String strType = acc.FieldPropertyValue(strField, "type");
                if (!StringUtils.IsEmptyString(strType)) {
                    // place picks whose macros expand the value: contents or object use this
                    // object, component the component object, other names a fixed scope.
                    XoneDataObject exec =
                            FindUpdAccScopeObject(strPlace, this, null,
                                    null);
                    strValue = exec.PrepareSqlString(strValue);
                    if (!StringUtils.IsEmptyString(strFilter))
                        strFilter = strFilter + " AND ";
                    strFilter =
                            strFilter + strField + " = " + strValue;
                }
            }

            XoneDataObject accItem = acc.FindObject(strFilter);
            if (accItem == null) {
                accItem = acc.CreateObject();
                acc.AddItem(accItem);
            }

            if (accItem != null) {
                fieldList = item.SelectNodes("field");
                for (j = 0; j < fieldList.count(); j++) {
                    XmlNode field = fieldList.get(j);
                    strField = XmlUtils.GetNodeAttr(field, "name");
                    String strValue = XmlUtils.GetNodeAttr(field, "value");
                    if (strValue.equals("##EVAL##"))
                        strValue = EvalProperty(field);
                    String strPlace = XmlUtils.GetNodeAttr(field, "place");
                    Object o = null;
                    String strType =
                            accItem.FieldPropertyValue(strField, "type");
                    if (!StringUtils.IsEmptyString(strType)) {
                        XoneDataObject exec =
                                FindUpdAccScopeObject(strPlace, this, null,
                                        null);
                        strValue = exec.PrepareSqlString(strValue);
                        // strip=true removes every quote from the expanded value before typing.
                        str = XmlUtils.GetNodeAttr(field, "strip");
                        if (StringUtils.ParseBoolValue(str, false))
                            strValue = StringUtils.removeChars(strValue, "'");
                        o = exec.GetValueFromString(strValue, strType);
                    }
                    accItem.SetPropertyValue(strField, o);
                }

                strField = XmlUtils.GetNodeAttr(item, "saldo");
                if (!StringUtils.IsEmptyString(strField))
                    accItem.GetPropertyMacro(strField);
                accItem.Save();
            }
        }
        return true;
    }

    private String EvalProperty(XmlNode FieldNode) throws XoneGenericException {
        // Evaluates the formula attribute, whose [param] tokens take typed values from param
        // children expanded in their place scope; returns the developed result, or null without a
        // formula or when it does not parse.
        String s = null;
        String str = XmlUtils.GetNodeAttr(FieldNode, "formula");
        if (!StringUtils.IsEmptyString(str)) {
            FormulaParser fp = new FormulaParser(m_messages);
            if (-1 != fp.ParseFormula(str)) {
                Vector<Object> tokens = fp.getStack().getTokenList();
                for (int i = 0; i < tokens.size(); i++) {
                    Object token1 = tokens.elementAt(i);
                    if (token1 instanceof String) {
                        str = token1.toString();
                        if (FormulaParser.IsOperator(str))
                            continue;
                        // Replace [param] tokens with the value of the matching param node
                        if (str.startsWith("[") && str.endsWith("]")) {
                            String str1 = str.substring(1, str.length() - 1);
                            XmlNode param =
                                    FieldNode.SelectSingleNode("param", "name",
                                            str1);
                            if (param == null)
                                continue;
                            str = XmlUtils.GetNodeAttr(param, "place");
                            XoneDataObject exec = FindScopeObject(str, null, true);
                            if (exec == null)
                                continue;
                            str = XmlUtils.GetNodeAttr(param, "value");
                            if (StringUtils.IsEmptyString(str))
                                continue;
                            String strType =
                                    XmlUtils.GetNodeAttr(param, "type");
                            if (StringUtils.IsEmptyString(strType))
                                strType = "N2";
                            token1 = exec.GetValueFromString(str, strType);
                            tokens.removeElementAt(i);
                            tokens.insertElementAt(token1, i);
                        }
                    }
                }
                String strType = XmlUtils.GetNodeAttr(FieldNode, "type");
                if (StringUtils.IsEmptyString(strType))
                    strType = "N2";
                fp.setType(strType);
                Object vl = fp.EvaluateFormula();
                str = DevelopObjectValue(vl);
                return str;
            }
        }
        return s;
    }

    private XoneDataObject FindUpdAccScopeObject(String Place,
            XoneDataObject ContentsObj, XoneDataObject ComponentObj,
            XoneScopeList Scopes) {

        // contents keeps ContentsObj, component returns ComponentObj, object returns this, and
        // other names are looked up as fixed scopes.
        if (!Place.equalsIgnoreCase("contents")) {
            if (Place.equalsIgnoreCase("component"))
                ContentsObj = ComponentObj;
            else if (Place.equalsIgnoreCase("object"))
                ContentsObj = this;
            else
                ContentsObj =
                        FindScopeObject(Place, Scopes, 
                                true);
        }
        return ContentsObj;
    }

    protected boolean DoUpdateObj(XmlNode Action) throws Exception {
        // Runs this action's own child actions on the object referenced by field and coll; no
        // object counts as success.
        boolean flag = true;
        String str = XmlUtils.GetNodeAttr(Action, "field");
        String strTmp = XmlUtils.GetNodeAttr(Action, "coll");
        XoneDataObject other = ObjectItem(str, strTmp);
        if (other != null) {
            return other.ExecuteNodeActions(Action);
        }
        return flag;
    }

    protected boolean DoSetFldVal(XmlNode Action) throws Exception {
        // Copies sourcefld of the owner object into targetfld. A null source uses default, typed
        // by this collection's type for sourcefld with ##ENTID##, ##CURRID## and ##ID## expanded
        // for numbers, while ##EMPTY## keeps null. Without an owner object nothing happens.
        String strSourceField = XmlUtils.GetNodeAttr(Action, "sourcefld");
        if (!StringUtils.IsEmptyString(strSourceField)) {
            String strTargetFld = XmlUtils.GetNodeAttr(Action, "targetfld");
            if (!StringUtils.IsEmptyString(strTargetFld)) {
                String strValue = XmlUtils.GetNodeAttr(Action, "default");
                XoneDataObject obj = m_owner.getOwnerObject();
                if (obj != null) {
                    Object o = obj.get(strSourceField);
                    if (o == null) {
                        String strType =
                                FieldPropertyValue(strSourceField, "type");
                        if (StringUtils.IsEmptyString(strType)) {
                            String sb =
                                    m_messages
                                            .GetMessage(
                                                    "SYS_MSG_OBJ_SETFLDVALFAIL",
                                                    "{0} failed. Field '{1}' has no defined type. Possible undefined property.");
                            sb = sb.replace("{0}", "CXoneDataObject::DoSetFldVal");
                            sb = sb.replace("{1}", strSourceField);
                            throw new XoneGenericException(-8100, sb);
                        }
                        if (!strValue.equals("##EMPTY##")) {
                            if (strType.charAt(0) == 'T')
                                o = strValue;
                            if (strType.charAt(0) == 'N') {
                                if (strValue.indexOf("##ENTID##") != -1) {
                                    XoneDataObject obj1 =
                                            (XoneDataObject) getOwnerApp().getCompany();
                                    String str1;
                                    if (obj1 != null)
                                        str1 = obj1.GetObjectIdString(false);
                                    else
                                        str1 = "NULL";
                                    strValue =
                                            StringUtils.Replace(strValue,
                                                    "##ENTID##", str1);
                                }
                                if (strValue.indexOf("##CURRID##") != -1) {
                                    XoneDataObject obj1 =
                                            (XoneDataObject) getOwnerApp().getCurrency();
                                    String str1;
                                    if (obj1 != null)
                                        str1 = obj1.GetObjectIdString(false);
                                    else
                                        str1 = "NULL";
                                    strValue =
                                            StringUtils.Replace(strValue,
                                                    "##CURRID##", str1);
                                }
                                if (strValue.indexOf("##ID##") != -1)
                                    strValue =
                                            StringUtils.Replace(strValue,
                                                    "##ID##", 
                                                    GetObjectIdString(false));
                                if (strValue.equals("NULL")) {
                                    o = null;
                                } else if (strType.length() == 1) {
                                    o = NumberUtils.SafeToLongObj(strValue);
                                } else {
                                    o =
                                            new Double(
                                                    NumberUtils
                                                            .SafeToDouble(strValue));
                                }
                            }
                        }
                    }
                    put(strTargetFld, o);
                }
            }
        }
        return true;
    }

    protected boolean DoMapVal(XmlNode Action) throws Exception
    {
        // Looks up the object of collection coll whose mapfld equals the typed mapvalue, or takes
        // the first or current one for ##FIRST##, and puts its targetfld into field; no match
        // stores null. retain=false clears the collection after a keyed lookup.
        Object value;
        Object result;
        boolean bRetain;
        boolean bFinishBrowse;
        String strTmp;
        String strColl;
        String strMapField;
        String strTargetFld;
        String strType;
        String strValue;
        XoneDataCollection coll;
        XoneDataObject target;
        boolean bClearColl;

        value=null;
        result=null;
        bRetain=false;
        bFinishBrowse=false;
        strTmp=Action.getAttrValue("field");
        strColl=Action.getAttrValue("coll");
        strMapField=Action.getAttrValue("mapfld");
        strValue=Action.getAttrValue("mapvalue");
        strTargetFld=Action.getAttrValue("targetfld");
        bRetain = StringUtils.ParseBoolValue(Action.getAttrValue("retain"),true);
        coll = getOwnerApp().GetCollection(strColl);

        if (coll==null)
        {
            String sb = m_messages.GetMessage("SYS_MSG_OBJ_MAPVALFAIL","{0} failed. Cannot find collection '{1}'");
            sb = sb.replace("{0}", "CXoneDataObject::DoMapVal");
            sb = sb.replace("{1}", strColl);
            throw new XoneGenericException (-1022,sb);
        }

        strType=coll.FieldPropertyValue(strMapField,"type");
        if (strType==null)
        {
            strType="N";
        }

        if ((strValue.equals("##EMPTY##")==false) && (strValue.equals("##FIRST##")==false))
        {
            String entityId;
            String currencyId;
            
            strValue=PrepareSqlString(strValue);
            
            if (strValue.contains("##"))
                strValue=m_owner.EvaluateAllMacros(strValue);
            
            if(StringUtils.IsEmptyString(strValue))
                strType = "N";
            
            if (strType.charAt(0)=='T')
                value=strValue;
            
            if (strType.charAt(0)=='N')
            {
                if (strValue.indexOf("##ENTID##")!=-1)
                {
                    if(getOwnerApp().getCompany()!=null)
                        entityId = ((XoneDataObject)getOwnerApp().getCompany()).GetObjectIdString(false);
                    else
                        entityId = "NULL";
                    strValue=StringUtils.Replace(strValue,"##ENTID##",entityId);
                }
                if (strValue.indexOf("##CURRID##")!=-1)
                {
                    if(getOwnerApp().getCurrency()!=null)
                        currencyId = ((XoneDataObject)getOwnerApp().getCurrency()).GetObjectIdString(false);
                    else
                        currencyId = "NULL";
                    strValue=StringUtils.Replace(strValue,"##CURRID##",currencyId);
                }
                if (strValue.equals("NULL"))
                {
                    value=null;
                }
                else
                {
                    if (strType.length()==1) 
                        value=NumberUtils.SafeToLongObj(strValue);
                    else
                        value=(Object) (new Double(NumberUtils.SafeToDouble(strValue)));
                }
            }
        }

        bClearColl = false;
        if (!(strValue.equals("##FIRST##")))
        {
            target=coll.get(strMapField, value);
            if (bRetain)
                bClearColl=false;                
            else
                bClearColl=true;                
        }
        else
        {
            if (coll.getCount()>0)
            {
                target=coll.get(0);
            }
            else
            {               
                // With no loaded objects a browse is started to reach a current item, and ended
                // after the value is read.
                target=coll.getCurrentItem();
                if(target==null)
                {
                    coll.StartBrowse();
                    bFinishBrowse=true;
                    target=coll.getCurrentItem();
                }
            }
        }

        if (target!=null)
            result=target.get(strTargetFld);

        if(bFinishBrowse)
            coll.EndBrowse();
        
        this.put(strTmp, result);

        if (bClearColl)
            coll.Clear();

        return true;
    }

    private boolean DoDelMapVal(XmlNode Action)
    {
        return true;
    }

    protected boolean DoAddVal(XmlNode Action, XoneDataObject Owner) throws Exception
    {
        // Adds the typed value attribute to field on this object or Owner: whole numbers add as
        // Long, doubles as Double, other types replace the value. Example: 5 plus 2 stores 7.
        String strTmp;
        String strValue;
        String strType;
        XoneDataObject exec;
        Object addend;
        Object oldVl;
        
        strTmp=XmlUtils.GetNodeAttr(Action, "field");
        strValue=XmlUtils.GetNodeAttr(Action, "value");
        
        exec = this;
                
        if(Owner != null)
            exec = Owner;

        strType=exec.FieldPropertyValue(strTmp, "type");
        addend=GetValueFromString(strValue, strType);

        oldVl=exec.GetPropertyValue(strTmp);
        oldVl=CoerceValue(oldVl, addend);

        strType=addend.getClass().getSimpleName().toLowerCase();
        if (strType.equals("int") || strType.equals("long"))
        {                
            oldVl=(Object) (new Long(NumberUtils.SafeToLong(oldVl) + NumberUtils.SafeToLong(addend)));
        }
        else if(strType.equals("double") || strType.equals("single"))
        {
            oldVl=(Object) (new Double(NumberUtils.SafeToDouble(oldVl) + NumberUtils.SafeToDouble(addend)));
        }
        else
        {
            oldVl=addend;
        }                

        exec.put(strTmp, oldVl);

        return true;
    }

    private Object CoerceValue(Object Value1, Object Value2)
    {
        // Converts Value1 to the class of Value2 with ObjUtils.ChangeType; Value2 must not be
        // null.
        return ObjUtils.ChangeType(Value1,Value2.getClass());
    }

    private boolean DoExecuteCompSql(XmlNode Action) throws Exception
    {
        // Runs the fill query, joins the returned ids into a list for ##COLLID## in the sql
        // attribute, replaces each parameter name with the developed NVAL of its own query, and
        // executes the result; an empty id list runs nothing and succeeds.
        String FunctionName = "CXoneDataObject::DoExecuteComSql";                
        int i;                
        Object dbValue;
        ResultSet rs;
        String strTmp;
        String strCmd;
        String strValue;
        String strRpl;
        String sql;
        Object nval;
        XmlNode paramNode;
        XmlNodeList paramList;                
        rs = null;
                
        strTmp=XmlUtils.GetNodeAttr(Action, "fill");
        sql=PrepareSqlString(strTmp);

        try
        {
            if (m_owner.getIsDebugging()==true || m_owner.getOwnerApp().isDebugMode()==true)
                Utils.DebugLog("XoneDatabase.log", "DoExecuteCompSql: " + sql);

            rs = m_owner.getConnection().CreateRecordset(sql);
            if (rs==null)
            {
                String sb = m_messages.GetMessage("SYS_MSG_OBJ_EXECCOMPSQLFAIL_01","{0} failed. Fill SQL sentence has failed.");
                sb = sb.replace("{0}", FunctionName);
                throw new XoneGenericException (-98878,sb);
            }
            
            strTmp="";
            
            while(rs.next())                        
            {
                dbValue=rs.getValue(getIdFieldName(),m_owner.getIdFieldType());
                // Numeric keys join as plain text, for example 3,5,9; string keys are developed
                // first.
                if(m_owner.getStringKey()==false)
                    strRpl = StringUtils.SafeToString(dbValue);
                else
                    strRpl=DevelopObjectValue(dbValue);
                if (StringUtils.IsEmptyString(strTmp)==false)
                    strTmp+=",";

                strTmp += strRpl;
            }

            rs.close(); rs=null;

            if (StringUtils.IsEmptyString(strTmp)==false)
            {
                strCmd=XmlUtils.GetNodeAttr(Action, "sql");
                strCmd=StringUtils.Replace(strCmd,"##COLLID##",strTmp);
                strValue=PrepareSqlString(strCmd);

                paramList=Action.SelectNodes("parameter");                                
                
                for (i=0;i<paramList.count();i++)
                {
                    paramNode=paramList.get(i);
                    strTmp=XmlUtils.GetNodeAttr(paramNode,"value");

                    if (StringUtils.IsEmptyString(strTmp)==false)
                    {
                        strCmd=PrepareSqlString(strTmp);

                        if (m_owner.getIsDebugging()==true || m_owner.getOwnerApp().isDebugMode()==true)
                            Utils.DebugLog("XoneDatabase.log", "DoExecuteCompSql: " + strCmd);

                        rs=m_owner.getConnection().CreateRecordset(strCmd);

                        if (rs==null)
                        {
                            String sb = m_messages.GetMessage("SYS_MSG_OBJ_EXECCOMPSQLFAIL_02","{0} failed. Compound SQL sentence failed.");
                            sb = sb.replace("{0}",FunctionName);
                            throw new XoneGenericException (-98878,sb);
                        }

                        if (rs.next())
                        {
                            nval=rs.getValue("NVAL",1);
                            sql=XmlUtils.GetNodeAttr(paramNode,"name");
                            strTmp=DevelopObjectValue(nval);
                            strValue=StringUtils.Replace(strValue,sql,strTmp);
                        }

                        rs.close(); rs=null;
                    }
                }                   

                if (m_owner.getConnection().ExecuteSqlString(strValue)==null)
                    return false;
            }
            return true;
        }
        catch(Exception e)
        {
            if (rs!=null)
            {
                try
                {
                    rs.close();
                }
                catch(SQLException e1){}
            }
            throw e;
        }
    }

    private boolean DoExecuteSql(XmlNode Action) throws Exception
    {            
        // Executes the sql attribute after macro expansion; an INSERT is skipped when the object
        // already has an id, and a null execute result means failure.
        String strTmp;
        String strCmd;
        boolean bUpdate;
        boolean ok;                

        ok=true;

        strCmd=PrepareSqlString(XmlUtils.GetNodeAttr(Action, "sql"));

        if (strCmd.contains("##"))
            strCmd=m_owner.EvaluateAllMacros(strCmd);

        // The id is stripped of quotes, spaces and equals signs before the empty or NULL test.
        strTmp=GetObjectIdString(true);
        if (strTmp.indexOf("'")!=-1)
            strTmp=StringUtils.removeChars(strTmp,"'");
        if (strTmp.indexOf(" ")!=-1)
            strTmp=StringUtils.removeChars(strTmp,  " ");
        if (strTmp.indexOf("=")!=-1)
        strTmp=StringUtils.removeChars(strTmp,  "=");

        if (StringUtils.IsEmptyString(strTmp)==true || strTmp.equals("NULL"))
            bUpdate=false;
        else
            bUpdate=true;
                    
        if(strCmd.toLowerCase().startsWith("insert") && bUpdate)
        {
            // The statement is not executed in this case
        }
        else
        {
            if (m_owner.getConnection().ExecuteSqlString(strCmd)==null)
                ok=false;
        }                
        return ok;
    }

    private boolean DoLink(String FieldName, XmlNode Action) throws Exception
    {                
        // Sets field on every object of the contents coll to the typed value; with force=false
        // only null, empty or zero values are overwritten.
        int j;
        int nItems;
        boolean bUpdate;
        boolean bDoUpdate;                
        XoneDataCollection coll;
        String strTmp;
        String strField;
        String strValue;
        String strType;
        Object fval;
        
        strTmp=XmlUtils.GetNodeAttr(Action,"coll");
        coll=Contents(strTmp);                
        
        if (coll==null)
        {
            String sb = m_messages.GetMessage("SYS_MSG_OBJ_DOLINKFAIL","{0} failed. Contents '{1}' is not declared inside '{2}'");
            sb = sb.replace("{0}", "CXoneDataObject::ExecuteNodeAction");
            sb = sb.replace("{1}", strTmp);
            sb = sb.replace("{2}", m_owner.getName());
            throw new XoneGenericException(-1789,sb);
        }

        nItems=(int) coll.getCount();
        strField=XmlUtils.GetNodeAttr(Action,"field");
        strValue=PrepareSqlString(XmlUtils.GetNodeAttr(Action,"value"));

        if (StringUtils.IsEmptyString(strValue)==false)
        {
            if (strValue.contains("##"))
                strValue=m_owner.EvaluateAllMacros(strValue);

            bUpdate=StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Action,"force"),true);
            strType=coll.FieldPropertyValue(strField,"type");
            fval=GetValueFromString(strValue,strType);

            for (j=0;j<nItems;j++)
            {
                XoneDataObject item;
                item=coll.get(j);
                bDoUpdate=bUpdate;
                if (bUpdate==false)
                {
                    Object current;
                    current=item.get(strField);

                    if (current==null)
                        bDoUpdate=true;

                    if (current instanceof String)                            
                        if (StringUtils.IsEmptyString(current.toString())==true)
                            bDoUpdate=true;

                    if (ObjUtils.IsNumeric(current)==true)
                    {
                        Object currentLong;
                        currentLong=NumberUtils.SafeToLongObj(current);
                        if (((Long)currentLong)==0)
                            bDoUpdate=true;
                    }
                }

                if (bDoUpdate)
                    item.put(strField,fval);
            }                    
        }

        return true;
    }

    private boolean EvaluateNodeRules(XmlNode Node) throws Exception
    {
        // Evaluates without extra scopes.
        return this.EvaluateNodeRules(Node, null);
    }

    private boolean EvaluateNodeRules(XmlNode Node, XoneScopeList ScopeList) throws Exception
    {
        // Evaluates the node's rule children in their scope objects against the node's field
        // value; the first failing rule stops with false. A validation exception fails quietly
        // unless raise is true, and a null node passes.
        int i;                
        String strField;
        Object fieldValue;
        XoneDataObject exec;
        XoneDataObject target;
        String targetScope;
        XmlNode rule;
        XmlNodeList rules;                
        boolean bValid;         
        fieldValue=null;
        
        
        if(Node != null)
        {
            strField=XmlUtils.GetNodeAttr(Node, "field");
            if (StringUtils.IsEmptyString(strField)==false)
                fieldValue=GetPropertyValue(strField);

            rules=Node.SelectNodes("rule");
            bValid=true;

            for (i=0;i<rules.count();i++)
            {
                rule=rules.get(i);
                exec=FindScopeObject(rule, ScopeList);
                if (exec!=null)
                {
                    targetScope=XmlUtils.GetNodeAttr(rule, "target-scope");
                    
                    if (StringUtils.IsEmptyString(targetScope)==false)
                        target=FindScopeObject(targetScope, ScopeList, true);
                    else
                        target=null;

                    try
                    {
                        XoneRuleResult result = exec.EvaluateRule(strField,fieldValue,rule, target);
                        
                        bValid = result.getRuleResult();
                        if (bValid==false)
                            break;                            
                    }
                    catch(Exception e)
                    {
                        if (e instanceof XoneValidationException)
                        {                                    
                            boolean bRaiseError;
                            bRaiseError=StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(rule, "raise"),false);
                            
                            if (bRaiseError)                                
                                throw e;

                            bValid=false;
                            break;
                        }
                        else
                            throw e;
                    }
                }
            }
            return bValid;
        }
        else
        {
            return true;
        }
    }

    private XoneDataObject FindScopeObject(String ScopeName, XoneScopeList ScopeList, boolean Fixed)
    {
        // current-enterprise and current-user come from the application and other names from
        // ScopeList. An empty name, or an unmatched one without Fixed, gives this object; an
        // unmatched Fixed name gives null.
        XoneDataObject object = null;        
        String name = ScopeName;
        XoneDataObject company;
        
        if (StringUtils.IsEmptyString(ScopeName)==false)
        {                        
            if (ScopeName.equalsIgnoreCase("current-enterprise"))
            {
                company =  (XoneDataObject) getOwnerApp().getCompany();
                return company;
            }
            else
            {
                if (ScopeName.equalsIgnoreCase("current-user"))
                        return getOwnerApp().getUser();
                else
                {
                    if (ScopeList!=null)
                    {
                        for (int i=0;i<ScopeList.count();i++)
                        {
                            EvalScope scope;
                            scope=ScopeList.get(i);
                            if (scope.getName().equals(name))
                            {
                                if (scope.getTarget()!=null)
                                    return scope.getTarget();
                            }
                        }

                        if (Fixed)
                            return object;
                    }

                    if (Fixed)
                        return object;
                }
            }
        }
        object = this;
        return object;
    }

    protected XoneDataObject FindScopeObject(XmlNode Node, XoneScopeList ScopeList)
    {
        boolean bFixed;                
        String scopeName;

        // Reads scope and fixed-scope from the node.
        bFixed=StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Node, "fixed-scope"),false);
        scopeName=XmlUtils.GetNodeAttr(Node, "scope");
            
        return FindScopeObject(scopeName, ScopeList, bFixed);

    }

    public XoneDataObject Clone(boolean CopyId)  throws Exception
    {
        // Creates a new object in the same collection and copies cached properties in loading
        // mode, so no dirty marks or events; then copies contents with copy-on-clone (default
        // true) with their filters and macros. This object is exposed as ##CLONESRC## to the
        // onclone actions, and null is returned when those fail.
        XoneDataObject item;        
        XoneDataCollection otherColl;
        XoneDataCollection coll;
        item=m_owner.CreateObject(false);

        if (item!=null)
        {
            item.CloneStart();
            
            if (CopyProperties(item,CopyId)==false)
            {
                item=null;
            }
            else
            {
                if(m_lstContents!=null)
                {
                    Enumeration<String> e = m_lstContents.keys();
                    while(e.hasMoreElements())
                    {
                        String cnt = e.nextElement();
                        coll=m_lstContents.get(cnt);
                                                
                        if (StringUtils.ParseBoolValue(GetContentAttr(cnt ,"copy-on-clone"),true))
                        {
                            otherColl=item.Contents(cnt);
                            if (otherColl!=null)
                                otherColl.CopyContents(CopyId,coll);
                            
                            otherColl.setFilter(coll.getFilter());
                            otherColl.setLinkFilter(coll.getLinkFilter());
                            coll.CopyMacros(otherColl);
                        }
                    }
                }

                item.putVariables("##CLONESRC##",this);
                
                if (item.ExecuteActionGroup("onclone","action")==false)
                {
                    item.putVariables("##CLONESRC##", null);
                    
                    item=null;
                    
                }
                else
                {
                    item.putVariables("##CLONESRC##", null);
                    item.CloneEnd();
                }                
            }
            
        }
        return item;
    }

    public boolean LoadAll() throws Exception
    {
        // Loads every contents that is not full and allows object load-all; the first failure
        // returns false.
        Enumeration<String> e = m_lstContents.keys();
        while(e.hasMoreElements())
        {
            String cnt = e.nextElement();
            XoneDataCollection coll=m_lstContents.get(cnt);            
            if (coll.getFull()==false && coll.getObjectLoadAll())
            {
                if (coll.LoadAll()==false)
                    return false;
            }
        }
        return true;
    }

    public void ClearContents()
    {
        // Unlocks and empties every contents collection but keeps them in the table.
        XoneDataCollection cnt;
        
        if(m_lstContents != null)
        {
            Enumeration<String> e = m_lstContents.keys();
            while(e.hasMoreElements())
            {
                cnt = m_lstContents.get(e.nextElement());
                cnt.Unlock();
                cnt.Clear();
            }
        }        
    }

    public void ClearAllVariables()
    {
      m_lstVariables.clear();
    }

    private void CloneEnd()
    {
        // Leaves loading mode and marks the object as a fresh clone.
        m_bIsCloning=false;
        m_bIsLoading=false;
        m_bNewClone=true;
    }

    private boolean ExecuteActionGroup(String NodeName, String ActionName) throws XoneGenericException
    {                
        // Runs the nearest NodeName node up the chain that has ActionName children; no such node
        // counts as success.
        try
        {
            XmlNode node;
            boolean bFnd;
            XoneDataCollection host;
            
            node=null;
            bFnd=false;
            host=m_owner;
            
            do
            {
                node=host.GetNode(NodeName);

                if (node!=null)
                {
                    XmlNodeList nodeList = node.SelectNodes(ActionName);                            
                    if (nodeList.count()>0)
                    {
                        bFnd=true;
                    }
                }

                if (bFnd)
                    break;
                
                host = host.getParentCollection();
            }
            while(host != null);                    

            if (bFnd && node!=null)
            {
                return ExecuteNodeActions(node);
            }
            else
            {
                return true;
            }                            
        }
        catch(XoneGenericException ex)
        {
            throw ex;
        }
        catch(Exception e)
        {
            throw new XoneGenericException (-10201,"CXoneDataObject::ExecuteActionGroup ha fallado. "+e.getMessage());
        }
    }

    private String GetContentAttr(String ContentsName, String AttrName)
    {
        XmlNode cnt;
        String str;
        // Empty text when the contents node is missing, so attribute defaults apply.
        cnt=m_owner.GetNode("contents","name",ContentsName);
        if(cnt!=null)
            str=XmlUtils.GetNodeAttr(cnt,AttrName);
        else
            str="";

        return str;
    }

    public boolean CopyProperties(XoneDataObject Source, String[] FieldList) throws XoneGenericException
    {
        // Copies each listed field present in both collections from Source through put, so change
        // handling runs as usual; fields missing on either side are skipped.
        String FunctionName = "CXoneDataObject::CopyProperties";
        try
        {
            int l;
            int lUBound;
            String str;
            Object sourceValue;
            
            if (Source==null)
            {
                String sb = m_messages.GetMessage("SYS_MSG_OBJ_COPYPROPFAIL","{0} failed. Missing source object.");
                sb = sb.replace("{0}", FunctionName);
                throw new XoneGenericException (-1115,sb);
            }
            
            lUBound = FieldList.length;

            for (l=0;l<lUBound;l++)
            {
                str=FieldList[l];
                if (Source.FieldExists(str))
                {
                    sourceValue=Source.get(str);
                    if (FieldExists(str))
                        put(str,sourceValue);
                }
            }
            return true;
        }
        catch(XoneGenericException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
            sb = sb.replace("{0}", FunctionName);
            sb = sb.concat(e.getMessage());
            throw new XoneGenericException (-11191,sb);                    
        }
    }

    public boolean Link(XoneDataObject LinkedObj, String[] SourceFields, String[] TargetFields) throws Exception
    {
        // Registers this object to receive values from LinkedObj: SourceFields[i] of LinkedObj
        // goes to TargetFields[i] here, immediately when all values exist, otherwise when
        // LinkedObj later runs LinkItems in Save.
        String FunctionName = "CXoneDataObject::Link";                        
        int i;
        int lSrcCount;
        int lDstCount;
        String strKey;
        String strVal;
        LinkData linkData;
        
        if (LinkedObj==null)
        {
            String sb = m_messages.GetMessage("SYS_MSG_OBJ_LINKFAIL_01","{0} failed. Linked object cannot be null.");
            sb = sb.replace("{0}", FunctionName);
            throw new XoneGenericException (-2115,sb);
        }
        
        linkData=new LinkData(this);
        lSrcCount=SourceFields.length;
        lDstCount=TargetFields.length;

        if (lSrcCount!=lDstCount)
        {
            String sb = m_messages.GetMessage("SYS_MSG_OBJ_LINKFAIL_02","{0} failed. Source and destination field lists must have the same element count.");
            sb = sb.replace("{0}", FunctionName);
            throw new XoneGenericException (-2120,sb);
        }

        for (i=0;i<lSrcCount; i++)
        {
            strKey=SourceFields[i];
            strVal=TargetFields[i];
            
            linkData.getFields().put(strKey,strVal);
        }
        
        return LinkedObj.AddLinkNotification(linkData);
    }

    private boolean AddLinkNotification(LinkData Data) throws Exception
    {
        // Data is queued only when not every source value was available yet.
        boolean z;
        
        if (Data==null)
        {
            z=false;
        }
        else
        {
            if (CopyLinkFields(Data)==false)
            {
                m_lstLinkItems.addElement(Data);
            }
            z=true;
        }
        return z;
    }

    private boolean CopyLinkFields(LinkData Data) throws Exception
    {
        // Copies each source field's raw value into the link's main object, nulls included, and
        // reports whether every value was non-null.
        boolean bFail;
        String strKey;
        Object value;
        String strFieldName;
        
        bFail=false;
        
        Enumeration<String> e = Data.getFields().keys();
        while(e.hasMoreElements())
        {
            strKey = e.nextElement();
            value=GetRawPropertyValue(strKey);
            
            if (value==null)
                bFail=true;
            
            strFieldName = Data.getFields().get(strKey);
            Data.getMain().SetPropertyValue(strFieldName,value);            
        }
            
        return !(bFail);
    }

	// CLASS PROPERTIES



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
			// The condition reads (not key and not row id) or CopyId, so CopyId copies every
			// cached field.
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
		// Loading mode makes PutItem skip dirty marking, events and validation during the copy.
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
		// A null node fails, unlike ExecuteNode(String), where a missing node succeeds.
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
		// Looks up the field's method attribute; a name without one yields its null default.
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
		// Names without a method attribute return their type default instead of running anything.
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
		// A trailing parenthesised list is split off and parsed into text parameters.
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
		// A methodtype starting with get_ invokes a property and drops the first four characters
		// of the method name, so get_Total becomes Total.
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
			// Methods are invoked with FunctionType 0 and properties with 2.
			objReturn = Invoke(strMethodName,0,parameters);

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

		// A null result becomes the field's type default.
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
		// When the declared parameter count differs from the parsed list, types come from the
		// collection's method node param children (D date, N number, T text) and missing values
		// stay null; otherwise each parameter is converted by its runtime type code.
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
			// Declared parameters are paired with positions in Hashtable enumeration order.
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
		// Splits a parameter list at commas outside quotes; quoted text keeps commas and doubled
		// quotes, so 'a,b' gives a,b and 'it''s' gives it's. A closing quote also consumes the
		// next character.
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

		// A last parameter without a closing quote or comma is still added.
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
		// Linked fields without a type borrow the type of their linkedfield in the mapped
		// collection.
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
			// Examples: T and X give "", N and NC give Long 0, N2 gives Double 0.0, img gives "",
			// and D, other types and unresolved names give null.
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
		// Returns Long 0 when the field has no bit or linkedto attribute.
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

					// Example: holder "0100", bit 2, takes the text from index 1, "100", whose
					// first character gives 1; a bit beyond the text gives 0.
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
		// Runs each child named Prefix (action by default) whose rules pass, stopping with false
		// at the first failing action.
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
				// A validation exception while evaluating rules skips the action instead of
				// stopping the whole node.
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
		// Evaluates the rule against the whole object, with no field or value.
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
		// Picks the evaluator from the name attribute, or the lower-cased value attribute, and
		// turns its fail flag into a XoneRuleResult. fail-if-*, fail-if-valid and for-each results
		// return directly without ProcessRuleResult, and unknown names pass.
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
		// A rule named false always fails.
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
			// combined and not-combined negate the combined result, while for-each returns it as
			// it is.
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
			// runscript and executemethod push Value, run, and pop the verdict: non-zero fails,
			// and errors leave the rule failed.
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
		// ProcessRuleResult raises or applies setval for a failed result.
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
		// For a failed rule builds the message from text, msg or errormsg up the rule chain or a
		// default, and expands ##CRLF##, ##CORRECT## and ##VAL##. It then throws
		// XoneValidationException (fail unset or fail, raise default true) or, with fail=setval,
		// writes the expanded msg into dstfield and turns the result into a pass.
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

				this.SetPropertyValue(str,strMsg);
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
		// eof fails when the query returns a row; neof and not-eof fail when it returns none.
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

    private boolean EvaluateNumberComparison(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception
    {
        // Compares Value, or srcfield, against field's value or the typed value attribute after
        // coercing Value to that class. Example: is-greater-than with 5 against 3 passes because 5
        // <= 3 is false; is-not-lower-than fails for 2 against 3.
        boolean bFail = false;
        boolean bEq  = (RuleName.indexOf("greater-than") != -1);
        boolean bNeg = (RuleName.indexOf("not") != -1);

        String  strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        Object  vl = null;

        if(StringUtils.IsEmptyString(strDstField))
        {
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");

            String str = XmlUtils.GetNodeAttr(Rule, "type");
            if(StringUtils.IsEmptyString(str))
            {
                str = "N2";
            }

            vl = Target.GetValueFromString(strDstField, str);
        }
        else
        {
            vl = Target.GetPropertyValue(strDstField);
        }


        String strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        
        if(!StringUtils.IsEmptyString(strSrcField))
        {
            Value = GetPropertyValue(strSrcField);
        }

        Value = CoerceValue(Value, vl);

        String strType = Value.getClass().getSimpleName().toLowerCase();
        if(strType.equals("long") || strType.equals("integer"))
        {
            long l1 = NumberUtils.SafeToLong(Value);
            long l2 = NumberUtils.SafeToLong(vl);
            if(bEq) 
            {
                if(bNeg) 
                {
                    if(l1 > l2)
                        bFail = true;
                    else                             
                        bFail = false;
                }
                else    
                {
                    if(l1 <= l2)
                        bFail = true;
                    else
                        bFail = false;
                }
            }
            else    
            {
                if(bNeg)
                {
                    if(l1 < l2) 
                        bFail = true;
                    else    
                        bFail = false;                    
                }
                else    
                {
                    if(l1 >= l2) 
                        bFail = true;
                    else    
                        bFail = false;
                }                
            }      
        }
        else if(strType.equals("double") || strType.equals("single"))
        {
            double d1 = NumberUtils.SafeToDouble(Value);
            double d2 = NumberUtils.SafeToDouble(vl);

            if(bEq)
            {
                if(bNeg)
                {
                    if(d1 > d2)
                        bFail = true;
                    else                             
                        bFail = false;
                }
                else
                {
                    if(d1 <= d2)
                        bFail = true;
                    else
                        bFail = false;
                }
            }
            else
            {
                if(bNeg)
                {
                    if(d1 < d2)
                        bFail = true;
                     else
                        bFail = false;
                }
                else
                {
                    if(d1 >= d2)
                        bFail = true;
                     else
                        bFail = false;
                }
            }
        }
        else if(strType.equals("datetime") || strType.equals("date") || strType.equals("time") || strType.endsWith("calendar"))
        {
            
            Calendar dt1 = ObjUtils.SafeToDate(Value);
            Calendar dt2 = ObjUtils.SafeToDate(vl);

            if(bEq)
            {
                if(bNeg)
                {
                    if(dt1.getTime().getTime() > dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                }
                else
                {
                    if(dt1.getTime().getTime() <= dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                }
            }
            else
            {
                if(bNeg)
                {
                    if(dt1.getTime().getTime() < dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                }
                else
                {
                    if(dt1.getTime().getTime() >= dt2.getTime().getTime())
                        bFail = true;
                    else
                        bFail = false;
                    
                }
            }

        }

        return bFail;
    }

    private boolean EvaluateIsNull(XmlNode Rule, String RuleName) throws Exception
    {
        // Reads field: is-null fails on non-empty text or non-zero numbers, is-not-null fails on
        // null, empty text or zero.
        boolean bNeg = false;
        boolean bFail = false;

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        
        String strDestinationFieldName = XmlUtils.GetNodeAttr(Rule, "field");
        Object vl = GetPropertyValue(strDestinationFieldName);

        if(vl == null)
        {
            bFail = bNeg;
        }
        else
        {
            String strType = vl.getClass().getSimpleName().toLowerCase();

            if(strType.equals("string"))
            {
                String str = vl.toString();
                if(bNeg)
                {
                    bFail = StringUtils.IsEmptyString(str);
                }
                else
                {
                    bFail = !StringUtils.IsEmptyString(str);
                }
            }
            else if(strType.equals("integer") || strType.equals("long") || strType.equals("short") || strType.equals("single") || strType.equals("double") )
            {
                bFail = true;
                try
                {
                    double d = NumberUtils.SafeToDouble(vl);
                    if(bNeg)
                    {
                        if(Math.abs(d) < .000001)
                            bFail = true;
                        else
                            bFail = false;
                    }
                    else
                    {
                        if(Math.abs(d) > .000001)
                            bFail = true;
                        else
                            bFail = false;
                    }
                }
                catch (Exception e){}
            }
            else if(strType.equals("datetime") || strType.equals("date") || strType.equals("time") || strType.endsWith("calendar") )
            {
                try
                {
                    double d = NumberUtils.SafeToDouble(vl);
                    if(bNeg)
                        return (Math.abs(d) < .000001);
                    else
                        return (Math.abs(d) > .000001);
                }
                catch (Exception e)
                {
                    bFail = true;
                }
            }
            else
            {
                try
                {
                    bFail = bNeg;
                }
                catch (Exception e)
                {
                    bFail = true;
                }
            }
        }

        return bFail;

    }

    private boolean EvaluateIsEqualTo(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception
    {
        // Compares Value, or srcfield, with field's value or the value attribute typed by type,
        // the source field's type or N; a null Value becomes the zero or empty of the other side's
        // kind. equals() is used, so Long 5 and Double 5.0 differ.
        boolean bNeg   = false;
        boolean bFail = true;

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        String  strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        if(!StringUtils.IsEmptyString(strSrcField))
        {
            Value = GetPropertyValue(strSrcField);
        }
        else
        {
            
            strSrcField = FieldName;
        }

        String  strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        Object vl = null;

        if(StringUtils.IsEmptyString(strDstField))
        {
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");



            String str = XmlUtils.GetNodeAttr(Rule, "type");

            if (StringUtils.IsEmptyString(str) && !StringUtils.IsEmptyString(strSrcField))
                str = FieldPropertyValue(strSrcField, "type");

            if(StringUtils.IsEmptyString(str))
                str = "N";

            vl = Target.GetValueFromString(strDstField, str);
        }
        else
        {
            vl = Target.GetPropertyValue(strDstField);
        }

        if(Value == null)
        {
            String strType = vl.getClass().getSimpleName().toLowerCase();
            if(strType.equals("integer") || strType.equals("long") || strType.equals("short"))
            {
                Value= new Long(0);
            }
            else if(strType.equals("double") || strType.equals("single"))
            {
                Value= new Double(0);
            }
            else if(strType.equals("string"))
            {
                Value="";
            }
            else
            {
                Value= new Long(0);
            }
        }

        try
        {
            if(bNeg)
            {
                bFail = Value.equals(vl);
            }
            else
            {
                if(Value.equals(vl))
                    bFail = false;
                else
                    bFail = true;
            }
        }
        catch (Exception e)
        {
            bFail = true;
        }

        return bFail;

    }

    private XoneRuleResult EvaluateIsValidNif(Object Value, String RuleName)
    {
        // Passes when ValidateNif leaves the text unchanged; the corrected form is stored as the
        // correct value. Non-string values fail is-valid-nif.
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        if(Value != null)
        {
            if(Value instanceof String)
            {
                String str = Value.toString();
                if(!StringUtils.IsEmptyString(str))
                {
                    String strSrcField = ValidateNif(str, true);
                    if(!str.equals(strSrcField))
                    {
                        if(bNeg)
                            bFail = false;
                        else
                            bFail = true;
                    }
                    result.setCorrectValue(strSrcField);
                }
            }
            else
            {
                if(bNeg)
                {
                    bFail = false;
                }
                else
                {
                    bFail = true;
                }
            }
        }
        result.setRuleResult(!bFail);

        return result;
    }

    private String ValidateNif(String Value, boolean Validate)
    {
        // Digit-led text gets its control letter from CalculateNif, appended when missing and
        // replaced when wrong if Validate is set. Nine-character text led by one of the listed
        // letters gets its last character recomputed; other letter-led text becomes empty.
        String strOut = Value;
        String strLetras = "ABCDEFGHKLMPQS";
        if(!StringUtils.IsEmptyString(Value))
        {
            String strNif = Value;

            if(strNif.charAt(0) == 'X')
            {
                strNif = strNif.substring(0, strNif.length()-1);
            }

            if(!StringUtils.IsEmptyString(strNif))
            {
                if(StringUtils.IsDigit(strNif.charAt(0)))
                {
                    String strLetra = CalculateNif(strNif);
                    if(StringUtils.IsDigit(strNif.charAt(strNif.length()-1)))
                    {
                        strOut = Value + strLetra;
                    }
                    else if(Value.charAt(Value.length()-1) != strLetra.charAt(0))
                    {
                        if(Validate)
                            strOut = Value.substring(0, Value.length()-1) + strLetra;
                    }
                }
                else
                {
                    if(Value.length() == 9)
                    {
                        // Identifier starting with a letter: recompute its control digit
                        String strLetra = Value.substring(0, 1);
                        if(strLetras.indexOf(strLetra) != -1)
                        {
                            String strNif1 = Value.substring(1,8);
                            // Example for A1234567x: digits 2, 4, 6 sum to 12; digits 1, 3, 5, 7
                            // doubled give 02, 06, 10, 14 with digit sums 2 + 6 + 1 + 5 = 14; 26
                            // ends in 6, so the control is 10 - 6 = 4 and the result is A12345674.
                            long numA = NumberUtils.SafeToLong(strNif1.substring(1,2)) + NumberUtils.SafeToLong(strNif1.substring(3,4)) + NumberUtils.SafeToLong(strNif1.substring(5,6));
                            long numB = 0;
                            long i =0;

                            for(i=1;i<=4;i++)
                            {
                                int idx = (int) (i-1) * 2;
                                String str = String.format("%02d",NumberUtils.SafeToLong(strNif1.substring(idx, idx + 1)) * 2);
                                numB += NumberUtils.SafeToLong(str.substring(0,1)) + NumberUtils.SafeToLong(str.substring(1,2));
                            }

                            long numC = numA + numB;
                            String str = String.format("%d",numC);
                            numC = NumberUtils.SafeToLong(str.substring(str.length()-1, str.length()));
                            long numD = 10-numC;
                            if(numD >= 10)
                                numD = 0;

                            strOut = strLetra + strNif1 + numD;
                        }
                        else
                            strOut = "";
                    }
                    else
                        strOut = "";

                }
            }
        }
        return strOut;
    }

    private String CalculateNif(String Value)
    {
        String strLetters = "TRWAGMYFPDXBNJZSQVHLCKE";
        String strNumbers = "0123456789";
        String strOut = Value;

        String strT = Value.trim().toUpperCase();
        if(!StringUtils.IsEmptyString(strT))
        {
           String strB = "";

           if(strT.charAt(0) == 'X')
           {
               strT = strT.substring(1, strT.length()-1);
           }

           for(int i=0;i<strT.length();i++)
           {
               if(strNumbers.indexOf(strT.substring(i, i+1)) != -1)
               {
                   strB += strT.substring(i, i+1);
               }
           }

           strOut = strB;

           // Control letter is the number modulo 23, computed through base-24 digits
           double a = 0;
           double b,C;
           double Nif = NumberUtils.SafeToDouble(strOut);
           do
           {
               b = (int) (Nif / 24);
               C = Nif - 24 * b;
               a += C;
               Nif = b;
           }
           while(Math.abs(b) >0.00001);

           // Example: 12345678 leaves remainder 14, which picks the letter Z.
           b = (int) (a / 23);
           C = a - 23 * b;

           strOut = strLetters.substring((int) C, (int) C+1);
        }

        return strOut;
    }

    private XoneRuleResult EvaluateIsValidCcc(Object Value, String RuleName)
    {
        // Normalises the account with forced control digits and compares the hyphenated forms;
        // text containing xx only reports the corrected value and passes. Non-string values fail
        // is-valid-ccc.
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();

        if(RuleName.indexOf("-not-") != -1)
        {
            bNeg = true;
        }

        if (Value != null)
        {
            if (Value instanceof String)
            {
                String str = Value.toString();
                if (!StringUtils.IsEmptyString(str))
                {
                    String strSrcField = AdjustAccNumber(str, true);
                    str = str.toLowerCase();
                    String strCorrect = FormatCCC(strSrcField);

                    if(str.indexOf("xx") != -1)
                    {
                        result.setCorrectValue(strCorrect);
                    }
                    else
                    {
                        if(!FormatCCC(str).equals(FormatCCC(strSrcField)))
                        {
                            if (bNeg)
                                bFail = false;
                            else
                                bFail = true;
                        }
                    }
                }
            }
            else
            {
                if (bNeg)
                    bFail = false;
                else
                    bFail = true;
            }
        }
        
        result.setRuleResult(!bFail);
        return result;
    }

    private boolean EvaluateIsDateTime(Object Value, String RuleName)
    {
        // Valid means ObjUtils.ChangeType can turn the value into a Calendar; null fails
        // is-valid-datetime.
        boolean bNeg = false;
        boolean bFail = false;

        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        if (Value == null) 
        {
            if (bNeg)
                bFail = false;
            else
                bFail = true;
        } 
        else 
        {
            try
            {
                ObjUtils.ChangeType(Value, Calendar.getInstance().getClass());

                bFail = bNeg;
            }
            catch (Exception e)
            {
                if (bNeg)
                    bFail = false;
                else
                    bFail = true;
            }
        }
        return bFail;
    }

    private boolean EvaluateIsZeroContents(XmlNode Rule, String RuleName) throws Exception
    {
        // Sums field over the contents, browsing when not fully loaded. is-zero-contents fails
        // when the sum differs from zero by more than 0.00001, is-not-zero-contents when it does
        // not, and a missing contents passes.
        boolean bNeg = false;
        boolean bFail = false;

        if(RuleName.indexOf("-not-") != -1)
            bNeg = true;

        XoneDataCollection coll = Contents(XmlUtils.GetNodeAttr(Rule, "contents"));

        if(coll != null)
        {
            String str = XmlUtils.GetNodeAttr(Rule, "field");
            double d = (double) 0;
            if(coll.getFull())
            {
                int n = (int) coll.getCount();

                for(int i=0;i<n;i++)
                {
                    XoneDataObject obj = coll.get(i);

                    d += obj.GetDblVal(str);
                }
            }
            else
            {
                coll.StartBrowse();

                while(coll.getCurrentItem() != null)
                {
                    d += coll.getCurrentItem().GetDblVal(str);

                    coll.MoveNext();
                }
                coll.EndBrowse();
            }

            if(bNeg)
            {
                if(Math.abs(d) < .00001)
                    bFail = true;
                else
                    bFail = false;
            }
            else
            {
                if(Math.abs(d) > .00001)
                    bFail = true;
                else
                    bFail = false;
            }
        }

        return bFail;
    }

    private XoneRuleResult EvaluateCombinedRule(String FieldName, Object Value, XmlNode Rule, XoneDataObject Target) throws Exception
    {
        // Evaluates child rules in order: oper and fails at the first failing child, oper or
        // passes at the first passing child and takes that child's correct value; a not- prefix
        // inverts that stop outcome. Other oper values pass.
        boolean bNeg = false;

        String strRuleName = XmlUtils.GetNodeAttr(Rule, "name");
        XoneRuleResult result = new XoneRuleResult();

        if(strRuleName.startsWith("not-"))
        {
            bNeg = true;
        }

        boolean bFail = false;

        String str = XmlUtils.GetNodeAttr(Rule, "oper");

        if(str.equals("or"))
        {
            bFail = true;
        }

        XmlNodeList children = Rule.getChildNodes();
        for(int i=0;i<children.count();i++)
        {
            XmlNode child = children.get(i);
            XoneRuleResult rr = EvaluateRule(FieldName, Value, child, Target);

            if(!rr.getRuleResult())
            {
                if(str.equals("and"))
                {
                    if(bNeg)
                    {
                        bFail = false;
                    }
                    else
                    {
                        bFail = true;
                    }

                    result.setCorrectValue(rr.getCorrectValue());

                    break;
                }
            }
            else
            {
                if(str.equals("or"))
                {
                    bFail = bNeg;

                    result.setCorrectValue(rr.getCorrectValue());

                    break;
                }
            }

        }

        result.setRuleResult(!bFail);
        return result;
    }

    private XoneRuleResult EvaluateFailIfNotValid(XmlNode Rule, String RuleName) throws Exception
    {
        // Runs the child rules on field: fail-if-not-valid stops at the first child that fails,
        // thrown validation errors included, and fail-if-valid at the first that passes. The stop
        // throws with the rule's message, or returns a failed result when raise is false.
        boolean bFail = (RuleName.indexOf("-not-") != -1);
        String  str = XmlUtils.GetNodeAttr(Rule, "field");
        Object  vl = GetPropertyValue(str);
        XoneRuleResult result = new XoneRuleResult();
        boolean bRaise = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Rule, "raise"), true);
        
        XmlNodeList rules = Rule.SelectNodes("rule");
        for(int i=0;i< rules.count();i++)
        {
            XmlNode rule = rules.get(i);
            boolean bEval = false;
            int nError = 0;
            
            try
            {
                XoneRuleResult rr = EvaluateRule(str, vl, rule, null);
                bEval = rr.getRuleResult();
            }
            catch(XoneValidationException vex)
            {
                bEval = false;
                nError = vex.getCode();
            }

            if(nError == 0) nError = -7500;
            
            if(!bEval)
            {
                if(bFail)
                {
                    if(bRaise)
                    {
                        str = GetRuleErrorMessage(Rule);
                        throw new XoneValidationException(nError, str);
                    }

                    result.setRuleResult(false);
                    return result;
                }
            }
            else
            {
                if(!bFail) 
                {
                    if(!bRaise)
                    {
                        result.setRuleResult(false);
                        return result;
                    }

                    str = GetRuleErrorMessage(Rule);
                    if(StringUtils.IsEmptyString(str)) str = m_messages.GetMessage("SYS_MSG_OBJ_RULEFAIL_02","Validation rule failed.");
                    
                    throw new XoneValidationException(nError, str);
                }
            }
        }
        
        result.setRuleResult(true);
        return result;
    }
    
    private XoneRuleResult EvaluateFailIfNull(XmlNode Rule, String RuleName) throws Exception
    {
        // fail-if-null fails on null; zero variants also fail on dates and on zero or
        // unconvertible numbers; empty variants also fail on empty text. A failure throws
        // XoneValidationException, so a returned result always passes.
        String strFld = XmlUtils.GetNodeAttr(Rule, "field");
        boolean bFail = false;

        if(!StringUtils.IsEmptyString(strFld))
        {
            Object vl = GetPropertyValue(strFld);
            if(vl == null)
            {
                bFail = true;
            }

            if(!bFail && (RuleName.indexOf("zero") != -1))
            {
                if(ObjUtils.IsDate(vl))
                    bFail = true;
            }

            if((!bFail) && (RuleName.indexOf("empty") != -1) && (vl instanceof String))
            {
                if(StringUtils.IsEmptyString(vl.toString()))
                    bFail = true;
            }

            if((!bFail) && RuleName.indexOf("zero") != -1)
            {
                try
                {
                    double d = NumberUtils.SafeToDouble(vl);
                    if(Math.abs(d) < .000001)
                        bFail = true;
                }
                catch (Exception e)
                {
                    bFail = true;
                }
            }

            if(bFail)
            {
                String strMsg = XmlUtils.GetNodeAttr(Rule, "msg");
                if(StringUtils.IsEmptyString(strMsg))
                    strMsg = m_messages.GetMessage("SYS_MSG_OBJ_FAILIFNULLFAIL", "{0} failed. Rule '{1}' has failed.").replace("{0}","CXoneDataObject::EvaluateFailIfNull").replace("{1}",RuleName);

                throw new XoneValidationException(-7000, strMsg);
            }
        }

        XoneRuleResult result = new XoneRuleResult();
        result.setRuleResult(!bFail);
        return result;
    }

    private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws XoneGenericException
    {
        // Raises the localized parameter-count error when the array length differs from
        // ExpectedCount.
        if(FunctionParams.length != ExpectedCount)
        {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneGenericException(-92119, sb);
        }
    }
    
    private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws XoneGenericException
    {
        // Script calls without an argument array raise the localized missing-parameters error.
        if(FunctionParams == null)
        {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", FunctionName);
            throw new XoneGenericException(-92113, sb);
        }
    }
}
