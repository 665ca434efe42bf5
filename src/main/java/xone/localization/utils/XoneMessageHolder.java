/*
 * Holds one language's messages as key/value pairs read from a text stream with one key=value per
 * line. GetMessage falls back to the caller's default for keys that were never loaded.
 */
package xone.localization.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import xone.utils.StringUtils;

public class XoneMessageHolder {
	
	public XoneMessageHolder (String LangName) {
		m_strLangName = LangName;	
		m_lstMessages = new Hashtable<String, String>();
	}
	
	private String m_strLangName;
	
	public String getLanguage () {
		return m_strLangName;
	}
	
	private Hashtable<String, String> m_lstMessages;

	public String GetMessage (String Key, String Default){				
		return m_lstMessages.containsKey(Key) ? m_lstMessages.get(Key) : Default;
	}
	
	public boolean LoadMessageFile (InputStream Source){
		
		boolean bReturn = false;
		
		InputStreamReader isr = null;
		
		try{
			
			// Returns true only when the whole stream is read; an aborting line or an IOException
			// returns false and keeps the entries already stored.
			isr = new InputStreamReader (Source, "ISO8859_1");
			BufferedReader br = new BufferedReader(isr);	

			while (true){
				
				String strLine = br.readLine();				
				if (strLine==null)
				{
					isr.close();
					return true;
				}
				
				// A line without '=' aborts the load
				if (!ProcessLine (strLine))
					break;
			}
			
			isr.close();
		}
		catch (IOException e)
		{
			if (isr!=null)
			{
				try
				{
					isr.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
		
		return bReturn;
	}
	
	public void Clear ()
	{
		m_lstMessages.clear();
	}
	
	private boolean ProcessLine (String Line)
	{
		boolean bReturn = false;
		
		int x = Line.indexOf('=');
		if (x>=0)
		{
			String strValue = "";
			String strKey = Line.substring (0, x);
			// The value runs from after the first '=' up to, but not including, the line's final
			// character, so "k=abc" stores "ab" and "k=a" stores nothing; only the key is trimmed.
			if (x + 1<Line.length())
				strValue = Line.substring (x + 1, Line.length () - 1);
			
			strKey = strKey.trim();

			// Empty values are skipped, which leaves any earlier value for that key in place.
			if (!StringUtils.IsEmptyString (strValue))
				m_lstMessages.put (strKey, strValue);
			
			bReturn = true;
		}
		
		return bReturn;
	}
}
