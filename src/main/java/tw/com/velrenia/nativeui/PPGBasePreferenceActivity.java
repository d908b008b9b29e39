/*
 * Base for preference screens. Each instance joins Papago.activities, keeps the screen on and full
 * screen, logs its lifecycle and requests garbage collection. Unlike the other bases it does not
 * restart the native process in onCreate, but its onResume applies the same background recovery
 * and native-init shutdown. It also acts as its own preference change and click listener.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;

import tw.com.velrenia.log.HelperUtil;

public class PPGBasePreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
    private static final String _LOG_TAG = "PPGBaseActionBarActivity";
    protected Menu KEYMAINMENU = null;
    protected SubMenu KEYSUBMENU = null;
	
	/**
	 * Finishes every registered activity and clears the list at once.
	 */
	public void ClearActivityList()
	{
		for (Activity act : Papago.activities) 
		{
			act.finish();
		}
	    Papago.activities.clear();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		HelperUtil.logError(_LOG_TAG, "onCreate(), intent = " + getIntent());
		
		System.gc();
		// Registration is undone in onDestroy. Until then, the resume shutdown and
		// ClearActivityList can finish this screen.
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					  WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		HelperUtil.logError(_LOG_TAG, "onDestroy(), intent = " + getIntent());
		Papago.activities.remove(this);
		System.gc();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		HelperUtil.logError(_LOG_TAG, "onConfigurationChanged(), intent = " + getIntent());
		System.gc();
	}
	
	@Override
	public void onResume()
	{	
		super.onResume();
		HelperUtil.logError(_LOG_TAG, "onResume(), intent = " + getIntent());
		System.gc();
		
		// Cleared inside, so the location request, native restart and notification cancel happen
		// once per return from background.
		if (
			Papago.inBackground
			)
		{
			PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
			HelperUtil.logInfo(_LOG_TAG, "requestLocationUpdates");
			
			Papago.inBackground = false;
			
			PapagoJNI.ReStartJNIProc();

			if (
				Papago.notificationManager != null
				)
			{
				Papago.notificationManager.cancelAll();
			}
		}
		
		// Native side not initialised: close every activity and kill the process
		if (
			!PapagoJNI.init
			)
		{
			for (Activity act : Papago.activities) 
			{
				act.finish();
			}
		    Papago.activities.clear();
			
			if (PapagoJNI.init == true)
			{
				PapagoJNI.jniExit();
			}
			
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	@Override 
	public void onLowMemory() 
	{
		super.onLowMemory();
		HelperUtil.logError(_LOG_TAG, "onLowMemory(), intent = " + getIntent());
		System.gc();
	}
	
	@Override 
	protected void onStop()
	{
		super.onStop();
		HelperUtil.logError(_LOG_TAG, "onStop(), intent = " + getIntent());
		System.gc();
	}

	/**
	 * Returning false tells the framework to discard the new value, so a preference using this
	 * listener rejects every change unless a subclass overrides it.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	/**
	 * Returning false leaves the click unhandled, so the preference's default click handling still
	 * runs.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
