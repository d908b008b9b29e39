package tw.com.velrenia.nativeui.ppgclass;

/**
 * A point of the engine: a map position (longitude and latitude in millionths of a degree, as
 * Jni_GetGpsNowFromPPG returns them) or a screen position in pixels, depending on the call. A new
 * point is (0, 0).
 */
public class javaSPoint {
	public javaSPoint()
	{
		Pntx = 0;
		Pnty = 0;
	}

	public javaSPoint(int x, int y)
	{
		Pntx = x;
		Pnty = y;
	}

	public int Pntx;
	public int Pnty;
}
