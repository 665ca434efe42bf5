package com.pelvera.android.CSS;

import android.content.Context;

import com.pelvera.android.utils.Utils;
import com.pelvera.properties.PropData;

import xone.runtime.core.XoneDataObject;

public class XoneCSSDateBox extends XoneCSSTextBox
{		
	/**
	 * Delegates with the property name, so the value is formatted as a date string as well.
	 */
	public XoneCSSDateBox(Context context,XoneDataObject objItem, PropData prop, int mask) throws Exception	{
		this(context,objItem,prop.getPropName(),mask);
	}

	public XoneCSSDateBox(Context context,XoneDataObject objItem, String propname, int mask) throws Exception
	{
		super(objItem,propname,mask);
		// Formats the field's value using the PropType read by the base constructor.
		String sDateValue = Utils.getStringFromDateValue(context, objItem.get(propname), this.PropType);
		super.setValue(sDateValue);		
	}
}
