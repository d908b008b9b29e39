/*
 * Serializable package-private holder of string fields for one dated entry, with only a
 * no-argument constructor and no logic.
 */
package tw.com.velrenia.nativeui;

import java.io.Serializable;

@SuppressWarnings("serial")
class clsFCDate implements Serializable{
	String FCDDate;	
	String strTime;
	String strSNUG;
	String strPOP;
	String strTEMPERATURE;
	String strSYNOPTIC;
	String UpdateTime;
	
	 public clsFCDate() {
			super();
	 }

}
