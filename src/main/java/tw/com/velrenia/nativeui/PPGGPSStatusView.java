/*
 * Shows live GPS status: the satellite view, a date and time, longitude and latitude, and whether
 * the fix comes from network, Bluetooth or GPS. It reads static state held in PapagoJNI:
 * satelliteList, location and m_bGPSUpdataStatus. onResume inflates the layout, picks a background
 * by orientation, binds the views and starts a Handler loop. That loop calls update() first after
 * 100 ms and then every 500 ms. onPause removes the pending callback, so the screen stays idle
 * while it is not in front.
 */
package tw.com.velrenia.nativeui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PPGGPSStatusView extends PPGBaseActivity {
	GPSView mGPSView;
	private TextView m_tv_Date = null;
	private TextView m_tv_Time = null;
	private TextView m_tv_Coor_x = null;
	private TextView m_tv_Coor_y = null;
	private Location m_lastlocation = null;
	/**
	 * Created while the activity is constructed on the main thread, so updateTimer runs there and
	 * may touch views directly.
	 */
	private final Handler handler = new Handler();

	private void update() {
		if (PapagoJNI.satelliteList.size() != 0) {
			mGPSView.repaintSatellites(PapagoJNI.satelliteList);
		}

		// A fix is shown only when a location exists and the update flag is set. Otherwise the
		// else branch shows the device clock with blank coordinates.
		if ((PapagoJNI.location != null) && (PapagoJNI.m_bGPSUpdataStatus == true)) {
			boolean bUsePDA = true;

			// The check compares object identity. If the same Location object was shown on the
			// previous tick, the device clock is used so the time keeps advancing. Example: tick 1
			// gets L1 and shows L1's time; tick 2 still has L1 and shows new Date().
			if ((m_lastlocation != null) && (m_lastlocation == PapagoJNI.location)) {
				bUsePDA = false;
			}
			// The views are bound only in onResume, so until then this branch stops here without
			// writing anything.
			if ((m_tv_Date == null) || (m_tv_Time == null) || (m_tv_Coor_x == null) || (m_tv_Coor_y == null)) {
				return;
			}
			m_tv_Date.setText(new SimpleDateFormat("yyyy-MM-dd").format(bUsePDA ? new Date(PapagoJNI.location.getTime()) : new Date()));
			m_tv_Time.setText(new SimpleDateFormat("HH:mm:ss").format(bUsePDA ? new Date(PapagoJNI.location.getTime()) : new Date()));
			// FORMAT_DEGREES yields plain decimal degrees, for example "121.5". Longitude goes in
			// the x field and latitude in the y field.
			m_tv_Coor_x.setText(Location.convert(PapagoJNI.location.getLongitude(), Location.FORMAT_DEGREES));
			m_tv_Coor_y.setText(Location.convert(PapagoJNI.location.getLatitude(), Location.FORMAT_DEGREES));
			if (PapagoJNI.m_bGPSUpdataStatus == true && PapagoJNI.location != null) {
				// The provider name picks the status text. "network" and "BT_GPS" match ignoring
				// case, and any other provider is reported as GPS.
				if (PapagoJNI.location.getProvider().toString().equalsIgnoreCase("network")) {
					((TextView) this.findViewById(R.id.gpsstatus_txt_gpsstatus)).setText(this.getResources().getString(R.string.ids_native_gps_status_on_NETWORK));
				} else if (PapagoJNI.location.getProvider().toString().equalsIgnoreCase("BT_GPS")) {
					((TextView) this.findViewById(R.id.gpsstatus_txt_gpsstatus)).setText(this.getResources().getString(R.string.ids_native_gps_status_on_BT));
				} else {
					((TextView) this.findViewById(R.id.gpsstatus_txt_gpsstatus)).setText(this.getResources().getString(R.string.ids_native_gps_status_on_GPS));
				}

			} else {
				((TextView) this.findViewById(R.id.gpsstatus_txt_gpsstatus)).setText(this.getResources().getString(R.string.ids_native_gps_status_off));
			}

			// Stored so the next tick can tell an unchanged fix apart by identity.
			m_lastlocation = PapagoJNI.location;
		} else {
			m_tv_Date.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			m_tv_Time.setText(new SimpleDateFormat("HH:mm:ss").format(new Date()));
			m_tv_Coor_x.setText("");
			m_tv_Coor_y.setText("");
			((TextView) this.findViewById(R.id.gpsstatus_txt_gpsstatus)).setText(this.getResources().getString(R.string.ids_native_gps_status_off));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// GetDefaultDisplay a DisplayMetrics object and initialize it
		// to the screen metrics (width, height, etc) of the activities
		// default display.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The layout is inflated again on every resume, so the view fields below are re-bound each
		// time and never point at an old hierarchy.
		this.setContentView(R.layout.gps_status);
		// Orientation is taken from raw pixel sizes. Height greater than width counts as portrait,
		// and a square or wider screen gets the landscape background.
		if (metrics.heightPixels > metrics.widthPixels)// portrait
		{
			findViewById(R.id.gpsstatus_bg).setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.bg_gps_pro, Bitmap.Config.RGB_565, 2)));
		} else {
			findViewById(R.id.gpsstatus_bg).setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.bg_gps_land, Bitmap.Config.RGB_565, 2)));
		}
		mGPSView = (GPSView) findViewById(R.id.GPSView);
		m_tv_Date = (TextView) findViewById(R.id.gpsstatus_txt_date);
		m_tv_Time = (TextView) findViewById(R.id.gpsstatus_txt_time);
		m_tv_Coor_x = (TextView) findViewById(R.id.gpsstatus_txt_corr_x);
		m_tv_Coor_y = (TextView) findViewById(R.id.gpsstatus_txt_corr_y);
		// Removing first keeps at most one pending callback, even if onResume runs more than once.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 100);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(updateTimer);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops this screen from the shared Papago.activities list, which other screens iterate to
		// finish every tracked activity.
		Papago.activities.remove(this);
	}

	/**
	 * Reschedules itself after each update, so the chain runs until removeCallbacks is called in
	 * onPause.
	 */
	private final Runnable updateTimer = new Runnable() {
		public void run() {
			PPGGPSStatusView.this.update();
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
