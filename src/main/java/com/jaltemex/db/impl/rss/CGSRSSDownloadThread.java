/*
 * Performs a single HTTP request on its own thread and, only for a 200 response, collects the body
 * into a growable byte buffer. The caller starts the thread, polls isFinish, and then reads
 * getBuffer. The finally block sets finish on every exit path, so a poller is not left waiting
 * after an exception. The buffer stays null for any other status code and is cleared when an
 * IOException occurs.
 */
package com.jaltemex.db.impl.rss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class  CGSRSSDownloadThread extends Thread
{
	/**
	 * Volatile so that the polling thread sees the write without locking. Because _db is written
	 * before finish, the buffer is also visible once isFinish returns true.
	 */
	public volatile boolean finish = false; 
    ByteArrayBuffer _db = null;
    String _url; 
    String _request_body;
    String _method;
    
	public CGSRSSDownloadThread(String url,String method, String request_body)
	{
		_url = url;
		_request_body = request_body;
		_method = method;
			
	}

	public ByteArrayBuffer getBuffer()
	{
		return _db;
	}
	
	public boolean isFinish()
	{
		return finish;
	}
	
	
	public void run()
	{
		InputStream input = null;
		HttpURLConnection httpConn = null;
		URL url = null;
		    	
		System.out.println(_url);
		try
		{
			url = new URL(_url);
			httpConn = (HttpURLConnection) url.openConnection();
			if (httpConn != null) 
			{
				// A request body, when present, is written as form-encoded text before the
				// response code is read, because getResponseCode sends the request.
				httpConn.setDoOutput(true);
				httpConn.setRequestMethod(_method);
				httpConn.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
				httpConn.setRequestProperty("Content-Language", "en-US");
				httpConn.setConnectTimeout(60000);

				if(_request_body != null)
				{
					// Header
					httpConn.setRequestProperty("content-length", String.valueOf(_request_body.length()));
					httpConn.setRequestProperty("content-type","application/x-www-form-urlencoded");
					
					// Body 
					OutputStreamWriter wr = new OutputStreamWriter ( httpConn.getOutputStream () );
					wr.write(_request_body);
					wr.flush ();
					wr.close ();
				}
				else
				{
					if(_method.toUpperCase().equals("POST"))
						httpConn.setRequestProperty("content-type","text/plain");
				}
					
				// For any other status, _db stays null, and downloadData passes that null on to
				// its caller.
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					input = httpConn.getInputStream();
					_db = new ByteArrayBuffer(0);
					// The body is read in 255-byte chunks and appended until read returns -1.
					byte[] data = new byte[255]; 
					int chunk = 0;
					while(-1 != (chunk = input.read(data)))     
					{         
						_db.append (data, 0, chunk);
					}
					input.close();
					data = null;
				}
				httpConn.disconnect();
			}
		} 
		catch (IOException e)
		{
				e.printStackTrace();
				// An IOException discards any partly read body, so callers get null instead of a
				// truncated buffer. Other exceptions leave whatever was already appended.
				_db = null;
		}
		catch (Exception e)
		{
				e.printStackTrace();
		}
		finally
		{
				if (input != null)
				{
					try { input.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				if (httpConn != null)
					httpConn.disconnect();
				finish =true;
		}
		finish = true;
	}


};
