/*
 * Static logging helpers. Each Log call prints to standard output and, when bPersist is true,
 * appends a java.util.logging record to log_<appname>.log in the app's files directory. WidgetInfo
 * stores widget text in shared preferences and broadcasts the widget action that makes
 * ReplicatorBroadcastReceiver redraw. writeTxRxOperations rewrites the app's .ini file. Exceptions
 * are caught inside each method rather than passed to the caller.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import xone.utils.IniFileHandler;

public class RplLogger {
	static long RPL_EVT_GUID = 503764062603151488L;
	static String RPL_EVT_NAME = "XOne Replicator Event";

	public static void RegisterLogger() {
		try {
			if (EventLogger.register(RPL_EVT_GUID, RPL_EVT_NAME, 100) == true) {
				System.out.println("Logger registered");
			}
		}
		catch (Exception e) {
		}
	}

	public static void WidgetInfo(Context context, String sTitle, String sData, Integer nStatus) {
		try {
			SharedPreferences.Editor widgetPreferences = context.getSharedPreferences("com.pelvera.replicator.shared", 0).edit();
			widgetPreferences.putString("title", sTitle);
			widgetPreferences.putString("data", sData);
			widgetPreferences.putInt("status", nStatus);
			// commit writes synchronously, so the values are stored before the broadcast makes the
			// receiver read them.
			widgetPreferences.commit();

			Intent intent = new Intent();
			intent.setAction("com.pelvera.replicator.widget");
			// explicit to this package: manifest receivers get no implicit broadcasts (API 26+)
			intent.setPackage(context.getPackageName());
			context.getApplicationContext().sendBroadcast(intent);
		}
		catch (Exception e) {
		}
	}

	public static void LogInfo(String message) {
		// Passes no context or app name, so these messages are only printed, never persisted.
		LogInfo(null, null, message, false);
	}

	public static void LogInfo(Context context, String appname, String message, Boolean bPersist) {
		try {
			// bPersist is a Boolean, so null throws on unboxing; the catch swallows that and the
			// message is not printed either.
			if (bPersist == true) PersistInfo(context, appname, message, Level.INFO);
			System.out.println(message);
		}
		catch(Exception e) {
		}
	}

	public static void LogFine(Context context, String appname, String message, Boolean bPersist) {
		try {
			if (bPersist == true) PersistInfo(context, appname, message, Level.FINE);
			System.out.println(message);
		}
		catch(Exception e) {
		}
	}
	
	public static void LogError(Context context, String appname, String message, Boolean bPersist) {
		try {
			if (bPersist == true) PersistInfo(context, appname, message, Level.SEVERE);
			System.out.println(message);
		}
		catch(Exception e) {
		}
	}

	public static void PersistInfo(Context context, String appname, String message, Level level) {
		try {
			if (context == null) return;
			// Nothing is written without an app name for the file name or a non-empty message.
			if (TextUtils.isEmpty(appname) == true || TextUtils.isEmpty(message)) return;

			StringBuilder bld = new StringBuilder(context.getFilesDir().getAbsolutePath());
			bld.append("/log_");
			bld.append(appname);
			bld.append(".log");

			final File file = new File(bld.toString());

			if (file.exists() == false) {
				file.getParentFile().mkdirs();
			}

			FileHandler fh = null;
			try {
				// Opens the path in append mode with a single file and a size limit of 0x1800
				// (6144) bytes.
				fh = new FileHandler(file.getAbsolutePath(), 0x1800, 1, true);
				fh.setFormatter(new SimpleFormatter());
				LogRecord record = new LogRecord(level, message);
				// Sets the source to RplUtils.INIT_LOG_TAG with an empty method name, so
				// SimpleFormatter's header line shows that tag.
				record.setSourceClassName(RplUtils.INIT_LOG_TAG);
				record.setSourceMethodName("");
				fh.publish(record);
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
			}
			finally {
				// Closing after each record releases the file, so every persisted line pays for a
				// fresh open.
				if (fh != null) {
					fh.close();
				}
			}
		}
		catch(Exception e) {
			System.out.println(e.getMessage());
		}
	}


	/**
	 * Sets the OPERSEND and OPERREC keys of <appName>.ini, keeping the License and ServerADDR that
	 * RplTask notes there. Returns false on any failure, closing the stream first.
	 */
	public static boolean writeTxRxOperations(Context context, String appName, String sendOper, String recOper) {
		FileOutputStream os = null;
		try {
			File fileIni = new File(context.getFilesDir().getAbsolutePath() + "/" + appName + ".ini");
			IniFileHandler Ini = new IniFileHandler();
			// Existing keys are loaded first so Save writes back the prior values plus the two
			// updated ones; a missing file starts from an empty handler.
			if (fileIni.exists()) {
				FileInputStream is = new FileInputStream(fileIni);
				try {
					Ini.LoadFile(is);
				} finally {
					is.close();
				}
			}
			// FileOutputStream truncates the file, which is why it is opened only after the old
			// contents were read.
			os = new FileOutputStream(fileIni);
			Ini.setValue("OPERSEND", sendOper);
			Ini.setValue("OPERREC", recOper);
			Ini.Save(os);
			os.close();
			return true;
			}
		catch (Exception e)
		{
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}	
	}
}
