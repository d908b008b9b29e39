/*
 * Replacement for the shop (a billing service): its sale list, the pictures and payment page of
 * each sale, and the account checks of bought licences. It answers from stubs/services/data/shop
 * (sales.yaml and the pictures in images/). It answers unpaid: no account is authorised and the
 * payment page takes no payment, so nothing is bought; only a test's own call to setPaid may make
 * an account paid.
 */
package services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

/**
 * Routes six paths on one host, and every handler first checks the HTTP method, answering 405
 * otherwise; three of them also require an exact path (a trailing slash is allowed) and answer 404
 * otherwise. The sale list and the payment page read sales.yaml again on each request and keep
 * only sales whose start time has passed and whose end time has not. The list is sorted by end
 * time, then by id, and sent as YAML whose root node is tagged with LIST_TYPE. Paid accounts and
 * registered devices sit in two static collections keyed by the lower-cased account and guarded by
 * the class lock. setPaid and reset change them, and registerDevice caps each account at the
 * devicesPerAccount value in the file.
 */
public class ShopServer {
	static final String HOST = "shop.vendor.example";
	/** The type tag of the sale list document, the class the app reads it into. */
	static final String LIST_TYPE = "tw.com.velrenia.app.purchase.SaleItemListData";
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSSSZ";

	/** Accounts (and auth codes) that tests made paid; none otherwise. */
	private static final Set<String> paid = new HashSet<String>();
	/** The devices each paid account has registered, in order. */
	private static final Map<String, List<String>> devices = new HashMap<String, List<String>>();

	/** For a test's own setup only: makes that account (or auth code) paid, or unpaid again. */
	public static synchronized void setPaid(String account, boolean value) {
		if (value)
			paid.add(account.toLowerCase(Locale.ROOT));
		else
			paid.remove(account.toLowerCase(Locale.ROOT));
	}

	/** For tests: no paid account and no registered device, as the shop starts. */
	public static synchronized void reset() {
		paid.clear();
		devices.clear();
	}

	/** The devices that account has registered. */
	public static synchronized List<String> devices(String account) {
		List<String> list = devices.get(account.toLowerCase(Locale.ROOT));
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	static void register() {
		ServiceHost.route(HOST, "/api/20130410/purchase/getAllSales", ShopServer::allSales);
		ServiceHost.route(HOST, "/api/20130410/iap/checkAuthCode/", ShopServer::checkAuthCode);
		ServiceHost.route(HOST, "/api/20130410/iap/regDevice", ShopServer::registerDevice);
		ServiceHost.route(HOST, "/purchase/paymentConfirm", ShopServer::paymentPage);
		ServiceHost.route(HOST, "/purchase/pay", ShopServer::pay);
		ServiceHost.route(HOST, "/images/", ShopServer::picture);
	}

	// ---- the sale list

	private static void allSales(HttpExchange exchange) throws IOException {
		if (!method(exchange, "GET") || !exactPath(exchange, "/api/20130410/purchase/getAllSales"))
			return;
		Map<String, Object> shop = shop();
		String store = query(exchange).get("store");
		if (store == null || !list(shop.get("stores")).contains(store)) {
			Map<String, Object> gone = new LinkedHashMap<String, Object>();
			gone.put("msg", String.valueOf(shop.get("goneMessage")));
			ServiceHost.send(exchange, 410, "application/json; charset=utf-8", new Gson().toJson(gone));
			return;
		}
		String base = base(exchange);
		Date now = new Date();
		List<Map<String, Object>> onSale = new ArrayList<Map<String, Object>>();
		for (Object o : list(shop.get("sales"))) {
			Map<String, Object> sale = map(o);
			Date start = time(sale.get("startTime"));
			Date end = time(sale.get("endTime"));
			if (list(sale.get("stores")).contains(store) && (start == null || !now.before(start))
					&& (end == null || now.before(end)))
				onSale.add(sale);
		}
		// soonest ending first, open-ended sales last, then by id
		Collections.sort(onSale, Comparator.comparing((Map<String, Object> s) -> time(s.get("endTime")),
				Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(s -> number(s.get("id")).intValue()));

		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> sale : onSale)
			items.add(saleItem(sale, base));
		Map<String, Object> document = new LinkedHashMap<String, Object>();
		document.put("saleItems", items);
		ServiceHost.send(exchange, 200, "application/x-yaml; charset=utf-8", typedYaml(document, LIST_TYPE));
	}

	/** One sale with the fields the app's sale item has, the pictures as full URLs. */
	private static Map<String, Object> saleItem(Map<String, Object> sale, String base) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", number(sale.get("id")).intValue());
		item.put("title", sale.get("title"));
		item.put("count", number(sale.get("count")).intValue());
		if (sale.get("endTime") != null)
			item.put("endTime", sale.get("endTime"));
		item.put("price", number(sale.get("price")).doubleValue());
		item.put("image", base + sale.get("image"));
		item.put("summary", sale.get("summary"));
		item.put("paymentConfirmUrl", base + "purchase/paymentConfirm?saleItem=" + item.get("id"));
		Map<String, Object> p = map(sale.get("product"));
		Map<String, Object> product = new LinkedHashMap<String, Object>();
		product.put("id", number(p.get("id")).intValue());
		product.put("productName", p.get("productName"));
		List<String> images = new ArrayList<String>();
		for (Object image : list(p.get("images")))
			images.add(base + image);
		product.put("images", images);
		product.put("description", p.get("description"));
		product.put("summary", p.get("summary"));
		item.put("product", product);
		return item;
	}

	private static String typedYaml(Object document, String type) {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setAllowUnicode(true);
		Yaml yaml = new Yaml(options);
		Node node = yaml.represent(document);
		node.setTag(new Tag(Tag.PREFIX + type));
		StringWriter out = new StringWriter();
		yaml.serialize(node, out);
		return out.toString();
	}

	// ---- the account checks

	private static void checkAuthCode(HttpExchange exchange) throws IOException {
		if (!method(exchange, "GET"))
			return;
		String code = exchange.getRequestURI().getPath().substring("/api/20130410/iap/checkAuthCode/".length()).trim();
		JsonObject answer = new JsonObject();
		if (code.isEmpty() || code.contains("/")) {
			answer.addProperty("msg", "no account or auth code given");
			ServiceHost.send(exchange, 400, "application/json; charset=utf-8", answer.toString());
			return;
		}
		answer.addProperty("account", code);
		if (isPaid(code)) {
			answer.addProperty("authorized", true);
			ServiceHost.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
		} else {
			answer.addProperty("msg", "no purchase for this account");
			ServiceHost.send(exchange, 404, "application/json; charset=utf-8", answer.toString());
		}
	}

	/**
	 * Registers the device (uuid) of a paid account: "1" when newly registered, "0" when it
	 * already was, "2" when the account has all the devices it may have.
	 */
	private static void registerDevice(HttpExchange exchange) throws IOException {
		if (!method(exchange, "POST") || !exactPath(exchange, "/api/20130410/iap/regDevice"))
			return;
		String account = null;
		String uuid = null;
		try {
			JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))
					.getAsJsonObject();
			account = string(body.get("account"));
			uuid = string(body.get("uuid"));
		} catch (RuntimeException e) {
		}
		JsonObject answer = new JsonObject();
		// the app sends the device id it has, which may be empty
		if (account == null || account.isEmpty() || uuid == null) {
			answer.addProperty("msg", "account and uuid are needed");
			ServiceHost.send(exchange, 400, "application/json; charset=utf-8", answer.toString());
			return;
		}
		if (!isPaid(account)) {
			answer.addProperty("msg", "no purchase for this account");
			ServiceHost.send(exchange, 403, "application/json; charset=utf-8", answer.toString());
			return;
		}
		int limit = number(shop().get("devicesPerAccount")).intValue();
		String result;
		synchronized (ShopServer.class) {
			List<String> registered = devices.computeIfAbsent(account.toLowerCase(Locale.ROOT), k -> new ArrayList<String>());
			if (registered.contains(uuid))
				result = "0";
			else if (registered.size() < limit) {
				registered.add(uuid);
				result = "1";
			} else
				result = "2";
		}
		ServiceHost.send(exchange, 200, "text/plain; charset=utf-8", result);
	}

	private static synchronized boolean isPaid(String account) {
		return paid.contains(account.toLowerCase(Locale.ROOT));
	}

	// ---- the payment page and the pictures

	/** The payment page of a sale on sale now; 404 for any other. */
	private static void paymentPage(HttpExchange exchange) throws IOException {
		if (!method(exchange, "GET") || !exactPath(exchange, "/purchase/paymentConfirm"))
			return;
		Map<String, String> query = query(exchange);
		int id;
		try {
			id = Integer.parseInt(query.get("saleItem"));
		} catch (NumberFormatException e) {
			ServiceHost.send(exchange, 400, "text/html; charset=utf-8", page("Payment", "<p>No sale item given.</p>"));
			return;
		}
		Date now = new Date();
		for (Object o : list(shop().get("sales"))) {
			Map<String, Object> sale = map(o);
			Date start = time(sale.get("startTime"));
			Date end = time(sale.get("endTime"));
			if (number(sale.get("id")).intValue() == id && (start == null || !now.before(start))
					&& (end == null || now.before(end))) {
				String email = query.get("email") == null ? "" : query.get("email");
				String body = "<h1>" + html(sale.get("title")) + "</h1><p>" + html(sale.get("summary")) + "</p>"
						+ "<p>NT$ " + number(sale.get("price")) + "</p>"
						+ "<form method=\"post\" action=\"/purchase/pay\"><input type=\"hidden\" name=\"saleItem\" value=\"" + id
						+ "\"><label>E-mail <input type=\"email\" name=\"email\" value=\"" + html(email)
						+ "\"></label><button type=\"submit\">Pay</button></form>";
				ServiceHost.send(exchange, 200, "text/html; charset=utf-8", page("Payment", body));
				return;
			}
		}
		ServiceHost.send(exchange, 404, "text/html; charset=utf-8", page("Payment", "<p>This sale has ended or does not exist.</p>"));
	}

	/** Takes no payment: nothing is bought here. */
	private static void pay(HttpExchange exchange) throws IOException {
		if (!method(exchange, "POST"))
			return;
		exchange.getRequestBody().readAllBytes();
		ServiceHost.send(exchange, 402, "text/html; charset=utf-8",
				page("Payment", "<p>Payment is not taken here: nothing was bought.</p>"));
	}

	private static void picture(HttpExchange exchange) throws IOException {
		if (!method(exchange, "GET"))
			return;
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		File file = new File(ServiceHost.data("shop"), "images/" + name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
			ServiceHost.send(exchange, 404, "text/plain", "no such picture");
			return;
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
		ServiceHost.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	// ---- helpers

	/** sales.yaml, read anew for each request. */
	private static Map<String, Object> shop() throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(new File(ServiceHost.data("shop"), "sales.yaml")), "UTF-8")) {
			return map(new Yaml().load(in));
		}
	}

	private static boolean method(HttpExchange exchange, String method) throws IOException {
		if (exchange.getRequestMethod().equalsIgnoreCase(method))
			return true;
		exchange.getResponseHeaders().set("Allow", method);
		ServiceHost.send(exchange, 405, "text/plain", "method not allowed");
		return false;
	}

	private static boolean exactPath(HttpExchange exchange, String path) throws IOException {
		String asked = exchange.getRequestURI().getPath();
		if (asked.equals(path) || asked.equals(path + "/"))
			return true;
		ServiceHost.send(exchange, 404, "text/plain", "no service here");
		return false;
	}

	/** The URL the request came to, up to and including the first slash of its path. */
	private static String base(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return (exchange instanceof HttpsExchange ? "https://" : "http://") + (host == null ? HOST : host) + "/";
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return params;
	}

	private static Date time(Object value) {
		if (value == null)
			return null;
		try {
			return new SimpleDateFormat(TIME_PATTERN, Locale.ROOT).parse(value.toString());
		} catch (ParseException e) {
			throw new IllegalStateException("sales.yaml: bad time " + value);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
	}

	private static List<Object> list(Object value) {
		return value instanceof List ? new ArrayList<Object>((List<?>) value) : new ArrayList<Object>();
	}

	private static Number number(Object value) {
		return value instanceof Number ? (Number) value : Double.valueOf(String.valueOf(value));
	}

	private static String string(JsonElement value) {
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String html(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
				+ "</body></html>";
	}
}
