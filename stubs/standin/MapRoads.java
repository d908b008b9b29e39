/*
 * Part of the navigation engine's stand-in: the road network of the map data (roads.json), which
 * the map, the route planning and the guidance read. Each road is a line of points with its name,
 * city, town, speed limit and, for a freeway, its electronic toll (NT$ per km); roads that share a
 * point meet there. Distances are in metres, positions in millionths of a degree.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapRoads {
	private static final double EARTH_RADIUS = 6371000.0;

	/** A named road, or one stretch of it. */
	static class Road {
		String name, city, town;
		int speed;
		double toll;
	}

	/** A point where the route may turn: a road's point, shared by the roads that meet there. */
	static class Node {
		int id, x, y;
		final List<Edge> edges = new ArrayList<Edge>();
	}

	/** The stretch of a road between two of its points. */
	static class Edge {
		int id;
		Road road;
		Node a, b;
		double metres;

		Node other(Node n) {
			return n == a ? b : a;
		}
	}

	/** The nearest point of an edge to a position. */
	static class Snap {
		Edge edge;
		double fraction, metres;
		int x, y;
	}

	static final List<Node> nodes = new ArrayList<Node>();
	static final List<Edge> edges = new ArrayList<Edge>();

	static void reset() {
		nodes.clear();
		edges.clear();
		Map<String, Node> byPoint = new HashMap<String, Node>();
		JSONArray roads = MapData.list("roads", "roads");
		for (int i = 0; i < roads.length(); i++) {
			JSONObject o = roads.optJSONObject(i);
			Road road = new Road();
			road.name = o.optString("name");
			road.city = o.optString("city");
			road.town = o.optString("town");
			road.speed = o.optInt("speed", 50);
			road.toll = o.optDouble("toll", 0);
			JSONArray points = o.optJSONArray("points");
			Node last = null;
			for (int p = 0; points != null && p < points.length(); p++) {
				JSONArray xy = points.optJSONArray(p);
				String key = xy.optInt(0) + "," + xy.optInt(1);
				Node node = byPoint.get(key);
				if (node == null) {
					node = new Node();
					node.id = nodes.size();
					node.x = xy.optInt(0);
					node.y = xy.optInt(1);
					nodes.add(node);
					byPoint.put(key, node);
				}
				if (last != null) {
					Edge e = new Edge();
					e.id = edges.size();
					e.road = road;
					e.a = last;
					e.b = node;
					e.metres = metres(last.x, last.y, node.x, node.y);
					edges.add(e);
					last.edges.add(e);
					node.edges.add(e);
				}
				last = node;
			}
		}
	}

	/** Metres along the earth's surface between two positions. */
	static double metres(int x1, int y1, int x2, int y2) {
		double la1 = Math.toRadians(y1 / 1e6), la2 = Math.toRadians(y2 / 1e6);
		double dLa = la2 - la1, dLo = Math.toRadians((x2 - x1) / 1e6);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Compass bearing in degrees (0 north, 90 east) from one position to another. */
	static double bearing(int x1, int y1, int x2, int y2) {
		double dx = (x2 - x1) * Math.cos(Math.toRadians(y1 / 1e6));
		double dy = y2 - y1;
		double deg = Math.toDegrees(Math.atan2(dx, dy));
		return deg < 0 ? deg + 360 : deg;
	}

	/** Millionths of a degree of longitude and of latitude per metre at that latitude. */
	static double unitsPerMetreX(int y) {
		return 1e6 / (Math.PI / 180 * EARTH_RADIUS * Math.cos(Math.toRadians(y / 1e6)));
	}

	static double unitsPerMetreY() {
		return 1e6 / (Math.PI / 180 * EARTH_RADIUS);
	}

	/** The nearest point of the nearest road, or null when the map has no roads. */
	static Snap nearest(int x, int y) {
		Snap best = null;
		for (Edge e : edges) {
			Snap s = snap(e, x, y);
			if (best == null || s.metres < best.metres)
				best = s;
		}
		return best;
	}

	/** The nearest point of one edge to a position. */
	static Snap snap(Edge e, int x, int y) {
		double kx = Math.cos(Math.toRadians(y / 1e6));
		double ax = (e.b.x - e.a.x) * kx, ay = e.b.y - e.a.y;
		double px = (x - e.a.x) * kx, py = y - e.a.y;
		double len = ax * ax + ay * ay;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * ax + py * ay) / len));
		Snap s = new Snap();
		s.edge = e;
		s.fraction = t;
		s.x = (int) Math.round(e.a.x + (e.b.x - e.a.x) * t);
		s.y = (int) Math.round(e.a.y + (e.b.y - e.a.y) * t);
		s.metres = metres(x, y, s.x, s.y);
		return s;
	}

	/** Metres as the engine writes them for the screens: "850m", "12.3km". */
	static String distanceText(double m) {
		if (m < 1000)
			return Math.round(m) + "m";
		return String.format(Locale.US, "%.1fkm", m / 1000.0);
	}
}
