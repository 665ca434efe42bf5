/*
 * Shows a scrolling list of calendar events for a run of days, capped at a number of events.
 * fillDayEvents walks day by day from a start date, records each day that has entries in the
 * shared map into _calendars and adds their events to _nElements. The inner adapter reports that
 * count as its row total. For each row position it walks _calendars again to find the matching
 * event and fills the row from it.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;

public class DayEventsListView extends ListView {
	/**
	 * Calendar keys match only equal Calendar values, so the probe date in fillDayEvents goes
	 * through the same ObjUtils.ZeroCalendarTime call the items apply to their own dates.
	 */
	private Map <Calendar, List<ListCalendarItemsProperties>> _listItems;
	private XoneCalendarDataThread _datathread;
	private DayEventsAdapter _adapter;
	private Calendar _dateFrom;
	private int _nElements;
	private int _maxEvents;
	private int _maxDays;

	/**
	 * Days that had entries in the last fill, in ascending order; getCalendarItem walks them to
	 * turn list positions into events.
	 */
	private List<Calendar> _calendars = null;

	public DayEventsAdapter getlistAdapter() {
		return _adapter;
	}
	
	/**
	 * The adapter is set before the optional data thread starts, and the list shows no rows until
	 * fillDayEvents runs, since _nElements starts at 0.
	 */
	public DayEventsListView(Context context, XoneCalendarDataThread thread, Map <Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int maxDays, int nEvents) {
		super(context);
		
		_datathread = thread;
		_listItems = listItems;
		_dateFrom = dateFrom;
		_adapter = new DayEventsAdapter();
		_maxEvents = nEvents;
		_calendars = new ArrayList<Calendar>();
		_maxDays = maxDays;
		super.setAdapter(_adapter);
		if (_datathread != null)
		    _datathread.start();
	}
	
	public void fillDayEvents() {
		fillDayEvents(_listItems, _dateFrom, _maxDays);
	}

	public void fillDayEvents(Calendar dateFrom) {
		_dateFrom = (Calendar) dateFrom.clone();
		fillDayEvents(_listItems, _dateFrom, _maxDays);
	}
	
	/**
	 * A null or empty map returns at once and keeps the previous days and count. Otherwise the map
	 * replaces the shared one, so the no-argument overload reuses it later. Exceptions are printed
	 * and the fill keeps whatever was counted.
	 */
	public void fillDayEvents(Map <Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int maxDays) {
		if ((listItems == null) || (listItems.size() == 0))
			return;
		
		try {
			_listItems = listItems;
			_calendars.clear();
			Calendar realDateFrom = (Calendar) dateFrom.clone();
			
			ObjUtils.ZeroCalendarTime(realDateFrom);			
			_nElements = 0;
			int nday = 0;
			
			// The cap is checked only between days, so one busy day can overshoot it. Example: a
			// cap of 5 over 7 days, with 3 events on day 0 and 4 on day 2, counts 7. The clamp
			// below trims that to 5, which shows day 0's three events and the first two of day 2.
			while (((_nElements < _maxEvents) && (nday < maxDays))) {
				if (listItems.containsKey(realDateFrom)) {
					_calendars.add((Calendar) realDateFrom.clone());
					_nElements += listItems.get(realDateFrom).size();
				}
				realDateFrom.add(Calendar.DAY_OF_YEAR, 1);
				realDateFrom.getTime();
				nday++;
			}
			_nElements = Math.min(_nElements, _maxEvents);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public class DayEventsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _nElements;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// Maps a flat list position onto the events of the collected days, in order
		private ListCalendarItemsProperties getCalendarItem(Map <Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int position) {
			ListCalendarItemsProperties objItem = null;
			if ((listItems == null) || (listItems.size() == 0))
				return null;
			
			try {
				int nRealPos = 0;	
				
				for(int ican = 0; ican < _calendars.size(); ican++) {
					if(listItems.containsKey(_calendars.get(ican))) {
						List<ListCalendarItemsProperties> listAppoint = listItems.get(_calendars.get(ican));
						// Example: days holding 3 and 4 events at position 4. The first day covers
						// 0 to 2, so nRealPos becomes 3, and 4 < 7 picks index 1 of the second
						// day. A position past all days returns null.
						if (position < (nRealPos + listAppoint.size())) {
							objItem = listAppoint.get(position - nRealPos);							
							break;
						}
						nRealPos+= listAppoint.size();
					}
				}	
			} catch (Exception ex) {
				ex.printStackTrace();
				objItem = null;
			}

			return objItem;
		}		
		
		private View createView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflate(getContext(), R.layout.dayevent, null);
			}
			
			LinearLayout linear = (LinearLayout) convertView;
			ListCalendarItemsProperties objItem = getCalendarItem(_listItems, _dateFrom, position);
			if (objItem != null) {
				linear.setTag(objItem.getID());
	
				TextView txt = (TextView)linear.findViewById(R.id.dayeventtitle);	
				txt.setText(DateUtils.formatDateTime(getContext(), objItem.getDateFrom().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
				
				txt = (TextView)linear.findViewById(R.id.dayeventtimefrom);	
				txt.setText(objItem.getTimeFrom());
				
				txt = (TextView)linear.findViewById(R.id.dayeventtimeto);	
				txt.setText(objItem.getTimeTo());
				
				txt = (TextView)linear.findViewById(R.id.dayeventsubject);	
				txt.setText(objItem.getSubject());
				
				txt = (TextView)linear.findViewById(R.id.dayeventplace);				
				
				// Place wins. Without it the tooltip is shown, and with neither the field is set
				// to empty text, which also clears a recycled row.
				if (TextUtils.isEmpty(objItem.getPlace())) {
					if (TextUtils.isEmpty(objItem.getTooltip()))
						txt.setText("");
					else
						txt.setText(objItem.getTooltip());
				}
				else
					txt.setText(objItem.getPlace());
				
				try {				
					// One parsed color fills the row flatly, and several become a top-to-bottom
					// gradient. An empty color string or a parse failure falls back to the fixed
					// light background.
					if (!TextUtils.isEmpty(objItem.getColorView())) {
						int colors[] = UtilsColors.getintColors(objItem.getColorView());
						if (colors.length == 1) {
							linear.setBackgroundColor(colors[0]);
						} else {
							GradientDrawable dr = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM, colors);
							dr.setCornerRadii(new float[] {
									0,
									0,
									0,
									0,
									0,
									0,
									0,
									4
									});
							dr.setCornerRadius(0);
							dr.setShape(GradientDrawable.RECTANGLE);
							dr.setStroke(0, Color.WHITE);
							linear.setBackgroundDrawable(dr);
						}
					} else
						linear.setBackgroundColor(Color.parseColor("#F2F5A9"));
					
				} catch (Exception ex) {
					ex.printStackTrace();
					linear.setBackgroundColor(Color.parseColor("#F2F5A9"));
				}
			}
			
			return convertView;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}	
	}
}
