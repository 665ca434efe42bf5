/*
 * Holds the display state of one list row: styled objects keyed by property name, frame style
 * objects, cell color, border, height, identity, selection and position, and optional child rows.
 * A constructor either takes a data object, building one style object per requested property by
 * its type and collecting the frames each property sits in, or takes a collection, building
 * text-box styles only. Cell settings come from collection-level attributes. The getters then
 * serve these values, and setters let callers override them after construction.
 */
package com.pelvera.list;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.utils.Utils;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class ListItemProperties implements Filterable {		
	/**
	 * Row style objects keyed by property name; created lazily by addItem if a constructor left it
	 * null.
	 */
	private Hashtable<String,XoneCSSBaseObject> _list; 
	/**
	 * Frame style objects keyed by the frame name prefixed with "##FRAME##", so they never collide
	 * with property keys.
	 */
	private Hashtable<String,XoneCSSBaseObject> _listFrameCSS;
	private CopyOnWriteArrayList<ListItemProperties> _childs;
	
	private String 	_colorView; 
	private String 	_borderColor; 
	private int 	_borderWidth;
	private String 	_sID;
	private String 	_forecolorView;
	/**
	 * Numeric id; 0 means unset, as getID treats only positive values as ids.
	 */
	private Long 	_nID;
	private Boolean _isSelected;
	/**
	 * Position of the object in its owner collection, or -1 when the object has a string id or
	 * none is known.
	 */
	private int 	_index;
	private String _collName;
	private int _height;
	
	public String getCollName(){
		return _collName;
	}
	
	public ListItemProperties(Context context, int nMaxHeight, XoneDataObject objItem, List<PropData> listPropData, int mask) {
		this(context, nMaxHeight, objItem, listPropData, mask, true);
	}
	
	/**
	 * When populateData is false, no style objects are built, but color, height and border still
	 * are. Any failure falls to the outer catch, which clears the ids and leaves the other fields
	 * as far as they got.
	 */
	public ListItemProperties(Context context, int nMaxHeight, XoneDataObject objItem, List<PropData> listPropData, int mask, boolean populateData) {
		try{
			_isSelected = false;
			_index 		= -1;
			
			if (objItem == null)
			{
				_nID  = 0L;
				_sID = null;
							
				_list = new Hashtable<String,XoneCSSBaseObject>();
				_listFrameCSS = new Hashtable<String,XoneCSSBaseObject>();
				_height = -1;
			}
			else 
			{
				_collName = objItem.getOwnerCollection().getName();
				_sID = objItem.GetObjectIdString();
				_nID = 0L;
				
				// Objects without a string id are identified by their index in the owner
				// collection instead.
				if (TextUtils.isEmpty(_sID)){
					_index = objItem.getOwnerCollection().ObjectIndex(objItem);
				}
				
				if (populateData)
					populatePropData(context, objItem, listPropData, mask);
			
				// The first property flagged colorview="true" names the field whose value becomes
				// this row's color. If that value is empty, the collection's cell-bgcolor is used.
				XmlNode ndColorView = objItem.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
				if (ndColorView != null) {
					String sVarValue = (String) objItem.get(ndColorView.getAttrValue("name"));
					setColorView(sVarValue);
				}
				
				if(TextUtils.isEmpty(_colorView)) {
					_colorView = objItem.getOwnerCollection().CollPropertyValue("cell-bgcolor");
				}
				
				try {
					String sHeight = objItem.getOwnerCollection().CollPropertyValue("cell-height");
					if (TextUtils.isEmpty(sHeight)) {
						_height = -1;
					}else {
						// cell-height is resolved against nMaxHeight. Empty or unparsable values
						// give -1.
						_height = Utils.getDimensionFromString(sHeight, nMaxHeight);
					}					
				}
				catch(Exception ex) {
					_height = -1;
				}
				
				try {
					_borderColor = objItem.getOwnerCollection().CollPropertyValue("cell-border-color");
					// Border failures are ignored, leaving the color null and the width 0.
					_borderWidth = Utils.getIntegerValue(objItem.getOwnerCollection().CollPropertyValue("cell-border-width"),2);
				}catch(Exception ex) {}				
			}			
		}		
		catch(Exception ex) {
			_nID  = 0L;
			_sID = null;
		}
	}
	
	public ListItemProperties(Context context, XoneDataCollection colData, List<PropData> listPropData, int mask) {
		this(context, colData, listPropData, mask, true);
	}
	
	/**
	 * Builds a row from collection metadata rather than object values. The populateData flag is
	 * not consulted here, so styles are always built.
	 */
	public ListItemProperties(Context context, XoneDataCollection colData, List<PropData> listPropData, int mask, boolean populateData) {
		try{
			_isSelected = false;
			_index 		= -1;
			
			if (colData == null)
			{
				_nID  = 0L;
				_sID = null;							
				_list = new Hashtable<String,XoneCSSBaseObject>();
			}
			else 
			{
				_collName = colData.getName();
				// A fixed id of "0" makes getID return "0" for this row.
				_sID = "0";
				_nID = 0L;

				populatePropData(context, colData, listPropData, mask);
				
				XmlNode ndColorView = colData.getProperties().SelectSingleNode("prop", "colorview", "true");
				if (ndColorView != null) {
					// Only the presence of a colorview property matters here; the color is always
					// black.
					setColorView("#000000");
				}
			}
		}
		catch(Exception ex) {
			_nID  = 0L;
			_sID = null;
		}
	}

	private Boolean isImageItem(String sType) throws Exception {
		return (sType.equals("IMG") || sType.equals("PH"));
	}

	/**
	 * Chooses the style class per property type: IMG or PH gives an image, any type starting with
	 * "D" gives a date box, and all others give a text box. A failing property is logged and
	 * skipped, so the remaining ones are still built.
	 */
	private void populatePropData(Context context, XoneDataObject objItem, List<PropData> listPropData, int mask) {
		for(PropData oData : listPropData){
			String propName = oData.getPropName();
			try {
				String sType  = objItem.FieldPropertyValue(propName,"type");
				
				boolean bIsImage = isImageItem(sType);
				if (bIsImage){
					addItem(propName, new XoneCSSImage(context, objItem, propName, sType, mask));
				}else if(sType.startsWith("D")){
					addItem(propName, new XoneCSSDateBox(context, objItem, propName, mask));
				}else{
					addItem(propName, new XoneCSSTextBox(objItem, propName, mask));
				}
				
				String sframe = objItem.FieldPropertyValue(propName,"frame"); 
				if (!TextUtils.isEmpty(sframe))
					populateFrameData(context, objItem, sframe, mask);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Registers the frame, then follows that frame's own "frame" attribute upward, adding each
	 * ancestor frame until one has none.
	 */
	private void populateFrameData(Context context, XoneDataObject objItem, String sFrame, int mask) throws Exception {
		addFrameItem(sFrame, objItem, sFrame, mask);
		
		String sFrameParent = objItem.NodePropertyValue("frame",sFrame,"frame");
		if (!TextUtils.isEmpty(sFrameParent))
			populateFrameData(context, objItem, sFrameParent, mask);
	}
	
	private void populatePropData(Context context, XoneDataCollection collData, List<PropData> listPropData, int mask) {
		for(PropData oData : listPropData){
			String propName = oData.getPropName();
			try {
				// Failures are dropped silently, and the property simply has no style object.
				addItem(propName, new XoneCSSTextBox(collData, propName, mask));
			} catch (Exception e) {
			}
		}		
	}
		
	/**
	 * The key argument is not used; the frame name alone forms the map key. When a frame is added
	 * for the first time, this returns null, because Hashtable.put returns the previous mapping.
	 */
	public XoneCSSBaseObject addFrameItem(String key, XoneDataObject objItem, String sFrame, int mask) throws Exception {
		String newkey = "##FRAME##" + sFrame;
		if (_listFrameCSS == null) 
			_listFrameCSS = new Hashtable<String,XoneCSSBaseObject>();
		
		if (_listFrameCSS.containsKey(newkey)){
			return _listFrameCSS.get(newkey);
		}else{
			return _listFrameCSS.put(newkey, new XoneCSSFrame(objItem, sFrame, mask));
		}
	}
	
	/**
	 * A null value is ignored. Otherwise it replaces any entry for the key and returns the
	 * replaced one.
	 */
	public XoneCSSBaseObject addItem(String key, XoneCSSBaseObject value){
		if (value != null){
			if (_list == null) 
				_list = new Hashtable<String,XoneCSSBaseObject>();
			
			return _list.put(key, value);
		}
		else
			return null;
	}
	
	public XoneCSSBaseObject getItem(String propName) {
		if (!TextUtils.isEmpty(propName) && _list != null)
			return _list.get(propName);
		else
			return null;
	}
	
	public XoneCSSBaseObject getFrameItem(String frameName) {
		String newkey = "##FRAME##" + frameName;
		if (!TextUtils.isEmpty(frameName) && _listFrameCSS != null)
			return _listFrameCSS.get(newkey);
		else
			return null;
	}

	/**
	 * A string id makes the collection index irrelevant, so the index is reset. setID(Long) leaves
	 * the index untouched.
	 */
	public void setID(String id) {
		_index = -1;
		_sID = id;
		_nID = 0L;
	}
	
	public void setID(Long id) {
		_sID = null;
		_nID = id;
	}
	
	public String getsID() {
		return _sID;
	}
	
	/**
	 * The string id wins. Otherwise, for example, setID(5L) gives 5, while setID(0L) gives null.
	 */
	public Object getID() {
		return (_sID != null ? _sID : (_nID > 0 ? _nID : null));
	}
	
	public void setColorView(String colorView) {
		_colorView = colorView;
	}
	
	public String getColorView() {
		return _colorView;
	}

	@Override
	public Filter getFilter() {
		// No filtering is offered; callers receive null.
		return null;
	}
	
	public void setisSelected(Boolean value){
		_isSelected = value;
	}
	
	public Boolean getisSelected(){
		return _isSelected;  
	}
	
	public void setIndex(int index){
		_index = index;
	}
	
	public int getIndex(){
		return _index;
	}
	
	public void setBorderColor(String color) {
		_borderColor = color;
	}
	
	public String getBorderColor() {
		return _borderColor;
	}
	
	public void setBorderWidth(int width) {
		_borderWidth = width;
	}
	
	public int getBorderWidth() {
		return _borderWidth;
	}

	public void setCellHeight(int height){
		_height = height;
	}
	
	public int getCellHeight(){
		return _height;
	}
	
	public void setChilds(CopyOnWriteArrayList<ListItemProperties> childs) {
		_childs = childs;
	}
	
	public CopyOnWriteArrayList<ListItemProperties> getChilds() {
		return _childs;
	}
}
