/*
 * Holds public fields for one replica record; both getters return null.
 */
package com.pelvera.replicator;

public class ReplicaRecord {
	public String _random;
	public String _tableObject;
	public java.util.Hashtable _mapinfo;
	public String _sqlStm;

	public String getSqlStm() {
		return null;
	}

	public String getRowid() {
		return null;
	}

}
