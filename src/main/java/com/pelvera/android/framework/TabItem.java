/*
 * Builds a tab header from three pieces laid out in a row: a left edge image, a centered caption
 * over a center background, and a right edge image. addItem picks the "more" edge variants when
 * told there are tabs beyond that side. Each call to addItem appends three more views and
 * overwrites the stored name and caption.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabItem extends LinearLayout {
	private static final int TOP_ORIENTATION = 0;
	private static final int BOTTOM_ORIENTATION = 0;

	private String _Name;
	private String _Caption;	
	
	Context _context;
	
	public TabItem (Context context) {
		super (context);

		_context = context;
	}

	/**
	 * Caption text is 12dip bold, centered, in the platform's primary dark-theme text color, over
	 * the given background.
	 */
	private TextView getText (Context context, String text, Drawable dr) {
		TextView txt = new TextView (context);
		txt.setText (text);
		txt.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 12);
		txt.setTextColor (_context.getResources().getColor(android.R.color.primary_text_dark));
		txt.setBackgroundDrawable(dr);
		txt.setGravity(Gravity.CENTER);
		txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		    			
		return txt;
	}
	
	private ImageView getImage (Context context, Drawable dr) {
		ImageView img = new ImageView (context);
		img.setBackgroundDrawable(dr);
		
		return img;
	}	
	
	public void addItem(String itemName, String itemCaption, Boolean lefttabs, Boolean righttabs) {
		_Name = itemName;
		_Caption = itemCaption;

		Drawable drawleft;
		Drawable drawright;
		
		// lefttabs and righttabs are unboxed here, so they must be non-null.
		if (lefttabs)
			drawleft = this._context.getResources().getDrawable(R.drawable.tab_top_left_more);
		else
			drawleft = this._context.getResources().getDrawable(R.drawable.tab_top_left);		
		
		if (righttabs)
			drawright = this._context.getResources().getDrawable(R.drawable.tab_top_right_more);
		else
			drawright = this._context.getResources().getDrawable(R.drawable.tab_top_right);		
	
		this.setGravity(Gravity.CENTER);
		// The edge images wrap their width and fill the height.
		this.addView(getImage(this.getContext(), drawleft), android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		// A weight of 1 lets the caption take all width left between the two edge images.
		this.addView(getText(this.getContext(), itemCaption, this._context.getResources().getDrawable(R.drawable.tab_top_center)), new LinearLayout.LayoutParams (android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, (float)1));
		this.addView(getImage(this.getContext(), drawright), android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
	}
	
}
