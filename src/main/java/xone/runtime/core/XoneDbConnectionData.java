/*
 * Connects the runtime to a local database through DriverManager and, when replication is on,
 * writes each data-changing statement into the master_replica_queue table before running it.
 * Queries go through CreateRecordset, which falls back to a cached read-only connection; writes go
 * through ExecuteSqlString, which either runs the text directly or parses it and hands it to
 * ExecuteParsedSql. That method queues one row per affected row id through InsertOperInQueue, runs
 * the real statement on the shared m_stmt, then commits or rolls back the session id stamped on
 * those queue rows. setNodeData is expected first: it loads the connection string and prefix,
 * probes once for a SESSIONID column and deletes queue rows left with a positive session id.
 * PrepareSqlString and ReplaceCustomOper expand ##...## macros in SQL text.
 */
package xone.runtime.core;

import android.database.SQLException;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.jaltemex.db.DriverManager;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

public class XoneDbConnectionData extends XoneConnectionData
{
    /**
     * Default row limit handed on by the two-argument CreateRecordset.
     */
    protected int m_nMaxRows=50;
    /**
     * Credentials passed to DriverManager.getConnection for both the read-only and the read-write
     * connection.
     */
    protected String m_strUserName="PBPUBLIC";
    protected String m_strPassword="PBPUBLIC";
    
    /**
     * Connections cached per mode; GetLocalConnection opens each on first use and Terminate closes
     * and clears both.
     */
    protected Connection m_localConnRw,m_localConnRo;
	/**
	 * Statement shared by ExecuteSqlString, ExecuteParsedSql and InsertOperInQueue; it is created
	 * on demand and set back to null after each executed sentence, so the next call builds a new
	 * one from whatever connection it gets. InsertOperInQueue relies on it already being open.
	 */
	protected Statement m_stmt;
	/**
	 * Turns values such as a Calendar into SQL literal text for DevelopObjectValue.
	 */
	protected ObjectDeveloper m_developer= new ObjectDeveloper();
    /**
     * Optional; while null, EscapeString returns its input, HasEscapeChars returns false and
     * ReplaceCustomOper finds no filter templates.
     */
    protected XoneDbmsHolder m_dbms;

    /**
     * Set after the first SESSIONID probe so later setNodeData calls skip the probe query.
     */
    protected boolean m_bSessionIdChecked;
	/**
	 * True when the queue table has a SESSIONID column; it gates session id generation, commit and
	 * rollback.
	 */
	protected boolean m_bHasSessionId;
	/**
	 * Counter behind GenerateSessionId; incrementAndGet makes the first id 1, so 0 stays free to
	 * mean no session.
	 */
	protected AtomicLong m_nSessionIdCounter=new AtomicLong(0);

    public XoneDbConnectionData(String Name, IXoneApp Owner) 
	{
		super(Name, Owner);
	}
        
	public int getMaxRows() 
	{
        return m_nMaxRows;
    }
    
    public void setMaxRows(int value) 
	{
        this.m_nMaxRows = value;
    }

    @Override
    public XmlNode getNodeData() 
	{
        return m_xmlNodeData;
    }
    
    @Override
    public void setNodeData(XmlNode value) 
	{
        m_xmlNodeData = value;
        if (value != null) 
        {
            m_strConnString = XmlUtils.GetNodeAttr(m_xmlNodeData, "connstring");
            m_strPrefix = XmlUtils.GetNodeAttr(m_xmlNodeData, "prefix");
            ReadNodeParams();
        }
        // Session numbering restarts at 1 for each new node.
        m_nSessionIdCounter.set(0);
        m_bHasSessionId = false;
        if (!m_bSessionIdChecked)
        {
            try
            {
            	// Probe whether the queue table has a SESSIONID column
            	String strCmd="SELECT SESSIONID FROM master_replica_queue WHERE SESSIONID IS NULL";
                // The probe asks for rows with a NULL SESSIONID, so the rows it returns don't
                // matter; a thrown exception is read as the column being absent.
                ResultSet rs = CreateRecordset(strCmd);
                if (rs != null)
                {
                    rs.close();
                	m_bHasSessionId = true;
                }
            }
            catch(Exception e)
            {
            	m_bHasSessionId = false;
            }
			// Marked done whether the probe succeeded or failed, so it runs once per instance.
			m_bSessionIdChecked = true;
        }
        // With the column present this deletes every queue row still carrying a positive session
        // id, that is rows queued by statements that were never committed; committed rows have
        // SESSIONID set to NULL and stay.
        RollbackSessionIds();
    }

    private void ReadNodeParams()
    {
       
    }
    
    @Override
    public ResultSet CreateRecordset(Connection SentenceConnection, String Sentence)throws Exception
    {
        return CreateRecordset(SentenceConnection,Sentence,m_nMaxRows);
    }

    @Override
    public ResultSet CreateRecordset(Connection SentenceConnection, String Sentence, int MaxRows)throws Exception 
    {
        Connection conn = SentenceConnection;
        // A null connection falls back to the cached read-only connection.
        if (conn == null)
            conn = GetLocalConnection(true);
        
        // MaxRows is not used here; the sentence runs as given.
        ResultSet rs =conn.executeQuery(Sentence);
        return rs;
    }

    /**
     * Returns the cached connection for the requested mode, opening and caching it on first use;
     * the local variable just carries the result for either mode.
     */
    private Connection GetLocalConnection(boolean ReadOnly)throws Exception 
    {
        Connection m_localConnRo;
        if (ReadOnly)
        {
                if (this.m_localConnRo != null)
                        m_localConnRo = this.m_localConnRo;
                else 
                {
            		// The ReadOnly flag is passed to DriverManager so each cached connection is
            		// opened in its own mode.
            		this.m_localConnRo = DriverManager.getConnection(m_strConnString,m_strUserName,m_strPassword, ReadOnly);
                    m_localConnRo = this.m_localConnRo;
            	}
        }
        else
        {
                if (m_localConnRw != null)
                      m_localConnRo = m_localConnRw;
                else 
                {
            		m_localConnRw = DriverManager.getConnection(m_strConnString,m_strUserName,m_strPassword, ReadOnly);
                    m_localConnRo = m_localConnRw;
            	}
        }
        return m_localConnRo;
    }
    
    @Override
    public String DevelopObjectValue(Object Value) 
	{
		return m_developer.DevelopObjectValue(Value);
    }

    @Override
    public String EscapeString(String Value) 
	{
		// Without a dbms holder the value comes back unchanged.
		return m_dbms!=null? m_dbms.EscapeString(Value) : Value;
    }

    @Override
    public Object ExecuteSqlString(Connection Connection, String Sentence, boolean Replicate) throws Exception
    {
        Connection conn;
        Object   Result;
        // A null connection means the read-write connection; if that can't be had the method
        // returns Boolean false instead of throwing.
        if (Connection == null)
        {
            conn = GetLocalConnection(false);
            if (conn == null) return false;
        }
        else 
            conn = Connection;
        
        try
        {
            // An earlier call may have left the shared statement open; it is reused then.
            if (m_stmt == null)
                 m_stmt = conn.createStatement();
            
            // The parse-and-queue path runs only when this instance is replicating and the caller
            // asks for it; otherwise the text runs directly.
            if (m_bIsReplicating && Replicate)
            {
                   SqlParser Sparser= new SqlParser(m_strRowIdFieldName);
                        
                // A result of -1 means the sentence could not be parsed; the statement is closed
                // and cleared before throwing so the next call starts fresh.
                if (-1 == Sparser.ParseSqlString(Sentence)) 
                {
                    m_stmt.close();
                    m_stmt = null;
                    throw new ReplicationException(ReplicationErrorCodes.RPLR_SYNTAX_ERROR, "Error de sintaxis", "El comando no se puede interpretar.");	
                }
                // The caller's Connection is passed on as received, possibly null;
                // ExecuteParsedSql resolves null itself.
                Result= ExecuteParsedSql(Connection,Sparser,Replicate);
            }
            else 
            {
                // After a direct run the statement is closed and cleared and the result is Boolean
                // true.
                m_stmt.execute(Sentence);
                m_stmt.close();
                m_stmt = null;
                Result=true;
            }
            return Result;
            
        }catch(Exception e)
        {
            throw e;
        }
        
    }

    /**
     * Inserts the sentence in the replication queue table.
     * @param Sentence	parsed sentence to queue
     * @param RowId	row id of the affected row
     * @param SessionId	replication session id, or 0 for none
     * @return true if the operation was queued
     */
    private boolean InsertOperInQueue(SqlParser Sentence, String RowId,long SessionId) throws Exception
    {
        boolean bResult;
        String strOperId; 
        String strCmd;
        String strQueueCmd;
        
        Random r=new Random();
        
        int x=r.nextInt();   int y=r.nextInt();
        // The operation id is the row id, a dash, then the text of two random ints joined
        // together, making ids for the same row differ.
        strOperId=RowId+"-"+StringUtils.SafeToString(x)+StringUtils.SafeToString(y);
        // Longer ids are cut with substring(0, m_nOperIdLength - 1); with a limit of 20 the first
        // 19 characters are kept.
        if (strOperId.length() > m_nOperIdLength)
                strOperId = strOperId.substring(0, m_nOperIdLength - 1);
        strOperId=strOperId.toUpperCase();
        String strTimestamp = StringUtils.GetCurrentDateString();
        // Single quotes are doubled so the sentence can sit inside the quoted literal of the queue
        // insert; name='A' becomes name=''A''.
        strCmd = Sentence.RegenerateSql().replace("'", "''");

        // A session id of 0 or below leaves SESSIONID out, so the queue row keeps NULL there and
        // no RollbackSessionId delete matches it. MID is written as 99999 in both forms.
        if (SessionId<=0)
            strQueueCmd = String.format("INSERT INTO master_replica_queue (%s,OPERID,TIMESTAMP,OPER,MID,%s) VALUES ('%s','%s','%s',%d, 99999,'%s')",
                                            m_strRowIdFieldName, m_strSqlFieldName, RowId, strOperId, strTimestamp,
                                            Sentence.GetSqlType(), strCmd);  
        else
            strQueueCmd = String.format("INSERT INTO master_replica_queue (%s,OPERID,TIMESTAMP,OPER,SESSIONID,MID,%s) VALUES ('%s','%s','%s',%d, %d, 99999,'%s')",
                                            m_strRowIdFieldName, m_strSqlFieldName, RowId, strOperId, strTimestamp,
                                            Sentence.GetSqlType(), SessionId, strCmd);  
        try
        {
        	// Runs on the shared m_stmt, which the caller must already have created; errors
        	// propagate to the caller.
        	m_stmt.execute(strQueueCmd);
            bResult=true;
        }catch(Exception e)
        {
            throw e;
        }
        return bResult;
    }
    
    @Override
    public String FixObjectName(String ObjectName)
    {
        return FixObjectName(ObjectName, null);        
    }
    
    public String FixObjectName(String ObjectName, String Prefix) 
	{
		String str = ObjectName;
		if (!StringUtils.IsEmptyString(str))
		{
			// A non-empty Prefix argument overrides the connection's own prefix.
			String strPrefix = m_strPrefix;
			if (!StringUtils.IsEmptyString(Prefix)) strPrefix = Prefix;
			
			// The prefix is applied unless it is empty or ##NONE##, or the name starts with '.';
			// prefix gen and name users give gen_users.
			if (!StringUtils.IsEmptyString(str) && !StringUtils.IsEmptyString(strPrefix) &&
                                    !strPrefix.equals("##NONE##") &&
				str.charAt(0) != '.')
					str = strPrefix + "_" + ObjectName;
			
			// Table quoting wraps the result only when an open quote is set; with [ and ] the
			// example becomes [gen_users].
			if (!StringUtils.IsEmptyString(m_strTableQuoteOpen))
				str = String.format("%s%s%s", m_strTableQuoteOpen, str, m_strTableQuoteClose);
		}
		return str;
    }

    @Override
    public String GenerateRowId(String TableName) 
    {
        // The id starts from the db id, the mid and a literal 1, then random bytes are appended as
        // two upper-case hex digits each until the length reaches m_nRowIdLength; db 3 and mid 7
        // start it as 3-7-1- followed by pairs like A4 0F.
        String strRowId=String.format("%d-%d-1-", m_nDbId, m_nMid);
        Random r=new Random();
        byte[] buffer=new byte[1];
        while(strRowId.length() < m_nRowIdLength)
        {
            r.nextBytes(buffer);
            strRowId += String.format("%02X", buffer[0]);
        }
        return strRowId.toUpperCase();
    }
    
    /**
     * Stores the new id, wrapped in single quotes, in the sentence's row id field so the
     * regenerated SQL carries it as a string literal.
     */
    private void GenerateRowId(SqlParser Sentence)
    {
        String strRowId = String.format("'%s'", GenerateRowId(Sentence.GetTableName()));
        Sentence.SetFieldValue(m_strRowIdFieldName, strRowId);
    }

    @Override
    public Connection GetNewConnection(boolean ReadOnly) throws Exception 
    {
        // Every caller receives the same cached connection for a given mode, not a separate one.
        return GetLocalConnection(ReadOnly);
        
    }
   
    @Override
    public boolean HasEscapeChars() 
    {
        return m_dbms==null? false : m_dbms.getHasEscapeChars();
    }

    /**
     * Row limits are never written into SQL here; TopAllowed and LimitAllowed both report false so
     * callers don't rely on them.
     */
    @Override
    public String InsertTop(String Sentence, int Rows) 
    {
        return Sentence;
    }

    @Override
    public boolean LimitAllowed() 
    {
        return false;
    }

    @Override
    public String PrepareSqlString(String Sentence, boolean ChkGroup, boolean Prefiltered) throws Exception
    {
        if (!ChkGroup) 
        	if (!m_bSubqueries)
           		if (!Sentence.startsWith("select") && Sentence.startsWith("SELECT"))
           		{
           		}
        String strSQL = Sentence;

        // The whole macro pass is skipped when the text has no ## marker.
        if (strSQL.indexOf("##") != -1)
        {
            // The company object supplies ##ENTID##; without one the token becomes the literal
            // NULL.
            XoneDataObject ent = (XoneDataObject)m_owner.getCompany();
            if (strSQL.indexOf("##ENTID##")!= -1)
            {
                    if (ent != null)
                    	strSQL = StringUtils.Replace(strSQL, "##ENTID##", ent.GetObjectIdString(true));
                    else
                    	strSQL = StringUtils.Replace(strSQL,"##ENTID##","NULL");
            }
            
            // ##MID## is replaced with the quoted m_nMid only while replicating; otherwise the
            // token stays in the text.
            if (strSQL.indexOf("##MID##")!= -1)
            {
                if (m_bIsReplicating)
                {
                        String str = "'" + m_nMid + "'";
                        strSQL = StringUtils.Replace(strSQL, "##MID##", str);
                }
                
            }

            // Only the form written as =##ENTIDCOLL## is replaced: a single value gives =value, a
            // list with a comma or space gives IN (...), so 4,5 turns col=##ENTIDCOLL## into col
            // IN (4,5).
            if (strSQL.indexOf("##ENTIDCOLL##") != -1) 
            {
                String str = m_owner.getEntIdColl();
                if (StringUtils.IsEmptyString(str))
                    str = "NULL";
                if (str.indexOf(",") == -1 && str.indexOf(" ")==-1) 
                    strSQL = StringUtils.Replace(strSQL, "=##ENTIDCOLL##", "=" + str);
                else 
                    strSQL = StringUtils.Replace(strSQL, "=##ENTIDCOLL##", " IN (" + str + ")");
            }
        
            if (strSQL.indexOf("##ENTIDLEVEL##") != -1) 
            {
                String str = m_owner.getEntIdLevel();
                if (StringUtils.IsEmptyString(str)) 
                        str = "NULL";
                if (str.indexOf(",") == -1 && str.indexOf(" ")==-1)
                    strSQL = StringUtils.Replace(strSQL, "=##ENTIDLEVEL##", "=" + str);
                else 
                    strSQL = StringUtils.Replace(strSQL, "=##ENTIDLEVEL##", " IN (" + str + ")");
            }

            // The owner id is always substituted after =, with no IN form.
            if (strSQL.indexOf("##ENTIDOWNER##") != -1) 
            {
                String str = m_owner.getEntIdOwner();
                if (StringUtils.IsEmptyString(str)) str = "NULL";
                    strSQL = StringUtils.Replace(strSQL, "=##ENTIDOWNER##", "=" + str);
            }

            if (strSQL.indexOf("##CURRID##") != -1) 
            {
                XoneDataObject mn = (XoneDataObject)m_owner.getCurrency();
                if (mn != null) 
                    strSQL = StringUtils.Replace(strSQL, "##CURRID##", mn.GetObjectIdString(true));
                else 
                    strSQL = StringUtils.Replace(strSQL,"##CURRID##", "NULL");
            }

            if (strSQL.indexOf("##USERID##") != -1) 
            {
                XoneDataObject usr = (XoneDataObject)m_owner.getUser();
                if (usr != null)  
                    strSQL = StringUtils.Replace(strSQL, "##USERID##", usr.GetObjectIdString(true));
                else 
                    strSQL = StringUtils.Replace(strSQL, "##USERID##", "NULL");
            }

            // An empty user id list turns the condition into IS NOT NULL; here only a comma, not a
            // space, selects the IN form.
            if (strSQL.indexOf("##USERIDCOLL##") != -1) 
            {
                String str = m_owner.getUserIdColl();
                if (StringUtils.IsEmptyString(str))
                    strSQL = StringUtils.Replace(strSQL, "=##USERIDCOLL##"," IS NOT NULL");
                else 
                {
                    if (str.indexOf(",")==-1)  str = "=" + str;
                    else  str = " IN (" + str + ")";
                    strSQL = StringUtils.Replace(strSQL, "=##USERIDCOLL##", str);
                }
            }

            // ##PREF## becomes the prefix as returned by getDevelopedPrefix.
            if (strSQL.indexOf("##PREF##") != -1) 
            {
                strSQL = StringUtils.Replace(strSQL, "##PREF##", this.getDevelopedPrefix());
            }

            if (strSQL.indexOf("##QUOTES##") != -1) 
            {
                strSQL = StringUtils.Replace(strSQL, "##QUOTES##", "\"");
            }
        }

        // Checked again so the date macros are handled whether or not the first pass ran.
        if (strSQL.indexOf("##") != -1)
        {
            // One Calendar serves every date macro so they all describe the same moment.
            Calendar dt =Calendar.getInstance();              
            if (strSQL.contains("##NOW_TIME##")) 
            {
                String str = DevelopObjectValue(dt);
                strSQL = StringUtils.Replace(strSQL, "##NOW_TIME##", str);
            }
            if (strSQL.contains("##DAY##")) 
            {
                String str = String.format("%d", dt.get(Calendar.DAY_OF_MONTH));
                strSQL = StringUtils.Replace(strSQL, "##DAY##", str);
            }
            if (strSQL.contains("##MONTH##")) 
            {
                // Calendar.MONTH counts from 0, so March gives 2 + 1 = 3.
                String str = String.format("%d", dt.get(Calendar.MONTH) + 1);
                strSQL = StringUtils.Replace(strSQL,"##MONTH##", str);
            }
            if (strSQL.contains("##YEAR##")) 
            {
                String str = String.format("%d", dt.get(Calendar.YEAR));
                strSQL = StringUtils.Replace(strSQL, "##YEAR##", str);
            }
            // This runs after ##NOW_TIME## because ZeroCalendarTime changes dt in place.
            if (strSQL.contains("##NOW##")) 
            {
                ObjUtils.ZeroCalendarTime(dt);
                // Removing the 00:00:00 text leaves only the date part of the developed value.
                String str = DevelopObjectValue(dt).replace("00:00:00", "");
                strSQL = StringUtils.Replace(strSQL, "##NOW##",str);
            }
            // ##NBSP## becomes a plain space.
            if (strSQL.indexOf("##NBSP##") != -1) 
            {
                strSQL = StringUtils.Replace(strSQL, "##NBSP##", " ");
            }
        }

        return strSQL;
    }

    /**
     * Each quote is added only when set, so empty quote settings leave the name bare.
     */
    @Override
    public String QuoteFieldName(String FieldName) {
        String strFieldName = "";
        if (!StringUtils.IsEmptyString(m_strFieldQuoteOpen))
             strFieldName += m_strFieldQuoteOpen;
        strFieldName += FieldName;
        if (!StringUtils.IsEmptyString(m_strFieldQuoteClose))
            strFieldName += m_strFieldQuoteClose;
        return strFieldName;
    }

 
    @Override
    public String ReplaceCustomOper(IFieldProperties Collection, String Sentence, String OperName) throws Exception
    {
        String strNumTemplate = null;
        String strStringTemplate = null;
        XmlNode oper = null;
                
        String strIn = Sentence;
        // Text without the operator comes back unchanged.
        if (strIn.indexOf(OperName) != -1)
        {

            XmlNode filter = null;
            if (m_dbms != null)
            {
                // Templates come from oper nodes with a matching name under the filter node of the
                // dbms data.
                filter =(m_dbms.getData()).SelectSingleNode("filter");
                if (filter != null)
                {
                    // The numeric template is the first oper with type N, or failing that the
                    // first oper with no type attribute.
                    XmlNodeList operList = filter.SelectNodes("oper", "name", OperName);
                    for (int i = 0; i < operList.count(); ++i) 
                    {
                        oper = operList.get(i);
                        if (XmlUtils.GetNodeAttr(oper, "type").equals("N")) break;
                        oper = null;
                    }
                    if (oper != null)
                    	strNumTemplate = XmlUtils.GetNodeAttr(oper, "value");
                    else 
                    {                    
                        for (int i = 0; i < operList.count(); ++i)
                        {
                            oper = operList.get(i);
                            if (!oper.attrExists("type")) break;
                            oper = null;
                        }
                        if (oper != null) 
                        	strNumTemplate = XmlUtils.GetNodeAttr(oper, "value");
                    }
                }
            }
            // The text template is the first oper with type T.
            if (filter != null)
            {
                XmlNodeList operList = filter.SelectNodes("oper", "name", OperName);
                for (int i = 0; i < operList.count(); ++i)
                {
                    oper = operList.get(i);
                    if (XmlUtils.GetNodeAttr(oper, "type").equals("T")) break;
                    oper = null;
                }
                if (oper != null) 
                	strStringTemplate = XmlUtils.GetNodeAttr(oper, "value");
            }

            // ##BIT## falls back to a numeric template that shifts the field right by the bit
            // index and masks the lowest bit.
            if (StringUtils.IsEmptyString(strNumTemplate))
            {
                if (OperName.equals("##BIT##")) strNumTemplate = "((##BIT_FIELD## >>##BIT_INDEX##) & 1)";
            }

            // Each pass rewrites the first remaining occurrence; the loop ends when none is left
            // or a check fails, and a break leaves the rest of the text as it is.
            while (strIn.indexOf(OperName)!=-1)
            {
                
                int n = strIn.indexOf(OperName);

                int k=0;
                // The call is taken to end at the first ')' after the token, so its arguments
                // can't contain parentheses.
                k=strIn.indexOf(")",n+1);
                
                String str = strIn.substring(n, k+1);
                // Only the ##BIT## form is rewritten; any other operator ends the loop.
                if (str.startsWith("##BIT##"))
                {
                    
                    if (!(str.substring(0,OperName.length())).equals(OperName)) break;
                    
                    str = str.substring(OperName.length(), str.length());
                    str = str.trim();
                    if (str.charAt(0)!= '(' || str.charAt(str.length()-1)!= ')') break;
                    str = str.substring(1, str.length() - 1);
                    
                    // The two arguments are a field name and the value to compare, as in
                    // ##BIT##(FLAGA,1).
                    int m= str.indexOf(",");
                    if (-1 == m) break;
                        
                    String strBitField = (str.substring(0, m)).trim();
                    String strBitValue = (str.substring(m+1,str.length())).trim();
                    if (StringUtils.IsEmptyString(strBitField) || StringUtils.IsEmptyString(strBitValue)) break;

                    // That field's linkedto property names the column that holds the bits, and
                    // that column's type picks the template: T selects the text one, anything else
                    // the numeric one.
                    if (StringUtils.IsEmptyString(str = Collection.FieldPropertyValue(strBitField, "linkedto"))) break;
                    String str1=Collection.FieldPropertyValue(str,"type");

                    if (str1.charAt(0) == 'T')
                       str1 = strStringTemplate;
                    else 
                        str1 = strNumTemplate;

                    str1 = StringUtils.Replace(str1, "##BIT_FIELD##", Collection.QualifyField(str));
                    // The field's bit property gives the bit index; without it the loop stops.
                    str = Collection.FieldPropertyValue(strBitField, "bit"); 
                    if (StringUtils.IsEmptyString(str)) 
                        break;
                    int nBit = NumberUtils.SafeToInt(str);

                    str1 = StringUtils.Replace(str1, "##BIT_INDEX##", str);

                    // ##FILLER## becomes nBit + 1 spaces, so bit 2 gives three.
                    if (str1.indexOf("##FILLER##")!= -1)
                    {
                        str = "";
                        for (int i = 0; i < nBit + 1; ++i) 
                            str += " ";
                        str1 = StringUtils.Replace(str1,"##FILLER##", str);
                    }

                    // With FLAGA linked to FLAGS at bit 2 and the numeric template,
                    // ##BIT##(FLAGA,1) becomes ((FLAGS as given by QualifyField >>2) & 1) = 1,
                    // spliced between the text before and after the call.
                    str = str1 + " = " + strBitValue;
                    String str2;
                    if (n > 0) str2=strIn.substring(0, n);
                    else str2="";
                    str1=str2+ str + strIn.substring(k+1, strIn.length());
                    strIn = str1; 
                }
                else
                    break;
                
            }
            return strIn;
        }
        return strIn;
        
    }

    @Override
    public boolean TopAllowed() 
    {
    return false;
    }

    /**
     * Close errors are ignored and both fields are cleared, so GetLocalConnection opens new
     * connections on next use.
     */
    @Override
    public void Terminate() 
    {
    	if (m_localConnRo != null){
                try
                {
                    m_localConnRo.close();
                }catch( Exception e)
                {
                    
                }
                m_localConnRo = null;
    	}
    	if (m_localConnRw != null) 
    	{
                try
                {
                    m_localConnRw.close();
                }catch( Exception e)
                {
                }
                m_localConnRw = null;
    	}
    }

    @Override
    public boolean IsOuterJoinSupported() 
    {
    // Reads the cached read-only connection, so a query must have opened it first.
    return m_localConnRo.outerJoinsSupported();
        
    }
    
    @Override
    public ResultSet CreateRecordset(Connection Connection, SqlParser Sentence, int MaxRows) throws Exception 
    {
        // Regenerates SQL text from the parsed sentence and goes through the string overload.
        return (CreateRecordset( Connection, Sentence.RegenerateSql(), MaxRows));
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser Sentence)throws Exception
    {
        return (CreateRecordset(conn, Sentence.RegenerateSql()));
    }

    @Override
    public Object ExecuteParsedSql(Connection Connection, SqlParser Sentence, boolean Replicate) throws SQLException, Exception
    {
        Connection conn=Connection;
        if (conn == null)
        {
            conn = GetNewConnection(false);
            if (conn == null) return false;
        }

        Object Result;
        // Without replication the sentence is regenerated and run directly by ExecuteSqlString.
        if (!Replicate)
            Result = ExecuteSqlString(Connection, Sentence.RegenerateSql(), Replicate);
        else 
        {

            // For sentence type 1 with an empty row id field, a new id is written into the
            // sentence so the queue row and the real statement carry the same id.
            if (Sentence.GetSqlType() == 1)
                if (StringUtils.IsEmptyString(Sentence.GetFieldValue(m_strRowIdFieldName)))
                    GenerateRowId(Sentence);

            if (m_stmt == null)
                m_stmt = conn.createStatement();
            long nSid = 0;

            // One session id covers every queue row written by this call; it stays 0 without a
            // SESSIONID column.
            if (m_bHasSessionId) nSid = GenerateSessionId();
            

            //  let's insert the query in the queue
            if (Sentence.GetSqlType() == 3 || Sentence.GetSqlType() == 2) 
            {
               	SqlParser nparser = new SqlParser(Sentence);
                // For types 2 and 3 the sentence's WHERE clause is run first to list the affected
                // row ids, then one queue row per id is written with the WHERE narrowed to that
                // id; no matches means nothing is queued.
                String strCmd = String.format("SELECT %s FROM %s %s", m_strRowIdFieldName, Sentence.GetTableName(), Sentence.GetWhereSentence());
                ResultSet rs = conn.executeQuery(strCmd);
                List<String> lstRowIds=new ArrayList<>();
                while (rs.next())
                {
                    String strRowId = DataUtils.RsReadString(rs, m_strRowIdFieldName);
                    lstRowIds.add(strRowId);
                }
                // The result set is closed before the queue inserts run on m_stmt.
                rs.close();
                for (int i = 0; i < lstRowIds.size(); ++i)
                {
                	String strRowId = lstRowIds.get(i);
                    nparser.SetWhereSentence(String.format(" WHERE %s='%s'", m_strRowIdFieldName, strRowId));
                    if (!InsertOperInQueue(nparser, strRowId, nSid)) 
                    {
                        RollbackSessionId(nSid);
                        m_stmt.close(); 
                        m_stmt= null;
                        throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR,"Error insertando la operación en la cola.","No se ha podido insertar la operación en la cola.");
                    }
                }
            } 
            else
            {
                // Other types queue a single row using the row id taken from the sentence.
                if (!InsertOperInQueue(Sentence, Sentence.GetRowId(), nSid))
                {
                    m_stmt.close(); m_stmt = null;
                    throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR,"Error insertando la operación en la cola.","No se ha podido insertar la operación en la cola.");
                
                }
            }

            //  we are ready for insert the real sentence
            String strCmd = Sentence.RegenerateSql();

            try
            {
                // Queue rows are written before the real statement; on success the session is
                // committed by clearing SESSIONID, on failure its queue rows are deleted (when the
                // column exists) and the error is rethrown.
                m_stmt.execute(strCmd);
                CommitSessionId(nSid);
                
            }catch( Exception e)
            {
                RollbackSessionId(nSid);
                m_stmt.close();
                m_stmt = null;
                throw e;
            }
            
            // The statement is closed and cleared after a successful run as well, and the result
            // is Boolean true.
            m_stmt.close();
            m_stmt = null;

            Result=true;
        }
        return Result;
    }  
    
    @Override
    public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId) throws Exception 
    {
        // RowId is concatenated without quotes, so the caller passes it already in SQL literal
        // form.
        String strCmd="SELECT "+ KeyName +" FROM "+ TableName+" WHERE "+ RowIdFieldName+"="+RowId;
        ResultSet rs= CreateRecordset(strCmd);
        
        // With no result set the row is deleted by its row id and error -1999 is thrown.
        if (rs == null) 
        {
            strCmd="DELETE FROM " + TableName + " WHERE " + RowIdFieldName + "=" + RowId;
            ExecuteSqlString(strCmd);
            String sb= m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL","{0} failed. Cannot get Object ID.").replace("{0}", "RetrieveNumericKey");
            throw new  XoneGenericException(-1999 ,sb);
            
        }
        // -1 is returned when no row matches the row id.
        long lPossibleKey=-1;
        if (rs.next()) 
        {
            lPossibleKey=NumberUtils.SafeToLong(rs.getValue(KeyName,0));
            // A key of 0 deletes the row and throws -19899, or -19887 if the delete call returns
            // null.
            if (lPossibleKey == 0) 
            {
                strCmd="DELETE FROM " + TableName + " WHERE " + RowIdFieldName + "=" + RowId;
                if (ExecuteSqlString(strCmd)==null)
                    throw new  XoneGenericException(-19887,"Error getting autonumeric ID.");
                
                String sb=m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL_02","{0} failed. Field '{1}' seems to be non-identity or it is not being updated.").replace("{0}", "RetrieveNumericKey").replace("{1}", KeyName);
                throw new  XoneGenericException(-19899,sb);
            }                
        }
        rs.close();
        return lPossibleKey;
    }

    @Override
    public boolean acceptsParsedSentences() {
    return true;
    }

    @Override
    public boolean retrievesAutonumericKeys() {
    return true;
    }

    @Override
    public boolean isUniqueRowID(String tableName,String RowID) throws Exception
    {
        ResultSet rs=null;
        try
        {
            // The row id is quoted here; the result is true only when no row has it.
            String strCmd= "SELECT "+getRowIdFieldName()+" FROM "+ tableName+" WHERE "+ getRowIdFieldName()+"='"+RowID +"'"; 
            rs=CreateRecordset(strCmd);

            if (rs==null)
            {
                String sb=m_messages.GetMessage("SYS_MSG_DATASRCFAIL","{0} failed. Cannot open data source.").replace("{0}", "CXoneDataCollection::IsUniqueRowId");
                throw new  XoneGenericException(-1999,sb);

            }
            boolean bExist;
            if (rs.next())
                    bExist=true;
                else
                    bExist=false;
            rs.close();

            return !bExist;
        }catch(Exception e)
        {
            // The result set is closed before rethrowing; a failing close is ignored.
            if (rs!=null)
            try {
                rs.close();
            } catch (SQLException ex) {
            }
            throw e;            
        }                    
        
    }

    public void RollbackSessionIds()
    {
        // Session id 0 selects every row with a positive session id.
        RollbackSessionId(0);
    }

    protected long GenerateSessionId()
    {
        // Ids run 1, 2, 3 and so on, or stay 0 without the column.
        return !m_bHasSessionId ? 0 : m_nSessionIdCounter.incrementAndGet();
    }

    protected void RollbackSessionId(long SessionId)
    {
        if (m_bHasSessionId)
        {
            String strCmd;
            // A positive id deletes that session's queue rows; 0 or below deletes all rows with a
            // positive session id. Errors are swallowed.
            if (SessionId>0)
                strCmd=String.format("DELETE FROM master_replica_queue WHERE SESSIONID=%d", SessionId);
            else  
                strCmd="DELETE FROM master_replica_queue WHERE SESSIONID>0";
            try
            {
            	ExecuteLocalSqlString(strCmd);
            }catch( Exception e )
            {
                
            }
        }
    }
    
    protected void CommitSessionId(long SessionId)
    {
        if (m_bHasSessionId)
        {
            // Setting SESSIONID to NULL makes the rows permanent, out of reach of any rollback;
            // with id 0 nothing matches. Errors are ignored.
            String strCmd=String.format("UPDATE master_replica_queue SET SESSIONID=NULL WHERE SESSIONID=%d", SessionId);
            try
            {
                ExecuteLocalSqlString(strCmd);
            }catch( Exception e )
            {
            }
        }
    }
}
