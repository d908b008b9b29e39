package tw.com.velrenia.ipoi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the local iPOI store for the iPOI screens, the navigation scenes and the
 * engine. Every POI carries a sync status (ipoiDBInfo.STATUS_): a POI the server has never seen
 * (no PID) is removed at once when deleted, one the server knows is only marked deleted.
 */
public class ipoiController {
	private static final String TAG = "ipoiController";

	private static final String[] POI_COLUMNS = {
		ipoiDBInfo.POI_LID, ipoiDBInfo.POI_PID, ipoiDBInfo.POI_NAME, ipoiDBInfo.POI_X,
		ipoiDBInfo.POI_Y, ipoiDBInfo.POI_CATEGORY, ipoiDBInfo.POI_STATUS, ipoiDBInfo.POI_DATA
	};

	private static SQLiteDatabase db(Context context) {
		return ipoiDatabaseHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * The user's POIs: every stored POI but the search records. includeDeleted also returns POIs
	 * marked deleted; withPoiData fills PoiData. sortType 148 groups by category, any other value
	 * gives the order of saving (the oldest first).
	 */
	public static ArrayList<LocalProfilePoiGpsDataData> GetAllPoiList(boolean includeDeleted, boolean withPoiData, int sortType, Context context) {
		return queryList(ipoiDBInfo.POI_CATEGORY + " <> ?", includeDeleted, withPoiData, sortType, context);
	}

	/**
	 * The search records (category 12): destinations stored when a navigation starts. The
	 * arguments are those of GetAllPoiList.
	 */
	public static ArrayList<LocalProfilePoiGpsDataData> GetSearchRecordPoiList(boolean includeDeleted, boolean withPoiData, int sortType, Context context) {
		return queryList(ipoiDBInfo.POI_CATEGORY + " = ?", includeDeleted, withPoiData, sortType, context);
	}

	private static ArrayList<LocalProfilePoiGpsDataData> queryList(String categorySelection, boolean includeDeleted, boolean withPoiData, int sortType, Context context) {
		ArrayList<LocalProfilePoiGpsDataData> list = new ArrayList<LocalProfilePoiGpsDataData>();
		String selection = categorySelection;
		String[] args;
		if (includeDeleted) {
			args = new String[] { String.valueOf(ipoiDBInfo.CATEGORY_SEARCH_RECORD) };
		} else {
			selection += " AND " + ipoiDBInfo.POI_STATUS + " <> ?";
			args = new String[] { String.valueOf(ipoiDBInfo.CATEGORY_SEARCH_RECORD), String.valueOf(ipoiDBInfo.STATUS_DELETE) };
		}
		String orderBy = (sortType == ipoiDBInfo.SORT_LAYER)
				? ipoiDBInfo.POI_CATEGORY + ", " + ipoiDBInfo.POI_LID
				: ipoiDBInfo.POI_LID;
		Cursor cursor = db(context).query(ipoiDBInfo.TABLE_POI, POI_COLUMNS, selection, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				list.add(readPoi(cursor, withPoiData));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * One POI with its PoiData, found by local id, or by server id when localId is null. Null if
	 * there is none.
	 */
	public static LocalProfilePoiGpsDataData QueryPoiData(String serverId, String localId, Context context) {
		Cursor cursor = findPoi(db(context), serverId, localId);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? readPoi(cursor, true) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores a new POI with the given sync status. A non-null categoryId replaces the POI's own
	 * category; a null name is stored as "". Returns poi as stored.
	 */
	public static ProfilePoiGpsDataData AddPOI(ProfilePoiGpsDataData poi, int status, Integer categoryId, Context context) {
		if (poi.category == null)
			poi.category = new ProfilePoiGpsDataData.categoryData();
		if (categoryId != null)
			poi.category.id = categoryId;
		if (poi.category.id == null)
			poi.category.id = Integer.valueOf(ipoiDBInfo.CATEGORY_GENERAL);
		if (poi.gpsDataData == null)
			poi.gpsDataData = new ProfilePoiGpsDataData.gpsDataData();
		if (poi.name == null)
			poi.name = "";

		ContentValues values = poiValues(poi);
		values.put(ipoiDBInfo.POI_PID, poi.id);
		values.put(ipoiDBInfo.POI_STATUS, status);
		long lid = db(context).insert(ipoiDBInfo.TABLE_POI, null, values);
		if (lid < 0)
			Log.e(TAG, "AddPOI failed: " + poi.name);
		return poi;
	}

	/**
	 * Writes a POI changed on a screen. The category is whichever of CategoryID and
	 * PoiData.category.id differs from the stored one (the list changes the first, the edit screen
	 * the second); name and position come from PoiData. Both copies in poi are brought in line.
	 * status is applied as in UpdatePOIStatus, so a POI not yet uploaded stays new.
	 */
	public static void UpdatePOIByLocalProfilePoiGpsDataData(LocalProfilePoiGpsDataData poi, int status, Context context) {
		SQLiteDatabase db = db(context);
		db.beginTransaction();
		try {
			Cursor cursor = findPoi(db, null, poi.LocalID);
			if (cursor == null)
				return;
			int storedCategory;
			String serverId;
			try {
				if (!cursor.moveToFirst())
					return;
				storedCategory = cursor.getInt(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_CATEGORY));
				serverId = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_PID));
				if (poi.PoiData == null) {
					poi.PoiData = readPoi(cursor, true).PoiData;
					poi.PoiData.name = poi.PoiName;
					poi.PoiData.gpsDataData.x = poi.X;
					poi.PoiData.gpsDataData.y = poi.Y;
				}
			} finally {
				cursor.close();
			}

			int category = storedCategory;
			if (poi.CategoryID != null && poi.CategoryID.intValue() != storedCategory) {
				category = poi.CategoryID.intValue();
			} else if (poi.PoiData != null && poi.PoiData.category != null && poi.PoiData.category.id != null) {
				category = poi.PoiData.category.id.intValue();
			}

			if (poi.PoiData == null)
				poi.PoiData = dataFromColumns(poi);
			if (poi.PoiData.category == null)
				poi.PoiData.category = new ProfilePoiGpsDataData.categoryData();
			if (poi.PoiData.gpsDataData == null)
				poi.PoiData.gpsDataData = new ProfilePoiGpsDataData.gpsDataData();
			if (poi.PoiData.name == null)
				poi.PoiData.name = "";
			poi.PoiData.category.id = Integer.valueOf(category);
			poi.CategoryID = Integer.valueOf(category);
			poi.PoiName = poi.PoiData.name;
			if (poi.PoiData.gpsDataData.x != null)
				poi.X = poi.PoiData.gpsDataData.x;
			if (poi.PoiData.gpsDataData.y != null)
				poi.Y = poi.PoiData.gpsDataData.y;
			poi.PoiData.gpsDataData.x = poi.X;
			poi.PoiData.gpsDataData.y = poi.Y;

			if (!applyStatus(db, poi.LocalID, serverId, category, status)) {
				ContentValues values = poiValues(poi.PoiData);
				db.update(ipoiDBInfo.TABLE_POI, values, ipoiDBInfo.POI_LID + " = ?", new String[] { poi.LocalID });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets the sync status of one POI, found by local id or, when localId is null, by server id.
	 * Deleting (2) a POI the server has never seen removes it and its waiting photos at once.
	 * Updating (3) such a POI keeps it new (1), or 0 for a search record. Returns the number of
	 * POIs changed.
	 */
	public static int UpdatePOIStatus(int status, String serverId, String localId, Context context) {
		SQLiteDatabase db = db(context);
		int changed = 0;
		db.beginTransaction();
		try {
			Cursor cursor = findPoi(db, serverId, localId);
			if (cursor == null)
				return 0;
			try {
				while (cursor.moveToNext()) {
					String lid = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_LID));
					String pid = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_PID));
					int category = cursor.getInt(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_CATEGORY));
					applyStatus(db, lid, pid, category, status);
					changed++;
				}
			} finally {
				cursor.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return changed;
	}

	/**
	 * Moves every POI of poiList in category fromCategory to toCategory, in the list and in the
	 * store. Used before a POI becomes home (9) or office (10), of which there is only one each.
	 */
	public static void ChangePoiCategoryIdToOther(List<LocalProfilePoiGpsDataData> poiList, int fromCategory, int toCategory, Context context) {
		if (poiList == null)
			return;
		for (int i = 0; i < poiList.size(); i++) {
			LocalProfilePoiGpsDataData poi = poiList.get(i);
			if (poi.CategoryID == null || poi.CategoryID.intValue() != fromCategory)
				continue;
			poi.CategoryID = Integer.valueOf(toCategory);
			if (poi.PoiData != null && poi.PoiData.category != null)
				poi.PoiData.category.id = Integer.valueOf(toCategory);
			UpdatePOIByLocalProfilePoiGpsDataData(poi, ipoiDBInfo.STATUS_UPDATE, context);
		}
	}

	/**
	 * Removes every POI and every waiting photo.
	 */
	public static void ClearIPOIData(Context context) {
		SQLiteDatabase db = db(context);
		db.beginTransaction();
		try {
			db.delete(ipoiDBInfo.TABLE_POI, null, null);
			db.delete(ipoiDBInfo.TABLE_UP_PHOTO, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The photos waiting for upload, with PHOTO_LID, PHOTO_PID and PHOTO_PATH (the file name).
	 * The caller closes the cursor.
	 */
	public static Cursor QueryUpPhotoList(Context context) {
		return db(context).query(ipoiDBInfo.TABLE_UP_PHOTO,
				new String[] { ipoiDBInfo.PHOTO_LID, ipoiDBInfo.PHOTO_PID, ipoiDBInfo.PHOTO_PATH },
				null, null, null, null, "_id");
	}

	/**
	 * Drops the waiting photos with this file name.
	 */
	public static int DeletePhotoListByFileName(String fileName, Context context) {
		return db(context).delete(ipoiDBInfo.TABLE_UP_PHOTO, ipoiDBInfo.PHOTO_PATH + " = ?", new String[] { fileName });
	}

	/**
	 * Maps a category between the engine's My-POI layers and the GoLife categories. With
	 * toMyPoiLayer false, layer is a My-POI layer (home 4, office 5, other 63) and the GoLife
	 * category is returned (home 9, office 10, other 11); with true, the reverse. Anything else
	 * maps to the general category 0, including the negative values of a signed byte.
	 */
	public static int ConvertGoLifeCategory(int category, boolean toMyPoiLayer) {
		if (toMyPoiLayer) {
			switch (category) {
				case ipoiDBInfo.CATEGORY_HOME: return 4;
				case ipoiDBInfo.CATEGORY_OFFICE: return 5;
				case 11: return 63;
				default: return 0;
			}
		}
		switch (category) {
			case 4: return ipoiDBInfo.CATEGORY_HOME;
			case 5: return ipoiDBInfo.CATEGORY_OFFICE;
			case 63: return 11;
			default: return ipoiDBInfo.CATEGORY_GENERAL;
		}
	}

	/**
	 * Applies a requested status to one row. Returns true if the row was removed.
	 */
	private static boolean applyStatus(SQLiteDatabase db, String localId, String serverId, int category, int status) {
		boolean known = serverId != null && serverId.length() > 0;
		String[] args = { localId };
		if (status == ipoiDBInfo.STATUS_DELETE && !known) {
			db.delete(ipoiDBInfo.TABLE_POI, ipoiDBInfo.POI_LID + " = ?", args);
			db.delete(ipoiDBInfo.TABLE_UP_PHOTO, ipoiDBInfo.PHOTO_LID + " = ?", args);
			return true;
		}
		if (status == ipoiDBInfo.STATUS_DELETE) {
			db.delete(ipoiDBInfo.TABLE_UP_PHOTO, ipoiDBInfo.PHOTO_LID + " = ?", args);
		}
		int newStatus = status;
		if (status == ipoiDBInfo.STATUS_UPDATE && !known) {
			newStatus = (category == ipoiDBInfo.CATEGORY_SEARCH_RECORD) ? ipoiDBInfo.STATUS_NONE : ipoiDBInfo.STATUS_ADD;
		}
		ContentValues values = new ContentValues();
		values.put(ipoiDBInfo.POI_STATUS, newStatus);
		db.update(ipoiDBInfo.TABLE_POI, values, ipoiDBInfo.POI_LID + " = ?", args);
		return false;
	}

	/** The row by local id, else by server id; null if both are null. */
	private static Cursor findPoi(SQLiteDatabase db, String serverId, String localId) {
		if (localId != null) {
			return db.query(ipoiDBInfo.TABLE_POI, POI_COLUMNS, ipoiDBInfo.POI_LID + " = ?", new String[] { localId }, null, null, null);
		}
		if (serverId != null) {
			return db.query(ipoiDBInfo.TABLE_POI, POI_COLUMNS, ipoiDBInfo.POI_PID + " = ?", new String[] { serverId }, null, null, null);
		}
		return null;
	}

	/** Columns of a POI without its id and status. */
	private static ContentValues poiValues(ProfilePoiGpsDataData poi) {
		ContentValues values = new ContentValues();
		values.put(ipoiDBInfo.POI_NAME, poi.name);
		values.put(ipoiDBInfo.POI_X, poi.gpsDataData.x);
		values.put(ipoiDBInfo.POI_Y, poi.gpsDataData.y);
		values.put(ipoiDBInfo.POI_CATEGORY, poi.category.id);
		values.put(ipoiDBInfo.POI_DATA, ipoiDatabaseHelper.serializeObject(poi));
		return values;
	}

	/** The columns are the truth; PoiData is brought in line with them. */
	private static LocalProfilePoiGpsDataData readPoi(Cursor cursor, boolean withPoiData) {
		LocalProfilePoiGpsDataData poi = new LocalProfilePoiGpsDataData();
		poi.LocalID = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_LID));
		poi.PoiName = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_NAME));
		if (poi.PoiName == null)
			poi.PoiName = "";
		poi.X = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_X));
		poi.Y = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_Y));
		poi.CategoryID = Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_CATEGORY)));
		if (withPoiData) {
			Object data = ipoiDatabaseHelper.deserializeObject(cursor.getBlob(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_DATA)));
			ProfilePoiGpsDataData poiData = (data instanceof ProfilePoiGpsDataData) ? (ProfilePoiGpsDataData) data : dataFromColumns(poi);
			if (poiData.category == null)
				poiData.category = new ProfilePoiGpsDataData.categoryData();
			if (poiData.gpsDataData == null)
				poiData.gpsDataData = new ProfilePoiGpsDataData.gpsDataData();
			if (poiData.mapPointUnitArray == null)
				poiData.mapPointUnitArray = new ArrayList<ProfilePoiGpsDataData.mapPointUnitData>();
			poiData.id = cursor.getString(cursor.getColumnIndexOrThrow(ipoiDBInfo.POI_PID));
			poiData.name = poi.PoiName;
			poiData.gpsDataData.x = poi.X;
			poiData.gpsDataData.y = poi.Y;
			poiData.category.id = poi.CategoryID;
			poi.PoiData = poiData;
		}
		return poi;
	}

	private static ProfilePoiGpsDataData dataFromColumns(LocalProfilePoiGpsDataData poi) {
		ProfilePoiGpsDataData data = new ProfilePoiGpsDataData();
		data.name = poi.PoiName;
		data.gpsDataData.x = poi.X;
		data.gpsDataData.y = poi.Y;
		data.category.id = poi.CategoryID;
		return data;
	}
}
