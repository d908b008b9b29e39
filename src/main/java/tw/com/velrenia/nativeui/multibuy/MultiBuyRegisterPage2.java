/*
 * Shows the registration choices: log in with an existing account, open the shop's bind page, try
 * the app in trial mode, or enter a product serial in a form dialog. Each resume reads whether an
 * account email exists and reshapes the buttons to match. It then starts worker threads that check
 * the authorization code online and register the device; on success they open the main menu and
 * finish this activity. Toasts and dialogs raised from those workers are posted to the UI thread.
 * Dialog ids 14810 and 14811 are built in onCreateDialog and removed after use, so each later
 * showDialog builds them again with fresh content.
 */
package tw.com.velrenia.nativeui.multibuy;

import static com.ixretix.auth.AuthState.AppFlavor.em_Papago;
import static com.ixretix.auth.AuthState.RegistryType.em_LocalRegistry;
import static com.ixretix.auth.AuthState.RegistryType.em_RegistryPioneer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.CheckLicense;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.PPGSetting_S1;

public class MultiBuyRegisterPage2  extends PPGBaseActivity {
	/**
	 * Set true when dialog 14810 is built and cleared by either of its buttons; being static, it
	 * is shared across all instances of this page.
	 */
	public static boolean registerDialogShowing = false;
	/**
	 * Kept in a field so a second press of the register button dismisses the earlier spinner
	 * before a new one is made.
	 */
	ProgressDialog progressDialog = null;
	private boolean pendingFlag = false;
	AlertDialog registerDialog = null;
	/**
	 * Set true by checkAuthorityCode when an account email exists; nothing in this class sets it
	 * back to false.
	 */
	private boolean hasAuthorityCode = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.multi_reg_mainpage);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This must run before setupAuthorityButton and the registry branch below, since both read
		// hasAuthorityCode.
		checkAuthorityCode();
		
		setupAuthorityButton();
		
		// Runs on every resume for every registry type, off the UI thread because both checks go
		// online. The && and || short-circuit: registerDevice runs only after a passing online
		// check, and the "isGOLiFEAccountAuth" preference is read only if registerDevice returns
		// false.
		new Thread(){
			@Override
			public void run(){
				
				if (Papago.checkAuthCodeOnline() && (Papago.registerDevice() || Papago.prefs.getBoolean("isGOLiFEAccountAuth", false))) {
					goToMainMenu();
					MultiBuyRegisterPage2.this.finish();
					// showToast posts to the UI thread and uses the application context, so the
					// toast still shows after finish().
					showToast(getString(R.string.ids_native_msg_thanksforregistry));
				}
		
			}
		}.start();
		
		// The follow-up checks below apply only to these two registry types; any other type relies
		// on the thread above alone.
		if ( AuthState.registryType==em_RegistryPioneer || AuthState.registryType==em_LocalRegistry )
		{
			// authPending is set by BTN_Click_MBMP_HasReg_Login before it opens settings. On
			// return, a failed online check or a failed device registration both raise dialog
			// 14811, which offers the trial or the bind page. authPending is not cleared here.
			if (AuthState.authPending) {
				// The conditional yields the same value as the call itself; a null email skips
				// every check below.
				String email = Papago.getAccountEmail("com.goyourlife.wsfms") != null ? Papago.getAccountEmail("com.goyourlife.wsfms") : null;
				if( email != null )
				{
					new Thread(){
						public void run(){
							if ( !Papago.checkAuthCodeOnline() )
							{
								runOnUiThread( new Runnable(){
									public void run(){
										try {
											// Any exception from showDialog is swallowed here, so
											// a failure leaves the page as it is.
											showDialog(14811);
										} catch (Exception e) {
										}
									}
								});
								
							}else {
								
								if ( Papago.registerDevice() )
								{
									goToMainMenu();
									MultiBuyRegisterPage2.this.finish();
								}else{
									runOnUiThread( new Runnable(){
										public void run(){
											showDialog(14811);
										}
									});	
								}
							}
							
						}
					}.start();
				}
			}else {
				// Without a pending login, an account with an email is checked silently: success
				// opens the main menu, and failure shows nothing.
				if (hasAuthorityCode) {
					String email = Papago.getAccountEmail("com.goyourlife.wsfms") != null ? Papago.getAccountEmail("com.goyourlife.wsfms") : null;
					if( email != null )
					{
						new Thread(){
							public void run(){
								if ( Papago.checkAuthCodeOnline() )
								{
									if ( Papago.registerDevice() )
									{
										goToMainMenu();
										MultiBuyRegisterPage2.this.finish();
									}	
								}
								
							}
						}.start();
					}
				}
			}
			
		}
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Both volume keys adjust the media stream, show the system volume UI and play a click;
		// returning true consumes the key.
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP  )
		{
			// "audio" is the value of Context.AUDIO_SERVICE.
			AudioManager am = (AudioManager)getSystemService("audio");
			
			am.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
		{
			AudioManager am = (AudioManager)getSystemService("audio");
			
			am.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		else if ( ( AuthState.registryType==em_RegistryPioneer && AuthState.appFlavor==em_Papago ) )
		{
			if ( keyCode == KeyEvent.KEYCODE_BACK)
			{
				return false;
			}
			else
			{
				return super.onKeyDown(keyCode, event);
				
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Every outcome of the worker thread opens the main menu and finishes this page. Only the
	 * toast differs: none when registration succeeds, "device not registered" when registerDevice
	 * fails, and "account not registered" when the online check fails.
	 */
	public void BTN_Click_MBMP_HasReg_Login( View v )
	{
		
		String email = Papago.getAccountEmail("com.goyourlife.wsfms") != null ? Papago.getAccountEmail("com.goyourlife.wsfms") : null;
			
		if( email == null)
		{
			// With no account email, the settings page opens instead. For the two listed registry
			// types, authPending is set first, so the next onResume takes the authPending branch.
			Intent setting_intent = new Intent();
			setting_intent.setClass( MultiBuyRegisterPage2.this, PPGSetting_S1.class );
			
		
		if ( AuthState.registryType==em_RegistryPioneer || AuthState.registryType==em_LocalRegistry )
			AuthState.authPending=true;
		
		Papago.ready = true;
		
		startActivity(setting_intent);
			
		}else {
			
			new Thread(){
				public void run(){
					if ( Papago.checkAuthCodeOnline() )
					{
						if ( Papago.registerDevice() )
						{
							goToMainMenu();
							MultiBuyRegisterPage2.this.finish();
						} else {
							goToMainMenu();
							MultiBuyRegisterPage2.this.finish();
							showToast(getString(R.string.ids_mb_main_device_not_reg));
						}
						
					}else{
						goToMainMenu();
						MultiBuyRegisterPage2.this.finish();
						showToast(getString(R.string.ids_mb_main_account_not_reg));
					}
					
				}
			}.start();
			
		}
	}
	
	/**
	 * A sandbox install always gets the dev bind page. Otherwise, a known account email leads to
	 * /retail/bind, and no email leads to /retail/bindPrompt.
	 */
	public void BTN_Click_MBMP_GOTO_REG( View v )
	{
		String shopHost = Endpoints.getShopHost(MultiBuyRegisterPage2.this);
		
		if (!Endpoints.isSandboxInstalled()) {
			if (hasAuthorityCode) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopHost + "/retail/bind")));
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopHost + "/retail/bindPrompt")));
			}
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopHost + "/retail/bindIOS/index-dev.php")));
		}
	}
	
	/**
	 * RegisterTry runs before anything else, and the next screen is chosen afterwards. Because the
	 * intro flag is committed before FlipActivity starts, the intro shows only on the first trial.
	 */
	public void BTN_Click_MBMP_TRY( View v )
	{
		PapagoJNI.RegisterTry();
		
		// Preferences file mode 0 is Context.MODE_PRIVATE; commit() writes synchronously, so the
		// flag is stored before the next read.
		if(!this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bIntroduction_s1dot001dot009", false)) {
			this.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
    		Intent intent = new Intent();
    		intent.setClass(this, com.pelnevan.FlipActivity.class);
    		startActivity(intent);
		}else{
			// If this page was launched with a MAIN intent carrying a geo URI, the function list
			// opens with that URI instead of the plain main menu.
			if( handleGeoUriIntent(getIntent()) == false )
			{
				goToMainMenu();
			}
		}
		
		// Navigation starts and the register state resets on both paths, whichever screen was
		// opened.
		PapagoJNI.Jni_StartNavigation();	
		Papago.initRegisterState();
		Papago.registDialogShown = false;
		
		this.finish();
	}
	
	/**
	 * Pioneer registry uses the in-page serial dialog; every other registry type opens the
	 * separate MultiBuyRegisterPage activity.
	 */
	public void BTN_Click_MBMP_Old_Reg( View v )
	{
		if ( AuthState.registryType==em_RegistryPioneer)
			this.showDialog(14810);
		else {
			Intent intent = new Intent();
			intent.setClass(this, MultiBuyRegisterPage.class);
			startActivity(intent);
		}	
	}
	
	/**
	 * Returns true only when the action is MAIN, the data URI is non-null and parsing finishes
	 * without IllegalArgumentException. MainMenu_S1 then starts with a custom action and the
	 * original URI. A null action, any other action, a null URI or a parse error returns false,
	 * and callers then fall back to goToMainMenu.
	 */
	private boolean handleGeoUriIntent(Intent intent){
		
		String pureActionString = intent.getAction();
		Uri uri = intent.getData();
		

		if( pureActionString == null)
		{
			return false;
		}

		try{
			if(pureActionString.compareTo("android.intent.action.MAIN") == 0)
			{
				if( uri == null)
				{
					return false;
				}	
				
				HelperUtil.logDebug("Papago", uri.toString() );
				
				CoordinateFormatter coordFormatter = CoordinateFormatter.fromUri(uri);
				
				PoiLocation poi = coordFormatter.toPoiLocation();
				
				// A URI without a name gets the default GPS-data caption.
				if( poi.name == null)
				{
					poi.name = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption );
				}
				
				
				Intent geoIntent = new Intent();
				geoIntent.setAction("tw.com.velrenia.nativeui.MAIN_MENU_LAUNCH_FUNC_LIST_FROM_INTENT");
				geoIntent.setData(uri);
				geoIntent.setClass(MultiBuyRegisterPage2.this, MainMenu_S1.class);
				
				startActivity(geoIntent);
				
				return true;
			}
		}catch(IllegalArgumentException e)
		{
			HelperUtil.logWarning("Papago", "GeoUri parsing error - _handleGeoUriIntentAction()");
		}
		
		return false;
	}
	
	/**
	 * Called from worker threads as well as UI callbacks. The native trial-day count travels as
	 * the "TrialDay" extra. SINGLE_TOP reuses a MainMenu_S1 already on top instead of stacking a
	 * second one. A NullPointerException is only logged, leaving the current screen in place.
	 */
	void goToMainMenu(){
		try {
			Intent intent = new Intent();
			intent.setClass(this, MainMenu_S1.class);
			intent.putExtra("TrialDay", PapagoJNI.Jni_GetRegTdate());
			
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			
		} catch (NullPointerException e) {
			HelperUtil.logDebug("Papago", "Papago.java go to MainMenu " + e.toString());			
		}
	}
	
	private void showToast(final String message) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 14810: {	
			View view = LayoutInflater.from(this).inflate(R.layout.regist_dialog, null);
			
			final TextView tvIMEI = (TextView) view.findViewById(R.id.tvimei);
			TextView tvEmail = (TextView) view.findViewById(R.id.tvemail);
			TextView tvProsn = (TextView) view.findViewById(R.id.tvprosn);
			
			final EditText etIMEI = (EditText) view.findViewById(R.id.etimei);
			final EditText etEmail = (EditText) view.findViewById(R.id.etemail);
			final EditText etProsn = (EditText) view.findViewById(R.id.etprosn);
			
			// The IMEI comes from the native layer. The email is filled from the wsfms account,
			// else from the Google account, and focus then moves on to the serial field.
			etIMEI.setText(PapagoJNI.getIMEI());
			
			
			etEmail.requestFocus();
			
			if( Papago.getAccountEmail("com.goyourlife.wsfms") != null )
			{
				etEmail.setText(Papago.getAccountEmail("com.goyourlife.wsfms"));
				etProsn.requestFocus();
			}else if( Papago.getAccountEmail("com.google") != null)
			{
				etEmail.setText(Papago.getAccountEmail("com.google"));
				etProsn.requestFocus();
			}
			
			HelperUtil.logInfo("Papago", "DIALOG_REGISTER Create");
			
			MultiBuyRegisterPage2.registerDialogShowing = true;
			
			// The title appends the trial-day count to the registration label.
			// setCancelable(false) means only the two buttons close the dialog.
			registerDialog =  new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(	getResources().getString(R.string.ids_native_reg_code) + String.valueOf(PapagoJNI.Jni_GetRegTdate()))
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ids_native_reg_btnRegist), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {

									if( progressDialog != null)
									{
										progressDialog.dismiss();
									}
									progressDialog = new ProgressDialog(MultiBuyRegisterPage2.this); 
									progressDialog.setIcon(R.drawable.icon_logo);
						            progressDialog.setTitle(R.string.app_name); 
						            progressDialog.setMessage(getResources().getString(R.string.ids_native_reg_strCheckProsn)); 
						            progressDialog.setCancelable(false);
						            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						            progressDialog.show();

						            // The worker checks the email with Papago.isValidEmail and
						            // needs a serial of exactly 14 characters; a 12-character
						            // entry gets the format toast and no request. Valid input goes
						            // to CheckLicense with IMEI, email and serial, and the
						            // returned code is handed to the native layer. The finally
						            // block always dismisses the spinner and resets the register
						            // state, even after an exception.
						            new Thread()
						            {
						            	public void run()
						            	{
						            		try{
												if( Papago.isValidEmail(etEmail.getText().toString()) ){
													if( etProsn.getText().length() == 14 ){
														CheckLicense aCheckLicense = new CheckLicense();
														String nResultCode = aCheckLicense.RequestRegCode(MultiBuyRegisterPage2.this,etIMEI.getText().toString(),etEmail.getText().toString(),etProsn.getText().toString());
														PapagoJNI.Jni_SetRegisterCode(nResultCode);
													}else{
														runOnUiThread( new Runnable(){
															public void run(){
																// Errors toast on Papago.currentActivity, since this
																// page may already be behind the next screen.
																Toast.makeText(Papago.currentActivity, 
																	getResources().getString(R.string.ids_native_reg_strErrorRegCodeFormat),
																	Toast.LENGTH_LONG).show();
															}
														});
													}
												}else{
													runOnUiThread( new Runnable(){
														public void run(){
															Toast.makeText(Papago.currentActivity, 
																	getResources().getString(R.string.ids_native_reg_strErrorEmailFormat),
																	Toast.LENGTH_LONG).show();
														}
													});
												}
											}catch(Exception e){
												e.printStackTrace();
											}finally{
												if( progressDialog != null)
						            			{
						            				progressDialog.dismiss();
						            			}
						            			Papago.initRegisterState();
											}
						            	}
						            }.start();

						            // The UI thread does not wait for the worker: it closes the
						            // form and moves on to the intro or main menu at once, so the
						            // license result arrives while the next screen is showing.
						            dialog.dismiss();
						            
									removeDialog(14810);
									
									if(!MultiBuyRegisterPage2.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bIntroduction_s1dot001dot009", false)) {
										MultiBuyRegisterPage2.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
						    			Intent intent = new Intent();
						    			intent.setClass(MultiBuyRegisterPage2.this, com.pelnevan.FlipActivity.class);
										startActivity(intent);
									}else{
										if( handleGeoUriIntent(getIntent()) == false )
										{
											goToMainMenu();
										}
									}
									PapagoJNI.Jni_StartNavigation();
									Papago.initRegisterState();
									MultiBuyRegisterPage2.registerDialogShowing = false;
								}
					        })
					.setNegativeButton(getResources().getString(R.string.ids_native_reg_btnTrail), 
							new DialogInterface.OnClickListener() {

								// Same follow-up as BTN_Click_MBMP_TRY, except this page is not
								// finished afterwards.
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();
									removeDialog(14810);
									PapagoJNI.RegisterTry();
									
									if(!MultiBuyRegisterPage2.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bIntroduction_s1dot001dot009", false)) {
										MultiBuyRegisterPage2.this.getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
						    			Intent intent = new Intent();
						    			intent.setClass(MultiBuyRegisterPage2.this, com.pelnevan.FlipActivity.class);
										startActivity(intent);
									}else{
										if( handleGeoUriIntent(getIntent()) == false )
										{
											goToMainMenu();
										}
									}
									PapagoJNI.Jni_StartNavigation();
									Papago.initRegisterState();
									MultiBuyRegisterPage2.registerDialogShowing = false;
								}
							}
					).create();
			dialog = this.registerDialog;
		}
			break;
		// Built only from onResume's pending-login path. "Try" opens the main menu and finishes;
		// "register" opens the bind page, without the bindPrompt variant, since hasAuthorityCode
		// is not consulted here.
		case 14811: 
			dialog = new AlertDialog.Builder(this)   
			     .setIcon(R.drawable.icon_logo)   
			     .setTitle(R.string.app_name)   
			     .setMessage(R.string.ids_mb_main_device_not_reg_hint)
			     .setPositiveButton(R.string.ids_mb_main_device_not_reg_to_try,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								MultiBuyRegisterPage2.this.goToMainMenu();
								MultiBuyRegisterPage2.this.finish();
								MultiBuyRegisterPage2.this.removeDialog(14811);
							}
						})
			     .setNegativeButton( R.string.ids_mb_main_device_not_reg_goto_reg,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								MultiBuyRegisterPage2.this.removeDialog(14811);
								
								String shopHost = Endpoints.getShopHost(MultiBuyRegisterPage2.this);
								
								if (!Endpoints.isSandboxInstalled()) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopHost + "/retail/bind")));
								} else {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shopHost + "/retail/bindIOS/index-dev.php")));
								}
														
							}
						})
				     .setCancelable(false)
			     .create();  
			break;
		default:
			assert (false);
			break;
		}
		
		return dialog;
	} 

	/**
	 * Only the wsfms account type counts here; a Google account alone leaves the flag false.
	 */
	private void checkAuthorityCode() {
		String email = Papago.getAccountEmail("com.goyourlife.wsfms") != null ? Papago.getAccountEmail("com.goyourlife.wsfms") : null;
		if (email != null) {
			hasAuthorityCode = true;
		}
	}
	
	/**
	 * With an account, the buy button is relabelled with the authority-code text at size 14
	 * (scaled sp), and the existing-registration login row is hidden. Without one, the layout
	 * stays as inflated.
	 */
	private void setupAuthorityButton() {
		if (hasAuthorityCode) {
			Button reg_btn = (Button) findViewById(R.id.mb_main_buy_btn);
			reg_btn.setTextSize(14);
			reg_btn.setText(getResources().getString(R.string.ids_mb_main_startup_authority_code));
			
			findViewById(R.id.rl_mb_main_has_reg_login).setVisibility(View.GONE);
		}
	}
}
