package com.jaltemex.db.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.IXoneObjectFactory;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * A remote source joined as the program joins it: an engine over a definition (mappings.xml written here) whose
 * connection "remote" has the given connstring, and a collection of that connection browsed as the list screen
 * browses it. The servers the sources talk to are started here on 127.0.0.1, on a port the system picks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteEngineTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected XoneApplication app;
	protected final List<String> requests = new ArrayList<String>();
	/** The HTTP status the server answers with. */
	protected int status = 200;
	private HttpServer m_server;

	/** An HTTP server on loopback answering every request with the status, content type and body; each request is logged as "METHOD uri body". */
	protected String serve(final String contentType, final byte[] body) throws Exception {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", (HttpExchange ex) -> {
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().add("Content-Type", contentType);
			ex.sendResponseHeaders(status, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		});
		m_server.start();
		return "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	@After public void stopServer() {
		if (m_server != null)
			m_server.stop(0);
	}

	protected static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	protected XoneApplication engine(String connstring, String colls) throws Exception {
		return engine(connstring, "", colls);
	}

	/** The engine as loadapp builds it, with the connection "remote" (connstring and other attributes) and the given collections. */
	protected XoneApplication engine(String connstring, String connAttrs, String colls) throws Exception {
		final File dir = tmp.getRoot();
		Context ctx = RuntimeEnvironment.getApplication();
		IXoneFileLoader loader = new IXoneFileLoader() {
			public InputStream LoadFile(String path) {
				try { return new FileInputStream(new File(dir, path)); } catch (Exception e) { return null; }
			}
			public String getAbsolutePath(String path) { return new File(dir, path).getAbsolutePath(); }
		};
		IXoneObjectFactory factory = new IXoneObjectFactory() {
			public IRuntimeObject CreateObject(String name) { return null; }
			public IRuntimeObject CreateObjectEx(Object[] parameters) { return null; }
		};
		app = new XoneApplication(loader, ctx, factory);
		app.setDatemask("ymd");
		File mappings = new File(dir, "mappings.xml");
		Files.write(mappings.toPath(), ("<xone><app name=\"remota\"><connection name=\"remote\" connstring=\"" + connstring + "\" " + connAttrs + "/></app><collprops>"
			+ colls + "</collprops></xone>").getBytes(StandardCharsets.UTF_8));
		app.LoadConfigFile(dir.getAbsolutePath() + "/", new FileInputStream(mappings), false);
		app.setObjectPrefix("gen");
		File db = new File(dir, "gestiond.db");
		SQLiteDatabase.openOrCreateDatabase(db, null).close();
		app.Initialize("sqlite:" + db.getAbsolutePath());
		return app;
	}

	/** Browses the collection as the list screen does (filter, Clear, StartBrowse, MoveTo, MoveNext, EndBrowse): "f1|f2;" per row. */
	protected static String browse(XoneDataCollection coll, String filter, String... fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		coll.setFilter(filter);
		coll.Clear();
		coll.StartBrowse();
		coll.MoveTo(0);
		while (coll.getCurrentItem() != null) {
			for (int i = 0; i < fields.length; i++)
				sb.append(i > 0 ? "|" : "").append(coll.getCurrentItem().get(fields[i]));
			sb.append(';');
			coll.MoveNext();
		}
		coll.EndBrowse();
		return sb.toString();
	}
}
