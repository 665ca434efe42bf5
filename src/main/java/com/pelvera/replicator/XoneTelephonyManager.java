/*
 * Reports the device's connectivity through the platform telephony and Wi-Fi services, which the
 * constructor looks up once and every method then shares. getIsConnectedToSomething answers yes or
 * no, checking cellular data first and then whether Wi-Fi is enabled. The two message methods
 * build localized text from string resources, and the type message adds a network label from
 * getNetTypeString. Each query catches any exception, prints its stack trace and returns what it
 * had so far, which is false or a partly built string.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class XoneTelephonyManager {
	private TelephonyManager _tm;
	private WifiManager _wm;
	private Context _ctx;
	
	/**
	 * If a service lookup throws, the field stays null, and the null checks in the query methods
	 * rely on that.
	 */
	public XoneTelephonyManager(Context ctx){
		_ctx = ctx;
		try{
			_tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			_wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);			
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	public boolean getIsConnectedToSomething(){
		try{
			if (_tm != null)
				if (_tm.getDataState() == TelephonyManager.DATA_CONNECTED)
					return true;
			// WIFI_STATE_ENABLED only means the Wi-Fi radio is on, so an enabled radio with no
			// network joined still counts as connected here.
			if (_wm != null)
				if (_wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
					return true;
		}catch (Exception ex){
			ex.printStackTrace();
		}		
		return false;
	}
		
	/**
	 * Connected cellular data ends the message after one line. Otherwise, with data off, Wi-Fi off
	 * and the SIM ready, the result is the no-cellular, no-Wi-Fi and SIM strings on three lines.
	 */
	public String getConnectionMessage(){
		StringBuilder bld = new StringBuilder();
		try{
			if (_tm != null && _tm.getDataState() == TelephonyManager.DATA_CONNECTED)
				bld.append(_ctx.getString(R.string.cellphoneconnected));
			else{
				bld.append(_ctx.getString(R.string.nocellphoneconnected));
				if (_wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
					bld.append("\n").append(_ctx.getString(R.string.wificonnected));
				else{
					bld.append("\n").append(_ctx.getString(R.string.nowificonnected))
					   .append("\n");
					if (_tm.getSimState() == TelephonyManager.SIM_STATE_READY)
						bld.append(_ctx.getString(R.string.sim));
					else
						bld.append(_ctx.getString(R.string.nosim));
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}		
		return bld.toString();
	}
	/**
	 * Cellular data gives two lines, the connected text and then the net label with the network
	 * type. Otherwise the result is a single Wi-Fi or no-connection line.
	 */
	public String getTypeOfConnectionMessage(){
		StringBuilder bld = new StringBuilder();
		try{
			if (_tm != null && _tm.getDataState() == TelephonyManager.DATA_CONNECTED)
			{
				bld.append(_ctx.getString(R.string.cellphoneconnected))
				   .append("\n")
				   .append(_ctx.getString(R.string.net))
				   .append(": ")
				   .append(getNetTypeString());
			}
			else{
				if (_wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
					bld.append(_ctx.getString(R.string.wificonnected));
				else
					bld.append(_ctx.getString(R.string.noconnected));
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}		
		return bld.toString();		
	}
	/**
	 * Maps the telephony network type constant to a short label, and any unlisted type gives
	 * "Unknow". If the first read is NETWORK_TYPE_UNKNOWN, it is read once more. A return and a
	 * break give the same label, and an exception also leaves "Unknow".
	 */
	private String getNetTypeString(){
		String sOut = "Unknow";
        try {
	        int nType = _tm.getNetworkType();
	        if (nType == TelephonyManager.NETWORK_TYPE_UNKNOWN)
	           nType = _tm.getNetworkType();
	       
	        switch (nType) {
	           case TelephonyManager.NETWORK_TYPE_EDGE:
	              return "EDGE";
	           case TelephonyManager.NETWORK_TYPE_GPRS:
	              return "GPRS";
	           case TelephonyManager.NETWORK_TYPE_UMTS:
	              return "UMTS";
	           case TelephonyManager.NETWORK_TYPE_CDMA:
	              return "CDMA";
	           case TelephonyManager.NETWORK_TYPE_EHRPD:
		           sOut = "eHRPD";
		           break;
	           case TelephonyManager.NETWORK_TYPE_EVDO_B:
		           sOut = "EVDO Rev B";
		           break;
	           case TelephonyManager.NETWORK_TYPE_HSDPA:
		           sOut = "HSDPA";
		           break;
	           case TelephonyManager.NETWORK_TYPE_HSPA:
		           sOut = "HSPA";
		           break;
	           case TelephonyManager.NETWORK_TYPE_HSUPA:
		           sOut = "HSUPA";
		           break;
	           case TelephonyManager.NETWORK_TYPE_IDEN:
		           sOut = "iDen";
		           break;
	           case TelephonyManager.NETWORK_TYPE_LTE:
		           sOut = "LTE";
		           break;
	           default:
	              return sOut;
	        }	        
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
		return sOut;
	}
	
}
