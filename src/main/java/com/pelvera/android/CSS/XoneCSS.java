/*
 * Static helpers that turn style settings from CSS-like holder objects into Android view
 * formatting: label text and box, content background, text box colors and borders by enabled and
 * focus state, and frame backgrounds with gradient fills or borders. Each apply method returns
 * early on a null style or view, parses colors with a fixed default when parsing fails, and
 * swallows any further exception, so a failure leaves the view only partly styled. The remaining
 * helpers pick the first usable value from a list of candidate strings, or read a property first
 * under a prefixed attribute name and then under the plain name.
 */
package com.pelvera.android.CSS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;

import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneCSS {
	
	/**
	 * Turns a border-side flag into the 0 or 1 passed as a side value to ShapeDrawableBorder; a
	 * null argument throws.
	 */
	public static Integer getIntFromBool ( Boolean bValue ) {
		return bValue.booleanValue() ? 1 : 0;
	}

	// APPLY FORMAT TO LABEL
	public static void applyFormatToLabel ( TextView label, XoneCSSTextBox cssObj ) {
		if (cssObj == null) return;
		if (label == null) return;
		
		try {
			int bgcolor, forecolor;
			
			Boolean bLabelBox = cssObj.bLabelBox;
			String sForecolor = cssObj.sLabelForecolor;
			String sBGcolor = cssObj.sLabelBGcolor;
			Boolean bLabelFontBold = cssObj.bLabelFontBold;
			Boolean bLabelFontUn = cssObj.bLabelFontUn;
			Boolean bLabelFontItalic = cssObj.bLabelFontItalic;
			Boolean bLabelShadow = cssObj.bLabelShadow;
			Integer nFontSize = cssObj.nLabelFontSize;
			Integer nLabelWidth = cssObj.nLabelWidth;
			
			// A width of 0 hides the label; widths above 2 lose one em (5 becomes 4 ems) while 1
			// and 2 are used as they are.
			if ( nLabelWidth == 0 ) {
				label.setVisibility( View.GONE );
			}else{
				if ( nLabelWidth > 2 )
					label.setEms( nLabelWidth - 1 );
				else
					label.setEms( nLabelWidth );
				
				ControlsUtils.applyGravityToView ( label, cssObj.LabelAlign );
				
				// Wrapping allows up to 10 lines; otherwise the label is held to one line and
				// marquee-truncated.
				if ( cssObj.LabelWrap ) {
					label.setMaxLines( 10 );
				}else {
					label.setMaxLines( 1 );
					label.setSingleLine (true);
					label.setEllipsize( TextUtils.TruncateAt.MARQUEE );
				}
			}

			// The bold and italic flags select one of the four sans-serif styles.
			if ( bLabelFontBold && !bLabelFontItalic )
				label.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.BOLD) );
			else if ( bLabelFontBold && bLabelFontItalic )
				label.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.BOLD_ITALIC ) );
			else if ( ! bLabelFontBold && bLabelFontItalic )
				label.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.ITALIC ) );
			else
				label.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.NORMAL ) );

			// Black stays the color when the string is missing or cannot be parsed.
			bgcolor = Color.BLACK;
			try {
				bgcolor = Color.parseColor( sBGcolor );
			}catch (Exception e){
				
			}
			
			forecolor = Color.BLACK;
			try {
				forecolor = Color.parseColor( sForecolor );
			}catch (Exception e){
				
			}

			ControlsUtils.applyGravityToView ( label, cssObj.LabelAlign  );

			Rect rect;
			rect = new Rect();
			label.getLocalVisibleRect( rect );

			// By the left, top, right, bottom order used by the other ShapeDrawableBorder calls,
			// this label box is drawn without a top side.
			if ( bLabelBox )
				label.setBackgroundDrawable( new ShapeDrawableBorder ( new RectShape(), forecolor, bgcolor, 1, 0, 1, 1 ) );
			
			// Size 8 is taken as the default and leaves the text size alone; any other size is
			// offset from 14dp, so 10 gives 16dp and 6 gives 12dp.
			if ( nFontSize!=8 ) {
				label.setTextSize( TypedValue.COMPLEX_UNIT_DIP, (nFontSize-8) + 14);
			}
			label.setTextColor (forecolor);
		}catch (Exception e){
			
		}
	}
	
	// APPLY FORMAT TO CONTENT
	public static void applyFormatToContent ( String appName, String executionPath, View content, XoneCSSContent cssObj ){
		if (cssObj == null) return;
		if (content == null) return;
		
		try {
			Boolean bContentBox = cssObj.bContentBox;
			String sForecolor = cssObj.sForecolor;
			String sBGcolor = cssObj.sBGcolor;
			String sBkImagen =cssObj.sBKImagen;
		    // White is kept for an empty or unparsable background color.
		    int bgcolor = Color.WHITE; 
		    
		    try {
		    	if ( !StringUtils.IsEmptyString( sBGcolor ) )
		    		bgcolor = Color.parseColor( sBGcolor );
			}catch (Exception e) {}

		    int forecolor = Color.WHITE;
		    try {
		    	forecolor = Color.parseColor( sForecolor );
			}catch (Exception e) {}
					    
			// Both branches style the content's parent view, not the content itself; the third
			// color is fully transparent unless bContentBox asks for the foreground color.
			if ( StringUtils.IsEmptyString( sBkImagen ) ) {
				if ( !bContentBox ) {
					DrawUtils.drawBackgroundColors ( (View)content.getParent(), bgcolor, bgcolor, Color.parseColor("#00000000") );
				}else {
					DrawUtils.drawBackgroundColors ( (View)content.getParent(), bgcolor, bgcolor, forecolor );
				}
			}else {
				  // The image path is resolved against the app name and execution path, and the
				  // parent's background changes only if a drawable was actually loaded.
				  Drawable dr = DrawUtils.loadExternalResFile( content.getContext(), executionPath, Utils.getAbsolutePath( content.getContext(), appName, executionPath, cssObj.sBKImagen, false ), 0 );
				  if ( dr!=null ) {
					  ((View)content.getParent()).setBackgroundDrawable( dr );
				  }
			}
		}catch (Exception e){
			
		}
	}
	
	// APPLY FORMAT TO TEXT BOX
	public static void applyFormatToTextBox( Context context, TextView txt, XoneCSSTextBox cssObj, Boolean bEnable, Boolean bFocus ) {
		if (cssObj == null) return;
		if (txt == null) return;
		
		try {
			Boolean bTextBorder = cssObj.bTextBorder;
			Boolean bTextBorderLeft = cssObj.bTextBorderLeft;
			Boolean bTextBorderTop = cssObj.bTextBorderTop;
			Boolean bTextBorderRight = cssObj.bTextBorderRight;
			Boolean bTextBorderBottom = cssObj.bTextBorderBottom;
		
			String sForecolorEnable = cssObj.sTextForecolorEnable;
			String sForecolorDisable = cssObj.sTextForecolorDisable;
			String sForecolorFocus = cssObj.sTextForecolorFocus;
			String sBGColorEnable = cssObj.sTextBGColorEnable;
			String sBGColorDisable = cssObj.sTextBGColorDisable;
			String sBGColorFocus = cssObj.sTextBGColorFocus;
			
			Boolean bTextFontBold = cssObj.bTextFontBold;
			Boolean bTextFontUn = cssObj.bTextFontUn;
			Boolean bTextFontItalic = cssObj.bTextFontItalic;
			Boolean bTextShadow = cssObj.bTextShadow;
			Integer nFontSize = cssObj.nTextFontSize;
			Integer nFieldSize = cssObj.nTextFieldSize;
            
			// The hint and its color are set only when a tooltip exists; a missing or unparsable
			// tooltip color falls back to light gray.
			if (!TextUtils.isEmpty( cssObj.Tooltip ) ) {
				if (TextUtils.isEmpty(cssObj.TooltipForecolor)){
					txt.setHintTextColor( Color.LTGRAY );
				}else{
					try {
						txt.setHintTextColor( Color.parseColor( cssObj.TooltipForecolor ) );
					}catch (Exception e) {
						txt.setHintTextColor( Color.LTGRAY );
					}
				}
				txt.setHint( cssObj.Tooltip );
			}
			
			// A field size of 0 hides the box, but the steps below still apply; sizes above 3 lose
			// two ems (10 becomes 8), while 1 to 3 are used as they are.
			if ( nFieldSize == 0 ) {
				txt.setVisibility( View.GONE );
			}else if ( nFieldSize > 3 )
				txt.setEms( nFieldSize - 2 );
			else
				txt.setEms( nFieldSize );

			// Fixed lines pin both the line count and the maximum; separately, a line count of 1
			// turns the keyboard action into Go.
			if (cssObj.fixedLines) {
				txt.setLines ( cssObj.lines );
				txt.setMaxLines( cssObj.lines );
			}
			if( cssObj.lines == 1 ){
				txt.setImeOptions( EditorInfo.IME_ACTION_GO );
			}else{
				txt.setImeOptions( EditorInfo.IME_ACTION_UNSPECIFIED );
			}

			if ( bTextFontBold && !bTextFontItalic )
				txt.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.BOLD) );
			else if ( bTextFontBold && bTextFontItalic )
				txt.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.BOLD_ITALIC ) );
			else if ( ! bTextFontBold && bTextFontItalic )
				txt.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.ITALIC ) );
			else
				txt.setTypeface( Typeface.create( Typeface.SANS_SERIF, Typeface.NORMAL ) );

			
			// Disabled wins over focused, which wins over enabled; if the chosen string cannot be
			// parsed, the text stays black.
			int forecolor = Color.BLACK;
			try {
				if ( !bEnable ) {
					forecolor = Color.parseColor( sForecolorDisable );
				}else if ( bFocus ) {
					forecolor = Color.parseColor( sForecolorFocus );
				}else{
					forecolor = Color.parseColor( sForecolorEnable );
				}
			}catch (Exception e) {}
		
			// Picked in the same state order as the text color, with white kept on a parse
			// failure.
			int bgcolor = Color.WHITE;
			try {
				if ( !bEnable ) {
					bgcolor = Color.parseColor( sBGColorDisable );
				}else if ( bFocus ) {
					bgcolor = Color.parseColor( sBGColorFocus );
				}else{
					bgcolor = Color.parseColor( sBGColorEnable );
				}
			}catch (Exception e){
			
			}

		
			ControlsUtils.applyGravityToView ( txt, cssObj.TextAlign );
		
			// Without a border the box gets only a plain color; with all four sides it gets a
			// rounded outline of radius 2 and width 1 per side.
			if ( !bTextBorder )
				txt.setBackgroundColor( bgcolor );
			else{
				if ( bTextBorderLeft && bTextBorderTop && bTextBorderRight && bTextBorderBottom ) {
					txt.setBackgroundColor( bgcolor );
					txt.setBackgroundDrawable( new ShapeDrawableBorder ( new RoundRectShape( new float[] {2, 2, 2, 2, 2, 2, 2, 2},null, null ), forecolor, bgcolor, 1, 1, 1, 1 ) );
				}else {
					// For a partial border each side is 0 or 1, and only the bottom value passes
					// through convertFromDIPtoPixel.
					txt.setBackgroundDrawable( new ShapeDrawableBorder ( new RectShape(), forecolor, bgcolor, getIntFromBool(bTextBorderLeft), 
							getIntFromBool(bTextBorderTop), 
							getIntFromBool(bTextBorderRight), 
							Utils.convertFromDIPtoPixel( context, getIntFromBool(bTextBorderBottom)) 
					) );
				}
			}
			
			// Size 8 leaves the text size alone; other sizes are offset from 16dp, so 12 gives
			// 20dp.
			if ( nFontSize!=8 ) {
				txt.setTextSize( TypedValue.COMPLEX_UNIT_DIP, (nFontSize-8) + 16 );
			}

			txt.setTextColor( forecolor );
		}catch (Exception e){
			
		}
	}
	
	// APPLY FORMAT TO FRAME
	public static void applyFormatToFrame( Context context, String executionPath, String companyColor, LinearLayout frame, XoneCSSFrame cssObj, boolean bEnable, boolean bFocus, boolean bDisableVisible ){
		if (cssObj == null) return;
		if (frame == null) return;
		
		try {
			// Paired with the closing TrackMemory call in the finally block, so the end mark is
			// logged even when styling throws.
			Utils.TrackMemory( "Start Apply Format To Frame " + cssObj.PropName );
			Drawable dr = null;

			ControlsUtils.applyGravityToView ( frame, cssObj.Align );
			
			int forecolor;
			int [] nColors = null;
			
		    // Every state branch reads cssObj.sForecolor, so bEnable and bFocus give the same
		    // result here; black remains on a parse failure.
		    forecolor = Color.BLACK;
		    try {
		    	if ( !bEnable )
		    		forecolor = Color.parseColor( cssObj.sForecolor );
		    	else if ( bFocus )
		    		forecolor = Color.parseColor( cssObj.sForecolor );
		    	else
		    		forecolor = Color.parseColor( cssObj.sForecolor );
		    }catch (Exception e) {}
		    
            // Fill colors come from the company color and the background string; if building them
            // throws, nColors stays null.
            try {
            	String bgcolor_ = cssObj.sBGColor;
	    		Vector<Integer> list = UtilsColors.getColorsFromString(companyColor, bgcolor_);
				nColors = new int [list.size()];
				for (int i = 0; i < list.size(); i++) {
					nColors[i] = list.get(i);
				}
            }catch (Exception e) {}

		    // A frame that already has a background, or whose bDisableVisible flag is set, is left
		    // as it is, so repeated calls do not overwrite the first background.
		    if ( frame.getBackground() == null && !bDisableVisible ) {
		    	if ( !StringUtils.IsEmptyString(cssObj.imageBackground) ) {
		    		// getStringValueFromMultiplesValues returns cssObj.width whenever it is not
		    		// empty, so the fallback is only used for an empty width, where it is the
		    		// string of WRAP_CONTENT (-2); height below works the same way.
		    		int width = Utils.getDimensionFromString( context, getStringValueFromMultiplesValues( cssObj.width, String.valueOf( "100%".equals(cssObj.width) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT ) ), context.getResources().getDisplayMetrics().widthPixels );
		    		int height = Utils.getDimensionFromString( context, getStringValueFromMultiplesValues( cssObj.height , String.valueOf( "100%".equals(cssObj.height) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT )), context.getResources().getDisplayMetrics().heightPixels );
		    		dr = DrawUtils.loadExternalFixedDrawableFile( context, executionPath, Utils.getResourcesPath(context,null,executionPath, cssObj.imageBackground), 0, width , height );
		    	}

				// Without a border, a loaded image takes precedence; otherwise a top-to-bottom
				// gradient is built from nColors.
				if ( !cssObj.bDrawBorder ) {
					if ( dr != null ) {
						frame.setBackgroundDrawable( dr );
					}else {
						    GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
						    shape.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 });
							// Calling setCornerRadius after setCornerRadii replaces the per-corner
							// radii, so the corners end up with radius 4.
							shape.setCornerRadius(4);
							shape.setShape(GradientDrawable.RECTANGLE);
							shape.setStroke(0, forecolor);
							frame.setBackgroundDrawable(shape);
					}
				}else{
					// With borders turned on, any image loaded above is not used; all four sides
					// give a rounded gradient outlined in the foreground color at borderWidth.
					if ( cssObj.bBorderLeft && cssObj.bBorderTop && cssObj.bBorderRight && cssObj.bBorderBottom ) {
					    GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
					    shape.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 });
						shape.setCornerRadius(4);
						shape.setShape(GradientDrawable.RECTANGLE);
						shape.setStroke(cssObj.borderWidth, forecolor);
						frame.setBackgroundDrawable(shape);
					}else {
						// A partial border uses only the first parsed color as its fill, or no fill if none was parsed.
						frame.setBackgroundDrawable( new ShapeDrawableBorder ( new RectShape(), forecolor, ( nColors != null && nColors.length > 0 ) ? nColors[0] : Color.TRANSPARENT, getIntFromBool(cssObj.bBorderLeft), 
									getIntFromBool(cssObj.bBorderTop), 
									getIntFromBool(cssObj.bBorderRight), 
									Utils.convertFromDIPtoPixel( context, getIntFromBool(cssObj.bBorderBottom)) 
						) );
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			Utils.TrackMemory( "End Apply Format To Frame " + cssObj.PropName );
		}
	}
	
	/**
	 * Returns the first non-empty value read as a boolean; Boolean.valueOf never throws and gives
	 * true only for "true" in any case, so ("", "yes", "true") yields false at "yes".
	 */
	public static Boolean getBooleanValueFromMultiplesValues( String ... values  ) {
		if ( values == null ) return false;
		for ( int i = 0; i < values.length; i++ ) {
			if ( StringUtils.IsEmptyString ( values[i] ) ) continue;
			try {
				return Boolean.valueOf( values[i]);
			}catch (NumberFormatException e) {}
		}
		return false;
	}
	
	/**
	 * Integer.decode also accepts hex and octal forms, so ("", "abc", "0x10") skips the first two
	 * and returns 16, and "010" gives 8; -1 means no value parsed.
	 */
	public static Integer getIntegerValueFromMultiplesValues ( String ... values  ) {
		if ( values == null ) return -1;
		for ( int i = 0; i < values.length; i++  ) {
			if ( StringUtils.IsEmptyString ( values[i] ) ) continue;
			try {
				return Integer.decode( values[i] );
			}catch (NumberFormatException e) {}
		}
		return -1;
	}
	
	/**
	 * Takes an array rather than varargs; unparsable entries are skipped and -1 means none parsed.
	 */
	public static Float getFloatValueFromMultiplesValues ( String [] values  ){
		if ( values == null ) return (float) -1;
		for ( int i = 0; i < values.length; i++  ) {
			if ( StringUtils.IsEmptyString ( values[i] ) ) continue;
			try {
				return Float.valueOf( values[i] );
			}catch (NumberFormatException e) {}
		}
		return (float) -1;
	}
	
	/**
	 * Returns the first value that is not empty, or null if every value is empty or none were
	 * given.
	 */
	public static String  getStringValueFromMultiplesValues( String ... values  ){
		if ( 
				values == null ) return null;
		for ( int i =0; i< values.length; i++  ) {
			if ( StringUtils.IsEmptyString ( values[i] ) ) continue;
			try {
				return values[i];
			}catch( NumberFormatException e) {}
		}
		return null;
	}
	
	/**
	 * For each attribute in order, tries the prefixed name and then the plain name, returning the
	 * first non-empty result; when nothing matches, it returns whatever the last lookup gave,
	 * which is null if Attrs is empty.
	 */
	public static String getStringValueFromObjectAttrs ( XoneDataObject objItem, String sProp, String sPrefix, String ... Attrs ) {
		String value = null;
		try {
			for ( int i =0; i< Attrs.length; i++  ) {
				value = objItem.FieldPropertyValue( sProp, new StringBuilder(sPrefix).append( Attrs[i] ).toString() );
				if ( !TextUtils.isEmpty( value ) ) return value; 
				
				value = objItem.FieldPropertyValue( sProp, Attrs[i] );
				if ( !TextUtils.isEmpty( value ) ) return value;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Same lookup order as the object version, run against a collection.
	 */
	public static String getStringValueFromCollectionAttrs ( XoneDataCollection collData, String sProp, String sPrefix, String ... Attrs ) {
		String value = null;
		try {
			for ( int i =0; i< Attrs.length; i++  ) {
				value = collData.FieldPropertyValue( sProp, new StringBuilder(sPrefix).append( Attrs[i] ).toString() );
				if ( !TextUtils.isEmpty( value ) ) return value; 
				
				value = collData.FieldPropertyValue( sProp, Attrs[i] );
				if ( !TextUtils.isEmpty( value ) ) return value;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * With an empty prefix only the plain name is read; otherwise the prefixed name is tried first
	 * and the plain name fills in an empty result; any exception gives null.
	 */
	public static String getPropertyWithPrefix( XoneDataObject objItem, String sProp, String AttrName, String sPrefix ) {
		String s = null;
		try {
			if ( TextUtils.isEmpty( sPrefix ) )
				s = objItem.FieldPropertyValue( sProp, AttrName );
			else {
				s = objItem.FieldPropertyValue( sProp, new StringBuilder(sPrefix).append(AttrName).toString() );
				if ( TextUtils.isEmpty( s ) ) {
					s = objItem.FieldPropertyValue( sProp, AttrName );
				}
			}
		}catch (Exception e) {
			s = null;
		}
		return s;
	}
	
	/**
	 * Node-level lookup in the same order: the prefixed attribute if a prefix is given and its
	 * value is non-empty, otherwise the plain attribute.
	 */
	public static String getPropertyWithPrefix( XoneDataObject objItem, String NodeName, String ItemName, String AttrName, String sPrefix ) {
		String s = null;
		try {
			if ( !TextUtils.isEmpty( sPrefix ) ) {
				s = objItem.NodePropertyValue( NodeName, ItemName, new StringBuilder(sPrefix).append(AttrName).toString() );
				if ( !TextUtils.isEmpty( s ) ) return s;
			}
			s = objItem.NodePropertyValue( NodeName, ItemName, AttrName );
		}catch (Exception e) {
			s = null;
		}
		return s;
	}
	
	/**
	 * Same as the node lookup above, run against a collection.
	 */
	public static String getPropertyWithPrefix( XoneDataCollection objItem, String NodeName, String ItemName, String AttrName, String sPrefix ) {
		String s = null;
		try {
			if ( !TextUtils.isEmpty( sPrefix ) ) {
				s = objItem.NodePropertyValue( NodeName, ItemName,new StringBuilder(sPrefix).append(AttrName).toString() );
				if ( !TextUtils.isEmpty( s ) ) return s;
			}
			s = objItem.NodePropertyValue( NodeName, ItemName, AttrName );
		}catch (Exception e) {
			s = null;
		}
		return s;
	}

	/**
	 * Same prefix-then-plain field lookup as the object version, run against a collection.
	 */
	public static String getPropertyWithPrefix(XoneDataCollection objItem, String sProp, String AttrName, String sPrefix ) {
		String s = null;
		try {
			if ( TextUtils.isEmpty( sPrefix ) )
				s = objItem.FieldPropertyValue( sProp, AttrName );
			else {
				s = objItem.FieldPropertyValue( sProp, new StringBuilder(sPrefix).append(AttrName).toString() );
				if ( TextUtils.isEmpty( s ) ) {
					s = objItem.FieldPropertyValue( sProp, AttrName );
				}
			}
		}catch (Exception e) {
			s = null;
		}
		return s;
	}
}
