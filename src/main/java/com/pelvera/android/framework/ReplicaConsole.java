/*
 * Shows a replication console for the app named by the "appname" intent extra, which is required.
 * onCreate finds the replicator's data directory and reads license and server values from
 * "<appname>.ini" there. It loads the newest "log_<appname>.log" into a list, newest entry first,
 * and rereads it every five seconds through mUpdateTimeTask on the handler's looper. It redraws
 * the list only when the entry count changes. Received and sent counters come from a short-lived
 * bound IReplicaRemoteService on a background thread, and the handler writes them into the UI.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.utils.XonePackageManager;
import com.pelvera.replicator.interfaces.IReplicaRemoteService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.IniFileHandler;

public class ReplicaConsole extends Activity
{
	/**
	 * Package whose XoneReplicator activity is looked up first; it is also the only package whose
	 * data directory getXoneReplicadorDataDir accepts.
	 */
	private static String XONE_REPLICATOR_PACKAGE = "com.pelvera.android.framework";
	private static String XONE_REPLICATOR_EXTERNAL_PACKAGE = "com.pelvera.replicator";
	/**
	 * "<replicator data dir>/files", which holds both the .ini file and the log files; set once in
	 * onCreate.
	 */
	private String _replicaFilesPath;
	private boolean _isrunning;
	/**
	 * Backing list of the adapter, refilled in place by PopulateDataFromFile so the adapter keeps
	 * pointing at the same object.
	 */
	private CopyOnWriteArrayList<String> _logData;
	private ArrayAdapter<String> _adapter;
	private boolean _stopAll;
	/**
	 * Entry count from the previous load; the poller compares against it to decide whether the
	 * list must be redrawn.
	 */
	private int _arrayLength;
	private String _appname;
	/**
	 * Marker that starts a new log entry; lines without it are appended to the current entry.
	 */
	private static String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
	private long mStartTime;
	private IReplicaRemoteService  remoteService = null; 
	private RemoteServiceConnection conn  = null;
	public static final int REFRESH_COUNTERS = 101;
	/**
	 * Used as Message.what for list-refresh messages; the handler itself dispatches on arg1, not
	 * on what.
	 */
	private static int _what = 111;


    /**
     * Created while the activity is constructed, so its messages and posted runnables run on the
     * UI thread and may touch views. Failures while updating views are dropped.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
        		switch (msg.arg1) {
        		// Sent by the poller after the log entry count changed; redraws the list and also
        		// starts a counter refresh.
        		case 100:
	                _adapter.notifyDataSetChanged();
	                RefreshCounters();
	                break;
        		// Carries the "rx" and "tx" ints that RefreshCounters read from the service.
        		case REFRESH_COUNTERS:
	                setTextData((TextView) findViewById(R.id.repconrec), 
	                		String.valueOf(msg.getData().getInt("rx")));
	                setTextData((TextView) findViewById(R.id.repconsend), 
	                		String.valueOf(msg.getData().getInt("tx")));
        			break;
        		}
        	}
        	catch (Exception ex)
        	{
        		//Just ignore this errors
        	}
        }

    };    

    /**
     * Polling loop: each run reloads the log and then reposts itself 5000 ms later, so it repeats
     * until removed in onDestroy or _stopAll is set. An exception ends the loop, because the
     * repost is skipped.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
    	public void run() {
    		
    		try
    		{
    			if (_stopAll) return;
    			_isrunning = true;
    			PopulateLogData(ReplicaConsole.this, _appname, _replicaFilesPath, _logData);
    			if (_stopAll)
    			{
    				_isrunning = false;
    				return;
    			}
    			// Only a change in count triggers notifyDataSetChanged; a reload that keeps the
    			// same number of entries does not redraw the list.
    			if (_arrayLength != _logData.size())
    			{
    				_arrayLength = _logData.size();
    		        Message msg = handler.obtainMessage(_what);
    		        msg.arg1 = 100;
    		        handler.sendMessage(msg);
    		        Thread.sleep(100);
    		        Thread.yield();
    			}
    			if (_stopAll)
    			{
    				_isrunning = false;
    				return;
    			}
    			handler.postDelayed(this, 5000);
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		finally
    		{
    			_isrunning = false;
    		}
    	}
    };
	
    public void onCreate(Bundle savedInstanceState) 
    {  
      super.onCreate(savedInstanceState);  
      setContentView(R.layout.replicaconsole);  
      _appname = getIntent().getStringExtra("appname");
      fillPackageVersions();
      // Without an app name there is no .ini or log file to look for, so the activity closes at
      // once.
      if (TextUtils.isEmpty(_appname)) { finish(); return;}
      String dataDir = getXoneReplicadorDataDir(this);
      // A null directory stays null, rather than becoming "null/files", so the emptiness check
      // below catches it.
      _replicaFilesPath = (dataDir == null) ? null : new StringBuilder(dataDir).append("/files").toString();
      if (TextUtils.isEmpty(_replicaFilesPath)) { finish(); return;}
      
      fillFixTextViewData(this, _appname, _replicaFilesPath, 
      		(TextView) findViewById(R.id.repconlicense), 
      		(TextView) findViewById(R.id.repconserver), 
      		(TextView) findViewById(R.id.repconrec),
      		(TextView) findViewById(R.id.repconsend));
      if (_logData == null) _logData = new CopyOnWriteArrayList<String>();
      PopulateLogData(this, _appname, _replicaFilesPath, _logData);
      // Seeds the count with the first load, so the first poll redraws only if the log grew or
      // shrank since then.
      _arrayLength = _logData.size();
      _isrunning = false;
      _stopAll = false;
      ListView lst = (ListView) findViewById(R.id.repconlstmsg);
      if (lst != null)
      {
    	  // Colors each row by its level prefix and strips the prefix. For example, "SEVERE: sync
    	  // failed" shows as " sync failed" in red at size 18, "FINE:" shows green at 18, and
    	  // anything else shows grey at 14 with "INFO:" removed.
    	  _adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _logData) {
    	        @Override
    	        public View getView(int position, View convertView, ViewGroup parent) {
    	            View row;
    	            
    	            if (convertView == null) {
    	                row = View.inflate(ReplicaConsole.this, android.R.layout.simple_list_item_1, null);
    	            } else {
    	                row = convertView;
    	            }
    	            TextView tv = (TextView) row.findViewById(android.R.id.text1);
    	            String sVal = getItem(position);
    	            if (sVal.indexOf("SEVERE:") >= 0)
    	            {
    	            	sVal = sVal.replace("SEVERE:", "");
    	            	tv.setTextColor(Color.RED);
    	            	tv.setTextSize(18);
    	            }
    	            else if (sVal.indexOf("FINE:") >= 0)
    	            {
    	            	sVal =  sVal.replace("FINE:", "");
    	            	tv.setTextColor(Color.GREEN);
    	            	tv.setTextSize(18);
    	            }
    	            else
    	            {
    	            	sVal =  sVal.replace("INFO:", "");
    	            	tv.setTextColor(Color.GRAY);
    	            	tv.setTextSize(14);
    	            }
    	            tv.setText(sVal);    	            
    	            return row;
    	        }
    	    };
    	  lst.setAdapter(_adapter);
      }
      ImageButton bt = (ImageButton) findViewById(R.id.repconstartrep);
      if (bt != null)
      {
	      bt.setOnClickListener(new View.OnClickListener() {		
			private void startReplicator()
			{
				((mainEntry) ((xoneApp) getApplication()).getMainEntry()).startReplicator();
			}
			public void onClick(View v) {
				startReplicator();
			}
		});
      }
      mStartTime = System.currentTimeMillis();
      // Removes any earlier copy before scheduling, so only one poll chain runs; the first reload
      // happens 200 ms after creation.
      handler.removeCallbacks(mUpdateTimeTask);
      handler.postDelayed(mUpdateTimeTask, 200);
    }  
	
	/**
	 * Lists the app version followed by each installed package's name and current version, one per
	 * line, in the version TextView.
	 */
	private void fillPackageVersions()
	{
	    StringBuilder versions = new StringBuilder();
        XonePackageManager pm = new XonePackageManager();
        Vector<XonePackageManager.PackageData> lst = pm.getPackageInstalled(this);
        versions.append("App Version: ");
        versions.append(((xoneApp) getApplication()).getAppVersion());
        versions.append("\r\n");
        if (lst != null && lst.size() > 0)
        {
      	  for (XonePackageManager.PackageData packageData : lst)
      	  {
      		  versions.append(packageData.Name);
      		  versions.append(": ");
      		  versions.append(packageData.currentVersion);
      		  versions.append("\r\n");      		      
      	  }
        }
      
     TextView txt = (TextView) findViewById(R.id.repconversion);
      if (txt != null) txt.setText(versions.toString());
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		RefreshCounters();
	}
    
    /**
     * Binds to ReplicatorService inside this package. The conn guard keeps a second call from
     * binding twice until releaseService clears it.
     */
    private synchronized void bindService() {
    	if(conn == null) {
    		conn = new RemoteServiceConnection();
    		Intent i = new Intent();
    		i.setClassName(getPackageName(), "com.pelvera.replicator.ReplicatorService");
    		bindService(i, conn, Context.BIND_AUTO_CREATE);
    		Log.d(getClass().getSimpleName(), "bindService()");
    	} else {
    		Log.d(getClass().getSimpleName(), 
    				"Cannot bind - service already bound");
    	}
    }

    /**
     * Unbinds and clears conn so a later RefreshCounters can bind again.
     */
    private synchronized void releaseService() {
    	if(conn != null) {
    		unbindService(conn);
    		conn = null;
    		Log.d(getClass().getSimpleName(), "releaseService()");
    	} else {
    		Log.d(getClass().getSimpleName(), 
    				"Cannot unbind - service not bound");
    	}
    }
    
    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling chain; counter threads already started still run to the end.
		handler.removeCallbacks(mUpdateTimeTask);
	}
    
    class RemoteServiceConnection implements ServiceConnection {
    	
    	public void onServiceConnected(ComponentName className, 
				IBinder boundService ) {
    		        	
    		// remoteService is read by RefreshCounters' background thread; it is set here when the
    		// binding completes.
    		remoteService = IReplicaRemoteService.Stub.asInterface( boundService );
    		Log.d(getClass().getSimpleName(), "onServiceConnected()");	
    	}

    	public void onServiceDisconnected(ComponentName className) {
    		remoteService = null;
    		Log.d(getClass().getSimpleName(), "onServiceDisconnected");
    	}

    };
    
    /**
     * Each call starts its own thread: bind, wait 100 ms for the connection, read the counters and
     * then unbind. If onServiceConnected has not yet set remoteService within that wait, this call
     * shows no update.
     */
    private void RefreshCounters()
    {
         Thread t = new Thread(new Runnable() {
         	public void run() {
             	try
             	{		 
             		bindService();
	                try {
						Thread.sleep(100);
	                    if (remoteService != null) {
	                    	int[] values = remoteService.getRecords(_appname);
	                    	// Expects exactly two values, received then sent; any other length is
	                    	// ignored.
	                    	if (values.length == 2)
	                    	{
	                    		Bundle bd = new Bundle();
	                    		bd.putInt("rx", values[0]);
	                    		bd.putInt("tx", values[1]);
	        	                Message msg = handler.obtainMessage();
	        	                msg.arg1 = REFRESH_COUNTERS;
	        	                msg.setData(bd);
	        	                handler.sendMessage(msg);
	                    	}
	                    }
					} 
	                catch (Exception e) 
	                {
						e.printStackTrace();
	                }
	                releaseService();
             	}
             	catch(Exception ex)
             	{
             		ex.printStackTrace();
             	}
         	}});
         t.start();	
    }

    
    
    private void setTextData(TextView txt, String sValue)
    {
    		if (txt != null) txt.setText(sValue);
    }
    
   
    
    private void fillFixTextViewData(final Context context, final String appname, final String filespath, final TextView txtLicense, final TextView txtServer, final TextView txtRec, final TextView txtSend)
    {
    	// Path is "<filespath>/<appname>.ini"; if the file is missing, the license and server
    	// fields keep their layout text.
    	File file = new File(new StringBuilder(String.valueOf(filespath)).append("/") .append(appname).append(".ini").toString());
		if (file.exists())
		{
			FileInputStream input = null;
			try {
				input = new FileInputStream(file);
			    IniFileHandler ifh = new IniFileHandler();
			    boolean ok = false;
				try {
					ok = ifh.LoadFile(input);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// A failed parse leaves both fields untouched.
				if (!ok) return;
			    setTextData(txtLicense, ifh.getValue("License"));
			    setTextData(txtServer, ifh.getValue("ServerADDR"));
				input.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				if (input != null)
				{
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
    }
    
    private void PopulateLogData(final Context context, final String appname, final String filespath, final CopyOnWriteArrayList<String> lst)
    {
    	if (context ==null || TextUtils.isEmpty(appname)) return;
        try
        {
	        // Accepts names that start with "log_<appname>.log", such as "log_app.log" or
	        // "log_app.log.1", and excludes the ".lck" lock file.
	        FilenameFilter flt = new FilenameFilter(){
				public boolean accept(File dir, String filename) {
					// Matches the log RplLogger writes, "log_<appname>.log" (and numbered
					// copies of it), not its ".lck" lock file.
					String endPattern = new StringBuilder("log_").append(appname).append(".log").toString();
					return filename.startsWith(endPattern) && !filename.endsWith(".lck");
				}};
				
			// Pick the most recently modified log file of this app
			long lastmod = 0;
			File logFile = null;
			File fDir = new File(filespath);
			// If the directory cannot be listed, the loop fails and the outer catch swallows the
			// error, leaving the list as it was.
			for (final File file : fDir.listFiles(flt)) {
				if (file.lastModified() > lastmod && !file.isDirectory())
				{
					lastmod = file.lastModified();
					logFile = file;
				}
			}
			// With no matching file, the list is neither cleared nor changed.
			if (logFile != null)
				PopulateDataFromFile(context, logFile, appname, lst);
        }
        catch (Exception ex)
        {

        }
    }
    
    /**
     * Clears lst and rebuilds it from the file. Tracing the lines "A<tag>", "B", "C<tag>" gives
     * bld "A", then "A\nB"; the third line pushes "A\nB" to index 0 and starts "C". At the end "C"
     * is pushed to index 0, giving ["C", "A\nB"], newest first.
     */
    private void PopulateDataFromFile(final Context context, final File logFile, final String appname, CopyOnWriteArrayList<String> lst)
    {
    	try
    	{
	    	if (lst == null) lst = new CopyOnWriteArrayList<String>();
	    	else
	    	{
	    		lst.clear();
	    	}
	        FileInputStream in = new FileInputStream(logFile);
	        BufferedInputStream buff = new BufferedInputStream(in);
	        DataInputStream lineReader = new DataInputStream(buff);
	        StringBuilder bld = new StringBuilder();
	        try
	        {
		        do
		        {
		        	String line = lineReader.readLine();
		            // Reading stops at end of file and also at the first empty line, so entries
		            // after a blank line are not shown.
		            if (TextUtils.isEmpty(line)) break;
		            if (line.indexOf(INIT_LOG_TAG) >= 0)
		            {
		            	if (bld.length() > 0) lst.add(0, bld.toString());
		            	// Cleans the header line: trims it, drops " null" text and removes the
		            	// marker itself.
		            	line  = line.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
		            	bld = new StringBuilder();
		            }
		            if (bld.length() > 0) bld.append("\n");
		            bld.append(line);
		        }
		        while (true);
		        // Adds the last entry, which no following marker line would otherwise flush.
		        if (bld.length() > 0) lst.add(0, bld.toString());
	        }
	        catch (EOFException ex) { }
	        catch (IOException ex) { ex.printStackTrace(); }
	        catch (Exception ex) { ex.printStackTrace(); }
	        lineReader.close();
	        buff.close();
	        in.close();
    	}
    	catch (FileNotFoundException ex) { ex.printStackTrace(); }
    	catch (IOException ex) { ex.printStackTrace(); }
    	catch (Exception ex) { ex.printStackTrace(); }
    }
    
    private String getXoneReplicadorDataDir(final Context context)
    {
    	try
    	{	
    		String s = null;
    		Intent it = new Intent();
    		it.setClassName(XONE_REPLICATOR_PACKAGE, "com.pelvera.replicator.XoneReplicator");
    		PackageManager pm = context.getPackageManager();
    		// Tries the activity in XONE_REPLICATOR_PACKAGE first and falls back to
    		// XONE_REPLICATOR_EXTERNAL_PACKAGE only when nothing resolves.
    		List<ResolveInfo> list = pm.queryIntentActivities(it, 0);
    		if (list.size() == 0)
    		{
    			it.setClassName(XONE_REPLICATOR_EXTERNAL_PACKAGE, "com.pelvera.replicator.XoneReplicator");
        		list = pm.queryIntentActivities(it, 0);
    		}
			// A directory is returned only when the first match belongs to
			// XONE_REPLICATOR_PACKAGE. A match found only in the external package yields null, and
			// onCreate then finishes.
			if (list.size() > 0 && list.get(0).activityInfo.applicationInfo.packageName.equals(XONE_REPLICATOR_PACKAGE))
			{
				s = list.get(0).activityInfo.applicationInfo.dataDir;
			}
			return s;
    	}
    	catch (Exception ex)
    	{
    		//Just ignore this error
    	}
    	return null;
    }
    

}
