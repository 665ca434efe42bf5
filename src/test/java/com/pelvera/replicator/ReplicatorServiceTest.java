package com.pelvera.replicator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvera.replicator.interfaces.IReplicaRemoteService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The replicator as the app starts it: the start command to ReplicatorBroadcastReceiver opens
 * XoneReplicator, which starts ReplicatorService, whose RplTask finds the app folder and runs a
 * cycle; then ForceReplica and getRecords through the service's binder.
 */
public class ReplicatorServiceTest extends ReplicaTestBase {

	@Test public void startCommandRunsCycleAndForceReplicaRunsAnother() throws Exception {
		server.queueOperation(LICENSE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana')", null);
		Application app = (Application) ctx;
		// as mainEntry.startReplicator sends it
		app.sendBroadcast(new Intent("com.pelvera.replica.command.start").setClass(app, ReplicatorBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent activity = shadowOf(app).getNextStartedActivity();
		assertEquals(XoneReplicator.class.getName(), activity.getComponent().getClassName());
		Robolectric.buildActivity(XoneReplicator.class, activity).create();
		Intent service = shadowOf(app).getNextStartedService();
		ReplicatorService svc = Robolectric.buildService(ReplicatorService.class, service).create().startCommand(0, 1).get();
		try {
			waitForCycles(app, 1);
			assertEquals("C1,Ana;", rows("SELECT ROWID, NOMBRE FROM gen_clientes"));
			server.queueOperation(LICENSE, "UPDATE gen_clientes SET NOMBRE='Ana B' WHERE ROWID='C1'", null);
			IReplicaRemoteService remote = IReplicaRemoteService.Stub.asInterface(svc.onBind(service));
			remote.ForceReplica();
			waitForCycles(app, 2);
			assertEquals("C1,Ana B;", rows("SELECT ROWID, NOMBRE FROM gen_clientes"));
			assertArrayEquals(new int[] { 2, 0 }, remote.getRecords("rpltest"));
		} finally {
			stopTask();
		}
	}
}
