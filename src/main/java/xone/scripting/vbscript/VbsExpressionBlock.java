package xone.scripting.vbscript;

/**
 * Block holding the expressions that drive another statement.
 */
public class VbsExpressionBlock extends VbsBlock
{
    public VbsExpressionBlock(int CodeLine)
    {
       super(CodeLine);
       //Expression blocks determine the behaviour of other block statements
       //therefore they are not debuggable
       m_bDebuggable = false;
    }

}
