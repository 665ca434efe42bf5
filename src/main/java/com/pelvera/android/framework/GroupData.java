package com.pelvera.android.framework;

public class GroupData {

	/**
     * This class is used to set data for groups of items. 
     * 
     */

	
	protected String _group;
	protected int _index;
	protected String _caption;
	protected String _backGround;
	 
	/**
	 * Each instance holds the values for its own group.
	 */
	public GroupData(String group, int index, String caption, String backGround){
		_group = group;
		_index = index;
		_caption = caption;
		_backGround = backGround;
	}
	
	

}
