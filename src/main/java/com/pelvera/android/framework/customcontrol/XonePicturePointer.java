/*
 * Shows a background picture stretched to the view's width and draws a list of item icons over it
 * at positions given in the picture's own pixels, plus a highlight on one selected item. The
 * constructor and Refresh load the background and record its native size; onMeasure turns that
 * size into _factor, the view width divided by the picture width, and sets the view height to
 * match. onDraw then multiplies every item coordinate, radius and icon size by _factor. Until the
 * first measure pass, _factor stays at 1 after a successful load, so items are drawn unscaled.
 */
package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import xone.utils.StringUtils;

public class XonePicturePointer extends ImageView {
	
	/**
	 * The caller's list object is kept by reference, so later changes to it show up on the next
	 * draw.
	 */
	private List<XonePictureItemProperties> _list;
	private ArrayList<XonePictureLayer> _layer;
	/**
	 * Index into _list of the highlighted item; -1 means none, and any out-of-range value is
	 * ignored when drawing.
	 */
	private int _selectedItem;
	private int _InternalScrollX;
	private int _InternalScrollY;
	private Boolean _isTouchDown;
	/**
	 * Native background size; -1 when loading failed, and left at 0 when no image name was given.
	 */
	private int _pictureWidth;
	private int _pictureHeight;	
	/**
	 * Picture-to-view scale, recomputed on every measure pass.
	 */
	private double _factor;	
	
	public XonePicturePointer(Context context, 
							  xoneApp oApp, 
							  List<XonePictureItemProperties> list,
							  String sImagenBK) {
		super(context);
		
		_list = list;
		_selectedItem = -1;
		_isTouchDown = false;
		
		setInternalScrollX(0);
		setInternalScrollY(0);
		
		// With an empty name the background and size fields are left untouched, and _factor stays
		// 0 until onMeasure sets it to 1.
		if (!StringUtils.IsEmptyString(sImagenBK)) {
			Drawable dr = null;
			
			try {
				dr = oApp.loadExternalResFile(context, 
						Utils.getAbsolutePath(context, 
											oApp.getAppName(), 
											oApp.getExecutionPath(), 
											sImagenBK, 
											false), 
						0);
			} catch (Exception e) {}
			
			if (dr != null) {

				// A bitmap drawable reports its real pixel size; other drawables fall back to
				// their minimum size.
				if (dr instanceof BitmapDrawable) {
					_pictureWidth = ((BitmapDrawable)dr).getBitmap().getWidth();
					_pictureHeight = ((BitmapDrawable)dr).getBitmap().getHeight();
				} else {
					_pictureWidth = dr.getMinimumWidth();
					_pictureHeight = dr.getMinimumHeight();
				}
				setBackgroundDrawable(dr);
			} else {
				_pictureWidth = -1;
				_pictureHeight = -1;				
				setBackgroundColor(Color.WHITE); 
			}
			_factor  = 1;
		}
	}
	
	/**
	 * Reloads the background, but always takes the drawable's minimum size, even for bitmaps.
	 */
	public void Refresh(Context context, xoneApp oApp, String sImagenBK) {
		if (!StringUtils.IsEmptyString(sImagenBK)) {
			Drawable dr = null;
			
			try {
				dr = oApp.loadExternalResFile(context, 
						Utils.getAbsolutePath(context,
									   oApp.getAppName(),
									   oApp.getExecutionPath(),
									   sImagenBK,
									   false),
						0);
			} catch (Exception e) {}
			
			if (dr != null) {
				_pictureWidth = dr.getMinimumWidth();
				_pictureHeight = dr.getMinimumHeight();				
				setBackgroundDrawable(dr);
			}
			else
			{
				_pictureWidth = -1;
				_pictureHeight = -1;
				setBackgroundColor(Color.WHITE); 
			}
			_factor = 1;
		}
	}
	
	/**
	 * The icon must be a BitmapDrawable. With a radius, the icon is fitted inside the scaled
	 * circle and centred on the point; without one, the icon is scaled by _factor with its
	 * top-left corner on the point.
	 */
	private void drawItem(Canvas canvas, XonePictureItemProperties item, Drawable icon) {
	Paint paint = new Paint();
		
		paint.setColor(Color.parseColor("#FFFFFF"));
		
		float realx = (float) (item.getOriginalX() * _factor);
		float realy = (float) (item.getOriginalY() * _factor);
		Bitmap bmp;
		
		if (item.getOriginalRadio() > 0) {
			
			float realradius = (float) (item.getOriginalRadio() * _factor);
			
			// The 4-pixel margin keeps the icon inside the circle; for a 40x20 icon with a scaled
			// radius of 12, the box side is 20, giving a 20x10 icon.
			PointF pt = getIconSize(((BitmapDrawable)icon).getBitmap().getWidth(), 
					 			    ((BitmapDrawable)icon).getBitmap().getHeight(), 
					 			    (2 * realradius) - 4);

			bmp = Bitmap.createScaledBitmap(((BitmapDrawable)icon).getBitmap(), 
										    (int) pt.x, 
			 			                    (int) pt.y, 
			 			                    false);
			
			canvas.drawBitmap(bmp, realx - pt.x / 2, realy - pt.y / 2, paint);
		} else {

			float realwidth =  (float) (((BitmapDrawable)icon).getBitmap().getWidth() * _factor);
			float realheight =  (float) (((BitmapDrawable)icon).getBitmap().getHeight() * _factor);
			bmp = Bitmap.createScaledBitmap(((BitmapDrawable)icon).getBitmap(), 
											(int) realwidth, 
					 			            (int) realheight, 
					 			            false);			
			canvas.drawBitmap(bmp, realx, realy, paint);
		}
	}

	
	private void drawTouchItem(Canvas canvas) {		
		
		if (_selectedItem >= 0 && _selectedItem < _list.size()) {
			
			XonePictureItemProperties item = _list.get(_selectedItem);
			
			if (item.getIconTouch() != null) {
				
				drawItem(canvas, item, item.getIconTouch());
			} else {
				
	    		// Without a touch icon, the highlight is a filled circle in the item's touch
	    		// colour.
	    		Paint paint = new Paint();
				
	    		paint.setColor(item.getTouchColor());
				
				float realx = (float) (item.getOriginalX() * _factor);
				float realy = (float) (item.getOriginalY() * _factor);		
				float realradius = (float) (item.getOriginalRadio() * _factor);
				
				canvas.drawCircle(realx, realy, realradius, paint);
			}
		}
	}
	
	/**
	 * Scales the longer side to the given length and keeps the aspect ratio.
	 */
	private PointF getIconSize(int width, int height, float radius) {
		
		PointF maxSize;
		
		if (width >= height) {
			maxSize = new PointF(radius, height * (radius / width));
		} else {
			maxSize = new PointF(width * (radius / height), radius);
		}
		
		return maxSize;
	}
		
	private void drawLayer(Canvas canvas) {
		
		if (_list != null) {			
			for (int i = 0; i < _list.size(); i++) {

				XonePictureItemProperties item = _list.get(i);
				if (item.getIcon() != null) {
					drawItem(canvas, item, item.getIcon());	
				}
			}
		}		
	}
	
	/**
	 * The selected item is drawn last so its highlight covers the normal icon.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawLayer(canvas);
		drawTouchItem(canvas);		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getSuggestedMinimumWidth();
 
		int measuredWidth = this.getMeasuredWidth();
		int measuredHeight = this.getMeasuredHeight();
		
		// For example, a 1080-pixel-wide picture in a view measured 540 wide gives a factor of
		// 0.5, so a picture 800 high makes the view 400 high.
		if (_pictureWidth <= 0) {
			_factor  = 1;
		} else {
			_factor  = (double)measuredWidth / (double)_pictureWidth; 
		}
		
		// With no picture, the height of -1 times 1 is clamped to 0.
		if (measuredWidth > 0)
			setMeasuredDimension(measuredWidth, Math.max(0, (int)(_pictureHeight * _factor)));
	}
	
	public double getFactor() {
		return _factor;
	}
	
	public int getPictureScaleHeight() {
		return (int) (_pictureHeight * _factor);
	}

	public int getPictureHeight() {
		return _pictureHeight;
	}
	
	public int getPictureWidth() {
		return _pictureWidth;
	}

	/**
	 * This does not request a redraw, so the caller must invalidate the view for the change to
	 * show.
	 */
	public void setSelectedItem(int value) {
		_selectedItem = value;
	}	
	
	public void setInternalScrollX(int _internalScrollX) {
		this._InternalScrollX = _internalScrollX;
	}

	public int getInternalScrollX() {
		return _InternalScrollX;
	}

	public void setInternalScrollY(int _InternalScrollY) {
		this._InternalScrollY = _InternalScrollY;
	}

	public int getInternalScrollY() {
		return _InternalScrollY;
	}
}
