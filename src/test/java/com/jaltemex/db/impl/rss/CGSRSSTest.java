/*
 * Tests the RSS source with its cache. The feed is served from loopback and browsed with a
 * category filter. The test then waits for the background copy under external storage, browses
 * again with no request, corrupts the cache and checks that the feed is fetched again. External
 * storage must be reported mounted before anything runs.
 */
package com.jaltemex.db.impl.rss;

import static org.junit.Assert.*;

import android.os.Environment;

import com.jaltemex.db.impl.RemoteEngineTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import xone.runtime.core.XoneDataCollection;

public class CGSRSSTest extends RemoteEngineTestBase {
	/**
	 * Two items in UTF-8: the first has a non-ASCII title and a pubDate, and the second has no
	 * pubDate and a description padded with spaces and line breaks.
	 */
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Noticias</title><link>http://example.com/</link>"
		+ "<item><title>Año nuevo</title><link>http://example.com/1</link><description>Uno</description><pubDate>Sun, 10 May 2015 12:00:00 +0000</pubDate><author>ana@example.com</author><category>local</category></item>"
		+ "<item><title>Otra</title><link>http://example.com/2</link><description>\n Dos \n</description><author>luis@example.com</author><category>local</category></item>"
		+ "</channel></rss>";

	@Test public void browsesFeedAndReadsItAgainFromItsCache() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = serve("application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
		engine("provider=xone remote provider;progid=CGSRSS.CProxy;data source=" + url + "/feed;cache=true;cache-timeout=30",
			"<coll name=\"Noticias\" sql=\"SELECT * FROM noticias\" connection=\"remote\"><prop name=\"title\" type=\"T\"/></coll>");
		XoneDataCollection c = app.GetCollection("Noticias");
		// The author element is read through the field "autor", and IDs start at 1; the second
		// description comes back trimmed to "Dos".
		String rows = browse(c, "category='local'", "ID", "title", "description", "autor", "link", "category");
		assertEquals("1|Año nuevo|Uno|ana@example.com|http://example.com/1|local;2|Otra|Dos|luis@example.com|http://example.com/2|local;", rows);
		c.StartBrowse();
		assertTrue(String.valueOf(c.getCurrentItem().get("pubDate")).contains("10 May 2015"));
		c.EndBrowse();

		// The feed is read, and read again in the background into the cache file named after the URL
		File cache = new File(Environment.getExternalStorageDirectory(), "xone/app_remota/files/cache/127_0_0_1:" + url.substring(url.lastIndexOf(':') + 1) + "/feed$category$$local");
		// Polls up to 100 times at 100 ms, about 10 seconds, until the file reaches the feed's
		// length.
		for (int i = 0; i < 100 && cache.length() < FEED.getBytes(StandardCharsets.UTF_8).length; i++)
			Thread.sleep(100);
		assertEquals(FEED, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
		Thread.sleep(300);
		// The filter goes into the GET query string as ?category=local with an empty body, and the
		// background read makes at least a second request.
		assertTrue(requests.toString(), requests.size() >= 2 && requests.get(0).equals("GET /feed?category=local "));

		// Then it is browsed from the cache, with no request
		requests.clear();
		assertEquals(rows, browse(c, "category='local'", "ID", "title", "description", "autor", "link", "category"));
		// Within cache-timeout=30 the second browse reads only the cache file.
		assertEquals(0, requests.size());

		// A cache file that can't be read falls back to the feed
		Files.write(cache.toPath(), "<rss><channel><item>".getBytes(StandardCharsets.UTF_8));
		assertEquals(rows, browse(c, "category='local'", "ID", "title", "description", "autor", "link", "category"));
		assertEquals("GET /feed?category=local ", requests.get(0));
		// No assertion follows; the loop only lets the background request finish before @After
		// stops the server.
		for (int i = 0; i < 50 && requests.size() < 2; i++)
			Thread.sleep(100); // the cache is written again
	}
}
