/*
 * Pairs one menu entry with its list of child entries and optional key-value user properties,
 * forming one level of a menu tree.
 */
package com.pelvera.android.framework;

import android.util.Pair;

import java.util.ArrayList;

public class MenuParentItem {
	private MenuItemData _menu;
	private ArrayList<MenuParentItem> _list;
	private ArrayList<Pair<String, String>> _userProps;

	public MenuParentItem(MenuItemData Menu, ArrayList<MenuParentItem> List) {
		_menu = Menu;
		_list = List;
		_userProps = null;
	}
	
	/**
	 * Finalization clears the child list that was passed to the constructor, because the field
	 * holds that same list object.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		_menu = null;
		
		if (_list != null)
			_list.clear();
		
		if (_userProps != null)
			_userProps.clear();
	}

	public MenuItemData getParentMenu() {
		return _menu;
	}

	public ArrayList<MenuParentItem> getMenuList() {
		return _list;
	}
	
	public ArrayList<Pair<String, String>> getUserProps	() {
		return _userProps;
	}
	
	public void setUserProps(ArrayList<Pair<String, String>> UserProps) {
		_userProps = UserProps;
	}
}
