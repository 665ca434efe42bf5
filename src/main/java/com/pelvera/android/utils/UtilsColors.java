/*
 * Turns comma-separated color strings into Android color ints or raw string pieces, and rewrites
 * color arrays in HSV space. The parsing methods always return at least two colors, falling back
 * to white, so callers get a usable pair even from empty or bad input.
 */
package com.pelvera.android.utils;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Vector;

public class UtilsColors {
	
	public static final String CALENDAR_CELL_BGCOLOR = "#F2F5A9";
	
	/**
	 * Uses companyColor only when sValue is null or empty. If companyColor is then null, the outer
	 * catch yields [WHITE, WHITE].
	 */
	public static Vector<Integer> getColorsFromString(String companyColor, String sValue){
		Vector<Integer> intOut = new Vector<Integer>();				
		try {
			String [] sColors;
			if (TextUtils.isEmpty(sValue))
				sColors = companyColor.split(",");
			else
				sColors = sValue.split(",");
			// Color.parseColor throws on the first unreadable entry, which ends the loop: earlier
			// colors are kept and white is appended, so "#FF0000,bad,#00FF00" gives [red, white].
			try {
				for (int i = 0; i < sColors.length; i++)
					intOut.add(Color.parseColor(sColors[i])); 
			}catch (Exception e){
				intOut.add(Color.WHITE);
			}
			if (intOut.size() ==0 )
				intOut.add(Color.WHITE);
			
			// A single color is duplicated, so "#FF0000" yields [red, red].
			if (intOut.size() ==1 )
				intOut.add(intOut.get(0));
		}catch (Exception e){
			if (intOut.size() ==0 )
				intOut.add(Color.WHITE);
			
			if (intOut.size() ==1 )
				intOut.add(intOut.get(0));
		}		
		
		return intOut;
	}
	public static int[] getintColors(String sValue){
		Vector<Integer> intOut = new Vector<Integer>();				
		try {
			if (TextUtils.isEmpty(sValue))
				sValue = "#FFFFFF";
						
			String [] sColors = sValue.split(",");
			
			try {
				for (int i = 0; i < sColors.length; i++)
					intOut.add(Color.parseColor(sColors[i])); 
			}catch (Exception e){
				intOut.add(Color.WHITE);
			}
			if (intOut.size() ==0 )
				intOut.add(Color.WHITE);
			
			if (intOut.size() ==1 )
				intOut.add(intOut.get(0));
		}catch (Exception e){
			if (intOut.size() ==0 )
				intOut.add(Color.WHITE);
			
			if (intOut.size() ==1 )
				intOut.add(intOut.get(0));
		}

		// Copies the boxed Vector into a primitive array, whose length is at least two because of
		// the padding above.
		int [] sout = new int[intOut.size()];
		for (int i=0;i<intOut.size();i++){
			sout[i] = intOut.get(i);
		}
				
		return sout;
	}
	
	/**
	 * Both arrays must be non-null; the colors of array1 come first, then those of array2.
	 */
	public static int[] concatColors(int[] array1, int[] array2) {
		int sout [] = new int[array1.length + array2.length];
		for (int i=0; i<array1.length;i++) sout[i] = array1[i];
		for (int i=0; i<array2.length;i++) sout[array1.length+i] = array2[i];
		return sout;
	}
	/**
	 * Sets the saturation of all colors to a defined value
	 *
	 * @param scolors int array with colors to change, modified in place
	 * @param val float saturation value from 0 to 1.0f
	 * @return the changed colors
	 */
	public static int[] darkColors(int[] scolors, float val) {
		
		// The hsv buffer is reused for each color and only its saturation is replaced, so hue and
		// value come from the input color. HSVToColor(float[]) returns an opaque color, so any
		// alpha is lost.
		float[] hsv = new float[3];
		for (int i=0; i<scolors.length;i++) {
			Color.colorToHSV(scolors[i], hsv);
			hsv[1] = val;
			scolors[i] = Color.HSVToColor(hsv);	  
		}
		return scolors;
	}
	
	// sets the saturation of the given colors to 0.9
	public static int [] lightColors(int[] scolors) {
		float[] hsv = new float[3];
		for (int i=0; i<scolors.length;i++) {
			Color.colorToHSV(scolors[i], hsv);
			hsv[1] = 0.9f;
			scolors[i] = Color.HSVToColor(hsv);		
		}
			
		return scolors;
	}
	
	
	/**
	 * Splits without parsing or trimming, so the pieces may not be valid colors; empty input gives
	 * ["#FFFFFF"].
	 */
	public static String [] getStringColors(String sValue){
		Vector<Integer> intOut = new Vector<Integer>();				
		String [] sColors = null;
		try {			
			if (TextUtils.isEmpty(sValue))
				sValue = "#FFFFFF";
			
			sColors = sValue.split(",");
		}catch (Exception e){
			
		}
		return sColors;
	}
}
