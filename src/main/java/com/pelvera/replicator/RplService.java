/*
 * Replicates a local SQLite database with a remote server through numbered RplCommand requests.
 * Outgoing statements are taken from master_replica_queue in ID order, their foreign keys are
 * turned into ROWIDs by buildMaps, and each is sent with a CRC and deleted locally once the server
 * answers with status 0. Incoming statements arrive either one at a time or in blocks; blocks are
 * stored in master_replica_iqueue and replayed by procesIQueue and runBatch, and ResolveMappings
 * turns ROWIDs back into local IDs. runCycle drives one pass: it logs on when needed, sends the
 * inventory, sends, receives and replays queued input, then broadcasts the changed tables. The
 * session is the descriptor's sid array: logoff zeroes it, and isOnline is true while any of its
 * bytes is non-zero.
 */
package com.pelvera.replicator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.replicator.globals.IRplUiController;
import com.pelvera.replicator.protocol.RplBlock;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.DataUtils;
import com.pelvera.sqlmanage.SqlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

import xone.utils.StringUtils;

public class RplService{
	
	static final int CHUNK_SIZE = 256;
	/**
	 * One service per application descriptor, filled lazily by getInstance; a descriptor whose
	 * initialize fails is not stored, so the next call tries again.
	 */
	static Hashtable<XOneApplicationDescriptor, RplService> m_instances;
	private static final int KEY_LOGON = 0;
	private static final int KEY_CLIENT = 1;
	private static final int KEY_SERVER = 2;
	/**
	 * Broadcast action sent by runCycle after a pass that applied incoming operations; the intent
	 * carries the changed table names.
	 */
	private static final String REPLICA_OK = "com.pelvera.replicator.replicaok";

	/**
	 * Static, so shared by every instance: armed at any hour other than 3 and cleared when the
	 * daily maintenance runs, which limits that work to once per hour-3 window.
	 */
	static boolean _cleanMaintenance = true;
	/**
	 * Every path through the loop body of runCycle sets this, so its loop body runs once per call.
	 */
	boolean _stop = false;
	private boolean _running = false;

	boolean _runupdate = true;
	boolean _dbCorrupted = false;

	long _lastUpdateTime = 0;
	int _iProcessCount = 0;
	/**
	 * Last non-zero status from a failed send or a history request; runCycle logs off when it is
	 * 233, and send and receive passes reset it to 0 at their start.
	 */
	int _lastRPL_CODE = 0;
	int iProcessCount = 0;
	String _cmd = RplUtils.EMPTY;
	String _oid = RplUtils.EMPTY;
	String _rid = RplUtils.EMPTY;
	String _currentSql = RplUtils.EMPTY;
	String _tblname = RplUtils.EMPTY;
	String _tbl_rl = RplUtils.EMPTY;
	/**
	 * ROWID of the statement most recently given to executeSqlIn; procesIQueue compares it with
	 * lastErrorRowid to count repeated failures of the same row in _last_retry.
	 */
	String lastrowid = null;
	String lastErrorRowid = null;
	int _last_retry = 0;
	Hashtable _ID_CACHE = null;
	String _LAST_SQL = RplUtils.EMPTY;
	String _LAST_ERROR = RplUtils.EMPTY;
	String _LAST_ROWID = RplUtils.EMPTY;
	String _LAST_TIME = RplUtils.EMPTY;
	String _DB_NAME = RplUtils.EMPTY;
	String _DB_CNNSTR = RplUtils.EMPTY;
	/**
	 * Server address list handed to every transferData call; runCycle stops the pass when the
	 * descriptor returns null for it.
	 */
	String[] _REPLICA_URL = null;
	int _REPLICA_PORT = 7757;
	String _FILE_PATH = RplUtils.EMPTY;

	// Logon key material (placeholder)
	private static byte[] LogonKeyData = new byte[] { 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };
	private byte[] m_sessionKeyData = null;
	private SecretKeySpec m_logonKeySpec;
	private SecretKeySpec m_serverKeySpec;
	private byte[] m_logonIv;
	private byte[] m_clientIv;
	private SecretKeySpec m_keySpec;
	private boolean m_bJavaCrypt;
	/**
	 * Chooses doReplicaInBlock over doReplicaInSingle; initialize clears it when
	 * master_replica_iqueue cannot be queried.
	 */
	private boolean m_bBlockDownload = true;
	/**
	 * True only when master_replica_fields lists at least one table and field; doReplicaOut and
	 * doReplicaInSingle then record file names found in those fields.
	 */
	private boolean m_bFilesSupport = false;
	/**
	 * Set by executeSqlIn when an update targets a row missing here, and cleared by
	 * requestHistoric and applyIqueueElement once the history request is taken up.
	 */
	private boolean m_bAskHistory;
	/**
	 * Counted per statement applied (RX) or acknowledged and deleted (TX);
	 * updateFixedRecordsWidget writes them to shared preferences.
	 */
	private Integer _recordsRX = 0;
	private Integer _recordsTX = 0;
	/**
	 * Tables changed by incoming statements during the current runCycle; cleared at its start and
	 * broadcast at its end.
	 */
	private ArrayList<String> _replicaTables;
	private Boolean _ErrorReplica;
	private SqlMapper m_mapper;
	/**
	 * Lower-case "table.field" keys whose values are file names, read by initialize and matched by
	 * checkFileFields.
	 */
	private ArrayList<String> m_fieldsForFiles;
	IRplUiController _owner;
	XOneApplicationDescriptor _xoneapp;

	ConnectionFactory _connManager = new ConnectionFactory();
	private Context _context;

	Hashtable _operationsByTable = new Hashtable();

	/**
	 * _fechasTable maps "table.column" to the column name, and _fechasTable_time holds
	 * "table_column" keys for date columns that keep a time; both are filled by initDateColumns.
	 */
	Map<String, String> _rlTable = new HashMap<String, String>();
	Map<String, String> _fechasTable = new HashMap<String, String>();
	Hashtable _fechasTable_time = new Hashtable();
	ConnectionFactory _connectionFactory = null;
	ConnectionDescriptor _cnnDescriptor = null;

	Vector _batchUpdate = new Vector();
	Hashtable _batchUpdateRowid = new Hashtable();

	private RplTask _task;

	private Boolean _bIsReplicaOK=false;

	/**
	 * Returns the cached service for the descriptor, or creates, initializes and caches a new one;
	 * returns null without caching when initialize fails, so callers must check for null.
	 */
	public static RplService getInstance(XOneApplicationDescriptor xoneapp) {
		RplService instance;

		if (null == m_instances) {
			m_instances = new Hashtable<XOneApplicationDescriptor, RplService>();
		}

		if (!m_instances.containsKey(xoneapp)) {
			instance = new RplService();
			instance.setApplicationDescriptor(xoneapp);
			if (!instance.initialize())
				instance = null;
			else
				m_instances.put(xoneapp, instance);
		} else {
			instance = m_instances.get(xoneapp);
		}
		return instance;
	}

	/**
	 * Checks that the database file exists, builds the mapper, then probes optional tables to set
	 * the block-download and file-support flags; returns true only when no exception escaped, and
	 * the probes never fail it by themselves.
	 */
	private boolean initialize() {
		boolean bRet = false;
		Connection cnn = null;
		String sVal;
		File f;
		String strSQL;
		ResultSet rs;

		try {
			
			_cnnDescriptor = null;
			_connectionFactory = new ConnectionFactory();
			
			// DriverManager needs the "sqlite:"-prefixed string, while the bare path is what is
			// checked on disk.
			_DB_CNNSTR = "sqlite:" + _xoneapp.getConnString();
			_DB_NAME = _xoneapp.getConnString();
			_FILE_PATH =  _xoneapp.getFilesPath();
			
			f = new File(_DB_NAME);
			if (!f.exists()) {
				_xoneapp.setLastReplicaConnection("Database not found");
				RplLogger.LogInfo(" *** RPL: database not found ");
				return bRet;
			}

			// Mappings must load before any replication, since buildMaps and ResolveMappings both
			// read m_mapper.
			if (!initRL()) {
				_xoneapp.setLastReplicaConnection("Init RL failed.");
				RplLogger.LogInfo(" *** RPL: Cannot initialize RL. ***");
				return bRet;
			}

			cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);

			try {
				// A probe only: a null result set or an exception means the input queue table is
				// missing, and receiving falls back to single mode.
				strSQL = "SELECT ID FROM master_replica_iqueue";
				rs = cnn.executeQuery(strSQL);
				if (null == rs)
					m_bBlockDownload = false;
				else
					rs.close();
			} catch (Exception e) {
				m_bBlockDownload = false;
			}

			try {
				// Starts true so that only a readable table with at least one row keeps it on; any
				// failure below turns it off.
				m_bFilesSupport = true;
				strSQL = "SELECT * FROM master_replica_fields";
				rs = cnn.executeQuery(strSQL);
				if (null == rs) {
					m_bFilesSupport = false;
				} else {
					if (null == m_fieldsForFiles) {
						m_fieldsForFiles = new ArrayList<String>();
					} else {
						m_fieldsForFiles.clear();
					}
					
					StringBuilder bld;

					while (rs.next()) {
						// Lower-cased so checkFileFields can match regardless of case; TBL
						// "Gen_Doc" and FLD "Path" give "gen_doc.path", and duplicates are kept
						// once.
						bld = new StringBuilder(DataUtils.RsReadString(rs, "TBL").toLowerCase()); 
						bld.append(".");
						bld.append(DataUtils.RsReadString(rs, "FLD").toLowerCase());

						sVal = bld.toString();
						if(!m_fieldsForFiles.contains(sVal)) {
							m_fieldsForFiles.add(sVal);
						}
					}
					rs.close();
					m_bFilesSupport = m_fieldsForFiles.size() > 0;
				}
			} catch (Exception e) {
				m_bFilesSupport = false;
			}

			if (null != cnn)
				cnn.close();
			bRet = true;
		} catch (Exception ex) {
			// Returning false here makes getInstance return null and leave the descriptor
			// uncached.
			RplLogger.LogError(_context,_xoneapp.getAppName(),
					"*** RPL: Error initializing database. ***", true);			
			if (null != cnn)
				try {
					cnn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return bRet;
	}

	public void setApplicationDescriptor(XOneApplicationDescriptor xoneapp) {
		_xoneapp = xoneapp;
	}

	public void setOwner(Object uiapp) {

	}

	protected Hashtable buildCommandObject(ByteArrayOutputStream db) {
		return null;
	}

	/**
	 * Opens an HTTP connection with up to four attempts (countTry 0 to 3), pausing 50 ms after a
	 * garbage collection between attempts; returns null when all fail.
	 */
	protected HttpURLConnection getHttpConnection(String url) {
		HttpURLConnection httpConn = null;
		for (int countTry = 0; ; countTry++) {
			boolean err = false;
			Exception ex = null;
			try {
				if (DeviceInfo.isSimulator()) {
					httpConn = Connector.open(url);
				}
				if (null == httpConn) {
					httpConn = Connector.open(url
							+ ";deviceside=false" + ";ConnectionType=mds-public");
				}
			} catch (Exception e) {
				err = true;
				ex = e;
			}
			if (err) {
				System.out.println(ex.getMessage());
				httpConn = null;
			}
			if (null != httpConn) {
				break;
			}
			if (countTry > 2) {
				break;
			}

			try {
				System.gc();
				Thread.sleep(50);
			} catch (Exception innerException) {
			}

		}
		return httpConn;
	}

	public Boolean getFilesSupport() {
		return m_bFilesSupport;
	}

	/**
	 * Builds a new formatter each call; the day/month/year 24-hour string is sent as the "ts"
	 * parameter of every command.
	 */
	public String getTs() {
		SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Date dt = Calendar.getInstance().getTime();
		return dtf.format(dt);

	}

	/**
	 * Zeroing every byte makes isValidSid, and so isOnline, false; this is how logoff and the
	 * error paths force a new logon on the next cycle.
	 */
	protected void initSid() {
		for (int i = 0; i < _xoneapp.get_sid().length; i++)
			_xoneapp.get_sid()[i] = 0;
	}

	/**
	 * True as soon as any byte of the session id is non-zero; an all-zero id means no session.
	 */
	protected boolean isValidSid() {
		for (int i = 0; i < _xoneapp.get_sid().length; i++)
			if (_xoneapp.get_sid()[i] != 0)
				return true;
		return false;
	}

	/**
	 * Stamps the timestamp and session id, serializes and sends; any exception is swallowed and
	 * null returned, which callers treat as a failed exchange.
	 */
	protected RplCommand sendCommand(RplCommand cmd) {
		RplCommand command = null;
		try {
			cmd.setParam("ts", getTs());

			cmd.setSID(_xoneapp.get_sid());
				
			byte[] dataToSend = cmd.prepareBuffer(_xoneapp);
			command = _xoneapp.transferData(_REPLICA_URL, dataToSend); 
		} catch (Exception innerException) {
			;
		}
		return command;
	}

	/**
	 * Sends command 2 with the message and, when given, the failing SQL; a null reply or any
	 * non-zero status clears the session so the next cycle logs on again.
	 */
	protected void sendError(String error, String sql) {
		try {
			System.out.println(" *** RPL: sending error to server: " + error);
			RplCommand cmd = new RplCommand();
			RplCommand retcmd;
			cmd.setCommand(2);
			cmd.setParam("err", error);
			if (null != sql)
				cmd.setParam("sql", sql);
			
			retcmd = sendCommand(cmd);
			if (null == retcmd) {
				initSid();
			} else {
				if (retcmd.getRetStatus() != 0) {
					initSid(); // need logon
				}
			}
		} catch (Exception i_err) {
			;
		}
	}

	public boolean doReplicaIn() {

		if (m_bBlockDownload)
			return doReplicaInBlock();
		else
			return doReplicaInSingle();
	}

	private void simulateIn(){
	}

	/**
	 * Receives one statement per request: command 9 asks for the first, and after each applied
	 * statement command 11 carries that statement's OPERID and ROWID and asks for the next. Status
	 * 202 ends the pass with true, 233 and any other non-zero status log off and return false.
	 */
	private boolean doReplicaInSingle() {
		boolean bBlockfinish = false;
		boolean bSimulateFile = false;
		int inextCmd = 9;
		RplCommand retCmd;
		RplCommand cmd;
		byte[] dataToSend;
		String strOid = "";
		String strSql;
		SqlParser oper = null;

		RplLogger.LogInfo(" *** RPL IN: starting to receive operations (single) ***");
		
		int nSimulate = 0;

		while (!bBlockfinish) {
			try {

				_LAST_ERROR = RplUtils.EMPTY;
				_LAST_SQL = RplUtils.EMPTY;
				
				if (bSimulateFile) {
					if (nSimulate > 0) {
						bBlockfinish = true;
						_xoneapp.setLastReplicaStatusIn("No hay opereaciones por recibir");
						return true;
					} else {
						nSimulate++;
						oper = new SqlParser("ROWID");
						oper.ParseSqlString("UPDATE GEN_DOCUMENTO SET DOCUMENTOCOD='970.xls' WHERE ROWID='001CD4A4BEE24E70854A82B7DFCC1684'");
					}

				} else {

					cmd = new RplCommand();
					cmd.setCommand(inextCmd);
					cmd.setParam("ts", getTs());
					// oper is the statement applied on the previous pass; inextCmd only becomes 11
					// after a statement was parsed, so it is never null here.
					if (inextCmd == 11) {
						cmd.setParam("oid", strOid);
						cmd.setParam("rid", oper.GetRowId());
					}
						
					cmd.setSID(_xoneapp.get_sid());
					
					dataToSend = cmd.prepareBuffer(_xoneapp);

					retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend);

					if (retCmd == null) {
						RplLogger.LogError(_context, _xoneapp.getAppName(), " *** RPL IN: No data return.", true);
						logoff();
						return false;
					}
					
					if (retCmd.getRetStatus() == 202) {
						bBlockfinish = true;
						_xoneapp.setLastReplicaStatusIn("No hay opereaciones por recibir");
						return true;
					} else if (retCmd.getRetStatus() == 233) {
						RplLogger.LogInfo(" *** RPL IN: invalid session");
						RplLogger.LogError(_context, _xoneapp.getAppName(), " *** RPL IN: invalid session", true);
						logoff();
						return false;
					}

					if (retCmd.getRetStatus() != 0) {
						bBlockfinish = true;
						RplLogger.LogError(_context, _xoneapp.getAppName(), retCmd.getStringResult() + "\r\n" + retCmd.getParam("error"), true);
						logoff();
						return false;
					}

					// OPERID, SQL and the binary map are all required; a missing one ends the pass
					// with false but, unlike a bad status, keeps the session.
					strOid = retCmd.getParam("oid");
					if (StringUtils.IsEmptyString(strOid)) {
						RplLogger.LogError(_context, _xoneapp.getAppName(),
								" *** RPL IN: Missing OperID. *** ", true);
						return false;
					}

					strSql = retCmd.getParam("sql");
					if (StringUtils.IsEmptyString(strSql)) {
						RplLogger.LogError(_context, _xoneapp.getAppName(),
								" *** RPL IN: Missing SQL operation. *** ", true);
						return false;
					}

					byte[] maps = retCmd.getBinParam("map");
					if (null == maps) {
						RplLogger.LogError(_context, _xoneapp.getAppName(),
								" *** RPL IN: Missing MAP for operation. *** ", true);
						return false;
					}

					Hashtable<String, String> maptbl = retCmd
							.unSerializeBinParam("map");

					oper = new SqlParser("ROWID");
					if(-1 == oper.ParseSqlString(strSql)) {
						RplLogger.LogError(_context, _xoneapp.getAppName(),
								" *** RPL IN: Sintax error in operation. ***",
								true);
						return false;
					}
					
					// When the failure came from an update of a missing row, the history request
					// is sent and the loop starts again with command 9 so the history arrives
					// before anything else; any other failure ends the pass.
					if (!processSingleOper(oper, strOid, maptbl)) {
						if (m_bAskHistory) {
							if (0 != requestHistoric(oper.GetRowId(), oper.GetTableName(), strOid)) {
								RplLogger.LogError(_context,_xoneapp.getAppName(), " *** RPL IN: Error requesting history. ***",
												true);
								return false;
							} else {
								_LAST_ERROR = RplUtils.EMPTY;
								_LAST_SQL = RplUtils.EMPTY;
								inextCmd = 9;
								continue;
							}
						} else {
							RplLogger.LogError(
									_context,
									_xoneapp.getAppName(),
									" *** RPL IN: Error processing received operation. ***",
									true);
							return false;
						}
					}
				}

				// Errors while recording file fields are only printed, so they never stop the
				// reception.
				if(m_bFilesSupport) {
						try {
							checkFileFields(_context,oper,RplUtils.REPLICA_IN);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				
				inextCmd = 11;
				_bIsReplicaOK=true;

				// The widget is refreshed when the RX count is a multiple of 10; for example after
				// 20 applied statements, but not after 21.
				if (_recordsRX % 10 == 0) {
					updateFixedRecordsWidget(_context,_xoneapp.getAppName());
					RplLogger.WidgetInfo(_context, "Replicando",
							"Recibiendo operaciones.",
							RplUtils.SHARED_STATUS_REPLICAOK);
				}
			} catch (Exception e) {
				RplLogger.LogInfo(" *** RPL IN: Exception(1): "
						+ e.getMessage());
				break;
			}
		}

		return false;
	}

	private boolean processSingleOper(SqlParser Operation, String OperId,
			Hashtable<String, String> Mappings) {
		
		return executeSqlIn(Operation, Mappings, OperId);

	}

	/**
	 * For each mapped field of the statement's table, replaces its local foreign-key value with
	 * the ROWID of the referenced row. Values are the ROWID, "##DELETED##" when no row matches, or
	 * "##NOMAP##" when the match has an empty ROWID; fields absent, empty or "NULL" are left out.
	 * Returns an empty table for unmapped tables and null on any query failure.
	 */
	public Hashtable<String, String> buildMaps(Connection cnn,
			SqlParser Sentence) {

		Hashtable<String, String> result = new Hashtable<String, String>();
		TableMapping mapping;
		ResultSet rs = null;
		String strFld, strValue, strTmp, strSQL;
		Enumeration<String> enm;
		MapItem mapitem;
		boolean bFieldValue;
		String cndValue;

		try {
			mapping = m_mapper.GetTableMapping(Sentence.GetTableName());
			if (null != mapping) {
				
				enm = mapping.getMappings().keys();
				while (enm.hasMoreElements()) {
					strFld = enm.nextElement();
					mapitem = (MapItem) mapping.getMappings().get(strFld);
					bFieldValue = false;

					if (Sentence.FieldExists(strFld)) {
						strValue = Sentence.GetFieldValue(strFld);

						if (!StringUtils.IsEmptyString(strValue)
								&& !strValue.equals("NULL"))
							bFieldValue = true;
						else {
							continue;
						}
					}
					
					if (bFieldValue) {
						strSQL = null;
						// With a conditional mapping the target table depends on a "field=value"
						// key; for a condition field TIPO with value 2 the key is "TIPO=2", and
						// GetMapTable with that key picks the table to search.
						if (mapitem.HasConditions()) {
							strTmp = mapitem.getConditionField();
							if (!StringUtils.IsEmptyString(strTmp)) {

								strTmp += '=';
								// insert
								if (Sentence.GetSqlType() == 1) {
									if (Sentence.FieldExists(strFld)) {
										strTmp += Sentence
												.GetFieldValue(mapitem
														.getConditionField());
									} else {
										strTmp += "NULL";
									}
								} else {

									if (Sentence.FieldExists(strFld)) {
										strTmp += Sentence
												.GetFieldValue(strFld);
									} else {
										// The condition value is read from the stored row, and an
										// empty or missing value becomes NULL in the key.
										strSQL = String
												.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'",
														mapping.GetConditionField(strFld),
														Sentence.GetTableName(),
														Sentence.GetRowId());
										rs = cnn.executeQuery(strSQL);
										if (null == rs)
											return null;

										if (rs.next()) {
											cndValue = DataUtils.RsReadString(
													rs, "__CND__");
											if (StringUtils
													.IsEmptyString(cndValue))
												strTmp += "NULL";
											else
												strTmp += cndValue;
										} else
											strTmp += "NULL";

										rs.close();
										rs = null;
										strSQL = null;
									}
								}

								if (!StringUtils.IsEmptyString(mapping.GetMapTable(strFld,strTmp))) {
									strSQL = String.format("SELECT ROWID FROM %s WHERE %s=%s",
													mapping.GetMapTable(strFld, strTmp),
													mapping.GetMapField(strFld, strTmp),
													Sentence.GetFieldValue(strFld));
								}
							}
						}

						// si no hay condiciones establecidas... buscamos por
						// defecto
						if (StringUtils.IsEmptyString(strSQL))
							strSQL = String.format(
									"SELECT ROWID FROM %s WHERE %s=%s",
									mapping.GetMapTable(strFld),
									mapping.GetMapField(strFld),
									Sentence.GetFieldValue(strFld));

						rs = cnn.executeQuery(strSQL);
						if (null == rs)
							return null;

						// No matching row marks the reference as deleted, which ResolveMappings on
						// the other side turns into NULL.
						if (!rs.next()) {
							strValue = "##DELETED##";
						} else {
							strValue = DataUtils.RsReadString(rs, "ROWID");
							if (StringUtils.IsEmptyString(strValue))
								strValue = "##NOMAP##";
						}

						result.put(strFld, strValue);

						rs.close();
						rs = null;
					}
				}
			}
		} catch (Exception err) {
			if (null != rs)
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}

			result = null;
		}

		return result;
	}

	
	/**
	 * Uses the RL table to find the table T2 related to t1.fldName, then returns the ROWID of the
	 * T2 row whose ID equals value. Returns null when no relation exists, the row is missing or a
	 * query fails; sets _tbl_rl to T2 as a side effect.
	 */
	private String resolveRowidFromRL(String t1, String fldName, String value) {
		final String SQL1 = "select {0} from {1} where ID={2}";
		
		Connection cnn;
		String  resultID = null;
		
		String strSQL;
		ResultSet rs;
		String IDstrSQL;

		String t2Result=RplUtils.EMPTY;
		String f2Result=RplUtils.EMPTY;
	
		strSQL = "select T2,F2 from RL where lower(T1)='" + t1.toLowerCase() + "' and lower(F1)='" +  fldName.toLowerCase() + "'";
		cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);
		
		try {					
					
			rs = cnn.executeQuery(strSQL);
			
			if (rs.next()) {
				t2Result = rs.getString(1);
				f2Result = rs.getString(2);
			}
			
			rs.close();
			
			if (RplUtils.EMPTY.equals(t2Result)
					|| RplUtils.EMPTY.equals(f2Result)) {
				cnn.close();
				return null;
			}
			
			Object[] params = new Object[3];
			params[0] = "ROWID";
			params[1] = t2Result;
			params[2] = value;
			
			_tbl_rl = t2Result;
			// With T2 "CLIENTES" and value "42" this formats to "select ROWID from CLIENTES where
			// ID=42".
			IDstrSQL = MessageFormat.format(SQL1, params);
			rs = cnn.executeQuery(IDstrSQL);
			
			if (rs.next()) {
				resultID = rs.getString(1);
			}
			
			rs.close();
			cnn.close();
						
			return resultID;
			
		} catch (Exception e) {	
			try {
				if (cnn!=null){
					cnn.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}
				
	}

	

	/**
	 * Sends command 42 with a serialized table of device facts: OS, version, model string, display
	 * size, memory and external storage figures, each text value wrapped in double quotes. Returns
	 * true only when the server answers status 0; runCycle does not check the result.
	 */
	private boolean doInventary(Context context) {
		
		boolean bRet=false;

		try {

			Hashtable<String,String> params=new Hashtable<String,String>();
 			RplCommand cmd;
			String sversion ="\"" + android.os.Build.VERSION.RELEASE + "\"";
			String sos="\"Android\"";
			StringBuilder  deviceinfo = new StringBuilder("\"");
						
			deviceinfo.append(android.os.Build.MANUFACTURER);
			deviceinfo.append(" ");
			// Falls back to the device name when the model is empty, so the string reads
			// manufacturer, model or device, product and display size.
			if (!TextUtils.isEmpty(Build.MODEL)) {
				deviceinfo.append(android.os.Build.MODEL);
			} else {
				if (!TextUtils.isEmpty(android.os.Build.DEVICE)) {
					deviceinfo.append(android.os.Build.DEVICE);
				}
			}
			
			deviceinfo.append(" ");
			deviceinfo.append(android.os.Build.PRODUCT);
			deviceinfo.append(" Display:");
			deviceinfo.append(context.getResources().getDisplayMetrics().widthPixels);
			deviceinfo.append("X");
			deviceinfo.append(context.getResources().getDisplayMetrics().heightPixels);
			deviceinfo.append("\"");
			
			params.put("OS",sos);
			params.put("OSVERSION", sversion);
			params.put("DEVICEINFO",deviceinfo.toString());						
			
			StringBuilder  sDate = new StringBuilder("\"");						
			sDate.append(GregorianCalendar.getInstance().getTime().toLocaleString());
			sDate.append("\"");
			params.put("INVENTARYDATE", sDate.toString());
			
			ActivityManager  activityManager = 
				(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			Debug.MemoryInfo devmeninfo = new Debug.MemoryInfo();			
			Debug.getMemoryInfo(devmeninfo);
			
						
			// The Debug totals are in kilobytes and each is scaled by 1000 before summing; 2000,
			// 3000 and 500 give 5,500,000.
			long nTotal = devmeninfo.getTotalPrivateDirty()*1000 + devmeninfo.getTotalPss()*1000 + devmeninfo.getTotalSharedDirty()*1000;
			
			params.put("MEMTOTAL",String.valueOf(memoryInfo.availMem));
			params.put("MEMUSED", String.valueOf(nTotal));		

			
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// Restart it to ensure uptodate info

			stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

			// Both factors are cast to long before multiplying: 1,000,000 blocks of 4096 bytes is
			// 4,096,000,000, beyond int range.
			long totalspace = ((long) stat.getBlockCount())*((long) stat.getBlockSize());
			long available =((long) stat.getAvailableBlocks())*((long) stat.getBlockSize());
			
			params.put("SDTOTAL",String.valueOf(totalspace));
			params.put("SDUSED", String.valueOf(totalspace-available));
						
  			cmd = new RplCommand();
  			cmd.setCommand(42);
  						
  			cmd.SerializeBinParam("plist",params);			
			cmd.setParam("ts", getTs());
			
			cmd.setSID(_xoneapp.get_sid());

			byte[] dataToSend;
			try {
				dataToSend = cmd.prepareBuffer(_xoneapp);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
							
			RplCommand retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend);
			if (null == retCmd) {
				return false;
			} else {
				bRet = (retCmd.getRetStatus() == 0);				
				}
					
			return bRet;
		
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}

	/**
	 * Sends queued local statements in ascending ID order until the queue is empty, returning true
	 * only then. Each statement is parsed, its foreign keys mapped with buildMaps and its file
	 * fields recorded, then sent as command 8; a row is deleted only after status 0, so any
	 * failure leaves it queued to be sent again on the next pass.
	 */
	public boolean doReplicaOut(Context context) {

		ResultSet rs = null;
		String strCmd;
		int repIndex;
		RplCRC _crc = new RplCRC();
		StringBuffer sbCmd;
		StringBuffer sbCmd1;
		byte[] dataToSend;
		RplCommand cmd, retCmd;
		Hashtable<String, String> maps;
		Connection cnn;
		String strOperId;
		SqlParser sentence;

		RplLogger.LogInfo(" *** RPL OUT: start sending operations ");
		
		cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", false);
		
		_lastRPL_CODE = 0;		
		
		while (true) {
			try {
				// MIN over an empty table still returns one row holding NULL, so an empty queue
				// ends the loop through the zero check below when that value reads as 0.
				rs = cnn.executeQuery("SELECT MIN(ID) AS ID FROM master_replica_queue");
				if (!rs.next()) {
					rs.close();
					break;
				}
				repIndex = (int) DataUtils.RsReadLong(rs, "ID");
				rs.close();
				rs = null;
			} catch (Exception e) {
				if (null != rs) {
					try {
						rs.close();
					} catch (SQLException err) {
					}
				}
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}
				return false;
			}

			try {
				Thread.yield();
			} catch (Exception e) {

			}

			if (0 == repIndex)
				break;

			// A row removed between the two queries is simply skipped by starting the loop again.
			sbCmd = new StringBuffer("SELECT * FROM master_replica_queue WHERE ID=");
			sbCmd.append(repIndex);

			try {
				rs = cnn.executeQuery(sbCmd.toString());
				if (!rs.next()) {
					rs.close();
					rs = null;
					continue;
				}

				strCmd = DataUtils.RsReadString(rs, "SQL");
				strOperId = DataUtils.RsReadString(rs, "OPERID");
				rs.close();
			} catch (Exception e) {
				if (null != rs) {
					try {
						rs.close();
					} catch (SQLException err) {
					}
				}
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}
				return false;
			} finally {
				rs = null;
			}

			sentence = new SqlParser("ROWID");
			try {
				// A statement that cannot be parsed ends the pass and stays queued, so the next
				// pass meets it first again.
				if (-1 == sentence.ParseSqlString(strCmd)) {
					RplLogger.LogError(_context,_xoneapp.getAppName(), " *** RPL: Syntax error *** " + strCmd, true);
					try {
						cnn.close();
					} catch (Exception er) {
						er.printStackTrace();
					}
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}
				return false;
			}

			maps = buildMaps(cnn, sentence);

			if (null == maps) {
				RplLogger.LogError(_context,_xoneapp.getAppName(), " *** RPL OUT: Error building mappings. *** ", true);
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}

				return false;
			}
			if (m_bFilesSupport) {
				try {
					checkFileFields(context, sentence, RplUtils.REPLICA_OUT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cmd = new RplCommand();
			cmd.setCommand(8);
			cmd.setParam("ts", getTs());
			cmd.setSID(_xoneapp.get_sid());
			
			RplLogger.LogInfo(" *** RPL OUT: sending: " + strCmd);
			cmd.setParam("sql", strCmd);
			// The CRC is taken over the SQL text encoded as Cp1252 and sent in hex, alongside the
			// statement it covers.
			cmd.setParam("crc", _crc.getHexCRC(strCmd, "Cp1252"));
			cmd.setParam("oid", strOperId);

			try {
				cmd.SerializeBinParam("map", maps);
				dataToSend = cmd.prepareBuffer(_xoneapp);
			} catch (IOException e1) {			
				e1.printStackTrace();
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}
				return false;
			}

			retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend);
			if (null == retCmd) {
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}

				return false;
			} else if (retCmd.getRetStatus() == 0) {
				RplLogger.LogInfo(" *** RPL OUT: sent operation success");
				_lastRPL_CODE = 0;
				sbCmd1 = new StringBuffer("DELETE FROM master_replica_queue WHERE ID=");
				sbCmd1.append(repIndex);
				
				Statement stmt;
				
				try {
					stmt = cnn.createStatement();
					stmt.executeUpdate(sbCmd1.toString());
					stmt.close();
					_recordsTX++;
				} catch (Exception e) {
					e.printStackTrace();
					try {
						cnn.close();
					} catch (Exception er) {
						er.printStackTrace();
					}
					return false;
				}

			} else {
				// Any other status is kept for runCycle, which logs off on 233; the session is
				// cleared here regardless.
				_lastRPL_CODE = retCmd.getRetStatus();
				
				// ERROR ENVIO OPERACION 
				try {
					RplLogger.LogInfo(" *** RPL OUT: sent operation failed.");					
						if(!TextUtils.isEmpty(retCmd.getStringResult())) {
							RplLogger.LogInfo(" *** RPL OUT: Server Error: " + retCmd.getStringResult());
				}
				
					_xoneapp.setLastReplicaStatusOut("Error en el eviando: " + strCmd);
								
				} catch (Exception e) {
					;
				}
				
				logoff();
				try {
					cnn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}
				return false;
			}
		}

		setReplicaLog("0", "", "No hay operaciones");
		RplLogger.LogInfo(" *** RPL OUT: no more operations to send");
		_xoneapp.setLastReplicaStatusOut("No hay más operaciones que enviar");
		try {
			cnn.close();
		} catch (Exception er) {
			er.printStackTrace();
		}
		return true;
	
	}
	
	/**
	 * Checks each field of the statement against the lower-case "table.field" list and queues the
	 * value of every match as a file; for table GEN_DOCUMENTO and field DOCUMENTOCOD the key is
	 * "gen_documento.documentocod".
	 */
	private void checkFileFields(Context context,SqlParser sentence,int ReplicaType) throws Exception {
		if(m_fieldsForFiles != null){
			String tbl = sentence.GetTableName().toLowerCase();
			Enumeration<String> en = sentence.GetFields().keys();
			while(en.hasMoreElements()) {
				String fld = en.nextElement();
				StringBuilder bld = new StringBuilder(tbl);
				bld.append(".");
				bld.append(fld.toLowerCase());			
				if (m_fieldsForFiles.contains(bld.toString())) {
					addFileToQueue(context,sentence.GetFieldValue(fld),ReplicaType);
				}
			}
		}
	
	}
	

	/**
	 * Records a file reference in master_replica_files of the separate files database, once per
	 * path, direction and license. Values that are empty, "NULL" or at most two characters long
	 * are ignored; a value wrapped in single quotes is unwrapped, so "'970.xls'" becomes 970.xls
	 * under _FILE_PATH.
	 */
	private void addFileToQueue(Context context,String getFieldValue,int ReplicaType) throws Exception {
		
		Boolean bExist;
		
		if(!TextUtils.isEmpty(getFieldValue) && !TextUtils.equals("NULL", getFieldValue)) {
			bExist = Boolean.valueOf(true);
			
			if(getFieldValue.length() > 2) {
				String s = getFieldValue;
				if(	getFieldValue.startsWith("'") 
					&& getFieldValue.endsWith("'")) {
					s=getFieldValue.substring(1, getFieldValue.length()-1);
				}
				
				DatabaseFilesHelper db = new DatabaseFilesHelper(context);
				SqliteConnection conn = new SqliteConnection(db.getDatabaseName(), true);
				
				File file = new File(_FILE_PATH + s);
				StringBuilder sql = new StringBuilder();
				sql.append("Select * from master_replica_files where FILENAME='");
				sql.append(file.getAbsolutePath());
				sql.append("' AND REPLICATYPE=");
				sql.append(ReplicaType);
				sql.append(" AND LICENSE='");
				sql.append(_xoneapp.getReplicaLicense());
				sql.append("'");
				Exception ex = null;
				
				// A failing lookup counts as not found, so the insert is still tried.
				try {
					conn.createConnection(db.getWritableDatabase());
					ResultSet rs = conn.executeQuery(sql.toString());
					if(null == rs) 
						bExist = Boolean.valueOf(false);
					else {
						bExist = Boolean.valueOf(rs.next());						
						rs.close();
					}
				}catch (Exception e){
					bExist = Boolean.valueOf(false);
				}
				
				if(!bExist.booleanValue()) {
					sql = new StringBuilder();	
					sql.append("Insert into master_replica_files");
					sql.append(" (FILENAME,STATUS, MAXRETRY,TIMESTAMP,LICENSE,REPLICATYPE)");
					sql.append(" Values ('");
					sql.append(file.getAbsolutePath().replace("\\", "\\\\"));
					sql.append("',0,0,'");
					// New entries start with STATUS 0, MAXRETRY 0 and the current local date-time
					// in the default format.
					sql.append(java.text.SimpleDateFormat.getDateTimeInstance().format(new java.util.GregorianCalendar().getTime()));
					sql.append("','");
					sql.append(_xoneapp.getReplicaLicense());
					sql.append("',");
					sql.append(ReplicaType);
					sql.append(")");
					try {
						conn.execute(sql.toString());				
						} catch (Exception e) {
						ex = e;
					}
				}
				try {
					conn.close();
				}catch (Exception e) {
					ex = e;
				}
				
				// Errors from the insert or the close are rethrown only after the connection has
				// been closed; the callers print them and carry on.
				if(null != ex)
					throw(ex);
			}
		}
	
	}

	void setReplicaLog(ReplicaRecord record) {
		setReplicaLog(record.getRowid(), record.getSqlStm(), RplUtils.EMPTY);
	}

	void setReplicaLog(String rowid, String sqlstm) {
		setReplicaLog(rowid, sqlstm, RplUtils.EMPTY);
	}

	/**
	 * Keeps the last statement, its ROWID, the error text and the current time as the replica log
	 * state.
	 */
	void setReplicaLog(String rowid, String sqlstm, String error) {
		_LAST_ROWID = rowid;
		_LAST_SQL = sqlstm;
		_LAST_ERROR = error;
		_LAST_TIME = Calendar.getInstance().getTime().toString();
	}


	/**
	 * Runs one statement on a fresh connection that is closed even when it fails; only stm is
	 * used, and exceptions reach the caller.
	 */
	void executeUpdateSQL(String stm, String tablename, String rowid,String source) throws Exception {
		Connection cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", false);
		try {
			cnn.executeUpdate(stm);
		} finally {
			cnn.close();
		}
	}

	/**
	 * The reverse of resolveRowidFromRL: follows the RL relation of table.field to T2 and returns
	 * the F2 value of the T2 row with the given ROWID. Returns "-1" when no relation exists and an
	 * empty string when the row is missing; sets _tbl_rl and lets query exceptions reach the
	 * caller.
	 */
	String resolveID(String table, String field, String rowid)
			throws Exception {

		final String SQL1 = "select {0} from {1} where ROWID={2}";
		Connection cnn;
		String strSQL;
		String resultID = RplUtils.EMPTY;
		String T2Result = RplUtils.EMPTY;
		String F2Result = RplUtils.EMPTY;
		ResultSet rs;
		String IDstrSQL;

		
		strSQL = "select T2,F2 from RL where lower(T1)='" + table.toLowerCase()
		+ "' and lower(F1)='" + field.toLowerCase() + "'";
		
		cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);
		
		rs = cnn.executeQuery(strSQL);			
		
		if (rs.next()) {
			T2Result = rs.getString(1);
			F2Result = rs.getString(2);
		}
		
		rs.close();			
		if (RplUtils.EMPTY.equals(T2Result)
				|| RplUtils.EMPTY.equals(F2Result)) {
			cnn.close();
			resultID = "-1";	
			return resultID;
		}
					
		Object[] params = new Object[3];
		params[0] = F2Result;
		params[1] = T2Result;
		params[2] = "'" + rowid + "'";
		
		_tbl_rl = T2Result;

		// With F2 "ID", T2 "CLIENTES" and ROWID "ABC" this formats to "select ID from CLIENTES
		// where ROWID='ABC'".
		IDstrSQL = MessageFormat.format(SQL1, params);			
		rs = cnn.executeQuery(IDstrSQL);
		
		if (rs.next()) {
			resultID = rs.getString(1);
		}
		
		rs.close();
		cnn.close();
		
		return resultID;
		
	}
	

	/**
	 * True when the table holds a row with this ROWID. Any error closes the connection, flags the
	 * database as corrupted when the message mentions "disk image", and is rethrown as a plain
	 * "SQLERROR", which executeSqlIn turns into a failure.
	 */
	boolean rowidExists(String rowid, String tablename) throws Exception {
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);
			ResultSet rs = conn.executeQuery("SELECT ID FROM " + tablename + " WHERE ROWID='" + rowid
					+ "'");
			boolean b = rs.next();
			rs.close();
			conn.close();
			return b;
		} catch (Exception errSql) {
			if (conn != null)
				conn.close();

			if (errSql.getMessage().toLowerCase().indexOf("disk image") != -1) {
				_dbCorrupted = true;
				_xoneapp.setLastReplicaConnection("Database corrupted");
				_xoneapp.setReplicaValue("databaseERROR", "1");
			}

			throw new Exception("SQLERROR");
		}
	}

	/**
	 * Replays every statement in master_replica_iqueue, first in queue order, removing each one
	 * only after it succeeded; returns true when the queue is empty or has been emptied. A failing
	 * statement stays queued and is reported to the server, and the method returns false after a
	 * one-second pause.
	 */
	private boolean runBatch() {
		boolean result=false;
		Connection conn = null;
		ResultSet rs;

		try {
			conn = DriverManager.getConnection(_DB_CNNSTR, "", "", false);
			rs = conn.executeQuery("SELECT COUNT(ID) AS N FROM master_replica_iqueue");
			if (null == rs) {
				RplLogger.LogError(_context,_xoneapp.getAppName(),
						"*** RPL: Input queue access error. ***", true);
				conn.close();
				conn = null;
				return false;
			} else {
				if (!rs.next()) {
					rs.close();
					conn.close();
					return true;
				}
			}
			rs.close();

			while (true) {
				rs = conn
						.executeQuery("SELECT MIN(ID) AS ID FROM master_replica_iqueue");
				if (null == rs) {
					RplLogger.LogError(_context,_xoneapp.getAppName(),
							"*** RPL: Input queue access error (2). ***", true);
					conn.close();
					conn = null;
					return result;
				} else {
					if (!rs.next()) {
						rs.close();
						break;
					}
				}
				long nId = DataUtils.RsReadLong(rs, "ID");
				rs.close();
				if (0 == nId)
					break;
				RplBlock data = getIqueueFirstElement();
				String strRet = applyIqueueElement(data);
				// Both outcomes are thrown with an "SQL:" prefix so the handler below can tell a
				// failed statement from a database error.
				if ("error".equals(strRet) || "next".equals(strRet))
					throw new Exception("SQL:" + data.m_nSQL);
				removeIqueueFirstElement();
			}

			conn.close();
			conn = null;
			return true;
		} catch (Exception errSql) {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}

			if (errSql.getMessage().toLowerCase().indexOf("disk image") != -1) {
				_dbCorrupted = true;
				_xoneapp.setLastReplicaConnection("Database corrupted");
				_xoneapp.setReplicaValue("databaseERROR", "1");
			}

			// Only failed queued statements carry this prefix, so only they are reported to the
			// server with their SQL.
			if (errSql.getMessage().startsWith("SQL:")) {
				sendError("SQL error", errSql.getMessage());
			}

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

		}

		return result;
	}

	/**
	 * Collects the configured date columns of the statement's table that the statement sets, then
	 * rewrites each value with validateDate; isFromServe picks the direction. With an entry
	 * "gen_doc.fecha" to "fecha", a statement on GEN_DOC that sets FECHA has that value rewritten.
	 */
	public void replaceDateFields(SqlParser parser, boolean isFromServe) {
		String currentValue;
		Iterator<String> listOfField;
		Vector allFields = new Vector();

		listOfField = _fechasTable.keySet().iterator();
		String field;

		while (listOfField.hasNext()) {

			field = listOfField.next();

			if (field.equals(parser.GetTableName().toLowerCase() + "." + _fechasTable.get(field))
					&& parser.FieldExists(_fechasTable.get(field).toUpperCase()))
				allFields.addElement(_fechasTable.get(field).toUpperCase());

		}

		listOfField = _fechasTable.keySet().iterator();

		while (listOfField.hasNext()) {
			field = listOfField.next();
			if (field.equals(parser.GetTableName().toLowerCase() + "." + _fechasTable.get(field))) {
				if (parser.FieldExists(_fechasTable.get(field).toUpperCase())) {
					if (!allFields.contains(_fechasTable.get(field).toUpperCase())) {
						allFields.addElement(_fechasTable.get(field).toUpperCase());
					}
				}
			}
		}

		for (int i = 0; i < allFields.size(); i++) {
			String fldname = (String) allFields.elementAt(i);
			currentValue = parser.GetFieldValue(fldname.toUpperCase());
			currentValue = validateDate(
					currentValue,
					isFromServe,
					_fechasTable_time.containsKey(parser.GetTableName()
							.toLowerCase()
							+ "_" + fldname.toLowerCase()));
			parser.SetFieldValue(fldname.toUpperCase(), currentValue);
		}
	}

	/**
	 * Parses the value as year-month-day after turning quotes into spaces and trimming. A positive
	 * time gives the database format, with or without time, for data from the server, or the
	 * server string otherwise; anything else becomes an unquoted NULL. The quotes are put back
	 * around a converted value, and any exception returns the input unchanged.
	 */
	private String validateDate(String pszCurrentValue, boolean isFromServer,
			boolean bHora) {
		Date date;
		String strValue;

		strValue = pszCurrentValue;
		try {
			boolean quotes = strValue.indexOf('\'') != -1;

			if (quotes)
				strValue = strValue.replace('\'', ' ');

			date = XOneUtil.strFromReplicaToDate(strValue.trim(), "ymd");
			
			if (date.getTime() > 0) {

				if (isFromServer) {
					
					if (bHora)
						strValue = XOneUtil.dateToDatabaseFormat(date);
					else
						strValue = XOneUtil.dateToDatabaseFormatZeroTime(date);

				} else {
					strValue = XOneUtil.dateToServerStr(date);
				}
			} else {
				strValue = "NULL";
				quotes = false;
			}

			if (quotes)
				strValue = "'" + strValue + "'";
		} catch (Exception e) {
			strValue = pszCurrentValue;
		}

		return strValue;
	}

	/**
	 * Applies one received statement locally, after checking whether its ROWID already exists. An
	 * insert of an existing row becomes an update of it, a type 2 statement on a missing row
	 * counts as done, and an update of a missing row sets m_bAskHistory and fails. Returns true
	 * when the statement ran or was skipped that way.
	 */
	private boolean executeSqlIn(SqlParser Operation,
			Hashtable<String, String> mapTable, String oid) {

		Connection conn;
		boolean bRowidExists;
		String newCmd;
		String retRowid = Operation.GetRowId();
		lastrowid = retRowid;
		int nType;

		try {
			bRowidExists = rowidExists(retRowid, Operation.GetTableName());
		} catch (Exception e) {
			return false;
		}

		nType = Operation.GetSqlType();
		switch (nType) {
		case 1:
			// insert of an existing row becomes an update
			if (bRowidExists) {
				// The ROWID value moves from the field list into the where clause, since an update
				// must not set the key it selects on.
				Operation.SetSqlType(3);
				Operation.GetFields().remove(Operation.GetRowIdFieldName());
				Operation.SetWhereSentence(" WHERE "
						+ Operation.GetRowIdFieldName() + "='" + retRowid + "'");
			}
			break;

		case 2:
			if (!bRowidExists)
				return true;
			break;

		case 3:
			// the row is missing locally: its history must be requested
			if (!bRowidExists) {
				m_bAskHistory = true;
				return false;
			}
			break;

		default:
			break;
		}

		// The incoming ID is always dropped, so the local ID column is never set from the server's
		// value.
		Operation.GetFields().remove("ID");

		// Mappings are resolved only when the server sent any; a failed resolution fails the
		// statement without running it.
		if ((mapTable.size() > 0) && !ResolveMappings(Operation, mapTable))
			return false;

		newCmd = Operation.RegenerateSql();

		conn = null;
		try {
			conn = DriverManager.getConnection(_DB_CNNSTR, "", "", false);
			conn.executeUpdate(newCmd);
			conn.close();
			_recordsRX++;
		} catch (Exception e) {
			// Which failure is returned depends on the close: if it succeeds the statement fails
			// and is retried, and if it throws the error is logged, reported to the server and the
			// statement counted as done.
			try {
				if (null != conn)
					conn.close();

				RplLogger.LogError(_context,_xoneapp.getAppName(),
						" *** RPL IN: operation failed: " + e.getMessage()
								+ "\nSQL:" + newCmd, true);
				return false;
			} catch (Exception e2) {
				setReplicaLog(retRowid, newCmd, e2.getMessage());
				RplLogger.LogInfo(" *** RPL IN: operation failed: " + newCmd);
				sendError("SQL error", newCmd);
				return true;
			}
		}

		try {
			RplLogger.LogInfo(" *** RPL IN: operation success: " + newCmd);
			if (_replicaTables == null) {
				_replicaTables = new ArrayList<String>();
			}

			// Each changed table is recorded once for the broadcast sent at the end of runCycle.
			if (!_replicaTables.contains(Operation.GetTableName())) {
				_replicaTables.add(Operation.GetTableName());
			}

		} catch (Exception er) {
			setReplicaLog(retRowid, newCmd, er.getMessage());
			RplLogger.LogInfo(" *** RPL IN: operation failed: " + newCmd);
			sendError("SQL error", newCmd);
		}
		
		return true;
	}

	/**
	 * The reverse of buildMaps for inserts and updates: each received ROWID becomes the local ID
	 * of the referenced row. "##DELETED##" sets NULL, "##NOMAP##" keeps the received value, and a
	 * ROWID with no local row also sets NULL. For CLIENTID mapped to CLIENTES with no map field,
	 * ROWID "ABC" of the row with ID 17 sets CLIENTID to 17.
	 */
	private boolean ResolveMappings(SqlParser operation,
			Hashtable<String, String> mapTable) {
		Enumeration<String> enm;
		String strFld, strRowID, strCmd, strTmp, cndValue;
		ResultSet rs = null;
		TableMapping mapping;
		long nTmp;
		Connection conn;

		int nType = operation.GetSqlType();
		if ((nType != 3) && (nType != 1))
			return true;

		mapping = m_mapper.GetTableMapping(operation.GetTableName());
		if (null == mapping)
			return true;

		conn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);
		try {
			enm = mapTable.keys();
			while (enm.hasMoreElements()) {
				strFld = enm.nextElement();
				strRowID = mapTable.get(strFld);

				if (strRowID.equals("##DELETED##")) {
					operation.SetFieldValue(strFld, "NULL");
					continue;
				} else if (strRowID.equals("##NOMAP##"))
					continue;

				strCmd = null;
				// For a conditional mapping the key given to GetMapTable is the condition field,
				// "=" and its value, taken from the statement, or for an update lacking the field,
				// from the stored row, with empty values as NULL.
				if (mapping.HasConditions(strFld)) {
					strTmp = mapping.GetConditionField(strFld);
					if (!StringUtils.IsEmptyString(strTmp)) {

						strTmp += '=';
						if (nType == 1) {
							if (operation.FieldExists(strFld)) {
								strTmp += operation.GetFieldValue(mapping
										.GetConditionField(strFld));
							} else {
								strTmp += "NULL";
							}
						} else {

							if (operation.FieldExists(strFld)) {
								strTmp += operation.GetFieldValue(strFld);
							} else {
								strCmd = String
										.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'",
												mapping.GetConditionField(strFld),
												operation.GetTableName(),
												strRowID);
								rs = conn.executeQuery(strCmd);
								if (null == rs) {
									strTmp += "NULL";

								} else {

									if (rs.next()) {
										cndValue = DataUtils.RsReadString(rs,
												"__CND__");
										if (StringUtils.IsEmptyString(cndValue))
											strTmp += "NULL";
										else
											strTmp += cndValue;
									} else
										strTmp += "NULL";

									rs.close();
									rs = null;
								}
								strCmd = null;
							}
						}

						if (!StringUtils.IsEmptyString(mapping.GetMapTable(
								strFld, strTmp)))
							strCmd = String.format(
									"SELECT %s AS ID FROM %s WHERE ROWID='%s'",
									mapping.GetMapField(strFld, strTmp),
									mapping.GetMapTable(strFld, strTmp),
									strRowID);
					}
				}

				if (StringUtils.IsEmptyString(strCmd)) {
					strTmp = mapping.GetMapTable(strFld);
					// A mapped field with no target table on this side fails the whole statement
					// with a MAPERR log.
					if (StringUtils.IsEmptyString(strTmp)) {
						strTmp = String.format(
								"MAPERR: No hay mapeo para el campo %s en el cliente.",
								strFld);
						RplLogger.LogError(_context,_xoneapp.getAppName(), strTmp,
								true);
						conn.close();
						return false;
					}

					strTmp = mapping.GetMapField(strFld);
					// Without a configured map field the referenced row's ID column is read.
					if (StringUtils.IsEmptyString(strTmp))
						strTmp = "ID";

					strCmd = String.format(
							"SELECT %s AS ID FROM %s WHERE ROWID='%s'", strTmp,
							mapping.GetMapTable(strFld), strRowID);

					rs = conn.executeQuery(strCmd);
					if (null == rs) {
						conn.close();
						return false;
					}

					if (rs.next()) {
						strTmp = mapping.GetMapField(strFld);
						if (StringUtils.IsEmptyString(strTmp))
							strTmp = "ID";
						nTmp = DataUtils.RsReadLong(rs, strTmp);
						strRowID = StringUtils.SafeToString(nTmp);
						operation.SetFieldValue(strFld, strRowID);
					} else {
						operation.SetFieldValue(strFld, "NULL");
					}

					rs.close();
					rs = null;
				}
			}

			conn.close();
			return true;
		} catch (Exception e) {
			if (null != rs)
				try {
					rs.close();
				} catch (SQLException err) {
					err.printStackTrace();
				}
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception er) {
					er.printStackTrace();
				}
			}

			return false;
		}
	}

	/**
	 * Returns the number plus one, treating an unparsable value as 0; "4" gives "5", and "x" gives
	 * "1".
	 */
	String incrementDMIDPR(String dmidpr) {
		int idmid = 0;
		try {
			idmid = Integer.parseInt(dmidpr);
		} catch (Exception e) {
		}
		return String.valueOf(idmid + 1);
	}

	/**
	 * Fetches one block of up to 15 operations with command 30 and stores it in the input queue,
	 * then sends command 31 with the last ID, DMID and their OPERIDs and "nxt" 0. An empty block
	 * is neither stored nor answered with command 31.
	 */
	void readNewBlock() throws IOException {
		RplCommand cmd;
		byte[] dataToSend;
		RplLogger.LogInfo(" *** RPL IN: request new BLOCK");
		
		cmd = new RplCommand();
		cmd.setCommand(30);
		cmd.setParam("ts", getTs());
		cmd.setSID(_xoneapp.get_sid());

		cmd.setParam("bs", "15");

		dataToSend = cmd.prepareBuffer(_xoneapp);		
		RplCommand retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend);		
		byte[] dataToReceived = retCmd.getBinParam("data");	
		retCmd.readBlock(dataToReceived);		
		
		if (retCmd._blockOper.size() == 0)
			return;

		
		prepareQueue(retCmd._blockOper);

		String _lid = String.valueOf(retCmd._nLastID);
		String _ldmid = String.valueOf(retCmd._nLastDMID);
		String _lidOID = String.valueOf(retCmd._lastID_OPERID);
		String _ldmidOID = String.valueOf(retCmd._lastDMID_OPERID);
		// acknowledge the received block
		RplCommand okcmd = new RplCommand();
		okcmd.setCommand(31);
		okcmd.setParam("ts", getTs());
		okcmd.setSID(_xoneapp.get_sid());
		okcmd.setParam("ldmid", _ldmid);
		okcmd.setParam("lid", _lid);

		okcmd.setParam("ldoid", _ldmidOID);
		okcmd.setParam("loid", _lidOID);

		okcmd.setParam("nxt", "0");

		byte[] okdataToSend = okcmd.prepareBuffer(_xoneapp);
		retCmd = _xoneapp.transferData(_REPLICA_URL, okdataToSend, "binary/rcmd", true);	

		return;
	}

	/**
	 * Replays the input queue until it is empty, returning 0 then or on an exception, and 1 when
	 * the same ROWID has failed five times in a row. nextCommand "rhst" sends a history request
	 * for the row a statement needed instead of taking the next element; "rrs" and "rrokex" both
	 * take the next element.
	 */
	public int procesIQueue() {
		String oid = RplUtils.EMPTY;
		String rid = RplUtils.EMPTY;
		String nextCommand = "rrs";
		String dmidpr = "0";
		String retCode = RplUtils.EMPTY;
		
		_lastRPL_CODE = 0;
		
		RplBlock data = null;


		RplLogger.LogInfo(" *** RPL IN: processing IQUEE");
		

		while (true) {
			try {
				Thread.yield();
			} catch (Exception e) {
			}

			if (getIqueueSize() == 0) {
				return 0;
			}
		

			// After every 200 passes the loop collects garbage and pauses 100 ms.
			if (iProcessCount > 200) {
				try {
					iProcessCount = 0;
					System.gc();
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}

			iProcessCount++;

			try {
				_LAST_ERROR = RplUtils.EMPTY;
				_LAST_SQL = RplUtils.EMPTY;

				Hashtable m_hMapInfo = null;
				if (!"rhst".equals(nextCommand)) {

					data = getIqueueFirstElement();
					_currentSql = data.m_nSQL;
					oid = data.m_OID;
					dmidpr = String.valueOf(data.m_nDMIDPR);
					m_hMapInfo = data.m_hMapInfo;
					retCode = applyIqueueElement(data);
				}

				// there are any historic record needed?
				if ("rhst".equals(nextCommand)) {

					RplCommand retCmd;
					RplCommand cmd;

					cmd = new RplCommand();
					cmd.setCommand(12);

					cmd.setParam("rid", rid.trim());
					if (!"".equals(dmidpr)) {
						// The request carries the waiting element's DMIDPR plus one; the queue
						// runs higher DMIDPR values first, so a history block stored with that
						// priority is replayed before the element that needed it.
						cmd.setParam("dmidpr", incrementDMIDPR(dmidpr));
					}

					cmd.setParam("ts", getTs());

					cmd.setSID(_xoneapp.get_sid());
					cmd.setParam("tbl", _tblname);
					cmd.setParam("oid", oid);

					byte[] dataToSend = cmd.prepareBuffer(_xoneapp);
					retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend, "binary/rcmd",false);
					
						
					if (retCmd.getRetStatus() == 0) {
						readNewBlock();
						nextCommand = "rrs";
						continue;
					} else {
						// A refused history request drops the waiting element, records the status
						// and reports its SQL to the server.
						removeIqueueFirstElement(); // borrar el primer elemento
						_lastRPL_CODE = retCmd.getRetStatus();
						_LAST_ERROR= String.valueOf(retCmd.getRetStatus());
						sendError("nak error",_currentSql);
						nextCommand = "rrs";
						continue;
					}
				}

				// The element stays queued while its history is requested on the next pass, for
				// the ROWID applyIqueueElement left in _rid.
				if ("next".equals(retCode)) {
					// continuar sin borrar el elemento actual

					nextCommand = "rhst";
					rid = _rid;
					continue;
				} else if ("sqlerror".equals(retCode)) {

					if (lastErrorRowid == null)
						lastErrorRowid = "";

					if (!lastErrorRowid.equalsIgnoreCase(lastrowid)) {
						lastErrorRowid = lastrowid;
						_last_retry = 0;
					} else {
						_last_retry = _last_retry + 1;
						if (_last_retry > 3) {
							_last_retry = 0;
							return 1;

						}
					}

					RplLogger.LogInfo(" *** RPL IN: Error rowidexist failed");

					
					continue; // dejar el elemento para rehacerlo

				} else if ("error".equals(retCode)) {					
					// A failure leaves the element queued for a retry; failures of the same ROWID
					// count up from 0, so the fifth failure in a row returns 1.
					if (lastErrorRowid == null)
						lastErrorRowid = "";

					if (!lastErrorRowid.equalsIgnoreCase(lastrowid)) {
						lastErrorRowid = lastrowid;
						_last_retry = 0;
					} else {
						_last_retry = _last_retry + 1;
						if (_last_retry > 3) {
							_last_retry = 0;
							return 1;
						}
					}
					RplLogger.LogInfo(" *** RPL IN: Error executeSqlIn: " + _currentSql);

					continue; // dejar el elemento para rehacerlo
				}

				// se puede borrar el operID
				if (!"rhst".equals(nextCommand)) {
					removeIqueueFirstElement();
				}
				nextCommand = "rrokex";
				rid = retCode;
				continue;

			} catch (Exception err) {

				RplLogger.LogInfo(" *** RPL IN: Exception: "
						+ err.getMessage());

				return 0;
			}

		}
	}

	/**
	 * Runs one queued block operation as the single mode runs a received one: "next" when the row
	 * it updates is missing here (its history must be asked for), "error" when it fails, else its ROWID.
	 */
	private String applyIqueueElement(RplBlock data) throws Exception {
		SqlParser oper = new SqlParser("ROWID");
		if (-1 == oper.ParseSqlString(data.m_nSQL))
			return "error";
		if (processSingleOper(oper, data.m_OID, data.m_hMapInfo))
			return oper.GetRowId();
		if (!m_bAskHistory)
			return "error";
		// Cleared here so the next element does not inherit the request; _rid and _tblname feed
		// the history request built by procesIQueue.
		m_bAskHistory = false;
		_rid = oper.GetRowId();
		_tblname = oper.GetTableName();
		return "next";
	}

	private void removeIqueueFirstElement() {
		Connection conn = DriverManager.getConnection(_DB_CNNSTR, "", "", false);
		try {
			// Must use the same ordering as getIqueueFirstElement so the element removed is the
			// one just applied; errors are only logged.
			conn.executeUpdate("DELETE FROM master_replica_iqueue WHERE ID=(SELECT ID FROM master_replica_iqueue ORDER BY DMIDPR DESC, ID LIMIT 1)");
			conn.close();
		} catch (Exception e) {
			RplLogger.LogError(_context, _xoneapp.getAppName(), " *** RPL IN: Input queue access error. " + e.getMessage(), true);
		}
	}

	/**
	 * The next operation of master_replica_iqueue (a row's history, of a higher DMIDPR, ahead of the
	 * operation that asked for it, else the oldest), or null when it is empty.
	 */
	private RplBlock getIqueueFirstElement() {
		SqliteConnection conn = (SqliteConnection) DriverManager.getConnection(_DB_CNNSTR, "", "", true);
		RplBlock data = null;
		try {
			// A raw cursor reads the MAP blob; rows with IDs 5 and 9 and DMIDPR 0 and 1 give ID 9
			// first, and equal DMIDPR values run in ID order.
			android.database.Cursor cur = conn._conn.rawQuery("SELECT OPERID,SQL,MAP,DMIDPR FROM master_replica_iqueue ORDER BY DMIDPR DESC, ID LIMIT 1", null);
			if (cur.moveToFirst()) {
				data = new RplBlock();
				data.m_OID = cur.getString(0);
				data.m_nSQL = cur.getString(1);
				data.m_hMapInfo = new RplCommand().unSerializeMap(cur.getBlob(2));
				data.m_nDMIDPR = cur.getInt(3);
			}
			cur.close();
			conn.close();
		} catch (Exception e) {
			RplLogger.LogError(_context, _xoneapp.getAppName(), " *** RPL IN: Input queue access error. " + e.getMessage(), true);
		}
		return data;
	}

	/**
	 * Returns the number of queued statements; an access error also yields 0, which ends
	 * procesIQueue's loop.
	 */
	private int getIqueueSize() {	
		Connection conn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);
		int nSize = 0;
		try {
			ResultSet rs = conn.executeQuery("SELECT COUNT(ID) AS N FROM master_replica_iqueue");
			if (rs.next())
				nSize = DataUtils.RsReadInt(rs, "N");
			rs.close();
			conn.close();
		} catch (Exception e) {
			RplLogger.LogError(_context, _xoneapp.getAppName(), " *** RPL IN: Input queue access error. " + e.getMessage(), true);
		}
		return nSize;
	}

	/**
	 * True when the first operation of a non-empty list has its DMID flag set, false for an empty
	 * list.
	 */
	public boolean IsFirstDMID(Vector listOper) {
		RplBlock data = null;
		boolean bDMID = false;
		if (listOper.size() > 0) {
			data = (RplBlock) listOper.elementAt(0);
			bDMID = data.m_bDMID;
		}
		return bDMID;
	}

	/**
	 * Stores the operations in list order, so IDs follow the order received within the same
	 * DMIDPR.
	 */
	public void prepareQueue(Vector listOper) {
		RplBlock data;
		for (int i = 0; i < listOper.size(); i++) {
			data = (RplBlock) listOper.elementAt(i);
			insertElementInIqueue(data);
		}
	}

	/**
	 * Keeps a received operation in master_replica_iqueue (ID, OPERID, SQL, MAP, DMIDPR) until it
	 * has been run; the map is kept as RplCommand serializes it.
	 */
	private void insertElementInIqueue(RplBlock data) {
		SqliteConnection conn = (SqliteConnection) DriverManager.getConnection(_DB_CNNSTR, "", "", false);
		try {
			RplCommand cmd = new RplCommand();
			// The map is serialized through a spare RplCommand so the stored bytes are what
			// unSerializeMap reads back; bound parameters keep the SQL text exactly as received.
			cmd.SerializeBinParam("map", data.m_hMapInfo);
			conn._conn.execSQL("INSERT INTO master_replica_iqueue (OPERID,SQL,MAP,DMIDPR) VALUES (?,?,?,?)",
					new Object[] { data.m_OID, data.m_nSQL, cmd.getBinParam("map"), data.m_nDMIDPR });
			conn.close();
		} catch (Exception e) {
			RplLogger.LogError(_context, _xoneapp.getAppName(), " *** RPL IN: Input queue access error. " + e.getMessage(), true);
		}
	}

	/**
	 * Replays leftovers with runBatch first, then asks for one block of up to 15 operations.
	 * Status 202 or an empty block replays what is queued and returns true; 233 and any other
	 * status log off and return false. A block is acknowledged with command 31, stored, replayed
	 * and followed by runBatch; every branch returns, so a call handles at most one block.
	 */
	public boolean doReplicaInBlock() {

		int inextCmd = 30;
		RplCommand retCmd, cmd;
		byte[] dataToSend;
		boolean bBlockfinish = false;

		if (!runBatch()) {
			_xoneapp.setLastReplicaStatusIn("Error procesando lotes pendientes.");
			RplLogger.LogError(_context,_xoneapp.getAppName(),
					" *** RPL IN: Pending batch processing error. ***", true);
			return false;
		} else {
			RplLogger.LogInfo(" *** RPL IN: starting to receive operations");
		}
		String _lid;
		String _ldmid;
		String _lidOID;
		String _ldmidOID;

		while (!bBlockfinish) {
			try {
				_LAST_ERROR = RplUtils.EMPTY;
				_LAST_SQL =RplUtils.EMPTY;

				cmd = new RplCommand();
				cmd.setCommand(inextCmd);
				cmd.setParam("ts", getTs());
				cmd.setSID(_xoneapp.get_sid());

				if (inextCmd == 30)
					cmd.setParam("bs", "15");

				dataToSend = cmd.prepareBuffer(_xoneapp);

				retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend);

				if (retCmd.getRetStatus() == 202) {
					bBlockfinish = true;
					if (retCmd._blockOper.size() == 0) {
						procesIQueue(); // if there is anything on queue.
					}

					_xoneapp.setLastReplicaStatusIn("No hay opereaciones por recibir");
					RplLogger.LogInfo(" *** RPL IN: no records to receive");
					return true;
				} else if (retCmd.getRetStatus() == 233) {

					RplLogger.LogInfo(" *** RPL IN: invalid session");

					logoff();
					return false;

				} else if (retCmd.getRetStatus() == 0) {

					byte[] _blocks =retCmd.getBinParam("data");

					retCmd.readBlock(_blocks);
					if (retCmd._blockOper.size() == 0) {
						procesIQueue(); // if there is anything on queue.
						bBlockfinish = true;
						return true;
					} else {
						_lid = String.valueOf(retCmd._nLastID);
						_ldmid = String.valueOf(retCmd._nLastDMID);
						_lidOID = String.valueOf(retCmd._lastID_OPERID);
						_ldmidOID = String.valueOf(retCmd._lastDMID_OPERID);

						RplCommand okcmd = new RplCommand();
						okcmd.setCommand(31);
						okcmd.setParam("ts", getTs());
						okcmd.setSID(_xoneapp.get_sid());
						okcmd.setParam("ldmid", _ldmid);
						okcmd.setParam("lid", _lid);

						okcmd.setParam("ldoid", _ldmidOID);
						okcmd.setParam("loid", _lidOID);

						okcmd.setParam("nxt", "0");

						byte[] okdataToSend = okcmd.prepareBuffer(_xoneapp);

						_xoneapp.transferData(_REPLICA_URL, okdataToSend, "binary/rcmd", true);
						
						prepareQueue(retCmd._blockOper);

						// A result of 1 means one ROWID kept failing, and the pass ends with
						// false, leaving it queued.
						if (procesIQueue() == 1) {
							return false;
						}

						return runBatch();

					}
				} else {
					bBlockfinish = true;
					logoff();
					return false;
				}
			} catch (Exception err) {
				RplLogger.LogInfo(" *** RPL IN: Exception(1): " + err.getMessage());
				break;
			}
		}

		return false;
	}

	/**
	 * Sends command 12 asking for the history of a row, then clears m_bAskHistory and returns the
	 * status; 233 also clears the session. Any exception clears the session and returns -1.
	 */
	public int requestHistoric(String ROWID, String TableName, String OperId) {

		int result = 0;
		try {
			RplCommand retCmd;
			RplCommand cmd;
			
			RplLogger.LogInfo(" *** RPL IN: requesting historic od record: " + ROWID + " Tbl: " + TableName);
			cmd = new RplCommand();
			cmd.setCommand(12);
						
			cmd.setParam("rid", ROWID);
			cmd.setParam("tbl", TableName);
			cmd.setParam("oid", OperId);			
			cmd.setParam("ts", getTs());	
			
			cmd.setSID(_xoneapp.get_sid());
						
			byte[] dataToSend = cmd.prepareBuffer(_xoneapp);
									
			retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend);
			
			m_bAskHistory = false;

			if (retCmd.getRetStatus() != 0) {
				if (retCmd.getRetStatus() == 233)
					initSid();
			}

			result = retCmd.getRetStatus();
			return result;

		} catch (Exception e) {
		}

		initSid();
		result = -1;
		return result;
	}

	public byte[] calculateMD5Digest(byte[] plainText) throws IOException {
		return null;
	}

	public byte[] readFileFully(String filepath) {
		return null;
	}

	public Hashtable getFileQueueMap() {
		return null;
	}

	/**
	 * Sends the map of queued files with command 14 and returns the server's map on status 0, null
	 * on any other status or failure; an empty map is returned without being sent.
	 */
	public Hashtable doReplicaFhash() {

		Hashtable filesToReplicate = getFileQueueMap();

		if (filesToReplicate.size() > 0) {
			try {
				RplCommand retCmd;
				RplCommand cmd;

				cmd = new RplCommand();
				cmd.setCommand(14);

				cmd.SerializeBinParam("map", filesToReplicate);
				cmd.setParam("ts", getTs());
				cmd.setSID(_xoneapp.get_sid());

				byte[] dataToSend = cmd.prepareBuffer(_xoneapp);
				retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend,
						"binary/rcmd", true);

				if (retCmd.getRetStatus() == 0) {
					filesToReplicate = retCmd.unSerializeBinParam("map");
					return filesToReplicate;
				}

			} catch (Exception innerException) {
			}
			filesToReplicate = null;
		}

		return filesToReplicate;
	}
	

	/**
	 * Sends a file in 10240-byte blocks; 25,000 bytes make 3 blocks of 10240, 10240 and 4520.
	 * Command 15 announces the file and the reply's "lb" names the block to send first and "id"
	 * the transfer; each block then goes as command 16 with its CRC. Returns true when the last
	 * reply had status 0.
	 */
	public boolean doReplicaFileBlock(String filename) {		
		
		RplCRC _crc = 	new RplCRC();		
		byte[] fullData;	
		
		int packetSize = 10240; // 10 kb buffer
		int numOfBlocks = 0;
		
		long fileSize;		
		int curoffset;
		int len;
		
		RplCommand retCmd, cmd;
		
		String filepath =_FILE_PATH + filename;
	
		if (null == (fullData = readFileFully(filepath))) {			
			return false;		
		} else if (fullData.length == 0) {
			return false;
		}
		
		fileSize = fullData.length;		
		numOfBlocks=0;
		numOfBlocks = (int)((double)fileSize / (double)packetSize) + (fileSize % packetSize > 0 ? 1 : 0);

		cmd = new RplCommand();
		cmd.setCommand(15);
		cmd.setParam("file", filename);
		cmd.setParam("blocksize", String.valueOf(packetSize));
		cmd.setParam("blocks", String.valueOf(numOfBlocks));

		cmd.setParam("ts", getTs());

		cmd.setParam("cpx", "0");
	
		cmd.setSID(_xoneapp.get_sid());

		byte[] dataToSend;
		try {
			dataToSend = cmd.prepareBuffer(_xoneapp);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend,"binary/rcmd", true);
		
		if (retCmd.getRetStatus() == 0) {
			
			  String lb =retCmd.getParam("lb");
			  String fileId = retCmd.getParam("id");
			  
			  for (int i = 0; i < numOfBlocks; i++) {
			
				  // Blocks before the one the server names are skipped, so lb "1" resumes at block
				  // 1; after a block succeeds lb moves to the next index, and a failure stops the
				  // loop.
				  if (lb.equals(String.valueOf(i))) {
					  // send file
					  curoffset = i * packetSize;
					  
					  if ((fileSize - curoffset) > packetSize) {
						  len = packetSize;
					   } else {
						  len = (int)(fileSize - curoffset); 
					   }
					  
					  byte[] filedata = new byte[len];
					  for (int k = 0; k < len; k++) {
						  filedata[k] = fullData[curoffset + k];
						 }
					   
					  cmd = new RplCommand();
					  cmd.setCommand(16);
					  cmd.setSID(_xoneapp.get_sid());
					  cmd.setParam("id", fileId);
					   	
					  cmd.setParam("ts", getTs());
					 
					  cmd.setParam("blocks", String.valueOf(numOfBlocks));
					  cmd.setParam("blocksize",String.valueOf(fileSize - curoffset > packetSize ? packetSize : (int)(fileSize - curoffset)));
					    					  
					  cmd.setParam("block", String.valueOf(lb));
					  cmd.setParam("crc", _crc.getHexCRC(filedata));
					
					  try {
						cmd.setBinParam("data", filedata);
						 dataToSend = cmd.prepareBuffer(_xoneapp);
					} catch (IOException e) {
						e.printStackTrace();
					}

	
					retCmd = _xoneapp.transferData(_REPLICA_URL, dataToSend,"binary/rcmd", true);
	
					if (retCmd.getRetStatus() == 0) {						
						lb = String.valueOf(i + 1);
					} else {
						break;	
						}
				}
				  	
			}	
		}
		
	return retCmd.getRetStatus() == 0;
}
	
	public void doReplicaFile() {
	}

	/**
	 * Builds the table mapper from the database with a read-only connection; returns false when
	 * its Initialize fails or anything throws, which makes initialize fail too.
	 */
	public boolean initRL() {
		Connection cnn = null;
		boolean result = false;

		_rlTable.clear();
 
		try {
			cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);
			
			try {
				m_mapper = new SqlMapper("ROWID");
				if (!m_mapper.Initialize(cnn, false)) {
					cnn.close();
					return result;
				}
			} catch (Exception err) {

				err.printStackTrace();
				RplLogger.LogError(_context,_xoneapp.getAppName(), err.getMessage(),  true);
				if (null != cnn)
					try {
						cnn.close();
					} catch (Exception e_local) {
						e_local.printStackTrace();
					}

				return result;
			}

			cnn.close();
			result = true;

		} catch (Exception e_sql) {

			if (null != cnn)
				try {
					cnn.close();
				} catch (Exception e_local) {
					e_local.printStackTrace();
					RplLogger.LogError(_context, _xoneapp.getAppName(), e_local.getMessage(), true);
				}
		}

		return result;
	}

	/**
	 * Reads master_columnas_fechas into the date lookups; TABLA "Pedidos", COLUMNA "Fecha", HORA
	 * "1" gives "pedidos.fecha" to "fecha" and time key "pedidos_fecha". A missing table is only
	 * logged, and the method always returns true.
	 */
	public boolean initDateColumns() {
		Connection cnn = null;
		ResultSet rs = null;
		String table;
		String columna;
		String columna_hora;

		_fechasTable_time.clear();
		_fechasTable.clear();

		String strSQL;
		try {
			strSQL = "select * from master_columnas_fechas";
			
			cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);			
			rs = null;

			try {
				rs = cnn.executeQuery(strSQL);
				while (rs.next()) {
					table = rs.getString("TABLA");
					columna = rs.getString("COLUMNA");
					columna_hora = rs.getString("HORA");
					if (null != table && null != columna) {
						_fechasTable.put(table.toLowerCase() + "." + columna.toLowerCase(),
								columna.toLowerCase());
						if ("1".equalsIgnoreCase(columna_hora)) {
							_fechasTable_time.put(table.toLowerCase() + "_"
									+ columna.toLowerCase(), "1");
						}
					}
				}
				rs.close();
				rs = null;
			} catch (Exception err) {
				RplLogger.LogInfo(" *** RPL: Date table not present or access error. Ignoring. *** ");
			}
			
			cnn.close();

		} catch (Exception innerException) {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (cnn != null) {
				try {
					cnn.close();
				} catch (Exception xe) {
					xe.printStackTrace();
				}
			}
		}
		return true;
	}

	public void repairDatabase() {

	}

	/**
	 * Runs one replication pass and returns true unless a step failed. With the radio on and an
	 * address known it logs on if needed, sends the inventory, sends queued statements, receives,
	 * and replays queued input in block mode; any failure clears the session and ends the pass.
	 */
	public Boolean runCycle(Context context, RplTask task) {
		
		_context = context;
		_task = task;

		
		if (_replicaTables == null) {
			_replicaTables = new ArrayList<String>();
		} else {
			_replicaTables.clear();
		}

		_stop = false;
		_ErrorReplica=false;
		
		
		while (!_stop) {
		
			RplLogger.WidgetInfo(context, "Iniciando Replica",	"",	RplUtils.SHARED_STATUS_REPLICAOK);

			RplLogger.LogInfo(" *** RPL: starting main ");

			_running = true;

			RplLogger.LogInfo(" *** RPL: start database connection ");		
				
			_operationsByTable.clear();
			
			try {
				
				_xoneapp.setLastReplicaConnection(context.getString(R.string.tryconnect));
								
				// With the radio off nothing is tried, and the pass ends without being marked as
				// an error.
				if (RplUtils.isRadioOn()) {

					_REPLICA_URL = _xoneapp.getReplicaAddress();
					
					RplLogger.WidgetInfo(
							context,
							"Xone Replicator",
							context.getString(R.string.startconnection),
							RplUtils.SHARED_STATUS_REPLICAOK);

					if (_REPLICA_URL == null) {
						RplLogger.LogInfo(" *** RPL: "+ context.getString(R.string.noserverurl));

						RplLogger.WidgetInfo(context,"Xone Replicator",
								context.getString(R.string.noserverurl),
								RplUtils.SHARED_STATUS_REPLICAOK);
					
						_stop = true;
						_xoneapp.setLastReplicaConnection(context.getString(R.string.noserver1));
						_ErrorReplica=true;
						break;
					}

					// A failed logon marks the pass as an error, but the following steps are still
					// reached; each checks isOnline and is skipped.
					if (!isOnline()) {
						_xoneapp.doLogon();
						_ErrorReplica=!isOnline();						
					}
				
										
					Thread.yield();

					if (isOnline()) {					
						
						// enviar inventario
						doInventary(context);
						
						if (!doReplicaOut(context)) {
							RplLogger.LogError(_context,_xoneapp.getAppName(), " *** RPL: Send failed. *** ", true);
							_stop = true;
							_xoneapp.setLastReplicaConnection("Ha fallado el envío");
							RplLogger.WidgetInfo(context, "Replica Error","Ha Fallado el envio.",RplUtils.SHARED_STATUS_REPLICAERROR);
							_ErrorReplica=true;		
							logoff();							
							
							break;
						}						

						updateFixedRecordsWidget(context,_xoneapp.getAppName());
						RplLogger.WidgetInfo(
								context,
								"Replicando",
								context.getString(R.string.sendoper),
								RplUtils.SHARED_STATUS_REPLICAOK);
						_xoneapp.setLastReplicaConnection(Calendar.getInstance().getTime().toString());
					}
					
					// A 233 status from the send clears the session, so the receive step below is
					// skipped.
					if (_lastRPL_CODE == 233) {
						logoff();
					}

					Thread.yield();

					if (isOnline()) {
						if (!doReplicaIn()) {
							RplLogger.LogError(_context,_xoneapp.getAppName(),
									" *** RPL IN: Error receiving operations. ***", true);
							_stop = true;
							_xoneapp.setLastReplicaConnection("Ha fallado la recepción.");
							_ErrorReplica=true;
							logoff();
							
							break;
						}
						
						updateFixedRecordsWidget(context,_xoneapp.getAppName());
						RplLogger.WidgetInfo(
								context,
								"Replicando",
								context.getString(R.string.recoper),
								RplUtils.SHARED_STATUS_REPLICAOK);
						_xoneapp.setLastReplicaConnection(Calendar.getInstance() .getTime().toString());
					}

					// Replays anything still left in the input queue, since receiving can end with
					// statements stored but not applied.
					if (m_bBlockDownload) {
						if (!runBatch()) {
							RplLogger.LogError(_context,_xoneapp.getAppName(),
									" *** RPL IN: Error executing received batch. ***", true);
							_stop = true;
							_xoneapp.setLastReplicaConnection("Ha fallado la recepción.");
							_ErrorReplica=true;
							logoff();
							
							break;
						}
					}				
				
				}
				_stop=true;
			}catch(Exception e){				
				_stop=true;
				_ErrorReplica=true;
			}
			
			RplLogger.LogInfo(" *** RPL: close database connections");
			_connectionFactory = null;

			
			RplLogger.LogInfo(" *** RPL: main proc completed. ");
		}

		if (_replicaTables != null) {
			if (_replicaTables.size() > 0) {

				Intent intent = new Intent();
				intent.setAction(REPLICA_OK);
				// explicit to this package: manifest receivers get no implicit broadcasts (API 26+)
				intent.setPackage(context.getPackageName());
				// Sent only when at least one incoming statement changed a table; the "database"
				// extra is the first 8 characters of the replica license.
				intent.putStringArrayListExtra("tables", _replicaTables);
				intent.putExtra("database", _xoneapp.getReplicaLicense()
						.substring(0, 8));

				context.sendBroadcast(intent);
			}
		}

		_running = false;

		return !_ErrorReplica;
		
	}

	/**
	 * Adds this pass's counters to the totals stored in shared preferences, unlike
	 * updateFixedRecordsWidget, which overwrites them.
	 */
	private void updateRecordsWidget(Context context) {
		SharedPreferences prefs;
		int nRecordsTX;
		int nRecordsRX; 
		SharedPreferences.Editor edt;
		
		prefs = context.getSharedPreferences("com.pelvera.replicator.shared",Context.MODE_PRIVATE);
		nRecordsTX = prefs.getInt("tx", 0) + _recordsTX.intValue();
		nRecordsRX = prefs.getInt("rx", 0) + _recordsRX.intValue();
		
		edt = prefs.edit();
		edt.putInt("tx",nRecordsTX);
		edt.putInt("rx",nRecordsRX); 
		edt.commit();
	}

	/**
	 * Writes the current counters to the log and to shared preferences; failures in either are
	 * ignored.
	 */
	private void updateFixedRecordsWidget(Context context,String appname) {
		SharedPreferences prefs;
		SharedPreferences.Editor edt;
		
		try {
			RplLogger.writeTxRxOperations(context, appname, String.valueOf(_recordsTX),String.valueOf(_recordsRX));
		} catch (Exception e1) {
			;
		}
		
		try {
			prefs = context.getSharedPreferences("com.pelvera.replicator.shared",Context.MODE_PRIVATE);
			edt = prefs.edit();
			edt.putInt("tx",_recordsTX);
			edt.putInt("rx",_recordsRX);
			edt.commit();
		} catch (Exception e) {
			;
		}
	
	}

		
	private void logoff() {
		
		initSid();
	}

	private boolean isOnline() {
		return isValidSid();
	}

	/**
	 * Runs VACUUM as a health check; any failure returns false.
	 */
	public boolean isDatabaseOK() {

		try {
			executeUpdateSQL("VACUUM", "", "rowid","maintenance");
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	/**
	 * Runs the daily work at most once per hour-3 window: calls at 2:50 arm the flag, 3:05 runs
	 * and clears it, 3:40 does nothing, and 4:00 arms it again.
	 */
	public void runOnDayMaintenance() {

		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != 3) {
			_cleanMaintenance = true;
		} else {
			if (_cleanMaintenance) {

				RplLogger.LogInfo(" *** RPL: running one day cleaning");
				_cleanMaintenance = false;
				runOnDayMaintenanceSQL();
			}
		}
	}

	public void runOnDayMaintenanceSQL() {
	}

	/**
	 * Writes a non-ASCII value to test_utf and reads it back, printing a line when the text
	 * survives the round trip; errors are ignored.
	 */
	public void TestUtf() {
		String strSQL;
		String strSQLUpdate;
		Connection cnn;
		ResultSet rs;

		try {

			strSQL = "select * from test_utf where id=1";
			strSQLUpdate = "update test_utf set T1='ÑO' where id=1";

			executeUpdateSQL(strSQLUpdate, "test_utf", "rowid","");
			cnn = DriverManager.getConnection(_DB_CNNSTR, "", "", true);			
			rs = cnn.executeQuery(strSQL);

			while (rs.next()) {

				String tableKey = rs.getString("T1");
				if ("ÑO".equals(tableKey))
					System.out.println("CONVERT");

			}
			rs.close();

		} catch (Exception innerException) {

		}
	}

	public void stopService() {
	}

	public void setRecordsRX(Integer _recordsRX) {
		this._recordsRX = _recordsRX;
	}

	public Integer getRecordsRX() {
		return _recordsRX;
	}

	public void setRecordsTX(Integer _recordsTX) {
		this._recordsTX = _recordsTX;
	}

	public Integer getRecordsTX() {
		return _recordsTX;
	}

	void setRunning(boolean _running) {
		this._running = _running;
	}

	public boolean isRunning() {
		return _running;
	}


}
