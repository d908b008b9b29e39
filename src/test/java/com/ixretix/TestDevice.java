package com.ixretix;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Environment;

import com.pelnevan.PapagoJNI;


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
		// the frame buffer as a new process makes it when PapagoJNI loads, the screen size known
		PapagoJNI.bmp_buffer = ByteBuffer.allocateDirect((int) (Papago.screenHeight * Papago.screenWidth * 4 * 1.1));
		settle();
		return papago;
	}

	/**
	 * What the guidance screen finds on an installed app: the package's signing certificate (the
	 * screen hands its hash to the engine) and the speech engine's credential file, whose check
	 * ends the process when it is missing.
	 */
	public static void signedWithSpeechCredential(Application app) throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082010a0282010100c3") };
		File credential = new File(app.getFilesDir(), "prilaren/Data_CReaderHL/CReaderCredential.bin");
		credential.getParentFile().mkdirs();
		Files.write(credential.toPath(), new byte[] { 0x43, 0x52, 0x01, 0x00 });
	}
}
