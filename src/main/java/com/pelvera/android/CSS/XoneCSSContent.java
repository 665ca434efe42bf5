/*
 * Collects a property's display settings: whether its content box is drawn, its text and
 * background colors, and its background image, each with a fallback. The colors and the image go
 * through getStringValueFromMultiplesValues, which returns the first non-empty candidate. Sibling
 * helpers apply the same first-non-empty rule to booleans and integers. Value and label are plain
 * holders for callers to set.
 */
package com.pelvera.android.CSS;

import com.pelvera.properties.PropData;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneCSSContent extends XoneCSSBaseObject {
	private String value;
	private String label;
	public String Name;
	
	public Boolean bContentBox;
	public String sBKImagen;	
	public String sForecolor;
	public String sBGcolor;
	
	/***
	 * @param objItem objectItem of object's collection
	 * @param prop Object Prop
	 * @throws Exception
	 */
	public XoneCSSContent(XoneDataObject objItem, PropData prop) throws Exception	{
		// Delegates by property name, so both constructors read the same properties.
		this(objItem,prop.getPropName());
	}

	/***
	 * @param objItem objectItem of object's collection
	 * @param propname Object Prop
	 * @throws Exception
	 */
	public XoneCSSContent(XoneDataObject objItem, String propname) throws Exception
	{
		// Mask 1 means the base class looks up the frame with no "grid-" prefix.
		super(objItem, propname, 1);				
		try
		{
			String slboxtext = objItem.FieldPropertyValue(propname, "labelbox");
			// bContentBox ends up true only when both labelbox and border parse as true, with true
			// passed as the fallback for each.
			if (StringUtils.ParseBoolValue(slboxtext, true))
			{
				String slframeborder = objItem.FieldPropertyValue(propname, "border");
				if (StringUtils.ParseBoolValue(slframeborder,true))					
					bContentBox = true;
				else
					bContentBox = false;
			}
			else
				bContentBox = false;
			
			// The property value wins when it is non-empty; otherwise the literal after it is
			// used.
			sForecolor = getStringValueFromMultiplesValues(new String[] {
				objItem.FieldPropertyValue(propname, "forecolor"),
				"#FF000000"});
			
			sBGcolor = getStringValueFromMultiplesValues(new String[] {
					objItem.FieldPropertyValue(propname, "bgcolor"),
					"99FFFFFF"});
			
			sBKImagen = getStringValueFromMultiplesValues(new String[] {
					objItem.FieldPropertyValue(propname, "bkimagen"), null});
			
			// The value starts out null until a caller or subclass sets it.
			setValue(null);
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/***
	 * @param values string values to decode boolean
	 * @return boolean 
	 */
	public static Boolean getBooleanValueFromMultiplesValues(String[] values)
	{	
		String stringValue;
		// Null input or all-empty entries give false. The first non-empty entry decides on its
		// own: Boolean.valueOf gives true only for "true" in any letter case, so {"", "yes"}
		// returns false and later entries are never tried.
		Boolean retValue = false;
		if (null != values)
		{			
			for (int i = 0; i<values.length; i++)
			{
				stringValue = values[i];
				if (!StringUtils.IsEmptyString(stringValue))
					try { 
						retValue = Boolean.valueOf(stringValue); 
						return retValue;
					} 
					catch (NumberFormatException nx)
					{ 
						//do nothing
					}
			}
		}
		return retValue;
	}

	/***
	 * @param values string values to decode integer
	 * @return integer
	 */
	public static Integer getIntegerValueFromMultiplesValues(String[] values)
	{	
		String stringValue;
		// Integer.decode accepts decimal, "0x" or "#" hex, and octal with a leading zero. An entry
		// that fails to parse is skipped, so {"", "abc", "0x10"} gives 16. If no entry parses, the
		// result is -1.
		Integer retValue = -1;

		if (null != values)
		{			
			for (int i = 0; i<values.length; i++)
			{
				stringValue = values[i];
				if (!StringUtils.IsEmptyString(stringValue))
					try { 
						retValue = Integer.decode(stringValue); 
						return retValue;
					} 
					catch (NumberFormatException nx)
					{ 
						//do nothing
					}
			}			
		}
		
		return retValue;
	}

	/***
	 * @param values string values to decode string
	 * @return string
	 */
	public static String getStringValueFromMultiplesValues(String[] values)
	{	
		String stringValue;
		// Returns the first non-empty entry unchanged, or null when there is none.
		String retValue = null;
		
		if (null != values)
		{			
			for (int i = 0; i<values.length; i++)
			{
				stringValue = values[i];
				if (!StringUtils.IsEmptyString(stringValue))
					try { 
						retValue = stringValue;
						return retValue;
					} 
					catch (NumberFormatException nx)
					{ 
						//do nothing
					}
			}			
		}
		return retValue;
	}


	public void setValue(String value)
	{
		this.value = value;		
	}
	public String getValue()
	{
		return this.value;
	}
	
	public void setLabel(String label)
	{
		this.label = label;		
	}
	
	public String getLabel()
	{
		return this.label;
	}

}
