/*
 * Holds key=value settings in memory, filled by LoadFile from a byte stream and written back by
 * Save. LoadFile clears the map first, splits the input into lines and hands each one to
 * ParseLine, which stores its pair through setValue. An empty value removes the key, so it is not
 * saved.
 */
package xone.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IniFileHandler {
	private Hashtable<String,String>m_fields = new Hashtable<String,String>();
	
	public boolean LoadFile(InputStream Source) throws IOException {
		m_fields.clear();
		String strLine ="";
		while (true) {
			// End of stream must be checked before narrowing, a 0xFF byte is not the end
			int read = Source.read();
			if (read == -1) break;
			byte current = (byte)read;
			// CR and LF each end a line, so a CRLF pair also yields an empty line, which ParseLine
			// accepts.
			if ((current == '\r') || (current == '\n')) {
				if (ParseLine(strLine)) strLine = "";
				else throw new IOException("Error parsing file.");
			} else strLine +=(char)current;
		}
		// A last line with no line break is still parsed.
		if (!TextUtils.isEmpty(strLine)) {
			if (!ParseLine(strLine)) {
				throw new IOException("Error parsing file.");
			}
		}
		return true;
	}
	
	private boolean ParseLine(String Line) {
		boolean bValid = true;
		String trimmed = Line.trim();
		if (!StringUtils.IsEmptyString(trimmed)) {
			// Only the first '=' splits the line: "a=b=c" gives key "a" and value "b=c". A
			// non-blank line with no '=' makes LoadFile throw.
			int sep = trimmed.indexOf('=');
			if (sep < 0) {
				if (trimmed.charAt(0) != '\n') bValid = false;
			} else {
				String strKey = trimmed.substring(0, sep);
				String strValue = trimmed.substring(sep+1,trimmed.length());
				strKey = strKey.trim();
				strValue = strValue.trim();
				setValue(strKey, strValue);
			}
		}
		return bValid;
	}
	
	/**
	 * Returns null for a key that is absent.
	 */
	public String getValue(String KeyName) {
		String value = null;
		if (!m_fields.containsKey(KeyName)) value=null;
		else value = m_fields.get(KeyName);
		return value;
	}
	
	public void setValue(String KeyName,String KeyValue) {
		if (StringUtils.IsEmptyString(KeyValue)) m_fields.remove(KeyName);
		else m_fields.put(KeyName, KeyValue);
	}
	
	/**
	 * Writes one key=value line per entry, ending in CRLF, in the Hashtable's enumeration order,
	 * then closes the stream the caller passed in.
	 */
	public boolean Save(OutputStream os) throws IOException {
		Enumeration<String> keys = m_fields.keys();
		while (keys.hasMoreElements()) {
			String strKey = keys.nextElement();
			String strValue = m_fields.get(strKey);
			String line = strKey+"="+strValue+"\r\n";
			byte[] buf = new byte[line.length()];
			StringUtils.CopyAsBytes(line, buf, 0);
			os.write(buf);
		}
		os.close();
		return true;
	}
}
