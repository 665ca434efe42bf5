package com.pelvera.android.calendarview;

import android.content.Context;
import android.widget.GridView;

/**
 * Grid of the one-day view (one column of day cells beside the hour column). Its own type lets
 * XoneCalendarView.onScroll tell it from the hour column when keeping the two aligned.
 */
public class XoneCalendarGridView extends GridView {
	public XoneCalendarGridView(Context context)
	{
		super(context);
	}
}
