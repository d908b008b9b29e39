/*
 * Part of the navigation engine's stand-in: navigation. It keeps the destination and start point
 * the Java side sets, plans the route when navigation starts (telling the Java side its progress
 * through SetRoutingBar / SetRoutingProcess, or the failure through OpneNaviSceneRouteFialMsg),
 * and then guides along it once a second: the car follows the GPS fix, or drives the route in a
 * simulation; the engine reports where the car is, the turns ahead, and queues the voice prompts
 * (InsertTTStoList) unless the options mute it. Without a fix or start point the car stands at
 * navigation.json's origin. Also the map's car mode (3D, 2D) and the options the navigation
 * screens switch.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.os.Handler;
import android.os.Looper;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviRouteInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.ppgclass.javaSRipeGPSInfo;

public class Navigation {
	/** Car modes of the navigation map as Jni_GetNaviMapCarMode reports them. */
	static final int CAR_3D = 1, CAR_2D = 2;
	/** Routing status for SetRoutingBar: planning, done. */
	private static final int ROUTING = 1, ROUTED = 0;
	/** The guidance step: one a second. */
	private static final long TICK = 1000;
	/** Distances before a turn at which the voice guidance speaks, in metres. */
	private static final double EARLY_PROMPT = 500, NEAR_PROMPT = 100;

	static RoutePlanner.Route route;
	/** Distance of the car along the route, metres. */
	static double along;
	static boolean navigating, simulating;
	static int carMode;
	private static javaSMyPOIInfo destination, start;
	/** Where the car stopped when its route ended, for a car without a fix. */
	private static javaSPoint parked;
	private static boolean planned;
	private static int[] plannedWith;
	private static int simulationSpeed;
	private static int promptStep, promptStage;
	private static Handler handler;

	private static final Runnable tick = new Runnable() {
		public void run() {
			guide();
			if (route != null)
				handler.postDelayed(this, TICK);
		}
	};

	static void reset() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		handler = new Handler(Looper.getMainLooper());
		route = null;
		along = 0;
		navigating = false;
		simulating = false;
		carMode = CAR_3D;
		destination = null;
		start = null;
		parked = null;
		planned = false;
		plannedWith = null;
		simulationSpeed = MapData.file("navigation").optInt("simulationSpeed", 80);
	}

	static int originX() {
		return MapData.file("navigation").optJSONObject("origin") == null ? 0
				: MapData.file("navigation").optJSONObject("origin").optInt("x");
	}

	static int originY() {
		return MapData.file("navigation").optJSONObject("origin") == null ? 0
				: MapData.file("navigation").optJSONObject("origin").optInt("y");
	}

	private static boolean hasFix() {
		return PapagoJNI.loc_status == 2 && (PapagoJNI.longitude != 0 || PapagoJNI.latitude != 0);
	}

	/** Where the car is: on the simulated route, at the GPS fix, or where the route starts. */
	static javaSPoint carPoint() {
		if (route != null && (simulating || !hasFix())) {
			int[] p = route.pointAt(along);
			return new javaSPoint(p[0], p[1]);
		}
		if (hasFix())
			return new javaSPoint(PapagoJNI.longitude, PapagoJNI.latitude);
		if (start != null)
			return new javaSPoint(start.pntGIS_X, start.pntGIS_Y);
		if (parked != null)
			return parked;
		return new javaSPoint(originX(), originY());
	}

	/** The car's heading, degrees from north. */
	static int heading() {
		if (route != null && (simulating || !hasFix()))
			return route.headingAt(along);
		return hasFix() ? PapagoJNI.angle : 0;
	}

	private static int speedNow() {
		if (simulating)
			return simulationSpeed;
		return hasFix() ? PapagoJNI.speedkm : 0;
	}

	private static javaSOption option() {
		javaSOption option = PapagoJNI.Jni_GetPPGOption();
		return option == null ? new javaSOption() : option;
	}

	/** Queues a voice prompt for the speech player, unless the guidance is muted. */
	private static void say(String text) {
		if (option().nPlaySound != 0)
			PapagoJNI.InsertTTStoList(text);
	}

	private static String spoken(double metres) {
		if (metres < 1000)
			return Math.round(metres / 10) * 10 + "公尺";
		return String.format(Locale.US, "%.1f公里", metres / 1000);
	}

	// ---- destination and start ----

	private static void setDestination(javaSMyPOIInfo place) {
		destination = UserPlaces.copy(place);
		planned = false;
	}

	/**
	 * The destination of the next route. The parts that set a destination of the user's places
	 * (home, office) call this.
	 */
	public static void Jni_MyPOINavigation(javaSMyPOIInfo poi) {
		setDestination(poi);
	}

	/** From the navigation map: the destination is set and the route planned at once. */
	public static void Jni_NaviMapToNavi(javaSGisObjects obj) {
		setDestination(obj.GisObjToMypoi());
		Jni_StartNavigation();
	}

	public static void Jni_SetPushPinNavi(javaSGisObjects obj) {
		setDestination(obj.GisObjToMypoi());
	}

	/** The map browser's push pin (or its place) is the destination. */
	public static void Jni_MapBrowserNavi() {
		setDestination(MapScreen.Jni_MapBrowserGetPushPin());
	}

	/** The next route starts there instead of at the car. */
	public static void Jni_SetMyPoiStartPoint(javaSMyPOIInfo obj) {
		start = UserPlaces.copy(obj);
		planned = false;
	}

	public static boolean iPoiP2pNewDestNative(String strName, String strAddress, String strNote, int x, int y) {
		javaSMyPOIInfo place = new javaSMyPOIInfo();
		place.wszName = strName == null ? "" : strName;
		place.wszAddr = strAddress == null ? "" : strAddress;
		place.wszNote = strNote == null ? "" : strNote;
		place.pntGIS_X = x;
		place.pntGIS_Y = y;
		setDestination(place);
		return true;
	}

	public static String iPoiP2pGetDestNameNative() {
		return destination == null ? "" : destination.wszName;
	}

	public static int iPoiP2pGetDestXNative() {
		return destination == null ? 0 : destination.pntGIS_X;
	}

	public static int iPoiP2pGetDestYNative() {
		return destination == null ? 0 : destination.pntGIS_Y;
	}

	public static javaSGisObjects Jni_GetDestinationPoint() {
		return destination == null ? null : destination.MypoiToGisObj(destination);
	}

	// ---- routing ----

	private static int[] routeOptions() {
		javaSOption o = option();
		return new int[] { o.nTransportation, o.nRoutePrefer, o.nAutoAvoidTroll };
	}

	/**
	 * The navigation scene: the map follows the car. A destination not yet planned, or planned
	 * with other route options, is planned now.
	 */
	public static void Jni_StartNavigation() {
		navigating = true;
		MapScreen.panMode = 0;
		if (destination != null && (!planned || !java.util.Arrays.equals(plannedWith, routeOptions())))
			plan();
		else if (route != null)
			keepGuiding();
	}

	/** Plans in steps as the real engine does, telling the Java side the progress. */
	private static void plan() {
		planned = true;
		plannedWith = routeOptions();
		simulating = false;
		PapagoJNI.SetRoutingBar(ROUTING);
		PapagoJNI.SetRoutingProcess(0, 100);
		for (int step = 1; step <= 4; step++) {
			final int progress = step * 25;
			handler.postDelayed(new Runnable() {
				public void run() {
					PapagoJNI.SetRoutingProcess(progress, 100);
					if (progress == 100)
						finishPlanning();
				}
			}, step * 150L);
		}
	}

	private static void finishPlanning() {
		javaSPoint from = start != null ? new javaSPoint(start.pntGIS_X, start.pntGIS_Y) : carPoint();
		RoutePlanner.Route planned = destination == null ? null
				: RoutePlanner.plan(from.Pntx, from.Pnty, destination.pntGIS_X, destination.pntGIS_Y,
						destination.wszName, option());
		route = planned;
		along = 0;
		promptStep = 1;
		promptStage = 0;
		if (planned == null) {
			PapagoJNI.OpneNaviSceneRouteFialMsg("無法規劃到達目的地的路線，目的地附近沒有可通行的道路。");
		} else {
			say("路線規劃完成，全程" + spoken(planned.metres) + "，開始導航");
			keepGuiding();
		}
		PapagoJNI.SetRoutingBar(ROUTED);
	}

	private static void keepGuiding() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, TICK);
	}

	/** The route and its destination end; any simulation stops. */
	public static void Jni_RoutingNaviEnd() {
		handler.removeCallbacks(tick);
		if (route != null)
			parked = carPoint();
		route = null;
		destination = null;
		start = null;
		planned = false;
		simulating = false;
	}

	public static void Jni_StopNavigation() {
		Jni_RoutingNaviEnd();
	}

	public static boolean isRoute() {
		return route != null;
	}

	// ---- simulation ----

	/** The car drives the route from its start at the simulation speed. */
	public static void Jni_StartSimulation() {
		if (route == null)
			return;
		simulating = true;
		navigating = true;
		along = 0;
		promptStep = 1;
		promptStage = 0;
		keepGuiding();
	}

	public static void Jni_StopSimulation() {
		simulating = false;
	}

	public static boolean Jni_IsSimulation() {
		return simulating;
	}

	public static void Jni_SetSimulationSpeed(int iSpeed) {
		simulationSpeed = iSpeed;
	}

	public static int Jni_GetSimulationSpeed() {
		return simulationSpeed;
	}

	// ---- guidance ----

	/** One guidance step: the car moves on, and the prompts due are queued. */
	private static void guide() {
		if (route == null)
			return;
		if (simulating)
			along = Math.min(route.metres, along + simulationSpeed / 3.6 * TICK / 1000);
		else if (hasFix())
			along = route.project(PapagoJNI.longitude, PapagoJNI.latitude)[0];
		while (promptStep < route.steps.size() && along >= route.steps.get(promptStep).at) {
			promptStep++;
			promptStage = 0;
		}
		RoutePlanner.Step next = route.steps.get(Math.min(promptStep, route.steps.size() - 1));
		double ahead = next.at - along;
		boolean arrival = next.icon == RoutePlanner.ICON_ARRIVE;
		if (arrival && ahead <= 30) {
			say("已抵達目的地，結束導航");
			Jni_RoutingNaviEnd();
			return;
		}
		String what = arrival ? "抵達目的地" : RoutePlanner.turnWords(next.icon) + "進入" + next.name;
		if (ahead <= NEAR_PROMPT && promptStage < 2) {
			promptStage = 2;
			say(what);
		} else if (ahead <= EARLY_PROMPT && promptStage < 1) {
			promptStage = 1;
			say("前方" + spoken(ahead) + "，" + what);
		}
	}

	/** The road the car is on, or null when it is off the roads. */
	public static javaSNaviStickyResult Jni_NaviGetStickyResult() {
		javaSPoint car = carPoint();
		MapRoads.Snap snap = MapRoads.nearest(car.Pntx, car.Pnty);
		if (snap == null || snap.metres > MapScreen.ON_ROAD)
			return null;
		if (route != null) {
			MapRoads.Edge onRoute = route.stretch.get(route.stretchAt(along));
			if (onRoute != null)
				snap = MapRoads.snap(onRoute, car.Pntx, car.Pnty);
		}
		javaSNaviStickyResult sticky = new javaSNaviStickyResult();
		sticky.nPntfixGis_X = snap.x;
		sticky.nPntfixGis_Y = snap.y;
		sticky.strRoadinfo = snap.edge.road.name;
		sticky.strCity = snap.edge.road.city;
		sticky.strTown = snap.edge.road.town;
		sticky.gisObj.wcsName = snap.edge.road.name;
		sticky.gisObj.wcsCity = snap.edge.road.city;
		sticky.gisObj.wcsTown = snap.edge.road.town;
		sticky.gisObj.pntPnt_X = snap.x;
		sticky.gisObj.pntPnt_Y = snap.y;
		sticky.gisObj.nRoadMaxSpeed = snap.edge.road.speed;
		sticky.nPathID = snap.edge.id;
		sticky.nNodeAhead = snap.edge.b.id;
		return sticky;
	}

	public static boolean Jni_GetIsStickyOnRoad() {
		return Jni_NaviGetStickyResult() != null;
	}

	public static int Jni_GetRoadDefaultSpeedLimit() {
		javaSNaviStickyResult sticky = Jni_NaviGetStickyResult();
		return sticky == null ? 0 : sticky.gisObj.nRoadMaxSpeed;
	}

	/** What is left of the route and the turns ahead; all empty without a route. */
	public static javaSNaviRouteInfo Jni_GetNaviMapRouteInfo() {
		javaSNaviRouteInfo info = new javaSNaviRouteInfo();
		if (route == null)
			return info;
		double left = Math.max(0, route.metres - along);
		long seconds = Math.round(route.seconds * (route.metres <= 0 ? 0 : left / route.metres));
		info.strTotalDist = MapRoads.distanceText(left);
		info.strTotalHM = String.format(Locale.US, "%d:%02d", seconds / 3600, seconds / 60 % 60);
		info.strArrivalHM = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + seconds * 1000));
		int next = 1;
		while (next < route.steps.size() - 1 && route.steps.get(next).at <= along)
			next++;
		if (next < route.steps.size()) {
			RoutePlanner.Step step = route.steps.get(next);
			info.strTurnRoadName = step.icon == RoutePlanner.ICON_ARRIVE ? route.destinationName : step.name;
			info.strTurnDist = MapRoads.distanceText(Math.max(0, step.at - along));
			info.nIconIdx = step.icon;
			for (int i = 0; i < info.NextTurnObj.length && next + 1 + i < route.steps.size(); i++) {
				RoutePlanner.Step after = route.steps.get(next + 1 + i);
				info.NextTurnObj[i].strNextRoadName = after.icon == RoutePlanner.ICON_ARRIVE ? route.destinationName : after.name;
				info.NextTurnObj[i].strNextDistance = MapRoads.distanceText(Math.max(0, after.at - along));
				info.NextTurnObj[i].nNextIcon = after.icon;
			}
		}
		return info;
	}

	public static int Jni_GetRampMode() {
		return 0;
	}

	public static int Jni_ComputeETAbyMinutes() {
		if (route == null)
			return 0;
		return (int) Math.round(route.seconds * Math.max(0, route.metres - along) / Math.max(1, route.metres) / 60);
	}

	/** The car's position, speed and heading as the guidance screen shows them. */
	public static javaSRipeGPSInfo Jni_GetNaviGPSInfo() {
		javaSPoint car = carPoint();
		javaSRipeGPSInfo info = new javaSRipeGPSInfo();
		info.nPntGis_X = car.Pntx;
		info.nPntGis_Y = car.Pnty;
		info.nSpeed = speedNow();
		info.nAngleToNorth = heading();
		info.nAccMeter = simulating ? 0 : PapagoJNI.accuracy;
		info.byValidity = (byte) (simulating || hasFix() ? 3 : 0);
		return info;
	}

	public static int Jni_NaviGetSpeed() {
		return speedNow();
	}

	// ---- the navigation map's modes and switches ----

	public static int Jni_GetNaviMapCarMode() {
		return carMode;
	}

	public static void Jni_NaviMapCar2D() {
		carMode = CAR_2D;
	}

	public static void Jni_NaviMapCar3D() {
		carMode = CAR_3D;
	}

	public static int Jni_SwitchNaviMapCarMode(int nMode) {
		int was = carMode;
		if (nMode == CAR_2D || nMode == CAR_3D)
			carMode = nMode;
		return was;
	}

	/** Voice guidance on or off (the option's nPlaySound). */
	public static void Jni_NaviMapOptMute() {
		javaSOption option = option();
		option.nPlaySound = option.nPlaySound == 0 ? 1 : 0;
		PapagoJNI.Jni_SetPPGOption(option);
	}

	/** North up or heading up for the 2D map (the option's nMap2North). */
	public static void Jni_NaviMap2DNorthMap() {
		javaSOption option = option();
		option.nMap2North = option.nMap2North == 1 ? 0 : 1;
		PapagoJNI.Jni_SetPPGOption(option);
	}

	/** The options as a new engine has them; the map version stays. */
	public static void Jni_ResetPPGOption() {
		javaSOption reset = new javaSOption();
		reset.strMapVersion = option().strMapVersion;
		reset.nPlaySound = 1;
		PapagoJNI.Jni_SetPPGOption(reset);
	}
}
