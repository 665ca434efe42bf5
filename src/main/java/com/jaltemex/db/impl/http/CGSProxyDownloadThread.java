/*
 * Performs one HTTP request on its own thread so the caller can poll instead of blocking. run
 * writes the optional body as a form-encoded POST and collects a 200 response into _db. On every
 * path, failures included, it sets finish in the finally block. The caller waits for isFinish and
 * then reads getBuffer, which stays null on a non-200 status or an I/O error.
 */
package com.jaltemex.db.impl.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class CGSProxyDownloadThread extends Thread {
	/**
	 * Volatile so the polling thread sees the change without locking. It is set in the finally
	 * block, after any write to _db.
	 */
	public volatile boolean finish = false;
	volatile ByteArrayBuffer _db = null;
	String _url="";
	String _request_body = null;
	String _method="POST";

	public boolean isFinish() {
		return finish;
	}

	public ByteArrayBuffer getBuffer() {
		return this._db;
	}

	
	public CGSProxyDownloadThread(String url, String method, String request_body) {
		this._url=url;
		this._request_body = request_body;
		this._method = method;
	}
	public void run() {
		System.out.println(_url);
		HttpURLConnection httpConn = null;
		InputStream input = null;
		try {
			URL url = new URL(_url);
			httpConn = (HttpURLConnection) url.openConnection();
			if (httpConn == null) {
				finish = true;
				return;
			}

			httpConn.setDoOutput(true);

			httpConn.setRequestMethod(_method);

			httpConn.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Language", "en-US");
			httpConn.setConnectTimeout(60000);

			if (this._request_body != null) {
				httpConn.setRequestProperty("content-length", String
						.valueOf(this._request_body.length()));
				httpConn.setRequestProperty("content-type",
						"application/x-www-form-urlencoded");
				OutputStreamWriter wr = new OutputStreamWriter(httpConn
						.getOutputStream());
				wr.write(this._request_body);
				wr.flush();
				wr.close();
			} else {
				if (this._method.toUpperCase().equals("POST"))
					httpConn.setRequestProperty("content-type", "text/plain");
			}
			if (httpConn.getResponseCode() == 200) {
				input = httpConn.getInputStream();
				// Starts empty and grows with each 255-byte read until read returns -1.
				_db = new ByteArrayBuffer(0);
				byte[] data = new byte[255];
				int chunk;
				while (true) {
					chunk = input.read(data);
					if (-1 == chunk)
						break;
					_db.append(data, 0, chunk);
				}
				input.close();
			}
			httpConn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			// Drops any partly read response, so a failed transfer reads as no data.
			_db = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (httpConn != null)
				httpConn.disconnect();
			finish = true;
		}
		finish = true;
	}

}
