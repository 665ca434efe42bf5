/*
 * Builds a tabbed form for one data object. onCreate loads the object and its collection from the
 * intent into static fields, then starts a worker thread. The worker groups the collection's
 * edit-visible properties by their group property and builds one LinearLayout of label/value rows
 * per group. For each group it hands the group key and view to the main-thread handler through
 * static fields, and the handler adds one tab per group, creating the TabHost on first use. The
 * worker polls _isDrawing until each tab is added, and asks the handler to finish the activity
 * when no property is visible.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

@SuppressWarnings("deprecation")
public class EditTabView extends Activity implements TabHost.TabContentFactory {
	/**
	 * Application data fetched in loadObjectItem; static, so it is shared by every instance of
	 * this activity.
	 */
	protected static XoneApplication _appData;
	/**
	 * Hand-off slots between the worker and the main thread: createTabsBar writes the group key
	 * and its view, and the handler reads them when adding the tab. The worker waits on _isDrawing
	 * before overwriting them for the next group.
	 */
	private static String _currentGroup;
	private static View _currentTabView;
    protected static XoneDataObject _objItem = null;
    protected static XoneDataCollection _dataColl = null;
    /**
     * True from the moment the worker posts a tab request until the handler has added the tab;
     * volatile so the worker's polling loop sees the handler's write.
     */
    private static volatile Boolean _isDrawing = false;
    private Context _context; 
    tabsAsyncThread tabThread;
    
    TabHost _tabHost = null;
    /**
     * Created while the activity is constructed on the main thread, so its messages run on the
     * main looper; messages are dispatched on arg1, not what.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case Utils.FINISH_ACTIVITY:
                	EditTabView.this.finish();
                    break;        
                case Utils.EDITVIEW_REFRESH_TABSHEADER:
            		EditTabView._isDrawing = true;
                	try {
                        // The TabHost is inflated and attached to the editmain layout only for the
                        // first group, and later messages reuse it; setup() must run before addTab
                        // on a TabHost inflated outside a TabActivity.
                        if (_tabHost == null) {
                        	_tabHost = (TabHost) View.inflate(EditTabView.this, R.layout.edittabview, null);
                        	_tabHost.setup();
                        	((LinearLayout)EditTabView.this.findViewById(R.id.editmain)).addView(_tabHost);
                        }
                		
                        String sIndi = _dataColl.GroupPropertyValue(_currentGroup, "name");
                        // Copied to a final local so the content factory returns this group's view
                        // even after the worker moves _currentTabView to the next group.
                        final View content = _currentTabView;
                        
                		// The tab tag is the group key, the label is the group's "name" property
                		// and the content the group's fields.
                		_tabHost.addTab(_tabHost.newTabSpec(_currentGroup).setIndicator(sIndi).setContent(new TabHost.TabContentFactory() {
                			public View createTabContent(String tag) {
                				return content;
                			}
                		}));
                		// Forces the newest tab indicator to a fixed width of 150; layout param
                		// widths are in pixels, not dp.
                		_tabHost.getTabWidget().getChildAt(_tabHost.getTabWidget().getChildCount() - 1).getLayoutParams().width = 150;  
                	} catch(Exception ex) {
                		ex.printStackTrace();
                	}
            		// Cleared even after an exception, otherwise the worker's wait loop in
            		// createTabsBar would never end.
            		EditTabView._isDrawing = false;
                    break;        
                default:
                    break;
            }
        }
    };
	/**
	 * Worker thread that reads the collection's property metadata and builds the tab views off the
	 * main thread, handing each finished group to the handler.
	 */
	private class tabsAsyncThread extends Thread {
        /**
         * _State is set to STATE_RUNNING at the start of run and to STATE_DONE only when there is
         * no collection.
         */
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        
        Handler mHandler;
        int _State;
        int total;

        tabsAsyncThread(Handler h) {
            mHandler = h;
        }
        
		private void RefreshTabsHeader() {
			// Raised here before sending, so the caller's wait loop cannot see false before the
			// handler has run.
			EditTabView._isDrawing = true;
            Message msg = mHandler.obtainMessage();
            msg.arg1 = Utils.EDITVIEW_REFRESH_TABSHEADER;
            mHandler.sendMessage(msg);
		}
		private void RefreshTabsView() {
            Message msg = mHandler.obtainMessage();
            msg.arg1 = Utils.EDITVIEW_REFRESH_TABSVIEW;
            mHandler.sendMessage(msg);
		}
		
		/**
		 * Builds and posts one tab per non-empty group, one group at a time. Nothing is built when
		 * hashGrupos is null or empty, or when the collection's notabs property is exactly "true".
		 * An exception is printed and stops the remaining groups.
		 */
		private void createTabsBar(XoneDataObject objItem, HashMap<String, ArrayList<PropData>> hashGrupos)throws Exception {
	    	if (hashGrupos == null || hashGrupos.size() == 0)
	    		return;
	    	
	    	try {
		    	Boolean bNoTabs = "true".equals(objItem.getOwnerCollection().CollPropertyValue("notabs"));
		    	if (bNoTabs && (hashGrupos.size() == 1))
		    		return;
		    	
		    	if (bNoTabs)
		    		return;
		    	
		    	LinearLayout v;
		    	
		    	// Groups come out in HashMap iteration order, so tab order does not follow the
		    	// group keys or the property order.
		    	Iterator<ArrayList<PropData>> iterator = hashGrupos.values().iterator();
	        	while (iterator.hasNext()) {
	        		ArrayList<PropData> props = iterator.next();
	        		
	                if (props.size() > 0) {
		        		// The tab tag is the first property's numeric group, which getListNodes
		        		// parsed from the same group string used as the map key.
		        		_currentGroup = String.valueOf(props.get(0).getGroup());
		        		v = null;
		        		
	    	        	// Each property's item is appended to the same LinearLayout; v starts null
	    	        	// so createTabView creates that layout on the first property.
	    	        	for (PropData prop : props)
	    	        		v = createTabView(_context, objItem, v, _currentGroup, prop, true, true);
	    	        	
	    	        	_currentTabView = v;
	    	        	
		    			/* Have the main thread add the tab for this group and wait until it is drawn */
	    				RefreshTabsHeader();	
	    				
	    				// Polls every 50 ms until the handler clears _isDrawing, so _currentGroup
	    				// and _currentTabView are not overwritten before the tab is added.
	    				while (_isDrawing == true)
	    					Thread.sleep(50);
	                }
	        	} 
	    	} catch(Exception ex) {
	    		ex.printStackTrace();
	    	}

		}

	    /**
	     * Inflates one editviewitems row: child 0 shows the property title, child 1 the raw string
	     * value. Widths are in ems: the label from labelwidth, the value from fieldsize, falling
	     * back to size and then Utils.PROP_DEFAULT_FIELDSIZE. Returns null for a null object or
	     * property; on an exception whatever was built so far is returned.
	     */
	    private View createEditItem(Context context, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd) {
	    	LinearLayout v = null;
	    	
	    	if (objItem == null || prop == null)
	    		return v;
			
			try {
				String sProp = prop.getPropName();
		    	
				objItem.FieldPropertyValue(sProp, "type");
		    	Integer nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "size"), Utils.PROP_DEFAULT_FIELDSIZE);
		    	// fieldsize is read with the size result as its fallback, so it takes precedence
		    	// whenever getIntegerValue yields a value for it.
		    	nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"), nFieldSize);
		    	String sLabel = objItem.PropertyTitle(sProp);
		    	Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
		    	String sValue = objItem.GetRawStringField(sProp);
		    	
			    v = (LinearLayout) ViewGroup.inflate(context, R.layout.editviewitems, null);
			    
				TextView label = (TextView) v.getChildAt(0);
				label.setText(sLabel);
				label.setEms(nLabelWidth);
    	    	
				TextView txt = (TextView) v.getChildAt(1);
				txt.setText(sValue);
				txt.setEms(nFieldSize);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
    	return v;
	    }

	    /**
	     * Wraps a property in a FrameLayout padded 2 dp left and right, plus 3 dp on top when
	     * bStart and 3 dp at the bottom when bEnd. Only properties whose type starts with "T" get
	     * a row; any other type yields an empty frame.
	     */
	    private View createPropItem(Context context, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd) {
	    	FrameLayout ly = null;
	    	
	    	if (objItem == null || prop == null)
	    		return ly;
			
			ly = new FrameLayout(context);
			try {
				ly.setPadding(Utils.convertFromDIPtoPixel(context, 2), (bStart)? Utils.convertFromDIPtoPixel(context, 3): 0, Utils.convertFromDIPtoPixel(context, 2), (bEnd)? Utils.convertFromDIPtoPixel(context, 3): 0);
				
				String sProp = prop.getPropName();

				if (objItem.FieldPropertyValue(sProp, "type").startsWith("T")) {
    	    		ly.addView(createEditItem(context, objItem, prop, bStart, bEnd));
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
	    	return ly;
	    }
	    
	    /**
	     * Creates the group's LinearLayout on the first call and appends the property's frame
	     * unless a child already carries the property name as its tag. Returns the layout so the
	     * caller can pass it back in for the next property.
	     */
	    private LinearLayout createTabView(Context context, XoneDataObject objItem, LinearLayout parent, String sGroup, PropData prop, Boolean bStart, Boolean bEnd) {
	    	if (parent == null) {
				parent = new LinearLayout(_context);
			}
			
			View v = parent.findViewWithTag(prop.getPropName());
			if (v == null) {
				parent.addView(createPropItem(context, objItem, prop, bStart, bEnd));
			}
			return parent;
	    }
	    /**
	     * Scans every property of coll, keeps those whose visibility has the MASK_EDIT_VISIBLE
	     * bit, groups them by their raw group string and passes the groups to createTabsBar.
	     * Returns whether any property was kept; any exception, such as a visibility string
	     * Integer.decode cannot parse, gives false, which makes run finish the activity.
	     */
	    private Boolean getListNodes(XoneDataCollection coll)  {
			try {
				int nPosition = 0;
				int nNewLinePosition = 0;
				Boolean bHasElements = false;
				HashMap<String, ArrayList<PropData>> hashGrupos = new  HashMap<String, ArrayList<PropData>>();
				
				// Both counters start at 1 before the loop; each kept property then bumps either
				// the line counter or the position counter, depending on its newline property.
				nNewLinePosition++;
				nPosition++;
				for (int i = 0; i < coll.getPropertyCount();i++) {
					String sPropName = coll.PropertyName(i);
					// Integer.decode accepts decimal, "0x" hex and leading-0 octal text, e.g.
					// "0x05" gives 5.
					int nVisibility = Integer.decode(coll.PropVisibility(sPropName)).intValue();

					/* If Not Visible, continue... */
					if ((nVisibility & Utils.MASK_EDIT_VISIBLE) == 0)
						continue;

					String sGroup = coll.FieldPropertyValue(sPropName, "group");
					Integer nGroup = Utils.getIntegerValue(sGroup, 1);
					Integer nSubGroup = Utils.getIntegerValue(coll.FieldPropertyValue(sPropName, "subgroup"), -1);
					
					String sNewLine = coll.FieldPropertyValue(sPropName, "newline");

					if (!Utils.compareStrings(sNewLine, "false"))
						nNewLinePosition++;
					else
						nPosition++;
					
					// Keyed by the raw string rather than nGroup, so two spellings of the same
					// number form separate groups.
					if (!hashGrupos.containsKey(sGroup))
						hashGrupos.put(sGroup, new ArrayList<PropData>());
					
					hashGrupos.get(sGroup).add(new PropData(sPropName, coll.PropertyTitle(sPropName), nNewLinePosition, nPosition, nGroup, nSubGroup));
					
					bHasElements = true;
				}
				createTabsBar(_objItem, hashGrupos);
				return bHasElements;
			} catch(Exception ex) {
				return false;
			}
				
	    }
	    
		/**
		 * Entry point of the worker: with a collection it builds the tabs through getListNodes
		 * and, when no property is visible or scanning failed, posts FINISH_ACTIVITY so the main
		 * thread closes the activity.
		 */
		public void run() {
			_State = STATE_RUNNING;
			try {
	    		if (_dataColl == null)
	    			_State = STATE_DONE;
	    		else if (getListNodes(_dataColl) == false) {
	                Message msg = mHandler.obtainMessage();
	                msg.arg1 = Utils.FINISH_ACTIVITY;
	                mHandler.sendMessage(msg);
	    		}
	    			
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Set before the worker starts so the handler can find editmain when it attaches the
        // TabHost.
        setContentView(R.layout.editviewmain);
        
        _context = this;
        
    	// _objItem is static; it is loaded from the intent on a fresh launch or when null.
    	if (_objItem == null || savedInstanceState == null) {
    		if (!loadObjectItem())
    			finish();
    	}
    	
    	// The worker is started in every case, including after finish() above; its run does
    	// nothing more when _dataColl is null.
    	tabThread = new tabsAsyncThread(handler);
    	tabThread.start();
    }

    /**
     * Resolves the collection named by the "collname" extra and selects the object: a new object,
     * created and added to the collection, when "newobject" is true; else the one found by the
     * "index" extra when it is above 0; else the one found by the "ID" string. Returns false when
     * the name, collection or object is missing or any call throws, leaving earlier static
     * assignments in place.
     */
    private Boolean loadObjectItem() {
    	String collName = getIntent().getStringExtra("collname");
    	if (collName == null)
    		return false;

		// The application object is cast to xoneApp, so this activity must run under that
		// application class.
		_appData = ((xoneApp) this.getApplication()).appData();
    	try {
    		_dataColl = _appData.GetCollection(collName);
        	if (_dataColl == null)
    			return false;
    		
        	if (getIntent().getBooleanExtra("newobject", false)) {
        		_objItem = _dataColl.CreateObject();
        		_dataColl.AddItem(_objItem);
        	} else {
        		String sID = getIntent().getStringExtra("ID");
        		long nID = getIntent().getLongExtra("index", 0);
        		
        		if (nID > 0)
        			_objItem = _dataColl.get(nID);
        		else
        			_objItem = _dataColl.get(sID);
        		if (_objItem == null)
        			return false;
        	}
        	
    	} catch(Exception ex) {
    		return false;
    	}

    	return true;
    }
    
    /**
     * Factory callback for the activity itself; tabs added by the handler supply their own
     * factory, so this placeholder text is returned only to callers that use the activity as the
     * factory.
     */
    public View createTabContent(String tag) {
        TextView tv = new TextView(this);
        tv.setText("Content for tab with tag " + tag);
        return tv;
    }
}
