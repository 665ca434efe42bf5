/*
 * An unchangeable record of one script parameter: its name, its numeric type code, and whether a
 * call may leave it out. XoneVBSTypeInfoHolder creates these and reads the type and optional flag
 * when it checks argument counts.
 */
package xone.runtime.scripting;

import xone.interfaces.IRuntimeParameterInfo;

public class XoneVBSParamInfoHolder implements IRuntimeParameterInfo {

    protected boolean m_bOptional;
    protected String m_strName;
    protected int m_type;


    XoneVBSParamInfoHolder(String ParamName, int ParamType,boolean IsOptional)
    {
        m_bOptional = IsOptional;
        m_strName = ParamName;
        m_type = ParamType;

    }

    public String getName()
    {
        return m_strName;
    }

    public int getType()
    {
        return m_type;
    }

    public boolean getOptional()
    {
        return m_bOptional;
    }
}
