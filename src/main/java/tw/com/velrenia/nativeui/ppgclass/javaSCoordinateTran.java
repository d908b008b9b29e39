package tw.com.velrenia.nativeui.ppgclass;

/**
 * Converts a position between a grid pair (m_fTm2X, m_fTm2Y) and WGS84 longitude and latitude
 * in degrees, minutes and seconds (m_fLoDeg, m_fLoMin, m_fLoSec and m_fLaDeg, m_fLaMin,
 * m_fLaSec). GetLoLa goes from the grid to the six fields, GetXY back.
 *
 * m_bTm2Grid says which grid the pair is in:
 * <ul>
 * <li>false, as new: the engine's map units, longitude and latitude in millionths of a degree
 * (121.5 E is 121500000). The coordinate screens and the voice command use this one, since the
 * engine takes and gives its positions so.</li>
 * <li>true: Taiwan's TWD97 TM2 grid, zone 121, easting and northing in metres: transverse
 * Mercator on the GRS80 ellipsoid, central meridian 121 E, scale factor 0.9999, false easting
 * 250000 m, no false northing. It is worked with the textbook series of the transverse Mercator
 * (Snyder, Map Projections - A Working Manual, eqs. 8-9 to 8-10 and 8-12 to 8-18), good to a few
 * millimetres within ZONE_HALF_WIDTH degrees of the central meridian.</li>
 * </ul>
 *
 * The degrees carry the sign (negative for west and south, -0 included); minutes and seconds are
 * never negative. Both methods return false, and change nothing, for a position they cannot
 * convert: minutes or seconds outside 0 to under 60, a longitude beyond 180 or latitude beyond
 * 90 degrees, a value that is not a number, or a TM2 position too far from the zone.
 */
public class javaSCoordinateTran {
	/** Map units per degree of the engine's grid. */
	private static final double UNITS_PER_DEGREE = 1000000.0;

	/** GRS80 semi-major axis in metres and flattening. */
	private static final double A = 6378137.0;
	private static final double F = 1.0 / 298.257222101;
	/** TM2 zone 121: central meridian, scale factor and false easting. */
	private static final double LON0 = 121.0;
	private static final double K0 = 0.9999;
	private static final double FALSE_EASTING = 250000.0;
	/** How far east or west of the central meridian a TM2 position may lie, in degrees. */
	public static final double ZONE_HALF_WIDTH = 6.0;

	private static final double E2 = F * (2.0 - F);		// first eccentricity squared
	private static final double EP2 = E2 / (1.0 - E2);		// second eccentricity squared
	private static final double E4 = E2 * E2;
	private static final double E6 = E4 * E2;
	/** Coefficients of the meridian arc M(phi). */
	private static final double M1 = 1.0 - E2 / 4.0 - 3.0 * E4 / 64.0 - 5.0 * E6 / 256.0;
	private static final double M2 = 3.0 * E2 / 8.0 + 3.0 * E4 / 32.0 + 45.0 * E6 / 1024.0;
	private static final double M3 = 15.0 * E4 / 256.0 + 45.0 * E6 / 1024.0;
	private static final double M4 = 35.0 * E6 / 3072.0;
	/** e1 of the footpoint latitude series. */
	private static final double E1 = (1.0 - Math.sqrt(1.0 - E2)) / (1.0 + Math.sqrt(1.0 - E2));

	public double m_fTm2X;
	public double m_fTm2Y;
	public double m_fLoDeg;
	public double m_fLoMin;
	public double m_fLoSec;
	public double m_fLaDeg;
	public double m_fLaMin;
	public double m_fLaSec;
	/** true: the grid pair is TWD97 TM2 in metres; false: millionths of a degree. */
	public boolean m_bTm2Grid;

	public javaSCoordinateTran()
	{
		initValues();
	}

	/**
	 * Sets the grid pair and the six angle fields to 0. The choice of grid stays.
	 */
	public void initValues()
	{
		m_fTm2X = 0;
		m_fTm2Y = 0;
		m_fLoDeg = 0;
		m_fLoMin = 0;
		m_fLoSec = 0;
		m_fLaDeg = 0;
		m_fLaMin = 0;
		m_fLaSec = 0;
	}

	/**
	 * From the grid pair to longitude and latitude: fills the six angle fields.
	 */
	public boolean GetLoLa()
	{
		double lon, lat;
		if (!isFinite(m_fTm2X) || !isFinite(m_fTm2Y))
			return false;
		if (m_bTm2Grid) {
			double[] lola = tm2ToLoLa(m_fTm2X, m_fTm2Y);
			lon = lola[0];
			lat = lola[1];
			if (!inZone(lon))
				return false;
		} else {
			lon = m_fTm2X / UNITS_PER_DEGREE;
			lat = m_fTm2Y / UNITS_PER_DEGREE;
		}
		if (!isLoLa(lon, lat))
			return false;

		double[] lo = toDms(lon);
		double[] la = toDms(lat);
		m_fLoDeg = lo[0];
		m_fLoMin = lo[1];
		m_fLoSec = lo[2];
		m_fLaDeg = la[0];
		m_fLaMin = la[1];
		m_fLaSec = la[2];
		return true;
	}

	/**
	 * From the six angle fields to the grid pair. Map units come out whole, rounded to the
	 * nearest millionth of a degree.
	 */
	public boolean GetXY()
	{
		double lon = fromDms(m_fLoDeg, m_fLoMin, m_fLoSec);
		double lat = fromDms(m_fLaDeg, m_fLaMin, m_fLaSec);
		if (!isLoLa(lon, lat))
			return false;
		if (m_bTm2Grid) {
			if (!inZone(lon))
				return false;
			double[] xy = loLaToTm2(lon, lat);
			m_fTm2X = xy[0];
			m_fTm2Y = xy[1];
		} else {
			m_fTm2X = Math.rint(lon * UNITS_PER_DEGREE);
			m_fTm2Y = Math.rint(lat * UNITS_PER_DEGREE);
		}
		return true;
	}

	private static boolean isFinite(double v)
	{
		return !Double.isNaN(v) && !Double.isInfinite(v);
	}

	/** NaN (not a number) also fails here. */
	private static boolean isLoLa(double lon, double lat)
	{
		return Math.abs(lon) <= 180.0 && Math.abs(lat) <= 90.0;
	}

	/** The edge itself counts, give or take the series' few centimetres there (1e-6 degrees). */
	private static boolean inZone(double lon)
	{
		return Math.abs(lon - LON0) <= ZONE_HALF_WIDTH + 1e-6;
	}

	/**
	 * Degrees, minutes and seconds of an angle in degrees; the sign goes on the degrees. The
	 * angle is first rounded to 0.0001 second (3 mm on the ground, finer than the engine's map
	 * unit), so 24.99999999997 gives 25, 0, 0 and not 24, 59, 59.9999999.
	 */
	private static double[] toDms(double angle)
	{
		double seconds = Math.rint(Math.abs(angle) * 3600.0 * 10000.0) / 10000.0;
		double deg = Math.floor(seconds / 3600.0);
		seconds -= deg * 3600.0;
		double min = Math.floor(seconds / 60.0);
		seconds -= min * 60.0;
		return new double[] { angle < 0 ? -deg : deg, min, seconds };
	}

	/**
	 * An angle in degrees from its degrees (with the sign, -0 for a negative angle under one
	 * degree), minutes and seconds; NaN when minutes or seconds are outside 0 to under 60.
	 */
	private static double fromDms(double deg, double min, double sec)
	{
		if (!isFinite(deg) || !(min >= 0 && min < 60) || !(sec >= 0 && sec < 60))
			return Double.NaN;
		return Math.copySign(Math.abs(deg) + min / 60.0 + sec / 3600.0, deg);
	}

	/** Meridian arc from the equator to latitude phi (radians), in metres. */
	private static double meridianArc(double phi)
	{
		return A * (M1 * phi - M2 * Math.sin(2 * phi) + M3 * Math.sin(4 * phi) - M4 * Math.sin(6 * phi));
	}

	/**
	 * TWD97 TM2 zone 121 easting and northing, in metres, of a longitude and latitude in
	 * degrees.
	 */
	private static double[] loLaToTm2(double lon, double lat)
	{
		double phi = Math.toRadians(lat);
		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double tan = Math.tan(phi);
		double n = A / Math.sqrt(1.0 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		double a = Math.toRadians(lon - LON0) * cos;
		double a2 = a * a;

		double x = K0 * n * (a
				+ (1.0 - t + c) * a2 * a / 6.0
				+ (5.0 - 18.0 * t + t * t + 72.0 * c - 58.0 * EP2) * a2 * a2 * a / 120.0);
		double y = K0 * (meridianArc(phi) + n * tan * (a2 / 2.0
				+ (5.0 - t + 9.0 * c + 4.0 * c * c) * a2 * a2 / 24.0
				+ (61.0 - 58.0 * t + t * t + 600.0 * c - 330.0 * EP2) * a2 * a2 * a2 / 720.0));
		return new double[] { x + FALSE_EASTING, y };
	}

	/**
	 * Longitude and latitude, in degrees, of a TWD97 TM2 zone 121 easting and northing in
	 * metres, through the footpoint latitude.
	 */
	private static double[] tm2ToLoLa(double easting, double northing)
	{
		double mu = northing / K0 / (A * M1);
		double phi1 = mu
				+ (3.0 * E1 / 2.0 - 27.0 * Math.pow(E1, 3) / 32.0) * Math.sin(2 * mu)
				+ (21.0 * E1 * E1 / 16.0 - 55.0 * Math.pow(E1, 4) / 32.0) * Math.sin(4 * mu)
				+ (151.0 * Math.pow(E1, 3) / 96.0) * Math.sin(6 * mu)
				+ (1097.0 * Math.pow(E1, 4) / 512.0) * Math.sin(8 * mu);

		double sin = Math.sin(phi1);
		double cos = Math.cos(phi1);
		double tan = Math.tan(phi1);
		double w = 1.0 - E2 * sin * sin;
		double n1 = A / Math.sqrt(w);
		double r1 = A * (1.0 - E2) / (w * Math.sqrt(w));
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double d = (easting - FALSE_EASTING) / (n1 * K0);
		double d2 = d * d;

		double phi = phi1 - (n1 * tan / r1) * (d2 / 2.0
				- (5.0 + 3.0 * t1 + 10.0 * c1 - 4.0 * c1 * c1 - 9.0 * EP2) * d2 * d2 / 24.0
				+ (61.0 + 90.0 * t1 + 298.0 * c1 + 45.0 * t1 * t1 - 252.0 * EP2 - 3.0 * c1 * c1)
						* d2 * d2 * d2 / 720.0);
		double lambda = (d
				- (1.0 + 2.0 * t1 + c1) * d2 * d / 6.0
				+ (5.0 - 2.0 * c1 + 28.0 * t1 - 3.0 * c1 * c1 + 8.0 * EP2 + 24.0 * t1 * t1)
						* d2 * d2 * d / 120.0) / cos;
		return new double[] { LON0 + Math.toDegrees(lambda), Math.toDegrees(phi) };
	}
}
