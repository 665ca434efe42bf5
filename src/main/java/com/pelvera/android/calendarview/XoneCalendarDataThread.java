/*
 * Background worker that fills a map from day to calendar items using a data collection, then
 * tells a UI handler to refresh. run calls populateList, which empties the map, applies the macros
 * to the collection and chooses one of two loaders. Either all items are read by index, or the
 * collection is browsed one row at a time with at most 100 rows. Browsing posts message 404 after
 * each row, and 405 is posted when loading ends unless the thread was cancelled. Cancel sets a
 * volatile flag that the loaders check between rows, so a load can stop early.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarDataThread extends Thread {

	private XoneDataCollection _datacoll;
	private Context _context;
	private Handler _handler;
	private int _maxHeight;
	private XoneDataObject _objParent;
	private String _parentPropName;
	private String[] _macros;
	private List<PropData> _properties;
	/**
	 * Map shared with the caller; it is emptied and refilled in place, so the UI sees rows as they
	 * arrive.
	 */
	private Map<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private int _lastPosition;
	private String _propDateFrom;
	
	/**
	 * Volatile so a Cancel call from another thread is seen by the loop running in run.
	 */
	private volatile boolean _cancel = false;
	
	public XoneCalendarDataThread(Context context, Handler handler,
			int maxHeight, XoneDataObject objParent, String parentPropName, XoneDataCollection datacoll,
			String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, int lastPosition, String propDateFrom) {
		this._context = context;
		this._handler = handler;
		this._maxHeight = maxHeight;
		this._objParent = objParent;
		this._parentPropName = parentPropName;
		this._datacoll = datacoll;
		this._macros = macros;
		this._properties = properties;
		this._listItems = listItems;
		this._lastPosition = lastPosition;
		this._propDateFrom = propDateFrom;
	}
	
	public XoneCalendarDataThread(Context context, Handler handler,
			int maxHeight, XoneDataCollection datacoll,
			String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, int lastPosition, String propDateFrom) {
		this._context = context;
		this._handler = handler;
		this._maxHeight = maxHeight;
		this._objParent = null;
		this._parentPropName = null;
		this._datacoll = datacoll;
		this._macros = macros;
		this._properties = properties;
		this._listItems = listItems;
		this._lastPosition = lastPosition;
		this._propDateFrom = propDateFrom;
	}

	/**
	 * Read special macros from collection property values
	 * 
	 * @param objItem
	 *            XoneDataObject who macros will be read from collection
	 * @param coll
	 *            XoneDataCollection
	 * @param macros
	 *            List of macros in collection
	 */
	private void EvaluateMacros(final XoneDataObject objItem,
			XoneDataCollection coll, String[] macros) {
		// Each macro looks like name(value). A macro with a value goes through
		// objItem.PrepareSqlString when there is an object; a macro with no value is set with
		// null. Any exception stops the remaining macros and is only printed.
		if (macros != null && macros.length > 0) {
			try {
				for (int i = 0; i < macros.length; i++) {
					String sMacro = getMacroName(macros[i]);
					String sValue = getMacroValue(macros[i]);

					if ((sMacro != null) && (sValue != null)) {
						// Values go through the object's PrepareSqlString. If objItem is null the
						// value is set as it is.
						coll.setMacro(sMacro, objItem != null ? objItem.PrepareSqlString(sValue) : sValue);
					} else if (sMacro != null) {

						coll.setMacro(sMacro, sValue);
					}
				}
			} catch (Exception e) {
				System.out.print("Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Helper method to find out if a macro from collection has a value or
	 * evaluates another macro or object
	 * 
	 * @param macro
	 *            Complete macro string, something like #macro1(::obj:propname)
	 * @return The macro value
	 */
	private String getMacroValue(String macro) {
		int n, _n;
		String ret = null;

		try {
			// Text between the first "(" and the last ")" is the value, e.g. "m(abc)" gives "abc".
			// With no ")" the value runs to the end of the string, and "m()" gives null.
			n = macro.indexOf("(");

			if (n >= 0) {
				_n = macro.lastIndexOf(")");

				if (_n < 0)
					_n = macro.length();

				if (n + 1 < _n) {
					ret = macro.substring(n + 1, _n);
				}
			}
		} catch (Exception e) {

		}

		return ret;
	}

	/**
	 * Helper method to find out if a macro from collection has a string name
	 * 
	 * @param macro
	 *            Complete macro string, something like #macro1(::obj:propname)
	 * @return Macro name, something like macro1
	 */
	private String getMacroName(String macro) {
		int n;
		String ret = null;

		try {
			if (macro == null || TextUtils.isEmpty(macro))
				ret = null;
			else {
				// Text before the first "(" is the name, e.g. "m(abc)" gives "m"; a string with no
				// "(" is used whole as the name.
				n = macro.indexOf("(");

				if (n < 0)
					ret = macro;
				else {
					if (n >= macro.length())
						ret = null;
					else
						ret = macro.substring(0, n);
				}
			}
		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

	private void sendRefreshAdapter(int evType) {
		if (_handler != null && _handler.getLooper() != null
				&& _handler.getLooper().getThread() != null) {

			// A message is not queued if one of the same type is already pending, so the 404 sent
			// per row collapses into one refresh while the UI catches up.
			if (!_handler.hasMessages(evType)) {
				Message msg = _handler.obtainMessage(evType);
				
				if (!TextUtils.isEmpty(_parentPropName)) {
					Bundle b = new Bundle();
					b.putString("prop", _parentPropName);
					msg.setData(b);
				}
				
				_handler.sendMessage(msg);
			}
		}
	}

	private void loadItemsWithStartbrowse(XoneDataCollection coll,
			List<PropData> properties,
			Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom) throws Exception {
		try {
			if (!isInterrupted() && !_cancel) {

				if (listItems == null)
					listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

				List<AttributeData> listAttr = new ArrayList<AttributeData>();
				listAttr.add(new AttributeData("datefrom", true, false));
				listAttr.add(new AttributeData("dateto", true, false));
				listAttr.add(new AttributeData("timeto", true, false));
				listAttr.add(new AttributeData("timefrom", true, false));
				listAttr.add(new AttributeData("duration", true, false));
				listAttr.add(new AttributeData("allday", true, false));
				listAttr.add(new AttributeData("calendar-tooltip", true, false));
				listAttr.add(new AttributeData("subject", true, false));
				listAttr.add(new AttributeData("calendar-place", true, false));
				listAttr.add(new AttributeData("calendar-description", true, false));

				Map<String, String> map = XoneRuntimeUtils.getListPropFromObjectAttrValue(coll, listAttr, true);

				coll.StartBrowse();

				int i = 0;
				Calendar c;
				// Reads at most 100 rows; each item is filed under the day of its propDateFrom
				// value with the time zeroed, and rows with no date are skipped.
				for (i = 0; coll.getCurrentItem() != null && i < 100; i++) {
					c = ObjUtils.SafeToDateFromInstance(coll.getCurrentItem().get(propDateFrom));
					ObjUtils.ZeroCalendarTime(c);

					if (c != null) {
						ArrayList<ListCalendarItemsProperties> aList = (ArrayList<ListCalendarItemsProperties>) listItems
								.get(c);

						if (aList == null)
							aList = new ArrayList<ListCalendarItemsProperties>();

						aList.add(new ListCalendarItemsProperties(_context,
								_maxHeight, coll.getCurrentItem(), properties,
								map, 2));

						listItems.put(c, aList);
					}
					
					// Cancellation is checked both before and after MoveNext, so a stop request
					// never moves past more than one row.
					if (isInterrupted() || _cancel) {
						break;
					}

					coll.MoveNext();
					sendRefreshAdapter(404);

					if (isInterrupted() || _cancel) {
						break;
					}
				}

				coll.EndBrowse();
			}

		} catch (Exception e) {
			// EndBrowse runs on failure too, then the exception is rethrown to populateList, which
			// prints it.
			coll.EndBrowse();
			throw e;
		}
	}

	private void loadItemsInMemory(XoneDataCollection coll,
			List<PropData> properties,
			Map<Calendar, List<ListCalendarItemsProperties>> listItems,
			String propDateFrom) throws Exception {

		if (listItems == null)
			listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

		List<AttributeData> listAttr = new ArrayList<AttributeData>();
		listAttr.add(new AttributeData("datefrom", true, false));
		listAttr.add(new AttributeData("dateto", true, false));
		listAttr.add(new AttributeData("timeto", true, false));
		listAttr.add(new AttributeData("timefrom", true, false));
		listAttr.add(new AttributeData("duration", true, false));
		listAttr.add(new AttributeData("allday", true, false));
		listAttr.add(new AttributeData("calendar-tooltip", true, false));

		Map<String, String> map = XoneRuntimeUtils
				.getListPropFromObjectAttrValue(coll, listAttr, true);

		Calendar c;

		for (int i = 0; i < coll.getCount(); i++) {
			c = ObjUtils.SafeToDateFromInstance(coll.get(i).get(propDateFrom));
			ObjUtils.ZeroCalendarTime(c);
			
			// The date is converted before the cancellation check, but a cancelled load breaks
			// before that item is added.
			if (isInterrupted() || _cancel) {
				break;
			}

			if (c == null)
				continue;

			ArrayList<ListCalendarItemsProperties> aList = (ArrayList<ListCalendarItemsProperties>) listItems.get(c);

			if (aList == null)
				aList = new ArrayList<ListCalendarItemsProperties>();

			aList.add(new ListCalendarItemsProperties(_context, _maxHeight, coll
					.get(i), properties, map, 2));

			listItems.put(c, aList);
		}

		// The collection is emptied once every item has been wrapped.
		coll.Clear();
	}

	private void ClearCalendarProperties(Map<Calendar, List<ListCalendarItemsProperties>> listItems) {
		if (listItems == null || listItems.size() == 0)
			return;

		Iterator<List<ListCalendarItemsProperties>> col = listItems.values().iterator();
		List<ListCalendarItemsProperties> lst;
		
		// Inner lists are cleared as well as the map, so holders of an old list also see it empty.
		while (col.hasNext()) {
			lst = col.next();
			lst.clear();
		}

		listItems.clear();
	}

	private void populateList(XoneDataObject objParent, XoneDataCollection coll,
			String[] macros, List<PropData> properties,
			Map<Calendar, List<ListCalendarItemsProperties>> listItems, int lastPosition, String propDateFrom) {

		if (coll == null)
			ClearCalendarProperties(listItems);
		else {
			try {
				if (listItems != null) {
					ClearCalendarProperties(listItems);
				} else
					listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

				EvaluateMacros(objParent, coll, macros);
				boolean bLoadAll = false;

				if (isInterrupted() || _cancel) {
					return;
				}

				// A parent with an object id, or check-owner set to "false", means browsing; a
				// parent with no id means loading everything. With no parent, only the loadall
				// property decides, and it defaults to false.
				if (objParent != null) {
					if ((objParent.GetObjectIdString() != null)
							|| (StringUtils.StringsAreEqual(coll
									.CollPropertyValue("check-owner"), "false")))
					{
						// Objeto de instancia
						bLoadAll = false;
					} else {
						// Objeto de tipo
						bLoadAll = true;
					}
				}

				if (!bLoadAll)
					bLoadAll = StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false);
				
				if (bLoadAll)
					loadItemsInMemory(coll, properties, listItems, propDateFrom);
				else {
					// The collection is emptied before browsing so StartBrowse reads fresh rows.
					coll.Clear();
					loadItemsWithStartbrowse(coll, properties, listItems, propDateFrom);
				}
			} catch (Exception e) {
				System.out.print("Error: " + e.getMessage());
			} finally {
				// Message 405 is sent after success or failure, but not after cancellation, so a
				// cancelled load never triggers the final refresh.
				if (!isInterrupted() && !_cancel)
					sendRefreshAdapter(405);
			}
		}
	}
	
	public void Cancel() {
		_cancel = true;
	}

	@Override
	public void run() {
		populateList(_objParent, _datacoll, _macros, _properties, _listItems, _lastPosition, _propDateFrom);
	}

}
