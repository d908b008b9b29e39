/*
 * Shows the navigation settings screen and keeps it in step with an options object held by the
 * native layer, plus a few values kept in the "com.ixretix.M11General_preferences" file. onCreate
 * loads the preference XML, fetches the options snapshot into objs and, when it is non-null,
 * SetDefaultData copies every stored value into the widgets and registers this activity as their
 * listener. Each change is handled by key in onPreferenceChange, written into objs, and objs is
 * then pushed back as a whole through Jni_SetPPGOption. Changes that affect routing set the static
 * m_bChangeToNavi flag, so leaving the screen restarts navigation and reopens the navigation
 * scene. Numbered managed dialogs carry a login-choice flow that onCreate and onResume can open.
 */
package tw.com.velrenia.nativeui.s1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import tw.com.velrenia.nativeui.DVRList;
import tw.com.velrenia.nativeui.PPGAbout;
import tw.com.velrenia.nativeui.PPGGPSStatusView;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ultima.Ultima_FlipActivity;
import tw.com.velrenia.ultima.api.Facebook_Function;

/**
 * One instance serves as both change and click listener for every preference, and each handler
 * dispatches on the preference key. The three protected empty methods are called at fixed points,
 * at the end of a transportation change and after every change or click, so a subclass can add
 * behaviour there without touching the dispatch.
 */
public class PPGSetting_S1 extends PreferenceActivity implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener {

	/**
	 * Options snapshot from PapagoJNI.Jni_GetPPGOption. When it is null, SetDefaultData is skipped
	 * and most change branches skip their write. ResetAllOption replaces it with a fresh copy
	 * after a native reset.
	 */
	protected javaSOption objs = null;
	/**
	 * Scratch slot for the previous value of a field, so m_bChangeToNavi is set only when the new
	 * value really differs.
	 */
	int m_nOld = 0;
	/**
	 * Static, so it outlives this instance. It becomes true when transportation, route preference
	 * or avoid-toll actually changes. The back key and the avoid-toll branch read it to relaunch
	 * navigation and then clear it.
	 */
	static boolean m_bChangeToNavi;
	private final Handler handler = new Handler();
	ProgressDialog progressDialog_WaitingConnection = null;
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog. They only need to be distinct
	 * among this activity's dialogs.
	 */
	private final static int DIALOG_ASK_DROP_IPOI_FOR_GOLIFE_ACCOUNT=218;
	private final static int DIALOG_ASK_DROP_IPOI_FOR_FB=219;
	private final static int DIALOG_DVRON=10;
	private final static int DIALOG_ULTIMA_WHICH_USER=26;
	private final static int DIALOG_LOGOUT_ALERT_NOUSER_EXIT=27;
	/**
	 * Empty hook. It is called only after a transportation change has reset the route-option list
	 * and value.
	 */
	protected void ModifyRouteBreadcrumbStep1() {
		
	}
	/**
	 * Copies objs and the stored preference values into the widgets and registers the listeners.
	 * It dereferences objs without a check, so callers must make sure objs is non-null, as
	 * onCreate does. The reset dialog calls it again to refresh the widgets after defaults are
	 * restored.
	 */
	void SetDefaultData(){
		
		//初始化子選單的資料
		ListPreference listpref = (ListPreference)  findPreference("setting_route_trans");
		// Registering here means every later user change goes through onPreferenceChange.
		listpref.setOnPreferenceChangeListener(this);
		CharSequence[] entryValues = listpref.getEntryValues();
		CharSequence[] entries = listpref.getEntries();
		// Selects the entry whose integer value equals the stored field and shows its label as the
		// summary. For example, with values {"0","3"} and nTransportation 3, the second entry is
		// chosen. If no value matches, the widget keeps its XML state. A non-numeric entry value
		// would throw NumberFormatException.
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nTransportation){
				listpref.setValue(entryValues[i].toString());
				listpref.setSummary(entries[i]);
				break;
			}
		}
		ListPreference listopt = (ListPreference)  findPreference("setting_route_option");
		listopt.setOnPreferenceChangeListener(this);
		
		// Route options depend on the transportation mode: 0, 3, 4, 5 and 6 pick the car,
		// motorcycle, scooter, bicycle and pedestrian arrays. Any other value leaves the entries
		// declared in XML. This must run before the matching loop below, because that loop
		// searches the new arrays.
		if(objs.nTransportation==0){
			//car case
			listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_car));
			listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_car_values));
		}else if(objs.nTransportation==3){
			//motorcycle case
			listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_motorcycle));
			listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_motorcycle_values));

		}else if(objs.nTransportation==4){
			//scooter case
			listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_scooter));
			listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_scooter_values));

		}else if(objs.nTransportation==5){
			//bicycle case
			listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_bicycle));
			listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_bicycle_values));

		}else if(objs.nTransportation==6){
			//pedestrian case
			listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_pedestrian));
			listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_pedestrian_values));

		}
		
		// The arrays are read again because setEntries and setEntryValues replaced them.
		entryValues = listopt.getEntryValues();
		entries = listopt.getEntries();
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nRoutePrefer){
				listopt.setValue(entryValues[i].toString());
				listopt.setSummary(entries[i]);
				break;
			}
		}

		ListPreference listvoicetype = (ListPreference)  findPreference("setting_voice_type");
		listvoicetype.setOnPreferenceChangeListener(this);
		entryValues = listvoicetype.getEntryValues();
		entries = listvoicetype.getEntries();
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nVoiceLang){
				listvoicetype.setValue(entryValues[i].toString());
				listvoicetype.setSummary(entries[i]);
				break;
			}
		}

		ListPreference listspeedcamera = (ListPreference)  findPreference("setting_voice_speedcamera");
		listspeedcamera.setOnPreferenceChangeListener(this);
		entryValues = listspeedcamera.getEntryValues();
		entries = listspeedcamera.getEntries();
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nVoiceSpeedCamera){
				listspeedcamera.setValue(entryValues[i].toString());
				listspeedcamera.setSummary(entries[i]);
				break;
			}
		}
		
		ListPreference listspeedalarm = (ListPreference)  findPreference("setting_voice_speedalarm");
		listspeedalarm.setOnPreferenceChangeListener(this);
		entryValues = listspeedalarm.getEntryValues();
		entries = listspeedalarm.getEntries();
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nVoiceSpeedAlarm){
				listspeedalarm.setValue(entryValues[i].toString());
				listspeedalarm.setSummary(entries[i]);
				break;
			}
		}

		ListPreference listVoiceTTSSpeed = (ListPreference)  findPreference("setting_voice_tts_speed");
		listVoiceTTSSpeed.setOnPreferenceChangeListener(this);
		entryValues = listVoiceTTSSpeed.getEntryValues();
		entries = listVoiceTTSSpeed.getEntries();
		for(int i=0;i<entryValues.length;i++){
			// TTS speed is not part of objs and comes from the named preference file. Its default
			// of 65 selects the entry whose value is "65", if there is one, when nothing was
			// stored yet.
			if(Integer.parseInt(entryValues[i].toString())==getSharedPreferences("com.ixretix.M11General_preferences",
			        0).getInt("iTTSSPEED", 65)){
				listVoiceTTSSpeed.setValue(entryValues[i].toString());
				listVoiceTTSSpeed.setSummary(entries[i]);
				break;
			}
		}
		
		ListPreference listdaynight = (ListPreference)  findPreference("setting_daynight");
		listdaynight.setOnPreferenceChangeListener(this);
		entryValues = listdaynight.getEntryValues();
		entries = listdaynight.getEntries();
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nSwitchProfileStyleBySun){
				listdaynight.setValue(entryValues[i].toString());
				listdaynight.setSummary(entries[i]);
				break;
			}
		}

		ListPreference arrowtype = (ListPreference)  findPreference("setting_arrowtype");
		arrowtype.setOnPreferenceChangeListener(this);
		entryValues = arrowtype.getEntryValues();
		entries = arrowtype.getEntries();
		for(int i=0;i<entryValues.length;i++){
			if(Integer.parseInt(entryValues[i].toString())==objs.nArrowType){
				arrowtype.setValue(entryValues[i].toString());
				arrowtype.setSummary(entries[i]);
				break;
			}
		}

		
		//input method
		ListPreference listinputmethod = (ListPreference)  findPreference("setting_inputmethod");
		listinputmethod.setOnPreferenceChangeListener(this);
		entryValues = listinputmethod.getEntryValues();
		entries = listinputmethod.getEntries();
		// Here the stored int is used directly as an array index instead of being matched by
		// value. It must therefore lie inside the entries array, for example 0 or 1 with two
		// entries, or the lookup throws ArrayIndexOutOfBoundsException.
		listinputmethod.setValue(entryValues[ getSharedPreferences("com.ixretix.M11General_preferences",
		                                              0).getInt("iInputMethod", 0) ].toString());
		listinputmethod.setSummary(entries[ getSharedPreferences("com.ixretix.M11General_preferences",
		                                             0).getInt("iInputMethod", 0) ]);
		
		//avoid toll
		CheckBoxPreference checkboxpref =  (CheckBoxPreference) findPreference("setting_avoid_toll");
		checkboxpref.setOnPreferenceChangeListener(this);
		// Native flags are ints: only 1 means checked, and any other value unchecks.
		if(objs.nAutoAvoidTroll==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}
		
		//autoscale
		checkboxpref =  (CheckBoxPreference) findPreference("setting_autoscale");
		checkboxpref.setOnPreferenceChangeListener(this);
		if(objs.nAutoScale==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}
		
		//2d north
		checkboxpref =  (CheckBoxPreference) findPreference("setting_north_2d");
		checkboxpref.setOnPreferenceChangeListener(this);
		if(objs.nMap2North==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}

		//Juction Preview
		checkboxpref =  (CheckBoxPreference) findPreference("setting_juntionview");
		checkboxpref.setOnPreferenceChangeListener(this);
		if(objs.nShowForwardJunction==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}
		
		//DisplayStraight
		checkboxpref =  (CheckBoxPreference) findPreference("setting_DisplayStraight");
		checkboxpref.setOnPreferenceChangeListener(this);
		if(objs.nDisplayStraight==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}
		
		//StartUpWav
		CheckBoxPreference startwavpref =  (CheckBoxPreference) findPreference("setting_play_startupwav");
		startwavpref.setOnPreferenceChangeListener(this);
		if(objs.byPlayStartWave==1){
			startwavpref.setChecked(true);
		}else{
			startwavpref.setChecked(false);
		}

		//Track
		checkboxpref =  (CheckBoxPreference) findPreference("setting_track");
		checkboxpref.setOnPreferenceChangeListener(this);
		if(objs.nDisplayTraceLog==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}
		
		//DEM
		checkboxpref =  (CheckBoxPreference) findPreference("setting_dem");
		checkboxpref.setOnPreferenceChangeListener(this);
		// DEM is held as a boolean in objs, unlike the int flags around it.
		if(objs.bEnableDEM==true){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}

		//3DBuild
		checkboxpref =  (CheckBoxPreference) findPreference("setting_3dbuilding");
		checkboxpref.setOnPreferenceChangeListener(this);
		if(objs.nDisplay3DBuilding==1){
			checkboxpref.setChecked(true);
		}else{
			checkboxpref.setChecked(false);
		}

		
		//Version
		Preference keypref = (Preference) findPreference("setting_version_app");
		try {
			// The summary joins the native app version and the package versionName with a space.
			// If the package lookup fails, the native version is shown alone.
			String ver = PapagoJNI.getAppVersion() + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			keypref.setSummary(ver);
		}catch (PackageManager.NameNotFoundException e) {
			keypref.setSummary(PapagoJNI.getAppVersion());
		}
		
		keypref = (Preference) findPreference("setting_version_map");
		keypref.setSummary(objs.strMapVersion);
		
		// These keys must match the XML exactly, including the spelling "aobut". setting_dvronoff
		// gets both a change and a click listener: the change path stores the value, and the click
		// path handles unsupported models.
		findPreference("setting_version_aobut").setOnPreferenceClickListener(this);
		findPreference("setting_version_disclaimer").setOnPreferenceClickListener(this);
		findPreference("setting_gps_status").setOnPreferenceClickListener(this);
		findPreference("setting_reset_option").setOnPreferenceClickListener(this);
		findPreference("setting_service").setOnPreferenceClickListener(this);
		findPreference("setting_dvronoff").setOnPreferenceChangeListener(this);
		findPreference("setting_dvrrecsize").setOnPreferenceChangeListener(this);
		findPreference("setting_dvrbitrate").setOnPreferenceChangeListener(this);
		findPreference("setting_screen_option").setOnPreferenceChangeListener(this);
		findPreference("setting_dvronoff").setOnPreferenceClickListener(this);
		findPreference("setting_dvrlist").setOnPreferenceClickListener(this);
		findPreference("setting_ultima_function_intro").setOnPreferenceClickListener(this);
	}	
	  /**
	   * Volume keys adjust the music stream with sound and on-screen UI, and return true so the
	   * system does not handle them too. Back is also consumed. If a routing option changed,
	   * navigation is restarted in native code and the navigation scene is brought forward with
	   * CLEAR_TOP and SINGLE_TOP, so an existing instance is reused and the activities above it
	   * are closed. The flag is cleared before finishing, so the next visit starts clean.
	   */
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ( (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
	                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
	            AudioManager m_audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
	            if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
	                m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
	                    AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
	            else
	                m_audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
	                    AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
	            return true;
	        }else if(keyCode == KeyEvent.KEYCODE_BACK){
	        	if( m_bChangeToNavi ){
	        		PapagoJNI.Jni_StartNavigation();
	        		Intent i = new Intent();
					i.setClass(this, Papago.getNaviSceneClass());
					i.putExtra("bChangeToNavi", m_bChangeToNavi);
	        		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        		startActivity(i);
	        	}	
	        	m_bChangeToNavi=false;
	        	finish();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);    
	    }
		/** Called when the activity is destroyed. */
	 	@Override
		public void onDestroy() {							// Activity 結束時
	 		// Clears Papago.ready and removes this instance from the shared activity list that
	 		// onResume uses to close everything.
	 		super.onDestroy();
	 		Papago.ready = false;
	 		Papago.activities.remove(this);
		}
		
		/** Called when the activity is first created. */						// Activity 開始時
	    @Override
	    public void onCreate(Bundle savedInstanceState) {	
	        super.onCreate(savedInstanceState);
	        // Registering in the shared list lets the shutdown path in onResume finish this
	        // activity too.
	        Papago.activities.add(this);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        // The preference XML must be loaded before objs is applied, since SetDefaultData looks
	        // widgets up by key.
	        addPreferencesFromResource(R.xml.s1_native_setting_menu);
	        
	        // Taken once here. Later changes write this object back, and a reset replaces it.
	        objs = PapagoJNI.Jni_GetPPGOption();
	        if(objs!=null){	
	        	SetDefaultData();
	        }

	  		Intent intent = getIntent();
	  		// The login-choice dialog opens when the caller passed WhichUser 1 or Papago.ready is
	  		// true. The same flag later tells the dialog's cancel handler to finish this screen.
	  		bWhichUser = false;
	  		int whichUser = intent.getIntExtra("WhichUser", 0);
			if(whichUser == 1 || Papago.ready == true){
				bWhichUser = true;
			}
	  		if(bWhichUser == true)
				showDialog(DIALOG_ULTIMA_WHICH_USER);

	    }
	    @Override
		public void onResume() {
			// On return from the background, location updates and the native process are restarted
			// and pending notifications are cancelled. This all happens before super.onResume.
			if(Papago.inBackground == true){
				PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
				Papago.inBackground = false;
				PapagoJNI.ReStartJNIProc();
				
				if(Papago.notificationManager != null){
					Papago.notificationManager.cancelAll();
				}
			}
			
			super.onResume();
			// When native init is false, every tracked activity is finished, the list is cleared
			// and the process kills itself, so nothing after this block runs in that case.
			if(PapagoJNI.init == false){
				
				for (Activity activity : Papago.activities) {
					activity.finish();
				}
				Papago.activities.clear();
				if(PapagoJNI.init == true)
					PapagoJNI.jniExit();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			Intent intent = getIntent();
	        // An extra of nOpenRouteOpt equal to 1 opens the route-option chooser at once.
	        int id = intent.getIntExtra("nOpenRouteOpt", 0);
	        
			if(id == 1){
				getPreferenceScreen();
				ListPreference listopt = (ListPreference)  findPreference("setting_route_option");
				// The flat position of the item in the root list is needed to simulate a tap on
				// it. The simulated tap makes the ListPreference build its dialog, which getDialog
				// then returns and show displays.
				int position = getPreferencePosition("setting_route_option");
				getPreferenceScreen().onItemClick(null, null, position, 0);
				
				AlertDialog dialog = (AlertDialog) listopt.getDialog();
				dialog.getListView();
				dialog.show();
			}
			// The extra is removed so later resumes do not reopen the chooser.
			getIntent().removeExtra("nOpenRouteOpt");	
			
			// Unlike onCreate, only Papago.ready is considered here. The WhichUser extra is
			// checked again only when the dialog is cancelled.
			bWhichUser = false;
			if(Papago.ready == true){
				bWhichUser = true;
			}
			// The em_reg_login flavor is consumed once: it is reset to em_None and the activity
			// finishes. Execution still continues to the lines below.
			if(AuthState.appFlavor == AuthState.AppFlavor.em_reg_login){
				AuthState.appFlavor = AuthState.AppFlavor.em_None;
				finish();
			}
			if(bWhichUser == true)
				showDialog(DIALOG_ULTIMA_WHICH_USER);
			Papago.initRegisterState();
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
	    public boolean onPreferenceChange(Preference preference, Object newValue) {	    	
			String key = preference.getKey();
	        //route transportation
			if("setting_route_trans".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_route_trans");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				// m_bChangeToNavi is set only when the transportation value actually changes.
				if(objs != null){
					m_nOld = objs.nTransportation;
					objs.nTransportation = Integer.parseInt(newValue.toString());
					if(m_nOld != objs.nTransportation)
						m_bChangeToNavi = true;						
				}
		
				// Finds the summary by a case-insensitive string match of newValue against the
				// entry values. If nothing matches, the summary is left as it was.
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}
				
				//route option refresh by transportation
				ListPreference listopt = (ListPreference)  findPreference("setting_route_option");
				if(objs.nTransportation==0){
					//car case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_car));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_car_values));
				}else if(objs.nTransportation==3){
					//motorcycle case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_motorcycle));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_motorcycle_values));

				}else if(objs.nTransportation==4){
					//scooter case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_scooter));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_scooter_values));

				}else if(objs.nTransportation==5){
					//bicycle case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_bicycle));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_bicycle_values));

				}else if(objs.nTransportation==6){
					//pedestrian case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_pedestrian));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_pedestrian_values));

				}
				
				entryValues = listopt.getEntryValues();
				entries = listopt.getEntries();
				// The route preference is reset to the first entry of the new list, because the
				// old value may not exist there. For example, switching from car to pedestrian
				// selects pedestrian entry 0 and stores its value in nRoutePrefer.
				if(objs != null){
					objs.nRoutePrefer = Integer.parseInt(entryValues[0].toString());	
					listopt.setValue(entryValues[0].toString());
					listopt.setSummary(entries[0]);
				}
				ModifyRouteBreadcrumbStep1();
			}
			//route option
			else if("setting_route_option".equals(key)){
				
				// The entries are refreshed for the current mode before newValue is matched, so
				// the summary lookup uses the right list.
				ListPreference listopt = (ListPreference)  findPreference("setting_route_option");
				if(objs.nTransportation==0){
					//car case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_car));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_car_values));
				}else if(objs.nTransportation==3){
					//motorcycle case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_motorcycle));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_motorcycle_values));

				}else if(objs.nTransportation==4){
					//scooter case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_scooter));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_scooter_values));

				}else if(objs.nTransportation==5){
					//bicycle case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_bicycle));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_bicycle_values));

				}else if(objs.nTransportation==6){
					//pedestrian case
					listopt.setEntries(getResources().getStringArray(R.array.ids_native_strarray_route_pedestrian));
					listopt.setEntryValues(getResources().getStringArray(R.array.ids_native_strarray_route_pedestrian_values));

				}
				
				CharSequence[] entryValues = listopt.getEntryValues();
				CharSequence[] entries = listopt.getEntries();
				// As with transportation, only a real change of route preference marks navigation
				// for restart.
				if(objs != null){
					m_nOld = objs.nRoutePrefer;
					objs.nRoutePrefer = Integer.parseInt(newValue.toString());
					if(m_nOld != objs.nRoutePrefer)
						m_bChangeToNavi = true;
				}
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listopt.setSummary(entries[i]);
		                break;
					}
				}	
			}
			//autoavoidtoll
			else if("setting_avoid_toll".equals(key)){
				// Unlike the other branches, avoid-toll pushes objs at once, restarts navigation,
				// opens the navigation scene and finishes this screen. The finish call does not
				// end the method, so the shared write-back below still runs afterwards.
				if(objs != null){
					m_nOld = objs.nAutoAvoidTroll;
					// newValue is a Boolean for a checkbox and is unboxed to the 1/0 int the
					// native options use.
					objs.nAutoAvoidTroll =  (Boolean)newValue==true?1:0;	
					if(m_nOld != objs.nAutoAvoidTroll)
						m_bChangeToNavi = true;	
					PapagoJNI.Jni_SetPPGOption(objs);
					Intent i = new Intent();
					PapagoJNI.Jni_StartNavigation();
					i.setClass(this, Papago.getNaviSceneClass());
					i.putExtra("bChangeToNavi", m_bChangeToNavi);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);

				}
				m_bChangeToNavi=false;
				finish();
								
			}
			//voice type
			else if("setting_voice_type".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_voice_type");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				if(objs != null)
					objs.nVoiceLang = Integer.parseInt(newValue.toString());
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}	
			}
			//setting_inputmethod
			else if("setting_inputmethod".equals(key)){
				// The stored int is also used as the index into entries, so the entry values must
				// equal their positions: 0 for system default, 1 for papago default.
				ListPreference listpref = (ListPreference)  findPreference("setting_inputmethod");	
				CharSequence[] entries = listpref.getEntries();
				//save 0:system default 1:papago default
				getSharedPreferences("com.ixretix.M11General_preferences",
                0).edit().putInt("iInputMethod", Integer.parseInt(newValue.toString())).commit();
				listpref.setSummary(entries[Integer.parseInt(newValue.toString())]);
			}
			//setting_voice_tts_speed
			else if("setting_voice_tts_speed".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_voice_tts_speed");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				// TTS speed lives only in the preference file and is read back by SetDefaultData.
				getSharedPreferences("com.ixretix.M11General_preferences",
                0).edit().putInt("iTTSSPEED", Integer.parseInt(newValue.toString())).commit();
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}
			}			
			//setting_dvronoff
			else if("setting_dvronoff".equals(key)){
				// Only supported models store anything. Turning recording on shows the slowdown
				// warning, and the switch state is saved as 1 or 0. Build.VERSION.SDK is a string
				// and is parsed to int. On level 8 or lower, a toast says size and rate settings
				// are not supported.
				if(Papago.isSupportedModel()==true){
					Boolean val = (Boolean)  newValue;
					if(val){
						showDialog(DIALOG_DVRON);
					}
					getSharedPreferences("com.ixretix.M11General_preferences",
	                0).edit().putInt("iDVROnOff", (val==true?1:0)).commit();
					
					if(Integer.parseInt(Build.VERSION.SDK)<=8 && val==true){
						Toast.makeText(this, R.string.ids_java_setting_dvrsizeratenosupport, Toast.LENGTH_SHORT).show();
					}
				}
			}
			//setting_dvrrecsize
			else if("setting_dvrrecsize".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_dvrrecsize");	
				CharSequence[] entries = listpref.getEntries();
				// The record size, and the bitrate below, are saved as ints that also serve as
				// entries indexes, so their values must equal their positions.
				getSharedPreferences("com.ixretix.M11General_preferences",
                0).edit().putInt("iDVRRecSize", Integer.parseInt(newValue.toString())).commit();
				listpref.setSummary(entries[Integer.parseInt(newValue.toString())]);
			}
			//iDVRBitRate
			else if("setting_dvrbitrate".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_dvrbitrate");	
				CharSequence[] entries = listpref.getEntries();
				getSharedPreferences("com.ixretix.M11General_preferences",
                0).edit().putInt("iDVRBitRate", Integer.parseInt(newValue.toString())).commit();
				listpref.setSummary(entries[Integer.parseInt(newValue.toString())]);
			}
			//setting_voice_speedcamera
			else if("setting_voice_speedcamera".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_voice_speedcamera");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				if(objs != null)
					objs.nVoiceSpeedCamera = Integer.parseInt(newValue.toString());
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}	
			}
			//setting_voice_speedalarm
			else if("setting_voice_speedalarm".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_voice_speedalarm");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				if(objs != null)
					objs.nVoiceSpeedAlarm = Integer.parseInt(newValue.toString());
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}	
			}
			//setting_arrowtype
			else if("setting_arrowtype".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_arrowtype");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				if(objs != null){
					objs.nArrowType = Integer.parseInt(newValue.toString());

				}
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}	
			}
			else if("setting_play_startupwav".equals(key)){
				if(objs != null){
					objs.byPlayStartWave = (Boolean)newValue==true?1:0;
				}	
			}		
			//setting_screen_option
			else if("setting_screen_option".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_screen_option");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();				
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}
				// 0 requests landscape, 1 requests portrait, and any other value leaves the
				// orientation unspecified. Native code is then asked to update its layout.
				if (Integer.parseInt(newValue.toString()) == 0) {
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        } else if (Integer.parseInt(newValue.toString()) == 1) {
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		        } else {
		            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		        }
				PapagoJNI.jniUpdateLayout();
			}
			else if("setting_DisplayStraight".equals(key)){
				if(objs != null){
					objs.nDisplayStraight = (Boolean)newValue==true?1:0;
				}	
			}
			else if("setting_daynight".equals(key)){
				ListPreference listpref = (ListPreference)  findPreference("setting_daynight");	
				CharSequence[] entryValues = listpref.getEntryValues();
				CharSequence[] entries = listpref.getEntries();
				if(objs != null)
					objs.nSwitchProfileStyleBySun = Integer.parseInt(newValue.toString());
				for(int i=0;i<entryValues.length;i++){
					if(entryValues[i].toString().equalsIgnoreCase(newValue.toString())){
						listpref.setSummary(entries[i]);
		                break;
					}
				}	
			}
			else if("setting_autoscale".equals(key)){
				if(objs != null){
					// Each checkbox flag is converted the same way: checked gives 1, unchecked
					// gives 0.
					objs.nAutoScale = (Boolean)newValue==true?1:0;
				}	
			}
			else if("setting_north_2d".equals(key)){
				if(objs != null){
					objs.nMap2North = (Boolean)newValue==true?1:0;
				}	
			}
			else if("setting_juntionview".equals(key)){
				if(objs != null){
					objs.nShowForwardJunction = (Boolean)newValue==true?1:0;
				}	
			}
			else if("setting_track".equals(key)){
				if(objs != null){
					objs.nDisplayTraceLog = (Boolean)newValue==true?1:0;
				}	
			}
			else if("setting_dem".equals(key)){
				if(objs != null){
					// DEM takes the Boolean directly, since objs holds it as a boolean.
					objs.bEnableDEM = (Boolean)newValue;
				}	
			}
			else if("setting_3dbuilding".equals(key)){
				if(objs != null){
					objs.nDisplay3DBuilding = (Boolean)newValue==true?1:0;
				}	
			}
			
			// One write-back covers every branch that changed objs. Branches that only touch the
			// preference file also reach it and push objs unchanged.
			if(objs != null){
				PapagoJNI.Jni_SetPPGOption(objs);
			}
			// Called after the write-back, with the same arguments, for every key, including keys
			// no branch handled.
			setBreadcrumbforPreferenceChange(preference, newValue);
			return true;   
	    }
	    @Override 
	   	protected void onActivityResult(final int requestCode,
	   			final int resultCode, final Intent data) {
	   		// Only delegates. The Facebook_Function result requested with code 5481 gets no
	   		// handling here.
	   		super.onActivityResult(requestCode, resultCode, data);
	   	}
	    
	    @Override
	    public boolean onPreferenceClick(Preference preference) {
	    	//setting_gps_status
			if("setting_gps_status".equals(preference.getKey())){		      
		        Intent intent = new Intent();
		        intent.setClass(this,PPGGPSStatusView.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        startActivity(intent);
			}
			else if("setting_service".equals(preference.getKey())){
				Toast.makeText(this, "tt1", 0);
				LayoutInflater factory = getLayoutInflater();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The service information is an inflated layout in an alert. OK only dismisses it.
				builder.setView(factory.inflate(R.layout.setting_service, null)).setIcon(R.drawable.icon_logo)
				.setTitle(R.string.alert_dialog_service_title)
				.setPositiveButton(R.string.alert_dialog_ok, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {  
								dialog.dismiss();
							}
						});
				builder.create();
				builder.show();
				
			}
			else if("setting_version_aobut".equals(preference.getKey())){
			      Intent intent = new Intent();
			      intent.setClass(this,PPGAbout.class);
			      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			      startActivity(intent);
			}
			else if("setting_version_disclaimer".equals(preference.getKey())){
				Intent intent = new Intent();
				intent.setClass(this,PPGDisclaimerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("from", 183);
				startActivity(intent);
			}
			else if("setting_dvronoff".equals(preference.getKey())){
				// For a checkbox, the platform runs the toggle and its change listener before this
				// click listener. On an unsupported model the change branch stored nothing, and
				// this line then forces the box back off.
				if(Papago.isSupportedModel()==false){
					Toast.makeText(this, R.string.alert_dialog_DVRNoSupport, Toast.LENGTH_SHORT).show();
					((CheckBoxPreference)preference).setChecked(false);
				}
				
			}
			else if("setting_dvrlist".equals(preference.getKey())){
				Intent intent = new Intent();
				intent.setClass(this,DVRList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			else if("setting_reset_option".equals(preference.getKey())){
				
				// Asks for confirmation first. OK restores the defaults, rereads the widgets from
				// the new objs and pushes objs to native code again. Cancel changes nothing.
				new AlertDialog.Builder(this)
				
				.setIcon(R.drawable.icon_logo)
				.setTitle(R.string.alert_dialog_reset_option_title)
				.setMessage(R.string.alert_dialog_reset_option_message)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ResetAllOption();
								//重新讀取預設的設定
								SetDefaultData();
								if(objs != null){
									PapagoJNI.Jni_SetPPGOption(objs);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})	
						.create()
						.show();
			}
			
			//setting_ultima_function_intro
			else if("setting_ultima_function_intro".equals(preference.getKey())){
				Intent intent = new Intent();
   			 	intent.setClass(this, Ultima_FlipActivity.class).putExtra("fromWho", 3);
   			    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
   			 	startActivity(intent);
			}
	    	setBreadcrumbforPreferenceClick(preference);
			
			return true;		
		}	
	   
		/**
		 * Empty hook called at the end of every preference change.
		 */
		protected void setBreadcrumbforPreferenceChange(Preference preference, Object value) {
			
		}
		/**
		 * Empty hook called at the end of every preference click.
		 */
		protected void setBreadcrumbforPreferenceClick(Preference preference) {
			
		}
		
			
	    /**
	     * Writes defaults into the preference file: input method 0, all recording values 0 and TTS
	     * speed 65. Arrow type 3 is pushed before the native reset runs. objs is then replaced by
	     * a fresh native copy, so SetDefaultData shows the restored values.
	     */
	    private void ResetAllOption(){
			//all option restore to default
	    	//0-----InputMethod(system), 1-----InputMethod(papago default)

	    	getSharedPreferences("com.ixretix.M11General_preferences",
	                0).edit().putInt("iInputMethod", 0).commit();
			getSharedPreferences("com.ixretix.M11General_preferences",
	                0).edit().putInt("iDVRRecSize", 0).commit();
			getSharedPreferences("com.ixretix.M11General_preferences",
	                0).edit().putInt("iDVROnOff", 0).commit();
			getSharedPreferences("com.ixretix.M11General_preferences",
	                0).edit().putInt("iDVRBitRate", 0).commit();
		    getSharedPreferences("com.ixretix.M11General_preferences",
	                0).edit().putInt("iTTSSPEED", 65).commit();
	    	
	    	objs.nArrowType = 3;
	    	PapagoJNI.Jni_SetPPGOption(objs);
			PapagoJNI.Jni_ResetPPGOption();

			objs = PapagoJNI.Jni_GetPPGOption();
		
		}
	    
		
		/**
		 * Returns the item's index in the root screen's flat list, counting each category header
		 * and each child as one row. For example, with category A holding two items and the key
		 * first in category B, the count reaches 1, 2, 3, then 4 for the B header, and 4 is
		 * returned. 0 means not found. Every top-level child must be a PreferenceCategory, and
		 * every child needs a non-null key.
		 */
		private int getPreferencePosition( String key){
			PreferenceScreen rootPrefScreen = (PreferenceScreen) getPreferenceScreen();

			int position = 0;

			//Loop through all preference catagories
			for(int i = 0; i < rootPrefScreen.getPreferenceCount(); i++){
				PreferenceCategory prefCategory = (PreferenceCategory) rootPrefScreen.getPreference(i);
				position += 1;
				
				//Loop through all preference in this catagory
				for(int z= 0; z < prefCategory.getPreferenceCount(); z++){
					if(prefCategory.getPreference(z).getKey().contentEquals(key)){
						return position;
					}
					
					position += 1;
				}
			}
			
			return 0;
		}
		/**
		 * Tells the login-choice dialog's cancel handler whether cancelling should also finish
		 * this screen.
		 */
		boolean bWhichUser = false;
		@Override
		protected Dialog onCreateDialog(final int id) {
			Dialog dialog = null;
			AlertDialog.Builder ADBuilder;
			switch (id) {
				case DIALOG_ASK_DROP_IPOI_FOR_GOLIFE_ACCOUNT:
					ADBuilder = new AlertDialog.Builder(this);
					dialog = ADBuilder.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					//drop iPOI
					.setMessage(getResources().getString(R.string.ids_string_ask_drop_ipoi))
					.setPositiveButton(R.string.alert_dialog_YES, new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									// The drop-iPOI answer is stored as a boolean in the default
									// preferences of Papago.currentActivity. Yes stores true and
									// No stores false.
									SharedPreferences settingPrefs2 = PreferenceManager.getDefaultSharedPreferences(Papago.currentActivity);
									SharedPreferences.Editor editor2 = settingPrefs2.edit();
					    				editor2.putBoolean("dropiPOI", true);
					    			// Commit the edits!
					    			editor2.commit();
									dialog.dismiss();
									removeDialog(DIALOG_ASK_DROP_IPOI_FOR_GOLIFE_ACCOUNT);
								}
							}
					)
					.setNegativeButton(R.string.alert_dialog_NO,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
									SharedPreferences settingPrefs2 = PreferenceManager.getDefaultSharedPreferences(Papago.currentActivity);
									SharedPreferences.Editor editor2 = settingPrefs2.edit();
					    				editor2.putBoolean("dropiPOI", false);
					    			// Commit the edits!
					    			editor2.commit();
									dialog.dismiss();
									removeDialog(DIALOG_ASK_DROP_IPOI_FOR_GOLIFE_ACCOUNT);
								}
							}

					).create();
					
					break;
				case DIALOG_ASK_DROP_IPOI_FOR_FB:
					ADBuilder = new AlertDialog.Builder(this);
					dialog = ADBuilder.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					//drop iPOI
					.setMessage(getResources().getString(R.string.ids_string_ask_drop_ipoi))
					.setPositiveButton(R.string.alert_dialog_YES, new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									SharedPreferences settingPrefs2 = PreferenceManager.getDefaultSharedPreferences(Papago.currentActivity);
									SharedPreferences.Editor editor2 = settingPrefs2.edit();
					    				editor2.putBoolean("dropiPOI", true);
					    			// Commit the edits!
					    			editor2.commit();
					    			
									// Both answers to this variant then start Facebook_Function
									// with Command 5481, using 5481 as the request code.
									Intent i = new Intent();
									i.setClass(PPGSetting_S1.this,Facebook_Function.class);
									i.putExtra("Command", 5481);
									startActivityForResult(i, 5481);
					    			
									dialog.dismiss();
									removeDialog(DIALOG_ASK_DROP_IPOI_FOR_FB);
								}
							}
					)
					.setNegativeButton(R.string.alert_dialog_NO,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
									SharedPreferences settingPrefs2 = PreferenceManager.getDefaultSharedPreferences(Papago.currentActivity);
									SharedPreferences.Editor editor2 = settingPrefs2.edit();
					    				editor2.putBoolean("dropiPOI", false);
					    			// Commit the edits!
					    			editor2.commit();

									Intent i = new Intent();
									i.setClass(PPGSetting_S1.this,Facebook_Function.class);
									i.putExtra("Command", 5481);
									startActivityForResult(i, 5481);

									dialog.dismiss();
									removeDialog(DIALOG_ASK_DROP_IPOI_FOR_FB);
								}
							}

					).create();
					
					break;
				case DIALOG_DVRON:
					ADBuilder = new AlertDialog.Builder(this);
					// The recording warning cannot be cancelled by back or an outside tap. Its OK
					// listener is empty, and the alert button dismisses the dialog on its own.
					dialog = ADBuilder.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					.setMessage(R.string.ids_java_setting_dcrwillslow)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {

								}
							}
					).create();
					break;	
				case DIALOG_ULTIMA_WHICH_USER:
					LayoutInflater inflater = LayoutInflater.from(this);
					// Each button removes this dialog and opens the matching drop-iPOI question,
					// so the choice flow moves on to one of the two dialogs above.
					View touchlayout = inflater.inflate(R.layout.authorization_dialog, null);
					Button btn_whichuser_golife = (Button)touchlayout.findViewById(R.id.btn_whichuser_golife);
					btn_whichuser_golife.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeDialog(DIALOG_ULTIMA_WHICH_USER);
							showDialog(DIALOG_ASK_DROP_IPOI_FOR_GOLIFE_ACCOUNT);
						}
					});
					
					Button btn_whichuser_fb = (Button)touchlayout.findViewById(R.id.btn_whichuser_fb);
					btn_whichuser_fb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeDialog(DIALOG_ULTIMA_WHICH_USER);
							showDialog(DIALOG_ASK_DROP_IPOI_FOR_FB);
						}
					});
					ADBuilder = new AlertDialog.Builder(this);
					dialog = ADBuilder.setIcon(R.drawable.icon_logo)
					.setView(touchlayout)
					.setTitle(R.string.ids_native_string_ultima_login)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling closes the whole screen when the dialog was forced by
							// Papago.ready or by the WhichUser extra.
							if(bWhichUser == true || getIntent().getIntExtra("WhichUser", 0) == 1)
								finish();
							
						}
					})
					.setCancelable(true)
					.create();
					break;
				case DIALOG_LOGOUT_ALERT_NOUSER_EXIT:

					dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					.setMessage(R.string.ids_native_alert_msg2)
					.setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int whichButton) {
									

									// OK writes four flags to the named preference file, then
									// finishes this screen and discards the dialog. Cancel only
									// discards it.
									getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_service_onoff", false).commit();
									getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_show_PAUSER", true).commit();
									getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_show_PAEVENT", true).commit();
									getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_road_reminder", true).commit();
									finish();
									dialog.dismiss();
									removeDialog(DIALOG_LOGOUT_ALERT_NOUSER_EXIT);
								}
							}
					)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog,
										final int whichButton) {
									dialog.dismiss();
									removeDialog(DIALOG_LOGOUT_ALERT_NOUSER_EXIT);
								}
							}

					).create();
					break;
				default:
					// Ids this activity does not define are left to the superclass.
					return super.onCreateDialog(id);
			}
			return dialog;
		}

}
