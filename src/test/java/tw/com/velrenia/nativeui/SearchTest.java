/*
 * Tests place search through the quick-pin keys, the keyword page, phone numbers and nearby
 * categories, driving each screen under Robolectric. Each test starts from the main menu or a
 * hand-built intent. It reads the intent the current screen starts and opens the next screen from
 * it with open(), so control passes screen by screen as on the device. Every test shares one
 * setup: the engine is started and a GPS fix is simulated at the station before the menu is built.
 * Helpers read list and grid rows by inflating each adapter view and reading one text view, and
 * they settle pending work after every tap so the asserted lists are already loaded.
 */
package tw.com.velrenia.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.pelnevan.PapagoJNI;
import com.ixretix.TestDevice;

import tw.com.velrenia.nativeui.PPGFindResultList.EFX5ResultType;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.nativeui.s1.PPGFindClassLayer_S1;
import tw.com.velrenia.nativeui.s1.PPGFindSubClassLayer_S1;

/** Searching places: quick-pin keys, the keyword page, phone numbers and nearby places by category. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The test application, used for the preferences, the string resources and the location
	 * service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built fresh before each test; tapMenu clicks its buttons and reads the screen it starts.
	 */
	private MainMenu_S1 menu;

	/** The engine started, the car at Taipei Main Station. */
	@Before
	public void startEngine() throws Exception {
		// The engine starts first, then the GPS fix, then the menu, so the menu is created with
		// the car position already simulated.
		TestDevice.startEngine(app);
		// Degrees of longitude and latitude. Places come back from the engine in millionths of a
		// degree, so 121.51708 becomes 121517080, as the first test asserts.
		gpsAt(121.51708, 25.04776);
		menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
	}

	/** The main menu's button, with keyword entry by quick-pin keys (0) or by keyboard (1). */
	private Intent tapMenu(int button, int inputMethod) {
		// commit writes the preference synchronously, so the value is stored before the click
		// reads it. In the tests, 0 leads to the quick-pin screen and 1 leads straight to the
		// keyword page.
		app.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putInt("iInputMethod", inputMethod).commit();
		menu.findViewById(button).performClick();
		// Takes the intent off the started-activity queue, so a second call returns the next one,
		// or null if none is left.
		return shadowOf(menu).getNextStartedActivity();
	}

	/**
	 * Checks that the intent targets the expected screen, runs the screen through create, start
	 * and resume, then settles, so the returned activity already shows its loaded data.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent started) {
		assertEquals(screen.getName(), started.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, started).setup().get();
		TestDevice.settle();
		return activity;
	}

	/**
	 * Pops the next intent this activity started; each intent is returned once.
	 */
	private static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A finger down and up on a key of the quick-pin keyboard. */
	private static void tapKey(PPGQPScene scene, int key) {
		// The key's centre on screen is taken from its global visible rect, so the key must
		// already be laid out and visible.
		Rect r = new Rect();
		scene.findViewById(key).getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		// Both events go to the activity rather than the key, so the scene's own touch handling
		// sees them. They share down time t, and the up event is 50 ms later.
		scene.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		scene.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		TestDevice.settle();
	}

	/**
	 * Each grid item must be a Map holding "ItemText"; the words come back in adapter order.
	 */
	private static List<String> words(GridView grid) {
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			words.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText").toString());
		return words;
	}

	/**
	 * A fresh row view is made with getView(position, null, list), and the position also serves as
	 * the row id.
	 */
	private static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestDevice.settle();
	}

	/**
	 * The word must be in the grid for indexOf to give a row position.
	 */
	private static void tap(GridView grid, String word) {
		tap(grid, words(grid).indexOf(word));
	}

	/** The text of one view of each row. */
	private static List<String> rows(ListView list, int text) {
		// Each row is inflated anew and the text of the view with that id is read, row by row in
		// adapter order.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(text)).getText().toString());
		return rows;
	}

	/** The list a screen sets as its whole content. */
	private static ListView contentList(Activity activity) {
		// android.R.id.content is the frame that setContentView fills, so its first child is the
		// screen's own list.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void gpsAt(double longitude, double latitude) {
		// The fix comes from the GPS provider and is stamped with the current time.
		// simulateLocation hands it to the location manager's listeners, and settle lets them run.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestDevice.settle();
	}

	private static javaSGisObjects shownOnMap(Intent started) {
		// The expected class is whatever Papago.getMapViewClass() returns, and the place travels
		// as the serializable "gisobj" extra.
		assertEquals(Papago.getMapViewClass().getName(), started.getComponent().getClassName());
		return (javaSGisObjects) started.getSerializableExtra("gisobj");
	}

	@Test
	public void quickPinKeysPickTheAreaThenThePlaceAndTheMapOpensAtTheResult() {
		// Button 2 searches places and sends nType 1; the address button in the next test sends 0.
		Intent started = tapMenu(R.id.bt_mainmenu_2, 0);
		assertEquals(1, started.getIntExtra("nType", -1));
		PPGQPScene keys = open(PPGQPScene.class, started);
		// Two keys give the reading ㄊㄅ, which matches names from several areas at once.
		tapKey(keys, R.id.qp_kb_06); // ㄊ
		tapKey(keys, R.id.qp_kb_01); // ㄅ
		GridView grid = keys.findViewById(R.id.qp_list);
		assertEquals("ㄊㄅ", text(keys, R.id.qk_result));
		assertTrue(words(grid).containsAll(Arrays.asList("台北101", "臺北市", "臺北車站", "臺北郵局")));

		// Picking a city word sets it as the search area. A toast names the area, and the keys and
		// grid are cleared, so the next keys search within 臺北市.
		tap(grid, "臺北市");
		assertEquals(app.getString(R.string.ids_qp_serchhint) + " 臺北市", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(keys, R.id.qk_result));
		assertEquals(0, grid.getAdapter().getCount());

		tapKey(keys, R.id.qp_kb_06); // ㄊ
		tapKey(keys, R.id.qp_kb_01); // ㄅ
		tapKey(keys, R.id.qp_kb_16); // ㄔ
		// A third key narrows the matches to the two station names.
		assertEquals(Arrays.asList("臺北車站", "臺北車站地下停車場"), words(grid));
		tap(grid, "臺北車站");
		started = next(keys);
		// The chosen name and the area both travel on to the keyword page.
		assertEquals("臺北車站", ((javaQPinResultData) started.getSerializableExtra("qpinobj")).strResult);
		assertEquals("臺北市", started.getStringExtra("CityTownStr"));

		PPGFindPage2 page = open(PPGFindPage2.class, started);
		assertEquals("臺北車站", text(page, R.id.qk_result));
		assertEquals("臺北市", text(page, R.id.qk_ct));
		// The grid shows what follows the keyword in the longer matching names: 地下停車場 from
		// 臺北車站地下停車場 and 店 from 麥當勞台北車站店.
		assertEquals(Arrays.asList("地下停車場", "店"), words((GridView) page.findViewById(R.id.qp_list)));
		page.findViewById(R.id.find_result_find).performClick();
		started = next(page);
		assertEquals(EFX5ResultType.FX5Result_kwpoi, started.getSerializableExtra("nFindType"));

		PPGFindResultList results = open(PPGFindResultList.class, started);
		ListView list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("臺北車站", "臺北車站地下停車場", "麥當勞台北車站店"), rows(list, R.id.Name));
		// Area text is the city and the town joined by two spaces.
		assertEquals("臺北市  中正區", rows(list, R.id.CityTown).get(0));
		tap(list, 0);
		javaSGisObjects place = shownOnMap(next(results));
		assertEquals("臺北車站", place.wcsName);
		// 121.51708 × 1,000,000 = 121517080 and 25.04776 × 1,000,000 = 25047760, which is the
		// simulated fix itself.
		assertEquals(121517080, place.pntPnt_X);
		assertEquals(25047760, place.pntPnt_Y);
	}

	@Test
	public void addressByQuickPinKeysGoesOnToTheCrossRoads() {
		Intent started = tapMenu(R.id.bt_mainmenu_1, 0);
		// The address button sends nType 0, so the same key screen searches roads and areas.
		assertEquals(0, started.getIntExtra("nType", -1));
		PPGQPScene keys = open(PPGQPScene.class, started);
		tapKey(keys, R.id.qp_kb_15); // ㄓ
		tapKey(keys, R.id.qp_kb_14); // ㄒ
		GridView grid = keys.findViewById(R.id.qp_list);
		assertEquals(Arrays.asList("中西區", "忠孝東路一段", "忠孝東路四段", "忠孝西路一段"), words(grid));
		// The delete key removes only the last key, so ㄒ is typed again before ㄉ narrows the list
		// to the two 東路 sections.
		tapKey(keys, R.id.qp_kb_del);
		tapKey(keys, R.id.qp_kb_14); // ㄒ again
		tapKey(keys, R.id.qp_kb_05); // ㄉ
		assertEquals(Arrays.asList("忠孝東路一段", "忠孝東路四段"), words(grid));
		tap(grid, "忠孝東路一段");

		PPGFindPage2 page = open(PPGFindPage2.class, next(keys));
		page.findViewById(R.id.find_result_find).performClick();
		started = next(page);
		// A road chosen from the keys makes the find button search roads, not places.
		assertEquals(EFX5ResultType.FX5Result_kwroad, started.getSerializableExtra("nFindType"));
		PPGFindResultList results = open(PPGFindResultList.class, started);
		ListView list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("忠孝東路一段"), rows(list, R.id.Name));
		tap(list, 0);
		// Tapping a road result goes on to its crossing roads and announces this with a toast.
		assertEquals("忠孝東路一段 " + app.getString(R.string.ids_native_findtype_crossroad), ShadowToast.getTextOfLatestToast());

		PPGFindResultCrossRoad cross = open(PPGFindResultCrossRoad.class, next(results));
		ListView crossList = contentList(cross);
		assertEquals(Arrays.asList("中山南路", "林森南路", "杭州南路一段", "新生南路一段"), rows(crossList, R.id.Name));
		tap(crossList, 1);
		javaSGisObjects corner = shownOnMap(next(cross));
		// The corner's name joins the two roads as "road與crossing口".
		assertEquals("忠孝東路一段與林森南路口", corner.wcsName);
		assertEquals(121523000, corner.pntPnt_X);
	}

	@Test
	public void keywordPageNarrowsToACityOrTownAndTakesTwelveCharacters() {
		// Input method 1 skips the key screen and opens the keyword page directly.
		Intent started = tapMenu(R.id.bt_mainmenu_2, 1);
		PPGFindPage2 page = open(PPGFindPage2.class, started);
		assertEquals(app.getString(R.string.ids_native_citytown_range_all), text(page, R.id.qk_ct));
		EditText keyword = page.findViewById(R.id.qk_result);
		keyword.setText("國立臺灣大學羅斯福路四段一號正門");
		// The field keeps at most twelve characters: the sixteen-character text is cut after 四段,
		// and the last four characters are dropped.
		assertEquals("國立臺灣大學羅斯福路四段", keyword.getText().toString());

		keyword.setText("中油");
		GridView grid = page.findViewById(R.id.qp_list);
		assertEquals(Arrays.asList("信義站", "松江站", "高雄中正站"), words(grid));

		// Opens the city dialog. Tapping a row's tv1 picks the whole city, while tv2 (below) opens
		// that city's towns.
		page.findViewById(R.id.qk_ct2).performClick();
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		ListView cityList = cities.findViewById(R.id.ListView01);
		// Eight rows in the city dialog; row 1 is 臺北市.
		assertEquals(8, cityList.getAdapter().getCount());
		View taipei = cityList.getAdapter().getView(1, null, cityList);
		assertEquals("臺北市", ((TextView) taipei.findViewById(R.id.tv1)).getText().toString());
		taipei.findViewById(R.id.tv1).performClick();
		TestDevice.settle();
		assertEquals("臺北市", text(page, R.id.qk_ct));
		// Picking the city drops 高雄中正站 from the suggestions.
		assertEquals(Arrays.asList("信義站", "松江站"), words(grid));

		page.findViewById(R.id.find_result_find).performClick();
		PPGFindResultList results = open(PPGFindResultList.class, next(page));
		ListView list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("中油松江站", "中油信義站"), rows(list, R.id.Name));
		assertEquals(Arrays.asList("臺北市  中山區", "臺北市  信義區"), rows(list, R.id.CityTown));

		page.findViewById(R.id.qk_ct2).performClick();
		cityList = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ListView01);
		cityList.getAdapter().getView(1, null, cityList).findViewById(R.id.tv2).performClick();
		ListView towns = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ListView01);
		// Twelve towns in 臺北市; row 6 is 信義區, and picking it narrows the area further.
		assertEquals(12, towns.getAdapter().getCount());
		assertEquals("信義區", rows(towns, R.id.towntext).get(6));
		tap(towns, 6);
		assertEquals("信義區", text(page, R.id.qk_ct));
		assertEquals(Arrays.asList("信義站"), words(grid));
	}

	@Test
	public void anEmptyKeywordFindsNothingAndTheResultListCloses() {
		PPGFindPage2 page = open(PPGFindPage2.class, tapMenu(R.id.bt_mainmenu_2, 1));
		((EditText) page.findViewById(R.id.qk_result)).setText("   ");
		assertEquals(View.VISIBLE, page.findViewById(R.id.notifyqp2).getVisibility());
		page.findViewById(R.id.find_result_find).performClick();

		PPGFindResultList results = open(PPGFindResultList.class, next(page));
		AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(noData.isShowing());
		// With no results, the list shows the no-data alert; its positive button finishes the list
		// screen.
		assertEquals(app.getString(R.string.ids_native_findresult_alert_nodata), shadowOf(noData).getMessage().toString());
		noData.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		assertTrue(results.isFinishing());
	}

	@Test
	public void layerClassesNarrowTheKeywordResults() {
		PPGFindPage2 page = open(PPGFindPage2.class, tapMenu(R.id.bt_mainmenu_2, 1));
		((EditText) page.findViewById(R.id.qk_result)).setText("信義");
		page.findViewById(R.id.find_result_find).performClick();
		Intent started = next(page);
		// The controller is kept so the same result list can be paused, stopped and brought back
		// later.
		ActivityController<PPGFindResultList> shown = Robolectric.buildActivity(PPGFindResultList.class, started).setup();
		PPGFindResultList results = shown.get();
		ListView list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("信義廣場停車場", "鼎泰豐信義店", "中油信義站", "星巴克信義門市", "新光三越信義新天地",
				"特斯拉超級充電站信義"), rows(list, R.id.Name));

		// the menu's categories, then a kind of restaurant: the same list comes back to the front
		shadowOf(results).clickMenuItem(1);
		started = next(results);
		// The class layer receives the ordinal of the search type it was opened from.
		assertEquals(EFX5ResultType.FX5Result_kwpoi.ordinal(), started.getIntExtra("nfrom", -1));
		// Sends the list to the background, as when another screen covers it.
		shown.pause().stop();
		PPGFindClassLayer_S1 classes = open(PPGFindClassLayer_S1.class, started);
		ListView classList = contentList(classes);
		assertEquals("餐飲", rows(classList, R.id.Name).get(2));
		tap(classList, 2);
		PPGFindSubClassLayer_S1 kinds = open(PPGFindSubClassLayer_S1.class, next(classes));
		ListView kindList = contentList(kinds);
		assertEquals("咖啡茶飲", rows(kindList, R.id.Name).get(4));
		tap(kindList, 4);
		started = next(kinds);
		assertEquals(PPGFindResultList.class.getName(), started.getComponent().getClassName());
		// the list keeps the keyword search's results, not the nearby ones
		assertEquals(EFX5ResultType.FX5Result_kwpoi, started.getSerializableExtra("nFindType"));
		// The category choice reaches the same list instance through onNewIntent, then the list
		// comes back to the front and shows only the matching row.
		shown.newIntent(started).restart().start().resume();
		assertEquals(Arrays.asList("星巴克信義門市"), rows((ListView) results.findViewById(R.id.just_list), R.id.Name));

		// the category picker that hands back its row as "layer": row 2 is 餐飲美食
		shown.pause().stop();
		// Built with no intent; it hands back its chosen row as the "layer" extra.
		PPGFindResultLayerClass layers = Robolectric.buildActivity(PPGFindResultLayerClass.class).setup().get();
		ListView layerList = contentList(layers);
		assertEquals("餐飲美食", rows(layerList, R.id.title).get(2));
		tap(layerList, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(layers).getResultCode());
		assertEquals(2, shadowOf(layers).getResultIntent().getIntExtra("layer", -1));
		// The picker was not started for a result here, so its result is handed to the list by
		// hand.
		results.onActivityResult(0, shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
		shown.restart().start().resume();
		// Row 2 keeps the two food and drink places from the six keyword results.
		assertEquals(Arrays.asList("鼎泰豐信義店", "星巴克信義門市"),
				rows((ListView) results.findViewById(R.id.just_list), R.id.Name));
	}

	@Test
	public void phoneNumberFindsThePlacesWhoseNumberHoldsIt() {
		// Button 10 opens the phone number input dialog rather than a new screen.
		menu.findViewById(R.id.bt_mainmenu_10).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ids_native_find_phone_poi_input_title), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.username_edit)).setText("2381");
		// "2381" lies inside 02-2381-5566, so both station entries with that number are found.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		Intent started = next(menu);
		assertEquals(EFX5ResultType.FX5Result_kwpoi_phone, started.getSerializableExtra("nFindType"));

		PPGFindResultList results = open(PPGFindResultList.class, started);
		ListView list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("臺北車站", "臺北車站地下停車場"), rows(list, R.id.Name));
		tap(list, 1);
		javaSGisObjects place = shownOnMap(next(results));
		assertEquals("02-2381-5566", place.wszTel);
	}

	@Test
	public void nearbyCategoriesListThePlacesNearestToTheCarFirst() {
		// The nearby button opens the category layer directly, whatever the input method.
		Intent started = tapMenu(R.id.bt_mainmenu_6, 0);
		PPGFindClassLayer_S1 classes = open(PPGFindClassLayer_S1.class, started);
		ListView classList = contentList(classes);
		assertEquals("加油站", rows(classList, R.id.Name).get(0));
		tap(classList, 0);
		started = next(classes);
		assertEquals(EFX5ResultType.FX5Result_nearby, started.getSerializableExtra("nFindType"));
		PPGFindResultList results = open(PPGFindResultList.class, started);
		ListView list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("中油松江站", "中油信義站", "台塑石油內湖站"), rows(list, R.id.Name));
		// Rows are sorted by distance from the car, nearest first; distances under a kilometre are
		// shown in metres, as in 932m below.
		assertEquals(Arrays.asList("1.8km", "4.6km", "8.4km"), rows(list, R.id.Dist));

		// Built by hand with the nearby ordinal as "nfrom", the same value the category layer
		// passes on from a nearby search.
		classes = open(PPGFindClassLayer_S1.class,
				new Intent(app, PPGFindClassLayer_S1.class).putExtra("nfrom", EFX5ResultType.FX5Result_nearby.ordinal()));
		tap(contentList(classes), 2);
		PPGFindSubClassLayer_S1 kinds = open(PPGFindSubClassLayer_S1.class, next(classes));
		ListView kindList = contentList(kinds);
		assertEquals("小吃", rows(kindList, R.id.Name).get(5));
		tap(kindList, 5);
		results = open(PPGFindResultList.class, next(kinds));
		list = results.findViewById(R.id.just_list);
		assertEquals(Arrays.asList("寧夏夜市", "饒河街觀光夜市", "基隆廟口夜市"), rows(list, R.id.Name));
		// 932m, 6.0km and 24.5km: nearest first, measured from the car at the station.
		assertEquals(Arrays.asList("932m", "6.0km", "24.5km"), rows(list, R.id.Dist));
	}

	@Test
	public void nearbyFromTheMapGoesAroundTheShownPlaceAndFromNavigationBackToTheRoute() {
		PPGFindPage2 page = open(PPGFindPage2.class, tapMenu(R.id.bt_mainmenu_2, 1));
		((EditText) page.findViewById(R.id.qk_result)).setText("台北101");
		page.findViewById(R.id.find_result_find).performClick();
		PPGFindResultList results = open(PPGFindResultList.class, next(page));
		tap((ListView) results.findViewById(R.id.just_list), 0);
		MapView_S1 map = open(MapView_S1.class, next(results));
		map.findViewById(R.id.bt_mapview_nearby).performClick();
		Intent started = next(map);
		// "nfrom" 2 marks a search started from the map.
		assertEquals(2, started.getIntExtra("nfrom", -1));
		PPGFindClassLayer_S1 classes = open(PPGFindClassLayer_S1.class, started);
		tap(contentList(classes), 0);
		PPGMapNearByResultList nearMap = open(PPGMapNearByResultList.class, next(classes));
		ListView list = nearMap.findViewById(R.id.just_list);
		// Distances are measured from the shown place (台北101), not from the car, so 信義站 at 488m
		// now comes first; from the car it is second.
		assertEquals(Arrays.asList("中油信義站", "中油松江站", "台塑石油內湖站"), rows(list, R.id.Name));
		assertEquals(Arrays.asList("488m", "4.0km", "6.1km"), rows(list, R.id.Dist));
		tap(list, 0);
		assertEquals("中油信義站", shownOnMap(next(nearMap)).wcsName);

		// what the navigation screen's nearby button does (the screen itself needs the speech engine)
		PapagoJNI.GetNaviMapNearbyResultdata();
		// "nfrom" 1 marks a search started from navigation.
		classes = open(PPGFindClassLayer_S1.class, new Intent(app, PPGFindClassLayer_S1.class).putExtra("nfrom", 1));
		tap(contentList(classes), 0);
		PPGNaviNearByResultList nearCar = open(PPGNaviNearByResultList.class, next(classes));
		list = nearCar.findViewById(R.id.just_list);
		// Measured from the car again, so the order matches the nearby category list.
		assertEquals(Arrays.asList("中油松江站", "中油信義站", "台塑石油內湖站"), rows(list, R.id.Name));
		tap(list, 0);
		// Tapping a row goes back to the navigation screen and finishes the list.
		started = next(nearCar);
		assertEquals(Papago.getNaviSceneClass().getName(), started.getComponent().getClassName());
		assertTrue(nearCar.isFinishing());
	}
}
