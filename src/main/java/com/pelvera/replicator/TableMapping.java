/*
 * Keeps a lookup from a source field name to a MapItem holding a target table, a target field and
 * an optional condition, and answers each query by delegating to that item. Every query checks the
 * key first, so an unknown field gives null, false or a marker string instead of an exception.
 * Hashtable rejects a null field name with an exception.
 */
package com.pelvera.replicator;

import java.util.Hashtable;

public class TableMapping
{
	private Hashtable<String, MapItem> m_lstMappings;
	
	public TableMapping()
	{
		m_lstMappings = new Hashtable<String, MapItem>();
	}
	
	public Hashtable<String, MapItem> getMappings() { return m_lstMappings; }
	
	/**
	 * A repeat call for the same Field1 does not replace the entry; it hands the new data to the
	 * existing MapItem through SetMappingData, so each field keeps a single MapItem.
	 */
	public void AddFieldMapping(String Field1, String Table2, String Field2, String Condition)
	{
		if(!m_lstMappings.containsKey(Field1))
		{
			MapItem item = new MapItem(Table2, Field2, Condition);
			m_lstMappings.put(Field1, item);
		}
		else
		{
			MapItem item = m_lstMappings.get(Field1);
			item.SetMappingData(Table2, Field2, Condition);
		}
	}

	public String GetConditionField(String FieldName)
	{
		String sRes = null;
		if(m_lstMappings.containsKey(FieldName))
		{
			MapItem item = m_lstMappings.get(FieldName);
			sRes = item.getConditionField();
		}
		
		return sRes;
	}

	public String GetMapField(String FieldName)
	{
		// Unlike the other lookups, an unmapped field returns the ##NOLINK## marker here rather
		// than null.
		String sRes = "##NOLINK##";
		if(m_lstMappings.containsKey(FieldName))
		{
			MapItem item = m_lstMappings.get(FieldName);
			sRes = item.getField();
		}
		
		return sRes;
	}
	
	public String GetMapField(String FieldName, String Condition)
	{
		String sRes = null;
		if(m_lstMappings.containsKey(FieldName))
		{
			MapItem item = m_lstMappings.get(FieldName);
			sRes = item.getField(Condition);
		}
		
		return sRes;
	}

	public String GetMapTable(String FieldName)
	{
		String sRes = null;
		if(m_lstMappings.containsKey(FieldName))
		{
			MapItem item = m_lstMappings.get(FieldName);
			sRes = item.getTable();
		}
		
		return sRes;
	}

	public String GetMapTable(String FieldName, String Condition)
	{
		String sRes = null;
		if(m_lstMappings.containsKey(FieldName))
		{
			MapItem item = m_lstMappings.get(FieldName);
			sRes = item.getTable(Condition);
		}
		
		return sRes;
	}
	
	public boolean HasConditions(String FieldName)
	{
		boolean bRes = false;
		
		if(this.m_lstMappings.containsKey(FieldName))
		{
			MapItem item = m_lstMappings.get(FieldName);
			bRes = item.HasConditions();
		}
		
		return bRes;
	}
	
	public boolean IsMapped(String FieldName)
	{
		return m_lstMappings.containsKey(FieldName);
	}
}
