/*
 * Holds the rows of an XML response in memory and walks them with a cursor. setData parses the
 * downloaded bytes and passes the R elements to loadRows. loadRows stores each row as an Object
 * array keyed by its index and takes the column names from the first row. Fields of type Z become
 * child result sets kept in _children, so close releases them too. next moves _currentPosition
 * forward through consecutive keys, and the getters read the array at that position by 1-based
 * column number or by name.
 */
package com.jaltemex.db.impl.http;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CGSProxyResultSet implements ResultSet {
	/**
	 * Sentinel that matches no position until next fails. From then on it holds the position where
	 * the cursor stopped, which is what EOF compares against.
	 */
	int _lastPos = -1000;
	Vector _column_names = new Vector();
	String _current_sql = "";
	int _currentOffset = -1;
	/**
	 * -1 before the first next, so the first successful next lands on row 0.
	 */
	int _currentPosition = -1;
	int _cacheSize = 50;

	public CGSProxyResultSet(CGSProxyResultSet Parent) {
		this._parent = Parent;
		_children = new Vector<ResultSet>();
	}

	public CGSProxyResultSet(CGSProxyStatement stm) {
		_children = new Vector<ResultSet>();
	}

	@Override
	public boolean EOF() throws SQLException {

		// Stays false until a call to next finds no further row, even on an empty set.
		return _lastPos == _currentPosition;
	}

	@Override
	public void close() throws SQLException {
		try {
			for (int i = 0; i < _children.size(); i++) {
				ResultSet rs = _children.elementAt(i);
				rs.close();
			}
			_rows.clear();
			_column_names.removeAllElements();
		} catch (Exception e) {
			// Ok
		}
	}

	@Override
	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}

	@Override
	public int getColumnCount() {
		int i = 0;
		try {
			i = _column_names.size();
		} catch (Exception e) {
		}
		return i;
	}

	@Override
	public String getColumnName(int ordinal) {
		String s = "";
		try {
			s = (String) _column_names.elementAt(ordinal);
		} catch (Exception e) {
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
			return Integer.parseInt(this.getString(fld));
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	@Override
	public String getString(int fld) throws SQLException {
		String s = "";
		// Columns are 1-based. 0 or a negative number gives an empty string rather than an error.
		if (fld > 0) {
			try {
				s = String.valueOf(this.getValue(fld));
			} catch (Exception e) {
				throw SQLException.createException(e, e.getMessage());
			}
		}
		return s;
	}

	@Override
	public String getString(String fld) throws SQLException {
		try {
			// A missing column or row yields null, which String.valueOf turns into the text
			// "null". getInt then fails to parse it and throws.
			return String.valueOf(this.getValue(fld));
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	public Object getValue(String fld) throws SQLException {
		try {
			int pos = _column_names.indexOf(fld);
			// indexOf returns -1 for an unknown name, so pos + 1 is 0 and getValue(int) returns
			// null instead of throwing.
			return this.getValue(pos + 1);
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}
	

	public Object getValue(int fld) throws SQLException {
		if (fld > 0) {
			try {
				int i = fld - 1;
				// With no row at the cursor, for example before the first next, the result is
				// null. A column past the row's length throws and is wrapped in a SQLException.
				if (_rows.containsKey(this._currentPosition)) {
					Object[] values = _rows.get(this._currentPosition);
					return values[i];
				}
			} catch (Exception e) {
				throw SQLException.createException(e, e.getMessage());
			}
		}
		return null;
	}

	@Override
	public boolean next() throws SQLException {
		try {
			boolean r = false;
			// Rows are keyed 0, 1, 2 and so on, so the cursor advances only while the next key
			// exists.
			if (_rows.containsKey(this._currentPosition + 1)) {
				this._currentPosition++;
				r = true;
			} else {
				this._lastPos = this._currentPosition;
				r = false;
			}
			return r;
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	}

	Hashtable<Integer, Object[]> _rows = new Hashtable<Integer, Object[]>();
	CGSProxyResultSet _parent;
	Vector<ResultSet> _children;

	public void setData(ByteArrayBuffer db) {
		if (db != null) {
			try {
				// The bytes are decoded as ISO-8859-1 and given a matching declaration, so the
				// parser reads each byte as one character.
				String strXML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ new String(db.buffer(), 0, db.length(), "ISO-8859-1");
				Document xmlDoc = null;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(strXML
							.getBytes("ISO-8859-1"));
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// Refuse DOCTYPE declarations so no external entities get resolved
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e1) {
					}
					DocumentBuilder docBuilder = factory.newDocumentBuilder();
					factory = DocumentBuilderFactory.newInstance();
					boolean validate = docBuilder.isValidating();
					xmlDoc = docBuilder.parse(bais);
					bais.close();
					xmlDoc.getDocumentElement().normalize();
					// getElementsByTagName returns R elements at any depth, including rows nested
					// in Z fields. For a top-level set, loadRows filters those out.
					NodeList nodes = xmlDoc.getElementsByTagName("R");
					this.loadRows(nodes);
				} catch (SAXException e2) {
					System.out.print(e2);
				}
				catch (IOException e3) {
					System.out.print(e3);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Adds one row per R node, numbered from 0. Column names come only from the first row, so
	 * later rows must list their fields in the same order. The R nodes of a nested "Z" field are
	 * the rows of that field's own result set, not of this one.
	 */
	public void loadRows(NodeList Rows) {
		int rowCounter = 0;
		Node singleRow;
		boolean addIDField = false;
		for (int i = 0; i < Rows.getLength(); i++) {
			singleRow = Rows.item(i);
			// A top-level set (no _parent) takes only R elements whose parent is not an F field. A
			// child set receives the F node's own children, so it takes their R nodes and the name
			// check skips text nodes.
			if ("R".equals(singleRow.getNodeName()) && (_parent != null || !"F".equals(singleRow.getParentNode().getNodeName()))) {
				NodeList columns = singleRow.getChildNodes();
				Vector rowcontent = new Vector();
				for (int j = 0; j < columns.getLength(); j++) {
					boolean equals = "F".equals(columns.item(j).getNodeName());
					try {
						if (equals) {

							Node fldname = columns.item(j).getAttributes()
									.getNamedItem("N");
							Node value = columns.item(j).getAttributes()
									.getNamedItem("V");
							Node type = columns.item(j).getAttributes()
									.getNamedItem("T");
							// Type "Z" fields hold a nested result set
							if (type != null && "Z".equals(type.getNodeValue())) {
								NodeList inrows = columns.item(j)
										.getChildNodes();
								CGSProxyResultSet child = new CGSProxyResultSet(
										this);
								this._children.add(child);
								child.loadRows(inrows);
								rowcontent.addElement(child);
								if (rowCounter == 0)
									this._column_names.addElement(fldname.getNodeValue());
							} else {
								// A field without V gets a null value, so the following values
								// keep their columns.
								rowcontent.addElement(value != null ? value.getNodeValue() : null);
								if (rowCounter == 0) {
									this._column_names.addElement(fldname
											.getNodeValue());
								}
							}
						}
					} catch (Exception e) {
					}
				}
				
				// When the first row has no ID column, one is appended and each row gets its index
				// as text. For example, a first row NAME=x stores ["x", "0"] under the columns
				// NAME, ID.
				if (rowCounter == 0 && this._column_names.contains("ID") == false) {
					this._column_names.addElement("ID");
					addIDField = true;
				}
				
				if (addIDField) {
					rowcontent.addElement(String.valueOf(rowCounter));
				}

				Object[] values = new Object[rowcontent.size()];
				rowcontent.copyInto(values);
				this._rows.put(rowCounter, values);
				rowCounter++;
			}
		}
	}

	@Override
	public Object getValue(String fld, int nType) throws SQLException {
		Object v = getValue(fld);
		switch (nType) {
		case 0:
			// Type 0 returns the stored object as is. Any other type keeps nested result sets and
			// turns everything else into its string form through getString.
			return v;
		default:
			if (v instanceof ResultSet)
				return v;
			else
				return getString(fld);
		}

	}

	@Override
	public Object getValue(int fld, int nType) throws SQLException {
		Object v = getValue(fld);
		switch (nType) {
		case 0:
			return v;
		default:
			if (v instanceof ResultSet)
				return v;
			else
				return getString(fld);
		}
	}

}
