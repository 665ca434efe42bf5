package com.pelvera.android.framework;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start (not part of the test run): puts the app folder named by -Dapp (its name is
 * -Dappname, else the folder's name) into the app's place, starts mainEntry from the launcher
 * intent and runs the main looper; then, for each screen shown, writes a PNG of it under
 * target/screens and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test public void start() throws Exception {
		File folder = new File(System.getProperty("app", "src/test/resources/apps/demo"));
		String name = System.getProperty("appname", folder.getName());
		Host.installApp(folder, name);
		Host host = new Host();
		host.start(Host.launcher(name));

		int n = 0;
		for (Host.Screen s : host.stack)
			show(++n, s.controller.get().getClass().getSimpleName(), s.controller.get().getWindow().getDecorView());
		for (Dialog d : Host.dialogs())
			show(++n, "dialog", d.getWindow().getDecorView());
	}

	private static void show(int n, String name, View v) throws Exception {
		File png = new File("target/screens", n + "-" + name + ".png");
		png.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(name + " (" + png + "): " + Host.texts(v));
	}
}
