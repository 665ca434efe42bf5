/*
 * open returns null for any URL string, without opening a connection.
 */
package com.pelvera.replicator;

import java.net.HttpURLConnection;

public class Connector {

	public static HttpURLConnection open(String urlString) {
			
		HttpURLConnection urlConnection = null;
		
		return urlConnection;
	}

}
