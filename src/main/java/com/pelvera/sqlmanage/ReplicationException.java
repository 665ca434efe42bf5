/*
 * Carries a numeric code and a second message alongside the standard message. It extends Throwable
 * directly, so catch (Exception) blocks do not catch it.
 */
package com.pelvera.sqlmanage;

class ReplicationException extends Throwable {
	private static final long serialVersionUID = 1L;

	protected int m_nCode;
	protected String m_strRplMessage;
	
	ReplicationException(int Code, String Message, String RplMessage) {
		super(Message);
		
		m_nCode = Code;
		m_strRplMessage = RplMessage;
	}
	
	public int getCode() {
		return m_nCode;
	}
	
	public String getRplMessage() {
		return m_strRplMessage;
	}
}
