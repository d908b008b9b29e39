/*
 * Part of the navigation engine's stand-in: the TMC traffic events of the traffic file that the
 * program downloads (PRS_MTMC8A.bin in the navigation folder's Save folder: UTF-8 lines of
 * icon|place|event|x|y), handed on nearest first from the current GPS point, each with its
 * distance. No file: no events.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.ppgclass.javatagTMCResultData;

public class Traffic {
	/**
	 * The file's events, nearest first when the GPS point is known, else in the file's order;
	 * lines without five fields or whose icon or coordinates are not numbers are skipped.
	 */
	public static void Jni_GetTMCResultData() {
		List<String> lines;
		try {
			lines = Files.readAllLines(new File(PapagoJNI.getTMCPath()).toPath());
		} catch (IOException e) {
			return;
		}
		List<javatagTMCResultData> list = new ArrayList<javatagTMCResultData>();
		for (String line : lines) {
			String[] field = line.split("\\|");
			if (field.length < 5)
				continue;
			javatagTMCResultData item = new javatagTMCResultData();
			try {
				item.nIconIndex = Byte.parseByte(field[0].trim());
				item.pnt_X = Integer.parseInt(field[3].trim());
				item.pnt_Y = Integer.parseInt(field[4].trim());
			} catch (NumberFormatException e) {
				continue;
			}
			item.wszName = field[1].trim();
			item.wszShow = field[2].trim();
			list.add(item);
		}
		final boolean fix = TravelBook.hasFix();
		if (fix)
			Collections.sort(list, new Comparator<javatagTMCResultData>() {
				public int compare(javatagTMCResultData a, javatagTMCResultData b) {
					return Integer.compare(TravelBook.fromHere(a.pnt_X, a.pnt_Y), TravelBook.fromHere(b.pnt_X, b.pnt_Y));
				}
			});
		for (javatagTMCResultData item : list) {
			item.wszDist = fix ? MapRoads.distanceText(TravelBook.fromHere(item.pnt_X, item.pnt_Y)) : "";
			PapagoJNI.InsertTMCResultdatatoList(item);
		}
	}
}
