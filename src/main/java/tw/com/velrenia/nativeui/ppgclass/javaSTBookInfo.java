/*
 * Serializable record of a file path, title and icon name, all starting as empty strings.
 */
package tw.com.velrenia.nativeui.ppgclass;

import java.io.Serializable;

public class javaSTBookInfo implements Serializable{
	public javaSTBookInfo()
	{
		strFilePath = "";
		strTitle = "";
		strIconName = "";
	}
	
	public String strFilePath = "";
	public String strTitle = "";
	public String strIconName = "";
}
