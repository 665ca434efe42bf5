/*
 * Holds one connection's database settings for an application and declares the database-specific
 * operations that concrete subclasses implement. The constructor fills in defaults. setNodeData
 * can then override the prefix, quoting, transaction support and connection string from an XML
 * node's attributes. Most setters OR a bit from XoneConnDataFlags into m_nFlags, so getFlags shows
 * which settings were changed. Convenience overloads forward to the abstract methods with a null
 * connection, and the execute forms choose whether to broadcast.
 */
package com.pelvera.db.commons;

import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import java.util.Vector;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.StringUtils;

public abstract class XoneConnectionData {
	/**
	 * The constructor substitutes this name when it is given an empty name.
	 */
	public static String MAIN_CONNECTION = "##MAIN_CONNECTION##";
	
	protected String m_strName;
	protected String m_strPrefix;

	protected String m_strConnString;
	protected boolean m_bIsReplicating;
	protected XmlNode m_xmlNodeData;
	protected IXoneApp m_owner;
	protected boolean m_bSupportsTransactions;
	protected int m_nMid;
	protected String m_strRowIdFieldName;
	protected String m_strSqlFieldName;
	protected int m_nRowIdLength;
	protected int m_nOperIdLength;
	/**
	 * Starts empty, and getInitStrings returns this same vector, so callers fill it in place.
	 */
	protected Vector<String> m_lstInitStrings;
	protected int m_nDbId;		
	protected String m_strDatemask;
	/**
	 * Bits from XoneConnDataFlags. This class's setters only ever set bits and never clear them;
	 * the field starts at zero.
	 */
	protected int m_nFlags;	

	/**
	 * Quote strings default to empty, and setNodeData or the quote setters replace them.
	 */
	protected String m_strTableQuoteOpen = "";
	protected String m_strTableQuoteClose = "";

	protected String m_strFieldQuoteOpen = "";
	protected String m_strFieldQuoteClose = "";
	protected boolean m_bSubqueries;
	protected boolean m_bHasTblField;

	protected XoneMessageHolder m_messages;

	/**
	 * Owner must not be null because its message holder is read here. The defaults set below
	 * (ROWID, SQL, 50, 35) set no flag bits.
	 */
	public XoneConnectionData(String Name, IXoneApp Owner) {
		if (StringUtils.IsEmptyString(Name)) {
			m_strName = MAIN_CONNECTION;
		} else {
			m_strName = Name;
		}

		m_owner = Owner;
		m_strRowIdFieldName = "ROWID";
		m_strSqlFieldName = "SQL";
		m_nOperIdLength = 50;
		m_nRowIdLength = 35;
		m_lstInitStrings = new Vector<String>();
		m_messages = Owner.getMessageHolder();
	}
	
	
	public String getName() {
		return m_strName;
	}

	public String getPrefix() {
		return m_strPrefix;
	}

	public void setPrefix(String value) {
		m_strPrefix = value;
		m_nFlags |= XoneConnDataFlags.PREFIX_MODIFIED;
	}

	public com.pelvera.xml.XmlNode getNodeData() {
		return m_xmlNodeData;
	}

	public boolean supportsTransactions() {
		return m_bSupportsTransactions;
	}

	/**
	 * Each string attribute is applied only when it is non-empty, so a missing attribute keeps the
	 * current value. The transactions setting is reassigned every time, with false passed as its
	 * default. A null node is stored and changes nothing else.
	 */
	public void setNodeData(com.pelvera.xml.XmlNode value) {
		String str;

		m_xmlNodeData = value;
		if (value != null) {
			str = XmlUtils.GetNodeAttr(m_xmlNodeData, "prefix");
			if (!StringUtils.IsEmptyString(str)) {
				setPrefix(str);
			}

			str = XmlUtils.GetNodeAttr(m_xmlNodeData, "tablequote");
			if (!StringUtils.IsEmptyString(str)) {
				// A one-character value quotes both sides. A longer value uses its first character
				// to open and the rest to close, so "[]" gives "[" and "]", and "<<>" gives "<"
				// and "<>".
				if (str.length() == 1) {
					setTableQuoteOpen(str);
					setTableQuoteClose(str);
				} else {
					setTableQuoteOpen(str.substring(0, 1));
					setTableQuoteClose(str.substring(1, str.length()));
				}
			}

			str = XmlUtils.GetNodeAttr(m_xmlNodeData, "fieldquote");
			if (!StringUtils.IsEmptyString(str)) {
				if (str.length() == 1) {
					setFieldQuoteOpen(str);
					setFieldQuoteClose(str);
				} else {
					setFieldQuoteOpen(str.substring(0, 1));
					setFieldQuoteClose(str.substring(1, str.length()));
				}
			}

			m_bSupportsTransactions = StringUtils.ParseBoolValue(m_xmlNodeData.getAttrValue("transactions"), false);
			str = m_xmlNodeData.getAttrValue("connstring");

			if (!StringUtils.IsEmptyString(str)) {
				// The value is assigned to the field directly rather than through setConnString,
				// so the CONNSTRING_MODIFIED bit is not set here.
				m_strConnString = str;
			}

		}
	}

	public String getConnString() {
		return m_strConnString;
	}

	public void setConnString(String value) {
		m_strConnString = value;
		m_nFlags |= XoneConnDataFlags.CONNSTRING_MODIFIED;
	}

	public boolean getIsReplicating() {
		return m_bIsReplicating;
	}

	public void setIsReplicating(boolean value) {
		m_bIsReplicating = value;
	}

	public int getMID() {
		return m_nMid;
	}

	public void setMID(int value) {
		m_nMid = value;
	}

	public int getDBID() {
		return m_nDbId;
	}

	public void setDBID(int value) {
		m_nDbId = value;
	}

	public String getRowIdFieldName() {
		return m_strRowIdFieldName;
	}

	public void setRowIdFieldName(String value) {
		m_strRowIdFieldName = value;
		// An empty value falls back to ROWID and leaves the flag unset.
		if (StringUtils.IsEmptyString(m_strRowIdFieldName)) {
			m_strRowIdFieldName = "ROWID";
		} else {
			m_nFlags |= XoneConnDataFlags.ROWIDFIELD_MODIFIED;
		}
	}

	public String getSqlFieldName() {
		return m_strSqlFieldName;
	}

	public void setSqlFieldName(String value) {
		m_strSqlFieldName = value;
		m_nFlags |= XoneConnDataFlags.SQLFIELD_MODIFIED;
	}

	public int getRowIdLength() {
		return m_nRowIdLength;
	}

	public void setRowIdLength(int value) {
		m_nRowIdLength = value;
		// Values below 35 are raised to 35 and leave the flag unset. For example, 20 stores 35,
		// while 40 stores 40 and sets ROWIDLEN_MODIFIED.
		if (m_nRowIdLength < 35) {
			m_nRowIdLength = 35;
		} else {
			m_nFlags |= XoneConnDataFlags.ROWIDLEN_MODIFIED;
		}
	}

	public int getOperIdLength() {
		return m_nOperIdLength;
	}

	public void setOperIdLength(int value) {
		m_nOperIdLength = value;
		// The same floor rule applies with 50: 10 stores 50 without a flag, and 60 stores 60 and
		// sets the flag.
		if (m_nOperIdLength < 50) {
			m_nOperIdLength = 50;
		} else {
			m_nFlags |= XoneConnDataFlags.OPERIDLEN_MODIFIED;
		}
	}

	public Vector<String> getInitStrings() {
		return m_lstInitStrings;
	}

	public String getDatemask() {
		return m_strDatemask;
	}

	public void setDatemask(String value) {
		m_strDatemask = value;
		// The mask is stored even when it is empty, but only a non-empty value sets the flag.
		if (!StringUtils.IsEmptyString(m_strDatemask)) {
			m_nFlags |= XoneConnDataFlags.DATEMASK_MODIFIED;
		}
	}

	public int getFlags() {
		return m_nFlags;
	}

	public String getTableQuoteOpen() {
		return m_strTableQuoteOpen;
	}

	/**
	 * The open and close setters share one flag bit, so a non-empty value in either marks table
	 * quoting as changed; field quotes work the same way.
	 */
	public void setTableQuoteOpen(String value) {
		m_strTableQuoteOpen = value;
		if (!StringUtils.IsEmptyString(value)) {
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
		}
	}

	public String getTableQuoteClose() {
		return m_strTableQuoteClose;
	}

	public void setTableQuoteClose(String value) {
		m_strTableQuoteClose = value;
		if (!StringUtils.IsEmptyString(value)) {
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
		}
	}

	public String getFieldQuoteOpen() {
		return m_strFieldQuoteOpen;
	}

	public void setFieldQuoteOpen(String value) {
		m_strFieldQuoteOpen = value;
		if (!StringUtils.IsEmptyString(value)) {
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;
		}
	}

	public String getFieldQuoteClose() {
		return m_strFieldQuoteClose;
	}

	public void setFieldQuoteClose(String value) {
		m_strFieldQuoteClose = value;
		if (!StringUtils.IsEmptyString(value)) {
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;
		}
	}

	public boolean getSubqueries() {
		return m_bSubqueries;
	}

	public void setSubqueries(boolean value) {
		m_bSubqueries = value;
		m_nFlags |= XoneConnDataFlags.SUBQUERIES_MODIFIED;
	}

	/**
	 * Returns the prefix followed by an underscore, so "ABC" gives "ABC_", or an empty string when
	 * no prefix is set.
	 */
	public String getDevelopedPrefix() {
		if (StringUtils.IsEmptyString(m_strPrefix)) {
			return "";
		}

		return m_strPrefix + "_";
	}

	/**
	 * Calls the single-argument GetNewConnection up to RetryCount times, sleeping 200 ms after
	 * each null result, and returns the first non-null connection. Exceptions, including
	 * interruption of the sleep, propagate at once. With RetryCount 3 and every attempt null, it
	 * waits about 600 ms and returns null; with RetryCount 0 or less it returns null without
	 * trying.
	 */
	public Connection GetNewConnection(int RetryCount, boolean ReadOnly) throws Exception {
		Connection conn;
		int i;

		conn = null;
		for (i = 0; i < RetryCount; i++) {
			conn = GetNewConnection(ReadOnly);
			if (conn != null) {
				break;
			} else {
				Thread.sleep(200);
			}
		}
		return conn;
	}

	public String PrepareSqlString(String Sentence) throws Exception {
		// Delegates with field escaping and field quoting both turned off.
		return PrepareSqlString(Sentence, false, false);
	}

	public ResultSet CreateRecordset(String Sentence) throws Exception {
		return CreateRecordset(null, Sentence);
	}

	public ResultSet CreateRecordset(SqlParser Sentence) throws Exception {
		return CreateRecordset(null, Sentence);
	}

	/**
	 * These overloads pass a null connection to the abstract methods. The plain forms pass true
	 * for BroadCast and the Local forms pass false.
	 */
	public Object ExecuteSqlString(String Sentence) throws Exception {
		return ExecuteSqlString(null, Sentence, true);
	}

	public Object ExecuteParsedSql(SqlParser Sentence) throws Exception {
		return ExecuteParsedSql(null, Sentence, true);
	}

	public Object ExecuteLocalSqlString(String Sentence) throws Exception {
		return ExecuteSqlString(null, Sentence, false);
	}

	public Object ExecuteLocalParsedSql(SqlParser Sentence) throws Exception {
		return ExecuteParsedSql(null, Sentence, false);
	}

	/**
	 * The default transaction hooks do nothing and commit returns null; a subclass may override
	 * them.
	 */
	public Object commit() throws Exception {
		return null;
	}

	public void beginTrans() throws Exception {
	}

	public void rollBack() throws Exception {
	}

	/**
	 * The retry loop above calls this method, and a null return makes that loop sleep and try
	 * again.
	 */
	public abstract Connection GetNewConnection(boolean ReadOnly) throws Exception;

	public abstract void Terminate();
	
	public abstract String FixObjectName(String N);

	public abstract String PrepareSqlString(String Sentence, boolean EscapeFields,
			boolean QuotedFields) throws Exception;

	public abstract String EscapeString(String theString);

	public abstract ResultSet CreateRecordset(Connection conn, String Sentence) throws Exception;

	public abstract ResultSet CreateRecordset(Connection conn, String Sentence, int Direction)
			throws Exception;

	public abstract ResultSet CreateRecordset(Connection conn, SqlParser Sentence) throws Exception;

	public abstract ResultSet CreateRecordset(Connection conn, SqlParser Sentence, int Direction)
			throws Exception;

	public abstract boolean acceptsParsedSentences();

	public abstract Object ExecuteSqlString(Connection consql, String strSql, boolean BroadCast)
			throws SQLException, Exception;

	public abstract Object ExecuteParsedSql(Connection consql, SqlParser spSql, boolean BroadCast)
			throws SQLException, Exception;

	/**
	 * The remaining abstract members leave dialect details to each subclass: row id generation,
	 * escaping, outer joins, key retrieval, field quoting, TOP and LIMIT support, and custom
	 * operators.
	 */
	public abstract String GenerateRowId(String TableName);

	public abstract boolean HasEscapeChars();

	public abstract boolean IsOuterJoinSupported();

	public abstract boolean retrievesAutonumericKeys();

	public abstract String DevelopObjectValue(Object value);

	public abstract long RetrieveNumericKey(String TableName, String KeyField,
			String ReserveField, String SearchField) throws Exception;

	public abstract String QuoteFieldName(String Name) ;

	public abstract boolean isUniqueRowID(String TableName, String RowID) throws Exception;

	public abstract boolean TopAllowed();

	public abstract boolean LimitAllowed();

	public abstract String InsertTop(String strSql, int Top);
	
	public abstract String ReplaceCustomOper(IFieldProperties f, String Field, String Oper) throws Exception;
}
