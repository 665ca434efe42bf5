/*
 * Shows the items of a data object's contents collection as a horizontal Gallery, with a GridView
 * alternative that changeView toggles. The constructor reads the contents name and the macro list
 * from the field's property. populateList then fills _list with up to 100 browsed items, or with
 * all in-memory items. createSliderView inflates the frame, and createGridView attaches a grid
 * that shares the same item list. Long presses fade the slide button in or out. Tapping a grid
 * item switches back to the gallery at that position. Construction and load errors go to
 * ErrorsJobs through the parent view's handler.
 */
package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.StringUtils;

public class XoneContentSlider extends LinearLayout implements
		AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, View.OnLongClickListener {

	private Gallery _gallery;
	private GridView _grid;
	private int _MaxHeight;
	/**
	 * -1 means no selection highlight and 0 means the first item is highlighted. The same value
	 * goes to both adapters.
	 */
	private int _selectedItem;
	private Boolean _allisvisible;
	private Boolean _enable;
	private Handler _handler;
	private View _parent;
	/**
	 * Read from the gallery-columns CSS property, with "3" as the default.
	 */
	private int _numColumns;
	private List<PropData> _listPropData;
	private String _contentsName;
	private XoneDataObject _objItem;
	private String _propName;
	private XoneSlideListAdapter _adapterGallery;
	private XoneSlideGridAdapter _adapterGrid;
	private Boolean _firstTime;
	private xoneApp _app;
	private Context _context;
	private ImageButton _btSlide;
	private XoneBaseActivity _parentEdit;
	/**
	 * Set to 255 when the collection's editmask is empty. A non-numeric mask leaves it at 0.
	 */
	private int _CollMask;
	/**
	 * The item models that both adapters receive. populateList clears and refills this same list.
	 */
	private List<ListItemProperties> _list;
	/**
	 * Entries of the form "name(value)", taken from the contents node's macros attribute.
	 */
	private String[] _macros;
	private Boolean _longClickExecute;
	private Object _longPressID;
	
	/**
	 * false means the gallery is visible. Only changeView flips it.
	 */
	private boolean _isGridMode = false;

	/**
	 * Returns null when either argument is null. Otherwise it returns the field's "contents"
	 * property.
	 */
	private String getContentName(XoneDataObject objItem, String propName) throws Exception {
		if ((objItem != null) && (propName != null)) {
			return objItem.FieldPropertyValue(propName, "contents");
		}
		return null;
	}

	/**
	 * "a(x);b" splits into ["a(x)", "b"]. Any exception while looking up the contents node leaves
	 * the result null, so no macros are applied.
	 */
	private String[] createMacrosArray(XoneDataObject objItem, String propName) {
		String[] macros = null;
		if ((objItem != null) && (propName != null)) {
			try {
				String contentsName = objItem.FieldPropertyValue(propName, "contents");
				XmlNode nd = objItem.getOwnerCollection().GetNode("contents", "name", contentsName);
				if (nd != null) {
					String sMacros = nd.getAttrValue("macros");
					if (!TextUtils.isEmpty(sMacros)) {
						macros = sMacros.split(";");
					}
				}
			} catch (Exception e) {

			}
		}
		return macros;
	}
	
	public XoneContentSlider(Context context, xoneApp app,
			XoneBaseActivity parentEdit, View parent, Handler handler, XoneDataObject objItem,
			String propName, int MaxHeight, Boolean enable) {

		super(context);

		try {
			_app = app;
			_handler = handler;
			_parentEdit = parentEdit;
			_context = context;
			_propName = propName;
			_objItem = objItem;
			_enable = enable;
			_parent = parent;
			_allisvisible = false;
			_firstTime = true;
			_MaxHeight = MaxHeight;
			_contentsName = getContentName(objItem, propName);
			_macros = createMacrosArray(objItem, propName);
			
			if (_list == null) {
				_list = new ArrayList<ListItemProperties>();
			} else {
				_list.clear();
			}		
			if (_listPropData == null) {
				_listPropData = new ArrayList<PropData>();
			} else {
				_listPropData.clear();
			}
					
			// A null collection fails on the next line and ends up in the outer catch.
			XoneDataCollection coll = _objItem.Contents(_contentsName);			
			String editMask = coll.CollPropertyValue("editmask");
				
			try {
				if (StringUtils.IsEmptyString(editMask))
					_CollMask = 255;
				else
					_CollMask = (Integer.valueOf(editMask));
				
			} catch (NumberFormatException ex) {
			}
			
			_numColumns = XoneCSS
					.getIntegerValueFromMultiplesValues(
							XoneCSS.getPropertyWithPrefix(_objItem,
									propName, "gallery-columns", ""), "3");
	
			
			_listPropData = CollectionViewUtils.getListNodes(coll, 4);
			_selectedItem = -1;
			// Highlighting is on only when a selected-item node exists and show-selected-item does
			// not parse as false. The flag defaults to true.
			if ((XoneContentBase.getSelectedItemNode(_objItem, _contentsName) != null) && StringUtils.ParseBoolValue(coll.CollPropertyValue("show-selected-item"), true))
				_selectedItem = 0;
			
			// The list is filled before the views are built because both adapters are handed
			// _list.
			populateList(coll, _listPropData, 0);
	
			createSliderView(context);
			setOnLongClickListener(this);
			
		} catch (Exception ex) {
			// Errors go through the handler of _parent, which is cast to EditContentView.
			ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "",
					ex, _objItem.getOwnerApp());
		}

	}

	/**
	 * Relies on createSliderView having set _btSlide, _gallery and _grid. Entering grid mode with
	 * ImageWidth 600 and 3 columns gives a column width of 200. The way back to the gallery
	 * ignores ImageWidth.
	 */
	public void changeView(Context context, int ImageWidth) {
		_isGridMode = !_isGridMode;
		
		if (_isGridMode) { //Grid!
			getSlideChangeButton().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.galleryview));
			_gallery.setVisibility(View.GONE);
			_grid.setColumnWidth(ImageWidth/_numColumns);
			_grid.setVisibility(View.VISIBLE);
		} else {//Gallery!
			getSlideChangeButton().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gridview));
			_gallery.setVisibility(View.VISIBLE);
			_grid.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the grid up in the layout that createSliderView inflated, so it must run after that
	 * inflation. Context must be an EditView to reach the application. It ends with the gallery
	 * shown and the grid hidden.
	 */
	public void createGridView(Context context, int numberOfColumns,
			int imageWidth) {

		try {
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			_grid = (GridView) findViewById (R.id.editslidegrid);
			_adapterGrid = new XoneSlideGridAdapter(context, ((xoneApp) ((EditView)context).getApplication()), coll, _list,
					_listPropData, _selectedItem);
			
			_grid.setBackgroundColor(Color.TRANSPARENT);
			_grid.setAdapter(_adapterGrid);
			_grid.setOnItemClickListener(this);
			_grid.setOnItemLongClickListener(this);
			
			_grid.setColumnWidth(imageWidth);
			_grid.setNumColumns(numberOfColumns);
			_gallery.setVisibility(View.VISIBLE);
			_grid.setVisibility(View.GONE);
			
		} catch (XoneGenericException e) {
			e.printStackTrace();
		}
	}

	public void createSliderView(Context context) {

		try {
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			
			// Rebuilding replaces any previous frame instead of stacking a second one.
			removeAllViews();
			
			FrameLayout frm = new FrameLayout(context);
			addView(frm, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			inflater.inflate(R.layout.editslideframe, frm, true);
			_gallery = (Gallery) findViewById (R.id.editslidegallery);
			_gallery.setGravity(119);
			_adapterGallery = new XoneSlideListAdapter(context, ((xoneApp) ((EditView)context).getApplication()), coll, _list,
                    _listPropData, _selectedItem);
			
			_btSlide = (ImageButton)findViewById(R.id.editslidebutton);
			// The button stays hidden until a long press reveals it.
			_btSlide.setVisibility(View.GONE);
			
			_gallery.setBackgroundColor(Color.TRANSPARENT);
			_gallery.setAdapter(_adapterGallery);
			_gallery.setOnItemClickListener(this);
			_gallery.setOnItemLongClickListener(this);
			// Called from the constructor, the view has not been measured yet, so the width passed
			// is 0. changeView sets the real width when grid mode is entered.
			createGridView(context, _numColumns,
					(this.getMeasuredWidth() / _numColumns));
			

		} catch (XoneGenericException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Toggles the slide button with a 300 ms fade. Returning true consumes the press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {
		
		if (_btSlide.getVisibility() == View.GONE) {
			
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(300);
			
			_btSlide.setAnimation(anim);
			_btSlide.setVisibility(View.VISIBLE);
		} else {
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(300);
			
			_btSlide.setAnimation(anim);
			_btSlide.setVisibility(View.GONE);
		}
		
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	

	@Override
	public void onClick(View v) {
	}

	/**
	 * Gallery taps do nothing. In grid mode, changeView(_context, 0) returns to the gallery, where
	 * the width is ignored, and the gallery then scrolls to the tapped position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		if (_isGridMode) {
			changeView(_context, 0);
			_gallery.setSelection(position, true);
		}
	}

	/**
	 * Reads through the collection cursor and stops after 100 items. EndBrowse sits in finally, so
	 * the browse is closed even when building an item throws.
	 */
	private void loadItemsWithStartbrowse(XoneDataCollection coll, List<PropData> properties) throws Exception {
		int i = 0;
		coll.StartBrowse();
		try {
		while ((coll.getCurrentItem() != null) && (i < 100)) {
			Long id = Long.valueOf(coll.getCurrentItem().getId());
			_list.add(new ListItemProperties(_context, _MaxHeight,
					coll.getCurrentItem(), properties,
					2));
			i = i + 1;
			coll.MoveNext();
		}
		} finally {
		coll.EndBrowse();
		}
	}

	/**
	 * Takes every item already held by the collection, with no 100-item cap.
	 */
	private void loadItemsInMemory(XoneDataCollection coll, List<PropData> properties) throws Exception {
		for (int i = 0; i < coll.getCount(); i++) {
			_list.add(new ListItemProperties(_context, _MaxHeight, coll.get(i),
					properties, 2));
		}
	}
	
	/**
	 * Macros are set before loading so the reload uses them. An object with an id string, or a
	 * collection whose check-owner is "false", clears the collection and reloads it through
	 * browsing. Otherwise the in-memory items are used.
	 */
	private void populateList(XoneDataCollection coll,
			List<PropData> properties, int lastPosition) {
		// A null collection just leaves the list empty.
		if (coll == null) {
			_list.clear();
		} else {
			try {
				if (_list != null) {
					_list.clear();
				}
				
				EvaluateMacros (_objItem, coll, _macros);
				
				if ((_objItem.GetObjectIdString() != null) || StringUtils.StringsAreEqual(coll.CollPropertyValue("check-owner"), "false")) {
					coll.Clear();
					loadItemsWithStartbrowse(coll, properties);	
				} else {
					loadItemsInMemory(coll, properties);					
				}
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(((EditContentView)_parent).get_Handler(), "",
						e, _objItem.getOwnerApp());
			}
		}
	}

	/**
	 * For "m(x)", macro m gets x passed through PrepareSqlString. For "m", macro m is set to null.
	 * The first exception stops the remaining macros.
	 */
	private void EvaluateMacros(XoneDataObject objItem, XoneDataCollection coll, String[] macros) {
		if (macros != null && macros.length > 0) {
			try {
				for (int i =0;i < macros.length; i++)
				{
					String sMacro = getMacroName (macros[i]);
					String sValue = getMacroValue (macros[i]);
					
					if (sMacro != null && sValue != null)
						//Evaluate!
						coll.setMacro(sMacro, objItem.PrepareSqlString(sValue));
					else if (sMacro != null)
						coll.setMacro(sMacro, sValue);
				}
			} catch (Exception e) {
				System.out.print("Error: " + e.getMessage());
				//ignore!
			}
		}
	}
	
	/**
	 * Returns the text between the first "(" and the last ")", or up to the end of the string when
	 * there is no ")". "a(b(c))" gives "b(c)", and "m()" gives null because the incremented start
	 * 2 is not below end 2.
	 */
	private String getMacroValue(String macro) {
		String val = null;
		try {
			int n = macro.indexOf("(");
			if (n>=0) {
				int end = macro.lastIndexOf(")");
				if (end<0) end = macro.length();
				
				if (++n<end) val = macro.substring(n,end);
			}
		} catch (Exception e) {}
		return val;
	}
	
	/**
	 * Returns the text before the first "(", or the whole entry when there is none. A null or
	 * empty entry gives null.
	 */
	private String getMacroName(String macro) {
		String sRet= null;
		try {
			if (TextUtils.isEmpty(macro)) {
				sRet = null;
			} else {
				int n = macro.indexOf("(");
				if (n>=0) {
					if (n >= macro.length())
						sRet = null;
					else
						sRet = macro.substring(0, n);
				} else {
					sRet = macro;
				}
			}
		} catch (Exception e) {
			sRet = null;
		}
		
		return sRet;
	}
	
	
	/**
	 * Returns null until createSliderView has run.
	 */
	public ImageButton getSlideChangeButton() {
		return _btSlide;
	}
	
	/**
	 * Registered on the slider itself in the constructor. It is the same toggle as
	 * onItemLongClick, but the fades get no explicit duration.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (_btSlide.getVisibility() == View.GONE) {
			
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			
			_btSlide.setAnimation(anim);
			_btSlide.setVisibility(View.VISIBLE);
		} else {
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			
			_btSlide.setAnimation(anim);
			_btSlide.setVisibility(View.GONE);
		}
		
		return true;
	}
	
} // End of view
