/*
 * Checked exception for replication errors; both constructors call the superclass with no message
 * or cause.
 */
package com.jaltemex.common;

public class ReplicationException extends Exception {
	private static final long serialVersionUID = 1L;
	public ReplicationException ()
	{
		super(); 
	}

	
	public ReplicationException(int errcode, String message,
			String message2) {
		super();
	} 
	
	
}
