/*
 * Declares the application context a host exposes: name and path, entity and user identifiers with
 * setters, currency, company and user objects, a message holder, and lookups for develop-object
 * values, DBMS nodes and file names.
 */
package com.pelvera.interfaces;

import xone.localization.utils.XoneMessageHolder;

/**
*  An interface for XoneApp
*/
public interface IXoneApp {
	String getApplicationName();
	void setApplicationName(String name);
	
	String getAppPath();
	void setAppPath(String name);
	
	String getEntIdOwner();
	void setEntIdOwner(String name);	
	String getEntIdColl();
	void setEntIdColl(String name);	
	String getUserIdColl();
	void setUserIdColl(String name);	
	String getEntIdLevel();
	void setEntIdLevel(String name);	
	Object getCurrency();
	String GetApplicationId();

	String DevelopObjectValue(Object c, String property);
	Object GetDbmsNode(String where);

	Object getCompany();
	Object getUser();

	XoneMessageHolder getMessageHolder();
	
	public String CompeteFilename(String filename);
}
