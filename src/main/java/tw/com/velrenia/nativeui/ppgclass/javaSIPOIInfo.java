package tw.com.velrenia.nativeui.ppgclass;

/**
 * One POI of the local iPOI store as the engine draws it on the map. LocalID is the store's row
 * id, by which Jni_UpdatePoiByData later finds the POI again; nLayerIndex is its iPOI category.
 */
public class javaSIPOIInfo {
	public javaSIPOIInfo()
	{
		LocalID = 0;
		nLayerIndex = 0;
		wszName = "";
		pntGIS_X = 0;
		pntGIS_Y = 0;
	}

	public int LocalID;
	public byte nLayerIndex;
	public String wszName;
	public int pntGIS_X;
	public int pntGIS_Y;
}
