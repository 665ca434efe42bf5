/*
 * Tests the HTTP proxy source, both through the engine and directly through CGSProxyConnection and
 * CGSProxyResultSet. The loopback server from RemoteEngineTestBase returns fixed XML and logs each
 * request, so the tests check the rows read and the form body posted, in which the WHERE
 * conditions become name=value pairs. parse feeds XML straight into a result set without a
 * statement, for the parser cases: nested rows, fields with no value and broken or failed replies.
 */
package com.jaltemex.db.impl.http;

import static org.junit.Assert.*;

import com.jaltemex.db.impl.RemoteEngineTestBase;
import com.pelvera.db.commons.ResultSet;

import java.nio.charset.StandardCharsets;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Test;

import xone.runtime.core.XoneDataCollection;

public class CGSProxyTest extends RemoteEngineTestBase {
	@Test public void browsesProxyCollectionPostingTheFilter() throws Exception {
		String url = serve("text/xml", ("<D><R><F N=\"NOMBRE\" V=\"Ana\"/><F N=\"EDAD\" V=\"30\"/></R>"
			+ "<R><F N=\"NOMBRE\" V=\"Peña\"/><F N=\"EDAD\" V=\"41\"/></R></D>").getBytes(StandardCharsets.ISO_8859_1));
		engine("provider=xone remote provider;progid=CGSProxy.CProxy;data source=" + url + "/clientes?",
			"<coll name=\"Clientes\" sql=\"SELECT * FROM clientes\" connection=\"remote\"><prop name=\"NOMBRE\" type=\"T\"/><prop name=\"EDAD\" type=\"N\"/></coll>");
		XoneDataCollection c = app.GetCollection("Clientes");
		// The quoted value 'a b' is form-encoded as a+b, and the added ID column numbers rows from
		// 0.
		assertEquals("0|Ana|30;1|Peña|41;", browse(c, "NOMBRE='a b' AND EDAD=3", "ID", "NOMBRE", "EDAD"));
		// The data source ends in "/clientes?", yet the logged URI is only the path, and the
		// filter travels in the POST body.
		assertEquals("[POST /clientes NOMBRE=a+b&EDAD=3]", requests.toString());
	}

	@Test public void whereBecomesFormParameters() throws Exception {
		String url = serve("text/xml", "<R><F N=\"ID\" V=\"7\"/></R>".getBytes(StandardCharsets.ISO_8859_1));
		CGSProxyConnection cn = new CGSProxyConnection("data source=" + url + "/q");
		// The table prefix "t." is dropped, and AND, OR and >= all reduce to & separators. The
		// quoted value 'a=(b) c' is encoded as a%3D%28b%29+c.
		ResultSet rs = cn.executeQuery("SELECT * FROM t WHERE (t.NOMBRE='x y' AND EDAD>=5 OR NOTA='a=(b) c') ");
		assertEquals("[POST /q NOMBRE=x+y&EDAD=5&NOTA=a%3D%28b%29+c]", requests.toString());
		assertTrue(rs.next());
		assertEquals("ID", rs.getColumnName(0));
		// The reply already has an ID field, so no extra ID column is added and the count stays 1.
		assertEquals(1, rs.getColumnCount());
		assertEquals(7, rs.getInt("ID"));
		requests.clear();
		cn.executeQuery("SELECT * FROM t");
		// With no WHERE the body is empty, so the log entry ends in a bare space.
		assertEquals("[POST /q ]", requests.toString());
		requests.clear();
		cn.executeQuery("SELECT * FROM t WHERE NOMBRE='x'");	// the last pair, with nothing after it
		assertEquals("[POST /q NOMBRE=x]", requests.toString());
	}

	/**
	 * Wraps the XML bytes in a ByteArrayBuffer and hands them to setData with a null statement, so
	 * parsing runs with no connection.
	 */
	static CGSProxyResultSet parse(String xml) throws Exception {
		byte[] b = xml.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayBuffer db = new ByteArrayBuffer(0);
		db.append(b, 0, b.length);
		CGSProxyResultSet rs = new CGSProxyResultSet((CGSProxyStatement) null);
		rs.setData(db);
		return rs;
	}

	@Test public void parsesNestedRowsAndAddsIdColumn() throws Exception {
		// A field with T="Z" holds nested R rows and comes back as its own ResultSet.
		CGSProxyResultSet rs = parse("<D>\n <R><F N=\"NOMBRE\" V=\"Ana\"/><F N=\"HIJOS\" T=\"Z\">\n  <R><F N=\"H\" V=\"Eva\"/></R>\n  <R><F N=\"H\" V=\"Luz\"/></R>\n </F><F N=\"EDAD\" V=\"30\"/></R>\n"
			+ " <R><F N=\"NOMBRE\" V=\"Luis\"/><F N=\"HIJOS\" T=\"Z\"/><F N=\"EDAD\" V=\"41\"/></R>\n</D>");
		assertEquals(4, rs.getColumnCount());
		// ID is appended after the reply's own columns because the reply has none.
		assertEquals("NOMBRE HIJOS EDAD ID", rs.getColumnName(0) + " " + rs.getColumnName(1) + " " + rs.getColumnName(2) + " " + rs.getColumnName(3));
		assertTrue(rs.next());
		assertEquals("Ana 30 0", rs.getString("NOMBRE") + " " + rs.getString("EDAD") + " " + rs.getString("ID"));
		ResultSet hijos = (ResultSet) rs.getValue("HIJOS", 1);
		assertEquals("H", hijos.getColumnName(0));
		assertEquals("ID", hijos.getColumnName(1));
		assertTrue(hijos.next());
		// Nested rows get their own ID counter, also from 0, so the values are Eva0 and Luz1.
		assertEquals("Eva0", hijos.getString("H") + hijos.getString("ID"));
		assertTrue(hijos.next());
		assertEquals("Luz1", hijos.getString("H") + hijos.getString("ID"));
		assertFalse(hijos.next());
		assertTrue(rs.next());
		assertEquals("Luis 41 1", rs.getString("NOMBRE") + " " + rs.getString("EDAD") + " " + rs.getString("ID"));
		// An empty T="Z" field yields a result set with no rows.
		assertFalse(((ResultSet) rs.getValue("HIJOS")).next());
		assertFalse(rs.next());
		assertTrue(rs.EOF());

		// A reply that carries ID keeps its value 12, gets no added column and needs no D root.
		rs = parse("<R><F N=\"ID\" V=\"12\"/><F N=\"X\" V=\"a\"/></R>");
		assertEquals(2, rs.getColumnCount());
		assertTrue(rs.next());
		assertEquals("12a", rs.getString("ID") + rs.getString("X"));
	}

	@Test public void aFieldWithoutValueKeepsTheLaterColumnsInPlace() throws Exception {
		CGSProxyResultSet rs = parse("<D><R><F N=\"NOMBRE\" V=\"Ana\"/><F N=\"EDAD\" V=\"30\"/></R>"
			+ "<R><F N=\"NOMBRE\"/><F N=\"EDAD\" V=\"41\"/></R></D>");
		assertTrue(rs.next());
		assertTrue(rs.next());
		// The second row's NOMBRE has no V, yet EDAD still reads 41 and ID reads 1.
		assertEquals("41", rs.getString("EDAD"));
		assertEquals("1", rs.getString("ID"));
	}

	@Test public void errorReplyLeavesNoRows() throws Exception {
		// An unclosed F element makes the whole reply yield no rows.
		assertFalse(parse("<R><F N=\"X\" V=\"a\"></R>").next());
		// Set before serving, because the handler reads status on each request; a 500 with a
		// well-formed body still gives no rows.
		status = 500;
		String url = serve("text/xml", "<R><F N=\"X\" V=\"a\"/></R>".getBytes(StandardCharsets.ISO_8859_1));
		assertFalse(new CGSProxyConnection("data source=" + url + "/q").executeQuery("SELECT * FROM t").next());
	}
}
