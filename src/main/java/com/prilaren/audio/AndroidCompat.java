/*
 * Reads the device's Android API level once and maps it to a three-digit platform version number.
 * getNativeLibraryDir uses that number to decide whether the nativeLibraryDir field of
 * ApplicationInfo can be read by reflection.
 */
package com.prilaren.audio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;

public class AndroidCompat {
	/**
	 * Integer.MAX_VALUE means not yet computed; it stays there when the level cannot be read or
	 * has no case, so those devices repeat the lookup on every call.
	 */
	private static int cachedSdkInt = Integer.MAX_VALUE;

	// Maps the SDK level to an internal platform version number (e.g. 230 for API 9)
	final public static int getSdkInt() {
		if (cachedSdkInt == Integer.MAX_VALUE) {
			int sdkInt = Integer.MAX_VALUE;
			try {
				// Reads SDK_INT by reflection, falling back to parsing the older SDK string if the
				// field lookup throws.
				Field field = Build.VERSION.class.getDeclaredField("SDK_INT");
				sdkInt = field.getInt(null);
			} catch (Exception ignored) {
				try {
					sdkInt = Integer.valueOf(Build.VERSION.SDK);
				} catch (Exception ignored2) {
				}
			}
			// Levels above JELLY_BEAN_MR1 have no case, so getSdkInt returns Integer.MAX_VALUE for
			// them, which passes every >= check; for example API 10 maps to 233 and API 17 maps to
			// 420.
			switch (sdkInt) {
				case Build.VERSION_CODES.BASE:
					cachedSdkInt = 100;
					break;
				case Build.VERSION_CODES.BASE_1_1:
					cachedSdkInt = 110;
					break;
				case Build.VERSION_CODES.CUPCAKE:
					cachedSdkInt = 150;
					break;
				case Build.VERSION_CODES.DONUT:
					cachedSdkInt = 160;
					break;
				case Build.VERSION_CODES.ECLAIR:
					cachedSdkInt = 200;
					break;
				case Build.VERSION_CODES.ECLAIR_0_1:
					cachedSdkInt = 201;
					break;
				case Build.VERSION_CODES.ECLAIR_MR1:
					cachedSdkInt = 210;
					break;
				case Build.VERSION_CODES.FROYO:
					cachedSdkInt = 220;
					break;
				case Build.VERSION_CODES.GINGERBREAD:
					cachedSdkInt = 230;
					break;
				case Build.VERSION_CODES.GINGERBREAD_MR1:
					cachedSdkInt = 233;
					break;
				case Build.VERSION_CODES.HONEYCOMB:
					cachedSdkInt = 300;
					break;
				case Build.VERSION_CODES.HONEYCOMB_MR1:
					cachedSdkInt = 310;
					break;
				case Build.VERSION_CODES.HONEYCOMB_MR2:
					cachedSdkInt = 320;
					break;
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
					cachedSdkInt = 400;
					break;
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
					cachedSdkInt = 403;
					break;
				case Build.VERSION_CODES.JELLY_BEAN:
					cachedSdkInt = 410;
					break;
				case Build.VERSION_CODES.JELLY_BEAN_MR1:
					cachedSdkInt = 420;
					break;
			}
		}
		return cachedSdkInt;
	}

	public static String getNativeLibraryDir(Context ctx)
	{
		// This default is computed outside the try, so ctx must be non-null; it is returned
		// unchanged when the mapped level is below 230 or the reflective read throws.
		String path = ctx.getApplicationInfo().dataDir + "/lib";
		try
		{
			if (getSdkInt() >= 230) // >= Build.VERSION_CODES.GINGERBREAD
			{
				ApplicationInfo ai = ctx.getApplicationInfo();
				Class<?> cls = Class.forName("android.content.pm.ApplicationInfo");
				Field file = cls.getDeclaredField("nativeLibraryDir");
				path = file.get(ai).toString();
			}
		} catch (Exception e2)
		{
		}
		return path;
	}
}
