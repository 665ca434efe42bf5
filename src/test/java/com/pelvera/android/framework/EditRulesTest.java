/*
 * Drives the edit form of the edit app through a list opened from the main menu, checking the
 * rules it rests on rather than whole user tasks. Values go into the form's data object through
 * FrameworkUtils.setDataObjectValue and are read back in the field's type. Whether a form is
 * editable is read from its options menu and a field's enabled state under the lock and mask
 * extras. Result codes are read from the form's shadow after it finishes or receives a child's
 * result. Forms are opened from the list so their results go back to it as in the app.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import com.pelvera.android.utils.Utils;
import com.pelvera.ui.format.FrameworkUtils;

import xone.runtime.core.XoneDataObject;

/** The rules the edit form rests on: type conversions, masks, result codes. */
public class EditRulesTest extends EditTestBase {

	/** The form the list opens for the extras given (the list's request 503). */
	private EditView open(MainListCollection list, Object... extras) {
		// Every form here edits the Clientes collection; the other extras follow as name and value
		// pairs.
		Intent intent = new Intent(list, EditView.class).putExtra("collname", "Clientes");
		// Names sit at even indexes with their values next. Boolean and Integer values keep their
		// type so the form can read them with getBooleanExtra and getIntExtra; anything else is
		// cast to String.
		for (int i = 0; i < extras.length; i += 2)
			if (extras[i + 1] instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			else if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		// Started from the list with the edit request code, so the form's result returns to the
		// list.
		list.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
		// Lets the host run queued work for 300 ms so the form is created and loaded before it is
		// taken from the top.
		host.pass(300);
		return host.top(EditView.class);
	}

	/**
	 * A form counts as editable only when it builds its options menu and its NOMBRE field is
	 * enabled.
	 */
	private static boolean editable(EditView ev) {
		return ev.onCreateOptionsMenu(new RoboMenu(ev)) && text(ev.getWindow().getDecorView(), "NOMBRE").isEnabled();
	}

	/**
	 * Each value goes in as typed text and is checked in the type the field gives it: whole
	 * number, decimal, boolean as 0 or 1, or date.
	 */
	@Test public void valuesTypedAreConvertedByTheFieldsType() throws Exception {
		EditView ev = row(list(0), "1");
		XoneDataObject o = ev._objItem;
		// The setter returns false when the value equals the stored one.
		assertFalse("an unchanged value is not written", FrameworkUtils.setDataObjectValue(ev, o, "NOMBRE", "Luisa"));
		// In the Spanish locale the point groups thousands and the comma is decimal, so 1.234,7
		// reads as 1234.7.
		FrameworkUtils.setDataObjectValue(ev, o, "EDAD", "1.234,7");
		assertEquals("N keeps the whole part", 1234, o.get("EDAD"));
		FrameworkUtils.setDataObjectValue(ev, o, "PRECIO", "1.234,5");
		assertEquals(1234.5, ((Number) o.get("PRECIO")).doubleValue(), 0);
		// Formatting back with N2 restores the grouping and two decimals.
		assertEquals("1.234,50", FrameworkUtils.formatTextViewValue(o, "N2", "PRECIO").value);
		FrameworkUtils.setDataObjectValue(ev, o, "PRECIO", "3.5");
		assertEquals("a lone point is the decimal point", 3.5, ((Number) o.get("PRECIO")).doubleValue(), 0);
		// Empty text stores zero.
		FrameworkUtils.setDataObjectValue(ev, o, "PRECIO", "");
		assertEquals(0, ((Number) o.get("PRECIO")).intValue());
		FrameworkUtils.setDataObjectValue(ev, o, "ACTIVO", "false");
		assertEquals(0, ((Number) o.get("ACTIVO")).intValue());
		FrameworkUtils.setDataObjectValue(ev, o, "ACTIVO", "TRUE");
		assertEquals(1, ((Number) o.get("ACTIVO")).intValue());
		// A date arrives as a one-item string array in day/month/year form.
		FrameworkUtils.setDataObjectValue(ev, o, "ALTA", new String[] { "24/12/21" });
		Calendar alta = (Calendar) o.get("ALTA");
		// Calendar months count from zero, so the middle number is one less than the month typed.
		assertEquals("2021-11-24", alta.get(Calendar.YEAR) + "-" + alta.get(Calendar.MONTH) + "-" + alta.get(Calendar.DAY_OF_MONTH));
		assertTrue("contents are never written", FrameworkUtils.setDataObjectValue(ev, o, "PEDIDOS", "x"));
	}

	/**
	 * The CP mask filters typing; then each way of opening a read-only form is tried: the locked
	 * extra, an edit mask on an existing row, and the mask's add bit for a new one.
	 */
	@Test public void inputMaskAndViewOnlyMasks() throws Exception {
		MainListCollection list = list(0);
		EditView ev = row(list, "1");
		// Letters are dropped and digits past the fifth are cut.
		type(text(ev.getWindow().getDecorView(), "CP"), "28a01x93");
		assertEquals("NNNNN keeps five digits", "28019", text(ev.getWindow().getDecorView(), "CP").getText().toString());
		assertTrue(editable(ev));
		ev.onBackPressed();
		// The typed change makes back ask to save; the neutral button leaves without saving, so
		// the list is on top again.
		host.press(DialogInterface.BUTTON_NEUTRAL);	// ¿Guardar los cambios? No

		assertFalse("locked", editable(open(list, "ID", "1", "locked", true)));
		// Each read-only form is closed and the queue run, so the next open starts from the list.
		host.top().onBackPressed();
		host.run();
		assertFalse("contents without write access", editable(open(list, "ID", "1", "maskedit", 2)));
		host.top().onBackPressed();
		host.run();
		// For a new object, mask 2 lacks the add bit and mask 1 has it.
		assertFalse("new without the add bit", editable(open(list, "newobject", true, "mask", 2)));
		host.top().onBackPressed();
		host.run();
		assertTrue(editable(open(list, "newobject", true, "mask", 1)));
	}

	/**
	 * Checks the codes the form hands back: error for a missing row, no action when left
	 * unchanged, dirty after a child saves, and exit passed on upward.
	 */
	@Test public void resultCodes() throws Exception {
		MainListCollection list = list(0);
		// No row has ID 99, so loading fails and an error dialog shows.
		EditView ev = open(list, "ID", "99");
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains(ev.getString(R.string.errorloading)));
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("no object: closed after the error", Utils.ACTIVITY_RESULT_CODE_ERROR, shadowOf(ev).getResultCode());

		ev = open(list, "ID", "1");
		ev.onBackPressed();	// the load action changed VECES: ¿Guardar los cambios? No
		host.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("nothing done", Utils.ACTIVITY_RESULT_CODE_NOACTION, shadowOf(ev).getResultCode());

		ev = open(list, "ID", "1");
		// A child's dirty result marks this form dirty too without closing it.
		ev.onActivityResult(Utils.ACTIVITY_EDIT_ITEM, Utils.ACTIVITY_RESULT_CODE_DIRTY, null);
		assertEquals("a child saved", Utils.ACTIVITY_RESULT_CODE_DIRTY, shadowOf(ev).getResultCode());
		assertFalse(ev.isFinishing());
		// With logon extras in the data, the form copies them into its own result so they travel
		// up, and the app's user switches to the new login.
		ev.onActivityResult(Utils.ACTIVITY_EDIT_ITEM, Utils.ACTIVITY_RESULT_CODE_DIRTY, new Intent().putExtra("##LOGIN_USERCOLL##", "Users").putExtra("##LOGIN_NEWUSER##", "eva").putExtra("##LOGIN_NEWPASS##", "otra"));
		host.run();
		assertEquals("a new logon goes on up", "eva", shadowOf(ev).getResultIntent().getStringExtra("##LOGIN_NEWUSER##"));
		assertEquals("eva", app.appData().getUser().get("LOGIN"));

		ev = open(list(0), "ID", "1");
		// An exit result from a child finishes this form with the same code and leaves no activity
		// on top.
		ev.onActivityResult(Utils.ACTIVITY_EDIT_ITEM, Utils.ACTIVITY_RESULT_CODE_EXITAPP, null);
		host.run();
		assertEquals("the app exit goes on up", Utils.ACTIVITY_RESULT_CODE_EXITAPP, shadowOf(ev).getResultCode());
		assertNull(host.top());
	}
}
