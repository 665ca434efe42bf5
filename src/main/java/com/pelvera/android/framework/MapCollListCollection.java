/*
 * An Android activity that shows a data collection as a scrolling list, loading rows in blocks
 * through loadCollectionAsyncTask and passing them to the list adapter through the
 * ICollectionListView getters and setters. onCreate reads the collection's properties, builds the
 * header (buttons, sort list, grid header), an optional filter drawer and the footer, then starts
 * the first load. The permission mask taken from the intent decides which buttons and which
 * long-press options appear, and whether a tap opens the edit screen or the read-only view.
 * Background work talks to the UI thread through `handler`, which dispatches on `what` or, when
 * that is zero, on `arg1`. Every reload goes through startProgressThread, which stops any running
 * task before starting a new one.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class MapCollListCollection extends XoneBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ICollectionListView {
	/**
	 * Static, so each new instance of this activity overwrites the application references set by
	 * the previous one in onCreate.
	 */
	private static xoneApp _appAndroid = null;
	private static XoneApplication _appData = null;
	private Boolean _hasMenu = null;	
	private Boolean _hasASFilter = null;
	private Boolean _longClickExecute = null;
	private boolean _isWaitDialog;
	private String _collName = null;
	/**
	 * Permission bits used in this class: 0x01 shows the New button, 0x02 allows editing, 0x04
	 * allows deleting, 0x10 enables the filter drawer and 0x200 allows read-only viewing.
	 */
	private int _CollMask;
	private String _filter = null;
	private String _longPressID = null;
	public int _lastIndexObjectView = 0;
	public Boolean _recordsEOF;
	private xoneListAdapter _listAdapter = null;
	private List<PropData> _listPropData = null;
	private List<PropData> _listHeader = null;
	/**
	 * Exposed through getListItems and setListItems; a copy-on-write list lets iteration continue
	 * while another thread adds or removes items.
	 */
	private CopyOnWriteArrayList<ListItemProperties> _listItems = null;	
	private loadCollectionAsyncTask progressThread = null;
	
	private View _viewSelected = null;
	protected static final String DEFAULT_FILES_PATH = "files/";
	protected static final String FALSE_VALUE = "false";
	protected static final String TRUE_VALUE = "true";
	protected static final String PROP_ATTR_TYPE = "type";
	protected static final String PROP_ATTR_NAME = "name";
	protected static final String PROP_ATTR_NEWLINE = "newline";
	protected static final String PROP_ATTR_FIELDSIZE = "fieldsize";
	protected static final String PROP_TYPE_TEXT = "T";
	protected static final String PROP_NAME = "prop";
	protected static final String PROP_TYPE_IMAGEN = "IMG";
	protected static final String PROP_TYPE_PHOTO = "PH";
	
	/**
	 * Rows fetched per block; onCreate sets it from the collection's "records-limit" property,
	 * falling back to 20.
	 */
	private int MAX_RECORD_BLOCK = 0;
	private RelativeLayout _headerview = null;
	private LinearLayout _footerview = null;
	private Boolean _isEditOneObject = null;
	/**
	 * Screen height minus the status bar, handed to every load task.
	 */
	private int _MaxHeight = 0;
	private SlidingDrawer _filterSlider = null;
	private Boolean _isFilterSlideShow = null;
	private Thread _getMoreRecords = null;
	private Boolean _isRefreshing = null;
	private Boolean _isListViewRefreshing = null;
	private Boolean _isAsyncTaskExecuting = null;
	private MainListViewCustom _MainListCustom = null;
	
	/**
	 * Called when the user picks a date in dialog 2000; writes the locale-formatted date into the
	 * view chosen through setViewSelected, and does nothing if no view was chosen.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                try {
                	if (_viewSelected != null) {
                		Calendar c = Calendar.getInstance();
                		// monthOfYear is zero-based as the DatePicker delivers it, which matches
                		// what Calendar.set expects, so it is passed through unchanged.
                		c.set(year, monthOfYear, dayOfMonth);

                		StringBuilder sTmp = new StringBuilder(Utils.getDateFormatLocale(MapCollListCollection.this, c));
                		((TextView)_viewSelected).setText(sTmp.toString());
                	}
                } catch (Exception ex) {
                	ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
                }
            }
        };
        
    /**
     * Called from dialog 2001; writes hour and minute joined by a colon with no zero padding, so 9
     * and 5 become "9:5".
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
    	new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                try {
                	if (_viewSelected != null) {                		
                		((TextView)_viewSelected).setText(hourOfDay + ":" + minute);
                	}
                } catch (Exception ex) {
                	ErrorsJobs.ErrorMessage(handler, "", ex, _appData);
                }
            }
    };

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlistcollection);
        _filter = null;
        _longPressID = null;
        // The collection name extra is required: if GetCollection finds nothing for it, the
        // activity finishes at once.
        _collName = this.getIntent().getStringExtra("collname");
        _appAndroid = ((xoneApp) getApplication());
        _appData = _appAndroid.appData();
        _filterSlider = null;
        _isFilterSlideShow = false;
        _longClickExecute = false;
        _isListViewRefreshing = false;
        _lastIndexObjectView = 0;
        _recordsEOF = false;
        MAX_RECORD_BLOCK = 20;
        
        //Crea objeto List Custom
        _MainListCustom = new MainListViewCustom(this);
        _MainListCustom.setDivider(null);
        _MainListCustom.setDividerHeight(Utils.convertFromDIPtoPixel(getApplicationContext(), 4));
        _MainListCustom.setSelector(R.drawable.listselectortemplate);
        _MainListCustom.setId(R.id.mainlist);
        _MaxHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
        
        //Establecer los LayoutParams de la lista
        RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistview);
        ly.addView(_MainListCustom, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        
        // A freshly created activity has no list yet, so this normally takes the else branch and
        // creates the shared item list.
        if (_listItems != null) {
        	_listItems.clear();        	
        	notifyAdapterDataChange();
        }
        else {
        	_listItems = new CopyOnWriteArrayList<ListItemProperties>();
        }
        
        //Obtenemos la colección
        XoneDataCollection coll;
        try {
        	coll = _appData.GetCollection(_collName);
        	if(coll == null) {
                finish();
                return;
        	}
        	
        	if (_listPropData == null) {
        		_listPropData = new ArrayList<PropData>();
        	} else {
        		_listPropData.clear();
        	}
        	
        	// Re-read here because the collection may override the default block size of 20.
        	MAX_RECORD_BLOCK = Utils.getIntegerValue(coll.CollPropertyValue("records-limit"), 20);
	        _listPropData = CollectionViewUtils.getListNodes(coll, 2);
	        // Only properties flagged as grid headers; when this list is non-empty, a header row
	        // is drawn and the sort list is not added.
	        _listHeader = CollectionViewUtils.getListNodes(coll, 2, "grid-header", TRUE_VALUE, FALSE_VALUE);
	        _CollMask = 0xFF;
	        String editMask = null;
	        try {
	        	if(StringUtils.IsEmptyString(editMask)) {
	        		// When the "mask" extra is missing, 0xFF is used, which grants every bit from
	        		// 0x01 to 0x80 but not 0x200.
	        		_CollMask = this.getIntent().getIntExtra("mask", 0xFF);
	        	}else {
	        		_CollMask = Integer.valueOf(editMask);
	        	}
	        }catch(NumberFormatException ex) {
	        }
	        
	        // An empty bgcolor gives a white list; any other value must be a colour string
	        // Color.parseColor accepts, or the exception reaches the outer catch and the activity
	        // finishes.
	        String bgColor = coll.CollPropertyValue("bgcolor");
	        if(TextUtils.isEmpty(bgColor)) {
	        	_MainListCustom.setBackgroundColor(0xffffffff);
	        }else {
	        	_MainListCustom.setBackgroundColor(Color.parseColor(bgColor));
	        }
	        
	        //Comprobamos si tenemos menú
	        _hasMenu = Utils.checkMask(_CollMask, 95);
	        
	        //Comprobamos si tenemos el filter
	        _hasASFilter = false;
	        // The filter drawer is built only when the collection declares an "asfilter" node and
	        // the mask has bit 0x10.
	        if(coll.getProperties().SelectSingleNode("asfilter") != null) {
	            if (Utils.checkMask(_CollMask, 0x10)) {
                    _hasASFilter = true;
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainlistview);
                    if (rl != null) {
                        _filterSlider = (SlidingDrawer)View.inflate(this, R.layout.asfiltertemplate, null);
                        LinearLayout slideContent = (LinearLayout) _filterSlider.findViewById(R.id.asfiltercontentLayout);
                        if (slideContent != null) {
                            XoneASFilter v = new XoneASFilter(this, coll);
                            Button btfilter = (Button)slideContent.findViewById(R.id.asfilterbutton);
                            btfilter.setOnClickListener(this);
                            slideContent.addView(v, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            rl.addView(_filterSlider, lp);
                                        
                            //Crear filter string
                            createFilter(slideContent);
                            
                            // While the drawer is open, the header buttons are disabled, and
                            // onItemClick and onItemLongClick ignore touches.
                            _filterSlider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
                                public void onDrawerOpened() {
                                    _isFilterSlideShow = true;
                                    setEnableToViewInViewGroup(_headerview, false);
                                }});
                                    
                            _filterSlider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
                                public void onDrawerClosed() {
                                    _isFilterSlideShow = false;
                                    setEnableToViewInViewGroup(_headerview, true);
                                }});
                            }

                        }
                    }	            
	        }
        }catch(Exception ex) {
        	//Se finaliza la carga de la lista
    		finish();
        	return;
        }
        
        
        //Añadimos la cabecera y el pie a la lista
        addHeaderToListView();
        if (_headerview != null) {
        	_MainListCustom.addHeaderView(_headerview, null, true);
        }
        
        // The footer is added as not selectable; the loader can reach it through getfooterview.
        _MainListCustom.addFooterView(addFooterView(), null, false);
        
        try {
	        _listAdapter = new xoneListAdapter(_appAndroid, this.handler, this, _appAndroid.appData().GetCollection(_collName), this, 0, StringUtils.ParseBoolValue(coll.CollPropertyValue("edit-inrow"), false));
			_MainListCustom.setAdapter(_listAdapter);
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
		_MainListCustom.setTextFilterEnabled(false);
		_MainListCustom.setOnItemClickListener(this);
		_MainListCustom.setOnItemLongClickListener(this);
		// Starts the first block load; the adapter and the header must already exist.
		startProgressThread();        
    }
    
    /**
     * Used for each full reload: sort change, filter, refresh, delete and auto-refresh after an
     * edit. It always cancels the previous task before starting a new one that loads from the
     * first block.
     */
    private void startProgressThread( ) {
    	stopprogressThread();
    	
    	try {
			progressThread = new loadCollectionAsyncTask(this, _appAndroid, _appAndroid.appData().GetCollection(_collName), true, MAX_RECORD_BLOCK, _MaxHeight);
			progressThread.execute(true);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Waits on a worker thread while the current task reports state 1, polling every 100 ms, then
     * posts arg1 702 so the next block is started on the UI thread. The message has `what` 0, so
     * the handler dispatches on arg1.
     */
    public void getMoreRecords () {
    	new Thread(new Runnable() {
			public void run() {
				if(!(progressThread == null)) {
					//Esperar mientras la carga sigue en ejecución
		    		while(progressThread.getState() == 1) {
		    			try {
			    			Thread.sleep(100);
		    			} catch (InterruptedException e1) {
		    				e1.printStackTrace();
		    			}
		    			Thread.yield();
		    		}
				}            	
				
				Message msg = handler.obtainMessage();
				msg.arg1 = 702;
				handler.sendMessage(msg);
			}
		}).start();
    }
    
    /**
     * The cancel loop runs only while the list view is refreshing: it retries cancel up to 100
     * times with 50 ms pauses, about five seconds at most, and leaves the loop as soon as cancel
     * returns false. In every case the task reference is then dropped.
     */
    private void stopprogressThread( ) {
    	if(!(progressThread == null)) {
            long i = 0;            
            
            while (_isListViewRefreshing && (i < 100)) {
                try {
                    Boolean bOut = progressThread.cancel(true);
                    if (bOut) {
                        Thread.sleep(50);
                        Thread.yield();
                        i++;
                    }
                    else
                        break;
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
    		
            progressThread = null;
    	}
    }
    
    public void setPropSelected(String value) {
    	_propSelected = value;
    }
    
    public void setViewSelected(View value) {
    	_viewSelected = value;
    }
    
    /**
     * Errors from individual children are swallowed, so one failing child does not stop the rest
     * from being toggled. `parent` must not be null.
     */
    private void setEnableToViewInViewGroup(ViewGroup parent, Boolean state) {
    	for(int i=0;i<parent.getChildCount();i++) {
    		try {parent.getChildAt(i).setEnabled(state); } catch(Exception e) {};
    	}
    }
    
    /**
     * Adds a hidden sort list, built from properties with "auto-sort" set, below the refresh
     * button. It is added only when there is no grid header and only once per header, since the id
     * is checked first. The sort header button shows or hides it.
     */
    private void addSortView(RelativeLayout ly) {
    	try {
    		if ((_listHeader == null) ||  (_listHeader.size() <= 0)) {
    			SortListView sort = (SortListView)ly.findViewById(R.id.SortListView);
    			if (sort == null) {
    				//Añadir el listview
    				SortListView sort1 = new SortListView(this, handler, CollectionViewUtils.getListNodes(_appData.GetCollection(_collName), 2, "auto-sort", TRUE_VALUE, TRUE_VALUE));
    				sort1.setId(R.id.SortListView);
    				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    				lp.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);
    				ly.addView(sort1, lp);
    				sort1.setVisibility(View.GONE);
    			}
    		}
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    private LinearLayout addFooterView() {
        _footerview = (LinearLayout)View.inflate(this, R.layout.mainfooter, null);
    	return _footerview;
    }
    
    /**
     * Inflates the header only when the filter drawer exists or the mask passes the 95 check.
     * Otherwise _headerview stays null, and onCreate adds no header.
     */
    private void addHeaderToListView() {
    	try {
	    	_headerview = null;
	    	if ((_hasASFilter) || (Utils.checkMask(_CollMask, 95))) {
		        _headerview = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);
		        if (_headerview != null) {
		        	DrawUtils.drawBackgroundCompanyColors(_appAndroid.getCompanyColor(), _headerview);
		            addSortView(_headerview);

		            //Visibilidad del menú
					ImageButton refresh = (ImageButton)_headerview.findViewById(R.id.mainlistheaderrefresh);
					if (refresh != null) {
						// The mask tested here is a constant, so the result does not depend on
						// this collection's mask.
						if (Utils.checkMask(0xffffff, 256)) {
							refresh.setOnClickListener(this);
						}
						else {
							refresh.setVisibility(ImageButton.GONE);
						}
						
					}

		        	ImageButton bt = (ImageButton)_headerview.findViewById(R.id.mainlistheadernew);
		        	if(bt != null) {
		        		if (Utils.checkMask(_CollMask, 0x01)) {
		        			bt.setOnClickListener(this);
		        		}
		        		else {
		        			bt.setVisibility(View.GONE);
		        		}
		        	}		        	
		        	
		        	bt = (ImageButton)_headerview.findViewById(R.id.mainlistheadersearchbutton);
		    		if(bt != null) {
		    			// With a filter drawer, the drawer takes the place of the header's text
		    			// search, so the search text and its button are hidden.
		    			if (!_hasASFilter) {
		    				bt.setOnClickListener(this);
		    			}
		        		else {
		        			View v = _headerview.findViewById(R.id.mainlistheadersearchtext);
		        			if(v != null) {
		        				v.setVisibility(View.GONE);
		        			}
		    			bt.setVisibility(View.GONE);
		        		}
		    		}
		        	
		        	bt = (ImageButton)_headerview.findViewById(R.id.mainlistheadersort);
		    		if(bt != null) {
		    			if (Utils.checkMask(0xffffff, 0x0080)) {
		    				bt.setOnClickListener(this);
		    			}
		    			else {
		    				bt.setVisibility(View.GONE);
		    			}
		    		}
		    		
		    		// A grid header is drawn as a single list item row built from the grid-header
		    		// properties, optionally coloured by "grid-header-color". An unparsable colour
		    		// is ignored.
		    		if ((_listHeader != null) && (_listHeader.size() > 0)) {
			    		
		    			LinearLayout lyitems = (LinearLayout)_headerview.findViewById(R.id.mainlistheaderitems);
		        		ListItemProperties item = new ListItemProperties(this, _appData.GetCollection(_collName), _listHeader, 2);
						MainListCollItem vitem = new MainListCollItem(this, _appAndroid, _appData.GetCollection(_collName), item, _listHeader, null);
						lyitems.addView(vitem);
	
						String bkColor = _appData.GetCollection(_collName).CollPropertyValue("grid-header-color");
						if (!TextUtils.isEmpty(bkColor)) {
							try {
								int color = Color.parseColor(bkColor);
								DrawUtils.drawBackgroundColors(lyitems, color, color, color);
							} catch(Exception ex) {								
							}
						}
		    		}
					
					_headerview.setFocusable(false);
		        }
	    	}
    	}catch(Exception ex) {
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        _appAndroid.setIsInBackground(false);
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        _appAndroid.setIsInBackground(true);
    }
    
    @Override
    protected void onStop() {
        super.onStop();       
    }
    
    /**
     * Code 503 marks a return from EditView, whether a new object was created or an existing one
     * edited or viewed. The list is reloaded only when the collection's "autorefresh" property is
     * exactly "true".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 503) {
        	//Obtener la configuración del refresh
            try {
                    if (StringUtils.StringsAreEqual(TRUE_VALUE, _appData.GetCollection(_collName).CollPropertyValue("autorefresh")))
                    	startProgressThread();
            }catch(Exception ex) {
                    ex.printStackTrace();
            }
        }
    }

    /**
     * Stops any load in progress and empties the shared list, notifying the adapter so it does not
     * keep drawing removed items.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	stopprogressThread();
    	
    	_filterSlider = null;
    	_headerview = null;
    	
    	if(_listItems != null) {
    		_listItems.clear();
    		notifyAdapterDataChange();
    	}
    	if(_listPropData != null) {
    		_listPropData.clear();
    	}
    }
    
    /**
     * We can reset the timeout on user interaction
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Only when inactivity tracking is on, each touch or key event resets the last-interaction
        // time.
        if(mainEntry._app.getHasInactivity()) {
        	mainEntry._app.setLastUserInteractionTime(Calendar.getInstance());
        }        
    }

    /**
     * Because a header and footer were added, ListView wraps the adapter in a
     * HeaderViewListAdapter, so the wrapped xoneListAdapter is taken out before it is notified.
     * Synchronized so calls from different threads notify one at a time.
     */
    public synchronized void notifyAdapterDataChange() {
    	xoneListAdapter adapter = null;
    	RelativeLayout rlView = (RelativeLayout)findViewById(R.id.mainlistview);
    	ListView ls = (ListView) rlView.findViewById(R.id.mainlist);
    	if (ls.getAdapter() != null) {
	    	if (ls.getAdapter() instanceof xoneListAdapter) {
	    		adapter = (xoneListAdapter) ls.getAdapter();
	    		adapter.notifyDataSetChanged();
	    	} else if (ls.getAdapter() instanceof HeaderViewListAdapter) {
	    		adapter = (xoneListAdapter) ((HeaderViewListAdapter)ls.getAdapter()).getWrappedAdapter();
	    		adapter.notifyDataSetChanged();
	    	}
    	}
    }
    
    /**
     * `which` indexes the option list built by createLongPressOptionFromMask; its "mask" value
     * picks the action on the row stored in _longPressID. 0x200 opens the row read-only.
     */
    private void doLongPressItemSelectedAction(SimpleAdapter simple, int which) {
    	Integer mask = (Integer)((Map)simple.getItem(which)).get("mask");
    	
    	switch(mask) {
    		case 0x02:
    			editItem(_longPressID, false);
    			break;
    		case 0x04: 
    			removeItem(_longPressID);
    			break;
    		case 0x200:
    			editItem(_longPressID, true);
    			break;
    	}
    	
    }
    
    private void createLongPressItem(List<Map<String, Object>> lst, String value, int mask) {
    	Map<String, Object> temp = new HashMap<String, Object>();
    	temp.put("title", value);
    	temp.put("mask", mask);
    	lst.add(temp);
    }
    
    /**
     * The list always follows the order view, edit, delete. For example, mask 0x206 gives all
     * three, while 0xFF gives only edit and delete. It returns null when no option bit is set or
     * building fails.
     */
    private List<Map<String, Object>> createLongPressOptionFromMask() {
    	try {
	    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    	if ((_CollMask & 0x200) > 0) {
		    	createLongPressItem(list, getResources().getString(R.string.view), 0x200);
	    	}
	    	if ((_CollMask & 0x02) > 0) {
		    	createLongPressItem(list, getResources().getString(R.string.edit), 0x02);
	    	}
	    	if ((_CollMask & 0x04) > 0) {
		    	createLongPressItem(list, getResources().getString(R.string.delete), 0x04);
	    	}
	    	if (list.size() > 0) {
	    		return list;
	    	}
    	} catch(Exception ex) {
    	}
    	
    	return null;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Waiting spinner; it also sets _isWaitDialog.
		case 2007: 
    		try {
    			_isWaitDialog = true;
    			ProgressDialog pg = new ProgressDialog(this);
    			pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    			return pg;
    		}catch(Exception ex) {
    			ex.printStackTrace();
    		}
			break;
    	// Long-press option dialog. The options are built from _CollMask when the dialog is
    	// created. A pick or a cancel clears _longClickExecute, so taps on rows work again.
    	case 2009:
    		try {
    			_longClickExecute = true;
	    		String sTitle = getResources().getString(R.string.selectoption);
	    		return new AlertDialog.Builder(this)
	    			.setTitle(sTitle)    			
	    			.setSingleChoiceItems(
	    				new SimpleAdapter(this, 
	    						createLongPressOptionFromMask(), 
	    						R.layout.simple_list_item_1, 
	    						new String[] { "title" }, 
	    						new int[] { android.R.id.text1 }	    						
	    				), -1,    					
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    						try {
		    						_longClickExecute = false;
		    						SimpleAdapter simple = (SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter();
		    						doLongPressItemSelectedAction(simple, which);
		    						// The dialog is managed through showDialog, so it is dismissed
		    						// by id here, and onPrepareDialog runs again before each later
		    						// showing.
		    						dismissDialog(2009);
	    						}catch(Exception ex) {
	    							ex.printStackTrace();
	    						}
	    					}
	    				}
	    			)
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				public void onCancel(DialogInterface dialog) {
	    					_longClickExecute = false;
	    			}})
	    		.create();
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    		break;
    	case 2000:
            try {
                Calendar c = Calendar.getInstance();
                return new DatePickerDialog(this, mDateSetListener,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }catch(Exception ex) {
                    ex.printStackTrace();
            }
            break;
    	// Time picker in 24-hour mode. It starts from the selected view's current text, read with
    	// the locale time format, and falls back to the current time when the text is empty. Text
    	// that does not parse reaches the catch, and no dialog is returned.
    	case 2001:
    		try {
                Calendar c = Calendar.getInstance();
                if(_viewSelected != null) {
                	StringBuilder sTime = new StringBuilder(((TextView)_viewSelected).getText());
	                if(sTime.length() > 0) {
	                	Date dt = DateFormat.getTimeFormat(this).parse(sTime.toString());
	                	c.set(Calendar.HOUR_OF_DAY, dt.getHours());
	                	c.set(Calendar.MINUTE, dt.getMinutes());
	                }
                }
                return new TimePickerDialog(this, mTimeSetListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
            }catch(Exception ex) {
       			ex.printStackTrace();
            }
            break;
    	}
    	return null;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
    	switch(id) {
    	case 2009:
    		try {
    			// If no row ID is pending, the dialog is closed before the user sees it.
    			if(TextUtils.isEmpty(_longPressID)) {
    				dialog.dismiss();
    			}
    			
    		}catch(Exception ex) {
    		}
    		break;
    	}
    }    

    /**
     * Two marker strings close this screen with a result code instead of showing an error:
     * "##EXIT##" gives 11 and "##EXITAPP##" gives 14. Any other text, empty or not, is shown
     * through ErrorsJobs.
     */
    public void HandleErrors(int code, String title, String sError) {
    	//mensajes especiales
    	if (!StringUtils.IsEmptyString(sError)) {
    		if("##EXIT##".equals(sError)) {
     			this.setResult(11);
     			this.finish();
     		} else if ("##EXITAPP##".equals(sError)) {
     			this.setResult(14);
                this.finish();
              } else {
    			ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
    		}
    	} else {
    		ErrorsJobs.NotifyErrorMessage(handler, code, title, sError);
    	}
    }
    
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
	    		// Messages sent with only arg1 set, such as the 702 from getMoreRecords, have
	    		// `what` 0, so arg1 is used instead.
	    		switch(msg.what != 0 ? msg.what : msg.arg1) {
	    			case 701:
	    				HandleErrors(msg.getData().getInt("code"), msg.getData().getString("title"), msg.getData().getString("message"));
	    				break;
					case 700:
						int code = msg.getData().getInt("code");
						String title = msg.getData().getString("title");
						String message = msg.getData().getString("message");
						
				    	AlertDialog.Builder bld = new AlertDialog.Builder(MapCollListCollection.this);
				    	// Code 0 is shown with the info icon; any other code gets the alert icon.
				    	if (code == 0) {
				    		bld.setIcon(android.R.drawable.ic_dialog_info);
				    	}
				    	else {
				    		bld.setIcon(android.R.drawable.ic_dialog_alert);
				    	}
				    	if (!StringUtils.IsEmptyString(title)) {
				    		bld.setTitle(title);
				    	}
				    	bld.setMessage(message);
				    	bld.setPositiveButton(MapCollListCollection.this.getString(R.string.aceptar), new AlertDialog.OnClickListener() {
				        	    public void onClick(DialogInterface dialog, int whichButton) {
				        	        dialog.dismiss();
				        	    }
				        	});
				    	AlertDialog alert = bld.create();
				    	alert.setOwnerActivity(MapCollListCollection.this);
				    	alert.show();
						
						break;
					// A sort picked in the sort list is stored on the collection, and the list
					// reloads from the first block.
					case 101: 
						String sort = msg.getData().getString("sort");
						_appData.GetCollection(_collName).setSort(sort);
						startProgressThread();
						break;
					case 100:
						// The flag stays true only during the notify call. stopprogressThread
						// reads this flag, and getIsListViewRefreshing exposes it.
						_isListViewRefreshing = true;
						notifyAdapterDataChange();
					    _isListViewRefreshing = false;
						break;
					// Continues loading with the next block: the `false` argument, unlike the true
					// passed by startProgressThread, keeps the rows already loaded.
					case 702:
			    		stopprogressThread();
			            progressThread = new loadCollectionAsyncTask(MapCollListCollection.this, _appAndroid, _appAndroid.appData().GetCollection(_collName), false, MAX_RECORD_BLOCK, _MaxHeight);
			            progressThread.execute(false);
						break;
	    		}
			}catch(Exception ex) {
			}
		}
		
	};
    
	/**
	 * Replaces the current filter and reloads from the first block.
	 */
	public void applyFilter(String filter) {
    	_filter = filter;
    	startProgressThread();
    }
	
    /**
     * Builds _filter from the drawer's fields, joining one parenthesised clause per non-empty
     * field with " AND ". With two filled fields the result has the form "(a) AND (b)". If no
     * field has a value, _filter becomes null, and any exception also leaves it null.
     */
    private void createFilter(ViewParent viewParent) {
    	try {
			XoneDataCollection coll = _appData.GetCollection(_collName);
			if (coll != null) {
		        XmlNode filterNode = coll.getProperties().SelectSingleNode("asfilter");
		        if (filterNode != null) {
		        	StringBuilder builder = new StringBuilder();
		        	XmlNodeList lstFields = filterNode.SelectNodes("field");
		        	if (lstFields != null) {
		        		for(int i=0;i< lstFields.count();i++) {
		        			XmlNode nd = lstFields.get(i);
		        			String name = nd.getAttrValue("name");
		        			String fldname = nd.getAttrValue("fldname");
		        			String stype = "T";
		        			
		        			if(!StringUtils.IsEmptyString(fldname)) {
		        				// The field type from the collection decides how Utils formats the
		        				// value; it falls back to "T" when there is no fldname or the type
		        				// is empty.
		        				stype = coll.FieldPropertyValue(fldname, "type");
		        			}
		        			if(StringUtils.IsEmptyString(stype)) {
		        				stype = "T";
		        			}
		        			
		        			String oper = nd.getAttrValue("oper");
		        			if (oper == null) {
		        				// A field with no "oper" attribute uses a contains match on the
		        				// field.
		        				oper = "##FLD## like '%##VAL##%'";
		        			}
		        			View v = Utils.getViewFirstTag((View)viewParent, name);
		        			if (v != null) {
		        				String value = Utils.getValueFromView(v);
		        				if (!StringUtils.IsEmptyString(value)) {
		        					// Each placeholder (##FFVAL##, ##FTVAL##, ##FVAL##, ##VAL##)
		        					// is replaced by the same value, formatted by Utils for that
		        					// placeholder and the field type.
		        					if(oper.indexOf("FFVAL") >= 0) {
		        						oper = oper.replace("##FFVAL##", Utils.getFilterStringFormatValue(this, value, "##FFVAL##", stype));
		        					}
		        					if(oper.indexOf("FTVAL") >= 0) {
		        						oper = oper.replace("##FTVAL##",  Utils.getFilterStringFormatValue(this, value, "##FTVAL##", stype));
		        					}
		        					if(oper.indexOf("FVAL") >= 0) {
		        						oper = oper.replace("##FVAL##",  Utils.getFilterStringFormatValue(this, value, "##FVAL##", stype));
		        					}
									if (oper.indexOf("##VAL##") >= 0) {
										// When ##VAL## occurs, ##FLD## is bound to the field's
										// "name" attribute here, so the fldname replacement below
										// only affects operators without ##VAL##.
										oper = oper.replace("##FLD##", name).replace("##VAL##",  Utils.getFilterStringFormatValue(this, value, "##VAL##", stype));
									}
			        				
									oper = oper.replace("##FLD##", StringUtils.IsEmptyString(fldname) ? name : fldname);

		        					if (builder.length() > 0) {
		        						builder.append(" AND ");
		        					}
		        					builder.append("(").append(oper).append(")");		        					
		        				}
		        			}
		        		}
		        	}
					if (builder.length() > 0) {
						_filter = builder.toString();
					}
					else {
						_filter = null;
					}
		        }    			
			}
    	} catch (Exception ex) {
    		_filter = null;
    	}
    }
    
    private String _propSelected;
    
    @Override
    public void onBackPressed() {
    	try {
    		// Leaving the screen clears the global UI's executing flag. Failures are only printed.
    		if (((XoneGlobalUI)_appData.getUserInterface()).getIsExecuting()) {
    			((XoneGlobalUI)_appData.getUserInterface()).setIsExecuting(false);
    		}
    	}catch(Exception ex) {
    		System.out.println("+++ Ui:" + ex.getMessage());
    	}
    	
    		// An open filter drawer is closed by Back instead of leaving the activity.
    		if (_filterSlider != null) {
					if(_filterSlider.isOpened()) {
						_filterSlider.close();
					}
					else {
						super.onBackPressed();
					}
    		}
			else {
    			super.onBackPressed();
    		}
    }
    
       
	public void onClick(View v) {
		switch(v.getId()) {
			// Rebuilds the filter from the drawer fields and clears the header search text before
			// reloading. _headerview must exist here; the filter drawer check in
			// addHeaderToListView makes sure it does.
			case R.id.asfilterbutton:
                    createFilter(v.getParent());
                    EditText txt = (EditText)_headerview.findViewById(R.id.mainlistheadersearchtext);
                    if(txt != null) {
                            txt.setText(null);
                    }
                    startProgressThread();
                    break;
			// Clears only the search text; _filter is kept, so the reload still uses the last
			// filter.
			case R.id.mainlistheaderrefresh:
					EditText txt1 = (EditText)_headerview.findViewById(R.id.mainlistheadersearchtext);
					if (txt1 != null) {
						txt1.setText(null);
					}
					startProgressThread();
				break;
			case R.id.mainlistheadernew:
				Intent intent = new Intent(MapCollListCollection.this, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("collname", _collName);
				intent.putExtra("newobject", true);
				// Returns with 503, so onActivityResult can auto-refresh after the new object is
				// saved.
				startActivityForResult(intent, 503);
				break;
			case R.id.mainlistheadersearchbutton:
				txt = (EditText)_headerview.findViewById(R.id.mainlistheadersearchtext);
				if (txt != null) {
					if (txt.getText() != null) {
						// The typed text is used directly as the whole filter string.
						_filter =  txt.getText().toString();
					}
					startProgressThread();
				}
				break;
			// Opens or closes the sort list. Example: a screen 800 px high with a 25 px status bar
			// gives 800 * 0.6 - 25 = 455. A 48 px refresh button plus 200 px of sort rows gives
			// 248, which is below 455 and above 48, so it is used. The list gets 200 px and the
			// header's minimum height becomes 248.
			case R.id.mainlistheadersort:
	        	SortListView sort = (SortListView)_headerview.findViewById(R.id.SortListView);
	        	if (sort != null) {
	        		if (sort.getVisibility() == View.GONE) {
			        	ImageButton bt = (ImageButton)_headerview.findViewById(R.id.mainlistheaderrefresh);
			        	sort.setVisibility(View.VISIBLE);
			        	sort.setEnabled(true);
			        	
			        	bt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			        	int btHeight = bt.getMeasuredHeight();
			        	
			        	int nMaxSize = (int)(getResources().getDisplayMetrics().heightPixels * 0.6f) - Utils.getStatusBarHeight(getWindow());
			        	
			    		ViewGroup.LayoutParams lp = sort.getLayoutParams();
			    		int i = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
			    		int nFixedChildSize = CollectionViewUtils.getListViewHeightBasedOnChildren(sort) + btHeight;
			    		if ((nFixedChildSize < nMaxSize) && (nFixedChildSize > btHeight)) {
			    			nMaxSize = nFixedChildSize;
			    		}
			    		lp.height = (nMaxSize - btHeight);
			    		sort.setLayoutParams(lp);
		        		_headerview.setMinimumHeight(nMaxSize);
	        		}
	        		else {
	        			sort.setVisibility(View.GONE);
	        			_headerview.setMinimumHeight(0);
	        		}
	        		sort.requestLayout();
	        	}
				break;
		}
	}
	
	/**
	 * Stops loading first so no load task runs while EditView is open. `locked` true opens the
	 * object read-only, and the 503 result triggers the auto-refresh check.
	 */
	private void editItem(String sID, Boolean locked) {
		stopprogressThread();
		Intent intent = new Intent(this, EditView.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", _collName);
		intent.putExtra("ID", sID);
		intent.putExtra("locked", locked);
		startActivityForResult(intent, 503);
	}
	
	/**
	 * Deletes the row stored in _longPressID only after confirmation, then clears the ID and
	 * reloads from the first block. Failures are reported through the handler.
	 */
	private void removeItem(String sID) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		bld.setTitle(getResources().getString(R.string.delete));
		bld.setMessage(getResources().getString(R.string.deletequestion));
		bld.setPositiveButton(this.getString(R.string.aceptar), new AlertDialog.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	if (!TextUtils.isEmpty(_longPressID)) {
		    		try {
		    			XoneDataCollection coll = _appData.GetCollection(_collName);
		    			coll.DeleteItem(_longPressID);
		    			_longPressID = null;
		    			startProgressThread();
		    		}catch(Exception e) {
		    			ErrorsJobs.ErrorMessage(handler, "Error", e, _appData);
		    		}
		    	}
		    	dialog.dismiss();
		    }
		    }).setNegativeButton(this.getString(R.string.cancel), new AlertDialog.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();
		        }
		    });
	 	AlertDialog alert = bld.create();
	 	alert.setOwnerActivity(this);
		alert.show();
	}
	
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try {
			// Taps are ignored while the filter drawer is open or a long-press dialog is pending.
			// The row's tag holds its object ID.
			if ((!_isFilterSlideShow) && (!_longClickExecute) && (v != null)) {			
				String sID = (String)v.getTag();
				if (sID != null) {
					// Edit permission wins over view: with both 0x02 and 0x200 the row opens
					// editable, and with only 0x200 it opens locked.
					if ((_CollMask & 0x02) > 0) {
						editItem(sID, false);
					} else if ((_CollMask & 0x200) > 0) {
						editItem(sID, true);
					}
				}
			}
		}catch(Exception ex) {
		}
	}
	
	/**
	 * Returns true once the option dialog is shown, so the tap is consumed and onItemClick does
	 * not run. An exception also returns true. Rows with no tag return false.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			if (!_isFilterSlideShow) {
				String sID = (String)view.getTag();
				if (sID != null) {
					_longPressID = sID;
					showDialog(2009);
					return true;
				}				
			}			
		}catch(Exception ex) {
			return true;
		}
		return false;
	}
    
    /**
     * Opens EditView for an object from any collection, identified by its index in its owner
     * collection. When that collection has an owner object, the object is stored in the
     * application under a random integer, which is passed as "parentID".
     */
    @Override
	public void editCustomObject(XoneDataObject obj) {
		if (obj != null) {
			try {
				Intent intent = new Intent(this, EditView.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("collname", obj.getOwnerCollection().getName());
				intent.putExtra("saveandquit", true);
				intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
				if (obj.getOwnerCollection().getOwnerObject() != null) {
					intent.putExtra("pushobject", true);
					Integer objectId = _appAndroid.getRandom().nextInt();
					intent.putExtra("parentID", objectId);
					_appAndroid.pushObject(obj, objectId);
				}
				MapCollListCollection.this.startActivity(intent);
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", e.getMessage());
			}
		}
	}

	/**
	 * The list is disabled while a load task runs, so rows cannot be tapped while items change.
	 */
	public synchronized void setisAsyncTaskExecuting(Boolean _isAsyncTaskExecuting) {
		_MainListCustom.setEnabled(!_isAsyncTaskExecuting);
		this._isAsyncTaskExecuting = _isAsyncTaskExecuting;
	}

	public boolean getisAsyncTaskExecuting() {
		return _isAsyncTaskExecuting;
	}
	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}
	public CopyOnWriteArrayList<ListItemProperties> getListItems() {
		return _listItems;
	}

	public LinearLayout getfooterview() {
		return _footerview;
	}
	
	public xoneListAdapter getlistAdapter() {
		return _listAdapter;
	}

	public boolean getrecordsEOF() {
		return _recordsEOF;
	}

	public int getlastIndexObjectView() {
		return _lastIndexObjectView;
	}

	public Context getListViewContext() {
		return this;
	}

	public String getFilter() {
		return _filter;
	}

	public List<PropData> getlistPropData() {
		return _listPropData;
	}

	/**
	 * Replaces the shared item list; notifyAdapterDataChange is not called here.
	 */
	public void setListItems(CopyOnWriteArrayList<ListItemProperties> _listItems) {
		this._listItems = _listItems;
	}

	public void setIsListViewRefreshing(boolean b) {
		this._isListViewRefreshing = b;
	}

	public void setlastIndexObjectView(int _lastIndexObjectView) {
		this._lastIndexObjectView = _lastIndexObjectView;
	}

	public void setrecordsEOF(boolean b) {
		this._recordsEOF = b;
	}

	@Override
	public void RefreshListAdapter() {
		notifyAdapterDataChange();
	}

	/**
	 * These footer and scroll callbacks of ICollectionListView have empty bodies, so calls to them
	 * change nothing on this screen.
	 */
	@Override
	public void RefreshFooter(int state) {
	}
	@Override
	public void updateFooterState(int nstate) {
	}
	@Override
	public void setScrollSelected(int x, int y) {
	}



	/**
	 * The result-code and edit-view finishing callbacks either return fixed values or do nothing
	 * in this activity.
	 */
	@Override
	public int getresultCode() {
		return 0;
	}
	@Override
	public void finishEditViewActivity() {
		
	}
	@Override
	public void finishEditViewActivity(int resultCode) {
		
	}

	@Override
	public void setresultCode(int _resultCode) {
		
	}
	@Override
	public void setResultCodeAndData(int resultCode, Intent data) {
		
	}


	/**
	 * This activity reports that it is never refreshing and never running a script, whatever the
	 * load state.
	 */
	@Override
	public boolean getisRefreshing() {
		return false;
	}

	@Override
	public boolean getisExeScript() {
		return false;
	}

	/**
	 * Always returns null; the value stored by setPropSelected is not returned here.
	 */
	@Override
	public String getPropSelected() {
		return null;
	}

	@Override
	public boolean updateLastFocusView() {
		return false;
	}

	/**
	 * Both Refresh methods have empty bodies; reloads go through startProgressThread instead.
	 */
	@Override
	public void Refresh() {
		
	}

	@Override
	public void Refresh(boolean doCustomNode) {
		
	}

	@Override
	public void setRefreshFields(String[] refreshFields) {
		
	}

	@Override
	public void doResultMapColl(Intent data) {
		
	}

	/**
	 * The activity itself is the parent, and getListViewContext also returns it as the context.
	 */
	@Override
	public Activity getParentActivity() {
		return this;
	}

	@Override
	public void setIsViewSelected(View viewSelected) {
		
	}

	/**
	 * The value-setting callbacks have empty bodies here; date and time values reach the selected
	 * view through the dialog listeners instead.
	 */
	@Override
	public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		
	}

	@Override
	public void setCurrentDateTimeValue(String sdate, String stime,
			Boolean bForceRefresh) {
		
	}

	/**
	 * No object, property or view is reported as selected.
	 */
	@Override
	public XoneDataObject getSelectedObject() {
		return null;
	}

	@Override
	public String getSelectedProperty() {
		return null;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value,
			Boolean bForceRefresh) {
		
	}

	/**
	 * Tab display requests have empty bodies, as this screen has no tabs.
	 */
	@Override
	public void ShowTabById(String sGroups, String inTransition,
			int inTranDuration, String outTransition, int outTranDuration) {
		
	}
	@Override
	public void showTabContent(boolean bFromNotVisible, String inTransition,
			int inTranDuration, String outTransition, int outTranDuration) {
		
	}

	/**
	 * The script-execution flag and its wait-dialog option are ignored here.
	 */
	@Override
	public void setisExeScript(boolean isExeScript, boolean bShowWaitDialog) {
		
	}
}
