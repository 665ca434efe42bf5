/*
 * Holds one RSS item, keeping each field both as a typed value (String, URL or Date) and as text
 * in a map keyed by the TITLE, LINK, PUB_DATE and related constants. Every setter writes the field
 * and its map entry together, so getHashMap reflects what the setters stored. setValue, setLink,
 * setImagen and setDate store empty input, malformed URLs and unparseable dates as null in both
 * places. compareTo orders messages by publication date, newest first.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Message implements Comparable<Message> {

    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String LINK = "link";
    public static final String PUB_DATE = "pubDate";
    public static final String AUTOR = "autor";
    public static final String IMAGE = "image";

    private String title = null;
    private String description = null;
    private URL link = null;
    private String Autor = null;
    private URL imagen = null;

    public static final String ITEM = "item";

    /**
     * Parses text such as "Tue, 10 May 2015 10:30:00 +0100"; the English locale lets day and month
     * names parse whatever the device language is. Each Message builds its own formatter.
     */
    final SimpleDateFormat FORMATTER =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private Date date;

    /**
     * An absent key means that setter was never called, while a null value means it was given
     * empty or invalid input.
     */
    private HashMap<String, String> listValues = new HashMap<String, String>();

    /**
     * Writes only to the map and leaves the typed fields alone; empty text is stored as null.
     */
    public void setValue(String element, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                listValues.put(element, null);
            } else {
                listValues.put(element, value);
            }
        } catch (Exception ex) {
            listValues.put(element, null);
        }
    }

    /**
     * On success the map gets the URL's string form; empty or malformed text leaves both the field
     * and the map entry null.
     */
    public void setLink(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                link = null;
                listValues.put(LINK, null);
            } else {
                this.link = new URL(value);
                if (this.link == null) {
                    listValues.put(LINK, null);
                } else {
                    listValues.put(LINK, this.link.toString());
                }
            }
        } catch (MalformedURLException ex) {
            link = null;
            listValues.put(LINK, null);
        }
    }

    public String getDate() {
        return FORMATTER.format(date);
    }

    public void setDate(String date) {

        if (!TextUtils.isEmpty(date)) {

            // Appends zeros until the text ends with "00", so a two-digit zone such as "+01"
            // becomes "+0100" before parsing.
            while (!date.endsWith("00")) {
                date += "0";
            }

            try {
                this.date = FORMATTER.parse(date.trim());
                // The map holds the date re-formatted through FORMATTER, not the raw input text.
                listValues.put(PUB_DATE, this.getDate());
            } catch (ParseException ex) {
                this.date = null;
                listValues.put(PUB_DATE, null);
            }
        } else {
            this.date = null;
            listValues.put(PUB_DATE, null);
        }
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Equality and hash are by identity, so two messages with identical fields still count as
     * distinct.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int compareTo(Message another) {
        if (another == null) return 1;
        // sort descending, most recent first
        return another.date.compareTo(date);
    }

    /**
     * Title, author and description are stored as given, without the empty-to-null step that
     * setValue applies.
     */
    public void setTitle(String value) {
        title = value;
        listValues.put(TITLE, title);
    }

    public void setAutor(String value) {
        Autor = value;
        listValues.put(AUTOR, Autor);
    }

    public void setDescription(String value) {
        description = value;
        listValues.put(DESCRIPTION, description);
    }

    /**
     * Follows the same rules as setLink, for the IMAGE entry.
     */
    public void setImagen(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                imagen = null;
                listValues.put(IMAGE, null);
            } else {
                this.imagen = new URL(value);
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

    /**
     * Returns the live map rather than a copy, so edits through it change this message.
     */
    public HashMap<String, String> getHashMap() {
        return listValues;
    }
}
