/*
 * A thread accepts one connection on a local ServerSocket, records the first two lines the driver
 * sends and answers with eight XML rows. Meanwhile the test builds an engine whose remote
 * connection points at that port and browses the collection. It checks the first and last rows of
 * the browse. It then joins the thread and compares the lines it read.
 */
package com.jaltemex.db.impl.gps;

import static org.junit.Assert.*;

import com.jaltemex.db.impl.RemoteEngineTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import xone.runtime.core.XoneDataCollection;

public class CGSGPSTest extends RemoteEngineTestBase {
	@Test public void browsesPositionsFromTheLineProtocol() throws Exception {
		final StringBuilder rows = new StringBuilder("<P>");
		// Row i carries LAT 40.41i and LON -3.70i, so the rows run from 40.410/-3.700 to
		// 40.417/-3.707, each with a non-ASCII place name.
		for (int i = 0; i < 8; i++)
			rows.append("<R><F N=\"LAT\" V=\"40.41").append(i).append("\"/><F N=\"LON\" V=\"-3.70").append(i).append("\"/><F N=\"LUGAR\" V=\"Logroño\"/></R>");
		rows.append("</P>");
		// the driver connects to this machine's own address for "127.0.0.1"
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLocalHost());
		final StringBuilder got = new StringBuilder();
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				// The two request lines are joined with '/', which gives the expected
				// "xonegpssocket/get".
				got.append(in.readLine()).append('/').append(in.readLine());
				OutputStream out = s.getOutputStream();
				out.write(rows.toString().getBytes(StandardCharsets.ISO_8859_1));
				out.close();
			} catch (Exception e) {
				// A failure is appended to got, so the final assertEquals shows the exception
				// instead of hanging.
				got.append(e);
			}
		});
		t.start();
		try {
			engine("provider=xone remote provider;progid=CGSSocketCE.ConnectCE;data source=127.0.0.1;port=" + server.getLocalPort(),
				"<coll name=\"Posiciones\" sql=\"SELECT * FROM gps\" connection=\"remote\"><prop name=\"LAT\" type=\"T\"/></coll>");
			XoneDataCollection c = app.GetCollection("Posiciones");
			// The reply is longer than one 255-byte read: it is parsed to its length, as ISO-8859-1
			String s = browse(c, null, "ID", "LAT", "LON", "LUGAR");
			// ID is the 0-based row index, so the first row is 0 and the last is 7.
			assertTrue(s, s.startsWith("0|40.410|-3.700|Logroño;1|40.411|-3.701|Logroño;"));
			assertTrue(s, s.endsWith(";7|40.417|-3.707|Logroño;"));
			// The 5-second timeout keeps a stuck server thread from blocking the test forever.
			t.join(5000);
			assertEquals("xonegpssocket/get", got.toString());
		} finally {
			// Closing in finally frees the port even when an assertion fails.
			server.close();
		}
	}
}
