package tw.com.velrenia.nativeui.ppgclass;

import java.io.Serializable;

import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;

/**
 * One My POI record of the engine, also used to hand a place to the engine's navigation and map
 * calls. nLayerIndex is its category (4 home, 5 office), nRecIndex its record number in the
 * engine's list. Serializable, as it travels as the "mypoiobj" extra. Strings start empty, not
 * null, since the screens call length() on them.
 */
public class javaSMyPOIInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public javaSMyPOIInfo()
	{
		wszName = "";
		wszAddr = "";
		wszTel = "";
		wszNote = "";
		wszCity = "";
		wszTown = "";
		wszDist = "";
		wszTypeName = "";
		pntGIS_X = 0;
		pntGIS_Y = 0;
		nLayerIndex = 0;
		nIconIndex = 0;
		nIsHome = 0;
		nIsOffice = 0;
		nRecIndex = 0;
		nUseCount = 0;
		nDist = 0;
	}

	public String wszName;
	public String wszAddr;
	public String wszTel;
	public String wszNote;
	public String wszCity;
	public String wszTown;
	public String wszDist;				///< distance as text
	public String wszTypeName;			///< name of the category
	public int pntGIS_X;
	public int pntGIS_Y;
	public byte nLayerIndex;
	public int nIconIndex;				///< icon, drawable "mypoiicon_NNNN"
	public int nIsHome;					///< 1: this is home
	public int nIsOffice;				///< 1: this is the office
	public int nRecIndex;
	public int nUseCount;
	public int nDist;					///< distance in metres

	/**
	 * mypoi as a map place for the engine's browse and navigate calls: name and display name are
	 * the POI's name, and address, phone, city, town and position are copied.
	 */
	public javaSGisObjects MypoiToGisObj(javaSMyPOIInfo mypoi)
	{
		javaSGisObjects gis = new javaSGisObjects();
		gis.wcsName = javaSGisObjects.text(mypoi.wszName);
		gis.wcsDisplayName = gis.wcsName;
		gis.wszAddr = javaSGisObjects.text(mypoi.wszAddr);
		gis.wszTel = javaSGisObjects.text(mypoi.wszTel);
		gis.wcsCity = javaSGisObjects.text(mypoi.wszCity);
		gis.wcsTown = javaSGisObjects.text(mypoi.wszTown);
		gis.pntPnt_X = mypoi.pntGIS_X;
		gis.pntPnt_Y = mypoi.pntGIS_Y;
		return gis;
	}

	/**
	 * mypoi, just saved in the local iPOI store as poi, as the engine's iPOI record: name and
	 * position from mypoi (the saved name when mypoi has none), the category from poi, narrowed
	 * to a byte as the other iPOI calls do. The store's row id is not part of poi, so LocalID
	 * stays 0 until the engine reloads the store.
	 */
	public javaSIPOIInfo MypoiToIPOIObj(javaSMyPOIInfo mypoi, ProfilePoiGpsDataData poi)
	{
		javaSIPOIInfo ipoi = new javaSIPOIInfo();
		ipoi.wszName = javaSGisObjects.text(mypoi.wszName);
		ipoi.pntGIS_X = mypoi.pntGIS_X;
		ipoi.pntGIS_Y = mypoi.pntGIS_Y;
		if (poi != null) {
			if (ipoi.wszName.length() == 0 && poi.name != null)
				ipoi.wszName = poi.name;
			if (poi.category != null && poi.category.id != null)
				ipoi.nLayerIndex = (byte) poi.category.id.intValue();
		}
		return ipoi;
	}
}
