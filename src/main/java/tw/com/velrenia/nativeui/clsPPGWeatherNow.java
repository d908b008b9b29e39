/*
 * Package-private holder of a zone name and five further string fields, with no logic.
 */
package tw.com.velrenia.nativeui;

class clsPPGWeatherNow {
	
    String strZoneName;
    
	String strDay;
	
	String strTemperature;
	
	String strFeeling;
	
	String strDesc;
	
	String strRainRate;
}
