package com.pelvera.maps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the GPS service of the maps module (com.pelvera.maps.XoneGPSService, which
 * xoneApp.StartGPS starts when the class is there), which can't be had. Started, it follows the
 * GPS provider's fixes and listens on this machine's own address (the one the client dials for
 * "localhost"), ports 4242 and 4244. A request is
 * the two lines "xonegpssocket" and a command, and its reply ends when the connection closes. On
 * 4242 (xoneApp.StartGPS while it runs, the GPS database driver) it follows the fixes again and
 * answers the last one as a row, &lt;GPS&gt;&lt;R&gt;&lt;F N=".." V=".."/&gt;..&lt;/R&gt;&lt;/GPS&gt;;
 * on 4244 (xoneApp.StopGPS) it stops following them.
 */
public class XoneGPSService extends Service implements LocationListener {

	public static final int PORT_START = 4242;
	public static final int PORT_STOP = 4244;

	private LocationManager m_locations;
	private ServerSocket m_start;
	private ServerSocket m_stop;
	private volatile Location m_last;

	@Override
	public void onCreate() {
		super.onCreate();
		m_locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		m_start = listen(PORT_START);
		m_stop = listen(PORT_STOP);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		follow(true);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		follow(false);
		try {
			if (m_start != null)
				m_start.close();
			if (m_stop != null)
				m_stop.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private ServerSocket listen(final int port) {
		try {
			final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLocalHost());
			new Thread(new Runnable() {
				public void run() {
					while (!server.isClosed()) {
						try (Socket so = server.accept()) {
							answer(so, port);
						} catch (Exception e) {
						}
					}
				}
			}, "XoneGPSService:" + port).start();
			return server;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void answer(Socket so, int port) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.ISO_8859_1));
		if (!"xonegpssocket".equals(in.readLine()) || in.readLine() == null)
			return;
		follow(port == PORT_START);
		if (port != PORT_START)
			return;
		StringBuilder sb = new StringBuilder("<GPS>");
		Location fix = m_last;
		if (fix != null)
			sb.append("<R><F N=\"LATITUDE\" V=\"").append(fix.getLatitude()).append("\"/><F N=\"LONGITUDE\" V=\"").append(fix.getLongitude())
					.append("\"/><F N=\"TIME\" V=\"").append(fix.getTime()).append("\"/></R>");
		OutputStream out = so.getOutputStream();
		out.write(sb.append("</GPS>").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private synchronized void follow(boolean on) {
		try {
			m_locations.removeUpdates(this);
			if (on)
				m_locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void onLocationChanged(Location location) {
		m_last = location;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
