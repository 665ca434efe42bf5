/*
 * Holds a rule's pass or fail flag, which negate flips, together with a corrected value.
 */
package xone.runtime.core;

public class XoneRuleResult 
{
	boolean		m_bResult;
	Object		m_correctValue;

	public boolean getRuleResult()
	{
		return m_bResult;
	}

	public void setRuleResult(boolean value)
	{
		m_bResult = value;
	}

	public void negate()
	{
		m_bResult = !m_bResult;
	}

	public Object getCorrectValue()
	{
		return m_correctValue;
	}

	public void setCorrectValue(Object value)
	{
		m_correctValue = value;
	}
}
