/*
 * Adapts the connection-data interface to a remote proxy. SQL goes through one lazily built
 * CGSProxyConnection, made from the inherited connection string and cached in m_conn. Dialect
 * features (TOP, LIMIT, escape characters, outer joins, autonumeric keys) are reported as
 * unsupported, and the text helpers hand their input back unchanged. Execute and query methods use
 * the caller's connection, or the cached proxy when given null. SqlParser sentences are sent as
 * objects or regenerated as SQL text depending on acceptsParsedSentences, and Terminate closes the
 * proxy so the next call builds a new one.
 */
package xone.runtime.core;

import com.jaltemex.db.impl.http.CGSProxyConnection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

public class CXoneRemoteConnectionData extends XoneConnectionData{
    
    /**
     * Shared by every call that receives a null connection; null until first needed and again
     * after Terminate.
     */
    private CGSProxyConnection m_conn=null;
    
    public CXoneRemoteConnectionData(String Name, IXoneApp Owner) {
        super(Name, Owner);
    }

    @Override
    public boolean TopAllowed() {
        return false;
    }
    
    @Override
    public boolean LimitAllowed(){
        return false;
    }
        
    @Override
    public boolean HasEscapeChars() {
        return false;
    }

    @Override
    public ResultSet CreateRecordset(Connection Connection, String Sentence, int MaxRows) throws Exception {
        return null;
    }     
   
    @Override
    public Connection GetNewConnection(boolean ReadOnly) throws Exception {
        // ReadOnly is ignored: every caller gets the same proxy instance, never a separate
        // connection.
        if (m_conn==null) 
            m_conn=new CGSProxyConnection(m_strConnString);
        return m_conn;
    }

    @Override
    public Object ExecuteSqlString(Connection conn, String Sentence, boolean Replicate) throws SQLException, Exception {
        if (conn==null)
        {
        	if (m_conn==null)
        		m_conn=new CGSProxyConnection(m_strConnString);
        	conn=m_conn;
        }
        return conn.execute(Sentence);
    }
    @Override
    public ResultSet CreateRecordset(Connection conn,
    		String Sentence) throws Exception {
    	if (conn==null)
        {
    		// A null connection falls back to the shared cached proxy, as in
    		// ExecuteSqlString.
    		conn=this.GetNewConnection(false);
        	
        }
    	
    	
    	ResultSet rs = conn.createStatement().executeQuery(Sentence,10);
		return rs;
    }

	@Override
	public String ReplaceCustomOper(IFieldProperties Collection, String Sentence, String OperName) throws Exception {
        return Sentence;
    }
    
    @Override
    public String PrepareSqlString(String Sentence,boolean ChkGroup,boolean Prefiltered) throws Exception{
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
        if (m_conn!=null)
            try {
                m_conn.close();
            }
            catch(Exception ce){
            }
        // Cleared even when close throws, so a later call builds a fresh proxy instead of reusing
        // a closed one.
        m_conn=null;
    }



	@Override
	public boolean IsOuterJoinSupported() {
		return false;
	}

	@Override
	public ResultSet CreateRecordset(Connection Connection, SqlParser Sentence, int MaxRows) throws Exception {
		Connection c=Connection;
		if (c==null)
			c=this.GetNewConnection(false);
		// The choice comes from the cached proxy's answer, which may be a different object from c
		// when the caller supplied its own connection.
		return (acceptsParsedSentences())?c.executeQuery(Sentence):c.executeQuery(Sentence.RegenerateSql());
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence) throws Exception {
		// MaxRows is not read by the overload it calls, so the 1 has no effect on the rows
		// returned.
		return CreateRecordset(conn,Sentence,1);
	}

	@Override
	public Object ExecuteParsedSql(Connection Connection, SqlParser Sentence, boolean Replicate) throws SQLException, Exception 
	{
		Connection c=Connection;
		if (c==null)
			c=this.GetNewConnection(false);
		return (acceptsParsedSentences())?c.execute(Sentence):c.execute(Sentence.RegenerateSql());
		
	}

	@Override
	public boolean isUniqueRowID(String tableName, String RowID) {
		return true;
	}

	@Override
	public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	@Override
	public boolean acceptsParsedSentences() {
		// Without a cached proxy, it creates one through GetNewConnection just to ask, which also
		// caches it; a creation failure is printed and answered as false.
		if (m_conn!=null)
			return m_conn.acceptsParsedSentences();
		Connection conn=null;
		try {
			conn=this.GetNewConnection(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (conn!=null)
			return conn.acceptsParsedSentences();
		return false;
	}

	@Override
	public boolean retrievesAutonumericKeys() {
		return false;
	}
    
}
