/*
 * Part of the navigation engine's stand-in: route planning on the road network (MapRoads). A
 * route runs from the start to the destination over the roads the options allow (vehicle, route
 * preference, avoiding tolls), fastest or shortest, and is listed as steps: one per road, each
 * entered by a turn, then the arrival. The freeway's stretches carry the electronic toll (ETC).
 * Also where a point lies ahead of the car: along the route, or within an angle of its heading.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaETCFreePath;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;

public class RoutePlanner {
	/** Turn icons (drawables "ntilNN") of the route's steps. */
	static final int ICON_START = 1, ICON_STRAIGHT = 2, ICON_LEFT = 3, ICON_RIGHT = 4, ICON_KEEP_LEFT = 5,
			ICON_KEEP_RIGHT = 6, ICON_FREEWAY_ON = 7, ICON_FREEWAY_OFF = 8, ICON_ARRIVE = 9;
	/** How far from the nearest allowed road the start or destination may lie, in metres. */
	static final double MAX_OFF_ROAD = 2000;
	/** Speed on the stretches between a road and the start or destination, km/h. */
	private static final int OFF_ROAD_SPEED = 20;

	/** One row of the route list: a road and the turn into it, or the arrival. */
	static class Step {
		String name = "", city = "", town = "";
		int icon, x, y;
		/** Metres from the start to where the step begins, and its length. */
		double at, length;
	}

	/** A planned route: its line of points with the road of each stretch, and its steps. */
	static class Route {
		final List<int[]> points = new ArrayList<int[]>();
		/** The road edge of the stretch from point i to point i + 1; null off the roads. */
		final List<MapRoads.Edge> stretch = new ArrayList<MapRoads.Edge>();
		double[] at;
		final List<Step> steps = new ArrayList<Step>();
		double metres, seconds, toll;
		String destinationName = "";

		/** Point index of the stretch at that distance from the start. */
		int stretchAt(double d) {
			for (int i = 0; i < stretch.size(); i++)
				if (d < at[i + 1] || i == stretch.size() - 1)
					return i;
			return 0;
		}

		/** The position at that distance from the start. */
		int[] pointAt(double d) {
			int i = stretchAt(d);
			double len = at[i + 1] - at[i];
			double t = len <= 0 ? 0 : Math.max(0, Math.min(1, (d - at[i]) / len));
			int[] a = points.get(i), b = points.get(i + 1);
			return new int[] { (int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t) };
		}

		/** Distance from the start of the route's nearest point to a position, and how far off. */
		double[] project(int x, int y) {
			double best = 0, off = Double.MAX_VALUE;
			for (int i = 0; i < stretch.size(); i++) {
				int[] a = points.get(i), b = points.get(i + 1);
				MapRoads.Edge e = new MapRoads.Edge();
				e.a = new MapRoads.Node();
				e.a.x = a[0];
				e.a.y = a[1];
				e.b = new MapRoads.Node();
				e.b.x = b[0];
				e.b.y = b[1];
				MapRoads.Snap s = MapRoads.snap(e, x, y);
				if (s.metres < off) {
					off = s.metres;
					best = at[i] + (at[i + 1] - at[i]) * s.fraction;
				}
			}
			return new double[] { best, off };
		}

		/** Heading in degrees at that distance from the start. */
		int headingAt(double d) {
			int i = stretchAt(d);
			int[] a = points.get(i), b = points.get(i + 1);
			return (int) Math.round(MapRoads.bearing(a[0], a[1], b[0], b[1])) % 360;
		}
	}

	/** Whether the options let the vehicle use that road. */
	private static boolean allowed(MapRoads.Road road, javaSOption option) {
		boolean freeway = road.toll > 0;
		int vehicle = option.nTransportation;
		if (freeway && (vehicle == 4 || vehicle == 5 || vehicle == 6))
			return false;
		if (freeway && option.nAutoAvoidTroll == 1)
			return false;
		return !(freeway && option.nRoutePrefer == 4 && (vehicle == 0 || vehicle == 3));
	}

	/** km/h the vehicle goes on that road. */
	static int speed(MapRoads.Road road, javaSOption option) {
		switch (option.nTransportation) {
		case 4:
			return Math.min(road.speed, 50);
		case 5:
			return Math.min(road.speed, 15);
		case 6:
			return Math.min(road.speed, 5);
		default:
			return road.speed;
		}
	}

	/** What a stretch costs the planner: seconds, or metres for the shortest route. */
	private static double cost(MapRoads.Edge e, javaSOption option) {
		if (option.nRoutePrefer == 1)
			return e.metres;
		double seconds = e.metres / (speed(e.road, option) / 3.6);
		if (option.nRoutePrefer == 2 && e.road.toll > 0 && (option.nTransportation == 0 || option.nTransportation == 3))
			seconds *= 0.6;
		if (option.nRoutePrefer == 3 && e.road.toll == 0 && e.road.speed >= 60)
			seconds *= 0.7;
		return seconds;
	}

	/** The nearest point of a road the options allow, or null when none lies near enough. */
	private static MapRoads.Snap attach(int x, int y, javaSOption option) {
		MapRoads.Snap best = null;
		for (MapRoads.Edge e : MapRoads.edges) {
			if (!allowed(e.road, option))
				continue;
			MapRoads.Snap s = MapRoads.snap(e, x, y);
			if (best == null || s.metres < best.metres)
				best = s;
		}
		return best == null || best.metres > MAX_OFF_ROAD ? null : best;
	}

	/** The route between two positions, or null when either lies off the roads the options allow. */
	static Route plan(int sx, int sy, int dx, int dy, String destinationName, javaSOption option) {
		MapRoads.Snap from = attach(sx, sy, option), to = attach(dx, dy, option);
		if (from == null || to == null)
			return null;
		List<MapRoads.Edge> path = new ArrayList<MapRoads.Edge>();
		List<MapRoads.Node> via = new ArrayList<MapRoads.Node>();
		if (from.edge != to.edge) {
			int n = MapRoads.nodes.size();
			double[] best = new double[n];
			MapRoads.Edge[] came = new MapRoads.Edge[n];
			Arrays.fill(best, Double.MAX_VALUE);
			PriorityQueue<double[]> queue = new PriorityQueue<double[]>((p, q) -> Double.compare(p[0], q[0]));
			double fromCost = cost(from.edge, option);
			best[from.edge.a.id] = fromCost * from.fraction;
			best[from.edge.b.id] = fromCost * (1 - from.fraction);
			queue.add(new double[] { best[from.edge.a.id], from.edge.a.id });
			queue.add(new double[] { best[from.edge.b.id], from.edge.b.id });
			while (!queue.isEmpty()) {
				double[] head = queue.poll();
				MapRoads.Node node = MapRoads.nodes.get((int) head[1]);
				if (head[0] > best[node.id])
					continue;
				for (MapRoads.Edge e : node.edges) {
					if (!allowed(e.road, option))
						continue;
					MapRoads.Node next = e.other(node);
					double c = head[0] + cost(e, option);
					if (c < best[next.id]) {
						best[next.id] = c;
						came[next.id] = e;
						queue.add(new double[] { c, next.id });
					}
				}
			}
			double toCost = cost(to.edge, option);
			double viaA = best[to.edge.a.id] + toCost * to.fraction;
			double viaB = best[to.edge.b.id] + toCost * (1 - to.fraction);
			MapRoads.Node last = viaA <= viaB ? to.edge.a : to.edge.b;
			if (best[last.id] == Double.MAX_VALUE)
				return null;
			for (MapRoads.Node node = last; node != null;) {
				via.add(0, node);
				MapRoads.Edge e = came[node.id];
				if (e == null)
					break;
				path.add(0, e);
				node = e.other(node);
			}
		}
		Route route = new Route();
		route.destinationName = destinationName == null ? "" : destinationName;
		route.points.add(new int[] { sx, sy });
		route.points.add(new int[] { from.x, from.y });
		route.stretch.add(null);
		MapRoads.Edge edgeIn = from.edge;
		for (int i = 0; i < via.size(); i++) {
			MapRoads.Node node = via.get(i);
			route.points.add(new int[] { node.x, node.y });
			route.stretch.add(edgeIn);
			if (i < path.size())
				edgeIn = path.get(i);
		}
		route.points.add(new int[] { to.x, to.y });
		route.stretch.add(to.edge);
		route.points.add(new int[] { dx, dy });
		route.stretch.add(null);
		measure(route, option);
		return route;
	}

	/** Distances, time, toll and the steps of a route whose points are set. */
	private static void measure(Route route, javaSOption option) {
		int n = route.points.size();
		route.at = new double[n];
		for (int i = 1; i < n; i++) {
			int[] a = route.points.get(i - 1), b = route.points.get(i);
			double m = MapRoads.metres(a[0], a[1], b[0], b[1]);
			route.at[i] = route.at[i - 1] + m;
			MapRoads.Edge e = route.stretch.get(i - 1);
			route.seconds += m / ((e == null ? OFF_ROAD_SPEED : speed(e.road, option)) / 3.6);
			if (e != null && e.road.toll > 0)
				route.toll += m / 1000 * e.road.toll;
		}
		route.metres = route.at[n - 1];
		Step step = null;
		MapRoads.Road road = null;
		for (int i = 0; i < n - 1; i++) {
			MapRoads.Edge e = route.stretch.get(i);
			if (e == null || route.at[i + 1] - route.at[i] < 1)
				continue;
			if (road != null && e.road.name.equals(road.name))
				continue;
			Step next = new Step();
			next.name = e.road.name;
			next.city = e.road.city;
			next.town = e.road.town;
			int[] p = route.points.get(i);
			next.x = p[0];
			next.y = p[1];
			next.at = step == null ? 0 : route.at[i];
			next.icon = step == null ? ICON_START : turn(route, i, road, e.road);
			if (step != null)
				step.length = next.at - step.at;
			route.steps.add(next);
			step = next;
			road = e.road;
		}
		Step arrive = new Step();
		int[] end = route.points.get(n - 1);
		arrive.x = end[0];
		arrive.y = end[1];
		arrive.at = route.metres;
		arrive.icon = ICON_ARRIVE;
		if (step != null)
			step.length = arrive.at - step.at;
		route.steps.add(arrive);
	}

	/** The turn from one road into the next at point i of the route. */
	private static int turn(Route route, int i, MapRoads.Road from, MapRoads.Road to) {
		if (to.toll > 0 && (from == null || from.toll == 0))
			return ICON_FREEWAY_ON;
		if (from != null && from.toll > 0 && to.toll == 0)
			return ICON_FREEWAY_OFF;
		int[] before = route.points.get(Math.max(0, i - 1)), at = route.points.get(i), after = route.points.get(i + 1);
		double delta = MapRoads.bearing(at[0], at[1], after[0], after[1]) - MapRoads.bearing(before[0], before[1], at[0], at[1]);
		while (delta > 180)
			delta -= 360;
		while (delta <= -180)
			delta += 360;
		if (delta > 60)
			return ICON_RIGHT;
		if (delta < -60)
			return ICON_LEFT;
		if (delta > 20)
			return ICON_KEEP_RIGHT;
		if (delta < -20)
			return ICON_KEEP_LEFT;
		return ICON_STRAIGHT;
	}

	/** The words the voice guidance says for a turn icon. */
	static String turnWords(int icon) {
		switch (icon) {
		case ICON_LEFT:
			return "左轉";
		case ICON_RIGHT:
			return "右轉";
		case ICON_KEEP_LEFT:
			return "靠左";
		case ICON_KEEP_RIGHT:
			return "靠右";
		case ICON_FREEWAY_ON:
			return "上匝道";
		case ICON_FREEWAY_OFF:
			return "下匝道";
		default:
			return "直行";
		}
	}

	/**
	 * Hands the steps of the current route to the route list, the arrival last and nameless; a
	 * step's aggregated distance is where it ends, in metres ahead of the car.
	 */
	public static void Jni_GetRouteResultData() {
		Route route = Navigation.route;
		if (route == null)
			return;
		for (Step step : route.steps) {
			javaRouteResultData row = new javaRouteResultData();
			row.nIconIndex = step.icon;
			row.wszName = step.name;
			row.wszCity = step.city;
			row.wszTown = step.town;
			row.wszCityTown = step.city + step.town;
			row.wszDist = step.icon == ICON_ARRIVE ? "" : MapRoads.distanceText(step.length);
			row.nDistRoad = (int) Math.round(step.length);
			row.nDistAggregated = (int) Math.round(step.at + step.length - Navigation.along);
			row.pntPnt_X = step.x;
			row.pntPnt_Y = step.y;
			PapagoJNI.InsertRouteResultdatatoList(row);
		}
	}

	/**
	 * Metres along the current route from the car to a reported event's point, as far as the
	 * limit; -1 without a route, or when the point lies off the route, behind the car or beyond
	 * the limit. The point alone places it (the report's path id is the reporter's road).
	 */
	public static long Jni_GetDistanceOfPAEventInRoute(long paEventId, javaSPoint paPoint, long iNullRouteIndex) {
		Route route = Navigation.route;
		if (route == null)
			return -1;
		double[] at = route.project(paPoint.Pntx, paPoint.Pnty);
		double ahead = at[0] - Navigation.along;
		return at[1] > MapScreen.ON_ROAD || ahead < 0 || ahead > iNullRouteIndex ? -1 : Math.round(ahead);
	}

	/** 1 when the point lies within the angle (degrees wide) centred on the car's heading, else 0. */
	public static long Jni_IsPointInAngle(javaSPoint pt, int degree) {
		javaSPoint car = Navigation.carPoint();
		double off = Math.abs(MapRoads.bearing(car.Pntx, car.Pnty, pt.Pntx, pt.Pnty) - Navigation.heading()) % 360;
		return Math.min(off, 360 - off) <= degree / 2.0 ? 1 : 0;
	}

	/** The electronic toll of the current route in NT$, 0 without one. */
	public static float Jni_GetETCFee() {
		Route route = Navigation.route;
		return route == null ? 0 : Math.round(route.toll);
	}

	/**
	 * The toll of the road stretch (path) the car is on, when it is a freeway's: the stretch is
	 * its own next path and its fee is what it costs.
	 */
	public static javaETCFreePath Jni_GetETCFeePathbyNode(int iStratNodeID, int iEndNodeID) {
		javaETCFreePath path = new javaETCFreePath();
		if (iEndNodeID >= 0 && iEndNodeID < MapRoads.edges.size()) {
			MapRoads.Edge e = MapRoads.edges.get(iEndNodeID);
			if (e.road.toll > 0) {
				path.bReturn = true;
				path.nNextPathID = e.id;
				path.nETCFree = (int) Math.round(e.metres / 1000 * e.road.toll);
			}
		}
		return path;
	}
}
