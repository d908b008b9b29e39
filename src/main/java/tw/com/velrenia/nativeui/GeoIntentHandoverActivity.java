/*
 * Acts as a pass-through entry point. Every lifecycle callback logs the current intent and its
 * stage. The work happens only in onResume, which relaunches startupactivity with the incoming
 * VIEW data and then finishes on every resume, whether or not it relaunched.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tw.com.velrenia.log.HelperUtil;

/**
 * Hands a VIEW intent's data over to startupactivity and finishes.
 */
public class GeoIntentHandoverActivity extends Activity {
	private static final String _LOG_TAG = "GeoIntentHandoverActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onCreate");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onResume");
		
		Intent intent = getIntent();
		if (intent != null){
			String action = intent.getAction();
			Uri data = intent.getData();
			// compareTo == 0 means an exact match with the action string. An intent with another
			// action or no data skips the launch but still reaches finish.
			if (action != null && action.compareTo(Intent.ACTION_VIEW)==0 && data != null) {

				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setData(data);
				i.setClass(GeoIntentHandoverActivity.this, startupactivity.class);
				// NEW_TASK with SINGLE_TOP lets an instance already at the top of its task get
				// this intent through onNewIntent instead of a new copy.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				this.startActivity(i);
			}
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onStop");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onRestart");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		HelperUtil.logDebug(_LOG_TAG, "intent = " + getIntent());
		HelperUtil.logDebug(_LOG_TAG, "onDestroy");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only logs. Without setIntent, getIntent in onResume still returns the intent that first
		// launched this activity.
		HelperUtil.logDebug(_LOG_TAG, "onNewIntent(), intent = " + intent);
	}
	
}
