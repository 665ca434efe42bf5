/*
 * Runs replication as a started and bound service around one static RplTask thread. Both onStart
 * and a remote ForceReplica call go through startService. Under a static lock, startService
 * creates a partial wake lock once. It then fetches the RplTask singleton, and a live thread just
 * gets a replication nudge. Otherwise it waits up to a minute for the old thread to end, acquires
 * the wake lock and starts the thread. onDestroy takes the same lock to stop the thread, stop the
 * service and release the wake lock.
 */
package com.pelvera.replicator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.pelvera.replicator.globals.IRplUiController;
import com.pelvera.replicator.interfaces.IReplicaRemoteService;

public class ReplicatorService extends Service implements IRplUiController {
	public static final String LOGTAG = "ReplicatorService";
	/**
	 * 300000 ms is five minutes; onCreate copies it into _realinterval, the alarm period used by
	 * createScheduledTask.
	 */
	private static final long UPDATE_INTERVAL = 300000L;
	/**
	 * Static lock shared by startService and shutdownService, so starting and shutting down never
	 * overlap, even across service instances.
	 */
	private static final Object mStartingServiceSync = new Object();
	private static PowerManager.WakeLock mStartingService;
	private static RplTask m_replicator;

	private long _realinterval;

	/**
	 * The binder returned from onBind; the three counters always report 0.
	 */
	private IReplicaRemoteService.Stub myRemoteServiceStub = new IReplicaRemoteService.Stub() {
		public int getCounter() throws RemoteException {
			return 0;
		}

		public int getSendOperations() throws RemoteException {
			return 0;
		}

		public int getRecOperations() throws RemoteException {
			return 0;
		}

		public void ForceReplica() throws RemoteException {
			// Runs on its own thread so the binder call returns at once, since startService can
			// block for about a minute in its wait loop.
			Thread theforce = new Thread(new Runnable() {
				@Override
				public void run() {
					if (m_replicator != null) {
						m_replicator.forceReplica();
					}
					else {
						startService();
					}
				}
			});

			theforce.start();
		}

		@Override
		public int[] getRecords(String appname) throws RemoteException {
			// Reads the static field once so the null check and the call see the same object.
			RplTask replicator = m_replicator;
			if (replicator == null) {
				return null;
			}
			return replicator.getRecordsCount(appname);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent){
		Log.d(getClass().getSimpleName(), "onBind()");

		return myRemoteServiceStub;
	}

	@Override
	public void onCreate(){
		super.onCreate();

		_realinterval = UPDATE_INTERVAL;

		// The battery receiver and its filter are created but never registered.
		BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};

		IntentFilter mPowerFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		startService();
	}
	
	@Override 
	public void onDestroy() {
		shutdownService();
		super.onDestroy();
	}

	private void startService() {
		synchronized (mStartingServiceSync) {
			// Created once per process; with reference counting off, a single release frees it
			// however many times acquire ran.
			if (mStartingService == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReplicatorService");
				mStartingService.setReferenceCounted(false);
			}

			try {
				m_replicator = RplTask.getInstance(this);
				// A live, uninterrupted thread only gets a replication nudge, and the method
				// returns without touching the wake lock.
				if (m_replicator.isAlive() && m_replicator.isInterrupted() == false) {
					m_replicator.forceReplica();
					return;
				}
			}
			catch (Exception e) {
				RplLogger.LogInfo(" *** RPLService: " + e.getMessage());
			}

			try {
				int nCount = 0;
				// Polls once a second, at most 60 times (about one minute), while the previous
				// thread is still alive, e.g. interrupted but not yet finished.
				while (m_replicator.isAlive() && nCount < 60) {
					try {
						Thread.sleep(1000);
					}
					catch (Exception e) {}

					Thread.yield();
					nCount++;
				}

				//Take a wake lock before starting the replica thread so that the device stays on while it starts.
				mStartingService.acquire();
				RplLogger.LogInfo(" *** RPLService: Iniciando el Thread de replica.");
				// Thread.start throws IllegalThreadStateException on a thread object that was
				// started before; that is caught and logged below.
				m_replicator.start();
			}
			catch (Exception e) {
				RplLogger.LogInfo(" *** RPLService: ERROR=" + e.getMessage());
			}
		}
	}

	/**
	 * Asks the loop to stop, interrupts it, then allows one second; it does not join, so the
	 * thread may still be running afterwards.
	 */
	private void stopReplicatorThread() {
		try {
			if (m_replicator != null) {
				if (m_replicator.isAlive()) {
					m_replicator.stopReplica();
					m_replicator.doInterruptMainLoop();
					Thread.sleep(1000);
					Thread.yield();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void shutdownService(){
		synchronized (mStartingServiceSync) {
			// The wake lock exists only once startService has run, so a service that never started
			// skips shutdown.
			if (mStartingService != null) {
				stopReplicatorThread();
				stopSelf();
				mStartingService.release();
			}
		}
	}

	private void createScheduledTask(Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent serviceIntent = new Intent(context, ReplicatorService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getService(context, 0, serviceIntent, 0);
		// The first alarm fires one interval from now and then repeats every _realinterval ms;
		// ELAPSED_REALTIME_WAKEUP wakes the device, and inexact timing lets the system batch
		// alarms.
		mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + _realinterval, _realinterval, pi);
	}
}
