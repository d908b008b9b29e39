/*
 * Robolectric tests that feed the phone's devices through their shadows and check what reaches the
 * engine, as read back through Device and PapagoJNI's static fields, and what the screens show.
 * The setup registers the device and enables both location providers before the engine starts, so
 * its GPS listener is attached to both from the start. Each test then pushes input: location
 * fixes, GNSS status, battery broadcasts, NMEA bytes on a Bluetooth socket, recognizer results,
 * close-system-dialogs broadcasts or engineering-mode choices. It idles the main looper so the
 * posted work runs before the assertions. The teardown clears the static state these tests change.
 */
package tw.com.velrenia.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.DummyService;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;

import standin.Device;
import standin.ShadowPapagoJNI;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGGPSStatusView;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;
import tw.com.velrenia.voicecommand.VoiceCommand_MainPage;

/**
 * The phone's devices as the program uses them: live GPS and its satellites, the battery, a
 * Bluetooth GPS receiver, voice command search, background mode and the engineering mode. The
 * devices are Robolectric's shadows, which the tests feed as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	/**
	 * Name of the preferences file the Bluetooth GPS test writes its receiver settings to and the
	 * engineering-mode test reads the logging flag from.
	 */
	private static final String M11 = "com.ixretix.M11General_preferences";
	private final Application app = RuntimeEnvironment.getApplication();
	private LocationManager lm;
	private Papago papago;

	@Before
	public void startTheEngine() throws Exception {
		// Registration and enabled providers are set before the engine starts; the first test
		// relies on the listener already being attached to both providers.
		ShadowPapagoJNI.setRegistered(true);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		papago = TestDevice.startEngine(app);
		// what the start itself opened is done with
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	/**
	 * Every field reset here is static, so a value left behind by one test could carry over into
	 * the next test run in the same class loader.
	 */
	@After
	public void putTheDevicesBack() {
		ShadowPapagoJNI.setRegistered(false);
		EngineeringModeDialog.setGpsPlayback(false);
		PapagoJNI.gpsRecorder.recording = false;
		// The receiver is disconnected before its reference is dropped, so a connection opened by
		// the Bluetooth test does not stay open.
		if (PapagoJNI.BluetoothGPS != null)
			PapagoJNI.BluetoothGPS.disconnect();
		PapagoJNI.BluetoothGPS = null;
		PapagoJNI.isShowsatellitesAtNaviScene = false;
		PapagoJNI.location = null;
		Papago.inBackground = false;
	}

	// ------------------------------------------------------------------ the phone's side

	/** A fix as the phone's GPS (or network) location provider reports it. */
	private Location fix(String provider, double lon, double lat, float speedMs) {
		// Every fix has bearing 90 and accuracy 5; speed is in metres per second, so 10 becomes 36
		// km/h on the engine side (10 × 3.6). The current time keeps the fix from looking stale.
		Location fix = new Location(provider);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setSpeed(speedMs);
		fix.setBearing(90);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private void gps(double lon, double lat, float speedMs) {
		shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, lon, lat, speedMs));
		// simulateLocation hands the fix to the registered listeners; idling the main looper runs
		// whatever they posted, so callers see the result without further idling.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** On the road, out of reach of Wi-Fi and with mobile data off. */
	private void noDataConnection() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are marked disconnected, though still available, so no data
		// connection can stand in for GPS.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private NaviScene_S1 guidance() throws Exception {
		// The credential is put in place before the guidance screen is built; the
		// background-navigation test keeps the same order around setup().
		TestDevice.signedWithSpeechCredential(app);
		return Robolectric.buildActivity(NaviScene_S1.class).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Whether the program's GPS listener is registered with a provider. */
	private boolean listening(String provider) {
		// True only if the engine's own listener object, PapagoJNI.gpsListener, is among those
		// registered for the provider.
		return shadowOf(lm).getLocationUpdateListeners(provider).contains(PapagoJNI.gpsListener);
	}

	/** Whether the engine's next step is due (the program posts one step at a time). */
	private static boolean engineStepDue() {
		// The private static handler and runnable are read by name through reflection, so renaming
		// either field breaks this check. A step counts as due while that runnable is queued on
		// that handler.
		Handler loop = ReflectionHelpers.getStaticField(PapagoJNI.class, "MainProcehandler");
		Runnable step = ReflectionHelpers.getStaticField(PapagoJNI.class, "Mainproc");
		return loop.hasCallbacks(step);
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock by the given time and runs what falls due, so delayed
		// posts fire without real waiting.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	// ------------------------------------------------------------------ live GPS

	@Test
	public void liveGpsFixesGoToTheEngineAndTheStatusScreen() {
		assertTrue(listening(LocationManager.GPS_PROVIDER));
		assertTrue(listening(LocationManager.NETWORK_PROVIDER));
		PPGGPSStatusView status = Robolectric.buildActivity(PPGGPSStatusView.class).setup().get();
		noDataConnection();

		// Coordinates reach the engine in millionths of a degree: 121.515 becomes 121515000. Speed
		// 10 m/s gives 36 km/h.
		gps(121.515, 25.046, 10);
		// The status screen is updated by delayed work, so 600 ms of looper time pass before its
		// text is read.
		idleFor(600);
		assertEquals(Device.GPS_FIX, Device.gps().state);
		assertEquals(121515000, Device.gps().longitude);
		assertEquals(25046000, Device.gps().latitude);
		assertEquals(36, Device.gps().speedKm);
		assertEquals(90, Device.gps().angle);
		assertEquals("121.515", text(status, R.id.gpsstatus_txt_corr_x));
		assertEquals("25.046", text(status, R.id.gpsstatus_txt_corr_y));
		assertEquals(app.getString(R.string.ids_native_gps_status_on_GPS), text(status, R.id.gpsstatus_txt_gpsstatus));

		// the car drives on
		gps(121.5645, 25.0339, 15);
		// 15 m/s × 3.6 = 54 km/h, and 121.5645 becomes 121564500.
		idleFor(600);
		assertEquals(121564500, Device.gps().longitude);
		assertEquals(54, Device.gps().speedKm);
		assertEquals("121.5645", text(status, R.id.gpsstatus_txt_corr_x));

		// the user switches the GPS off: with no data connection either, the engine has no fix
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Disabling the provider is reported through the main looper, and the delayed status
		// update needs further looper time before the engine's state changes to no fix.
		shadowOf(Looper.getMainLooper()).idle();
		idleFor(600);
		assertEquals(Device.GPS_NO_FIX, Device.gps().state);
		assertEquals(app.getString(R.string.ids_native_gps_status_off), text(status, R.id.gpsstatus_txt_gpsstatus));
	}

	private static GnssStatus satellites(int[] svids, float[] cn0, boolean[] used) {
		// One GPS-constellation satellite per index. Elevation is 30 + i, azimuth is 45 × i,
		// ephemeris and almanac are set, and the used-in-fix flag comes from the array. There is
		// no carrier frequency or baseband CN0.
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 0; i < svids.length; i++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, svids[i], cn0[i], 30f + i, 45f * i, true, true, used[i],
					false, 0f, false, 0f);
		return b.build();
	}

	@Test
	public void satellitesAreListedAndASilentFixFallsBackToNoFix() {
		noDataConnection();
		PPGGPSStatusView status = Robolectric.buildActivity(PPGGPSStatusView.class).setup().get();
		assertNotNull(status.findViewById(R.id.GPSView));
		gps(121.515, 25.046, 10);

		// Three satellites, the last weak and unused. The engine's list keeps their order, so
		// index 1 is PRN 17 with SNR 33.5.
		shadowOf(lm).simulateGnssStatus(satellites(new int[] { 3, 17, 22 }, new float[] { 41f, 33.5f, 12f },
				new boolean[] { true, true, false }));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, PapagoJNI.satelliteInfoList.size());
		assertEquals(17, PapagoJNI.satelliteInfoList.get(1).getPrn());
		assertEquals(33.5f, PapagoJNI.satelliteInfoList.get(1).getSnr(), 0.01f);
		assertFalse(PapagoJNI.satelliteInfoList.get(2).usedInFix());
		idleFor(600);
		assertEquals(app.getString(R.string.ids_native_gps_status_on_GPS), text(status, R.id.gpsstatus_txt_gpsstatus));

		// the satellites stay in view but no further fix comes (a tunnel): after the simulated end
		// time the engine is told there is no fix, and the status screen says so
		shadowOf(lm).simulateGnssStatus(satellites(new int[] { 3, 17 }, new float[] { 20f, 18f },
				new boolean[] { false, false }));
		shadowOf(Looper.getMainLooper()).idle();
		// The list is replaced rather than appended: two satellites now, not five. The fix state
		// holds until the end time passes.
		assertEquals(2, PapagoJNI.satelliteInfoList.size());
		assertEquals(Device.GPS_FIX, Device.gps().state);
		// The clock is advanced 500 ms past the configured end time with no new fix, so the
		// timeout has surely fired.
		idleFor(PapagoJNI.al_gps_simulate_Endtime + 500);
		assertEquals(Device.GPS_NO_FIX, Device.gps().state);
		assertEquals(app.getString(R.string.ids_native_gps_status_off), text(status, R.id.gpsstatus_txt_gpsstatus));

		// out of the tunnel, the next fix is taken again
		gps(121.52, 25.05, 12);
		assertEquals(Device.GPS_FIX, Device.gps().state);
	}

	// ------------------------------------------------------------------ battery

	private void battery(int level, int plugged) {
		// Sticky broadcast with scale 100, so the level is a percentage; health is always good.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryLevelGoesToTheEngine() {
		// Only four points are pinned down: 15% gives 0, 35% gives 1, 80% gives 2, and 80% on AC
		// power gives 3, so being plugged in wins over the level.
		battery(15, 0);
		assertEquals(0, Device.battery());
		battery(35, 0);
		assertEquals(1, Device.battery());
		battery(80, 0);
		assertEquals(2, Device.battery());
		battery(80, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals(3, Device.battery());
	}

	// ------------------------------------------------------------------ Bluetooth GPS

	/** An NMEA sentence with its checksum, as a receiver sends it. */
	private static String nmea(String body) {
		// XOR of every character of the body, printed as two upper-case hex digits between '*' and
		// the end. For a body of "A" the result is "$A*41".
		int sum = 0;
		for (char c : body.toCharArray())
			sum ^= c;
		return String.format("$%s*%02X", body, sum);
	}

	/** Lines as the receiver sends them over its serial line. */
	private static void receiverSends(String... lines) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append("\r\n");
		// Each line ends in CRLF, as on a serial line, and the bytes go into the input feeder of
		// the static socket the receiver reads from.
		shadowOf(BluetoothGpsReceiver.socket).getInputStreamFeeder().write(sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void bluetoothGpsFeedsTheEngineUntilItFallsSilent() throws Exception {
		// Receiver switched on with a stored address, and the adapter enabled, so starting
		// guidance makes the receiver connect.
		app.getSharedPreferences(M11, 0).edit().putInt("bBlueGPSOnOff", 1)
				.putString("strBlueGPSAddress", "00:1B:DC:0F:4E:21").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		NaviScene_S1 navi = guidance();
		// 1.1 s of looper time lets the connection complete and its success toast appear.
		idleFor(1100);
		assertEquals(app.getString(R.string.ids_java_setting_bluegpsconnectOK), ShadowToast.getTextOfLatestToast());
		assertTrue(PapagoJNI.BluetoothGPS.connected);

		// Positions are ddmm.mmm: 2502.760 N is 25 + 2.760/60 = 25.046°, and 12130.900 E is 121 +
		// 30.9/60 = 121.515°. RMC speed is in knots: 20 × 1.852 = 37.04, which becomes 37 km/h.
		// The course is 88.
		receiverSends(nmea("GPGGA,031523.00,2502.760,N,12130.900,E,1,08,0.9,12.0,M,16.0,M,,"),
				nmea("GPRMC,031524.00,A,2502.760,N,12130.900,E,20.0,88.0,150624,,,A"));
		idleFor(300);
		assertEquals("BT_GPS", PapagoJNI.location.getProvider());
		assertEquals(Device.GPS_FIX, Device.gps().state);
		// A tolerance of 1 allows for rounding in the minutes-to-degrees conversion.
		assertEquals(121515000, Device.gps().longitude, 1);
		assertEquals(25046000, Device.gps().latitude, 1);
		assertEquals(37, Device.gps().speedKm);		// 20 knots
		assertEquals(88, Device.gps().angle);

		// while the receiver is connected the phone's own GPS is not used
		gps(120.0, 23.0, 0);
		// A phone fix at 120, 23 leaves the engine on the receiver's position.
		assertEquals(121515000, Device.gps().longitude, 1);

		// a line of line noise (no leading $) is no sentence: the position stays as it was
		receiverSends(nmea("GPRMC,031525.00,A,2200.000,N,12000.000,E,0.0,0.0,150624,,,A").substring(1),
				nmea("GPRMC,031526.00,A,2502.820,N,12130.960,E,20.0,88.0,150624,,,A"));
		idleFor(300);
		assertEquals(121516000, Device.gps().longitude, 1);
		assertEquals(25047000, Device.gps().latitude, 1);
		// a sentence of another kind is passed over; south and west make the degrees negative
		receiverSends(nmea("GPGSV,3,1,11,03,03,111,00,04,15,270,00"),
				nmea("GPRMC,031527.00,A,3330.000,S,15115.000,W,20.0,88.0,150624,,,A"));
		idleFor(300);
		assertEquals(-151250000, Device.gps().longitude, 1);
		assertEquals(-33500000, Device.gps().latitude, 1);

		// then nothing for 20 s: the receiver counts as broken and is let go
		idleFor(21000);
		// Both texts are trimmed before comparing.
		assertEquals(app.getString(R.string.ids_java_setting_bluegpsconnectfailed).trim(),
				ShadowToast.getTextOfLatestToast().trim());
		assertFalse(PapagoJNI.BluetoothGPS.connected);
		assertNull(BluetoothGpsReceiver.socket);
		// Losing the receiver does not close the guidance screen.
		assertFalse(navi.isFinishing());
	}

	// ------------------------------------------------------------------ voice command search

	@Test
	@Config(shadows = ShadowGeocoderByName.class)
	public void voiceCommandFindsThePlaceAndOpensItOnTheMap() throws Exception {
		// The geocoder shadow is told to answer with both addresses. The test then checks which
		// names it was asked for.
		Address a101 = new Address(Locale.TAIWAN);
		a101.setAddressLine(0, "No. 7, Section 5, Xinyi Road, Taipei 101");
		a101.setLongitude(121.5645);
		a101.setLatitude(25.0339);
		Address station = new Address(Locale.TAIWAN);
		station.setAddressLine(0, "Taipei Main Station, Zhongzheng District");
		station.setLongitude(121.517);
		station.setLatitude(25.0478);
		ShadowGeocoderByName.answer(a101, station);

		MainMenu_S1 menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		menu.findViewById(R.id.bt_mainmenu_8).performClick();
		Intent voice = shadowOf(menu).getNextStartedActivity();
		assertEquals(VoiceCommand_MainPage.class.getName(), voice.getComponent().getClassName());
		VoiceCommand_MainPage page = Robolectric.buildActivity(VoiceCommand_MainPage.class, voice).setup().get();

		ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.intent.getAction());
		// The recognizer is asked for Taiwanese Mandarin.
		assertEquals("zh-TW", ask.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// the recognizer's best candidate first: only that one is looked up
		shadowOf(page).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Taipei", "Taipei 101"))));
		// The first candidate is shown and is the only name looked up, as the asked list confirms
		// below.
		assertEquals("Taipei", text(page, R.id.VoiceCommand_Desc));
		ListView results = page.findViewById(R.id.VoiceCommand_ResultList);
		// the lookup runs off the UI thread, which then shows the rows
		for (int i = 0; i < 100 && results.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(Arrays.asList("Taipei"), ShadowGeocoderByName.asked);
		shadowOf(results).populateItems();
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Taipei Main Station, Zhongzheng District", results.getAdapter().getItem(1));

		shadowOf(results).performItemClick(1);
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(MapView_S1.class.getName(), map.getComponent().getClassName());
		javaSGisObjects place = (javaSGisObjects) map.getSerializableExtra("gisobj");
		// The chosen address's coordinates arrive in millionths of a degree: 121.517 becomes
		// 121517000 and 25.0478 becomes 25047800.
		assertEquals(121517000, place.pntPnt_X);
		assertEquals(25047800, place.pntPnt_Y);
		assertEquals("Taipei Main Station, Zhongzheng District", place.wcsName);

		// the recognizer hears nothing: nothing is looked up and the page says there is no result
		ShadowGeocoderByName.asked.clear();
		// A new page is built from the same intent; it asks the recognizer again, and this time
		// the result list is empty.
		VoiceCommand_MainPage again = Robolectric.buildActivity(VoiceCommand_MainPage.class, voice).setup().get();
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>()));
		assertEquals("查無結果", text(again, R.id.VoiceCommand_Desc));
		assertTrue(ShadowGeocoderByName.asked.isEmpty());
		assertEquals(0, ((ListView) again.findViewById(R.id.VoiceCommand_ResultList)).getCount());
	}

	// ------------------------------------------------------------------ background mode

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void systemDialogsClose(String reason) {
		// The reason extra chooses the outcome: "homekey" and "lock" send the program to the
		// background, while "globalactions" leaves it in the foreground.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeBackAndPowerKeysSendTheProgramToTheBackground() {
		ActivityController<MainMenu_S1> menu = Robolectric.buildActivity(MainMenu_S1.class).setup();
		assertTrue(engineStepDue());

		// Home: the notification says the program still runs; GPS and the engine's steps stop
		systemDialogsClose("homekey");
		// The broadcast comes before pause and stop, the order in which the system delivers them
		// on Home.
		menu.pause().stop();
		assertTrue(Papago.inBackground);
		assertNotNull(shadowOf(notifications()).getNotification(Papago.BACKGROUND_PID_NOTIF));
		assertFalse(listening(LocationManager.GPS_PROVIDER));
		assertFalse(listening(LocationManager.NETWORK_PROVIDER));
		assertFalse(engineStepDue());

		// back to the program: GPS and the engine go on, the notification goes
		menu.restart().start().resume();
		assertFalse(Papago.inBackground);
		assertTrue(listening(LocationManager.GPS_PROVIDER));
		assertTrue(engineStepDue());
		assertNull(shadowOf(notifications()).getNotification(Papago.BACKGROUND_PID_NOTIF));
		idleFor(500);

		// the power key does the same
		systemDialogsClose("lock");
		// With "lock" the program is in the background as soon as the broadcast is handled, before
		// any lifecycle call.
		assertTrue(Papago.inBackground);
		assertFalse(listening(LocationManager.GPS_PROVIDER));
		menu.pause().stop().restart().start().resume();
		assertTrue(listening(LocationManager.GPS_PROVIDER));

		// a closing dialog that is no key of the user's leaves the program where it is
		systemDialogsClose("globalactions");
		assertFalse(Papago.inBackground);

		// with background navigation set, Back leaves GPS and the engine running
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putBoolean("setting_background_navi", true).commit();
		assertTrue(engineStepDue());
		// onKeyDown returns true, so Back is consumed instead of closing the screen; the engine's
		// step stays queued.
		assertTrue(papago.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(Papago.inBackground);
		assertNotNull(shadowOf(notifications()).getNotification(Papago.BACKGROUND_PID_NOTIF));
		assertTrue(listening(LocationManager.GPS_PROVIDER));
		assertTrue(engineStepDue());
	}

	@Test
	public void guidanceGoesOnBehindOtherAppsWhenBackgroundNavigationIsSet() throws Exception {
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putBoolean("setting_background_navi", true).commit();
		ActivityController<NaviScene_S1> navi = Robolectric.buildActivity(NaviScene_S1.class);
		TestDevice.signedWithSpeechCredential(app);
		navi.setup();
		// backgroundNavi reads 0 in the foreground and 1 once Home is pressed and the screen
		// stops. GPS stays registered meanwhile.
		assertEquals(0, Device.backgroundNavi());
		systemDialogsClose("homekey");
		navi.pause().stop();
		assertEquals(1, Device.backgroundNavi());
		assertTrue(listening(LocationManager.GPS_PROVIDER));
		navi.restart().start().resume();
		assertEquals(0, Device.backgroundNavi());
	}

	@Test
	public void keepAliveServiceShowsItsNotificationWhileItRuns() {
		// Flags 0 and start id 1. The service goes to the foreground with notification id
		// 12345678, whose tap intent opens Papago.
		ServiceController<DummyService> keepAlive = Robolectric.buildService(DummyService.class).create().startCommand(0, 1);
		assertEquals(12345678, shadowOf(keepAlive.get()).getLastForegroundNotificationId());
		assertTrue(shadowOf(shadowOf(keepAlive.get()).getLastForegroundNotification()).getContentText().toString()
				.endsWith(" still running"));
		assertEquals(Papago.class.getName(), shadowOf(shadowOf(keepAlive.get()).getLastForegroundNotification()
				.contentIntent).getSavedIntent().getComponent().getClassName());
		keepAlive.destroy();
		// Destroying the service takes it out of the foreground.
		assertTrue(shadowOf(keepAlive.get()).isForegroundStopped());
	}

	// ------------------------------------------------------------------ engineering mode

	/** The dialog as the main menu's hidden trigger opens it, built anew each time. */
	private AlertDialog engineeringMode(MainMenu_S1 menu) {
		// removeDialog drops the cached dialog, so showDialog builds a new one. Otherwise a dialog
		// created earlier would be reused with its old item labels.
		menu.removeDialog(108);
		menu.showDialog(108);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(MainMenu_S1 menu, int item) {
		// Idling runs the work the item click posted before the caller checks the result.
		shadowOf(engineeringMode(menu)).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void engineeringModeSwitchesRecordsAndReplaysGps() throws Exception {
		MainMenu_S1 menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		AlertDialog dialog = engineeringMode(menu);
		assertEquals("Engineering Mode", shadowOf(dialog).getTitle().toString());
		// Items used below: 0 logging, 3 and 4 stop and start recording, 5 and 6 stop and start
		// replay, 7 PIM GPS, 8 SR mode, 10 and 11 the satellites view on and off.
		assertEquals(12, shadowOf(dialog).getItems().length);

		// logging
		boolean logging = HelperUtil.debugEnabled;
		choose(menu, 0);
		assertEquals(!logging, HelperUtil.debugEnabled);
		assertEquals(!logging, app.getSharedPreferences(M11, 0).getBoolean("bLogging", logging));
		// The label shows "[X]" once logging has been turned off and "[V]" once it has been turned
		// on.
		assertEquals("0. [Logging]" + (logging ? " [X]" : " [V]"), shadowOf(engineeringMode(menu)).getItems()[0].toString());
		choose(menu, 0);

		// PIM GPS on, SR mode stays off
		choose(menu, 7);
		assertTrue(EngineeringModeDialog.isPimGpsEnabled());
		assertTrue(papago.getPreferences(0).getBoolean("PIMGPS", false));
		assertEquals("7. [Info] Profile Info [V]", shadowOf(engineeringMode(menu)).getItems()[7].toString());
		choose(menu, 7);
		assertFalse(EngineeringModeDialog.isPimGpsEnabled());
		choose(menu, 8);
		assertFalse(papago.getPreferences(0).getBoolean("SRMGPS", true));
		assertEquals("8. [Sys] SR mode [X]", shadowOf(engineeringMode(menu)).getItems()[8].toString());

		// record a drive of 30 fixes (the recorder writes them in batches of 30)
		choose(menu, 4);
		// Thirty fixes 0.001° apart in longitude, from 121.500 to 121.529, all at 10 m/s.
		for (int i = 0; i < 30; i++)
			gps(121.500 + i * 0.001, 25.040, 10);
		choose(menu, 3);
		// Exactly one .txt file is expected in external storage, so a leftover record from another
		// run would fail this check.
		File[] records = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.endsWith(".txt"));
		assertEquals(1, records.length);
		List<String> lines = Files.readAllLines(records[0].toPath());
		assertEquals(30, lines.size());
		// Only the line's start is checked. It holds bearing 90, latitude and longitude in
		// millionths, accuracy 5 and speed 36 among its fields.
		assertTrue(lines.get(0), lines.get(0).startsWith("2,90,25040000,121500000,0,5,36,"));

		// replay it: the phone's GPS is ignored and the engine gets the recorded fixes, a second apart
		choose(menu, 6);
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose GPS file", shadowOf(files).getTitle().toString());
		assertEquals(Arrays.asList(records[0].getName()), Arrays.asList(shadowOf(files).getItems()).stream()
				.map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
		// Picking the file starts playback with all 30 recorded samples.
		shadowOf(files).clickOnItem(0);
		assertTrue(PapagoJNI.gpsRecorder.active);
		assertEquals(30, PapagoJNI.gpsRecorder.samples.size());
		gps(120.0, 23.0, 0);
		// 121529000 is the last recorded live fix; the phone's fix at 120, 23 is ignored while
		// playback runs.
		assertEquals(121529000, Device.gps().longitude);
		int reports = Device.gpsReports();
		// Playback runs in real time, so this waits up to 5 s for at least two more reports.
		long until = System.currentTimeMillis() + 5000;
		while (Device.gpsReports() < reports + 2 && System.currentTimeMillis() < until) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the n-th replayed report is the n-th recorded fix
		int replayed = Device.gpsReports() - reports;
		assertTrue(replayed >= 2);
		assertEquals(Device.GPS_FIX, Device.gps().state);
		// With two reports since the count, the longitude is 121500000 + 1 × 1000 = 121501000.
		assertEquals(121500000 + (replayed - 1) * 1000, Device.gps().longitude);
		assertEquals(25040000, Device.gps().latitude);
		assertEquals(36, Device.gps().speedKm);
		choose(menu, 5);
		assertFalse(PapagoJNI.gpsRecorder.active);
		// After playback stops, the phone's fix reaches the engine again.
		gps(121.6, 25.1, 0);
		assertEquals(121600000, Device.gps().longitude);

		// the satellites view on the guidance screen
		choose(menu, 10);
		NaviScene_S1 navi = guidance();
		assertEquals(View.VISIBLE, navi.findViewById(R.id.GPSView_NaviScene).getVisibility());
		choose(menu, 11);
		assertFalse(PapagoJNI.isShowsatellitesAtNaviScene);
	}
}
