package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (not in the test suite): the manifest's launcher against the server at lbs.server,
 * what shows saved as target/start.png. mvn -q test -Dtest=StartApp -Dlbs.server=127.0.0.1:8080
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(c.getPackageName());
		ResolveInfo launcher = c.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(c, launcher.activityInfo.name);
		Activity a = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();
		// 3 s on the app's clock, about 1 s of real time for the server to answer
		for (int i = 0; i < 60; i++) {
			idleFor(50);
			Thread.sleep(20);
		}
		View root = a.getWindow().getDecorView();
		settle(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: " + launcher.activityInfo.name + " -> target/start.png");
	}

	/** Robolectric draws no frames, so a running animation would show its first one: end them all. */
	private static void settle(View v) {
		v.clearAnimation();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			settle(((ViewGroup) v).getChildAt(i));
		}
	}
}
