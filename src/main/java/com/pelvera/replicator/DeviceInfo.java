/*
 * Supplies device facts: isSimulator always reports false, and getDeviceID reads the telephony id,
 * returning null when the id is missing or the lookup fails.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceInfo {

	public static Boolean isSimulator() {
		return false;
	}

	public static String getDeviceID(Context context)
	{
		String deviceId = null;
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			deviceId = tm.getDeviceId();
			
			// An empty id, or one equal to the all-zero string, counts as no id.
			if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
			
				/* Debuggable builds fall back to a fixed id */
				if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
					deviceId = "1234567890";
				else
					deviceId = null;
			}
		}
		catch (Exception e){
			// Any failure, such as a null TelephonyManager, ends in null.
			deviceId = null;
		}
	
		return deviceId;
	}

}
