package tw.com.velrenia.nativeui.ppgclass;

import com.pelnevan.PapagoJNI;

/**
 * One of the engine's recent destinations. The engine fills nRecIndex (newer is higher), nDist
 * and strDist (distance from here), and nCount (times used); nType is how the place was chosen
 * (an EM_AddRecentType, shown as drawable "recenttype_NNNN"). Strings start empty, not null.
 */
public class javaSRecentInfo {
	/**
	 * How a recent destination was chosen; its ordinal is stored as nType.
	 */
	public enum EM_AddRecentType {
		em_recenttype_find,			///< from a search result
		em_recenttype_mapview,		///< from the map
		em_recenttype_route			///< from the route list
	}

	public javaSRecentInfo()
	{
		strName = "";
		strAddr = "";
		strTel = "";
		strCity = "";
		strTown = "";
		strDist = "";
		pntGIS_X = 0;
		pntGIS_Y = 0;
		nType = 0;
		nRecIndex = 0;
		nDist = 0;
		nCount = 0;
	}

	public String strName;
	public String strAddr;
	public String strTel;
	public String strCity;
	public String strTown;
	public String strDist;
	public int pntGIS_X;
	public int pntGIS_Y;
	public int nType;
	public int nRecIndex;
	public int nDist;
	public int nCount;

	/**
	 * Stores the place obj in the engine's recent destinations, as a place of kind type. A name
	 * packed as "name|address|tel" is split as GisObjToMypoi does.
	 */
	public void addToRecent(EM_AddRecentType type, javaSGisObjects obj)
	{
		addToRecent(type, obj.GisObjToMypoi());
	}

	/**
	 * Stores the place obj in the engine's recent destinations, as a place of kind type. This
	 * object takes the place's name, address, phone, city, town and position and is handed to
	 * Jni_AddRecentData.
	 */
	public void addToRecent(EM_AddRecentType type, javaSMyPOIInfo obj)
	{
		strName = javaSGisObjects.text(obj.wszName);
		strAddr = javaSGisObjects.text(obj.wszAddr);
		strTel = javaSGisObjects.text(obj.wszTel);
		strCity = javaSGisObjects.text(obj.wszCity);
		strTown = javaSGisObjects.text(obj.wszTown);
		pntGIS_X = obj.pntGIS_X;
		pntGIS_Y = obj.pntGIS_Y;
		nType = type.ordinal();
		PapagoJNI.Jni_AddRecentData(this);
	}

	/**
	 * recent as a My POI record, for the engine's navigation call.
	 */
	public javaSMyPOIInfo RecentToMyPOIObj(javaSRecentInfo recent)
	{
		javaSMyPOIInfo mypoi = new javaSMyPOIInfo();
		mypoi.wszName = javaSGisObjects.text(recent.strName);
		mypoi.wszAddr = javaSGisObjects.text(recent.strAddr);
		mypoi.wszTel = javaSGisObjects.text(recent.strTel);
		mypoi.wszCity = javaSGisObjects.text(recent.strCity);
		mypoi.wszTown = javaSGisObjects.text(recent.strTown);
		mypoi.wszDist = javaSGisObjects.text(recent.strDist);
		mypoi.nDist = recent.nDist;
		mypoi.pntGIS_X = recent.pntGIS_X;
		mypoi.pntGIS_Y = recent.pntGIS_Y;
		return mypoi;
	}

	/**
	 * recent as a map place, for the engine's browse call and the map's "gisobj" extra.
	 */
	public javaSGisObjects RecentToGisObj(javaSRecentInfo recent)
	{
		javaSGisObjects gis = new javaSGisObjects();
		gis.wcsName = javaSGisObjects.text(recent.strName);
		gis.wcsDisplayName = gis.wcsName;
		gis.wszAddr = javaSGisObjects.text(recent.strAddr);
		gis.wszTel = javaSGisObjects.text(recent.strTel);
		gis.wcsCity = javaSGisObjects.text(recent.strCity);
		gis.wcsTown = javaSGisObjects.text(recent.strTown);
		gis.wcsDist = javaSGisObjects.text(recent.strDist);
		gis.nDist = recent.nDist;
		gis.pntPnt_X = recent.pntGIS_X;
		gis.pntPnt_Y = recent.pntGIS_Y;
		return gis;
	}
}
