package com.pelvera.android.framework.menus;

import android.content.Context;
import android.widget.LinearLayout;

import com.pelvera.android.framework.MenuParentItem;

public class mainWizardView extends LinearLayout {
	/**
	 * Both fields are per instance, so every instance returns the list and context it was
	 * constructed with.
	 */
	private MenuParentItem _menulist;
	private Context _context;
	
	public mainWizardView(Context context, MenuParentItem list) {
		super(context);
		
		_context = context;
		_menulist = list;
	}

	public MenuParentItem getMenuList()
	{
		return _menulist;
	}
	
	public Context getParentContext(){
		return _context;
	}
}
