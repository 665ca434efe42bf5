/*
 * Turns parsed SQL statements into XML-RPC calls. The table name becomes the remote method name,
 * and indexed field values or WHERE values become positional parameters. Outside a transaction,
 * execute and executeQuery build the parameter array and call getRPCData at once, then wrap
 * _rpcresult in an XMLRPCResultSet. Between beginTrans and commit, execute only buffers rows per
 * table, and commit sends them together as one call named after the first table buffered.
 * getRPCData runs each call on a worker thread and polls shared fields until the call finishes,
 * fails or runs out of time.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import xone.utils.Base64;

public class XMLRPCStatement implements Statement {
	XMLRPCConnection _cnn = null;
	private boolean _startTrans = false;
	/**
	 * Buffered rows per table name, created lazily by createObjectLevel and set back to null by
	 * cleanAllData.
	 */
	private Hashtable<String, Vector<Object[]>> _tableData;
	/**
	 * Table names in the order they were first buffered; commit treats entry 0 as the main table.
	 */
	private List<String> _tableIndex;
	private String _parentTable = null;
	/**
	 * Result of the last remote call, written by the worker thread and read after getRPCData
	 * returns.
	 */
	private Object _rpcresult;

	public XMLRPCStatement(XMLRPCConnection cnn) {
		_cnn = cnn;
	}

	public void close() throws Exception {
		// Closing the statement closes the connection it was built on.
		_cnn.close();
	}

	public Object execute(String sql) throws Exception {
		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(sql);
		return execute(parser);
	}

	/**
	 * Parses the digits after the first two characters, up to the next "##" or the end of the
	 * name, so "##3##" gives 3. Any name whose text there is not an integer, including one shorter
	 * than two characters, gives -1.
	 */
	private int getIndexFromMacro(String macro) {
		int nIndex = -1;
		int nPos = macro.indexOf("##", 2);
		if (nPos < 0)
			nPos = macro.length();

		try {
			nIndex = Integer.parseInt(macro.substring(2, nPos));
		} catch (Exception e) {

		}

		return nIndex;
	}

	/**
	 * Counts only the fields whose names carry an index; execute and createObjectLevel use this as
	 * the starting row width.
	 */
	private int getIndexFieldsCount(SqlParser parser) {
		Enumeration<String> e = parser.GetFields().keys();
		int nCount = 0;
		while (e.hasMoreElements()) {
			String strFieldName = e.nextElement();
			int index = getIndexFromMacro(strFieldName);
			if (index >= 0)
				nCount++;
		}
		return nCount;
	}

	/**
	 * Builds one row in the same way as execute, but stores it in the transaction buffer instead
	 * of sending it.
	 */
	private void createObjectLevel(SqlParser parser) {
		String sTableName = parser.GetTableName();

		int n = getIndexFieldsCount(parser);

		if (n == 0)
			return;

		Vector<Object> v = new Vector<Object>();
		// Slots start as empty strings; slots added later by growth start as null.
		v.setSize(n);
		for (int i = 0; i < n; i++) {
			v.set(i, "");
		}

		Enumeration<String> e = parser.GetFields().keys();
		while (e.hasMoreElements()) {
			String strFieldName = e.nextElement();
			int index = getIndexFromMacro(strFieldName);
			if (index >= 0) {
				String strFieldValue = parser.GetFields().get(strFieldName);

				if (TextUtils.equals("NULL", strFieldValue))
					strFieldValue = "";
				if (strFieldValue.startsWith("'"))
					strFieldValue = strFieldValue.substring(1);
				if (strFieldValue.endsWith("'"))
					strFieldValue = strFieldValue.substring(0,
							strFieldValue.length() - 1);

				// Indexes need not be dense. With fields ##0 and ##5 the count is 2, so index 5
				// grows the row to 6 and slots 2 to 4 stay null.
				if (index >= n) {
					n = index + 1;
					v.setSize(n);
				}

				// Type 1 values are Base64 text and are decoded to bytes. A decode failure is only
				// printed, so that slot stays as it was.
				if (parser.GetFieldType(strFieldName).intValue() == 1) {
					try {
						v.set(index, Base64.decode(strFieldValue));
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				} else {
					v.set(index, strFieldValue);
				}
			}
		}

		Object[] vals = new Object[n];
		v.copyInto(vals);

		if (_tableIndex == null)
			_tableIndex = new ArrayList<String>();
		if (_tableData == null)
			_tableData = new Hashtable<String, Vector<Object[]>>();
		if (!_tableData.containsKey(sTableName))
			_tableData.put(sTableName, new Vector<Object[]>());
		if (!_tableIndex.contains(sTableName))
			_tableIndex.add(sTableName);

		Vector<Object[]> lst = _tableData.get(sTableName);
		lst.add(vals);
	}

	public Object execute(SqlParser parser) throws Exception {
		Object rs = null;
		if (parser != null) {
			try {
				// Inside a transaction the row is only buffered, and the call returns true without
				// contacting the server.
				if (_startTrans) {
					createObjectLevel(parser);
					rs = true;
				} else {
					int n = getIndexFieldsCount(parser);
					// A statement with no indexed fields returns null and makes no remote call.
					if (n == 0)
						return rs;

					Vector<Object> v = new Vector<Object>();
					v.setSize(n);
					for (int i = 0; i < n; i++) {
						v.set(i, "");
					}

					String sTableName = parser.GetTableName();
					Enumeration<String> e = parser.GetFields().keys();
					while (e.hasMoreElements()) {
						String strFieldName = e.nextElement();
						int index = getIndexFromMacro(strFieldName);
						if (index >= 0) {
							String strFieldValue = parser.GetFields().get(
									strFieldName);

							if (TextUtils.equals("NULL", strFieldValue))
								strFieldValue = "";
							if (strFieldValue.startsWith("'"))
								strFieldValue = strFieldValue.substring(1);
							if (strFieldValue.endsWith("'"))
								strFieldValue = strFieldValue.substring(0,
										strFieldValue.length() - 1);

							if (index >= n) {
								n = index + 1;
								v.setSize(n);
							}

							// Unlike createObjectLevel, a Base64 decode failure here propagates to
							// the caller.
							if (parser.GetFieldType(strFieldName).intValue() == 1) {
								v.set(index, Base64.decode(strFieldValue));
							} else {
								v.set(index, strFieldValue);
							}
						}
					}

					Object[] vals = new Object[n];
					v.copyInto(vals);
					// Blocks until the call ends or times out; the result set is then built from
					// _rpcresult with flags 0.
					getRPCData(_cnn._urlAddress, sTableName, vals);
					XMLRPCResultSet res = new XMLRPCResultSet(this, _rpcresult,
							0, 0);
					rs = res;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return rs;
	}

	public String getLocalizateMessage(int id) {
		// Returns an empty string when there is no connection to resolve the resource from.
		return _cnn!=null ? _cnn.getContext().getString(id) : "";
	}

	public ResultSet executeQuery(String sql, int maxrec) throws Exception {

		StringBuilder dataToSend = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(sql);

		String sTableName = parser.getTableFrom().getTableName();
		String strWhere = parser.GetWhereSentence();

		int index = 0;
		boolean inValue = false;
		StringBuffer tempBuilder = new StringBuffer();
		String currKey = "";
		String currValue;
		Hashtable<String, String> fields = new Hashtable<String, String>();
		Vector<Object> values = new Vector<Object>();

		if (!TextUtils.isEmpty(strWhere)) {
			// The trailing space makes the last value get flushed by the space case.
			strWhere = strWhere + " ";

			// Split the WHERE clause into key/value pairs
			while (index < strWhere.length()) {
				char ch = strWhere.charAt(index);
				index++;
				switch (ch) {
				// Quotes toggle value mode and are themselves dropped, so spaces, '=' and
				// parentheses inside quotes stay part of the value.
				case '\'':
					if (inValue)
						inValue = false;
					else
						inValue = true;
					break;
				case '(':
				case ')':
					if (inValue) {
						tempBuilder.append(ch);
					} else {
						// A parenthesis flushes a pending key/value pair only when a key has been
						// read, and is otherwise ignored.
						if (!"".equals(currKey)) {
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							if (!"".equals(currKey)) {
								if (currKey.indexOf('.') != -1)
									currKey = currKey.substring(currKey
											.indexOf('.') + 1);
								// Any table prefix before '.' is dropped, and these two characters
								// become spaces that trim then removes.
								currKey = currKey.replace((char) 62, (char) 32);
								currKey = currKey.replace((char) 60, (char) 32);
								if ((dataToSend.length() > 0))
									dataToSend.append("&");
								dataToSend.append(URLEncoder.encode(currKey.trim()));
								dataToSend.append("=");
								dataToSend.append(URLEncoder.encode(currValue));
								values.add(currValue);
							}
							currKey = "";
						}
					}
					break;
				// '=' outside quotes ends the key text. For "T.NAME='Bob' AND AGE=3" this gives
				// the keys T.NAME and AGE.
				case '=':
					if (inValue) {
						tempBuilder.append(ch);
					} else {
						currKey = tempBuilder.toString();
						tempBuilder = new StringBuffer();
					}
					break;
				case ' ':
					if (inValue) {
						tempBuilder.append(ch);
					} else {
						// AND and OR only reset the state, so the pairs are flattened in order.
						// The example above sends the parameters "Bob", "3".
						if ("AND".equalsIgnoreCase(tempBuilder.toString())
								|| "OR".equalsIgnoreCase(tempBuilder
										.toString())) {
							tempBuilder = new StringBuffer();
							currKey = "";
						} else {
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							fields.put(currKey, currValue);
							if (!"".equals(currKey)) {
								if (currKey.indexOf('.') != -1)
									currKey = currKey.substring(currKey
											.indexOf('.') + 1);
								currKey = currKey.replace((char) 62, (char) 32);
								currKey = currKey.replace((char) 60, (char) 32);

								if ((dataToSend.length() > 0))
									dataToSend.append("&");
								dataToSend.append(URLEncoder.encode(currKey.trim()));
								dataToSend.append("=");
								dataToSend.append(URLEncoder.encode(currValue));
								values.add(currValue);
							}
							currKey = "";
						}
					}
					break;
				default:
					tempBuilder.append(ch);
					break;
				}

			}

		}

		// Only the values go to the server, as positional parameters in WHERE-clause order.
		Object[] vals = new Object[values.size()];
		values.copyInto(vals);

		getRPCData(_cnn._urlAddress, sTableName, vals);
		XMLRPCResultSet res = new XMLRPCResultSet(this, _rpcresult,
				_cnn._flags, 0);
		return res;
	}

	public int executeUpdate(String sql) throws Exception {
		// Returns 0 without any remote call.
		return 0;
	}

	private Thread _execThread;
	private boolean isDownloading;
	protected boolean _endRequest;
	protected String _lastErrorMessage;

	/**
	 * Runs one remote call synchronously from the caller's view. The worker thread writes results
	 * only while it is still the current _execThread, so a thread left over from a timed-out call
	 * cannot overwrite a later call's state.
	 */
	private void getRPCData(final String url, final String  methodName, final Object[] params)
			throws Exception {
		int count = 0;
		// Counts 100 ms ticks: 600 ticks is one minute by default, and otherwise the connection
		// timeout times 10.
		int MAX_TIME = 10 * 60; // 1 minuto
		if (_cnn != null)
			MAX_TIME = _cnn.getTimeout() * 10;

		synchronized (this) {
			_execThread = null;
		}
		_lastErrorMessage = null;
		_endRequest = false;
		try {
			_execThread = new Thread(new Runnable() {
				public void run() {
					URI uri = URI.create(url);
					XMLRPCClient client = new XMLRPCClient(uri);
					try {
						Object result = client.callEx(methodName, params);
						synchronized (XMLRPCStatement.this) {
							if (_execThread == Thread.currentThread())
								_rpcresult = result;
						}
					} catch (Exception e) {
						synchronized (XMLRPCStatement.this) {
							if (_execThread == Thread.currentThread())
								_lastErrorMessage = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
						}
						return;
					} finally {
						synchronized (XMLRPCStatement.this) {
							if (_execThread == Thread.currentThread())
								_endRequest = true;
						}
					}
				}
			});
			_execThread.start();

			// Exits when the worker finishes, reports an error, or the tick limit is reached.
			while (!_endRequest & count < MAX_TIME
					& TextUtils.isEmpty(_lastErrorMessage)) {
				Thread.sleep(100);
				Thread.yield();
				count++;
			}

			// A remote error is reported with the localized timeout text as a prefix, followed by
			// the original message.
			if (!TextUtils.isEmpty(_lastErrorMessage))
				throw new XMLRPCException(
						getLocalizateMessage(R.string.xmlrpc_timeout) + "\r\n"
								+ _lastErrorMessage);
			// On timeout the worker thread is not stopped, but its later writes are ignored once
			// the next call replaces _execThread.
			if (!_endRequest)
				throw new XMLRPCException(
						getLocalizateMessage(R.string.xmlrpc_timeout));

		} catch (Exception e) {
			e.printStackTrace();
			// Clears any earlier result so a failed call leaves no stale data behind.
			_rpcresult = null;
			throw e;
		}
	}

	/**
	 * The listener is ignored.
	 */
	public void setRecordListener(RecordListener callback) {
	}

	/**
	 * Same WHERE-clause splitting as the String overload, but works on an already parsed
	 * statement.
	 */
	public ResultSet executeQuery(SqlParser parser, int maxrec)
			throws Exception {

		StringBuilder dataToSend = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		String strWhere = parser.GetWhereSentence();

		int index = 0;
		boolean inValue = false;
		StringBuffer tempBuilder = new StringBuffer();
		String currKey = "";
		String currValue;
		Hashtable<String, String> fields = new Hashtable<String, String>();
		Vector<Object> values = new Vector<Object>();

		if (!TextUtils.isEmpty(strWhere)) {
			strWhere = strWhere + " ";

			// Split the WHERE clause into key/value pairs
			while (index < strWhere.length()) {
				char ch = strWhere.charAt(index);
				index++;
				switch (ch) {
				case '\'':
					if (inValue)
						inValue = false;
					else
						inValue = true;
					break;
				case '(':
				case ')':
					if (inValue) {
						tempBuilder.append(ch);
					} else {
						if (!"".equals(currKey)) {
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							if (!"".equals(currKey)) {
								if (currKey.indexOf('.') != -1)
									currKey = currKey.substring(currKey
											.indexOf('.') + 1);
								currKey = currKey.replace((char) 62, (char) 32);
								currKey = currKey.replace((char) 60, (char) 32);
								if ((dataToSend.length() > 0))
									dataToSend.append("&");
								dataToSend.append(URLEncoder.encode(currKey.trim()));
								dataToSend.append("=");
								dataToSend.append(URLEncoder.encode(currValue));
								values.add(currValue);
							}
							currKey = "";
						}
					}
					break;
				case '=':
					if (inValue) {
						tempBuilder.append(ch);
					} else {
						currKey = tempBuilder.toString();
						tempBuilder = new StringBuffer();
					}
					break;
				case ' ':
					if (inValue) {
						tempBuilder.append(ch);
					} else {
						if ("AND".equalsIgnoreCase(tempBuilder.toString())
								|| "OR".equalsIgnoreCase(tempBuilder
										.toString())) {
							tempBuilder = new StringBuffer();
							currKey = "";
						} else {
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							fields.put(currKey, currValue);
							if (!"".equals(currKey)) {
								if (currKey.indexOf('.') != -1)
									currKey = currKey.substring(currKey
											.indexOf('.') + 1);
								currKey = currKey.replace((char) 62, (char) 32);
								currKey = currKey.replace((char) 60, (char) 32);

								if ((dataToSend.length() > 0))
									dataToSend.append("&");
								dataToSend.append(URLEncoder.encode(currKey.trim()));
								dataToSend.append("=");
								dataToSend.append(URLEncoder.encode(currValue));
								values.add(currValue);
							}
							currKey = "";
						}
					}
					break;
				default:
					tempBuilder.append(ch);
					break;
				}

			}

		}

		Object[] vals = new Object[values.size()];
		values.copyInto(vals);

		getRPCData(_cnn._urlAddress, parser.GetTableName(), vals);
		XMLRPCResultSet res = new XMLRPCResultSet(this, _rpcresult,
				_cnn._flags, 0);
		return res;
	}

	public void beginTrans() throws Exception {
		// Discards anything buffered by an earlier transaction that was never committed.
		cleanAllData();
		this._startTrans = true;
	}

	public void rollback() throws Exception {
		cleanAllData();
		this._startTrans = false;
	}

	/**
	 * Returns null when nothing was buffered; on failure the buffer is kept and the exception is
	 * rethrown.
	 */
	public Object commit() throws Exception {
		this._startTrans = false;
		if (_tableData != null) {
			try {
				int nPos = 0;
				Object[] val;

				// First table's row values, then one array per child table
				int len = (_tableData.size() + _tableData.get(_tableIndex.get(0)).get(0).length)
						- 1;
				Object[] vals = new Object[len];
				for (int i = 0; i < _tableIndex.size(); i++) {
					if (i == 0) {
						// Only the first buffered row of the main table is sent.
						val = _tableData.get(_tableIndex.get(i)).get(0);
						for (int j = 0; j < val.length; j++) {
							vals[nPos] = val[j];
							nPos++;
						}
					} else {
						Vector<Object[]> lst = _tableData.get(_tableIndex
								.get(i));
						val = new Object[lst.size()];
						lst.copyInto(val);
						vals[nPos] = val;
						nPos++;
					}
				}
				getRPCData(_cnn._urlAddress, _tableIndex.get(0), vals);
				XMLRPCResultSet res = new XMLRPCResultSet(this, _rpcresult,
						_cnn._flags, 0);
				// The buffer is cleared only after a successful call.
				cleanAllData();
				return res;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

		}
		return null;
	}

	/**
	 * Drops the buffered rows, the table order and the last result, so the next createObjectLevel
	 * starts afresh.
	 */
	private void cleanAllData() {
		try {
			if (_tableIndex != null) {
				_tableIndex.clear();
				_tableIndex = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (_tableData != null) {
				_tableData.clear();
				_tableData = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		_rpcresult = null;
	}

}
