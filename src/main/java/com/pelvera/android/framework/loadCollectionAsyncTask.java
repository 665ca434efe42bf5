/*
 * Loads a block of rows from a data collection into a list view's shared item list on a background
 * thread, and sets the list footer to show loading, no data or more rows. onPreExecute marks the
 * view busy, creates or empties the item list and starts the footer animation. doInBackground
 * calls run, which ANDs the view's filter onto the collection's filter, loads in load-all or
 * browse mode, and then puts the old filter back. lastIndexObjectView grows with each row added,
 * so the next browse-mode run resumes where this one stopped. _State lets setDoneState or
 * onCancelled stop the row loops, and onPostExecute or onCancelled clears the busy flags.
 */
package com.pelvera.android.framework;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

@SuppressWarnings("deprecation")
public class loadCollectionAsyncTask extends AsyncTask<Boolean, String, Void>
{
	private ICollectionListView _collView;
	private int _nMaxHeight;
	private xoneApp _app;
	private XoneApplication _appData;
	private XoneDataCollection _dataColl;
	/**
	 * Set by the constructor and overwritten in doInBackground with params[0]; onPreExecute reads
	 * the constructor value, run reads its own argument.
	 */
	private Boolean _refresh;
	/**
	 * Replaced by maxRecordBlock in the constructor; caps the rows added per run in browse mode
	 * only.
	 */
	private int MAX_RECORDS_LOAD = 20;
	
	static final int STATE_DONE = 0;
	static final int STATE_RUNNING = 1;
	/**
	 * Set to STATE_RUNNING by run, and to STATE_DONE by run, setDoneState and onCancelled; both
	 * row loops test it after each row.
	 */
	private int _State;
	
	public int getState() {
        return _State;
    }
	
	loadCollectionAsyncTask(ICollectionListView collView, 
							xoneApp app, 
							XoneDataCollection dataCol, 
							Boolean refresh, 
							int maxRecordBlock,
							int nMaxHeight)
	{
		_refresh = refresh;
		_collView = collView;
		_app = app;
		_nMaxHeight = nMaxHeight;
		_appData = _app.appData();
		_dataColl = dataCol;
		MAX_RECORDS_LOAD = maxRecordBlock;
	}
	@Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	// Both flags stay set until the finally block of onPostExecute or onCancelled clears them.
    	_collView.setisAsyncTaskExecuting(true);
    	_collView.setIsListViewRefreshing(true);
    	
    	// Created on the UI thread before the background loop adds to it; a CopyOnWriteArrayList
    	// lets the adapter iterate a snapshot while rows are added.
    	if (_collView.getListItems() == null)
    		_collView.setListItems(new CopyOnWriteArrayList<ListItemProperties>());
    	if (_refresh){
			// Emptied here on a refresh, while run resets lastIndexObjectView to 0, so list and
			// index start over together.
			_collView.getListItems().clear();
			
			if (_collView.getfooterview() != null){
				ImageView v = (ImageView) _collView.getfooterview().findViewById(R.id.footerimg);
				if (v != null){
		            // Moves the image from 36 px above its place down to it over one second,
		            // repeating until onPostExecute removes the animation.
		            TranslateAnimation animation = new TranslateAnimation(0,0,-36,0);
	                animation.setRepeatCount(Animation.INFINITE);
	                animation.setDuration(1000);
		            v.setAnimation(animation);
				}
	            
	            TextView txt = (TextView) _collView.getfooterview().findViewById(R.id.footertxt);
	            if (txt != null){
	            txt.setText(_collView.getListViewContext().getString(R.string.loading));
	            }
			}
    	}
    	Thread.yield();
    }
	
	@Override
    protected void onProgressUpdate(String...values)
    {
    	super.onProgressUpdate(values);
    	// The published value is ignored; each publish only refreshes the adapter so rows added so
    	// far appear.
    	_collView.RefreshListAdapter();
    }
	
    @Override
    protected void onPostExecute(Void result)
    {
    	super.onPostExecute(result);
    	
    	try
    	{
		    // An index still at 0 after the run means no row was added: the footer stays visible
		    // with the image hidden and the "nodata" text.
		    if (_collView.getlastIndexObjectView() == 0)
		    {
		    	if (_collView.getfooterview() != null)
		    	{
			    	_collView.getfooterview().setVisibility(View.VISIBLE);
			    	ImageView v = (ImageView) _collView.getfooterview().findViewById(R.id.footerimg);
			    	if (v != null)
			    	{
			    		if (v.getAnimation() != null)
			    		{
				    		// The duration is set to 0 before the animation is detached from the
				    		// view.
				    		v.getAnimation().setDuration(0);
				    		v.setAnimation(null);
			    		}
			    		v.setVisibility(View.GONE);
			    	}
			    	
			    	TextView txt = (TextView) _collView.getfooterview().findViewById(R.id.footertxt);
			    	if (txt != null)
			    		txt.setText(_collView.getListViewContext().getString(R.string.nodata));
		    	}
		    }
		    else
		    {
		    	// At end of records the footer is hidden and shrunk to 5 px; otherwise it is shown
		    	// at WRAP_CONTENT height for the next block.
		    	if (_collView.getrecordsEOF())
		    	{
		    		if (_collView.getfooterview() != null)
		    		{
		    			_collView.getfooterview().setVisibility(View.GONE);
				    	ViewGroup.LayoutParams ly = _collView.getfooterview().getLayoutParams();
				    	ly.height = 5;
				    	_collView.getfooterview().setLayoutParams(ly);
				    	
				    	ImageView v = (ImageView) _collView.getfooterview().findViewById(R.id.footerimg);
				    	if (v != null)
				    	{ 
				    		if (v.getAnimation() != null)
				    		{
				    			v.getAnimation().setDuration(0);
				    			v.setAnimation(null);
				    		}
				    	}
		    		}
		    	}
		    	else
		    	{
		    		if (_collView.getfooterview() != null)
		    		{
		    			_collView.getfooterview().setVisibility(View.VISIBLE);
				    	ViewGroup.LayoutParams ly = _collView.getfooterview().getLayoutParams();
				    	ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				    	_collView.getfooterview().setLayoutParams(ly);
		    		}
		    	}
		    }
	    	
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		// Runs even if a footer update throws, so the view is never left marked busy by this
    		// method.
    		_collView.setIsListViewRefreshing(false);
    		_collView.setisAsyncTaskExecuting(false);
    	}
    }
    
	@Override
	protected Void doInBackground(Boolean... params)
	{
		// params must hold at least one element.
		_refresh = params[0];
		run(null, params[0]);
		return null;
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		try
		{
			// Setting STATE_DONE makes the row loop stop at its next check.
			setDoneState();
			if (_dataColl == null)
				return;
			
			_dataColl.EndBrowse();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		} 
		finally 
		{
			_collView.setIsListViewRefreshing(false);
			_collView.setisAsyncTaskExecuting(false);
		}
	}
	
	/**
	 * Puts the one string into the varargs array; any exception from publishing is only printed.
	 */
	private void WrapPublish(String s)
	{
		try
		{
			String[] params = new String[1];
			params[0] = s;
			publishProgress(params);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
	/**
	 * Browse mode opens a browse, moves to lastIndexObjectView and adds rows until the block is
	 * full or the rows run out. For example, with the index at 40 and a block of 20, rows 40 to 59
	 * are added and the index ends at 60.
	 */
	private void loadItemsWithStartbrowse(XoneDataCollection coll) throws Exception
	{ 
		Boolean isCanceled = false;
		Vector<String> ids = new Vector<String>();
		
		if (coll == null)
			return;
		try
		{
			coll.StartBrowse();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Rethrown so that run shows the error message.
			throw ex;
		}
		
		try
		{
			int counter = 0;
			// counter stops at the block size: a block size of 20 adds up to 20 rows.
			coll.MoveTo(_collView.getlastIndexObjectView());
			while (coll.getCurrentItem() != null && _State == STATE_RUNNING && counter < MAX_RECORDS_LOAD)
			{
				_collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), 
																	_nMaxHeight,
																	coll.getCurrentItem(), 
																	_collView.getlistPropData(),
																	2));
				
				// When stopped, the browse is ended and the method returns without setting
				// recordsEOF or publishing progress.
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
				_collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
			}

			// recordsEOF is true only when the cursor has no current row. If the block limit ended
			// the loop, a row still follows, so it stays false.
			_collView.setrecordsEOF((coll.getCurrentItem() == null));
			coll.EndBrowse();
		}
		catch (Exception ex)
		{
			// Ends the browse before the exception goes back up to run.
			coll.EndBrowse();
			throw ex;
		}
		
		try
		{
			ids.clear();
			if (!isCanceled && !isCancelled()){
				WrapPublish("true");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Load-all mode loads the collection only if it is not already full, then adds its items from
	 * index 0 to getCount()-1. Each added item raises the index by 1, and recordsEOF is set to
	 * true once the loop has finished.
	 */
	private void loadItemsWithLoadAll(XoneDataCollection coll) throws Exception
	{ 
		
		if (coll.getFull() == false){
			coll.LoadAll();
		}
		
		int counter = 0;
		
		while (counter < coll.getCount()){
			_collView.getListItems().add(new ListItemProperties(_collView.getListViewContext(), 
																_nMaxHeight,
																coll.get(counter), 
																_collView.getlistPropData(),
																2));
			
			if (_State == STATE_DONE || isCancelled()){
				try{
					// A stop clears the collection and returns without setting recordsEOF or
					// publishing.
					coll.Clear();
				}catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return;
			}
			counter++;
			_collView.setlastIndexObjectView(_collView.getlastIndexObjectView() + 1);
		}
		
		_collView.setrecordsEOF(true);
		
		try
		{
			if (!isCancelled()){
				WrapPublish("true");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs the whole load on the calling thread and ends with _State at STATE_DONE in every case,
	 * including a null collection or an error.
	 */
	public void run(String sFilter, Boolean refresh) 
	{
		_State = STATE_RUNNING;
		XoneDataCollection coll = null;
		String sOldFilter = null;
		String sRecFilter = null; 
		
		try {
			
			if (refresh)
			{
				// Starts the first block at row 0 with no end-of-records flag left over from an
				// earlier run.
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
			// Example: collection filter "a=1" and view filter "b=2" give "(a=1) AND (b=2)"; with
			// only one set, it is wrapped alone; with neither, the filter is "".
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
			// The collection is cleared before either load path.
			coll.Clear();
			// The "loadall" collection property is parsed as a boolean and defaults to false.
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("loadall"), false)){
				loadItemsWithLoadAll(coll);
			}else{
				loadItemsWithStartbrowse(coll);
			}
			
			_State = STATE_DONE;
		} catch (Exception ex) {
			// The message uses the application's error description when it has one, and otherwise
			// the exception's message.
			if ((_appData.getError() != null) && (!TextUtils.isEmpty(_appData.getError().getDescription()))){
				_app.ShowMessageBox(-1, "Error", _appData.getError().getDescription(), "##DEFAULT##", "##DEFAULT##", 1);
				_State = STATE_DONE;
			}
			else{
				_app.ShowMessageBox(-1, "Error", ex.getMessage(), "##DEFAULT##", "##DEFAULT##", 1);
			}
		}
		finally{
			_State = STATE_DONE;
			// Puts back the collection's own filter, even after an error, so the view's filter
			// does not stay on it.
			if (coll!=null){
				coll.setFilter(sOldFilter);
			}
		}
	}
	
	public void setDoneState() {
        _State = STATE_DONE;
    }
}
