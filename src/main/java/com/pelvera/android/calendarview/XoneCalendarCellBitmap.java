/*
 * Paints one cell of a month grid straight onto a canvas and keeps the cell's position, size, text
 * color and label for the text step. Refresh sizes the cell and fills it with a top-to-bottom
 * gradient, darkened by 0.3 for dates outside nMonth, then calls drawText. Day cells get rounded
 * corners, a 1-pixel border and the day number. Header cells get a plain fill and the short
 * weekday name.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class XoneCalendarCellBitmap {
	private float _scale;
	private int _width;
	private int _height;
	private int _forecolor;
	private int _x;
	private int _y;

	private boolean _isheader;

	private String _outText;

	/**
	 * Drawing happens inside the constructor, so the canvas must be ready when the cell is
	 * created; Refresh repaints the cell with new values.
	 */
	public XoneCalendarCellBitmap(Canvas canvas, int X, int Y, float scale, Context context, Calendar date, int viewMode, int nMonth, String forecolor, String bgcolors, boolean isheader, int totalRows) {
		Refresh(canvas, X, Y, scale, context, date, viewMode, nMonth, forecolor, bgcolors, isheader, totalRows);
	}	
	
	public void Refresh(Canvas canvas, int X, int Y, float scale, Context context, Calendar date, int viewMode, int nMonth, String forecolor, String bgcolors, boolean isheader, int totalRows) {
		// Header cells are 40 high, and body cells split 400 among the rows: 6 rows give 66 by
		// integer division. A totalRows of zero throws ArithmeticException for body cells only.
		// Both split the canvas width among the 7 days of the week.
		if (isheader)
			_height = 40;
		else
			_height = 400 / totalRows;
		// Seven columns: a 720-pixel canvas gives 102-pixel cells and leaves the 6-pixel remainder
		// unused.
		_width = canvas.getWidth() / 7;

		_forecolor = Color.parseColor(forecolor);
		_isheader = isheader;
		_x = X;
		_y = Y;
		
		if (!isheader) {			
			int colors[] = null;
			
			if (nMonth == date.get(Calendar.MONTH))
				colors = UtilsColors.getintColors(bgcolors);
			else
				colors = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors), 0.3f);
			
			GradientDrawable dr = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);

			dr.setCornerRadii(new float[] {
					4,
					4,
					4,
					4,
					4,
					4,
					4,
					4 });
			dr.setCornerRadius(4);
			dr.setShape(GradientDrawable.RECTANGLE);
			dr.setStroke(1, _forecolor);	
			dr.setSize(_width, _height);
			// Only the bounds decide where the drawable paints, so the cell lands at X, Y in
			// canvas pixels.
			dr.setBounds(X, Y, X + _width, Y + _height);
			dr.draw(canvas);
			_outText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
		} else {			
			int colors[] = null;
			
			if (nMonth == date.get(Calendar.MONTH))
				colors = UtilsColors.getintColors(bgcolors);
			else
				colors = UtilsColors.darkColors(UtilsColors.getintColors(bgcolors), 0.3f);
			
			GradientDrawable dr = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, colors);
			dr.setBounds(X, Y, X + _width, Y + _height);
			dr.draw(canvas);			
			// Headers show the date's weekday in short form instead of its day number.
			_outText = DateUtils.getDayOfWeekString(date.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT);
		}

		drawText(context, canvas);
	}
    
	protected void drawText(Context context, Canvas canvas) {
		Paint pt = new Paint();
		pt.setColor(_forecolor);
		pt.setTextSize(16);
		
		if (_isheader)
			pt.setTextAlign(Paint.Align.LEFT);
		else
			pt.setTextAlign(Paint.Align.LEFT);
		
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1);

		// Text is placed 4 dip in and 16 dip down from the cell's top-left corner, with its size of 16 in
		// pixels.
		canvas.drawText(_outText, _x + Utils.convertFromDIPtoPixel(context, 4), _y + Utils.convertFromDIPtoPixel(context, 16), pt);
	}
}
