/*
 * Turns the WHERE clause of a SQL query into a URL-encoded key=value request body, then fetches
 * the matching rows from the GPS server through its connection. executeQuery parses the SQL with
 * SqlParser and walks the WHERE text one character at a time, collecting each comparison's column
 * name and value. The body goes to the connection's downloadData along with the connection's host,
 * and the reply is loaded into a new CGSGPSResultSet. Only the WHERE clause is read; execute and
 * executeUpdate return fixed values.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class CGSGPSStatement  implements Statement {	
	CGSGPSConnection _cnn = null;
	
	public CGSGPSStatement(CGSGPSConnection cnn) {
		_cnn = cnn;
	}

	@Override
	public void close() throws Exception {
		// Closing the statement also closes the connection it shares with other statements.
		_cnn.close();		
	}

	@Override
	public Object execute(String s) throws Exception {
		return true;
	}
	@Override
	public ResultSet executeQuery(String s, int maxrec) throws Exception {
		   StringBuilder dataToSend = new StringBuilder();
		   new SimpleDateFormat("MM/dd/yyyy");
		   SqlParser parser = new SqlParser("ROWID");
		   parser.ParseSqlString(s);
		   // A space is added at the end so the last key=value pair is sent as well.
		   String strWhere = parser.GetWhereSentence() + " ";
		   // For example, "t.Device='7' AND Speed>='5'" becomes the body "Device=7&Speed=5".
		   int nPosition = 0;
		   // inValue is true between single quotes, where '=', spaces and parentheses count as
		   // part of the value; the quotes themselves are never kept.
		   boolean inValue = false;
		   StringBuffer tempBuilder = new StringBuffer();
		   String currKey = "";
		   Hashtable<String,String> fields = new Hashtable<String, String>();
		   while (nPosition < strWhere.length()) {
		    char ch =strWhere.charAt(nPosition++) ;
		   
		    switch (ch) {
		    case '\'':
		     if (inValue){
		     inValue = false;
		     }else{
		      inValue = true;
		     }
		    break;
		    // Outside quotes, '=' ends the key; with ">=" the key keeps the '>', as in "Speed>",
		    // which is turned into a space and trimmed later.
		    case '=':
		     if (inValue) {
		      tempBuilder.append(ch);
		     }else{
		      currKey = tempBuilder.toString();
		      tempBuilder = new StringBuffer();
		     }
		    break;
		    // Outside quotes, a parenthesis closes a pair the same way a space does, so "(a='1')"
		    // yields a=1.
		    case ')':
		    case '(':
		     if (!inValue) {
		      if (!"".equals(currKey)) {
		       String currValue = tempBuilder.toString();
		       tempBuilder = new StringBuffer();
		       if (!"".equals(currKey)) {
		        // A table prefix is cut off, so "t.Device" is sent as "Device".
		        if(currKey.indexOf('.') !=-1)
		        {
		         currKey = currKey.substring(currKey.indexOf('.') +1);
		        }
		        currKey = currKey.replace('>', ' ');
		        currKey = currKey.replace('<', ' ');
		        if (dataToSend.length() >0) {
		         dataToSend.append("&");
		        }
		        // Keys and values are URL-encoded, so the quoted value 'a b' is sent as a+b.
		        dataToSend.append(URLEncoder.encode(currKey.trim()));
		        dataToSend.append("=");
		        dataToSend.append(URLEncoder.encode(currValue));
		       }
		       currKey = "";
		       
		      }
		      
		     }else{
		      tempBuilder.append(ch);
		     }
		     break;
		    case ' ':
		     if (!inValue) {
		      // Outside quotes, a space either drops a pending AND or OR keyword or closes the
		      // current pair; a pair is sent only when a key has been seen, so double spaces add
		      // nothing.
		      if("AND".equalsIgnoreCase(tempBuilder.toString())||"OR".equalsIgnoreCase(tempBuilder.toString())){
		       tempBuilder = new StringBuffer();
		       currKey = "";
		      }else{
		       String currValue = tempBuilder.toString();
		       tempBuilder =new StringBuffer();
		       fields.put(currKey, currValue);
		       if (!"".equals(currKey)) {
		        if(currKey.indexOf('.') !=-1)
		        {
		         currKey = currKey.substring(currKey.indexOf('.') +1);
		        }
		        currKey = currKey.replace('>', ' ');
		        currKey = currKey.replace('<', ' ');
		        if (dataToSend.length() >0) {
		         dataToSend.append("&");
		        }
		        dataToSend.append(URLEncoder.encode(currKey.trim()));
		        dataToSend.append("=");
		        dataToSend.append(URLEncoder.encode(currValue));
		       }
		       currKey = "";
		      }
		     }else{
		      tempBuilder.append(ch);
		     }
		     break;
		    
		
		    default:
		    tempBuilder.append(ch);
		   }
		  
		  }
		  CGSGPSResultSet result = new CGSGPSResultSet(this);
		  // The reply is null after a timeout or a failed download, and setData then leaves the
		  // result set empty.
		  ByteArrayBuffer db = _cnn.downloadData(_cnn._urlAddress, dataToSend.toString());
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
