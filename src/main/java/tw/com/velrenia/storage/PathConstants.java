package tw.com.velrenia.storage;

import java.io.File;

/**
 * Names shared by the storage helpers: the path separator, the application's package and the
 * folder, relative to a storage volume's root, under which apps keep their own files.
 */
public class PathConstants {
	public static final String SEPARATOR = File.separator;
	public static final String PACKAGE_NAME = "com.ixretix.M11General";
	public static final String appDataDir = "Android" + SEPARATOR + "data" + SEPARATOR;
}
