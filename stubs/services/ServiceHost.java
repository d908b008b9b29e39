/*
 * The host of the small replacements (stubs/services) for the web services that the program
 * talks to and that can't be had here. Every host the program names points at this machine
 * (stubs/services/hosts, given to the JVM with -Djdk.net.hosts.file); this serves them on the
 * ports of the program's URLs, 80 and 8080 over HTTP and 443 over HTTPS (the certificate that
 * the build makes with keytool, trusted through javax.net.ssl.trustStore), and hands each
 * request to the service registered for its host and path.
 */
package services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ServiceHost {
	private static final List<String[]> routes = new ArrayList<String[]>();
	private static final List<HttpHandler> handlers = new ArrayList<HttpHandler>();
	private static boolean started = false;

	/** The folder of the data files that the services answer from (-Dservices.data). */
	public static File data(String name) {
		return new File(System.getProperty("services.data", "stubs/services/data"), name);
	}

	/** Serves requests for that host whose path starts with that prefix. */
	public static synchronized void route(String host, String pathPrefix, HttpHandler handler) {
		routes.add(new String[] { host, pathPrefix });
		handlers.add(handler);
	}

	/**
	 * Starts the servers once for this JVM, with every service of this package: each class here
	 * with a static register() method routes its requests in it.
	 */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		String[] names = new File(ServiceHost.class.getResource("ServiceHost.class").toURI()).getParentFile().list();
		for (String name : names == null ? new String[0] : names) {
			if (!name.endsWith(".class") || name.contains("$"))
				continue;
			Class<?> service = Class.forName("services." + name.substring(0, name.length() - 6));
			try {
				service.getDeclaredMethod("register").invoke(null);
			} catch (NoSuchMethodException e) {
			}
		}
		HttpHandler dispatch = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		};
		// a failed start lets go of the ports it took, so that a later start can take them again
		List<HttpServer> bound = new ArrayList<HttpServer>();
		try {
			for (int port : new int[] { 80, 8080 }) {
				HttpServer server = HttpServer.create();
				bind(server, port);
				bound.add(server);
				server.createContext("/", dispatch);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			HttpsServer https = HttpsServer.create();
			bind(https, 443);
			bound.add(https);
			https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
			https.createContext("/", dispatch);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		} catch (Exception e) {
			for (HttpServer server : bound)
				server.stop(0);
			throw e;
		}
		started = true;
	}

	/** Binds the port, waiting up to two minutes while another run on this machine holds it. */
	private static void bind(HttpServer server, int port) throws Exception {
		for (int wait = 0;; wait++) {
			try {
				server.bind(new InetSocketAddress("127.0.0.1", port), 0);
				return;
			} catch (BindException e) {
				if (wait >= 120)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	private static SSLContext serverContext() throws Exception {
		char[] password = System.getProperty("services.keystorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("services.keystore", "target/services.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceAll(":\\d+$", "");
		String path = exchange.getRequestURI().getRawPath();
		HttpHandler best = null;
		int bestLength = -1;
		synchronized (ServiceHost.class) {
			for (int i = 0; i < routes.size(); i++) {
				String[] route = routes.get(i);
				if (route[0].equalsIgnoreCase(host) && path.toLowerCase().startsWith(route[1].toLowerCase())
						&& route[1].length() > bestLength) {
					best = handlers.get(i);
					bestLength = route[1].length();
				}
			}
		}
		try {
			if (best == null)
				send(exchange, 404, "text/plain", "no service here");
			else
				best.handle(exchange);
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/** Answers with that status and text. */
	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes("UTF-8"));
	}

	/** Answers with that status and bytes. */
	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
