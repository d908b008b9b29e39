package tw.com.velrenia.geo;

import android.graphics.Point;

/**
 * A place handed between apps, the clipboard and the engine: a name and what is known of it, and
 * its position in the engine's units (x = longitude, y = latitude, each in millionths of a degree;
 * 0,0 when not known).
 */
public class PoiLocation {
	public String name;
	public String address;
	public String phoneNumber;
	public String keyword;
	public String note;
	public final Point position = new Point();
}
