/*
 * Watches an edit field and toggles its sibling delete and undo buttons depending on whether the
 * text differs from the value it started with. Only afterTextChanged does any work. When the text
 * changes and the activity is neither refreshing nor running a script, the field's property (the
 * view tag) becomes the activity's selected property.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.pelvera.android.utils.Utils;

import xone.utils.StringUtils;

public class EditMapCollTextWatcher implements TextWatcher {
	private View _parentView;
	private String _origString;
	private XoneBaseActivity _parent;
	
	/**
	 * parent must be a XoneBaseActivity, or the cast throws ClassCastException.
	 */
	public EditMapCollTextWatcher(Activity parent, View v, String value){
		_parentView = v;
		_origString = value;
		_parent = (XoneBaseActivity) parent;
	}
	
	public Boolean checkIfStringChange(Editable v){
		// toString never returns null, so with a null original any text, even empty, counts as
		// changed.
		if (_origString == null)
			return (v.toString() == null ? false : true);
		else
			return (!_origString.equals(v.toString()));
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
	}

	public void afterTextChanged(Editable v) {
		ImageButton btDelete = (ImageButton)Utils.getViewFirstID(_parentView, R.id.editmapcolldelete);
		ImageButton btUndo = (ImageButton)Utils.getViewFirstID(_parentView, R.id.editmapcollundo);

		// If either button cannot be found under the parent view, nothing is toggled.
		if (btDelete != null && btUndo != null) {
			if (checkIfStringChange(v)){
				btUndo.setBackgroundResource(R.drawable.undo_icon);
				btDelete.setVisibility(View.GONE);
				btUndo.setVisibility(View.VISIBLE);
				// Changes made during a refresh or a script run do not move the selection, so only
				// user edits select the field.
				if (_parent != null && !_parent.getisRefreshing() && !_parent.getisExeScript()){
					String sProp =(String)_parentView.getTag();
					if (!TextUtils.equals(sProp, _parent.getPropSelected())){
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(_parentView);
					}
				}
					
			} else {
				// Unchanged text with an empty original shows the greyed undo instead of delete,
				// since there is nothing to delete.
				if (StringUtils.IsEmptyString(_origString)){
					btUndo.setBackgroundResource(R.drawable.undo_nosel);
					btDelete.setVisibility(View.GONE);
					btUndo.setVisibility(View.VISIBLE);
				} else {
					btUndo.setBackgroundResource(R.drawable.undo_nosel);
					btDelete.setVisibility(View.VISIBLE);
					btUndo.setVisibility(View.GONE);
				}
			}
		}
	}
}
