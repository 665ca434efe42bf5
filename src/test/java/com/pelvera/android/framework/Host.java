package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import xone.runtime.core.XoneApplication;

/**
 * The host's part under Robolectric, as Android plays it on a device: starts the activities the
 * program asks for (explicit intents of this package), runs the main looper while background work
 * goes on, hands each finished activity's result back to the one that started it for a result, and
 * resumes that one. Intents for other apps are kept in {@link #external}, not run.
 */
public class Host {
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity parent;
		Intent intent;
		int requestCode;
	}

	public final List<Screen> stack = new ArrayList<Screen>();
	public final List<Intent> external = new ArrayList<Intent>();

	/** Copies an app folder into the place xoneApp.setAppName gives it: &lt;data dir&gt;/app_&lt;name&gt;/. */
	public static File installApp(File folder, String appName) throws Exception {
		Path target = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_" + appName).toPath();
		Path source = folder.toPath();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target.toFile();
	}

	/**
	 * Loads an installed app as loadapp's steps after the licence check load it (appwizard.xml,
	 * mappings.xml, the database, made from bd/gestiond.sql when the folder has one), for the tests
	 * that begin behind that check.
	 */
	public static xoneApp load(String appName) throws Exception {
		xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
		app.initAllApp();
		app.setAppName(appName);
		app.loadAppFinish = true;
		loadapp steps = Robolectric.buildActivity(loadapp.class).create().get();
		app.setMainEntry(steps);
		XoneApplication appData = app.appData();
		appData.setDatemask("ymd");
		steps.new loadAppAsyncTask(null).LoadAppwizardFromXml("appwizard.xml");
		try (InputStream in = app.LoadFile("mappings.xml")) {
			appData.LoadConfigFile(app.getExecutionPath(), in, false);
		}
		appData.setObjectPrefix("gen");
		File db = new File(app.getFormatPathFile("bd/gestiond.db"));
		File script = new File(app.getFormatPathFile("bd/gestiond.sql"));
		if (script.exists()) {
			SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
			for (String s : new String(Files.readAllBytes(script.toPath()), StandardCharsets.ISO_8859_1).split(";\\s*\\n"))
				if (s.trim().length() > 0)
					sql.execSQL(s);
			sql.close();
		}
		appData.Initialize("sqlite:" + db.getAbsolutePath());
		app.setAppisLoad(true);
		steps.finish();
		return app;
	}

	/**
	 * Installs and loads the test app src/test/resources/apps/&lt;name&gt; (behind the licence
	 * check), starts it from the launcher and logs on as its user "ana".
	 */
	public static Host loggedOn(String appName) throws Exception {
		installApp(new File("src/test/resources/apps/" + appName), appName);
		load(appName);
		Host host = new Host();
		host.start(launcher(appName));
		host.logOn("ana", "secreto");
		return host;
	}

	/** The launcher intent of mainEntry for an app. */
	public static Intent launcher(String appName) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(RuntimeEnvironment.getApplication(), mainEntry.class.getName());
		intent.putExtra("appname", appName);
		return intent;
	}

	public Activity start(Intent intent) {
		open(intent, null, -1);
		run();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (!cls.isInstance(a))
			throw new AssertionError("the screen shown is " + (a == null ? "none" : a.getClass().getSimpleName()) + ", not " + cls.getSimpleName());
		return (T) a;
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Activity parent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			throw new AssertionError("no activity for " + intent, e);
		}
		if (!stack.isEmpty()) {
			Screen below = stack.get(stack.size() - 1);
			below.controller.pause().stop();
		}
		Screen s = new Screen();
		s.parent = parent;
		s.intent = intent;
		s.requestCode = requestCode;
		s.controller = Robolectric.buildActivity(cls, intent);
		stack.add(s);
		s.controller.setup();
	}

	/** Lets ms of the program's time pass (messages posted with a delay fall due), then runs. */
	public void pass(long ms) {
		run();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
		run();
	}

	/**
	 * Runs the main looper until the program is idle: no message due, no activity waiting to be
	 * started or finished, and nothing new for a while from background threads.
	 */
	public void run() {
		long quietSince = System.currentTimeMillis();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			List<org.robolectric.shadows.ShadowActivity.IntentForResult> started = new ArrayList<>();
			org.robolectric.shadows.ShadowActivity.IntentForResult ifr;
			while (top() != null && (ifr = shadowOf(top()).getNextStartedActivityForResult()) != null)
				started.add(0, ifr);
			for (org.robolectric.shadows.ShadowActivity.IntentForResult i : started) {
				busy = true;
				if (i.intent.getComponent() == null || !i.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
					external.add(i.intent);
				else
					open(i.intent, top(), i.requestCode);
			}
			for (int k = stack.size() - 1; k >= 0; k--) {
				Screen s = stack.get(k);
				if (s.controller.get().isFinishing()) {
					close(s);
					busy = true;
				}
			}
			if (busy)
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince > 300)
				return;
			else
				sleep(10);
		}
	}

	private void close(Screen s) {
		boolean wasTop = stack.indexOf(s) == stack.size() - 1;
		stack.remove(s);
		Activity a = s.controller.get();
		s.controller.pause().stop().destroy();
		if (s.parent != null && s.requestCode >= 0 && stack.contains(screenOf(s.parent)))
			shadowOf(s.parent).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		if (wasTop && !stack.isEmpty())
			stack.get(stack.size() - 1).controller.restart().resume();
	}

	private Screen screenOf(Activity a) {
		for (Screen s : stack)
			if (s.controller.get() == a)
				return s;
		return null;
	}

	/** Types a user and password into the login dialog shown last and accepts it. */
	public void logOn(String user, String password) {
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username_edit)).setText(user);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the item with that caption in mainEntry's menu, then lets what it opens load. */
	public void menu(String caption) {
		GridView grid = (GridView) top(mainEntry.class).findViewById(R.id.verticlalistview);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (texts(grid.getChildAt(i)).contains(caption))
				grid.performItemClick(grid.getChildAt(i), i, i);
		pass(500);
	}

	/** Presses the button of the dialog shown last (DialogInterface.BUTTON_POSITIVE…), then runs. */
	public void press(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(which).performClick();
		run();
	}

	/** The dialogs shown now, oldest first. */
	public static List<Dialog> dialogs() {
		List<Dialog> list = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				list.add(d);
		return list;
	}

	/** The texts a user sees in a view tree, in drawing order. */
	public static List<String> texts(View v) {
		List<String> list = new ArrayList<String>();
		collect(v, list);
		return list;
	}

	private static void collect(View v, List<String> list) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			list.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), list);
	}

	/** The texts of the top screen and of the dialogs over it. */
	public List<String> visibleTexts() {
		List<String> list = new ArrayList<String>();
		if (top() != null)
			list.addAll(texts(top().getWindow().getDecorView()));
		for (Dialog d : dialogs())
			list.addAll(texts(d.getWindow().getDecorView()));
		return list;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
