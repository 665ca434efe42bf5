/*
 * Runs one XML-RPC call off the calling thread and posts the result or failure back through a
 * Handler, so the callback runs on the thread that built the object.
 */
package com.pelvera.db.impl.xmlrpc;

import android.os.Handler;
import android.util.Log;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCFault;

class XMLRPCMethod extends Thread {
	private XMLRPCClient client;
	private Handler handler;
	private String method;
	private Object[] params;
	private XMLRPCMethodCallback callBack;

	public XMLRPCMethod(XMLRPCClient client, String method, XMLRPCMethodCallback callBack) {
	  this.client = client;
	  this.method = method;
	  this.callBack = callBack;
	  handler = new Handler();
	}

	public void call() {
	  call(null);
	}

	public void call(Object[] params) {
	  this.params = params;
	  // A Thread can be started only once, so each instance serves a single call.
	  start();
	}

	public void run() {
	  try {
		final Object result = client.callEx(method, params);
	    handler.post(new Runnable() {
	      public void run() {
	        callBack.callFinished(result);
	      }
	    });
	  } catch (final XMLRPCFault e) {
	    handler.post(new Runnable() {
	      public void run() {
	        Log.d("Test", "error", e);
	        callBack.callFailed(e);
	      }
	    });
	  } catch (final Exception e) {
	    handler.post(new Runnable() {
	      public void run() {
	        Log.d("Test", "error", e);
	        callBack.callFailed(e);
	      }
	    });
	  }
	}
}
