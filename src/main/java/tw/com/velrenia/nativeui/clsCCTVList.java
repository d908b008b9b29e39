/*
 * Plain package-private holder of one entry's string fields, coordinates included, with no
 * behaviour.
 */
package tw.com.velrenia.nativeui;

public class clsCCTVList {
	
	String strRoadSection;
	String strID;
	String strUrl;
	String strLon;
	String strLat;
	String strStatus;
	String strStatusNote;
	String strFormat;
	String strFWNodeID;
}
