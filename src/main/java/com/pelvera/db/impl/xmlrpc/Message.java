/*
 * Message holds one feed item's title, description, author, link, image and publication date, both
 * as typed fields and as strings in a map keyed by the public constants. Each setter updates its
 * field (setValue only the map) and writes the matching map entry. The link, image, date and
 * generic setters store null for empty or unparsable text. Messages sort newest first, and
 * equality is identity only.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Message implements Comparable<Message> {
	/**
	 * These names are the keys of listValues, so readers of getHashMap look values up by them.
	 */
	public static final String TITLE = "title", DESCRIPTION = "description", AUTOR = "autor", PUB_DATE = "pubDate", LINK = "link", ITEM = "item", IMAGE = "image";
	private String title, description, Autor;
	private URL link, imagen;
	private Date date;

	/**
	 * Parses RFC 822-style dates such as "Tue, 10 Jun 2003 04:00:00 +0100"; day and month names
	 * are read in English.
	 */
	final SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	/**
	 * getHashMap returns this map itself, so callers see every later setter call.
	 */
	private HashMap<String, String> listValues = new HashMap<String, String>();

	public void setValue(String element, String value) {
		try {
			// Empty text becomes null, so a map value is either null or non-empty for keys set
			// here.
			if (TextUtils.isEmpty(value)) {
				listValues.put(element, null);
			} else {
				listValues.put(element, value);
			}
		} catch (Exception e) {
			listValues.put(element, null);
		}
	}

	public void setLink(String value) {

		try {
			if (TextUtils.isEmpty(value)) {
				link = null;
				listValues.put(LINK, null);
			} else {
				link = new URL(value);
				if (link == null) {
					listValues.put(LINK, null);
				} else {
					listValues.put(LINK, link.toString());
				}
			}
		} catch (MalformedURLException ex) {
			link = null;
			listValues.put(LINK, null);
		}
	}

	public String getDate() {
		// Uses the same pattern as parsing, so the stored PUB_DATE text can be read back by
		// setDate.
		return FORMATTER.format(date);
	}

	public void setDate(String value) {
		if (!TextUtils.isEmpty(value)) {
			// Pad with zeros until the text ends in "00"
			while (!value.endsWith("00")) {
				value = value + "0";
			}
			try {
				date = FORMATTER.parse(value.trim());
				// The map keeps the re-formatted date, not the raw input.
				listValues.put(PUB_DATE, this.getDate());
			} catch (ParseException ex) {
				date = null;
				listValues.put(PUB_DATE, null);
			}

		} else {
			date = null;
			listValues.put(PUB_DATE, null);
		}

	}

	@Override
	public String toString() {
		String value = "";
		return value;
	}

	@Override
	public int hashCode() {

		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {

		// Identity equality matches the identity hash from Object.
		return this == o;
	}

	@Override
	public int compareTo(Message another) {
		if (another == null)
			return 1;
		// Arguments are reversed so later dates sort first; both messages need a parsed date.
		return another.date.compareTo(date);
	}

	public void setTitle(String value) {
		this.title = value;
		listValues.put(TITLE, title);
	}

	public void setAutor(String value) {
		this.Autor = value;
		listValues.put(AUTOR, Autor);
	}

	public void setDescription(String value) {
		this.description = value;
		listValues.put(DESCRIPTION, description);
	}

	public void setImagen(String value) {
		try {
			if (TextUtils.isEmpty(value)) {
				imagen = null;
				listValues.put(IMAGE, null);
			} else {
				imagen = new URL(value);
				if (imagen == null) {
					listValues.put(IMAGE, null);
				} else {
					listValues.put(IMAGE, imagen.toString());
				}
			}
		} catch (MalformedURLException ex) {
			imagen = null;
			listValues.put(IMAGE, null);
		}
	}

	public String getDescrition() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public String getAutor() {
		return Autor;
	}

	public URL getLink() {
		return link;
	}

	public URL getImage() {
		return imagen;
	}

	public HashMap<String, String> getHashMap() {
		return listValues;
	}
}
