/*
 * Creates the SQLite database files.db at schema version 1 with the table master_replica_files.
 * Its columns record a file name, status, block counters and size, retries, delay, hash,
 * compression and license.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseFilesHelper extends SQLiteOpenHelper {
	
	private static final String FILES_DATABASE = "files.db";

	/**
	 * AUTOINCREMENT makes SQLite hand out rising IDs that are never reused, even after rows are
	 * deleted.
	 */
	private static final String FILES_TABLE_CREATE = 
			"CREATE TABLE master_replica_files ("
		+" ID integer  PRIMARY KEY AUTOINCREMENT NOT  NULL"
		+" ,FILENAME varchar(255) NULL"
		+" ,     MID integer NULL"
		+" ,     STATUS integer NULL"
		+" ,     BLOCK integer NULL"
		+" ,     TMPFILE varchar(250) NULL"
		+" ,     TIMESTAMP varchar(50) NULL"
		+" ,     BLOCKS integer NULL"
		+" ,     MAXRETRY integer NULL"
		+" ,     BLOCKSIZE integer NULL"
		+" ,     MIDF integer NULL"
		+" ,     FILENAMEF varchar(255) NULL"
		+" ,     DELAY integer NULL"
		+" ,     IDSERVER integer NULL"
		+" ,     HASH varchar(50) NULL"
		+" ,     COMPRESS integer NULL"
		+" ,     CPX varchar(100) NULL"
		+" ,  REPLICATYPE integer NULL"
		+" ,     LICENSE varchar(50) NULL)";
	
	public DatabaseFilesHelper(Context context) {
		
		// onCreate runs only when files.db does not exist yet. Because onUpgrade is empty, raising
		// this version would change nothing in an existing database.
		super(context, FILES_DATABASE, null, 1); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		if (db != null)
			try {

				db.execSQL(FILES_TABLE_CREATE);
					
			} catch (Exception e) {}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		super.onOpen(db);
	}

	@Override
	public String getDatabaseName() {

		return FILES_DATABASE;
	}
}
