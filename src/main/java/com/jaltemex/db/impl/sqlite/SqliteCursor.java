/*
 * Extends Android's SQLiteCursor so type checks and value reads answer from values written into
 * the cursor's pending-update map rather than from the query result. Each type check locks
 * mUpdatedRows and requires the cursor to be on a valid row. It returns true only when the column
 * has an updated value that is null or of the matching type, so columns with no update report
 * false.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class SqliteCursor extends SQLiteCursor {
    public SqliteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
    }

    @Override
    public boolean isString(int columnIndex) {
        boolean result = false;
        checkPosition();

        synchronized (this.mUpdatedRows) {
            if (isFieldUpdated(columnIndex)) {
                Object value = getUpdatedField(columnIndex);

                if ((value == null) || (value instanceof String))
                    result = true;
            }

            return result;
        }
    }

    @Override
    public boolean isLong(int columnIndex) {
        boolean result = false;
        checkPosition();

        synchronized (this.mUpdatedRows) {
            if (isFieldUpdated(columnIndex)) {
                Object value = getUpdatedField(columnIndex);

                if ((value == null) || (value instanceof Integer) || (value instanceof Long))
                    result = true;
            }

            return result;
        }
    }

    @Override
    public boolean isFloat(int columnIndex) {
        boolean result = false;
        checkPosition();

        synchronized (this.mUpdatedRows) {
            if (isFieldUpdated(columnIndex)) {
                Object value = getUpdatedField(columnIndex);

                if ((value == null) || (value instanceof Float) || (value instanceof Double))
                    result = true;
            }

            return result;
        }
    }

    /**
     * Returns the pending updated value for the column at the current row, skipping the position
     * check and lock used by the type methods.
     */
    public Object getValue(int columnIndex) {
        return super.getUpdatedField(columnIndex);
    }
}
