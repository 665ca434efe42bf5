/*
 * Shows the records of a data collection as a calendar in one of four modes: a month grid with a
 * day-events list, a one-day hour grid, a seven-day hour grid, or one day's event list. Each build
 * clears the view and builds a header with navigation and mode buttons. It then inflates a page
 * container and adds a page that sets a date-range filter on the collection. A
 * XoneCalendarDataThread and the page's adapter or list share a map from each day to its items.
 * Prev and next append a page for the next or previous period, tagged with its start date, while
 * the mode buttons and cell clicks change _viewMode and rebuild everything through RefreshData.
 * The current date is written to collection variables, records open in an edit activity started
 * for result, and collection actions run through the collection's owner app.
 */
package com.pelvera.android.calendarview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.controls.curl.CurlView;
import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.ui.runtime.XoneRuntimeUtils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Handles its own header button clicks, item clicks from the grids and event lists, and scroll
 * events used to keep the hour column and the grid aligned; the long click and context menu hooks
 * do nothing.
 */
public class XoneCalendarView extends LinearLayout implements View.OnCreateContextMenuListener, View.OnClickListener, View.OnLongClickListener,
AdapterView.OnItemClickListener,
AbsListView.OnScrollListener {
	/**
	 * View mode values stored in _viewMode and switched on by createCalendarView, RefreshHeader,
	 * onClick and onItemClick; any other value builds no page.
	 */
	public static final int CALENDAR_MONTH_VIEW = 0;
	public static final int CALENDAR_DAY_VIEW = 1;
	public static final int CALENDAR_WEEK_VIEW = 2;
	public static final int CALENDAR_DAYSEVENTS_VIEW = 3;

	/**
	 * Names of calendar attributes of the collection; in this class only CALENDAR_PROP_DATEFROM is
	 * resolved, through XoneRuntimeUtils.getPropFromAttrValue, to name the date field that every
	 * range filter compares.
	 */
	public final static String CALENDAR_PROP_SUBJECT = "subject";
	public final static String CALENDAR_PROP_DESCRIPTION = "calendar-description";
	public final static String CALENDAR_PROP_PLACE = "calendar-place";
	public final static String CALENDAR_PROP_TIMEFROM = "timefrom";
	public final static String CALENDAR_PROP_DATEFROM = "datefrom";
	public final static String CALENDAR_PROP_TIMETO = "timeto";
	public final static String CALENDAR_PROP_DATETO = "dateto";
	public final static String CALENDAR_PROP_ALLDAY = "allday";
	public final static String CALENDAR_PROP_DURATION = "duration";
	public final static String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
	/**
	 * Pixel height of one hour row; the scrolling body of the day and week views is
	 * MAX_ROW_UNITHEIGHT * 24 tall, which is 1440 px at the default 60. It is not final, so a
	 * change affects every view built after it.
	 */
	public static int MAX_ROW_UNITHEIGHT = 60;

	private class PointerPosition {
		PointF mPos = new PointF();
		float mPressure;
	}

	/**
	 * Set from the collection's editmask property: 255 when the property is empty, otherwise its
	 * integer value; a mask that does not parse leaves the field's previous value.
	 */
	private int _CollMask;
	private String _contentsName;
	private LinearLayout _header;
	private Boolean _enable;
	private Boolean _allisvisible;
	private Boolean _firstTime;
	private View _parent;
	private int _viewMode;
	private Handler _handler;
	/**
	 * Date the calendar is built around; RefreshData rebuilds from it, and it is copied to the
	 * DATECALENDAR collection variable.
	 */
	private Calendar _currentViewDate;
	/**
	 * Page container inflated from R.layout.calendarview; each page is tagged with the Calendar it
	 * was built from, and prev and next read that tag from the visible page.
	 */
	private CurlViewAnimator _calendarViewAnimator;
	private Context _context;
	private String _propName;
	private int _numColumns;
	/**
	 * Grid of the day view; onScroll copies the hour column's offset onto it.
	 */
	private XoneCalendarGridView _currentCalendarView;
	/**
	 * Adapter of the grid page built most recently; null in the day-events mode and cleared while
	 * RefreshData rebuilds.
	 */
	private XoneCalendarGridAdapter _currentAdapter;
	private IXoneCommonUI _parentEdit;
	private List<PropData> _listPropData;
	private XoneDataCollection _dataColl;
	private XoneDataObject _objItem;
	private int _selectedItem;
	/**
	 * Blocks re-entry into editItem while it builds and starts the edit activity.
	 */
	private boolean _isEditOneObject;
	private PointF mDragStartPos = new PointF();
	private PointF mCurrentPos = new PointF();
	private PointerPosition mPointerPos = new PointerPosition();
	private boolean mEnableTouchPressure = false;
	private int _maxWidth;
	private int _maxHeight;
	private Object _longPressID;
	private Boolean _longClickExecute;
	/**
	 * True when the title goes on the header's second line; createHeader sets it from _maxWidth.
	 */
	private boolean _headerExtended;
	private String[] _macros;
	/**
	 * Day-events list of the latest month or day-events page, which notifyDataSetChanged(true)
	 * refills.
	 */
	private DayEventsListView _currentDayEvents;
	private GridView _gridFixedColumn;
	private XoneCalendarFixColumn _fixColumn;
	private ImageButton _btSlide;
	private Gallery _gallery;

	/**
	 * Reads the 'contents' field property of propName, which names the sub-collection holding the
	 * calendar records; returns null when either argument is null.
	 */
	private String getContentName(XoneDataObject dataObject,String propName) throws Exception {
		if (dataObject == null || propName == null) return null;
		return dataObject.FieldPropertyValue(propName, "contents");
	}

	/**
	 * Finds the contents node named by the field's 'contents' property in the owner collection and
	 * splits its 'macros' attribute on ';', so "a;b" gives two entries. It returns null when there
	 * is no node or no attribute, and also when anything throws.
	 */
	private String[] createMacrosArray(XoneDataObject dataObject,String propName){
		if (dataObject == null || propName == null) return null;
		String[] arrayMacros = null;
		try{
			String contentName = dataObject.FieldPropertyValue(propName, "contents");
			XmlNode gridContentNode = dataObject.getOwnerCollection().GetNode("contents", "name", contentName);
			if (gridContentNode != null){
				String sMacros = gridContentNode.getAttrValue("macros");
				if (!TextUtils.isEmpty(sMacros)) arrayMacros = sMacros.split(";");
			}
		}catch(Exception e){}
		return arrayMacros;
	}

	/**
	 * Redraws the current grid adapter. With bAll it also refills the day-events list, using the
	 * cached list or finding it by id when none is cached.
	 */
	public void notifyDataSetChanged(boolean bAll){
		if(_currentAdapter!=null)_currentAdapter.notifyDataSetChanged();
		if (bAll){
			DayEventsListView lst = _currentDayEvents == null ? (DayEventsListView)findViewById(R.id.calendardayeventview) : _currentDayEvents; 
			if (lst != null){
				lst.fillDayEvents();
				lst.getlistAdapter().notifyDataSetChanged();
			}
		}
	}

	public XoneCalendarGridAdapter getlistAdapter() {
		return _currentAdapter;
	}

	/**
	 * Stores the date and writes it to the collection as DATECALENDAR, with TIMECALENDAR fixed to
	 * "8:00"; _dataColl must already be set. Every add*ToViewAnimator method calls this, so moving
	 * to another page also updates these variables.
	 */
	public void setCurrentViewDate(Calendar date){
		_currentViewDate = date;
		_dataColl.setVariables("DATECALENDAR", this._currentViewDate);
		_dataColl.setVariables("TIMECALENDAR", "8:00");
	}

	/**
	 * Rebuilds the whole view for the current date and mode, for example after setViewMode.
	 */
	public void Refresh(){
		RefreshData(this.getContext(), this._currentViewDate);
	}

	/**
	 * Clears the adapter and the page container; createCalendarView then removes all child views
	 * and builds new ones for dateFrom in the current _viewMode.
	 */
	private void RefreshData(Context context,Calendar dateFrom){
		_currentAdapter = null;
		_calendarViewAnimator = null;
		createCalendarView(context, _dataColl, _listPropData, dateFrom, _viewMode);
	}

	/**
	 * Builds one week page: a header row of day names, then a ScrollView holding the hour column
	 * beside a seven-column grid. The start is moved to the first day of its week, so a Thursday
	 * in a locale whose weeks start on Monday becomes the Monday three days earlier, at 00:00:00.
	 */
	private View createCalendarGridWeekView(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		Calendar dateRealFrom = (Calendar)dateFrom.clone();
		ObjUtils.ZeroCalendarTime(dateRealFrom);
		// Reading the time makes the Calendar recompute its fields, so the next set works on the
		// normalised date; the later bare getTimeInMillis and getTime calls do the same.
		dateRealFrom.getTimeInMillis();
		GregorianCalendar  dateTo = (GregorianCalendar)GregorianCalendar.getInstance();
		dateTo.setTime(dateRealFrom.getTime());
		int maxdayLastWeek = dateTo.getActualMaximum(Calendar.DAY_OF_WEEK);
		int firstdayPrevWeek = dateTo.getFirstDayOfWeek();

		dateTo.set(Calendar.DAY_OF_WEEK, maxdayLastWeek);
		dateTo.getTimeInMillis();
		dateTo.add(Calendar.DAY_OF_YEAR, firstdayPrevWeek-1);
		dateTo.getTimeInMillis();

		int firstdayPrevWeek2 = dateRealFrom.getFirstDayOfWeek();
		// Setting DAY_OF_WEEK keeps the current week, so this moves back to that week's first day.
		dateRealFrom.set(Calendar.DAY_OF_WEEK, firstdayPrevWeek2);
		dateRealFrom.getTimeInMillis();

		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);

		LinearLayout linearHeader = new LinearLayout(context);
		linearHeader.setOrientation(LinearLayout.HORIZONTAL);
		linear.addView(linearHeader,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		// Black spacer as wide as the hour column below, so the day names line up over the grid
		// columns.
		ImageView img = new ImageView(context);
		img.setBackgroundColor(Color.BLACK);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		// The width of "MM" in 16 px text is shared by the hour column and this spacer.
		int nFixWidth = (int)paint.measureText("MM");
		linearHeader.addView(img,nFixWidth,LayoutParams.FILL_PARENT);

		XoneCalendarGridFixHeader fixheader = new XoneCalendarGridFixHeader(context,this._viewMode,dateRealFrom,3);
		// The day-name row is 18 dp tall, converted to pixels.
		linearHeader.addView(fixheader,LayoutParams.FILL_PARENT,Utils.convertFromDIPtoPixel(this.getContext(), 18));

		ScrollView scroll = new ScrollView(context);
		linear.addView(scroll,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		// The body is 24 hour rows tall so the ScrollView can move through the whole day.
		scroll.addView(body,LayoutParams.FILL_PARENT,(XoneCalendarView.MAX_ROW_UNITHEIGHT * 24));

		XoneCalendarFixColumn fixColumn = new XoneCalendarFixColumn(context,XoneCalendarView.MAX_ROW_UNITHEIGHT,24);
		// The hour column only labels the rows; it takes no clicks or focus.
		fixColumn.setEnabled(false);
		fixColumn.setFocusable(false);
		fixColumn.setFocusableInTouchMode(false);
		body.addView(fixColumn,nFixWidth,LayoutParams.FILL_PARENT);

		GridView calendarView = new GridView(context);
		calendarView.setOnItemClickListener(this);
		calendarView.setNumColumns(7);
		calendarView.setOnScrollListener(this);
		int TotalDays = 7;
		// Resolves the collection field mapped to the datefrom attribute; when none is found the
		// page gets no grid, no adapter and no filter.
		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl,_listPropData,CALENDAR_PROP_DATEFROM,true,false,true);
		if(!TextUtils.isEmpty(propDateFrom)){
			// Builds a filter of the form field>='start 00:00:00' AND field<='end 00:00:00', where
			// end is seven days after the week start, so the upper bound is the midnight that
			// begins the next week.
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(DateFormat.format("yyyy-MM-dd 00:00:00",dateRealFrom));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			Calendar dateRealTo = (Calendar)dateRealFrom.clone();
			dateRealTo.add(Calendar.DAY_OF_YEAR, TotalDays);
			dateRealTo.getTime();
			bld.append(DateFormat.format("yyyy-MM-dd 00:00:00",dateRealTo));
			bld.append("'");

			dataColl.getFilter();
			// The collection is shared by all pages, and each page built sets its own range filter
			// on it.
			dataColl.setFilter(bld.toString());
			// Map from day to its items, filled through the data thread and read by the adapter;
			// showEvent later reads it through the adapter.
			HashMap<Calendar,List<ListCalendarItemsProperties>>listItems = new HashMap<Calendar,List<ListCalendarItemsProperties>>();
			// The adapter receives the displayed month, the week start, the selected date, seven
			// days and the height left under the header.
			XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context,
					new XoneCalendarDataThread(context, this._handler,this._maxHeight,this._dataColl,null,this._listPropData,listItems,0,propDateFrom),dataColl,listItems, listProp, this._viewMode, dateFrom.get(Calendar.MONTH),dateRealFrom,this._currentViewDate,TotalDays,_maxHeight - _header.getHeight());
			this._currentAdapter = adapterGrid;
			calendarView.setAdapter(adapterGrid);
			body.addView(calendarView,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		}
		return linear;
	}

	/**
	 * Builds a week page for dateFrom, tags it with dateFrom so prev and next can step from it,
	 * and appends it to the page container.
	 */
	private void addOneWeekToViewAnimator(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		View view = createCalendarGridWeekView(context, dataColl, listProp, dateFrom);
		view.setTag(dateFrom);
		this.setCurrentViewDate(dateFrom);
		LayoutParams ly = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		this._calendarViewAnimator.addView(view,ly);
	}

	/**
	 * Same as the week case, but appends a single day's event list.
	 */
	private void addOneDayEventsToViewAnimator(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		View view = createCalendarDayEventsView(context, dataColl, listProp, dateFrom);
		view.setTag(dateFrom);
		this.setCurrentViewDate(dateFrom);
		LayoutParams ly = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		this._calendarViewAnimator.addView(view,ly);
	}

	/**
	 * Build path shared by all four modes: clear the children, build the header, inflate the page
	 * container into a frame and add the first page. The header is built first because the day and
	 * week grids subtract its height.
	 */
	private void createCalendarViewWeek(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		this.removeAllViews();
		createHeader(context,2, dateFrom, this._viewMode);
		FrameLayout frm = new FrameLayout(context);
		this.addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendarview, frm, true);
		this._calendarViewAnimator = ((CurlViewAnimator)this.findViewById(R.id.calendarviewport));
		addOneWeekToViewAnimator(context, dataColl, listProp, dateFrom);
	}

	private void createCalendarViewDayEvents(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		this.removeAllViews();
		createHeader(context,2, dateFrom, this._viewMode);
		FrameLayout frm = new FrameLayout(context);
		this.addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendarview, frm, true);
		this._calendarViewAnimator = ((CurlViewAnimator)this.findViewById(R.id.calendarviewport));
		addOneDayEventsToViewAnimator(context, dataColl, listProp, dateFrom);
	}

	/**
	 * Builds the day mode the same way, with a one-day hour grid as the first page.
	 */
	private void createCalendarViewDay(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		this.removeAllViews();
		createHeader(context,2, dateFrom, this._viewMode);
		FrameLayout frm = new FrameLayout(context);
		this.addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendarview, frm, true);
		this._calendarViewAnimator = ((CurlViewAnimator)this.findViewById(R.id.calendarviewport));
		addOneDayToViewAnimator(context, dataColl, listProp, dateFrom);
	}

	/**
	 * Builds a day page for dateFrom, tags it with that date and appends it.
	 */
	private void addOneDayToViewAnimator(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		View view = createCalendarGridDayView(context, dataColl, listProp, dateFrom,null);
		view.setTag(dateFrom);
		this.setCurrentViewDate(dateFrom);
		LayoutParams ly = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		this._calendarViewAnimator.addView(view,ly);
	}

	/**
	 * Builds a month page for dateFrom, tags it with the date it was given and appends it.
	 */
	private void addOneMonthToViewAnimator(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		View view = createCalendarGridMonthView(context, dataColl, listProp, dateFrom);
		view.setTag(dateFrom);
		this.setCurrentViewDate(dateFrom);
		LayoutParams ly = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		this._calendarViewAnimator.addView(view,ly);
	}

	/**
	 * Builds the month mode the same way, with a month page as the first page.
	 */
	private void createCalendarViewMonth(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		this.removeAllViews();
		createHeader(context,2, dateFrom, this._viewMode);
		FrameLayout frm = new FrameLayout(context);
		this.addView(frm, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendarview, frm, true);
		this._calendarViewAnimator = ((CurlViewAnimator)this.findViewById(R.id.calendarviewport));
		addOneMonthToViewAnimator(context, dataColl, listProp, dateFrom);
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Builds one day page: a scrolling hour column beside a one-column grid kept in
	 * _currentCalendarView. The filter covers dateFrom from 00:00:00 to 23:59:59 inclusive; the
	 * clone keeps its time, and only the formatted strings fix the hours.
	 */
	private View createCalendarGridDayView(Context context, final XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom,Time startTime){
		Calendar dateRealFrom = (Calendar)dateFrom.clone();
		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		int nFixWidth = (int)paint.measureText("MM");

		ScrollView scroll = new ScrollView(context);
		linear.addView(scroll,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		scroll.addView(body,LayoutParams.FILL_PARENT,(XoneCalendarView.MAX_ROW_UNITHEIGHT * 24));

		XoneCalendarFixColumn fixColumn = new XoneCalendarFixColumn(context,XoneCalendarView.MAX_ROW_UNITHEIGHT,24);
		fixColumn.setEnabled(false);
		fixColumn.setFocusable(false);
		fixColumn.setFocusableInTouchMode(false);
		body.addView(fixColumn,nFixWidth,LayoutParams.FILL_PARENT);

		this._currentCalendarView = new XoneCalendarGridView(context);
		_currentCalendarView.setOnItemClickListener(this);
		this._currentCalendarView.setNumColumns(1);

		int TotalDays = 1;
		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl,_listPropData,CALENDAR_PROP_DATEFROM,true,false,true);
		if(!TextUtils.isEmpty(propDateFrom)){
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(DateFormat.format("yyyy-MM-dd 00:00:00",dateRealFrom));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			bld.append(DateFormat.format("yyyy-MM-dd 23:59:59",dateRealFrom));
			bld.append("'");

			dataColl.setFilter(bld.toString());
			HashMap<Calendar,List<ListCalendarItemsProperties>>listItems = new HashMap<Calendar,List<ListCalendarItemsProperties>>();
			XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context,
					new XoneCalendarDataThread(context, this._handler,this._maxHeight,this._dataColl,null,this._listPropData,listItems,0,propDateFrom) , dataColl,listItems,listProp, this._viewMode, dateFrom.get(Calendar.MONTH),dateRealFrom,this._currentViewDate,TotalDays,_maxHeight - _header.getHeight());
			this._currentAdapter = adapterGrid;
			this._currentCalendarView.setAdapter(adapterGrid);
			body.addView(this._currentCalendarView,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		}
		return linear;
	}

	/**
	 * Builds one month page: a day-name header and a seven-column grid covering whole weeks around
	 * the month, plus a day-events list below the grid in portrait or beside it in landscape.
	 */
	private View createCalendarGridMonthView(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		Calendar dateRealFrom = (Calendar)dateFrom.clone();
		// Starts from the 1st of the month at 00:00:00.
		dateRealFrom.set(Calendar.DAY_OF_MONTH, 1);
		dateRealFrom.set(Calendar.HOUR_OF_DAY, 0);
		dateRealFrom.set(Calendar.MINUTE, 0);
		dateRealFrom.set(Calendar.SECOND, 0);
		dateRealFrom.getTimeInMillis();
		GregorianCalendar  dateTo = (GregorianCalendar)GregorianCalendar.getInstance();
		dateTo.setTime(dateRealFrom.getTime());
		// dateTo moves to the last day of the month, then to the last day of that day's week.
		int maxdayLastWeek = dateRealFrom.getActualMaximum(Calendar.DAY_OF_MONTH);
		dateTo.set(Calendar.DAY_OF_MONTH, maxdayLastWeek);
		dateTo.getTimeInMillis();

		maxdayLastWeek = dateTo.getActualMaximum(Calendar.DAY_OF_WEEK);
		int firstdayPrevWeek = dateTo.getFirstDayOfWeek();

		// DAY_OF_WEEK's actual maximum is 7, Saturday; adding firstDayOfWeek-1 days gives the
		// week's last day, which is Saturday for weeks starting on Sunday and Sunday for weeks
		// starting on Monday.
		dateTo.set(Calendar.DAY_OF_WEEK, maxdayLastWeek);
		dateTo.getTimeInMillis();
		dateTo.add(Calendar.DAY_OF_YEAR, firstdayPrevWeek-1);
		dateTo.getTimeInMillis();

		int firstdayPrevWeek2 = dateRealFrom.getFirstDayOfWeek();
		int nRealDay = dateRealFrom.get(Calendar.DAY_OF_WEEK) - firstdayPrevWeek2;
		// dateRealFrom moves back to the first day of the week that holds the 1st.
		dateRealFrom.set(Calendar.DAY_OF_WEEK, firstdayPrevWeek2);
		dateRealFrom.getTimeInMillis();

		LinearLayout linear = new LinearLayout(context);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			linear.setOrientation(LinearLayout.VERTICAL);
		}else{
			linear.setOrientation(LinearLayout.HORIZONTAL);
		}
		LinearLayout linearcalendar = new LinearLayout(context);
		linearcalendar.setOrientation(LinearLayout.VERTICAL);

		XoneCalendarGridFixHeader fixheader = new XoneCalendarGridFixHeader(context,this._viewMode,dateRealFrom,1);
		linearcalendar.addView(fixheader,LayoutParams.FILL_PARENT,Utils.convertFromDIPtoPixel(this.getContext(), 18));

		GridView calendarView = new GridView(context);
		calendarView.setOnItemClickListener(this);
		calendarView.setNumColumns(7);
		// Counts the whole days between the two ends, plus one so both ends count. For example, a
		// 31-day month starting on a Wednesday, with weeks starting on Monday, runs from the
		// Monday two days before the 1st to the Sunday two days after the 31st. That is 34 days
		// apart, giving 35 cells, or five weeks.
		int TotalDays = (int) ((dateTo.getTimeInMillis() - dateRealFrom.getTimeInMillis())/(1000*60*60*24));
		TotalDays = TotalDays + 1;
		// Round up to whole weeks
		int nDiv = TotalDays/7;
		if ((nDiv * 7) < TotalDays){
			TotalDays = (nDiv + 1) * 7;
		}
		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl,_listPropData,CALENDAR_PROP_DATEFROM,true,false,true);
		if(!TextUtils.isEmpty(propDateFrom)){
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(DateFormat.format("yyyy-MM-dd 00:00:00",dateRealFrom));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			Calendar dateRealTo = (Calendar)dateRealFrom.clone();
			// The upper bound is midnight after the last cell, 35 days after the start in the
			// example above.
			dateRealTo.add(Calendar.DAY_OF_YEAR, TotalDays);
			dateRealTo.getTime();
			bld.append(DateFormat.format("yyyy-MM-dd 00:00:00",dateRealTo));
			bld.append("'");

			dataColl.getFilter();
			dataColl.setFilter(bld.toString());
			HashMap<Calendar,List<ListCalendarItemsProperties>>listItems = new HashMap<Calendar,List<ListCalendarItemsProperties>>();
			// In portrait the grid gets half the maximum height; in landscape it gets the full
			// height minus 48 dp and 22 dp.
			XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context,
					new XoneCalendarDataThread(context, this._handler,this._maxHeight,this._dataColl,null,this._listPropData,listItems,0,propDateFrom),dataColl,listItems, listProp, this._viewMode, dateFrom.get(Calendar.MONTH),dateRealFrom,this._currentViewDate,TotalDays,
					this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? _maxHeight / 2 : (_maxHeight - Utils.convertFromDIPtoPixel(context,48) - Utils.convertFromDIPtoPixel(context,22)));
			this._currentAdapter = adapterGrid;
			calendarView.setAdapter(adapterGrid);

			// Portrait stacks the grid above the list at half height; landscape gives the grid the
			// left half of the width at full height.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				linearcalendar.addView(calendarView,LayoutParams.WRAP_CONTENT,_maxHeight / 2);
			}else{
				linearcalendar.addView(calendarView,_maxWidth / 2,_maxHeight);
			}
			linear.addView(linearcalendar,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

			// The list reads the same day map the grid's data thread fills and shows up to 31 days
			// and 10 events from dateFrom. Its id lets notifyDataSetChanged find it.
			DayEventsListView listEvents = createDayEvents(context, listItems, dateFrom,31,10);
			listEvents.setOnItemClickListener(this);
			listEvents.setId(R.id.calendardayeventview);

			linear.addView(listEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this._currentDayEvents = listEvents;
		}
		return linear;
	}

	/**
	 * Builds a day-events list with a null data thread argument, so it reads a map filled
	 * elsewhere. Returns null, after printing the stack trace, if construction throws.
	 */
	private DayEventsListView createDayEvents(Context context,Map<Calendar,List<ListCalendarItemsProperties>>listItems,Calendar dateFrom,int maxDays,int maxEvents){
		DayEventsListView view = null;
		try {
			view = new DayEventsListView(context,null,listItems,dateFrom,maxDays,maxEvents);
			view.setBackgroundColor(Color.DKGRAY);
		} catch (Exception e) {
			e.printStackTrace();
			view = null;
		}
		return view;
	}

	/**
	 * Builds a one-day event list: a filter from 00:00:00 to 23:59:59 of dateFrom, and a data
	 * thread filling a new map, with up to 31 days and 30 events. _currentAdapter is cleared, so
	 * notifyDataSetChanged refreshes only the list in this mode.
	 */
	private View createCalendarDayEventsView(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom){
		Calendar dateRealFrom = (Calendar)dateFrom.clone();
		ObjUtils.ZeroCalendarTime(dateRealFrom);

		LinearLayout linear = new LinearLayout(context);
		linear.setOrientation(LinearLayout.VERTICAL);
		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl,_listPropData,CALENDAR_PROP_DATEFROM,true,false,true);
		if(!TextUtils.isEmpty(propDateFrom)){
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(DateFormat.format("yyyy-MM-dd 00:00:00",dateRealFrom));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			bld.append(DateFormat.format("yyyy-MM-dd 23:59:59",dateRealFrom));
			bld.append("'");

			dataColl.setFilter(bld.toString());
			HashMap<Calendar,List<ListCalendarItemsProperties>>listItems = new HashMap<Calendar,List<ListCalendarItemsProperties>>();
			DayEventsListView listEvents = new DayEventsListView(context,
					new XoneCalendarDataThread(context, this._handler,this._maxHeight,this._dataColl,null,this._listPropData,listItems,0,propDateFrom),listItems,dateFrom,31,30);
			listEvents.setBackgroundColor(Color.DKGRAY);
			listEvents.setOnItemClickListener(this);
			listEvents.setId(R.id.calendardayeventview);
			linear.addView(listEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this._currentDayEvents = listEvents;
			this._currentAdapter = null;
		}
		return linear;
	}

	/**
	 * Stores the inputs, finds the record collection and builds the first view. When dataColl is
	 * null, the sub-collection named by the field's contents property is used; when that gives no
	 * collection, nothing is built. Any exception is printed and can leave the view partly built.
	 */
	public XoneCalendarView(Context context,IXoneCommonUI parentEdit,View parent,Handler handler, final XoneDataObject objItem, String propName,
			Boolean bEnable,int viewMode,Calendar startDate,XoneDataCollection dataColl,int nMaxWidth,int nMaxHeight){
		super(context);
		try{
			this._maxWidth = nMaxWidth;
			this._maxHeight = nMaxHeight;
			
			_viewMode = viewMode;
			_handler = handler;
			_parentEdit = parentEdit;
			_context = context;
			this._propName = propName;
			this._objItem = objItem;
			this._enable = bEnable;
			this._parent = parent;
			this._allisvisible = false;
			_firstTime = true;
			setOrientation(LinearLayout.VERTICAL);
			this._contentsName = this.getContentName(objItem,propName);
			this._macros = this.createMacrosArray(objItem,propName);
			if (_listPropData == null){
				_listPropData = new ArrayList<PropData>();
			}else{
				_listPropData.clear();
			}
			if (dataColl == null){
				_dataColl = _objItem.Contents(_contentsName);
			}else{
				_dataColl = dataColl;
			}
			if(_dataColl!=null){
				String editMask = _dataColl.CollPropertyValue("editmask");
				try{
					if (StringUtils.IsEmptyString(editMask)) {
						_CollMask = 255;
					} else {
						_CollMask = Integer.valueOf(editMask);
					}
				}catch(NumberFormatException eNF){}

				// Column count from the gallery-columns style property, 3 by default.
				String gallery_columns = XoneCSS.getPropertyWithPrefix(_objItem, propName, "gallery-columns","");
				_numColumns = XoneCSS.getIntegerValueFromMultiplesValues(gallery_columns, "3");

				// Property descriptions from the collection's list nodes; they are passed to every
				// adapter and data thread built later.
				_listPropData = CollectionViewUtils.getListNodes(_dataColl, 4);
				// -1 when the collection has no selected-item node; otherwise 0, unless
				// show-selected-item is set to false, since it defaults to true.
				_selectedItem = XoneContentBase.getSelectedItemNode(_dataColl) == null ?
						-1 : StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-selected-item"), true) ?
								0 : -1;
				setOnLongClickListener(this);
				// The start date is cloned and its time set to zero, so the caller's Calendar is
				// not changed.
				Calendar dateFrom = (Calendar)startDate.clone();
				ObjUtils.ZeroCalendarTime(dateFrom);
				this._currentViewDate = dateFrom;
				createCalendarView(context, _dataColl, _listPropData, dateFrom, _viewMode);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes the title for viewMode into whichever header text view is in use. Week mode gives
	 * "Week N (month year)", or "(month year - month year)" when the seven days reach into the
	 * next month; N comes from dateFrom, and the range from the first day of its week.
	 */
	private void RefreshHeader(Context context,Calendar dateFrom,int viewMode){
		TextView txt;
		if (this._headerExtended == true){
			txt = (TextView)_header.findViewById(R.id.calendarheadertext2);
		}else{
			txt = (TextView)_header.findViewById(R.id.calendarheadertext);
		}
		if (txt!=null){
			switch(viewMode){
			case CALENDAR_MONTH_VIEW:
				txt.setText(DateUtils.formatDateTime(context,dateFrom.getTimeInMillis(),DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				break;
			case CALENDAR_DAY_VIEW:
				txt.setText(DateUtils.formatDateTime(context,dateFrom.getTimeInMillis(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
				break;
			case CALENDAR_WEEK_VIEW:
				Calendar dateRealFrom = (Calendar)dateFrom.clone();
				int firstdayPrevWeek = dateRealFrom.getFirstDayOfWeek();
				dateRealFrom.set(Calendar.DAY_OF_WEEK, firstdayPrevWeek);
				dateRealFrom.getTimeInMillis();
				StringBuilder bld = new StringBuilder();
				bld.append(this.getContext().getString(R.string.week));
				bld.append(" ");
				bld.append(String.valueOf(dateFrom.get(Calendar.WEEK_OF_YEAR)));
				bld.append(" ");
				bld.append("(");
				bld.append(DateUtils.formatDateTime(context,dateRealFrom.getTimeInMillis(),DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				Calendar dateto = (Calendar)dateRealFrom.clone();
				dateto.add(Calendar.DAY_OF_YEAR,6);
				dateto.getTimeInMillis();
				if (dateRealFrom.get(Calendar.MONTH) != dateto.get(Calendar.MONTH)){
					bld.append(" - ");
					bld.append(DateUtils.formatDateTime(context,dateto.getTimeInMillis(),DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
				}
				bld.append(")");
				txt.setText(bld.toString());
				break;
			case CALENDAR_DAYSEVENTS_VIEW:
				txt.setText(DateUtils.formatDateTime(context,dateFrom.getTimeInMillis(),DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
				break;
			}
		}
	}

	/**
	 * Adds a 48 dp square button for each child of the coll-actions node, each inserted at the
	 * same index, so later actions end up before earlier ones. The icon is loaded from
	 * icons/<icon> under the app path, with the add-event drawable as fallback. The tag holds the
	 * action name, and the id i+100 sends clicks to executeCollAction.
	 */
	private void createCollActions(Context context,LinearLayout header,int index,XoneDataCollection coll){
		if (coll == null || header == null) return;
		XmlNode collaction = coll.getProperties().SelectSingleNode("coll-actions");
		if (collaction != null){
			XmlNodeList actions = collaction.getChildNodes();
			if (actions != null && actions.count() != 0){
				for (int i = 0;i < actions.count();i++){
					XmlNode nd = actions.get(i);
					String name = nd.getAttrValue("name");
					String icon = nd.getAttrValue("icon");
					nd.getAttrValue("caption");
					ImageButton img = new ImageButton(context);
					LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(Utils.convertFromDIPtoPixel(context, 48),Utils.convertFromDIPtoPixel(context, 48));
					ly.setMargins(Utils.convertFromDIPtoPixel(context, 5),0, 0, 0);
					header.addView(img,index,ly);
					if(TextUtils.isEmpty(icon)==true){
						img.setBackgroundResource(R.drawable.add_event_48);
					}else{
						img.setBackgroundDrawable(DrawUtils.loadExternalResFile(context, coll.getOwnerApp().getAppPath(), "icons/"+icon,R.drawable.add_event_48));						
					}
					img.setId(i+100);
					img.setTag(name);
					img.setOnClickListener(this);
				}
			}
		}
	}

	/**
	 * Reuses a header found by id or inflates a new one, then wires prev, next, new and the two
	 * mode buttons to onClick, each tagged with dateFrom.
	 */
	private void createHeader(Context context,int month,Calendar dateFrom,int viewMode){
		this._header = (LinearLayout)findViewById(R.id.calendarheader);
		if (this._header == null){
			this._header = new LinearLayout(context);
			this._header.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(_header, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.calendarviewheader, _header, true);
		}

		ImageButton bt = (ImageButton)_header.findViewById(R.id.calendarprev);
		if (bt!=null){
			bt.setTag(dateFrom);
			bt.setOnClickListener(this);
		}

		ImageButton bt1 = (ImageButton)_header.findViewById(R.id.calendarnext);
		if (bt1!=null){
			bt1.setTag(dateFrom);
			bt1.setOnClickListener(this);
		}

		ImageButton bt2 = (ImageButton)_header.findViewById(R.id.calendarnew);
		if (bt2!=null){
			LinearLayout line1 = (LinearLayout)_header.findViewById(R.id.calendarviewheaderline1);
			// Action buttons go right after the new-item button on the header's first line.
			createCollActions(context, line1, line1.indexOfChild(bt2) + 1 , this._dataColl);
			bt2.setTag(dateFrom);
			bt2.setOnClickListener(this);
		}

		ImageButton bt3 = (ImageButton)_header.findViewById(R.id.calendarsel1);
		if (bt3!=null){
			// Each mode button shows the mode it switches to: in day view sel1 shows week,
			// otherwise day.
			if (this._viewMode == CALENDAR_DAY_VIEW){
				bt3.setBackgroundResource(R.drawable.calendar_selection_week_48);
			}else{
				bt3.setBackgroundResource(R.drawable.calendar_selection_day_48);
			}
			bt3.setTag(dateFrom);
			bt3.setOnClickListener(this);
		}

		bt3 = (ImageButton)_header.findViewById(R.id.calendarsel2);
		if (bt3!=null){
			// sel2 shows week while in month view, otherwise month.
			if (this._viewMode == CALENDAR_MONTH_VIEW){
				bt3.setBackgroundResource(R.drawable.calendar_selection_week_48);
			}else{
				bt3.setBackgroundResource(R.drawable.calendar_selection_month_48);
			}
			bt3.setTag(dateFrom);
			bt3.setOnClickListener(this);
		}

		// Narrow screens show the title on a second line
		this._headerExtended = false;
		if(this._maxWidth<=600){
			this._headerExtended = true;
		}
		if (this._headerExtended){
			LinearLayout line2 = (LinearLayout)_header.findViewById(R.id.calendarviewheaderline2);
			line2.setVisibility(View.VISIBLE);
			TextView txt = (TextView)_header.findViewById(R.id.calendarheadertext);
			// The first-line title is cleared so the date appears only on the second line.
			txt.setText(null);
		}else{
			LinearLayout line2 = (LinearLayout)_header.findViewById(R.id.calendarviewheaderline2);
			line2.setVisibility(View.GONE);			
		}

		this.RefreshHeader(context, dateFrom, viewMode);
	}

	/**
	 * Calls the builder for viewMode, then turns off the curl effect. viewMode must be one of the
	 * four constants, since only those branches assign _calendarViewAnimator.
	 */
	private void createCalendarView(Context context,XoneDataCollection dataColl,List<PropData> listProp,Calendar dateFrom,int viewMode){
		switch(viewMode){
		case CALENDAR_MONTH_VIEW:
			this.createCalendarViewMonth(context, dataColl, listProp, dateFrom);
			break;
		case CALENDAR_DAY_VIEW:
			this.createCalendarViewDay(context, dataColl, listProp, dateFrom);
			break;
		case CALENDAR_WEEK_VIEW:
			this.createCalendarViewWeek(context, dataColl, listProp, dateFrom);
			break;
		case CALENDAR_DAYSEVENTS_VIEW:
			this.createCalendarViewDayEvents(context, dataColl, listProp, dateFrom);
			break;
		}
		_calendarViewAnimator.setEnabledCurl(false);
	}

	/**
	 * Handles header clicks. Prev and next clone the start date tagged on the visible page, step
	 * it by one month, day or week, append a page for the new date and update the title. Prev then
	 * shows the last page directly, while next calls showNext. Each step adds a page instead of
	 * replacing one.
	 */
	@Override
	public void onClick(View v) {
		CurlViewAnimator vContent = (CurlViewAnimator)this.findViewById(R.id.calendarviewport);
		// Action buttons have ids i+100 from createCollActions; generated resource ids such as
		// R.id.calendarprev are far larger, so they go on to the branches below.
		if ((v.getId() > 0) && (v.getId()<1000)){
			executeCollAction(v);
		}else if (v.getId()==R.id.calendarprev){
			Calendar dateFrom = (Calendar)((Calendar)vContent.getCurrentView().getTag()).clone();
			if (_viewMode == CALENDAR_MONTH_VIEW){
				dateFrom.add(Calendar.MONTH, -1);
				dateFrom.getTimeInMillis();
				addOneMonthToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
			}else if(_viewMode == CALENDAR_DAY_VIEW) {
				dateFrom.add(Calendar.DAY_OF_YEAR, -1);
				dateFrom.getTimeInMillis();
				addOneDayToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
			}else if(_viewMode==CALENDAR_DAYSEVENTS_VIEW) {
				dateFrom.add(Calendar.DAY_OF_YEAR, -1);
				dateFrom.getTimeInMillis();
				addOneDayEventsToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
			}else if(_viewMode == CALENDAR_WEEK_VIEW) {
				dateFrom.add(Calendar.WEEK_OF_YEAR, -1);
				dateFrom.getTimeInMillis();
				addOneWeekToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
			}else{
				return;
			}
			this.RefreshHeader(this.getContext(), dateFrom, _viewMode);
			// The new page is the last child, so it is shown by index.
			vContent.setDisplayedChild(vContent.getPageCount() - 1);
		}else if (v.getId()==R.id.calendarnext){
			Calendar dateFrom = (Calendar)((Calendar)vContent.getCurrentView().getTag()).clone();
			switch (_viewMode){
			case CALENDAR_MONTH_VIEW:
				dateFrom.add(Calendar.MONTH, 1);
				dateFrom.getTimeInMillis();
				addOneMonthToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
				break;
			case CALENDAR_DAY_VIEW:
				dateFrom.add(Calendar.DAY_OF_YEAR, 1);
				dateFrom.getTimeInMillis();
				addOneDayToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
				break;
			case CALENDAR_WEEK_VIEW:
				dateFrom.add(Calendar.WEEK_OF_YEAR, 1);
				dateFrom.getTimeInMillis();
				addOneWeekToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
				break;
			case CALENDAR_DAYSEVENTS_VIEW:
				dateFrom.add(Calendar.DAY_OF_YEAR, 1);
				dateFrom.getTimeInMillis();
				addOneDayEventsToViewAnimator(this.getContext(), this._dataColl, this._listPropData, dateFrom);
				break;
			default:
				return;
			}
			this.RefreshHeader(this.getContext(), dateFrom, _viewMode);
			vContent.showNext();
		}else if (v.getId()==R.id.calendarnew){
			editItem(null, false);
		}else if (v.getId()==R.id.calendarsel1){
			if (_viewMode == CALENDAR_DAY_VIEW){
				_viewMode = CALENDAR_WEEK_VIEW;
			}else{
				_viewMode = CALENDAR_DAY_VIEW;
			}
			RefreshData(this.getContext(), this._currentViewDate);
		}else if (v.getId()==R.id.calendarsel2){
			if (_viewMode == CALENDAR_MONTH_VIEW){
				_viewMode = CALENDAR_WEEK_VIEW;
			}else{
				_viewMode = CALENDAR_MONTH_VIEW;
			}
			RefreshData(this.getContext(), this._currentViewDate);
		}
	}

	/**
	 * Runs the named coll-action once no script is running, checking every 50 ms. If PopValue then
	 * gives an object, the parent opens it for editing. On an error a message is shown, unless the
	 * app's error number is -8100.
	 */
	private void executeCollAction(View v){
		String name = (String)v.getTag();
		if (TextUtils.isEmpty(name) || this._dataColl == null) return;
		XmlNode collaction = this._dataColl.getProperties().SelectSingleNode("coll-actions");
		if (collaction != null){
			XmlNode action = collaction.SelectSingleNode("action","name",name);
			if (action != null){
				try{
					// Wait until no script is running
					while(this._dataColl.getOwnerApp().IsScriptExecute()){
						try{
							Thread.sleep(50);
						}catch(Exception e){}
						Thread.yield();
					}
					this._dataColl.ExecuteAction(name);
					XoneDataObject objFireEvent = (XoneDataObject)this._dataColl.getOwnerApp().PopValue();
					if (objFireEvent!=null)this._parentEdit.editCustomObject(objFireEvent);
				}catch(Exception e){
					if ((this._dataColl == null || this._dataColl.getOwnerApp().getError() == null || this._dataColl.getOwnerApp().getError().getNumber() != -8100))
						ErrorsJobs.ErrorMessage(_handler, 0, "Error",e.getMessage());
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
	}

	/**
	 * Returns false so the long press is not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	private void createCurlEffect(CurlView curlView){
	}

	/**
	 * Opens the edit screen as an activity for result with request code 503: a new object when sID
	 * is empty, otherwise the object with that ID. _parentEdit must be an Activity; a failure
	 * shows an error message. The flag blocks nested calls while the intent is built.
	 */
	private void editItem(String sID,Boolean locked){
		if(this._isEditOneObject)return;
		try{
			_isEditOneObject = true;
			Intent intent = new Intent();
			intent.setClassName("com.pelvera.android.framework", "com.pelvera.android.framework.EditView");
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra("collname",this._dataColl.getName());
			if (TextUtils.isEmpty(sID)){
				intent.putExtra("newobject", true);
			}else{
				intent.putExtra("ID", sID);
			}
			intent.putExtra("locked", locked);
			((Activity)_parentEdit).startActivityForResult(intent,503);
		}catch(Exception e){
			_isEditOneObject = false;
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
		finally{
			_isEditOneObject = false;
		}
	}

	/**
	 * Opens event number nEventSelected for selDate from the current adapter's day map; a missing
	 * day or an index out of range does nothing. It needs a grid adapter and is called only from
	 * the day and week views.
	 */
	private void showEvent(Calendar selDate,int nEventSelected){
		Map<Calendar,List<ListCalendarItemsProperties>> listItems = this._currentAdapter.getListItems();
		List<ListCalendarItemsProperties> items = listItems.get(selDate);
		if (items != null && nEventSelected >= 0 && items.size() > nEventSelected){
			ListCalendarItemsProperties item = items.get(nEventSelected);
			if (item != null)
				this.editItem(item.getsID(),false);
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof XoneCalendarCellView){
			Calendar tag = (Calendar)view.getTag();
			if(tag!=null){
				if (view instanceof XoneCalendarCellView)this._currentAdapter.setSelectedItem(_currentViewDate);
				this._currentViewDate = ((XoneCalendarCellView)view).getDate();
				_dataColl.setVariables("DATECALENDAR", this._currentViewDate);
				_dataColl.setVariables("TIMECALENDAR", ((XoneCalendarCellView)view).getSelectedHour());
				int nEventSelected = ((XoneCalendarCellView)view).getSelectedEvent();
				switch(this._viewMode){
				case CALENDAR_MONTH_VIEW:
					// default-day-view equal to "day" picks the hour grid; any other value, or
					// none, picks the event list.
					if (TextUtils.equals("day", this._dataColl.CollPropertyValue("default-day-view")) == true)
						this._viewMode = CALENDAR_DAY_VIEW;
					else
						this._viewMode = CALENDAR_DAYSEVENTS_VIEW;
					RefreshData(this.getContext(), this._currentViewDate);
					break;
				case CALENDAR_DAY_VIEW:
					if (nEventSelected >=0)
						showEvent(tag, nEventSelected);
					else{
						editItem(null, false);
					}
					break;
				case CALENDAR_WEEK_VIEW:
					// A click on an event opens it; a click on the day switches to the day view
					if (nEventSelected >=0)
						showEvent(tag, nEventSelected);
					else{
						this._viewMode = CALENDAR_DAY_VIEW;
						RefreshData(this.getContext(), this._currentViewDate);
					}
					break;
				}
				// Redraws the grid so the new selection shows; skipped when the rebuild left no
				// adapter.
				if (this._currentAdapter != null) this._currentAdapter.notifyDataSetChanged();
			}
		}else{
			onItemClickDayEvents(view);
		}
	}

	/**
	 * Day-events rows carry the record ID as a String tag; rows with any other tag are ignored.
	 */
	private void onItemClickDayEvents(View view){
		Object id = view.getTag();
		if (id != null && id instanceof String) 
			editItem((String)id, false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view,int scrollState) {
	}

	/**
	 * Keeps the hour column and the grid aligned: scrolling one scrolls the other to the negated
	 * top of the child at firstVisibleItem.
	 */
	@Override
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {
		if (view instanceof XoneCalendarFixColumn){
			if (_currentCalendarView != null && view.getChildCount() > 0){
				View convertView = view.getChildAt(firstVisibleItem);
				int nt = convertView.getTop();
				_currentCalendarView.scrollTo(convertView.getScrollX(),-nt);
			}
		}else if (view instanceof XoneCalendarGridView){
			if ( (_fixColumn != null) && (view.getChildCount() > 0)){
				View convertView = view.getChildAt(firstVisibleItem);
				int nt = convertView.getTop();
				_fixColumn.scrollTo(convertView.getScrollX(),-nt);
			}
		}
	}

	public Calendar getCurrentViewDate(){
		return _currentViewDate;
	}

	/**
	 * Only stores the mode; call Refresh to rebuild with it.
	 */
	public void setViewMode(int _viewMode) {
		this._viewMode = _viewMode;
	}

	public int getViewMode() {
		return _viewMode;
	}

}
