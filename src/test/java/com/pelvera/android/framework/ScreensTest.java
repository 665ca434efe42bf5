/*
 * Tests of the "screens" app's calendar, tabbed view, message box, script UserInterface and
 * CreateObject objects, notifications, maintenance and inactivity. Before each test the app is
 * installed with its database file deleted, its mappings.xml app node gets any extra attributes,
 * and it is loaded, launched and logged on through Host; after each test it is closed. Several
 * tests insert a row into gen_tareas for the definition's maintenance script, then poll that row
 * while running the looper until the script marks it done. Calendar checks walk view trees with
 * all and find, and read the intents screens send without letting Host open them.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.VideoView;

import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.browser.XoneFileBrowser;
import com.pelvera.android.framework.graphics.XoneVideoView;
import com.pelvera.android.framework.notify.XoneNotifyActivity;
import com.pelvera.android.utils.Utils;

import com.pelvera.android.calendarview.XoneCalendarCellBitmap;
import com.pelvera.android.calendarview.XoneCalendarCellView;
import com.pelvera.android.calendarview.XoneCalendarView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import xone.runtime.core.XoneDataCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The calendar, the tabbed view, the message box, the script UserInterface and CreateObject,
 * notifications, maintenance and inactivity of the "screens" app, reached as a user (or the
 * definition's scripts) reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Application object returned by Host.load; closed after each test.
	 */
	xoneApp app;
	Host host;

	/**
	 * The default start, with no attributes added to the app node.
	 */
	@Before public void logon() throws Exception {
		logon("");
	}

	/** Starts the app (with those attributes added to its app node) and logs on. */
	void logon(String appAttributes) throws Exception {
		// External storage must be mounted before the app is loaded, as its files folder lies
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// the SD card, for the files folder
		File folder = Host.installApp(new File("src/test/resources/apps/screens"), "screens");
		// Deleting the installed database file makes Host.load build it again from
		// bd/gestiond.sql, when the folder has one, instead of opening a file already there.
		new File(folder, "bd/gestiond.db").delete();
		Path mappings = new File(folder, "mappings.xml").toPath();
		// Inserts the attributes right after the app element's name attribute. The replace needs
		// that exact text; without it the file is left unchanged.
		Files.write(mappings, new String(Files.readAllBytes(mappings)).replace("<app name=\"screens\"", "<app name=\"screens\"" + appAttributes).getBytes());
		app = Host.load("screens");
		host = new Host();
		host.start(Host.launcher("screens"));
		host.logOn("ana", "secreto");
	}

	/**
	 * Closes the app after each test unless appData is already null, as when inactivity has closed
	 * it.
	 */
	@After public void quit() {
		if (app.appData() != null)
			app.closeApplication(false);
	}

	/** Taps the menu item with that caption. */
	void menu(String caption) {
		// Same taps as Host.menu, but with only a run and no 500 ms of program time.
		GridView grid = (GridView) host.top(mainEntry.class).findViewById(R.id.verticlalistview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (Host.texts(grid.getChildAt(i)).contains(caption))
				grid.performItemClick(grid.getChildAt(i), i, i);
		host.run();
	}

	/** The number the definition's "contar" maintenance action has counted so far. */
	int vueltas() {
		// Flag 0 is OPEN_READWRITE. Reads VUELTAS of the first row; an empty table would make
		// getInt throw.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFormatPathFile("bd/gestiond.db"), null, 0);
				Cursor c = db.rawQuery("SELECT VUELTAS FROM gen_empresas", null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	static String day(Calendar c) {
		// Day-only text, so dates compare without their times.
		return DateFormat.format("yyyy-MM-dd", c).toString();
	}

	/** The intent the screen sent for the edit form (not opened: the edit form is another screen's test). */
	Intent editIntent(Activity a) {
		// Takes the next intent the screen started for a result from its queue. Host.run has not
		// run since, so the intent is not opened. Each call consumes one intent.
		ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(EditView.class.getName(), i.intent.getComponent().getClassName());
		assertEquals(503, i.requestCode);
		assertEquals("Citas", i.intent.getStringExtra("collname"));
		return i.intent;
	}

	@Test public void calendarShowsMonthWeekDayAndOpensTheEditForm() throws Exception {
		menu("Agenda");
		MainCalendarView screen = host.top(MainCalendarView.class);
		assertEquals("Citas", screen.getIntent().getStringExtra("collname"));
		host.pass(500);
		XoneCalendarView cal = (XoneCalendarView) screen.findViewById(R.id.mainlist);
		Calendar today = Calendar.getInstance();
		// The header text is built with the same DateUtils flags the test expects the calendar to
		// use for its month.
		String month = DateUtils.formatDateTime(screen, today.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList(month, "Reunion", "Sala 2")));
		// An event outside the current month must not be drawn.
		assertFalse(host.visibleTexts().contains("Lejana"));

		cal.findViewById(R.id.calendarnext).performClick();
		host.pass(500);
		Calendar next = (Calendar) today.clone();
		next.add(Calendar.MONTH, 1);
		assertTrue(host.visibleTexts().contains(DateUtils.formatDateTime(screen, next.getTimeInMillis(), DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
		cal.findViewById(R.id.calendarprev).performClick();
		host.pass(500);
		assertTrue(host.visibleTexts().contains(month));
		// Each page's tag is the Calendar of the month it shows.
		com.pelvera.android.controls.curl.CurlViewAnimator pages = (com.pelvera.android.controls.curl.CurlViewAnimator) cal.findViewById(R.id.calendarviewport);
		Calendar back = (Calendar) today.clone();
		for (int i = 0; i < 2; i++) {	// two months back, and the page shown is the header's month
			cal.findViewById(R.id.calendarprev).performClick();
			host.pass(500);
			back.add(Calendar.MONTH, -1);
			assertEquals(back.get(Calendar.MONTH), ((Calendar) pages.getCurrentView().getTag()).get(Calendar.MONTH));
		}
		for (int i = 0; i < 2; i++) {
			cal.findViewById(R.id.calendarnext).performClick();
			host.pass(500);
		}
		// Two steps back and two forward bring the page back to today's month.
		assertEquals(today.get(Calendar.MONTH), ((Calendar) pages.getCurrentView().getTag()).get(Calendar.MONTH));

		// A tap on today's cell shows the day's events; a tap on one opens it in the edit form.
		GridView grid = null;
		// Walks the current page for the cell holding today's date and clicks it through its
		// parent GridView.
		for (View v : all(pages.getCurrentView()))
			if (v instanceof XoneCalendarCellView && day(((XoneCalendarCellView) v).getDate()).equals(day(today)))
				(grid = (GridView) v.getParent()).performItemClick(v, grid.indexOfChild(v), 0);
		host.pass(500);
		assertEquals(XoneCalendarView.CALENDAR_DAYSEVENTS_VIEW, cal.getViewMode());
		ListView events = (ListView) cal.findViewById(R.id.calendardayeventview);
		assertTrue(Host.texts(events).containsAll(Arrays.asList("Reunion", "Comida")));
		// The second event of the day must open ID 2 in the edit form.
		events.performItemClick(events.getChildAt(1), 1, 0);
		assertEquals("2", editIntent(screen).getStringExtra("ID"));
		cal.findViewById(R.id.calendarnew).performClick();
		assertTrue(editIntent(screen).getBooleanExtra("newobject", false));

		// Two presses go from month to week; the header then shows the week string with today's
		// week number.
		cal.findViewById(R.id.calendarsel2).performClick();	// month/week: the month, then the week
		cal.findViewById(R.id.calendarsel2).performClick();
		host.pass(500);
		assertEquals(XoneCalendarView.CALENDAR_WEEK_VIEW, cal.getViewMode());
		assertTrue(host.visibleTexts().toString().contains(screen.getString(R.string.week) + " " + today.get(Calendar.WEEK_OF_YEAR)));
		cal.findViewById(R.id.calendarsel1).performClick();	// day/week: the day
		host.pass(500);
		assertEquals(XoneCalendarView.CALENDAR_DAY_VIEW, cal.getViewMode());
		// A tap on the 10:00 event of the day view opens it; on an empty hour, a new object.
		XoneCalendarCellView cell = (XoneCalendarCellView) find(cal, XoneCalendarCellView.class);
		// Draws the day cell onto a bitmap 24 row units tall, one unit per hour, so a tap's height
		// can map to an hour. 10 × unit + 5 falls inside the 10:00 row.
		cell.draw(new Canvas(Bitmap.createBitmap(Math.max(1, cell.getWidth()), 24 * XoneCalendarView.MAX_ROW_UNITHEIGHT, Bitmap.Config.ARGB_8888)));
		tapCell(cell, 10 * XoneCalendarView.MAX_ROW_UNITHEIGHT + 5);
		assertEquals("1", editIntent(screen).getStringExtra("ID"));
		tapCell(cell, 20 * XoneCalendarView.MAX_ROW_UNITHEIGHT + 5);
		assertTrue(editIntent(screen).getBooleanExtra("newobject", false));

		// Rotation rebuilds the calendar in the same mode and date, and leaves the app free for the
		// maintenance tasks.
		RuntimeEnvironment.setQualifiers("+land");
		host.stack.get(host.stack.size() - 1).controller.configurationChange(screen.getResources().getConfiguration());
		XoneCalendarView rotated = (XoneCalendarView) screen.findViewById(R.id.mainlist);
		assertNotSame(cal, rotated);
		assertEquals(XoneCalendarView.CALENDAR_DAY_VIEW, rotated.getViewMode());
		assertEquals(day(cal.getCurrentViewDate()), day(rotated.getCurrentViewDate()));
		assertEquals("horizontal", app.appData().GetGlobalMacro("##CURRENT_ORIENTATION##"));
		int n = vueltas();
		Host.sleep(1500);
		assertTrue(vueltas() > n);
	}

	@Test public void calendarRangesCoverTheMonthsWholeWeeksTheWeekAndTheDay() throws Exception {
		menu("Agenda");
		MainCalendarView screen = host.top(MainCalendarView.class);
		XoneDataCollection citas = app.appData().GetCollection("Citas");
		// 15 February 2024 is a Thursday. With weeks from Sunday, the month range runs from
		// 2024-01-28, the Sunday of the week holding 1 February, to 2024-03-03. The week range
		// runs from 2024-02-11 to 2024-02-18, and the two day ranges cover the 15th.
		Calendar thursday = new GregorianCalendar(2024, Calendar.FEBRUARY, 15, 17, 30);	// of a leap February; weeks begin on Sunday
		String[] ranges = { "2024-01-28 00:00:00", "2024-03-03 00:00:00", "2024-02-15 00:00:00", "2024-02-15 23:59:59",
			"2024-02-11 00:00:00", "2024-02-18 00:00:00", "2024-02-15 00:00:00", "2024-02-15 23:59:59" };
		for (int mode = 0; mode < 4; mode++) {	// month, day, week, the day's events
			// Building the view sets the collection's filter; mode k is checked against ranges[2k]
			// and ranges[2k+1].
			new XoneCalendarView(screen, screen, null, null, null, null, true, mode, thursday, citas, 480, 800);
			assertEquals("FECHA>='" + ranges[2 * mode] + "' AND FECHA<='" + ranges[2 * mode + 1] + "'", citas.getFilter());
		}
	}

	@Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void calendarBitmapCellsTakeASeventhOfTheWidth() throws Exception {
		// A 700-wide bitmap gives 100 px per cell, a seventh. x=150 must take the fill colour,
		// while x=250 must stay 0, never drawn.
		Bitmap bmp = Bitmap.createBitmap(700, 440, Bitmap.Config.ARGB_8888);
		Calendar today = Calendar.getInstance();
		new XoneCalendarCellBitmap(new Canvas(bmp), 100, 40, 1, app, today, 0, today.get(Calendar.MONTH), "#FFFFFF", "#483D8B,#483D8B", false, 6);
		assertEquals(0xFF483D8B, bmp.getPixel(150, 90));
		assertEquals(0, bmp.getPixel(250, 90));
	}

	@Test public void tabbedViewShowsTheObjectsGroups() throws Exception {
		menu("Ficha");
		EditTabView screen = host.top(EditTabView.class);
		host.pass(500);
		// Each tab is checked by its tag, its indicator label and the first text of its content.
		ShadowTabHost tabs = shadowOf((TabHost) find(screen.getWindow().getDecorView(), TabHost.class));
		for (String[] tab : new String[][] { { "1", "Datos", "Nombre" }, { "2", "Contacto", "Telefono" } }) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tab[0]));
			assertEquals(tab[1], spec.getIndicatorLabel());
			assertEquals(tab[2], Host.texts(spec.getContentView()).get(0));
		}
	}

	/** A task for the definition's "tareas" maintenance action, which runs it in a script. */
	long task(String orden, String texto, int opciones) {
		// Inserts a pending task (HECHO 0) for the maintenance script and returns the new row ID.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFormatPathFile("bd/gestiond.db"), null, 0)) {
			ContentValues v = new ContentValues();
			v.put("ORDEN", orden);
			v.put("TEXTO", texto);
			v.put("OPCIONES", opciones);
			v.put("HECHO", 0);
			return db.insert("gen_tareas", null, v);
		}
	}

	/** What the script left as the task's answer, once it has run it. */
	String answer(long id) {
		// Checks at most 100 times. The loop step runs the looper after each failed check, so UI
		// work the script asked for can happen. Returns RESPUESTA once HECHO is 1.
		for (int i = 0; i < 100; i++, host.run())
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFormatPathFile("bd/gestiond.db"), null, 0);
					Cursor c = db.rawQuery("SELECT HECHO, RESPUESTA FROM gen_tareas WHERE ID=" + id, null)) {
				if (c.moveToFirst() && c.getInt(0) == 1)
					return c.getString(1);
			}
		throw new AssertionError("the script did not run task " + id);
	}

	<T extends Activity> T waitFor(Class<T> cls) {
		// Runs the looper up to 50 times until the top screen is of that class, then asserts it
		// is.
		for (int i = 0; i < 50 && !cls.isInstance(host.top()); i++)
			host.run();
		return host.top(cls);
	}

	@Test public void messageBoxKindsHandTheAnswerToTheScriptThatAsked() throws Exception {
		// options; the buttons shown (positive, negative, cancel, text input); the one pressed; the answer
		Object[][] kinds = { { 0, "Aceptar", "", "", false, R.id.mbpositive, "1" }, { 1, "Aceptar", "", "Cancelar", false, R.id.mbcancel, "2" },
			{ 4, "Sí", "No", "", false, R.id.mbnegative, "7" }, { 3, "Sí", "No", "Cancelar", false, R.id.mbpositive, "6" },
			{ 10, "Aceptar", "", "Cancelar", true, R.id.mbpositive, "1" }, { 5, "", "", "Cancelar", false, 0, "0" } };
		for (Object[] k : kinds) {
			// Each kind inserts its own task with that options value, then waits for the box the
			// script opens.
			long id = task("MsgBox", "Mensaje " + k[0], (Integer) k[0]);
			XoneMessageBox box = waitFor(XoneMessageBox.class);
			assertEquals(Arrays.asList("Pregunta", "Mensaje " + k[0]), Host.texts(box.findViewById(R.id.mbtitle).getRootView()).subList(0, 2));
			int[] buttons = { R.id.mbpositive, R.id.mbnegative, R.id.mbcancel };
			for (int b = 0; b < 3; b++)
				assertEquals(k[1 + b], box.findViewById(buttons[b]).isShown() ? ((Button) box.findViewById(buttons[b])).getText().toString() : "");
			assertEquals(k[4], box.findViewById(R.id.mbtxtinput).isShown());
			// Covers the box with pause and stop, then brings it back. The answer must still come
			// from the button pressed afterwards.
			host.stack.get(host.stack.size() - 1).controller.pause().stop();	// covered a while: it still waits
			Host.sleep(300);
			host.stack.get(host.stack.size() - 1).controller.restart().resume();
			// A press value of 0 closes the box with back instead of a button.
			if ((Integer) k[5] == 0)
				box.onBackPressed();	// closed without a button: 0
			else
				box.findViewById((Integer) k[5]).performClick();
			assertEquals(k[6], answer(id));
			// Waits for the menu before the next kind, so waitFor does not find the old box.
			waitFor(mainEntry.class);	// the box closes on the next run
		}
	}

	@Test public void userInterfaceObjectServesTheScripts() throws Exception {
		answer(task("OpenMenu", "Citas", 0));
		// OpenMenu opens the calendar and back closes it. With no edit form open, ShowGroup
		// answers -1.
		waitFor(MainCalendarView.class).onBackPressed();
		host.run();
		assertEquals("-1", answer(task("ShowGroup", "1", 0)));	// no edit form to show it in

		File nota = new File(app.getFilesPath("nota.txt"));
		Files.write(nota.toPath(), "hola".getBytes());
		answer(task("OpenFile", "nota.txt", 0));
		// The view intent's component is outside this package or null, so Host keeps it in
		// external instead of opening it.
		Intent view = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(nota), view.getData());
		assertEquals("text/plain", view.getType());

		// -1 is the script's True; the vibrator must be on afterwards.
		assertEquals("-1", answer(task("Sonido", "", 0)));	// True
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		answer(task("StopWIFI", "", 0));
		assertFalse(wifi.isWifiEnabled());
		answer(task("StartWIFI", "", 0));
		assertTrue(wifi.isWifiEnabled());
	}

	/** A Java class a script makes with CreateObject. */
	public static class Saludo {
		/**
		 * Public, with a public method, so a script can make it from its class name and call it;
		 * the task expects "Hola Ana".
		 */
		public String saluda(String nombre) {
			return "Hola " + nombre;
		}
	}

	@Test public void createObjectMakesFileSystemAndJavaObjects() throws Exception {
		File nota = new File(app.getExecutionPath(), "nota.txt");
		Files.write(nota.toPath(), "hola".getBytes());
		// The Ficheros task must remove the original file and leave its content in copia.txt.
		answer(task("Ficheros", "nota.txt", 0));
		assertFalse(nota.exists());
		assertEquals("hola", new String(Files.readAllBytes(new File(app.getExecutionPath(), "copia.txt").toPath())));
		assertEquals("Hola Ana", answer(task("Java", Saludo.class.getName(), 0)));
	}

	@Test public void maintenanceActionsRunOnTheirInterval() throws Exception {
		int n = vueltas();
		// One run happens at once. After 2.5 s at least two more are expected.
		assertTrue(n >= 1);	// the first run, at once
		Host.sleep(2500);
		assertTrue(vueltas() >= n + 2);
	}

	@Test public void newDataNotifiesOnlyNewIDsAndOpensTheCollection() throws Exception {
		// On the first broadcast every ID is new, so a notification and the notify screen show the
		// Avisos collection.
		replicaOk();
		XoneNotifyActivity notify = waitFor(XoneNotifyActivity.class);	// the first time, every ID is new
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Hay avisos nuevos\n", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Arrays.asList("Avisos"), shadowOf(n.contentIntent).getSavedIntent().getStringArrayListExtra("notifycollections"));
		assertEquals(Arrays.asList("Avisos"), Host.texts(notify.findViewById(R.id.notifylist)));
		notify.findViewById(R.id.notifyhidebt).performClick();
		host.run();

		// A second broadcast with nothing new must leave the menu on top after a second.
		replicaOk();	// nothing new
		Host.sleep(1000);
		host.run();
		host.top(mainEntry.class);

		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFormatPathFile("bd/gestiond.db"), null, 0)) {
			db.execSQL("INSERT INTO gen_avisos (TEXTO) VALUES ('Segundo aviso')");
		}
		replicaOk();
		notify = waitFor(XoneNotifyActivity.class);
		ListView list = (ListView) notify.findViewById(R.id.notifylist);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Taking the intent from the queue keeps Host from opening the list, so the menu is on top
		// again after the run.
		Intent open = shadowOf(notify).getNextStartedActivityForResult().intent;
		assertEquals(MainListCollection.class.getName(), open.getComponent().getClassName());
		assertEquals("Avisos", open.getStringExtra("collname"));
		host.run();
		host.top(mainEntry.class);
	}

	/** The replicator's broadcast after a replication. */
	void replicaOk() {
		// The broadcast is limited to this package and names the database and the table
		// replicated.
		app.sendBroadcast(new Intent(Utils.REPLICA_OK).setPackage(app.getPackageName()).putExtra("database", "screens")
			.putStringArrayListExtra("tables", new ArrayList<String>(Arrays.asList("gen_avisos"))));
	}

	@Test public void videoPlayerPlaysTheFileOrCloses() throws Exception {
		File video = new File(app.getFilesPath("clip.mp4"));
		// 16 zero bytes are enough for the player to take the path and start. A second start with
		// a missing file must close that player, leaving the first on top.
		Files.write(video.toPath(), new byte[16]);
		XoneVideoView player = (XoneVideoView) host.start(new Intent(app, XoneVideoView.class).putExtra("path", video.getPath()));
		VideoView v = (VideoView) player.findViewById(R.id.surface_view);
		assertEquals(video.getAbsolutePath(), shadowOf(v).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
		host.start(new Intent(app, XoneVideoView.class).putExtra("path", video.getPath() + ".no"));
		assertTrue(host.top() == player);
	}

	@Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void signatureSavesAllTheStrokesAsJpeg() throws Exception {
		XoneSign sign = (XoneSign) host.start(new Intent(app, XoneSign.class));
		GestureOverlayView pad = (GestureOverlayView) sign.findViewById(com.pelvera.R.id.signgesture);
		stroke(pad, 20, 20, 200, 80);
		// The 2 s pass lets the first stroke fade, so the second begins another gesture. Both
		// strokes together span 180 × 340, the least size the JPEG must have.
		host.pass(2000);	// the first stroke fades: the second begins another gesture
		stroke(pad, 20, 300, 200, 360);
		sign.findViewById(com.pelvera.R.id.signok).performClick();
		host.run();
		assertTrue(sign.isFinishing());
		byte[] bytes = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "xone/gesture.jpg").toPath());
		Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertTrue(jpeg.getWidth() + "x" + jpeg.getHeight(), jpeg.getHeight() >= 340 && jpeg.getWidth() >= 180);
	}

	static void stroke(View v, float x0, float y0, float x1, float y1) {
		// Down at time 0, ten moves 10 ms apart along the line, then up at 110 ms; for
		// (20,20)-(200,80), step 5 is (110,50).
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test public void fileBrowserWalksFoldersAndHandsBackTheChosenFile() throws Exception {
		// Writes a picture in a subfolder and two files at the root; the pdf does not match the
		// extensions, so it must not be listed.
		File root = Environment.getExternalStorageDirectory();
		new File(root, "fotos").mkdirs();
		for (String f : new String[] { "fotos/playa.jpg", "notas.txt", "informe.pdf" })
			Files.write(new File(root, f).toPath(), new byte[1]);
		XoneFileBrowser browser = (XoneFileBrowser) host.start(new Intent(app, XoneFileBrowser.class).putExtra("extensions", "*.jpg;*.txt"));
		GridView grid = (GridView) browser.findViewById(com.pelvera.android.browser.R.id.filebrowsergrid);
		assertEquals(Arrays.asList("fotos", "xone", "notas.txt"), Host.texts(grid));	// folders first; only the extensions asked for
		// The first item is the folder; clicking it enters it, and the up button leaves it again.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		host.run();
		assertEquals(Arrays.asList("playa.jpg"), Host.texts(grid));
		browser.findViewById(com.pelvera.android.browser.R.id.filebrowserupbt).performClick();
		host.run();
		browser.findViewById(com.pelvera.android.browser.R.id.filebrowserlistbt).performClick();	// list mode
		host.run();
		assertEquals(1, grid.getNumColumns());
		// In list mode the third item is notas.txt; picking it must return RESULT_OK with its file
		// URI.
		grid.performItemClick(grid.getChildAt(2), 2, 0);
		host.run();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Uri.fromFile(new File(root, "notas.txt")), shadowOf(browser).getResultIntent().getData());
	}

	@Test public void inactivityClosesTheAppAfterTheSetMinutes() throws Exception {
		// Closes the app @Before opened and starts again with inactivity="1". The app must still
		// run after 30 s and be closed after 62 s.
		app.closeApplication(false);
		logon(" inactivity=\"1\"");
		Host.sleep(30000);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		Host.sleep(32000);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(null, app.appData());
	}

	void tapCell(XoneCalendarCellView cell, int y) {
		// The down event gives the cell the touch height and the cancel ends the gesture. The test
		// expects the grid's item click then to act at that height.
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, y, 0));
		cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 40, y, 0));
		((GridView) cell.getParent()).performItemClick(cell, 0, 0);
	}

	/**
	 * The view and all its descendants, each parent before its children.
	 */
	static List<View> all(View v) {
		List<View> list = new ArrayList<View>();
		list.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list.addAll(all(((ViewGroup) v).getChildAt(i)));
		return list;
	}

	/**
	 * The first shown view of that class in that order, or null when none is shown.
	 */
	static View find(View root, Class<?> cls) {
		for (View v : all(root))
			if (cls.isInstance(v) && v.isShown())
				return v;
		return null;
	}
}
