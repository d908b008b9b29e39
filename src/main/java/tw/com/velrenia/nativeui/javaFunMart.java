/*
 * Serializable holder of a public int starting at 0 and a public String starting empty.
 */
package tw.com.velrenia.nativeui;

import java.io.Serializable;

@SuppressWarnings("serial")
public class javaFunMart implements Serializable {

	public int iTryDay = 0;	  
	public String strLastDate= "";
	
}
