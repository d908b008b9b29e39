/*
 * Registers a license from an e-mail and a registration code entered next to the device IMEI.
 * onResume binds the three fields and fills in the IMEI; the register button checks the input,
 * runs the license request on a background thread and reports each result with a toast posted to
 * the UI thread. Without waiting for that thread, the same handler routes onward like the trial
 * path on the main page: introduction pages on the first run, else a geo URI hand-off or the main
 * menu, then it starts navigation and finishes.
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
import android.widget.EditText;
import android.widget.Toast;

import com.pelnevan.FlipActivity;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.CheckLicense;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

public class MultiBuyRegisterPage extends PPGBaseActivity {

	EditText imei_ed = null;
	EditText mail_ed = null;
	EditText code_ed = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_buy_registerpage);
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// Fields are bound here rather than in onCreate, so they are looked up again on every
		// resume.
		imei_ed = (EditText)findViewById(R.id.mb_regist_imei_ed);
		mail_ed = (EditText)findViewById(R.id.mb_regist_mail_ed);
		code_ed = (EditText)findViewById(R.id.mb_regist_code_ed);
		imei_ed.setText(PapagoJNI.getIMEI());
		
		// An account of the first type wins, and the second type is tried only when the first
		// yields null; when a value is found, focus moves to the code field.
		if(getAccountByType("com.goyourlife.wsfms")!=null) {
			mail_ed.setText(getAccountByType("com.goyourlife.wsfms"));
			code_ed.requestFocus();
		} else if(getAccountByType("com.google")!=null) {
			mail_ed.setText(getAccountByType("com.google"));
			code_ed.requestFocus();
		}
	}
	public String getAccountByType(String type) {
		return null;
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed; the two listed registration types finish the page and any
			// other type leaves it open.
			switch (AuthState.registryType) {
			case em_LocalRegistry:
				finish();
				break;
			case em_RegistryPioneer:
				this.finish();
				break;
			default:
				break;
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public void BTN_Click_MBRP_REGISTER(View v) {
		// A code with a space is rejected on the UI thread before any request, and the early
		// return also skips the navigation below.
		if(containsSpace(code_ed.getText().toString())) {
			runOnUiThread(new Runnable()
			{
	            @Override
	            public void run(){
	                Toast.makeText(getBaseContext(), "授權碼不能包含空格", Toast.LENGTH_SHORT).show(); 
	            }
	        });
			return;
		}
		
		// Validation and the license request run off the UI thread, so every outcome is shown
		// through runOnUiThread.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					if(isValidEmail(mail_ed.getText().toString())) {

						// The code must be exactly 14 characters and the e-mail must pass
						// isValidEmail; either failure shows a format error toast and skips the
						// request.
						if (code_ed.length() == 14) {
							CheckLicense oCheckLicense = new CheckLicense();
							String str = oCheckLicense.RequestRegCode(
									MultiBuyRegisterPage.this,
									imei_ed.getText().toString(),
									mail_ed.getText().toString(),
									code_ed.getText().toString());
							// Only an 8-character reply counts as a registration code and is
							// handed to the native layer; any other length is reported as a code
							// format error.
							if (str.length() == 8) {
								PapagoJNI.Jni_SetRegisterCode(str);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												getBaseContext(),
												getResources()
														.getString(
																R.string.ids_native_reg_RegCodeFormatComplete),
												Toast.LENGTH_LONG).show();
									}
								});

							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												getBaseContext(),
												getResources()
														.getString(
																R.string.ids_native_reg_strErrorRegCodeFormat),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											getBaseContext(),
											getResources()
													.getString(
															R.string.ids_native_reg_strErrorRegCodeFormat),
											Toast.LENGTH_LONG).show();
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										getBaseContext(),
										getResources()
												.getString(
														R.string.ids_native_reg_strErrorEmailFormat),
										Toast.LENGTH_LONG).show();
							}
						});
					}

				} catch (Exception e) {
					// Any exception is only printed, and the finally block still resets
					// registration state.
					e.printStackTrace();
				} finally{
					Papago.initRegisterState();
				}
			}
		};
		t.start();
			
		// Runs right after the thread starts, so the page may navigate and finish before the
		// request completes.
		SharedPreferences prefs = getSharedPreferences( "com.ixretix.M11General_preferences", 0);
        boolean bIntroduction = prefs.getBoolean("bIntroduction_s1dot001dot009", false);
		if(!bIntroduction)
		{
			//store flag
			getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIntroduction_s1dot001dot009", true).commit();
			// goto page1
			Intent intent=new Intent();     
			intent.setClass(MultiBuyRegisterPage.this, FlipActivity.class);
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
    	PapagoJNI.Jni_StartNavigation();
    	Papago.initRegisterState();
    	Papago.registDialogShown = false;
		finish();

	}
	
	/**
	 * Unlike the main page's version, this adds no trial date extra.
	 */
	void launchMainMenu() {
		try {
			Intent intent = new Intent();
			intent.setClass(this, MainMenu_S1.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (NullPointerException e) {
			HelperUtil.logDebug("Papago", "Papago.java go to MainMenu "+ e.toString());
		}
	}// launchMainMenu()
	
	/**
	 * Same geo URI hand-off as the main page: true only when the action is MAIN and the data
	 * parses, in which case the main menu is started with the original URI.
	 */
	private boolean handleGeoUriIntent(Intent intent){
		String action = intent.getAction();
	    Uri data = intent.getData();
	    try{
		    if(action != null && action.compareTo(Intent.ACTION_MAIN) == 0 && data != null){
		    	HelperUtil.logDebug("Papago", data.toString());
		    	CoordinateFormatter coordinateFormatter = CoordinateFormatter.fromUri(data);
		    	PoiLocation poiLocation = coordinateFormatter.toPoiLocation();
		    	if(poiLocation.name == null){
		    		poiLocation.name = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
		    	}
	    		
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
	
	public static boolean isValidEmail(String email) {
	    boolean isValid = false;

	    // Word characters with optional parts joined by -, + or ., then an @, then a domain that
	    // ends in a dot and a word.
	    String expression = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression);
	    Matcher matcher = pattern.matcher(inputStr);
	    isValid = matcher.find();
	    return isValid;
	}
	public static boolean containsSpace(String strTemp){
		// Only the plain space character counts; tabs and other whitespace are not detected.
		return (strTemp.contains(" "));
	}
    public void cardBuyNow(View view)
    {
    	// Opens the purchase page in a new task and then calls Papago.exitApp.
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.vendor.example/purchase/paymentConfirm?saleItem=1"));
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(i);
    	
    	Papago.exitApp();
    }
}
