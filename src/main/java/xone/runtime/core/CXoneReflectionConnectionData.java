/*
 * Loads a connection implementation by class name at run time and wraps it in the generic
 * connection-data contract. createConnection instantiates the named class, and GetNewConnection
 * caches the result in m_conn. Every method given a null connection argument, and the transaction
 * methods, reuse that cached connection until Terminate closes and clears it. Parsed sentences are
 * forwarded as SqlParser objects or as regenerated SQL, depending on what the loaded connection
 * reports. Unlike the other adapters here, this one claims autonumeric key retrieval and passes
 * commit, begin and rollback through to the connection.
 */
package xone.runtime.core;

import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

import java.lang.reflect.Constructor;

import xone.utils.ObjectDeveloper;

public class CXoneReflectionConnectionData extends XoneConnectionData{

	private Connection m_conn = null;

	private Context _context;

	/**
	 * Fully qualified class name of the Connection implementation to load.
	 */
	private String _strProgID;

	protected ObjectDeveloper m_developer = new ObjectDeveloper();
	 
	public CXoneReflectionConnectionData(String sProgID, String Name, IXoneApp Owner, Context context) {
		
		super(Name, Owner);
		_context = context;
		_strProgID = sProgID;
	}
	
	// Instantiates the connection class named by the prog id through its (String, Context, String, String) constructor
	private Connection createConnection ()
	{
		Connection c = null;
		
		try
		{
			// The class must be loadable, expose a public constructor taking exactly these four
			// types, and implement Connection; otherwise the exception is caught below and null is
			// returned.
			Class<?> _class = Class.forName(_strProgID);
			
			if (_class != null)
			{
				Constructor ctor = _class.getConstructor(String.class, Context.class, String.class, String.class);
				
				if (ctor != null)
				{
					Object oConnection = ctor.newInstance(m_strConnString, _context, m_owner.getApplicationName (), m_owner.getAppPath ());
					
					if (oConnection != null)
						c  = (Connection)oConnection;
				}
			}
		}
		catch (Exception e)
		{
			c = null;
			e.printStackTrace();
		}
		
		return c;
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
		return null;
	}

	@Override
	public Connection GetNewConnection(boolean ReadOnly) throws Exception {
		
		// If createConnection returned null, nothing is cached, so each later call tries the load
		// again and may hand null to the caller.
		if (m_conn == null)
			m_conn = createConnection ();
		
		return m_conn;
	}

	@Override
	public Object ExecuteSqlString(Connection conn, String Sentence,
			boolean Replicate) throws SQLException, Exception {
		
		// A null connection uses the cached one, creating it if none exists. The statement runs on
		// the resolved connection.
		if (conn == null)
			conn = GetNewConnection (false);
			
		return conn.execute(Sentence);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String Sentence)
			throws Exception {
		
		if (conn == null)		
			conn = GetNewConnection (false);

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
		// Uses the fixed format arguments given here for every value.
		return m_developer.DevelopObjectValue(Value, "dmy", true);
	}

	@Override
	public void Terminate() {
		// Close errors are ignored and the cache is cleared, so later queries and transactions
		// start on a fresh instance.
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
			c = GetNewConnection (false);
		}
		
		ResultSet rs;
		
		// Evaluated on each call and may create the connection itself; it decides whether the
		// SqlParser or its regenerated SQL string is sent.
		if (acceptsParsedSentences ())
			rs = c.executeQuery(Sentence);				
		else			
			rs = c.executeQuery(Sentence.RegenerateSql());
		
		return rs;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence)
			throws Exception {
		
		// Passes MaxRows 1 to the three-argument overload.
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
		// Returns 0 for every table and key.
		return 0;
	}

	@Override
	public boolean isUniqueRowID(String tableName, String RowID) {
		return true;
	}

	@Override
	public boolean acceptsParsedSentences() {
		
		boolean bReturn = false;
		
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
		return true;
	}
	
	@Override
	public Object commit() throws Exception
	{
		// Without a cached connection there is nothing to commit, and null is returned.
		return m_conn==null ? null : m_conn.commit();
	}

	@Override
	public void beginTrans() throws Exception
	{
		// Starting a transaction creates the connection if needed, so later executes with a null
		// connection argument run on that same connection.
		if (m_conn == null)
			m_conn = createConnection();
		m_conn.beginTrans();
	}

	@Override
	public void rollBack() throws Exception
	{
		// Expects m_conn to exist already, as it does after beginTrans or any call that created
		// the connection.
		m_conn.rollback();
	}
}
