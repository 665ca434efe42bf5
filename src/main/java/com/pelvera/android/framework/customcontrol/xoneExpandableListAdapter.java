/*
 * Turns the items held by an IExpandableListView into rows of an expandable list: each top-level
 * item is a group, and its getChilds() list supplies that group's children. createView builds a
 * new MainListCollItem or refreshes a recycled one, and marks the row whose position equals the
 * selected index. Counts and views read _collView.getListItems() on every call, so the adapter
 * keeps no copy of the items. Drawing a group near the end of the loaded items asks the list view
 * to load more records.
 */
package com.pelvera.android.framework.customcontrol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.IExpandableListView;
import com.pelvera.properties.PropData;

import java.util.List;

import xone.runtime.core.XoneDataCollection;

public class xoneExpandableListAdapter extends BaseExpandableListAdapter {

	//Atributos
	private xoneApp _app;
	/**
	 * Supplies the items, row properties, context and paging state; every count and view call
	 * reads from it.
	 */
	private IExpandableListView _collView;
	private XoneDataCollection _dataColl;
	/**
	 * Group position shown as selected; createView compares each row's position against it.
	 */
	private int _selecteItem;
	
	//Constructores
	public xoneExpandableListAdapter(xoneApp objApp,
									 XoneDataCollection dataColl,
									 IExpandableListView collView,
									 int selecteItem)
	{
		_app = objApp;
		_selecteItem = selecteItem;
		_dataColl = dataColl;
		_collView = collView;
	}
	
	//Propiedades
	public void setSelectedItem(int value) { _selecteItem = value; }
	
	public boolean isEmpty() {
		// Empty when there is no item list or it has no entries, the same test getGroupCount turns
		// into 0.
		return ((_collView.getListItems() == null) || (_collView.getListItems().size() == 0)); 
	}	
	
	//Funcionalidades
    private View createView(XoneDataCollection coll, ListItemProperties item,
			List<PropData> listPropData, final int position, final View convertView, final ViewGroup parent)
	{
		// Stays null when item is null, so the caller gets no view for a missing item.
		View collItem = null;
		
		if (item != null) {
			try
			{
				item.setisSelected (position == _selecteItem);
			
				// A recycled MainListCollItem row is refreshed in place rather than rebuilt; any
				// other row is replaced. Either way the tag is reset to the current item's ID.
				if (!(convertView instanceof MainListCollItem)){
					collItem = new MainListCollItem(_collView.getListViewContext(), _app, coll, 
													item, listPropData, null);
					
					collItem.setTag(item.getsID());
				}
				else {
					((MainListCollItem) convertView).Refresh(_collView.getListViewContext(), _app, item, listPropData, null);
					convertView.setTag(item.getsID());
					
					collItem = convertView;
				}
				
			}
			catch (Exception e) {
				// Any failure while building or refreshing the row leaves an empty layout in its
				// place.
				collItem = new LinearLayout(_collView.getListViewContext());
			}	
		}
		
		return collItem;
	}
	
	//BaseExpandableListAdapter
	public int getGroupCount() {
		return ((_collView.getListItems() == null)?  0 : _collView.getListItems().size());
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((_collView.getListItems() == null)? 0 : 
				(_collView.getListItems().size() >= groupPosition &&
					_collView.getListItems().get(groupPosition).getChilds() != null)? 
					_collView.getListItems().get(groupPosition).getChilds().size() : 0);
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (_collView.getListItems().size() > groupPosition)?
				_collView.getListItems().get(groupPosition) : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// Matches getGroupId and getChildId, which return the constant 0 for every position.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) 
	{
		try
		{
			// With a last index of 20, drawing group 17 or later loads more records, unless all
			// records are already read or a refresh is running. An exception here is only logged,
			// and the row still draws.
			if (!_collView.getrecordsEOF() &&
					groupPosition > _collView.getlastIndexObjectView() - 4 &&
					!_collView.getIsListViewRefreshing())
				_collView.getMoreRecords();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if (_collView.getListItems() != null && 
					_collView.getListItems().size() > groupPosition) {
	
				return createView(_dataColl, _collView.getListItems().get(groupPosition),
						_collView.getlistPropData(), groupPosition, convertView, parent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Returned when the position is past the loaded items or building the row failed.
		return new LinearLayout(_collView.getListViewContext());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) 
	{
		try{
		
			if (_collView.getListItems() != null && 
					_collView.getListItems().size() > groupPosition && 
					_collView.getListItems().get(groupPosition).getChilds() != null &&
					_collView.getListItems().get(groupPosition).getChilds().size() >= childPosition) {
	
				// Each child's row is built from the collection that the child names, looked up
				// through the owning app of the adapter's collection.
				XoneDataCollection dataColl = _dataColl.getOwnerApp().
				GetCollection(_collView.getListItems().get(groupPosition).getChilds().get(childPosition).getCollName()); 

				// Every child uses the first child property list and passes groupPosition as its
				// position, so all children of the selected group are marked selected too.
				return createView(dataColl, _collView.getListItems().get(groupPosition).getChilds().get(childPosition),
						_collView.getChildsPropData().get(0), groupPosition, convertView, parent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return new LinearLayout(_collView.getListViewContext());
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
