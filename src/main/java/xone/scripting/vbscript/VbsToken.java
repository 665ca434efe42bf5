/*
 * Mutable pair of an integer token type and its text, reused through Load and retyped by setType
 * or Transform.
 */
package xone.scripting.vbscript;

public class VbsToken
{
	private int m_type;
	private String m_value;

	public VbsToken(int Type, String Value)
	{
		m_type = Type;
		m_value = Value;
	}
	
	public void Load(int Type, String Value)
	{
		m_type = Type;
		m_value = Value;
	}

	public int getType()
	{
		return m_type;
	}
	
	public void setType(int Type)
	{
		m_type = Type;
	}

	public String getValue()
	{
		return m_value;
	}

	/**
	 * Overloads rather than overrides Object.equals, comparing the text only; a null value throws
	 * NullPointerException.
	 */
	public boolean equals(String Source)
	{
		return getValue().equals(Source);
	}

	// Turns a token of type 46 into type 2; returns whether the type changed.
	public boolean Transform()
	{
		boolean bTransformed;
		
		switch(m_type)
		{
			case 46:
				m_type = 2;
				bTransformed = true;
				break;
			
			default:
				bTransformed = false;
		}
		
		return bTransformed;
	}
}
