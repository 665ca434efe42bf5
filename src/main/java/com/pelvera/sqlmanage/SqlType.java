/*
 * Public codes for a statement's kind, where -1 marks an error, distinct from 0 for an unknown
 * kind.
 */
package com.pelvera.sqlmanage;

public class SqlType {
	public static final int SQLTYPE_UNKNOWN		= 0;
	public static final int SQLTYPE_INSERT		= 1;
	public static final int SQLTYPE_DELETE		= 2;
	public static final int SQLTYPE_UPDATE		= 3;
	public static final int SQLTYPE_SELECT		= 4;
	
	public static final int SQLTYPE_ERROR		= (-1);
}
