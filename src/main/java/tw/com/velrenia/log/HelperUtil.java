package tw.com.velrenia.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.util.Log;

import java.util.List;

/**
 *  This Util will contain the method that are common in all util classses
 */
public class HelperUtil {

	// when debugging set the flag to true
	public static boolean debugEnabled = true;

	/* 
	 * it wont let
	 * anyone create object for this utillity class
	 */
	private HelperUtil() {
	}

	/**
	 * Prints error log if flag is set true
	 * 
	 * @param tag it is the TAG i.e. the origin point
	 * @param message it is the message to be logged
	 */
	public static final void logError(String tag, String message) {
		if (debugEnabled) {
			Log.e(tag, message);
		}
	}

	/**
	 * Prints Warning log if flag is set true
	 * 
	 * @param tag it is the TAG i.e. the origin point
	 * @param message it is the message to be logged
	 */
	public static final void logWarning(String tag, String message) {
		if (debugEnabled) {
			Log.w(tag, message);
		}
	}

	/**
	 * Prints Debug log if flag is set true
	 * 
	 * @param tag it is the TAG i.e. the origin point
	 * @param message it is the message to be logged
	 */
	public static final void logDebug(String tag, String message) {
		if (debugEnabled) {
			Log.d(tag, message);
		}
	}

	/**
	 * Prints Info log if flag is set true
	 * 
	 * @param tag it is the TAG i.e. the origin point
	 * @param message it is the message to be logged
	 */
	public static final void logInfo(String tag, String message) {
		if (debugEnabled) {
			Log.i(tag, message);
		}
	}

	/**
	 * Prints verbose log if flag is set true
	 * 
	 * @param tag it is the TAG i.e. the origin point
	 * @param message it is the message to be logged
	 */
	public static final void logVerbose(String tag, String message) {
		if (debugEnabled) {
			Log.v(tag, message);
		}
	}
	
	/**
	 * Scans every installed package and matches the name ignoring case. Returns {versionCode,
	 * versionName}, or {"", ""} when nothing matches. A null versionName becomes the text "null".
	 */
	public static String[] getAppVersionInfo(String packageName, Context context) {
    	// init
    	String[] result = {"", ""};
    	List<PackageInfo> pkgsInfo = context.getPackageManager().getInstalledPackages(0);
    	
    	// get system info
    	for(int i = 0; i < pkgsInfo.size(); i++) {
    		PackageInfo tempPinfo = pkgsInfo.get(i);
    		if(tempPinfo.packageName.equalsIgnoreCase(packageName) == true) {
    			result[0] = String.valueOf(tempPinfo.versionCode);
    			result[1] = String.valueOf(tempPinfo.versionName);
    		}
    	}
    	return result;
    }
	
	/**
	 * The inverse of formatPoint: longitude and latitude in degrees, as text, to the engine's
	 * millionths of a degree, so ("121.512345", "25.047") gives {121512345, 25047000}.
	 */
	public static int[] toGisPoint(String x, String y) {
		return new int[] { (int) Math.round(Double.parseDouble(x) * 1e6), (int) Math.round(Double.parseDouble(y) * 1e6) };
	}

	public static String[] formatPoint(int x, int y) {
		Point p = new Point(x, y);
		return formatPoint(p);
	}
	
	/**
	 * Puts a dot after the first three digits of x and the first two of y, so (121512345,
	 * 25047000) gives {"121.512345", "25.047000"}. A zero coordinate, or one too short to split,
	 * gives {"0", "0"}.
	 */
	public static String[] formatPoint(Point point) {
		String[] lli = {"0", "0"};
		try {
			if (point.x != 0 && point.y != 0) {
				String x = Integer.toString(point.x);
				lli[0] = x.substring(0, 3) + "." + x.substring(3, x.length());
				String y = Integer.toString(point.y);
				lli[1] = y.substring(0, 2) + "." + y.substring(2, y.length());
			}
		} catch (Exception e) {
			Log.d("HelperUtil", e.toString());
			lli[0] = "0";
			lli[1] = "0";
		}
		
		return lli;
	}
	
	/**
	 * Pads with trailing '0' or cuts from the end until the length is exactly targetLength, so
	 * ("123", 5) gives "12300" and ("123456", 4) gives "1234".
	 */
	public static String padString(String str, int targetLength) {
		String resultStr = str;
		while (resultStr.length() != targetLength) {
			if (resultStr.length() < targetLength) {
				resultStr += "0";
			} else {
				resultStr = resultStr.substring(0, resultStr.length() - 1);
			}
		}
		return resultStr;
	}
	
	/**
	 * "1.2.3" and "4.5" give {123000000, 45000000}. Nine digits at most keeps major within int
	 * range, up to 999999999. An empty part or any non-digit gives {0, 0}.
	 */
	public static int[] parseVersionNumbers(String major, String minor) {
		int versionNumber[] = {0, 0};
		
		try {
			if ((major.length() > 0) && (minor.length() > 0)) {
				major = padString(removeDots(major), 9);
				versionNumber[0] = Integer.parseInt(major);
				minor = padString(removeDots(minor), 8);
				versionNumber[1] = Integer.parseInt(minor);
			}
		} catch (Exception e) {
			Log.d("HelperUtil", e.toString());
			versionNumber[0] = 0;
			versionNumber[1] = 0;
		}
		
		return versionNumber;
	}
	
	/**
	 * Any 'Z' already in the input is removed along with the dots, so "1.2.3" gives "123".
	 */
	public static String removeDots(String version) {
		// First replace the actual dots in the string with placeholders
		byte[] value = version.getBytes();
		for (int i = 0; i < value.length; i++)
			if (value[i] == '.')
				value[i] = 'Z';
		version = new String(value);
		// Now remove all of the placeholders to get an unsigned int
		version = version.replaceAll("Z", "");
		
		return version;
	}
	
}
