package tw.com.velrenia.nativeui.ppgclass;

/**
 * One POI icon the engine asks the map view to draw: the icon number (drawable "poi_0" plus three
 * digits) and its centre in screen pixels.
 */
public class javaSDrawPOI {
	public javaSDrawPOI()
	{
		index = 0;
		x = 0;
		y = 0;
	}

	public int index;
	public int x;
	public int y;
}
