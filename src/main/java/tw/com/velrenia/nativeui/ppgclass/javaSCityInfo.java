package tw.com.velrenia.nativeui.ppgclass;

/**
 * One city of the engine's city list. index is the city code the search calls take; a new entry
 * has index 0 and an empty name, not null.
 */
public class javaSCityInfo {
	public javaSCityInfo()
	{
		index = 0;
		strCityName = "";
	}

	public int index;
	public String strCityName;
}
