/*
 * Adapts an RSS connection to the generic connection-data contract. It holds one lazily built
 * CGSRSSConnection, created from the connection string, the Android context, and the owner's
 * application name and path. Execute and recordset calls without an explicit connection run on
 * that cached instance, and Terminate closes and forgets it. Values are formatted through the held
 * ObjectDeveloper. The other SQL-shaping hooks pass text through untouched and report no TOP,
 * LIMIT, escaping or outer-join support.
 */
package xone.runtime.core;

import android.content.Context;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

import xone.utils.ObjectDeveloper;

public class CXoneRSSConnectionData extends XoneConnectionData{

	private CGSRSSConnection m_conn = null;
	
	/**
	 * Formats values for DevelopObjectValue; each instance gets its own.
	 */
	protected ObjectDeveloper m_developer = new ObjectDeveloper();

	private Context _context;

	public CXoneRSSConnectionData(String Name, IXoneApp Owner, Context context) {
		super(Name, Owner);
		
		// The context is kept only to hand to the connection when GetNewConnection first builds
		// it.
		_context = context;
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
		// Returns no recordset; the two-argument string overload is the one that queries.
		return null;
	}

	@Override
	public Connection GetNewConnection(boolean ReadOnly) throws Exception {
		
		// Built once and reused for every ReadOnly value until Terminate clears it; the owner's
		// name and path are read at this moment.
		if (m_conn == null)
			m_conn = new CGSRSSConnection(this.m_strConnString, _context, m_owner.getApplicationName (), m_owner.getAppPath ());
		
		return m_conn;
	}

	@Override
	public Object ExecuteSqlString(Connection conn, String Sentence,
			boolean Replicate) throws SQLException, Exception {
		
		// A null connection reuses the cached one, creating it if needed. The sentence runs on
		// the resolved connection.
		if (conn == null)
		{
			conn = GetNewConnection (false);
		}
		
		return conn.execute(Sentence);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String Sentence)
			throws Exception {
		
		if (conn == null)
		{
			conn = GetNewConnection (false);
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
		return m_developer.DevelopObjectValue(Value);
	}

	@Override
	public void Terminate() {
		// Close failures are ignored and m_conn is always reset, so the next use reconnects.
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
			// As in the string overloads, a null connection here reuses the cached one.
			c = GetNewConnection (false);
		}
		
		ResultSet rs;
		
		// Checked on each call, and it may itself create the cached connection when none exists;
		// it decides whether SqlParser input is sent parsed or as regenerated SQL text.
		if (acceptsParsedSentences ())
			rs = c.executeQuery(Sentence);				
		else			
			rs = c.executeQuery(Sentence.RegenerateSql());
		
		return rs;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence)
			throws Exception {
		
		// MaxRows is fixed at 1 when delegating.
		return CreateRecordset (conn, Sentence, 1);
	}

	@Override
	public Object ExecuteParsedSql(Connection Connection, SqlParser Sentence,
			boolean Replicate) throws SQLException, Exception {
	
		Connection c = Connection;
		if (c == null)
		{			
			c = GetNewConnection (false);
		}
		
		Object oExec;
		
		if (acceptsParsedSentences ())
			oExec = c.execute(Sentence);
		else
			oExec = c.execute(Sentence.RegenerateSql());
		
		return oExec;
	}
	

	@Override
	public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId)
	throws Exception
	{
		// Numeric keys cannot be retrieved through this connection type.
		throw new Exception("Unsupported feature.");
	}


	@Override
	public boolean isUniqueRowID(String tableName, String RowID) {
		return true;
	}
	
	@Override
	public boolean acceptsParsedSentences() {
		
		boolean bReturn = false;
		
		// Without a cached connection, one is created with ReadOnly true; if creation fails, its
		// trace is printed and the answer is false.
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
