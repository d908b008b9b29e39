package tw.com.velrenia.nativeui.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;
import com.prilaren.engine.CReaderHL;

import standin.ShadowPapagoJNI;
import tw.com.velrenia.nativeui.PPGETCFeeActivity;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGMapNearByResultList;
import tw.com.velrenia.nativeui.PPGRouteResultList;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSSpeedCamera;

/**
 * The map (MapView_S1), navigation (NaviScene_S1) and the route list, on the engine's stand-in.
 * The speech engine is not rebuilt: its natives stay no-ops, and the spy below only notes the
 * text the speech player hands it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MapNaviTest.SpeechEngineSpy.class)
public class MapNaviTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** What the speech player handed the speech engine to say. */
	@Implements(CReaderHL.class)
	public static class SpeechEngineSpy {
		static final List<String> said = new ArrayList<String>();

		@Implementation
		protected static int CReaderHL_AddToPlaylist(long handle, byte[] text) {
			said.add(new String(text, StandardCharsets.UTF_8));
			return 0;
		}
	}

	/**
	 * A registered engine (past the registration gate; the check's own test unregisters it), the
	 * speech engine's credential file as its installer leaves it, and no screen left pending.
	 */
	@Before
	public void start() throws Exception {
		SpeechEngineSpy.said.clear();
		ShadowPapagoJNI.setRegistered(true);
		TestDevice.signedWithSpeechCredential(app);
		// the device's GPS is on
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// a new process: PapagoJNI.init appends the POI layers to this list at every start
		PapagoJNI.NewLayerResult.clear();
		TestDevice.startEngine(app);
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	/** The registration and the GPS fix are the process's: the next test starts without them. */
	@After
	public void unregister() {
		ShadowPapagoJNI.setRegistered(false);
		PapagoJNI.location = null;
		PapagoJNI.UpdateGPSStatus(0);
	}

	private static javaSGisObjects place(String name, String addr, String tel, int x, int y) {
		javaSGisObjects gis = new javaSGisObjects();
		gis.wcsName = name;
		gis.wszAddr = addr;
		gis.wszTel = tel;
		gis.wcsCity = "臺北市";
		gis.wcsTown = "信義區";
		gis.pntPnt_X = x;
		gis.pntPnt_Y = y;
		return gis;
	}

	private static final javaSGisObjects TAIPEI_101 = place("臺北101", "臺北市信義區信義路五段7號", "02-8101-8800",
			121564720, 25033970);

	private MapView_S1 openMap(javaSGisObjects at) {
		return Robolectric.buildActivity(MapView_S1.class, new Intent().putExtra("gisobj", at)).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The screen draws the map view once, as the display does, and the posted updates run. */
	private static Bitmap frame(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		ShadowLooper.idleMainLooper();
		return bitmap;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static View mapOf(MapView_S1 map) {
		return ((ViewGroup) map.findViewById(R.id.fl_mapview)).getChildAt(0);
	}

	@Test
	public void mapOpensAtThePlaceHandedInShowsTheEngineFrameAndPinsATouchedRoad() {
		MapView_S1 map = openMap(TAIPEI_101);
		assertEquals("臺北101", text(map, R.id.tv_mapview_poi_name));
		assertEquals("臺北市信義區信義路五段7號", text(map, R.id.tv_mapview_poi_addr));
		assertEquals("02-8101-8800", text(map, R.id.tv_mapview_poi_tel));
		map.findViewById(R.id.bt_mapview_call).performClick();
		Intent call = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02-8101-8800", call.getDataString());

		// the engine's frame: the plain fill of the day map colour (F2EFE9 as 16-bit pixels)
		View mapView = mapOf(map);
		Bitmap shown = frame(mapView);
		assertEquals(Color.rgb(0xF7, 0xEF, 0xEF), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		// a tap near the road south of the centre drops the push pin there
		touch(mapView, MotionEvent.ACTION_DOWN, 160, 400);
		touch(mapView, MotionEvent.ACTION_UP, 160, 400);
		ShadowLooper.idleMainLooper();
		assertEquals("市民大道一段", text(map, R.id.tv_mapview_poi_name));
		assertEquals("臺北市中正區市民大道一段", text(map, R.id.tv_mapview_poi_addr));
		assertEquals(View.GONE, map.findViewById(R.id.bt_mapview_call).getVisibility());

		// a My POI handed in: no phone, so no call button, and the city and town stand for the address
		javaSMyPOIInfo mine = new javaSMyPOIInfo();
		mine.wszName = "公司";
		mine.wszCity = "臺北市";
		mine.wszTown = "大安區";
		mine.pntGIS_X = 121543800;
		mine.pntGIS_Y = 25041800;
		MapView_S1 poiMap = Robolectric.buildActivity(MapView_S1.class, new Intent().putExtra("mypoiobj", mine)).setup().get();
		assertEquals("公司", text(poiMap, R.id.tv_mapview_poi_name));
		assertEquals("臺北市大安區", text(poiMap, R.id.tv_mapview_poi_addr));
		assertEquals(View.GONE, poiMap.findViewById(R.id.bt_mapview_call).getVisibility());
	}

	@Test
	public void mapZoomsToItsLimitListsWhatIsNearbyAndNavigatesHere() {
		MapView_S1 map = openMap(TAIPEI_101);
		View mapView = mapOf(map);
		frame(mapView);
		assertEquals("100m", text(map, R.id.tv_mapview_scalem));
		map.findViewById(R.id.bt_mapview_zoomout).performClick();
		frame(mapView);
		assertEquals("200m", text(map, R.id.tv_mapview_scalem));
		for (int i = 0; i < 6; i++)
			map.findViewById(R.id.bt_mapview_zoomin).performClick();
		frame(mapView);
		// the nearest scale: zooming in further is offered no more, and one more tap changes nothing
		assertEquals("10m", text(map, R.id.tv_mapview_scalem));
		assertFalse(map.findViewById(R.id.bt_mapview_zoomin).isEnabled());
		assertTrue(map.findViewById(R.id.bt_mapview_zoomout).isEnabled());

		map.findViewById(R.id.bt_mapview_nearby).performClick();
		Intent layers = shadowOf(map).getNextStartedActivity();
		assertEquals(PPGFindClassLayer_S1.class.getName(), layers.getComponent().getClassName());
		assertEquals(2, layers.getIntExtra("nfrom", -1));
		PPGFindClassLayer_S1 layerList = Robolectric.buildActivity(PPGFindClassLayer_S1.class, layers).setup().get();
		ListView rows = findList(layerList.getWindow().getDecorView());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent nearby = shadowOf(layerList).getNextStartedActivity();
		assertEquals(PPGMapNearByResultList.class.getName(), nearby.getComponent().getClassName());
		assertEquals(PPGFindResultList.EFX5ResultType.FX5Result_nypoi, nearby.getSerializableExtra("nFindType"));

		map.findViewById(R.id.bt_mapview_navi).performClick();
		AlertDialog setAs = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(setAs).getMessage().toString().contains("臺北101"));
		setAs.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent navi = shadowOf(map).getNextStartedActivity();
		assertEquals(NaviScene_S1.class.getName(), navi.getComponent().getClassName());
		assertTrue(map.isFinishing());
	}

	/** Navigation to a place as the map's "navigate here" starts it: the screen it opens. */
	private NaviScene_S1 navigateTo(javaSGisObjects at) {
		MapView_S1 map = openMap(at);
		map.findViewById(R.id.bt_mapview_navi).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(map).getNextStartedActivity();
		return Robolectric.buildActivity(NaviScene_S1.class, started).setup().get();
	}

	/** Lets the screen's timer start the routing task and waits until its progress dialog closes. */
	private static ProgressDialog routing() throws InterruptedException {
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		return progress;
	}

	private static View mapOf(NaviScene_S1 navi) {
		ViewGroup frame = (ViewGroup) navi.findViewById(R.id.fl_naviscene);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof BitmapNavi)
				return frame.getChildAt(i);
		return null;
	}

	@Test
	public void navigationPlansTheRouteWithItsProgressThenGuidesAndSpeaks() throws Exception {
		NaviScene_S1 navi = navigateTo(TAIPEI_101);
		assertEquals("the engine reports routing in progress", 1, PapagoJNI.g_nstatus);
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(app.getString(R.string.ids_native_routing_to) + " 臺北101 ," + app.getString(R.string.alert_dialog_isRoutingCalIng),
				shadowOf(progress).getMessage().toString());
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		assertFalse(progress.isShowing());
		assertEquals(100, PapagoJNI.g_nProV);
		assertTrue(PapagoJNI.isRoute());

		frame(mapOf(navi));
		assertEquals("市民大道一段", text(navi, R.id.tv_navi_roadname));
		assertEquals("臺北市", text(navi, R.id.tv_navi_city));
		assertEquals("中正區", text(navi, R.id.tv_navi_town));
		assertTrue(text(navi, R.id.tv_navi_dist).endsWith("km"));
		assertEquals(View.VISIBLE, navi.findViewById(R.id.rl_navi_route_info).getVisibility());
		assertEquals("市民大道三段", text(navi, R.id.tv_navi_route_next_name_0));
		assertEquals("市民大道四段", text(navi, R.id.tv_navi_route_next_name_1));

		// the engine's first prompt reaches the speech player
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(1, SpeechEngineSpy.said.size());
		assertTrue(SpeechEngineSpy.said.get(0), SpeechEngineSpy.said.get(0).startsWith("路線規劃完成，全程"));

		// a speed camera ahead, as the map view hands it on: its limit picks the icon, its distance shows
		javaSSpeedCamera camera = new javaSSpeedCamera();
		camera.bSpeedCameraWarning = true;
		camera.nCameraSpeed = 60;
		camera.nCameraDist = 450;
		ReflectionHelpers.<android.os.Handler>getField(navi, "ProcessHandler").obtainMessage(3013, camera).sendToTarget();
		ShadowLooper.idleMainLooper();
		assertEquals("450.0m", text(navi, R.id.tv_navi_speedcamera_dist));
		assertEquals(R.drawable.icon_speedcamera60_00,
				shadowOf(((android.widget.ImageView) navi.findViewById(R.id.iv_navi_speedcamera_dist)).getDrawable()).getCreatedFromResId());
	}

	/** The labels of the quick menu the settings button opens. */
	private static List<String> quickMenu(NaviScene_S1 navi) {
		navi.findViewById(R.id.bt_navi_func).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			labels.add(menu.getListView().getAdapter().getItem(i).toString());
		return labels;
	}

	private static void pick(NaviScene_S1 navi, String label) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			labels.add(menu.getListView().getAdapter().getItem(i).toString());
		int at = labels.indexOf(label);
		assertTrue(label + " in " + labels, at >= 0);
		shadowOf(menu.getListView()).performItemClick(at);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void quickMenuSwitchesTheMapMutesSharesTheDestinationAndStopsTheRoute() throws Exception {
		NaviScene_S1 navi = navigateTo(TAIPEI_101);
		routing();
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(java.util.Arrays.asList("Stop navigation", "Mute", "Switch to 2D", "Route plan",
				"Share destination by e-mail", "Share destination by SMS"), quickMenu(navi));
		pick(navi, "Switch to 2D");
		assertEquals(java.util.Arrays.asList("Stop navigation", "Mute", "Switch to 3D", "North up", "Route plan",
				"Share destination by e-mail", "Share destination by SMS"), quickMenu(navi));
		pick(navi, "North up");
		assertTrue(quickMenu(navi).contains("Heading up"));
		pick(navi, "Mute");
		frame(mapOf(navi));
		assertEquals(View.VISIBLE, navi.findViewById(R.id.bt_navi_status_volume).getVisibility());
		assertTrue(quickMenu(navi).contains("Turn sound on"));

		pick(navi, "Share destination by SMS");
		Intent chooser = shadowOf(navi).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT), sms.getStringExtra(Intent.EXTRA_TEXT).startsWith("臺北101 : 25.033970,121.564720"));

		quickMenu(navi);
		pick(navi, "Route plan");
		assertEquals(PPGRouteResultList_S1.class.getName(), shadowOf(navi).getNextStartedActivity().getComponent().getClassName());

		quickMenu(navi);
		pick(navi, "Stop navigation");
		assertFalse(PapagoJNI.isRoute());
		frame(mapOf(navi));
		assertEquals(View.INVISIBLE, navi.findViewById(R.id.rl_navi_route_info).getVisibility());
		assertFalse(quickMenu(navi).contains("Stop navigation"));
		pick(navi, "Turn sound on");

		navi.findViewById(R.id.bt_navi_back).performClick();
		assertEquals(MainMenu_S1.class.getName(), shadowOf(navi).getNextStartedActivity().getComponent().getClassName());
	}

	/** A place on 中山南路 just south of 市民大道, a short drive from the start. */
	private static final javaSGisObjects ZHONGSHAN_S_RD = place("中山南路口", "臺北市中正區中山南路", "", 121519600, 25045200);

	@Test
	public void simulationDrivesTheRouteWithItsPromptsAndPanModeOffersAnotherDestination() throws Exception {
		NaviScene_S1 navi = navigateTo(ZHONGSHAN_S_RD);
		routing();

		quickMenu(navi);
		pick(navi, "Route plan");
		PPGRouteResultList_S1 steps = Robolectric.buildActivity(PPGRouteResultList_S1.class,
				shadowOf(navi).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) steps.findViewById(R.id.listView_RouteResult);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("市民大道一段", row(rows, 0, R.id.Name));
		assertEquals("中山南路", row(rows, 1, R.id.Name));
		assertEquals(app.getString(R.string.ids_native_routing_target), row(rows, 2, R.id.Name));
		assertEquals(View.GONE, steps.findViewById(R.id.onroad_ll_getectcash).getVisibility());

		// the list's menu starts the simulation and goes back to the navigation screen
		shadowOf(steps).clickMenuItem(1);
		assertTrue(PapagoJNI.Jni_IsSimulation());
		assertEquals(NaviScene_S1.class.getName(), shadowOf(steps).getNextStartedActivity().getComponent().getClassName());
		// at the simulation's 80 km/h the car turns into 中山南路 after about 19 s
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			frame(mapOf(navi));
		}
		assertEquals("中山南路", text(navi, R.id.tv_navi_roadname));
		assertEquals("80", text(navi, R.id.tv_navi_speed));
		for (int i = 0; i < 8 && PapagoJNI.isRoute(); i++)
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse("arrived, the route ends", PapagoJNI.isRoute());
		// the speech engine never reports a prompt done, so only the first reaches it; the rest wait
		assertEquals(1, SpeechEngineSpy.said.size());
		assertTrue(PapagoJNI.TTSListArray.toString(), PapagoJNI.TTSListArray.contains("右轉進入中山南路"));
		assertEquals("已抵達目的地，結束導航", PapagoJNI.TTSListArray.get(PapagoJNI.TTSListArray.size() - 1));

		// dragging the map up 200 pixels pans 200 m south: pan mode names the road at the centre
		View mapView = mapOf(navi);
		touch(mapView, MotionEvent.ACTION_DOWN, 160, 300);
		for (int y = 280; y >= 100; y -= 20)
			touch(mapView, MotionEvent.ACTION_MOVE, 160, y);
		touch(mapView, MotionEvent.ACTION_UP, 160, 100);
		frame(mapView);
		assertNotNull(navi.findViewById(R.id.rl_navi_root_move_function));
		assertEquals("臺北市中正區中山南路", text(navi, R.id.tv_navi_move_roadname));
		// navigate here: a new route to the panned point, back in navigation mode
		navi.findViewById(R.id.bt_navi_move_func_navi).performClick();
		assertEquals(1, PapagoJNI.g_nstatus);
		frame(mapView);
		assertNull(navi.findViewById(R.id.rl_navi_root_move_function));
		routing();
		assertTrue(PapagoJNI.isRoute());
		frame(mapView);
		assertEquals("中山南路", text(navi, R.id.tv_navi_roadname));
	}

	@Test
	public void aDestinationWhereTheCarStandsArrivesInTheSimulation() throws Exception {
		// without a GPS fix the car stands at the map data's origin
		NaviScene_S1 navi = navigateTo(place("臺北車站", "", "", 121517080, 25047760));
		routing();
		quickMenu(navi);
		pick(navi, "Route plan");
		shadowOf(Robolectric.buildActivity(PPGRouteResultList_S1.class, shadowOf(navi).getNextStartedActivity()).setup().get()).clickMenuItem(1);
		// the car drives to the road and back, 350 m
		for (int i = 0; i < 20 && PapagoJNI.isRoute(); i++)
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse("arrived, the route ends", PapagoJNI.isRoute());
		assertEquals("已抵達目的地，結束導航", PapagoJNI.TTSListArray.get(PapagoJNI.TTSListArray.size() - 1));
	}

	@Test
	public void panModeAddsThePlaceAtTheMapsCentreToMyPlaces() throws Exception {
		NaviScene_S1 navi = navigateTo(TAIPEI_101);
		routing();
		// dragging the map enters pan mode
		View mapView = mapOf(navi);
		touch(mapView, MotionEvent.ACTION_DOWN, 160, 300);
		touch(mapView, MotionEvent.ACTION_MOVE, 160, 200);
		touch(mapView, MotionEvent.ACTION_UP, 160, 100);
		frame(mapView);
		PapagoJNI.GetMyPoidata();
		int before = PapagoJNI.MyPOIDataItems.size();
		navi.findViewById(R.id.bt_navi_move_func_addfav).performClick();
		assertEquals("Added to My Places.", ShadowToast.getTextOfLatestToast());
		PapagoJNI.GetMyPoidata();
		assertEquals(before + 1, PapagoJNI.MyPOIDataItems.size());
		assertEquals(text(navi, R.id.tv_navi_move_roadname), PapagoJNI.MyPOIDataItems.get(before).wszAddr);

		// 3 km further south, off the roads, the place is named after the nearest road
		for (int i = 0; i < 15; i++) {
			touch(mapView, MotionEvent.ACTION_DOWN, 160, 300);
			touch(mapView, MotionEvent.ACTION_MOVE, 160, 200);
			touch(mapView, MotionEvent.ACTION_UP, 160, 100);
		}
		navi.findViewById(R.id.bt_navi_move_func_addfav).performClick();
		PapagoJNI.GetMyPoidata();
		assertEquals(before + 2, PapagoJNI.MyPOIDataItems.size());
		assertEquals("信義路二段", PapagoJNI.MyPOIDataItems.get(before + 1).wszName);
	}

	/** A place in Hsinchu, by the freeway's exit: the route takes the freeway (ETC toll). */
	private static final javaSGisObjects HSINCHU = place("新竹光復路", "新竹市東區光復路一段", "", 120980000, 24801500);

	@Test
	public void routeListShowsTheStepsAndTheTollEstimateWithTheDiscountNaviSceneKeeps() throws Exception {
		NaviScene_S1 navi = navigateTo(HSINCHU);
		frame(mapOf(navi));
		routing();
		// once routed, the screen shows the toll of a car's route for a moment
		AlertDialog toll = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(toll.isShowing());
		assertEquals("Estimated electronic toll (ETC): NT$77.0", shadowOf(toll).getMessage().toString());

		// driving on the freeway (a GPS fix between 林口 and 桃園): the screen keeps today's toll count
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.3415);
		fix.setLatitude(25.0400);
		fix.setSpeed(27f);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		frame(mapOf(navi));
		assertEquals("國道一號", text(navi, R.id.tv_navi_roadname));
		JSONObject kept = new JSONObject(app.getSharedPreferences("com.ixretix.M11General_preferences", 0).getString("ETC_FREE_CNT", "{}"));
		assertEquals(13, kept.getInt("etcfree"));
		frame(mapOf(navi));
		assertEquals("the same stretch counts once", 13, new JSONObject(app.getSharedPreferences("com.ixretix.M11General_preferences", 0)
				.getString("ETC_FREE_CNT", "{}")).getInt("etcfree"));

		// the main menu's route entry lists the route with its toll row
		MainMenu_S1 menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		menu.findViewById(R.id.bt_mainmenu_7).performClick();
		Intent listed = shadowOf(menu).getNextStartedActivity();
		assertEquals(PPGRouteResultList_S1.class.getName(), listed.getComponent().getClassName());
		PPGRouteResultList_S1 steps = Robolectric.buildActivity(PPGRouteResultList_S1.class, listed).setup().get();
		ListView rows = (ListView) steps.findViewById(R.id.listView_RouteResult);
		assertEquals("市民大道一段", row(rows, 0, R.id.Name));
		assertEquals("中山北路一段", row(rows, 1, R.id.Name));
		assertEquals("國道一號", row(rows, 3, R.id.Name));
		assertEquals(View.VISIBLE, steps.findViewById(R.id.onroad_ll_getectcash).getVisibility());
		assertEquals("Estimated electronic toll (ETC): NT$77.0", text(steps, R.id.tvETC_Fee));
		steps.findViewById(R.id.onroad_ll_getectcash).performClick();
		Intent estimate = shadowOf(steps).getNextStartedActivity();
		assertEquals(PPGETCFeeActivity.class.getName(), estimate.getComponent().getClassName());
		PPGETCFeeActivity fee = Robolectric.buildActivity(PPGETCFeeActivity.class, estimate).setup().get();
		assertEquals("77.0", text(fee, R.id.tv_MyETCMoney_1));
		assertEquals("1.1", text(fee, R.id.tv_MyETCMoney_2));
		assertEquals("22.7", text(fee, R.id.tv_MyETCMoney_3));

		// the engine opens its own route list (OpenPPGRouteResult); a step opens the map there
		ReflectionHelpers.callStaticMethod(PapagoJNI.class, "OpenPPGRouteResult");
		Intent engineList = shadowOf(app).getNextStartedActivity();
		assertEquals(PPGRouteResultList.class.getName(), engineList.getComponent().getClassName());
		PPGRouteResultList list = Robolectric.buildActivity(PPGRouteResultList.class, engineList).setup().get();
		ListView engineRows = findList(list.getWindow().getDecorView());
		assertEquals(rows.getAdapter().getCount(), engineRows.getAdapter().getCount());
		engineRows.performItemClick(null, 3, 0);
		Intent mapAtStep = shadowOf(list).getNextStartedActivity();
		assertEquals(MapView_S1.class.getName(), mapAtStep.getComponent().getClassName());
		assertEquals("國道一號", ((javaSGisObjects) mapAtStep.getSerializableExtra("gisobj")).wcsName);

		// with the route ended, the route entry only says there is none
		PapagoJNI.Jni_RoutingNaviEnd();
		menu.findViewById(R.id.bt_mainmenu_7).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(app.getString(R.string.ids_native_alert_msg3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDestinationFarFromAnyRoadEndsInTheRoutingErrorDialog() throws Exception {
		NaviScene_S1 navi = navigateTo(place("外海", "", "", 122100000, 24500000));
		frame(mapOf(navi));
		routing();
		assertFalse(PapagoJNI.isRoute());
		frame(mapOf(navi));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals("M11 Navigation [Transportation:汽車]", shadowOf(error).getTitle().toString());
		assertTrue(shadowOf(error).getMessage().toString().startsWith("無法規劃"));
	}

	@Test
	public void anUnregisteredEngineNavigatesInItsTrialAndIsStoppedOnceItIsOver() throws Exception {
		ShadowPapagoJNI.setRegistered(false);
		NaviScene_S1 inTrial = Robolectric.buildActivity(NaviScene_S1.class).setup().get();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertFalse(app.getString(R.string.alert_dialog_OverDueContext).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(inTrial.isFinishing());

		// the trial began 31 days ago (the engine keeps its first day through the Java side)
		PapagoJNI.SetReginfo((int) TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) - 31);
		try {
			NaviScene_S1 over = Robolectric.buildActivity(NaviScene_S1.class).setup().get();
			assertEquals(app.getString(R.string.alert_dialog_OverDueContext), ShadowToast.getTextOfLatestToast());
			ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
			assertTrue(over.isFinishing());
			assertTrue(PapagoJNI.mActivity.isFinishing());
		} finally {
			// the licence counter is the process's: the next test starts afresh
			ReflectionHelpers.setStaticField(PapagoJNI.class, "m_nRegStatus", 9999);
		}
	}

	/** The text a list row shows in that view. */
	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
