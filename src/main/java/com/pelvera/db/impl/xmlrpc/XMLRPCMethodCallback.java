package com.pelvera.db.impl.xmlrpc;

/**
 * Receives the result, or the failure, of an XMLRPCMethod call, on the thread that created the method.
 */
interface XMLRPCMethodCallback {
	void callFinished(Object result);
	void callFailed(Exception e);
}
