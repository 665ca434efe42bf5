/*
 * Stands in for org.xmlrpc.android.XMLRPCFault of the old Android XML-RPC client library
 * (android-xmlrpc): the server answered the call with a <fault> (faultString and faultCode).
 * It extends XMLRPCException because XMLRPCMethod catches it before XMLRPCException.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
	}
}
