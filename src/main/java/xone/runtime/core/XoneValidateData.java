/*
 * Carries a value being validated and an allow flag that stays false until setAllow sets it.
 */
package xone.runtime.core;

public class XoneValidateData {

	private Object m_data;
	private boolean m_allow;
	
	public XoneValidateData(Object Value) {
		m_data = Value;
	}
	
	public Object getValue() {
		return m_data;
	}
	
	public void setAllow(boolean value) {
		m_allow = value;
	}

	public boolean getAllow() {
		return m_allow;
	}
}
