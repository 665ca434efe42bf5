/*
 * A function definition. GetFunction builds a new VbsFunction call item with this definition's
 * name, parameter count and code line.
 */
package xone.scripting.vbscript;

public class VbsFunctionSub extends VbsFunctionSubMethod
{
    public VbsFunctionSub(String Name, int ParamCount, int CodeLine)
    {
       super(Name,ParamCount,CodeLine);
    }

    public VbsFunction GetFunction()
    {
        return(new VbsFunction(m_name,m_nParams,codeLine));
    }

    /**
     * Prints its header, then the inherited dump one level deeper.
     */
    public void Dump(int TabCount)
    {
        String strLeader;
        String strLog;

        strLeader = GenerateLeader(TabCount);
        strLog = strLeader + "VbsFunctionSub"  + "<" + hashCode() + ">\r\n";
        System.out.print(strLog);
        super.Dump(TabCount+1);
    }

}
