/*
 * Part of the navigation engine's stand-in: the map data that the engine reads from the map
 * folder's Maps folder, one JSON file a kind of data (version.json, places.json, ...), each read
 * whole at the engine's start.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapData {
	private static JSONObject data = new JSONObject();

	/** Reads every .json file of the folder; false when the folder holds none. */
	static boolean load(File maps) {
		File[] files = maps.listFiles();
		JSONObject loaded = new JSONObject();
		try {
			if (files != null)
				for (File f : files)
					if (f.getName().endsWith(".json"))
						loaded.put(f.getName().substring(0, f.getName().length() - 5),
								new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")));
		} catch (Exception e) {
			return false;
		}
		data = loaded;
		return loaded.length() > 0;
	}

	/** The object of one file, by the file's name without .json; empty when there is none. */
	public static JSONObject file(String name) {
		JSONObject o = data.optJSONObject(name);
		return o == null ? new JSONObject() : o;
	}

	/** An array of one file, by the file's name and the array's key; empty when there is none. */
	public static JSONArray list(String name, String key) {
		JSONArray a = file(name).optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}
}
