/*
 * Shows a splash screen while a background task loads the application's license, menus,
 * configuration and SQLite database. The splash is a video from external storage if one exists,
 * otherwise an image from the app's execution path. The task is kept on the shared xoneApp object
 * (loadappSynctask) together with the loadAppFinish flag, so a recreated activity reattaches to
 * the running task instead of starting a second one. The task's updates become progress-bar steps,
 * message text or an error dialog. Without an error, finishLoadApp waits for any playing video and
 * then finishes with RESULT_OK; the error dialog's button finishes with RESULT_CANCELED.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvera.android.utils.Utils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneApplication;
import xone.utils.StringUtils;

public class loadapp extends Activity {
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the message text and the progress value,
	 * and onRestoreInstanceState reads them back.
	 */
	private static final String NAME = "loadapp_message";
	private static final String PGVALUE = "pgvalue";
	
	private TextView _message;
	private ProgressBar _progress;
	/**
	 * The application object whose loadappSynctask and loadAppFinish fields coordinate this
	 * activity with the load task across activity recreation.
	 */
	private xoneApp _app = null;
	private VideoView mVideoView = null;
	private boolean bVideoPrepared = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// requestWindowFeature has to run before setContentView, or Android throws an
    	// AndroidRuntimeException.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);    	
        setContentView(R.layout.loadapp);
    
        // Blur behind is requested only below GINGERBREAD_MR1, while the 0.5 dim behind is applied
        // on every version.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
	        getWindow().setFlags(
		            WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
		            WindowManager.LayoutParams.FLAG_BLUR_BEHIND
		    );
        }
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        _progress = (ProgressBar) findViewById(R.id.loadappprogress);
        _message = (TextView) findViewById(R.id.loadappmessage);
        // Five matches the five incrementProgress steps in run; the final endProgress adds a sixth
        // increment, which ProgressBar clamps at this maximum.
        _progress.setMax(5);
    	_app =(xoneApp) loadapp.this.getApplication();
    	
    	try{
        	final RelativeLayout rl = (RelativeLayout)findViewById(R.id.loadappsplash);
        	final String sVideo = getVideoSplash();
        	
        	// A video splash takes priority over an image: progress and message are hidden, the
        	// container is stretched to full size, and the video is started from a posted runnable
        	// on the main thread after onCreate returns.
        	if (!TextUtils.isEmpty(sVideo)){
        		_progress.setVisibility(View.INVISIBLE);
        		_message.setVisibility(View.INVISIBLE);
        		
        		ViewGroup.LayoutParams ly = rl.getLayoutParams();
                ly.height = ViewGroup.LayoutParams.MATCH_PARENT;
                ly.width = ViewGroup.LayoutParams.MATCH_PARENT;
               
                handler.post( new Runnable() {

    				@Override
    				public void run() {
    					addVideotoLayout(loadapp.this,rl, sVideo);
    				}
            	});
			}
        	else{
        	
	        	// Splash images are tried in the order jpg, png, gif, bmp, and the first drawable
	        	// that loads is used.
	        	Drawable dr = _app.loadExternalResFile(this,Utils.getAbsolutePath(this, _app.getAppName(), _app.getExecutionPath(), "./splash.jpg", true),0);
				
				if (dr==null)
					dr = _app.loadExternalResFile(this,Utils.getAbsolutePath(this, _app.getAppName(), _app.getExecutionPath(), "./splash.png", true),0);
				
				if (dr==null)
					dr = _app.loadExternalResFile(this,Utils.getAbsolutePath(this, _app.getAppName(), _app.getExecutionPath(), "./splash.gif", true),0);
				
				if (dr==null)
					dr = _app.loadExternalResFile(this,Utils.getAbsolutePath(this, _app.getAppName(), _app.getExecutionPath(), "./splash.bmp", true),0);
	        	
				if (dr!=null){
					
					rl.setBackgroundDrawable(dr);
					if (dr instanceof BitmapDrawable) {
						Bitmap bmp = (((BitmapDrawable) dr).getBitmap());
						
						if (bmp!=null){							
							int width = bmp.getWidth();
							int height = bmp.getHeight();
							
							// Landscape or square images fill the screen width and keep their
							// aspect ratio: an 800x600 bitmap on a 1080-pixel-wide screen gets
							// height 600*1080/800 = 810.
							if (width >= height )
							{
								width = getResources().getDisplayMetrics().widthPixels;
								height = ((int)( bmp.getHeight() * width )/ bmp.getWidth());
							}
							else
							{
								// A portrait image shorter than 400 dp is set to 400 dp tall. One
								// taller than the screen minus the status bar is capped at that
								// height. Width follows the aspect ratio: 300x500 at height 400
								// gives width 240.
								if (height < Utils.convertFromDIPtoPixel(this, 400.0f))
									height = (int) Utils.convertFromDIPtoPixel(this, 400.0f);
								else if (height > (getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow()))){
									height = (getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow()));
								}
								width = ((int)( bmp.getWidth() * height )/ bmp.getHeight());
							}
							
							ViewGroup.LayoutParams ly = rl.getLayoutParams();
							ly.width = width;
			                ly.height = height;
			                // The computed size is applied to the container that holds the splash
			                // as its background.
			                rl.setLayoutParams(ly);
						}
					}
				}
        	}
        }
        catch(Exception ex)
        {
        	// A failure while building the splash is only logged, so the load task below still
        	// starts.
        	ex.printStackTrace();
        }
        
        // A new task starts only when none exists and loading has not finished. If a task is
        // already running, for example after rotation, its mActivity is pointed at this new
        // instance so that updates reach the current views. If loading has finished and no task
        // exists, nothing is started.
        if (_app.loadappSynctask == null && !_app.loadAppFinish )
        {
        	_app.loadappSynctask = new loadAppAsyncTask(handler);
        	_app.loadappSynctask.execute();
        } 
        else if (_app.loadappSynctask != null)
        	_app.loadappSynctask.mActivity = this;
    }
    
    private int getScreenMaxheight()
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    		return (getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow()));
    	else
    		return findViewById(R.id.loadappmain).getBottom() - findViewById(R.id.loadappmain).getTop();
    }
    
    /**
     * A URI from checkisOnlineResource is played as a stream. Otherwise sVideo is treated as a
     * local path, and the method returns without playing if that file does not exist.
     */
    private void addVideotoLayout(Context context,  RelativeLayout rl, String sVideo) {
		
		if  ( ( rl !=  null ) && ( !TextUtils.isEmpty(sVideo) ) ) {
					
				try {
					mVideoView = (VideoView) rl.findViewById(R.id.loadappvideo);
					
				    if (mVideoView != null){
				    	new MediaController(context);
				    	Uri uri = FrameworkUtils.checkisOnlineResource(sVideo);
				    	if (uri==null){
				    		File file = new File(sVideo);
				    		if (file.exists()){
					        	mVideoView.setVideoPath(sVideo);
				    		}
				    		else
				    			return;						
				    	}
				    	else
				    		mVideoView.setVideoURI(uri);
				    	
				    	// No playback controls are attached, so the video plays without user
				    	// interaction.
				    	mVideoView.setMediaController(null);
				    	mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							
							@Override
							public void onPrepared(MediaPlayer mp) {
								bVideoPrepared = true;
							}
						});
				    	
				    	// On completion the view is hidden; finishLoadApp polls isPlaying, so the
				    	// end of the video lets loading finish.
				    	mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				    		
							@Override
							public void onCompletion(MediaPlayer mp) {
								bVideoPrepared = true;
								mVideoView.setVisibility(View.GONE);
							}
						});
				    	
				    	// Returning false leaves the error to VideoView's default handling instead
				    	// of consuming it here.
				    	mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								bVideoPrepared = true;
								return false;
							}
						});
				    	
				        mVideoView.requestFocus();
				        mVideoView.setVisibility(View.VISIBLE);
				        mVideoView.start();
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
    
    /**
     * Looks in <external storage>/xone/app_<appName>/ for splash.3gp, then splash.mp4. Returns
     * null when storage is not mounted, when neither file exists, or when an exception occurs.
     */
    private String getVideoSplash()
    {
    	String sVideoFile = null;
    	
    	try
    	{
	    	String state = Environment.getExternalStorageState(); 
	
			if(Environment.MEDIA_MOUNTED.equals(state)) {
	
				String sPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/xone/app_"+_app.getAppName();
	
				File file = new File(sPath+"/splash.3gp");
				if (file.exists()){
					sVideoFile = file.getAbsolutePath();
				}
				else{
					file = new File(sPath+"/splash.mp4");
					if (file.exists()){
						sVideoFile = file.getAbsolutePath();
					}
				}
			}
    	
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		sVideoFile = null;
    	}
    	
    	return sVideoFile;
    }
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; no messages are handled.
     */
    final Handler handler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		
        }
    };
    /**
     * The task is read from the application object, which outlives this activity; it is null
     * before the first start and after loading ends or fails.
     */
    private loadAppAsyncTask getSyncTask() {
    	xoneApp app = (xoneApp)loadapp.this.getApplication();
		return app.loadappSynctask;
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// The handler is detached from the task while the activity may be torn down.
		super.onSaveInstanceState(outState);
		loadAppAsyncTask task = getSyncTask();
        if (task != null) {
            task.setHandler(null);
        }
		// Only non-empty text is saved, so restoring never overwrites the message with an empty
		// string.
		if ((_message.getText() != null) && (_message.getText().toString() != null) && (_message.getText().toString().length() > 0))
			outState.putString(NAME, _message.getText().toString());
		
		outState.putInt(PGVALUE, _progress.getProgress());
	}
	
	@Override
	public void onRestoreInstanceState( Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		String name = inState.getString(NAME); 
		
		if (name != null)
			_message.setText(name);
		
		// getInt returns 0 when the key is absent, which resets the bar.
		_progress.setProgress(inState.getInt(PGVALUE));
		
		loadAppAsyncTask task = getSyncTask();
        if (task != null) {
            // A load task is still running: show the indeterminate indicator
            setProgressBarIndeterminateVisibility(true);
        }
	}
	
	 /**
	  * Progress advances on the calling thread, but the text is set through post so it is applied
	  * on the view's UI thread.
	  */
	 private void postTextViewMessage(final String msg)
	 {
		 _progress.incrementProgressBy(1);
		 _message.post( new Runnable() {

				@Override
				public void run() {
					_message.setText(msg);
				}
			});
	 }
	 
	 /**
	  * A type of 0 gets the info icon and any other value gets the alert icon; the only caller
	  * passes -1.
	  */
	 private void showErrorMessage(int nErrorType, String message) {
		 AlertDialog.Builder bld = new AlertDialog.Builder(this);
		 if ( nErrorType == 0 ) {	// Information
			 bld.setIcon(android.R.drawable.ic_dialog_info);
		 }
		 else {
			 bld.setIcon(android.R.drawable.ic_dialog_alert);
		 }
		 bld.setTitle("Error");		 
		 bld.setMessage(message);
		 // The dialog cannot be cancelled, so its button is the only way out. The button marks
		 // loading finished and clears the task, so a later instance of this activity will not
		 // start loading again.
		 bld.setCancelable(false);
		 bld.setPositiveButton( getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
					 dialog.dismiss();
					 setResult(Activity.RESULT_CANCELED);
					 finish();
					 
					_app.loadAppFinish = true;
					_app.loadappSynctask = null;
				 }
		 });
		  
		 AlertDialog alert = bld.create();
		 alert.setOwnerActivity(this);
		 alert.show();
	 }
	 
	 /**
	  * While the video is playing, this method reschedules itself every 100 ms through handler.
	  * Once playback is not running (completed, failed or never started), it marks loading
	  * finished, drops the task from the application and returns RESULT_OK.
	  */
	 private void finishLoadApp(){
		if (mVideoView!=null){
			if (mVideoView.isPlaying()){
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						finishLoadApp();
					}
				}, 100);
				return;
			}
			
			if (mVideoView.isPlaying())
				mVideoView.stopPlayback();
		}
		
		_app.loadAppFinish = true;
		_app.loadappSynctask = null;
		
		setResult(Activity.RESULT_OK);
		finish();
	 }	
	 
	 @Override
	 public void onStop(){
		 super.onStop();
		 
		 loadAppAsyncTask task = getSyncTask();
	     if (task != null) {
	         task.setHandler(null);
	     }
	 }
	 
/**
 * As an inner class, the task is created bound to the activity that started it; mActivity starts
 * as that instance and is reassigned when a recreated activity finds the task running.
 */
public class loadAppAsyncTask extends AsyncTask<Void, String, Void> {
		
		Handler mHandler;
		loadapp mActivity = loadapp.this;
		/**
		 * run sets STATE_RUNNING, onCancelled and setState can set STATE_DONE, and run checks it
		 * between steps to stop early.
		 */
		int mState;
		/**
		 * Set by setErrorSplashText so that onPostExecute leaves closing to the error dialog.
		 */
		private boolean bError = false;
		static final int STATE_DONE = 0;
		static final int STATE_RUNNING = 1;
		
		public loadAppAsyncTask(Handler handler){
			mHandler = handler;
		}
		
		public void setHandler(Handler handler){
			mHandler = handler;
		}
		
		@Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	     }
		
		 @Override
	     protected void onProgressUpdate(String... values) {
	         super.onProgressUpdate(values);
	         try
	         {
		         // A single value is shown as a message. With two values, type "E" opens the error
		         // dialog and any other type shows the second value as a message. A null or empty
		         // array is ignored.
		         if ( ( values != null ) && ( values.length != 0) ) {
		        	 if ( values.length == 1 ) {
		        		 mActivity.postTextViewMessage(values[0]);
		        	 }
		        	 else {
			        	 String sType = values[0];
				         String sText = values[1];
				         					         
				         if ( TextUtils.equals(sType, "E") ) {
				        	 mActivity.showErrorMessage(-1, sText);
				         }
				         else {
				        	 mActivity.postTextViewMessage(values[1]);
				         }
		        	 }
		         }
	         }
	         catch(Exception e){
	        	 e.printStackTrace();
	         }
	     }
		 
		 @Override
	     protected void onPostExecute(Void result) {
	         super.onPostExecute(result);
	         if ( !bError )	// Si ha habido error, dejaremos que se cierre el cuadro de diálogo de error.
	        	 mActivity.finishLoadApp();
	     }

		@Override
		protected Void doInBackground(Void... params) {
			// All loading work runs inside run on the AsyncTask background thread.
			run();
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			try
			{
				mState = STATE_DONE;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Publishing ("E", text) routes the message to showErrorMessage on the UI thread through
		 * onProgressUpdate.
		 */
		private void setErrorSplashText(String smsg )
	    {
			bError = true;
			publishProgress("E",smsg);
	    }
	    
	    /**
	     * incrementProgress and endProgress both pass a single value, so each takes the
	     * plain-message branch that also advances the bar.
	     */
	    private void incrementProgress(String sTitle ) {
	    	onProgressUpdate(sTitle);
	    }
	    
	    private void endProgress(String sTitle ) {
	    	onProgressUpdate(sTitle);
	    }
	    
	    /**
	     * Reads the attributes of the <app> child of the root node and falls back to the defaults
	     * shown when an attribute is absent. A null document, root or <app> node leaves the
	     * application settings untouched.
	     */
	    private void loadAppNodeConfigValues(xoneApp app, XmlDocument doc )
	    {
	    	if (doc != null)
	    	{   		
	    		XmlNode nd = doc.getRootNode();
	    		if (nd != null)
	    		{	
	    			XmlNode appNode = nd.SelectSingleNode("app");
	    			if (appNode != null)
	    			{
	    				app.setCompanyColor(XmlUtils.GetNodeAttr(appNode, "companycolor", "#FFB22C1B"));
	    				app.setDefaultforecolor(XmlUtils.GetNodeAttr(appNode, "forecolor", "#FF000000"));
	    				app.setDefaultbkcolor(XmlUtils.GetNodeAttr(appNode, "bgcolor", "#FFFFFFFF"));
	    				app.setCompanyExtraColor(XmlUtils.GetNodeAttr(appNode, "companyextracolor", ""));
	    				app.setCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "compatibility-mode", "false"), false));
	    				app.setEntryPointCollection(XmlUtils.GetNodeAttr(appNode, "entry-point", null));
	    				app.setDeletecacheonexit(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "delete-cache-media-onexit", "false"), false));
	    				app.setAutologon(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(appNode, "autologon", "false"), false));
	    				app.setAppVersion(XmlUtils.GetNodeAttr(appNode, "version", "1.0"));
	    				app.setScreenOrientation(XmlUtils.GetNodeAttr(appNode, "screen-orientation", null));
	    			}
	    		}
	    	}    	
	    }
	    
	    /**
	     * Steps run in this order: license, appwizard menus, mappings.xml configuration, database,
	     * optional debugging. Each failure path publishes an error and returns, and
	     * setAppisLoad(true) is reached only when every step succeeds.
	     */
	    private void run() {
	    	mState = STATE_RUNNING;
	    	
	
	    	try {        
	        	incrementProgress("Iniciando...");
	        	
	        	xoneApp app =(xoneApp) loadapp.this.getApplication();
	        	
	        	XoneApplication appData = app.appData(); 
	        	appData.setDatemask("ymd");
	        	
	        	/*Trying to load license file*/
				incrementProgress("Cargando datos de licencia.");
					
	    	    if (mState == STATE_DONE)
	    	    	return ;		
				
	    	    // license.ini is required: a missing stream and a false result from InitMasterData
	    	    // produce the same error.
	    	    InputStream cf = app.LoadFile("license.ini");
	    	    
	    	    if (cf == null)
	    	    	setErrorSplashText("Error cargando license.ini\n");
	    	    else
	    	    {
	    	    	boolean b = appData.InitMasterData(cf);
				
	    	    	try {
	    	    	    cf.close();
	    	    	
	    	    		
	    	    		if (!b)
	    	    		{
	    	    			setErrorSplashText("Error cargando license.ini\n");
	    	    			return ;
	    	    		}
	    	    			
					
	    	    	} catch (IOException e1) {
	    	    		e1.printStackTrace();
	    	    	}
				
	    	    	if (mState == STATE_DONE)
	    	    		return ;
				
	    	    	/*Loading menu*/
					incrementProgress("Cargando menus.");
	            	
					// A missing file or a file without <menus> returns false without setting
					// bError, so loading continues; only load or parse failures stop it here.
					LoadAppwizardFromXml("appwizard.xml");
					if (bError)
						return ;
					
					if (mState == STATE_DONE)
	    	    		return ;    
					          
	    	    	/*Loading configuration*/
	    	    	incrementProgress("Cargando ficheros de aplicacion.");
	        		// The existence check uses the localized file name for mappings.xml; if that
	        		// file is missing, loading ends with the mappingnotfound error.
	        		File mappxml = new File(XoneFileManager.getLocaleFileName((loadapp.this), app.getFormatPathFile("mappings.xml"), app.useTranslation() ));
	        		if (mappxml.exists()){
	        			
	        			cf = app.LoadFile("mappings.xml");
	        			
	        			try {
	        				XmlDocument doc = appData.LoadConfigFile(_app.getExecutionPath() , cf, _app.useTranslation());
	        			
	        				loadAppNodeConfigValues(app, doc);
	        				
	        			} finally {
	        				// The stream is closed even when parsing throws; the exception then
	        				// reaches the outer catch and becomes an error dialog.
	        				cf.close();
	        			}
	        			
	        			if (mState == STATE_DONE)
	    	    			return ;
	    	    		
	    	    		/*DataBase*/
	    	    		incrementProgress(getResources().getString(R.string.openbd));
	    	    		
	    				appData.setObjectPrefix("gen");
	    	    		
	    	    		StringBuilder ConnString = new StringBuilder();

						// The database path comes from the loaded configuration and must already
						// exist. It is opened with a connection string of the form "sqlite:" plus
						// the absolute path, for example "sqlite:/sdcard/app/db.db".
						File file = new File(app.getFormatPathFile(appData.getDataBasePath()));
						if(!file.exists()){
			        		setErrorSplashText(getResources().getString(R.string.bdnotfound));
	    	    		    return ;
	        			}

	    	    		ConnString.append("sqlite:").append(file.getAbsolutePath());
						appData.Initialize(ConnString.toString());
	    	    		 
	    	    		 if (mState == STATE_DONE)
			    	    		return ;
	    	    		
	    	    		// Debugging starts only when the installed app is built with the
	    	    		// debuggable flag.
	    	    		if ( ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) {
	    	    			System.out.println(" +++ XoneUI: Iniciando depuración.");
	    	    			appData.StartDebugging();
	    	    		}
	    	    		else
	    	    			System.out.println(" +++ XoneUI: Modo depuración desactivado.");
	    	    		
	    	    		endProgress("Finalizado.");
	    	    		app.setAppisLoad(true);		
	            	}
	        		else
	    	    		setErrorSplashText(getResources().getString(R.string.mappingnotfound));		
	    	    	
	    	   }
	    	} catch (Exception ex) {
			
	    		// Any exception from the steps above ends loading with an error dialog showing the
	    		// exception's message.
	    		setErrorSplashText(ex.getMessage());
	    	}        	
	    }
		
	    /**
	     * Lets other code stop run at its next state check by passing STATE_DONE.
	     */
	    public void setState(int state) {
	        mState = state;
	    }
	    
	  public Boolean LoadAppwizardFromXml(String sFilename)  
	  {
		InputStream cf = null;
		XmlDocument doc;
		XmlNode xroot = null;
		xoneApp app =(xoneApp) loadapp.this.getApplication();
		
		// A negative length means the file is absent, which is treated as "no menus" rather than
		// as an error.
		if ( app.getFileLength(sFilename) < 0 )	// No existe el fichero
			return false;
		
		cf = app.LoadFile(sFilename);
		
		if (cf == null)
		{
			setErrorSplashText("Error cargando "+sFilename+"\n");
			return false;
		}
			
		try
		{
				doc = new XmlDocument();
				doc.Deserialize(loadapp.this, _app.getExecutionPath(), cf, _app.useTranslation());
				cf.close();
				
				xroot = doc.getRootNode();
				
				if (xroot == null)
				{	
					setErrorSplashText("Error cargando "+sFilename+"\n");
					return false;
				}	
		}
		catch(Exception e){
			e.printStackTrace();
			try { cf.close(); } catch (IOException e2) { e2.printStackTrace(); }
		}
			
			XmlNodeList menus = xroot.SelectNodes("menus");
			
			if (menus == null)
				return false;
			
			if (menus.count()==0)
				return false;
			
			// Each <menus> node under the root is registered separately, with its item tree and
			// its user properties.
			for (int i = 0; i< menus.count(); i++){
				XmlNode ndMenu = menus.get(i);
				app.setMenusItem( createListMenu(ndMenu) , getUserProps( ndMenu ));
			}
			
			
			return true;
	  }
	  
	  /**
	   * Collects name/value pairs from the children of <user> and skips any child whose name or
	   * value is empty. For example, name="a" value="" is dropped. Returns null rather than an
	   * empty list when nothing qualifies.
	   */
	  private ArrayList<Pair<String, String>> getUserProps(XmlNode ndMenu) {
		ArrayList<Pair<String, String>> list = null;
		XmlNode ndUser = ndMenu.SelectSingleNode("user");
		
		if ( ndUser != null ) {
			XmlNodeList props = ndUser.getChildNodes();
			if ( ( props != null ) && ( props.count() != 0 ) ) {
				for ( int i = 0 ; i < props.count() ; i ++ ) {
					XmlNode ndProp = props.get( i );
					String sName = XmlUtils.GetNodeAttr( ndProp, "name" );
					if ( !TextUtils.isEmpty( sName ) ) {
						String sValue = XmlUtils.GetNodeAttr( ndProp, "value" );
						if ( !TextUtils.isEmpty( sValue ) ) {
							if ( list == null ) {
								list = new ArrayList<Pair<String,String>>( );
							}
							
							list.add( new Pair<String,String>(sName, sValue) );
						}
					}
				}
			}
		}
		return list;
	}
	  
	  /**
	   * Builds the tree recursively: each <item> child becomes a child MenuParentItem, and a node
	   * without items gets a null child list.
	   */
	  private MenuParentItem createListMenu( XmlNode xnode ) {
		  	MenuParentItem ele = null;
		  	
			try
			{
				MenuItemData menu = new MenuItemData((xoneApp) loadapp.this.getApplication(), loadapp.this, xnode);
				XmlNodeList lstitems = xnode.SelectNodes("item");
			
				int nLen = lstitems.count();
				if ( nLen > 0 ) {
					ArrayList<MenuParentItem> lst = new ArrayList<MenuParentItem>();
					for ( int j = 0 ; j < nLen ; j ++ ) {
					
						XmlNode xItem = lstitems.get(j);
					
						lst.add( createListMenu( xItem ) );
					}
					
					
					ele = new MenuParentItem( menu, lst );
				}	
				else {
					ele = new MenuParentItem( menu, null );
				}
			}
			catch(Exception ex){				
			}
			
			return ele;
		}
	}
}
