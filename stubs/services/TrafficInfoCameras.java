/*
 * Replacement for the freeway cameras: their list (a method of TrafficInfo), their live MJPEG
 * streams, and the page that the stream reader fetches first to check the connection.
 */
package services;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The list is GetCCTV.asmx/GetCCTVs. A camera's stream is served at its link
 * (cctvn01.freeway.gov.tw/fwVideo.php?params=...) and at the stream servers that the camera screen
 * rewrites the link to: cctvn10.freeway.gov.tw:8080/streamX/fStreamVideo?pm=... with the same
 * parameters, and <cctv.stream.host>:8080/stream/GetStreamVideo?pm=... with the first two swapped.
 * The connection check is a GET of www.google.com.tw, answered 200.
 * Data: data/traffic/cctv/cameras.json and, under frames/, each camera's folder of JPEG files.
 */
public class TrafficInfoCameras {
	private static final String BOUNDARY = "cameraframe";
	/** Order of the roads in the list: freeways first, by number. */
	private static final List<String> ROADS = Arrays.asList("N1", "N1H", "N2", "N3", "N3A", "N4", "N5", "N6", "N8", "N10");

	static void register() {
		ServiceHost.route("cctvn01.freeway.gov.tw", "/fwVideo.php", stream("params", false));
		ServiceHost.route("cctvn10.freeway.gov.tw", "/streamX/fStreamVideo", stream("pm", false));
		ServiceHost.route(System.getProperty("cctv.stream.host", "127.0.0.1"), "/stream/GetStreamVideo", stream("pm", true));
		ServiceHost.route("www.google.com.tw", "/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				ServiceHost.send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>Search</title></head><body></body></html>");
			}
		});
	}

	/**
	 * The cameras of the type asked for (Type), as CCTV elements, by road, direction and mileage,
	 * so that each road's cameras in one direction come in ascending mileage.
	 */
	static TrafficInfo.Reply list(Map<String, String> params) throws IOException {
		TrafficInfo.Reply refused = TrafficInfo.unauthorised(params, "KeyCode");
		if (refused != null)
			return refused;
		JsonObject data = TrafficInfo.data("cctv/cameras.json");
		if (data == null)
			return TrafficInfo.Reply.error(503, "camera list unavailable");
		String type = params.getOrDefault("Type", "");
		List<JsonObject> cameras = new ArrayList<JsonObject>();
		for (JsonElement camera : data.getAsJsonArray("cameras"))
			if (type.isEmpty() || type.equals(TrafficInfo.text(camera.getAsJsonObject(), "Type")))
				cameras.add(camera.getAsJsonObject());
		cameras.sort(Comparator.comparingInt((JsonObject c) -> roadOrder(idPart(c, 1)))
				.thenComparing(c -> idPart(c, 1)).thenComparing(c -> idPart(c, 2))
				.thenComparingDouble(c -> mileage(idPart(c, 3))));
		StringBuilder xml = new StringBuilder("<CCTVList>");
		for (JsonObject camera : cameras) {
			xml.append("<CCTV");
			for (String name : new String[] { "Id", "RoadSection", "Longitude", "Latitude", "FreewayNodeId", "Url", "Status", "StatusNote", "Format" })
				xml.append(' ').append(name).append("=\"").append(TrafficInfo.escape(TrafficInfo.text(camera, name))).append('"');
			xml.append(" />");
		}
		return TrafficInfo.Reply.xml(xml.append("</CCTVList>").toString());
	}

	/** Part i of the camera's Id, CCTV-road-direction-mileage. */
	private static String idPart(JsonObject camera, int i) {
		String[] parts = TrafficInfo.text(camera, "Id").split("-");
		return i < parts.length ? parts[i].toUpperCase() : "";
	}

	private static int roadOrder(String road) {
		int order = ROADS.indexOf(road);
		return order < 0 ? ROADS.size() : order;
	}

	private static double mileage(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * A camera's live stream: the camera is the one whose link carries those parameters (after
	 * putting the first two back in order when the server swaps them).
	 */
	private static HttpHandler stream(final String parameter, final boolean swapped) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				String wanted = query(exchange.getRequestURI().getRawQuery(), parameter);
				if (wanted != null && swapped) {
					String[] fields = wanted.split(",", -1);
					if (fields.length >= 2) {
						String first = fields[0];
						fields[0] = fields[1];
						fields[1] = first;
						wanted = String.join(",", fields);
					}
				}
				JsonObject data = TrafficInfo.data("cctv/cameras.json");
				JsonObject camera = null;
				if (data != null && wanted != null)
					for (JsonElement each : data.getAsJsonArray("cameras"))
						if (wanted.equals(query(linkQuery(TrafficInfo.text(each.getAsJsonObject(), "Url")), "params")))
							camera = each.getAsJsonObject();
				if (camera == null) {
					ServiceHost.send(exchange, 404, "text/plain", "no such camera");
					return;
				}
				if (!"0".equals(TrafficInfo.text(camera, "Status"))) {
					ServiceHost.send(exchange, 503, "text/plain; charset=utf-8", "camera out of service: " + TrafficInfo.text(camera, "StatusNote"));
					return;
				}
				File[] frames = ServiceHost.data("traffic/cctv/frames/" + TrafficInfo.text(camera, "frames")).listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg"));
				if (frames == null || frames.length == 0) {
					ServiceHost.send(exchange, 503, "text/plain", "no picture from this camera");
					return;
				}
				Arrays.sort(frames);
				JsonObject settings = data.getAsJsonObject("stream");
				play(exchange, frames, settings.get("frameIntervalMs").getAsInt(), settings.get("framesPerConnection").getAsInt());
			}
		};
	}

	/**
	 * Sends the frames in turn, each a part with its own Content-Length, one every interval,
	 * until that many have gone or the viewer hangs up.
	 */
	private static void play(HttpExchange exchange, File[] frames, int interval, int count) throws IOException {
		byte[][] pictures = new byte[frames.length][];
		for (int i = 0; i < frames.length; i++)
			pictures[i] = Files.readAllBytes(frames[i].toPath());
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int sent = 0; sent < count; sent++) {
				byte[] picture = pictures[sent % pictures.length];
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + picture.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(picture);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(interval);
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			// the viewer hung up
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static String linkQuery(String url) {
		int question = url.indexOf('?');
		return question < 0 ? null : url.substring(question + 1);
	}

	/** That parameter of the query, decoded; null when it is absent. */
	private static String query(String rawQuery, String name) {
		if (rawQuery == null)
			return null;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name))
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
		}
		return null;
	}
}
