/*
 * Implements the Connection interface for a remote GPS data source that is reached over a plain
 * TCP socket. The constructor reads the host, timeout and port from a semicolon-separated
 * key=value string. Of its operations, only queries reach the server; the rest return fixed
 * values, do nothing or throw. executeQuery hands the SQL to a new CGSGPSStatement, which builds a
 * request body and calls downloadData with the stored host. downloadData runs a
 * CGSGPSDownloadThread and polls it until the thread finishes or about twenty seconds pass.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

import xone.utils.StringUtils;

public class CGSGPSConnection  implements Connection {
	String _urlAddress = "";
	private int _timeout = 30;
	private int _port = 4242;

	/**
	 * Keys are matched by a case-insensitive substring, so "Data Source=gps.host?;Port=5000" sets
	 * the host to "gps.host" and the port to 5000; entries that do not split into exactly two
	 * parts are skipped.
	 */
	public CGSGPSConnection(String cnnStr) {
		String[] parameters = StringUtils.Split(cnnStr, ';');
		for (int i = 0; i < parameters.length; i++) {
			try {
				String[] pair = StringUtils.Split(parameters[i], '=');
				if (pair.length != 2) {
					continue;
				}
				String key = pair[0];
				String value = pair[1];
				if (key.toLowerCase().indexOf("data source") != -1) {
					_urlAddress = value.trim();
					// A trailing question mark is dropped from the host.
					if (_urlAddress.endsWith("?")) {
						_urlAddress = _urlAddress.substring(0,
								_urlAddress.length() - 1);
					}
				}
				if (key.toLowerCase().indexOf("timeout") != -1) {
					try {
						_timeout = Integer.parseInt(value);
					} catch (Exception err) {
						// A timeout value that is not a number falls back to 30.
						_timeout = 30;
					}
				}
				if (key.toLowerCase().indexOf("port") != -1) {
					try {
						_port = Integer.parseInt(value);
					} catch (Exception err) {
						// A port value that is not a number falls back to 4242.
						_port = 4242;
					}
				}
			} catch (Exception err) {
				continue;
			}
		}		
	}
	public void close() throws Exception {		
	}


	public Object commit() throws Exception {
		return null;
	}
	

	@Override
	public Statement createStatement() throws Exception {		
		return new CGSGPSStatement(this);
	}
	public Object execute(String sqlStm) throws Exception {
		return true;
	}
	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		
		CGSGPSStatement cgs = new CGSGPSStatement(this);	
		// Each call creates a fresh statement and passes a record limit of 1000.
		return cgs.executeQuery(sql, 1000);
		
	}
	@Override
	public int executeUpdate(String sql) throws Exception {		
		return 0;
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
	public boolean outerJoinsSupported() {
		return false;
	}
	public ByteArrayBuffer downloadData(String url, String request_body){
				
		CGSGPSDownloadThread theconn = new CGSGPSDownloadThread( url, _port, request_body);
		theconn.start();
		// Polls every 500 ms; after the 41st sleep, i reaches 41 and the loop stops, about 20.5
		// seconds in, even if the thread is still running.
		int i=0;
		while (!theconn.isFinish()) {
			i++;
			try {
				Thread.sleep(500);
				Thread.yield();
				if (i > 40) {
					break;
				}
			} catch (Exception err) {
				System.out.println(err);
			}			
		}		
		// Null means either a timeout or a failed download, because the thread also leaves its
		// buffer null on I/O errors.
		if (i > 40){
			return null;
		} else{
	    return theconn.getBuffer(); }
		}	
	public boolean rowidExist(String tbl, String rowid) throws Exception {
		return false;
	}
	public boolean executeBatchUpdate(Vector sqls) throws Exception {
		return false;
	}
	@Override
	public void beginTrans() throws Exception {
		
	}
	@Override
	public void rollback() throws Exception {
		
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}
	@Override
	public Object execute(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}
	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}
	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}



	
	 
}
