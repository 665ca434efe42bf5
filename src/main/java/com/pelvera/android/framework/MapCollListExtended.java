/*
 * A picker list: tapping a row ends the activity with RESULT_OK and the row's String tag as the ID
 * extra.
 */
package com.pelvera.android.framework;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

public class  MapCollListExtended extends MainListCollection{

	private void finishMapcollActivity(String sID){
		Intent intent = new Intent();
		intent.putExtra("ID", sID);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
		try{
			// Taps are ignored while the slideshow filter is active, right after a long click, or
			// when the row's tag is null.
			if ((! _isFilterSlideShow) && (!_longClickExecute) && v != null)
			{
				String sID = (String)v.getTag();
				if (sID != null)
					finishMapcollActivity(sID);
			}
		}
		catch (Exception e){
			
		}
	}

}
