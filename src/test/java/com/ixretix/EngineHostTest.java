/*
 * Drives the engine's host activity under Robolectric and checks what it does through the dialogs,
 * toasts and started activities it leaves behind. Engine upcalls are made by reflection and
 * followed by idling the main looper, so work posted to the UI thread has run before anything is
 * asserted. Static state shared between tests is reset around each one: the POI layer list before,
 * the registered flag after. The helpers next, funcRow, click and tap each turn one step of a flow
 * into the next activity, list row, dialog answer or touch, so a test reads as the path a user or
 * another app takes.
 */
package com.ixretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixretix.M11General.R;
import com.pelnevan.PapagoJNI;

import standin.NavigationDialogs;
import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.DVRList;
import tw.com.velrenia.nativeui.FuncList;
import tw.com.velrenia.nativeui.GeoIntentHandoverActivity;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGMyPOIList;
import tw.com.velrenia.nativeui.multibuy.MultiBuyMainpage;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.nativeui.s1.PPGDisclaimerActivity;
import tw.com.velrenia.nativeui.startupactivity;
import tw.com.velrenia.nativeui.ultima.Ultima_FlipActivity;

/**
 * The jobs of the engine's host activity: the engine's calls into the UI, places handed in by a
 * geo: link or the clipboard; and the screens Android starts though no menu of this edition shows
 * them (the dash-cam videos, the intro pages).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineHostTest {
	/**
	 * Most device state the tests set, such as permissions, preferences and the clipboard, is set
	 * through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A new process: PapagoJNI.init appends the POI layers to this list at every engine start. */
	@Before
	public void newProcess() {
		// The list is static and init appends to it on every engine start, so without this the
		// layers of earlier tests would pile up.
		PapagoJNI.NewLayerResult.clear();
	}

	@After
	public void unregister() {
		// One geo test sets the flag to true; resetting it after every test keeps later tests,
		// such as the first-run trial test that expects the trial page, from starting registered.
		ShadowPapagoJNI.setRegistered(false);
	}

	/** The engine calls a package-private upcall of PapagoJNI, as its native code does. */
	private static void engineCalls(String upcall, ClassParameter<?>... args) {
		ReflectionHelpers.callStaticMethod(PapagoJNI.class, upcall, args);
		// Idling runs whatever the upcall posted to the UI thread, so the next assertion sees the
		// dialog or the started activity.
		ShadowLooper.idleMainLooper();
	}

	private static void click(AlertDialog dialog, int button) {
		// Idling after the click lets the button's listener, and anything it posts, finish before
		// the answer is read.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theEnginesDialogsHandTheAnswersBack() throws Exception {
		Papago papago = TestDevice.startEngine(app);
		// With 2 as the last argument the dialog has both buttons, and the message code is shown
		// as the app's string for it rather than as the raw code.
		engineCalls("SysDialog", ClassParameter.from(String.class, ""), ClassParameter.from(String.class, "NATIVE001"),
				ClassParameter.from(int.class, 2));
		AlertDialog system = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_nativemsg001), shadowOf(system).getMessage().toString());
		click(system, AlertDialog.BUTTON_POSITIVE);
		assertEquals("OK", NavigationDialogs.lastAnswer());
		// a second message of the engine, with OK only this time
		engineCalls("SysDialog", ClassParameter.from(String.class, ""), ClassParameter.from(String.class, "Route saved."),
				ClassParameter.from(int.class, 1));
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Route saved.", shadowOf(second).getMessage().toString());
		// With 1 the negative button is hidden rather than absent, so getButton still returns it
		// and its visibility can be checked.
		assertEquals(View.GONE, second.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(second, AlertDialog.BUTTON_POSITIVE);
		engineCalls("SysDialog", ClassParameter.from(String.class, ""), ClassParameter.from(String.class, "Continue the last route?"),
				ClassParameter.from(int.class, 2));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Cancel", NavigationDialogs.lastAnswer());

		// the engine asks for a text, then for a number; its job check opens the dialog
		engineCalls("ShowInput", ClassParameter.from(String.class, "My place"), ClassParameter.from(int.class, 15));
		// The upcall alone opens nothing; the dialog appears only when the host's job check runs,
		// so without this call getLatestAlertDialog would still return the previous dialog.
		papago.checkJob();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		EditText typed = input.findViewById(R.id.username_edit);
		assertEquals("My place", typed.getText().toString());
		typed.setText("Grandma's house");
		click(input, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Grandma's house", NavigationDialogs.lastAnswer());
		engineCalls("EditNumber", ClassParameter.from(String.class, "120"), ClassParameter.from(int.class, 3));
		papago.checkJob();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		// A cancelled number input hands back the marker "**1**", not the preset "120" or an empty
		// string.
		assertEquals("the input was cancelled", "**1**", NavigationDialogs.lastAnswer());
	}

	@Test
	public void theEngineOpensScreensTurnsTheScreenCallsAndTexts() throws Exception {
		Papago papago = TestDevice.startEngine(app);
		// Empties the queue of activities the engine start already launched, so each following
		// read returns the screen opened by the call just before it.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		engineCalls("OpenPPGMyPoiResult");
		assertEquals(PPGMyPOIList.class.getName(), shadowOf(papago).getNextStartedActivity().getComponent().getClassName());
		// This entry point is public and called directly, and the started menu is already recorded
		// without idling the looper.
		PapagoJNI.OpenNaviveMainMenu();
		assertEquals(MainMenu_S1.class.getName(), shadowOf(papago).getNextStartedActivity().getComponent().getClassName());
		// 1 maps to portrait and 0 to landscape; checking both proves the second call changes the
		// orientation back.
		engineCalls("SetScreenOrientation", ClassParameter.from(int.class, 1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, papago.getRequestedOrientation());
		engineCalls("SetScreenOrientation", ClassParameter.from(int.class, 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, papago.getRequestedOrientation());
		// The number goes into the tel: URI unchanged, and the call is placed with ACTION_CALL
		// rather than opening the dialer.
		engineCalls("MakeCall", ClassParameter.from(String.class, "0223456789"));
		Intent call = shadowOf(papago).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0223456789", call.getDataString());
		engineCalls("SendSMS", ClassParameter.from(String.class, "0912345678"), ClassParameter.from(String.class, "Arriving at 3"));
		// The toast names the recipient after "To:" and puts the text on the next line.
		assertEquals("SendSMS To:0912345678\nArriving at 3", ShadowToast.getTextOfLatestToast());
	}

	/** The activity the last one started, built as Android would build it. */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		// The activity is built from the very intent that was started, so its extras and data
		// reach it as they would on a device.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The text of a FuncList row, and its tap. */
	private static View funcRow(FuncList list, int position) {
		ListView rows = list.getListView();
		// getView builds a fresh row for the position; its title view is both the text checked and
		// the view whose click runs the row's action.
		return rows.getAdapter().getView(position, null, rows).findViewById(R.id.title);
	}

	@Test
	public void aGeoLinkFromAnotherAppOpensThePlaceOnTheMap() throws Exception {
		// Registered, with permissions, the map and both first-run flags accepted, the link passes
		// through startup straight to the host and main menu, with no disclaimer or trial page
		// between.
		ShadowPapagoJNI.setRegistered(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		TestDevice.installMap(app);
		app.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit()
				.putBoolean("bIsDisclaimerAccept_s1dot001dot009", true).putBoolean("bIntroduction_s1dot001dot009", true).commit();
		// The flag is static and shared by all tests, so each geo test sets it itself.
		Papago.naviForeground = false;
		Uri link = Uri.parse("geo:25.033970,121.564720?q=25.033970,121.564720(Taipei+101)");

		GeoIntentHandoverActivity handover = Robolectric.buildActivity(GeoIntentHandoverActivity.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		// The handover only forwards the link: it has finished by the end of setup, and
		// startupactivity passes the same URI on to the host as its data.
		assertTrue(handover.isFinishing());
		startupactivity start = next(handover, startupactivity.class);
		Intent toHost = shadowOf(start).getNextStartedActivity();
		assertEquals(Papago.class.getName(), toHost.getComponent().getClassName());
		assertEquals(link, toHost.getData());
		Papago papago = Robolectric.buildActivity(Papago.class, toHost).setup().get();
		TestDevice.settle();
		MainMenu_S1 menu = next(papago, MainMenu_S1.class);
		FuncList places = next(menu, FuncList.class);
		// One row holds the coordinates of the link's q value, written with six decimals and no
		// space.
		assertEquals(1, places.getListView().getAdapter().getCount());
		assertEquals("25.033970,121.564720", ((TextView) funcRow(places, 0)).getText().toString());
		funcRow(places, 0).performClick();
		Intent map = shadowOf(places).getNextStartedActivity();
		assertEquals(MapView_S1.class.getName(), map.getComponent().getClassName());
		javaSGisObjects at = (javaSGisObjects) map.getSerializableExtra("gisobj");
		// The map position is in millionths of a degree, with X the longitude and Y the latitude:
		// 121.564720 becomes 121564720 and 25.033970 becomes 25033970.
		assertEquals(121564720, at.pntPnt_X);
		assertEquals(25033970, at.pntPnt_Y);
	}

	@Test
	public void aGeoLinkOpenedInTheTrialOnTheFirstRunOpensThePlaceAfterTheDisclaimerAndTry() throws Exception {
		// Not registered and with no first-run flags, the same link first meets the disclaimer and
		// then the trial page, yet the place list still appears at the end, so the link survives
		// both screens.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.POST_NOTIFICATIONS);
		TestDevice.installMap(app);
		Papago.naviForeground = false;
		Uri link = Uri.parse("geo:25.033970,121.564720?q=25.033970,121.564720(Taipei+101)");
		GeoIntentHandoverActivity handover = Robolectric.buildActivity(GeoIntentHandoverActivity.class,
				new Intent(Intent.ACTION_VIEW, link)).setup().get();
		PPGDisclaimerActivity disclaimer = next(next(handover, startupactivity.class), PPGDisclaimerActivity.class);
		((CheckBox) disclaimer.findViewById(R.id.checkbox_reg)).setChecked(true);
		disclaimer.findViewById(R.id.RegistryBtn).performClick();
		Papago papago = next(disclaimer, Papago.class);
		TestDevice.settle();
		MultiBuyMainpage trial = next(papago, MultiBuyMainpage.class);
		trial.BTN_Click_MBMP_TRY(null);
		FuncList places = next(next(trial, MainMenu_S1.class), FuncList.class);
		assertEquals("25.033970,121.564720", ((TextView) funcRow(places, 0)).getText().toString());
	}

	@Test
	public void clipboardTextWithPlacesListsThemAndEachOpensItsSearch() throws Exception {
		Papago papago = TestDevice.startEngine(app);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip holds two places: coordinates with a space after the comma, and a geo link
		// whose q is a percent-encoded address.
		clipboard.setPrimaryClip(ClipData.newPlainText("", "Meet at : 25.047760, 121.517080\n"
				+ "then geo:0,0?q=%E8%87%BA%E5%8C%97%E5%B8%82%E4%BF%A1%E7%BE%A9%E5%8D%80%E4%BB%81%E6%84%9B%E8%B7%AF%E5%9B%9B%E6%AE%B5505%E8%99%9F"));
		// Confirming this dialog is what makes the host read the clipboard.
		papago.showDialog(Papago.DIALOG_START_WEBPAGE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		FuncList places = next(papago, FuncList.class);
		assertEquals(2, places.getListView().getAdapter().getCount());
		// The coordinate row loses the space, and the address row shows the percent-decoded text.
		assertEquals("25.047760,121.517080", ((TextView) funcRow(places, 0)).getText().toString());
		assertEquals("臺北市信義區仁愛路四段505號", ((TextView) funcRow(places, 1)).getText().toString());
		funcRow(places, 1).performClick();
		Intent roads = shadowOf(places).getNextStartedActivity();
		assertEquals(PPGFindResultList.class.getName(), roads.getComponent().getClassName());
		// An address row opens a keyword road search, while a coordinate row opens the map
		// directly.
		assertEquals(PPGFindResultList.EFX5ResultType.FX5Result_kwroad, roads.getSerializableExtra("nFindType"));
		funcRow(places, 0).performClick();
		assertEquals(MapView_S1.class.getName(), shadowOf(places).getNextStartedActivity().getComponent().getClassName());

		// two letters are no place: the main menu opens instead
		clipboard.setPrimaryClip(ClipData.newPlainText("", "ab"));
		papago.showDialog(Papago.DIALOG_START_WEBPAGE);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainMenu_S1.class.getName(), shadowOf(papago).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dashCamVideosAreListedPlayedAndDeleted() throws Exception {
		TestDevice.startEngine(app);
		// The videos live in a DVR folder under the navigation folder; the .txt file is there to
		// show that only the two .3gp files are listed.
		File videos = new File(Papago.naviFolderPath, "DVR");
		videos.mkdirs();
		File morning = new File(videos, "2024_05_01_08_00_00.3gp");
		File evening = new File(videos, "2024_05_02_18_30_00.3gp");
		assertTrue(morning.createNewFile() && evening.createNewFile() && new File(videos, "notes.txt").createNewFile());

		org.robolectric.android.controller.ActivityController<DVRList> opened = Robolectric.buildActivity(DVRList.class).setup();
		DVRList list = opened.get();
		// Opening the list first shows a dialog about the 3gp format.
		assertEquals(app.getString(R.string.ids_java_setting_3gpformat),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.title);
		assertEquals("2024_05_01_08_00_00.3gp", first.getText().toString());
		first.performClick();
		// Playing hands the file to another app through ACTION_VIEW with type video/3gpp and a
		// file URI.
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/3gpp", play.getType());
		assertEquals(Uri.fromFile(morning), play.getData());

		shadowOf(list).clickMenuItem(101);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Deleting does not end within the click, so the test polls until the list finishes: at
		// most 100 rounds of a 10 ms sleep and a looper idle, about one second.
		for (int i = 0; i < 100 && !list.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(list.isFinishing());
		assertFalse(morning.exists() || evening.exists());
		// a closed list is no longer among the program's open screens
		opened.pause().stop().destroy();
		// Destroying the list removes it from the host's static list of open screens.
		assertFalse(Papago.activities.contains(list));

		// with no videos left the list says so and closes
		DVRList empty = Robolectric.buildActivity(DVRList.class).setup().get();
		// With the folder emptied, the list shows a toast and finishes during setup.
		assertEquals(app.getString(R.string.ids_native_findresult_alert_nodvr), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());
	}

	private static void tap(Activity activity, float x) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap at height 200.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 200, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 200, 0);
		activity.dispatchTouchEvent(down);
		activity.dispatchTouchEvent(up);
		// Idling the looper for 50 ms of clock time lets delayed work from the tap, such as a page
		// flip, run before the page is read.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	@Test
	public void introPagesFlipBackAndForthAndTheLastEndsThem() throws Exception {
		TestDevice.startEngine(app);
		int width = app.getResources().getDisplayMetrics().widthPixels;
		Ultima_FlipActivity intro = Robolectric.buildActivity(Ultima_FlipActivity.class).setup().get();
		ViewFlipper pages = intro.findViewById(R.id.viewflipper);
		assertEquals(5, pages.getChildCount());
		// The pages start at index 1, not 0.
		assertEquals(1, pages.getDisplayedChild());
		// A tap 20 pixels from the right edge moves forward and one 20 pixels from the left edge
		// moves back: 1 to 3, back to 2, then on to 4, the last page.
		tap(intro, width - 20);
		tap(intro, width - 20);
		assertEquals(3, pages.getDisplayedChild());
		tap(intro, 20);
		assertEquals(2, pages.getDisplayedChild());
		tap(intro, width - 20);
		tap(intro, width - 20);
		assertEquals(4, pages.getDisplayedChild());
		assertFalse(intro.isFinishing());
		// A forward tap on the last page ends the intro instead of wrapping round to the first.
		tap(intro, width - 20);
		assertTrue(intro.isFinishing());
	}
}
