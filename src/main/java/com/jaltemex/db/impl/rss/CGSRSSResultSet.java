/*
 * Holds an RSS feed's items as in-memory rows. setData gets a list of items, either from a cached
 * file or from the URL, and takes the column names from the first item's keys. If the feed has no
 * "ID" key, it appends a 1-based "ID" column, then stores each row as an Object[] keyed by its
 * zero-based index in _rows. next moves _currentPosition forward while the next key exists, and
 * the getters read the current row by 1-based column number or by column name. When caching is on,
 * a cache file younger than cache_timeout minutes is parsed instead of the URL. After a successful
 * network parse, a background thread downloads the feed again into that file.
 */
package com.jaltemex.db.impl.rss;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import xone.utils.StringUtils;

public class CGSRSSResultSet implements ResultSet
{
	CGSRSSStatement _stmt;
	/**
	 * Starts far from any row index so that EOF is false until next first fails.
	 */
	int _lastPos = -1000;
	Vector<String> _column_names = new Vector<String>();
	String _current_sql = "";
	int _currentOffset = -1;
	/**
	 * -1 places the cursor before the first row, so the first successful next moves it to row 0.
	 */
	int _currentPosition = -1;
	int _cacheSize = 50;
	
	Hashtable<Integer,Object[]> _rows = new Hashtable<Integer, Object[]>();
	
	
	public CGSRSSResultSet(CGSRSSStatement stm)
	{
		_stmt = stm;
	}
	
	@Override
	public boolean EOF() throws SQLException
	{
		// Before any next, -1 != -1000, so EOF is false. With no rows, the first next sets
		// _lastPos to -1, making EOF true. With three rows, the fourth next fails at position 2,
		// sets _lastPos to 2, and EOF becomes true.
		return (_lastPos == _currentPosition );
	}

	@Override
	public void close() throws SQLException
	{
		try
		{
			_rows.clear();
			_column_names.removeAllElements();
		}
		catch(Exception err)
		{
		}
	}

	@Override
	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}

	
	@Override
	public int getColumnCount()
	{
		int i = 0;
		try
		{
			i = _column_names.size();
		}
		catch(Exception err)
		{
		}
		return i;
	}

	@Override
	public String getColumnName(int ordinal)
	{
		String s = "";
		try
		{
			s = _column_names.elementAt(ordinal);
		}
		catch(Exception err)
		{
		}
		return s;
	}
	
	@Override
	public int[] getColumnTypes()
	{
		return null;
	}
	
	@Override
	public Date getDate(String fld) throws SQLException {
		return null;
	}

	@Override
	public int getInt(String fld) throws SQLException
	{
		try
		{
			return Integer.parseInt(getString(fld));
		}
		catch(Exception err)
		{
			throw SQLException.createException(err,err.getMessage());
		}
	}

	@Override
	public String getString(int fld) throws SQLException
	{
		try
		{
			String retval = "";
			// Column numbers 0 or below return "". When no current row exists (before the first
			// next), the result is also "".
			if(fld > 0)
			{
				// Table de requiere que fld sea base 1
				fld--;
				
				if(_rows.containsKey(_currentPosition))
				{
					Object[] values = _rows.get(_currentPosition);
					// A null cell stays null instead of becoming the text "null".
					retval = values[fld] == null ? null : String.valueOf(values[fld]);
				}
			}
			return retval;
		}
		catch(Exception err)
		{
			throw SQLException.createException(err,err.getMessage());
		}
	}
	
	@Override
	public String getString(String fld) throws SQLException
	{
		String retval;
		
		try
		{
			// An unknown name gives indexOf -1, so getString(0) is called and returns "". No
			// exception is thrown.
			int pos = _column_names.indexOf(fld);
			retval = getString(pos+1);
		}
		catch(Exception err)
		{
			throw SQLException.createException(err,err.getMessage());
		}
		return retval;
	}

	public Object getValue(String fld) throws SQLException
	{
		try
		{
			Object retval = null;
			// An unknown name maps to column 0, which returns null.
			int pos = _column_names.indexOf(fld);
			retval = getValue(pos+1);
			return retval;
		}
		catch(Exception err)
		{
			throw SQLException.createException(err,err.getMessage());
		}
	}
	
	public Object getValue(int fld) throws SQLException
	{
		if(fld > 0)
		{
			// Table de requiere que fld sea base 1
			fld--;
			
			try
			{
				if(_rows.containsKey(_currentPosition))
				{
					Object[] values = _rows.get(_currentPosition);
					return values[fld];
				}
			}
			catch(Exception err)
			{
				throw SQLException.createException(err,err.getMessage());
			}	
		}
		return null;
	}
	
	@Override
	public boolean next() throws SQLException
	{
		boolean retval = false;
		try
		{
			if(_rows.containsKey(_currentPosition+1))
			{
				_currentPosition++;
				retval = true;
			}
			else
			{
				// A failed next leaves the cursor on the last row, so the getters still return
				// that row's values.
				_lastPos = _currentPosition;
				retval = false;
			}
				
			return retval;
		}
		catch(Exception err)
		{
			throw SQLException.createException(err,err.getMessage());
		}
	}

	private String saveCacheFile(final Context context, final String appName, final String executionPath, String feedurl)
	{
		InputStream in = null;
		FileOutputStream fout = null;
		BufferedOutputStream buff = null;
		try
		{
			URL url = new URL(feedurl);
			// The cache path is "cache/" plus the URL authority with dots turned into underscores
			// (a.b.c becomes a_b_c), plus the normalised file part. getCacheFileIsExist must build
			// the same path so that it can find this file.
			String feedPath = StringUtils.TrimFirstString("/cache/" + url.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(url.getFile()), "/");
			feedPath = Utils.getAbsolutePath(context, appName, executionPath, feedPath, false);
			File file = new File(feedPath);
			if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
			
			in = url.openConnection().getInputStream();
			fout = new FileOutputStream(file);
			buff = new BufferedOutputStream(fout);
			int read = 0;
			// The feed is copied in 16 KB chunks, with a 50 ms pause after each written chunk. A
			// read of 0 or -1 ends the loop.
			do
			{
				 byte[] buffer = new byte[16384];
				 read = in.read(buffer);
				 if(read > 0){
					 buff.write(buffer, 0, read);
					 Thread.currentThread().sleep(50);
				 }
				 else
						break;
			}while(true);
			in.close();
			buff.close();
			fout.close();
			Thread.currentThread().sleep(100);
			Thread.currentThread().yield();
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			closeQuietly(buff);
			closeQuietly(fout);
			closeQuietly(in);
		}
		
		// The method always returns null; its only output is the file on disk.
		return null;
	}
	
	private static void closeQuietly(Closeable c)
	{
		if(c == null) return;
		try
		{
			c.close();
		}
		catch(Exception e)
		{
		}
	}
	
	private String getCacheFileIsExist(Context context, String appName, String executionPath, String feedurl, int cache_timeout)
	{
		File file = null;
		try
		{
			URL url = new URL(feedurl);
			String feedPath = StringUtils.TrimFirstString("/cache/" + url.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(url.getFile()), "/");
			feedPath = Utils.getAbsolutePath(context, appName, executionPath, feedPath, false);
			file = new File(feedPath);
			if(file.exists())
			{
				// A zero-length file is never used as a cache and is deleted.
				if(file.length() > 0)
				{
					long nLast = file.lastModified();
					long nNow = Calendar.getInstance().getTimeInMillis();
					// 1 mins = 60 * 1000
					if(nLast < nNow - (cache_timeout * 60L * 1000L)){
						file.delete();
						feedPath = null;
					}
					return feedPath;
				}
				else
				{
					file.delete();
				}
			}
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any other failure also deletes the file, so the next call goes to the network.
			if(file != null && file.exists())
				file.delete();
		}
		
		return null;
	}
	
	public void setData(final Context context, final String appName, final String executionPath, String feedUrl, String params, boolean cache, int cache_timeout)
	{
		try
		{			
			if(_column_names == null)
				_column_names = new Vector<String>();
			else
				_column_names.clear();
	
			// params is empty when the WHERE clause produced no pairs, and then no "?" is added.
			StringBuilder bld = new StringBuilder(feedUrl);
			if(!TextUtils.isEmpty(params))
			{	
				bld.append("?");
				bld.append(params);
			}
			
			boolean addIDField = false;
			RssDocument rss = new RssDocument();
			String sFilePath = null;
			// With caching off, sFilePath stays null and the feed is always parsed from the URL.
			if(cache)
			{
				sFilePath = getCacheFileIsExist(context, appName, executionPath, bld.toString(), cache_timeout);
			}
			List<Message> list = null;
			if(TextUtils.isEmpty(sFilePath))
			{
				final String url = bld.toString();
				list = rss.parse(url);
				// The cache refresh runs only when the network parse returned items. Because it
				// runs on its own thread, a call made soon after may still find no cache file.
				if(list != null && list.size() > 0){
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								saveCacheFile(context, appName, executionPath, url);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
			else
			{
				list = rss.parse(sFilePath);
				// An empty or unparsable cached file falls back to the network. A successful
				// network parse then rewrites the cache.
				if(list == null || list.size() == 0){
					final String url = bld.toString();
					list = rss.parse(url);
					if(list != null && list.size() > 0){
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try {
									saveCacheFile(context, appName, executionPath, url);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
			
			// If both sources return null, list.size() throws and the outer catch leaves the
			// result set with no rows.
			for(int i=0, rowcounter=0; i<list.size(); i++)
			{
				Vector<String> rowcontent = new Vector<String>();
				
				HashMap<String, String> hash = list.get(i).getHashMap();
				 Set<String> keys=hash.keySet();
		    	 // The column order follows the first item's HashMap key order. Later items are
		    	 // read by those names, so a missing key becomes null and any extra key is
		    	 // dropped.
		    	 if(i == 0)
		    	 {
				     for(String fldname : keys)
				     {
			    	 	_column_names.addElement(fldname);
			    	 	
			    	 	String value = hash.get(fldname);
			    	 	if(!TextUtils.isEmpty(value))
			    	 		value = value.replaceAll("\n", "").trim();
			    	 	rowcontent.add(value);
				     }
		    	 }
		    	 else
		    	 {
		    		 int nSize = _column_names.size();
		    		 // From the second item on, _column_names already ends with the synthetic
		    		 // "ID". The loop skips it so that it is added once below. For example, five
		    		 // feed keys plus ID give six names, the loop reads five, and the ID is
		    		 // appended.
		    		 if(addIDField)
		    			 nSize--;
		    	     for(int j=0;j < nSize; j++)
		    	     {
		    	    	 String fldname = _column_names.get(j);
		    	    	 
		    	    	 String value = hash.get(fldname);
			    	 	 if(!TextUtils.isEmpty(value))
			    	 	 	value = value.replaceAll("\n", "").trim();

			    	 	 rowcontent.add(value);
		    	     }
		    	 }
		    	 if(i == 0)
		    	 {
		    		 // When the feed already supplies "ID", no column is added and addIDField
		    		 // stays false for every row.
		    		 if(!_column_names.contains("ID"))
		    		 {
		    			 _column_names.addElement("ID");
		    			 addIDField = true;
		    		 }
		    	 } 
		    	 if(addIDField)
		    		 rowcontent.addElement(String.valueOf(rowcounter + 1));
				 Object[] values = new Object[rowcontent.size()];
				 rowcontent.copyInto(values);
				 _rows.put(rowcounter++, values);
			}	 
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}

	@Override
	public Object getValue(String fld, int nType) throws SQLException
	{
		Object value;
		switch (nType)
		{
			// Type 0 returns the stored object; every other type returns the text form from
			// getString.
			case 0:
				value = getValue(fld);
				break;
	
			default:
				value = getString(fld);
				break;
		}
		return value;
	}
	
	@Override
	public Object getValue(int fld, int nType) throws SQLException
	{
		Object value;
		switch (nType)
		{
			case 0:
				value = getValue(fld);
				break;
	
			default:
				value = getString(fld);
				break;
		}
		return value;
	}
}
