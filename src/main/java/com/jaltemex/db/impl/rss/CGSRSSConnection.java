/*
 * Turns a semicolon-separated connection string of key=value pairs into the feed URL, a download
 * timeout in seconds, a cache flag, a cache lifetime in minutes and a loadall flag. It also keeps
 * the Android context, app name and execution path that the result set needs to build cache file
 * paths. executeQuery(String) creates a CGSRSSStatement, which reads these fields directly. The
 * transaction and update methods either do nothing or return fixed values, and the SqlParser
 * overloads throw. downloadData runs a CGSRSSDownloadThread and polls it until it finishes.
 */
package com.jaltemex.db.impl.rss;

import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

public class CGSRSSConnection implements Connection
{
	
	String _urlAddress = "";
	int _timeout = 30;
	boolean _cache = false;
	int _cache_timeout = 30;
	boolean _loadall = false;
	private Context _context;
	private String _appName;
	private String _executionPath;
	
	public CGSRSSConnection(String cnnStr, Context context, String appName, String executionPath)
	{
		super();
		_context = context;
		_appName = appName;
		_executionPath = executionPath;
		String[] parameters = cnnStr.split(";");
		for(int i = 0; i < parameters.length ; i++)
		{
			try 
			{
				String[] pair = parameters[i].split("=");
				if(pair.length == 2)
				{
					// Keys are lower-cased and trimmed, but numeric values are not trimmed.
					// "timeout= 20" fails Integer.parseInt and falls back to 30.
					String key = pair[0].toLowerCase().trim();
					String value = pair[1];
					if(key.equals("data source"))
					{
						_urlAddress = value.trim();
						// The trailing "?" is dropped because CGSRSSResultSet.setData appends its
						// own "?" before the query parameters.
						if(_urlAddress.endsWith("?"))
							_urlAddress = _urlAddress.substring(0, _urlAddress.length() -1);
					}
					if(key.equals("timeout"))
					{
						try
						{
							_timeout = Integer.parseInt(value);
						}
						catch(Exception erry)
						{
							_timeout = 30;
						}
					}
					if(key.equals("cache"))
					{
						try
						{
							// Boolean.parseBoolean returns true only for "true" in any letter
							// case; any other text gives false.
							_cache = Boolean.parseBoolean(value);
						}
						catch(Exception erry)
						{
							_cache = false;
						}
					}

					
					if(key.equals("cache-timeout"))
					{
						try
						{
							_cache_timeout = Integer.parseInt(value);
						}
						catch(Exception erry)
						{
							// An unparsable value gives 60 minutes, while a missing key leaves the
							// field's initial 30.
							_cache_timeout = 60;
						}
					}
					
					if(key.equals("loadall"))
					{
						try
						{
							_loadall = Boolean.parseBoolean(value);
						}
						catch(Exception erry)
						{
							_loadall = false;
						}
					}

				}
			}
			catch(Exception err)
			{
				err.printStackTrace();
			}
		}
	}
	
	@Override
	public void beginTrans() throws Exception {
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public Object commit() throws Exception {
		return null;
	}

	@Override
	public Statement createStatement() throws Exception {
		return new CGSRSSStatement(this);
	}

	@Override
	public Object execute(String sqlStm) throws Exception {
		return true;
	}
	
	@Override
	public Object execute(SqlParser Sentence) throws Exception
	{
		throw new Exception("Unsupported feature.");
	}
	
	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		// Each query gets a new statement and a new result set, so no rows are shared between
		// calls.
		CGSRSSStatement stmt = new CGSRSSStatement(this);
		ResultSet rs = stmt.executeQuery(sql,1000);
		return rs;
	}
	
	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception
	{
		throw new Exception("Unsupported feature.");
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		return 0;
	}
	
	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception
	{
		throw new Exception("Unsupported feature.");
	}
	
	@Override
	public String getDBMS() {
		return "Online";
	}

	@Override
	public boolean isClosed() throws Exception {
		return true;
	}

	@Override
	public void rollback() throws Exception {
	}

	@Override
	public boolean outerJoinsSupported()
	{
		return false;
	}
	
	/**
	 * Polls every 500 ms and returns null after more than _timeout * 2 polls, about _timeout s; the download
	 * thread keeps running. It also returns null for any non-200 response, since the buffer then
	 * stays null.
	 */
	public ByteArrayBuffer  downloadData(String url, String request_body) 
	{
		
		int i = 0;
		CGSRSSDownloadThread theconn = new CGSRSSDownloadThread(url,"POST",request_body); 
		theconn.start();
		while(!theconn.isFinish())
		{
			i++;
			try
			{
				Thread.sleep(500);
				Thread.yield();
				// With _timeout 30, the loop breaks when i reaches 61, after about 30.5 seconds of
				// sleeping.
				if(i > _timeout * 2)
					break;
			}
			catch(Exception err)
			{
				System.out.println(err);
			}
		}
		if(i > _timeout * 2)
			return null;
		else
			return theconn.getBuffer();
	}

	
	public boolean rowidExist(String tbl,String rowid) throws Exception
	{
		return false;
	}
	
	public boolean executeBatchUpdate(Vector sqls) throws Exception
	{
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

	@Override
	public boolean acceptsParsedSentences()
	{
		return false;
	}
}
