/*
 * A paging horizontal scroller: each added view is one screen wide inside a single horizontal
 * wrapper, and touches snap the scroll to whole pages. A GestureDetector handles flings and moves
 * one page left or right. When it declines, the touch listener snaps to the nearest page on finger
 * up or cancel. Both paths keep activeFeature as the current page index. They post a message to
 * the supplied Handler with arg1 303 when the index grows and 302 when it shrinks. moveTo jumps
 * straight to a page and posts no message.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;

public class XoneHorizontalScrollView extends  HorizontalScrollView {
	/**
	 * GestureDetector reports distances in pixels and velocities in pixels per second, so these
	 * thresholds use those units.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private int activeFeature = 0;
	LinearLayout internalWrapper;
	private Handler _handler;
	private int _totalViews=0;
	
	public XoneHorizontalScrollView(Context context,Handler handler) {
		super(context);
		
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setFadingEdgeLength(0);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		
		internalWrapper= new LinearLayout(context);
		internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		internalWrapper.setPadding(0, Utils.convertFromDIPtoPixel(getContext(), 10), 0, 0);
		
		addView(internalWrapper);
		_handler=handler;
		gestureDetector= new GestureDetector(new MyGestureDetector());
		OnTouchListener gestureListener= new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if (gestureDetector.onTouchEvent(event))
					return true;
				else {
					if (event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL){
						int scrollX= getScrollX();
						int featureWidth= getMeasuredWidth();
						// Rounds the scroll to the nearest page. With a width of 480 and scrollX
						// 250, (250+240)/480 = 1, so page 1; scrollX 230 gives 0.
						int tmpfeature= (scrollX + (featureWidth/2))/featureWidth;
						// A message is sent only when the page index changed, and only one, even
						// if a drag crossed two pages. A release that snaps back sends none.
						if (tmpfeature<activeFeature)
							sendMessageToMove(302);
						else if (tmpfeature>activeFeature)
							sendMessageToMove(303);
						activeFeature= tmpfeature;
						int scrollTo= activeFeature * featureWidth;
						smoothScrollTo(scrollTo,0);
						return true;
					}else 
						return false;
				}
			}
		};
		setOnTouchListener(gestureListener);
	}
	
	private void sendMessageToMove(int typeMove){
		Message msg = _handler.obtainMessage();
		msg.arg1 = typeMove;
		_handler.sendMessage(msg);
	}
	
	public void addTabItem(View v){
		FrameLayout fr = new FrameLayout(getContext());
		// Pages are sized to the screen width, while snapping uses this view's measured width, so
		// the two line up only when the scroller spans the full screen.
		v.setMinimumWidth(getContext().getResources().getDisplayMetrics().widthPixels);
		FrameLayout.LayoutParams ly=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ly.setMargins(0, Utils.convertFromDIPtoPixel(getContext(),4), Utils.convertFromDIPtoPixel(getContext(),4), 0);
		fr.addView(v,ly);
		internalWrapper.addView(fr,new FrameLayout.LayoutParams(getContext().getResources().getDisplayMetrics().widthPixels,LayoutParams.FILL_PARENT));
		// _totalViews caps forward flings at the last page.
		_totalViews=internalWrapper.getChildCount();
	}
	
	/**
	 * The caller supplies the page width; activeFeature is updated so later swipes continue from
	 * this page.
	 */
	public void moveTo(int position,int width){
		activeFeature=position;
		scrollTo(activeFeature*width,0);
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{

		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY){
			try{
				// Proceeds only when e2's action is ACTION_UP. Otherwise it returns false and
				// the touch listener snaps.
				if (e2.getAction()==MotionEvent.ACTION_UP){
					int featureWidth= getMeasuredWidth();
					// A leftward swipe longer than SWIPE_MIN_DISTANCE and faster than the
					// threshold advances one page. The 303 message goes out only if the page is
					// not already the last one, and the index is clamped to _totalViews-1.
					if(e1.getX()-e2.getX()>SWIPE_MIN_DISTANCE && Math.abs(velocityX)> SWIPE_THRESHOLD_VELOCITY){
						if (activeFeature < (_totalViews - 1)) {
							Message msg = _handler.obtainMessage();
							msg.arg1 = 303;
							_handler.sendMessage(msg);
						}
						activeFeature = (activeFeature< (_totalViews - 1))? activeFeature + 1:_totalViews-1;
						smoothScrollTo(activeFeature*featureWidth, 0);
						return true;
					}else if (e2.getX()-e1.getX()>SWIPE_MIN_DISTANCE && Math.abs(velocityX)> SWIPE_THRESHOLD_VELOCITY){
						if (activeFeature> 0) {
							Message msg = _handler.obtainMessage();
							msg.arg1 = 302;
							_handler.sendMessage(msg);
						}
						activeFeature = (activeFeature > 0)? activeFeature-1:0;
						smoothScrollTo(activeFeature*featureWidth,0);
						return true;
					}else
					{
						// A fling that is too short or too slow re-snaps to the current page. It
						// returns true so the touch listener does not snap a second time.
						smoothScrollTo(activeFeature*featureWidth, 0);
						return true;
					}
				}
		      } catch (Exception e) {
		    	  // Any exception leaves the fling unhandled, so the touch listener performs the
		    	  // snap instead.
		    	  return false;
		      }
			  return false;
		}
	}
}
