package com.ixretix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.os.Environment;


/** The device the program runs on under Robolectric: its storage and the installed map folder. */
public class TestDevice {
	/** Mounts the storage and puts the map folder there as the map installer leaves it. */
	public static File installMap(Application app) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File product = new File(app.getExternalFilesDir(null), "NaviFolder/M11General");
		new File(product, "Organic").mkdirs();
		new File(product, "Maps").mkdirs();
		for (File data : new File("stubs/standin/map").listFiles())
			Files.copy(data.toPath(), new File(product, "Maps/" + data.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return product;
	}

	/** Lets the main looper run what is due, including the short delays the screens post. */
	public static void settle() {
		for (int i = 0; i < 10; i++)
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** Starts the engine host with the disclaimer accepted, as every later start does. */
	public static Papago startEngine(Application app) throws Exception {
		// the process-wide flag that lets the registration routing run once per process
		Papago.naviForeground = false;
		installMap(app);
		app.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit()
				.putBoolean("bIsDisclaimerAccept_s1dot001dot009", true)
				.putBoolean("bIntroduction_s1dot001dot009", true).commit();
		Papago papago = Robolectric.buildActivity(Papago.class).setup().get();
		settle();
		return papago;
	}
}
