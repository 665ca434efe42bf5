/*
 * Draws a shape as a filled background, either a solid colour or a scaled bitmap, and then a
 * border in a second colour. The constructors only record the colours, the width of each side, a
 * uniform stroke width and an optional bitmap, and onDraw reads them on every draw. When all four
 * sides are positive, the fill and one stroke of _borderWidth are both drawn through the shape
 * itself. Otherwise the shape is filled and each positive side gets its own straight line along
 * the drawable's edge.
 */
package com.pelvera.android.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class ShapeDrawableBorder extends ShapeDrawable {
	
	int _forecolor;
	int _bgcolor;
	int _borderWidth;
	int _leftBorder;
	int _topBorder;
	int _rightBorder;
	int _bottomBorder;
	Bitmap _bmp;

    public ShapeDrawableBorder(Shape forcedShape, int forecolor, int bgcolor, int leftBorder, int topBorder, int rightBorder, int bottomBorder) {
    	super(forcedShape);
    	_forecolor = forecolor;
    	_bgcolor = bgcolor;
    	// The uniform stroke used when all sides are positive takes the left side's width, so
    	// sides 3,1,1,1 give a 3-pixel stroke all round.
    	_borderWidth = leftBorder;
    	_leftBorder = leftBorder;
    	_topBorder = topBorder;
    	_rightBorder = rightBorder;
    	_bottomBorder = bottomBorder;
    	_bmp = null;
    }
    
    public ShapeDrawableBorder(Shape forcedShape, int forecolor, int bgcolor, int borderWidth) {
    	super(forcedShape);
    	_forecolor = forecolor;
    	_bgcolor = bgcolor;
    	_borderWidth = borderWidth;
    	_leftBorder = borderWidth;
    	_topBorder = borderWidth;
    	_rightBorder = borderWidth;
    	_bottomBorder = borderWidth;
    	_bmp = null;
    }
    
    public ShapeDrawableBorder(Shape forcedShape, Bitmap bmp, int forecolor, int bgcolor, int borderWidth) {
    	super(forcedShape);
    	_bmp = bmp;
    	_forecolor = forecolor;
    	_bgcolor = bgcolor;
    	_borderWidth = borderWidth;
    	_leftBorder = borderWidth;
    	_topBorder = borderWidth;
    	_rightBorder = borderWidth;
    	_bottomBorder = borderWidth;
    }
    
    /**
     * _borderWidth is left at 0 here, so with all sides 1 the border is stroked at width 0, which
     * Paint treats as a hairline.
     */
    public ShapeDrawableBorder(Shape forcedShape, int forecolor, int bgcolor) {
    	super(forcedShape);
    	_forecolor = forecolor;
    	_bgcolor = bgcolor;
    	_leftBorder = 1;
    	_topBorder = 1;
    	_rightBorder = 1;
    	_bottomBorder = 1;
    }
    
    /**
     * Sets no shape and leaves _borderWidth at 0 and _bmp null.
     */
    public ShapeDrawableBorder(int forecolor, int bgcolor, int leftBorder, int topBorder, int rightBorder, int bottomBorder) {
    	_forecolor = forecolor;
    	_bgcolor = bgcolor;
    	_leftBorder = leftBorder;
    	_topBorder = topBorder;
    	_rightBorder = rightBorder;
    	_bottomBorder = bottomBorder;
    }
    
    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
    	// A fresh Paint is built on each draw, so the colour and style of the paint passed in are
    	// ignored and left unchanged.
    	Paint pt = new Paint();
        Rect rpad = new Rect();
        // The drawable's padding is used below: left and top offset the bitmap, and bottom lifts
        // the bottom border line.
        getPadding(rpad);
        float height = shape.getHeight();
        float width = shape.getWidth();
        if (_leftBorder > 0 && _topBorder > 0 && _rightBorder > 0 && _bottomBorder > 0) {
	        pt.setAntiAlias(true);
	        if (_bmp == null) {
		        pt.setColor(_bgcolor);
		        pt.setStyle(Paint.Style.FILL);
		        pt.setStrokeWidth(_borderWidth);
		        shape.draw(canvas, pt);
	        } else {
	        	// createScaledBitmap can hand back the source itself when the size already
	        	// matches, so the identity check keeps _bmp from being recycled and broken for
	        	// later draws.
	        	Bitmap bmpTmp = Bitmap.createScaledBitmap (_bmp, (int)width, (int)height, true);
	        	canvas.drawBitmap(bmpTmp, rpad.left, rpad.top, pt);
	        	if (bmpTmp != _bmp) {
	        		bmpTmp.recycle();
	        	}
	        }
	        pt.setColor(_forecolor);
	        pt.setStyle(Paint.Style.STROKE);
	        pt.setStrokeWidth(_borderWidth);
	        // The stroke is drawn after the fill so the border sits on top, centred on the shape's
	        // outline.
	        shape.draw(canvas, pt);
        } else {
	        pt.setColor(_bgcolor);
	        pt.setStyle(Paint.Style.FILL);
	        pt.setStrokeWidth(1);
	        shape.draw(canvas, pt);
	        
	        pt.setColor(_forecolor);
	        pt.setStyle(Paint.Style.STROKE);
	        // Each side uses its own stroke width. With sides 2,0,0,1 only the left and bottom
	        // lines are drawn. Lines are centred on the edge coordinate, so part of each can fall
	        // outside the shape's bounds.
	        if (_leftBorder > 0) {
		        pt.setStrokeWidth(_leftBorder);
		        canvas.drawLine(0, 0, 0, height, pt); //Draw left border
	        }
	        if (_topBorder > 0) {
		        pt.setStrokeWidth(_topBorder);
		        canvas.drawLine(0, 0, width, 0, pt); //Draw top border
	        }
	        if (_rightBorder > 0) {
		        pt.setStrokeWidth(_rightBorder);
		        canvas.drawLine(width, 0, shape.getWidth(), height, pt); //Draw right border
	        }
	        if (_bottomBorder > 0) {
		        pt.setStrokeWidth(_bottomBorder);
		        // The bottom line is raised by the bottom padding, unlike the other three, which
		        // sit exactly on 0 or the width.
		        canvas.drawLine(0, height - rpad.bottom, width, height - rpad.bottom, pt);//Draw bottom border
	        }
        }
    }
}
