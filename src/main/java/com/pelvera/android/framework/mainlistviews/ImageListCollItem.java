/*
 * Builds one list row as a vertical LinearLayout from a list of PropData, matching each property
 * name to its CSS object in ListItemProperties. For each property, getRealViewLine picks or
 * creates a horizontal line, which may sit inside named frames read from the collection's XML. The
 * row then gets either an image container filled by ImagenLoadThread or a container holding an
 * optional label and a text view. These views are tagged with the property name, so Refresh can
 * later find them again and update text or images in place. applyFormatToCell paints the row
 * background, and the onlyImage flag makes both building and refreshing skip text properties.
 */
package com.pelvera.android.framework.mainlistviews;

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
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

public class ImageListCollItem extends LinearLayout 
{
	/**
	 * When true, text properties are skipped and image sizes come from the gallery width and
	 * height instead of the normal width and height.
	 */
	private boolean _onlyImagen;

	
	/**
	 * Orientation and padding are set before the row is built, and the flag is stored before
	 * createVisualItem because setImgItem reads it while creating image loaders; the value
	 * createVisualItem returns is ignored here.
	 */
	public ImageListCollItem(Context context,xoneApp app, XoneDataCollection dataColl,
			                 ListItemProperties objItem,List<PropData> list,String sFilter,boolean onlyImage )
	{
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		setPadding(Utils.convertFromDIPtoPixel(context,0),
				   Utils.convertFromDIPtoPixel(context,0),
				   Utils.convertFromDIPtoPixel(context,0),
				   Utils.convertFromDIPtoPixel(context,0));
		_onlyImagen = onlyImage;
		createVisualItem(context,app,dataColl,objItem,list,sFilter);
	}

	/**
	 * Only the PropType values "IMG" and "PH" count as images; a null item or null PropType
	 * throws, and every caller catches that per property.
	 */
	private Boolean isImageItem(XoneCSSBaseObject item) throws Exception
	{
		if ( item.PropType.equals("IMG") ||
			 item.PropType.equals("PH") )
			return true;
		else
			return false;
	}
	
	/**
	 * Returns a single-line label inflated from the text template and styled from the CSS object,
	 * or null for a null item or on any exception.
	 */
	private TextView createLabelItem(Context context,XoneCSSTextBox item)
	{if(item == null){return null;}
		TextView lyLabel = null;
		try
		{
			String s = item.PropType;
			String sLabel = item.getLabel();
			Integer nLabelWith = item.nLabelWidth;
			lyLabel = (TextView) View.inflate(context,R.layout.textviewtemplate,null);
			
			XoneCSS.applyFormatToLabel(lyLabel, item);
			// A label width of 0 hides the label instead of showing it.
			if ( nLabelWith.equals(0) )
				lyLabel.setVisibility(View.GONE);
			else
			{
				lyLabel.setVisibility(View.VISIBLE);
				lyLabel.setMaxLines(1);
				lyLabel.setText(sLabel);
			}
		}
		catch(Exception ex )
		{ex.printStackTrace();
			lyLabel = null;
		}
		return lyLabel;
	}

	/**
	 * Sizes a square check bitmap to the height of the text "()" in the view's font plus its font
	 * spacing; for example, bounds 20 px high with 5 px spacing give a 25 by 25 bitmap set as the
	 * background, leaving the text untouched.
	 */
	private void DrawCheckIcon(TextView txt,boolean bCheck )
	{Bitmap bmp = null;
		if ( bCheck )
			bmp = BitmapFactory.decodeResource(getResources(),R.drawable.chk_check2); 
		else
			bmp = BitmapFactory.decodeResource(getResources(),R.drawable.chk_uncheck2);
		Rect rct = Utils.getTextSize("()", Paint.Align.LEFT, txt.getTextSize(), txt.getTypeface());
		float spacing = Utils.getTextFontSpacing("()", Paint.Align.LEFT, txt.getTextSize(), txt.getTypeface());
		int height = rct.height() + ((int)spacing);
		 txt.setEms(1);
		 txt.setMaxHeight(height);
		 txt.setMaxWidth(height);
		 BitmapDrawable dr = new BitmapDrawable(Bitmap.createScaledBitmap(bmp, height, height, false));
		 txt.setBackgroundDrawable(dr);
		 txt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reuses a view tagged with the property name under parent, or inflates a new tagged one, then
	 * fills it by type: "THTML" as left-aligned HTML, "NC" as a check icon, any type starting with
	 * "N" as a right-aligned number, and anything else as left-aligned plain text; any exception
	 * makes it return null.
	 */
	private TextView createTextItem(Context context,xoneApp app,View parent,String sText,String spropname,XoneCSSTextBox item )
	{TextView txt = null;
		try
		{
			txt = (TextView) parent.findViewWithTag(spropname);
			if ( txt == null )
			{
				txt = (TextView) View.inflate(context,R.layout.textviewtemplate,null);
				txt.setTag(spropname); 
			}
			// Width in ems is the grid field size minus two, so a size of 12 gives 10 ems.
			txt.setEms(item.nTextGridFieldSize-2);
			
			// CSS styling of the text box is applied only outside compatibility mode.
			if ( !app.getCompatibilityMode() )
				XoneCSS.applyFormatToTextBox(context,txt, item, false,false);
			
			String sType = item.PropType;
		    // An empty type is handled as plain text "T".
		    if ( TextUtils.isEmpty(sType) )
		    	sType = "T";
			
			if ( sType.equals("THTML") )
			{
				txt.setText(Html.fromHtml(sText));
				txt.setGravity(Gravity.LEFT);
			}
			else
			if ( sType.equals("NC") )
				DrawCheckIcon(txt, StringUtils.ParseBoolValue(item.getValue(), false));
			else
			if ( sType.startsWith("N") )
			{
				String sValue = null;
				// For a type such as "N2", the suffix "2" fixes both minimum and maximum fraction
				// digits, so an original value of 3.5 is shown as "3.50" with the default locale's
				// separators; a non-numeric suffix or a format failure falls back to sText, and a
				// bare "N" shows sText unchanged.
				if ( !"N".equals(sType) )
				{
					// The digits after "N" give the number of decimals
					try
					{
						String sDecimal = sType.substring(1);
				
						Integer nDecimal = Integer.valueOf(sDecimal);
						
						 // DecimalFormat.getInstance returns the default-locale NumberFormat,
						 // which the code casts to DecimalFormat to set the digit counts.
						 DecimalFormat  frt = (DecimalFormat )DecimalFormat.getInstance();
				         frt.setMinimumFractionDigits(nDecimal);
				         frt.setMaximumFractionDigits(nDecimal);
				         sValue = frt.format(item.getOriginalValue());
					}
					catch(Exception ex ){sValue = sText;}
					txt.setText(sValue);
							
				}
				else
				{	sValue = sText;
					txt.setText(sValue);
				}
				txt.setGravity(Gravity.RIGHT);
						
			}
			else
			{
				txt.setText(sText);
				txt.setGravity(Gravity.LEFT);
			}
			
			
		}
		catch(Exception ex )
		{txt = null;
		}
		
		return txt;
	}
	
	/**
	 * Searches this whole row for the first view tagged with the property name and reapplies the
	 * same type rules as createTextItem; all exceptions are swallowed, so a failed refresh leaves
	 * the old text on screen.
	 */
	private void refreshTextItem(Context context,xoneApp app,String sText,String spropname,XoneCSSTextBox item )
	{
		try
		{
			TextView txt = (TextView) Utils.getViewFirstTag(this,spropname);
			
			if ( !app.getCompatibilityMode() )
				XoneCSS.applyFormatToTextBox(context,txt, item, false,false);
			
			// When no view carries the tag, the text is left as it was.
			if ( txt == null ) return;
			
			{
				final String sType;
				String sType1 = item.PropType;
			    if ( TextUtils.isEmpty(sType1) )
			    	sType = "T";
			    else
			    	sType = sType1;
				
				if ( sType.equals("THTML") )
				{
					txt.setText(Html.fromHtml(sText));
					txt.setGravity(Gravity.LEFT);
				}
				else
				if ( sType.equals("NC") )
					DrawCheckIcon(txt, StringUtils.ParseBoolValue(item.getValue(), false));
				else
				if ( sType.startsWith("N") )
				{
					String sValue = null;
					if ( !"N".equals(sType) )
					{
						try
						{
							String sDecimal = sType.substring(1);
							
							Integer nDecimal = Integer.valueOf(sDecimal);
							
							 DecimalFormat  frt = (DecimalFormat )DecimalFormat.getInstance();
					         frt.setMinimumFractionDigits(nDecimal);
					         frt.setMaximumFractionDigits(nDecimal);
					         sValue = frt.format(item.getOriginalValue());
						}
						catch(Exception ex ){sValue = sText;}
						txt.setText(sValue);
								
					}
					else
					{	sValue = sText;
						txt.setText(sValue);
					}
					txt.setGravity(Gravity.RIGHT);
							
				}
				else
				{
					txt.setText(sText);
					txt.setGravity(Gravity.LEFT);
				}
				
			}
		}
		catch(Exception ex )
		{
		}
	}
	
	/**
	 * The container is inflated without a parent, so its layout params come from whichever addView
	 * call attaches it.
	 */
	private LinearLayout createLayout(Context context)
	{
		LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    return (LinearLayout) systemService.inflate(R.layout.listviewlinearlayout, null);
	}
	
	/**
	 * Builds a fresh container for one text property: an optional label, then the text view with
	 * weight 1. Its Integer tag starts at 0 and adds nTextFieldSize, so it ends up equal to this
	 * item's field size. Returns null when context is null.
	 */
	private LinearLayout addElementToLayout(Context context,xoneApp app,XoneDataCollection dataColl,XoneCSSTextBox item,PropData oData,PropData oBefore) throws NumberFormatException, Exception
	{
	        LinearLayout ly = null;
			if ( context != null )
			{
				Boolean bisNewLine = false;
				Boolean bWithLabel = true;
				Boolean.valueOf(false);
				if ( oBefore != null )
				{
					oBefore.getRelativeLine();
				}
				ly = createLayout(context);
				ly.setTag(new Integer(0));
				bisNewLine = true;
				
					LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				
					newly.weight = 1;
					// The layout tag accumulates the total field size
					Integer nTotal = (Integer)ly.getTag();
					Integer nFieldSize = item.nTextFieldSize;
					nTotal = nTotal + nFieldSize;
					ly.setTag(nTotal);
				
				String sType = item.PropType;
				
				// The collection property "label-ongrid" turns grid labels on or off and defaults
				// to true; a label is also needed to have a positive width.
				bWithLabel =StringUtils.ParseBoolValue(dataColl.CollPropertyValue("label-ongrid"),true); 
				View vStartView = null;
				if ( bWithLabel && item.nLabelWidth > 0 )
				{
					vStartView = createLabelItem(context, item);
					ly.addView(vStartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
				}
				// Type "TL" gets only its label and no text view.
				if ( !sType.equals("TL") )
				{   String sText = item.getValue();
	                View v = null;
					v = createTextItem(context,app,ly,sText,oData.getPropName(),item);
					ly.addView(v,newly);
                
					// bisNewLine is true at this point, so the left margin defaults to 3; the
					// other sides default to the text view's own padding.
					ly.setPadding(Utils.getMarginFixed(context, item.lMargin, bisNewLine?3:6),Utils.getMarginFixed(context, item.tMargin, v.getPaddingTop()),
								Utils.getMarginFixed(context,item.rMargin,v.getPaddingRight()), Utils.getMarginFixed(context,item.bMargin,v.getPaddingBottom() ));
	        }
    	}
		return ly;
	}
	
	/**
	 * Chooses sResPath when it is not empty and item.src otherwise, normalizes it with
	 * Utils.fixPath, and resolves it through the app. "##app##/img/a.png" becomes "./img/a.png",
	 * paths starting with "./" or "/" pass unchanged, and "logo.png" becomes "files/logo.png".
	 * Returns null if app, item or context is null or no source is present.
	 */
	public static String getAbsolutePathfromCSS(Context context,xoneApp app,XoneCSSImage item,String sResPath ) throws Exception
	{String reFile=null;
			if ( app == null || item == null || context == null )
				return null;
        	String sValue = sResPath;
        	if ( StringUtils.IsEmptyString(sValue) )
        		sValue = item.src;
        	if ( sValue == null )
        		return null;
        	
        	sValue = Utils.fixPath(sValue,true);
        	
        	if ( sValue.startsWith("##app##") )
        		reFile = app.getFormatPathFile(sValue.replace("##app##", "."));
        	else
        	if ( sValue.startsWith("./") || sValue.startsWith("/") )
        		reFile = app.getFormatPathFile(sValue);
             else
            	reFile = app.getFormatPathFile("files/"+sValue);
        return reFile;
	}
	
	/**
	 * Finds the image container by property name in this row and reruns setImgItem with that
	 * container as parent; findViewWithTag also matches the view it is called on, so the same
	 * container is reused.
	 */
	private void refreshImageItem(Context context,xoneApp app,XoneCSSImage obj ) throws Exception
	{
		LinearLayout frame = (LinearLayout) Utils.getViewFirstTag(this,obj.PropName);
		if ( frame != null )
		{
			setImgItem(context, app, frame, obj, obj.PropName, true, true, true);
		}
		
	}
	/**
	 * Reuses a view tagged with sProp under parent, or inflates the image template and tags it. In
	 * that template, child 0 is a label TextView and child 1 is the LinearLayout handed to
	 * ImagenLoadThread. Exceptions are printed, and whatever container exists is returned.
	 */
	private View setImgItem(Context context,xoneApp app,ViewGroup parent,XoneCSSImage item,String sProp ,Boolean bStart,Boolean bEnd,Boolean bDisableEdit )
	{LinearLayout v=null;
			if ( item == null || sProp == null )
				return null;
			
			try
			{
				String sField = sProp;
				String sLabel = null;
				
				Integer nLabelWith = 0;
				FormulaUtils fu = new FormulaUtils();
				Boolean bDisableVisible = false;
				
				v =  (LinearLayout) parent.findViewWithTag(sProp);
				if ( v == null )
				{
					v = (LinearLayout) ViewGroup.inflate(context,R.layout.editimgtemplate, null);
				    v.setTag( sProp );
				}
				try
				{
				// Padding is 10 dp times each CSS margin; at density 2 an lMargin of 0.5 gives 20
				// × 0.5 = 10 px. If the computation fails, 1 px on every side is used.
				v.setPadding(
						(int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * item.lMargin),
						(int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * item.tMargin),
						(int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * item.rMargin),
						(int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * item.bMargin)
					);
				}catch(Exception ex ){ v.setPadding(1,1,1,1);}
				
				TextView label = null;
				label = (TextView) v.getChildAt(0);
				// nLabelWith is fixed at 0 in this method, so the label is always hidden.
				if ( nLabelWith.equals(0) )
					label.setVisibility(View.GONE);
				else
				{
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}
				 
				// bDisableVisible is fixed at false, so the container is shown and a loader is
				// always started.
				if ( bDisableVisible )
				{					
					v.setVisibility(View.GONE);
				}
				else
				{
					v.setVisibility(View.VISIBLE);
					// Size strings come from the gallery dimensions in only-image mode and from
					// width and height otherwise, falling back to "90%" and "50%"; "cache/media"
					// is passed as the cache folder.
					ImagenLoadThread thimagen = new ImagenLoadThread(context,app,item ,
		                	sField,(LinearLayout)v.getChildAt(1),true,XoneCSS.getStringValueFromMultiplesValues(_onlyImagen?item.gallerywidth:item.width,"90%"),XoneCSS.getStringValueFromMultiplesValues(_onlyImagen?item.galleryheight:item.height,"50%"),"cache/media",_onlyImagen);
					thimagen.execute(true);	
				}
			}
			catch(Exception ex )
			{
				ex.printStackTrace();
			}
		return v;
	}
	
	/**
	 * Creates an image view tagged with the property name, with a background loaded from the
	 * resolved CSS path for the screen width, and passes no_picture as the fallback resource.
	 */
	private ImageView createImageItem(Context context,xoneApp app,XoneCSSImage item) throws Exception
	{
		ImageView img = new ImageView(context);
		int displaywidth =  context.getResources().getDisplayMetrics().widthPixels;
		
		Drawable dr = app.loadExternalFixedDrawableFile(context, getAbsolutePathfromCSS(context,app,item,null),R.drawable.no_picture,displaywidth,0);
		img.setBackgroundDrawable(dr);
		img.setTag(item.PropName);
		return img;
	}

	/**
	 * Reuses a descendant with the id mainlistitemview if one exists, and otherwise inflates a new
	 * one.
	 */
	private RelativeLayout createFrameLayout(Context context)
	{
			
				RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistitemview);
				if ( ly == null )
					ly = (RelativeLayout)View.inflate(context,R.layout.mainlistitemview, null);
				return ly;
		 
	
	}
	

	/**
	 * Paints the cell with a top-to-bottom gradient and a 2 px rounded border; any exception
	 * leaves the background unchanged.
	 */
	private void applyFormatToCell(Context context,xoneApp app,ListItemProperties item,View ly)
	{
		try
		{
			Vector<Integer> list = new Vector<Integer>();
			String sValue = item.getColorView();
			String[] sColors;
			// With no colour list on the item, compatibility mode uses a single transparent
			// colour, and otherwise the app's comma-separated company colours are used.
			if ( TextUtils.isEmpty(sValue) )
			{
				if ( app.getCompatibilityMode() )
					sColors = new String[]{"#00000000"};
				else
				{
					sColors = app.getStringCompanyColor().split(",");
				}
			}
			else
				sColors = sValue.split(",");
			int nBorderColor = app.getCompanyColor();
			
			// The border starts as the company colour, is replaced by the item's border colour
			// when one is set, and is replaced by blue when the item is selected.
			if ( !TextUtils.isEmpty(item.getBorderColor()) )
			{
				nBorderColor = Color.parseColor(item.getBorderColor());	
			}
			try
			{
			for ( int i=0;i < sColors.length;i++ )
			{
				// If any colour fails to parse, the colours parsed so far are kept and -1 (opaque
				// white) is appended in its place, ending the loop.
				list.add(Color.parseColor(sColors[i]));
			}
			}
			catch(Exception e1)
			{
				list.add(-1);
			}
			if ( list.size() == 0 )
				list.add(-1);
			// A gradient needs at least two colors
			if ( list.size() == 1 )
			{
				// A lone colour is paired with the company extra colour when one exists and
				// otherwise with itself; for example, "#FF0000" alone gives a flat red fill.
				if (TextUtils.isEmpty(app.getCompanyExtraColor()))
					list.add(list.get(0));
				else
					list.add(Color.parseColor(app.getCompanyExtraColor()));
			}
			int[] nColors = new int[list.size()]; 
			for ( int i=0;i < list.size();i++)
				nColors[i] = list.get(i).intValue();

				GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,  nColors);
					
			 if ( item.getisSelected() )
				 nBorderColor = Color.BLUE;
			 
					// Both corner calls result in the same 4 px radius on every corner.
					shape.setCornerRadii(new float[] {4, 4, 4, 4, 4, 4, 4, 4});
					shape.setCornerRadius(4);
					shape.setShape(GradientDrawable.RECTANGLE);
				 	shape.setStroke(2,nBorderColor);
								 
					ly.setBackgroundDrawable(shape);
		}
		catch(Exception ex ){}
	}
	
	
	/**
	 * Updates the row in place for each property: images through refreshImageItem, and text
	 * through refreshTextItem unless in only-image mode. The background is repainted inside the
	 * loop, so a change in selection takes effect. A failure on one property is printed, and the
	 * loop goes on to the next.
	 */
	public void Refresh(Context context,xoneApp app,ListItemProperties item,List<PropData> list,String  sFilter )
	{
		for ( PropData oData : list )
		{
			
		try
		{
		
			String propName = oData.getPropName();
			
			if ( isImageItem(item.getItem(propName)))
			{
				refreshImageItem(context, app, (XoneCSSImage)item.getItem(propName));
			}
			else
			if ( !_onlyImagen )
			{
				XoneCSSTextBox obj = (XoneCSSTextBox) item.getItem(propName) ;
                
                String sText = obj.getValue();
	               refreshTextItem(context,app, sText, oData.getPropName(), obj);
		
			}
			applyFormatToCell(context, app,item, this);
			
		}
		catch(Exception e1)
		{e1.printStackTrace();
		}
		}
	}
	
	 /**
	  * Margins are the frame's CSS margins times 10 raw pixels with no dp conversion, so an
	  * lMargin of 1.5 gives 15 px.
	  */
	 private LinearLayout.LayoutParams getFrameLayoutParams(XoneCSSFrame objCss,LinearLayout frame)
     {
             LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
             int defwidth = 10;
             ly.setMargins((int)(objCss.lMargin*defwidth),
                     (int)(objCss.tMargin*defwidth),
                     (int)(objCss.rMargin*defwidth),
                     (int)(objCss.bMargin*defwidth));
             
             return ly;
     }
	 
	 /**
	  * Pairs the top-level horizontal line of the row with the line where the next view is added,
	  * which may be nested inside a frame.
	  */
	 public class ViewLines
	 {
		 public LinearLayout mainViewLine;
		 public LinearLayout currentLine;
		 
		 public ViewLines(LinearLayout originalLine,LinearLayout eachLine )
		 {
			 mainViewLine = originalLine;
			 currentLine = eachLine;
		 }
	 }
	 
	 /**
	  * Places an item inside a named frame. First a top-level line is obtained, then the frame's
	  * XML node is looked up by name. The frame container, tagged "##CUSTOMFRAME##" plus its name,
	  * is searched for across the whole row. If it is absent, it is inflated, padded, styled and
	  * attached to the top-level line, or recursively inside its parent frame one level deeper. An
	  * unknown frame name or any exception falls back to a plain line.
	  */
	 private ViewLines getLineFromFrame(Context context,LinearLayout mainView,LinearLayout originalLine,String sFrame,boolean bnewline, int index,XoneDataCollection coll, 
				XoneCSSBaseObject item,int level) 
		{
			ViewLines lines = null;
			 try
		    {
			     if ( !TextUtils.isEmpty(sFrame) )
			     {
			     
			         StringBuilder sTag = new StringBuilder("##CUSTOMFRAME##");
			         sTag.append(sFrame);
			         
			         XmlNode node = coll.getProperties().SelectSingleNode("frame","name",sFrame);
			         
			         boolean bNewFrame = false;
			         // The top-level line is resolved before the frame lookup, so a new-line
			         // request adds a top-level line even when the frame already exists.
			         originalLine = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index).currentLine;
			         LinearLayout eachLine = null;
			         if ( node != null )
			         {
			                 String sFrameInFrame = XmlUtils.GetNodeAttr(node, "frame");
			                 
			                 LinearLayout actualFrame = (LinearLayout) Utils.getViewFirstTag(mainView,sTag.toString());
			                 if ( actualFrame == null )
			                 {
			                         bNewFrame = true;
			                         actualFrame = (LinearLayout) ViewGroup.inflate(context,R.layout.editcustomframe, null);
			                         actualFrame.setTag( sTag.toString() );
			                                 try
			                                 {
			                                         // The frame's lpadding, rpadding, tpadding and
			                                         // bpadding attributes default to 0 and are scaled by
			                                         // 10 dp, the same rule that image containers use for
			                                         // their margins.
			                                         Double lMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node,"lpadding","0"), 0D);
			                                         Double rMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node,"rpadding","0"), 0D);
			                                         Double tMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node,"tpadding","0"), 0D);
			                                         Double bMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node,"bpadding","0"), 0D);
			                                         
			                                 actualFrame.setPadding(
			                                                 (int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * lMargin),
			                                 (int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * tMargin),
			                                 (int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * rMargin),
			                                 (int)(com.pelvera.android.utils.Utils.convertFromDIPtoPixel(context,10) * bMargin)
			                                 );
			                         }
			                         catch(Exception ex ){ actualFrame.setPadding(1,1,1,1);}
			                                 
			                         XoneCSSFrame cssframe = new XoneCSSFrame(coll, sFrame,1);
			                         XoneCSS.applyFormatToFrame(context, coll.getOwnerApp().getAppPath(), "#00000000", actualFrame, cssframe, true, false, true);
			                         
			                         // Nested frames are placed inside their parent frame
			                         if ( TextUtils.isEmpty(sFrameInFrame) )
			                         {
			                                 originalLine.addView(actualFrame, getFrameLayoutParams(cssframe,actualFrame) );
			                         }
			                         else
			                         {        
			                                 ViewLines lines1 = getLineFromFrame(context, mainView, originalLine, sFrameInFrame, bnewline, index, coll, item, level+1);
			                                 lines1.currentLine.addView(actualFrame, getFrameLayoutParams(cssframe,actualFrame) );
			                         }
			                 }
			                 // A new frame or a new-line request starts a fresh horizontal line
			                 // inside the frame; otherwise items continue on the frame's last
			                 // child.
			                 if ( bnewline || bNewFrame )
			                 {
			                         eachLine = new LinearLayout(context);
			                         eachLine.setOrientation(LinearLayout.HORIZONTAL);
			                         actualFrame.addView(eachLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			                         lines = new ViewLines(originalLine,eachLine);
			                 }
			                 else
			                 {
			                         // The frame's last child is taken as the line created earlier
			                         // by this method.
			                         lines = new ViewLines(originalLine,(LinearLayout) actualFrame.getChildAt(actualFrame.getChildCount()-1));
			                 }
			         }
			         else
			         {
			                 lines = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
			         }
			     }
			     else
			     {
			             lines = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
			     }
		    }
		    catch(Exception ex )
		    {
		             lines = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
		     }
		     
		     return lines;
			
		}
	 
	 /**
	  * Starts a new horizontal line on mainView for a new-line request, for the first item (index
	  * 1), or when no line exists yet, and uses it for both fields; otherwise it continues on
	  * originalLine.
	  */
	 private ViewLines getLineFromNewLineProperty(Context context,LinearLayout mainView,LinearLayout originalLine,boolean bnewline, int index)
		{
		     ViewLines lines = null;
		     try
		     {
		             if ( bnewline || index == 1 || originalLine == null )
		             {
		                     LinearLayout eachLine = new LinearLayout(context);
		                     eachLine.setOrientation(LinearLayout.HORIZONTAL);
		                     mainView.addView(eachLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		                     lines = new ViewLines(eachLine,eachLine);
		             }
		             else
		             {
		                     lines = new ViewLines(originalLine,originalLine);
		             }
		     }
		     catch(Exception ex )
		     {
		             lines = new ViewLines(originalLine,originalLine);
		     }
		     
		     return lines;
		}
	 
	 
	 /**
	  * Sends items without a frame name to the plain line logic and framed items to
	  * getLineFromFrame; any exception, such as a missing CSS object, falls back to the current
	  * line.
	  */
	 private ViewLines getRealViewLine(Context context,LinearLayout mainView,LinearLayout originalLine,int index, XoneDataCollection coll, 
			                               XoneCSSBaseObject item,boolean bnewline) 
		{
			ViewLines lines = null;
			try
			{   
			    String sFrame = item.PropFrame;
			    
			    
			    if ( TextUtils.isEmpty(sFrame) )
			    {
			            lines = getLineFromNewLineProperty(context, mainView, originalLine, bnewline, index);
			    }
			    else
			    {
			            lines = getLineFromFrame(context,mainView, originalLine, sFrame, bnewline, index, coll, item,0);
			            
			    }
				
			}
			catch(Exception ex )
			{ex.printStackTrace();
				lines =  new ViewLines(originalLine,originalLine);
			}
			
		
			return lines;
			
		}
	
	
	/**
	 * Sets the minimum height from the cell height (0 dp when negative), tags the row with the
	 * item id and paints the background. It then walks the properties with a 1-based index. A
	 * property that throws is printed and skipped without becoming oBefore.
	 */
	private RelativeLayout createVisualItem(Context context,
			                                 xoneApp app,
			                                 XoneDataCollection dataColl,
			                                 ListItemProperties item,
			                                 List<PropData> list,String  sFilter)
	{
		try
		{
			
			final RelativeLayout ly = null;
			if ( item.getCellHeight() >= 0)
				this.setMinimumHeight(item.getCellHeight());
			else
				this.setMinimumHeight(Utils.convertFromDIPtoPixel(context,0));
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setTag(item.getsID());
			
			applyFormatToCell(context,app,item,this);
			PropData oBefore = null;
			
			boolean bIsNewLine = false; 
			LinearLayout eachLine = null;
			
			 LayoutInflater systemService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 LinearLayout originalLine = null;
		
			Boolean bFound = (sFilter == null );
			
			// Image containers receive consecutive view ids starting here: the first image gets
			// 1000 and the second 1001.
			int idStart = 1000;
			int i = 0;
			for ( PropData oData : list )
			{
				i++;
				try
				{
				String propName = oData.getPropName();
				
				//Siguiente linea
				boolean bnewline = false;
				int nLineBefore = 0;
				if ( oBefore != null )
					nLineBefore = oBefore.getRelativeLine();
				if (  oData.getRelativeLine() > nLineBefore )
				{
					bnewline = true;
				}
				    ViewLines lines = getRealViewLine(context, this, originalLine, i, dataColl, item.getItem(propName), bnewline);
					eachLine = lines.currentLine;
					// The top-level line is kept so that the next property can continue on it when
					// it does not request a new line.
					if (  lines.mainViewLine != null )
						originalLine = lines.mainViewLine;
					else
						originalLine = lines.currentLine;
				
				if ( isImageItem(item.getItem(propName)))
				{    View img = setImgItem(context, app, eachLine, (XoneCSSImage)item.getItem(propName), oData.getPropName(), true,true,true);
					img.setId(idStart);
					if ( i == 1 )
					{
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
					}
					else
					{
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
					}

					LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					newly.weight = 1;
					// Image containers get weight 1, so they share the line's spare width.
					eachLine.addView(img, newly);
					bIsNewLine = true;
					idStart++;
				}
				else
				if ( !_onlyImagen )
				{
				  // Text properties are wrapped in their own container, which is added to the
				  // current line with wrap-content size.
				  LinearLayout lyLine = addElementToLayout(context, app, dataColl, (XoneCSSTextBox)item.getItem(propName), oData, oBefore);
                  LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

                  eachLine.addView(lyLine, newly);
				}
				
				// Updated only after a property succeeds, so a failed property does not affect the
				// new-line comparison for the next one.
				oBefore = oData;
				}
				catch(Exception e1)
				{e1.printStackTrace();
				}
			}
			if ( bFound )
				return ly;
			else
				return null;
		}
		catch(Exception ex )
	    {ex.printStackTrace();
		}
		
		return null;	       
	}
	
	 
}
