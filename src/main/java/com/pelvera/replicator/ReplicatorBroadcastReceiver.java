/*
 * Listens for broadcasts and reacts to each by its action. On boot it launches the XoneReplicator
 * activity. On screen-on or a modules-alive ping it launches that activity only when
 * ReplicatorService is missing from the running-services list. The start-replica command does the
 * same check, but when the service is running it asks the service to replicate at once through its
 * binder. The widget action reads the values RplLogger.WidgetInfo stored in shared preferences and
 * hands them to WidgetProvider to redraw.
 */
package com.pelvera.replicator;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.replicator.interfaces.IReplicaRemoteService;

import java.util.List;

public class ReplicatorBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Assigned only in the START_REPLICA branch, so getReplicatorPID may run only after that
	 * assignment.
	 */
	private ActivityManager _activitymanager;
	private static final String START_REPLICA = "com.pelvera.replica.command.start";
	private static final String MODULES_ISALIVE = "com.pelvera.modules.isalive";

	private IReplicaRemoteService remoteService = null;

	/**
	 * Walks the running app processes, skipping empty names, and returns the pid of the first
	 * exact name match, or 0 when none matches.
	 */
	private int getReplicatorPID(String sName) {
		List<ActivityManager.RunningAppProcessInfo> processes = _activitymanager.getRunningAppProcesses();
		for (int i = 0; i < processes.size(); i++) {
			String name = processes.get(i).processName;
			if (TextUtils.isEmpty(name) == false) {
				if (name.equals(sName)) {
					return processes.get(i).pid;
				}
			}
		}

		return 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Log.d("XONERPL", "Boot completed.");
			Intent startupBootIntent = new Intent(context, XoneReplicator.class);
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no activity task
			// to start into.
			startupBootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startupBootIntent);
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(MODULES_ISALIVE)) {
			// Starts the activity only when the service is absent, so repeated screen-on or alive
			// pings don't relaunch a working replicator.
			if (isReplicatorServiceRunning(context) == false) {
				Intent startupBootIntent = new Intent(context, XoneReplicator.class);
				startupBootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startupBootIntent);
				RplLogger.LogInfo(" *** RPL: Proceso no encontrado. Ejecutando. ");
			}
			else {
				RplLogger.LogInfo(" *** RPL: Proceso ejecutandose correctamente.");
			}
		}
		else if (intent.getAction().equals(START_REPLICA)) {
			_activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			getReplicatorPID("com.pelvera.replicator");
			if (isReplicatorServiceRunning(context) == false) {
				Intent startupBootIntent = new Intent(context, XoneReplicator.class);
				startupBootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startupBootIntent);
				RplLogger.LogInfo(" *** RPL: Proceso no encontrado. Ejecutando. ");
			}
			else {
				// With the service already running, the command becomes an immediate replication
				// request instead of a relaunch.
				forceReplica(context);
				RplLogger.LogInfo(" *** RPL: Proceso ejecutandose correctamente.");
			}
		}
		else if (intent.getAction().equals("com.pelvera.replicator.widget")) {
			try {
				// Same file and keys that RplLogger.WidgetInfo writes; the defaults apply until
				// something has been stored, e.g. status, rx and tx all read as 0.
				SharedPreferences widgetPreferences = context.getSharedPreferences("com.pelvera.replicator.shared", 0);

				String sTitle = widgetPreferences.getString("title", "Xone Replica");
				String sData = widgetPreferences.getString("data", "Esperando...");
				Integer nStatus = widgetPreferences.getInt("status", 0);
				Integer nRx = widgetPreferences.getInt("rx", 0);
				Integer nTx = widgetPreferences.getInt("tx", 0);

				AppWidgetManager widgetmanager = AppWidgetManager.getInstance(context);
				ComponentName thisWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
				// Note the argument order: nTx is passed before nRx.
				WidgetProvider.updateAppWidget(context, widgetmanager, thisWidget, sTitle, sData, nStatus, nTx, nRx);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * peekService returns only a binder already bound to the service and does not start it, so svc
	 * is null if nothing has bound yet and the request is dropped with a printed note.
	 */
	private void forceReplica(Context context) {
		try {
			Intent serviceIntent = new Intent();
			serviceIntent.setClassName(context.getPackageName(), "com.pelvera.replicator.ReplicatorService");

			IReplicaRemoteService svc = (IReplicaRemoteService) peekService(context, serviceIntent);
			if (svc != null) {
				svc.ForceReplica();
			}
			else {
				System.out.println(" +++ Replicator: Service not IBinder.");
			}
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests every running service (limit Integer.MAX_VALUE) and matches only on the class name,
	 * so any package's class of that name would count.
	 */
	public boolean isReplicatorServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		for (int i = 0; i < services.size(); i++) {
			if ("com.pelvera.replicator.ReplicatorService".equals(services.get(i).service.getClassName()) == true) {
				return true;
			}
		}

		return false;
	}
}
