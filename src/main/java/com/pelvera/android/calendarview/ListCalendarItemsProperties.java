/*
 * Holds one calendar event read from a data object: start and end days, time strings, duration,
 * text fields and an all-day flag. The second constructor looks up which fields to read in a map
 * of role names such as datefrom, timefrom and subject, and reads them from the object. It then
 * derives the start minute and duration from the times. Text getters return an empty string for
 * absent values, while dates and time strings stay null when their role is not mapped.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class ListCalendarItemsProperties extends ListItemProperties {
	private Calendar _dateFrom;
	private Calendar _dateTo;
	
	private String _timeFrom;
	private String _timeTo;
	
	private String _tooltip;
	private String _subject;
	private String _place;
	private String _description;
	
	/**
	 * Length in minutes: the duration field, 1440 for all-day events, or end minus start when only
	 * the times are given.
	 */
	private int _duration;
	/**
	 * Minutes after midnight; 09:30 gives 570.
	 */
	private int _minuteStart;
	private boolean _allDay;
	
	public ListCalendarItemsProperties(Context context, XoneDataCollection colData, List<PropData> listPropData, int mask) {
		super(context, colData, listPropData, mask, false);
		_dateFrom = null;
		_dateTo = null;
		_timeFrom = null;
		_timeTo = null;
		_tooltip = null;
		_subject = null;
		_place = null;
		_description = null;
		_duration = 0;		
		_minuteStart = 0;
		_allDay = false;
	}	
	
	/**
	 * Any exception, including a null map or a missing field, is printed and leaves the remaining
	 * fields at the defaults set above.
	 */
	public ListCalendarItemsProperties(Context context, int nMaxHeight, XoneDataObject objItem, List<PropData> listPropData, Map <String, String> listCalendarProperties, int mask) {
		super(context, nMaxHeight, objItem, listPropData, mask, false);
		
		_dateFrom = null;
		_dateTo = null;
		_timeFrom = null;
		_timeTo = null;
		_tooltip = null;
		_subject = null;
		_place = null;
		_description = null;
		_duration = 0;
		_minuteStart = 0;
		_allDay = false;
		
		try {
			// Date, time, duration and all-day roles may list several field names split by ';',
			// and only the first is read. Tooltip, subject, place and description keep the whole
			// list for concatenation.
			String spropDatefrom = getOneFromMultipleValues(listCalendarProperties.get("datefrom"));
			String spropDateto = getOneFromMultipleValues(listCalendarProperties.get("dateto"));
			String spropTimefrom = getOneFromMultipleValues(listCalendarProperties.get("timefrom"));
			String spropTimeto = getOneFromMultipleValues(listCalendarProperties.get("timeto"));
			String spropDuration = getOneFromMultipleValues(listCalendarProperties.get("duration"));
			String spropTooltip =  listCalendarProperties.get("calendar-tooltip");
			String spropAllDay = getOneFromMultipleValues(listCalendarProperties.get("allday"));
			String spropSubject =  listCalendarProperties.get("subject");
			String spropPlace =  listCalendarProperties.get("calendar-place");
			String spropDescription =  listCalendarProperties.get("calendar-description");
			
			if (!TextUtils.isEmpty(spropDatefrom)) {
				// Both dates pass through ObjUtils.ZeroCalendarTime, the same call
				// DayEventsListView applies to the dates it looks up in its map.
				_dateFrom = ObjUtils.SafeToDateFromInstance(objItem.get(spropDatefrom));
				ObjUtils.ZeroCalendarTime(_dateFrom);
			}
			
			if (!TextUtils.isEmpty(spropDateto)) {
				_dateTo = ObjUtils.SafeToDateFromInstance(objItem.get(spropDateto));
				ObjUtils.ZeroCalendarTime(_dateTo);
			}
			
			if (!TextUtils.isEmpty(spropTimefrom))
				_timeFrom = objItem.GetRawStringField(spropTimefrom);
			if (!TextUtils.isEmpty(spropTimeto))
				_timeTo = objItem.GetRawStringField(spropTimeto);
			if (!TextUtils.isEmpty(spropDuration))
				_duration = objItem.GetRawNumberField(spropDuration);
			if (!TextUtils.isEmpty(spropTooltip))
				_tooltip = concatMultipleValues(objItem, spropTooltip, ";", " - ");
			if (!TextUtils.isEmpty(spropSubject))
				_subject = concatMultipleValues(objItem, spropSubject, ";", " - ");
			if (!TextUtils.isEmpty(spropPlace))
				_place = concatMultipleValues(objItem, spropPlace, ";", "\n");
			if (!TextUtils.isEmpty(spropDescription))
				_description = concatMultipleValues(objItem, spropDescription, ";", " - ");
			if (!TextUtils.isEmpty(spropAllDay))
				_allDay = StringUtils.ParseBoolValue(objItem.GetRawStringField(spropAllDay), false);
			
			// All-day events span the whole day: 24 × 60 = 1440 minutes from minute 0, whatever
			// the time fields hold.
			if (_allDay) {
				_duration = 1440;
				_minuteStart = 0;
			} else {		
				if (TextUtils.isEmpty(_timeFrom))
					_minuteStart = 0;
				else
					_minuteStart = convertTimeStringToMinute(_timeFrom);
				
				// A nonzero stored duration wins. Otherwise 09:30 to 11:00 gives 660 − 570 = 90,
				// and an end before the start gives a negative value.
				if ((_duration == 0) && (!TextUtils.isEmpty(_timeTo)))
					_duration = convertTimeStringToMinute(_timeTo) - _minuteStart;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private String concatMultipleValues(XoneDataObject objResult, String propMultiple, String splitsep, String concatsep) {
		try {
			if (TextUtils.isEmpty(propMultiple))
				return "";
			
			// Example: the list "name;city" with values "A" and "" gives "A". Empty values are
			// skipped, and the separator goes only between kept values.
			String mults[] = propMultiple.split(TextUtils.isEmpty(splitsep) ? ";" : splitsep);
			if (mults == null)
				return "";
			
			if (mults.length == 0)
				return "";
			
			StringBuilder bld = new StringBuilder();
			String sConcat;
			
			for (int i = 0; i < mults.length; i++) {
				sConcat = objResult.GetRawStringField(mults[i]);
				if (TextUtils.isEmpty(sConcat))
					continue;
				
				if (bld.length() > 0)
					bld.append(concatsep);
				
				bld.append(sConcat);
			}
			
			return bld.toString();			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return "";
	}

	private String getOneFromMultipleValues(String propMultiple) {
		return getOneFromMultipleValues(propMultiple, ";");
	}

	private String getOneFromMultipleValues(String propMultiple, String splitsep) {
		try {
			if (TextUtils.isEmpty(propMultiple))
				return "";
			
			// Example: "start;alt" gives "start". A list that opens with ';' gives an empty first
			// value, which the callers treat as unmapped.
			String mults[] = propMultiple.split(TextUtils.isEmpty(splitsep) ? ";" : splitsep);
			if (mults == null)
				return "";
			
			if (mults.length == 0)
				return "";

			return mults[0];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	private int convertTimeStringToMinute(String sTime) {
		if (TextUtils.isEmpty(sTime))
			return 0;
		
		// Parses hours and minutes with the default time zone on both sides, so "14:05" yields
		// 845. Text that does not parse yields 0.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		
		try {
			Date date = simpleDateFormat.parse(sTime);
			int hour = date.getHours();
			int min = date.getMinutes();
			return (hour * 60) + min;
		} catch (ParseException ex) {
		}	
		
		return 0;
	}
	
	public Calendar getDateFrom() {
		return _dateFrom;
	}
	
	public void set_dateTo(Calendar _dateTo) {
		this._dateTo = _dateTo;
	}

	public Calendar getDateTo() {
		return _dateTo;
	}
	
	/**
	 * Raw string, or null when the role is unmapped, unlike the text getters below.
	 */
	public String getTimeFrom() {
		return (_timeFrom);
	}
	
	public String getTimeTo() {
		return (_timeTo);
	}
	
	public String getTooltip() {
		return _tooltip == null? "" : _tooltip;
	}

	public String getSubject() {
		return _subject == null? "" : _subject;
	}
	
	public String getPlace() {
		return _place == null? "" : _place;
	}
	
	public String getDescription() {
		return _description == null? "" : _description;
	}
	
	public int getDuration() {
		return _duration;
	}
	
	public int getMinuteStart() {
		return _minuteStart;
	}

	public boolean getAllDay() {
		return _allDay;
	}
}
