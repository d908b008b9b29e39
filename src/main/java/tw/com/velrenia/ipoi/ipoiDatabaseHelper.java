package tw.com.velrenia.ipoi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Opens the local iPOI store: the POI table and the list of photos waiting for upload. One
 * helper is shared by the whole process, so the screens and the engine's loader thread use the
 * same connection.
 */
public class ipoiDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "ipoiDatabaseHelper";
	private static ipoiDatabaseHelper instance = null;
	private static Context instanceContext = null;

	public ipoiDatabaseHelper(Context context) {
		super(context, ipoiDBInfo.DB_NAME, null, ipoiDBInfo.DB_VERSION);
	}

	/**
	 * The shared helper, built on the application context so that no activity is kept alive by it.
	 * A new application (as in tests) gets a new helper.
	 */
	public static synchronized ipoiDatabaseHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null)
			app = context;
		if (instance == null || instanceContext != app) {
			if (instance != null)
				instance.close();
			instance = new ipoiDatabaseHelper(app);
			instanceContext = app;
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ipoiDBInfo.TABLE_POI + " ("
				+ ipoiDBInfo.POI_LID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ipoiDBInfo.POI_PID + " TEXT, "
				+ ipoiDBInfo.POI_NAME + " TEXT, "
				+ ipoiDBInfo.POI_X + " TEXT, "
				+ ipoiDBInfo.POI_Y + " TEXT, "
				+ ipoiDBInfo.POI_CATEGORY + " INTEGER NOT NULL DEFAULT 0, "
				+ ipoiDBInfo.POI_STATUS + " INTEGER NOT NULL DEFAULT 0, "
				+ ipoiDBInfo.POI_DATA + " BLOB)");
		db.execSQL("CREATE TABLE " + ipoiDBInfo.TABLE_UP_PHOTO + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ipoiDBInfo.PHOTO_LID + " INTEGER, "
				+ ipoiDBInfo.PHOTO_PID + " TEXT, "
				+ ipoiDBInfo.PHOTO_PATH + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists; a newer schema starts from an empty store.
		db.execSQL("DROP TABLE IF EXISTS " + ipoiDBInfo.TABLE_POI);
		db.execSQL("DROP TABLE IF EXISTS " + ipoiDBInfo.TABLE_UP_PHOTO);
		onCreate(db);
	}

	/**
	 * Java serialization of obj. Two equal object graphs give equal bytes, which is how the shop's
	 * cached and fresh sale lists are compared. Returns null if obj cannot be serialized.
	 */
	public static byte[] serializeObject(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "serializeObject: " + e.toString());
			return null;
		}
	}

	/**
	 * The object serializeObject wrote, or null for null, damaged or unknown data.
	 */
	public static Object deserializeObject(byte[] data) {
		if (data == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (IOException e) {
			Log.e(TAG, "deserializeObject: " + e.toString());
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "deserializeObject: " + e.toString());
		}
		return null;
	}
}
