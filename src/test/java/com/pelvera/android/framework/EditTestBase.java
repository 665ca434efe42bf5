package com.pelvera.android.framework;

import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;


import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The edit form's app (src/test/resources/apps/edit) behind the licence check, in a Spanish
 * locale (comma decimals), with the storage card in: the user logs on and the menu shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public abstract class EditTestBase {
	protected Host host;
	protected xoneApp app;

	@Before public void logOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = Host.loggedOn("edit");
		app = mainEntry._app;
	}

	/** The list of menu item n (0 Clientes, 1 Consulta), loaded. */
	protected MainListCollection list(int n) {
		GridView grid = (GridView) host.top(mainEntry.class).findViewById(R.id.verticlalistview);
		grid.performItemClick(grid.getChildAt(n), n, 0);
		host.pass(300);
		return host.top(MainListCollection.class);
	}

	/** Taps the row whose tag is id in a list or contents list. */
	protected static void tapRow(AdapterView<?> lv, String id) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (id.equals(lv.getChildAt(i).getTag())) {
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
				return;
			}
		throw new AssertionError("no row " + id);
	}

	/** The form of the row with this ID, from the list (Clientes). */
	protected EditView row(MainListCollection list, String id) {
		tapRow((ListView) list.findViewById(R.id.mainlist), id);
		host.pass(300);
		return host.top(EditView.class);
	}

	protected static View view(View root, Object tag) {
		View v = root.findViewWithTag(tag);
		assertNotNull("no view " + tag, v);
		return v;
	}

	/** The field prop of the form's shown group (its item layout). */
	protected static View field(EditView ev, String prop) {
		return view(ev.getWindow().getDecorView(), "##ITEM##" + prop);
	}

	protected static EditText text(View root, String prop) {
		return (EditText) view(root, prop);
	}

	/** Shows a group by tapping its tab. */
	protected void tab(EditView ev, String title) {
		ViewGroup tabs = (ViewGroup) ev.findViewById(R.id.tabsheader);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (title.contentEquals(((EditTabHeaderItem) tabs.getChildAt(i)).getText())) {
				tabs.getChildAt(i).performClick();
				host.pass(500);
				return;
			}
		throw new AssertionError("no tab " + title);
	}

	/** Types into a text field as a user does: focus on it (the field left is written), then the text. */
	protected void type(EditText txt, String value) {
		txt.requestFocus();
		host.pass(300);
		txt.setText(value);
	}

	/** Picks an item of the form's options menu (Save or Save-and-quit). */
	protected void menu(EditView ev, int id) {
		RoboMenu menu = new RoboMenu(ev);
		ev.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu item " + id, item);
		ev.onOptionsItemSelected(item);
		host.pass(300);
	}

	/** The first column of the first row of a query on the app's database. */
	protected String q(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFormatPathFile("bd/gestiond.db"), null, 0);
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}
}
