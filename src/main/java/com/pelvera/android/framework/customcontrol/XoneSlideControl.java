/*
 * Builds a slide picker for one property of a data object: the property's linkedto setting names a
 * field whose mapped collection is loaded and shown in a horizontal Gallery, with the record
 * currently linked already selected. The constructor stores its arguments in fields and adds the
 * single view that createMapSlideItem returns. That method sets the collection filter.
 * populateList then applies any macros, clears the collection and fills the shared _list through a
 * browse pass that also finds the selected position. Taps on an item are passed to the hosting
 * EditView, so the Context given to the constructor must be an EditView, or the cast in the click
 * listener throws.
 */
package com.pelvera.android.framework.customcontrol;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneSlideControl extends LinearLayout {
	private XoneDataObject _objItem;
	private Context _context;
	private Boolean _Start, _End;
	private int _MaxWidth, _MaxHeight;
	private Boolean _DisableEdit;
	private xoneApp _app;
	/**
	 * One entry per loaded record, in browse order. It is reused and cleared on each build and
	 * passed to the adapter by reference.
	 */
	private List<ListItemProperties> _list;
	private List<PropData> _listPropData;
	/**
	 * Each entry has the form "name(value)" and is parsed by getMacroName and getMacroValue. When
	 * this is null or empty, EvaluateMacros does nothing.
	 */
	private String[] _macros;

	public XoneSlideControl(Context context, xoneApp app, int nMaxWidth,
			int nMaxHeight, XoneDataObject objItem, String sProp, Boolean bStart,
			Boolean bEnd, Boolean bDisableEdit) {
		super(context);
		_context = context;
		_objItem = objItem;
		_Start = bStart;
		_End = bEnd;
		_MaxWidth = nMaxWidth;
		_MaxHeight = nMaxHeight;
		_DisableEdit = bDisableEdit;
		_app = app;

		addView(createMapSlideItem(context, objItem, sProp, bStart, bEnd,
				bDisableEdit));
	}

	/**
	 * Returns null only when objItem is null. Otherwise it returns a LinearLayout that stays empty
	 * when linkedfield, linkedto, mapcol or mapfld is not set, or when the mapped collection is
	 * not found.
	 */
	private View createMapSlideItem(Context context, XoneDataObject objItem,
			String sProp, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		if (objItem == null)
			return null;

		LinearLayout slideMapControl = null;
		try {
			int nLabelSize = 12;
			String sLabel = "";
			String sType = objItem.FieldPropertyValue(sProp, "type");
			// Numero de caracteres
			int nFieldSize = Utils.getIntegerValue(
					objItem.FieldPropertyValue(sProp, "fieldsize"),
					14);
			// size falls back to fieldsize, which falls back to 14, so with neither property set
			// both values are 14.
			int nSize = Utils.getIntegerValue(
					objItem.FieldPropertyValue(sProp, "size"),
					nFieldSize);

			sLabel = objItem.PropertyTitle(sProp);
			// Label Size
			nLabelSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp,
					"labelwidth"), nLabelSize);

			FormulaUtils parse = new FormulaUtils();
			// disablevisible is evaluated as a formula against this object and its collection. A
			// true result hides the whole control at the end.
			Boolean bDisableVisible = parse.evalFormula(
					objItem.getOwnerCollection(), objItem,
					objItem.FieldPropertyValue(sProp, "disablevisible"));

			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			// Get Orientation
			String sOrientation = objItem.FieldPropertyValue(sProp,
					"slide-orientation");
			if (TextUtils.isEmpty(sOrientation))
				sOrientation = "horizontal";

			slideMapControl = new LinearLayout(context);

			View viewSlideCtrl = null;
			String sRefFld = _objItem.FieldPropertyValue(sProp, "linkedfield");
			String sRefTo = _objItem.FieldPropertyValue(sProp, "linkedto");

			// linkedto names the field that holds the selected record's ID, and also the property
			// that carries mapcol, mapfld and filter.
			if (StringUtils.IsEmptyString(sRefFld)
					|| StringUtils.IsEmptyString(sRefTo)) {
				return slideMapControl;
			}

			String sMapCol = _objItem.FieldPropertyValue(sRefTo, "mapcol");
			String sMapFld = _objItem.FieldPropertyValue(sRefTo, "mapfld");
			String sMapFilter = _objItem.FieldPropertyValue(sRefTo, "filter",
					false);

			if (StringUtils.IsEmptyString(sMapCol)
					|| StringUtils.IsEmptyString(sMapFld)) {
				return slideMapControl;
			}

			// populateList compares this ID with each loaded record's ID to choose the selected
			// position.
			long nID = objItem.GetLong(sRefTo);
			XoneDataCollection coll = objItem.getOwnerCollection().getOwnerApp()
					.GetCollection(sMapCol);
			if (coll == null) {
				return slideMapControl;
			}

			int position = -1;
			// The mapped filter is first passed through PrepareSqlString with this object. Without
			// a filter, setting null removes any earlier filter on the collection.
			if (!StringUtils.IsEmptyString(sMapFilter)) {
				coll.setFilter(objItem.PrepareSqlString(sMapFilter));
			} else {
				coll.setFilter(null);
			}

			if (_list == null)
				_list = new ArrayList<ListItemProperties>();
			else
				_list.clear();

			// The list-node data is read once and shared by every item and by the adapter.
			_listPropData = CollectionViewUtils.getListNodes(coll, 8);
			// The result is the index of the matching record, 0 when no loaded record matches, and
			// -1 only when loading throws.
			position = populateList(coll, _listPropData, 0, nID);

			if (sOrientation.equals("horizontal")) {
				slideMapControl.setOrientation(LinearLayout.HORIZONTAL);
				Gallery _lstCollView = new Gallery(context);
				_lstCollView.setBackgroundColor(Color.TRANSPARENT);

				XoneSlideListAdapter _listAdapter = new XoneSlideListAdapter(
						context, _app, coll, _list, _listPropData, position);
				_lstCollView.setAdapter(_listAdapter);
				// setSelectedItem makes the adapter highlight the same item. It is skipped when
				// loading failed and position is -1.
				_lstCollView.setSelection(position, true);
				if (position >= 0)
					_listAdapter.setSelectedItem(position);

				// The position passed to the listener is the tapped index in the adapter. It is
				// handed to selectSlideItem with the adapter, object and property, so the host can
				// apply the choice.
				_lstCollView
						.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> a, View v,
									int position, long id) {
								((EditView) _context).selectSlideItem(
										(BaseAdapter) a.getAdapter(), _objItem,
										sProp, position);
							}
						});

				viewSlideCtrl = _lstCollView;
				slideMapControl.addView(viewSlideCtrl, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);

			} else {
				slideMapControl.setOrientation(LinearLayout.VERTICAL);
				// TODO: poner un scrollview
				ScrollView _lstCollView = new ScrollView(context);
			}

			if (bDisableVisible)
				slideMapControl.setVisibility(View.GONE);
			else
				slideMapControl.setVisibility(View.VISIBLE);

			return slideMapControl;
		} catch (Exception e) {
			// On any failure the stack trace is printed and the message is shown in a box, and
			// whatever layout was built so far is returned.
			e.printStackTrace();
			_app.ShowMessageBox(-1, "Error", e.getMessage(),
					"##DEFAULT##", "##DEFAULT##",
					1);
		}

		return slideMapControl;
	}

	/**
	 * Browses from the first record and adds one item per record, stopping after 100; with 250
	 * records, only indexes 0 to 99 are added. Returns the index of the last record whose ID
	 * equals nID, or 0 if none does.
	 */
	private int loadItemsWithStartbrowse(XoneDataCollection coll,
			List<PropData> _listPropData, long nID) throws Exception {
		int blockCont = 0;
		int position = 0;

		coll.StartBrowse();
		try {
			while ((coll.getCurrentItem() != null) && (blockCont < 100)) {
				if (nID == coll.getCurrentItem().getId())
					position = blockCont;

				_list.add(new ListItemProperties(_context,
						_MaxHeight, coll.getCurrentItem(), _listPropData,
						2));
				coll.MoveNext();
				blockCont++;
			}
		} finally {
			// In a finally block, so the browse is closed even when building an item throws.
			coll.EndBrowse();
		}

		return position;
	}

	/**
	 * Adds an item for every record already held in the collection, reading by index instead of
	 * browsing.
	 */
	private void loadItemsInMemory(XoneDataCollection coll,
			List<PropData> _listPropData) throws Exception {
		for (int i = 0; i < coll.getCount(); i++)
			_list.add(new ListItemProperties(_context,
					_MaxHeight, coll.get(i), _listPropData,
					2));
	}

	/**
	 * Empties _list, applies macros, clears the collection's loaded records and reloads them by
	 * browsing. On failure it shows the application error description when there is one, else the
	 * exception message, and returns -1.
	 */
	private int populateList(XoneDataCollection coll,
			List<PropData> _listPropData, int cacheSizeMult, long nID) {
		int position = -1;
		if (coll == null)
			_list.clear();
		else {
			try {
				if (_list != null)
					_list.clear();

				// Macros are set before Clear and the browse so that they are in place when the
				// records are reloaded.
				EvaluateMacros(_objItem, coll, _macros);
				coll.Clear();

				position = loadItemsWithStartbrowse(coll, _listPropData, nID);

			} catch (Exception e) {
				if (_app.appData() != null
						&& _app.appData().getError() != null
						&& !TextUtils.isEmpty(_app.appData().getError()
								.getDescription()))
					_app.ShowMessageBox(
							-1,
							"Error",
							_app.appData().getError().getDescription(),
							"##DEFAULT##", "##DEFAULT##",
							1);
				else
					_app.ShowMessageBox(-1, "Error", e.getMessage(),
							"##DEFAULT##", "##DEFAULT##",
							1);
			}
		}
		return position;
	}

	/**
	 * For "CODE(42)" this sets macro CODE to PrepareSqlString("42"), while a bare "CODE" sets CODE
	 * to null. An exception stops the loop and is only printed.
	 */
	private void EvaluateMacros(XoneDataObject obj, XoneDataCollection coll,
			String[] macros) {
		if (macros == null || macros.length <= 0)
			return;

		try {
			for (int i = 0; i < macros.length; i++) {
				String sEval = getMacroName(macros[i]);
				String sVal = getMacroValue(macros[i]);
				if (sEval != null && sVal != null)
					coll.setMacro(sEval, obj.PrepareSqlString(sVal));
				else
					if (sEval != null)
						coll.setMacro(sEval, sVal);
			}
		} catch (Exception e) {
			System.out.print("Error: " + e.getMessage());
		}
	}

	/**
	 * Returns the text between the first '(' and the last ')', or up to the end when there is no
	 * ')'. "M(a)" gives "a" and "M(ab" gives "ab", while "M()" or text without '(' gives null.
	 */
	private String getMacroValue(String sPar) {
		try {
			int n1 = -1, n2 = -1;
			n1 = sPar.indexOf("(");
			if (n1 >= 0) {
				n2 = sPar.lastIndexOf(")");
				if (n2 < 0)
					n2 = sPar.length();

				if (n1 + 1 < n2)
					return sPar.substring(n1 + 1, n2);
				else
					return null;
			} else
				return null;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Returns the text before the first '(', or the whole string when there is none, and null for
	 * null or empty input. "M(a)" gives "M" and "(a)" gives an empty string.
	 */
	private String getMacroName(String sParamName) {
		try {
			if (TextUtils.isEmpty(sParamName))
				return null;

			int nPos = sParamName.indexOf("(");
			if (nPos >= 0) {
				if (nPos >= sParamName.length())
					return null;

				return sParamName.substring(0, nPos);
			}
		} catch (Exception e) {
			return null;
		}

		return sParamName;
	}
}
