/*
 * Resolves file names against a base directory and opens streams on the results. getFormatPathFile
 * holds the path rule, and LoadFile and SaveFile pass its result to file streams, returning null
 * when the file cannot be opened. getFilesPath applies the same rule, taking its base from
 * getAbsoluteFilePath on external storage. FrameCacheFileName builds a cache path and creates its
 * directories as it goes.
 */
package com.pelvera.android.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * The caller owns and must close the returned stream. A null FileName becomes a null path,
	 * which the stream constructor rejects with an exception that is not caught here.
	 */
	public static InputStream LoadFile(String ExecutionPath, String FileName){
		FileInputStream filein = null;
		try {
			filein =  new FileInputStream(getFormatPathFile(ExecutionPath, FileName));
		} catch (FileNotFoundException e) {
			filein = null;
			e.printStackTrace();
		}
		
		return filein;
	}
	
	/**
	 * Opening for output creates the file or truncates an existing one; the result is null when it
	 * cannot be opened, for example when the parent directory is missing.
	 */
	public static OutputStream SaveFile(String ExecutionPath, String FileName){
		FileOutputStream fileout = null;
		try {				
			fileout = new FileOutputStream(getFormatPathFile(ExecutionPath, FileName));							
		} catch (FileNotFoundException e) {
			fileout = null;
			e.printStackTrace();
		}
		
		return fileout;
	}
	/**
	 * Throws when external storage is not mounted. The result ends in "/files/", so names can be
	 * appended directly; appname "demo" gives a path ending in "app_demo/files/".
	 */
	public static String getAbsoluteFilePath(String appname) throws Exception{
		StringBuilder bld = new StringBuilder();
		
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))){				
			bld.append(Environment.getExternalStorageDirectory().getAbsolutePath());
			bld.append("/xone/");
			bld.append("app_" + appname);
			bld.append("/files/");					
		}else{
			throw new Exception("Tarjeta no insertada o no disponible.");
		}		
		
		return bld.toString();
	}
	/**
	 * ExecutionPath is expected to end with a separator, since names are appended to it directly.
	 * With base "/b/", "./a.png" and "../a.png" both give "/b/a.png", "a.png" also gives
	 * "/b/a.png", "/x/a.png" is kept as it is, and null gives null.
	 */
	public static String getFormatPathFile(final String ExecutionPath, final String FileName){	
		String sPath = null;
		if (FileName == null)
			sPath = null;        	
		else if (FileName.startsWith("./")){
			StringBuilder sCompletePath = new StringBuilder(ExecutionPath);        		
			sCompletePath.append(FileName.substring(2));
			sPath = sCompletePath.toString();										
		}else if (FileName.startsWith("/")){        		
			sPath = FileName;
		}else if (FileName.startsWith("../")){
			StringBuilder sCompletePath = new StringBuilder(ExecutionPath);        		
			sCompletePath.append(FileName.substring(3));
			sPath = sCompletePath.toString();										        			
		}else{
			StringBuilder sCompletePath = new StringBuilder(ExecutionPath);        		
			sCompletePath.append(FileName);
			sPath = sCompletePath.toString();										        			        		
		}
		
		return sPath;
	}
	
	/**
	 * The storage base is computed first, so this throws when storage is unavailable even for a
	 * null or absolute FileName.
	 */
	public static String getFilesPath(String appname, String FileName) throws Exception{
		String sPath = null;
		
		StringBuilder ExecutionPath = new StringBuilder();
		ExecutionPath.append(getAbsoluteFilePath(appname));				
		
		if (FileName == null)
			sPath = null;        	
		else if (FileName.startsWith("./")){
			StringBuilder sCompletePath = new StringBuilder(ExecutionPath);        		
			sCompletePath.append(FileName.substring(2));
			sPath = sCompletePath.toString();										
		}else if (FileName.startsWith("/")){        		
			sPath = FileName;
		}else if (FileName.startsWith("../")){
			StringBuilder sCompletePath = new StringBuilder(ExecutionPath);        		
			sCompletePath.append(FileName.substring(3));
			sPath = sCompletePath.toString();										        			
		}else{
			StringBuilder sCompletePath = new StringBuilder(ExecutionPath);        		
			sCompletePath.append(FileName);
			sPath = sCompletePath.toString();										        			        		
		}
		
		return sPath;
	}
	
	/**
	 * Returns false for directories as well as for paths that do not exist.
	 */
	public static boolean existFile(String path){
		File f = new File(path);
		return (f.exists() && f.isFile());				
	}
	
	/**
	 * This adds its own slash after ExecutionPath, so the base should not end with one. Base "/b"
	 * with collection "c1" and name "f.png" gives "/b/files/cache/frames/c1/f.png".
	 */
	public static String FrameCacheFileName(String ExecutionPath, String CollName, String FileName){
		StringBuilder bld = new StringBuilder(ExecutionPath);
		bld.append("/files/cache/frames/");
		bld.append(CollName);
		bld.append("/");
		
		File file = new File(bld.toString());
		// The collection directory is created before the name is appended, so only directories are
		// made here, never the file itself.
		if (!file.exists()) file.mkdirs();
		
		bld.append(FileName);
		
		return bld.toString();
	}
	
}
