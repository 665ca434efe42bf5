/*
 * Holds one menu entry's name, caption, icon and background image paths, collection name, mode,
 * mask and panel, taken either from arguments or from an XML "item" node. The XML constructor
 * reads each attribute through getAttrWithAlternative, which checks a principal node and then a
 * fallback node. Icon names are turned into locale-aware resource paths through the app. Any other
 * node name produces the main entry point.
 */
package com.pelvera.android.framework;

import android.content.Context;

import com.pelvera.android.utils.Utils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import xone.localization.utils.XoneFileManager;

public class MenuItemData {
	private String _parentName;
	private String _Name;
	private String _Caption;
	private String _iconPath;
	private String _imagenBK;
	private String _collName;
	private int _mode;
	private int _mask;
	private String _panel;
	private Boolean _isParent;

	/**
	 * This constructor sets only the name, caption, icon, collection and parent flag, so mode and
	 * mask stay 0 and the panel stays null; if path resolution throws, the icon path stays null.
	 */
	public MenuItemData(xoneApp app, Context context, String Name,
			String Caption, String iconPath, String collName, Boolean IsParent) {
		_Name = Name;
		_Caption = Caption;

		try {
			_iconPath = XoneFileManager.getLocaleFileName(context, 
					Utils.getResourcesPath(context, app.getAppName(), app.getExecutionPath(), iconPath), app.useTranslation());
		} catch (Exception e) {
			e.printStackTrace();
		}

		_collName = collName;
		_isParent = IsParent;
	}
	
	// PRIORIDAD EN EL ATRIBUTO
	// 1.- Principal
	// 2.- Alternativo
	// 3.- XMLNode Alternativo
	// 4.- Default
	private String getAttrWithAlternative(
			XmlNode XmlNodePrincipal, XmlNode XmlNodeAlternative, String AttrName, String AttrNameAlternative, String Default) {
		String Return;
		
		Return = Default;
		
		try {
			// A null principal node falls through to the alternative node.
			// Any exception yields Default, or whatever value was already read.
			if (XmlNodePrincipal != null && XmlNodePrincipal.attrExists(AttrName))
				Return = XmlNodePrincipal.getAttrValue(AttrName);
			else if (XmlNodePrincipal != null && XmlNodePrincipal.attrExists(AttrNameAlternative))
				Return = XmlNodePrincipal.getAttrValue(AttrNameAlternative);
			else if (XmlNodeAlternative != null) {
				// This branch runs only when the principal node is null or has neither attribute;
				// for example, a caption lookup with no props node reads "caption" and then "name"
				// from the item.
				if (XmlNodeAlternative.attrExists(AttrName))
					Return = XmlNodeAlternative.getAttrValue(AttrName);
				else if (XmlNodeAlternative.attrExists(AttrNameAlternative))
					Return = XmlNodeAlternative.getAttrValue(AttrNameAlternative);
			}
		}
		catch (Exception e) {
		}
		
		return Return;
	}

	/**
	 * Item must not be null; _isParent is never set here, so getIsParent returns null for entries
	 * built from XML.
	 */
	public MenuItemData(xoneApp app, Context context, XmlNode Item) {
		if (Item.getName().equals("item")) {
			XmlNode props = Item.SelectSingleNode("props");
			XmlNode coll = Item.SelectSingleNode("coll");
			XmlNode collProps = null;

			if (coll != null) {
				collProps = coll.SelectSingleNode("props");
			}
			
			// The item's own "name" comes first, then its "menu", then the same two attributes on
			// props, and "no-menu" last.
			_Name = getAttrWithAlternative(Item, props, "name", "menu", "no-menu");
			// Props is checked before the item here; a missing props node falls back to the
			// item's attributes.
			_Caption = getAttrWithAlternative(props, Item, "caption", "name", "");
			
			// Both paths share one try block, so a failure on the icon also leaves the background
			// image path null.
			try {
				_iconPath = XoneFileManager.getLocaleFileName(context,
						Utils.getResourcesPath(context, app.getAppName(),
								app.getExecutionPath(), getAttrWithAlternative(props, Item, "icon", "icon", "")), app.useTranslation());
				
				_imagenBK = XoneFileManager.getLocaleFileName(context,
						Utils.getResourcesPath(context, app.getAppName(),
								app.getExecutionPath(), getAttrWithAlternative(props, Item, "imgbk", "imgbk", "")), app.useTranslation());
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With no coll node this stays null, because there is no alternative node.
			_collName = getAttrWithAlternative(coll, null, "name", null, null);
			
			try {
				// A non-numeric mode makes Integer.valueOf throw, which falls back to 0.
				_mode = Integer.valueOf(getAttrWithAlternative(coll, null, "mode", null, "0"));
			} 
			catch (Exception e) {
				_mode = 0;
			}
			
			try {
				// A missing coll or props node gives the default of 255, and unparsable text also
				// ends at 255.
				_mask = Integer.valueOf(getAttrWithAlternative(collProps, null, "mask", null, "255"));
			} 
			catch (Exception e) {
				_mask = 255;
			}

			// The panel is read from the "coll" attribute of a child "panel" node; setPanel can
			// replace it later.
			_panel = XmlUtils.GetNodeAttr(Item.SelectSingleNode("panel"), "coll", null);
		} 
		else {
			// Menu principal
			_Name = "##MAINENTRYPOINT##";
			_Caption = null;
			_iconPath = null;
			_imagenBK = null;
			_collName = null;
			_mode = 0;
			_mask = 255;
			_panel = null;
		}
	}

	public String getName() {
		return _Name;
	}

	public String getCaption() {
		return _Caption;
	}

	public String getIconPath() {
		return _iconPath;
	}

	public String getImagenBKPath() {
		return _imagenBK;
	}

	public String getCollName() {
		return _collName;
	}
	
	public Boolean getIsParent() {
		return _isParent;
	}
		
	public int getMode() {
		return _mode;
	}

	public int getMask() {
		return _mask;
	}

	public void setPanel(String Panel) {
		_panel = Panel;
	}

	public String getPanel() {
		return _panel;
	}
}
