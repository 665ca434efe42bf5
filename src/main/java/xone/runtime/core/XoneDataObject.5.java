package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.sqlmanage.SqlParser;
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

public class XoneDataObject implements IRuntimeObject {
	
	protected long m_lObjectId;
	protected String m_strObjectId;
	protected boolean m_bNewObject = true;
    protected Hashtable<String, Object> m_lstNormalProperties = new Hashtable<String, Object>();
    protected Vector<String> m_lstDirtyProperties = new Vector<String>();
	protected boolean m_bDirty;
	protected boolean m_bReadOnly;
	protected XoneDataCollection m_owner;
	protected Hashtable<String, XoneDataCollection> m_lstContents;
	protected boolean m_bFollowRules;
    protected boolean m_bDependent;
    protected Vector<LinkData> m_lstLinkItems;
    protected boolean m_bContentsLoaded;
	protected XoneMessageHolder m_messages;
	
	//******************************************************************************************
	//SQL Operations
	
	/**
	 * Actualiza todos los campos
	 */
	public boolean Save() throws Exception {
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
        String strIDString = GetObjectIdString(true);
        String strPK;
        boolean boolTransacted;
        long lPossibleKey;
        boolean boolRegister = false;
        /* Return subrutine, we don't have to do anything */
        if (true == m_bReadOnly)
            return true;
            
        boolTransacted = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("transactions"), false);
        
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
                    if (!bStringKey && !bMultipleKey) {
                        if (strKey.equals(strPK)) {
                            boolUpdate = false;
                        }
                    }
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
                        str = FieldPropertyValue(strKey, "readonly");
                        if (StringUtils.ParseBoolValue(str, false)) 
                            boolUpdate = false;
                    }
                    
                    if (boolUpdate) {
                        if (strKey.equals(m_owner.getConnection().getRowIdFieldName()))
                            boolNeedRowID = false;
                        strTmp = strKey;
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

                        str = DevelopObjectValue(o);
                        if((o instanceof String) && !StringUtils.IsEmptyString(str) && (str.length() > 2)) {
                            if (m_owner.getConnection().HasEscapeChars()) {
                                str = str.substring(1, str.length() - 2);
                                str = m_owner.getConnection().EscapeString(str);
                                str = "'" + str + "'";
                            }
                        }
                        
                        resolve = reverseResolveFieldName(strFields);
                        sentence.SetFieldValue(resolve, str);
                        
                        if (StringUtils.ParseBoolValue(FieldPropertyValue(strKey, "embed"), false)) {
                            sentence.SetFieldType(resolve, 1);
                        }
                    }				
                }
        	
                if (sentence.GetFields().size() > 0) {
                    if(!IsNew()) {
                        /* UPDATE */            
                        boolNewObj = false;
                        if (!bMultipleKey) {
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
                    
                        if ((Result instanceof Boolean) && !(Boolean)Result) {
                            /* Execute error */  
                            if (boolTransacted)
                                conn.rollBack();
                            return false;
                        } else {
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
                            
                            m_bNewObject = false;
                        }
                    }
                }
            }
        	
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
                boolResult = OnSave();
            } catch(Exception e) {
                UndoSave(boolNewObj, boolTransacted);
                throw e;
            }
            if (!boolResult) {
                UndoSave(boolNewObj, boolTransacted);
            } else {
                boolResult = true;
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
                    SetDirty(false);
                    if (boolRegister) {
                        m_owner.RegisterObjectKey(this);
                    }
                } else {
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
		if ((true == m_bContentsLoaded) || LoadContents()) {
			if (m_lstContents.containsKey(ContentsName))
				return m_lstContents.get(ContentsName);
		}
		return null;
	}
	
	public XoneDataCollection Contents(int Index) throws XoneGenericException {
		int i;
		String strKey;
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
            m_lstContents.clear();
	    	partialResult = true;
            /* Find the contents in the collection */
            while (null != Coll) {
                Contents = Coll.GetNodeList("contents");
                if (Contents.count() != 0)
                    break;
                Coll = Coll.getParentCollection();
            }
            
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
		m_lstContents.put(ContentsName, Collection);
		Collection.setOwnerObject(this);
	}
	
	private void SetDirty(boolean Value) {
		m_bDirty = Value;
		if (!Value) {
			m_lstDirtyProperties.removeAllElements();
		}
	}
	
	private boolean SaveContents() throws Exception {
		Enumeration<String> KContent;
		XoneDataCollection contColl;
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
		return ExecuteActionGroup("insert", "action");
	}

	private String quoteRowId(String value) {
		String strValue = String.valueOf(value);
		XoneConnectionData conn = m_owner.getConnection();
		if (conn.HasEscapeChars()) {
			return "'" + conn.EscapeString(strValue) + "'";
		}
		return "'" + strValue.replace("'", "''") + "'";
	}
}
