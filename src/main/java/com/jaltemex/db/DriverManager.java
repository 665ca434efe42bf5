/*
 * Keeps one process-wide DriverManager that remembers the most recently opened connection, and
 * opens SQLite connections from connection strings that start with "sqlite:". The static
 * getConnection strips that prefix, creates and opens a SqliteConnection, and stores it in the
 * shared instance, so the instance getConnection can hand it out later. Any other prefix returns
 * null and stores nothing.
 */
package com.jaltemex.db;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.Connection;

import java.util.Hashtable;

public class DriverManager {
	static long KEY_RUNTIME = -2752278239777107559L;
	
	private static DriverManager theInstance = null;
	public static boolean oneConnection = false;

	/**
	 * Holds at most one connection, always under the key "1", so each setConnection replaces the
	 * one before.
	 */
	Hashtable<String, Connection> _cnnTables = new Hashtable<String, Connection>();

	DriverManager() {
	}

	public Connection getConnection() {
		// Returns null until a connection has been stored.
		if (_cnnTables.containsKey("1")) {
			return _cnnTables.get("1");
		}
		return null;
	}

	public void setConnection(Connection cnn) {
		_cnnTables.put("1", cnn);
	}

	public static DriverManager getInstance() {
		if (theInstance == null) {
			theInstance = new DriverManager();
		}
		return theInstance;
	}	

	public static com.pelvera.db.commons.Connection getConnection(String strConnString, String strUserName, String strPassword, boolean ReadOnly) {
		SqliteConnection theConnection = null;
		DriverManager curInstance = DriverManager.getInstance();
		if (strConnString.startsWith("sqlite:")) {
			// substring(7) removes the seven characters of "sqlite:", so "sqlite:app.db" gives the
			// database name "app.db".
			String dbName = strConnString.substring(7);
			theConnection = new SqliteConnection(
					dbName,ReadOnly);
			theConnection.createConnection();
			curInstance.setConnection(theConnection);
		}
		
		return theConnection;
	}

	public static void DropDatabase(String strConnString, String strUserName, String strPassword) {		
	}

}
