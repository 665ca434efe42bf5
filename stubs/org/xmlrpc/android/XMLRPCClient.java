/*
 * Stands in for org.xmlrpc.android.XMLRPCClient of the old Android XML-RPC client library
 * (android-xmlrpc), which is not served by Maven Central. Only the members the project calls
 * (XMLRPCStatement, XMLRPCMethod): the (URI) constructor and callEx. The call itself is made by
 * Apache XML-RPC (org.apache.xmlrpc:xmlrpc-client), over its default java.net.URL HTTP transport:
 * a POST of text/xml methodCall; <array> comes back as Object[], <struct> as a Map, <base64> as
 * byte[], <dateTime.iso8601> as Date. A <fault> reply becomes an XMLRPCFault, any other failure
 * an XMLRPCException.
 */
package org.xmlrpc.android;

import java.net.URI;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {
	private final XmlRpcClient m_client = new XmlRpcClient();
	private String m_strUrlError;

	public XMLRPCClient(URI uri) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			URL url = uri.toURL();
			config.setServerURL(url);
		} catch (Exception e) {
			// A bad address fails the call, not the construction, as the caller expects
			m_strUrlError = "Invalid XML-RPC url " + uri + ": " + e.getMessage();
		}
		m_client.setConfig(config);
	}

	/**
	 * Calls method with params (null means no parameters) and returns the decoded result.
	 */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		if (m_strUrlError != null)
			throw new XMLRPCException(m_strUrlError);
		try {
			return m_client.execute(method, params == null ? new Object[0] : params);
		} catch (XmlRpcException e) {
			// Apache XML-RPC reports a <fault> reply as a plain XmlRpcException with the fault code
			// and no cause; transport and parse errors come as subclasses or carry their cause.
			if (e.getClass() == XmlRpcException.class && e.linkedException == null)
				throw new XMLRPCFault(e.getMessage(), e.code);
			throw new XMLRPCException(e.getMessage(), e);
		}
	}
}
