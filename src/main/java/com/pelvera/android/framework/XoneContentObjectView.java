package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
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
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.customcontrol.XoneContentExpandable;
import com.pelvera.android.framework.customcontrol.XoneContentSlider;
import com.pelvera.android.framework.customcontrol.XonePicturePointer;
import com.pelvera.android.framework.customcontrol.XonePictureView;
import com.pelvera.android.framework.graphics.XoneVideoView;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.interfaces.IXoneCommonUI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.Base64;
import xone.utils.StringUtils;

/**
 * Holds exactly one vertical LinearLayout child, created in the constructor; every line, frame and
 * control of the form is added beneath that child, which createView and RefreshContentView fetch
 * with getChildAt(0). The class also acts as the shared listener for clicks, focus changes,
 * checkbox changes and touches on the controls it builds, telling them apart by view id and
 * reading the property name from each view's tag.
 */
public class XoneContentObjectView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener , IXoneCommonUI {


	/**
	 * Runnable posted to the handler so that progress values reported by the WebChromeClient are
	 * applied to the bar when the handler runs it. The value is captured when the runnable is
	 * created, so each post carries its own snapshot and later progress reports cannot change an
	 * update that is already queued.
	 */
	public class updateProgress implements Runnable {
    	
    	final private ProgressBar _pg;
    	private int _progress;
    	
        public updateProgress(ProgressBar pg, int progress) {           
        	_progress = progress;
        	_pg = pg;
        }

        public void run() {
            try {
            	// Any exception from the progress bar is printed and swallowed, so a failing
            	// update does not propagate out of the handler callback.
            	_pg.setProgress(_progress);
            }
            catch(Exception e){
            	e.printStackTrace();
            }
        }
	}
	

	/**
	 * Static, so the app reference stored by the most recent createView call is shared by every
	 * instance of this class, and builders that read _app see that shared value.
	 */
	private static xoneApp _app;
	
	/**
	 * Handler used to post progress and UI work, to report errors through ErrorsJobs and to carry
	 * the message sent by RefrehParentView; it is set by createView or replaced through
	 * set_Handler.
	 */
	private Handler _handler;
	private Context _context;
	
	/**
	 * Parent activity taken from the list view in createView. Dialogs, activity launches,
	 * refreshes, scroll positions and the script-running flag used to serialise data writes all go
	 * through it.
	 */
	private XoneBaseActivity _parent;
	private ICollectionListView _parentView; 		
	/**
	 * Data object whose fields the form shows and edits; createView and RefreshContentView replace
	 * it, and every click, focus and update handler reads it.
	 */
	private XoneDataObject  _objItem;
	/**
	 * Group name used to read group-level properties such as the background image 'imgbk' and
	 * 'bgcolor', and passed to ControlsUtils.getisDisableEdit to decide whether the whole form is
	 * read-only.
	 */
	private String _sGroup;
	
	private int _oldScrollY;
	/**
	 * Size limits given to createView; _maxHeight is also overwritten by RefreshContentView and
	 * bounds the heights computed for content, picture, frame and web controls.
	 */
	private int _maxHeight;
	private int _maxWidth;
	/**
	 * Cleared by the content, picture, expandable and slider builders when they embed their own
	 * control; other code reads it through getDoScroll.
	 */
	private Boolean _doScroll;
	/**
	 * Starts true in createView and stays true only while every full-height control met so far is
	 * the last property; createView then skips the 52 dp bottom allowance for such a control.
	 */
	private Boolean _alwaysScroll;
	
	/**
	 * Scroll offsets captured on every intercepted touch or passed to gotoLastScroll, so the view
	 * can be scrolled back to where the user left it.
	 */
	private int _lastScrollX;
	private int _lastScrollY;

	/**
	 * Position of this item as passed to createView; exposed through getIndex and setIndex and not
	 * used for line placement, which counts properties separately.
	 */
	private int _index;
	
	/**
	 * Node name parsed out of an 'executenode(...)' method string in onClick and handed to
	 * EditViewExecuteNode on a new thread.
	 */
	private String _NodeName;
	
	
	/**
	 * Pair returned by the line-finding helpers. mainViewLine is the top-level line of the form
	 * that later properties outside frames continue from, and currentLine is the horizontal line
	 * the next control is added to; outside frames both refer to the same layout.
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
	 * Creates the single vertical inner layout that all content goes into; createView and
	 * RefreshContentView cast getChildAt(0) to LinearLayout and rely on it being present.
	 */
	public XoneContentObjectView(Context context) {
		super(context);

		this.setVerticalScrollBarEnabled(false);
		this.setPadding(0, 0, 0, 0);
				
		LinearLayout mainView = new LinearLayout(context);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setPadding(0, 0, 0, 0);
		
		// MATCH_PARENT in both directions so the inner layout fills the whole item.
		this.addView(mainView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Runs when the view is garbage collected: super.finalize is called first, then the progress
	 * threads of embedded XoneContentView children are stopped and the content and frame lists
	 * emptied. Errors during the content cleanup are only printed, and the frame list is cleared
	 * afterwards regardless.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
            if(_listContentsView != null){
	            for (int i=0; i < _listContentsView.size(); i++) {
	            	// Only XoneContentView entries own a progress thread; pictures, sliders,
	            	// expandable views and web templates in the same list are simply removed when
	            	// the list is cleared.
	            	if (_listContentsView.get(i) instanceof XoneContentView) {
	            		((XoneContentView)_listContentsView.get(i)).stopprogressThread();
	            	}
	            }
	            
	            _listContentsView.clear();
            }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if(_frameList!=null)
			_frameList.clear();
	}
	
	/**
	 * Returns the live list itself, not a copy; it is null until the first builder registers an
	 * embedded view.
	 */
	public List<View> getContentsViews() {
		return _listContentsView;
	}

	/**
	 * Paints the item background as a top-to-bottom gradient with rounded corners and a border,
	 * choosing colours from the item, the collection's 'cell-selected-bgcolor' or the company
	 * colours. Padding equal to the border width is applied too. Any exception is swallowed and
	 * leaves the current background unchanged.
	 */
	private void applyFormatToCell(Context context, xoneApp app, ListItemProperties item, View ly) {
		try {
			int[] nColors;
			String[] sColors;
			Vector<Integer> list = new Vector<Integer>();
	
			// Colour priority: an item colour wins; without one, a selected item uses the
			// collection selection colour when defined, and anything else falls back to white in
			// compatibility mode or to the comma-separated company colour list.
			String sValue = item.getColorView();
			if (TextUtils.isEmpty(sValue)) {
				sValue = _objItem.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor");
				
				if (item.getisSelected() && !TextUtils.isEmpty(sValue)) {
					sColors = sValue.split(",");
				}
				else {
					if (app.getCompatibilityMode()) {
						sColors = new String[]{"#FFFFFF"};
					}				
					else {
						sColors = app.getStringCompanyColor().split(",");
					}
				}
			}
			else {
				// With an item colour set, a selected item still switches to the collection
				// selection colour whenever the collection defines one.
				String sValueSelected = _objItem.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor");
				if (item.getisSelected() && !TextUtils.isEmpty(sValueSelected)) {
					sValue = sValueSelected;
				}	
				sColors = sValue.split(",");
			}
			int borderColor = app.getCompanyColor();
			
			if(!TextUtils.isEmpty(item.getBorderColor())){
				borderColor = Color.parseColor(item.getBorderColor());
			}
			// Each comma-separated entry is parsed in order; if one fails, the loop stops there
			// and white is appended, so colours parsed before the bad entry are kept and later
			// ones are dropped.
			try{
				for(int i=0;i< sColors.length;i++){
					list.add(Color.parseColor(sColors[i]));
				}
			}
			catch (Exception ex){
				list.add(Color.WHITE);
			}
			
			if(list.size()==0){
				list.add(Color.WHITE);
			}
			
			// GradientDrawable needs at least two colours, so a single colour is paired with the
			// company extra colour or with itself. Example: '#FF0000' and no extra colour give the
			// pair red, red, a flat red fill.
			if(list.size()==1){
				if(TextUtils.isEmpty(app.getCompanyExtraColor())){
					list.add(list.get(0));
				}
				else{
					list.add(Color.parseColor(app.getCompanyExtraColor()));
				}
			}
			
			nColors = new int[list.size()];
			for(int i=0;i<list.size();i++){
				nColors[i] = list.get(i);
			}		
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
	
			
			// Selection overrides any border colour, including one from the item, with blue.
			if(item.getisSelected()){
				borderColor = Color.BLUE;
			}
			// The radii are raw pixel values of 4; setCornerRadius afterwards replaces the
			// per-corner array with the same uniform radius, so both calls give the same shape.
			shape.setCornerRadii(new float[]{4,4,4,4,4,4,4,4});
			shape.setCornerRadius(4);
			shape.setShape(GradientDrawable.RECTANGLE);
			shape.setStroke(item.getBorderWidth(), borderColor);
			
			ly.setBackgroundDrawable(shape);
			// Padding equal to the stroke width keeps child views from drawing over the border.
			ly.setPadding(item.getBorderWidth(),item.getBorderWidth(),item.getBorderWidth(),item.getBorderWidth());
		}
		catch (Exception ex){
		}
	}
	
	/**
	 * Computes a frame's LayoutParams from its CSS width and height, measured against the parent
	 * frame's size when the frame names a parent that is already built, or against the item's
	 * stored maximum size otherwise, and adds margins from the CSS.
	 */
	private LinearLayout.LayoutParams getFrameLayoutParams(Context context, LinearLayout mainView, XoneCSSFrame objCss, LinearLayout frame, int maxWidth, int maxHeight) {

		int maxHeight2=0;
		int maxWidth2=0;
		int defwidth=10;
		String sDefWidth;
		String sDefHeight;
		
		maxWidth2 = _maxWidth;
		maxHeight2 = _maxHeight;
		// The parent frame's own layout params are used as given, which may be the negative
		// MATCH_PARENT or WRAP_CONTENT constants rather than pixel sizes.
		if(!TextUtils.isEmpty(objCss.ParentFrame)){
			LinearLayout vParent = (LinearLayout)mainView.findViewWithTag("##CUSTOMFRAME##"+objCss.ParentFrame);
			if(vParent!=null){
				maxWidth2 = vParent.getLayoutParams().width;
				maxHeight2 = vParent.getLayoutParams().height;
			}
		}
		
		// Exactly '100%' defaults to MATCH_PARENT and anything else to WRAP_CONTENT; the constants
		// are turned into strings because getStringValueFromMultiplesValues and
		// getDimensionFromString work on strings.
		sDefWidth = "100%".equals(objCss.width) ? String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT) : String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
		sDefHeight ="100%".equals(objCss.height) ? String.valueOf(ViewGroup.LayoutParams.MATCH_PARENT) : String.valueOf(ViewGroup.LayoutParams.WRAP_CONTENT);
		int nframeWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.width, sDefWidth),maxWidth2);
		int nframeHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.height, sDefHeight),maxHeight2);
		
		
		LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(nframeWidth,nframeHeight);
		
		// Margins are CSS units multiplied by 10 raw pixels with no density scaling; a left margin
		// of 1.5 becomes 15 px.
		ly.setMargins(
				(int)(objCss.lMargin * defwidth), 
				(int)(objCss.tMargin * defwidth), 
				(int)(objCss.rMargin * defwidth), 
				(int)(objCss.bMargin * defwidth));
		
		return ly;
		
	}
	
	/**
	 * Finds the line a frame should be attached to: the last child line of the frame named by its
	 * 'frame' property, or the last line of the main view when it names none. Returns null when
	 * the named parent frame is not built yet, when the main view has no lines, or on any error.
	 */
	private LinearLayout getParentFrame(XoneDataObject objItem, LinearLayout mainView, String sFrame) {
		LinearLayout childAt=null;
		try {			
			String sParentFrame = objItem.NodePropertyValue("frame", sFrame, "frame");
			
			if(!TextUtils.isEmpty(sParentFrame)){
				View v = mainView.findViewWithTag("##CUSTOMFRAME##"+sParentFrame);
				if(v!=null){
					// The last child is the frame's most recent horizontal line, so nested content
					// is appended after whatever that frame already shows.
					int n = ((LinearLayout)v).getChildCount()-1;
					childAt = (LinearLayout)((LinearLayout)v).getChildAt(n);
				}
			}
			else{
				childAt = (LinearLayout)mainView.getChildAt(mainView.getChildCount()-1);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return childAt;
		
	}
	
	/**
	 * Returns the line that a control inside frame sFrame goes on, building the frame on first
	 * use. A new frame is styled from its CSS, attached either to a top-level line or, when it
	 * sits inside another frame, to a line obtained by calling this method recursively for the
	 * outer frame, and hidden when its 'disablevisible' formula is true. On any exception it falls
	 * back to plain line handling without frames.
	 */
	private ViewLines getLineFromFrame(Context context, LinearLayout mainView, LinearLayout originalLine, String sFrame, boolean bnewline, int index,XoneDataObject objItem, int nHeight, int level) {
		
		boolean bNewFrame = false;
		
		ViewLines lines;
		
		try {
			
			XoneCSSFrame cssframe = null;
			// Screen width is only passed through to getFrameLayoutParams.
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			int nMaxHeight=nHeight;
			if(!TextUtils.isEmpty(sFrame)){
				String sTagFrame = "##CUSTOMFRAME##"+sFrame;
				
				objItem.NodePropertyValue("frame", sFrame, "name");
				// A frame starts on a new line unless its own 'newline' property parses as false;
				// this is separate from the property-level newline passed in as bnewline.
				boolean bNewLineFromFrame = StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame", sFrame, "newline"),true);
				
				// Frames are looked up by tag across the whole main view, so a frame built for an
				// earlier property is reused and only its lines change.
				LinearLayout actualFrame = (LinearLayout)Utils.getViewFirstTag(mainView, "##CUSTOMFRAME##"+sFrame);
				if(actualFrame==null){
					bNewFrame = true;
					// Recording the name lets RefreshContentView re-evaluate the CSS and
					// visibility of every frame built here, and finalize clears the list.
					_frameList.add(sFrame);
					FormulaUtils parse = new FormulaUtils();
					Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.NodePropertyValue("frame", sFrame, "disablevisible"));
					
					
					// bAllParentTree is true, so getFrameLayout searches the whole subtree and
					// inflates editcustomframe only when no view carries the tag; it has just been
					// shown missing, so a fresh layout is inflated here.
					actualFrame = getFrameLayout(context,objItem, mainView, R.layout.editcustomframe,sFrame, sTagFrame,true);
					
					
									
					cssframe = new XoneCSSFrame(objItem,sFrame,1);
					XoneCSS.applyFormatToFrame(context,_app.getExecutionPath(), _app.getStringCompanyColor(),actualFrame,cssframe,true,false,bDisableVisible);
					
					// A non-empty 'frame' property on the frame itself means it nests inside that
					// outer frame.
					String sFrameInFrame = objItem.NodePropertyValue("frame", sFrame, "frame");
					
					if(TextUtils.isEmpty(sFrameInFrame)) {
						if(bNewLineFromFrame){
							// The frame needs a host line: with newline set a fresh top-level line
							// is created, otherwise the last line of the parent frame or main view
							// is reused, and a new line is still created when that lookup returns
							// null.
							originalLine = getLineFromNewLineProperty(context,mainView,originalLine, bNewLineFromFrame,index).currentLine;
						}
						else{
							originalLine = getParentFrame(objItem, mainView, sFrame);
							if(originalLine==null){
								originalLine = getLineFromNewLineProperty(context,mainView,originalLine, bNewLineFromFrame,index).currentLine;
							}
						}
						
						LinearLayout.LayoutParams ly = getFrameLayoutParams(context,mainView,cssframe,actualFrame, displaywidth, nMaxHeight);
						
						originalLine.addView(actualFrame, ly);
	
					}
					else {
						// The recursion finds or builds the outer frame first and returns the line
						// inside it on which this frame is placed; nesting can go as many levels
						// deep as the frame definitions chain.
						ViewLines lines1 = getLineFromFrame(context, mainView, getParentFrame(objItem, mainView,sFrame), sFrameInFrame, bNewLineFromFrame,index,objItem,nHeight,level+1);
						
						LinearLayout.LayoutParams ly = getFrameLayoutParams(context,mainView,cssframe,actualFrame, displaywidth, nMaxHeight);
						
						lines1.currentLine.addView(actualFrame, ly);
						
					}
					if(bDisableVisible){
						actualFrame.setVisibility(View.GONE);
					}
					else{
						actualFrame.setVisibility(View.VISIBLE);
					}
				}
				
				// A brand-new frame always gets its first horizontal line; an existing frame gets
				// a new line only when the property asks for one, and otherwise its last line is
				// continued.
				if (bnewline || bNewFrame) {
					LinearLayout eachLine = new LinearLayout(context);
					eachLine.setOrientation(LinearLayout.HORIZONTAL);
					// cssframe is only built for a new frame, so the frame's alignment reaches
					// lines created in the same call and not lines added to an existing frame
					// later.
					if (cssframe != null)
						ControlsUtils.applyGravityToView(eachLine, cssframe.Align);
					actualFrame.addView(eachLine, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					lines = new ViewLines(originalLine, eachLine);
				} else {
					// For an existing frame, originalLine passes through unchanged, so the
					// top-level line tracked by createView stays put while controls flow inside
					// the frame.
					lines = new ViewLines(originalLine, (LinearLayout)actualFrame.getChildAt(actualFrame.getChildCount()-1));
				}
			}
			else{
				lines = getLineFromNewLineProperty(context,mainView,originalLine,bnewline,index);
			}
		}
		catch (Exception e)
		{
			lines = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
		}
		
		
		return lines;

	}
	
	
	/**
	 * Decides between continuing the current top-level line and starting a new one. The first
	 * property (index 1), a missing line or a newline request creates a new horizontal line
	 * appended to the main view; otherwise the current line is returned in both fields. Example:
	 * three properties with newline false, false, true land on lines A, A and B.
	 */
	private ViewLines getLineFromNewLineProperty(Context context, LinearLayout mainView, LinearLayout originalLine, boolean bnewline, int index) {
	
		
		ViewLines lines;
		
		try {
			if (!bnewline && index != 1 && originalLine!=null) {
				lines = new ViewLines(originalLine, originalLine);
			}
			else {
				LinearLayout eachLine = new LinearLayout(context);
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				mainView.addView(eachLine, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lines = new ViewLines(eachLine, eachLine);
			}
		}
		catch (Exception e) {
			// If adding the line fails, the previous line is returned in both fields, and it may
			// be null.
			lines = new ViewLines(originalLine, originalLine);
		}
		return lines;
	}
	
	/**
	 * Chooses the line for property sProp: frame-aware placement when the property names a frame,
	 * plain newline handling otherwise. 'newline' defaults to true, so each property starts its
	 * own line unless it opts out.
	 */
	private ViewLines getRealViewLine(Context context, LinearLayout mainView, LinearLayout originalLine, int index, XoneDataObject objItem, String sProp, int nHeight, String sFrame, String sOldFrame) {
		
		ViewLines lines;
		
		try {
			Boolean bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"),true);
			if(TextUtils.isEmpty(sFrame)){
				lines = getLineFromNewLineProperty(context,mainView,originalLine, bnewline,index);
			}
			else{
				lines = getLineFromFrame(context,mainView,originalLine,sFrame, bnewline,index, objItem,nHeight,0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();			
			lines = new ViewLines(originalLine, originalLine);
		}
		return lines;
	}
	
		
	/**
	 * Builds the whole form for objItem from scratch: stores the shared state that every other
	 * method reads, clears the main view, paints the cell and group background, then for each
	 * property creates its control through setPropItem and adds it to a line. Content and 'WEBXX'
	 * controls get an explicit height while others share the line width by weight. _isRefreshing
	 * stays true for the whole build so checkbox callbacks fired by setChecked are ignored, and
	 * finally clears it even when an exception escapes.
	 */
	public void createView(xoneApp app, Context context, ICollectionListView parentView, Handler handler, String sGroup, List<PropData> props, XoneDataObject  objItem, ListItemProperties item, int index, int nMaxParentWidth, int nMaxParentHeight, boolean viewOnly) throws Exception{
		try{
			
			_isRefreshing = true;
			_parentView = parentView;
			_parent = (XoneBaseActivity)parentView.getParentActivity();
			_context = context;
			_index = index;
			_objItem = objItem;
			_sGroup = sGroup;
			_handler = handler;
			_app = app;
			
			
			_doScroll = true;
			_alwaysScroll = true;
			_oldScrollY = 0;
			
			_lastScrollX=0;
			_lastScrollY=0;
			
			_maxWidth = nMaxParentWidth;
			_maxHeight = nMaxParentHeight;
	
			// Removing all children discards every view of an earlier build, so the tag lookups in
			// setPropItem and the builders find nothing and each control is created anew.
			LinearLayout mainView = (LinearLayout)getChildAt(0);
			mainView.removeAllViews();
			
			int i=0;
			
			applyFormatToCell(context, app,item, this);
			
			
			// A group background image takes priority over the group background colour; an image
			// that fails to load leaves the background as applyFormatToCell painted it.
			String sBGItem =objItem.getOwnerCollection().GroupPropertyValue(sGroup, "imgbk");
			
			if(!StringUtils.IsEmptyString(sBGItem)){
				Drawable dr =_app.loadExternalResFile( context, Utils.getResourcesPath(context, app.getAppName(), app.getExecutionPath(), sBGItem) ,0);
				if(dr!=null){
					mainView.setBackgroundDrawable(dr);					
				}
			}	
			else {
				String sbgcolor = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "bgcolor");
				if(!StringUtils.IsEmptyString(sbgcolor)) {
					try {
						int color = Color.parseColor(sbgcolor);
						
						mainView.setBackgroundColor(color);
						// The colour is applied to both the inner layout and this view, replacing
						// the gradient from applyFormatToCell; an unparsable colour is ignored.
						this.setBackgroundColor(color);
					}
					catch(Exception e) {
						
					}
				}
			}
			
			Iterator<PropData> iterator = props.iterator();
			
			
			
			// originalLine carries the current top-level line from one property to the next, so
			// properties with newline false continue on it.
			LinearLayout originalLine = null;
			String sOldFrame = null;
			while(iterator.hasNext())
			{
				
				PropData prop = iterator.next();	
				String sProp = prop.getPropName();
				
				String sFrame = objItem.FieldPropertyValue(sProp, "frame");
				
				Boolean bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"),true);
				
				
				// i is 1-based: getLineFromNewLineProperty forces a new line at 1, and i equal to
				// the list size marks the last property.
				i=i + 1;
				
				// The whole form is read-only when the group disables editing or viewOnly is set;
				// each builder can still disable its own property further.
				View v = setPropItem(context,mainView, objItem, prop, true, true, i == props.size(),
						ControlsUtils.getisDisableEdit(_objItem, _sGroup) || viewOnly);
				
				// setPropItem returns null only when its inputs were null or building threw; a
				// type without a builder still yields an empty frame, which is placed like any
				// other.
				if(v!=null){
					
					ViewLines lines = getRealViewLine(context, mainView, originalLine, i, objItem, sProp,_maxHeight,sFrame, sOldFrame);
					LinearLayout eachLine = lines.currentLine;
					
					// mainViewLine stays the top-level line even when the control goes into a
					// frame, so the next property outside frames continues from the right place.
					if(lines.mainViewLine!=null){
						originalLine = lines.mainViewLine;
					}
					else{
						originalLine = lines.currentLine;
					}
					try {
						sOldFrame = sFrame;
						// Only content ('Z') and 'WEBXX' controls receive a computed height; all
						// others are wrap-content with weight 1, so several controls on one line
						// split its width evenly.
						if(!"Z".equals(objItem.FieldPropertyValue(sProp, "type")) && 
								!"WEBXX".equals(objItem.FieldPropertyValue(sProp, "type"))){
							LayoutParams lyContent = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);	
							lyContent.weight=1.0f;
							eachLine.addView(v, lyContent);
						}		
						else{
							int nMaxHeight = _maxHeight;
							
							// Once a full-height control appears before the last property,
							// _alwaysScroll turns false and stays false for the rest of the build.
							if(_alwaysScroll){
								_alwaysScroll = (i == props.size());
							}
							// In picture-map mode the height follows the picture's aspect ratio at
							// full screen width. Example: a 1080 px screen and a 540×400 picture
							// give a factor of 2.0 and a height of 800 px. When no pointer view is
							// found, half the maximum height is used.
							if(StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp, "viewmode"))){
								View vtmp = Utils.getViewFirstTag(v, "##PICTUREPOINTER##");
								
								if(vtmp!=null){
									if(vtmp instanceof XonePicturePointer){
										int nScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
										
										int picWidth = ((XonePicturePointer)vtmp).getPictureWidth();
										int picHeight = ((XonePicturePointer)vtmp).getPictureHeight();
										
										double picFactor = nScreenWidth / (double)picWidth;
										
										nMaxHeight = (int)(picHeight * picFactor);
										
									}
								}
								else{
									nMaxHeight = (int)(nMaxHeight * 0.5);
								}
							}
							else{
								// A negative result means the 'height' property gave no usable
								// size: fewer than 10 'lines' gets half the maximum, otherwise 52
								// dp are subtracted unless _alwaysScroll is still true. A usable
								// height is reduced by 5 px. Example: height resolving to 600
								// gives 595.
								Integer nNewHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
								if(nNewHeight<0){
									Integer nLines = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "lines"),10);
									
									if(nLines<10){
										nMaxHeight = (int)(nMaxHeight * 0.5);
									}
									else{
										if(!_alwaysScroll){
											nMaxHeight=nMaxHeight-Utils.convertFromDIPtoPixel(context,52);
										}
									}
									
								}
								else{
									nMaxHeight=nNewHeight-5;
								}
							}
							
							
							// With 'fixedbottom' the control stretches from its line's top
							// position, as returned by Utils.getRelativeTop, down to the maximum
							// height. Example: a maximum of 1200 px and a line top of 300 px give
							// a 900 px control.
							Boolean bFixedToBottom = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixedbottom"),false);
							if(bFixedToBottom){
								int nTop = Utils.getRelativeTop(eachLine);
								
								
								LayoutParams lyContent = new LayoutParams(LayoutParams.WRAP_CONTENT,nMaxHeight - nTop);
								eachLine.addView(v, lyContent);
								
							}
							else{
								LayoutParams lyContent = new LayoutParams(LayoutParams.WRAP_CONTENT,nMaxHeight);
								eachLine.addView(v, lyContent);
							}
							
							
						}
					}
					catch (Exception ex){
						ex.printStackTrace();
					}
					
				}
			}
		}
		finally{
			_isRefreshing = false;
		}
	}

	/**
	 * Stores the offsets and scrolls there, so a later call to the no-argument overload returns to
	 * the same place.
	 */
	public void gotoLastScroll(int scrollX, int scrollY){
		
		_lastScrollX = scrollX;
		_lastScrollY = scrollY;
		
		gotoLastScroll();
	}
	
	/**
	 * Scrolls to the offsets captured by the last intercepted touch or by the last call of the
	 * two-argument overload.
	 */
	public void gotoLastScroll(){
		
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
	 * Posts a message with arg1 = 2008 on the stored handler; the handler's owner decides what
	 * that code triggers.
	 */
	private void RefrehParentView() {
		
		Message msg = _handler.obtainMessage();
		msg.arg1 = 2008;
		_handler.sendMessage(msg);
		
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
	}

	/**
	 * Records the current scroll offset on every touch, then declines to intercept touches that
	 * land inside an embedded content view, so that view receives the whole gesture including any
	 * scrolling of its own.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		_lastScrollX = getScrollX();
		_lastScrollY = getScrollY();
		
		if (isContentTouch(XoneContentObjectView.this, ev.getX(), ev.getY())) {
			return false;
		}
		
		return super.onInterceptTouchEvent(ev);	
	}
	
	/**
	 * Prints one debug line for a view: the depth prefix, its class name and any string tag in
	 * parentheses, ending with a CRLF.
	 */
	private void writeviewdata(View v, String level){
		System.out.print(level);
		System.out.print(v.getClass().getName());
		if (v.getTag()!=null && v.getTag() instanceof String ){
			System.out.print("("+(String)v.getTag()+")");
		}
		System.out.print("\r\n");
	}
	
	

	/**
	 * Prints the view hierarchy depth-first, adding one '-' to the prefix per level. Example:
	 * called with prefix '' on a group holding a LinearLayout that contains a TextView, it prints
	 * 'android.widget.LinearLayout' then '-android.widget.TextView'.
	 */
	private void DrawTreeView(ViewGroup vParent, String level) {
		for (int i=0; i< vParent.getChildCount(); i++){
			View v = vParent.getChildAt(i);
			
			writeviewdata(v,level);
			
			if(v instanceof ViewGroup){
				DrawTreeView((ViewGroup)v,level+"-");
			}
		}
	}
	
	/**
	 * Converts the touch from this view's local coordinates to window coordinates using this
	 * view's window location, then tests it against the global visible rectangle of each tracked
	 * content view, returning true on the first hit. With no tracked views it returns false.
	 */
	private boolean isContentTouch(ViewGroup vParent,float x, float y) {
		
		boolean bRet=false;
		int[] location = new int[2];
		vParent.getLocationInWindow(location);
		int nxAbsolute = (int)x + location[0];
		int nyAbsolute = (int)y + location[1];
		if (_listContentsView!=null) {

			for(int i=0;i < _listContentsView.size(); i++) {
			
				View v = _listContentsView.get(i);
				
				Rect outRect = new Rect();
				
				v.getGlobalVisibleRect(outRect);
				if (outRect.contains(nxAbsolute,nyAbsolute)) {
					return true;
					
				}
				
				
			}
		}
		return bRet;
	}
	
	
	/**
	 * True while createView or RefreshContentView is rebuilding controls; onCheckedChanged returns
	 * early while it is set, so programmatic setChecked calls during a build do not write back to
	 * the data object.
	 */
	private boolean _isRefreshing=false;
	/**
	 * Views whose touches must reach them directly: embedded content, picture, expandable and
	 * slider controls plus templates registered through getItemLayout. Created lazily by the first
	 * builder that needs it and read by isContentTouch and finalize.
	 */
	private List<View> _listContentsView;
	
	/**
	 * Updates an existing form in place for objItem instead of rebuilding it: re-applies the cell
	 * format, re-evaluates each recorded frame's CSS and 'disablevisible' formula, then runs
	 * setPropItem for every property, which finds the existing controls by tag and refreshes their
	 * values. Does nothing when the inner layout is missing. Editing is disabled only by the group
	 * setting here, since this method takes no viewOnly flag.
	 */
	public void RefreshContentView(xoneApp app, Context context, List<PropData> props, XoneDataObject  objItem, ListItemProperties item, int nWidth, int nHeight){

		_maxHeight = nHeight;
		_objItem = objItem;
		
		LinearLayout mainView = (LinearLayout)getChildAt(0);
		if(mainView!=null)
		{
			
			try {
				_isRefreshing = true;
				applyFormatToCell(context, app,item, this);
			
				
				// Each frame name recorded by getLineFromFrame is looked up by its tag; names
				// whose view is no longer present are skipped.
				for(String sFrame: _frameList){
					String sTag = "##CUSTOMFRAME##"+sFrame;
					
					LinearLayout actualFrame = (LinearLayout)Utils.getViewFirstTag(mainView, sTag);
					
					if (actualFrame!=null) {
						FormulaUtils parse = new FormulaUtils();
						Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.NodePropertyValue("frame", sFrame, "disablevisible"));
						
						XoneCSSFrame cssframe = new XoneCSSFrame(objItem,sFrame,1);
						XoneCSS.applyFormatToFrame(context,_app.getExecutionPath(), _app.getStringCompanyColor(),actualFrame,cssframe,true,false,bDisableVisible);
						
						if(bDisableVisible){
							actualFrame.setVisibility(View.GONE);
						}
						else{
							actualFrame.setVisibility(View.VISIBLE);
						}
						
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// A failure in the frame pass only resets the flag; the property pass below still
				// runs.
				_isRefreshing = false;
			}
			// The property pass raises the flag again so that checkbox updates triggered by
			// refreshed values stay silent until finally clears it.
			try {
				_isRefreshing = true;
				int i=0;
				Iterator<PropData> iterator = props.iterator();
				while(iterator.hasNext())
				{
					PropData prop = iterator.next();
					
					
					i=i + 1;
					
					// The returned container is ignored: existing controls are updated where they
					// are, and no new container is added to any line.
					setPropItem(context, mainView, objItem, prop, true, true, i == props.size(), ControlsUtils.getisDisableEdit(_objItem, _sGroup));
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				_isRefreshing = false;
			}
			
		}
		
	}

	/**
	 * Builds or reuses a button that opens a map view for the property. When the property has
	 * 'toolbar' set, nothing is built and null is returned. The label falls back to the viewmap
	 * string resource when the property has no title, and clicks go to the mapviewbt case of
	 * onClick.
	 */
	private View setMapViewItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			
			try{
				String sProp = prop.getPropName();
				
				
				String sLabel = objItem.FieldPropertyValue(sProp, "title");
				
				Boolean bToolbar = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "toolbar"),false);
				
				if(!bToolbar){
				
					// 'disablevisible' is a formula evaluated against the object and its
					// collection; a true result hides the button without removing it from the
					// layout.
					FormulaUtils parse = new FormulaUtils();
					Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
					
					// A form-level disable wins; otherwise the property's own disable-edit setting
					// decides. Every builder below follows the same rule.
					if(!bDisableEdit)
						bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
					
					v = getItemLayout(context,objItem, parent, R.layout.editmapviewbt,sProp);
					
					Button bt = (Button)v.getChildAt(0);
					
					if(bDisableVisible){
						if(bt.getVisibility()!=View.GONE)
							bt.setVisibility(View.GONE);
					}
					else{
						if(bt.getVisibility()!=View.VISIBLE)
							bt.setVisibility(View.VISIBLE);
					}
				
					bt.setEnabled(!bDisableEdit);
							
					// The property name in the tag is how onClick learns which property a click
					// belongs to.
					bt.setTag(sProp);
					
					if(TextUtils.isEmpty(sLabel))
						sLabel = context.getResources().getString(R.string.viewmap);
					
					bt.setText(sLabel);
							
					bt.setOnClickListener(this);
				}
				
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
	}

	/**
	 * Hosts an XonePictureView for the property in a content template. The first call creates it
	 * with the stored size limits, registers it so its touches bypass this layout and tags it with
	 * the property name; later calls find it by that tag and only call Refresh, leaving its
	 * visibility as it was.
	 */
	private View setPictureMapItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
	
		LinearLayout v=null;
				
		if(objItem!=null && prop!=null){
			
			try{
				String sProp = prop.getPropName();
				
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				v = getItemLayout(context,objItem, parent, R.layout.editcontenttemplate,sProp);
				
				View vTag = Utils.getViewFirstTag(v, sProp);
				
				if(vTag==null){
				
					// Clears _doScroll, which other code reads through getDoScroll, once this item
					// holds an embedded picture view.
					setDoScroll(false);
					
					XonePictureView ls = new XonePictureView(context, _app, null, this, _handler, _maxWidth, _maxHeight, objItem, sProp,!bDisableEdit);
					
	
					if(_listContentsView==null)
						_listContentsView = new ArrayList<View>();
					
					_listContentsView.add(ls);
					
					ls.setTag(sProp);
					
					v.addView(ls, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					
					if(bDisableVisible){
						ls.setVisibility(View.GONE);
					}
					else{
						ls.setVisibility(View.VISIBLE);
					}
				}
				else{
					((XonePictureView)vTag).Refresh();
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		
		return v;
	}

	/**
	 * Supplies the random view ids given to newly created content, expandable and slider controls.
	 */
	private final Random myRandom = new Random();
			
	/**
	 * Hosts an XoneContentView for a 'Z' property in a content template. On first build it creates
	 * the view with the edit/view bitmask and the property's 'mask', registers it in
	 * _listContentsView, tags it with the property name and styles it from CSS; on later calls it
	 * restyles the existing view and calls Refresh with the recomputed bitmask. Visibility follows
	 * the 'disablevisible' formula in both cases.
	 */
	private View setContentItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
	
		LinearLayout v=null;
				
		if(objItem!=null && prop!=null){
			
			try{
				String sProp = prop.getPropName();
				
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				// Example for the bitmask below: editable with 'allow-view' true gives 1 | 2 = 3;
				// read-only without 'allow-view' gives 0.
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				//Bit 0: editable, bit 1: se permite ver
				int maskDisableEdit = (bDisableEdit ? 0 : 1) | 
						(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "allow-view"),false) ? 2 : 0);
				
				v = getItemLayout(context,objItem, parent, R.layout.editcontenttemplate,sProp);
				
				// The content view inside the template is tagged with the bare property name,
				// while the template itself carries '##ITEM##' plus that name, so this lookup
				// tells a first build from a refresh.
				View vTag = Utils.getViewFirstTag(v, sProp);
				if(vTag==null){
				
					setDoScroll(false);
					
					XoneContentView ls = new XoneContentView(context, _app, null, this, _handler, objItem, sProp, _maxHeight,maskDisableEdit,objItem.FieldPropertyValue(sProp, "mask"));
					
	
					if(_listContentsView==null)
						_listContentsView = new ArrayList<View>();
					
					_listContentsView.add(ls);
					
					ls.setTag(sProp);
					ls.setId(myRandom.nextInt());
					
					v.addView(ls, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					
					XoneCSSContent cssObj = new XoneCSSContent(objItem,prop);
					
					XoneCSS.applyFormatToContent(_app.getAppName(),_app.getExecutionPath(), ls, cssObj);			
					
					if(bDisableVisible){
						ls.setVisibility(View.GONE);
					}
					else{
						ls.setVisibility(View.VISIBLE);
					}
				}
				else{
					XoneContentView ls = ((XoneContentView)vTag);
					
					XoneCSSContent cssObj = new XoneCSSContent(objItem,prop);
					
					XoneCSS.applyFormatToContent(_app.getAppName(),_app.getExecutionPath(), ls, cssObj);			
					
					if(bDisableVisible){
						ls.setVisibility(View.GONE);
					}
					else{
						ls.setVisibility(View.VISIBLE);
					}
					
					((XoneContentView)vTag).Refresh( maskDisableEdit,objItem.FieldPropertyValue(sProp, "mask"));
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		return v;
	}
	
	
	/**
	 * Same create-or-refresh pattern as setContentItem, for an XoneContentExpandable that receives
	 * a plain editable flag instead of a bitmask and is refreshed without arguments.
	 */
	private View setExpandableContentItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		
		LinearLayout v=null;
				
		if(objItem!=null && prop!=null){
			
			try{
				String sProp = prop.getPropName();
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				v = getItemLayout(context,objItem, parent, R.layout.editcontenttemplate,sProp);
				
				View vTag = Utils.getViewFirstTag(v, sProp);
				if(vTag==null){
				
					setDoScroll(false);
					
					XoneContentExpandable ls = new XoneContentExpandable(context, _app, null, this, _handler, objItem, sProp, _maxHeight,!bDisableEdit);
					
	
					if(_listContentsView==null)
						_listContentsView = new ArrayList<View>();
					
					_listContentsView.add(ls);
					
					ls.setTag(sProp);
					ls.setId(myRandom.nextInt());
					
					v.addView(ls, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					
					XoneCSSContent cssObj = new XoneCSSContent(objItem,prop);
					
					XoneCSS.applyFormatToContent(_app.getAppName(),_app.getExecutionPath(), ls, cssObj);			
					
					if(bDisableVisible){
						ls.setVisibility(View.GONE);
					}
					else{
						ls.setVisibility(View.VISIBLE);
					}
				}
				else{
					XoneContentExpandable ls = ((XoneContentExpandable)vTag);
					
					XoneCSSContent cssObj = new XoneCSSContent(objItem,prop);
					
					XoneCSS.applyFormatToContent(_app.getAppName(),_app.getExecutionPath(), ls, cssObj);			
					
					if(bDisableVisible){
						ls.setVisibility(View.GONE);
					}
					else{
						ls.setVisibility(View.VISIBLE);
					}
					
					((XoneContentExpandable)vTag).Refresh();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return v;
		
	}
	
	/**
	 * Creates an XoneContentSlider on the first build and routes its slide-change button to
	 * onClick. When the slider already exists, nothing is updated on a refresh, not even its
	 * visibility.
	 */
	private View setSlideContentItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		
		LinearLayout v=null;
				
		if(objItem!=null && prop!=null){
			
			try{
				String sProp = prop.getPropName();
				Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"),14);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				v = getItemLayout(context,objItem, parent, R.layout.editcontenttemplate,sProp);
				
				View vTag = Utils.getViewFirstTag(v, sProp);
				if(vTag==null){
				
					setDoScroll(false);
					
					XoneContentSlider ls = new XoneContentSlider(context,_app, null,this, _handler, objItem, sProp, _maxHeight,!bDisableEdit);
					
	
					if(_listContentsView==null)
						_listContentsView = new ArrayList<View>();
					
					_listContentsView.add(ls);
					
					ls.setTag(sProp);
					ls.setId(myRandom.nextInt());
					
					v.addView(ls, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					
					ImageButton bt = ls.getSlideChangeButton();
					// The button may be absent; its clicks land in the editslidebutton case of
					// onClick, which finds the slider two parents above the button.
					if(bt!=null)
						bt.setOnClickListener(this);					
					
					if(bDisableVisible){
						ls.setVisibility(View.GONE);
					}
					else{
						ls.setVisibility(View.VISIBLE);
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
		
	}
	
	
	/**
	 * Builds or reuses a checkbox whose checked state mirrors a numeric field: any non-zero value
	 * is checked. Example: 0 or 0.0 are unchecked, 1 or -1 checked. The property title becomes the
	 * checkbox text, and changes are written back through onCheckedChanged.
	 */
	private View setCheckBoxItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			
			try{
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
								
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				
				Boolean bValue = false;
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				Object value = objItem.get(sProp);
				if(value!=null){
					// Floating values are tested through their raw bit pattern, so -0.0, whose
					// sign bit is set, counts as checked as well.
					if(value instanceof Double || value instanceof Float) {
						bValue = Double.doubleToRawLongBits(((Number)value).doubleValue()) != 0;
					}
					else{
						// Other values are parsed from their string form as a long; a non-integer
						// string throws before the layout is fetched, so the method returns null.
						bValue =Long.valueOf(value.toString()) != 0;
					}
				}
				
				v = getItemLayout(context,objItem, parent, R.layout.checkboxtemplate,sProp);
				
				CheckBox chk = (CheckBox)v.getChildAt(0);
			
				chk.setText(sLabel);
		
				// The state is only changed when it differs, which avoids a callback on reused
				// checkboxes whose listener is already attached; when it does change,
				// _isRefreshing keeps onCheckedChanged from writing back.
				if(chk.isChecked()!=bValue){
					chk.setChecked(bValue);
				}
				
				chk.setTag(sProp);
				chk.setOnCheckedChangeListener(this);
				chk.setEnabled(!bDisableEdit);
				chk.setFocusable(!bDisableEdit);
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
					
		}
		
	
		return v;
	}
	
	/**
	 * Builds the attachment row: a label, the stored file name underlined as a link, a button that
	 * opens the file browser, and a clear button shown only when editing is allowed and a value
	 * exists. Clicking the name opens the file with the system viewer.
	 */
	private View setAttachItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				String sValue = objItem.GetRawStringField(sProp);
				
				v = getItemLayout(context,objItem, parent, R.layout.editattachtemplate,sProp);			
				
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem,prop,1);
		
				TextView label = (TextView)Utils.getViewFirstID(v, R.id.editattlabel);
				
				XoneCSS.applyFormatToLabel(label, cssObj);
				
				// A label width of 0 hides the label and, when the row has no left padding, adds 3
				// dp so the text does not touch the edge; the text, inline, lookup and edit
				// builders do the same.
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if(lmargin==0){
						v.setPadding(Utils.convertFromDIPtoPixel(context,3),v.getPaddingTop(),v.getPaddingRight(),v.getPaddingBottom());
					}
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				TextView txt = (TextView)Utils.getViewFirstID(v, R.id.editatttext);
				
				XoneCSS.applyFormatToTextBox(context, txt,cssObj,!bDisableEdit, false);
			
				// The underline spans the whole value so the file name reads as a link.
				SpannableString content = new SpannableString(sValue);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				txt.setText(content);
				
				txt.setOnClickListener(this);
				txt.setFocusableInTouchMode(true);				
				txt.setTag(sProp);
				txt.setGravity(Gravity.LEFT);
				
				ImageView img = (ImageView)v.findViewById(R.id.editattviewbutton);
				ImageView imgcancel = (ImageView)v.findViewById(R.id.editattcancel);
				
				img.setTag(sProp);
				imgcancel.setTag(sProp);
				
				if(!bDisableEdit){
					img.setVisibility(View.VISIBLE);
					img.setOnClickListener(this);
				}
				else{				
					img.setVisibility(View.GONE);
				}
				

				imgcancel.setOnClickListener(this);
				if (!bDisableEdit && !TextUtils.isEmpty(sValue)) {
					imgcancel.setVisibility(View.VISIBLE);
				}
				else{				
					imgcancel.setVisibility(View.GONE);
				}

				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
	}

	
	
	

	/**
	 * Shows a linked field as a labelled text with a combo button; the button opens a selection
	 * dialog through onClick, and a phone button, when the layout has one and 'phone' is true,
	 * dials the shown value.
	 */
	private View setEditInlineItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
	
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);			
	
				
				String sValue = objItem.GetRawStringField(sProp);
				
				v = getItemLayout(context,objItem, parent, R.layout.editcombotemplate,sProp);			
				
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem,prop,1);
		
				TextView label = (TextView)Utils.getViewFirstID(v, R.id.editcombolabel);
				
				XoneCSS.applyFormatToLabel(label, cssObj);
				
				
				
				
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if(lmargin==0){
						v.setPadding(Utils.convertFromDIPtoPixel(context,3),v.getPaddingTop(),v.getPaddingRight(),v.getPaddingBottom());
					}
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				TextView txt = (TextView)Utils.getViewFirstID(v, R.id.editcombotext);
				
				XoneCSS.applyFormatToTextBox(context, txt,cssObj,!bDisableEdit, false);
			
				txt.setText(sValue);
				
				txt.setFocusableInTouchMode(true);
				txt.setTag(sProp);
				txt.setGravity(Gravity.LEFT);
				
				ImageView img = (ImageView)Utils.getViewFirstID(v, R.id.editcombobutton);			
				img.setTag(sProp);
				if(!bDisableEdit){
					img.setVisibility(View.VISIBLE);
					img.setOnClickListener(this);
				}
				else{				
					img.setVisibility(View.GONE);
				}
					  
				  
				ImageButton btExtra = (ImageButton)Utils.getViewFirstID(v, R.id.editcombotel);
				
				if(btExtra!=null){
					Boolean bPhone = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"phone"),false);
					if(bPhone){
						btExtra.setTag(sProp);
						btExtra.setOnClickListener(this);
						btExtra.setVisibility(View.VISIBLE);
						
					}
					else{
						btExtra.setVisibility(View.GONE);
					}
				}
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return v;
		
	}


	
	/**
	 * Shows a linked field as an editable text box with a lookup button; text typed into the box
	 * later becomes a filter for the lookup list in onClick. Types of 'N' plus a decimal count are
	 * formatted and right aligned, others shown raw and left aligned. Delete and undo buttons get
	 * listeners but start hidden.
	 */
	private View setMapCollItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
	
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);			
	
				
				String sValue = "";
				v = getItemLayout(context,objItem, parent, R.layout.editmapcolltemplate,sProp);			
				
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem,prop,1);
		
				TextView label = (TextView)Utils.getViewFirstID(v, R.id.editmapcolllabel);
				
				XoneCSS.applyFormatToLabel(label, cssObj);
				
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if(lmargin==0){
						v.setPadding(Utils.convertFromDIPtoPixel(context,3),v.getPaddingTop(),v.getPaddingRight(),v.getPaddingBottom());
					}
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				EditText txt = (EditText)Utils.getViewFirstID(v, R.id.editmapcolltext);
				
				
				
				// Example: type 'N2' with value 3.5 gives '3.50' in the default locale. A suffix
				// that is not a number, or a value the formatter rejects, falls back to the raw
				// string.
				if(sType.startsWith("N")){
					if(!"N".equals(sType)){
						try{
							String sDecimal = sType.substring(1);
							Integer nDecimal = Integer.valueOf(sDecimal);
							
							DecimalFormat frt = (DecimalFormat)DecimalFormat.getInstance();
							frt.setMinimumFractionDigits(nDecimal);
							frt.setMaximumFractionDigits(nDecimal);
							sValue = frt.format(objItem.get(sProp));
						}
						catch(Exception ex){
							sValue = objItem.GetRawStringField(sProp);
						}
						txt.setText(sValue);							
						// The decimal and signed flags let the soft keyboard offer a decimal point
						// and a minus sign; plain 'N' allows only signed integers.
						txt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
					}
					else{
						sValue = objItem.GetRawStringField(sProp);
						txt.setText(sValue);
						txt.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
					}
					
					txt.setGravity(Gravity.RIGHT);
				}
				else{
					sValue = objItem.GetRawStringField(sProp);
					txt.setText(sValue);
					txt.setGravity(Gravity.LEFT);
				}
				
				txt.setTag(sProp);
				
				// Listeners are attached only when the box is editable, so a disabled box raises
				// no focus or touch callbacks here.
				txt.setEnabled(!bDisableEdit);
				
				if(!bDisableEdit){
					
					txt.setClickable(true);
					txt.setFocusable(true);
					txt.setFocusableInTouchMode(true);
					txt.setOnFocusChangeListener(this);
					txt.setOnTouchListener(this);
				}
				else{
					txt.setFocusable(false);
				}
				
				XoneCSS.applyFormatToTextBox(context, txt,cssObj,!bDisableEdit, false);
				
				ImageView img = (ImageView)Utils.getViewFirstID(v, R.id.editmapcollbutton);
				
				ImageButton imgDel = (ImageButton)Utils.getViewFirstID(v, R.id.editmapcolldelete);
				ImageButton imgUndo = (ImageButton)Utils.getViewFirstID(v, R.id.editmapcollundo);
				
				if(img!=null){
					
					img.setTag(sProp);
					imgDel.setTag(sProp);
					imgUndo.setTag(sProp);
					
					if(!bDisableEdit){
						img.setVisibility(View.VISIBLE);
						imgDel.setVisibility(View.GONE);
						imgUndo.setVisibility(View.GONE);
						img.setOnClickListener(this);
						
						imgDel.setOnClickListener(this);
						imgUndo.setOnClickListener(this);
					}
					else{				
						img.setVisibility(View.GONE);
						imgDel.setVisibility(View.GONE);
						imgUndo.setVisibility(View.GONE);
					}
				}
				
				
				
				ImageButton btExtra = (ImageButton)Utils.getViewFirstID(v, R.id.editmapcoltel);
				
				if(btExtra!=null){
					Boolean bPhone = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"phone"),false);
					if(bPhone){
						btExtra.setTag(sProp);
						btExtra.setOnClickListener(this);
						btExtra.setVisibility(View.VISIBLE);
						
					}
					else{
						btExtra.setVisibility(View.GONE);
					}
				}
				
				
				
				
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
		
		
	}

	/**
	 * Builds the standard labelled text box used for numeric ('N…'), text ('T…') and password
	 * ('X…') fields. 'THTML' values are rendered from HTML, numbers are formatted as in
	 * setMapCollItem, and 'fixed-text' caps the length at 'size', which defaults to 'fieldsize'
	 * and then to 14. When editable, losing focus writes the text back through onFocusChange.
	 */
	private View setEditItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				Integer nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"),14);
				Integer nSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "size"),nFieldSize);
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
	
				boolean bFixedText = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"fixed-text"),false);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
	
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);			
	
				
				String sValue = "";
				v = getItemLayout(context,objItem, parent, R.layout.editviewitems,sProp);			
				
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem,prop,1);
		
				TextView label = (TextView)Utils.getViewFirstID(v, R.id.editlabel);
				
				XoneCSS.applyFormatToLabel(label, cssObj);
				
				EditText txt = (EditText)Utils.getViewFirstID(v, R.id.edittext);
				
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if(lmargin==0){
						v.setPadding(Utils.convertFromDIPtoPixel(context,3),v.getPaddingTop(),v.getPaddingRight(),v.getPaddingBottom());
					}
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				if (sType.equals("THTML")) {
					txt.setText(Html.fromHtml(objItem.GetRawStringField(sProp)));
					txt.setGravity(Gravity.LEFT);
				}
				else {
					if(sType.startsWith("N")){
						if(!"N".equals(sType)){
							
							try{
								String sDecimal = sType.substring(1);
								Integer nDecimal = Integer.valueOf(sDecimal);
								
								DecimalFormat frt = (DecimalFormat)DecimalFormat.getInstance();
								frt.setMinimumFractionDigits(nDecimal);
								frt.setMaximumFractionDigits(nDecimal);
								sValue = frt.format(objItem.get(sProp));
							}
							catch(Exception ex){
								sValue = objItem.GetRawStringField(sProp);
							}
							txt.setText(sValue);							
							txt.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
						}
						else{
							sValue = objItem.GetRawStringField(sProp);
							txt.setText(sValue);
							txt.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
						}
						
						txt.setGravity(Gravity.RIGHT);
					}
					else{
						            
						sValue = objItem.GetRawStringField(sProp);
						
						txt.setText(sValue);
						txt.setGravity(Gravity.LEFT);
						
					}
				}
				txt.setTag(sProp);
				// Setting the filter array replaces any input filters the layout already defined.
				// Example: 'fixed-text' true with neither 'size' nor 'fieldsize' limits input to
				// 14 characters.
				if(bFixedText){
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(nSize);
					txt.setFilters(FilterArray);
				}
				txt.setEnabled(!bDisableEdit);
				
				if(!bDisableEdit){
					
					txt.setClickable(true);
					txt.setFocusable(true);
					txt.setFocusableInTouchMode(true);
					txt.setOnFocusChangeListener(this);
					txt.setOnTouchListener(this);
				}
				else{
					txt.setFocusable(false);
				}
				
				XoneCSS.applyFormatToTextBox(context, txt,cssObj,!bDisableEdit, false);
				
				ImageButton imgDel = (ImageButton)Utils.getViewFirstID(v, R.id.editdelete);
				ImageButton imgUndo = (ImageButton)Utils.getViewFirstID(v, R.id.editundo);
				
				// Both buttons are hidden on every build and refresh; the editdelete case in
				// onClick later hides delete and shows undo.
				if(imgDel!=null && imgUndo!=null){
					imgDel.setTag(sProp);
					imgUndo.setTag(sProp);
					
					imgDel.setVisibility(View.GONE);
					imgUndo.setVisibility(View.GONE);
				}
				
				
				ImageButton btExtra = (ImageButton)Utils.getViewFirstID(v, R.id.editextrabt);
				
				if(btExtra!=null){
					Boolean bPhone = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"phone"),false);
					if(bPhone){
						btExtra.setTag(sProp);
						btExtra.setOnClickListener(this);
						btExtra.setVisibility(View.VISIBLE);
						
					}
					else{
						btExtra.setVisibility(View.GONE);
					}
				}
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
				
				// 'X' types mask the typed characters as a password; this input type is set after
				// formatting and the other settings.
				if(sType.startsWith("X")){
					txt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return v;
		
	}

	
	
	/**
	 * Builds a video row in a RelativeLayout template: a play image that opens XoneVideoView only
	 * when the resolved file exists, a capture button, and a clear button, both hidden when
	 * editing is disabled. Errors are reported through the handler as a 'Video Error' message.
	 */
	private View setVideoItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		RelativeLayout v = null;
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				
				Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"readonly"),true);
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
	
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);			
	
				v = getItemLayout2(context,parent, R.layout.editvideotemplate,sProp);			
	
				TextView label = (TextView)v.findViewById(R.id.editphototext);
				
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				xoneApp app = (xoneApp) ((Activity)context).getApplication();
				
				ImageButton img = (ImageButton)v.findViewById(R.id.editvideoimg);
				
				int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
				
				String sVideoPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));
				
				// The listener is cleared first, so a refreshed row whose file has gone missing no
				// longer opens the player.
				img.setOnClickListener(null);
				
				Drawable dr;
				if(TextUtils.isEmpty(sVideoPath)){
					dr = context.getResources().getDrawable(R.drawable.no_video);
				}
				else{
					File f = new File(sVideoPath);
					
					if(!f.exists() || !f.isFile()){
						dr = context.getResources().getDrawable(R.drawable.no_video);
					}
					else{
						dr = context.getResources().getDrawable(R.drawable.play_video);
						img.setOnClickListener(this);
					}
				}
				
				img.setTag(sProp);
				
				int width = displaywidth / 2;
				img.setImageDrawable(dr);
				ViewGroup.LayoutParams ly = img.getLayoutParams();
				
				ly.height=LayoutParams.WRAP_CONTENT;
				ly.width=LayoutParams.WRAP_CONTENT;
				img.setLayoutParams(ly);
				
				
				
				ImageButton bt = (ImageButton)v.findViewById(R.id.editphotoshut);			
				if(bt!=null){
					
					// The capture button becomes a signature button for writable 'IMG' fields
					// while its tag is still null, or a video camera for 'VD'; the tag set below
					// keeps the signature background from being applied again on later builds.
					if(StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly && bt.getTag()==null){
						bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.signbutton));
					}
					else if(StringUtils.StringsAreEqual(sType, "VD")){
						bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.videocamera));
					}
					
					bt.setTag(sProp);
					bt.setOnClickListener(this);
	
					if(bDisableEdit){
						bt.setVisibility(View.GONE);
					}
					else{
						bt.setVisibility(View.VISIBLE);
					}
				}
				
				bt = (ImageButton)v.findViewById(R.id.editphotoclear);			
				if(bt!=null){
					bt.setTag(sProp);
					bt.setOnClickListener(this);
	
					// The alpha_60 animation is started on the clear button on every build.
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_60);
	            	
					bt.startAnimation(anim);
					
					if(bDisableEdit){
						bt.setVisibility(View.GONE);
					}
					else{
						bt.setVisibility(View.VISIBLE);
					}
				}		
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception ex){
				ErrorsJobs.ErrorMessage(_handler, -1, "Video Error", ex.getMessage());
			}
		}
		
		return v;
	}
	
	/**
	 * Builds an image row for photos and writable images: the picture is loaded at the target
	 * width and the row is sized to the 'width' and 'height' properties. Capture and clear buttons
	 * work as in setVideoItem, and onClick chooses signature, video or photo capture from the
	 * type.
	 */
	private View setPhotoItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		RelativeLayout v = null;
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				
				Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"readonly"),true);
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
	
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);			
	
				v = getItemLayout2(context,parent, R.layout.editphototemplate,sProp);			
	
				TextView label = (TextView)v.findViewById(R.id.editphototext);
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				xoneApp app = (xoneApp) ((Activity)context).getApplication();
				
				ImageView img = (ImageView)v.findViewById(R.id.editphotoimg);
				
				int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
	
				// Usable height is the display height minus the status bar.
				int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((Activity)context).getWindow());
				
				// Negative results mean the property gave no usable size, so the defaults apply.
				// Example: a 1080×1920 screen with a 60 px status bar and no sizes gives a
				// 1070×930 row.
				int nWidth = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "width"), displaywidth - 10);
				int nHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
				
				
				if(nWidth<0){
					nWidth=displaywidth - 10;
				}
				if(nHeight<0){
					nHeight=(int)(nMaxHeight * 0.5f);
				}
				
				
				String sImgPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));
	
				// Read-only fields pass the no_picture resource as a fallback to the loader,
				// writable ones pass 0.
				Drawable dr = app.loadExternalFixedDrawableFile(context,sImgPath,(bReadOnly ? R.drawable.no_picture : 0),nWidth,0);
				
				int width = nWidth;
				int height = nHeight;
				// Before any bitmap is read, width equals nWidth, so fheight starts as nHeight;
				// this is the size used when the drawable is not a BitmapDrawable.
				int fheight = (height * nWidth) / width;
				
				
				
				if(dr!=null){
					img.setImageDrawable(dr);
					if(dr instanceof BitmapDrawable){
						width = ((BitmapDrawable) dr).getBitmap().getWidth();
						
						if(width==0)
							width = nWidth;
						
						height = ((BitmapDrawable) dr).getBitmap().getHeight();
						
						if(height==0)
							height = nHeight;
						
					
						// A bitmap narrower than the target keeps the target height and scales the
						// width. For target 700×500 and a 400×800 bitmap this gives (400×500)/800
						// = 250 px wide by 500 high.
						if(width<nWidth){
							fheight = nHeight;
							width = (width * fheight)/ height; 
						}
						else{
							// Otherwise the image is scaled to the target width. Example: target
							// width 700 and a 1400×1000 bitmap give 700 wide by 500 high.
							fheight = (height * nWidth)/ width; 
							width = nWidth;
						}
						
					}
					
					RelativeLayout.LayoutParams ly = new RelativeLayout.LayoutParams(width, fheight);
					ly.addRule(RelativeLayout.CENTER_IN_PARENT);
					img.setLayoutParams(ly);
					img.setVisibility(View.VISIBLE);
				}
				else{
					img.setVisibility(View.GONE);
				}
				
				// The row always takes the target size, independent of the picture's own size, and
				// the picture is centred inside it.
				LayoutParams lyFrame = new LinearLayout.LayoutParams(nWidth, nHeight);
				
				v.setLayoutParams(lyFrame);
				
				ImageButton bt = (ImageButton)v.findViewById(R.id.editphotoshut);			
				if(bt!=null){
					
					if(StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly && bt.getTag()==null){
						bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.signbutton));
					}
					else if(StringUtils.StringsAreEqual(sType, "VD")){
						bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.videocamera));
					}
					
					bt.setTag(sProp);
					bt.setOnClickListener(this);
	
					if(bDisableEdit){
						bt.setVisibility(View.GONE);
					}
					else{
						bt.setVisibility(View.VISIBLE);
					}
				}
				
				bt = (ImageButton)v.findViewById(R.id.editphotoclear);			
				if(bt!=null){
					bt.setTag(sProp);
					bt.setOnClickListener(this);
	
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_60);
	            	
					bt.startAnimation(anim);
					
					if(bDisableEdit){
						bt.setVisibility(View.GONE);
					}
					else{
						bt.setVisibility(View.VISIBLE);
					}
				}		
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
	}
	
	
	/**
	 * Sizes a frame from width and height strings. A negative width result becomes screen width
	 * minus 50, and a negative height result becomes 240 scaled by screen width over frame width.
	 * Example: a 1080 px screen and no width give 1030 and a height of 1080 × 240 / 1030 = 251 px
	 * in integer arithmetic.
	 */
	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight) {
		try{
			int nMaxHeight = _maxHeight;
		
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
		
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if(width<0){
				width = displaywidth-50;
			}
		
			// Heights are measured against the stored maximum height minus 5 px.
			int height = Utils.getDimensionFromString(sHeight,nMaxHeight-5);
			int fheight = 240;
			if(height<0){
				fheight = (displaywidth * fheight)/ width;
			}
			else{
				fheight=height;
			}
			
			// Editing the existing params and setting them again makes the frame lay out with the
			// new size.
			ViewGroup.LayoutParams ly = frame.getLayoutParams();
		
			ly.width = width;
			ly.height = fheight;
			frame.setLayoutParams(ly);
		
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One WebView per item, created on the first web property and reused afterwards; only that
	 * first call configures it and adds it to a frame, while every call loads the property's URL
	 * into it.
	 */
	private WebView _webView=null;
	
	/**
	 * Hosts the WebView for a 'WEB' property in a template that is registered in
	 * _listContentsView, so touches inside reach the page. When 'disablevisible' is true the
	 * template is hidden and nothing is loaded. The frame defaults to 90% by 50%.
	 */
	private  View setWebViewItem(final Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {

		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
								
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
					
				v = getItemLayout(context,objItem, parent, R.layout.editwebviewtemplate,sProp,true);
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
					
					final ProgressBar pg = (ProgressBar)v.findViewById(R.id.webviewprogress);
					final LinearLayout imgly = (LinearLayout)v.findViewById(R.id.editwebviewframe);
					
					imgly.setTag(sProp);
					
					try{

						String width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"),"90%");
						String height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"),"50%");
						
						
						String sValue = objItem.GetRawStringField(sProp);
						
						if(_webView==null){
							_webView = new WebView(context);
							
							
							
							// JavaScript, a wide viewport, overview mode and an initial scale of 1
							// make pages open zoomed out to fit, with built-in zoom controls to
							// enlarge them.
							final WebSettings wset=_webView.getSettings();
							wset.setBuiltInZoomControls(true);
							wset.setJavaScriptEnabled(true);
							
							//Soporte de ventana emergente
							wset.setJavaScriptCanOpenWindowsAutomatically(true);
							
							wset.setUseWideViewPort(true);
							wset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
							
							wset.setLoadWithOverviewMode(true);
							_webView.setInitialScale(1);
							wset.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
											
							
							
							// Links are loaded inside the same WebView rather than handed to
							// another app, and the progress bar is shown again for each
							// navigation.
							_webView.setWebViewClient(new WebViewClient() {
							    @Override
								public boolean shouldOverrideUrlLoading(WebView view, final String url){
							    	_handler.post(new Runnable() {
						            	@Override
										public void run() {
						            		pg.setVisibility(View.VISIBLE);
						            	}
						            });
							    	
							    	
							    	view.loadUrl(url);
									
							        // Then stop the default action of the event handler
							        return true;
							     }
							    
							    @Override
							    public void onPageFinished(WebView view, String url) {
							        super.onPageFinished(view, url);
							        // When the finishing page is one fixed start address, the view
							        // steps back through its whole history to the first entry.
							        // Example: at history index 3 the step is -3.
							        if(!TextUtils.isEmpty(url) && TextUtils.equals(url, "https://mobile.twitter.com/")){
								        
								        int nstepback = view.copyBackForwardList().getCurrentIndex() * -1;
								        
								        view.goBackOrForward(nstepback);
									}
							    }
								
							});
							
							// Progress updates are posted to the handler; at 100 the bar is hidden
							// 50 ms after the final update is posted and the page is scrolled to
							// its top.
							_webView.setWebChromeClient(new WebChromeClient (){
		
								@Override
								public void onProgressChanged(WebView view, int progress) {
									if (progress == 100) {
										_handler.post(new updateProgress(pg,progress));
										_handler.postDelayed(new Runnable() {
					            			
	            						  @Override
	            						  public void run() {
	            							  pg.setVisibility(View.GONE);
	            						  }
		            					}, 50);
										
										_webView.scrollTo(0, 0);
									}
									else {
									
									_handler.post(new updateProgress(pg,progress));
									}
								}
								
							});
							
							_webView.requestFocus(View.FOCUS_DOWN);
							// Touching the page requests focus for the WebView so that fields
							// inside it can take keyboard input; returning false lets the WebView
							// still handle the touch itself.
							_webView.setOnTouchListener( new View.OnTouchListener() {
					            @Override
								public boolean onTouch(View v, MotionEvent event) {
					                switch ( event.getAction() ) {
					                    case MotionEvent.ACTION_UP:
					                    case MotionEvent.ACTION_DOWN:
					                        if ( !v.hasFocus() ) {
					                            v.requestFocus();
					                        }
					                        break;
					                }
					                return false;
					            }
					        });
							
							// Sizing and attaching to the frame happen only when the WebView is
							// first created.
							resizeLayout(context,imgly,width,height);
							
							imgly.removeAllViews();
							
							
							LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
							
							imgly.addView(_webView,ly);
						}
						
						// The URL is loaded on every build and refresh, so a refresh reloads the
						// page even when the value is unchanged.
						_webView.loadUrl(Uri.parse(sValue).toString());
					}
					catch (Exception e){
					}
					
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
		
		
	}
	
	
	
	
	/**
	 * Loads a local image into img and returns false when nothing could be loaded. The context
	 * must be an Activity and the drawable a BitmapDrawable; otherwise the result is false as
	 * well.
	 */
	private boolean loadImagePicture(Context context,xoneApp app, String sWidth,String sHeight,String sImgPath, String sProp,ImageView img,
																						boolean bfixedToImage,boolean bDoAnimation){
		try{
		
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((Activity)context).getWindow());
		
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
		
			// Missing sizes fall back to the screen width and half the usable height; with
			// bfixedToImage the minimum size comes from the bitmap instead of these values.
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if(width<0){
				width = displaywidth;			
			}
		
			int height = Utils.getDimensionFromString(sHeight,nMaxHeight);
			int fheight = (int)(nMaxHeight * 0.5f);
		
			if(height>=0){
				fheight=height;
			}
		
			BitmapDrawable dr = (BitmapDrawable)app.loadExternalFixedDrawableFile(context,sImgPath,R.drawable.no_picture,width,0);
			
			if(dr!=null){
				
				// A newly created ImageView fades in over 300 ms; reused ones change image without
				// animation.
				if(bDoAnimation){

					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(300);

					img.setAnimation(anim);
				}
				img.setImageDrawable(dr);
				// Minimum sizes only stop the view from shrinking below the target; they do not
				// cap a larger picture.
				if(!bfixedToImage){
					img.setMinimumHeight(fheight);
				}
				else{
					img.setMinimumHeight(dr.getBitmap().getHeight());
				}
				if(!bfixedToImage){
					img.setMinimumWidth(width);
				}
				else{
					img.setMinimumWidth(dr.getBitmap().getWidth());
				}
				
				
				return true;
			}
			else{
				return false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Shows the property's image in imgly: an existing local file is loaded synchronously into a
	 * reused or new ImageView. When the file is missing or cannot be loaded, an ImagenLoadThread
	 * is started for the property with the 'cache/media' folder.
	 */
	private void drawImagePicture(Context context,XoneDataObject objItem,
												String sProp,LinearLayout imgly,
												String _width,String _height){
		
		if(objItem!=null){
			try{						
				File file = new File(FrameworkUtils.getAbsolutePath(context, _app.getAppName(), _app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path")));
				
				
				if(file.exists() && file.isFile()){
					Boolean bIsNew=false;
					ImageView img = null;
					
					// An empty frame gets a new ImageView and the fade-in flag; otherwise the
					// first child is taken as the ImageView from an earlier call.
					if(imgly.getChildCount()==0){
						img = new ImageView(context);
						imgly.removeAllViews();
						imgly.addView(img, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						bIsNew = true;
					}
					else{
						img = (ImageView)imgly.getChildAt(0);
					}
					
					if(loadImagePicture(context,_app,_width,_height,file.getAbsolutePath(),sProp,img,true,bIsNew)){
						return;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Reached when no local image was shown, including after an exception in the block above.
		ImagenLoadThread thimagen = new ImagenLoadThread(context, _app, objItem, sProp, imgly, false, "cache/media" );
		thimagen.execute(true);		
	}
	
	/**
	 * Builds a read-only image row: the label is the template's first child and the image frame
	 * its second. Width and height default to 90% and 50%. With 'slide-view' set the frame becomes
	 * clickable and its clicks go to onClick.
	 */
	private  View setImgItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
	
						
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
	
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);			
	
				
				v = getItemLayout(context,objItem, parent, R.layout.editimgtemplate,sProp);
				
				TextView label = (TextView)v.getChildAt(0);
				
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
	
					String _width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"),"90%");
					String _height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"),"50%");
					
					
	
					v.setVisibility(View.VISIBLE);
					LinearLayout imgly = (LinearLayout)v.getChildAt(1);
					
					imgly.setTag(sProp);
					
					drawImagePicture(context, objItem, sProp, imgly, _width,_height);
					
					// onClick checks 'slide-view' again before acting, so a frame built without it
					// stays inert.
					if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "slide-view"),false)){
						imgly.setClickable(true);
						imgly.setOnClickListener(this);	
					}					
					
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}	
		
		return v;
	}

	/**
	 * Builds a button for 'B…' types, sized by its 'width' and 'height' properties, or by
	 * 'labelwidth' in character widths when no width is given. An 'img' property replaces the
	 * background with that image and drops the text when the image loads; otherwise the standard
	 * background and the 'forecolor' text colour, default black, are used.
	 */
	private  View setButtonItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
	
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				int nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),-1);
				
				
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				if(!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				
				v = getItemLayout(context,objItem, parent, R.layout.editbuttontemplate,sProp);
				
				
				
				//Dimensiones de la ventana
				int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((Activity)context).getWindow());
				//Anchura maxima
				int nMaxWidth = context.getResources().getDisplayMetrics().widthPixels;
				
				int nWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "width"), nMaxWidth);
				int nHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
	
			
				Button bt = (Button)v.getChildAt(0);
					
				ViewGroup.LayoutParams ly = bt.getLayoutParams();
				
				
				// The width of an 'M' at the button's font gives a per-character unit plus 2 px.
				// Example: labelwidth 8 with an 'M' 20 px wide gives 8 × 22 = 176 px.
				Rect charRect = Utils.getTextSize("M", Paint.Align.LEFT, bt.getTextSize(), bt.getTypeface());
				
				if(nWidth>=0){
					ly.width=nWidth;
				}
				else{
					if(nLabelWidth>=0){
						ly.width=nLabelWidth * (charRect.width()+2);
					}
				}
				
				
				
				if(nHeight>=0){
					ly.height=nHeight;
				}
				
				if(bDisableVisible){
					if(bt.getVisibility()!=View.GONE)
						bt.setVisibility(View.GONE);
				}
				else{
					if(bt.getVisibility()!=View.VISIBLE)
						bt.setVisibility(View.VISIBLE);
				}
				
				
				String sImagen = objItem.FieldPropertyValue(sProp, "img");	
				
				if (!TextUtils.isEmpty(sImagen)) {					
					
					xoneApp app = (xoneApp) ((Activity)context).getApplication();
					
					String sPathImagen = Utils.getAbsolutePath(context, 
							app.getAppName(), 
							app.getExecutionPath(), 
							sImagen, 
							false, 
							2);
					
					// The path goes through XoneFileManager.getLocaleFileName with the app's
					// translation setting before the image is loaded.
					sPathImagen = XoneFileManager.getLocaleFileName(context,sPathImagen,app.useTranslation());
					
					// ly.width and ly.height may still be the layout constants rather than pixels
					// when no size was set.
					Drawable dr = app.loadExternalFixedDrawableFile(context,sPathImagen,0,ly.width, ly.height);
					if(dr!=null){
					
						bt.setBackgroundDrawable(dr);
						bt.setText(null);
					}
					else{
						bt.setText(sLabel);
					}
				}
				else{
					bt.setClickable(true);
					bt.setBackgroundResource(R.drawable.buttontemplate);
					
					String sForeColor =objItem.FieldPropertyValue(sProp, "forecolor");
					int nForecolor=Color.BLACK;
					if (!TextUtils.isEmpty(sForeColor)) {
						try {
							nForecolor = Color.parseColor(sForeColor);
						}
						catch(Exception e){
							
						}
					}
					bt.setTextColor(nForecolor);
					bt.setText(sLabel);
				}
				// The 10 dp vertical padding applies in both branches, image or text.
				bt.setPadding(0, 
						Utils.convertFromDIPtoPixel(context,10), 
						0, 
						Utils.convertFromDIPtoPixel(context,10));
				
				
				
				
				bt.setEnabled(!bDisableEdit);
				bt.setTag(sProp);
							
				// Horizontal scrolling with a fading edge keeps long labels on a single line.
				bt.setHorizontallyScrolling(true);
				bt.setHorizontalFadingEdgeEnabled(true);
				bt.setHorizontalScrollBarEnabled(false);
				
				bt.setOnClickListener(this);
				
				
				bt.setLayoutParams(ly);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
	}

	/**
	 * Shows the property title as a text label styled by CSS, with no value and no listener. A
	 * 'labelwidth' of 0 hides the text but keeps the row.
	 */
	private  View setLabelItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		
		LinearLayout v=null;
		
		if(objItem!=null && prop!=null){
			try{
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
	
				FormulaUtils parse = new FormulaUtils();
				Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
				
				v = getItemLayout(context,objItem, parent, R.layout.editlabeltemplate,sProp);
				
				
				
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem,prop,1);
				
				TextView label = (TextView)v.getChildAt(0);
				
				XoneCSS.applyFormatToLabel(label, cssObj);
				
				if(nLabelWith.equals(0)){
					label.setVisibility(View.GONE);
				}
				else{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				
				if(bDisableVisible){
					v.setVisibility(View.GONE);
				}
				else{
					v.setVisibility(View.VISIBLE);
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return v;
	}

	
    
     
    /**
     * Builds date, date-time and time-only rows. The stored value may be a Date, a
     * GregorianCalendar or a string; it is formatted with the device's locale date and time
     * formats into separate date and time boxes, each with its own picker button. Time-only fields
     * ('T' type with mask 'Hh#:#Mm') hide the date box and its button and keep only the time part.
     */
    private View setDateItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
    	
    	
    	LinearLayout v=null;    	
    	if(objItem!=null && prop!=null){
    		try{
    			String sProp = prop.getPropName();
    			String sType = objItem.FieldPropertyValue(sProp, "type");
    			
    			// The same test in setPropItem routes such 'T' fields here instead of to
    			// setEditItem.
    			Boolean bOnlyTime =(sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask")));
    			
    			String sLabel = objItem.PropertyTitle(sProp);
    			Integer nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"),12);
    			
    			
    			FormulaUtils parse = new FormulaUtils();
    			Boolean bDisableVisible = parse.evalFormula(objItem.getOwnerCollection(),objItem, objItem.FieldPropertyValue(sProp,"disablevisible"));
    			
    			if(!bDisableEdit)
    				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
    			
    			Object value;
    			StringBuilder sDate=null;
    			StringBuilder sTime=null;
    			value = objItem.get(sProp);
    			// Each accepted value yields sDate and, for 'DT' or time-only fields, sTime; a
    			// null value leaves both null so the boxes are cleared.
    			if(value!=null) {
    				if(value instanceof Date) {
    					if (bOnlyTime) {
    						sDate = null;
    						sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format((Date)value));
    					}
    					else {
	    					if(sType.equals("DT")) {
	    						sDate = new StringBuilder( Utils.getDateFormatLocale(context, (Date)value));
	    						
	    						sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format((Date)value));
	    					}
	    					else {
	    						sDate = new StringBuilder( Utils.getDateFormatLocale(context, (Date)value));
	    					}
    					}
    					
    				}
    				else if(value instanceof GregorianCalendar){
    					
    					if (bOnlyTime) {
    						sDate = null;
    						sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format(((GregorianCalendar)value).getTime()));
    					}
    					else {
	    					if(sType.equals("DT")) {
	    						sDate = new StringBuilder( Utils.getDateFormatLocale(context, (GregorianCalendar)value));
	    						
	    						sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format(((GregorianCalendar)value).getTime()));
	    					}
	    					else {
	    						sDate = new StringBuilder( Utils.getDateFormatLocale(context, (Calendar)value));
	    					}
    					}
    				}
    				else{
    					
    					String sTmp = (String)value;
    					if(sTmp.length()>0){
    						try{
    							
    							// Time-only strings are shown as stored, without parsing.
    							if (bOnlyTime) {
    								sDate = null;
    								sTime = new StringBuilder(sTmp);
    							}
    							else {
									// The source pattern comes from
									// Utils.getCorrectFormatFromStringDate based on the string; a
									// parse failure leaves both boxes empty.
									SimpleDateFormat sdfSource = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sTmp));
									
									Date dt = sdfSource.parse(sTmp);
									if(sType.equals("DT")) {
										sDate = new StringBuilder( Utils.getDateFormatLocale(context, dt));
										sTime = new StringBuilder(android.text.format.DateFormat.getTimeFormat(context).format(dt));
									}
									else {
										sDate = new StringBuilder( Utils.getDateFormatLocale(context, dt));
									}
    							}
							}
							catch(Exception e){
								sDate=null;
							}
    					}
    				}
    			}
    			

    	
    			
    			v = getItemLayout(context,objItem, parent, R.layout.editdatetemplate,sProp);
    			
    			XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem,prop,1);
    			
    			TextView label = (TextView)Utils.getViewFirstID(v, R.id.editdatelabel);
    			
    			int nTextFieldSize = cssObj.nTextFieldSize;
    			
    			// For 'DT' and 'TT' the date box is narrowed by 8 units to leave room for the time
    			// box; the shared CSS object gets its earlier size back at the end.
    			if(sType.equals("DT") || sType.equals("TT")){
    				cssObj.nTextFieldSize = nTextFieldSize - 5 - 3;
    			}
    			
    			XoneCSS.applyFormatToLabel(label, cssObj);
    			    			
    			
    			if(nLabelWith.equals(0)){
    				label.setVisibility(View.GONE);
    			}
    			else{
    				label.setVisibility(View.VISIBLE);
    				label.setText(sLabel);
    			}
    			
    			TextView txt = (TextView)Utils.getViewFirstID(v, R.id.editdatetext);
    			
    			XoneCSS.applyFormatToTextBox(context, txt,cssObj,!bDisableEdit, false);
    			
    			if(sDate==null){
    				txt.setText(null);
    			}
    			else{
    				txt.setText(sDate.toString());
    			}
    			txt.setTag(sProp);

    			txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    			
    			if (bOnlyTime) {
    				txt.setVisibility(View.GONE);
    			}
    			
    			ImageView img = (ImageView)Utils.getViewFirstID(v, R.id.editdatebutton);
    			img.setTag(sProp);
    			if(!bDisableEdit){				
    				img.setOnClickListener(this);
    				img.setVisibility(View.VISIBLE);
    			}
    			else{
    				img.setVisibility(View.GONE);
    			}	
    			
    			if(bOnlyTime) {
    				img.setVisibility(View.GONE);
    			}
    			
    			
    			
    			TextView txtTime = (TextView)Utils.getViewFirstID(v, R.id.edittimetext);
    			ImageView imgTime = (ImageView)Utils.getViewFirstID(v, R.id.edittimebutton);
    			
    			txtTime.setTag(sProp);
    			
    			txtTime.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    			
    			imgTime.setTag(sProp);
    			
    			// The time box is formatted with no label and a field size of 5 on the same CSS
    			// object.
    			cssObj.nLabelWidth=0;
    			cssObj.nTextFieldSize = 5;
    		
    			XoneCSS.applyFormatToTextBox(context, txtTime, cssObj,!bDisableEdit, false);
    			
    			// Without a time part the date box takes 75% of the row by weight and the time
    			// controls are hidden.
    			if(!sType.equals("DT") && !sType.equals("TT") &&  !bOnlyTime){	
    				txtTime.setText(null);
    				txtTime.setVisibility(View.GONE);
    				imgTime.setVisibility(View.GONE);
    				txt.setLayoutParams(new LinearLayout.LayoutParams (0, LayoutParams.WRAP_CONTENT, 0.75f));
    			}
    			else{
    				if(sTime==null){
    					txtTime.setText(null);
    				}
    				else{
    					txtTime.setText(sTime.toString());
    				}
    				
    				txt.setGravity(Gravity.LEFT);
    
    				txtTime.setVisibility(View.VISIBLE);
    				
    				if(!bDisableEdit){		
    					imgTime.setOnClickListener(this);				
    					imgTime.setVisibility(View.VISIBLE);
    				}
    				else{
    					imgTime.setVisibility(View.GONE);
    				}
    			}
    			cssObj.nTextFieldSize = nTextFieldSize;
    			
    			if(bDisableVisible){
    				v.setVisibility(View.GONE);
    			}
    			else{
    				v.setVisibility(View.VISIBLE);
    			}
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return v;    
    }
     
    
		
	/**
	 * Overload that tags the template '##ITEM##' plus the property name and can register it as a
	 * content view.
	 */
	private LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent,int id, String sProp, boolean addToContentView) {
		return getItemLayout(context,objItem, parent,id, sProp, "##ITEM##"+sProp,addToContentView);
	}
	
	/**
	 * Same tag, without registering the template as a content view.
	 */
	private LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent,int id, String sProp) {
		return getItemLayout(context,objItem, parent,id, sProp, "##ITEM##"+sProp,false);
	}
	
	
	/**
	 * Finds a control template by tag under parent or inflates layout id and tags it, so a refresh
	 * reuses the same views. Only newly inflated templates are added to _listContentsView. Padding
	 * comes from 'lmargin', 'tmargin', 'rmargin' and 'bmargin' in units of 10 dp, or 1 px each on
	 * error. Example: lmargin 1.5 at density 2.0 gives 1.5 × 20 = 30 px.
	 */
	private LinearLayout getItemLayout(Context context, XoneDataObject objItem, ViewGroup parent,int id, String sProp, String sTag, boolean addToContentList) {
		LinearLayout v= (LinearLayout)parent.findViewWithTag(sTag);
		if (v==null){
			v = (LinearLayout)ViewGroup.inflate(context, id, null);
			v.setTag(sTag.toString());
			if(addToContentList) {
				if(_listContentsView==null)
					_listContentsView = new ArrayList<View>();
				_listContentsView.add(v);
			}
		}
		
		try {
			Double lMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "lmargin"),0.0);
			Double rMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "rmargin"),0.0);
			Double tMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "tmargin"),0.0);
			Double bMargin = Utils.getDoubleValue(objItem.FieldPropertyValue(sProp, "bmargin"),0.0);
			
			v.setPadding(
					(int)(Utils.convertFromDIPtoPixel(context,10) * lMargin), 
					(int)(Utils.convertFromDIPtoPixel(context,10) * tMargin), 
					(int)(Utils.convertFromDIPtoPixel(context,10) * rMargin), 
					(int)(Utils.convertFromDIPtoPixel(context,10) * bMargin));
		}
		catch (Exception e) {
			v.setPadding(1, 1, 1, 1);
		}
		
		return v;
	}
	
	
	/**
	 * Frame counterpart of getItemLayout: with bAllParentTree it searches the whole subtree
	 * through Utils.getViewFirstTag, otherwise parent.findViewWithTag, then pads from the frame's
	 * 'lpadding', 'tpadding', 'rpadding' and 'bpadding' in 10 dp units. Inflated frames are not
	 * attached here; getLineFromFrame adds them to a line.
	 */
	private LinearLayout getFrameLayout(Context context, XoneDataObject objItem, ViewGroup parent,int id, String sFrame,String sTag, boolean bAllParentTree) {
		LinearLayout v;
		if(bAllParentTree){
			v= (LinearLayout)Utils.getViewFirstTag(parent,sTag);
		}
		else{
			v= (LinearLayout)parent.findViewWithTag(sTag);
		}
		
		if (v==null){
			v = (LinearLayout)ViewGroup.inflate(context, id, null);
			v.setTag(sTag.toString());
			
		}
		
		try {
			Double lMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "lpadding"),0.0);
			Double rMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "rpadding"),0.0);
			Double tMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "tpadding"),0.0);
			Double bMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "bpadding"),0.0);
			
			v.setPadding(
					(int)(Utils.convertFromDIPtoPixel(context,10) * lMargin), 
					(int)(Utils.convertFromDIPtoPixel(context,10) * tMargin), 
					(int)(Utils.convertFromDIPtoPixel(context,10) * rMargin), 
					(int)(Utils.convertFromDIPtoPixel(context,10) * bMargin));
		}
		catch (Exception e) {
			v.setPadding(1, 1, 1, 1);
		}
		
		return v;
	}
	
	
	/**
	 * RelativeLayout variant used by the photo and video rows; it sets no padding and never
	 * registers the view.
	 */
	private RelativeLayout getItemLayout2(Context context, ViewGroup parent,int id,String sProp){
		StringBuilder sTag= new StringBuilder("##ITEM##");
		sTag.append(sProp);
		
		RelativeLayout v= (RelativeLayout)parent.findViewWithTag(sTag.toString());
		if (v==null){
			v = (RelativeLayout)ViewGroup.inflate(context, id, null);
			v.setTag(sTag.toString());
		}		
		return v;
	}
	
	/**
	 * Central dispatcher: finds or creates the FrameLayout tagged '##FRAME##' plus the property
	 * name, picks a builder from the type, view mode, readonly and link settings, and on first
	 * creation adds the builder's view inside it. Returns the FrameLayout, or null when objItem or
	 * prop is null or an exception occurs; a type with no matching builder still returns the empty
	 * frame.
	 */
	private View setPropItem(Context context,ViewGroup parent, XoneDataObject  objItem, PropData  prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		
		

		FrameLayout ly=null;
		if(objItem!=null && prop!=null){
			try{
				
				Boolean bNew=false;
				StringBuilder sTag= new StringBuilder("##FRAME##");
				sTag.append(prop.getPropName());
				ly = (FrameLayout)parent.findViewWithTag(sTag.toString());
				bNew = (ly==null);
				
				
				if (bNew) {
					ly = new FrameLayout(context);
					
					int separatePx = Utils.convertFromDIPtoPixel(context,1);
					// New frames get 2 dp side padding and 1 dp top and bottom padding when bStart
					// and bEnd are set, which createView and RefreshContentView always pass.
					ly.setPadding(
							Utils.convertFromDIPtoPixel(context,2), 
							(bStart.booleanValue() ? separatePx: 0), 
							Utils.convertFromDIPtoPixel(context,2), 
							(bEnd.booleanValue()  ? separatePx: 0));
								
					ly.setTag(sTag.toString());
				
				}
				
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				
				String sLinkedTo = objItem.FieldPropertyValue(sProp, "linkedto");
				String sLinkedFiled = objItem.FieldPropertyValue(sProp, "linkedfield");
	
				Boolean bOnlyTime =(sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask")));
				
				// An empty type defaults to 'T' and so reaches setEditItem.
				if (StringUtils.IsEmptyString(sType)) {
					sType = "T";
				}
				
				View v=null;
				
				
				// 'Z' content picks a builder by 'viewmode'; unknown or missing modes use
				// setContentItem.
				if(sType.equals("Z")){
					String sViewMode = objItem.FieldPropertyValue(sProp, "viewmode");
					
					
					if(StringUtils.StringsAreEqual("picturemap", sViewMode)){
						v = setPictureMapItem(context, ly,objItem, prop, bStart, bEnd, bLast, bDisableEdit);
					}
					else if(StringUtils.StringsAreEqual("mapview", sViewMode)){
						v = setMapViewItem(context, ly,objItem, prop, bStart, bEnd, bLast, bDisableEdit);
					}
					else if(StringUtils.StringsAreEqual("slideview", sViewMode)){
						v = setSlideContentItem(context, ly,objItem, prop, bStart, bEnd, bLast, bDisableEdit);
					}
					else if(StringUtils.StringsAreEqual("expanview", sViewMode)){
						v = setExpandableContentItem(context, ly,objItem, prop, bStart, bEnd, bLast, bDisableEdit);
					}
					else{	
						v = setContentItem(context, ly, objItem, prop, bStart, bEnd, bLast, bDisableEdit);
					}					
				}
				else if(sType.equals("IMG")){
	
					// 'readonly' defaults to true, so images are display-only unless the property
					// sets it to false, which selects the photo row with capture buttons.
					if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp,"readonly"),true)){
						v = setImgItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
					}
					else{
						v = setPhotoItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
					}
				}
				else if(sType.equals("WEB")){
					v = setWebViewItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);				
				}
				else {
					// A field with both 'linkedto' and 'linkedfield' is a lookup and takes
					// precedence over every type check below.
					if(!StringUtils.IsEmptyString(sLinkedTo) && !StringUtils.IsEmptyString(sLinkedFiled))	{
						if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "showinline"),false) || _app.getCompatibilityMode()){
							v = setEditInlineItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);								
						}
						else{
							v = setMapCollItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
						}
					}
					else{							
						
						// Order matters: 'NC' is tested before any 'N' type and 'TL' before the
						// general 'T' prefix, otherwise checkboxes and labels would be built as
						// text boxes.
						if(sType.startsWith("B")){
							v = setButtonItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);				
						}
						else if(sType.equals("VD")){
							v = setVideoItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);				
						}
						else if(sType.equals("PH")){
							v = setPhotoItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
						}
						else if(sType.equals("NC")){
							v = setCheckBoxItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
						}
						else if(sType.startsWith("N")){
							v = setEditItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
						}
						else if (sType.startsWith("D") || bOnlyTime){
							v =setDateItem( context,  ly, objItem,  prop, bStart,  bEnd, bDisableEdit);						 		
						}
						else if(sType.equals("TL")) {
							v = setLabelItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);				
						}
						else if(sType.equals("AT")) {
							v = setAttachItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);				
						}
						else if(sType.startsWith("T") || sType.startsWith("X")){
							
							v = setEditItem(context, ly, objItem, prop, bStart, bEnd, bDisableEdit);
						}
					}
				}
				
				if (bNew) {
					
					if(v!=null){
					
						ViewGroup.LayoutParams vly = v.getLayoutParams();
						
						// Builders that set their own layout params, such as photo rows and
						// content templates, keep them; others get wrap-content LinearLayout
						// params inside the FrameLayout.
						if (vly==null) 
							ly.addView(v, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
						else
							ly.addView(v,vly);
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				ly = null;
			}
		}
	
		return ly;
	}
	
	/**
	 * Prefixes 'tel:' to a non-empty number, so '12345' becomes 'tel:12345'; empty or null input
	 * yields null.
	 */
	private String createTelUrl(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		
		return "tel:" + number;
	}
	
	/**
	 * Starts a direct call with ACTION_CALL, which needs the CALL_PHONE permission; the only
	 * caller passes non-empty numbers, so Uri.parse never receives null.
	 */
	private void createPhoneCall(Context context,String number){
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(createTelUrl(number)));
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_parent.startActivity(intent);
	}
	
	/**
	 * Every click first marks this view as selected in the parent list. Most cases then write any
	 * pending text edit through updateLastFocusView and act only if that succeeds.
	 */
	@Override
	public void onClick(View v) {
		try{
			
			_parentView.setIsViewSelected(XoneContentObjectView.this);
			
			// Cases are keyed by view ids from the inflated templates; the property is read from a
			// view's tag, which the builders set to the property name.
			switch (v.getId()) {
	
			case R.id.editatttext:
			{
					if (updateLastFocusView()) {
						
						View vtxt = Utils.getViewFirstID(v, R.id.editatttext);
						
						if (vtxt!=null) {
							String sProp = (String)v.getTag();
	
							setPropSelected(sProp);
							setViewSelected(vtxt);
							
							if (!TextUtils.isEmpty(sProp)) {
								viewAttachIntent(sProp);
								
							}
						}
					}
				
			}
			break;
			case R.id.editattviewbutton:
			{
					if (updateLastFocusView()) {
						
						View vtxt = Utils.getViewFirstID(v, R.id.editatttext);
						if (vtxt!=null) {					
							String sProp = (String)v.getTag();
	
							setPropSelected(sProp);
							setViewSelected(vtxt);
							
							if (!TextUtils.isEmpty(sProp)) {
								loadAttachmentIntent();
								
							}
						}
					}
			}
			break;
			case R.id.editattcancel:
			{
					if (updateLastFocusView()) {
						
						View vtxt = Utils.getViewFirstID(v, R.id.editatttext);
						if (vtxt!=null) {					
							String sProp = (String)v.getTag();
	
							setPropSelected(sProp);
							setViewSelected(vtxt);
							
							if (!TextUtils.isEmpty(sProp)) {
								// Clearing writes null through the background update and empties
								// the text at once without waiting for the write.
								UpdateDataObjecValue(_objItem, sProp, new Object[]{null});								
								((TextView)vtxt).setText(null);
								ImageView imgcancel = (ImageView)Utils.getViewFirstID(vtxt, R.id.editattcancel);
								if (imgcancel!=null) {
									imgcancel.setVisibility(View.GONE);
								}
							}
						}
					}
			}
			break;
			
			
			// Runs the property's 'method': 'startnavigator…' opens a map, and 'executenode(name)'
			// sets result code 10 and runs that node on a new thread. Example: 'executenode(save)'
			// has '(' at index 11 and ')' at 16, so the name is 'save'.
			case R.id.editviewbutton:
			{
					if (updateLastFocusView()) {
						String sProp = (String)v.getTag();
						
						if (!StringUtils.IsEmptyString(sProp)) {
							
								String sMethod;
								
								setPropSelected(sProp);
								setViewSelected(v);
								setScrollSelected(getScrollX(), getScrollY());
								
								sMethod = _objItem.FieldPropertyValue(sProp, "method");
								
								if (!StringUtils.IsEmptyString(sMethod)) {
									sMethod=sMethod.trim();
									
									if (sMethod.toLowerCase().startsWith("startnavigator")) {
										createMapView(_objItem,sProp);
									}
									else if (sMethod.toLowerCase().startsWith("executenode")){
										
										_parent.setresultCode(10);
									
										
										int n = sMethod.indexOf("(");
										int n1 = sMethod.indexOf(")");
										if (n>10 && n<n1) {
											
											_NodeName = sMethod.substring(n+1,n1);
											
											if(!StringUtils.IsEmptyString(_NodeName)){
												new Thread(new EditViewExecuteNode(_app, _parent,_objItem, _handler, _NodeName)).start();	
											}
										}
									}							
								}
							
							
						}
					}
			}
			break;
			case R.id.editcombobutton:
			{
				
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					View txt = Utils.getViewFirstID(v, R.id.editcombotext);
					if (txt!=null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSelected(getScrollX(), getScrollY());
						// Dialog ids are handled by the parent activity; the property, view and
						// scroll position stored just before tell it which field the dialog is
						// for.
						_parent.showDialog(2002);
					}
				}
			}
			break;
			
			case R.id.editcombotel:
			case R.id.editmapcoltel:
			case R.id.editextrabt:
			{
				
				// Each phone button reads the text of the box in its own row, found by the box id
				// matching the button id; an empty box places no call.
				if (updateLastFocusView()) {
				String sProp = (String)v.getTag();
				
				String sPhoneNumber;
				View vtxt = null;
				if (v.getId()==R.id.editextrabt) {
					vtxt = Utils.getViewFirstID(v, R.id.edittext);
				}
				else if (v.getId()==R.id.editmapcoltel) {
					vtxt = Utils.getViewFirstID(v, R.id.editmapcolltext);
				}
				else if (v.getId()==R.id.editcombotel) {
					vtxt = Utils.getViewFirstID(v, R.id.editcombotext);
				}
				
				sPhoneNumber = Utils.getValueFromView(vtxt);
				
				if (!TextUtils.isEmpty(sPhoneNumber)) {
					createPhoneCall(_parent, sPhoneNumber);	
				}
				}
			}
			break;
			case R.id.editdatebutton:
			{
	
				// The property comes from the date box's tag rather than the button's, though
				// setDateItem gives both the same name.
				if (updateLastFocusView()) {
	
					View vtxt = Utils.getViewFirstID(v, R.id.editdatetext);
					
					String sProp = (String)vtxt.getTag();
					
					if (!StringUtils.IsEmptyString(sProp)) {
						setPropSelected(sProp);
						setViewSelected(vtxt);
						setScrollSelected(getScrollX(), getScrollY());
						_parent.showDialog(2000);
					}		
				}
			}
			break;
			case R.id.edittimebutton:
			{
	
				if (updateLastFocusView()) {
	
					View vtxt = Utils.getViewFirstID(v, R.id.edittimetext);
					
					String sProp = (String)vtxt.getTag();
					
					if (!StringUtils.IsEmptyString(sProp)) {
						setPropSelected(sProp);
						setViewSelected(vtxt);
						setScrollSelected(getScrollX(), getScrollY());
						_parent.showDialog(2001);
					}
				}			
			}
			break;
			case R.id.editimgframe:	
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					
					if (!StringUtils.IsEmptyString(sProp)) {
						if(StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "slide-view"),false)){
							setPropSelected(sProp);
							setViewSelected(v);
							setScrollSelected(getScrollX(), getScrollY());
							_parent.showDialog(2014);
						}
					}
				}
				break;
			case R.id.editmapcollbutton:
			{
				// Opens the lookup list for the collection named by the linked field's 'mapcol',
				// passing its 'nomenmask' and a filter, with request code 506; doResultMapColl
				// writes a chosen id into the linked field.
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					EditText txt = (EditText)Utils.getViewFirstID(v, R.id.editmapcolltext);
					
					if (txt!=null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSelected(getScrollX(), getScrollY());
						
						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
						
						if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
							String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");				
							String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
							String sFilter = _objItem.FieldPropertyValue(sLinkedTo, "filter", false);
							
							
							if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {
								
								XoneDataCollection mapcol = _app.appData().GetCollection(sMapCol);
								
								
								if(mapcol==null){
									_app.ShowMessageBox(-1, "Error", "La colecci\u00f3n "+sMapCol+" no existe.", "##DEFAULT##", "##DEFAULT##", 1);
									return;
								}
								
								
								// 'filter' is read first and 'linkfilter' only when it is empty.
								if(StringUtils.IsEmptyString(sFilter)){
									sFilter = _objItem.FieldPropertyValue(sLinkedTo, "linkfilter", false);
								}
								
								if(!StringUtils.IsEmptyString(sFilter)){
									sFilter = _objItem.PrepareSqlString(sFilter);
								}
								
								
								String sMask = mapcol.CollPropertyValue("nomenmask");
								
								Intent intent = new Intent(_parent,MapCollListExtended.class);
								intent.setAction("android.intent.action.MAIN");
								intent.putExtra("collname", sMapCol);
								
								if(!TextUtils.isEmpty(sMask)){
									intent.putExtra("mask", sMask);
								}							
								
								String sMapTxtVal = Utils.getValueFromView(txt);
								
								// Typed text counts only when it differs from the stored value.
								// Example: filter "name like '##VAL##%'" and typed 'Ma' give "name
								// like 'Ma%'"; with no filter and linked field NAME the result is
								// "NAME like '%Ma%'".
								if(!TextUtils.isEmpty(sFilter)){
									
									if(!TextUtils.equals(_objItem.GetRawStringField(sProp),sMapTxtVal) && !TextUtils.isEmpty(sMapTxtVal)){
										//Se duplican las comillas simples para no romper la consulta
										sFilter = sFilter.replace("##VAL##", sMapTxtVal.replace("'", "''"));
									}
									else{
										sFilter = sFilter.replace("##VAL##", "");
									}
								}
								else{
									if(!TextUtils.equals(_objItem.GetRawStringField(sProp),sMapTxtVal) && !TextUtils.isEmpty(sMapTxtVal)){
										StringBuilder bld = new StringBuilder(sLinkedField);
										bld.append(" like '%");
										bld.append(sMapTxtVal.replace("'", "''"));
										bld.append("%'");
										sFilter = bld.toString();
									}
									else{
										sFilter = null;
									}								
								}
								
								// The filter passes through PrepareSqlString again before it is
								// sent; one read from 'filter' or 'linkfilter' was already
								// prepared once above.
								if(!TextUtils.isEmpty(sFilter))
									intent.putExtra("filter",_objItem.PrepareSqlString(sFilter));
								
								intent.putExtra("mapfld",sMapFld);
								_parent.startActivityForResult(intent,506);
							}
							
							
						}
					}
				}
			}
			break;
			// Clears the linked field itself rather than the text box: numeric linked types get 0
			// and others an empty string, with a forced full refresh so the box shows the change.
			case R.id.editmapcolldelete:
			{
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					EditText txt = (EditText)Utils.getViewFirstID(v, R.id.editmapcolltext);
					
					if (txt!=null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSelected(getScrollX(), getScrollY());
						
						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
						
						if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
							String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");				
							String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
							
							
							if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {
								
								String sType = _objItem.FieldPropertyValue(sLinkedTo, "type");
								if(TextUtils.isEmpty(sType)){
									sType = "T";
								}
								
								
								if(sType.startsWith("N")){
									UpdateDataObjecValue(_objItem, sLinkedTo, new Object[]{0},true);
								}
								else{
									UpdateDataObjecValue(_objItem, sLinkedTo, new String[]{""},true);
								}
							}
						}
					}
				}
			}
			break;
			
			// Restores the linked field to its recorded old value when there is one, otherwise
			// writes its current value again, then forces a full refresh.
			case R.id.editmapcollundo:
			{
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					EditText txt = (EditText)Utils.getViewFirstID(v, R.id.editmapcolltext);
					
					if (txt!=null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSelected(getScrollX(), getScrollY());
						
						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
						
						if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
							String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");				
							String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
							
							
							if (!StringUtils.IsEmptyString(sMapCol) && !StringUtils.IsEmptyString(sMapFld)) {	
								
								Object oOldValue;
								
								if (_objItem.getOldItem(sLinkedTo)!=null) {
									oOldValue = _objItem.getOldItem(sLinkedTo);
								}
								else {
									oOldValue = _objItem.get(sLinkedTo);
								}
								
								
								UpdateDataObjecValue(_objItem, sLinkedTo, new Object[]{oOldValue},true);
							}
						}
					}
				}
			}
			break;
			case R.id.mapviewbt:
			{
				
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					
					if (!StringUtils.IsEmptyString(sProp)) {
					
						setPropSelected(sProp);
						setViewSelected(v);
						setScrollSelected(getScrollX(), getScrollY());
						
						createMapView(_objItem, sProp);
					}
				}
			}
			break;
			// The capture action depends on the type: writable 'IMG' opens signature capture, 'VD'
			// video capture, anything else the camera. Clearing the selected view means
			// updateLastFocusView finds no pending text.
			case R.id.editphotoshut:
			{
				if (updateLastFocusView()) {
					String sProp = (String)v.getTag();
					
					
					setPropSelected(sProp);
					setViewSelected(null);
					
					String sType = _objItem.FieldPropertyValue(sProp, "type");
					
					if (StringUtils.StringsAreEqual(sType, "IMG") && !StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp,"readonly"),true)) {
						loadSignIntent();
					}
					else if (StringUtils.StringsAreEqual(sType, "VD")) {
						loadVideoIntent();
					}
					else {
						loadPhotoIntent();
					}
				}
			
			}
			break;
			case R.id.editphotoclear:
			{
				if (updateLastFocusView()) {
									
					String sProp = (String)v.getTag();
					
					setPropSelected(sProp);
					setViewSelected(null);
					
					if (!TextUtils.isEmpty(sProp)) {
						// Clears the stored picture or video and asks the parent activity to
						// refresh.
						UpdateDataObjecValue(_objItem,sProp, new Object[]{null});
						Refresh();
					}
				}
			}
			break;
			// Does not go through updateLastFocusView; the slider is two parents above its button
			// and switches view using the screen width.
			case R.id.editslidebutton:
			{
				XoneContentSlider slide = (XoneContentSlider)v.getParent().getParent();
				slide.changeView(getContext(), _parent.getResources().getDisplayMetrics().widthPixels);
				
			}
			break;
			// Plays the stored video in XoneVideoView, passing the resolved absolute path as the
			// 'path' extra.
			case R.id.editvideoimg:
				if (updateLastFocusView()) {
				String sProp = (String)v.getTag();
				
				
				setPropSelected(sProp);
				setViewSelected(null);
				
				if (!TextUtils.isEmpty(sProp)) {
					
					String sVideoPath = FrameworkUtils.getAbsolutePath(_parent,_app.getAppName(), _app.getExecutionPath(), _objItem, sProp, _objItem.FieldPropertyValue(sProp, "path"));
					
					
					Intent intent = new Intent(_parent, XoneVideoView.class);
					
					intent.setAction("android.intent.action.MAIN");

					intent.putExtra("path", sVideoPath);
					
					_parent.startActivity(intent);
					
				}
			}
			break;
			// Empties only the text box, not the data object; the new value is written when the
			// box loses focus. The delete button hides itself, shows undo and opens the keyboard
			// on the box.
			case R.id.editdelete:
				
				View vtxt = Utils.getViewFirstID(v, R.id.edittext);
				
				if (vtxt!=null) {
					
					String sProp = (String)vtxt.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						
						String sValue = null;
						((EditText)vtxt).setText(sValue);
						
						ImageButton btUndo = (ImageButton)Utils.getViewFirstID(v, R.id.editundo);
						
						btUndo.setBackgroundResource(R.drawable.undo_icon);
						v.setVisibility(View.GONE);
						btUndo.setVisibility(View.VISIBLE);
						btUndo.setClickable(true);
						vtxt.requestFocus();
						InputMethodManager mgr = (InputMethodManager) _parent.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(vtxt, InputMethodManager.SHOW_IMPLICIT);
													
					}
				}
				
				
				
				break;
			case R.id.editundo:
				
				// vtxt is the variable declared in the editdelete case, since all cases of a
				// switch share one block scope.
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				
				if (vtxt!=null) {
					
					String sProp = (String)vtxt.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						
						String sOldValue;
						
						if (_objItem.getOldItem(sProp)!=null) {
							sOldValue = String.valueOf(_objItem.getOldItem(sProp));
						}
						else {
							sOldValue = _objItem.GetRawStringField(sProp);
						}
						
						if(sOldValue!=null){
							((EditText)vtxt).setText(sOldValue);
							((EditText)vtxt).setSelection(sOldValue.length());
						}
						else{
							((EditText)vtxt).setText(null);
						}
						
						UpdateDataObjecValue(_objItem, sProp, sOldValue);
						vtxt.requestFocus();
					}
				}
				break;
			default:
				break;
		}
		
		}
		catch(Exception e){
			// Any exception from a click is reported through the error handler with the app data
			// instead of reaching the framework.
			ErrorsJobs.ErrorMessage(_handler, "", e,_app.appData());
		}
	}
	

	/**
	 * Name of the property the user last acted on; dialogs, date and time results, lookup results
	 * and updateLastFocusView all read it.
	 */
	public String _propSelected;

	@Override
	public void setPropSelected(String value){
		_propSelected = value;
	}
	
	@Override
	public String getPropSelected(){
		return _propSelected;
	}
	
	
	
	
	/**
	 * View that last took focus or was clicked; updateLastFocusView writes its text back only when
	 * it is an edittext box, and setCurrentDateTimeValue reads the sibling date and time boxes
	 * from its parent.
	 */
	public View _viewSelected;
	
	@Override
	public void setViewSelected(View value){
		_viewSelected = value;
	}
	
	/**
	 * For edittext boxes, gaining focus records the selection and applies focused formatting, and
	 * losing focus restores normal formatting and writes the typed text to the data object. Lookup
	 * boxes only get selection and formatting here. Nothing happens while the parent activity is
	 * refreshing.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		if (_parent.getisRefreshing()) {
			
			return;
		}
		
		
		if (v.getId() == R.id.edittext) {
			
			String sProp = (String)v.getTag();
			
			XoneCSSTextBox cssObj=null;
			
			try {
				cssObj = new XoneCSSTextBox(_objItem,sProp,1);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
	        if (hasFocus) {
        		setViewSelected(v);      
        		setPropSelected(sProp);
	            setScrollSelected(getScrollX(), getScrollY());
	            
	            XoneCSS.applyFormatToTextBox(_parent, (EditText)v, cssObj, true, true);
	        } else {

	        	String sValue = ((EditText)v).getText().toString();
	        	
	        	XoneCSS.applyFormatToTextBox(_parent, (EditText)v, cssObj, true, false);
	        	
	            try {
	            	UpdateDataObjecValue(_objItem, sProp, sValue);
	            	
	            }
	            catch (Exception e) {
	            	ErrorsJobs.ErrorMessage(_parent.handler, "", e,_app.appData());
				}
	            
	       
	        }
		}
		else if(v.getId() == R.id.editmapcolltext) {
			String sProp = (String)v.getTag();
			
			
			XoneCSSTextBox cssObj=null;
			
			try {
				cssObj = new XoneCSSTextBox(_objItem,sProp,1);
			}
			catch (Exception e) {
				e.printStackTrace();
			}	        
	        
			if (hasFocus) {
        		setViewSelected(v);      
        		setPropSelected(sProp);
	            setScrollSelected(getScrollX(), getScrollY());
		            
	        	XoneCSS.applyFormatToTextBox(_parent, (EditText)v, cssObj, true, true);
	        	
	        } else {
	        	XoneCSS.applyFormatToTextBox(_parent, (EditText)v, cssObj, true, false);
	        }
		}
	}
	
	/**
	 * Writes a checkbox change to the data object as a boolean; ignored while this form is
	 * rebuilding or the parent is running a script. The checkbox stays disabled for the whole
	 * call, including a 50 ms pause after the update starts, and finally enables it again.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean arg1) {
		if (getisRefreshing() || _parent.getisExeScript())
			return;
		try{
			v.setEnabled(false);
			
			if (updateLastFocusView()) {	
				String sProp = (String)v.getTag();
				
				setPropSelected(sProp);
				setViewSelected(v);
				setScrollSelected(getScrollX(), getScrollY());
				//Asigno el foco
				v.requestFocus();
				
				try {					
					UpdateDataObjecValue(_objItem, sProp, new Object[]{arg1});
					
					// The pause runs on the calling thread after the background update has been
					// started.
					Thread.sleep(50);
					Thread.yield();
				}
				catch (Exception e) {
					ErrorsJobs.ErrorMessage(_parent.handler, "", e,_app.appData());
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			v.setEnabled(true);
		}
	}
	
	private boolean getisRefreshing(){
		return _isRefreshing;
	}
	
	
	
	/**
	 * Opens the signature screen with request code 505; the result is delivered to the parent
	 * activity.
	 */
	private void loadSignIntent(){
		Intent intent = new Intent(_parent,XoneSign.class);
		intent.setAction("android.intent.action.MAIN");
		
		_parent.startActivityForResult(intent,505);
	}
	
	/**
	 * Asks the camera app to write a JPEG named with the current time in milliseconds into a
	 * temporary folder on external storage, creating the folder first; the path is handed to the
	 * parent through setPhotoPath before capture starts, with request code 508.
	 */
	private void loadPhotoIntent(){
		try {
			File fDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/xone/tmpfolder/ph_" + String.format("%d.jpg", System.currentTimeMillis()));
			if(!fDest.getParentFile().exists()){
				fDest.getParentFile().mkdirs();
			}
			
			_parent.setPhotoPath(fDest.getAbsolutePath());
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 	
			intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			_parent.startActivityForResult(intent,508);
			
		}
		catch(Exception e){
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}		
	}
	
	
	/**
	 * Starts the file browser activity by class name within this package with request code 512.
	 */
	private void loadAttachmentIntent(){
		try {
			Intent intent = new Intent();
			intent.setClassName(_parent.getPackageName(), "com.pelvera.android.browser.XoneFileBrowser");
			intent.setAction("android.intent.action.MAIN");
			
			_parent.startActivityForResult(intent,512);
			
		}
		catch(Exception e){
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}
	
	
	/**
	 * Prepares a temporary '.3gp' path and stores it on the parent like loadPhotoIntent, but
	 * starts the capture intent without EXTRA_OUTPUT, using request code 504.
	 */
	private void loadVideoIntent(){
		try {
			File fDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/xone/tmpfolder/vd_" + String.format("%d.3gp", System.currentTimeMillis()));			
			if(!fDest.getParentFile().exists()){
				fDest.getParentFile().mkdirs();
			}
			
			
			_parent.setPhotoPath(fDest.getAbsolutePath());
			
			
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE); 	
			_parent.startActivityForResult(intent,504);
			
		}
		catch(Exception e){
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}		
	}
	
	/**
	 * Opens a stored attachment with whatever app handles its MIME type, looked up from the file
	 * extension. Nothing happens when the field is empty or the file under the app's files path
	 * does not exist. Example: 'report.pdf' gives extension 'pdf' and type application/pdf.
	 */
	private void viewAttachIntent(String sProp) {
		try {
			if (!TextUtils.isEmpty(sProp)) {
				String sValue = _objItem.GetRawStringField(sProp);
				
				if (!TextUtils.isEmpty(sValue)) {
					File file = new File(_app.getFilesPath(sValue));
					
					if (file.exists()) {
						String sExtension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
						String sMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
	
						
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), sMime);
							
						_parent.startActivity(intent);
					}
					
				}
			}
		}
		catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}
	
	public XoneBaseActivity getEditViewParent() {
		return _parent;
	}
	
	/**
	 * On finger-up in a text or lookup box, shows the soft keyboard unless the property sets
	 * 'show-softinput' to false. Returning false lets the EditText still handle the touch
	 * normally.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.editmapcolltext:
		case R.id.edittext:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				String sProp = (String)v.getTag();
				boolean bShowInput = true;
				if (_objItem != null) {
					try {
						bShowInput = StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "show-softinput"),true);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bShowInput) {
					InputMethodManager mgr = (InputMethodManager) _parent.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				}
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Null until the first web property has been built.
	 */
	public WebView getWebView() {
		return _webView;
	}
	
	/**
	 * Steps back through the WebView history to its first entry; at index 0 the step is 0 and
	 * nothing changes.
	 */
	public void gotoOriginalURL() {
		if (_webView != null) {
			_webView.goBackOrForward(_webView.copyBackForwardList().getCurrentIndex() * -1);
		}
	}
	
	/**
	 * Writes the id chosen in the lookup list into the field named by the selected property's
	 * 'linkedto'. The id is stored as an Integer unless the mapped collection has 'stringkey' set,
	 * so '42' becomes 42; a non-numeric id then throws NumberFormatException to the caller.
	 */
	public void doResultMapColl(String sID) throws Exception {
		String sProp = _propSelected;
		String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
		String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");
		
		if (!StringUtils.IsEmptyString(sLinkedField) && !StringUtils.IsEmptyString(sLinkedTo)) {
			String strMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
			boolean bStringKey = StringUtils.ParseBoolValue(_objItem.getOwnerCollection().getOwnerApp().GetCollection(strMapCol).CollPropertyValue("stringkey"),false);
			
			if (!bStringKey) {
				UpdateDataObjecValue(_objItem, sLinkedTo, new Object[]{Integer.valueOf(sID)});
			}
			else {
				UpdateDataObjecValue(_objItem, sLinkedTo, new Object[]{sID});
			}
		}
	}
	
	@Override
	public void editCustomObject(XoneDataObject objFireEvent) {
		_parent.editCustomObject(objFireEvent);
	}
	
	/**
	 * Writes the text of the selected edittext box into the selected property synchronously, so an
	 * action sees the text typed so far. Returns true when nothing needed writing or the write
	 * succeeded; on failure it returns the result of ErrorsJobs.ErrorMessage.
	 */
	@Override
	public boolean updateLastFocusView() {
		try {
			if (_viewSelected != null && _viewSelected.getId() == R.id.edittext) {
				String sValue = ((EditText)_viewSelected).getText().toString();
				FrameworkUtils.setDataObjectValue(_parent, _objItem, _propSelected, sValue);
			}
			return true;
		}
		catch (Exception e) {
			return ErrorsJobs.ErrorMessage(_parent.handler, -1, "Error", e.getMessage());
		}
	}
	
	/**
	 * The scroll position is kept by the parent activity; onClick stores it before showing
	 * dialogs.
	 */
	@Override
	public void setScrollSelected(int x, int y){
		_parent.setScrollSelected(x, y);
	}
	
	
    @Override
	public void createMapView(XoneDataObject objItem, String propName) {
		_parent.createMapView(objItem, propName);
	}
	
	/**
	 * Applies a date and/or time picked in a dialog to the selected property. With both parts
	 * given they are written together; with only one, the missing part is read from the sibling
	 * date or time box next to the selected view, and time-only fields write just the time. Does
	 * nothing when no property is selected.
	 */
	public synchronized void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh)
	{
		boolean bOnlyTime;
		
		
		if(!TextUtils.isEmpty(_propSelected)){
			try{
				if(!TextUtils.isEmpty(sdate) && !TextUtils.isEmpty(stime))				
					UpdateDataObjecValue(_objItem, _propSelected, new String[]{sdate, stime}, bForceRefresh);
				else{
					
					bOnlyTime =  _objItem.FieldPropertyValue(_propSelected, "type").startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", _objItem.FieldPropertyValue(_propSelected, "mask"));
					
					if(bOnlyTime){
						if(TextUtils.isEmpty(stime))
							stime = new StringBuilder(((TextView)((LinearLayout) _viewSelected.getParent()).findViewById(R.id.edittimetext)).getText()).toString();
						UpdateDataObjecValue(_objItem, _propSelected, new String[]{stime}, bForceRefresh);
                    }
					else {
						if(!TextUtils.isEmpty(sdate) && TextUtils.isEmpty(stime))
							stime =new StringBuilder( ((TextView)((LinearLayout) _viewSelected.getParent()).findViewById(R.id.edittimetext)).getText()).toString();
						else if(TextUtils.isEmpty(sdate) && !TextUtils.isEmpty(stime))
							sdate = new StringBuilder(((TextView)((LinearLayout) _viewSelected.getParent()).findViewById(R.id.editdatetext)).getText()).toString();
						UpdateDataObjecValue(_objItem, _propSelected, new String[]{sdate, stime}, bForceRefresh);
					}
				}
			}
			catch(Exception e){		
				ErrorsJobs.ErrorMessage(_parent.handler,"",e,_objItem.getOwnerApp());
			}
		}
	}
	
	/**
	 * Writes value into sProp; runs only while some property is selected, which need not be sProp.
	 */
	public synchronized void setCurrentViewDataValue(String sProp,Object[] value,Boolean bForceRefresh)
	{
		
		if(!TextUtils.isEmpty(_propSelected)){
			try{
				UpdateDataObjecValue(_objItem, sProp, value, bForceRefresh);
			}
			catch (Exception e) {
				ErrorsJobs.ErrorMessage(_parent.handler,"",e,_objItem.getOwnerApp());
			}
		}
	}
		
	/**
	 * Writes value into the selected property, when there is one.
	 */
	public synchronized void setCurrentViewDataValue(Object[] value,Boolean bForceRefresh)
	{
		
		if(!TextUtils.isEmpty(_propSelected)){
			try{
				UpdateDataObjecValue(_objItem, _propSelected, value , bForceRefresh);
			}
			catch (Exception e) {
				ErrorsJobs.ErrorMessage(_parent.handler, "",e,_objItem.getOwnerApp());
			}
		}
	}
	
	/**
	 * Stores an existing file's content as a Base64 string; a null or missing file clears the
	 * field.
	 */
	@Override
	public synchronized void UpdateDataObjecValue(XoneDataObject objItem, String sProp, final File value){
	
		if(value!=null && value.exists()){
			try{
				
				objItem.FieldPropertyValue(sProp, "encode");
				UpdateDataObjecValue(objItem,sProp, new String[]{Base64.encodeFromFile(value.getAbsolutePath())});
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			UpdateDataObjecValue(objItem,sProp, new Object[]{null});
		}
	}
	
	/**
	 * Wraps the single string in an array and writes it without a forced refresh.
	 */
	@Override
	public synchronized void UpdateDataObjecValue(XoneDataObject objItem, String sProp, final String value) {
		UpdateDataObjecValue(objItem, sProp, new String[]{value});
	}
	
	
	@Override
	public synchronized void UpdateDataObjecValue(XoneDataObject objItem, String sProp, final String value, final Boolean bForceRefresh) {
		UpdateDataObjecValue(objItem, sProp, new String[]{value}, bForceRefresh);
	}
	
	@Override
	public synchronized void UpdateDataObjecValue(XoneDataObject objItem, String sProp, final Object[] value) {
		UpdateDataObjecValue(objItem, sProp, value, false);
	}	
	
	/**
	 * Performs every write on a new thread: sets the value through FrameworkUtils, saves the
	 * object, then chooses a refresh. The parent's script flag is raised during the write so that
	 * onCheckedChanged ignores changes, and finally clears it. A false result from
	 * setDataObjectValue ends the thread with no save and no refresh. The synchronized modifier
	 * only covers starting the thread.
	 */
	@Override
	public synchronized void UpdateDataObjecValue(final XoneDataObject objItem, final String sProp, final Object[] value, final Boolean bForceRefresh) {
		
		Thread th = new Thread(new Runnable() {
			
			// Reads the property's comma-separated 'onchange' list. An entry containing 'refresh'
			// asks for a full refresh; an 'executenode(name)' entry starts that node on another
			// thread and waits, polling every 50 ms, until the parent's script flag drops.
			// Example: 'executenode(calc),refresh' runs calc, waits, then returns true.
			private Boolean checkisRefresh(XoneDataObject objItem2, String sProp2){
			
				Boolean bRet = false;
				if (objItem2!=null && !StringUtils.IsEmptyString(sProp2)) {
					
					try {
						String sNodeName, sOnRefresh;
						
						objItem2.FieldPropertyValue(sProp2,"type");
	                    sOnRefresh = objItem2.FieldPropertyValue(sProp2,"onchange");
	                    
	                    bRet = false;
	        			
	        			int n1, n2;
	        			
		                String[] lstParams = sOnRefresh.split(",");
    				
	                    for (int i=0;i<lstParams.length;i++){
	                    	if (!TextUtils.isEmpty(sOnRefresh)) {
	                    		
	                    		if(lstParams[i].toLowerCase().indexOf("refresh")>=0){
		                    		bRet=true;
		                    	}
	                    		else if(lstParams[i].toLowerCase().indexOf("executenode")>=0){
	                    			
	                    			n1 = lstParams[i].indexOf("(");
	                    			n2 = lstParams[i].indexOf(")");
	                    			
	                    			// Like the method parsing in onClick, '(' must sit after index
	                    			// 10, which 'executenode' itself fills.
	                    			if(n1>10 && n1<n2){
	                    				sNodeName = lstParams[i].substring(n1+1,n2);
	                    				if(!StringUtils.IsEmptyString(sNodeName)){
	                    					_parent.setisExeScript(true, true);
	                    					
	                    					//Con la llamada al nodo, despues se ejecuta un refresh.
	                    					bRet = false;
	                    					new Thread(new EditViewExecuteNode((xoneApp)_parent.getApplication(), _parent,objItem2, _parent.handler, sNodeName)).start();
	                    				}
	                    			}
	                    			
	                    			// The wait runs on this background thread, not on the thread
	                    			// that started the update.
	                    			while (_parent.getisExeScript()) {
	                    				try {
	                    					Thread.sleep(50);
	                    				}
	                    				catch (InterruptedException e) {
	                    					e.printStackTrace();
	                    				}
	                    				Thread.yield();
	                    			}
	                    		}
	                    	}
	                    }
					}
					catch (Exception e) {
						e.printStackTrace();
						bRet = false;
					}
				}
				return bRet;
			}
			
			@Override
			public void run() {
				
				_parent.setisExeScript(true, true);
				
				try {
					// The value array is passed as given, so multi-part values such as a date and
					// time pair reach FrameworkUtils together.
					if(!FrameworkUtils.setDataObjectValue(_parent,objItem, sProp, value)){
						return;
					}
					
					if (objItem!=null) {
						objItem.Save();
					}
				}
				catch (Exception e) {
					ErrorsJobs.ErrorMessage(_parent.handler, "",e,((xoneApp)_parent.getApplication()).appData());
				}
				finally {
					_parent.setisExeScript(false,true);
				}
				
				try {
					// bForceRefresh overrides the 'onchange' result; otherwise only the list
					// adapter is refreshed.
					if (checkisRefresh(objItem, sProp) || bForceRefresh) {
						
						_parent.doRefreshSync();	
					}
					else {							
						_parentView.RefreshListAdapter();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}	
				
			}
		});
		
		th.start();
		
	}
	
	/**
	 * Delegates the refresh to the parent activity.
	 */
	@Override
	public void Refresh()
	{
		_parent.Refresh();
	}
	
	public XoneDataObject getDataObject()
	{
		return _objItem;
	}
	
	
	
	/**
	 * Names of frames built by getLineFromFrame, in creation order; RefreshContentView walks it to
	 * restyle each frame and finalize clears it. A CopyOnWriteArrayList can be iterated while
	 * entries are added.
	 */
	private CopyOnWriteArrayList<String> _frameList = new CopyOnWriteArrayList<String>();
	
	
	/**
	 * Camera callbacks for a direct capture; the shutter and raw callbacks do nothing.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
	    @Override
	    public void onShutter()
	    {
	    }
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback()
	{
	    @Override
	    public void onPictureTaken(byte[] data, Camera camera)
	    {
	    }
	};

	/**
	 * Writes the JPEG bytes to a file named with the current time in milliseconds under a fixed
	 * sdcard path, closing the stream in finally; write and close errors are only printed.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback()
	{
	    @Override
	    public void onPictureTaken(byte[] data, Camera camera)
	    {
	        FileOutputStream outStream = null;
	        try
	        {
	            outStream = new FileOutputStream(String.format("/sdcard/%d.jpg", System.currentTimeMillis()));
	            outStream.write(data);
	        }
	        catch (FileNotFoundException e)
	        {
	            e.printStackTrace();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            if (outStream != null)
	            {
	                try
	                {
	                    outStream.close();
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	};
	
}
