package com.pelvera.db.commons;

/**
 * Monitor de registros de una sentencia (ver Statement.setRecordListener).
 */
public interface RecordListener {
}
