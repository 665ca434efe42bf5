/*
 * Supplies ImageListCollItem views for the slide control's Gallery from the shared list of
 * ListItemProperties, flagging the item at the selected index. Each getView call reuses a recycled
 * ImageListCollItem through Refresh, or builds a new one. It then tags the view with the record's
 * string ID or index and assigns a view ID of position plus 100. setSelectedItem changes only the
 * stored index, so the new highlight appears on the next bind.
 */
package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.framework.mainlistviews.ImageListCollItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.util.List;

import xone.runtime.core.XoneDataCollection;

public class XoneSlideListAdapter extends BaseAdapter {

	private Context _context;
	private List<ListItemProperties> _listItems;
	/**
	 * -1 or any index outside the list leaves every item unselected.
	 */
	private int _selecteItem;
	private xoneApp _app;
	private List<PropData> _listPropData;
	private XoneDataCollection _dataColl;

	public XoneSlideListAdapter(Context context, xoneApp app,
			XoneDataCollection dataColl, List<ListItemProperties> list,
			List<PropData> listPropData, int selectedItem) {
		_listItems = list;
		_listPropData = listPropData;
		_context = context;
		_app = app;
		_selecteItem = selectedItem;
		_dataColl = dataColl;
	}

	public void setSelectedItem(int position) {
		_selecteItem = position;
	}

	@Override
	public int getCount() {
		return _listItems == null ? 0 : _listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return _listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return _listItems == null ? null : createView(position, convertView,
				parent);
	}

	/**
	 * An index beyond the list returns an empty LinearLayout, a null entry returns null, and any
	 * exception is logged with the position before null is returned.
	 */
	private View createView(int position, View convertView, ViewGroup parent) {
		View itemView;
		try {
			if (position >= _listItems.size())
				itemView = new LinearLayout(_context);
			else {
				ListItemProperties property = _listItems.get(position);
				if (property == null)
					return null;

				// Reset on every bind, because a recycled view may still carry the selected state
				// of another position.
				property.setisSelected(position == _selecteItem ? true : false);
				// Views of any other type cannot be refreshed, so a new item is built, here with
				// the final flag false.
				if (!(convertView instanceof ImageListCollItem)) {
					itemView = new ImageListCollItem(_context, _app, _dataColl,
							property, _listPropData, null, false);

					if (property.getID() == null)
						((ImageListCollItem) itemView).setTag(property
								.getIndex());
					else
						((ImageListCollItem) itemView).setTag(property
								.getsID());
				} else {
					itemView = convertView;

					((ImageListCollItem) itemView).Refresh(_context, _app,
							property, _listPropData, null);
					// Records without an ID are tagged by index, the others by string ID.
					if (property.getID() == null)
						((ImageListCollItem) itemView).setTag(property
								.getIndex());
					else
						((ImageListCollItem) itemView).setTag(property
								.getsID());
				}

				// Offset by 100, so position 0 gets view ID 100.
				itemView.setId(position + 100);
			}

			return itemView;
		} catch (Exception e) {
			Log.e("XoneSlideListAdapter", "Error creating view for position " + position, e);
		}

		return null;
	}
}
