/*
 * Tests the program's start, step by step. startupactivity explains and requests three
 * permissions, then moves on only when all are granted. The disclaimer enables its button only
 * after the box is ticked, and it stores the acceptance so later starts skip it. A map file that
 * cannot be read ends the start with the general failure message. After the engine starts, the
 * routing depends on ShadowPapagoJNI's registered flag, which is static and is reset after every
 * test. Permissions are granted on the shadow application, and TestDevice supplies the map folder
 * and the preference flags.
 */
package com.ixretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.ixretix.M11General.R;
import com.ixretix.TestDevice;

import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.multibuy.MultiBuyMainpage;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.PPGDisclaimerActivity;
import tw.com.velrenia.nativeui.startupactivity;

/** The program's start: launch gate, disclaimer and the registration routing that stays in force. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The result arrays passed to onRequestPermissionsResult below line up with this order, index
	 * by index.
	 */
	private static final String[] ASKED = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS };

	@After
	public void unregister() {
		// The flag is static, so without this reset a test that registers would change the routing
		// in later tests.
		ShadowPapagoJNI.setRegistered(false);
	}

	@Test
	public void launchGateAsksForLocationAndNotificationsAndWaitsUntilGranted() {
		startupactivity start = Robolectric.buildActivity(startupactivity.class).setup().get();
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(explain.isShowing());
		// Tapping the positive button, then letting delayed posts run, is what sends the request.
		// Robolectric records the request as a started activity with the REQUEST_PERMISSIONS
		// action.
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		assertEquals(3, shadowOf(start).getLastRequestedPermission().requestedPermissions.length);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());

		// A single denial, here coarse location, is enough: no activity starts and the explanation
		// dialog is shown again.
		start.onRequestPermissionsResult(1234, ASKED, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertNull(shadowOf(start).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		shadowOf(app).grantPermissions(ASKED);
		// PERMISSION_GRANTED is 0, so new int[3] reports all three permissions as granted, and the
		// start moves on to the disclaimer.
		start.onRequestPermissionsResult(1234, ASKED, new int[3]);
		assertEquals(PPGDisclaimerActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disclaimerAcceptsOnlyOnceTickedAndIsNotShownAgain() {
		shadowOf(app).grantPermissions(ASKED);
		PPGDisclaimerActivity disclaimer = Robolectric.buildActivity(PPGDisclaimerActivity.class,
				new Intent().putExtra("from", 0)).setup().get();
		Button ok = disclaimer.findViewById(R.id.RegistryBtn);
		// The button stays disabled until the checkbox is ticked.
		assertFalse(ok.isEnabled());
		((CheckBox) disclaimer.findViewById(R.id.checkbox_reg)).setChecked(true);
		assertTrue(ok.isEnabled());
		ok.performClick();
		// The acceptance is stored in the app's default preferences file; mode 0 is MODE_PRIVATE.
		assertTrue(app.getSharedPreferences("com.ixretix.M11General_preferences", 0)
				.getBoolean("bIsDisclaimerAccept_s1dot001dot009", false));
		assertEquals(Papago.class.getName(), shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());

		// With the flag stored and the permissions still granted, a new start skips the disclaimer
		// and goes straight to Papago.
		startupactivity again = Robolectric.buildActivity(startupactivity.class).setup().get();
		assertEquals(Papago.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMapTheEngineCannotReadEndsTheStartWithAMessage() throws Exception {
		// a map file cut short, as an interrupted copy leaves it
		File maps = new File(TestDevice.installMap(app), "Maps");
		// Overwrites roads2.json in the installed Maps folder with a JSON array that has no end.
		Files.write(new File(maps, "roads2.json").toPath(), "{\"roads\": [".getBytes("UTF-8"));
		TestDevice.startEngine(app);
		assertEquals(app.getString(R.string.alert_dialog_generalfail),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private Intent startPapago() throws Exception {
		// startEngine sets the disclaimer flags, builds Papago and lets it settle. The next
		// started activity shows where the routing sent the start.
		return shadowOf(TestDevice.startEngine(app)).getNextStartedActivity();
	}

	@Test
	public void unregisteredStartStopsAtTheRegistrationPage() throws Exception {
		assertEquals(MultiBuyMainpage.class.getName(), startPapago().getComponent().getClassName());
	}

	@Test
	public void registeredStartOpensTheMainMenu() throws Exception {
		// Registering before the start sends it to the main menu. The @After method puts the flag
		// back.
		ShadowPapagoJNI.setRegistered(true);
		assertEquals(MainMenu_S1.class.getName(), startPapago().getComponent().getClassName());
	}
}
