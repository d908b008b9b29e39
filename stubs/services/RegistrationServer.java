/*
 * Replacement for the online registration server (a licence server): it refuses every request,
 * so no registration code is ever issued here, and keeps what each request sent.
 */
package services;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RegistrationServer {
	/** The body of each request refused, in the order they came. */
	public static final List<String> refused = new CopyOnWriteArrayList<String>();

	static void register() {
		ServiceHost.route("registration.example", "/online/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				refused.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				ServiceHost.send(exchange, 403, "text/xml; charset=utf-8",
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><Error>registration refused</Error></Result>");
			}
		});
	}
}
