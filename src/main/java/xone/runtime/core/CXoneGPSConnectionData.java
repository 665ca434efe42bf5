/*
 * Adapts a GPS connection to the generic connection-data contract, keeping one lazily created
 * CGSGPSConnection built from the inherited connection string. Every execute and recordset method
 * given a null connection falls back to that cached instance. Terminate closes and drops it, so
 * the next call builds a new one. For parsed sentences, acceptsParsedSentences decides whether the
 * SqlParser is passed as is or regenerated into SQL text first. The SQL rewriting hooks return
 * their input unchanged, and the capability flags report no TOP, LIMIT, escaping or outer-join
 * support.
 */
package xone.runtime.core;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

public class CXoneGPSConnectionData extends XoneConnectionData{

	private CGSGPSConnection m_conn = null;

	public CXoneGPSConnectionData(String Name, IXoneApp Owner) {
		super(Name, Owner);
		
	}
	
	@Override
	public boolean TopAllowed() {
		return false;
	}

	@Override
	public boolean LimitAllowed() {
		return false;
	}

	@Override
	public boolean HasEscapeChars() {
		return false;
	}

	@Override
	public ResultSet CreateRecordset(Connection Connection, String Sentence,
			int MaxRows) throws Exception {
		// This overload returns no recordset at all, unlike the two-argument string overload
		// below.
		return null;
	}

	@Override
	public Connection GetNewConnection(boolean ReadOnly) throws Exception {
		
		// Both ReadOnly values get the same cached instance, which is created on the first call.
		if (m_conn == null)
			m_conn = new CGSGPSConnection (this.m_strConnString);
		
		return m_conn;
	}

	@Override
	public Object ExecuteSqlString(Connection conn, String Sentence,
			boolean Replicate) throws SQLException, Exception {
		
		// A null connection uses the cached one, opening it when none is cached.
		if (conn == null)
		{
			conn = GetNewConnection(false);
		}
		
		return conn.execute(Sentence);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String Sentence)
			throws Exception {
		
		if (conn == null)
		{
			conn = GetNewConnection(false);
		}
		
		ResultSet rs = conn.createStatement().executeQuery(Sentence, 10);
		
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
		return null;
	}

	@Override
	public String DevelopObjectValue(Object Value) {
		return null;
	}

	@Override
	public void Terminate() {
		// Close errors are swallowed and the reference is cleared either way, so a later
		// GetNewConnection opens a fresh connection.
		if (m_conn!=null)
		{
			try {
				m_conn.close();						
			} 
			catch(Exception e){}
			
			m_conn = null;
		}	
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return false;
	}

	@Override
	public ResultSet CreateRecordset(Connection Connection,
			SqlParser Sentence, int MaxRows) throws Exception {
		
		Connection c = Connection;
		if (c == null)
		{			
			c = GetNewConnection(false);
		}
		
		ResultSet rs;
		
		// Asked on every call; when no connection is cached, this can create it before the query
		// runs.
		if (acceptsParsedSentences ())
			rs = c.executeQuery(Sentence);				
		else			
			rs = c.executeQuery(Sentence.RegenerateSql());
		
		return rs;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence)
			throws Exception {
		
		// Delegates to the three-argument overload with MaxRows set to 1.
		return CreateRecordset (conn, Sentence, 1);
	}

	@Override
	public Object ExecuteParsedSql(Connection Connection, SqlParser Sentence,
			boolean Replicate) throws SQLException, Exception {
	
		Connection c = Connection;
		if (c == null)
		{			
			c = GetNewConnection(false);
		}
		
		Object oExec;
		
		if (acceptsParsedSentences ())
			oExec = c.execute(Sentence);
		else
			oExec = c.execute(Sentence.RegenerateSql());
		
		return oExec;
	}

	@Override
	public long RetrieveNumericKey(String TableName, String KeyName,
			String RowIdFieldName, String RowId) throws Exception {
		
		// Numeric key retrieval always fails here.
		throw new Exception("Unsupported feature.");
	}

	@Override
	public boolean isUniqueRowID(String tableName, String RowID) {
		return true;
	}
	
	@Override
	public boolean acceptsParsedSentences() {
		
		boolean bReturn = false;
		
		// With nothing cached, a connection is created so the answer can come from it; if creation
		// throws, the stack trace is printed and false is returned.
		if (m_conn!=null)
			bReturn = m_conn.acceptsParsedSentences();
		else
		{			
			Connection c = null;
			
			try {
				
				c = GetNewConnection(true);
								
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (c!=null)				
				bReturn = c.acceptsParsedSentences();
		}
		
		return bReturn;
	}
	
	@Override
	public boolean retrievesAutonumericKeys ()
	{
		return false;
	}
}
