/*
 * Drives the demo app from the launcher under Robolectric, reading each screen through Host. One
 * test shows that, with only the app installed, the start stops at loadapp's error about
 * license.ini and closes. The other also calls Host.load first, then goes through a wrong and a
 * right logon, the menu and a collection list.
 */
package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start from the launcher, as a user starts the program: mainEntry, loadapp, the licence,
 * then (behind the licence check) the logon, the menu and a collection list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Both tests install this folder under the name "demo" before building a Host and starting its
	 * launcher intent.
	 */
	static final File DEMO = new File("src/test/resources/apps/demo");

	@Test public void startEndsAtTheLicenceErrorWithoutAValidLicence() throws Exception {
		Host.installApp(DEMO, "demo");
		Host host = new Host();
		host.start(Host.launcher("demo"));

		host.top(loadapp.class);
		// The message is the current list of texts, so a failure shows what was on screen. The
		// expected text ends in a newline and must match exactly.
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("Error cargando license.ini\n"));
		host.press(DialogInterface.BUTTON_POSITIVE);
		// top() returns null here because no screen is left after the error's positive button.
		assertNull("loadapp's error closes the program", host.top());
	}

	@Test public void logsOnShowsTheMenuAndOpensAList() throws Exception {
		Host.installApp(DEMO, "demo");
		// Kept so the test can read the logged-on user from appData() after each logon attempt.
		xoneApp app = Host.load("demo");
		Host host = new Host();
		host.start(Host.launcher("demo"));

		// The logon is the first open dialog. Its two fields are filled by id before its positive
		// button is pressed.
		AlertDialog login = (AlertDialog) Host.dialogs().get(0);
		((EditText) login.findViewById(R.id.username_edit)).setText("ana");
		((EditText) login.findViewById(R.id.password_edit)).setText("mala");
		host.press(DialogInterface.BUTTON_POSITIVE);
		assertNull("a wrong password logs nobody on", app.appData().getUser());
		host.press(DialogInterface.BUTTON_POSITIVE);	// the error, then the logon again

		host.logOn("ana", "secreto");
		// The user record is read by its LOGIN key. It was null after the wrong password.
		assertEquals("ana", app.appData().getUser().get("LOGIN"));

		host.top(mainEntry.class);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(java.util.Arrays.asList("Principal", "Clientes")));
		host.menu("Clientes");

		MainListCollection list = host.top(MainListCollection.class);
		assertEquals("Clientes", list.getIntent().getStringExtra("collname"));
	}
}
