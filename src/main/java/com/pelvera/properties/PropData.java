/*
 * Places a named, titled property on a grid of relative line and position, with a group, a
 * subgroup and a sort state that starts at 0. compareTo orders by line, then by position, both
 * ascending.
 */
package com.pelvera.properties;

public class PropData implements Comparable<PropData> {

	private String _PropName;
	private int _RelativeLine;
	private int _RelativePosition;
	private int _group;
	private int _subgroup;
	private int _sortState;
	private String _PropTitle;

	public PropData(String propName,String propTitle, int relativeLine, int relativePosition,int group, int subgroup) {
		_PropName = propName;
		_RelativeLine = relativeLine;
		_RelativePosition = relativePosition;
		_group = group;
		_subgroup = subgroup;
		_sortState = 0;
		_PropTitle = propTitle;
	}

	/**
	 * Group and subgroup stay 0 here.
	 */
	public PropData(String propName,String propTitle, int relativeLine, int relativePosition) {
		_PropName = propName;
		_RelativeLine = relativeLine;
		_RelativePosition = relativePosition;
		_sortState = 0;
		_PropTitle = propTitle;
	}

	public String getPropName() {
		return _PropName;
	}

	public int getRelativeLine() {
		return _RelativeLine;
	}

	public int getRelativePosition() {
		return _RelativePosition;
	}
	
	public int getGroup() {
		return _group;
	}

	public int getSubGroup() {
		return _subgroup;
	}	

	@Override
	public int compareTo(PropData another) {
		Integer nLine = another.getRelativeLine();
		Integer nPosition = another.getRelativePosition();
		if (nLine == _RelativeLine)
			return 0 - nPosition.compareTo(_RelativePosition);
		else
			return 0 - nLine.compareTo(_RelativeLine);
	}
	
	public void setSortState(int _sortState) {
		this._sortState = _sortState;
	}
	public int getSortState() {
		return _sortState;
	}
	
	public void setPropTitle(String _PropTitle) {
		this._PropTitle = _PropTitle;
	}
	public String getPropTitle() {
		return _PropTitle;
	}
	
}
