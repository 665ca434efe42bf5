/*
 * Builds one list cell as a vertical LinearLayout from a collection item's CSS-like property
 * descriptions, placing each property in list order. For each property it picks a horizontal row:
 * a new row of the cell when the relative line number grows, or a row inside a custom frame, which
 * may be nested in other frames. It then adds either a label-plus-value block or an image
 * container. Frames carry a composite tag and their names are kept in _frameList, so Refresh can
 * find frames, text views and image containers again by tag. Images load asynchronously through
 * ImagenLoadThread.
 */
package com.pelvera.android.framework.mainlistviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.ImagenLoadThread;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

/**
 * The cell is this layout itself: every row, frame and element is added under it, and its tag is
 * the item ID.
 */
public class MainListCollItem extends LinearLayout {
	/**
	 * Pair returned by the row-placement methods: mainViewLine is the row at cell level, used to
	 * continue plain placement, and currentLine is the row (possibly inside a frame) that receives
	 * the next element.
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
	 * Source of the collection-level settings "label-ongrid" and "cell-selected-bgcolor".
	 */
	private XoneDataCollection _dataColl;
	/**
	 * Names of the frames created by getLineFromFrame, in creation order; a name is added only
	 * when no frame with its tag exists yet, so refreshFrame visits each frame once.
	 */
	private List<String> _frameList;
	
	public MainListCollItem(Context context, xoneApp app, XoneDataCollection dataColl, 
				ListItemProperties objItem, List<PropData> list, String sFilter) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(Utils.convertFromDIPtoPixel(context, 3), Utils.convertFromDIPtoPixel(context,2), Utils.convertFromDIPtoPixel(context, 3), Utils.convertFromDIPtoPixel(context, 3));
		// Both fields must be set before createVisualItem runs, because building reads _dataColl
		// and appends to _frameList.
		_frameList = new ArrayList<String>();
		_dataColl = dataColl;
		createVisualItem(context, app, objItem, list, sFilter);
	}

	/**
	 * True only for the image types "IMG" and "PH". A null item or null PropType throws, which the
	 * callers' catch blocks turn into an aborted build or refresh.
	 */
	private Boolean isImageItem(XoneCSSBaseObject item) throws Exception {
		Boolean bRet = false;
		String sType = item.PropType;

		if ((sType.equals("IMG")) || (sType.equals("PH")))
			bRet = true;

		return bRet;
	}
	
	/**
	 * Returns a label view that is GONE when the label width is 0 and otherwise shows the label on
	 * one line; returns null for a null item or when inflating or formatting throws.
	 */
	private TextView createLabelItem(Context context, XoneCSSTextBox item) {
		if (item == null)
			return null;
		try {
			String stype = item.PropType;
			String sLabel = item.getLabel();
			Integer nLabelWith = item.nLabelWidth;
						
			TextView txt = (TextView) View.inflate(context, R.layout.textviewtemplate, null);
			XoneCSS.applyFormatToLabel(txt, item);
			
			if (nLabelWith.equals(0))
				txt.setVisibility(View.GONE);
			else {
				txt.setVisibility(View.VISIBLE);
				txt.setMaxLines(1);		
				txt.setText(sLabel);
			}
			
			return txt;
		} catch (Exception er) {
			er.printStackTrace();
			return null;
		}
	}

	/**
	 * Frames are found by this tag, for example collection "Orders" and frame "F1" give
	 * "##CUSTOMFRAME##|Orders|F1", so equal frame names in different collections do not clash; if
	 * getCollName throws, the bare frame name is used.
	 */
	private String createCorrectFrameTag(ListItemProperties item, String sFrame) {
		try {
			return "##CUSTOMFRAME##" + "|" + item.getCollName() + "|" + sFrame;
		} catch (Exception er) {
			return sFrame;
		}
	}
	
	/**
	 * Draws a checkbox as the background image, squared to the text height: the height of "()"
	 * plus the font spacing at the view's text size, for example 20 px bounds plus 4 px spacing
	 * gives a 24x24 bitmap and a 24 px maximum width and height.
	 */
	private void DrawCheckIcon(TextView txt, boolean bCheck) {
		Bitmap source;
		
		if (bCheck)
			source = BitmapFactory.decodeResource(getResources(), R.drawable.chk_check2);
		else
			source = BitmapFactory.decodeResource(getResources(), R.drawable.chk_uncheck2);
		
		Rect rct = Utils.getTextSize("()", Paint.Align.LEFT, txt.getTextSize(), txt.getTypeface());

		float spacing = Utils.getTextFontSpacing("()", Paint.Align.LEFT, txt.getTextSize(), txt.getTypeface());
		
		int height = rct.height() + (int)spacing;
		
		txt.setEms(1);
		txt.setMaxHeight(height);
		txt.setMaxWidth(height);

		BitmapDrawable dr = new BitmapDrawable(Bitmap.createScaledBitmap(source, height, height, false));
		txt.setBackgroundDrawable(dr);
        txt.setVisibility(View.VISIBLE);
        // A single space gives the view content, so it is laid out with the icon as its
        // background.
        txt.setText(" ");		
	}
	
	/**
	 * Reuses a text view already tagged with the property name under parent, or inflates a new
	 * one, then fills it according to PropType. It returns null if anything throws.
	 */
	private TextView createTextItem(Context context, xoneApp app, View parent, String sText, String spropname, XoneCSSTextBox item) {
		try {
			TextView txt = (TextView) parent.findViewWithTag(spropname);
			if (txt==null) {
				txt = (TextView) View.inflate(context, R.layout.textviewtemplate, null);
				txt.setTag(spropname);
			}
			// Width in ems is the grid field size minus two, for example 10 gives 8 ems.
			txt.setEms(item.nTextGridFieldSize - 2);
			
			// In compatibility mode no CSS formatting is applied and the template's look is kept.
			if (!app.getCompatibilityMode())
				XoneCSS.applyFormatToTextBox(context, txt, item, false, false);
			
			String sType = item.PropType;
			if (TextUtils.isEmpty(sType))
				sType = "T";
			
			// "NC" must be tested before the startsWith("N") branch, since it also starts with N
			// and would otherwise be shown as a number.
			if (sType.equals("THTML")) {
				txt.setText(Html.fromHtml(sText));
				txt.setGravity(Gravity.LEFT);
			} else if (sType.equals("NC")) {
				txt.setGravity(Gravity.LEFT | Gravity.TOP);
				DrawCheckIcon(txt, StringUtils.ParseBoolValue(item.getValue(), false));
			} else if (sType.startsWith("N")) {
				// "N" alone shows the text unchanged; for "N<digits>" the original value is
				// formatted with exactly that many decimals in the default locale, for example
				// "N2" with 3.5 gives "3.50". A suffix that is not a number leaves the raw text.
				if (!"N".equals(sType))
					try {
						String sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);
						
						DecimalFormat frt = (DecimalFormat)DecimalFormat.getInstance();
				   
						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal); 
				   
						sText = frt.format(item.getOriginalValue());
					} catch (Exception er) {}
				txt.setText(sText);
				txt.setGravity(Gravity.RIGHT);
			} else {
                txt.setText(sText);
                txt.setGravity(Gravity.LEFT);
			}
			if (item.disableVisible)
				txt.setVisibility(View.GONE);
			else 
				txt.setVisibility(View.VISIBLE);
			return txt;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Updates a text view built earlier, searching the whole cell for the first view tagged with
	 * the property name. It uses the same type rules as createTextItem, except that "NC" keeps its
	 * current gravity. Every exception is swallowed.
	 */
	private void refreshTextItem(Context context, xoneApp app, String sText, String spropname, XoneCSSTextBox item) {
		try {
			TextView txt = (TextView)Utils.getViewFirstTag(this, spropname);
			if (!app.getCompatibilityMode())
				XoneCSS.applyFormatToTextBox(context, txt, item, false, false);

			if (txt!=null) {
				String sType = item.PropType;
				if (TextUtils.isEmpty(sType))
					sType = "T";
				
				if (sType.equals("THTML")) {
					txt.setText(Html.fromHtml(sText));
					txt.setGravity(Gravity.LEFT);
				} else if (sType.equals("NC")) {
					DrawCheckIcon(txt, StringUtils.ParseBoolValue(item.getValue(), false));
				} else if (sType.startsWith("N")) {
					if (!"N".equals(sType))
						try {
							String sDecimal = sType.substring(1);
							Integer nDecimal = Integer.valueOf(sDecimal);
							
							DecimalFormat frt = (DecimalFormat)DecimalFormat.getInstance();
					   
							frt.setMinimumFractionDigits(nDecimal);
							frt.setMaximumFractionDigits(nDecimal); 
					   
							sText = frt.format(item.getOriginalValue());
						} catch (Exception er) {}
					txt.setText(sText);
					txt.setGravity(Gravity.RIGHT);
				} else {
					txt.setText(sText);
					txt.setGravity(Gravity.LEFT);
				}
			}
			// Visibility is set outside the null check, so when no view is found this call throws
			// and the empty catch ends the refresh of this property.
			if (item.disableVisible)
				txt.setVisibility(View.GONE);
			else 
				txt.setVisibility(View.VISIBLE);
		} catch (Exception e) { }
	}
	
	/**
	 * Inflated without a parent, so its layout parameters come from whichever addView call
	 * attaches it.
	 */
	private LinearLayout createLayout(Context context) {
		LinearLayout linearLayout = (LinearLayout)((LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.listviewlinearlayout, null);
		return linearLayout;
	}
	
	/**
	 * Builds the block for one text property: an optional label, then the value view with weight 1
	 * so it takes the row's spare width. Returns null when context is null. For type "TL" only the
	 * label is added.
	 */
	private LinearLayout addElementToLayout(Context context, xoneApp app, XoneCSSTextBox item, PropData oData, PropData oBefore) throws NumberFormatException, Exception {
		LinearLayout ly = null;
		if (context!=null) {
			Boolean blabelongrid = false;
			if (oBefore!=null)
				oBefore.getRelativeLine();
			ly = createLayout(context);
			// The tag accumulates field sizes: it starts at 0 and becomes 0 plus nTextFieldSize,
			// for example 15.
			ly.setTag(new Integer(0));
			Boolean bisNewLine = true;
			LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			newly.weight = 1;
			
			Integer nTotal = (Integer)ly.getTag();
			Integer nFieldSize = item.nTextFieldSize;
				
			nTotal = Integer.valueOf(nTotal.intValue() + nFieldSize.intValue());
			ly.setTag(nTotal);
			String sType = item.PropType;
		    // The collection setting defaults to true when it is missing or cannot be parsed; a
		    // label is shown only if it is on and the label width is positive.
		    Boolean bWithLabel = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("label-ongrid"), true);
		    View vStartView = null;
			if ((bWithLabel) && (item.nLabelWidth.intValue() > 0)) {
			    vStartView = createLabelItem(context, item);
			    ly.addView(vStartView, -2, -2);
			}

			if (!sType.equals("TL")) {
				String sText = item.getValue();
				TextView txt = createTextItem(context, app, ly, sText, oData.getPropName(), item);
				
				if (sType.startsWith("D")) 
					ly.addView(txt, newly);
				else
					ly.addView(txt, newly);
				
				if (vStartView!=null)
					if (vStartView.getVisibility() == View.VISIBLE);
				
				// Margins come from the item's CSS; the fallbacks are 3 on the left and the text
				// view's own padding on the other sides.
				ly.setPadding(Utils.getMarginFixed(context, item.lMargin, bisNewLine?3:6), Utils.getMarginFixed(context, item.tMargin, txt.getPaddingTop()),
						Utils.getMarginFixed(context, item.rMargin, txt.getPaddingRight()),
						Utils.getMarginFixed(context, item.bMargin, txt.getPaddingBottom()));
			}
		}
		return ly;
	}
	
	/**
	 * Resolves an image path to a file path, taking sResPath first and item.src when sResPath is
	 * empty. It returns null if app, item or context is null or no path is given. After fixPath,
	 * "##app##/img/a.png" becomes "./img/a.png". Paths starting with "./" or "/" are passed as
	 * they are, and any other path gets "files/" in front, for example "a.png" becomes
	 * "files/a.png".
	 */
	public static String getAbsolutePathfromCSS(Context context, xoneApp app, XoneCSSImage item, String sResPath) throws Exception {
		String sRet = null;
		if ((app==null) || (item==null) || (context==null)) {
			sRet = null;
		} else {
			String sValue = sResPath;
						
			if (StringUtils.IsEmptyString(sValue))
				sValue = item.src;

			if (sValue==null) 
				sRet = null;
			else {
				sValue = Utils.fixPath(sValue, true);
		        if (sValue.startsWith("##app##"))
		            sRet = app.getFormatPathFile(sValue.replace("##app##", "."));
		        else {
		        	if ((sValue.startsWith("./")) || (sValue.startsWith("/"))) 
		        		sRet = app.getFormatPathFile(sValue);
		            else 
		            	sRet = app.getFormatPathFile("files/" + sValue);
				}
			}
		}
		return sRet;
	}

	/**
	 * Sizes the image against the screen: the height is the screen minus the status bar, and the
	 * width is the screen minus 10 dip. A negative parsed width uses the full width, and a
	 * negative height uses half the usable height, for example 1800 px gives 900. The drawable
	 * falls back to the no_picture resource.
	 */
	private void loadImagePicture(Context context, xoneApp app, String sWidth, String sHeight, String sImgPath, String sProp,
			ImageView img) {
		try {
			// The context is the activity, whose window supplies the status bar height.
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((Activity)context).getWindow());
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels - Utils.convertFromDIPtoPixel(context, 10);
			
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if (width < 0)
				width = displaywidth; 
			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			
			int fheight;
			
			if (height < 0)
				fheight = (int)(nMaxHeight * .50);
			else 
				fheight = height;

			Drawable dr = app.loadExternalFixedDrawableFile(context, sImgPath, R.drawable.no_picture, width, 0);
			if ((dr!=null)) {
				img.setImageDrawable(dr);
				img.setMinimumHeight(fheight);
				img.setMinimumWidth(width);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps an image reference to an absolute path. A string that is not a URL is used as it is.
	 * For an http or https URL only its file part is used, with the leading "/" trimmed, so a file
	 * part of "/img/a.png" yields "img/a.png". Other protocols fall through with the whole string.
	 * Returns null on unexpected exceptions.
	 */
	private String formatImagePath(Context context, xoneApp app, String imgPath) {
		try {
			URL url;
			try {
				  url = new URL(imgPath);
				}
				catch (MalformedURLException e) {
				  return Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), imgPath , false);
				}
			try {
				String protocol = url.getProtocol();
				if (protocol.startsWith("http")) {
					String file = url.getFile();
		
					return Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), 
								StringUtils.TrimFirstString(""+file, "/"), false);
				}
			} catch (MalformedURLException e) {
			} catch (Exception er) {
				er.printStackTrace();
				return null;
			}
			
			return Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), imgPath, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Finds the image container by the property-name tag and reruns setImgItem on it, which reuses
	 * the container and starts a new load; a non-image object throws a ClassCastException into
	 * Refresh.
	 */
	private void refreshImageItem(Context context, xoneApp app, XoneCSSBaseObject obj) throws Exception {
			XoneCSSImage objCss = (XoneCSSImage) obj;
			
			LinearLayout frame = (LinearLayout)Utils.getViewFirstTag(this, obj.PropName);
	
			if (frame!=null)
		    	setImgItem(context, app, frame, objCss, obj.PropName, true, true, true);
	}
	
	/**
	 * Sets the frame's layout size. The width is resolved against the screen width and falls back
	 * to the screen width minus 50 px. The height is resolved against the usable height minus 5.
	 * Without a height, 240*displaywidth/width is used, for example 240*1080/1030 gives 251 in
	 * integer division. A zero width then divides by zero, and that exception is caught and
	 * printed.
	 */
	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight) {
		try {
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((Activity)context).getWindow());
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if (width < 0)
				width = displaywidth - 50;
			int height = Utils.getDimensionFromString(sHeight, nMaxHeight - 5);
			
			int fheight;
			
			if (height<0)	
				fheight = (240 * displaywidth) / width;		
			else
				fheight = height;
			
			ViewGroup.LayoutParams ly = frame.getLayoutParams();
			ly.width = width;
			ly.height = fheight;
			frame.setLayoutParams(ly);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the image container for a property, reusing a view already tagged with sProp under
	 * parent or inflating the template, whose child 0 is a label and child 1 is the image frame.
	 * It returns null only for a null item. A hidden item still returns its container.
	 */
	private View setImgItem(Context context, xoneApp app, ViewGroup parent, XoneCSSImage item, String sProp, 
			Boolean bStart, Boolean bEnd, Boolean bDisableEdit) {
		LinearLayout v = null;
		
	    if (item == null) {
			v = null;
		} else {
			try {
				String s = item.PropType;
				Integer nFontSize = 12;
				Integer nImgSize = 12;
				String sLabel = null;
				Integer nLabelWith = 0;
				FormulaUtils oFormulaUtils = new FormulaUtils();
				Boolean bDisableVisible = item.disableVisible;
				Boolean brefresh = true;
				  				
			    v = (LinearLayout)parent.findViewWithTag(sProp);
				if (v==null) {
					v = (LinearLayout) ViewGroup.inflate(context, R.layout.editimgtemplate, null);
					v.setTag(sProp);
				}
				
				try {
				    // Padding is 10 dip times each margin factor, for example a factor of 0.5 at
				    // 10 px per 10 dip gives 5 px; if that throws, 1 px is used on each side.
				    v.setPadding((int)(Utils.convertFromDIPtoPixel(context, 10) * item.lMargin), 
				    		(int)(Utils.convertFromDIPtoPixel(context, 10) * item.tMargin), 
				    		(int)(Utils.convertFromDIPtoPixel(context, 10) * item.rMargin), 
				    		(int)(Utils.convertFromDIPtoPixel(context, 10) * item.bMargin));
				} catch (Exception er) {
					v.setPadding(1, 1, 1, 1);
				}
				
			    TextView label = (TextView) v.getChildAt(0);
			
				// The label width used here is the local value 0, so the template label is always
				// hidden.
				if (nLabelWith.equals(0))
					label.setVisibility(View.GONE);
				else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else {
      			   
					v.setVisibility(View.VISIBLE);
					resizeLayout(context, (LinearLayout) v.getChildAt(1), item.width, item.height);					

        			// The load runs asynchronously into child 1, with "90%" and "50%" as the size
        			// defaults and "cache/media" as its folder.
        			ImagenLoadThread thimagen = new ImagenLoadThread(
        					context,
        					app,
        					item,
        					sProp,
        					(LinearLayout) v.getChildAt(1),
					        true,
							XoneCSS.getStringValueFromMultiplesValues(item.width, "90%"),
							XoneCSS.getStringValueFromMultiplesValues(item.height, "50%"),
					        "cache/media",
							false);
        			
                    thimagen.execute(true);
	            }
			}  catch (Exception er) {
				er.printStackTrace();
			}
		}
		return v;
	}
	
	/**
	 * Paints the cell background as a top-to-bottom gradient with a rounded, stroked border.
	 * Colors come from the item's own list, from the collection's selected color, or from the
	 * company colors.
	 */
	private void applyFormatToCell(Context context, xoneApp app, ListItemProperties item, View ly) {
		try {
			Vector<Integer> list = new Vector<Integer>();
			int[] nColors;
			
			String sValue = item.getColorView();
			String[] sColors;
			
			// With no item color, the collection's selected color applies only to a selected item;
			// otherwise the cell gets white in compatibility mode, or else the company colors.
			if (TextUtils.isEmpty(sValue)) {
				sValue = _dataColl.CollPropertyValue("cell-selected-bgcolor");
				
				if ((!item.getisSelected()) || TextUtils.isEmpty(sValue)) {
					if (app.getCompatibilityMode())
						sColors = new String[] { "#FFFFFF" };
					else
						sColors = app.getStringCompanyColor().split(",");
				} else
					sColors = sValue.split(",");
			} else {
				String sValueSelected = _dataColl.CollPropertyValue("cell-selected-bgcolor");
					
				// With an item color, the collection's selected color replaces it only when the
				// item is selected and that setting is not empty.
				if ((item.getisSelected()) && (!TextUtils.isEmpty(sValueSelected))) {
					sValue = sValueSelected;
				}
				sColors = sValue.split(",");
			}
			
			int borderColor;
			
			borderColor = app.getCompanyColor();				
			
			if ((!TextUtils.isEmpty(item.getBorderColor()))) {
				borderColor = Color.parseColor(item.getBorderColor());
			}

			// A color that cannot be parsed stops the loop and appends white after the colors
			// parsed so far, for example "#FF0000,bad" gives red and white.
			try {
				for (int i=0;i<sColors.length;i++) {
					list.add(Color.parseColor(sColors[i]));
				}
			} catch (Exception er) {
				list.add(Color.WHITE);
			}

			if (list.size()==0)
				list.add(Color.WHITE);
			
			// A gradient needs two colors, so a single color is paired with the company extra
			// color or repeated, for example red alone with no extra color gives a flat red fill.
			if (list.size()==1) {
				if (TextUtils.isEmpty(app.getCompanyExtraColor()))
					list.add(list.get(0));
				else
					list.add(Color.parseColor(app.getCompanyExtraColor()));
			}
			
			nColors = new int[list.size()];
			
			for (int i=0;i<list.size();i++) { 
				nColors[i] = list.get(i).intValue();
			}
			
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
			
			// Selection overrides any border color with blue.
			if (item.getisSelected())
				borderColor = Color.BLUE;
			
			shape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });
			shape.setCornerRadius(4);
			shape.setShape(GradientDrawable.RECTANGLE);
			shape.setStroke(item.getBorderWidth(), borderColor);

			ly.setBackgroundDrawable(shape);
			// Padding equal to the stroke width keeps the content inside the border.
			ly.setPadding(item.getBorderWidth(), item.getBorderWidth(), item.getBorderWidth(), item.getBorderWidth());
			
		} catch (Exception er) {
			er.printStackTrace();
		}
	}

	/**
	 * Reapplies frame formatting to each remembered frame that is still found by its tag, so frame
	 * colors follow item changes.
	 */
	private void refreshFrame(Context context, xoneApp app, ListItemProperties item) {
		try {
			
			for (String sFrame: _frameList) {
				String sTag = createCorrectFrameTag(item, sFrame);
				
				LinearLayout actualFrame = (LinearLayout)findViewWithTag(sTag);
				
				if (actualFrame!=null) {
					XoneCSSFrame cssframe = (XoneCSSFrame)item.getFrameItem(sFrame);
					XoneCSS.applyFormatToFrame(context, app.getExecutionPath(), app.getStringCompanyColor(),
							actualFrame, cssframe, true, false, false);
				}
			}
		} catch (Exception er) {
			er.printStackTrace();
		}
	}
	
	/**
	 * Updates an existing cell in place: frames first, then each property's text or image, then
	 * the background. The list must name the same properties used at construction, because views
	 * are found by their property-name tags. An exception stops the remaining properties.
	 */
	public void Refresh(Context context, xoneApp app, ListItemProperties item, List<PropData> list, String sFilter) {
		try {

			refreshFrame(context, app, item);
			
			for (PropData oData:list) {
				String proname = oData.getPropName();
				
				if (isImageItem(item.getItem(proname))) {
					refreshImageItem(context, app, item.getItem(proname));
				} else {
					XoneCSSTextBox obj = (XoneCSSTextBox)item.getItem(proname);
					String sText = obj.getValue();
					refreshTextItem(context, app, sText, oData.getPropName(), obj);
				}
			}
			
			applyFormatToCell(context, app, item, this);
		} catch (Exception er) {
			er.printStackTrace();
		}
	}
		
	/**
	 * Wrap-content parameters whose margins are each CSS margin factor times 10 px, for example
	 * 1.5 gives 15 px.
	 */
	private LayoutParams getFrameLayoutParams2(XoneCSSFrame objCss, LinearLayout frame) {
		int nDefWidth = 10;
		
		LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.WRAP_CONTENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);

		ly.setMargins((int)(objCss.lMargin * nDefWidth), 
				(int)(objCss.tMargin * nDefWidth), (int)(objCss.rMargin * nDefWidth), (int)(objCss.bMargin * nDefWidth));
		
		return ly;
	}
	
	/**
	 * Resolves the frame's width and height strings, taking the first of several values and
	 * defaulting to WRAP_CONTENT, against a reference size. The reference is the parent frame's
	 * layout size when ParentFrame names a frame that exists, and otherwise maxWidth and
	 * maxHeight. Margins are each factor times 10 px.
	 */
	private LayoutParams getFrameLayoutParams(Context context, LinearLayout mainView, ListItemProperties item, XoneCSSFrame objCss, LinearLayout frame, 
						int maxWidth, int maxHeight) {
		LinearLayout vParent;
		String wrap = String.valueOf(LinearLayout.LayoutParams.WRAP_CONTENT);

		int parentWidth = maxWidth;
		int parentHeight = maxHeight;
		
		if (!TextUtils.isEmpty(objCss.ParentFrame)) {
			vParent = (LinearLayout)mainView.findViewWithTag(createCorrectFrameTag(item, objCss.ParentFrame));
			if (vParent!=null) {
				parentWidth = vParent.getLayoutParams().width;
				parentHeight = vParent.getLayoutParams().height;
			}
		} 
		
		int width = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.width, wrap), parentWidth);
		int height = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(objCss.height, wrap), parentHeight);

		int nDefWidth = 10;
		
		LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(width, height);

		ly.setMargins((int)(objCss.lMargin * nDefWidth), 
				(int)(objCss.tMargin * nDefWidth), (int)(objCss.rMargin * nDefWidth), (int)(objCss.bMargin * nDefWidth));
		
		return ly;
	}
	
	/**
	 * Returns the row where a new frame goes: the last child of the parent frame, which is its
	 * newest row, or the last child of the cell when there is no parent. Returns null when the
	 * parent frame does not exist yet or on any error.
	 */
	private LinearLayout getParentFrame(ListItemProperties item, XoneCSSFrame cssframe, 
				LinearLayout mainView, String sFrame) {
		try {
			String sParentFrame = cssframe.ParentFrame;
			if (!TextUtils.isEmpty(sParentFrame)) {
				String stag = createCorrectFrameTag(item, sParentFrame);
				View v = mainView.findViewWithTag(stag);
				if (v!=null) {
					int n = ((LinearLayout)v).getChildCount() - 1;
					return (LinearLayout)((LinearLayout)v).getChildAt(n);
				} else
					return null;
			} else {
				return (LinearLayout)mainView.getChildAt(mainView.getChildCount() - 1);
			}
		} catch (Exception er) {
			er.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the row for a property placed in frame sFrame, creating the frame on first use. A
	 * top-level frame goes on a new cell row when its newLine flag is set, otherwise on the cell's
	 * last row. A nested frame calls this method recursively to get a row inside its parent frame,
	 * creating the parent if needed. Any exception falls back to plain row placement.
	 */
	private ViewLines getLineFromFrame(Context context, xoneApp app, LinearLayout mainView, LinearLayout originalLine, 
			String sFrame, boolean bnewline, 
				int index, ListItemProperties item, String PropName, int nHeight, int nLevelFrame) {
		try {
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			
			XoneCSSFrame cssframe;
			Boolean bNewLineFromFrame;
			Boolean bNewFrame = false;
			int nMaxHeight = nHeight;
			
			if (!TextUtils.isEmpty(sFrame)) {
				LinearLayout eachLine;
	
				cssframe = (XoneCSSFrame)item.getFrameItem(sFrame);
				
				String sTagFrame = createCorrectFrameTag(item, sFrame);
				
				LinearLayout actualFrame;

				bNewLineFromFrame  = cssframe.newLine;
				
				actualFrame = (LinearLayout)mainView.findViewWithTag(sTagFrame);
				
				if (actualFrame==null) {
				    // Recording the name only at creation keeps _frameList free of duplicates
				    // while refreshFrame still reaches every frame.
				    _frameList.add(sFrame);
					bNewFrame = true;
					
					actualFrame = (LinearLayout) ViewGroup.inflate(context, R.layout.editcustomframe, null);
					actualFrame.setTag(sTagFrame);
					
					
					try {
						actualFrame.setPadding((int)(Utils.convertFromDIPtoPixel(context, 10) * cssframe.lPadding), 
								(int)(Utils.convertFromDIPtoPixel(context, 10) * cssframe.tPadding),
								(int)(Utils.convertFromDIPtoPixel(context, 10) * cssframe.rPadding), 
								(int)(Utils.convertFromDIPtoPixel(context, 10) * cssframe.bPadding));
					} catch (Exception er) {
				    	  actualFrame.setPadding(1, 1, 1, 1);
					}
	
					XoneCSS.applyFormatToFrame(context, app.getExecutionPath(), app.getStringCompanyColor(),
							actualFrame, cssframe, true, false, false);
	
					
					
					String sFrameInFrame = cssframe.ParentFrame;

					if (TextUtils.isEmpty(sFrameInFrame)) {
						if (bNewLineFromFrame)
							originalLine = getLineFromNewLineProperty(context, mainView, originalLine, bNewLineFromFrame, index).currentLine;
						else {
							originalLine = getParentFrame(item, cssframe, mainView, sFrame);
							if (originalLine==null)
								originalLine = getLineFromNewLineProperty(context, mainView, originalLine, bNewLineFromFrame, index).currentLine;
						}
						// Percentages resolve against the screen width, and the height reference
						// is nHeight, which getRealViewLine passes as WRAP_CONTENT.
						originalLine.addView(actualFrame, getFrameLayoutParams(context, mainView, item, cssframe, actualFrame, displaywidth, nMaxHeight));
					} else {
						//frame nested in another frame: add it to a line of the parent frame
						
						ViewLines lines = getLineFromFrame(context, app, mainView, getParentFrame(item, cssframe, mainView, sFrame), 
									sFrameInFrame,
									bNewLineFromFrame, index, item, PropName, nHeight, nLevelFrame + 1);
						
						lines.currentLine.addView(actualFrame, getFrameLayoutParams(context, mainView, item, cssframe, actualFrame, displaywidth, nMaxHeight));
					}
				}
		
				// Inside the frame a new horizontal row, aligned by the frame's Align, is started
				// when the property begins a new line or the frame was just created; otherwise the
				// frame's last row is reused.
				if ((bnewline) || (bNewFrame)) {
					
					
					eachLine = new LinearLayout(context);
					
					eachLine.setOrientation(LinearLayout.HORIZONTAL);
					
					ControlsUtils.applyGravityToView(eachLine, cssframe.Align);
					
					actualFrame.addView(eachLine, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					return new ViewLines(originalLine, eachLine);
				} else {
					return new ViewLines(originalLine, (LinearLayout)actualFrame.getChildAt(actualFrame.getChildCount() - 1));
				}
			}
	
			return getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
		} catch (Exception er) {
			return getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
		}
	}
	
	/**
	 * Appends a new horizontal row to the cell when a new line is requested, the element is the
	 * first one (index 1) or no row exists yet; otherwise it keeps originalLine. Both fields of
	 * the result name the same row.
	 */
	private ViewLines getLineFromNewLineProperty(Context context, LinearLayout mainView, LinearLayout originalLine, boolean bnewline, int index) {
		try {
			if ((bnewline) || (index ==1) || (originalLine==null)) {
				LinearLayout eachLine;
				eachLine = new LinearLayout(context);
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				mainView.addView(eachLine, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				return new ViewLines(eachLine, eachLine);
			} else {
				return new ViewLines(originalLine, originalLine);
			}
		} catch (Exception er) {
			return new ViewLines(originalLine, originalLine);
		}
	}
	
	/**
	 * Uses frame placement when the property names a frame and plain row placement otherwise; on
	 * error it stays on originalLine.
	 */
	private ViewLines getRealViewLine(Context context, xoneApp app, LinearLayout mainView, 
			LinearLayout originalLine, 
			int index, ListItemProperties item, String PropName, boolean bnewline) {
		try {
		    String sFrame = item.getItem(PropName).PropFrame;

		    if (TextUtils.isEmpty(sFrame)) 
				return getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
		    else {
				return getLineFromFrame(context, app, mainView,
						originalLine, sFrame, bnewline, index, item, PropName, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		    }	
		} catch (Exception er) {
			er.printStackTrace();
			return new ViewLines(originalLine, originalLine);
		}
	}
	
	/**
	 * Builds the cell from the property list in order and always returns null; the result is the
	 * views added to this layout. An exception stops the build and keeps the elements added so
	 * far.
	 */
	private RelativeLayout createVisualItem(Context context, xoneApp app, 
					ListItemProperties item, List<PropData> list, String sFilter) {
		try {
			// A negative cell height means no fixed minimum, so 0 is used.
			if (item.getCellHeight() >= 0)
				setMinimumHeight(item.getCellHeight());
			else
				setMinimumHeight(Utils.convertFromDIPtoPixel(context, 0));
			
			LinearLayout originalLine = null;
			String proname;
			LinearLayout.LayoutParams newly;
			setGravity(Gravity.CENTER_VERTICAL);
			setTag(item.getsID());
			applyFormatToCell(context, app, item, this);

			PropData oBefore = null;
			Boolean bFirst = true;
			
			LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			Boolean bFound = sFilter==null;
			
			Integer nId = 1000;
			int n = 0;
			
			for (PropData oData:list) {
				n++;
				
				proname = oData.getPropName();
				
				Boolean bnewline = false;
				
				int nLineBefore = 0;
				if (oBefore!=null)
					nLineBefore = oBefore.getRelativeLine();
				if (oData.getRelativeLine() > nLineBefore)
					bnewline = true;
				
				ViewLines lines = getRealViewLine(context, app, this, originalLine, n, item, proname, bnewline);
				LinearLayout eachLine = lines.currentLine;
				// Keeping the cell-level row lets later properties without a frame continue on the
				// cell's row instead of inside a frame.
				if ((lines.mainViewLine)!=null)
					originalLine = lines.mainViewLine;
				else
					originalLine = lines.currentLine;
				
				if (!isImageItem(item.getItem(proname))) {
					LinearLayout lyLine = addElementToLayout(context, app, 
							(XoneCSSTextBox)item.getItem(proname), oData, oBefore);
					newly = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					eachLine.addView(lyLine, newly);
				} else {
					View img = setImgItem(context, app, eachLine, (XoneCSSImage)item.getItem(proname), oData.getPropName(),
							true, true, true);
					// Images get consecutive IDs from 1000, so the second image in the cell gets
					// 1001.
					img.setId(nId);
					
					if (n == 1) {
					    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					            LinearLayout.LayoutParams.WRAP_CONTENT,
					            LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
					} else {
					    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					            LinearLayout.LayoutParams.WRAP_CONTENT,
					            LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
					}

				    newly = new LinearLayout.LayoutParams(
				            LinearLayout.LayoutParams.WRAP_CONTENT,
				            LinearLayout.LayoutParams.WRAP_CONTENT);
					
					eachLine.addView(img, newly);

					bFirst = true;
					nId++;
				}
				
				oBefore = oData;
			}
			
			if (!bFound)
				return null;
			else 
				return null;
		} catch (Exception e) {
			return null;
		}
	}
	
}
