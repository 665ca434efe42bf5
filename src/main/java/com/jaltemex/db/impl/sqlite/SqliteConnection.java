/*
 * Adapts an Android SQLiteDatabase to the Connection interface. A database is attached either by
 * opening a file path with createConnection() or by adopting one that is already open. The other
 * methods work on the shared _conn handle, and most return null or 0, or do nothing, when no
 * database is attached. Parsed sentences are turned back into SQL text and run through the string
 * overloads. beginTrans must come before commit or rollback, since both of those end the Android
 * transaction.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.sqlite.SQLiteDatabase;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

public class SqliteConnection implements Connection {
    /**
     * Only stores the path and mode; nothing is opened until createConnection() is called.
     */
    public SqliteConnection(String dbname, boolean ReadOnly) {
        _dbName = dbname;
        m_bReadOnly = ReadOnly;
    }

    public String _dbName = "";
    public SQLiteDatabase _conn = null;
    private boolean m_bReadOnly = true;

    public void createConnection() {
        try {
            // OPEN_READONLY is set only when m_bReadOnly is true, otherwise the file opens read-write.
            // No CREATE_IF_NECESSARY flag is set, so the file must already exist.
            // NO_LOCALIZED_COLLATORS skips the locale metadata table.
            int initFlags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;
            if (m_bReadOnly) {
                initFlags |= SQLiteDatabase.OPEN_READONLY;
            }
            _conn = SQLiteDatabase.openDatabase(_dbName, null, initFlags);
        } catch (Exception ex) {
            // An open failure is printed and leaves _conn null, so later calls find no database
            // instead of an exception.
            System.out.println(ex.getMessage());
            _conn = null;
        }
    }

    /**
     * Adopts a database opened elsewhere; close() will close it as well.
     */
    public void createConnection(SQLiteDatabase db) {
        try {
            _conn = db;

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            _conn = null;
        }
    }

    public void close() throws Exception {
        try {
            if (_conn != null) {
                _conn.close();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Marks the open transaction successful and then ends it, which makes Android commit it. An
     * error while marking is only printed, but endTransaction still runs and its errors propagate.
     */
    public Object commit() throws Exception {
        try {
            try {
                if (_conn != null) {
                    _conn.setTransactionSuccessful();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable ex) {
        }
        if (_conn != null) {
            _conn.endTransaction();
        }
        return null;
    }

    /**
     * Returns null rather than throwing when no database is attached.
     */
    public Statement createStatement() throws Exception {
        try {
            return ((_conn == null) ? null : (new SqliteStatement(this)));
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public boolean isClosed() throws Exception {
        return ((_conn == null) || (!_conn.isOpen()));
    }

    @Override
    public boolean outerJoinsSupported() {
        return true;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    @Override
    public Object execute(SqlParser Sentence) throws Exception {
        return execute(Sentence.RegenerateSql());
    }

    @Override
    public ResultSet executeQuery(SqlParser Sentence) throws Exception {
        return executeQuery(Sentence.RegenerateSql());
    }

    @Override
    public int executeUpdate(SqlParser Sentence) throws Exception {
        return executeUpdate(Sentence.RegenerateSql());
    }

    @Override
    public void beginTrans() throws Exception {
        if (_conn != null) {
            _conn.beginTransaction();
        }
    }

    /**
     * Ends the transaction without marking it successful, so Android rolls back its changes.
     */
    @Override
    public void rollback() throws Exception {
        if (_conn != null) _conn.endTransaction();
    }


    @Override
    public Object execute(String sqlStm) throws Exception {
        Boolean result;
        if (_conn == null) {
            result = null;
        } else {
            _conn.execSQL(sqlStm);
            result = true;
        }
        return result;
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {
        // Each query gets its own statement, which the returned result set closes when it is
        // closed.
        SqliteStatement pstm = new SqliteStatement(this);
        return pstm.executeQuery(sql, 100);
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        try {
            int result;
            if (_conn == null) {
                // 0 signals no database; 1 below is a fixed success marker, not a row count, since
                // execSQL reports no affected rows.
                result = 0;
            } else {
                _conn.execSQL(sql);
                result = 1;
            }
            return result;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public String getDBMS() {
        return "SQLite";
    }
}
