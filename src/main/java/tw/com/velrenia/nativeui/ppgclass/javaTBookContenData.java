/*
 * Serializable record of six text fields, all empty by default, an integer X/Y point starting at
 * 0, and three byte-array pictures that stay null until assigned, each paired with its own size
 * count.
 */
package tw.com.velrenia.nativeui.ppgclass;

import java.io.Serializable;

public class javaTBookContenData implements Serializable{
	public javaTBookContenData()
	{
		strName = "";
		strAddr = "";
		strTel = "";
		strTime = "";
		strCaption = "";
		strMem = "";
		nPntX = 0;
		nPntY = 0;
	}
	
	public String strName = "";
	public String strAddr = "";
	public String strTel = "";
	public String strTime = "";
	public String strCaption = "";
	public String strMem = "";
	public int nPntX = 0;
	public int nPntY = 0;
	public byte pic1[];
	public int pic1Size;
	public byte pic2[];
	public int pic2Size;
	public byte pic3[];
	public int pic3Size;
}
