/*
 * Watches for the home, recent-apps and lock key presses through the system-dialog-close broadcast
 * and passes them to one listener. setOnHomePressedListener must come before startWatch, since it
 * creates the receiver that startWatch registers. stopWatch unregisters it. Inside the receiver,
 * the broadcast's "reason" extra chooses which listener method runs.
 */
package tw.com.velrenia.nativeui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import tw.com.velrenia.log.HelperUtil;

public class HomeKeyWatch {
	static final String TAG = "PAPAGO!Life";
	private Context mContext;
	private IntentFilter mFilter;
	private OnHomePressedListener mListener;
	private InnerRecevier mRecevier;

	public HomeKeyWatch(Context context) {
		mContext = context;
		mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
		// startWatch does nothing until this creates the receiver.
		mRecevier = new InnerRecevier();
	}

	public void startWatch() {
		try {
			if (mRecevier != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// From Android 13 the receiver is registered as not exported. The two older
					// branches make the same call. A failed registration is logged, not thrown, so
					// the caller cannot tell it failed.
					mContext.registerReceiver(mRecevier, mFilter, Context.RECEIVER_NOT_EXPORTED);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mContext.registerReceiver(mRecevier, mFilter);
				} else {
					mContext.registerReceiver(mRecevier, mFilter);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "startWatch fail: " + e);
			e.printStackTrace();
		}
	}

	public void stopWatch() {
		if (mRecevier != null) {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered, for example on a second stopWatch or when startWatch failed.
			mContext.unregisterReceiver(mRecevier);
		}
	}

	class InnerRecevier extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		final String SYSTEM_DIALOG_REASON_POWER_KEY = "lock";
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// "homekey", "recentapps" and "lock" each map to one callback. Any other reason,
			// "globalactions" included, is only logged. A missing reason is ignored.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					HelperUtil.logInfo(TAG, "receive action:" + action + ",reason:"+reason);
					if (mListener != null) {
						if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
							mListener.onHomePressed();
						}
						else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
							mListener.onHomeLongPressed();
						}
						else if (reason.equals(SYSTEM_DIALOG_REASON_POWER_KEY)) {
							mListener.onPowerPressed();
						}
					}
				}
			}

		}
	}

	/**
	 * Home key listener
	 *
	 */
	public interface OnHomePressedListener {
		public void onHomePressed();
		public void onHomeLongPressed();
		public void onPowerPressed();
	}
}
