/*
 * Central runtime object for a configuration-driven data application. It loads an XML
 * configuration, creates named database connections and data collections on demand, logs a user
 * on, and derives comma-separated id lists of the companies and users visible to them. It runs
 * each script in a fresh scripting context filled with included script files, and scripts call
 * back into it by name through Invoke, GetNamedItem and GetTypeInfo. It also resolves stylesheet
 * rules by visual condition and hosts a loopback socket debugger, whose thread shares volatile
 * break flags and a semaphore-guarded state with the interpreter callbacks. LoadConfigFile must
 * come before Initialize, whose include-file loading reads the configuration, and LogonUser needs
 * the collections that configuration defines.
 */
package xone.runtime.core;

import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.LittleEndianDataOutputStream;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import xone.develop.debugging.RunDebugThread;
import xone.interfaces.ExecuteItem;
import xone.interfaces.IDebugger;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.ILocale;
import xone.interfaces.IReadable;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IScriptRuntime;
import xone.interfaces.IUserCredentialValidator;
import xone.interfaces.IXoneDebuggingHost;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.IXoneObjectFactory;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.css.XoneCssParser;
import xone.runtime.css.XoneCssRule;
import xone.runtime.scripting.XoneVBSPropertyManager;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSUserFunction;
import xone.runtime.scripting.XoneVBSVariable;
import xone.runtime.scripting.XoneVbsModuleBreakpointList;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.VbsWatchEvaluation;
import xone.scripting.vbscript.XoneScriptException;
import xone.utils.DataUtils;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader, IDebugger, IXoneDebuggingHost, IDebuggingProcess, ILocale
{

	protected String m_strAppPath = "";
	protected String m_strPlatform = "rim";
	protected String m_strAppName;
	/**
	 * Named connections keyed by connection name. The main one is stored under
	 * XoneConnectionData.MAIN_CONNECTION, and many getters and setters delegate to it once it
	 * exists.
	 */
	protected Hashtable<String, XoneConnectionData> m_lstConnections;
	/**
	 * Collections already loaded from the configuration, keyed by the name passed to
	 * GetCollection. Only collections whose Load succeeded are stored, so failed names are retried
	 * on each request.
	 */
	protected Hashtable<String, XoneDataCollection> m_lstCollections;
	/**
	 * Maps a system collection name such as "Usuarios" or "Empresas" to the collection name
	 * configured in a syscoll-name node. A name with no mapping is used as it stands.
	 */
	protected Hashtable<String, String> m_lstSysCollNames;
	/**
	 * Per-collection string tables handed out by GetQualifyCache; TerminateApp is the only place
	 * that empties them.
	 */
	protected Hashtable<String, Hashtable<String, String>> m_lstQualifyCaches;
	protected XoneDataObject m_user;
	/**
	 * Comma-separated user ids built by GenerateUserIdString, or set from outside through
	 * setUserIdColl, and read by scripts as AllowedUsers.
	 */
	protected String m_strUserIdColl;
	protected XoneDataObject m_company;
	protected XoneDataObject m_currency;
	/**
	 * Company id lists filled by LoadCompanyData unless set from outside: the collection list is
	 * read by scripts as AllowedEnterprises, and the level and owner strings come from
	 * GenerateEntIdLevel and GenerateEntIdOwner.
	 */
	protected String m_strEntIdColl;
	protected String m_strEntIdLevel;
	protected String m_strEntIdOwner;
	protected String m_strEntTable;
	protected String m_strEntPk;
	/**
	 * 1 when the company collection's "stringkey" property parses as true, else 0; it is passed to
	 * ResultSet.getValue whenever company keys are read back.
	 */
	protected int m_nEntPkType;
	private String m_strSecurityType;
	/**
	 * Replication ids kept here only when InitMasterData runs before a main connection exists.
	 * CreateConnection copies them onto the main connection, and sets it replicating, when the mid
	 * is above zero.
	 */
	protected int m_nMasterMid;
	protected int m_nMasterDbid;
	private String m_strMasterLicense;
	protected String m_strGlobalContext;
	protected boolean m_bIsReplicating;
	protected boolean m_bWaitSync;
	protected String m_strDatemask;
	protected String m_strSysDatemask;
	protected XoneError m_error;
	protected boolean m_bIsTerminating;
	protected XoneScriptingContext m_currentContext;
	protected ObjectDeveloper m_objectDeveloper;
	protected StringBuilder m_strConsole;
	/**
	 * Value stack shared by PushValue and PopValue, with index 0 as the top.
	 */
	protected Vector<Object> m_lstParamStack;
	/**
	 * Macro name to replacement text, applied by PrepareSqlString; each name is used as a
	 * regular-expression pattern, not as plain text.
	 */
	Hashtable<String, String> m_lstGlobalMacros;
	/**
	 * Each of these flags is true when the matching id list was set from outside with a non-empty
	 * value; LoadCompanyData and GenerateUserIdString then leave that list alone.
	 */
	protected boolean m_bExternalUserIdColl;
	protected boolean m_bExternalEntIdColl;
	protected boolean m_bExternalEntIdLevel;
	protected boolean m_bExternalEntIdOwner;
	protected boolean m_bIsReady;
	private Object m_ui;
	protected XmlNode m_xmlConfigFile;
	/**
	 * Created lazily in GetReservedObject and reused for every later runtime-function lookup.
	 */
	protected XoneVBSRuntimeFunction m_rtFunctionSolver;
	private boolean m_bSelectiveReplication;
	private String m_strDownloadFilesURL;
	protected String m_strObjectPrefix;
	protected String m_strCollectionFilter;

	protected XmlNode m_xmlDbmsFile;

	/**
	 * Two-level cache of script type information: lower-cased class name, then lower-cased member
	 * name, then descriptor.
	 */
	protected Hashtable<String, Hashtable<String, IRuntimeTypeInfo>> m_classTypeInfoList;

	/**
	 * Per-collection property value caches and sets of undefined values; SetVisualConditions
	 * empties both maps every time the conditions are set.
	 */
	protected Hashtable<String, Hashtable<String, String>> m_lstCollPropValueCaches;
	protected Hashtable<String, Set<String>> m_lstCollPropUndefinedValues;
	/**
	 * Included scripts keyed first by lower-cased language name, then by file name. It is null
	 * until LoadIncludeFiles runs, and TerminateApp sets it back to null so the next Initialize or
	 * RunScript reloads the files.
	 */
	protected Hashtable<String, Hashtable<String, VbsScript>> m_lstIncludeFiles;
	protected int m_nDebugPort;
	private XmlNode m_xmlAppNode;
	/**
	 * Guards m_state with a single permit; ChangeState and GetDebugState wait at most one second
	 * for it and give up rather than block.
	 */
	protected Semaphore m_smState;
	/**
	 * State reported to the debugger client by GetDebugState. It starts at a value set in
	 * InitializeVariables and holds ST_READY or ST_BREAKPENDING once scripts or interpreter
	 * callbacks have changed it.
	 */
	protected int m_state;
	protected boolean m_bStopDebugging;
	/**
	 * These flags are written by the interpreter callbacks (InstructionReady,
	 * InstructionCompleted, ScopeChanged) and by the debugger thread's commands; volatile makes
	 * each side's polling loop see the other's writes.
	 */
	protected volatile boolean m_bInstructionReady;
	protected List<XoneVbsModuleBreakpointList> m_lstBreakpointLists;
	protected volatile boolean m_bBreakPending;
	protected volatile boolean m_bBreakOnNextInstruction;
	protected volatile boolean m_bBreakRequested;
	protected volatile boolean m_bInstructionCompleted;
	protected volatile boolean m_bPropagateBreak;
	protected volatile boolean m_bCodeChanged;
	/**
	 * Nesting depth of ExecuteScript calls; IsScriptExecute reports true while it is above zero.
	 */
	private AtomicInteger m_aiScriptDepth;
	protected Thread m_thrDebug;
	protected ServerSocket m_debugSocket;
	/**
	 * Variables behind the reserved names Now, Time, Date and Timer. Each is created on its first
	 * lookup and given a new value on every lookup after that.
	 */
	protected XoneVBSVariable m_now;
	protected XoneVBSVariable m_time;
	protected XoneVBSVariable m_date;
	protected XoneVBSVariable m_timer;
	private boolean m_bDebug;
	private String m_strRootPath = "";
	private String m_strAppLc = "1";
	private String m_DataBasePath;
	private XoneMessageHolder m_messages;
	/**
	 * Source of include, style and message files; when the constructor receives null it falls back
	 * to this object, whose LoadFile reads class-path resources.
	 */
	protected IXoneFileLoader m_loader;
	private Context m_context;
	private IXoneObjectFactory m_factory;

	/**
	 * Stylesheets declared without conditions. FindStylesheetByClassName searches them last, after
	 * every matching condition list.
	 */
	protected List<XoneCssParser> m_lstCssList;
	/**
	 * Stylesheets grouped by the exact text of their conditions attribute, matched against the
	 * colon-separated visual conditions and their shorter prefixes.
	 */
	protected Hashtable<String, List<XoneCssParser>> m_lstConditionCssList;
	/**
	 * Active visual conditions as colon-separated parts. Once a fixed part is set, every non-fixed
	 * value is appended after it.
	 */
	protected String m_strVisualConditions;
	protected String m_strFixedVisualCondition;

	protected boolean m_bHasStylesheets;

	/**
	 * Values of m_state published to the debugger through GetDebugState: 0 while running normally,
	 * 1 while a break is pending.
	 */
	protected final static int ST_READY = 0;
	protected final static int ST_BREAKPENDING = ST_READY + 1;

	// Flags para usar en V2S:
	public static int V2S_DATEONLY = 1;
	/**
	 * Flags combine bitwise. V2S_DATEONLY takes precedence over V2S_TIME59, because
	 * VariantToString tests the date-only and midnight bits first.
	 */
	public static int V2S_TIME00 = 2;
	public static int V2S_TIME59 = 4;

	/**
	 * Builds an application with empty state and default values; nothing is read or connected
	 * until LoadConfigFile and Initialize run.
	 */
	public XoneApplication(IXoneFileLoader FileLoader, Context context, IXoneObjectFactory Factory)
	{
		m_loader = FileLoader;
		if (FileLoader == null)
		{
			m_loader = this;
		}
		m_context = context;
		m_factory = Factory;
		InitializeVariables();

	}

	/**
	 * Creates every map, list and helper the rest of the class dereferences without null checks,
	 * and fixes the debug port, the initial debug state and the default message language.
	 */
	private void InitializeVariables()
	{

		m_strAppName = "XOne Blackberry  Application";
		m_lstConnections = new Hashtable<String, XoneConnectionData>();
		m_lstCollections = new Hashtable<String, XoneDataCollection>();
		m_lstSysCollNames = new Hashtable<String, String>();
		m_lstQualifyCaches = new Hashtable<String, Hashtable<String, String>>();
		m_objectDeveloper = new ObjectDeveloper();
		m_strConsole = new StringBuilder();
		m_lstParamStack = new Vector<Object>();
		m_error = new XoneError(this);
		m_classTypeInfoList = new Hashtable<String, Hashtable<String, IRuntimeTypeInfo>>();
		m_lstCollPropValueCaches = new Hashtable<String, Hashtable<String, String>>();
		m_lstGlobalMacros = new Hashtable<String, String>();
		m_nDebugPort = 7797;
		m_smState = new Semaphore(1);
		m_state = 4;
		m_lstBreakpointLists = new ArrayList<XoneVbsModuleBreakpointList>();
		m_aiScriptDepth = new AtomicInteger(0);
		m_messages = new XoneMessageHolder("EN");
		m_lstCssList = new ArrayList<XoneCssParser>();
		m_lstCollPropUndefinedValues = new Hashtable<String, Set<String>>();
		m_lstConditionCssList = new Hashtable<String, List<XoneCssParser>>();
		m_strVisualConditions = "";
		m_strFixedVisualCondition = "";
		m_strSysDatemask = XoneDataObject.XONE_DATE_MASK_US;	// the order StringUtils.ParseDateString reads

	}

	/**
	 * Sets m_state under the semaphore. It returns false, leaving the state unchanged, when the
	 * permit is not obtained within one second or the wait is interrupted.
	 */
	private boolean ChangeState(int Value)
	{
		boolean bRet = false;

		boolean bSem = false;

		try
		{
			bSem = m_smState.tryAcquire(1, TimeUnit.SECONDS);
			if (bSem)
			{
				m_state = Value;
				m_smState.release();
				bRet = true;
			}
		}
		catch (InterruptedException e)
		{
			if (bSem)
				m_smState.release();
		}

		return bRet;
	}

	/**
	 * A fixed call replaces both the fixed and the active conditions; a later non-fixed call
	 * appends its value after the fixed part. Example: fixed "tablet" and then non-fixed "dark"
	 * gives "tablet:dark", while a non-fixed empty value gives "tablet:". Null is treated as
	 * empty.
	 */
	public void SetVisualConditions(String Value, boolean IsFixed)
	{
		String strValue = Value;
		if (StringUtils.IsEmptyString(strValue))
		{
			strValue = "";
		}

		if (IsFixed)
		{
			m_strVisualConditions = strValue;
			m_strFixedVisualCondition = strValue;
		}
		else
		{
			m_strVisualConditions = StringUtils.IsEmptyString(m_strFixedVisualCondition) ? strValue : m_strFixedVisualCondition + ":" + strValue;
		}

		// The cached property values are emptied on every call, so later reads of collection
		// properties start from empty caches under the new conditions.
		m_lstCollPropValueCaches.clear();
		m_lstCollPropUndefinedValues.clear();

	}

	public String getLanguage()
	{
		return m_messages.getLanguage();
	}

	/**
	 * A different language replaces the message holder with a new, empty one; the same language
	 * keeps the holder and everything already loaded into it.
	 */
	public void setLanguage(String value)
	{
		if (!m_messages.getLanguage().equals(value))
		{
			m_messages = new XoneMessageHolder(value);
		}
	}

	public boolean getIsReplicating()
	{
		return m_bIsReplicating;
	}

	/**
	 * The flag is also pushed to the main connection when it exists; without one, CreateConnection
	 * reads the stored flag when the main connection is built.
	 */
	public void setIsReplicating(boolean value)
	{
		m_bIsReplicating = value;
		XoneConnectionData cd = GetConnection();
		if (cd != null)
			cd.setIsReplicating(m_bIsReplicating);
	}

	public String getDatemask()
	{
		return m_strDatemask;
	}

	public void setDatemask(String value)
	{
		m_strDatemask = value;
	}

	public String getConsoleOutput()
	{
		return m_strConsole.toString();
	}

	public void setConsoleOutput(String value)
	{
		m_strConsole = new StringBuilder();
		if (!StringUtils.IsEmptyString(value))
			m_strConsole.append(value);
	}

	public String getPlatform()
	{
		return "android";
	}

	public Object getUserInterface()
	{
		return m_ui;
	}

	/**
	 * Null is accepted and clears the UI object; the next Initialize then installs a default
	 * XoneUserInterface. Any non-null value must implement IRuntimeObject, because DoMessageBox
	 * casts it to that interface.
	 */
	public void setUserInterface(Object value) throws XoneGenericException
	{
		if (value != null && !(value instanceof IRuntimeObject))
		{
			throw new XoneGenericException(-1, "Error de ejecución. El objeto de manejo de UI debe ser un IRuntimeObject.");
		}
		else
		{
			m_ui = value;
		}
	}

	public boolean getSelectiveReplication()
	{
		return m_bSelectiveReplication;
	}

	public void setSelectiveReplication(boolean value)
	{
		m_bSelectiveReplication = value;
	}
	
	public String getDownloadFileURL()
	{
		return m_strDownloadFilesURL;
	}

	/**
	 * Reads from the main connection when one exists. The field only holds a prefix set before
	 * that connection was created, and Initialize copies it onto the new connection.
	 */
	public String getObjectPrefix()
	{
		XoneConnectionData c = GetConnection();
		if (c == null)
		{
			return m_strObjectPrefix;
		}
		else
		{
			return c.getPrefix();
		}
	}

	public void setObjectPrefix(String value)
	{
		XoneConnectionData c = GetConnection();
		if (c == null)
		{
			m_strObjectPrefix = value;
		}
		else
		{
			c.setPrefix(value);
		}
	}

	public XmlNode getConfigFile()
	{
		return m_xmlConfigFile;
	}

	public XmlNode getAppNode()
	{
		return m_xmlAppNode;
	}

	public XoneDataObject getCurrentCompany()
	{
		return m_company;
	}

	public String getIdColl()
	{
		return m_strEntIdColl;
	}

	/**
	 * A non-empty value marks the list as set from outside, so LoadCompanyData keeps it; an empty
	 * value lets the next company load regenerate it.
	 */
	public void setIdColl(String value)
	{
		m_strEntIdColl = value;
		m_bExternalEntIdColl = !StringUtils.IsEmptyString(m_strEntIdColl);
	}

	public String getSysDatemask()
	{
		return m_strSysDatemask;
	}

	public XoneError getError()
	{
		return m_error;
	}

	public String getSecurityType()
	{
		return m_strSecurityType;
	}

	public void setSecurityType(String value)
	{
		m_strSecurityType = value;
	}

	public XoneScriptingContext getCurrentContext()
	{
		return m_currentContext;
	}

	public XoneConnectionData GetConnection()
	{
		return GetConnection(XoneConnectionData.MAIN_CONNECTION);
	}

	/**
	 * An empty or null name means the main connection; an unknown name gives null rather than an
	 * error.
	 */
	public XoneConnectionData GetConnection(String ConnectionName)
	{
		String strName = ConnectionName;
		if (StringUtils.IsEmptyString(ConnectionName))
		{
			strName = XoneConnectionData.MAIN_CONNECTION;
		}

		return !m_lstConnections.containsKey(strName) ? null : m_lstConnections.get(strName);
	}

	public boolean IniciarApp(String ConnString) throws Exception
	{
		return Initialize(ConnString);

	}

	public boolean Initialize() throws Exception
	{
		return Initialize(null);
	}

	public boolean Initialize(String ConnString) throws Exception
	{
		boolean b_res = true;

		// A default UI object is installed only when none was set beforehand.
		if (m_ui == null)
		{
			m_ui = new XoneUserInterface(this);
		}

		// Without a main connection from the configuration, one is created here with the given
		// connection string and any stored prefix. An existing main connection only takes the
		// string when it has none of its own.
		XoneConnectionData mainConn = GetConnection();
		if (mainConn == null)
		{
			mainConn = CreateConnection((XmlNode) null);
			if (mainConn == null)
			{
				throw new XoneGenericException(-9000, m_messages.GetMessage("SYS_MSG_APP_CANNOTCREATEMAINCONN", "Cannot create main connection. Possible cause: memory error."));
			}
			mainConn.setConnString(ConnString);
			if (!StringUtils.IsEmptyString(m_strObjectPrefix))
				mainConn.setPrefix(m_strObjectPrefix);
			AddConnection(mainConn);
		}
		else if (StringUtils.IsEmptyString(mainConn.getConnString()))
		{
			mainConn.setConnString(ConnString);
		}

		// Opening a connection checks the connection string at start-up; a null result throws
		// -9001 with the string in the message.
		Connection conn = mainConn.GetNewConnection(10, true);
		if (conn == null)
		{
			String s = m_messages.GetMessage("SYS_MSG_APP_OPENCONNERROR", "Cannot open connection. ConnString='{0}'");
			s = s.replace("{0}", mainConn.getConnString());
			throw new XoneGenericException(-9001, s);
		}

		// Include files are loaded only once. A parse failure makes Initialize return false and
		// leaves m_bIsReady unset.
		if (m_lstIncludeFiles == null)
		{
			if (!LoadIncludeFiles())
			{
				b_res = false;
			}
		}

		if (b_res)
		{
			m_bIsReady = true;
		}

		return b_res;
	}

	/**
	 * Returns the cached collection or loads it from the configuration on first use. A name that
	 * is not configured, or whose Load fails, gives null, and because nulls are not stored it is
	 * looked up again on the next call.
	 */
	public XoneDataCollection GetCollection(String CollName) throws Exception
	{
		return m_lstCollections.containsKey(CollName) ? m_lstCollections.get(CollName) : LoadCollection(CollName);
	}

	/**
	 * Text is kept in the console buffer, which scripts read back as ConsoleOutput, and is also
	 * echoed to standard output.
	 */
	public void WriteConsoleString(String Value)
	{
		m_strConsole.append(Value);
		System.out.print(Value);
	}

	/**
	 * Pops from index 0, the most recent push, and gives null on an empty stack rather than
	 * throwing. Example: PushValue(1) and then PushValue(2), followed by two pops, returns 2 and
	 * then 1.
	 */
	public Object PopValue() throws XoneGenericException
	{
		Object o;

		if (m_lstParamStack.isEmpty())
		{
			o = null;
		}
		else
		{
			o = m_lstParamStack.elementAt(0);
			m_lstParamStack.removeElementAt(0);
		}

		return o;
	}

	public void PushValue(Object Value)
	{
		m_lstParamStack.insertElementAt(Value, 0);
	}

	public String VariantToString(Object Value)
	{
		return VariantToString(Value, 0);
	}

	public String VariantToString(Object Value, int Flags)
	{
		Object vTmp = Value;
		String str2;

		boolean bStrip = false;
		// Flags only act on Date values; any other value, or a flag value of 0, goes straight to
		// DevelopObjectValue unchanged.
		if (Value instanceof Date && Flags != 0)
		{
			Calendar dt = ObjUtils.SafeToDate(Value);

			// V2S_DATEONLY or V2S_TIME00 set the time to midnight, and V2S_DATEONLY also marks the
			// result for stripping. Example: flags 5 (DATEONLY plus TIME59) take this branch, so
			// the date prints without a time rather than at 23:59:59.
			if ((Flags & (V2S_DATEONLY | V2S_TIME00)) != 0)
			{
				dt.set(Calendar.HOUR_OF_DAY, 0);
				dt.set(Calendar.MINUTE, 0);
				dt.set(Calendar.SECOND, 0);
				if ((Flags & V2S_DATEONLY) != 0)
				{
					bStrip = true;

				}
			}
			else if ((Flags & V2S_TIME59) != 0)
			{
				dt.set(Calendar.HOUR_OF_DAY, 23);
				dt.set(Calendar.MINUTE, 59);
				dt.set(Calendar.SECOND, 59);
			}

			vTmp = dt;
		}

		str2 = DevelopObjectValue(vTmp);

		// The strip is a plain text replace, so it only removes the time when the developed text
		// writes midnight as " 00:00:00".
		if (bStrip)
		{
			str2 = str2.replace(" 00:00:00", "");
		}
		return str2;
	}

	public boolean SetGlobalNotifierValue(String PropName, Object PropValue)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Records the error without throwing. RunScript turns a non-zero number left after a script
	 * into a XoneFailException carrying this code and text.
	 */
	public void FailWithMessage(int Code, String Message)
	{
		m_error.setNumber(Code);
		m_error.setDescription(Message);
	}

	public void ShowNotifier()
	{
		throw new UnsupportedOperationException();

	}

	public void HideNotifier()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks up the company collection through the system-name map. It throws -1004 when that
	 * collection is absent and -1005 when the key has no row; otherwise LoadCompanyData rebuilds
	 * the company id lists.
	 */
	public boolean LoadEnterprise(String Key) throws Exception
	{
		XoneDataCollection coll = GetSysCollection("Empresas");

		if (coll == null)
		{
			throw new XoneGenericException(-1004, m_messages.GetMessage("SYS_MSG_APP_NOCOMPANYCOLL", "CXoneApplication::LoadEnterprise failed. Cannot load company collection."));
		}

		XoneDataObject ent = coll.get(Key);
		if (ent == null)
		{
			String s = m_messages.GetMessage("SYS_MSG_APP_NOCOMPANY", "CXoneApplication::LoadEnterprise ha fallado. No se encuentra la empresa con clave '{0}'").replace("{0}", Key);
			throw new XoneGenericException(-1005, s);
		}
		return LoadCompanyData(ent);

	}

	public void TerminateApp() throws Exception
	{
		try
		{
			// m_bIsTerminating stays true after a successful terminate; only the failure path
			// resets it.
			m_bIsTerminating = true;
			m_company = null;
			Enumeration<String> enm = m_lstConnections.keys();
			while (enm.hasMoreElements())
			{
				XoneConnectionData cd = m_lstConnections.get(enm.nextElement());
				// Each connection is terminated before the maps are cleared. An exception from one
				// connection stops the loop and goes to the catch below, with the maps left as
				// they were.
				cd.Terminate();
			}

			m_lstConnections.clear();
			m_lstCollections.clear();
			m_lstParamStack.removeAllElements();
			m_lstQualifyCaches.clear();
			m_lstSysCollNames.clear();

			// Setting the include map to null makes the next Initialize or RunScript load the
			// include files again.
			if (m_lstIncludeFiles != null)
			{
				m_lstIncludeFiles.clear();
				m_lstIncludeFiles = null;
			}
			m_xmlConfigFile = null;
			m_bIsReady = false;
		}
		catch (Exception e)
		{
			m_bIsReady = false;
			m_bIsTerminating = false;
			throw (e);
		}
	}

	public boolean InitMasterData(InputStream IniFile)
	{
		boolean b_ret = false;
		IniFileHandler ifh = new IniFileHandler();

		try
		{
			// A stream the ini handler cannot read gives false; an IOException is printed and also
			// gives false.
			if (!ifh.LoadFile(IniFile))
			{
				return false;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

		String strLicense = ifh.getValue("License");

		// Only a 24-character License enables replication. Characters 18 to 21 are parsed as the
		// mid and 22 to 23 as the dbid; any other license leaves the method returning false.
		if (!StringUtils.IsEmptyString(strLicense) && strLicense.length() == 24)
		{
			try
			{
				m_strDownloadFilesURL = ifh.getValue("FileDownloadURL");
				m_DataBasePath = ifh.getValue("ConnString");

				// Without ConnString the database path defaults to bd/gestiond.db; otherwise
				// backslashes are turned into forward slashes.
				if (TextUtils.isEmpty(m_DataBasePath))
				{
					m_DataBasePath = "bd/gestiond.db";
				}
				else
				{
					m_DataBasePath = m_DataBasePath.replace("\\", "/");
				}

			}
			catch (Exception e)
			{
				// A failure while reading these optional keys only drops the download URL; the
				// license and replication ids are still applied below.
				m_strDownloadFilesURL = null;
			}

			m_strMasterLicense = strLicense;
			int nMid = NumberUtils.SafeToInt(strLicense.substring(18, 22));
			int nDbId = NumberUtils.SafeToInt(strLicense.substring(22, 24));
			b_ret = InitMasterData(true, nMid, nDbId);
		}

		return b_ret;
	}

	/**
	 * Always returns true. With Replicate set, the ids go to the main connection when it exists,
	 * or wait in fields for CreateConnection otherwise; with Replicate false only the flag is
	 * stored.
	 */
	public boolean InitMasterData(boolean Replicate, int Mid, int Dbid)
	{
		m_bIsReplicating = Replicate;
		if (Replicate)
		{
			XoneConnectionData cn = GetConnection();
			if (cn == null)
			{
				m_nMasterMid = Mid;
				m_nMasterDbid = Dbid;
			}
			else
			{
				cn.setMID(Mid);
				cn.setDBID(Dbid);
				cn.setIsReplicating(true);
			}
		}

		return true;
	}

	public String EncryptString(String Source, int Flags)
	{
		if (StringUtils.IsEmptyString(Source))
		{
			return Source;
		}
		return Source;
	}

	public String DecryptString(String Source, int Flags)
	{
		if (StringUtils.IsEmptyString(Source))
		{
			return Source;
		}
		return Source;

	}

	/**
	 * Deserializes the configuration, makes its root the active configuration and reads the app
	 * node. When LoadAppNode returns false the result is null, even though m_xmlConfigFile already
	 * points at the new root. Exceptions are passed on to the caller.
	 */
	public XmlDocument LoadConfigFile(String executionPath, InputStream Source, boolean useTranslation) throws Exception
	{
		XmlDocument doc;
		boolean z = true;
		try
		{
			doc = new XmlDocument();
			doc.Deserialize(m_context, executionPath, Source, useTranslation);
			m_xmlConfigFile = doc.getRootNode();
			z = LoadAppNode();
		}
		catch (Exception e)
		{
			throw e;
		}
		if (!z)
		{
			doc = null;
		}

		return doc;
	}

	/**
	 * Like LoadConfigFile, but reads a Java-serialized XmlDocument. Every failure, including an
	 * app node that cannot be loaded, is printed and reported as null instead of thrown.
	 */
	public XmlDocument LoadConfigSerFile(InputStream Source)
	{
		XmlDocument document = null;

		try
		{
			ObjectInputStream input = new ObjectInputStream(Source);
			document = (XmlDocument) input.readObject();

			m_xmlConfigFile = document.getRootNode();
			if (!LoadAppNode())
			{
				document = null;
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
			System.out.println(e.getMessage());
			document = null;
		}

		return document;
	}

	/**
	 * Adds a connection described by a configuration node; AddConnection replaces any connection
	 * that has the same name.
	 */
	public boolean LoadConnection(XmlNode Data)
	{
		XoneConnectionData cn = CreateConnection(Data);

		return cn == null ? false : AddConnection(cn);

	}

	/**
	 * Parses the DBMS description file into m_xmlDbmsFile for GetDbmsNode. Errors are printed and
	 * reported as false; the previous DBMS root is kept on failure.
	 */
	public boolean LoadDbmsFile(String executionPath, InputStream Source, boolean useTranslation)
	{
		boolean b = false;
		try
		{
			LittleEndianDataInputStream s = new LittleEndianDataInputStream(Source);

			XmlDocument doc = new XmlDocument();
			doc.Deserialize(m_context, executionPath, s, useTranslation);

			m_xmlDbmsFile = doc.getRootNode();

			s.close();
			b = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return b;
	}

	public boolean LogonUser(String UserName, String Password, String errorMessage) throws Exception
	{
		boolean z = false;

		// A missing user collection or an unknown login throws, using errorMessage as the fallback
		// text for the message lookup; a wrong password returns false without throwing.
		XoneDataCollection usercol = GetSysCollection("Usuarios");
		if (usercol == null)
			throw new Exception(m_messages.GetMessage("SYS_MSG_APP_LOGONNOUSERCOLL", errorMessage));

		XoneDataObject objuser = usercol.get("LOGIN", UserName);
		if (objuser == null)
		{
			String s = m_messages.GetMessage("SYS_MSG_APP_LOGONUSERNOTFOUND", errorMessage).replace("{0}", UserName);
			throw new Exception(s);
		}

		// A user object that validates its own credentials decides on its own. Otherwise the plain
		// PWD field is compared, and an empty Password matches only an empty stored PWD.
		IUserCredentialValidator validator = null;
		if (objuser instanceof IUserCredentialValidator)
			validator = (IUserCredentialValidator) objuser;

		if (validator != null)
		{
			Object objparams[] = { Password };

			if (!validator.ValidateUserCredentials(objparams))
				return z;
		}
		else
		{
			String strUserPwd = (String) objuser.get("PWD");
			if (StringUtils.IsEmptyString(Password))
			{
				if (!StringUtils.IsEmptyString(strUserPwd))
					return z;
			}
			else if (!Password.equals(strUserPwd))
			{
				return z;
			}
		}

		
		// The user is stored before the company loads, so LoadCompanyData can write the user id
		// into the company's MAP_IDCURRENTUSER property.
		m_user = objuser;

		// A user without an IDEMPRESA company logs on with no company; otherwise the result is
		// whatever LoadCompanyData returns.
		XoneDataObject objcomp = objuser.ObjectItem("IDEMPRESA");

		z = objcomp == null ? true : LoadCompanyData(objcomp);

		return z;
	}

	public boolean RunScript(String ScriptName, String LanguageName, String ScriptText, ScriptContext Context) throws Exception
	{
		String strText = "";

		boolean bRet = false;
		XoneScriptingContext ctx;
		try
		{
			// The lower-cased language name selects the include scripts, matching the lower-cased
			// keys that LoadIncludeFile stores.
			strText = LanguageName.toLowerCase();

			// Short-circuit: include files load only when not yet loaded. If that load fails, the
			// script is skipped and false is returned.
			if (m_lstIncludeFiles != null || LoadIncludeFiles())
			{

				// Each run gets a fresh context, and the previous one is saved so that nested
				// RunScript calls give their caller's context back.
				ctx = m_currentContext;

				m_currentContext = new XoneScriptingContext(this);

				if (m_lstIncludeFiles.containsKey(strText))
				{

					Hashtable<String, VbsScript> scriptMap = m_lstIncludeFiles.get(strText);

					Enumeration<String> e = scriptMap.keys();
					while (e.hasMoreElements())
					{

						strText = e.nextElement();

						VbsScript script = scriptMap.get(strText);
						m_currentContext.AddIncludedScript(script);
					}
				}

				// Local includes from the ScriptContext are added after the language-wide ones.
				for (int i = 0; i < Context.getLocalIncludes().size(); i++)
				{
					VbsScript incscrp = Context.getLocalIncludes().elementAt(i);
					m_currentContext.AddIncludedScript(incscrp);
				}
				try
				{

					// The error is cleared before the run, so a non-zero number afterwards can
					// only have been set during this script, for instance by FailWithMessage.
					ClearError();

					// Globals visible to the script: the application itself, This, ThisDataColl
					// and User, the logged-on user or null.
					AddGlobalItem(this);

					AddGlobalItem("This", Context.getObjectHost());
					AddGlobalItem("ThisDataColl", Context.getCollectionHost());
					AddGlobalItem("User", this.m_user);

					ExecuteScript(ScriptName, ScriptText);

					// The context is restored before the error check, so a XoneFailException still
					// leaves the caller's context in place.
					m_currentContext = ctx;

					if (m_error.getNumber() != 0)
					{
						throw (new XoneFailException(m_error.getNumber(), m_error.getDescription()));
					}

					bRet = true;
				}
				catch (Exception e)
				{
					m_currentContext = ctx;
					throw e;
				}
			}
		}

		catch (Exception e)
		{
			// Every failure is written to the console buffer with the method name and message,
			// then passed on unchanged.
			StringBuilder sb = new StringBuilder(m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::RunScript"));
			sb.append(e.getMessage()).append("\r\n");
			WriteConsoleString(sb.toString());
			throw e;
		}

		return bRet;
	}

	private boolean ExecuteScript(String ScriptName, String ScriptText) throws Exception
	{
		boolean bRet = false;
		int state = m_state;

		// A break requested before the run becomes a break on the first instruction, and the
		// pending flag is cleared for that.
		if (m_bBreakRequested)
		{
			m_bBreakOnNextInstruction = true;
			m_bBreakPending = false;
		}
		ChangeState(m_bBreakOnNextInstruction ? ST_BREAKPENDING : ST_READY);

		// The scope's current script is saved and put back on every path, so the debugger and
		// outer runs see the caller's script again afterwards.
		VbsScript oldScript = getCurrentScope().getCurrentScript();
		boolean bDepthReleased = false;

		try
		{
			// The depth counter drives IsScriptExecute. bDepthReleased keeps the outer catch from
			// decrementing a second time after the inner catch already did.
			m_aiScriptDepth.incrementAndGet();
			// A script that does not parse is not executed, and the method returns false.
			if (m_currentContext.ParseScript(ScriptName, ScriptText))
			{
				try
				{
					getCurrentScope().setCurrentScript(m_currentContext.getCurrentScript());

					m_currentContext.getCurrentScript().Execute(this);
				}
				catch (Exception e)
				{
					ChangeState(state);
					getCurrentScope().setCurrentScript(oldScript);
					ChangeState(state);
					m_aiScriptDepth.decrementAndGet();
					bDepthReleased = true;
					throw e;
				}

				ChangeState(state);
				getCurrentScope().setCurrentScript(oldScript);

				m_aiScriptDepth.decrementAndGet();

				// When no break is pending, a break requested during the run is turned into a
				// break on the next instruction executed.
				if (m_state != ST_BREAKPENDING)
				{
					if (m_bBreakRequested)
					{
						m_bBreakOnNextInstruction = true;
						m_bBreakRequested = false;
					}
				}

				bRet = true;
			}
			else
			{
				m_aiScriptDepth.decrementAndGet();
			}

		}
		catch (Exception e)
		{
			ChangeState(state);
			getCurrentScope().setCurrentScript(oldScript);
			ChangeState(state);
			if (!bDepthReleased)
				m_aiScriptDepth.decrementAndGet();
			throw e;
		}

		return bRet;
	}

	public void AddGlobalItem(IRuntimeObject Item)
	{
		m_currentContext.getGlobalScope().SetNamedItem(Item);
	}

	private void AddGlobalItem(String ItemName, IRuntimeObject Item)
	{
		m_currentContext.getGlobalScope().SetNamedItem(ItemName, Item);
	}

	/**
	 * Setting the same name again replaces its value.
	 */
	public void setGlobalMacro(String MacroName, String MacroValue)
	{
		if (m_lstGlobalMacros == null)
		{
			m_lstGlobalMacros = new Hashtable<String, String>();
		}

		m_lstGlobalMacros.put(MacroName, MacroValue);
	}

	public String GetGlobalMacro(String MacroName)
	{
		return m_lstGlobalMacros != null && m_lstGlobalMacros.containsKey(MacroName) ? m_lstGlobalMacros.get(MacroName) : null;
	}

	/**
	 * Macros are only applied when the sentence contains "##". Each name is used as a regex
	 * pattern and its value inserted literally. Example: a macro ##TABLE## with value ORDERS turns
	 * "SELECT * FROM ##TABLE##" into "SELECT * FROM ORDERS". Replacements run in the table's
	 * enumeration order.
	 */
	String PrepareSqlString(String Sentence)
	{
		if (Sentence.contains("##"))
		{
			Enumeration<String> enm = m_lstGlobalMacros.keys();
			String strTmp = Sentence;
			while (enm.hasMoreElements())
			{
				String strName = enm.nextElement();
				String strValue = m_lstGlobalMacros.get(strName);
				strTmp = strTmp.replaceAll(strName, Matcher.quoteReplacement(strValue));
			}
			return strTmp;
		}
		return Sentence;
	}

	public void ClearError()
	{
		m_error.Clear();
	}

	/**
	 * Resolves a system collection name through the syscoll-name map, then gets or loads that
	 * collection as usual.
	 */
	public XoneDataCollection GetSysCollection(String CollName) throws Exception
	{
		String strName = GetSysCollName(CollName);
		return GetCollection(strName);

	}

	/**
	 * Runs the onlogon action of each configured collection that declares one, in configuration
	 * order. A collection that cannot be loaded is skipped; a failing action throws -9111 and
	 * stops the remaining ones.
	 */
	public void OnLogon() throws Exception
	{
		XmlNode collProps = m_xmlConfigFile.SelectSingleNode("collprops");

		if (collProps != null)
		{
			XmlNodeList collNodes = collProps.SelectNodes("coll");

			for (int i = 0; i < collNodes.count(); i++)
			{

				XmlNode collNode = collNodes.get(i);
				XmlNode xnode = collNode.SelectSingleNode("onlogon");

				if (xnode != null)
				{

					String strColl = XmlUtils.GetNodeAttr(collNode, "name");

					XoneDataCollection coll = GetCollection(strColl);

					if (coll != null)
					{

						if (!coll.ExecuteCollAction("onlogon"))
						{
							StringBuilder sb = new StringBuilder(m_messages.GetMessage("SYS_MSG_APP_ONLOGONFAILED", "CXoneApplication::OnLogon failed. Execution failed for an action in collection '{0}'").replace(
									"{0}", strColl));
							throw new XoneGenericException(-9111, sb.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the allowed-user list for UserId, unless a list was set from outside.
	 */
	public void GenerateUserIdString(long UserId) throws Exception
	{
		if (!m_bExternalUserIdColl)
		{
			m_strUserIdColl = GenerateUserIdString(null, UserId);
		}
	}

	public String GenerateUserIdString(String Prefix, long UserId) throws Exception
	{
		String str = null;
		String strRet = "";
		String strCmd;
		boolean bIsAdmin = false;
		boolean bParent = true;

		XoneDataCollection users = GetSysCollection("Usuarios");
		// The top-level call, with no prefix, starts the list with the user's own id. It returns
		// that id alone when there is no user collection or, for non-admins, no IDPADRE column.
		if (StringUtils.IsEmptyString(Prefix))
		{
			strRet = String.format("%d", UserId);
			str = strRet;
			if (users == null)
			{
				return strRet;
			}
			else if (!users.FieldExists("IDPADRE"))
			{
				bParent = false;
			}
		}

		if (users != null)
		{
			str = String.format("%d", UserId);
			XoneDataObject user = users.get(str);
			if (user != null)
			{
				// A user counts as admin when all low eight bits of DERECHOS are set, or when
				// %LEVEL3 has a non-zero value.
				long l = NumberUtils.SafeToLong(user.GetRawPropertyValue("DERECHOS"));
				if ((l & 0xFF) == 0xFF)
				{
					bIsAdmin = true;
				}

				if (!bIsAdmin)
				{
					if (NumberUtils.SafeToLong(user.GetPropertyValue("%LEVEL3")) != 0)
					{
						bIsAdmin = true;
					}
				}
			}
		}

		// Admins get every other user id in one query; other users get their direct children, each
		// expanded recursively through IDPADRE. The admin test runs again inside every recursive
		// call.
		if (bIsAdmin)
		{
			strCmd = "SELECT " + users.getIdFieldName() + " FROM " + users.getFixedObjectName() + " WHERE ID <>" + UserId;
		}
		else if (!bParent)
		{
			// SoloUsuario
			return strRet;
		}
		else
		{
			strCmd = "SELECT " + users.getIdFieldName() + " FROM " + users.getFixedObjectName() + " WHERE IDPADRE=" + UserId;
		}

		ResultSet rs = null;
		try
		{
			rs = users.getConnection().CreateRecordset(strCmd);
			if (rs == null)
			{
				String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
				sb = sb.replace("{0}", "CXoneApplication::GenerateUserIdString");
				throw new XoneGenericException(-18181, sb);
			}

			// Example for non-admin user 5 with children 7 and 9, where 7 has child 11: the call
			// for 7 returns "5,7,11", and the call for 9 then returns "5,7,11,9", the final list.
			while (rs.next())
			{
				long l = rs.getInt(users.getIdFieldName());
				strCmd = String.format("%d", l);

				if (!bIsAdmin)
				{
					str = GenerateUserIdString(str, l);
				}
				else
				{
					if (!StringUtils.IsEmptyString(str))
					{
						str += ",";
					}
					str += strCmd;
				}
			}

			rs.close();
			rs = null;

			// The caller's prefix and this level's ids are joined with a comma, which is left out
			// when either side is empty.
			if (!StringUtils.IsEmptyString(Prefix) && !StringUtils.IsEmptyString(str))
			{
				Prefix += ",";
			}

			String s = Prefix == null ? "" : Prefix;
			strRet = s + str;

		}
		catch (XoneGenericException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
			sb = sb.replace("{0}", "CXoneApplication::GenerateUserIdString");
			sb = sb.concat(String.valueOf(e.getMessage()));

			throw new XoneGenericException(-10111, sb);
		}
		finally
		{
			// Closes the result set only when an exception left it open; the normal path sets it
			// to null after closing it.
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e1)
				{
				}
			}
		}

		return strRet;
	}

	public String GetClassName(String ProgId)
	{
		String s;

		if (StringUtils.IsEmptyString(ProgId))
		{
			s = "XoneDataObject";
		}
		else
		{
			String strClassName = XoneProgIdToClassNameXlator.ProgIdToClassName(ProgId);
			s = CheckClassName(strClassName);
		}

		return s;
	}

	public String CheckClassName(String ClassName)
	{
		// Only with security type "strong", in any case, is XoneUser swapped for XoneStrongUser;
		// every other name passes through unchanged.
		if (StringUtils.IsEmptyString(m_strSecurityType) || !m_strSecurityType.equalsIgnoreCase("strong") || !ClassName.equals("XoneUser"))
		{
			return ClassName;
		}
		else
		{
			return "XoneStrongUser";
		}
	}

	protected boolean LoadCompanyData(XoneDataObject Company) throws Exception
	{

		try
		{
			// Lists not set from outside are cleared first, so a failure below leaves them null
			// rather than holding the previous company's values.
			if (!m_bExternalEntIdColl)
			{
				m_strEntIdColl = null;
			}

			if (!m_bExternalEntIdLevel)
			{
				m_strEntIdLevel = null;
			}

			if (!m_bExternalEntIdOwner)
			{
				m_strEntIdOwner = null;
			}

			m_company = Company;
			if (Company != null)
			{
				m_strEntTable = Company.getObjectName();
				m_strEntPk = Company.getIdFieldName();
				// The key type chosen here decides how company keys are read back in
				// GenerateEntIdLevel.
				m_nEntPkType = StringUtils.ParseBoolValue(Company.getOwnerCollection().CollPropertyValue("stringkey"), false) ? 1 : 0;

				// Each list is generated from the company's id string, fetched with the true flag;
				// lists set from outside are kept as they are.
				if (!m_bExternalEntIdColl)
					m_strEntIdColl = GenerateEntIdColl(m_company.GetObjectIdString(true));

				if (!m_bExternalEntIdLevel)
					m_strEntIdLevel = GenerateEntIdLevel(m_company.GetObjectIdString(true));

				if (!m_bExternalEntIdOwner)
					m_strEntIdOwner = GenerateEntIdOwner();
			}
			m_company = Company;
			m_currency = m_company.ObjectItem("IDMONEDA");

			// With a logged-on user, the user's id is written into the company's MAP_IDCURRENTUSER
			// property.
			if (m_user != null)
				m_company.put("MAP_IDCURRENTUSER", m_user.getId());
		}
		catch (Exception e)
		{

			throw e;
		}

		return true;
	}

	/**
	 * A company whose IDPADRE is 0 owns itself; otherwise its parent's id, formatted as a number,
	 * is the owner. Without a company the result is an empty string.
	 */
	private String GenerateEntIdOwner() throws Exception
	{
		String s;

		if (m_company == null)
		{
			s = "";
		}
		else
		{
			long n = m_company.GetLong("IDPADRE");
			s = n == 0 ? m_company.GetObjectIdString() : String.format("%d", n);
		}

		return s;
	}

	private String GenerateEntIdLevel(String SourceId) throws Exception
	{
		ResultSet rs = null;

		if (m_company != null && m_company.FieldExists("IDPADRE"))
		{
			Object vl = m_company.GetRawPropertyValue("IDPADRE");
			if (vl != null)
			{
				String str2;
				char ch;
				// The developed IDPADRE text decides whether the company is at the top. A value
				// starting with a quote is empty when it is just the two quote characters, and any
				// other value is empty when it is 0; either case returns SourceId alone.
				str2 = m_company.DevelopObjectValue(vl);
				if (!StringUtils.IsEmptyString(str2))
				{
					ch = str2.charAt(0);
					if (ch != '\'' ? NumberUtils.SafeToLong(vl) == 0 : str2.length() == 2)
					{
						return SourceId;
					}
				}
				else
				{
					return SourceId;
				}

				// Siblings, meaning other companies with the same parent, are appended after
				// SourceId. The ##PREF## token is left for the connection's PrepareSqlString to
				// handle.
				String strCmd = "SELECT " + m_strEntPk + " FROM ##PREF##" + m_strEntTable + " WHERE IDPADRE=" + str2 + " AND ID<>" + SourceId;
				XoneConnectionData cd = m_company.getOwnerCollection().getConnection();

				strCmd = cd.PrepareSqlString(strCmd);
				try
				{
					rs = cd.CreateRecordset(strCmd);
					if (rs == null)
					{
						throw new Exception(m_messages.GetMessage("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset."));
					}

					String strID = SourceId;
					String strCmd1;
					while (rs.next())
					{
						vl = rs.getValue(m_strEntPk, m_nEntPkType);
						strCmd1 = m_company.DevelopObjectValue(vl);

						if (!StringUtils.IsEmptyString(strID))
						{
							strID += ",";
						}
						strID += strCmd1;
					}

					rs.close();
					rs = null;

					// Walks up the ancestors, adding each parent through SafeAddToken before
					// querying that parent's own IDPADRE. It stops on a null, empty or zero
					// parent, a company that is its own parent, or a missing row. Example: company
					// 4 with parent 2 and siblings 3 and 6, where 2's parent 1 has parent 0, gives
					// 4,3,6 followed by 2 and then 1.
					do
					{
						strID = StringUtils.SafeAddToken(strID, str2);
						String str = str2;

						if (rs != null)
						{
							rs.close();
							rs = null;
						}

						strCmd1 = "SELECT IDPADRE FROM ##PREF##" + m_strEntTable + " WHERE " + m_strEntPk + "=" + str2;
						strCmd1 = cd.PrepareSqlString(strCmd1);
						rs = cd.CreateRecordset(strCmd1);

						if (rs == null)
						{
							throw new Exception(m_messages.GetMessage("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset."));
						}

						if (rs.next())
						{
							vl = rs.getValue("IDPADRE", m_nEntPkType);
							if (vl == null)
								break;
							str2 = m_company.DevelopObjectValue(vl);
							if (!StringUtils.IsEmptyString(str2))
							{
								ch = str2.charAt(0);
								if (ch != '\'' ? NumberUtils.SafeToLong(vl) == 0 || vl.equals(NumberUtils.SafeToLongObj(str)) : str2.length() == 2 || str2.equals(str))
									break;
							}
							else
							{
								break;
							}
						}
						else
						{
							break;
						}
					} while (true);

					if (rs != null)
					{
						rs.close();
						rs = null;
					}

					SourceId = strID;
				}
				catch (Exception e)
				{
					// On failure the result set is closed before the exception is passed on;
					// errors from closing are ignored.
					if (rs != null)
						try
						{
							rs.close();
						}
						catch (SQLException e1)
						{
						}

					throw e;
				}
			}
		}
		return SourceId;

	}

	/**
	 * With an IDPADRE column, collects the company and all its descendants depth-first, putting
	 * each child's subtree before the company itself. Example: 1 with children 2 and 3, where 2
	 * has child 4, gives 4, then 2, then 3, with 1 added last through SafeAddToken. Child keys are
	 * read as longs and formatted with %d.
	 */
	private String GenerateEntIdColl(String SourceId) throws Exception
	{
		ResultSet rs = null;

		if (m_company.FieldExists("IDPADRE"))
		{
			String str = "";
			String strCmd = "SELECT " + m_strEntPk + " FROM ##PREF##" + m_strEntTable + " WHERE IDPADRE=" + SourceId + " AND " + m_strEntPk + " <>" + SourceId;
			try
			{
				XoneConnectionData cd = m_company.getOwnerCollection().getConnection();
				strCmd = cd.PrepareSqlString(strCmd);
				rs = cd.CreateRecordset(strCmd);
				if (rs == null)
				{
					String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
					sb = sb.replace("{0}", "CXoneApplication::GenerateEntIdColl");
					throw new XoneGenericException(-7676, sb);
				}

				while (rs.next())
				{
					String strTmp = String.format("%d", DataUtils.RsReadLong(rs, m_strEntPk));
					if (!StringUtils.IsEmptyString(str))
					{
						str += ",";
					}
					str += GenerateEntIdColl(strTmp);
				}

				rs.close();
				rs = null;

				if (StringUtils.IsEmptyString(str))
				{
					str = SourceId;
				}
				else
				{
					str = StringUtils.SafeAddToken(str, SourceId);
				}

				SourceId = str;
			}
			catch (Exception e)
			{
				if (rs != null)
				{
					try
					{

						rs.close();
					}
					catch (SQLException e1)
					{
					}
				}
				throw e;
			}
		}
		return SourceId;
	}

	protected String GetSysCollName(String SysName)
	{
		// A name with no syscoll-name mapping resolves to itself.
		return m_lstSysCollNames.containsKey(SysName) ? m_lstSysCollNames.get(SysName) : SysName;
	}

	@Override
	public String CompeteFilename(String Filename)
	{
		return Filename;
	}

	@Override
	public String DevelopObjectValue(Object Value, String Datemask)
	{
		return m_objectDeveloper.DevelopObjectValue(Value, Datemask, true);
	}

	/**
	 * Formatting follows the main connection once it exists; before that, the application's own
	 * datemask is used.
	 */
	public String DevelopObjectValue(Object Value)
	{
		XoneConnectionData cd = GetConnection();
		return (cd == null) ? DevelopObjectValue(Value, m_strDatemask) : cd.DevelopObjectValue(Value);
	}

	@Override
	public Object GetDbmsNode(String DbmsName)
	{
		// Null when no DBMS file was loaded or when no dbms node has that name; a match is wrapped
		// in a new XoneDbmsHolder on every call.
		if (m_xmlDbmsFile == null)
		{
			return null;
		}
		XmlNode xdbms = m_xmlDbmsFile.SelectSingleNode("//dbms", "name", DbmsName);
		return xdbms == null ? null : new XoneDbmsHolder(xdbms);
	}

	@Override
	public String getAppPath()
	{
		return m_strAppPath;
	}

	@Override
	public void setAppPath(String value)
	{
		m_strAppPath = value;
	}

	@Override
	public String getApplicationName()
	{
		return m_strAppName;
	}

	@Override
	public XoneMessageHolder getMessageHolder()
	{
		return m_messages;
	}

	@Override
	public void setApplicationName(final String value)
	{
		m_strAppName = value;
	}

	@Override
	public Object getCompany()
	{
		return m_company;
	}

	@Override
	public Object getCurrency()
	{
		return m_currency;
	}

	@Override
	public String getEntIdColl()
	{
		return m_strEntIdColl;
	}

	@Override
	public void setEntIdColl(final String value)
	{
		m_strEntIdColl = value;
		m_bExternalEntIdColl = !StringUtils.IsEmptyString(m_strEntIdColl);
	}

	@Override
	public String getEntIdLevel()
	{
		return m_strEntIdLevel;
	}

	@Override
	public void setEntIdLevel(final String value)
	{
		m_strEntIdLevel = value;
		m_bExternalEntIdLevel = !StringUtils.IsEmptyString(m_strEntIdLevel);
	}

	@Override
	public String getEntIdOwner()
	{
		return m_strEntIdOwner;
	}

	@Override
	public void setEntIdOwner(final String value)
	{
		m_strEntIdOwner = value;
		m_bExternalEntIdOwner = !StringUtils.IsEmptyString(m_strEntIdOwner);
	}

	@Override
	public XoneDataObject getUser()
	{
		return m_user;
	}

	@Override
	public String getUserIdColl()
	{
		return m_strUserIdColl;
	}

	@Override
	public void setUserIdColl(final String value)
	{
		m_strUserIdColl = value;
		m_bExternalUserIdColl = !StringUtils.IsEmptyString(m_strUserIdColl);
	}

	/**
	 * Declares a script variable in the current context through SetNamedItem.
	 */
	@Override
	public void AddVariable(String VarName, int[] Dimensions)
	{
		XoneVBSVariable var = new XoneVBSVariable(VarName, Dimensions, this);
		SetNamedItem(var);

	}

	@Override
	public void EnterScope(IRuntimeObject ExecutionItem)
	{
		m_currentContext.EnterScope(ExecutionItem);
	}

	@Override
	public IRuntimeObject GetNamedItem(String ObjectName, int Purpose)
	{
		IRuntimeObject obj;

		// Evaluation lookups first try reserved names (runtime functions, Timer, Now, Date, Time),
		// then user functions of the running script, then functions of included scripts, all
		// matched ignoring case.
		if (Purpose == ItemPurpose.ITEM_PURPOSE_EVAL)
		{
			obj = GetReservedObject(ObjectName);
			if (obj != null)
			{
				return obj;
			}

			int i;
			for (i = 0; i < m_currentContext.getCurrentScript().getFunctions().size(); i++)
			{
				VbsScript s = (VbsScript) m_currentContext.getCurrentScript().getFunctions().elementAt(i);

				if (s instanceof VbsDefFuncSub)
				{
					VbsDefFuncSub dfs = (VbsDefFuncSub) s;
					if (dfs.getOwner() == null)
						dfs.setOwner(s.getOwner());

					if (((VbsDefFuncSub) s).getName().equalsIgnoreCase(ObjectName))
					{
						obj = new XoneVBSUserFunction(ObjectName, s, this);
						return obj;
					}
				}

			}

			// Después se buscan las funciones de los scripts incluidos.
			for (i = 0; i < m_currentContext.GetIncludedScripts().size(); i++)
			{

				VbsScript s = m_currentContext.GetIncludedScripts().elementAt(i);

				for (int j = 0; j < s.getFunctions().size(); j++)
				{
					VbsScript sf = (VbsScript) s.getFunctions().elementAt(j);

					if (sf instanceof VbsDefFuncSub && ((VbsDefFuncSub) sf).getName().equalsIgnoreCase(ObjectName))
					{
						obj = new XoneVBSUserFunction(ObjectName, sf, this);
						return obj;
					}
				}
			}

		}

		// Every purpose then searches the current scope and, when that scope is not the global
		// one, the global scope; a name found nowhere gives null.
		if (m_currentContext.getCurrentScope() != null)
		{

			obj = m_currentContext.getCurrentScope().GetNamedItem(ObjectName, Purpose);
			if (obj != null)
			{
				return obj;
			}

			if (!m_currentContext.getCurrentScope().getIsGlobal() && m_currentContext.getGlobalScope() != null)
			{

				obj = m_currentContext.getGlobalScope().GetNamedItem(ObjectName, Purpose);

				if (obj != null)
				{
					return obj;
				}
			}
		}
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ClassName, String MemberName)
	{
		IRuntimeTypeInfo ti;

		// The class and member names are trimmed and lower-cased for the cache keys, so lookups
		// ignore the case of the member name.
		String strClassName = ClassName.trim().toLowerCase();

		Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

		if (!m_classTypeInfoList.containsKey(ClassName.toLowerCase()))
		{
			lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
			m_classTypeInfoList.put(strClassName, lstTypeInfoList);
		}
		else
		{
			lstTypeInfoList = m_classTypeInfoList.get(strClassName);
		}

		String strMember = MemberName.trim().toLowerCase();
		if (lstTypeInfoList.containsKey(strMember))
		{
			ti = lstTypeInfoList.get(strMember);
		}
		else
		{

			// Unknown members produce no descriptor and are not cached, so each later lookup calls
			// CreateOwnTypeInfo again.
			ti = CreateOwnTypeInfo(strClassName, MemberName);
			if (ti == null)
				ti = null;
			else
				AddTypeInfo(ClassName, ti);
		}

		return ti;

	}

	@Override
	public void LeaveScope() throws Exception
	{
		m_currentContext.LeaveScope();
	}

	@Override
	public void SetNamedItem(IRuntimeObject Item)
	{
		m_currentContext.SetNamedItem(Item);
	}

	@Override
	public IRuntimeScope getCurrentScope()
	{
		return m_currentContext.getCurrentScope();
	}

	@Override
	public int getCurrentCodeLine()
	{
		return m_currentContext.getCurrentCodeLine();
	}

	@Override
	public void setCurrentCodeLine(int value)
	{
		m_currentContext.setCurrentCodeLine(value);
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
	{
		// Wraps a property access in a XoneVBSPropertyManager bound to this application, with the
		// member's type information from GetTypeInfo and the given parameters.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, this, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		return GetTypeInfo("XoneApplication", ElementName);
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		Object o;
		// Dispatch uses the lower-cased name: property-like names go to WrapNormalProperty
		// together with the call type, the rest to their own wrappers, and unknown names throw
		// -90101.
		String strFunction = FunctionName.toLowerCase();
		if (strFunction.equals("connstring") || strFunction.equals("objectprefix") || strFunction.equals("datemask") || strFunction.equals("getcollectioncount")
				|| strFunction.equals("isreplicating") || strFunction.equals("allowedenterprises") || strFunction.equals("allowedusers") || strFunction.equals("consoleoutput") || strFunction.equals("popvalue")
				|| strFunction.equals("apppath") || strFunction.equals("userinterface") || strFunction.equals("replicationid") || strFunction.equals("error") || strFunction.equals("selectivereplication"))
		{
			o = WrapNormalProperty(FunctionName, FunctionType, FunctionParams);
		}
		else if (strFunction.equals("currententerprise"))
		{
			o = WrapCurrentEnterprise(FunctionParams);
		}
		else if (strFunction.equals("decryptstring"))
		{
			o = WrapDecryptString(FunctionParams);
		}
		else if (strFunction.equals("encryptstring"))
		{
			o = WrapEncryptString(FunctionParams);
		}
		else if (strFunction.equals("executesql"))
		{
			o = WrapExecuteSql(FunctionParams);
		}
		else if (strFunction.equals("failwithmessage"))
		{
			o = WrapFailWithMessage(FunctionParams);
		}
		else if (strFunction.equals("getcollection"))
		{
			o = WrapGetCollection(FunctionParams);
		}
		else if (strFunction.equals("pushvalue"))
		{
			o = WrapPushValue(FunctionParams);
		}
		else if (strFunction.equals("varianttostring"))
		{
			o = WrapVariantToString(FunctionParams);
		}
		else if (strFunction.equals("writeconsolestring"))
		{
			o = WrapWriteConsoleString(FunctionParams);
		}
		else if (strFunction.equals("saferound"))
		{
			o = WrapSafeRound(FunctionParams);
		}
		else if (strFunction.equals("getmessage"))
		{
			o = WrapGetMessage(FunctionParams);
		}
		else if (strFunction.equals("loadmessagefile"))
		{
			o = WrapLoadMessageFile(FunctionParams);
		}
		else
		{
			String sb = m_messages.GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", FunctionName);
			throw new XoneGenericException(-90101, sb);
		}

		return o;
	}

	private Object WrapEncryptString(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("EncryptString", FunctionParams);
		CheckIncorrectParamCount("EncryptString", FunctionParams, 2);
		Object o;

		o = EncryptString(FunctionParams[0].toString(), NumberUtils.SafeToInt(FunctionParams[1]));

		return o;
	}

	private Object WrapSafeRound(Object[] FunctionParams) throws Exception
	{
		// Takes the value and the number of digits, both converted leniently, and returns the
		// rounded value as a Double.
		CheckNullParameters("SafeRound", FunctionParams);
		CheckIncorrectParamCount("SafeRound", FunctionParams, 2);
		Object o = new Double(NumberUtils.SafeRound(NumberUtils.SafeToDouble(FunctionParams[0]), NumberUtils.SafeToInt(FunctionParams[1])));

		return o;
	}

	private Object WrapWriteConsoleString(Object[] FunctionParams) throws Exception
	{
		Object o;
		// Does its own checks instead of the shared helpers, with its own error codes -90102 and
		// -90103; the single argument is written through toString.
		if (FunctionParams == null)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "WriteConsoleString");
			throw new XoneGenericException(-90102, sb);
		}

		if (FunctionParams.length != 1)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "WriteConsoleString");
			throw new XoneGenericException(-90103, sb);
		}

		WriteConsoleString(FunctionParams[0].toString());
		o = null;

		return o;
	}

	private Object WrapVariantToString(Object[] FunctionParams) throws Exception
	{
		Object o;
		if (FunctionParams == null)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "VariantToString");
			throw new XoneGenericException(-90104, sb);
		}

		// Accepts one or two parameters; the optional second one holds the V2S flags, and any
		// other count throws -90105.
		switch (FunctionParams.length)
		{

			case 1:
				o = VariantToString(FunctionParams[0]);
				break;
			case 2:
				o = VariantToString(FunctionParams[0], NumberUtils.SafeToInt(FunctionParams[1]));
				break;
			default:
				String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "VariantToString");
				throw new XoneGenericException(-90105, sb);
		}
		return o;
	}

	private Object WrapPushValue(Object[] FunctionParams) throws Exception
	{
		Object o;
		CheckNullParameters("PushValue", FunctionParams);
		CheckIncorrectParamCount("PushValue", FunctionParams, 1);

		PushValue(FunctionParams[0]);
		o = null;

		return o;
	}

	private Object WrapGetCollection(Object[] FunctionParams) throws Exception
	{
		Object o;

		String FunctionName = "AppData::GetCollection";
		if (FunctionParams == null)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneGenericException(-90107, sb);
		}

		if (FunctionParams.length != 1)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneGenericException(-90108, sb);
		}
		// Only a String name is accepted; a configured name gives the collection, an unknown one
		// gives null.
		if (!(FunctionParams[0] instanceof String))
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH", "VBS Runtime Error. Parameter: {0}. Type Mismatch.").replace("{0}", "1");
			throw new XoneGenericException(-90109, sb);
		}

		XoneDataCollection coll = GetCollection(FunctionParams[0].toString());
		o = coll;

		return o;
	}

	private Object WrapFailWithMessage(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("FailWithMessage", FunctionParams);
		CheckIncorrectParamCount("FailWithMessage", FunctionParams, 2);

		FailWithMessage(NumberUtils.SafeToInt(FunctionParams[0]), StringUtils.SafeToString(FunctionParams[1]));

		return null;
	}

	private Object WrapExecuteSql(Object[] FunctionParams) throws Exception
	{
		Object o;

		CheckNullParameters("ExecuteSQL", FunctionParams);
		CheckIncorrectParamCount("ExecuteSQL", FunctionParams, 1);
		// Runs the single SQL string on the main connection and returns whatever that connection
		// gives back.
		o = GetConnection().ExecuteSqlString(StringUtils.SafeToString(FunctionParams[0]));

		return o;

	}

	private Object WrapDecryptString(Object[] FunctionParams) throws Exception
	{
		Object o;

		CheckNullParameters("DecryptString", FunctionParams);

		CheckIncorrectParamCount("DecryptString", FunctionParams, 2);

		o = DecryptString(FunctionParams[0].toString(), NumberUtils.SafeToInt(FunctionParams[1]));

		return o;

	}

	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception
	{
		// Call only after CheckNullParameters, since a null array would fail here when reading its
		// length.
		if (FunctionParams.length != ExpectedCount)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneGenericException(-92119, sb);
		}

	}

	private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception
	{
		// A null array throws -92113; an empty array passes and is left to the count check.
		if (FunctionParams == null)
		{
			StringBuilder sb = new StringBuilder("Error de ejecución. Faltan parámetros para '").append(FunctionName).append("'");
			throw new XoneGenericException(-92113, sb.toString());
		}

	}

	private Object WrapCurrentEnterprise(Object[] FunctionParams) throws Exception
	{
		Object o;

		// CurrentEnterprise is read-only and takes no arguments; it returns the current company or
		// null.
		if (FunctionParams != null && FunctionParams.length > 0)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "CurrentEnterprise");
			throw new XoneGenericException(-90106, sb);
		}

		o = getCompany();

		return o;
	}

	private Object WrapNormalProperty(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		Object o = null;

		String strFunctionName = FunctionName.toLowerCase();

		// Call type 1 assigns a value and needs exactly one parameter, type 2 reads; any other
		// type does nothing and returns null.
		switch (FunctionType)
		{
			case 1: // Asignación de propiedad
				CheckNullParameters(FunctionName, FunctionParams);
				CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
				if (strFunctionName.equals("apppath"))
				{
					setAppPath(FunctionParams[0].toString());
				}
				else if (strFunctionName.equals("connstring"))
				{
					GetConnection().setConnString(FunctionParams[0].toString());
				}
				else if (strFunctionName.equals("consoleoutput"))
				{
					setConsoleOutput(StringUtils.SafeToString(FunctionParams[0].toString()));
				}
				else if (strFunctionName.equals("objectprefix"))
				{
					setObjectPrefix(FunctionParams[0].toString());
				}
				else if (strFunctionName.equals("datemask"))
				{
					setDatemask(FunctionParams[0].toString());
				}
				else if (strFunctionName.equals("isreplicating"))
				{
					setIsReplicating(NumberUtils.SafeToBool(FunctionParams[0]));
				}
				else if (strFunctionName.equals("userinterface"))
				{
					setUserInterface(FunctionParams[0]);
				}
				else if (strFunctionName.equals("selectivereplication"))
				{
					setSelectiveReplication(NumberUtils.SafeToBool(FunctionParams[0]));
				}
				else if (strFunctionName.equals("getcollectioncount") || strFunctionName.equals("allowedenterprises") || strFunctionName.equals("allowedusers") || strFunctionName.equals("popvalue")
						|| strFunctionName.equals("replicationid") || strFunctionName.equals("error"))
				{
					String sb = m_messages.GetMessage("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.").replace("{0}", FunctionName);
					throw new XoneGenericException(-92107, sb);
				}

				o = null;
				break;
			case 2: // Lectura de propiedad
				if (strFunctionName.equals("allowedenterprises"))
				{
					o = getEntIdColl();
				}
				else if (strFunctionName.equals("allowedusers"))
				{
					o = getUserIdColl();
				}
				else if (strFunctionName.equals("apppath"))
				{
					o = getAppPath();
				}
				else if (strFunctionName.equals("connstring"))
				{
					o = GetConnection().getConnString();
				}
				else if (strFunctionName.equals("consoleoutput"))
				{
					o = getConsoleOutput();
				}
				else if (strFunctionName.equals("objectprefix"))
				{
					o = getObjectPrefix();
				}
				else if (strFunctionName.equals("popvalue"))
				{
					// Reading PopValue removes the value from the stack, so two reads give two
					// different values.
					o = PopValue();
				}
				else if (strFunctionName.equals("datemask"))
				{
					o = getDatemask();
				}
				else if (strFunctionName.equals("error"))
				{
					o = m_error;
				}
				else if (strFunctionName.equals("getcollectioncount"))
				{
					o = new Integer(m_lstCollections.size());
				}
				else if (strFunctionName.equals("isreplicating"))
				{
					o = new Boolean(getIsReplicating());
				}
				else if (strFunctionName.equals("replicationid"))
				{
					// ReplicationID reads the mid of the main connection.
					o = new Integer(GetConnection().getMID());
				}
				else if (strFunctionName.equals("userinterface"))
				{
					o = getUserInterface();
				}
				else if (strFunctionName.equals("selectivereplication"))
				{
					o = new Boolean(getSelectiveReplication());
				}
				else
				{
					o = null;
				}
				break;
			default:
				o = null;
				break;
		}
		return o;

	}

	private Object WrapGetMessage(Object[] FunctionParams) throws Exception
	{
		// The key is required and the default is optional, taken as empty when omitted; more than
		// two parameters throw -92123.
		String strDefault = "";
		String strKey;
		CheckNullParameters("GetMessage", FunctionParams);

		switch (FunctionParams.length)
		{
			case 1:
				break;
			case 2:
				strDefault = StringUtils.SafeToString(FunctionParams[1]);
				break;
			default:
				String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "GetMessage");
				throw new XoneGenericException(-92123, sb);
		}

		strKey = StringUtils.SafeToString(FunctionParams[0]);

		return m_messages.GetMessage(strKey, strDefault);

	}

	private Object WrapLoadMessageFile(Object[] FunctionParams) throws Exception
	{
		Object o;
		CheckNullParameters("LoadMessageFile", FunctionParams);
		CheckIncorrectParamCount("LoadMessageFile", FunctionParams, 2);

		String strLang = StringUtils.SafeToString(FunctionParams[0]);
		String strFile = StringUtils.SafeToString(FunctionParams[1]);

		// The language is switched first, so the file's messages go into a fresh holder whenever
		// the language changes.
		setLanguage(strLang);
		InputStream is = m_loader.LoadFile(strFile);
		o = m_messages.LoadMessageFile(is);

		return o;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public String getName()
	{
		return "AppData";

	}

	@Override
	public IRuntimeScope getScope()
	{
		return m_currentContext.getGlobalScope();

	}

	private boolean LoadAppNode() throws Exception
	{
		String strName;

		boolean z = true;

		// Without a configuration root nothing is read and false is returned; a configuration with
		// no app node is accepted and returns true.
		if (m_xmlConfigFile == null)
		{
			z = false;
		}
		else
		{
			XmlNode xapp = m_xmlConfigFile.SelectSingleNode("app");
			if (xapp != null)
			{
				m_xmlAppNode = xapp;

				strName = XmlUtils.GetNodeAttr(xapp, "name");
				if (!StringUtils.IsEmptyString(strName))
				{
					m_strAppName = strName;
				}

				// The debug attribute defaults to false and is exposed by isDebugMode.
				m_bDebug = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(xapp, "debug"), false);

				// Each connection node becomes a named connection; a later node with the same name
				// replaces an earlier one.
				XmlNodeList xcns = xapp.SelectNodes("connection");
				int i;
				for (i = 0; i < xcns.count(); i++)
				{
					XmlNode xc = xcns.get(i);
					XoneConnectionData cn = CreateConnection(xc);
					if (cn != null)
						AddConnection(cn);
				}

				// A prefix attribute is set on the main connection, and a default main connection
				// is created first when the configuration declared none.
				strName = XmlUtils.GetNodeAttr(xapp, "prefix");
				if (!StringUtils.IsEmptyString(strName))
				{
					XoneConnectionData cn = GetConnection();
					if (cn == null)
					{
						cn = CreateConnection((XmlNode) null);
						if (cn == null)
						{
							return false;
						}

						AddConnection(cn);
					}

					cn.setPrefix(strName);
				}

				// Only syscoll-name entries with both names set are recorded.
				xcns = xapp.SelectNodes("syscoll-name");
				for (i = 0; i < xcns.count(); i++)
				{
					XmlNode xn = xcns.get(i);
					String strSysName = XmlUtils.GetNodeAttr(xn, "system-name");
					String strCollName = XmlUtils.GetNodeAttr(xn, "collection-name");

					if (!StringUtils.IsEmptyString(strSysName) && !StringUtils.IsEmptyString(strCollName))
					{
						m_lstSysCollNames.put(strSysName, strCollName);
					}
				}

				// Each style file must load: a missing file throws XoneFailException -100, and a
				// parse failure returns false, keeping the stylesheets read before it.
				xcns = xapp.SelectNodes("style");
				for (i = 0; i < xcns.count(); i++)
				{
					XmlNode xn = xcns.get(i);
					strName = xn.getAttrValue("url");
					String strCondition = xn.getAttrValue("conditions");

					InputStream is = m_loader.LoadFile(strName);
					if (is == null)
					{
						throw new XoneFailException(-100, "File not Found: " + strName);
					}

					XoneCssParser css = new XoneCssParser();

					try
					{
						if (!css.LoadFile(is))
						{
							return false;
						}
					}
					catch (IOException e)
					{
						return false;
					}

					// Stylesheets without conditions join the base list; the others are grouped
					// under the exact text of their conditions attribute.
					if (StringUtils.IsEmptyString(strCondition))
					{
						m_lstCssList.add(css);
					}
					else
					{
						List<XoneCssParser> list;

						if (!m_lstConditionCssList.containsKey(strCondition))
						{
							list = new ArrayList<XoneCssParser>();
							m_lstConditionCssList.put(strCondition, list);
						}
						else
						{
							list = m_lstConditionCssList.get(strCondition);
						}

						list.add(css);
					}
					m_bHasStylesheets = true;
				}
			}
		}

		return z;

	}

	private boolean LoadIncludeFiles() throws IOException, XoneScriptException
	{
		boolean z = true;
		String str = "";
		String strLanguage;
		XmlNodeList includelist, collList;

		Hashtable<String, String> readFiles = new Hashtable<String, String>();
		// A new map replaces any earlier one before reading, and it stays in place even when a
		// file fails to parse, so later calls do not reload it.
		m_lstIncludeFiles = new Hashtable<String, Hashtable<String, VbsScript>>();

		XmlNode collProps = m_xmlConfigFile.SelectSingleNode("collprops");

		if (collProps != null)
		{
			collList = collProps.SelectNodes("coll");
			for (int i = 0; i < collList.count(); i++)
			{
				includelist = collList.get(i).SelectNodes("include");
				for (int j = 0; j < includelist.count(); j++)
				{
					XmlNode include = includelist.get(j);
					str = include.getAttrValue("file");

					// A leading slash or backslash is removed and the rest normalized with
					// Utils.fixPath; the normalized name is the cache key.
					if (str.startsWith("/") || str.startsWith("\\"))
						str = Utils.fixPath(str.substring(1), true);

					strLanguage = include.getAttrValue("language");
					if (StringUtils.IsEmptyString(strLanguage))
					{
						strLanguage = "VBScript"; // Lenguaje por defecto
					}

					// Each file is read at most once across all collections; files the loader
					// cannot find are skipped without error.
					if (!readFiles.containsKey(str))
					{
						InputStream is = m_loader.LoadFile(str);
						if (is != null)
						{
							if (LoadIncludeFile(str, is, strLanguage) == null)
							{
								return false;
							}

							readFiles.put(str, str);
						}
					}
				}
			}
		}
		return z;
	}

	public boolean LoadMessageFile(String Language, String Filename)
	{
		// Switches the language, then loads the file into the current message holder and returns
		// the holder's result.
		setLanguage(Language);

		InputStream is = m_loader.LoadFile(Filename);
		return m_messages.LoadMessageFile(is);
	}

	public VbsScript LoadIncludeFile(String Filename, InputStream Source, final String Language) throws IOException, XoneScriptException
	{
		String strEngine = "";
		VbsScript script;
		String strText = "";
		Hashtable<String, VbsScript> scriptMap;

		InputStream is = Source;

		// With no stream given, the name is normalized and the file opened through the loader;
		// null is returned when it cannot be found.
		if (is == null)
		{
			if (Filename.startsWith("/") || Filename.startsWith("\\"))
				Filename = Utils.fixPath(Filename.substring(1), true);

			is = m_loader.LoadFile(Filename);
			if (is == null)
			{
				return null;
			}
		}

		strEngine = Language.toLowerCase();

		// Scripts are grouped by lower-cased language, so RunScript and the debugger can find them
		// by engine name.
		if (!m_lstIncludeFiles.containsKey(strEngine))
		{
			scriptMap = new Hashtable<String, VbsScript>();
			m_lstIncludeFiles.put(strEngine, scriptMap);
		}
		else
		{
			scriptMap = m_lstIncludeFiles.get(strEngine);
		}

		// A file already parsed is returned from the cache, and the new stream is closed without
		// being read.
		if (!scriptMap.containsKey(Filename))
		{
			// The file is read as ISO-8859-1 and each line joined with CRLF; the parser receives a
			// blank line before the text and one extra CRLF after it.
			InputStreamReader isr = new InputStreamReader(is, "ISO8859_1");
			BufferedReader br = new BufferedReader(isr);

			StringBuilder strText2 = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
			{
				strText2.append(line);
				strText2.append("\r\n");
			}

			isr.close();
			strText2.append("\r\n");

			strText = strText2.toString();
			VbsFScript parser = new VbsFScript(Filename, m_messages);

			parser.AddLines("\r\n");
			parser.AddLines(strText);

			// Null when the text does not parse; nothing is cached in that case.
			script = parser.RunCode();
			if (script == null)
			{
				return null;
			}

			Vector<ExecuteItem> vf = script.getFunctions();

			// Each function is tagged with its source file; every function item is cast to
			// VbsDefFuncSub.
			for (int i = 0; i < vf.size(); i++)
			{
				VbsDefFuncSub f = (VbsDefFuncSub) vf.elementAt(i);
				f.setFileName(Filename);
			}

			scriptMap.put(Filename, script);
		}
		else
		{
			is.close();
			script = scriptMap.get(Filename);
		}

		return script;

	}

	public XmlNode GetConfigurationNode()
	{
		// The collprops node of the configuration, or null when no configuration is loaded.
		return m_xmlConfigFile == null ? null : m_xmlConfigFile.SelectSingleNode("collprops");
	}

	XmlNode GetNode(String NodeName, String AttrName, boolean Exists)
	{

		XmlNode cp;
		XmlNode node = null;
		if (m_xmlConfigFile != null)
		{
			cp = m_xmlConfigFile.SelectSingleNode("collprops");
			if (cp != null)
				node = cp.SelectSingleNode(NodeName, AttrName, Exists);
		}

		return node;
	}

	private boolean AddConnection(XoneConnectionData Connection)
	{
		// Null is ignored and the result is always true; a connection with the same name is
		// replaced.
		if (Connection != null)
			m_lstConnections.put(Connection.getName(), Connection);

		return true;
	}

	private XoneConnectionData CreateConnection(XmlNode NodeData)
	{
		String strName = null;
		XoneConnectionData cn = null;
		if (NodeData != null)
		{
			strName = XmlUtils.GetNodeAttr(NodeData, "name");
		}
		// A missing node or a missing name attribute makes this the main connection.
		if (StringUtils.IsEmptyString(strName))
		{
			strName = XoneConnectionData.MAIN_CONNECTION;
		}

		if (NodeData != null)
		{
			String strProvider = null;
			String strProgID = null;
			// The connstring attribute is read as name=value pairs split on ';'. Only a provider
			// value naming one of the two recognised remote providers leads to a special class;
			// any other provider, or none, gives a XoneDbConnectionData.
			String[] strParams = NodeData.getAttrValue("connstring").split(";");
			for (int i = 0; i < strParams.length; i++)
			{
				String[] strParamStrings = strParams[i].split("=");
				if (strParamStrings[0].compareToIgnoreCase("provider") == 0)
				{
					strProvider = strParamStrings[1];
					if (strProvider.compareToIgnoreCase("jaltemex remote provider") == 0 || strProvider.compareToIgnoreCase("xone remote provider") == 0)
					{
						// For a remote provider the progid decides: three known progids map to the
						// GPS, RSS and plain remote connection classes, and any other progid to
						// CXoneReflectionConnectionData. A missing progid gives
						// CXoneRemoteConnectionData.
						for (int j = 0; j < strParams.length; j++)
						{
							String[] strParamStrings2 = strParams[j].split("=");
							if (strParamStrings2[0].compareToIgnoreCase("progid") == 0)
							{
								strProgID = strParamStrings2[1];
								if (strProgID.compareToIgnoreCase("CGSSocketCE.ConnectCE") == 0)
								{
									cn = new CXoneGPSConnectionData(strName, this);
									break;
								}

								if (strProgID.compareToIgnoreCase("CGSRSS.CProxy") == 0)
								{
									cn = new CXoneRSSConnectionData(strName, this, m_context);
									break;
								}

								if (strProgID.compareToIgnoreCase("CGSProxy.CProxy") == 0)
								{
									cn = new CXoneRemoteConnectionData(strName, this);
									break;
								}

								cn = new CXoneReflectionConnectionData(strProgID, strName, this, m_context);
							}
						}

						if (cn == null)
						{
							cn = new CXoneRemoteConnectionData(strName, this);
						}
						break;
					}
				}

			}
			if (cn == null)
			{
				cn = new XoneDbConnectionData(strName, this);
			}
		}
		else
		{
			cn = new XoneDbConnectionData(strName, this);
		}

		cn.setNodeData(NodeData);

		// The main connection takes the application's replication flag and datemask, plus any
		// replication ids stored by InitMasterData when the mid is above zero.
		if (cn.getName().equals(XoneConnectionData.MAIN_CONNECTION))
		{
			cn.setIsReplicating(m_bIsReplicating);
			cn.setDatemask(m_strDatemask);
		}

		if (cn.getName().equals(XoneConnectionData.MAIN_CONNECTION))
		{
			if (this.m_nMasterMid > 0)
			{
				cn.setMID(this.m_nMasterMid);
				cn.setDBID(this.m_nMasterDbid);

				cn.setIsReplicating(true);
			}
		}

		return cn;
	}

	private XoneDataCollection LoadCollection(String CollName) throws Exception
	{
		// Finds the coll node with this name under collprops, builds and loads the collection, and
		// caches it only after a successful Load.
		XoneDataCollection coll;

		if (m_xmlConfigFile == null)
		{
			coll = null;
		}
		else
		{
			XmlNode xc = null;

			XmlNode collProps = m_xmlConfigFile.SelectSingleNode("collprops");
			if (collProps != null)
				xc = collProps.SelectSingleNode("coll", "name", CollName);

			if (xc == null)
			{
				coll = null;
			}
			else
			{
				coll = new XoneDataCollection(this, xc);
				if (!coll.Load())
				{
					coll = null;
				}
				else
				{
					m_lstCollections.put(CollName, coll);
				}
			}
		}
		return coll;

	}

	private void AddTypeInfo(String ClassName, IRuntimeTypeInfo TypeInfo)
	{
		// The member key is the descriptor's own name, lower-cased, so GetTypeInfo finds the entry
		// again only when that name matches the requested member ignoring case.
		String strClass = ClassName.trim().toLowerCase();

		Hashtable<String, IRuntimeTypeInfo> list;
		if (!m_classTypeInfoList.containsKey(strClass))
		{
			list = new Hashtable<String, IRuntimeTypeInfo>();
			m_classTypeInfoList.put(strClass, list);
		}
		else
		{
			list = m_classTypeInfoList.get(strClass);
		}

		list.put(TypeInfo.getName().trim().toLowerCase(), TypeInfo);

	}

	private IRuntimeTypeInfo CreateOwnTypeInfo(String ClassName, String MemberName)
	{

		// Builds script type descriptors for a fixed set of classes: XoneApplication,
		// XoneDataCollection, XoneDataObject, XoneError and XoneUserInterface. Each member is
		// described as a property or a function with named parameters; unknown classes or members
		// give null.
		XoneVBSTypeInfoHolder ti = null;

		// Members are matched in lower case; each descriptor keeps the mixed-case display name.
		String strMember = MemberName.toLowerCase();

		if (ClassName.equalsIgnoreCase("xoneapplication"))
		{

			if (strMember.equals("allowedenterprises"))
			{
				ti = new XoneVBSTypeInfoHolder("AllowedEnterprises", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("allowedusers"))
			{
				ti = new XoneVBSTypeInfoHolder("AllowedUsers", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("apppath"))
			{
				ti = new XoneVBSTypeInfoHolder("AppPath", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("connstring"))
			{
				ti = new XoneVBSTypeInfoHolder("ConnString", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("consoleoutput"))
			{
				ti = new XoneVBSTypeInfoHolder("ConsoleOutput", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("currententerprise"))
			{
				ti = new XoneVBSTypeInfoHolder("CurrentEnterprise", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("datemask"))
			{
				ti = new XoneVBSTypeInfoHolder("DateMask", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("decryptstring"))
			{
				ti = new XoneVBSTypeInfoHolder("DecryptString", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Source", 1, false);
				ti.AddParam("Flags", 3, false);
				return ti;
			}

			if (strMember.equals("executesql"))
			{
				ti = new XoneVBSTypeInfoHolder("ExecuteSQL", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("CommandString", 1, false);
				return ti;
			}

			if (strMember.equals("encryptstring"))
			{
				ti = new XoneVBSTypeInfoHolder("EncryptString", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Source", 1, false);
				ti.AddParam("Flags", 3, false);
				return ti;
			}

			if (strMember.equals("error"))
			{
				ti = new XoneVBSTypeInfoHolder("Error", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("failwithmessage"))
			{
				ti = new XoneVBSTypeInfoHolder("FailWithMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Code", 3, false);
				ti.AddParam("Message", 1, false);
				return ti;
			}

			if (strMember.equals("getcollection"))
			{
				ti = new XoneVBSTypeInfoHolder("GetCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Name", 1, false);
				return ti;
			}

			if (strMember.equals("getcollectioncount"))
			{
				ti = new XoneVBSTypeInfoHolder("GetCollectionCount", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("getmessage"))
			{
				// For GetMessage and VariantToString, the parameter flagged true is the one their
				// wrappers let a caller omit.
				ti = new XoneVBSTypeInfoHolder("GetMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Key", 1, false);
				ti.AddParam("Default", 1, true);
				return ti;
			}

			if (strMember.equals("isreplicating"))
			{
				ti = new XoneVBSTypeInfoHolder("IsReplicating", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("loadmessagefile"))
			{
				ti = new XoneVBSTypeInfoHolder("LoadMessageFile", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Language", 1, false);
				ti.AddParam("Filename", 1, false);
			}

			if (strMember.equals("objectprefix"))
			{
				ti = new XoneVBSTypeInfoHolder("ObjectPrefix", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("popvalue"))
			{
				ti = new XoneVBSTypeInfoHolder("PopValue", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("pushvalue"))
			{
				ti = new XoneVBSTypeInfoHolder("PushValue", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Value", 255, false);
				return ti;
			}

			if (strMember.equals("varianttostring"))
			{
				ti = new XoneVBSTypeInfoHolder("VariantToString", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Value", 255, false);
				ti.AddParam("Flags", 3, true);
				return ti;
			}

			if (strMember.equals("writeconsolestring"))
			{
				ti = new XoneVBSTypeInfoHolder("WriteConsoleString", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Value", 1, false);
				return ti;
			}

			if (strMember.equals("replicationid"))
			{
				ti = new XoneVBSTypeInfoHolder("ReplicationID", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("saferound"))
			{
				ti = new XoneVBSTypeInfoHolder("SafeRound", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Value", 5, false);
				ti.AddParam("Digits", 2, false);
			}

			if (strMember.equals("selectivereplication"))
			{
				ti = new XoneVBSTypeInfoHolder("SelectiveReplication", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("userinterface"))
			{
				ti = new XoneVBSTypeInfoHolder("UserInterface", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}
		}

		if (ClassName.equalsIgnoreCase("xonedatacollection"))
		{

			if (strMember.equals("accessstring"))
			{
				ti = new XoneVBSTypeInfoHolder("AccessString", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("additem"))
			{
				ti = new XoneVBSTypeInfoHolder("AddItem", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Item", 8, false);
				ti.AddParam("Index", 2, true);
				return ti;
			}

			if (strMember.equals("browsedeleteall"))
			{
				ti = new XoneVBSTypeInfoHolder("BrowseDeleteAll", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("browsedeletewithnorules"))
			{
				ti = new XoneVBSTypeInfoHolder("BrowseDeleteWithNoRules", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("browselength"))
			{
				ti = new XoneVBSTypeInfoHolder("BrowseLength", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("clear"))
			{
				ti = new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("collpropertyvalue"))
			{
				ti = new XoneVBSTypeInfoHolder("CollPropertyValue", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("AttrName", 1, false);
				return ti;
			}

			if (strMember.equals("count"))
			{
				ti = new XoneVBSTypeInfoHolder("Count", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("createclone"))
			{
				ti = new XoneVBSTypeInfoHolder("CreateClone", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("createobject"))
			{
				ti = new XoneVBSTypeInfoHolder("CreateObject", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("NewObj", 6, true);
				return ti;
			}

			if (strMember.equals("currentitem"))
			{
				ti = new XoneVBSTypeInfoHolder("CurrentItem", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("deleteall"))
			{
				ti = new XoneVBSTypeInfoHolder("DeleteAll", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("deleteitem"))
			{
				ti = new XoneVBSTypeInfoHolder("DeleteItem", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("ObjectKey", 1, false);
				return ti;
			}

			if (strMember.equals("executesqlstring"))
			{
				ti = new XoneVBSTypeInfoHolder("ExecuteSqlString", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Sentence", 1, false);
				return ti;
			}

			if (strMember.equals("developedaccessstring"))
			{
				ti = new XoneVBSTypeInfoHolder("DevelopedAccessString", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("developedfilter"))
			{
				ti = new XoneVBSTypeInfoHolder("DevelopedFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("developedlinkfilter"))
			{
				ti = new XoneVBSTypeInfoHolder("DevelopedLinkFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("endbrowse"))
			{
				ti = new XoneVBSTypeInfoHolder("EndBrowse", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("filter"))
			{
				ti = new XoneVBSTypeInfoHolder("Filter", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("findobject"))
			{
				ti = new XoneVBSTypeInfoHolder("FindObject", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("SearchCriteria", 1, false);
				return ti;
			}

			if (strMember.equals("full"))
			{
				ti = new XoneVBSTypeInfoHolder("Full", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("generaterowid"))
			{
				ti = new XoneVBSTypeInfoHolder("GenerateRowId", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("group"))
			{
				ti = new XoneVBSTypeInfoHolder("Group", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Index", 2, false);
				return ti;
			}

			if (strMember.equals("groupcount"))
			{
				ti = new XoneVBSTypeInfoHolder("GroupCount", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("idfieldname"))
			{
				ti = new XoneVBSTypeInfoHolder("IdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("idoutcurrency"))
			{
				ti = new XoneVBSTypeInfoHolder("IDOutCurrency", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("isbrowsing"))
			{
				ti = new XoneVBSTypeInfoHolder("IsBrowsing", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("islocked"))
			{
				ti = new XoneVBSTypeInfoHolder("IsLocked", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("item"))
			{
				ti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Key", 1, false);
				ti.AddParam("Val", 1, true);
				return ti;
			}

			if (strMember.equals("linkfilter"))
			{
				ti = new XoneVBSTypeInfoHolder("LinkFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("loadall"))
			{
				ti = new XoneVBSTypeInfoHolder("LoadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("lock"))
			{
				ti = new XoneVBSTypeInfoHolder("Lock", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("macro"))
			{
				ti = new XoneVBSTypeInfoHolder("Macro", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Name", 255, false);
				return ti;
			}

			if (strMember.equals("macrocount"))
			{
				ti = new XoneVBSTypeInfoHolder("MacroCount", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("movefirst"))
			{
				ti = new XoneVBSTypeInfoHolder("MoveFirst", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("movelast"))
			{
				ti = new XoneVBSTypeInfoHolder("MoveLast", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("moveprevious"))
			{
				ti = new XoneVBSTypeInfoHolder("MovePrevious", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("movenext"))
			{
				ti = new XoneVBSTypeInfoHolder("MoveNext", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("multiplekey"))
			{
				ti = new XoneVBSTypeInfoHolder("MultipleKey", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("name"))
			{
				ti = new XoneVBSTypeInfoHolder("Name", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("ownerapp"))
			{
				ti = new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("ownerobject"))
			{
				ti = new XoneVBSTypeInfoHolder("OwnerObject", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("propertycount"))
			{
				ti = new XoneVBSTypeInfoHolder("PropertyCount", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("propertyname"))
			{
				ti = new XoneVBSTypeInfoHolder("PropertyName", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Index", 2, false);
				return ti;
			}

			if (strMember.equals("propertytitle"))
			{
				ti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				return ti;
			}

			if (strMember.equals("propetygroup"))
			{
				ti = new XoneVBSTypeInfoHolder("PropetyGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				return ti;
			}

			if (strMember.equals("proptype"))
			{
				ti = new XoneVBSTypeInfoHolder("PropType", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				return ti;
			}

			if (strMember.equals("propvisibility"))
			{
				ti = new XoneVBSTypeInfoHolder("PropVisibility", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				return ti;
			}

			if (strMember.equals("removeitem"))
			{
				ti = new XoneVBSTypeInfoHolder("RemoveItem", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Index", 255, false);
				return ti;
			}

			if (strMember.equals("saveall"))
			{
				ti = new XoneVBSTypeInfoHolder("SaveAll", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("sort"))
			{
				ti = new XoneVBSTypeInfoHolder("Sort", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("startbrowse"))
			{
				ti = new XoneVBSTypeInfoHolder("StartBrowse", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Count", 6, true);
				return ti;
			}

			if (strMember.equals("stringkey"))
			{
				ti = new XoneVBSTypeInfoHolder("StringKey", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("unlock"))
			{
				ti = new XoneVBSTypeInfoHolder("Unlock", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("updateidfieldname"))
			{
				ti = new XoneVBSTypeInfoHolder("UpdateIdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("variables"))
			{
				ti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Item", 255, false);
				return ti;
			}
		}

		if (ClassName.equalsIgnoreCase("xonedataobject"))
		{

			if (strMember.equals("clearallvariables"))
			{
				ti = new XoneVBSTypeInfoHolder("ClearAllVariables", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("clone"))
			{
				ti = new XoneVBSTypeInfoHolder("Clone", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("CopyId", 6, true);
				return ti;
			}

			if (strMember.equals("contents"))
			{
				ti = new XoneVBSTypeInfoHolder("Contents", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Name", 255, true);
				return ti;
			}

			if (strMember.equals("contentscount"))
			{
				ti = new XoneVBSTypeInfoHolder("ContentsCount", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("create"))
			{
				ti = new XoneVBSTypeInfoHolder("Create", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Params", 7, false);
				return ti;
			}

			if (strMember.equals("deleteobject"))
			{
				ti = new XoneVBSTypeInfoHolder("DeleteObject", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("dirty"))
			{
				ti = new XoneVBSTypeInfoHolder("Dirty", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("executenode"))
			{
				ti = new XoneVBSTypeInfoHolder("ExecuteNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("NodeName", 1, false);
				return ti;
			}

			if (strMember.equals("fieldpropertyvalue"))
			{
				ti = new XoneVBSTypeInfoHolder("FieldPropertyValue", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				ti.AddParam("AttrName", 1, false);
				return ti;
			}

			if (strMember.equals("idfieldname"))
			{
				ti = new XoneVBSTypeInfoHolder("IdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("invokemethod"))
			{
				ti = new XoneVBSTypeInfoHolder("InvokeMethod", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("MethodName", 1, false);
				return ti;
			}

			if (strMember.equals("item"))
			{
				ti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Key", 1, false);
				return ti;
			}

			if (strMember.equals("loadall"))
			{
				ti = new XoneVBSTypeInfoHolder("LoadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("objectitem"))
			{
				ti = new XoneVBSTypeInfoHolder("ObjectItem", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				ti.AddParam("SearchCollName", 1, true);
				return ti;
			}

			if (strMember.equals("olditem"))
			{
				ti = new XoneVBSTypeInfoHolder("OldItem", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Key", 1, false);
				return ti;
			}

			if (strMember.equals("ownerapp"))
			{
				ti = new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("ownercollection"))
			{
				ti = new XoneVBSTypeInfoHolder("OwnerCollection", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("propertygroup"))
			{
				ti = new XoneVBSTypeInfoHolder("PropertyGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				return ti;
			}

			if (strMember.equals("propertytitle"))
			{
				ti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("FieldName", 1, false);
				return ti;
			}

			if (strMember.equals("refresh"))
			{
				ti = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Sentence", 1, true);
				return ti;
			}

			if (strMember.equals("save"))
			{
				ti = new XoneVBSTypeInfoHolder("Save", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}

			if (strMember.equals("setownercoll"))
			{
				ti = new XoneVBSTypeInfoHolder("SetOwnerColl", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("NewColl", 1, false);
				return ti;
			}

			if (strMember.equals("variables"))
			{
				ti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
				ti.AddParam("Key", 255, false);
				return ti;
			}
		}

		if (ClassName.equalsIgnoreCase("xoneerror"))
		{

			if (strMember.equals("number"))
			{
				ti = new XoneVBSTypeInfoHolder("Number", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("description"))
			{
				ti = new XoneVBSTypeInfoHolder("Description", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("failedsql"))
			{
				ti = new XoneVBSTypeInfoHolder("FailedSQL", RuntimeTypeInfoType.RTTI_PROPERTY);
				return ti;
			}

			if (strMember.equals("clear"))
			{
				ti = new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
				return ti;
			}
		}

		if (ClassName.equalsIgnoreCase("xoneuserinterface"))
		{

			// In the user-interface branch the cases fall through to the shared return at the end
			// instead of returning early.
			if (strMember.equals("msgbox"))
			{
				ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("MessageText", 1, false);
				ti.AddParam("Caption", 1, false);
				ti.AddParam("Options", 3, false);

			}
			else if (strMember.equals("msgboxex"))
			{
				ti = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("MessageText", 1, false);
				ti.AddParam("Caption", 1, false);
				ti.AddParam("Options", 3, false);

			}
			else if (strMember.equals("openmenu"))
			{
				ti = new XoneVBSTypeInfoHolder("OpenMenu", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("CollName", 1, false);
				ti.AddParam("Mask", 3, false);
				ti.AddParam("Mode", 3, false);
			}
			else if (strMember.equals("showcollection"))
			{
				ti = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("CollName", 1, false);
				ti.AddParam("Options", 3, false);
			}
			else if (strMember.equals("getinputstring"))
			{
				ti = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("MessageText", 1, false);
				ti.AddParam("Caption", 1, false);
				ti.AddParam("Options", 3, false);
			}
			else if (strMember.equals("msgboxwithsound"))
			{
				ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("MessageText", 1, false);
				ti.AddParam("Caption", 1, false);
				ti.AddParam("Options", 3, false);
				ti.AddParam("Sound", 1, false);
				ti.AddParam("Vibrate", 1, false);
				ti.AddParam("Repeat", 3, false);
			}
			else if (strMember.equals("playsoundandvibrate"))
			{
				ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("Sound", 1, false);
				ti.AddParam("Vibrate", 1, false);
				ti.AddParam("Repeat", 3, false);
			}
			else if (strMember.equals("stopplaysoundandvibrate"))
			{
				ti = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
			}
			else if (strMember.equals("startgps"))
			{
				ti = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
			}
			else if (strMember.equals("stopgps"))
			{
				ti = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
			}
			else if (strMember.equals("signdataobject"))
			{
				ti = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
			}

		}

		return ti;
	}

	private IRuntimeObject GetReservedObject(String ObjectName)
	{
		IRuntimeObject r;
		XoneVBSVariable calcVar;
		String strTmp;

		// The runtime-function solver is created once and answers for every name it recognises
		// before the fixed reserved names are tried.
		if (m_rtFunctionSolver == null)
			m_rtFunctionSolver = new XoneVBSRuntimeFunction(this);

		if (m_rtFunctionSolver.isRuntimeFunction(ObjectName))
		{
			r = m_rtFunctionSolver;
		}
		else
		{
			strTmp = ObjectName.toLowerCase();

			// Timer is recomputed on every lookup as the number of seconds since local midnight.
			if (strTmp.equals("timer"))
			{
				if (m_timer == null)
				{
					m_timer = new XoneVBSVariable(ObjectName, null, this);
				}

				r = m_timer;

				try
				{
					Object val = CalculateTimer();
					m_timer.AssignValue(val);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (strTmp.equals("now") || strTmp.equals("date") || strTmp.equals("time"))
			{
				// Now, Date and Time share one reading of the clock: Date sets the time of day to
				// zero, Time clears the date fields, and Now keeps both. Each variable is created
				// once and gets a fresh value on every lookup.
				Calendar now = Calendar.getInstance();

				if (strTmp.equals("date"))
				{
					ObjUtils.ZeroCalendarTime(now);

					if (m_date == null)
					{
						m_date = new XoneVBSVariable(ObjectName, null, this);
					}

					try
					{
						m_date.AssignValue(now);
					}
					catch (Exception e)
					{
					}

					r = calcVar = m_date;
				}
				else if (strTmp.equals("time"))
				{
					now.set(Calendar.DATE, 0);
					now.set(Calendar.MONTH, 0);
					now.set(Calendar.YEAR, 0);

					if (m_time == null)
					{
						m_time = new XoneVBSVariable(ObjectName, null, this);
					}

					try
					{
						m_time.AssignValue(now);
					}
					catch (Exception e)
					{
					}

					r = calcVar = m_time;
				}
				else
				{
					if (m_now == null)
					{
						m_now = new XoneVBSVariable(ObjectName, null, this);
					}

					try
					{
						m_now.AssignValue(now);
					}
					catch (Exception e)
					{
					}

					r = calcVar = m_now;
				}

				try
				{
					calcVar.AssignValue(now);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				r = null;
			}
		}

		return r;
	}

	public Object CalculateTimer()
	{
		// Whole seconds since local midnight, returned as a Double; milliseconds are dropped by
		// integer division. Example: at 01:00:30.500 the difference is 3630500 ms, which gives
		// 3630.0.
		long curMill = Calendar.getInstance().getTime().getTime();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long seconds = (curMill - cal.getTime().getTime()) / 1000;
		Long lobj = new Long(seconds);
		return new Double(lobj.doubleValue());
	}

	public Hashtable<String, String> GetQualifyCache(String CollName)
	{
		Hashtable<String, String> hashtable;
		// Returns this collection's table, creating and registering an empty one on the first
		// request, so every caller shares and fills the same table.
		if (m_lstQualifyCaches.containsKey(CollName))
		{
			hashtable = m_lstQualifyCaches.get(CollName);
		}
		else
		{
			Hashtable<String, String> cache = new Hashtable<String, String>();
			m_lstQualifyCaches.put(CollName, cache);

			hashtable = cache;
		}

		return hashtable;

	}

	public String GetWeekDayName(int Day)
	{
		return null;
	}

	/**
	 * Always returns true, whatever the user answers; the UI object must implement IRuntimeObject,
	 * which setUserInterface enforces.
	 */
	public boolean DoMessageBox(String Message, String Caption, long Options) throws Exception
	{
		// Shown as a script's UserInterface.MsgBox shows it, through the registered UI object; the node goes on
		((IRuntimeObject) getUserInterface()).Invoke("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION, new Object[] { Message, Caption, new Long(Options) });
		return true;
	}

	public Hashtable<String, String> GetCollPropValueCache(String CollName)
	{
		Hashtable<String, String> hashtable;

		// Works like GetQualifyCache, but SetVisualConditions empties these caches whenever the
		// conditions are set.
		if (m_lstCollPropValueCaches.containsKey(CollName))
		{
			hashtable = m_lstCollPropValueCaches.get(CollName);
		}
		else
		{
			Hashtable<String, String> cache = new Hashtable<String, String>();
			m_lstCollPropValueCaches.put(CollName, cache);

			hashtable = cache;
		}

		return hashtable;

	}

	public Set<String> GetCollPropUndefinedValues(String CollName)
	{
		Set<String> set;

		// Get-or-create set of undefined values for each collection; SetVisualConditions also
		// empties these sets.
		if (m_lstCollPropUndefinedValues.containsKey(CollName))
		{
			set = m_lstCollPropUndefinedValues.get(CollName);
		}
		else
		{
			Set<String> cache = new HashSet<String>();
			m_lstCollPropUndefinedValues.put(CollName, cache);

			set = cache;
		}

		return set;

	}

	@Override
	public void RegisterError(int Code, String Description)
	{
		// Unlike FailWithMessage, this also clears the failed SQL text.
		m_error.setNumber(Code);
		m_error.setDescription(Description);
		m_error.setFailedSql(null);
	}

	@Override
	public InputStream LoadFile(String FileName)
	{
		// Default loader used when none was passed in: it resolves the name as a class-path
		// resource relative to this class and gives null when the resource is absent.
		InputStream s = getClass().getResourceAsStream(FileName);
		return s;
	}

	public void setRootPath(String RootPath)
	{
		m_strRootPath = RootPath;
	}

	public void setAppLic(String AppLic)
	{
		m_strAppLc = AppLic;
	}

	@Override
	public String GetApplicationId()
	{
		return m_strAppLc;
	}

	@Override
	public String getAbsolutePath(String FileName)
	{
		return FileName;
	}

	public boolean IsScriptExecute()
	{
		return m_aiScriptDepth.get() > 0;
	}

	@Override
	public IDebugger getDebugger()
	{
		// The application acts as its own debugger, but only while the debugging thread exists.
		return m_thrDebug == null ? null : this;
	}

	@Override
	public void AddBreakpoint(String ModuleName, int CodeLine)
	{
		// Module names must match exactly; a module's breakpoint list is created with its first
		// breakpoint.
		XoneVbsModuleBreakpointList list = GetBreakpointList(ModuleName);

		if (list == null)
		{
			list = GetBreakpointList(ModuleName);
			if (list == null)
			{
				list = new XoneVbsModuleBreakpointList(ModuleName);
				m_lstBreakpointLists.add(list);
			}

		}

		list.AddBreakpoint(CodeLine);
	}

	private XoneVbsModuleBreakpointList GetBreakpointList(String ModuleName)
	{
		XoneVbsModuleBreakpointList l;
		for (int i = 0; i < m_lstBreakpointLists.size(); i++)
		{
			l = m_lstBreakpointLists.get(i);

			if (l.getModuleName().equals(ModuleName))
			{
				return l;
			}
		}

		return null;
	}

	@Override
	public void Break(boolean Propagate)
	{
		// Requests a pause at the next script run or instruction; Propagate is read back later
		// through getPropagateBreak.
		m_bBreakRequested = true;
		m_bBreakPending = true;
		m_bPropagateBreak = Propagate;
	}

	@Override
	public boolean CheckBreakpoint(String ModuleName, int CodeLine)
	{
		XoneVbsModuleBreakpointList list = GetBreakpointList(ModuleName);

		return (list == null) ? false : list.CheckBreakpoint(CodeLine);
	}

	@Override
	public void InstructionCompleted()
	{
		// Marks the step as finished, which ends the wait in StepOver and StepInto. When a break
		// on the next instruction is set, the break becomes pending again; the state returns to
		// ST_READY.
		m_bInstructionReady = false;
		if (m_bBreakOnNextInstruction)
		{
			m_bBreakPending = true;
		}

		m_bInstructionCompleted = true;
		m_bCodeChanged = false;
		ChangeState(ST_READY);
	}

	@Override
	public void InstructionReady()
	{
		// Sets the ready flag that WaitForBreak waits for and that the step and run commands
		// require, and publishes whether a break is pending.
		m_bInstructionReady = true;
		ChangeState(m_bBreakPending ? ST_BREAKPENDING : ST_READY);
	}

	@Override
	public void ScopeChanged()
	{
		// A scope change ends a step wait early and makes GetCurrentCodeLine report -1 until the
		// next completed instruction or GetCurrentCode call.
		m_bCodeChanged = true;
	}

	@Override
	public boolean getBreakPending()
	{
		return m_bBreakPending;
	}

	@Override
	public boolean getCodeChanged()
	{
		return m_bCodeChanged;
	}

	@Override
	public boolean getPropagateBreak()
	{
		return m_bPropagateBreak;
	}

	@Override
	public byte[] ProcessDebuggingCommand(int CommandCode, byte[] CommandData)
	{
		byte[] result = (byte[]) null;
		// Every command except 8, the state query, is logged to XoneDebug.log.
		if (CommandCode != 8)
			Utils.DebugLog("XoneDebug.log", "ProcessDebuggingCommand Enter. CommandCode=" + String.valueOf(CommandCode));

		// Commands 13 and 15 add and remove a breakpoint; 4 and any unlisted code return null.
		switch (CommandCode)
		{
			case 0: // BreakOnNextInstruction;
				result = BreakOnNextInstruction();
				break;
			case 1: // WaitForBreak;
				result = WaitForBreak();
				break;
			case 2: // StepOver
				result = StepOver();
				break;
			case 3: // StepInto
				result = StepInto();
				break;
			case 5: // FreeRun
				result = FreeRun();
				break;
			case 6: // GetCurrentCodeLine
				result = GetCurrentCodeLine();
				break;
			case 7: // GetCurrentCode;
				result = GetCurrentCode();
				break;
			case 8: // GetDebugState
				result = GetDebugState();
				break;
			case 9: // GetLocalVariables;
				result = GetLocalVariables();
				break;
			case 10: // GetCurrentModuleName;
				result = GetCurrentModuleName();
				break;
			case 11: // GetModuleList;
				result = GetModuleList();
				break;
			case 12: // GetModuleCode;
				result = GetModuleCode(CommandData);
				break;
			case 13:
				result = ProcessAddOrRemoveBreakpoint(CommandData, false);
				break;
			case 14: // EvaluateExpression
				result = ProcessEvaluateExpression(CommandData);
				break;
			case 15:
				result = ProcessAddOrRemoveBreakpoint(CommandData, true);
				break;
		}

		// Clearing the wait flag releases a thread blocked in SyncExecution after each command.
		m_bWaitSync = false;
		if (CommandCode != 8)
			Utils.DebugLog("XoneDebug.log", "ProcessDebuggingCommand Out.");
		return result;
	}

	private byte[] ProcessEvaluateExpression(byte[] CommandData)
	{
		String strExpression = StringUtils.ReadFromBytes(CommandData);
		// The expression is wrapped as an assignment to xpr_debug_result, parsed as module
		// ###evaluate### and run against the application. Parse and runtime errors come back as
		// their message text; a successful run returns the value's text, Empty for null, or
		// Unknown when the parsed script is not a VbsWatchEvaluation.
		strExpression = "\r\nxpr_debug_result=" + strExpression + "\r\n";

		VbsFScript fs = new VbsFScript("###evaluate###", m_messages);
		fs.AddLines(strExpression);
		VbsScript scr;
		try
		{
			scr = fs.RunCode("###evaluate###");
			if (scr == null)
			{
				String strResult = "Expression Syntax Error";
				byte[] result = new byte[strResult.length()];
				StringUtils.CopyAsBytes(strResult, result, 0);

				return result;
			}
		}
		catch (XoneScriptException e)
		{
			String strResult = e.getMessage();
			byte[] result = new byte[strResult.length()];
			StringUtils.CopyAsBytes(strResult, result, 0);

			return result;
		}

		try
		{
			scr.Execute(this);
		}
		catch (Exception e)
		{
			String strResult = e.getMessage();
			byte[] result = new byte[strResult.length()];
			StringUtils.CopyAsBytes(strResult, result, 0);

			return result;
		}

		String strResult = "Unknown";
		if (scr instanceof VbsWatchEvaluation)
		{
			Object r = ((VbsWatchEvaluation) scr).getResult();
			if (r == null)
			{
				strResult = "Empty";
			}
			else
			{
				strResult = r.toString();
			}
		}
		byte[] result = new byte[strResult.length()];
		StringUtils.CopyAsBytes(strResult, result, 0);

		return result;
	}

	@Override
	public boolean StartDebugging()
	{
		// Starts the thread only once. After one second it returns true if the thread is still
		// registered; DebuggingThread clears that registration when the port cannot be bound.
		boolean z = false;

		if (m_thrDebug == null)
		{
			m_thrDebug = new Thread(new RunDebugThread(this));
			m_thrDebug.start();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}

			if (m_thrDebug != null)
				z = true;
		}

		return z;
	}

	@Override
	public boolean StopDebugging()
	{

		// Closing the server socket unblocks accept, so the thread sees the stop flag; the thread
		// resets that flag itself on exit, which allows a later restart.
		m_bStopDebugging = true;

		if (m_debugSocket != null)
		{

			try
			{
				m_debugSocket.close();
			}
			catch (IOException ioex)
			{
			}

			m_debugSocket = null;
		}

		try
		{
			if (m_thrDebug != null)
				m_thrDebug.interrupt();
			Thread.sleep(100);
		}
		catch (InterruptedException ex3)
		{
		}

		return true;
	}

	@Override
	public boolean SyncExecution()
	{
		// Blocks, polling every 100 ms, until the next debugger command is processed or debugging
		// stops.
		m_bWaitSync = true;
		while (m_bWaitSync && !m_bStopDebugging)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}

		return true;
	}

	private byte[] ProcessAddOrRemoveBreakpoint(byte[] CommandData, boolean Remove)
	{
		// Payload: a little-endian int line number, then the module name from byte 4. A payload
		// too short for the int returns null without changing any breakpoint; the reply is always
		// empty.
		Utils.DebugLog("XoneDebug.log", "ProcessAddOrRemoveBreakpoint Enter.");

		ByteArrayInputStream is = new ByteArrayInputStream(CommandData);
		LittleEndianDataInputStream br = new LittleEndianDataInputStream(is);

		int nLine;

		try
		{
			nLine = br.readInt();
			br.close();
			is.close();

		}
		catch (IOException e)
		{
			Utils.DebugLog("XoneDebug.log", "ProcessAddBreakpoint Error=" + e.getMessage());
			return null;
		}

		String strModule = StringUtils.ReadFromBytes(CommandData, 4, -1);

		Utils.DebugLog("XoneDebug.log", "ProcessAddOrRemoveBreakpoint Module=" + strModule + " Line=" + String.valueOf(nLine));

		if (Remove)
		{
			RemoveBreakpoint(strModule, nLine);
		}
		else
		{
			AddBreakpoint(strModule, nLine);
		}

		Utils.DebugLog("XoneDebug.log", "ProcessAddOrRemoveBreakpoint Out.");

		return null;
	}

	private void RemoveBreakpoint(String ModuleName, int Line)
	{
		// A module without breakpoints is left alone.
		XoneVbsModuleBreakpointList list = GetBreakpointList(ModuleName);
		if (list == null)
		{
			list = GetBreakpointList(ModuleName);
			if (list == null)
			{
				return;
			}
		}

		list.RemoveBreakpoint(Line);
	}

	private byte[] GetModuleCode(byte[] CommandData)
	{
		// Returns the lines of an included VBScript module, each followed by a zero byte; null
		// when the module is unknown or not ready.
		byte[] bs = (byte[]) null;
		String strModule = StringUtils.ReadFromBytes(CommandData);
		VbsScript module = GetModule(strModule);
		if (module != null && module.IsReady())
		{
			int n = module.getOwner().getLineLoader().getLineCount();
			ByteArrayOutputStream bw = new ByteArrayOutputStream();
			for (int i = 0; i < n; i++)
			{
				String strLine = module.getOwner().GetLine(i);
				try
				{
					StringUtils.CopyAsBytes(strLine, bw);
					bw.write(0);
				}
				catch (IOException e)
				{
				}
			}

			bs = bw.toByteArray();
			try
			{
				bw.close();
			}
			catch (IOException e)
			{
			}
		}

		return bs;
	}

	private VbsScript GetModule(String ModuleName)
	{
		String strEngine = "vbscript";
		VbsScript module = null;
		if (m_lstIncludeFiles.containsKey(strEngine))
		{
			Hashtable<String, VbsScript> list = m_lstIncludeFiles.get(strEngine);
			if (list.containsKey(ModuleName))
			{
				module = list.get(ModuleName);
			}
		}

		return module;
	}

	private byte[] GetModuleList()
	{
		// Names of every included VBScript module, each followed by a zero byte; null when no
		// VBScript files are loaded.
		byte[] bs = (byte[]) null;

		String strEngine = "vbscript";
		Hashtable<String, VbsScript> list;
		ByteArrayOutputStream bw;
		if (m_lstIncludeFiles.containsKey(strEngine))
		{
			list = m_lstIncludeFiles.get(strEngine);
			bw = new ByteArrayOutputStream();
			Enumeration<String> e = list.keys();
			while (e.hasMoreElements())
			{
				String module = e.nextElement();
				try
				{
					StringUtils.CopyAsBytes(module, bw);
				}
				catch (IOException e1)
				{
				}

				bw.write('\0');
			}

			bs = bw.toByteArray();
			try
			{
				bw.close();
			}
			catch (IOException e1)
			{
			}

		}

		return bs;

	}

	private byte[] GetCurrentModuleName()
	{
		byte[] bs = (byte[]) null;
		// Prefers the scope's current script and falls back to the context's main script; the name
		// is returned without a terminator.
		if (m_currentContext != null)
		{
			VbsScript script;
			if (m_currentContext.getCurrentScope().getCurrentScript() != null)
			{
				script = m_currentContext.getCurrentScope().getCurrentScript();
			}
			else
			{
				script = m_currentContext.getCurrentScript();
			}

			if (script != null && script.IsReady())
			{
				String strName = script.getModuleName();
				ByteArrayOutputStream bw = new ByteArrayOutputStream();
				bs = (byte[]) null;

				try
				{
					StringUtils.CopyAsBytes(strName, bw);
					bs = bw.toByteArray();
					bw.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return bs;
	}

	private byte[] GetLocalVariables()
	{
		// Pairs of name and value text, each followed by a zero byte, for the variables of the
		// current scope; a value that cannot be read shows as Empty.
		byte[] bs = (byte[]) null;
		if (m_currentContext != null)
		{
			System.out.println(" +++ GetLocalVariables Enter.");

			List<String> varnames = m_currentContext.getCurrentScope().getLocalVariables();
			ByteArrayOutputStream bw = new ByteArrayOutputStream();
			for (int i = 0; i < varnames.size(); i++)
			{
				String s = varnames.get(i);

				IRuntimeObject var = m_currentContext.getCurrentScope().GetNamedItem(s, ItemPurpose.ITEM_PURPOSE_EVAL);

				IReadable ird = (IReadable) var;
				Object o = null;
				try
				{
					o = ird.getValue();
				}
				catch (Exception e)
				{
				}

				String strValue = "Empty";
				if (o != null)
				{
					strValue = o.toString();
				}

				try
				{
					StringUtils.CopyAsBytes(s, bw);
					bw.write('\0');
					StringUtils.CopyAsBytes(strValue, bw);
					bw.write('\0');
				}
				catch (IOException e)
				{
				}

			}

			bs = bw.toByteArray();
			try
			{
				bw.close();
			}
			catch (IOException e)
			{
			}

			System.out.println(" +++ GetLocalVariables Out.");
		}

		return bs;
	}

	private byte[] GetDebugState()
	{
		byte[] result = new byte[4];
		ByteArrayOutputStream bw = new ByteArrayOutputStream();
		// Reads m_state under the semaphore and sends -1 when the permit cannot be obtained within
		// one second, rendered through NumberUtils.RenderAsUint32.
		int n = -1;
		boolean b = false;

		try
		{
			try
			{
				b = m_smState.tryAcquire(1, TimeUnit.SECONDS);
				if (b)
				{
					n = m_state;
					m_smState.release();
				}
			}
			catch (InterruptedException e)
			{
				if (b)
					m_smState.release();
			}

			bw.write(NumberUtils.RenderAsUint32(n));
			result = bw.toByteArray();
			bw.close();
		}
		catch (IOException e)
		{
		}

		return result;
	}

	private byte[] FreeRun()
	{
		// Clears every break flag, but only when the interpreter is at a ready instruction;
		// otherwise nothing changes.
		if (m_bInstructionReady)
		{

			m_bPropagateBreak = false;
			m_bBreakOnNextInstruction = false;
			m_bInstructionCompleted = false;
			m_bBreakPending = false;
			m_bBreakRequested = false;
		}

		return null;
	}

	private byte[] StepOver()
	{
		// Sets a break on the next instruction without propagation, then waits, polling every 10
		// ms, until the instruction completes or the scope changes, and replies with the current
		// line. StepInto below differs only in turning propagation on.
		if (m_bInstructionReady)
		{
			m_bBreakOnNextInstruction = true;
			m_bInstructionCompleted = false;
			m_bPropagateBreak = false;
			m_bBreakPending = false;

			while (!m_bInstructionCompleted && !m_bCodeChanged)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}

			return GetCurrentCodeLine();
		}

		return null;

	}

	private byte[] StepInto()
	{
		if (m_bInstructionReady)
		{
			m_bBreakOnNextInstruction = true;
			m_bInstructionCompleted = false;
			m_bPropagateBreak = true;
			m_bBreakPending = false;

			while (!m_bInstructionCompleted && !m_bCodeChanged)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}

			return GetCurrentCodeLine();
		}

		return null;
	}

	private byte[] GetCurrentCodeLine()
	{
		// Replies with a little-endian line number; a positive line becomes -1 while the code has
		// changed since the debugger last fetched it.
		if (m_currentContext == null)
		{
			return null;
		}
		int n = m_currentContext.getCurrentCodeLine();
		if (n > 0 && m_bCodeChanged)
		{
			n = -1;
		}

		byte[] bs = new byte[4];
		LittleEndianDataOutputStream bw = new LittleEndianDataOutputStream();

		try
		{
			bw.writeInt(n);
			bs = bw.toByteArray();
			bw.close();
		}
		catch (IOException e)
		{
		}

		return bs;

	}

	private byte[] GetCurrentCode()
	{
		byte[] bs = (byte[]) null;
		// Same line encoding as GetModuleCode, but for the running script; fetching it clears the
		// code-changed flag.
		if (m_currentContext != null)
		{
			VbsScript script;
			if (m_currentContext.getCurrentScope().getCurrentScript() != null)
			{
				script = m_currentContext.getCurrentScope().getCurrentScript();
			}
			else
			{
				script = m_currentContext.getCurrentScript();
			}

			if (script != null && script.IsReady())
			{
				int n = script.getOwner().getLineLoader().getLineCount();
				ByteArrayOutputStream bw = new ByteArrayOutputStream();

				for (int i = 0; i < n; i++)
				{
					String strLine = script.getOwner().GetLine(i);

					try
					{
						StringUtils.CopyAsBytes(strLine, bw);
						bw.write(0);
					}
					catch (IOException e)
					{
					}
				}

				bs = bw.toByteArray();
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
				}

				m_bCodeChanged = false;
			}

		}

		return bs;
	}

	private byte[] WaitForBreak()
	{

		// Waits up to 30 seconds in 100 ms steps for the interpreter to be ready, replying 1 if it
		// is and 0 on timeout or interruption.
		int nTimeout = 30 * 1000;

		int n = 0;

		while (!m_bInstructionReady)
		{
			try
			{
				Thread.sleep(100);
				nTimeout -= 100;
				if (nTimeout <= 0)
				{
					break;
				}
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		if (m_bInstructionReady)
			n = 1;

		byte[] result = new byte[4];
		ByteArrayOutputStream bw = new ByteArrayOutputStream();

		try
		{
			bw.write(NumberUtils.RenderAsUint32(n));
			result = bw.toByteArray();
			bw.close();
		}
		catch (IOException e)
		{
		}

		return result;
	}

	private byte[] BreakOnNextInstruction()
	{
		// Requests a break without propagation; the reply is empty.
		Break(false);
		return null;
	}

	@Override
	public void DebuggingThread()
	{

		Utils.DebugLog("XoneDebug.log", "DebuggingThread Enter.");

		try
		{
			// Binds to the loopback interface only, so a client can only connect from the same
			// device. A bind failure clears m_thrDebug and ends the thread.
			m_debugSocket = new ServerSocket();

			InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), m_nDebugPort);
			m_debugSocket.bind(addr);
		}
		catch (IOException ex)
		{
			m_debugSocket = null;
			ex.printStackTrace();
			m_thrDebug = null;
			return;
		}

		while (!this.m_bStopDebugging)
		{
			Socket client = null;

			try
			{
				// Serves one client at a time; a read that waits longer than 300000 ms (five
				// minutes) throws and drops the client through the catch below.
				client = m_debugSocket.accept();
				client.setSoTimeout(300000);
			}
			catch (IOException e1)
			{
			}

			if (m_bStopDebugging)
				break;

			if (client == null)
				continue;

			while (!m_bStopDebugging)
			{
				try
				{
					LittleEndianDataInputStream br = new LittleEndianDataInputStream(client.getInputStream());

					// Request frame: a little-endian command code, a payload length, then the
					// payload, read in a loop because read can return fewer bytes than asked.
					int nCmdCode = br.readInt();

					int nBytes = br.readInt();
					byte[] buf = (byte[]) null;
					if (nBytes > 0)
					{
						buf = new byte[nBytes];
						int nRead = 0;
						while (nRead < nBytes)
						{
							int nChunk = br.read(buf, nRead, nBytes - nRead);
							if (nChunk < 0)
								throw new IOException("Unexpected end of stream");
							nRead += nChunk;
						}
					}

					byte[] result = ProcessDebuggingCommand(nCmdCode, buf);

					if (m_bStopDebugging)
						break;

					nBytes = 0;
					if (result != null)
					{
						nBytes = result.length;
					}

					// Reply frame: a little-endian payload length, 0 for a null result, followed
					// by the payload.
					LittleEndianDataOutputStream bw = new LittleEndianDataOutputStream();
					bw.writeInt(nBytes);

					if (result != null)
						bw.write(result);

					if (m_bStopDebugging)
						break;

					byte[] tmp = bw.toByteArray();
					bw.close();

					OutputStream ostream = client.getOutputStream();

					ostream.write(tmp);
					ostream.flush();

					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{

					}

					Thread.yield();

				}
				catch (Exception e)
				{
					// Any error ends this client's session; the outer loop then waits for a new
					// connection.
					e.printStackTrace();

					Utils.DebugLog("XoneDebug.log", "DebuggingThread Error=" + e.getMessage());
					break;
				}
			}

			try
			{
				client.close();
			}
			catch (IOException e)
			{
			}

			if (m_bStopDebugging)
			{
				break;
			}
		}

		try
		{
			if (m_debugSocket != null)
				m_debugSocket.close();
		}
		catch (IOException e)
		{
		}

		// Resetting the stop flag and the thread reference lets StartDebugging run again.
		m_debugSocket = null;
		m_bStopDebugging = false;
		m_thrDebug = null;
	}

	public String GenerateFunctionName(XmlNode Node)
	{
		// Builds a dotted name from the node up to its enclosing coll node, prefixed with @ and
		// the collection name. A node unique among its same-named siblings adds its name
		// attribute; otherwise the name attribute or, without one, its two-digit position.
		// Example: the second unnamed action of three under an actions node in coll Orders gives
		// @Orders.actions.action.01.
		StringBuilder strName = new StringBuilder();
		String strNodeName;

		XmlNodeList parentList = Node.getParentNode().SelectNodes(Node.getName());

		if (parentList.count() == 1)
		{
			strNodeName = Node.getAttrValue("name");
			strName.append(Node.getName());
			if (!StringUtils.IsEmptyString(strNodeName))
			{
				strName.append(".");
				strName.append(strNodeName);
			}
		}
		else
		{
			strNodeName = Node.getAttrValue("name");
			strName.append(Node.getName());
			if (StringUtils.IsEmptyString(strNodeName))
			{
				for (int i = 0; i < parentList.count(); i++)
				{
					XmlNode node1 = parentList.get(i);
					if (node1.equals(Node))
					{
						if (strName.length() > 0)
							strName.append(".");
						strName.append(String.format("%02d", i));
						break;
					}
				}
			}
			else
			{
				if (strName.length() > 0)
					strName.append(".");
				strName.append(strNodeName);
			}
		}

		if (strName.length() == 0)
			strName.append(Node.getName());

		XmlNode parent = Node.getParentNode();

		do
		{
			String strTmp = parent.getName();
			strNodeName = parent.getAttrValue("name");

			if (!StringUtils.IsEmptyString(strNodeName))
			{
				strTmp += ".";
				strTmp += strNodeName;
			}

			// Hyphens in ancestor names become underscores; the node's own part is left unchanged.
			strTmp = strTmp.replace("-", "_");
			strName.insert(0, ".");
			strName.insert(0, strTmp);

			parent = parent.getParentNode();
		} while (!parent.getName().equals("coll"));

		strName.insert(0, ".");
		strName.insert(0, parent.getAttrValue("name"));
		strName.insert(0, "@");

		return strName.toString();
	}

	@Override
	public String GetMessage(String MessageKey, String Default)
	{
		return m_messages.GetMessage(MessageKey, Default);
	}

	@Override
	public Object currentContext()
	{
		return m_context;
	}

	@Override
	public ILocale getLocale()
	{
		return this;
	}

	protected XoneCssRule FindStylesheetByClassName(String ClassName, String AttrName, List<XoneCssParser> CssList)
	{
		XoneCssParser css;
		XoneCssRule rule;
		String strAttr;

		XoneCssRule base;

		// Searches the list from its last stylesheet to its first, so later ones win. A rule that
		// lacks the attribute but has extends is resolved through the public overload, which
		// searches the base class again from the full visual conditions.
		int k = CssList.size();
		while (k > 0)
		{
			k--;

			css = CssList.get(k);

			rule = css.getRuleBySelector(ClassName);
			if (rule != null)
			{
				if (rule.contains(AttrName))
				{
					return rule;
				}
				else if (rule.contains("extends"))
				{
					strAttr = rule.getRuleValue("extends");

					base = FindStylesheetByClassName(strAttr, AttrName);
					if (base != null)
					{
						return base;
					}
				}
			}
		}

		return null;
	}

	public XoneCssRule FindStylesheetByClassName(String ClassName, String AttrName)
	{
		List<XoneCssParser> list;
		XoneCssRule css;
		// Tries the condition lists for the full visual conditions and then each shorter prefix,
		// dropping the last colon-separated part each time, and finally the stylesheets without
		// conditions. Example: a:b:c tries a:b:c, then a:b, then a, then the base stylesheets.
		String str = m_strVisualConditions;

		if (!StringUtils.IsEmptyString(str))
		{

			while (!StringUtils.IsEmptyString(str))
			{
				if (m_lstConditionCssList.containsKey(str))
				{

					list = m_lstConditionCssList.get(str);
					css = FindStylesheetByClassName(ClassName, AttrName, list);
					if (css != null)
						return css;

				}

				String[] strParts = str.split(":");
				if (strParts.length <= 1)
				{
					break;
				}

				// Se quita la última condición y se vuelve a buscar.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < strParts.length - 1; i++)
				{
					if (i > 0)
						sb.append(":");
					sb.append(strParts[i]);
				}

				str = sb.toString();
			}
		}

		css = FindStylesheetByClassName(ClassName, AttrName, m_lstCssList);
		return css;

	}

	public boolean hasStylesheets()
	{
		return m_bHasStylesheets;
	}

	public void setDataBasePath(String m_DataBasePath)
	{
		this.m_DataBasePath = m_DataBasePath;
	}

	public String getDataBasePath()
	{
		return m_DataBasePath;
	}

	@Override
	public IXoneObjectFactory getObjectFactory()
	{
		return m_factory;
	}

	public boolean isDebugMode()
	{
		return m_bDebug;
	}
}
