/*
 * getInstance and getReplicaQueue return null, and commitChanges does nothing.
 */
package com.pelvera.replicator;

import java.util.Vector;

public class MasterReplicaQueue {

	public static MasterReplicaQueue getInstance()
	{
		return null;
	}

	public static void commitChanges()
	{

	}
	
	public Vector getReplicaQueue(Object appName)
	{
		return null;
	}
}
