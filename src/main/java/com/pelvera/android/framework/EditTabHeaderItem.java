/*
 * A Button used as a tab header. It carries the item name as its tag, an optional icon, an index,
 * focus script strings and enabled and disabled colours. The constructor does all the setup; the
 * other methods are plain accessors that other code reads to paint and manage the tab. The colours
 * are resolved from strings to ints once, at construction.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.utils.Utils;

import xone.utils.StringUtils;

public class EditTabHeaderItem extends Button {
	private Boolean _isLoadView = false;
	private int _index = 0;
	private Boolean _isDirty;
	private String _onLostFocus;
	private String _onFocus;
	private String _disablevisible;
	private int _sForeColorEnable;
	private int _sBGColorEnable;
	private int _sForeColorDisable;
	private int _sBGColorDisable;
	private String _orientation;
	private String _icon;
	private String[] _refreshFields;
	
	
	public EditTabHeaderItem(final Context context, xoneApp app, String itemName, String itemCaption, int index, String onlostfocus, String onfocus, String sForeColorEnable, String sBGColorEnable
			, String sForeColorDisable, String sBGColorDisable, String orientation, String icon, String iconOrientation) { 
		super(context);
		
		// Ampersands are stripped, so "&Data" shows as "Data"; a null or empty caption clears the
		// text.
		String Caption = (itemCaption == null ? "" : itemCaption).replace("&", "");
		if (!TextUtils.isEmpty(Caption))
			this.setText(Caption);
		else
			this.setText(null);
		this.setTag(itemName);

		if (!StringUtils.IsEmptyString(icon)){
        	Drawable dr = app.loadExternalFixedDrawableFile(context, Utils.getResourcesPath(context, app.getAppName(), app.getExecutionPath(), icon), 0, Utils.convertFromDIPtoPixel(context, 24), 0);
        	// Bounds are set to a 24dp square before setCompoundDrawables, because that method
        	// draws the drawable at the bounds it already has.
        	if (dr != null){
        		dr.setBounds(0, 0, Utils.convertFromDIPtoPixel(context, 24), Utils.convertFromDIPtoPixel(context, 24));
        		// Only the exact string "right" puts the icon on the right; anything else, null
        		// included, puts it on the left.
        		if (TextUtils.equals(iconOrientation, "right"))
        			this.setCompoundDrawables(null, null, dr, null);
        		else
        			this.setCompoundDrawables(dr, null, null, null);
        	}
		}
		
		_index = index;
		// A new header starts dirty.
		_isDirty = true;
		_onLostFocus = onlostfocus;
		_onFocus = onfocus;
		
		// Defaults are set first. Each colour string is parsed on its own, so an invalid one keeps
		// only its own default and does not affect the others.
		try{
			_sForeColorEnable = Color.BLACK;
			_sForeColorDisable = Color.WHITE;			
			_sBGColorEnable = Color.WHITE;
			// The disabled background defaults to the application's company colour.
			_sBGColorDisable = app.getCompanyColor();
						
			_sForeColorEnable = parseColorOrDefault(sForeColorEnable, _sForeColorEnable); 
			_sForeColorDisable = parseColorOrDefault(sForeColorDisable, _sForeColorDisable); 
			_sBGColorEnable = parseColorOrDefault(sBGColorEnable, _sBGColorEnable); 
			
			_sBGColorDisable = parseColorOrDefault(sBGColorDisable, _sBGColorDisable); 
		} catch (Exception e) { }
		
		setOrientation(orientation);
		setIcon(icon);
	}
	
	/**
	 * Null or empty input returns the default. "#FF0000" parses normally, while an unparseable
	 * string prints its stack trace and falls back to the default.
	 */
	private static int parseColorOrDefault(String value, int defaultColor) {
		if (TextUtils.isEmpty(value)) return defaultColor;
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return defaultColor;
		}
	}
	
	public void addItem(String itemName, String itemCaption){
		// Unlike the constructor, this does not check for a null caption, so itemCaption must be
		// non-null. It also sets a minimum width of 200dp.
		this.setText(itemCaption.replace("&", ""));
		this.setTag(itemName);
		this.setMinWidth(Utils.convertFromDIPtoPixel(getContext(), 200));
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);	
	}
	
	public Boolean getisLoadView() {
		return (_isLoadView);
	}
	
	public void setisLoadView(Boolean value) {
		_isLoadView = value;
	}
	
	public int getIndex() {
		return (_index);
	}
	
	public void setIndex(int value) {
		_index = value;
	}
	
	public Boolean getDirty(){
		return (_isDirty);
	}
	
	public void setDirty(Boolean value){
		_isDirty = value;
	}

	public void setonLostFocus(String _onLostFocus) {
		this._onLostFocus = _onLostFocus;
	}

	public String getonLostFocus() {
		return _onLostFocus;
	}

	public void setonFocus(String _onFocus) {
		this._onFocus = _onFocus;
	}

	public String getonFocus() {
		return _onFocus;
	}

	public void setDisablevisible(String _disablevisible) {
		this._disablevisible = _disablevisible;
	}

	public String getDisablevisible() {
		return _disablevisible;
	}
	
	public int getForeColorEnable(){
		return (_sForeColorEnable);
	}
	public int getBGColorEnable(){
		return (_sBGColorEnable);
	}
	public int getForeColorDisable(){
		return (_sForeColorDisable);
	}
	public int getBGColorDisable(){
		return (_sBGColorDisable);
	}

	public void setOrientation(String _orientation) {
		this._orientation = _orientation;
	}

	public String getOrientation() {
		return _orientation;
	}

	/**
	 * Private; only the constructor stores the raw icon string, and nothing here reads it back.
	 */
	private void setIcon(String _icon) {
		this._icon = _icon;
	}

	private String getIcon() {
		return _icon;
	}

	public String[] getRefreshFields() {
		return _refreshFields;
	}

	/**
	 * The array is stored as given, not copied.
	 */
	public void setRefreshFields(String[] refreshFields) {
		this._refreshFields = refreshFields;
	}
}
