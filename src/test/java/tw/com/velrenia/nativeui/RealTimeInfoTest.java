/*
 * Drives the real-time information screens under Robolectric with ServiceHost and the engine
 * started; the feeds come from the folder named by the services.data system property, as the
 * failed-download test shows by pointing it at an empty one. Screens open through open, which
 * keeps each controller for close to end, and tab screens get the intent PPGTabWeather builds for
 * their tab. Lists are read and tapped through their adapters, and since feeds load off the UI
 * thread, waitFor and waitNow poll for them. Playback is checked through MjpegView's private
 * source field, map hand-offs through the gisobj extra.
 */
package tw.com.velrenia.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.pelnevan.JpegFrameReader;
import com.pelnevan.MjpegView;
import com.pelnevan.PapagoJNI;

import services.ServiceHost;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;

/**
 * The real-time information screens over the traffic information service's replacement: the
 * freeway camera lists and their live views, car parks, weather and road events. The highway
 * entry of the main menu is hidden in this edition and nothing starts the real-time tab screen,
 * so those are started directly, and each tab's screen from the intent the tab screen gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller opened in the current test, so close can end each one, including screens
	 * the test never reads again.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * JUnit builds a new instance for each test, so this holds the fix from before the test and
	 * close can put it back after the parking test replaces it.
	 */
	private final Location lastFix = PapagoJNI.location;

	@Before
	public void start() throws Exception {
		ServiceHost.start();
		TestDevice.startEngine(app);
		// the engine's start opened the registration page; the screens here start what follows
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	@After
	public void close() {
		// Puts back the saved fix so one test's position does not leak into later tests.
		PapagoJNI.location = lastFix;
		// ends the camera screens' playback threads and refreshes
		for (ActivityController<?> controller : opened)
			try {
				// Paused, stopped and destroyed in lifecycle order; a RuntimeException from one
				// screen is dropped so the rest still close.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume, so its views and dialogs
		// exist when open returns; a null intent is accepted, as several callers pass.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** The intent with which the real-time tab screen starts the screen of its tab with that title. */
	private Intent tab(String tag, int title) {
		// A fresh tab screen on each call; checking the tab's label against title makes a wrong
		// tag fail here instead of at some later assertion.
		PPGTabWeather tabs = open(PPGTabWeather.class, null);
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		assertEquals(app.getString(title), shadowOf(spec).getIndicatorLabel());
		return shadowOf(spec).getContentAsIntent();
	}

	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		// The condition is checked before each sleep, so the loop returns at once when already
		// done; 200 rounds of 50 ms give about ten seconds, each ending with TestDevice.settle,
		// and the final assert fails with the message what.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			TestDevice.settle();
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Like waitFor, but lets the main looper run only what is due now, not the later refreshes. */
	private static void waitNow(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Runs only the tasks due at the current looper time without moving the clock, so
			// delayed work such as the camera's reconnect stays queued until a test advances it.
			ShadowLooper.idleMainLooper();
		}
		assertTrue(what, done.getAsBoolean());
	}

	private static ListView list(Activity screen) {
		// Null until the screen has added a ListView; starting from the decor view finds lists
		// nested in any layout.
		return findList(screen.getWindow().getDecorView());
	}

	/** The list that the screen shows once its feed is in; the feed is read off the UI thread. */
	private static ListView shownList(Activity screen) throws Exception {
		waitFor("the list shown", () -> list(screen) != null);
		return list(screen);
	}

	/**
	 * Depth-first in child order, returning the first ListView met, so a screen with two lists
	 * yields the one earlier in its view tree.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static Button button(View view, String text) {
		// Matches the whole label exactly through contentEquals on the button's CharSequence; the
		// first match in depth-first order wins, and null means none.
		if (view instanceof Button && text.contentEquals(((Button) view).getText()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View row(ListView list, int position) {
		// Has the adapter build a new row with no recycled view, so any position can be read
		// whether or not the list has laid it out; the row is not attached to the list.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		// Fails with a NullPointerException when the row has no view with that id.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of each row's views with those ids, parted by " / ". */
	private static List<String> rows(ListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = row(list, i);
			StringBuilder texts = new StringBuilder();
			// The separator goes in only once something has been appended, so ids Name and
			// CityTown on a row showing A and B give "A / B"; if the first text is empty, the
			// second follows with no separator.
			for (int id : ids)
				texts.append(texts.length() == 0 ? "" : " / ").append(text(row, id));
			rows.add(texts.toString());
		}
		return rows;
	}

	private static void tap(ListView list, int position) {
		// Passes the freshly built row, its position and the adapter's id for it, so the list's
		// item click listener gets the arguments of a real tap.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	private static void tapDialog(int which) {
		// Acts on the most recently created alert dialog; which is one of DialogInterface's
		// BUTTON_ constants.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// the dialog hands the click to its listener through the main looper
		ShadowLooper.idleMainLooper();
	}

	/** The stream the camera view plays now. */
	private static JpegFrameReader source(MjpegView view) {
		// Read by reflection; the tests expect null when nothing plays, for example after the
		// camera dialog is closed.
		return ReflectionHelpers.getField(view, "source");
	}

	/** The size of the next frame of the stream the view plays, as "width x height". */
	private static String nextFrame(MjpegView view) throws Exception {
		Bitmap frame = source(view).readBitmap();
		// A stream of 352 by 288 frames gives "352x288".
		return frame.getWidth() + "x" + frame.getHeight();
	}

	/** Map points are degrees times a million, cut to whole numbers. */
	private static void assertNear(int expected, int actual) {
		// Allows a difference of one: 121.5245 degrees times a million may come out just under
		// 121524500 in floating point and be cut to 121524499.
		assertTrue(actual + " is not " + expected, Math.abs(expected - actual) <= 1);
	}

	private static javaSGisObjects place(Activity screen) {
		// Takes the next started activity off the screen's queue, so each call checks a new start;
		// it must be the map view class.
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(Papago.getMapViewClass().getName(), map.getComponent().getClassName());
		return (javaSGisObjects) map.getSerializableExtra("gisobj");
	}

	/** The camera list file, absent, in the folder where the engine keeps its saved data. */
	private static void noCameraList(String path) {
		File list = new File(path);
		// Making the folder lets the screen save the list it downloads; deleting the file, which
		// does nothing when it is absent, makes the screen offer the download when it opens.
		list.getParentFile().mkdirs();
		list.delete();
	}

	private CCTV_List_Version2 downloadedCameraList() throws Exception {
		noCameraList(CCTV_List_Version2.CCTVFilePath);
		final CCTV_List_Version2 cameras = open(CCTV_List_Version2.class, null);
		// With no saved list the screen opens by asking to download it; the positive button starts
		// the download, and the wait ends once the finish flag is set and the progress dialog is
		// gone.
		assertEquals(app.getString(R.string.ids_string_cctv_initial_list), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the camera list downloaded", () -> cameras.isDownLoadFinish && !cameras.progressDialog_DownloadingList.isShowing());
		return cameras;
	}

	@Test
	public void aHighwaySegmentOpensTheLiveViewsOfItsCamerasOnBothSides() throws Exception {
		CCTV_List_Version2 cameras = downloadedCameraList();
		assertTrue(new File(CCTV_List_Version2.CCTVFilePath).isFile());

		button(cameras.getWindow().getDecorView(), app.getString(R.string.ids_native_highway_cctv_n1)).performClick();
		assertEquals(app.getString(R.string.ids_native_highway_cctv_n1), ((TextView) cameras.findViewById(R.id.CCTV_List_Version2_Title)).getText().toString());
		ListView segments = cameras.findViewById(R.id.CCTV_Version2_ListView);
		assertEquals("基隆端 - 汐止", text(row(segments, 0), R.id.cctv_checkpoint_name));
		assertEquals("汐止 - 圓山", text(row(segments, 1), R.id.cctv_checkpoint_name));

		// no camera between 0 and 10.4 km
		ShadowToast.reset();
		// The first segment has no camera, so the tap shows a toast and starts nothing.
		tap(segments, 0);
		assertEquals(app.getString(R.string.ids_cctv_nocamera_txt), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cameras).getNextStartedActivity());

		// A segment with cameras starts CCTV_Streaming with its name as TitleName; Robolectric
		// only records that start, so the intent is opened by hand.
		tap(segments, 1);
		Intent started = shadowOf(cameras).getNextStartedActivity();
		assertEquals(CCTV_Streaming.class.getName(), started.getComponent().getClassName());
		assertEquals("汐止 - 圓山", started.getStringExtra("TitleName"));

		CCTV_Streaming live = open(CCTV_Streaming.class, started);
		ListView southbound = live.findViewById(R.id.cctv_streaming_ListL);
		ListView northbound = live.findViewById(R.id.cctv_streaming_ListR);
		// Each side's cameras sit in their own list in their own order; rows of the right list
		// show the road as their destination.
		assertEquals(List.of("汐止 12.9K", "內湖 20.1K"), rows(southbound, R.id.cctv_camera_name));
		assertEquals(List.of("汐止系統 12.5K", "東湖 18.0K"), rows(northbound, R.id.cctv_camera_name));
		assertEquals(app.getString(R.string.ids_native_highway_cctv_n1), text(row(northbound, 0), R.id.cctv_camera_dest));
		TextView title = live.findViewById(R.id.cctv_streaming_title);
		// The title joins the segment name and the playing camera's name with " - ".
		assertEquals("汐止 - 圓山 - 汐止 12.9K", title.getText().toString());

		final MjpegView view = (MjpegView) ((FrameLayout) live.findViewById(R.id.cctv_view)).getChildAt(0);
		waitNow("the first camera playing", () -> source(view) != null);
		assertEquals("352x288", nextFrame(view));

		// the other side's first camera
		final JpegFrameReader southStream = source(view);
		tap(northbound, 0);
		assertEquals("汐止 - 圓山 - 汐止系統 12.5K", title.getText().toString());
		// Tapping a row on the other side changes the title at once, and the view moves to that
		// camera's stream, whose frames are 320 by 240.
		waitNow("the tapped camera playing", () -> source(view) != southStream);
		assertEquals("320x240", nextFrame(view));

		// the view reconnects to the same camera every five seconds
		final JpegFrameReader firstConnection = source(view);
		// Moves the main looper's clock five seconds ahead and runs what falls due; the new
		// connection must be a different reader serving the same frames.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		waitNow("the camera reconnected", () -> source(view) != firstConnection && source(view) != null);
		assertNotSame(firstConnection, source(view));
		assertEquals("320x240", nextFrame(view));
	}

	@Test
	public void aFailedCameraListDownloadIsOfferedAgainAndThenSucceeds() throws Exception {
		noCameraList(CCTV_List_Version2.CCTVFilePath);
		final CCTV_List_Version2 cameras = open(CCTV_List_Version2.class, null);
		// An empty temporary folder for services.data makes the download find no data and fail;
		// the finally block restores the old value, or clears it if there was none, even when the
		// wait fails.
		File empty = Files.createTempDirectory("no-traffic-data").toFile();
		String data = System.getProperty("services.data");
		System.setProperty("services.data", empty.getPath());
		try {
			tapDialog(DialogInterface.BUTTON_POSITIVE);
			waitFor("the download failed", () -> !cameras.progressDialog_DownloadingList.isShowing()
					&& ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& app.getString(R.string.ids_string_cctv_download_failed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		} finally {
			if (data == null)
				System.clearProperty("services.data");
			else
				System.setProperty("services.data", data);
		}
		// The failed download leaves neither the finish flag nor a file behind.
		assertFalse(cameras.isDownLoadFinish);
		assertFalse(new File(CCTV_List_Version2.CCTVFilePath).exists());

		// The failure dialog's positive button tries again, now with the data folder back.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the second download", () -> cameras.isDownLoadFinish && !cameras.progressDialog_DownloadingList.isShowing());
		button(cameras.getWindow().getDecorView(), app.getString(R.string.ids_native_highway_cctv_n3)).performClick();
		ListView segments = cameras.findViewById(R.id.CCTV_Version2_ListView);
		assertEquals("汐止系統 - 木柵", text(row(segments, 2), R.id.cctv_checkpoint_name));
		tap(segments, 2);
		Intent started = shadowOf(cameras).getNextStartedActivity();
		assertEquals(CCTV_Streaming.class.getName(), started.getComponent().getClassName());
		// southbound on the left, northbound on the right
		assertEquals(1, CCTV_List_Version2.adapter_L.size());
		// adapter_L and adapter_R are static lists of maps filled for the tapped segment, each
		// camera's name under the key CityTown.
		assertEquals("深坑 17.4K", CCTV_List_Version2.adapter_L.get(0).get("CityTown"));
		assertEquals(1, CCTV_List_Version2.adapter_R.size());
		assertEquals("木柵 16.8K", CCTV_List_Version2.adapter_R.get(0).get("CityTown"));
	}

	@Test
	public void theHighwayCameraTabListsTheFreewayCamerasAndPlaysTheTappedOne() throws Exception {
		PPGCCTVList cameras = open(PPGCCTVList.class, tab("CCTVList", R.string.ids_native_highway_cctv));
		ListView list = shownList(cameras);
		List<String> shown = rows(list, R.id.Name, R.id.CityTown);
		// Eight freeway cameras are listed with the road name in Name, and no row may mention 觀音.
		assertEquals(8, shown.size());
		assertEquals(app.getString(R.string.ids_native_highway_cctv_n1) + " / 汐止系統 12.5K", shown.get(0));
		assertEquals(app.getString(R.string.ids_native_highway_cctv_n1) + " / 汐止 12.9K", shown.get(3));
		assertEquals(app.getString(R.string.ids_native_highway_cctv_n3) + " / 木柵 16.8K", shown.get(6));
		assertFalse(String.join(",", shown).contains("觀音"));

		// The tap opens a dialog titled with the camera's name and starts the view held in field
		// mv before it returns; the positive button closes the dialog and stops playback, leaving
		// source null.
		tap(list, 6);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("木柵 16.8K", shadowOf(dialog).getTitle().toString());
		MjpegView view = ReflectionHelpers.getField(cameras, "mv");
		assertNotNull(source(view));
		assertEquals("352x240", nextFrame(view));
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertNull(source(view));
	}

	@Test
	public void theCameraComboListShowsARoadsCamerasAndPlaysTheTappedOne() throws Exception {
		noCameraList(PPGCCTVList_Combo.CCTVFilePath);
		final PPGCCTVList_Combo cameras = open(PPGCCTVList_Combo.class, null);
		// The combo screen offers the download just as CCTV_List_Version2 does.
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the camera list downloaded", () -> cameras.isDownLoadFinish && !cameras.progressDialog_DownloadingList.isShowing());

		button(cameras.getWindow().getDecorView(), app.getString(R.string.ids_native_highway_cctv_n3)).performClick();
		ListView list = cameras.findViewById(R.id.CCTV_ListView);
		String n3 = app.getString(R.string.ids_native_highway_cctv_n3);
		assertEquals(List.of(n3 + " / 木柵 16.8K", n3 + " / 深坑 17.4K"), rows(list, R.id.Name, R.id.CityTown));

		tap(list, 1);
		// Lets queued main-looper work run before the latest dialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Here the dialog title joins road and camera name with a space.
		assertEquals(n3 + " 深坑 17.4K", shadowOf(dialog).getTitle().toString());
		final MjpegView view = ReflectionHelpers.getField(cameras, "mv");
		waitNow("the camera playing", () -> source(view) != null);
		assertEquals("352x240", nextFrame(view));
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertFalse(PPGCCTVList_Combo.isMVThreadRunning);
		assertNull(source(view));
	}

	@Test
	public void parkingNearbyListsTheLotsWithinTheRadiusNearestFirstAndOpensTheMap() throws Exception {
		// the car stands by Taipei Main Station: the fix the program's GPS listener keeps
		Location fix = new Location("gps");
		fix.setLongitude(121.5170);
		fix.setLatitude(25.0478);
		fix.setTime(System.currentTimeMillis());
		// The parking screen reads its position from this field; close puts back the earlier
		// value.
		PapagoJNI.location = fix;

		PPGParkingInfoXY parking = open(PPGParkingInfoXY.class, tab("parkinfoxy", R.string.ids_native_parkinginfo_by_xy));
		ListView list = shownList(parking);
		// Three lots ordered by the distance column, 168 then 786 then 860, with the current count
		// third.
		assertEquals(List.of("臺北車站地下停車場 / 168 / 123", "二二八和平公園地下停車場 / 786 / 0", "華山停車場 / 860 / 35"),
				rows(list, R.id.ParkName, R.id.ParkDist, R.id.ParkNowCnt));
		assertEquals("臺北市 中正區", text(row(list, 0), R.id.CityRegion));

		tap(list, 2);
		javaSGisObjects lot = place(parking);
		assertEquals("華山停車場|臺北市中正區八德路一段1號", lot.wcsName);
		// 121.5245 degrees times a million gives 121524500.
		assertNear(121524500, lot.pntPnt_X);
		assertNear(25044100, lot.pntPnt_Y);

		// a feed cut off inside a lot keeps the lots read in full
		assertEquals(1, new xmlParkingInfoPullParser().parse(
				"<ParkInfos><ParkInfo><parkname>A</parkname></ParkInfo><ParkInfo><parkname>B</parkname></ParkInfos>").size());
	}

	@Test
	public void parkingByAreaFollowsTheChosenCityAndDistrict() throws Exception {
		PPGParkingInfoArea parking = open(PPGParkingInfoArea.class, tab("parkinfoarea", R.string.ids_native_parkinginfo_by_citytown));
		// Settling once lets the first city and district load before the list is awaited.
		TestDevice.settle();
		final ListView list = parking.findViewById(R.id.parking_list);
		waitFor("the first district's car parks", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(List.of("臺北車站地下停車場 / 臺北市 中正區", "華山停車場 / 臺北市 中正區", "二二八和平公園地下停車場 / 臺北市 中正區"),
				rows(list, R.id.ParkName, R.id.CityRegion));

		Spinner city = parking.findViewById(R.id.city_spinner);
		Spinner town = parking.findViewById(R.id.town_spinner);
		// Picking the second city refills the district spinner and selects its first entry; the
		// third district then shows two lots.
		city.setSelection(1);
		TestDevice.settle();
		assertEquals("新興區", town.getSelectedItem());
		town.setSelection(2);
		waitFor("the district's car parks", () -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("文化中心地下停車場 / 高雄市 苓雅區", "苓雅運動園區停車場 / 高雄市 苓雅區"), rows(list, R.id.ParkName, R.id.CityRegion));
		assertEquals("420", text(row(list, 0), R.id.ParkTotalCnt));

		tap(list, 1);
		javaSGisObjects lot = place(parking);
		assertEquals("苓雅運動園區停車場|高雄市苓雅區三多二路1號", lot.wcsName);
		assertNear(120307000, lot.pntPnt_X);
		assertNear(22621000, lot.pntPnt_Y);

		// a district without car parks
		town.setSelection(1);
		// Choosing the second district, which has no car parks, must empty the list rather than
		// keep the old rows.
		waitFor("no car parks", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void todaysWeatherShowsTodayAndTomorrowForEachZone() throws Exception {
		PPGRealInfoWeather weather = open(PPGRealInfoWeather.class, tab("weatherinfo", R.string.ids_native_weather_type_today));
		List<String> shown = rows(shownList(weather), R.id.Name, R.id.CityTown, R.id.Dist);
		// One header row, then six rows for each of three zones: rows 1 to 6 belong to the first
		// zone and 7 to 12 to the second, so row 8 is the second zone's second row.
		assertEquals(1 + 3 * 6, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("今明天氣預報 2024-06-03 05:00"));
		assertEquals("臺北市 / 今天上午 / 多雲", shown.get(1));
		assertEquals("臺北市 / 明晚 / 多雲", shown.get(6));
		assertEquals("高雄市 / 今天下午 / 多雲", shown.get(8));
		assertEquals("高雄市 / 明天下午 / 多雲短暫陣雨", shown.get(11));
	}

	@Test
	public void theWeeksWeatherOpensAZonesDaysInDetail() throws Exception {
		PPGWeatherWeek week = open(PPGWeatherWeek.class, tab("weatherweek", R.string.ids_native_weather_type_weeks));
		ListView list = shownList(week);
		assertEquals(List.of("臺北市 / 多雲 / 27-33°C", "高雄市 / 晴時多雲 / 27-32°C", "花蓮縣 / 晴時多雲 / 24-30°C"),
				rows(list, R.id.Name, R.id.CityTown, R.id.Dist));

		tap(list, 2);
		// Tapping the third zone starts the detail screen, opened by hand from that intent, which
		// lists ten rows for the zone.
		Intent started = shadowOf(week).getNextStartedActivity();
		assertEquals(PPGWeatherWeekDetail.class.getName(), started.getComponent().getClassName());
		PPGWeatherWeekDetail detail = open(PPGWeatherWeekDetail.class, started);
		List<String> days = rows(list(detail), R.id.Name, R.id.CityTown, R.id.Dist);
		assertEquals(10, days.size());
		assertEquals(app.getString(R.string.ids_native_weather_week_today) + " / 晴時多雲 / 24-30°C", days.get(0));
		assertEquals(app.getString(R.string.ids_native_weather_week_night) + " / 多雲 / 24-27°C", days.get(2));
		assertEquals(app.getString(R.string.ids_native_weather_week_tomrrow_moring) + " / 多雲 / 24-30°C", days.get(3));
		assertEquals(app.getString(R.string.ids_native_weather_week_wednesday) + " / 陰短暫陣雨 / 24-28°C", days.get(4));
		assertEquals(app.getString(R.string.ids_native_weather_week_monday) + " / 多雲 / 25-30°C", days.get(9));
	}

	@Test
	public void roadEventsInForceOpenTheMapAtTheirPlace() throws Exception {
		PPGRoadCondition events = open(PPGRoadCondition.class, tab("roadCondition", R.string.ids_native_roadcondition));
		// The event rows reuse the parking row's view ids for their four columns.
		ListView list = shownList(events);
		assertEquals(List.of("省道 / 台9線蘇花公路 / 雙向 / 落石坍方，單線雙向管制", "市區道路 / 臺北市忠孝西路一段 / 東向 / 道路施工，內側車道封閉"),
				rows(list, R.id.ParkName, R.id.CityRegion, R.id.PArkAddr, R.id.ParkCharge));

		tap(list, 0);
		javaSGisObjects place = place(events);
		// The map place is named by the event's description alone.
		assertEquals("落石坍方，單線雙向管制", place.wcsName);
		assertNear(121751200, place.pntPnt_X);
		assertNear(24416300, place.pntPnt_Y);
	}

	@Test
	public void freewayEventsListTheEventsInForceNewestFirst() throws Exception {
		PPGHighWayRoadCondition events = open(PPGHighWayRoadCondition.class, tab("hwroadCondition", R.string.ids_native_highway_roadcondition));
		assertEquals(List.of("事故 / 國道1號北向25.3K汐止 追撞事故， 外側車道封閉", "施工 / 國道3號南向160.0K關西 內側車道封閉"),
				rows(shownList(events), R.id.Name, R.id.CityTown));
	}
}
