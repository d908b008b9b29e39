/*
 * Part of the navigation engine's stand-in: what the phone's devices tell the engine. The Java
 * side reports each GPS state (updateLocationInfo, with the fix it has put in PapagoJNI's position
 * fields), the battery (updateBatteryStatus) and whether navigation goes on in the background
 * (Jni_SetBackgroundNaviFunction); the engine keeps the latest of each, as its GPS and status
 * layers do.
 */
package standin;

import com.pelnevan.PapagoJNI;

public class Device {
	/** updateLocationInfo's codes: no GPS, GPS without a fix ("V"), GPS with a fix ("A"). */
	public static final int GPS_NONE = 0, GPS_NO_FIX = 86, GPS_FIX = 65;

	/** The fix the engine holds: longitude and latitude in millionths of a degree. */
	public static class Fix {
		public final int state, longitude, latitude, speedKm, angle, altitude;
		public final long utcTime;

		Fix(int state) {
			this.state = state;
			longitude = PapagoJNI.longitude;
			latitude = PapagoJNI.latitude;
			speedKm = PapagoJNI.speedkm;
			angle = PapagoJNI.angle;
			altitude = PapagoJNI.altitude;
			utcTime = PapagoJNI.utctime;
		}
	}

	private static Fix fix;
	private static int fixes;
	private static int battery = -1;
	private static int backgroundNavi;

	static void reset() {
		fix = null;
		fixes = 0;
		battery = -1;
		backgroundNavi = 0;
	}

	/**
	 * The GPS layer's state; the engine reads the position, speed, heading and time of a fix from
	 * PapagoJNI's fields, where the Java side has just put them.
	 */
	public static void updateLocationInfo(int state) {
		fix = new Fix(state);
		fixes++;
	}

	/** 0 under 20 %, 1 under 50 %, 2 above, 3 charging; 4 while the battery's health is not good. */
	public static void updateBatteryStatus(int nLevel) {
		battery = nLevel;
	}

	/** 1 while navigation goes on behind another app, 0 once it is in front again. */
	public static void Jni_SetBackgroundNaviFunction(int nFunction) {
		backgroundNavi = nFunction;
	}

	// What the engine holds, for a test's own checks: the program never calls these.

	/** The latest GPS report, or null before the first since the engine started. */
	public static Fix gps() {
		return fix;
	}

	/** How many GPS reports the engine has had since it started. */
	public static int gpsReports() {
		return fixes;
	}

	/** The battery code last reported, -1 before any. */
	public static int battery() {
		return battery;
	}

	public static int backgroundNavi() {
		return backgroundNavi;
	}
}
