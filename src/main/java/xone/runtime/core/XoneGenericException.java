/*
 * Checked exception that pairs a message with a numeric code, read back through getCode.
 */
package xone.runtime.core;

public class XoneGenericException extends Exception {
	private static final long serialVersionUID = 1L;
	protected int m_nCode;

	public XoneGenericException(int Code, String Description) {
		super(Description);
		m_nCode = Code;
	}

	public int getCode() {
		return m_nCode;
	}
}
