/*
 * Turns NMEA lines into a GpsPosition. parse strips the leading $, splits the line on commas and
 * passes the fields to the handler registered for the sentence ID. Each call fills and returns the
 * same data object, so values persist from earlier sentences until they are overwritten. Lines
 * without $ or with an unknown ID come back unchanged.
 */
package tw.com.velrenia.gps;

import java.util.HashMap;
import java.util.Map;

class NmeaParser {
	GpsPosition data = new GpsPosition();
	/**
	 * Static but refilled by each constructor, so the newest parser's handlers serve all
	 * instances.
	 */
	private final static Map<String, SentenceHandler> handlers = new HashMap<String, NmeaParser.SentenceHandler>();
	
	/**
	 * Splits ddmm.mmmm into degrees and minutes: "4807.038","N" gives 48 + 7.038/60 = 48.1173; S
	 * negates the result.
	 */
	static float parseLatitude(String raw, String direction) {
		float lat = Float.parseFloat(raw.substring(2)) / 60;
		lat += Float.parseFloat(raw.substring(0, 2));
		if (direction.startsWith("S"))
			lat = -lat;
		return lat;
	}

	/**
	 * Uses three degree digits: "01131.000","E" gives 11 + 31/60 = 11.5167; W negates the result.
	 */
	static float parseLongitude(String raw, String direction) {
		float lng = Float.parseFloat(raw.substring(3)) / 60;
		lng += Float.parseFloat(raw.substring(0, 3));
		if (direction.startsWith("W"))
			lng = -lng;
		return lng;
	}
	
	interface SentenceHandler {
		boolean parse(String[] args, GpsPosition data); 
	}
	
	class GgaSentenceHandler implements SentenceHandler {
		
		/**
		 * Fields by index: 1 time, 2-5 position, 6 fix quality, 8 HDOP stored as accuracy, 9
		 * altitude; empty fields keep their earlier values.
		 */
		public boolean parse(String[] args, GpsPosition data) {
			if (!args[1].equals("")) data.time = Float.parseFloat(args[1]);
			
			if (!args[2].equals("") && !args[3].equals(""))
				data.latitude = parseLatitude(args[2], args[3]);
			
			if (!args[4].equals("") && !args[5].equals(""))
				data.longitude = parseLongitude(args[4], args[5]);
			
			if (!args[6].equals("")) data.quality = Integer.parseInt(args[6]);
			
			if (!args[8].equals("")) data.accuracy = Float.parseFloat(args[8]);
			
			if (!args[9].equals("")) data.altitude = Float.parseFloat(args[9]);
			
			return true;
		}

	}
	
	class RmcSentenceHandler implements SentenceHandler {

		public boolean parse(String[] args, GpsPosition data) {
			if (!args[1].equals("")) data.time = Float.parseFloat(args[1]);
			
			// Status A marks a valid fix; any other non-empty value, such as V, clears it.
			if (!args[2].equals("")) {
				if(args[2].equalsIgnoreCase("A")){
					data.locate = true;
				}else{
					data.locate = false;
				}
			}
			
			if (!args[3].equals("") && !args[4].equals(""))
				data.latitude = parseLatitude(args[3], args[4]);

			
			if (!args[5].equals("") && !args[6].equals(""))
				data.longitude = parseLongitude(args[5], args[6]);
			
			if (!args[7].equals("")) data.speed = Float.parseFloat(args[7]);
			
			if (!args[8].equals("")) data.angle = Float.parseFloat(args[8]);
			return true;
		}
		
	}

	
	public NmeaParser()
	{
		handlers.put("GPGGA", new GgaSentenceHandler());
		handlers.put("GPRMC", new RmcSentenceHandler());
	}
	
	public GpsPosition parse(String nmea)
	{
		if(nmea.startsWith("$"))
		{
			String tmp = nmea.substring(1);
			String[] args = tmp.split(",");
			String sentenceId = args[0];
			
			if(handlers.containsKey(sentenceId) == true)
				handlers.get(sentenceId).parse(args, data);
			
			data.updateFixed();
		}
		return data;
	}

}
