/*
 * Defines a result cursor over query rows. Callers advance with next() or test EOF(), read column
 * values by name or index, inspect column count, names and type codes, and end with close().
 */
package com.pelvera.db.commons;

import java.util.Date;

public interface ResultSet {
    void close() throws SQLException;
    int getColumnCount();
    String getColumnName(int Index);
    int[] getColumnTypes();
    boolean EOF() throws SQLException;
    boolean next() throws SQLException;
    Date getDate(String ColumnName) throws SQLException;
    int getInt(String ColumnName) throws SQLException;
    String getString(int Index) throws SQLException;
    String getString(String ColumnName) throws SQLException;
    byte[] getBytes(String ColumnName) throws SQLException;
    Object getValue(String ColumnName, int ColumnType) throws SQLException;
    Object getValue(int Index, int ColumnType) throws SQLException;
}
