/*
 * Holds the settings for one database engine, read once from an XML node: quote characters for
 * table and field names, the names and length of the row-id, timestamp and SQL columns, flags for
 * probing, transactions and subqueries, character escapes, start-up statements and the date mask.
 * The XML constructor fills each field from a child node and keeps the default when that node or
 * its attribute is absent or empty. The name-only constructor keeps just the defaults. Afterwards
 * fields are read and changed through getters and setters, and EscapeString applies the escape
 * table to values.
 */
package xone.runtime.core;

import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDbmsHolder 
{
	private String			m_strName;
	private String			m_strDatemask;
	private String			m_strTableQuoteOpen;
	private String			m_strTableQuoteClose;
	private String			m_strFieldQuoteOpen;
	private String			m_strFieldQuoteClose;
	private String			m_strRowIdFieldName;
	private String			m_strTimestampFieldName;
	/**
	 * Default column name, kept when the XML has no sql-field node or gives it an empty name.
	 */
	private String			m_strSqlFieldName 				= "SQL";
	private boolean			m_bProbe;
	/**
	 * Transactions default to on; only a transactions node with a non-empty value can turn them
	 * off.
	 */
	private boolean			m_bTransactions					= true;
	private boolean			m_bSubqueries;
	/**
	 * Start-up statements, one per non-empty initialize-string node, in document order.
	 */
	private Vector<String>	m_lstInitStrings		= new Vector<String>();
	private XmlNode			m_xmlData;
	/**
	 * Maps each character sequence to its replacement text; filled only from char nodes that have
	 * both value and escape-to set.
	 */
	private Hashtable<String, String> 	m_lstEscapeChars		= new Hashtable<String, String>();
	private boolean			m_bHasEscapeChars;
	/**
	 * Row-id length; it stays 35 unless the rowid-field node gives a positive length.
	 */
	private int				m_nRowIdLength			= 35;

	/**
	 * Builds the settings from the engine's XML node; a null node gives the name JDB and all
	 * defaults.
	 */
	public XoneDbmsHolder(XmlNode Data)
	{
		m_strRowIdFieldName = "ROWID";
		m_strTimestampFieldName = "TIMESTAMP";
		m_strDatemask = GetSystemDatemask();
		m_nRowIdLength = 35;
		
		m_xmlData = Data;
		
		if (m_xmlData != null) {
			m_strName = XmlUtils.GetNodeAttr(Data, "name");
			String strValue = XmlUtils.GetNodeAttr(m_xmlData, "probe");
			
			if (!StringUtils.IsEmptyString(strValue)) {
				m_bProbe = StringUtils.ParseBoolValue(strValue, false);
			}
			
			XmlNode xn = m_xmlData.SelectSingleNode("tablequote");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "value");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					// A one-character value quotes both sides; otherwise the first character opens
					// and the rest closes, so "[]" gives "[" and "]", and "<<>" gives "<" and
					// "<>".
					if (strValue.length() == 1) {
						m_strTableQuoteClose = strValue;
						m_strTableQuoteOpen = strValue;
					} else {
						m_strTableQuoteOpen = strValue.substring(0, 1);
						m_strTableQuoteClose = strValue.substring(1, strValue.length());
					}
				}
			}
			
			// Field quotes follow the same one-or-split rule as table quotes.
			xn = m_xmlData.SelectSingleNode("fieldquote");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "value");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					if (strValue.length() == 1) {
						m_strFieldQuoteClose = strValue;
						m_strFieldQuoteOpen = strValue;
					} else {
						m_strFieldQuoteOpen = strValue.substring(0, 1);
						m_strFieldQuoteClose = strValue.substring(1, strValue.length());
					}
				}
			}
	
			xn = m_xmlData.SelectSingleNode("rowid-field");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "name");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					m_strRowIdFieldName = strValue;	
				}
				
				strValue = XmlUtils.GetNodeAttr(xn, "length");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					int nLength = NumberUtils.SafeToInt(strValue);
					// Only a positive parsed length replaces the default of 35; zero or below
					// keeps it.
					if (nLength > 0)
						m_nRowIdLength = nLength;
				}
			}	
	
			xn = m_xmlData.SelectSingleNode("timestamp-field");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "name");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					m_strTimestampFieldName = strValue;	
				}
			}	
	
			xn = m_xmlData.SelectSingleNode("sql-field");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "name");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					m_strSqlFieldName = strValue;
				}
			}	
	
			xn = m_xmlData.SelectSingleNode("transactions");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "value");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					m_bTransactions = StringUtils.ParseBoolValue(strValue, true);
				}
			}	
	
			xn = m_xmlData.SelectSingleNode("subqueries");
			
			if (xn != null) {
				strValue = XmlUtils.GetNodeAttr(xn, "value");
				
				if (!StringUtils.IsEmptyString(strValue)) {
					m_bSubqueries = StringUtils.ParseBoolValue(strValue, false);
				}
			}	
			
			XmlNode ecNode = m_xmlData.SelectSingleNode("escape-chars");
			if (ecNode != null) {
				XmlNodeList xl = ecNode.SelectNodes("char");
				for (int i = 0; i < xl.count(); i++) {
					XmlNode xc = xl.get(i);
					strValue = XmlUtils.GetNodeAttr(xc, "value");
					String strXlat = XmlUtils.GetNodeAttr(xc, "escape-to");
					
					if ((!StringUtils.IsEmptyString(strValue)) && (!StringUtils.IsEmptyString(strXlat))) {
						m_lstEscapeChars.put(strValue, strXlat);
					}
				}
			}
	
			// Cached at load time so callers can test for escapes without looking at the table.
			m_bHasEscapeChars = (m_lstEscapeChars.size() > 0);
			
			XmlNodeList xl = m_xmlData.SelectNodes("initialize-string");
			for (int i = 0; i < xl.count(); i++) {
				strValue = XmlUtils.GetNodeAttr(xl.get(i), "value");
				if (!StringUtils.IsEmptyString(strValue)) {
					m_lstInitStrings.addElement(strValue);
				}
			}
	
			// A date node rebuilds the mask from its format, order and normalize attributes;
			// normalize defaults to true.
			xn = m_xmlData.SelectSingleNode("date");
			
			if (xn != null) {
				String strFormat = XmlUtils.GetNodeAttr(xn, "format");
				String strOrder = XmlUtils.GetNodeAttr(xn, "order");
				boolean bNormalize = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(xn, "normalize"), true);
				
				// An empty order attribute falls back to dmy, so the order is never empty from
				// here on.
				if (StringUtils.IsEmptyString(strOrder)) {
					strOrder = "dmy";
				}
				
				if (StringUtils.IsEmptyString(strOrder)) {
					strOrder = StringUtils.NormalizeDateMask(m_strDatemask);
				}
				
				// A normalized mask is "##", the first character of the format, then the order,
				// e.g. format "iso" with order "ymd" gives "##iymd"; an empty format leaves the
				// mask unchanged.
				if (bNormalize) {
					if (!StringUtils.IsEmptyString(strFormat))
						m_strDatemask = "##" + strFormat.substring(0, 1) + strOrder;
				} else {
					// Without normalizing, the format is used as given with each __date__ replaced
					// by the order, e.g. "'__date__'" with order "dmy" becomes "'dmy'".
					strFormat = StringUtils.Replace(strFormat, "__date__", strOrder);
					m_strDatemask = strFormat;
				}
			}
		} else {
			m_strName = "JDB";
		}
	}

	/**
	 * Builds settings from a name alone: quotes stay null, transactions on, probe and subqueries
	 * off, with no escapes and no start-up statements.
	 */
	public XoneDbmsHolder(String Name)
	{
		m_strName = Name;
		m_strTimestampFieldName = "TIMESTAMP";
		m_strDatemask = GetSystemDatemask();
		m_strRowIdFieldName = "ROWID";
		m_nRowIdLength = 35;
	}

	public String getName()
	{
		return m_strName;
	}

	public String getDatemask()
	{
		return m_strDatemask;
	}

	public void setDatemask(String value)
	{
		m_strDatemask = value;
	}

	/**
	 * Returns the held list itself, so changes made by a caller are seen by this holder.
	 */
	public Vector<String> getInitStrings()
	{
		return m_lstInitStrings;
	}

	public boolean getProbe()
	{
		return m_bProbe;
	}
	
	public void setProbe(boolean value)
	{
		m_bProbe = value;
	}

	public String getTableQuoteOpen()
	{
		return m_strTableQuoteOpen;
	}

	public void setTableQuoteOpen(String value)
	{
		m_strTableQuoteOpen = value;
	}

	public String getTableQuoteClose()
	{
		return m_strTableQuoteClose;
	}

	public void setTableQuoteClose(String value)
	{
		m_strTableQuoteClose = value;
	}

	public String getFieldQuoteOpen()
	{
		return m_strFieldQuoteOpen;
	}

	public void setFieldQuoteOpen(String value)
	{
		m_strFieldQuoteOpen = value;
	}

	public String getFieldQuoteClose()
	{
		return m_strFieldQuoteClose;
	}

	public void setFieldQuoteClose(String value)
	{
		m_strFieldQuoteClose = value;
	}

	public String getRowIdFieldName()
	{
		return m_strRowIdFieldName;
	}

	public void setRowIdFieldName(String value)
	{
		m_strRowIdFieldName = value;
	}

	public int getRowIdLength() {
		return m_nRowIdLength;
	}

	public void setRowIdLength(int value) {
		m_nRowIdLength = value;
	}
	
	public String getTimestampFieldName()
	{
		return m_strTimestampFieldName;
	}

	public void setTimestampFieldName(String value)
	{
		m_strTimestampFieldName = value;
	}

	public boolean getTransactions()
	{
		return m_bTransactions;
	}

	public void setTransactions(boolean value)
	{
		m_bTransactions = value;
	}

	public boolean getSubqueries()
	{
		return m_bSubqueries;
	}

	public void setSubqueries(boolean value)
	{
		m_bSubqueries = value;
	}

	/**
	 * Set only by the XML constructor; a holder built from a name reports false.
	 */
	public boolean getHasEscapeChars()
	{
		return m_bHasEscapeChars;
	}

	/**
	 * The XML node given to the constructor, or null for a holder built from a name.
	 */
	public XmlNode getData()
	{
		return m_xmlData;
	}

	public String getSqlFieldName() {
		return m_strSqlFieldName;
	}

	public void setSqlFieldName(String value) {
		m_strSqlFieldName = value;
	}

	/**
	 * Default mask used by both constructors before any date node is applied.
	 */
	private String GetSystemDatemask() {
		return "dmy";
	}

	/**
	 * Replaces every occurrence of each mapped sequence with its escape-to text, one mapping after
	 * another in the table's key order, which Hashtable does not define; e.g. with "'" mapped to
	 * "''", "it's" becomes "it''s". With no mappings the value comes back unchanged.
	 */
	public String EscapeString(String Value)
	{
		if (m_lstEscapeChars.size() == 0)
			return Value;
		
		Enumeration<String> e = m_lstEscapeChars.keys();
		while (e.hasMoreElements()) {
			String strChar = e.nextElement();
			// The indexOf check skips the replace call for sequences not present; the value must
			// be non-null here, since indexOf is called on it.
			if (Value.indexOf(strChar) != -1) {
				Value = StringUtils.Replace(Value, strChar, m_lstEscapeChars.get(strChar));
			}
		}
		return Value;
	}
}
