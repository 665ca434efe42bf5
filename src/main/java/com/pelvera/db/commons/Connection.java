/*
 * Contract for a database connection: transaction control, statement creation, and execute,
 * executeQuery and executeUpdate overloads that take either raw SQL text or a SqlParser, plus
 * queries for the DBMS name and outer-join support.
 */
package com.pelvera.db.commons;

import com.pelvera.sqlmanage.SqlParser;

public interface Connection{



    // ------------------- /
    //   M E T H O D S
    // -----------------/

    boolean acceptsParsedSentences();

    void beginTrans() throws Exception;

    void close() throws Exception;

    /**
     * commit returns an Object rather than void, and its meaning is left to implementations.
     */
    Object commit() throws Exception;

    Statement createStatement() throws Exception;

    Object execute( SqlParser sentence )
            throws Exception;

    Object execute( String sentence )
            throws Exception;

    ResultSet executeQuery( SqlParser sentence )
            throws Exception;

    ResultSet executeQuery( String sentence )
            throws Exception;

    int executeUpdate( SqlParser sentence )
            throws Exception;

    int executeUpdate( String sentence )
            throws Exception;

    String getDBMS();

    boolean isClosed() throws Exception;

    boolean outerJoinsSupported();

    void rollback() throws Exception;


}
