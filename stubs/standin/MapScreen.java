/*
 * Part of the navigation engine's stand-in: the map the engine draws and the touches on it. The
 * frame is a plain fill of PapagoJNI.bmp_buffer in the day or night colour of the options
 * (navigation.json); the scale steps through navigation.json's scale bar lengths. A tap drops the
 * push pin on the touched point, a drag moves the map (in navigation it enters pan mode), two
 * fingers moving apart or together zoom. The map browser shows one place (show), the engine's
 * other parts hand it the place the Java side opens the map at.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONArray;

import android.content.res.Configuration;
import android.graphics.Color;

import com.ixretix.Papago;
import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;

public class MapScreen {
	/** Length in engine pixels of the scale bar whose length in metres Jni_GetScaleMeter gives. */
	static final int SCALE_BAR_PIXELS = 100;
	/** A touch that moves less than this many engine pixels between down and up is a tap. */
	private static final int TAP_SLOP = 10;
	/** How far from a road a point may lie and still be on it, in metres. */
	static final double ON_ROAD = 200;

	private static int[] scaleMeters = new int[] { 100 };
	private static int scale;
	private static int centreX, centreY;
	private static int angle;
	static int panMode;
	private static javaSMyPOIInfo place, pin;
	private static int downX, downY, lastX, lastY;
	private static boolean dragging;
	private static double pinchStart;
	private static ByteBuffer filled;
	private static int filledColour;

	static void reset() {
		JSONArray meters = MapData.file("navigation").optJSONArray("scaleMeters");
		scaleMeters = new int[meters == null ? 1 : meters.length()];
		for (int i = 0; i < scaleMeters.length; i++)
			scaleMeters[i] = meters == null ? 100 : meters.optInt(i);
		scale = Math.min(MapData.file("navigation").optInt("scale", 0), scaleMeters.length - 1);
		centreX = Navigation.originX();
		centreY = Navigation.originY();
		angle = 0;
		panMode = 0;
		place = null;
		pin = null;
		dragging = false;
		filled = null;
	}

	/**
	 * The map browser shows this place and centres on it; the push pin goes back to it. The parts
	 * that open the map at a place (search results, My POI, coordinates) call this.
	 */
	public static void show(javaSMyPOIInfo shown) {
		place = UserPlaces.copy(shown);
		pin = null;
		centreX = shown.pntGIS_X;
		centreY = shown.pntGIS_Y;
		Navigation.navigating = false;
		panMode = 0;
	}

	// ---- the frame ----

	/** Fills the frame buffer the views copy their bitmap from. */
	public static void updateMap() {
		fill(PapagoJNI.bmp_buffer);
	}

	/**
	 * Fills the buffer with the map colour as 16-bit pixels (RGB 565, the views' bitmap format).
	 * A buffer already filled with that colour is left as it is.
	 */
	static void fill(ByteBuffer buffer) {
		if (buffer == null)
			return;
		int colour = mapColour();
		if (buffer == filled && colour == filledColour)
			return;
		short pixel = (short) (((Color.red(colour) >> 3) << 11) | ((Color.green(colour) >> 2) << 5) | (Color.blue(colour) >> 3));
		ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
		out.clear();
		while (out.remaining() >= 2)
			out.putShort(pixel);
		filled = buffer;
		filledColour = colour;
	}

	/** Day or night colour: option 1 day, 2 night, otherwise as the device's night mode. */
	static int mapColour() {
		javaSOption option = PapagoJNI.Jni_GetPPGOption();
		int style = option == null ? 0 : option.nSwitchProfileStyleBySun;
		boolean night = style == 2;
		if (style != 1 && style != 2 && Papago.getAppContext() != null)
			night = (Papago.getAppContext().getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		return Color.parseColor(MapData.file("navigation").optString(night ? "nightColor" : "dayColor", "#F2EFE9"));
	}

	// ---- scale ----

	public static void Jni_NaviZoomIn() {
		scale = Math.max(0, scale - 1);
	}

	public static void Jni_NaviZoomOut() {
		scale = Math.min(scaleMeters.length - 1, scale + 1);
	}

	/** The current scale step, 0 the nearest. */
	public static int Jni_GetScale() {
		return scale;
	}

	/** How many scale steps there are. */
	public static int Jni_GetScaleLevel() {
		return scaleMeters.length;
	}

	/** Metres of the scale bar at the current step. */
	public static int Jni_GetScaleMeter() {
		return scaleMeters[scale];
	}

	public static String Jni_GetDistanceIntToString(int metres) {
		return MapRoads.distanceText(metres);
	}

	static double metresPerPixel() {
		return scaleMeters[scale] / (double) SCALE_BAR_PIXELS;
	}

	// ---- where the map is ----

	/** The map's centre: the car in navigation, else the browsed or panned centre. */
	static javaSPoint centre() {
		if (Navigation.navigating && panMode == 0)
			return Navigation.carPoint();
		return new javaSPoint(centreX, centreY);
	}

	/** The map point under an engine pixel. */
	static javaSPoint mapPoint(javaSPoint srn) {
		javaSPoint c = centre();
		double m = metresPerPixel();
		return new javaSPoint(
				(int) Math.round(c.Pntx + (srn.Pntx - PapagoJNI.width / 2.0) * m * MapRoads.unitsPerMetreX(c.Pnty)),
				(int) Math.round(c.Pnty - (srn.Pnty - PapagoJNI.height / 2.0) * m * MapRoads.unitsPerMetreY()));
	}

	public static int Jni_GetMapAngle() {
		javaSOption option = PapagoJNI.Jni_GetPPGOption();
		boolean northUp = option != null && option.nMap2North == 1 && Navigation.carMode == Navigation.CAR_2D;
		if (Navigation.navigating && panMode == 0 && !northUp)
			return Navigation.heading();
		return angle;
	}

	public static void Jni_NaviMapRotateLeft() {
		angle = (angle + 345) % 360;
	}

	public static void Jni_NaviMapRotateRight() {
		angle = (angle + 15) % 360;
	}

	public static int Jni_GetNaviPanMode() {
		return panMode;
	}

	/** Back to the car: pan mode ends and the map follows the car again. */
	public static void Jni_NaviMapGPSNow() {
		panMode = 0;
		Navigation.navigating = true;
	}

	// ---- touches ----

	/** One finger, in engine pixels: 0 down, 1 up, 2 move. */
	public static void setMouseMessage(int action, int x, int y) {
		if (action == 0) {
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
		} else if (action == 2) {
			if (!dragging && Math.abs(x - downX) + Math.abs(y - downY) >= TAP_SLOP) {
				dragging = true;
				javaSPoint c = centre();
				centreX = c.Pntx;
				centreY = c.Pnty;
				if (Navigation.navigating)
					panMode = 1;
			}
			if (dragging)
				moveBy(lastX - x, lastY - y);
			lastX = x;
			lastY = y;
		} else if (action == 1) {
			if (!dragging && Math.abs(x - downX) + Math.abs(y - downY) < TAP_SLOP)
				pin = objectAt(mapPoint(new javaSPoint(x, y)));
			else if (dragging)
				moveBy(lastX - x, lastY - y);
			dragging = false;
		}
	}

	private static void moveBy(int dx, int dy) {
		double m = metresPerPixel();
		centreX += (int) Math.round(dx * m * MapRoads.unitsPerMetreX(centreY));
		centreY -= (int) Math.round(dy * m * MapRoads.unitsPerMetreY());
	}

	/** Two fingers: 0 down, 1 move, 2 up; apart zooms in a step, together zooms out. */
	public static void Jni_process_touch(int action, int x, int y, int x2, int y2) {
		double apart = Math.hypot(x2 - x, y2 - y);
		if (action == 0) {
			pinchStart = apart;
		} else if (action == 2 && pinchStart > 0) {
			if (apart > pinchStart * 1.5)
				Jni_NaviZoomIn();
			else if (apart < pinchStart / 1.5)
				Jni_NaviZoomOut();
			pinchStart = 0;
		}
	}

	// ---- the place, the push pin and what lies under them ----

	/** The push pin, or the shown place when no pin is set, or else what lies at the centre. */
	public static javaSMyPOIInfo Jni_MapBrowserGetPushPin() {
		if (pin != null)
			return UserPlaces.copy(pin);
		return Jni_MapBrowserGetPOI();
	}

	public static javaSMyPOIInfo Jni_MapBrowserGetPOI() {
		if (place != null)
			return UserPlaces.copy(place);
		return objectAt(new javaSPoint(centreX, centreY));
	}

	/** Back to the shown place: the map centres on it and the push pin returns to it. */
	public static void Jni_MapBrowserHeart() {
		pin = null;
		panMode = 0;
		Navigation.navigating = false;
		javaSMyPOIInfo shown = Jni_MapBrowserGetPOI();
		centreX = shown.pntGIS_X;
		centreY = shown.pntGIS_Y;
	}

	/** The pin (or the place) becomes a My POI of the user's places. */
	public static void Jni_MapBrowserAddPoi() {
		PapagoJNI.Jni_SaveMyPOI(Jni_MapBrowserGetPushPin());
	}

	/**
	 * Pan mode's "Add fav": what lies at the map's centre becomes a My POI of the user's places;
	 * off the roads it is named after the nearest road, else by its coordinates.
	 */
	public static void Jni_NaviMapAddMyPOI() {
		javaSMyPOIInfo at = objectAt(centre());
		if (at.wszName.isEmpty()) {
			MapRoads.Snap snap = MapRoads.nearest(at.pntGIS_X, at.pntGIS_Y);
			at.wszName = snap != null ? snap.edge.road.name
					: String.format(Locale.US, "%.6f, %.6f", at.pntGIS_X / 1e6, at.pntGIS_Y / 1e6);
		}
		PapagoJNI.Jni_SaveMyPOI(at);
	}

	/** The nearby search of the map browser is made around that point. */
	/** What lies at the map's centre (in navigation the car, in pan mode the panned point). */
	public static javaSGisObjects Jni_GetScreenObject() {
		javaSMyPOIInfo at = objectAt(centre());
		javaSGisObjects gis = at.MypoiToGisObj(at);
		gis.wcsDisplayName = at.wszAddr;
		MapRoads.Snap snap = MapRoads.nearest(at.pntGIS_X, at.pntGIS_Y);
		if (snap != null && snap.metres <= ON_ROAD) {
			gis.pntFix_X = snap.x;
			gis.pntFix_Y = snap.y;
			gis.nRoadMaxSpeed = snap.edge.road.speed;
			gis.nFindType = 1;
		}
		return gis;
	}

	/**
	 * A point of the map as the engine names it: by the road at it (name, city, town and the
	 * address they make), or nameless off the roads.
	 */
	static javaSMyPOIInfo objectAt(javaSPoint p) {
		javaSMyPOIInfo at = new javaSMyPOIInfo();
		at.pntGIS_X = p.Pntx;
		at.pntGIS_Y = p.Pnty;
		MapRoads.Snap snap = MapRoads.nearest(p.Pntx, p.Pnty);
		if (snap != null && snap.metres <= ON_ROAD) {
			at.wszName = snap.edge.road.name;
			at.wszCity = snap.edge.road.city;
			at.wszTown = snap.edge.road.town;
			at.wszAddr = at.wszCity + at.wszTown + at.wszName;
		}
		return at;
	}
}
