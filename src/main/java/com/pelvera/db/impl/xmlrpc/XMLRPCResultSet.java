/*
 * Turns a decoded XML-RPC response into an in-memory, forward-only result set whose rows sit in a
 * hash table keyed by zero-based row number. The constructors pass the response to
 * createResultsetFromResult. It raises any "error" entry as an SQLException, then sends the
 * "datos" payload to a builder chosen from the flags and the statement connection's level
 * settings. Builders fill _dataRows cell by cell through addValueToResultSet, naming columns "##n"
 * and turning nested arrays into child result sets one level deeper. createRowContent then appends
 * a 1-based ID to each row, and callers call next() before reading cells by 1-based ordinal or by
 * column name.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XMLRPCResultSet implements ResultSet {

	/**
	 * Nesting depth: 0 for the top set, and each child set built from a nested array gets its
	 * parent's level plus one; the builders compare it with the connection's level settings.
	 */
	private int _level = 0;

	/**
	 * Position of this child among its parent's elements; with FLAG_DATA_ROWARRAY set, only a
	 * non-zero index sends the payload to the row-array builder.
	 */
	int 							_ResultSetIndex = 0;

	int 							_flags 				= 0;

	/**
	 * Sentinel that can never equal a cursor position, because positions start at -1, so EOF()
	 * stays false until next() has failed once.
	 */
	int 							_lastPos 			= -1000;

	/**
	 * Placeholder names "##0", "##1", … plus a trailing "ID" whenever rows were built.
	 */
	Vector<String> 				_column_names;

	String 						_current_sql;

	int							_currentOffset;

	/**
	 * Cursor into _rows; -1 means next() has not yet been called.
	 */
	int 							_currentPosition;

	int							_cacheSize;

	/**
	 * Row number to cell values; the last cell of each row is its ID.
	 */
	Hashtable<Integer,Object[]> 	_rows;

	/**
	 * Scratch grid of rows (outer) and columns (inner), refilled on each createRowContent call and
	 * then copied into _rows.
	 */
	private List<Vector<Object>> _dataRows;

	XMLRPCStatement 				_stmt;

	private int 					_maxLength;

	public XMLRPCResultSet(XMLRPCStatement stm, Object result, int flags, int level) throws SQLException
	{
		_column_names = new Vector<String>();
		_current_sql 			= "";
		_currentOffset 		= -1;
		_currentPosition 		= -1;
		_cacheSize 				= 50;
		_rows 					= new Hashtable<Integer,Object[]>();
		_stmt					= stm;
		_flags 					= flags;
		_level					= level;
		// Parsing happens here, so a server error surfaces as an exception from the constructor.
		createResultsetFromResult(result);
	}

	public XMLRPCResultSet(XMLRPCStatement stm, Object result, int flags, int level, int ResultSetIndex) throws SQLException
	{
		_column_names = new Vector<String>();
		_current_sql 			= "";
		_currentOffset 		= -1;
		_currentPosition 		= -1;
		_cacheSize 				= 50;
		_rows 					= new Hashtable<Integer,Object[]>();
		_ResultSetIndex			= ResultSetIndex;
		_stmt					= stm;
		_flags 					= flags;
		_level					= level;
		createResultsetFromResult(result);
	}  
	
	@Override
	public boolean EOF()  throws SQLException
	{
		// True only after next() has returned false: the failed call copies the cursor into
		// _lastPos. With two rows, the cursor goes to 0 and then 1, the third call fails and
		// stores 1, and EOF() becomes true.
		return _lastPos == _currentPosition; 
	}

	@Override
	public void close()  throws SQLException 
	{
		try
		{
			// Once the rows are emptied, next() finds no following key and returns false.
			_rows.clear();
			_column_names.removeAllElements();
		} catch(Exception e){
		}
	}

	@Override
	public byte[] getBytes(String fld)  throws SQLException 
	{
		return null;
	}

	@Override
	public int getColumnCount() 
	{
		int nColCount = 0;
		try 
		{
			nColCount= _column_names.size();

		} catch(Exception e){
		}
		return nColCount;
	}

	@Override
	public String getColumnName(int ordinal)
	{
		String fldName = "";
		try 
		{
			// An out-of-range ordinal throws inside the try, so the empty name is returned
			// instead.
			fldName = _column_names.elementAt(ordinal);
		} catch(Exception e){
		}
		return fldName;
	}

	@Override
	public int[] getColumnTypes()
	{
		return null;
	}

	@Override
	public Date getDate(String fld)  throws SQLException 
	{
		return null;
	}

	@Override
	public int getInt(String fld)  throws SQLException 
	{
		try
		{
			return Integer.parseInt(getString(fld));
		} catch(Exception e)
		{
			throw  SQLException.createException(e, e.getMessage());
		}
	}

	@Override
	public String getString(int fld)  throws SQLException 
	{
		try
		{
			String sReturn = "";
			// Ordinals are 1-based: ordinal 1 reads cell 0.
			int nPosition = fld - 1;
			// An ordinal of 0 or less, or a call made before next(), yields "" rather than an
			// exception.
			if (fld > 0)
			{
				if (_rows.containsKey(_currentPosition))
				{	
					Object[] Objfld = _rows.get(_currentPosition);
					// A null cell comes back as null rather than the text "null".
					if (_rows.get(_currentPosition)[nPosition] == null)
						sReturn = null;
					else
						sReturn = String.valueOf(Objfld[nPosition]);
				}
			}
			return sReturn;

		} catch(Exception e){
			throw  SQLException.createException(e, e.getMessage());
		}
	}

	@Override
	public String getString(String fld)  throws SQLException 
	{
		String sReturn = "";
		int nPosition = 0;
		try
		{
			// An unknown name gives indexOf -1, so the ordinal becomes 0 and getString returns "".
			nPosition = _column_names.indexOf(fld) + 1;
		} catch(Exception e){
			throw  SQLException.createException(e, e.getMessage());
		}

		try
		{
			sReturn = getString(nPosition);
		} catch(Exception e){
			throw  SQLException.createException(e, e.getMessage());
		}
		return sReturn;
	}

	public Object getValue(String fld)  throws SQLException 
	{
		int nPosition = 0;
		try
		{
			nPosition = _column_names.indexOf(fld);
			// An unknown name reaches getValue(0), which returns null.
			return getValue(nPosition + 1);
		} catch(Exception e){
			throw  SQLException.createException(e, e.getMessage());
		}
	}

	public Object getValue(int fld)  throws SQLException 
	{
		int nPosition = fld - 1;
		// Unlike getString, a bad ordinal or a missing current row gives null; only an ordinal
		// past the row's width throws.
		if (fld > 0)
		{
			try
			{
				if (_rows.containsKey(_currentPosition))
				{
					Object[] fldObj = _rows.get(_currentPosition); 
					return fldObj[nPosition]; 
				}
			} catch(Exception e){
				throw  SQLException.createException(e, e.getMessage());
			}
		}
		return null;
	}

	@Override
	public boolean next()  throws SQLException 
	{
		try
		{
			//Bastará con verificar presencia y no longitud
			if (_rows.containsKey(_currentPosition + 1))
			{
				_currentPosition = _currentPosition + 1;
				return true;
			}
			// Recording where the cursor stopped is what makes EOF() true.
			_lastPos = _currentPosition;
			return false;
		} catch(Exception e){
			throw  SQLException.createException(e, e.getMessage());
		}
	}

	@Override
	public Object getValue(String fld, int nType) throws SQLException 
	{
		Object retObj;
		switch(nType)
		{
		// Type 0 returns the raw cell, which may be a nested XMLRPCResultSet; any other type
		// converts the cell to text.
		case 0:
			retObj = getValue(fld);
			break;
		default:
			retObj = getString(fld);
			} 
		return retObj;
	}

	@Override
	public Object getValue(int fld, int nType) throws SQLException 
	{
		Object retObj;
		switch(nType)
		{
		case 0:
			retObj = getValue(fld);
			break;
		default:
			retObj = getString(fld);
			} 
		return retObj;
	}

	private void 
	createResultFromString(Integer index, String result, Hashtable<Integer,Object[]> resultset, Vector<String> columnNames)
	{
		// A scalar payload becomes one row of two columns: for "ok" at index 0 the row is ["ok",
		// "1"] under the names "##0" and "ID".
		if (index == 0)
		{
			columnNames.addElement("##0");
			columnNames.add("ID");
		}
		Vector<Object> rowcontent = new Vector<Object>();
		rowcontent.add(result);
		rowcontent.add(String.valueOf(index+1));
		
		Object[] values = new Object[rowcontent.size()];
		rowcontent.copyInto(values);
		resultset.put(index, values);
	}

	private int
	addColumnNames(int nPos, Vector<String> columnNames)
	{
		// Names are only added when the column is past the current list.
		if (nPos < columnNames.size()) {
			int nNext = nPos + 1;
		} else {
			int n = columnNames.size();
			// The new placeholder goes in front of a trailing "ID", so "ID" stays the last name
			// when columns are added after IDs were assigned.
			if ((columnNames.size() > 0) && TextUtils.equals("ID", columnNames.get(columnNames.size() - 1))) {
				n = columnNames.size() - 1;
			}
			columnNames.add(n, "##" + nPos);
			nPos++;
		}
		return nPos;
	}

	private void 
	addValueToResultSet(
							List<Vector<Object>> dataRows, 
							Vector<String> columnNames, 
							Object dato, 
							int columnIndex, 
							int rowIndex) throws SQLException
	{
		if (dataRows == null) {
			dataRows = new ArrayList<Vector<Object>>();
		}
		if (columnNames == null) {
			columnNames = new  Vector<String>();
		}
		Vector<Object> rowcontent;

		// A rowIndex at or past the end appends one new row.
		if (rowIndex < dataRows.size()) {
			rowcontent = dataRows.get(rowIndex);
		} else {
			rowcontent = new Vector<Object>();
			dataRows.add(rowcontent);
		}

		addColumnNames(columnIndex, columnNames);

		// Nested arrays are stored as child result sets, so callers reach deeper data through
		// getValue.
		if (dato instanceof  Object[]) {
			dato = new XMLRPCResultSet(_stmt, dato, _flags, _level + 1);
		}

		// Overwrites an existing cell or appends; the column index is assumed to be at most the
		// row's current width.
		if (columnIndex < rowcontent.size()) {
			rowcontent.set(columnIndex, dato);
		} else {
			rowcontent.add(dato);
		}
	}

	private boolean
	checkIfisInLevel(int level, String[] list, int index)
	{
		boolean bExist = false;
		if ((list != null) && (list.length > index))
			try {
				// The connection's level list maps each element position to a level number; an
				// entry that does not parse counts as no match.
				bExist = Integer.valueOf(list[index]).equals(level);
			} catch (Exception e) {
				bExist = false;
			}
		return bExist;
	}

	private void 
	createContentFromDescription(Integer index, Object[] datos, 
			Hashtable<Integer,Object[]> resultset, Vector<String> columnNames) 
			  throws SQLException
	{

		for(int i=0; i < datos.length; i++)
		{
			if (datos[i] instanceof  Object[])
			{
				// Element i is listed for this level, so it is flattened: item j becomes row j,
				// and a nested item spreads its sub-items over columns 0..n-1.
				if (checkIfisInLevel(_level, _stmt._cnn._levelList, i))
				{
					Object[] items = (Object[]) datos[i];
					for(int j=0; j < items.length; j++)
					{
						if (items[j] instanceof  Object[])
						{
							Object[] subItems = (Object[]) items[j];
							for(int h=0; h < subItems.length; h++)
								addValueToResultSet(_dataRows, columnNames, subItems[h], h, j);
						} else
							addValueToResultSet(_dataRows, columnNames, items[j], i, j);
					}
				} else {
					//Debo crear un objeto de tipo resultset en cada celda
					Object[] items = (Object[]) datos[i];
					for(int j=0; j < items.length; j++)
					{
						if (items[j] instanceof  Object[])
						{
							XMLRPCResultSet dato = new XMLRPCResultSet(_stmt, items[j], _flags, _level + 1);
							addValueToResultSet(_dataRows, columnNames, dato, i, j);
						} else {
							addValueToResultSet(_dataRows, columnNames, items[j], i, j);
						}
					}
				}
			} else  {
				// Scalars at this level fill row 0, in the column equal to their position.
				addValueToResultSet(_dataRows, columnNames, datos[i], i, 0);
			}
		}
	}
	
	private void 
	createRowContentFromColumnArray(Integer index, Object[] datos, 
								Hashtable<Integer,Object[]> resultset, Vector<String> columnNames) 
								  throws SQLException
	{
		int nPos = 0;
		// nPos counts the columns used in row 0, apart from the flattened arrays, which use their
		// own column numbers.
		for(int i=0; i < datos.length; i++)
		{
			if (datos[i] instanceof  Object[])
			{
				// A flat array (no nested arrays inside) with FLAG_DATA_ONELEVEL clear becomes row
				// i of this set, unless the special single-item case below applies.
				if (checkIfLastLevel((Object[]) datos[i]) && ((_flags & XMLRPCConnection.FLAG_DATA_ONELEVEL) <= 0))
				{
					
					Object[] items = (Object[]) datos[i];
					// A single-item array at the top level becomes a child set in column nPos;
					// when its item's text is empty, the child is built from null and has no rows.
					if (((items.length == 1) && (_level == 0))) {
						if (!(items[0] instanceof  Object[]) && (TextUtils.isEmpty(String.valueOf(items[0])))) { //<%value/>
							Object dato = new XMLRPCResultSet(_stmt, null, _flags, _level + 1);
							addValueToResultSet(_dataRows, columnNames, dato, nPos, 0);
							nPos++;
							continue;
						} else {
							Object dato = new XMLRPCResultSet(_stmt, datos[i], _flags, _level + 1);
							addValueToResultSet(_dataRows, columnNames, dato, nPos, 0);
							nPos++;
							continue;
						}
					}
					
						for(int h=0; h < items.length; h++) {
							addValueToResultSet(_dataRows, columnNames, items[h], h, i);
						}
				} else {
					//Debo crear un objeto de tipo resultset en cada celda
					Object[] items = (Object[]) datos[i];
					if (((items.length == 1) && (_level == 0))) {
						if (!(items[0] instanceof  Object[]) && (TextUtils.isEmpty(String.valueOf(items[0])))) { //<%value/>
							Object dato = new XMLRPCResultSet(_stmt, null, _flags, _level + 1);
							addValueToResultSet(_dataRows, columnNames, dato, nPos, 0);
							nPos++;
							continue;
						}
					}
						// Nested arrays, or any array when FLAG_DATA_ONELEVEL is set, become a
						// child set that carries its position i as its result-set index.
						Object dato = new XMLRPCResultSet(_stmt, datos[i], _flags, _level + 1, i);
						addValueToResultSet(_dataRows, columnNames, dato, nPos, 0);
						nPos++;
				}
			} else  {
				addValueToResultSet(_dataRows, columnNames, datos[i], nPos, 0);
				nPos++;
			}
		}
	}

	private void 
	createRowContentFromRowArray(Integer index, Object[] datos, 
								Hashtable<Integer,Object[]> resultset, Vector<String> columnNames) 
								  throws SQLException
	{
		int nPos = 0;
		for(int i=0; i < datos.length; i++)
		{
			// Each array is one column: item j goes to row j. For [["a","b"],["c","d"]] the rows
			// are [a,c] and [b,d] before IDs are added.
			if (datos[i] instanceof  Object[])
			{
					//Debo crear un objeto de tipo resultset en cada celda
					Object[] items = (Object[]) datos[i];
					for(int j=0; j < items.length; j++)
					{
						if (items[j] instanceof  Object[])
						{
							Object[] subItems = (Object[]) items[j];
							for(int h=0; h < subItems.length; h++) {
								addValueToResultSet(_dataRows, columnNames, subItems[h], nPos + h, j);
							}
							// The column counter advances only after the last item, by that item's
							// width, so every row of this array shares the same starting column.
							if (j == items.length - 1) {
							   nPos += subItems.length;
							}
						} else {
							addValueToResultSet(_dataRows, columnNames, items[j], nPos, j);
							if (j == items.length - 1) {
								nPos++;
							}
						}
					}
			} else  {
				// At the connection's data-row level, scalar element i becomes its own row in
				// column 0 instead of the next column of row 0.
				if (_stmt._cnn._data_row_in_level == _level) {
					addValueToResultSet(_dataRows, columnNames, datos[i], 0, i);
				} else {
					addValueToResultSet(_dataRows, columnNames, datos[i], nPos, 0);
					nPos++;
				}
			}
		}
		
	}

	private void 
	createRowContentLevelRowArray(Integer index, Object[] datos, 
								Hashtable<Integer,Object[]> resultset, Vector<String> columnNames) 
								  throws SQLException
	{
		int nPos = 0;
		// Above the connection's data level, each element fills one column of a single row, and
		// arrays become child sets to be split further down.
		for(int i=0; i < datos.length; i++)
		{
			if (datos[i] instanceof  Object[])
			{
					//Debo crear un objeto de tipo resultset en cada celda
					XMLRPCResultSet dato = new XMLRPCResultSet(_stmt, datos[i], _flags, _level + 1);
					addValueToResultSet(_dataRows, columnNames, dato, nPos, 0);
					nPos++;
			} else  {
				addValueToResultSet(_dataRows, columnNames, datos[i], nPos, 0);
				nPos++;
			}
		}
	}

	private void 
	createRowContent(Integer index, Object[] datos, Hashtable<Integer,Object[]> resultset, Vector<String> columnNames) throws SQLException
	{
		if (datos == null)
			return;

		if (resultset == null)
			resultset = new Hashtable<Integer,Object[]>();

		if (columnNames == null)
			columnNames = new Vector<String>();
		
		if (_dataRows == null)
			_dataRows = new ArrayList<Vector<Object>>();
		else 
			_dataRows.clear();

			//Descomponer todos aquellos datos que indique levellist
		if (_stmt._cnn._levelList != null) {
		   createContentFromDescription(index, datos, resultset, columnNames);
	    }  else
			if ((_flags & XMLRPCConnection.FLAG_DATA_COLUMN) > 0) {
				if (_level < _stmt._cnn._data_in_level)
					createRowContentLevelRowArray(index, datos, resultset, columnNames);
				else
					createRowContentFromRowArray(index, datos, resultset, columnNames);
			} else
				if ((_ResultSetIndex == 0)  || ((_flags & XMLRPCConnection.FLAG_DATA_ROWARRAY) == 0))
					createRowContentFromColumnArray(index, datos, resultset, columnNames);
				else
					createRowContentFromRowArray(index, datos, resultset, columnNames);
			
		for (int i = 0; i < _dataRows.size(); i++) {
			Vector<Object> rowcontent = _dataRows.get(i);
			if (rowcontent.size() > 0) {
				// "ID" is added only once and only if some column exists. Each non-empty row gets
				// its 1-based number as a trailing Integer, so [a,c] at i=0 becomes [a,c,1].
				if ((columnNames.size() > 0) && (!columnNames.contains("ID")))
					columnNames.add("ID");
				rowcontent.add(i + 1);
			}
			Object[] values = new Object[rowcontent.size()];
			rowcontent.copyInto(values);
			resultset.put(i, values);
		}
	}

	private boolean checkIfLastLevel(Object[] fixarr)
	{
		if (fixarr != null) {
			for (int i=0; i< fixarr.length; i++) {
				// Any nested array means the element has further levels.
				if (fixarr[i] instanceof Object [])
					return false;
			}
			return true;
		}
		else
			return true;
	}

	private void 
	createResultFromArray(Integer index, Object datos, Hashtable<Integer,Object[]> resultset, Vector<String> columnNames) throws SQLException
	{
		if (datos == null)
			return;

		if (resultset == null)
			resultset = new  Hashtable<Integer,Object[]>();
		
		if (columnNames == null)
			columnNames = new  Vector<String>();
		
		// The payload is expected to be an array here; anything else becomes a one-row text
		// result.
		if (datos instanceof Object[]){
			createRowContent(0, (Object[]) datos, resultset, columnNames);
		} else
			if (datos instanceof Object[][])
			{
				Object[][] dt = (Object[][]) datos;
				for(int i=0; i < dt.length; i++)
				{
					createRowContent(i, dt[i], resultset, columnNames);
				}
			} else {
				createResultFromString(0, String.valueOf(datos), resultset, columnNames);
			}
	}

	private void
	processErrorStruct(Object error) throws SQLException
	{
		if (error != null) {
			StringBuilder bld = new StringBuilder();
			if (error instanceof Object[]) {
				Object[] err = (Object[]) error;
				// An array of messages is joined with newlines.
				for (int i = 0; i < err.length; i++) {
					if (i > 0)
						bld.append("\n");
					bld.append(err[i]);
				}
			} else {
				bld.append(error);
			}

			String sOut = bld.toString().trim();
			// A blank error is ignored and the data is still processed.
			if (!TextUtils.isEmpty(sOut))
				throw new SQLException(sOut, null);
		}
	}

	private void 
	createResultsetFromResult(Object result) throws SQLException
	{
		_maxLength = 0;
		// Null results and types other than Map, String and Object[] leave the set with no rows
		// and no columns.
		if (result == null)
			return;
		if (result instanceof Map)
		{
			@SuppressWarnings("unchecked")
			Map <String, Object> rpc = (Map <String, Object>)result;
			if (rpc.containsKey("error"))
			{
				Object error = rpc.get("error");
				if (error != null)
					processErrorStruct(error);
			}
			// Si no se ha producido el error se procesa el dato
			Object datos = rpc.get("datos");
			if (datos instanceof String)
            	createResultFromString(0, (String)datos, _rows, _column_names);
			else
				createResultFromArray(0, datos, _rows, _column_names);
		} else
			if (result instanceof String)
				createResultFromString(0, (String)result, _rows, _column_names);
			else
				if (result instanceof  Object[])
					createResultFromArray(0, result, _rows, _column_names);
	}

}
