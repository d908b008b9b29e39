package com.ixretix.start;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import android.content.res.AssetManager;

/**
 * A fix to the host: Android lists the direct entries of an asset folder, where Robolectric lists
 * every file below it by its path. This answers as Android does (Papago copies its speech data
 * folder entry by entry).
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
		if (all == null)
			return null;
		Set<String> entries = new LinkedHashSet<String>();
		for (String entry : all)
			entries.add(entry.contains("/") ? entry.substring(0, entry.indexOf('/')) : entry);
		return entries.toArray(new String[0]);
	}
}
