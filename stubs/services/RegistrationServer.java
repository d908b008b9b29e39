/*
 * Replacement for the online registration server (a licence server): it refuses every request,
 * so no registration code is ever issued here.
 */
package services;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RegistrationServer {
	static void register() {
		ServiceHost.route("registration.example", "/online/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				ServiceHost.send(exchange, 403, "text/xml; charset=utf-8",
						"<?xml version=\"1.0\" encoding=\"utf-8\"?><Result><Error>registration refused</Error></Result>");
			}
		});
	}
}
