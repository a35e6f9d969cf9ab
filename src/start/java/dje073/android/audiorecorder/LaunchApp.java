/*
 * Runs as one Robolectric test with no assertions; it only prints and writes a file. It creates
 * the service before any screen exists and registers that service's binder, so a screen that binds
 * later reaches that same instance. It then resolves the launcher activity, drives it through its
 * lifecycle, drains the main looper and reads the screen.
 */
package dje073.android.audiorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import dje073.android.audioservice.AudioServiceLocal;

/**
 * The app's start on this machine, where Robolectric is the Android host. As Android does, it
 * creates the service that the screens bind, opens the manifest's launcher activity, prints what
 * that screen lists and saves a screenshot of it as target/launcher.png.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AudioServiceLocal service = Robolectric.buildService(AudioServiceLocal.class).create().get();
		// Without this registration, a bindService call from a screen would not receive this
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioServiceLocal.class), service.onBind(null));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// get(0) takes the first activity in the manifest that matches, and it throws if none
		// matches.
		ActivityInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
		// Naming the class makes the intent explicit, the same intent the activity then reads from
		// getIntent.
		launcher.setClassName(app, info.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
		// Work posted during setup, such as service connection callbacks, runs here, before the
		// screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Launched " + info.name);
		// The cast assumes that the launched screen has an lvFiles ListView with an adapter
		// already set by the end of setup.
		ListAdapter files = ((ListView) activity.findViewById(R.id.lvFiles)).getAdapter();
		System.out.println("It lists " + files.getCount() + " audio file(s):");
		for (int i = 0; i < files.getCount(); i++) {
			System.out.println("  " + files.getItem(i));
		}

		View root = activity.getWindow().getDecorView();
		// createBitmap throws if the layout left the decor view with a zero width or height.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File("target/launcher.png");
		// The path is relative to the working directory, and opening the stream fails if target/
		// does not exist.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
