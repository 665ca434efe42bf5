/*
 * Reads the full layout style of a frame node: parent frame, alignment, colors, font flags,
 * margins, paddings, size, borders and line breaking. Both constructors query each key through
 * XoneCSS.getPropertyWithPrefix, using a "grid-" prefix when mask is 2, and supply a fallback
 * literal where one is given. One constructor reads from a data object and the other from a
 * collection. They differ in two ways: only the object version reads zorder, and the collection
 * version reads its border flags from "text-border" keys instead of "border" keys.
 */
package com.pelvera.android.CSS;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneCSSFrame extends XoneCSSBaseObject {

	/**
	 * Name read from this frame's own "frame" key.
	 */
	public String ParentFrame;
	public String Align;
	public float lMargin;
	public float rMargin;
	public float tMargin;
	public float bMargin;
	public float lPadding;
	public float rPadding;
	public float tPadding;
	public float bPadding;
	public boolean bFontBold;
	public boolean bFontUn;
	public Object bFontItalic;
	public boolean bShadow;
	public Integer nFontSize;
	public String imageBackground;
	public String width;
	public String height;
	/**
	 * Set only by the data-object constructor; the collection constructor leaves it at 0.
	 */
	public int zorder;
	public boolean newLine;
	public String sForecolor;
	public String sBGColor;
	/**
	 * True only when both bFrameBox and bBorder are true.
	 */
	public boolean bDrawBorder;	
	public boolean bBorder;
	public boolean bBorderLeft;
	public boolean bBorderTop;
	public boolean bBorderRight;
	public boolean bBorderBottom;
	public boolean bFrameBox;
	public int borderWidth;
	/**
	 * The mask given at construction; 2 selects the "grid-" prefixed keys.
	 */
	private int _mask;

	
	/***
	 * @param objItem objectItem of object's collection
	 * @param propname Object Prop
	 */
	public XoneCSSFrame(XoneDataObject objItem, String propname, int mask) throws Exception
	{
		// Passing a null item makes the base class keep the name and the frame value looked up
		// here. PropType is left null, so no field-type lookup is made for a frame.
		super(null,propname,objItem.NodePropertyValue("frame",propname,"frame"),mask);
		
		String sPrefix = "";
		_mask = mask;		
		
		// Same prefix rule as the base class: only mask 2 adds "grid-".
		if (_mask == 2)
	    {
	    	sPrefix = "grid-";
	    }
		
		ParentFrame = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "frame", sPrefix);		
		
		// The frame-box flag passes true as its fallback and feeds bDrawBorder further down.
		bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "framebox", sPrefix),true);
		
		// Alignment falls back to "left"; the background and text colors below fall back to fixed
		// literals.
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "align", sPrefix),"left");		
		
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "bgcolor", sPrefix),"#00000000");
		
		sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "forecolor", sPrefix),"#FF000000");
		
		bFontBold = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfont-bold", sPrefix),false);		
		
		bFontUn = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfont-underline", sPrefix),false);
		
		bFontItalic = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfont-italic", sPrefix),false);
		
		bShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelshadow", sPrefix),false);
		
		// labelfontsize is tried before fontsize, and "8" is the last candidate, so a frame with
		// only fontsize set still gets that size.
		nFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfontsize", sPrefix), XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "fontsize", sPrefix), "8");
		
		// Border width falls back to "1", and z-order below falls back to "-1".
		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border-width", sPrefix), "1");		

		zorder = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "zorder", sPrefix), "-1");		
		
		// Each margin and padding gets "0" as its fallback, so any side that is not set counts as
		// zero.
		lMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "lmargin", sPrefix), "0"});		
		
		rMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "rmargin", sPrefix), "0"});		
		
		tMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "tmargin", sPrefix), "0"});		
		
		bMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "bmargin", sPrefix), "0"});		
		
		lPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "lpadding", sPrefix), "0"});		
		
		rPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "rpadding", sPrefix), "0"});		
		tPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "tpadding", sPrefix), "0"});		
		bPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "bpadding", sPrefix), "0"});		
		// The background image, width and height are kept as raw strings with no fallback.
		imageBackground = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "imgbk", sPrefix);
		width = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "width", sPrefix);
		height = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "height", sPrefix);		
		
		// Label width is looked up but not kept, except for grid headers
		if (!(_mask == 2 && StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame",propname,"grid-header"),false)))
		{
			XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelwidth", sPrefix), "12");
		}
		
		// Each border flag passes true as its fallback. The four side flags are stored, but
		// bDrawBorder depends only on the frame-box flag and the general border flag.
		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border", sPrefix),true);
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border-left", sPrefix),true);
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border-top", sPrefix),true);
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border-right", sPrefix),true);
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border-bottom", sPrefix),true);
		// Example: framebox "false" with border unset gives bDrawBorder false, whatever the side
		// flags hold.
		bDrawBorder = (bFrameBox && bBorder);
		
		// newLine passes true as its fallback.
		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "newline", sPrefix),true);
		
	}

	/**
	 * @param objItem XoneDataCollection of object's collection
	 * @param propname Object Prop
	 * @throws Exception
	 */
	public XoneCSSFrame(XoneDataCollection objItem, String propname, int mask) throws Exception
	{
		// Collection counterpart of the constructor above. zorder is never read here, so it stays
		// 0.
		super(null,propname,objItem.NodePropertyValue("frame",propname,"frame"),mask);
		
		_mask = mask;
		
		String sPrefix = "";
		
		if (_mask == 2)
	    {
	    	sPrefix = "grid-";
	    }
		
		ParentFrame = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "frame", sPrefix);
		
		bFrameBox = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame",propname,"framebox", sPrefix),true);
		
		Align = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame",propname,"align", sPrefix),"left");
		
		sBGColor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "bgcolor", sPrefix),"#00000000");
		
		sForecolor = XoneCSS.getStringValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "forecolor", sPrefix),"#FF000000");
		
		bFontBold = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfont-bold", sPrefix),false);		
		
		bFontUn = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfont-underline", sPrefix),false);
		
		bFontItalic = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfont-italic", sPrefix),false);
				
		bShadow = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelshadow", sPrefix),false);
		
		// Same fallback chain as the object version: labelfontsize, then fontsize, then "8".
		nFontSize = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelfontsize", sPrefix), XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "fontsize", sPrefix), "8");
				
		borderWidth = XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "border-width", sPrefix), "1");		
		
		lMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "lmargin", sPrefix), "0"});		
				
		rMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "rmargin", sPrefix), "0"});		
						
		tMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "tmargin", sPrefix), "0"});				
						
		bMargin = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "bmargin", sPrefix), "0"});		
				
		lPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "lpadding", sPrefix), "0"});		
		
		rPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "rpadding", sPrefix), "0"});		
				
		tPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "tpadding", sPrefix), "0"});		
				
		bPadding = XoneCSS.getFloatValueFromMultiplesValues(new String[] {XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "bpadding", sPrefix), "0"});		
		
		imageBackground = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "imgbk", sPrefix);
		
		width = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "width", sPrefix);
			
		height = XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "height", sPrefix);
		
		// Label width is looked up but not kept, except for grid headers
		if (!(_mask == 2 && StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame",propname,"grid-header"),false)))
		{
			XoneCSS.getIntegerValueFromMultiplesValues(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "labelwidth", sPrefix), "12");
		}
				
		// The border flags here come from the "text-border" family of keys, while the object
		// version reads the plain "border" keys.
		bBorder = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "text-border", sPrefix),true);
			
		bBorderLeft = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "text-border-left", sPrefix),true);
		
		bBorderTop = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "text-border-top", sPrefix),true);
		
		bBorderRight = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "text-border-right", sPrefix),true);
		
		bBorderBottom = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "text-border-bottom", sPrefix),true);
		
		// Same rule as the object version: the frame-box flag and the general border flag must
		// both be true.
		bDrawBorder = (bFrameBox && bBorder);
		
		newLine = StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, "frame", propname, "newline", sPrefix),true);		
		
	}
		
}
