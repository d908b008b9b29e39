package tw.com.velrenia.nativeui.ppgclass;

/**
 * Converts a position between a grid pair (m_fTm2X, m_fTm2Y) and WGS84 longitude and latitude
 * in degrees, minutes and seconds (m_fLoDeg, m_fLoMin, m_fLoSec and m_fLaDeg, m_fLaMin,
 * m_fLaSec). GetLoLa goes from the grid to the six fields, GetXY back. The grid pair is the
 * engine's map units, longitude and latitude in millionths of a degree (121.5 E is 121500000),
 * as the engine takes and gives its positions.
 *
 * The degrees carry the sign (negative for west and south, -0 included); minutes and seconds are
 * never negative. Both methods return false, and change nothing, for a position they cannot
 * convert: minutes or seconds outside 0 to under 60, a longitude beyond 180 or latitude beyond
 * 90 degrees, or a value that is not a number.
 */
public class javaSCoordinateTran {
	/** Map units per degree of the engine's grid. */
	private static final double UNITS_PER_DEGREE = 1000000.0;

	public double m_fTm2X;
	public double m_fTm2Y;
	public double m_fLoDeg;
	public double m_fLoMin;
	public double m_fLoSec;
	public double m_fLaDeg;
	public double m_fLaMin;
	public double m_fLaSec;

	public javaSCoordinateTran()
	{
		initValues();
	}

	/**
	 * Sets the grid pair and the six angle fields to 0.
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
		if (!isFinite(m_fTm2X) || !isFinite(m_fTm2Y))
			return false;
		double lon = m_fTm2X / UNITS_PER_DEGREE;
		double lat = m_fTm2Y / UNITS_PER_DEGREE;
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
		m_fTm2X = Math.rint(lon * UNITS_PER_DEGREE);
		m_fTm2Y = Math.rint(lat * UNITS_PER_DEGREE);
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
}
