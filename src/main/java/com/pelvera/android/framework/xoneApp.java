/*
 * Android Application subclass that holds the process-wide state of one loaded app. This state
 * covers its name and the storage paths derived from it, per-user menus, theme colors, data
 * objects passed to edit screens, and the shared XoneApplication data object. setAppName fixes the
 * execution, store, files and resources paths; LoadFile, SaveFile, getAbsolutePath and the path
 * helpers then join relative names onto them. An inactivity timer compares the time given to
 * setLastUserInteractionTime with the configured minutes and calls closeApplication once that
 * window passes. closeApplication stops GPS, the timer and the maintenance thread, clears the
 * collections, drops the data object and can end the process.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.jaltemex.db.impl.gps.CGSGPSDownloadThread;
import com.pelvera.android.framework.FileSystem.XoneFileSystemObject;
import com.pelvera.android.reflection.XoneCreateObject;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.xml.XmlNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.IXoneObjectFactory;
import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

public class xoneApp extends Application implements IXoneFileLoader, IXoneObjectFactory
{
    private String _appgui;
    private String _BDPath;
    private String _resPath;
    /**
     * Base folder for LoadFile, SaveFile, getFileLength, getAbsolutePath and getFormatPathFile,
     * which append names to it directly, so setAppName gives it a trailing slash.
     */
    private String _executionPath;
    private boolean _compatibilityMode;

	/**
	 * Reset to null by closeApplication, together with loadAppFinish and loginFinish.
	 */
	public loadapp.loadAppAsyncTask loadappSynctask=null;

	public Boolean loadAppFinish=false;
	public Boolean loginFinish=false;
	
	private ArrayList<MenuParentItem> _menus;
	/**
	 * Final, so both constructors create it; editCustomObject draws the keys for _editObjects from
	 * it.
	 */
	private final Random _Random;
	private Vector<String> _notifyIDs;

	private Boolean _isInBackground;
	private boolean _isbusy;
	private boolean _autologon;
	private String _screenOrientation;
	private Intent _msgIntent;

	private String _appname;
	private String _appVersion;
	private String _panelColl;
	
	private Boolean _appIsLoad;

	/**
	 * Comma-separated color list; getCompanyColor parses only the first entry, while
	 * getStringCompanyColor returns the whole string.
	 */
	private String companyColor="#FFB22C1B,#FFFFFFFF";
	private String companyExtraColor = "#FFFFFFFF";
	private String defaultbkcolor="#FFFFFFFF";
	private String defaultforecolor="#FF000000";
	
	/**
	 * Maps a caller-chosen integer key to a data object handed to another screen; created lazily
	 * by pushObject, cleared and then nulled by closeApplication.
	 */
	private HashMap<Integer, XoneDataObject> _editObjects;

    private Handler _mainEntryHandler;
	private boolean _useTranslation;
    private String _storePath;
    private String _filesPath;
    private String _entryPointCollection;
    private boolean _deletecacheonexit;
    private MaintenanceThread _maintenance;
    private Timer _theTimer;
    /**
     * Minutes of allowed inactivity; addDefaultSettings sets it to 3 and setInactivity changes it.
     */
    private int _timeInactivity;
	/**
	 * Last user interaction time read by the timer task, so setLastUserInteractionTime is expected
	 * to have run before the first scheduled check fires.
	 */
	private Calendar _dateFrom;
    private Activity _currentActivity;
    private Boolean _hasInactivity;
    private XoneBaseActivity _lastEditView;
	private boolean _messageBoxCreated;
	private XoneApplication _appData;
	/**
	 * Activity used as the context that starts EditView and XoneMessageBox, and as the context for
	 * localized file lookup in LoadFile.
	 */
	private Activity _mainEntry;

	private String _resourcesPath;
	
	/**
	 * Only creates the random generator; the rest of the state stays at Java defaults until
	 * initAllApp runs.
	 */
	public xoneApp(){
		_Random = new Random();
	}
	
	/**
	 * _appname is still null here, so the store path ends in ".../xone/app_" until setAppName
	 * replaces it.
	 */
	public xoneApp(String execPath) {
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	_storePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/app_").append(_appname == null ? "" : _appname).toString();
       }
            
    	_appData=new XoneApplication(this,this.getApplicationContext(),this);
		
			_executionPath = execPath;
			_Random = new Random();
		
		// Must run after _executionPath and _storePath are assigned, because addDefaultSettings
		// builds other paths by joining onto them.
		addDefaultSettings();
		
	}

	/**
	 * Inicializa las variables por defecto
	 */
	private void addDefaultSettings()
	{
		// Propiedades, por defecto
		
		_appVersion="1.0";
		// For example, an execution path of "/sdcard/xone/demo" gives "/sdcard/xone/demo/bd/" here
		// and "/sdcard/xone/demo/iconos/" below.
		_BDPath=_executionPath+"/bd/";
		_resPath=_executionPath+"/iconos/";
		// Replaced with a freshly computed value when setAppName runs.
		_filesPath = _storePath+"/files/";		
		_menus=null;
		_notifyIDs = new Vector<String>();
		// Inactivity flag, last edit view and background flag all start cleared on every reset.
		setHasInactivity(false);
		_timeInactivity = 3;
		_mainEntryHandler = null;
		
		_compatibilityMode = false;
		setLastEditView(null);		
		
		setIsInBackground(false);
	}
	
	/**
	 * Inicia todas las propiedades por defecto.
	 */
	public void initAllApp()
	{
		// Resets the UI-related fields and sets the name to empty before the paths are built from
		// it, so the paths end at ".../xone/" and ".../xone/app_" until setAppName is called.
		_screenOrientation=null;
		_panelColl=null;
		_appIsLoad = false;
		_appname="";
		_isbusy=false;	
		
		// A new data object replaces any earlier one, receiving this application and its context.
		_appData =new XoneApplication( this,this.getApplicationContext(),this);
	
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	_executionPath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/").append(_appname).toString();

        	_storePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/app_").append(_appname).toString();
        }
        else
        	_executionPath = ""; // Todo: Leer ruta de memoria interna
		
		// Runs last, because it derives the bd, iconos and files paths from the paths computed
		// just above.
		addDefaultSettings();		
	}


	/**
	 * Schedules the first inactivity check a full _timeInactivity minutes from now.
	 */
	public void startTimer() {
		startTimer(_timeInactivity);
	}
	
	private void killProc()
	{
		// Todo: permitir que el usuario seleccione si se requiere salir totalmente de la aplicacion
		//  mientras se implementa cerramos la aplicacion de forma rudimentaria
		  android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Builds a calendar from the current time and copies the year, month, date, hour and minute of
	 * tmp, with seconds and milliseconds zeroed. For example, 10:15:42.300 becomes 10:15:00.000 on
	 * the same day. Because Calendar recomputes lazily, the order of the set calls does not
	 * matter.
	 */
	public static GregorianCalendar copyCalendar(GregorianCalendar tmp) {
		GregorianCalendar newCalendar = new GregorianCalendar();
		
		newCalendar.set(GregorianCalendar.HOUR_OF_DAY, tmp.get(GregorianCalendar.HOUR_OF_DAY));		
		newCalendar.set(GregorianCalendar.YEAR, tmp.get(GregorianCalendar.YEAR));		
		newCalendar.set(GregorianCalendar.MONTH, tmp.get(GregorianCalendar.MONTH));		
		newCalendar.set(GregorianCalendar.DATE, tmp.get(GregorianCalendar.DATE));		
		newCalendar.set(GregorianCalendar.MINUTE, tmp.get(GregorianCalendar.MINUTE));
		newCalendar.set(GregorianCalendar.SECOND, 0);		
		newCalendar.set(GregorianCalendar.MILLISECOND, 0);
		return newCalendar;
	}
	
	/**
	 * Reuses a single Timer created as a daemon, so it does not keep the process alive; each call
	 * schedules one one-shot check after nTime minutes, for example 3 → 180000 ms.
	 */
	private void startTimer(int nTime) {
		if (_theTimer == null) {
			_theTimer = new Timer(true);
		}
		_theTimer.schedule(new TimerTask(){						
			@Override
			public void run() {
				int nMinute;
				int n;
				Calendar dtTmp = new GregorianCalendar();
				// The deadline is the last interaction plus the allowed minutes.
				dtTmp.setTime(_dateFrom.getTime());
				dtTmp.add(Calendar.MINUTE, _timeInactivity);

		    	Calendar now = Calendar.getInstance();
				// Deadline reached or passed: shut down and kill the process.
				if (dtTmp.equals(now) || dtTmp.before(now)) {					
					closeApplication(true);
				}
				else
				{
					// Otherwise count whole idle minutes and reschedule for the rest. Example:
					// last interaction 10:01, limit 3, check at 10:02:30 gives 1 minute (integer
					// division), so n = 2 and the next check runs in 2 minutes.
					nMinute = (int)(now.getTimeInMillis()-_dateFrom.getTimeInMillis())/(1000*60);

					n = _timeInactivity-nMinute;
					// Handles rounding where the deadline is still ahead but the whole minutes
					// already equal or exceed the limit.
					if (n<=0) {
						closeApplication(true);
					}
					else
					{
						// Chains another one-shot task on the same timer instead of using a
						// repeating schedule, so each wait follows the latest interaction time.
						startTimer(n);
					}
				}
			}

	    }, nTime*60*1000);
	}

	public synchronized void setInactivity(int n) {
		_timeInactivity = n;
	}
	
	public synchronized void setLastUserInteractionTime(Calendar cal)
	{
		_dateFrom = cal;
	}


	/**
	 * Creates one MaintenanceThread with the first caller's context, handler and parent; later
	 * calls reuse it whatever they pass and only queue the action. closeApplication closes it and
	 * drops the reference, so the next call builds a new one.
	 */
	public void addMaintenanceTask(Context context, Handler eventsHandler, IXoneCommonUI parent, XmlNode ndAction) {
		if (_maintenance == null)
			_maintenance = new MaintenanceThread(context, eventsHandler, this, parent);

		_maintenance.addTask(ndAction);
	}


		
	/**
	 *  Mantiene el nombre de la app, en tiempo de ejecuci&oacute;n.
	 *  Si no puede obtener la direccion donde se ha instalado lanza una excepci&oacute;n
	 * @param value Nombre de la aplicaci&oacute;n.
	 * @throws Exception
	 */
	public void setAppName(String value) throws Exception
	{
		// Sets the name first, because every path built below appends _appname.
		try {
			_appname=value;
	        getPackageResourcePath();
	        
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        	// For app "demo" the store path is "<external>/xone/app_demo" and the files path
	        	// is "<external>/xone/app_demo/files/", created along with any missing parents.
	        	_storePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/app_").append(_appname).toString();
	        	_filesPath = new StringBuilder(_storePath).append("/files/").toString();
	        	File f = new File(_filesPath);
	        	if (!f.exists()) {
	        		f.mkdirs();
	        	}
	        }

			// Android's getDir creates a private folder named "app_" plus the name under the app's
			// data folder; the execution path is then rebuilt to point to that same folder, ending
			// in a slash.
			getDir(value, Context.MODE_PRIVATE);
	        _executionPath= new StringBuilder(getApplicationContext().getFilesDir().getParent()).append("/app_").append(_appname).append("/").toString();
	 	   
	        // Built from external storage even when it is not mounted, unlike the store path
	        // above.
	        _resourcesPath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/xone/app_").append(_appname).append("/").toString();	        
			// Needs _appData to exist already, which initAllApp or the path constructor ensures;
			// otherwise the exception reaches the caller.
			_appData.setAppPath(_executionPath);
			_appData.setApplicationName(value);
		}  
		catch(Exception ex){
			   throw ex;
		}
		
	}
	/**
	 * Recupera el nombre de la app, en tiempo de ejecuci&oacute;n.
	 * @return
	 */
	public String getAppName(){
		return _appname;
	}
	
    public String getExecutionPath()
    {
    	return _executionPath;
    }
    /**
     * Objeto XoneApplication que tiene almacenadas los datos de la aplicaci%oacute;n,
     * como variables globales y los MetaDataObject.
     * @return _AppData
     */
	public XoneApplication appData()
	{
		return _appData;
	}

	/**Obtiene la ruta de una carpeta o archivo, si este es de tipo "./"
	 *  <br> le aniade la ruta de ejecucion especifica de la aplicacion XOne.
	 *   @param sResName Nombre del directorio o archivo.
	 * @throws Exception
	 * @return String con dicho directorio o archivo
	 */
	public String getFormatResourcePath(String sResName) throws Exception
	{
		// Empty names give the execution path. Names starting with "/" are kept as they are.
		// "./img/a.png" becomes the execution path plus "img/a.png". Any other name is appended to
		// the external files folder, which throws when storage is not mounted.
		StringBuilder bld = new StringBuilder();	
		String sRes = sResName;
		if (TextUtils.isEmpty(sRes))
		{
			sRes = getExecutionPath();
		}
		else
		{
			if (sRes.startsWith("/"))
				sRes = bld.append(sRes).toString();	
			else if (sRes.startsWith("./"))
				sRes = bld.append(getExecutionPath()).append(sRes.substring(2)).toString();
			else
		    	sRes = bld.append(getAbsoluteFilePath()).append(sRes).toString();
		}
		return  sRes;
	}
	
	/**
	 * Same shape as the files path set in setAppName, for example
	 * "<external>/xone/app_demo/files/"; throws when external storage is not mounted.
	 */
	public String getAbsoluteFilePath() throws Exception
	{
		StringBuilder bld = new StringBuilder();
		String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	bld.append(Environment.getExternalStorageDirectory().getAbsolutePath());
    		bld.append("/xone/");
    		bld.append("app_"+_appname);
    		bld.append("/files/");
        } else {
            throw new Exception("Tarjeta no insertada o no disponible.");
        }
        return bld.toString();
	}
	
	
	/**
	 * Obtiene el tamaño de un archivo.
	 * @param FileName Nombre del archivo;
	 * @return Tamaño del archivo, -1 cuando no existe.
	 */
	public long getFileLength(String FileName)
	{
		File f;
		// The name is joined to the execution path with no separator added, so it must not start
		// with "/" unless a double slash is intended.
		f=new File(_executionPath+FileName);

		if (f.exists())
			return f.length();
		return -1;
	}

	
	/**
	 * Informa si la aplicación cargó correctamente
	 * @param value
	 * True -> se cargó
	 * False -> no se cargó
	 */
	public void setAppisLoad(Boolean value)
	{
		_appIsLoad=value;
	}
	
	/**
	 * Devuelve el verdadero si la aplicación se cargó correctamente
	 * @return
	 */
	public Boolean getAppisLoad()
	{
		return _appIsLoad;
	}
	
	/**
	 * Obtiene un objeto MenuParentItem de _menus
	 * y lo devuelve.
	 * @param user
	 * @return MenuParentItem con el menu correspondiente
	 */
	public MenuParentItem getMenusItem(XoneDataObject user)
	{
		return getMenuFromMultipleItems(_menus, user);	
	}
	
	/**
	 * Obtiene un objeto MenuParentItem proveniente del parametro entrante 
	 * y se lo aniade a _menus.
	 * @param value objeto MenuParentItem con el menu correspondiente.
	 * @param userProps userProps de _menus
	 */
	public void setMenusItem(MenuParentItem value, ArrayList<Pair<String, String>> userProps)
	{
		// The list is created on first use; items are appended in call order and duplicates are
		// kept, and that order decides which menu wins in getMenuFromMultipleItems.
		if (_menus==null){
				_menus=new ArrayList<MenuParentItem>();
		}

		// Mutates the passed item, attaching the user properties it will be matched with.
		value.setUserProps(userProps);
		_menus.add(value);
	}
	
	/**
	 * De una lista de menus compara el usuario rol y grupo
	 * @param menus
	 *             lista de menus
	 * @param user
	 *             Objeto con datos del usuario que entro al sistema
	 */
	private MenuParentItem getMenuFromMultipleItems(ArrayList<MenuParentItem> menus, XoneDataObject user)
	{
		// No menus gives null, and a single menu is returned without checking the user. With
		// several, the first one whose properties match the user wins; if none match, the first
		// menu acts as the public default.
		MenuParentItem ndMenu = null;
		Boolean bPublic = true;
		
		if (menus==null || menus.size() == 0)		
		{
			//no hay menu
			ndMenu = null;			
		} else
		if (menus.size() == 1)
		{
			ndMenu = menus.get(0);
		}
		else
		{
			for(int i=0; i<menus.size(); i++)			
			{
				ndMenu = menus.get(i);
				if (evalNodeUser(ndMenu, user))
				{
					bPublic = false;
					break;
				}
			}
			// Example: menus [public, admin] and a user who fails admin's properties gives the
			// public menu at index 0.
			if (bPublic)
				ndMenu = menus.get(0);
		}
		return ndMenu;
	}
	
	/**
	 * Evalua las propiedades del usuario del menu contra los datos como propiedades del usuario
	 * @param ndUser
	 * 			Es el objetp MenuParentItem con las propiedades del usuario para el menu
	 * @param user
	 *         El objeto datos de usuario
	 * @return Devuelve el OK si el objeto user cumple con las propiedades del menu del usuario
	 */
	private boolean evalNodeUser(MenuParentItem ndUser, XoneDataObject user)
	{
		ArrayList<Pair<String, String>> props;
		Boolean bFind;
		Pair<String, String> ndProp;
		String sName, sValue;  
		// Null menu, null user, or a menu with no properties never matches.
		if (ndUser == null)
			return false;
		
		if (user == null)
			return false;
		
		props = ndUser.getUserProps();
		if (props == null || props.size() == 0)
			return false;
		
		bFind = false;
		// Every named property must agree with the user. Entries with an empty name are skipped,
		// and entries with an empty value match any user but still count as found. Example:
		// [("role","admin"),("group","")] matches a user whose role is "admin" and fails one whose
		// role is "user".
		for(int i=0; i<props.size(); i++)
		{
			ndProp = props.get(i);
			sName = ndProp.first;
			if (TextUtils.isEmpty(sName))
				continue;
			try 
			{
				sValue = ndProp.second;
				if (!TextUtils.isEmpty(sValue))
				{
					String sUserValue = user.GetRawStringField(sName);
					if (!TextUtils.equals(sValue,  sUserValue))
						return false;
				}
				bFind = true;

			} catch (Exception e) {
				System.out.print(e.getMessage());
				return false;
			}
		}
		// True only if at least one named property was seen and none mismatched.
		return bFind;
	}

	/**
	 * Abre un archivo de la ruta de ejecución de la aplicación, en su versión localizada.
	 * @param FileName
	 * @return El contenido del archivo como un objeto {@link InputStream}, o null si no existe
	 */
	@Override
	public InputStream LoadFile(String FileName)
	{
		FileInputStream inS=null;
		
		try {
			Context ctx = getMainEntry();
			// The name is appended to the execution path, and XoneFileManager may return a
			// localized variant of it, using the main entry activity as context.
			String sFileNameLang = new StringBuilder(_executionPath).append(FileName).toString();
			String sFileName = XoneFileManager.getLocaleFileName(ctx, sFileNameLang, useTranslation());
			inS =new FileInputStream(sFileName);
		} catch (FileNotFoundException e) {
			// A missing file is reported by returning null; the caller owns and must close any
			// stream returned.
			e.printStackTrace();
		}

		return inS;
	}


	public OutputStream SaveFile(String FileName)
	{
		FileOutputStream inS=null;
		String file=_executionPath+FileName;
		try {
			// FileOutputStream truncates an existing file; unlike LoadFile, no localized name is
			// looked up, and null is returned when the file cannot be opened.
			inS =new FileOutputStream(file);			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return inS;
	}

	public boolean useTranslation()
	{
		return _useTranslation;
	}

	public void setUseTranslation(boolean value)
	{
		_useTranslation = value;
	}
	
	/**
	 * Null gives null, and names starting with "/" are returned unchanged. Both "./" and "../"
	 * prefixes are stripped and the rest is appended to the execution path, so "../dir1/menu.png"
	 * becomes execution path plus "dir1/menu.png", not its parent.
	 */
	public String getFormatPathFile(String sPath) {
		StringBuilder sExecutionPath = new StringBuilder(_executionPath);
		String sRet = null;

		if (sPath == null)
			return null;
				
		if (sPath.startsWith("./"))
			sExecutionPath.append(sPath.substring(2));
		else
			if (sPath.startsWith("/"))
				return sPath;
			else
				if (sPath.startsWith("../"))
					sExecutionPath.append(sPath.substring(3));
				else
					sExecutionPath.append(sPath);
		
		sRet = sExecutionPath.toString();
		return sRet;
	}
        
	public String getFilesPath(String sPath) throws Exception {
		// The base is computed before the null check, so this throws when storage is not mounted
		// even for null or absolute arguments; the prefix rules then match getFormatPathFile.
		StringBuilder sExecutionPath = new StringBuilder(getAbsoluteFilePath());
		String sRet = null;

		if (sPath == null)
			return null;

		if (sPath.startsWith("./"))
			sExecutionPath.append(sPath.substring(2));
		else
			if (sPath.startsWith("/"))
				return sPath;
			else
				if (sPath.startsWith("../"))
					sExecutionPath.append(sPath.substring(3));
				else
					sExecutionPath.append(sPath);

		sRet = sExecutionPath.toString();
		return sRet;
	}


	public Boolean existFile(String FileName)
	{
		File f;

		f=new File(FileName);
		// Directories give false as well as missing paths.
		return f.exists() && f.isFile();
	}

//Para las propiedades que aceptan formato de ruta en los constroles (menu.png, ../dir1/menu.png, etc)
	public Drawable loadExternalResFile(Context context, String fn, int default_image_res) {
		Drawable _loadImage = null;
		// The name is resolved against the execution path and then localized before the existence
		// check, so only a localized file that exists on disk is decoded.
		String sFileNameLang = XoneFileManager.getLocaleFileName(context, getFormatPathFile(fn), useTranslation());

		if (existFile(sFileNameLang))
			_loadImage = new BitmapDrawable(context.getResources(), sFileNameLang);
		else
			if (default_image_res == 0)
				_loadImage = null;
			else
				_loadImage = context.getResources().getDrawable( default_image_res );

		return _loadImage;
	}

//Para cuando se necesita devolver el drawable con el tamado reescalado (asumiendo el metodo anterior)
	public Drawable loadExternalFixedDrawableFile(Context context, String fn, int default_image_res, int width, int height ) {
		Drawable _loadImage = null;

		// A string that parses as a URL with an http or https protocol is fetched at the requested
		// size; other strings throw MalformedURLException, which is ignored so the local file path
		// below is tried.
		if (!TextUtils.isEmpty(fn)) {
			try {
				URL url = new URL(fn);
				String protocol = url.getProtocol();
				if (protocol.startsWith("http")) {
					return new BitmapDrawable(PicturesUtils.getPicture(url, width, height));
				};
			}
			catch (MalformedURLException ignore) {
			}

			// Existence is checked on the unlocalized path, but the localized name is what gets
			// decoded; a decode error is printed and falls through to the default image.
			if (existFile(getFormatPathFile(fn))) {
				try {
					String sFileNameLang = XoneFileManager.getLocaleFileName(context, getFormatPathFile(fn), useTranslation());
					File file = new File(sFileNameLang);
					Bitmap b = PicturesUtils.getPicture(file, width, height, false);
					return (new BitmapDrawable(b));
				}
				catch (Exception e) {
					System.out.print(e.getMessage());
					// Todo: ver si tenemos que permitir lanzar una excepcion?
				}
			}
		}
		
		// Default image sizing: width 0 with a height keeps the aspect ratio, for example a 64x32
		// resource at height 16 gives width 32. A width with height 0 scales the height the same
		// way. Any other combination, including both given, uses the resource's own size.
		if (default_image_res == 0)
			_loadImage = null;
		else
		{
			// The default resource must be a bitmap drawable, or the cast throws.
			BitmapDrawable dr = (BitmapDrawable) context.getResources().getDrawable(default_image_res);
			int cw = dr.getBitmap().getWidth();
			int ch = dr.getBitmap().getHeight();
			if (width == 0 && height > 0)
			{
				width = (height * cw) / ch;
			}
			else if (width > 0 && height == 0)
			{
				height = (width * ch) / cw;
			}
			else
			{
				width = cw;
				height = ch;
			}
			

			Bitmap b = Bitmap.createScaledBitmap(dr.getBitmap(), width, height, false);
			BitmapDrawable bb = new BitmapDrawable(b);
			_loadImage = bb;
			
		}

		return _loadImage;		
	}
	
	
	/**
	 * Stores the value under parentId, replacing any earlier entry with that key, and returns the
	 * map size before the insert rather than the key. A null value is not stored, but the size is
	 * still returned.
	 */
	public int pushObject(XoneDataObject value, Integer parentId)
	{
		int nLastIndex;
		if (_editObjects == null)
		{
			_editObjects = new HashMap<Integer, XoneDataObject>();
		}

		nLastIndex = _editObjects.size();

		if (value != null)
		{
			_editObjects.put(parentId, value);
		}
		return nLastIndex;
	}

	public void setCurrentActivity(Activity activity)
	{
	    _currentActivity = activity;
	}


	public Activity getCurrentActivity()
	{
		return _currentActivity;
	}

	public void dropEditObject(Integer nIdx)
	{
		if (_editObjects!=null)
		{
			_editObjects.remove(nIdx);
		}
	}

	public XoneDataObject getEditObject(Integer nIdx)
	{
		if (_editObjects == null)
			return null;

		return _editObjects.get(nIdx);
	}

	public void clearEditObjects()
	{
		if (_editObjects != null)
		{
			_editObjects.clear();
		}
	}

	public void setCompanyColor(String fn) {
		companyColor=fn;
	}
	/**
	 * Parses only the first comma entry, so the default "#FFB22C1B,#FFFFFFFF" gives 0xFFB22C1B;
	 * any parse error or null string keeps opaque white.
	 */
	public int getCompanyColor(){
		int ret=0xFFFFFFFF;
		String sValue=null, colores[];
		try {
			colores=companyColor.split(",");
			if (colores.length==0) {
				ret=0xFFFFFFFF;
			}
			else
			{
				sValue = colores[0];
				ret=Color.parseColor(sValue);
			}
		} catch (Exception e) {
		}

		return ret;
	}
	public String getStringCompanyColor() {
		return companyColor;
	}

	public void setDefaultbkcolor(String fn){
		defaultbkcolor=fn;
	}

	/**
	 * Falls back to opaque white when the stored string does not parse.
	 */
	public int getDefaultbkcolor(){
		int ret=0xFFFFFFFF;
		try {
			ret=Color.parseColor(defaultbkcolor);
		} catch (Exception e) {
		}

		return ret;
	}

	public String getStringDefaultbkcolor(){
		
		return defaultbkcolor;
	}



	public void setDefaultforecolor(String fn) {
		defaultforecolor=fn;
	}

	/**
	 * Falls back to opaque black when the stored string does not parse.
	 */
	public int getDefaultforecolor(){
		int ret=0xFF000000;
		try {
			ret=Color.parseColor(defaultforecolor);
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Obtiene el path absoluto del FileName dentro del p&oacute;rtfolio de la aplicación
	 * concatenando al _executionPath el parametro entrante. 
	 * @param FileName
	 * @return el path absoluto.
	 */
	@Override
	public String getAbsolutePath(String FileName)
	{
		// Plain concatenation with no handling of "./" or "/" prefixes, unlike getFormatPathFile.
		StringBuilder builder = new StringBuilder(_executionPath);
		builder.append(FileName);
		return builder.toString();
	}

	/**
	 * Asigna el Vector entrante al Vector interno _notifyIDs
	 * @param value
	 */
	public void setNotifyIDs(Vector<String> value) {
		_notifyIDs=value;
	}

	/**
	 * Obtiene los identificadores de notificaci&oacute;n.
	 * @return
	 */
	public Vector<String> getNotifyIDs() {
		return _notifyIDs;
	}


	/**
	 * Devuelve el generador de n&uacute;meros aleatorios
	 * @return
	 */
	public Random getRandom() {
		return _Random;
	}

	public void setHasInactivity(Boolean _hasInactivity) {
		this._hasInactivity = _hasInactivity;
	}

	public Boolean getHasInactivity() {
		return _hasInactivity;
	}



	public void MoveTofromMainEntry() {
		try
		{
			System.out.println("+++ xoneApp: moveTofromMainEntry");
			
		  if (_appData==null)
			  System.out.println("+++ xoneApp: appData is null");
		  else
		  {
			  // Targets the main entry activity by explicit package and class name.
			  // REORDER_TO_FRONT brings an existing instance forward, and NEW_TASK is needed
			  // because the start comes from the application context.
			  Intent shortcutIntent = new Intent();
			  shortcutIntent.setClassName("com.pelvera.android.framework",  "com.pelvera.android.framework.mainEntry");
			  shortcutIntent.setAction(Intent.ACTION_MAIN);
			  shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			  shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
			  shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
			  shortcutIntent.putExtra("appname", _appname);
			  startActivity(shortcutIntent);
		  } 
	  }catch (Exception e)
	  {
		  System.out.println("+++ Error en MoveTofromMessagebox: " + e.getMessage());
	  }

	}

	public void MoveTofromMessagebox() {
		try {
			System.out.println("+++ xoneApp: MoveTofromMessagebox");

			// Replays the last intent built by ShowMessageBox through the main entry activity; on
			// failure the UI's executing flag is cleared.
			if (_msgIntent!=null)
				_mainEntry.startActivity(_msgIntent);
		}
		catch (Exception e) {
			setIsUserInterfaceShowingMessage(false);
			System.out.println("+++ Error en MoveTofromMessagebox: " + e.getMessage());
		}
	}
	
	public void editCustomObject(XoneDataObject obj1)
	{
		try {
			if (obj1 != null) {
				// An app in the background is first brought to the front so the editor shows over
				// it.
				if (_isInBackground)
					MoveTofromMainEntry();

			    Intent intent = new Intent(this, EditView.class);
			    intent.setAction(Intent.ACTION_MAIN);            	                    
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.putExtra("collname", obj1.getOwnerCollection().getName());
			    intent.putExtra("saveandquit", true);
				intent.putExtra("index", Integer.valueOf(obj1.getOwnerCollection().ObjectIndex(obj1)));

				// When the collection belongs to an owner object, a random key goes both into the
				// intent as "parentID" and into _editObjects, so getEditObject can find the object
				// by the id the intent carries. A random collision replaces the older entry.
				if (obj1.getOwnerCollection().getOwnerObject()!=null)
				{
					intent.putExtra("pushobject", true);
			        Integer parentID = getRandom().nextInt();
			        intent.putExtra("parentID", parentID);

			        pushObject(obj1,parentID);
				}

			    _mainEntry.startActivity(intent);
			}
		}
		catch (Exception ee) {
			
		}
	}
	
	
	public void ShowMessageBox(int options, String title,
			String message, String sSound, String sVibrate, int repeat) {
		if (_isInBackground)
			MoveTofromMainEntry();

		System.out.println("+++ ShowMessageBox enter");
		
		if (_mainEntry==null) 
			System.out.println("+++ mainEntry Handler is null");
		else {

		    // The intent is kept in _msgIntent so MoveTofromMessagebox can show the same box
		    // again; CLEAR_TOP removes activities above an existing message box instance.
		    _msgIntent = new Intent(_mainEntry, XoneMessageBox.class);
		    _msgIntent.setAction(Intent.ACTION_MAIN); 
		    _msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	                    
            _msgIntent.putExtra("options", options);
			
			_msgIntent.putExtra("title", title);
			_msgIntent.putExtra("message", message);
			_msgIntent.putExtra("sound", sSound);
			_msgIntent.putExtra("vibrate", sVibrate);
			_msgIntent.putExtra("repeat", repeat);

			_mainEntry.startActivity(_msgIntent);
			System.out.println("+++ ShowMessageBox out");

		}

	}
	
	public void closeApplication(Boolean withKill) {
		// Stops GPS first, then resets the load flags, cancels the timer, closes the maintenance
		// thread and clears the collections before terminating the data object.
		StopGPS();

		_isInBackground = false;
		loadAppFinish=false;
		loadappSynctask=null;
		loginFinish=false;

		if (_theTimer != null) {
			// Cancelling from inside the timer's own task, as the inactivity check does, is
			// allowed.
			_theTimer.cancel();
		}

		if (_maintenance != null)
			_maintenance.close();

		if (_editObjects != null) {
			_editObjects.clear();
		}

		if (_notifyIDs != null) {
			_notifyIDs.clear();
		}

		if (_menus != null) {
			_menus.clear();
		}
		
		try {
			if (_appData != null) {
				_appData.TerminateApp();
			}

			int i = getApplicationInfo().flags;
			// On debuggable builds the data object is also told to stop debugging.
			if ((i & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				System.out.println(" +++ XoneUI: Deteniendo depuración.");

				if (_appData != null) {
					_appData.StopDebugging();
				}
			}

			// Pauses the calling thread for 500 ms before the references are dropped.
			Thread.sleep(500);
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Thread.yield();

		_appData = null;
		_appIsLoad = false;
		// Nulling the cancelled timer makes the next startTimer create a fresh one, because a
		// cancelled Timer rejects new tasks.
		_theTimer = null;
		_maintenance = null;
		_editObjects = null;
		_notifyIDs = null;
		_menus = null;

		// Todo: permitir que el usuario seleccione si se requiere salir totalmente de la aplicacion
		//  mientras se implementa cerramos la aplicacion de forma rudimentaria
		if (withKill)
			killProc();
	}

    public void setCompanyExtraColor(String fn){
    	companyExtraColor=fn;
    }
    
    public String getCompanyExtraColor(){
    	return companyExtraColor;
    }

    
    
    public void setMainEntryHandler(Handler eventsHandler){
    	_mainEntryHandler=eventsHandler;
    }
    
    public Handler getMainEntryHandler(){
    	return _mainEntryHandler;
    }
    /* Gps service */

    public Boolean StartGPS() {
        Boolean bRet = false;
		try {
			// Returns false when the GPS service class is not present. Otherwise it either starts
			// that service within this package or, if it is already running, starts a connection
			// thread to localhost port 4242; it returns true unless an exception occurs.
			if (WrapReflection.checkIfClassExist("com.pelvera.maps.XoneGPSService") == null)
				bRet = false;
			else
			{
				// iniciamos el servicio GPS
				if (!isGPSServiceRunning()) {
					Intent service = new Intent(); 
					service.setClassName(this.getPackageName(),"com.pelvera.maps.XoneGPSService");
					this.startService(service);
				}
				else
				{
					CGSGPSDownloadThread theconn = new CGSGPSDownloadThread("localhost", 4242, null);
					theconn.start();
				}

				bRet = true;
			}
		}
		catch (Exception e)
		{
			System.out.print("Error StartGPS: " + e.getMessage());
			bRet = false;
		}
		return bRet;
    }

    public Boolean StopGPS() {
        Boolean bRet = false;
		try {
			if (WrapReflection.checkIfClassExist("com.pelvera.maps.XoneGPSService") == null)
				bRet = false;
			else
			{
				// Acts only when the service is running, starting a connection thread to localhost
				// port 4244; it still returns true when the service was not running.
				if (isGPSServiceRunning()) {
					// detenemos el servicio GPS
			        CGSGPSDownloadThread theconn = new CGSGPSDownloadThread("localhost", 4244, null);
			        theconn.start();
				}
				bRet = true;
			}
		}
		catch (Exception e)
		{
			System.out.print("Error StopGPS: " + e.getMessage());
			bRet = false;
		}
		return bRet;
    }

  public boolean isGPSServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Scans all running services for one in this package whose class name equals the GPS
	    // service class.
	    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
	    for (int i=0; i<services.size(); i++) {
       	
	    	if (getPackageName().equals(services.get(i).service.getPackageName())) {
	 	      String w = "com.pelvera.maps.XoneGPSService";
	 	      if (w.equals(services.get(i).service.getClassName()))
	 	    	  return true;
	    	}
	    }
	    return false;
 }


public void setIsInBackground(Boolean _isInBackground) {
	this._isInBackground = _isInBackground;
}


public Boolean getIsInBackground() {
	return _isInBackground;
}


public Boolean getIsUserInterfaceShowingMessage() {

	// Three-valued result: false without a data object, null when there is no user interface, and
	// the executing flag only for XoneGlobalUI, so callers that unbox must handle null.
	if (_appData==null)
		return false;
	
	if (_appData.getUserInterface()==null)
		return null;
	
	if (_appData.getUserInterface() instanceof com.pelvera.android.framework.XoneGlobalUI) 
	{
		return ((com.pelvera.android.framework.XoneGlobalUI)_appData.getUserInterface()).getIsExecuting();
	}
	
	return false;
}


public void setIsUserInterfaceShowingMessage(Boolean value) 
{
	if (_appData==null)
		return;
	
	if (_appData.getUserInterface() == null)
		return;
	
	// Only XoneGlobalUI tracks this flag; other interface types ignore the call.
	if (_appData.getUserInterface() instanceof com.pelvera.android.framework.XoneGlobalUI) {
		((com.pelvera.android.framework.XoneGlobalUI)_appData.getUserInterface()).setIsExecuting(value);
	}
}





	public void setMsgIntent(Intent _msgIntent) {
		this._msgIntent = _msgIntent;
	}


	public Intent getMsgIntent() {
		return _msgIntent;
	}
	
	

	public Activity getMainEntry() {
		return _mainEntry;
	}

	public void setMainEntry(Activity _mainEntry) {
		this._mainEntry = _mainEntry;
	}

	//Propiedades


	public void setCompatibilityMode(boolean parseBoolValue) {
		_compatibilityMode = parseBoolValue;
	}


	public boolean getCompatibilityMode() {
		return _compatibilityMode;
	}


	public void setEntryPointCollection(String _entryPointCollection) {
		this._entryPointCollection = _entryPointCollection;
	}


	public String getEntryPointCollection() {
		return _entryPointCollection;
	}


	public void setDeletecacheonexit(boolean _deletecacheonexit) {
		this._deletecacheonexit = _deletecacheonexit;
	}


	public boolean isDeletecacheonexit() {
		return _deletecacheonexit;
	}


	public void setLastEditView(XoneBaseActivity lastEditView) {
		_lastEditView = lastEditView;
	}


	public XoneBaseActivity getLastEditView() {
		return _lastEditView;
	}


	public void setMessageBoxCreated(boolean _messageBoxCreated) {
		this._messageBoxCreated = _messageBoxCreated;
	}


	public boolean isMessageBoxCreated() {
		return _messageBoxCreated;
	}

	/* FileSystem */
	@Override
	public IRuntimeObject CreateObject(String strClassID)  {
		// Class ids are compared ignoring case; "scripting.filesystemobject", "filesystemobject"
		// and "FileCtl.FileSystem" give the file system object, and any other id goes to
		// XoneCreateObject. A null id throws.
		if (strClassID.compareToIgnoreCase("scripting.filesystemobject") != 0 &&
			strClassID.compareToIgnoreCase("filesystemobject") != 0)  {
			if (strClassID.compareToIgnoreCase("FileCtl.FileSystem") != 0 &&
				strClassID.compareToIgnoreCase("filesystemobject") != 0) {
               return new XoneCreateObject(this.getApplicationContext(), appData() , strClassID, null);
			}
			else {
				return new XoneFileSystemObject(this.getApplicationContext(), appData());
			}
		}
		return new XoneFileSystemObject(this.getApplicationContext(), appData());
	}

	@Override
	public IRuntimeObject CreateObjectEx(Object[] parameters)  {
		// A null or empty parameter array gives null; otherwise the whole array is passed on.
		if (parameters == null || parameters.length < 1)
			return null;

		return new XoneCreateObject(this.getApplicationContext(), appData() , parameters);
	}




	public void setisbusy(boolean _isbusy) {
		this._isbusy = _isbusy;
	}


	public boolean isbusy() {
		return _isbusy;
	}


	public String getScreenOrientation() {
		return _screenOrientation;
	}

	public void setScreenOrientation(String screenOrientation) {
		this._screenOrientation =screenOrientation;
	}


	public void setStorePath(String _storePath) {
		this._storePath = _storePath;
	}


	public String getStorePath() {
		return _storePath;
	}

	public void setAutologon(boolean autologon) {
		_autologon = autologon;
	}

	public boolean isAutologon() {
		return _autologon;
	}

    public void setAppVersion(String appVersion) {
		_appVersion = appVersion;
	}

	public String getAppVersion() {
		return _appVersion;
	}

}
