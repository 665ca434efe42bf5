/*
 * Tests of the collection list screens of the "lists" app. Before each test, Host logs on and
 * leaves mainEntry's menu on top. A test opens a list by its menu caption or by a direct intent,
 * acts on it through Host, and runs the looper so the activities, dialogs and loads that follow
 * take place. It then checks the drawn rows, view properties, filter and sort strings, and the
 * rows in the app's SQLite file. The row helpers read only the MainListCollItem children the
 * ListView has laid out, so rows scrolled out of sight are never seen.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.xml.XmlNode;
import com.pelvera.list.interfaces.ICollectionListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.xml.sax.helpers.AttributesImpl;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * The collection list screens as a user reaches them: logon and the menu of the "lists" app
 * (src/test/resources/apps/lists), then MainListCollection or (mode 2) MapCollListCollection; the
 * picker MapCollListExtended is started by the intent its caller sends. Rows, texts and the database
 * are read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
	/**
	 * The application object, taken from mainEntry after logon; the tests use it to build intents,
	 * to change the loaded definition and to find data files.
	 */
	xoneApp app;
	Host host;

	/**
	 * Runs before every test: Host.loggedOn installs and loads the app, starts its launcher and
	 * accepts the login dialog, so each test begins on the menu.
	 */
	@Before public void logon() throws Exception {
		host = Host.loggedOn("lists");
		// Read from mainEntry's static field only after the launcher has started, since that start
		// is what sets it.
		app = mainEntry._app;
	}

	/** Taps the menu item with that caption; the list it opens loads its first rows. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(String caption) {
		// host.menu also lets 500 ms of program time pass, so the delayed first load falls due.
		// The cast is unchecked, so a wrong type parameter fails only where the result is used.
		host.menu(caption);
		return (T) host.top();
	}

	/** Starts a list screen with the extras the menu sends. */
	Activity start(Class<? extends Activity> screen, String collName, int mask) {
		// Built like the menu's own intent: mode 0 and the given mask. Callers pass, for example,
		// 255 or 0xFF & ~16.
		Intent intent = new Intent(app, screen);
		intent.putExtra("collname", collName);
		intent.putExtra("mode", 0);
		intent.putExtra("mask", mask);
		host.start(intent);
		// Lets delayed work fall due so the first rows are drawn before the screen is returned.
		host.pass(500);
		return host.top();
	}

	static ListView listOf(Activity a) {
		// The list all row helpers read; a screen without one gives null, and the helpers then
		// throw.
		return (ListView) a.findViewById(R.id.mainlist);
	}

	/** The texts of each row drawn now. */
	static List<List<String>> rows(Activity a) {
		List<List<String>> rows = new ArrayList<List<String>>();
		ListView lv = listOf(a);
		// Only children laid out now are read, and the footer or any other non-row child is
		// skipped by the type check.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i) instanceof MainListCollItem)
				rows.add(Host.texts(lv.getChildAt(i)));
		return rows;
	}

	static List<String> row(String name, int edad, String ciudad) {
		// Expected texts of a Clientes row with labels shown, each label before its value; for
		// example row("X", 20, "Madrid") gives [Nombre, X, Edad, 20, Ciudad, Madrid].
		return Arrays.asList("Nombre", name, "Edad", String.valueOf(edad), "Ciudad", ciudad);
	}

	static View rowView(Activity a, String text) {
		ListView lv = listOf(a);
		// A row matches when one of its texts equals the given text as a whole, since
		// List.contains compares entire strings.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i) instanceof MainListCollItem && Host.texts(lv.getChildAt(i)).contains(text))
				return lv.getChildAt(i);
		// The message lists the rows drawn, so a failure shows what was on screen.
		throw new AssertionError("no row " + text + " in " + rows(a));
	}

	void tap(Activity a, String text) {
		View v = rowView(a, text);
		// The position comes from getPositionForView, so any header before the rows is counted.
		listOf(a).performItemClick(v, listOf(a).getPositionForView(v), 0);
		// Runs the looper so Host opens the activity the click asked for.
		host.run();
	}

	/** Long-presses a row; the options offered. */
	List<String> longPress(Activity a, String text) {
		ListView lv = listOf(a);
		View v = rowView(a, text);
		// Calls the listener directly, so a list without a long-click listener throws. Running
		// afterwards lets the options dialog show, and its drawn entries are returned.
		lv.getOnItemLongClickListener().onItemLongClick(lv, v, lv.getPositionForView(v), 0);
		host.run();
		return Host.texts(lastDialog().getListView());
	}

	/** Picks an option of the long-press dialog, then accepts the question it asks. */
	void choose(String option) {
		// Clicks each drawn option whose texts hold the caption. It then presses the positive
		// button of the dialog shown last, which is the confirmation, and passes 500 ms so the
		// list reloads.
		ListView options = lastDialog().getListView();
		for (int i = 0; i < options.getChildCount(); i++)
			if (Host.texts(options.getChildAt(i)).contains(option))
				options.performItemClick(options.getChildAt(i), i, i);
		host.run();
		host.press(DialogInterface.BUTTON_POSITIVE);
		host.pass(500);
	}

	static AlertDialog lastDialog() {
		// The newest dialog still showing; fails when none is shown.
		return (AlertDialog) Host.dialogs().get(Host.dialogs().size() - 1);
	}

	/** The intent and request code of the screen on top. */
	Host.Screen shown() {
		// The Screen on top of Host's stack, read for the request code it was started with.
		return host.stack.get(host.stack.size() - 1);
	}

	SQLiteDatabase db() {
		// Opens the same file the app uses, read-write; every caller closes it with
		// try-with-resources.
		return SQLiteDatabase.openDatabase(app.getFormatPathFile("bd/gestiond.db"), null, SQLiteDatabase.OPEN_READWRITE);
	}

	List<String> query(String sql) {
		List<String> out = new ArrayList<String>();
		// Collects the first column of each result row as a string, then closes both the cursor
		// and the database.
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext())
				out.add(c.getString(0));
		}
		return out;
	}

	@Test public void rowsShowTheListPropertiesWithTheirCss() {
		// Checks the first four rows, the row's tag (its ID), the text colour of NOMBRE and the
		// first colour of the row's gradient background.
		MainListCollection list = open("Clientes");
		assertEquals(Arrays.asList(row("Ana", 20, "Madrid"), row("Bruno", 21, "Lima"), row("Carla", 22, "Quito"), row("Diego", 23, "Madrid")),
				rows(list).subList(0, 4));
		View ana = rowView(list, "Ana");
		assertEquals("the row's tag is its ID", "1", ana.getTag());
		assertEquals(0xFF0000FF, ((TextView) ana.findViewWithTag("NOMBRE")).getCurrentTextColor());
		assertEquals(0xFFFFEEDD, ((GradientDrawable) ana.getBackground()).getColors()[0]);
	}

	@Test public void scrollingNearTheEndLoadsTheNextRows() {
		MainListCollection list = open("Clientes");
		ListView lv = listOf(list);
		// The first load holds 10 items. Each scroll to the second-to-last position adds a block
		// of 5, so the loop expects 15, 20, 25 and 30.
		assertEquals("the rows shown and one block more, in blocks of records-limit", 10, list.getListItems().size());
		assertEquals(View.VISIBLE, list.getfooterview().getVisibility());
		for (int loaded = 15; loaded <= 30; loaded += 5) {
			lv.setSelection(lv.getCount() - 2);
			host.pass(500);
			assertEquals(loaded, list.getListItems().size());
		}
		assertTrue(list.getrecordsEOF());
		// Once the end is reached, a further scroll runs without a delay. The last drawn row and
		// the hidden footer show the list is complete.
		lv.setSelection(lv.getCount() - 2);
		host.run();
		assertEquals(row("Zulema", 46, "Quito"), rows(list).get(rows(list).size() - 1));
		assertEquals(View.GONE, list.getfooterview().getVisibility());
	}

	@Test public void theSearchTextFiltersAndRefreshReloads() {
		MainListCollection list = open("Clientes");
		// Writes straight into the app's table. Refresh must re-read it, and the new row sorts
		// first.
		try (SQLiteDatabase db = db()) {
			db.execSQL("INSERT INTO gen_clientes (NOMBRE, EDAD, CIUDAD) VALUES ('Abel', 60, 'Lima')");
		}
		list.findViewById(R.id.mainlistheaderrefresh).performClick();
		host.pass(500);
		assertEquals(row("Abel", 60, "Lima"), rows(list).get(0));

		EditText search = (EditText) list.findViewById(R.id.mainlistheadersearchtext);
		View button = list.findViewById(R.id.mainlistheadersearchbutton);
		assertEquals(View.VISIBLE, search.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		// The search box takes a SQL condition; it leaves three Lima rows with EDAD under 30.
		search.setText("CIUDAD = 'Lima' AND EDAD < 30");
		button.performClick();
		host.pass(500);
		assertEquals(Arrays.asList(row("Bruno", 21, "Lima"), row("Elena", 24, "Lima"), row("Hugo", 27, "Lima")), rows(list));
	}

	@Test public void theSortListSortsTheRows() {
		MainListCollection list = open("Clientes");
		// The sort list offers Nombre and Edad. Child 1 is Edad, so its descending button puts the
		// oldest rows first.
		list.findViewById(R.id.mainlistheadersort).performClick();
		host.run();
		SortListView sort = (SortListView) list.findViewById(R.id.SortListView);
		assertEquals(View.VISIBLE, sort.getVisibility());
		assertEquals("the list's fields but those with auto-sort false", Arrays.asList("Nombre", "Edad"), Host.texts(sort));
		sort.getChildAt(1).findViewById(R.id.sortitemdesc).performClick();
		host.pass(500);
		assertEquals(Arrays.asList(row("Zoilo", 49, "Quito"), row("Zeus", 48, "Lima")), rows(list).subList(0, 2));
	}

	@Test public void theFilterDrawerFiltersTheRows() {
		MainListCollection list = open("Pedidos");
		// Pedidos has a filter drawer, so the header's search text stays hidden.
		assertEquals(View.GONE, list.findViewById(R.id.mainlistheadersearchtext).getVisibility());
		// The drawer is found as the parent of its content layout.
		SlidingDrawer drawer = (SlidingDrawer) ((View) list.findViewById(R.id.asfiltercontentLayout)).getParent();
		drawer.open();
		host.run();
		assertTrue(Host.texts(drawer).containsAll(Arrays.asList("Ciudad", "Desde")));
		((EditText) drawer.findViewWithTag("CIUDAD")).setText("Lima");
		// Filtering by CIUDAD Lima leaves orders 101 and 104.
		drawer.findViewById(R.id.asfilterbutton).performClick();
		host.pass(500);
		assertEquals(Arrays.asList(Arrays.asList("Numero", "101", "Ciudad", "Lima"), Arrays.asList("Numero", "104", "Ciudad", "Lima")), rows(list));
	}

	@Test public void aFilterFieldWithoutFldnameFiltersByItsName() throws Exception {
		// Removes fldname from the NUMERO field of the loaded definition before the screen opens;
		// the filter must then be built from the field's name.
		XmlNode nd = app.appData().GetCollection("Pedidos").getProperties().SelectSingleNode("asfilter").SelectSingleNode("field", "name", "NUMERO");
		AttributesImpl attrs = (AttributesImpl) nd.getAttrs();
		attrs.removeAttribute(attrs.getIndex("", "fldname"));	// as <field name="NUMERO" oper="##FLD## &gt;= ##VAL##">
		MainListCollection list = open("Pedidos");
		View drawer = list.findViewById(R.id.asfiltercontentLayout);
		((EditText) drawer.findViewWithTag("NUMERO")).setText("104");
		drawer.findViewById(R.id.asfilterbutton).performClick();
		host.pass(500);
		// The expected string shows NUMERO put into the operator template in place of the missing
		// fldname.
		assertEquals("(NUMERO >= 104)", list.getFilter());
	}

	@Test public void aDeleteAskedWhileAScriptRunsLeavesTheScreenFree() throws Exception {
		MainListCollection list = open("Clientes");
		// Reads XoneApplication's private script-depth counter by reflection. Raising it while a
		// thread sleeps 2 s stands in for a running script.
		Field f = XoneApplication.class.getDeclaredField("m_aiScriptDepth");
		f.setAccessible(true);
		AtomicInteger depth = (AtomicInteger) f.get(app.appData());
		longPress(list, "Bruno");
		depth.incrementAndGet();	// a script runs on another thread for 2 s
		Thread script = new Thread(() -> { Host.sleep(2000); depth.decrementAndGet(); });
		script.start();
		choose("Borrar");
		// choose returned while the counter was still raised, so the delete dialog did not wait
		// for the script to end.
		assertTrue("the answer came back before the script ended", app.appData().IsScriptExecute());
		// Only after the thread ends and delayed work runs is the row expected to be gone.
		script.join();
		host.pass(500);
		assertEquals(Arrays.asList(), query("SELECT ID FROM gen_clientes WHERE NOMBRE = 'Bruno'"));
	}

	@Test public void aTapOpensTheObjectInTheEditForm() {
		MainListCollection list = open("Clientes");
		// Tapping the row with ID 2 must start EditView for a result with request code 503, the
		// collection name, that ID and locked false.
		tap(list, "Bruno");
		EditView edit = host.top(EditView.class);
		assertEquals(503, shown().requestCode);
		assertEquals("Clientes", edit.getIntent().getStringExtra("collname"));
		assertEquals("2", edit.getIntent().getStringExtra("ID"));
		assertFalse(edit.getIntent().getBooleanExtra("locked", true));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Bruno"));
	}

	@Test public void theNewButtonOpensANewObject() {
		MainListCollection list = open("Clientes");
		// The header's new button starts EditView with newobject true.
		list.findViewById(R.id.mainlistheadernew).performClick();
		host.run();
		EditView edit = host.top(EditView.class);
		assertEquals(503, shown().requestCode);
		assertEquals("Clientes", edit.getIntent().getStringExtra("collname"));
		assertTrue(edit.getIntent().getBooleanExtra("newobject", false));
	}

	@Test public void aLongPressDeletesTheRow() {
		MainListCollection list = open("Clientes");
		// The long press offers edit and delete. After the delete, the row below the deleted one
		// moves up to second place.
		assertEquals(Arrays.asList("Editar", "Borrar"), longPress(list, "Bruno"));
		choose("Borrar");
		assertEquals(Arrays.asList(), query("SELECT ID FROM gen_clientes WHERE NOMBRE = 'Bruno'"));
		assertEquals(Arrays.asList(row("Ana", 20, "Madrid"), row("Carla", 22, "Quito")), rows(list).subList(0, 2));
	}

	@Test public void errorsReachTheList() {
		// Deleting in Bloqueados is refused. The error must show, and the row stays both in the
		// table and in the list.
		MainListCollection list = open("Bloqueados");
		longPress(list, "Archivo");
		choose("Borrar");
		// visibleTexts puts dialog texts after the screen's, so the error is looked for near the
		// end of the list.
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().get(host.visibleTexts().size() - 2).contains("Registro protegido"));
		assertEquals(Arrays.asList("Archivo"), query("SELECT NOMBRE FROM gen_bloqueados"));
		assertEquals(Arrays.asList(Arrays.asList("Nombre", "Archivo")), rows(list));
	}

	@Test public void anEmptyListShowsItsNoDataText() {
		// An empty collection draws no rows and shows the nodata string in a visible footer.
		MainListCollection list = open("Vacia");
		assertEquals(Arrays.asList(), rows(list));
		assertEquals(list.getString(R.string.nodata), ((TextView) list.getfooterview().findViewById(R.id.footertxt)).getText().toString());
		assertEquals(View.VISIBLE, list.getfooterview().getVisibility());
	}

	@Test public void mapCollListLoadsInTheBackgroundPagesAndOpensRows() {
		// A mode 2 menu item opens MapCollListCollection, which loads in the background. It is
		// read through ICollectionListView, like MainListCollection.
		MapCollListCollection list = open("Fondo");	// a menu item of mode 2
		ICollectionListView view = list;
		assertEquals(row("Ana", 20, "Madrid"), rows(list).get(0));
		assertEquals("blocks of records-limit", 10, view.getListItems().size());
		// Scrolling near the end adds a block of 5, from 10 to 15. The items keep their order, so
		// the first ID is still "1".
		listOf(list).setSelection(listOf(list).getCount() - 2);
		host.pass(500);
		assertEquals("the next block is added to the rows loaded", 15, view.getListItems().size());
		assertEquals("1", view.getListItems().get(0).getsID());
		// The eleventh row, with ID 11, lies in the second block, so a tap on it shows that
		// block's rows open too.
		tap(list, "Karen");
		assertEquals(503, shown().requestCode);
		assertEquals("11", host.top(EditView.class).getIntent().getStringExtra("ID"));
	}

	@Test public void aLoadAllListLoadedInTheBackgroundShowsNoNoDataText() {
		// Sets loadall in the collection's property cache before the screen is built, as the
		// definition file would.
		app.appData().GetCollPropValueCache("Pedidos").put("loadall", "true");	// as loadall="true" in mappings.xml
		Activity list = start(MapCollListCollection.class, "Pedidos", 255);
		assertEquals(Arrays.asList("Numero", "101", "Ciudad", "Lima"), rows(list).get(0));
		// With every row read, the footer is gone instead of showing the nodata text.
		assertEquals("all rows are read, so the footer goes", View.GONE, ((ICollectionListView) list).getfooterview().getVisibility());
	}

	@Test public void labelOnGridFalseHidesTheRowLabels() {
		// With label-ongrid false the row keeps only its values, with no labels.
		app.appData().GetCollPropValueCache("Clientes").put("label-ongrid", "false");	// as label-ongrid="false" in mappings.xml
		MainListCollection list = open("Clientes");
		assertEquals(Arrays.asList("Ana", "20", "Madrid"), rows(list).get(0));
	}

	@Test public void thePickerReturnsTheIdOfTheTappedRow() {
		// The picker gets a filter and mapfld. Tapping a row must set RESULT_OK with that row's ID
		// and finish.
		Intent intent = new Intent(app, MapCollListExtended.class);	// as the edit form's linked field sends it (506)
		intent.putExtra("collname", "Clientes");
		intent.putExtra("filter", "CIUDAD = 'Lima'");
		intent.putExtra("mapfld", "NOMBRE");
		Activity picker = host.start(intent);
		host.pass(500);
		assertEquals(Arrays.asList(row("Bruno", 21, "Lima"), row("Elena", 24, "Lima")), rows(picker).subList(0, 2));
		tap(picker, "Elena");
		// Destroyed because Host.run closes every finishing activity.
		assertTrue(picker.isDestroyed());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("5", shadowOf(picker).getResultIntent().getStringExtra("ID"));
	}

	@Test public void aValueTypedInARowIsStored() {
		// Repeats the edit on both list kinds. Finishing the list and running afterwards brings
		// the menu back for the next caption.
		for (String caption : new String[] { "Filas", "Filas fondo" }) {	// edit-inrow: MainListCollection, then MapCollListCollection
			Activity list = open(caption);
			// Row tag "2" is the row's ID, and NOMBRE is the tag of that field's editor within it.
			EditText nombre = (EditText) listOf(list).findViewWithTag("2").findViewWithTag("NOMBRE");
			// Calls the focus listener directly, gaining then losing focus, because the value is
			// expected to be written when focus leaves.
			nombre.getOnFocusChangeListener().onFocusChange(nombre, true);
			nombre.setText("A " + caption);	// sorts first, so the row stays in sight on the next screen
			nombre.getOnFocusChangeListener().onFocusChange(nombre, false);
			host.run();
			assertEquals(Arrays.asList("A " + caption), query("SELECT NOMBRE FROM gen_clientes WHERE ID = 2"));
			list.finish();
			host.run();
		}
	}

	@Test public void aButtonInARowRunsItsNode() throws Exception {
		Activity list = open("Filas");
		// The button HECHO of row 2 runs its node, which must set CIUDAD of the row's data object
		// to "hecha".
		XoneContentObjectView row = (XoneContentObjectView) listOf(list).findViewWithTag("2");
		TextView bt = (TextView) row.findViewWithTag("HECHO");
		assertEquals("Hecho", bt.getText().toString());
		bt.performClick();
		host.pass(500);
		assertEquals("hecha", row.getDataObject().get("CIUDAD"));
	}

	@Test public void aFrameInAFrameTakesItsPercentOfTheOuterFrame() {
		// Puts frame properties in the cache as the definition would. IN is 50% of OUT's 300, so
		// the custom frame is expected to be 150 wide.
		Hashtable<String, String> css = app.appData().GetCollPropValueCache("Clientes");	// as frame="IN" on NOMBRE in mappings.xml, with
		css.put("##prop|NOMBRE|frame", "IN");	// <frame name="OUT" width="300p"/> <frame name="IN" frame="OUT" width="50%"/>
		css.put("##frame|IN|frame", "OUT");
		css.put("##frame|OUT|width", "300p");
		css.put("##frame|IN|width", "50%");
		MainListCollection list = open("Clientes");
		assertEquals(150, rowView(list, "Ana").findViewWithTag("##CUSTOMFRAME##|Clientes|IN").getLayoutParams().width);
	}

	@Test public void aRowShowsItsImage() throws Exception {
		// Mounts external storage so the files path can be written. The 80x40 PNG shown in a
		// property 40 wide should scale to 40x20, keeping its 2:1 ratio.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File png = new File(app.getFilesPath("foto.png"));
		png.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		MainListCollection list = open("Fotos");	// FOTO: an IMG property of width 40
		ImageView img = (ImageView) ((ViewGroup) rowView(list, "Uno").findViewWithTag("FOTO").findViewById(R.id.editimgframe)).getChildAt(0);
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals("40x20", b.getWidth() + "x" + b.getHeight());
	}

	/** What the menu's mask allows: new (1), edit (2), delete (4), filter (16), view (0x200). */
	@Test public void theMaskDecidesTheButtonsAndOptions() {
		// Mask 6 is edit (2) plus delete (4), without new (1), so the new button is gone while
		// both row options remain.
		MainListCollection list = open("Bloqueados");	// mask 6
		assertEquals(View.GONE, list.findViewById(R.id.mainlistheadernew).getVisibility());
		assertEquals(Arrays.asList("Editar", "Borrar"), longPress(list, "Archivo"));
		list.finish();
		host.run();

		// With view (0x200) only, there is no header, the long press offers just Ver, and a tap
		// opens the row locked.
		list = open("Consulta");	// mask 0x200: no header, rows open locked
		assertNull(list.findViewById(R.id.mainlistheadernew));
		assertEquals(Arrays.asList("Ver"), longPress(list, "Ana"));
		lastDialog().cancel();
		host.run();
		tap(list, "Ana");
		assertTrue(host.top(EditView.class).getIntent().getBooleanExtra("locked", false));
		// Two finishes close the edit form and then the list, leaving the menu for the next start.
		host.top().finish();
		host.run();
		host.top().finish();
		host.run();

		// 0xFF & ~16 is 239, every low bit but filter, so the list falls back to the search text.
		// 255 keeps the drawer.
		Activity pedidos = start(MainListCollection.class, "Pedidos", 0xFF & ~16);	// no filter drawer: the search text
		assertNull(pedidos.findViewById(R.id.asfiltercontentLayout));
		assertEquals(View.VISIBLE, pedidos.findViewById(R.id.mainlistheadersearchtext).getVisibility());
		pedidos.finish();
		host.run();
		pedidos = start(MapCollListCollection.class, "Pedidos", 255);	// the drawer on the other list screen
		assertTrue(pedidos.findViewById(R.id.asfiltercontentLayout).findViewWithTag("CIUDAD") instanceof EditText);
	}

	/** The SQL the list builds from the drawer's fields and the sort list's order. */
	@Test public void theFilterAndSortSql() throws Exception {
		// Fills two drawer fields. CIUDAD is matched with like and NUMERO with >=, and the parts
		// are joined with AND in that order.
		MainListCollection list = open("Pedidos");
		XoneDataCollection coll = app.appData().GetCollection("Pedidos");
		View drawer = list.findViewById(R.id.asfiltercontentLayout);
		((EditText) drawer.findViewWithTag("CIUDAD")).setText("Lima");
		((EditText) drawer.findViewWithTag("NUMERO")).setText("102");
		drawer.findViewById(R.id.asfilterbutton).performClick();
		host.pass(500);
		assertEquals("(CIUDAD like '%Lima%') AND (NUMERO >= 102)", list.getFilter());
		assertEquals(Arrays.asList(Arrays.asList("Numero", "104", "Ciudad", "Lima")), rows(list));
		// The filter is held by the screen; the collection's own filter must be empty again after
		// loading.
		assertTrue("the collection's filter is put back after the load", coll.getFilter() == null || coll.getFilter().isEmpty());

		list.findViewById(R.id.mainlistheadersort).performClick();
		host.run();
		SortListView sort = (SortListView) list.findViewById(R.id.SortListView);
		// Presses CIUDAD's descending button, then NUMERO's ascending one. The expected sort keeps
		// that order of presses.
		sort.getChildAt(1).findViewById(R.id.sortitemdesc).performClick();
		sort.getChildAt(0).findViewById(R.id.sortitemasc).performClick();
		host.pass(500);
		assertEquals("CIUDAD DESC,NUMERO ASC", coll.getSort());
		// The SQL the collection builds qualifies each sort column with its table name.
		assertTrue(coll.getDevelopedAccessString(), coll.getDevelopedAccessString().endsWith(" ORDER BY gen_pedidos.CIUDAD DESC,gen_pedidos.NUMERO ASC"));
	}
}
