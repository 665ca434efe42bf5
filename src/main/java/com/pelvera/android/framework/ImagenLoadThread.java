/*
 * Loads one image into a LinearLayout frame as an AsyncTask: a constructor resolves the source
 * location and target size, onPreExecute sizes the frame and shows a spinner, doInBackground
 * fetches the file if needed, and onPostExecute swaps in the picture or a text view. An http(s)
 * source is cached under the app execution path and downloaded from its own URL. Any other source
 * is fetched from the app's download server when the local file is missing. The steps share
 * _errMsg, where null or empty means success, and doInBackground may rewrite _imgPath before the
 * UI thread reads it.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class ImagenLoadThread extends AsyncTask<Boolean, Void, Void> {
	private Context _context;
	/**
	 * Optional folder placed before the URL path when an http image is cached, so "/" +
	 * _cache_path + url.getFile() becomes the relative cache location.
	 */
	private String _cache_path = "";
	/**
	 * _imgOriginal is the source as given (URL or path), _imgPath the local file that is shown,
	 * and _errMsg the first error text, which switches onPostExecute to the text view.
	 */
	private String _imgOriginal, _imgPath, _errMsg;
	private LinearLayout _frameview;
	private long _totalSize;
	private String _width, _height, _propName;
	private boolean _fixedToImage;
	private xoneApp _app;
	/**
	 * When true, the loader gets 0 instead of R.drawable.no_picture as placeholder.
	 */
	private boolean _bhideshownopicture = false;
	
	public ImagenLoadThread(Context context, xoneApp app, 
							XoneDataObject objItem,
							String sProp,
							LinearLayout frameimg,
							boolean hideNoShowPicture,
							String cache_path
	                       )
	{
		_context = context;
		_fixedToImage = false;
		_app = app;
		_cache_path = cache_path;
		_propName = sProp;
		_bhideshownopicture = hideNoShowPicture;
		_frameview = frameimg;
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_errMsg = null;
		
		try
		{
			// With a null objItem every location and size field stays null; any exception here is
			// only printed and leaves the fields set so far.
			if(objItem != null)
			{
				/*
				 * The image location comes from the "src" property,
				 * or from "path" when "src" is empty.
				 */
				String sParentPath = objItem.FieldPropertyValue(sProp, "src");
				if (TextUtils.isEmpty(sParentPath))
				{
					sParentPath = objItem.FieldPropertyValue(sProp, "path");
				}
				
				if (!TextUtils.isEmpty(sParentPath))
				{
					sParentPath = Utils.getAbsolutePath(context, 
							 					  objItem.getOwnerApp().getApplicationName(), 
							 					  objItem.getOwnerApp().getAppPath(), 
							 					  sParentPath);
					File file = new File(sParentPath);
					// A file path is used as is; a directory is joined with the field's raw value
					// (folder "/img" and value "a.png" give "/img/a.png"); otherwise the raw value
					// alone is the source.
					if (file.isFile())
					{
						_imgOriginal = file.getAbsolutePath();
					}
					else 
					if (file.isDirectory())
					{
						_imgOriginal =  new StringBuilder(sParentPath)
														.append("/")
												        .append(objItem.GetRawStringField(sProp))
												        .toString();
					}
					else
					{
						_imgOriginal = objItem.GetRawStringField(sProp);
					}
				}
				else
				{
					_imgOriginal = objItem.GetRawStringField(sProp);
				}

				_imgPath = FrameworkUtils.getAbsolutePath(context,
						                                  _app.getAppName(),
    									                  _app.getExecutionPath(),
						                                  objItem,
									                      sProp,
										                  objItem.FieldPropertyValue(sProp, "path"));
				
				
				// Sizes fall back to "90%" of the width and "50%" of the height when the
				// properties give none.
				_width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");
				_height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"), "50%");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the task from a CSS image whose src is both the source and, made absolute, the local
	 * path; sizes come from the caller and bFixedToImage lets the bitmap's own size set the view's
	 * minimum.
	 */
	public ImagenLoadThread(Context context, xoneApp app, 
			                XoneCSSImage item,
			                String sProp,
			                LinearLayout frameimg, 
			                boolean hideNoShowPicture, 
			                String sWidth, 
			                String sHeight,
			                String cache_path,
			                boolean bFixedToImage
							)
	{
		_context = context;
		_fixedToImage = bFixedToImage;
		_app = app;
		_cache_path = cache_path;
		_propName = sProp;
		_frameview = frameimg;
		_bhideshownopicture = hideNoShowPicture;
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_errMsg = null;

		if(item != null){
			try
			{
				_imgOriginal = item.src;
				_imgPath = Utils.getAbsolutePath(context, 
						                   app.getAppName(), 
										   app.getExecutionPath(),
										   item.src,  
										   Boolean.valueOf(false));
				
				_width = sWidth;
				_height = sHeight;				 
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		try
		{
			// Sizing the frame before adding the spinner keeps the area from collapsing while the
			// image loads.
			resizeLayout(_context, _frameview, _width, _height, _propName);
			ProgressBar pg = new ProgressBar(_context);
			pg.setIndeterminate(true);
			_frameview.removeAllViews();
			_frameview.addView(pg, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
	@Override
	protected void onProgressUpdate(Void... values) 
	{
		super.onProgressUpdate(values);
	}
	
	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight, String sProp)
	{
		try
		{
			// The context is the activity, whose window supplies the status bar height.
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight((((Activity)context).getWindow()));
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;
			
			// The width default is the display width less 10dip; a negative result from
			// getDimensionFromString falls back to the display width less 50 pixels.
			int width = Utils.getDimensionFromString(sWidth, displaywidth - Utils.convertFromDIPtoPixel(context, 10));
			if (width < 0)
			{
				width = displaywidth - 50;
			}
			
			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if (height < 0)
			{
				// The fallback height scales 240 by the display-to-view width ratio: display 1080,
				// width 1030 gives 1080*240/1030 = 251 pixels.
				height = ((displaywidth * 240) / width);
			}
			
			frame.setMinimumHeight(height);
			frame.setMinimumWidth(width);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute; decodes the file at the computed width and sets
	 * the view's minimum size, recording failures in _errMsg.
	 */
	private void loadImagePicture(Context context, xoneApp app, String sWidth, String sHeight, String sImgPath, String sProp, ImageView img, boolean bfixedToImage)
	{
		try
		{
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight((((Activity)context).getWindow()));
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels - Utils.convertFromDIPtoPixel(context, 10);
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if (width < 0)
				width = displaywidth;
			
			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if (height < 0)
			{
				// With no usable height the view takes half the usable screen height, e.g. 1800
				// pixels gives 900.
				height = (int)(nMaxHeight * 0.50);
			}
			
			BitmapDrawable dr = (BitmapDrawable)app.loadExternalFixedDrawableFile(context, 
																				  sImgPath, 
																				  _bhideshownopicture ? 0 : R.drawable.no_picture, 
																				  width, 
																				  0);

			// A null drawable means neither the file nor a placeholder could be loaded.
			if (dr == null)
				_errMsg = "NO PICTURE";
			else
			{
				// The 300 ms fade from transparent to opaque plays as the bitmap appears.
				AlphaAnimation anim = new AlphaAnimation(0F, 1F);
				anim.setDuration(300);
				img.setAnimation(anim);
				img.setImageDrawable(dr);
				
				// In fixed mode the minimum size follows the decoded bitmap instead of the
				// requested width and height.
				if (!bfixedToImage)
				{
					img.setMinimumHeight(height);
				}
				else
				{
					img.setMinimumHeight(dr.getBitmap().getHeight());
				}
				
				if (!bfixedToImage)
				{
					img.setMinimumWidth(width);
				}
				else
				{
					img.setMinimumWidth(dr.getBitmap().getWidth());
				}
			}
		}
		catch(Exception ex)
		{
			_errMsg = ex.getMessage();
		}
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		
		try
		{
			// _errMsg may be set by a constructor-free step such as a download, and
			// loadImagePicture can still set it after the ImageView is placed.
			if (TextUtils.isEmpty(_errMsg))
			{
				ImageView img = new ImageView(_context);
				_frameview.removeAllViews();
				_frameview.addView(img, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				loadImagePicture(_context, _app, _width, _height, _imgPath, _propName, img, _fixedToImage);
			}
			else
			{
				// On error the frame shows an empty white 14dip text with a black shadow, and the
				// message only goes to standard output.
				TextView txt = new TextView(_context);
				_frameview.removeAllViews();
	            _frameview.addView(txt, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            
	            txt.setText(null);
	            txt.setTextColor(Color.WHITE);
	            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertFromDIPtoPixel(_context, 14));
	            txt.setShadowLayer(3, 3, 3, Color.BLACK);
				
				System.out.println(_errMsg);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private String getUrlFromString(String value)
    {
    	StringBuilder sTmp = new StringBuilder(value);
    	
    	try
    	{
    		URI uri = new URI(value);
    		if (TextUtils.isEmpty(uri.getAuthority()) && !value.toLowerCase().trim().startsWith("http://"))
    		{
    			int nIndex = value.toLowerCase().indexOf("http://");
    			sTmp = new StringBuilder("http://");
    			sTmp.append(value.trim());
    		}
    		
    		if (!sTmp.toString().endsWith("/"))
    		{
    			sTmp.append("/");
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return null;
    	}
    	
    	return sTmp.toString();
    }
	
	/**
	 * Downloads the file named like filePath's last segment from the download server into
	 * filePath; only the file name, not its folders, is added to the server URL.
	 */
	private void downloadOneFile(String appName, String filePath, String downloadServer)
	{
		File file = null;
		DefaultHttpClient client = null;
		InputStream in = null;
		FileOutputStream fstream = null;
		
		try
		{
			if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(downloadServer))
			{
				return;
			}
			else
			{
				file = new File(filePath);
				// An existing file is removed before fetching; otherwise its missing parent
				// folders are created.
				if (file.exists())
				{
					file.delete();
				}
				else 
				if (!file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
				}

				// A null base URL makes this StringBuilder constructor throw, which the generic
				// catch records in _errMsg.
				StringBuilder bld = new StringBuilder(getUrlFromString(downloadServer));
				bld.append(file.getName());

				client=new DefaultHttpClient();
				
				Thread.sleep(100);
	 			Thread.yield();

	 			HttpGet request = new HttpGet(new URI(bld.toString()));
				HttpResponse response = client.execute(request);
		
				int code = response.getStatusLine().getStatusCode();
				// Only a 200 response is written to disk, in 16384-byte chunks until read returns
				// no more data.
				if (code == HttpStatus.SC_OK )
				{
					in = response.getEntity().getContent();
					fstream = new FileOutputStream(file);				
					int len;

					_totalSize = response.getEntity().getContentLength();
					
					byte[] buffer = new byte[0x4000];
					while ( (len = in.read(buffer)) > 0 )
					{
						fstream.write(buffer, 0, len);
						Thread.sleep(50);
					}
					
					in.close();
					fstream.close();
					
					Thread.sleep(100);
		 			Thread.yield();
				}
				else
	 			{
					StringBuilder bldError = new StringBuilder("Error ");
					bldError.append(code);
					
					Thread.sleep(50);
		 			Thread.yield();
	 			}
			}
		}
		catch(HttpHostConnectException ex)
		{
			_errMsg = ex.getMessage();
			if (file != null)
    		{
    			if (file.exists())
    			{
    				file.delete();
    			}
    		}
		}
		catch(UnknownHostException ex)
		{
			_errMsg = ex.getMessage();
			if (file != null)
    		{
    			if (file.exists())
    			{
    				file.delete();
    			}
    		}
		}
	    catch(Exception ex)
	    {
    		_errMsg = ex.getMessage();
    		if (file != null)
    		{
    			if (file.exists())
    			{
    				file.delete();
    			}
    		}
	    }
	    finally
	    {
	    	// The finally block closes both streams even after an early failure and shuts down the
	    	// HTTP client's connections.
	    	closeQuietly(in);
	    	closeQuietly(fstream);
	    	if (client != null)
	    	{
	    		client.getConnectionManager().shutdown();
	    	}
	    }
	}

	/**
	 * Closes a possibly null stream and swallows any error, so closing one stream cannot stop the
	 * next cleanup step.
	 */
	private static void closeQuietly(java.io.Closeable c)
	{
		if (c == null)
			return;
		try
		{
			c.close();
		}
		catch(Exception ex)
		{
			// Ignored.
		}
	}

	/**
	 * Same flow as downloadOneFile but reads straight from the given URL's connection, without
	 * checking an HTTP status code.
	 */
	private void downloadURL(String appName, String filePath, URL url)
	{
		File file = null;
		InputStream in = null;
		FileOutputStream fstream = null;
		
		try
		{
			if (TextUtils.isEmpty(filePath) || url == null)
			{
				return;
			}
			else
			{
				file = new File(filePath);
				if (file.exists())
				{
					file.delete();
				}
				else 
				if (!file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
					Thread.sleep(100);
				}

				in = url.openConnection().getInputStream();
				fstream = new FileOutputStream(file);				
				int len;

				byte[] buffer = new byte[0x4000];
				while ( (len = in.read(buffer)) > 0 )
				{
					fstream.write(buffer, 0, len);
					Thread.sleep(50);
				}
					
				in.close();
				fstream.close();
				
				Thread.sleep(100);
	 			Thread.yield();
			}
		}
		catch(HttpHostConnectException ex)
		{
			_errMsg = ex.getMessage();
			if (file != null)
    		{
    			if (file.exists())
    			{
    				file.delete();
    			}
    		}
		}
		catch(UnknownHostException ex)
		{
			_errMsg = ex.getMessage();
			if (file != null)
    		{
    			if (file.exists())
    			{
    				file.delete();
    			}
    		}
		}
	    catch(Exception ex)
	    {
    		_errMsg = ex.getMessage();
    		if (file != null)
    		{
    			if (file.exists())
    			{
    				file.delete();
    			}
    		}
	    }
	    finally
	    {
	    	closeQuietly(in);
	    	closeQuietly(fstream);
	    }
	}
	
	/**
	 * Derives a cache file name from a URL whose image type is in the query: a path ending in
	 * .jpg, .png, .gif or .bmp is returned lower-cased; otherwise path "/get" with query
	 * "id=a.png&x=1" gives "/get/id=a.png", cut just after the extension (4 + 4 + 4 + 1 = 13
	 * characters). Returns null when no type is found.
	 */
	private String getImageCleanPath(URL imgURL)
	{
		String sFile = imgURL.getPath().toLowerCase();
		String sQuery = imgURL.getQuery().toLowerCase();
		String[] imgType = new String[] {".jpg", ".png", ".gif", ".bmp"};

		for(int i = 0; i < imgType.length; i++)
		{
			if (sFile.endsWith(imgType[i]))
			{
				return sFile;
			}
		}
		
		for(int i = 0; i < imgType.length; i++)
		{
			int nIndex = sQuery.indexOf(imgType[i]);
			if (nIndex >= 0)
			{
				StringBuilder bld = new StringBuilder(sFile);
				bld.append("/");
				bld.append(sQuery);
				
				sFile = Utils.getWellFormedFilePath(bld.toString().substring(0, sFile.length() + nIndex + imgType[i].length() + 1));
				
				return sFile;
			}
		}
		
		return null;
	}

	/**
	 * True when any segment split on "/", "\" or "?" is exactly "..", so "/a/../b" matches but
	 * "/a..b" does not.
	 */
	private static boolean hasParentSegment(String value)
	{
		if (TextUtils.isEmpty(value))
			return false;
		
		for (String segment : value.split("[/\\\\?]"))
		{
			if ("..".equals(segment))
				return true;
		}
		
		return false;
	}

	/**
	 * Turns a local path into a file URL; getFile differs from getPath only when a "?" was parsed
	 * as a query, and then the query is folded into the name by getImageCleanPath.
	 */
	private String getWellFormedImagePath(String imgPath)
	{
		if (TextUtils.isEmpty(imgPath))
			return null;

		URL url;
		File file = new File(imgPath);

		try
		{
			url = file.toURL();
		}
		catch(MalformedURLException ex)
		{
			return null;
		}
		
		if (!TextUtils.equals(url.getFile(), url.getPath()))
		{
			imgPath = getImageCleanPath(url);
		}
		
		return imgPath;
	}
		

	@Override
	protected Void doInBackground(Boolean... params) 
	{
		try
		{
			URL url = null;
			try
			{
				url = new URL(_imgOriginal);
			}
			catch(MalformedURLException ex)
			{
				// Ok is not a url.
			}
			
			try
			{
				if (url != null)
				{
					// The prefix test accepts both http and https; other protocols such as file
					// fall through to the download-server branch below.
					if (url.getProtocol().startsWith("http"))
					{
						// Paths with ".." segments are refused so the cache path built from the
						// URL cannot climb out of the cache folder.
						if (hasParentSegment(url.getFile()))
						{
							_errMsg = "Invalid image path.";
							return null;
						}
						
						// Clean URL, armando el path.
						StringBuilder bld = new StringBuilder();
						if (!TextUtils.isEmpty(_cache_path))
						{
							bld.append("/");
							bld.append(_cache_path);
						}
						
						bld.append(url.getFile());
						
						_imgPath = getWellFormedImagePath(Utils.getAbsolutePath(_context, 
		                           								  			    _app.getAppName(), 
                                   								  			    _app.getExecutionPath(),
                                   								  			    StringUtils.TrimFirstString(bld.toString(), "/"),  
                                   								  			    Boolean.valueOf(false)));
						File file = new File(_imgPath);
						// A missing or empty cached file is downloaded again; a non-empty one is
						// reused without contacting the server.
						if (!file.exists())
						{
							downloadURL(_app.getAppName(), _imgPath, url);
						}
						else
						if (file.length() == 0)
						{
							file.delete();
							downloadURL(_app.getAppName(), _imgPath, url);
						}
						
						return null;
					}
				}
			}
			catch(MalformedURLException ex)
			{
				// Ok is not a url.
			}
			catch(Exception ex)
			{
				_errMsg = ex.getMessage();
				return null;
			}
			
			
			// Reached for non-URL sources and non-http URLs; a missing local file is requested
			// from the app's configured download server by its file name.
			File file = new File(_imgPath);
			if (!file.exists())
			{
				String sServerDownload = _app.appData().getDownloadFileURL();
				if (TextUtils.isEmpty(sServerDownload))
				{
					_errMsg = "No download URL defined.";
				}
				else
				{
					downloadOneFile(_app.getAppName(), _imgPath, sServerDownload);
				}
			}
		}
		catch(Exception ex)
		{
			_errMsg = ex.getMessage();
		}
 		return null;
 	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
}
