package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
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

import tw.com.velrenia.app.purchase.OnLineShopFunc;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.nativeui.multibuy.MultiBuyRegisterPage2;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;

public class PPGAbout extends PPGBaseActivity{
	/**
	 * Spinner shown while a dialog's registration request runs; each Register press dismisses the
	 * earlier one before replacing it, and the worker thread's finally block dismisses it.
	 */
	ProgressDialog progressDialog_WaitingConnection = null;
	private final int _GOLIFE_ADD_ACCOUNT = 6969;

	/**
	 * Set by RunCheckAuthCode, either to the instance kept across a configuration change or to a
	 * new task wired to hPostPioneerHandler.
	 */
	private CheckAuthCodePioneerTask checktask = null;

	/**
	 * Dialog ids passed to onCreateDialog and removeDialog; both build the same layout, but only
	 * 28 adds a trial button.
	 */
	private static final int DIALOG_REGISTER = 28;
	private static final int DIALOG_REGISTER_OVERDUE = 29;

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it binds to the
	 * main looper and updateLayout runs on the UI thread. Message 0 marks a failed or skipped
	 * online check, message 1 a successful one; both redraw the registration area.
	 */
	public Handler hPostPioneerHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				updateLayout();
				// On the failure message the native trial-day query runs again after the redraw.
				PapagoJNI.Jni_GetRegTdate();
			} else if (msg.what == 1) {
				updateLayout();
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.about);
		// Option struct read once from the native layer; only strMapVersion is used here.
		javaSOption coption = PapagoJNI.Jni_GetPPGOption();
		StringBuffer sbVersion = new StringBuffer();
		try {
			// If the package lookup throws NameNotFoundException, the catch writes the native app
			// version alone, so the text still has its first line.
			sbVersion.append(PapagoJNI.getAppVersion() + " " +   getPackageManager().getPackageInfo(getPackageName(), 0).versionName +"\n");
		} catch (PackageManager.NameNotFoundException e) {
			sbVersion.append(PapagoJNI.getAppVersion() +"\n");
		}
		sbVersion.append(coption.strMapVersion +"\n\n");
		sbVersion.append(getResources().getString(R.string.ids_native_about_copyright_msg));
		sbVersion.append(getResources().getString(R.string.ids_native_about_copyright));
		sbVersion.append(getResources().getString(R.string.ids_Prilaren_Copyright));
		TextView tvAbout = (TextView) findViewById(R.id.about_txt);
		tvAbout.setText(sbVersion);
		updateLayout();
	}
	
	/**
	 * Picks one of three presentations: a Register button with trial-day text, a hidden button
	 * with thank-you text, or no change for registry types not listed. INVISIBLE is used rather
	 * than GONE, so the hidden button keeps its place in the layout.
	 */
	private void updateLayout(){
		switch (AuthState.registryType) {
        case em_RegistryPioneer: 
        case em_LocalRegistry: 
        {
        	// Fire-and-forget online auth check; the tests below do not wait for it, so they see
        	// the state from before it finishes.
        	new Thread() {
        		public void run() {
        			Papago.checkAuthCodeOnline();
        		}
        	}.start();
			
	        // The register prompt is shown only when SRM mode is off, the native register code
	        // check fails and the isGOLiFEAccountAuth preference is false or unset; if any of
	        // these holds, the thank-you branch runs.
	        if( !EngineeringModeDialog.isSrmMode() && !PapagoJNI.Jni_CheckRegisterCode() && !Papago.prefs.getBoolean("isGOLiFEAccountAuth", false)  ){
	        	// Not registered yet: offer registration and show the remaining trial days
	        	((Button)findViewById(R.id.RegistryBtn)).setVisibility(View.VISIBLE);
	        	String s2 = getResources().getString(R.string.ids_native_btn_registry);
	        	((Button) findViewById(R.id.RegistryBtn)).setText(s2);
	        	((Button) findViewById(R.id.RegistryBtn)).setOnClickListener(new OnRegClickListener());
	        	// Remaining trial days from the native layer. For example, 5 gives the formatted
	        	// day-count string with 5 in red, while 0 or a negative value shows the overdue
	        	// text.
	        	int iTrailcount = PapagoJNI.Jni_GetRegTdate();
	        	StringBuilder html = new StringBuilder();
	        	
	        	if(iTrailcount>0){
	        		// The format resource takes one integer argument, and the font tag is turned
	        		// into red styled text by Html.fromHtml.
	        		html.append("<font color=#ff2222>").append(String.format(getResources().getString(R.string.ids_native_msg_regtrydatecount), iTrailcount )).
	        		append("</font>");
	        	}else {
	        		html.append("<font color=#ff2222>");
	        		html.append(getResources().getString(R.string.alert_dialog_OverDueContext));
	        		html.append("</font>");
	        	}
	        	((TextView) findViewById(R.id.reg_txt)).setText(Html.fromHtml(html.toString()));
	        }else if("com.ixretix.M11General_preferences".equalsIgnoreCase("com.ixretix.M11_FunMart_preferences")){
            		if( Papago.b_Recording ){    		
	                	((Button)findViewById(R.id.RegistryBtn)).setVisibility(View.INVISIBLE);
	                	StringBuilder html = new StringBuilder();
					    html.append("<font color=#ff2222>");
	    	            html.append(getResources().getString(R.string.ids_native_msg_thanksforregistry));
	    	            html.append("</font>");	    
	    	            ((TextView) findViewById(R.id.reg_txt)).setText(Html.fromHtml(html.toString()));
	                }else{
	                	((Button)findViewById(R.id.RegistryBtn)).setVisibility(View.INVISIBLE);	               
	                	getResources().getString(R.string.ids_native_btn_registry);
	                	int iTrailcount = getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("GPS_Initial", 3);
	                	StringBuilder html = new StringBuilder();
	                	
	                	if(iTrailcount>0){
	                		html.append("<font color=#ff2222>").append(String.format(getResources().getString(R.string.ids_native_msg_regtrydatecount), iTrailcount )).
	                		append("</font>");	              	
	                	}else {
						    html.append("<font color=#ff2222>");
		    	            html.append(getResources().getString(R.string.alert_dialog_OverDueContext));
		    	            html.append("</font>");	
						}
	                	((TextView) findViewById(R.id.reg_txt)).setText(Html.fromHtml(html.toString()));
	                }
	        }else {
            	((Button)findViewById(R.id.RegistryBtn)).setVisibility(View.INVISIBLE);
            	StringBuilder html = new StringBuilder();
    		    html.append("<font color=#ff2222>");
	            html.append(getResources().getString(R.string.ids_native_msg_thanksforregistry));
	            html.append("</font>");	    
	            ((TextView) findViewById(R.id.reg_txt)).setText(Html.fromHtml(html.toString()));
            }
				
			break;
		}
		// No background check starts in this branch. Outside SRM mode the button and trial text
		// are shown whatever the register code or preference say.
		case em_OnLineAuth: 
		{	
			if( EngineeringModeDialog.isSrmMode() ){
				((Button)findViewById(R.id.RegistryBtn)).setVisibility(View.INVISIBLE);
				StringBuilder html = new StringBuilder();
    		    html.append("<font color=#ff2222>");
	            html.append(getResources().getString(R.string.ids_native_msg_thanksforregistry));
	            html.append("</font>");	    
	            ((TextView) findViewById(R.id.reg_txt)).setText(Html.fromHtml(html.toString()));
			}else{
				{
					((Button)findViewById(R.id.RegistryBtn)).setVisibility(View.VISIBLE);
					String s2 = getResources().getString(R.string.ids_native_btn_registry);
					((Button) findViewById(R.id.RegistryBtn)).setText(s2);
					((Button) findViewById(R.id.RegistryBtn)).setOnClickListener(new OnRegClickListener());
					// Same day-count rule as above: positive counts are formatted into the
					// message, and zero or less shows the overdue text.
					int iTrailcount = PapagoJNI.Jni_GetRegTdate();
					StringBuilder html = new StringBuilder();
					
					if(iTrailcount>0){
						html.append("<font color=#ff2222>").append(String.format(getResources().getString(R.string.ids_native_msg_regtrydatecount), iTrailcount )).
						append("</font>");	              	
					}else {
						html.append("<font color=#ff2222>");
						html.append(getResources().getString(R.string.alert_dialog_OverDueContext));
						html.append("</font>");	
					}
					((TextView) findViewById(R.id.reg_txt)).setText(Html.fromHtml(html.toString()));
				}
			}
			break;
		}
		default:
			break;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Compares the current display metrics, so a rotation followed by a resume switches the
		// image.
		if(dm.heightPixels > dm.widthPixels){
			findViewById(R.id.about_bg).setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.bg_setting_pro, Bitmap.Config.ARGB_8888, 1)));
		} else{
			findViewById(R.id.about_bg).setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(this, R.drawable.bg_setting_land, Bitmap.Config.ARGB_8888, 1)));
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 		
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	switch (AuthState.registryType) {      
            case em_LocalRegistry:
            case em_RegistryPioneer:
            {   
            	if( EngineeringModeDialog.isSrmMode() ){
            		finish();	    	        
            	}else{ 
            		new Thread() {
                		public void run() {
                			Papago.checkAuthCodeOnline();
                		}
                	}.start();
            		
            		// A valid register code or the isGOLiFEAccountAuth preference finishes at
            		// once. Otherwise the trial count is queried, and the unconditional finish()
            		// below closes the activity either way.
            		if( PapagoJNI.Jni_CheckRegisterCode()  || Papago.prefs.getBoolean("isGOLiFEAccountAuth", false) ){
            			finish();	    	        
            		}else {
            			int iTrailcount = PapagoJNI.Jni_GetRegTdate ();
	        			if(iTrailcount>0)
	        				finish();
            		}
            		finish();
            	}	    
            }
            break;
            case em_OnLineAuth: 
            {
				if( EngineeringModeDialog.isSrmMode() ){
					finish();	    	        
				}else{ 
            		// The native Pioneer registration flag is checked first, then the trial
            		// balance; finish() follows the block in both cases.
            		if( PapagoJNI.GetAuthCodePioneerReginfo() ){ 
	            		finish();	
	            	} else{ // check for trial balance
	            		if(PapagoJNI.Jni_GetRegTdate() > 0 ){
            				finish();
	            		}
	            	}            		
            		finish();
            	}	    
            }
            break;
            
            default:
            	break;
        	}
        	
        }

        // Keys other than back go straight to the default handling.
        return super.onKeyDown(keyCode, event); 
    } 
    
    /**
     * Attached only when the Register button is shown. For em_RegistryPioneer and em_LocalRegistry
     * it sets AuthState.appFlavor to em_About and clears authPending before opening
     * MultiBuyRegisterPage2, then closes this screen. For other types the click falls to default
     * and does nothing.
     */
    class OnRegClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		
    		switch (AuthState.registryType) {            
            case em_RegistryPioneer:
            case em_LocalRegistry:
            {
        		Intent intent = new Intent();
	            intent.setClass(PPGAbout.this, MultiBuyRegisterPage2.class);
        		if (AuthState.registryType == AuthState.RegistryType.em_RegistryPioneer || AuthState.registryType == AuthState.RegistryType.em_LocalRegistry) {
    		         AuthState.appFlavor = AuthState.AppFlavor.em_About;
    		         AuthState.authPending = false;
    	        }
	            startActivity(intent);
	            finish();
            }
            break;
            default:
            	break;
        	}
    	}
	}	
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_REGISTER: {
				View dive = LayoutInflater.from(this).inflate(R.layout.regist_dialog,
						null);
				final TextView mTextView1 = (TextView) dive.findViewById(R.id.tvimei);
				final TextView mTextView2 = (TextView) dive.findViewById(R.id.tvemail);
				final TextView mTextView3 = (TextView) dive.findViewById(R.id.tvprosn);
				final TextView mTextView4 = (TextView) dive.findViewById(R.id.tvbuynow);
				
				final EditText mUserIMEI = (EditText) dive.findViewById(R.id.etimei);
				final EditText mUserEmail = (EditText) dive.findViewById(R.id.etemail);
				final EditText mUserProsn = (EditText) dive.findViewById(R.id.etprosn);
				
				// The IMEI is prefilled but stays editable; the request sends whatever the field
				// holds when Register is pressed.
				mUserIMEI.setText(PapagoJNI.getIMEI());
				
				mUserEmail.requestFocus();

				mTextView4.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {			
							
							Intent SrmActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getPurchaseUrl(Papago.currentActivity) + "&email="
							+ mUserEmail.getText().toString()));
							SrmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(SrmActivity);
					        Papago.exitApp();
						}

				});

				// The title joins the registration caption with the current trial-day count, read
				// when the dialog is created.
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(getResources().getString(R.string.ids_native_reg_code) + 
						PapagoJNI.Jni_GetRegTdate())
					.setView(dive)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ids_native_reg_btnRegist), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            // Dismisses a spinner left from an earlier press before the field is
                            // replaced.
                            if (progressDialog_WaitingConnection != null)
                            	progressDialog_WaitingConnection.dismiss();

                            progressDialog_WaitingConnection = new ProgressDialog(PPGAbout.this);
                            progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
                            progressDialog_WaitingConnection.setTitle(R.string.app_name);
                            progressDialog_WaitingConnection.setMessage(getResources().getString(R.string.ids_native_reg_strCheckProsn));
                            progressDialog_WaitingConnection.setCancelable(false);
                            progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog_WaitingConnection.show();
                            
                            // Runs on a worker thread. A valid email and a code of exactly 14
                            // characters send the request and pass the returned code to
                            // Jni_SetRegisterCode. Invalid input posts a Toast through
                            // runOnUiThread, because Toasts need the UI thread. The finally block
                            // runs on every outcome, including format errors and exceptions, and
                            // always ends at the navigation scene.
                            new Thread() {
                                public void run() {
                                    try {
                                        if (Papago.isValidEmail(mUserEmail.getText().toString())) {
                                            // EditText.length counts characters, so a 13- or
                                            // 15-character entry shows the format error and sends
                                            // no request.
                                            if (mUserProsn.length() == 14) {
                                                PapagoJNI.Jni_SetRegisterCode(new CheckLicense().RequestRegCode(PPGAbout.this, mUserIMEI.getText().toString(), mUserEmail.getText().toString(), mUserProsn.getText().toString()));
                                            } else {
                                                runOnUiThread (new Runnable () {
                                                    public void run () {
                                                        Toast.makeText(PPGAbout.this, getResources().getString(R.string.ids_native_reg_strErrorRegCodeFormat), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        } else {
                                            runOnUiThread (new Runnable () {
                                                public void run () {
                                                    Toast.makeText(PPGAbout.this, getResources().getString(R.string.ids_native_reg_strErrorEmailFormat), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (progressDialog_WaitingConnection != null)
											progressDialog_WaitingConnection.dismiss();
										removeDialog(DIALOG_REGISTER);
										
										PapagoJNI.Jni_StartNavigation();
								    			
										Intent intent = new Intent();
										intent.setClass(PPGAbout.this, Papago.getNaviSceneClass());
										// CLEAR_TOP with SINGLE_TOP clears activities above an
										// existing navigation scene in the stack and reuses it
										// rather than stacking a new copy.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										Papago.initRegisterState();
										finish();
									}
                                }
                            } .start();
                            // Runs on the UI thread just after the worker starts, so the dialog
                            // closes without waiting for the request.
                            dialog.dismiss();
						}
					})
					.setNegativeButton(getResources().getString(R.string.ids_native_reg_btnTrail), new DialogInterface.OnClickListener() {
						// Trial path: records a trial through RegisterTry, starts native
						// navigation and returns to the navigation scene with the same flags as
						// the register path.
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							removeDialog(DIALOG_REGISTER);
							PapagoJNI.RegisterTry();
							PapagoJNI.Jni_StartNavigation();
							
							Intent intent = new Intent();
							intent.setClass(PPGAbout.this, Papago.getNaviSceneClass());
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);		
							startActivity(intent);
							finish();
							Papago.initRegisterState();
						}
					}).create();
			}
			// Same as DIALOG_REGISTER but with no trial button; its finally block removes its own
			// id.
			case DIALOG_REGISTER_OVERDUE: {
				View dive = LayoutInflater.from(this).inflate(R.layout.regist_dialog,
						null);
				final TextView mTextView1 = (TextView) dive.findViewById(R.id.tvimei);
				final TextView mTextView2 = (TextView) dive.findViewById(R.id.tvemail);
				final TextView mTextView3 = (TextView) dive.findViewById(R.id.tvprosn);
				final TextView mTextView4 = (TextView) dive.findViewById(R.id.tvbuynow);
				
				final EditText mUserIMEI = (EditText) dive.findViewById(R.id.etimei);
				final EditText mUserEmail = (EditText) dive.findViewById(R.id.etemail);
				final EditText mUserProsn = (EditText) dive.findViewById(R.id.etprosn);
				
				mUserIMEI.setText(PapagoJNI.getIMEI());
				
				mUserEmail.requestFocus();

				mTextView4.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {			
						
						Intent SrmActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(Endpoints.getPurchaseUrl(Papago.currentActivity) + "&email="
						+ mUserEmail.getText().toString()));
						SrmActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(SrmActivity);
				        Papago.exitApp();
					}

				});
				
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(getResources().getString(R.string.ids_native_reg_code) + 
						PapagoJNI.Jni_GetRegTdate())
					.setView(dive)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ids_native_reg_btnRegist), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            if (progressDialog_WaitingConnection != null)
                            	progressDialog_WaitingConnection.dismiss();

                            progressDialog_WaitingConnection = new ProgressDialog(PPGAbout.this);
                            progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
                            progressDialog_WaitingConnection.setTitle(R.string.app_name);
                            progressDialog_WaitingConnection.setMessage(getResources().getString(R.string.ids_native_reg_strCheckProsn));
                            progressDialog_WaitingConnection.setCancelable(false);
                            progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog_WaitingConnection.show();
                            
                            new Thread() {
                                public void run() {
                                    try {
                                        if (Papago.isValidEmail(mUserEmail.getText().toString())) {
                                            if (mUserProsn.length() == 14) {
                                                PapagoJNI.Jni_SetRegisterCode(new CheckLicense().RequestRegCode(PPGAbout.this, mUserIMEI.getText().toString(), mUserEmail.getText().toString(), mUserProsn.getText().toString()));
                                            } else {
                                                runOnUiThread (new Runnable () {
                                                    public void run () {
                                                        Toast.makeText(PPGAbout.this, getResources().getString(R.string.ids_native_reg_strErrorRegCodeFormat), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        } else {
                                            runOnUiThread (new Runnable () {
                                                public void run () {
                                                    Toast.makeText(PPGAbout.this, getResources().getString(R.string.ids_native_reg_strErrorEmailFormat), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (progressDialog_WaitingConnection != null)
											progressDialog_WaitingConnection.dismiss();
										removeDialog(DIALOG_REGISTER_OVERDUE);
										
										PapagoJNI.Jni_StartNavigation();
								    			
										Intent intent = new Intent();
										intent.setClass(PPGAbout.this, Papago.getNaviSceneClass());
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										Papago.initRegisterState();
										finish();
									}
                                }
                            } .start();
                            dialog.dismiss();
						}
					})
					.create();
			}
		}
		return null;
	}
	
	/**
	 * With a connection, reuses the task kept across a configuration change or creates one bound
	 * to hPostPioneerHandler. Without one, it sends message 0 so the layout redraws as a failed
	 * check.
	 */
	private void RunCheckAuthCode() {
		if (PapagoJNI.checkConnection(this) == true) {
				// The cast assumes that any retained non-configuration object is this task type.
				checktask = (CheckAuthCodePioneerTask) getLastNonConfigurationInstance();
				if (checktask == null) {
					checktask = new CheckAuthCodePioneerTask(this, hPostPioneerHandler);
				}
		} else {
			hPostPioneerHandler.sendEmptyMessage(0);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Callable from any thread; the Toast is posted to the UI thread.
     */
    public void ShowToast(final String strMessage) {
		runOnUiThread(new Runnable() {
			public void run () {
				Toast.makeText(PPGAbout.this, strMessage, Toast.LENGTH_LONG).show();
			}
		});
	}
    
    /**
     * Static nested class, so it holds no implicit reference to the activity; the context and
     * handler come in through the constructor. onPreExecute shows a spinner, doInBackground runs
     * the online check, and onPostExecute stores the result natively, signals the handler and
     * dismisses the spinner.
     */
    private static class CheckAuthCodePioneerTask extends AsyncTask <String, Integer, Integer>
	{
    	private Context m_cx = null;
		private ProgressDialog pDialog = null;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI-thread callback.
		 */
		boolean bRetn = false;
		private OnLineShopFunc iapfunc = null;
		private Handler phandler = null;
	
		public CheckAuthCodePioneerTask(Context cx, Handler hPostPioneer) {
			m_cx = cx;
			phandler = hPostPioneer;
			iapfunc = new OnLineShopFunc(m_cx);	
		}
	
		protected void onPreExecute() {
			super.onPreExecute();
			// Creates the spinner only once per task; onPostExecute clears it after dismissing it.
			if (pDialog == null) {
				pDialog = new ProgressDialog(m_cx);
				pDialog.setMessage(m_cx.getResources().getString(R.string.ids_native_reg_strCheckProsn));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}
	
		protected Integer doInBackground(String... args) {
			try {
				// Needs at least one argument. Running with none throws
				// ArrayIndexOutOfBoundsException, which the catch absorbs, leaving bRetn false and
				// later sending message 0. The returned 0 carries no meaning.
				bRetn = iapfunc.CheckAuthCodeStatus(args[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Stores the check result in the native layer before the handler redraws, so
			// updateLayout sees the new flag.
			PapagoJNI.SetAuthCodePioneerReginfo( bRetn );
			if(bRetn){
				phandler.sendEmptyMessage(1);
			}else{
				phandler.sendEmptyMessage(0);
			}								
			// Both messages are queued on the main looper, so this dismiss runs before
			// handleMessage calls updateLayout.
			pDialog.dismiss();
			pDialog = null;	
		}
	
		protected void onProgressUpdate(Integer... args) {
	
		}
	}
}
