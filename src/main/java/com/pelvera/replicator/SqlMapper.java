/*
 * Loads field mappings from table Rl into one TableMapping per source table, keyed by the
 * lowercased table name. Initialize walks Rl rows in ascending ID order. Each row needs T1, F1, T2
 * and F2, while CND is optional. When asked, it first checks that each table.field pair can be
 * queried. GetTableMapping then looks tables up without regard to case; the row-id field name goes
 * into the check query's WHERE clause, so it must be set before Initialize runs with TestRl.
 */
package com.pelvera.replicator;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.utils.DataUtils;

import java.util.Hashtable;

import xone.utils.StringUtils;

public class SqlMapper
{

	public SqlMapper(String RowIdFieldName)
	{
		m_strRowIdField = RowIdFieldName;
		m_lstMappings = new Hashtable<String,TableMapping>();

	}

	public String getRowIdField()
	{
		return m_strRowIdField;
	}

	public void setRowIdField(String value)
	{
		m_strRowIdField = value;
	}

	/**
	 * Returns false for a null connection and true after every Rl row is mapped. A missing column
	 * or failed check throws, and mappings added for earlier rows stay in place.
	 */
	public boolean Initialize(Connection conn, boolean TestRl) throws Exception
	{
		ResultSet rs = null;
		String strCmd;
		String strTable;
		String strField;
		String strTable2;
		String strField2;
		String strCondition;
		long nRlID;
		long nLastRlID;
		String strError;

		if(conn != null)
			{
			try
			{
				nLastRlID = 0;
				while(true)
				{
					// Fetches the next ID above the last one seen, e.g. IDs 3, 7 and 12 are
					// visited in that order with one query each, and then the full row is read by
					// ID.
					strCmd = String.format( "SELECT MIN(ID) AS N FROM Rl WHERE ID >%d", nLastRlID);
						rs = conn.executeQuery(strCmd);

					if(rs == null)
						throw new Exception("Command Error. Select in RL failed.");

					if(!rs.next())
						break;

					nRlID = DataUtils.RsReadLong(rs, "N");

					rs.close();
					rs = null;
					// Ends the walk when the returned minimum is not above the last ID, so the
					// loop cannot repeat the same row.
					if(nRlID <= nLastRlID)
						break;

					nLastRlID = nRlID;
					strCmd = String.format("SELECT * FROM Rl WHERE ID=%d", nRlID);
					rs = conn.executeQuery(strCmd);

					if(rs == null)
						throw new Exception("Command Error. Select row in RL failed.");

					// If the row is gone by the second query it is skipped and the walk continues.
					if(rs.next())
					{
						nRlID =  DataUtils.RsReadLong(rs,"ID");

						strTable = DataUtils.RsReadString(rs,"T1");
						if(StringUtils.IsEmptyString(strTable))
						{
							strError = String.format("Registro %d del RL. Falta T1.",  nRlID);
						 	rs.close();
						 	rs = null;
							throw new Exception(strError);
						}


						strField = DataUtils.RsReadString(rs, "F1");
						if(StringUtils.IsEmptyString(strField))
						{
							strError = String.format("Registro %d del RL. Falta F1.", nRlID);
						 	rs.close();
						 	rs = null;
							throw new Exception(strError);
						}

						strTable2 = DataUtils.RsReadString(rs,  "T2");
						if(StringUtils.IsEmptyString(strTable2))
						{
							strError = String.format("Registro %d del RL. Falta T2.",  nRlID);
						 	rs.close();
						 	rs = null;
							throw new Exception(strError);
						}

						strField2 = DataUtils.RsReadString(rs, "F2");
						if(StringUtils.IsEmptyString(strField2))
						{
							strError = String.format("Registro %d del RL. Falta F2.", nRlID);
						 	rs.close();
						 	rs = null;
							throw new Exception( strError);

						}
						strCondition = DataUtils.RsReadString(rs, "CND");
						
						rs.close();
						rs = null;
						
						// Checking runs only after rs is closed, because it runs its own queries
						// on the same connection.
						if(TestRl)
						{
							if(!ValidateTableField(conn,strTable, strField))
							{
								strError = String.format( "Registro %d del RL. La combinaci\u00f3n %s.%s no es del todo correcta.",  nRlID, strTable, strField);
								throw new Exception(strError);
							}
							if(!ValidateTableField(conn,strTable2, strField2))
							{
								strError = String.format( "Registro %d del RL. La combinaci\u00f3n %s.%s no es del todo correcta.", nRlID, strTable2, strField2);
								throw new Exception(strError);
							}
						}

						MapField(strTable, strField, strTable2, strField2, strCondition);
					}
				}

				if(rs != null) rs.close();

				return true;
			}
			catch(Exception e)
			{
				if(rs != null)
					try {rs.close(); } catch (SQLException e1) {e1.printStackTrace();}

				throw e;

			}
		}

		return false;

	}

	/**
	 * Lowercases the source table so mappings for the same table in any case end up in one
	 * TableMapping; any failure is rethrown with the table.field pairs in the message.
	 */
	private void MapField(String Table1, String Field1, String Table2, String Field2, String Condition) throws Exception
	{
		String strError;
		String strTableFrom;
		TableMapping theTableMap;
		
		try
		{
			strTableFrom = Table1.toLowerCase();

			theTableMap = null;
			if(!m_lstMappings.containsKey(strTableFrom))
			{
				theTableMap = new TableMapping();
				m_lstMappings.put(strTableFrom,theTableMap);
			}
			else
				theTableMap = m_lstMappings.get(strTableFrom);

			theTableMap.AddFieldMapping(Field1, Table2, Field2, Condition);
		}
		catch(Exception e)
		{
			strError = String.format("Error creando el mapeo para %s.%s ->%s.%s", Table1, Field1, Table2, Field2);
			strError = strError + " " + e.getMessage();
			throw new Exception(strError);

		}

	}

	private void MapField(String Table1, String Field1, String Table2, String Field2) throws Exception
	{
		MapField(Table1,Field1,Table2,Field2,null);
	}

	/**
	 * Only whether the statement executes matters, not whether it returns rows; a null result set
	 * or any exception gives false.
	 */
	private boolean ValidateTableField(Connection conn, String Table, String Field)
	{
		boolean cc;
		ResultSet rs;
		String strCmd;

		rs = null;
		cc = false;
		try
		{
			strCmd = String.format("SELECT %s FROM %s WHERE %s='ROWID-PA-PROBAR'",  Field, Table, m_strRowIdField);
			rs = conn.executeQuery(strCmd);
			if(rs != null)
			{
				rs.close();
				rs = null;
				cc = true;
			}

		} catch (Exception e2) { e2.getMessage();
		}
		
		finally
		{
			if(rs != null)
				try {rs.close(); } catch (SQLException e1) {e1.printStackTrace();}
		}

		return cc;

	}

	/**
	 * Returns null when no Rl row named this table as T1.
	 */
	public TableMapping GetTableMapping(String TableName)
	{
		String str;
		TableMapping Result;

		Result = null;
		str = TableName.toLowerCase();

		if(m_lstMappings.containsKey(str))
			Result = m_lstMappings.get(str);

		return Result;

	}

	/**
	 * Column used in ValidateTableField's WHERE clause.
	 */
	private String m_strRowIdField;
	/**
	 * Source table name in lowercase mapped to its field mappings.
	 */
	private Hashtable<String, TableMapping> m_lstMappings;

}
