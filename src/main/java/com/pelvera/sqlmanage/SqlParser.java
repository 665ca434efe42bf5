/*
 * Parses one SQL sentence into editable parts, rebuilds SQL text from them, and packs the type,
 * table, row id, WHERE text and field values into bytes and back. ParseSqlString trims the
 * sentence, resets state and reads the first keyword. It then hands off to one of four
 * state-machine parsers that share the cursor m_nParserIndex over m_strSentence. The INSERT,
 * UPDATE and DELETE parsers read through GetNextToken and GetNextValueToken and fill a
 * name-to-value table, the table name, the WHERE text and the row id. The SELECT parser restarts
 * at index 0 with GetNextSqlToken and fills select fields, a chain of joined tables and the clause
 * texts, keeping UNION ALL parts as child parsers. RegenerateSql turns these fields back into SQL,
 * while AddFields, StripSqlFields and Normalize merge or rewrite the fields between parsers.
 */
package com.pelvera.sqlmanage;

import android.text.TextUtils;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.LittleEndianDataOutputStream;
import com.jaltemex.common.ReplicationErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.StringUtils;

/**
 * An instance keeps the result of its last parse or deserialization. ParseSqlString and
 * Deserialize reset only the data-statement fields through BeginParse; select fields, tables,
 * clause texts and union parts are reset only by Clear.
 */
public class SqlParser
{
  /**
   * Trimmed sentence being parsed; every tokenizer indexes into it through m_nParserIndex.
   */
  private String m_strSentence;
  /**
   * Cursor into m_strSentence shared by all tokenizers; a tokenizer that stops on a separator
   * steps it back so the separator is read next.
   */
  private int m_nParserIndex;
  /**
   * State of the running INSERT, UPDATE or DELETE machine. 0 means ready, and GetNextValueToken
   * checks for 13 to recognise the closing parenthesis of a VALUES list.
   */
  private int m_status;
  /**
   * Last token returned by GetNextToken.
   */
  private String m_strCurrentToken;

  private String m_strRowIdFieldName;
  /**
   * Field name to value text as written in SQL, so literals keep their quotes: an INSERT value 'x'
   * is stored with both quote characters. As a Hashtable it holds no null keys or values, and it
   * enumerates in its own order, not in insertion order.
   */
  private Hashtable<String, String> m_lstFields;
  /**
   * Optional field types kept apart from the values; Serialize does not write them and the copy
   * constructor starts this map empty.
   */
  private Hashtable<String, Integer> m_lstFieldsType;
  private String m_strTable;
  /**
   * For a parsed INSERT, UPDATE or DELETE this holds the whole clause with a leading " WHERE ",
   * which RegenerateDelete and RegenerateUpdate append unchanged. For a SELECT it holds only the
   * condition, and RegenerateSelect adds the keyword.
   */
  private String m_strWhere;
  /**
   * Row id value without quotes, set by the parsers or derived lazily by GetRowId.
   */
  private String m_strRowId;
  private int m_sqlType;
  /**
   * Lower-case words at which GetNextValueToken ends a value when one follows a space; matching
   * ignores case.
   */
  private String m_strReservedWords[];
  /**
   * When true, RegenerateSelect appends the join conditions taken from the table chain to the
   * WHERE clause.
   */
  private boolean m_bTranslateJoins;
  private Vector<QueryField> m_lstSelectFields;
  private boolean m_bDistinct;
  private String m_strGroupBy;
  private String m_strOrderBy;
  private String m_strHaving;
  /**
   * Head of the FROM chain. AddTable makes each new table the head and links the previous head as
   * its second table, so the head is the last table read.
   */
  private QueryTable m_tableFrom;
  /**
   * Set once any table name carried the ##PREF## marker; AddTable never clears it.
   */
  private boolean m_bUsePrefix;
  /**
   * Stored SELECT parts of a UNION ALL, each held as a separate parser, in the order they were
   * read.
   */
  private Vector<SqlParser> m_lstUnionQueries;
  /**
   * True once AddUnionQuery has stored a part; RegenerateSelect then builds the union instead of a
   * single query.
   */
  private boolean m_bIsUnionQuery;
  /**
   * Source of localized error text. When it is null, GetMessage returns the built-in default text.
   */
  private XoneMessageHolder m_messages;

  public String GetRowIdFieldName()
  {
    return m_strRowIdFieldName;
  }

  public void SetRowIdFieldName(String value)
  {
    m_strRowIdFieldName = value;
  }

  /**
   * Copies the data-statement state of Source: message holder, row id field name, type, table,
   * WHERE, sentence and the field entries. Field types, the cached row id, select fields, tables
   * and union parts are not copied; GetRowId can derive the row id again from the fields or the
   * WHERE text.
   */
  public SqlParser(SqlParser Source)
  {
    m_strReservedWords = new String[] { "insert", "update", "delete", "into", "values", "set", "where", "from", "having", "group", "by", "order" };

    m_bTranslateJoins = false;

    m_messages = Source.getMessageHolder();
    m_strRowIdFieldName = Source.GetRowIdFieldName();
    m_sqlType = Source.GetSqlType();
    m_lstFields = new Hashtable<String, String>();
    m_lstFieldsType = new Hashtable<String, Integer>();
    m_strTable = Source.GetTableName();
    m_strWhere = Source.GetWhereSentence();
    // A new Hashtable is filled so that later puts on either parser leave the other's map alone;
    // the value strings are shared, and Java strings cannot change.
    Hashtable<String, String> setHash = Source.GetFields();
    Enumeration<String> enm = setHash.keys();
    while (enm.hasMoreElements())
    {
      String strKey = enm.nextElement();
      String strVal = setHash.get(strKey);
      m_lstFields.put(strKey, strVal);
    }
    m_strSentence = Source.GetSentence();
    m_lstSelectFields = new Vector<QueryField>();
  }

  /**
   * Starts with type SQLTYPE_UNKNOWN and no message holder, so error messages use their built-in
   * default text.
   */
  public SqlParser(String RowIdFieldName)
  {
    m_strReservedWords = new String[] { "insert", "update", "delete", "into", "values", "set", "where", "from", "having", "group", "by", "order" };

    m_bTranslateJoins = false;

    m_strRowIdFieldName = RowIdFieldName;
    m_sqlType = SqlType.SQLTYPE_UNKNOWN;
    m_lstFields = new Hashtable<String, String>();
    m_lstFieldsType = new Hashtable<String, Integer>();
    m_lstSelectFields = new Vector<QueryField>();
  }

  public SqlParser(String RowIdFieldName, XoneMessageHolder Messages)
  {
    m_strReservedWords = new String[] { "insert", "update", "delete", "into", "values", "set", "where", "from", "having", "group", "by", "order" };

    m_bTranslateJoins = false;

    m_strRowIdFieldName = RowIdFieldName;
    m_sqlType = SqlType.SQLTYPE_UNKNOWN;
    m_lstFields = new Hashtable<String, String>();
    m_lstFieldsType = new Hashtable<String, Integer>();
    m_lstSelectFields = new Vector<QueryField>();
    m_messages = Messages;
  }

  public String GetWhereSentence()
  {
    return m_strWhere;
  }

  public XoneMessageHolder getMessageHolder()
  {
    return m_messages;
  }

  public void SetWhereSentence(String value)
  {
    m_strWhere = value;
  }

  /**
   * Returns the cached row id, or else derives one. It first looks in the field named by the row
   * id field name, then takes the first single-quoted text in the WHERE clause. Example: for "
   * WHERE ID='42'", n is the first quote, k is the second, and the result is 42. Only a non-empty
   * result is cached; otherwise the cache is left as it was and null can be returned.
   */
  public String GetRowId()
  {
    String strResult;
    if (!TextUtils.isEmpty(m_strRowId))
    {
      strResult = m_strRowId;
    }
    else
    {
      String strRID = null;

      if (m_lstFields.containsKey(m_strRowIdFieldName))
      {
        strRID = m_lstFields.get(m_strRowIdFieldName);
      }

      if (TextUtils.isEmpty(strRID))
      {
        strRID = GetWhereSentence();
        // With no quote pair (n below 0, or no later quote) the derived value is null.
        if (!EMPTY.equals(strRID))
        {
          int n = strRID.indexOf("'");
          int k = strRID.indexOf("'", n + 1);
          strRID = (n >= 0 && k > n) ? strRID.substring(n + 1, k) : null;
        }
      }
      else
      {
        // Field values are stored with their SQL quotes, so this value is passed through
        // StringUtils.removeChars with the quote character before it is cached.
        strRID = StringUtils.removeChars(strRID, "'");
      }

      if (!TextUtils.isEmpty(strRID))
      {
        m_strRowId = strRID;
      }

      strResult = m_strRowId;
    }
    return strResult;
  }

  public Hashtable<String, String> GetFields()
  {
    return m_lstFields;
  }

  public int GetSqlType()
  {
    return m_sqlType;
  }

  public void SetSqlType(int value)
  {
    m_sqlType = value;
  }

  public String GetTableName()
  {
    return m_strTable;
  }

  public void SetTableName(String value)
  {
    m_strTable = value;
  }

  public boolean getTranslateJoins()
  {
    return m_bTranslateJoins;
  }

  public void setTranslateJoins(boolean value)
  {
    m_bTranslateJoins = value;
  }

  public String GetSentence()
  {
    return m_strSentence;
  }

  public boolean getIsUnionQuery()
  {
    return m_bIsUnionQuery;
  }

  /**
   * Copies Source's fields into this parser through SetFieldValue. With Force every source value
   * overwrites the local one; without it only names missing here are added, so existing values
   * win. Any exception is rethrown as a ReplicationException with RPLR_DATA_ERROR; otherwise the
   * method returns true.
   */
  public boolean AddFields(SqlParser Source, boolean Force) throws ReplicationException
  {
    try
    {
      Enumeration<String> enm = Source.GetFields().keys();
      while (enm.hasMoreElements())
      {
        String strField = enm.nextElement();
        String strValue = Source.GetFields().get(strField);
        // The condition reduces to Force, or the name not yet being present.
        if ((!Force && !m_lstFields.containsKey(strField)) || Force)
        {
          SetFieldValue(strField, strValue);
        }
      }
      return true;
    }
    catch (Exception e)
    {
      throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, e.getMessage(), GetMessage("SYS_MSG_SQL_ADDFIELDERROR", "Error adding fields to the operation."));
    }
  }

  /**
   * Writes the marker bytes 'J' and 'L' and the type as one byte. It then writes the table, row id
   * and WHERE through StringUtils.SerializeString, followed by the field count and each name and
   * value as bytes ending in 0. Deserialize expects the parts in this order.
   */
  public byte[] Serialize() throws IOException
  {
    LittleEndianDataOutputStream bw = new LittleEndianDataOutputStream();
    bw.writeByte('J');
    bw.writeByte('L');
    // Cast to a byte, and Deserialize reads it back as a signed byte, so only type codes from -128
    // to 127 survive the round trip.
    bw.writeByte((byte) m_sqlType);
    StringUtils.SerializeString(m_strTable, bw);
    StringUtils.SerializeString(m_strRowId, bw);
    StringUtils.SerializeString(m_strWhere, bw);
    int i3;

    // The count precedes the pairs; the pairs follow the Hashtable's enumeration order.
    Enumeration<String> e = m_lstFields.keys();
    bw.writeInt(m_lstFields.size());
    while (e.hasMoreElements())
    {
      String strFieldName = e.nextElement();
      String strFieldValue = m_lstFields.get(strFieldName);
      // Each char is cast to one byte, so only its low eight bits are kept; Deserialize rebuilds
      // chars 0 to 255 from them.
      for (i3 = 0; i3 < strFieldName.length(); i3++)
      {
        bw.writeByte((byte) strFieldName.charAt(i3));
      }
      bw.writeByte(0);

      // An empty value writes only the 0 terminator, which Deserialize reads back as an empty
      // string.
      if (!TextUtils.isEmpty(strFieldValue))
      {
        for (i3 = 0; i3 < strFieldValue.length(); i3++)
        {
          bw.writeByte((byte) strFieldValue.charAt(i3));
        }
      }
      bw.writeByte(0);
    }
    return bw.toByteArray();
  }

  /**
   * Rebuilds the data-statement state from bytes laid out as 'J', 'L' and a type byte. Next come
   * the table, row id and WHERE, each as a little-endian int length followed by bytes ending in 0,
   * and then an int pair count with 0-terminated name and value bytes. Returns false on a wrong
   * marker, a buffer under 22 bytes, or a string whose read length differs from its stored length.
   * Values read before that point stay set.
   */
  public boolean Deserialize(byte[] Source) throws IOException
  {
    boolean bOk = false;
    // The reset comes before any check, so even a rejected buffer clears the previous fields,
    // table, WHERE and row id.
    BeginParse();

    if (Source == null)
    {
      throw new IOException("Error de datos. El buffer de origen es nulo.");
    }

    // 22 is the smallest valid record: 2 marker bytes and 1 type byte, then three strings of 4
    // length bytes plus a terminator each (15), then the 4-byte pair count.
    if (Source.length >= 22)
    {
      int index;
      ByteArrayInputStream bs = new ByteArrayInputStream(Source);
      LittleEndianDataInputStream reader = new LittleEndianDataInputStream(bs);
      if (reader.readByte() != 'J')
      {
        return bOk;
      }
      byte b = reader.readByte();
      if ('L' != b)
      {
        return bOk;
      }

      index = 3;
      m_sqlType = reader.readByte();

      int nLen = reader.readInt();
      index += 4;

      m_strTable = "";
      // The table is read with do-while, so at least its terminator byte is consumed even when the
      // stored length is 0.
      do
      {
        b = reader.readByte();
        if (b != 0)
        {
          m_strTable = m_strTable + (char) (b & 0xFF);
        }
        index++;
      }
      while (b != 0);

      // Example: a stored length of 5 followed by the bytes ORDERS and 0 gives a table of length
      // 6, so the record is rejected.
      if (nLen != m_strTable.length())
      {
        return bOk;
      }

      nLen = reader.readInt();
      index += 4;
      m_strRowId = "";
      // A zero length still has its terminator byte, which the else branch reads and discards.
      if (nLen > 0)
      {
        do
        {
          b = reader.readByte();
          if (b != 0)
          {
            m_strRowId = m_strRowId + (char) (b & 0xFF);
          }
          index++;
        }
        while (b != 0);
      }
      else
      {
        reader.readByte();
      }

      if (nLen != m_strRowId.length())
      {
        return bOk;
      }

      nLen = reader.readInt();
      index += 4;
      m_strWhere = "";
      if (nLen > 0)
      {
        do
        {
          b = reader.readByte();
          if (b != 0)
          {
            m_strWhere = m_strWhere + (char) (b & 0xFF);
          }
          index++;
        }
        while (b != 0);
      }
      else
      {
        reader.readByte();
      }

      if (nLen != m_strWhere.length())
      {
        return bOk;
      }

      // Pairs carry no length check; each string runs to its 0 byte, and a later duplicate name
      // replaces the earlier value.
      int i, nCount = reader.readInt();
      for (i = 0; i < nCount; i++)
      {
        String strKey = "";
        String strVal = "";
        do
        {
          b = reader.readByte();
          if (b != 0)
          {
            strKey = strKey + (char) (b & 0xFF);
          }
        }
        while (b != 0);

        do
        {
          b = reader.readByte();
          if (b != 0)
          {
            strVal = strVal + (char) (b & 0xFF);
          }
        }
        while (b != 0);
        m_lstFields.put(strKey, strVal);
      }

      // If the record had no row id, one is derived from the fields or the WHERE text just read.
      if (TextUtils.isEmpty(m_strRowId))
      {
        m_strRowId = GetRowId();
      }
      return true;
    }
    return bOk;
  }

  /**
   * Resets the cursor and the data-statement results. WHERE starts as an empty string, not null,
   * so the parsers can append to it and the EMPTY.equals tests hold; select fields, tables and
   * union parts are left alone.
   */
  private void BeginParse()
  {
    m_nParserIndex = 0;
    m_strCurrentToken = null;
    m_lstFields = new Hashtable<String, String>();
    m_strTable = null;
    m_strWhere = "";
    m_strRowId = null;
  }

  public boolean FieldExists(String Field)
  {
    return m_lstFields.containsKey(Field);
  }

  /**
   * Returns null only for a missing name, since the Hashtable cannot hold null values.
   */
  public String GetFieldValue(String Field)
  {
    if (!m_lstFields.containsKey(Field))
    {
      return null;
    }
    return m_lstFields.get(Field);
  }

  /**
   * Skips tokens made of a single space, tab, newline or carriage return and returns the first
   * other token. Returns null when the cursor is already at the end, and the last whitespace token
   * when only whitespace remains, so comparisons made by callers find no match.
   */
  private String GetNextSpacedToken() throws Exception
  {
    String strToken = null;
    while (m_nParserIndex < m_strSentence.length())
    {
      strToken = GetNextToken();
      if (strToken.compareTo(" ") != 0 && strToken.compareTo("\t") != 0 && strToken.compareTo("\n") != 0
              && strToken.compareTo("\r") != 0)
      {
        break;
      }
    }
    return strToken;
  }

  /**
   * Reads one token at the cursor: a one-character separator (see IsSeparator(char)), a run of
   * other characters, or a single-quoted literal kept with its quotes. A word that ends at a
   * separator steps the cursor back, so the separator becomes the next token. Newline and carriage
   * return are not separators here, so they become part of adjacent word text.
   */
  private String GetNextToken() throws Exception
  {
    String strToken = "";
    boolean bStringToken = false;

    while (m_nParserIndex < m_strSentence.length())
    {
      char ch = m_strSentence.charAt(m_nParserIndex++);
      // Only single quotes start a literal here; double quotes are ordinary characters.
      if (ch == '\'')
      {
        if (!bStringToken)
        {
          bStringToken = true;
        }
        else
        {
          if (m_nParserIndex > m_strSentence.length())
          {
            throw new Exception(GetMessage("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
          }
          else if (m_nParserIndex >= m_strSentence.length())
          {
            strToken = strToken + ch;
            break;
          }
          else
          {
            // A quote followed by another quote is an escaped quote. Both quotes are kept, one
            // here and one at the append below, and the literal goes on, so 'it''s' comes back
            // unchanged. Any other following character ends the literal.
            if (m_strSentence.charAt(m_nParserIndex) != '\'')
            {
              strToken = strToken + ch;
              break;
            }
            else
            {
              strToken = strToken + ch;
              m_nParserIndex++;
            }
          }
        }
      }
      else if (!bStringToken && IsSeparator(ch))
      {
        if (strToken.length() > 0)
        {
          m_nParserIndex--;
          m_strCurrentToken = strToken;
          return strToken;
        }
        else
        {
          m_strCurrentToken = "" + ch;
          strToken = m_strCurrentToken;
          return strToken;
        }
      }
      strToken = strToken + ch;

    }

    // A literal cut off by the end of the sentence, such as 'abc, has no closing quote and raises
    // SYS_MSG_SQL_INCOMPLETETOKEN.
    if (bStringToken)
    {
      if (strToken.length() < 2)
      {
        throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
      }

      if (strToken.charAt(strToken.length() - 1) != '\'')
      {
        throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
      }
    }

    m_strCurrentToken = strToken;
    return strToken;
  }

  /**
   * Reads one value for SET or VALUES by joining tokens, spaces included. It stops at a top-level
   * comma, or at a top-level space whose next non-blank token is a comma or a reserved word.
   * Parentheses are counted so a value such as (a + b) stays whole, but a comma inside them
   * throws. Example: in SET A=B + 1 WHERE ..., the spaces before + and 1 are kept, the space
   * before WHERE ends the value, and the result is B + 1.
   */
  private String GetNextValueToken() throws Exception
  {
    int nParOpen = 0;
    String strToken, strTmpToken;
    String strValue;

    strValue = GetNextSpacedToken();

    if (strValue.equals("("))
    {
      nParOpen++;
    }

    while (m_nParserIndex < m_strSentence.length())
    {
      strToken = GetNextToken();
      if (strToken.compareTo("(") == 0)
      {
        nParOpen++;
      }
      else if (strToken.compareTo(")") == 0)
      {
        // In state 13, a ')' that ends the whole sentence closes the VALUES list rather than the
        // value, so it is pushed back for state 14. Example: for VALUES ('a','b'), the call
        // returns 'b' and leaves the ')' unread.
        if (m_nParserIndex == m_strSentence.length() && m_status == 13)
        {
          m_nParserIndex--;
          return strValue;
        }
        nParOpen--;
        if (nParOpen < 0)
        {
          throw new Exception(GetMessage("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
        }
      }

      if (strToken.compareTo(" ") == 0 && nParOpen == 0)
      {
        strTmpToken = PeekNextSpacedToken();
        if (strTmpToken.equals(",") || IsReservedWord(strTmpToken))
        {
          // Stepping back one character makes the space the next token, which GetNextSpacedToken
          // then skips.
          m_nParserIndex--;
          return strValue;
        }
      }
      if (strToken.compareTo(",") == 0)
      {
        if (nParOpen > 0)
        {
          throw new Exception("Error de sintaxis");
        }
        else
        {
          m_nParserIndex--;
          return strValue;
        }
      }
      strValue = strValue + strToken;
    }
    return strValue;
  }

  /**
   * Linear search of m_strReservedWords that ignores case.
   */
  private boolean IsReservedWord(String Token)
  {
    boolean bFound = false;
    for (int i = 0; i < m_strReservedWords.length; i++)
    {
      String strReserved = m_strReservedWords[i];
      if (strReserved.compareToIgnoreCase(Token) == 0)
      {
        bFound = true;
        break;
      }
    }
    return bFound;
  }

  /**
   * Works like GetNextSpacedToken but on a local copy of the cursor, so m_nParserIndex does not
   * move. It advances by each token's length, which matches the characters PeekNextToken consumed,
   * escaped quote pairs included.
   */
  private String PeekNextSpacedToken() throws Exception
  {
    String strToken = null;
    int nTmpParserIndex = m_nParserIndex;
    while (nTmpParserIndex < m_strSentence.length())
    {
      strToken = PeekNextToken(nTmpParserIndex);
      nTmpParserIndex += strToken.length();
      if (strToken.equals(" ") || strToken.equals("\t") || strToken.equals("\n") || strToken.equals("\r"))
      {
        continue;
      }
      break;
    }
    return strToken;
  }

  /**
   * Follows the same rules as GetNextToken but reads from Index without touching shared state.
   * Here a single or a double quote opens a literal, and only the same quote closes it.
   */
  private String PeekNextToken(int Index) throws Exception
  {
    String strToken = "";
    boolean bStringToken = false;
    char cStringToken = ' ';

    while (Index < m_strSentence.length())
    {
      char ch = m_strSentence.charAt(Index++);
      if (ch == '\'' || ch == '"')
      {
        if (!bStringToken)
        {
          bStringToken = true;
          cStringToken = ch;
        }
        else
        {
          if (Index > m_strSentence.length())
          {
            throw new Exception(GetMessage("SYS_MSG_SQL_SYNTAXERROR", "Syntax error in SQL Sentence."));
          }
          else if (Index >= m_strSentence.length())
          {
            strToken = strToken + ch;
            break;
          }
          else
          {
            if (m_strSentence.charAt(Index) != cStringToken)
            {
              strToken = strToken + ch;
              break;
            }
            else
            {
              strToken = strToken + ch;
              Index++;
            }
          }
        }
      }
      else if (!bStringToken && IsSeparator(ch))
      {
        if (strToken.length() > 0)
        {
          Index--;
          return strToken;
        }
        else
        {
          strToken = "" + ch;
          return strToken;
        }
      }
      strToken = strToken + ch;
    }

    if (bStringToken)
    {
      if (strToken.length() < 2)
      {
        throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
      }

      if (strToken.charAt(strToken.length() - 1) != cStringToken)
      {
        throw new Exception(GetMessage("SYS_MSG_SQL_INCOMPLETETOKEN", "Syntax Error. String token incomplete."));
      }
    }
    return strToken;
  }

  /**
   * Treats a value as a formula when it has at least two characters, is not wrapped in single
   * quotes, and contains + - * / | or &. Examples: X+1 and -5 are formulas; 'a-b' and 5 are not.
   */
  private static boolean IsFormula(String Value)
  {
    boolean bFormula = false;
    if (!EMPTY.equals(Value) && Value.length() >= 2)
    {
      if (Value.charAt(0) == '\'' && Value.charAt(Value.length() - 1) == '\'')
      {
        return bFormula;
      }
      String strOpers[] = new String[] { "+", "-", "*", "/", "|", "&" };
      for (int i = 0; i < strOpers.length; i++)
      {
        String strOper = strOpers[i];
        if (Value.indexOf(strOper) != -1)
        {
          return true;
        }
      }
    }
    return bFormula;
  }

  /**
   * Characters that end a word and form a token on their own in GetNextToken and PeekNextToken;
   * '=' and the arithmetic signs are included so A=1 splits into A, = and 1.
   */
  private boolean IsSeparator(char ch)
  {
    boolean bSeparator = true;
    switch (ch)
    {
      case ' ':
      case '\t':
      case ',':
      case '=':
      case '+':
      case '-':
      case '*':
      case '/':
      case '(':
      case ')':
      case '&':
      case '|':
        break;
      default:
        bSeparator = false;
        break;
    }
    return bSeparator;
  }

  /**
   * Swaps the row id field name between the configured name and ROWID. With bNormalize the
   * configured field becomes ROWID; without it a ROWID field becomes the configured one. An INSERT
   * renames the field entry, and an UPDATE or DELETE replaces a non-empty WHERE with one equality
   * on the row id. Example: with name ID, Normalize(true) on an UPDATE with row id 7 sets " WHERE
   * ROWID='7'" and the name ROWID. Once the name is ROWID, later calls change nothing, and the
   * method always returns true.
   */
  public boolean Normalize(boolean bNormalize)
  {
    if (m_strRowIdFieldName.compareTo("ROWID") != 0)
    {
      String strSrcFld = bNormalize ? "ROWID" : m_strRowIdFieldName;
      String strDstFld = bNormalize ? m_strRowIdFieldName : "ROWID";
      String strVal;

      switch (m_sqlType)
      {
        case SqlType.SQLTYPE_INSERT:
          if (m_lstFields.containsKey(strDstFld))
          {
            strVal = m_lstFields.get(strDstFld);
            m_lstFields.remove(strDstFld);
            m_lstFields.put(strSrcFld, strVal);
          }
          break;

        case SqlType.SQLTYPE_DELETE:
        case SqlType.SQLTYPE_UPDATE:
          strVal = m_strWhere;
          if (!EMPTY.equals(strVal))
          {
            // The rest of the old condition is dropped; GetRowId supplies the cached or derived
            // id.
            strVal = String.format(" WHERE %s='%s'", strSrcFld, GetRowId());
            SetWhereSentence(strVal);
          }
          break;
      }
      m_strRowIdFieldName = strSrcFld;
    }
    return true;
  }

  /**
   * State machine for INSERT INTO table (f1, f2) VALUES (v1, v2), entered after the INSERT
   * keyword. The states are 6 INTO, 7 table name, 8 '(', 9 field, 10 ',' or ')', 11 VALUES, 12
   * '(', 13 value through GetNextValueToken, and 14 ',' or ')'. An unexpected token returns false
   * without changing m_sqlType, and tokenizer exceptions are printed and also give false.
   */
  private boolean ParseInsertStatement()
  {
    boolean bOk = false;
    Vector<String> lstFields = null, lstValues = null;
    String strToken;
    String strField;
    String strValue;

    if (this.m_status != 0)
    {
      return bOk;
    }

    try
    {
      m_status = 6;
      while (m_nParserIndex < m_strSentence.length())
      {
        switch (m_status)
        {
          case 6:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("into") != 0)
            {
              return bOk;
            }
            m_status = 7;
            break;

          case 7:
            m_strTable = GetNextSpacedToken();
            m_status = 8;
            break;

          case 8:
            strToken = GetNextSpacedToken();
            if (strToken.compareTo("(") != 0)
            {
              return bOk;
            }
            m_status = 9;
            lstFields = new Vector<String>();
            lstValues = new Vector<String>();
            break;

          case 9:
            strToken = GetNextSpacedToken();
            if (strToken.compareTo(",") == 0)
            {
              return bOk;
            }
            lstFields.addElement(strToken);
            m_status = 10;
            break;

          case 10:
            strToken = GetNextSpacedToken();
            if (strToken.compareTo(",") == 0)
            {
              m_status = 9;
            }
            else if (strToken.compareTo(")") == 0)
            {
              m_status = 11;
            }
            else
            {
              return bOk;
            }
            break;

          case 11:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("values") != 0)
            {
              return bOk;
            }
            m_status = 12;
            break;

          case 12:
            strToken = GetNextSpacedToken();
            if (strToken.compareTo("(") != 0)
            {
              return bOk;
            }
            m_status = 13;
            break;

          case 13:
            strToken = GetNextValueToken();
            if (strToken.compareTo(",") == 0)
            {
              return bOk;
            }
            lstValues.addElement(strToken);
            m_status = 14;
            break;

          case 14:
            strToken = GetNextSpacedToken();
            if (strToken.compareTo(",") == 0)
            {
              m_status = 13;
            }
            else if (strToken.compareTo(")") == 0)
            {
              m_status = 1;
            }
            else
            {
              return bOk;
            }
            break;

          // State 1 marks the value list as closed; nothing more is read in this state.
          case 1:
            continue;

          default:
            return bOk;
        }
      }

      // Fields and values pair up by position, so the counts must match: (A,B) with ('1') fails.
      if (lstFields.size() != lstValues.size())
      {
        return bOk;
      }

      for (int i = 0; i < lstFields.size(); i++)
      {
        strField = lstFields.elementAt(i);
        strValue = lstValues.elementAt(i);
        // The row id field's value is cached without its surrounding quotes, while m_lstFields
        // keeps the quoted text. Example with row id field ID: the value '7' gives row id 7 and
        // field value '7' with quotes.
        if (strField.compareTo(m_strRowIdFieldName) == 0)
        {
          if (strValue.charAt(0) == '\'' && strValue.charAt(strValue.length() - 1) == '\'')
          {
            m_strRowId = strValue.substring(1, strValue.length() - 1);
          }
          else
          {
            m_strRowId = strValue;
          }
        }
        m_lstFields.put(strField, strValue);
      }
      m_sqlType = SqlType.SQLTYPE_INSERT;
      bOk = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return bOk;
  }

  /**
   * Parses DELETE FROM table [WHERE ...] with states 2 FROM, 3 table, 4 WHERE and 5, which copies
   * every remaining token, whitespace included, into m_strWhere. A sentence that ends after the
   * table name succeeds with an empty WHERE. Example: DELETE FROM T WHERE ID = '9' with row id
   * field ID gives " WHERE  ID = '9'", with two spaces, and row id 9.
   */
  private boolean ParserDeleteStatement()
  {
    boolean bOk = false;
    String strToken;
    boolean bRowIdField = false;
    boolean bNextValueIsRowId = false;

    if (m_status != 0)
    {
      return bOk;
    }

    try
    {
      m_status = 2;
      while (m_nParserIndex < m_strSentence.length())
      {
        switch (m_status)
        {
          case 2:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("from") != 0)
            {
              return bOk;
            }
            m_status = 3;
            break;

          case 3:
            strToken = GetNextSpacedToken();
            m_strTable = strToken;
            m_status = 4;
            break;

          case 4:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("where") != 0)
            {
              return bOk;
            }
            m_strWhere = "";
            m_status = 5;
            break;

          // Row id detection: the field name sets bRowIdField, a later = sets bNextValueIsRowId,
          // and the next quoted literal longer than two characters becomes the row id. Whitespace
          // between them leaves the flags set. Only quoted values count, so ID = 9 leaves the row
          // id unset.
          case 5:
            strToken = GetNextToken();
            if (strToken.compareTo(m_strRowIdFieldName) == 0)
            {
              bRowIdField = true;
            }
            if (bRowIdField)
            {
              if (strToken.compareTo("=") == 0)
              {
                bNextValueIsRowId = true;
              }
            }
            if (bNextValueIsRowId)
            {
              if (strToken.length() > 2 && strToken.charAt(0) == '\'' && strToken.charAt(strToken.length() - 1) == '\'')
              {
                m_strRowId = strToken.substring(1, strToken.length() - 1);
                bNextValueIsRowId = false;
                bRowIdField = false;
              }
            }
            m_strWhere += strToken;
            break;

          default:
            return bOk;
        }
      }
      // Only a non-empty condition gets the " WHERE " prefix, which is the form RegenerateDelete
      // appends.
      if (!EMPTY.equals(m_strWhere))
      {
        m_strWhere = " WHERE " + m_strWhere;
      }
      m_sqlType = SqlType.SQLTYPE_DELETE;
      bOk = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return bOk;
  }

  /**
   * Parses UPDATE table SET f = v [, f = v ...] [WHERE ...]. The states are 15 table, 16 SET, 17
   * field, 18 '=', 19 value through GetNextValueToken, 20 ',' for another pair or WHERE, and 22,
   * which copies the condition with the same row id detection as the DELETE parser. A repeated
   * field name keeps its last value.
   */
  private boolean ParseUpdateStatement()
  {
    boolean bOk = false;
    String strToken = null, strField = null, strValue;
    boolean bRowIdField = false;
    boolean bNextValueIsRowId = false;

    try
    {
      if (m_status != 0)
      {
        return bOk;
      }

      m_status = 15;
      while (m_nParserIndex < m_strSentence.length())
      {
        switch (m_status)
        {
          case 15:
            strToken = GetNextSpacedToken();
            m_strTable = strToken;
            m_status = 16;
            break;

          case 16:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("set") == 0)
            {
              m_status = 17;
            }
            else
            {
              return bOk;
            }
            break;

          case 17:
            strToken = GetNextSpacedToken();
            strField = strToken;
            m_status = 18;
            break;

          case 18:
            strToken = GetNextSpacedToken();
            if (strToken.compareTo("=") == 0)
            {
              m_status = 19;
            }
            else
            {
              return bOk;
            }
            break;

          case 19:
            strValue = GetNextValueToken();
            // Stored at once, so a later failure still leaves the earlier pairs in m_lstFields;
            // only the false result, and the SQLTYPE_ERROR that ParseSqlString then sets, mark the
            // failure.
            m_lstFields.put(strField, strValue);
            m_status = 20;
            break;

          case 20:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("where") == 0)
            {
              m_status = 22;
            }
            else if (strToken.compareTo(",") == 0)
            {
              strField = null;
              m_status = 17;
            }
            else
            {
              return bOk;
            }
            break;

          case 21:
            strToken = GetNextSpacedToken();
            if (strToken.compareToIgnoreCase("where") == 0)
            {
              m_status = 22;
            }
            else
            {
              return bOk;
            }
            break;

          case 22:
            strToken = GetNextToken();
            if (strToken.compareTo(m_strRowIdFieldName) == 0)
            {
              bRowIdField = true;
            }
            if (bRowIdField)
            {
              if (strToken.compareTo("=") == 0)
              {
                bNextValueIsRowId = true;
              }
            }
            if (bNextValueIsRowId)
            {
              if (strToken.length() > 2 && strToken.charAt(0) == '\'' && strToken.charAt(strToken.length() - 1) == '\'')
              {
                m_strRowId = strToken.substring(1, strToken.length() - 1);
                bNextValueIsRowId = false;
                bRowIdField = false;
              }
            }
            m_strWhere += strToken;
            break;

          default:
            return bOk;
        }
      }
      if (!EMPTY.equals(m_strWhere))
      {
        m_strWhere = " WHERE " + m_strWhere;
      }
      m_sqlType = SqlType.SQLTYPE_UPDATE;
      bOk = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return bOk;
  }

  /**
   * Entry point. It trims the sentence, resets the state, counts leading '(' tokens and dispatches
   * on the first keyword, ignoring case. Returns the resulting type code, or -1 with m_sqlType set
   * to SQLTYPE_ERROR when the keyword is unknown or the parse fails. A leading '(' must be
   * followed directly by the keyword, since the next token, even a space, is taken as the keyword.
   */
  public int ParseSqlString(String Sentence) throws Exception
  {
    boolean bIsPar, bParseOk;
    int nOpenPars = 0;

    m_strSentence = Sentence.trim();
    BeginParse();

    do
    {
      bIsPar = false;
      String strKeyword = GetNextToken();
      if (strKeyword.compareTo("(") == 0)
      {
        nOpenPars++;
        bIsPar = true;
      }
      if (!bIsPar)
      {
        // The sub-parsers refuse to run unless m_status is 0.
        m_status = 0;
        strKeyword = strKeyword.toLowerCase();
        if (strKeyword.compareTo("insert") == 0)
        {
          bParseOk = ParseInsertStatement();
        }
        else if (strKeyword.compareTo("update") == 0)
        {
          bParseOk = ParseUpdateStatement();
        }
        else if (strKeyword.compareTo("delete") == 0)
        {
          bParseOk = ParserDeleteStatement();
        }
        else if (strKeyword.equals("select"))
        {
          // The SELECT parser restarts at index 0 and counts its own parentheses, which is why the
          // ')' matching below skips SELECT.
          bParseOk = ParseSelectStatement();
        }
        else
        {
          m_sqlType = SqlType.SQLTYPE_ERROR;
          return -1;
        }

        if (!bParseOk)
        {
          m_sqlType = SqlType.SQLTYPE_ERROR;
          return -1;
        }

        // Reads ')' tokens until some other token appears. If fewer were read than leading '('
        // were counted, the sentence fails.
        if (nOpenPars > 0 && m_sqlType != SqlType.SQLTYPE_SELECT)
        {
          do
          {
            bIsPar = false;
            if (GetNextToken().compareTo(")") == 0)
            {
              nOpenPars--;
              bIsPar = true;
            }
          }
          while (bIsPar);

          if (nOpenPars > 0)
          {
            m_sqlType = SqlType.SQLTYPE_ERROR;
            return -1;
          }
        }
        return m_sqlType;
      }
    }
    while (true);
  }

  /**
   * Returns null without a table; otherwise appends the stored WHERE, which already carries its
   * keyword, and an empty WHERE leaves a trailing space.
   */
  private String RegenerateDelete()
  {
    return TextUtils.isEmpty(m_strTable) ? null : String.format("DELETE FROM %s %s", m_strTable, m_strWhere);
  }

  /**
   * Builds the column and value lists in one pass over m_lstFields, so each value stays aligned
   * with its column even though the order is the Hashtable's. Values are written as stored, quotes
   * included. Returns null when there are no fields or only empty names.
   */
  private String RegenerateInsert()
  {
    String strResult = null;
    String strField, strValue;
    String strFields = "";
    String strValues = "";

    if (m_lstFields.size() == 0)
    {
      return strResult;
    }

    Enumeration<String> enm = m_lstFields.keys();
    while (enm.hasMoreElements())
    {
      strField = enm.nextElement();
      strValue = m_lstFields.get(strField);
      if (!EMPTY.equals(strField))
      {
        if (strFields.length() > 0)
        {
          strFields = strFields + ",";
          strValues = strValues + ",";
        }
        strFields = strFields + strField;
        strValues = strValues + strValue;
      }
    }

    if (strFields.length() != 0)
    {
      strResult = String.format("INSERT INTO %s (%s) VALUES (%s)", m_strTable, strFields, strValues);
    }
    return strResult;
  }

  /**
   * Parses a SELECT with GetNextSqlToken through steps held in nStep. 0 is between queries, 1 the
   * select list and 2 FROM and joins, with sub-steps in nTableStep. 3 is WHERE, 4 and 7 the BY
   * after ORDER and GROUP, 5 the ALL after UNION, 6 storing a union part, and 8, 9 and 10 GROUP
   * BY, ORDER BY and HAVING. nInitPar counts parentheses opened in step 0, nOpenPar those in the
   * current clause. Clause text builds up in strPrevToken until a keyword or the end closes it.
   * Returns false on an unexpected token, else true with type SQLTYPE_SELECT.
   */
  private boolean ParseSelectStatement()
  {
    boolean bResult = false;
    boolean bAlias = false;
    boolean bHasField = false;

    String strToken, strPrevToken, strTable, strField, strAlias, strJoin;
    strField = strAlias = strTable = strJoin = "";
    int nStep, nOpenPar, nInitPar, nTableOpenPar, nJoinOpenPar, nTableStep;
    nTableStep = nJoinOpenPar = nTableOpenPar = 0;
    strPrevToken = "";

    // Restarting at 0 re-reads the SELECT keyword and any '(' that ParseSqlString already
    // consumed. Select fields, tables and the GROUP BY, HAVING and ORDER BY texts are reset
    // neither here nor in BeginParse, so a reused parser should be cleared first.
    m_nParserIndex = 0;
    boolean bOpenJoinFormula = false;
    boolean bHasTable = false;

    eJoinType jt = eJoinType.eLeftJoin;

    int nLen = m_strSentence.length();

    nOpenPar = nInitPar = nStep = 0;

    for (; m_nParserIndex < nLen;)
    {
      strToken = GetNextSqlToken();

      switch (nStep)
      {
          // Espera una palabra del master
        case 0:
          // In step 0, separators are skipped and '(' adds to nInitPar; only SELECT, UNION or
          // ORDER may come next, and anything else fails.
          if (IsSeparator(strToken))
          {
            break;
          }

          if (strToken.equals("("))
          {
            nInitPar++;
            break;
          }

          strToken = strToken.toLowerCase();

          if (strToken.equals("union"))
          {
            nStep = 5;
            break;
          }

          if (strToken.equals("order"))
          {
            // In a union, ORDER first stores the pending part, so the ORDER BY that follows stays
            // on this outer parser and RegenerateUnionQuery appends it after all parts. Because
            // Clear(false) emptied the field list, the end-of-parse AddUnionQuery is then skipped.
            if (getIsUnionQuery())
            {
              AddUnionQuery();
            }
            strPrevToken = null;
            nStep = 4;
            nOpenPar = 0;
            break;
          }

          if (strToken.equals("select"))
          {
            nStep = 1;
            // Empezamos un nuevo análisis
            strField = "";
            strAlias = "";
            strPrevToken = "";
            bAlias = false;
            bHasField = false;
            nOpenPar = 0;
            break;
          }
          return false;

          // Consume los nombres de campo
        case 1:
          // Step 1 appends every token except a top-level comma to strPrevToken, leaving out AS,
          // FROM and DISTINCT unless they are inside parentheses; whitespace and nested commas go
          // no further. Example: SELECT a.ID, COUNT(*) AS N FROM T adds the fields a.ID with no
          // alias and COUNT(*) with alias N.
          if (!strToken.equals(",") || strToken.equals(",") && nOpenPar > 0)
          {
            if (!strToken.equalsIgnoreCase("as") && !strToken.equalsIgnoreCase("from") && !strToken.equalsIgnoreCase("distinct")
                    || nOpenPar > 0)
            {
              strPrevToken += strToken;
            }
            if (IsSeparator(strToken))
            {
              break;
            }
          }

          if (strToken.equals("("))
          {
            nOpenPar++;
          }
          if (strToken.equals(")"))
          {
            nOpenPar--;
            if (nOpenPar < 0)
            {
              return false;
            }
          }

          if (nOpenPar == 0)
          {
            // A top-level comma closes the current field; without AS, its name is the collected
            // text, trimmed. A comma before any field fails.
            if (strToken.equals(","))
            {
              if (!bHasField)
              {
                return false;
              }
              if (!bAlias)
              {
                strField = strPrevToken.trim();
              }
              AddField(strField, strAlias);
              bHasField = bAlias = false;
              strField = strPrevToken = strAlias = "";
              break;
            }

            if (strToken.equalsIgnoreCase("distinct"))
            {
              m_bDistinct = true;
              strPrevToken = "";
              break;
            }

            // FROM closes the last field and moves to the table list, where nTableStep 0 waits for
            // the first table.
            if (strToken.equalsIgnoreCase("from"))
            {
              if (bHasField)
              {
                if (!bAlias)
                {
                  strField = strPrevToken.trim();
                }
                AddField(strField, strAlias);
                bAlias = false;
                bHasField = false;
                strField = strPrevToken = strAlias = "";
              }
              nStep = 2;
              nTableStep = 0;
              nOpenPar = 0;
              bAlias = false;
              bHasTable = false;
              break;
            }

            // AS fixes the field name as the text collected so far, and the last non-separator
            // token after it becomes the alias. A second AS, or an AS before any field, fails.
            if (strToken.equalsIgnoreCase("as"))
            {
              if (!bHasField)
              {
                return false;
              }
              if (bAlias)
              {
                return false;
              }
              bAlias = true;
              strField = strPrevToken.trim();
              strPrevToken = "";
              continue;
            }
          }

          // The first token of a field only marks that a field has started; its text is already in
          // strPrevToken.
          if (!bHasField)
          {
            strField = strToken;
            bHasField = true;
            break;
          }
          if (bAlias)
          {
            strAlias = strToken;
          }
          break;

          // Consumiendo período FROM ... JOIN ... ON ... JOIN ... WHERE ... GROUP BY
        case 2:
          // Step 2 sub-steps: 0 first table and alias, 1 OUTER or JOIN after LEFT, RIGHT or INNER,
          // 2 JOIN after OUTER, 3 joined table and alias, 4 ON condition, and 5 after a ')' closed
          // a parenthesised join group. Each table reaches AddTable with the join type of the
          // keyword before it, LEFT by default.
          switch (nTableStep)
          {
            case 0:
              // Esperando leer el nombre de la primera tabla a partir del FROM
              if (IsSeparator(strToken))
              {
                break;
              }

              if (strToken.equals("("))
              {
                nOpenPar++;
                break;
              }

              // A top-level ')' closes a query parenthesis opened in step 0 and returns there,
              // while UNION moves to step 5; both store the pending table first.
              if ((strToken.equals(")") && nOpenPar == 0) || strToken.equalsIgnoreCase("union"))
              {
                if (!bHasTable)
                {
                  return false;
                }
                AddTable(strTable, strAlias, strJoin, jt);
                strTable = strAlias = strJoin = "";
                bAlias = false;
                bHasTable = false;
                if (strToken.equals(")"))
                {
                  nInitPar--;
                  if (nInitPar < 0)
                  {
                    return false;
                  }
                  nStep = 0;
                  break;
                }
                nStep = 5;
                break;
              }

              // A join keyword, WHERE, GROUP or ORDER stores the pending table. jt is set here for
              // the next table, so the keyword that opens a join decides that join's type.
              if (strToken.equalsIgnoreCase("left") || strToken.equalsIgnoreCase("right") || strToken.equalsIgnoreCase("inner")
                      || strToken.equalsIgnoreCase("where") || strToken.equalsIgnoreCase("group") || strToken.equalsIgnoreCase("order"))
              {
                if (!bHasTable)
                {
                  return false;
                }
                AddTable(strTable, strAlias, strJoin, jt);
                strTable = strAlias = strJoin = "";
                bAlias = false;
                bHasTable = false;
                jt = eJoinType.eLeftJoin;
                if (strToken.equalsIgnoreCase("right"))
                {
                  jt = eJoinType.eRightJoin;
                }
                else if (strToken.equalsIgnoreCase("inner"))
                {
                  jt = eJoinType.eInnerJoin;
                }

                if (strToken.equalsIgnoreCase("where"))
                {
                  nStep = 3;
                  nOpenPar = 0;
                  break;
                }

                if (strToken.equalsIgnoreCase("group"))
                {
                  nStep = 7;
                  break;
                }

                if (strToken.equalsIgnoreCase("order"))
                {
                  nStep = 4;
                  break;
                }
                nTableStep = 1;
                break;
              }

              // The first word is the table and the second its alias; further plain words are
              // ignored.
              if (!bHasTable)
              {
                strTable = strToken;
                bHasTable = true;
                break;
              }

              if (!bAlias)
              {
                strAlias = strToken;
                bAlias = true;
                break;
              }
              break;

              // Esperando OUTER o JOIN después de leer un left|right|inner
            case 1:
              if (IsSeparator(strToken))
              {
                break;
              }

              if (strToken.equalsIgnoreCase("outer"))
              {
                nTableStep = 2;
                break;
              }

              if (strToken.equalsIgnoreCase("join"))
              {
                nTableStep = 3;
                strPrevToken = "";
                nTableOpenPar = 0;
                break;
              }

              return false;

              // Esperando JOIN después de leer un OUTER
            case 2:
              if (IsSeparator(strToken))
              {
                break;
              }

              if (strToken.equalsIgnoreCase("join"))
              {
                nTableStep = 3;
                strPrevToken = "";
                nTableOpenPar = 0;
                break;
              }
              return false;

            // A joined table may be a parenthesised subquery: its text, spaces included, is
            // collected in strPrevToken until the parentheses balance, and then it becomes the
            // table name.
            case 3:
              // Leyendo el nombre de la tabla a hacer join
              if (IsSeparator(strToken))
              {
                if (nTableOpenPar != 0)
                {
                  strPrevToken += strToken;
                }
                break;
              }

              if (strToken.equals("("))
              {
                nTableOpenPar++;
                strPrevToken += strToken;
                break;
              }

              if (strToken.equals(")"))
              {
                nTableOpenPar--;
                if (nTableOpenPar < 0)
                {
                  return false;
                }
                strPrevToken += strToken;
                if (nTableOpenPar == 0)
                {
                  strTable = strPrevToken;
                  bHasTable = true;
                  strPrevToken = "";
                }
                break;
              }

              if (nTableOpenPar > 0)
              {
                strPrevToken += strToken;
                break;
              }

              // ON starts the join condition, which is collected raw into strJoin.
              if (strToken.equalsIgnoreCase("on"))
              {
                nTableStep = 4;
                nJoinOpenPar = 0;
                strJoin = "";
                break;
              }
              if (!bHasTable)
              {
                strTable = strToken;
                bHasTable = true;
                break;
              }
              if (!bAlias)
              {
                strAlias = strToken;
                bAlias = true;
                break;
              }
              // A third plain word after the table and its alias fails.
              return false;

              // Leyendo la fórmula del joins: campo strJoin
            case 4:
              // bOpenJoinFormula records that a '(' appeared in the condition. A ')' that brings
              // nJoinOpenPar to zero while the flag is set stays in the condition and clears the
              // flag; otherwise the ')' closes an outer parenthesis, stores the table and moves to
              // sub-step 5. Example: FROM (A a LEFT JOIN B b ON a.x=b.x) WHERE ... stores A, then
              // B with condition a.x=b.x and type LEFT, and WHERE is then read in sub-step 5.
              if (strToken.equals("("))
              {
                nJoinOpenPar++;
                bOpenJoinFormula = true;
              }
              if (strToken.equals(")"))
              {
                nJoinOpenPar--;
                if (nJoinOpenPar <= 0)
                {
                  if (!bOpenJoinFormula)
                  {
                    nOpenPar--;
                    if (nOpenPar < 0)
                    {
                      return false;
                    }
                    if (!bHasTable)
                    {
                      return false;
                    }
                    AddTable(strTable, strAlias, strJoin, jt);
                    strTable = strAlias = strJoin = "";
                    bAlias = false;
                    bHasTable = false;
                    nTableStep = 5;
                    break;
                  }
                  bOpenJoinFormula = false;
                }
              }
              else
              {
                // A new LEFT, RIGHT or INNER outside all parentheses ends this join and starts the
                // next one.
                if ((strToken.equalsIgnoreCase("left") || strToken.equalsIgnoreCase("right") || strToken.equalsIgnoreCase("inner"))
                        && nOpenPar == 0 && nJoinOpenPar == 0)
                {
                  if (!bHasTable)
                  {
                    return false;
                  }
                  AddTable(strTable, strAlias, strJoin, jt);
                  strTable = strAlias = strJoin = "";
                  bAlias = false;
                  bHasTable = false;
                  jt = eJoinType.eLeftJoin;
                  if (strToken.equalsIgnoreCase("right"))
                  {
                    jt = eJoinType.eRightJoin;
                  }
                  else
                  {
                    if (strToken.equalsIgnoreCase("inner"))
                    {
                      jt = eJoinType.eInnerJoin;
                    }
                  }
                  nTableStep = 1;
                  break;
                }
              }

              // WHERE, GROUP or ORDER ends the join and stores the table. Every other token,
              // whitespace included, goes into strJoin, which AddTable trims.
              boolean bAddTable = false;
              if (strToken.equalsIgnoreCase("where"))
              {
                nOpenPar = 0;
                nStep = 3;
                bAddTable = true;
              }

              if (strToken.equalsIgnoreCase("group"))
              {
                nOpenPar = 0;
                nStep = 7;
                bAddTable = true;
              }

              if (strToken.equalsIgnoreCase("order"))
              {
                nOpenPar = 0;
                nStep = 4;
                bAddTable = true;
              }

              if (bAddTable)
              {
                AddTable(strTable, strAlias, strJoin, jt);
                strTable = strAlias = strJoin = "";
                bAlias = false;
                bHasTable = false;
                break;
              }
              strJoin += strToken;
              break;

            // After a closed join group, a ')' either closes another level counted in nOpenPar and
            // clears strJoin, or counts against nInitPar and keeps this sub-step. A join keyword,
            // WHERE, UNION or ORDER continues the query.
            case 5:
              if (IsSeparator(strToken))
              {
                break;
              }

              if (strToken.equals(")"))
              {
                if (nOpenPar != 0)
                {
                  nOpenPar--;
                  strJoin = "";
                  break;
                }
                nInitPar--;
                if (nInitPar < 0)
                {
                  return false;
                }
              }

              if (strToken.equalsIgnoreCase("left") || strToken.equalsIgnoreCase("right") || strToken.equalsIgnoreCase("inner"))
              {
                nTableStep = 1;
                break;
              }

              if (strToken.equalsIgnoreCase("where"))
              {
                nOpenPar = 0;
                nStep = 3;
                break;
              }

              if (strToken.equalsIgnoreCase("union"))
              {
                if (nOpenPar <= 0)
                {
                  nStep = 5;
                  break;
                }
                return false;
              }

              if (strToken.equalsIgnoreCase("order"))
              {
                if (nOpenPar <= 0)
                {
                  nStep = 4;
                  break;
                }
                return false;
              }
              break;
          }
          break;

          // Leyendo la condición del WHERE: campo m_strWhere
        case 3:
          // Step 3 collects the WHERE text, quotes and whitespace included, and tracks depth in
          // nOpenPar. ORDER ends it at any depth and GROUP only at depth 0; a ')' at depth 0
          // closes a step 0 parenthesis and returns to step 0.
          if (strToken.equalsIgnoreCase("order"))
          {
            m_strWhere = strPrevToken.trim();
            nStep = 4;
            break;
          }

          if (strToken.equalsIgnoreCase("group"))
          {
            if (nOpenPar <= 0)
            {
              m_strWhere = strPrevToken.trim();
              nStep = 7;
              break;
            }
            return false;
          }

          if (strToken.equals("("))
          {
            nOpenPar++;
          }
          if (strToken.equals(")"))
          {
            if (nOpenPar == 0)
            {
              nInitPar--;
              if (nInitPar < 0)
              {
                return false;
              }

              m_strWhere = strPrevToken.trim();
              nStep = 0;
              break;
            }
            else
            {
              nOpenPar--;
              // When a nested ')' brings the depth back to 0, the text so far is stored and
              // reading goes on in step 3; the end-of-parse code then stores the full text.
              if (nOpenPar == 0)
              {
                strPrevToken += strToken;
                m_strWhere = strPrevToken.trim();
                break;
              }
            }
          }
          strPrevToken += strToken;
          break;

          // Esperando el BY del ORDER BY
        case 4:
          // After ORDER only BY may come, after any separators; it clears strPrevToken for step 9.
          if (IsSeparator(strToken))
          {
            break;
          }
          if (strToken.equalsIgnoreCase("by"))
          {
            strPrevToken = "";
            nStep = 9;
            nOpenPar = 0;
            break;
          }
          return false;

          // Esperando el ALL del UNION ALL
        case 5:
          // After UNION only ALL may come, so a plain UNION fails.
          if (IsSeparator(strToken))
          {
            break;
          }
          if (strToken.equalsIgnoreCase("all"))
          {
            nStep = 6;
            break;
          }
          return false;

          // Guarda la consulta leída y empieza la siguiente de la unión
        case 6:
          // Runs on the token after ALL, which is dropped. AddUnionQuery stores the query read so
          // far and clears this parser's select state for the next part.
          AddUnionQuery();
          nOpenPar = 0;
          nStep = 0;
          break;

          // Esperando el BY del GROUP BY
        case 7:
          // After GROUP only BY may come.
          if (IsSeparator(strToken))
          {
            break;
          }
          if (strToken.equalsIgnoreCase("by"))
          {
            strPrevToken = "";
            nOpenPar = 0;
            nStep = 8;
            break;
          }
          return false;

          // Leyendo la condición del GROUP BY: campo m_strGroupBy
        case 8:
          // The GROUP BY text ends at HAVING or ORDER outside parentheses, and a ')' is handled as
          // in step 3.
          if (strToken.equalsIgnoreCase("having"))
          {
            if (nOpenPar <= 0)
            {
              m_strGroupBy = strPrevToken.trim();
              nStep = 10;
              nOpenPar = 0;
              strPrevToken = "";
              break;
            }
            return false;
          }

          if (strToken.equalsIgnoreCase("order"))
          {
            if (nOpenPar <= 0)
            {
              m_strGroupBy = strPrevToken.trim();
              nStep = 4;
              break;
            }
            return false;
          }

          if (strToken.equals("("))
          {
            nOpenPar++;
          }
          if (strToken.equals(")"))
          {
            if (nOpenPar == 0)
            {
              nInitPar--;
              if (nInitPar < 0)
              {
                return false;
              }

              m_strGroupBy = strPrevToken.trim();
              nStep = 0;
              break;
            }
            else
            {
              nOpenPar--;
              if (nOpenPar == 0)
              {
                strPrevToken += strToken;
                m_strGroupBy = strPrevToken.trim();
                break;
              }
            }
          }
          strPrevToken += strToken;
          break;

          // Leyendo el ORDER BY: campo m_strOrderBy
        case 9:
          // The ORDER BY text is collected like the GROUP BY text, and a HAVING after it moves to
          // step 10.
          if (strToken.equalsIgnoreCase("having"))
          {
            if (nOpenPar <= 0)
            {
              m_strOrderBy = strPrevToken.trim();
              nStep = 10;
              nOpenPar = 0;
              strPrevToken = "";
              break;
            }
            return false;
          }

          if (strToken.equals("("))
          {
            nOpenPar++;
          }
          if (strToken.equals(")"))
          {
            if (nOpenPar == 0)
            {
              nInitPar--;
              if (nInitPar < 0)
              {
                return false;
              }

              m_strOrderBy = strPrevToken.trim();
              nStep = 0;
              break;
            }
            else
            {
              nOpenPar--;
              if (nOpenPar == 0)
              {
                strPrevToken += strToken;
                m_strOrderBy = strPrevToken.trim();
                break;
              }
            }
          }
          strPrevToken += strToken;
          break;

        case 10:
          // The HAVING text runs until an ORDER outside parentheses, or until a ')' that closes a
          // step 0 parenthesis.
          if (strToken.equals("("))
          {
            nOpenPar++;
          }
          if (strToken.equals(")"))
          {
            if (nOpenPar == 0)
            {
              nInitPar--;
              if (nInitPar < 0)
              {
                return false;
              }

              m_strHaving = strPrevToken.trim();
              nStep = 0;
              break;
            }
            else
            {
              nOpenPar--;
              if (nOpenPar == 0)
              {
                strPrevToken += strToken;
                m_strHaving = strPrevToken.trim();
                break;
              }
            }
          }

          if (strToken.equalsIgnoreCase("order"))
          {
            if (nOpenPar <= 0)
            {
              m_strHaving = strPrevToken.trim();
              strPrevToken = "";
              nStep = 4;
              break;
            }
            return false;
          }

          strPrevToken += strToken;
          break;

      }
    }

    // After the last token, a pending table is stored, and whichever clause was still open takes
    // strPrevToken as its text. Example: SELECT * FROM T WHERE A=1 ends in step 3 with " A=1",
    // which is trimmed to A=1.
    if (bHasTable)
    {
      AddTable(strTable, strAlias, strJoin, jt);
    }

    if (nStep == 3 && strPrevToken.length() > 0)
    {
      m_strWhere = strPrevToken;
    }
    if (!TextUtils.isEmpty(m_strWhere))
    {
      m_strWhere = m_strWhere.trim();
    }

    if (nStep == 8 && strPrevToken.length() > 0)
    {
      m_strGroupBy = strPrevToken;
    }
    if (!TextUtils.isEmpty(m_strGroupBy))
    {
      m_strGroupBy = m_strGroupBy.trim();
    }

    if (nStep == 9 && strPrevToken.length() > 0)
    {
      m_strOrderBy = strPrevToken;
    }
    if (!TextUtils.isEmpty(m_strOrderBy))
    {
      m_strOrderBy = m_strOrderBy.trim();
    }

    if (nStep == 10 && strPrevToken.length() > 0)
    {
      m_strHaving = strPrevToken;
    }
    if (!TextUtils.isEmpty(m_strHaving))
    {
      m_strHaving = m_strHaving.trim();
    }

    // Once union parts exist, the last part still held here is stored as well, so this parser
    // keeps only the union list and the outer ORDER BY.
    if (this.m_bIsUnionQuery && this.m_lstSelectFields.size() > 0)
    {
      AddUnionQuery();
    }

    m_sqlType = SqlType.SQLTYPE_SELECT;
    bResult = true;
    return bResult;
  }

  /**
   * Copies the current select state into a new parser through the copy constructor and CopyData,
   * appends it to m_lstUnionQueries, and then clears this parser's select state while keeping the
   * union list. CopyData reads getTableFrom, so a FROM table must already be stored.
   */
  private boolean AddUnionQuery()
  {
    boolean bOk = false;
    if (m_lstUnionQueries == null)
    {
      m_lstUnionQueries = new Vector<SqlParser>();
    }

    SqlParser newQuery = new SqlParser(this);
    newQuery.SetSqlType(4);
    if (newQuery.CopyData(this))
    {
      this.m_lstUnionQueries.addElement(newQuery);
      this.Clear(false);
      this.m_bIsUnionQuery = true;
      bOk = true;
    }
    return bOk;
  }

  /**
   * Whitespace and comma tokens from GetNextSqlToken count here; parentheses do not, so callers
   * test for them separately.
   */
  private boolean IsSeparator(String Token)
  {
    return Token.equals("\r") || Token.equals("\n") || Token.equals("\t") || Token.equals(" ") || Token.equals(",");
  }

  /**
   * Tokenizer for SELECT. Whitespace, comma, parentheses and = - + / * each come back as
   * one-character tokens, other characters run together into words, and a single-quoted literal
   * comes back whole with its quotes. A quote inside a word ends the word just before it. A
   * doubled quote splits a literal: 'it''s' comes back as 'it' and then 's', which join back into
   * the original text. Returns null only when the cursor is already at the end.
   */
  private String GetNextSqlToken()
  {
    boolean bTextStart = false;
    int nLen = m_strSentence.length();
    String strToken = null;
    int i;

    for (i = m_nParserIndex; i < nLen; i++)
    {
      switch (m_strSentence.charAt(i))
      {
          // Simple Separators
        case '\r':
        case '\n':
        case '\t':
        case ' ':
        case ',':
        case ')':
        case '(':
          if (!bTextStart)
          {
            // The token ends just before the separator; when the separator is the first character,
            // the token is that character alone.
            int nTokIdxTo = (i > nLen) ? i - 1 : i;
            if (nTokIdxTo == m_nParserIndex)
            {
              nTokIdxTo++;
            }
            strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
            m_nParserIndex = nTokIdxTo;
            return strToken;
          }
          continue;

          // Complex Separator
        case '=':
        case '-':
        case '+':
        case '/':
        case '*':
          if (!bTextStart)
          {
            int nTokIdxTo = (i > nLen) ? i - 1 : i;
            if (nTokIdxTo == m_nParserIndex)
            {
              nTokIdxTo++;
            }
            strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
            m_nParserIndex = nTokIdxTo;
            return strToken;
          }
          continue;

          // Text Start / End
        case '\'':
          if (!bTextStart)
          {
            if (i > m_nParserIndex)
            {
              int nTokIdxTo = i;
              strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
              m_nParserIndex = nTokIdxTo;
              return strToken;
            }
            bTextStart = true;
            if (!bTextStart)
            {
              int nTokIdxTo = (i > m_nParserIndex) ? i - 1 : i;
              strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
              m_nParserIndex = i;
              return strToken;
            }
          }
          else
          {
            int nTokIdxTo = (i > nLen) ? i : i + 1;
            strToken = m_strSentence.substring(m_nParserIndex, nTokIdxTo);
            m_nParserIndex = nTokIdxTo;
            return strToken;
          }
      }
    }

    // Reached at the end of the text; an unclosed literal therefore runs to the end of the
    // sentence.
    if (m_nParserIndex < i)
    {
      strToken = m_strSentence.substring(m_nParserIndex, nLen);
      m_nParserIndex = i;
    }
    return strToken;
  }

  /**
   * Joins each non-empty field as name=value in Hashtable order and appends the stored WHERE,
   * which already carries its keyword. Example: table T, field A with value 1 and an empty WHERE
   * give UPDATE T SET A=1 followed by a space. Returns null when no field can be written.
   */
  private String RegenerateUpdate()
  {
    String strResult = null;
    String strField, strValue;
    String strValues = "";

    if (m_lstFields.size() == 0)
    {
      return strResult;
    }

    Enumeration<String> enm = m_lstFields.keys();
    while (enm.hasMoreElements())
    {
      strField = enm.nextElement();
      strValue = m_lstFields.get(strField);
      if (!EMPTY.equals(strField))
      {
        if (strValues.length() > 0)
        {
          strValues = strValues + ",";
        }
        strValues = strValues + String.format("%s=%s", strField, strValue);
      }
    }

    if (strValues.length() != 0)
    {
      strResult = String.format("UPDATE %s SET %s %s", m_strTable, strValues, m_strWhere);
    }
    return strResult;
  }

  /**
   * Dispatches on m_sqlType; any type other than the four handled returns null.
   */
  public String RegenerateSql()
  {
    String strSql;

    switch (m_sqlType)
    {
      case SqlType.SQLTYPE_INSERT:
        strSql = RegenerateInsert();
        break;

      case SqlType.SQLTYPE_DELETE:
        strSql = RegenerateDelete();
        break;

      case SqlType.SQLTYPE_UPDATE:
        strSql = RegenerateUpdate();
        break;

      case SqlType.SQLTYPE_SELECT:
        strSql = RegenerateSelect();
        break;

      default:
        strSql = null;
        break;
    }
    return strSql;
  }

  /**
   * Returns null for a non-union query without a FROM table. Otherwise it builds SELECT, an
   * optional DISTINCT, the field list, and FROM with the text from m_tableFrom.getTableName(),
   * plus the alias when there is no second table. WHERE, the translated join conditions, GROUP BY,
   * HAVING and ORDER BY follow in that order.
   */
  private String RegenerateSelect()
  {
    String strQuery, strTmp;

    if (!m_bIsUnionQuery)
    {
      if (m_tableFrom != null)
      {
        m_tableFrom.setTranslateJoins(m_bTranslateJoins);
        strQuery = "SELECT " + (m_bDistinct ? "DISTINCT  " : "  ") + GetFieldList();
        strQuery += " FROM " + m_tableFrom.getTableName();
        if (m_tableFrom.getSecondTable() == null)
        {
          strTmp = " " + m_tableFrom.getAlias();
          strQuery += strTmp;
        }

        // The trim drops the trailing space that an empty alias leaves before any further clause
        // is added.
        strQuery = strQuery.trim();
        while(strQuery.endsWith("\t"))
        {
          strQuery = strQuery.substring(0, strQuery.length()-1);
        }
        while(strQuery.endsWith("\r\n"))
        {
          strQuery = strQuery.substring(0, strQuery.length()-2);
        }

        if (!TextUtils.isEmpty(m_strWhere))
        {
          // The condition is wrapped in parentheses so that the ANDed join conditions below cannot
          // regroup an OR inside it. Example: A=1 OR B=2 becomes WHERE (A=1 OR B=2) AND (join
          // conditions).
          strTmp = " WHERE (" + m_strWhere + ")";
          strQuery += strTmp;
        }

        if (m_bTranslateJoins)
        {
          strTmp = m_tableFrom.getTranslatedJoinConditions();
          if (!TextUtils.isEmpty(strTmp))
          {
            if (TextUtils.isEmpty(m_strWhere))
            {
              strTmp = " WHERE (" + strTmp + ")";
            }
            else
            {
              strTmp = " AND (" + strTmp + ")";
            }
          }
          strQuery += strTmp;
        }

        if (!TextUtils.isEmpty(m_strGroupBy))
        {
          strTmp = " GROUP BY " + m_strGroupBy;
          strQuery += strTmp;
        }
        if (!TextUtils.isEmpty(m_strHaving))
        {
          strTmp = " HAVING " + m_strHaving;
          strQuery += strTmp;
        }
        if (!TextUtils.isEmpty(m_strOrderBy))
        {
          strTmp = " ORDER BY " + m_strOrderBy;
          strQuery += strTmp;
        }
      }
      else
      {
        strQuery = null;
      }
    }
    else
    {
      strQuery = RegenerateUnionQuery();
    }
    return strQuery;
  }

  /**
   * Joins each field as its name, or as name AS alias, separated by commas without spaces.
   */
  private String GetFieldList()
  {
    String str = "";
    int i = 0, nCount = m_lstSelectFields.size();
    for (int j = 0; j < m_lstSelectFields.size(); j++)
    {
      QueryField fld = m_lstSelectFields.elementAt(j);
      str += fld.getName();
      if (!TextUtils.isEmpty(fld.getAlias()))
      {
        String strTmp = " AS " + fld.getAlias();
        str += strTmp;
      }

      if (i < nCount - 1)
      {
        str += ",";
      }
      i++;
    }
    return str;
  }

  /**
   * Regenerates each stored part through its own RegenerateSql, wraps it in parentheses, and joins
   * the parts with UNION ALL on a line of its own. The outer ORDER BY comes last, after all parts.
   */
  private String RegenerateUnionQuery()
  {
    String strQuery = "";
    for (int i = 0; i < m_lstUnionQueries.size(); i++)
    {
      SqlParser query = m_lstUnionQueries.elementAt(i);
      String strNewQuery = query.RegenerateSql();

      if (!TextUtils.isEmpty(strQuery))
      {
        strQuery += " \r\nUNION ALL\r\n ";
      }
      String strTmp = "(" + strNewQuery + ")";
      strQuery += strTmp;
    }

    if (!TextUtils.isEmpty(m_strOrderBy))
    {
      String strTmp = "\r\nORDER BY " + m_strOrderBy;
      strQuery += strTmp;
    }
    return strQuery;
  }

  /**
   * Creates the map when needed. Hashtable rejects a null name or value with a
   * NullPointerException, so both must be non-null; inside AddFields that exception becomes a
   * ReplicationException.
   */
  public void SetFieldValue(String FieldName, String FieldValue)
  {
    if (m_lstFields == null)
    {
      m_lstFields = new Hashtable<String, String>();
    }
    m_lstFields.put(FieldName, FieldValue);
  }

  public void SetFieldType(String FieldName, Integer FieldType)
  {
    if (m_lstFieldsType == null)
    {
      m_lstFieldsType = new Hashtable<String, Integer>();
    }
    m_lstFieldsType.put(FieldName, FieldType);
  }

  /**
   * Returns 0 when no types are set or the name is unknown, so an unknown field looks the same as
   * one stored with type 0.
   */
  public Integer GetFieldType(String FieldName)
  {
    if (m_lstFieldsType == null)
    {
      return 0;
    }
    if (!m_lstFieldsType.containsKey(FieldName))
    {
      return 0;
    }
    return m_lstFieldsType.get(FieldName);
  }

  /**
   * Removes from this operation the fields that Source also sets and returns how many of Source's
   * fields are not matched. A shared field is kept when both values are formulas (IsFormula);
   * otherwise an INSERT takes Source's value, other types drop the field, and either case lowers
   * the count. When this is an INSERT and Source an UPDATE of the same row id, the count drops
   * once more.
   */
  public int StripSqlFields(SqlParser Source, int PriorityMap) throws ReplicationException
  {
    int nRemaining = Source.GetFields().size();
    String strField, strValue, strValueTo;
    try
    {
      Enumeration<String> enm = Source.GetFields().keys();
      while (enm.hasMoreElements())
      {
        strField = enm.nextElement();
        strValue = Source.GetFields().get(strField);
        if (m_lstFields.containsKey(strField))
        {
          boolean bStrip = true;
          strValueTo = GetFieldValue(strField);

          // Example: Source is an UPDATE setting A to 'x', B to B+1, and C; this INSERT has A as
          // 'y' and B as B+2. A is overwritten with 'x', B is kept, and the count goes from 3 to
          // 2, or to 1 when the row ids match.
          boolean bFormulaFrom = IsFormula(strValue);
          boolean bFormulaTo = IsFormula(strValueTo);

          if (bFormulaFrom && bFormulaTo)
          {
            bStrip = false;
          }
          if (bStrip)
          {
            if (m_sqlType == SqlType.SQLTYPE_INSERT)
            {
              SetFieldValue(strField, strValue);
            }
            else
            {
              m_lstFields.remove(strField);
            }
            nRemaining--;
          }
        }
      }
      if (m_sqlType == SqlType.SQLTYPE_INSERT && Source.GetSqlType() == SqlType.SQLTYPE_UPDATE)
      {
        if (GetRowId().compareTo(Source.GetRowId()) == 0)
        {
          nRemaining--;
        }
      }
    }
    catch (Exception e)
    {
      throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, e.getMessage(), GetMessage("SYS_MSG_SQL_STRIPFIELDERROR", "Error stripping operation fields."));
    }
    return nRemaining;
  }

  /**
   * Clears this parser, union parts included, then copies Source's select fields, table chain,
   * DISTINCT flag and clause texts; the data-statement fields are not touched. The table chain is
   * rebuilt with new QueryTable objects through AddTable. Always returns true.
   */
  public boolean CopyData(SqlParser Source)
  {
    int i;
    Clear();

    QueryField field;
    for (i = 0; i < Source.getQueryFields().size(); i++)
    {
      field = Source.getQueryFields().elementAt(i);
      AddField(field.getName(), field.getAlias());
    }

    QueryTable table = Source.getTableFrom();
    CopyTable(table);

    m_bDistinct = Source.getDistinct();
    m_strWhere = Source.GetWhereSentence();
    m_strGroupBy = Source.getGroupBySentence();
    m_strOrderBy = Source.getOrderBySentence();
    m_strHaving = Source.getHavingSentence();
    return true;
  }

  public boolean getDistinct()
  {
    return m_bDistinct;
  }

  public String getOrderBySentence()
  {
    return m_strOrderBy;
  }

  public void setOrderBySentence(String value)
  {
    m_strOrderBy = value;
  }

  public String getGroupBySentence()
  {
    return m_strGroupBy;
  }

  public void setGroupBySentence(String value)
  {
    m_strGroupBy = value;
  }

  /**
   * Recurses to the end of the chain first, so tables are added oldest first and AddTable's
   * insertion at the head rebuilds the chain in Source's order. Each name from getActualName
   * passes through AddTable's prefix check again.
   */
  private boolean CopyTable(QueryTable Table)
  {
    QueryTable next = Table.getSecondTable();
    if (next != null)
    {
      CopyTable(next);
    }
    AddTable(Table.getActualName(), Table.getAlias(), Table.getJoinCondition(), Table.getJoinType());
    return true;
  }

  /**
   * Strips a leading ##PREF## marker and records it on the table and in m_bUsePrefix, trims the
   * name, alias and join condition, and puts the new table at the head of the chain. Example:
   * ##PREF##ORDERS with alias o becomes table ORDERS, alias o, with the prefix flag on.
   */
  private void AddTable(String TableName, String TableAlias, String JoinCondition, eJoinType JoinType)
  {
    String strName = TableName;
    boolean bPrefix = false;
    String strPrefix = "##PREF##";

    if (strName.startsWith(strPrefix))
    {
      strName = strName.substring(strPrefix.length(), strName.length());
      bPrefix = true;
      m_bUsePrefix = bPrefix;
    }

    QueryTable tbl = new QueryTable(strName.trim(), TableAlias.trim());
    tbl.setSecondTable(m_tableFrom);
    tbl.setJoinCondition(JoinCondition.trim(), JoinType);
    tbl.setUsePrefix(bPrefix);
    m_tableFrom = tbl;
  }

  public QueryTable getTableFrom()
  {
    return m_tableFrom;
  }

  public boolean getUsePrefix()
  {
    return m_bUsePrefix;
  }

  public void setUsePrefix(boolean value)
  {
    m_bUsePrefix = value;
  }

  public String getHavingSentence()
  {
    return m_strHaving;
  }

  public void setHavingSentence(String value)
  {
    m_strHaving = value;
  }

  public void Clear()
  {
    Clear(true);
  }

  /**
   * Resets the select state. With ClearUnions false the stored union parts are kept, which
   * AddUnionQuery needs while the next part is read. m_bIsUnionQuery and the data-statement fields
   * are left as they are.
   */
  private void Clear(boolean ClearUnions)
  {
    if (m_tableFrom != null)
    {
      m_tableFrom = null;
    }
    if (m_lstSelectFields != null)
    {
      m_lstSelectFields.removeAllElements();
    }
    if (ClearUnions && m_lstUnionQueries != null)
    {
      m_lstUnionQueries.removeAllElements();
    }

    m_bDistinct = false;
    m_strWhere = null;
    m_strGroupBy = null;
    m_strOrderBy = null;
    m_strHaving = null;
  }

  public Vector<SqlParser> getUnionQueries()
  {
    return m_lstUnionQueries;
  }

  public Vector<QueryField> getQueryFields()
  {
    return m_lstSelectFields;
  }

  /**
   * Returns the existing entry when one has the same name and alias, so a duplicate is not listed
   * twice; the same name with a different alias adds a new entry.
   */
  public QueryField AddField(String FieldName, String FieldAlias)
  {
    QueryField f;

    for (int i = 0; i < m_lstSelectFields.size(); i++)
    {
      f = m_lstSelectFields.elementAt(i);
      if (f.getName().equals(FieldName))
      {
        if (f.getAlias().equals(FieldAlias))
        {
          return f;
        }
      }
    }

    QueryField field = new QueryField(FieldName, FieldAlias);
    m_lstSelectFields.addElement(field);
    f = field;
    return f;
  }

  /**
   * Uses localized text when a message holder was given; otherwise returns Default.
   */
  private String GetMessage(String Key, String Default)
  {
    return m_messages != null ? m_messages.GetMessage(Key, Default) : Default;
  }

  /**
   * Used as EMPTY.equals(x), which is false for null as well as for non-empty text.
   */
  public static String EMPTY = "";
}
