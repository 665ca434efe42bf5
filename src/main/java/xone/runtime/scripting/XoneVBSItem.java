/*
 * Abstract base for named script runtime items. It keeps the item's name, the executing runtime,
 * and the scope that was current when the item was built. It can also hold a table of type
 * descriptions, looked up by lowercased element name.
 */
package xone.runtime.scripting;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;

public abstract class XoneVBSItem implements IRuntimeObject
{

    /**
     * Never assigned in this class, so GetTypeInfo returns null while it stays null; its keys must
     * be lowercase for lookups to match.
     */
    protected Hashtable<String,IRuntimeTypeInfo>m_typeInfoList;
    protected String m_strName;
    protected IScriptRuntime m_runtime;
    protected IRuntimeScope m_scope;

    /**
     * ItemData is not kept here. The scope is captured once at construction and stays null when
     * Executor is null.
     */
    public XoneVBSItem(String ItemName, IRuntimeObject ItemData,IScriptRuntime Executor)
    {
        m_strName=ItemName;
        m_runtime=Executor;
        if (m_runtime!=null)
            m_scope = m_runtime.getCurrentScope();

    }

    @Override
    public String getName() {
        return m_strName;
    }

    public void setName(String name){
        m_strName=name;
    }

    public IRuntimeScope getScope() {
        return m_scope;
    }

    /**
     * The lookup is case-insensitive only because the name is lowercased first. ElementName must
     * be non-null once a table exists.
     */
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {

        IRuntimeTypeInfo info = null;
        if (this.m_typeInfoList!=null) {
            String strTmp = ElementName.toLowerCase();

            if (m_typeInfoList.containsKey(strTmp))
                info = m_typeInfoList.get(strTmp);
        }

        return info;
    }
}
