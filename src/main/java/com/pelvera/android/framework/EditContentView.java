/*
 * Builds and refreshes a scrolling edit form for one data object. createView walks an ordered list
 * of property descriptors; setPropItem builds or reuses one widget per property, chosen by its
 * "type" and "viewmode" settings, and createView places it on a horizontal row of the main
 * vertical layout or inside named frames created on demand. Widgets are found again by string tags
 * ("##FRAME##", "##ITEM##", "##CUSTOMFRAME##" plus a name), so RefreshContentView can rerun the
 * same builders and update views in place. User actions return through onClick, onFocusChange,
 * onCheckedChanged and onTouch, which record the selection on the owning EditView and write values
 * through it. createView must run first, because it sets the parent, handler, app and data object
 * that the other methods read.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.customcontrol.XoneContentExpandable;
import com.pelvera.android.framework.customcontrol.XoneContentSlider;
import com.pelvera.android.framework.customcontrol.XonePicturePointer;
import com.pelvera.android.framework.customcontrol.XonePictureView;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.Base64;
import xone.utils.StringUtils;

public class EditContentView extends ScrollView implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	/** Handles data for raw picture */
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/** Handles data for jpeg picture */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			FileOutputStream outStream = null;

			// Write to SD Card
			try {
				outStream = new FileOutputStream(String.format("/sdcard/%d.jpg", System.currentTimeMillis()));
				outStream.write(data);
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Pairs two rows for the layout pass. currentLine is the row that receives the current widget.
	 * mainViewLine is the row that createView keeps as "originalLine" for the next property.
	 * Outside frames both point to the same row of the main view. Inside a frame, currentLine is a
	 * row inside the frame, and mainViewLine is the row of the main view (or parent frame) that
	 * holds the frame.
	 */
	public class ViewLines {
		public LinearLayout mainViewLine;
		public LinearLayout currentLine;

		public ViewLines(LinearLayout originalLine, LinearLayout eachLine) {
			mainViewLine = originalLine;
			currentLine = eachLine;
		}
	}

	/**
	 * The owning EditView, taken from the context passed to createView. It receives the selected
	 * property, view and scroll position before each dialog or activity launch, so their results
	 * can be written back to the right field.
	 */
	private EditView _parent = null;
	private List<View> _listContentsView;
	/**
	 * Position of this form, stored by createView and exposed through getIndex/setIndex; nothing
	 * in this class reads it otherwise.
	 */
	private int _index;
	private XoneDataObject _objItem;
	private String _sGroup;
	private Handler _handler;
	/**
	 * Static, so all instances share the application object assigned by the latest createView
	 * call; refresh and click handlers read it for paths, colours and app data.
	 */
	private static xoneApp _app;
	/**
	 * Starts true in createView and is set to false by every embedded content builder (picture
	 * map, content, expandable, slide); outside callers read it through getDoScroll.
	 */
	private Boolean _doScroll;
	/**
	 * Starts true and is cleared in createView once a "Z" or "WEBXX" item is not the last
	 * property. While false, tall content areas without an explicit height lose 52 dip so
	 * something below them stays reachable.
	 */
	private Boolean _alwaysScroll;
	/**
	 * Node name parsed from the last "executenode(...)" or "fireevent(...)" method string clicked
	 * in onClick.
	 */
	private String _NodeName;
	/**
	 * Set by getItemLayout and getItemLayout2: true when the item layout was just inflated, false
	 * when an existing one was found by tag. setEditItem reads it straight after its lookup, so
	 * fixed-line text boxes join _listContentsView once, not on every refresh.
	 */
	private boolean _isNewView;
	/**
	 * Label currently selected for marquee scrolling; setSelectedLabelForMarquee deselects it
	 * before selecting the next one.
	 */
	private TextView _lastLabelSelected;
	/**
	 * Parent size in pixels given to createView. It is used as the reference for frame dimensions
	 * and content heights; RefreshContentView replaces the height.
	 */
	private int _maxWidth;
	private int _maxHeight;
	/**
	 * Scroll position captured on every intercepted touch and restored by gotoLastScroll, so a
	 * rebuilt form can return to where the user was.
	 */
	private int _lastScrollX;
	private int _lastScrollY;
	private int _oldScrollY;

	/**
	 * Wraps the parent's gesture detector in a touch listener that setGestureEvent attaches to
	 * most widgets; with a null detector no listener is attached. The ScrollView gets a single
	 * vertical LinearLayout child, and every later method reaches it as getChildAt(0).
	 */
	public EditContentView(Context context, GestureDetector gestureDetector) {
		super(context);
		_parentGesture = gestureDetector;
		if (_parentGesture != null)
			_gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return _parentGesture.onTouchEvent(event);
				}
			};
		else {
			_gestureListener = null;
		}
		// Frame name lists are created here, before createView, so RefreshContentView,
		// getDimensionsFromFrame and finalize can iterate them without null checks on the normal
		// path.
		_frameList = new CopyOnWriteArrayList<String>();
		_frameAutoScroll = new CopyOnWriteArrayList<String>();
		// Fill the viewport so a short form still stretches the main layout to the full visible
		// height; the scroll bar stays hidden.
		this.setFillViewport(true);
		this.setVerticalScrollBarEnabled(false);
		this.setPadding(0, 0, 0, 0);
		LinearLayout mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setPadding(0, 0, 0, 0);
		this.addView(mainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Reads the superclass's private "mScroller" field by reflection. When the field is
		// absent, _scroller stays null and moveAutoscroll does nothing, so autoscroll frames then
		// have no effect.
		Object obj = WrapReflection.getSuperPrivateField(EditContentView.this, "mScroller");
		if (obj != null)
			_scroller = obj;

	}

	/**
	 * On garbage collection, blanks every tracked web player while keeping its placeholder, stops
	 * progress threads of embedded content views and clears the tracking lists. A failure in the
	 * first part is printed, and the frame lists are still cleared afterwards.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			cleanWebViews(true);
			if (_listContentsView != null) {
				for (int i = 0; i < _listContentsView.size(); i++) {
					if (_listContentsView.get(i) instanceof XoneContentView) {
						((XoneContentView) _listContentsView.get(i)).stopprogressThread();
					}
				}
				_listContentsView.clear();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (_frameList != null)
			_frameList.clear();
		if (_frameAutoScroll != null)
			_frameAutoScroll.clear();
	}

	/**
	 * Returns the live list of embedded views, not a copy; it is null until a builder first adds
	 * one.
	 */
	public List<View> getContentsViews() {
		return _listContentsView;
	}

	/**
	 * Computes the layout params for a new frame. Width and height start as WRAP_CONTENT and
	 * become FILL_PARENT when the CSS value is exactly "100%". That constant's text is the
	 * fallback passed to getStringValueFromMultiplesValues, and the chosen string is then resolved
	 * by Utils.getDimensionFromString against a reference size. The reference size is the form's
	 * maximum size, or the layout width/height of the parent frame when one is named and already
	 * in the tree. Margins are CSS units times 10 px; for example an lMargin of 1.5 gives a 15 px
	 * left margin.
	 */
	private LinearLayout.LayoutParams getFrameLayoutParams(Context context, LinearLayout mainView, XoneCSSFrame objCss, LinearLayout frame, int maxWidth, int maxHeight) {
		int width = LinearLayout.LayoutParams.WRAP_CONTENT;
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		int defwidth = 10;

		if ("100%".equals(objCss.width))
			width = LinearLayout.LayoutParams.FILL_PARENT;

		if ("100%".equals(objCss.height))
			height = LinearLayout.LayoutParams.FILL_PARENT;

		int parentWidth = _maxWidth;
		int parentHeight = _maxHeight;

		// A parent frame's layout params may themselves be MATCH_PARENT or WRAP_CONTENT constants,
		// and those negative values are then passed on as the reference size.
		if (!TextUtils.isEmpty(objCss.ParentFrame)) {
			LinearLayout vParent = (LinearLayout) mainView.findViewWithTag("##CUSTOMFRAME##" + objCss.ParentFrame);
			if (vParent != null) {
				parentWidth = vParent.getLayoutParams().width;
				parentHeight = vParent.getLayoutParams().height;
			}
		}

		width = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.width, String.valueOf(width)), parentWidth);
		height = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.height, String.valueOf(height)), parentHeight);

		LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(width, height);
		ly.setMargins((int) (objCss.lMargin * defwidth), (int) (objCss.tMargin * defwidth), (int) (objCss.rMargin * defwidth), (int) (objCss.bMargin * defwidth));
		return ly;
	}

	/**
	 * Finds the row a frame should attach to. The frame's own "frame" setting names its parent
	 * frame. When that setting is filled and the parent is in the tree, the parent's last child
	 * row is returned; when it is empty, the main view's last row is returned. The result is null
	 * when the named parent is not built yet or a lookup or cast fails, and callers then fall back
	 * to a new row.
	 */
	private LinearLayout getParentFrame(XoneDataObject objItem, LinearLayout mainView, String sFrame) {
		LinearLayout eachLine = null;
		try {
			String sParentFrame = objItem.NodePropertyValue("frame", sFrame, "frame");
			if (!TextUtils.isEmpty(sParentFrame)) {
				View v = mainView.findViewWithTag("##CUSTOMFRAME##" + sParentFrame);
				if (v != null) {
					int n = ((LinearLayout) v).getChildCount() - 1;
					eachLine = (LinearLayout) ((LinearLayout) v).getChildAt(n);
				}
			} else {
				eachLine = (LinearLayout) mainView.getChildAt(mainView.getChildCount() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eachLine;
	}

	/**
	 * Returns the rows for a property placed in frame sFrame, creating the frame on first use. A
	 * new frame is registered, styled from its CSS, shown or hidden by its "disablevisible"
	 * formula, and attached either to a main-view row (top-level frames) or, through a recursive
	 * call with level + 1, to a row inside its parent frame, which is built first when missing.
	 * The property then gets a new row inside the frame when it asks for a new line or the frame
	 * is new; otherwise it shares the frame's last row. Any exception falls back to plain
	 * main-view rows.
	 */
	private ViewLines getLineFromFrame(Context context, LinearLayout mainView, LinearLayout originalLine, String sFrame, boolean bnewline, int index, XoneDataObject objItem,
			int nHeight, int level) {
		LinearLayout eachLine = null;
		try {
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			String sTagFrame;
			int nMaxHeight = nHeight;
			XoneCSSFrame cssframe = null;

			if (!TextUtils.isEmpty(sFrame)) {
				sTagFrame = "##CUSTOMFRAME##" + sFrame;
				objItem.NodePropertyValue("frame", sFrame, "name");
				// A frame starts on its own row unless its "newline" setting parses as false.
				boolean bNewLineFromFrame = StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame", sFrame, "newline"), true);
				FormulaUtils parse = new FormulaUtils();
				// The frame's "disablevisible" formula is evaluated against the current object;
				// true hides the whole frame and everything in it.
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.NodePropertyValue("frame", sFrame, "disablevisible"));

				// Searches the whole tree under the main view, so a frame nested in another frame
				// is still found on later properties and is not created twice.
				LinearLayout actualFrame = (LinearLayout) Utils.getViewFirstTag(mainView, "##CUSTOMFRAME##" + sFrame);

				boolean bNewFrame = false;
				if (actualFrame == null) {
					bNewFrame = true;
					// Registration order matters: RefreshContentView walks _frameList in this
					// order, and getScrollFromFrame scans _frameAutoScroll from the last
					// registered frame backwards.
					_frameList.add(sFrame);
					if (!TextUtils.isEmpty(objItem.NodePropertyValue("frame", sFrame, "autoscroll")))
						_frameAutoScroll.add(sFrame);

					actualFrame = getFrameLayout(context, objItem, mainView, R.layout.editcustomframe, sFrame, sTagFrame, true);
					cssframe = new XoneCSSFrame(objItem, sFrame, 1);
					XoneCSS.applyFormatToFrame(context, _app.getExecutionPath(), _app.getStringCompanyColor(), actualFrame, cssframe, true, false, bDisableVisible);

					String sFrameInFrame = objItem.NodePropertyValue("frame", sFrame, "frame");
					// A top-level frame (no parent frame named) attaches to a main-view row: a
					// fresh row when its newline is on, or the last existing row when off, with a
					// fresh row if none exists yet.
					if (TextUtils.isEmpty(sFrameInFrame)) {
						if (bNewLineFromFrame)
							originalLine = getLineFromNewLineProperty(context, mainView, originalLine, bNewLineFromFrame, index).currentLine;
						else {
							originalLine = getParentFrame(objItem, mainView, sFrame);
							if (originalLine == null) {
								originalLine = getLineFromNewLineProperty(context, mainView, originalLine, bNewLineFromFrame, index).currentLine;
							}
						}
						originalLine.addView(actualFrame, getFrameLayoutParams(context, mainView, cssframe, actualFrame, displaywidth, nMaxHeight));
					} else {
						// A nested frame is attached inside its parent frame. The recursive call
						// creates the parent if needed and returns the row inside it that receives
						// this frame.
						ViewLines lines = getLineFromFrame(context, mainView, getParentFrame(objItem, mainView, sFrame), sFrameInFrame, bNewLineFromFrame, index, objItem, nHeight, level + 1);
						lines.currentLine.addView(actualFrame, getFrameLayoutParams(context, mainView, cssframe, actualFrame, displaywidth, nMaxHeight));
					}
					// Visibility is set only when the frame is created; later changes to the
					// formula are applied by RefreshContentView.
					if (bDisableVisible)
						actualFrame.setVisibility(View.GONE);
					else
						actualFrame.setVisibility(View.VISIBLE);
				}

				// A new horizontal row is added inside the frame for the first property of a new
				// frame, or whenever the property asks for a new line. The row takes the frame's
				// alignment when the CSS was just built.
				if (bnewline || bNewFrame) {
					eachLine = new LinearLayout(context);
					eachLine.setWeightSum(LinearLayout.LayoutParams.FILL_PARENT);
					eachLine.setOrientation(LinearLayout.HORIZONTAL);
					if (cssframe != null)
						ControlsUtils.applyGravityToView(eachLine, cssframe.Align);
					actualFrame.addView(eachLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				} else
					eachLine = (LinearLayout) actualFrame.getChildAt(actualFrame.getChildCount() - 1);
				return new ViewLines(originalLine, eachLine);

			} else {
				return getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
			}
		} catch (Exception e) {
			// Any failure while building the frame degrades to the plain row logic, so the widget
			// still appears in the main view.
			return getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
		}
	}

	/**
	 * Returns the main-view row for a property that is not in a frame. A new row is added to the
	 * main view when the property asks for a new line, when it is the first property (index 1), or
	 * when there is no previous row; otherwise the previous row is reused. For example, a second
	 * property with newline false sits beside the first on the same row.
	 */
	private ViewLines getLineFromNewLineProperty(Context context, LinearLayout mainView, LinearLayout originalLine, boolean bnewline, int index) {
		LinearLayout eachLine = null;
		try {
			if (bnewline || index == 1 || originalLine == null) {
				eachLine = new LinearLayout(context);
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				mainView.addView(eachLine, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				return new ViewLines(eachLine, eachLine);
			} else {
				return new ViewLines(originalLine, originalLine);
			}
		} catch (Exception e) {
			return new ViewLines(originalLine, originalLine);
		}
	}

	/**
	 * Reads the property's "newline" setting, which defaults to true, and routes to the frame or
	 * main-view row logic. On failure it returns the previous row, so the widget still has a row
	 * to join.
	 */
	private ViewLines getRealViewLine(Context context, LinearLayout mainView, LinearLayout originalLine, int index, XoneDataObject objItem, String sProp, int nHeight, String sFrame,
			String sOldFrame) {
		try {
			Boolean bnewline;
			bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"), true);
			ViewLines lines;
			if (TextUtils.isEmpty(sFrame)) {
				lines = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
			} else
				lines = getLineFromFrame(context, mainView, originalLine, sFrame, bnewline, index, objItem, nHeight, 0);
			return lines;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ViewLines(originalLine, originalLine);
	}

	// Construir la vista segun lo que indique la clase
	public void createView(Context context, Handler handler, String sGroup, ArrayList<PropData> props, XoneDataObject objItem, int index, int nMaxParentWidth, int nMaxParentHeight,
			boolean viewOnly) throws Exception {
		// The context must be an EditView, since the parent, its application and its window are
		// all taken from it; another Activity type fails this cast.
		_parent = (EditView) context;
		_index = index;
		_objItem = objItem;
		_sGroup = sGroup;
		_handler = handler;
		_app = (xoneApp) _parent.getApplication();
		// Scroll flags and saved scroll positions are reset so a rebuilt form starts from the top
		// with defaults.
		_doScroll = true;
		_alwaysScroll = true;
		_oldScrollY = 0;
		_lastScrollX = 0;
		_lastScrollY = 0;

		_maxWidth = nMaxParentWidth;
		_maxHeight = nMaxParentHeight;

		// Obtener el layout principal
		LinearLayout mainView = (LinearLayout) this.getChildAt(0);

		// The group's background image takes precedence over its colour. The colour goes on both
		// the scroll view and the main layout so no other background shows past short content; an
		// unparsable colour string is printed and ignored.
		String sBGItem = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "imgbk");
		if (!StringUtils.IsEmptyString(sBGItem)) {
			Drawable dr = _app.loadExternalResFile(context, Utils.getResourcesPath(context, _app.getAppName(), _app.getExecutionPath(), sBGItem), 0);
			if (dr != null)
				mainView.setBackgroundDrawable(dr);
		} else {
			String sbgcolor = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "bgcolor");
			if (!StringUtils.IsEmptyString(sbgcolor)) {
				try {
					int color = Color.parseColor(sbgcolor);
					mainView.setBackgroundColor(color);
					this.setBackgroundColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The counter is 1-based so getLineFromNewLineProperty's index == 1 test fires on the
		// first property, and i == props.size() marks the last one.
		int i = 0;
		LinearLayout originalLine = null;
		String sOldFrame = null;

		for (PropData prop : props) {
			String sProp = prop.getPropName();
			String sFrame = objItem.FieldPropertyValue(sProp, "frame");
			Boolean bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"), true);
			i++;
			// The row is resolved before the widget is built, because frame creation inserts the
			// frame into the tree, and setPropItem then searches that tree for existing widgets.
			ViewLines lines = getRealViewLine(context, mainView, originalLine, i, objItem, sProp, _maxHeight, sFrame, sOldFrame);
			// The widget is read-only when the group disables editing or the caller asked for a
			// view-only form; builders check the field's own setting only when neither applies.
			View v = setPropItem(context, mainView, objItem, prop, true, true, (i == props.size()), ControlsUtils.getisDisableEdit(_objItem, _sGroup) || viewOnly);
			// A null widget (a toolbar-only map button, or a build failure) leaves originalLine
			// and sOldFrame unchanged, so the next property continues from the earlier row.
			if (v != null) {
				LinearLayout eachLine = lines.currentLine;
				// Remembers which row the next property joins when it does not ask for a new line:
				// the main-view row holding a frame, or the row just used.
				if (lines.mainViewLine != null)
					originalLine = lines.mainViewLine;
				else
					originalLine = lines.currentLine;

				sOldFrame = sFrame;

				try {
					// Content ("Z") and "WEBXX" items get an explicit height computed here; every
					// other widget shares its row's width with weight 1 and wraps its height.
					if ("Z".equals(objItem.FieldPropertyValue(sProp, "type")) || "WEBXX".equals(objItem.FieldPropertyValue(sProp, "type"))) {
						int nMaxHeight = _maxHeight;
						// Stays true only while each content item seen so far is the last
						// property. For example, with five properties and a content item at
						// position three, it turns false there and remains false.
						if (_alwaysScroll)
							_alwaysScroll = (i == props.size());
						// Picture-map content wraps its own height, whether or not the pointer
						// view was found.
						if (StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp, "viewmode"))) {
							View vtmp = Utils.getViewFirstTag(v, "##PICTUREPOINTER##");
							if (vtmp != null) {
								if (vtmp instanceof XonePicturePointer) {
									int nScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
									int picWidth = ((XonePicturePointer) vtmp).getPictureWidth();
									int picHeight = ((XonePicturePointer) vtmp).getPictureHeight();
									double picFactor = (double) nScreenWidth / (double) picWidth;
									nMaxHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
								}
							} else {
								nMaxHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
							}
						} else {
							// An explicit "height" setting is used minus 5 px; for example a value
							// resolving to 400 gives 395. Without one, a "lines" setting below 10
							// (default 10) halves the available height. Otherwise the full height
							// is used, less 52 dip when the item is not the last content item.
							Integer nNewHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
							if (nNewHeight < 0) {
								Integer nLines = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "lines"), 10);
								if (nLines < 10)
									nMaxHeight = (int) (nMaxHeight * 0.5);
								else {
									if (!_alwaysScroll)
										nMaxHeight = nMaxHeight - Utils.convertFromDIPtoPixel(context, 52);
								}
							} else
								nMaxHeight = nNewHeight - 5;
						}

						// With "fixedbottom", the height is the max height minus the row's top
						// offset, so the item reaches down to the bottom of the available area.
						if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixedbottom"), false)) {
							int nTop = Utils.getRelativeTop(eachLine);
							LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, nMaxHeight - nTop);
							eachLine.addView(v, newly);
						} else {
							eachLine.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, nMaxHeight));
						}
					} else {
						// Weight 1 spreads several widgets on one row into equal shares of the
						// remaining width.
						LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						newly.weight = 1.0f;
						eachLine.addView(v, newly);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the given position before scrolling, so a later gotoLastScroll() with no arguments
	 * returns to the same place.
	 */
	public void gotoLastScroll(int scrollX, int scrollY) {
		_lastScrollX = scrollX;
		_lastScrollY = scrollY;
		gotoLastScroll();
	}

	public void gotoLastScroll() {
		scrollTo(_lastScrollX, _lastScrollY);
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int value) {
		_index = value;
	}

	public Boolean getDoScroll() {
		return _doScroll;
	}

	public void setDoScroll(Boolean value) {
		_doScroll = value;
	}

	public Boolean getAlwaysScroll() {
		return _alwaysScroll;
	}

	public void setAlwaysScroll(Boolean value) {
		_alwaysScroll = value;
	}

	public Handler get_Handler() {
		return _handler;
	}

	public void set_Handler(Handler _handler) {
		this._handler = _handler;
	}

	/**
	 * The parent's gesture detector; onTouch forwards events to it, and _gestureListener wraps it
	 * for the child widgets.
	 */
	private GestureDetector _parentGesture;
	/**
	 * The pending autoscroll poll. It is kept so a new poll can remove the old one first and only
	 * one stays queued.
	 */
	private Runnable _scrollMoveTask;

	// Para obtener el gesture de la clase padre (EditView)
	View.OnTouchListener _gestureListener;

	/**
	 * Asks the owner to rebuild by sending a message whose arg1 is Utils.REFRESH_VIEW through the
	 * handler given to createView.
	 */
	private void RefreshParentView() {
		Message msg = _handler.obtainMessage();
		msg.arg1 = Utils.REFRESH_VIEW;
		_handler.sendMessage(msg);
	}

	/**
	 * Names of every frame created, in creation order. A name is added only when the frame is not
	 * yet in the tree, so each frame appears once per build.
	 */
	private CopyOnWriteArrayList<String> _frameList;
	/**
	 * Subset of _frameList whose "autoscroll" setting is filled; getScrollFromFrame snaps the view
	 * to one of these after a fling.
	 */
	private CopyOnWriteArrayList<String> _frameAutoScroll;
	/**
	 * The superclass's scroller, held as a plain Object because it is only reached through
	 * reflection.
	 */
	private Object _scroller;

	/**
	 * Waits for a fling to end, then snaps to an autoscroll frame. While the scroller is still
	 * moving, it replaces any queued poll with a new one 50 ms later. Once it is finished, it asks
	 * getScrollFromFrame for a target and starts a 500 ms scroll by the difference. For example,
	 * scrollY 300 and a frame top of 420 give a vertical delta of 120. Nothing happens when the
	 * scroller's class name does not end in "Scroller".
	 */
	private void moveAutoscroll() {
		if (_scroller != null) {
			boolean endsWith = _scroller.getClass().getName().endsWith("Scroller");
			try {
				if (endsWith) {
					// isFinished is read by reflection; a null or non-Boolean result throws and is
					// printed, so no scroll is started.
					Boolean isFinished = (Boolean) WrapReflection.invokePrivateMethod(_scroller, "isFinished", null);
					if (!isFinished) {
						try {
							if (_scrollMoveTask != null) {
								_handler.removeCallbacks(_scrollMoveTask);
								_scrollMoveTask = null;
							}
						} catch (Exception e1) {
						}
						_scrollMoveTask = new Runnable() {
							@Override
							public void run() {
								moveAutoscroll();
								return;
							}
						};
						_handler.postDelayed(_scrollMoveTask, 50);
					} else {
						Point pt = getScrollFromFrame();
						if (pt != null) {
							int Y = this.getScrollY();
							// Arguments are start x, start y, delta x, delta y and duration in ms,
							// so the scroll ends exactly at the frame's left/top.
							WrapReflection.invokePrivateMethod(_scroller, "startScroll", new Object[] { this.getScrollX(), Y, pt.x - this.getScrollX(), pt.y - Y, 500 });
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scans autoscroll frames from the most recently registered back to the first, and returns the
	 * first whose top (relative position minus the status bar height) lies less than half the view
	 * height below the current scroll. For example, with height 800, scrollY 1000 and a frame top
	 * of 1350, the gap is 350, which is below 400, so (left, 1350) is returned. Frames above the
	 * current position give a negative gap and also qualify. The result is null when no frame
	 * matches or a lookup fails.
	 */
	private Point getScrollFromFrame() {
		if (_frameAutoScroll == null || _frameAutoScroll.size() == 0)
			return null;
		try {
			for (int i = _frameAutoScroll.size() - 1; i >= 0; i--) {
				LinearLayout ly = (LinearLayout) findViewWithTag("##CUSTOMFRAME##" + _frameAutoScroll.get(i));
				if (ly != null) {
					int ScrollY = this.getScrollY();
					int top = Utils.getRelativeTop(ly) - Utils.getStatusBarHeight(_parent.getWindow());
					int left = Utils.getRelativeLeft(ly);
					if ((top - ScrollY) < this.getHeight() / 2) {
						return new Point(left, top);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Tells the parent the current scroll position on every event, then lets ScrollView handle the
	 * touch. When the finger lifts or the gesture is cancelled and an autoscroll target exists,
	 * moveAutoscroll is queued at once; it keeps polling until the fling stops. ScrollView's
	 * return value is passed through unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
		if (super.onTouchEvent(ev)) {
			try {
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
					Point ptcheck = getScrollFromFrame();
					if (ptcheck != null) {
						// Drops any poll still queued from an earlier gesture so two polls never
						// run side by side.
						if (_scrollMoveTask != null) {
							_handler.removeCallbacks(_scrollMoveTask);
							_scrollMoveTask = null;
						}
						_scrollMoveTask = new Runnable() {
							@Override
							public void run() {
								moveAutoscroll();
								return;
							}
						};
						_handler.post(_scrollMoveTask);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else
			return false;
	}

	/**
	 * Saves the scroll position for gotoLastScroll, then declines to intercept touches that land
	 * on an embedded content view, so that view receives the whole gesture instead of the
	 * ScrollView taking it as a scroll.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		_lastScrollX = this.getScrollX();
		_lastScrollY = this.getScrollY();
		return isContentTouch(this, ev.getX(), ev.getY()) ? false : super.onInterceptTouchEvent(ev);
	}

	/**
	 * Web views used as video players. playVideo adds each one once, and cleanWebViews blanks
	 * them.
	 */
	private CopyOnWriteArrayList<WebView> _videoswebview;
	/**
	 * A single WebView per form, created on the first visible "WEB" item and reused on later
	 * builds and refreshes; getWebView and gotoOriginalURL expose it.
	 */
	private WebView _webView = null;

	/**
	 * Prints one line for a view: the level prefix, its class name and, when its tag is a String,
	 * the tag in parentheses.
	 */
	private void writeviewdata(View v, String level) {
		System.out.print(level);
		System.out.print(v.getClass().getName());
		if (v.getTag() != null)
			if (v.getTag() instanceof String)
				System.out.print("(" + (String) v.getTag() + ")");
		System.out.print("\r\n");
	}

	/**
	 * Depth-first dump of the view tree through writeviewdata; each nesting level adds one "-" to
	 * the prefix.
	 */
	private void DrawTreeView(ViewGroup vParent, String level) {
		for (int i = 0; i < vParent.getChildCount(); i++) {
			View v = vParent.getChildAt(i);
			writeviewdata(v, level);
			if (v instanceof ViewGroup)
				DrawTreeView((ViewGroup) v, level + "-");
		}
	}

	/**
	 * Hit-tests against each content view's visible rectangle in window coordinates, the touch
	 * point moved there from vParent's own. Any exception counts as "not inside", so the
	 * ScrollView then intercepts as usual.
	 */
	private boolean isContentTouch(ViewGroup vParent, float x, float y) {
		try {
			if (_listContentsView != null) {
				int[] location = new int[2];
				vParent.getLocationInWindow(location);
				for (int i = 0; i < _listContentsView.size(); i++) {
					View v = _listContentsView.get(i);
					Rect outRect = new Rect();
					// The visible-rect call's boolean result is ignored; a new Rect starts empty,
					// and an empty rectangle contains no point.
					v.getGlobalVisibleRect(outRect);
					if (outRect.contains((int) x + location[0], (int) y + location[1]))
						return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reapplies the createView height rules to a view already in place. The difference is
	 * picture-map content: its height is scaled from the picture to the screen width. For example,
	 * a 1080 px screen and a 540×300 picture give factor 2.0 and height 600. Without a pointer
	 * view, the height is half the max height. The view must already have layout params; otherwise
	 * the failure is printed and nothing changes.
	 */
	private void applyLayoutToView(Context context, View v, XoneDataObject objItem, String sProp) {
		try {
			if ("Z".equals(objItem.FieldPropertyValue(sProp, "type")) || "WEBXX".equals(objItem.FieldPropertyValue(sProp, "type"))) {
				int nMaxHeight = _maxHeight;
				if (StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp, "viewmode"))) {
					View vtmp = Utils.getViewFirstTag(v, "##PICTUREPOINTER##");
					if (vtmp != null) {
						if (vtmp instanceof XonePicturePointer) {
							int nScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
							int picWidth = ((XonePicturePointer) vtmp).getPictureWidth();
							int picHeight = ((XonePicturePointer) vtmp).getPictureHeight();
							double picFactor = (double) nScreenWidth / (double) picWidth;
							nMaxHeight = (int) ((double) picHeight * picFactor);
						}
					} else {
						nMaxHeight = (int) (_maxHeight * 0.5);
					}
				} else {
					Integer nNewHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
					if (nNewHeight < 0) {
						Integer nLines = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "lines"), 10);
						if (nLines < 10)
							nMaxHeight = (int) (nMaxHeight * 0.5);
						else {
							if (!_alwaysScroll)
								nMaxHeight = nMaxHeight - Utils.convertFromDIPtoPixel(context, 52);
						}
					} else
						nMaxHeight = nNewHeight - 5;
				}

				// A hidden view gets wrap-content in both directions, so it takes no space in its
				// row.
				if (v.getVisibility() != View.GONE) {
					ViewGroup.LayoutParams newly;
					if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixedbottom"), false)) {
						int nTop = Utils.getRelativeTop((View) v.getParent());
						newly = v.getLayoutParams();
						newly.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						newly.height = nMaxHeight - nTop;
						v.setLayoutParams(newly);
					} else {
						newly = v.getLayoutParams();
						newly.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						newly.height = nMaxHeight;
						v.setLayoutParams(newly);
					}
				} else {
					ViewGroup.LayoutParams newly = v.getLayoutParams();
					newly.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					newly.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					v.setLayoutParams(newly);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty list means refresh every field; otherwise only exact name matches are
	 * refreshed.
	 */
	private boolean checkifFieldRefresh(String propName, String[] refreshFields) {
		if (refreshFields == null || refreshFields.length == 0)
			return true;
		return Arrays.asList(refreshFields).contains(propName);
	}

	/**
	 * Updates an already built form in place. It re-evaluates each frame's CSS and visibility
	 * formula, then reruns setPropItem for every property (or only the listed ones). Because the
	 * builders find their views by tag, values and states change without rebuilding. Rows are not
	 * touched, so only properties already placed by createView appear on screen. Finally, list
	 * views whose tag is among the listed fields reload their adapters.
	 */
	public void RefreshContentView(Context context, ArrayList<PropData> props, XoneDataObject objItem, int nWidth, int nHeight, String[] refreshFields) {
		// The new height becomes the reference for content builders that run below and for later
		// layout calls.
		_maxHeight = nHeight;
		LinearLayout mainView = (LinearLayout) this.getChildAt(0);

		// Returns quietly when the main layout is missing.
		if (mainView == null)
			return;

		int i = 0;
		try {
			// Each frame's visibility formula is evaluated again, so a frame can appear or
			// disappear after data changes.
			for (String sFrame : _frameList) {
				LinearLayout actualFrame;
				String sTag;

				sTag = "##CUSTOMFRAME##" + sFrame;

				actualFrame = (LinearLayout) Utils.getViewFirstTag(mainView, sTag);
				if (actualFrame != null) {
					FormulaUtils parse = new FormulaUtils();
					Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.NodePropertyValue("frame", sFrame,
							"disablevisible"));
					XoneCSSFrame cssframe = new XoneCSSFrame(objItem, sFrame, 1);
					XoneCSS.applyFormatToFrame(context, _app.getExecutionPath(), _app.getStringCompanyColor(), actualFrame, cssframe, true, false, bDisableVisible);
					if (bDisableVisible)
						actualFrame.setVisibility(View.GONE);
					else
						actualFrame.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (PropData prop : props) {
			// The counter advances before the filter check, so the "last" flag still marks the
			// final property by position even when earlier ones are skipped.
			++i;
			if (!checkifFieldRefresh(prop.getPropName(), refreshFields))
				continue;
			View v = setPropItem(context, mainView, objItem, prop, true, true, (i == props.size()), ControlsUtils.getisDisableEdit(_objItem, _sGroup));

		}
		try {
			// List adapters are reloaded only when specific fields are named; a full refresh
			// relies on setPropItem alone.
			if (refreshFields != null && refreshFields.length > 0) {
				if (_listContentsView != null) {
					for (i = 0; i < _listContentsView.size(); i++) {
						if (_listContentsView.get(i) instanceof ICollectionListView) {
							if (_listContentsView.get(i).getTag() != null) {
								final String tag = (String) _listContentsView.get(i).getTag();
								// A collection list is matched by its view tag, which its builder
								// sets to the property name.
								if (Arrays.asList(refreshFields).contains(tag)) {
									((ICollectionListView) _listContentsView.get(i)).RefreshListAdapter();
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the map button for a content property in "mapview" mode. The label is the "title"
	 * setting, or the string resource R.string.viewmap when empty. onClick routes the button's
	 * clicks by its id.
	 */
	private View setMapViewItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			sLabel = objItem.FieldPropertyValue(sProp, "title");
			Boolean bToolbar = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "toolbar"), false);
			// A property marked "toolbar" gets no widget in the form; returning null makes
			// createView skip it entirely.
			if (bToolbar) {
				return null; // No se mostrara el control
			}

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			// The group-level or view-only flag wins. The field's own "disable edit" setting is
			// consulted only when the caller left editing enabled; the builders below follow the
			// same rule.
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			// Reuses the inflated button layout when a view tagged "##ITEM##" plus the property
			// name already exists in the wrapper, so refreshes update the same button.
			v = getItemLayout(context, objItem, parent, R.layout.editmapviewbt, sProp);
			Button bt = (Button) ((LinearLayout) v).getChildAt(0);

			if (bDisableVisible) {
				if (bt.getVisibility() != View.GONE)
					bt.setVisibility(View.GONE);
			} else {
				if (bt.getVisibility() != View.VISIBLE)
					bt.setVisibility(View.VISIBLE);
			}

			bt.setEnabled(!bDisableEdit);
			bt.setTag(sProp);

			if (TextUtils.isEmpty(sLabel)) {
				Resources resources = context.getResources();
				sLabel = resources.getString(R.string.viewmap);
			}
			bt.setText(sLabel);
			bt.setOnClickListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds a picture-map view inside a plain LinearLayout tagged "##ITEM##" plus the property
	 * name, created here rather than inflated. On first build, a XonePictureView tagged with the
	 * property name is created, registered as embedded content and shown or hidden. On later
	 * builds, the existing view is found by tag and refreshed, and its visibility is left as it
	 * was.
	 */
	private View setPictureMapItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			StringBuilder sTag = new StringBuilder("##ITEM##");
			sTag.append(sProp);
			v = (LinearLayout) parent.findViewWithTag(sTag.toString());
			if (v == null) {
				v = new LinearLayout(context);
				v.setTag(sTag.toString());
				applyPaddingToview(context, v, objItem, sProp);
			}
			if (Utils.getViewFirstTag(v, sProp) == null) {
				// Embedded content turns off the form's scroll flag; outside callers read it
				// through getDoScroll.
				this.setDoScroll(false);
				XonePictureView ls = new XonePictureView(context, _app, _parent, this, _handler,
						_maxWidth, _maxHeight, objItem, sProp, !bDisableEdit);
				if (_listContentsView == null)
					_listContentsView = new ArrayList<View>();
				// Registering the view makes onInterceptTouchEvent pass touches on it through
				// instead of scrolling the form.
				_listContentsView.add(ls);
				ls.setTag(sProp);

				v.addView(ls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

				String sAlign = objItem.FieldPropertyValue(sProp, "align");

				if (!TextUtils.isEmpty(sAlign)) {
					ControlsUtils.applyGravityToView(v, sAlign);
				}

				setGestureEvent(ls);
				if (bDisableVisible)
					ls.setVisibility(View.GONE);
				else
					ls.setVisibility(View.VISIBLE);
			} else {
				XonePictureView ls = (XonePictureView) Utils.getViewFirstTag(v, sProp);
				ls.Refresh();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds or refreshes a general content view for a "Z" property. The first build creates a
	 * XoneContentView tagged with the property name, registers it, stretches it and its layout to
	 * fill the parent, and applies content CSS. Later builds find it by tag, reapply CSS and call
	 * Refresh with the current edit mask and "mask" setting. Visibility is applied to both the
	 * content view and its layout on every call.
	 */
	private View setContentItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			int maskDisableEdit = bDisableEdit ? 0 : 1; // Bit 0 is 1: write enabled, bit 1 is 1: view allowed
			// For example, an editable field with "allow-view" true gives mask 1 | 2 = 3, and a
			// disabled field without it gives 0.
			maskDisableEdit |= StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "allow-view"), false) ? 2 : 0;

			v = getItemLayout(context, objItem, parent, R.layout.editcontenttemplate, sProp);

			if (Utils.getViewFirstTag(v, sProp) == null) {
				this.setDoScroll(false);
				XoneContentView ls = new XoneContentView(context, _app, _parent, this, _handler,
						objItem, sProp, _maxHeight, maskDisableEdit, objItem.FieldPropertyValue(sProp, "mask"));
				if (_listContentsView == null)
					_listContentsView = new ArrayList<View>();
				_listContentsView.add(ls);
				ls.setTag(sProp);
				// Each content view gets a random id; ids come from the shared myRandom field.
				ls.setId(myRandom.nextInt());

				v.addView(ls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
				XoneCSS.applyFormatToContent(_app.getAppName(), _app.getExecutionPath(), ls, cssObj);
			} else {
				// The refresh path reapplies CSS before Refresh, so style and data changes both
				// show.
				XoneContentView ls = (XoneContentView) Utils.getViewFirstTag(v, sProp);
				XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
				XoneCSS.applyFormatToContent(_app.getAppName(), _app.getExecutionPath(), ls, cssObj);
				ls.Refresh(maskDisableEdit, objItem.FieldPropertyValue(sProp, "mask"));
			}

			if (bDisableVisible) {
				((XoneContentView) Utils.getViewFirstTag(v, sProp)).setVisibility(View.GONE);
				v.setVisibility(View.GONE);
			} else {
				((XoneContentView) Utils.getViewFirstTag(v, sProp)).setVisibility(View.VISIBLE);
				v.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Same build-or-refresh pattern as setContentItem, using an expandable content view that takes
	 * a plain editable flag instead of a mask. Visibility is set on both paths, and only the first
	 * build attaches the gesture listener.
	 */
	private View setExpandableContentItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			v = getItemLayout(context, objItem, parent, R.layout.editcontenttemplate, sProp);

			if (Utils.getViewFirstTag(v, sProp) == null) {
				this.setDoScroll(false);
				XoneContentExpandable ls = new XoneContentExpandable(context, _app, _parent, this, _handler,
						objItem, sProp, _maxHeight, !bDisableEdit);
				if (_listContentsView == null)
					_listContentsView = new ArrayList<View>();
				_listContentsView.add(ls);
				ls.setTag(sProp);
				ls.setId(myRandom.nextInt());

				v.addView(ls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
				XoneCSS.applyFormatToContent(_app.getAppName(), _app.getExecutionPath(), ls, cssObj);
				if (bDisableVisible)
					ls.setVisibility(View.GONE);
				else
					ls.setVisibility(View.VISIBLE);

				this.setGestureEvent(ls);
			} else {
				XoneContentExpandable ls = (XoneContentExpandable) Utils.getViewFirstTag(v, sProp);
				XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
				XoneCSS.applyFormatToContent(_app.getAppName(), _app.getExecutionPath(), ls, cssObj);
				if (bDisableVisible)
					ls.setVisibility(View.GONE);
				else
					ls.setVisibility(View.VISIBLE);

				ls.Refresh();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds a slider content view on first use only; later calls just return the existing layout.
	 * The slider's change button is routed to onClick, where the editslidebutton case asks the
	 * slider to switch views.
	 */
	private View setSlideContentItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			final Integer nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"), Utils.PROP_DEFAULT_FIELDSIZE);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			v = getItemLayout(context, objItem, parent, R.layout.editslidecontenttemplate, sProp);
			if (Utils.getViewFirstTag(v, sProp) == null) {
				this.setDoScroll(false);
				XoneContentSlider ls = new XoneContentSlider(context, _app, _parent, this, _handler, objItem, sProp, _maxHeight, !bDisableEdit);
				if (_listContentsView == null)
					_listContentsView = new ArrayList<View>();
				_listContentsView.add(ls);
				ls.setTag(sProp);
				ls.setId(myRandom.nextInt());

				v.addView(ls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				ImageButton bt = ls.getSlideChangeButton();
				if (bt != null)
					bt.setOnClickListener(this);

				if (bDisableVisible)
					ls.setVisibility(View.GONE);
				else
					ls.setVisibility(View.VISIBLE);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds a checkbox for an "NC" property. The stored value becomes a boolean: a Double or
	 * Float is true when non-zero, and any other value is parsed as a whole number from its text,
	 * so "1" gives true and "0" gives false. A value whose text is not a whole number throws
	 * before the layout is built, and the method returns null.
	 */
	private View setCheckBoxItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			sLabel = objItem.PropertyTitle(sProp);

			if (!TextUtils.isEmpty(sLabel))
				sLabel = sLabel.trim();

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			Boolean bValue = false;
			Object value = objItem.get(sProp);
			if (value != null) {
				if (value instanceof Double || value instanceof Float)
					bValue = ((Number) value).doubleValue() != 0;
				else {
					long l = Long.valueOf(value.toString());
					bValue = l != 0;
				}
			}

			v = getItemLayout(context, objItem, parent, R.layout.checkboxtemplate, sProp);

			CheckBox chk = (CheckBox) ((LinearLayout) v).getChildAt(0);
			chk.setText(sLabel);
			// setChecked runs only when the state differs, so refreshing an unchanged value does
			// not fire onCheckedChanged.
			if (chk.isChecked() != bValue)
				chk.setChecked(bValue);

			chk.setTag(sProp);
			// The listener is this form; onCheckedChanged ignores changes made while the parent is
			// refreshing or running a script.
			chk.setOnCheckedChangeListener(this);
			chk.setEnabled(!bDisableEdit);
			chk.setFocusable(!bDisableEdit);
			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds an attachment row. The stored value is shown underlined; a tap on the text opens the
	 * file, the view button picks a new file, and the cancel button clears the field. onClick
	 * dispatches all three by their layout ids.
	 */
	private View setAttachItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			String sValue = objItem.GetRawStringField(sProp);

			v = getItemLayout(context, objItem, parent, R.layout.editattachtemplate, sProp);

			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
			TextView label = (TextView) Utils.getViewFirstID(v, R.id.editattlabel);
			XoneCSS.applyFormatToLabel(label, cssObj);

			// A label width of 0 hides the label. If the row had no left padding, it gets 3 dip so
			// the text does not touch the edge.
			if (nLabelWidth == 0) {
				label.setVisibility(View.GONE);
				int lmargin = v.getPaddingLeft();
				if (lmargin == 0)
					v.setPadding(Utils.convertFromDIPtoPixel(context, 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			TextView txt = (TextView) Utils.getViewFirstID(v, R.id.editatttext);
			XoneCSS.applyFormatToTextBox(context, txt, cssObj, !bDisableEdit, false);

			SpannableString content = new SpannableString(sValue);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

			txt.setText(content);
			txt.setOnClickListener(this);
			txt.setFocusableInTouchMode(true);
			txt.setTag(sProp);

			txt.setGravity(Gravity.LEFT);

			// Boton ImageView
			ImageView img = (ImageView) v.findViewById(R.id.editattviewbutton);
			ImageView imgcancel = (ImageView) v.findViewById(R.id.editattcancel);
			img.setTag(sProp);
			imgcancel.setTag(sProp);

			if (!bDisableEdit) {
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(this);
			} else
				img.setVisibility(View.GONE);

			imgcancel.setOnClickListener(this);

			// The cancel button appears only when editing is allowed and there is a value to
			// clear.
			if (!bDisableEdit && !TextUtils.isEmpty(sValue))
				imgcancel.setVisibility(View.VISIBLE);
			else
				imgcancel.setVisibility(View.GONE);

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds the inline-edit row for a linked field. The text box is always disabled, so it only
	 * displays the value; editing happens in the dialog opened by the combo button. Typed number
	 * formatting matches setEditItem, without the key listeners.
	 */
	private View setEditInlineItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			v = getItemLayout(context, objItem, parent, R.layout.editcombotemplate, sProp);
			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
			TextView label = (TextView) Utils.getViewFirstID(v, R.id.editcombolabel);
			XoneCSS.applyFormatToLabel(label, cssObj);

			if (nLabelWidth == 0) {
				label.setVisibility(View.GONE);
				int lmargin = v.getPaddingLeft();
				if (lmargin == 0)
					v.setPadding(Utils.convertFromDIPtoPixel(context, 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editcombotext);
			XoneCSS.applyFormatToTextBox(context, txt, cssObj, !bDisableEdit, false);
			// "THTML" values are rendered from HTML; the other branches show formatted or raw
			// text.
			if (sType.equals("THTML")) {
				txt.setText(Html.fromHtml(objItem.GetRawStringField(sProp)));
				txt.setGravity(Gravity.LEFT);
			} else {
				String sValue;
				// Types beginning with "N" are numbers. A suffix sets exact decimal places: for
				// "N2", a value of 3.5 is shown as 3.50, with the locale's separator. A suffix
				// that is not a number, such as "NX", falls back to the raw stored text.
				if (sType.startsWith("N")) {
					if (!"N".equals(sType)) {
						try {
							String sDecimal = sType.substring(1);
							Integer nDecimal = Integer.valueOf(sDecimal);
							DecimalFormat frt = (DecimalFormat) DecimalFormat.getInstance();
							frt.setMinimumFractionDigits(nDecimal);
							frt.setMaximumFractionDigits(nDecimal);
							sValue = frt.format(objItem.get(sProp));
						} catch (Exception e) {
							sValue = objItem.GetRawStringField(sProp);
						}
						txt.setText(sValue);
						txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					} else {
						sValue = objItem.GetRawStringField(sProp);
						txt.setText(sValue);
						txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
					}
					txt.setGravity(Gravity.RIGHT);
				} else {
					sValue = objItem.GetRawStringField(sProp);
					txt.setText(sValue);
					txt.setGravity(Gravity.LEFT);
				}
			}
			// Kept disabled but focusable, so it can carry focus and selection while input goes
			// through the dialog.
			txt.setEnabled(false);
			txt.setFocusableInTouchMode(true);
			txt.setTag(sProp);
			txt.setFocusable(true);

			ImageView img = (ImageView) Utils.getViewFirstID(v, R.id.editcombobutton);
			img.setTag(sProp);

			if (!bDisableEdit) {
				img.setVisibility(View.VISIBLE);
				img.setOnClickListener(this);
			} else
				img.setVisibility(View.GONE);

			ImageButton btExtra = (ImageButton) Utils.getViewFirstID(v, R.id.editcombotel);

			if (btExtra != null) {
				// The extra phone button appears only with the "phone" setting; its click dials
				// the number in the text box.
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false)) {
					btExtra.setTag(sProp);
					btExtra.setOnClickListener(this);
					btExtra.setVisibility(View.VISIBLE);
				} else
					btExtra.setVisibility(View.GONE);
			}
			setGestureEvent(txt);
			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds the lookup row for a linked field that is not shown inline. When editing is allowed
	 * and "allow-input-filter" is not false, the text box accepts typing, and a watcher uses the
	 * text to filter the lookup. Otherwise the box is a non-focusable display that passes touches
	 * to the gesture detector. The picker, delete and undo buttons are wired to onClick; delete
	 * and undo start hidden.
	 */
	private View setMapCollItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			v = getItemLayout(context, objItem, parent, R.layout.editmapcolltemplate, sProp);

			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);

			String sValue;
			TextView label = (TextView) Utils.getViewFirstID(v, R.id.editmapcolllabel);
			XoneCSS.applyFormatToLabel(label, cssObj);

			if (nLabelWidth == 0) {
				label.setVisibility(View.GONE);
				int lmargin = v.getPaddingLeft();
				if (lmargin == 0)
					v.setPadding(Utils.convertFromDIPtoPixel(context, 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);

			if (sType.startsWith("N")) {
				if (!"N".equals(sType)) {
					try {
						String sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);
						DecimalFormat frt = (DecimalFormat) DecimalFormat.getInstance();
						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal);
						sValue = frt.format(objItem.get(sProp));
					} catch (Exception e) {
						sValue = objItem.GetRawStringField(sProp);
					}
					txt.setText(sValue);
					txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else {
					sValue = objItem.GetRawStringField(sProp);
					txt.setText(sValue);
					txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				}
				txt.setGravity(Gravity.RIGHT);
			} else {
				sValue = objItem.GetRawStringField(sProp);
				txt.setText(sValue);
				txt.setGravity(Gravity.LEFT);
			}

			txt.setTag(sProp);

			boolean bRealEdit = !bDisableEdit && StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "allow-input-filter"), true);
			// Si no es deshabilitado, se deja como Text Edit
			txt.setEnabled(bRealEdit);

			// Si se habilita el texto, mediante TextChanged Listener se filtra el Mapcoll
			if (bRealEdit) {
				txt.setClickable(true);
				txt.setFocusable(true);
				txt.setFocusableInTouchMode(true);
				// Empties the TextView's private watcher list by reflection before adding a new
				// watcher, so repeated refreshes do not stack watchers that each react to every
				// keystroke.
				ArrayList<TextWatcher> lst = (ArrayList<TextWatcher>) WrapReflection.getSuperPrivateField(txt, "mListeners");
				if (lst != null) {
					lst.clear();
				}
				// The watcher gets the value shown at build time as its reference.
				txt.addTextChangedListener(new EditMapCollTextWatcher(_parent, txt, sValue));
				txt.setOnFocusChangeListener(this);
				txt.setOnTouchListener(this);
			} else {
				txt.setFocusable(false);
				txt.setFocusableInTouchMode(false);
				setGestureEvent(txt);
			}

			// Formatting is applied after the enabled state is set, since the CSS helper receives
			// the edit flag explicitly.
			XoneCSS.applyFormatToTextBox(context, txt, cssObj, !bDisableEdit, false);

			ImageView img = (ImageView) Utils.getViewFirstID(v, R.id.editmapcollbutton);
			ImageButton imgDel = (ImageButton) Utils.getViewFirstID(v, R.id.editmapcolldelete);
			ImageButton imgUndo = (ImageButton) Utils.getViewFirstID(v, R.id.editmapcollundo);
			if (img != null) {
				img.setTag(sProp);
				imgDel.setTag(sProp);
				imgUndo.setTag(sProp);

				if (!bDisableEdit) {
					img.setVisibility(View.VISIBLE);
					imgDel.setVisibility(View.GONE);
					imgUndo.setVisibility(View.GONE);

					img.setOnClickListener(this);
					imgDel.setOnClickListener(this);
					imgUndo.setOnClickListener(this);
				} else {
					img.setVisibility(View.GONE);
					imgDel.setVisibility(View.GONE);
					imgUndo.setVisibility(View.GONE);
				}
			}

			ImageButton btExtra = (ImageButton) Utils.getViewFirstID(v, R.id.editmapcoltel);

			if (btExtra != null) {
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false)) {
					btExtra.setTag(sProp);
					btExtra.setOnClickListener(this);
					btExtra.setVisibility(View.VISIBLE);
				} else
					btExtra.setVisibility(View.GONE);
			}

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds the text or number edit row used for types "T", "N", "X" and linked-free text. The
	 * value is formatted by type, an optional fixed length is enforced, and, when editable, one
	 * fresh watcher writes changes back. focus and touch go to this form's handlers, and
	 * delete/undo buttons reflect whether the field is empty.
	 */
	private View setEditItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			final Integer nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"), Utils.PROP_DEFAULT_FIELDSIZE);
			// The maximum length is the "size" setting, falling back to "fieldsize" and then to
			// the framework default; it matters only when "fixed-text" is on.
			final Integer nSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "size"), nFieldSize);
			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
			final boolean bFixedText = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixed-text"), false);
			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			// Found by tag on refresh; _isNewView then tells whether this call inflated it.
			v = getItemLayout(context, objItem, parent, R.layout.editviewitems, sProp);

			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
			TextView label = (TextView) Utils.getViewFirstID(v, R.id.editlabel);
			XoneCSS.applyFormatToLabel(label, cssObj);
			setGestureEvent(label);
			EditText txt = (EditText) Utils.getViewFirstID(v, R.id.edittext);

			if (nLabelWidth == 0) {
				label.setVisibility(View.GONE);
				int lmargin = v.getPaddingLeft();
				if (lmargin == 0)
					v.setPadding(Utils.convertFromDIPtoPixel(context, 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			// Fixed-line boxes are registered as embedded content only on first inflation, so
			// their own scrolling is not taken over by the form.
			if (_isNewView && cssObj.fixedLines) {
				if (_listContentsView == null)
					_listContentsView = new ArrayList<View>();
				_listContentsView.add(txt);
			}

			setGestureEvent(txt);
			String sValue;
			if (sType.equals("THTML")) {
				sValue = objItem.GetRawStringField(sProp);
				txt.setText((Html.fromHtml(sValue)));
				txt.setGravity(Gravity.LEFT);
			} else if (sType.startsWith("N")) {
				if (!"N".equals(sType)) {
					try {
						String sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);
						DecimalFormat frt = (DecimalFormat) DecimalFormat.getInstance();
						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal);
						sValue = frt.format(objItem.get(sProp));
					} catch (Exception e) {
						sValue = objItem.GetRawStringField(sProp);
					}
					txt.setText(sValue);
					txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					// Decimal types accept a sign and a decimal point; plain "N" accepts a sign
					// but no decimal point.
					txt.setKeyListener(new DecimalDigitsKeyListener(true, true));
				} else {
					sValue = objItem.GetRawStringField(sProp);
					txt.setText(sValue);
					txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
					txt.setKeyListener(new DecimalDigitsKeyListener(true, false));
				}
				txt.setGravity(Gravity.RIGHT);
			} else {
				sValue = objItem.GetRawStringField(sProp);
				txt.setText(sValue);
				txt.setGravity(Gravity.LEFT);
			}

			txt.setTag(sProp);
			// The length filter replaces any filters already set on the box.
			if (bFixedText) {
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(nSize);
				txt.setFilters(FilterArray);
			}

			txt.setEnabled(!bDisableEdit);
			if (!bDisableEdit) {
				txt.setClickable(true);
				txt.setFocusable(true);
				txt.setFocusableInTouchMode(true);
				// Empties the private watcher list before adding the new watcher, so refreshes
				// leave exactly one watcher on the box.
				ArrayList<TextWatcher> lst = (ArrayList<TextWatcher>) WrapReflection.getSuperPrivateField(txt, "mListeners");
				if (lst != null) {
					lst.clear();
				}
				// The watcher receives the value shown at build time and the field's "mask"
				// setting.
				txt.addTextChangedListener(new EditViewTextWatcher(_parent, txt, sValue, objItem.FieldPropertyValue(sProp, "mask")));
				txt.setOnFocusChangeListener(this);
				txt.setOnTouchListener(this);
			} else
				txt.setFocusable(false);

			XoneCSS.applyFormatToTextBox(context, txt, cssObj, !bDisableEdit, false);
			ImageButton imgDel = (ImageButton) Utils.getViewFirstID(v, R.id.editdelete);
			ImageButton imgUndo = (ImageButton) Utils.getViewFirstID(v, R.id.editundo);

			if (imgDel != null && imgUndo != null) {
				imgDel.setTag(sProp);
				imgUndo.setTag(sProp);

				if (bDisableEdit) {
					imgDel.setVisibility(View.GONE);
					imgUndo.setVisibility(View.GONE);
				} else {
					// An empty field shows the undo button so a cleared value can be restored; a
					// filled field shows the delete button instead.
					if (sValue.length() == 0) {
						imgDel.setVisibility(View.GONE);
						imgUndo.setVisibility(View.VISIBLE);
					} else {
						imgDel.setVisibility(View.VISIBLE);
						imgUndo.setVisibility(View.GONE);
					}
					imgDel.setOnClickListener(this);
					imgUndo.setOnClickListener(this);
				}
			}

			ImageButton btExtra = (ImageButton) Utils.getViewFirstID(v, R.id.editextrabt);

			if (btExtra != null) {
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false)) {
					// The phone setting changes the keyboard to a dial pad.
					txt.setInputType(InputType.TYPE_CLASS_PHONE);
					btExtra.setTag(sProp);
					btExtra.setOnClickListener(this);
					btExtra.setVisibility(View.VISIBLE);
				} else
					btExtra.setVisibility(View.GONE);
			}

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

			// Runs after the phone branch, so a type starting with "X" always ends up as a
			// password field, even with "phone" set.
			if (sType.startsWith("X")) {
				txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Enables scripting, plugins, pop-up windows, wide viewport and overview zoom on the player
	 * web view, then loads the video address with the query "?autoplay=1" appended to the path as
	 * given.
	 */
	private void playFlvVideo(WebView webView, String sVideoPath) {
		try {
			WebSettings wset = webView.getSettings();
			wset.setBuiltInZoomControls(true);
			wset.setJavaScriptEnabled(true);
			wset.setPluginsEnabled(true);
			wset.setJavaScriptCanOpenWindowsAutomatically(true);
			wset.setUseWideViewPort(true);
			wset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			wset.setLoadWithOverviewMode(true);
			webView.setInitialScale(2);
			wset.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			StringBuilder bld = new StringBuilder("<!DOCTYPE html>");
			bld.append("<html>");
			bld.append("<head>");
			bld.append("<meta charset=\"utf-8\">");
			bld.append("</head>");
			bld.append("<body style=\"margin:0; pading:0; background-color: black;\">");
			bld.append("</body>");
			bld.append("</html>");
			webView.loadUrl(sVideoPath + "?autoplay=1");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blanks all tracked players but keeps the list, so they can be reused.
	 */
	public void cleanWebViews(boolean keep) {
		cleanWebViews(keep, false);
	}

	/**
	 * Loading an empty document stops whatever the player was showing. With keep, the player is
	 * hidden and the video's placeholder image, looked up from the player through
	 * Utils.getViewFirstID, is shown again. With clearAll, the tracking list is emptied as well.
	 */
	public void cleanWebViews(boolean keep, boolean clearAll) {
		try {
			if (_videoswebview != null) {
				for (int i = 0; i < _videoswebview.size(); i++) {
					if (_videoswebview.get(i) != null) {
						_videoswebview.get(i).loadData("", "text/html", "utf-8");
						if (keep) {
							_videoswebview.get(i).setVisibility(View.GONE);
							View img = Utils.getViewFirstID(_videoswebview.get(i), R.id.editvideoimg);
							if (img != null)
								img.setVisibility(View.VISIBLE);
						}
					}
				}
				if (clearAll)
					_videoswebview.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback for a video item when its placeholder image is tapped. The property is read
	 * from the tapped view's tag, which replaces the argument. Addresses whose authority contains
	 * one of two video-hosting names play in a tracked web view; anything else plays in a
	 * VideoView with a media controller. The player covers the screen minus 2 px, or takes its
	 * frame's size, and replaces the placeholder until playback completes.
	 */
	private void playVideo(View v, String sProp) throws Exception {
		// The click is abandoned when the parent reports false.
		if (!_parent.updateLastFocusView())
			return;
		sProp = (String) v.getTag();
		_parent.setPropSelected(sProp);
		_parent.setViewSelected(null);
		if (!TextUtils.isEmpty(sProp)) {
			final ImageButton img = (ImageButton) ((ViewGroup) v.getParent()).findViewById(R.id.editvideoimg);
			if (img != null) {
				int width = this.getResources().getDisplayMetrics().widthPixels - 2;
				int height = this.getResources().getDisplayMetrics().heightPixels - 2;
				String sVideoPath = FrameworkUtils.getAbsolutePath(_parent, _app.getAppName(), _app.getExecutionPath(), _objItem, sProp, _objItem.FieldPropertyValue(sProp, "path"));
				String sAuthority = FrameworkUtils.getAuthority(sVideoPath);
				if (!TextUtils.isEmpty(sAuthority) && (sAuthority.indexOf("youtube") >= 0 || sAuthority.indexOf("vimeo") >= 0)) {
					WebView mVideoView = (WebView) ((ViewGroup) v.getParent()).findViewById(R.id.webviewplayer);
					if (mVideoView != null) {
						if (_videoswebview == null) {
							_videoswebview = new CopyOnWriteArrayList<WebView>();
						}
						// Each web player is tracked once, however many times it is played, so
						// cleanWebViews blanks it once.
						if (!_videoswebview.contains(mVideoView)) {
							_videoswebview.add(mVideoView);
						}
						ViewGroup.LayoutParams ly = mVideoView.getLayoutParams();
						final String sFrame = _objItem.FieldPropertyValue(sProp, "frame");
						if (TextUtils.isEmpty(sFrame)) {
							ly.height = height;
							ly.width = width;
						} else {
							Point pt = getDimensionsFromFrame(sFrame);
							// Both negative means the frame's size is given by layout constants
							// such as MATCH_PARENT, so the screen size is used instead; otherwise
							// the frame's numbers are used.
							if (pt.x < 0 && pt.y < 0) {
								ly.height = height;
								ly.width = width;
							} else {
								ly.width = pt.x;
								ly.height = pt.y;
							}
						}
						playFlvVideo(mVideoView, sVideoPath);
						mVideoView.requestFocus();
						mVideoView.setVisibility(View.VISIBLE);
						img.setVisibility(View.GONE);
					}
				} else {
					final VideoView mVideoView = (VideoView) ((ViewGroup) v.getParent()).findViewById(R.id.videoplayer);
					if (mVideoView != null) {
						ViewGroup.LayoutParams ly = mVideoView.getLayoutParams();
						String sFrame = _objItem.FieldPropertyValue(sProp, "frame");
						if (TextUtils.isEmpty(sFrame)) {
							ly.height = height;
							ly.width = width;
						} else {
							Point pt = getDimensionsFromFrame(sFrame);
							if (pt.x < 0 && pt.y < 0) {
								ly.height = height;
								ly.width = width;
							} else {
								ly.width = pt.x;
								ly.height = pt.y;
							}
						}
						// The controller attaches to the parent activity, so its controls belong
						// to that window.
						MediaController md = new MediaController(_parent);
						mVideoView.setLayoutParams(ly);
						// An online address plays by URI, and anything else as a local file path.
						Uri uri = FrameworkUtils.checkisOnlineResource(sVideoPath);
						if (uri == null)
							mVideoView.setVideoPath(sVideoPath);
						else
							mVideoView.setVideoURI(uri);
						mVideoView.setMediaController(md);
						// When playback ends, the player is hidden and the placeholder returns,
						// ready for another tap.
						mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mVideoView.setVisibility(View.GONE);
								img.setVisibility(View.VISIBLE);
							}
						});
						// A tap on the running player toggles between pause and play.
						mVideoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mVideoView.isPlaying())
									mVideoView.pause();
								else
									mVideoView.start();
							}
						});
						mVideoView.requestFocus();
						mVideoView.setVisibility(View.VISIBLE);
						img.setVisibility(View.GONE);
						mVideoView.start();
					}
				}
			}
		}
	}

	/**
	 * Returns a frame's layout width and height, which may be MATCH_PARENT or WRAP_CONTENT
	 * constants. It returns (0, 0) when no frame is named, no frames exist, the name is not
	 * registered, or the tagged view is missing or not a LinearLayout.
	 */
	private Point getDimensionsFromFrame(String sFrame) {
		if (TextUtils.isEmpty(sFrame) || _frameList == null || _frameList.size() == 0)
			return new Point(0, 0);
		if (_frameList.contains(sFrame)) {
			View v = findViewWithTag("##CUSTOMFRAME##" + sFrame);
			if (v != null && v instanceof LinearLayout) {
				ViewGroup.LayoutParams ly = ((LinearLayout) v).getLayoutParams();
				return new Point(ly.width, ly.height);
			}
		}
		return new Point(0, 0);
	}

	/**
	 * Reference size for a property's widget: the screen when there is no object or property, the
	 * "frame" setting cannot be read, or the property is not in a frame; otherwise the frame's
	 * layout size.
	 */
	private Point getParentSize(Context context, XoneDataObject objItem, String propname) {
		if (objItem == null || TextUtils.isEmpty(propname)) {
			return getScreenDimensions(context);
		}
		String sFrame;
		try {
			sFrame = objItem.FieldPropertyValue(propname, "frame");
		} catch (Exception e) {
			return getScreenDimensions(context);
		}
		if (TextUtils.isEmpty(sFrame))
			return getScreenDimensions(context);
		else
			return getDimensionsFromFrame(sFrame);
	}

	/**
	 * The context must be an EditView, for its window. The height excludes the status bar; for
	 * example, 1920 px minus a 63 px bar gives 1857.
	 */
	private Point getScreenDimensions(Context context) {
		int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((EditView) context).getWindow());
		int nMaxWidth = context.getResources().getDisplayMetrics().widthPixels;
		return new Point(nMaxWidth, nMaxHeight);
	}

	/**
	 * Prepares a time-stamped ".3gp" path under the external storage "xone/tmpfolder" folder,
	 * creating the folder when missing, and stores it on the parent. It then starts the system
	 * video capture. The intent carries no output location; the parent keeps the path for when the
	 * result returns.
	 */
	private void loadVideoIntent() {
		try {
			StringBuilder bld = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append("/xone/tmpfolder/vd_")
					.append(String.format("%d.3gp", System.currentTimeMillis()));
			File fDest = new File(bld.toString());
			if (!fDest.getParentFile().exists())
				fDest.getParentFile().mkdirs();
			_parent.setPhotoPath(fDest.getAbsolutePath());
			Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			_parent.startActivityForResult(intent, Utils.ACTIVITY_VIDEO_CAMERA);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}

	/**
	 * Starts the signature activity; its result comes back to the parent under the sign request
	 * code.
	 */
	private void loadSignIntent() {
		Intent intent = new Intent(_parent, XoneSign.class);
		intent.setAction(Intent.ACTION_MAIN);
		_parent.startActivityForResult(intent, Utils.ACTIVITY_SIGN);
	}

	/**
	 * Same path scheme as loadVideoIntent with a ".jpg" name, but here the file's URI is passed as
	 * the capture output, so the camera writes the picture straight to that path.
	 */
	private void loadPhotoIntent() {
		try {
			StringBuilder bld = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append("/xone/tmpfolder/ph_")
					.append(String.format("%d.jpg", System.currentTimeMillis()));
			File fDest = new File(bld.toString());
			if (!fDest.getParentFile().exists())
				fDest.getParentFile().mkdirs();
			_parent.setPhotoPath(fDest.getAbsolutePath());
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			Uri uri = Uri.fromFile(fDest);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			_parent.startActivityForResult(intent, Utils.ACTIVITY_PHOTO_CAMERA);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}

	/**
	 * Starts the file browser activity by class name in this package. The semicolon-separated
	 * extension filter and the picture-only flag are passed as extras, and the chosen file returns
	 * to the parent under the pick-file request code.
	 */
	private void loadAttachmentIntent(String sExtensions, boolean pictureOnly) {
		try {
			Intent intent = new Intent();
			intent.setClassName(_parent.getPackageName(), "com.pelvera.android.browser.XoneFileBrowser");
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra("extensions", sExtensions);
			intent.putExtra("pictureonly", pictureOnly);
			_parent.startActivityForResult(intent, Utils.ACTIVITY_PICK_FILE);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}

	/**
	 * Builds a video item. A placeholder image becomes the play button when the video exists
	 * online or as a local file. The shutter button records a new video, and the clear button
	 * empties the field; both appear only when editing is allowed and "readonly" (default true) is
	 * false.
	 */
	private View setVideoItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit, int parentWidth,
			int parentHeight) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true);

			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			v = getItemLayout2(context, parent, R.layout.editvideotemplate, sProp);

			TextView label = (TextView) v.findViewById(R.id.editphototext);
			if (nLabelWidth == 0)
				label.setVisibility(View.GONE);
			else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			xoneApp app = (xoneApp) ((Activity) context).getApplication();
			final ImageButton img = (ImageButton) v.findViewById(R.id.editvideoimg);

			String sVideoPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));

			// Cleared first so a refresh that finds the video missing leaves no click handler from
			// an earlier build.
			img.setOnClickListener(null);

			String sBGImg = objItem.FieldPropertyValue(sProp, "imgbk");

			Drawable dr;
			// An empty path or a missing local file shows the "no video" picture, which is not
			// clickable.
			if (TextUtils.isEmpty(sVideoPath)) {
				dr = context.getResources().getDrawable(R.drawable.no_video);
			} else {
				// Si no se puede acceder, se coloca la imagen no_video
				if (FrameworkUtils.checkisOnlineResource(sVideoPath) != null) {
					// The placeholder is the "imgbk" image resolved like other item paths, with
					// the built-in play picture as the fallback.
					dr = app.loadExternalResFile(context, FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, sBGImg), R.drawable.play_video);
					img.setOnClickListener(this);
				} else {
					File f = new File(sVideoPath);
					if (!f.exists() || !f.isFile()) {
						dr = context.getResources().getDrawable(R.drawable.no_video);
					} else {
						dr = app.loadExternalResFile(context, FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, sBGImg), R.drawable.play_video);
						img.setOnClickListener(this);
					}
				}
			}
			img.setTag(sProp);
			int i = (parentWidth / 2);
			img.setImageDrawable(dr);
			ViewGroup.LayoutParams ly = img.getLayoutParams();
			ly.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			ly.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			img.setLayoutParams(ly);
			this.setGestureEvent(img);
			ImageButton bt = (ImageButton) v.findViewById(R.id.editphotoshut);

			if (bt != null) {
				// The tag check makes the signature background apply only before the button is
				// first tagged; the type "VD" gets the video camera background.
				if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly && bt.getTag() == null) {
					bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.signbutton));
				} else if (StringUtils.StringsAreEqual(sType, "VD"))
					bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.videocamera));
				bt.setTag(sProp);
				bt.setOnClickListener(this);
				bt.setVisibility(!bDisableEdit && !bReadOnly ? View.VISIBLE : View.GONE);
			}

			bt = (ImageButton) v.findViewById(R.id.editphotoclear);

			if (bt != null) {
				bt.setTag(sProp);
				bt.setOnClickListener(this);
				// The clear button is drawn through a fading animation resource.
				bt.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_60));
				bt.setVisibility(!bDisableEdit && !bReadOnly ? View.VISIBLE : View.GONE);
			}

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(_handler, -1, "Video Error", ex.getMessage());
		}
		return v;
	}

	/**
	 * Builds a photo or signature item. The picture box comes from the "width"/"height" settings
	 * against the parent size; when unset it is the full width and half the height, so a 1080×1800
	 * parent gives 1080×900. The picture is either decoded from base64 stored in the field
	 * ("embed") or loaded from the path setting. It is scaled to fit the box and centred, and
	 * shutter, clear and attach buttons are wired to onClick.
	 */
	private View setPhotoItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit, int parentWidth, int parentHeight) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true);

			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			v = getItemLayout2(context, parent, R.layout.editphototemplate, sProp);

			TextView label = (TextView) v.findViewById(R.id.editphototext);

			if (nLabelWidth == 0)
				label.setVisibility(View.GONE);
			else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			xoneApp app = (xoneApp) ((Activity) context).getApplication();
			ImageView img = (ImageView) v.findViewById(R.id.editphotoimg);

			int nWidth = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "width"), parentWidth);
			int nHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), parentHeight);
			if (nWidth < 0)
				nWidth = parentWidth;
			if (nHeight < 0)
				nHeight = (int) (parentHeight * 0.5f);

			Drawable dr = null;
			try {
				// The "embed" setting is read from the object given to createView, while the
				// picture data comes from the object passed in.
				if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "embed"), false)) {
					String value = objItem.GetRawStringField(sProp);
					if (!TextUtils.isEmpty(value)) {
						// The field holds the image bytes as base64; PicturesUtils scales them to
						// the box.
						ByteArrayInputStream is = new ByteArrayInputStream(Base64.decode(value));
						dr = new BitmapDrawable(PicturesUtils.getPicture(is, nWidth, nHeight));
					} else {
						// An empty embedded value shows the "no picture" image only on read-only
						// items; editable ones show nothing until a picture is taken.
						if (bReadOnly) {
							dr = (BitmapDrawable) context.getResources().getDrawable(R.drawable.no_picture);
						}
					}
				} else {
					String sImgPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));
					// Solo se fija el ancho
					dr = app.loadExternalFixedDrawableFile(context, sImgPath, bReadOnly ? R.drawable.no_picture : 0, nWidth, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			int width = nWidth;
			int height = nHeight;

			// With width equal to nWidth this starts equal to the box height; it is replaced below
			// when the drawable is a bitmap.
			int fheight = (height * nWidth) / width;

			if (dr != null) {
				img.setImageDrawable(dr);

				// Bitmaps narrower than the box are fitted to its height, others to its width. For
				// example, with a 1080×900 box, a 600×800 bitmap becomes 675×900, and a 2000×1000
				// bitmap becomes 1080×540. A zero bitmap size falls back to the box size, which
				// keeps the divisions away from zero.
				if (dr instanceof BitmapDrawable) {
					width = ((BitmapDrawable) dr).getBitmap().getWidth();
					if (width == 0)
						width = nWidth;
					height = ((BitmapDrawable) dr).getBitmap().getHeight();
					if (height == 0)
						height = nHeight;
					// Si la imagen es mas estrecha que el area se ajusta al alto, de otra forma se ajusta al ancho
					if (width < nWidth) {
						fheight = nHeight;
						width = (width * fheight) / height;
					} else {
						fheight = (height * nWidth) / width;
						width = nWidth;
					}
				}
				// The picture is centred inside the item's RelativeLayout.
				RelativeLayout.LayoutParams ly = new RelativeLayout.LayoutParams(width, fheight);
				ly.addRule(RelativeLayout.CENTER_IN_PARENT);
				img.setLayoutParams(ly);
				img.setVisibility(View.VISIBLE);
			} else {
				img.setVisibility(View.GONE);
			}

			// The whole item takes the box size, whatever the picture's size.
			ViewGroup.LayoutParams lyFrame = new FrameLayout.LayoutParams(nWidth, nHeight);
			v.setLayoutParams(lyFrame);

			ImageButton bt = (ImageButton) v.findViewById(R.id.editphotoshut);

			if (bt != null) {
				// For editable "IMG" items the shutter button opens the signature pad, and for
				// "VD" items it opens the video camera; onClick makes the same choice.
				if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly && bt.getTag() == null) {
					bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.signbutton));
				} else if (StringUtils.StringsAreEqual(sType, "VD"))
					bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.videocamera));
				bt.setTag(sProp);
				bt.setOnClickListener(this);
				bt.setVisibility(bDisableEdit ? View.GONE : View.VISIBLE);
			}

			bt = (ImageButton) v.findViewById(R.id.editphotoclear);

			if (bt != null) {
				bt.setTag(sProp);
				bt.setOnClickListener(this);
				bt.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_60));
				bt.setVisibility(bDisableEdit ? View.GONE : View.VISIBLE);
			}

			bt = (ImageButton) v.findViewById(R.id.editphotoatt);

			if (bt != null) {
				bt.setTag(sProp);
				bt.setOnClickListener(this);
				bt.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_60));
				// Picking a file from storage is offered only when "attach-allowed" is true and
				// editing is allowed.
				final boolean bIsAttachAllowed = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "attach-allowed"), false);
				bt.setVisibility(!bDisableEdit && bIsAttachAllowed ? View.VISIBLE : View.GONE);
			}

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Sizes a web frame. The width is resolved against the display width, defaulting to the
	 * display width minus 50. The height is resolved against the max height minus 5, defaulting to
	 * display width × 240 / width. For example, with a 1080 px display and no settings, the width
	 * is 1030 and the height is 1080 × 240 / 1030 = 251.
	 */
	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight) {
		try {
			int nMaxHeight = _maxHeight;

			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			int height;
			if (width < 0) {
				width = displaywidth - 50;
			}
			height = Utils.getDimensionFromString(sHeight, nMaxHeight - 5);
			if (height < 0) {
				height = (((displaywidth) * 240) / width);

			}
			// Se aplica el layout necesario para corregir el tamano
			ViewGroup.LayoutParams ly = frame.getLayoutParams();
			ly.width = width;
			ly.height = height;
			frame.setLayoutParams(ly);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runnable posted to the handler to set a progress bar's value, since WebChromeClient
	 * callbacks report progress outside the view update path used here.
	 */
	public class updateProgress implements Runnable {

		private final ProgressBar _pg;
		private int _progress;

		public updateProgress(ProgressBar pg, int progress) {
			_progress = progress;
			_pg = pg;
		}

		@Override
		public void run() {
			try {
				_pg.setProgress(_progress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a "WEB" item. On the first visible build, the form's single WebView is created and
	 * configured, put into the item's frame and sized by resizeLayout; later calls reuse it. Each
	 * call loads the field's value as an address. The layout is registered as embedded content, so
	 * the form does not steal its scroll gestures.
	 */
	private View setWebViewItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			// The last argument registers the item layout in _listContentsView when it is first
			// inflated.
			v = getItemLayout(context, objItem, parent, R.layout.editwebviewtemplate, sProp, true);
			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else {
				v.setVisibility(View.VISIBLE);
				final ProgressBar pg = (ProgressBar) v.findViewById(R.id.webviewprogress);
				final LinearLayout imgly = (LinearLayout) v.findViewById(R.id.editwebviewframe);
				imgly.setTag(sProp);

				try {
					String width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");
					String height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"), "50%");
					String sValue = objItem.GetRawStringField(sProp);
					Boolean loaded = false;

					// Assignment inside the test: loaded records whether this call created the
					// WebView.
					if (loaded = (_webView == null)) {
						_webView = new WebView(context);
						WebSettings wset = _webView.getSettings();

						wset.setBuiltInZoomControls(true);
						wset.setJavaScriptEnabled(true);
						wset.setJavaScriptCanOpenWindowsAutomatically(true);
						wset.setUseWideViewPort(true);
						wset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
						wset.setLoadWithOverviewMode(true);
						_webView.setInitialScale(1);
						wset.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

						_webView.setWebViewClient(new WebViewClient() {

							@Override
							public boolean shouldOverrideUrlLoading(final WebView view, String url) {
								// Links clicked inside the page open in the same view, and the
								// progress bar reappears for each new page.
								_handler.post(new Runnable() {
									@Override
									public void run() {
										pg.setVisibility(View.VISIBLE);
									}
								});

								view.loadUrl(url);
								return true;
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								super.onPageFinished(view, url);
								// After one fixed mobile address finishes loading, the view jumps
								// back to the first entry in its history.
								if (!TextUtils.isEmpty(url) && TextUtils.equals(url, "https://mobile.twitter.com/")) {
									// Moving by minus the current index lands on entry 0; for
									// example, at index 3 it moves back by three steps.
									view.goBackOrForward(-view.copyBackForwardList().getCurrentIndex());
								}
							}
						});
						_webView.setWebChromeClient(new WebChromeClient() {
							public void onProgressChanged(WebView view, int progress) {

								// At 100 % the bar shows full, hides 50 ms later, and the page
								// scrolls to its top; lower values just update the bar.
								if (progress == 100) {
									_handler.post(new updateProgress(pg, progress));
									_handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											pg.setVisibility(View.GONE);
										}

									}, 50);

									_webView.scrollTo(0, 0);
								} else
									_handler.post(new updateProgress(pg, progress));
							}
						});

						_webView.requestFocus(View.FOCUS_DOWN);
						// Requests focus on press and release when the view lacks it. Returning
						// false lets the WebView still handle the touch itself.
						_webView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_UP:
									if (!v.hasFocus()) {
										v.requestFocus();
									}
									break;
								}
								return false;
							}
						});
						resizeLayout(context, imgly, width, height);

						// The frame holds only the WebView.
						imgly.removeAllViews();
						LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						imgly.addView(_webView, ly);

					}
					// Runs on every build and refresh, so the page reloads from the field's
					// current value.
					_webView.loadUrl(Uri.parse(sValue).toString());
				} catch (Exception e1) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Loads a local picture into an ImageView. The box width defaults to the display width and the
	 * height to half the usable screen height. The drawable is loaded at that width, with a "no
	 * picture" fallback. With bfixedToImage, the view's minimum size is the bitmap's size;
	 * otherwise it is the box size. It returns false when nothing loads or the drawable is not a
	 * bitmap.
	 */
	private boolean loadImagePicture(Context context, xoneApp app, String sWidth, String sHeight, String sImgPath, String sProp, ImageView img, boolean bfixedToImage, boolean bDoAnimation) {
		try {
			final int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((EditView) context).getWindow());
			final int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			int width = Utils.getDimensionFromString(sWidth, displaywidth);

			if (width < 0)
				width = displaywidth;
			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if (height < 0)
				height = (int) (nMaxHeight * 0.5f);

			// The cast expects a BitmapDrawable; any other drawable type throws, which is caught,
			// and the method returns false.
			BitmapDrawable dr = (BitmapDrawable) app.loadExternalFixedDrawableFile(context, sImgPath, R.drawable.no_picture, width, 0);

			if (dr == null) {
				return false;
			}

			// New views fade in over 300 ms; a reused view changes its picture without animation.
			if (bDoAnimation) {
				AlphaAnimation anim = new AlphaAnimation(0, 1);
				anim.setDuration(300);
				img.setAnimation(anim);
			}
			img.setImageDrawable(dr);

			if (!bfixedToImage)
				img.setMinimumHeight(height);
			else
				img.setMinimumHeight(dr.getBitmap().getHeight());

			if (!bfixedToImage)
				img.setMinimumWidth(width);
			else
				img.setMinimumWidth(dr.getBitmap().getWidth());

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shows the picture for an image item. When the field's path resolves to an existing file, the
	 * first ImageView in the container is reused, or one is created, and the local loader fills
	 * it. In every other case (no object, missing file, failed load), an ImagenLoadThread is
	 * started to fill the container asynchronously from the "cache/media" folder.
	 */
	private void drawImagePicture(Context context, XoneDataObject objItem, String sProp, LinearLayout imgly, String _width, String _height) {
		if (objItem != null) {
			try {
				File file = new File(FrameworkUtils.getAbsolutePath(context, _app.getAppName(), _app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path")));
				if (file.exists() && file.isFile()) {
					Boolean loaded = false;
					// The container is empty only on the first build; that view gets the fade-in
					// animation.
					Boolean bIsNew = (imgly.getChildCount() == 0);
					ImageView img;
					if (bIsNew) {
						img = new ImageView(context);
						imgly.removeAllViews();
						imgly.addView(img, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					} else
						img = (ImageView) imgly.getChildAt(0);

					// Success ends here, so the background loader runs only when local loading
					// fails.
					if (loaded = loadImagePicture(context, _app, _width, _height, file.getAbsolutePath(), sProp, img, true, bIsNew)) {
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ImagenLoadThread thimagen = new ImagenLoadThread(context, _app, objItem, sProp, imgly, false, "cache/media");
		thimagen.execute(new Boolean[] { true });

	}

	/**
	 * Builds a read-only image item: a label (child 0) and an image container (child 1) tagged
	 * with the property name. With "slide-view" the container is clickable, and its tap opens the
	 * slide dialog in onClick; otherwise touches go to the gesture detector. Width and height
	 * default to "90%" and "50%".
	 */
	private View setImgItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit, int parentWidth, int parentHeight) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();
			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			v = getItemLayout(context, objItem, parent, R.layout.editimgtemplate, sProp);

			TextView label = (TextView) ((LinearLayout) v).getChildAt(0);

			if (nLabelWidth == 0)
				label.setVisibility(View.GONE);
			else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else {
				final String _width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");
				final String _height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"), "50%");
				v.setVisibility(View.VISIBLE);
				LinearLayout imgly = (LinearLayout) ((LinearLayout) v).getChildAt(1);
				imgly.setTag(sProp);
				drawImagePicture(context, objItem, sProp, imgly, _width, _height);
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "slide-view"), false)) {
					imgly.setClickable(true);
					imgly.setOnClickListener(this);
				} else
					this.setGestureEvent(imgly);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Verificar si hay imagenes para el boton, en caso de que no, se coloca el texto que se asigno
	 */
	private void createButtonStates(Context context, XoneDataObject objItem, String sProp, final ViewGroup.LayoutParams ly, Button bt, String sLabel) throws Exception {
		// The normal image comes from "img", falling back to "icon"; "img-sel" optionally names
		// the pressed image.
		String sImagen = objItem.FieldPropertyValue(sProp, "img");

		if (TextUtils.isEmpty(sImagen))
			sImagen = objItem.FieldPropertyValue(sProp, "icon");
		String sImagePress = objItem.FieldPropertyValue(sProp, "img-sel");

		xoneApp app = (xoneApp) ((Activity) context).getApplication();
		// The image path is localized and loaded at the button's layout width and height; a
		// missing file yields null, and the plain text label is kept.
		Drawable dr = app.loadExternalFixedDrawableFile(context, XoneFileManager.getLocaleFileName(context, Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), sImagen,
				false, 2), app.useTranslation()), 0, ly.width, ly.height);

		if (dr != null) {
			StateListDrawable drawables = new StateListDrawable();
			// The normal image is used whenever the button is not pressed.
			drawables.addState(new int[] { -android.R.attr.state_pressed }, dr);

			if (!TextUtils.isEmpty(sImagePress)) {
				Drawable drsel;
				drsel = app.loadExternalFixedDrawableFile(context, XoneFileManager.getLocaleFileName(context, Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(),
						sImagePress, false, 2), app.useTranslation()), 0, ly.width, ly.height);
				if (drsel != null) {
					drawables.addState(new int[] { android.R.attr.state_pressed }, drsel);
				}
			} else if (dr instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable) dr).getBitmap();
				BitmapDrawable drsel = new BitmapDrawable(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig()));
				Paint paint = new Paint();
				paint.setAlpha(60);
				Canvas canvas = new Canvas(drsel.getBitmap());
				canvas.drawColor(Color.GRAY);
				canvas.drawARGB(0, 255, 255, 255);
				canvas.drawBitmap(Bitmap.createScaledBitmap(bmp, bmp.getWidth() - Utils.convertFromDIPtoPixel(context, 8), bmp.getHeight() - Utils.convertFromDIPtoPixel(context, 8), true),
						Utils.convertFromDIPtoPixel(context, 4), Utils.convertFromDIPtoPixel(context, 4), paint);
				drsel.invalidateSelf();
				drawables.addState(new int[] { android.R.attr.state_pressed }, drsel);
			}

			// With images, the text is dropped so only the picture shows.
			bt.setBackgroundDrawable(drawables);
			bt.setText(null);
		} else
			bt.setText(sLabel);
	}

	/**
	 * Builds a button. The width is the "width" setting when it resolves to zero or more.
	 * Otherwise a "labelwidth" of zero or more gives that many characters times the width of "M"
	 * plus 2 px; for example, 10 characters with an 18 px "M" give 200 px. "width-to-text"
	 * overrides both with wrap-content. Image settings turn it into a picture button; otherwise it
	 * uses the stock background and the "forecolor" text colour, with black as the default.
	 */
	private View setButtonItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit, int parentWidth, int parentHeight) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();

			sLabel = objItem.PropertyTitle(sProp);

			// The default here is -1, unlike other builders, so a button gets a character-based
			// width only when "labelwidth" is set explicitly.
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), -1);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

			v = getItemLayout(context, objItem, parent, R.layout.editbuttontemplate, sProp);

			int nWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "width"), parentWidth);
			int nHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "height"), parentHeight);

			Button bt = (Button) ((LinearLayout) v).getChildAt(0);
			// CSS text styling is applied only when "apply-css" is true, so plain buttons keep the
			// stock look.
			if (StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "apply-css", ""), false)) {
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
				XoneCSS.applyFormatToLabel(bt, cssObj);
			}

			// These are the button's own params, changed in place; createButtonStates reads their
			// width and height before setLayoutParams reapplies them.
			ViewGroup.LayoutParams ly = bt.getLayoutParams();
			Rect charRect = Utils.getTextSize("M", Paint.Align.LEFT, bt.getTextSize(), bt.getTypeface());
			if (nWidth >= 0)
				ly.width = nWidth;
			else if (nLabelWidth >= 0) {
				ly.width = nLabelWidth * (charRect.width() + 2);
			}

			if (nHeight >= 0)
				ly.height = nHeight;
			if (StringUtils.ParseBoolValue(XoneCSS.getPropertyWithPrefix(objItem, sProp, "width-to-text", ""), false)) {
				ly.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			if (bDisableVisible) {
				if (bt.getVisibility() != View.GONE)
					bt.setVisibility(View.GONE);
			} else {
				if (bt.getVisibility() != View.VISIBLE)
					bt.setVisibility(View.VISIBLE);
			}

			String sImagen = objItem.FieldPropertyValue(sProp, "img");

			if (TextUtils.isEmpty(sImagen))
				sImagen = objItem.FieldPropertyValue(sProp, "icon");

			if (!TextUtils.isEmpty(sImagen)) {
				createButtonStates(context, objItem, sProp, ly, bt, sLabel);
			} else {
				bt.setClickable(true);
				bt.setBackgroundResource(R.drawable.buttontemplate);
				String sForeColor = objItem.FieldPropertyValue(sProp, "forecolor");
				// An unparsable colour falls back to black.
				int nForecolor = Color.BLACK;

				if (!TextUtils.isEmpty(sForeColor)) {
					try {
						nForecolor = Color.parseColor(sForeColor);
					} catch (Exception e) {
						nForecolor = Color.BLACK;
					}
				}
				bt.setTextColor(nForecolor);
				bt.setText(sLabel);
			}
			// 10 dip top and bottom padding; horizontal padding is removed.
			bt.setPadding(0, Utils.convertFromDIPtoPixel(context, 10), 0, Utils.convertFromDIPtoPixel(context, 10));

			bt.setEnabled(!bDisableEdit);
			bt.setTag(sProp);
			bt.setHorizontallyScrolling(true);
			bt.setHorizontalFadingEdgeEnabled(true);
			bt.setHorizontalScrollBarEnabled(false);
			bt.setOnClickListener(this);
			bt.setLayoutParams(ly);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds a read-only text label from the property title. A label width of 0 hides the text;
	 * visibility follows the "disablevisible" formula, and the edit flags are not used.
	 */
	private View setLabelItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			String sProp = prop.getPropName();

			sLabel = objItem.PropertyTitle(sProp);
			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));

			v = getItemLayout(context, objItem, parent, R.layout.editlabeltemplate, sProp);

			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
			TextView label = (TextView) ((LinearLayout) v).getChildAt(0);
			XoneCSS.applyFormatToLabel(label, cssObj);

			if (nLabelWidth == 0)
				label.setVisibility(View.GONE);
			else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return v;
	}

	/**
	 * Builds a date, date-time or time-only row. The stored value may be a Date, a
	 * GregorianCalendar or a String; strings are parsed with a pattern chosen by
	 * Utils.getCorrectFormatFromStringDate, and a parse failure leaves the date empty. Type "DT"
	 * fills both date and time, a type starting with "T" with the exact time mask shows only the
	 * time, and other types show only the date. The date and time buttons open pickers through
	 * onClick.
	 */
	private View setDateItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		View v = null;
		String sLabel = null;
		if (objItem == null || prop == null) {
			return v;
		}

		try {
			StringBuilder sDate, sTime = null;

			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			// HH#:#MM
			Boolean bOnlyTime = sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask"));

			sLabel = objItem.PropertyTitle(sProp);

			final Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			FormulaUtils parse = new FormulaUtils();
			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(), objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			sDate = sTime = null;
			// A null value leaves both texts empty.
			Object value = objItem.get(sProp);
			if (value == null)
				sDate = null;
			else {
				if (value instanceof Date) {
					if (bOnlyTime) {
						sDate = null;
						DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
						sTime = new StringBuilder(timeFormat.format((Date) value));
					} else if (sType.equals("DT")) {
						sDate = new StringBuilder(Utils.getDateFormatLocale(context, (Date) value));
						DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
						sTime = new StringBuilder(timeFormat.format((Date) value));
					} else
						sDate = new StringBuilder(Utils.getDateFormatLocale(context, (Date) value));

				} else if (value instanceof GregorianCalendar) {
					if (bOnlyTime) {
						sDate = null;
						sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format(((GregorianCalendar) value).getTime()));
					} else if (sType.equals("DT")) {
						sDate = new StringBuilder(Utils.getDateFormatLocale(context, (GregorianCalendar) value));
						sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format(((GregorianCalendar) value).getTime()));
					} else
						sDate = new StringBuilder(Utils.getDateFormatLocale(context, (Calendar) value));

				} else {
					// Any other value type fails this cast, and the exception makes the method
					// return null before the layout exists.
					String sTmp = (String) value;
					if (sTmp.length() > 0) {
						try {
							// A time-only string is shown as stored, without parsing.
							if (bOnlyTime) {
								sDate = null;
								sTime = new StringBuilder(sTmp);
							} else {
								SimpleDateFormat sdfSource = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sTmp));
								Date dt = sdfSource.parse(sTmp);
								if (sType.equals("DT")) {
									sDate = new StringBuilder(Utils.getDateFormatLocale(context, dt));
									sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format(dt));
								} else
									sDate = new StringBuilder(Utils.getDateFormatLocale(context, dt));
							}
						} catch (Exception e) {
							sDate = null;
						}
					}
				}
			}
			v = getItemLayout(context, objItem, parent, R.layout.editdatetemplate, sProp);

			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
			TextView label = (TextView) Utils.getViewFirstID(v, R.id.editdatelabel);

			// The original field size is saved, because the CSS object is adjusted for the date
			// part and the time part and then restored.
			int nTextFieldSize = cssObj.nTextFieldSize;

			if (sType.equals("DT") || sType.equals("TT")) {
				cssObj.nTextFieldSize = nTextFieldSize - 5 - 3; // Quitar el tamano del boton Y de una separacion
			}
			XoneCSS.applyFormatToLabel(label, cssObj);

			if (nLabelWidth == 0)
				label.setVisibility(View.GONE);
			else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}
			TextView txt = (TextView) Utils.getViewFirstID(v, R.id.editdatetext);
			XoneCSS.applyFormatToTextBox(context, txt, cssObj, !bDisableEdit, false);

			// An empty date clears the text box.
			if (sDate == null)
				txt.setText(null);
			else {
				txt.setText(sDate.toString());
			}
			txt.setTag(sProp);

			txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			// Time-only rows hide the date text and its button.
			if (bOnlyTime)
				txt.setVisibility(View.GONE);
			ImageView img = (ImageView) Utils.getViewFirstID(v, R.id.editdatebutton);

			img.setTag(sProp);
			if (!bDisableEdit) {
				img.setOnClickListener(this);
				img.setVisibility(View.VISIBLE);
			} else
				img.setVisibility(View.GONE);

			if (bOnlyTime)
				img.setVisibility(View.GONE);

			TextView txtTime = (TextView) Utils.getViewFirstID(v, R.id.edittimetext);
			ImageView imgTime = (ImageView) Utils.getViewFirstID(v, R.id.edittimebutton);

			txtTime.setTag(sProp);
			txtTime.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			imgTime.setTag(sProp);

			// The time box has no label and a field size of 5.
			cssObj.nLabelWidth = 0;
			cssObj.nTextFieldSize = 5;

			// Aplicar formato a la hora
			XoneCSS.applyFormatToTextBox(context, txtTime, cssObj, !bDisableEdit, false);

			// Types "DT" and "TT" and time-only rows show the time box with its button when
			// editable.
			if (sType.equals("DT") || sType.equals("TT") || bOnlyTime) {
				if (sTime == null)
					txtTime.setText(null);
				else
					txtTime.setText(sTime.toString());

				txt.setGravity(Gravity.LEFT);
				txtTime.setVisibility(View.VISIBLE);
				if (!bDisableEdit) {
					imgTime.setOnClickListener(this);
					imgTime.setVisibility(View.VISIBLE);
				} else
					imgTime.setVisibility(View.GONE);
			} else {
				txtTime.setText(null);
				txtTime.setVisibility(View.GONE);
				imgTime.setVisibility(View.GONE);
				// Date-only rows give the date box weight 0.75 on zero width, so it takes that
				// share of the row.
				txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.75f));
			}
			cssObj.nTextFieldSize = nTextFieldSize;
			if (bDisableVisible)
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Tags the layout "##ITEM##" plus the property name; the flag decides whether a newly inflated
	 * layout joins _listContentsView.
	 */
	private LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent, int id, String sProp, boolean addToContentView) {
		return getItemLayout(context, objItem, parent, id, sProp, "##ITEM##" + sProp, addToContentView);
	}

	private LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent, int id, String sProp) {
		return getItemLayout(context, objItem, parent, id, sProp, "##ITEM##" + sProp, false);
	}

	/**
	 * Pads a view from the field's "lmargin", "tmargin", "rmargin" and "bmargin" settings in units
	 * of 10 dip; for example, lmargin 0.5 at density 2 gives 10 px. Any failure sets 1 px on all
	 * sides.
	 */
	private void applyPaddingToview(Context context, View v, XoneDataObject objItem, String sProp) {
		try {
			Double lMargin, rMargin, tMargin, bMargin;

			lMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "lmargin"), 0.0);
			rMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "rmargin"), 0.0);
			tMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "tmargin"), 0.0);
			bMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "bmargin"), 0.0);

			v.setPadding((int) (Utils.convertFromDIPtoPixel(context, 10) * lMargin), (int) (Utils.convertFromDIPtoPixel(context, 10) * tMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * rMargin), (int) (Utils.convertFromDIPtoPixel(context, 10) * bMargin));
		} catch (Exception e) {
			v.setPadding(1, 1, 1, 1);
		}
	}

	/**
	 * Attaches the shared gesture listener; without a detector, the view keeps whatever touch
	 * listener it had.
	 */
	private void setGestureEvent(View v) {
		if (_gestureListener != null)
			v.setOnTouchListener(_gestureListener);
	}

	/**
	 * Looks for the item layout by tag within parent (the item's wrapper), inflating it when
	 * missing. _isNewView records which case happened. Padding is reapplied on every call, so
	 * refreshes pick up changed margin settings.
	 */
	private LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent, int id, String sProp, String sTag, boolean addToContentList) {
		LinearLayout v = (LinearLayout) parent.findViewWithTag(sTag);
		if (v == null) {
			// Inflated without a parent; the caller attaches it to the wrapper.
			v = (LinearLayout) ViewGroup.inflate(context, id, null);
			v.setTag(sTag);
			if (addToContentList) {
				if (_listContentsView == null)
					_listContentsView = new ArrayList<View>();
				_listContentsView.add(v);
			}
			this.setGestureEvent(v);
			_isNewView = true;
		} else
			_isNewView = false;
		applyPaddingToview(context, v, objItem, sProp);
		return v;
	}

	/**
	 * Finds or creates a frame's vertical layout by tag. bAllParentTree searches the whole tree
	 * through Utils.getViewFirstTag instead of findViewWithTag. Padding comes from the frame's
	 * "lpadding" etc. settings in units of 10 dip, and any failure sets 1 px.
	 */
	private LinearLayout getFrameLayout(Context context, XoneDataObject objItem, ViewGroup parent, int id, String sFrame, String sTag, boolean bAllParentTree) {
		LinearLayout v;
		if (bAllParentTree)
			v = (LinearLayout) Utils.getViewFirstTag(parent, sTag);
		else
			v = (LinearLayout) parent.findViewWithTag(sTag);
		if (v == null) {
			v = new LinearLayout(context);
			v.setOrientation(LinearLayout.VERTICAL);
			v.setTag(sTag);
		}
		try {
			Double lMargin, rMargin, tMargin, bMargin;

			lMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "lpadding"), 0.0);
			rMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "rpadding"), 0.0);
			tMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "tpadding"), 0.0);
			bMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "bpadding"), 0.0);

			v.setPadding((int) (Utils.convertFromDIPtoPixel(context, 10) * lMargin), (int) (Utils.convertFromDIPtoPixel(context, 10) * tMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * rMargin), (int) (Utils.convertFromDIPtoPixel(context, 10) * bMargin));
		} catch (Exception e) {
			v.setPadding(1, 1, 1, 1);
		}
		return v;
	}

	/**
	 * RelativeLayout variant used by video and photo items, with the same tag scheme and
	 * _isNewView tracking, but without padding or content-list registration.
	 */
	private RelativeLayout getItemLayout2(Context context, ViewGroup parent, int id, String sProp) {
		StringBuilder sTag = new StringBuilder("##ITEM##");
		sTag.append(sProp);
		RelativeLayout v = (RelativeLayout) parent.findViewWithTag(sTag.toString());
		if (v == null) {
			v = (RelativeLayout) ViewGroup.inflate(context, id, null);
			v.setTag(sTag.toString());
			this.setGestureEvent(v);
			_isNewView = true;
		} else
			_isNewView = false;
		return v;
	}

	/**
	 * Builds or updates the widget for one property inside a FrameLayout wrapper tagged
	 * "##FRAME##" plus its name, reusing the wrapper when it is already in parent. The builder is
	 * chosen by type. On a new wrapper, the built view is added with its own params, or
	 * wrap-content. The wrapper copies the view's visibility, and the wrapper is returned even
	 * when no builder matched. The result is null when there is no object or property, or when an
	 * exception occurs.
	 */
	private View setPropItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		if (objItem == null || prop == null) {
			return null;
		}
		FrameLayout ly;
		try {
			Boolean bNew = false;
			StringBuilder sTag = new StringBuilder("##FRAME##");
			sTag.append(prop.getPropName());
			ly = (FrameLayout) parent.findViewWithTag(sTag.toString());

			String sProp = prop.getPropName();
			String sType = objItem.FieldPropertyValue(sProp, "type");
			// Assignment inside the test: bNew records whether this call created the wrapper,
			// which decides below whether the built view must be added to it.
			if (bNew = (ly == null)) {
				ly = new FrameLayout(context);
				// Content items get no wrapper padding; other items get 1 dip on the sides, and
				// top and bottom follow the start/end flags.
				if (sType.equals("Z")) {
					ly.setPadding(Utils.convertFromDIPtoPixel(context, 0), bStart ? Utils.convertFromDIPtoPixel(context, 0) : 0, Utils.convertFromDIPtoPixel(context, 0),
							bEnd ? Utils.convertFromDIPtoPixel(context, 0) : 0);
				} else {
					ly.setPadding(Utils.convertFromDIPtoPixel(context, 1), bStart ? Utils.convertFromDIPtoPixel(context, 1) : 0, Utils.convertFromDIPtoPixel(context, 1),
							bEnd ? Utils.convertFromDIPtoPixel(context, 1) : 0);
				}
				ly.setTag(sTag.toString());

			}

			// Size reference for image, photo, video and button builders: the screen, or the frame
			// holding the property.
			Point parentSize = getParentSize(context, objItem, sProp);
			String sLinkedTo = objItem.FieldPropertyValue(sProp, "linkedto");
			String sLinkedField = objItem.FieldPropertyValue(sProp, "linkedfield");
			// A type starting with "T" whose mask is exactly the time mask counts as time-only and
			// is routed to the date builder.
			Boolean bOnlyTime = sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask"));

			// An empty type is treated as plain text.
			if (StringUtils.IsEmptyString(sType))
				sType = "T";
			View v = null;

			// Order matters. Content, image and web types come first; a filled
			// "linkedto"/"linkedfield" pair then overrides the B/N/D/T types; "NC" is tested
			// before other "N" types, and "TL"/"AT" before other "T" types. For example, a "TL"
			// type with the time mask reaches the date builder through the time-only test.
			if (sType.equals("Z")) {

				final String sViewMode = objItem.FieldPropertyValue(sProp, "viewmode");
				if (StringUtils.StringsAreEqual("picturemap", sViewMode)) {
					v = setPictureMapItem(context, ly, objItem, prop, bStart, bEnd, bLast, bDisableEdit);
				} else if (StringUtils.StringsAreEqual("mapview", sViewMode)) {
					v = setMapViewItem(context, ly, objItem, prop, bStart, bEnd, bLast, bDisableEdit);
				} else if (StringUtils.StringsAreEqual("slideview", sViewMode)) {
					v = setSlideContentItem(context, ly, objItem, prop, bStart, bEnd, bLast, bDisableEdit);
				} else if (StringUtils.StringsAreEqual("expanview", sViewMode)) {
					v = setExpandableContentItem(context, ly, objItem, prop, bStart, bEnd, bLast, bDisableEdit);
				} else {
					v = setContentItem(context, ly, objItem, prop, bStart, bEnd, bLast, bDisableEdit);
				}
			} else if (sType.equals("IMG")) {
				// Read-only image items (the default) only display; editable ones get the photo
				// builder with its capture buttons.
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true))
					v = setImgItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit, parentSize.x, parentSize.y);
				else
					v = setPhotoItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit, parentSize.x, parentSize.y);
			} else if (sType.equals("WEB")) {
				v = setWebViewItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (!StringUtils.IsEmptyString(sLinkedTo) && !StringUtils.IsEmptyString(sLinkedField)) {
				// Linked fields show inline when "showinline" is set or the app runs in
				// compatibility mode, and as a lookup row otherwise.
				if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "showinline"), false) || _app.getCompatibilityMode())
					v = setEditInlineItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
				else
					v = setMapCollItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.startsWith("B")) {
				v = setButtonItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit, parentSize.x, parentSize.y);
			} else if (sType.equals("VD")) {
				v = setVideoItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit, parentSize.x, parentSize.y);
			} else if (sType.equals("PH")) {
				v = setPhotoItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit, parentSize.x, parentSize.y);
			} else if (sType.equals("NC")) {
				v = setCheckBoxItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.startsWith("N")) {
				v = setEditItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.startsWith("D") || bOnlyTime) {
				v = setDateItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.equals("TL")) {
				v = setLabelItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.equals("AT")) {
				v = setAttachItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.startsWith("T")) {
				v = setEditItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			} else if (sType.startsWith("X")) {
				v = setEditItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
			}
			if (v != null) {
				// The view is added only to a new wrapper; an existing wrapper already holds it,
				// and the builder found it there by tag.
				if (bNew) {
					ViewGroup.LayoutParams vly = v.getLayoutParams();
					if (vly == null)
						ly.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

					else
						ly.addView(v, vly);
				}
				// The wrapper hides with its content, so a hidden item leaves no padding behind.
				ly.setVisibility(v.getVisibility());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return ly;
	}

	// Llamar a Activity Dialer
	private String createTelUrl(String number) {
		// Null for an empty number; otherwise the number with a "tel:" prefix.
		return TextUtils.isEmpty(number) ? null : "tel:" + number;
	}

	private void createPhoneCall(Context context, String number) {
		// ACTION_CALL dials directly rather than opening the dialer, and runs as a new task.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(createTelUrl(number)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_parent.startActivity(intent);
	}

	/**
	 * Builds the lookup filter for the typed text. The text counts only when non-empty and
	 * different from the stored value. With a configured filter, "##VAL##" is replaced by that
	 * text, or by nothing when it does not count. Without one, a LIKE clause on the linked field
	 * is built when the text counts, and null is returned otherwise. For example, with stored
	 * "Madrid", typing "Mad" on field NAME gives "NAME like '%Mad%'".
	 */
	private String applyFilterValues(String sFilter, String sProp, String sMapTxtVal, String sLinkedField) {
		try {
			String rslt = null;
			if (!TextUtils.isEmpty(sFilter)) {
				if (!TextUtils.equals(_objItem.GetRawStringField(sProp), sMapTxtVal) && !TextUtils.isEmpty(sMapTxtVal)) {
					rslt = sFilter.replace("##VAL##", sMapTxtVal.replace("'", "''"));
				} else {
					rslt = sFilter.replace("##VAL##", "");
				}
			} else {
				// added filter
				if (!TextUtils.equals(_objItem.GetRawStringField(sProp), sMapTxtVal) && !TextUtils.isEmpty(sMapTxtVal)) {
					StringBuilder bld = new StringBuilder(sLinkedField);
					// Quotes in the typed text are escaped so they stay inside the literal
					bld.append(" like '%").append(sMapTxtVal.replace("'", "''")).append("%'");
					rslt = bld.toString();
				}
			}
			return rslt;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Moves the marquee selection to the label with the given id, found from v through
	 * Utils.getViewFirstID. Only a visible single-line label is selected, and the previous one is
	 * always deselected first.
	 */
	private void setSelectedLabelForMarquee(View v, int id) {
		if (_lastLabelSelected != null)
			_lastLabelSelected.setSelected(false);
		View label = Utils.getViewFirstID(v, id);
		if (label != null && label instanceof TextView) {
			_lastLabelSelected = (TextView) label;
			if (_lastLabelSelected.getVisibility() != View.GONE) {
				if (_lastLabelSelected.getLineCount() == 1)
					_lastLabelSelected.setSelected(true);
			}
		}
	}

	/**
	 * Dispatches clicks by view id. Most cases first call updateLastFocusView and stop when it
	 * returns false. They then record the property, view and scroll position on the parent before
	 * opening a dialog or activity, so its result is written to the right field. Any exception is
	 * reported through ErrorsJobs.
	 */
	@Override
	public void onClick(View v) {
		try {
			View vtxt = null;
			String sProp = null;

			switch (v.getId()) {
			case R.id.editatttext:
				if (!_parent.updateLastFocusView())
					return;
				// Utils.getViewFirstID locates the attachment text box from the clicked view.
				vtxt = Utils.getViewFirstID(v, R.id.editatttext);
				if (vtxt != null) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);
					if (!TextUtils.isEmpty(sProp))
						viewAttachIntent(sProp);
					setSelectedLabelForMarquee(vtxt, R.id.editattlabel);
				}
				break;
			case R.id.editattviewbutton:
				if (!_parent.updateLastFocusView())
					return;
				vtxt = Utils.getViewFirstID(v, R.id.editatttext);
				if (vtxt != null) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);
					if (!TextUtils.isEmpty(sProp))
						loadAttachmentIntent("*.*", false);
					setSelectedLabelForMarquee(vtxt, R.id.editattlabel);
				}
				break;
			case R.id.editattcancel:
				if (!_parent.updateLastFocusView())
					return;
				vtxt = Utils.getViewFirstID(v, R.id.editatttext);
				if (vtxt != null) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);

					if (!TextUtils.isEmpty(sProp)) {
						// A one-element array holding null clears the field; the text and the
						// cancel button are then cleared and hidden here.
						_parent.UpdateDataObjecValue(_objItem, sProp, new Object[1]);
						((TextView) vtxt).setText(null);
						ImageView imgcancel = (ImageView) Utils.getViewFirstID(vtxt, R.id.editattcancel);
						if (imgcancel != null)
							imgcancel.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.editviewbutton:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				if (!StringUtils.IsEmptyString(sProp)) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(v);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					String sMethod = _objItem.FieldPropertyValue(sProp, "method");
					if (!StringUtils.IsEmptyString(sMethod)) {
						sMethod = sMethod.trim();
						// The "method" setting is matched by case-insensitive prefix:
						// "startnavigator" opens the map, and "executenode(...)" or
						// "fireevent(...)" run the named node on a new thread after marking the
						// result dirty.
						if (sMethod.toLowerCase().startsWith("startnavigator")) {
							_parent.createMapView(_objItem, sProp);
						} else if (sMethod.toLowerCase().startsWith("executenode")) {
							_parent.setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
							int n = sMethod.indexOf("(");
							int n1 = sMethod.indexOf(")");
							// The opening parenthesis must come after the 11-character keyword.
							// For example, "executenode(save)" gives n = 11 and n1 = 16, so the
							// node name is "save".
							if (n > 10 && n < n1) {
								_NodeName = sMethod.substring(n + 1, n1);
								if (!StringUtils.IsEmptyString(_NodeName))
									new Thread(new EditViewExecuteNode(_app, _parent, _objItem, _handler, _NodeName)).start();
							}
						} else if (sMethod.toLowerCase().startsWith("fireevent")) {
							_parent.setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
							int n = sMethod.indexOf("(");
							int n1 = sMethod.indexOf(")");
							// Same parsing as above; the extra true argument marks the run as an
							// event.
							if (n > "fireevent".length() && n < n1) {
								_NodeName = sMethod.substring(n + 1, n1);
								if (!StringUtils.IsEmptyString(_NodeName))
									new Thread(new EditViewExecuteNode(_app, _parent, _objItem, _handler, _NodeName, true)).start();
							}
						}
					}
				}
				break;
			case R.id.editcombobutton:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editcombotext);
				if (txt != null) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(txt);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					// The inline editor dialog reads the selected property and view recorded just
					// above.
					_parent.showDialog(Utils.EDITINLINE_DIALOG_ID);
					setSelectedLabelForMarquee(txt, R.id.editcombolabel);
				}
				break;
			case R.id.editextrabt:
			case R.id.editcombotel:
			case R.id.editmapcoltel:
				if (!_parent.updateLastFocusView())
					return;
				String tag = (String) v.getTag();
				// Each phone button maps to its own text box id, and the number is read from that
				// box.
				if (v.getId() == R.id.editextrabt)
					vtxt = Utils.getViewFirstID(v, R.id.edittext);
				else if (v.getId() == R.id.editmapcoltel)
					vtxt = Utils.getViewFirstID(v, R.id.editmapcolltext);
				else if (v.getId() == R.id.editcombotel)
					vtxt = Utils.getViewFirstID(v, R.id.editcombotext);

				String sPhoneNumber = Utils.getValueFromView(vtxt);
				if (!TextUtils.isEmpty(sPhoneNumber))
					createPhoneCall(_parent, sPhoneNumber);
				break;
			case R.id.editdatebutton:
				if (!_parent.updateLastFocusView())
					return;
				vtxt = Utils.getViewFirstID(v, R.id.editdatetext);
				sProp = (String) vtxt.getTag();
				if (!StringUtils.IsEmptyString(sProp)) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					// Date and time pickers find the target field through the selection stored on
					// the parent.
					_parent.showDialog(Utils.DATE_DIALOG_ID);
					setSelectedLabelForMarquee(vtxt, R.id.editdatelabel);
				}
				break;
			case R.id.edittimebutton:
				if (!_parent.updateLastFocusView())
					return;
				vtxt = Utils.getViewFirstID(v, R.id.edittimetext);
				sProp = (String) vtxt.getTag();
				if (!StringUtils.IsEmptyString(sProp)) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(vtxt);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					_parent.showDialog(Utils.TIME_DIALOG_ID);
					setSelectedLabelForMarquee(vtxt, R.id.editdatelabel);
				}
				break;
			case R.id.editimgframe:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				if (!StringUtils.IsEmptyString(sProp)) {
					// Only slide-view images open the slide dialog; other image taps do nothing
					// here.
					if (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "slide-view"), false)) {
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(v);
						_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
						_parent.showDialog(Utils.SLIDEVIEW_DIALOG_ID);
					}
				}
				break;
			case R.id.editmapcollbutton:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
				if (txt != null) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(txt);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
					String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
					if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
						// The lookup collection and field come from the linked property's "mapcol"
						// and "mapfld" settings; both must be filled.
						String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
						String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
						// The third argument false is passed to both filter reads, which are then
						// prepared or substituted below.
						String sFilter = _objItem.FieldPropertyValue(sLinkedTo, "filter", false);
						if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {
							XoneDataCollection mapcol = _app.appData().GetCollection(sMapCol);
							// A missing collection is reported in a message box instead of opening
							// the list.
							if (mapcol == null) {
								_app.ShowMessageBox(-1, "Error", "La colección " + sMapCol + " no existe.", "##DEFAULT##", "##DEFAULT##", 1);
							} else {
								String sLinkFilter = _objItem.FieldPropertyValue(sLinkedTo, "linkfilter", false);
								if (!StringUtils.IsEmptyString(sFilter))
									sFilter = _objItem.PrepareSqlString(sFilter);
								String sMask = mapcol.CollPropertyValue("nomenmask");
								Intent intent = new Intent(_parent, com.pelvera.android.framework.MapCollListExtended.class);
								intent.setAction(Intent.ACTION_MAIN);
								intent.putExtra("collname", sMapCol);
								if (!TextUtils.isEmpty(sMask)) {
									try {
										// A non-numeric "nomenmask" is ignored and no mask is
										// passed.
										intent.putExtra("mask", Integer.valueOf(sMask));
									} catch (Exception e) {
									}
								}

								// The typed text narrows both filters through applyFilterValues,
								// and the results are prepared against the object before being
								// passed to the picker.
								String sMapTxtVal = Utils.getValueFromView(txt);
								sFilter = applyFilterValues(sFilter, sProp, sMapTxtVal, sLinkedField);
								sLinkFilter = applyFilterValues(sLinkFilter, sProp, sMapTxtVal, sLinkedField);

								if (!TextUtils.isEmpty(sFilter))
									intent.putExtra("filter", _objItem.PrepareSqlString(sFilter));
								if (!TextUtils.isEmpty(sLinkFilter))
									intent.putExtra("linkfilter", _objItem.PrepareSqlString(sLinkFilter));
								intent.putExtra("mapfld", sMapFld);
								// The picked record comes back to the parent under the lookup
								// request code.
								_parent.startActivityForResult(intent, Utils.ACTIVITY_MAPCOLL);
								setSelectedLabelForMarquee(vtxt, R.id.editmapcolllabel);
							}
						}
					}
				}
				break;
			case R.id.editmapcolldelete:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
				if (txt != null) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(txt);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
					String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
					if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
						String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
						String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
						if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {
							String sType = _objItem.FieldPropertyValue(sLinkedTo, "type");
							if (TextUtils.isEmpty(sType))
								sType = "T";
							// Clearing writes 0 to numeric linked fields and an empty string
							// otherwise; a missing type counts as text.
							if (sType.startsWith("N"))
								_parent.UpdateDataObjecValue(_objItem, sLinkedTo, new Object[] { 0 }, true);
							else
								_parent.UpdateDataObjecValue(_objItem, sLinkedTo, new String[] { "" }, true);
						}
					}
				}
				break;
			case R.id.editmapcollundo:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
				if (txt != null) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(txt);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
					String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
					if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
						String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
						String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
						if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {
							Object oOldValue;
							// Undo restores the original value when one was kept, and otherwise
							// rewrites the current one.
							if (_objItem.getOldItem(sLinkedTo) != null)
								oOldValue = _objItem.getOldItem(sLinkedTo);
							else
								oOldValue = _objItem.get(sLinkedTo);
							_parent.UpdateDataObjecValue(_objItem, sLinkedTo, new Object[] { oOldValue }, true);
						}
					}
				}
				break;
			case R.id.mapviewbt:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				if (!StringUtils.IsEmptyString(sProp)) {
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(v);
					_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
					_parent.createMapView(_objItem, sProp);
				}
				break;
			case R.id.editphotoshut:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				_parent.setPropSelected(sProp);
				_parent.setViewSelected(null);
				String sType = _objItem.FieldPropertyValue(sProp, "type");
				// Editable "IMG" items capture a signature, "VD" items record video, and
				// everything else takes a photo.
				Boolean bReadOnly = StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "readonly"), true);
				if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly)
					loadSignIntent();
				else if (StringUtils.StringsAreEqual(sType, "VD"))
					loadVideoIntent();
				else
					loadPhotoIntent();
				break;
			case R.id.editphotoclear:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				_parent.setPropSelected(sProp);
				_parent.setViewSelected(null);
				if (!TextUtils.isEmpty(sProp)) {
					// Clears the picture field and rebuilds the form so the placeholder appears.
					_parent.UpdateDataObjecValue(_objItem, sProp, new Object[1]);
					_parent.Refresh();
				}
				break;
			case R.id.editphotoatt:
				if (!_parent.updateLastFocusView())
					return;
				sProp = (String) v.getTag();
				_parent.setPropSelected(sProp);
				_parent.setViewSelected(null);
				if (!TextUtils.isEmpty(sProp)) {
					loadAttachmentIntent("*.jpg;*.png;*.bmp;*.gif", true);
				}
				break;
			case R.id.editslidebutton:
				// The slide button sits two levels below its slider.
				final XoneContentSlider slide = (XoneContentSlider) v.getParent().getParent();
				slide.changeView(this.getContext(), _parent.getResources().getDisplayMetrics().widthPixels);
				break;
			case R.id.editvideoimg:
				// sProp is still null here; playVideo reads the property from the view's tag.
				playVideo(v, sProp);
				break;
			case R.id.editdelete:
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				if (vtxt != null) {
					sProp = (String) vtxt.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						((EditText) vtxt).setText(null);
						// Delete clears only the text box; the data object is updated when the box
						// loses focus, through onFocusChange.
						ImageButton btUndo = (ImageButton) Utils.getViewFirstID(v, R.id.editundo);
						btUndo.setBackgroundResource(R.drawable.undo_icon);
						// The delete button hides itself and the undo button takes its place, so
						// the cleared value can be restored.
						v.setVisibility(View.GONE);
						btUndo.setVisibility(View.VISIBLE);
						btUndo.setClickable(true);
						vtxt.requestFocus();
						// Focus and the soft keyboard move to the emptied box so the user can type
						// a replacement at once.
						InputMethodManager mgr = (InputMethodManager) _parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(vtxt, InputMethodManager.SHOW_IMPLICIT);
					}
				}
				break;
			case R.id.editundo:
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				if (vtxt != null) {
					sProp = (String) vtxt.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						// The value to restore is the kept original when present, else the current
						// stored text; the cursor goes to its end.
						String sOldValue;
						if (_objItem.getOldItem(sProp) != null)
							sOldValue = String.valueOf(_objItem.getOldItem(sProp));
						else
							sOldValue = _objItem.GetRawStringField(sProp);
						if (sOldValue != null) {
							((EditText) vtxt).setText(sOldValue);
							((EditText) vtxt).setSelection(sOldValue.length());
						} else
							((EditText) vtxt).setText(null);
						// Unlike delete, undo writes the restored value to the object at once.
						_parent.UpdateDataObjecValue(_objItem, sProp, sOldValue);
						vtxt.requestFocus();
					}
				}
				break;
			}

		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
		}
	}

	/**
	 * Ignored while the parent is refreshing, so programmatic updates do not write back. For edit
	 * boxes, gaining focus records the selection and applies the focused style, and losing focus
	 * applies the normal style and writes the text to the object. Lookup boxes only switch styles,
	 * since their value is set through the picker.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// This guard stops focus changes caused by a rebuild from being taken as user edits.
		if (_parent.getisRefreshing())
			return;

		if (v.getId() == R.id.edittext) {
			String sProp = (String) v.getTag();
			XoneCSSTextBox cssObj = null;

			try {
				cssObj = new XoneCSSTextBox(_objItem, sProp, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (hasFocus) {
				_parent.setViewSelected(v);
				_parent.setPropSelected(sProp);
				_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
				TextView viewFirstID = (TextView) Utils.getViewFirstID(v, R.id.editlabel);

				XoneCSS.applyFormatToTextBox(_parent, (EditText) v, cssObj, true, true);

				setSelectedLabelForMarquee(v, R.id.editlabel);
			} else {
				TextView viewFirstID = (TextView) Utils.getViewFirstID(v, R.id.editlabel);
				String sValue = ((EditText) v).getText().toString();

				XoneCSS.applyFormatToTextBox(_parent, (EditText) v, cssObj, true, false);
				try {
					// The text is written as typed; write errors are reported through the parent's
					// handler.
					_parent.UpdateDataObjecValue(_objItem, sProp, sValue);
				} catch (Exception e) {
					ErrorsJobs.ErrorMessage(_parent.handler, "", e, _app.appData());
				}
			}
		} else if (v.getId() == R.id.editmapcolltext) {
			String sProp = (String) v.getTag();
			XoneCSSTextBox cssObj = null;

			try {
				cssObj = new XoneCSSTextBox(_objItem, sProp, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (hasFocus) {
				_parent.setViewSelected(v);
				_parent.setPropSelected(sProp);
				_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
				setSelectedLabelForMarquee(v, R.id.editmapcolllabel);
				XoneCSS.applyFormatToTextBox(_parent, (EditText) v, cssObj, true, true);
			} else {
				XoneCSS.applyFormatToTextBox(_parent, (EditText) v, cssObj, true, false);
			}
		}
	}

	/**
	 * Writes a checkbox change to the object as a boxed boolean. It is ignored while the parent
	 * refreshes or runs a script, so values set by the code do not loop back as edits.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (_parent.getisRefreshing() || _parent.getisExeScript())
			return;

		try {
			// The checkbox stays disabled during the update and the 50 ms pause that follows. The
			// finally block re-enables it on every path, including the early return when
			// updateLastFocusView refuses.
			v.setEnabled(false);
			if (!_parent.updateLastFocusView())
				return;
			String sProp = (String) v.getTag();
			_parent.setPropSelected(sProp);
			_parent.setViewSelected(v);
			_parent.setScrollSelected(this.getScrollX(), this.getScrollY());
			v.requestFocus();
			try {
				// The new state goes in as a one-element array holding the boolean.
				_parent.UpdateDataObjecValue(_objItem, sProp, new Object[] { isChecked });
				Thread.sleep(50);
				Thread.yield();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(_parent.handler, "", e, _app.appData());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	/**
	 * Opens the stored attachment with the system viewer. The file name is resolved through the
	 * app's files path, and the MIME type is looked up from its extension. The view intent is
	 * started from the app's main entry activity. Nothing happens when the field is empty or the
	 * file is missing; errors are shown through the handler.
	 */
	private void viewAttachIntent(String sProp) {
		try {
			if (!TextUtils.isEmpty(sProp)) {
				String sValue = _objItem.GetRawStringField(sProp);
				if (!TextUtils.isEmpty(sValue)) {
					File file = new File(_app.getFilesPath(sValue));
					if (file.exists()) {
						String sExtension = Utils.getFileExtension(file.getAbsolutePath());
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						String sMime = mime.getMimeTypeFromExtension(sExtension);
						Uri uri = Uri.fromFile(file);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(uri, sMime);
						_app.getMainEntry().startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}

	/**
	 * Source of the random ids given to embedded content views.
	 */
	private final Random myRandom = new Random();

	public EditView getEditViewParent() {
		return _parent;
	}

	/**
	 * On finger lift over an enabled edit or lookup box, the soft keyboard is toggled on a posted
	 * runnable, but only when "show-softinput" is true. It stays off by default, and on only when
	 * no object is bound. A lift on a disabled box returns false without reaching the gesture
	 * detector; every other event is passed to it when one exists.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final String sProp;
		switch (v.getId()) {
		case R.id.edittext:
		case R.id.editmapcolltext:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				sProp = (String) v.getTag();
				if (((TextView) v).isEnabled()) {
					boolean bShowInput = true;
					if (_objItem != null) {
						try {
							// The setting defaults to false, so the keyboard stays hidden unless
							// the field asks for it.
							bShowInput = StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "show-softinput"), false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (bShowInput) {
						// Posting defers the toggle until after the current touch has been
						// handled.
						_handler.post(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager) _parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}
				} else {
					return false;
				}
			}
		}
		if (_parentGesture != null)
			return _parentGesture.onTouchEvent(event);
		return false;
	}

	/**
	 * Null until a visible "WEB" item has been built.
	 */
	public WebView getWebView() {
		return _webView;
	}

	/**
	 * Returns the shared web view to the first page in its history, the address loaded from the
	 * field.
	 */
	public void gotoOriginalURL() {
		if (_webView != null) {
			_webView.goBackOrForward(-_webView.copyBackForwardList().getCurrentIndex());
		}
	}

	private void zoomAllView(int scale) {
	}
}
