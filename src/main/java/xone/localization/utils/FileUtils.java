/*
 * Turns a session-relative resource reference into the absolute path of an existing,
 * locale-adjusted file. It tries the path built by Utils.getAbsolutePath with 2 first and with 1
 * second. It returns null when neither file exists or when building either path throws.
 */
package xone.localization.utils;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import java.io.File;

public class FileUtils {

	public static String getFileInAllResources(Context context, String sSessionType, String sPath, String sValue, boolean bTranslate, boolean localizationRequired) {

		File file;
		try
		{
			file = new File (XoneFileManager.getLocaleFileName(context, Utils.getAbsolutePath (context, sSessionType, sPath, sValue, bTranslate, 2), localizationRequired));					
			
			if (!file.exists ())
				file = new File(XoneFileManager.getLocaleFileName(context, Utils.getAbsolutePath (context, sSessionType, sPath, sValue, bTranslate, 1), localizationRequired));
			
			if (!file.exists ())
				return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath ();
	}
}
