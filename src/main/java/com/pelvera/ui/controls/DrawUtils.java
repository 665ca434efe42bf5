/*
 * Paints rounded gradient backgrounds on views and loads drawables from local files or http URLs.
 * When a file is missing or fails to load, it falls back to a packaged resource id; an id of 0
 * means no fallback and yields null.
 */
package com.pelvera.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import xone.localization.utils.XoneFileManager;

public class DrawUtils {
	
	public static void drawBackgroundCompanyColors(int companyColor, View v)
	{
		// The gradient runs from the company color to black and back, with the company color as
		// the border.
		drawBackgroundColors(v, companyColor, Color.BLACK, companyColor);
	}
	
	public static void drawBackgroundColors(View v, int colorFrom, int colorTo, int colorStroke)
	{
		GradientDrawable shape = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {
						colorFrom, colorTo, colorFrom });

		// setCornerRadius below replaces the per-corner radii, so every corner ends at 6 px either
		// way; the stroke is 1 px wide.
		shape.setCornerRadii( new float[] { 6, 6, 6, 6, 6, 6, 6, 6 });
		shape.setCornerRadius(6);
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setStroke(1, colorStroke);
		v.setBackgroundDrawable(shape);
	}

	
	/**
	 * Carga un recurso de un archivo externo (KEY)
	 * @param context
	 * @param executionPath
	 * @param fileName
	 * @param defaultRes
	 * @return
	 */
	public static Drawable loadExternalResFile(Context context, String executionPath,String fileName,int defaultRes)
	{
		Drawable dr = null;
		try
		{
			// A missing file falls back to defaultRes. Any exception prints its message and
			// returns null.
			String sFile = FileUtils.getFormatPathFile(executionPath,fileName);
			if(FileUtils.existFile(sFile))
				dr= new BitmapDrawable(sFile);
			else
				dr = (defaultRes==0)?null:context.getResources().getDrawable(defaultRes);
		}
		catch(Exception e)
		{
			System.out.print(e.getMessage());
		}
		return dr;
	}
	
	/**
	 * Carga un recurso de un archivo externo (KEY)
	 * Teniendo en cuenta el requested width y height.
	 * @param context
	 * @param executionPath
	 * @param fileName
	 * @param defaultRes
	 * @param requestWidth
	 * @param requestHeight
	 * @return
	 */
	public static Drawable loadExternalFixedDrawableFile(Context context, String executionPath, String fileName, int defaultRes, int requestWidth, int requestHeight)
	{
		BitmapDrawable dr = null;

		if (!TextUtils.isEmpty(fileName))
		{
			try {
				// Only URLs whose protocol starts with http, so http and https, are downloaded at
				// the requested size. Plain paths throw MalformedURLException and, like other
				// protocols, fall through to the local file.
				URL url = new URL(fileName);
				if (url.getProtocol().startsWith("http")) {
					return new BitmapDrawable(PicturesUtils.getPicture(url, requestWidth,
							requestHeight));
				}
			} catch (MalformedURLException e1) {}
			
			// The local path first goes through XoneFileManager.getLocaleFileName. A null bitmap
			// or a load error falls through to the default resource.
			String sFile = XoneFileManager.getLocaleFileName(context, FileUtils.getFormatPathFile(executionPath, fileName), false);
			if (FileUtils.existFile(sFile)) {
				try {
					File file = new File(sFile);
					Bitmap dr2 = PicturesUtils.getPicture(file, requestWidth,
							requestHeight, true);
					if (dr2 != null)
						return new BitmapDrawable(context.getResources(), dr2);
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
			}
		}
		
		if(defaultRes == 0)
			return null;
		
		// The default resource must be a BitmapDrawable, otherwise this cast throws.
		dr = (BitmapDrawable)context.getResources().getDrawable(defaultRes);
		int outWidth,outHeight;
		outWidth = dr.getBitmap().getWidth();
		outHeight = dr.getBitmap().getHeight();
		// Only one requested dimension scales the default image; otherwise its own size is kept.
		if(requestWidth == 0 && requestHeight > 0)
		{
			// Multiplying before dividing keeps integer precision: a 200x100 default with
			// requestHeight 50 gives outWidth 200*50/100 = 100.
			outWidth *= requestHeight;
			outWidth /= outHeight;
			outHeight = requestHeight;
		}
		else if(requestWidth > 0 && requestHeight == 0)
		{
			outHeight *= requestWidth;
			outHeight /= outWidth;
			outWidth = requestWidth;
		}
		
		// The false flag turns off bitmap filtering while scaling.
		return new BitmapDrawable(Bitmap.createScaledBitmap(dr.getBitmap(), outWidth, outHeight, false));
	}
}
