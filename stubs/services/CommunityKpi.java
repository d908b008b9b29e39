/*
 * Replacement for the road-event service that the community's KPI beacon posts to
 * (www.roadevents.example, NearRoadEvents.ashx): it takes the beacon {Lon, Lat, Device, DeviceID}
 * with the service's login cookie (Password, Id) and answers the road events near that point, of
 * which the program only reads the status. Beacons without the cookie are refused.
 */
package services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CommunityKpi {
	private static final List<JSONObject> beacons = new ArrayList<JSONObject>();

	static void register() {
		ServiceHost.route("www.roadevents.example", "/RoadService/OpenRoadEvent/NearRoadEvents.ashx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = CommunityServer.readAll(exchange.getRequestBody());
				String cookie = exchange.getRequestHeaders().getFirst("Cookie");
				if (!exchange.getRequestMethod().equals("POST")) {
					ServiceHost.send(exchange, 405, "application/json; charset=utf-8", "{\"Error\":\"POST only\"}");
					return;
				}
				if (cookie == null || !cookie.contains("Password=") || !cookie.contains("Id=")) {
					ServiceHost.send(exchange, 401, "application/json; charset=utf-8", "{\"Error\":\"login needed\"}");
					return;
				}
				try {
					JSONObject beacon = new JSONObject(new String(body, StandardCharsets.UTF_8));
					synchronized (beacons) {
						beacons.add(beacon);
					}
					double lon = Double.parseDouble(beacon.getString("Lon")), lat = Double.parseDouble(beacon.getString("Lat"));
					JSONArray near = new JSONArray();
					for (String id : CommunityServer.eventIds()) {
						JSONObject event = CommunityServer.event(id);
						if (CommunityServer.km((int) (lon * 1e6), (int) (lat * 1e6), event.optInt("lx"), event.optInt("ly")) <= 50)
							near.put(new JSONObject().put("Type", event.optString("type"))
									.put("Lon", event.optInt("lx") / 1e6).put("Lat", event.optInt("ly") / 1e6)
									.put("Message", event.optString("message")));
					}
					ServiceHost.send(exchange, 200, "application/json; charset=utf-8",
							new JSONObject().put("Result", near).toString());
				} catch (JSONException | RuntimeException e) {
					ServiceHost.send(exchange, 400, "application/json; charset=utf-8", "{\"Error\":\"bad beacon\"}");
				}
			}
		});
	}

	/** The beacons received, oldest first. */
	public static List<JSONObject> beacons() {
		synchronized (beacons) {
			return new ArrayList<JSONObject>(beacons);
		}
	}
}
