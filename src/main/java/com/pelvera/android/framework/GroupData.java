package com.pelvera.android.framework;

public class GroupData {

	/**
     * This class is used to set data for groups of items. 
     * 
     */

	
	protected static String _group;
	protected static int _index;
	protected static String _caption;
	protected static String _backGround;
	 
	/**
	 * The fields are static, so each new instance overwrites the values for all instances.
	 */
	public GroupData(String group, int index, String caption, String backGround){
		_group = group;
		_index = index;
		_caption = caption;
		_backGround = backGround;
	}
	
	

}
