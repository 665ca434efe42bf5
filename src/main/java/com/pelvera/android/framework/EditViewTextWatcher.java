/*
 * Watches an edit field's text. After each change it strips characters that do not fit the field's
 * mask, then switches the row's delete and undo buttons depending on whether the text differs from
 * the value the field started with. A change also marks the field, by its tag, as the parent
 * activity's selected property unless the parent is refreshing or running a script.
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

public class EditViewTextWatcher implements TextWatcher {

	private View _parentView;
	private String _origString;
	private XoneBaseActivity _parent;
	private String _mask;	

	public EditViewTextWatcher(Activity parent, View v, String value, String mask)	{
		_parentView = v;
		_origString = value;
		_parent = (XoneBaseActivity) parent;
		setMask(mask);
	}
	
	/**
	 * An Editable's toString never returns null, so a null original value always counts as
	 * changed.
	 */
	private Boolean checkIfStringChange(Editable v) {
		if (_origString == null)
			return (v.toString() == null)? false: true;
		return !_origString.equals(v.toString());
	}

	/**
	 * Checks each character against the mask character at the same index: A/Z need an uppercase
	 * letter, a/z a lowercase one, X uppercase or a digit, x lowercase or a digit, N/# a digit,
	 * and any mask character also accepts itself literally. Rejected characters are deleted, and
	 * so are characters beyond the mask's length unless the mask ends with "$". E.g. mask "NN"
	 * turns "1a" into "1", and mask "N" turns "12" into "1".
	 */
	private void applyMask(Editable text) {
		if (TextUtils.isEmpty(_mask) == false) {
			char ch;
			
			for(int i=0; i < text.length(); i++) {
				ch = text.charAt(i);
	
				
				if (i < _mask.length()) {
					if ((_mask.charAt(i) == 'A') || (_mask.charAt(i) == 'Z')) {
						if ((Character.isLetter(ch) == true) && (Character.isUpperCase(ch) == true))
							continue;
					}
					else if ((_mask.charAt(i) == 'a') || (_mask.charAt(i) == 'z')) {
						if ((Character.isLetter(ch) == true) && (Character.isLowerCase(ch) == true))
							continue;	
					}
					else if (_mask.charAt(i) == 'X') {
						if (((Character.isLetter(ch) == true) && (Character.isUpperCase(ch) == true)) || (Character.isDigit(ch) == true))
							continue;	
					}
					else if (_mask.charAt(i) == 'x') {
						if (((Character.isLetter(ch) == true) && (Character.isLowerCase(ch) == true)) || (Character.isDigit(ch) == true))
							continue;	
					}
					else if ((_mask.charAt(i) == 'N') || (_mask.charAt(i) == '#')) {
						if (Character.isDigit(ch) == true)
							continue;
					}
					if ((_mask.charAt(i) == ch))
						continue;
					text.delete(i, i + 1);
				}
				else {
					if (_mask.charAt(_mask.length() - 1) != '$')
						text.delete(i, i + 1);
				}
			}
		}
	}

	/**
	 * Changing v inside this callback makes Android call afterTextChanged again with the masked
	 * text.
	 */
	public void afterTextChanged(Editable v) {
		applyMask(v);
		
		ImageButton btDelete = (ImageButton) Utils.getViewFirstID(_parentView, R.id.editdelete);
		ImageButton btUndo = (ImageButton) Utils.getViewFirstID(_parentView, R.id.editundo);
		
		if (btDelete == null || btUndo == null) return;

		if (checkIfStringChange(v)) {
	        btUndo.setBackgroundResource(R.drawable.undo_icon);
	        btDelete.setVisibility(View.GONE);
	        btUndo.setVisibility(View.VISIBLE);
	        if(_parent != null)
	        {
		        	// Selection follows only edits made while the parent is neither refreshing nor
		        	// running a script.
		        	if (_parent.getisRefreshing() == false && _parent.getisExeScript() == false) {		        		
        			String sProp = (String)_parentView.getTag();
        			if (TextUtils.equals(sProp, _parent.getPropSelected()) == false) {		        		
			        	_parent.setPropSelected(sProp);
			        	_parent.setViewSelected(_parentView);
        			}
		        }
	        }
		} else {
			// For unchanged text, delete is offered only when there is an original value;
			// otherwise undo stays visible in its unselected look.
			if (StringUtils.IsEmptyString(_origString) == false)
			 {
		    	btUndo.setBackgroundResource(R.drawable.undo_nosel);
		        btDelete.setVisibility(View.VISIBLE);
		        btUndo.setVisibility(View.GONE);
		        
			 }
			else
			 {
		    	btUndo.setBackgroundResource(R.drawable.undo_nosel);
		        btDelete.setVisibility(View.GONE);
		        btUndo.setVisibility(View.VISIBLE);
			 }
		}
		
	}

	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}

	private void setMask(String _mask) {
		this._mask = _mask;
	}

	@SuppressWarnings("unused")
	private String getMask() {
		return _mask;
	}

}
