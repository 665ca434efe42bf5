/*
 * Result set that holds a whole query reply in memory, built by setData from the XML bytes a
 * download returned. Rows are stored by zero-based row number, and column names are kept
 * separately. next moves a cursor that starts at -1, and the getters read the row at the cursor by
 * one-based column ordinal or by name. If the reply has no ID column, every row gets its row
 * number appended as an extra ID column. EOF becomes true once next has failed to advance.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CGSGPSResultSet implements ResultSet {

	/**
	 * The start value of -1000 matches no cursor position, so EOF stays false until next fails;
	 * with two rows, next moves to 0, then to 1, then fails and sets this to 1, and EOF is then
	 * true.
	 */
	int _lastPos=-1000;
	Vector<String> _column_names;
	String _current_sql;
	int _currentOffset = -1;
	int _currentPosition = -1;
	int _cacheSize = 50;
	/**
	 * Maps a row number to that row's values in column order; setData fills keys 0, 1, 2 and so on
	 * without gaps, which next relies on.
	 */
	Hashtable<Integer, Object[]> _rows;
	

	
	public CGSGPSResultSet(CGSGPSStatement stm) {
		_column_names = new Vector<String>();
		_current_sql ="";
		_currentOffset = -1;
		_currentPosition = -1;
		_cacheSize = 50;
		_rows = new Hashtable<Integer, Object[]>();
	}

	
	@Override
	public boolean EOF() throws SQLException {
		return _lastPos==_currentPosition;
	}
	@Override
	public void close() throws SQLException {
		try{
		_rows.clear();
		_column_names.removeAllElements();
		}catch(Exception err){
			
		}
		
	}

	@Override
	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}
	@Override
	public int getColumnCount() {
		int i=0;
		try{
		i = _column_names.size();
		}catch(Exception err){
			
		}
		return i;
	}
	@Override
	public String getColumnName(int ordinal) {
		String s="";
		try{
		s = _column_names.elementAt(ordinal);
		}catch(Exception err){
			
		}
		return s;
	}
	@Override
	public int[] getColumnTypes() {
		
		return null;
	}
					
	@Override
	public Date getDate(String fld) throws SQLException {
		
		return null;
	}
	@Override
	public int getInt(String fld) throws SQLException {
		try {
			// Any value that is not an integer, including a missing one turned into the text
			// "null", ends up as a SQLException.
			return Integer.parseInt(getString(fld));
		} catch (Exception err) {
			throw SQLException.createException(err, err.getMessage());
		}
	}
	@Override
	public String getString(int fld) throws SQLException {
		try {
			// Ordinals start at 1, so 0 or less returns an empty string; a missing value becomes
			// the text "null" through String.valueOf.
			return fld > 0 ? String.valueOf(getValue(fld)) : "";
		} catch (Exception err) {
			throw SQLException.createException(err, err.getMessage());
		}	
	}
	@Override
	public String getString(String fld) throws SQLException {
		try {
			return String.valueOf(getValue(fld));
		} catch (Exception err) {
			throw SQLException.createException(err, err.getMessage());
		}
			}	
	public Object getValue(String fld) throws SQLException {
		try {
			 // An unknown name gives an index of -1, which becomes ordinal 0, and getValue returns
			 // null for it.
			 int pos = _column_names.indexOf(fld);
			 return getValue(pos + 1);
		} catch (Exception err) {
			throw SQLException.createException(err, err.getMessage());
		}		
	}
	public Object getValue(int fld) throws SQLException {
		int i;
		Object[] values;
		try{
		if (fld > 0) {
			i = fld - 1;
			// Before the first next (cursor -1) or after close there is no row, so null is
			// returned; an ordinal past the row's length throws and is rethrown as a SQLException.
			if (_rows.containsKey(_currentPosition)) {
				values = _rows.get(_currentPosition);
				return values[i];
			}
		}
		}catch(Exception err){
			throw SQLException.createException(err, err.getMessage());
		}
		return null;
	}
	@Override
	public boolean next() throws SQLException {				
		try {
			boolean z = true;
			// The cursor only moves onto a row that exists; when there is none, it stays on the
			// last row and that position is stored for EOF.
			if (_rows.containsKey(_currentPosition + 1)) {
				_currentPosition++;
			} else {
				z = false;
				_lastPos = _currentPosition;
			}
			return z;
		} catch (Exception err) {
			throw SQLException.createException(err, err.getMessage());
		}
	}
	public void setData(ByteArrayBuffer db){
		
		// Old rows and column names are cleared first, so a second call replaces the data rather
		// than adding to it.
		try {
			if (_rows != null) {
			_rows.clear();
			}
			if (_column_names != null) {
			_column_names.clear();
			}
			if (db != null) {
				// An XML declaration is prefixed so the reply parses as a document; ISO-8859-1
				// maps each byte to one character, so going back through getBytes keeps the bytes
				// unchanged.
				String strXML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + new String(db.buffer(), 0, db.length(), "ISO-8859-1");
				try {
					int i, j;
					ByteArrayInputStream bais = new ByteArrayInputStream(strXML.getBytes("ISO-8859-1"));			             
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();             
					// External entities, external DTD loading and XInclude are switched off
					// wherever the parser supports those settings.
					setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
					setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
					setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					try {
						factory.setXIncludeAware(false);
					} catch (Exception err) {
					}
					factory.setExpandEntityReferences(false);
					DocumentBuilder docBuilder = factory.newDocumentBuilder();             
					DocumentBuilderFactory.newInstance();             
					docBuilder.isValidating();             
					Document xmlDoc = docBuilder.parse(bais);
					bais.close();             
					xmlDoc.getDocumentElement().normalize();
					int rowCounter = 0;
					boolean addIDField = false;             
					// Each R element is a row, and each F child gives the column name in attribute
					// N and the value in attribute V. An F without V gets a null value.
					NodeList rows = xmlDoc.getElementsByTagName("R");          
	                Node singleRow, fldname1, fldcontent1;                                    
					
					for (i = 0; i < rows.getLength(); i++) {
	                singleRow = rows.item(i);
	                     				 				 				
					NodeList columns = singleRow.getChildNodes();
					Object[] values;
					Vector<String> rowcontent = new Vector<String>();				 				
					for (j = 0; j < columns.getLength(); j++) {
					// Only F children count, so whitespace text nodes and any other elements
					// inside a row are skipped.
					if ("F".equals(columns.item(j).getNodeName())) {
					try {
					fldname1 = columns.item(j).getAttributes().getNamedItem("N");
					fldcontent1 = columns.item(j).getAttributes().getNamedItem("V");
					rowcontent.addElement(fldcontent1 != null ? fldcontent1.getNodeValue() : null);
					// Column names come only from the first row, so the values of later rows are
					// matched to those names by position alone.
					if (i == 0) {
					_column_names.addElement(fldname1.getNodeValue());
									 					}
					 				 				} catch(Exception t) { } 								}								} 								 				
					// The ID check is made on the first row only, and addIDField then stays set
					// for every later row; for example, rows with columns A and B get columns A, B
					// and ID, and the second row's values end in "1".
					if (i == 0 && !_column_names.contains("ID")) {
					_column_names.addElement("ID");
					addIDField = true;								}								 				
					if (addIDField) { 									
					rowcontent.addElement(String.valueOf(rowCounter));								}			
					values = new Object[rowcontent.size()];
					rowcontent.copyInto(values);
					_rows.put(rowCounter++, values);							        } 										
					}catch(SAXException e) {
					    System.out.print(e);
					}catch (IOException e) {
					    System.out.print(e);
					
					}			}		}catch(Exception t) {	}
		
		
	}
	/**
	 * A parser that does not know a feature throws an exception; it is ignored so that parsing
	 * still goes ahead.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory factory, String name, boolean value) {
		try {
			factory.setFeature(name, value);
		} catch (Exception err) {
		}
	}
	@Override
	public Object getValue(String fld, int nType) throws SQLException {
		Object value = null;
		// Type 0 returns the stored value (a string or null); any other type returns its text
		// through getString, where a missing value becomes "null".
		switch (nType) {
		case 0:
			value = getValue(fld);
			break;
		default:
			value = getString(fld);
		}
		return value;
	}
	
	@Override
	public Object getValue(int fld, int nType) throws SQLException {
		Object value = null;
		switch (nType) {
		case 0:
			value = getValue(fld);
			break;
		default:
			value = getString(fld);
		}
		return value;
	}
	
	
	

}
