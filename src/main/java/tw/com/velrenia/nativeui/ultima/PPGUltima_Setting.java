/*
 * Shows the signed-in user's account settings from a preference XML. onCreate sends a getUserInfo
 * request only when a gid is present. The reply reaches ULTIMA_PAREQUEST_Handler, which stores it
 * in the static MyPauserInfoOnLine, saves it locally and calls SetDefaultData to fill summaries
 * and attach listeners. Each preference change edits MyPauserInfoOnLine, saves it, pushes it with
 * updateUserInfo and asks for the user info again, so the screen refreshes through the same
 * handler. The pdWaitSync spinner is shown before each request and hidden when the reply is
 * handled.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.nativeui.Adapter_SelectIconView;
import tw.com.velrenia.nativeui.ipoi.PPGiPOICountData;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.model.UserInfo;
import tw.com.velrenia.ultima.api.Facebook_Function;
import tw.com.velrenia.ultima.api.UltimaApi;

public class PPGUltima_Setting extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Static, so every instance of this screen shares it. It stays null until the first successful
	 * fetch, and both preference listeners refuse to act while it is null.
	 */
	public static UserInfo MyPauserInfoOnLine; // 這份資料必須隨時與server保持一致 , 只有當自己要修改時才能修改
	/**
	 * Static and owned by the instance that created it. onDestroy clears it only for that
	 * instance, and handleMessage drops messages once the field points to a different handler.
	 */
	public static ULTIMA_PAREQUEST_Handler mRequestHandler;
	/**
	 * Created once in onCreate, and only when a gid exists. It is bound to mRequestHandler, so its
	 * replies arrive in handleMessage.
	 */
	UltimaApi API = null;
	ProgressDialog pdWaitSync = null;
	/**
	 * Always dismisses the current spinner first, then builds a new non-cancelable one only when
	 * bShow is true, so calling with false simply hides it. It runs on the UI thread, so the
	 * handler and other callbacks can call it.
	 */
	void showProgressDialog(final boolean bShow, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if( pdWaitSync != null ) {
					pdWaitSync.dismiss();
					pdWaitSync = null;
				}
				if( bShow ) {
					pdWaitSync = new ProgressDialog(PPGUltima_Setting.this);
					pdWaitSync.setIcon(R.drawable.icon_logo);
					pdWaitSync.setTitle(R.string.app_name);
					pdWaitSync.setMessage(message);
					pdWaitSync.setCancelable(false);
					pdWaitSync.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
					pdWaitSync.show();
				}
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys adjust the music stream with the system volume UI and a sound, and
        // returning true consumes the key so the default handling does not run.
        if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        }
        if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The handler is dropped only if it belongs to this instance, so a newer instance keeps
		// its own. Removing queued messages stops late replies from reaching a destroyed activity.
		if( mRequestHandler != null && mRequestHandler.getOuter() == this ) {
			mRequestHandler.removeCallbacksAndMessages(null);
			mRequestHandler = null;
		}
		// Hides any spinner still attached to this finishing window.
		showProgressDialog(false, "");
		Papago.activities.remove(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Label L = new Label();
        L.first = "function";
        L.second = "mainmenu_mygolife_account";
        // Records a breadcrumb for entering this screen.
        PapagoJNI.Ultima_OOM_API.addBreadCrumb( L );
        
		// Registers in the shared activity list so onResume can finish every screen at once when
		// the native layer is not initialised.
		Papago.activities.add(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        addPreferencesFromResource(R.xml.ultima_mygolife_setting_menu);
        
    	// The login check runs before Ultima_gid is read. With an empty gid no request is sent and
    	// SetDefaultData never runs, so the preferences are left unbound.
    	PapagoJNI.mActivity.checkUltimaLogin();
        if (PapagoJNI.Ultima_gid != null && PapagoJNI.Ultima_gid.length()!= 0) {
			if( API == null ) {
				mRequestHandler = new ULTIMA_PAREQUEST_Handler();
				API = new UltimaApi(mRequestHandler);
				API.setDebugMode(false);
			}
			// Shown before the request; the handler hides it when the reply arrives.
			showProgressDialog(true, getString(R.string.alert_dialog_connecting));
			API.getUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
	        
        }
        
    }
    
    @Override
    public void onResume() {
		// On return from the background, this restarts location updates and native processing and
		// clears all notifications, then resets the flag so it runs once.
		if (Papago.inBackground) {
			PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
			Papago.inBackground = false;
			PapagoJNI.ReStartJNIProc();
			if( Papago.notificationManager != null ) {
				Papago.notificationManager.cancelAll();
			}
		}
    	super.onResume();
		// If the native layer is not initialised, every registered activity is finished and the
		// process is killed.
		if( PapagoJNI.init == false ) {
		    for( Activity activity : Papago.activities ) {
		    	activity.finish();
		    }
		    Papago.activities.clear();
		    if( PapagoJNI.init ) {
		    	PapagoJNI.jniExit();
		    }
			android.os.Process.killProcess(android.os.Process.myPid());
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
    
    public final class ULTIMA_PAREQUEST_Handler extends Handler {
		private PPGUltima_Setting getOuter() {
			return PPGUltima_Setting.this;
		}

		@Override
		public void handleMessage(Message msg) {
			// Ignores replies delivered to a handler that has since been replaced.
			if( mRequestHandler != this ) {
				return;
			}
			// what 1: user info request finished; arg1 1: success, 2: internet problem
			if( msg.what == 1 ) {
				if( msg.arg1 == 1 ) {
					showProgressDialog(false, "");
					// The success reply carries a UserInfo in obj, which becomes the shared copy
					// and is saved locally.
					MyPauserInfoOnLine = (UserInfo)msg.obj;
					PapagoJNI.mActivity.saveUltimaUser(MyPauserInfoOnLine);
				} 
				else if( msg.arg1 == 2 ) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.ids_network_status_not_connection), Toast.LENGTH_SHORT).show();
				}
				// Runs for every what == 1 outcome. After a failure it falls back on the locally
				// saved user, because SetDefaultData reads getUltimaUser rather than
				// MyPauserInfoOnLine.
				SetDefaultData();
				showProgressDialog(false, "");
			}
		}
	};
	
	/**
	 * Fills the screen from the locally saved user and finishes the activity if there is none. It
	 * may launch a mileage share first, then binds listeners and summaries. The catch wraps the
	 * whole body, so an IOException skips the remaining bindings.
	 */
	void SetDefaultData() {
		try {
		UserInfo PausetInfoOnLine = PapagoJNI.mActivity.getUltimaUser();
		if( PausetInfoOnLine == null )
		{			
			Toast.makeText(PPGUltima_Setting.this, "PAUSER Info Error", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// check mileage uplimt 
		if( PausetInfoOnLine.mileage.length() > 0 ) {
			if( getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE).getBoolean("bShareMileage", false) ) {
				// Distance since the last share, for example a server mileage of 1250.5 minus a
				// stored 900 gives 350.5, which is above 300 and triggers a share.
				float fMyMileage = Float.valueOf(PausetInfoOnLine.mileage) - getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE).getFloat("fMyMileage", 0f);
				if( fMyMileage > 300f ) { // 里程達到分享設定值, 達到300公里以上
					// share mileage							
					try {
						// The new baseline is stored before the share activity starts, so later
						// SetDefaultData calls, such as after the icon dialog closes, do not share
						// the same mileage again. In the example the next share needs more than
						// 1550.5.
						getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE).edit().putFloat("fMyMileage", Float.valueOf(PausetInfoOnLine.mileage)).commit();					
						Intent intent = new Intent();
						intent.setClass(PPGUltima_Setting.this, Facebook_Function.class);
						// The share activity gets the command number and the post fields as a JSON
						// string in the para extra.
						intent.putExtra("Command", 5483);
						JSONObject para = new JSONObject(); 
						para.put("name", getString(R.string.ids_string_ultima_fb_mil_title));
						para.put("caption", getString(R.string.app_name));
						// The mileage is formatted with one decimal, for example 1250.5, inside
						// the localized description text.
						para.put("description", String.format(getString(R.string.ids_string_ultima_fb_mil), String.format("%.1f", Float.valueOf(PausetInfoOnLine.mileage))));
						intent.putExtra("para", para.toString());
						startActivity(intent);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}		
		
		Preference MyGoLifePref = (Preference) findPreference("ultima_setting_account");
		MyGoLifePref.setOnPreferenceClickListener(this);
		MyGoLifePref.setOnPreferenceChangeListener(this);
		// The account entry always shows this fixed summary.
		MyGoLifePref.setSummary("No Account");
        
        
        final String user_mask = PausetInfoOnLine.visible;
        
        // ListPreference - 設定分享Poi區域
        ListPreference SharePOIPref = (ListPreference) findPreference("ultima_setting_share_list_location");
        // The option arrays depend on whether facebook properties exist.
        if( PapagoJNI.mActivity.getFacebookProperties() != null ) {
	        SharePOIPref.setEntries(R.array.ultima_share_location_option_fb);
	        SharePOIPref.setEntryValues(R.array.ultima_share_location_option_values_fb);
        } else {
	        SharePOIPref.setEntries(R.array.ultima_share_location_option);
	        SharePOIPref.setEntryValues(R.array.ultima_share_location_option_values);
        }
        SharePOIPref.setOnPreferenceClickListener(this);
        SharePOIPref.setOnPreferenceChangeListener(this);
        if (PausetInfoOnLine != null) {
        	SharePOIPref.setValue(PausetInfoOnLine.visible);
        	// The summary is chosen by parsing visible as an index, for example "2" picks the
        	// third entry of the option array.
        	SharePOIPref.setSummary(getResources().getStringArray(R.array.ultima_share_location_option_fb)[Integer.valueOf(PausetInfoOnLine.visible)]);
		} 
        
        EditTextPreference UserMOTDPref = (EditTextPreference) findPreference("ultima_setting_user_motd");
        UserMOTDPref.setOnPreferenceClickListener(this);
        UserMOTDPref.setOnPreferenceChangeListener(this);
        // The message text and summary are set only when the server gave a non-null motd.
        if (PausetInfoOnLine.motd != null) {
        	UserMOTDPref.setText(PausetInfoOnLine.motd);
        	UserMOTDPref.setSummary(PausetInfoOnLine.motd);
		}
        
        if (PausetInfoOnLine.profileIconId != null) {
        		
        	final String[] icon_word = getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_word_array);
    		final String[] icon_pic  = getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_pic_array);
            
		  		Preference IconPref = (Preference) findPreference("ultima_setting_show_icon");
		        IconPref.setOnPreferenceClickListener(this);
		        IconPref.setOnPreferenceChangeListener(this);
		        
		  	  	// Looks up profileIconId case-insensitively in icon_pic and shows the word at the
		  	  	// same index, so the two arrays must be the same length. If the id is not found,
		  	  	// count ends equal to the length and falls back to 0, the first word.
		  	  	int count = 0;
		  	    for (count=0;count<icon_word.length;count++) {
		  		  if (PausetInfoOnLine.profileIconId.equalsIgnoreCase(icon_pic[count])) {
		  			break;
		  		  }
		  	    }
		  	    if (count >= icon_word.length) {
		  	    	count = 0;
				}
		        IconPref.setSummary(icon_word[count]);
        	
		}
        
      
        // These entries only need listeners; their clicks open other screens in onPreferenceClick.
        Preference MyEventsPref = (Preference) findPreference("ultima_setting_My_Events");
        MyEventsPref.setOnPreferenceClickListener(this);
        MyEventsPref.setOnPreferenceChangeListener(this);
        
        Preference MyMilePref = (Preference) findPreference("ultima_setting_My_Mileage");
        MyMilePref.setOnPreferenceClickListener(this);
        MyMilePref.setOnPreferenceChangeListener(this);
        
        Preference iPOICountPref = (Preference) findPreference("ultima_setting_iPOI_count");
        iPOICountPref.setOnPreferenceClickListener(this);
        iPOICountPref.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference MyMileagePref = (CheckBoxPreference) findPreference("ultima_setting_MyMileage");
        MyMileagePref.setOnPreferenceClickListener(this);
        MyMileagePref.setOnPreferenceChangeListener(this);
        // The mileage checkbox is enabled only when facebook properties exist, and its checked
        // state mirrors the bShareMileage flag.
        if( PapagoJNI.mActivity.getFacebookProperties() == null ) {
        	MyMileagePref.setEnabled(false);
        } else {
        	MyMileagePref.setEnabled(true);
        	if( getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE).getBoolean("bShareMileage", false) ) {
        		MyMileagePref.setChecked(true);
        	} else {
        		MyMileagePref.setChecked(false);
        	}
        }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	@Override
	public boolean onPreferenceChange(Preference preference, Object objValue) {

		Label L = new Label();
		if( MyPauserInfoOnLine == null ) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_LONG).show();
			return false;
		}
        if (preference.getKey().equalsIgnoreCase("ultima_setting_share_list_location")) {
        	String visible = (String)objValue;
        	// Maps visibility "0" to none, "1" to public and any other value to friends for the
        	// breadcrumb.
        	if (visible.equalsIgnoreCase("0")) {
        		L.first ="preference";
	            L.second = "mainmenu_mygolife_account_visible_none";
			} else if (visible.equalsIgnoreCase("1")) {
				L.first ="preference";
	            L.second = "mainmenu_mygolife_account_visible_public";
			} else {
				L.first = "preference";
	            L.second = "mainmenu_mygolife_account_visible_friends";
			}
        	// Any visibility change ends the current navi session, and switching to "0" while
        	// together is active also cancels together.
        	if( PapagoJNI.Ultima_navisession != null ) {
				PapagoJNI.Ultima_OOM_API.endNaviSession();
        	}
        	if( visible.equalsIgnoreCase("0") == true && PapagoJNI.Ulitma_isTogether ) {
        		Toast.makeText(getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();
				PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
        	}
        	MyPauserInfoOnLine.visible = visible;
        } else if (preference.getKey().equalsIgnoreCase("ultima_setting_MyMileage")) {
        	L.first = "function";
        	Boolean bshare = (Boolean) objValue;
        	if (bshare.booleanValue()) {
				L.second = "mainmenu_mygolife_account_autopostmileage_on";
			} 
			else
			{
				L.second = "mainmenu_mygolife_account_autopostmileage_off";
			}
    		// The mileage toggle only writes the local flag. The update below still resends the
    		// unchanged profile fields.
    		getSharedPreferences("com.ixretix.M11General_preferences", Context.MODE_PRIVATE).edit().putBoolean("bShareMileage", bshare).commit();
        }
        else if (preference.getKey().equalsIgnoreCase("ultima_setting_user_motd")) {
        	L.first ="function";
        	L.second = "mainmenu_mygolife_account_motd";
        	MyPauserInfoOnLine.motd = (String) objValue;
		}
        PapagoJNI.Ultima_OOM_API.addBreadCrumb(L);
        PapagoJNI.mActivity.saveUltimaUser(MyPauserInfoOnLine); // 先設定, 等待設定成功後, 會再次刷新
    	showProgressDialog(true, getString(R.string.alert_dialog_connecting));
    	// The push is followed by a fetch, and the fetch reply refreshes MyPauserInfoOnLine and
    	// the summaries through handleMessage.
    	PapagoJNI.Ultima_OOM_API.updateUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token, MyPauserInfoOnLine.profileIconId,  MyPauserInfoOnLine.visible , MyPauserInfoOnLine.motd);
		API.getUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		Label L = new Label();
		L.first = "function";
		if( MyPauserInfoOnLine == null ) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_LONG).show();
			return false;
		}

        if (preference.getKey().equalsIgnoreCase("ultima_setting_iPOI_count")) {
        	L.second = "mainmenu_mygolife_account_mypoi";
			Intent intent = null;
			intent = new Intent();
			intent.setClass(PPGUltima_Setting.this, PPGiPOICountData.class);
			// SINGLE_TOP reuses the target if it is already on top instead of stacking a second
			// copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PPGUltima_Setting.this.startActivity(intent);
		}
        else if (preference.getKey().equalsIgnoreCase("ultima_setting_account")) {
        	L.second = "mainmenu_mygolife_account_data";
			
		}
        else if (preference.getKey().equalsIgnoreCase("ultima_setting_My_Events")) {
        	L.second = "mainmenu_mygolife_account_mypaevent";
			Intent intent = null;
			intent = new Intent();
			intent.setClass(PPGUltima_Setting.this, MyReports.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PPGUltima_Setting.this.startActivity(intent);
		}
        else if (preference.getKey().equalsIgnoreCase("ultima_setting_My_Mileage")) {
        	L.second = "mainmenu_mygolife_account_mymileage";
			Intent intent = null;
			intent = new Intent();
			intent.setClass(PPGUltima_Setting.this, Ultima_MileageList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PPGUltima_Setting.this.startActivity(intent);
		}
        else if (preference.getKey().equalsIgnoreCase("ultima_setting_show_icon")) {
				// Builds the icon picker. Each list row is a map pairing a word with its picture
				// name, and the adapter gets the dialog so it can work with it.
				LayoutInflater factory = LayoutInflater.from(PPGUltima_Setting.this);
		        View setting_iPOI_count = factory.inflate(R.layout.listview, null);
		        ListView SelectIconView = (ListView)setting_iPOI_count.findViewById((R.id.ListView01));
		        
		        ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		        final String[] icon_word = getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_word_array);
		        final String[] icon_pic  = getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_pic_array);
		        for(int count=0;count<icon_word.length;count++) {
		        	HashMap<String,Object> item = new HashMap<String,Object>();
					item.put("icon_word",icon_word[count]);    
					item.put("icon_pic",icon_pic[count]);    
					list.add(item);    
		        }
		        PapagoJNI.Ultima_OOM_API.addBreadCrumb( L );
		        final AlertDialog SelectIconDialog = new AlertDialog.Builder(PPGUltima_Setting.this).create();
		        SelectIconView.setAdapter(new Adapter_SelectIconView(PPGUltima_Setting.this, list, SelectIconDialog));
				SelectIconDialog.setTitle(R.string.ids_native_string_ultima_selecticon);
				SelectIconDialog.setIcon(R.drawable.icon_logo);
				SelectIconDialog.setCancelable(true);
		        SelectIconDialog.setCanceledOnTouchOutside(true);
		        SelectIconDialog.setView(SelectIconView);
				SelectIconDialog.setButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                        	SelectIconDialog.dismiss();
			                        }
			                    });
		        // Any dismissal, including Cancel and touching outside, re-runs SetDefaultData so
		        // the icon summary reflects the saved user.
		        SelectIconDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						SetDefaultData();
					}

		        });
		        SelectIconDialog.show();
		}
        
		return true;
	}

	
}
