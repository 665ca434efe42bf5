/*
 * Runs a GPS data fetch in the background over TCP. It connects to the given host and port, sends
 * two fixed text lines, and reads until the server closes the stream, keeping every byte in a
 * growing buffer. The finish flag is set when run ends, after success or failure alike.
 * CGSGPSConnection polls that flag before it reads getBuffer.
 */
package com.jaltemex.db.impl.gps;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.http.util.ByteArrayBuffer;

public  class CGSGPSDownloadThread extends Thread {
	/**
	 * The flag is volatile, so the polling thread sees the write made at the end of run.
	 */
	public volatile boolean finish=false;
	String _method;
	ByteArrayBuffer _db=null;
	String _url;
	String _request_body;
	int _port;
	
	public CGSGPSDownloadThread(String url, int port, String request_body){
		_url=url;
		_request_body=request_body;
		_port = port;
	}
	public ByteArrayBuffer getBuffer(){
		return _db;		
	}
	public boolean isFinish(){
		return finish;
	}
	@Override
	public void run() {		
		System.out.println(_url);
		 Socket so = new Socket();
		 try
		 {
			 SocketAddress sa;
			 if(TextUtils.equals(_url, "localhost") || TextUtils.equals(_url, "127.0.0.1"))
				 sa = new InetSocketAddress(InetAddress.getLocalHost(), _port);
			 else
				 sa = new InetSocketAddress(_url, _port);
			 // A connection attempt may wait up to 30 seconds, which is longer than the caller's
			 // polling window of about 20 seconds.
			 so.connect(sa, 30000);
			 OutputStreamWriter owriter = new OutputStreamWriter(so.getOutputStream());
			 BufferedWriter  buff = new BufferedWriter(owriter);
			 PrintWriter pr = new PrintWriter(buff);
			 InputStream input= so.getInputStream();
			 pr.println("xonegpssocket");
			 pr.println("get");
			 pr.flush();
			 _db = new ByteArrayBuffer(0);
			 byte[] data = new byte[255];
			 // Reads in chunks of up to 255 bytes until read returns -1, meaning the server has
			 // closed its side; the whole reply is kept in memory.
			 while (true){
				  int chunk = input.read(data);  
				    if (-1 == chunk)
				        break;
				    _db.append(data, 0, chunk);
			 }
			 input.close();
			 owriter.close();
			 buff.close();
			 so.close();
			 }
			 catch(IOException e)
			 {e.printStackTrace();
			 // An I/O error discards any partial data, so the caller gets null; other exceptions
			 // leave whatever was read so far.
			 _db=null;
			 }
			 catch(Exception e)
			 {			 
				 e.printStackTrace();
			 }
			finally{
			try{ so.close(); }catch(IOException e){ e.printStackTrace(); }
			// finish is set in the finally block, so the polling loop sees completion even after
			// an error.
			finish=true;
			}
			 finish=true;
	}
	
}
