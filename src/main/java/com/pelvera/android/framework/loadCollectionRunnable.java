/*
 * Loads rows from a data collection into a list view's shared item list as a Runnable. It runs on
 * whatever thread calls run and does its own start and end work there: busy flags,
 * RefreshFooter(0) before loading and RefreshFooter(1) afterwards. The filter and browse logic
 * matches the task class. Load-all mode is also chosen when the collection's owner object has an
 * empty id, and the "manual-load" property can skip loading the full collection. _State set to
 * STATE_DONE is what the private isCancelled reports, and the row loops stop on it.
 */
package com.pelvera.android.framework;

import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.Vector;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class loadCollectionRunnable implements Runnable{

	final Handler _handler;
	private ICollectionListView _collView;
	private int _nMaxHeight;
	private xoneApp _app;
	private XoneApplication _appData;
	private XoneDataCollection _dataColl;
	private Boolean _refresh;
	private int MAX_RECORDS_LOAD;
	
	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;
	private int _State;
	
	public loadCollectionRunnable(Handler handler,
								  ICollectionListView collView, 
							      xoneApp app, 
								  XoneDataCollection dataCol, 
								  Boolean refresh, 
								  int maxRecordBlock,
								  int nMaxHeight)
	{
		_handler = handler;
		_refresh = refresh;
		_collView = collView;
		_app = app;
		_nMaxHeight = nMaxHeight;
		_appData = _app.appData();
		_dataColl = dataCol;
		MAX_RECORDS_LOAD = maxRecordBlock;
	}
	
	/**
	 * Same block loop as the task class, but it publishes no progress; the view sees the rows when
	 * run calls RefreshFooter(1).
	 */
	private void loadItemsWithStartbrowse(XoneDataCollection coll) throws Exception{ 
		Vector<String> ids = new Vector<String>();
		
		if (coll == null)
			return;
		try
		{
			coll.StartBrowse();
		}
		catch (Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		
		try {
			int counter = 0;
			coll.MoveTo(_collView.getlastIndexObjectView());
			// The < test stops at the block size: a block size of 20 adds up to 20 rows.
			while (   coll.getCurrentItem() != null 
				   && _State == STATE_RUNNING 
				   && counter < MAX_RECORDS_LOAD){
				_collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), 
																	_nMaxHeight,
																	coll.getCurrentItem(), 
																	_collView.getlistPropData(),
																	2));
				
				if (_State == STATE_DONE || isCancelled())
				{
					try
					{
						coll.EndBrowse();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					return;
				}
				
				coll.MoveNext();
				
				counter++;
				// Raises the index for each row so that the next run resumes after the last one
				// added.
				_collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
			}

			_collView.setrecordsEOF((coll.getCurrentItem() == null));
			coll.EndBrowse();
		}
		catch (Exception ex)
		{
			coll.EndBrowse();
			throw ex;
		}
		
		try
		{
			ids.clear();
			isCancelled();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when "check-owner" is on (it defaults to true), an owner object exists and
	 * its id string is empty; an exception while reading the id leaves the result false.
	 */
	private boolean checkIfNewContentObject(XoneDataCollection coll){
		boolean isNew = false;
		
		if (coll != null){
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("check-owner"), true)){
				if (coll.getOwnerObject() != null){
					try{
						isNew = TextUtils.isEmpty(coll.getOwnerObject().GetObjectIdString());
					}catch(Exception ex){
					}
				}
			}
		}
		
		return isNew;
	}
	
	private void loadItemsWithLoadAll(XoneDataCollection coll) throws Exception{ 
		
		// LoadAll is skipped when the collection is already full, when its owner is new or when
		// "manual-load" is true; the items it already holds are then listed as they are.
		if (!coll.getFull() && !checkIfNewContentObject(coll) && !StringUtils.ParseBoolValue(coll.CollPropertyValue("manual-load"), false)){
			coll.LoadAll();
		}
		
		long counter = 0;
		// The count is read once before the loop, so items added during the loop are not listed.
		long max = coll.getCount();
		
		while (counter < max){
			_collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), 
																_nMaxHeight,
																coll.get((int) counter), 
																_collView.getlistPropData(),
																2));
			
			if (_State == STATE_DONE || isCancelled()){
				try{
					coll.Clear();
				}catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return;
			}
			counter++;
		}
		// The index is set to the number of items added here, not raised per row: 12 items give
		// 12, whatever the index was before.
		_collView.setlastIndexObjectView(((int)counter));
		_collView.setrecordsEOF(true);
		
		try
		{
			isCancelled();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}    
	
	/**
	 * Cancellation here just means _State has been set to STATE_DONE.
	 */
	private boolean isCancelled(){
		return (_State == STATE_DONE);
	}
	
	public void run(){ 
		_State = STATE_RUNNING;
		_collView.setIsListViewRefreshing(true);
		_collView.setisAsyncTaskExecuting(true);
		_collView.RefreshFooter(0);
		
		XoneDataCollection coll = null;
		String sOldFilter = null;
		String sRecFilter = null; 
		
		try {
			
			// With no pre-execute step, a refresh empties the list here on the thread that runs
			// the load.
			if (_refresh)
			{
				_collView.getListItems().clear();
				_collView.setlastIndexObjectView(0);
				_collView.setrecordsEOF(false);
			}
			
			coll = _dataColl;
			if (coll == null)
			{
				_State = STATE_DONE;
				return;
			}
			
			sRecFilter = _collView.getFilter();
			StringBuilder bldFilter = new StringBuilder();
			sOldFilter = coll.getFilter();
			if (!TextUtils.isEmpty(sOldFilter)){
				bldFilter.append("(");
				bldFilter.append(sOldFilter);
				bldFilter.append(")");
			}
			
			if (!TextUtils.isEmpty(sRecFilter)){
				if (bldFilter.length() > 0)
					bldFilter.append(" AND ");
				
				bldFilter.append("(");
				bldFilter.append(sRecFilter);
				bldFilter.append(")");
			}
			
			coll.setFilter(bldFilter.toString());
			
			// Only the browse path clears the collection first; the load-all path keeps items
			// already loaded.
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false) || checkIfNewContentObject(coll)){
				loadItemsWithLoadAll(coll);
			}else{
				coll.Clear();
				loadItemsWithStartbrowse(coll);
			}
			
			_State = STATE_DONE;
		} catch (Exception ex) {
			if ((_appData.getError() != null) && (!TextUtils.isEmpty(_appData.getError().getDescription()))){
				_app.ShowMessageBox(-1, "Error", _appData.getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
				_State = STATE_DONE;
			}
			else{
				_app.ShowMessageBox(-1, "Error", ex.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
			}
		}
		finally{
			// Always restores the filter and clears the busy flags, then RefreshFooter(1) updates
			// the footer for the result.
			_State = STATE_DONE;
			if (coll != null){
				coll.setFilter(sOldFilter);
			}
			_collView.setIsListViewRefreshing(false);
			_collView.RefreshFooter(1);
			_collView.setisAsyncTaskExecuting(false);
		}
	}
}
