package com.pelvera.replicator;

/**
 * The connection an application replicates through, as ConnectionFactory.getConnection hands it
 * to RplService. Its callers read nothing from it.
 */
public class ConnectionDescriptor {

	public ConnectionDescriptor() {
	}

}
