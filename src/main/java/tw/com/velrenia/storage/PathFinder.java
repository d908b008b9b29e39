package tw.com.velrenia.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Environment;

/**
 * Finds a file or folder by its path relative to the places the app keeps data: its own folder
 * on each storage volume, the volume roots, and the internal files folder.
 */
public class PathFinder {
	/**
	 * Returns the absolute path of the first existing place that holds relativePath, looking in
	 * extraDir (when not null) after the storage places; a trailing separator is kept. Returns
	 * null when none holds it.
	 */
	public static String find(String relativePath, String extraDir, Context context) {
		List<String> roots = new ArrayList<String>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir == null)
				continue;
			roots.add(dir.getAbsolutePath());
			String path = dir.getAbsolutePath();
			int app = path.indexOf(PathConstants.SEPARATOR + PathConstants.appDataDir);
			if (app > 0 && !roots.contains(path.substring(0, app)))
				roots.add(path.substring(0, app));
		}
		String external = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!roots.contains(external))
			roots.add(external);
		roots.add(context.getFilesDir().getAbsolutePath());
		if (extraDir != null)
			roots.add(extraDir);
		for (String root : roots) {
			File candidate = new File(root, relativePath);
			if (candidate.exists())
				return candidate.getAbsolutePath()
						+ (relativePath.endsWith(PathConstants.SEPARATOR) ? PathConstants.SEPARATOR : "");
		}
		return null;
	}

	/** True when the path names an existing file or folder that can be read. */
	public static boolean isPathAccessible(String path) {
		return path != null && new File(path).canRead();
	}
}
