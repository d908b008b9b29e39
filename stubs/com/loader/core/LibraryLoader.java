/*
 * Stand-in for the outside native-library loader (com.loader.core), which no registry serves:
 * it loads the named native library through System.loadLibrary.
 */
package com.loader.core;

import android.content.Context;

public class LibraryLoader {
	public static void load(Context context, String libraryName) {
		System.loadLibrary(libraryName);
	}
}
