/*
 * Replacement for the map update server: answers a product category's version record (the
 * newest map among that category's records in data/mapupdate/versions.json) and serves each map
 * package as a zip archive made from its folder of files (data/mapupdate/maps/<name>/), the
 * folders before the files in them, with byte ranges for resumed downloads. A package's Maps
 * folder holds its own version.json; the archive puts the engine stand-in's other map files
 * (stubs/standin/map) beside it, so that an installed package is a whole map.
 */
package services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

public class MapUpdateServer {
	/** The time stamp of every archive entry, so that each request gets the same bytes. */
	private static final long ENTRY_TIME = 1719792000000L;
	/** The engine stand-in's map data, which every package's Maps folder carries. */
	private static final File MAP_DATA = new File("stubs/standin/map");

	static void register() {
		for (String host : new String[] { "mapupdate.example", "maps.server.example" }) {
			ServiceHost.route(host, "/api/car_factories/mobile_map_update", MapUpdateServer::version);
			ServiceHost.route(host, "/maps/", MapUpdateServer::archive);
		}
	}

	private static void version(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String category = query(exchange, "category");
		if (!"GET".equals(exchange.getRequestMethod()) || category == null) {
			ServiceHost.send(exchange, 400, "text/plain", "GET with a category");
			return;
		}
		File records = new File(ServiceHost.data("mapupdate"), "versions.json");
		JsonObject newest = null;
		if (records.isFile())
			for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(records.toPath()), "UTF-8")).getAsJsonArray()) {
				JsonObject record = e.getAsJsonObject();
				if (category.equals(record.get("category").getAsString())
						&& (newest == null || compare(record.get("map_version").getAsString(), newest.get("map_version").getAsString()) > 0))
					newest = record;
			}
		if (newest == null) {
			ServiceHost.send(exchange, 404, "application/json; charset=utf-8", "{}");
			return;
		}
		JsonObject answer = newest.deepCopy();
		answer.remove("category");
		ServiceHost.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
	}

	/** Compares two versions by their runs of digits, as numbers, in order. */
	static int compare(String a, String b) {
		List<Long> x = numbers(a), y = numbers(b);
		for (int i = 0; i < Math.min(x.size(), y.size()); i++)
			if (!x.get(i).equals(y.get(i)))
				return Long.compare(x.get(i), y.get(i));
		return Integer.compare(x.size(), y.size());
	}

	private static List<Long> numbers(String version) {
		List<Long> list = new ArrayList<Long>();
		Matcher m = Pattern.compile("\\d+").matcher(version);
		while (m.find())
			list.add(Long.parseLong(m.group()));
		return list;
	}

	private static void archive(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File folder = new File(ServiceHost.data("mapupdate"), "maps/" + name.replaceAll("\\.zip$", ""));
		if (!"GET".equals(exchange.getRequestMethod())) {
			ServiceHost.send(exchange, 405, "text/plain", "GET only");
			return;
		}
		if (!name.endsWith(".zip") || name.startsWith(".") || !folder.isDirectory()) {
			// no body: a missing package has no length to report
			ServiceHost.send(exchange, 404, "application/zip", new byte[0]);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File top : sorted(folder))
				add(zip, top, "");
		}
		sendRange(exchange, bytes.toByteArray(), "application/zip");
	}

	/** Adds the folder or file, a folder before everything in it. */
	private static void add(ZipOutputStream zip, File file, String parent) throws IOException {
		String name = parent + file.getName() + (file.isDirectory() ? "/" : "");
		ZipEntry entry = new ZipEntry(name);
		entry.setTime(ENTRY_TIME);
		zip.putNextEntry(entry);
		if (file.isFile())
			zip.write(Files.readAllBytes(file.toPath()));
		zip.closeEntry();
		if (file.isDirectory())
			for (File child : sorted(file))
				add(zip, child, name);
	}

	/** The folder's files by name; a Maps folder also gets the stand-in's map files that it does not hold. */
	private static File[] sorted(File folder) {
		TreeMap<String, File> files = new TreeMap<String, File>();
		if (folder.getName().equals("Maps"))
			for (File f : MAP_DATA.listFiles())
				files.put(f.getName(), f);
		for (File f : folder.listFiles())
			files.put(f.getName(), f);
		return files.values().toArray(new File[0]);
	}

	/** Answers the whole body, or the part that a "Range: bytes=from-[to]" header asks for. */
	static void sendRange(HttpExchange exchange, byte[] body, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		if (m == null || !m.matches()) {
			ServiceHost.send(exchange, 200, contentType, body);
			return;
		}
		long from = Long.parseLong(m.group(1));
		long to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
		if (from >= body.length || from > to) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			ServiceHost.send(exchange, 416, contentType, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		ServiceHost.send(exchange, 206, contentType, Arrays.copyOfRange(body, (int) from, (int) to + 1));
	}

	static String query(HttpExchange exchange, String key) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(key + "="))
					return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
		return null;
	}
}
