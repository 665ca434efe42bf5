package xone;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

import com.pelvera.sqlmanage.SqlParser;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/** The rules and branches the engine jobs rest on: field types, date masks, SQL building, VBScript, SqlParser. */
public class EngineRulesTest extends EngineTestBase {

	@Test public void fieldValuesConvertByType() throws Exception {
		XoneDataObject o = clientes("<prop name=\"PRECIO\" type=\"N3\"/><prop name=\"FECHA\" type=\"TD\"/><prop name=\"MES\" type=\"TM\"/>"
			+ "<prop name=\"COD\" type=\"TN\"/><prop name=\"CLAVE\" type=\"X\"/>"
			+ "<fijar><action name=\"setval\" field=\"NOMBRE\" value=\"'abc'\"/></fijar>").CreateObject();
		o.put("EDAD", "42");
		assertEquals(42L, o.get("EDAD"));
		o.put("EDAD", 3.9);
		assertEquals(3, o.get("EDAD"));	// an "N" field reads a double truncated to an integer
		o.put("PRECIO", "2.555");
		assertEquals(2.555, o.get("PRECIO"));
		o.put("FECHA", "5/3/24");	// kept as yyyymmdd, read as dd/mm/yyyy
		assertEquals("20240305", o.GetRawPropertyValue("FECHA"));
		assertEquals("05/03/2024", o.get("FECHA"));
		o.put("MES", "0375");
		assertEquals("03/1975", o.get("MES"));
		o.put("COD", "abc");
		assertEquals("ABC", o.get("COD"));
		o.put("CLAVE", "secreto");	// kept obfuscated, read back plain
		assertEquals("c2VjcmV0bw==", o.GetRawPropertyValue("CLAVE"));
		assertEquals("secreto", o.get("CLAVE"));
		assertTrue(o.ExecuteNode("fijar"));	// a quoted literal loses only its quotes
		assertEquals("abc", o.get("NOMBRE"));
		sql("INSERT INTO gen_clientes (NOMBRE, PRECIO) VALUES ('Ana', 2.555)");
		XoneDataCollection c = app.GetCollection("Clientes");
		assertTrue(c.StartBrowse());	// read from the database, a real keeps its precision
		assertEquals(2.555, ((Number) c.getCurrentItem().get("PRECIO")).doubleValue(), 1e-12);
		c.EndBrowse();
	}

	@Test public void datesDevelopUnderEachMask() throws Exception {
		XoneDataObject o = clientes("<prop name=\"ALTA\" type=\"D\"/><fechar><action name=\"setval\" field=\"ALTA\" value=\"2024/03/05\"/></fechar>").CreateObject();
		assertTrue(o.ExecuteNode("fechar"));	// a literal read in the connection's mask (ymd)
		assertEquals("'2024-03-05 00:00:00'", app.DevelopObjectValue(o.get("ALTA"), "ymd"));
		Calendar d = Calendar.getInstance();
		d.clear();
		d.set(2024, Calendar.MARCH, 5, 13, 5, 9);
		assertEquals("'2024-03-05 13:05:09'", app.DevelopObjectValue(d, "ymd"));
		assertEquals("'05/03/2024 13:05:09'", app.DevelopObjectValue(d, "dmy"));
		assertEquals("'03/05/2024 13:05:09'", app.DevelopObjectValue(d, "mm/dd/yyyy"));
		assertEquals("#2024-03-05 13:05:09#", app.DevelopObjectValue(d, "###ymd"));	// "##" + own quote
		assertEquals("{ts '05/03/2024 01:05:09' PM}", app.DevelopObjectValue(d, "{ts dmy ##PM##}"));
		o.put("NOMBRE", "x");
		o.put("ALTA", d);
		assertTrue(o.Save());	// the connection writes dates as ymd
		assertEquals("2024-03-05 13:05:09", query("SELECT ALTA FROM gen_clientes"));
	}

	@Test public void filtersAndSortsQualifyTheirFields() throws Exception {
		sql(CLIENTES_TABLE + ";CREATE TABLE gen_pedidos (ID INTEGER PRIMARY KEY, IDCLIENTE INTEGER, IMPORTE REAL, REF TEXT);"
			+ "INSERT INTO gen_clientes (ID, NOMBRE, EDAD) VALUES (1, 'Ana', 6);"
			+ "INSERT INTO gen_pedidos (IDCLIENTE, IMPORTE, REF) VALUES (1, 10, 'b');INSERT INTO gen_pedidos (IDCLIENTE, IMPORTE, REF) VALUES (1, 5, 'a');"
			+ "INSERT INTO gen_pedidos (IDCLIENTE, IMPORTE, REF) VALUES (2, 7, 'c')");
		start("", clientesColl("<contents name=\"Pedidos\" src=\"Pedidos\" filter=\"IDCLIENTE=##ID##\" sort=\"REF\"/>"
			+ "<contents name=\"Grandes\" src=\"Pedidos\" filter=\"IDCLIENTE=##FLD_ID## AND IMPORTE&gt;##FLD_EDAD##\"/>")
			+ "<coll name=\"Pedidos\" sql=\"SELECT p.* FROM gen_pedidos p\" objname=\"pedidos\">"
			+ "<prop name=\"IDCLIENTE\" type=\"N\"/><prop name=\"IMPORTE\" type=\"N2\"/><prop name=\"REF\" type=\"T\"/></coll>");
		XoneDataObject ana = app.GetCollection("Clientes").get("1");
		XoneDataCollection lista = ana.Contents("Pedidos");
		StringBuilder sb = new StringBuilder();
		assertTrue(lista.StartBrowse());
		for (XoneDataObject p; (p = lista.getCurrentItem()) != null; lista.MoveNext())
			sb.append(p.get("REF"));
		lista.EndBrowse();
		assertEquals("ab", sb.toString());
		assertEquals("SELECT   p.* FROM gen_pedidos p WHERE ((p.IDCLIENTE=1 AND p.IMPORTE>6))", ana.Contents("Grandes").getDevelopedAccessString());
		XoneDataCollection pedidos = app.GetCollection("Pedidos");
		assertEquals("c", pedidos.get("IMPORTE", 7.0).get("REF"));	// a lookup once the contents have qualified its fields
		pedidos.setFilter("REF='x AND IMPORTE' OR IMPORTE>=3 AND IDCLIENTE IN (1,2) OR REF IS NULL");
		pedidos.setSort("%SEL, IMPORTE DESC, REF");
		assertEquals("SELECT   p.* FROM gen_pedidos p WHERE ((p.REF='x AND IMPORTE' OR p.IMPORTE>=3 AND p.IDCLIENTE IN (1,2) OR p.REF IS NULL))"
			+ " ORDER BY p.IMPORTE DESC,p.REF", pedidos.getDevelopedAccessString());
	}

	/** Runs a VBScript on a Clientes object through XApp.RunScript and returns what it left in NOMBRE. */
	String vbs(XoneDataObject o, String script) throws Exception {
		o.put("NOMBRE", null);
		assertTrue(app.RunScript("prueba", "VBScript", script, new ScriptContext(o)));
		return String.valueOf(o.get("NOMBRE"));
	}

	@Test public void vbscriptOperatorsKeepPrecedence() throws Exception {
		XoneDataObject o = clientes("").CreateObject();
		assertEquals("14", vbs(o, "This(\"NOMBRE\") = 2 + 3 * 4"));
		assertEquals("5", vbs(o, "This(\"NOMBRE\") = 10 - 2 * 3 + 1"));	// equal priorities group from the left
		assertEquals("3", vbs(o, "This(\"NOMBRE\") = 10 - 4 - 3"));
		assertEquals("20", vbs(o, "This(\"NOMBRE\") = (2 + 3) * 4"));
		assertEquals("19.0", vbs(o, "This(\"NOMBRE\") = 1 + 2 * 3 ^ 2"));
		assertEquals("4", vbs(o, "This(\"NOMBRE\") = -2 * 3 + 10"));
		assertEquals("3-1-3.5", vbs(o, "This(\"NOMBRE\") = 7 \\ 2 & \"-\" & 7 Mod 3 & \"-\" & 7 / 2"));
		assertEquals("true", vbs(o, "This(\"NOMBRE\") = 1 < 2 And 3 >= 4 Or 5 <> 6"));
		assertEquals("false", vbs(o, "x = 3\r\nThis(\"NOMBRE\") = x * 2 - 1 = 6"));
		assertEquals("a1b", vbs(o, "This(\"NOMBRE\") = \"a\" & 1 & \"b\""));
		assertEquals("12", vbs(o, "This(\"NOMBRE\") = 1 & 2"));	// & joins numbers as text
		assertEquals("7.0", vbs(o, "This(\"NOMBRE\") = 3.5 * 2"));	// a decimal literal keeps its point
	}

	@Test public void vbscriptControlFlow() throws Exception {
		XoneDataObject o = clientes("").CreateObject();
		assertEquals("uno", vbs(o, "This(\"NOMBRE\") = \"uno\""));	// a script of one line
		assertEquals("no", vbs(o, "If 1 > 2 Then\r\nThis(\"NOMBRE\") = \"si\"\r\nElse\r\nThis(\"NOMBRE\") = \"no\"\r\nEnd If"));
		assertEquals("3.0", vbs(o, "s = 0\r\nFor i = 1 To 5\r\nIf i = 3 Then Exit For\r\ns = s + i\r\nNext\r\nThis(\"NOMBRE\") = s"));
		assertEquals("6.0", vbs(o, "s = 0\r\nFor i = 3 To 1 Step -1\r\ns = s + i\r\nNext\r\nThis(\"NOMBRE\") = s"));
		assertEquals("6", vbs(o, "i = 0\r\nDo While i < 5\r\ni = i + 2\r\nLoop\r\nThis(\"NOMBRE\") = i"));
		assertEquals("2", vbs(o, "i = 0\r\nDo\r\ni = i + 1\r\nIf i = 2 Then Exit Do\r\nLoop While i < 4\r\nThis(\"NOMBRE\") = i"));
		assertEquals("3", vbs(o, "i = 0\r\nWhile i < 3\r\ni = i + 1\r\nWend\r\nThis(\"NOMBRE\") = i"));
		assertEquals("3", vbs(o, "i = 0\r\nb = False\r\nDo Until b\r\ni = i + 1\r\nb = i = 3\r\nLoop\r\nThis(\"NOMBRE\") = i"));	// a lone variable as Until condition
		assertEquals("3", vbs(o, "i = 0\r\nb = False\r\nDo\r\ni = i + 1\r\nb = i = 3\r\nLoop Until b\r\nThis(\"NOMBRE\") = i"));
		assertEquals("dos", vbs(o, "Select Case 3\r\nCase 1\r\nThis(\"NOMBRE\") = \"uno\"\r\nCase 2, 3\r\nThis(\"NOMBRE\") = \"dos\"\r\n"
			+ "Case Else\r\nThis(\"NOMBRE\") = \"otro\"\r\nEnd Select"));
		o.put("EDAD", "2");	// a field's value matches its Case as "=" compares
		assertEquals("dos", vbs(o, "Select Case This(\"EDAD\")\r\nCase 2\r\nThis(\"NOMBRE\") = \"dos\"\r\nCase Else\r\nThis(\"NOMBRE\") = \"otro\"\r\nEnd Select"));
		assertEquals("14", vbs(o, "Function Resta(a, b)\r\nResta = a - b\r\nEnd Function\r\nThis(\"NOMBRE\") = Resta(10, 3) * 2"));
		assertEquals("hola", vbs(o, "Sub Pon(v)\r\nThis(\"NOMBRE\") = v\r\nEnd Sub\r\nPon \"hola\""));
	}

	@Test public void vbscriptSetAndIndexedChainsAssign() throws Exception {
		XoneDataObject o = clientes("").CreateObject();
		assertEquals("x", vbs(o, "Dim a(2, 2)\r\nSet a(0, 1) = This\r\na(0, 1)(\"NOMBRE\") = \"x\""));	// indexes keep their order
		assertEquals("y", vbs(o, "Set This = 1\r\nThis(\"NOMBRE\") = \"y\""));	// a default-method target is left as plain assignment leaves it
	}

	@Test public void sqlParserReadsAndRegeneratesSentences() throws Exception {
		SqlParser p = new SqlParser("ROWID");
		assertEquals(1, p.ParseSqlString("INSERT INTO t (A,B,ROWID) VALUES (1,'a,(b''s','R1')"));
		assertEquals("t", p.GetTableName());
		assertEquals("'a,(b''s'", p.GetFieldValue("B"));
		assertEquals("R1", p.GetRowId());
		p = new SqlParser("ROWID");
		assertEquals(3, p.ParseSqlString("UPDATE t SET A='x=y', B=2 WHERE C='w h e r e'"));
		assertEquals("'x=y'", p.GetFieldValue("A"));
		assertEquals("UPDATE t SET A='x=y',B=2  WHERE  C='w h e r e'", p.RegenerateSql());
		p = new SqlParser("ROWID");
		assertEquals(2, p.ParseSqlString("DELETE FROM t WHERE ID=3"));
		assertEquals("DELETE FROM t  WHERE  ID=3", p.RegenerateSql());
		p = new SqlParser("ROWID");
		assertEquals(4, p.ParseSqlString("SELECT a.ID, b.X AS Y FROM t1 a LEFT JOIN t2 b ON a.ID=b.ID WHERE a.Z='order' ORDER BY a.ID DESC"));
		assertEquals("SELECT   a.ID,b.X AS Y FROM t1 a LEFT OUTER JOIN t2 b ON a.ID=b.ID WHERE (a.Z='order') ORDER BY a.ID DESC", p.RegenerateSql());
		p = new SqlParser("ROWID");
		assertEquals(4, p.ParseSqlString("SELECT X, COUNT(*) FROM t GROUP BY X HAVING COUNT(*)>1"));
		assertEquals("COUNT(*)>1", p.getHavingSentence());
		p = new SqlParser("ROWID");
		assertEquals(4, p.ParseSqlString("SELECT * FROM t ORDER BY X"));
		assertEquals("SELECT   * FROM t ORDER BY X", p.RegenerateSql());
		p = new SqlParser("ROWID");	// an operation as the replica queue stores it keeps its accents
		assertEquals(3, p.ParseSqlString("UPDATE t SET NOMBRE='Pe\u00f1a' WHERE ROWID='5' AND CIUDAD='C\u00e1diz'"));
		SqlParser q = new SqlParser("ROWID");
		assertTrue(q.Deserialize(p.Serialize()));
		assertEquals("'Pe\u00f1a'", q.GetFieldValue("NOMBRE"));
		assertEquals(p.GetWhereSentence(), q.GetWhereSentence());
	}
}
