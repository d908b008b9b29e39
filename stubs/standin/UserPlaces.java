/*
 * Part of the navigation engine's stand-in: the user's own places. The engine keeps them in
 * memory from its start: the My POI records with their layers (the starting ones from
 * userplaces.json), home and office, the recent destinations, the iPOIs the Java side hands over,
 * and the current GPS point with the distances measured from it.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSIPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOILayer;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;

public class UserPlaces {
	/** The My POI layers of home and office. */
	static final int LAYER_HOME = 4;
	static final int LAYER_OFFICE = 5;
	/** How many recent destinations the engine keeps; the oldest goes first. */
	static final int MAX_RECENT = 50;

	/** A My POI layer: its id, name and icon. */
	static class Layer {
		int id;
		String name;
		int icon;
	}

	private static List<Layer> layers = new ArrayList<Layer>();
	private static List<javaSMyPOIInfo> myPois = new ArrayList<javaSMyPOIInfo>();
	private static int lastMyPoiIndex = 0;
	private static List<javaSRecentInfo> recents = new ArrayList<javaSRecentInfo>();
	/** The recent destinations in the order last listed, which the list's row positions follow. */
	private static List<javaSRecentInfo> recentsListed = new ArrayList<javaSRecentInfo>();
	private static int lastRecentIndex = 0;
	private static List<javaSIPOIInfo> iPois = new ArrayList<javaSIPOIInfo>();

	/** The engine's start: the starting layers and My POIs of userplaces.json, nothing else. */
	static void reset() {
		layers = new ArrayList<Layer>();
		JSONArray l = MapData.list("userplaces", "layers");
		for (int i = 0; i < l.length(); i++) {
			JSONObject o = l.optJSONObject(i);
			Layer layer = new Layer();
			layer.id = o.optInt("layer");
			layer.name = o.optString("name");
			layer.icon = o.optInt("icon", layer.id);
			layers.add(layer);
		}
		myPois = new ArrayList<javaSMyPOIInfo>();
		lastMyPoiIndex = 0;
		JSONArray p = MapData.list("userplaces", "mypois");
		for (int i = 0; i < p.length(); i++) {
			JSONObject o = p.optJSONObject(i);
			javaSMyPOIInfo poi = new javaSMyPOIInfo();
			poi.wszName = o.optString("name");
			poi.wszAddr = o.optString("address");
			poi.wszTel = o.optString("tel");
			poi.wszNote = o.optString("note");
			poi.wszCity = o.optString("city");
			poi.wszTown = o.optString("town");
			poi.pntGIS_X = o.optInt("x");
			poi.pntGIS_Y = o.optInt("y");
			poi.nLayerIndex = (byte) o.optInt("layer");
			poi.nUseCount = o.optInt("used");
			poi.nRecIndex = ++lastMyPoiIndex;
			myPois.add(poi);
		}
		recents = new ArrayList<javaSRecentInfo>();
		recentsListed = new ArrayList<javaSRecentInfo>();
		lastRecentIndex = 0;
		iPois = new ArrayList<javaSIPOIInfo>();
	}

	// ---- the current GPS point and distances ----

	/** The current GPS point, as the GPS listener filled it in; a new point each call. */
	public static javaSPoint Jni_GetGpsNowFromPPG() {
		return new javaSPoint(PapagoJNI.longitude, PapagoJNI.latitude);
	}

	/** Metres from the current GPS point; 0 while there is no fix (the lists show 0m as blank). */
	private static int fromHere(int x, int y) {
		if (PapagoJNI.longitude == 0 && PapagoJNI.latitude == 0)
			return 0;
		return Search.metres(PapagoJNI.longitude, PapagoJNI.latitude, x, y);
	}

	/** The distance between two points as text, as the lists show it. */
	public static String Jni_GetDistanceString(javaSPoint from, javaSPoint to) {
		if (from == null || to == null)
			return "";
		return MapRoads.distanceText(Search.metres(from.Pntx, from.Pnty, to.Pntx, to.Pnty));
	}

	// ---- My POI layers ----

	private static Layer layer(int id) {
		for (Layer l : layers)
			if (l.id == id)
				return l;
		return null;
	}

	/** Hands every layer to the Java side, in the engine's order. */
	public static void Jni_GetMyPOILayerResutlList() {
		for (Layer l : layers) {
			javaSMyPOILayer out = new javaSMyPOILayer();
			out.wszName = l.name;
			out.nIconIndex = l.icon;
			PapagoJNI.InsertMyPOILayertoList(out);
		}
	}

	/** The layer's name; "" for a layer the engine does not have. */
	public static String Jni_GetMyPOILayerName(int layerId) {
		Layer l = layer(layerId);
		return l == null ? "" : l.name;
	}

	/** The layer's icon; 0 (the general icon) for a layer the engine does not have. */
	public static int Jni_GetMyPOIIconIndex(int layerId) {
		Layer l = layer(layerId);
		return l == null ? 0 : l.icon;
	}

	// ---- My POI records ----

	static javaSMyPOIInfo copy(javaSMyPOIInfo p) {
		javaSMyPOIInfo c = new javaSMyPOIInfo();
		c.wszName = text(p.wszName);
		c.wszAddr = text(p.wszAddr);
		c.wszTel = text(p.wszTel);
		c.wszNote = text(p.wszNote);
		c.wszCity = text(p.wszCity);
		c.wszTown = text(p.wszTown);
		c.wszDist = text(p.wszDist);
		c.wszTypeName = text(p.wszTypeName);
		c.pntGIS_X = p.pntGIS_X;
		c.pntGIS_Y = p.pntGIS_Y;
		c.nLayerIndex = p.nLayerIndex;
		c.nIconIndex = p.nIconIndex;
		c.nIsHome = p.nIsHome;
		c.nIsOffice = p.nIsOffice;
		c.nRecIndex = p.nRecIndex;
		c.nUseCount = p.nUseCount;
		c.nDist = p.nDist;
		return c;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private static javaSMyPOIInfo myPoi(int recIndex) {
		for (javaSMyPOIInfo p : myPois)
			if (p.nRecIndex == recIndex)
				return p;
		return null;
	}

	/**
	 * Hands every My POI to the Java side, in the order they were stored, each with its layer's
	 * icon and name and its distance from the current GPS point.
	 */
	public static void Jni_GetMyPOIData() {
		for (javaSMyPOIInfo p : myPois) {
			javaSMyPOIInfo out = copy(p);
			out.nIconIndex = Jni_GetMyPOIIconIndex(p.nLayerIndex);
			out.wszTypeName = Jni_GetMyPOILayerName(p.nLayerIndex);
			out.nDist = fromHere(p.pntGIS_X, p.pntGIS_Y);
			out.wszDist = MapRoads.distanceText(out.nDist);
			PapagoJNI.InsertMyPOIDatatoList(out);
		}
	}

	/**
	 * Writes the Java side's copy of a record over the stored one. A record keeps its position
	 * and its number; an empty name keeps the stored name, as a place always has one. Home and
	 * office belong to one record each: the record that takes one of them takes it from any
	 * other, which leaves the home or office layer.
	 */
	private static void store(javaSMyPOIInfo to, javaSMyPOIInfo from) {
		if (text(from.wszName).trim().length() > 0)
			to.wszName = from.wszName;
		to.wszAddr = text(from.wszAddr);
		to.wszTel = text(from.wszTel);
		to.wszNote = text(from.wszNote);
		to.wszCity = text(from.wszCity);
		to.wszTown = text(from.wszTown);
		to.nLayerIndex = from.nLayerIndex;
		to.nUseCount = from.nUseCount;
		to.nIsHome = from.nIsHome == 1 ? 1 : 0;
		to.nIsOffice = from.nIsOffice == 1 ? 1 : 0;
		for (javaSMyPOIInfo other : myPois) {
			if (other == to)
				continue;
			if (to.nIsHome == 1 && other.nIsHome == 1) {
				other.nIsHome = 0;
				if (other.nLayerIndex == LAYER_HOME)
					other.nLayerIndex = (byte) (other.nIsOffice == 1 ? LAYER_OFFICE : 0);
			}
			if (to.nIsOffice == 1 && other.nIsOffice == 1) {
				other.nIsOffice = 0;
				if (other.nLayerIndex == LAYER_OFFICE)
					other.nLayerIndex = (byte) (other.nIsHome == 1 ? LAYER_HOME : 0);
			}
		}
	}

	/**
	 * Saves a record: the stored record of the same number takes its values; a record the
	 * engine does not have (number 0) is added as the newest, if it has a name.
	 */
	public static void Jni_SaveMyPOI(javaSMyPOIInfo poi) {
		if (poi == null)
			return;
		javaSMyPOIInfo stored = myPoi(poi.nRecIndex);
		if (stored == null) {
			if (text(poi.wszName).trim().length() == 0)
				return;
			stored = new javaSMyPOIInfo();
			stored.pntGIS_X = poi.pntGIS_X;
			stored.pntGIS_Y = poi.pntGIS_Y;
			stored.nRecIndex = ++lastMyPoiIndex;
			myPois.add(stored);
		}
		store(stored, poi);
	}

	/** The stored record of that number takes the values of poi. */
	public static void Jni_UpdateMyPOI(int recIndex, javaSMyPOIInfo poi) {
		javaSMyPOIInfo stored = myPoi(recIndex);
		if (stored != null && poi != null)
			store(stored, poi);
	}

	public static void Jni_MyPOIDelete(int recIndex) {
		javaSMyPOIInfo stored = myPoi(recIndex);
		if (stored != null)
			myPois.remove(stored);
	}

	/** The map browser shows the record next. */
	public static void Jni_MyPOIBrowserMap(int recIndex, javaSMyPOIInfo poi) {
		javaSMyPOIInfo stored = myPoi(recIndex);
		javaSMyPOIInfo shown = stored != null ? stored : poi;
		if (shown != null)
			MapScreen.show(shown);
	}

	/** The map browser shows the point next (the coordinate screens' OK). */
	public static void Jni_CoordinateFinishtoBrowserMap(long x, long y) {
		javaSMyPOIInfo point = new javaSMyPOIInfo();
		point.pntGIS_X = (int) x;
		point.pntGIS_Y = (int) y;
		MapScreen.show(point);
	}

	// ---- home and office ----

	private static javaSMyPOIInfo home() {
		for (javaSMyPOIInfo p : myPois)
			if (p.nIsHome == 1)
				return p;
		return null;
	}

	private static javaSMyPOIInfo office() {
		for (javaSMyPOIInfo p : myPois)
			if (p.nIsOffice == 1)
				return p;
		return null;
	}

	/** 1 when a My POI is set as home, else 0. */
	public static int Jni_IsHome() {
		return home() == null ? 0 : 1;
	}

	/** 1 when a My POI is set as office, else 0. */
	public static int Jni_IsOffice() {
		return office() == null ? 0 : 1;
	}

	/** Home becomes the destination of the next route, and a recent destination. */
	public static void Jni_GoHome() {
		goTo(home());
	}

	/** The office becomes the destination of the next route, and a recent destination. */
	public static void Jni_GoOffice() {
		goTo(office());
	}

	private static void goTo(javaSMyPOIInfo place) {
		if (place == null)
			return;
		place.nUseCount++;
		Navigation.Jni_MyPOINavigation(copy(place));
		javaSRecentInfo recent = new javaSRecentInfo();
		recent.strName = place.wszName;
		recent.strAddr = place.wszAddr;
		recent.strTel = place.wszTel;
		recent.strCity = place.wszCity;
		recent.strTown = place.wszTown;
		recent.pntGIS_X = place.pntGIS_X;
		recent.pntGIS_Y = place.pntGIS_Y;
		recent.nType = javaSRecentInfo.EM_AddRecentType.em_recenttype_route.ordinal();
		Jni_AddRecentData(recent);
	}

	// ---- recent destinations ----

	/**
	 * Records a destination as the newest. The same place (name and position) chosen again
	 * moves up and counts once more; past MAX_RECENT the oldest is dropped.
	 */
	public static void Jni_AddRecentData(javaSRecentInfo info) {
		if (info == null)
			return;
		javaSRecentInfo stored = null;
		for (javaSRecentInfo r : recents)
			if (r.strName.equals(text(info.strName)) && r.pntGIS_X == info.pntGIS_X && r.pntGIS_Y == info.pntGIS_Y)
				stored = r;
		if (stored == null) {
			stored = new javaSRecentInfo();
			stored.strName = text(info.strName);
			stored.pntGIS_X = info.pntGIS_X;
			stored.pntGIS_Y = info.pntGIS_Y;
			recents.add(stored);
		}
		stored.strAddr = text(info.strAddr);
		stored.strTel = text(info.strTel);
		stored.strCity = text(info.strCity);
		stored.strTown = text(info.strTown);
		stored.nType = info.nType;
		stored.nCount++;
		stored.nRecIndex = ++lastRecentIndex;
		while (recents.size() > MAX_RECENT) {
			javaSRecentInfo oldest = recents.get(0);
			for (javaSRecentInfo r : recents)
				if (r.nRecIndex < oldest.nRecIndex)
					oldest = r;
			recents.remove(oldest);
		}
	}

	/**
	 * Hands every recent destination to the Java side, nearest to the current GPS point first
	 * (the newest first at the same distance), each with its distance.
	 */
	public static void Jni_GerRecentData() {
		for (javaSRecentInfo r : recents)
			r.nDist = fromHere(r.pntGIS_X, r.pntGIS_Y);
		List<javaSRecentInfo> listed = new ArrayList<javaSRecentInfo>(recents);
		Collections.sort(listed, new Comparator<javaSRecentInfo>() {
			public int compare(javaSRecentInfo a, javaSRecentInfo b) {
				if (a.nDist != b.nDist)
					return a.nDist < b.nDist ? -1 : 1;
				return b.nRecIndex - a.nRecIndex;
			}
		});
		recentsListed = listed;
		for (javaSRecentInfo r : listed) {
			javaSRecentInfo out = new javaSRecentInfo();
			out.strName = r.strName;
			out.strAddr = r.strAddr;
			out.strTel = r.strTel;
			out.strCity = r.strCity;
			out.strTown = r.strTown;
			out.strDist = MapRoads.distanceText(r.nDist);
			out.pntGIS_X = r.pntGIS_X;
			out.pntGIS_Y = r.pntGIS_Y;
			out.nType = r.nType;
			out.nRecIndex = r.nRecIndex;
			out.nDist = r.nDist;
			out.nCount = r.nCount;
			PapagoJNI.InsertRecentDatatoList(out);
		}
	}

	/**
	 * Deletes the destination at that row of the last listing, when it bears that name; else the
	 * newest destination of that name.
	 */
	public static void Jni_DeleteRecentData(int row, String name) {
		javaSRecentInfo gone = null;
		if (row >= 0 && row < recentsListed.size() && recentsListed.get(row).strName.equals(text(name)))
			gone = recentsListed.get(row);
		else
			for (javaSRecentInfo r : recents)
				if (r.strName.equals(text(name)) && (gone == null || r.nRecIndex > gone.nRecIndex))
					gone = r;
		if (gone != null) {
			recents.remove(gone);
			recentsListed.remove(gone);
		}
	}

	public static void Jni_DeleteAllRecent() {
		recents.clear();
		recentsListed.clear();
	}

	// ---- iPOIs drawn on the map ----

	/** Takes a POI of the local iPOI store onto the map. */
	public static void Jni_AddPoiByData(javaSIPOIInfo poi) {
		if (poi == null)
			return;
		javaSIPOIInfo c = new javaSIPOIInfo();
		c.LocalID = poi.LocalID;
		c.nLayerIndex = poi.nLayerIndex;
		c.wszName = text(poi.wszName);
		c.pntGIS_X = poi.pntGIS_X;
		c.pntGIS_Y = poi.pntGIS_Y;
		iPois.add(c);
	}

	/**
	 * Changes the iPOIs of that LocalID. replace true drops them from the map (the callers pass it
	 * when the POI is deleted); false gives them the new layer, and the name and position where
	 * poi carries them.
	 */
	public static void Jni_UpdatePoiByData(javaSIPOIInfo poi, boolean replace) {
		if (poi == null)
			return;
		for (int i = iPois.size() - 1; i >= 0; i--) {
			javaSIPOIInfo p = iPois.get(i);
			if (p.LocalID != poi.LocalID)
				continue;
			if (replace) {
				iPois.remove(i);
				continue;
			}
			p.nLayerIndex = poi.nLayerIndex;
			if (text(poi.wszName).length() > 0)
				p.wszName = poi.wszName;
			if (poi.pntGIS_X != 0 || poi.pntGIS_Y != 0) {
				p.pntGIS_X = poi.pntGIS_X;
				p.pntGIS_Y = poi.pntGIS_Y;
			}
		}
	}
}
