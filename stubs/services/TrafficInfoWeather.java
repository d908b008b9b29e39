/*
 * Replacement for the weather methods of the traffic information service (see TrafficInfo):
 * today's and tomorrow's weather and the week's, from the latest forecast.
 */
package services;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The forecast's issue date is "today". GetWeather.asmx/GetTodayAndTommorrowAllArea answers text:
 * a heading, then one record per zone and period of today and tomorrow,
 * "zone,period,weather,temperature,comfort,chance of rain", records parted by '|'.
 * GetWeather.asmx/GetWeatherAllArea answers a Weather element per zone with up to 12 FCDData
 * blocks: a (today), b (this afternoon), c (tonight), d (tomorrow morning), then one per later
 * day, named by its weekday, 1 (Monday) to 7 (Sunday). Data: data/traffic/weather/forecast.json.
 */
public class TrafficInfoWeather {
	private static final int SLOTS = 12;
	private static final List<String> PARTS = List.of("morning", "afternoon", "night", "day");

	static TrafficInfo.Reply todayAndTomorrow(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "ID", "Pw");
		if (refused != null)
			return refused;
		JsonObject forecast = TrafficInfo.data("weather/forecast.json");
		if (forecast == null)
			return TrafficInfo.Reply.error(503, "forecast unavailable");
		LocalDate today = issueDate(forecast);
		StringBuilder text = new StringBuilder(TrafficInfo.field("今明天氣預報 " + TrafficInfo.text(forecast, "issued") + " 發布"));
		for (JsonElement each : forecast.getAsJsonArray("zones")) {
			JsonObject zone = each.getAsJsonObject();
			for (JsonObject period : periods(zone)) {
				LocalDate date = LocalDate.parse(TrafficInfo.text(period, "date"));
				if (date.isBefore(today) || date.isAfter(today.plusDays(1)))
					continue;
				text.append('|').append(String.join(",",
						TrafficInfo.field(TrafficInfo.text(zone, "zone")),
						TrafficInfo.field(periodName(date.equals(today), TrafficInfo.text(period, "part"))),
						TrafficInfo.field(TrafficInfo.text(period, "synoptic")),
						temperature(period),
						TrafficInfo.field(TrafficInfo.text(period, "comfort")),
						TrafficInfo.text(period, "pop") + "%"));
			}
		}
		return TrafficInfo.Reply.text(text.toString());
	}

	static TrafficInfo.Reply week(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "ID", "Pw");
		if (refused != null)
			return refused;
		JsonObject forecast = TrafficInfo.data("weather/forecast.json");
		if (forecast == null)
			return TrafficInfo.Reply.error(503, "forecast unavailable");
		LocalDate today = issueDate(forecast);
		StringBuilder xml = new StringBuilder("<WeatherList>");
		for (JsonElement each : forecast.getAsJsonArray("zones")) {
			JsonObject zone = each.getAsJsonObject();
			xml.append("<Weather>").append(TrafficInfo.element("ZoneName", TrafficInfo.text(zone, "zone")));
			Set<LocalDate> laterDays = new HashSet<LocalDate>();
			int slots = 0;
			for (JsonObject period : periods(zone)) {
				LocalDate date = LocalDate.parse(TrafficInfo.text(period, "date"));
				String part = TrafficInfo.text(period, "part");
				String code = null;
				if (date.equals(today))
					code = part.equals("afternoon") ? "b" : part.equals("night") ? "c" : "a";
				else if (date.equals(today.plusDays(1)))
					code = part.equals("morning") || part.equals("day") ? "d" : null;
				else if (date.isAfter(today) && laterDays.add(date))
					code = String.valueOf(date.getDayOfWeek().getValue());
				if (code == null || slots == SLOTS)
					continue;
				slots++;
				xml.append("<FCDData>").append(TrafficInfo.element("FCDATE", code))
						.append(TrafficInfo.element("SYNOPTIC", TrafficInfo.text(period, "synoptic")))
						.append(TrafficInfo.element("TEMPERATURE", temperature(period)))
						.append(TrafficInfo.element("SNUG", TrafficInfo.text(period, "comfort")))
						.append(TrafficInfo.element("POP", TrafficInfo.text(period, "pop")))
						.append(TrafficInfo.element("UpdateTime", TrafficInfo.text(forecast, "issued")))
						.append("</FCDData>");
			}
			xml.append("</Weather>");
		}
		return TrafficInfo.Reply.xml(xml.append("</WeatherList>").toString());
	}

	private static LocalDate issueDate(JsonObject forecast) {
		return LocalDate.parse(TrafficInfo.text(forecast, "issued").substring(0, 10), DateTimeFormatter.ISO_LOCAL_DATE);
	}

	/** The zone's periods in time order. */
	private static List<JsonObject> periods(JsonObject zone) {
		List<JsonObject> periods = new ArrayList<JsonObject>();
		for (JsonElement period : zone.getAsJsonArray("periods"))
			periods.add(period.getAsJsonObject());
		periods.sort((a, b) -> {
			int byDate = TrafficInfo.text(a, "date").compareTo(TrafficInfo.text(b, "date"));
			return byDate != 0 ? byDate : PARTS.indexOf(TrafficInfo.text(a, "part")) - PARTS.indexOf(TrafficInfo.text(b, "part"));
		});
		return periods;
	}

	private static String periodName(boolean today, String part) {
		switch (part) {
		case "afternoon":
			return today ? "今天下午" : "明天下午";
		case "night":
			return today ? "今晚" : "明晚";
		default:
			return today ? "今天上午" : "明天上午";
		}
	}

	private static String temperature(JsonObject period) {
		return TrafficInfo.text(period, "low") + "-" + TrafficInfo.text(period, "high");
	}
}
