/*
 * Mutable holder that pairs a field name with its alias; both are stored as given, with no checks,
 * so either may be null.
 */
package com.pelvera.sqlmanage;

public class QueryField {
	private String m_strField;
	private String m_strAlias;
	
	public QueryField(String FieldName, String AliasName) {
		m_strField = FieldName;
		m_strAlias = AliasName;
	}

	public String getName() {
		return m_strField;
	}

	public void setName(String value) {
		this.m_strField = value;
	}

	public String getAlias() {
		return m_strAlias;
	}

	public void setAlias(String value) {
		this.m_strAlias = value;
	}
}
