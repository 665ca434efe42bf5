/*
 * Shows a content collection of a parent data object as an expandable list: each object of the
 * collection is a group, and a group's children come from a child content of that object. Loading
 * is done by loadExpandableRunnable instances posted on the shared Handler. Each is handed the
 * list of item properties and property layouts that this view keeps, and the IExpandableListView
 * getters and setters expose that shared state and the refresh, EOF and footer flags. Taps either
 * run the collection's "selecteditem" node or open an EditView for the item through
 * startActivityForResult. Long presses offer view, edit and delete according to the edit mask.
 * Expanding one group collapses every other group.
 */
package com.pelvera.android.framework.customcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.EditViewExecuteNode;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.XoneContentBase;
import com.pelvera.list.interfaces.IExpandableListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.StringUtils;

/**
 * The view registers itself as its own listener for item clicks, scrolling, long clicks and group
 * and child events, all in the constructor once a collection is found.
 */
public class XoneContentExpandable extends ExpandableListView implements AdapterView.OnItemClickListener,
		View.OnClickListener,  AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, IExpandableListView,
                ExpandableListView.OnChildClickListener,
                ExpandableListView.OnGroupClickListener,
                ExpandableListView.OnGroupExpandListener,
                ExpandableListView.OnGroupCollapseListener {
	private xoneApp _app;
	private Handler _handler;
	/**
	 * Loader currently queued for the top-level collection; it is removed from the handler before
	 * a new one is posted, so at most one such load is pending.
	 */
	private  loadExpandableRunnable _loadDataThread;
        private CopyOnWriteArrayList<loadExpandableRunnable> _SubItemsThread;
	/**
	 * Selection index handed to the adapter: -1 means none. The constructor sets 0 or -1, and a
	 * click handled by ExecuteSelectedItem sets position - 1.
	 */
	private  int _selectedItem;
	/**
	 * Name of the content on _objItem whose objects become the groups, read from the "contents"
	 * attribute of the property.
	 */
	private  String _contentsName;
        /**
         * Name of the child content read from each group's object: the first "contents" node of
         * the collection, overridden by the last node whose viewmode is "expanview".
         */
        private  String _contentChildName;
	private  String _filter;
	private  Context _context;
	private  XoneBaseActivity _parentEdit;
	/**
	 * Macro names from the contents node's "macros" attribute split on ';', or null when the
	 * attribute is empty or the lookup fails.
	 */
	private  String[] _macros;
	private  Boolean _isListViewRefreshing;
	private  Boolean _enable; 
  	private  xoneExpandableListAdapter _listAdapter;
 	/**
 	 * Block size passed to every loader, from the collection's "records-limit" with 20 as the
 	 * default.
 	 */
 	private  int MAX_RECORD_BLOCK;
	private  LinearLayout _footerview;
	/**
	 * One entry per group. On expand, a group's children are stored in it through setChilds.
	 */
	private  CopyOnWriteArrayList<ListItemProperties> _listItems;
        /**
         * Created on the first expand that loads data, and filled with one layout list that is
         * shared by the children of every group.
         */
        private  CopyOnWriteArrayList<List<PropData>> _listChildsPropData;
  	private  List<PropData> _listPropData;
	private  int _lastIndexObjectView;
	private  Boolean _firstTime;
	private  Boolean _longClickExecute;
	private  Boolean _recordsEOF;
	private  Boolean _allisvisible;
	/**
	 * Tag of the long-pressed row: a String is used as an object ID, anything else is cast to an
	 * Integer index. It is cleared after a delete.
	 */
	private  Object	_longPressID;
	/**
	 * Permission bits tested against 2, 4 and 512 for the long-press menu. An empty editmask gives
	 * 255, and a non-numeric one leaves the field at its default of 0 because the
	 * NumberFormatException is caught.
	 */
	private  int _CollMask;
	private  XoneDataObject _objItem;
	private  String _propName;
	private  View _parent;
	/**
	 * Height limit forwarded unchanged to each loader.
	 */
	private int _MaxHeight;
        private Boolean _isAsyncTaskExecuting;
	
	/**
	 * Returns null when either argument is null, otherwise the property's "contents" attribute.
	 * Errors from the lookup propagate to the caller.
	 */
	private String getContentName(XoneDataObject objItem,String propName) throws Exception{
		return (objItem==null || propName==null)?null:objItem.FieldPropertyValue(propName,"contents");
	}
	
	/**
	 * Finds the contents node named by the property in the owner collection and splits its macros
	 * on ';', so "a;b" gives {"a","b"}. Any exception is swallowed and yields null.
	 */
	private String[] createMacrosArray(XoneDataObject objItem,String propName){
		String[] ss=null;
		if(objItem!=null && propName!=null){
			try{
                                String contentName=objItem.FieldPropertyValue(propName,"contents");
				XmlNode nd=objItem.getOwnerCollection().GetNode("contents","name",contentName);
				if(nd!=null){
					String sMacros=nd.getAttrValue("macros");
					if(!TextUtils.isEmpty(sMacros))
						ss=sMacros.split(";");
				}
			}catch(Exception e){}
		}
		
		return ss;
	}
	
	public XoneContentExpandable(Context context, 
								xoneApp app,
								XoneBaseActivity parentEdit,  
								View parent, 
								Handler handler,
								XoneDataObject objItem,
								String propName,
								int maxHeight,
								Boolean bEnable) {
		super(context);		
		// Any exception in setup is reported through the handler of _parent, which must be an
		// EditContentView. When the collection is null, no adapter, listener or load is set up and
		// the list stays empty.
		try {
                        _isAsyncTaskExecuting=false;
			_app = app;
			_handler = handler;
			_parentEdit = parentEdit;
			this._context = context;
			_propName = propName;
			_objItem = objItem;
			_enable = bEnable;
			_parent = parent;
			_allisvisible = false;
			_firstTime = true;
			_MaxHeight = maxHeight;
			_contentsName = getContentName(objItem, propName);
			_macros = createMacrosArray(objItem, propName);
			if(_listItems == null) 
				_listItems = new CopyOnWriteArrayList<ListItemProperties>();
			else
				_listItems.clear();
			if(_listPropData == null)
				_listPropData = new ArrayList<PropData> ();
			else
				_listPropData.clear();
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			if(coll != null) {              
				// If no node has viewmode "expanview", the first node's name stays as the child
				// content. With no nodes at all, _contentChildName stays null and groups never
				// load children.
				XmlNodeList nodeList=coll.GetNodeList("contents");
                                int nContent= nodeList.count();
                                if(nContent>0) {
                                    this._contentChildName=nodeList.get(0).getAttrValue("name");
                                    for(int i = 0; i < nContent; i++)
                                       if (TextUtils.equals("expanview",nodeList.get(i).getAttrValue("viewmode"))) {
                                               this._contentChildName = nodeList.get(i).getAttrValue("name");
                                       }
                                }
				String editMask = coll.CollPropertyValue("editmask");
				try {
					
					// An empty mask means all of the low eight bits are set, so Edit (2) and
					// Delete (4) pass but View (512) does not.
					if(StringUtils.IsEmptyString(editMask))
						_CollMask = 255;
					else
						_CollMask = Integer.valueOf(editMask);
				} catch (NumberFormatException e) { }
				_listPropData = CollectionViewUtils.getListNodes(coll, 4);
				// Selection starts at 0 only when the collection declares a selecteditem node and
				// "show-selected-item" is not false (missing counts as true). Otherwise it is -1.
				_selectedItem = XoneContentBase.getSelectedItemNode(this._objItem, this._contentsName) == null ? -1 :
				StringUtils.ParseBoolValue(coll.CollPropertyValue("show-selected-item"), true) ? 0 : -1;
				MAX_RECORD_BLOCK = Utils.getIntegerValue ( coll.CollPropertyValue("records-limit"), 20);
				// The header is added before setAdapter, which older platform versions require for
				// ListView headers.
				View vHeader = createHeaderItem (context, _objItem.Contents(_contentsName));
				if (vHeader != null)
					addHeaderView(vHeader);
				// Here, and in every click handler, the Context is cast to EditView, so this view
				// must be built inside an EditView.
				_listAdapter = new xoneExpandableListAdapter((xoneApp)((EditView)context).getApplication(), 
															coll, this, _selectedItem);
				
				this.setBackgroundColor(Color.TRANSPARENT);
				this.setDivider(null);
				// Separation between rows comes only from the 4dp height, because the divider
				// drawable is null.
				this.setDividerHeight(Utils.convertFromDIPtoPixel(_context, 4f));
				this.setSelector(R.drawable.listselectortemplate);
				this.setAdapter(_listAdapter);
				this.setTextFilterEnabled(false);
				this.setOnItemClickListener(this);
				this.setOnScrollListener(this);
				this.setOnItemLongClickListener(this);
                                this.setOnGroupExpandListener(this);
                                this.setOnChildClickListener(this);
                                this.setOnGroupClickListener(this);
                                this.setOnGroupCollapseListener(this);
				// The first block is loaded asynchronously through the handler, not inside the
				// constructor.
				startProgressThread();						
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(),"",e,_objItem.getOwnerApp());					
		}
		
	}  
	
	/**
	 * Inflates the mainfooter layout as a non-clickable view and stores it in _footerview, which
	 * updateFooterState reads with a null check.
	 */
	private LinearLayout addFooterView() {
		_footerview = (LinearLayout) View.inflate(_context,R.layout.mainfooter, null);
		_footerview.setClickable(false);
		_footerview.setFocusableInTouchMode(false);
		return _footerview;
	}
	
	/**
	 * Cancels any pending load first so two loaders over the same _listItems are not queued at
	 * once, then posts a fresh one after 50 ms. A XoneGenericException from Contents only prints a
	 * stack trace and leaves nothing queued.
	 */
	private void startProgressThread() {
		stopprogressThread();
		try {
                        _loadDataThread = new loadExpandableRunnable(	_handler,this,
                                                            _listItems,_listPropData,
                                                            _app,
                                                            _objItem.Contents(_contentsName),
                                                            true, MAX_RECORD_BLOCK, _MaxHeight);
                            _handler.postDelayed(_loadDataThread, 50);
		} catch (XoneGenericException e) {
		    e.printStackTrace();
		}		
	}
        
	/**
	 * Same shared lists and collection as startProgressThread, but the replacement loader is
	 * posted after 100 ms. The previous reference is simply overwritten after its callback is
	 * removed.
	 */
	@Override
        public void getMoreRecords() {
            try {
                if (_loadDataThread != null)
                  _handler.removeCallbacks(_loadDataThread);

                _loadDataThread = new loadExpandableRunnable(_handler,this,
                                                        _listItems,_listPropData,
                                                        _app,
                                                        _objItem.Contents(_contentsName),
                                                         true, MAX_RECORD_BLOCK, _MaxHeight);
                _handler.postDelayed(_loadDataThread, 100);
            } catch (XoneGenericException e) {
                e.printStackTrace();
            }
        }
	
	/**
	 * removeCallbacks only drops a post that has not started yet; a loader already running on the
	 * handler's thread is not interrupted.
	 */
	private void stopprogressThread() {
		if (_loadDataThread != null) {
			_handler.removeCallbacks(_loadDataThread);
			_loadDataThread=null;
		} 
	}

 	/**
 	 * Returns null when there is no data object, the content name is empty, or Contents throws.
 	 */
 	public XoneDataCollection getContentCollection() {
 		XoneDataCollection collection=null;
 		
 		try{
 			if(_objItem != null && !TextUtils.isEmpty(_contentsName))
 				collection=_objItem.Contents(_contentsName);
		}catch (XoneGenericException e) {
			collection=null;
		}
		            
 		return collection;
 	}
 	
	/**
	 * Restarts loading over the same lists. It is reached from the refresh button and after a
	 * confirmed delete.
	 */
	public void Refresh() {
            try {
                startProgressThread();
            } catch (Exception e) {
                e.printStackTrace();
            }		
	}	
	
	/**
	 * Builds the toolbar header. "show-toolbar" false hides both buttons. The refresh button also
	 * depends on "show-toolbar-icon-refresh". The new button needs _enable, and either
	 * "show-toolbar-icon-new" (when editmask is empty) or Utils.checkBit(editMask,1) (when it is
	 * set). Any exception returns null, so no header is added.
	 */
	private View createHeaderItem( Context context, XoneDataCollection coll) {
		View v = null;
		Boolean bShowButtons; 
		try{
			bShowButtons=StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar"),true);
	        v=View.inflate(getContext(), R.layout.contentnewobject, null);
	        DrawUtils.drawBackgroundCompanyColors (((xoneApp)((EditView)context).getApplication()).getCompanyColor(), v);
				ImageButton bt = (ImageButton)v.findViewById(R.id.contentrefresh);
				if(bt != null){
					bt.setOnClickListener(this);
					if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-toolbar-icon-refresh"),true) && bShowButtons)
					        bt.setVisibility(View.VISIBLE);
						else
					        bt.setVisibility(View.GONE);
				}
		        bt = (ImageButton)v.findViewById(R.id.contentnewobjectbutton);
		        if(bt != null) {
		        	bt.setOnClickListener(this);
                                String editMask=coll.CollPropertyValue("editmask");
                                if( StringUtils.IsEmptyString(editMask)) {
                                    if (StringUtils.ParseBoolValue( coll.CollPropertyValue("show-toolbar-icon-new"),true) && _enable && bShowButtons)
                                       bt.setVisibility(View.VISIBLE);
                                    else
                                       bt.setVisibility(View.GONE);
                                } else {
                                      if (Utils.checkBit(editMask,1) && _enable && bShowButtons)
                                            bt.setVisibility(View.VISIBLE);
                                        else
                                            bt.setVisibility(View.GONE);
                                  }
                        }
		} catch (Exception e) {
	    	v=null;
		}   
		return v;
	}	  
	
	/**
	 * Returns true only when the content declares a selecteditem node and the tapped object
	 * exists. In that case it updates the adapter's selection and runs the "selecteditem" node on
	 * a new thread. Returning false tells the callers to open the edit form instead.
	 */
	private Boolean ExecuteSelectedItem(XoneDataObject objItem,String contentsName,int position,Object nID){
		Boolean b = false;
		try {
				XmlNode nd=XoneContentBase.getSelectedItemNode(objItem, contentsName);
				if(nd==null)
					b=false;
				else{
					XoneDataCollection coll=objItem.Contents(contentsName);
					if (coll==null)
						b=false;
					else{
						// A String tag looks the object up by ID, e.g. "42", while an Integer tag
						// such as 3 is a position in the collection. Any other tag type throws
						// ClassCastException, which is caught and gives false.
						XoneDataObject obj=(nID instanceof String? coll.get((String)nID) : coll.get(((Integer)nID).intValue()));
						if (obj==null)
							b=false;
						else{
							try {
									b=true;
									_selectedItem = position - 1;
									_listAdapter.setSelectedItem(_selectedItem);
									new Thread(new EditViewExecuteNode(
														_app,
														_parentEdit, 
														obj,
														_handler,
														"selecteditem")).start();
							} catch (Exception e) {
								ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(),"",e,_objItem.getOwnerApp());					
							}

						}
					}
				}
			} catch (Exception e) {
				b=false;
			}		
		return b;
	}	
	
	/**
	 * The row's tag identifies the object, not position or id. The edit form gets the content
	 * name, the parent activity's ID and saveandquit, plus either "ID" or "index", and its result
	 * comes back under request code 503.
	 */
	public void onItemClick(AdapterView<?> lAdapter, View v, int position, long id) {
		try {
                        Object nID = v.getTag();
                        // Editing only happens when no selecteditem node handled the tap and the
                        // control is enabled.
                        if(!ExecuteSelectedItem(_objItem, _contentsName,position,nID) && _enable) {
                            ((EditView)_context).setViewSelected(this);
                            ((EditView)_context).setPropSelected (_propName);
                            Intent intent = new Intent(_context, EditView.class);
                            intent.setAction(Intent.ACTION_MAIN);

                            intent.putExtra("contentName",_contentsName);
                            intent.putExtra("parentID",((EditContentView) _parent).getEditViewParent().getActivityID());
                            intent.putExtra("saveandquit",true);
                            if(nID instanceof String)
                                intent.putExtra("ID",(String)nID);
                            else
                                intent.putExtra("index",(Integer)nID);
                            ((EditView) _context).startActivityForResult(intent, 503);
                        }                        
			
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(),"",e,_objItem.getOwnerApp());
		}	 
	}
		
	
	/**
	 * Dispatches on the button id set in createHeaderItem. The new-object path mirrors onItemClick
	 * but sends "newobject" instead of an item key.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contentrefresh:
				Refresh();
				break;
			case R.id.contentnewobjectbutton:
				if(_enable){
						((EditView)_context).setViewSelected(this);
						((EditView)_context).setPropSelected (_propName);
						Intent intent = new Intent(_context, EditView.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.putExtra("contentName",_contentsName);
						intent.putExtra("parentID",((EditContentView) _parent).getEditViewParent().getActivityID());
						intent.putExtra("newobject",true);
						intent.putExtra("saveandquit",true);
						((EditView)_context).startActivityForResult(intent,503);					
				}
				break;
		}
	}
	
	/**
	 * Returns false when the child at index getLastVisiblePosition() - 1 extends below the list's
	 * bottom edge. It returns true when there is no child at that index.
	 */
	private Boolean checkIfLastVisibleisFullVisible(AbsListView view){
		int nBottom, nMax;
		View child=view.getChildAt(view.getLastVisiblePosition()-1);
		
		if (child !=null){
			nBottom=child.getBottom();
			nMax=view.getBottom();
			if (nMax < nBottom)
				return false;
		}
		return true;
	}
	
	/**
	 * No paging is triggered from scroll events in this view.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
  
	/**
	 * Both touch overrides defer entirely to ExpandableListView.
	 */
	@Override
        public boolean onTouchEvent(MotionEvent ev){
		return super.onTouchEvent(ev);
	}
 
	@Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}
 
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
 
	/**
	 * Each option map carries "title" for the dialog's SimpleAdapter and "mask" for
	 * doLongPressItemSelectedAction.
	 */
	private void createLongPressItem(List<Map<String, Object>> lst, String value, int mask) {
		Map<String, Object>temp= new HashMap<String, Object>();
  		  temp.put("title",value);
  		  temp.put("mask",mask);
 		  lst.add(temp);
  	}
	
	/**
	 * Options appear in the order View (512), Edit (2), Delete (4), each only when enabled and its
	 * bit is set in _CollMask. With the default mask of 255 that gives Edit and Delete. With no
	 * option at all it returns null.
	 */
	private List<Map<String, Object>> createLongPressOptionFromMask() {
		try {
			 List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
			 if (_enable && ( _CollMask &	512)> 0)
				 createLongPressItem(list,getResources().getString(R.string.view), 512);
 			 if (_enable && (_CollMask & 2)> 0)
				 createLongPressItem(list, getResources().getString(R.string.edit), 2);
			 if (_enable && (_CollMask & 4)> 0)
				 createLongPressItem(list, getResources().getString(R.string.delete), 4);	 
		    if (list.size() > 0)
		   		return list;
		} catch (Exception e) { }
		
	   	return null;  
	}
	  
	/**
	 * The chosen row's "mask" decides the action: 2 opens the form editable, 512 opens it locked,
	 * and 4 asks for delete confirmation. Any other value does nothing.
	 */
	private void doLongPressItemSelectedAction(SimpleAdapter simple, int which) {
		Map<String, Object> map = (Map<String, Object>)simple.getItem(which);
		Integer mask = (Integer) map.get("mask");
  		switch (mask) {
  			case 2: editItem(_longPressID, which,false); break;
  			case 4:	removeItem(_longPressID); break;
  			case 512: editItem(_longPressID, which, true); break;
  		}
	}
	
 	/**
 	 * Builds the same intent as onItemClick plus the "locked" flag. Any exception is silently
 	 * dropped, and nothing happens when the control is disabled.
 	 */
 	private void editItem(Object nID, int position, Boolean locked) {
 		try {
			if(_enable){
                                ((EditView)_context).setViewSelected(this);
                                ((EditView)_context).setPropSelected (_propName);
					
                                Intent intent = new Intent(_context, EditView.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.putExtra("contentName",_contentsName);
                                intent.putExtra("parentID",((EditContentView) _parent).getEditViewParent().getActivityID());
                                intent.putExtra("saveandquit",true);
                                intent.putExtra("locked",locked);
                                if(nID instanceof String)
                                    intent.putExtra("ID",(String)nID);
                                else
                                    intent.putExtra("index",(Integer)nID);
        			((EditView) _context).startActivityForResult(intent, 503);
			}
		} catch (Exception e) { }
	}  
       
	/**
	 * The positive button acts on _longPressID as it is when pressed, not on the sID argument. A
	 * String key deletes by ID, an Integer removes by index, and then the list is reloaded. A null
	 * key only dismisses the dialog.
	 */
	private void removeItem(Object sID) {
		EditView parent = (EditView)_context;
		AlertDialog.Builder bld = new AlertDialog.Builder(parent);
 		bld.setIcon(android.R.drawable.ic_dialog_alert);
	    bld.setTitle(getResources().getString(R.string.delete));
	    bld.setMessage(getResources().getString(R.string.deletequestion)); 
  	    bld.setPositiveButton(parent.getString(R.string.aceptar),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						if(_longPressID!=null){
							try {
							    XoneDataCollection coll=_objItem.Contents(_contentsName);
							    if(_longPressID instanceof String)
							    	coll.DeleteItem((String)_longPressID);
							    else
							    	coll.RemoveItem((Integer)_longPressID);
							    _longPressID=null;
							    Refresh();
							} catch (Exception e) {
								ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(),"Error",e,_objItem.getOwnerApp());					
							}
						} 
  						dialog.dismiss();
				    }
				});
	  	bld.setNegativeButton(parent.getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});	
	    AlertDialog alert = bld.create();
	    alert.setOwnerActivity(parent);
	    alert.show();
	}

	
	/**
	 * The flag _longClickExecute stays true while the option dialog is open and is reset on a
	 * choice or on cancel. The list has no preselected row (-1).
	 */
	private void showLongPressDialog() {
		_longClickExecute=true;
		String sTitle = _context.getResources().getString(R.string.selectoption);
		AlertDialog alert = new AlertDialog.Builder(_context)
	        .setTitle(sTitle)
	        .setSingleChoiceItems(new SimpleAdapter(_context, createLongPressOptionFromMask(), 
	        		R.layout.simple_list_item_1, new String[] {"title"}, new int[] { android.R.id.text1 }),  
                    -1, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		                try {
	                		_longClickExecute=false;
	                		// The chosen option is read back from the dialog's own list adapter,
	                		// so the row index maps to the same map createLongPressOptionFromMask
	                		// built.
	                		doLongPressItemSelectedAction((SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter(), which);
			                dialog.dismiss();
		                } catch (Exception ex) {
		                	ex.printStackTrace();
		                }
		            }
		        })
    		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
    	    	    public void onCancel(DialogInterface dialog) {
    	    	    	_longClickExecute=false;
     	    	    }
    	    	})
		        .create();
        alert.setOwnerActivity((Activity)_context);
        alert.show();
	}

	/**
	 * A row without a tag is not consumed (false), so normal click handling continues. Once the
	 * tag is stored, the event is always reported as consumed, even on an exception.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Object nID = view.getTag();
				if(nID==null)
					return false;
			_longPressID =nID;
			showLongPressDialog();
			return true;
		}
		catch(Exception e){ return true; }
	}	
        
	/**
	 * Unboxes the shared refresh flag that loaders set through setIsListViewRefreshing.
	 */
	@Override
        public boolean getIsListViewRefreshing() {
            return _isListViewRefreshing;
	}
	
	@Override
        public CopyOnWriteArrayList<ListItemProperties> getListItems() {
            return _listItems;
	}
	
	@Override
	public LinearLayout getfooterview(){
		return  _footerview;
	}
	
	public xoneExpandableListAdapter getlistAdapter() {
		return _listAdapter;
	}
	
	@Override
	public boolean getrecordsEOF() {
		return _recordsEOF;
	}	
	
	@Override
	public int getlastIndexObjectView() {
		return _lastIndexObjectView;
	}
	
	@Override
	public Context getListViewContext() {
		return getContext();
	}

	@Override
	public String getFilter() {
		return this._filter;
	}
	
	@Override
	public List<PropData> getlistPropData(){
		return  _listPropData;
	}
	
	@Override
	public void setListItems(CopyOnWriteArrayList<ListItemProperties> listItems) {
		_listItems=listItems;
	}
	
	@Override
	public void setIsListViewRefreshing(boolean b) {
        _isListViewRefreshing=b;
	}
	
	@Override
	public void setlastIndexObjectView(int lastIndexObjectView) {
        _lastIndexObjectView = lastIndexObjectView;
	}
	
	@Override
	public void setrecordsEOF(boolean b) {
		_recordsEOF=b;
	}
        
        @Override
        public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting) {
            this._isAsyncTaskExecuting=isAsyncTaskExecuting;
        }        

        @Override
        public boolean getisAsyncTaskExecuting() {
            return _isAsyncTaskExecuting;
        }        
	
	/**
	 * Asks the handler's thread to refresh the list by sending arg1 404 with this control's
	 * property name under "prop", so the receiver can tell which list the message is for.
	 */
	@Override
	public void RefreshListAdapter(){
		Message msg=_handler.obtainMessage();
		msg.arg1=404;
		Bundle bl=new Bundle();
		bl.putString("prop", _propName);
		msg.setData(bl);
		_handler.sendMessage(msg);
	}
	
	/**
	 * Same route as RefreshListAdapter, with arg1 405 and the footer state in arg2, so footer
	 * updates run on the handler's thread.
	 */
	@Override
	public void RefreshFooter(int state){
		Message msg=_handler.obtainMessage();
		msg.arg1=405;
		msg.arg2=state;
		Bundle bl=new Bundle();
		bl.putString("prop", _propName);
		msg.setData(bl);
		_handler.sendMessage(msg);
	}
	
	/**
	 * State 0 disables the list and shows the loading footer. Any other state re-enables the list
	 * and picks one case: no rows loaded (lastIndexObjectView 0) shows a "no data" footer, end of
	 * records collapses the footer, and otherwise the footer is shown at content height. Only
	 * non-zero states notify the adapter.
	 */
	@Override
	public void updateFooterState(int nstate)
	{
		ImageView v; TextView txt; Animation animation;
			switch(nstate){
				case 0:
					setEnabled(false);
                                        if(getfooterview()!=null){
						v=(ImageView) getfooterview().findViewById(R.id.footerimg);
						if(v!=null)
						{
							// The image slides from 36 pixels above its place down to rest, once
							// per second, repeating until a later state clears it.
							animation = new TranslateAnimation(0, 0, -36, 0);
							animation.setRepeatCount(Animation.INFINITE);
							animation.setDuration(1000);
							v.setAnimation(animation);
						}
						
						txt=(TextView)getfooterview().findViewById(R.id.footertxt);
						if(txt!=null)
						{
							txt.setText(getListViewContext().getString(R.string.loading));
						}
					}
				break;
				default:
					setEnabled(true);
					try{
						if(getlastIndexObjectView()==0){
							if(getfooterview()!=null){
								getfooterview().setVisibility(View.VISIBLE);

								v=(ImageView) getfooterview().findViewById(R.id.footerimg);
								if(v!=null){
									if(v.getAnimation()!=null){
										// The duration is zeroed before the animation is detached.
										v.getAnimation().setDuration(0);
										v.setAnimation(null);
									}
									v.setVisibility(View.GONE);
								}

								txt=(TextView)getfooterview().findViewById(R.id.footertxt);
								if(txt!=null)
								{
									txt.setText(getListViewContext().getString(R.string.nodata));
								}        
							}
						}else{
							if(getrecordsEOF()){
								if(getfooterview()!=null){
									getfooterview().setVisibility(View.GONE);
									ViewGroup.LayoutParams ly=getfooterview().getLayoutParams();
									// The hidden footer keeps a 5-pixel height instead of 0.
									ly.height=5;
									getfooterview().setLayoutParams(ly);
									v=(ImageView) getfooterview().findViewById(R.id.footerimg);
									if(v!=null && v.getAnimation()!=null){
										v.getAnimation().setDuration(0);
										v.setAnimation(null);
									}
								}
							}else	{
								if(getfooterview()!=null){
										getfooterview().setVisibility(View.VISIBLE);
										ViewGroup.LayoutParams ly=getfooterview().getLayoutParams();
										// Restores wrap-content height in case an earlier
										// end-of-records state had shrunk the footer to 5 pixels.
										ly.height=LayoutParams.WRAP_CONTENT;
										getfooterview().setLayoutParams(ly);
								}
							}
						}
						// After any non-loading state, the adapter redraws with whatever rows the
						// loader added.
						getlistAdapter().notifyDataSetChanged();
					}catch (Exception e) {
						e.printStackTrace();
 					}
				break;
				}
	}

    @Override
    public void doResultMapColl(Intent data) {
    }

    /**
     * Null until a group is first expanded with a non-empty child content name.
     */
    @Override
    public CopyOnWriteArrayList<List<PropData>> getChildsPropData() {
        return _listChildsPropData;
    }

    @Override
    public Activity getParentActivity() {
        return null;
    }

    @Override
    public void setIsViewSelected(View viewSelected) {
        
    }

    @Override
    public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
        
    }

    /**
     * Like the overload above, nothing to set: rows here are not edited in place (no
     * XoneContentObjectView row is ever selected, as in XoneContentView); items open in an EditView.
     */
    @Override
    public void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {
        
    }

    @Override
    public void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
        
    }

    /**
     * No selected object or property is tracked here; both getters always return null.
     */
    @Override
    public XoneDataObject getSelectedObject() {
        return null;
    }

    @Override
    public String getSelectedProperty() {
        return null;
    }

    /**
     * Children are loaded once per group: a group that already has children just expands.
     * Otherwise, when the index is within the collection and a child content name exists, the
     * group's child list is reset to empty and a loader for that object's child content is posted
     * after 100 ms. A XoneGenericException only prints a stack trace, leaving the group without
     * children.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        
        try {
            //Colapsamos todos que no sean la posición seleccionada.
            for(int i=0;i<_listAdapter.getGroupCount();i++) 
                if(i!=groupPosition)
                    collapseGroup(i); 
            //Miramos si necesitamos cargar los datos.
            if (_listAdapter.getChildrenCount(groupPosition) > 0)
                return;
            
            //En caso contrario cargamos datos 
            XoneDataCollection coll = _objItem.Contents(_contentsName);
            if (coll.getCount() > groupPosition) {
                if (_SubItemsThread==null)
                    _SubItemsThread= new CopyOnWriteArrayList<loadExpandableRunnable>();
                
                if (_SubItemsThread!=null) {
                    
                    XoneDataObject obj=coll.get(groupPosition);
                    
                    
                    if(!TextUtils.isEmpty(_contentChildName)){
                        XoneDataCollection content = obj.Contents(_contentChildName);
                        // The group gets a new empty child list, which is then passed to the
                        // loader as the list it works on.
                        _listItems.get(groupPosition).setChilds(new CopyOnWriteArrayList<ListItemProperties>());
                        
                        if (_listChildsPropData==null)
                            _listChildsPropData= new CopyOnWriteArrayList<List<PropData>>();
                        // The child layout is built only once, from the first group that is
                        // loaded, and reused for every later group.
                        if(_listChildsPropData.size() == 0)
                            _listChildsPropData.add(CollectionViewUtils.getListNodes(content, 4));
                        loadExpandableRunnable loadDataThread = new loadExpandableRunnable( _handler,
                                                                this,
                                                                _listItems.get(groupPosition).getChilds(),_listChildsPropData.get(0),
                                                                _app,
                                                                content,
                                                                true, MAX_RECORD_BLOCK, _MaxHeight);
                        
                        _handler.postDelayed(loadDataThread,100);
                    }


                    
                }
            }
        } catch (XoneGenericException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        
    }

    /**
     * Returns true (consumed) on every early exit and on success, and false only when an exception
     * occurs. The group's object must exist and have a first content, and a child content name
     * must be known.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean bretVal=true;
        
        try {
            Object nID = v.getTag();
            XoneDataCollection coll=_objItem.Contents(_contentsName);
            if (coll==null)
                return bretVal;
            //Obtenemos el objeto
            XoneDataObject objItem=coll.get(groupPosition);
            if (objItem==null)
                return bretVal;
            
            if (objItem.Contents(0)==null)
                return bretVal;
            
            if (TextUtils.isEmpty(this._contentChildName))
                return bretVal;
            
            // The child collection, not the top-level one, decides whether a selecteditem node
            // handles the tap.
            if (!ExecuteSelectedItem(objItem,_contentChildName,childPosition,nID) && _enable) {
                ((EditView)_context).setViewSelected(this);
                ((EditView)_context).setPropSelected (_propName);
                Intent intent = new Intent(_context, EditView.class);
                intent.setAction(Intent.ACTION_MAIN);
                // The child belongs to the group's object, handed over to the form under a key.
                int nGroupID = _app.getRandom().nextInt();
                // The app keeps the object under the random key, and the form receives that key as
                // "parentID", unlike top-level rows, which pass the parent activity's ID.
                _app.pushObject(objItem, nGroupID);
                intent.putExtra("contentName",_contentChildName);
                intent.putExtra("parentID",nGroupID);
                intent.putExtra("saveandquit",true);
                if(nID instanceof String)
                        intent.putExtra("ID",(String)nID);
                else
                        intent.putExtra("index",(Integer)nID);
                ((EditView) _context).startActivityForResult(intent, 503);
            }  
        } catch (Exception e) {
            bretVal=false;
        }          
            
        return bretVal;
    }

    /**
     * Returning false leaves expand and collapse on group taps to ExpandableListView's default
     * handling.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
