/*
 * Shows the children of one menu parent item as a three-column grid of icon-and-caption cells over
 * the parent's background image, or white when none loads. The adapter and the click listener both
 * index the child list fetched in the constructor, so cell position and list index agree. A tap
 * sends a message with arg1 300 to the handler given at construction. The message carries the
 * child's collection name, mode and mask.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.MenuItemData;
import com.pelvera.android.framework.MenuParentItem;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class MenuGridView extends GridView {
	private Context _context;
	private MenuParentItem _items;
	private Handler _handler;
	private ArrayList<MenuParentItem> _list;
	private xoneApp _app;
	
	public class verticalListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null child list counts as zero cells, so the grid shows empty and getView is not
			// asked for any.
			return _list == null?0:_list.size();
		}

		@Override
		public Object getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout rl = null;
			if (_list != null){
				MenuParentItem item = _list.get(position);
				MenuItemData menu = item.getParentMenu();
				// A view is inflated only when there is no recycled one. The tag is written in
				// both branches so a reused cell carries the collection name of its new position.
				if (convertView == null){
					rl = (LinearLayout)LinearLayout.inflate(getContext(), R.layout.menus_gridmenuitem, null);
					rl.setTag(menu.getCollName());
					rl.setLayoutParams(new GridView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				}else{
					rl = (LinearLayout)convertView;
					rl.setTag(menu.getCollName());
				}
				ImageView i = (ImageView)rl.findViewById(R.id.menusitemicon);
				// Icon and caption are rebound on every call, so a recycled cell never keeps the
				// previous child's image or text.
				i.setImageDrawable(_app.loadExternalResFile(_context, menu.getIconPath(), R.drawable.icon));
				TextView txt = (TextView)rl.findViewById(R.id.menusitemtext);
				txt.setText(menu.getCaption());
			}
			return rl;
		}
	}	
	
	public MenuGridView(Context context, MenuParentItem list, Handler handler, xoneApp app) {
		super(context);
		
		_app = app;
		_context = context;
		_items = list;
		_list = _items.getMenuList();
		_handler = handler;
		
		// Three columns are stretched to split the width evenly, with 4 dp between rows and, set
		// further down, between columns.
		setNumColumns(3);
		setId(R.id.verticlalistview);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setVerticalSpacing(Utils.convertFromDIPtoPixel(context, 4));
		MenuItemData it = list.getParentMenu();
		it.getName();
		String sBK = it.getImagenBKPath();
		Drawable dr = app.loadExternalResFile(this.getContext(), sBK, 0);
		// A null drawable means the background image could not be loaded. The resource is then
		// cleared and a plain white fill is used instead.
		if (dr == null){
			setBackgroundResource(0);
			setBackgroundColor(Color.WHITE);
		}else{
			setBackgroundDrawable(dr);
		}
		
		setHorizontalSpacing(Utils.convertFromDIPtoPixel(_context, 4));
		
		setAdapter(new verticalListAdapter());
		
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = _handler.obtainMessage();
				Bundle b = new Bundle();
				
				String tag = (String)view.getTag();
				MenuParentItem item = _list.get(position);
				MenuItemData menu = null;
				if (item != null) 
					menu = item.getParentMenu();
				
				// Nothing is sent for a position whose item or parent menu is null. Otherwise the
				// bundle keys collname, mode and mask must match what the receiving handler reads.
				if (menu != null){
					msg.arg1 = 300;//Se va a cambiar de colección..
					b.putString("collname", menu.getCollName());
					b.putInt("mode", menu.getMode());
					b.putInt("mask", menu.getMask());
					msg.setData(b);
					_handler.sendMessage(msg);
				}
			}
		});		
	}
}
