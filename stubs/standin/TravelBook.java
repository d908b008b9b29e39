/*
 * Part of the navigation engine's stand-in: the travel book (tbook.json: its cities, types and
 * books, each book with its places and each place with its page of content). The engine keeps the
 * places of the last query, which the content calls index.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ixretix.Papago;
import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSTBookInfo;
import tw.com.velrenia.nativeui.ppgclass.javaTBookContenData;
import tw.com.velrenia.nativeui.ppgclass.javaTBookDetail;
import tw.com.velrenia.nativeui.ppgclass.javaTBookType;

public class TravelBook {
	/** City or type 255: no filter. */
	static final int ALL = 255;

	/** The places the last detail query gave, in the order they were handed on. */
	private static List<JSONObject> results = new ArrayList<JSONObject>();

	static void reset() {
		results = new ArrayList<JSONObject>();
	}

	/** Each book as its file in the map folder's Maps folder, its title and its icon. */
	public static void Jni_GetTBookList() {
		JSONArray books = MapData.list("tbook", "books");
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.optJSONObject(i);
			javaSTBookInfo info = new javaSTBookInfo();
			info.strFilePath = new File(new File(Papago.naviFolderPath, "Maps"), book.optString("file")).getPath();
			info.strTitle = book.optString("title");
			info.strIconName = book.optString("icon");
			PapagoJNI.InsertTBookList(info);
		}
	}

	/** The travel book's cities; a city's index is its place in this list. */
	public static void Jni_GetTBookCityList() {
		JSONArray cities = MapData.list("tbook", "cities");
		for (int i = 0; i < cities.length(); i++) {
			javaSCityInfo city = new javaSCityInfo();
			city.index = i;
			city.strCityName = cities.optString(i);
			PapagoJNI.InsertCityList(city);
		}
	}

	/** The travel book's types of place; a type's index is its place in this list. */
	public static void Jni_GetTBookTypeList() {
		JSONArray types = MapData.list("tbook", "types");
		for (int i = 0; i < types.length(); i++) {
			JSONObject type = types.optJSONObject(i);
			javaTBookType item = new javaTBookType();
			item.strTypeName = type.optString("name");
			item.nIndex = i;
			item.nIconIdx = type.optInt("icon");
			PapagoJNI.InsertTBookTypeList(item);
		}
	}

	/** All places of a book in the city and of the type (255: any). */
	public static void Jni_GetTBookDetail(String book, int city, int type) {
		query(book, "", city, type);
	}

	/** The places of a book whose name, address or caption holds the keyword, in the city and of the type. */
	public static void Jni_GetFilterTBookDetail(String book, String keyword, int city, int type) {
		query(book, keyword, city, type);
	}

	/** The page of the last query's place at that index, handed on through InsertTBookContent. */
	public static void Jni_GetTBookDetailContentData(int index) {
		javaTBookContenData content = Jni_GetTBookDetailContentDataObj(index);
		if (content != null)
			PapagoJNI.InsertTBookContent(content);
	}

	/** The page of the last query's place at that index; null past the end of the list. */
	public static javaTBookContenData Jni_GetTBookDetailContentDataObj(int index) {
		if (index < 0 || index >= results.size())
			return null;
		JSONObject place = results.get(index);
		JSONObject page = place.optJSONObject("page");
		if (page == null)
			page = new JSONObject();
		javaTBookContenData content = new javaTBookContenData();
		content.strName = place.optString("name");
		content.strAddr = page.optString("addr");
		content.strTel = page.optString("tel");
		content.strTime = page.optString("time");
		content.strCaption = page.optString("caption");
		content.strMem = page.optString("memo");
		content.nPntX = place.optInt("x");
		content.nPntY = place.optInt("y");
		JSONArray photos = page.optJSONArray("photos");
		byte[][] pics = new byte[3][];
		for (int i = 0; photos != null && i < photos.length() && i < 3; i++)
			pics[i] = Base64.getDecoder().decode(photos.optString(i));
		content.pic1 = pics[0];
		content.pic1Size = pics[0] == null ? 0 : pics[0].length;
		content.pic2 = pics[1];
		content.pic2Size = pics[1] == null ? 0 : pics[1].length;
		content.pic3 = pics[2];
		content.pic3Size = pics[2] == null ? 0 : pics[2].length;
		return content;
	}

	/**
	 * Finds the book by its file name and hands on its matching places: nearest first when the GPS
	 * point is known, else in the book's order.
	 */
	private static void query(String book, String keyword, int city, int type) {
		results = new ArrayList<JSONObject>();
		JSONObject found = null;
		JSONArray books = MapData.list("tbook", "books");
		String name = book == null ? "" : new File(book).getName();
		for (int i = 0; i < books.length() && found == null; i++)
			if (books.optJSONObject(i).optString("file").equalsIgnoreCase(name))
				found = books.optJSONObject(i);
		if (found == null)
			return;
		String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		JSONArray places = found.optJSONArray("places");
		for (int i = 0; places != null && i < places.length(); i++) {
			JSONObject place = places.optJSONObject(i);
			if (city != ALL && place.optInt("city") != city)
				continue;
			if (type != ALL && place.optInt("type") != type)
				continue;
			JSONObject page = place.optJSONObject("page");
			String text = place.optString("name") + "\n"
					+ (page == null ? "" : page.optString("addr") + "\n" + page.optString("caption"));
			if (key.length() > 0 && !text.toLowerCase(Locale.ROOT).contains(key))
				continue;
			results.add(place);
		}
		if (hasFix())
			Collections.sort(results, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Integer.compare(fromHere(a.optInt("x"), a.optInt("y")), fromHere(b.optInt("x"), b.optInt("y")));
				}
			});
		JSONArray cities = MapData.list("tbook", "cities");
		for (JSONObject place : results) {
			javaTBookDetail detail = new javaTBookDetail();
			detail.strName = place.optString("name");
			detail.strCity = cities.optString(place.optInt("city"), "") + place.optString("town");
			detail.strDist = hasFix() ? MapRoads.distanceText(fromHere(place.optInt("x"), place.optInt("y"))) : "";
			PapagoJNI.InsertTBookDetailList(detail);
		}
	}

	/** True once the GPS listener has given a point. */
	static boolean hasFix() {
		return PapagoJNI.longitude != 0 || PapagoJNI.latitude != 0;
	}

	/** Metres from the current GPS point to (x, y), in millionths of a degree. */
	static int fromHere(int x, int y) {
		return Search.metres(PapagoJNI.longitude, PapagoJNI.latitude, x, y);
	}
}
