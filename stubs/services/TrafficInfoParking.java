/*
 * Replacement for the car-park methods of the traffic information service (see TrafficInfo):
 * car parks by district and near a point, with their live count of free spaces.
 */
package services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * GetPark.asmx/GetParkDynDesDistrict: the car parks of a city's district, the names (City,
 * Section) sent as the decimal values of their UTF-8 bytes, each followed by a comma.
 * GetPark.asmx/GetParkDynDesLBS: the car parks within Gm metres of the point Gx (longitude), Gy
 * (latitude), nearest first, with their distance (dist, metres). Both answer ParkInfo elements.
 * Data: data/traffic/parking/lots.json.
 */
public class TrafficInfoParking {
	private static final double EARTH_RADIUS_M = 6371000;

	static TrafficInfo.Reply byDistrict(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "ID", "Pw");
		if (refused != null)
			return refused;
		String city, section;
		try {
			city = bytesName(params.getOrDefault("City", ""));
			section = bytesName(params.getOrDefault("Section", ""));
		} catch (NumberFormatException e) {
			return TrafficInfo.Reply.error(400, "City and Section are byte values parted by commas");
		}
		List<JsonObject> lots = lots();
		if (lots == null)
			return TrafficInfo.Reply.error(503, "car parks unavailable");
		StringBuilder xml = new StringBuilder("<ParkInfos>");
		for (JsonObject lot : lots)
			if (TrafficInfo.text(lot, "city").equals(city) && TrafficInfo.text(lot, "region").equals(section))
				xml.append(parkInfo(lot, null));
		return TrafficInfo.Reply.xml(xml.append("</ParkInfos>").toString());
	}

	static TrafficInfo.Reply nearby(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "ID", "Pw");
		if (refused != null)
			return refused;
		double x, y, radius;
		try {
			x = Double.parseDouble(params.getOrDefault("Gx", ""));
			y = Double.parseDouble(params.getOrDefault("Gy", ""));
			radius = Double.parseDouble(params.getOrDefault("Gm", ""));
		} catch (NumberFormatException e) {
			return TrafficInfo.Reply.error(400, "Gx, Gy and Gm are numbers");
		}
		List<JsonObject> lots = lots();
		if (lots == null)
			return TrafficInfo.Reply.error(503, "car parks unavailable");
		List<Object[]> near = new ArrayList<Object[]>();
		for (JsonObject lot : lots) {
			double distance = distance(x, y, Double.parseDouble(TrafficInfo.text(lot, "lon")), Double.parseDouble(TrafficInfo.text(lot, "lat")));
			if (distance <= radius)
				near.add(new Object[] { lot, distance });
		}
		near.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		StringBuilder xml = new StringBuilder("<ParkInfos>");
		for (Object[] lot : near)
			xml.append(parkInfo((JsonObject) lot[0], Math.round((Double) lot[1])));
		return TrafficInfo.Reply.xml(xml.append("</ParkInfos>").toString());
	}

	private static List<JsonObject> lots() throws IOException {
		JsonObject data = TrafficInfo.data("parking/lots.json");
		if (data == null)
			return null;
		List<JsonObject> lots = new ArrayList<JsonObject>();
		for (JsonElement lot : data.getAsJsonArray("lots"))
			lots.add(lot.getAsJsonObject());
		return lots;
	}

	/** One car park; dist (metres) only when asked near a point. */
	private static String parkInfo(JsonObject lot, Long metres) {
		StringBuilder xml = new StringBuilder("<ParkInfo>");
		xml.append(TrafficInfo.element("park_id", TrafficInfo.text(lot, "id")));
		xml.append(TrafficInfo.element("parkname", TrafficInfo.text(lot, "name")));
		xml.append(TrafficInfo.element("addr", TrafficInfo.text(lot, "addr")));
		xml.append(TrafficInfo.element("totalvolume", TrafficInfo.text(lot, "total")));
		xml.append(TrafficInfo.element("openhours", TrafficInfo.text(lot, "openhours")));
		xml.append(TrafficInfo.element("charge", TrafficInfo.text(lot, "charge")));
		xml.append(TrafficInfo.element("city", TrafficInfo.text(lot, "city")));
		xml.append(TrafficInfo.element("region", TrafficInfo.text(lot, "region")));
		xml.append(TrafficInfo.element("wgs84px", TrafficInfo.text(lot, "lon")));
		xml.append(TrafficInfo.element("wgs84py", TrafficInfo.text(lot, "lat")));
		xml.append(TrafficInfo.element("parkspace", TrafficInfo.text(lot, "free")));
		xml.append(TrafficInfo.element("kind", TrafficInfo.text(lot, "kind")));
		xml.append(TrafficInfo.element("UpdateTime", TrafficInfo.text(lot, "updated")));
		if (metres != null)
			xml.append(TrafficInfo.element("dist", String.valueOf(metres)));
		return xml.append("</ParkInfo>").toString();
	}

	/** "232,140,186," -> the UTF-8 text of those bytes. */
	static String bytesName(String values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String value : values.split(","))
			if (!value.trim().isEmpty())
				bytes.write(Integer.parseInt(value.trim()));
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Great-circle distance in metres between two points given in degrees. */
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
	}
}
