/*
 * A function body block with m_bBreakable turned off.
 */
package xone.scripting.vbscript;

public class VbsFunctionBlock extends VbsBlock
{
    public VbsFunctionBlock(int CodeLine)
    {
       super(CodeLine);
       m_bBreakable = false;
    }

}
