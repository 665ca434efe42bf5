package com.pelvera.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.pelvera.replicator.server.ReplicaServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app folder as RplTask finds it (a folder holding license.ini under the data dir), its
 * database, and the replacement replication server on loopback that license.ini points at.
 * license.ini holds no License: the tests begin behind the licence check (XOneApplicationDescriptor.load).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReplicaTestBase {
	/** The device identity the descriptor holds behind the check; of a length no licence check accepts. */
	static final String DEVICE = "RPLTEST-DEVICE-1";
	static final String TABLES = "CREATE TABLE Rl (ID INTEGER PRIMARY KEY, T1 TEXT, F1 TEXT, T2 TEXT, F2 TEXT, CND TEXT);"
		+ "INSERT INTO Rl (T1, F1, T2, F2) VALUES ('gen_pedidos', 'IDCLIENTE', 'gen_clientes', 'ID');"
		+ "CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, MID INTEGER, SQL TEXT);"
		+ "CREATE TABLE gen_clientes (ID INTEGER PRIMARY KEY, ROWID TEXT, NOMBRE TEXT, FOTO TEXT);"
		+ "CREATE TABLE gen_pedidos (ID INTEGER PRIMARY KEY, ROWID TEXT, IDCLIENTE INTEGER, IMPORTE REAL)";

	protected Context ctx;
	protected ReplicaServer server;
	protected File appDir;
	protected SQLiteDatabase db;

	@Before public void setUpApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		server = new ReplicaServer(serverType());
		appDir = new File(ctx.getApplicationInfo().dataDir, "app_rpltest");
		new File(appDir, "bd").mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(new File(appDir, "bd/gestiond.db"), null);
		sql(TABLES);
		license("");
	}

	@After public void tearDownApp() throws Exception {
		server.close();
		db.close();
	}

	protected String serverType() {
		return "java 1.0";
	}

	protected void license(String extra) throws Exception {
		String ini = "HostName=127.0.0.1\nServerPort=" + server.getPort()
			+ "\nConnString=bd/gestiond.db\nInterval=3600\nIntervalType=1\n" + extra;
		Files.write(new File(appDir, "license.ini").toPath(), ini.getBytes(StandardCharsets.ISO_8859_1));
	}

	protected void sql(String statements) {
		for (String s : statements.split(";"))
			if (s.trim().length() > 0)
				db.execSQL(s);
	}

	protected String rows(String query) {
		StringBuilder sb = new StringBuilder();
		Cursor cur = db.rawQuery(query, null);
		while (cur.moveToNext()) {
			for (int i = 0; i < cur.getColumnCount(); i++)
				sb.append(i > 0 ? "," : "").append(cur.getString(i));
			sb.append(';');
		}
		cur.close();
		return sb.toString();
	}

	/** The app folder as load leaves it after its check: load refuses it (no License) having read every other field; then the device identity. */
	protected XOneApplicationDescriptor descriptor() throws Exception {
		XOneApplicationDescriptor d = new XOneApplicationDescriptor(ctx);
		assertFalse(d.load(appDir));
		Field f = XOneApplicationDescriptor.class.getDeclaredField("m_strLicense");
		f.setAccessible(true);
		f.set(d, DEVICE);
		return d;
	}

	/** The task's list of apps as TraverseDirectories leaves it once load has passed: this descriptor, and its ini for the console. */
	protected void appsOf(RplTask task) throws Exception {
		XOneApplicationDescriptor d = descriptor();
		Field f = RplTask.class.getDeclaredField("m_apps");
		f.setAccessible(true);
		f.set(task, new java.util.ArrayList<XOneApplicationDescriptor>(java.util.Arrays.asList(d)));
		Method m = RplTask.class.getDeclaredMethod("checkAppIniFile", Context.class, String.class, String.class, String[].class);
		m.setAccessible(true);
		m.invoke(task, ctx, d.getAppName(), d.getReplicaLicense(), d.getReplicaAddress());
	}

	/** One cycle, as RplTask runs it for an app. */
	protected boolean cycle(XOneApplicationDescriptor d) {
		return RplService.getInstance(d).runCycle(ctx, null);
	}

	/** Waits for the replicaok broadcast that ends each cycle which changed tables. */
	void waitForCycles(Application app, int n) throws Exception {
		int count = 0;
		for (int i = 0; i < 300 && count < n; i++) {
			Thread.sleep(100);
			count = 0;
			for (Intent intent : shadowOf(app).getBroadcastIntents())
				if ("com.pelvera.replicator.replicaok".equals(intent.getAction()))
					count++;
		}
		assertEquals(n, count);
	}

	/** Stops the replication thread as ReplicatorService.stopReplicatorThread does, once the pass under way has ended. */
	static void stopTask() throws InterruptedException {
		RplTask task = RplTask.theInstance;
		while (task.isAlive()) {
			task.stopReplica();
			task.doInterruptMainLoop();
			task.join(200);
		}
	}
}
