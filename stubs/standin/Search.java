/*
 * Part of the navigation engine's stand-in: search and places. Quick-pin keys, city and town
 * lists, keyword, phone and nearby searches over places.json and cities.json, cross roads, the
 * distance between two points and the place the map is to show. The results of each kind of
 * search are kept until the next one of that kind, to be fetched again or narrowed to a layer.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.PPGFindResultList.EFX5ResultType;
import tw.com.velrenia.nativeui.ppgclass.javaQPinFindCandidateData;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.ppgclass.javaSTownInfo;

public class Search {
	/** The quick-pin keyboard: the key code at i types the phonetic symbol at i (standard layout). */
	private static final String QP_CODES = "1qaz2wsxedcrfv5tgbyhnujm8ik9ol.0p;,/-";
	private static final String QP_SYMBOLS = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄞㄟㄠㄡㄢㄣㄤㄝㄥㄦ";
	/** A nearby search reaches this far (metres) and lists at most this many places. */
	static final int NEARBY_RADIUS = 30000;
	static final int NEARBY_MAX = 50;
	private static final double EARTH_RADIUS = 6371008.8;

	private static final int KWROAD = EFX5ResultType.FX5Result_kwroad.ordinal();
	private static final int KWPOI = EFX5ResultType.FX5Result_kwpoi.ordinal();
	private static final int KWCROSS = EFX5ResultType.FX5Result_kwcross.ordinal();
	private static final int NEARBY = EFX5ResultType.FX5Result_nearby.ordinal();
	private static final int NYPOI = EFX5ResultType.FX5Result_nypoi.ordinal();
	private static final int PHONE = EFX5ResultType.FX5Result_kwpoi_phone.ordinal();

	/** One result of a search: what the Java side gets, and the layer of the place it stands for. */
	static class Found {
		final javaSGisObjects obj;
		final int layer;

		Found(javaSGisObjects obj, int layer) {
			this.obj = obj;
			this.layer = layer;
		}
	}

	/** The open quick-pin table (0 addresses: cities, towns and roads; 1 places) and the symbols typed. */
	private static int qpTable = 0;
	private static String qpTyped = "";
	/** The results of the last search of each kind, by result type, and the layer each is narrowed to. */
	private static Map<Integer, List<Found>> found = new HashMap<Integer, List<Found>>();
	private static Map<Integer, Integer> narrowed = new HashMap<Integer, Integer>();
	/** The road whose cross roads were asked for last. */
	private static JSONObject crossRoad = null;
	/** The point the map-side nearby searches go around, and the place the map shows. */
	private static javaSPoint nearPoint = null;
	private static javaSGisObjects browsed = null;

	/** The engine's start: nothing typed, nothing found. */
	static void reset() {
		qpTable = 0;
		qpTyped = "";
		found = new HashMap<Integer, List<Found>>();
		narrowed = new HashMap<Integer, Integer>();
		crossRoad = null;
		nearPoint = null;
		browsed = null;
	}

	// ---- distances ----

	/** Metres along the earth's surface between two points in millionths of a degree. */
	static int metres(int x1, int y1, int x2, int y2) {
		double la1 = Math.toRadians(y1 / 1e6), la2 = Math.toRadians(y2 / 1e6);
		double dLa = la2 - la1, dLo = Math.toRadians((x2 - x1) / 1e6);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}

	public static int Jni_GetDistance(javaSPoint gPoint, javaSPoint dPoint) {
		if (gPoint == null || dPoint == null)
			return 0;
		return metres(gPoint.Pntx, gPoint.Pnty, dPoint.Pntx, dPoint.Pnty);
	}

	private static boolean hasFix() {
		return PapagoJNI.longitude != 0 || PapagoJNI.latitude != 0;
	}

	/** Where the car is: the GPS point, or without a fix the map's starting point (places.json "origin"). */
	private static javaSPoint here() {
		if (hasFix())
			return new javaSPoint(PapagoJNI.longitude, PapagoJNI.latitude);
		JSONObject o = MapData.file("places").optJSONObject("origin");
		return o == null ? new javaSPoint() : new javaSPoint(o.optInt("x"), o.optInt("y"));
	}

	// ---- cities and towns ----

	private static JSONArray cities() {
		return MapData.list("cities", "cities");
	}

	public static void Jni_GetCityList() {
		JSONArray c = cities();
		for (int i = 0; i < c.length(); i++) {
			javaSCityInfo city = new javaSCityInfo();
			city.index = c.optJSONObject(i).optInt("code");
			city.strCityName = c.optJSONObject(i).optString("name");
			PapagoJNI.InsertCityList(city);
		}
	}

	/** The towns of the city at position index of the city list. */
	public static void Jni_GetTownList(int index) {
		JSONObject city = cities().optJSONObject(index);
		if (city == null)
			return;
		JSONArray t = city.optJSONArray("towns");
		for (int i = 0; t != null && i < t.length(); i++) {
			javaSTownInfo town = new javaSTownInfo();
			town.nIdx = t.optJSONObject(i).optInt("code");
			town.strTownName = t.optJSONObject(i).optString("name");
			PapagoJNI.InsertTownList(town);
		}
	}

	/**
	 * Whether a place of city and town lies in area: a city code or a town code of cities.json;
	 * -1, or a code that is neither, is everywhere.
	 */
	static boolean inArea(int area, String city, String town) {
		JSONArray c = cities();
		for (int i = 0; i < c.length(); i++) {
			JSONObject o = c.optJSONObject(i);
			if (o.optInt("code") == area)
				return o.optString("name").equals(city);
			JSONArray t = o.optJSONArray("towns");
			for (int j = 0; t != null && j < t.length(); j++)
				if (t.optJSONObject(j).optInt("code") == area)
					return o.optString("name").equals(city) && t.optJSONObject(j).optString("name").equals(town);
		}
		return true;
	}

	// ---- quick-pin table ----

	/** The words of the open table with their symbols: cities and towns, then roads or places. */
	private static List<String[]> qpWords() {
		List<String[]> words = new ArrayList<String[]>();
		JSONArray c = cities();
		for (int i = 0; i < c.length(); i++) {
			JSONObject city = c.optJSONObject(i);
			words.add(new String[] { city.optString("name"), city.optString("qp") });
			JSONArray t = city.optJSONArray("towns");
			for (int j = 0; t != null && j < t.length(); j++)
				words.add(new String[] { t.optJSONObject(j).optString("name"), t.optJSONObject(j).optString("qp") });
		}
		JSONArray w = MapData.list("places", qpTable == 0 ? "roads" : "places");
		for (int i = 0; i < w.length(); i++)
			words.add(new String[] { w.optJSONObject(i).optString("name"), w.optJSONObject(i).optString("qp") });
		return words;
	}

	/** The words whose symbols start with those typed, the shortest first; none while nothing is typed. */
	private static List<String> qpMatches() {
		List<String[]> hits = new ArrayList<String[]>();
		if (qpTyped.length() > 0)
			for (String[] w : qpWords())
				if (w[1].startsWith(qpTyped))
					hits.add(w);
		Collections.sort(hits, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return a[1].length() - b[1].length();
			}
		});
		List<String> words = new ArrayList<String>();
		for (String[] w : hits)
			if (!words.contains(w[0]))
				words.add(w[0]);
		return words;
	}

	/** The first characters of the matching words, in the order the words come. */
	private static List<String> qpHeads() {
		Set<String> heads = new LinkedHashSet<String>();
		for (String w : qpMatches())
			heads.add(w.substring(0, 1));
		return new ArrayList<String>(heads);
	}

	public static void Jni_InitQPinIme() {
		qpTyped = "";
	}

	public static void Jni_QpinOpenTable(int iIndex) {
		qpTable = iIndex == 0 ? 0 : 1;
		qpTyped = "";
	}

	public static void Jni_QPinReset() {
		qpTyped = "";
	}

	/** Types the symbols of the key codes given; a code of no key is ignored. */
	public static void Jni_QPinAddInput(String inputService) {
		for (int i = 0; inputService != null && i < inputService.length(); i++) {
			int k = QP_CODES.indexOf(inputService.charAt(i));
			if (k >= 0)
				qpTyped += QP_SYMBOLS.charAt(k);
		}
	}

	public static boolean Jni_QPinBackSpace() {
		if (qpTyped.length() == 0)
			return false;
		qpTyped = qpTyped.substring(0, qpTyped.length() - 1);
		return true;
	}

	/** The symbols typed so far. */
	public static String Jni_QPinGetInputResult() {
		return qpTyped;
	}

	/** The key codes that can come next: the next symbol of some word of the open table. */
	public static String Jni_QPinGetStatsAry() {
		StringBuilder codes = new StringBuilder();
		for (String[] w : qpWords()) {
			if (w[1].length() <= qpTyped.length() || !w[1].startsWith(qpTyped))
				continue;
			int k = QP_SYMBOLS.indexOf(w[1].charAt(qpTyped.length()));
			if (k >= 0 && codes.indexOf(QP_CODES.substring(k, k + 1)) < 0)
				codes.append(QP_CODES.charAt(k));
		}
		return codes.toString();
	}

	public static void Jni_QPinFindResult() {
		for (String w : qpMatches())
			qpResult(w);
	}

	/** How many groups (words sharing their first character) the matching words fall into. */
	public static int Jni_GetQPinHeadCount() {
		return qpHeads().size();
	}

	/** One entry a group: its first character and "...". */
	public static void Jni_GetQPinHeadResultall() {
		for (String h : qpHeads())
			qpResult(h + "...");
	}

	/** The words of the group at iIndex of the group list. */
	public static void Jni_GetQPinHeadResult(int iIndex) {
		List<String> heads = qpHeads();
		if (iIndex < 0 || iIndex >= heads.size())
			return;
		for (String w : qpMatches())
			if (w.startsWith(heads.get(iIndex)))
				qpResult(w);
	}

	private static void qpResult(String word) {
		javaQPinResultData data = new javaQPinResultData();
		data.strResult = word;
		PapagoJNI.InsertQPinResultList(data);
	}

	// ---- keyword search ----

	/** Text as the search compares it: 臺 and 台 alike, letters in lower case. */
	private static String fold(String s) {
		return s.replace('臺', '台').toLowerCase(Locale.ROOT);
	}

	/** 0 the whole name, 1 its start, 2 inside it, 3 its characters in order in it; -1 no match. */
	static int match(String name, String keyword) {
		String n = fold(name), k = fold(keyword);
		if (k.length() == 0)
			return -1;
		if (n.equals(k))
			return 0;
		if (n.startsWith(k))
			return 1;
		if (n.contains(k))
			return 2;
		int at = 0;
		for (int i = 0; i < k.length(); i++) {
			at = n.indexOf(k.charAt(i), at) + 1;
			if (at == 0)
				return -1;
		}
		return 3;
	}

	private static String keyword(String s) {
		return s == null ? "" : s.replaceAll("\\s", "");
	}

	/**
	 * The continuations of the typed text: for each road (mode 0) or place (mode 1) of the area
	 * whose name holds the text, what follows it there.
	 */
	public static void Jni_QPinFindCandidate(int mode, String strKeyword, int nLocalViewZize) {
		String k = fold(keyword(strKeyword));
		if (k.length() == 0)
			return;
		Set<String> keys = new LinkedHashSet<String>();
		JSONArray w = MapData.list("places", mode == 0 ? "roads" : "places");
		for (int i = 0; i < w.length(); i++) {
			JSONObject o = w.optJSONObject(i);
			if (!inArea(nLocalViewZize, o.optString("city"), o.optString("town")))
				continue;
			String name = o.optString("name");
			int at = fold(name).indexOf(k);
			if (at >= 0 && at + k.length() < name.length())
				keys.add(name.substring(at + k.length()));
		}
		for (String key : keys) {
			javaQPinFindCandidateData data = new javaQPinFindCandidateData();
			data.strKey = key;
			PapagoJNI.InsertQPinFindCandidateList(data);
		}
	}

	/**
	 * Searches the roads (mode 0) or places (mode 1) of the area for the keyword: the best matches
	 * first, then the nearest. A road also matches an address that starts with its name.
	 */
	public static void Jni_QPinFindtoResult(int mode, String strKeyword, int nLocalViewZize) {
		String k = keyword(strKeyword);
		List<Found> hits = new ArrayList<Found>();
		final Map<Found, Integer> rank = new HashMap<Found, Integer>();
		JSONArray w = MapData.list("places", mode == 0 ? "roads" : "places");
		for (int i = 0; i < w.length(); i++) {
			JSONObject o = w.optJSONObject(i);
			if (!inArea(nLocalViewZize, o.optString("city"), o.optString("town")))
				continue;
			int r = match(o.optString("name"), k);
			if (r < 0 && mode == 0 && k.length() > 0 && fold(k).startsWith(fold(o.optString("name"))))
				r = 1;
			if (r < 0)
				continue;
			Found f = mode == 0 ? road(o) : place(o, here(), hasFix());
			hits.add(f);
			rank.put(f, r);
		}
		Collections.sort(hits, new Comparator<Found>() {
			public int compare(Found a, Found b) {
				int r = rank.get(a) - rank.get(b);
				return r != 0 ? r : a.obj.nDist - b.obj.nDist;
			}
		});
		int type = mode == 0 ? KWROAD : KWPOI;
		keep(type, hits);
		deliver(type);
	}

	// ---- phone search ----

	/** The places whose phone number holds the digits given: a whole or leading match first, then the nearest. */
	public static void Jni_SetFindPhoneNumString(String strinput) {
		final String digits = strinput == null ? "" : strinput.replaceAll("\\D", "");
		List<Found> hits = new ArrayList<Found>();
		JSONArray w = MapData.list("places", "places");
		for (int i = 0; digits.length() > 0 && i < w.length(); i++) {
			JSONObject o = w.optJSONObject(i);
			if (o.optString("tel").replaceAll("\\D", "").contains(digits))
				hits.add(place(o, here(), hasFix()));
		}
		Collections.sort(hits, new Comparator<Found>() {
			public int compare(Found a, Found b) {
				int r = leading(a) - leading(b);
				return r != 0 ? r : a.obj.nDist - b.obj.nDist;
			}

			int leading(Found f) {
				return f.obj.wszTel.replaceAll("\\D", "").startsWith(digits) ? 0 : 1;
			}
		});
		keep(PHONE, hits);
		deliver(PHONE);
	}

	// ---- nearby search ----

	/** The places of the layer (0: any) within reach of the point, the nearest first. */
	private static List<Found> nearby(javaSPoint centre, int layer) {
		List<Found> hits = new ArrayList<Found>();
		JSONArray w = MapData.list("places", "places");
		for (int i = 0; i < w.length(); i++) {
			Found f = place(w.optJSONObject(i), centre, true);
			if (f.obj.nDist <= NEARBY_RADIUS && (layer <= 0 || inLayer(f.layer, layer)))
				hits.add(f);
		}
		Collections.sort(hits, new Comparator<Found>() {
			public int compare(Found a, Found b) {
				return a.obj.nDist - b.obj.nDist;
			}
		});
		return new ArrayList<Found>(hits.subList(0, Math.min(NEARBY_MAX, hits.size())));
	}

	/** The point a nearby search of this result type goes around. */
	private static javaSPoint centre(int type) {
		return type == NYPOI && nearPoint != null ? nearPoint : here();
	}

	/** Around a point of the map. */
	public static void Jni_MapBrowserNearByPnt(int x, int y) {
		nearPoint = new javaSPoint(x, y);
		keep(NYPOI, nearby(nearPoint, 0));
		deliver(NYPOI);
	}

	/** Around the place the map shows (its push pin). */
	public static void Jni_MapBrowserNear() {
		javaSMyPOIInfo shown = MapScreen.Jni_MapBrowserGetPushPin();
		nearPoint = new javaSPoint(shown.pntGIS_X, shown.pntGIS_Y);
		keep(NYPOI, nearby(nearPoint, 0));
		deliver(NYPOI);
	}

	/** Around the car, while navigating. */
	public static void Jni_NaviMapNearBy() {
		nearPoint = here();
		keep(NYPOI, nearby(nearPoint, 0));
		deliver(NYPOI);
	}

	// ---- results ----

	/**
	 * A place's layer is a class of the layer list (1 to 99) or a layer of a class (the class
	 * times 100 and up); asking for a class takes in its layers.
	 */
	private static boolean inLayer(int placeLayer, int asked) {
		return placeLayer == asked || (asked < 100 && placeLayer / 100 == asked);
	}

	private static int layerClass(int layer) {
		return layer < 100 ? layer : layer / 100;
	}

	/** A place as a result, with its distance from the point (none when not measured). */
	private static Found place(JSONObject o, javaSPoint from, boolean measured) {
		javaSGisObjects g = new javaSGisObjects();
		g.wcsName = o.optString("name");
		g.wcsDisplayName = g.wcsName;
		g.wcsCity = o.optString("city");
		g.wcsTown = o.optString("town");
		g.wszAddr = o.optString("addr");
		g.wszTel = o.optString("tel");
		g.pntPnt_X = g.pntFix_X = o.optInt("x");
		g.pntPnt_Y = g.pntFix_Y = o.optInt("y");
		g.nDist = measured ? metres(from.Pntx, from.Pnty, g.pntPnt_X, g.pntPnt_Y) : 0;
		g.wcsDist = MapRoads.distanceText(g.nDist);
		g.nFindType = 0;
		g.nLayerIndex = layerClass(o.optInt("layer"));
		g.nLayerTypeCode = 0;
		return new Found(g, o.optInt("layer"));
	}

	/** A road as a result; it leads on to its cross roads. */
	private static Found road(JSONObject o) {
		javaSGisObjects g = point(o.optString("name"), o, o.optInt("x"), o.optInt("y"));
		g.nLayerTypeCode = 1;
		return new Found(g, 0);
	}

	private static javaSGisObjects point(String name, JSONObject road, int x, int y) {
		javaSGisObjects g = new javaSGisObjects();
		g.wcsName = name;
		g.wcsDisplayName = name;
		g.wcsCity = road.optString("city");
		g.wcsTown = road.optString("town");
		g.pntPnt_X = g.pntFix_X = x;
		g.pntPnt_Y = g.pntFix_Y = y;
		javaSPoint here = here();
		g.nDist = hasFix() ? metres(here.Pntx, here.Pnty, x, y) : 0;
		g.wcsDist = MapRoads.distanceText(g.nDist);
		g.nFindType = 1;
		g.nLayerIndex = road.optInt("class");
		g.byLayerClassCode = (byte) road.optInt("class");
		g.nRoadMaxSpeed = road.optInt("speed");
		return g;
	}

	private static void keep(int type, List<Found> results) {
		found.put(type, results);
		narrowed.remove(type);
	}

	/** Hands the kept results of a type to the Java side, narrowed to its layer if one was asked. */
	private static void deliver(int type) {
		List<Found> results = found.get(type);
		Integer layer = narrowed.get(type);
		for (int i = 0; results != null && i < results.size(); i++)
			if (layer == null || inLayer(results.get(i).layer, layer))
				PapagoJNI.InsertResultdatatoList(results.get(i).obj);
	}

	/** The results of a kind of search again; for cross roads, those of the road asked last. */
	public static void Jni_FindFunction(int type) {
		if (type != KWCROSS) {
			deliver(type);
			return;
		}
		JSONArray cross = crossRoad == null ? null : crossRoad.optJSONArray("cross");
		for (int i = 0; cross != null && i < cross.length(); i++) {
			JSONObject c = cross.optJSONObject(i);
			javaSGisObjects g = point(c.optString("name"), crossRoad, c.optInt("x"), c.optInt("y"));
			g.wcsName = crossRoad.optString("name") + "與" + c.optString("name") + "口";
			PapagoJNI.InsertResultdatatoList(g);
		}
	}

	/**
	 * For a nearby type, a new search of that layer around its point; for the others, their kept
	 * results narrowed to the layer (0 or less: all of them again).
	 */
	public static void Jni_GetPath_FindPOILayerResult(int pressIndex, int pageIndex) {
		if (pressIndex == NEARBY || pressIndex == NYPOI)
			keep(pressIndex, nearby(centre(pressIndex), pageIndex));
		else if (pageIndex > 0)
			narrowed.put(pressIndex, pageIndex);
		else
			narrowed.remove(pressIndex);
	}

	/** 1 for a road found that needs a cross road to pin it down (its cross roads come next), else 0. */
	public static int Jni_GetRoadTypeforAction(javaSGisObjects sgis) {
		if (sgis == null || sgis.nFindType != 1)
			return 0;
		JSONArray roads = MapData.list("places", "roads");
		for (int i = 0; i < roads.length(); i++) {
			JSONObject o = roads.optJSONObject(i);
			if (o.optString("name").equals(sgis.wcsName) && o.optInt("x") == sgis.pntPnt_X
					&& o.optInt("y") == sgis.pntPnt_Y) {
				JSONArray cross = o.optJSONArray("cross");
				if (cross == null || cross.length() == 0)
					return 0;
				crossRoad = o;
				return 1;
			}
		}
		return 0;
	}

	/** The place the map is to show; the map's nearby search goes around it. */
	public static void Jni_BrowserFindResult(javaSGisObjects obj) {
		browsed = obj;
		MapScreen.show(obj.GisObjToMypoi());
	}
}
