/*
 * Renders the table part of a SQL query, where each table can point to a second table and so form
 * a chain of joins. getTableName renders the chain as JOIN ... ON text, or, with translate-joins
 * on, as the comma list from TranslatedJoinTableName, whose conditions getTranslatedJoinConditions
 * gathers separately. Names get the ##PREF## marker while the prefix flag is set, and the
 * constructor turns it on. setTranslateJoins passes its flag down the chain, so tables must be
 * linked before it is called.
 */
package com.pelvera.sqlmanage;

import android.text.TextUtils;

public class QueryTable {
	private String m_strTableName;
	private boolean m_bUsePrefix;
	private String m_strTableAlias;
	private String m_strJoinCondition;
	private QueryTable m_secondTable;
	private eJoinType m_joinType;
	private boolean m_bTranslateJoins; 
	
	private boolean m_bUseParenthesisAtJoins = false;
	
	public QueryTable(String Name, String Alias) {
		m_strTableName = Name;
		m_strTableAlias = Alias;
		m_bUsePrefix = true;
		m_joinType = eJoinType.eLeftJoin;
	}
	
	public QueryTable getSecondTable() {
		return m_secondTable;
	}

	public void setSecondTable(QueryTable value) {
		this.m_secondTable = value;
	}
	
	public boolean getTranslateJoins() {
		return m_bTranslateJoins;
	}

	public void setTranslateJoins(boolean value) {
		m_bTranslateJoins = value;
		
		if(m_secondTable != null)
			m_secondTable.setTranslateJoins(value);
	}
	
	public String getActualName() {
		return ((m_bUsePrefix == true) ? "##PREF##" + m_strTableName : m_strTableName);
	}
	
	public String getAlias() {
		return m_strTableAlias;
	}
	
	public void setAlias(String value) {
		m_strTableAlias = value;
	}
	
	public String getJoinCondition() {
		return m_strJoinCondition;
	}
	
	eJoinType getJoinType() {
		return m_joinType;
	}
	
	public void setJoinCondition(String value, eJoinType Type) {
		m_strJoinCondition = value;
		m_joinType = Type;
	}
	
	public String getTableName() {
		String result;
		
		if(m_secondTable == null)
			result = String.format("%s%s", ((m_bUsePrefix == true) ? "##PREF##" : ""), m_strTableName);
		else {
			if(m_bTranslateJoins == true)
				result =  TranslatedJoinTableName();
			else {
				String openParent = "(";
				String closeParent = ")";
				if(!m_bUseParenthesisAtJoins) {
					openParent = "";
					closeParent = "";
				}
				// The second table is rendered first, and this table is joined onto it with its
				// own join type, name, alias and condition. For example, A (alias a, condition
				// a.id=b.id) chained to B (alias b, no condition) gives ##PREF##B b LEFT OUTER
				// JOIN ##PREF##A a ON a.id=b.id.
				String tableSql = openParent + m_secondTable.getTableName();
				
				// A table with no second table renders its name without an alias, so the alias is
				// appended here, but only when the second table has no join condition.
				if(TextUtils.isEmpty(m_secondTable.getJoinCondition())) {
					String strTmp = " " + m_secondTable.getAlias();
					tableSql += strTmp;
				}
				
				final String strJoin;
				
				switch(m_joinType) {
					case eLeftJoin:
						strJoin = "LEFT OUTER JOIN";
						break;
					case eRightJoin:
						strJoin = "RIGHT JOIN";
						break;
					case eInnerJoin:
						strJoin = "INNER JOIN";
						break;
					default:
						strJoin = "LEFT OUTER JOIN";
						break;
				}
				
				String strTmp = String.format(" %s %s%s %s ON %s" + closeParent , strJoin, 
						(m_bUsePrefix)?"##PREF##":"", m_strTableName, m_strTableAlias, m_strJoinCondition);
				tableSql += strTmp;
				
				result = tableSql;
			}
		}
		return result;
	}
	
	/**
	 * Lists this table first, then each chained table, as name plus optional alias separated by
	 * commas, e.g. ##PREF##A a,##PREF##B b; this is head-first order, unlike the JOIN form.
	 */
	public String TranslatedJoinTableName() {
		String prefix = (m_bUsePrefix ? "##PREF##" : "");
		
		String strOut = prefix + m_strTableName;
		
		if(!TextUtils.isEmpty(m_strTableAlias))
			strOut += " " + m_strTableAlias;
		
		if(m_secondTable != null)
			strOut += "," + m_secondTable.TranslatedJoinTableName();
		
		return strOut;
	}
	
	public void setTableName(String value) {
		m_strTableName = value;
	}
	
	public boolean getUsePrefix() {
		return m_bUsePrefix;
	}
	
	public void setUsePrefix(boolean value) {
		m_bUsePrefix = value;
	}
	
	/**
	 * Joins each non-empty condition along the chain, head first, in parentheses with AND, e.g.
	 * (a.id=b.id) AND (b.x=c.x). Returns an empty string when no table has a condition.
	 */
	public String getTranslatedJoinConditions() {
		String strOut = "";
		if(!TextUtils.isEmpty(m_strJoinCondition))
			strOut += "(" + m_strJoinCondition + ")";
		
		if(m_secondTable != null) {
			String strTmp = m_secondTable.getTranslatedJoinConditions();
			if(!TextUtils.isEmpty(strTmp))
				strOut += (TextUtils.isEmpty(strOut) ? "" : " AND ") + strTmp;
		}
		return strOut;
	}
}
