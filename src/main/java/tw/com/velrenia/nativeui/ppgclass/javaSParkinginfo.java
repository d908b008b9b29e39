package tw.com.velrenia.nativeui.ppgclass;

/**
 * One car park of the parking-information feed, as xmlParkingInfoPullParser reads it.
 */
public class javaSParkinginfo {
	public String strParkId;
	public String strParkName;
	public String strParkAddr;
	public int nParkTotal;
	public String strOpenhours;
	public String strCharge;
	public String strCity;
	public String strRegion;
	public String strPntX;
	public String strPntY;
	public int nParkSpace;
	public String strKind;
	public String strUpdateTime;
	public String strDist;
}
