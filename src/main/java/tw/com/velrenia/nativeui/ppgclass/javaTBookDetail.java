/*
 * Holds three strings for name, city and a dist value, each initialised to an empty string.
 */
package tw.com.velrenia.nativeui.ppgclass;

public class javaTBookDetail {
	public javaTBookDetail()
	{
		strName = "";
		strCity = "";
		strDist = "";
	}
	
	public String strName = "";
	public String strCity = "";
	public String strDist = "";
}
