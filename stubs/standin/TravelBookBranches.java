/*
 * Part of the navigation engine's stand-in: the branch list, read from the extra-POI file
 * (Save/PPGEXTRAPOI.DAT in the navigation folder, lines of name|address|tel|x|y) and handed on as
 * My POI records with their distance from the current GPS point.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

import com.ixretix.Papago;
import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;

public class TravelBookBranches {
	/** The engine keeps its saved files in the navigation folder's Save folder, made when it loads. */
	static void reset() {
		saveFolder().mkdirs();
	}

	static File saveFolder() {
		return new File(Papago.naviFolderPath, "Save");
	}

	/**
	 * Every well-formed line of the extra-POI file, in the file's order; comment lines (#), blank
	 * lines and lines without five fields or with a coordinate that is not a number are skipped.
	 * No file: no places.
	 */
	public static void Jni_OpenExtraPoiData() {
		File file = new File(saveFolder(), "PPGEXTRAPOI.DAT");
		String text;
		try {
			text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			return;
		}
		if (text.startsWith("\uFEFF"))
			text = text.substring(1);
		int record = 0;
		for (String line : text.split("\r?\n")) {
			String[] field = line.split("\\|", -1);
			if (line.trim().length() == 0 || line.startsWith("#") || field.length < 5)
				continue;
			javaSMyPOIInfo poi = new javaSMyPOIInfo();
			try {
				poi.pntGIS_X = Integer.parseInt(field[3].trim());
				poi.pntGIS_Y = Integer.parseInt(field[4].trim());
			} catch (NumberFormatException e) {
				continue;
			}
			poi.wszName = field[0].trim();
			poi.wszAddr = field[1].trim();
			poi.wszTel = field[2].trim();
			poi.nRecIndex = record++;
			if (TravelBook.hasFix()) {
				poi.nDist = TravelBook.fromHere(poi.pntGIS_X, poi.pntGIS_Y);
				poi.wszDist = MapRoads.distanceText(poi.nDist);
			}
			PapagoJNI.InsertMyPOIDatatoList(poi);
		}
	}
}
