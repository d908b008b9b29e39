package tw.com.velrenia.ipoi;

import java.io.Serializable;

/**
 * One row of the local POI store as the lists show it. PoiData holds the full POI; it is null in
 * lists read without it.
 */
public class LocalProfilePoiGpsDataData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Row id of the store as text, e.g. "42". */
	public String LocalID;
	public String PoiName;
	/** Longitude and latitude as text, the same as PoiData.gpsDataData. */
	public String X;
	public String Y;
	/** Index into ipoiDBInfo.CategoryStr. */
	public Integer CategoryID;
	/** Distance from the current position; filled by the list before sorting by distance. */
	public int Dist;
	public ProfilePoiGpsDataData PoiData;
}
