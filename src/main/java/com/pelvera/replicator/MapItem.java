/*
 * Maps a source onto a default table and field, plus alternative table and field pairs keyed by a
 * condition string. SetMappingData fills either the defaults or both condition maps, which it
 * always updates together, so HasConditions checks only the table map. getTable and getField with
 * a condition return null for an unknown condition.
 */
package com.pelvera.replicator;

import java.util.Hashtable;

import xone.utils.StringUtils;

public class MapItem {
	
	private String		m_strTable;
	private String		m_strField;
	private String		m_strCondition;
	private Hashtable<String, String> m_lstFields;
	private Hashtable<String, String> m_lstTables;
	
	public MapItem(String Table, String Field, String Condition)
	{
		m_strTable 		= Table;
		m_strField 		= Field;
		m_strCondition 	= Condition;
		
		m_lstFields = new Hashtable<String, String>();
		m_lstTables = new Hashtable<String, String>(); 
		
	}
	
	public String getConditionField(){
		return m_strCondition;
	}
	
	public void setConditionField(String value){
		m_strCondition = value;
	}
	
	public  String getField(){
		return m_strField;
	}
	
	public String getField(String Condition){
		
		String strField = null;

		// Hashtable rejects null keys, so a null Condition throws NullPointerException here.
		if ( m_lstFields.containsKey(Condition) )
			strField = m_lstFields.get(Condition);
		
		return strField;			
	}	
	
	public void setField(String value){
		m_strField = value;
	}

	public String getTable(){
		return m_strTable;
	}

	public String getTable(String Condition){
		
		String strTable = null;
		
		if ( m_lstTables.containsKey(Condition) )
			strTable = m_lstTables.get(Condition);
		
		return strTable;			
	}
	
	public void setTable(String value){
		m_strTable = value;
	}
		
	public boolean HasConditions()
	{
		return m_lstTables.size() > 0;
	}
	
	
	public void SetMappingData(String Table, String Field, String Condition)
	{
		
		if (StringUtils.IsEmptyString(Condition))
		{
			m_strTable = Table;
			m_strField = Field;			
		}
		else
		{
			m_lstTables.put(Condition, Table);
			m_lstFields.put(Condition, Field);
			// The condition field keeps only the text before the first '='. For example, "TYPE=1"
			// stores the pair under "TYPE=1" and sets the condition field to "TYPE".
			if ( !Condition.contains("=") )
				m_strCondition = Condition;
			else
				m_strCondition = Condition.split("=")[0];
		}
	}
	
}
