package com.pelvera.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.ReplicaConsole;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The console as mainEntry's "info" menu item opens it (extra "appname"), beside the running
 * replicator: the versions, the licence and server RplTask noted, the counters from the service's
 * getRecords and the log RplLogger wrote.
 */
public class ReplicaConsoleTest extends ReplicaTestBase {

	@Test public void showsVersionCountersAndLog() throws Exception {
		server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana')", null);
		Application app = (Application) ctx;
		Intent start = new Intent(app, ReplicatorService.class);
		ServiceController<ReplicatorService> started = Robolectric.buildService(ReplicatorService.class, start).create();
		appsOf(RplTask.getInstance(started.get()));
		ReplicatorService svc = started.startCommand(0, 1).get();
		// the host's part: a bind to the service reaches the running one at once
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReplicatorService.class), svc.onBind(start));
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		try {
			waitForCycles(app, 1);
			Host host = new Host();
			ReplicaConsole console = (ReplicaConsole) host.start(new Intent(app, ReplicaConsole.class).putExtra("appname", "rpltest"));

			assertTrue(text(console, R.id.repconversion).startsWith("App Version: "));
			assertEquals(DEVICE, text(console, R.id.repconlicense));
			assertEquals("127.0.0.1", text(console, R.id.repconserver));
			assertEquals("1", text(console, R.id.repconrec));
			assertEquals("0", text(console, R.id.repconsend));
			ListView log = (ListView) console.findViewById(R.id.repconlstmsg);
			assertTrue(log.getAdapter().getCount() > 0);
		} finally {
			stopTask();
		}
	}

	static String text(ReplicaConsole console, int id) {
		return ((TextView) console.findViewById(id)).getText().toString();
	}
}
