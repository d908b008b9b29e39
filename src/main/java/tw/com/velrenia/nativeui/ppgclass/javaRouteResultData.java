package tw.com.velrenia.nativeui.ppgclass;

/**
 * One step of the planned route as the route list shows it. Distances are in metres:
 * nDistRoad is the length of this step and nDistAggregated the distance from the start to its
 * end. Strings start empty, not null.
 */
public class javaRouteResultData {
	public javaRouteResultData()
	{
		nIconIndex = 0;
		wszName = "";
		wszCity = "";
		wszTown = "";
		wszCityTown = "";
		wszDist = "";
		nMode = 0;
		nCityCode = 0;
		nTownCode = 0;
		nLayer = 0;
		pntPnt_X = 0;
		pntPnt_Y = 0;
		nGISAngle = 0;
		nDistRoad = 0;
		nDistAggregated = 0;
	}

	public int nIconIndex;				///< turn icon, drawable "ntilNN"
	public String wszName;				///< road name
	public String wszCity;
	public String wszTown;
	public String wszCityTown;
	public String wszDist;				///< length of the step as text
	public int nMode;
	public int nCityCode;
	public int nTownCode;
	public int nLayer;
	public int pntPnt_X;				///< position of the step
	public int pntPnt_Y;
	public int nGISAngle;
	public int nDistRoad;
	public int nDistAggregated;
}
