/*
 * Pairs an icon name with a position, both held in public fields set by the constructor.
 */
package com.pelvera.android.framework.customcontrol;

import android.graphics.Point;

public class XonePictureLayer {

	public Point position;
	public String iconName;
	
	public XonePictureLayer (String icon, Point pos) {
		iconName = icon;
		position = pos;
	}
	
}
