package com.ixretix.start;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import com.goyourlife.syncpoi.GoLifePoiProvider;
import com.ixretix.TestDevice;

import services.ServiceHost;

/**
 * The program's start under Robolectric, as Android would run it (README: start command).
 * Starts the replacements of the web services (stubs/services) and of the POI sync app's provider.
 * Grants the runtime permissions as a user tapping Allow would, launches the launcher activity (or
 * the activity named by -Dstart.activity, with -Dstart.extras=key=value,...), then follows each
 * activity the app starts, printing each screen's class, title and visible texts and saving a PNG
 * under target/screens/. It stops at the first screen that waits for the user; -Dstart.clicks
 * names the views (by id, or by the text they show) that the user taps there, in order (a disabled one is not tapped). While a
 * thread that the program started works (a download, an unzip), real time passes, and the screen is
 * shown again whenever what it shows changes, toasts included. The app's preferences are kept in
 * target/start-state between runs, as a device keeps them. The device's storage is mounted and
 * holds the installed map folder, unless -Dstart.nomap=true.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File state = new File("target/start-state/shared_prefs");
	private final File screens = new File("target/screens");
	private int shot = 0;
	private int toasts = 0;
	/** The threads that were running before the program started. */
	private Set<Thread> before;

	@Test
	public void start() throws Exception {
		ServiceHost.start();
		Robolectric.setupContentProvider(GoLifePoiProvider.class, "com.goyourlife.syncpoi.GoLifePoiProvider");
		before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		restoreState();
		grantPermissions();
		if (!Boolean.getBoolean("start.nomap"))
			TestDevice.installMap(app);
		else
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screens.mkdirs();
		String name = System.getProperty("start.activity", "");
		Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, name);
		for (String extra : System.getProperty("start.extras", "").split(",")) {
			if (extra.contains("="))
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		}
		List<String> clicks = new ArrayList<String>();
		for (String click : System.getProperty("start.clicks", "").split(","))
			if (!click.isEmpty())
				clicks.add(click);
		follow(intent, clicks);
		saveState();
	}

	private void follow(Intent intent, List<String> clicks) throws Exception {
		Activity current = null;
		while (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			current = controller.get();
			settle(current);
			show(current);
			intent = shadowOf(current).getNextStartedActivity();
			while (intent == null && !clicks.isEmpty()) {
				String id = clicks.remove(0);
				View view = findView(current, id);
				System.out.println("  tap " + id + (view == null ? " (not on screen)" : view.isEnabled() ? "" : " (disabled)"));
				if (view != null && view.isEnabled())
					view.performClick();
				settle(current);
				show(current);
				intent = shadowOf(current).getNextStartedActivity();
			}
		}
		System.out.println("waits for the user: " + (current == null ? "-" : current.getClass().getName()));
	}

	/** The view with that id, or else the one that shows that text: in the dialog, else the screen. */
	private View findView(Activity activity, String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View[] roots = dialog != null && dialog.isShowing()
				? new View[] { dialog.getWindow().getDecorView(), activity.getWindow().getDecorView() }
				: new View[] { activity.getWindow().getDecorView() };
		for (View root : roots) {
			View view = id != 0 ? root.findViewById(id) : null;
			if (view == null)
				view = withText(root, name);
			if (view != null)
				return view;
		}
		return null;
	}

	private static View withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Lets the main looper run what is due, including short delays the screens post; while a
	 * thread that the program started works, real time passes and each change of the screen shows.
	 */
	private void settle(Activity activity) throws Exception {
		List<String> shown = texts(activity);
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			for (long end = System.currentTimeMillis() + 120000; working() && System.currentTimeMillis() < end;) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				if (!texts(activity).equals(shown)) {
					show(activity);
					shown = texts(activity);
				}
			}
		}
	}

	/** Whether a thread that the program started (not a daemon) is running, not waiting or sleeping. */
	private boolean working() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && !thread.isDaemon() && thread.getState() == Thread.State.RUNNABLE)
				return true;
		return false;
	}

	/** The visible texts of the screen and its dialog, and of a toast shown since the last show. */
	private List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts.add("[dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		if (ShadowToast.shownToastCount() > toasts)
			texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
		return texts;
	}

	private void show(Activity activity) throws Exception {
		System.out.println("screen: " + activity.getClass().getName() + "  title: " + activity.getTitle());
		for (String text : texts(activity))
			System.out.println("  " + text);
		toasts = ShadowToast.shownToastCount();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		activity.getWindow().getDecorView().draw(new Canvas(bmp));
		if (root != activity.getWindow().getDecorView())
			root.draw(new Canvas(bmp));
		File png = new File(screens, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + png.getPath());
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private void grantPermissions() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null)
			shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	private File prefsDir() {
		return new File(app.getDataDir(), "shared_prefs");
	}

	private void restoreState() throws Exception {
		File[] files = state.listFiles();
		if (files == null)
			return;
		prefsDir().mkdirs();
		for (File f : files)
			Files.copy(f.toPath(), new File(prefsDir(), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private void saveState() throws Exception {
		File[] files = prefsDir().listFiles();
		state.mkdirs();
		if (files != null)
			for (File f : files)
				Files.copy(f.toPath(), new File(state, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
