package tw.com.velrenia.storage;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

/**
 * File helpers: finding a cached file in the storage places, deleting and copying trees.
 */
public class FileUtil {
	/**
	 * Returns the absolute path of fileName in folder dir of the first storage place (or of
	 * extraDir) that holds it, or null.
	 */
	public static String findCachedFile(String fileName, String dir, String extraDir, Context context) {
		return PathFinder.find(dir + PathConstants.SEPARATOR + fileName, extraDir, context);
	}

	/** Closes c when it isn't null; a failure to close is ignored. */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/** Deletes a file, or a folder with everything in it; true when nothing is left. */
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		return file.delete() || !file.exists();
	}

	/** Copies a file, or a folder with everything in it, over target. */
	public static void copyRecursively(File source, File target) {
		try {
			if (source.isDirectory()) {
				target.mkdirs();
				String[] names = source.list();
				if (names != null)
					for (String name : names)
						copyRecursively(new File(source, name), new File(target, name));
			} else {
				InputStream in = new FileInputStream(source);
				try {
					OutputStream out = new FileOutputStream(target);
					try {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) > 0)
							out.write(buffer, 0, len);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
