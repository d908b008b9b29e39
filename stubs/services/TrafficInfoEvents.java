/*
 * Replacement for the road-event methods of the traffic information service (see TrafficInfo):
 * important road events and freeway events, those in force at the time of the request.
 */
package services;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Times are Taiwan time. Getevent.asmx/GetImportantEvent answers an Event element per event,
 * latest update first. GetEvent.asmx/GetFreewayEventByI68 answers text, one
 * "type,description,longitude,latitude" record per event, records parted by '|', of the freeway
 * that FreewayID names (every freeway when it is empty), newest first.
 * Data: data/traffic/events/events.json.
 */
public class TrafficInfoEvents {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final ZoneId TAIWAN = ZoneId.of("Asia/Taipei");

	static TrafficInfo.Reply important(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "KeyCode");
		if (refused != null)
			return refused;
		List<JsonObject> events = inForce("important");
		if (events == null)
			return TrafficInfo.Reply.error(503, "events unavailable");
		events.sort(Comparator.comparing((JsonObject e) -> TrafficInfo.text(e, "updated")).reversed());
		StringBuilder xml = new StringBuilder("<EventList>");
		for (JsonObject event : events) {
			xml.append("<Event>");
			for (String name : new String[] { "roadtype", "describe", "direction", "location", "comment", "lon", "lat" })
				xml.append(TrafficInfo.element(name, TrafficInfo.text(event, name)));
			xml.append(TrafficInfo.element("updatetime", TrafficInfo.text(event, "updated")));
			xml.append("</Event>");
		}
		return TrafficInfo.Reply.xml(xml.append("</EventList>").toString());
	}

	static TrafficInfo.Reply freeway(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "KeyCode");
		if (refused != null)
			return refused;
		List<JsonObject> events = inForce("freeway");
		if (events == null)
			return TrafficInfo.Reply.error(503, "events unavailable");
		String freeway = params.getOrDefault("FreewayID", "").trim();
		events.sort(Comparator.comparing((JsonObject e) -> TrafficInfo.text(e, "from")).reversed());
		List<String> records = new ArrayList<String>();
		for (JsonObject event : events)
			if (freeway.isEmpty() || freeway.equalsIgnoreCase(TrafficInfo.text(event, "freeway")))
				records.add(String.join(",", TrafficInfo.field(TrafficInfo.text(event, "type")), TrafficInfo.field(TrafficInfo.text(event, "desc")),
						TrafficInfo.text(event, "lon"), TrafficInfo.text(event, "lat")));
		return TrafficInfo.Reply.text(String.join("|", records));
	}

	/** The events of that list in force now; null when there is no data. */
	private static List<JsonObject> inForce(String list) throws IOException {
		JsonObject data = TrafficInfo.data("events/events.json");
		if (data == null)
			return null;
		LocalDateTime now = LocalDateTime.now(TAIWAN);
		List<JsonObject> events = new ArrayList<JsonObject>();
		for (JsonElement each : data.getAsJsonArray(list)) {
			JsonObject event = each.getAsJsonObject();
			String until = TrafficInfo.text(event, "until");
			if (!LocalDateTime.parse(TrafficInfo.text(event, "from"), TIME).isAfter(now)
					&& (until.isEmpty() || LocalDateTime.parse(until, TIME).isAfter(now)))
				events.add(event);
		}
		return events;
	}
}
