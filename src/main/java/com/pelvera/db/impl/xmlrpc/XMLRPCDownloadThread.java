/*
 * Performs one HTTP request on a background thread. run opens the connection, sets headers, writes
 * the body if there is one, and copies the response into a buffer only for a 200 status. finish is
 * set on every exit path, so a caller polls isFinish and then reads getBuffer, which stays null on
 * failure.
 */
package com.pelvera.db.impl.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public class  XMLRPCDownloadThread extends Thread {
	  
    /**
     * volatile so the polling thread sees the write made by this thread without locking.
     */
    public volatile boolean finish=false;
    ByteArrayBuffer _db=null;
    String _url;
    String _request_body;
    String _method;
    
    public XMLRPCDownloadThread(String url, String method, String request_body){
    	_url=url;
    	_request_body=request_body;
    	_method=method;
    }

    public  ByteArrayBuffer getBuffer(){
    	return _db;
    }
    
    public boolean isFinish(){
    	return finish;
    }
        
    public  void run(){ 
    	
        URL url;
        HttpURLConnection httpConn = null;
        OutputStreamWriter wr = null;
        InputStream input = null;
    	           	
    	System.out.println(_url);
    	
    	try {            
    		url = new URL(_url);
    		
	        httpConn = (HttpURLConnection) url.openConnection();

	        if (null == httpConn) {
	              finish=true;
	              return;
	        }
	        
	        httpConn.setDoOutput(true);
	        httpConn.setRequestMethod(_method);
	        httpConn.setRequestProperty(
	                    "User-Agent",
	                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	        httpConn.setRequestProperty("Content-Language", "en-US");	        

	        // Only the connect phase is limited; reading the response has no timeout set here.
	        httpConn.setConnectTimeout(60 * 1000);
	        
	        if (_request_body!=null){
		        // The length comes from getBytes() in the platform default charset, the same
		        // charset the OutputStreamWriter below writes with.
		        httpConn.setRequestProperty( "content-length", String.valueOf(_request_body.getBytes().length) );
		        httpConn.setRequestProperty( "content-type", "application/x-www-form-urlencoded" );
	        }else{
	        	if (_method.toUpperCase().equals("POST"))
	        		httpConn.setRequestProperty( "content-type", "text/plain" );	        		        		
	        }

	        if (_request_body!=null){   
		        wr = new OutputStreamWriter(
		                            httpConn.getOutputStream());
		        wr.write(_request_body);
		        wr.flush();
		        wr.close();
	        }		
	        	
	        int responseCode = httpConn.getResponseCode();

	        if (responseCode == HttpURLConnection.HTTP_OK) {
 		
		         input =httpConn.getInputStream();
		         
		         _db =new ByteArrayBuffer(0);
		         // Each read returns at most 255 bytes; a 600-byte body might arrive as 255, 255
		         // and 90 bytes before read returns -1.
		         byte[] data=new byte[255];
		         int current = 0;
		         
		         for (;;) {
		            current = input.read(data);
		    		if (-1==current)break;
		            _db.append(data, 0, current);
		         }
		         
		         input.close();
	        }      
	        httpConn.disconnect();
    	} catch (IOException e) {
			e.printStackTrace();
    	} catch (Exception e) {
			e.printStackTrace();
    	} finally{
    		if (wr != null) {
    			try { wr.close(); } catch (IOException ignored) {}
    		}
    		if (input != null) {
    			try { input.close(); } catch (IOException ignored) {}
    		}
    		if (httpConn != null) httpConn.disconnect();
    		finish=true;
    	}
    	finish=true;
    }    
}
