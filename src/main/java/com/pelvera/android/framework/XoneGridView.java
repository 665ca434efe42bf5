/*
 * Lays out views as a grid built from nested LinearLayouts. The view itself stacks rows
 * vertically, and each row is a horizontal LinearLayout holding up to the column count of cells.
 * Each addItem overload builds a cell and passes it to addItem(View). That method asks
 * getHorizontalView for the last row, or for a new row once the last row is full. Cells get equal
 * weights, so the cells of a row split its width evenly.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XoneGridView extends LinearLayout{
	private int _numColumns;
	private xoneApp _app;
	public XoneGridView (Context context){
		super(context);
		// The constructor requires a Context that is an xoneApp; any other Context makes this cast
		// throw ClassCastException.
		_app = (xoneApp) context;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		_numColumns=1;
	}

	public XoneGridView(Context context, int columns) {
		super(context);
		_app = (xoneApp) context;
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        setGravity(Gravity.TOP | Gravity.LEFT);
		_numColumns=columns;
	}
	
	public void setnumColumns(int columns){
		_numColumns=columns;
	}

	public int getnumColumns(){
		return _numColumns;
	}
	
	private LinearLayout createHorizontalView(int columns){
		 LinearLayout ly = new LinearLayout(getContext());
		 ly.setOrientation(LinearLayout.HORIZONTAL);
	     ly.setGravity(Gravity.TOP | Gravity.LEFT);
	     ly.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	     ly.setWeightSum(1);
	     addView(ly);
	     return ly;
	}

	/**
	 * Only the last row is checked, and only for equality with columns: with 3 columns, a last row
	 * holding 2 children gets the next cell, while one holding 3 starts a new row.
	 */
	private LinearLayout getHorizontalView(int columns) {
	
		// Obtenemos el ultimo horizontal y miramos sel numero de hijos.
		if (this.getChildCount()==0)
			return createHorizontalView(columns);
		else
		if (((LinearLayout)getChildAt(getChildCount()-1)).getChildCount()==columns)
			return createHorizontalView(columns);
		else
			return (LinearLayout)getChildAt(getChildCount()-1); 
	}
	
	public void addItem(View v) {
	    LinearLayout ly =getHorizontalView(_numColumns);
	    // Width is 0 and the weight is 1/columns against the row's weightSum of 1, so the weight
	    // alone sets the width. With 4 columns each cell takes 0.25 of the row.
	    float n=(float)(1.0)/_numColumns;
	    ly.addView(v, new LayoutParams(0, LayoutParams.WRAP_CONTENT, n));
	}	
	
	public void addItem(MenuItemData menu,View.OnClickListener ClickListener) {
		
		LinearLayout v = new LinearLayout(getContext());
		v.setOrientation(LinearLayout.VERTICAL);
		ImageView i = new ImageView(getContext());
	    TextView txt = new TextView(getContext());
		txt.setGravity(Gravity.CENTER);
		txt.setText(menu.getCaption());
	    i.setScaleType(ScaleType.FIT_CENTER);
	    // The icon is fixed at 50 by 50 raw pixels, with no scaling for screen density.
	    i.setLayoutParams(new AbsListView.LayoutParams(50, 50));
		v.addView(i);
		v.addView(txt);
		
		// Storing the MenuItemData as the image's tag lets the shared click listener read back
		// which entry was tapped from the clicked view.
		i.setTag(menu);
		v.setGravity(Gravity.CENTER);
		i.setOnClickListener(ClickListener);	
		i.setImageDrawable(_app.loadExternalResFile(getContext(),menu.getIconPath(),R.drawable.icon));
		addItem(v);
		
	}
	
	
	public void addItem(String sPathImage,String sText) {
		LinearLayout v = new LinearLayout(getContext());
		v.setOrientation(LinearLayout.VERTICAL);
		ImageView img = new ImageView(getContext());
		// The bitmap is decoded from the file at sPathImage. It is set as the background, so it
		// stretches to the view's size.
		BitmapDrawable dr = new BitmapDrawable(sPathImage);
		img.setBackgroundDrawable(dr);
		TextView txt = new TextView(getContext());
		txt.setText(sText);
		v.addView(img,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		v.addView(txt,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		addItem(v);
	}
}
