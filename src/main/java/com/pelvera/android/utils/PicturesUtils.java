/*
 * Loads bitmaps from a file, a stream or a URL, scaled toward a requested size, with subsampling
 * to limit memory. Each getPicture decodes twice. A bounds-only pass reads the source size. The
 * missing target side is then derived from the aspect ratio, and getPowerRatio picks a
 * power-of-two sample size. The full decode uses that sample size, and createScaledBitmap brings
 * the result to the target. The file is reopened, the stream is marked and reset, and the URL is
 * fetched twice; any failure prints the error and returns null.
 */
package com.pelvera.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class PicturesUtils {
	/**
	 * Rounds down to the largest power of two not above the ratio: 5.7 floors to 5 and gives 4,
	 * while ratios below 1 floor to 0 and give 1.
	 */
	public static int getPowerRatio(double ratio){
		int n = 1;
		
		n = (int) Math.floor(ratio);
		n = Integer.highestOneBit(n);
		
		if (n == 0) n= 1;
		
		return n;
	}
	
	public static Bitmap getPicture(File file, int width, int height, boolean originalSize) {
		Bitmap bmp = null;
		
		try {
			if (file == null) return null;
			
			FileInputStream fout = new FileInputStream(file);	        	
			BitmapFactory.Options opts = new BitmapFactory.Options();              
			Rect rcRect = new Rect();
			int nFactor = 1;                

			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated.
			opts.inJustDecodeBounds = true;
			// Load the bounds:
			bmp = BitmapFactory.decodeStream(fout, null, opts);
			
			fout.close();								
			
			int nWidth = opts.outWidth;
			int nHeight = opts.outHeight;
			int orgWidth = width;
			int orgHeight = height;
			
			// Height leads when it is the larger request or the width is 0. For a 2000x1000 source
			// and a 0x250 request, width becomes 2000*250/1000 = 500 and the factor becomes
			// getPowerRatio(1000/250) = 4.
			if ((width == 0 && height > 0) || height> width){
				width = nWidth*height/nHeight;
				nFactor = getPowerRatio((double) nHeight / (double) orgHeight);
			}else if ((width >0 && height == 0) || (width >= height)){
				height = nHeight*width/nWidth;
				nFactor = getPowerRatio((double) nWidth / (double)orgWidth );								
			}                      
			
			// A requested side of 0 or less is filled with the computed one. A positive request is
			// kept as given, so the final scale here uses the caller's size (400x300 in the
			// example above), not the aspect-derived one.
			if (orgWidth<=0){
				orgWidth = nWidth*height/nHeight;				              
			}
			
			if (orgHeight<=0){
				orgHeight = nHeight * width / nWidth;				
			}
			
			if (nFactor < 1)
				nFactor=1;
			
			System.out.println(Runtime.getRuntime().totalMemory());
			System.out.println(Runtime.getRuntime().freeMemory());
			System.out.println(Runtime.getRuntime().maxMemory());
						
			// Images where width*height*2 reaches 1,024,000 use a factor of at least 2.
			// Example: 1000x600 gives 1,200,000.
			if (nWidth * nHeight* 2  >= (1024 * 1000) ){
				System.gc();
				if (nFactor < 2) nFactor=2;	
			}
			
			// The second pass decodes at about 1/nFactor of each source dimension.
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = nFactor;   
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			// The first stream was read by the bounds pass and closed, so the file is opened
			// again.
			fout = new FileInputStream(file);
			bmp = BitmapFactory.decodeStream(fout, null, opts);
			fout.close();
			
			// With originalSize, the subsampled bitmap is returned without the final scaling.
			if(originalSize)
				return bmp;					
			else {
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, orgWidth, orgHeight, true);								
				bmp.recycle();				
				
				return bmp2;
			}
				
		} catch (Exception e) {
			if (bmp!=null) bmp.recycle();
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Unlike the file and URL versions, this one scales to the aspect-derived width and height,
	 * and it closes the caller's stream.
	 */
	public static Bitmap getPicture(InputStream fout, int width, int height){
		Bitmap bmp = null;	
		
		try{
			BitmapFactory.Options opts = new BitmapFactory.Options();              
			Rect rcRect = new Rect();
			int nFactor = 1;                
			opts.inJustDecodeBounds = true;			
			// Mark and reset need a stream that supports them, so the stream is wrapped if
			// necessary. Marking with Integer.MAX_VALUE keeps everything read by the bounds pass,
			// so reset returns to the first byte.
			if (!fout.markSupported()) fout = new BufferedInputStream(fout);
			fout.mark(Integer.MAX_VALUE);
		
			// Load the bounds:
			bmp = BitmapFactory.decodeStream(fout, null, opts);								
			
			int nWidth = opts.outWidth;
			int nHeight = opts.outHeight;
			
			int orgWidth = width;
			int orgHeight = height;
			
			if ((width == 0 && height > 0) || height> width){
				width = nWidth*height/nHeight;
				nFactor = getPowerRatio((double) nHeight / (double) orgHeight);
			}else if ((width >0 && height == 0) || (width >= height)){
				height = nHeight*width/nWidth;
				nFactor = getPowerRatio((double) nWidth / (double)orgWidth );												
			}                      
			
			if (orgWidth <= 0){
				orgWidth = nWidth*height/nHeight;				              
			}
			
			if (orgHeight <= 0){
				orgHeight = nHeight * width / nWidth;				
			}
			
			if (nFactor<0)
				nFactor = 1;
					
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = nFactor;   						
			fout.reset();
			bmp = BitmapFactory.decodeStream(fout, null, opts);
			fout.close();
			
			// Only the side that was computed follows the source aspect ratio; the other keeps the
			// caller's value.
			Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width, height, true);
			bmp.recycle();
																		
			return bmp2;
		}catch(Exception e){
			e.printStackTrace();
			if (bmp!=null) bmp.recycle();	
		}
		return null;
	}
	
	public static Bitmap getPicture(URL url, int width, int height) {
		Bitmap bmp = null;
		
		try {
			if (url == null) return null;													
						
			// A network stream cannot be rewound, so this method opens the connection once for
			// bounds and once for pixels.
			InputStream fout = url.openConnection().getInputStream();							

			BitmapFactory.Options opts = new BitmapFactory.Options();              
			Rect rcRect = new Rect();
			int nFactor = 1;                

			opts.inJustDecodeBounds = true;
			
			// Load the bounds:
			bmp = BitmapFactory.decodeStream(fout, null, opts);								
			fout.close();								
			
			int nWidth = opts.outWidth;
			int nHeight = opts.outHeight;
			
			int orgWidth = width;
			int orgHeight = height;
			
			if ((width == 0 && height > 0) || height> width){
				width = nWidth*height/nHeight;
				nFactor = getPowerRatio((double) nHeight / (double) orgHeight);
			}else if ((width >0 && height == 0) || (width >= height)){
				height = nHeight*width/nWidth;
				nFactor = getPowerRatio((double) nWidth / (double)orgWidth );								
			}                      
			
			if (orgWidth <= 0){
				orgWidth = nWidth*height/nHeight;				              
			}
			
			if (orgHeight <= 0){
				orgHeight = nHeight * width / nWidth;				
			}
			
			if (nFactor<0)
				nFactor = 1;
					
			opts.inJustDecodeBounds = false;
			
			opts.inSampleSize = nFactor;   
			// The connection stream cannot be reset, so it is opened again
			fout = url.openConnection().getInputStream();
			
			// A bounds-only decode normally returns null, so this recycle only runs if a bitmap
			// was produced.
			if (bmp!=null) bmp.recycle();
			bmp=null;
			
			bmp = BitmapFactory.decodeStream(fout, null, opts);
			fout.close();
						
			Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width, height, true);
				
			bmp.recycle();				
				
				return bmp2;
		} catch (Exception e) {
			e.printStackTrace();
			if (bmp!=null) bmp.recycle();
		}
		
		return null;	
	}
	
}
