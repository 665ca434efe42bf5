/*
 * Holds numeric error codes for replication failures, one for data errors and one for syntax
 * errors.
 */
package com.jaltemex.common;

public class ReplicationErrorCodes {
    public static  int RPLR_DATA_ERROR   =      220;
	public static  int RPLR_SYNTAX_ERROR =      240;
}
