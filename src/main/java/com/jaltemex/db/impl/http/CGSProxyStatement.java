/*
 * Translates a SQL query into an HTTP POST. executeQuery takes the WHERE clause from SqlParser and
 * scans it character by character into key=value form parameters. It sends them through the
 * connection's downloadData and loads the reply into a new CGSProxyResultSet. Only the WHERE pairs
 * are sent, not the SQL text. execute and executeUpdate return fixed values without making a
 * request.
 */
package com.jaltemex.db.impl.http;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class CGSProxyStatement implements Statement {
	CGSProxyConnection _cnn = null;

	public CGSProxyStatement(CGSProxyConnection cnn) {
		this._cnn = cnn;
	}

	@Override
	public void close() throws Exception {
		// Closing a statement also calls close on the shared connection.
		_cnn.close();
	}

	@Override
	public Object execute(String s) throws Exception {
		return true;
	}

	@Override
	public ResultSet executeQuery(String s, int maxrec) throws Exception {
		StringBuilder dataToSend = new StringBuilder();
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(s);
		String strWhere = parser.GetWhereSentence() + " ";
		StringBuffer tempBuilder = new StringBuffer();
		boolean inValue = false;
		String currKey = "";
		String currValue;
		Hashtable fields = new Hashtable();
		// Turn the WHERE clause's key=value pairs into form-encoded POST parameters
		for (int i = 0; i < strWhere.length(); i++) {
			// Single quotes toggle inValue, so spaces, '=' and parentheses inside a literal stay
			// in the value, and the quotes are dropped. A pair is sent when a space or
			// parenthesis follows its value; a space is added at the end for the last pair. For
			// example, "a.NAME='x y' AND ID=3" gives "NAME=x+y&ID=3".
			char ch = strWhere.charAt(i);
			switch (ch) {
			case '(':
			case ')':
				if (!inValue) {
					if ("".equals(currKey) == false) {
						currValue = tempBuilder.toString();
						tempBuilder = new StringBuffer();

						if ("".equals(currKey) == false) {
							// Same key handling as in the space case, so a pair followed directly
							// by a parenthesis, as in "(ID=3)", is sent too.
							if (currKey.indexOf('.') != -1)
								currKey = currKey.substring(currKey
										.indexOf('.') + 1);
							currKey = currKey.replace('>', ' ');
							currKey = currKey.replace('<', ' ');
							if (dataToSend.length() > 0) {
								dataToSend.append("&");
							}
							dataToSend.append(URLEncoder.encode(currKey
									.trim()));
							dataToSend.append("=");
							dataToSend.append(URLEncoder.encode(currValue));
						}
						currKey = "";
						break;

					}
				} else {
					tempBuilder.append(ch);

				}
				break;
			case ' ':
				if (!inValue) {
					// An AND or OR token only resets the key, so the connectives never become
					// parameters.
					if ("AND".equalsIgnoreCase(tempBuilder.toString()) || "OR".equalsIgnoreCase(tempBuilder.toString())) {
						tempBuilder = new StringBuffer();
						currKey = "";
					} else {
						currValue = tempBuilder.toString();
						tempBuilder = new StringBuffer();
						// A word with no '=' before it has an empty key and is not sent.
						fields.put(currKey, currValue);
						if ("".equals(currKey) == false) {
							// Keys drop any table prefix up to the first '.', and comparison signs
							// become spaces before trimming. So "AGE>=5" is sent as "AGE=5": the
							// '>' stays in the key, the '=' ends it, and trim removes the space
							// left behind.
							if (currKey.indexOf('.') != -1)
								currKey = currKey.substring(currKey
										.indexOf('.') + 1);
							currKey = currKey.replace('>', ' ');
							currKey = currKey.replace('<', ' ');
							if (dataToSend.length() > 0) {
								dataToSend.append("&");
							}
							dataToSend.append(URLEncoder.encode(currKey
									.trim()));
							dataToSend.append("=");
							dataToSend.append(URLEncoder.encode(currValue));
						}
						currKey = "";
					}
					break;
				} else {
					tempBuilder.append(ch);
				}
				break;
			case '\'':
				// Quotes are not copied, so a doubled quote inside a literal toggles the state
				// twice and disappears.
				if (inValue)
					inValue = false;
				else
					inValue = true;
				break;
			case '=':
				if (inValue)
					tempBuilder.append(ch);
				else {
					currKey = tempBuilder.toString();
					tempBuilder = new StringBuffer();
				}
				break;
			default:
				tempBuilder.append(ch);
			}
		}

		// A null download, from a timeout or a failed request, leaves the result set empty:
		// setData ignores null, so next returns false at once.
		CGSProxyResultSet result = new CGSProxyResultSet(this);
		ByteArrayBuffer db = this._cnn.downloadData(this._cnn._urlAddress,
				dataToSend.toString());
		result.setData(db);
		return result;
	}

	@Override
	public int executeUpdate(String s) throws Exception {
		return 0;
	}

	@Override
	public void setRecordListener(RecordListener listener) {
	}

}
