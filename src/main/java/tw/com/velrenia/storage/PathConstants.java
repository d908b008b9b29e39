package tw.com.velrenia.storage;

import java.io.File;

/**
 * Names shared by the storage helpers: the path separator and the application's package.
 */
public class PathConstants {
	public static final String SEPARATOR = File.separator;
	public static final String PACKAGE_NAME = "com.ixretix.M11General";
}
