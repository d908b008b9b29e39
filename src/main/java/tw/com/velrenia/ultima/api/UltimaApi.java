package tw.com.velrenia.ultima.api;

import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.pelnevan.PapagoJNI;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.model.Record;
import tw.com.velrenia.ultima.model.RecentPAEventsInfo;

/**
 * The screens' way to the community server. Each request becomes a JSON object {"state": n,
 * ...} queued on PapagoJNI.UCR together with this facade's handler; the server connection runs
 * the queue one request at a time and answers the handler with msg.what (see
 * UltimaServerConnection). Requests that give no answer (states 2, 6, 7, 18, 22) still run
 * in queue order. The rest works on the shared state in PapagoJNI: the breadcrumbs, the track
 * points that the next location update carries, the navigation session, and the recent events
 * of the last events request.
 */
public class UltimaApi {

	private static final String TAG = "UltimaApi";

	/** Receives the answers of this facade's requests; null drops them. */
	private final Handler handler;

	/** Radius and number of users/events the location update asks for. */
	private int updateRange = 250;
	private int updateLimit = 100;

	public UltimaApi(Handler handler) {
		this.handler = handler;
	}

	// Settings: the screens only ever switch logging, progress, refreshing and tracking off,
	// which is how this facade works anyway.

	public void setDebugMode(boolean debug) {
	}

	public void setShowProgress(boolean show) {
	}

	public void setAutoRefresh(boolean refresh) {
	}

	public void setTracking(boolean track) {
	}

	public void setUpdateRange(int range) {
		updateRange = range;
	}

	public void setUpdateLimit(int limit) {
		updateLimit = limit;
	}

	// Breadcrumbs, track and location

	/**
	 * Notes what the user just did (label.first the kind, e.g. "function" or "preference",
	 * label.second what, label.third a detail) in PapagoJNI.Ultima_breadcrumbs with the time in
	 * seconds. The next location update starts a new batch. Only the newest
	 * PapagoJNI.Ultima_ArrayLimit are kept.
	 */
	public void addBreadCrumb(Label label) {
		if (label == null)
			return;
		try {
			JSONObject crumb = new JSONObject();
			crumb.put("timestamp", String.valueOf(new Date().getTime() / 1000));
			crumb.put("category", label.first);
			crumb.put("action", label.second);
			crumb.put("label", label.third);
			while (PapagoJNI.Ultima_breadcrumbs.length() >= PapagoJNI.Ultima_ArrayLimit)
				PapagoJNI.Ultima_breadcrumbs.remove(0);
			PapagoJNI.Ultima_breadcrumbs.put(crumb);
		} catch (JSONException e) {
			Log.e(TAG, "addBreadCrumb " + e);
		}
	}

	/**
	 * Adds one point, as the location update sends them, to PapagoJNI.Ultima_track: gps is the
	 * position, snap the same position on the road, ob whether it is off the road, speed in km/h,
	 * heading in degrees. As in the location update, only the first point of a batch carries a
	 * timestamp. Only the newest PapagoJNI.Ultima_ArrayLimit points are kept.
	 */
	public void updateTrack(Point gps, Point snap, boolean ob, int speed, int heading) {
		try {
			JSONObject point = new JSONObject();
			if (PapagoJNI.Ultima_track.length() == 0)
				point.put("timestamp", String.valueOf(new Date().getTime() / 1000));
			point.put("lx", String.valueOf(gps.x));
			point.put("ly", String.valueOf(gps.y));
			point.put("snaplx", String.valueOf(snap.x));
			point.put("snaply", String.valueOf(snap.y));
			point.put("ob", String.valueOf(ob));
			point.put("speed", String.valueOf(speed));
			point.put("heading", String.valueOf(heading));
			while (PapagoJNI.Ultima_track.length() >= PapagoJNI.Ultima_ArrayLimit)
				PapagoJNI.Ultima_track.remove(0);
			PapagoJNI.Ultima_track.put(point);
		} catch (JSONException e) {
			Log.e(TAG, "updateTrack " + e);
		}
	}

	/**
	 * Sends the gathered track with the current position and navigation session and refills
	 * PapagoJNI.Ultima_PALocation from the answer (state 9). Without a signed-in user it only
	 * asks for the public users and events around the position (state 24).
	 */
	public void updateLocation() {
		boolean signedIn = PapagoJNI.Ultima_gid != null && PapagoJNI.Ultima_gid.length() != 0
				&& PapagoJNI.Ultima_token != null && PapagoJNI.Ultima_token.length() != 0;
		JSONObject data = request(signedIn ? 9 : 24);
		try {
			data.put("radius", updateRange);
			data.put("count", updateLimit);
		} catch (JSONException e) {
			Log.e(TAG, "updateLocation " + e);
			return;
		}
		PapagoJNI.UCR.enqueueLocationUpdate(data, handler);
	}

	public void updateEagoKpi() {
		PapagoJNI.UCR.sendKpi(handler);
	}

	// Navigation session

	/**
	 * Makes the route of record the current navigation session, which every location update
	 * carries: record.first is the start (count = x, limit = y), record.second the end (count =
	 * x, limit = y, label = name), record.note the route type, and record.profile the shared
	 * destination (details: first = name, second = x, third = y, fourth = address; tag = arrival
	 * time).
	 */
	public void startNaviSession(Record record) {
		try {
			JSONObject start = new JSONObject();
			start.put("lx", String.valueOf(record.first.count));
			start.put("ly", String.valueOf(record.first.limit));
			JSONObject end = new JSONObject();
			end.put("lx", String.valueOf(record.second.count));
			end.put("ly", String.valueOf(record.second.limit));
			end.put("name", record.second.label);
			JSONObject destination = new JSONObject();
			destination.put("name", record.profile.details.first);
			destination.put("lx", record.profile.details.second);
			destination.put("ly", record.profile.details.third);
			destination.put("address", record.profile.details.fourth);
			JSONObject shareDest = new JSONObject();
			shareDest.put("destination", destination);
			shareDest.put("eta", record.profile.tag);

			JSONObject session = new JSONObject();
			session.put("title", record.title);
			session.put("start", start);
			session.put("end", end);
			session.put("routetype", record.note);
			session.put("shareDest", shareDest);
			PapagoJNI.Ultima_navisession = session;
		} catch (JSONException e) {
			Log.e(TAG, "startNaviSession " + e);
		}
	}

	/**
	 * Ends the current navigation session. While a route is active, the next location update
	 * starts a new one from the current route and the bShareDest preference, so this is also how
	 * a new route or a changed sharing choice reaches the server.
	 */
	public void endNaviSession() {
		PapagoJNI.Ultima_navisession = null;
	}

	// Users (answers: what 1 UserInfo, what 14 and 15 ArrayList<UserInfo>, what 16 togetherCode)

	public void getUserInfo(String gid, String token) {
		enqueue(request(1).put2("gid", gid).put2("token", token));
	}

	/**
	 * Changes the user's icon, visibility ("0" hidden) and message of the day. No answer.
	 */
	public void updateUserInfo(String gid, String token, String profileIconId, String visible,
			String motd) {
		enqueue(request(2).put2("gid", gid).put2("token", token)
				.put2("profile_icon_id", profileIconId).put2("visible", visible)
				.put2("motd", motd));
	}

	/** All Facebook friends of the user with their mileage. */
	public void getAllOfMyFriends(String gid, String token) {
		enqueue(request(19).put2("gid", gid).put2("token", token));
	}

	/** The Facebook friends of the user who are online now. */
	public void getMyFriends(String gid, String token) {
		enqueue(request(20).put2("gid", gid).put2("token", token));
	}

	/**
	 * friends: {"fbid": the user's Facebook id, "fbfriends": [their ids]}. No answer.
	 */
	public void uploadFacebookFriends(String gid, String token, JSONObject friends) {
		enqueue(request(18).put2("gid", gid).put2("token", token).put2("jobj", friends));
	}

	/** Joins the together group of user withGid. */
	public void joinTogether(String withGid, String token) {
		enqueue(request(21).put2("withGID", withGid).put2("token", token));
	}

	/** Leaves the together group. No answer. */
	public void cancelTogether(String token) {
		enqueue(request(22).put2("token", token));
	}

	// Events (answers: what 2 ArrayList<EventInfo>, 3 new event id, 4 RecentPAEventsInfo, 13
	// EventInfo)

	public void getMyEvents(String gid, String token) {
		enqueue(request(3).put2("gid", gid).put2("token", token));
	}

	/**
	 * The recent events around pnt, at most count, into PapagoJNI.Ultima_RecentlyPAEvents_Info:
	 * state 4 for a signed-in user (with token), state 23 for anyone (token null).
	 */
	public void requestEvents(String token, int count, Point pnt, int state) {
		enqueue(request(state).put2("token", token).put2("count", count)
				.put2("pntx", pnt.x).put2("pnty", pnt.y));
	}

	/**
	 * Adds to list the events of the last events request in group: 0 all, then 256 per class in
	 * the server's order (256 jam, 512 accident, 768 hazard, 1024 police, 1280 camera, 1536
	 * restaurant, 1792 chat). The events themselves are added, not copies.
	 */
	public void loadEvents(ArrayList<EventInfo> list, int group) {
		RecentPAEventsInfo recent = PapagoJNI.Ultima_RecentlyPAEvents_Info;
		ArrayList<ArrayList<EventInfo>> classes = new ArrayList<ArrayList<EventInfo>>();
		classes.add(recent.jamList);
		classes.add(recent.accidentList);
		classes.add(recent.hazardList);
		classes.add(recent.policeList);
		classes.add(recent.cameraList);
		classes.add(recent.restaurantList);
		classes.add(recent.chatList);
		int index = group / 256;
		if (index == 0) {
			for (ArrayList<EventInfo> events : classes)
				list.addAll(events);
		} else if (index <= classes.size()) {
			list.addAll(classes.get(index - 1));
		}
	}

	/**
	 * Reports a road event at gps (snap: the same point on the road) of the given type on road
	 * with its direction, city, town, path id, heading and the user's message. Answers what 3
	 * with the new event's id.
	 */
	public void reportEvent(String token, Point gps, Point snap, String type, String road,
			String direction, String city, String town, String pathid, int heading,
			String message) {
		enqueue(request(5).put2("token", token).put2("pntx", gps.x).put2("pnty", gps.y)
				.put2("snappntx", snap.x).put2("snappnty", snap.y).put2("type", type)
				.put2("address", road).put2("direction", direction).put2("city", city)
				.put2("town", town).put2("pathid", pathid).put2("heading", heading)
				.put2("message", message));
	}

	/** Uploads the photo at filePath for the event. No answer. */
	public void uploadEventPhoto(String token, String eventId, String filePath) {
		enqueue(request(6).put2("token", token).put2("eventID", eventId)
				.put2("filePath", filePath));
	}

	/** action "thanks" likes the event, "cancel" takes the like back. No answer. */
	public void sendEventAction(String token, String eventId, String action) {
		enqueue(request(7).put2("token", token).put2("eventID", eventId)
				.put2("action", action));
	}

	public void getPaEvent(String eventId, String token) {
		enqueue(request(17).put2("pid", eventId).put2("token", token));
	}

	// Comments (answers: what 7, 8, 9 with the server's JSON)

	public void getComments(String eventId, String token, int start, int rows) {
		enqueue(request(11).put2("pid", eventId).put2("token", token)
				.put2("start", String.valueOf(start)).put2("rows", String.valueOf(rows)));
	}

	public void postComment(String eventId, String token, String text) {
		enqueue(request(12).put2("pid", eventId).put2("token", token).put2("comments", text));
	}

	public void deleteComment(String eventId, String commentId, String token) {
		enqueue(request(13).put2("pid", eventId).put2("pcid", commentId).put2("token", token));
	}

	// Others (answers: what 6 welcome, 10 notifications, 12 restaurants, as the server's JSON)

	public void requestWelcome(String token) {
		enqueue(request(10).put2("token", token));
	}

	public void getNotifications(String gid, String token) {
		enqueue(request(14).put2("gid", gid).put2("token", token));
	}

	/** The restaurants within radius (km) of pnt. */
	public void requestRestaurantList(String token, Point pnt, int radius) {
		enqueue(request(16).put2("token", token).put2("lx", String.valueOf(pnt.x))
				.put2("ly", String.valueOf(pnt.y)).put2("radius", String.valueOf(radius)));
	}

	// Queue

	/**
	 * JSONObject whose put2 returns the object itself, so a request is written as one chain. A
	 * null value leaves the key out.
	 */
	private static class Request extends JSONObject {
		Request put2(String name, Object value) {
			try {
				put(name, value);
			} catch (JSONException e) {
				Log.e(TAG, "request " + name + " " + e);
			}
			return this;
		}
	}

	private Request request(int state) {
		return new Request().put2("state", state);
	}

	private void enqueue(JSONObject data) {
		PapagoJNI.UCR.enqueueRequest(data, handler);
	}
}
