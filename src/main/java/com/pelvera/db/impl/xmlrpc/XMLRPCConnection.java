/*
 * Parses a semicolon-separated connection string into settings for a remote data source reached
 * over HTTP, and passes itself to XMLRPCStatement objects, which do the query and update work.
 * Outside a transaction each call gets a fresh statement. beginTrans routes execute through one
 * shared statement and counts nesting, so only the outermost begin and the final commit reach that
 * statement. downloadData runs an XMLRPCDownloadThread POST and polls it from the caller's thread.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

public class XMLRPCConnection implements Connection {
	String _urlAddress="";
	private int _timeout=60;
	boolean _cache=false;
	int _cache_timeout=30;
	boolean _loadall=false;
	int _flags=0;	
	/**
	 * Nesting depth of beginTrans calls; the shared statement is begun only when this goes from 0
	 * to 1, and committed when commit brings it to 0 or below.
	 */
	private int _transCounter=0;
	/**
	 * Statement reused by execute(SqlParser) while a transaction is open; it is created lazily and
	 * kept after commit or rollback, so the next transaction reuses it.
	 */
	private XMLRPCStatement _stmTrans=null;
	private boolean _startTrans;	
	private Context _context;
	private String _appName;
	private String _executionPath;
	
	/**
	 * Bit values ORed into _flags by the matching "data ..." keys; for example "data
	 * arrange=true;data column=true" gives 1|2 = 3.
	 */
	public static int FLAG_DATA_ARRANGE=1;
	public static int FLAG_DATA_COLUMN=2;
	public static int FLAG_DATA_ALWAYS_CONTENT=4;
	public static int FLAG_DATA_ONELEVEL=8;
	public static int FLAG_DATA_ROWARRAY=16;
	
	public int _data_in_level=0;
	public int _data_row_in_level=-1;
	public String[] _levelList=null;
	
	public XMLRPCConnection(String cnnStr, Context context, String appName, String executionPath){
		_context=context;
		_appName=appName;
		_executionPath=executionPath;
		
		// Each entry is split on "=", and only entries with exactly two parts are used, so a value
		// that itself contains "=", such as a URL with a query string, causes the entry to be
		// skipped; keys are lower-cased and trimmed but values are not.
		String[] parameters=cnnStr.split(";");
		String key,value;
		_levelList=null;
    	for (int i=0;i<parameters.length;i++){
    		try{
	    		String[] pair=parameters[i].split("=");
	    		if (pair.length==2){
	    			key=pair[0].toLowerCase().trim();
	    			value=pair[1];
	    			if (key.equals("data source"))
	    			{
	    				_urlAddress=value.trim();
	    				if (_urlAddress.endsWith("?")==true)
	    					_urlAddress=_urlAddress.substring(0,_urlAddress.length()-1);
	    			}
	    			if (key.equals("timeout"))
	    				try {
	    					// parseInt rejects surrounding spaces, so "timeout= 30" falls back to
	    					// 60.
	    					_timeout=Integer.parseInt(value);
	    				} catch (Exception e) {
	    					_timeout=60;
	    				}
	    			if (key.equals("cache"))
	    				try {
	    					_cache=Boolean.parseBoolean(value);
	    				} catch (Exception e) {
	    					_cache=false;
	    				}
	    			if (key.equals("data arrange"))
	    				try {
	    					// parseBoolean is true only for "true" in any letter case; a false
	    					// value leaves the bit as it was, since flags are only ORed in, never
	    					// cleared.
	    					_flags=(Boolean.parseBoolean(value) ? FLAG_DATA_ARRANGE : 0) | _flags;
	    				} catch (Exception e) {}
	    			if (key.equals("data column"))
	    				try {
	    					_flags=(Boolean.parseBoolean(value) ? FLAG_DATA_COLUMN : 0) | _flags;
	    				} catch (Exception e) {}	    				    		
	    			if (key.equals("data contents"))
	    				try {
	    					_flags=(Boolean.parseBoolean(value) ? FLAG_DATA_ALWAYS_CONTENT : 0) | _flags;
	    				} catch (Exception e) {}	
	    			if (key.equals("data level"))
	    				try {
	    					_data_in_level=Integer.parseInt(value);
	    				} catch (Exception e) {}	
	    			if (key.equals("data rowarray"))
	    				try {
	    					_flags=(Boolean.parseBoolean(value) ? FLAG_DATA_ROWARRAY : 0) | _flags;
	    				} catch (Exception e) {}	    				
	    			if (key.equals("data rowlevel"))
	    				try {
	    					_data_row_in_level=Integer.parseInt(value);
	    				} catch (Exception e) {}	    			
	    			if (key.equals("data onelevel"))
	    				try {
	    					_flags=(Boolean.parseBoolean(value) ? FLAG_DATA_ONELEVEL : 0) | _flags;
	    				} catch (Exception e) {}	
	    			if (key.equals("data level list"))
	    				try {
	    					if (TextUtils.isEmpty(value)==false){
	    						_levelList=value.split(",");
	    					}
	    				} catch (Exception e) {}	    					    			
	    			if (key.equals("cache-timeout"))
	    				try {
	    					_cache_timeout=Integer.parseInt(value);
	    				} catch (Exception e) {
	    					_cache_timeout=60;
	    				}
	    			if (key.equals("loadall"))
	    				try {
	    					_loadall=Boolean.parseBoolean(value);
	    				} catch (Exception e) {
	    					_loadall=false;
	    				}    					    			
	    		}
    		}catch (Exception e){
    			e.printStackTrace();
    		}
    	}		
	}
	
	public void close() throws Exception {
	
	}

	public Statement createStatement() throws Exception {		
		return new XMLRPCStatement(this);
	}

	public ResultSet executeQuery(String sql) throws Exception { 
		return new XMLRPCStatement(this).executeQuery(sql,1000);
	}	

	public int executeUpdate(String sql) throws Exception {
		return 0;
	}

	public String getDBMS() {
		return "Online";
	}

	public boolean isClosed() throws Exception {
		return true;
	}

	public boolean outerJoinsSupported() {
		return false;
	}
	
	/**
	 * Blocks the calling thread while the download runs on its own thread; the result is null if
	 * polling runs out, or if the thread kept no buffer because of a non-200 response or an error.
	 */
	public ByteArrayBuffer downloadData(String url, String request_body){
		XMLRPCDownloadThread theconn=new XMLRPCDownloadThread(url,"POST",request_body);
		theconn.start();		
		int i=0;
		
		// Poll every 500 ms; give up after 40 polls
		while (theconn.isFinish()==false){
			i++;
			try {
				Thread.sleep(500);
				Thread.yield();
				if (i>40)
					break;
			} catch (Exception err) {
				System.out.println(err);
			}							
		}
			
		// i only passes 40 through the break, after 41 sleeps of 500 ms, about 20.5 s.
		if (i>40)
			return null;

		return theconn.getBuffer();		
	}

	public boolean rowidExist(String tbl, String rowid) throws Exception {
		return false;
	}

	public boolean executeBatchUpdate(Vector sqls) throws Exception {

		return false;
	}

	public void setContext(Context _context) {
		this._context = _context;
	}

	public Context getContext() {
		return _context;
	}

	public void setAppName(String _appName) {
		this._appName = _appName;
	}

	public String getAppName() {
		return _appName;
	}

	public void seExecutionPath(String _executionPath) {
		this._executionPath = _executionPath;
	}

	public String getExecutionPath() {
		return _executionPath;
	}

	public boolean acceptsParsedSentences() {		
		return true;
	}

	public Object execute(String sqlStm) throws Exception {
		SqlParser parser=new SqlParser("ROWID");
		parser.ParseSqlString(sqlStm);		
		return execute(parser);
	}

	public Object execute(SqlParser Sentence) throws Exception {
		Object o=null;
		if (_startTrans==false){
			XMLRPCStatement stm=new XMLRPCStatement(this);
			o=stm.execute(Sentence);
		}else{
			if (_stmTrans==null)			
				_stmTrans=new XMLRPCStatement(this);
			o=_stmTrans.execute(Sentence);
		}
		return o;
	}

	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		// Like executeQuery(String), this builds a new statement per call, so queries bypass the
		// transaction statement even while one is open.
		return new XMLRPCStatement(this).executeQuery(Sentence,1000);
	}

	public int executeUpdate(SqlParser Sentence) throws Exception {
		return 0;
	}

	/**
	 * Nested calls are counted: begin, begin leaves _transCounter at 2 with a single
	 * _stmTrans.beginTrans().
	 */
	public void beginTrans() throws Exception {		
		_startTrans=true;
		if (_stmTrans==null)			
			_stmTrans=new XMLRPCStatement(this);
		if (_transCounter==0)		
			_stmTrans.beginTrans();
		
		_transCounter ++;
	}
	
	/**
	 * Drops every nesting level at once and switches execute back to fresh statements.
	 */
	public void rollback() throws Exception{
		if (_stmTrans!=null)	
			_stmTrans.rollback();
		_transCounter =0;
		_startTrans=false;
	}

	/**
	 * With two nested begins, the first commit drops the counter to 1 and returns null; the second
	 * reaches 0, ends the transaction and returns the statement's commit result.
	 */
	public Object commit() throws Exception {
		_transCounter --;
		if (_transCounter<=0){
			_startTrans=false;
			if (_stmTrans!=null)	
				return _stmTrans.commit();
		}
		
		return null;
	}
	
	public void setTimeout(int _timeout) {
		this._timeout = _timeout;
	}

	public int getTimeout() {
		return _timeout;
	}
	
}
