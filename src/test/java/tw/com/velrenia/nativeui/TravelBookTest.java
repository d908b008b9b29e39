/*
 * Tests the travel book, the traffic event list and the branch list with the engine's stub data,
 * running each screen under Robolectric. Distances depend on the GPS position held in PapagoJNI's
 * static longitude and latitude in millionths of a degree; before() sets a fix near the city hall
 * and noFix() clears it after each test. The travel book test follows a book from the book list to
 * its places. It narrows them by keyword, city and type, then opens a place page and its map. The
 * traffic test writes the received traffic file itself and rebuilds the screen for each file, and
 * the branch test opens the list twice to check that the bundled file is copied once and listed
 * once.
 */
package tw.com.velrenia.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.TestDevice;
import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSTBookInfo;
import tw.com.velrenia.nativeui.s1.PPGTBooKBookData;
import tw.com.velrenia.nativeui.s1.PPGTBooKBookDataContent;
import tw.com.velrenia.nativeui.s1.PPGTBookBookList;

/** The travel book, the traffic events list and the branch list, with the engine's data. */
@RunWith(RobolectricTestRunner.class)
public class TravelBookTest {
	/**
	 * The test application under Robolectric.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// The engine must start before the fix is written into the static fields.
		TestDevice.startEngine(app);
		// a GPS fix near Taipei City Hall
		PapagoJNI.longitude = 121564000;
		PapagoJNI.latitude = 25037000;
	}

	@After
	public void noFix() {
		// The static fields keep their values between tests, so the fix is cleared after each one.
		PapagoJNI.longitude = 0;
		PapagoJNI.latitude = 0;
	}

	/** The texts a list shows in the view of that id, row by row. */
	private static List<String> rows(ListView list, int id) {
		// Settles first so that filtering started by a text change or a dialog choice has finished
		// before the rows are read.
		TestDevice.settle();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	/**
	 * Does not settle; the callers read rows() or the next started activity afterwards.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * A mutable ArrayList, so equals compares it with the lists rows() returns.
	 */
	private static List<String> list(String... texts) {
		List<String> l = new ArrayList<String>();
		for (String t : texts)
			l.add(t);
		return l;
	}

	@Test
	public void travelBookListsBooksNarrowsPlacesAndShowsAPage() throws Exception {
		PPGTBookBookList books = Robolectric.buildActivity(PPGTBookBookList.class).setup().get();
		ListView bookList = (ListView) shadowOf(books).getContentView();
		assertEquals(list("台灣小吃之旅", "台灣景點巡禮"), rows(bookList, R.id.title));
		tap(bookList, 0);
		Intent opened = shadowOf(books).getNextStartedActivity();
		assertEquals(PPGTBooKBookData.class.getName(), opened.getComponent().getClassName());
		// The chosen book travels to the book screen as the serializable "bookobj" extra.
		assertEquals("台灣小吃之旅", ((javaSTBookInfo) opened.getSerializableExtra("bookobj")).strTitle);

		PPGTBooKBookData book = Robolectric.buildActivity(PPGTBooKBookData.class, opened).setup().get();
		ListView places = book.findViewById(R.id.lv_TBook_ResultList);
		assertEquals(list("台北101觀景台", "永康街牛肉麵", "士林夜市", "淡水老街阿給", "逢甲夜市", "赤崁擔仔麵", "六合夜市"),
				rows(places, R.id.Name));
		// The seven places are sorted by distance from the fix near the city hall, nearest first.
		assertEquals(list("348m", "3.5km", "6.9km", "19.3km", "133.4km", "265.6km", "296.8km"), rows(places, R.id.Dist));
		assertEquals("台北市信義區", rows(places, R.id.CityTown).get(0));

		EditText keyword = book.findViewById(R.id.et_TBook_SearchInput);
		keyword.setText("夜市");
		// The keyword keeps places whose name holds it; a keyword with no match leaves an empty
		// list.
		assertEquals(list("士林夜市", "逢甲夜市", "六合夜市"), rows(places, R.id.Name));
		keyword.setText("拉麵");
		assertEquals(0, places.getAdapter().getCount());
		keyword.setText("夜市");

		// Menu item 1 opens the city choice: five cities and then "All Cities" at position 5.
		shadowOf(book).clickMenuItem(1);
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, cities.getListView().getAdapter().getCount());
		assertEquals("All Cities", cities.getListView().getAdapter().getItem(5));
		// cancelling the dialog leaves the list as it was
		cities.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestDevice.settle();
		assertFalse(cities.isShowing());
		assertEquals(3, places.getAdapter().getCount());
		shadowOf(book).clickMenuItem(1);
		// City 0 narrows the three 夜市 places to one, and item 5 brings all three back.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(list("士林夜市"), rows(places, R.id.Name));
		shadowOf(book).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals(3, places.getAdapter().getCount());

		keyword.setText("");
		// With the keyword cleared, menu item 2 picks a place type, and type 1 (景點) leaves the one
		// sight.
		shadowOf(book).clickMenuItem(2);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("景點", types.getListView().getAdapter().getItem(1));
		shadowOf(types).clickOnItem(1);
		assertEquals(list("台北101觀景台"), rows(places, R.id.Name));
		tap(places, 0);
		Intent page = shadowOf(book).getNextStartedActivity();
		assertEquals(PPGTBooKBookDataContent.class.getName(), page.getComponent().getClassName());

		PPGTBooKBookDataContent content = Robolectric.buildActivity(PPGTBooKBookDataContent.class, page).setup().get();
		assertEquals("台北101觀景台", ((TextView) content.findViewById(R.id.tv_tbook_name)).getText().toString());
		assertEquals("台北市信義區信義路五段7號89樓", ((TextView) content.findViewById(R.id.tv_tbook_addr)).getText().toString());
		assertEquals("02-8101-0007", ((TextView) content.findViewById(R.id.tv_tbook_tel)).getText().toString());
		assertEquals("登高眺望台北盆地。", ((TextView) content.findViewById(R.id.tv_tbook_com)).getText().toString());
		assertEquals(2, ((ViewFlipper) content.findViewById(R.id.VF_Photo)).getChildCount());
		// The options menu is built by hand so that its item 1, which opens the map, can be
		// selected directly.
		RoboMenu menu = new RoboMenu(content);
		content.onCreateOptionsMenu(menu);
		content.onOptionsItemSelected(menu.getItem(1));
		Intent map = shadowOf(content).getNextStartedActivity();
		assertEquals(Papago.getMapViewClass().getName(), map.getComponent().getClassName());
		javaSGisObjects place = (javaSGisObjects) map.getSerializableExtra("gisobj");
		assertEquals("台北101觀景台", place.wcsName);
		// 121564500 is 121.5645°, just east of the fix at 121.564°.
		assertEquals(121564500, place.pntPnt_X);

		// a page without photos hides the photo area
		keyword.setText("牛肉麵");
		// Type 3 with the keyword 牛肉麵 leaves the noodle place, whose page has no photos.
		shadowOf(book).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		tap(places, 0);
		PPGTBooKBookDataContent noPhotos = Robolectric.buildActivity(PPGTBooKBookDataContent.class,
				shadowOf(book).getNextStartedActivity()).setup().get();
		assertEquals("紅燒牛肉麵，湯頭濃郁。", ((TextView) noPhotos.findViewById(R.id.tv_tbook_com)).getText().toString());
		assertEquals(View.GONE, noPhotos.findViewById(R.id.ll_content_photo_info).getVisibility());
	}

	@Test
	public void trafficEventsOfTheTrafficFileListNearestFirstAndOpenOnTheMap() throws Exception {
		// The path where a downloaded traffic file lands; it is deleted first so the screen starts
		// with no file.
		File received = new File(PapagoJNI.TMC8AFilePath(), PapagoJNI.TMC8AFileName);
		received.delete();
		// no traffic file received yet: declining the download closes the screen
		Activity first = Robolectric.buildActivity(PPGTMCList_Combo.class).setup().get();
		// The screen asks whether to download; declining it with no file present finishes the
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestDevice.settle();
		assertTrue(first.isFinishing());

		// the traffic file as the download leaves it
		received.getParentFile().mkdirs();
		Files.copy(new File("stubs/services/data/mapupdate/tmc/PRS_MTMC8A.bin").toPath(), received.toPath());
		PPGTMCList_Combo events = Robolectric.buildActivity(PPGTMCList_Combo.class).setup().get();
		// The same question appears with a file present, but declining now leaves the screen open
		// on the file's events.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestDevice.settle();
		assertFalse(events.isFinishing());
		ListView list = events.findViewById(R.id.TMC_ListView);
		assertEquals(list("國道3號 南向 中和-土城", "國道1號 北向 汐止-五堵", "台64線 東向 五股-新莊", "國道1號 南向 台中-南屯",
				"國道1號 北向 高雄-楠梓"), rows(list, R.id.Name));
		// The events are sorted by distance from the fix near the city hall, nearest first.
		assertEquals(list("9.5km", "9.9km", "11.7km", "137.5km", "287.0km"), rows(list, R.id.Dist));
		// The CityTown view shows the event's kind and detail for each row.
		assertEquals("車禍 佔用內側車道", rows(list, R.id.CityTown).get(0));
		tap(list, 1);
		Intent map = shadowOf(events).getNextStartedActivity();
		assertEquals(Papago.getMapViewClass().getName(), map.getComponent().getClassName());
		javaSGisObjects event = (javaSGisObjects) map.getSerializableExtra("gisobj");
		// The map place joins the event's title and detail with a line break.
		assertEquals("國道1號 北向 汐止-五堵\n車多壅塞 時速20公里", event.wcsName);
		assertEquals(121655000, event.pntPnt_X);
		assertEquals(25070000, event.pntPnt_Y);

		// another file, another list
		Files.write(received.toPath(), "3|國道3號 北向 木柵-深坑|車禍|121580000|24999000\n".getBytes("UTF-8"));
		PPGTMCList_Combo other = Robolectric.buildActivity(PPGTMCList_Combo.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(list("國道3號 北向 木柵-深坑"), rows((ListView) other.findViewById(R.id.TMC_ListView), R.id.Name));
		// Removes the written file so it is not left for other tests.
		received.delete();
	}

	@Test
	public void branchListShowsTheBundledBranchesNearestFirst() throws Exception {
		// a GPS fix in Kaohsiung: the file's order turns round
		PapagoJNI.longitude = 120301000;
		PapagoJNI.latitude = 22627000;
		File copied = new File(Papago.naviFolderPath, "Save/PPGEXTRAPOI.DAT");
		// Deleted so the first visit has to copy the bundled file.
		copied.delete();
		// the main menu's entry copies the bundled file before it opens the list; a second visit
		// finds the file already there and shows each branch once
		for (int visit = 0; visit < 2; visit++) {
			// Does the copy the main menu's entry does; on the second visit the file is already
			// there.
			PapagoJNI.getSamSungExtraPOI();
			PPGSamsungStoreList branches = Robolectric.buildActivity(PPGSamsungStoreList.class).setup().get();
			ListView list = (ListView) shadowOf(branches).getContentView();
			List<String> names = rows(list, R.id.Name);
			// Seven rows on both visits, so the second visit adds no branch twice.
			assertEquals(7, names.size());
			assertEquals(list("高雄苓雅服務中心", "台南東區服務中心", "台中西屯服務中心"), names.subList(0, 3));
			assertEquals("台北信義服務中心", names.get(6));
			assertEquals("920m", rows(list, R.id.Dist).get(0));
			tap(list, 6);
			Intent map = shadowOf(branches).getNextStartedActivity();
			assertEquals(Papago.getMapViewClass().getName(), map.getComponent().getClassName());
			javaSGisObjects branch = (javaSGisObjects) map.getSerializableExtra("gisobj");
			// The place name carries the name, address and phone joined by "|", and the map panel
			// below shows them in separate fields.
			assertEquals("台北信義服務中心|台北市信義區松仁路100號|02-2720-1234", branch.wcsName);
			assertEquals(121567800, branch.pntPnt_X);
			// the map's panel shows the branch's name, address and phone
			Activity panel = (Activity) Robolectric.buildActivity(Papago.getMapViewClass(), map).setup().get();
			assertEquals("台北信義服務中心", ((TextView) panel.findViewById(R.id.tv_mapview_poi_name)).getText().toString());
			assertEquals("台北市信義區松仁路100號", ((TextView) panel.findViewById(R.id.tv_mapview_poi_addr)).getText().toString());
			assertEquals("02-2720-1234", ((TextView) panel.findViewById(R.id.tv_mapview_poi_tel)).getText().toString());
		}
		// The copied file stays after both visits.
		assertTrue(copied.exists());
	}
}
