/*
 * A LinearLayout that adds no layout behaviour of its own and only carries sizing data set from
 * outside: a width and height kept as strings, the tag of a parent frame, and the pixel size of a
 * main parent, each stored by a setter and handed back unchanged by its getter.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class XoneFrameControl extends LinearLayout
{
	
	/**
	 * Width and height stay unparsed strings; nothing in this class converts them or applies them
	 * to the layout.
	 */
	private String _width;
	private String _height;
	private String _parentFrame;
	private int _parentwidth;
	private int _parentheight;
	
	public XoneFrameControl(Context context) {
		super(context);
	}
	
	public XoneFrameControl(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	protected void onSizeChanged(int w,int h,int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setStringWidth(String width){
		_width=width;
	}

	public String getStringWidth(){
		return _width;
	}
	
	public void setStringHeight(String height){
		_height=height;
	}
	
	public String getStringHeight(){
		return _height;
	}
	
	public void setParentTagFrame(String parentName){
		_parentFrame=parentName;
	}
	
	public String getParentTagFrame(){
		return _parentFrame;
	}
	
	public void setMainParentWidth(int iwidth){
		_parentwidth=iwidth;
	}
	
	public int getMainParentWidth(){
		return _parentwidth;
	}
	
	public void setMainParentHeight(int iHeight){
		_parentheight=iHeight;
	}
	
	public int getMainParentHeight(){
		return _parentheight;
	}
}
