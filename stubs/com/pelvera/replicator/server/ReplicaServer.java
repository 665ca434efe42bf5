package com.pelvera.replicator.server;

import com.pelvera.replicator.ICryptProvider;
import com.pelvera.replicator.XOneApplicationDescriptor;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.sqlmanage.SqlParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import xone.utils.NumberUtils;

/**
 * Stands in for the replication server that the replicator (XOneApplicationDescriptor.transferData,
 * RplService, ReplicaFilesSendThread) talks to, which can't be had. One command per TCP connection:
 * it reads the 36-byte little-endian header (code, status, text and binary parameter counts, the
 * 16-byte session id, dataSize) and dataSize bytes of parameters, answers and closes.
 * IDENT and LOGON with the client's key exchange (AES/CBC, the DeriveKey of the server type it
 * announces), then SETPM, RTS, RRS/RROKEX, RRSB/RRBOK, RHST, RPERR and FTS/BTS over the session keys.
 * Operations and files are kept in memory per client (the identity the client logs on with); no
 * licence is validated. Every operation received or queued is also kept in order, so that RHST can
 * answer a row's history. The client's own RplCommand, RplCRC and key derivation are used
 * (XOneApplicationDescriptor's private DeriveKey and LogonKeyData, reached by reflection).
 */
public class ReplicaServer implements Runnable {
	public static final int RPLR_ERROR = 1;

	/** An operation received from a client (RTS) or queued for one (RRS, RRSB). */
	public static class Operation {
		public int m_nIdx;
		public String m_strOid;
		public String m_strSql;
		public Hashtable<String, String> m_hMap;
		/** History level (DMIDPR): a row's history goes one level above the operation that asked for it. */
		public int m_nDmidpr;
	}

	private static class Session implements ICryptProvider {
		String m_strLicense;
		SecretKeySpec m_clientKey, m_serverKey;
		byte[] m_iv;

		public byte[] EncryptData(byte[] data, int key) throws Exception {
			return aes(Cipher.ENCRYPT_MODE, m_serverKey, m_iv, data);
		}

		public byte[] DecryptData(byte[] data, int key) throws Exception {
			return aes(Cipher.DECRYPT_MODE, m_clientKey, m_iv, data);
		}
	}

	private static class Upload {
		String m_strFile;
		int m_nBlocks, m_nNext;
		ByteArrayOutputStream m_data = new ByteArrayOutputStream();
	}

	private final String m_strServerType;
	private final ServerSocket m_listener;
	private final SecureRandom m_rnd = new SecureRandom();
	private final Map<String, Session> m_sessions = new Hashtable<String, Session>();
	private final Map<String, List<Operation>> m_received = new Hashtable<String, List<Operation>>();
	private final Map<String, List<Operation>> m_queued = new Hashtable<String, List<Operation>>();
	private final List<Operation> m_known = new ArrayList<Operation>();
	private final Map<String, Hashtable<String, String>> m_inventory = new Hashtable<String, Hashtable<String, String>>();
	private final Map<String, byte[]> m_files = new Hashtable<String, byte[]>();
	private final Map<String, Upload> m_uploads = new Hashtable<String, Upload>();
	private final List<String> m_errors = new ArrayList<String>();
	private int m_nLastIdx = 0;

	/** serverType is the IDENT answer: "java…" or "win.net…", which picks the client's key derivation. */
	public ReplicaServer(String serverType) throws Exception {
		m_strServerType = serverType;
		m_listener = new ServerSocket();
		m_listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread t = new Thread(this, "ReplicaServer");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return m_listener.getLocalPort();
	}

	public void close() throws Exception {
		m_listener.close();
	}

	public void run() {
		while (!m_listener.isClosed()) {
			try {
				final Socket sc = m_listener.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(sc);
					}
				}).start();
			} catch (Exception e) {
				// closed
			}
		}
	}

	// ---- what the tests queue and read ----

	/** Queues an operation for the client logged on with this licence; returns its operation id. */
	public synchronized String queueOperation(String license, String sql, Hashtable<String, String> map) {
		Operation op = new Operation();
		op.m_nIdx = ++m_nLastIdx;
		op.m_strOid = "SRV-" + op.m_nIdx;
		op.m_strSql = sql;
		op.m_hMap = map == null ? new Hashtable<String, String>() : map;
		list(m_queued, license).add(op);
		m_known.add(op);
		return op.m_strOid;
	}

	public synchronized List<Operation> getReceived(String license) {
		return new ArrayList<Operation>(list(m_received, license));
	}

	public synchronized int getQueuedCount(String license) {
		return list(m_queued, license).size();
	}

	public synchronized Hashtable<String, String> getInventory(String license) {
		return m_inventory.get(license);
	}

	/** A completely uploaded file, by the name the client sent. */
	public synchronized byte[] getFile(String name) {
		return m_files.get(name);
	}

	/** RPERR reports, as "err: sql". */
	public synchronized List<String> getErrors() {
		return new ArrayList<String>(m_errors);
	}

	/** Forgets every session, as a server restart does: the next command gets "invalid session". */
	public synchronized void dropSessions() {
		m_sessions.clear();
	}

	private static List<Operation> list(Map<String, List<Operation>> map, String license) {
		List<Operation> l = map.get(license);
		if (l == null) {
			l = new ArrayList<Operation>();
			map.put(license, l);
		}
		return l;
	}

	// ---- the wire ----

	private void serve(Socket sc) {
		try {
			sc.setSoTimeout(30000);
			DataInputStream in = new DataInputStream(sc.getInputStream());
			byte[] header = new byte[36];
			in.readFully(header);
			RplCommand rd = new RplCommand();
			byte[] params = new byte[rd.readDWordLSB(header, 32, 4)];
			in.readFully(params);
			byte[] reply = handle(header, params);
			OutputStream os = sc.getOutputStream();
			os.write(reply);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				sc.close();
			} catch (Exception e) {
			}
		}
	}

	synchronized byte[] handle(byte[] header, byte[] params) throws Exception {
		RplCommand rd = new RplCommand();
		int nCode = rd.readDWordLSB(header, 0, 4);
		byte[] sid = new byte[16];
		System.arraycopy(header, 16, sid, 0, 16);
		Session session = m_sessions.get(hex(sid));
		if (nCode != RplCommand.RPLC_IDENT && nCode != RplCommand.RPLC_LOGON && session == null)
			return reply(nCode, RplCommand.RPLR_NO_SESSION, "Invalid session", new RplCommand(), null);

		// The request is read by the client's own reply parser: header, an empty result block,
		// then the parameters, decrypted with the client key unless the code is IDENT or LOGON.
		ByteArrayOutputStream db = new ByteArrayOutputStream();
		db.write(header);
		db.write(new byte[132]);
		db.write(params);
		RplCommand cmd = new RplCommand();
		cmd.readReturnCmd(db, true, session);
		RplCommand ret = new RplCommand();

		switch (nCode) {
		case RplCommand.RPLC_IDENT:
			ret.setParam("server", m_strServerType);
			return reply(nCode, RplCommand.RPLR_ACK, "", ret, null);
		case RplCommand.RPLC_LOGON:
			return logon(cmd, ret);
		case RplCommand.RPLC_SETPM:
			m_inventory.put(session.m_strLicense, cmd.unSerializeBinParam("plist"));
			break;
		case RplCommand.RPLC_RTS: {
			String sql = cmd.getParam("sql");
			if (!new RplCRC().getHexCRC(sql, "Cp1252").equals(cmd.getParam("crc")))
				return reply(nCode, RPLR_ERROR, "CRC error", ret, session);
			List<Operation> l = list(m_received, session.m_strLicense);
			for (Operation o : l)
				if (o.m_strOid.equals(cmd.getParam("oid")))
					return reply(nCode, RplCommand.RPLR_ACK, "", ret, session);
			Operation op = new Operation();
			op.m_nIdx = l.size() + 1;
			op.m_strOid = cmd.getParam("oid");
			op.m_strSql = sql;
			op.m_hMap = cmd.unSerializeBinParam("map");
			l.add(op);
			m_known.add(op);
			break;
		}
		case RplCommand.RPLC_RROKEX:
		case RplCommand.RPLC_RRS: {
			List<Operation> l = list(m_queued, session.m_strLicense);
			if (nCode == RplCommand.RPLC_RROKEX && !l.isEmpty() && l.get(0).m_strOid.equals(cmd.getParam("oid")))
				l.remove(0);
			if (l.isEmpty())
				return reply(nCode, RplCommand.RPLR_NO_RECORD, "No records", ret, session);
			ret.setParam("oid", l.get(0).m_strOid);
			ret.setParam("sql", l.get(0).m_strSql);
			ret.SerializeBinParam("map", l.get(0).m_hMap);
			break;
		}
		case RplCommand.RPLC_RRSB: {
			List<Operation> l = list(m_queued, session.m_strLicense);
			if (l.isEmpty())
				return reply(nCode, RplCommand.RPLR_NO_RECORD, "No records", ret, session);
			int n = Math.min(l.size(), Math.max(1, Integer.parseInt(cmd.getParam("bs"))));
			ret.setBinParam("data", block(l.subList(0, n)));
			break;
		}
		case RplCommand.RPLC_RRBOK: {
			// the head of the queue through the operation lid names (a history sent goes ahead of older ones)
			int nLast = Integer.parseInt(cmd.getParam("lid"));
			List<Operation> l = list(m_queued, session.m_strLicense);
			for (int i = 0; i < l.size(); i++)
				if (l.get(i).m_nIdx == nLast) {
					l.subList(0, i + 1).clear();
					break;
				}
			break;
		}
		case RplCommand.RPLC_RHST:
			if (!history(cmd, list(m_queued, session.m_strLicense)))
				return reply(nCode, RPLR_ERROR, "No history", ret, session);
			break;
		case RplCommand.RPLC_RPERR:
			m_errors.add(cmd.getParam("err") + ": " + cmd.getParam("sql"));
			break;
		case RplCommand.RPLC_FTS:
			return fileStart(cmd, ret, session);
		case RplCommand.RPLC_BTS:
			return fileBlock(cmd, ret, session);
		default:
			return reply(nCode, RPLR_ERROR, "Command not supported", ret, session);
		}
		return reply(nCode, RplCommand.RPLR_ACK, "", ret, session);
	}

	private byte[] logon(RplCommand cmd, RplCommand ret) throws Exception {
		byte[] key = cmd.getBinParam("key");
		if (key == null)
			return reply(RplCommand.RPLC_LOGON, RPLR_ERROR, "No key", ret, null);
		Session s = new Session();
		s.m_iv = new byte[16];
		if (isJava())
			for (int i = 0; i < 16; i++)
				s.m_iv[i] = (byte) (i + 1);
		SecretKeySpec logonKey = deriveKey(logonKeyData());
		s.m_clientKey = deriveKey(aes(Cipher.DECRYPT_MODE, logonKey, s.m_iv, key));
		byte[] material = new byte[128];
		m_rnd.nextBytes(material);
		s.m_serverKey = deriveKey(material);
		s.m_strLicense = cmd.getParam("id");
		byte[] sid = new byte[16];
		m_rnd.nextBytes(sid);
		sid[0] |= 1;
		m_sessions.put(hex(sid), s);
		ret.setBinParam("id", sid);
		ret.setBinParam("key", aes(Cipher.ENCRYPT_MODE, logonKey, s.m_iv, material));
		return reply(RplCommand.RPLC_LOGON, RplCommand.RPLR_ACK, "", ret, null);
	}

	/**
	 * RHST: the operations known here that made the row (table tbl, ROWID rid) before the operation
	 * oid go ahead of the client's queue, at the history level dmidpr, for RRS or RRSB to send.
	 */
	private boolean history(RplCommand cmd, List<Operation> queue) throws Exception {
		String strOid = cmd.getParam("oid"), strTable = cmd.getParam("tbl"), strRowid = cmd.getParam("rid");
		int nDmidpr = NumberUtils.SafeToInt(cmd.getParam("dmidpr"));
		List<Operation> hist = new ArrayList<Operation>();
		for (Operation o : m_known) {
			if (o.m_strOid.equals(strOid))
				break;
			SqlParser p = new SqlParser("ROWID");
			if (p.ParseSqlString(o.m_strSql) == -1 || !p.GetTableName().equalsIgnoreCase(strTable) || !strRowid.equals(p.GetRowId()))
				continue;
			Operation h = new Operation();
			h.m_nIdx = ++m_nLastIdx;
			h.m_strOid = o.m_strOid;
			h.m_strSql = o.m_strSql;
			h.m_hMap = o.m_hMap;
			h.m_nDmidpr = nDmidpr;
			hist.add(h);
		}
		queue.addAll(0, hist);
		return !hist.isEmpty();
	}

	/** FTS: answers the upload id and the block to go on from (a same-named unfinished upload resumes). */
	private byte[] fileStart(RplCommand cmd, RplCommand ret, Session s) throws Exception {
		String strKey = s.m_strLicense + "/" + cmd.getParam("file");
		Upload up = m_uploads.get(strKey);
		if (up == null || up.m_nBlocks != Integer.parseInt(cmd.getParam("blocks"))) {
			up = new Upload();
			up.m_strFile = cmd.getParam("file");
			up.m_nBlocks = Integer.parseInt(cmd.getParam("blocks"));
			m_uploads.put(strKey, up);
		}
		if (up.m_nBlocks == 0)
			m_files.put(up.m_strFile, new byte[0]);
		ret.setParam("id", strKey);
		ret.setParam("lb", String.valueOf(up.m_nNext));
		return reply(RplCommand.RPLC_FTS, RplCommand.RPLR_ACK, "", ret, s);
	}

	/** BTS: takes the next block when its number, size and CRC agree; the last one completes the file. */
	private byte[] fileBlock(RplCommand cmd, RplCommand ret, Session s) throws Exception {
		Upload up = m_uploads.get(cmd.getParam("id"));
		byte[] data = cmd.getBinParam("data");
		if (up == null || data == null)
			return reply(RplCommand.RPLC_BTS, RPLR_ERROR, "Unknown upload", ret, s);
		if (Integer.parseInt(cmd.getParam("block")) != up.m_nNext || Integer.parseInt(cmd.getParam("blocksize")) != data.length
				|| !new RplCRC().getHexCRC(data).equals(cmd.getParam("crc")))
			return reply(RplCommand.RPLC_BTS, RPLR_ERROR, "Bad block", ret, s);
		up.m_data.write(data);
		if (++up.m_nNext == up.m_nBlocks) {
			m_files.put(up.m_strFile, up.m_data.toByteArray());
			m_uploads.remove(cmd.getParam("id"));
		}
		return reply(RplCommand.RPLC_BTS, RplCommand.RPLR_ACK, "", ret, s);
	}

	/**
	 * The block RplCommand.readBlock reads: a 20-byte header (count, total length, three zero
	 * dwords), then per operation its index, a 21-byte OID field, SQL, map and OID each as length,
	 * bytes and a zero, a PMAP byte, DMIDPR and options.
	 */
	static byte[] block(List<Operation> ops) throws Exception {
		RplCommand w = new RplCommand();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Operation op : ops) {
			body.write(w.dwordMSBtoLSB(op.m_nIdx));
			byte[] oidField = new byte[21];
			byte[] oid = op.m_strOid.getBytes();
			System.arraycopy(oid, 0, oidField, 0, Math.min(20, oid.length));
			body.write(oidField);
			RplCommand m = new RplCommand();
			m.SerializeBinParam("map", op.m_hMap);
			for (byte[] b : new byte[][] { op.m_strSql.getBytes(), m.getBinParam("map"), oid }) {
				body.write(w.dwordMSBtoLSB(b.length));
				body.write(b);
				body.write(0);
			}
			body.write(op.m_hMap.isEmpty() ? 0 : 1);
			body.write(w.dwordMSBtoLSB(op.m_nDmidpr));
			body.write(w.dwordMSBtoLSB(0));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(w.dwordMSBtoLSB(ops.size()));
		out.write(w.dwordMSBtoLSB(20 + body.size()));
		out.write(new byte[12]);
		body.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * The reply readReturnCmd reads: the 36-byte header, the status byte, 3 filler bytes, a
	 * 128-byte text, then the parameters (encrypted with the server key unless IDENT or LOGON).
	 */
	public static byte[] reply(int code, int status, String text, RplCommand params, ICryptProvider crypt) throws Exception {
		params.setCommand(code);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		params.prepareCommandHeader(b, crypt);
		byte[] cmd = b.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd, 0, 36);
		out.write(status);
		out.write(new byte[3]);
		byte[] txt = new byte[128];
		byte[] src = text.getBytes("Cp1252");
		System.arraycopy(src, 0, txt, 0, Math.min(127, src.length));
		out.write(txt);
		out.write(cmd, 36, cmd.length - 36);
		return out.toByteArray();
	}

	// ---- keys: the client's own derivation, for the server type announced ----

	private boolean isJava() {
		return m_strServerType.startsWith("java");
	}

	SecretKeySpec deriveKey(byte[] material) throws Exception {
		XOneApplicationDescriptor d = new XOneApplicationDescriptor(null);
		Field f = XOneApplicationDescriptor.class.getDeclaredField("m_bJavaCrypt");
		f.setAccessible(true);
		f.setBoolean(d, isJava());
		Method m = XOneApplicationDescriptor.class.getDeclaredMethod("DeriveKey", byte[].class);
		m.setAccessible(true);
		return (SecretKeySpec) m.invoke(d, material);
	}

	static byte[] logonKeyData() throws Exception {
		Field f = XOneApplicationDescriptor.class.getDeclaredField("LogonKeyData");
		f.setAccessible(true);
		return (byte[]) f.get(null);
	}

	static byte[] aes(int mode, SecretKeySpec key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, key, new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}
}
