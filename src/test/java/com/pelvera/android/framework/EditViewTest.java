/*
 * Runs the edit app end to end: each test opens the Clientes list from the main menu, taps a row
 * or the new button, and drives the EditView form through fields, tabs, dialogs, menus and child
 * forms as a user would. Results are checked on screen, in the form's data object, and in the
 * app's SQLite database read through q after a save. The host moves time forward with pass and run
 * so that scripts, dialogs and activities a step starts are in place before the next step. The
 * private helpers at the end find dialogs and views, simulate touches and long presses, and hand
 * focus to in-row fields.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.pelvera.android.framework.customcontrol.XoneContentExpandable;
import com.pelvera.android.framework.customcontrol.XoneContentSlider;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The edit form's jobs, each from the running program: menu, list, row (or new), on the edit app.
 */
public class EditViewTest extends EditTestBase {

	/**
	 * Checks that the row's groups become tabs and each field type renders its own widget, with
	 * values formatted for the Spanish locale.
	 */
	@Test public void opensARowWithItsGroupsAsTabsAndEachFieldByItsType() throws Exception {
		EditView ev = row(list(0), "1");
		assertEquals("1", ev.getIntent().getStringExtra("ID"));
		List<String> texts = host.visibleTexts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Datos", "Otros", "Medios", "Pedidos", "Árbol", "Carrusel", "Plano", "Filas")));
		assertEquals("Luisa", text(ev.getWindow().getDecorView(), "NOMBRE").getText().toString());
		assertEquals("34", text(ev.getWindow().getDecorView(), "EDAD").getText().toString());
		// Decimal fields show two places after a comma.
		assertEquals("12,50", text(ev.getWindow().getDecorView(), "PRECIO").getText().toString());
		EditText clave = text(ev.getWindow().getDecorView(), "CLAVE");
		assertEquals("abc", clave.getText().toString());
		// CLAVE is a password field, so its input type carries the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, clave.getInputType());
		assertEquals("4/3/20", ((TextView) field(ev, "ALTA").findViewById(R.id.editdatetext)).getText().toString());
		// A date-only field hides its time part, and HORA, a time-only field, hides its date part.
		assertEquals(View.GONE, field(ev, "ALTA").findViewById(R.id.edittimetext).getVisibility());
		// A date box built straight on the same object and property formats the date as the form
		// does.
		assertEquals("4/3/20", new com.pelvera.android.CSS.XoneCSSDateBox(ev, ev._objItem, new com.pelvera.properties.PropData("ALTA", "Alta", 0, 0), 0).getValue());
		assertEquals("09:30", ((TextView) field(ev, "HORA").findViewById(R.id.edittimetext)).getText().toString());
		assertEquals(View.GONE, field(ev, "HORA").findViewById(R.id.editdatetext).getVisibility());
		assertEquals("Oro", ((TextView) field(ev, "MAP_TIPO").findViewById(R.id.editcombotext)).getText().toString());
		assertEquals(View.VISIBLE, field(ev, "MAP_TIPO").findViewById(R.id.editcombobutton).getVisibility());
		assertEquals("Soria", ((TextView) field(ev, "MAP_PROVINCIA").findViewById(R.id.editmapcolltext)).getText().toString());
		assertTrue(((CheckBox) view(field(ev, "ACTIVO"), "ACTIVO")).isChecked());
		assertEquals("Ficha de cliente", ((TextView) ((ViewGroup) field(ev, "NOTA")).getChildAt(0)).getText().toString());

		// Tapping a tab switches the ViewAnimator page; Otros is the second page, index 1.
		tab(ev, "Otros");
		ViewAnimator pages = (ViewAnimator) ev.findViewById(R.id.tabcontent);
		assertEquals(1, pages.getDisplayedChild());
		assertTrue(host.visibleTexts().containsAll(Arrays.asList("Marcar", "Logo", "contrato.txt")));
		assertTrue(field(ev, "LOGO").findViewById(R.id.editimgframe) != null);
		// findView walks the field's view tree for a web view; on failure the message lists the
		// field's texts.
		assertNotNull(Host.texts(field(ev, "WEB")).toString(), findView(field(ev, "WEB"), WebView.class));

		// A script shows a group again through the user interface, with TransitionManager's macros.
		view(field(ev, "VOLVER"), "VOLVER").performClick();
		// The click runs a script, so time passes before the page is checked.
		host.pass(500);
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(200, pages.getInAnimation().getDuration());
		assertEquals(200, pages.getOutAnimation().getDuration());
	}

	/**
	 * Edits every kind of field, saves through the menu and reads the row back from gen_clientes.
	 */
	@Test public void changedFieldsReachTheDatabaseWithTheDefinitionsActionsAndScripts() throws Exception {
		EditView ev = row(list(0), "1");
		View form = ev.getWindow().getDecorView();
		// VECES counts loads, and the load action raised it to 1 on open.
		assertEquals("the load action ran", 1, ((Number) ev._objItem.get("VECES")).intValue());
		// type focuses each field first, which writes the field left, so each value is committed
		// when the next field takes focus.
		type(text(form, "NOMBRE"), "Luisa María");
		type(text(form, "EDAD"), "40");
		type(text(form, "PRECIO"), "7,25");
		// Extra time lets the onchange script run after the last typed value.
		host.pass(300);
		assertEquals("the onchange script ran", "Hola Luisa María, 40", ev._objItem.get("SALUDO"));
		type(text(form, "CLAVE"), "xyz");
		view(field(ev, "ACTIVO"), "ACTIVO").performClick();
		host.pass(300);

		field(ev, "ALTA").findViewById(R.id.editdatebutton).performClick();
		DatePickerDialog date = (DatePickerDialog) last();
		assertEquals(2020, date.getDatePicker().getYear());
		// DatePicker months count from zero, so 11 is the twelfth month.
		date.updateDate(2021, 11, 24);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pass(300);
		field(ev, "HORA").findViewById(R.id.edittimebutton).performClick();
		TimePickerDialog time = (TimePickerDialog) last();
		time.updateTime(17, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pass(300);
		assertEquals("24/12/21", ((TextView) field(ev, "ALTA").findViewById(R.id.editdatetext)).getText().toString());
		assertEquals("17:05", ((TextView) field(ev, "HORA").findViewById(R.id.edittimetext)).getText().toString());

		field(ev, "MAP_TIPO").findViewById(R.id.editcombobutton).performClick();	// combo: the values of TIPO
		host.run();
		ListView values = ((AlertDialog) last()).getListView();
		// The combo lists three values, and item 1 is picked.
		assertEquals(3, values.getCount());
		values.performItemClick(values.getChildAt(1), 1, 0);
		host.pass(300);
		field(ev, "MAP_ORIGEN").findViewById(R.id.editcombobutton).performClick();	// inline list with a search box
		host.run();
		ListView rows = (ListView) last().findViewById(R.id.editinlinelistview);
		((EditText) last().findViewById(R.id.editinlineinput)).setText("so");
		assertEquals(1, rows.getSelectedItemPosition());
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		host.pass(300);
		assertEquals(Arrays.asList("Plata", "Soria"), Arrays.asList(((TextView) field(ev, "MAP_TIPO").findViewById(R.id.editcombotext)).getText().toString(),
				((TextView) field(ev, "MAP_ORIGEN").findViewById(R.id.editcombotext)).getText().toString()));

		menu(ev, R.menu.menu_save);
		// The decimal is stored with a point, the checkbox click cleared ACTIVO to 0, the date
		// becomes a datetime at midnight, and the chosen origin is stored as its ID.
		assertEquals("Luisa María|40|7.25|0|2021-12-24 00:00:00|17:05|Plata|2|Hola Luisa María, 40|1",
				q("SELECT NOMBRE||'|'||EDAD||'|'||PRECIO||'|'||ACTIVO||'|'||ALTA||'|'||HORA||'|'||TIPO||'|'||IDORIGEN||'|'||SALUDO||'|'||VECES FROM gen_clientes WHERE ID=1"));
		// CLAVE is stored Base64-encoded; decoding with ISO-8859-1 gives back the typed text.
		assertEquals("xyz", new String(xone.utils.Base64.decode(q("SELECT CLAVE FROM gen_clientes WHERE ID=1")), "ISO-8859-1"));
		// Save alone leaves the form on top.
		assertTrue("saved, the form stays", host.top() == ev);
	}

	/**
	 * An empty name fails a rule: its message shows, nothing is written and the form stays. Once
	 * fixed, save-and-quit writes the row, returns dirty and the list shows the new name.
	 */
	@Test public void aFailingRuleShowsItsMessageAndSaveAndQuitReturnsToTheList() throws Exception {
		MainListCollection list = list(0);
		EditView ev = row(list, "1");
		type(text(ev.getWindow().getDecorView(), "NOMBRE"), "");
		menu(ev, R.menu.menu_save);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Falta el nombre"));
		// The database still holds the old name because the rule stopped the save.
		assertEquals("Luisa", q("SELECT NOMBRE FROM gen_clientes WHERE ID=1"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue("the form stays open", host.top() == ev);

		type(text(ev.getWindow().getDecorView(), "NOMBRE"), "Luisa B");
		menu(ev, R.menu.menu_save_quit);
		assertTrue(host.top() == list);
		assertEquals(Utils.ACTIVITY_RESULT_CODE_DIRTY, shadowOf(ev).getResultCode());
		assertEquals("Luisa B", q("SELECT NOMBRE FROM gen_clientes WHERE ID=1"));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Luisa B"));
	}

	/**
	 * The list's new button opens an empty form with the newobject extra; saved, the row takes the
	 * next ID, 3.
	 */
	@Test public void createsAnObjectFromTheListAndDeletesWhereTheMaskAllows() throws Exception {
		MainListCollection list = list(0);
		list.findViewById(R.id.mainlistheadernew).performClick();
		host.run();
		EditView ev = host.top(EditView.class);
		assertTrue(ev.getIntent().getBooleanExtra("newobject", false));
		assertEquals("", text(ev.getWindow().getDecorView(), "NOMBRE").getText().toString());
		type(text(ev.getWindow().getDecorView(), "NOMBRE"), "Nueva");
		type(text(ev.getWindow().getDecorView(), "EDAD"), "20");
		menu(ev, R.menu.menu_save_quit);
		assertTrue(host.top() == list);
		assertEquals("3|Nueva|20", q("SELECT ID||'|'||NOMBRE||'|'||EDAD FROM gen_clientes WHERE NOMBRE='Nueva'"));

		// The long-press menu on the new row offers edit and delete; delete asks to confirm, then
		// the row is gone.
		assertEquals(Arrays.asList("Editar", "Borrar"), longPress(list, "3"));
		ListView options = ((AlertDialog) last()).getListView();
		options.performItemClick(options.getChildAt(1), 1, 0);
		host.run();
		host.press(DialogInterface.BUTTON_POSITIVE);	// ¿Desea borrar este registro?
		host.pass(300);
		assertEquals("0", q("SELECT COUNT(*) FROM gen_clientes WHERE ID=3"));

		list.onBackPressed();
		host.run();
		// The second list, Consulta, has mask 3, so its long press offers edit alone.
		assertEquals("mask 3 offers no delete", Arrays.asList("Editar"), longPress(list(1), "1"));
	}

	/**
	 * A button field runs its node's script; the logon and exit actions set result codes that
	 * finish the form and take effect in mainEntry.
	 */
	@Test public void aButtonRunsItsNodeAndItsExitAndLogonResultsReachMainEntry() throws Exception {
		EditView ev = row(list(0), "1");
		tab(ev, "Otros");
		view(field(ev, "BOTON"), "BOTON").performClick();
		host.pass(500);
		// The script wrote SALUDO, and its field shows the new value.
		assertEquals("marcado", text(ev.getWindow().getDecorView(), "SALUDO").getText().toString());

		view(field(ev, "CAMBIAR"), "CAMBIAR").performClick();	// ##LOGIN_START## with the new user's variables
		host.pass(500);
		// The logon action finishes the form dirty with the new user in its result, and mainEntry
		// logs that user on and shows the menu again.
		assertEquals(Utils.ACTIVITY_RESULT_CODE_DIRTY, shadowOf(ev).getResultCode());
		assertEquals("eva", shadowOf(ev).getResultIntent().getStringExtra("##LOGIN_NEWUSER##"));
		host.top(mainEntry.class);
		assertEquals("eva", app.appData().getUser().get("LOGIN"));
		assertTrue(host.visibleTexts().contains("Clientes"));

		// The menu is back on top, so the list and row are opened again from it.
		ev = row(list(0), "1");
		tab(ev, "Otros");
		view(field(ev, "SALIR"), "SALIR").performClick();	// ##EXITAPP##
		host.pass(500);
		assertEquals(Utils.ACTIVITY_RESULT_CODE_EXITAPP, shadowOf(ev).getResultCode());
		// After the exit action no activity is left and the app is marked unloaded.
		assertNull("the program has closed", host.top());
		assertFalse(app.getAppisLoad());
	}

	/**
	 * A linked-record field opens MapCollListExtended on the linked collection; the row tapped
	 * there sets the shown name and, after a save, the stored ID.
	 */
	@Test public void aLinkedRecordFieldTakesTheIdChosenInThePicker() throws Exception {
		EditView ev = row(list(0), "1");
		field(ev, "MAP_PROVINCIA").findViewById(R.id.editmapcollbutton).performClick();
		host.pass(300);
		MapCollListExtended picker = host.top(MapCollListExtended.class);
		assertEquals("Provincias", picker.getIntent().getStringExtra("collname"));
		tapRow((ListView) picker.findViewById(R.id.mainlist), "1");	// Madrid
		host.pass(300);
		assertTrue(host.top() == ev);
		assertEquals("Madrid", ((TextView) field(ev, "MAP_PROVINCIA").findViewById(R.id.editmapcolltext)).getText().toString());
		menu(ev, R.menu.menu_save);
		assertEquals("1", q("SELECT IDPROVINCIA FROM gen_clientes WHERE ID=1"));
	}

	@Test public void contentsListAndTreeOpenChildFormsThatFindTheirParent() throws Exception {
		app.appData().GetCollPropValueCache("Pedidos").put("editmask", "767");	// long press offers View too
		EditView ev = row(list(0), "1");
		tab(ev, "Pedidos");
		XoneContentView pedidos = (XoneContentView) view(ev.getWindow().getDecorView(), "PEDIDOS");
		List<String> texts = Host.texts(pedidos);
		// The contents list shows this row's orders and leaves out Lámpara.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Mesa", "Silla")) && !texts.contains("Lámpara"));
		tapRow(pedidos, "2");
		host.run();
		EditView child = host.top(EditView.class);
		// The child form carries the contents name and the parent's activity ID, through which it
		// finds the parent object.
		assertEquals("Pedidos", child.getIntent().getStringExtra("contentName"));
		assertEquals(ev.getActivityID(), child.getIntent().getIntExtra("parentID", 0));
		type(text(child.getWindow().getDecorView(), "CONCEPTO"), "Silla alta");
		menu(child, R.menu.menu_save_quit);
		// Save-and-quit on the child returns to the parent, and the contents list shows the edit.
		assertTrue(host.top() == ev);
		assertTrue(Host.texts(pedidos).contains("Silla alta"));

		// The contents' new button opens an empty child; its insert script copies the parent's ID
		// into the new order, ID 4.
		pedidos.findViewById(R.id.contentnewobjectbutton).performClick();
		host.run();
		child = host.top(EditView.class);
		type(text(child.getWindow().getDecorView(), "CONCEPTO"), "Armario");
		menu(child, R.menu.menu_save_quit);
		assertEquals("the insert script took the parent's ID", "1|Armario", q("SELECT IDCLIENTE||'|'||CONCEPTO FROM gen_pedidos WHERE ID=4"));
		assertEquals("1|Silla alta", q("SELECT IDCLIENTE||'|'||CONCEPTO FROM gen_pedidos WHERE ID=2"));

		tab(ev, "Árbol");
		XoneContentExpandable tree = (XoneContentExpandable) view(ev.getWindow().getDecorView(), "PEDIDOSARBOL");
		// Expanding a node loads its lines below it, which puts Patas at position 3.
		tree.performItemClick(tree.getChildAt(1), 1, 0);	// Mesa: its lines load below it
		host.pass(500);
		assertTrue(Host.texts(tree).toString(), Host.texts(tree).containsAll(Arrays.asList("Tablero", "Patas")));
		tree.performItemClick(tree.getChildAt(3), 3, 0);	// Patas
		host.run();
		child = host.top(EditView.class);
		assertEquals("Lineas", child.getIntent().getStringExtra("contentName"));
		assertEquals("Patas", text(child.getWindow().getDecorView(), "ARTICULO").getText().toString());
		type(text(child.getWindow().getDecorView(), "ARTICULO"), "Patas largas");
		menu(child, R.menu.menu_save_quit);
		assertEquals("1|Patas largas", q("SELECT IDPEDIDO||'|'||ARTICULO FROM gen_lineas WHERE ID=2"));

		for (AdapterView<?> contents : Arrays.<AdapterView<?>>asList(tree, pedidos)) {	// View opens the row locked
			// The long press is called through the listener on the row tagged 1; item 0 of the
			// options dialog is View.
			contents.getOnItemLongClickListener().onItemLongClick(contents, view(contents, "1"), 1, 0);
			ListView options = ((AlertDialog) last()).getListView();
			options.performItemClick(options.getChildAt(0), 0, 0);
			host.run();
			assertTrue(host.top(EditView.class).getIntent().getBooleanExtra("locked", false));
			host.top().onBackPressed();
			host.run();
		}
	}

	/**
	 * A long press in the gallery, then the change button switches to the grid, and a grid tap
	 * returns to the gallery on the tapped item.
	 */
	@Test public void sliderPictureMapAndSlidePicker() throws Exception {
		EditView ev = row(list(0), "1");
		tab(ev, "Carrusel");
		XoneContentSlider slider = (XoneContentSlider) view(ev.getWindow().getDecorView(), "PEDIDOSCARRUSEL");
		assertTrue(Host.texts(slider).containsAll(Arrays.asList("Mesa", "Silla")));
		android.widget.Gallery gallery = (android.widget.Gallery) slider.findViewById(R.id.editslidegallery);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(0), 0, 0);
		slider.getSlideChangeButton().performClick();	// to the grid
		android.widget.GridView grid = (android.widget.GridView) slider.findViewById(R.id.editslidegrid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		host.pass(300);
		grid.performItemClick(grid.getChildAt(1), 1, 0);	// back to the gallery, on Silla
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(1, gallery.getSelectedItemPosition());

		tab(ev, "Plano");
		View plan = view(ev.getWindow().getDecorView(), "##PICTUREPOINTER##");
		// Touching the plan at (30, 40) opens that marker's object in a child form with the
		// pushobject extra.
		touch(plan, 30, 40);	// the marker of Silla
		host.run();
		EditView child = host.top(EditView.class);
		assertTrue(child.getIntent().getBooleanExtra("pushobject", false));
		assertEquals("Silla", text(child.getWindow().getDecorView(), "CONCEPTO").getText().toString());
		child.onBackPressed();
		host.run();

		tab(ev, "Medios");
		field(ev, "MAP_FOTOPROV").findViewById(R.id.editimgframe).performClick();
		host.run();
		// The picture picker is a gallery of linked rows, each item showing two texts.
		android.widget.Gallery provinces = findView(last().getWindow().getDecorView(), android.widget.Gallery.class);
		assertEquals(Arrays.asList("Provincia", "Madrid", "Provincia", "Soria"), Host.texts(provinces));
		provinces.performItemClick(provinces.getChildAt(0), 0, 0);
		host.pass(300);
		// Picking item 0 sets both the ID and the shown name, and no dialog stays open.
		assertEquals(1, ((Number) ev._objItem.get("IDPROVINCIA")).intValue());
		assertEquals("Madrid", ev._objItem.get("MAP_PROVINCIA"));
		assertTrue(Host.dialogs().isEmpty());
	}

	/**
	 * In-row editing saves each row as a field loses focus, with no save menu.
	 */
	@Test public void editInRowListsSaveEachRow() throws Exception {
		EditView ev = row(list(0), "1");
		tab(ev, "Filas");
		XoneContentView rows = (XoneContentView) view(ev.getWindow().getDecorView(), "PEDIDOSFILAS");
		View row = view(rows, "1");
		assertTrue(row instanceof XoneContentObjectView);
		EditText concepto = text(row, "CONCEPTO");
		EditText importe = text(row, "IMPORTE");
		// Amounts show with two comma decimals; 150,5 is stored as 150.5.
		assertEquals("100,00", importe.getText().toString());
		edit(concepto, "Mesa roja");
		edit(importe, "150,5");
		host.pass(500);
		assertEquals("Mesa roja|150.5", q("SELECT CONCEPTO||'|'||IMPORTE FROM gen_pedidos WHERE ID=1"));
	}

	/**
	 * Each media field starts an intent or activity; the test writes the file it would produce and
	 * feeds the result back to the form.
	 */
	@Test public void photoVideoSignatureAndFileFieldsStartTheirIntentAndTakeTheResult() throws Exception {
		EditView ev = row(list(0), "1");
		tab(ev, "Medios");
		field(ev, "FOTO").findViewById(R.id.editphotoshut).performClick();	// the camera app
		host.run();
		// host.external records intents sent out of the app; the last one is the camera's.
		Intent camera = host.external.get(host.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The file is written at the output URI the form passed to the camera.
		Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(ev).receiveResult(camera, Activity.RESULT_OK, null);
		host.pass(300);
		// On RESULT_OK the form copies the file into the app's files folder under the same name,
		// stores the name and deletes the camera's copy.
		assertEquals(shot.getName(), ev._objItem.get("FOTO"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(app.getFilesPath(shot.getName())).toPath()));
		assertFalse("the camera's file is dropped", shot.exists());

		field(ev, "VIDEO").findViewById(R.id.editphotoshut).performClick();	// the video recorder
		host.run();
		Intent recorder = host.external.get(host.external.size() - 1);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
		File clip = new File(app.getFilesDir(), "clip.3gp");
		Files.write(clip.toPath(), new byte[] { 4, 5 });
		// The recorder returns the clip as the result's data URI; the form copies it under a name
		// with a vd_ prefix and the clip's extension.
		shadowOf(ev).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
		host.pass(300);
		String video = (String) ev._objItem.get("VIDEO");
		assertTrue(video, video.startsWith("vd_") && video.endsWith(".3gp"));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(app.getFilesPath(video)).toPath()));

		field(ev, "FIRMA").findViewById(R.id.editphotoshut).performClick();	// XoneSign, which saves xone/gesture.jpg
		host.run();
		Activity sign = host.top(com.pelvera.addons.signgesture.XoneSign.class);
		File gesture = new File(Environment.getExternalStorageDirectory(), "xone/gesture.jpg");
		gesture.getParentFile().mkdirs();
		// The signature screen's image sits at that path; when it finishes, the form takes it
		// under an sg_ name and deletes it there.
		Files.write(gesture.toPath(), new byte[] { 6 });
		sign.finish();
		host.pass(300);
		String firma = (String) ev._objItem.get("FIRMA");
		assertTrue(firma, firma.startsWith("sg_"));
		assertFalse(gesture.exists());

		tab(ev, "Otros");
		field(ev, "ADJUNTO").findViewById(R.id.editattviewbutton).performClick();	// XoneFileBrowser
		host.run();
		Activity browser = host.top();
		assertEquals("com.pelvera.android.browser.XoneFileBrowser", browser.getClass().getName());
		// The file browser opens with every extension allowed.
		assertEquals("*.*", browser.getIntent().getStringExtra("extensions"));
		File doc = new File(app.getFilesDir(), "Factura.PDF");
		Files.write(doc.toPath(), new byte[] { 7 });
		browser.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		browser.finish();
		host.pass(300);
		// The chosen file's name is shown in lower case.
		assertEquals("factura.pdf", ((TextView) field(ev, "ADJUNTO").findViewById(R.id.editatttext)).getText().toString());
		menu(ev, R.menu.menu_save);
		// All four file names reach the database on save.
		assertEquals(shot.getName() + "|" + video + "|" + firma + "|factura.pdf", q("SELECT FOTO||'|'||VIDEO||'|'||FIRMA||'|'||ADJUNTO FROM gen_clientes WHERE ID=1"));
	}

	/** A row's field gets and leaves the focus as the list hands it (its focus listener). */
	private void edit(EditText txt, String value) {
		// The listener is called directly because in-row fields commit on focus change; true then
		// false gives focus and takes it away, so the value is written.
		txt.getOnFocusChangeListener().onFocusChange(txt, true);
		txt.setText(value);
		txt.getOnFocusChangeListener().onFocusChange(txt, false);
		host.pass(300);
	}

	/**
	 * A down then an up at the same point and time make a tap, with coordinates in the view's own
	 * pixels.
	 */
	static void touch(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Long presses the row tagged id through the list's handler and returns the texts of the
	 * options dialog that opens.
	 */
	private List<String> longPress(MainListCollection list, String id) {
		ListView lv = (ListView) list.findViewById(R.id.mainlist);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (id.equals(lv.getChildAt(i).getTag()))
				list.onItemLongClick(lv, lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
		host.run();
		List<String> texts = Host.texts(((AlertDialog) last()).getListView());
		return texts;
	}

	/**
	 * The last dialog in the host's list, which the tests take as the one just opened.
	 */
	static android.app.Dialog last() {
		return Host.dialogs().get(Host.dialogs().size() - 1);
	}

	/**
	 * Depth-first: the view itself, then each child in order, returning the first instance of cls
	 * or null.
	 */
	static <T extends View> T findView(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = findView(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}
}
