/*
 * Adapts the generic connection-data interface to an XML-RPC backend. A single XMLRPCConnection is
 * created lazily from the connection string, and the same instance serves every call until
 * Terminate drops it. Most SQL-dialect hooks return their input unchanged or report a feature as
 * unsupported, because the statements go to the connection as they are. Parsed statements are
 * passed either as parser objects or as regenerated SQL text, depending on what the connection
 * reports.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

import xone.utils.ObjectDeveloper;

/**
 * Implementa una conexión de datos para XML RPC.
 */
public class XoneXMLRPCConnectionData extends XoneConnectionData {

	/**
	 * Cached connection, shared by all callers until Terminate clears it.
	 */
	private XMLRPCConnection m_conn = null;
	protected ObjectDeveloper m_developer = new ObjectDeveloper();
	private Context _context;

	public XoneXMLRPCConnectionData(String Name, IXoneApp Owner, Context context) {

		super(Name, Owner);
		_context=context;
	}

	public boolean TopAllowed() {
		return false;
	}

	public boolean LimitAllowed() {
		return false;
	}

	public boolean HasEscapeChars() {
		return false;
	}

	public ResultSet CreateRecordset(Connection Connection,	String Sentence, int MaxRows) throws Exception {
		return null;
	}

	@Override
	public Connection GetNewConnection(boolean ReadOnly) throws Exception {
		// ReadOnly is ignored; every caller gets the same cached instance.
		if (m_conn == null)
			m_conn = new XMLRPCConnection(m_strConnString, _context,
					m_owner.getApplicationName(), m_owner.getAppPath());

		return m_conn;
	}

	public Object ExecuteSqlString(Connection conn, String Sentence,
			boolean Replicate) throws com.pelvera.db.commons.SQLException,
			Exception {

		// A null conn uses the cached connection, creating it if none is cached.
		if (conn == null) {
			conn = GetNewConnection(false);
		}

		return conn.execute(Sentence);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String Sentence)
			throws Exception {

		if (conn == null) {
			conn = GetNewConnection(false);
		}

		Statement smt = conn.createStatement();

		// The row limit passed here is fixed at 10 whatever the caller needs.
		ResultSet rs = smt.executeQuery(Sentence, 10);

		return rs;
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties Collection,
			String Sentence, String OperName) throws Exception {

		return Sentence;
	}

	@Override
	public String PrepareSqlString(String Sentence, boolean ChkGroup,
			boolean Prefiltered) throws Exception {

		return Sentence;
	}

	@Override
	public String InsertTop(String Sentence, int Rows) {

		return Sentence;
	}

	@Override
	public String QuoteFieldName(String FieldName) {

		return FieldName;
	}

	@Override
	public String FixObjectName(String ObjectName) {

		return ObjectName;
	}

	@Override
	public String EscapeString(String Value) {

		return Value;
	}

	@Override
	public String GenerateRowId(String TableName) {

		// Returns null, so no row ids are generated on this side.
		return null;
	}

	@Override
	public String DevelopObjectValue(Object Value) {

		return m_developer.DevelopObjectValue(Value);
	}

	@Override
	public void Terminate() {

		// Close errors are swallowed so that the reference is always cleared and the next
		// GetNewConnection builds a new connection.
		if (m_conn != null) {
			try {
				m_conn.close();
			} catch (Exception e) {
			}
		}

		m_conn = null;
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return false;

	}

	@Override
	public ResultSet CreateRecordset(Connection connection, SqlParser Sentence,
			int MaxRows) throws Exception {

		Connection c_tconn = connection;

		if (c_tconn == null)
			c_tconn = this.GetNewConnection(false);

		// MaxRows is not passed on; the connection decides whether it receives the parser or
		// regenerated SQL.
		return acceptsParsedSentences() ? c_tconn.executeQuery(Sentence)
				: c_tconn.executeQuery(Sentence.RegenerateSql());
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence)
			throws Exception {

		// Delegates with a MaxRows of 1, which the three-argument overload does not use.
		return CreateRecordset(conn, Sentence, 1);
	}

	@Override
	public Object ExecuteParsedSql(Connection connection, SqlParser Sentence,
			boolean Replicate) throws SQLException, Exception {

		Connection c_tconn = connection;

		if (c_tconn == null)
			c_tconn = this.GetNewConnection(false);

		return acceptsParsedSentences() ? c_tconn.execute(Sentence)
				: c_tconn.execute(Sentence.RegenerateSql());
	}

	@Override
	public long RetrieveNumericKey(String TableName, String KeyName,
			String RowIdFieldName, String RowId) throws Exception {
		// Always throws, so numeric keys can never be fetched through this backend.
		throw new Exception("Unsupported feature.");
	}

	@Override
	public boolean acceptsParsedSentences() {
		boolean bRes = false;

		if (m_conn != null)
			bRes = m_conn.acceptsParsedSentences();
		else {
			Connection conn = null;

			try {
				// Creating the connection here also caches it in m_conn; if creation fails, the
				// answer is false.
				conn = GetNewConnection(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Assigns and tests at once: a connection that is still null leaves bRes false.
			if (bRes = conn != null) {
				bRes = conn.acceptsParsedSentences();
				conn = null;
			}
		}

		return bRes;
	}

	@Override
	public boolean retrievesAutonumericKeys() {
		return false;
	}

	@Override
	public boolean isUniqueRowID(String tableName, String RowID)
			throws Exception {
		// Always answers true without checking the server.
		return true;
	}

}
