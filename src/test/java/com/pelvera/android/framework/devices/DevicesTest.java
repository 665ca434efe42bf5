/*
 * Tests the device rules of the "devices" app by opening an object's edit form from a menu list
 * and clicking its tagged buttons. Each test builds the service the form talks to (barcode reader,
 * print server or GPS service) and registers its binder or start with the app's Robolectric
 * shadows. The test then plays the system and the user by returning activity results, setting
 * Bluetooth state and running the looper. Every test starts from the logon in logon() and ends
 * with quit(), which closes the app only while it still holds data.
 */
package com.pelvera.android.framework.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.ListView;

import com.obsara.android.baracodamanager.IObsaraReaderService;
import com.obsara.android.baracodamanager.ObsaraReaderService;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.Host;
import com.pelvera.android.framework.MainListCollection;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneMessageBox;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.maps.XoneGPSService;
import com.pelvera.maps.XoneMapView;
import com.pelvera.print.server.XonePrintServerService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device jobs of the "devices" app, from its edit forms: the barcode reader of a collection
 * with obsara-connect, and a form's buttons whose rules print, sign, start and stop the GPS, and
 * the map button. The other apps and devices are the stand-ins of stubs/; the test plays the
 * system's and the user's part around them (Bluetooth, the reader app's picker, started services).
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * Taken from mainEntry's static _app after the logon, so it is the instance the screens use.
	 * The shadows are attached to it.
	 */
	xoneApp app;
	Host host;

	@Before public void logon() throws Exception {
		host = Host.loggedOn("devices");
		app = mainEntry._app;
	}

	@After public void quit() {
		// The guard skips closeApplication when appData() is already null.
		if (app.appData() != null)
			app.closeApplication(false);
	}

	/** Taps the menu item, then the first row of its list: the edit form of that object. */
	EditView edit(String caption) {
		host.menu(caption);
		ListView lv = (ListView) host.top(MainListCollection.class).findViewById(R.id.mainlist);
		// Clicks the first child that is a MainListCollItem and skips any other row views. If none
		// is found, nothing is clicked and top(EditView.class) is still asked for.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i) instanceof MainListCollItem) {
				lv.performItemClick(lv.getChildAt(i), i, 0);
				break;
			}
		// Runs the queued click so the edit form is started before top() looks for it.
		host.run();
		return host.top(EditView.class);
	}

	void click(EditView form, String button) {
		// The button is found by its tag in the decor view, and the tag is the name the test
		// passes ("IMPRIMIR", "FIRMAR", "GPSON"). run() then lets the rule finish.
		form.getWindow().getDecorView().findViewWithTag(button).performClick();
		host.run();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times with 100 ms sleeps, about 5 seconds, then asserts once more, so a
		// condition that never holds fails the test. It is used where the GPS listeners may not
		// change at once.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test public void aScanFillsTheBarcodeFieldOfTheOpenForm() throws Exception {
		// The binder of a service built here is registered for the exact bind intent, so the
		// form's bindService reaches this instance.
		ObsaraReaderService reader = Robolectric.buildService(ObsaraReaderService.class).create().get();
		Intent bind = new Intent(IObsaraReaderService.class.getName()).setPackage("com.obsara.android.baracodamanager");
		IBinder binder = reader.onBind(bind);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.obsara.android.baracodamanager", ObsaraReaderService.class.getName()), binder);
		// The AIDL view of the same binder, used to read the connection state and auto-connect
		// flag the form leaves.
		IObsaraReaderService service = IObsaraReaderService.Stub.asInterface(binder);

		EditView form = edit("Lecturas");
		// The first intent sent outside the app must be the Bluetooth enable request.
		assertEquals("Bluetooth is off: the form asks for it (result 2)", BluetoothAdapter.ACTION_REQUEST_ENABLE, host.external.get(0).getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Bluetooth is switched on in the shadow first, so the form sees it enabled when RESULT_OK
		// arrives.
		shadowOf(form).receiveResult(host.external.get(0), Activity.RESULT_OK, null);
		host.run();
		assertEquals("bound, no reader chosen: the reader app's picker, once (result 1)", 2, host.external.size());
		assertEquals("com.obsara.android.baracodamanager.SelectDeviceActivity", host.external.get(1).getAction());
		// The address is set before the picker's result is returned, so the form's connect finds a
		// chosen reader.
		reader.setAddress("00:11:22:33:44:55");
		shadowOf(form).receiveResult(host.external.get(1), Activity.RESULT_OK, null);
		host.run();
		assertEquals(ObsaraReaderService.STATE_CONNECTED, service.getConnectionState());

		reader.scan(1, "8412345678905");
		// The scan is delivered to the form within the 300 ms that pass() advances.
		host.pass(300);
		assertEquals("8412345678905", form._objItem.get("CODIGO"));
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("8412345678905"));

		form.finish();
		host.run();
		// Closing the form must undo all its device steps: state 0, auto-connect off and Bluetooth
		// disabled again.
		assertEquals("closing the form lets the reader go", 0, service.getConnectionState());
		assertFalse(service.getAutoConnect());
		assertFalse("Bluetooth back off, as it was", BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test public void aRulePrintsThroughThePrintService() throws Exception {
		XonePrintServerService printer = Robolectric.buildService(XonePrintServerService.class).create().get();
		Intent bind = new Intent().setClassName("com.pelvera.print.server", XonePrintServerService.class.getName());
		// Same binding pattern as the reader, keyed by the explicit component. getPrinted()
		// records the commands in order.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), printer.onBind(bind));

		click(edit("Albaranes"), "IMPRIMIR");
		// The list is compared as a whole, so order and count of the print commands matter.
		assertEquals(Arrays.asList("StartPrint", "PrintLine Albaran A-17", "PrintBarcode CODE128 8412345678905", "PrintImage logo.png 200x80 center 0", "EndPrint"),
				printer.getPrinted());
	}

	@Test public void signDataObjectAsksThePinAndSigns() throws Exception {
		EditView form = edit("Albaranes");
		click(form, "FIRMAR");
		// FIRMAR opens a XoneMessageBox asking for the PIN. The test types it and presses the
		// positive button.
		XoneMessageBox box = host.top(XoneMessageBox.class);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("PIN", "Escriba el PIN")));
		((EditText) box.findViewById(R.id.mbtxtinput)).setText("4321");
		box.findViewById(R.id.mbpositive).performClick();
		host.run();

		// Verifies the FIRMA field as a Base64 SHA256withRSA signature over the UTF-8 bytes of the
		// '|'-joined values, with the X.509 public key from the app's files.
		byte[] pub = Files.readAllBytes(new File(app.getFilesDir(), "signer/signer.pub").toPath());
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub)));
		sig.update("A-17|8412345678905".getBytes(StandardCharsets.UTF_8));
		assertTrue(sig.verify(Base64.getDecoder().decode(String.valueOf(form._objItem.get("FIRMA")))));
	}

	@Test public void startAndStopGpsReachTheGpsService() throws Exception {
		EditView form = edit("Albaranes");
		click(form, "GPSON");
		// The rule starts the GPS service. The test builds the service itself from that intent and
		// calls startCommand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(XoneGPSService.class.getName(), started.getComponent().getClassName());
		ServiceController<XoneGPSService> gps = Robolectric.buildService(XoneGPSService.class, started).create().startCommand(0, 1);
		// The service is listed as running for the app. The finally block clears that list and
		// destroys the service so neither outlasts the test.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = started.getComponent();
		ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		am.setServices(Arrays.asList(running));
		try {
			final ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
			assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
			click(form, "GPSOFF");
			// GPSOFF must remove the single GPS listener, and a second GPSON must add exactly one
			// back.
			waitFor(() -> lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
			click(form, "GPSON");
			waitFor(() -> lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
			// The form's GPS field reads "true" after GPSON.
			assertEquals("true", String.valueOf(form._objItem.get("GPS")));
		} finally {
			am.setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
			gps.destroy();
		}
	}

	@Test public void theMapButtonShowsItsPlacesOnTheMapView() throws Exception {
		// MAPA must open XoneMapView, and both places are checked among its visible texts.
		click(edit("Albaranes"), "MAPA");
		host.top(XoneMapView.class);
		assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("40.4, -3.7", "41.3, 2.1")));
	}
}
