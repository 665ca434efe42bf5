package xone;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

import com.pelvera.android.reflection.XoneCreateObject;

import xone.develop.debugging.EngineDebugState;
import xone.develop.debugging.XoneDebugCommands;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneUserInterface;
import xone.utils.Base64;

/** One test per engine job, through the engine as loadapp joins it. */
public class EngineJobsTest extends EngineTestBase {

	@Test public void loadsDefinitionAndGetsCollection() throws Exception {
		XoneDataCollection c = clientes("");
		assertEquals("Clientes", c.getName());
		assertEquals("gen_clientes", c.getFixedUpdateObjectName());
		assertSame(c, app.GetCollection("Clientes"));
		assertNull(app.GetCollection("Nada"));
	}

	@Test public void browsesRows() throws Exception {
		XoneDataCollection c = clientes("");
		sql("INSERT INTO gen_clientes (NOMBRE, EDAD) VALUES ('Luis', 40);INSERT INTO gen_clientes (NOMBRE, EDAD) VALUES ('Ana', 30)");
		c.setSort("NOMBRE");
		StringBuilder sb = new StringBuilder();
		assertTrue(c.StartBrowse());
		for (XoneDataObject o; (o = c.getCurrentItem()) != null; c.MoveNext())
			sb.append(o.get("NOMBRE")).append(o.get("EDAD")).append(';');
		c.EndBrowse();
		assertEquals("Ana30;Luis40;", sb.toString());
	}

	@Test public void createsSavesAndDeletesThroughReplicaQueue() throws Exception {
		sql(CLIENTES_TABLE + ";CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, MID INTEGER, SQL TEXT)");
		start("", clientesColl(""), true);
		XoneDataObject o = app.GetCollection("Clientes").CreateObject();
		o.put("NOMBRE", "Eva");
		o.put("EDAD", 25);
		assertTrue(o.Save());
		assertTrue(o.getId() > 0);
		assertEquals("Eva|25", query("SELECT NOMBRE || '|' || EDAD FROM gen_clientes WHERE ID=" + o.getId()));
		String rowid = query("SELECT ROWID FROM gen_clientes");
		assertTrue(rowid, rowid.startsWith("3-7-1-"));	// DBID-MID-1- from InitMasterData(true, 7, 3)
		assertTrue(o.DeleteObject());
		assertEquals("0", query("SELECT COUNT(*) FROM gen_clientes"));
		assertEquals("1:INSERT INTO gen_clientes (EDAD,ROWID,NOMBRE) VALUES (25,'" + rowid + "','Eva')\n"
			+ "2:DELETE FROM gen_clientes  WHERE ROWID='" + rowid + "'\n",
			query("SELECT group_concat(L, '') FROM (SELECT OPER || ':' || SQL || char(10) AS L FROM master_replica_queue WHERE ROWID='" + rowid + "' ORDER BY ID)"));
	}

	@Test public void runsXmlActionNode() throws Exception {
		XoneDataObject o = clientes("<marcar><action name=\"setval\" field=\"EDAD\" value=\"18\"/>"
			+ "<action name=\"msgbox\" message=\"Marcado\" caption=\"Aviso\"/>"
			+ "<action name=\"setval\" field=\"NOMBRE\" value=\"nuevo\"/><action name=\"addval\" field=\"EDAD\" value=\"5\"/>"
			+ "<action name=\"setval\" field=\"NOMBRE\" value=\"otro\"><rule name=\"is-null\" field=\"NOMBRE\"/></action></marcar>").CreateObject();
		StringBuilder shown = new StringBuilder();
		app.setUserInterface(new XoneUserInterface(app) {	// the UI object the program registers
			@Override public int MessageBox(String message, String caption, int options) { shown.append(caption + ":" + message); return 0; }
		});
		assertTrue(o.ExecuteNode("marcar"));
		assertEquals("Aviso:Marcado", shown.toString());
		assertEquals("the is-null rule holds the last setval back", "nuevo", o.get("NOMBRE"));
		assertEquals(23L, ((Number) o.get("EDAD")).longValue());	// 18 and 5 added
	}

	@Test public void runsVbscriptRule() throws Exception {
		XoneDataObject o = clientes("<calcular><action name=\"runscript\"><script language=\"VBScript\">"
			+ "This(\"NOMBRE\") = \"Hola \" &amp; (This(\"EDAD\") + 1)</script></action></calcular>"
			+ "<segundos><action name=\"runscript\"><script language=\"VBScript\">"	// times with milliseconds, year or month first
			+ "This(\"EDAD\") = Second(CDate(\"2024-03-05 10:30:15.250\")) + Second(CDate(\"03-05-2024 10:30:16.5\"))</script></action></segundos>").CreateObject();
		o.put("EDAD", 41);
		assertTrue(o.ExecuteNode("calcular"));
		assertEquals("Hola 42", o.get("NOMBRE"));
		assertTrue(o.ExecuteNode("segundos"));
		assertEquals(31, ((Number) o.get("EDAD")).intValue());
	}

	@Test public void createsScriptObjectWithNullArgument() throws Exception {
		// as CreateObjectEx("java.lang.Exception", "boom", Nothing) hands it over
		XoneCreateObject x = new XoneCreateObject(null, null, new Object[] { "java.lang.Exception", "boom", null });
		assertEquals("boom", x.Invoke("getMessage", 0, null));
	}

	@Test public void validationRuleRefusesEmptyField() throws Exception {
		XoneDataObject o = clientes("<insert><rule name=\"fail-if-empty\" field=\"NOMBRE\" msg=\"Falta el nombre\"/></insert>").CreateObject();
		o.put("EDAD", 3);
		o.put("NOMBRE", "");
		try {
			o.Save();
			fail("saved");
		} catch (Exception e) {
			assertEquals("Falta el nombre", e.getMessage());
		}
		assertEquals("0", query("SELECT COUNT(*) FROM gen_clientes"));
	}

	@Test public void evaluatesFormulaProperty() throws Exception {
		XoneDataObject o = clientes("<prop name=\"PRECIO\" type=\"N3\"/><prop name=\"TOTAL\" type=\"N2\" formula=\"[PRECIO]*[EDAD]+1\"/>"
			+ "<prop name=\"NETO\" type=\"N2\" formula=\"[PRECIO]*([EDAD]+1)\"/><prop name=\"APODO\" type=\"T\" formula=\"[NOMBRE]\"/>"
			+ "<prop name=\"ALTA\" type=\"T\"/><prop name=\"FIRMA\" type=\"T\" formula=\"[NOMBRE]+[ALTA]\"/>"
			+ "<prop name=\"POR\" type=\"N2\" formula=\"[EDAD]*1.5\"/><prop name=\"PRE\" type=\"N2\" formula=\"1.5*[EDAD]\"/>"
			+ "<prop name=\"MAS\" type=\"N\" formula=\"[EDAD]+1\"/><prop name=\"MEZCLA\" type=\"N2\" formula=\"[EDAD]+[PRECIO] * ([EDAD]+1-1-1)\"/>"
			+ "<prop name=\"FECHA\" type=\"D\"/><prop name=\"VENCE\" type=\"D\" formula=\"[FECHA]+30\"/>").CreateObject();
		o.put("PRECIO", 2.556);
		o.put("EDAD", 3);
		o.put("NOMBRE", "Ana");
		assertEquals(8.67, ((Number) o.get("TOTAL")).doubleValue(), 1e-9);	// 2.556*3+1 rounded to N2
		assertEquals(10.22, ((Number) o.get("NETO")).doubleValue(), 1e-9);
		assertEquals("Ana", o.get("APODO"));	// a text formula on a field without "trim"
		o.put("ALTA", "B");
		assertEquals("AnaB", o.get("FIRMA"));	// texts joined in their order
		assertEquals(4.5, ((Number) o.get("POR")).doubleValue(), 1e-9);	// a literal with a decimal point beside a whole number
		assertEquals(4.5, ((Number) o.get("PRE")).doubleValue(), 1e-9);
		assertEquals(4, ((Number) o.get("MAS")).intValue());	// a whole literal beside a whole number stays whole
		assertEquals(8.11, ((Number) o.get("MEZCLA")).doubleValue(), 1e-9);	// 3+2.556*2: * before +, - from the left, a blank before (
		Calendar d = Calendar.getInstance();
		d.clear();
		d.set(2024, Calendar.JANUARY, 31);
		o.put("FECHA", d);
		Calendar v = (Calendar) o.get("VENCE");	// a number added to a date adds days
		assertEquals(Arrays.asList(2024, Calendar.MARCH, 1), Arrays.asList(v.get(Calendar.YEAR), v.get(Calendar.MONTH), v.get(Calendar.DAY_OF_MONTH)));
	}

	@Test public void appliesCssClassToPropertyAttribute() throws Exception {
		write("estilos.css", "/* estilos */\n.grande {\n  size: 20;\n}\n.ancha { width: 30 }\nprop.base { color:#00FF00; }\nprop {\n  extends: prop.base;\n}\n");
		sql(CLIENTES_TABLE);
		start("<style url=\"estilos.css\"/>", "<coll name=\"Clientes\" sql=\"SELECT * FROM gen_clientes\">"
			+ "<prop name=\"NOMBRE\" type=\"T\" class=\"grande\"/><prop name=\"EDAD\" type=\"N\" size=\"5\"/><prop name=\"CIUDAD\" type=\"T\" class=\"ancha\"/></coll>");
		XoneDataObject o = app.GetCollection("Clientes").CreateObject();
		assertEquals("20", o.FieldPropertyValue("NOMBRE", "size"));
		assertEquals("5", o.FieldPropertyValue("EDAD", "size"));
		assertEquals("#00FF00", o.FieldPropertyValue("EDAD", "color"));
		assertEquals("a rule without its last semicolon", "30", o.FieldPropertyValue("CIUDAD", "width"));
		assertNull(o.FieldPropertyValue("NOMBRE", "color"));
	}

	@Test public void logsUserOn() throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest("secreto".getBytes("ISO-8859-1"));
		sql("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY, LOGIN TEXT, PWD TEXT);"
			+ "INSERT INTO gen_usuarios (LOGIN, PWD) VALUES ('ana', '" + Base64.encodeBytes(md5) + "')");
		start("<syscoll-name system-name=\"Usuarios\" collection-name=\"Users\"/>",
			"<coll name=\"Users\" sql=\"SELECT * FROM gen_usuarios\" progid=\"ASGestion.CASUser\">"
			+ "<prop name=\"LOGIN\" type=\"T\"/><prop name=\"PWD\" type=\"T\" hash-type=\"MD5\"/></coll>");
		assertFalse(app.LogonUser("ana", "otra", "Usuario {0} desconocido"));
		assertNull(app.getUser());
		assertTrue(app.LogonUser("ana", "secreto", "Usuario {0} desconocido"));
		assertEquals("ana", app.getUser().get("LOGIN"));
		try {
			app.LogonUser("pepe", "x", "Usuario {0} desconocido");
			fail();
		} catch (Exception e) {
			assertEquals("Usuario pepe desconocido", e.getMessage());
		}
	}

	@Test public void debuggerAnswersOnLoopback() throws Exception {
		clientes("");
		app.setDebugPort(0);	// the port setting the listener binds (loopback only); 0 takes a free one
		assertTrue(app.StartDebugging());
		assertTrue(app.getDebugSocket().getInetAddress().isLoopbackAddress());
		try (Socket s = new Socket("127.0.0.1", app.getDebugSocket().getLocalPort())) {
			OutputStream out = s.getOutputStream();
			out.write(le(XoneDebugCommands.GetState));
			out.write(le(0));	// no command data
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] reply = new byte[8];	// [int length=4][int state]
			in.readFully(reply);
			assertArrayEquals(new byte[] { 4, 0, 0, 0, EngineDebugState.Running, 0, 0, 0 }, reply);
		} finally {
			app.StopDebugging();
		}
	}

	static byte[] le(int n) {
		return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
	}

	@Test public void licenceWithoutValidKeyIsRefused() throws Exception {
		clientes("");
		assertFalse(app.InitMasterData(text("ConnString=bd/otra.db\r\nFileDownloadURL=http://x/\r\n")));
		assertFalse(app.InitMasterData(text("License=1234567890\r\n")));
		assertFalse(app.getIsReplicating());
		assertNull(app.getDownloadFileURL());
	}
}
