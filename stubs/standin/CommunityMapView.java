/*
 * Part of the navigation engine's stand-in: where a map point shows on the screen, which the
 * community's overlays (users and reports over the navigation map, a report's or a friend's map)
 * ask for, and the community's "browse the map at this report or friend". The overlays are
 * drawn north up at a fixed scale around the centre of the map shown (MapScreen: in navigation
 * the car, else the browsed point), at the middle of the engine's screen (PapagoJNI.width x height).
 */
package standin;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSPoint;

public class CommunityMapView {
	/** Metres of the map in one pixel of the engine's screen. */
	static final double METRES_PER_PIXEL = 10.0;

	/** The engine screen's pixel of a map point (millionths of a degree). */
	public static javaSPoint Jni_GetSrnCoordinate(javaSPoint gis) {
		javaSPoint c = MapScreen.centre();
		double metresPerDegreeY = 111320.0;
		double metresPerDegreeX = metresPerDegreeY * Math.cos(Math.toRadians(c.Pnty / 1e6));
		double dx = (gis.Pntx - c.Pntx) / 1e6 * metresPerDegreeX / METRES_PER_PIXEL;
		double dy = (gis.Pnty - c.Pnty) / 1e6 * metresPerDegreeY / METRES_PER_PIXEL;
		return new javaSPoint((int) Math.round(PapagoJNI.width / 2.0 + dx), (int) Math.round(PapagoJNI.height / 2.0 - dy));
	}

	/** Browses the map at a report's or a user's point (millionths of a degree). */
	public static void Jni_UltimaEventBrowserMap(long x, long y) {
		MapScreen.show(MapScreen.objectAt(new javaSPoint((int) x, (int) y)));
	}
}
