/*
 * A view for one day-of-month cell. Refresh builds a rounded, bordered gradient background,
 * darkened by 0.3 when the date is outside nMonth, and stores the text color and the day number.
 * onDraw then paints that number at the top-left.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class XoneCalendarCellHeaderView extends FrameLayout {
	private int _forecolor;
	private int _day;

	public XoneCalendarCellHeaderView(Context context, Calendar date, int viewMode, int nMonth, String forecolor, String bgcolors) {
		super(context);
		setMinimumHeight(80);
		setMinimumWidth(80);
		Refresh(context, date, viewMode, nMonth, forecolor, bgcolors);
	}	
	
	public void Refresh(Context context, Calendar date, int viewMode, int nMonth, String forecolor, String bgcolors) {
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
		_forecolor = Color.parseColor(forecolor);
		dr.setStroke(1, _forecolor);
		// A ViewGroup skips its own onDraw when it has nothing to draw, and setting a background
		// makes the framework call onDraw below.
		setBackgroundDrawable(dr);
		
		_day = date.get(Calendar.DAY_OF_MONTH);
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint pt = new Paint();
		pt.setColor(_forecolor);
		pt.setTextSize(16);
		pt.setTextAlign(Paint.Align.LEFT);
		pt.setAntiAlias(true);
		pt.setStrokeWidth(1);
		
		// The number sits 4 dip in and 16 dip down at text size 16 pixels, the same placement
		// XoneCalendarCellBitmap uses.
		canvas.drawText(String.valueOf(_day), Utils.convertFromDIPtoPixel(getContext(), 4), Utils.convertFromDIPtoPixel(getContext(), 16), pt);		
	}
}
