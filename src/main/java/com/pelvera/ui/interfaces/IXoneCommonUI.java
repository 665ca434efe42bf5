/*
 * Contract for a screen bound to XoneDataObject items. It tracks the selected property, view and
 * scroll position, refreshes, writes edited values back in several forms, and opens custom-object
 * editing and map views.
 */
package com.pelvera.ui.interfaces;

import android.view.View;

import java.io.File;

import xone.runtime.core.XoneDataObject;

public interface IXoneCommonUI {
	
	
	public String getPropSelected();
 	
	public void setPropSelected(String sPropSelected);
	
	public boolean updateLastFocusView();
	
	public void setViewSelected(View selected);

	/**
	 * Offsets are given vertical first, then horizontal.
	 */
	public void setScrollSelected(int offset_y,int offset_x);
	
	public void Refresh();
	
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp,String value);
	
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp,File fileObj);
	
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp,Object[] value);
	
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp,Object[] value,Boolean embed);
	
	public void UpdateDataObjecValue(XoneDataObject objItem,String sProp,String value,Boolean embed);
	
	public void editCustomObject(XoneDataObject objItem);
	
	public void createMapView(XoneDataObject objItem,String fileName);
}
