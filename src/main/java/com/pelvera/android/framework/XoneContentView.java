/*
 * Shows the rows of one child collection of a data object as a scrollable list, with a toolbar
 * header, a loading footer and item actions. The constructor reads the collection's settings (edit
 * mask, records limit, selected-item rules), builds the header, footer and adapter, then posts a
 * loadCollectionRunnable that loads records in blocks through the shared Handler. Clicks, long
 * presses and toolbar buttons resolve a row either by its view tag (string ID or integer index) or
 * by list position minus the header offset. They then run a selected-item node, mark a
 * row-selected flag, open an EditView for result 503, or delete after confirmation. View updates
 * are requested as Handler messages carrying the property name, and data-value setters are
 * forwarded to the currently selected row view.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.XoneContentBase;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneContentView extends ListView implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, ICollectionListView
{
	
	/**
	 * Row state and column definitions used by the adapter and load runnable through the
	 * ICollectionListView getters and setters.
	 */
	private CopyOnWriteArrayList<ListItemProperties> _listItems;
	private List<PropData> _listPropData;
	
	private Context _context;
	private xoneApp _app;
	private XoneDataObject _objItem;
	private String _filter;
	private String _propName;
	/**
	 * Edit permissions from the caller: bit 1 allows creating (and editing), bit 2 allows opening
	 * rows for edit.
	 */
	private int _maskEdit;
	private View _parent;
	/**
	 * Passed unchanged to every loadCollectionRunnable.
	 */
	private int _MaxHeight;

	private String _contentsName;
	private String[] _macros;
	private String _mask;
	/**
	 * Numeric collection mask that decides which long-press options appear: 2 edit, 4 delete, 512
	 * view; defaults to 255.
	 */
	private int _CollMask;

	private Boolean _isListViewRefreshing;
	private Boolean _isAsyncTaskExecuting;
	private Boolean _recordsEOF;
	private int _lastIndexObjectView;

	private Handler _handler;
	/**
	 * Offset between ListView positions and collection indexes: 1 when a header view was added, 0
	 * otherwise.
	 */
	private int _correctPosition;

	private LinearLayout _footerview;
	private XoneBaseActivity _parentEdit;
	private Boolean _longClickExecute;
	/**
	 * Row chosen by the last long press, either a string ID or an Integer collection index;
	 * consumed by the long-press actions.
	 */
	private Object _longPressID;

	private xoneListAdapter _listAdapter;
	private Boolean _allisvisible;
	/**
	 * Collection index of the highlighted row, or -1 for none.
	 */
	private int _selectedItem;
	private Boolean _firstTime;
	/**
	 * Row view last clicked; value setters and getSelectedObject act on it only when it is an
	 * XoneContentObjectView.
	 */
	private View _selectedView;
	/**
	 * Block size for each load; taken from the collection's records-limit property, default 20.
	 */
	private int MAX_RECORD_BLOCK;
	private loadCollectionRunnable _loadDataThread;
	
	/**
	 * Returns null when either argument is null, so the constructor later fails on Contents and
	 * reports the error through the parent handler.
	 */
	private String getContentName(XoneDataObject objItem, String propName) throws Exception 
	{
		if (objItem==null || propName==null)
			return null;
		
		return objItem.FieldPropertyValue(propName, "contents");
	}
	
	/**
	 * Reads the "macros" attribute of the matching contents node and splits it on ';', e.g.
	 * "A(1);B" gives ["A(1)", "B"]; any failure yields null, which EvaluateMacros treats as no
	 * macros.
	 */
	private String[] createMacrosArray(XoneDataObject objItem, String propName)
    {
		if (objItem==null || propName==null)
			return null;
		
		String[] macros = null;
		String sMacros = null;
		
		try
		{
			String contentName = objItem.FieldPropertyValue(propName, "contents");
			XmlNode nd = objItem.getOwnerCollection().GetNode("contents", "name", contentName);
			if (nd!=null)
			{
				sMacros = nd.getAttrValue("macros");
				if (!TextUtils.isEmpty(sMacros))
					macros = sMacros.split(";");
			}
		}
		catch (Exception e) { macros = null; }
		return macros;
    }
	
	/**
	 * The order matters: contents name and macros come first because every later step reads the
	 * collection by that name, and the header must be added before setAdapter so _correctPosition
	 * matches the list positions the adapter produces.
	 */
	public XoneContentView(Context c, xoneApp app, XoneBaseActivity parentEdit, View parent, Handler handler, XoneDataObject objItem, String propName, int maxHeight, int maskEdit, String mask)
    {
		super(c);
		try 
    	{
			_isAsyncTaskExecuting = false;
			
			_app = app;
	    	_handler = handler;
	    	_parentEdit = parentEdit;
	    	
	    	_context = c;
	    	_propName = propName;
	    	_objItem = objItem;
	    	_maskEdit = maskEdit;

	    	_parent = parent;
	    	_allisvisible = false;
	    	_firstTime = true;

			_MaxHeight = maxHeight;
			
			_contentsName = getContentName(objItem, propName);
			_macros = createMacrosArray(objItem, propName);
			_mask = mask;

			if (_listItems == null)
				_listItems = new CopyOnWriteArrayList<ListItemProperties>();
			else
				_listItems.clear();
			
			if (_listPropData == null)
				_listPropData = new ArrayList<PropData>();
			else
				_listPropData.clear();

			// The mask argument wins over the collection's editmask; e.g. mask "" with editmask
			// "6" sets _mask to "6" and _CollMask to 6, while mask "abc" fails to parse and falls
			// back to 255.
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			
			if (TextUtils.isEmpty(mask))
			{
				String editMask = coll.CollPropertyValue("editmask");				
				try 
				{
					if (StringUtils.IsEmptyString(editMask))
					{
						_CollMask = 255;
					}
					else
					{
						_mask = editMask;
						_CollMask = Integer.valueOf(editMask); 
					}
				} 
				catch (NumberFormatException e) {}
			}
			else
			{
				try 
				{
					_CollMask = Integer.valueOf(mask);
				}
				catch (NumberFormatException e) { _CollMask = 255; }
			}
			
			// Starting from the bottom with always-scroll keeps the newest rows in view as they
			// load.
			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("start-from-bottom"), false))
			{
		        setStackFromBottom(true);
		        setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
			
			_listPropData = CollectionViewUtils.getListNodes(coll, 4);
			
			// Highlighting is on only when a selected-item node exists and show-selected-item is
			// not false; then the first highlighted index is selected-item-start-index (default
			// 0), otherwise -1.
			_selectedItem = XoneContentBase.getSelectedItemNode(_objItem, _contentsName) != null && StringUtils.ParseBoolValue(coll.CollPropertyValue("show-selected-item"), true) ? NumberUtils.SafeToInt(coll.CollPropertyValue("selected-item-start-index"), 0) : -1;
			
			MAX_RECORD_BLOCK = Utils.getIntegerValue(coll.CollPropertyValue("records-limit"), 20);
			
			View vHeader = createHeaderItem(c, _objItem.Contents(_contentsName));
			if (vHeader!=null)
			{
				addHeaderView(vHeader);
				_correctPosition = 1;
			}
			else
				_correctPosition = 0;
			
			// The footer is added as not selectable so tapping the loading/no-data strip does not
			// fire onItemClick.
			addFooterView(addFooterView(), null, false);
			
	    	_listAdapter = new xoneListAdapter(_app, 
	    			_handler, 
	    			_parentEdit,
	    			coll, 
	    			this,
	    			_selectedItem,
	    			StringUtils.ParseBoolValue(objItem.FieldPropertyValue(propName, "edit-inrow"), false));

	    	setBackgroundColor(Color.TRANSPARENT);
	    	setDivider(null);
	    	setDividerHeight(Utils.convertFromDIPtoPixel(_context, 4.0F));
	    	setSelector(R.drawable.listselectortemplate);
	    	setAdapter(_listAdapter);
	    	setTextFilterEnabled(false);
	    	setOnItemClickListener(this);
	    	setOnScrollListener(this);
	    	setOnItemLongClickListener(this);

	    	// Loading is posted, not run inline, so the constructor returns before any records are
	    	// read.
	    	startProgressThread();
		} 
    	catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    }
	
	private LinearLayout addFooterView()
    {
    	_footerview = (LinearLayout) View.inflate(_context, R.layout.mainfooter, null);
        _footerview.setClickable(false);
        _footerview.setFocusableInTouchMode(false);
        return _footerview;
    }
	
	/**
	 * Each macro entry is "name(value)"; a value is passed through PrepareSqlString before being
	 * set, and a name without a value is set with null. A failure stops the remaining macros but
	 * not the load.
	 */
	private void EvaluateMacros(XoneDataObject objItem, XoneDataCollection coll, String[] macros)
	{
		if (macros!=null && macros.length>0)
		{
			try
			{
				for (int i=0; i<macros.length; i++)
				{
					String sMacro = getMacroName(macros[i]);
					String sValue = getMacroValue(macros[i]);
					
					if (sMacro!=null && sValue!=null)
						coll.setMacro(sMacro, objItem.PrepareSqlString(sValue));
					else if (sMacro!=null)
						coll.setMacro(sMacro, sValue);
				}
			}
			catch (Exception e) { System.out.print("Error: "+e.getMessage()); }
		}
	}
	
	/**
	 * Takes the text between the first '(' and the last ')', or to the end if no ')': "ID(12)"
	 * gives "12", "ID(12" gives "12", "ID()" and "ID" give null.
	 */
	private String getMacroValue(String macro)
    {
		String sValue = null;
		
		try 
    	{
			int n = macro.indexOf("(");
			if (n<0)
				return sValue;
			else
    		{
				int n1 = macro.lastIndexOf(")");
				if (n1<0)
					n1 = macro.length();
				
				if ((n+1) < n1)
					sValue = macro.substring((n+1), n1);
    		}
		} 
    	catch (Exception e) { sValue = null; }
		
		return sValue;
    }

	/**
	 * Takes the text before the first '(', or the whole string when there is none: "ID(12)" gives
	 * "ID"; an empty or null entry gives null and is skipped.
	 */
	private String getMacroName(String macro)
    {
		String sName = null;
		
		try 
    	{
			if (TextUtils.isEmpty(macro))
				return sName;
			
			int n = macro.indexOf("(");
			if (n<0)
				sName = macro;
			else
			{
				if (n>=macro.length())
					return null;
				else
					sName = macro.substring(0, n);
    		}
		} 
    	catch (Exception e) { sName = null; }
		
		return sName;
    }
	
	/**
	 * Cancels any pending load, applies the macros so the collection is queried with their current
	 * values, then posts a first-block load after 50 ms.
	 */
	private void startProgressThread()
	{
        stopprogressThread();
        
        try
		{
	        // Macros are re-evaluated on every full load, so values that changed on the owner
	        // object take effect on Refresh.
	        EvaluateMacros(_objItem, _objItem.Contents(_contentsName), _macros);
	        _loadDataThread = new loadCollectionRunnable(_handler, this, _app, _objItem.Contents(_contentsName), true, MAX_RECORD_BLOCK, _MaxHeight);
			_handler.postDelayed(_loadDataThread, 50);
		} 
        catch (XoneGenericException e) { e.printStackTrace(); }
	}
	
	/**
	 * Called to load the next block: replaces any pending load with one whose flag is false
	 * instead of true, posted after 100 ms; macros are not re-applied here.
	 */
	@Override
	public void getMoreRecords()
	{
		try
		{
	        if (_loadDataThread!=null)
	        	_handler.removeCallbacks(_loadDataThread);
	        _loadDataThread = new loadCollectionRunnable(_handler, this, _app, _objItem.Contents(_contentsName), false, MAX_RECORD_BLOCK, _MaxHeight);
			_handler.postDelayed(_loadDataThread, 100);
		}
        catch (XoneGenericException e) 
        { e.printStackTrace(); }
	}
	
	/**
	 * removeCallbacks only drops a post that has not run yet; a load already running on the
	 * handler's thread is not stopped.
	 */
	public void stopprogressThread()
    {
        if (_loadDataThread!=null)
        {
        	try
        	{
        		_handler.removeCallbacks(_loadDataThread);
        	}
        	catch (Exception e) { e.printStackTrace(); }
        	finally
        	{        		
        		_loadDataThread = null;
        	}
        }
    }
	
	/**
	 * Returns null instead of throwing when the owner object or contents name is missing or the
	 * lookup fails.
	 */
	public XoneDataCollection getContentCollection()
	{
		XoneDataCollection collection = null;
		try
		{
			if (_objItem!=null && !TextUtils.isEmpty(_contentsName))
				collection = _objItem.Contents(_contentsName);
		}
		catch (XoneGenericException e) {}
		return collection;
	}
	
	/**
	 * Updates the permission mask, and the collection mask if the new one parses, re-applies the
	 * header format, applies a pending "selecteditem" variable, then reloads from the first block.
	 */
	public void Refresh(int maskEdit, String mask)
	{
		try 
    	{
			_maskEdit = maskEdit;
			if (!TextUtils.isEmpty(mask))
			{
				try 
				{
					_CollMask = Integer.valueOf(mask);
				}
				catch (NumberFormatException e) {}
			}
			
			if (_objItem!=null)
			{
				XoneDataCollection coll = _objItem.Contents(_contentsName);
				// The return value is ignored: createHeaderItem finds the existing header by id
				// and restyles it in place.
				createHeaderItem(getContext(), coll);
				
				try 
				{
					// The variable can hold a String such as "3" or a number; it is cleared after
					// use so the same selection is applied once.
					Object selitem = coll.getVariables("selecteditem");
					if (selitem!=null)
					{
						if (selitem instanceof String)
						{
							try 
							{
								_selectedItem = Integer.valueOf((String) selitem);
							} 
							catch (Exception e) { e.printStackTrace(); }
						}
						else
							_selectedItem = NumberUtils.SafeToInt(selitem);
						
						coll.setVariables("selecteditem", null);
						_listAdapter.setSelectedItem(_selectedItem);
					}
				}
				catch (Exception e) { e.printStackTrace(); }
			}
			
			startProgressThread();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Styles the header as a top-to-bottom gradient with a border and 4-pixel corners, using
	 * toolbar-bgcolor (comma-separated colors), toolbar-forecolor for the border and
	 * toolbar-border-width (default 2).
	 */
	private void applyFormatToHeader(Context context, xoneApp app, XoneDataCollection coll, View ly)
    {
		if (ly==null)
			return;
		
        try 
    	{
			Vector<Integer> list = new Vector<Integer>();  
	    	String sValue = coll.CollPropertyValue("toolbar-bgcolor");
	    	String sBorderColor = coll.CollPropertyValue("toolbar-forecolor");
	    	String sAlign = XoneCSS.getStringValueFromMultiplesValues(coll.CollPropertyValue("toolbar-align"), "left");
	    	int nBorderWidth = Utils.getIntegerValue(coll.CollPropertyValue("toolbar-border-width"), 2);
	    	
	    	String[] sColors;
	    	// With no toolbar color, compatibility mode uses white; otherwise the app's company
	    	// color string is split the same way.
	    	if (TextUtils.isEmpty(sValue))
	    	{
	    		if (app.getCompatibilityMode())
	    			sColors = new String[] { "#FFFFFF" };
	    		else
	    			sColors = app.getStringCompanyColor().split(",");
	    	}
	    	else
	    		sColors = sValue.split(",");
	    	
	    	int borderColor = app.getCompanyColor();
	    	if (!TextUtils.isEmpty(sBorderColor))
	    		borderColor = Color.parseColor(sBorderColor);

	    	
	    	// A bad color stops parsing and appends white, so "#FF0000,bad" gives red then white.
	    	try 
	    	{
	            for (int i = 0; i < sColors.length; i ++)
	            	list.add(Color.parseColor(sColors[i]));
	        }
	        catch (Exception e) { list.add(Color.WHITE); }

	    	if (list.size()==0)
	    		list.add(Color.WHITE);
	    	
	    	// A single color is paired with the company extra color, or with itself, so the
	    	// gradient always gets two or more colors.
	    	if (list.size()==1)
	    	{
		    	if (TextUtils.isEmpty(app.getCompanyExtraColor()))
					list.add(list.get(0));
				else
		    		list.add(Color.parseColor(app.getCompanyExtraColor()));
	    	}
	    	
	        int[] nColors = new int[list.size()];
	        for (int i = 0; i < list.size(); i ++)
	            nColors[i] = list.get(i);
	        
	        // Any alignment other than "center" or "right" left-aligns the header contents.
	        if (TextUtils.equals(sAlign, "center"))
	        	((LinearLayout) ly).setGravity(Gravity.CENTER);
	        else if (TextUtils.equals(sAlign, "right"))
	        	((LinearLayout) ly).setGravity(Gravity.RIGHT);
	        else
	        	((LinearLayout) ly).setGravity(Gravity.LEFT);

			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
			shape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });
			shape.setCornerRadius(4);
			shape.setShape(GradientDrawable.RECTANGLE);
			shape.setStroke(nBorderWidth, borderColor);
			ly.setBackgroundDrawable(shape);
			// Padding equal to the stroke width keeps the header's children inside the border.
			ly.setPadding(nBorderWidth, nBorderWidth, nBorderWidth, nBorderWidth);
    	}
        catch (Exception e) {}
    }
	
	/**
	 * Returns null when show-toolbar is false or any step throws; the constructor then adds no
	 * header and keeps _correctPosition at 0.
	 */
	private View createHeaderItem(Context context, XoneDataCollection coll)
    {
		View v;
		
		try
		{
			Boolean bShowButtons = StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar"), true);
			if (!bShowButtons)
				v = null;
			else
			{
				// Reuses the header already in the list when one exists, which is how Refresh
				// restyles it without adding a second header.
				v = findViewById(R.id.contentheader);
				if (v==null)
			    	v = View.inflate(getContext(), R.layout.contentnewobject, null);
			    
			    // Assumes the context is an EditView so its Application can be passed to the
			    // formatter.
			    applyFormatToHeader(context, (xoneApp) ((EditView)context).getApplication(), coll, v);
			    
			    ImageButton btrefresh = (ImageButton) v.findViewById(R.id.contentrefresh);
			    if (btrefresh!=null)
			    {
			    	btrefresh.setOnClickListener(this);
			    	if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-refresh"), true) && bShowButtons)
				    	btrefresh.setVisibility(View.VISIBLE);
			    	else 
			    		btrefresh.setVisibility(View.GONE);
			    }
			    
			    ImageButton btnew = (ImageButton) v.findViewById(R.id.contentnewobjectbutton);
			    if (btnew!=null)
			    {
			    	btnew.setOnClickListener(this);
			    	// The new button needs bit 1 of _maskEdit; then a non-empty _mask is checked
			    	// with Utils.checkBit(mask, 1), otherwise show-toolbar-icon-new (default true)
			    	// decides.
			    	if ((_maskEdit & 1)>0)
			    	{
			    		String editMask = _mask;
			    		if (StringUtils.IsEmptyString(editMask))
			    		{
			    			if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-new"), true) && bShowButtons)
			    				btnew.setVisibility(View.VISIBLE);
			    			else 
			    				btnew.setVisibility(View.GONE);
			    		}
			    		else
			    		{
			    			if (Utils.checkBit(editMask, 1) && bShowButtons)
			    				btnew.setVisibility(View.VISIBLE);
			    			else 
			    				btnew.setVisibility(View.GONE);
			    		}
			    	}
			    	else 
			    		btnew.setVisibility(View.GONE);
			    }
			}
		}
		catch (Exception e) { v = null; }
		
	    return v;
    }
	
	
	/**
	 * Returns false only when the collection has no selected-item node, no collection, no matching
	 * object, or the lookup throws; onItemClick then falls back to editing. Once a row is found it
	 * returns true even if running the node fails, after reporting the error.
	 */
	private Boolean ExecuteSelectedItem(int position, Object nID)
	{
		Boolean bout;
		
		try 
		{
			XmlNode nd = XoneContentBase.getSelectedItemNode(_objItem, _contentsName);
			if (nd == null)
				bout = false;
			else
			{
		        XoneDataCollection coll = _objItem.Contents(_contentsName);
		        if (coll == null)
		        	bout = false;
		        else
		        {        
		        	XoneDataObject obj;	        	
		        	
					// A non-empty String tag is looked up as an object ID, any other non-null tag
					// as an Integer index; a null or empty tag uses the list position minus the
					// header offset, e.g. position 3 with a header gives index 2.
					if (nID != null && (!(nID instanceof String) || !TextUtils.isEmpty((String) nID)))
					{
						if (nID instanceof String)
		    				obj = coll.get((String) nID);
						else
		    				obj = coll.get(((Integer) nID).intValue());
					}
					else
						obj = coll.get(position - _correctPosition);
	    
				    if (obj == null)
			        	bout = false;
				    else
				    {
						try 
				        {
							_selectedItem = position - _correctPosition;
							_listAdapter.setSelectedItem(_selectedItem);
						    // The node runs on a new thread so the click handler returns at once.
						    new Thread(new EditViewExecuteNode(_app, _parentEdit, obj, _handler, "selecteditem")).start();
						    
						    // refresh-owner is passed to the parent edit as field names; when its
						    // first entry parses as an integer, no refresh fields are set.
						    String[] srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
						    if (srefresh!=null && srefresh.length>0)
						    {
						    	try 
						    	{
									Integer.parseInt(srefresh[0]);
								} 
						    	catch (NumberFormatException e)
						    	{
						    		_parentEdit.setRefreshFields(srefresh);
								}
						    }
						    
						    bout = true;
				        }
						catch (Exception e) 
						{
							ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp());
							bout = true;
						}
				    }
		        }
			}
		} 
		catch (Exception e) { bout = false; }
		
        return bout;
	}
	
	
	/**
     * Selects the row and, if the collection has a row-selected property, marks only this item
     * @param position - List position of the item
     * @param nID - Item ID
     */
    private void checkIfRowSelectedAttribute(int position, Object nID)
    {
		try
        {
			_selectedItem = position - _correctPosition;
			_listAdapter.setSelectedItem(_selectedItem);

			XoneDataCollection coll = _objItem.Contents(_contentsName); 
            if (coll != null)
            {
				XoneDataObject obj;
				if (nID != null && (!(nID instanceof String) || !TextUtils.isEmpty((String) nID)))
				{
					if (nID instanceof String)
	    				obj = coll.get((String) nID);
					else
	    				obj = coll.get(((Integer) nID).intValue());
				}
				else
					obj = coll.get(position - _correctPosition);

				if (obj!=null)
				{
					// Finds the first property that has a row-selected attribute; when that
					// field's row-selected is true, the column behaves like a radio group: every
					// other row gets 0 and the clicked object gets 1.
					XmlNode nd = coll.getProperties().SelectSingleNode("prop", "row-selected", true);
					if (nd!=null)
					{
						String name = nd.getAttrValue("name");
						if (StringUtils.ParseBoolValue(coll.FieldPropertyValue(name, "row-selected"), false))
						{
							for (int i=0;i<coll.getCount(); i++)
							{
								if (i!=(position - _correctPosition))
									coll.get(i).put(name, 0L);
							}
							obj.put(name, 1L);
						}
					}
					// Sent as a Handler message so the list redraws with the new highlight and
					// flag values.
					RefreshListAdapter();
				}
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }
	
	@Override
	public void onItemClick(AdapterView<?> lAdapter, View v, int position, long id)
	{
	   	try 
        {	   		
	   		setIsViewSelected(v);
	   		
	   		Object nID = v.getTag();
	   		if (ExecuteSelectedItem(position, nID) == false)
	   		{
	   			if ((_maskEdit & 2)>0 || (_maskEdit & 1)>0)
	   			{
		   			Intent intent = new Intent(_context, EditView.class);
					intent.setAction(Intent.ACTION_MAIN);
		   			intent.putExtra("contentName", _contentsName);
					intent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
		   			intent.putExtra("saveandquit", true);
		   			intent.putExtra("maskedit", _maskEdit);
		   			// The edit screen gets the row as "ID" for a string tag or as "index"
		   			// otherwise, using the same tag-or-position rule as ExecuteSelectedItem.
		   			if (nID != null && (!(nID instanceof String) || !TextUtils.isEmpty((String) nID)))
					{
						if (nID instanceof String)
							intent.putExtra("ID", (String) nID);
						else
		    				intent.putExtra("index", (int) (Integer) (nID));
					}
		   			else
		   				intent.putExtra("index", Integer.valueOf(position) - _correctPosition);
		   			
		   			((EditView) _context).startActivityForResult(intent, 503);
	   			}
	   			else
	   			{
	   				checkIfRowSelectedAttribute(position, nID);
	   			}
	   		}
        }
	    catch (Exception e) {}
	}
    
    
	@Override
	public void onClick(View v)
	{
		// Refresh reloads with the current masks; the new button opens an EditView with
		// "newobject" set, and only when bit 1 of _maskEdit is on.
		switch (v.getId())
		{
			case R.id.contentrefresh:
			{
				((EditView) _context).updateLastFocusView();

				Refresh(_maskEdit, _mask);
				break;
			}
			case R.id.contentnewobjectbutton:
			{
				((EditView) _context).updateLastFocusView();

				if ((_maskEdit & 1)>0)
				{
					((EditView) _context).setViewSelected(this);
					((EditView) _context).setPropSelected(_propName);

					Intent intent = new Intent(_context, EditView.class);
		   			
					intent.setAction(Intent.ACTION_MAIN);
			   			
			   		intent.putExtra("contentName", _contentsName);
					intent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
			   		intent.putExtra("newobject", true);
			   		intent.putExtra("saveandquit", true);

			   		((EditView) _context).startActivityForResult(intent, 503);								
				}
				break;
			}
		}
    }
	
	private Boolean checkIfLastVisibleisFullVisible(AbsListView view)
    {
        Boolean bOut = true;

        View child = view.getChildAt(view.getLastVisiblePosition() - 1);
        if (child!=null)
        {
            child.getTop();
            int nBottom = child.getBottom();
            child.getHeight();
            int nMax = view.getBottom();

            if (nMax<nBottom)
				bOut = false;
        }
        
        return bOut;
    }
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The list's own touch handling runs first; on finger up the activity is told this list
		// and property are the current selection.
		Boolean bout = super.onTouchEvent(ev);
		if (ev.getAction()==MotionEvent.ACTION_UP)
		{
			((EditView) _context).setViewSelected(this);
			((EditView) _context).setPropSelected(_propName);
		}
		
		return bout;
	}  

	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev)
	{
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
	
	private void createLongPressItem(List<Map<String, Object>> lst, String value, int mask) 
	{
		Map<String, Object> temp = new HashMap<String, Object>();  
		temp.put("title", value);
	    temp.put("mask", mask);    
	    lst.add(temp);
	}
	
	/**
	 * Each option needs view-or-edit permission from _maskEdit plus its bit in _CollMask; with the
	 * default 255, 255 & 512 is 0, so only Edit (2) and Delete (4) appear. Returns null when no
	 * option qualifies.
	 */
	private List<Map<String, Object>> createLongPressOptionFromMask() 
	{
		try
		{
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	 
			if (getViewOrEdit() && (_CollMask & 512) > 0)
		        createLongPressItem(list, getResources().getString(R.string.view), 512);
			
			if (getViewOrEdit() && (_CollMask & 2) > 0)
		        createLongPressItem(list, getResources().getString(R.string.edit), 2);
			
			if (getViewOrEdit() && (_CollMask & 4) > 0)
		        createLongPressItem(list, getResources().getString(R.string.delete), 4);
		    	 
			if (list.size() > 0)
				return list;
		}
		catch (Exception e) {}

		return null;
	}
	
	/**
	 * Reads the "mask" value stored with the chosen entry and runs delete (4), edit (2) or
	 * view-only edit (512, locked).
	 */
	private void doLongPressItemSelectedAction(SimpleAdapter simple, int which)
	{
		Integer mask = (Integer) ((Map<String, Object>) simple.getItem(which)).get("mask");
		switch (mask)
		{
			case 4:
		        removeItem(_longPressID);
		        break;
			case 2:
				editItem(_longPressID, which, false);
		        break;
			case 512:
				editItem(_longPressID, which, true);
		        break;
		}
	}

	/**
	 * Opens the row in an EditView for result 503; locked is true only for the View option. A
	 * String ID goes as "ID", anything else is unboxed as an Integer "index".
	 */
	private void editItem(Object nID, int position, Boolean locked)
	{
		try 
    	{			
			if (getViewOrEdit())
			{
				((EditView) _context).setViewSelected(this);
				((EditView) _context).setPropSelected(_propName);

				Intent intent = new Intent(_context, EditView.class);
	   			
				intent.setAction(Intent.ACTION_MAIN);
			   			
			   	intent.putExtra("contentName", _contentsName);
				intent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
			   	intent.putExtra("saveandquit", true);
			   	intent.putExtra("maskedit", _maskEdit);
			   	intent.putExtra("locked", locked);
			   			
			   	if (nID instanceof String)
			   		intent.putExtra("ID", (String) nID);
			   	else
			   		intent.putExtra("index", (int) (Integer) (nID));
			   			
			   	((EditView) _context).startActivityForResult(intent, 503);
			}
    	} 
    	catch (Exception e) { }
    }
	
	/**
	 * Shows a confirmation dialog; on accept it deletes by ID for a String and removes by index
	 * for an Integer, clears _longPressID and reloads the list.
	 */
	private void removeItem(final Object sID)
	{
		final EditView parent = ((EditView) _context);
		AlertDialog.Builder bld = new AlertDialog.Builder(parent);
		bld.setIcon(android.R.drawable.ic_dialog_alert);
		bld.setTitle(getResources().getString(R.string.delete));
		bld.setMessage(getResources().getString(R.string.deletequestion));
		bld.setPositiveButton(parent.getString(R.string.aceptar), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The row is taken from _longPressID at confirm time, and nothing is deleted if it
				// has been cleared.
				if (_longPressID!=null)
		    	{
		    		try 
					{
						XoneDataCollection coll = _objItem.Contents(_contentsName);
						if (_longPressID instanceof String)
							coll.DeleteItem((String) _longPressID);
						else
							coll.RemoveItem((Integer) _longPressID);
			    		
						_longPressID = null;
						Refresh(_maskEdit, _mask);
					} 
					catch (Exception e) { ErrorsJobs.ErrorMessage(parent.handler, "Error", e, _objItem.getOwnerApp()); }
		    	}
				dialog.dismiss();
			}
		});
		bld.setNegativeButton(parent.getString(R.string.cancel), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = bld.create();
		alert.setOwnerActivity(parent);
		alert.show();
	}
	
	/**
	 * _longClickExecute is true while the options dialog is open and reset when an option is
	 * picked or the dialog is cancelled.
	 */
	private void showLongPressDialog()
	{
		_longClickExecute = true;
		String sTitle = _context.getResources().getString(R.string.selectoption);
		
		AlertDialog alert = new AlertDialog.Builder(_context)
			.setTitle(sTitle)
			.setSingleChoiceItems(new SimpleAdapter(
				_context, 
				createLongPressOptionFromMask(),
				R.layout.simple_list_item_1,
				new String[] {"title"},
				new int[] {android.R.id.text1}), -1,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							_longClickExecute = false;
							// The adapter is read back from the dialog's list so the chosen index
							// maps to the same option list that was shown.
							doLongPressItemSelectedAction((SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter(), which); 
							dialog.dismiss();
						}
						catch (Exception ex) { ex.printStackTrace(); }
					}
				}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener()	
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					_longClickExecute = false;
				}
			})
			.create();
		alert.setOwnerActivity((Activity) _context);
		alert.show();
	}
	
	/**
	 * Resolves the row the same way as a click (non-empty tag, else position minus header offset),
	 * stores it for the dialog, and returns true so no click follows the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			((EditView) _context).updateLastFocusView();
			
			Object nID = view.getTag();
			if (nID != null && (!(nID instanceof String) || !TextUtils.isEmpty((String) nID)))
				_longPressID = nID;
			else
				_longPressID = Integer.valueOf(position) - _correctPosition;
			
			showLongPressDialog();
		}
		catch (Exception e) {}
		return true;
	}
	
	@Override public boolean getIsListViewRefreshing() 
	{
		return _isListViewRefreshing;
	}
	
	@Override public CopyOnWriteArrayList<ListItemProperties> getListItems() 
	{
		return _listItems;
	}
	
	@Override public LinearLayout getfooterview() 
	{
		return _footerview;
	}
	
	public xoneListAdapter getlistAdapter()
	{
		return _listAdapter;
	}
	
	@Override public boolean getrecordsEOF()
	{
		return _recordsEOF;
	}

	@Override public int getlastIndexObjectView()
	{
		return _lastIndexObjectView;
	}

	@Override public Context getListViewContext()
	{
		return getContext();
	}

	@Override public String getFilter()
	{
		return _filter;
	}

	@Override public List<PropData> getlistPropData()
	{
		return _listPropData;
	}

	@Override public void setListItems(CopyOnWriteArrayList<ListItemProperties> listItems)
	{
		_listItems = listItems;
	}

	@Override public void setIsListViewRefreshing(boolean b)
	{
		_isListViewRefreshing = b;
	}

	@Override public void setlastIndexObjectView(int lastIndexObjectView)
	{
		_lastIndexObjectView = lastIndexObjectView;
	}

	@Override public void setrecordsEOF(boolean b)
	{
		_recordsEOF = b;
	}
	
	@Override public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting)
	{
		_isAsyncTaskExecuting = isAsyncTaskExecuting;
	}
	
	@Override public boolean getisAsyncTaskExecuting()
	{
		return _isAsyncTaskExecuting;
	}

	/**
	 * Message code 404 with the property name asks the handler's owner to refresh this list; going
	 * through _handler lets callers on other threads request it.
	 */
	@Override public void RefreshListAdapter() 
	{
	    Message msg = _handler.obtainMessage();
		msg.arg1 = 404;
		Bundle bl = new Bundle();
		bl.putString("prop", _propName);
		msg.setData(bl);
        // Envia un mensaje a travs del manejador delatorio
        _handler.sendMessage(msg);
	}
	
	/**
	 * Message code 405 carries the footer state in arg2, again with the property name, for the
	 * handler's owner to act on.
	 */
	@Override public void RefreshFooter(int state) 
	{
	    Message msg = _handler.obtainMessage();
		msg.arg1 = 405;
	    msg.arg2 = state;
	    Bundle bl = new Bundle();
		bl.putString("prop", _propName);
		msg.setData(bl);
        // Envia un mensaje a travs del manejador delatorio
        _handler.sendMessage(msg);
	}
	
	/**
	 * State 0 means loading: the list is disabled and the footer icon slides in a loop with a
	 * loading text. Any other state re-enables the list and then shows "no data" when nothing was
	 * loaded, hides the footer at EOF, or shows it for further blocks.
	 */
	@Override public void updateFooterState(int nstate) 
	{
		switch (nstate)
		{
			case 0:
			{
				setEnabled(false);
				if (getfooterview()!=null)
				{
					ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
					if (v!=null)
					{
						Animation animation = new TranslateAnimation(0, 0, -36, 0);
						animation.setRepeatCount(Animation.INFINITE);
				        animation.setDuration(1000);
						v.setAnimation(animation);
					}

					TextView txt = (TextView) getfooterview().findViewById(R.id.footertxt);
					if (txt!=null)
						txt.setText(this.getListViewContext().getString(R.string.loading));
				}
				break;
			}
			default:			
			{		
				setEnabled(true);
				try
				{
					// A last index of 0 means no rows were loaded, so the icon is stopped and
					// hidden and the footer text is switched to "no data".
					if (getlastIndexObjectView()==0)
					{
						if (getfooterview()!=null)
						{
				    		getfooterview().setVisibility(View.VISIBLE);
				    		ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
							if (v!=null)
							{
								if (v.getAnimation()!=null)
								{
									v.getAnimation().setDuration(0);
									v.setAnimation(null);
								}
								v.setVisibility(View.GONE);
							}

							TextView txt = (TextView) getfooterview().findViewById(R.id.footertxt);
							if (txt!=null)
								txt.setText(this.getListViewContext().getString(R.string.nodata));
						}
					}
					else
					{
			            if (getrecordsEOF())
			            {
							if (getfooterview()!=null)
							{
								getfooterview().setVisibility(View.GONE);
								ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
								if (ly!=null)
								{
									// The footer keeps a 5-pixel height instead of being removed,
									// so it stays in the list but takes almost no space.
									ly.height = 5;
									getfooterview().setLayoutParams(ly);	
								}

					    		ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
								if (v!=null && v.getAnimation()!=null)
								{
									v.getAnimation().setDuration(0);
									v.setAnimation(null);
								}
				            }
			            }
			            else
			            {
							if (getfooterview()!=null)
							{
								getfooterview().setVisibility(View.VISIBLE);
								ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
								if (ly!=null)
								{
									ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
									getfooterview().setLayoutParams(ly);							
								}
					        }
			            }
					}
					// After each finished block the adapter is refreshed and the highlighted row
					// is re-selected, shifted by the header offset.
					getlistAdapter().notifyDataSetChanged();
					if (_selectedItem>=0)					
						setSelection(_selectedItem + _correctPosition);
				}
				catch (Exception e) { e.printStackTrace(); }
			}
        }
    }
	
	/**
	 * True only when bit 1 of _maskEdit is set; e.g. a mask of 2 gives false here but true in
	 * getViewOrEdit.
	 */
	public Boolean getEnable()
	{
		return (_maskEdit & 1) > 0 ? true : false;
	}
	
	public Boolean getViewOrEdit()
	{
		return (_maskEdit & 2) > 0 || (_maskEdit & 1) > 0 ? true : false;
	}
	
	public int getMaskEdit()
	{
		return _maskEdit;
	}
	
	/**
	 * Forwards a returned ID from the result intent to the selected row view, then asks for a list
	 * refresh; empty IDs or other view types are ignored.
	 */
	@Override public void doResultMapColl(Intent data) 
	{		
    	String sID = data.getStringExtra("ID");
    	if (!TextUtils.isEmpty(sID))
    	{
    		if (_selectedView instanceof XoneContentObjectView)
    		{
	   			try 
		    	{
		   			((XoneContentObjectView) _selectedView).doResultMapColl(sID);
		   			//Es necesario refrescar el adaptador de la lista principal
		   			RefreshListAdapter();
		    	} 
		   		catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    		}
    	}
	}

	@Override
	public Activity getParentActivity() 
	{
		return ((EditView) _context);
	}

	/**
	 * Records the clicked row and registers this list and property as the activity's current
	 * selection before any action on the row.
	 */
	@Override
	public void setIsViewSelected(View viewSelected) 
	{
		_selectedView = viewSelected;
		((EditView) _context).updateLastFocusView();
		((EditView) _context).setViewSelected(this);
		((EditView) _context).setPropSelected(_propName);
	}

	/**
	 * Synchronized, like the other two setters, so value updates to the selected row do not
	 * interleave; each one forwards to the row view, then requests a list refresh.
	 */
	@Override
	public synchronized void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh)
	{
		if (_selectedView instanceof XoneContentObjectView)
		{
		   	try 
		   	{
		   		((XoneContentObjectView) _selectedView).setCurrentViewDataValue(sProp, value, bForceRefresh);
		   	    //Es necesario refrescar el adaptador de la lista principal
		   	    RefreshListAdapter();
		    } 
		   	catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    	}
	}
	
	@Override
	public synchronized void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh)
	{
		if (_selectedView instanceof XoneContentObjectView)
		{
		   	try 
		   	{
		   		((XoneContentObjectView) _selectedView).setCurrentViewDataValue(value, bForceRefresh);
		   		//Es necesario refrescar el adaptador de la lista principal
		   		RefreshListAdapter();
	    	} 
		   	catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    	}
	}
	
	@Override
	public synchronized void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh)
	{
		if (_selectedView instanceof XoneContentObjectView)
		{
		   	try 
		   	{
		   		((XoneContentObjectView) _selectedView).setCurrentDateTimeValue(sdate, stime, bForceRefresh);
		   		//Es necesario refrescar el adaptador de la lista principal
		   	    RefreshListAdapter();
		    } 
		   	catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    	}
	}
	
	/**
	 * Returns the data object of the selected row view, or null when no XoneContentObjectView is
	 * selected or the call fails.
	 */
	@Override
	public XoneDataObject getSelectedObject() 
	{
		if (_selectedView instanceof XoneContentObjectView)
		{
		   	try 
		   	{
		   		return ((XoneContentObjectView) _selectedView).getDataObject();
		    } 
		   	catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    	}
		return null;
	}
	
	/**
	 * Returns the property focused inside the selected row view, or null under the same conditions
	 * as getSelectedObject.
	 */
	@Override
	public String getSelectedProperty() 
	{
		if (_selectedView instanceof XoneContentObjectView)
		{
		   	try 
		   	{
		   		return ((XoneContentObjectView) _selectedView).getPropSelected();
		    } 
		   	catch (Exception e) { ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp()); }
    	}
		return null;
	}
}
