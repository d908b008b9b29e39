/*
 * Pairs a type name with an index and an icon index, all empty or zero by default.
 */
package tw.com.velrenia.nativeui.ppgclass;

public class javaTBookType {
	public javaTBookType()
	{
		strTypeName = "";
		nIndex = 0;
		nIconIdx = 0;
	}
	
	public String strTypeName = "";
	public int nIndex = 0;
	public int nIconIdx = 0;
}
