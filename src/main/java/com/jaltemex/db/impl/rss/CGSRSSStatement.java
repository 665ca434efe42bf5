/*
 * Turns a SQL query into feed URL parameters. SqlParser extracts the WHERE clause, a character
 * scanner turns each key='value' condition into a URL-encoded key=value pair joined by "&", and a
 * new CGSRSSResultSet is filled from the connection's feed URL, cache settings and Android
 * context. The other statement operations return fixed values, and close passes through to the
 * connection.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class CGSRSSStatement implements Statement
{
	CGSRSSConnection _cnn = null;
	
	public CGSRSSStatement(CGSRSSConnection cnn)
	{
		_cnn = cnn;
	}
	
	@Override
	public void close() throws Exception
	{
		_cnn.close();
	}

	@Override
	public Object execute(String s) throws Exception {
		return true;
	}
	
	@Override
	public ResultSet executeQuery(String s, int maxrec) throws Exception
	{
		StringBuilder dataToSend = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(s);
		String strWhere = parser.GetWhereSentence();
		
		int i = 0;
		boolean inValue = false;
		StringBuffer tempBuilder = new StringBuffer();
		String currKey = "";
		Hashtable<String,String> fields = new Hashtable<String,String>();
		
		// Turn the WHERE conditions into key=value URL parameters
		if(!TextUtils.isEmpty(strWhere))
		{
			// Quotes toggle a value mode that keeps spaces, "=" and parentheses; the quote marks
			// themselves are dropped. A key=value pair is sent when a space or parenthesis
			// follows the value, and AND and OR are skipped. A space is added at the end so the
			// last pair is sent too.
			strWhere = strWhere + " ";
			// For example, "cat='news' AND lang='en'" becomes "cat=news&lang=en". A space before
			// "=" ends the key as a lone token and clears it, so only conditions written without
			// spaces around "=" produce a pair.
			while(i < strWhere.length())
			{
				char ch = strWhere.charAt(i++);
				switch(ch)
				{
				case ' ':
					if(inValue)
					{
						tempBuilder.append(ch);
						break;
					}
					if(!"AND".equalsIgnoreCase(tempBuilder.toString()) && !"OR".equalsIgnoreCase(tempBuilder.toString()))
					{
						String currValue = tempBuilder.toString();
						
						tempBuilder = new StringBuffer();
						fields.put(currKey, currValue);
						
						if(!"".equals(currKey))
						{
							// A table prefix is removed, so "t.cat" is sent as "cat".
							if(currKey.indexOf('.') != -1)
								currKey = currKey.substring(currKey.indexOf('.') + 1);

							// Comparison signs before "=" are blanked and then trimmed away, so
							// "age>=5" is sent as age=5. "age>5" has no "=" and produces no pair.
							currKey = currKey.replace('>',' ').replace('<',' ');
							
							if(dataToSend.length() > 0) 
								dataToSend.append("&");
								
							dataToSend.append(URLEncoder.encode(currKey.trim()));
							dataToSend.append("=");
							dataToSend.append(URLEncoder.encode(currValue));
						}
						currKey = "";
					}
					else
					{
						tempBuilder = new StringBuffer();
						currKey = "";
					}
					break;
				case '\'':
					if(inValue)
						inValue = false;
					else
						inValue = true;
					break;
				case '(':
				case ')':
					if(inValue)
					{
						tempBuilder.append(ch);
						break;
					}
					
					// A parenthesis sends a pending pair only when a key is waiting, so an opening
					// "(" before a condition adds nothing.
					if(!"".equals(currKey))
					{
						String currValue = tempBuilder.toString();
						
						tempBuilder = new StringBuffer();
						
						if(!"".equals(currKey))
						{
							if(currKey.indexOf('.') != -1)
								currKey = currKey.substring(currKey.indexOf('.') + 1);

							currKey = currKey.replace('>',' ').replace('<',' ');
							
							if(dataToSend.length() > 0) 
								dataToSend.append("&");
								
							dataToSend.append(URLEncoder.encode(currKey.trim()));
							dataToSend.append("=");
							dataToSend.append(URLEncoder.encode(currValue));
						}
						currKey = "";
									
					}
					break;
				case '=':
					if(inValue)
					{
						tempBuilder.append(ch);
						break;
					}
					// Text gathered before "=" becomes the key, and the buffer restarts to collect
					// the value.
					currKey = tempBuilder.toString();

					tempBuilder = new StringBuffer();
					break;
				default:
					tempBuilder.append(ch);
					break;
				}
			}
		}
		
		CGSRSSResultSet result = new CGSRSSResultSet(this);
		result.setData(_cnn.getContext(), _cnn.getAppName(), _cnn.getExecutionPath(), _cnn._urlAddress, dataToSend.toString(), _cnn._cache, _cnn._cache_timeout);
		
		return result;
	}

	@Override
	public int executeUpdate(String s) throws Exception
	{
		return 0;
	}

	@Override
	public void setRecordListener(RecordListener listener) {
		//Do nothing RssStatement doesn't fire any event.
	}
}
