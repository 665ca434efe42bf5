package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvera.android.framework.EditViewExecuteNode;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * The contents field with viewmode "picturemap": the field's "imgbk" picture with one marker per
 * row of its contents collection. A row places its marker through the fields marked xcoord,
 * ycoord, circle-radius, touchcolor, icon-mark and icon-touch (see XonePictureItemProperties).
 * The picture and markers are drawn by an XonePicturePointer tagged "##PICTUREPOINTER##", whose
 * picture size the edit forms read to size the field. Touching a marker highlights it; letting
 * go on it runs the contents' selecteditem node, or without one opens the row for editing when
 * the field is enabled.
 */
public class XonePictureView extends LinearLayout implements View.OnTouchListener {

	private static final String[] MARKER_ATTRS = { "xcoord", "ycoord", "circle-radius", "touchcolor", "icon-mark", "icon-touch" };

	private xoneApp _app;
	private XoneBaseActivity _parentEdit;
	private Handler _handler;
	private Context _context;
	private int _maxHeight;
	private XoneDataObject _objItem;
	private String _propName;
	private String _contentsName;
	private String[] _macros;
	private Boolean _enable;
	private List<PropData> _listPropData;
	// Shared with the pointer, which draws from it; refilled in place on Refresh.
	private List<XonePictureItemProperties> _listItems;
	private XonePicturePointer _pointer;
	private int _touchItem;

	/**
	 * parent (the form or row view holding the field) and maxWidth are not needed: the picture
	 * takes the width it is given and errors go to handler.
	 */
	public XonePictureView(Context context, xoneApp app, XoneBaseActivity parentEdit, View parent, Handler handler,
			int maxWidth, int maxHeight, XoneDataObject objItem, String propName, boolean enable) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);

		_app = app;
		_parentEdit = parentEdit;
		_handler = handler;
		_context = context;
		_maxHeight = maxHeight;
		_objItem = objItem;
		_propName = propName;
		_enable = enable;
		_touchItem = -1;
		_listItems = new ArrayList<XonePictureItemProperties>();
		_listPropData = new ArrayList<PropData>();

		try {
			_contentsName = objItem.FieldPropertyValue(propName, "contents");
			_macros = createMacrosArray();
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			if (coll != null)
				_listPropData = getMarkerProps(coll);
			populateList(coll);

			_pointer = new XonePicturePointer(context, app, _listItems, getImagenBK());
			_pointer.setTag("##PICTUREPOINTER##");
			_pointer.setOnTouchListener(this);
			addView(_pointer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, "", e, _objItem.getOwnerApp());
		}
	}

	/**
	 * Reads the rows and the picture again.
	 */
	public void Refresh() {
		try {
			_touchItem = -1;
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			populateList(coll);
			if (_pointer != null) {
				_pointer.setSelectedItem(-1);
				_pointer.Refresh(_context, _app, getImagenBK());
				_pointer.requestLayout();
				_pointer.invalidate();
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, "", e, _objItem.getOwnerApp());
		}
	}

	private String getImagenBK() throws Exception {
		return _objItem.FieldPropertyValue(_propName, Utils.PROP_ATTR_IMAGENBK);
	}

	/**
	 * The properties of the contents collection that carry a marker attribute set to "true".
	 */
	private List<PropData> getMarkerProps(XoneDataCollection coll) throws Exception {
		List<PropData> list = new ArrayList<PropData>();
		int nProps = coll.getPropertyCount();
		for (int i = 0; i < nProps; i++) {
			String sPropName = coll.PropertyName(i);
			for (String sAttr : MARKER_ATTRS) {
				if ("true".equals(coll.FieldPropertyValue(sPropName, sAttr))) {
					list.add(new PropData(sPropName, coll.PropertyTitle(sPropName), 0, i));
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Macros are listed in the contents node, separated by ';', each "name(value)".
	 */
	private String[] createMacrosArray() {
		try {
			XmlNode nd = _objItem.getOwnerCollection().GetNode("contents", "name", _contentsName);
			if (nd != null) {
				String sMacros = nd.getAttrValue("macros");
				if (!TextUtils.isEmpty(sMacros))
					return sMacros.split(";");
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The value of "name(value)" goes through PrepareSqlString; "name" alone sets the macro to
	 * null.
	 */
	private void EvaluateMacros(XoneDataCollection coll) {
		if (_macros == null)
			return;
		try {
			for (String sEntry : _macros) {
				if (TextUtils.isEmpty(sEntry))
					continue;
				int n = sEntry.indexOf("(");
				if (n < 0) {
					coll.setMacro(sEntry, null);
					continue;
				}
				int end = sEntry.lastIndexOf(")");
				if (end < n)
					end = sEntry.length();
				String sValue = (n + 1 < end) ? sEntry.substring(n + 1, end) : null;
				coll.setMacro(sEntry.substring(0, n), sValue == null ? null : _objItem.PrepareSqlString(sValue));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As the other contents views: a saved owner (or check-owner false) reads the rows from the
	 * database, a new one shows the rows it holds in memory.
	 */
	private void populateList(XoneDataCollection coll) throws Exception {
		_listItems.clear();
		if (coll == null)
			return;
		EvaluateMacros(coll);
		if (!TextUtils.isEmpty(_objItem.GetObjectIdString()) || StringUtils.StringsAreEqual(coll.CollPropertyValue("check-owner"), "false")) {
			coll.Clear();
			coll.StartBrowse();
			try {
				while (coll.getCurrentItem() != null) {
					_listItems.add(new XonePictureItemProperties(_context, _maxHeight, coll.getCurrentItem(), _listPropData));
					coll.MoveNext();
				}
			} finally {
				coll.EndBrowse();
			}
		} else {
			for (int i = 0; i < coll.getCount(); i++)
				_listItems.add(new XonePictureItemProperties(_context, _maxHeight, coll.get(i), _listPropData));
		}
	}

	/**
	 * Index of the marker under the point (pointer coordinates), the last drawn first; -1 when
	 * none. A marker with a radius is the circle round its point; one without is its icon, whose
	 * top-left corner is the point.
	 */
	private int findItemAt(float x, float y) {
		double factor = _pointer.getFactor();
		for (int i = _listItems.size() - 1; i >= 0; i--) {
			XonePictureItemProperties item = _listItems.get(i);
			if (item.getOriginalX() < 0 || item.getOriginalY() < 0)
				continue;
			float cx = (float) (item.getOriginalX() * factor);
			float cy = (float) (item.getOriginalY() * factor);
			if (item.getOriginalRadio() > 0) {
				float r = (float) (item.getOriginalRadio() * factor);
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r)
					return i;
			} else if (item.getIcon() instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable) item.getIcon()).getBitmap();
				if (x >= cx && x <= cx + bmp.getWidth() * factor && y >= cy && y <= cy + bmp.getHeight() * factor)
					return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_touchItem = findItemAt(event.getX(), event.getY());
				if (_touchItem < 0)
					return false;
				_pointer.setSelectedItem(_touchItem);
				_pointer.invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				if (_touchItem >= 0 && _touchItem == findItemAt(event.getX(), event.getY()))
					selectItem(_touchItem);
				_touchItem = -1;
				return true;
			case MotionEvent.ACTION_CANCEL:
				_touchItem = -1;
				return true;
		}
		return _touchItem >= 0;
	}

	private void selectItem(int position) {
		try {
			XonePictureItemProperties item = _listItems.get(position);
			XoneDataCollection coll = _objItem.Contents(_contentsName);
			XoneDataObject obj = null;
			if (!TextUtils.isEmpty(item.getsID()))
				obj = coll.get(item.getsID());
			else if (item.getIndex() >= 0)
				obj = coll.get(item.getIndex());
			if (obj == null)
				return;

			if (XoneContentBase.getSelectedItemNode(_objItem, _contentsName) != null) {
				// The node runs on its own thread; its results come back through _handler.
				new Thread(new EditViewExecuteNode(_app, _parentEdit, obj, _handler, "selecteditem")).start();
			} else if (_enable) {
				XoneBaseActivity activity = _parentEdit;
				if (activity == null && _context instanceof XoneBaseActivity)
					activity = (XoneBaseActivity) _context;
				if (activity != null)
					activity.editCustomObject(obj);
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, "", e, _objItem.getOwnerApp());
		}
	}
}
