package tw.com.velrenia.storage;

import java.io.File;

import android.content.Context;

/**
 * Picks the storage folder for the app's own data.
 */
public class StorageHelper {
	/**
	 * Returns the app's own folder on the first storage volume with at least minBytes free,
	 * else the internal files folder.
	 */
	public static String getStoragePath(long minBytes, Context context) {
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.getUsableSpace() >= minBytes)
				return dir.getAbsolutePath();
		}
		return context.getFilesDir().getAbsolutePath();
	}
}
