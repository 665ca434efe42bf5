/*
 * Holds a Case expression together with the block of code associated with it.
 */
package xone.scripting.vbscript;

public class VbsCaseBlockPair
{

	public ExpressionItem m_exp;
	public VbsBlock m_code;

	public VbsCaseBlockPair(ExpressionItem Expression, VbsBlock Code)
	{
		m_exp = Expression;
		m_code = Code;
	}
}
