package tw.com.velrenia.geo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.net.Uri;

/**
 * Reads places out of text and geo: URIs, and writes a place as coordinates and links.
 */
public class CoordinateFormatter {
	private static final Pattern GEO_URI = Pattern.compile("geo:[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);
	private static final Pattern PAIR = Pattern.compile("(-?\\d{1,3}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)");
	private static final Pattern LABELLED = Pattern.compile("\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*");

	private final PoiLocation location;

	private CoordinateFormatter(PoiLocation location) {
		this.location = location;
	}

	public static CoordinateFormatter from(PoiLocation location) {
		return new CoordinateFormatter(location);
	}

	/**
	 * Reads geo:lat,lon[;...][?q=lat,lon(label) | ?q=address]. Throws IllegalArgumentException
	 * when the URI is not a geo: URI or holds neither coordinates nor a query.
	 */
	public static CoordinateFormatter fromUri(Uri uri) {
		if (uri == null || !"geo".equalsIgnoreCase(uri.getScheme()))
			throw new IllegalArgumentException("not a geo URI: " + uri);
		String part = uri.getSchemeSpecificPart();
		String query = null;
		int q = part.indexOf('?');
		if (q >= 0) {
			for (String param : part.substring(q + 1).split("&"))
				if (param.startsWith("q="))
					query = Uri.decode(param.substring(2).replace('+', ' '));
			part = part.substring(0, q);
		}
		int semicolon = part.indexOf(';');
		if (semicolon >= 0)
			part = part.substring(0, semicolon);
		PoiLocation location = new PoiLocation();
		Matcher m = LABELLED.matcher(part);
		if (m.matches())
			setPosition(location, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
		if (query != null && query.length() > 0) {
			Matcher labelled = LABELLED.matcher(query);
			if (labelled.matches()) {
				setPosition(location, Double.parseDouble(labelled.group(1)), Double.parseDouble(labelled.group(2)));
				location.name = labelled.group(3);
			} else {
				location.address = query;
			}
		}
		if (location.address == null && location.position.x == 0 && location.position.y == 0)
			throw new IllegalArgumentException("no place in geo URI: " + uri);
		return new CoordinateFormatter(location);
	}

	/**
	 * Every place in the text: each geo: URI, and each latitude,longitude pair with the words
	 * before it on its line as its name. Returns null when the text holds no place.
	 */
	public static ArrayList<PoiLocation> parse(CharSequence text) {
		ArrayList<PoiLocation> result = new ArrayList<PoiLocation>();
		for (String line : text.toString().split("\\r?\\n")) {
			Matcher geo = GEO_URI.matcher(line);
			while (geo.find()) {
				try {
					result.add(fromUri(Uri.parse(geo.group())).toPoiLocation());
				} catch (IllegalArgumentException e) {
				}
			}
			String rest = geo.replaceAll(" ");
			Matcher pair = PAIR.matcher(rest);
			int start = 0;
			while (pair.find()) {
				double first = Double.parseDouble(pair.group(1));
				double second = Double.parseDouble(pair.group(2));
				// a longitude written first is taken as such
				boolean swapped = Math.abs(first) > 90 && Math.abs(second) <= 90;
				double lat = swapped ? second : first;
				double lon = swapped ? first : second;
				if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
					continue;
				PoiLocation location = new PoiLocation();
				setPosition(location, lat, lon);
				String name = rest.substring(start, pair.start()).replaceAll("[\\s:：,(]+$", "").trim();
				if (name.length() > 0)
					location.name = name;
				result.add(location);
				start = pair.end();
			}
		}
		return result.isEmpty() ? null : result;
	}

	/** latitude and longitude (engine units) as "lat,lon" in degrees. */
	public static String Coordinate_FormatString(int latitude, int longitude) {
		return String.format(Locale.US, "%.6f,%.6f", latitude / 1e6, longitude / 1e6);
	}

	private static void setPosition(PoiLocation location, double latitude, double longitude) {
		location.position.y = (int) Math.round(latitude * 1e6);
		location.position.x = (int) Math.round(longitude * 1e6);
	}

	public PoiLocation toPoiLocation() {
		return location;
	}

	public String getName() {
		return location.name;
	}

	/** The opening tag of a link that opens the place in a navigation app. */
	public String getPapagoLink() {
		String name = location.name == null ? "" : "(" + Uri.encode(location.name) + ")";
		return "<a href=\"geo:" + toString() + "?q=" + toString() + name + "\">";
	}

	/** The opening tag of a link that opens the place on Google Maps. */
	public String getGoogleMapsLink() {
		return "<a href=\"https://maps.google.com/maps?q=" + toString() + "\">";
	}

	@Override
	public String toString() {
		return Coordinate_FormatString(location.position.y, location.position.x);
	}
}
