package com.pelvera.android.controls.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the page-curl view, which the first commit lacks: it draws no page curl (its only
 * user, XoneCalendarView, switches the curl off).
 *
 * Page view of CurlViewAnimator. It draws the bitmap of the current page, taken from its
 * BitmapProvider, inside the page margins. No curl is rendered, so it starts no curl itself and
 * its CurlActionsObserver is only kept for the owner. Without a bitmap it is transparent, and
 * it does not take touches, so the views under it get them.
 */
public class CurlView extends View {

	/**
	 * Gives the page bitmaps. getBitmap receives the page size in pixels and the page index.
	 */
	public interface BitmapProvider {
		public int getBitmapCount();

		public Bitmap getBitmap(int width, int height, int index);
	}

	/**
	 * Told when a curl starts (direction 1 curls back to the previous page, 2 curls forward) and
	 * when it ends (true when the page was turned).
	 */
	public interface CurlActionsObserver {
		public void onStartCurl(int direction);

		public void onEndCurl(boolean bDoCurl);
	}

	private BitmapProvider _bitmapProvider;
	private CurlActionsObserver _curlActionsObserver;
	private int _currentIndex;
	// Margins as fractions of the view size: left, top, right, bottom.
	private final RectF _margins = new RectF();
	private final Rect _srcRect = new Rect();
	private final RectF _dstRect = new RectF();
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CurlView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		_bitmapProvider = bitmapProvider;
		invalidate();
	}

	public void setCurlActionsObserver(CurlActionsObserver observer) {
		_curlActionsObserver = observer;
	}

	/**
	 * Sets the page shown; an index the provider does not have shows nothing.
	 */
	public void setCurrentIndex(int index) {
		_currentIndex = index;
		invalidate();
	}

	/**
	 * Margins as fractions of the view size, e.g. left 0.1 leaves a tenth of the width free.
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		_margins.set(left, top, right, bottom);
		invalidate();
	}

	/**
	 * Puts this view above its siblings when onTop is true, as a surface placed on top of the
	 * window would be.
	 */
	public void setZOrderOnTop(boolean onTop) {
		if (onTop && getParent() instanceof ViewGroup)
			bringToFront();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_bitmapProvider == null)
			return;
		if (_currentIndex < 0 || _currentIndex >= _bitmapProvider.getBitmapCount())
			return;
		int nW = getWidth();
		int nH = getHeight();
		float left = nW * _margins.left;
		float top = nH * _margins.top;
		float right = nW - nW * _margins.right;
		float bottom = nH - nH * _margins.bottom;
		if (right <= left || bottom <= top)
			return;
		Bitmap bitmap = _bitmapProvider.getBitmap((int) (right - left), (int) (bottom - top), _currentIndex);
		// The owner recycles its snapshots when a curl ends, so a recycled bitmap is skipped.
		if (bitmap == null || bitmap.isRecycled())
			return;
		_srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		_dstRect.set(left, top, right, bottom);
		canvas.drawBitmap(bitmap, _srcRect, _dstRect, _paint);
	}
}
