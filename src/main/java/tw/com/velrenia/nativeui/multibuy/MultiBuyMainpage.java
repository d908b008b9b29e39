/*
 * Entry page of the multi-buy flow, with register, buy and try actions wired from the layout.
 * Register opens the register page, buy opens the store listing, and try starts a trial and then
 * routes onward: to the introduction pages on the first run, otherwise to a geo URI hand-off or
 * the main menu. The try path then starts navigation in the native layer, resets registration
 * state and finishes this page. The introduction flag lives in shared preferences that the
 * register page also reads and writes.
 */
package tw.com.velrenia.nativeui.multibuy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.pelnevan.FlipActivity;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

public class MultiBuyMainpage extends PPGBaseActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_buy_mainpage);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		// Back is consumed, so this page cannot be dismissed without choosing an action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void BTN_Click_MBMP_REGISTER(View v) {
		Intent it =new Intent();
		it.setClass(MultiBuyMainpage.this, MultiBuyRegisterPage.class);
		startActivity(it);
		
	}

	public void BTN_Click_MBMP_BUY(View v) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse("https://play.google.com/store/apps/details?id=com.ixretix.M11_Int"));
		// Restricting the intent to the com.android.vending package makes the Play Store app
		// handle the listing.
		goToMarket.setPackage("com.android.vending");
		startActivity(goToMarket);
	}
	
	public void BTN_Click_MBMP_TRY(View v) {
		// The trial is registered before routing, so the screens launched next already see it.
		PapagoJNI.RegisterTry();
		
		SharedPreferences prefs = getSharedPreferences( "com.ixretix.M11General_preferences", 0);
        boolean bIntroduction = prefs.getBoolean("bIntroduction_s1dot001dot009", false);
		// The flag stays false only until the first trial or registration, so the introduction
		// pages show once; the flag is committed before they start.
		if(!bIntroduction)
		{
			//store flag
			getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
		// goto page1
			Intent intent=new Intent();     
			intent.setClass(MultiBuyMainpage.this, FlipActivity.class);
			startActivity(intent);
		}
		else
		{    
			// handle geo uri intent
			if (!handleGeoUriIntent(getIntent()))
			{
				// go to main menu
				launchMainMenu();
			}
		}    
		
    	// These run after every branch of the routing, and then the page finishes itself.
    	PapagoJNI.Jni_StartNavigation();
    	Papago.initRegisterState();
    	Papago.registDialogShown = false;
    	
		finish();
		
	}
	
	/**
	 * Returns true only when it started the main menu for a geo URI, and the caller then skips the
	 * plain main menu launch. The intent qualifies only when its action is MAIN and it carries
	 * data.
	 */
	private boolean handleGeoUriIntent(Intent intent){
		String action = intent.getAction();
	    Uri data = intent.getData();
	    try{
		    if(action != null && action.compareTo(Intent.ACTION_MAIN) == 0 && data != null){
		    	HelperUtil.logDebug("Papago", data.toString());
		    	// A URI that cannot be parsed throws IllegalArgumentException, which is caught
		    	// below and turns into false.
		    	CoordinateFormatter coordinateFormatter = CoordinateFormatter.fromUri(data);
		    	PoiLocation poiLocation = coordinateFormatter.toPoiLocation();
		    	if(poiLocation.name == null){
		    		poiLocation.name = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
		    	}
	    		
	    		// The new intent carries the original URI as data under a custom action, not the
	    		// parsed location.
	    		intent = new Intent();
		    	intent.setAction("tw.com.velrenia.nativeui.MAIN_MENU_LAUNCH_FUNC_LIST_FROM_INTENT");
		    	intent.setData(data);
		    	intent.setClass(this, MainMenu_S1.class);
				startActivity(intent);
		    	return true;
		    }
	    } catch(IllegalArgumentException e){
	    	HelperUtil.logWarning("Papago", "GeoUri parsing error - _handleGeoUriIntentAction()");
	    }
	    return false;
	}
	
	void launchMainMenu() {
		try {
			Intent intent = new Intent();
			intent.setClass(this, MainMenu_S1.class);
			// Passes the trial date from the native layer to the main menu; a NullPointerException
			// while launching is only logged.
			intent.putExtra("TrialDay", PapagoJNI.Jni_GetRegTdate());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (NullPointerException e) {
			HelperUtil.logDebug("Papago", "Papago.java go to MainMenu "+ e.toString());
		}
	}// launchMainMenu()
}
