/*
 * Runs the replication loop on its own thread. On start it builds a list of application
 * descriptors by walking the framework data directory for folders that hold license.ini, and
 * records each app's license and server in an ini file under this app's files directory. Each pass
 * then hands every licensed app's RplService cycle, and its file-sending job when supported, to a
 * small thread pool. Between passes it sleeps for the shortest replica frequency among the apps,
 * waking early when forceReplica sets a flag. It ends when stopReplica sets _stop or the thread is
 * interrupted, and __RplStateValue reads RUNNING during a pass and STOP otherwise.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.pelvera.replicator.globals.IRplUiController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import xone.utils.IniFileHandler;

public class RplTask extends Thread {
	private static String XONE_FRAMEWORK_PACKAGE = "com.pelvera.android.framework";
	static String STATUS_STOP = "STOP";
	static String STATUS_RUNNING = "RUNNING";
	static String STATUS_START = "START";
	/**
	 * Volatile because stopReplica is called from other threads while the loop thread reads it.
	 */
	private volatile boolean _stop = false;
	static long KEY_RUNTIME= 6786079680778041088L;
	/**
	 * Shared instance, created lazily by getInstance and cleared by doInterruptMainLoop.
	 */
	static RplTask theInstance = null;
	long _initEvent;
	RplService _currentSrv = null;
	/**
	 * Set by forceReplica; the wait loop consumes and resets it to cut the sleep short.
	 */
	boolean _bForceToStart = false;
	boolean _runAgain = false;
	private List<XOneApplicationDescriptor> m_apps;
	private ThreadPoolExecutor _threadPool;
	private ArrayBlockingQueue<Runnable> workQueue;

	public String __RplStateValue = RplTask.STATUS_STOP;
	private Context _ctx;
	IRplUiController _app; 
	IRplUiController _uiapp;
	
	/**
	 * The argument is used only when no instance exists yet; later calls return the existing task
	 * and ignore it.
	 */
	public static RplTask getInstance(IRplUiController uiapp) {
		if(theInstance==null) {
			theInstance = new RplTask(uiapp);	
		}
		return theInstance;
	}
	
	/**
	 * Interrupting makes the main loop condition fail, and clearing theInstance lets a later
	 * getInstance build a new thread, since a finished Thread cannot be started again.
	 */
	public void doInterruptMainLoop() {
		try {
			
			this.interrupt();		
			theInstance = null; // libero instancia:
		}
		catch(Exception ex) {
		}
	}

	RplTask(IRplUiController app) {
		
		_app = app;
		// The controller must also be a Context, otherwise this cast throws ClassCastException.
		_ctx = (Context)app;
		

	}

	public void stopReplica() {
		_stop = true;
	}
	/**
	 * Returns {received, sent} from the RplService of the first descriptor whose name matches, and
	 * {0,0} when the list is not built yet, nothing matches, or a call throws.
	 */
	public int[] getRecordsCount(String AppName) {
		try {
			int nCounts[] = null; 
			if(m_apps==null) {
				nCounts = new int[2]; // initialize!
				return nCounts;
			}
			for(int i=0; i < m_apps.size();i++) {
				if(TextUtils.equals(AppName,m_apps.get(i).getAppName())) {
					nCounts = new int[] {0,0};
					nCounts[0] = RplService.getInstance(m_apps.get(i)).getRecordsRX();	
					nCounts[1] = RplService.getInstance(m_apps.get(i)).getRecordsTX();
					return nCounts;
				}
			}
			
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
		return new int[2]; // initialized to zero
	}

	public void forceReplica() {
		try {
			System.out.println(" *** RPLTASK: force replica ");
			_bForceToStart = true;
		}
		catch(Exception ex) {
			_bForceToStart = true;
		}
	}
	
	/**
	 * Skipped while the descriptor reports file replication in progress, so a pass does not queue
	 * a second sender for the same app.
	 */
	private void runReplicafiles(XOneApplicationDescriptor _app) {
		if(!_app.getisFileReplicating()) {
			_threadPool.execute(new ReplicaFilesSendThread(_ctx,_app,null));
		}
	}
	
	
	/**
	 * Runs the service cycle on a pool thread so the main loop is not blocked by one app's
	 * communication.
	 */
	private void runAppCycle(final RplService service) {
		_threadPool.execute(new Runnable() {
			@Override
			public void run() {
				service.runCycle(_ctx,RplTask.this);			
			}
		});
	}
	
	@Override
	public void run() {
		int interval = 0;
		
		RplLogger.RegisterLogger();
		RplLogger.LogInfo(" *** RPLTASK: check fail shutdown");
		
		try {
				if(m_apps==null) {
					CreateApplicationList(_ctx);
				}
				
				// A null list means the directory walk failed, which stops the task for good.
				if(m_apps==null) {
					RplLogger.LogError(_ctx,null,
							" *** RPLTASK: CreateApplicationList failed... or something like that...",true);
					// mark to destroy this object operations:
					doInterruptMainLoop();
					return;
				}

		}
		catch(Exception startEx) {
			System.out.println(startEx.getMessage());
		}

		if(m_apps.size()==0) {
			RplLogger.LogInfo(" *** RPLTASK: No application register to replica.");
			doInterruptMainLoop();
			return;
		}

		// Pool of 3 core threads, up to 5, extra threads dropped after 10 s idle, with a 5-slot
		// queue; with 5 running and 5 queued, execute throws RejectedExecutionException and the
		// pass ends in the catch below.
		if(workQueue==null) {
			workQueue = new ArrayBlockingQueue<Runnable>(5);
		}
		if(_threadPool==null)
			_threadPool = new ThreadPoolExecutor(3,5,10,TimeUnit.SECONDS,workQueue);	
		
			
		new XoneTelephonyManager(this._ctx);
		
		while(!_stop && !isInterrupted()) {
			try {
				_runAgain = false;
				setRplStatus(RplTask.STATUS_RUNNING);
				RplLogger.LogInfo(" *** RPLTASK: is awaking ");
				interval =  60000;
				try {
					Boolean bError = false;
					for(int i=0;i< m_apps.size();i++) {
						XOneApplicationDescriptor _app = m_apps.get(i);
						// interval ends as the smallest frequency seen, e.g. frequencies 30000,
						// 10000 and 60000 give 10000; it is updated before the stop check, so a
						// stopped pass still has one.
						if(i==0) {
							interval = _app.getReplicaFrequency();
						}
						else {
							if(_app.getReplicaFrequency()<interval) {
								interval = _app.getReplicaFrequency();
							}
						}
						
						if(_stop || isInterrupted()) {
							break;
						}
						
						// Apps with an empty license get no service cycle but are still marked
						// "end" and logged with the next communication time.
						if(!RplUtils.EMPTY.equals(_app.getReplicaLicense())) {
							// add a flag to not send O receive information when
							// for simulation reasons.
							if("1".equals(_app.getReplicaSimulation())) {
								_app.setReplicaStatus("end");
								continue;
							}
							else {

								_app.setReplicaStatus("out");
								_app.setReplicaStatus("in");
								_currentSrv = RplService.getInstance(_app);
								if(_currentSrv!=null) {
									// A cycle is queued only when the service is not already
									// running, so one service is not run twice at once from here.
									if(!_currentSrv.isRunning()) {
										runAppCycle(_currentSrv);
									}
									if(_currentSrv.getFilesSupport()) {
										runReplicafiles(_app);
									}
								}
							}
						}
						
						_app.setReplicaStatus("end");
						// Next communication time is now plus interval, formatted with the default
						// locale's date-time style.
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.MILLISECOND, interval);
						SimpleDateFormat df = new SimpleDateFormat();
						StringBuilder sOut = new StringBuilder(
								df.getDateTimeInstance().format(cal.getTime()));
						
						// at this point has no error!
						if (!bError) {
							RplLogger.WidgetInfo(_ctx,
									"Proceso finalizado.",
									"Proxima Comunicacion.\n"
											+ sOut.toString(),
									RplUtils.SHARED_STATUS_REPLICAWAIT);
							RplLogger.LogFine(_ctx, _app.getAppName(),
									"Proxima Comunicacion.\n"
											+ sOut.toString(), true);
						}
					}
				}
				catch(Exception loopEx) {
					RplLogger.LogInfo(" *** RPLTASK: Interrupted");
				}

				Thread.sleep(500);
				Thread.yield();
				setRplStatus(RplTask.STATUS_STOP);	
				StringBuilder sOuttime = new StringBuilder(" *** RPLTASK: will sleep.");
				sOuttime.append(" Inteval=");
				sOuttime.append(interval);
				sOuttime.append(" miliseconds");
				RplLogger.LogInfo(sOuttime.toString());
				
					// Waits interval/100 steps of 100 ms, e.g. 10000 ms gives 100 steps; the force
					// flag is checked before each step, so a forced pass starts within about 100
					// ms. _stop is not checked here, so stopReplica takes effect once the wait
					// ends.
					for(int i=0;i<interval/100;i++) {
						try {
							if(_bForceToStart) {
								this._bForceToStart = false;
								break;
							}
							sleep(100);
						}
						catch(InterruptedException eint) {	
							// This ends the wait; the interrupted status is restored so the
							// main loop exits.
							interrupt();
							RplLogger.LogInfo(" *** RPLTASK: is awake(2) ...");
							break;
						}
				}

				try {
					System.gc();
				}
				catch(Exception ex) {
					
				}
			

			}
			catch(Exception ex) {
				try {
					// An interrupt during sleep(500) clears the thread's interrupted status;
					// setting it again makes the while condition end the loop.
					if(ex instanceof InterruptedException) interrupt();
					RplLogger.LogInfo(" *** RPLTASK: is awake(1) ..." + ex.getMessage());
				}
				catch(Exception exin) {
					RplLogger.LogInfo(" *** RPLTASK: Exception (7) ..." + exin.getMessage());
				}
			}
		}
		RplLogger.LogInfo(" *** RPLTASK: Go out MAIN cycle.");
		// Running and queued cycles may finish, but the pool accepts no new tasks.
		_threadPool.shutdown();
		setRplStatus(RplTask.STATUS_STOP);	
	}

		
	/**
	 * Leaves m_apps null on failure, which run treats as fatal.
	 */
	private void CreateApplicationList(Context context) {
		m_apps = new ArrayList<XOneApplicationDescriptor>();
		new XOneApplicationDescriptor(context);
		
		// open root, traverse for
		// folders who has license.ini there
		try {
			if(!TraverseDirectories(context,null)) {
				RplLogger.LogError(context,null," *** RPL: Error creating app list. ***",true);
				m_apps = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_apps = null;
		}
	}

	/**
	 * True only when <files dir>/<appname>.ini exists, loads, and both the License and ServerADDR
	 * values equal the given ones; TextUtils.equals counts two nulls as equal.
	 */
	private Boolean checkIfLicenseisequal(Context context, String appname,String sLicense, 
			String sServerAddr) {
				
				File file = new File(context.getFilesDir().getAbsolutePath()+"/" + appname + ".ini");        
		        if(!file.exists())
		        	return false;

		        String sReadLicense;
		        String sReadServer;
		        FileInputStream IniFile = null;
		        
				try {
					IniFile = new FileInputStream(file);
					IniFileHandler ifh = new IniFileHandler();
					try {
						if (!ifh.LoadFile(IniFile))
							return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					
					IniFile.close();
					
					sReadLicense = ifh.getValue(RplUtils.LICENSE_FIELD_NAME);
					sReadServer  = ifh.getValue(RplUtils.SERVER_FIELD_NAME);
					
					if (TextUtils.equals(sReadLicense,sLicense) && 
							TextUtils.equals(sReadServer,sServerAddr))
							{
						return true;
					}
					
					return false;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				 catch (IOException e) {
					return false;
				}
				finally {
					if (IniFile != null)
						try {
							IniFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}	      
		        
	}	

	/**
	 * Only the first server address is compared and written; with no addresses the server value
	 * written is null. The file is overwritten whenever the stored pair differs, and any
	 * exception, including a null address array, gives false.
	 */
	private boolean checkAppIniFile(Context context, String appname,String sLicense, String []sServerAddr) {
		String sFinalServer = null;
		FileOutputStream out = null;
		
		try {
			if(sServerAddr.length > 0) {
				if (checkIfLicenseisequal(context,appname,sLicense,sServerAddr[0]))
					return true;
				sFinalServer = sServerAddr[0];
			}
			
			File file = new File(context.getFilesDir().getAbsolutePath()+"/" + appname + ".ini");
			out = new FileOutputStream(file);
			IniFileHandler ini = new IniFileHandler();
			ini.setValue(RplUtils.LICENSE_FIELD_NAME, sLicense);
			ini.setValue(RplUtils.SERVER_FIELD_NAME, sFinalServer);
			ini.Save(out);

			
			// actualizo el ini file con el servidor deseado...
			out.close();
			out = null;
			return true;
		}
		catch(Exception exx) {
					
		}
		if (out != null)
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
				out = null;
			}
		
		return false;
	}
	
	/**
	 * Depth-first walk: a folder holding license.ini is loaded as an application and not searched
	 * further, and other folders are searched recursively. A descriptor whose load returns false
	 * is skipped, while an IOException aborts the whole walk with m_apps set to null.
	 */
	private boolean TraverseDirectories(Context context,String StartPath) throws Exception {
		
		File froot;
		
		if(StartPath==null)
			froot = new File(getXoneFrameworkDataDir());
		else froot = new File(StartPath);
		
		// listFiles returns null for a non-directory or unreadable path, which counts as an empty
		// folder.
		if(froot.listFiles() == null)
			return true; 
		for (File file : froot.listFiles()) {
				
			if(isApplicationFolder(file)){
						    		
				XOneApplicationDescriptor				_app = new XOneApplicationDescriptor(context);
				
				try {
					if(_app.load(file)) {
						m_apps.add(_app);				
						checkAppIniFile(context,_app.getAppName(), _app.getReplicaLicense(), _app.getReplicaAddress());
					}
				} catch (IOException e) {
					m_apps = null;
					e.printStackTrace();
					return false;
				}
						
					
			}
		    else if (file.isDirectory())
		    {
		    	if (!TraverseDirectories(context,file.getAbsolutePath()))
		    		{
		    		m_apps = null;
		    		return false;
		    		}
		    }
		}
		return true;
	}

	private boolean isApplicationFolder(File Source) {
		if(Source.isDirectory()) {
			File f = new File(Source.getAbsolutePath() + "/license.ini");
			return f.exists();
		}
		
		return false;
	}

	/**
	 * Asks the package manager for the framework's entry activity and uses that app's data
	 * directory when it resolves to the expected package. Otherwise, and on any exception, it uses
	 * the parent of this app's own data directory, since the files directory sits inside the data
	 * directory.
	 */
	private String getXoneFrameworkDataDir() {
		String sDataDir;
		try {
			Intent theIntent = new Intent();
			
			theIntent.setClassName(XONE_FRAMEWORK_PACKAGE,
				"com.pelvera.android.framework.mainEntry");
			List<ResolveInfo> appActivities =
				_ctx.getPackageManager().queryIntentActivities(theIntent, 0);
				
			if( appActivities.size()>0  && 
					appActivities.get(0).activityInfo.applicationInfo.packageName.equals(XONE_FRAMEWORK_PACKAGE)) {
					sDataDir = appActivities.get(0).
					activityInfo.applicationInfo.dataDir;
			}
			else {
				sDataDir =  _ctx.getFilesDir().getParentFile().getParent();
			}
		}
		catch(Exception exx) {
			sDataDir =  _ctx.getFilesDir().getParentFile().getParent();
		}
		return sDataDir;
	}	

	public void setRplStatus(String status) {
		try {
			__RplStateValue = status;	
		}
		catch(Exception ex) {
			
		}
		
	}
	
}
