/*
 * Runs the paged main menu: every resume rebuilds the layout, fills a horizontal pager with image
 * buttons for the visible menu keys, and sends taps to other screens or to numbered dialogs built
 * in onCreateDialog. Button images follow touch state through the static selectedButton, which the
 * per-button touch listener, the click listener and the pager's own touch listener all share. On
 * creation an opt-in, one-time map version check can run on a worker thread; a newer server map
 * leads through dialog 112 to downloadMapUpdate, which downloads or reuses the archive, unpacks it
 * under progress dialog 115, moves the result into place and closes the task. Exit from the menu
 * or the back key goes through dialog 102 to exitHandler, which finishes the tracked activities
 * and kills the process.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cloud.api.Endpoints;
import com.pelnevan.PapagoJNI;
import com.pelnevan.download.FileDownloader;
import tw.com.velrenia.storage.FileUtil;
import com.pelnevan.download.MapDownloader;
import com.pelnevan.objs.VersionData;
import com.ixretix.DummyService;
import com.ixretix.IMapPreferenceActivity;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.VersionManager;
import com.ixretix.auth.AuthState;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.log.ZipExtractor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.app.purchase.SaleItemDataActivity;
import tw.com.velrenia.nativeui.CCTV_List_Version2;
import tw.com.velrenia.nativeui.DVRList;
import tw.com.velrenia.nativeui.FuncList;
import tw.com.velrenia.nativeui.HorizontalPager;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.PPGCoordidateTab;
import tw.com.velrenia.nativeui.PPGFindPage2;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.PPGMyPOIList;
import tw.com.velrenia.nativeui.PPGQPScene;
import tw.com.velrenia.nativeui.PPGSamsungStoreList;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ultima.NaviScene_Common_Function;
import tw.com.velrenia.nativeui.ultima.Ultima_PPGTabEventList;
import tw.com.velrenia.voicecommand.VoiceCommand_MainPage;

public class MainMenu_S1 extends PPGBaseActivity
{
    /**
     * Filled by parsing geo URIs from the clipboard or a launch Intent just before FuncList is
     * started. It is public and static and is not put into the Intent, so its contents outlive
     * this activity instance.
     */
    public static ArrayList<PoiLocation> poiList;
    /**
     * Minute-resolution stamp (yyyyMMddHHmm, 12 digits) of the Maps folder's last-modified time.
     * It is computed on the first clipboard tap and then kept for the life of the process because
     * the field is static.
     */
    private static String mapDateStamp = null;
    private PageIndicatorHolder pageIndicatorHolder;
    /**
     * Set together by loadGpsFileList: the external storage root and the .txt names found in it.
     * Dialog 109 indexes gpsFileNames with the chosen row and joins the name onto sdcardDir, so
     * both must come from the same load.
     */
    private static File sdcardDir;
    private static String[] gpsFileNames;
    /**
     * Position in visibleMenuKeys of the last touched menu button, or -1 before any touch.
     * MenuTouchListener sets it on every touch event and MenuClickListener on a click; the pager
     * listener reads it on release to restore that button's normal image. The same number n names
     * the view bt_mainmenu_n.
     */
    static int selectedButton = -1;
    private static boolean debugFlag = false;
    /**
     * Created by dialog case 115 and then used by the download callbacks, the unpack progress
     * observer and dialog 116; it stays null until dialog 115 is built for the first time.
     */
    ProgressDialog downloadDialog = null;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Loaded in onCreate from the 'ischecked' flag of the 'version' preferences; when it is
     * already true, the startup map version check is skipped.
     */
    private boolean versionChecked = false;     //判斷 version check 用
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * populateMenu divides by landscapeItemsPerPage when the screen is taller than it is wide, and
     * by portraitItemsPerPage otherwise.
     */
    private final int portraitItemsPerPage = 4;
    private final int landscapeItemsPerPage = 9;
    /**
     * Number of pager pages, set by populateMenu and read by updatePageIndicator to pick the
     * indicator image; it is 0 until the first populateMenu and keeps the previous layout's value
     * until populateMenu runs again.
     */
    private int pageCount = 0;
    /**
     * populateMenu looks up page views s1_mainmenu_page1 through s1_mainmenu_page5 and removes
     * from the pager each one numbered above pageCount.
     */
    private int maxPageViews = 5;     // upper limit

    private final String logTag = MainMenu_S1.class.getSimpleName();
    /**
     * Remote archive size in bytes reported by MapDownloader; a local file of exactly this length
     * is unpacked without downloading it again.
     */
    private long fileSize = 0;

    /**
     * Every menu entry in order. Drawables are named after these keys, with _2, _3 or _4 suffixes
     * for the other states, and populateMenu filters the keys into visibleMenuKeys. Entry 0 is
     * empty and is never filtered out, so the first real item sits at position 1.
     */
    private final String[] menuKeys = {
            "",                            // 0
            "mm_add",                      // 1
            "mm_findpoi",                  // 2
            "mm_home",                     // 3
            "mm_office",                   // 4
            "mm_record",                   // 5
            "mm_nearby",                   // 6
            "mm_clipboard",                // 7
            "mm_routes",                   // 8
            "mm_voice",                    // 9
            "mm_xy",                       // 10
            "mm_phone",                    // 11
            "mm_map",                      // 12
            "mm_shop",                     // 13
            "mm_book",                     // 14
            "mm_video",                    // 15
            "mm_branches",                 // 16
            "mm_exit",                     // 17
    };

    private static final String serverUrl = "https://mapupdate.example/";
    
    /**
     * Server map version data. versionFetchRunnable sets it on a 200 reply, and checkMapVersion
     * copies it from versionChecker before showing dialog 112. downloadMapUpdate and both unpack
     * paths read its URL and version, so it must be non-null before an update starts.
     */
    public VersionData serverVersion;

    /**
     * menuKeys minus the filtered entries, rebuilt by populateMenu. Its positions double as the
     * button tags, so every listener looks up a button's key as visibleMenuKeys.get(tag).
     */
    ArrayList<String> visibleMenuKeys = new ArrayList<>();
    
    /**
     * 18, the length of menuKeys; populateMenu probes button ids bt_mainmenu_0 through
     * bt_mainmenu_18 inclusive.
     */
    private final int menuKeyCount = menuKeys.length;

    private static String phoneInputTitle;
    /**
     * Dialog 107 stores its field here so its OK listener can read the typed number after the
     * dialog has been built.
     */
    private static EditText phoneInput;

    /**
     * Created on the main thread together with the activity, so dismissTrialRunnable, which it
     * posts 3000 ms after the trial notice appears, runs on the UI thread.
     */
    private final Handler trialHandler = new Handler();

    private final Runnable dismissTrialRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any still-queued run of itself, then discards dialog 104 with removeDialog, so
            // the next showDialog(104) builds a new dialog and reads the engine's trial string
            // again.
            trialHandler.removeCallbacks(dismissTrialRunnable);
            removeDialog(104);
        }
    };

    private Handler exitHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Only message 0 is handled; dialog 102's OK and dialog 110's reject both send it, and
            // any other code is ignored.
            if(msg.what==0)
            {
                // Finishes every activity held in the shared list and then empties it; the
                // engine's main activity is finished separately on the next line.
                for (Activity activity : Papago.activities) {
                    activity.finish();
                }
                Papago.activities.clear();

                PapagoJNI.mActivity.finish();
                // Releases the input method engine that onResume starts with Jni_InitQPinIme.
                PapagoJNI.Jni_UnInitQPinIme();
				// Clears the two static bitmap references held by the engine class before the
				// process goes away.
				if (PapagoJNI.ShareBitmapView != null) {
					PapagoJNI.ShareBitmapView = null;
				}
				
				if (PapagoJNI.bmp_buffer != null) {
					PapagoJNI.bmp_buffer = null;
				}

                // The service is stopped explicitly before killProcess below, because killProcess
                // ends this process at once and nothing after it runs.
                stopService(new Intent(MainMenu_S1.this,
                    DummyService.class));

                HelperUtil.logDebug(logTag, "call finish");
                finish();
                HelperUtil.logDebug(logTag, "killProcess");
                Process.killProcess(Process.myPid());
            }
        }
    };

    VersionCheckTask versionChecker = new VersionCheckTask();

    // fetches the server map version into serverVersion
    private Runnable versionFetchRunnable = new Runnable() {
        @Override
        public void run() {
            // Same endpoint as VersionCheckTask. OkHttp's execute() blocks, and Android does not
            // allow network calls on the main thread, so this runnable must run on a worker. A
            // reply with any code other than 200 leaves serverVersion unchanged, and a network or
            // parse error is only logged, with the current serverVersion in the message.
            final String url = serverUrl + "api/car_factories/mobile_map_update?category=3";

            OkHttpClient client = new OkHttpClient().newBuilder().build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try {
                Response response = client.newCall(request).execute();

                if(response.code() == 200) {
                    serverVersion = VersionData.fromJson(response.body().string());
                }
                response.close();
            } catch(Exception e) {
                Log.e(logTag, "run: " + serverVersion);
            }
        }
    };

    /**
     * Rejects null clipboard text or text under three characters with a toast. Otherwise it parses
     * the text as geo URIs into poiList and opens FuncList with the MAIN_MENU_S1 action. For
     * example, 'ab' is rejected, while a full geo URI goes on to parsing.
     */
    private void pasteSearchFromClipboard()
    {
        ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence cbText = cbm.getText();

        if (cbText == null)
        {
            HelperUtil.logDebug(logTag, "invalid clipboard data - null text");
            Toast.makeText(getBaseContext(), R.string.ids_native_find_clipboard_nodata, Toast.LENGTH_SHORT).show();
            return;
        }
        if (cbText.length() < 3)
        {
            HelperUtil.logDebug(logTag, "invalid clipboard data - length = " + cbText.length());
            Toast.makeText(getBaseContext(), R.string.ids_native_find_clipboard_nodata, Toast.LENGTH_SHORT).show();
            return;
        }

        poiList = Papago.parseGeoUris(cbText.toString());
        Intent intent = new Intent();
        intent.setAction("tw.com.velrenia.nativeui.MAIN_MENU_S1");
        intent.setClass(MainMenu_S1.this, FuncList.class);
        MainMenu_S1.this.startActivity(intent);
    }

    /**
     * Called from onCreate only for the custom launch action. It parses the Intent's data URI into
     * poiList and opens FuncList in the same way the clipboard paste does, so both entry points
     * hand FuncList the same kind of list.
     */
    private void handleLaunchIntent(Intent intent)
    {
        String action = intent.getAction();
        Uri data = intent.getData();

        // Java assert statements run only when assertions are enabled, so the explicit null check
        // below is what actually guards the method.
        assert action == Intent.ACTION_MAIN;
        assert data != null;

        if (data == null) {
            HelperUtil.logDebug(logTag, "Invalid intent - null text");
            return;
        }

        String intentDataString = data.toString();
        // Data under three characters is ignored and only logged; for example a two-character URI
        // returns here without opening FuncList.
        if (intentDataString.length() < 3) {
            HelperUtil.logDebug(logTag, "Intent data is not meaningful - intentDataString = " + intentDataString);
            return;
        }

        poiList = Papago.parseGeoUris(intentDataString);
        Intent subIntent = new Intent();
        subIntent.setAction("tw.com.velrenia.nativeui.MAIN_MENU_S1");
        subIntent.setClass(MainMenu_S1.this, FuncList.class);
        MainMenu_S1.this.startActivity(subIntent);
    }

    /**
     * Shows the explanation dialog only when the system reports that a rationale should be shown
     * for background location or for the foreground service permission; in every other case
     * nothing is requested here.
     */
    public void checkBackgroundLocationPermission()
    {
        if (shouldShowRequestPermissionRationale("android.permission.ACCESS_BACKGROUND_LOCATION")
                || shouldShowRequestPermissionRationale("android.permission.FOREGROUND_SERVICE")) {
            showBackgroundLocationRationale();
        }
    }

    private void showBackgroundLocationRationale()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("背景位置權限");
        builder.setMessage("為提供[背景導航功能]，[PAPAGO S1] 會收集位置資料；即使應用程式處於關閉或未使用狀態，也仍會收集這類資料。 如您同意，請選擇 一律允許");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only background location is requested, even when it was the foreground service
                // permission that caused the rationale to be shown.
                requestPermissions(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 0);
            }
        });
        builder.setNegativeButton("拒絕", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate: ");
        // The native engine must already be initialised. Without it the activity closes
        // immediately, and none of the setup below runs.
        if (PapagoJNI.init)
        {
            checkBackgroundLocationPermission();
            // When a route exists, its result data is loaded from the engine before the menu is
            // shown.
            if (PapagoJNI.isRoute()) {
                PapagoJNI.GetRouteResultdata();
            }
            Intent intent = getIntent();
            String action = this.getIntent().getAction();
            // Only this custom action sends the launch Intent's data to handleLaunchIntent; any
            // other action, or none, opens the plain menu.
            if (action != null && action.equals("tw.com.velrenia.nativeui.MAIN_MENU_LAUNCH_FUNC_LIST_FROM_INTENT")) {
                handleLaunchIntent(intent);
            }
            javaSOption m_SOption = PapagoJNI.Jni_GetPPGOption();
            SharedPreferences sharedPref = getSharedPreferences("version", MODE_PRIVATE);
            boolean isCheckBoxChecked = sharedPref.getBoolean("isCheckBoxChecked", false);
            versionChecked = sharedPref.getBoolean("ischecked", false);
            String versionMap = m_SOption.strMapVersion;
            Log.i(logTag, "isCheckBoxChecked: " + isCheckBoxChecked);
            Log.i(logTag, "versionMap: " + m_SOption.strMapVersion);
            // The check runs only when the user opted in (isCheckBoxChecked) and it has not run
            // yet. The ischecked flag is written before checkMapVersion is called, so a check that
            // fails or finds nothing is still not repeated on later creations while the flag stays
            // set.
            if (isCheckBoxChecked) {
                try {
                    if (!versionChecked) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("ischecked", true);
                        editor.apply();
                        checkMapVersion(versionMap);
                    }
                } catch (Exception e) {
                    Log.i(logTag, "checkVersion: " + e);
                }
            }
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 7789: {
                // Request 7789 opens the engine's connecting dialog only when the result code
                // equals Endpoints.versionCode; any other result is ignored.
                if (resultCode == Endpoints.versionCode) {
                    PapagoJNI.mActivity.showConnectingDialog();
                }
            }break;

            case 5482: {    // Facebook friend list
                // Only result code 5479 is handled; any other code leaves the shared friend list
                // as it was.
                if( resultCode == 5479)
                {
                    try {
                        if (NaviScene_Common_Function.m_FBArrayList == null) {
                            NaviScene_Common_Function.m_FBArrayList = new ArrayList<String>();
                        }
                        // The shared list is cleared before parsing, so if the JSON turns out to
                        // be malformed the list is left empty rather than holding stale names.
                        NaviScene_Common_Function.m_FBArrayList.clear();

                        // The extras must carry a JSON string under 'obj' containing a
                        // 'FriendList' array; a missing key or bad JSON ends in the JSONException
                        // handler with nothing uploaded.
                        JSONObject obj = new JSONObject(data.getExtras().getString("obj"));

                        JSONObject rootObj = new JSONObject();
                        // The upload payload pairs the account id with the same array that is
                        // copied into the shared list below.
                        rootObj.put("fbid", PapagoJNI.mActivity.getFacebookProperties().facebookID);
                        rootObj.put("fbfriends", obj.getJSONArray("FriendList"));

                        for( int j=0 ; j<obj.getJSONArray("FriendList").length() ; j++)
                        {
                            // Each array entry is cast to String; an entry that is not a string
                            // throws ClassCastException, which the JSONException handler does not
                            // catch.
                            NaviScene_Common_Function.m_FBArrayList.add((String) obj.getJSONArray("FriendList").get(j));
                        }
                        PapagoJNI.Ultima_OOM_API.uploadFacebookFriends(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token, rootObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The layout is rebuilt on every resume, so the button images and the page count match the
        // current orientation and network flag.
        initLayout();

        if ( PapagoJNI.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false )
        {
            // The GPS settings prompt (dialog 103) appears only while the shared first-time flag
            // is true, and the flag is cleared before the prompt is shown. Later resumes with GPS
            // still off do not prompt again unless something sets the flag back.
            if ( PapagoJNI.isGPSSettingFirst == true )
            {
                PapagoJNI.isGPSSettingFirst = false;
                showDialog(103);
            }
        }

        PapagoJNI.ClearSearchKeyWord();
        PapagoJNI.Jni_InitQPinIme();
        // The trial notice is attempted once. The shown flag is set before the extras are read, so
        // a resume with no TrialDay extra, or with TrialDay 0, still uses up the chance. When the
        // stored auth preference is true the notice is never considered.
        if ((PapagoJNI.isTrailDayShow == false) && (Papago.prefs.getBoolean("isGOLiFEAccountAuth", false) == false))
        {
            PapagoJNI.isTrailDayShow = true;

            Bundle bundle = getIntent().getExtras();
            if (bundle != null)
            {
                int nTrialDay = bundle.getInt("TrialDay", 0);
                if (nTrialDay != 0) {
                    showDialog(104);
                    // Removing first leaves a single pending dismissal, so the notice closes 3000
                    // ms after it appears even if it was posted before.
                    trialHandler.removeCallbacks(dismissTrialRunnable);
                    trialHandler.postDelayed(dismissTrialRunnable, 3000);
                }
            }
        }

        // Resets the shared auth flavor and pending flag every time the menu comes back to the
        // foreground.
        AuthState.appFlavor = AuthState.AppFlavor.em_None;
        AuthState.authPending = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        System.gc();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        System.gc();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // initLayout creates a new holder on the next resume; until then updatePageIndicator must
        // not be reached.
        pageIndicatorHolder = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the whole menu, because the page count depends on whether the screen height
        // exceeds its width.
        initLayout();
    }
    /**
     * Measures the screen, inflates s1_mainmenu, hooks up the pager listeners and calls
     * populateMenu. screenWidth and screenHeight must be set before populateMenu runs, since it
     * picks the items per page from them.
     */
    private void initLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        pageIndicatorHolder = new PageIndicatorHolder();
        // setContentView replaces the previous view tree, so every view lookup in this method must
        // come after it.
        setContentView(R.layout.s1_mainmenu);

        pageIndicatorHolder.pageIndicator = findViewById(R.id.iv_pageno);
        // pageCount still holds the previous layout's value at this point, or 0 on the very first
        // call.
        updatePageIndicator(0);     // default

        HorizontalPager hp = findViewById(R.id.pager);
        hp.addOnScrollListener(new HorizontalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {
                HelperUtil.logDebug(logTag, "scrollX=" + scrollX);
            }
            @Override
            public void onViewScrollFinished(int currentViewIndex) {
                // The indicator image changes only when the pager settles on a page, not during
                // the scroll itself.
                updatePageIndicator(currentViewIndex);
                HelperUtil.logDebug(logTag, "viewIndex=" + currentViewIndex);
            }
        });

        hp.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int selectedItemPosition = selectedButton;
                }
                return false;
            }
        });


        // On a release that reaches the pager, the last touched button gets its normal image back,
        // or the _3 variant for mm_map when the network flag is set. It returns false so the pager
        // still handles the gesture. A negative selectedButton means no button has been touched
        // yet.
        hp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if ( selectedButton < 0 ) {
                        return false;
                    } else {

                        String bt_name = "bt_mainmenu_" + selectedButton;
                        // Relies on the button view id bt_mainmenu_n matching position n in
                        // visibleMenuKeys.
                        int buttonId = getResources().getIdentifier(bt_name, "id", getPackageName());
                        String assetName = visibleMenuKeys.get(selectedButton).toString();
                        int resId = getResources().getIdentifier(assetName, "drawable", getPackageName());

                        if(assetName.equalsIgnoreCase("mm_map") &&  Papago.bCheckNetwork == true) {
                            resId = getResources().getIdentifier(assetName + "_3", "drawable", getPackageName());
                        }

                        Button btn = findViewById(buttonId);

                        btn.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(MainMenu_S1.this, resId, Bitmap.Config.RGB_565, 1)));
                    }
                }
                return false;
            }
        });

        populateMenu();
        // the page count is known only now
        updatePageIndicator(0);
    }

    void populateMenu() {
        // Cleared first so that repeated calls from onResume and configuration changes do not
        // append duplicate keys.
        visibleMenuKeys.clear();

        for(String menuItem: menuKeys) {      // iterate through menu list
            if(menuItem.equalsIgnoreCase("mm_video")) continue;
            if(menuItem.equalsIgnoreCase("mm_shop")) continue;
            if(menuItem.equalsIgnoreCase("mm_clipboard")) continue;

            // The two literals differ, so this test is always true and mm_branches is always left
            // out. With mm_video, mm_shop and mm_clipboard dropped above, 14 of the 18 keys
            // remain, the empty entry included.
            if(!"com.ixretix.M11General_preferences".equalsIgnoreCase("com.ixretix.M9Samsung_preferences")) {
                if(menuItem.equalsIgnoreCase("mm_branches")) continue;
            }

            visibleMenuKeys.add(menuItem);              // collect visible item
        }

        int firstPageIndex = 0;
        // With 14 visible keys this is 13; the empty key at position 0 does not count toward the
        // page items.
        int lastPageIndex = visibleMenuKeys.size() - 1;

        MenuTouchListener ml = new MenuTouchListener();
        MenuClickListener cl = new MenuClickListener();

        // Ceiling of lastPageIndex divided by items per page. With lastPageIndex 13: when height
        // exceeds width, 13 / 9 = 1, plus 1 for the remainder 4, gives 2 pages. Otherwise 13 / 4 =
        // 3, plus 1 for the remainder 1, gives 4 pages.
        if(screenHeight > screenWidth) {            // portrait
            pageCount = lastPageIndex / landscapeItemsPerPage + ((lastPageIndex % landscapeItemsPerPage > 0) ? 1 : 0);
        } else {
            pageCount = lastPageIndex / portraitItemsPerPage + ((lastPageIndex % portraitItemsPerPage > 0) ? 1 : 0);
        }

        HorizontalPager hp = findViewById(R.id.pager);
        // remove unused pager views depends on number of pages
        for(int pageno = 1; pageno <= maxPageViews; pageno++) {
            // With 4 pages only s1_mainmenu_page5 is removed; with 2 pages, pages 3 to 5 go. A
            // page that cannot be found in the layout is skipped.
            View pageview = findViewById(getResources().getIdentifier(String.format("s1_mainmenu_page%d", pageno), "id", getPackageName()));
            if(pageview != null)
                if(pageno > pageCount)
                    hp.removeView(pageview);
        }

        // Probes bt_mainmenu_0 through bt_mainmenu_18. Every existing button is hidden first, and
        // only those at a position no greater than lastPageIndex are shown again with their key's
        // image and the shared listeners. A name with no id resource, or an id with no view in
        // this layout, is skipped.
        for(int index=firstPageIndex; index <= menuKeyCount; index++) {
            String bt_name = "bt_mainmenu_" + Integer.toString(index);
            int buttonId = getResources().getIdentifier(bt_name, "id", getPackageName());
            if(buttonId == 0) continue;         // in case of buttons more than menuKeys
            Button btn = (Button)findViewById(buttonId);
            if(btn == null) continue;           // in case of buttons more than visibles

            // This is the same view as btn, found again under the same id.
            Button lbl = (Button)findViewById(buttonId);
            lbl.setVisibility(View.GONE);

            if(index > lastPageIndex) continue;

            String assetName = visibleMenuKeys.get(index).toString();
            int currentResId = getResources().getIdentifier(assetName, "drawable", getPackageName());

            // With the network flag set, the map button uses its _3 image as the normal state; the
            // touch listeners follow the same rule.
            if(assetName.equalsIgnoreCase("mm_map") &&  Papago.bCheckNetwork == true) {
                currentResId = getResources().getIdentifier(assetName + "_3", "drawable", getPackageName());
            }

            lbl.setVisibility(View.VISIBLE);
            lbl.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(MainMenu_S1.this, currentResId, Bitmap.Config.RGB_565, 1)));
            // One touch listener and one click listener serve all buttons. They tell the buttons
            // apart by the view tag, which must hold the same number n as the id bt_mainmenu_n.
            lbl.setOnTouchListener(ml);
            lbl.setOnClickListener(cl);
        }
    }

    /**
     * Holds the indicator ImageView of the current layout. initLayout makes a new holder each
     * time, and onDestroy drops it.
     */
    private class PageIndicatorHolder
    {
        ImageView   pageIndicator = null;

        public PageIndicatorHolder()
        {

        }
    }

    /**
     * Chooses drawable mm_slide_p<pageCount>_0<viewIndex+1>. On a 4-page menu at the second page
     * (viewIndex 1) that is mm_slide_p4_02. The 0 is literal, so a tenth page would give _010. If
     * the layout has no indicator view, nothing changes.
     */
    public void updatePageIndicator(int viewIndex) {
        if (pageIndicatorHolder.pageIndicator != null)
        {

            int resId = getResources().getIdentifier(String.format("mm_slide_p%d_0%d", pageCount, viewIndex+1), "drawable", getPackageName());
            pageIndicatorHolder.pageIndicator.setImageResource(resId);
        }
    }

    public void onMainMenuMyPOIClick(View v)
    {
        // My POI data is loaded from the engine before the list opens; the empty Target differs
        // from the Home and Office targets used when those points are missing.
        PapagoJNI.GetMyPoidata();
        Intent Intent = new Intent();
        Intent.setClass(MainMenu_S1.this, PPGMyPOIList.class);
        Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent.putExtra("Target", "");
        MainMenu_S1.this.startActivity(Intent);
    }

    public void onMainMenuNaviClick(View v)
    {
        // Starts navigation in the engine and brings the navigation scene to the front with
        // CLEAR_TOP and SINGLE_TOP. The menu then finishes, so back does not return to it.
        PapagoJNI.Jni_StartNavigation();
        Intent Intent = new Intent();
        Intent.setClass(MainMenu_S1.this, Papago.getNaviSceneClass());
        Intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MainMenu_S1.this.startActivity(Intent);
        this.finish();
    }

    public void onMainMenuSettingClick(View v)
    {
        Intent Intent = new Intent();
        Intent.setClass(MainMenu_S1.this, Papago.getSettingClass());
        Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MainMenu_S1.this.startActivity(Intent);
    }

    /**
     * On ACTION_DOWN it swaps in the pressed image (_2, or _4 for mm_map when the network flag is
     * set), and on ACTION_UP the normal image (base name, or _3). Every event, moves included,
     * records the tag in selectedButton. Returning false lets the click listener still receive the
     * click.
     */
    class MenuTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent m) {
            // The tag must parse as an int. A button without a tag throws NullPointerException,
            // and a non-numeric tag throws NumberFormatException.
            int tag = Integer.valueOf(v.getTag().toString());

            selectedButton = tag;

            if ( m.getAction() == MotionEvent.ACTION_DOWN ) {

                String assetName = visibleMenuKeys.get(tag).toString();
                int resId = getResources().getIdentifier(assetName + "_2", "drawable", getPackageName());

                if(assetName.equalsIgnoreCase("mm_map") &&  Papago.bCheckNetwork == true) {
                    resId = getResources().getIdentifier(assetName + "_4", "drawable", getPackageName());
                }

                v.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(MainMenu_S1.this, resId, Bitmap.Config.RGB_565, 1)));
            }
            else if ( m.getAction() == MotionEvent.ACTION_UP ) {

                String assetName = visibleMenuKeys.get(tag).toString();
                int resId = getResources().getIdentifier(assetName, "drawable", getPackageName());
                
                if(assetName.equalsIgnoreCase("mm_map") &&  Papago.bCheckNetwork == true) {
                    resId = getResources().getIdentifier(assetName + "_3", "drawable", getPackageName());
                }
                
                v.setBackgroundDrawable(new BitmapDrawable(Utility.readBmp(MainMenu_S1.this, resId, Bitmap.Config.RGB_565, 1)));
            }


            return false;
        }
    }

    class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Also updates selectedButton, then dispatches on the key at that position, compared
            // case-insensitively; a key with no matching branch does nothing.
            int index = selectedButton = (Integer.valueOf(v.getTag().toString()));

            String assetName = visibleMenuKeys.get(index);

            if(assetName.equalsIgnoreCase("mm_add")) {
                Intent Intent = new Intent();

                // Preference iInputMethod 0, which is also the default when unset, opens
                // PPGQPScene; any other value opens PPGFindPage2. nType is 0 here and 1 in the
                // mm_findpoi branch, and otherwise the two branches are identical.
                int nsetInputMethod = getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iInputMethod", 0);

                if (nsetInputMethod == 0)
                    Intent.setClass(MainMenu_S1.this, PPGQPScene.class);
                else
                    Intent.setClass(MainMenu_S1.this, PPGFindPage2.class);

                Intent.putExtra("nType", 0);
                Intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_findpoi")) {
                Intent Intent = new Intent();

                int nsetInputMethod = getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iInputMethod", 0);

                if (nsetInputMethod == 0)
                    Intent.setClass(MainMenu_S1.this, PPGQPScene.class);
                else
                    Intent.setClass(MainMenu_S1.this, PPGFindPage2.class);

                Intent.putExtra("nType", 1);
                Intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_home")) {
                //      go to Home
                if (PapagoJNI.Jni_IsHome() == 1){
                    // When Jni_IsHome returns 1, the engine is told to go home and start
                    // navigating, and the menu closes behind the navigation scene. Any other value
                    // shows a notice and opens My POI with Target Home instead.
                    PapagoJNI.Jni_GoHome();
                    PapagoJNI.Jni_StartNavigation();
                    Intent intent	= new Intent();
                    intent.setClass(MainMenu_S1.this, Papago.getNaviSceneClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(MainMenu_S1.this.getBaseContext(), MainMenu_S1.this.getResources().getString(R.string.ids_native_alert_msg5), Toast.LENGTH_SHORT).show();
                    PapagoJNI.GetMyPoidata();
                    Intent Intent = new Intent();
                    Intent.setClass(MainMenu_S1.this,PPGMyPOIList.class);
                    Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Intent.putExtra("Target", "Home");
                    MainMenu_S1.this.startActivity(Intent);
                }
            } else if(assetName.equalsIgnoreCase("mm_office")) {
                //      go to Office
                if (PapagoJNI.Jni_IsOffice() == 1) {
                    // Works the same way as the home branch, using the office calls, notice msg4
                    // and Target Office.
                    PapagoJNI.Jni_GoOffice();
                    PapagoJNI.Jni_StartNavigation();
                    Intent intent = new Intent();
                    intent.setClass(MainMenu_S1.this, Papago.getNaviSceneClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else{
                    Toast.makeText(MainMenu_S1.this.getBaseContext(), MainMenu_S1.this.getResources().getString(R.string.ids_native_alert_msg4), Toast.LENGTH_SHORT).show();
                    PapagoJNI.GetMyPoidata();
                    Intent Intent = new Intent();
                    Intent.setClass(MainMenu_S1.this,PPGMyPOIList.class);
                    Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Intent.putExtra("Target", "Office");
                    MainMenu_S1.this.startActivity(Intent);
                }
            } else if(assetName.equalsIgnoreCase("mm_record")) {
                Intent Intent = new Intent();
                // Opens the recent-records list; no engine data is loaded first.
                Intent.setClass(MainMenu_S1.this, PPGRecentList_S1.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_nearby")) {
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, PPGFindClassLayer_S1.class);
                // The result type is passed as its ordinal int, unlike the phone search in dialog
                // 107, which passes the enum constant itself.
                Intent.putExtra("nfrom", PPGFindResultList.EFX5ResultType.FX5Result_nearby.ordinal());
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_clipboard")) {
                ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence cbText = cbm.getText();
                // Discards any cached dialog 108 first, so a match below builds the engineering
                // menu again with this activity registered.
                removeDialog(108);
                // The stamp is computed only once per process, from the Maps folder's lastModified
                // time formatted to 12 digits; a folder that does not exist gives time 0.
                if(mapDateStamp == null) {
                    File mapdir = new File(Papago.naviFolderPath + Papago.fileSeparator + "Maps");
                    assert mapdir.exists();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                    mapDateStamp = sdf.format(new Date(mapdir.lastModified()));
                }

                // The same three-character minimum as pasteSearchFromClipboard. Text exactly equal
                // to the 12-digit stamp opens dialog 108 instead of a search.
                if ((cbText == null) || (cbText.length() < 3)) {
                    Toast.makeText(MainMenu_S1.this.getBaseContext(), R.string.ids_native_find_clipboard_nodata, Toast.LENGTH_SHORT).show();
                }
                else if (cbText.toString().equals(mapDateStamp))
                {
                    // the map folder date stamp opens the engineering mode
                    MainMenu_S1.this.showDialog(108);
                }
                else
                {
                    MainMenu_S1.this.pasteSearchFromClipboard();
                }

            } else if(assetName.equalsIgnoreCase("mm_routes")) {
                // With no route in the engine, only a long notice is shown; otherwise the route
                // result screen opens.
                if (PapagoJNI.isRoute() == false){
                    Toast.makeText(MainMenu_S1.this.getBaseContext(), MainMenu_S1.this.getResources().getString(R.string.ids_native_alert_msg3), Toast.LENGTH_LONG).show();
                }
                else {
                    Intent Intent = new Intent();
                    Intent.setClass(MainMenu_S1.this, Papago.getRouteResultClass());
                    Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    MainMenu_S1.this.startActivity(Intent);
                }
            } else if(assetName.equalsIgnoreCase("mm_tmc")) {
                Intent Intent = new Intent();

                // With an active route, the event list starts on its RouteEventList page;
                // otherwise the start-page extra is left out.
                if (PapagoJNI.isRoute()) {
                    Intent.setClass(MainMenu_S1.this, Ultima_PPGTabEventList.class).putExtra("TabStartPage", "RouteEventList");
                }
                else {
                    Intent.setClass(MainMenu_S1.this, Ultima_PPGTabEventList.class);
                }
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_xy")) {
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, PPGCoordidateTab.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_phone")) {
                // Dialog 107 asks for a phone number and runs the search from its OK button.
                MainMenu_S1.this.showDialog(107);
            } else if(assetName.equalsIgnoreCase("mm_highway")) {
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, CCTV_List_Version2.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_book")) {
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, PPGTBookBookList.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_map")) {
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, IMapPreferenceActivity.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);

            } else if(assetName.equalsIgnoreCase("mm_shop")) {
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, SaleItemDataActivity.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);
            } else if(assetName.equalsIgnoreCase("mm_voice")) {
                javaSOption m_SOption = PapagoJNI.Jni_GetPPGOption();
                
                // compare the last 10 characters of the required and the current map version
                StringBuilder sb = new StringBuilder(MainMenu_S1.this.getResources().getString(R.string.ids_NeedMapversion));
                // Both strings need at least 10 characters, or substring throws
                // StringIndexOutOfBoundsException. The comparison is lexicographic: with a
                // required tail of 0000120500 and a current tail of 0000120400, compareTo is
                // positive and dialog 106 is shown. An equal or greater current tail opens voice
                // command.
                final int x = 10, y = sb.length();
                String developVersion = sb.substring(y - x, y);
                String currentVersion = m_SOption.strMapVersion.substring(m_SOption.strMapVersion.length() - x, m_SOption.strMapVersion.length());
                if (developVersion.compareTo(currentVersion) > 0)
                {
                    showDialog(106);
                }
                else
                {
                    Intent Intent = new Intent();
                    Intent.setClass(MainMenu_S1.this, VoiceCommand_MainPage.class);
                    Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    MainMenu_S1.this.startActivity(Intent);
                }
            } else if(assetName.equalsIgnoreCase("mm_video")) {
                Intent intent = new Intent();
                intent.setClass(MainMenu_S1.this, DVRList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(intent);
            } else if(assetName.equalsIgnoreCase("mm_branches")) {   // for Samsung only
                // The extra branch POIs are loaded from the engine before the store list opens.
                PapagoJNI.getSamSungExtraPOI();
                Intent Intent = new Intent();
                Intent.setClass(MainMenu_S1.this, PPGSamsungStoreList.class);
                Intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                MainMenu_S1.this.startActivity(Intent);

            } else if(assetName.equalsIgnoreCase("mm_exit")) {
                // Exit always goes through the confirmation dialog 102, the same one the back key
                // shows.
                MainMenu_S1.this.showDialog(102);
            }
        }
    };

    /**
     * Lists names ending in .txt (case-sensitive) directly under the external storage root, not in
     * subfolders; a missing root gives an empty array. File.list returns null when the directory
     * cannot be read, and that null is stored as it is.
     */
    private static void loadGpsFileList() {
        sdcardDir = Environment.getExternalStorageDirectory();
        if (sdcardDir.exists()) {
            /* sdcardDir does exist. We will now list the .txt files under this directory */
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    return name.endsWith(".txt");
                }
            };
            gpsFileNames =  sdcardDir.list(filter);
        }
        else {
            /* sdcardDir does NOT exist. We will simply set gpsFileNames to an array of zero length */
            gpsFileNames = new String[0];
        }
    }



    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each dialog id the first time showDialog asks for it. The Activity keeps the
        // built dialog and reuses it until removeDialog is called for that id, which is why most
        // buttons call removeDialog after dismiss. An unknown id returns null.
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case 101: {
                // Dialog 101's OK launches the home screen as a new task and leaves the app
                // running behind it.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.ids_native_alert_msg1)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The dialog's buttons can be fetched only after it is shown, so this
                        // OnShowListener then stretches them to full width with weight 10; the
                        // same block recurs in most cases below.
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });
            }
            return dialog;

            case 111: {

                LayoutInflater inflater = this.getLayoutInflater();

                // Intro dialog that cannot be cancelled. Each of its three answers sets the
                // first-run flag false and removes the dialog. Later writes false to the service
                // switch, both show options and the road reminder. No also stores false under its
                // own dialog flag, turns the service and reminder off, and turns both show options
                // on.
                builder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.move_dialog_agree_title)
                        .setView(inflater.inflate(R.layout.dialog_layout_ultima_intro, null))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ids_native_alert_ultima_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Papago.Fistime = false;
                                dialog.dismiss();
                                removeDialog(111);
                            }
                        })
                        .setNeutralButton(R.string.ids_native_alert_ultima_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Each put is its own synchronous commit on the main thread, so
                                // every answer writes the preferences file several times.
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_service_onoff", false).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_show_PAUSER", false).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_show_PAEVENT", false).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_road_reminder", false).commit();

                                Papago.Fistime = false;
                                dialog.dismiss();
                                removeDialog(111);
                            }
                        })
                        .setNegativeButton(R.string.ids_native_alert_ultima_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bIsShowUltimaDialog_s1dot001dot009", false).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_service_onoff", false).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_show_PAUSER", true).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_ultima_show_PAEVENT", true).commit();
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("setting_road_reminder", false).commit();

                                Papago.Fistime = false;
                                dialog.dismiss();
                                removeDialog(111);
                            }
                        })

                        ;

                // Written when the dialog is built, not when an answer is chosen. It joins
                // Date.getYear (years since 1900), the zero-based month and the day with no
                // separators. For example, year 120, month 1, day 12 and year 120, month 11, day 2
                // both give 120112, so two days can share one stamp.
                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putString("bIsUltimaDialogShownToday_s1dot001dot009", String.format("%d%d%d",new Date().getYear(),new Date().getMonth(),new Date().getDate())).commit();

                dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setLayoutParams(positiveButtonLayoutParams);

                        Button neutralButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                        neutralButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });
            }
            return dialog;

            case 102: {
                String message = getResources().getString(R.string.ids_native_alert_msg2);
                // Exit confirmation: OK sends message 0 to exitHandler, which ends the process,
                // and Cancel discards the dialog so it is built again next time.
                builder = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitHandler.sendEmptyMessage(0);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                removeDialog(102);
                            }
                        });
                dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });
            }
            return dialog;

            case 103: {
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.alert_dialog_gpssetting)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The app is marked as going to the background before the system
                                // location settings screen opens.
                                Papago.inBackground = true;
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                                removeDialog(103);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                removeDialog(103);
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });

            }
            return dialog;
            case 104:
            {
                
                // Built only while the native engine is initialised; otherwise the method returns
                // null. It has no buttons and leaves through cancel or the timed
                // dismissTrialRunnable, both of which remove it.
                if (PapagoJNI.init)
                {

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(104);
                        }
                    };

                    dialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.icon_logo)
                            .setTitle(getResources().getString(R.string.ids_mb_toast_trailday) + PapagoJNI.Jni_GetRegTdate())
                            .setOnCancelListener(cancelListener)
                            .create();

                    return dialog;
                }

            }
            return null;
            case 105:
            {

                // A single OK button that only dismisses, so the cached dialog is reused on later
                // showDialog(105) calls.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.ids_Confirm_Buy)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });

            }
            return dialog;
            case 106:
            {
                // Shown by the voice branch when the required map version tail is greater than the
                // current one; OK only dismisses.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.ids_Confirm_Mapversion)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });

            }
            return dialog;
            case 107:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                View textEntryView = inflater.inflate(R.layout.alert_dialog_ime_text, null);
                phoneInput = (EditText)textEntryView.findViewById(R.id.username_edit);
                InputFilter[] FilterArray = new InputFilter[1];
                // The length filter caps the entry at 12 characters, and the input type below
                // limits it to digits.
                FilterArray[0] = new InputFilter.LengthFilter(12);
                phoneInput.setFilters(FilterArray);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(phoneInput, InputMethodManager.SHOW_FORCED);
                phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                phoneInput.requestFocus();
                phoneInput.setFocusable(true);
                phoneInputTitle = getResources().getString(R.string.ids_native_find_phone_poi_input_title);
                final AlertDialog Dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(phoneInputTitle)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs the phone search in the engine with the typed digits, which
                                // may be empty, and then opens the result list.
                                PapagoJNI.GetFindByPhoneNOResultData(phoneInput.getText().toString());
                                Intent intent = new Intent();
                                intent.setClass(MainMenu_S1.this, PPGFindResultList.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The enum constant is put as a Serializable extra, unlike the
                                // nearby branch, which passes an ordinal.
                                intent.putExtra("nFindType", PPGFindResultList.EFX5ResultType.FX5Result_kwpoi_phone);
                                MainMenu_S1.this.startActivity(intent);

                                dialog.dismiss();
                                // Removing the dialog means the next phone search builds a new,
                                // empty input field.
                                removeDialog(107);
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                removeDialog(107);
                            }
                        })
                        .create();
                Dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });
                return Dialog;
            }
            case 108:
                // Registers this activity, and 109 as the next dialog id, with
                // EngineeringModeDialog before building the list; item clicks go to the shared
                // engineeringMode listener.
                EngineeringModeDialog.currentActivity = this;
                EngineeringModeDialog.dialogId = 109;
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon_logo)
                    .setTitle("Engineering Mode")
                    .setItems(EngineeringModeDialog.EngineeringModeMenu.buildMenuItemLabels(), Papago.engineeringMode)
                    .create();
                return dialog;

            case 109:
                // load *.txt under the external storage root into an array of strings
                loadGpsFileList();
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.icon_logo)
                    .setTitle("Choose GPS file")
                    .setItems(gpsFileNames,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen row indexes the names from the same load, and the
                                // path is formed as root plus '/' plus the file name before GPS
                                // playback is switched on.
                                PapagoJNI.gpsRecorder.filePath = sdcardDir.getPath() + "/" + gpsFileNames[which];
                                EngineeringModeDialog.setGpsPlayback(true);
                                removeDialog(109);
                            }
                        })
                    .create();
                return dialog;


            case 110:
            {

                // The text is read-only because its key listener is null, and the dialog cannot be
                // cancelled. Accept stores bAuthorization true; reject ends the app through
                // exitHandler.
                EditText authorization_textarea = new EditText(this);
                authorization_textarea.setText(R.string.ids_native_string_ultima_authorization);
                authorization_textarea.setKeyListener(null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)

                        .setTitle(R.string.ids_native_string_ultima_declare)
                        .setView(authorization_textarea)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ids_native_string_ultima_accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bAuthorization", true).commit();
                                dialog.dismiss();
                                removeDialog(110);
                            }
                        })
                        .setNegativeButton(R.string.ids_native_string_ultima_reject, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitHandler.sendEmptyMessage(0);
                            }
                        })
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        LinearLayout.LayoutParams positiveButtonLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        positiveButtonLayoutParams.weight = 10;
                        positiveButtonLayoutParams.gravity = Gravity.CENTER;
                        Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setLayoutParams(positiveButtonLayoutParams);

                        Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setLayoutParams(positiveButtonLayoutParams);
                    }
                });


            }
            return dialog;

            case 112:
                //轉向更新地圖
                VersionManager versionManager = new VersionManager(PapagoJNI.mActivity);

                // Cannot be cancelled. OK starts downloadMapUpdate with a VersionManager built on
                // the main activity; Cancel only closes it. This class never calls
                // removeDialog(112), so later showDialog(112) calls reuse this instance and its
                // VersionManager.
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage("檢查到新版地圖，要更新嗎？")
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                downloadMapUpdate(versionManager);

                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })

                        .create();
                return dialog;
            case 114:
                // Shown by checkMapVersion when no network is available; OK only dismisses.
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.iMapDownloadErrorInternetNeeded)
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
            case 115:
                // Back cannot cancel this dialog because it is set non-cancelable, so the listener
                // that opens dialog 116 fires only on an explicit cancel().
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        showDialog(116);
                    }
                };
                String downloadTitle = getResources().getString(R.string.alert_dialog_download_organic);

                downloadDialog = new ProgressDialog(this);
                downloadDialog.setIcon(R.drawable.icon_logo);
                downloadDialog.setTitle(R.string.app_name);
                downloadDialog.setMessage(downloadTitle);
                // Max starts at 0; onDownloadProgress sets it to the archive length once unpacking
                // reports progress.
                downloadDialog.setMax(0);
                downloadDialog.setProgress(0);
                downloadDialog.setCancelable(false);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog is shown here and again by the showDialog call that requested it, and
                // it is kept in downloadDialog for the callbacks.
                downloadDialog.show();
                downloadDialog.setOnCancelListener(cancelListener);

                return downloadDialog;

            case 116:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.alert_dialog_comfirm_cancel_mapdownload)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_iPoi_Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes goes to the home screen without stopping the download or
                                // unpack in this code; a failure to start the home Intent shows a
                                // toast.
                                dialog.dismiss();

                                try {
                                    Intent i = new Intent(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_HOME);
                                    MainMenu_S1.this.startActivity(i);
                                } catch (Exception e) {
                                    Toast.makeText(MainMenu_S1.this.getBaseContext(), R.string.toastGoBackHomeDuringIMapDownload, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.alert_dialog_iPoi_No, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // No shows the stored progress dialog again.
                                downloadDialog.show();
                                dialog.dismiss();
                            }
                        })
                        .create();

        }
        return null;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //deal with the volume button event
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Both volume keys adjust the music stream with the system volume UI and a sound, and
            // the event is consumed so the default handling does not run.
            AudioManager audioManager = (AudioManager) getSystemService(MainMenu_S1.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager audioManager = (AudioManager) getSystemService(MainMenu_S1.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never leaves directly; it asks through dialog 102, the same as the exit button.
            showDialog(102);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed and does nothing.
            return true;
        }  else {
            return super.onKeyDown(keyCode, event);
        }
    }

// check 版本
public void checkMapVersion(String versionMap) {

        // 沒有網路
        if(!isNetworkAvailable()) {
            // With no connection, dialog 114 is shown and no check is made; otherwise the check
            // runs on a new thread each time this is called.
            showDialog(114);
        } else {

            if(versionChecker != null) {
                // prepare records versionMap through a new VersionManager before run, which builds
                // its own VersionManager for the comparison.
                versionChecker.prepare(versionMap);
            }

            // check version、無須特別 show dialog; the answer is handled back on the UI thread
            Thread t = new Thread(() -> {
            // run blocks on the network on this worker thread; its command is read only after it
            // returns, on the UI thread, where showDialog and Toast can be used.
            versionChecker.run();
            runOnUiThread(() -> {

            Log.i(logTag,".cmd: " + versionChecker.command);

            // CHECK_VERSION_UPDATE_MAP copies the fetched data into serverVersion, which the
            // download started by dialog 112 reads; the other two commands only show a toast.
            if(versionChecker.command.equals("CHECK_VERSION_UPDATE_MAP")) {
                serverVersion = versionChecker.versionData;
                showDialog(112);
            } else if(versionChecker.command.equals("CHECK_VERSION_UPDATE_FAIL")) {
                Toast.makeText(PapagoJNI.mActivity, "獲取更新資訊失敗", Toast.LENGTH_LONG).show();
                
            } else if(versionChecker.command.equals("CHECK_VERSION_UPDATE_ALREADY")) {
                Toast.makeText(PapagoJNI.mActivity, "圖資已是最新版本", Toast.LENGTH_LONG).show();
            }
            });
            });
            t.start();
        }
    }

    // check the version
    public class VersionCheckTask implements Runnable {
        /**
         * One task object is reused for every check. Its fields are written by prepare on the main
         * thread and by run on a worker, and are read back on the UI thread.
         */
        String requestedMapVersion;
        String command = "CHECK_VERSION_UPDATE_ALREADY";
        VersionManager mapVersionStore;
        VersionData versionData = null;

        public void prepare(String version) {
            requestedMapVersion = version;
            mapVersionStore = new VersionManager(getBaseContext());
            mapVersionStore.setMapVersion(requestedMapVersion);
        }

        @Override
        public void run() {

            // Reset on each run, so the outcome defaults to 'already up to date' until the steps
            // below change it.
            command = "CHECK_VERSION_UPDATE_ALREADY";

            final String url = serverUrl + "api/car_factories/mobile_map_update?category=3";

            OkHttpClient client = new OkHttpClient().newBuilder().build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = null;
            try {
                response = client.newCall(request).execute();

                // Only a 200 reply replaces versionData; any other code keeps the data from an
                // earlier run, which is null on the first run.
                if(response.code() == 200) {
                    versionData = VersionData.fromJson(response.body().string());
                }
                response.close();
            } catch(Exception e) {
                Log.e("CheckVersionRunnable", e.toString());
                // 失敗
                command = "CHECK_VERSION_UPDATE_FAIL";
            }

            VersionManager vm = new VersionManager(getBaseContext());

            // Order matters. With no data at all the result is FAIL. Data that needs an update
            // sets UPDATE_MAP, even after an exception. Data that needs no update keeps whatever
            // was set before: ALREADY normally, FAIL after an exception.
            if(versionData != null) {
                boolean needUpdateMap = vm.isMapNeedUpdate(versionData.getMap_version());

                if(needUpdateMap) {
                    command = "CHECK_VERSION_UPDATE_MAP";
                }
            } else {
                // 失敗
                command = "CHECK_VERSION_UPDATE_FAIL";
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // True only when an active network exists and reports itself both connected and available;
        // with no active network getActiveNetworkInfo returns null and the result is false.
        if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            return true;
        }

        return false;
    }

    // download
    private void downloadMapUpdate(VersionManager versionManager) {

        // serverVersion must already be set by the version check; its map URL supplies both the
        // download source and the local file name.
        VersionData serverVersionData = serverVersion;
        Log.i("MainMenu_S1", "serverVersionData: " + serverVersionData.getMap_version());

        String download_url = serverVersionData.getMap_url();
        String[] urlSplits = download_url.split("/");
        // The last path segment of the URL; for example, a URL ending in /maps/s1.zip gives
        // s1.zip, which is saved under the app's external files directory.
        String filename = urlSplits[urlSplits.length - 1];
        File appID = getExternalFilesDir(null);
        final String downloadRoot;
        if (appID != null) {
            downloadRoot = appID.getAbsolutePath();
        } else {
            downloadRoot = null;
        }
        String downloadPath = downloadRoot + "/" + filename;
        File downloadFile = new File(downloadPath);

        //解壓縮檔
        final ZipExtractor unzip = new ZipExtractor(downloadFile.getPath(), downloadRoot + "/tmp");
        // The extractor notifies its observers at an interval of 1 << 20, that is 1,048,576.
        unzip.setNotifyInterval(1 << 20);
        // Every notification goes to onDownloadProgress with the archive file, the version manager
        // and the root captured here.
        unzip.addObserver((o, arg1) -> onDownloadProgress(unzip, downloadFile, versionManager, downloadRoot, o, arg1));

        //check 下載檔案大小
        MapDownloader.download(download_url, new MapDownloader.DownloadCallback() {

            @Override
            public void onProgress(int size) {
                Log.i("MainMenu_S1", "file_size = " + size);

                // A reported size of zero or below stops the update with a toast, and no dialog is
                // opened.
                if (size <= 0) { //if file size is <0 or not
                    Log.e("MainMenu_S1", "無法取得線上 APK 大小");
                    //無法取得線上 APK 大小
                    Toast.makeText(getBaseContext(), "伺服器取得檔案錯誤，請稍後再試", Toast.LENGTH_LONG).show();
                } else { //file is exist
                       /*
                       判斷是否在 downloadPath 存在要下載的地圖檔
                       是判斷檔案的大小與下載的大小一致
                        */
                    fileSize = size;
                    Log.i("MainMenu_S1", "fileSize: " + fileSize);
                    // Reuse rule: a file already at downloadPath whose length equals the reported
                    // size, for example both 734003200 bytes, is unpacked directly. A file of any
                    // other length is downloaded again.
                    if (downloadFile.exists() && (downloadFile.length() == fileSize)){
                        // 不用下載，直接解壓縮
                        Log.i("MainMenu_S1", "doPostExecute: unzip start");
                        // Dialog 115 assigns downloadDialog when it is built, so the null check
                        // below sees the new dialog.
                        showDialog(115);
                        if (downloadDialog != null) {
                            downloadDialog.setMessage(getResources().getString(R.string.alert_dialog_unzip));
                        }

                        //switch thread 執行解壓縮
                        Thread unzipThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    unzip.extract();
                                    // The version is recorded right after extract returns;
                                    // onDownloadProgress also records it when it detects the end
                                    // of unpacking.
                                    versionManager.setMapVersion(serverVersion.getMap_version());
                                    Log.i("MainMenu_S1", "serverVersionData: " + serverVersion.getMap_version());

                                } catch (IOException e) {
                                    Log.e("MainMenu_S1", "unzip: " + e);
                                    // An unpack error takes down the progress dialog and shows the
                                    // failure toast on the UI thread.
                                    onMapUpdateFailed();
                                }
                            }
                        });

                        unzipThread.start();
                    } else {
                        showDialog(115);
                        // Downloads the same URL into downloadRoot, where the archive is expected
                        // at downloadPath for the unpack step.
                        FileDownloader.getInstance().download(download_url,
                                downloadRoot, new FileDownloader.DownloadListener() {
                                    @Override
                                    public void onSuccess() {

                                        Log.i("MainMenu_S1", "onDownloadSuccess: unzip start");

                                        // the download's callbacks come on its own thread
                                        if (downloadDialog != null) {
                                            runOnUiThread(() -> downloadDialog.setMessage(getResources().getString(R.string.alert_dialog_unzip)));
                                        }
                                        //switch thread 執行解壓縮
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Unpacks on its own thread so that the downloader's
                                                    // callback thread is not held for the whole
                                                    // extraction.
                                                    unzip.extract();
                                                    versionManager.setMapVersion(serverVersion.getMap_version());

                                                    Log.i("MainMenu_S1", "serverVersionData: " + serverVersion.getMap_version());

                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    onMapUpdateFailed();
                                                }
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onProgress(int progress) {
                                        if (downloadDialog != null) {
                                            // Download progress goes straight into the dialog; its
                                            // max stays 0 until unpacking sets it.
                                            downloadDialog.setProgress(progress);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        // A failed download takes down the progress dialog and
                                        // shows a toast; nothing is retried.
                                        onMapUpdateFailed();
                                    }
                                });
                    }
                }
            }

            @Override
            public void onError(final Exception e) {
                Log.e("MainMenu_S1", "onError: " + e);
                Toast.makeText(getBaseContext(), "伺服器取得檔案錯誤，請稍後再試!!", Toast.LENGTH_LONG).show();
            }
        });

    }

    /** A download or unpack that failed, on any thread: the progress dialog goes and the user is told. */
    private void onMapUpdateFailed() {
        runOnUiThread(() -> {
            // removeDialog both dismisses dialog 115 and forgets it, so the next update builds a
            // new progress dialog.
            removeDialog(115);
            Toast.makeText(getBaseContext(),
                    "下載失敗", Toast.LENGTH_LONG).show();
        });
    }

    private void onDownloadProgress(ZipExtractor unzip, File downloadFile, VersionManager versionManager, String downloadRoot, Observable o, Object arg1) {
        // bytes written by the extractor so far
        long wrote = unzip.getBytesWritten();
        if (downloadDialog != null) {
            downloadDialog.setMax((int) downloadFile.length());
            downloadDialog.setProgress((int) wrote);
            /*
            downloadFile.length() 下載的檔案大小
            isFinished() 確定所有解壓縮檔都解開
            */
            if ((wrote >= downloadFile.length()) && (unzip.isFinished())) {
                // The new map version is stored before the files are moved, using the
                // serverVersion set by the version check.
                versionManager.setMapVersion(serverVersion.getMap_version());
                File src = new File(downloadRoot+"/tmp/NaviFolder");
                File desc = new File(downloadRoot+"/NaviFolder");

                // rename 失敗就手動複製
                if(src.renameTo(desc)) {
                    Log.i(logTag, "NaviS1 資料夾搬移成功並覆蓋");
                } else {
                    Log.e(logTag, "搬移失敗，嘗試手動複製...");
                    // The copy runs only when renaming tmp/NaviFolder onto NaviFolder fails.
                    FileUtil.copyRecursively(src, desc);
                }

                // 刪除相關檔案
                File srcFile = new File(downloadRoot + "/tmp");
                // The whole tmp tree is removed after the move or copy; the downloaded archive
                // itself is deleted later, in the delayed runnable.
                FileUtil.deleteRecursively(srcFile);

                // 下載完成
                Looper.prepare();
                // Looper.prepare just above gives this callback thread a message queue, so the
                // Toast and the Handler below can be used here. It throws if the thread already
                // has a Looper, so this branch must run on a thread without one, and at most once
                // per thread.
                Toast.makeText(getBaseContext(),
                        getResources().getString(R.string.toastIMapUpdateCompleteSuccess),
                        Toast.LENGTH_LONG).show();

                // After 300 ms the handler deletes the archive and calls finishAffinity, which
                // closes this activity and the ones below it in the task.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(logTag, "即將關閉 ");
                        FileUtil.deleteRecursively(downloadFile);
                        finishAffinity();
                    }
                }, 300L);
                // Looper.loop processes this thread's messages and does not return unless the loop
                // is quit, which nothing here does, so the calling thread stays inside this call.
                Looper.loop();
            }
        }
    }
}
