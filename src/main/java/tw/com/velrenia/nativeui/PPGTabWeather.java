/*
 * Builds a tab screen of seven tabs, each hosting its own activity through an Intent, and opens on
 * the first tab. Each tab gets a tag, a label from string resources and the same loading drawable
 * as its indicator. The activity registers itself in Papago.activities on creation and removes
 * itself on destruction. On each resume it checks PapagoJNI.init, and when that is false it
 * finishes every registered activity and ends the process.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TabHost;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

public class PPGTabWeather extends TabActivity implements
		TabHost.OnTabChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Papago.activities.add(this);
		//Prevent screen off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost

		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, PPGParkingInfoXY.class);
		String strparkingbyxy=getResources().getString(R.string.ids_native_parkinginfo_by_xy);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("parkinfoxy").setIndicator(strparkingbyxy,
				res.getDrawable(R.drawable.loading)).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		String strparkinginfocitytown=getResources().getString(R.string.ids_native_parkinginfo_by_citytown);
		intent = new Intent().setClass(this, PPGParkingInfoArea.class);
		spec = tabHost.newTabSpec("parkinfoarea").setIndicator(strparkinginfocitytown,
				res.getDrawable(R.drawable.loading)).setContent(intent);
		tabHost.addTab(spec);

		String strweather=getResources().getString(R.string.ids_native_weather_type_today);
		intent = new Intent().setClass(this, PPGRealInfoWeather.class);
		spec = tabHost.newTabSpec("weatherinfo").setIndicator(strweather,
						res.getDrawable(R.drawable.loading))
				.setContent(intent);
		tabHost.addTab(spec);
		
		
		String strweatherweek=getResources().getString(R.string.ids_native_weather_type_weeks);
		intent = new Intent().setClass(this, PPGWeatherWeek.class);
		spec = tabHost.newTabSpec("weatherweek")
				.setIndicator(strweatherweek,
						res.getDrawable(R.drawable.loading))
				.setContent(intent);
		tabHost.addTab(spec);
		
		String strroadcond=getResources().getString(R.string.ids_native_roadcondition);
		intent = new Intent().setClass(this, PPGRoadCondition.class);
		spec = tabHost.newTabSpec("roadCondition").setIndicator(strroadcond,
						res.getDrawable(R.drawable.loading))
				.setContent(intent);
		tabHost.addTab(spec);

		String strFreewaycond=getResources().getString(R.string.ids_native_highway_roadcondition);
		intent = new Intent().setClass(this, PPGHighWayRoadCondition.class);
		spec = tabHost.newTabSpec("hwroadCondition").setIndicator(strFreewaycond,
						res.getDrawable(R.drawable.loading))
				.setContent(intent);
		tabHost.addTab(spec);

		String strCCTV=getResources().getString(R.string.ids_native_highway_cctv);
		intent = new Intent().setClass(this, PPGCCTVList.class);
		spec = tabHost.newTabSpec("CCTVList").setIndicator(strCCTV,
						res.getDrawable(R.drawable.loading))
				.setContent(intent);
		tabHost.addTab(spec);
		
		tabHost.setOnTabChangedListener(this);
		// Opens the first tab added, the parking-by-coordinates one.
		tabHost.setCurrentTab(0);
	}

	@Override
	public void onResume() {
		super.onResume();
    	// When the native layer reports it is not initialised, every registered activity is
    	// finished and the list is cleared before the process is killed.
    	if(!PapagoJNI.init) {
    		for (Activity item : Papago.activities){
    			item.finish();
    		}
    		Papago.activities.clear();
    		if (PapagoJNI.init) {
    			PapagoJNI.jniExit();	
    		}
    		// Ends the whole process, so nothing after this line runs.
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}	
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes this host and its tabs; the key is still passed on to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {       	
        	finish();
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onDestroy(){
            super.onDestroy();
            // Removed here so a later shutdown loop does not try to finish an activity that is
            // already destroyed.
            Papago.activities.remove(this);
    }	

	@Override
	public void onTabChanged(String tabId) {
		if ("roadCondition".equals(tabId)) {

		}
		if ("weatherinfo".equals(tabId)) {

		}

	}
}
