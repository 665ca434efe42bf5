/*
 * Maps a default file path to a language-specific variant on disk, using the device's language.
 * getLocaleFileName resolves the parent folder through getLocaleFolder and appends the file name.
 * If that file is absent, it tries the name with a _language suffix from getOptionalFileName.
 * Whenever nothing matches, the caller's default path comes back unchanged.
 */
package xone.localization.utils;

import android.content.Context;

import java.io.File;

public class XoneFileManager {

	private Context _context;
	private String _language;

	public XoneFileManager(final Context context) {

		_context = context;
	}

	/**
	 * Only the language part of the configured locale, such as "es", without the region.
	 */
	public static String getCurrentLocale(Context context) {

		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getLocaleFolder(String currentLocale, String folder, boolean localizationRequired) {

		String result = folder;

		try {

			String lang = currentLocale.toLowerCase();

			File file = new File(folder);

			// A missing folder named src is retried one level up, and a missing folder named
			// resources becomes its sibling icons folder, so /app/resources turns into /app/icons;
			// any other missing folder is returned as given.
			if (!file.exists()) {

				if (file.getName().toLowerCase().equals("src")) {

					result = getLocaleFolder(lang, file.getParent(), localizationRequired);

				} else if (file.getName().toLowerCase().equals("resources")) {

					result = getLocaleFolder(lang, file.getParent() + "/icons", localizationRequired);
				}

			} else {
				
				File newFile;
				// When localization is required, a folder/es subfolder wins over
				// folder/translation_es; otherwise the existing folder itself is returned as an
				// absolute path.
				if (!localizationRequired)
				{
					newFile = new File(folder);
				}
				else
				{	
					newFile = new File(folder + "/" + lang);
				}

				if (newFile.exists ()) {

					result = newFile.getAbsolutePath();

				} else {
					
					if (!localizationRequired)
					{
						newFile = new File(folder);
					}
					else
					{
						newFile = new File(folder + "/translation_" + lang);
					}

					if (newFile.exists ()) {

						result = newFile.getAbsolutePath();
					}
				}
			}

		} catch (Exception ex) {

		}

		// Any exception leaves result at the folder that was passed in.
		return result;
	}
	
	public static String getLocaleFileName(Context context,
			String sDefaultFileName, boolean localizationRequired) {
		
		return getLocaleFileName(getCurrentLocale(context), sDefaultFileName, localizationRequired);
	}
	
	public static String getOptionalFileName(final String currentLocale, final String sDefaultFileName, final boolean bRequiredLocalization) {
		
		String result = sDefaultFileName;
		
		try {
			
			File newFile = new File (sDefaultFileName);		
			// Inserts _locale before the last dot, so "/a/strings.xml" with "es" becomes
			// "/a/strings_es.xml"; with no dot, or with localization off, the name is returned
			// unchanged.
			int iPos = sDefaultFileName.lastIndexOf('.');			
			if (iPos>=0 && bRequiredLocalization)
				result = sDefaultFileName.substring (0,iPos)+"_" + currentLocale + sDefaultFileName.substring(iPos, sDefaultFileName.length());
			else
				result = sDefaultFileName;
			
		} catch (Exception e) {
		}

		return result;
	}

	public static String getLocaleFileName(String currentLocale, String sDefaultFileName, boolean localizationRequired) {
		
		//Find localized folder
		String result = sDefaultFileName;
		
		File fileOld = new File(sDefaultFileName);
		
		String newFile = getLocaleFolder(currentLocale, fileOld.getParent(), localizationRequired) + "/" + fileOld.getName();
		
		File fileNew = new File(newFile);
		
		if (fileNew.exists ())
			result = fileNew.getAbsolutePath ();
		else
		{
			String optionalFile = getOptionalFileName(currentLocale, fileNew.getAbsolutePath(), localizationRequired);
			
			fileNew = new File(optionalFile);
			
			if (fileNew.exists ())
				result = fileNew.getAbsolutePath ();
		}
		
		return result;
	}
}
