/*
 * Builds list rows and grid cells that each show an icon and a caption from a list of
 * MenuItemData, and turns a tap on the icon into a Handler message. getListView and getGridView
 * follow the adapter recycling pattern. A null convertView gets a new LinearLayout with an
 * ImageView at child 0 and a TextView at child 1, and a recycled view is reached through those
 * indexes. Every call stores the current item as the ImageView's tag. The shared click listener
 * reads that tag to send ITEM_CLICK with the item's collection name.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.utils.Utils;

import java.util.List;

public class AppwizardListItem {
	private xoneApp _app;
	private List<MenuItemData> _list;
	private Handler _handler;
    /**
     * Sent in msg.arg1, not msg.what, so the receiving handler has to test arg1.
     */
    protected static final int ITEM_CLICK = 3;
	
	public AppwizardListItem(Context context, List<MenuItemData> list, Handler handler){
		_list = list;
		// The Context must be the xoneApp object itself; any other Context type throws
		// ClassCastException here.
		_app = (xoneApp) context;
		_handler = handler;
	}
	
    /**
     * The icon, caption and tag are set on every call. The click listener is set once, when
     * the view is first built.
     */
    public View getListView (final int position, View convertView, final ViewGroup parent) {
    	LinearLayout ly;
    	ImageView i;
    	if (convertView == null) {
    		ly = new LinearLayout(parent.getContext());
    		ly.setOrientation(LinearLayout.HORIZONTAL);
			i = new ImageView(parent.getContext());
			TextView txt = new TextView(parent.getContext());
			txt.setPadding(Utils.convertFromDIPtoPixel(parent.getContext(),10), 
					Utils.convertFromDIPtoPixel(parent.getContext(),10),
					Utils.convertFromDIPtoPixel(parent.getContext(),10), 
					Utils.convertFromDIPtoPixel(parent.getContext(),10));
			txt.setGravity(Gravity.CENTER);
			txt.setText(_list.get(position).getCaption());
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The 50×50 size is in raw pixels, while the paddings around it are converted from
			// dip.
			i.setLayoutParams(new LinearLayout.LayoutParams(50,50));
			ly.addView(i);
			ly.addView(txt);
			
			// The tag is refreshed on every call, including for recycled views, so a click always
			// reports the item now shown and not the one the view was built for.
			i.setTag(_list.get(position));
			ly.setPadding(Utils.convertFromDIPtoPixel(parent.getContext(),10), 
					Utils.convertFromDIPtoPixel(parent.getContext(),10),
					Utils.convertFromDIPtoPixel(parent.getContext(),2), 
					Utils.convertFromDIPtoPixel(parent.getContext(),10));
			
			// Outer radii 7 with an inset of 1 on each side and inner radii 7 draw a rounded ring.
			// It uses ShapeDrawable's own default paint.
			ly.setBackgroundDrawable(new ShapeDrawable(new RoundRectShape(new float[]{7,7,7,7,7,7,7,7}, new RectF(1,1,1,1), new float[]{7,7,7,7,7,7,7,7})));
			i.setOnClickListener(_ClickListener);
    	} else {
    		ly = (LinearLayout) convertView;
    		// Relies on the child order fixed at creation: image first, caption second.
    		i = (ImageView) ly.getChildAt(0);
    		((TextView) ly.getChildAt(1)).setText(_list.get(position).getCaption());
    		i.setTag(_list.get(position));
    	}

	    // The icon is reloaded on every call, so a reused view never keeps the previous item's
	    // image.
	    i.setImageDrawable(_app.loadExternalResFile(parent.getContext(), _list.get(position).getIconPath(), R.drawable.icon));
	    return ly;
    }
    
    public View getGridView(final int position, View convertView, final ViewGroup parent) {
    	LinearLayout ly;
    	ImageView i;
    	if (convertView == null) {
    		ly = new LinearLayout(parent.getContext());
    		ly.setOrientation(LinearLayout.VERTICAL);
			i = new ImageView(parent.getContext());
			TextView txt = new TextView(parent.getContext());
			txt.setGravity(Gravity.CENTER);
			txt.setText(_list.get(position).getCaption());
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			i.setLayoutParams(new AbsListView.LayoutParams(50,50));
			ly.addView(i);
			ly.addView(txt);
			i.setTag(_list.get(position));
			ly.setGravity(Gravity.CENTER);
			ly.setPadding(Utils.convertFromDIPtoPixel(parent.getContext(),4), 
					Utils.convertFromDIPtoPixel(parent.getContext(),8),
					Utils.convertFromDIPtoPixel(parent.getContext(),4), 
					Utils.convertFromDIPtoPixel(parent.getContext(),4));
			// The three-argument constructor sets all sides to 1, so the cell gets a white fill
			// and a dark grey hairline border.
			ly.setBackgroundDrawable(new ShapeDrawableBorder(new RoundRectShape(new float[]{4,4,4,4,4,4,4,4}, 
								new RectF(2,2,2,2), new float[]{4,4,4,4,4,4,4,4}), Color.DKGRAY, Color.WHITE));
			i.setOnClickListener(_ClickListener);
    	} else {
    		ly = (LinearLayout) convertView;
    		i = (ImageView) ly.getChildAt(0);
    		((TextView) ly.getChildAt(1)).setText(_list.get(position).getCaption());
    		i.setTag(_list.get(position));
    	}    	
    	i.setImageDrawable(_app.loadExternalResFile(parent.getContext(), _list.get(position).getIconPath(), R.drawable.icon));
    	return ly;
    }
   
	private View.OnClickListener _ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A message is obtained even when the tag is null, but it is only sent when an item is
			// found.
			Message msg = _handler.obtainMessage();
			Bundle b = new Bundle();
			MenuItemData dt = (MenuItemData) v.getTag();			
			if (dt != null){
				msg.arg1 = ITEM_CLICK;
				// The collection name under "collname" is the only data the receiver gets.
				b.putString("collname", dt.getCollName());
				msg.setData(b);
				_handler.sendMessage(msg);
			}
		}
	};

}
