package tw.com.velrenia.nativeui.ppgclass;

/**
 * Where the engine has placed the car on the road: the snapped position (nPntfixGis), the road,
 * city and town there, the road object itself (gisObj, with its speed limit and class) and the
 * route path and node ahead. gisObj is made here, so a new result has an empty road, not null.
 */
public class javaSNaviStickyResult {
	public javaSNaviStickyResult()
	{
		nPntfixGis_X = 0;
		nPntfixGis_Y = 0;
		strRoadinfo = "";
		strCity = "";
		strTown = "";
		gisObj = new javaSGisObjects();
		nPathID = 0;
		nNodeAhead = 0;
	}

	public int nPntfixGis_X;
	public int nPntfixGis_Y;
	public String strRoadinfo;			///< road name
	public String strCity;
	public String strTown;
	public javaSGisObjects gisObj;
	public int nPathID;					///< route path the car is on
	public int nNodeAhead;				///< next node of that path
}
