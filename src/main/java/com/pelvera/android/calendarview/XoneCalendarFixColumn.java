/*
 * Provides a fixed row-label column to sit beside a calendar: a one-column grid with a black
 * background and no vertical scroll bar, holding a single cell. The adapter reports exactly one
 * item. That cell is given a minimum height of unit height times row count. On each draw, the cell
 * paints a white horizontal line and the row index at every multiple of the unit height. Unit
 * height and row count pass from the constructor into the adapter, and the cell reads them from
 * the enclosing adapter's fields.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

public class XoneCalendarFixColumn extends GridView  {
	/**
	 * One column, because the grid only ever shows the single tall cell.
	 */
	private static int MAX_COLUMNS=1;
	public XoneCalendarFixColumn(Context context,int nUnitHeight, int nRows )
	{
		super(context);
		DrawFixedGrid(context,nUnitHeight,nRows);
	}
	private void DrawFixedGrid(Context context,int nUnitHeight,int nRows)
	{
		this.setBackgroundColor(0xFF000000);
		this.setNumColumns(MAX_COLUMNS);
		this.setVerticalScrollBarEnabled(false);
		this.setAdapter(new FixedGridAdapter(nUnitHeight,nRows));
	}
	public class FixedGridAdapter extends BaseAdapter{
		private int _unitHeight;
		private int _nRows;
		public FixedGridAdapter(int nUnitHeight,int nRows)
		{
			_unitHeight=nUnitHeight;
			_nRows=nRows;
		}

		@Override
		public int getCount() {
			// Always one item: the whole column is one view drawn with all row lines, not one view
			// per row.
			return 1;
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
			FrameLayout _cell;
			try
			{
				if(convertView==null)
				{
					_cell=new FixCell(getContext());
					// The background is set in both branches, so a recycled cell ends up with the
					// same darkened gray as a new one.
					_cell.setBackgroundColor(UtilsColors.darkColors(new int[]{Color.DKGRAY}, .3f)[0]);
				}
				else
				{
					_cell=(FrameLayout)convertView;
					_cell.setBackgroundColor(UtilsColors.darkColors(new int[]{Color.DKGRAY}, .3f)[0]);
				}
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
				// On any failure, a plain FrameLayout with no lines or labels is returned so the
				// grid still receives a view.
				_cell=new FrameLayout(getContext());
			}
			return _cell;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position,convertView,parent);
		}
		public class FixCell extends FrameLayout {
			public FixCell(Context context) {
				super(context);
				// For example, a unit height of 60 and 24 rows give a minimum height of 1440 px.
				this.setMinimumHeight( _unitHeight * _nRows );
			}
			private void DrawLinesOnCell(Canvas canvas,int nUnitHeight)
			{
				int nHeight=getHeight();
				int nWidth=getWidth();
				// Integer division counts whole units only: a height of 1450 with a unit of 60
				// gives 24 lines, and the 10 px remainder gets no line. The unit height must be
				// nonzero.
				int nLen=nHeight/nUnitHeight;
				Paint paint=new Paint();
				paint.setColor( Color.WHITE );
				paint.setStrokeWidth(2);
				paint.setTextSize(16);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setAntiAlias(true);
				
				for( int i = 0 ; i < nLen ; i++)
				{
					canvas.drawLine(0, i * nUnitHeight, nWidth, i * nUnitHeight, paint);
					// Row i is labelled with its zero-based index, 4 dp from the left edge, with
					// the text baseline 24 dp below that row's line.
					canvas.drawText( String.valueOf(i), Utils.convertFromDIPtoPixel(getContext(), 4), i * nUnitHeight + Utils.convertFromDIPtoPixel(getContext(), 24), paint );
				}
				
			}
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Drawn after the superclass so the lines and labels appear over the cell
				// background.
				DrawLinesOnCell(canvas,_unitHeight);
			}	
		}
	}


}
