/*
 * A file picker activity that lists external storage in a grid and returns the chosen file's file
 * URI as its result. createListFromFile fills the shared _files list in sorted order, with folders
 * first, and the nested adapter draws it in four columns or one column. Image entries carry icon
 * 0, and drawing one queues its path on a background ImageThread. That thread decodes thumbnails
 * into _thumbnails and posts a grid refresh through the main-thread handler. StartList must run
 * before each listing: it stops the old thread, clears the shared collections and starts a new
 * thread.
 */
package com.pelvera.android.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XoneFileBrowser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static int SMALL_SCREEN_WIDTH = 48;
	/**
	 * Back and up navigation stop here; it is compared to _currentPath as a string, so only an
	 * exact path match counts as home.
	 */
	private final String HOME_FOLDER = "" + Environment.getExternalStorageDirectory();
	private String _currentPath;
	private XoneFileAdapter _adapter;
	private GridView _grid;
	private ImageThread _thread;
	private CopyOnWriteArrayList<FileItem> _files;
	/**
	 * Thumbnails keyed by absolute path; ImageThread writes them while the adapter reads them on
	 * the UI thread, hence a concurrent map.
	 */
	private ConcurrentHashMap<String, BitmapDrawable> _thumbnails;
	/**
	 * Thumbnail target size, a quarter of the screen width; for example, 1080 px wide gives 270.
	 */
	private int _gridColumnWidth;
	private boolean _islist;
	/**
	 * Semicolon-separated patterns such as "*.jpg;*.png"; "*.*" accepts every file.
	 */
	private String _extensions;

	/**
	 * Paths the thread has already taken for decoding; once a path is here, showImagen reads
	 * _thumbnails instead of queueing it again.
	 */
	private CopyOnWriteArrayList<String> _filesdraw;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser);

		_islist = false;
		_files = new CopyOnWriteArrayList<FileItem>();

		_grid = (GridView) findViewById(R.id.filebrowsergrid);
		_adapter = new XoneFileAdapter(this);

		_grid.setAdapter(_adapter);
		_grid.setOnItemClickListener(this);
		_grid.setNumColumns(4);

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		_gridColumnWidth = screenWidth / 4;

		_currentPath = "" + Environment.getExternalStorageDirectory();

		if (getIntent().hasExtra("extensions")) {
			_extensions = getIntent().getStringExtra("extensions");
		} else {
			_extensions = "*.*";
		}

		// With pictureonly set, browsing starts in DCIM/Camera when it exists, otherwise at the
		// storage root.
		if (getIntent().hasExtra("pictureonly") && getIntent().getBooleanExtra("pictureonly", false)) {
			File fc = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
			if (fc.exists()) {
				_currentPath = fc.getAbsolutePath();
			}
		}

		// Runs before the first listing because cleanAndStop creates _filesdraw and _thumbnails,
		// which showImagen reads as soon as the grid draws.
		StartList();

		createListFromFile(new File(_currentPath));

		ImageButton foldup = (ImageButton) findViewById(R.id.filebrowserupbt);

		foldup.setOnClickListener(this);

		ImageButton fold = (ImageButton) findViewById(R.id.filebrowserlistbt);

		fold.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		cleanAndStop();
		super.onDestroy();
	}

	/**
	 * Created on the UI thread while the activity is constructed, so runnables that ImageThread
	 * posts run where the adapter may be notified.
	 */
	final Handler handler = new Handler();

	/**
	 * Matches by substring, so any type containing "image", such as "image/png", maps to 0.
	 */
	private int getIconFromMimeType(String mimetype) {
		if (mimetype.indexOf("image") >= 0) {
			// 0 marks an image whose thumbnail is loaded in the background
			return 0;
		} else if (mimetype.indexOf("video") >= 0) {
			return R.drawable.isvideo;
		} else {
			return R.drawable.isfile;

		}
	}

	/**
	 * Returns the insert position that keeps _files ordered: folders first, then files, each group
	 * ascending ignoring case. Example: with [Docs/, a.txt, c.txt], inserting file "b.txt" skips
	 * the folder (offset 1), passes "a.txt" and stops before "c.txt", giving 2. An empty list
	 * gives 0; when no name is greater, the item is appended at size().
	 */
	private int getIndexFromName(String fileName, boolean isFolder) {

		if (_files.size() == 0) {
			return 0;
		}

		if (isFolder) {
			for (int i = 0; i < _files.size(); i++) {
				FileItem fi = _files.get(i);
				if (!fi.isFolder) {
					return i;
				}
				int ia = fileName.compareToIgnoreCase(fi.fileName.toLowerCase());
				if (ia < 0) {
					return i;
				}
			}

		} else {
			int offset = 0;

			for (int i = offset; i < _files.size(); i++) {
				if (!_files.get(i).isFolder) {
					break;
				}
				offset = i + 1;
			}

			for (int i = offset; i < _files.size(); i++) {
				FileItem fi = _files.get(i);
				int ia = fileName.compareToIgnoreCase(fi.fileName.toLowerCase());
				if (ia < 0) {
					return i;
				}
			}
		}

		return _files.size();
	}

	/**
	 * Fallback used when MimeTypeMap has no type: after the "*" is stripped, each pattern becomes
	 * a suffix. For example, "IMG_1.JPG" lowercased ends with ".jpg", so it gives "image";
	 * anything unmatched gives "file".
	 */
	private String getInternalMimetype(String sFilePath) {
		try {
			String sExt = "*.jpg;*.png;*.bmp;*.gif";

			if (TextUtils.isEmpty(sExt) || TextUtils.isEmpty(sFilePath)) {
				return "file";
			}

			String mytoken;
			StringTokenizer myStringTokenizer;
			String separator = ";";

			myStringTokenizer = new StringTokenizer(sExt, separator);
			while (myStringTokenizer.hasMoreTokens()) {
				mytoken = myStringTokenizer.nextToken();
				String s = mytoken.replace("*", "");
				if (sFilePath.toLowerCase().endsWith(s.toLowerCase())) {
					return "image";
				}
			}

			sExt = "*.3gp;*.mp4";

			myStringTokenizer = new StringTokenizer(sExt, separator);
			while (myStringTokenizer.hasMoreTokens()) {
				mytoken = myStringTokenizer.nextToken();
				String s = mytoken.replace("*", "");
				if (sFilePath.toLowerCase().endsWith(s.toLowerCase())) {
					return "video";
				}
			}

		} catch (Exception ex) {

		}

		return "file";
	}

	/**
	 * Clears _files first, so a missing or unlistable folder leaves an empty list. It does not
	 * notify the adapter; callers do that.
	 */
	private void createListFromFile(File currentPath) {

		if (currentPath == null) {
			return;

		}

		_files.clear();

		if (!currentPath.exists()) {
			return;
		}

		// Directories always pass, whatever their extension or hidden flag; files must be visible
		// and match _extensions.
		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				return sel.isDirectory() || (sel.isFile() && checkExtension(sel) && !sel.isHidden());
			}

			private boolean checkExtension(File sel) {

				if (!TextUtils.isEmpty(_extensions)) {
					String[] aExtensions = _extensions.split(";");
					for (String mytoken : aExtensions) {

						// "*.*" accepts everything; other tokens become suffixes, so "*.jpg" is
						// tested as ".jpg".
						if (mytoken.equals("*.*")) {
							return true;
						}

						String s = mytoken.replace("*", "");
						if (sel.getName().toLowerCase().endsWith(s.toLowerCase())) {
							return true;
						}
					}
					return false;
				}

				return true;
			}
		};

		// listFiles returns null when the path is not a readable directory.
		File[] fList = currentPath.listFiles(filter);
		if (fList == null) {
			return;
		}
		int icon;
		for (int i = 0; i < fList.length; i++) {

			MimeTypeMap mime = MimeTypeMap.getSingleton();
			icon = R.drawable.isfolder;
			boolean isImage = false;

			if (fList[i].isFile()) {
				String mimetype = null;
				try {
					// The extension is taken from the file URL; a null or empty result falls
					// through to getInternalMimetype.
					mimetype = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fList[i].toURL().toString()));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				if (TextUtils.isEmpty(mimetype)) {
					mimetype = getInternalMimetype(fList[i].getName());
				}
				isImage = mimetype.indexOf("image") >= 0;
				icon = getIconFromMimeType(mimetype);
			}

			boolean isFolder = fList[i].isDirectory();

			// Inserting at the computed index keeps the list sorted without a separate sort; each
			// insert copies the copy-on-write array.
			_files.add(getIndexFromName(fList[i].getName(), isFolder), new FileItem(fList[i], icon, isImage, isFolder));

		}
	}

	/**
	 * One listing entry; filePath is absolute and serves as the key for the thumbnail queue and
	 * cache.
	 */
	private class FileItem {
		public String filePath;
		public String fileName;
		public int icon;
		public boolean isImage;
		public boolean isFolder;

		public FileItem(File file, Integer icon, boolean isImage, boolean isFolder) {
			this.filePath = file.getAbsolutePath();
			this.fileName = file.getName();
			this.icon = icon;
			this.isImage = isImage;
			this.isFolder = isFolder;
		}

		@Override
		public String toString() {
			return filePath;
		}

	}

	/**
	 * Reads _files directly; getItem returns null, so onItemClick looks up _files by position
	 * itself.
	 */
	public class XoneFileAdapter extends BaseAdapter {
		private Context _context;

		public XoneFileAdapter(Context c) {
			_context = c;
		}

		@Override
		public int getCount() {
			return _files.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * For an image entry, it sets the placeholder first and queues the path if the thread has
		 * not taken it. Once the path is taken, it shows the cached thumbnail, or the placeholder
		 * while decoding is pending or after decoding failed. Other entries show their resource
		 * icon.
		 */
		private void showImagen(FileItem file, ImageView img) {
			if (file.icon == 0) {
				if (img != null) {
					img.setBackgroundResource(R.drawable.isfile);
				}
				if (!_filesdraw.contains(file.filePath)) {
					// Repeated calls for the same row are harmless because addFile ignores
					// duplicates.
					_thread.addFile(file.filePath);
				} else {
					if (img != null) {
						if (_thumbnails.containsKey(file.filePath)) {
							img.setBackgroundDrawable(_thumbnails.get(file.filePath));
						} else {
							img.setBackgroundResource(R.drawable.isfile);
						}
					}
				}
			} else {
				if (img != null) {
					img.setBackgroundResource(file.icon);
				}
			}
		}

		/**
		 * Inflates a row only when there is no recycled view; a null entry yields an empty
		 * LinearLayout, and exceptions are caught so one bad row does not stop the grid.
		 */
		private View createOneColumnView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ViewGroup.inflate(_context, R.layout.onecolumn, null);
			}

			try {
				ImageView img = (ImageView) convertView.findViewById(R.id.onecolumnimg);
				TextView txt = (TextView) convertView.findViewById(R.id.onecolumntxt);

				FileItem file = (FileItem) _files.get(position);
				if (file != null) {
					showImagen(file, img);

					if (txt != null) {
						txt.setText(file.fileName);
					}

				} else {
					convertView = new LinearLayout(_context);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Same flow as createOneColumnView, but with the grid-cell layout and its view ids.
		 */
		private View createMultiColumnView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ViewGroup.inflate(_context, R.layout.multicolumn, null);
			}

			try {
				ImageView img = (ImageView) convertView.findViewById(R.id.multicolumnimg);
				TextView txt = (TextView) convertView.findViewById(R.id.multicolumntxt);

				FileItem file = (FileItem) _files.get(position);
				if (file != null) {
					showImagen(file, img);

					if (txt != null) {
						txt.setText(file.fileName);
					}

				} else {
					convertView = new LinearLayout(_context);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// _islist is read on every call, so toggling it takes effect on the next redraw.
			if (_islist) {
				return createOneColumnView(position, convertView, parent);
			} else {
				return createMultiColumnView(position, convertView, parent);
			}

		}

	}

	/**
	 * Restarts the thread and caches, then relists; the adapter is notified only when the folder
	 * exists.
	 */
	private void goToCurrentPath() {

		StartList();

		File file = new File(_currentPath);
		if (file.exists()) {
			createListFromFile(file);
			_adapter.notifyDataSetChanged();
		}
	}

	private void goBackFolder() {

		try {
			StartList();

			File file = new File(_currentPath);
			// At the filesystem root getParent returns null, and new File(null) throws
			// NullPointerException, which the catch below absorbs.
			_currentPath = file.getParent();
			goToCurrentPath();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves the activity only at home; anywhere else, back moves up one folder.
		if (HOME_FOLDER.equals(_currentPath)) {
			cleanAndStop();
			super.onBackPressed();
		} else {
			goBackFolder();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (_files != null) {
			FileItem file = (FileItem) _files.get(position);
			if (file != null) {
				// Opening a folder relists without StartList, so the running thread and cached
				// thumbnails carry over.
				if (file.isFolder) {
					_currentPath = file.filePath;
					createListFromFile(new File(_currentPath));
					_adapter.notifyDataSetChanged();
				} else {
					// Choosing a file stops the thread before the result is set and the activity
					// finishes.
					cleanAndStop();

					File selectedFile = new File(file.filePath);
					Intent nintent = new Intent();
					nintent.setData(Uri.fromFile(selectedFile));
					this.setResult(RESULT_OK, nintent);
					finish();
				}
			}
		}
	}

	public class ImageThread extends Thread {
		/**
		 * Volatile so that cancelThread on the UI thread is seen by the run loop.
		 */
		private volatile boolean _doProcess = true;
		private CopyOnWriteArrayList<String> _procFile;

		public ImageThread() {
			_procFile = new CopyOnWriteArrayList<String>();
		}

		public void cancelThread() {
			_doProcess = false;
		}

		public void startThread() {
			_doProcess = true;

			if (_procFile == null) {
				_procFile = new CopyOnWriteArrayList<String>();
			}
			_procFile.clear();
		}

		private BitmapDrawable getImagenFromPath(String sPath) {
			BitmapDrawable dr = null;

			File f = new File(sPath);
			if (f.exists()) {
				// Asks PicturesUtils for a bitmap bounded by the column width in both dimensions;
				// no drawable is made if cancellation arrived meanwhile.
				Bitmap bmp = PicturesUtils.getPicture(new File(sPath), _gridColumnWidth, _gridColumnWidth, false);
				if (bmp != null && _doProcess) {
					dr = new BitmapDrawable(bmp);
				}
			}
			return dr;
		}

		private void setImageToView(String filePath) {
			final BitmapDrawable dr = getImagenFromPath(filePath);
			// After cancellation nothing is cached or posted, so cleared collections stay empty
			// and no refresh follows cleanup.
			if (_doProcess) {
				if (dr != null) {
					_thumbnails.put(filePath, dr);
				} else {
					if (_thumbnails.containsKey(filePath)) {
						_thumbnails.remove(filePath);
					}
				}

				// The refresh redraws rows, and showImagen then finds the path in _filesdraw and
				// reads the cache.
				handler.post(new Runnable() {
					@Override
					public void run() {

						_adapter.notifyDataSetChanged();

					}
				});
			}
		}

		public void addFile(String filePath) {
			if (!_procFile.contains(filePath)) {
				_procFile.add(filePath);
			}
		}

		@Override
		public void run() {
			try {
				while (_doProcess) {

					// Always works on the head of the queue: remove(i) followed by i-- and the
					// loop's i++ returns i to 0. Each item and each idle poll sleeps 50 ms.
					for (int i = 0; _procFile.size() > 0; i++) {
						if (!_filesdraw.contains(_procFile.get(i))) {
							// The path is marked before decoding, so redraws during a slow decode
							// do not queue it again.
							_filesdraw.add(_procFile.get(i));
							setImageToView(_procFile.get(i));
						}
						if (_doProcess) {
							_procFile.remove(i);
							i--;
							Thread.sleep(50);

						} else {
							break;
						}
					}

					Thread.sleep(50);
				}
				_procFile.clear();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Signals cancellation and interrupts any sleep, then empties the shared collections. It also
	 * creates them on the first call, which is how onCreate obtains _filesdraw and _thumbnails.
	 */
	private void cleanAndStop() {
		if (_thread != null) {
			_thread.cancelThread();

			try {
				if (_thread.isAlive()) {
					_thread.interrupt();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		if (_files == null) {
			_files = new CopyOnWriteArrayList<FileItem>();
		}
		_files.clear();

		if (_filesdraw == null) {
			_filesdraw = new CopyOnWriteArrayList<String>();
		}
		_filesdraw.clear();

		if (_thumbnails == null) {
			_thumbnails = new ConcurrentHashMap<String, BitmapDrawable>();
		}
		_thumbnails.clear();

	}

	/**
	 * Each listing gets a new thread, because a Thread object cannot be started twice.
	 */
	private void StartList() {
		cleanAndStop();

		try {
			_thread = new ImageThread();
			_thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The up button does nothing at home; the list button switches between one and four
		// columns and swaps its own icon.
		if (v.getId() == R.id.filebrowserupbt) {
			if (!HOME_FOLDER.equals(_currentPath)) {
				goBackFolder();
			}
		} else if (v.getId() == R.id.filebrowserlistbt) {
			_islist = !_islist;
			if (_islist) {
				v.setBackgroundResource(R.drawable.foldericon);
				_grid.setNumColumns(1);
			} else {
				v.setBackgroundResource(R.drawable.folderlist);
				_grid.setNumColumns(4);
			}

		}
	}
}
