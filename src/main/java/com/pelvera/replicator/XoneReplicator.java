package com.pelvera.replicator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The replicator's launcher: ReplicatorBroadcastReceiver opens it on boot, on screen-on and on
 * start commands when the service is not running. It starts ReplicatorService, which runs the
 * replication task, and closes; ReplicaConsole and the widget show the replication status.
 */
public class XoneReplicator extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startService(new Intent(this, ReplicatorService.class));
		finish();
	}
}
