/*
 * Shows the map-update preference screen. It inflates the preference XML, saves the auto-check
 * checkbox to its own preferences file on every click, and displays the installed map version read
 * from the native layer. On resume it restarts native GPS processing if the app had been running
 * in the background. It also stores the result of an account-validation activity, recording
 * whether validation is still needed.
 */
package com.ixretix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.view.WindowManager;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.preference.TextPreference;

public class IMapPreferenceActivity extends PreferenceActivity {
    public static boolean flagEnabled = true;

    private PreferenceGroup mapUpdateCategory = null;
    private CheckBoxPreference autoCheckPreference = null;
    private TextPreference firstTextPreference = null;
    private TextPreference secondTextPreference = null;
    private TextPreference currentVersionPreference = null;

    /**
     * Mirrors the validation flag that onActivityResult writes to the default preferences file; it
     * stays true until a 200 result arrives.
     */
    private boolean needsAccountValidation = true;
    private Papago papago = null;

    /**
     * Bound to the main thread's looper, because the activity is constructed there; onDestroy
     * clears it.
     */
    private Handler handler = new Handler();
    /**
     * Posted two seconds after a 401 validation result, and removed again in onDestroy.
     */
    private Runnable authRetryTask = new Runnable() {
        public void run() {
            IMapPreferenceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    };

    Preference.OnPreferenceClickListener autoCheckClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            HelperUtil.logDebug("IMapPreferenceActivity", "_prefIMapUpdateAutoCheckOnClickListener");

            // The state goes to a separate "version" preferences file rather than the screen's
            // default preferences, so other code must open that file by name to read it.
            SharedPreferences sp = getSharedPreferences(
                    "version", MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // isChecked() already holds the new state, because a checkbox preference flips itself
            // before it calls its click listener.
            edit.putBoolean("isCheckBoxChecked", autoCheckPreference.isChecked());
            edit.apply();

            Log.i("isCheckBoxChecked", "isCheckBoxChecked: " +autoCheckPreference.isChecked());

            return true;
        }

    };

    Preference.OnPreferenceClickListener goLifeAccountClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            HelperUtil.logDebug("IMapPreferenceActivity", "_prefIMapUpdateGoLifeAccountOnClickListener");
            // Only logs the click and reports it as handled; no other action follows.
            return true;
        }

    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookups below depend on keys defined in this XML. If a key is missing,
        // findPreference returns null and the casts or setter calls that follow fail.
        addPreferencesFromResource(R.xml.imap_preferences_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        HelperUtil.logDebug("IMapPreferenceActivity", getPreferenceManager().getSharedPreferencesName());

        this.mapUpdateCategory = (PreferenceGroup) findPreference(getResources().getString(R.string.prefCatIMapUpdateKey));
        this.autoCheckPreference = (CheckBoxPreference) findPreference(getResources().getString(R.string.prefIMapUpdateAutoCheckKey));
        this.autoCheckPreference.setOnPreferenceClickListener(this.autoCheckClickListener);

        // The version summary comes from a native option snapshot taken once here, so it is not
        // refreshed while the screen stays open.
        javaSOption option = PapagoJNI.Jni_GetPPGOption();

        this.currentVersionPreference = (TextPreference) findPreference(getResources().getString(R.string.prefIMapUpdateCurrVerKey));
        this.currentVersionPreference.setSummary(option.strMapVersion);
    }

    protected void onStart() {
        HelperUtil.logDebug("IMapPreferenceActivity", "onStart()");
        super.onStart();
    }

    protected void onResume() {
        HelperUtil.logDebug("IMapPreferenceActivity", "onResume()");

        // All three conditions must hold: the system is running, the app had gone to the
        // background, and the native layer is initialized. Otherwise the resume only logs.
        if (Papago.gb_systemRun && Papago.inBackground && PapagoJNI.init) {
            // Register android GPS listener.
            PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
            Papago.inBackground = false;
            PapagoJNI.ReStartJNIProc();
            if (Papago.notificationManager != null) {
                // Dismisses every notification the app posted through this manager while it was in
                // the background.
                Papago.notificationManager.cancelAll();
            }
        }

        super.onResume();
    }

    protected void onPause() {
        HelperUtil.logDebug("IMapPreferenceActivity", "onPause()");
        super.onPause();
    }

    protected void onStop() {
        HelperUtil.logDebug("IMapPreferenceActivity", "onStop()");
        // RESULT_OK is set on every stop, so the caller sees success whether or not any setting
        // changed.
        setResult(RESULT_OK);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        HelperUtil.logDebug("IMapPreferenceActivity", "onDestroy()");
        if (this.handler != null) {
            // Removing the queued retry before dropping the handler keeps it from running after
            // the activity is gone.
            this.handler.removeCallbacks(this.authRetryTask);
            this.handler = null;
        }

        super.onDestroy();

        Papago.activities.remove(this);
    }


    protected void onNewIntent(Intent intent) {
        HelperUtil.logDebug("IMapPreferenceActivity", "onNewIntent()");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of -1 is RESULT_OK; cancelled or failed results are ignored.
        if (resultCode != -1)
            return;

        switch (requestCode) {
            case 1:
                // When the extra is missing, the status code defaults to 403, which matches
                // neither branch, so nothing is stored. A 200 clears the stored need-validate flag
                // and checks auto-check. A 401 sets the flag and schedules the retry.
                int responseCode = data.getIntExtra("com.goyourlife.wsfms.auth.result.httpStatusCode", 403);

                if (responseCode == 200) {
                    this.getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE)
                            .edit()
                            .putBoolean(this.getResources().getString(R.string.prefIMapUpdateGoLifeAccountNeedValdiate), false)
                            .commit();

                    this.needsAccountValidation = false;
                    // setChecked does not fire the click listener, so the "version" file is not
                    // updated by this call.
                    this.autoCheckPreference.setChecked(true);
                } else if (data.getIntExtra("com.goyourlife.wsfms.auth.result.httpStatusCode", 403) == 401) {
                    this.getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE)
                            .edit()
                            .putBoolean(this.getResources().getString(R.string.prefIMapUpdateGoLifeAccountNeedValdiate), true)
                            .commit();

                    this.needsAccountValidation = true;

                    this.handler.postDelayed(this.authRetryTask, 2000L);
                }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
