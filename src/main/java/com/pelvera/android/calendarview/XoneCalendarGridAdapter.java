/*
 * Supplies the calendar grid with one cell view per day, starting at the from-date, for the given
 * total number of days. Each cell receives the shared items map keyed by day, its own date, a flag
 * for whether it is the selected day, the view mode, month, fixed colour strings, the week count
 * and the maximum height. Recycled cells are refreshed with the same arguments rather than
 * rebuilt. Constructing the adapter zeroes the time of the selected date and starts the supplied
 * data thread as a side effect. A null items map makes every cell null, and any exception while
 * building a cell does the same.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.properties.PropData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.utils.ObjUtils;

public class XoneCalendarGridAdapter extends BaseAdapter {
	/**
	 * Day-keyed item lists shared with every cell; while this is null, getView returns null for
	 * all positions.
	 */
	private HashMap<Calendar, List<ListCalendarItemsProperties> > _listItems;
	private int _TotalDays;
	private int _Month;
	private Context _context;
	private Calendar _dateFrom;
	private Calendar _selectedDate;
	private int _maxHeight;
	private XoneCalendarDataThread _ThreadItems;
	private XoneDataCollection _dataColl;
	private List<PropData> _listPropData;
	private int _viewMode;
	
	public XoneCalendarGridAdapter(Context context,
			XoneCalendarDataThread threadItems,
			XoneDataCollection dataColl,
			HashMap<Calendar,List<ListCalendarItemsProperties>> listItems,
			List<PropData> listPropData,
			int viewMode,
			int nMonth,
			Calendar dateFrom,
			Calendar selectedDate,
			int TotalDays,
			int nMaxHeight) {


		_ThreadItems=threadItems;
		_listItems=listItems;
		_listPropData=listPropData;
		_context=context;
		_dataColl=dataColl;
		_dateFrom=dateFrom;
		_selectedDate=selectedDate;
		// The selected date's time is zeroed in place on the caller's object, so that the day
		// comparison in createView against the zeroed cell date matches on the day alone.
		ObjUtils.ZeroCalendarTime(_selectedDate);	
		_Month=nMonth;				//points to the actual month
		_TotalDays=TotalDays;
		_maxHeight=nMaxHeight;
		_viewMode=viewMode;
		// The data thread is started during construction, so the adapter must be created after the
		// thread is fully set up.
		_ThreadItems.start();		//start the thread


	}
	@Override
	public int getCount() {
		// One grid cell per day, for example 42 for a six-week month view.
		return _TotalDays;
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(_listItems!=null)
		{
			return createView(position,convertView,parent);
		}
		else
			return null;
	}
	private View createView(int position,View convertView,ViewGroup parent)
	{
		View cellView;
		try
		{
			// Positions past the day count get an empty LinearLayout instead of a day cell.
			if(position>=_TotalDays)
				cellView=new LinearLayout(_context);
			else
			{

				// Whole weeks in the range: 42 days give 6 and 35 give 5. A range shorter than 7
				// days gives 0, which is raised to 1.
				int nWeeks=_TotalDays/7;
				if(nWeeks<=0)
					nWeeks=1;
				// The from-date is cloned so it is not shifted. With a from-date of March 1,
				// position 9 yields March 10, rolling into the next month or year as needed.
				Calendar cal=(Calendar)_dateFrom.clone();
				cal.add(Calendar.DAY_OF_YEAR,position);
				ObjUtils.ZeroCalendarTime(cal);
				

				
				if(convertView==null)
				{
					// The selected flag is true only when the zeroed cell date equals the selected
					// date exactly.
					cellView=new XoneCalendarCellView(_context,_listItems,cal,_selectedDate.compareTo(cal)==0,_viewMode,_Month,"#FFFFFF", "#483D8B,#6A5ACD",nWeeks,_maxHeight, XoneCalendarView.MAX_ROW_UNITHEIGHT);
					((XoneCalendarCellView)cellView).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,AbsListView.LayoutParams.FILL_PARENT));
				}
				else
				{
					
					// Reuse assumes every convertView is a XoneCalendarCellView. A view of another
					// type throws ClassCastException, which is caught and produces null.
					cellView=(XoneCalendarCellView)convertView;
					((XoneCalendarCellView)cellView).Refresh(_context,_listItems,cal,_selectedDate.compareTo(cal)==0,_viewMode,_Month,"#FFFFFF", "#483D8B,#6A5ACD",nWeeks,_maxHeight, XoneCalendarView.MAX_ROW_UNITHEIGHT);
				}
			}	
		}
		catch(Exception exception)
		{
			// Any failure while building or refreshing a cell gives a null view.
			cellView=null;
		}
		return cellView;
	}


	public void setSelectedItem(Calendar selectedDate) {
		// Unlike the constructor, this stores the date as given. A date that still carries a time
		// of day will not match any zeroed cell date.
		this._selectedDate = selectedDate;
	}
	/**
	 * 
	 * @return The Selected Date in the Calendar Grid
	 */
	public Calendar getSelectedItem() {
		return _selectedDate;
	}



	/**
	 * Assigns the maximum height
	 * in the Calendar Cell Row
	 */
	public void setMaxHeight(int _maxHeight) {
		this._maxHeight = _maxHeight;
	}
	/**
	 * 
	 * @return The Maximum height
	 * 			in the Calendar Cell Row
	 */
	public int getMaxHeight() {
		return _maxHeight;
	}	
	/**
	 * 
	 * @param _listItems HashMap<Calendar,List<ListCalendarItemsProperties>>
	 * Assigns a list of items for the Calendar 
	 */
	public void setListItems(HashMap<Calendar,List<ListCalendarItemsProperties>> _listItems) {
		// The new map reaches cells only as they are next built or refreshed; no change
		// notification is sent.
		this._listItems = _listItems;
	}

	/**
	 * 
	 * @return  HashMap<Calendar,List<ListCalendarItemsProperties>>
	 * List of items for the calendar
	 */
	public HashMap<Calendar,List<ListCalendarItemsProperties>> getListItems() {
		return _listItems;
	}

	/**
	 * Assigns the Thread with the items
	 * for the calendar
	 */
	public void setThreadItems(XoneCalendarDataThread _ThreadItems) {
		// Only replaces the reference; the new thread is not started here.
		this._ThreadItems = _ThreadItems;
	}
	/**
	 * @return The Thread with the items
	 */
	public XoneCalendarDataThread getThreadItems() {
		return _ThreadItems;
	}

}
