package com.pelvera.replicator;

import static org.junit.Assert.*;

import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.server.ReplicaServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The protocol rules the jobs rest on, between the client's classes and the replacement server. */
public class ReplicaProtocolTest extends ReplicaTestBase {

	/** One AES key both ways, as client and server keys are after a logon. */
	static class Crypt implements ICryptProvider {
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		public byte[] EncryptData(byte[] d, int k) throws Exception { return aes(Cipher.ENCRYPT_MODE, d); }
		public byte[] DecryptData(byte[] d, int k) throws Exception { return aes(Cipher.DECRYPT_MODE, d); }
		byte[] aes(int mode, byte[] d) throws Exception {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, key, new IvParameterSpec(new byte[16]));
			return c.doFinal(d);
		}
	}

	@Test public void headerAndParamsRoundTrip() throws Exception {
		RplCommand cmd = new RplCommand();
		cmd.setCommand(RplCommand.RPLC_LOGON);
		byte[] sid = new byte[16];
		sid[3] = 9;
		cmd.setSID(sid);
		cmd.setParam("lic", "RPLTEST1");
		cmd.setBinParam("key", new byte[] { 1, 0, 2 });
		byte[] b = cmd.prepareBuffer(null);
		// 36-byte little-endian header: code, status, text and binary counts, session id, data size
		assertEquals(20, cmd.readDWordLSB(b, 0, 4));
		assertEquals(1, cmd.readDWordLSB(b, 8, 4));
		assertEquals(1, cmd.readDWordLSB(b, 12, 4));
		assertArrayEquals(sid, Arrays.copyOfRange(b, 16, 32));
		assertEquals(b.length - 36, cmd.readDWordLSB(b, 32, 4));
		assertEquals("lic\0RPLTEST1\0key\0", new String(b, 36, 17, "Cp1252"));

		// a reply as the server writes it, encrypted, read back by the client
		Crypt crypt = new Crypt();
		RplCommand params = new RplCommand();
		params.setParam("sql", "UPDATE gen_clientes SET NOMBRE='Núñez €' WHERE ROWID='C1'");
		params.setBinParam("data", new byte[] { 0, 7, 0 });
		ByteArrayOutputStream db = new ByteArrayOutputStream();
		db.write(ReplicaServer.reply(RplCommand.RPLC_RRS, 0, "hecho", params, crypt));
		RplCommand ret = new RplCommand();
		ret.readReturnCmd(db, true, crypt);
		assertEquals(0, ret.getRetStatus());
		assertEquals("hecho", ret.getStringResult());
		assertEquals("UPDATE gen_clientes SET NOMBRE='Núñez €' WHERE ROWID='C1'", ret.getParam("sql"));
		assertArrayEquals(new byte[] { 0, 7, 0 }, ret.getBinParam("data"));
	}

	@Test public void crcIsCrc32InUpperHex() {
		RplCRC crc = new RplCRC();
		assertEquals("CBF43926", crc.getHexCRC("123456789", "Cp1252"));
		byte[] data = new byte[5000];
		new Random(3).nextBytes(data);
		CRC32 zip = new CRC32();
		zip.update(data);
		assertEquals(String.format("%08X", zip.getValue()), crc.getHexCRC(data));
	}

	@Test public void mapSerialisationRoundTrip() throws Exception {
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("IDCLIENTE", "3-7-1-AB");
		map.put("IDPROV", "##DELETED##");
		RplCommand cmd = new RplCommand();
		cmd.SerializeBinParam("map", map);
		byte[] b = cmd.getBinParam("map");
		assertEquals(2, cmd.readDWordLSB(b, 0, 4));
		assertEquals(map, cmd.unSerializeBinParam("map"));
		assertEquals(map, cmd.unSerializeMap(b));
		assertTrue(cmd.unSerializeBinParam("none").isEmpty());
	}

	/** java: the MD5 of the material; win.net: 32 bytes from the MD5 with the ipad/opad fillings. */
	@Test public void keyDerivationAndLogonForBothServerTypes() throws Exception {
		byte[] material = "material".getBytes("ASCII");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(material);
		assertArrayEquals(md5, derive(true, material));
		byte[] ipad = new byte[64], opad = new byte[64];
		for (int i = 0; i < 64; i++) {
			ipad[i] = (byte) (0x36 ^ (i < 16 ? md5[i] : 0));
			opad[i] = (byte) (0x5C ^ (i < 16 ? md5[i] : 0));
		}
		byte[] key = derive(false, material);
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(ipad), Arrays.copyOfRange(key, 0, 16));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(opad), Arrays.copyOfRange(key, 16, 32));

		for (String type : new String[] { "java 1.0", "win.net 2.0" }) {
			server.close();
			server = new ReplicaServer(type);
			license("");
			XOneApplicationDescriptor d = descriptor();
			d.doLogon();
			assertTrue(type, d.isValidSid());
			server.queueOperation(DEVICE, "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('" + type + "', 'x')", null);
			assertTrue(type, cycle(d));
		}
		assertEquals("java 1.0;win.net 2.0;", rows("SELECT ROWID FROM gen_clientes ORDER BY ROWID"));
		server.close();
		server = new ReplicaServer("unix 1.0");
		license("");
		XOneApplicationDescriptor d = descriptor();
		d.doLogon();
		assertFalse(d.isValidSid());
	}

	static byte[] derive(boolean java, byte[] material) throws Exception {
		XOneApplicationDescriptor d = new XOneApplicationDescriptor(null);
		Field f = XOneApplicationDescriptor.class.getDeclaredField("m_bJavaCrypt");
		f.setAccessible(true);
		f.setBoolean(d, java);
		Method m = XOneApplicationDescriptor.class.getDeclaredMethod("DeriveKey", byte[].class);
		m.setAccessible(true);
		return ((SecretKeySpec) m.invoke(d, material)).getEncoded();
	}

	/** A server that lost the session answers 233: the client logs off, keeps its queue, and logs on again next cycle. */
	@Test public void invalidSessionLogsOffAndNextCycleLogsOn() throws Exception {
		XOneApplicationDescriptor d = descriptor();
		assertTrue(cycle(d));
		server.dropSessions();
		sql("INSERT INTO master_replica_queue (ROWID, OPERID, OPER, MID, SQL) VALUES ('C1', 'C1-1', 1, 99999, "
			+ "'INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES (''C1'', ''Ana'')')");
		assertFalse(cycle(d));
		assertFalse(d.isValidSid());
		assertEquals(0, server.getReceived(DEVICE).size());
		assertTrue(cycle(d));
		assertEquals(1, server.getReceived(DEVICE).size());
		assertEquals("", rows("SELECT * FROM master_replica_queue"));
	}

	/** An error status: the server refuses an operation whose CRC does not match, and one it cannot serve (history). */
	@Test public void errorStatusIsReadAndEndsTheCycle() throws Exception {
		XOneApplicationDescriptor d = descriptor();
		d.doLogon();
		RplCommand cmd = new RplCommand();
		cmd.setCommand(RplCommand.RPLC_RTS);
		cmd.setSID(d.get_sid());
		cmd.setParam("sql", "DELETE FROM gen_clientes WHERE ROWID='C1'");
		cmd.setParam("crc", "00000000");
		cmd.setParam("oid", "C1-2");
		cmd.SerializeBinParam("map", new Hashtable<String, String>());
		RplCommand ret = d.transferData(d.getReplicaAddress(), cmd.prepareBuffer(d));
		assertEquals(ReplicaServer.RPLR_ERROR, ret.getRetStatus());
		assertEquals("CRC error", ret.getStringResult());
		assertEquals(0, server.getReceived(DEVICE).size());

		// an UPDATE of a row missing here asks for its history (RHST), of which this server knows nothing
		server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='x' WHERE ROWID='C9'", null);
		assertFalse(cycle(d));
		assertFalse(d.isValidSid());
		assertEquals(1, server.getQueuedCount(DEVICE));
	}

	/** An UPDATE of a row missing here: the server answers RHST with the INSERT it holds (from another device), the row is rebuilt, the next operation follows. */
	@Test public void missingRowIsRebuiltFromHistory() throws Exception {
		queueMissingRowThenGood();
		assertTrue(cycle(descriptor()));
		assertEquals("C1,Ana B;C9,Eva B;", rows("SELECT ROWID, NOMBRE FROM gen_clientes ORDER BY ROWID"));
		assertEquals(0, server.getQueuedCount(DEVICE));
	}

	/** The same in block mode, where a missing row of no known history is dropped with one "nak error" and the queue goes on. */
	@Test public void blockModeRebuildsMissingRowAndSkipsOneWithoutHistory() throws Exception {
		sql("CREATE TABLE master_replica_iqueue (ID INTEGER PRIMARY KEY AUTOINCREMENT, OPERID TEXT, SQL TEXT, MAP BLOB, DMIDPR INTEGER)");
		server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='x' WHERE ROWID='C8'", null);
		queueMissingRowThenGood();
		assertTrue(cycle(descriptor()));
		assertEquals("C1,Ana B;C9,Eva B;", rows("SELECT ROWID, NOMBRE FROM gen_clientes ORDER BY ROWID"));
		assertEquals("", rows("SELECT * FROM master_replica_iqueue"));
		assertEquals(java.util.Collections.singletonList("nak error: UPDATE gen_clientes SET NOMBRE='x' WHERE ROWID='C8'"), server.getErrors());
	}

	void queueMissingRowThenGood() {
		sql("INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C1', 'Ana')");
		server.queueOperation("RPLTEST-DEVICE-2", "INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('C9', 'Eva')", null);
		server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='Eva B' WHERE ROWID='C9'", null);
		server.queueOperation(DEVICE, "UPDATE gen_clientes SET NOMBRE='Ana B' WHERE ROWID='C1'", null);
	}

	/** A block operation that fails here is kept and ends the cycle; the next cycle's retry reports it to the server (RPERR). */
	@Test public void failedBlockOperationIsReported() throws Exception {
		sql("CREATE TABLE master_replica_iqueue (ID INTEGER PRIMARY KEY AUTOINCREMENT, OPERID TEXT, SQL TEXT, MAP BLOB, DMIDPR INTEGER)");
		server.queueOperation(DEVICE, "INSERT INTO gen_nada (ROWID, NOMBRE) VALUES ('N1', 'x')", null);
		XOneApplicationDescriptor d = descriptor();
		assertFalse(cycle(d));
		assertEquals(0, server.getQueuedCount(DEVICE));
		assertEquals(0, server.getErrors().size());
		assertFalse(cycle(d));
		assertEquals("N1;", rows("SELECT SQL FROM master_replica_iqueue").replaceAll("INSERT.*'(N1)'.*;", "$1;"));
		assertEquals(1, server.getErrors().size());
		assertTrue(server.getErrors().get(0), server.getErrors().get(0).startsWith("SQL error: SQL:INSERT INTO gen_nada"));
	}
}
