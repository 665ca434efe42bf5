package com.pelvera.db.impl.xmlrpc;

/**
 * Receives the result of an XMLRPCMethod call, on the thread that created the method.
 */
interface XMLRPCMethodCallback {
	void callFinished(Object result);
}
