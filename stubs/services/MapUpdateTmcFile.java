/*
 * Replacement for the server of the traffic-message (TMC) file: serves the current traffic file,
 * PRS_MTMC8A.bin, from data/mapupdate/tmc on both hosts that the program downloads it from.
 */
package services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;

public class MapUpdateTmcFile {
	static void register() {
		for (String host : new String[] { "files.vendor.example", "tmc.example" })
			ServiceHost.route(host, "/PRS_MTMC8A.bin", MapUpdateTmcFile::file);
	}

	private static void file(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		File file = new File(ServiceHost.data("mapupdate"), "tmc/PRS_MTMC8A.bin");
		if (!"GET".equals(exchange.getRequestMethod())) {
			ServiceHost.send(exchange, 405, "text/plain", "GET only");
		} else if (!file.isFile()) {
			ServiceHost.send(exchange, 404, "text/plain", "no traffic file yet");
		} else {
			SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			http.setTimeZone(TimeZone.getTimeZone("GMT"));
			exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
			ServiceHost.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}
}
