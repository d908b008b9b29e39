package tw.com.velrenia.app.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import tw.com.velrenia.ipoi.ipoiDatabaseHelper;

/**
 * The shop's offline copy: sale lists stored whole under a key (the shop URL), and product images
 * stored as PNG under their URL.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DB_NAME = "onlineshop.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_OBJ = "SALE_OBJ";
	private static final String OBJ_KEY = "OBJ_KEY";
	private static final String OBJ_DATA = "OBJ_DATA";

	private static final String TABLE_IMAGE = "SALE_IMAGE";
	private static final String IMAGE_URL = "IMAGE_URL";
	private static final String IMAGE_DATA = "IMAGE_DATA";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_OBJ + " (" + OBJ_KEY + " TEXT PRIMARY KEY, " + OBJ_DATA + " BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_IMAGE + " (" + IMAGE_URL + " TEXT PRIMARY KEY, " + IMAGE_DATA + " BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a cache: a new schema starts empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJ);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
		onCreate(db);
	}

	/**
	 * The sale list stored under key, or null if there is none or it cannot be read back.
	 */
	public SaleItemListData getObj(String key) {
		Cursor cursor = getReadableDatabase().query(TABLE_OBJ, new String[] { OBJ_DATA },
				OBJ_KEY + " = ?", new String[] { key }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;
			Object obj = ipoiDatabaseHelper.deserializeObject(cursor.getBlob(0));
			return (obj instanceof SaleItemListData) ? (SaleItemListData) obj : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the sale list under key, replacing what was there.
	 */
	public void insertObj(SaleItemListData obj, String key) {
		byte[] data = ipoiDatabaseHelper.serializeObject(obj);
		if (data == null)
			return;
		ContentValues values = new ContentValues();
		values.put(OBJ_KEY, key);
		values.put(OBJ_DATA, data);
		getWritableDatabase().insertWithOnConflict(TABLE_OBJ, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Drops every stored sale list; the images stay.
	 */
	public void DeleteObj() {
		getWritableDatabase().delete(TABLE_OBJ, null, null);
	}

	/**
	 * Drops the sale lists and the images.
	 */
	public void cleanAllData() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_OBJ, null, null);
		db.delete(TABLE_IMAGE, null, null);
	}

	/**
	 * Stores the image as PNG under url, replacing what was there. A drawable without size is
	 * skipped.
	 */
	public void insertImage(Drawable d, String url) {
		byte[] png = toPng(d);
		if (png == null) {
			Log.w(TAG, "insertImage: no image for " + url);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(IMAGE_URL, url);
		values.put(IMAGE_DATA, png);
		getWritableDatabase().insertWithOnConflict(TABLE_IMAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The PNG bytes stored under url, or null.
	 */
	public byte[] getImage(String url) {
		Cursor cursor = getReadableDatabase().query(TABLE_IMAGE, new String[] { IMAGE_DATA },
				IMAGE_URL + " = ?", new String[] { url }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static byte[] toPng(Drawable d) {
		if (d == null)
			return null;
		Bitmap bitmap;
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			bitmap = ((BitmapDrawable) d).getBitmap();
		} else {
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			if (w <= 0 || h <= 0)
				return null;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, w, h);
			d.draw(canvas);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}
}
