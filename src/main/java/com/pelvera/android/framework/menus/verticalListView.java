/*
 * Shows the children of one menu parent item as a vertical list of fixed-height icon-and-caption
 * rows over the parent's background image, or white when none loads. The adapter and the click
 * listener both index the child list fetched in the constructor, so row position equals list
 * index. A tap sends a message with arg1 300 to the handler given at construction, carrying the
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.MenuItemData;
import com.pelvera.android.framework.MenuParentItem;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class verticalListView extends ListView {
	private Context _context;
	private MenuParentItem _items;
	private Handler _handler;
	private ArrayList<MenuParentItem> _list;
	private xoneApp _app;
	
	public class verticalListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// A null child list counts as zero rows, so getView is not asked for any.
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
			RelativeLayout rl = null;
			if (_list != null){
				MenuParentItem item = _list.get(position);
				MenuItemData menu = item.getParentMenu();
				// A row is inflated only when there is no recycled one, and each row is 64 dp
				// high. The tag is rewritten in both branches so a reused row names the collection
				// of its new position.
				if (convertView == null){
					rl = (RelativeLayout)RelativeLayout.inflate(getContext(), R.layout.menus_verticalmenuitem, null);
					rl.setTag(menu.getCollName());
					rl.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.convertFromDIPtoPixel(getContext(),64)));
				}else{
					rl = (RelativeLayout)convertView;
					rl.setTag(menu.getCollName());
				}
				ImageView i = (ImageView)rl.findViewById(R.id.menusitemicon);
				// Rebinding icon and caption on every call keeps a recycled row from showing the
				// previous child.
				i.setImageDrawable(_app.loadExternalResFile(_context, menu.getIconPath(), R.drawable.icon));
				TextView txt = (TextView)rl.findViewById(R.id.menusitemtext);
				txt.setText(menu.getCaption());
			}
			return rl;
		}
	}
	
	public verticalListView(Context context, MenuParentItem list, Handler handler, xoneApp app) {
		super(context);
		
		_app = app;
		_context = context;
		_items = list;
		_list = _items.getMenuList();
		_handler = handler;
		
		setId(R.id.verticlalistview);
		
		MenuItemData it = list.getParentMenu();
		it.getName();
		String sBK = it.getImagenBKPath();
		Drawable dr = app.loadExternalResFile(this.getContext(), sBK, 0);
		if (dr == null){
			setBackgroundResource(0);
			setBackgroundColor(Color.WHITE);
		}else{
			setBackgroundDrawable(dr);
		}
		// setDivider resets the divider height, so the 4 dp height must be set after it. With no
		// divider drawable, the result is a 4 dp gap between rows.
		setDivider(null);
		setDividerHeight(Utils.convertFromDIPtoPixel(_context, 4));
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
				
				// Positions whose item or parent menu is null send nothing. The bundle keys must
				// match those the receiving handler reads.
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
