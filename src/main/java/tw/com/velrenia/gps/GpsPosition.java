/*
 * Mutable holder for one GPS position with its quality, motion values and lock flags; reset
 * restores the same zero state that the constructor sets.
 */
package tw.com.velrenia.gps;

class GpsPosition {
	public float time;
	public float latitude;
	public float longitude;
	public boolean fixed;
	public int quality;
	public float angle;
	public float altitude;
	public float speed;
	public float accuracy;
	public boolean locate;
	
	public GpsPosition() {
		time = 0.0f;
		latitude = 0.0f;
		longitude = 0.0f;
		fixed = false;
		quality = 0;
		angle = 0.0f;
		altitude = 0.0f;
		speed = 0.0f;
		accuracy = 0.0f;
		locate = false;
	}
	
	/**
	 * fixed is not kept in sync automatically, so call this after changing quality: quality 1
	 * gives true and 0 gives false.
	 */
	public void updateFixed() {
		fixed = (quality > 0);
	}
	
	/**
	 * Each %f value is printed with six decimals using the default locale.
	 */
	public String toDisplayString() {
		String ret = String.format("POSITION: latitude: %f, longitude: %f, time: %f, quality: %d, angle: %f, altitude: %f, speed: %f, Locate: %s", latitude, longitude, time, quality, angle, altitude, speed, String.valueOf(locate));
		return ret;
	}
	
	public void reset() {
		time = 0.0f;
		latitude = 0.0f;
		longitude = 0.0f;
		fixed = false;
		quality = 0;
		angle = 0.0f;
		altitude = 0.0f;
		speed = 0.0f;
		accuracy = 0.0f;
		locate = false;
	}
}
