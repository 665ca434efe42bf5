/*
 * Shows an image inside a LinearLayout as an AsyncTask: onPreExecute sizes the frame and shows a
 * spinner, doInBackground makes sure the image file exists locally, and onPostExecute replaces the
 * spinner with the image or an error text. A constructor first resolves the source string, the
 * local path and the width and height strings from either a data-object field or a CSS image.
 * doInBackground downloads the file when missing, either straight from an http(s) source URL or
 * from the app's download server plus the file name. Background helpers report failure only
 * through _errMsg, which onPostExecute reads on the UI thread to choose what to display.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * The Boolean parameters and Void progress type go unused, since doInBackground reads no parameter
 * and no method here calls publishProgress.
 */
public class WebViewLoadThread extends AsyncTask<Boolean, Void, Void> {

	private Context _context;
	private xoneApp _app;
	private LinearLayout _frameview;

	/**
	 * Raw source value; doInBackground first tries to parse it as a URL and treats it as a
	 * server-relative file name otherwise.
	 */
	private String _imgOriginal;
	/**
	 * Local file the image is read from; doInBackground overwrites it for http sources with a path
	 * derived from the URL.
	 */
	private String _imgPath;
	private String _propName;
	/**
	 * Width and height are dimension strings such as the "90%" default, resolved against the
	 * screen size when used.
	 */
	private String _width;
	private String _height;

	/**
	 * Null or empty means no failure so far; any other value makes onPostExecute show it as text
	 * instead of the image.
	 */
	private String _errMsg;
	/**
	 * When true the loader gets 0 instead of the no_picture drawable as its fallback image.
	 */
	private boolean _bhideshownopicture;
	/**
	 * Content length reported by the last download, which can be -1 when the server sends none.
	 */
	private long _totalSize;

	/**
	 * Reads the field's path, width and height properties. A null objItem or an exception leaves
	 * the image fields null or partly set.
	 */
	public WebViewLoadThread(Context context, xoneApp app, XoneDataObject objItem, String sProp, LinearLayout frameimg, 
			boolean hideNoShowPicture)
	{
		_context = context;
		_app = app;
		_propName = sProp;
		_bhideshownopicture = hideNoShowPicture;
		_frameview = frameimg;
		// Vertical so the spinner, image or text are stacked as the only child.
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_errMsg = null;

		if (objItem != null)
		{
			try {
				_imgOriginal = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "path"), 
						objItem.GetRawStringField(sProp));
				_imgPath = FrameworkUtils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));
				_width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");		
				_height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"), "50%");
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}	

	/**
	 * Same setup as the data-object constructor, but the source is item.src and the sizes come
	 * from the CSS item.
	 */
	public WebViewLoadThread(Context context, xoneApp app, XoneCSSImage item, String sProp, LinearLayout frameimg, 
			boolean hideNoShowPicture)
	{
		_context = context;
		_app = app;
		_propName = sProp;
		_frameview = frameimg;
		_bhideshownopicture = hideNoShowPicture;
		_frameview.setOrientation(LinearLayout.VERTICAL);
		_errMsg = null;

		if (item != null)
		{
			try {
				_imgOriginal = item.src;
				_imgPath = Utils.getAbsolutePath(context, app.getAppName(), app.getExecutionPath(), item.src, false);
				_width = XoneCSS.getStringValueFromMultiplesValues(item.width, "90%");		
				_height = XoneCSS.getStringValueFromMultiplesValues(item.height, "50%");
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			// Sizing the frame first lets it hold its final space while only the spinner is inside
			// it.
			resizeLayout(_context, _frameview, _width, _height, _propName);

			ProgressBar pg = new ProgressBar(_context);
			pg.setIndeterminate(true);
			_frameview.removeAllViews();
			_frameview.addView(pg, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	/**
	 * Sets the frame's minimum size from the dimension strings, with the screen height less the
	 * status bar and the width less 10 dip as the bases. The cast needs the context to be an
	 * EditView, or the catch leaves the frame unsized. A negative height falls back to
	 * displaywidth*240/width, e.g. 1080*240/1030 = 251; a width of 0 would throw
	 * ArithmeticException, which the catch absorbs.
	 */
	private void resizeLayout(Context context, LinearLayout frame, String sWidth, String sHeight, String sProp) {
		try {
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels;
			nMaxHeight -= Utils.getStatusBarHeight(((EditView)context).getWindow());

			int nMaxWidth = context.getResources().getDisplayMetrics().widthPixels;
			int displaywidth = nMaxWidth;
			nMaxWidth -= Utils.convertFromDIPtoPixel(context,10);

			int width = Utils.getDimensionFromString(sWidth, nMaxWidth);
			if (width < 0)
			{
				width = displaywidth - 50;				
			}

			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if (height < 0)
			{
				height = (displaywidth * 240) / width;
			}

			frame.setMinimumHeight(height);
			frame.setMinimumWidth(width);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Runs on the UI thread from onPostExecute. A negative width falls back to the full usable
	 * width, and a negative height falls back to half the usable height, e.g. (1920-72)*0.5 = 924.
	 * The drawable is loaded scaled to the width, and a null result or an exception is recorded in
	 * _errMsg.
	 */
	private void loadImagePicture(Context context, xoneApp app, String sWidth, String sHeight, String sImgPath, String sProp, ImageView img) {
		try
		{
			int nMaxHeight = context.getResources().getDisplayMetrics().heightPixels;
			nMaxHeight -= Utils.getStatusBarHeight(((EditView)context).getWindow());

			int nMaxWidth = context.getResources().getDisplayMetrics().widthPixels;
			nMaxWidth -= Utils.convertFromDIPtoPixel(context,10);

			int width = Utils.getDimensionFromString(sWidth, nMaxWidth);
			if (width < 0)
			{
				width = nMaxWidth;
			}

			int height = Utils.getDimensionFromString(sHeight, nMaxHeight);
			if (height < 0)
			{
				height = (int)(nMaxHeight * 0.5f);
			}

			Drawable dr = app.loadExternalFixedDrawableFile(context, sImgPath, _bhideshownopicture ? 0 :  R.drawable.no_picture, width, 0);
			if (dr == null)
			{
				_errMsg = "NO PICTURE";
			}
			else
			{
				img.setImageDrawable(dr);
				
				img.setMinimumHeight(height);
				img.setMinimumWidth(width);
			}

		}
		catch (Exception e)
		{
			_errMsg = e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		try {
			// Picks the image or the error text from what the background step left in _errMsg.
			if (TextUtils.isEmpty(_errMsg))
			{
				ImageView img = new ImageView(_context);

				_frameview.removeAllViews();
				_frameview.addView(img, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				loadImagePicture(_context, _app, _width, _height, _imgPath, _propName, img);
			}
			else
			{
				TextView txt = new TextView(_context);

				_frameview.removeAllViews();
				_frameview.addView(txt, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				txt.setText(_errMsg);
				txt.setTextColor(android.graphics.Color.WHITE);
				// The size is converted from 14 dip to pixels and passed as pixels, so the text is
				// not scaled twice.
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.convertFromDIPtoPixel(_context, 14));
				txt.setShadowLayer(3, 3, 3, android.graphics.Color.BLACK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getUrlFromString(String value)
	{
		StringBuilder sTmp = new StringBuilder(value);

		try
		{
			URI uri = new URI(value);

			if (TextUtils.isEmpty(uri.getAuthority()))
			{
				if (!value.toLowerCase().trim().startsWith("http://"))
				{
					sTmp = new StringBuilder("http://");
					sTmp.append(value.trim());
				}
			}

			if (!sTmp.toString().endsWith("/"))
			{
				sTmp.append("/");
			}

			return sTmp.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();

			return null;
		}
	}

	/**
	 * Downloads the file name alone, with no directories, from the server base URL into filePath.
	 * Any old copy is deleted first and missing parent folders are created. A non-200 status
	 * becomes "Error <code>" in _errMsg. Every exception records its message and deletes the
	 * partial file, so the next run sees it missing and tries again.
	 */
	private void downloadOneFile(String appName, String filePath, String downloadServer)
	{
		File file = null;
		DefaultHttpClient client = null;
		try
		{
			if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(downloadServer))
			{
				file = new File(filePath);
				if (file.exists())
				{
					file.delete();
				}
				else if (!file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
				}

				StringBuilder bld = new StringBuilder(getUrlFromString(downloadServer));
				bld.append(file.getName());

				client = new DefaultHttpClient();

				Thread.sleep(100);
				Thread.yield();

				HttpGet request = new HttpGet(new URI(bld.toString()));
				HttpResponse response = client.execute(request);
				int code = response.getStatusLine().getStatusCode();
				if (code== HttpURLConnection.HTTP_OK) 
				{
					InputStream in = response.getEntity().getContent();                            
					FileOutputStream fstream = null;
					try
					{
						fstream = new FileOutputStream(file);

						_totalSize = response.getEntity().getContentLength();

						byte[] buffer = new byte[16384];
						int len;
						// The loop copies in chunks of at most 16 KB and pauses 50 ms after each
						// one. A 1 MB body therefore takes at least 64 chunks and at least 3.2 s
						// of pauses.
						while((len = in.read(buffer)) > 0)             
						{
							fstream.write(buffer,0, len);

							Thread.sleep(50);
						}
					}
					finally
					{
						// The nested finally closes the input stream even if closing the output
						// stream throws.
						try
						{
							if (fstream != null)
							{
								fstream.close();
							}
						}
						finally
						{
							in.close();
						}
					}

					Thread.sleep(100);
					Thread.yield();
				}
				else
				{
					StringBuilder bldError = new StringBuilder("Error ");
					bldError.append(code);
					_errMsg = bldError.toString();

					Thread.sleep(50);
					Thread.yield();
				}
			}
		}

		catch (HttpHostConnectException e)    
		{
			_errMsg = e.getMessage();

			if (file != null)
			{
				if (file.exists())
				{
					file.delete();
				}
			}
		}

		catch (UnknownHostException e)                           
		{
			_errMsg = e.getMessage();

			if (file != null)
			{
				if (file.exists())
				{
					file.delete();
				}
			}
		}                            

		catch (Exception e )
		{
			_errMsg = e.getMessage();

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
			// The connection manager is shut down on every path, success or failure.
			if (client != null)
			{
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Same delete, create and copy logic as downloadOneFile, but it reads the given URL directly
	 * through URLConnection and sends no status check of its own.
	 */
	private void downloadURL(String appName, String filePath, URL url)
	{
		File file = null;
		try
		{
			if (!TextUtils.isEmpty(filePath) && url != null)
			{
				file = new File(filePath);
				if (file.exists())
				{
					file.delete();
				}
				else if (!file.getParentFile().exists())
				{
					file.getParentFile().mkdirs();
				}

				InputStream in = url.openConnection().getInputStream();                        

				FileOutputStream fstream = null;
				try
				{
					fstream = new FileOutputStream(file);
					// openConnection is called a second time here, so the length comes from a
					// separate connection to the same URL.
					_totalSize = url.openConnection().getContentLength();

					byte[] buffer = new byte[16384];
					int len;
					while((len = in.read(buffer)) > 0)             
					{
						fstream.write(buffer,0, len);

						Thread.sleep(50);
					}
				}
				finally
				{
					try
					{
						if (fstream != null)
						{
							fstream.close();
						}
					}
					finally
					{
						in.close();
					}
				}

				Thread.sleep(100);
				Thread.yield();
			}
		}

		catch (HttpHostConnectException e)    
		{
			_errMsg = e.getMessage();

			if (file != null)
			{
				if (file.exists())
				{
					file.delete();
				}
			}
		}

		catch (UnknownHostException e)                           
		{
			_errMsg = e.getMessage();

			if (file != null)
			{
				if (file.exists())
				{
					file.delete();
				}
			}
		}                            

		catch (Exception e )
		{
			_errMsg = e.getMessage();

			if (file != null)
			{
				if (file.exists())
				{
					file.delete();
				}
			}
		}
	}

	/**
	 * An http or https source is checked for ".." segments, then mapped to a local path built from
	 * its file part without the leading "/". It is downloaded only if that file is missing, and
	 * the method returns. A source that is not a valid URL, or uses another protocol, falls
	 * through to the download server instead.
	 */
	@Override
	protected Void doInBackground(Boolean... params) {
		try
		{
			URL url = null;

			try {
				url = new URL(_imgOriginal);
				if (url.getProtocol().startsWith("http"))
				{
					String file = url.getFile();
					if (hasParentSegment("" + file))
					{
						_errMsg = "Invalid file path.";
						return null;
					}
					_imgPath = Utils.getAbsolutePath(_context, _app.getAppName(), _app.getExecutionPath(), StringUtils.TrimFirstString("" + file, "/"), false);
					File file2 = new File(_imgPath);
					if (!file2.exists())
					{
						downloadURL(_app.getAppName(), _imgPath, url);
					}

					return null;
				}
			} catch (MalformedURLException e) {
			}

			// The file is fetched only when it is missing, so an image already on disk is never
			// downloaded again.
			File file = new File(_imgPath);
			if (!file.exists())
			{
				String sServerDownload = _app.appData().getDownloadFileURL();
				if (TextUtils.isEmpty(sServerDownload))
				{
					_errMsg = "No download URL defined.";
					return null;
				}

				downloadOneFile(_app.getAppName(), _imgPath, sServerDownload);
			}
			
			return null;
		}
		catch(Exception e)
		{
			_errMsg = e.getMessage();
			return null;
		}
	}

	/**
	 * Splits on both "/" and "\"; for example "/img/../x.png" gives "", "img", "..", "x.png" and
	 * returns true. A name like "a..b" is not flagged.
	 */
	private static boolean hasParentSegment(String path)
	{
		for (String segment : path.split("[/\\\\]"))
		{
			if ("..".equals(segment))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * After cancellation AsyncTask calls this instead of onPostExecute, so the spinner stays in
	 * the frame.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
