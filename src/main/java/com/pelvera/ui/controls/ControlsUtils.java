/*
 * Stateless UI helpers. Two of them decide from properties and formulas whether a record field or
 * field group is locked for editing. getItemLayout finds or inflates a tagged row layout and pads
 * it from margin properties. Two more turn alignment strings such as center|left into Android
 * Gravity masks.
 */
package com.pelvera.ui.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class ControlsUtils {
		
	public static Boolean getDisableEdit(XoneDataObject objItem, String sProp)
	{
		Boolean bDisableEdit;
		FormulaUtils parse = new FormulaUtils();
		try {
			// The field is locked when its locked property parses true or its disableedit formula
			// evaluates true; the || skips the formula once locked is true. Any exception, even
			// one thrown after locked read true, yields false.
			bDisableEdit =  StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "locked"), false);
			bDisableEdit = bDisableEdit || parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disableedit"));
		}
		catch (Exception e) {
			bDisableEdit = false;
			e.printStackTrace();
		}
		return bDisableEdit;
	}
	
	public static boolean getisDisableEdit(XoneDataObject objItem, String sGroup) {
		XoneDataCollection coll = objItem.getOwnerCollection();
		// A locked collection decides the answer on its own. The group's disableedit formula runs
		// only for a non-empty group on an unlocked collection, and a failing formula leaves the
		// result false.
		Boolean bDisableEdit = StringUtils.StringsAreEqual("true", coll.CollPropertyValue("locked"));
		if (!TextUtils.isEmpty(sGroup) && !bDisableEdit) {
			FormulaUtils parse = new FormulaUtils();
			try {
				bDisableEdit = parse.evalFormula(coll, objItem,
						coll.GroupPropertyValue(sGroup, "disableedit"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bDisableEdit;
	}
	
	/**
	 * Obtiene el layout asociado a un item donde se dibujará la información.
	 * @param context
	 * @param objItem
	 * @param parent
	 * @param id
	 * @param sProp
	 * @return
	 */
	public static LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent, int id, String sProp) {
		StringBuilder sTag = new StringBuilder("##ITEM##");
		sTag.append(sProp);
		
		// The tag ##ITEM## plus the property name lets later calls reuse the same layout.
		// findViewWithTag searches the parent and its descendants; a match that is not a
		// LinearLayout throws ClassCastException outside the try.
		LinearLayout v =(LinearLayout)parent.findViewWithTag(sTag.toString());
		if(v == null)
		{
			// Inflated with no root, so the new layout is not attached; the caller must add it to
			// a parent.
			v =
					(LinearLayout) ViewGroup.inflate(context, id, null);
			v.setTag(sTag.toString());
		}
		
		try{
			Double lMargin =  Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "lmargin"), 0D );
			Double rMargin =  Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "rmargin"), 0D );
			Double tMargin =  Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "tmargin"), 0D );
			Double bMargin =  Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "bmargin"), 0D );
			
			// Each margin counts in units of 10 dp: an lmargin of 1.5 gives 15 dp of left padding,
			// converted to pixels. setPadding takes left, top, right, bottom.
			v.setPadding(
					(int) (Utils.convertFromDIPtoPixel(context, 10) * lMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * tMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * rMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * bMargin));
		}
		catch(Exception ex)
		{
			// Any failure reading or converting the margins falls back to 1 px on every side.
			v.setPadding(1, 1, 1, 1);
		}
		
		return v;
	}
	
	/**
	 * Aplica el gravity a una view.
	 * @param v
	 * @param align
	 */
	public static void applyGravityToView(View v, String align) {
		int alignMask = 0;
		
		if(v == null)
			return;
		try{
			
			if(!TextUtils.isEmpty(align)) {
				// The bar is escaped because split takes a regex; tokens other than the five known
				// words are ignored.
				String[] sAligns = align.split("\\|");
				
				for(int i = 0; i < sAligns.length; i++) {
					String part = sAligns[i];
					
					if(TextUtils.equals(part, "center"))
					{
						if(sAligns.length > 1)
						{
							// A center token beside other tokens centers only the free axis. The
							// whole string is searched, so center|left gives CENTER_VERTICAL|LEFT
							// and center|top gives CENTER_HORIZONTAL|TOP.
							if(align.indexOf("left")>=0 || align.indexOf("right")>=0)
								alignMask |= Gravity.CENTER_VERTICAL;
							else if(align.indexOf("top")>=0 || align.indexOf("bottom")>=0)
								alignMask |=Gravity.CENTER_HORIZONTAL;
							else
								alignMask |= Gravity.CENTER;
						}
						else{
							alignMask |= Gravity.CENTER;
						}
					}
					else if(TextUtils.equals(part, "left"))
						alignMask |= Gravity.LEFT;
					else if(TextUtils.equals(part, "right"))
						alignMask |= Gravity.RIGHT;
					else if(TextUtils.equals(part, "top"))
						alignMask |= Gravity.TOP;
					else if(TextUtils.equals(part, "bottom"))
						alignMask |= Gravity.BOTTOM;
				}
			}
		
			// An empty or unrecognised string defaults to LEFT. Views other than LinearLayout and
			// TextView are left unchanged.
			if(alignMask == 0)
				alignMask = Gravity.LEFT;
		
			if(v instanceof LinearLayout)
				((LinearLayout)v).setGravity(alignMask);
			else if(v instanceof TextView)
				((TextView)v).setGravity(alignMask);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Aplica el gravity a un layout.
	 * @param v
	 * @param align
	 * @param addMask
	 */
	public static void applyGravityToLayout(FrameLayout.LayoutParams v, String align, int addMask) {
		if(v == null)
			return;
		
		try{
			int alignMask = 0;
		
			if(!TextUtils.isEmpty(align)) {
				String[] sAligns = align.split("\\|");
				
				for(int i = 0; i < sAligns.length; i++) {
					String part = sAligns[i];
					
					if(TextUtils.equals(part, "center"))
					{
						if(sAligns.length > 1)
						{
							if(align.indexOf("left")>=0 || align.indexOf("right")>=0)
								alignMask |= Gravity.CENTER_VERTICAL;
							else if(align.indexOf("top")>=0 || align.indexOf("bottom")>=0)
								alignMask |=Gravity.CENTER_HORIZONTAL;
							else
								alignMask |= Gravity.CENTER;
						}
						else{
							alignMask |= Gravity.CENTER;
						}
					}
					else if(TextUtils.equals(part, "left"))
						alignMask |= Gravity.LEFT;
					else if(TextUtils.equals(part, "right"))
						alignMask |= Gravity.RIGHT;
					else if(TextUtils.equals(part, "top"))
						alignMask |= Gravity.TOP;
					else if(TextUtils.equals(part, "bottom"))
						alignMask |= Gravity.BOTTOM;
				}
			}
		
			// Parsing matches applyGravityToView, but addMask is always ORed in and becomes the
			// whole result when nothing was parsed. Only the LayoutParams gravity field is
			// written.
			if(alignMask == 0)
				alignMask = addMask;
			else
				alignMask |= addMask;
		
			v.gravity = alignMask;
		}
		catch(Exception e)
		{}
	}
}
