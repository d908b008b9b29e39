/*
 * Runs ipoiController's static store of points of interest against the Robolectric application
 * context. Points go in through AddPOI and come back through GetAllPoiList, GetSearchRecordPoiList
 * and QueryPoiData. They are changed through the category and update calls, and removed through
 * UpdatePOIStatus and ClearIPOIData. The tests check exact counts and list positions, so they rely
 * on the store starting empty and on GetAllPoiList returning points in the order they were added.
 */
package tw.com.velrenia.ipoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ipoiControllerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fills every field the tests read back. The address is the name plus " road 1", so "Cafe"
	 * gives "Cafe road 1", and the coordinates stay strings; the caller sets the category id.
	 */
	private static ProfilePoiGpsDataData poi(String name, String x, String y) {
		ProfilePoiGpsDataData p = new ProfilePoiGpsDataData();
		p.name = name;
		p.address = name + " road 1";
		p.tel = "02-1234";
		p.gpsDataData.x = x;
		p.gpsDataData.y = y;
		return p;
	}

	@Test
	public void addedPoiIsListedWithItsDataAndSearchRecordsApart() {
		ProfilePoiGpsDataData cafe = poi("Cafe", "121.512345", "25.047000");
		cafe.category.id = 1;
		ipoiController.AddPOI(cafe, ipoiDBInfo.STATUS_ADD, null, context);
		// a navigation destination, as NaviScene_Ultima stores it
		ipoiController.AddPOI(poi("Station", "121.517000", "25.046000"), ipoiDBInfo.STATUS_NONE, Integer.valueOf(12), context);

		// Only the point added with STATUS_ADD and a null category argument is listed here; the
		// one added with STATUS_NONE and 12 turns up only among the search records, with 12 as its
		// CategoryID.
		ArrayList<LocalProfilePoiGpsDataData> mine = ipoiController.GetAllPoiList(false, true, 147, context);
		assertEquals(1, mine.size());
		LocalProfilePoiGpsDataData row = mine.get(0);
		assertEquals("Cafe", row.PoiName);
		assertEquals("121.512345", row.X);
		assertEquals("25.047000", row.Y);
		assertEquals(1, row.CategoryID.intValue());
		assertEquals("Cafe road 1", row.PoiData.address);
		assertEquals("02-1234", row.PoiData.tel);

		ArrayList<LocalProfilePoiGpsDataData> records = ipoiController.GetSearchRecordPoiList(false, true, 147, context);
		assertEquals(1, records.size());
		assertEquals("Station", records.get(0).PoiName);
		assertEquals(12, records.get(0).CategoryID.intValue());

		LocalProfilePoiGpsDataData again = ipoiController.QueryPoiData(null, row.LocalID, context);
		assertEquals("Cafe", again.PoiData.name);
	}

	@Test
	public void newHomeMovesTheOldHomeAndEditsAreKept() {
		ProfilePoiGpsDataData oldHome = poi("Old home", "121.1", "25.1");
		oldHome.category.id = ipoiDBInfo.CATEGORY_HOME;
		ipoiController.AddPOI(oldHome, ipoiDBInfo.STATUS_ADD, null, context);
		ipoiController.AddPOI(poi("Flat", "121.2", "25.2"), ipoiDBInfo.STATUS_ADD, null, context);

		// as the list screen does when "set as home" is picked for the flat
		ArrayList<LocalProfilePoiGpsDataData> list = ipoiController.GetAllPoiList(false, true, 0, context);
		// The check below shows this call moving the first point, whose category was
		// CATEGORY_HOME, to 6; the flat gets 9 only in memory and is saved by the next update.
		ipoiController.ChangePoiCategoryIdToOther(list, 9, 6, context);
		list.get(1).CategoryID = 9;
		ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(list.get(1), 3, context);

		LocalProfilePoiGpsDataData edited = ipoiController.QueryPoiData(null, list.get(0).LocalID, context);
		assertEquals(6, edited.CategoryID.intValue());

		// as the edit screen does: the new values are in PoiData only
		edited.PoiData.name = "Parents";
		// The update has to take name and category from PoiData rather than from PoiName or
		// CategoryID, which still hold the old values.
		edited.PoiData.category.id = 7;
		ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(edited, 3, context);

		ArrayList<LocalProfilePoiGpsDataData> byLayer = ipoiController.GetAllPoiList(false, true, 148, context);
		assertEquals("Parents", byLayer.get(0).PoiName);
		assertEquals(7, byLayer.get(0).CategoryID.intValue());
		assertEquals("Flat", byLayer.get(1).PoiName);
		assertEquals(9, byLayer.get(1).CategoryID.intValue());
		// Both fields are 9, so saving a row whose CategoryID alone was changed also writes it
		// into the stored data.
		assertEquals(9, byLayer.get(1).PoiData.category.id.intValue());
	}

	@Test
	public void deletingAPoiNeverUploadedRemovesItAndClearEmptiesTheStore() {
		ipoiController.AddPOI(poi("A", "121.3", "25.3"), ipoiDBInfo.STATUS_ADD, null, context);
		ipoiController.AddPOI(poi("B", "121.4", "25.4"), ipoiDBInfo.STATUS_ADD, null, context);
		String lidA = ipoiController.GetAllPoiList(false, true, 147, context).get(0).LocalID;

		// A point added with STATUS_ADD and never uploaded is removed at once by the delete
		// status, so QueryPoiData then finds nothing.
		ipoiController.UpdatePOIStatus(ipoiDBInfo.STATUS_DELETE, null, lidA, context);

		assertEquals(1, ipoiController.GetAllPoiList(true, true, 147, context).size());
		assertNull(ipoiController.QueryPoiData(null, lidA, context));

		ipoiController.ClearIPOIData(context);
		assertTrue(ipoiController.GetAllPoiList(true, false, 147, context).isEmpty());
	}
}
