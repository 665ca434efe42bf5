/*
 * Extends list item properties with picture-marker data read from a data object: x and y
 * coordinates, a circle radius, a touch color and two icons. Each value comes from the first entry
 * in listPropData whose prop node has the matching attribute set to "true". The field named by
 * that entry is then read raw from the object. Missing entries fall back to -1 coordinates, radius
 * 0, a fixed default touch color and null icons. An exception escaping any step is swallowed,
 * leaving the later values at their Java defaults.
 */
package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;

import java.util.Hashtable;
import java.util.List;

import xone.runtime.core.XoneDataObject;

public class XonePictureItemProperties extends ListItemProperties {
	private int _originalX;
	private int _originalY;
	private int _originalRadio;
	private String _iconPath;
	private Hashtable<String, XoneCSSBaseObject> _list;
	private int _touchColor;
	private Drawable _icon;
	private Drawable _iconTouch;

	public XonePictureItemProperties(Context ctx, int properMaxHeight,
			XoneDataObject objItem, List<PropData> listPropData) {
		super(ctx, properMaxHeight, objItem, listPropData, 2);
		
		try {
			String sTemp;
			int nTemp;
			
			//getXCoord
			sTemp = this.findNodeWithValue(objItem, listPropData, "xcoord", "true");
			if (TextUtils.isEmpty(sTemp)) {
				setOriginalX(-1);
			} else {
				// -1 is the fallback handed to Utils.getIntegerValue when the field value cannot
				// be read as an integer.
				nTemp = Utils.getIntegerValue(objItem.GetRawStringField(sTemp), -1);
				setOriginalX(nTemp);
			}
			
			//getYCoord
			sTemp = this.findNodeWithValue(objItem, listPropData, "ycoord", "true");
			if (TextUtils.isEmpty(sTemp)) {
				setOriginalY(-1);
			} else {
				nTemp = Utils.getIntegerValue(objItem.GetRawStringField(sTemp), -1);
				setOriginalY(nTemp);
			}
			
			//getRadio
			sTemp = this.findNodeWithValue(objItem, listPropData, "circle-radius", "true");
			// No radius entry gives 0, but an entry whose value cannot be parsed gives -1.
			if (TextUtils.isEmpty(sTemp)) {
				setOriginalRadio(0);
			} else {
				nTemp = Utils.getIntegerValue(objItem.GetRawStringField(sTemp), -1);
				setOriginalRadio(nTemp);
			}
			
			//getTouchColor
			sTemp = this.findNodeWithValue(objItem, listPropData, "touchcolor", "true");
			// An invalid color string falls back to the default color, so the icon steps still run.
			if (TextUtils.isEmpty(sTemp)) {
				setTouchColor(Color.parseColor("#88DD1111"));
			} else {
				try {
					setTouchColor(Color.parseColor(objItem.GetRawStringField(sTemp)));
				} catch (Exception ex) {
					setTouchColor(Color.parseColor("#88DD1111"));
				}
			}			
			//icon-mark
			sTemp = this.findNodeWithValue(objItem, listPropData, "icon-mark", "true");
			if (TextUtils.isEmpty(sTemp)) {
				setIcon (null);
				_iconPath = null;
			} else {
				try {
					// _iconPath is shared with the icon-touch step below, which overwrites it. It
					// ends up holding the touch icon path or null.
					_iconPath = objItem.GetRawStringField(sTemp);
					if (TextUtils.isEmpty(_iconPath)) {
						setIcon(null);
					} else {
						// A field value of "pin.png" loads "icons/pin.png" under the application's
						// execution path. A load failure leaves the icon as it was.
						setIcon(DrawUtils.loadExternalResFile(ctx, ((xoneApp) ctx.getApplicationContext()).getExecutionPath(), "icons/" + _iconPath, 0));
					}
				} catch (Exception ex) {
					//ignore!
				}				
			}	
			
			//icon-touch
			sTemp = this.findNodeWithValue(objItem, listPropData, "icon-touch", "true");
			if (TextUtils.isEmpty(sTemp)) {
				setIconTouch (null);
				_iconPath = null;
			} else {
				try {
					_iconPath = objItem.GetRawStringField(sTemp);
					if (TextUtils.isEmpty(_iconPath)) {
						setIconTouch(null);
					} else {
						setIconTouch(DrawUtils.loadExternalResFile(ctx, ((xoneApp) ctx.getApplicationContext()).getExecutionPath(), "icons/" + _iconPath, 0));
					}
				} catch (Exception ex) {
					//ignore!
				}				
			}
			
		} catch (Exception e) {
			//ignore!
		}
	}
	
	/**
	 * Returns the prop name of the first entry whose attribute equals sAttrValue. Calling equals
	 * on sAttrValue tolerates a null property value. It returns null when objItem or the list is
	 * null, or when no entry matches.
	 */
	private String findNodeWithValue(
			XoneDataObject objItem, List<PropData> listPropData, String sAttr, String sAttrValue) throws Exception {
		
		if ((objItem == null) || (listPropData == null)) return null;
		for (int i=0;i<listPropData.size();i++) {
			if (sAttrValue.equals(objItem.NodePropertyValue("prop", listPropData.get(i).getPropName(), sAttr)))
				return listPropData.get(i).getPropName();
		}
		return null;
	}
	
	public void setOriginalX(int _originalX) {
		this._originalX = _originalX;
	}
	public int getOriginalX() {
		return _originalX;
	}
	public void setOriginalY(int _originalY) {
		this._originalY = _originalY;
	}
	public int getOriginalY() {
		return _originalY;
	}
	public void setOriginalRadio(int _originalRadio) {
		this._originalRadio = _originalRadio;
	}
	public int getOriginalRadio() {
		return _originalRadio;
	}
	public void setTouchColor(int _touchColor) {
		this._touchColor = _touchColor;
	}
	public int getTouchColor() {
		return _touchColor;
	}
	public void setIcon(Drawable _icon) {
		this._icon = _icon;
	}
	public Drawable getIcon() {
		return _icon;
	}

	public void setIconTouch(Drawable _icon) {
		this._iconTouch = _icon;
	}
	public Drawable getIconTouch() {
		return _iconTouch;
	}
	
	
}
