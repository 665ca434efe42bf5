/*
 * Extends the collection list contract with a CopyOnWriteArrayList of PropData lists.
 */
package com.pelvera.list.interfaces;

import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IExpandableListView extends ICollectionListView {
	CopyOnWriteArrayList<List<PropData>> getChildsPropData();
}
