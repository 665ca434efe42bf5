/*
 * Wraps the SQLiteCursor returned by SqliteStatement.executeQuery as a ResultSet that reads the
 * current row by column name or by a one-based ordinal. Callers must advance with next(), which
 * also updates the EOF flag, before reading, because a new cursor sits before its first row.
 * getValue maps a numeric type code to a Long, String or Double and returns blob columns as byte
 * arrays. close() releases both the cursor and the statement that produced it, tying the
 * statement's lifetime to this result set.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class SqliteResultSet implements ResultSet {

    /**
     * A cursor that is null or not an SQLiteCursor is rejected with a type-mismatch SQLException.
     */
    public SqliteResultSet(Cursor cur, SqliteStatement owner) throws SQLException {
        if (cur == null) {
            throw new SQLException("Type mismatch", "");
        } else if (!(cur instanceof SQLiteCursor)) {
            throw new SQLException("Type mismatch", "");
        } else {
            _sybRs = (SQLiteCursor) cur;
            _pstm = owner;
        }
    }

    SQLiteCursor _sybRs = null;
    SqliteStatement _pstm = null;
    /**
     * Stays false until next() first runs, so EOF() on a fresh result set reports false even when
     * the query returned no rows.
     */
    boolean _EOF;

    @Override
    public boolean EOF() throws SQLException {

        return _EOF;
    }

    /**
     * If the first block fails partway, for example on a null cursor, the second block still
     * closes the statement; after a full first pass it finds the statement's handle already
     * cleared. Both references are then dropped, so this result set cannot be reused.
     */
    public void close() throws SQLException {
        try {
            _sybRs.close();
            _pstm.close();
        } catch (Exception e) {
        }

        try {
            if (_pstm != null) {
                _pstm.close();
            }
        } catch (Exception e) {
        }

        _sybRs = null;
        _pstm = null;
    }

    @Override
    public byte[] getBytes(String fld) throws SQLException {
        return null;
    }

    @Override
    public int getColumnCount() {
        // Gives 0 instead of throwing if the cursor cannot report its columns.
        int result = 0;

        try {
            String[] columnsNames = _sybRs.getColumnNames();
            result = columnsNames.length;
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public String getColumnName(int ordinal) {
        // The ordinal goes to the cursor unchanged, so here it counts from zero, and any failure
        // yields an empty name.
        String result = "";

        try {
            result = _sybRs.getColumnName(ordinal);
        } catch (Exception ex) {
        }

        return result;
    }

    @Override
    public int[] getColumnTypes() {
        return null;
    }

    /**
     * Expects text of the form "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; empty text gives null and
     * any other length throws.
     */
    @Override
    public Date getDate(String fld) throws SQLException {
        String strTmp = _sybRs.getString(_sybRs.getColumnIndex(fld));
        int nYear = 0, nMonth = 0, nDay = 0, nHour = 0, nMinute = 0, nSecond = 0;
        Date dt;

        if (StringUtils.IsEmptyString(strTmp)) {
            dt = null;
        } else {
            // Date(int, int, ...) takes years since 1900 and zero-based months. Longer text, e.g.
            // with milliseconds, is read as its first 19 characters.
            switch (Math.min(strTmp.length(), 19)) {
                case 10: // 2015-05-10
                    nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4)) - 1900;
                    nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7)) - 1;
                    nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
                    break;
                case 19: // 2015-05-10 10:30:00
                    nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4)) - 1900;
                    nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7)) - 1;
                    nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));

                    nHour = NumberUtils.SafeToInt(strTmp.substring(11, 13));
                    nMinute = NumberUtils.SafeToInt(strTmp.substring(14, 16));
                    nSecond = NumberUtils.SafeToInt(strTmp.substring(17, 19));
                    break;
                default:
                    throw new SQLException("Invalid date format", "");
            }

            // For example, "2015-05-10 10:30:00" yields Date(115, 4, 10, 10, 30, 0) in the
            // device's default time zone, and a date-only value keeps the time at midnight.
            dt = new Date(nYear, nMonth, nDay, nHour, nMinute, nSecond);
        }

        return dt;
    }

    @Override
    public int getInt(String fld) throws SQLException {
        try {
            return _sybRs.getInt(_sybRs.getColumnIndex(fld));
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public String getString(int fld) throws SQLException {
        try {
            // Converts the one-based ordinal to the cursor's zero-based index, so 1 reads column
            // 0; 0 and negative values pass through unchanged.
            int indexTmp = fld > 0? --fld : fld;
            return _sybRs.getString(indexTmp);
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public String getString(String fld) throws SQLException {
        try {
            return _sybRs.getString(_sybRs.getColumnIndex(fld));
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public Object getValue(String fld, int nType) throws SQLException {
        try {
            Object result = null;
            int nIndex = _sybRs.getColumnIndex(fld);
            // An unknown column name (index -1) or an SQL NULL gives null. Blob columns come back
            // as byte[] whatever nType says, and unknown codes give null.
            if (nIndex >= 0 && !_sybRs.isNull(nIndex)) {
                if (_sybRs.isBlob(nIndex)) {
                    result = _sybRs.getBlob(nIndex);
                } else {
                    // nType: 0 integer, 1 text, 2 real
                    switch (nType) {
                        case 0:
                            result = _sybRs.getLong(nIndex);
                            break;
                        case 1:
                            result = _sybRs.getString(nIndex);
                            break;
                        case 2:
                            result = _sybRs.getDouble(nIndex);
                            break;
                        default:
                            result = null;
                            break;
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public Object getValue(int fld, int nType) throws SQLException {
        Object result = null;
        try {
            // Uses the same one-based conversion as getString(int), then the same NULL, blob and
            // type-code rules as the name overload.
            fld = fld > 0? --fld : fld;
            if (!_sybRs.isNull(fld)) {
                if (_sybRs.isBlob(fld)) {
                    result = _sybRs.getBlob(fld);
                } else {
                    // nType: 0 integer, 1 text, 2 real
                    switch (nType) {
                        case 0:
                            result = _sybRs.getLong(fld);
                            break;
                        case 1:
                            result = _sybRs.getString(fld);
                            break;
                        case 2:
                            result = _sybRs.getDouble(fld);
                            break;
                        default:
                            result = null;
                            break;
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public boolean next() throws SQLException {
        try {
            // EOF becomes true once moveToNext steps past the last row.
            _EOF = !_sybRs.moveToNext();
            return !_EOF;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }
}
