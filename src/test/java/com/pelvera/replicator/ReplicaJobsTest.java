/*
 * Runs whole replicator cycles against the test server from ReplicaTestBase. It then checks the
 * device database, what the server received or still queues, the broadcasts and the home-screen
 * widget. Tests seed local tables with sql, queue server operations for DEVICE, run cycle on a
 * fresh descriptor and read results back with rows. engine() builds a data engine on the same
 * database, so saves go through master_replica_queue. One test adds a loopback HTTP server for
 * file downloads. Another installs a widget-manager shadow so a provider update reaches the
 * widget.
 */
package com.pelvera.replicator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.server.ReplicaServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.IXoneObjectFactory;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/** Each job of the replicator through RplService.runCycle, as RplTask runs it, against the replacement server. */
public class ReplicaJobsTest extends ReplicaTestBase {

	/** The engine as loadapp starts it once the licence check has passed: replication on (MID 7, DBID 3), the app's database. */
	XoneApplication engine() throws Exception {
		// Every path resolves under appDir; a file that cannot be opened yields null instead of an
		// exception.
		IXoneFileLoader loader = new IXoneFileLoader() {
			public InputStream LoadFile(String path) {
				try { return new FileInputStream(new File(appDir, path)); } catch (Exception e) { return null; }
			}
			public String getAbsolutePath(String path) { return new File(appDir, path).getAbsolutePath(); }
		};
		// The engine gets a factory that creates no runtime objects.
		IXoneObjectFactory factory = new IXoneObjectFactory() {
			public IRuntimeObject CreateObject(String name) { return null; }
			public IRuntimeObject CreateObjectEx(Object[] parameters) { return null; }
		};
		XoneApplication app = new XoneApplication(loader, ctx, factory);
		app.setDatemask("ymd");
		app.InitMasterData(true, 7, 3);
		// Written to disk first because LoadConfigFile reads it from the file at the next step.
		Files.write(new File(appDir, "mappings.xml").toPath(), ("<xone><app name=\"rpltest\"/><collprops>"
			+ "<coll name=\"Clientes\" sql=\"SELECT * FROM gen_clientes\" objname=\"clientes\" updateobj=\"clientes\"><prop name=\"NOMBRE\" type=\"T\"/></coll>"
			+ "<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_pedidos\" objname=\"pedidos\" updateobj=\"pedidos\"><prop name=\"IDCLIENTE\" type=\"N\"/><prop name=\"IMPORTE\" type=\"N\"/></coll>"
			+ "</collprops></xone>").getBytes(StandardCharsets.ISO_8859_1));
		app.LoadConfigFile(appDir.getAbsolutePath() + "/", new FileInputStream(new File(appDir, "mappings.xml")), false);
		app.setObjectPrefix("gen");
		// The same database file the replicator cycle works on, so saved rows land in its queue.
		app.Initialize("sqlite:" + new File(appDir, "bd/gestiond.db").getAbsolutePath());
		return app;
	}

	@Test public void savedChangeReachesServerAndLeavesQueue() throws Exception {
		XoneApplication app = engine();
		XoneDataObject cli = app.GetCollection("Clientes").CreateObject();
		cli.put("NOMBRE", "Eva Núñez");
		assertTrue(cli.Save());
		XoneDataObject ped = app.GetCollection("Pedidos").CreateObject();
		ped.put("IDCLIENTE", cli.getId());
		ped.put("IMPORTE", 12.5);
		assertTrue(ped.Save());
		// Each save adds one queue row; rows ends each row with ';', stripped before parsing, so
		// "2;" becomes 2.
		assertEquals(2, Integer.parseInt(rows("SELECT COUNT(*) FROM master_replica_queue").replace(";", "")));

		// One cycle both sends the queue and receives.
		assertTrue(cycle(descriptor()));

		List<ReplicaServer.Operation> ops = server.getReceived(DEVICE);
		assertEquals(2, ops.size());
		// Operations arrive in save order, client first.
		assertTrue(ops.get(0).m_strSql, ops.get(0).m_strSql.matches("INSERT INTO gen_clientes .*'Eva Núñez'.*"));
		String cliRowid = rows("SELECT ROWID FROM gen_clientes").replace(";", "");
		// The order's IDCLIENTE travels in the operation's map as the client's ROWID, not its
		// local numeric id.
		assertEquals(cliRowid, ops.get(1).m_hMap.get("IDCLIENTE"));
		// A successful send empties the queue.
		assertEquals("", rows("SELECT * FROM master_replica_queue"));
		// The cycle also sends a device inventory that includes an OS entry.
		assertTrue(server.getInventory(DEVICE).containsKey("OS"));
	}

	@Test public void serverOperationsAreAppliedAndBroadcast() throws Exception {
		// C1 and C2 become local rows 1 and 2.
		sql("INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana');INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C2', 'Luis')");
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("IDCLIENTE", "C2");
		// The map names IDCLIENTE by ROWID C2, so the 999 in the SQL is replaced by C2's local id,
		// 2, as the next assertions show.
		server.queueOperation(DEVICE, "INSERT INTO gen_pedidos (ROWID, IDCLIENTE, IMPORTE) VALUES ('P1', 999, 7.5)", map);
		server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='Ana Mª' WHERE ROWID='C1'", null);
		// A DELETE of a row that does not exist here, and an INSERT later deleted, must both leave
		// gen_clientes unchanged.
		server.queueOperation(DEVICE, "DELETE FROM gen_clientes WHERE ROWID='C9'", null);
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C3', 'Pía')", null);
		server.queueOperation(DEVICE, "DELETE FROM gen_clientes WHERE ROWID='C3'", null);

		XOneApplicationDescriptor d = descriptor();
		assertTrue(cycle(d));

		assertEquals("P1,2,7.5;", rows("SELECT ROWID, IDCLIENTE, IMPORTE FROM gen_pedidos"));
		assertEquals("C1,Ana Mª;C2,Luis;", rows("SELECT ROWID, NOMBRE FROM gen_clientes ORDER BY ROWID"));
		assertEquals(0, server.getQueuedCount(DEVICE));
		// The replicaok broadcast lists the changed tables in the order first changed.
		assertReplicaOk("gen_pedidos", "gen_clientes");
		// The receive counter reads 4 after these five operations.
		assertEquals(4, RplService.getInstance(d).getRecordsRX().intValue());
	}

	@Test public void blockModeAppliesBlockAndPendingInputQueue() throws Exception {
		// The master_replica_iqueue table puts the cycle in block mode; C2 is the only client, so
		// its local id is 1.
		sql("CREATE TABLE master_replica_iqueue (ID INTEGER PRIMARY KEY AUTOINCREMENT, OPERID TEXT, SQL TEXT, MAP BLOB, DMIDPR INTEGER);"
			+ "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C2', 'Luis')");
		// left by an earlier cycle that stopped before running it
		RplCommand m = new RplCommand();
		m.SerializeBinParam("map", new Hashtable<String, String>());
		// A pending row from an earlier cycle: it runs before the new block, so the server's later
		// DELETE of C0 finds it.
		db.execSQL("INSERT INTO master_replica_iqueue (OPERID, SQL, MAP, DMIDPR) VALUES ('OLD-1', ?, ?, 0)",
			new Object[] { "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C0', 'Previo')", m.getBinParam("map") });
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("IDCLIENTE", "C2");
		server.queueOperation(DEVICE, "INSERT INTO gen_pedidos (ROWID, IDCLIENTE, IMPORTE) VALUES ('P1', 999, 3.5)", map);
		server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='Luis B' WHERE ROWID='C2'", null);
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C5', 'Eva')", null);
		server.queueOperation(DEVICE, "DELETE FROM gen_clientes WHERE ROWID='C0'", null);

		assertTrue(cycle(descriptor()));

		assertEquals("C2,Luis B;C5,Eva;", rows("SELECT ROWID, NOMBRE FROM gen_clientes ORDER BY ROWID"));
		// IDCLIENTE becomes 1, C2's local id.
		assertEquals("P1,1,3.5;", rows("SELECT ROWID, IDCLIENTE, IMPORTE FROM gen_pedidos"));
		// Every block row, old and new, is removed once applied.
		assertEquals("", rows("SELECT * FROM master_replica_iqueue"));
		assertEquals(0, server.getQueuedCount(DEVICE));
		assertReplicaOk("gen_clientes", "gen_pedidos");
	}

	@Test public void fileFieldsAreUploadedAndDownloaded() throws Exception {
		final byte[] photo2 = "GIF89a descargada".getBytes(StandardCharsets.ISO_8859_1);
		// Port 0 picks a free loopback port; the handler serves foto2.jpg only, answering 404 with
		// no body (length -1) for anything else.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				boolean found = ex.getRequestURI().getPath().equals("/files/foto2.jpg");
				ex.sendResponseHeaders(found ? 200 : 404, found ? photo2.length : -1);
				if (found)
					ex.getResponseBody().write(photo2);
				ex.close();
			}
		});
		http.start();
		try {
			// The licence points file downloads at this server's /files path.
			license("FileDownloadURL=127.0.0.1:" + http.getAddress().getPort() + "/files\n");
			// Marks gen_clientes.FOTO as a file field, so its value is handled as a file name.
			sql("CREATE TABLE master_replica_fields (TBL TEXT, FLD TEXT);INSERT INTO master_replica_fields VALUES ('gen_clientes', 'FOTO')");
			XOneApplicationDescriptor d = descriptor();
			File dir = new File(d.getFilesPath());
			dir.mkdirs();
			// 300000 seeded random bytes, large enough to need more than a trivial upload and
			// repeatable between runs.
			byte[] photo1 = new byte[300000];
			new java.util.Random(1).nextBytes(photo1);
			Files.write(new File(dir, "foto1.jpg").toPath(), photo1);
			// Doubled quotes escape the inner SQL's quotes inside the outer string literal.
			sql("INSERT INTO master_replica_queue (ROWID, OPERID, OPER, MID, SQL) VALUES ('C7', 'C7-1', 1, 99999, "
				+ "'INSERT INTO gen_clientes (ROWID, NOMBRE, FOTO) VALUES (''C7'', ''Eva'', ''foto1.jpg'')')");
			server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE, FOTO) VALUES ('C8', 'Ana', 'foto2.jpg')", null);

			assertTrue(cycle(d));
			assertTrue(RplService.getInstance(d).getFilesSupport());
			// Runs the file-sending thread synchronously on this thread, so its work is done
			// before the assertions.
			new ReplicaFilesSendThread(ctx, d, null).run(); // as RplTask.runReplicafiles runs it

			assertArrayEquals(photo1, server.getFile("foto1.jpg"));
			assertArrayEquals(photo2, Files.readAllBytes(new File(dir, "foto2.jpg").toPath()));
			android.database.Cursor cur = new DatabaseFilesHelper(ctx).getReadableDatabase().rawQuery("SELECT REPLICATYPE, STATUS FROM master_replica_files ORDER BY REPLICATYPE", null);
			StringBuilder sb = new StringBuilder();
			while (cur.moveToNext())
				sb.append(cur.getInt(0)).append(':').append(cur.getInt(1)).append(';');
			cur.close();
			// One upload row and one download row, each ending with status 201.
			assertEquals("0:201;1:201;", sb.toString());
		} finally {
			// Stops at once without waiting for open exchanges.
			http.stop(0);
		}
	}

	/** What the system's widget service does with an update by provider, which Robolectric leaves out: it updates each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ShadowProviderUpdate extends ShadowAppWidgetManager {
		/**
		 * Applies the views to every widget id the provider owns.
		 */
		@Implementation protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Needed because the replicator updates its widget by provider, which plain Robolectric would
	 * not apply to the widget.
	 */
	@Config(shadows = ShadowProviderUpdate.class)
	@Test public void widgetShowsSentAndReceivedCounts() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		// Creates one widget from widgetlayout for WidgetProvider; the id reads its views back
		// later.
		int id = shadowOf(awm).createWidget(WidgetProvider.class, R.layout.widgetlayout);
		sql("INSERT INTO master_replica_queue (ROWID, OPERID, OPER, MID, SQL) VALUES ('C1', 'C1-1', 1, 99999, "
			+ "'INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES (''C1'', ''Ana'')')");
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C2', 'Luis')", null);
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C3', 'Eva')", null);

		assertTrue(cycle(descriptor()));
		shadowOf(Looper.getMainLooper()).idle(); // RplLogger.WidgetInfo's broadcasts reach ReplicatorBroadcastReceiver

		View v = shadowOf(awm).getViewFor(id);
		// One row sent from the local queue, two received from the server.
		assertEquals("TX: 1", ((TextView) v.findViewById(R.id.tx)).getText().toString());
		assertEquals("RX: 2", ((TextView) v.findViewById(R.id.rx)).getText().toString());
	}

	/**
	 * Takes the last replicaok broadcast sent. It checks the tables list in the given order and
	 * that the database extra is the first 8 characters of DEVICE.
	 */
	void assertReplicaOk(String... tables) {
		Intent ok = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.pelvera.replicator.replicaok".equals(i.getAction()))
				ok = i;
		assertNotNull(ok);
		assertEquals(java.util.Arrays.asList(tables), ok.getStringArrayListExtra("tables"));
		assertEquals(DEVICE.substring(0, 8), ok.getStringExtra("database"));
	}
}
