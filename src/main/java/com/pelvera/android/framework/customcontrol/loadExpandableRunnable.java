/*
 * Loads records from a collection into a shared CopyOnWriteArrayList for an expandable list view.
 * It reads either in blocks that continue from the view's last loaded index, or all at once when
 * the collection's loadall property is true. run marks the view as refreshing and then calls
 * loadItems. loadItems joins the collection's filter with the view's filter, reloads the records,
 * and in its finally block restores the original filter and the view flags. Progress is kept in
 * the view: lastIndexObjectView counts the records read and recordsEOF tells whether any remain.
 * _State starts at STATE_DONE, is RUNNING only while a load runs, and both loops stop once it is
 * DONE.
 */
package com.pelvera.android.framework.customcontrol;

import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IExpandableListView;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class loadExpandableRunnable implements Runnable {

	private CopyOnWriteArrayList<ListItemProperties> _listItems;
	private List<PropData> _propData;
	final Handler _handler;
	/**
	 * Holds STATE_DONE (0) by default until run sets STATE_RUNNING.
	 */
	private int _State;
	private Boolean _refresh;
	private ICollectionListView _collView;
	private XoneDataCollection _dataColl;
	private xoneApp _app;
	private XoneApplication _appData;
	/**
	 * Maximum number of records added by one browse call.
	 */
	private int MAX_RECORDS_LOAD;
	private int _MaxHeight;

	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;

	public loadExpandableRunnable(Handler handler,
			IExpandableListView collView,
			CopyOnWriteArrayList<ListItemProperties> listItems,
			List<PropData> propData, xoneApp app, XoneDataCollection dataCol,
			Boolean refresh, int maxRecordBlock, int nMaxHeight) {
		_listItems = listItems;
		_propData = propData;
		_handler = handler;
		_refresh = refresh;
		_collView = collView;

		_app = app;
		_appData = _app.appData();
		_dataColl = dataCol;
		MAX_RECORDS_LOAD = maxRecordBlock;
		_MaxHeight = nMaxHeight;
	}

	/**
	 * Resumes from the view's last index. With index 40 and a block of 20, records 40 to 59 are
	 * added and the index becomes 60. recordsEOF becomes true when no record remains after the
	 * block.
	 */
	private void loadItemsWithStartbrowse(XoneDataCollection coll)
			throws Exception {
		Vector<String> ids = new Vector<String>();

		if (coll != null) {
			try {
				// A failed StartBrowse is printed and rethrown, so loadItems can report it.
				coll.StartBrowse();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			try {
				int pos = 0;
				coll.MoveTo(_collView.getlastIndexObjectView());
				// The < test stops at the block size: a block size of 20 adds up to 20 records.
				while ((coll.getCurrentItem() != null)
						&& (_State == STATE_RUNNING)
						&& (pos < MAX_RECORDS_LOAD)) {
					_listItems.add(new ListItemProperties(_collView
							.getListViewContext(), _MaxHeight, coll
							.getCurrentItem(), _propData,
							2));
					// Checked after each add. When the state is DONE, the browse is ended and the
					// method returns without advancing the index for this record and without
					// updating recordsEOF.
					if (_State == STATE_DONE || isCancelled()) {
						try {
							coll.EndBrowse();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}

					coll.MoveNext();
					pos++;
					_collView.setlastIndexObjectView(_collView
							.getlastIndexObjectView() + 1);
				}

				// A null current item means the browse reached the end of the collection.
				_collView.setrecordsEOF(coll.getCurrentItem() == null);
				coll.EndBrowse();
			} catch (Exception e) {
				// The browse is also ended on error, then the exception is rethrown to loadItems.
				coll.EndBrowse();
				throw e;
			}

			try {
				ids.clear();
				isCancelled();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the whole collection unless it is already full and adds every record. It then sets the
	 * index to the record count and EOF to true, so 35 records give index 35. On cancellation it
	 * clears the collection and returns early.
	 */
	private void loadItemsWithLoadAll(XoneDataCollection coll)
			throws Exception {
		if (!coll.getFull())
			coll.LoadAll();

		long n = coll.getCount();

		for (int i = 0; i < n; i++) {
			_listItems.add(new ListItemProperties(_collView
					.getListViewContext(), _MaxHeight, coll.get(i),
					_propData, 2));

			if (_State == STATE_DONE || isCancelled()) {
				try {
					coll.Clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}

		_collView.setlastIndexObjectView((int) n);
		_collView.setrecordsEOF(true);

		try {
			isCancelled();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no collection or when loading throws, after showing the
	 * application error description or the exception message. Otherwise it returns true.
	 */
	private boolean loadItems(String sListID) {
		XoneDataCollection coll = null;
		String sOldFilter = null;

		try {
			// A refresh starts over: the list is emptied and the index and EOF are reset, so
			// browsing restarts at record 0.
			if (_refresh) {
				_listItems.clear();
				_collView.setlastIndexObjectView(0);
				_collView.setrecordsEOF(false);
			}

			coll = _dataColl;
			if (coll == null)
				return false;

			String sRecFilter = _collView.getFilter();

			// A collection filter "A=1" and a view filter "B=2" give "(A=1) AND (B=2)". Either one
			// alone is only wrapped in parentheses, and with neither the filter is empty.
			StringBuilder bldFilter = new StringBuilder();

			// Recoger el filtro de la collection
			sOldFilter = coll.getFilter();
			if (!TextUtils.isEmpty(sOldFilter)) {
				bldFilter.append("(");
				bldFilter.append(sOldFilter);
				bldFilter.append(")");
			}

			// Recoger el filtro de la vista
			if (!TextUtils.isEmpty(sRecFilter)) {
				if (bldFilter.length() > 0) // AND Anterior
					bldFilter.append(" AND ");

				bldFilter.append("(");
				bldFilter.append(sRecFilter);
				bldFilter.append(")");
			}

			coll.setFilter(bldFilter.toString());
			// Cleared after the filter changes, so the records loaded next follow the combined
			// filter.
			coll.Clear();
			// Load Items
			if (StringUtils
					.ParseBoolValue(coll.CollPropertyValue("loadall"), false))
				loadItemsWithLoadAll(coll);
			else
				loadItemsWithStartbrowse(coll);

			_State = STATE_DONE;
		} catch (Exception e) {
			if (_appData.getError() != null
					&& !TextUtils.isEmpty(_appData.getError().getDescription()))
				_app.ShowMessageBox(-1, "Error", _appData.getError()
						.getDescription(), "##DEFAULT##", "##DEFAULT##",
						1);
			else
				_app.ShowMessageBox(-1, "Error", e.getMessage(), "##DEFAULT##",
						"##DEFAULT##", 1);

			return false;
		} finally {
			// The finally block runs on every return, including when there is no collection. It
			// sets DONE, restores the original filter, clears the refreshing and async flags and
			// refreshes the footer with 1.
			_State = STATE_DONE;

			if (coll != null)
				coll.setFilter(sOldFilter); // poner el filtro orginal

			_collView.setIsListViewRefreshing(false);
			_collView.RefreshFooter(1);
			_collView.setisAsyncTaskExecuting(false);
		}

		return true;
	}

	/**
	 * True once _State is STATE_DONE, the same condition the load loops test.
	 */
	private boolean isCancelled() {
		return (_State == STATE_DONE);
	}

	@Override
	public void run() {
		// Must be set before loading, because the browse loop only runs while the state is
		// RUNNING. Loading then happens on whichever thread calls run.
		_State = STATE_RUNNING;
		_collView.setIsListViewRefreshing(true);
		_collView.setisAsyncTaskExecuting(true);
		_collView.RefreshFooter(0);

		loadItems(null);
	}
}
