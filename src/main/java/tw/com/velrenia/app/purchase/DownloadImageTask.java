package tw.com.velrenia.app.purchase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one image, given to execute as its URL, into the ImageView the task was made with. The
 * shop's database is asked first; a downloaded image is stored there, so it shows offline later.
 * On failure the view is left as it was.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
	private static final String TAG = "DownloadImageTask";
	private final Context context;
	private final ImageView imageView;

	public DownloadImageTask(Context context, ImageView imageView) {
		this.context = context;
		this.imageView = imageView;
	}

	@Override
	protected Drawable doInBackground(String... urls) {
		if (urls == null || urls.length == 0 || urls[0] == null || urls[0].length() == 0)
			return null;
		String url = urls[0];
		DatabaseHelper db = new DatabaseHelper(context);
		try {
			byte[] cached = db.getImage(url);
			if (cached != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(cached, 0, cached.length);
				if (bitmap != null)
					return new BitmapDrawable(context.getResources(), bitmap);
			}
			Bitmap bitmap = download(url);
			if (bitmap == null)
				return null;
			Drawable d = new BitmapDrawable(context.getResources(), bitmap);
			db.insertImage(d, url);
			return d;
		} catch (Exception e) {
			Log.e(TAG, url + ": " + e.toString());
			return null;
		} finally {
			db.close();
		}
	}

	@Override
	protected void onPostExecute(Drawable result) {
		if (result != null && imageView != null)
			imageView.setImageDrawable(result);
	}

	private static Bitmap download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
