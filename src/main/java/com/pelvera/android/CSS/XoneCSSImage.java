/*
 * Resolves an image property's source path, sizes, gallery sizes, title, margins and a visibility
 * formula. A configured "src" or "path" is turned into an absolute path. A file is used directly,
 * a directory gets the field's raw value appended, and with no configured path the raw field value
 * itself becomes the source. Any exception is printed and swallowed, so fields assigned before it
 * keep their values and the rest stay at their defaults.
 */
package com.pelvera.android.CSS;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.properties.PropData;

import java.io.File;

import xone.runtime.core.XoneDataObject;

public class XoneCSSImage extends XoneCSSBaseObject {
	
	public String Name;	
	public String imagenPath;
	public String src;
	public String width;
	public String height;
	public String gallerywidth;
	public String galleryheight;
	public String title;
	
	public Double lMargin;
	public Double rMargin;
	public Double tMargin;
	public Double bMargin;

	public boolean disableVisible;

	public XoneCSSImage(Context context,XoneDataObject objItem, PropData prop, String sName, int mask) throws Exception	{
		this(context,objItem,prop.getPropName(),sName,mask);
	}
	
	public XoneCSSImage(Context context,XoneDataObject objItem, String propname, String sName, int mask) throws Exception
	{		
		super(objItem,propname,mask);
		
		try	{
			String sPrefix = "";
			if (mask == 2)
		    {
		    	sPrefix = "grid-";
		    }
			String sParentPath = XoneCSS.getPropertyWithPrefix(objItem, propname, "src", sPrefix);
			
			// "path" is consulted only when "src" is empty.
			if (TextUtils.isEmpty(sParentPath))
			{
				sParentPath = XoneCSS.getPropertyWithPrefix(objItem, propname, "path", sPrefix);
			}
			
			if (!TextUtils.isEmpty(sParentPath))
			{
				sParentPath = Utils.getAbsolutePath(context, objItem.getOwnerApp().getApplicationName(), objItem.getOwnerApp().getAppPath(), sParentPath);
				File file = new File(sParentPath);
				
				// If the path is neither an existing file nor a directory, src stays null.
				if (file.isFile())
				{
					src = file.getAbsolutePath();
				}
				else if (file.isDirectory())
				{
					// Example: directory "/data/img" with field value "a.png" gives
					// "/data/img/a.png".
					src = sParentPath + "/" + objItem.GetRawStringField(propname);	
				}
			}
			else
			{
				src = objItem.GetRawStringField(propname);
			}
			
			if (!TextUtils.isEmpty(src))
			{
				src = src.trim();
			}
			
			width = XoneCSS.getPropertyWithPrefix(objItem, propname, "width", sPrefix);
			height = XoneCSS.getPropertyWithPrefix(objItem, propname, "height", sPrefix);
			
			// Gallery sizes use the "gallery-" prefix and fall back to the plain width and height
			// read just above, so those must be read first.
			gallerywidth = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, propname, "width", "gallery-"),width);
			galleryheight = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, propname, "height", "gallery-"),height);
			
			title = objItem.PropertyTitle(propname);
			// Each margin passes 0 as the fallback to Utils.getDoubleValue.
			lMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(propname, "lmargin"),0d);
			rMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(propname, "rmargin"),0d);
			tMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(propname, "tmargin"),0d);
			bMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(propname, "bmargin"),0d);
			
			String sDisable = objItem.FieldPropertyValue(propname, "disablevisible",true);
			// A non-empty value is evaluated as a formula against the owning collection and this
			// object; with no formula, disableVisible is false.
			if (!TextUtils.isEmpty(sDisable))
			{
				FormulaUtils m_Formula = new FormulaUtils();
				disableVisible = m_Formula.evalFormula(objItem.getOwnerCollection(), objItem, sDisable);
			}
			else
				disableVisible = false;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
