package com.pelvera.android.framework.FileSystem;

import android.content.Context;

import xone.runtime.core.XoneApplication;

/**
 * The script object created for "Scripting.FileSystemObject", "FileSystemObject" and
 * "FileCtl.FileSystem" (xoneApp.CreateObject). Its functions are those of XoneFolderObject; the
 * application is the script runtime whose current line goes into its errors.
 */
public class XoneFileSystemObject extends XoneFolderObject {

	public XoneFileSystemObject(Context context, XoneApplication app) {
		super(context, app);
	}
}
