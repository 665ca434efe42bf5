/*
 * Deletes everything inside a directory but keeps the directory itself. It recurses depth-first so
 * each subdirectory is emptied before its own delete. Both entry points report success as a
 * Boolean.
 */
package com.pelvera.android.framework;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CleanDirectory {
	
	public static Boolean doCleanDirectory(Context context, String sName, Boolean isSDCard) {
		File origDirectory;
		if (isSDCard) {
			// The external-storage directory is built as "xone/" plus the name under the storage
			// root.
			origDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + sName);
		} else {
			origDirectory = context.getDir(sName, Context.MODE_PRIVATE);
		}
		return (cleanData(origDirectory));
	}
	
	public static Boolean doCleanDirectory(String sAbsolutepath) {
    	return (cleanData(new File(sAbsolutepath)));
	}

	private static Boolean cleanData(File sourceDirectory) {
		try {
    		// listFiles returns null for a missing or non-directory path; the resulting exception
    		// is caught and gives false. The result of each delete is not checked, so true can
    		// come back while files remain.
    		for(File f : sourceDirectory.listFiles()) { 
    			if (f.isDirectory()) {
    				cleanData(f);
    				f.delete();
    			} else if (f.isFile())
    				f.delete();
    		}
			return (true);
		} catch (Exception e) {
			return (false);
		}		
	}

}
