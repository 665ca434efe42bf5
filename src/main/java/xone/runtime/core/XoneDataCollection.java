/*
 * Keeps an in-memory set of data objects described by one XML collection node and builds the SQL
 * that loads, browses, searches and counts them through the collection's connection. Load must run
 * first: it reads the name, connection, key, flags and access string through CollPropertyValue,
 * whose platform, stylesheet and negative caches belong to the owner application and are keyed by
 * the collection name. Held objects live in a key map and an ordered list, plus a recency list
 * when a threshold is set; AddItem, RemoveItem and ClearCollection keep the three in step.
 * Commands start from the access string, link filter, filter and sort, with ##...## markers
 * expanded by EvaluateAllMacros and the Develop* helpers; raw mode qualifies field names and
 * embeds conditions into a parsed SqlParser instead of wrapping the query as a subquery aliased
 * rrss. Scripts reach all of this through Invoke, which dispatches by lower-case name to wrappers
 * that check parameter counts and types.
 */
package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.sqlmanage.QueryField;
import com.pelvera.sqlmanage.QueryTable;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.css.XoneCssRule;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.scripting.vbscript.VbsScript;
import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Exposed to the scripting runtime through Invoke, GetPropertyManager, GetTypeInfo,
 * getDefaultMethod and getScope; Load, the browse methods and the SQL builders are plain public
 * methods. One instance is bound to one XML collection node and one connection.
 */
public class XoneDataCollection implements IRuntimeObject, IFieldProperties {
	/**
	 * Owning application; supplies connections, localized messages, the per-collection property
	 * caches, stylesheets, the platform name, the current company and other collections by name.
	 */
	private XoneApplication		m_owner;            
    /**
     * Collection definition node read by every attribute, prop, button, group, macro, script and
     * action lookup. FieldPropertyValue, NodePropertyValue, GroupPropertyValue, the three-argument
     * GetNode and the four-argument GetNodeList return null when it is null; the other readers
     * require it.
     */
    private XmlNode				m_xmlNode;          
    /**
     * Read from the "name" attribute by Load; the owner's property caches are keyed by it, so a
     * clone built from the same node shares them.
     */
    private String				m_strName;           
    /**
     * From "indexed"; changes how GetCurrentItemValue names the column it reads.
     */
    private boolean                     m_bisIndexed;       
    /**
     * "ID" until Load reads "idfieldname". A comma in it marks a compound key: m_bMultipleKey is
     * set and LookupObject then builds no in-memory key from the row, so each lookup that finds a
     * row creates a new object.
     */
    private String				m_strPk;             
    /**
     * Type code handed to ResultSet.getValue when LookupObject reads the key column; Load sets it
     * from "stringkey" only when "idfieldname" is present, so otherwise it stays 0.
     */
    private int                                m_nPkType;          
    /**
     * Objects by id string. Only objects whose id string is non-empty and not "NULL" enter here;
     * the rest live only in m_lstOrderedList until RegisterObjectKey adds them.
     */
    private Hashtable<String, XoneDataObject>	m_lstObjectList;    
    /**
     * Every held object in position order; getCount, get(int), SaveAll, DeleteAll, CopyContents
     * and special-collection browsing all walk it.
     */
    private Vector<XoneDataObject>				m_lstOrderedList;   
    /**
     * Kept only while m_nThreshold is above 0: AddItem moves an item to the end, so element 0 is
     * the one evicted when the ordered list is full.
     */
    private Vector<XoneDataObject>				m_lstObjectLru;     
    /**
     * From "object-prefix"; only stored and returned here.
     */
    private String				m_strPrefix;        
    /**
     * From the "connection" attribute or setConnectionName; getConnection passes it to the owner
     * while m_connection is still null.
     */
    private String				m_strConnectionName;
    /**
     * getConnection fills it lazily, but QualifyField, ParseAccessString, DevelopCollFilters and
     * the id-list macro read the field directly, so they rely on Load or setConnectionName having
     * resolved it.
     */
    private XoneConnectionData			m_connection;       
    /**
     * Script-set filter; ApplyFilters ANDs it after the link filter and PrepareSqlString
     * substitutes it for ##FILTER##. CreateClone copies it.
     */
    private String				m_strFilter;        
    /**
     * Initialised by Load from the collection's "filter" attribute; ApplyFilters places it first.
     * A clone rereads the attribute, so changes made here are not carried over.
     */
    private String				m_strLinkFilter;    
    /**
     * Runtime macro values keyed by the full macro text including the ## delimiters, because
     * EvaluateMacro looks up "##NAME##" exactly as cut from the SQL. A non-empty value here
     * overrides the XML macro definition.
     */
    private XoneObjectList			m_lstMacros;         
    /**
     * Script variables; setVariables with a null value removes the entry rather than storing null.
     */
    private XoneObjectList			m_lstVariables;      
    private Vector<String>				m_lstKeyFields;     
    /**
     * From "threshold": when above 0 it is the most objects AddItem keeps in memory; 0 turns
     * eviction off.
     */
    private int                                m_nThreshold;       
    /**
     * Inherited collection, cached on the first successful getParentCollection call.
     */
    private XoneDataCollection			                m_parent;           
    /**
     * True when the id field name lists several comma-separated fields.
     */
    private boolean                     m_bMultipleKey;     
    /**
     * Macro that LookupObject sets to the key condition while it runs; EvaluateAllMacros leaves it
     * unexpanded unless asked to evaluate it, and GenerateKeySearch skips the collection filters
     * when a name is configured.
     */
    private String				m_strLookupMacroName;
    /**
     * ORDER BY list; PrepareSort drops macro items and, in raw mode, qualifies the field names.
     */
    private String				m_strSort;           
    /**
     * Row counter for recordset browsing, reset to 0 on the first row and compared with m_nMaxRows
     * when advancing.
     */
    private long                               m_nCurrentRow;      
    /**
     * Position in m_lstOrderedList while browsing a special collection; -1 marks that MoveNext
     * went past the end.
     */
    private long                               m_nCurrentIndex;    
    /**
     * From "maxrows"; 0 means no limit. It bounds MovePtr's advancing and caps GetRowCount.
     */
    private long                               m_nMaxRows;         
    /**
     * Raw "sql" attribute: a single word with no space is treated as a table name
     * (m_bSingleObject), anything else as a query; its ## macros are expanded by GetAccessString.
     */
    private String                              m_strAccessString;  
    /**
     * Collection named by "inherits"; prop, button, group and node lookups that find nothing here
     * fall back to it.
     */
    private String				m_strParentCollection;
    /**
     * While set, Clear and LoadAll return true without touching the contents; Lock and Unlock
     * toggle it.
     */
    private boolean                     m_bLocked;          
    /**
     * From "objname"; passed through the connection's FixObjectName for row id generation and the
     * row id uniqueness check.
     */
    private String				m_strObjectName;    
    /**
     * From "updateobj"; exposed raw or through FixObjectName.
     */
    private String				m_strUpdateObject;  
    /**
     * Cached total from getPropertyCount, own properties plus the parent's; -1 until computed.
     */
    private int                                m_nPropertyCount;   
    /**
     * Cached number of group nodes; -1 until getGroupCount counts them.
     */
    private int                                m_nGroupCount;      
    /**
     * Recordset of the current browse. Non-null means browsing; MovePtr, EndBrowse and the browse
     * loops close it and set it back to null when done.
     */
    private ResultSet                         	m_rs;               
    /**
     * When true the access string is parsed, conditions are embedded into its WHERE or HAVING and
     * field names qualified; when false the access string is wrapped as a subquery aliased rrss
     * and filters and sort are used unqualified.
     */
    private boolean                     m_bUseRaw;          
    /**
     * Built on demand by ParseAccessString. It stays null after a failed parse and is reset by
     * setMacro when the changed macro occurs in the access string, so the next user reparses with
     * the new value.
     */
    private SqlParser                   	m_parsedAccessString;
    /**
     * Number of rows or objects in the current browse; -1 when unknown or not counted.
     */
    private long                               m_nBrowseLength;    
    /**
     * 1-based position of the current item in the browse, written into its MAP_SYS_ORDER property;
     * MoveLast sets it to -1.
     */
    private long                               m_nBrowseOrder;     
    /**
     * From "sql-debug"; when true generated SQL is written to the owner's console.
     */
    private boolean                     	m_bDebug;           
    /**
     * From "progid"; CreateObject uses it to find the object class name when none is configured.
     */
    private String				m_strProgId;         
    /**
     * From "classname", or the name resolved from the prog id and cached by CreateObject.
     */
    private String				m_strClassName;      
    /**
     * From "stringkey": ids are quoted text literals in key searches and PropType reports "T" for
     * the id field.
     */
    private boolean                     	m_bStringPk;        
    /**
     * From "volatile": LookupObject reloads an already held object from the found row instead of
     * returning it as is.
     */
    private boolean                     	m_bVolatile;        
    /**
     * From "deferred-load", default true: recordset browsing reuses one current-item object and
     * flags it as current instead of loading each row into a new object.
     */
    private boolean                     	m_bDeferredLoad;    
    /**
     * From "special": contents come from the "onprepare" action or the owner object rather than
     * from a query, and browsing walks m_lstOrderedList by index.
     */
    private boolean                     	m_bIsSpecial;       
    /**
     * True once LoadAll has read every row; cleared by ClearCollection and by each RemoveItem
     * call.
     */
    private boolean                     	m_bFull;            
    /**
     * From "obj-loadall", default true; only exposed through getObjectLoadAll.
     */
    private boolean                     	m_bObjLoadAll;      
    /**
     * From "check-owner", default true: LoadAll leaves the collection empty when the owner
     * object's id string is "NULL".
     */
    private boolean                     	m_bCheckOwner;      
    /**
     * True when the access string has no space, so it is used as a table name: "SELECT * FROM
     * <name> rrss".
     */
    private boolean                     	m_bSingleObject;    
    /**
     * Filters and commands pass through this object's PrepareSqlString, and its id replaces
     * "=##ID##" in filters.
     */
    private XoneDataObject				m_pOwnerObject;     
    /**
     * Item at the current browse position, or null when the browse ended or nothing is loaded.
     */
    private XoneDataObject				m_pCurrentItem;     
    /**
     * Number of inherited properties, set by getPropertyCount; PropertyName sends indexes below it
     * to the parent.
     */
    private int                                m_nPropIdxOffset;   
    /**
     * Own prop and button nodes without a "redef" attribute, in document order; filled lazily by
     * CollectCollProperties.
     */
    private XmlNodeList				m_lstProperties;    
    /**
     * Field-name aliases consulted by MapField.
     */
    private Hashtable<String,String>		        m_lstFieldMappings; 
    /**
     * MovePtr drops this item when moving to the first row while m_bHasTopRow is set.
     */
    private XoneDataObject				m_pTopRowItem;      
    /**
     * Only stored and exposed through its getter and setter.
     */
    private boolean                     	m_bUseObjectsInRestore;
    private boolean    				m_bHasTopRow;       
    /**
     * Set by Load when the parent reports translatable properties or this node has prop nodes
     * selected by the "xlat" attribute.
     */
    private boolean                     	m_bHasXlatProps;    
    /**
     * Passed to each object deleted through DeleteItem; BrowseDeleteWithNoRules clears it for one
     * run and BrowseDeleteAll sets it back to true when it finishes, stops on a failed delete or
     * throws.
     */
    private boolean                     	m_bFollowRules;     
    /**
     * Reentrancy guard for ClearCollection, set while the lists are being emptied.
     */
    private boolean                     	m_bIsClearing;      
    /**
     * Only stored and exposed through its getter and setter.
     */
    private boolean                     	m_bXlatExist;       
    /**
     * Each GetMessage call passes an English fallback text whose {0}, {1}, {2} placeholders the
     * caller then replaces.
     */
    private XoneMessageHolder			m_messages;         

    /**
     * Boxed zero that GenerateKeySearch compares a linked numeric search value against with
     * equals.
     */
    private Integer							m_zero = new Integer(0);
    /**
     * Only stores defaults: name, connection, key type and flags stay unset until Load reads the
     * XML node, so Load must run before lookups, SQL generation or browsing. The -1 counts mean
     * not yet computed.
     */
    public XoneDataCollection(XoneApplication OwnerApplication, XmlNode CollNode) {
        m_owner = OwnerApplication;

        m_strPrefix = null;
        m_strParentCollection = null;
        m_xmlNode = CollNode;
        m_strPk = "ID";
        m_nPkType = 0;
        m_lstObjectList = new Hashtable<String, XoneDataObject>();
        m_lstOrderedList = new Vector<XoneDataObject>();
        m_lstObjectLru = new Vector<XoneDataObject>();
        m_lstMacros = new XoneObjectList();
        m_lstVariables = new XoneObjectList();
        m_lstKeyFields = new Vector<String>();
        m_nPropertyCount = -1;
        m_nGroupCount = -1;
        m_nBrowseLength = -1;
        m_nPropIdxOffset = 0;
        m_lstFieldMappings = new Hashtable<String, String>();
        m_bFollowRules = true;
        m_lstProperties = new XmlNodeList();
        m_messages = OwnerApplication.getMessageHolder();
    }
    /**
     * Script-facing field/value search: memory first, then the database with the collection
     * filters applied.
     */
    public XoneDataObject get(String FieldName, Object FieldValue) throws Exception {
        return GetObject(FieldName, FieldValue);
    }
    private XoneDataObject GetObject(String FieldName, Object FieldValue)
            throws Exception {
        return GetObject(FieldName, FieldValue, true);
    }
    public XoneDataObject GetObject(String FieldName, Object FieldValue,
            boolean UseFilters) throws Exception {
        return GetObject(FieldName, FieldValue, UseFilters, true);
    }
    /**
     * Scans only the keyed objects in m_lstObjectList, comparing each object's value for FieldName
     * with FieldValue through equals, so the types must match exactly: an Integer 5 does not equal
     * a Long 5. On a miss it builds a key condition and a search command and lets LookupObject run
     * it; a found object gets OnNormalSearh before it is returned. Returns null when nothing
     * matches or SearchDb is false.
     */
    public XoneDataObject GetObject(String FieldName, Object FieldValue,
            boolean UseFilters, boolean SearchDb) throws Exception {
         XoneDataObject obj = null;
        Enumeration<XoneDataObject> e = m_lstObjectList.elements();
        XoneDataObject object;
        while (e.hasMoreElements()) {
            object = e.nextElement();

            if (object.get(FieldName).equals(FieldValue)) {
                return object;
            }

        }

        // MAP_$KEY is only searched in memory, never in the database.
        if (FieldName.equals("MAP_$KEY"))
            SearchDb = false;

        if (SearchDb) {
            String strKeySearch = GenerateKeySearch(FieldName, FieldValue);
            String strCmd = GenerateSearchSql(strKeySearch);

            // The prefiltered flag tells the connection whether the access string already carries
            // a WHERE or HAVING clause.
            obj = LookupObject(strCmd, strKeySearch, IsSqlPrefiltered());
            if (obj != null)
                obj.OnNormalSearh();
            return obj;
        }
        return obj;
    }
    /**
     * Appends at the end (index -1).
     */
    public boolean AddItem(XoneDataObject Item) throws Exception {
        return AddItem(Item, -1);
    }
    /**
     * Registers the item under its id string and places it in the ordered list. An id of "NULL" or
     * empty keeps the item out of the key map. When the key already maps to an equal object the
     * map is left as is; a different object with the same key replaces the mapping while the old
     * one stays in the ordered list. Always returns true.
     */
    public boolean AddItem(XoneDataObject Item, int Index) throws Exception {
        String strKey;
        boolean bAdd = true;

        strKey = Item.GetObjectIdString();
        if ("NULL".equals(strKey))
            strKey = null;
        if (!StringUtils.IsEmptyString(strKey)) {
            if (m_lstObjectList.containsKey(strKey)) {
                XoneDataObject old = m_lstObjectList.get(strKey);
                if (old != null && old.equals(Item)) {
                    bAdd = false;
                }
            }
            if (bAdd) {
                m_lstObjectList.put(strKey, Item);
            }
        }
        if (m_nThreshold > 0) {
            // Removing the item first means re-adding it moves it to the most recent end of the
            // recency list.
            if (m_lstObjectLru.contains(Item)) {
                m_lstObjectLru.removeElement(Item);
            }
            // Evict the least recently used object once the threshold is reached
            if (m_lstOrderedList.size() >= m_nThreshold) {
                // Example with threshold 3 and objects A, B, C held in that order: adding D evicts
                // A (element 0 of the recency list) from all three structures, then appends D,
                // leaving B, C, D.
                XoneDataObject objLru = m_lstObjectLru.elementAt(0);
                String str = objLru.GetObjectIdString();
                if (!StringUtils.IsEmptyString(str) && m_lstObjectList.containsKey(str)) {
                    m_lstObjectList.remove(str);
                }
                m_lstOrderedList.removeElement(objLru);
                m_lstObjectLru.removeElement(objLru);
            }
        }
        // With an explicit index the item is inserted there, or appended when the index is at or
        // past the end; with -1 it is appended only when it is not already held.
        if (Index >= 0) {
            if (m_lstOrderedList.size() > Index) {
                m_lstOrderedList.insertElementAt(Item, Index);
            } else {
                m_lstOrderedList.addElement(Item);
            }
        } else {
            if (!m_lstOrderedList.contains(Item)) {
                m_lstOrderedList.addElement(Item);
            }
        }
        if (m_nThreshold > 0) {
            m_lstObjectLru.addElement(Item);
        }
        // Special collections browse the in-memory list, so their browse length tracks its size.
        if (m_bIsSpecial) {
            m_nBrowseLength = m_lstOrderedList.size();
        }
        return true;
    }
    public XoneDataObject CreateObject() throws XoneGenericException {
        return CreateObject(true);
    }
    /**
     * Chooses the object class: a configured class name is checked through the owner, otherwise
     * the class name for the prog id is looked up and cached. "xoneuser" and "xonecompany" in any
     * case give XoneUser and XoneCompany; every other name gives a plain XoneDataObject. CreateNew
     * goes to OnCreate; the row loaders pass false because the object is then filled from a
     * recordset.
     */
    public XoneDataObject CreateObject(boolean CreateNew)
            throws XoneGenericException {
        XoneDataObject item;
        String strClassName;
        if (StringUtils.IsEmptyString(m_strClassName)) {
            strClassName = m_owner.GetClassName(m_strProgId);
            m_strClassName = strClassName;
        } else {
            strClassName = m_owner.CheckClassName(m_strClassName);
        }
        item = null;
        if (StringUtils.IsEmptyString(strClassName)) {
            item = new XoneDataObject(this);
        } else if (strClassName.equalsIgnoreCase("xonedataobject")) {
            item = new XoneDataObject(this);
        } else if (strClassName.equalsIgnoreCase("xoneuser")) {
            item = new XoneUser(this);
        } else if (strClassName.equalsIgnoreCase("xonecompany")) {
            item = new XoneCompany(this);
        } else {
            item = new XoneDataObject(this);
        }
        item.OnCreate(CreateNew);
        return item;
    }
    private boolean IsUnionQuery() throws Exception {
        return IsUnionQuery(null);
    }
    /**
     * Reports whether the given parser, or else the collection's parsed access string, is a UNION
     * query. The access string is parsed on demand and a parse failure throws -10990.
     */
    private boolean IsUnionQuery(SqlParser Sentence) throws Exception {
    	boolean result;
    	SqlParser parser;
        if (Sentence != null)
            parser = Sentence;
        else {
            if (m_parsedAccessString == null && !ParseAccessString()) {
            	String msg = m_messages.GetMessage(
                "SYS_MSG_COLL_SQLPARSEERROR_01",
                "{0} failed. Cannot parse SQL sentence for collection '{1}'"); 
				msg = msg.replace("{0}", "CXoneDataCollection::IsUnionQuery");
	                msg = msg.replace("{1}", m_strName);
                throw new XoneGenericException(-10990, msg);
            }
            parser = m_parsedAccessString;
        }
        result = false;
        if (parser != null) {
            result = parser.getIsUnionQuery();
        }
        return result;
    }
    /**
     * Tells whether the access string already filters rows. A top-level WHERE or HAVING gives
     * true. Without one, a plain query gives false and a UNION gives true only if some member has
     * its own WHERE or HAVING. Examples: "SELECT A FROM T" is false; "SELECT A FROM T WHERE B=1"
     * is true; "SELECT A FROM T UNION SELECT A FROM U WHERE C=2" is true. Throws -6631 when the
     * access string cannot be parsed.
     */
    private boolean IsSqlPrefiltered() throws Exception {
        boolean result = true;
        if (m_parsedAccessString == null && !ParseAccessString()) {
            String msg = m_messages.GetMessage(
                    "SYS_MSG_COLL_SQLPARSEERROR_01",
                    "{0} failed. Cannot parse SQL sentence for collection '{1}'"); 
				msg = msg.replace("{0}", "CXoneDataCollection::IsSqlPrefiltered");
            msg = msg.replace("{1}", m_strName);
            throw new XoneGenericException(-6631, msg);
        }
        if (StringUtils.IsEmptyString(m_parsedAccessString
                .GetWhereSentence())
                && StringUtils.IsEmptyString(m_parsedAccessString
                        .getHavingSentence())) {
            result = m_parsedAccessString.getIsUnionQuery();
            if (result) {
                result = false;
                for (int i = 0; i < m_parsedAccessString.getUnionQueries()
                        .size(); i++) {
                        SqlParser sql = m_parsedAccessString
                            .getUnionQueries().elementAt(i);
                    if (!StringUtils.IsEmptyString(sql
                            .GetWhereSentence())
                            || !StringUtils.IsEmptyString(sql
                                    .getHavingSentence())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
    /**
     * The raw attribute text is returned unchanged when it holds no "##"; otherwise its macros are
     * expanded on every call.
     */
    private String GetAccessString() throws Exception {
        String str = m_strAccessString;
        if (str.indexOf("##") != -1) {
            str = EvaluateAllMacros(str);
        }
        return str;
    }
    /**
     * Qualifies against the collection's own parsed access string.
     */
    @Override
    public String QualifyField(String FieldName) throws Exception {
        return QualifyField(FieldName, null);
    }
    /**
     * Turns a field name into the expression the raw query uses for it. Order: cache, "bit" or
     * "formula" properties (left as is), an explicit "qualifier", undefined fields, the select
     * list, and finally the FROM table. For "SELECT c.NAME, o.* FROM CLIENTS c, ORDERS o": NAME
     * becomes c.NAME by suffix match and a defined field TOTAL becomes o.TOTAL through "o.*"; with
     * no star item the table alias is used. Each answer is cached per collection name.
     */
    @Override
    public String QualifyField(String FieldName, SqlParser Sentence)
            throws Exception {
        // Outside raw mode, and for names holding spaces, punctuation or "#" (expressions,
        // macros), the name is returned unchanged.
        if (!m_bUseRaw || StringUtils.IsEmptyString(FieldName)
                || IsNotFieldName(FieldName)) {
            return FieldName;
        }
        String str, strQualifier;

        // The cache is keyed only by field name, so a cached answer is returned whichever Sentence
        // is passed.
        Hashtable<String, String> cache = m_owner.GetQualifyCache(m_strName);
        if (cache != null && cache.containsKey(FieldName)) {
            FieldName = cache.get(FieldName);
            return FieldName;
        }
        // Bit and formula fields are not plain columns of the query, so they are left unqualified.
        str = FieldPropertyValue(FieldName, "bit");
        if (!StringUtils.IsEmptyString(str)) {
            return FieldName;
        }

        str = FieldPropertyValue(FieldName, "formula");
        if (!StringUtils.IsEmptyString(str)) {
            return FieldName;
        }

        strQualifier = FieldPropertyValue(FieldName, "qualifier");
        if (!StringUtils.IsEmptyString(strQualifier)) {
            if (cache != null) {
                cache.put(FieldName, strQualifier);
            }
            FieldName = strQualifier;
            return FieldName;
        }
        // Parsing is only needed once the cache and property checks have not answered.
        if (Sentence == null) {
            if (m_parsedAccessString == null && !ParseAccessString()) {
                throw new XoneGenericException(-123343,
                        m_messages.GetMessage(
                                "SYS_MSG_COLL_SQLPARSEERROR",
                                "Cannot parse SQL sentence for the collection."));
            }
            Sentence = m_parsedAccessString;
        }
        // Undefined fields: MAP_ names throw, other names pass through unchanged, except the
        // connection's row id field and OBJTIMESTAMP, which go on to be qualified.
        if (!FieldName.equals(m_strPk) && !FieldExists(FieldName)) {
            if (FieldName.startsWith("MAP_")) {
                str = "No se puede cualificar el campo '" + FieldName
                        + "' porque no est\u2021 definido en la colecci\u2014n '"
                        + m_strName + "'";
                throw new Exception(str);
            } else if (!FieldName.equals(m_connection.getRowIdFieldName())
                    && !FieldName.equals("OBJTIMESTAMP")) {
                return FieldName;
            }
        }

        // A MAP_ field is an alias in the select list and its expression is returned, e.g. "c.NAME
        // AS MAP_CLIENT" turns MAP_CLIENT into c.NAME.
        if (FieldName.startsWith("MAP_")) {
            for (int i = 0; i < Sentence.getQueryFields().size(); i++) {
                QueryField f = Sentence.getQueryFields()
                        .elementAt(i);
                if (f.getAlias().equals(FieldName)) {
                    if (cache != null) {
                        cache.put(FieldName, f.getName());
                    }
                    FieldName = f.getName();
                    return FieldName;
                }
            }
        } else {
            // Matches select items ending in ".FIELD". An aliased item qualifies only when its
            // alias equals the field ignoring case, so "x.CODE AS OTHER" is skipped for CODE.
            str = "." + FieldName;
            for (int i = 0; i < Sentence.getQueryFields().size(); i++) {
                QueryField f = Sentence.getQueryFields()
                        .elementAt(i);
                if (f.getName().endsWith(str)) {
                    String result = null;
                    if (StringUtils.IsEmptyString(f.getAlias())) {
                        result = f.getName();
                    } else if (f.getAlias().compareToIgnoreCase(FieldName) == 0) {
                        result = f.getName();
                    }
                    if (!StringUtils.IsEmptyString(result)) {
                        if (cache != null) {
                            cache.put(FieldName, result);
                        }
                        FieldName = result;
                        return FieldName;
                    }
                }
            }
        }

        // The first "alias.*" item supplies the qualifier, e.g. "o.*" turns TOTAL into o.TOTAL.
        for (int i = 0; i < Sentence.getQueryFields().size(); i++) {
            QueryField f = Sentence.getQueryFields()
                    .elementAt(i);
            if (f.getName().endsWith(".*")) {
                int pos = f.getName().indexOf(".*");
                str = f.getName().substring(0, pos) + "."
                        + FieldName;
                if (cache != null) {
                    cache.put(FieldName, str);
                }
                FieldName = str;
                return FieldName;
            }
        }

        // Last resort: the FROM table's alias, or its actual name when it has none. With no FROM
        // table the name is returned unchanged and not cached.
        QueryTable tbl = Sentence.getTableFrom();
        if (tbl != null) {
            str = tbl.getAlias();
            if (!StringUtils.IsEmptyString(str)) {
                str += "." + FieldName;
                if (cache != null) {
                    cache.put(FieldName, str);
                }
                FieldName = str;
                return FieldName;
            }
            str = tbl.getActualName() + "." + FieldName;
            if (cache != null) {
                cache.put(FieldName, str);
            }
            FieldName = str;
        }
        return FieldName;
    }
    /**
     * True when the text holds a space, slash, brace, backslash, comma, semicolon, colon, "#", tab
     * or line break, marking an expression or macro rather than a column. "c.NAME" passes; "##X##"
     * and "A,B" do not.
     */
    private boolean IsNotFieldName(String FieldName) {
        String strInvalid;
        int i;
        strInvalid = " /{}\\,;\r\n\t:#";

        for (i = 0; i < strInvalid.length(); i++) {
            char c = strInvalid.charAt(i);
            if (FieldName.indexOf(c) != -1) {
                return true;
            }

        }
        return false;
    }
    /**
     * Replaces m_parsedAccessString with a fresh parser for the macro-expanded access string. An
     * empty access string counts as success and leaves the unparsed parser in place; a parse
     * result other than 4 counts as failure and sets the field back to null, which callers turn
     * into an exception or a -1 count.
     */
    private boolean ParseAccessString() throws Exception {
        boolean result = true;
        m_parsedAccessString = new SqlParser(
                m_connection.getRowIdFieldName(), m_messages);

        String accessString = GetAccessString();

        if (!TextUtils.isEmpty(accessString)) {

            if (m_parsedAccessString.ParseSqlString(accessString) != 4) {
                result = false;
            }
            if (!result) {
                m_parsedAccessString = null;
            }
        }
        return result;
    }
    /**
     * A field is linked when it has both "mapcol" and "mapfld" properties; lookup errors are
     * swallowed and give false.
     */
    private boolean IsLinkedField(String FieldName) {
        boolean result = false;
        try { // on error resume next
            if (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName,
                    "mapcol"))
                    && !StringUtils.IsEmptyString(FieldPropertyValue(FieldName,
                            "mapfld")))
                result = true;
        } catch (Exception e) {

        }
        return result;
    }
    /**
     * Reads one attribute of the prop, or else button, named FieldName. Lookup order: the child
     * for the current platform, the node's own attribute, "B" for a button's type, then the
     * stylesheet rule for "prop.<class>", ".<class>", or "prop" when no class is set, taking the
     * class from the prop or else the collection node. A miss is remembered as undefined and
     * returns null. When neither node exists the parent collection answers, and a named but
     * missing parent throws -17171.
     */
    @Override
    public String FieldPropertyValue(String FieldName, String AttrName)
            throws Exception {
        if (m_xmlNode == null)
            return null;
        String strTmp;
        strTmp = null;
        StringBuilder sb = new StringBuilder();
        // Cache key, e.g. "##prop|NAME|visible"; the "##prop|" prefix keeps these keys apart from
        // the bare attribute names CollPropertyValue stores in the same tables.
        sb.append("##prop|").append(FieldName).append("|").append(AttrName);
        // Negative cache: once a key is recorded here, later calls return null without reading the
        // XML.
        Set<String> ucache = m_owner.GetCollPropUndefinedValues(m_strName);
        if (ucache.contains(sb.toString())) {
            return strTmp;
        }
        Hashtable<String, String> cache = m_owner
                .GetCollPropValueCache(m_strName);
        if (cache.containsKey(sb.toString())) {
            strTmp = cache.get(sb.toString());
            return strTmp;
        }

        XmlNode xprop = m_xmlNode.SelectSingleNode("prop", "name",
                FieldName);
        if (xprop == null) {
            xprop = m_xmlNode.SelectSingleNode("button", "name",
                    FieldName);
        }
        if (xprop != null) {
            // A platform-specific child value overrides the prop's own attribute.
            String strTmpPlatform = getOwnerApp().getPlatform();
            if (!StringUtils.IsEmptyString(strTmpPlatform)) {
                XmlNode platNode = xprop.SelectSingleNode("platform",
                        "name", strTmpPlatform);
                if (platNode != null) {
                    strTmp = XmlUtils.GetNodeAttr(platNode, AttrName);
                    if (!StringUtils.IsEmptyString(strTmp)) {
                        cache.put(sb.toString(), strTmp);
                        return strTmp;
                    }
                }
            }
            strTmp = XmlUtils.GetNodeAttr(xprop, AttrName);
            if (!StringUtils.IsEmptyString(strTmp)) {
                cache.put(sb.toString(), strTmp);
            } else if (AttrName.equals("type")
                    && xprop.getName().equals("button")) {
                // A button with no explicit type reports "B".
                strTmp = "B";
                cache.put(sb.toString(), strTmp);
            } else {
                if (m_owner.hasStylesheets()) {
                    String strClass = xprop.getAttrValue("class");
                    if (StringUtils.IsEmptyString(strClass)) {
                        strClass = m_xmlNode.getAttrValue("class");
                    }
                    XoneCssRule css = null;
                    if (!StringUtils.IsEmptyString(strClass)) {
                        css = m_owner.FindStylesheetByClassName(
                                "prop." + strClass, AttrName);
                        if (css == null) {
                            css = m_owner.FindStylesheetByClassName(
                                    "." + strClass, AttrName);
                        }
                    } else {
                        css = m_owner.FindStylesheetByClassName(
                                "prop", AttrName);
                    }
                    if (css != null) {
                        strTmp = css.getRuleValue(AttrName);
                        if (!StringUtils.IsEmptyString(strTmp)) {
                            cache.put(sb.toString(), strTmp);
                            return strTmp;
                        }
                    }
                }
                // Reached only when neither an attribute nor a stylesheet rule supplied a value.
                ucache.add(sb.toString());
                strTmp = null;
            }
        } else {
            // Answers from the parent are not cached under this collection's name; the parent
            // caches them under its own.
            if (!StringUtils.IsEmptyString(m_strParentCollection)) {
                if (getParentCollection() == null) {
                    String strMsg = m_messages
                            .GetMessage(
                                    "SYS_MSG_COLL_XPROPVALUEFAIL",
                                    "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");
                    strMsg = strMsg.replace("{0}",
                            "CXoneDataCollection::FieldPropertyValue");
                    strMsg = strMsg.replace("{1}", m_strName);
                    strMsg = strMsg
                            .replace("{2}", m_strParentCollection);
                    throw new XoneGenericException(-17171, strMsg);
                }
                strTmp = getParentCollection().FieldPropertyValue(
                        FieldName, AttrName);
            } else {
                ucache.add(sb.toString());
                strTmp = null;
            }
        }
        return strTmp;
    }
    /**
     * Same lookup as FieldPropertyValue for any child element kind: NodeName is the element,
     * ItemName its "name" attribute. The cache key is "##NodeName|ItemName|AttrName", the
     * stylesheet selectors are "NodeName.<class>", ".<class>" or NodeName, and there is no button
     * default.
     */
    public String NodePropertyValue(String NodeName, String ItemName,
            String AttrName) throws Exception {
        if (m_xmlNode == null)
            return null;
        String strTmp;
        strTmp = null;

        StringBuilder sb = new StringBuilder();
        sb.append("##").append(NodeName).append("|").append(ItemName)
                .append("|").append(AttrName);
        Set<String> ucache = m_owner.GetCollPropUndefinedValues(m_strName);
        if (ucache.contains(sb.toString())) {
            return strTmp;
        }
        Hashtable<String, String> cache = m_owner
                .GetCollPropValueCache(m_strName);
        if (cache.containsKey(sb.toString())) {
            strTmp = cache.get(sb.toString());
            return strTmp;
        }
        XmlNode xprop = m_xmlNode.SelectSingleNode(NodeName, "name", ItemName);
        if (xprop != null) {
            String strTmpPlatform = getOwnerApp().getPlatform();
            if (!StringUtils.IsEmptyString(strTmpPlatform)) {
                XmlNode platNode = xprop.SelectSingleNode("platform",
                        "name", strTmpPlatform);
                if (platNode != null) {
                    strTmp = XmlUtils.GetNodeAttr(platNode, AttrName);
                    if (!StringUtils.IsEmptyString(strTmp)) {
                        cache.put(sb.toString(), strTmp);
                        return strTmp;
                    }
                }
            }
            strTmp = xprop.getAttrValue(AttrName);
            if (!StringUtils.IsEmptyString(strTmp)) {
                cache.put(sb.toString(), strTmp);
            } else {
                if (m_owner.hasStylesheets()) {
                    String strClass = xprop.getAttrValue("class");
                    if (StringUtils.IsEmptyString(strClass)) {
                        strClass = m_xmlNode.getAttrValue("class");
                    }
                    XoneCssRule css = null;
                    if (!StringUtils.IsEmptyString(strClass)) {
                        css = m_owner.FindStylesheetByClassName(
                                NodeName + "." + strClass, AttrName);
                        if (css == null) {
                            css = m_owner.FindStylesheetByClassName(
                                    "." + strClass, AttrName);
                        }
                    } else {
                        css = m_owner.FindStylesheetByClassName(
                                NodeName, AttrName);
                    }
                    if (css != null) {
                        strTmp = css.getRuleValue(AttrName);
                        if (!StringUtils.IsEmptyString(strTmp)) {
                            cache.put(sb.toString(), strTmp);
                            return strTmp;
                        }
                    }
                }
                ucache.add(sb.toString());
                strTmp = null;
            }
        } else {
            if (!StringUtils.IsEmptyString(m_strParentCollection)) {
                if (getParentCollection() == null) {
                    String str = m_messages
                            .GetMessage(
                                    "SYS_MSG_COLL_XPROPVALUEFAIL",
                                    "{0} failed for collection '{1}'. Cannot get parent collection '{2}'.");
					str = str.replace("{0}",
                                   "CXoneDataCollection::NodePropertyValue");
                    str = str.replace("{1}", m_strName);
                    str = str
                            .replace("{2}", m_strParentCollection);
                    throw new XoneGenericException(-17171, str);
                }
                strTmp = getParentCollection().NodePropertyValue(
                        NodeName, ItemName, AttrName);
            } else {
                ucache.add(sb.toString());
                strTmp = null;
            }
        }
        return strTmp;
    }
    /**
     * Same lookup for group elements, matched by their "id" attribute rather than a name; cache
     * key "##group|GroupId|AttrName", stylesheet selectors "group.<class>", ".<class>" or "group".
     */
    public String GroupPropertyValue(String GroupId, String AttrName)
            throws Exception {
        if (m_xmlNode == null)
            return null;
        String strTmp;
        strTmp = null;

        StringBuilder sb = new StringBuilder();
        sb.append("##group|").append(GroupId).append("|").append(AttrName);
        Set<String> ucache = m_owner.GetCollPropUndefinedValues(m_strName);
        if (ucache.contains(sb.toString())) {
            return strTmp;
        }
        Hashtable<String, String> cache = m_owner
                .GetCollPropValueCache(m_strName);
        if (cache.containsKey(sb.toString())) {
            strTmp = cache.get(sb.toString());
            return strTmp;
        }
        XmlNode xprop = m_xmlNode.SelectSingleNode("group", "id", GroupId);
        if (xprop != null) {
            String strTmpPlatform = getOwnerApp().getPlatform();
            if (!StringUtils.IsEmptyString(strTmpPlatform)) {
                XmlNode platNode = xprop.SelectSingleNode("platform",
                        "name", strTmpPlatform);
                if (platNode != null) {
                    strTmp = XmlUtils.GetNodeAttr(platNode, AttrName);
                    if (!StringUtils.IsEmptyString(strTmp)) {
                        cache.put(sb.toString(), strTmp);
                        return strTmp;
                    }
                }
            }
            strTmp = XmlUtils.GetNodeAttr(xprop, AttrName);
            if (!StringUtils.IsEmptyString(strTmp)) {
                cache.put(sb.toString(), strTmp);
            } else {
                if (m_owner.hasStylesheets()) {
                    String strClass = xprop.getAttrValue("class");
                    if (StringUtils.IsEmptyString(strClass)) {
                        strClass = m_xmlNode.getAttrValue("class");
                    }
                    XoneCssRule css = null;
                    if (!StringUtils.IsEmptyString(strClass)) {
                        css = m_owner.FindStylesheetByClassName(
                                "group." + strClass, AttrName);
                        if (css == null) {
                            css = m_owner.FindStylesheetByClassName(
                                    "." + strClass, AttrName);
                        }
                    } else {
                        css = m_owner.FindStylesheetByClassName(
                                "group", AttrName);
                    }
                    if (css != null) {
                        strTmp = css.getRuleValue(AttrName);
                        if (!StringUtils.IsEmptyString(strTmp)) {
                            cache.put(sb.toString(), strTmp);
                            return strTmp;
                        }
                    }
                }
                ucache.add(sb.toString());
                strTmp = null;
            }
        } else {
            if (!StringUtils.IsEmptyString(m_strParentCollection)) {
                if (getParentCollection() == null) {
                    String str = m_messages
                            .GetMessage(
                                    "SYS_MSG_COLL_XPROPVALUEFAIL",
                                    "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");
					str = str
                            .replace("{0}",
                                    "CXoneDataCollection::GroupPropertyValue");
                    str = str.replace("{1}", m_strName);
                    str = str
                            .replace("{2}", m_strParentCollection);
                    throw new XoneGenericException(-17171, str);
                }
                strTmp = getParentCollection().GroupPropertyValue(
                        GroupId, AttrName);
            } else {
                ucache.add(sb.toString());
                strTmp = null;
            }
        }
        return strTmp;
    }
    public XmlNode GetNode(String SearchNode) {
        XmlNode node = m_xmlNode.SelectSingleNode(SearchNode);
        return node;
    }
    /**
     * Runs a one-object query and returns the object for its first row. The key read from the row
     * finds an object already held; if none, a new one is created, loaded and added, while held
     * objects are reloaded only for volatile collections. Returns null when there is no row or
     * loading fails. The recordset is closed on every path, including exceptions, which are
     * rethrown after closing.
     */
    private XoneDataObject LookupObject(String Sentence, String KeySearch,
            boolean Prefiltered) throws Exception {
    	XoneDataObject obj, result;
        obj = null;
        boolean bLoadOk, bNewObject;
        ResultSet rs = null;
        String FunctionName;
        String strCmd;
        String strKey = null;
        Object val;
        result = null;
        FunctionName = "CXoneDataCollection::LookupObject";
        try {
            // Lets the access string or filters reference the key condition through the lookup
            // macro while the command is prepared.
            if (!StringUtils.IsEmptyString(m_strLookupMacroName)) {
                setMacro(m_strLookupMacroName, KeySearch);
            }
            strCmd = m_connection.PrepareSqlString(Sentence, false,
                    Prefiltered);
            // true expands the lookup macro too, while it still holds KeySearch.
            strCmd = EvaluateAllMacros(strCmd, true);
            // setMacro stores null as "", so the macro is emptied rather than removed.
            if (!StringUtils.IsEmptyString(m_strLookupMacroName)) {
                setMacro(m_strLookupMacroName, null);
            }
            if (m_bDebug) {
                String str = "\r\n" + strCmd + "\r\n";
                m_owner.WriteConsoleString(str);
            }
            if (this.getIsDebugging() || getOwnerApp().isDebugMode())
            {
            	Utils.DebugLog("XoneDatabase.log", "LookupObject: " + strCmd);
            }
            rs = getConnection().CreateRecordset(strCmd);
            if (rs == null) {
            	String msg = m_messages.GetMessage(
                        "SYS_MSG_COLL_LOOKUPOBJFAIL_02",
                        "{0} failed. Error executing data access query.");
                msg = msg.replace("{0}", FunctionName);
                throw new XoneGenericException(-5634, msg);
            }
            result = null;
            if (rs.next()) {
                // A compound key leaves strKey null, so no held object is reused.
                if (m_strPk.indexOf(",") == -1) {
                    val = rs.getValue(m_strPk, m_nPkType);
                    // Numeric keys are normalised to Integer before being rendered, so a key read
                    // as a Long 42 and one read as an Integer 42 give the same map key.
                    if (!m_bStringPk) {
                		val = new Integer(NumberUtils.SafeToInt(val));
                    }
                    strKey = DevelopObjectValue(val);
                }
                obj = null;
                if (!StringUtils.IsEmptyString(strKey)) {
                    if (m_lstObjectList.containsKey(strKey)) {
                        obj = m_lstObjectList.get(strKey);
                    }
                }
                bNewObject = false;
                if (obj == null) {
                    obj = CreateObject(false);
                    if (obj == null) {
                        rs.close();
                        rs = null;
                        strCmd = m_messages
                                .GetMessage(
                                        "SYS_MSG_COLL_LOOKUPOBJFAIL_03",
                                        "{0} failed. CreateObject returned NULL.");
                        strCmd = strCmd.replace("{0}", FunctionName);
                        throw new XoneGenericException(-5635, strCmd);
                    }
                    bNewObject = true;
                }
                bLoadOk = true;
                // A held object keeps its in-memory state unless the collection is volatile.
                if (bNewObject || m_bVolatile) {
                    bLoadOk = obj.Load(rs);
                }
                rs.close();
                rs = null;
                // A failed load discards the object instead of returning it half filled.
                if (!bLoadOk) {
                    obj = null;
                } else if (bNewObject && !AddItem(obj)) {
                    obj = null;
                }
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            result = obj;
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {

                }
            }
            throw e;
        }
        return result;
    }
    /**
     * Expands all macros, leaving the lookup macro as written.
     */
    public String EvaluateAllMacros(String Sentence) throws Exception {
        return EvaluateAllMacros(Sentence, false);
    }
    /**
     * Scans for "##NAME##" pairs left to right. When a macro evaluates to something different it
     * is replaced and the scan resumes at the same position, so values that themselves contain
     * macros are expanded too; an unchanged macro is stepped over. Example: "A=##X## AND B=##Y##"
     * with X set to 1 and Y unknown gives "A=1 AND B=##Y##".
     */
    public String EvaluateAllMacros(String Sentence,
            boolean EvalLookupMacro) throws Exception {
        String strMacro, str, strValue;
        int pos, end;
        boolean bEval;

        str = Sentence;

        pos = 0;
        while (pos < str.length()) {
            pos = str.indexOf("##", pos);
            // No opening or closing marker left: the text is returned here, without the owner pass
            // at the end.
            if (pos == -1) {
                return str;
            }

            end = str.indexOf("##", pos + 2);
            if (end == -1) {
                return str;
            }

            strMacro = str.substring(pos, end + 2);
            bEval = true;
            // The lookup macro keeps its text unless EvalLookupMacro asks for it.
            if (!EvalLookupMacro && !StringUtils.IsEmptyString(m_strLookupMacroName) && m_strLookupMacroName.equals(strMacro)) {
                    bEval = false;
            }
            if (bEval) {
                strValue = EvaluateMacro(strMacro);
            } else {
                strValue = strMacro;
            }
            // An unknown macro comes back as its own name; stepping past its closing "##" keeps
            // the loop from finding it again forever.
            if (!strMacro.equals(strValue)) {
                str = StringUtils.Replace(str, strMacro, strValue);
            } else {
                pos = end + 2;
            }
        }
        // Reached only when the position passes the end of the string, for example after stepping
        // over an unexpanded macro that ends it; the owner application then prepares the remaining
        // markers.
        if (str.contains("##")) {
            str = m_owner.PrepareSqlString(str);
        }
        return str;
    }
    /**
     * Resolves one macro name, delimiters included. A non-empty runtime value wins and goes
     * through the connection's PrepareSqlString. Otherwise the XML macro's "value" attribute is
     * used, or the first "Node" child named "id-list" whose rules pass; that result also gets
     * ##BIT## replacement. Macros marked filter="true" go through PrepareFilter in both cases. A
     * name with no runtime value and no XML node comes back unchanged, which EvaluateAllMacros
     * reads as unresolved.
     */
    private String EvaluateMacro(String MacroName) throws Exception {
        String strTmp;
        XmlNode node, action;
        String strValue;
        String strSQL;
        String FunctionName = "CXoneDataCollection::EvaluateMacro";
        boolean bIsFilter = false;

        node = m_xmlNode.SelectSingleNode("macro", "name", MacroName);
        if (node != null) {
            strTmp = XmlUtils.GetNodeAttr(node, "filter");
            bIsFilter = StringUtils.ParseBoolValue(strTmp, false);
        }

        // An empty runtime value does not count, so the XML definition still applies.
        if (m_lstMacros.containsKey(MacroName)) {
            strValue = (String) m_lstMacros.get(MacroName);
            if (!StringUtils.IsEmptyString(strValue)) {
                strTmp = getConnection().PrepareSqlString(strValue);
                if (bIsFilter) {
                    strTmp = PrepareFilter(strTmp);
                }
                return strTmp;
            }
        }

        if (node == null) {
            return MacroName;
        }

        strValue = XmlUtils.GetNodeAttr(node, "value");
        if (StringUtils.IsEmptyString(strValue)) {
            strValue = "";
            // Child "Node" elements are tried in order; nodes not named "id-list" are passed over,
            // and if none applies the macro evaluates from an empty string.
            XmlNodeList actions = node.SelectNodes("Node");
            for (int i = 0; i < actions.count(); i++) {
                action = actions.get(i);
                if (EvaluateNodeRules(action)) {
                    String sql;
                    strTmp = XmlUtils.GetNodeAttr(action, "name");
                    // Runs the node's "sql", first prepared by the current company, and joins
                    // column N of every row with commas into the "mask" at ##LIST##. Rows 3 and 7
                    // with mask "ID IN (##LIST##)" give "ID IN (3,7)"; no rows give "ID IN
                    // (NULL)".
                    if ("id-list".equals(strTmp)) {
                        strValue = XmlUtils.GetNodeAttr(action, "mask");
                        strSQL = XmlUtils.GetNodeAttr(action, "sql");

                        XoneDataObject ent = m_owner.getCurrentCompany();
                        if (ent != null) {
                            strSQL = ent.PrepareSqlString(strSQL);
                        }
                        ResultSet rs = null;
                        try {
                            // Getting no connection throws -3998 and a null recordset throws
                            // -3999; an open recordset is closed before any exception leaves.
                            Connection conn = m_connection
                                    .GetNewConnection(10, true);
                            if (conn == null) {
                                sql = m_messages
                                        .GetMessage(
                                                "SYS_MSG_COLL_EVALMACROFAIL_01",
                                                "{0} failed. Error evaluating macro '{1}'. Cannot create new data connection.");
                                sql = sql.replace("{0}", FunctionName);
                                sql = sql.replace("{1}", MacroName);
                                throw new XoneGenericException(-3998, sql);
                            } else {
                                if (this.getIsDebugging() || getOwnerApp().isDebugMode())
                                {
									Utils.DebugLog("XoneDatabase.log", "EvaluateMacros (id-list): " + strSQL);
                                }

                                rs = m_connection.CreateRecordset(conn,
                                        strSQL);
                                if (rs == null) {
                                    sql = m_messages
                                            .GetMessage(
                                                    "SYS_MSG_COLL_EVALMACROFAIL_02",
                                                    "{0} failed. Error evaluating macro '{1}'. Error executing SQL query.");
                                    sql = sql.replace("{0}",
                                            FunctionName);
                                    sql = sql.replace("{1}", MacroName);
                                    throw new XoneGenericException(-3999, sql);
                                }

                                strTmp = "";
                                while (rs.next()) {
                               		String str1 = String.valueOf(DataUtils.RsReadLong(rs, "N"));

                                    if (!StringUtils.IsEmptyString(strTmp)) {
                                            strTmp += ",";
                                    }
                                    strTmp += str1;

                                }

                                rs.close();
                            }
                        } catch (Exception e) {
                            if (rs != null) {
                                try {
                                    rs.close();
                                } catch (SQLException e1) {

                                }
                            }
                            throw e;
                        }
                        if (StringUtils.IsEmptyString(strTmp)) {
                            strTmp = "NULL";
                        }
                        strValue = StringUtils.Replace(strValue,
                                "##LIST##", strTmp);
                        break;
                    }
                }
            }
        }
        // ##BIT## replacement is only attempted when markers remain after the connection's
        // preparation.
        strSQL = getConnection().PrepareSqlString(strValue);
        if (strSQL.indexOf("##") != -1) {
            strSQL = getConnection().ReplaceCustomOper(this, strSQL,
                    "##BIT##");
        }

        if (bIsFilter) {
            strSQL = PrepareFilter(strSQL);
        }

        return strSQL;
    }
    /**
     * Checks only rules whose scope is "current-enterprise", each evaluated by the owner's company
     * object fetched once; no company means false. Rules with other scopes are ignored, so a node
     * without such rules passes.
     */
    private boolean EvaluateNodeRules(XmlNode Node) throws Exception {
        XoneDataObject ent;
        XmlNode rule;
        ent = null;
        XmlNodeList rules = Node.SelectNodes("rule");
        for (int i = 0; i < rules.count(); i++) {
            rule = rules.get(i);
            if (XmlUtils.GetNodeAttr(rule, "scope")
                    .equals("current-enterprise")) {
                if (ent == null) {
                    ent = (XoneDataObject) m_owner.getCompany();
                }
                if (ent == null) {
                    return false;
                }

                if (!ent.EvaluateRule(rule)) {
                    return false;
                }

            }
        }
        return true;
    }
    /**
     * Renders a value as SQL text through the connection, as used on the right of "field=" in
     * searches and for the date macros.
     */
    public String DevelopObjectValue(Object Value) {
        return getConnection().DevelopObjectValue(Value);
    }
    /**
     * Builds a new property manager on every call, bound to this collection, the owner
     * application, the property's type info and the given parameters.
     */
    @Override
    public Object GetPropertyManager(String PropertyName,
            Object[] PropertyParams) {
        Object prop;
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName,
                this, getOwnerApp(), GetTypeInfo(PropertyName));
        pm.setParameters(PropertyParams);
        prop = pm;
        return prop;
    }
    /**
     * Type information is registered under "XoneDataCollection" in the owner.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        return m_owner.GetTypeInfo("XoneDataCollection", ElementName);
    }
    /**
     * Dispatches a script call by its lower-case name to a method or wrapper; the wrappers check
     * parameter counts and types. Lock and Unlock return null, EndBrowse returns its Boolean
     * directly, "currentitem" gives null when nothing is current, and "macro" and "variables"
     * share WrapMacro. Property names go to WrapNormalProperty with FunctionType; any other name
     * throws -91100.
     */
    @Override
    public Object Invoke(String FunctionName, int FunctionType,
            Object[] FunctionParams) throws Exception {
        Object o;
        String strLwr;

        o = null;
        strLwr = FunctionName.toLowerCase();
        if (strLwr.equals("additem")) {
            o = WrapAddItem(FunctionParams);
        } else {
			if (strLwr.equals("browsedeleteall")) {
				o = new Boolean(BrowseDeleteAll());
			} else {
				if (strLwr.equals("browsedeletewithnorules")) {
					o = new Boolean(BrowseDeleteWithNoRules());
				} else {
					if (strLwr.equals("clear")) {
						o = new Boolean(Clear());
					} else {
						if (strLwr.equals("collpropertyvalue")) {
							o = WrapCollPropertyValue(FunctionParams);
						} else {
							if (strLwr.equals("createclone")) {
								o = CreateClone();
							} else {
								if (strLwr.equals("createobject")) {
									o = WrapCreateObject(FunctionParams);
								} else {
									if (strLwr.equals("currentitem")) {
										if (getCurrentItem() != null) {
											o = getCurrentItem();
										}
									} else {
										if (strLwr.equals("deleteall")) {
											o = new Boolean(DeleteAll());
										} else {
											if (strLwr.equals("deleteitem")) {
												o = WrapDeleteItem(FunctionParams);
											} else {
												if (strLwr.equals("executesqlstring")) {
													o = WrapExecuteSqlString(FunctionParams);
												} else {
													if (strLwr.equals("generaterowid")) {
														o = GenerateRowId();
													} else {
														if (strLwr.equals("group")) {
															o = WrapGroup(FunctionParams);
														} else {
															if (strLwr.equals("item")) {
																o = WrapGetItem(FunctionParams);
															} else {
																if (strLwr.equals("loadall")) {
																	o = new Boolean(LoadAll());
																} else {
																	if (strLwr.equals("lock")) {
																		Lock();
																	} else {
																		if (strLwr.equals("endbrowse")) {
																			return new Boolean(EndBrowse());
																		} else {
																			if (strLwr.equals("findobject")) {
																				o = WrapFindObject(FunctionParams);
																			} else {
																				if (strLwr.equals("macro")) {
																					o = WrapMacro(FunctionName, FunctionType, FunctionParams);
																				} else {
																					if (strLwr.equals("movefirst")) {
																						o = new Boolean(MoveFirst());
																					} else {
																						if (strLwr.equals("movelast")) {
																							o = new Boolean(MoveLast());
																						} else {
																							if (strLwr.equals("movenext")) {
																								o = new Boolean(MoveNext());
																							} else {
																								if (strLwr.equals("moveprevious")) {
																									o = new Boolean(MovePrevious());
																								} else {
																									if (strLwr.equals("propertyname")) {
																										o = WrapPropertyName(FunctionParams);
																									} else {
																										if (strLwr.equals("propertytitle")) {
																											o = WrapPropertyTitle(FunctionParams);
																										} else {
																											if (strLwr.equals("propetygroup")) {
																												o = WrapPropertyGroup(FunctionParams);
																											} else {
																												if (strLwr.equals("proptype")) {
																													o = WrapPropType(FunctionParams);
																												} else {
																													if (strLwr.equals("propvisibility")) {
																														o = WrapPropVisibility(FunctionParams);
																													} else {
																														if (strLwr.equals("removeitem")) {
																															o = WrapRemoveItem(FunctionParams);
																														} else {
																															if (strLwr.equals("saveall")) {
																																o = new Boolean(SaveAll());
																															} else {
																																if (strLwr.equals("startbrowse")) {
																																	o = WrapStartBrowse(FunctionParams);
																																} else {
																																	if (strLwr.equals("unlock")) {
																																		Unlock();
																																	} else {
																																		if (strLwr.equals("variables")) {
																																			o = WrapMacro(FunctionName, FunctionType, FunctionParams);
																																		} else {
																																			// Plain properties; FunctionType decides in
																																			// WrapNormalProperty whether they are read or
																																			// written.
																																			if (strLwr.equals("filter")
																																					|| strLwr.equals("linkfilter")
																																					|| strLwr.equals("developedfilter")
																																					|| strLwr.equals("developedlinkfilter")
																																					|| strLwr.equals("sort")
																																					|| strLwr.equals("accessstring")
																																					|| strLwr.equals("developedaccessstring")
																																					|| strLwr.equals("ownerobject")
																																					|| strLwr.equals("count")
																																					|| strLwr.equals("browselength")
																																					|| strLwr.equals("full")
																																					|| strLwr.equals("groupcount")
																																					|| strLwr.equals("idfieldname")
																																					|| strLwr.equals("idoutcurrency")
																																					|| strLwr.equals("isbrowsing")
																																					|| strLwr.equals("islocked")
																																					|| strLwr.equals("macrocount")
																																					|| strLwr.equals("multiplekey")
																																					|| strLwr.equals("name")
																																					|| strLwr.equals("ownerapp")
																																					|| strLwr.equals("propertycount")
																																					|| strLwr.equals("stringkey")
																																					|| strLwr.equals("updateidfieldname")) {
																																				o = WrapNormalProperty(strLwr, FunctionType, FunctionParams);
																																			} else {
																																				String str = m_messages.GetMessage(
																																						"SYS_MSG_VBS_UNKNOWNMETHOD",
																																						"VBS Runtime Error. Undefined Method/Function/Property '{0}'");
																																				str = str.replace("{0}", FunctionName);
																																				throw new XoneGenericException(-91100, str);
																																			}
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
        }
        return o;
    }
    /**
     * Exactly one parameter, turned into a string and executed on the connection; the connection's
     * result is returned as is.
     */
    private Object WrapExecuteSqlString(Object[] FunctionParams) throws Exception {
        String strCmd;

        CheckNullParameters("ExecuteSqlString", FunctionParams);
        CheckIncorrectParamCount("ExecuteSqlString", FunctionParams, 1);

        strCmd = StringUtils.SafeToString(FunctionParams[0]);
        return getConnection().ExecuteSqlString(strCmd);
    }
    /**
     * Property access for scripts. FunctionType 2 reads; 1 writes, where only linkfilter, filter
     * and sort are writable and the listed read-only names throw -91107; any other type throws
     * -91107 as an illegal call. Reads box primitive values, and idoutcurrency always reads 0.
     */
    private Object WrapNormalProperty(String PropName, int FunctionType,
            Object[] FunctionParams) throws Exception {
        Object o;
        String sPropName;
        o = null;
        switch (FunctionType) {
                case 2:
                if (PropName.equals("linkfilter")) {
                    o = getLinkFilter();
                } else {
                    if (PropName.equals("filter")) {
                        o = getFilter();
                    } else {
                        if (PropName.equals("sort")) {
                            o = getSort();
                        } else {
                            if (PropName.equals("developedfilter")) {
                                o = getDevelopedFilter();
                            } else {
                                if (PropName.equals("developedlinkfilter")) {
                                    o = getDevelopedLinkFilter();
                                } else {
                                    if (PropName.equals("accessstring")) {
                                        o = getAccessString();
                                    } else {
                                        if (PropName.equals("developedaccessstring")) {
                                            o = getDevelopedAccessString();
                                        } else {
                                            if (PropName.equals("ownerobject")) {
                                                o = getOwnerObject();
                                            } else {
                                                if (PropName.equals("count")) {
                                                    o = new Long(getCount());
                                                } else {
                                                    if (PropName.equals("browselength")) {
                                                        o = new Long(getBrowseLength());
                                                    } else {
                                                        if (PropName.equals("full")) {
                                                            o = new Boolean(getFull());
                                                        } else {
                                                            if (PropName.equals("groupcount")) {
                                                                o = new Integer(getGroupCount());
                                                            } else {
                                                                if (PropName.equals("idfieldname")) {
                                                                    o = getIdFieldName();
                                                                } else {
                                                                    if (PropName.equals("idoutcurrency")) {
                                                                        o = new Integer(0);
                                                                    } else {
                                                                        if (PropName.equals("isbrowsing")) {
                                                                            o = new Boolean(getIsBrowsing());
                                                                        } else {
                                                                            if (PropName.equals("islocked")) {
                                                                                o = new Boolean(getIsLocked());
                                                                            } else {
                                                                                if (PropName.equals("macrocount")) {
                                                                                    o = new Integer(getMacroCount());
                                                                                } else {
                                                                                    if (PropName.equals("multiplekey")) {
                                                                                        o = new Boolean(getMultipleKey());
                                                                                    } else {
                                                                                        if (PropName.equals("name")) {
                                                                                            o = getName();
                                                                                        } else {
                                                                                            if (PropName.equals("ownerapp")) {
                                                                                                o = getOwnerApp();
                                                                                            } else {
                                                                                                if (PropName.equals("propertycount")) {
                                                                                                    o = new Integer(getPropertyCount());
                                                                                                } else {
                                                                                                    if (PropName.equals("stringkey")) {
                                                                                                        o = new Boolean(getStringKey());
                                                                                                    } else {
                                                                                                        if (PropName.equals("updateidfieldname")) {
                                                                                                            o = getUpdateIdFieldName();
                                                                                                        } else {
                                                                                                            sPropName = m_messages.GetMessage(
                                                                                                                    "SYS_MSG_VBS_ILLEGALFUNCALL",
                                                                                                                    "VBS Runtime Error. Illegal call to '{0}'");
                                                                                                            sPropName = sPropName.replace("{0}", PropName);
                                                                                                            throw new XoneGenericException(-91107, sPropName);
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            // Writes take exactly one parameter; a null parameter stores null.
            case 1:
                CheckNullParameters(PropName, FunctionParams);
                CheckIncorrectParamCount(PropName, FunctionParams, 1);

                if (PropName.equals("linkfilter")) {
                    setLinkFilter(
                            FunctionParams[0] == null ? null : FunctionParams[0]
                                                .toString());
                } else if (PropName.equals("filter")) {
                    setFilter(
                            FunctionParams[0] == null ? null : FunctionParams[0]
                                                .toString());
                } else if (PropName.equals("sort")) {
                    setSort(
                            FunctionParams[0] == null ? null : FunctionParams[0]
                                    .toString());
                } else if (PropName.equals("accessstring")
                        || PropName.equals("developedfilter")
                        || PropName.equals("developedlinkfilter")
                        || PropName.equals("developedaccessstring")
                        || PropName.equals("ownerobject")
                        || PropName.equals("count")
                        || PropName.equals("browselength")
                        || PropName.equals("full")
                        || PropName.equals("groupcount")
                        || PropName.equals("idfieldname")
                        || PropName.equals("idoutcurrency")
                        || PropName.equals("isbrowsing")
                        || PropName.equals("macrocount")
                        || PropName.equals("multiplekey")
                        || PropName.equals("name")
                        || PropName.equals("ownerapp")
                        || PropName.equals("propertycount")
                        || PropName.equals("stringkey")
                        || PropName.equals("updateidfieldname")) {
                    sPropName = m_messages.GetMessage(
                            "SYS_MSG_VBS_READONLYPROP",
                            "VBS Runtime Error. Property '{0}' is read-only.");

                    sPropName = sPropName.replace("{0}", PropName);
                    throw new XoneGenericException(-91107, sPropName);
                }
                break;

            default:
                sPropName = m_messages.GetMessage(
                        "SYS_MSG_VBS_ILLEGALFUNCALL",
                        "VBS Runtime Error. Illegal call to '{0}'");

                sPropName = sPropName.replace("{0}", PropName);
                throw new XoneGenericException(-91107, sPropName);
        }
        return o;
    }
    /**
     * Accepts no parameter or one; a truthy first parameter makes StartBrowse count the rows into
     * the browse length. More than one throws -91109.
     */
    private Object WrapStartBrowse(Object[] FunctionParams) throws Exception {
        boolean bCount = false;
        if (FunctionParams != null) {
            if (FunctionParams.length > 1) {
                throw new XoneGenericException(-91109,
                        m_messages.GetMessage(
                                "SYS_MSG_VBS_BADPARAMCOUNT",
                                "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                                .replace("{0}", "StartBrowse"));
            }
            if (FunctionParams.length > 0) {
                bCount = NumberUtils.SafeToBool(FunctionParams[0]);
            }
        }
        return new Boolean(StartBrowse(bCount));
    }
    /**
     * A string parameter removes by key; anything else is read as a position through SafeToInt, so
     * "2" as a string is a key while 2 is a position.
     */
    private Object WrapRemoveItem(Object[] FunctionParams) throws Exception {
        Object o;
        int nIndex;

        String sMetName = "RemoveItem";
        CheckNullParameters(sMetName, FunctionParams);
        CheckIncorrectParamCount(sMetName, FunctionParams, 1);

        if (FunctionParams[0] instanceof String)
            o = new Boolean(RemoveItem(FunctionParams[0].toString()));
        else {
            nIndex = NumberUtils.SafeToInt(FunctionParams[0]);
            o = new Boolean(RemoveItem(nIndex));
        }
        return o;
    }
    /**
     * Requires a non-null array, which is why callers run CheckNullParameters first.
     */
    private void CheckIncorrectParamCount(String FunctionName,
            Object[] FunctionParams, int ExpectedCount) throws Exception {
        if (FunctionParams.length != ExpectedCount) {
            throw new XoneGenericException(-91119,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_BADPARAMCOUNT",
                            "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                            .replace("{0}", FunctionName));
        }
    }
    /**
     * Throws -91113 when a script call carried no parameter array at all.
     */
    private void CheckNullParameters(String FunctionName,
            Object[] FunctionParams) throws XoneGenericException {
        if (FunctionParams == null) {
            throw new XoneGenericException(-91113,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_NULLPARAMS",
                            "VBS Runtime Error. Expected parameters for '{0}'")
                            .replace("{0}", FunctionName));
        }
    }
    /**
     * The field name must be a string; numbers are rejected with a type mismatch rather than
     * converted.
     */
    private Object WrapPropVisibility(Object[] FunctionParams) throws Exception {
        Object o;
        String sFieldName;

        CheckNullParameters("PropVisibility", FunctionParams);
        CheckIncorrectParamCount("PropVisibility", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-19131,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "PropVisibility").replace("{1}", "1"));
        }
        sFieldName = (String) FunctionParams[0];
        o = PropVisibility(sFieldName);
        return o;
    }
    private Object WrapPropType(Object[] FunctionParams) throws Exception {
        Object o;
        String sFieldName;
        CheckNullParameters("PropType", FunctionParams);
        CheckIncorrectParamCount("PropType", FunctionParams, 1);

        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-19131,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "PropType").replace("{1}", "1"));
        }
        sFieldName = (String) FunctionParams[0];
        o = PropType(sFieldName);
        return o;
    }
    private Object WrapPropertyGroup(Object[] FunctionParams) throws Exception {
        Object o;
        String sFieldName;

        CheckNullParameters("PropertyGroup", FunctionParams);
        CheckIncorrectParamCount("PropertyGroup", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-19131,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "PropertyGroup").replace("{1}", "1"));
        }
        sFieldName = (String) FunctionParams[0];
        o = PropetyGroup(sFieldName);
        return o;
    }
    private Object WrapPropertyTitle(Object[] FunctionParams) throws Exception {
        Object o;
        String sFieldName;
        CheckNullParameters("PropertyTitle", FunctionParams);
        CheckIncorrectParamCount("PropertyTitle", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-19130,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "PropertyTitle").replace("{1}", "1"));
        }
        sFieldName = (String) FunctionParams[0];
        o = PropertyTitle(sFieldName);
        return o;
    }
    /**
     * The index goes through SafeToInt, so numeric strings are accepted.
     */
    private Object WrapPropertyName(Object[] FunctionParams) throws Exception {
        Object o;
        int nIndex;

        CheckNullParameters("PropertyName", FunctionParams);
        CheckIncorrectParamCount("PropertyName", FunctionParams, 1);
        nIndex = NumberUtils.SafeToInt(FunctionParams[0]);
        o = PropertyName(nIndex);
        return o;
    }
    /**
     * Reading takes one parameter, a name when it is a string and an index otherwise; writing
     * takes two, the name or index and then the value. A null macro value is stored as "", and a
     * null variable value set by name removes the variable. Any other FunctionType does nothing
     * and returns null.
     */
    private Object WrapMacro(String FunctionName, int FunctionType,
            Object[] FunctionParams) throws Exception {
        Object o;
        String strName;

        o = null;
        strName = FunctionName.toLowerCase();
        CheckNullParameters(FunctionName, FunctionParams);
        switch (FunctionType) {
            case 2:
                CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
                if (FunctionParams[0] instanceof String) {
                    if (strName.equals("macro")) {
                        o = getMacro(FunctionParams[0].toString());
                    } else {
                        if (strName.equals("variables")) {
                            o = getVariables(FunctionParams[0]
                                    .toString());
                        }
                    }
                } else {
                    if (strName.equals("macro")) {
                        o = getMacro(NumberUtils
                                .SafeToInt(FunctionParams[0]));
                    } else {
                        if (strName.equals("variables")) {
                            o = getVariables(NumberUtils
                                    .SafeToInt(FunctionParams[0]));
                        }
                    }
                }
                break;

            case 1:
                CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
                if (FunctionParams[0] instanceof String) {
                    if (strName.equals("macro")) {
                        setMacro(FunctionParams[0].toString(),
                                FunctionParams[1] == null ? null : FunctionParams[1].toString());
                    } else {
                        if (strName.equals("variables")) {
                            setVariables(FunctionParams[0].toString(),
                                    FunctionParams[1]);
                        }
                    }
                } else {
                    if (strName.equals("macro")) {
                        setMacro(NumberUtils.SafeToInt(FunctionParams[0]),
                                FunctionParams[1] == null ? "" : FunctionParams[1].toString());
                    } else {
                        if (strName.equals("variables")) {
                            setVariables(
                                    NumberUtils.SafeToInt(FunctionParams[0]),
                                    FunctionParams[1]);
                        }
                    }
                }
                break;
        }
        return o;
    }
    public Object getVariables(int Index) {
        return m_lstVariables.get(Index);
    }
    public void setVariables(int Index, Object Value) {
        m_lstVariables.put(Index, Value);
    }
    public String getMacro(int Index) {
        return (String) m_lstMacros.get(Index);
    }
    public void setMacro(int Index, String Value) {
        m_lstMacros.put(Index, Value);
    }
    /**
     * The criteria must be a string; FindObject combines it with the collection filters.
     */
    private Object WrapFindObject(Object[] FunctionParams) throws Exception {
        Object o;
        String sFilter;

        CheckNullParameters("FindObject", FunctionParams);
        CheckIncorrectParamCount("FindObject", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-91121,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "FindObject").replace("{1}", "1"));
        }
        sFilter = (String) FunctionParams[0];
        o = FindObject(sFilter);
        return o;
    }
    /**
     * One parameter: a string is a key (held object, else a database search on the id field) and
     * anything else a position, so Item("3") and Item(3) differ. Two parameters are a field name
     * and a value, searched like get(String, Object). Other counts throw -91111.
     */
    private Object WrapGetItem(Object[] FunctionParams) throws Exception {
        Object o;
        String strFieldName;
        int n;

        CheckNullParameters("Item", FunctionParams);
        switch (FunctionParams.length) {
            case 1:
                if (FunctionParams[0] instanceof String) {
                    o = get(FunctionParams[0].toString());
                } else {
                    n = NumberUtils.SafeToInt(FunctionParams[0]);
                    o = get(n);
                }
                break;
            case 2:
                strFieldName = FunctionParams[0].toString();
                o = get(strFieldName, FunctionParams[1]);
                break;

            default:
                throw new XoneGenericException(-91111,
                        m_messages.GetMessage(
                                "SYS_MSG_VBS_BADPARAMCOUNT",
                                "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                                .replace("{0}", "Item"));
        }
        return o;
    }
    private Object WrapGroup(Object[] FunctionParams) throws Exception {
        Object o;
        int nIndex;

        CheckNullParameters("Group", FunctionParams);
        CheckIncorrectParamCount("Group", FunctionParams, 1);
        nIndex = NumberUtils.SafeToInt(FunctionParams[0]);
        o = Group(nIndex);
        return o;
    }
    private Object WrapDeleteItem(Object[] FunctionParams) throws Exception {
        Object o;
        String sFieldName;

        CheckNullParameters("DeleteItem", FunctionParams);
        CheckIncorrectParamCount("DeleteItem", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-91120,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "DeleteItem").replace("{1}", "1"));
        }
        sFieldName = (String) FunctionParams[0];
        o = new Boolean(DeleteItem(sFieldName));
        return o;
    }
    /**
     * No array or an empty one creates a new object with CreateObject(true); a single parameter is
     * read as the CreateNew flag.
     */
    private Object WrapCreateObject(Object[] FunctionParams) throws Exception {
        Object o;
        if (FunctionParams == null) {
            o = CreateObject();
        } else {
            if (FunctionParams.length == 0) {
                o = CreateObject();
            } else {
                if (FunctionParams.length == 1) {
                    o = CreateObject(NumberUtils
                            .SafeToBool(FunctionParams[0]));
                } else {
                    throw new XoneGenericException(-91108,
                            m_messages.GetMessage(
                                    "SYS_MSG_VBS_BADPARAMCOUNT",
                                    "VBS Runtime Error. Incorrect number of parameters for '{0}'")
                                    .replace("{0}", "CreateObject"));
                }
            }
        }
        return o;
    }
    private Object WrapCollPropertyValue(Object[] FunctionParams)
            throws Exception {
        Object o;
        String sFieldName;

        CheckNullParameters("CollPropertyValue", FunctionParams);
        CheckIncorrectParamCount("CollPropertyValue", FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            throw new XoneGenericException(-91118,
                    m_messages.GetMessage(
                            "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                            "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                            "{0}", "CollPropertyValue").replace("{1}", "1"));
        }
        sFieldName = (String) FunctionParams[0];
        o = CollPropertyValue(sFieldName);
        return o;
    }
    /**
     * One parameter must be a data object, which is appended. Two parameters take the object and
     * the index in either order, so AddItem(obj, 0) inserts first and AddItem(2, obj) inserts at
     * position 2; a null index appends. Other counts throw -91115.
     */
    private Object WrapAddItem(Object[] FunctionParams) throws Exception {
        Object o;
        XoneDataObject ItemToAdd;
        int nIndex;
        String str;
        String FunctionName = "AddItem";
        CheckNullParameters("AddItem", FunctionParams);
        switch (FunctionParams.length) {
            case 1:
                if (!(FunctionParams[0] instanceof XoneDataObject)) {
                    throw new XoneGenericException(-91114,
                            m_messages.GetMessage(
                                    "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                                    "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                                    "{0}", FunctionName).replace("{1}", "1"));
                }
                ItemToAdd = (XoneDataObject) FunctionParams[0];
                o = new Boolean(AddItem(ItemToAdd));
                break;

            case 2:
                // Only one of the two needs to be a data object; the branches below decide which
                // one.
                if (!(FunctionParams[0] instanceof XoneDataObject || FunctionParams[1] instanceof XoneDataObject)) {
                    throw new XoneGenericException(-91114,
                            m_messages.GetMessage(
                                    "SYS_MSG_VBS_PARAMTYPEMISMATCH_02",
                                    "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace(
                                    "{0}", FunctionName).replace("{1}", "1"));
                }
                if (FunctionParams[0] instanceof XoneDataObject) {
                    nIndex = FunctionParams[1] == null ? -1 : NumberUtils.SafeToInt(FunctionParams[1]);
                    o = new Boolean(AddItem(
                            (XoneDataObject) FunctionParams[0], nIndex));
                } else {
                    nIndex = -1;
                    if (FunctionParams[0] != null) {
                        nIndex = NumberUtils.SafeToInt(FunctionParams[0]);
                    }
                    o = new Boolean(AddItem(
                            (XoneDataObject) FunctionParams[1], nIndex));
                }
                break;

            default:
                str = m_messages.GetMessage(
                        "SYS_MSG_VBS_BADPARAMCOUNT",
                        "VBS Runtime Error. Incorrect number of parameters for '{0}'");

				str = str.replace("{0}", FunctionName);
                throw new XoneGenericException(-91115, str);
        }
        return o;
    }
    /**
     * Names Item as the member the script runtime uses when the collection itself is called.
     */
    @Override
    public String getDefaultMethod() {
        return "Item";
    }

    /**
     * Reads the "replicate" attribute, false when it is missing.
     */
    boolean getReplicate() {
        boolean bReplicate;

        bReplicate = false;
        bReplicate = StringUtils.ParseBoolValue(
                CollPropertyValue("replicate"), false);

        return bReplicate;
    }
    @Override
    public String getName() {
        return m_strName;
    }
    public XmlNode getData() {
        return m_xmlNode;
    }
    public XoneApplication getOwnerApp() {
        return m_owner;
    }
    public boolean getSpecial() {
        return m_bIsSpecial;
    }
    public void setSpecial(boolean value) {
        m_bIsSpecial = value;
    }
    public boolean getCheckOwner() {
        return m_bCheckOwner;
    }
    public boolean getFull() {
        return m_bFull;
    }
    public void setFull(boolean isFull) {
        m_bFull = isFull;
    }
    public boolean getUseRawSql() {
        return m_bUseRaw;
    }
    public void setUseRawSql(boolean value) {
        m_bUseRaw = value;
    }
    public boolean getStringKey() {
        return m_bStringPk;
    }
    public XoneDataObject getOwnerObject() {
        return m_pOwnerObject;
    }
    public void setOwnerObject(XoneDataObject value) {
        m_pOwnerObject = value;
    }
    public XoneDataObject getCurrentItem() {
        return m_pCurrentItem;
    }
    public boolean getIsLocked() {
        return m_bLocked;
    }
    public String getIdFieldName() {
        return m_strPk;
    }
    /**
     * Proporciona el tipo del id (0 numérico, 1 texto).
     */
    public int getIdFieldType() {
        return m_nPkType;
    }
    public void setIdFieldName(String value) {
        m_strPk = value;
    }
    public boolean getVolatile() {
        return m_bVolatile;
    }
    /**
     * Scope of the owner application's current context, not one kept by the collection.
     */
    @Override
    public IRuntimeScope getScope() {
        return getOwnerApp().getCurrentContext().getCurrentScope();
    }
    public boolean isIndexed() {
        return m_bisIndexed;
    }
    /**
     * A field exists when a prop or button of that name is defined here or, recursively, in the
     * parent, or when it is the id field. A named parent that cannot be found throws -17778.
     */
    public boolean FieldExists(String FieldName) throws Exception {
        boolean result;

        result = true;

        if (m_xmlNode.SelectSingleNode("prop", "name", FieldName) == null && m_xmlNode.SelectSingleNode("button", "name", FieldName) == null && !m_strPk.equals(FieldName)) {
            if (!StringUtils.IsEmptyString(m_strParentCollection)) {
                if (getParentCollection() == null) {
                    String msg = m_messages.GetMessage("SYS_MSG_COLL_FIELDEXISTSFAIL", "CXoneDataCollection::FieldExists failed. Collection '{0}' inherits '{1}' and it cannot be found.");

                    msg = msg.replace("{0}", m_strName);
                    msg = msg.replace("{1}", m_strParentCollection);
                    throw new XoneGenericException(-17778, msg);
                }
                result = getParentCollection().FieldExists(FieldName);
            } else {
                result = false;
            }
        }
        
        return result;
    }
    public XoneDataObject get(String Key) throws Exception {
        return GetObject(Key);
    }
    public XoneDataObject get(int Index) {
        return GetObject(Index);
    }
    /**
     * The long index is cast to int.
     */
    public XoneDataObject get(long Index) {
        return GetObject((int) (Index));
    }
    /**
     * Returns null for an index at or past the end; a negative index is treated as 0, so get(-1)
     * returns the first item of a non-empty list.
     */
    private XoneDataObject GetObject(int Index) {
        XoneDataObject __lRet;

        if (m_lstOrderedList.size() <= Index) {
            __lRet = null;
        } else {
            if (Index < 0) {
                Index = 0;
            }
            __lRet = m_lstOrderedList.elementAt(Index);
        }
        return __lRet;
    }
    /**
     * Key map first; on a miss the id field is searched, passing the key as text for string keys
     * and through SafeToLongObj otherwise.
     */
    private XoneDataObject GetObject(String Key) throws Exception {
        String strField;
        XoneDataObject object;
        if (m_lstObjectList.containsKey(Key)) {
            object = m_lstObjectList.get(Key);
        } else {
            strField = getIdFieldName();

            object = GetObject(strField, m_bStringPk ? (Object) Key
                    : NumberUtils.SafeToLongObj(Key));
        }
        return object;
    }
    /**
     * Renders a key for a key search. Text keys are quoted, "O'Neil" giving 'O''Neil'; numeric
     * keys only lose quote characters, "12'" giving 12.
     */
    private String FormatKeyValue(String Key) {
        String strTmp;

        if (getStringKey()) {
            // Escape embedded quotes so the key stays a single SQL literal
            strTmp = "'" + (Key == null ? null : Key.replace("'", "''")) + "'";
        } else {
            strTmp = StringUtils.removeChars(Key, "'");
        }
        return strTmp;
    }
    public String getPrefix() {
        return m_strPrefix;
    }
    public void setPrefix(String value) {
        m_strPrefix = value;
    }
    public String getConnectionName() {
        return m_strConnectionName;
    }
    /**
     * Resolves the connection immediately, replacing any connection resolved earlier.
     */
    public void setConnectionName(String value) {
        m_strConnectionName = value;
        m_connection = m_owner
                .GetConnection(m_strConnectionName);
    }
    public String getFilter() {
        return m_strFilter;
    }
    public void setFilter(String value) {
        m_strFilter = value;
    }
    public String getLinkFilter() {
        return m_strLinkFilter;
    }
    public void setLinkFilter(String value) {
        m_strLinkFilter = value;
    }
    /**
     * Reads the collection definition. The name comes first because every CollPropertyValue call
     * is cached under it; the <connection> children are registered next (a failure returns false),
     * before the connection is chosen, so a connection defined inside the collection can be
     * picked. Flags default to false except check-owner, obj-loadall and deferred-load, which
     * default to true. An empty name throws; a null node leaves the constructor defaults and
     * returns true.
     */
    public boolean Load() throws Exception {
        boolean result;
        String str;

        result = true;

        if (m_xmlNode != null) {
			m_strName = m_xmlNode.getAttrValue("name");
			if (StringUtils.IsEmptyString(m_strName)) {
				throw new Exception(
                                                m_messages.GetMessage("SYS_MSG_COLL_NONAME","Cannot create a collection with an empty name."));
			}

			if (!ExtractConnections()) {
				return false;
            }

			str = CollPropertyValue("connection");
			if (!StringUtils.IsEmptyString(str)) {
				m_strConnectionName = str;
				m_connection = m_owner.GetConnection(m_strConnectionName);
			} else {
				m_connection = m_owner.GetConnection();
			}

			m_bisIndexed = StringUtils.ParseBoolValue(CollPropertyValue("indexed"), false);
			m_bCheckOwner = StringUtils.ParseBoolValue(CollPropertyValue("check-owner"), true);
			m_bIsSpecial = StringUtils.ParseBoolValue(CollPropertyValue("special"), false);
			m_bStringPk = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false);
			m_bObjLoadAll = StringUtils.ParseBoolValue(CollPropertyValue("obj-loadall"), true);
			m_bVolatile = StringUtils.ParseBoolValue(CollPropertyValue("volatile"), false);
			m_bDeferredLoad = StringUtils.ParseBoolValue(CollPropertyValue("deferred-load"), true);
			m_bDebug = StringUtils.ParseBoolValue(CollPropertyValue("sql-debug"), false);

			// Raw mode defaults to true, but with "userawsql" missing it becomes the opposite of
			// the connection's subquery support: a connection that supports subqueries gets the
			// access string wrapped as a subquery instead.
			str = CollPropertyValue("userawsql");
			m_bUseRaw = StringUtils.ParseBoolValue(str, true);
			if(StringUtils.IsEmptyString(str))
			{
				if(getConnection() != null)
				{
					m_bUseRaw = !getConnection().getSubqueries();
				}
			}
			str = CollPropertyValue("idfieldname");
			if (!StringUtils.IsEmptyString(str)) {
				m_strPk = str;
				// The key type follows "stringkey" only when an explicit id field is configured.
				m_nPkType = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false) ? 1 : 0;

				if (m_strPk.indexOf(",") != -1) {
					m_bMultipleKey = true;
				}
			}
			
			str = CollPropertyValue("object-prefix");
			if (!StringUtils.IsEmptyString(str)) {
				m_strPrefix = str;
			}
			
			// The collection's "filter" attribute becomes the link filter, leaving m_strFilter for
			// scripts.
			m_strLinkFilter = CollPropertyValue("filter");
			m_strSort = CollPropertyValue("sort");
			m_strLookupMacroName = CollPropertyValue("lookup-macro");
			m_strAccessString = CollPropertyValue("sql");
			if (!StringUtils.IsEmptyString(m_strAccessString)) {
				// "CLIENTS" is a table name; "SELECT * FROM CLIENTS" is a query.
				m_bSingleObject = m_strAccessString.indexOf(' ')  == -1;
			}
			
			m_strProgId = CollPropertyValue("progid");
			m_strClassName = CollPropertyValue("classname");
			// Must be read before getParentCollection is called below.
			m_strParentCollection = CollPropertyValue("inherits");
			
			str = CollPropertyValue("threshold");
			if (!StringUtils.IsEmptyString(str)) {
				m_nThreshold = NumberUtils.SafeToInt(str);
			}
			
			str = CollPropertyValue("maxrows");
			if (!StringUtils.IsEmptyString(str)) {
				m_nMaxRows = NumberUtils.SafeToInt(str);
			}
			
			m_strObjectName = CollPropertyValue("objname");
			m_strUpdateObject = CollPropertyValue("updateobj");

			// Translatable properties are inherited from the parent; only when it has none are
			// this node's props searched.
			if(getParentCollection() != null)
			{
				m_bHasXlatProps = getParentCollection().getHasXlatProperties();
			}

			if(!m_bHasXlatProps)
			{
				XmlNodeList list = GetNodeList("prop", "xlat", null, true);
				if(list.count() > 0)
				{
					m_bHasXlatProps = true;
				}
			}
		}

        return result;
    }
    /**
     * Registers each <connection> child with the owner, stopping at the first one the owner
     * rejects.
     */
    private boolean ExtractConnections() {
        XmlNode xn;
        XmlNodeList xl;
        boolean bResult;
        bResult = true;

        xl = m_xmlNode.SelectNodes("connection");
        for (int i = 0; i < xl.count(); i++) {
            xn = xl.get(i);
            if (!m_owner.LoadConnection(xn)) {
                bResult = false;
                break;
            }

        }
        return bResult;
    }
    /**
     * Resolves the named connection on first use and keeps it.
     */
    public XoneConnectionData getConnection()
    {
    	if(m_connection == null)
    	{
    		m_connection = m_owner.GetConnection(m_strConnectionName);
    	}
    	return m_connection;
    }
    public String getAccessString() {
        return m_strAccessString;
    }
    public boolean getMultipleKey() {
        return m_bMultipleKey;
    }
    public Vector<String> getKeyFields() {
        return m_lstKeyFields;
    }
    public String getObjectName() {
        return m_strObjectName;
    }
    public void setObjectName(String value) {
        m_strObjectName = value;
    }
    public String getUpdateObjectName() {
        return m_strUpdateObject;
    }
    public void setUpdateObjectName(String value) {
        m_strUpdateObject = value;
    }
    /**
     * Resolves the "inherits" collection through the owner and caches it in the field, which the
     * local variable shadows. A collection naming itself throws -2322. A null answer from the
     * owner is not cached, so later calls ask again.
     */
    public XoneDataCollection getParentCollection() throws Exception {
        XoneDataCollection m_parent = null;
        if (this.m_parent != null) {
            m_parent = this.m_parent;
        } else {
            if (StringUtils.IsEmptyString(m_strParentCollection)) {
                m_parent = null;
            }
            else if (m_strName.equals(m_strParentCollection)) {
                throw new XoneGenericException(-2322, "CXoneDataCollection::ParentCollection ha fallado para la colecci\u00f3n '" + m_strName + ". No se puede definir una colecci\u00f3n como su propio padre.");
            } else {
                this.m_parent = m_owner.GetCollection(m_strParentCollection);
                m_parent = this.m_parent;
            }
        }
        return m_parent;
    }
    public long getBrowseLength() {
        return m_nBrowseLength;
    }
    /**
     * Number of objects held in memory, not of rows in the database.
     */
    public long getCount() {
        return (long) (m_lstOrderedList.size());
    }
    public boolean getIsDebugging() {
        return m_bDebug;
    }
    public void setIsDebugging(boolean value) {
        m_bDebug = value;
    }
    public boolean getXlatExist() {
        return m_bXlatExist;
    }
    public void setXlatExist(boolean value) {
        m_bXlatExist = value;
    }
    public boolean getDeferredLoad() {
        return m_bDeferredLoad;
    }
    public String getSort() {
        return m_strSort;
    }
    public void setSort(String value) {
        m_strSort = value;
    }
    public Object getVariables(String VarName) {
        return !m_lstVariables.containsKey(VarName) ? null : m_lstVariables
                .get(VarName);
    }
    /**
     * A null value removes the variable instead of storing null.
     */
    public void setVariables(String VarName, Object Value) {
        if (Value == null) {
            if (m_lstVariables.containsKey(VarName)) {
                m_lstVariables.remove(VarName);
            }
        } else {
            m_lstVariables.put(VarName, Value);
        }
    }
    public String getMacro(String MacroName) {
        return !m_lstMacros.containsKey(MacroName) ? null : (String) m_lstMacros
                .get(MacroName);
    }
    /**
     * Stores the value, null as "". The parsed access string was built with the old macro values,
     * so it is discarded when the macro name occurs in the raw access string: setting "##YEAR##"
     * drops the parse of "SELECT * FROM T WHERE Y=##YEAR##".
     */
    public void setMacro(String MacroName, String MacroValue) {
        String value;
    	value = MacroValue;
        if (value == null) {
            value = "";
        }
        m_lstMacros.put(MacroName, value);

        if (m_parsedAccessString != null) {
            if (m_strAccessString.indexOf(MacroName) != -1) {
                // Removed and reparsed later.
                m_parsedAccessString = null;
            }
        }

    }
    public String getFixedObjectName() {
        return getConnection().FixObjectName(m_strObjectName);
    }
    public String getFixedUpdateObjectName() {
        return getConnection().FixObjectName(m_strUpdateObject);
    }
    public String getRowIdFieldName() {
        return getConnection().getRowIdFieldName();
    }
    /**
     * The "updateidfieldname" attribute, falling back to the id field name.
     */
    public String getUpdateIdFieldName() {
        String str;
        str = CollPropertyValue("updateidfieldname");
        if (StringUtils.IsEmptyString(str)) {
            str = m_strPk;
        }
        return str;
    }
    public boolean getObjectLoadAll() {
        return m_bObjLoadAll;
    }
    public String getMemberProgID() {
        return m_strProgId;
    }
    public void setMemberProgID(String value) {
        m_strProgId = value;
    }
    /**
     * Counts the group children of this node once and caches the number; the parent's groups are
     * not added.
     */
    public int getGroupCount() {
        int __lRet;
        XmlNodeList list;

        if (m_nGroupCount != -1) {
            __lRet = m_nGroupCount;
        } else {
            list = GetNodeList("group");
            __lRet = list.count();
            m_nGroupCount = __lRet;
        }
        return __lRet;
    }
    /**
     * Own prop and button nodes without "redef" plus the parent's total, cached. The parent's
     * total becomes m_nPropIdxOffset, so PropertyName indexes the parent's properties first:
     * parent 5 and own 3 give 8, and index 6 is own property 1. The offset is set only here, so
     * PropertyName before this call treats every index as own.
     */
    public int getPropertyCount() throws Exception {
        int nCount;
        if (m_nPropertyCount != -1) {
            nCount = m_nPropertyCount;
        } else {
            nCount = m_lstProperties.count();

            if (nCount == 0) {
            	nCount = CollectCollProperties();
            }

            if (getParentCollection() != null) {
                m_nPropIdxOffset = getParentCollection().getPropertyCount();
                nCount += m_nPropIdxOffset;
            }
            m_nPropertyCount = nCount;
        }
        return nCount;
    }
    /**
     * Rebuilds m_lstProperties from the direct children only, keeping prop and button nodes
     * without "redef" in document order, and returns their number.
     */
    private int CollectCollProperties() {

        m_lstProperties = new XmlNodeList();
        Vector<XmlNode> list = m_xmlNode.getChildren();
        for (int i = 0; i < list.size(); i++) {
            XmlNode node = list.elementAt(i);
            String strName = node.getName();
            if (strName.equals("prop") || strName.equals("button")) {
                String strRedef = node.getAttrValue("redef");
                if (StringUtils.IsEmptyString(strRedef)) {
                    m_lstProperties.addNode(node);
                }
            }
        }
        return m_lstProperties.count();
    }
    public long getIDOutCurrency() {
        return 0;
    }
    public void setIDOutCurrency(long value) {

    }
    public int getMacroCount() {
        return m_lstMacros.size();
    }
    /**
     * Filter with collection markers, date macros, all macros (lookup macro included) and the
     * owner object's markers expanded; null when no filter is set. Field names are not qualified
     * here.
     */
    public String getDevelopedFilter() throws Exception {
        String str;

        str = null;
        if (!StringUtils.IsEmptyString(m_strFilter)) {
            str = DevelopCollFilters(m_strFilter);
            str = DevelopFilterMacros(str);
            str = EvaluateAllMacros(str, true);
            if (m_pOwnerObject != null) {
                str = m_pOwnerObject.PrepareSqlString(str);
            }
        }

        return str;
    }
    /**
     * Same expansion as getDevelopedFilter, applied to the link filter.
     */
    public String getDevelopedLinkFilter() throws Exception {
        String str;

        str = null;
        if (!StringUtils.IsEmptyString(m_strLinkFilter)) {
            str = DevelopCollFilters(m_strLinkFilter);
            str = DevelopFilterMacros(str);
            str = EvaluateAllMacros(str, true);
            if (m_pOwnerObject != null) {
                str = m_pOwnerObject.PrepareSqlString(str);
            }
        }

        return str;
    }
    /**
     * Builds the command StartBrowse and LoadAll send, for display or scripts: table or wrapped
     * query plus WHERE filters, or in raw mode the parsed sentence with filters embedded, then
     * ORDER BY. Returns null when there is no access string. Unlike StartBrowse it prepares with
     * this collection's PrepareSqlString and leaves the lookup macro unexpanded.
     */
    public String getDevelopedAccessString() throws Exception {
        String s, str;
        String strCmd;

        s = null;
        strCmd = "";

        str = getAccessString();
        if (!StringUtils.IsEmptyString(str)) {
            if (m_bSingleObject) {
                strCmd = "SELECT * FROM " + str + " rrss";
            } else {
                if (!m_bUseRaw) {
                    strCmd = "SELECT * FROM (" + str + ") rrss";
                }
            }

            // In raw mode EmbedFilters returns the complete statement, replacing any prefix built
            // above.
            if (!m_bUseRaw) {
                strCmd += ApplyFilters(true);
            } else {
                strCmd = EmbedFilters(null);
            }

            str = PrepareSort(m_strSort);
            if (!StringUtils.IsEmptyString(str)) {
                str = " ORDER BY " + str;
                strCmd += str;
            }

            strCmd = PrepareSqlString(strCmd);
            strCmd = EvaluateAllMacros(strCmd);
            s = strCmd;
        }
        return s;
    }

    public boolean getHasXlatProperties()
    {
    	return m_bHasXlatProps;
    }

    /**
     * Replaces collection-level markers in order: ##FILTER##, ##LINKFILTER##, ##ACCESS_STRING##
     * (macro-expanded), ##ROWID## (a row id generated through the connection), then lets the
     * connection prepare the rest and replaces ##BIT## operators. Empty text, text without "##" or
     * a missing connection returns the input unchanged, and it returns as soon as no "##" remains.
     */
    public String PrepareSqlString(String Sentence) throws Exception {
        XoneConnectionData cd;
        String strOut;

        if (StringUtils.IsEmptyString(Sentence)) {
            return Sentence;
        }

        if (Sentence.indexOf("##") == -1) {
            return Sentence;
        }

        if (getConnection() == null) {
            return Sentence;
        }

        strOut = Sentence;

        if (strOut.indexOf("##FILTER##") != -1) {
            strOut = StringUtils.Replace(strOut, "##FILTER##", m_strFilter);
            if (strOut.indexOf("##") == -1) {
                return strOut;
            }
        }

        if (strOut.indexOf("##LINKFILTER##") != -1) {
            strOut = StringUtils.Replace(strOut, "##LINKFILTER##", m_strLinkFilter);
            if (strOut.indexOf("##") == -1) {
                return strOut;
            }
        }

        if (strOut.indexOf("##ACCESS_STRING##") != -1) {
            strOut = StringUtils.Replace(strOut, "##ACCESS_STRING##", GetAccessString());
            if (strOut.indexOf("##") == -1) {
                return strOut;
            }
        }

        if (strOut.indexOf("##ROWID##") != -1) {
            strOut = StringUtils.Replace(strOut, "##ROWID##", DevelopObjectValue(GenerateRowId()));
        }

		cd = getConnection();

        strOut = cd.PrepareSqlString(strOut);

        if (strOut.indexOf("##BIT##") != -1) {
            strOut = cd.ReplaceCustomOper(this, strOut, "##BIT##");
        }

        return strOut;
    }
    public String MapField(String FieldName) {
        return MapField(FieldName, false);
    }
    /**
     * Applies the field mapping, if any, then lets the connection quote names containing a space,
     * such as "ORDER DATE", when DatabaseField is true.
     */
    public String MapField(String FieldName, boolean DatabaseField) {
        String strFldName;

        strFldName = FieldName;

        if (!StringUtils.IsEmptyString(strFldName)) {
            if (m_lstFieldMappings.containsKey(FieldName)) {
                strFldName = m_lstFieldMappings.get(FieldName);
            }
            if (strFldName.indexOf(' ') != -1 && DatabaseField) {
                strFldName = getConnection().QuoteFieldName(strFldName);
            }
            FieldName = strFldName;
        }
        return FieldName;
    }
    public boolean StartBrowse() throws Exception {
        return StartBrowse(false);
    }

    /**
     * Opens a browse. Special collections run "onprepare"; when that returns false (no node or a
     * failed action) the owner object prepares the collection and the browse walks the in-memory
     * list. Otherwise the command is built as in LoadAll, prepared by the connection, the owner
     * object and the owner application, its macros expanded, and executed into m_rs, and MoveFirst
     * loads the first row. Returns false when that first move fails; generic exceptions are
     * rewrapped as -1008.
     */
    public boolean StartBrowse(boolean CountRecords) throws Exception {
        boolean result;
        String strAccString;
        String strCmd;
        boolean bPrefiltered;
        bPrefiltered = false;
        result = true;

        if (m_bIsSpecial) {
            if (!PrepareSpecialCollection()) {
                if (m_pOwnerObject != null) {
                	m_pOwnerObject.PrepareSpecialCollection(this);
                }
                m_nBrowseLength = m_lstOrderedList.size();
                m_nCurrentIndex = 0;
                return LoadCurrentItem();
            }
        } else {
            // Closes any browse still open before starting another.
            EndBrowse();
        }
        try {
            m_nCurrentRow = 0;
            ClearCurrentItem(true);
            strAccString = getAccessString();
            if (!StringUtils.IsEmptyString(strAccString)) 
            {
                String str;
                strCmd = "";

				// Table-name access strings are wrapped as rrss in both modes; other raw queries
				// get their full text from EmbedFilters below.
				if (m_bSingleObject) {
                        strCmd = "SELECT * FROM " + strAccString + " rrss";
                } else {
                    if (!m_bUseRaw) {
                            strCmd = "SELECT * FROM (" + strAccString + ") rrss";
                    }
                }

                // Raw queries other than table names tell the connection whether the access string
                // already filters; everything else is prepared as unfiltered.
                if (m_bUseRaw) {
                    if (!m_bSingleObject) {
                            bPrefiltered = IsSqlPrefiltered();
                    }
                }
                	
                if (!m_bUseRaw) {
                        strCmd += ApplyFilters(true);
                } else {
                        strCmd = EmbedFilters(null);
                }

                str = PrepareSort(m_strSort);
                if (!StringUtils.IsEmptyString(str)) {
                        str = " ORDER BY " + str;
                        strCmd += str;
                }

                // Preparation order: the connection with the prefiltered flag, the owner object,
                // the owner application for markers still left, then this collection's macros
                // including the lookup macro.
                strCmd = getConnection().PrepareSqlString(strCmd, false, bPrefiltered);

                if (m_pOwnerObject != null && strCmd.indexOf("##") != -1) {
                        strCmd = m_pOwnerObject.PrepareSqlString(strCmd);
                }
                if (strCmd.contains("##")) {
                    strCmd = m_owner.PrepareSqlString(strCmd);
                }

                strCmd = EvaluateAllMacros(strCmd, true);

                if (m_bDebug) {
                        str = "\r\n" + strCmd + "\r\n";
                        m_owner.WriteConsoleString(str);
                }
                if (getIsDebugging() || getOwnerApp().isDebugMode())
                {
					Utils.DebugLog("XoneDatabase.log", "StartBrowse: " + strCmd);
                }
                    m_rs = getConnection().CreateRecordset(strCmd);

                if (m_rs == null) {
                        str = m_messages.GetMessage("SYS_MSG_COLL_COLLCONNOPENERR",
                                                "Error opening connection in collection '{0}'");
	                        str = str.replace("{0}", m_strName);
		                    throw new XoneGenericException(-1900, str);
                }

                // The count query runs only when asked for and the recordset is not empty; -1
                // means not counted.
                if (CountRecords && !m_rs.EOF()) {
                        m_nBrowseLength = GetRowCount();
                } else {
                        m_nBrowseLength = -1;
                }

                // The recordset is released when the first move fails.
                if (!MoveFirst()) {
                        m_rs.close();
                    m_rs = null;
                        result = false;
                }
            }
            return result;
        } catch (XoneGenericException e) {
        	throw e;
        } 
        catch (Exception e) {
                String msg = m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                                "{0} failed. ");
                msg = msg.replace("{0}","CXoneDataCollection::StartBrowse");
                msg = msg.concat(e.getMessage());
                throw new XoneGenericException(-1008, msg);
        }
    }
    /**
     * Restarts the order numbering at 1; special collections start at index 0.
     */
    private boolean MoveFirst() throws Exception {
        boolean result;
        m_nBrowseOrder = 1;
        if (m_bIsSpecial) {
            m_nCurrentIndex = 0;
            result = LoadCurrentItem();
        } else {
            result = MovePtr(1);
        }
        return result;
    }
    /**
     * Past the last item this still returns true with getCurrentItem() null: the special branch
     * sets index -1 and LoadCurrentItem returns true with no item, while MovePtr closes the
     * recordset and LoadCurrentItem returns true for it. Loops such as ExecuteNode's therefore
     * test getCurrentItem(). In recordset mode the following call, with no recordset, returns
     * false.
     */
    public boolean MoveNext() throws Exception {
        boolean result;
        m_nBrowseOrder += 1;
        if (m_bIsSpecial) {
            m_nCurrentIndex += 1;
            if (m_nCurrentIndex >= m_nBrowseLength) {
                m_nCurrentIndex = -1;
            }
            result = LoadCurrentItem();
        } else {
            result = MovePtr(3);
        }
        return result;
    }
    public boolean MoveLast() throws Exception {
        boolean result;
        m_nBrowseOrder = -1;
        if (m_bIsSpecial) {
            // Last index, or 0 for an empty or uncounted list.
            m_nCurrentIndex = (m_nBrowseLength > 0 ? m_nBrowseLength - 1 : 0);
            result = LoadCurrentItem();
        } else {
            result = MovePtr(2);
        }
        return result;
    }
    /**
     * The order number never drops below 1 and the special index never below 0.
     */
    public boolean MovePrevious() throws Exception {
        boolean result;
        m_nBrowseOrder -= 1;
        if (m_nBrowseOrder < 1) {
            m_nBrowseOrder = 1;
        }
        if (m_bIsSpecial) {
            m_nCurrentIndex -= (m_nCurrentIndex > 0 ? 1 : 0);
            result = LoadCurrentItem();
        } else {
            result = MovePtr(4);
        }
        return result;
    }
    /**
     * Moves the browse recordset as selected by Type, then loads the current item. Without an open
     * recordset it clears the current item and returns false. Exceptions are rewrapped as -1010
     * with their message.
     */
    private boolean MovePtr(int Type) throws Exception {
        boolean bResult, bClear, bHasNext;
        bClear = false;
        try {
            bResult = false;
            if (m_rs != null) {

                switch (Type) {
                    // Moves onto the first row and restarts the row counter; a held top-row item
                    // is dropped.
                    case 1: // first
                        m_rs.next();
                        m_nCurrentRow = 0;
                        if (m_bHasTopRow && m_pTopRowItem != null) {
                            m_pTopRowItem = null;
                        }
                        break;

                    case 2: // last
                        if (m_nMaxRows > 0) {
                            m_nCurrentRow = m_nMaxRows - 1;
                        }
                        break;

                    // With m_nMaxRows set, advancing stops once m_nCurrentRow reaches it; running
                    // out of rows closes and releases the recordset.
                    case 3: // next
                        bHasNext = false;

                        if (m_nMaxRows > 0) {
                            if (m_nCurrentRow < m_nMaxRows) {
                                m_nCurrentRow += 1;
                                bHasNext = m_rs.next();
                            }
                        } else {
                            bHasNext = m_rs.next();
                        }

                        if (!bHasNext) {
                            m_rs.close();
                            m_rs = null;
                        }
                        break;

                    case 4: // previous
                        m_nCurrentRow -= 1;
                        if (m_nCurrentRow < 0) {
                            m_nCurrentRow = 0;
                        }
                        break;
                }

                bResult = LoadCurrentItem();
            } else {
                bClear = true;
            }
            if (bClear) {
                ClearCurrentItem(true);
            }
            return bResult;
        } catch (Exception e) {
            String msg = m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                            "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataCollection::MovePtr");
            msg = msg.concat(e.getMessage());
            throw new XoneGenericException(-1010, msg);
        }
    }
    /**
     * Requires an open browse. Advances the recordset one row per step, bumping m_nBrowseOrder
     * until it exceeds aIndex, then loads the row: from order 1, MoveTo(3) calls next three times
     * and ends at order 4. Running out of rows closes the recordset and returns true with no
     * current item.
     */
    public boolean MoveTo(int aIndex) throws Exception {
        boolean result;
        result = true;

        ClearCurrentItem(true);
        while (m_nBrowseOrder <= aIndex) {
            if (!m_rs.next()) {
                m_rs.close();
                m_rs = null;
                return result;
            }
            m_nBrowseOrder += 1;
        }
        if (m_nBrowseOrder >= aIndex) result = LoadCurrentItem();
        return result;
    }
    /**
     * Counts the rows a browse would return. Single tables count the key column; raw queries
     * without GROUP BY reuse a copy of the parsed sentence with its select list replaced by
     * COUNT(qualified key) AS N and filters embedded; other queries are wrapped as a subquery with
     * the filters as HAVING. The N values of all rows are summed and capped at m_nMaxRows. Returns
     * -1 when the access string cannot be parsed, and the in-memory count for a special collection
     * without access string.
     */
    private long GetRowCount() throws Exception {
        long nCount;
        String strAccString;
        ResultSet rs;
        SqlParser lparser;
        String FunctionName = "CXoneDataCollection::GetRowCount";
        boolean bPrefiltered = false;
        nCount = 0;
        rs = null;

        try {
            strAccString = getAccessString();
            if (!StringUtils.IsEmptyString(strAccString) || !m_bIsSpecial) {
                String strCmd;
                String str;

                if (m_bSingleObject) {
                    strCmd = "SELECT COUNT(" + m_strPk + ") AS N FROM " + strAccString + " rrss ";
                } else if (m_bUseRaw && strAccString.toLowerCase().indexOf("group by") == -1) {
                    if (m_parsedAccessString == null && !ParseAccessString()) {
                        return -1;
                    }
                    // Works on a copy so the cached parse keeps its select list.
                    lparser = new SqlParser(m_parsedAccessString);
                    lparser.CopyData(m_parsedAccessString);
                    // A UNION gets one COUNT per member, each qualified against that member, so
                    // the result has one row per member: members counting 4 and 6 give 10, or 8
                    // with maxrows 8.
                    if (lparser.getIsUnionQuery()) {
                        for (int i = 0; i < lparser.getUnionQueries().size(); i++) {
                            SqlParser query = lparser.getUnionQueries().elementAt(i);
                            str = "COUNT(" + QualifyField(m_strPk, query) + ")";
                            query.getQueryFields().removeAllElements();
                            query.AddField(str, "N");
                        }
                        strCmd = EmbedFilters(lparser, null);
                    } else {
                        str = "COUNT(" + QualifyField(m_strPk) + ")";
                        lparser.getQueryFields().removeAllElements();
                        lparser.AddField(str, "N");
                        strCmd = EmbedFilters(lparser, null);
                    }
                } else {
                    bPrefiltered = true;
                    // " WHERE ((A=1)) " from ApplyFilters becomes " HAVING ((A=1)) " before the
                    // whole query is wrapped.
                    str = strAccString + " " + StringUtils.Replace(ApplyFilters(true), " WHERE ", " HAVING ");
                    strCmd = "SELECT COUNT(" + m_strPk + ") AS N FROM (" + str + ") rrss";
                }

                strCmd = getConnection().PrepareSqlString(strCmd, false, bPrefiltered);

                strCmd = EvaluateAllMacros(strCmd, true);

                // Tabs and line breaks become spaces so the command is a single line.
                strCmd = strCmd.replace('\t', ' ');
                strCmd = strCmd.replace('\r', ' ');
                strCmd = strCmd.replace('\n', ' ');

                if (m_bDebug) {
                    str = "\r\n" + strCmd + "\r\n";
                    m_owner.WriteConsoleString(str);
                }
                if (this.getIsDebugging() || getOwnerApp().isDebugMode())
                {
					Utils.DebugLog("XoneDatabase.log", "GetRowCount: " + strCmd);
                }

                rs = getConnection().CreateRecordset(strCmd);
                if (rs == null) {
                	str = m_messages.GetMessage("SYS_MSG_COLL_GETROWCOUNTFAIL",
                                "{0} failed. Row count query failed.");
					str = str.replace("{0}", FunctionName);
                    throw new XoneGenericException(-2000, str);
                }
                while (rs.next()) {
                    nCount += DataUtils.RsReadLong(rs, "N");
                    if (m_nMaxRows > 0) {
                        if (nCount > m_nMaxRows) {
                            nCount = m_nMaxRows;
                            break;
                        }
                    }
                }
                rs.close();
            } else {
                nCount = getCount();
            }
            return nCount;
        } catch (XoneGenericException e) {
        	if (rs != null) {
	            try {
	            	  rs.close();
	            } catch (SQLException e1) {
	            	
	            }
        	}
        	throw e;
        } 
        	
        catch (Exception e) {
        	if (rs != null) {
        		try {
        			rs.close();
        		} catch (SQLException e1) {

        		}
        	} 
        	String str = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
            str = str.replace("{0}", FunctionName);
            str = str.concat(e.getMessage());
            // Generic failures become -87878 after the recordset is closed; XoneGenericException
            // passes through unchanged.
            throw new XoneGenericException(-87878, str);
        }
    }
    private void ClearCurrentItem(boolean ClearPrevious) {
        ClearCurrentItem(ClearPrevious, false);
    }
    /**
     * Only drops the reference to the current item.
     */
    private void ClearCurrentItem(boolean ClearPrevious, boolean CopyPrevious) 
	{
		m_pCurrentItem = null;
    }
    /**
     * Special collections are emptied entirely, their browse length going back to -1; recordset
     * browses drop the current item and close m_rs. Exceptions are rewrapped as -1009.
     */
    public boolean EndBrowse() throws Exception {
        boolean result;
        result = true;

        try {
            if (m_bIsSpecial) {
                ClearCollection();
            } else {
                ClearCurrentItem(true);
                if (m_rs != null) {
                    m_rs.close();
                    m_rs = null;
                }
            }
        } catch (Exception e) {
            String msg = m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                            "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataCollection::EndBrowse");
            msg = msg.concat(e.getMessage());
            throw new XoneGenericException(-1009, msg);
        }
        return result;
    }
    /**
     * Does nothing and returns true while locked.
     */
    public boolean Clear() {
        return m_bLocked ? true : ClearCollection();
    }
    /**
     * Replaces the contents with every row of the filtered, sorted query. Locked collections are
     * left as they are; special collections run "onprepare" and are marked full. Each row gets a
     * new object created without CreateNew, loaded, added and numbered through MAP_SYS_ORDER from
     * 1, so three rows get 1, 2 and 3. The contents are cleared before the query, so a failure
     * leaves the collection empty or partly filled; generic exceptions become -1006 with the
     * original message.
     */
    public boolean LoadAll() throws Exception {
        boolean result;
        XoneDataObject obj;
        ResultSet rs;
        String str, strCmd;
        long nOrder;
        String FunctionName;
        nOrder = 1;
        rs = null;
        result = true;
        FunctionName = "CXoneDataCollection::LoadAll";
        if (m_bLocked) {
            return true;
        }
        if (m_bIsSpecial) {
            result = PrepareSpecialCollection();
            m_bFull = true;
        } else {
            try {
                m_bFull = false;
                ClearCollection();
                // With check-owner on, an owner object whose id string is "NULL" leaves the
                // collection empty and true is returned.
                if (m_bCheckOwner && m_pOwnerObject != null) {
                    if (m_pOwnerObject.GetObjectIdString(true).equals("NULL")) {
                        return result;
                    }
                }
                str = getAccessString();
                // An empty access string leaves the collection empty and m_bFull false.
                if (!StringUtils.IsEmptyString(str)) {
                    strCmd = "";
                    if (m_bSingleObject) {
                        strCmd = "SELECT * FROM " + str + " rrss";
                    } else {
                        if (!m_bUseRaw) {
                            strCmd = "SELECT * FROM (" + str + ") rrss";
                        }
                    }
                    if (!m_bUseRaw) {
                        strCmd += ApplyFilters(true);
                    } else {
                        strCmd = EmbedFilters(null);
                    }
                    str = PrepareSort(m_strSort);
                    if (!StringUtils.IsEmptyString(str)) {
                        str = " ORDER BY " + str;
                        strCmd += str;
                    }
                    strCmd = getConnection().PrepareSqlString(strCmd);
                    if (m_pOwnerObject != null) {
                        strCmd = m_pOwnerObject.PrepareSqlString(strCmd);
                    }
                    strCmd = EvaluateAllMacros(strCmd, true);
                    if (m_bDebug) {
                        str = "\r\n" + strCmd + "\r\n";
                        m_owner.WriteConsoleString(str);
                    }
                    if (this.getIsDebugging() || getOwnerApp().isDebugMode())
                    {
						Utils.DebugLog("XoneDatabase.log", "LoadAll: " + strCmd);
                    }
                    rs = getConnection().CreateRecordset(strCmd);
                    if (rs == null) {
                        strCmd = m_messages.GetMessage("SYS_MSG_DATASRCFAIL",
                                        "{0} failed. Cannot open data source.");
                        strCmd = strCmd.replace("{0}", FunctionName);
                        throw new XoneGenericException(-2999,
                                        strCmd);
                    }
                    while (rs.next()) {
                        obj = CreateObject(false);
                        if (obj == null) {
                            strCmd = m_messages
                                            .GetMessage(
                                                            "SYS_MSG_COLL_LOADALLFAIL_02",
                                                            "{0} cannot create a new object. CreateObject failed.");
                            strCmd = strCmd.replace("{0}", FunctionName);
                            throw new XoneGenericException(-1005,
                                            strCmd);
                        }
                        if (!obj.Load(rs)) {
                            strCmd = m_messages
                                            .GetMessage(
                                                            "SYS_MSG_COLL_LOADALLFAIL_03",
                                                            "{0} failed. Call to XoneDataObject::Load failed.");
                            strCmd = strCmd.replace("{0}", FunctionName);
                            throw new XoneGenericException(-10051,
                                            strCmd);
                        }
                        strCmd = obj.GetObjectIdString();
                        AddItem(obj);
                        obj.SetPropertyValue("MAP_SYS_ORDER", new Long(
                                nOrder));
                        nOrder += 1;
                    }

                    rs.close();
                    rs = null;

                    m_bFull = true;
                }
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
                throw (new XoneGenericException(-1006,
                        e.getMessage()));
            }
        }
        return result;
    }
    /**
     * Finds the first object matching SearchCriteria within the collection filters. In raw mode
     * the criteria's fields are qualified and the whole condition embedded in the parsed query;
     * otherwise the access string is wrapped and the condition appended. Criteria "NAME='X'" with
     * filter "ACTIVE=1" give "NAME='X' AND ((ACTIVE=1))". Empty criteria return null; every
     * exception becomes -1002 with its message.
     */
    public XoneDataObject FindObject(String SearchCriteria)
            throws XoneGenericException {
        XoneDataObject obj;
        String str, strCmd, strTmp;

        obj = null;

        try {
            if (!StringUtils.IsEmptyString(SearchCriteria)) {
                str = ApplyFilters(false);
                if (!StringUtils.IsEmptyString(str)) {
                    str = " AND (" + str + ")";
                }
                strTmp = PrepareFilter(SearchCriteria);
                str = strTmp + str;
                if (m_bSingleObject) {
                    strCmd = "SELECT * FROM " + getAccessString()
                            + " rrss WHERE " + str;
                } else {
                    if (!m_bUseRaw) {
                        strCmd = "SELECT * FROM (" + getAccessString()
                                + ") rrss WHERE " + str;
                    } else {
                        strCmd = EmbedFilters(str);
                    }
                }
                obj = LookupObject(strCmd, null, IsSqlPrefiltered());
            }
            return obj;

        } catch (Exception e) {
            throw new XoneGenericException(-1002, e
                            .getMessage());
        }
    }
    /**
     * Finds the object by key (memory first, then the database), applies the current follow-rules
     * flag and deletes it, removing it from the collection only after DeleteObject succeeds.
     * Returns false only when DeleteObject fails; a key that finds nothing returns true.
     */
    public boolean DeleteItem(String ObjectKey) throws Exception {
        boolean result;
        XoneDataObject obj;

        result = false;
        obj = get(ObjectKey);

        if (obj != null) {
            obj.setFollowRules(m_bFollowRules);
            if (!obj.DeleteObject()) {
                return result;
            }

            RemoveItem(ObjectKey);
        }
        return true;
    }
    /**
     * Removes the object at a position from all three structures; an out-of-range index removes
     * nothing. Either way the collection stops counting as full and true is returned.
     */
    public boolean RemoveItem(int Index) throws Exception {
        boolean result;
        XoneDataObject obj;
        String str;

        result = true;
        if (Index >= 0 && Index < m_lstOrderedList.size()) {
            obj = m_lstOrderedList.elementAt(Index);
            m_lstOrderedList.removeElement(obj);
            m_lstObjectLru.removeElement(obj);
            str = obj.GetObjectIdString();
            if (!TextUtils.isEmpty(str)) {
                if (m_lstObjectList.containsKey(str)) {
                    m_lstObjectList.remove(str);
                }
            }
        }
        if (m_bIsSpecial) {
            m_nBrowseLength = m_lstOrderedList.size();
        }
        m_bFull = false;
        return result;
    }
    /**
     * Only objects held in the key map can be removed this way; for an unknown key nothing changes
     * except clearing m_bFull.
     */
    private boolean RemoveItem(String ObjectKey) {
        boolean result;
        XoneDataObject obj;

        result = true;
        obj = null;
        if (m_lstObjectList.containsKey(ObjectKey)) {
            obj = m_lstObjectList.get(ObjectKey);
            m_lstObjectList.remove(ObjectKey);
        }
        if (obj != null) {
            m_lstOrderedList.removeElement(obj);
            m_lstObjectLru.removeElement(obj);
        }
        if (m_bIsSpecial) {
            m_nBrowseLength = m_lstOrderedList.size();
        }
        m_bFull = false;
        return result;
    }
    /**
     * A fresh collection over the same XML node, loaded, then given this collection's sort,
     * filter, macros and variables. Held objects, the owner object and link filter changes are not
     * copied. With the same name it shares the owner's property caches. Returns null when Load
     * fails.
     */
    public XoneDataCollection CreateClone() throws Exception {
        XoneDataCollection newColl;

        newColl = new XoneDataCollection(getOwnerApp(), m_xmlNode);
        if (!newColl.Load()) {
            newColl = null;
        } else {
            newColl.setSort(m_strSort);
            newColl.setFilter(m_strFilter);
            CopyMacros(newColl);
            CopyVariables(newColl);
        }
        return newColl;
    }
    private void CopyVariables(XoneDataCollection DestColl) {
        String k;
        Object v;

        Enumeration<String> e = m_lstVariables.keys();
        while (e.hasMoreElements()) {
            k = e.nextElement();
            v = m_lstVariables.get(k);
            DestColl.setVariables(k, v);
        }
    }
    /**
     * Uses setMacro on the destination, so its parsed access string is reset where a copied macro
     * occurs in it.
     */
    public void CopyMacros(XoneDataCollection DestColl) {
        String k;
        String v;

        Enumeration<String> e = m_lstMacros.keys();
        while (e.hasMoreElements()) {
            k = e.nextElement();
            v = (String) m_lstMacros.get(k);
            DestColl.setMacro(k, v);

        }
    }
    /**
     * Clears this collection and adds a clone of each of SourceColl's objects in order, re-owned
     * by this collection; CopyId goes to Clone, null clones are skipped and a null source leaves
     * the collection cleared. A locked collection is not cleared, so the clones are appended.
     * Exceptions become -1011.
     */
    public boolean CopyContents(boolean CopyId, XoneDataCollection SourceColl)
            throws XoneGenericException {
        boolean result;
        XoneDataObject obj, newObj;

        result = true;
        try {
            Clear();
            for (int i = 0; SourceColl != null && i < SourceColl.m_lstOrderedList.size(); i++) {
                obj = SourceColl.m_lstOrderedList.elementAt(i);
                newObj = obj.Clone(CopyId);
                if (newObj != null) {
                    newObj.setOwnerCollection(this);
                    if (!AddItem(newObj)) {
                        return false;
                    }
                }
            }
            return result;
        } catch (Exception e) {
            String msg = m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                            "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataCollection::CopyContents");
            msg = msg.concat(e.getMessage());
            throw new XoneGenericException(-1011, msg);
        }
    }
    /**
     * Name of the Index-th group node of this collection, or null when the index is past the end.
     */
    public String Group(int Index) {
        XmlNode node;
        XmlNodeList nodeList;

        node = null;
        nodeList = GetNodeList("group");
        if (Index < nodeList.count()) {
            node = nodeList.get(Index);
        }
        return node != null ? XmlUtils.GetNodeAttr(node, "name") : null;
    }
    /**
     * "visible" property as "1" or "0": missing or "true" give "1", "false" gives "0", and any
     * other text, such as a formula, is returned as is.
     */
    public String PropVisibility(String FieldName) throws Exception {
        String str;
        str = FieldPropertyValue(FieldName, "visible");
        if (StringUtils.IsEmptyString(str)) {
            str = "1";
        } else if (str.equals("true")) {
            str = "1";
        } else if (str.equals("false")) {
            str = "0";
        }
        return str;
    }
    /**
     * Indexes below m_nPropIdxOffset go to the parent with the same index; the rest address own
     * properties after subtracting the offset, with the list built on demand.
     */
    public String PropertyName(int Index) throws Exception {
        String str;
        XmlNode node;

        str = null;

        if (Index < m_nPropIdxOffset) {
            if (getParentCollection() != null) {
                str = getParentCollection().PropertyName(Index);
            }
        } else {
            if (m_lstProperties.count() == 0) {
                CollectCollProperties();
            }
            node = m_lstProperties.get(Index - m_nPropIdxOffset);
            if (node != null) {
                str = XmlUtils.GetNodeAttr(node, "name");
            }
        }
        return str;
    }
    /**
     * Counts prop nodes selected by AttrName and AttrValue, skipping "redef" nodes, and adds the
     * parent's count recursively.
     */
    public int FieldPropValueCount(String AttrName, String AttrValue)
            throws Exception {
        int __lRet, i;
        String str;
        XmlNodeList nodeList;

        nodeList = GetNodeList("prop", AttrName, AttrValue, true);
        __lRet = 0;

        for (i = 0; i < nodeList.count(); i++) {
            str = XmlUtils.GetNodeAttr(nodeList
                    .get(i), "redef");
            if (StringUtils.IsEmptyString(str)) {
                    __lRet++;
            }
        }

        if (getParentCollection() != null) {
                __lRet += getParentCollection().FieldPropValueCount(AttrName,
                                AttrValue);
        }
        return __lRet;
    }
    /**
     * The id field's type follows the string-key flag ("T" or "N") whatever the XML says; other
     * fields default to "T".
     */
    public String PropType(String FieldName) throws Exception {
        String strType;
        strType = FieldPropertyValue(FieldName, "type");
        if (FieldName.equals(m_strPk)) {
            strType = m_bStringPk ? "T" : "N";
        } else {
            if (StringUtils.IsEmptyString(strType)) {
                strType = "T";
            }
        }
        return strType;
    }
    /**
     * True for MAP_ names with at least one character after the prefix and for fields with a
     * "linkedto" property; lookup errors count as not mapped.
     */
    public boolean IsMappedField(String FieldName) {
        boolean result;
        String strPropVal;
        result = false;
		if (!StringUtils.IsEmptyString(FieldName)) {
			if (FieldName.length() > 4 && FieldName.startsWith("MAP_")) {
					result = true;
			} else {
				strPropVal = null;
				try { // on error resume next
					strPropVal = FieldPropertyValue(FieldName, "linkedto");
				} catch (Exception e) {

				}
				if (!StringUtils.IsEmptyString(strPropVal)) {
					result = true;
				}
			}
		}
        return result;
    }
    /**
     * Deletes every held object in order and then clears the collection; a recordset browse is
     * ended first. The first failed DeleteObject returns false and leaves every object, including
     * those already deleted, in the collection.
     */
    public boolean DeleteAll() throws Exception {
        boolean result;
        XoneDataObject obj;
        result = false;
        if (m_bIsSpecial || EndBrowse()) {
            for (int i = 0; i < m_lstOrderedList.size(); i++) {
                obj = m_lstOrderedList.elementAt(i);
                if (!obj.DeleteObject()) {
                return result;
            }

			}
            result = Clear();
        }
        return result;
    }

    /**
     * Position of the first object equal to Item, or -1.
     */
    public int ObjectIndex(XoneDataObject Item) {
        if (m_lstOrderedList.contains(Item)) {
            for (int i = 0; i < m_lstOrderedList.size(); i++) {
                if (m_lstOrderedList.elementAt(i).equals(Item)) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }
    /**
     * Browses the filtered rows and deletes each through DeleteItem, using the id column read as a
     * string as the key. The first failed delete stops with false. The follow-rules flag goes back
     * to true on completion, on a failed delete and on exceptions; generic exceptions become
     * -10678.
     */
    public boolean BrowseDeleteAll() throws Exception {
        boolean result;
        String strCmd;
        result = false;
        try {
            if (StartBrowse()) {
                ClearCurrentItem(true);
                // The do/while handles the row StartBrowse is already on before calling next.
                if (!m_rs.EOF()) {
                    do {
                        strCmd = m_rs.getString(getIdFieldName());
                        if (!DeleteItem(strCmd)) {
                            m_rs.close();
                            m_rs = null;
                            m_bFollowRules = true;
                            return result;
                        }

                    } while (m_rs.next());
                }
                EndBrowse();
                m_bFollowRules = true;
                result = true;
            }
        } catch (XoneGenericException e) {
            m_bFollowRules = true;
            if (m_rs != null) {
                try {
                    m_rs.close();
                } catch (SQLException e1) {

                }
                m_rs = null;

            }
            throw e;
        } catch (Exception e) {
            m_bFollowRules = true;
            if (m_rs != null) {
                try {
                    m_rs.close();
                } catch (SQLException e1) {

                }
                m_rs = null;
            }
            String msg = m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                            "{0} failed. ");
            msg = msg.replace("{0}", "CXoneDataCollection::BrowseDeleteAll");
            msg = msg.concat(e.getMessage());
            throw new XoneGenericException(-10678, msg);
        }
        return result;
    }
    /**
     * Same deletion with the objects' rules turned off for this run.
     */
    public boolean BrowseDeleteWithNoRules() throws Exception {
        boolean result;
        m_bFollowRules = false;
        result = BrowseDeleteAll();
        return result;
    }
    /**
     * Runs an action from the collection's "coll-actions" node.
     */
    public boolean ExecuteAction(String ActionName) throws Exception {
        return ExecuteCollAction("coll-actions", ActionName);
    }
    /**
     * Looks up the ActionNode child, then its action named ActionName or, with no name, its first
     * action. Only "runscript", the default type, does anything; a missing node or action, or
     * another type, returns true, with a console note in debug mode when something is missing. An
     * empty ActionNode returns false.
     */
    public boolean ExecuteCollAction(String ActionNode, String ActionName)
            throws Exception {
        XmlNode prefix, node;
        boolean result;
        String str;
        result = true;

        if (StringUtils.IsEmptyString(ActionNode)) {
            return false;
        }

        prefix = m_xmlNode.SelectSingleNode(ActionNode);
        if (prefix == null) {
            if (m_bDebug) {
                System.out.println("Colecci\u00f3n '" + this.getName()
                        + "' ExecuteCollAction no encuentra el nodo '"
                        + ActionNode + "'");
            }
        } else {
            if (!StringUtils.IsEmptyString(ActionName)) {
                node = prefix.SelectSingleNode("action", "name",
                        ActionName);
            } else {
                node = prefix.SelectSingleNode("action");
            }
            if (node != null) {
                str = XmlUtils.GetNodeAttr(node, "type");
                if (StringUtils.IsEmptyString(str)) {
                    str = "runscript";
                }
                if (str.equals("runscript")) {
                    result = DoRunScript(node);
                }
            } else {
                if (m_bDebug) {
                    str = ActionName;
                    if (StringUtils.IsEmptyString(ActionName)) {
                        str = "";
                    }
                    System.out.println("Colecci\u00f3n '"
                            + this.getName()
                            + "' ExecuteCollAction no encuentra el nodo action[name='"
                            + str + "']");
                }
            }
        }

        return result;
    }
    /**
     * Loads each "include" file as VBScript into a fresh script context, returning false if one
     * cannot be loaded, then runs each "script" child. An unnamed script runs its own text; a
     * named one runs the collection-level script node of that name and is passed over when that
     * node does not exist. Language defaults to VBScript and the function name is generated from
     * the action node. The first failing script returns false.
     */
    private boolean DoRunScript(XmlNode Node) throws Exception {
        XmlNodeList scripts, includes;
        XmlNode xs;
        ScriptContext ctx;
        String str, strScript, strLang, strScriptName, strFilename;
        VbsScript script;
        ctx = new ScriptContext(this);
        includes = Node.SelectNodes("include");
        for (int i = 0; i < includes.count(); i++) 
		{
			strFilename = includes.get(i).getAttrValue("file");

			if (!StringUtils.IsEmptyString(strFilename)) 
			{
				script = getOwnerApp().LoadIncludeFile(strFilename, null, "vbscript");
				if (script == null)
				{
					return false;
				}
				ctx.getLocalIncludes().addElement(script);
			}
		}

        scripts = Node.SelectNodes("script");

        for (int i = 0; i < scripts.count(); i++) {
            xs = scripts.get(i);
            str = XmlUtils.GetNodeAttr(xs, "name");
            // The assignment inside the condition swaps xs for the collection's script node when
            // the child carries a name.
            if (StringUtils.IsEmptyString(str)
                    || (xs = m_xmlNode.SelectSingleNode("script",
                    "name", str)) != null) {
                strLang = XmlUtils.GetNodeAttr(xs, "language");
                if (StringUtils.IsEmptyString(strLang)) {
                    strLang = "VBScript";
                }
                strScript = xs.getText();
                strScriptName = getOwnerApp().GenerateFunctionName(Node);
                if (!m_owner.RunScript(strScriptName, strLang, strScript, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }
    public boolean ExecuteCollAction(String Prefix) throws Exception {
    	return ExecuteCollAction(Prefix, null);
    }
    public void Lock() {
        m_bLocked = true;
    }
    public void Unlock() {
        m_bLocked = false;
    }
    /**
     * Runs the named node on every object. With LoadAll, all rows are loaded and each object runs
     * it, stopping with false at the first failure; an empty collection gives true. Otherwise the
     * rows are browsed; since MoveNext returns true when it passes the last row, the loop normally
     * ends at the null current item and returns EndBrowse's result. A missing name throws -7788.
     */
    public boolean ExecuteNode(String NodeName, boolean LoadAll) throws Exception {
        boolean result;
        XoneDataObject obj;
        result = false;
        if (StringUtils.IsEmptyString(NodeName))
            throw new XoneGenericException(-7788, m_messages.GetMessage("SYS_MSG_COLL_EXECUTENODEFAIL", "CXoneDataCollection::ExecuteNode failed. Missing node name."));
        if (LoadAll) {
            if (LoadAll()) {
                int n = (int)getCount();
                if (n == 0)
                    result = true;
                else {
                    for (int i = 0; i < n; i++) {
                        obj = get(i);
                        if (!obj.ExecuteNode(NodeName))
                                return result;
                    }
                    result = true;
                }
            }
        }
        else {
            if (StartBrowse()) {
                do {
                    if (getCurrentItem() == null)
                        return EndBrowse();
                    if (!getCurrentItem().ExecuteNode(NodeName)) 
                        return result;
                } while (MoveNext());
                
                EndBrowse();
            }
        }
        return result;
    }

    /**
     * Qualifies against the collection's own parsed access string.
     */
    public String PrepareFilter(String Filter) throws Exception {
        return PrepareFilter(Filter, null);
    }
    /**
     * Raw mode only: walks the filter character by character and qualifies each field name outside
     * quotes, leaving AND, OR, NOT, IN, IS and BETWEEN alone. Quotes toggle literal mode;
     * operators, parentheses, commas and spaces end a field. For "SELECT * FROM CLIENTS c" with
     * NAME and AGE defined, "NAME='Ann' AND AGE>3" becomes "c.NAME='Ann' AND c.AGE>3". Tokens that
     * are not defined fields come back unchanged from QualifyField.
     */
    public String PrepareFilter(String Filter, SqlParser Subquery)
            throws Exception {
        char c;
        String str, strField;
        int i, nCount;

        strField = "";
        StringBuilder strOut = new StringBuilder();
        StringBuilder strTmp = new StringBuilder();

        if (StringUtils.IsEmptyString(Filter)) {
            return Filter;
        }

        if (!m_bUseRaw) {
            return Filter;
        }

        nCount = Filter.length();
        boolean bIsTextToken = false;
        boolean bFieldComplete = bIsTextToken;
        boolean bIsField = bIsTextToken;

        for (i = 0; i < nCount; i++) {
            c = Filter.charAt(i);

            switch (c) {
                // A quote ends any field being read and toggles literal mode, so text inside
                // quotes is copied verbatim.
                case '\'': {
                    if (!StringUtils.IsEmptyString(strField)) {
                        strOut.append(strField);
                        strField = "";
                        bFieldComplete = bIsField = false;
                    }
                    if (bIsTextToken) {
                        bIsTextToken = false;
                    } else {
                        bIsTextToken = true;
                    }
                    strOut.append(c);
                    break;
                }

                case '<':
                case '>':
                case '=':
                case '(':
                case ')':
                case ',':
                case ' ': {
                    // Collects the closing operator characters and following spaces into strTmp,
                    // e.g. ">" or " ", then steps back one so the loop's increment lands on the
                    // next unread character.
                    if (bIsField && !bIsTextToken) {
                        strTmp = new StringBuilder();
                        while (i < nCount && Filter.charAt(i) != ' ') {
                            if (!IsClosingToken(Filter.charAt(i))) {
                                break;
                            }
                            strTmp.append(Filter.charAt(i));
                            i++;
                        }
                        while (i < nCount && Filter.charAt(i) == ' ') {
                            strTmp.append(Filter.charAt(i));
                            i++;
                        }
                        bIsField = false;
                        bFieldComplete = true;
                        i--;
                    } else {
                        strOut.append(c);
                    }
                    break;
                }

                // The first character of a field is read twice: this branch only opens the field
                // and steps back so the next pass appends it.
                default: {
                    if (bIsField) {
                        strField = strField + c;
                    } else {
                        if (bIsTextToken) {
                            strOut.append(c);
                        } else {
                            bIsField = true;
                            i--;
                        }
                    }
                    break;
                }
            }
            // Keywords are copied as typed; other tokens go through QualifyField, then the
            // delimiter text follows.
            if (bFieldComplete) {
                str = strField.toLowerCase();
                if (!str.equals("is") && !str.equals("and")
                        && !str.equals("or") && !str.equals("in")
                        && !str.equals("between")
                        && !str.equals("not")) {
                    strField = QualifyField(strField, Subquery);
                }
                strOut.append(strField);
                strOut.append(strTmp);
                strField = "";
                bIsField = false;
                bFieldComplete = false;
            }
        }

        strOut.append(strField);
        Filter = strOut.toString();
        return Filter;
    }
    /**
     * Characters that may follow a field name: "=", ")", ">", "<" and space.
     */
    private boolean IsClosingToken(char Token) {
        return Token == '=' || Token == ')' || Token == '=' || Token == '>'
                || Token == '<' || Token == ' ';
    }
    /**
     * Empties the key map, ordered list and recency list and marks the collection not full;
     * special collections also lose their browse length. Errors are swallowed, printed in debug
     * mode, a reentrant call does nothing, and true is always returned.
     */
    private boolean ClearCollection() {
        if (!m_bIsClearing) {
            try { // on error resume next
                m_bIsClearing = true;
                m_lstObjectList.clear();
                m_lstOrderedList.removeAllElements();
                m_lstObjectLru.removeAllElements();
                m_bIsClearing = false;
                m_bFull = false;
                if (m_bIsSpecial) {
                    m_nBrowseLength = -1;
                }
            } catch (Exception e) {
                if (m_bDebug) {
                    m_owner.WriteConsoleString(e.getMessage());
                    System.out.println(e.getMessage());
                }
            }
        }
        return true;
    }
    /**
     * Sets the current item for the browse position. Special collections take it from
     * m_lstOrderedList, computing the length when unknown. Recordset browses clear it at the end
     * of the rows, otherwise create an object and load the row, or with deferred loading reuse the
     * existing current item and only flag it as current. The item's MAP_SYS_ORDER gets
     * m_nBrowseOrder. Returns true also when no item results; false only when loading the row
     * fails.
     */
    private boolean LoadCurrentItem() throws Exception {
        XoneDataObject obj;
        boolean bClear, bReturn, result;
        String FunctionName = "CXoneDataCollection::LoadCurrentItem";
        result = true;
        obj = null;
        bClear = true;
        try {
            bReturn = false;
            if (m_bIsSpecial) {
                m_pCurrentItem = null;
                if (m_nBrowseLength < 0) {
                    m_nBrowseLength = m_lstOrderedList.size();
                }
                if (m_nBrowseLength == 0) return result;
                if (m_nCurrentIndex < 0) return result;
                m_pCurrentItem = get((int)(m_nCurrentIndex));
            } else {
                // With deferred loading the first row creates the object and every later row
                // reuses that same instance.
                if (m_pCurrentItem != null && m_bDeferredLoad) {
                    bClear = false;
                }
                if (m_rs == null) {
                    bReturn = true;
                    bClear = bReturn;
                }
                else 
                    if (m_rs.EOF()) {
                        bReturn = true;
                        bClear = bReturn;
                }

                if (bClear) {
                    ClearCurrentItem(true, true);
                }
                if (!bReturn) {
                    if (!bClear) {
                        obj = m_pCurrentItem;
                    }
                    if (obj == null) {
                        obj = CreateObject(false);
                        if (obj == null) {
                            String msg = m_messages.GetMessage(
                                    "SYS_MSG_COLL_LOADCURRITEMFAIL_01",
                                            "{0} failed. Cannot create new object from collection '{1}'");
                            msg = msg.replace("{0}", FunctionName);
                            msg = msg.replace("{1}", m_strName);
                            throw new XoneGenericException(-1818, msg);
                        }
                    }
                    if (!m_bDeferredLoad) {
                        if (!obj.Load(m_rs)) {
                            return false;
                        }
                    } else {
                        obj.setIsCurrentItem(true);
                    }
                    m_pCurrentItem = obj;
                    obj.SetPropertyValue("MAP_SYS_ORDER", new Long(m_nBrowseOrder));
                }
            }
        } catch (XoneGenericException e) {
        	throw e;
        } catch (Exception e) {
            String msg = m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                            "{0} failed. ");
            msg = msg.replace("{0}", FunctionName);
            msg = msg.concat(e.getMessage());
            throw new XoneGenericException(-10089, msg);
        }
        return result;
    }
    /**
     * False when there is no "onprepare" node; otherwise the result of running its first action.
     */
    private boolean PrepareSpecialCollection() throws Exception {
        XmlNode node;
        boolean result;
        result = false;
        node = m_xmlNode.SelectSingleNode("onprepare");
        if (node == null) {
            return result;
        }
        return ExecuteCollAction("onprepare");
    }
    /**
     * Row id from the connection for the fixed object name.
     */
    public String GenerateRowId() {
        return getConnection().GenerateRowId(this.getFixedObjectName());
    }
    /**
     * Adds a held object to the key map once its id string is no longer "NULL", e.g. after AddItem
     * kept it out of the map; objects not in the ordered list are ignored.
     */
    public void RegisterObjectKey(XoneDataObject Item) throws Exception {
        String str;
        if (m_lstOrderedList.contains(Item)) {
            str = Item.GetObjectIdString(true);
            if (!str.equals("NULL")) {
                m_lstObjectList.put(str, Item);
            }
        }
    }
    public boolean IsUniqueRowId(String RowId) throws Exception {
        try {
            return getConnection().isUniqueRowID(getFixedObjectName(), RowId);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Saves in order and stops with false at the first failed save; objects saved before it stay
     * saved.
     */
    public boolean SaveAll() throws Exception {
        boolean result;
        XoneDataObject obj;
        for (int i = 0; i < this.m_lstOrderedList.size(); i++) {
            obj = m_lstOrderedList.elementAt(i);
            if (!obj.Save()) {
                result = false;
                return result;
            }
        }
        return true;
    }
    /**
     * Reads a field of the current recordset row directly, typed through PropType and
     * getTypeFromXml; null when not browsing or on any error.
     */
    public Object GetCurrentItemValue(String FieldName) {
        Object o;
        o = null;
        if (m_rs != null) {
            try { // on error resume next
                // An indexed collection's recordset names the field's column "##<index>", as Load resolves it
                String strIndex = m_bisIndexed ? FieldPropertyValue(FieldName, "index") : null;
                o = m_rs.getValue(StringUtils.IsEmptyString(strIndex) ? FieldName : "##" + strIndex, getTypeFromXml(PropType(FieldName)));
            } catch (Exception e) {
            }
        }
        return o;
    }
    /**
     * Maps a property type to the type code for ResultSet.getValue by its first letter: "T" gives
     * 1, "N" and "NC" give 0, any other "N..." such as "N2" gives 2, "Z" gives 0, anything else 1.
     * Requires a non-empty string.
     */
    public int getTypeFromXml(String TypeName) {
        int typeVariant;
        typeVariant = 0;
        switch (TypeName.charAt(0)) {
            case 'T':
                // TEXT
                typeVariant = 1;
                break;

            case 'N':
                if (TypeName.length() == 1) // numeric
                {
                    typeVariant = 0;
                } else if (TypeName.equals("NC")) {
                    typeVariant = 0;
                } else {
                    typeVariant = 2;
                }
                break;

            case 'Z':
                typeVariant = 0;
                break;

            default:
                typeVariant = 1;
                break;
        }

        return typeVariant;
    }
    /**
     * Builds the command that reloads one object, with "##ID##" left for the caller to replace.
     * For table CLIENTS and field ID: "SELECT * FROM CLIENTS rrss WHERE rrss.ID=##ID##". In raw
     * mode the qualified condition alone is embedded, without the collection filters.
     */
    public String GenerateRefreshSql(String FieldName) throws Exception {
        String strTmp;

        if (m_bSingleObject) {
            strTmp = "SELECT * FROM " + getAccessString()
                    + " rrss WHERE rrss." + FieldName + "="
                    + "##ID##";
        } else {
            if (m_bUseRaw) {
                strTmp = QualifyField(FieldName) + "="
                        + "##ID##";

                strTmp = EmbedFilters(strTmp);
            } else {
                strTmp = "SELECT * FROM (" + getAccessString()
                        + ") rrss WHERE " + FieldName + "="
                        + "##ID##";
            }
        }
        return strTmp;
    }
    /**
     * Display name of the group a field belongs to. The prop or button is searched here and up the
     * inheritance chain, then its "group" id is looked up the same way; the title comes from the
     * platform child, the group's title or its name. "General" is returned when the field, its
     * group attribute or the group node is missing.
     */
    public String PropetyGroup(String FieldName) throws Exception {
        String strProp;
        String strGroup = "General";
        XoneDataCollection coll;
        XmlNode node, platNode;
        coll = this;

        do {
            node = coll.GetNode("prop", "name", FieldName);
            if (node != null) {
                break;
            }
            node = coll.GetNode("button", "name", FieldName);
            if (node != null) {
                break;
            }
            coll = coll.getParentCollection();

        } while (coll != null);

        if (node != null) {
            strProp = XmlUtils.GetNodeAttr(node, "group");
            if (!StringUtils.IsEmptyString(strProp)) {
                coll = this;
                do {
                    node = coll.GetNode("group", "id", strProp);
                    if (node != null) {
                        break;
                    }
                    coll = coll.getParentCollection();

                } while (coll != null);
                if (node == null) {
                    return strGroup;
                }

                strProp = getOwnerApp().getPlatform();
                if (!StringUtils.IsEmptyString(strProp)) {
                    platNode = node.SelectSingleNode("platform", "name",
                            strProp);
                } else {
                    platNode = null;
                }
                strProp = "";
                if (platNode != null) {
                    strProp = XmlUtils.GetNodeAttr(platNode, "title");
                }
                if (StringUtils.IsEmptyString(strProp)) {
                    strProp = XmlUtils.GetNodeAttr(node, "title");
                }
                if (StringUtils.IsEmptyString(strProp)) {
                    strProp = XmlUtils.GetNodeAttr(node, "name");
                }
                strGroup = strProp;
            }
        }
        return strGroup;
    }
    /**
     * Display title: "title" or "caption" properties, which FieldPropertyValue also inherits, win.
     * Otherwise the node is found here or in an ancestor and its platform title or caption, own
     * title or caption, or text is used. With none of these a button gets an empty title and any
     * other field its own name. A field with no node at all returns its name.
     */
    public String PropertyTitle(String FieldName) throws Exception {
        String str, strProp;
        XoneDataCollection coll;
        XmlNode node, platNode;

        platNode = null;
        strProp = FieldPropertyValue(FieldName, "title");
        if (!StringUtils.IsEmptyString(strProp)) {
            FieldName = strProp;
        } else {
            strProp = FieldPropertyValue(FieldName, "caption");
            if (!StringUtils.IsEmptyString(strProp)) {
                FieldName = strProp;
            } else {
                coll = this;
                do {
                    node = coll.GetNode("prop", "name", FieldName);
                    if (node != null) {
                        break;
                    }
                    node = coll.GetNode("button", "name", FieldName);
                    if (node != null) {
                        break;
                    }
                    coll = coll.getParentCollection();
                } while (coll != null);

                if (node != null) {
                    str = getOwnerApp().getPlatform();
                    if (!StringUtils.IsEmptyString(str)) {
                        platNode = node.SelectSingleNode("platform", "name",
                                str);
                    }

                    str = "";
                    if (platNode != null) {
                        str = XmlUtils.GetNodeAttr(platNode, "title");
                        if (StringUtils.IsEmptyString(str)) {
                            str = platNode.getAttrValue("caption");
                        }
                    }
                    if (StringUtils.IsEmptyString(str)) {
                        str = XmlUtils.GetNodeAttr(node, "title");
                        if (StringUtils.IsEmptyString(str)) {
                            str = node.getAttrValue("caption");
                            if (StringUtils.IsEmptyString(str)) {
                                str = node.getText();
                            }
                            if (StringUtils.IsEmptyString(str)) {
                                boolean bButton = false;
                                if (node.getName().equals("button")) {
                                    bButton = true;
                                } else {
                                    strProp = node
                                            .getAttrValue("type");
                                    if (!StringUtils.IsEmptyString(strProp)) {
                                        if (strProp.equals("B")) {
                                            bButton = true;
                                        }
                                    }
                                }
                                if (!bButton) {
                                    str = FieldName;
                                }
                            }
                        }
                    }
                    FieldName = str;
                }
                return FieldName;
            }
        }
        return FieldName;
    }
    /**
     * Null-safe single-node lookup by attribute value.
     */
    public XmlNode GetNode(String NodeName, String AttrName, String AttrValue) {
        if (m_xmlNode == null) {
            return null;
        }
        return m_xmlNode.SelectSingleNode(NodeName, AttrName, AttrValue);
    }
    /**
     * Prepares an ORDER BY list: items starting with "%", "$" or "#" are dropped, and in raw,
     * non-union mode every name other than ASC and DESC is qualified. With "SELECT * FROM CLIENTS
     * c", "NAME, $X, AGE DESC" becomes "NAME,  AGE DESC" and then "c.NAME, c.AGE DESC".
     */
    private String PrepareSort(String Sort) throws Exception {
        char c;
        int i, k, len;
        String strIn;
        String strOut, strField, str, strTmp, str1;
        boolean bIsField, bFieldComplete;

        bIsField = false;
        if (StringUtils.IsEmptyString(Sort)) {
            return Sort;
        }

        strIn = Sort.trim();
        if (StringUtils.IsEmptyString(strIn)) {
            return strIn;
        }

        // Drop sort items that start with a macro marker (%, $ or #)
        for (i = 0, len = strIn.length(); i < len; i++) {
            str = strIn.substring(i, i + 1);
            if (str.equals("%") || str.equals("$") || str.equals("#")) {
                // Cuts from the marker through the next comma, plus a comma directly before the
                // marker, then rescans from the start; with no comma after it the rest of the list
                // is cut off.
                k = strIn.indexOf(",", i);
                if (k == -1) {
                    if (i > 0) {
                        if (strIn.substring(i - 1, i).equals(",")) {
                            strIn = strIn.substring(0, i - 1);
                        } else {
                            strIn = strIn.substring(0, i);
                        }
                        return strIn;
                    } else {
                        return "";
                    }
                } else {
                    if (i > 0) {
                        if (strIn.substring(i - 1, i).equals(",")) {
                            str = strIn.substring(0, i - 1);
                        } else {
                            str = strIn.substring(0, i);
                        }
                    } else {
                        str = "";
                    }
                    str1 = strIn.substring(k + 1);
                    strIn = str + str1;
                    len = strIn.length();
                    i = -1;
                }
            }
        }
        strIn = strIn.trim();
        if (StringUtils.IsEmptyString(strIn)) {
            return strIn;
        }

        // Unions and non-raw queries take the list without qualification.
        if (!m_bUseRaw || IsUnionQuery()) {
            return strIn;
        }

        strField = "";
        strOut = strField;
        bFieldComplete = false;
        strTmp = "";

        for (i = 0, len = strIn.length(); i < len; i++) {
            c = strIn.charAt(i);

            switch (c) {
                case ',':
                case ' ': {
                    // Gathers the delimiter and any following spaces into strTmp; doubled commas
                    // and spaces are collapsed when the field is emitted, so ",, " becomes ", ".
                    if (bIsField) {
                        strTmp = strIn.substring(i, i + 1);
                        while (i < len) {
                            if (!strIn.substring(i + 1, i + 2).equals(
                                    " ")) {
                                break;
                            }
                            strTmp += strIn.substring(i, i + 1);
                            i++;
                        }

                        bFieldComplete = true;
                        bIsField = false;
                    } else {
                        strOut += c;
                    }
                    break;
                }

                default: {
                    if (bIsField) {
                        strField = strField + c;
                    } else {
                        bIsField = true;
                        i--;
                    }
                    break;
                }

            }
            if (bFieldComplete) {
                str = strField.toLowerCase();
                if (!str.equals("asc") && !str.equals("desc")) {
                    strField = QualifyField(strField);
                }

                if (strTmp.indexOf("  ") != -1) {
                    strTmp = StringUtils.Replace(strTmp, "  ", " ");
                }

                if (strTmp.indexOf(",,") != -1) {
                    strTmp = StringUtils.Replace(strTmp, ",,", ",");
                }
                strOut += strField + strTmp;

                strField = "";
                strTmp = "";
                bFieldComplete = false;
            }
        }
        // Flushes the last item, which has no delimiter after it.
        if (bFieldComplete || !StringUtils.IsEmptyString(strField)) {
            str = strField.toLowerCase();
            if (!str.equals("asc") && !str.equals("desc")) {
                strField = QualifyField(strField);
            }
            strOut += strField + strTmp;
        }
        return strOut;
    }
    /**
     * Embeds into the collection's parsed access string.
     */
    public String EmbedFilters(String Filter) throws Exception {
        return EmbedFilters(null, Filter);
    }
    /**
     * Adds a condition to the parsed query and regenerates the SQL. An empty Filter means the
     * collection filters from ApplyFilters; a non-empty Filter is used instead of them. "SELECT *
     * FROM T WHERE A=1" with "B=2" gets the WHERE "(A=1) AND B=2". UNION members each get the
     * condition in their WHERE, grouped queries in HAVING. The sentence is copied first so the
     * cached parse stays intact. Throws -1278 when parsing fails and -1279 when copying fails.
     */
    public String EmbedFilters(SqlParser Sentence, String Filter)
            throws Exception {
        SqlParser output;
        String strFilter, strWhere, strPrevFilter;
        SqlParser uq;
        boolean bGroup = false;
        String FunctionName = "CXoneDataCollection::EmbedFilters";
        SqlParser sentence = Sentence;
        String strResult;
        if (StringUtils.IsEmptyString(Filter)) {
            strFilter = ApplyFilters(false);
        } else {
            strFilter = Filter;
        }

        if (sentence == null) {
            if (m_parsedAccessString == null && !ParseAccessString()) {
                String msg = m_messages
                        .GetMessage(
                                "SYS_MSG_COLL_SQLPARSEERROR_01",
                                "{0} failed. Cannot parse SQL sentence for collection '{1}'");
                msg = msg.replace("{0}", FunctionName);
                msg = msg.replace("{1}", m_strName);
                throw new XoneGenericException(-1278, msg);
            } else {
                sentence = m_parsedAccessString;
            }
        }
        // With no condition the sentence is regenerated unchanged.
        if (StringUtils.IsEmptyString(strFilter)) {
            strResult = sentence.RegenerateSql();
        } else {
            output = new SqlParser(sentence);
            if (!output.CopyData(sentence)) {
                String msg = m_messages
                        .GetMessage(
                                "SYS_MSG_COLL_EMBEDFILTERFAIL",
                                "{0} failed. Error embedding filters in collection '{1}'");
                msg = msg.replace("{0}", FunctionName);
                msg = msg.replace("{1}", m_strName);
                throw new XoneGenericException(-1279, msg);
            }
            if (output.getIsUnionQuery()) {
                for (int i = 0; i < output.getUnionQueries().size(); i++) {
                    uq = output.getUnionQueries().elementAt(i);
                    if (!StringUtils.IsEmptyString(uq.GetWhereSentence())) {
                        strWhere = "(" + uq.GetWhereSentence() + ") AND " + strFilter;
                    } else {
                        strWhere = strFilter;
                    }

                    uq.SetWhereSentence(strWhere);
                }
            } else {
                // Grouped queries take the filter in the HAVING clause
                if (!TextUtils.isEmpty(output.getGroupBySentence())) {
                    bGroup = true;
                }

                if (bGroup) {
                    strPrevFilter = output.getHavingSentence();
                } else {
                    strPrevFilter = output.GetWhereSentence();
                }

                if (!StringUtils.IsEmptyString(strPrevFilter)) {
                    strWhere = "(" + strPrevFilter + ") AND " + strFilter;
                } else {
                    strWhere = strFilter;
                }

                // The clause not used is set to an empty string.
                if (bGroup) {
                    output.setHavingSentence(strWhere);
                    output.SetWhereSentence("");
                } else {
                    output.SetWhereSentence(strWhere);
                    output.setHavingSentence("");
                }
            }

            strResult = output.RegenerateSql();
        }
        return strResult;
    }
    private String ApplyFilters(boolean IncludeWhere) throws Exception {

        return ApplyFilters(IncludeWhere, null);
    }
    /**
     * Builds "(link filter) AND (filter)", each part qualified by PrepareFilter, optionally
     * wrapped as " WHERE (...) ", then expands collection markers, date macros and all macros
     * including the lookup macro, and lets the owner object, or else this collection, prepare it.
     * Outside raw mode, link "CLIENT=##ID##", filter "ACTIVE=1" and an owner with id 17 give "
     * WHERE ((CLIENT=17) AND (ACTIVE=1)) ". Returns "" when neither filter is set.
     */
    private String ApplyFilters(boolean IncludeWhere, SqlParser Subquery)
            throws Exception {
        String str, strTmp;
        str = "";

        if (!StringUtils.IsEmptyString(m_strLinkFilter)) {
            // Only the filter, not the link filter, is qualified against Subquery.
            strTmp = PrepareFilter(m_strLinkFilter);
            str = "(" + strTmp + ")";
        }

        if (!StringUtils.IsEmptyString(m_strFilter)) {
            if (!StringUtils.IsEmptyString(str)) {
                str += " AND ";
            }

            strTmp = PrepareFilter(m_strFilter, Subquery);

            strTmp = "(" + strTmp + ")";
            str += strTmp;
        }

        if (!StringUtils.IsEmptyString(str)) {
            if (IncludeWhere) {
                str = " WHERE (" + str + ") ";
            }
        }

        if (!StringUtils.IsEmptyString(str)) {
            str = DevelopCollFilters(str);

            str = DevelopFilterMacros(str);

            str = EvaluateAllMacros(str, true);
            if (m_pOwnerObject != null) {
                str = m_pOwnerObject.PrepareSqlString(str);
            } else {
                str = PrepareSqlString(str);
            }

            // Markers still left get a final pass through the macros of the owner object's own
            // collection.
            if (str.indexOf("##") != -1) {
                if (m_pOwnerObject != null) {
                    str = m_pOwnerObject.getOwnerCollection().EvaluateAllMacros(str, true);
                }
            }

        }
        return str;
    }
    /**
     * Date markers: ##NOW_TIME## gets the current date and time, ##NOW_NOTIME## and ##NOW## the
     * current date at midnight. The calendar is read once and the time value is substituted before
     * the time is zeroed, so both come from the same instant.
     */
    private String DevelopFilterMacros(String Sentence) {
        String strSrcFilter, strTmp;
        Calendar dt;

        if (!StringUtils.IsEmptyString(Sentence)) {
            strSrcFilter = Sentence;
            if (strSrcFilter.indexOf("##") != -1) {
                if (strSrcFilter.indexOf("##NOW") != -1) {
                    dt = Calendar.getInstance();
                    if (strSrcFilter.indexOf("##NOW_TIME##") != -1) {
                        strTmp = DevelopObjectValue(dt);
                        strSrcFilter = StringUtils.Replace(strSrcFilter,
                                "##NOW_TIME##", strTmp);
                    }
                    if (strSrcFilter.indexOf("##NOW") != -1) {
                        ObjUtils.ZeroCalendarTime(dt);
                        strTmp = DevelopObjectValue(dt);
                        if (strSrcFilter.indexOf("##NOW_NOTIME##") != -1) {
                            strSrcFilter = StringUtils.Replace(strSrcFilter,
                                    "##NOW_NOTIME##", strTmp);
                        }

                        if (strSrcFilter.indexOf("##NOW##") != -1) {
                            strSrcFilter = StringUtils.Replace(strSrcFilter,
                                    "##NOW##", strTmp);
                        }
                    }
                }
            }
            Sentence = strSrcFilter;
        }
        return Sentence;
    }
    /**
     * Replaces "=##ENTID##"-style markers using the current company; without one they stay.
     * ##ENTID## takes the company id; ##ENTIDCOLL## and ##ENTIDLEVEL## the owner's list ("5" gives
     * "=5", "1,2" gives " IN (1,2) ", none the company id); ##ENTIDOWNER## one id; ##USERIDCOLL##
     * an IN list or " IS NULL"; ##USERID## the company's current user, " IS NULL" for 0. Then
     * ##MID##, ##ID## from the owner object, and ##BIT## operators.
     */
    private String DevelopCollFilters(String Sentence) throws Exception {
        XoneDataObject ent;
        String strColl, strUserIDColl, strFilter, str, strTmp;
        long n;

        if (Sentence.indexOf("##") == -1) {
            return Sentence;
        }

        strFilter = Sentence;
        if (strFilter.indexOf("##ENTID##") != -1
                || strFilter.indexOf("##ENTIDCOLL##") != -1
                || strFilter.indexOf("##USERID##") != -1
                || strFilter.indexOf("##USERIDCOLL##") != -1
                || strFilter.indexOf("##ENTIDLEVEL##") != -1
                || strFilter.indexOf("##ENTIDOWNER##") != -1) {
            ent = m_owner.getCurrentCompany();
            if (ent != null) {
                str = "=" + ent.GetObjectIdString(true);

                if (!StringUtils.IsEmptyString(m_owner.getIdColl())) {
                    strTmp = m_owner.getIdColl();
                    if (strTmp.indexOf(',') == -1
                            && strTmp.indexOf(' ') == -1) {
                        strColl = "=" + strTmp;
                    } else {
                        strColl = " IN (" + strTmp + ") ";
                    }
                } else {
                    strColl = str;
                }

                if (!StringUtils.IsEmptyString(m_owner.getUserIdColl())) {
                    strUserIDColl = " IN (" + m_owner.getUserIdColl()
                            + ")";
                } else {
                    strUserIDColl = " IS NULL";
                }

                strFilter = StringUtils.Replace(strFilter, "=##ENTID##", str);
                strFilter = StringUtils.Replace(strFilter, "=##ENTIDCOLL##", strColl);
                strFilter = StringUtils.Replace(strFilter, "=##USERIDCOLL##", strUserIDColl);

                if (strFilter.indexOf("##ENTIDLEVEL##") != -1) {
                    if (!StringUtils.IsEmptyString(m_owner.getEntIdLevel())) {
                        strTmp = m_owner.getEntIdLevel();
                        if (strTmp.indexOf(',') == -1 && strTmp.indexOf(' ') == -1) {
                            strColl = "=" + strTmp;
                        } else {
                            strColl = " IN (" + strTmp + ") ";
                        }
                    } else {
                        strColl = str;
                    }
                    strFilter = StringUtils.Replace(strFilter, "=##ENTIDLEVEL##", strColl);
                }

                if (strFilter.indexOf("##ENTIDOWNER##") != -1) {
                    strTmp = m_owner.getEntIdOwner();
                    if (!StringUtils.IsEmptyString(strTmp)) {
                        strColl = "=" + strTmp;
                    } else {
                        strColl = str;
                    }

                    strFilter = StringUtils.Replace(strFilter, "=##ENTIDOWNER##", strColl);
                }

                // Double quotes become single quotes, but only when a company marker was present
                // and a company exists.
                strFilter = StringUtils.Replace(strFilter, "\"", "'");

                n = NumberUtils.SafeToLong(ent.GetRawPropertyValue("MAP_IDCURRENTUSER"));
                if (n == 0) {
                    str = " IS NULL";
                } else {
                    str = "=" + n;
                }

                strFilter = StringUtils.Replace(strFilter, "=##USERID##", str);
            }
        }

        // Replaced only while the connection replicates; the id is quoted as text.
        if (strFilter.indexOf("##MID##") != -1) {
            if (m_connection.getIsReplicating()) {
                str = String.valueOf(m_connection.getMID());
                str = "'" + str + "'";

                strFilter = StringUtils.Replace(strFilter, "##MID##", str);
            }
        }

        // An owner object without an id turns "=##ID##" into " IS NULL", e.g. "PARENT=##ID##" into
        // "PARENT IS NULL".
        if (strFilter.indexOf("##ID##") != -1 && m_pOwnerObject != null) {
            str = m_pOwnerObject.GetObjectIdString(true);
            strFilter = StringUtils.Replace(strFilter, "=##ID##", str.equals("NULL") ? " IS NULL" : "=" + str);
        }

        strFilter = m_connection.ReplaceCustomOper(this, strFilter, "##BIT##");

        return strFilter;
    }
    public boolean getIsBrowsing() {
        return m_rs != null;
    }
    /**
     * Null-safe variant; the one- and three-argument forms below require the node.
     */
    public XmlNodeList GetNodeList(String NodeName, String AttrName,
            String AttrValue, boolean Exist) {
    	if (m_xmlNode == null)
            return null;
    	return m_xmlNode.SelectNodes(NodeName, AttrName, AttrValue, Exist);
    }
    public XmlNodeList GetNodeList(String NodeName) {
        return m_xmlNode.SelectNodes(NodeName);
    }
    public XmlNodeList GetNodeList(String NodeName, String AttrName,
            String AttrValue) {
        return m_xmlNode.SelectNodes(NodeName, AttrName, AttrValue);
    }

    /**
     * Collection-level attribute: the current platform's child overrides the node's own value,
     * then stylesheet rules for "coll.<class>", ".<class>" or "coll" apply. Found values are
     * cached under the bare attribute name and misses are recorded as undefined, so a missing
     * attribute is looked up once and afterwards returns "". The parent collection is never
     * consulted, and a miss gives "" rather than null.
     */
    public String CollPropertyValue(String AttrName) {
        String str, strPlatform, strTmp, strClass;
        XoneCssRule css;
        XmlNode nd;
        str = "";

        Set<String> ncache = m_owner.GetCollPropUndefinedValues(m_strName);
        if (ncache.contains(AttrName)) {
            return str;
        }

        Hashtable<String, String> cache = m_owner
                .GetCollPropValueCache(m_strName);
        if (cache.containsKey(AttrName)) {
            str = cache.get(AttrName);
            return str;
        }

        strPlatform = m_owner.getPlatform();
        if (!StringUtils.IsEmptyString(strPlatform)) {
            nd = m_xmlNode.SelectSingleNode("platform", "name", strPlatform);
            if (nd != null) {
                str = nd.getAttrValue(AttrName);
            }
        }

        if (StringUtils.IsEmptyString(str)) {
            str = XmlUtils.GetNodeAttr(m_xmlNode, AttrName);
        }

        if (StringUtils.IsEmptyString(str)) {
            if (m_owner.hasStylesheets()) {
                strClass = m_xmlNode.getAttrValue("class");
                if (!StringUtils.IsEmptyString(strClass)) {
                    css = m_owner.FindStylesheetByClassName("coll."
                            + strClass, AttrName);
                    if (css == null) {
                        css = m_owner.FindStylesheetByClassName("."
                                + strClass, AttrName);
                    }
                } else {
                    css = m_owner.FindStylesheetByClassName("coll", AttrName);
                }
                if (css != null) {
                    strTmp = css.getRuleValue(AttrName);
                    if (!StringUtils.IsEmptyString(strTmp)) {
                        cache.put(AttrName, strTmp);
                        str = strTmp;
                        return str;
                    }
                }
            }
            ncache.add(AttrName);
            str = "";
        } else {
            cache.put(AttrName, str);
        }
        return str;
    }
    /**
     * Opens the recordset for a field/value search and advances it to its first row; the caller
     * reads and closes it.
     */
    public ResultSet GetResultSet(String FieldName, Object FieldValue)
            throws Exception {
        String strCmd, strKeySearch;
        ResultSet rs;
        strKeySearch = GenerateKeySearch(FieldName, FieldValue);

        strCmd = GenerateSearchSql(strKeySearch);
        if (strCmd.indexOf("##") != -1) {
            strCmd = PrepareSqlString(strCmd);
        }

        rs = getConnection().CreateRecordset(strCmd);
        rs.next();
        
        return rs;
    }
    /**
     * Raw mode embeds the key condition into the parsed access string, parsed here if still
     * unparsed (a hit in the qualify cache, shared by same-named clones, spares QualifyField the
     * parse). An access string whose SqlType is 0 gives an empty command. Otherwise the access
     * string is wrapped as a subquery or table named rrss.
     */
    private String GenerateSearchSql(String KeySearch) throws Exception {
        String strCmd;
        String strSql = getAccessString();

        if (m_bUseRaw) {
            if (m_parsedAccessString == null)
                ParseAccessString();
            if (m_parsedAccessString != null && m_parsedAccessString.GetSqlType() == 0) 
                strCmd = "";
            else 
            	strCmd = EmbedFilters(KeySearch);
        } 
        else {
            if (m_bSingleObject) 
                strCmd = "SELECT * FROM " + strSql + " rrss WHERE " + KeySearch;
            else 
                strCmd = "SELECT * FROM (" + strSql + ") rrss WHERE " + KeySearch;
        }
        return strCmd;
    }
    /**
     * Builds the condition for a field search. For the id field it is the qualified field and the
     * formatted key, such as "c.ID=15" or "c.CODE='A1'", with no filters added. Other fields use
     * the connection's rendering of the value; a linked numeric field searched for 0 also matches
     * NULL, giving "((c.CLIENT=0) OR (c.CLIENT IS NULL))"; and unless a lookup macro is configured
     * the collection filters are ANDed on.
     */
    private String GenerateKeySearch(String FieldName, Object FieldValue) throws Exception {
        String strKeySearch, strField;
        Object objSearch;
        strField = QualifyField(FieldName);

        if (FieldName.equals(this.getIdFieldName())) {
            strKeySearch = strField + "=" + FormatKeyValue(FieldValue.toString());
        } else {
            strKeySearch = strField + "=" + DevelopObjectValue(FieldValue);

            if (IsLinkedField(FieldName)) {
            	if ("N".equals(FieldPropertyValue(FieldName, "type"))) {
                  	try { // on error resume next
                       	objSearch = new Integer(NumberUtils.SafeToInt(FieldValue));
                          	if (objSearch.equals(m_zero)) {
                             	strKeySearch = "((" + strKeySearch + ") OR (" + strField + " IS NULL))";
                         }
                 	} catch (Exception e) {
                        	  			      
                 	}
				}
			}

            if (StringUtils.IsEmptyString(m_strLookupMacroName)) {
            	String strFilters = ApplyFilters(false);
                if (!StringUtils.IsEmptyString(strFilters)) {
                	strKeySearch = strKeySearch + " AND (" + strFilters + ")";
                }
                
			}
		}
        
        return strKeySearch;
    }
    public boolean getUseObjectsInRestore() {
        return m_bUseObjectsInRestore;
    }
    public void setUseObjectsInRestore(boolean value) {
        m_bUseObjectsInRestore = value;
    }
    
    /**
     * Returns the same node as getData.
     */
    public XmlNode getProperties()
    {
    	return m_xmlNode;
    }

}
