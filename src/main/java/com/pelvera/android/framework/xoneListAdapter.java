package com.pelvera.android.framework;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * Adapter of the collection lists (MainListCollection, MapCollListCollection and the contents
 * list XoneContentView) over the items the view has loaded. Near the end of the loaded items it
 * asks the view for the next block. A row is a MainListCollItem, or with edit-in-row an
 * XoneContentObjectView holding the editable fields of its object. The row tag is the item's
 * string ID, or its Integer index when it has no ID.
 */
public class xoneListAdapter extends BaseAdapter {

	//Atributos
	private xoneApp _app;
	private Handler _handler;
	private XoneDataCollection _dataColl;
	private ICollectionListView _collView;
	private int _selecteItem;
	private boolean _editInRow;
	// Rows the list view has been told of: loaders add rows on other threads and tell it after.
	private int _count;
	// The next block has been asked for since the rows last changed.
	private boolean _moreAsked;

	//Constructores
	/**
	 * parentEdit is not kept: edit-in-row rows take their activity from the view
	 * (getParentActivity).
	 */
	public xoneListAdapter(xoneApp objApp,
						   Handler handler,
						   XoneBaseActivity parentEdit,
						   XoneDataCollection dataColl,
						   ICollectionListView collView,
						   int selecteItem,
						   boolean editInRow)
	{
		_app = objApp;
		_handler = handler;
		_dataColl = dataColl;
		_collView = collView;
		_selecteItem = selecteItem;
		_editInRow = editInRow;
		_count = (collView.getListItems() == null) ? 0 : collView.getListItems().size();
	}

	//Propiedades
	public void setSelectedItem(int value) { _selecteItem = value; }

	//BaseAdapter
	@Override
	public int getCount() {
		return _count;
	}

	@Override
	public void notifyDataSetChanged() {
		List<ListItemProperties> list = _collView.getListItems();
		_count = (list == null) ? 0 : list.size();
		_moreAsked = false;
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		List<ListItemProperties> list = _collView.getListItems();
		if (list == null || position < 0 || position >= list.size())
			return null;
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			// Fetches more records once the requested row is within four of the last loaded
			// index, unless all records are read, a load is running or it was already asked for.
			if (!_moreAsked && !_collView.getrecordsEOF() &&
					position > _collView.getlastIndexObjectView() - 4 &&
					!_collView.getIsListViewRefreshing()) {
				_moreAsked = true;
				_collView.getMoreRecords();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			List<ListItemProperties> list = _collView.getListItems();
			if (list != null && list.size() > position) {
				ListItemProperties item = list.get(position);
				if (item != null) {
					View row = _editInRow ? createEditRow(item, position, convertView, parent)
										  : createRow(item, position, convertView);
					if (row != null) {
						// The tag is the string ID when the record has one and the index
						// otherwise; the lists read it as String, the contents list as either.
						if (item.getID() == null)
							row.setTag(item.getIndex());
						else
							row.setTag(item.getsID());
						return row;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Empty fallback view for an index past the loaded items or a failed build.
		return new LinearLayout(_collView.getListViewContext());
	}

	//Funcionalidades
	private View createRow(ListItemProperties item, int position, View convertView)
	{
		Context context = _collView.getListViewContext();
		item.setisSelected(position == _selecteItem);

		// A recycled row is refreshed in place rather than rebuilt.
		if (convertView instanceof MainListCollItem) {
			((MainListCollItem) convertView).Refresh(context, _app, item, _collView.getlistPropData(), null);
			return convertView;
		}
		return new MainListCollItem(context, _app, _dataColl, item, _collView.getlistPropData(), null);
	}

	/**
	 * The row object is found by ID, or by index when the item has none. The row gets the list's
	 * size as its maximum size (the screen's before the list is laid out).
	 */
	private View createEditRow(ListItemProperties item, int position, View convertView, ViewGroup parent) throws Exception
	{
		Context context = _collView.getListViewContext();
		item.setisSelected(position == _selecteItem);

		XoneDataObject obj;
		if (item.getsID() != null && item.getsID().length() > 0)
			obj = _dataColl.get(item.getsID());
		else if (item.getIndex() >= 0)
			obj = _dataColl.get(item.getIndex());
		else
			obj = null;
		if (obj == null)
			return null;

		int nWidth = (parent != null) ? parent.getWidth() : 0;
		int nHeight = (parent != null) ? parent.getHeight() : 0;
		if (nWidth <= 0)
			nWidth = context.getResources().getDisplayMetrics().widthPixels;
		if (nHeight <= 0)
			nHeight = context.getResources().getDisplayMetrics().heightPixels;

		if (convertView instanceof XoneContentObjectView) {
			((XoneContentObjectView) convertView).RefreshContentView(_app, context, _collView.getlistPropData(), obj, item, nWidth, nHeight);
			((XoneContentObjectView) convertView).setIndex(position);
			return convertView;
		}
		XoneContentObjectView row = new XoneContentObjectView(context);
		row.createView(_app, context, _collView, _handler, null, _collView.getlistPropData(), obj, item, position, nWidth, nHeight, false);
		return row;
	}
}
