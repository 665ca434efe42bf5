/*
 * A call item for a named function with a fixed parameter count.
 */
package xone.scripting.vbscript;

import java.util.Vector;

/**
 *	VbsFunction is used to call a function and VbsFunctionSub represents
 *	a function definition
 */
public class VbsFunction extends VbsArrayFunctionMethod
{
    public VbsFunction(String Name, int ParamsCount, int CodeLine)
    {
      super(Name,ParamsCount,CodeLine);
    }

    /**
     * Replaces m_expParams with the elements of Source, in order, as the same references.
     */
    public void CopyExpParams(Vector<ExpressionItem> Source)
    {
        m_expParams.removeAllElements();
        for(int i=0;i<Source.size();i++)
            m_expParams.addElement(Source.elementAt(i));
    }

    public void Dump(int TabCount)
    {
        String strLeader;
        String strLog;

        strLeader = GenerateLeader(TabCount);
        strLog = strLeader + "VbsFunction"  + "<" + hashCode() + ">\r\n";
        System.out.print(strLog);
        super.Dump(TabCount+1);
    }

}
