/*
 * Resolves a connection descriptor by application name; getConnection returns null for every name.
 */
package com.pelvera.replicator;

public class ConnectionFactory {						

	public ConnectionFactory() {


	}
	
	public ConnectionDescriptor getConnection(String appName)
	{
		ConnectionDescriptor cd = null;
		return cd;
	}

}
