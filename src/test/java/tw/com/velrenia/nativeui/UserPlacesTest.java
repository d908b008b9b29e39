/*
 * Drives the program's own-places screens under Robolectric, each test starting from a main menu
 * built after the engine is started and a GPS position near Taipei Main Station is delivered. A
 * test taps a button or list row, reads the intent that action queued with started(), and builds
 * that screen itself with open(). Results go back to the caller by hand through receiveResult. The
 * lists are read through their adapters with column() and rowIcon(). Coordinates travel as
 * integers in millionths of a degree, so 121.515 degrees becomes 121515000.
 */
package tw.com.velrenia.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.goyourlife.syncpoi.GoLifePoiProvider;
import com.ixretix.M11General.R;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;

import standin.ShadowPapagoJNI;
import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.ipoi.ipoiDBInfo;
import tw.com.velrenia.nativeui.ipoi.PPGiPOICountData;
import tw.com.velrenia.nativeui.ipoi.PPGiPOIEdit;
import tw.com.velrenia.nativeui.ipoi.PPGiPOILayerList;
import tw.com.velrenia.nativeui.ipoi.PPGiPOIList;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;
import tw.com.velrenia.nativeui.s1.PPGRecentList_S1;

/**
 * The user's own places: recent destinations, My POI with home and office, the iPOI store's
 * screens and the coordinate entry, each from the main menu (or started as Android would).
 */
@RunWith(RobolectricTestRunner.class)
public class UserPlacesTest {
	/**
	 * Shared by every helper that reads resources, services or started intents, so all of them see
	 * the same application and its queue of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by a fresh main menu in tests that need one after the old one has finished.
	 */
	private MainMenu_S1 menu;

	/**
	 * Runs in this order because the menu is built only after the engine is running and the GPS
	 * position is known. The position is the origin of every distance the lists show.
	 */
	@Before
	public void startAtTheMainMenu() throws Exception {
		// A static flag. unregister() clears it after each test so the next test sets it again on
		// its own.
		ShadowPapagoJNI.setRegistered(true);
		TestDevice.startEngine(app);
		// the car stands by Taipei Main Station
		gpsFix(121.515, 25.046);
		// setup() drives the menu through create, start and resume, so any screen it launches on
		// start is queued by then.
		menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		// what the start itself opened is done with
		TestDevice.settle();
		// Drains every intent queued so far, so the first started() in a test returns only what
		// that test's own action launched.
		while (started() != null)
			;
	}

	@After
	public void unregister() {
		// Clears the flag set before the engine started, so it does not leak into tests that run
		// later in the same process.
		ShadowPapagoJNI.setRegistered(false);
	}

	/** A GPS fix as Android hands it to the program's GPS listener. */
	private void gpsFix(double lon, double lat) {
		// The GPS provider is switched on in the shadow LocationManager so the program sees GPS as
		// available when the position arrives.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		// The position goes straight to the listener PapagoJNI holds, not through the
		// LocationManager. The time is stamped with now.
		PapagoJNI.gpsListener.onLocationChanged(fix);
	}

	/**
	 * Each call removes and returns the oldest queued start, or null once none is left. A second
	 * call never returns the same intent again.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The class check runs first, so a tap that launched the wrong screen fails with the two class
	 * names rather than building an unexpected activity.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The list a screen shows as its whole content. */
	private static ListView listOf(Activity screen) {
		// Assumes the list is the first child of the content view. Any other layout throws a
		// ClassCastException here.
		return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The texts of one view of every row, as the screen's adapter draws them. */
	private static List<String> column(ListView list, int viewId) {
		// Builds a fresh row view per position with a null convertView. The texts are what the
		// adapter produces now, not what the ListView has laid out.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
		return texts;
	}

	/**
	 * Returns 0 when no drawable of that name exists, so a wrong name fails the icon assertions
	 * rather than throwing.
	 */
	private int drawable(String name) {
		return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
	}

	/**
	 * Compares resource ids. For example, mypoiicon_0003 matches only if the adapter set the icon
	 * from that exact resource.
	 */
	private int rowIcon(ListView list, int row) {
		ImageView icon = list.getAdapter().getView(row, null, list).findViewById(R.id.image);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Several tests index these arrays, such as actions[1] and homeOffice[0], so the tests depend
	 * on each array's entry order.
	 */
	private String[] strings(int arrayId) {
		return app.getResources().getStringArray(arrayId);
	}

	/** An options menu item as the action bar hands it over. */
	private RoboMenuItem menuItem(int id, int titleId) {
		// Only the id and title are set. The screens under test pick their action from these.
		RoboMenuItem item = new RoboMenuItem(id);
		item.setTitle(app.getString(titleId));
		return item;
	}

	/** Taps a row, which opens its menu, and picks the menu item of that title. */
	private static void choose(ListView list, int row, String title) {
		// Expects the tap to open an AlertDialog as the latest dialog. Any other dialog type
		// throws a ClassCastException on the next line.
		shadowOf(list).performItemClick(row);
		// Items are matched by their toString() text against the string array entry, so a renamed
		// string in the array and the screen stay in step.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(items).performItemClick(i);
				return;
			}
		// Reached only when no item matched, so a missing action names itself in the failure.
		fail("no menu item " + title);
	}

	/**
	 * x and y are in millionths of a degree. For example, 121580600 is 121.5806 degrees east. The
	 * city is the same for every place built here.
	 */
	private static javaSMyPOIInfo place(String name, int x, int y) {
		javaSMyPOIInfo p = new javaSMyPOIInfo();
		p.wszName = name;
		p.wszCity = "Taipei City";
		p.pntGIS_X = x;
		p.pntGIS_Y = y;
		return p;
	}

	/**
	 * The distances run from the GPS position 121.515, 25.046. Longshan Temple lies 0.0151 degrees
	 * west and 0.0088 degrees south of it and shows 1.8km. Taipei Zoo is farther in both
	 * directions and shows 8.5km.
	 */
	@Test
	public void recentDestinationsAreListedNearestFirstShownOnTheMapAndDeleted() {
		// destinations picked earlier, as the search and map screens record them
		new javaSRecentInfo().addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_find, place("Taipei Zoo", 121580600, 24998400));
		// Each record is added through a new javaSRecentInfo, so the list's state is not held in
		// any one instance.
		new javaSRecentInfo().addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, place("Longshan Temple", 121499900, 25037200));
		new javaSRecentInfo().addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_find, place("National Palace Museum", 121548500, 25102400));
		// picked again: still one destination
		new javaSRecentInfo().addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, place("Longshan Temple", 121499900, 25037200));

		// Button 5 of the main menu opens the recent list.
		menu.findViewById(R.id.bt_mainmenu_5).performClick();
		PPGRecentList_S1 recent = open(PPGRecentList_S1.class, started());
		ListView list = listOf(recent);
		// Four adds but three rows: the second Longshan Temple add, with the same name and
		// coordinates, does not make a new row. The rows are ordered by the distances in the next
		// assertion.
		assertEquals(Arrays.asList("Longshan Temple", "National Palace Museum", "Taipei Zoo"), column(list, R.id.Name));
		// Ascending distances confirm the nearest-first order: 1.8, then 7.1, then 8.5 km.
		assertEquals(Arrays.asList("1.8km", "7.1km", "8.5km"), column(list, R.id.Dist));
		assertEquals(drawable("recenttype_0001"), rowIcon(list, 0));

		String[] actions = strings(R.array.ids_native_strarray_recent_selectaction);
		// Entry 1 of the action array shows a row on the map. The chosen row is passed as a
		// javaSGisObjects under the key gisobj, with the stored coordinates unchanged.
		choose(list, 1, actions[1]);
		Intent map = started();
		assertEquals(MapView_S1.class.getName(), map.getComponent().getClassName());
		javaSGisObjects shown = (javaSGisObjects) map.getSerializableExtra("gisobj");
		assertEquals("National Palace Museum", shown.wcsName);
		assertEquals(121548500, shown.pntPnt_X);
		assertEquals(25102400, shown.pntPnt_Y);

		// Entry 2 deletes row 0. The adapter shows the change at once, without reopening the
		// screen.
		choose(list, 0, actions[2]);
		assertEquals(Arrays.asList("National Palace Museum", "Taipei Zoo"), column(list, R.id.Name));

		// Options item 1 clears the whole list, but only after its confirmation dialog's positive
		// button is pressed.
		shadowOf(recent).clickMenuItem(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		// The count is read only after TestDevice.settle(), the same step setup runs after the
		// start.
		assertEquals(0, list.getAdapter().getCount());
		// a new start of the screen finds none either
		menu.findViewById(R.id.bt_mainmenu_5).performClick();
		// Reopening the screen checks that the clearing was stored, not only removed from this
		// adapter.
		assertEquals(0, listOf(open(PPGRecentList_S1.class, started())).getAdapter().getCount());
	}

	@Test
	public void myPoiListSortsShowsOnTheMapAndDeletes() {
		// The click handler is called directly with a null view, so it does not read its argument.
		menu.onMainMenuMyPOIClick(null);
		Intent intent = started();
		assertEquals(PPGMyPOIList.class.getName(), intent.getComponent().getClassName());
		ActivityController<PPGMyPOIList> screen = Robolectric.buildActivity(PPGMyPOIList.class, intent).setup();
		PPGMyPOIList mine = screen.get();
		ListView list = listOf(mine);
		// newest first
		assertEquals(Arrays.asList("Shilin Night Market", "Taipei 101", "Taipei Main Station"), column(list, R.id.Name));
		// 287m shows in metres and the others in km, so short and long distances use different
		// units.
		assertEquals(Arrays.asList("4.8km", "5.2km", "287m"), column(list, R.id.Dist));
		assertEquals(drawable("mypoiicon_0001"), rowIcon(list, 0));

		// Item 3 orders by distance, nearest first: 287m, 4.8km, 5.2km.
		shadowOf(mine).clickMenuItem(3);
		assertEquals(Arrays.asList("Taipei Main Station", "Shilin Night Market", "Taipei 101"), column(list, R.id.Name));
		// Item 4 gives the exact reverse of that order.
		shadowOf(mine).clickMenuItem(4);
		assertEquals(Arrays.asList("Taipei 101", "Shilin Night Market", "Taipei Main Station"), column(list, R.id.Name));
		// Item 2 ranks by use. The loop below makes Taipei 101 pass the station, and this order
		// must be active for that to show.
		shadowOf(mine).clickMenuItem(2);
		assertEquals(Arrays.asList("Shilin Night Market", "Taipei Main Station", "Taipei 101"), column(list, R.id.Name));

		String[] actions = strings(R.array.ids_native_strarray_mypoi_selectaction);
		// Taipei 101, shown on the map three times more, is used more than the station (4 to 3)
		for (int i = 0; i < 3; i++) {
			choose(list, 2, actions[0]);
			Intent map = started();
			assertEquals(MapView_S1.class.getName(), map.getComponent().getClassName());
			assertEquals("Taipei 101", ((javaSMyPOIInfo) map.getSerializableExtra("mypoiobj")).wszName);
			// back from the map
			screen.pause().resume();
		}
		// After three map showings Taipei 101 moves above the station. The list refreshes on
		// resume, which pause().resume() runs each time.
		assertEquals(Arrays.asList("Shilin Night Market", "Taipei 101", "Taipei Main Station"), column(list, R.id.Name));

		// Entry 2 of the action array deletes. Row 0 is Shilin Night Market.
		choose(list, 0, actions[2]);
		assertEquals(Arrays.asList("Taipei 101", "Taipei Main Station"), column(list, R.id.Name));
		// the engine keeps the order chosen and the deletion
		menu.onMainMenuMyPOIClick(null);
		// A fresh list screen shows both the item 2 order and the deletion, so both were stored
		// rather than held only in this screen.
		assertEquals(Arrays.asList("Taipei 101", "Taipei Main Station"), column(listOf(open(PPGMyPOIList.class, started())), R.id.Name));
	}

	@Test
	public void myPoiEditSavesTheFieldsAndTheCategoryFromThePicker() {
		menu.onMainMenuMyPOIClick(null);
		PPGMyPOIList mine = open(PPGMyPOIList.class, started());
		ListView list = listOf(mine);
		// Entry 1 of the action array edits. The editor is started for a result, so it is read
		// through getNextStartedActivityForResult, not started().
		choose(list, 1, strings(R.array.ids_native_strarray_mypoi_selectaction)[1]);
		// The same request intent is handed back to receiveResult later, so the list can match the
		// answer to its request.
		ShadowActivity.IntentForResult toEdit = shadowOf(mine).getNextStartedActivityForResult();
		PPGMyPOIEdit edit = open(PPGMyPOIEdit.class, toEdit.intent);
		assertEquals("Taipei 101", ((EditText) edit.findViewById(R.id.mypoieditname)).getText().toString());
		assertEquals("General", ((TextView) edit.findViewById(R.id.mypoiedittype)).getText().toString());

		edit.findViewById(R.id.mypoiedittype).performClick();
		ShadowActivity.IntentForResult toPicker = shadowOf(edit).getNextStartedActivityForResult();
		// The picker rows are the seven categories in order. The icon for category index n is
		// mypoiicon_000n, so Sights at index 3 uses mypoiicon_0003.
		PPGMyPOILayerList picker = open(PPGMyPOILayerList.class, toPicker.intent);
		ListView layers = listOf(picker);
		assertEquals(Arrays.asList("General", "Food", "Shopping", "Sights", "Home", "Office", "Other"), column(layers, R.id.title));
		shadowOf(layers).performItemClick(3);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are passed on by hand. No real activity stack exists
		// to deliver them.
		shadowOf(edit).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Sights", ((TextView) edit.findViewById(R.id.mypoiedittype)).getText().toString());
		// The icon follows the chosen category as soon as the picker answers, before anything is
		// saved.
		assertEquals(drawable("mypoiicon_0003"), shadowOf(((ImageView) edit.findViewById(R.id.mypoiicontel)).getDrawable()).getCreatedFromResId());

		((EditText) edit.findViewById(R.id.mypoieditname)).setText("Taipei 101 Observatory");
		((EditText) edit.findViewById(R.id.mypoieditcomm)).setText("89th floor");
		edit.findViewById(R.id.SavePoiBtn).performClick();
		assertTrue(edit.isFinishing());
		// isChange true is what the list reacts to. The next receiveResult redraws row 1 with the
		// new name and icon.
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("isChange", false));
		shadowOf(mine).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(Arrays.asList("Shilin Night Market", "Taipei 101 Observatory", "Taipei Main Station"), column(list, R.id.Name));
		assertEquals(drawable("mypoiicon_0003"), rowIcon(list, 1));

		// a name left empty is a mistake: the place keeps its name, the other fields are saved
		choose(list, 1, strings(R.array.ids_native_strarray_mypoi_selectaction)[1]);
		toEdit = shadowOf(mine).getNextStartedActivityForResult();
		edit = open(PPGMyPOIEdit.class, toEdit.intent);
		// The comment saved in the first edit is loaded back, so every field went to the store,
		// not only the name.
		assertEquals("89th floor", ((EditText) edit.findViewById(R.id.mypoieditcomm)).getText().toString());
		((EditText) edit.findViewById(R.id.mypoieditname)).setText("");
		((EditText) edit.findViewById(R.id.mypoiedittel)).setText("02-8101-8898");
		edit.findViewById(R.id.SavePoiBtn).performClick();
		shadowOf(mine).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The empty name was rejected but the screen still returned, so the old name stays while
		// the phone number is kept.
		assertEquals("Taipei 101 Observatory", column(list, R.id.Name).get(1));
		choose(list, 1, strings(R.array.ids_native_strarray_mypoi_selectaction)[1]);
		edit = open(PPGMyPOIEdit.class, shadowOf(mine).getNextStartedActivityForResult().intent);
		assertEquals("Taipei 101 Observatory", ((EditText) edit.findViewById(R.id.mypoieditname)).getText().toString());
		assertEquals("02-8101-8898", ((EditText) edit.findViewById(R.id.mypoiedittel)).getText().toString());
	}

	@Test
	public void homeAndOfficeAreChosenDrivenToAndCancelled() {
		// Entry 0 sets home, 1 sets office, 2 cancels home and 3 cancels office, as the steps
		// below use them.
		String[] homeOffice = strings(R.array.ids_native_strarray_mypoi_selectaction_home_office);
		// no home yet: the button asks for one from the saved places
		menu.findViewById(R.id.bt_mainmenu_3).performClick();
		assertEquals(app.getString(R.string.ids_native_alert_msg5), ShadowToast.getTextOfLatestToast());
		Intent pick = started();
		assertEquals("Home", pick.getStringExtra("Target"));
		PPGMyPOIList mine = open(PPGMyPOIList.class, pick);
		// Opened with Target Home, a plain tap on a row makes it home at once, with no action menu
		// in between.
		shadowOf(listOf(mine)).performItemClick(2);
		assertEquals("Taipei Main Station " + homeOffice[0], ShadowToast.getTextOfLatestToast());
		// The Home category is index 4, hence mypoiicon_0004.
		assertEquals(drawable("mypoiicon_0004"), rowIcon(listOf(mine), 2));

		// With a home set, the same button starts navigation and finishes the main menu. That is
		// why a new menu is built before the next step.
		menu.findViewById(R.id.bt_mainmenu_3).performClick();
		assertEquals(NaviScene_S1.class.getName(), started().getComponent().getClassName());
		assertTrue(menu.isFinishing());

		// the office from the list's own menu; the station, home already, becomes the office too
		menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		// Button 4 is the office button. Without an office it shows its own toast and asks for a
		// place with Target Office.
		menu.findViewById(R.id.bt_mainmenu_4).performClick();
		assertEquals(app.getString(R.string.ids_native_alert_msg4), ShadowToast.getTextOfLatestToast());
		assertEquals("Office", started().getStringExtra("Target"));
		menu.onMainMenuMyPOIClick(null);
		ListView list = listOf(open(PPGMyPOIList.class, started()));
		// The row chosen is the one that is already home, so one place can hold both roles.
		choose(list, 2, homeOffice[1]);
		menu.findViewById(R.id.bt_mainmenu_4).performClick();
		// Now the office button navigates too, once an office exists.
		assertEquals(NaviScene_S1.class.getName(), started().getComponent().getClassName());

		// both drives are recent destinations now: the same place, listed once
		Robolectric.buildActivity(MainMenu_S1.class).setup().get().findViewById(R.id.bt_mainmenu_5).performClick();
		// Both drives went to the same place, and the recent list keeps it once.
		assertEquals(Arrays.asList("Taipei Main Station"), column(listOf(open(PPGRecentList_S1.class, started())), R.id.Name));

		// no longer home: the station stays the office, in the office category
		choose(list, 2, homeOffice[2]);
		// Cancelling home leaves the office role, so the icon becomes Office, index 5.
		assertEquals(drawable("mypoiicon_0005"), rowIcon(list, 2));
		menu = Robolectric.buildActivity(MainMenu_S1.class).setup().get();
		menu.findViewById(R.id.bt_mainmenu_3).performClick();
		assertEquals("Home", started().getStringExtra("Target"));
		menu.onMainMenuMyPOIClick(null);
		list = listOf(open(PPGMyPOIList.class, started()));
		choose(list, 2, homeOffice[3]);
		// With both roles gone the category falls back to General, index 0.
		assertEquals(drawable("mypoiicon_0000"), rowIcon(list, 2));
		menu.findViewById(R.id.bt_mainmenu_4).performClick();
		assertEquals("Office", started().getStringExtra("Target"));
	}

	/** A POI of the local iPOI store, as the map screens save it. */
	private ProfilePoiGpsDataData storePoi(String name, int category, String x, String y) {
		// The category is set through poi.category.id. The coordinates are decimal-degree strings
		// with six decimals, unlike the integer form used elsewhere.
		ProfilePoiGpsDataData poi = new ProfilePoiGpsDataData();
		poi.name = name;
		poi.address = name + " Rd. 1";
		poi.category.id = category;
		poi.gpsDataData.x = x;
		poi.gpsDataData.y = y;
		// STATUS_ADD with a null third argument, against the search-record call below that passes
		// a category there.
		return ipoiController.AddPOI(poi, ipoiDBInfo.STATUS_ADD, null, app);
	}

	/**
	 * Indexes CategoryStr directly, so an id outside the array throws.
	 */
	private static String category(int id) {
		return ipoiDBInfo.CategoryStr[id];
	}

	@Test
	public void iPoiListFiltersMovesHomeSortsShowsAndDeletes() {
		// Stored oldest first. The list shows them newest first.
		storePoi("Din Tai Fung", 1, "121.529600", "25.033500");
		storePoi("Huashan 1914", 3, "121.529500", "25.044100");
		storePoi("Ximending", 2, "121.507000", "25.042000");
		// no menu of this edition opens the iPOI screens: they are started as Android would
		PPGiPOIList ipoi = Robolectric.buildActivity(PPGiPOIList.class,
				new Intent(app, PPGiPOIList.class).putExtra("LIST_TYPE", 201)).setup().get();
		// This screen has its own list view id, so listOf() is not used for it.
		ListView list = ipoi.findViewById(R.id.listView_POI);
		// newest first, with the category and the distance from here
		assertEquals(Arrays.asList("Ximending", "Huashan 1914", "Din Tai Fung"), column(list, R.id.Name));
		assertEquals(Arrays.asList(category(2), category(3), category(1)), column(list, R.id.CityTown));
		// Ximending is 0.008 degrees west and 0.004 degrees south of the GPS position and shows
		// 921m.
		assertEquals(Arrays.asList("921m", "1.5km", "2.0km"), column(list, R.id.Dist));

		((EditText) ipoi.findViewById(R.id.SearchInput)).setText("Hua");
		assertEquals(Arrays.asList("Huashan 1914"), column(list, R.id.Name));
		String[] homeOffice = strings(R.array.ids_native_strarray_mypoi_selectaction_home_office);
		// The action works on the filtered row 0, which is Huashan 1914, not the first row of the
		// whole list.
		choose(list, 0, homeOffice[0]);
		// the filter stays: only the moved place, now in the home category
		assertEquals(Arrays.asList(category(ipoiDBInfo.CATEGORY_HOME)), column(list, R.id.CityTown));
		((EditText) ipoi.findViewById(R.id.SearchInput)).setText("");
		// the list is shown whole again
		assertEquals(Arrays.asList(category(2), category(ipoiDBInfo.CATEGORY_HOME), category(1)), column(list, R.id.CityTown));

		// The sort-by-category item reorders to category 1, category 2, then the home place.
		ipoi.onOptionsItemSelected(menuItem(4, R.string.ids_native_mypoi_sortlayer));
		assertEquals(Arrays.asList("Din Tai Fung", "Ximending", "Huashan 1914"), column(list, R.id.Name));
		String[] actions = strings(R.array.ids_native_strarray_mypoi_findresult);
		// In this screen entry 1 of the find-result array shows the place on the map, passed as
		// javaSMyPOIInfo under mypoiobj. The string coordinates are converted to millionths of a
		// degree.
		choose(list, 1, actions[1]);
		Intent map = started();
		assertEquals(MapView_S1.class.getName(), map.getComponent().getClassName());
		javaSMyPOIInfo shown = (javaSMyPOIInfo) map.getSerializableExtra("mypoiobj");
		assertEquals("Ximending", shown.wszName);
		assertEquals(121507000, shown.pntGIS_X);
		assertEquals(25042000, shown.pntGIS_Y);

		// Entry 3 deletes, after its dialog is confirmed.
		choose(list, 0, actions[3]);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		assertEquals(Arrays.asList("Ximending", "Huashan 1914"), column(list, R.id.Name));
		// The store itself now holds two records, not only the adapter.
		assertEquals(2, ipoiController.GetAllPoiList(false, true, 147, app).size());
	}

	@Test
	public void iPoiSearchRecordIsNavigatedToAndBecomesARecentDestination() {
		// No address or category object is set, unlike storePoi.
		ProfilePoiGpsDataData record = new ProfilePoiGpsDataData();
		record.name = "Taipei Arena";
		record.gpsDataData.x = "121.549900";
		record.gpsDataData.y = "25.051900";
		// A search record is stored with STATUS_NONE and the search-record category. LIST_TYPE 202
		// lists it.
		ipoiController.AddPOI(record, ipoiDBInfo.STATUS_NONE, ipoiDBInfo.CATEGORY_SEARCH_RECORD, app);
		// the list of search records
		PPGiPOIList records = Robolectric.buildActivity(PPGiPOIList.class,
				new Intent(app, PPGiPOIList.class).putExtra("LIST_TYPE", 202)).setup().get();
		// The records list uses the same view ids as the stored-places list.
		ListView list = records.findViewById(R.id.listView_POI);
		assertEquals(Arrays.asList("Taipei Arena"), column(list, R.id.Name));
		// Entry 0 navigates. The records screen finishes itself once navigation starts.
		choose(list, 0, strings(R.array.ids_native_strarray_mypoi_findresult)[0]);
		assertEquals(NaviScene_S1.class.getName(), started().getComponent().getClassName());
		assertTrue(records.isFinishing());

		menu.findViewById(R.id.bt_mainmenu_5).performClick();
		ListView recent = listOf(open(PPGRecentList_S1.class, started()));
		assertEquals(Arrays.asList("Taipei Arena"), column(recent, R.id.Name));
		// Navigating also made a recent destination, and its distance is measured from the GPS
		// position: 0.0349 degrees east and 0.0059 degrees north shows 3.6km.
		assertEquals(Arrays.asList("3.6km"), column(recent, R.id.Dist));
	}

	/** The account app of the device, as far as the iPOI screens ask it. */
	public static class CompanionApps extends ContentProvider {
		/**
		 * Nothing needs setting up: every query builds its answer fresh.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every query, whatever its uri, projection or selection, gets this one-column,
			// one-row cursor.
			MatrixCursor row = new MatrixCursor(new String[] { "value" });
			row.addRow(new Object[] { "gid: '7'\ngoose:\n  fullname: Amy Lin\n  username: amy@example.com\ngotoUserActionUrl: ''\n" });
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void iPoiEditFromTheListSavesTheCategoryFromThePickerAndTheCountIsCleared() {
		// Both providers are registered before any screen is built, so their authorities resolve
		// when the count screen queries them.
		Robolectric.setupContentProvider(GoLifePoiProvider.class, "com.goyourlife.syncpoi.GoLifePoiProvider");
		Robolectric.setupContentProvider(CompanionApps.class, "com.goyourlife.account");
		storePoi("Din Tai Fung", 1, "121.529600", "25.033500");
		storePoi("Huashan 1914", 3, "121.529500", "25.044100");
		// get(1) is Huashan 1914, the second stored. It is also row 0 below, since the list shows
		// newest first.
		LocalProfilePoiGpsDataData stored = ipoiController.GetAllPoiList(false, true, 147, app).get(1);

		PPGiPOIList ipoi = Robolectric.buildActivity(PPGiPOIList.class,
				new Intent(app, PPGiPOIList.class).putExtra("LIST_TYPE", 201)).setup().get();
		ListView list = ipoi.findViewById(R.id.listView_POI);
		// Here entry 1 of the My POI action array edits an iPOI row.
		choose(list, 0, strings(R.array.ids_native_strarray_mypoi_selectaction)[1]);
		ShadowActivity.IntentForResult toEdit = shadowOf(ipoi).getNextStartedActivityForResult();
		PPGiPOIEdit edit = open(PPGiPOIEdit.class, toEdit.intent);
		assertEquals("Huashan 1914", ((EditText) edit.findViewById(R.id.ipoieditname)).getText().toString());
		assertEquals(category(3), ((EditText) edit.findViewById(R.id.ipoiedittype)).getText().toString());
		edit.findViewById(R.id.ipoiedittype).performClick();
		ShadowActivity.IntentForResult toPicker = shadowOf(edit).getNextStartedActivityForResult();
		PPGiPOILayerList picker = open(PPGiPOILayerList.class, toPicker.intent);
		ListView layers = listOf(picker);
		// The picker offers one row fewer than CategoryStr holds.
		assertEquals(ipoiDBInfo.CategoryStr.length - 1, layers.getAdapter().getCount());
		assertEquals(category(7), column(layers, R.id.title).get(7));
		// Row 7 shows CategoryStr[7], and picking it sets category 7 on the record.
		shadowOf(layers).performItemClick(7);
		shadowOf(edit).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(category(7), ((EditText) edit.findViewById(R.id.ipoiedittype)).getText().toString());

		((EditText) edit.findViewById(R.id.ipoieditcomm)).setText("Creative park");
		RoboMenu options = new RoboMenu(edit);
		edit.onCreateOptionsMenu(options);
		edit.onOptionsItemSelected(options.findMenuItem("SavePOI"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.settle();
		// The result code is read only after the save's confirmation and TestDevice.settle().
		assertEquals(123, shadowOf(edit).getResultCode());
		LocalProfilePoiGpsDataData saved = ipoiController.QueryPoiData(null, stored.LocalID, app);
		assertEquals(7, saved.CategoryID.intValue());
		assertEquals("Creative park", saved.PoiData.description);
		// back on the list, which shows the edited place again
		shadowOf(ipoi).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
		// A null result intent is enough. The list reloads and row 0 shows the new category.
		assertEquals(category(7), column(list, R.id.CityTown).get(0));

		// Built without an intent. It reads the account name from the CompanionApps row and the
		// count from the store.
		PPGiPOICountData count = Robolectric.buildActivity(PPGiPOICountData.class).setup().get();
		// The text counts the two records stored in this test.
		assertEquals("Amy Lin has saved 2 places.", ((EditText) count.findViewById(R.id.fun_checkin_edt2)).getText().toString());
		count.findViewById(R.id.fun_checkin_button).performClick();
		// The count screen's button empties the store, so the count afterwards is zero.
		assertEquals(0, ipoiController.GetAllPoiList(false, true, 147, app).size());
	}

	@Test
	public void coordinatesStartAtTheGpsPointAndOpenTheMapAtTheEnteredOne() {
		// Button 9 opens the coordinate tabs. Only its class is checked; the tabs are built one by
		// one below.
		menu.findViewById(R.id.bt_mainmenu_9).performClick();
		open(PPGCoordidateTab.class, started());
		// its two tabs, as the tab host starts them: degrees, minutes and seconds, then decimal degrees
		PPGCoordWGS841 dms = Robolectric.buildActivity(PPGCoordWGS841.class).setup().get();
		// Collected in layout order: longitude hemisphere, degrees, minutes, seconds, then the
		// same for latitude.
		List<String> shown = new ArrayList<String>();
		for (int id : new int[] { R.id.btn_wgs84_1_lo_ew, R.id.edt_wgs84_1_lo_d, R.id.edt_wgs84_1_lo_m, R.id.edt_wgs84_1_lo_s,
				R.id.btn_wgs84_1_la_sn, R.id.edt_wgs84_1_la_d, R.id.edt_wgs84_1_la_m, R.id.edt_wgs84_1_la_s })
			shown.add(((TextView) dms.findViewById(id)).getText().toString());
		// 121.515 degrees is 121 degrees, 0.515 × 60 = 30.9 gives 30 minutes, and 0.9 × 60 = 54.0
		// seconds. 25.046 gives 2 minutes and 45.6 seconds the same way.
		assertEquals(Arrays.asList(app.getString(R.string.ids_native_mapcoor_coro_e), "121", "30", "54.0",
				app.getString(R.string.ids_native_mapcoor_coro_n), "25", "2", "45.6"), shown);
		// south of the equator at the same latitude
		dms.findViewById(R.id.btn_wgs84_1_la_sn).performClick();
		// OK converts back to millionths of a degree. The toggled latitude hemisphere only flips
		// the sign of y.
		dms.findViewById(R.id.btn_wgs84_1_ok).performClick();
		javaSGisObjects at = (javaSGisObjects) started().getSerializableExtra("gisobj");
		assertEquals(121515000, at.pntPnt_X);
		// The longitude is unchanged at 121515000.
		assertEquals(-25046000, at.pntPnt_Y);

		// The decimal tab also starts at the GPS position, printed with six decimals.
		PPGCoordWGS842 decimal = Robolectric.buildActivity(PPGCoordWGS842.class).setup().get();
		EditText lon = decimal.findViewById(R.id.edt_wgs84_2_lo_d);
		EditText lat = decimal.findViewById(R.id.edt_wgs84_2_la_d);
		assertEquals("121.515000", lon.getText().toString());
		assertEquals("25.046000", lat.getText().toString());

		// a longitude past 180 degrees is a mistake: nothing opens
		lon.setText("200.5");
		// The value is rejected: no screen is queued, yet the tab finishes.
		decimal.findViewById(R.id.btn_wgs84_2_ok).performClick();
		assertNull(started());
		assertTrue(decimal.isFinishing());

		// A fresh tab is built because the previous one has finished.
		decimal = Robolectric.buildActivity(PPGCoordWGS842.class).setup().get();
		((EditText) decimal.findViewById(R.id.edt_wgs84_2_lo_d)).setText("121.564470");
		((EditText) decimal.findViewById(R.id.edt_wgs84_2_la_d)).setText("25.033970");
		decimal.findViewById(R.id.btn_wgs84_2_ok).performClick();
		Intent map = started();
		assertEquals(MapView_S1.class.getName(), map.getComponent().getClassName());
		at = (javaSGisObjects) map.getSerializableExtra("gisobj");
		// Six decimals map exactly: 121.564470 becomes 121564470.
		assertEquals(121564470, at.pntPnt_X);
		assertEquals(25033970, at.pntPnt_Y);
	}
}
