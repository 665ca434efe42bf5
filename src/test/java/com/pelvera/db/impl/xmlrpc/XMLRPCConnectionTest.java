/*
 * Tests the XML-RPC connection both on its own and as the data engine's remote provider. An HTTP
 * server from the base class answers every request with one canned body and records each request.
 * The static helpers build that body and the expected request text, so tests compare the recorded
 * list as a string. The tests show a query sends the table as the method name and its WHERE value
 * as the parameter. A save sends the field values, and a transaction sends nothing until commit.
 * Faults, both typed and untyped, and an "error" map each come back as exceptions.
 */
package com.pelvera.db.impl.xmlrpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltemex.db.impl.RemoteEngineTestBase;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class XMLRPCConnectionTest extends RemoteEngineTestBase {
	/**
	 * Completed by each test with the served URL plus "/RPC2"; progid selects XMLRPCConnection as
	 * the engine's connection class.
	 */
	static final String CONN = "provider=xone remote provider;progid=com.pelvera.db.impl.xmlrpc.XMLRPCConnection;data source=";
	/**
	 * Clientes reads table clientes with NOMBRE at index 0 and EDAD at index 1; that index order
	 * is the order saved values are sent in.
	 */
	static final String COLL = "<coll name=\"Clientes\" sql=\"SELECT * FROM clientes\" updateobj=\"clientes\" connection=\"remote\" transactions=\"true\" indexed=\"true\">"
		+ "<prop name=\"NOMBRE\" index=\"0\" type=\"T\"/><prop name=\"EDAD\" index=\"1\" type=\"T\"/></coll>";

	/**
	 * The value is pasted in as raw XML, so callers can pass plain text, a struct or an array.
	 */
	static byte[] response(String value) {
		return ("<?xml version=\"1.0\"?><methodResponse><params><param><value>" + value + "</value></param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
	}

	static String array(String... values) {
		StringBuilder sb = new StringBuilder("<array><data>");
		for (String v : values)
			sb.append("<value>").append(v).append("</value>");
		return sb.append("</data></array>").toString();
	}

	/**
	 * Shape of one recorded request: method and path, then the body; params must already be
	 * wrapped in param elements.
	 */
	static String call(String method, String params) {
		return "POST /RPC2 <?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>" + method + "</methodName><params>" + params + "</params></methodCall>";
	}

	@Test public void theLastWhereValueIsSent() throws Exception {
		// Every call gets "ok" back, whatever was sent.
		String url = serve("text/xml", response("ok"));
		XMLRPCConnection cn = new XMLRPCConnection("data source=" + url + "/RPC2", RuntimeEnvironment.getApplication(), "remota", "");
		cn.createStatement().executeQuery("SELECT * FROM clientes WHERE NOMBRE='Ana'", 10);
		// Only 'Ana' from the WHERE clause is sent, as the single param of a call named after the
		// table.
		assertEquals("[" + call("clientes", "<param><value>Ana</value></param>") + "]", requests.toString());
	}

	@Test public void queriesAndSavesThroughTheEngine() throws Exception {
		// The "datos" member holds one array per row; browse numbers the rows, so Ana gets ID 1
		// and Peña ID 2.
		String url = serve("text/xml", response("<struct><member><name>datos</name><value>" + array(array("Ana", "30"), array("Peña", "41")) + "</value></member></struct>"));
		engine(CONN + url + "/RPC2", "transactions=\"true\"", COLL);
		XoneDataCollection c = app.GetCollection("Clientes");
		assertEquals("Ana|30|1;Peña|41|2;", browse(c, "NOMBRE='Ana'", "NOMBRE", "EDAD", "ID"));
		assertEquals("[" + call("clientes", "<param><value>Ana</value></param>") + "]", requests.toString());
		// Cleared so the next assertion sees only the save's call.
		requests.clear();
		XoneDataObject o = c.CreateObject();
		o.put("NOMBRE", "Eva");
		o.put("EDAD", "25");
		assertTrue(o.Save());
		// The new object is sent as its NOMBRE and EDAD values in index order, under the table's
		// method name.
		assertEquals("[" + call("clientes", "<param><value>Eva</value></param><param><value>25</value></param>") + "]", requests.toString());
	}

	@Test public void transactionIsSentOnCommit() throws Exception {
		String url = serve("text/xml", response("ok"));
		XMLRPCConnection cn = new XMLRPCConnection("data source=" + url + "/RPC2", RuntimeEnvironment.getApplication(), "remota", "");
		cn.beginTrans();
		cn.execute("INSERT INTO pedido (##0##,##1##) VALUES ('P1','2024')");
		cn.execute("INSERT INTO linea (##0##,##1##) VALUES ('L1',NULL)");
		cn.execute("INSERT INTO linea (##1##,##0##) VALUES ('3','L2')");
		// Inside a transaction each execute is only held, so nothing has reached the server yet.
		assertEquals(0, requests.size());
		ResultSet rs = (ResultSet) cn.commit();
		// One call named after the first table: its values as params, then an array of the other
		// rows with values placed by ##n## index, so (##1##,##0##) with ('3','L2') gives L2,3 and
		// NULL becomes empty.
		assertEquals("[" + call("pedido", "<param><value>P1</value></param><param><value>2024</value></param><param><value>"
			+ array(array("L1", ""), array("L2", "3")) + "</value></param>") + "]", requests.toString());
		assertTrue(rs.next());
		// The server's answer is read from column ##0, with ID 1 for the single row.
		assertEquals("ok", rs.getString("##0"));
		assertEquals("1", rs.getString("ID"));
	}

	@Test public void faultAndErrorComeBackAsErrors() throws Exception {
		String url = serve("text/xml", ("<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>4</int></value></member>"
			+ "<member><name>faultString</name><value><string>Tabla desconocida</string></value></member></struct></value></fault></methodResponse>").getBytes(StandardCharsets.UTF_8));
		engine(CONN + url + "/RPC2", COLL);
		try {
			browse(app.GetCollection("Clientes"), null, "NOMBRE");
			fail("browsed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Tabla desconocida"));
		}
		try {
			// A map with an "error" key makes the result set throw, its message joining the array
			// items with a newline.
			new XMLRPCResultSet(null, java.util.Collections.singletonMap("error", new Object[] {"Sin permiso", "en clientes"}), 0, 0);
			fail("no error");
		} catch (SQLException e) {
			assertEquals("Sin permiso\nen clientes", e.getMessage());
		}
	}

	/**
	 * Same fault with untyped value elements, first through executeQuery, then through an
	 * asynchronous XMLRPCMethod.
	 */
	@Test public void faultWithUntypedCodeIsAnError() throws Exception {
		String url = serve("text/xml", ("<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value>4</value></member>"
			+ "<member><name>faultString</name><value>Tabla desconocida</value></member></struct></value></fault></methodResponse>").getBytes(StandardCharsets.UTF_8));
		XMLRPCConnection cn = new XMLRPCConnection("data source=" + url + "/RPC2", RuntimeEnvironment.getApplication(), "remota", "");
		try {
			cn.executeQuery("SELECT * FROM clientes");
			fail("no error");
		} catch (XMLRPCException e) {
		}
		final Object[] got = new Object[1];
		XMLRPCMethod m = new XMLRPCMethod(new XMLRPCClient(java.net.URI.create(url + "/RPC2")), "clientes", new XMLRPCMethodCallback() {
			public void callFinished(Object result) { got[0] = result; }
			public void callFailed(Exception e) { got[0] = e; }
		});
		m.call();
		// join waits for the call's thread, and idling the main looper runs anything posted there,
		// so the callback has set got[0] before the check.
		m.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.valueOf(got[0]), got[0] instanceof Exception);
	}
}
