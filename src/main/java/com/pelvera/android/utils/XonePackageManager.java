/*
 * Keeps a fixed list of companion Android packages and asks PackageManager which of them are
 * present. The constructor fills the list. checkAllPackageInstalled and getPackageInstalled filter
 * it through checkPackageInstalled, which also writes each found package's versionName into the
 * shared PackageData entry, so these calls change what getXonePackageData returns. The static
 * overloads check any package or activity, independent of that list.
 */
package com.pelvera.android.utils;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class XonePackageManager {
	private Vector<PackageData> _pkgs;
	public Vector<PackageData> getXonePackageData(){
		return _pkgs;
	}
	
	/**
	 * Only the first entry carries a version list, and the print server is the only entry that is
	 * not mandatory.
	 */
	public XonePackageManager(){
		
		_pkgs  = new Vector<PackageData>();
		
		_pkgs.add(new PackageData( "Framework Xone",   "com.pelvera.android.framework", "XoneAndroidFramework", true, new Integer[]{ 1 }));
		_pkgs.add(new PackageData( "Xone Replicator",  "com.pelvera.replicator",         "XoneReplicator", true, null));
		_pkgs.add(new PackageData( "Xone Live",        "com.pelvera.live.services",     "XoneLiveServices", true, null));
		_pkgs.add(new PackageData( "Xone Print Server","com.pelvera.print.server",      "XonePrintServerService", false, null));
		
	}
	/**
	 * Check if a specific xone app is installed
	 * @param context ContextWrapper context
	 * @param pkName  Package name 
	 * @return true if the app is installed
	 */
	public static boolean getInstalledApps(ContextWrapper context, String pkName) {
		// Scans every installed package by name, one at a time; any failure, such as a null
		// context, is printed and reported as false.
		try {
			PackageManager pkManager = context.getPackageManager();
			List<PackageInfo> pkList = pkManager
						.getInstalledPackages(0);


			for (int i = 0; i < pkList.size(); i++) {
				PackageInfo pkInfo = pkList.get(i);
				
				if (pkInfo.packageName.equals(pkName))
					return true;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}

	public static boolean getInstalledApps(ContextWrapper context, String packageName, String activityName) {
		try {
		// Builds an explicit VIEW intent for the given component; the result is true when
		// PackageManager resolves at least one activity for it.
		Intent it = new Intent();
		it.setClassName(packageName, activityName);
		it.setAction("android.intent.action.VIEW");
		PackageManager pkManager = context.getPackageManager();
		List<ResolveInfo> list = pkManager.queryIntentActivities(it, 0);
		return list.size() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the entries that are not installed, in list order; an empty result means all four
	 * are present.
	 */
	public Vector<PackageData> checkAllPackageInstalled(ContextWrapper context){
		Vector<PackageData> intOut = new Vector<PackageData>();
		PackageManager pkManager = context.getPackageManager();
		int i;
		for (i=0;i<_pkgs.size();i++){
			if (!checkPackageInstalled(context,_pkgs.get(i))){
				intOut.add(_pkgs.get(i));				
			}				
		}			
		return intOut;
	}
	public Vector<PackageData> getPackageInstalled(ContextWrapper context){
		Vector<PackageData> intOut = new Vector<PackageData>();
		PackageManager pkManager = context.getPackageManager();
		int i;
		for (i=0;i<_pkgs.size();i++){
			if (checkPackageInstalled(context,_pkgs.get(i))){
				intOut.add(_pkgs.get(i));				
			}				
		}			
		return intOut;
	}
	
	/**
	 * The GET_UNINSTALLED_PACKAGES flag also finds packages that were removed while keeping their
	 * data, so these count as installed. Only NameNotFoundException maps to false; other
	 * exceptions from getApplicationInfo reach the caller.
	 */
	private Boolean checkPackageInstalled(ContextWrapper context, PackageData pkd){
		String pkgName = pkd.pkgClass;
		PackageManager pm = context.getPackageManager();
		
		try{
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (appInfo==null)
				return false;
			// A failed version lookup is only printed: the package still counts as installed and
			// currentVersion keeps its earlier value, which starts out empty.
			try {
				PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
				 if (pInfo!=null){
					 pkd.currentVersion = pInfo.versionName;
				 }				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}catch (PackageManager.NameNotFoundException e) {			
			return false;
		}
		return true;
	}
	
	 /**
	  * Non-static inner class, so each instance needs an enclosing XonePackageManager.
	  */
	 public class PackageData implements Parcelable {
		 // description to show the user
		 public String Name;
		 // Package / class name
		 public String pkgClass;
		 // url for the app
		 public String pkgUrl;
		 // version
		 public List<Integer> Versiones;
		 // Current version
		 public String currentVersion ="";
		 
		 // Are the package mandatory?
		 public Boolean mandatory;
		 
		 public PackageData(String _name, String _class, String _url, Boolean _mandatory, Integer[] versions){
			 Name = _name;
			 pkgClass = _class;
			 pkgUrl = _url;
			 // Arrays.asList gives a fixed-size list backed by the array; with no versions the
			 // field stays null, so readers must check it.
			 if (versions!=null)
				 Versiones = Arrays.asList(versions);
			 else
				 Versiones = null;
			 mandatory = _mandatory;
		 }
		 
		 public int describeContents() {			 
			return 0;
		 }
		
		 public void writeToParcel(Parcel dest, int flags) {
			
		 }
	}
}
