package tw.com.velrenia.gps;

/**
 * One satellite of a GNSS status report, read the way android.location.GpsSatellite is read:
 * getPrn is the satellite id, getSnr the carrier-to-noise density in dB-Hz, elevation and
 * azimuth in degrees. The almanac and ephemeris flags of the report are taken but not kept, as
 * nothing reads them.
 */
public class SatelliteInfo {
	private final int prn;
	private final float snr;
	private final float elevation;
	private final float azimuth;
	private final boolean usedInFix;

	public SatelliteInfo(int svid, float cn0DbHz, float elevationDegrees, float azimuthDegrees,
			boolean hasAlmanac, boolean hasEphemeris, boolean usedInFix) {
		this.prn = svid;
		this.snr = cn0DbHz;
		this.elevation = elevationDegrees;
		this.azimuth = azimuthDegrees;
		this.usedInFix = usedInFix;
	}

	public int getPrn() {
		return prn;
	}

	public float getSnr() {
		return snr;
	}

	public float getElevation() {
		return elevation;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public boolean usedInFix() {
		return usedInFix;
	}
}
