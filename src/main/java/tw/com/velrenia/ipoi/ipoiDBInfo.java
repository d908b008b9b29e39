package tw.com.velrenia.ipoi;

/**
 * Names and codes of the local iPOI store: the database, its tables and columns, the sync status
 * of a POI, the sort orders of the lists and the category names.
 */
public class ipoiDBInfo {
	public static final String DB_NAME = "ipoi.db";
	public static final int DB_VERSION = 1;

	/** One row per POI. */
	public static final String TABLE_POI = "POI_LIST";
	/** Local id, the row id; screens and the engine carry it as text. */
	public static final String POI_LID = "POI_LID";
	/** Id on the GoLife server; empty until the POI has been uploaded. */
	public static final String POI_PID = "POI_PID";
	public static final String POI_NAME = "POI_NAME";
	/** Longitude and latitude as the text HelperUtil.formatPoint gives, e.g. "121.512345". */
	public static final String POI_X = "POI_X";
	public static final String POI_Y = "POI_Y";
	/** Index into CategoryStr. */
	public static final String POI_CATEGORY = "POI_CATEGORY";
	/** One of the STATUS_ codes. */
	public static final String POI_STATUS = "POI_STATUS";
	/** The whole ProfilePoiGpsDataData, serialized. */
	public static final String POI_DATA = "POI_DATA";

	/** Photos waiting for upload; the column names are those the edit screen reads. */
	public static final String TABLE_UP_PHOTO = "UP_PHOTO_LIST";
	public static final String PHOTO_LID = "PHOTO_LID";
	public static final String PHOTO_PID = "PHOTO_PID";
	public static final String PHOTO_PATH = "PHOTO_PATH";

	/**
	 * Sync status of a POI. 0 needs no upload (a synced POI or a search record), 1 is new, 2 is
	 * deleted but still known to the server, 3 is changed.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_ADD = 1;
	public static final int STATUS_DELETE = 2;
	public static final int STATUS_UPDATE = 3;

	/**
	 * Sort orders kept in the "iSortIPOIType" preference. 147 and 0 give the order of saving,
	 * 148 groups by category, 149 (distance) is sorted by the list itself.
	 */
	public static final int SORT_LAYER = 148;

	/** Categories with a meaning of their own. */
	public static final int CATEGORY_GENERAL = 0;
	public static final int CATEGORY_HOME = 9;
	public static final int CATEGORY_OFFICE = 10;
	public static final int CATEGORY_SEARCH_RECORD = 12;

	/**
	 * Category names, indexed by category id; the drawable of id N is "ipoi_%04d". The last entry
	 * is the search record, which the user cannot pick.
	 */
	public static final String[] CategoryStr = {
		"一般",		// 0 general
		"餐飲",		// 1 food
		"購物",		// 2 shopping
		"景點",		// 3 sights
		"住宿",		// 4 lodging
		"交通",		// 5 transport
		"住家",		// 6 residence: a former home goes here
		"休閒",		// 7 leisure
		"公司",		// 8 company: a former office goes here
		"我家",		// 9 home, only one
		"辦公室",	// 10 office, only one
		"其他",		// 11 other
		"搜尋紀錄"	// 12 search record
	};
}
