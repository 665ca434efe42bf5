/*
 * A ListView that remembers the last header view added and keeps touches inside that header's
 * bounds from reaching the list's own scrolling and row selection. The doScroll flag is only
 * stored and returned here.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class MainListViewCustom extends ListView {
	private Context _context;
	private Boolean _doScroll;
	private View _header;  // my header View
	
	public MainListViewCustom(Context context) {
		super(context);
		_context = context;
		_doScroll = true;
	}

	/**
	 * The event coordinates and the header's left, top, right and bottom are all relative to the
	 * list, so this tests the header's current position. With no header, no touch counts as
	 * inside.
	 */
	private Boolean isTouchInHeader (MotionEvent ev) {
		try {
			if (_header == null) return false;
			Rect rect = new Rect(_header.getLeft(), _header.getTop(), _header.getRight(), _header.getBottom());
			return rect.contains(
				Integer.valueOf((int) ev.getX()),
				Integer.valueOf((int) ev.getY()));
		} catch (Exception e) {}
		return false;
	}

	@Override
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		_header = v;
		super.addHeaderView(v, data, isSelectable);
	}

	@Override
	public void addHeaderView(View v) {
		_header = v;
		super.addHeaderView(v);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consuming header touches with true keeps ListView from scrolling or selecting rows for
		// them.
		if(isTouchInHeader(ev))
			return true;
		else
			return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false leaves header touches to the header's own children instead of taking
		// them for list scrolling.
		if(isTouchInHeader(ev))
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}

	public void setdoScroll(Boolean _doScroll) {
		this._doScroll = _doScroll;
	}

	public Boolean getdoScroll() {
		return _doScroll;
	}
}
