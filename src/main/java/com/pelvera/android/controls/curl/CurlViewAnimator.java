/*
 * A frame that pairs a page-curl view with a ViewAnimator of pages. Its own layout is inflated
 * first. While that runs, addView attaches children to the frame itself; afterwards, added
 * children go to the animator as pages. When a curl starts, one page is drawn into a bitmap sized
 * to this frame, and the curl view's single-bitmap provider hands that bitmap back. Direction 1
 * snapshots the previous page. Direction 2 snapshots the current page and advances the animator at
 * once. When the curl ends, the bitmap is recycled and the animator steps back when needed: after
 * a completed backward curl, or after an abandoned forward one.
 */
package com.pelvera.android.controls.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import java.util.concurrent.CopyOnWriteArrayList;

public class CurlViewAnimator extends FrameLayout {
    /**
     * The curl view.
     */
    private CurlView _curlView;
    /**
     * Bitmap of curl view.
     */
    private Bitmap _curlBitmap;

    /**
     * View Animator (View List)
     */
    private ViewAnimator _viewAnimator;
    
    private CopyOnWriteArrayList<View> _viewList;


    /**
     * Animation Enabled?
     */
    private boolean _animate;
    private int _currentIndex;
    /**
     * True only while the own layout inflates; it decides where addView places a child.
     */
    private boolean _isInflating;
    private boolean _EnableTouchPressure;

    /**
     * Pointer position
     */
    private PointerPosition _PointerPos;
    private PointF _DragStartPos;
    private PointF _CurrentPos;

    private class PointerPosition {
        PointF mPos;
        float mPressure;

        public PointerPosition() {
            mPos = new PointF();
        }
    }

    private class CurlActions implements CurlView.CurlActionsObserver {
        /**
         * Direction of the curl in progress. It is reset to -1 after handling, so a repeated end
         * callback does not move pages again.
         */
        private int _lastDirection;

        @Override
        public void onEndCurl(boolean bDoCurl) {
            // The snapshot is released as soon as the curl ends, whichever way it ends.
            cleanBitmap();
            
            if(_lastDirection>=0)
            {
	            switch(_lastDirection)
	            {
		            // Backward curl: the snapshot was the previous page, so the animator steps
		            // back only if the curl completed.
		            case 1:
		            {
		            	if(bDoCurl==true)
		            		_viewAnimator.showPrevious();
		            	_curlView.setCurrentIndex(0);	
		            	break;
		            }
		            // Forward curl: the animator already advanced in onStartCurl, so an abandoned
		            // curl steps back to restore the original page.
		            case 2:
		            {
		            	if(bDoCurl==false)
		            		_viewAnimator.showPrevious();
		            	_curlView.setCurrentIndex(0);
		            	break;
		            }
		            default:
		            	break;
	            }
	            _lastDirection=-1;
            }
        }


        @Override
        public void onStartCurl(int direction) {
            _lastDirection = direction;
            switch(direction) {
                case 1:
                    // Snapshots the page before the displayed one. On the first page, the index
                    // becomes -1, which setBitmapFromViewAnimator treats as the current page.
                    setBitmapFromViewAnimator( _viewAnimator.getDisplayedChild()-1 );
                    _curlView.setCurrentIndex(1);
                    break;
                case 2:
                	// The leaving page is captured before showNext, so the curl shows it over the
                	// next page.
                	setBitmapFromViewAnimator( -1 );
                    _curlView.setCurrentIndex(1);
                    _viewAnimator.showNext();
                	break;
                default:
                    break;
            }
        }
    }

    /**
     * Bitmap provider.
     */
    private class BitmapProvider implements CurlView.BitmapProvider {


        @Override
        public int getBitmapCount() {
            // Only one snapshot exists at a time, so the requested size and index are ignored.
            return 1;
        }

        @Override
        public Bitmap getBitmap(int width, int height, int index) {
        	return _curlBitmap;
        }
    }

    public CurlViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCurlAnimator();
    }

    public CurlViewAnimator(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        initCurlAnimator();
    }

    public CurlViewAnimator(Context context) {
        super(context);
        initCurlAnimator();
    }

    private void initCurlAnimator()
    {
    	// Set around inflation so that the layout's curl view and animator are attached to this
    	// frame rather than routed to an animator that does not exist yet.
    	_isInflating=true;
    	
    	LayoutInflater inflater=(LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	inflater.inflate(R.layout.curlviewanimatorlayout, this, true);
    	_isInflating=false;	
    	// Children are measured even when GONE, so hiding the curl view does not change the
    	// frame's size.
    	super.setMeasureAllChildren(true);
        _PointerPos = new PointerPosition();
        _DragStartPos=new PointF();
        _CurrentPos=new PointF();
        _EnableTouchPressure = false;
        _animate = false;
        _currentIndex = 0;
        
        _curlView=(CurlView) findViewById(R.id.curlview);
         
        // Other methods use these two views without checks, so the layout must provide both ids.
        if (_curlView != null) {
            _curlView.setBitmapProvider(new BitmapProvider());
            _curlView.setCurlActionsObserver( new CurlActions());
            _curlView.setCurrentIndex(0);
            _curlView.setBackgroundColor(0);
            _curlView.setMargins(0,0,0,0);
            _curlView.setVisibility(View.VISIBLE);
            // Puts the curl view's surface above the window so the curl draws over the pages.
            _curlView.setZOrderOnTop(true);
        }
     
        _viewAnimator=(ViewAnimator) findViewById(R.id.animatorview);
        
        if(_viewAnimator!=null)
        	_viewAnimator.setVisibility(View.VISIBLE);	
    }
    
    @Override
    protected void finalize() throws Throwable {
    	// Releases the last snapshot's pixels if nothing else has done so.
    	if(_curlBitmap!=null)
    		_curlBitmap.recycle();
    	_curlBitmap=null;
    	if(_viewList!=null)
    		_viewList.clear();
    	_viewList=null;
    }
    
    public void setEnabledCurl(boolean bEnabled)
    {
    	if(bEnabled==true)
    		_curlView.setVisibility(View.VISIBLE);
    	else
    		_curlView.setVisibility(View.GONE);
    }
    public boolean getEnabledCurl()
    {
    	if(_curlView.getVisibility()==View.VISIBLE)
    		return true;
    	else
    		return false;
    }

    public void addView(View child, ViewGroup.LayoutParams params)
    {
    	// An index of -1 appends the child at the end.
    	addView(child,-1,params);
    }
    
    public void addView(View child, int width, int height)
    {
    	addView(child,-1,new FrameLayout.LayoutParams( width, height));
    }
    public void addView(View child)
    {
    	addView(child,-1,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
    }
    // Children added after inflation go to the view animator
    public void addView(View child,int index,ViewGroup.LayoutParams params)
    {
    	// After inflation, every child becomes a page of the animator.
    	if(_isInflating==false)
    		_viewAnimator.addView(child,index,params);
    	else
    		super.addView(child,index,params);
    }
    
    public void setDisplayedChild(int nWhichView)
    {
    	_viewAnimator.setDisplayedChild(nWhichView);
    }
    
    public void showNext()
    {
    	_viewAnimator.showNext();
    }
    public void showPrevious()
    {
    	_viewAnimator.showPrevious();
    }
    
    public View getCurrentView()
    {
    	return _viewAnimator.getCurrentView();
    }
  
    
    /**
     * A negative index selects the current page; an index past the last page leaves no snapshot.
     * The snapshot is sized to this frame, not to the page.
     */
    private void setBitmapFromViewAnimator(int nIndex)
    {
    	if(_viewAnimator!=null)
    	{
    		if(_curlBitmap!=null)
    		{
    			_curlBitmap.recycle();
    			_curlBitmap=null;
    		}
    		View v=null;
    		if(nIndex<0)
    			v=_viewAnimator.getCurrentView();
    		else if(nIndex>=0 && nIndex<_viewAnimator.getChildCount())
    		{
    			v=_viewAnimator.getChildAt(nIndex);
    		}
    		if(v==null)
    			_curlBitmap=null;
    		else
    			_curlBitmap=getBitmapFromView( v,getMeasuredWidth(),getMeasuredHeight());
    	}
    	
    }
    private Bitmap getBitmapFromView(View v,int nW,int nH)
    {
    	if( v == null )
    		return null;

    	Bitmap ret;

    	try
    	{
	    	// Transparent ARGB_8888 costs 4 bytes per pixel: 1080 by 1920 takes 8,294,400 bytes,
	    	// which is why snapshots are recycled eagerly.
	    	ret = Bitmap.createBitmap( nW, nH, Bitmap.Config.ARGB_8888);
	    	ret.eraseColor(0);
	    	Canvas canvas = new Canvas( ret );
	    	// The view is laid out at the snapshot size before drawing, which also sets its
	    	// bounds.
	    	v.layout( 0, 0, nW, nH );
	    	v.draw( canvas );
    	}
    	catch(Exception exception)
    	{
    		// createBitmap throws for a zero width or height, for example before the first
    		// measure; this yields a null snapshot.
    		ret=null;
    		exception.printStackTrace();
    	}

    	return ret;
    }
	
    private void startCurlAnimation()
    {
    	_animate=true;
    	if(_curlBitmap!=null)
    	{
    		_curlBitmap.recycle();
    		_curlBitmap=null;
    	}
    	
    	if(_currentIndex>0)
    	{
    		View v=getChildAt(_currentIndex);
    		_curlBitmap=getBitmapFromView(v,v.getWidth(),v.getHeight());
    		v.setVisibility(View.GONE);
    		if(_currentIndex<getChildCount()-1){
    			_currentIndex++;
    			getChildAt(_currentIndex).setVisibility(View.VISIBLE);
    		}
    		_curlView.setVisibility(VISIBLE);
    		_curlView.setZOrderOnTop(true);
    	}
	}
    
    private void cleanBitmap()
    {
    	if(_curlBitmap!=null)
    	{
    		_curlBitmap.recycle();
    		_curlBitmap=null;
    	}
    }
	
    
   
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// A new size makes the old snapshot the wrong size, so it is dropped.
    	if(_curlBitmap!=null)
    	{
    		_curlBitmap.recycle();
    		_curlBitmap=null;
    	}
    	
    	if(_viewAnimator.getChildCount()>0)
    	{
    		_viewAnimator.getCurrentView();
    	}
    }
    
    public void setInAnimation(Animation inAnimation)
    {
    	_viewAnimator.setInAnimation(inAnimation);
    }
    
    public void setOutAnimation(Animation outAnimation)
    {
    	_viewAnimator.setOutAnimation(outAnimation);
    }
    
    public int getDisplayedChild()
    {
    	return _viewAnimator.getDisplayedChild();
    }

    /**
     * Pages are the animator's children, so the frame's own curl view and animator are not
     * counted.
     */
    public int getPageCount()
    {
    	return _viewAnimator.getChildCount();
    }

   

}
