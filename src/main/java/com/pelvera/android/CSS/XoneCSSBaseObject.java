/*
 * Holds a property's name, type and frame, read from a data object or from a collection. Each
 * constructor that has a source looks up the "type" property, and if that lookup throws, PropType
 * falls back to "T". The constructor with an explicit frame stores that frame as given. The other
 * two look up the "frame" property, adding a "grid-" prefix when mask is 2.
 */
package com.pelvera.android.CSS;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class XoneCSSBaseObject {
	public String PropName;
	public String PropType;
	public String PropFrame;
	
	/***
	 * @param objItem objectItem of object's collection
	 * @param propname Object Prop
	 * @param propframe Object Frame
	 */
	public XoneCSSBaseObject(XoneDataObject objItem, String propname, String propframe, int mask) {
		// A null item still keeps the given name and frame and leaves PropType null; mask is not
		// read by this constructor.
		if (objItem != null)
		{
			PropName = propname;
			try 		{			
				PropType = objItem.FieldPropertyValue(PropName, "type");
				PropFrame = propframe;
			}
			catch (Exception e) {
				PropType = "T";
			}
		}
		else
		{			
			PropName = propname;			
			PropType = null;
			PropFrame = propframe;
		}
	}

	/***
	 * @param objItem objectItem of object's collection
	 * @param propname Object Prop
	 */
	public XoneCSSBaseObject(XoneDataObject objItem, String propname, int mask)
	{
		String sPrefix = "";
	    
		// Only mask 2 changes the lookup; any other value uses no prefix.
		if (mask == 2)
	    {
	    	sPrefix = "grid-";
	    }
		
		if (objItem != null)
		{
			PropName = propname;			
			try 		{			
				PropType = objItem.FieldPropertyValue(PropName, "type");
				PropFrame = XoneCSS.getPropertyWithPrefix(objItem, propname, "frame", sPrefix);
			}
			catch (Exception e) {
				PropType = "T";
			}			
		}
		else
		{
			// With no item there is nothing to read from, so all three fields stay null.
			PropName = null;
			PropType = null;
			PropFrame = null;
		}
	}
	
	public XoneCSSBaseObject(XoneDataCollection collData, String propname, int mask)
	{
		
		String sPrefix = "";
		
		if (mask == 2)
	    {
	    	sPrefix = "grid-";
	    }
		
		if (collData != null)
		{
			PropName = propname;			
			try 		{			
				PropType = collData.FieldPropertyValue(PropName, "type");
				PropFrame = XoneCSS.getPropertyWithPrefix(collData, propname, "frame", sPrefix);
			}
			catch (Exception e) {
				PropType = "T";
			}			
		}
		else
		{
			PropName = null;
			PropType = null;
			PropFrame = null;
		}
	}
}
