package tw.com.velrenia.ipoi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.com.velrenia.data.BaseDataModel;

/**
 * One POI of a GoLife profile as the store keeps it. A new object already holds an empty
 * category (id 0) and an empty position, so callers set category.id and gpsDataData.x/y directly.
 */
public class ProfilePoiGpsDataData extends BaseDataModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Id on the GoLife server; null until the POI has been uploaded. */
	public String id;
	public String name;
	public String address;
	public String tel;
	public String description;
	/** 0 public, 100 friends, 200 just me. */
	public int visibility;
	public categoryData category = new categoryData();
	public gpsDataData gpsDataData = new gpsDataData();
	/** The POI's photos; mediaUrl ends with the photo's file name. */
	public List<mapPointUnitData> mapPointUnitArray = new ArrayList<mapPointUnitData>();

	public static class categoryData implements Serializable {
		private static final long serialVersionUID = 1L;
		/** Index into ipoiDBInfo.CategoryStr. */
		public Integer id = Integer.valueOf(ipoiDBInfo.CATEGORY_GENERAL);
	}

	public static class gpsDataData implements Serializable {
		private static final long serialVersionUID = 1L;
		/** Longitude and latitude as HelperUtil.formatPoint writes them, e.g. "121.512345". */
		public String x;
		public String y;
	}

	public static class mapPointUnitData implements Serializable {
		private static final long serialVersionUID = 1L;
		public String mediaUrl;
	}
}
