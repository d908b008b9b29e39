/*
 * Drives the settings screen opened from the main menu and checks each choice against the engine
 * options from PapagoJNI.Jni_GetPPGOption or the app's default preferences file. It then follows
 * the screens reached from it: GPS status, the disclaimer and About. start() enables the GPS
 * provider, clears the POI layer list, starts the engine and drains the queue of started
 * activities. clear() undoes the registration and the GPS fix after each test. tap and choose find
 * a preference's row by identity in the list adapter, click it, and idle the main looper so that
 * its handlers run before assertions.
 */
package tw.com.velrenia.nativeui.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;

import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.PPGAbout;
import tw.com.velrenia.nativeui.PPGGPSStatusView;
import tw.com.velrenia.nativeui.multibuy.MultiBuyRegisterPage2;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;

/** The settings screen, the GPS status, the disclaimer and About, on the engine's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// a new process: PapagoJNI.init appends the POI layers to this list at every start
		PapagoJNI.NewLayerResult.clear();
		TestDevice.startEngine(app);
		// Pops every activity start queued so far, so getNextStartedActivity in a test sees only
		// starts made after setup.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	/** The registration and the GPS fix are the process's: the next test starts without them. */
	@After
	public void clear() {
		ShadowPapagoJNI.setRegistered(false);
		PapagoJNI.location = null;
		// Resets the GPS status to 0 alongside the location, so the next test starts from the same
		// GPS state.
		PapagoJNI.UpdateGPSStatus(0);
	}

	/** The settings as the main menu's settings button opens them. */
	private PPGSetting_S1 openSettings() {
		MainMenu_S1 menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		// The settings button's handler is called directly; the intent it starts is then used to
		// build the settings activity, since Robolectric does not launch it.
		menu.onMainMenuSettingClick(null);
		return Robolectric.buildActivity(PPGSetting_S1.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/** Taps the preference's row, as the list shows it. */
	private static void tap(PPGSetting_S1 settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, 0);
				// Idling the main looper lets the click's handlers, and any dialog they show,
				// finish before the caller asserts.
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no row " + key);
	}

	/** Taps a list preference's row, then the entry that reads so in its dialog. */
	private static void choose(PPGSetting_S1 settings, String key, String entry) {
		tap(settings, key);
		// Takes the latest dialog as the list preference's dialog that tap has just opened; the
		// cast fails if that dialog is not an AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = dialog.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (entry.equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(entries).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no entry " + entry + " in " + key);
	}

	private static String summary(PPGSetting_S1 settings, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void eachSettingWritesWhatTheCodeReadsBackAndHandsTheEngineItsOptions() {
		PPGSetting_S1 settings = openSettings();
		assertEquals("汽車", summary(settings, "setting_route_trans"));
		assertEquals("2024Q2v1.000", summary(settings, "setting_version_map"));

		choose(settings, "setting_route_trans", "機車");
		// This vehicle choice shows in the engine options as nTransportation 4 and nRoutePrefer 0.
		javaSOption engine = PapagoJNI.Jni_GetPPGOption();
		assertEquals(4, engine.nTransportation);
		assertEquals(0, engine.nRoutePrefer);
		assertEquals("機車", summary(settings, "setting_route_trans"));
		choose(settings, "setting_route_option", "最短路徑");
		assertEquals(1, PapagoJNI.Jni_GetPPGOption().nRoutePrefer);
		tap(settings, "setting_north_2d");
		assertEquals(1, PapagoJNI.Jni_GetPPGOption().nMap2North);
		choose(settings, "setting_voice_tts_speed", "快");
		// The voice-speed entry is stored as iTTSSPEED 80 in the default preferences file; the
		// reset further down brings it back to 65.
		assertEquals(80, app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iTTSSPEED", 0));
		choose(settings, "setting_inputmethod", "系統輸入法");
		assertEquals(1, app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iInputMethod", 0));
		choose(settings, "setting_daynight", "夜間");
		// The chosen day/night entry reaches the engine as nSwitchProfileStyleBySun 2.
		assertEquals(2, PapagoJNI.Jni_GetPPGOption().nSwitchProfileStyleBySun);
		// the navigation map's community overlays: on until the user switches one off
		assertTrue(app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("setting_ultima_show_PAUSER", false));
		tap(settings, "setting_ultima_show_PAEVENT");
		// Passing true as the default makes the false result come from the stored value, showing
		// that the tap switched the overlay off.
		assertFalse(app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("setting_ultima_show_PAEVENT", true));
		choose(settings, "setting_screen_option", "直向");
		// The orientation choice applies at once to the settings activity itself.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
		assertEquals("直向", summary(settings, "setting_screen_option"));

		// the engine draws the map in the night colour now (1C2B39 as 16-bit pixels)
		javaSGisObjects here = new javaSGisObjects();
		here.pntPnt_X = 121517080;
		here.pntPnt_Y = 25047760;
		// The map view opens on the point passed as the gisobj extra.
		MapView_S1 map = Robolectric.buildActivity(MapView_S1.class, new Intent().putExtra("gisobj", here)).setup().get();
		View mapView = ((ViewGroup) map.findViewById(R.id.fl_mapview)).getChildAt(0);
		// The map view is drawn into an ARGB_8888 bitmap under native graphics, and its centre
		// pixel must carry the night colour.
		Bitmap frame = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(frame));
		assertEquals(Color.rgb(0x19, 0x29, 0x3A), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));

		// the vehicle changed, so leaving restarts navigation with the new options
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(settings).getNextStartedActivity();
		assertEquals(NaviScene_S1.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("bChangeToNavi", false));
		assertTrue(settings.isFinishing());

		// opened again, the settings read the engine's options back; the reset restores the defaults
		PPGSetting_S1 again = openSettings();
		assertEquals("機車", summary(again, "setting_route_trans"));
		assertEquals("最短路徑", summary(again, "setting_route_option"));
		assertEquals("快", summary(again, "setting_voice_tts_speed"));
		tap(again, "setting_reset_option");
		// Confirms the reset dialog; the looper must idle before the reset shows in the engine
		// options, the summaries and iTTSSPEED.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, PapagoJNI.Jni_GetPPGOption().nTransportation);
		assertEquals(0, PapagoJNI.Jni_GetPPGOption().nMap2North);
		assertEquals("汽車", summary(again, "setting_route_trans"));
		assertEquals(65, app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iTTSSPEED", 0));

		// avoiding tolls takes effect at once: navigation restarts and the settings close
		tap(again, "setting_avoid_toll");
		// Tapping avoid-toll sets nAutoAvoidTroll to 1 in the engine options.
		assertEquals(1, PapagoJNI.Jni_GetPPGOption().nAutoAvoidTroll);
		assertEquals(NaviScene_S1.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void theDashCamRowsStoreWhatGuidanceReadsAndOpenTheirScreens() {
		PPGSetting_S1 settings = openSettings();
		// Switching the dash cam on stores iDVROnOff 1 and shows a dialog whose message is checked
		// next.
		tap(settings, "setting_dvronoff");
		assertEquals(1, app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iDVROnOff", 0));
		assertEquals(app.getString(R.string.ids_java_setting_dcrwillslow), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		choose(settings, "setting_dvrrecsize", "高畫質");
		assertEquals(1, app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iDVRRecSize", 0));
		choose(settings, "setting_dvrbitrate", "高位元率");
		assertEquals("高位元率", summary(settings, "setting_dvrbitrate"));
		tap(settings, "setting_dvrlist");
		assertEquals(tw.com.velrenia.nativeui.DVRList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tap(settings, "setting_ultima_function_intro");
		// The function-intro row starts a screen with the extra fromWho set to 3.
		assertEquals(3, shadowOf(settings).getNextStartedActivity().getIntExtra("fromWho", 0));
	}

	@Test
	public void theVehicleAndDayOrNightOutlastARestart() {
		PPGSetting_S1 settings = openSettings();
		choose(settings, "setting_route_trans", "機車");
		choose(settings, "setting_daynight", "夜間");
		// the next start of the program loads the engine anew
		Robolectric.buildActivity(Papago.class).setup();
		// settle lets the new start finish before the settings are opened again.
		TestDevice.settle();
		PPGSetting_S1 again = openSettings();
		assertEquals("機車", summary(again, "setting_route_trans"));
		assertEquals("夜間", summary(again, "setting_daynight"));
	}

	@Test
	public void gpsStatusShowsTheFixAndTheSatellites() {
		PPGSetting_S1 settings = openSettings();
		tap(settings, "setting_gps_status");
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(PPGGPSStatusView.class.getName(), opened.getComponent().getClassName());
		PPGGPSStatusView status = Robolectric.buildActivity(PPGGPSStatusView.class, opened).setup().get();
		// Advances the main looper 200 ms so that delayed updates posted by the status screen run;
		// with no fix yet, the longitude text is empty.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.ids_native_gps_status_off), text(status, R.id.gpsstatus_txt_gpsstatus));
		assertEquals("", text(status, R.id.gpsstatus_txt_corr_x));

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Two GPS satellites are added; the eighth argument is usedInFix, so PRN 7 counts toward
		// the fix and PRN 12 does not.
		shadowOf(locations).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 38f, 61f, 120f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 22f, 15f, 300f, true, true, false, false, 0f, false, 0f)
				.build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.5647);
		fix.setLatitude(25.0339);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// 600 ms more lets the location and satellite callbacks reach the status screen before its
		// texts are read.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(app.getString(R.string.ids_native_gps_status_on_GPS), text(status, R.id.gpsstatus_txt_gpsstatus));
		assertEquals("121.5647", text(status, R.id.gpsstatus_txt_corr_x));
		assertEquals("25.0339", text(status, R.id.gpsstatus_txt_corr_y));
		// the satellites the signal view draws
		assertTrue(status.findViewById(R.id.GPSView) instanceof tw.com.velrenia.nativeui.GPSView);
		// PapagoJNI.satelliteInfoList holds both satellites, PRN 7 first.
		assertEquals(2, PapagoJNI.satelliteInfoList.size());
		assertEquals(7, PapagoJNI.satelliteInfoList.get(0).getPrn());
		assertTrue(PapagoJNI.satelliteInfoList.get(0).usedInFix());
	}

	@Test
	public void theDisclaimerOpensToReadOnly() {
		PPGSetting_S1 settings = openSettings();
		tap(settings, "setting_version_disclaimer");
		Intent opened = shadowOf(settings).getNextStartedActivity();
		// The disclaimer is opened with from set to 183, and with that value its registry button
		// and checkbox stay invisible.
		assertEquals(183, opened.getIntExtra("from", 0));
		PPGDisclaimerActivity disclaimer = Robolectric.buildActivity(PPGDisclaimerActivity.class, opened).setup().get();
		assertEquals(app.getString(R.string.ids_native_string_disclaimer_msg), text(disclaimer, R.id.about_txt));
		assertEquals(View.INVISIBLE, disclaimer.findViewById(R.id.RegistryBtn).getVisibility());
		assertEquals(View.INVISIBLE, disclaimer.findViewById(R.id.checkbox_reg).getVisibility());
		disclaimer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(disclaimer.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionsTheTrialDaysAndTheRegistration() {
		PPGSetting_S1 settings = openSettings();
		tap(settings, "setting_version_aobut");
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(PPGAbout.class.getName(), opened.getComponent().getClassName());
		PPGAbout about = Robolectric.buildActivity(PPGAbout.class, opened).setup().get();
		assertTrue(text(about, R.id.about_txt).contains("2024Q2v1.000"));
		// The about text starts with the app version and also contains the map version.
		assertTrue(text(about, R.id.about_txt).startsWith(PapagoJNI.getAppVersion()));
		// not registered: the engine's trial days and the registration button
		assertEquals("Trial days remaining: 30", text(about, R.id.reg_txt));
		assertEquals(View.VISIBLE, about.findViewById(R.id.RegistryBtn).getVisibility());
		about.findViewById(R.id.RegistryBtn).performClick();
		assertEquals(MultiBuyRegisterPage2.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

		// the trial over
		PapagoJNI.SetReginfo((int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) - 30);
		PPGAbout over = Robolectric.buildActivity(PPGAbout.class).setup().get();
		assertEquals(app.getString(R.string.alert_dialog_OverDueContext), text(over, R.id.reg_txt));

		// Once registered, About shows the thanks text and the registry button is not visible;
		// clear() undoes the registration after the test.
		ShadowPapagoJNI.setRegistered(true);
		PPGAbout registered = Robolectric.buildActivity(PPGAbout.class).setup().get();
		assertEquals(app.getString(R.string.ids_native_msg_thanksforregistry), text(registered, R.id.reg_txt));
		assertFalse(registered.findViewById(R.id.RegistryBtn).getVisibility() == View.VISIBLE);
	}
}
