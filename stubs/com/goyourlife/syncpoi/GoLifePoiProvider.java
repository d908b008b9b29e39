/*
 * Replacement of the content provider of the GoLife POI sync app, another app that can't be had
 * here. It answers the one query the iPOI edit screen makes, QUERY_SAVE_FOLDER, with the folder
 * where the sync app keeps the POI photos it syncs (GoLifePhoto/<LocalID>/ below it), made on
 * the device's storage. Nothing here uploads, so a photo handed over with PHOTO_INSERT_A_PHOTO
 * is not taken (null), which the edit screen allows. The start command and the tests that open
 * the screen register it under the sync app's authority.
 */
package com.goyourlife.syncpoi;

import java.io.File;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

public class GoLifePoiProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (!"QUERY_SAVE_FOLDER".equals(uri.getLastPathSegment()))
			return null;
		File folder = new File(Environment.getExternalStorageDirectory(), "GoLifeSync");
		folder.mkdirs();
		MatrixCursor row = new MatrixCursor(new String[] { "SAVE_FOLDER" });
		row.addRow(new Object[] { folder.getAbsolutePath() });
		return row;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
