package tw.com.velrenia.nativeui.ppgclass;

import java.io.Serializable;

/**
 * A place of the map as the engine hands it over: a search result, the object under the map
 * cursor, a destination. pntPnt is its position, pntFix the position snapped to the road, both
 * in the engine's map units. wcsName may carry "name|address|tel" when a screen packs a place
 * into it. Serializable, as it travels as the "gisobj" extra. Strings start empty, not null.
 */
public class javaSGisObjects implements Serializable {
	private static final long serialVersionUID = 1L;

	public javaSGisObjects()
	{
		wcsName = "";
		wcsDisplayName = "";
		wcsCity = "";
		wcsTown = "";
		wcsDist = "";
		wszAddr = "";
		wszTel = "";
		pntPnt_X = 0;
		pntPnt_Y = 0;
		pntFix_X = 0;
		pntFix_Y = 0;
		nDist = 0;
		nFindType = 0;
		nLayerIndex = 0;
		nLayerTypeCode = 0;
		nRoadMaxSpeed = 0;
		byLayerClassCode = 0;
	}

	public String wcsName;
	public String wcsDisplayName;		///< name as the lists show it
	public String wcsCity;
	public String wcsTown;
	public String wcsDist;				///< distance as text
	public String wszAddr;
	public String wszTel;
	public int pntPnt_X;
	public int pntPnt_Y;
	public int pntFix_X;
	public int pntFix_Y;
	public int nDist;					///< distance in metres
	public int nFindType;				///< 0 POI, 1 road (icons "poi_NNNN" or "rdcis_NNNN")
	public int nLayerIndex;				///< POI layer, the number of its icon
	public int nLayerTypeCode;			///< 0 and 3 open on the map, 1 is a road that may need a cross road
	public int nRoadMaxSpeed;			///< speed limit of the road, 0 when unknown
	public byte byLayerClassCode;		///< road class, 0..2 for the main roads

	/**
	 * This place as a My POI record. A name packed as "name|address|tel" is split into the three
	 * fields, as the map screens do; otherwise the address and phone come from wszAddr and wszTel.
	 * An empty name falls back to the display name. The layer stays 0, since POI layers and My POI
	 * categories are numbered apart.
	 */
	public javaSMyPOIInfo GisObjToMypoi()
	{
		javaSMyPOIInfo mypoi = new javaSMyPOIInfo();
		String name = text(wcsName);
		String[] parts = name.split("\\|");
		if (parts.length == 2 || parts.length == 3) {
			mypoi.wszName = parts[0];
			mypoi.wszAddr = parts[1];
			mypoi.wszTel = parts.length == 3 ? parts[2] : text(wszTel);
		} else {
			mypoi.wszName = name.length() > 0 ? name : text(wcsDisplayName);
			mypoi.wszAddr = text(wszAddr);
			mypoi.wszTel = text(wszTel);
		}
		mypoi.wszCity = text(wcsCity);
		mypoi.wszTown = text(wcsTown);
		mypoi.pntGIS_X = pntPnt_X;
		mypoi.pntGIS_Y = pntPnt_Y;
		return mypoi;
	}

	/** The engine may leave a string null; the screens expect "". */
	static String text(String s)
	{
		return s == null ? "" : s;
	}
}
