/*
 * A LinearLayout built from a context and a data collection. The constructor passes only the
 * context to the superclass.
 */
package com.pelvera.android.framework.charts;

import android.content.Context;
import android.widget.LinearLayout;

import xone.runtime.core.XoneDataCollection;

public class XoneMainCharts extends LinearLayout {

	private XoneDataCollection _collData;
	
	public XoneMainCharts(Context context, XoneDataCollection collData) {
		super(context);
	}	
}
