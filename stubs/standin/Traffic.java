/*
 * Part of the navigation engine's stand-in: the TMC traffic events (tmc.json), handed on nearest
 * first from the current GPS point, each with its distance.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javatagTMCResultData;

public class Traffic {
	/** The events, nearest first when the GPS point is known, else as received. */
	public static void Jni_GetTMCResultData() {
		JSONArray events = MapData.list("tmc", "events");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < events.length(); i++)
			list.add(events.optJSONObject(i));
		final boolean fix = TravelBook.hasFix();
		if (fix)
			Collections.sort(list, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Integer.compare(TravelBook.fromHere(a.optInt("x"), a.optInt("y")),
							TravelBook.fromHere(b.optInt("x"), b.optInt("y")));
				}
			});
		for (JSONObject event : list) {
			javatagTMCResultData item = new javatagTMCResultData();
			item.nIconIndex = (byte) event.optInt("icon");
			item.wszName = event.optString("name");
			item.wszShow = event.optString("show");
			item.pnt_X = event.optInt("x");
			item.pnt_Y = event.optInt("y");
			item.wszDist = fix ? Search.distanceText(TravelBook.fromHere(item.pnt_X, item.pnt_Y)) : "";
			PapagoJNI.InsertTMCResultdatatoList(item);
		}
	}
}
