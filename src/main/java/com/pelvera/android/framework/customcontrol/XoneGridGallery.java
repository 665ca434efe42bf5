/*
 * A GridView subclass that adds only a constructor forwarding the context to GridView.
 */
package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.widget.GridView;

public class XoneGridGallery extends GridView {

	public XoneGridGallery(Context context) {
		super(context);
	}
	
}
