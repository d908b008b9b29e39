/*
 * Base action bar activity whose subclasses join the shared Papago.activities list, keep the
 * screen on and full screen, and restart the native process when they are created. Each lifecycle
 * callback logs the intent and requests garbage collection. On resume it clears background state
 * when Papago.inBackground is set, and it shuts the whole process down when PapagoJNI.init is
 * false. Volume keys drive the music stream. The menu key opens KEYSUBMENU through KEYMAINMENU
 * once a subclass has set both. GetPassTimeFromat turns elapsed time into text.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.Date;

import tw.com.velrenia.log.HelperUtil;

public class PPGBaseActionBarActivity extends SherlockActivity 
{
    private static final String _LOG_TAG = "PPGBaseActionBarActivity";
    /**
     * Both stay null until a subclass assigns them, and while either is null the menu key is
     * swallowed without opening anything.
     */
    protected Menu KEYMAINMENU = null;
    protected SubMenu KEYSUBMENU = null;
	/**
	 * Built when the activity is constructed, so it posts to the thread that created the instance.
	 */
	public Handler hShowMenu = new Handler();
	
	// Opens the submenu through the main menu (posted from the menu key)
	private final Runnable rShowMenu = new Runnable() {
		@Override
		public void run() {
			KEYMAINMENU.performIdentifierAction(KEYSUBMENU.getItem().getItemId(), 1);
		}
	};
	
	/**
	 * Finishes every registered activity and then empties the list at once, so the list is already
	 * empty before each finished activity reaches onDestroy.
	 */
	public void ClearActivityList()
	{
		for (Activity act : Papago.activities) 
		{
			act.finish();
		}
	    Papago.activities.clear();
	}
	
	/**
	 * Adding this instance to Papago.activities, which onDestroy undoes, is what lets
	 * ClearActivityList and the resume shutdown reach it.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		HelperUtil.logError(_LOG_TAG, "onCreate(), intent = " + getIntent());
		
		System.gc();
		Papago.activities.add(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        					  WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setTheme(R.style.Theme_Papago);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        
        PapagoJNI.ReStartJNIProc();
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
		
		// Runs once per return from background because the flag is cleared inside. It requests
		// location updates again, restarts the native process and cancels all notifications if a
		// manager exists.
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
			
			// Ends the process, so nothing after this in onResume or its caller runs.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Volume keys change the music stream and are consumed here.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			((AudioManager) getSystemService(Activity.AUDIO_SERVICE)).
			adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
	    }
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			((AudioManager) getSystemService(Activity.AUDIO_SERVICE)).
			adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		
		// The menu key is always consumed. When both menus are set, the submenu opens 50 ms later
		// on hShowMenu rather than inside this key callback.
		if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			if (KEYMAINMENU != null && KEYSUBMENU != null)
			{
				hShowMenu.postDelayed(rShowMenu, 50);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Whole seconds between the dates pick the unit: under 60 gives seconds, under 3600 minutes,
	 * under 86400 hours, and anything else days, each by integer division. Example: 7,500,000 ms
	 * is 7500 s, which falls in the hour branch as 7500/3600 = 2. A startdate later than date
	 * gives a negative count, which lands in the seconds branch.
	 */
	protected String GetPassTimeFromat(Date date, Date startdate)
	{
		Long passtimes = (date.getTime() - startdate.getTime()) / 1000;
		if (passtimes < 60)
		{
			return String.format(getResources().getString(R.string.ids_native_string_ultima_paevent_passtime_sec), passtimes);
		}
		else if (passtimes < 3600)
		{
			return String.format(getResources().getString(R.string.ids_native_string_ultima_paevent_passtime_min), (passtimes/60));
		}
		else if (passtimes < 86400)
		{
			return String.format(getResources().getString(R.string.ids_native_string_ultima_paevent_passtime_hour), (passtimes/3600));
		}
		else
		{
			return String.format(getResources().getString(R.string.ids_native_string_ultima_paevent_passtime_day), (passtimes/86400));
		}
	}
}
