/*
 * Keeps one static instance and context: create replaces both on every call, and getInstance
 * returns null until create has run.
 */
package com.pelvera.replicator;

import android.content.Context;

public class RplSingletonApp
{
	private static RplSingletonApp instance = null;
	private static Context _context = null;
	
	private RplSingletonApp(Context context)
	{
		_context = context;
	}
	
	protected static RplSingletonApp create(Context context)
	{
		instance = new RplSingletonApp(context);
		return instance;
	}

	protected static RplSingletonApp getInstance()
	{
		return instance;
	}
	

}
