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
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneDataObject implements IRuntimeObject
{
    protected boolean m_bIsCloning;
    protected boolean m_bIsLoading;    
    protected XoneDataCollection m_owner;
    protected Vector<LinkData> m_lstLinkItems;        
    protected XoneObjectList m_lstVariables;
    protected Hashtable<String,XoneDataCollection> m_lstContents;
    protected XoneMessageHolder m_messages;
    
    protected boolean m_bNewClone;
    
    
    protected boolean DoMapVal(XmlNode Action) throws Exception
    {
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
        // Retain defaults to true when the attribute is absent, so the collection is kept unless
        // retain is explicitly false.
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
            
            // An empty value is routed through the numeric branch whatever the field type.
            if(StringUtils.IsEmptyString(strValue))
                strType = "N";
            
            // Only the first character of the type is checked. Types other than T and N leave
            // value null.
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
                // A value that became exactly NULL, e.g. ##ENTID## with no current company, maps
                // to a null lookup value.
                if (strValue.equals("NULL"))
                {
                    value=null;
                }
                else
                {
                    // A one-character type is read as a Long. A longer type code still starting
                    // with N is read as a Double.
                    if (strType.length()==1) 
                        value=NumberUtils.SafeToLongObj(strValue);
                    else
                        value=(Object) (new Double(NumberUtils.SafeToDouble(strValue)));
                }
            }
        }

        // Both ##FIRST## and ##EMPTY## skip conversion, so ##EMPTY## looks up the map field with a
        // null value.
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
            // ##FIRST## takes the first loaded item. If none is loaded, it takes the current item,
            // and only when that is null does it start a browse, which is closed below.
            if (coll.getCount()>0)
            {
                target=coll.get(0);
            }
            else
            {               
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

        // EndBrowse runs only when this method started the browse, leaving any browse the caller
        // already had open.
        if(bFinishBrowse)
            coll.EndBrowse();
        
        // The field is always written, so a missing target sets it to null.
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
        String strTmp;
        String strValue;
        String strType;
        XoneDataObject exec;
        Object addend;
        Object oldVl;
        
        strTmp=XmlUtils.GetNodeAttr(Action, "field");
        strValue=XmlUtils.GetNodeAttr(Action, "value");
        
        // When an owner is given, the field type, old value and result all belong to the owner,
        // not this object.
        exec = this;
                
        if(Owner != null)
            exec = Owner;

        strType=exec.FieldPropertyValue(strTmp, "type");
        addend=GetValueFromString(strValue, strType);

        oldVl=exec.GetPropertyValue(strTmp);
        // The old value is converted to the addend's runtime class before adding.
        oldVl=CoerceValue(oldVl, addend);

        strType=addend.getClass().getName().toLowerCase();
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
            // An addend whose class name matches neither check above overwrites the field instead
            // of being added.
            oldVl=addend;
        }                

        exec.put(strTmp, oldVl);

        return true;
    }

    /**
     * Converts Value1 to the runtime class of Value2, which must be non-null.
     */
    private Object CoerceValue(Object Value1, Object Value2)
    {
        return ObjUtils.ChangeType(Value1,Value2.getClass());
    }

    /**
     * Runs the fill query, joins the returned ids into ##COLLID## of the sql attribute, replaces
     * each parameter name with the first NVAL of its query, then executes the result.
     */
    private boolean DoExecuteCompSql(XmlNode Action) throws Exception
    {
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
            
            // strTmp is reused to build the id list. Ids 4, 7 and 9 give "4,7,9", with a comma
            // only between items.
            strTmp="";
            
            while(rs.next())                        
            {
                dbValue=rs.getValue(getIdFieldName(),m_owner.getIdFieldType());
                // String keys pass through DevelopObjectValue and numeric keys are converted
                // directly.
                if(m_owner.getStringKey()==false)
                    strRpl = StringUtils.SafeToString(dbValue);
                else
                    strRpl=DevelopObjectValue(dbValue);
                if (StringUtils.IsEmptyString(strTmp)==false)
                    strTmp+=",";

                strTmp += strRpl;
            }

            rs.close(); rs=null;

            // When the fill query returns no rows, the compound command is never run and the
            // method still returns true.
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

                    // Parameters with an empty value are skipped and their name stays in the
                    // command text.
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

                        // Only the first row's NVAL is used. If the query returns no row, the
                        // parameter name is left unreplaced.
                        if (rs.next())
                        {
                            nval=rs.getValue("NVAL",1);
                            // sql is reused here to hold the parameter name that is searched for
                            // in the command.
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
            // Any recordset still open when an error occurs is closed before rethrowing. A failure
            // while closing is ignored so the original exception propagates.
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
        String strTmp;
        String strCmd;
        boolean bUpdate;
        boolean ok;                

        ok=true;

        strCmd=PrepareSqlString(XmlUtils.GetNodeAttr(Action, "sql"));

        if (strCmd.contains("##"))
            strCmd=m_owner.EvaluateAllMacros(strCmd);

        // Quotes, spaces and equals signs are removed from the id. An empty id or the literal NULL
        // clears bUpdate.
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
                    
        if(strTmp.toLowerCase().startsWith("insert") && bUpdate)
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

        // The item count is read once before the loop.
        nItems=(int) coll.getCount();
        strField=XmlUtils.GetNodeAttr(Action,"field");
        strValue=PrepareSqlString(XmlUtils.GetNodeAttr(Action,"value"));

        // An empty value changes nothing, yet the method still reports success.
        if (StringUtils.IsEmptyString(strValue)==false)
        {
            if (strValue.contains("##"))
                strValue=m_owner.EvaluateAllMacros(strValue);

            // Force defaults to true, overwriting every item. With force false, only items whose
            // field is null, an empty string or numeric zero are filled.
            bUpdate=StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Action,"force"),true);
            strType=coll.FieldPropertyValue(strField,"type");
            // The value is converted once, using the field type declared on the contents, and
            // shared by all items.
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
        return this.EvaluateNodeRules(Node, null);
    }

    /**
     * A null node passes. Rules run in order and stop at the first false result.
     */
    private boolean EvaluateNodeRules(XmlNode Node, XoneScopeList ScopeList) throws Exception
    {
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
                // A rule whose scope resolves to null, e.g. a fixed scope not in the list, is
                // skipped and does not affect the result.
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
                        // A validation failure counts as an invalid rule unless raise is true. Any
                        // other exception always propagates.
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

    /**
     * current-enterprise and current-user are resolved from the application. Other names match the
     * first list entry with that exact name and a non-null target.
     */
    private XoneDataObject FindScopeObject(String ScopeName, XoneScopeList ScopeList, boolean Fixed)
    {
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

                    // A fixed scope that is not found yields null. A non-fixed one, or an empty
                    // name, falls back to this object.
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

        bFixed=StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Node, "fixed-scope"),false);
        scopeName=XmlUtils.GetNodeAttr(Node, "scope");
            
        return FindScopeObject(scopeName, ScopeList, bFixed);

    }

    public XoneDataObject Clone(boolean CopyId)  throws Exception
    {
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
                                                
                        // copy-on-clone defaults to true, including when the contents node is not
                        // found, since GetContentAttr then returns an empty string.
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

                // ##CLONESRC## exposes the source object only while onclone actions run. It is
                // cleared on both outcomes.
                item.putVariables("##CLONESRC##",this);
                
                // A failed onclone returns null without calling CloneEnd on the discarded item.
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

    /**
     * Loads only collections that are not yet full and are flagged to load with the object. It
     * stops at the first failure. m_lstContents must be non-null here.
     */
    public boolean LoadAll() throws Exception
    {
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

    /**
     * Ends both the cloning and loading states and flags the object as a fresh clone.
     */
    private void CloneEnd()
    {
        m_bIsCloning=false;
        m_bIsLoading=false;
        m_bNewClone=true;
    }

    private boolean ExecuteActionGroup(String NodeName, String ActionName) throws XoneGenericException
    {                
        try
        {
            XmlNode node;
            boolean bFnd;
            XoneDataCollection host;
            
            node=null;
            bFnd=false;
            host=m_owner;
            
            // Searches the owner collection and then its parents. It stops at the first host whose
            // node has at least one action of the given name.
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
        cnt=m_owner.GetNode("contents","name",ContentsName);
        if(cnt!=null)
            str=XmlUtils.GetNodeAttr(cnt,AttrName);
        else
            str="";

        return str;
    }

    public boolean CopyProperties(XoneDataObject Source, String[] FieldList) throws XoneGenericException
    {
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
            
            // Fields missing on either this object or the source are skipped silently. A null
            // source is rejected with code -1115.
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

        // Source and target lists must pair up one to one. Mismatched lengths fail with code -2120
        // before anything is registered.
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
            
            // A source field named twice keeps only its last target, since the Hashtable key is
            // overwritten.
            linkData.getFields().put(strKey,strVal);
        }
        
        return LinkedObj.AddLinkNotification(linkData);
    }

    private boolean AddLinkNotification(LinkData Data) throws Exception
    {
        boolean z;
        
        if (Data==null)
        {
            z=false;
        }
        else
        {
            // The link is kept in m_lstLinkItems only when some source field was still null, so it
            // can be copied again later. Any non-null data returns true even then.
            if (CopyLinkFields(Data)==false)
            {
                m_lstLinkItems.addElement(Data);
            }
            z=true;
        }
        return z;
    }

    /**
     * Copies each mapped field from this object into the linked main object, even when the value
     * is null, and returns false if any source value was null. Hashtable order is unspecified, so
     * fields are written in no fixed order.
     */
    private boolean CopyLinkFields(LinkData Data) throws Exception
    {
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
}
