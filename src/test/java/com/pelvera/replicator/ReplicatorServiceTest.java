package com.pelvera.replicator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvera.replicator.interfaces.IReplicaRemoteService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The replicator as the app starts it: the start command to ReplicatorBroadcastReceiver opens
 * XoneReplicator, which starts ReplicatorService, whose RplTask runs a cycle for the app (held as
 * TraverseDirectories leaves it once load has passed, ReplicaTestBase.appsOf); then ForceReplica
 * and getRecords through the service's binder.
 */
public class ReplicatorServiceTest extends ReplicaTestBase {

	@Test public void startCommandRunsCycleAndForceReplicaRunsAnother() throws Exception {
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana')", null);
		Application app = (Application) ctx;
		// as mainEntry.startReplicator sends it
		app.sendBroadcast(new Intent("com.pelvera.replica.command.start").setClass(app, ReplicatorBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent activity = shadowOf(app).getNextStartedActivity();
		assertEquals(XoneReplicator.class.getName(), activity.getComponent().getClassName());
		Robolectric.buildActivity(XoneReplicator.class, activity).create();
		Intent service = shadowOf(app).getNextStartedService();
		ServiceController<ReplicatorService> started = Robolectric.buildService(ReplicatorService.class, service).create();
		appsOf(RplTask.getInstance(started.get()));
		ReplicatorService svc = started.startCommand(0, 1).get();
		try {
			waitForCycles(app, 1);
			assertEquals("C1,Ana;", rows("SELECT ROWID, NOMBRE FROM gen_clientes"));
			server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='Ana B' WHERE ROWID='C1'", null);
			IReplicaRemoteService remote = IReplicaRemoteService.Stub.asInterface(svc.onBind(service));
			remote.ForceReplica();
			waitForCycles(app, 2);
			assertEquals("C1,Ana B;", rows("SELECT ROWID, NOMBRE FROM gen_clientes"));
			assertArrayEquals(new int[] { 2, 0 }, remote.getRecords("rpltest"));
		} finally {
			stopTask();
		}
	}

	@Test public void stopReplicaEndsTheTaskBetweenCycles() throws Exception {
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana')", null);
		ServiceController<ReplicatorService> started = Robolectric.buildService(ReplicatorService.class, new Intent(ctx, ReplicatorService.class)).create();
		RplTask task = RplTask.getInstance(started.get());
		appsOf(task);
		started.startCommand(0, 1);
		try {
			waitForCycles((Application) ctx, 1);
			for (int i = 0; i < 100 && !RplTask.STATUS_STOP.equals(task.__RplStateValue); i++)
				Thread.sleep(50);
			task.stopReplica();
			task.doInterruptMainLoop();
			task.join(5000);
			assertFalse(task.isAlive());
		} finally {
			while (task.isAlive()) {
				task.stopReplica();
				task.interrupt();
				task.join(200);
			}
		}
	}

	/** The check refuses a folder whose License is of another length: the task lists no app, ends, and nothing is replicated. */
	@Test public void refusedFolderReplicatesNothing() throws Exception {
		license("License=" + DEVICE + "\n");
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana')", null);
		ServiceController<ReplicatorService> started = Robolectric.buildService(ReplicatorService.class, new Intent(ctx, ReplicatorService.class)).create();
		RplTask task = RplTask.getInstance(started.get());
		started.startCommand(0, 1);
		task.join(30000);
		assertFalse(task.isAlive());
		assertEquals(1, server.getQueuedCount(DEVICE));
		assertEquals("", rows("SELECT * FROM gen_clientes"));
	}
}
