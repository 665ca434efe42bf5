/*
 * Custom-drawn calendar cell for one date that paints events as coloured rectangles and records
 * where they were drawn so touches can be mapped back to them. Refresh sets the layout values for
 * the view mode and builds the background; the constructor calls it, and it can be called again to
 * reuse the cell. On each draw, onDraw lays down hour lines in day and week mode, then the events
 * stored in the shared map under this cell's date, then the day number in month mode. The event
 * rectangles are rebuilt in _drawRects on every draw, and onInterceptTouchEvent reads that list to
 * choose the selected event and the touched hour.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.ObjUtils;

public class XoneCalendarCellView extends FrameLayout {
	
	private int _forecolor;
	private String _bgColors;
	private String _outText;
	private int _month;
	
	/**
	 * Index into this date's event list of the highlighted event, or -1 for none; it matches an
	 * item's index because events are drawn in list order.
	 */
	private int _selectedEvent;
	private int _viewMode;
	
	/**
	 * Rectangles of the events in the order they were last drawn; both overlap placement and touch
	 * hit-testing read it.
	 */
	private List<Rect> _drawRects;
	private String _colorView;
	
	/**
	 * Events grouped by day, keyed by calendars whose time is zeroed; this cell only reads the
	 * entry for _date.
	 */
	private HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private Calendar _date;
	/**
	 * Vertical scale multiplier for event positions; Refresh always sets it to 1.
	 */
	private int _YFactor;
	
	private int _leftPaddingEvents;
	private int _minWidthEvents;
	private int _unitHeight;
	
	private int _selectedHour;
	
	public XoneCalendarCellView(Context context, HashMap<Calendar, List<ListCalendarItemsProperties>> listItems, 
			Calendar date, boolean isSelected, int viewMode, int nMonth, 
			String forecolor, String bgcolors, int totalRows, int maxHeight, int unitHeight) {        
        super(context);

        Refresh(context, listItems, date, isSelected, viewMode, nMonth, forecolor, bgcolors, totalRows, maxHeight, unitHeight);
	}
	
	public void Refresh(Context context, HashMap<Calendar, List<ListCalendarItemsProperties>> listItems,
			Calendar date, boolean isSelected, int viewMode, int nMonth, 
			String forecolor, String bgcolors, int totalRows,
			int maxHeight, int unitHeight)
	{
		// Refresh rewrites all layout state, so a reused cell keeps nothing from its previous date
		// except _drawRects and _colorView.
		_YFactor = 1;
					
		_listItems = listItems;
		_date = date;
		_month = nMonth;
		_unitHeight = unitHeight;
					
		setTag(date);
		
		// Zeroing the time makes _date equal to the map keys, which the loader also zeroes, so the
		// lookup in DrawItemsInCell finds this day's events.
		ObjUtils.ZeroCalendarTime(_date);
		
		_selectedEvent = -1;
		_viewMode = viewMode;
		
		// 0 = month, 1 = day, 2 = week
		switch(_viewMode) {
		case XoneCalendarView.CALENDAR_MONTH_VIEW:
		{
			// Rows share the available height evenly, e.g. maxHeight 600 with 6 rows gives each
			// cell at least 100 px.
			this.setMinimumHeight(maxHeight / totalRows);
			_leftPaddingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
			_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 2);
		} 
		break;
		case XoneCalendarView.CALENDAR_DAY_VIEW:
		{
			// One unitHeight per hour, e.g. 60 px units give a 1440 px cell, which makes event
			// placement one pixel per minute.
			this.setMinimumHeight(unitHeight * 24);
			_leftPaddingEvents = Utils.convertFromDIPtoPixel(getContext(), 20);
			_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
		}
			break;
		case XoneCalendarView.CALENDAR_WEEK_VIEW:
		{
			this.setMinimumHeight(unitHeight * 24);
			_leftPaddingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
			_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
		}
			break;
		}
		
		_forecolor = Color.parseColor(forecolor);
		GradientDrawable dr = null;
		
		int stroke = _forecolor;
		// A selected cell gets a diagonal three-band gradient (base, darkened, base) with a thick
		// blue border, except in day view, which takes the plain path below.
		if(isSelected && _viewMode != XoneCalendarView.CALENDAR_DAY_VIEW)
		{
			stroke = Color.BLUE;
			int[] cols = UtilsColors.concatColors(UtilsColors.concatColors(UtilsColors.getintColors(bgcolors),
					UtilsColors.darkColors(UtilsColors.getintColors(bgcolors), 0.3f)), UtilsColors.getintColors(bgcolors));
			
			dr = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, cols);
			dr.setCornerRadii(new float[]{4,4,4,4, 4,4,4,4});
			dr.setCornerRadius(4.0f);
			dr.setShape(GradientDrawable.RECTANGLE);
			dr.setStroke(3, stroke);
			
			// fondo de la celda
			this.setBackgroundDrawable(dr);
		}
		else
		{
			int[] cols;

			// Selected day-view cells are darkened strongly; unselected cells from a month other
			// than nMonth are darkened lightly so the displayed month stands out.
			if(isSelected)
				cols = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors), 0.7f);
			else
			{
				if(nMonth == date.get(Calendar.MONTH))
				{
					cols = UtilsColors.getintColors(bgcolors);
				}
				else
					cols = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors), 0.3f);
			}
			
			dr = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, cols);
			dr.setCornerRadii(new float[]{4,4,4,4, 4,4,4,4});
			dr.setCornerRadius(4.0f);
			dr.setShape(GradientDrawable.RECTANGLE);
			dr.setStroke(1, stroke);

			// fondo de la celda
			this.setBackgroundDrawable(dr);
		}
		
		_outText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
	}
	
	private void DrawItemsInCell(Canvas canvas)
	{
		// No events for this date still clears the old rectangles, so touches cannot hit events
		// from an earlier draw.
		List<ListCalendarItemsProperties> listItemsInternal = _listItems.get(_date);
		
		if(listItemsInternal == null || listItemsInternal.size() == 0)
		{
			if(_drawRects != null)
				_drawRects.clear();
			return;
		}
		
		int nLeftText = 5;
		int nTopText = 0;
		Point pRect = new Point(nLeftText, nTopText);
		
		int n = listItemsInternal.size();
		
		if(_drawRects == null)
			_drawRects = new ArrayList<Rect>();
		else
			_drawRects.clear();
		
		for(int i = 0; i < n; i++)
		{
			// Only the first non-empty item colour is stored; later items do not overwrite it.
			if(TextUtils.isEmpty(_colorView))
				_colorView = listItemsInternal.get(i).getColorView();
			
			DrawOneItemInCell(canvas, listItemsInternal.get(i), i, n);
		}
	}
	
	private void DrawLinesOnCell(Canvas canvas, int nType, int unitHeight)
	{
		int totalHeight = getHeight();
		int totalWidth = getWidth();
		
		// Integer division decides how many lines fit, e.g. height 1440 with unitHeight 60 draws
		// 24 lines at y = 0, 60, …, 1380.
		int nLen = totalHeight / unitHeight;
		
		Paint pt = new Paint();
		pt.setColor(_forecolor);
		pt.setStrokeWidth(2);
		pt.setTextSize(16);
		pt.setTextAlign(Paint.Align.LEFT);
		pt.setAntiAlias(true);
		
		Rect rect = new Rect();
		String strDt = "MM";
		pt.getTextBounds(strDt, 0, strDt.length(), rect);
		
		for(int i = 0; i < nLen; i++)
		{
			canvas.drawLine(0, i * unitHeight, totalWidth , i * unitHeight, pt);
		}
	}
	
	private void DrawOneItemText(Canvas canvas, ListCalendarItemsProperties itemInternal, Rect rDrawItemRect, int nItem, int nTotalItems)
	{
		TextPaint tpText = new TextPaint();
		tpText.setColor(Color.BLACK);
		tpText.setStrokeWidth(2);
		tpText.setTextSize(16);
		tpText.setFakeBoldText(true);
		tpText.setTextAlign(Paint.Align.LEFT);
		tpText.setAntiAlias(true);
		
		canvas.save();
		
		// The subject wraps to the rectangle width minus 6 dp; its height is kept so the place
		// text can start just below it.
		StaticLayout sw = new StaticLayout(itemInternal.getSubject(), tpText, 
				rDrawItemRect.width() - Utils.convertFromDIPtoPixel(getContext(), 6),
				Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);
		
		int theight = sw.getHeight();
		
//      keep the text inside the item rectangle
        canvas.clipRect(rDrawItemRect);
//      move to the item's top-left corner with a small inset
        canvas.translate(rDrawItemRect.left + Utils.convertFromDIPtoPixel(getContext(), 4),
        		rDrawItemRect.top + Utils.convertFromDIPtoPixel(getContext(), 4));

        // draw the text here
        sw.draw(canvas);
        
        tpText.setTextSize(14);
		tpText.setFakeBoldText(false);
        
		StaticLayout sw2 = new StaticLayout(itemInternal.getPlace(), tpText, 
				rDrawItemRect.width() - Utils.convertFromDIPtoPixel(getContext(), 6), 
				Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

        // place the text below the subject
        canvas.translate(0, theight);

        // draw the text here
        sw2.draw(canvas);
        
		// restore the state of the canvas
		canvas.restore();		
	}
	
	private void DrawOneItemInCell(Canvas canvas, ListCalendarItemsProperties itemInternal, int nItem, int nTotalItems)
	{
		String color = itemInternal.getColorView();
		
		// Items share the width between the side paddings, e.g. width 300, padding 10 and 4 items
		// give (300 - 20) / 4 = 70 px; _minWidthEvents is the lower limit.
		int d = Math.max((getWidth() - _leftPaddingEvents * 2) / nTotalItems, 
				_minWidthEvents);
		
		int totalHeight = getHeight();
		
		// Minutes of the day map linearly onto the cell height: with a 1440 px cell, start minute
		// 540 and duration 60 give y 540 to 600. All-day items keep the full height.
		float unit = totalHeight / 1440.0f * _YFactor;
		
		int y_ini = 0;
		int y_end = totalHeight;
		
		if(itemInternal.getAllDay() == false)
		{
			y_ini = (int)(itemInternal.getMinuteStart() * unit);
			float height = itemInternal.getDuration() * unit;
			y_end = (int)(y_ini + height);
		}
		
		if(TextUtils.isEmpty(color))
			color = "#F2F5A9";
		
		int[] cols = UtilsColors.getintColors(color);
		GradientDrawable dr = new GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, cols);
		
		dr.setCornerRadii(new float[]{1,1,1,1, 1,1,1,1});
		dr.setCornerRadius(1f);
		dr.setShape(GradientDrawable.RECTANGLE);
		
		if(_selectedEvent != nItem)
			dr.setStroke(2, Color.TRANSPARENT);
		else
			dr.setStroke(2, Color.BLUE);
		
		Rect rect = new Rect(_leftPaddingEvents, y_ini, _leftPaddingEvents + d, y_end);
		
		// Rectangles that overlap earlier ones are pushed right into later columns before this one
		// is recorded.
		if(_drawRects.size() > 0)
			rect = getPosFromDrawRects(_drawRects, rect, 0);
		
		_drawRects.add(rect); 
		
		dr.setBounds(rect);
		dr.draw(canvas);
		
		// Text is drawn only in day and week views and only when the rectangle is wider than 40
		// px, so thin columns show colour alone.
		if((_viewMode == XoneCalendarView.CALENDAR_DAY_VIEW || _viewMode == XoneCalendarView.CALENDAR_WEEK_VIEW) && rect.width() > 40)
			DrawOneItemText(canvas, itemInternal, rect, nItem, nTotalItems);
	}
	
	/**
	 * Scans recorded rectangles from nItem. A non-overlapping one continues the scan at the next
	 * index; an overlapping one at index i moves the rectangle to column i + 1. With padding 10
	 * and width 30, a rectangle that overlaps index 0 moves from 10–40 to 40–70.
	 */
	private Rect getPosFromDrawRects(List<Rect> drawRects, Rect rect, int nItem) {
		
		int d = rect.right - rect.left;
		int n = _drawRects.size();
		
		for(int i = nItem; i < n; i++)
		{
			Rect rCompare = _drawRects.get(i);
			if(Rect.intersects(rCompare, rect) == false)
				return getPosFromDrawRects(drawRects, rect, i + 1);
			else
			{
				rect = new Rect(_leftPaddingEvents + ((i + 1) * d), rect.top, _leftPaddingEvents + ((i + 2) * d), rect.bottom);
			}
		}
		
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the background for this view
		super.onDraw(canvas);
		
		// Hour lines go first so events and text paint over them.
		if(_viewMode == XoneCalendarView.CALENDAR_DAY_VIEW || _viewMode == XoneCalendarView.CALENDAR_WEEK_VIEW)
			DrawLinesOnCell(canvas, _viewMode, _unitHeight);
		
		DrawItemsInCell(canvas);
		
		Paint pt = new Paint();
		pt.setColor(_forecolor);
		pt.setTextSize(16);
		pt.setTextAlign(Paint.Align.LEFT);
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1);
		
		if(_viewMode == XoneCalendarView.CALENDAR_MONTH_VIEW) {
			int x = Utils.convertFromDIPtoPixel(getContext(), 4);
			int y = Utils.convertFromDIPtoPixel(getContext(), 16);
			
			
			canvas.drawText(_outText, x, y, pt);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try
		{
			// Selection is taken only on ACTION_DOWN and the parent's result is returned, so the
			// touch still reaches children and normal handling.
			if(ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				_selectedEvent = getEventRectIndex(ev.getX(), ev.getY());
				_selectedHour = getTouchHour(ev.getX(), ev.getY());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
    /**
     * Divides by _unitHeight, e.g. y 130 with 60 px units gives hour 2; x is not used.
     */
    private int getTouchHour(float x, float y) {
		return (int)(y / _unitHeight);
	}

	/**
	 * Returns the first recorded rectangle containing the point, so when rectangles overlap the
	 * earlier-drawn event wins.
	 */
	private int getEventRectIndex(float x, float y)
    {
		if(_drawRects != null)
		{
	    	for(int i = 0; i < _drawRects.size(); i++)
	    	{
	    		if(_drawRects.get(i).contains((int)x, (int)y) == true)
	    			return i;
	    	}
		}
    	return -1;
    }

	public void setSelectedEvent(int _selectedEvent) {
		this._selectedEvent = _selectedEvent;
	}

	public int getSelectedEvent() {
		return _selectedEvent;
	}

	public void setDate(Calendar _date) {
		this._date = _date;
	}

	public Calendar getDate() {
		return _date;
	}
	
	public void setSelectedHour(int selectedHour) {
		this._selectedHour = selectedHour;
	}
	
	public int getSelectedHour() {
		return _selectedHour;
	}
}
