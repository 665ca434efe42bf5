/*
 * Declares what a list view must expose to the code that fills and drives it: its items and
 * property layout, a footer, paging state through getMoreRecords, lastIndexObjectView and
 * recordsEOF, and the current selection. It also has setters that push date or key values into the
 * current view, plus flags for a running async task and for refreshing.
 */
package com.pelvera.list.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataObject;

public interface ICollectionListView { 
	/**
	 * Items are held in a CopyOnWriteArrayList, whose iterators read a snapshot, so a reader never
	 * sees the list change under it.
	 */
	CopyOnWriteArrayList<ListItemProperties> getListItems();
	void setListItems(CopyOnWriteArrayList<ListItemProperties> newItems);

	void RefreshFooter(int vis);
	LinearLayout getfooterview();

	List<PropData> getlistPropData();
	int getlastIndexObjectView();
	void setlastIndexObjectView(int v);
	boolean getrecordsEOF();
	void setrecordsEOF(boolean v);
	
	void setisAsyncTaskExecuting(Boolean flag);
	boolean getisAsyncTaskExecuting();

	Activity getParentActivity();
	Context getListViewContext();
	String getFilter();   
	String getSelectedProperty();
	XoneDataObject getSelectedObject();
	View getSelectedView();

	void RefreshListAdapter();

	void doResultMapColl(Intent data);
	void setCurrentDateTimeValue(String value, String propertyName,Boolean bSync);
	void setCurrentViewDataValue(Object[] keysValues, Boolean sanitizeRequired);
	void setCurrentViewDataValue(String propertyName, Object[] keysValues, Boolean sanitizeRequired);
	void setIsListViewRefreshing(boolean bRefreshingView);
	boolean getIsListViewRefreshing();
	void setIsViewSelected(View Selected);
	void updateFooterState(int state); 
	void getMoreRecords();
}
