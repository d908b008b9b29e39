/*
 * Runs the app's calls to a JSON HTTP API on background threads. Results come back either as
 * Android Handler messages or as shared static fields filled on PapagoJNI. Callers add JSONObject
 * requests to a location queue, a nearby queue, or a general queue that is routed by each entry's
 * "state" value; a KPI post runs apart from these. Each queue has at most one low-priority worker,
 * which reads the head entry, calls that queue's ServerHttpClient, then removes the head and
 * starts the next worker. General requests keep their reply handler at the same index as the
 * request, and replying tasks answer the head handler before the head is removed.
 */
package tw.com.velrenia.ultima.api;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.http.ServerHttpClient;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ultima.NaviScene_Ultima;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.Record;
import tw.com.velrenia.ultima.model.UserInfo;

/**
 * Instance state is shared between the calling thread and the worker threads. requestQueue and
 * requestHandlers change together under the requestHandlers monitor, and locationQueue changes
 * under its own monitor.
 */
public class UltimaServerConnection {

	/**
	 * Created when the class is initialised, so under Android's Handler rules it binds to the
	 * looper of whichever thread first loads this class.
	 */
	public static Handler mainHandler = new Handler();

	/**
	 * Path prefixes for the API. Each endpoint below is pinned to the version it uses, so the same
	 * resource, for example /paevents/recently, can be called under two different versions.
	 */
	private final String apiVersion20130719 = "v20130719";
	private final String apiVersion20131028 = "v20131028";
	private final String apiVersion20131201 = "v20131201";
	private final String apiVersion20140310 = "v20140310";

	/**
	 * One client per kind of worker. Each task sends through a client and then reads
	 * getResponseCode and getResponseBody from that same client, so the client holds the last
	 * response. Separate clients keep the location, nearby and general workers, which can run at
	 * the same time, from reading each other's responses.
	 */
	private ServerHttpClient locationClient, nearbyClient, serverClient;

	/**
	 * Pending location updates. The head entry is the one the running location task reads and
	 * finishLocationUpdate removes; enqueueLocationUpdate caps the length.
	 */
	private ArrayList<JSONObject> locationQueue = new ArrayList<JSONObject>();
	/**
	 * Nearby-data requests, with a parallel handler list on the next line. The pan-mode task reads
	 * the head, and finishNearbyUpdate drops the head of both lists together.
	 */
	private ArrayList<JSONObject> nearbyQueue = new ArrayList<JSONObject>();
	private ArrayList<Handler> nearbyHandlers = new ArrayList<Handler>();
	/**
	 * General requests and their reply handlers, kept index-aligned: entry i of requestHandlers
	 * answers entry i of requestQueue. Both lists shrink only from the head in finishRequest, and
	 * removeHandler nulls a slot instead of removing it so the alignment holds.
	 */
	private ArrayList<JSONObject> requestQueue = new ArrayList<JSONObject>();
	private ArrayList<Handler> requestHandlers = new ArrayList<Handler>();
	/**
	 * Each flag is true from the moment that queue's worker thread is started until it finishes.
	 * The start methods check the flag, so a call made while busy only leaves the entry queued for
	 * the next run.
	 */
	private boolean locationBusy = false, nearbyBusy = false, requestBusy = false, kpiBusy = false;
	private boolean verboseLogging;

	/**
	 * Connection of the most recent KPI post, kept as a field across sendKpiTask runs;
	 * startKpiThread starts a new post only while kpiBusy is false.
	 */
	private HttpURLConnection kpiConnection = null;

	
	/**
	 * Builds the three clients with the same API host, the same User-Agent header and the timeout
	 * value 120. The host comes from Endpoints, and the User-Agent comes from PapagoJNI for the
	 * "Ultima" name. verbose decides whether logMessage prints non-error messages.
	 */
	public UltimaServerConnection(boolean verbose) {
		verboseLogging = verbose;
		try {
			Log.e("Ultima_ConnectServer_Request", "ln79");
			String userAgent = PapagoJNI.GetUserAgent(Papago.getAppContext(), "Ultima");
			Log.e("Ultima_ConnectServer_Request", "ln80");
			String apiHost = Endpoints.getApiHost(Papago.getAppContext());
			Log.e("Ultima_ConnectServer_Request", "ln82");

			locationClient = new ServerHttpClient(Papago.getAppContext());
			Log.e("Ultima_ConnectServer_Request", "ln84");
			locationClient.setHost(apiHost);
			Log.e("Ultima_ConnectServer_Request", "ln86");
			locationClient.setTimeout(120);
			Log.e("Ultima_ConnectServer_Request", "ln88");
			locationClient.setHeader("User-Agent", userAgent);
			Log.e("Ultima_ConnectServer_Request", "ln90");

			nearbyClient = new ServerHttpClient(Papago.getAppContext());
			Log.e("Ultima_ConnectServer_Request", "ln92");
			nearbyClient.setHost(apiHost);
			Log.e("Ultima_ConnectServer_Request", "ln94");
			nearbyClient.setTimeout(120);
			Log.e("Ultima_ConnectServer_Request", "ln96");
			nearbyClient.setHeader("User-Agent", userAgent);
			Log.e("Ultima_ConnectServer_Request", "ln98");

			serverClient = new ServerHttpClient(Papago.getAppContext());
			Log.e("Ultima_ConnectServer_Request", "ln100");
			serverClient.setHost(apiHost);
			Log.e("Ultima_ConnectServer_Request", "ln102");
			serverClient.setTimeout(120);
			Log.e("Ultima_ConnectServer_Request", "ln104");
			serverClient.setHeader("User-Agent", userAgent);
			Log.e("Ultima_ConnectServer_Request", "ln106");
		} catch (Exception ex) {
			// Any failure is only logged. Clients not yet built stay null, and later tasks that
			// use them throw inside their own try blocks, which report arg1 = 5 where the task
			// replies.
			Log.e("Ultima_ConnectServer_Request", "ln108");
			logMessage("Ultima_ConnectServer_Request Exception : " + ex.toString(), true);
		}
	}

	/**
	 * Clears every handler in requestHandlers whose toString() equals the given name.
	 * @param name
	 *            handler name to clear
	 */
	public void removeHandler(String name) {
		// Holds the same lock as enqueueRequest, finishRequest and replyToHead, so a handler
		// cannot be cleared between replyToHead's null check and its send.
		synchronized (requestHandlers) {
			for (int iFor = 0; iFor < this.requestHandlers.size(); iFor++) {
				if (requestHandlers.size() > 0
						&& requestHandlers.get(iFor) != null
						&& this.requestHandlers.get(iFor).toString()
								.equals(name)) {
					// The slot is set to null rather than removed, so later handlers keep their
					// index next to their request. replyToHead skips a null head, so that request
					// still runs but nobody gets its reply. Every matching slot is cleared, not
					// just the first.
					requestHandlers.set(iFor, null);
				}
			}
		}
	}

	/**
	 * Posts the given object's toString() as a JSON body to a fixed URL and logs only the response
	 * code; nothing is returned or handed to a handler. It is called from sendKpiTask on the KPI
	 * worker thread, and IO and encoding errors are printed and swallowed.
	 */
	private void postKpi(Object data) {

		try {

			URL url = new URL("https://www.roadevents.example/RoadService/OpenRoadEvent/NearRoadEvents.ashx");
			kpiConnection = (HttpURLConnection) url.openConnection();
			kpiConnection.setConnectTimeout(35000);
			kpiConnection.setReadTimeout(20000);
			kpiConnection.setDoOutput(true);
			kpiConnection.setRequestMethod("POST");
			kpiConnection.setRequestProperty("Host", "www.roadevents.example");
			kpiConnection.setRequestProperty("User-Agent", "Fiddler");
			kpiConnection.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			kpiConnection.setRequestProperty("Content-Length",
					String.valueOf(data.toString().getBytes().length));
			kpiConnection
					.setRequestProperty(
							"Cookie",
							"Password="
									+ Uri.encode("PASSWORD_PLACEHOLDER").toLowerCase()
									+ "; Id="
									+ Uri.encode("example_id").toLowerCase()
									+ ";");

			// Writing the body and then calling getResponseCode sends the request and waits for
			// the reply. The stream is flushed and closed only after the code has been read.
			OutputStream output = kpiConnection.getOutputStream();
			output.write(data.toString().getBytes("UTF-8"));
			int code = kpiConnection.getResponseCode();
			Log.i("info", "i/" + String.valueOf(code));
			output.flush();
			output.close();
			kpiConnection.disconnect();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (kpiConnection != null)
				kpiConnection.disconnect();
		}
	}

	/**
	 * Error messages are always written at error level. Other messages are written at debug level
	 * only when the instance was built with verbose set.
	 */
	private void logMessage(String s, boolean error) {
		if (error)
			Log.e("UltimaAPI_ServerConnection ln170", s);
		else if (verboseLogging)
			Log.d("UltimaAPI_ServerConnection ln158", s);
	}

	// Part 0. External call method

	public void enqueueLocationUpdate(JSONObject data, Handler responseHandler) {
		// Locked on locationQueue, the same monitor finishLocationUpdate holds. Adding an entry
		// and the busy check in startLocationThread therefore cannot interleave with the worker
		// removing the head.
		synchronized (locationQueue) {
			// Keeps at most 21 entries. At 21, the entry at index 1, the oldest one still waiting,
			// is dropped before the new one is added, giving 20 and then 21 again. Index 0 is kept
			// because the running task reads it via get(0) and finishLocationUpdate removes it
			// afterwards.
			if (locationQueue.size() > 20)
				locationQueue.remove(1);
			locationQueue.add(data);
			// Does nothing if a location worker is already running; that worker picks this entry
			// up when it finishes with the head.
			startLocationThread();
		}
	}

	/**
	 * Starts the KPI worker unless one is already running. No queue is kept, so a call made while
	 * a post is in flight adds nothing.
	 */
	public void sendKpi(Handler responseHandler) {
		startKpiThread();
	}

	public void enqueueRequest(JSONObject data, Handler responseHandler) {
		// The request and its handler are appended under one lock so their indexes stay paired.
		// The handler may be null, in which case the task still runs but replyToHead sends
		// nothing.
		synchronized (requestHandlers) {
			requestQueue.add(data);
			requestHandlers.add(responseHandler);
			startRequestThread();
		}
	}

	// Part 1. Thread Pool
	// one request at a time per queue

	private void startLocationThread() {
		// Called only while locationQueue is locked, so the check-and-set of locationBusy is
		// serialized. The worker runs locationForceUpdateTask on the queue head.
		if (!locationBusy) {
			locationBusy = true;
			Thread thread = new Thread(locationForceUpdateTask);
			// Workers run at the lowest thread priority, so the scheduler favours the app's other
			// threads over these network calls.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * kpiBusy stays true from here until sendKpiTask calls resetKpiBusy after its post, so calls
	 * made in between start nothing.
	 */
	private void startKpiThread() {
		if (!kpiBusy) {
			kpiBusy = true;

			Thread thread = new Thread(sendKpiTask);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Called from sendKpiTask's finally block after postKpi returns, so the next sendKpi can start
	 * a new post.
	 */
	private void resetKpiBusy() {
		kpiBusy = false;
	}

	/**
	 * Runs in the location task's finally block, so it happens after success, an error code or an
	 * exception. It removes the head just processed, clears the busy flag and, if entries remain,
	 * starts the next worker. All of this runs under the queue lock, so a concurrent enqueue
	 * cannot see the flag cleared and start a second worker.
	 */
	private void finishLocationUpdate() {
		synchronized (locationQueue) {
			locationQueue.remove(0);
			locationBusy = false;
			if (locationQueue.size() != 0) {
				startLocationThread();
			}
		}
	}

	/**
	 * Starts getPaLocationOnPanModeTask on the head of nearbyQueue when no nearby worker is
	 * running.
	 */
	private void startNearbyThread() {
		if (!nearbyBusy) {
			nearbyBusy = true;
			Thread thread = new Thread(getPaLocationOnPanModeTask);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Drops the head of both nearby lists together so each request stays paired with its handler,
	 * then starts the next nearby request if any remain.
	 */
	private void finishNearbyUpdate() {
		nearbyQueue.remove(0);
		nearbyHandlers.remove(0);
		nearbyBusy = false;
		if (nearbyQueue.size() != 0) {
			startNearbyThread();
		}
	}

	/**
	 * Picks the task for the head entry from its integer "state" and starts it on a new
	 * low-priority thread; the task itself reads requestQueue.get(0). This is called under the
	 * requestHandlers lock from enqueueRequest and finishRequest, which serializes the requestBusy
	 * check-and-set.
	 */
	private void startRequestThread() {
		if (!requestBusy) {
			requestBusy = true;
			try {
				Thread thread = null;
				// getInt throws JSONException when "state" is missing or not a number, which lands
				// in the catch below. States 4 and 23 share one task, which tells them apart by
				// reading state again.
				switch (requestQueue.get(0).getInt("state")) {
				case 1:
					thread = new Thread(getPaUserInfoTask);
					break;
				case 2:
					thread = new Thread(updatePaUserInfoTask);
					break;
				case 3:
					thread = new Thread(getMyPaEventsTask);
					break;
				case 4:
					thread = new Thread(retrieveRecentlyPaEventsTask);
					break;
				case 5:
					thread = new Thread(postPaEventTask);
					break;
				case 6:
					thread = new Thread(uploadPaEventPhotoTask);
					break;
				case 7:
					thread = new Thread(updatePaEventTask);
					break;
				case 10:
					thread = new Thread(getWelcomeMessageTask);
					break;
				case 11:
					thread = new Thread(getPaEventCommentsTask);
					break;
				case 12:
					thread = new Thread(postCommentsTask);
					break;
				case 13:
					thread = new Thread(deleteCommentsTask);
					break;
				case 14:
					thread = new Thread(getPaUserNotificationTask);
					break;
				case 15:
					thread = new Thread(checkPaUserNotificationTask);
					break;

				case 16:
					thread = new Thread(retrieveNearbyRestaurantsTask);
					break;
				case 17:
					thread = new Thread(getPaEventByIdTask);
					break;
				case 18:
					thread = new Thread(updatePaUsersFacebookFriendsTask);
					break;
				case 19:
					thread = new Thread(getPaUsersFriendsTask);
					break;
				case 20:
					thread = new Thread(getPaUsersFriendsOnlineTask);
					break;
				case 21:
					thread = new Thread(beTogetherTask);
					break;
				case 22:
					thread = new Thread(beAloneTask);
					break;
				case 23:
					thread = new Thread(retrieveRecentlyPaEventsTask);
					break;
				}
				if (thread != null) {
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			} catch (Exception ex) {
				logMessage("doExecuteQueue_Base Exception : " + ex.toString(),
						true);
			}
		}
	}

	/**
	 * Runs in each general task's finally block, after replyToHead, so the reply has already gone
	 * to the handler paired with this request. Removing the head of both lists, clearing
	 * requestBusy and starting the next request all happen under the requestHandlers lock, so
	 * enqueueRequest cannot start a second worker in between.
	 */
	private void finishRequest() {
		
		synchronized (requestHandlers) {
			requestQueue.remove(0);
			// The size check guards against an empty handler list. In normal use both lists have
			// the same length, because enqueueRequest adds to both.
			if (requestHandlers.size() > 0)
				requestHandlers.remove(0);
			requestBusy = false;   //重設
			if (requestQueue.size() != 0) {  //如果requestQueue還有東西就繼續執行
				startRequestThread();
			}
		}
	}

	/**
	 * Sends to the head handler only, which is the one paired with the request now running; a null
	 * slot left by removeHandler means no reply. This must be called before finishRequest, which
	 * removes the head and would make the reply reach the next caller's handler.
	 */
	private void replyToHead(Message msg) {
		synchronized (requestHandlers) {
			if (requestHandlers.size() > 0 && requestHandlers.get(0) != null)
				requestHandlers.get(0).sendMessage(msg);
		}
	}

	// Part 2. ServerTask
	private Runnable getPaUserInfoTask = new Runnable() {
		// Fetches a user profile by gid and token and replies with what = 1 and a filled UserInfo
		// in obj. arg1 is 1 on HTTP 200 with a fully parsed body, 2 on any other status, and 5
		// when building the URL, the call or the parsing throws, for instance when a field such as
		// "motd" is missing.
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			try {
				logMessage("getPAUserInfo " + "Start", false);

				// The values fill the path and query in the order gid, token, app id. The general
				// tasks all append PapagoJNI.appauth as appid.
				serverClient.get(String.format(
						apiVersion20131201 + "/pausers/%s?token=%s&appid=%s",
						requestQueue.get(0).getString("gid"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth));

				if (serverClient.getResponseCode() == 200) {
					logMessage("getPAUserInfo " + "Server Return Code : 200", false);
					// Each getString, getInt or getLong throws if its key is missing, so one
					// absent field turns the whole reply into arg1 = 5 rather than a partial
					// UserInfo.
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					UserInfo userInfo = new UserInfo();
						userInfo.gid = jo.getString("gid");
						userInfo.name = jo.getString("name");
						userInfo.profileIconId = jo.getString("profile_icon_id");
						userInfo.thanksCount = jo.getInt("thankscount");
						userInfo.getThanksCount = jo.getInt("getthankscount");
						userInfo.speed = jo.getInt("speed");
						// Time fields are parsed with the shared PapagoJNI.sdf_timezone_utc
						// formatter. A string it cannot parse throws ParseException, which is
						// caught below as arg1 = 5.
						userInfo.createTime = 
								PapagoJNI.sdf_timezone_utc.parse(jo.getString("createtime"));
						userInfo.lastUpdateTime =
								PapagoJNI.sdf_timezone_utc.parse(jo.getString("lastupdatetime"));
						userInfo.visible = jo.getString("visible");
						userInfo.motd = jo.getString("motd");
						userInfo.lx = jo.getLong("lx");
						userInfo.ly = jo.getLong("ly");
						userInfo.snapLx = jo.getLong("snaplx");
						userInfo.snapLy = jo.getLong("snaply");
						userInfo.mileage = jo.getString("mileage");
						userInfo.fbId = jo.getString("fbid");
						// naviStatus is tested through its string form. An empty string means the
						// user has no navigation status, and the session fields keep UserInfo's
						// defaults; anything else is read as an object holding togetherCode.
						if(jo.getString("naviStatus").length()!=0)
						{
							userInfo.session.tag = jo.getJSONObject("naviStatus").getString("togetherCode");
							// shareDest uses the same empty-string test. When present, the
							// destination's name, lx, ly and address are copied as strings into
							// details first to fourth, and the eta into profile.tag.
							if(jo.getJSONObject("naviStatus").getString("shareDest").length()!=0)
							{
								userInfo.session.profile.details.first  = jo.getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("name") ;
								userInfo.session.profile.details.second = jo.getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("lx");
								userInfo.session.profile.details.third = jo.getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("ly");
								userInfo.session.profile.details.fourth = jo.getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("address");
								userInfo.session.profile.tag = jo.getJSONObject("naviStatus").getJSONObject("shareDest").getString("eta");
							}
						}
						
					msg.arg1 = 1; // Success
					msg.obj = userInfo;
				} else {
					logMessage("getPAUserInfo Server Return Code : " + String.valueOf(serverClient.getResponseCode()),
									true);
					// arg1 = 2 marks any non-200 status; the status code itself is only logged.
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("getPAUserInfo Exception : " + ex.toString(), true);
				// arg1 = 5 marks an exception from the call or from parsing; obj stays null in
				// that case.
				msg.arg1 = 5;
			} finally {
				// Reply first, then finishRequest. finishRequest removes the head handler, so the
				// other order would send this result to the next request's handler.
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Sends profile_icon_id, visible and motd from the head entry as a PUT body. No message is
	 * sent to the handler, whatever the outcome; the result is only logged, and finishRequest
	 * discards the paired handler.
	 */
	private Runnable updatePaUserInfoTask = new Runnable() {
		public void run() {
			try {
				logMessage("updatePAUserInfo" + "Start", false);
				JSONObject subject = new JSONObject();
				subject.put("profile_icon_id", requestQueue.get(0).getString("profile_icon_id"));
				subject.put("visible", requestQueue.get(0).getString("visible"));
				subject.put("motd", requestQueue.get(0).getString("motd"));
				serverClient.put(String.format(
						apiVersion20130719 + "/pausers/%s?appid=%s&token=%s",
						requestQueue.get(0).getString("gid"),
						PapagoJNI.appauth,
						requestQueue.get(0).getString("token")),
						subject.toString());

				if (serverClient.getResponseCode() == 200) {
					logMessage("updatePAUserInfo" +  "Server Return Code : 200", false);
				} else {
					logMessage("updatePAUserInfo" + "Server Return Code : " + String.valueOf(serverClient.getResponseCode()),
							true);
				}
			} catch (Exception ex) {
				logMessage("updatePAUserInfo" + "Exception : " + ex.toString(), true);
			} finally {
				finishRequest();
			}
		}
	};

	/**
	 * Lists the events reported by user gid and replies with what = 2 and an ArrayList of
	 * EventInfo in obj, built in array order. An empty "paevents" array gives an empty list with
	 * arg1 = 1.
	 */
	private Runnable getMyPaEventsTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 2;
			try {
				logMessage("getMyPAEvents" +  "Start", false);
				serverClient.get(String.format(
						apiVersion20130719 + "/pausers/%s/paevents?token=%s&appid=%s",
						requestQueue.get(0).getString("gid"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth));
				if (serverClient.getResponseCode() == 200) {
					logMessage("getMyPAEvents Server Return Code : 200", false);
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					
					ArrayList<EventInfo> LIST = new ArrayList<EventInfo>();
					JSONArray DataArray = jo.getJSONArray("paevents");		
					for(int iFor=0;iFor<DataArray.length();iFor++)
					{
						EventInfo subjeevt = new EventInfo();
						// This endpoint names the event id "id" and its time "createdAt".
						// copyPaEvents and the location and pan-mode tasks read "paeventid" and
						// "createtime" instead, so keep each parser matched to its endpoint.
						subjeevt.paeventid = DataArray.getJSONObject(iFor).getString("id");
						subjeevt.type = DataArray.getJSONObject(iFor).getString("type");
						subjeevt.lx = DataArray.getJSONObject(iFor).getLong("lx");
						subjeevt.ly = DataArray.getJSONObject(iFor).getLong("ly");
						subjeevt.snaplx = DataArray.getJSONObject(iFor).getLong("snaplx");
						subjeevt.snaply = DataArray.getJSONObject(iFor).getLong("snaply");
						subjeevt.photo_url = DataArray.getJSONObject(iFor).getString("photo_url");
						subjeevt.city = DataArray.getJSONObject(iFor).getString("city");
						subjeevt.town = DataArray.getJSONObject(iFor).getString("town");
						subjeevt.address = DataArray.getJSONObject(iFor).getString("address");
						subjeevt.pathid = DataArray.getJSONObject(iFor).getString("pathid");
						subjeevt.direction = DataArray.getJSONObject(iFor).getString("direction");
						subjeevt.heading = DataArray.getJSONObject(iFor).getString("heading");
						subjeevt.getthankscount = DataArray.getJSONObject(iFor).getString("getthankscount");
						subjeevt.message = DataArray.getJSONObject(iFor).getString("message");
						subjeevt.reporterid = DataArray.getJSONObject(iFor).getString("reporterid");
						subjeevt.reportername = DataArray.getJSONObject(iFor).getString("reportername");
						subjeevt.createtime = PapagoJNI.sdf_timezone_utc.parse(DataArray.getJSONObject(iFor).getString("createdAt"));						
						// commentscount is read with optString, so a missing count gives an empty
						// string instead of failing the whole list.
						subjeevt.commentscount = DataArray.getJSONObject(iFor).optString("commentscount");
						LIST.add(subjeevt);
					}
					

					// The whole body is logged only when verbose logging is on.
					logMessage("getMyPAEventsGet Info : " + jo.toString(),
							false);
					msg.arg1 = 1; // Success
					msg.obj = LIST;
				} else {
					logMessage("getMyPAEventsServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("getMyPAEventsException : " + ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Fetches recent events around a point and replies with what = 4 and the shared
	 * PapagoJNI.Ultima_RecentlyPAEvents_Info object in obj. This task overwrites that object's
	 * category lists and counts.
	 */
	private Runnable retrieveRecentlyPaEventsTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 4;
			try {
				logMessage("RetrieveRecentlyPAEvents" + "Start", false);
				// State 4 uses the older version and sends the caller's token; state 23 uses the
				// newer version and sends no token. startRequestThread routes only these two
				// states here, so exactly one branch runs.
				if(requestQueue.get(0).getInt("state")==4)
				{
					serverClient.get(String.format(
							apiVersion20131028 + "/paevents/recently?token=%s&count=%d&appid=%s&lx=%d&ly=%d",
							requestQueue.get(0).getString("token"),
							requestQueue.get(0).getInt("count"),
							PapagoJNI.appauth,
							requestQueue.get(0).getInt("pntx"),
							requestQueue.get(0).getInt("pnty")));
				}
				else if (requestQueue.get(0).getInt("state")==23)
				{
					serverClient.get(String.format(
							apiVersion20140310 + "/paevents/recently?count=%d&appid=%s&lx=%d&ly=%d",
							requestQueue.get(0).getInt("count"),
							PapagoJNI.appauth,
							requestQueue.get(0).getInt("pntx"),
							requestQueue.get(0).getInt("pnty")));
				}
				
				
				if (serverClient.getResponseCode() == 200) {
					logMessage("RetrieveRecentlyPAEvents" + "Server Return Code : 200",
							false);
					JSONObject DataJson = new JSONObject(serverClient.getResponseBody());
					// Stored before the category arrays are read. If a later key is missing,
					// totalCount is already updated while the lists not yet reached keep their
					// older contents, and arg1 becomes 5.
					PapagoJNI.Ultima_RecentlyPAEvents_Info.totalCount = DataJson.getInt("totalcount");
					
					
					// classdata maps seven category names to event arrays. Each array replaces the
					// matching list on the shared object through copyPaEvents.
					JSONObject ClassJson = DataJson.getJSONObject("classdata");

					JSONArray DataArray = ClassJson.getJSONArray("jam");
					if (DataArray!=null) {
							// copyPaEvents clears the target list first, so events from an earlier
							// call do not pile up. If an element fails to parse, the list keeps
							// the elements copied before it, and the error is only logged there.
							copyPaEvents(DataArray,
									PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList);
					}
					DataArray = ClassJson.getJSONArray("accident");
					if (DataArray!=null) {
							copyPaEvents(DataArray,
									PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList);
					}
					DataArray = ClassJson.getJSONArray("hazard");
					if (DataArray!=null) {
							copyPaEvents(DataArray,
									PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList);
					}
					DataArray = ClassJson.getJSONArray("police");
					if (DataArray!=null) {
						copyPaEvents(DataArray,
								PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList);
					}
					DataArray = ClassJson.getJSONArray("camera");
					if (DataArray!=null) {
							copyPaEvents(DataArray,
									PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList);
					}
					DataArray = ClassJson.getJSONArray("restaurant");
					if (DataArray!=null) {
							copyPaEvents(DataArray,
									PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList);
					}
					DataArray = ClassJson.getJSONArray("chat");
					if (DataArray!=null) {
							copyPaEvents(DataArray,
									PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList);
					}
					
					// Counts are taken from the list sizes after copying. With a partly copied
					// list, a count matches what the list holds, not the length of the server's
					// array.
					PapagoJNI.Ultima_RecentlyPAEvents_Info.jamCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.size();
					PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.size();
					PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.size();
					PapagoJNI.Ultima_RecentlyPAEvents_Info.policeCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.size();
					PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.size();
					PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.size();
					PapagoJNI.Ultima_RecentlyPAEvents_Info.chatCount = PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.size();
					
					logMessage("RetrieveRecentlyPAEventsGet Info : "
							+ DataJson.toString(), false);
					msg.arg1 = 1; // Success
					// obj is the shared object itself, not a snapshot, so the receiver also sees
					// later changes made by the next recent-events request.
					msg.obj = PapagoJNI.Ultima_RecentlyPAEvents_Info;
					
				} else {
					logMessage("RetrieveRecentlyPAEventsServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("RetrieveRecentlyPAEventsException : "
						+ ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Reports a new event at the head entry's raw and snapped position and replies with what = 3
	 * and the server-assigned paeventid string in obj.
	 */
	private Runnable postPaEventTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 3;
			try {
				logMessage("postPAEvents" + "Start", false);
				JSONObject json = new JSONObject();
				// Integer fields from the request (pntx, pnty, snappntx, snappnty and heading) are
				// sent as strings, so pntx 42 becomes "42". Key names change here from pntx/pnty
				// to lx/ly and from snappntx/snappnty to snaplx/snaply.
				json.put("lx", String.valueOf(requestQueue.get(0).getInt("pntx")));
				json.put("ly", String.valueOf(requestQueue.get(0).getInt("pnty")));
				json.put("snaplx", String.valueOf(requestQueue.get(0).getInt("snappntx")));
				json.put("snaply", String.valueOf(requestQueue.get(0).getInt("snappnty")));
				json.put("type", requestQueue.get(0).getString("type"));
				json.put("address", requestQueue.get(0).getString("address"));
				json.put("direction", requestQueue.get(0).getString("direction"));
				json.put("city", requestQueue.get(0).getString("city"));
				json.put("town", requestQueue.get(0).getString("town"));
				json.put("pathid", requestQueue.get(0).getString("pathid"));
				json.put("heading", String.valueOf(requestQueue.get(0).getInt("heading")));
				json.put("message", requestQueue.get(0).getString("message"));
				
				serverClient.post(String.format(
						apiVersion20130719 + "/paevents?token=%s&appid=%s",
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth),
						json.toString());
				if (serverClient.getResponseCode() == 200) {
					logMessage("postPAEvents" + "Server Return Code : 200", false);
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					// If a 200 answer lacks "paeventid", getString throws and the reply is arg1 =
					// 5.
					String paeventid = jo.getString("paeventid");
					msg.arg1 = 1; // Success
					msg.obj = paeventid;
				} else {
					logMessage("postPAEventsServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("postPAEventsException : " + ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Uploads the file at the head entry's filePath as the photo of event eventID. No reply
	 * message is sent; the outcome appears only in the log.
	 */
	private Runnable uploadPaEventPhotoTask = new Runnable() {
		public void run() {
			try {
				logMessage("uploadPAEventPhoto" + "Start", false);
				serverClient.uploadFile(String.format(
						apiVersion20130719 + "/paevents/%s/photo?token=%s&appid=%s",
						requestQueue.get(0).getString("eventID"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth),
						requestQueue.get(0).getString("filePath"));
				if (serverClient.getResponseCode() == 200) {
					logMessage("uploadPAEventPhoto" + "Server Return Code : 200",
							false);
				} else {
					logMessage("uploadPAEventPhotoServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
				}
			} catch (Exception ex) {
				logMessage("uploadPAEventPhoto Exception : " + ex.toString(), true);
			} finally {
				finishRequest();
			}
		}
	};

	/**
	 * PUTs a body holding only the head entry's "action" string to event eventID; no reply message
	 * is sent.
	 */
	private Runnable updatePaEventTask = new Runnable() {
		public void run() {
			try {
				logMessage("updatePAEvent" + "Start", false);
				JSONObject body = new JSONObject();
				body.put("action", requestQueue.get(0).getString("action"));
				serverClient.put(String.format(
						apiVersion20130719 + "/paevents/%s?token=%s&appid=%s",
						requestQueue.get(0).getString("eventID"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth),
						body.toString());
				if (serverClient.getResponseCode() == 200) {
					logMessage("updatePAEvent" + "Server Return Code : 200", false);
				} else {
					logMessage("updatePAEventServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
				}
			} catch (Exception ex) {
				logMessage("updatePAEventException : " + ex.toString(), true);
			} finally {
				finishRequest();
			}
		}
	};

	/**
	 * Fetches the welcome message and replies with what = 6 and the parsed JSONObject in obj,
	 * unchanged.
	 */
	private Runnable getWelcomeMessageTask = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 6;
			try {
				logMessage("getWelcomeMSG" + "Start", false);
				serverClient.get(String.format(
						apiVersion20131028 + "/welcomeMessage?token=%s&appid=%s",
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth));
				if (serverClient.getResponseCode() == 200) {
					logMessage("getWelcomeMSG" + "Server Return Code : 200", false);
					
					JSONObject jo_welcome = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo_welcome;
				} else {
					logMessage("getWelcomeMSGServer Return Code : "  + String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("getWelcomeMSGException : " + ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};
	
	/**
	 * Fetches one page of comments for event pid and replies with what = 7 and the raw JSONObject.
	 * start and rows are read with getString, which also accepts numeric values and renders them
	 * as text.
	 */
	private Runnable getPaEventCommentsTask = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 7;
			try {
				logMessage("getPAEvent_Comments" + "Start", false);
				serverClient.get(String.format(
						apiVersion20131028
								+ "/paevents/%s/comments?token=%s&appid=%s&start=%s&rows=%s",
						requestQueue.get(0).getString("pid"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth,
						requestQueue.get(0).getString("start"),
						requestQueue.get(0).getString("rows")));

				if (serverClient.getResponseCode() == 200) {
					logMessage("getPAEvent_Comments" + "Server Return Code : 200", false);

					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo;
				} else {
					logMessage("getPAEvent_CommentsServer Return Code : "  + String.valueOf(serverClient.getResponseCode()),
									true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("getPAEvent_CommentsException : " + ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Posts a comment on event pid and replies with what = 8 and the server's JSON answer. The
	 * request key is "comments", but the body field sent is "content".
	 */
	private Runnable postCommentsTask = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 8;
			try {
				logMessage("Post_Comments" + "Start", false);

				JSONObject data_json = new JSONObject();
				data_json.put("content",requestQueue.get(0).getString("comments"));

				serverClient.post(String.format(
						apiVersion20131028 + "/paevents/%s/comments?token=%s&appid=%s",
						requestQueue.get(0).getString("pid"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth), data_json.toString());

				if (serverClient.getResponseCode() == 200) {
					logMessage("Post_Comments" + "Server Return Code : 200", false);

					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo;
				} else {
					logMessage("Post_CommentsServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()),true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("Post_CommentsException : " + ex.toString(),
						true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};
	/**
	 * Deletes comment pcid of event pid and replies with what = 9 and the server's JSON answer.
	 * The version prefix is joined outside String.format, which gives the same path as putting it
	 * inside.
	 */
	private Runnable deleteCommentsTask = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 9;
			try {
				logMessage("Delete_Comments" + "Start", false);

				serverClient.delete(apiVersion20131028+String.format(
						"/paevents/%s/comments/%s?token=%s&appid=%s",
						requestQueue.get(0).getString("pid"),
						requestQueue.get(0).getString("pcid"),
						requestQueue.get(0).getString("token"),
						PapagoJNI.appauth));
				if (serverClient.getResponseCode() == 200) {
					logMessage("Delete_Comments" + "Server Return Code : 200",
							false);

					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo;
				} else {
					logMessage("Delete_CommentsServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()),true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("Delete_CommentsException : " + ex.toString(),true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Fetches the user's notifications and replies with what = 10 and the raw JSONObject.
	 */
	private Runnable getPaUserNotificationTask = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 10;
			try {
				logMessage("GetPAUsser_Notification" + "Start", false);
				serverClient.get(String
						.format(apiVersion20131028
								+ "/pausers/%s/notifications?token=%s&appid=%s",
								requestQueue.get(0).getString("gid"),
								requestQueue.get(0).getString("token"),
								PapagoJNI.appauth));
				if (serverClient.getResponseCode() == 200) {
					logMessage("GetPAUsser_Notification"  + "Server Return Code : 200",
							false);

					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo;
				} else {
					logMessage("GetPAUsser_NotificationServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("GetPAUsser_NotificationException : "
						+ ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}

		}
	};

	/**
	 * Asks whether the user has new notifications and replies with what = 11 and the raw
	 * JSONObject. Its success log line carries the GetPAUsser_Notification label, so search for
	 * both labels when tracing it.
	 */
	private Runnable checkPaUserNotificationTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 11;
			try {
				logMessage("CheckPAUsser_Notification" + "Start", false);
				serverClient
						.get(String
								.format(apiVersion20131028
										+ "/pausers/%s/checkNewNotification?token=%s&appid=%s",
										requestQueue.get(0).getString("gid"),
										requestQueue.get(0).getString("token"),
										PapagoJNI.appauth));
				if (serverClient.getResponseCode() == 200) {
					logMessage("GetPAUsser_Notification Server Return Code : 200",
							false);
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo;
				} else {
					logMessage("CheckPAUsser_NotificationServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("CheckPAUsser_NotificationException : "
						+ ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Searches for restaurants near lx, ly within radius and replies with what = 12 and the raw
	 * JSONObject. The page is fixed at start 0 with 20 rows, and lx, ly and radius are read as
	 * strings from the head entry.
	 */
	private Runnable retrieveNearbyRestaurantsTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 12;
			try {
				logMessage("RetrieveNearbyRestaurants" + "Start", false);
				serverClient
						.get(String
								.format(apiVersion20131028
										+ "/ultra/search/nearBy/restaurants?lx=%s&ly=%s&d=%s&&appid=%s&token=%s&start=0&rows=20",
										requestQueue.get(0).getString("lx"),
										requestQueue.get(0).getString("ly"),
										requestQueue.get(0).getString("radius"),
										PapagoJNI.appauth, requestQueue.get(0)
												.getString("token")));
				if (serverClient.getResponseCode() == 200) {
					logMessage("RetrieveNearbyRestaurants" + "Server Return Code : 200",
							false);

					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo;
				} else {
					logMessage("RetrieveNearbyRestaurantsServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("RetrieveNearbyRestaurantsException : "
						+ ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Fetches one event by pid and replies with what = 13 and a single EventInfo in obj.
	 */
	private Runnable getPaEventByIdTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 13;
			try {
				logMessage("GetPAEventbypaeventid" + "Start", false);
				serverClient.get(String.format(apiVersion20131028 + "/paevents/%s?token=%s&appid=%s", requestQueue.get(0)
																 .getString("pid"),requestQueue.get(0).getString("token"),PapagoJNI.appauth));
				if (serverClient.getResponseCode() == 200) {
					logMessage("GetPAEventbypaeventid" + "Server Return Code : 200",false);
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					// The event sits under "data" and, like the user's own event list, uses "id"
					// and "createdAt" for its id and time.
					JSONObject DataArray = jo.getJSONObject("data");
					
					EventInfo event_eve_x = new EventInfo();
					event_eve_x.paeventid = DataArray.getString("id");
					event_eve_x.type = DataArray.getString("type");
					event_eve_x.lx = DataArray.getLong("lx");
					event_eve_x.ly = DataArray.getLong("ly");
					event_eve_x.snaplx = DataArray.getLong("snaplx");
					event_eve_x.snaply = DataArray.getLong("snaply");
					event_eve_x.photo_url = DataArray.getString("photo_url");
					event_eve_x.city = DataArray.getString("city");
					event_eve_x.town = DataArray.getString("town");
					event_eve_x.address = DataArray.getString("address");
					event_eve_x.pathid = DataArray.getString("pathid");
					event_eve_x.direction = DataArray.getString("direction");
					event_eve_x.heading = DataArray.getString("heading");
					event_eve_x.getthankscount = DataArray.getString("getthankscount");
					event_eve_x.message = DataArray.getString("message");
					event_eve_x.reporterid = DataArray.getString("reporterid");
					event_eve_x.reportername = DataArray.getString("reportername");
					event_eve_x.createtime = PapagoJNI.sdf_timezone_utc.parse(DataArray.getString("createdAt"));
					event_eve_x.commentscount = DataArray.optString("commentscount");
					msg.arg1 = 1; // Success
					msg.obj = event_eve_x;
				} else {
					Log.e("Ultima_ConnectServer_Request", "ln1522");
					logMessage("GetPAEventbypaeventidServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				Log.e("Ultima_ConnectServer_Request", "ln1526");
				logMessage("GetPAEventbypaeventidException : " + ex.toString(),
						true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * PUTs the head entry's "jobj" object, serialized with toString, as the user's friend list; no
	 * reply message is sent.
	 */
	private Runnable updatePaUsersFacebookFriendsTask = new Runnable() {
		public void run() {
			try {
				logMessage("UpdatePAUsersFacebookFriendsList" + "Start", false);
				serverClient
						.put(String
								.format(apiVersion20131201
										+ "/pausers/%s/fbfriends?appid=%s&token=%s",
										requestQueue.get(0).getString("gid"),
										PapagoJNI.appauth, requestQueue.get(0)
												.getString("token")),
										requestQueue.get(0).getJSONObject("jobj").toString());
				if (serverClient.getResponseCode() == 200) {
					logMessage("UpdatePAUsersFacebookFriendsList"+ "Server Return Code : 200",
									false);
				} else {
					Log.e("Ultima_ConnectServer_Request", "ln1556");
					logMessage(
							"UpdatePAUsersFacebookFriendsListServer Return Code : "
									+ String.valueOf(serverClient.getResponseCode()), true);
				}
			} catch (Exception ex) {
				Log.e("Ultima_ConnectServer_Request", "ln1559");
				logMessage("UpdatePAUsersFacebookFriendsListException : "
						+ ex.toString(), true);
			} finally {
				finishRequest();
			}
		}
	};

	/**
	 * Fetches which of the user's friends are online and replies with what = 15 and an ArrayList
	 * of UserInfo. Each entry is parsed as in getPaUserInfoTask, including the naviStatus and
	 * shareDest empty-string tests, so one bad entry fails the whole list with arg1 = 5.
	 */
	private Runnable getPaUsersFriendsOnlineTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 15;
			
			try {
				logMessage("GetPAUsersFriendsLoginWithFacebookNow" + "Start",
						false);
				serverClient
						.get(String
								.format(apiVersion20131201
										+ "/pausers/%s/fbfriends/online?&appid=%s&token=%s",
										requestQueue.get(0).getString("gid"),
										PapagoJNI.appauth, requestQueue.get(0)
												.getString("token")));
				if (serverClient.getResponseCode() == 200) {
					logMessage("GetPAUsersFriendsLoginWithFacebookNow" +  "Server Return Code : 200",
							false);
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					
					JSONArray DataArray = jo.getJSONArray("fbfriendsstatus");		
					ArrayList<UserInfo> LIST = new ArrayList<UserInfo>();
					for(int iFor=0;iFor<DataArray.length();iFor++)
					{
						UserInfo userInfo = new UserInfo();
							userInfo.gid = DataArray.getJSONObject(iFor).getString("gid");
							userInfo.name = DataArray.getJSONObject(iFor).getString("name");
							userInfo.profileIconId = DataArray.getJSONObject(iFor).getString("profile_icon_id");
							userInfo.thanksCount = DataArray.getJSONObject(iFor).getInt("thankscount");
							userInfo.getThanksCount = DataArray.getJSONObject(iFor).getInt("getthankscount");
							userInfo.speed = DataArray.getJSONObject(iFor).getInt("speed");
							userInfo.createTime = 
									PapagoJNI.sdf_timezone_utc.parse(DataArray.getJSONObject(iFor).getString("createtime"));
							userInfo.lastUpdateTime =
									PapagoJNI.sdf_timezone_utc.parse(DataArray.getJSONObject(iFor).getString("lastupdatetime"));
							userInfo.visible = DataArray.getJSONObject(iFor).getString("visible");
							userInfo.motd = DataArray.getJSONObject(iFor).getString("motd");
							userInfo.lx = DataArray.getJSONObject(iFor).getLong("lx");
							userInfo.ly = DataArray.getJSONObject(iFor).getLong("ly");
							userInfo.snapLx = DataArray.getJSONObject(iFor).getLong("snaplx");
							userInfo.snapLy = DataArray.getJSONObject(iFor).getLong("snaply");
							userInfo.mileage = DataArray.getJSONObject(iFor).getString("mileage");
							userInfo.fbId = DataArray.getJSONObject(iFor).getString("fbid");
							if(DataArray.getJSONObject(iFor).getString("naviStatus").length()!=0)
							{
								userInfo.session.tag = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getString("togetherCode");
								if(DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getString("shareDest").length()!=0)
								{
									userInfo.session.profile.details.first  = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("name") ;
									userInfo.session.profile.details.second = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("lx");
									userInfo.session.profile.details.third = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("ly");
									userInfo.session.profile.details.fourth = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("address");
									userInfo.session.profile.tag = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getString("eta");
								}
							}
							LIST.add(userInfo);
						
					}
					msg.arg1 = 1; // Success
					msg.obj = LIST;
				} else {
					logMessage("GetPAUsersFriendsLoginWithFacebookNowServer Return Code : " + String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				Log.e("Ultima_ConnectServer_Request", "ln1624");
				logMessage("GetPAUsersFriendsLoginWithFacebookNowException : "+ ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Same parsing and reply shape as the online-friends task, an ArrayList of UserInfo read from
	 * "fbfriendsstatus". It queries the full friend list instead and replies with what = 14.
	 */
	private Runnable getPaUsersFriendsTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 14;
			try {
				logMessage("GetPAUsersFriendsLoginWithFacebook" + "Start", false);
				serverClient
						.get(String
								.format(apiVersion20131201
										+ "/pausers/%s/fbfriends?&appid=%s&token=%s",
										requestQueue.get(0).getString("gid"),
										PapagoJNI.appauth, requestQueue.get(0)
												.getString("token")));
				if (serverClient.getResponseCode() == 200) {
					logMessage("GetPAUsersFriendsLoginWithFacebook" + "Server Return Code : 200",
							false);
					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					
					JSONArray DataArray = jo.getJSONArray("fbfriendsstatus");		
					ArrayList<UserInfo> LIST = new ArrayList<UserInfo>();
					for(int iFor=0;iFor<DataArray.length();iFor++)
					{
						UserInfo userInfo = new UserInfo();
							userInfo.gid = DataArray.getJSONObject(iFor).getString("gid");
							userInfo.name = DataArray.getJSONObject(iFor).getString("name");
							userInfo.profileIconId = DataArray.getJSONObject(iFor).getString("profile_icon_id");
							userInfo.thanksCount = DataArray.getJSONObject(iFor).getInt("thankscount");
							userInfo.getThanksCount = DataArray.getJSONObject(iFor).getInt("getthankscount");
							userInfo.speed = DataArray.getJSONObject(iFor).getInt("speed");
							userInfo.createTime = 
									PapagoJNI.sdf_timezone_utc.parse(DataArray.getJSONObject(iFor).getString("createtime"));
							userInfo.lastUpdateTime =
									PapagoJNI.sdf_timezone_utc.parse(DataArray.getJSONObject(iFor).getString("lastupdatetime"));
							userInfo.visible = DataArray.getJSONObject(iFor).getString("visible");
							userInfo.motd = DataArray.getJSONObject(iFor).getString("motd");
							userInfo.lx = DataArray.getJSONObject(iFor).getLong("lx");
							userInfo.ly = DataArray.getJSONObject(iFor).getLong("ly");
							userInfo.snapLx = DataArray.getJSONObject(iFor).getLong("snaplx");
							userInfo.snapLy = DataArray.getJSONObject(iFor).getLong("snaply");
							userInfo.mileage = DataArray.getJSONObject(iFor).getString("mileage");
							userInfo.fbId = DataArray.getJSONObject(iFor).getString("fbid");
							if(DataArray.getJSONObject(iFor).getString("naviStatus").length()!=0)
							{
								userInfo.session.tag = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getString("togetherCode");
								if(DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getString("shareDest").length()!=0)
								{
									userInfo.session.profile.details.first  = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("name") ;
									userInfo.session.profile.details.second = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("lx");
									userInfo.session.profile.details.third = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("ly");
									userInfo.session.profile.details.fourth = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("address");
									userInfo.session.profile.tag = DataArray.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getString("eta");
								}
							}
							LIST.add(userInfo);
						
					}
					msg.arg1 = 1; // Success
					msg.obj = LIST;
				} else {
					Log.e("Ultima_ConnectServer_Request", "ln1688");
					logMessage(
							"GetPAUsersFriendsLoginWithFacebookServer Return Code : "
									+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				Log.e("Ultima_ConnectServer_Request", "ln1692");
				logMessage("GetPAUsersFriendsLoginWithFacebookException : "
						+ ex.toString(), true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Joins the session of user withGID and replies with what = 16 and the togetherCode string
	 * from the answer in obj.
	 */
	private Runnable beTogetherTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 16;
			try {
				Log.e("Ultima_ConnectServer_Request", "ln1711");
				logMessage("BeTogetherwithSomeone" + "Start", false);
				// sendRequest is given a null body; which HTTP method it uses is decided inside
				// ServerHttpClient.
				serverClient
						.sendRequest(String.format(
										apiVersion20131201 + "/together/withGID/%s?token=%s&appid=%s",
										requestQueue.get(0).getString("withGID"),
										requestQueue.get(0).getString("token"),
										PapagoJNI.appauth),
										null);
				if (serverClient.getResponseCode() == 200) {
					// The flag is set before the body is parsed. A 200 answer without togetherCode
					// therefore still leaves Ulitma_isTogether true while the reply carries arg1 =
					// 5.
					PapagoJNI.Ulitma_isTogether = true;
					Log.e("Ultima_ConnectServer_Request", "ln1719");
					logMessage("BeTogetherwithSomeone" + "Server Return Code : 200",
							false);

					JSONObject jo = new JSONObject(serverClient.getResponseBody());
					msg.arg1 = 1; // Success
					msg.obj = jo.getString("togetherCode");
				} else {
					Log.e("Ultima_ConnectServer_Request", "ln1725");
					logMessage("BeTogetherwithSomeoneServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				Log.e("Ultima_ConnectServer_Request", "ln1729");
				logMessage("BeTogetherwithSomeoneException : " + ex.toString(),
						true);
				msg.arg1 = 5;
			} finally {
				replyToHead(msg);
				finishRequest();
			}
		}
	};

	/**
	 * Leaves the current together session with a DELETE and clears Ulitma_isTogether only on HTTP
	 * 200; no reply message is sent.
	 */
	private Runnable beAloneTask = new Runnable() {
		public void run() {
			try {
				Log.e("Ultima_ConnectServer_Request", "ln1746");
				logMessage("BeAlone" + "Start", false);
				serverClient
						.delete(String
								.format(apiVersion20131201
										+ "/together?token=%s&appid=%s",
										requestQueue.get(0).getString("token"),
										PapagoJNI.appauth));

				if (serverClient.getResponseCode() == 200) {
					PapagoJNI.Ulitma_isTogether = false;
					Log.e("Ultima_ConnectServer_Request", "ln1753");
					logMessage("BeAlone" + "Server Return Code : 200", false);
				} else {
					Log.e("Ultima_ConnectServer_Request", "ln56");
					logMessage("BeAloneServer Return Code : "
							+ String.valueOf(serverClient.getResponseCode()), true);
				}
			} catch (Exception ex) {
				Log.e("Ultima_ConnectServer_Request", "ln1759");
				logMessage("BeAloneException : " + ex.toString(), true);
			} finally {
				finishRequest();
			}
		}
	};

	/**
	 * Runs one location update for the head of locationQueue. It reschedules the update timer,
	 * appends the current position to the shared track, and starts or ends the navigation session
	 * to match the routing state. It then calls the API according to state 9 or 24, and on HTTP
	 * 200 replaces the shared lists. Nothing goes to a handler; results live in
	 * PapagoJNI.Ultima_PALocation and the together fields.
	 */
	private Runnable locationForceUpdateTask = new Runnable() {
		public void run() {
			try {
				// Removing pending callbacks before posting keeps a single update timer pending.
				// It is due 20 seconds (20 * 1000 ms) after this run starts, whatever the outcome.
				PapagoJNI.ultimaupdate_handler
				.removeCallbacks(PapagoJNI.ultimaupdate_Timer);
		PapagoJNI.ultimaupdate_handler.postDelayed(
				PapagoJNI.ultimaupdate_Timer, 20 * 1000);
		
				logMessage("locationForceUpdate" + "Start", false);
				// radius and count are read as integers from the queue entry and sent as strings.
				JSONObject request = new JSONObject();
				request.put("radius", String.valueOf(locationQueue.get(0).getInt("radius")));
				request.put("count", String.valueOf(locationQueue.get(0).getInt("count")));

				// All track values are sent as strings. The timestamp is in whole seconds:
				// getTime() returns milliseconds, so 12,345,678 ms becomes "12345".
				JSONObject track_ele = new JSONObject();
					// only the first track point of a batch carries a timestamp
					if (PapagoJNI.Ultima_track.length() == 0)
						track_ele.put("timestamp", String.valueOf((new Date()).getTime() / 1000));
					// When a sticky result exists, its nPntfixGis_X and nPntfixGis_Y become snaplx
					// and snaply; otherwise both are sent as "0".
					javaSNaviStickyResult NSR = PapagoJNI.Jni_NaviGetStickyResult();
					track_ele.put("lx", String.valueOf(PapagoJNI.longitude));
					track_ele.put("ly", String.valueOf(PapagoJNI.latitude));
					if (NSR != null) {
						track_ele.put("snaplx", String.valueOf(NSR.nPntfixGis_X));
						track_ele.put("snaply", String.valueOf(NSR.nPntfixGis_Y));
					} else {
						track_ele.put("snaplx", "0");
						track_ele.put("snaply", "0");

					}
					track_ele.put("ob", "false");
					track_ele.put("speed", String.valueOf(PapagoJNI.speedkm));
					track_ele.put("heading", String.valueOf(PapagoJNI.angle));
					logMessage("Add Now Track Put to ArrayList", false);
					// Appended to the shared PapagoJNI.Ultima_track array, which is sent whole as
					// the "track" field.
					PapagoJNI.Ultima_track.put(track_ele);
					JSONObject last_time_stmp = new JSONObject();
					// Guarantees the first point carries a timestamp even if the array already
					// held points without one. The put on the fetched object already changes that
					// element, and put(0, …) stores the same object back at index 0.
					last_time_stmp = PapagoJNI.Ultima_track.getJSONObject(0);
					if (last_time_stmp.opt("timestamp") == null) {
						last_time_stmp.put("timestamp", String.valueOf((new Date()).getTime() / 1000));
							PapagoJNI.Ultima_track.put(0, last_time_stmp);
					}
					request.put("track", PapagoJNI.Ultima_track);
					// A navigation session is started only when none exists, a route is active,
					// and the route has at least one result item, because the last item is used as
					// the destination.
					if (PapagoJNI.Ultima_navisession == null
							&& (PapagoJNI.isRoute() == true)
							&& (PapagoJNI.RouteResultItems.size() != 0)) {
						Record recode = new Record();
						Date dt = new Date();
						// Date's getters give years since 1900 and a 0-based month, hence +1900
						// and +1. The fields are joined without separators or zero padding, so
						// month 3, day 10, hour 9 appear as "3109", and the title length varies.
						recode.title = String.format("%s%s%s%s%s%s", dt.getYear() + 1900, 
								dt.getMonth() + 1, dt.getDate(),dt.getHours(), dt.getMinutes(), dt.getSeconds());

						// first holds the current longitude and latitude in count and limit;
						// second holds the last route point's coordinates and its name.
						recode.first.count = PapagoJNI.longitude;
						recode.first.limit = PapagoJNI.latitude;
						javaRouteResultData pntLast = PapagoJNI.RouteResultItems.get(PapagoJNI
																				.RouteResultItems.size() - 1);
						recode.second.count = pntLast.pntPnt_X;
						recode.second.limit = pntLast.pntPnt_Y;
						recode.second.label = pntLast.wszName;
						String strNote = "";
						javaSOption option = PapagoJNI.Jni_GetPPGOption();
						// Builds the note from transport mode and route preference. Mode 0 knows
						// preferences 0 to 4, and modes 3 to 6 know 0 and 1; any other pair leaves
						// the note empty. For example, nTransportation 4 with nRoutePrefer 1 gives
						// "scooter_shortestpath".
						switch (option.nTransportation) {
						case 0:
							switch (option.nRoutePrefer) {
							case 0:
								strNote = "car_optimal";
								break;
							case 1:
								strNote = "car_shortestpath";
								break;
							case 2:
								strNote = "car_highway_preferpath1";
								break;
							case 3:
								strNote = "car_highway_preferpath2";
								break;
							case 4:
								strNote = "car_highway_avoid";
								break;
							}
							break;
						case 3:
							if (option.nRoutePrefer == 0)
								strNote = "motorcycle_optimal";
							else if (option.nRoutePrefer == 1)
								strNote = "motorcycle_shortestpath";
							break;
						case 4:
							if (option.nRoutePrefer == 0)
								strNote = "scooter_optimal";
							else if (option.nRoutePrefer == 1)
								strNote = "scooter_shortestpath";
							break;
						case 5:
							if (option.nRoutePrefer == 0)
								strNote = "bike_optimal";
							else if (option.nRoutePrefer == 1)
								strNote = "bike_shortestpath";
							break;
						case 6:
							if (option.nRoutePrefer == 0)
								strNote = "pedestrian_optimal";
							else if (option.nRoutePrefer == 1)
								strNote = "pedestrian_shortestpath";
							break;
						}
						recode.note = strNote;
						// The bShareDest preference, false by default, decides whether the
						// destination's name and coordinates go into the session profile.
						// Otherwise details.first is set to the marker "NoShareDest".
						SharedPreferences prefs = PapagoJNI.mActivity
								.getSharedPreferences("com.ixretix.M11General_preferences",
										PapagoJNI.mActivity.MODE_PRIVATE);
						Boolean bShareDest = prefs.getBoolean("bShareDest",
								false);
						if (bShareDest && pntLast != null) {
							recode.profile.details.first = pntLast.wszName;
							recode.profile.details.second = String
									.valueOf(pntLast.pntPnt_X);
							recode.profile.details.third = String
									.valueOf(pntLast.pntPnt_Y);
						} else {
							recode.profile.details.first = "NoShareDest";
						}
						PapagoJNI.Ultima_OOM_API.startNaviSession(recode);
					}
					// Read again here because the block above runs only when a session is being
					// started, while the ETA update below applies on every run.
					SharedPreferences prefs = PapagoJNI.mActivity.getSharedPreferences("com.ixretix.M11General_preferences", PapagoJNI.mActivity.MODE_PRIVATE);
					Boolean bShareDest = prefs.getBoolean("bShareDest", false);
					
					if(bShareDest)
					{
						if (PapagoJNI.Ultima_navisession!=null)
						{
							// Requires sharing on, a session present, m_RouteTotalTime non-empty
							// and a route active; then the session's shareDest.eta is overwritten
							// with that total time. getJSONObject throws if the session has no
							// shareDest object, which sends this run to the catch, and the catch
							// ends the session.
							if (!NaviScene_Ultima.m_RouteTotalTime.equals(""))
								if(PapagoJNI.isRoute() == true)
									PapagoJNI.Ultima_navisession.getJSONObject("shareDest").put("eta", NaviScene_Ultima.m_RouteTotalTime);
						}
					}			
					// navisession is the session object while routing with a session, and an empty
					// string otherwise. When routing has stopped but a session is still open, the
					// session is ended first.
					if(PapagoJNI.isRoute() == true)
					{
						if(PapagoJNI.Ultima_navisession==null)
						{
							request.put("navisession", "");
						}
						else
						{
							request.put("navisession",PapagoJNI.Ultima_navisession);
						}
					} 
					else
					{
						if(PapagoJNI.Ultima_navisession!=null)
						{
							PapagoJNI.Ultima_OOM_API.endNaviSession();
						}
						request.put("navisession", "");
					}
					
					
				// State 9 POSTs the built request for the signed-in user, using
				// PapagoJNI.Ultima_gid and Ultima_token. State 24 GETs nearby users by query
				// string instead, so the request body, track included, is not sent for it.
				if (locationQueue.get(0).getInt("state") == 9) {
					locationClient.post(String.format(
							apiVersion20140310	+ "/pausers/%s/locations?token=%s&appid=%s",
									PapagoJNI.Ultima_gid,
									PapagoJNI.Ultima_token, PapagoJNI.appauth),
									request.toString());
				} else if (locationQueue.get(0).getInt("state") == 24) {
					locationClient.get(String.format(
							apiVersion20140310+ "/pausers/locations?appid=%s&radius=%d&count=%d&lx=%d&ly=%d",
							PapagoJNI.appauth,
							locationQueue.get(0).getInt("radius"),
							locationQueue.get(0).getInt("count"),
							PapagoJNI.longitude, PapagoJNI.latitude));
				}
				if (locationClient.getResponseCode() == 200) {
					logMessage("locationForceUpdate"  + "Server Return Code : 200", false);
					JSONObject jo = new JSONObject(locationClient.getResponseBody());
					logMessage("locationForceUpdate" +"Update paUserStart", false);
					
					// Both lists are cleared on every successful reply, but only state 9 refills
					// them, so after a state 24 reply paUsers and fbFriends are empty.
					PapagoJNI.Ultima_PALocation.paUsers.clear();
					PapagoJNI.Ultima_PALocation.fbFriends.clear();
					
					// Only for state 9: users from "pausers", lastnotification, and friends from
					// "fbfriendsstatus", each user parsed the same way as in getPaUserInfoTask.
					if (locationQueue.get(0).getInt("state") == 9) {
						JSONArray LIST_Jo = jo.getJSONArray("pausers");
						for(int iFor=0;iFor<LIST_Jo.length();iFor++)
						{
							UserInfo userInfo = new UserInfo();
								userInfo.gid = LIST_Jo.getJSONObject(iFor).getString("gid");
								userInfo.name = LIST_Jo.getJSONObject(iFor).getString("name");
								userInfo.profileIconId = LIST_Jo.getJSONObject(iFor).getString("profile_icon_id");
								userInfo.thanksCount = LIST_Jo.getJSONObject(iFor).getInt("thankscount");
								userInfo.getThanksCount = LIST_Jo.getJSONObject(iFor).getInt("getthankscount");
								userInfo.speed = LIST_Jo.getJSONObject(iFor).getInt("speed");
								userInfo.createTime = 
										PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("createtime"));
								userInfo.lastUpdateTime =
										PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("lastupdatetime"));
								userInfo.visible = LIST_Jo.getJSONObject(iFor).getString("visible");
								userInfo.motd = LIST_Jo.getJSONObject(iFor).getString("motd");
								userInfo.lx = LIST_Jo.getJSONObject(iFor).getLong("lx");
								userInfo.ly = LIST_Jo.getJSONObject(iFor).getLong("ly");
								userInfo.snapLx = LIST_Jo.getJSONObject(iFor).getLong("snaplx");
								userInfo.snapLy = LIST_Jo.getJSONObject(iFor).getLong("snaply");
								userInfo.mileage = LIST_Jo.getJSONObject(iFor).getString("mileage");
								userInfo.fbId = LIST_Jo.getJSONObject(iFor).getString("fbid");
								if(LIST_Jo.getJSONObject(iFor).getString("naviStatus").length()!=0)
								{
									userInfo.session.tag = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getString("togetherCode");
									if(LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getString("shareDest").length()!=0)
									{
										userInfo.session.profile.details.first  = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("name") ;
										userInfo.session.profile.details.second = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("lx");
										userInfo.session.profile.details.third = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("ly");
										userInfo.session.profile.details.fourth = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("address");
										userInfo.session.profile.tag = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getString("eta");
									}
								}
								PapagoJNI.Ultima_PALocation.paUsers.add(userInfo);
						
						}
					logMessage("locationForceUpdate" + "Update paUserEnd and getDataStart", false);
					// lastnotification is optional; when it is absent, the previous paEventId and
					// msgString stay as they were. It is read here and again after the events for
					// both states.
					JSONObject lastnoti = jo.optJSONObject("lastnotification");
					
					if (lastnoti != null) {
						PapagoJNI.Ultima_PALocation.lastNotification.paEventId = lastnoti.optString("paeventid");
						PapagoJNI.Ultima_PALocation.lastNotification.msgString = lastnoti.optString("msgstring");
					}
					
					if (jo.getString("togetherCount").equalsIgnoreCase("0")&& jo.getString("togetherCode").length() != 0) 
					{
						assert false;
					}
						LIST_Jo = jo.getJSONArray("fbfriendsstatus");
						
					for(int iFor=0;iFor<LIST_Jo.length();iFor++)
					{
						UserInfo userInfo = new UserInfo();
							userInfo.gid = LIST_Jo.getJSONObject(iFor).getString("gid");
							userInfo.name = LIST_Jo.getJSONObject(iFor).getString("name");
							userInfo.profileIconId = LIST_Jo.getJSONObject(iFor).getString("profile_icon_id");
							userInfo.thanksCount = LIST_Jo.getJSONObject(iFor).getInt("thankscount");
							userInfo.getThanksCount = LIST_Jo.getJSONObject(iFor).getInt("getthankscount");
							userInfo.speed = LIST_Jo.getJSONObject(iFor).getInt("speed");
							userInfo.createTime = 
									PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("createtime"));
							userInfo.lastUpdateTime =
									PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("lastupdatetime"));
							userInfo.visible = LIST_Jo.getJSONObject(iFor).getString("visible");
							userInfo.motd = LIST_Jo.getJSONObject(iFor).getString("motd");
							userInfo.lx = LIST_Jo.getJSONObject(iFor).getLong("lx");
							userInfo.ly = LIST_Jo.getJSONObject(iFor).getLong("ly");
							userInfo.snapLx = LIST_Jo.getJSONObject(iFor).getLong("snaplx");
							userInfo.snapLy = LIST_Jo.getJSONObject(iFor).getLong("snaply");
							userInfo.mileage = LIST_Jo.getJSONObject(iFor).getString("mileage");
							userInfo.fbId = LIST_Jo.getJSONObject(iFor).getString("fbid");
							if(LIST_Jo.getJSONObject(iFor).getString("naviStatus").length()!=0)
							{
								userInfo.session.tag = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getString("togetherCode");
								if(LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getString("shareDest").length()!=0)
								{
									userInfo.session.profile.details.first  = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("name") ;
									userInfo.session.profile.details.second = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("lx");
									userInfo.session.profile.details.third = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("ly");
									userInfo.session.profile.details.fourth = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("address");
									userInfo.session.profile.tag = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getString("eta");
								}
							}
						
						PapagoJNI.Ultima_PALocation.fbFriends.add(userInfo);
					}
					}
					
					logMessage("locationForceUpdate" + "Update getDataEnd and paEventsStart", false);
					// Events are rebuilt for both states and use "paeventid" and "createtime", the
					// same keys as copyPaEvents.
					PapagoJNI.Ultima_PALocation.paEvents.clear();
					JSONArray LIST_Jo = jo.getJSONArray("paevents");
					for(int iFor=0;iFor<LIST_Jo.length();iFor++)
					{
						EventInfo subjeevt = new EventInfo();
						subjeevt.paeventid = LIST_Jo.getJSONObject(iFor).getString("paeventid");
						subjeevt.type = LIST_Jo.getJSONObject(iFor).getString("type");
						subjeevt.lx = LIST_Jo.getJSONObject(iFor).getLong("lx");
						subjeevt.ly = LIST_Jo.getJSONObject(iFor).getLong("ly");
						subjeevt.snaplx = LIST_Jo.getJSONObject(iFor).getLong("snaplx");
						subjeevt.snaply = LIST_Jo.getJSONObject(iFor).getLong("snaply");
						subjeevt.photo_url = LIST_Jo.getJSONObject(iFor).getString("photo_url");
						subjeevt.city = LIST_Jo.getJSONObject(iFor).getString("city");
						subjeevt.town = LIST_Jo.getJSONObject(iFor).getString("town");
						subjeevt.address = LIST_Jo.getJSONObject(iFor).getString("address");
						subjeevt.pathid = LIST_Jo.getJSONObject(iFor).getString("pathid");
						subjeevt.direction = LIST_Jo.getJSONObject(iFor).getString("direction");
						subjeevt.heading = LIST_Jo.getJSONObject(iFor).getString("heading");
						subjeevt.getthankscount = LIST_Jo.getJSONObject(iFor).getString("getthankscount");
						subjeevt.message = LIST_Jo.getJSONObject(iFor).getString("message");
						subjeevt.reporterid = LIST_Jo.getJSONObject(iFor).getString("reporterid");
						subjeevt.reportername = LIST_Jo.getJSONObject(iFor).getString("reportername");
						subjeevt.createtime = PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("createtime"));						
						subjeevt.commentscount = LIST_Jo.getJSONObject(iFor).optString("commentscount");
						PapagoJNI.Ultima_PALocation.paEvents.add(subjeevt);
					}
					logMessage("locationForceUpdate" + "Update paEventsEnd", false);
					JSONObject lastnoti = jo.optJSONObject("lastnotification");
					
					if (lastnoti != null) {
						PapagoJNI.Ultima_PALocation.lastNotification.paEventId = lastnoti.optString("paeventid");
						PapagoJNI.Ultima_PALocation.lastNotification.msgString = lastnoti.optString("msgstring");
					}
					if (jo.getString("togetherCount").equalsIgnoreCase("0")&& jo.getString("togetherCode").length() != 0) 
					{
						assert false;
					}
					// Stored as strings, exactly as the server sent them. getString throws if
					// either key is missing, which ends the run in the catch after the lists were
					// already refreshed.
					PapagoJNI.ULTIMA_togetherCount = jo.getString("togetherCount");
					PapagoJNI.ULTIMA_togetherCode = jo.getString("togetherCode");
					
					logMessage("locationForceUpdateGet Data Result : " + jo.toString(), false);
				}
				else {
					// On a non-200 status the shared lists keep their previous contents; the log
					// line includes the response body.
					logMessage("locationForceUpdateServer Return Code : "
							+ String.valueOf(locationClient.getResponseCode())+"GG : "+locationClient.getResponseBody(),
							true);
				}
			} catch (Exception ex) {
				logMessage("locationForceUpdateException : " + ex.toString(),true);
				// Any exception ends an open navigation session, so a failed parse or network
				// error also closes it.
				if (PapagoJNI.Ultima_navisession!=null)
					PapagoJNI.Ultima_OOM_API.endNaviSession();
			} finally {
				// Runs on every outcome. The track and breadcrumbs start over as new empty arrays,
				// so the next run's first point gets a timestamp, and points from this run are not
				// resent even if the call failed. finishLocationUpdate then removes the head and
				// starts the next entry.
				PapagoJNI.Ultima_breadcrumbs = new JSONArray();
				PapagoJNI.Ultima_track = new JSONArray();
				finishLocationUpdate();
			}
		}
	};

	/**
	 * Fetches users and events around the head entry's pntx, pnty within radius, and replaces
	 * paUsers and paEvents on PapagoJNI.Ultima_PANMODE_PALocation. Results reach callers only
	 * through that shared object; no handler is called.
	 */
	private Runnable getPaLocationOnPanModeTask = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 5;
			try {
				logMessage("GetPALocationOnPanMode" + "Start", false);
				// radius, count, pntx and pnty fill %d slots through getInt, which also converts
				// numeric strings stored in the entry.
				nearbyClient
						.get(String
								.format(apiVersion20131201
										+ "/nearbydata?token=%s&appid=%s&radius=%d&count=%d&lx=%d&ly=%d",
										nearbyQueue.get(0).getString("token"),
										PapagoJNI.appauth,
										nearbyQueue.get(0).getInt("radius"),
										nearbyQueue.get(0).getInt("count"),
										nearbyQueue.get(0).getInt("pntx"),
										nearbyQueue.get(0).getInt("pnty")));
				if (nearbyClient.getResponseCode() == 200) {
					logMessage("GetPALocationOnPanMode" + "Server Return Code : 200", false);
					JSONObject jo = new JSONObject(nearbyClient.getResponseBody());
					
					// Both arrays are read before either list is cleared, so a missing key leaves
					// the old lists untouched. A bad element later on leaves that list partly
					// rebuilt.
					JSONArray LIST_Jo = jo.getJSONArray("pausers");		
					JSONArray LIST_JeVe_TT = jo.getJSONArray("paevents");
					logMessage("GetPALocationOnPanMode" + "Update paUserStart", false);
					PapagoJNI.Ultima_PANMODE_PALocation.paUsers.clear();
					for(int iFor=0;iFor<LIST_Jo.length();iFor++)
					{
						UserInfo userInfo = new UserInfo();
							userInfo.gid = LIST_Jo.getJSONObject(iFor).getString("gid");
							userInfo.name = LIST_Jo.getJSONObject(iFor).getString("name");
							userInfo.profileIconId = LIST_Jo.getJSONObject(iFor).getString("profile_icon_id");
							userInfo.thanksCount = LIST_Jo.getJSONObject(iFor).getInt("thankscount");
							userInfo.getThanksCount = LIST_Jo.getJSONObject(iFor).getInt("getthankscount");
							userInfo.speed = LIST_Jo.getJSONObject(iFor).getInt("speed");
							userInfo.createTime = 
									PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("createtime"));
							userInfo.lastUpdateTime =
									PapagoJNI.sdf_timezone_utc.parse(LIST_Jo.getJSONObject(iFor).getString("lastupdatetime"));
							userInfo.visible = LIST_Jo.getJSONObject(iFor).getString("visible");
							userInfo.motd = LIST_Jo.getJSONObject(iFor).getString("motd");
							userInfo.lx = LIST_Jo.getJSONObject(iFor).getLong("lx");
							userInfo.ly = LIST_Jo.getJSONObject(iFor).getLong("ly");
							userInfo.snapLx = LIST_Jo.getJSONObject(iFor).getLong("snaplx");
							userInfo.snapLy = LIST_Jo.getJSONObject(iFor).getLong("snaply");
							userInfo.mileage = LIST_Jo.getJSONObject(iFor).getString("mileage");
							userInfo.fbId = LIST_Jo.getJSONObject(iFor).getString("fbid");
							if(LIST_Jo.getJSONObject(iFor).getString("naviStatus").length()!=0)
							{
								userInfo.session.tag = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getString("togetherCode");
								if(LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getString("shareDest").length()!=0)
								{
									userInfo.session.profile.details.first  = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("name") ;
									userInfo.session.profile.details.second = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("lx");
									userInfo.session.profile.details.third = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("ly");
									userInfo.session.profile.details.fourth = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getJSONObject("destination").getString("address");
									userInfo.session.profile.tag = LIST_Jo.getJSONObject(iFor).getJSONObject("naviStatus").getJSONObject("shareDest").getString("eta");
								}
							}
							
							PapagoJNI.Ultima_PANMODE_PALocation.paUsers.add(userInfo);
					
					}
					logMessage("GetPALocationOnPanMode" + "Update paUserEnd and paEventsStart", false);
					PapagoJNI.Ultima_PANMODE_PALocation.paEvents.clear();
					for(int iFor=0;iFor<LIST_JeVe_TT.length();iFor++)
					{
						EventInfo subjeevt = new EventInfo();
						subjeevt.paeventid = LIST_JeVe_TT.getJSONObject(iFor).getString("paeventid");
						subjeevt.type = LIST_JeVe_TT.getJSONObject(iFor).getString("type");
						subjeevt.lx = LIST_JeVe_TT.getJSONObject(iFor).getLong("lx");
						subjeevt.ly = LIST_JeVe_TT.getJSONObject(iFor).getLong("ly");
						subjeevt.snaplx = LIST_JeVe_TT.getJSONObject(iFor).getLong("snaplx");
						subjeevt.snaply = LIST_JeVe_TT.getJSONObject(iFor).getLong("snaply");
						subjeevt.photo_url = LIST_JeVe_TT.getJSONObject(iFor).getString("photo_url");
						subjeevt.city = LIST_JeVe_TT.getJSONObject(iFor).getString("city");
						subjeevt.town = LIST_JeVe_TT.getJSONObject(iFor).getString("town");
						subjeevt.address = LIST_JeVe_TT.getJSONObject(iFor).getString("address");
						subjeevt.pathid = LIST_JeVe_TT.getJSONObject(iFor).getString("pathid");
						subjeevt.direction = LIST_JeVe_TT.getJSONObject(iFor).getString("direction");
						subjeevt.heading = LIST_JeVe_TT.getJSONObject(iFor).getString("heading");
						subjeevt.getthankscount = LIST_JeVe_TT.getJSONObject(iFor).getString("getthankscount");
						subjeevt.message = LIST_JeVe_TT.getJSONObject(iFor).getString("message");
						subjeevt.reporterid = LIST_JeVe_TT.getJSONObject(iFor).getString("reporterid");
						subjeevt.reportername = LIST_JeVe_TT.getJSONObject(iFor).getString("reportername");
						subjeevt.createtime = PapagoJNI.sdf_timezone_utc.parse(LIST_JeVe_TT.getJSONObject(iFor).getString("createtime"));						
						subjeevt.commentscount = LIST_JeVe_TT.getJSONObject(iFor).optString("commentscount");
						PapagoJNI.Ultima_PANMODE_PALocation.paEvents.add(subjeevt);
					}
					logMessage("GetPALocationOnPanMode" + "Update paEventsEnd", false);
					
					logMessage("GetPALocationOnPanModeGet Data Result : " + jo.toString(), false);
					logMessage("GetPALocationOnPanModeGet Info : " + jo.toString(),false);
					msg.arg1 = 1; // Success
				} else {
					logMessage("GetPALocationOnPanModeServer Return Code : "
							+ String.valueOf(nearbyClient.getResponseCode()), true);
					msg.arg1 = 2;
				}
			} catch (Exception ex) {
				logMessage("GetPALocationOnPanModeException : " + ex.toString(),true);
				msg.arg1 = 5;
			} finally {
				finishNearbyUpdate();
			}
		}
	};

	/**
	 * Reschedules the KPI timer 30 seconds ahead and builds a small JSON body with fixed Lon and
	 * Lat strings, the platform name and PapagoJNI.strIMEI. It then posts the body through postKpi
	 * and clears kpiBusy.
	 */
	private Runnable sendKpiTask = new Runnable() {
		public void run() {

			// Removing pending callbacks first keeps a single KPI timer pending.
			PapagoJNI.update_eago_kpi_handler
					.removeCallbacks(PapagoJNI.update_eago_kpi_Timer);
			PapagoJNI.update_eago_kpi_handler.postDelayed(
					PapagoJNI.update_eago_kpi_Timer, 30 * 1000);

			JSONObject request = new JSONObject();
			try {
				request.put("Lon", "121.052432");
				request.put("Lat", "25.054312");

				request.put("Device", "Android");
				request.put("DeviceID", PapagoJNI.strIMEI);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Posting and clearing kpiBusy sit in finally, so a failed put still posts the
				// fields added so far, and the busy flag is released once the post returns.
				postKpi(request.toString());
				resetKpiBusy();
			}
		}
	};

	// Part 3. Process data
	private void copyPaEvents(JSONArray sourcejindex,ArrayList<EventInfo> desString) {	
		// Replaces the contents of desString with one EventInfo per element of sourcejindex, in
		// order. The recent-events task uses it to fill the shared category lists in place, so
		// anyone holding those lists sees the new contents.
		try {
			// Clearing first makes the list mirror only this reply; an empty array leaves the list
			// empty.
			desString.clear();
			for(int i = 0; i < sourcejindex.length(); ++i){
				EventInfo subjeevt = new EventInfo();
				subjeevt.paeventid = sourcejindex.getJSONObject(i).getString("paeventid");
				subjeevt.type = sourcejindex.getJSONObject(i).getString("type");
				subjeevt.lx = sourcejindex.getJSONObject(i).getLong("lx");
				subjeevt.ly = sourcejindex.getJSONObject(i).getLong("ly");
				subjeevt.snaplx = sourcejindex.getJSONObject(i).getLong("snaplx");
				subjeevt.snaply = sourcejindex.getJSONObject(i).getLong("snaply");
				subjeevt.photo_url = sourcejindex.getJSONObject(i).getString("photo_url");
				subjeevt.city = sourcejindex.getJSONObject(i).getString("city");
				subjeevt.town = sourcejindex.getJSONObject(i).getString("town");
				subjeevt.address = sourcejindex.getJSONObject(i).getString("address");
				subjeevt.pathid = sourcejindex.getJSONObject(i).getString("pathid");
				subjeevt.direction = sourcejindex.getJSONObject(i).getString("direction");
				subjeevt.heading = sourcejindex.getJSONObject(i).getString("heading");
				subjeevt.getthankscount = sourcejindex.getJSONObject(i).getString("getthankscount");
				subjeevt.message = sourcejindex.getJSONObject(i).getString("message");
				subjeevt.reporterid = sourcejindex.getJSONObject(i).getString("reporterid");
				subjeevt.reportername = sourcejindex.getJSONObject(i).getString("reportername");
				subjeevt.createtime = PapagoJNI.sdf_timezone_utc.parse(sourcejindex.getJSONObject(i).getString("createtime"));						
				subjeevt.commentscount = sourcejindex.getJSONObject(i).optString("commentscount");						
				desString.add(subjeevt);
			}
		} catch (Exception e) {
			// An error stops the copy but is only logged. The list keeps the events added before
			// the failing element, and the recent-events task still reports arg1 = 1.
			logMessage("DoPAEventsArrayCopy Exception : " + e.toString(), true);
		}
	}
}
