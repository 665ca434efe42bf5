/*
 * Runs SQL text on the database held by the owning SqliteConnection and rethrows any failure as
 * SQLException, including the case where the connection has no database. execute compiles one
 * statement and closes it even when it fails. executeQuery hands its cursor to a SqliteResultSet
 * that will later close this statement. executeUpdate returns 1 after execSQL as a success marker,
 * not a row count.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

public class SqliteStatement implements Statement {

    public SqliteStatement(SqliteConnection cnn) {
        _ujcnn = cnn;
    }

    SqliteConnection _ujcnn = null;
    SqlParser _parser = null;
    SQLiteStatement _pstm = null;
    String[] _column_names = null;

    @Override
    public Object execute(String sql) throws Exception {
        try {
            SQLiteStatement stm = _ujcnn._conn.compileStatement(sql);
            try {
                stm.execute();
            } finally {
                stm.close();
            }
            return true;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public ResultSet executeQuery(String sql, int MaxRec) throws Exception {
        try {
            Cursor cur = _ujcnn._conn.rawQuery(sql, null);

            // The result set takes ownership of the cursor and of this statement.
            return new SqliteResultSet(cur, this);
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        try {
            _ujcnn._conn.execSQL(sql);
            return 1;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public void close() throws Exception {
        // Releases the compiled statement if one is held and clears the handle, so repeated calls
        // do nothing.
        if (_pstm != null) {
            _pstm.close();
            _pstm = null;
        }
    }

    @Override
    public void setRecordListener(RecordListener listener) {

    }
}
