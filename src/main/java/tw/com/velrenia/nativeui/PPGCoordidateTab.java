/*
 * Hosts two coordinate-format screens, PPGCoordWGS841 and PPGCoordWGS842, as tabs tagged
 * "wgs84_dms" and "wgs84_d", with tab captions read from string resources. The activity joins the
 * shared Papago.activities collection in onCreate and leaves it in onDestroy. On every resume it
 * checks PapagoJNI.init, and if the native side is not initialised it finishes every registered
 * activity and kills the process.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.Iterator;

public class PPGCoordidateTab extends TabActivity implements TabHost.OnTabChangeListener {

	DisplayMetrics dm = new DisplayMetrics();

	@Override
	public void onTabChanged(String strTabID)
	{
		if("wgs84_dms".equals(strTabID)){

		}
		if("wgs84_d".equals(strTabID)){

		}
	}
	
	/**
	 * Goes through TouchFunc, which only returns the superclass result, so touches behave as in a
	 * plain TabActivity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult;
		bResult = TouchFunc(event);
		return bResult;
	}

	private boolean TouchFunc(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before any content is attached, and getTabHost below
		// builds the tab content, so this call has to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		getResources();
		TabHost tabHost = getTabHost();
		Intent intent;
		String nameofTab;
		
		intent = new Intent().setClass(this, PPGCoordWGS841.class);
		nameofTab = getResources().getString(R.string.ids_native_mapcoor_gis0);
		// The tag given here is the string onTabChanged receives, so it must stay in step with the
		// checks there.
		tabHost.addTab(tabHost.newTabSpec("wgs84_dms")
						.setIndicator(nameofTab)
						.setContent(intent));

		intent = new Intent().setClass(this, PPGCoordWGS842.class);
		nameofTab = getResources().getString(R.string.ids_native_mapcoor_gis1);
		tabHost.addTab(tabHost.newTabSpec("wgs84_d")
						.setIndicator(nameofTab)
						.setContent(intent));

		tabHost.setOnTabChangedListener(this);
		
        tabHost.setCurrentTab(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the native layer is not initialised, the whole app shuts down: all tracked
		// activities are finished, the collection is emptied, and the process is killed.
		if (!PapagoJNI.init) 
		{
			Iterator<Activity> allActivities = Papago.activities.iterator();
			Activity activity = null;
			while (allActivities.hasNext()) 
			{
				activity = allActivities.next();
				activity.finish();
		    }
			Papago.activities.clear();
			
			if (PapagoJNI.init) 
				PapagoJNI.jniExit();
			
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Papago.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
