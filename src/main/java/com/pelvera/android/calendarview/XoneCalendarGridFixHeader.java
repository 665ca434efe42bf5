/*
 * Builds a seven-column, black header row with one cell for each day, counted forward from a start
 * date. Each cell shows the short weekday name and the day of the month, and two bits of a mask
 * decide whether each line is visible. Cells are inflated from a header layout and recycled. Their
 * text is reset on every bind, and a failure in any step yields an empty layout.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;

import java.util.Calendar;

public class XoneCalendarGridFixHeader extends GridView {
	/**
	 * Seven columns, one per day shown in the header.
	 */
	private static int MAX_COLUMNS=7;
	/**
	 * Mask bit that makes the weekday name visible.
	 */
	private static int MASK_SHOW_DAY_NAME=1;
	/**
	 * Mask bit that makes the day number visible.
	 */
	private static int MASK_SHOW_DAY_NUMBER = 2;
	
	public XoneCalendarGridFixHeader(Context context,int nMode,Calendar dateFrom,int nViewMask) {
		super(context);
		DrawHeaderGrid(context,nMode,dateFrom,nViewMask);
	}
	private void DrawHeaderGrid(Context context,int nMode,Calendar dateFrom,int nViewMask)
	{
		this.setBackgroundColor(0xFF000000);
		this.setNumColumns(MAX_COLUMNS);
		this.setAdapter(new HeaderGridAdapter(nMode,dateFrom,nViewMask));
		// Leaves a 1 dp gap between day columns, through which the black grid background shows.
		this.setHorizontalSpacing(Utils.convertFromDIPtoPixel(getContext(), 1));
	}
	public class HeaderGridAdapter extends BaseAdapter{

		private int _viewMode;
		private Calendar _dateFrom;
		private int _viewMask;
		
		public HeaderGridAdapter(int nMode,Calendar dateFrom,int nViewMask)
		{
			_viewMode=nMode;
			_dateFrom=dateFrom;
			_viewMask=nViewMask;
		}

		@Override
		public int getCount() {
			// Always seven header cells, whatever the mode.
			return MAX_COLUMNS;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		private View createView(int position,View convertView,ViewGroup parent)
		{
			LinearLayout _headerLine;
			try
			{
				Calendar dt=(Calendar)_dateFrom.clone();
				// Position 0 is the start date. For example, a start of Sunday the 30th in a
				// 30-day month makes position 2 Tuesday the 1st.
				dt.add(Calendar.DAY_OF_MONTH, position);
				// Calendar.DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), the form this call
				// accepts. LENGTH_SHORT gives the abbreviated, locale-dependent name.
				String sName=DateUtils.getDayOfWeekString( dt.get(Calendar.DAY_OF_WEEK) , DateUtils.LENGTH_SHORT);
				String sNumber=String.valueOf(dt.get(Calendar.DAY_OF_MONTH));
				if(convertView==null)
				{
					_headerLine=(LinearLayout)inflate(getContext(), R.layout.calendarfixheader, null);
					_headerLine.setBackgroundColor(0xFF000000);
				}
				else
					_headerLine=(LinearLayout)convertView;
				
				TextView txt=(TextView)_headerLine.findViewById(R.id.calendarfixheaderdayname);
			
				if(txt!=null)
				{
					// A background colour of 0 is fully transparent, so the black cell background
					// shows through.
					txt.setBackgroundColor(0);
					txt.setText(sName);
					// A mask of 3 shows both lines, 1 only the name, 2 only the number, and 0
					// hides both; the text is set either way.
					if((_viewMask & MASK_SHOW_DAY_NAME) > 0)
						txt.setVisibility(View.VISIBLE);
					else
						txt.setVisibility(View.GONE);
				}
				txt=(TextView)_headerLine.findViewById(R.id.calendarfixheaderdaynumber);
				if(txt!=null)
				{
					txt.setBackgroundColor(0);
					txt.setText(sNumber);
					if((_viewMask & MASK_SHOW_DAY_NUMBER) > 0)
						txt.setVisibility(View.VISIBLE);
					else
						txt.setVisibility(View.GONE);
				}
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
				// Falls back to an empty layout so the grid always gets a view.
				_headerLine=new LinearLayout(getContext());
			}
			return _headerLine;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position,convertView,parent);
		}	
	}

}
