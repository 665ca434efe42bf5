/*
 * Stands in for org.xmlrpc.android.XMLRPCException of the old Android XML-RPC client library
 * (android-xmlrpc), which is not served by Maven Central. Only what the project uses: the
 * (String) constructor and getMessage.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
