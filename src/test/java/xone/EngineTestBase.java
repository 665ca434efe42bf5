package xone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
 * The engine joined as loadapp joins it: setDatemask("ymd"), LoadConfigFile of a mappings.xml written
 * here, setObjectPrefix("gen"), Initialize("sqlite:"+path) on an SQLite file made here. The file loader
 * handed to the engine reads the files the definition names (stylesheets, includes) from the same folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
	static final String CLIENTES_TABLE = "CREATE TABLE gen_clientes (ID INTEGER PRIMARY KEY, ROWID TEXT, NOMBRE TEXT, EDAD INTEGER, PRECIO REAL, ALTA TEXT)";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected SQLiteDatabase db;
	protected App app;

	/** The engine's debugger port and socket are protected members; a test reaches them here. */
	protected static class App extends XoneApplication {
		App(IXoneFileLoader loader, IXoneObjectFactory factory) {
			super(loader, RuntimeEnvironment.getApplication(), factory);
		}

		void setDebugPort(int port) {
			m_nDebugPort = port;
		}

		ServerSocket getDebugSocket() {
			return m_debugSocket;
		}
	}

	@After public void close() throws Exception {
		if (app != null)
			app.TerminateApp();
		if (db != null)
			db.close();
	}

	protected File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	protected void write(String name, String text) throws Exception {
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Runs the statements (split on ';') on the database file, creating it. */
	protected void sql(String statements) {
		if (db == null)
			db = SQLiteDatabase.openOrCreateDatabase(file("gestiond.db"), null);
		for (String s : statements.split(";"))
			if (s.trim().length() > 0)
				db.execSQL(s);
	}

	/** The first column of the first row, as text. */
	protected String query(String sql) {
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	protected XoneApplication start(String appNodes, String collprops) throws Exception {
		return start(appNodes, collprops, false);
	}

	/** Builds the engine over a definition with these app and collprops children; Replicate switches replication on first. */
	protected XoneApplication start(String appNodes, String collprops, boolean replicate) throws Exception {
		IXoneFileLoader loader = new IXoneFileLoader() {
			public InputStream LoadFile(String path) {
				try { return new FileInputStream(file(path)); } catch (Exception e) { return null; }
			}
			public String getAbsolutePath(String path) { return file(path).getAbsolutePath(); }
		};
		IXoneObjectFactory factory = new IXoneObjectFactory() {
			public IRuntimeObject CreateObject(String name) { return null; }
			public IRuntimeObject CreateObjectEx(Object[] parameters) { return null; }
		};
		app = new App(loader, factory);
		app.setDatemask("ymd");
		if (replicate)
			app.InitMasterData(true, 7, 3);
		write("mappings.xml", "<xone><app name=\"test\">" + appNodes + "</app><collprops>" + collprops + "</collprops></xone>");
		try (InputStream in = new FileInputStream(file("mappings.xml"))) {
			app.LoadConfigFile(tmp.getRoot().getAbsolutePath() + "/", in, false);
		}
		app.setObjectPrefix("gen");
		sql("");
		app.Initialize("sqlite:" + file("gestiond.db").getAbsolutePath());
		return app;
	}

	protected static String clientesColl(String extra) {
		return "<coll name=\"Clientes\" sql=\"SELECT * FROM gen_clientes\" objname=\"clientes\" updateobj=\"clientes\">"
			+ "<prop name=\"NOMBRE\" type=\"T\"/><prop name=\"EDAD\" type=\"N\"/>" + extra + "</coll>";
	}

	/** The Clientes collection over gen_clientes, with extra nodes (props, actions, rules) in its definition. */
	protected XoneDataCollection clientes(String extra) throws Exception {
		sql(CLIENTES_TABLE);
		start("", clientesColl(extra));
		return app.GetCollection("Clientes");
	}

	protected static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
