/*
 * Replacement for the community API (the host that Endpoints.getApiHost names, over HTTPS): road
 * reports ("paevents") with their photos, thanks and cancels, comments, notifications, users with
 * their profile, locations and Facebook friends, mileage, "together" groups, and the location
 * upload that answers with the users and events nearby. Its people, reports, comments and
 * notifications start from the files in data/community/ and live in memory from then on, keeping
 * what the clients send. Every call but the anonymous ones needs the sign-in token of one of its
 * users (query parameter token); requests a user may not make are refused (401 without a valid
 * token, 403 on another user's data, 400 for an empty comment, 404 for what does not exist).
 * Coordinates are ints in millionths of a degree; distances (radius, d) are kilometres; times are
 * "yyyy-MM-dd'T'HH:mm:ss" in UTC.
 */
package services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class CommunityServer {
	static final String HOST = "apiapi.vendor.example";
	/** The event classes of the "recently" answer, each holding the types that start with it. */
	static final String[] CLASSES = { "jam", "accident", "hazard", "police", "camera", "restaurant", "chat" };

	private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> events = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();
	private static final Map<String, List<JSONObject>> notifications = new HashMap<String, List<JSONObject>>();
	private static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private static final List<JSONObject> restaurants = new ArrayList<JSONObject>();
	private static final List<JSONObject> searchHits = new ArrayList<JSONObject>();
	private static int nextId = 1;
	private static int nextTogether = 1;

	static void register() {
		HttpHandler api = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		for (String version : new String[] { "/v20130719/", "/v20131028/", "/v20131201/", "/v20140310/" })
			ServiceHost.route(HOST, version, api);
		reset();
	}

	/** Starts anew from the data files, forgetting everything the clients sent. */
	public static synchronized void reset() {
		users.clear();
		events.clear();
		comments.clear();
		notifications.clear();
		photos.clear();
		restaurants.clear();
		searchHits.clear();
		nextId = 1;
		nextTogether = 1;
		long now = System.currentTimeMillis();
		JSONArray u = array("users.json");
		for (int i = 0; i < u.length(); i++) {
			JSONObject user = u.optJSONObject(i);
			ago(user, "createtime", now);
			ago(user, "lastupdatetime", now);
			if (!user.has("naviStatus"))
				put(user, "naviStatus", "");
			users.put(user.optString("gid"), user);
		}
		JSONArray e = array("events.json");
		for (int i = 0; i < e.length(); i++) {
			JSONObject event = e.optJSONObject(i);
			ago(event, "createtime", now);
			events.put(event.optString("paeventid"), event);
			nextId = Math.max(nextId, event.optInt("paeventid") + 1);
		}
		JSONObject c = object("comments.json");
		for (Iterator<String> ids = c.keys(); ids.hasNext();) {
			String id = ids.next();
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray a = c.optJSONArray(id);
			for (int i = 0; i < a.length(); i++) {
				JSONObject comment = a.optJSONObject(i);
				ago(comment, "postTime", now);
				list.add(comment);
				nextId = Math.max(nextId, comment.optInt("id") + 1);
			}
			comments.put(id, list);
		}
		JSONObject n = object("notifications.json");
		for (Iterator<String> gids = n.keys(); gids.hasNext();) {
			String gid = gids.next();
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray a = n.optJSONArray(gid);
			for (int i = 0; i < a.length(); i++)
				list.add(a.optJSONObject(i));
			notifications.put(gid, list);
		}
		JSONArray r = array("restaurants.json");
		for (int i = 0; i < r.length(); i++)
			restaurants.add(r.optJSONObject(i));
	}

	// What the clients sent, for a test's own look

	/** The user as the server keeps it (null if unknown), a copy. */
	public static synchronized JSONObject user(String gid) {
		return copy(users.get(gid));
	}

	/** The report as the server keeps it (null if unknown or cancelled), a copy. */
	public static synchronized JSONObject event(String id) {
		JSONObject event = events.get(id);
		return event == null || event.optBoolean("cancelled") ? null : copy(event);
	}

	/** The reports' ids, newest first, that are still open. */
	public static synchronized List<String> eventIds() {
		List<String> ids = new ArrayList<String>();
		for (JSONObject event : recent(0, 0, 0, Integer.MAX_VALUE))
			ids.add(event.optString("paeventid"));
		return ids;
	}

	/** The comments of a report, oldest first, copies. */
	public static synchronized List<JSONObject> comments(String eventId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject comment : listOf(comments, eventId))
			list.add(copy(comment));
		return list;
	}

	/** The bytes of the report's photo, or null. */
	public static synchronized byte[] photo(String eventId) {
		return photos.get(eventId);
	}

	/** The search hits reported, oldest first ({query, resultindex, action, gid}). */
	public static synchronized List<JSONObject> searchHits() {
		return new ArrayList<JSONObject>(searchHits);
	}

	// Requests

	private static void serve(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/+");
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Object[] answer;
		synchronized (CommunityServer.class) {
			try {
				answer = answer(method, path, query, body, contentType);
			} catch (JSONException e) {
				answer = fail(400, "bad request: " + e.getMessage());
			}
		}
		if (answer[1] instanceof byte[])
			ServiceHost.send(exchange, (Integer) answer[0], "image/jpeg", (byte[]) answer[1]);
		else
			ServiceHost.send(exchange, (Integer) answer[0], "application/json; charset=utf-8", answer[1].toString());
	}

	/** {status, JSONObject or bytes} for one request. */
	private static Object[] answer(String method, String[] p, Map<String, String> q, byte[] body, String contentType)
			throws JSONException {
		String version = p[0];
		String route = String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length));
		// anonymous: the public reports and positions, the photos
		if (method.equals("GET") && version.equals("v20140310") && route.equals("paevents/recently"))
			return ok(recently(q));
		if (method.equals("GET") && version.equals("v20140310") && route.equals("pausers/locations"))
			return ok(publicLocations(q));
		if (method.equals("GET") && p.length == 4 && p[1].equals("paevents") && p[3].equals("photo")) {
			byte[] photo = photos.get(p[2]);
			return photo == null ? fail(404, "no photo") : new Object[] { 200, photo };
		}
		if (!"9".equals(q.get("appid")))
			return fail(403, "unknown application");
		JSONObject me = signedIn(q.get("token"));
		if (me == null)
			return fail(401, "invalid token");
		String gid = me.optString("gid");

		if (p.length >= 3 && p[1].equals("pausers") && !p[2].equals("locations")) {
			JSONObject user = users.get(p[2]);
			if (user == null)
				return fail(404, "no such user");
			String rest = String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length));
			if (method.equals("GET") && rest.isEmpty())
				return ok(publicUser(user));
			if (!p[2].equals(gid))
				return fail(403, "not your account");
			if (method.equals("PUT") && rest.isEmpty())
				return ok(updateProfile(me, new JSONObject(text(body))));
			if (method.equals("GET") && rest.equals("paevents"))
				return ok(myEvents(gid));
			if (method.equals("POST") && rest.equals("locations"))
				return ok(updateLocation(me, new JSONObject(text(body))));
			if (method.equals("GET") && rest.equals("notifications"))
				return ok(new JSONObject().put("data", new JSONObject().put("notifications",
						new JSONArray(newestFirst(listOf(notifications, gid))))));
			if (method.equals("GET") && rest.equals("checkNewNotification"))
				return ok(checkNotifications(gid));
			if (method.equals("GET") && rest.equals("fbfriends"))
				return ok(new JSONObject().put("fbfriendsstatus", friends(me, false)));
			if (method.equals("GET") && rest.equals("fbfriends/online"))
				return ok(new JSONObject().put("fbfriendsstatus", friends(me, true)));
			if (method.equals("PUT") && rest.equals("fbfriends"))
				return ok(updateFriends(me, new JSONObject(text(body))));
			return fail(404, "no such call");
		}
		if (p.length >= 2 && p[1].equals("paevents")) {
			if (p.length == 2 && method.equals("POST"))
				return postEvent(me, new JSONObject(text(body)));
			if (p.length == 3 && p[2].equals("recently") && method.equals("GET"))
				return ok(recently(q));
			JSONObject event = p.length >= 3 ? events.get(p[2]) : null;
			if (event == null || event.optBoolean("cancelled"))
				return fail(404, "no such report");
			String id = p[2];
			if (p.length == 3 && method.equals("GET"))
				return ok(new JSONObject().put("data", ownForm(event)));
			if (p.length == 3 && method.equals("PUT"))
				return eventAction(me, event, new JSONObject(text(body)).optString("action"));
			if (p.length == 4 && p[3].equals("photo") && method.equals("POST"))
				return uploadPhoto(me, event, body, contentType);
			if (p.length == 4 && p[3].equals("comments") && method.equals("GET"))
				return ok(commentsPage(id, q));
			if (p.length == 4 && p[3].equals("comments") && method.equals("POST"))
				return postComment(me, event, new JSONObject(text(body)).optString("content"));
			if (p.length == 5 && p[3].equals("comments") && method.equals("DELETE"))
				return deleteComment(me, id, p[4]);
			return fail(404, "no such call");
		}
		if (p.length >= 2 && p[1].equals("together")) {
			if (p.length == 4 && p[2].equals("withGID") && (method.equals("GET") || method.equals("POST")))
				return together(me, p[3]);
			if (p.length == 2 && method.equals("DELETE")) {
				leaveTogether(me);
				return ok(new JSONObject());
			}
			return fail(404, "no such call");
		}
		if (method.equals("GET") && route.equals("welcomeMessage"))
			return ok(new JSONObject().put("data", new JSONObject().put("msgstring",
					"Welcome back, " + me.optString("name") + "!")));
		if (method.equals("GET") && route.equals("ultra/search/nearBy/restaurants"))
			return ok(nearbyRestaurants(q));
		if (method.equals("GET") && route.equals("ultra/searchhit")) {
			searchHits.add(new JSONObject().put("query", q.get("query")).put("resultindex", q.get("resultindex"))
					.put("action", q.get("action")).put("gid", gid));
			return ok(new JSONObject());
		}
		if (method.equals("GET") && route.equals("nearbydata")) {
			int x = integer(q.get("lx")), y = integer(q.get("ly"));
			double radius = number(q.get("radius"), 5);
			int count = integer(q.get("count"), 100);
			return ok(new JSONObject().put("pausers", usersAround(gid, x, y, radius, count))
					.put("paevents", new JSONArray(recent(x, y, radius, count))));
		}
		return fail(404, "no such call");
	}

	// Users

	private static JSONObject signedIn(String token) {
		if (token == null || token.isEmpty())
			return null;
		for (JSONObject user : users.values())
			if (token.equals(user.optString("token")))
				return user;
		return null;
	}

	/** A user as the others see them: everything but the token, friends and online flag. */
	private static JSONObject publicUser(JSONObject user) throws JSONException {
		JSONObject u = copy(user);
		u.remove("token");
		u.remove("fbfriends");
		u.remove("online");
		u.remove("togetherGroup");
		return u;
	}

	private static JSONObject updateProfile(JSONObject me, JSONObject change) throws JSONException {
		for (String key : new String[] { "profile_icon_id", "visible", "motd" })
			if (change.has(key))
				me.put(key, change.getString(key));
		if ("0".equals(me.optString("visible")))
			me.put("naviStatus", "");
		return publicUser(me);
	}

	/** The user's friends (those online only, or all) who share with anyone, most mileage first. */
	private static JSONArray friends(JSONObject me, boolean onlineOnly) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray ids = me.optJSONArray("fbfriends");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject friend = users.get(ids.optString(i));
			if (friend != null && !"0".equals(friend.optString("visible"))
					&& (!onlineOnly || friend.optBoolean("online")))
				found.add(friend);
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(number(b.optString("mileage"), 0), number(a.optString("mileage"), 0));
			}
		});
		JSONArray list = new JSONArray();
		for (JSONObject friend : found)
			list.put(publicUser(friend));
		return list;
	}

	/** {fbid, fbfriends: [Facebook ids]}: the friends among the users become the user's. */
	private static JSONObject updateFriends(JSONObject me, JSONObject data) throws JSONException {
		if (data.has("fbid"))
			me.put("fbid", data.getString("fbid"));
		JSONArray fbids = data.optJSONArray("fbfriends");
		JSONArray gids = new JSONArray();
		for (int i = 0; fbids != null && i < fbids.length(); i++)
			for (JSONObject user : users.values())
				if (fbids.optString(i).equals(user.optString("fbid")))
					gids.put(user.optString("gid"));
		me.put("fbfriends", gids);
		return new JSONObject().put("fbfriends", gids.length());
	}

	/**
	 * Users but me who show themselves to me (to all, or "2": to their friends) within radius km
	 * of (x, y), nearest first.
	 */
	private static JSONArray usersAround(String gid, int x, int y, double radius, int count) throws JSONException {
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (JSONObject user : users.values())
			if (!user.optString("gid").equals(gid) && !"0".equals(user.optString("visible"))
					&& (!"2".equals(user.optString("visible")) || String.valueOf(user.optJSONArray("fbfriends")).contains("\"" + gid + "\""))
					&& user.optBoolean("online") && km(x, y, user.optInt("lx"), user.optInt("ly")) <= radius)
				near.add(user);
		Collections.sort(near, byDistance(x, y));
		JSONArray list = new JSONArray();
		for (JSONObject user : near.subList(0, Math.min(count, near.size())))
			list.put(publicUser(user));
		return list;
	}

	// Location upload

	/**
	 * {radius, count, track: [{timestamp?, lx, ly, snaplx, snaply, ob, speed, heading}],
	 * navisession: "" or {title, start, end, routetype, shareDest}}: the last point of the track
	 * becomes the user's position, the session their navigation status; answers the users,
	 * friends and reports around, the newest notification and the together group.
	 */
	private static JSONObject updateLocation(JSONObject me, JSONObject data) throws JSONException {
		JSONArray track = data.getJSONArray("track");
		if (track.length() != 0) {
			JSONObject last = track.getJSONObject(track.length() - 1);
			for (String key : new String[] { "lx", "ly", "snaplx", "snaply", "speed" })
				me.put(key, last.getString(key));
			me.put("lastupdatetime", time(new Date()));
		}
		me.put("online", true);
		Object session = data.opt("navisession");
		if (session instanceof JSONObject && !"0".equals(me.optString("visible"))) {
			JSONObject status = new JSONObject().put("togetherCode", me.optString("togetherGroup"));
			JSONObject share = ((JSONObject) session).optJSONObject("shareDest");
			JSONObject destination = share == null ? null : share.optJSONObject("destination");
			if (destination != null && !"NoShareDest".equals(destination.optString("name")))
				status.put("shareDest", new JSONObject()
						.put("destination", new JSONObject().put("name", destination.optString("name"))
								.put("lx", destination.optString("lx")).put("ly", destination.optString("ly"))
								.put("address", destination.optString("address")))
						.put("eta", share.optString("eta")));
			else
				status.put("shareDest", "");
			me.put("naviStatus", status);
		} else {
			me.put("naviStatus", "");
		}
		int x = me.optInt("lx"), y = me.optInt("ly");
		double radius = number(data.optString("radius"), 250);
		int count = integer(data.optString("count"), 100);
		JSONObject answer = new JSONObject();
		answer.put("pausers", usersAround(me.optString("gid"), x, y, radius, count));
		answer.put("fbfriendsstatus", friends(me, true));
		answer.put("paevents", new JSONArray(recent(x, y, radius, count)));
		List<JSONObject> mine = newestFirst(listOf(notifications, me.optString("gid")));
		if (!mine.isEmpty())
			answer.put("lastnotification", mine.get(0));
		togetherState(me, answer);
		return answer;
	}

	private static JSONObject publicLocations(Map<String, String> q) throws JSONException {
		int x = integer(q.get("lx")), y = integer(q.get("ly"));
		double radius = number(q.get("radius"), 250);
		int count = integer(q.get("count"), 100);
		return new JSONObject().put("pausers", usersAround("", x, y, radius, count))
				.put("paevents", new JSONArray(recent(x, y, radius, count))).put("togetherCount", "0")
				.put("togetherCode", "");
	}

	// Together

	private static Object[] together(JSONObject me, String withGid) throws JSONException {
		JSONObject other = users.get(withGid);
		if (other == null)
			return fail(404, "no such user");
		if (other == me)
			return fail(400, "together with yourself");
		String code = other.optString("togetherGroup");
		if (code.isEmpty()) {
			code = "T" + (nextTogether++);
			other.put("togetherGroup", code);
			setTogetherCode(other, code);
		}
		me.put("togetherGroup", code);
		setTogetherCode(me, code);
		return ok(new JSONObject().put("togetherCode", code));
	}

	private static void leaveTogether(JSONObject me) throws JSONException {
		String code = me.optString("togetherGroup");
		me.remove("togetherGroup");
		setTogetherCode(me, "");
		// a group of one is no group
		JSONObject last = null;
		int left = 0;
		for (JSONObject user : users.values())
			if (!code.isEmpty() && code.equals(user.optString("togetherGroup"))) {
				last = user;
				left++;
			}
		if (left == 1) {
			last.remove("togetherGroup");
			setTogetherCode(last, "");
		}
	}

	private static void setTogetherCode(JSONObject user, String code) throws JSONException {
		Object status = user.opt("naviStatus");
		if (status instanceof JSONObject)
			((JSONObject) status).put("togetherCode", code);
	}

	/** togetherCount: the others in my group, as text; togetherCode: the group's or "". */
	private static void togetherState(JSONObject me, JSONObject answer) throws JSONException {
		String code = me.optString("togetherGroup");
		int others = 0;
		for (JSONObject user : users.values())
			if (!code.isEmpty() && user != me && code.equals(user.optString("togetherGroup")))
				others++;
		answer.put("togetherCount", String.valueOf(others)).put("togetherCode", code);
	}

	// Reports

	/** The open reports within radius km of (x, y) (all where radius is 0), newest first. */
	private static List<JSONObject> recent(int x, int y, double radius, int count) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject event : events.values())
			if (!event.optBoolean("cancelled")
					&& (radius <= 0 || km(x, y, event.optInt("lx"), event.optInt("ly")) <= radius))
				list.add(listForm(event));
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return b.optString("createtime").compareTo(a.optString("createtime"));
			}
		});
		return list.subList(0, Math.min(Math.max(count, 0), list.size()));
	}

	/** {totalcount, classdata: {jam: [...], accident, hazard, police, camera, restaurant, chat}}. */
	private static JSONObject recently(Map<String, String> q) throws JSONException {
		List<JSONObject> list = recent(0, 0, 0, integer(q.get("count"), 100));
		JSONObject classes = new JSONObject();
		for (String c : CLASSES)
			classes.put(c, new JSONArray());
		for (JSONObject event : list)
			for (String c : CLASSES)
				if (event.optString("type").startsWith(c))
					classes.getJSONArray(c).put(event);
		return new JSONObject().put("totalcount", list.size()).put("classdata", classes);
	}

	/** The form of the lists: paeventid, createtime, commentscount. */
	private static JSONObject listForm(JSONObject event) {
		JSONObject e = copy(event);
		e.remove("thankedby");
		e.remove("cancelledby");
		e.remove("cancelled");
		try {
			e.put("commentscount", String.valueOf(listOf(comments, event.optString("paeventid")).size()));
		} catch (JSONException x) {
		}
		return e;
	}

	/** The form of the user's own list and of one report: id and createdAt. */
	private static JSONObject ownForm(JSONObject event) throws JSONException {
		JSONObject e = listForm(event);
		e.put("id", e.remove("paeventid"));
		e.put("createdAt", e.remove("createtime"));
		return e;
	}

	private static JSONObject myEvents(String gid) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject event : events.values())
			if (gid.equals(event.optString("reporterid")) && !event.optBoolean("cancelled"))
				list.put(ownForm(event));
		return new JSONObject().put("paevents", list);
	}

	private static Object[] postEvent(JSONObject me, JSONObject data) throws JSONException {
		String type = data.optString("type");
		if (type.isEmpty())
			return fail(400, "no type");
		int lx = integer(data.optString("lx")), ly = integer(data.optString("ly"));
		if (lx == 0 && ly == 0)
			return fail(400, "no position");
		JSONObject event = new JSONObject();
		String id = String.valueOf(nextId++);
		event.put("paeventid", id);
		for (String key : new String[] { "type", "lx", "ly", "snaplx", "snaply", "city", "town", "address", "pathid",
				"direction", "heading", "message" })
			event.put(key, data.optString(key));
		event.put("photo_url", "");
		event.put("getthankscount", "0");
		event.put("reporterid", me.optString("gid"));
		event.put("reportername", me.optString("name"));
		event.put("createtime", time(new Date()));
		events.put(id, event);
		return ok(new JSONObject().put("paeventid", id));
	}

	/** "thanks": once per user, not for one's own report; "cancel": the report is over (not one's own). */
	private static Object[] eventAction(JSONObject me, JSONObject event, String action) throws JSONException {
		String gid = me.optString("gid");
		if (gid.equals(event.optString("reporterid")))
			return fail(403, "your own report");
		String list = action.equals("thanks") ? "thankedby" : action.equals("cancel") ? "cancelledby" : null;
		if (list == null)
			return fail(400, "unknown action");
		JSONArray by = event.optJSONArray(list);
		if (by == null)
			event.put(list, by = new JSONArray());
		for (int i = 0; i < by.length(); i++)
			if (gid.equals(by.optString(i)))
				return fail(409, "already done");
		by.put(gid);
		if (action.equals("thanks")) {
			event.put("getthankscount", String.valueOf(integer(event.optString("getthankscount")) + 1));
			JSONObject reporter = users.get(event.optString("reporterid"));
			if (reporter != null) {
				// a user's thankscount is the thanks their reports got, as the screens show it
				reporter.put("thankscount", reporter.optInt("thankscount") + 1);
				notify(reporter.optString("gid"), event.optString("paeventid"),
						me.optString("name") + " thanked you for your report");
			}
		} else if (by.length() >= 2) {
			// two road users saying it is over close the report
			event.put("cancelled", true);
		}
		return ok(new JSONObject().put("paeventid", event.optString("paeventid"))
				.put("getthankscount", event.optString("getthankscount")));
	}

	/** A multipart form whose "file" part is the photo, by the reporter only. */
	private static Object[] uploadPhoto(JSONObject me, JSONObject event, byte[] body, String contentType)
			throws JSONException {
		if (!me.optString("gid").equals(event.optString("reporterid")))
			return fail(403, "not your report");
		byte[] photo = filePart(body, contentType);
		if (photo == null || photo.length == 0)
			return fail(400, "no file");
		String id = event.optString("paeventid");
		photos.put(id, photo);
		event.put("photo_url", "https://" + HOST + "/v20130719/paevents/" + id + "/photo");
		return ok(new JSONObject().put("photo_url", event.optString("photo_url")));
	}

	// Comments

	private static JSONObject commentsPage(String id, Map<String, String> q) throws JSONException {
		List<JSONObject> all = listOf(comments, id);
		int start = Math.max(0, integer(q.get("start"), 0)), rows = Math.max(0, integer(q.get("rows"), 60));
		JSONArray page = new JSONArray();
		for (int i = start; i < Math.min(all.size(), start + rows); i++) {
			JSONObject c = all.get(i);
			JSONObject poster = users.get(c.optString("gid"));
			page.put(new JSONObject().put("id", c.optString("id")).put("content", c.optString("content"))
					.put("postTime", c.optString("postTime"))
					.put("posterProfile", new JSONObject().put("gid", c.optString("gid")).put("goose",
							new JSONObject().put("fullname", poster == null ? "" : poster.optString("name")))));
		}
		return new JSONObject().put("data", new JSONObject().put("comments", page).put("total", all.size()));
	}

	private static Object[] postComment(JSONObject me, JSONObject event, String content) throws JSONException {
		if (content.trim().isEmpty())
			return fail(400, "empty comment");
		String id = String.valueOf(nextId++);
		JSONObject comment = new JSONObject().put("id", id).put("gid", me.optString("gid")).put("content", content)
				.put("postTime", time(new Date()));
		String eventId = event.optString("paeventid");
		if (!comments.containsKey(eventId))
			comments.put(eventId, new ArrayList<JSONObject>());
		comments.get(eventId).add(comment);
		if (!me.optString("gid").equals(event.optString("reporterid")))
			notify(event.optString("reporterid"), eventId, me.optString("name") + " commented on your report: " + content);
		return ok(new JSONObject().put("data", new JSONObject().put("id", id)));
	}

	private static Object[] deleteComment(JSONObject me, String eventId, String commentId) throws JSONException {
		for (Iterator<JSONObject> i = listOf(comments, eventId).iterator(); i.hasNext();) {
			JSONObject comment = i.next();
			if (comment.optString("id").equals(commentId)) {
				if (!comment.optString("gid").equals(me.optString("gid")))
					return fail(403, "not your comment");
				i.remove();
				return ok(new JSONObject().put("data", new JSONObject().put("id", commentId)));
			}
		}
		return fail(404, "no such comment");
	}

	// Notifications

	private static void notify(String gid, String eventId, String text) throws JSONException {
		if (!notifications.containsKey(gid))
			notifications.put(gid, new ArrayList<JSONObject>());
		notifications.get(gid).add(new JSONObject().put("msgstring", text).put("paeventid", eventId)
				.put("time", time(new Date())).put("read", false));
	}

	private static JSONObject checkNotifications(String gid) throws JSONException {
		int unread = 0;
		for (JSONObject n : listOf(notifications, gid))
			if (!n.optBoolean("read"))
				unread++;
		return new JSONObject().put("data", new JSONObject().put("newcount", unread));
	}

	// Restaurants

	private static JSONObject nearbyRestaurants(Map<String, String> q) throws JSONException {
		final int x = integer(q.get("lx")), y = integer(q.get("ly"));
		double d = number(q.get("d"), 2);
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (JSONObject r : restaurants)
			if (km(x, y, r.optInt("lx"), r.optInt("ly")) <= d)
				near.add(r);
		Collections.sort(near, byDistance(x, y));
		int start = integer(q.get("start"), 0), rows = integer(q.get("rows"), 20);
		JSONArray result = new JSONArray();
		for (int i = start; i < Math.min(near.size(), start + rows); i++)
			result.put(near.get(i));
		return new JSONObject().put("result", result).put("total", near.size());
	}

	// Helpers

	static Object[] ok(JSONObject body) {
		return new Object[] { 200, body };
	}

	static Object[] fail(int status, String error) {
		JSONObject body = new JSONObject();
		try {
			body.put("error", error);
		} catch (JSONException e) {
		}
		return new Object[] { status, body };
	}

	private static List<JSONObject> listOf(Map<String, List<JSONObject>> map, String key) {
		List<JSONObject> list = map.get(key);
		return list == null ? new ArrayList<JSONObject>() : list;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		List<JSONObject> copy = new ArrayList<JSONObject>(list);
		Collections.reverse(copy);
		return copy;
	}

	private static Comparator<JSONObject> byDistance(final int x, final int y) {
		return new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(km(x, y, a.optInt("lx"), a.optInt("ly")), km(x, y, b.optInt("lx"), b.optInt("ly")));
			}
		};
	}

	/** Kilometres between two points in millionths of a degree. */
	static double km(int x1, int y1, int x2, int y2) {
		double la1 = Math.toRadians(y1 / 1e6), la2 = Math.toRadians(y2 / 1e6);
		double dLa = la2 - la1, dLo = Math.toRadians((x2 - x1) / 1e6);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String time(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** A data file's "<key>Ago": minutes before now, becomes the time key. */
	private static void ago(JSONObject o, String key, long now) {
		if (o.has(key + "Ago"))
			put(o, key, time(new Date(now - o.optLong(key + "Ago") * 60000L)));
		o.remove(key + "Ago");
		if (!o.has(key))
			put(o, key, time(new Date(now)));
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return o == null ? null : new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int integer(String s) {
		return integer(s, 0);
	}

	private static int integer(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static double number(String s, double otherwise) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static String text(byte[] body) {
		return new String(body, StandardCharsets.UTF_8);
	}

	private static JSONArray array(String file) {
		try {
			return new JSONArray(new String(Files.readAllBytes(ServiceHost.data("community/" + file).toPath()),
					StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("community/" + file + ": " + e);
		}
	}

	private static JSONObject object(String file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(ServiceHost.data("community/" + file).toPath()),
					StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("community/" + file + ": " + e);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			try {
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
			}
		}
		return map;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The content of the multipart form's part named "file". */
	private static byte[] filePart(byte[] body, String contentType) {
		if (contentType == null || !contentType.contains("boundary="))
			return null;
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
				.getBytes(StandardCharsets.ISO_8859_1);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String b = new String(boundary, StandardCharsets.ISO_8859_1);
		for (int at = text.indexOf(b); at >= 0;) {
			int next = text.indexOf(b, at + b.length());
			if (next < 0)
				break;
			String part = text.substring(at + b.length(), next);
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
				String content = part.substring(headersEnd + 4);
				if (content.endsWith("\r\n"))
					content = content.substring(0, content.length() - 2);
				return content.getBytes(StandardCharsets.ISO_8859_1);
			}
			at = next;
		}
		return null;
	}
}
