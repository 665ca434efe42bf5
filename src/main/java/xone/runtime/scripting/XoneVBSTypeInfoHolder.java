/*
 * Describes a callable member: its name, its numeric type code, and a table of parameters keyed by
 * the names as given. SupportsParamCount uses the parameters' types and optional flags to decide
 * whether a call with a given number of arguments fits.
 */
package xone.runtime.scripting;

import java.util.Enumeration;
import java.util.Hashtable;

import xone.interfaces.IRuntimeParameterInfo;
import xone.interfaces.IRuntimeTypeInfo;

public class XoneVBSTypeInfoHolder implements IRuntimeTypeInfo
{
    protected String m_strName;
    protected int m_type;
    protected Hashtable<String,IRuntimeParameterInfo> m_params;

    public XoneVBSTypeInfoHolder(String TypeName,int Type)
    {
        m_strName = TypeName;
        m_type = Type;
        m_params = new Hashtable<String,IRuntimeParameterInfo>();
    }

    public String getName()
    {
        return m_strName;
    }

    public int getType()
    {
        return m_type;
    }

    public Hashtable<String,IRuntimeParameterInfo> getParameters()
    {
        return m_params;
    }

    /**
     * More arguments than declared parameters are accepted only if some parameter has type 7 and
     * the table is not empty. An equal count is always accepted.
     */
    public boolean SupportsParamCount(int ParamCount)
    {
        boolean result = false;
        IRuntimeParameterInfo pi = null;

        // Look for a parameter of type 7
        Enumeration<String> keys = this.m_params.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            IRuntimeParameterInfo info = m_params.get(key);
            if (info.getType()==7)
            {
                pi = info;
                break;
            }

        }

        if (ParamCount > m_params.size())
        {
            if (m_params.size()>0)
            {
                if (pi!=null)
                    result=true;
            }
        }
        else if (ParamCount ==m_params.size())
            result=true;
        else
        {
            // Fewer arguments are accepted if enough optional parameters can be left out
            int nCount = m_params.size();

            keys = m_params.keys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                IRuntimeParameterInfo param = m_params.get(key);
                if (param.getOptional())
                {
                    nCount--;
                    if (nCount==ParamCount)
                    {
                        result=true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The key is ParamName exactly as given, not lowercased. Adding the same name again replaces
     * the earlier entry.
     */
    public void AddParam(String ParamName, int ParamType, boolean IsOptional)
    {
    	XoneVBSParamInfoHolder pi =  new XoneVBSParamInfoHolder(ParamName,ParamType,IsOptional);
    	this.m_params.put(ParamName,pi);
    }

    public int getParamCount()
    {
        return m_params.size();
    }
}
