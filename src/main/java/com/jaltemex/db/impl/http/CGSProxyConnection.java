/*
 * Sends queries to an HTTP endpoint that answers with XML rows. The constructor reads the URL and
 * the timeout from a semicolon-separated connection string. executeQuery hands the SQL to a
 * CGSProxyStatement, which turns the WHERE clause into a POST body and calls downloadData.
 * downloadData waits for a CGSProxyDownloadThread for up to _timeout seconds, and
 * CGSProxyResultSet parses the bytes that come back. The transaction, update and parsed-sentence
 * methods do nothing, return fixed values or throw.
 */
package com.jaltemex.db.impl.http;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

import xone.utils.StringUtils;

public class CGSProxyConnection implements Connection {

	/**
	 * POST target, taken from the "data source" entry with any trailing '?' removed.
	 */
	String _urlAddress = "";
	/**
	 * Seconds to wait for a download. downloadData polls twice per second, so 30 allows 60 polls.
	 */
	int _timeout = 30;

	@Override
	public void beginTrans() throws Exception {
	}

	public CGSProxyConnection(String cnnStr) {
		String parameters[] = StringUtils.Split(cnnStr, ';');
		for (int i = 0; i < parameters.length; i++) {
			try {
				String param[] = StringUtils.Split(parameters[i], '=');
				if (param.length == 2) {
					String key = param[0];
					String value = param[1];
					if (key.toLowerCase().indexOf("data source") != -1) {
						_urlAddress = value.trim();
						if (_urlAddress.endsWith("?"))
							_urlAddress = _urlAddress.substring(0, _urlAddress
									.length() - 1);
					}
					if (key.toLowerCase().indexOf("timeout") != -1) {
						try {
							this._timeout = Integer.parseInt(value);
						} catch (Exception e) {
							this._timeout = 30;
						}
					}
				}
			} catch (Exception e) {
			}
		}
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
		return new CGSProxyStatement(this);
	}

	@Override
	public Object execute(String sqlStm) throws Exception {
		return true;
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		CGSProxyStatement stmt = new CGSProxyStatement(this);
		return stmt.executeQuery(sql, 1000);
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
	public void rollback() throws Exception {
	}

	@Override
	public boolean isClosed() throws Exception {
		return true;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	/**
	 * Runs the POST on its own thread and polls every 500 ms. After _timeout seconds of sleeps it
	 * returns null, even if the thread finished during the last one. Otherwise it returns the
	 * thread's buffer, which is null when the request failed or did not get a 200.
	 */
	public ByteArrayBuffer downloadData(String url, String request_body) {
		CGSProxyDownloadThread theconn = new CGSProxyDownloadThread(url, "POST", request_body);
		theconn.start();
		int i = 0;

		// Poll the download thread, giving up after _timeout seconds
		while (!theconn.isFinish()) {
			i++;
			try {
				Thread.sleep(500);
				Thread.yield();
				// The check sits inside the try, so the loop breaks right after the last sleep. An
				// interrupted sleep is printed and the loop goes on, with the count already
				// raised.
				if (i >= _timeout * 2)
					break;
			} catch (Exception err) {
				System.out.println(err);
			}
		}

		if (i >= _timeout * 2)
			return null;
		return theconn.getBuffer();
	}

	public boolean rowidExist(String tbl, String rowid) throws Exception {
		return false;
	}

	public boolean executeBatchUpdate(Vector sqls) throws Exception {
		return false;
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
