/*
 * Replacement for the real-time traffic information web service (www.1968.com.tw): cameras,
 * car parks, weather and road events, answered from the data files under data/traffic.
 */
package services;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Every request is a GET to getxml.aspx or GetString.aspx whose "value" parameter names the method
 * and carries its first parameter after a '?', e.g.
 * value=GetPark.asmx/GetParkDynDesLBS?ID=...&Pw=...&Gx=121.5&Gy=25.0&Gm=1000; the methods are
 * answered by TrafficInfoCameras, TrafficInfoParking, TrafficInfoWeather and TrafficInfoEvents.
 */
public class TrafficInfo {
	static final String HOST = "www.1968.com.tw";
	/** The XML declaration that getxml.aspx puts before the document, on the same line. */
	static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";

	static void register() {
		ServiceHost.route(HOST, "/webservice/web/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	/** What a method answers: its status, its content type and its text. */
	static class Reply {
		final int status;
		final String type;
		final String body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply xml(String document) {
			return new Reply(200, "text/xml; charset=utf-8", DECLARATION + document);
		}

		static Reply text(String text) {
			return new Reply(200, "text/plain; charset=utf-8", text);
		}

		static Reply error(int status, String message) {
			return new Reply(status, "text/plain; charset=utf-8", message);
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
			ServiceHost.send(exchange, 405, "text/plain", "GET only");
			return;
		}
		String page = exchange.getRequestURI().getRawPath().toLowerCase();
		page = page.substring(page.lastIndexOf('/') + 1);
		if (!page.equals("getxml.aspx") && !page.equals("getstring.aspx")) {
			ServiceHost.send(exchange, 404, "text/plain", "no such page");
			return;
		}
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		String method = params.getOrDefault("value", "").toLowerCase();
		Reply reply;
		switch (method) {
		case "getcctv.asmx/getcctvs":
			reply = TrafficInfoCameras.list(params);
			break;
		case "getpark.asmx/getparkdyndesdistrict":
			reply = TrafficInfoParking.byDistrict(params);
			break;
		case "getpark.asmx/getparkdyndeslbs":
			reply = TrafficInfoParking.nearby(params);
			break;
		case "getweather.asmx/gettodayandtommorrowallarea":
			reply = TrafficInfoWeather.todayAndTomorrow(params);
			break;
		case "getweather.asmx/getweatherallarea":
			reply = TrafficInfoWeather.week(params);
			break;
		case "getevent.asmx/getimportantevent":
			reply = TrafficInfoEvents.important(params);
			break;
		case "getevent.asmx/getfreewayeventbyi68":
			reply = TrafficInfoEvents.freeway(params);
			break;
		default:
			reply = Reply.error(404, "no such method: " + params.get("value"));
		}
		// the documents are one line: getxml.aspx callers cut the declaration off each line
		ServiceHost.send(exchange, reply.status, reply.type, reply.body.replace("\r", "").replace("\n", ""));
	}

	/**
	 * The query's parameters by name, any case. The first one, value, holds the method, and after
	 * a '?' the method's first parameter, which joins the others.
	 */
	static Map<String, String> params(String rawQuery) {
		Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (rawQuery == null)
			return params;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (name.equalsIgnoreCase("value") && value.indexOf('?') >= 0) {
				String inner = value.substring(value.indexOf('?') + 1);
				value = value.substring(0, value.indexOf('?'));
				int innerEq = inner.indexOf('=');
				if (innerEq > 0)
					params.put(decode(inner.substring(0, innerEq)), decode(inner.substring(innerEq + 1)));
			}
			params.put(name, decode(value));
		}
		return params;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** A reply refusing a request without the caller's key (KeyCode) or account (ID and Pw). */
	static Reply unauthorised(Map<String, String> params, String... names) {
		for (String name : names)
			if (params.getOrDefault(name, "").isEmpty())
				return Reply.error(401, "missing " + name);
		return null;
	}

	/** The JSON data file traffic/<path>, or null when there is none. */
	static JsonObject data(String path) throws IOException {
		File file = ServiceHost.data("traffic/" + path);
		if (!file.isFile())
			return null;
		try (Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	/** The member's text; "" when it is missing or null. */
	static String text(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	/** An element with the text escaped. */
	static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A field of a text reply, where ',' parts fields and '|' records. */
	static String field(String text) {
		return text.replace(',', '，').replace('|', '｜');
	}
}
