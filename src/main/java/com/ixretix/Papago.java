/*
 * Starts a navigation app on a native engine, then sends the user to the right screen. Startup
 * runs in this order: onCreate calls initEnvironment, which loads the native library and finds the
 * navigation data folder. The first onResume then posts INIT_CNF to initHandler. That handler
 * either initialises the engine through initPapago or offers to download and unpack a map package.
 * Once the engine is up, uiHandler runs networkDetectionTask_Foreground, which picks the intro,
 * main menu, purchase or registration screen from the registration state. Many static fields are
 * shared with other activities and helper classes: preferences, the inline input box, the dialog
 * type, the recording list and the folder paths. The class also holds every dialog by numeric id,
 * the bridge methods that drive the shared bitmap view and input box, and the readers of account
 * records from a content provider.
 */
package com.ixretix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.api.Endpoints;
import com.loader.core.LibraryLoader;
import com.pelnevan.BitmapView;
import com.pelnevan.FlipActivity;
import com.pelnevan.PapagoJNI;
import com.pelnevan.RecorderSettings;
import com.pelnevan.download.FileDownloader;
import tw.com.velrenia.storage.FileUtil;
import com.pelnevan.download.MapDownloader;
import com.pelnevan.objs.VersionData;
import com.ixretix.M11General.R;
import com.ixretix.auth.AuthState;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import tw.com.velrenia.app.purchase.DatabaseHelper;
import tw.com.velrenia.app.purchase.OnLineShopFunc;
import tw.com.velrenia.app.purchase.SaleItemListData;
import tw.com.velrenia.data.FacebookPropertiesData;
import tw.com.velrenia.data.ProfileSummaryData;
import tw.com.velrenia.data.ultima.v20131201.UPAUSERS;
import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.gps.ImapProtocol;
import tw.com.velrenia.ipoi.ipoiDatabaseHelper;
import tw.com.velrenia.log.ZipExtractor;
import tw.com.velrenia.nativeui.CheckLicense;
import tw.com.velrenia.nativeui.FuncList;
import tw.com.velrenia.nativeui.HomeKeyWatch;
import tw.com.velrenia.nativeui.PPGAbout;
import tw.com.velrenia.nativeui.PPGMyPOIList;
import tw.com.velrenia.nativeui.PPGRouteResultList;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.multibuy.MultiBuyMainpage;
import tw.com.velrenia.nativeui.multibuy.MultiBuyRegisterPage;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;
import tw.com.velrenia.nativeui.s1.PPGRouteResultList_S1;
import tw.com.velrenia.nativeui.s1.PPGSetting_S1;
import tw.com.velrenia.nativeui.ultima.MapView_Ultima;
import tw.com.velrenia.nativeui.ultima.NaviScene_Common_Function;
import tw.com.velrenia.nativeui.ultima.NaviScene_Ultima;
import tw.com.velrenia.nativeui.ultima.PPGSetting_Ultima;
import tw.com.velrenia.nativeui.ultima.Ultima_PPGRouteResultList;
import tw.com.velrenia.http.ServerHttpClient;
import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.PathFinder;
import tw.com.velrenia.storage.StorageHelper;
import tw.com.velrenia.ultima.model.UserInfo;

public class Papago extends Activity {
    /**
     * Request code handled in onActivityResult: when it comes back, the update-available
     * preference is written false before the companion-service check runs.
     */
    private static final int ACTIVITY_GET_GEO_URI = 1;
    /**
     * Request code that onActivityResult answers by opening the main menu through goToMainMenu.
     */
    private static final int ACTIVITY_GOTO_MAINMENU = 7791;
    /**
     * Notification id used by ShowRunningNotification; posting again with the same id replaces the
     * earlier "still running" notice instead of stacking a second one.
     */
    public static final int BACKGROUND_PID_NOTIF = 919;
    /**
     * Subfolder under naviFolderPath that the INIT_CNF branch of initHandler tests for; if it is
     * missing, the engine is not started and the download path is offered instead.
     */
    public static final String MAP_FOLDER_GENERAL = "Maps";
    /**
     * The DIALOG_* values are ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog. They start at 14789 so they stay apart from 8 and 10, the two small values
     * dialog_type also takes, which checkJob treats as inline-input modes and does not show as
     * dialogs.
     */
    static final int DIALOG_DEVICE_NOT_SUPPORT = 14789;
    static final int DIALOG_TMC_DOWNLOAD_FAILED = 14790;
    static final int DIALOG_TEXT_ENTRY = 14791;
    static final int DIALOG_TEXT_ENTRY_PWD = 14792;
    static final int DIALOG_NO_SDCARD = 14793;
    static final int DIALOG_SYSTEM = 14794;
    static final int DIALOG_CANCEL_V30_PROGRESS = 14795;
    static final int DIALOG_FUNCTION_CLOSED = 14796;
    static final int DIALOG_OVERDUE = 14797;
    static final int DIALOG_CHECK_AVC_FAIL = 14798;
    static final int DIALOG_STREETVIEW = 14799;
    static final int DIALOG_STARTRECORD = 14800;
    static final int DIALOG_IPOI_SEND_POI = 14801;
    static final int DIALOG_V30_MANDATORY_PROGRESS = 14802;
    static final int DIALOG_V30_MANDATORY_PROGRESS_TXT = 14803;
    static final int DIALOG_ERROR_CODE = 14804;
    static final int DIALOG_MAP_ERROR = 14805;
    static final int DIALOG_START_WEBPAGE = 14806;
    static final int DIALOG_CONNECTION_CHECKING = 14807;
    static final int DIALOG_OVERTIME = 14808;
    static final int DIALOG_NO_MAP = 14809;
    static final int DIALOG_REGISTER = 14810;
    static final int DIALOG_AVC_RESUME_NAVI = 14811;
    static final int DIALOG_NO_MAP_BUT_CAN_DOWNLOAD = 14812;
    static final int DIALOG_GENERAL_FAIL = 14817;
    static final int DIALOG_PROGRESS = 14818;
    static final int DIALOG_ALREADY_UP_TO_DATE = 14820;
    static final int DIALOG_NETWORK_FAIL = 14821;
    static final int DIALOG_OPEN_WEBVIEW_NETWORK_FAIL = 14822;
    static final int DIALOG_MAPDOWNLOAD_VERSION_FAIL = 14823;
    /**
     * Value pendingInputState returns to once a text-entry or system dialog is answered; checkJob
     * compares the state with 1, the value requestInput sets.
     */
    private static final int PENDING_STATE_NO = 0;

    /**
     * Default shared preferences, assigned in onCreate. The static helpers initRegisterState,
     * checkAuthCodeOnline and registerDevice read or write the account-auth flag through it, so
     * they must not run before an instance of this activity has been created.
     */
    public static SharedPreferences prefs;
    /**
     * Set to this activity in onCreate; static methods use it as the Context for endpoint lookups,
     * the HTTP client and the purchase link.
     */
    public static Context currentActivity;
    public static EngineeringModeDialog engineeringMode;
    /**
     * Message text handed from the code that chooses a dialog to onCreateDialog and
     * onPrepareDialog; it must be set before showDialog is called, because the dialogs read it at
     * build time.
     */
    private static String fogDialogMSG;
    private static String fogDialogTitle;
    /**
     * Edit box of the text-entry dialog, replaced each time onCreateDialog inflates that layout;
     * onPrepareDialog and the OK button read it, so it is non-null only after the dialog has been
     * built once.
     */
    private static EditText username;
    /**
     * Inline input box of the main layout, looked up in setupLayout. requestInput,
     * updateInlineInput and updateInputVisibility use it directly, so they need setupLayout to
     * have run first.
     */
    private static EditText etxtInputEdit;
    /**
     * Locations from the last clipboard parse; handleClipboardGeo hands the list to
     * MainMenu_S1.poiList before it opens the function list.
     */
    private static ArrayList<PoiLocation> geoResults;
    private static SQLiteDatabase db;
    private static int mVersionCode;
    private static Context mContext;
    /**
     * Coordinates saved by showStreetView when it shows the confirmation dialog, and read back by
     * that dialog's OK button.
     */
    static double gdf_lngstv;
    static double gdf_latstv;
    /**
     * Activities that exitApp and exitHandler finish in turn before the list is cleared and the
     * process ends.
     */
    public static List<Activity> activities = new LinkedList<Activity>();
    public static com.prilaren.audio.TtsPlayStream PrilarenEngine = null;
    /**
     * The cast binds tighter than the remainder, so the millisecond clock is first cut to an int
     * and then taken modulo 10000; the start value therefore lies between -9999 and 9999 and can
     * be negative. tickCounterC lowers it.
     */
    public static int tickCounter = (int) System.currentTimeMillis() % 10000;
    /**
     * tickCounterA returns CountLimitA when its countdown reaches exactly zero, clearRegisterFlag
     * compares its input with it, and initRegisterState returns it added to CountLimitB: 4047 +
     * 12890000 = 12894047 with these start values.
     */
    public static int CountLimitA = 4047;
    public static int CountLimitB = 12890000;
    /**
     * Set by initRegisterState: both are 1 while the device still needs registering and both are 0
     * otherwise; clearRegisterFlag can clear RegisterFlag on its own.
     */
    public static int NeedRegister = 0;
    public static int RegisterFlag = 1;
    public static int CountDownA = 0;
    public static int CountDownB = 0;
    static long last_time = 0L;
    static boolean gb_mapUpdating = false;
    /**
     * Becomes true the first time showStreetView asks for confirmation; from then on a call with
     * ask false opens the street-view intent directly.
     */
    static boolean gb_sview = false;
    static boolean gb_bkGround = false;
    public static String buildInfo = "M10-General built:120509 20:08";
    public static String nullText = "(null)";
    /**
     * Separators are read from system properties once, at class load, and appended into every path
     * the class builds with them.
     */
    public static final String fileSeparator = System.getProperty("file.separator");
    public static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Captured at class load; naviFolderPath and the default map path below are built from it.
     */
    public static String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Default navigation root, ending in a separator. findNaviFolder replaces it when it finds an
     * "Organic" folder and otherwise leaves this value in place.
     */
    public static String naviFolderPath =
            externalStoragePath + fileSeparator + "sd" + fileSeparator + AuthState.productFolder + fileSeparator;
    /**
     * Filled by copyPrilarenData with the app's private files directory; the speech data is copied
     * below it.
     */
    public static String prilarenDataPath = "";
    static File appDir = null;
    /**
     * computeDisplaySize overwrites these with the system display metrics and caps the longer side
     * at 1280, keeping the aspect ratio.
     */
    public static DisplayMetrics dm = new DisplayMetrics();
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    /**
     * True once the library has loaded and a navigation folder was found. The INIT_CNF handler
     * sets it false when the Maps subfolder is missing; that choice decides between starting the
     * engine and offering a map download.
     */
    static boolean gb_systemRun = false;
    /**
     * 1 while a requested input dialog is still waiting to be shown; requestInput sets it and
     * checkJob consumes it and resets it to 0.
     */
    private static int pendingInputState = 0;
    /**
     * Either a DIALOG_* id for checkJob to show, or 8 (inline box visible and forwarding its text)
     * or 10 (inline box hidden). updateInputVisibility and the text watcher branch on the value 8.
     */
    private static int dialog_type = 0;
    /**
     * Character limit given to InputFilter.LengthFilter for both the dialog and the inline box;
     * onPrepareDialog turns 0 into 15 so a missing limit does not block all typing.
     */
    private static int max_input_txt = 15;// 輸入文字數量限制15文字
    /**
     * Counts presses of the error dialog's retry button. Starting from 1, four presses raise it to
     * 5 and the fifth press resets it to 0 and sets retryAllowed false, which stops the INIT_CNF
     * handler from starting another version check.
     */
    public static int retryCount = 1;
    public static boolean retryAllowed = true;
    public static boolean bOpenDebugMode = false;
    public static String pendingMessage = null;
    private static SharedPreferences.OnSharedPreferenceChangeListener mListener = null;
    public static int gpsRecordIndex = 0;
    public static Handler recorderThread = null;
    public static NotificationManager notificationManager = null;
    /**
     * When true, onResume and onDestroy unregister the wifi and mobile receivers and clear the
     * flag. It may be set only after both receivers are registered, since unregisterReceiver
     * throws IllegalArgumentException for a receiver that is not registered.
     */
    static boolean bVersionHome = false;
    /**
     * Storage root chosen by checkMapFolder through getMapStoragePath; the INIT_CNF handler
     * measures its free space before it offers a download.
     */
    public static String storagePath = "";
    /**
     * Set by enterBackground; onResume clears it and sends uiHandler message 0, which re-runs the
     * foreground routing task.
     */
    public static boolean inBackground = false;
    /**
     * True from the moment onCreateDialog builds DIALOG_REGISTER until one of its buttons, the
     * routing task or onDestroy takes it down.
     */
    public static boolean registDialogShown = false;
    public static boolean bCheckNetwork = false;
    public static boolean bDownloadFlag = false;
    /**
     * refreshDvrItemList sets this true and turns it false only when listing the DVR folder
     * returns null.
     */
    public static boolean b_DVR = true;
    public static boolean b_Recording = false;
    public static boolean bWalkmanChecked = false;
    public static boolean ready = false;
    public static int retryLimit = 0;
    public static int mAndroidApiLevel = 0;
    public static boolean bSkipVersionCheck = false;
    public static int ReportsEnabled = 0;
    public static int PhotosBasicEnabled = 0;
    public static int PhotosVIPEnabled = 0;
    public static String mobile_service_url = "http://www.portal.example/";
    public static String photoDirectory = null;
    public static String mobile_temp_path = null;
    public static boolean Fistime = false;
    /**
     * Paths of recorded .3gp clips, kept sorted by name, which for the timestamp names
     * newVideoItemString makes puts the oldest first. At most eight are read from disk;
     * newVideoItemString rotates out the oldest when eight are present.
     */
    public static ArrayList<String> DVRitemList = new ArrayList<String>();
    public static int StartYear = 2011;
    public static int StartMonth = 1;
    public static int StartDay = 31;
    /**
     * Set by networkDetectionTask_Foreground from the running-task scan: true when a navigation
     * scene is on top, false when this activity is.
     */
    static int gi_naviThisApp = 0;
    static boolean naviForeground = false;

    private SensorManager mSensorManager;
    /**
     * Destination folder and file name that downloadTmcFile writes the downloaded data into.
     */
    private String mDownloadDir;
    private String mDownloadFileName;
    private FrameLayout FL_PaPaGO;
    /**
     * Quit and dropped in onDestroy when the activity is finishing.
     */
    private HandlerThread mHandlerThread;
    SharedPreferences settingsPrefs;
    /**
     * Version record from the last successful version check, written by VersionChecker.run; it is
     * read after unpacking to store the map version, and stays null until a check succeeds.
     */
    public VersionData mVersionData;
    /**
     * Reset to -10 at the start of each TMC download; passed to the native download callback and
     * appended to the failure message.
     */
    private int downloadErrorCode = -10;
    private boolean isWaiting = false;
    /**
     * Last value given to setOrientationMode; that method maps 0 to landscape, 1 to portrait and
     * other values to the sensor.
     */
    public int orientationMode = 0;//0=landscape 1=portrait 4=sensor
    public int targetH = 1280;
    public int targetW = 720;
    public boolean isBusy = false;
    /**
     * Progress of the engine's indication messages. PROGRESS_IND moves it to
     * PROGRESS_IND_RECEIVED; while the engine is not running, onResume reopens the progress text
     * dialog when it is in that state or PROCEEDING_IND_RECEIVED.
     */
    IndicationState mIndState = IndicationState.INVALID;
    CheckBox remindme = null;
    /**
     * Set at the top of initPapago; while it is false, each onResume schedules another INIT_CNF
     * message 500 ms later.
     */
    private boolean initFinished = false;
    long last_event_time = 0L;
    /**
     * Progress dialogs created inside onCreateDialog and kept here so the download callbacks can
     * update or dismiss them; downloadDialog is replaced whenever the progress dialogs are
     * rebuilt.
     */
    ProgressDialog downloadDialog = null;
    ProgressDialog waitDialog = null;
    /**
     * Error dialog kept so the PROGRESS_IND handler can dismiss it once progress resumes.
     */
    AlertDialog errorDialog = null;
    /**
     * Set when the user taps "download now" in the no-map dialog.
     */
    boolean downloadRequested = false;
    HomeKeyWatch mHomeKey = new HomeKeyWatch(this);
    /**
     * The built registration dialog, kept so the routing task and onDestroy can dismiss it and
     * drop the cached instance.
     */
    AlertDialog registDialog = null;
    public final String TAG = "Papago";
    private final String server_ipoi = "http://maps.server.example/";
    /**
     * Package URL taken from the version reply in VersionChecker.run; startMapDownload reads it,
     * so it must be filled before that method is called.
     */
    private String mapUrl = "";
    /**
     * Becomes false when the version check throws; the mandatory-download dialog then shows the
     * version-failure message instead of starting the download.
     */
    private boolean checkVersionOk = true;

    /**
     * Bound to the looper of the thread that builds the activity, so its handler runs on the main
     * thread and the 500 ms sleep pauses that thread before the activity finishes and the process
     * exits.
     */
    public Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Papago.this.finish();
            Papago.exitApp();
        }
    };

    /**
     * Handles message 0 only. It finishes every tracked activity and the native activity, shuts
     * down the input method and drops the shared bitmap references before killing the process,
     * because nothing after killProcess runs.
     */
    private Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                for (Activity activity : Papago.activities) {
                    activity.finish();
                }
                Papago.activities.clear();
                PapagoJNI.mActivity.finish();
                PapagoJNI.Jni_UnInitQPinIme();
                if (PapagoJNI.ShareBitmapView != null) {
                    PapagoJNI.ShareBitmapView = null;
                }
                if (PapagoJNI.bmp_buffer != null) {
                    PapagoJNI.bmp_buffer = null;
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    /**
     * Turns battery broadcasts into one code for the engine: 0, 1 or 2 for the charge level, 3
     * while plugged in, and 4 when health is not reported as good.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(Intent.ACTION_SCREEN_OFF)
                    && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // 4 is kept when the health extra is anything other than 2, which is
                // BatteryManager.BATTERY_HEALTH_GOOD.
                int batteryLevel = 4;
                intent.getIntExtra("status", 0);
                int health = intent.getIntExtra("health", 0);
                int level = intent.getIntExtra("level", 0);
                int plugged = intent.getIntExtra("plugged", 0);
                // With good health, level 15 gives 0, level 35 gives 1 and level 80 gives 2.
                switch (health) {
                    case 2:
                        batteryLevel = level < 20 ? 0 : level < 50 ? 1 : 2;
                        break;
                    default:
                        break;
                }
                // 3 means charging, otherwise the battery level
                int batteryStatus = 3;
                // plugged 1 (AC) and 2 (USB) keep the charging code 3; other values, including 0
                // for unplugged, report the level code instead. For example, level 35 unplugged
                // sends 1.
                switch (plugged) {
                    case 1:
                    case 2:
                        break;
                    default:
                        batteryStatus = batteryLevel;
                        break;
                }
                PapagoJNI.updateBatteryStatus(batteryStatus);
            }
        }
    };

    /**
     * Runs on the main looper and handles three messages: 9999 steps GPS playback, INIT_CNF starts
     * the engine or the map-download path, and PROGRESS_IND records download progress.
     */
    public Handler initHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("Papago", "handleMessage:" + msg.what);
            if (msg.what == 9999) {
                // the GPS playback's next recorded sample, each second
                if (gpsRecordIndex == PapagoJNI.gpsRecorder.samples.size())
                    gpsRecordIndex = 0;

                PapagoJNI.SetGPSRecordData(PapagoJNI.gpsRecorder.samples.get(gpsRecordIndex));
                gpsRecordIndex++;
            } else if (msg.what == ImapProtocol.MessageType.INIT_CNF.ordinal()) {

                // Sent by onResume 500 ms after each resume until initPapago sets initFinished.
                tw.com.velrenia.log.HelperUtil.logDebug(TAG, "iMap initialized");
                String mapDataPath = naviFolderPath +
                                     Papago.MAP_FOLDER_GENERAL + fileSeparator;
                // With the flag off, the Maps subfolder must exist for the engine to start;
                // otherwise the app moves to the download path.
                if (com.ixretix.PapagoFlags.enabled == false) {
                    if (new File(
                            mapDataPath).exists() == false)
                        gb_systemRun = false;

                    if (gb_systemRun == true) {
                        // initPapago builds the layout and the native side. Calling onResume again
                        // afterwards runs its engine branch, which requests location updates and
                        // registers the battery receiver now that PapagoJNI.init is set.
                        initPapago();
                        onResume();
                        // The update trigger is scheduled 10 s later in developer mode and 20 s
                        // later otherwise.
                        initHandler.sendEmptyMessageDelayed(ImapProtocol.MessageType.TRIGGER_IMAP_UPDATE_IND.ordinal(),
                                                            EngineeringModeDialog
                                                                    .isImapDevMode() ? 10000L
                                                                                     : 20000L);
                    } else {
                        tw.com.velrenia.log.HelperUtil
                                .logError(TAG, "Suicide cuz NAVIFOLDER Not Found");

                        // getFreeSpaceGb returns -1 when the storage is not mounted or the path is
                        // missing, so that case fails the 3 GB test below.
                        Log.i("Papago", "handleMessage: " + (storagePath != null ? getFreeSpaceGb(storagePath) : -1));
                        // A download is offered only while retries are allowed and more than 3 GB
                        // is free; for example, 2.5 GB free leads straight to DIALOG_NO_MAP.
                        if (retryAllowed && storagePath != null && getFreeSpaceGb(storagePath) > 3.0) {
                            String version_url = "";
                            // shows DIALOG_NO_MAP_BUT_CAN_DOWNLOAD once the check has ended
                            checkVersion(version_url);
                        } else
                            showDialog(DIALOG_NO_MAP);
                    }
                } else {
                    // With the flag on, the indication state is reset and the map error dialog is
                    // shown; that dialog's buttons exit the app.
                    mIndState = IndicationState.INVALID;
                    showDialog(DIALOG_MAP_ERROR);
                    assert (false);
                }
            } else if (msg.what == ImapProtocol.MessageType.PROGRESS_IND.ordinal()) {

                    // msg.obj must be a Long here; any other type makes the cast throw.
                    tw.com.velrenia.log.HelperUtil.logDebug(TAG, ((Long) msg.obj).toString());

                    // Progress means the download is moving again, so any error or connection-wait
                    // dialog still on screen is closed.
                    if (errorDialog != null)
                        errorDialog.dismiss();

                    if (waitDialog != null)
                        waitDialog.dismiss();

                    // Recorded so that a later onResume, while the engine is not running, reopens
                    // the progress text dialog.
                    mIndState = IndicationState.PROGRESS_IND_RECEIVED;
            }
        }
    };

    /**
     * Logs whether the mobile network is connected; it is unregistered in onResume and onDestroy
     * when bVersionHome is set.
     */
    private BroadcastReceiver mobileNetworkReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo info =
                            (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (info != null) {
                        tw.com.velrenia.log.HelperUtil
                                .logVerbose("mMobileNetworkBroadcastReceiver",
                                            "connected = " + info.isConnected());
                    }
                }
            };

    /**
     * Same as the mobile receiver, for wifi broadcasts, and guarded by the same bVersionHome flag.
     */
    private BroadcastReceiver wifiNetworkReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo info =
                            (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    if (info != null) {
                        tw.com.velrenia.log.HelperUtil
                                .logVerbose("mWifiBroadcastReceiver",
                                            "connected = " + info.isConnected());
                    }
                }
            };

    /**
     * Messages 0 and 1 both post networkDetectionTask_Foreground with no delay: 0 comes from
     * onResume after a background stay and from postHomeMessage, 1 from onConfigurationChanged.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    uiHandler.postDelayed(Papago.this.networkDetectionTask_Foreground, 0L);
                    break;
                case 1:
                    uiHandler.postDelayed(Papago.this.networkDetectionTask_Foreground, 0L);
                    break;
                default:
                    break;
            }
        }
    };

    private final int PAPAGO_APP_REQUEST_CODE = 6969;

    /**
     * Message 0 picks a screen by trial days and message 1 picks the geo intent, the intro or the
     * main menu.
     */
    public Handler startupRoute = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Trial days from the native side: a positive value still allows the trial, -99
                // leads to the over-time dialog, and 0 or other negatives lead to the About page.
                int tday = PapagoJNI.Jni_GetRegTdate();
                int limit = 0;
                if (tday > limit) {
                    Intent myIntent = new Intent();
                    myIntent.setClass(Papago.this, MainMenu_S1.class);
                    // Reads the trial days from the native side a second time to put them on the
                    // intent as TrialDay.
                    myIntent.putExtra("TrialDay", PapagoJNI.Jni_GetRegTdate());
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myIntent);
                } else if (tday == -99) {
                    showDialog(DIALOG_OVERTIME);
                } else {
                    // Expired trial: a toast, then the About screen, then the register flags are
                    // recalculated for the engine.
                    showToast(getResources().getString(
                                      R.string.alert_dialog_OverDueContext));
                    Intent myIntent = new Intent();
                    myIntent.setClass(Papago.this, PPGAbout.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(myIntent);
                    initRegisterState();
                }
            } else if (msg.what == 1) {
                try {
                    // A geo intent, when present, takes priority; handleGeoIntent has already
                    // started the main menu for it.
                    if (!Papago.this.handleGeoIntent(Papago.this.getIntent())) {
                        SharedPreferences pre =
                                Papago.this.getSharedPreferences("com.ixretix.M11General_preferences",
                                                                MODE_PRIVATE);
                        // This key marks that the introduction has been shown. It is committed
                        // before FlipActivity starts, so a relaunch goes straight to the main
                        // menu.
                        boolean bIntroduction =
                                pre.getBoolean("bIntroduction_s1dot001dot009", false);
                        if (!bIntroduction) {
                            Papago.this.getSharedPreferences("com.ixretix.M11General_preferences",
                                                            MODE_PRIVATE).edit()
                                    .putBoolean("bIntroduction_s1dot001dot009",
                                                true).commit();
                            Intent myIntent = new Intent();
                            myIntent.setClass(Papago.this, FlipActivity.class);
                            Papago.this.startActivity(myIntent);
                        } else {
                            goToMainMenu();
                            Papago.initRegisterState();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AuthCodeTask m_iMapAuthCodeTask = null;

    /**
     * Decides the screen after startup or a return from background. It bails out until the native
     * side is initialised, then checks which activity is on top, and if navigation is not in
     * front, routes by registry type.
     */
    private final Runnable networkDetectionTask_Foreground =
            new Runnable() {
                public void run() {
                    if (!PapagoJNI.init)
                        return;

                    // Starts the background comparison of sale items, which only updates a
                    // preference.
                    checkSalesUpdate();
                    // Removes any other queued runs of this task so repeated posts from uiHandler
                    // do not stack.
                    uiHandler.removeCallbacks(Papago.this.networkDetectionTask_Foreground);
                    final ActivityManager activityManager =
                            (ActivityManager) Papago.this
                                    .getSystemService(Context.ACTIVITY_SERVICE);
                    final String packageName = Papago.this.getPackageName();
                    // Scans at most 30 tasks. On newer platform versions getRunningTasks reports
                    // only the caller's own tasks, which is all this check needs.
                    List<ActivityManager.RunningTaskInfo> runningTaskInfoList =
                            activityManager.getRunningTasks(30);
                    // The first task whose base activity belongs to this package decides: a
                    // navigation scene on top counts as foreground, and this activity on top
                    // counts as not.
                    for (final ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfoList) {
                        if (runningTaskInfo.baseActivity.getPackageName()
                                .toString()
                                .equals(packageName)) {
                            String calssName =
                                    runningTaskInfo.topActivity.getClassName();
                            if (calssName.equalsIgnoreCase(
                                    NaviScene_Ultima.class.getName()) ||
                                calssName.equalsIgnoreCase(
                                        NaviScene_Common_Function.class.getName())) {
                                Papago.naviForeground = true;
                                break;
                            } else if (calssName.equalsIgnoreCase(Papago.class.getName())) {
                                Papago.naviForeground = false;
                                break;
                            }
                        }
                    }
                    // Setting the flag before routing keeps a second run of this task from routing
                    // again while navigation is opening.
                    if (!Papago.naviForeground) {
                        Papago.naviForeground = true;
                        // SRM mode skips the registry checks and goes straight to the geo-intent,
                        // intro and main-menu routing below.
                        if (!EngineeringModeDialog.isSrmMode()) {
                            switch (AuthState.registryType) {
                                // Local registry: without a valid register code, the online auth
                                // check starts on its own thread, and the account-auth flag then
                                // decides between the purchase page and normal routing.
                                case em_LocalRegistry:
                                    if (!PapagoJNI.Jni_CheckRegisterCode()) {
                                        // checkAuthCodeOnline blocks on the network, so it runs
                                        // here on a plain thread. It runs at the same time as the
                                        // code below, so the flag read next may not include its
                                        // result.
                                        new Thread() {
                                            public void run() {
                                                checkAuthCodeOnline();
                                            }

                                        }.start();
                                        if (prefs.getBoolean("isGOLiFEAccountAuth", false) == false) {
                                            int tday = PapagoJNI.Jni_GetRegTdate();
                                            int limit = 0;
                                            if (tday > limit) {
                                                // Removing the cached registration dialog before
                                                // leaving means a later showDialog builds it again
                                                // with fresh trial days in its title.
                                                if (registDialog != null &&
                                                    registDialogShown == true) {
                                                    tw.com.velrenia.log.HelperUtil
                                                            .logInfo("Papago",
                                                                     "DIALOG_REGISTER 1");
                                                    removeDialog(Papago.DIALOG_REGISTER);
                                                    registDialog.dismiss();
                                                    registDialog = null;
                                                    registDialogShown = false;
                                                    Intent myIntent = new Intent();
                                                    myIntent.setClass(Papago.this,
                                                                      MultiBuyMainpage.class);
                                                    // The launch intent's action and data are passed on
                                                    // so the purchase page can still act on a geo link.
                                                    myIntent.setAction(getIntent().getAction()).setData(getIntent().getData());
                                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(myIntent);
                                                } else {
                                                    tw.com.velrenia.log.HelperUtil
                                                            .logInfo("Papago", "DR 0");
                                                    Intent myIntent = new Intent();
                                                    myIntent.setClass(Papago.this,
                                                                      MultiBuyMainpage.class);
                                                    myIntent.setAction(getIntent().getAction()).setData(getIntent().getData());
                                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                    startActivity(myIntent);
                                                }
                                            } else if (tday == -99) {
                                                showDialog(DIALOG_OVERTIME);
                                            } else {
                                                Intent myIntent = new Intent();
                                                myIntent.setClass(Papago.this,
                                                                  MultiBuyMainpage.class);
                                                myIntent.setAction(getIntent().getAction()).setData(getIntent().getData());
                                                myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(myIntent);
                                                // Once the trial has run out, the purchase page
                                                // opens and the register flags are recalculated for
                                                // the engine.
                                                initRegisterState();
                                            }
                                        } else {
                                            // Account already authorised: the same routing as a
                                            // registered device.
                                            if (!handleGeoIntent(getIntent())) {
                                                SharedPreferences pre =
                                                        getSharedPreferences(
                                                                "com.ixretix.M11General_preferences",
                                                                MODE_PRIVATE);
                                                boolean bIntroduction =
                                                        pre.getBoolean(
                                                                "bIntroduction_s1dot001dot009",
                                                                false);
                                                if (bIntroduction == false) {
                                                    getSharedPreferences(
                                                            "com.ixretix.M11General_preferences",
                                                            MODE_PRIVATE)
                                                            .edit()
                                                            .putBoolean(
                                                                    "bIntroduction_s1dot001dot009",
                                                                    true)
                                                            .commit();
                                                    Intent myIntent = new Intent();
                                                    myIntent.setClass(
                                                            Papago.this,
                                                            FlipActivity.class);
                                                    startActivity(myIntent);
                                                } else {
                                                    goToMainMenu();
                                                    initRegisterState();
                                                }
                                            }
                                        }
                                    } else {
                                        // Valid register code: normal routing through the geo
                                        // intent, the introduction or the main menu.
                                        if (!handleGeoIntent(getIntent())) {
                                            SharedPreferences pre =
                                                    getSharedPreferences(
                                                            "com.ixretix.M11General_preferences",
                                                            MODE_PRIVATE);
                                            boolean bIntroduction =
                                                    pre.getBoolean(
                                                            "bIntroduction_s1dot001dot009",
                                                            false);
                                            if (bIntroduction == false) {
                                                getSharedPreferences(
                                                        "com.ixretix.M11General_preferences",
                                                        MODE_PRIVATE)
                                                        .edit()
                                                        .putBoolean(
                                                                "bIntroduction_s1dot001dot009",
                                                                true)
                                                        .commit();
                                                Intent myIntent = new Intent();
                                                myIntent.setClass(
                                                        Papago.this,
                                                        FlipActivity.class);
                                                startActivity(myIntent);
                                            } else {
                                                goToMainMenu();
                                                initRegisterState();
                                            }
                                        }
                                    }
                                    break;
                                case em_RegistryPioneer:
                                    // Same as the local registry case, except that a running trial
                                    // shows DIALOG_REGISTER here and an expired one opens
                                    // MultiBuyRegisterPage.
                                    if (!PapagoJNI.Jni_CheckRegisterCode()) {
                                        new Thread() {
                                            public void run() {
                                                checkAuthCodeOnline();
                                            }
                                        }.start();
                                        if (prefs.getBoolean("isGOLiFEAccountAuth", false) == false) {
                                            int tday = PapagoJNI.Jni_GetRegTdate();
                                            int limit = 0;
                                            if (tday > limit) {
                                                if (registDialog != null &&
                                                    registDialogShown == true) {
                                                    tw.com.velrenia.log.HelperUtil
                                                            .logInfo("Papago",
                                                                     "DIALOG_REGISTER 1");
                                                    removeDialog(Papago.DIALOG_REGISTER);
                                                    registDialog.dismiss();
                                                    registDialog = null;
                                                    registDialogShown = false;
                                                    // The old registration dialog is torn down first so
                                                    // that this showDialog builds a new one instead of
                                                    // reusing the cached instance.
                                                    showDialog(DIALOG_REGISTER);
                                                } else {
                                                    tw.com.velrenia.log.HelperUtil
                                                            .logInfo("Papago", "DR 0");
                                                    showDialog(DIALOG_REGISTER);
                                                }
                                            } else if (tday == -99) {
                                                showDialog(DIALOG_OVERTIME);
                                            } else {
                                                Intent myIntent = new Intent();
                                                myIntent.setClass(Papago.this,
                                                                  MultiBuyRegisterPage.class);
                                                myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(myIntent);
                                                initRegisterState();
                                            }
                                        } else {
                                            if (!handleGeoIntent(getIntent())) {
                                                SharedPreferences pre =
                                                        getSharedPreferences(
                                                                "com.ixretix.M11General_preferences",
                                                                MODE_PRIVATE);
                                                boolean bIntroduction =
                                                        pre.getBoolean(
                                                                "bIntroduction_s1dot001dot009",
                                                                false);
                                                if (bIntroduction == false) {
                                                    getSharedPreferences(
                                                            "com.ixretix.M11General_preferences",
                                                            MODE_PRIVATE)
                                                            .edit()
                                                            .putBoolean(
                                                                    "bIntroduction_s1dot001dot009",
                                                                    true)
                                                            .commit();
                                                    Intent myIntent = new Intent();
                                                    myIntent.setClass(
                                                            Papago.this,
                                                            FlipActivity.class);
                                                    startActivity(myIntent);
                                                } else {
                                                    goToMainMenu();
                                                    initRegisterState();
                                                }
                                            }
                                        }
                                    } else {
                                        if (!handleGeoIntent(getIntent())) {
                                            SharedPreferences pre =
                                                    getSharedPreferences(
                                                            "com.ixretix.M11General_preferences",
                                                            MODE_PRIVATE);
                                            boolean bIntroduction =
                                                    pre.getBoolean(
                                                            "bIntroduction_s1dot001dot009",
                                                            false);
                                            if (bIntroduction == false) {
                                                getSharedPreferences(
                                                        "com.ixretix.M11General_preferences",
                                                        MODE_PRIVATE)
                                                        .edit()
                                                        .putBoolean(
                                                                "bIntroduction_s1dot001dot009",
                                                                true)
                                                        .commit();
                                                Intent myIntent = new Intent();
                                                myIntent.setClass(
                                                        Papago.this,
                                                        FlipActivity.class);
                                                startActivity(myIntent);
                                            } else {
                                                goToMainMenu();
                                                initRegisterState();
                                            }
                                        }
                                    }
                                    break;
                                // Online auth routes only when GetAuthCodePioneerReginfo reports
                                // success; otherwise this run starts no screen.
                                case em_OnLineAuth:
                                    if (PapagoJNI.GetAuthCodePioneerReginfo()) {
                                        if (!handleGeoIntent(getIntent())) {
                                            SharedPreferences pre =
                                                    getSharedPreferences(
                                                            "com.ixretix.M11General_preferences",
                                                            MODE_PRIVATE);
                                            boolean bIntroduction =
                                                    pre.getBoolean(
                                                            "bIntroduction_s1dot001dot009",
                                                            false);
                                            if (bIntroduction == false) {
                                                getSharedPreferences(
                                                        "com.ixretix.M11General_preferences",
                                                        MODE_PRIVATE)
                                                        .edit()
                                                        .putBoolean(
                                                                "bIntroduction_s1dot001dot009",
                                                                true)
                                                        .commit();
                                                Intent myIntent = new Intent();
                                                myIntent.setClass(
                                                        Papago.this,
                                                        FlipActivity.class);
                                                startActivity(myIntent);
                                            } else {
                                                goToMainMenu();
                                                initRegisterState();
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            if (!handleGeoIntent(getIntent())) {
                                SharedPreferences pre =
                                        getSharedPreferences(
                                                "com.ixretix.M11General_preferences",
                                                MODE_PRIVATE);
                                boolean bIntroduction =
                                        pre.getBoolean(
                                                "bIntroduction_s1dot001dot009",
                                                false);
                                if (bIntroduction == false) {
                                    getSharedPreferences(
                                            "com.ixretix.M11General_preferences",
                                            MODE_PRIVATE)
                                            .edit()
                                            .putBoolean(
                                                    "bIntroduction_s1dot001dot009",
                                                    true)
                                            .commit();
                                    Intent myIntent = new Intent();
                                    myIntent
                                            .setClass(Papago.this,
                                                      FlipActivity.class);
                                    startActivity(myIntent);
                                } else {
                                    goToMainMenu();
                                    initRegisterState();
                                }
                            }
                        }
                    }
                    if (!Papago.naviForeground)
                        uiHandler.sendEmptyMessage(1);

                }
            };

    ProgressDialog dialogWait = null;
    private boolean naviActivityStart = false;

    /**
     * Message 0 starts native navigation and opens the navigation scene. The naviActivityStart
     * latch makes this happen once per activity instance, since nothing in the class sets it back
     * to false.
     */
    public Handler startNavigationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0 && !naviActivityStart) {
                naviActivityStart = true;
                PapagoJNI.Jni_StartNavigation();
                Intent myIntent = new Intent();
                // getNaviSceneClass picks the scene; with isUltima and isCommonFunction both
                // returning false here, that is NaviScene_S1.
                myIntent.setClass(Papago.this, Papago.getNaviSceneClass());
                myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
            }
        }
    };

    /**
     * One checker reused by checkVersion; it writes mVersionData, mapUrl and checkVersionOk on the
     * outer activity.
     */
    VersionChecker checkVersion = new VersionChecker();

    /**
     * Posts the "still running" notification under BACKGROUND_PID_NOTIF. Tapping it brings this
     * activity back as a launcher entry, and the notice then clears itself.
     */
    private void ShowRunningNotification() {
        Resources r = getResources();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This first notification is replaced by the builder's result below before anything is
        // posted.
        Notification notification =
                new Notification(R.drawable.icon_logo_notification,
                                 "PAPAGO! still running ...",
                                 System.currentTimeMillis());
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClass(this, Papago.class);
        // NEW_TASK together with RESET_TASK_IF_NEEDED brings the existing task forward rather than
        // starting a second copy on top of it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_IMMUTABLE is required for PendingIntents on recent platform versions.
        PendingIntent intent = PendingIntent
                .getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle(r.getString(R.string.app_name) + " still running...")
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon_logo_notification);
        notification = mBuilder.getNotification();
        // Setting the flags field outright drops the builder's other flags and leaves only
        // auto-cancel.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(BACKGROUND_PID_NOTIF, notification);
    }

    /**
     * Runs once per trip to the background, guarded by inBackground. Unless the
     * background-navigation setting is on, GPS updates and the native process are stopped;
     * onResume starts them again.
     */
    private void enterBackground() {
        if (!inBackground) {
            ShowRunningNotification();
            Papago.inBackground = true;

            if (!this.settingsPrefs.getBoolean("setting_background_navi", false) &&
                PapagoJNI.init) {
                PapagoJNI.removeAndroidLocationUpdates(PapagoJNI.gpsListener);
                PapagoJNI.StopPAPAGOJNIProc();
            }
        }
    }

    /**
     * Asks for a collection when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * Prepares the window and shared state. initEnvironment loads the native library and finds the
     * data folders, but the engine itself starts later, from the INIT_CNF message that onResume
     * posts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Papago", "onCreate: ");
        // Assigned first, because prefs and the static helpers use this context.
        Papago.currentActivity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(Papago.currentActivity);
        getIntent();
        // Window features must be requested before any content view is set; setupLayout sets it
        // later, in initPapago.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.initEnvironment();
        // Clears notifications left from an earlier run, such as the background notice.
        if (notificationManager != null)
            notificationManager.cancelAll();
        Papago.engineeringMode = new EngineeringModeDialog(this);
        // Home, long-home and power presses all send the app to the background the same way as the
        // back key.
        this.mHomeKey.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                tw.com.velrenia.log.HelperUtil.logInfo(TAG, "onHomePressed");
                enterBackground();
            }

            @Override
            public void onHomeLongPressed() {
                tw.com.velrenia.log.HelperUtil.logInfo(TAG, "onHomeLongPressed");
                enterBackground();
            }

            @Override
            public void onPowerPressed() {
                tw.com.velrenia.log.HelperUtil.logInfo(TAG, "onPowerPressed");
                enterBackground();
            }
        });
        mHomeKey.startWatch();

        // Photo and temp folders are made under the storage root StorageHelper returns; when it
        // returns null the paths stay null and nothing is created.
        Papago.photoDirectory = StorageHelper.getStoragePath(1L, this);
        if (photoDirectory != null) {
            Papago.photoDirectory =
                    Papago.photoDirectory + PathConstants.SEPARATOR + "GoLifePhoto" +
                    PathConstants.SEPARATOR;
            File file = new File(photoDirectory);
            if (!file.exists()) file.mkdirs();
        }

        Papago.mobile_temp_path = StorageHelper.getStoragePath(1L, this);
        if (mobile_temp_path != null) {
            Papago.mobile_temp_path =
                    Papago.mobile_temp_path + PathConstants.SEPARATOR + "tmp" +
                    PathConstants.SEPARATOR;
            File file = new File(mobile_temp_path);
            if (!file.exists()) file.mkdirs();
        }
        // Holds the same default preferences as the static prefs field; enterBackground reads the
        // background-navigation setting from it.
        this.settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Compares the cached sale-item list with the server's on a worker thread and stores whether
     * they differ in bUpdateSale.
     */
    void checkSalesUpdate() {
        final DatabaseHelper dbh = new DatabaseHelper(this);
        final OnLineShopFunc shop = new OnLineShopFunc(this);
        new Thread() {
            public void run() {
                try {
                    // Nothing is checked while offline.
                    if (PapagoJNI.checkConnection(Papago.this)) {
                        SaleItemListData dbData = null;
                        // The cached list is looked up under a fixed URL key; without a cached
                        // entry there is nothing to compare and no flag is written.
                        if (dbh != null)
                            dbData = dbh
                                    .getObj("https://wsfms.goyourlife.com/makemoney4fun");
                        if (dbData != null) {
                            SaleItemListData rtData = shop.fetchIAPDataInfo();
                            if (rtData != null) {
                                // Both lists are serialised and the bytes compared as strings,
                                // ignoring case; equal output clears bUpdateSale and different
                                // output sets it.
                                String sRtData = new String(ipoiDatabaseHelper
                                                                    .serializeObject(rtData));
                                String sDbData = new String(ipoiDatabaseHelper
                                                                    .serializeObject(dbData));

                                if (sRtData
                                        .equalsIgnoreCase(sDbData)) {
                                    getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE)
                                            .edit()
                                            .putBoolean("bUpdateSale",
                                                        false)
                                            .commit();
                                } else {
                                    getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE)
                                            .edit()
                                            .putBoolean("bUpdateSale",
                                                        true)
                                            .commit();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures go to a toast posted to the UI thread, since a toast cannot be
                    // shown from this worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(Papago.this, e.toString(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * Loads the native library, finds the navigation folder, measures the display and records the
     * map storage path. It runs from onCreate and again from onActivityResult once the companion
     * service is present.
     */
    private void initEnvironment() {
        Log.i("Papago", "startPapagoActivity: ");
        Papago.mContext = this.getApplicationContext();
        // A SecurityException from the loader ends the app through exitApp.
        try {
            LibraryLoader.load(this, "papago");
        } catch (SecurityException e) {
            exitApp();
        }
        gb_systemRun = true;
        // Without an "Organic" data folder the engine is not started, and initHandler moves to the
        // no-map path.
        if (!findNaviFolder())
            gb_systemRun = false;

        this.computeDisplaySize();

        // The SDK value is the string form of the API level, so it parses directly, for example
        // "19" to 19.
        Papago.mAndroidApiLevel = Integer.parseInt(Build.VERSION.SDK);
        checkMapFolder();
    }

    /**
     * Reads the system display metrics and scales the longer side down to at most 1280 pixels,
     * keeping the aspect ratio. The result is stored in screenWidth and screenHeight and also
     * returned.
     */
    public Point computeDisplaySize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Papago.dm = Resources.getSystem().getDisplayMetrics();
        screenHeight = Papago.dm.heightPixels;
        screenWidth = Papago.dm.widthPixels;
        int DISPLAY_MAX = 1280;
        // Portrait 1440x2560: height 2560 is over the cap, so width becomes 1280*1440/2560 = 720
        // and height 1280. Landscape 1920x1080 gives height 1280*1080/1920 = 720 and width 1280.
        if (screenHeight > screenWidth) {
            if (screenHeight > DISPLAY_MAX) {
                screenWidth = DISPLAY_MAX * screenWidth / screenHeight;
                screenHeight = DISPLAY_MAX;
            }
        } else {
            if (screenWidth > DISPLAY_MAX) {
                screenHeight = DISPLAY_MAX * screenHeight / screenWidth;
                screenWidth = DISPLAY_MAX;
            }
        }
        // The Point carries the height in x and the width in y; GetDisplayPixels receives it in
        // that order.
        Point drawSize = new Point(screenHeight, screenWidth);
        return drawSize;
    }

    /**
     * True when a fixed companion services package is installed at version 26 or later. The
     * version string's first element must be numeric, or Integer.valueOf throws.
     */
    private boolean hasServicesInstalled() {
        boolean designatedVersion = false;
        List<ApplicationInfo> apps =
                this.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            tw.com.velrenia.log.HelperUtil.logInfo(this.TAG, "<<<" + app.packageName + ">>>");
            if (app.packageName.equals("com.goyourlife.services")
                && Integer.valueOf(tw.com.velrenia.log.HelperUtil
                                           .getAppVersionInfo("com.goyourlife.services", this)[0]) >= 26) {
                designatedVersion = true;
            }
        }
        return designatedVersion;
    }

    /**
     * Opens the store page for the companion services package, then ends the app through
     * finishHandler.
     */
    private void openServiceInstallPage() {
        try {
            // One fixed package name for this app uses a different store URI scheme; other builds
            // use the market scheme.
            if (this.getApplicationContext().getPackageName().equalsIgnoreCase("com.ixretix.M9Samsung"))
                this.startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("samsungapps://ProductDetail/com.goyourlife.services"))
                                           .setFlags(
                                                   Intent.FLAG_ACTIVITY_NEW_TASK));
            else
                this.startActivity(new Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("market://details?id=com.goyourlife.services"))
                                           .setFlags(
                                                   Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            // With no app able to handle the store URI, a web store page is opened instead.
            this.startActivity(
                    new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("http://play.google.com/store/apps/details?id=com.goyourlife.services"))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finishHandler.sendEmptyMessage(0);
    }

    /**
     * After any returned activity, the app finishes unless the companion services package is
     * installed at the required version, in which case the environment is set up again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tw.com.velrenia.log.HelperUtil
                .logInfo(this.TAG, "requestCode = " + Integer.toString(requestCode));
        tw.com.velrenia.log.HelperUtil
                .logInfo(this.TAG, "resultCode = " + Integer.toString(resultCode));

        switch (requestCode) {
            case ACTIVITY_GET_GEO_URI:
                assert Papago.db != null;
                Papago.db.close();
                // Marks the update response as no longer available once the geo activity has
                // returned.
                getSharedPreferences("com.ixretix.M11General_preferences", MODE_PRIVATE)
                        .edit()
                        .putBoolean(getResources().getString(
                                            R.string.prefIMapUpdateCheckUpdateRspAvailable),
                                    false)
                        .commit();
                break;
            case ACTIVITY_GOTO_MAINMENU:
                goToMainMenu();
                break;
        }
        if (!this.hasServicesInstalled()) {
            this.finish();
        } else
            this.initEnvironment();
    }

    /**
     * Records the map storage root and the app version code, and shows DIALOG_NO_MAP when no
     * navigation folder exists and no usable storage root was found.
     */
    void checkMapFolder() {
        Log.i("Papago", "iMapDownloadPerSetting: ");
        Papago.storagePath = this.getMapStoragePath();
        String mapPath;
        try {
            // A missing package record leaves mVersionCode at its previous value.
            mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
        }

        if (gb_systemRun)
            mapPath = Papago.naviFolderPath;
        else
            mapPath = Papago.storagePath + File.separator +
                      AuthState.productFolder;

        Log.i("Papago", "iMapDownloadPerSetting: gb_systemRun  " + gb_systemRun);
        // A storage path shorter than 3 characters is treated the same as no path at all.
        if (gb_systemRun == false) {
            if (Papago.storagePath == null || Papago.storagePath.length() < 3)
                showDialog(DIALOG_NO_MAP);
        }

    }

    /**
     * Deletes the cache directory and everything in it, itself included, through
     * deleteRecursively. Errors are ignored because this runs just before the app exits.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursively(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first, so each folder is empty before its own delete. The walk stops at the
     * first failure and returns false, which can leave part of the tree in place.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Asks StorageHelper for a storage root, passing 1073741824 (2^30).
     */
    public String getMapStoragePath() {
        return StorageHelper.getStoragePath(1073741824L, this);
    }

    /**
     * Stops playback and rewinds before releasing, then nulls the field so a later call does
     * nothing.
     */
    private void releasePrilarenEngine() {
        if (PrilarenEngine != null) {
            PrilarenEngine.stop();
            PrilarenEngine.seek(0L);
            PrilarenEngine.release();
            PrilarenEngine = null;
        }
    }

    /**
     * Copies the Data_CReaderHL asset tree into the app's files directory. It returns true because
     * copyAssetsTo only prints errors and passes none back.
     */
    private boolean copyPrilarenData() {
        prilarenDataPath = getFilesDir().getPath();
        String targetPath = prilarenDataPath + "/prilaren/Data_CReaderHL/";
        copyAssetsTo(Papago.mContext, "Data_CReaderHL", targetPath);
        return true;
    }

    /**
     * Builds the layout, starts the native engine and handles a destination passed in the launch
     * intent. On failure it shows the matching error dialogs.
     */
    void initPapago() {
        Log.i("Papago", "Papago_init: ");

        // Set first so onResume stops scheduling INIT_CNF while the rest of this method runs.
        this.initFinished = true;

        // The layout must exist before the native side starts, because init and setBitMaplayout
        // use the shared BitmapView that setupLayout attaches.
        this.setupLayout();

        // Gets the app's private files directory as the parent of a file path.
        Papago.appDir = this.getFileStreamPath("parent").getParentFile();
        if (!Papago.appDir.exists())
            Papago.appDir.mkdirs();

        this.mSensorManager =
                (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        if (this.copyPrilarenData() == false)
            return;
        PapagoJNI.Jni_FooInit("YOUR_INIT_KEY", "init");

        if (PapagoJNI.init(this)) {
            // The native side gets the capped display size, the view position and size, and a
            // layout pass before the bitmap view resumes.
            PapagoJNI.GetDisplayPixels(this.computeDisplaySize());
            PapagoJNI.Jni_SetJCVPoint(PapagoJNI.nJCVx, PapagoJNI.nJCVy);
            PapagoJNI.Jni_SetJCVSize(PapagoJNI.nJCVw, PapagoJNI.nJCVh);
            PapagoJNI.setBitMaplayout();
            PapagoJNI.ShareBitmapView.resume();
            PapagoJNI.b_is_stopping = false;
            // read GEO address
            Bundle bundle = this.getIntent().getExtras();
            // A launcher can pass a destination as name, lat and lon extras. Each extra is removed
            // after reading so that a later re-init does not start the same route again.
            if (bundle != null) {
                String name = null;
                long dReadLat = 0;
                long dReadLonh = 0;
                if (bundle.containsKey("name")) {
                    name = this.getIntent().getStringExtra("name");
                    this.getIntent().removeExtra("name");
                }
                if (bundle.containsKey("lat")) {
                    dReadLat = this.getIntent().getLongExtra("lat", 0);
                    this.getIntent().removeExtra("lat");
                }
                if (bundle.containsKey("lon")) {
                    dReadLonh = this.getIntent().getLongExtra("lon", 0);
                    this.getIntent().removeExtra("lon");
                }
                // All three must be present and non-zero. The longs are cut to int and passed
                // longitude first, then latitude, with command 0.
                if (name != null && dReadLat != 0 && dReadLonh != 0)
                    PapagoJNI.commandxPaPaGO(0,
                                             name,
                                             (int) dReadLonh,
                                             (int) dReadLat);
            }//end GEO address

            SharedPreferences mSP = getSharedPreferences("version", MODE_PRIVATE);
            boolean isChecked = mSP.getBoolean("isCheckBoxChecked", false);
            if (isChecked == true) {

                SharedPreferences.Editor editor = mSP.edit();
                editor.putBoolean("ischecked", false);
                editor.apply();

            }

            try {
                // On API 26 and later a notification channel and notice are posted; on earlier
                // versions DummyService is started instead.
                if (Build.VERSION.SDK_INT >= 26) {
                    //對於 Android8.0版本的做法
                    tw.com.velrenia.log.HelperUtil.logInfo(TAG, "startNotification");
                    createNotificationChannel();
                } else {
                    startService(new Intent(this, DummyService.class));
                }
            } catch (Exception e) {
                Log.e(TAG, "startService fail: " + e);
                e.printStackTrace();
            }

        } else {
            // Without an IMEI the device-check dialog is shown; otherwise the native failure code
            // chooses it: 1 device not supported, 2 function closed, and other codes no specific
            // dialog.
            if (PapagoJNI.strIMEI == null || PapagoJNI.strIMEI.equals("N/A")) {
                dialog_type = Papago.DIALOG_CHECK_AVC_FAIL;
                Papago.fogDialogMSG = "dummy";
                max_input_txt = 32;
                showDialog(dialog_type);
            } else {
                switch (PapagoJNI.getJniInitFailCode()) {
                    case 1:
                        dialog_type = Papago.DIALOG_DEVICE_NOT_SUPPORT;
                        Papago.fogDialogMSG = "dummy";
                        max_input_txt = 32;
                        showDialog(dialog_type);
                        break;
                    case 2:
                        dialog_type = Papago.DIALOG_FUNCTION_CLOSED;
                        Papago.fogDialogMSG = "dummy";
                        max_input_txt = 32;
                        showDialog(dialog_type);
                        break;
                    default:
                        break;
                }
            }
            // DIALOG_GENERAL_FAIL is shown after whatever specific dialog was chosen, so two
            // dialogs can be open at once; each of their OK buttons exits the app.
            showDialog(DIALOG_GENERAL_FAIL);
        }
    }

    /**
     * Creates the high-importance "starting" channel and posts a notice under id 1, apart from
     * BACKGROUND_PID_NOTIF; onResume's cancelAll removes both.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            CharSequence channelName = "PAPAGO S1";
            String channelDescription = "正在執行中";
            NotificationChannel channel = new NotificationChannel(
                    "starting",
                    "PAPAGO S1",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "starting")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(channelName)
                    .setContentText(channelDescription)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            notificationManager.notify(1, builder.build());
        }
    }

    /**
     * Sets the main layout, attaches the shared native BitmapView when the system is running, and
     * wires the inline input box.
     */
    public void setupLayout() {
        Log.i("Papago", "mylayout: ");
        this.setContentView(R.layout.main);
        this.FL_PaPaGO = (FrameLayout) this.findViewById(R.id.papago_pane);
        if (Papago.gb_systemRun) {
            // The BitmapView is shared through PapagoJNI and outlives this layout. It is created
            // once, and on later calls it is detached from its old parent first, because addView
            // throws for a view that already has one.
            if (PapagoJNI.ShareBitmapView == null)
                PapagoJNI.ShareBitmapView = new BitmapView(this);

            if (PapagoJNI.ShareBitmapView.getParent() != null)
                ((ViewGroup) PapagoJNI.ShareBitmapView.getParent())
                        .removeView(PapagoJNI.ShareBitmapView);

            // It is added at 1x1; the native side sets its real origin and size later through
            // setBitmapViewOrigin and setBitmapViewSize.
            this.FL_PaPaGO.addView(PapagoJNI.ShareBitmapView,
                                   new ViewGroup.LayoutParams(1, 1));
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // A portrait window gets the portrait startup background and a landscape one gets the
            // landscape image.
            if (metrics.widthPixels < metrics.heightPixels)
                this.FL_PaPaGO.setBackgroundDrawable(new BitmapDrawable(
                        Utility.readBmp(this,
                                        R.drawable.bg_startup_pro,
                                        Bitmap.Config.ARGB_8888,
                                        1)));
            else
                this.FL_PaPaGO.setBackgroundDrawable(new BitmapDrawable(
                        Utility.readBmp(this,
                                        R.drawable.bg_startup_land,
                                        Bitmap.Config.ARGB_8888,
                                        1)));
        }
        // InputDailog
        Papago.etxtInputEdit = (EditText) this.findViewById(R.id.input_edit);
        // Applies the current dialog_type at once, so the inline box is hidden unless mode 8 is
        // active.
        updateInputVisibility();
        etxtInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reaches the native side only while inline mode 8 is active and the box
                // is visible, so text set by code while the box is hidden is not sent.
                if ((Papago.dialog_type == 8)
                    && (etxtInputEdit.getVisibility() == View.VISIBLE)) {
                    PapagoJNI.cbEditInput(etxtInputEdit.getText()
                                                  .toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /**
     * Brings the app back from background and repeats the INIT_CNF request until the engine
     * starts. Once it has, GPS, the native process, the battery receiver and the layout are
     * started again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Papago", "onResume: ");
        if (inBackground) {
            inBackground = false;
            // Returning from background makes the foreground-routing task run again.
            this.uiHandler.sendEmptyMessage(0);
        }
        if (this.initFinished == false) {
            this.initHandler.sendEmptyMessageDelayed(
                    ImapProtocol.MessageType.INIT_CNF.ordinal(),
                    500L);
        }
        if (PapagoJNI.init && gb_systemRun) {
            int previousH;
            // These restarts undo what enterBackground stopped.
            PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
            tw.com.velrenia.log.HelperUtil.logInfo(this.TAG, "requestLocationUpdates");
            if (bVersionHome) {
                bVersionHome = false;
                this.unregisterReceiver(this.wifiNetworkReceiver);
                this.unregisterReceiver(this.mobileNetworkReceiver);
            }
            PapagoJNI.ReStartJNIProc();
            PapagoJNI.ShareBitmapView.resume();
            PapagoJNI.b_is_stopping = false;

            // regist battery watch
            IntentFilter iFilter = new IntentFilter();
            // Screen-off is in the filter too, but the receiver ignores it and acts only on
            // battery changes.
            iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            iFilter.addAction(Intent.ACTION_SCREEN_OFF);
            this.registerReceiver(this.batteryReceiver, iFilter);
            // regist battery end
            previousH = PapagoJNI.height;
            // The native layout is redone only when the height changed, for example after a
            // rotation while the app was away.
            PapagoJNI.GetDisplayPixels(this.computeDisplaySize());
            PapagoJNI.setBitMaplayout();
            if (previousH != PapagoJNI.height)
                PapagoJNI.jniUpdateLayout();
            // Progress and wait dialogs are closed once the engine is running again.
            if (downloadDialog != null)
                downloadDialog.dismiss();
            if (waitDialog != null)
                waitDialog.dismiss();

        } else {
            // While the engine is not running but a download was reporting, the progress text
            // dialog is shown again.
            if ((mIndState == IndicationState.PROCEEDING_IND_RECEIVED) ||
                (mIndState == IndicationState.PROGRESS_IND_RECEIVED)) {
                showDialog(Papago.DIALOG_V30_MANDATORY_PROGRESS_TXT);
            }
        }

        if (Papago.notificationManager != null)
            Papago.notificationManager.cancelAll();
    }

    /**
     * Asks for a collection each time the activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only logs; nothing is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        tw.com.velrenia.log.HelperUtil.logInfo(this.TAG, "onSaveInstanceState");
    }

    /**
     * Always unregisters the battery receiver. When the activity is finishing, it also frees
     * native and shared resources and kills the process.
     */
    @Override
    public void onDestroy() {
        Log.i("Papago", "onDestroy: ");
        // The receiver is registered only on a resume with the engine running, so unregistering
        // may throw IllegalArgumentException, which is ignored here.
        try {
            this.unregisterReceiver(this.batteryReceiver);
        } catch (IllegalArgumentException e) {
        }
        // The teardown below runs only for a real finish, not for a configuration-change destroy.
        if (this.isFinishing() == true) {
            tw.com.velrenia.log.HelperUtil.logInfo(this.TAG, "isFinishing clear");
            if (PapagoJNI.locationManager != null)
                PapagoJNI.removeAndroidLocationUpdates(PapagoJNI.gpsListener);

            // Resources are freed in order: GPS, speech engine, network receivers, shared bitmaps,
            // worker thread and the native engine. killProcess comes last because nothing after it
            // executes.
            this.releasePrilarenEngine();

            if (bVersionHome) {
                bVersionHome = false;
                this.unregisterReceiver(this.wifiNetworkReceiver);
                this.unregisterReceiver(this.mobileNetworkReceiver);
            }
            if (PapagoJNI.ShareBitmapView != null) {
                PapagoJNI.ShareBitmapView = null;
            }
            if (PapagoJNI.bmp_buffer != null)
                PapagoJNI.bmp_buffer = null;

            if (this.mHandlerThread != null)
                this.mHandlerThread.quit();

            this.mHandlerThread = null;

            if (Papago.db != null)
                Papago.db.close();

            if (PapagoJNI.init)
                PapagoJNI.jniExit();

            this.mHomeKey.stopWatch();
            this.mHomeKey = null;

            android.os.Process.killProcess(android.os.Process.myPid());

            tw.com.velrenia.log.HelperUtil.logInfo(this.TAG, "isFinishing finish");
        }

        // A registration dialog still showing is removed so the window is not leaked.
        if (registDialog != null && registDialogShown == true) {
            tw.com.velrenia.log.HelperUtil.logInfo(this.TAG, "DR 1");
            this.removeDialog(Papago.DIALOG_REGISTER);
            registDialog.dismiss();
            registDialog = null;
            registDialogShown = false;
        }


        if (Build.VERSION.SDK_INT >= 26) {
            Log.e(TAG, "stopService");
            this.stopService(new Intent(this, DummyService.class));
        }
        super.onDestroy();
    }

    /**
     * Finishes every tracked activity, clears the list and ends the JVM with status 0.
     */
    static public void exitApp() {
        for (Activity activity : Papago.activities) {
            activity.finish();
        }
        Papago.activities.clear();
        System.exit(0);
    }

    /**
     * Trackball events are not handled here and go back to the framework.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    /**
     * The volume keys change the music stream with the system slider and a click; back sends the
     * app to the background instead of finishing it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                                  AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                                  AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        }
        //physical back
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the activity is not finished by back.
            enterBackground();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles rotation in place: while the engine is running and not stopping, the display size
     * and native layout are redone and the layout rebuilt. The routing task runs in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ((PapagoJNI.init == true) && (PapagoJNI.b_is_stopping == false)) {
            PapagoJNI.GetDisplayPixels(this.computeDisplaySize());
            PapagoJNI.setBitMaplayout();
            PapagoJNI.ShareBitmapView.resume();
            PapagoJNI.jniUpdateLayout();
            // setupLayout moves the shared BitmapView from the old frame into the new layout.
            this.setupLayout();
        }
        uiHandler.sendEmptyMessage(1);
        System.gc();
    }

    public static boolean isValidEmail(String email) {
        boolean check = true;

        String regex =
                "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        check = m.find();

        return check;

    }

    /**
     * Builds a one-button dialog; a null title falls back to the app name.
     */
    public static AlertDialog buildAlertDialog(Context context,
                                               String title,
                                               String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_logo);
        if (title != null)
            builder.setTitle(title);
        else
            builder.setTitle(R.string.app_name);

        builder.setMessage(msg);
        builder.setPositiveButton(R.string.alert_dialog_ok,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }
                                  });
        return builder.create();
    }

    /**
     * Runs before each show, including reuse of a cached dialog, so the text-entry dialog gets the
     * current title, limit and text every time.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        if (Papago.max_input_txt == 0)
            Papago.max_input_txt = 15;

        switch (dialogId) {
            case DIALOG_TEXT_ENTRY_PWD:
            case DIALOG_TEXT_ENTRY:
                dialog.setTitle(Papago.fogDialogTitle);
                // The filter is set each time because max_input_txt can differ between requests,
                // for example 15 for a name and 32 after a failure path set it.
                Papago.username.setFilters(new InputFilter[]
                                                   {
                                                   new InputFilter.LengthFilter(
                                                           Papago.max_input_txt) });

                Papago.username.setSingleLine();
                Papago.username.setText(Papago.fogDialogMSG);
                // Puts the cursor at the end of the preset text.
                Papago.username.setSelection(Papago.username.length());
                break;
        }
    }

    /**
     * Builds the dialog for an id on first use. The framework keeps it until removeDialog, so text
     * read here, such as fogDialogMSG, is fixed into that instance.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Log.i("Papago", "onCreateDialogid: " + which);
        Dialog dialog;
        ProgressDialog dialog2;
        LayoutInflater factory;
        View textEntryView;
        DialogInterface.OnCancelListener listener;
        AlertDialog.Builder builder1;
        switch (which) {
            // Horizontal progress dialog for downloading and unpacking. It is kept in
            // downloadDialog so the download callbacks can set its progress and message.
            case DIALOG_PROGRESS:
                listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showDialog(Papago.DIALOG_CANCEL_V30_PROGRESS);
                    }
                };
                String downloadMSG =
                        getResources().getString(R.string.alert_dialog_download_organic);
                dialog2 = downloadDialog = new ProgressDialog(this);
                downloadDialog.setIcon(R.drawable.icon_logo);
                downloadDialog.setTitle(R.string.app_name);
                downloadDialog.setMessage(downloadMSG);
                // The maximum stays 0 until onDownloadProgress sets it to the package size.
                downloadDialog.setMax(0);
                downloadDialog.setProgress(0);
                // The back key cannot cancel it, so the listener runs only on an explicit
                // cancel().
                downloadDialog.setCancelable(false);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Shown at creation as well as by showDialog, so the download code can update it
                // straight away.
                downloadDialog.show();
                downloadDialog.setOnCancelListener(listener);
                return dialog2;
            case DIALOG_DEVICE_NOT_SUPPORT:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        getResources().getString(R.string.alert_dialog_nonsupportdev1))
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_TMC_DOWNLOAD_FAILED:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(Papago.fogDialogMSG)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           // Confirming passes the stored error code to the
                                                           // native download handler.
                                                           PapagoJNI.cbDownloadTMCFileHandler(downloadErrorCode);
                                                       }
                                                   }).create();
                return dialog;
            // One layout serves plain text and password entry; username is re-bound to the new
            // edit box on each creation.
            case DIALOG_TEXT_ENTRY:
            case DIALOG_TEXT_ENTRY_PWD:
                factory =
                        LayoutInflater.from(this);
                textEntryView =
                        factory.inflate(R.layout.alert_dialog_ime_text, null);
                Papago.username = (EditText) textEntryView.findViewById(R.id.username_edit);
                dialog =
                        new AlertDialog.Builder(this).setIcon(R.drawable.icon_edit_icon)
                                .setTitle(R.string.alert_dialog_ime_text)
                                .setView(textEntryView)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(
                                                               DialogInterface dialog,
                                                               int whichButton) {
                                                           // OK sends the typed text to the native side. Cancel
                                                           // sends the "**1**" marker instead, and both clear
                                                           // the pending state.
                                                           PapagoJNI.cbEditInput(Papago.username.getText()
                                                                                         .toString());
                                                           dialog.dismiss();
                                                           Papago.pendingInputState =
                                                                   Papago.PENDING_STATE_NO;
                                                       }
                                                   })
                                .setNegativeButton(R.string.alert_dialog_cancel,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(
                                                               DialogInterface dialog,
                                                               int whichButton) {
                                                           Papago.pendingInputState =
                                                                   Papago.PENDING_STATE_NO;
                                                           // send dialog cancel event
                                                           PapagoJNI.cbEditInput("**1**");
                                                           dialog.dismiss();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_NO_SDCARD:
                // One device model gets its own no-storage message; any other model gets the
                // standard one. Both buttons exit the app.
                if (Build.MODEL.compareTo("GT-P6800") == 0) {
                    return new AlertDialog.Builder(this)
                            .setIcon(R.drawable.icon_logo)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.alert_dialog_nosdcard_GT_P6800)
                            .setPositiveButton(R.string.alert_dialog_ok,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                       dialog.dismiss();
                                                       exitApp();
                                                   }
                                               })
                            .create();
                }
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.alert_dialog_nosdcard)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                   dialog.dismiss();
                                                   exitApp();
                                               }
                                           })
                        .create();
            // Content and button labels come from the native side's dialog fields; two fixed
            // content codes are swapped for local string resources.
            case DIALOG_SYSTEM: {
                AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
                builder0.setIcon(R.drawable.icon_logo);
                builder0.setTitle(R.string.app_name);
                if (PapagoJNI.mSysDialog_Content.equals("NATIVE001")) {
                    builder0.setMessage(R.string.alert_dialog_nativemsg001);
                } else if (PapagoJNI.mSysDialog_Content.equals("NATIVE002")) {
                    builder0.setMessage(R.string.alert_dialog_nativemsg002);
                } else {
                    builder0.setMessage(PapagoJNI.mSysDialog_Content);
                }
                builder0.setPositiveButton(PapagoJNI.mSysDialog_PosBtnText,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                   PapagoJNI.cbSysDialogOK();
                                                   Papago.pendingInputState = Papago.PENDING_STATE_NO;
                                                   dialog.dismiss();
                                                   // Removing the dialog after an answer makes the next
                                                   // system dialog be built from the new native text
                                                   // instead of reusing this instance.
                                                   removeDialog(DIALOG_SYSTEM);
                                               }
                                           });
                // The negative button appears only when the native side provides a label for it.
                if (PapagoJNI.mSysDialog_PNegBtnText != null) {
                    builder0.setNegativeButton(PapagoJNI.mSysDialog_PNegBtnText,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int whichButton) {
                                                       PapagoJNI.cbSysDialogCancel();
                                                       Papago.pendingInputState = Papago.PENDING_STATE_NO;
                                                       dialog.dismiss();
                                                       removeDialog(DIALOG_SYSTEM);
                                                   }
                                               });
                }
                return builder0.create();
            }
            // Asked when the download progress is cancelled. Yes goes to the home screen and posts
            // the "still running" notice; No shows the progress dialog again.
            case DIALOG_CANCEL_V30_PROGRESS:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.alert_dialog_comfirm_cancel_mapdownload)
                                .setCancelable(false)
                                .setPositiveButton(R.string.alert_dialog_iPoi_Yes,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           try {
                                                               Intent home = new Intent(Intent.ACTION_MAIN);
                                                               home
                                                                       .addCategory(Intent.CATEGORY_HOME);
                                                               startActivity(home);
                                                           } catch (Exception e) {
                                                               Toast.makeText(getBaseContext(),
                                                                              R.string.toastGoBackHomeDuringIMapDownload,
                                                                              Toast.LENGTH_SHORT)
                                                                       .show();
                                                           }

                                                           ShowRunningNotification();
                                                       }
                                                   })
                                .setNegativeButton(R.string.alert_dialog_iPoi_No,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           downloadDialog.show();
                                                           dialog.dismiss();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_FUNCTION_CLOSED:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        getResources().getString(R.string.alert_dialog_nonsupportproduct))
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_OVERDUE:
                // Cancelling, for example with back, exits the same way as the OK button.
                listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        exitApp();
                    }
                };
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.alert_dialog_OverDueTilte)
                                .setMessage(R.string.alert_dialog_OverDueContext)
                                .setOnCancelListener(listener)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_CHECK_AVC_FAIL:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        getResources().getString(R.string.alert_dialog_nonsupportdev3))
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_GENERAL_FAIL:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        getResources().getString(R.string.alert_dialog_generalfail))
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_STREETVIEW:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        R.string.alert_dialog_streetviewMessage)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           // OK calls showStreetView with ask false; by then
                                                           // gb_sview is already true, so the street-view
                                                           // intent is launched.
                                                           showStreetView(Papago.gdf_lngstv,
                                                                          Papago.gdf_latstv,
                                                                          false);
                                                           dialog.dismiss();
                                                       }

                                                   })
                                .setNegativeButton(R.string.alert_dialog_cancel,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                       }

                                                   })
                                .create();
                return dialog;

            case DIALOG_STARTRECORD:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        R.string.alert_dialog_startrecordMessage)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                       }

                                                   })
                                .create();
                return dialog;

            // Offers a fixed sample destination. Yes sends it to the native side; the other button
            // builds a location record that goes nowhere else.
            case DIALOG_IPOI_SEND_POI:
                final PoiLocation newDest = new PoiLocation();
                newDest.name = "Example Co.";
                newDest.position.x = 121574494;
                newDest.position.y = 25075904;

                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        getResources().getString(R.string.alert_dialog_iPoi_NewDest) + newDest.name)
                                .setPositiveButton(R.string.alert_dialog_iPoi_Yes,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int whichButton) {
                                                           dialog.dismiss();
                                                           PapagoJNI.iPoiP2pNewDest(newDest);
                                                       }
                                                   })
                                .setNegativeButton(R.string.alert_dialog_iPoi_GetCurrent,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int whichButton) {
                                                           dialog.dismiss();

                                                           PoiLocation ETAPoi = new PoiLocation();

                                                           ETAPoi.name = "長庚醫院";
                                                           ETAPoi.phoneNumber = "5550100";
                                                           ETAPoi.address = "Example Rd. 1";
                                                       }
                                                   }).create();
                return dialog;
            case DIALOG_V30_MANDATORY_PROGRESS:
                // The mandatory-download prompt forces portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.alert_dialog_downmapfile_usingnerwork)
                                .setCancelable(false)
                                .setPositiveButton("確認",
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           // Confirming checks in order: no network leads to
                                                           // the network-failure dialog, a failed version check
                                                           // to the version-failure dialog, wifi to the
                                                           // download itself, and mobile data to a dialog that
                                                           // asks first.
                                                           if (!isNetworkAvailable()) {
                                                               showDialog(
                                                                       DIALOG_NETWORK_FAIL);
                                                           } else if (!checkVersionOk) {
                                                               showDialog(
                                                                       DIALOG_MAPDOWNLOAD_VERSION_FAIL);
                                                           } else if (isOnWifi()) {
                                                               startMapDownload();
                                                           } else
                                                               showDialog(
                                                                       DIALOG_OPEN_WEBVIEW_NETWORK_FAIL);
                                                       }
                                                   })
                                .setNegativeButton(R.string.alert_dialog_iPoi_No,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           // Declining the mandatory download exits the app.
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }
                                                   }).create();
                return dialog;
            // Progress dialog whose message is the download prefix, postfix, a line break and
            // fogDialogMSG, which is read once here when the dialog is built.
            case DIALOG_V30_MANDATORY_PROGRESS_TXT:
                if (waitDialog != null)
                    waitDialog.dismiss();
                listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showDialog(Papago.DIALOG_CANCEL_V30_PROGRESS);
                    }
                };
                Resources res0 = getResources();
                String downloadMSG0 = res0.getString(R.string.iMapDownloadProgressMessagePrefix);
                downloadMSG0 += res0.getString(R.string.iMapDownloadProgressMessagePostfix);
                downloadMSG0 += Papago.lineSeparator;
                downloadMSG0 += Papago.fogDialogMSG;
                dialog2 = downloadDialog = new ProgressDialog(this);
                downloadDialog.setIcon(R.drawable.icon_logo);
                downloadDialog.setTitle(R.string.app_name);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setMessage(downloadMSG0);
                downloadDialog.show();
                downloadDialog.setOnCancelListener(listener);
                return dialog2;

            case DIALOG_ERROR_CODE:
                listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        exitApp();
                    }
                };
                // Kept in errorDialog so a later PROGRESS_IND can dismiss it.
                errorDialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setOnCancelListener(listener)
                                .setMessage(Papago.fogDialogMSG)
                                .setPositiveButton(R.string.Alter_Dialog_Btn_ContiuneTry,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int whichButton) {
                                                           // Retry counts toward the limit described at
                                                           // retryCount; the fifth press disables further
                                                           // automatic version checks.
                                                           if (retryCount < 5)
                                                               retryCount++;
                                                           else {
                                                               retryCount = 0;
                                                               retryAllowed = false;
                                                           }
                                                           dialog.dismiss();
                                                       }

                                                   })
                                .setNegativeButton(R.string.alert_quit,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           exitApp();
                                                       }

                                                   })
                                .create();
                return errorDialog;
            case DIALOG_MAP_ERROR:
                listener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog)
                            {
                                // Cancelling the map error clears the app cache before exiting.
                                clearCache(
                                        currentActivity);
                                dialog.dismiss();
                                exitApp();
                            }
                        };
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(
                                        R.drawable.icon_logo)
                                .setTitle(
                                        R.string.app_name)
                                .setMessage(
                                        Papago.fogDialogMSG)
                                .setOnCancelListener(
                                        listener)
                                .setPositiveButton(
                                        R.string.alert_dialog_ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton)
                                            {

                                                dialog.dismiss();
                                                Papago.this.exitApp();
                                            }
                                        })
                                .create();
                return dialog;
            case DIALOG_START_WEBPAGE:
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        R.string.Alter_DIALOG_Clipboard)
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           dialog.dismiss();
                                                           // OK reads the clipboard as a coordinate or place
                                                           // name; the other button clears the clipboard and
                                                           // opens the main menu.
                                                           handleClipboardGeo();
                                                       }

                                                   })
                                .setNegativeButton(R.string.alert_dialog_clean_Clipboard,
                                                   new DialogInterface.OnClickListener() {
                                                       @Override
                                                       public void onClick(DialogInterface dialog,
                                                                           int whichButton) {
                                                           ClipboardManager clipboard =
                                                                   (ClipboardManager) Papago.this.getSystemService(CLIPBOARD_SERVICE);
                                                           clipboard.setText("");
                                                           dialog.dismiss();
                                                           Intent myIntent = new Intent();
                                                           myIntent
                                                                   .setClass(Papago.this, MainMenu_S1.class);
                                                           startActivity(myIntent);
                                                       }

                                                   }).create();
                return dialog;
            case DIALOG_CONNECTION_CHECKING:
                DialogInterface.OnCancelListener listener51 =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showDialog(Papago.DIALOG_CANCEL_V30_PROGRESS);
                            }
                        };
                // Spinner kept in waitDialog; the INIT_CNF, PROGRESS_IND and onResume paths
                // dismiss it.
                waitDialog = new ProgressDialog(this);
                waitDialog.setIcon(R.drawable.icon_logo);
                waitDialog.setTitle(R.string.app_name);
                waitDialog.setMessage(getResources().getString(R.string.alert_dialog_waitforconnection));
                waitDialog.setCancelable(false);
                waitDialog
                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitDialog.show();
                return waitDialog;

            case DIALOG_OVERTIME:
                DialogInterface.OnCancelListener overTimeListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                exitApp();
                            }
                        };
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.alert_DIALOG_MSG_Retry)
                        .setOnCancelListener(overTimeListener)
                        .setPositiveButton(R.string.alert_dialog_iPoi_Yes,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(
                                                       DialogInterface dialog, int whichButton) {
                                                   // Yes goes back to the mandatory-download prompt to
                                                   // try again; No and cancel exit.
                                                   showDialog(Papago.DIALOG_V30_MANDATORY_PROGRESS);
                                               }
                                           })
                        .setNegativeButton(R.string.alert_dialog_iPoi_No,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(
                                                       DialogInterface dialog, int whichButton) {
                                                   dialog.dismiss();
                                                   exitApp();
                                               }
                                           }).create();
            // Shown when the navigation data is missing and no download can be offered. Its
            // message is the not-enough-space text, and both OK and cancel exit.
            case DIALOG_NO_MAP:
                DialogInterface.OnCancelListener noMapListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                exitApp();
                            }
                        };
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.Alter_DIALOG_SPACE_NOT_ENOUGH)
                        .setOnCancelListener(noMapListener)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton) {
                                                   exitApp();
                                                   dialog.dismiss();
                                               }
                                           }).create();

            // Registration dialog that shows the IMEI with email and serial fields; the trial days
            // are put into the title when it is built.
            case DIALOG_REGISTER:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                View voice_function =
                        inflater.inflate(R.layout.regist_dialog, null);
                final TextView tvimei =
                        (TextView) voice_function
                                .findViewById(R.id.tvimei);
                final TextView tvemail =
                        (TextView) voice_function
                                .findViewById(R.id.tvemail);
                final TextView tvprosn =
                        (TextView) voice_function
                                .findViewById(R.id.tvprosn);
                final TextView tvbuynow =
                        (TextView) voice_function
                                .findViewById(R.id.tvbuynow);

                final EditText etimei =
                        (EditText) voice_function
                                .findViewById(R.id.etimei);
                final EditText etemail =
                        (EditText) voice_function
                                .findViewById(R.id.etemail);
                final EditText etprosn =
                        (EditText) voice_function
                                .findViewById(R.id.etprosn);

                etimei.setText(PapagoJNI.getIMEI());
                etemail.requestFocus();
                // Email is filled from the first account lookup that returns a value, and focus
                // then moves to the serial field.
                if (getAccountEmail("com.goyourlife.wsfms") != null)
                {
                    etemail.setText(getAccountEmail("com.goyourlife.wsfms"));
                    etprosn.requestFocus();
                } else if (getAccountEmail("com.google") != null)
                {
                    etemail.setText(getAccountEmail("com.google"));
                    etprosn.requestFocus();
                }

                tvbuynow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Buy-now opens the purchase page with the typed email appended as a query
                        // parameter, then exits the app.
                        String url = Endpoints.getPurchaseUrl(Papago.currentActivity) + "&email=" + etemail.getText().toString();
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        exitApp();
                    }
                });
                tw.com.velrenia.log.HelperUtil.logInfo(this.TAG,
                                                             "DIALOG_REGISTER Create");
                // Marked shown at build time so the routing task and onDestroy know to tear it
                // down.
                registDialogShown = true;
                registDialog =
                        new AlertDialog.Builder(
                                this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(
                                        getResources().getString(
                                                R.string.ids_native_reg_code)
                                                + PapagoJNI
                                                .Jni_GetRegTdate())
                                .setView(voice_function)
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(
                                                R.string.ids_native_reg_btnRegist),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton)
                                            {
                                                // Any earlier wait dialog is closed before a new
                                                // spinner is shown for the license request.
                                                if (waitDialog != null)
                                                    waitDialog.dismiss();
                                                waitDialog = new ProgressDialog(
                                                        Papago.this);
                                                waitDialog
                                                        .setIcon(R.drawable.icon_logo);
                                                waitDialog
                                                        .setTitle(R.string.app_name);
                                                waitDialog
                                                        .setMessage(getResources()
                                                                .getString(
                                                                        R.string.ids_native_reg_strCheckProsn));
                                                waitDialog.setCancelable(false);
                                                waitDialog
                                                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                waitDialog.show();

                                                // The license request blocks on the network, so it
                                                // runs on its own thread; input errors come back as
                                                // toasts posted to the UI thread.
                                                Runnable runnable =
                                                        new Runnable()
                                                        {
                                                            public void run()
                                                            {
                                                                try
                                                                {
                                                                    String email =
                                                                            etemail.getText().toString();
                                                                    if (Papago.isValidEmail(email))
                                                                    {
                                                                        // The serial must be exactly 14 characters; any
                                                                        // other length shows the format error without a
                                                                        // request.
                                                                        if (etprosn.length() == 14)
                                                                        {
                                                                            CheckLicense schk =
                                                                                    new CheckLicense();
                                                                            String strInfo =
                                                                                    schk.RequestRegCode(
                                                                                            Papago.this,
                                                                                            etimei.getText()
                                                                                                    .toString(),
                                                                                            email,
                                                                                            etprosn.getText()
                                                                                                    .toString());
                                                                            // The code returned by the license server is handed
                                                                            // to the native side.
                                                                            PapagoJNI.Jni_SetRegisterCode(strInfo);
                                                                        } else
                                                                        {
                                                                            runOnUiThread(new Runnable()
                                                                            {
                                                                                public void run()
                                                                                {
                                                                                    Toast.makeText(
                                                                                            Papago.this,
                                                                                            Papago.this
                                                                                                    .getResources()
                                                                                                    .getString(
                                                                                                            R.string.ids_native_reg_strErrorRegCodeFormat),
                                                                                            Toast.LENGTH_LONG)
                                                                                            .show();
                                                                                }
                                                                            });
                                                                        }
                                                                    } else
                                                                    {
                                                                        runOnUiThread(new Runnable()
                                                                        {
                                                                            public void run()
                                                                            {
                                                                                Toast.makeText(
                                                                                        Papago.this,
                                                                                        Papago.this
                                                                                                .getResources()
                                                                                                .getString(
                                                                                                        R.string.ids_native_reg_strErrorEmailFormat),
                                                                                        Toast.LENGTH_LONG)
                                                                                        .show();
                                                                            }
                                                                        });
                                                                    }
                                                                } catch (Exception e)
                                                                {
                                                                    e.printStackTrace();
                                                                } finally
                                                                {
                                                                    if (waitDialog != null)
                                                                        waitDialog
                                                                                .dismiss();

                                                                    // The register flags are recalculated after every
                                                                    // attempt, whether it succeeded or failed.
                                                                    initRegisterState();
                                                                }
                                                            }
                                                        };
                                                Thread th = new Thread(
                                                        runnable);
                                                th.start();
                                                // The UI moves on at once, before the request thread
                                                // finishes: the dialog is removed, then the intro or
                                                // the main menu opens and navigation starts.
                                                dialog.dismiss();
                                                removeDialog(Papago.DIALOG_REGISTER);
                                                if (!getSharedPreferences("com.ixretix.M11General_preferences",
                                                                          MODE_PRIVATE)
                                                        .getBoolean("bIntroduction_s1dot001dot009",
                                                                    false))
                                                {
                                                    getSharedPreferences("com.ixretix.M11General_preferences",
                                                                         MODE_PRIVATE)
                                                            .edit()
                                                            .putBoolean("bIntroduction_s1dot001dot009",
                                                                        true)
                                                            .commit();
                                                    Intent myIntent = new Intent();
                                                    myIntent.setClass(Papago.this,
                                                                      FlipActivity.class);
                                                    startActivity(myIntent);
                                                } else
                                                {
                                                    // After the introduction has been seen, a geo intent
                                                    // is handled first and the main menu opens only when
                                                    // there is none.
                                                    if (!handleGeoIntent(getIntent()))
                                                        goToMainMenu();
                                                }
                                                PapagoJNI.Jni_StartNavigation();
                                                initRegisterState();
                                                registDialogShown = false;
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(
                                                R.string.ids_native_reg_btnTrail),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton)
                                            {
                                                dialog.dismiss();
                                                removeDialog(Papago.DIALOG_REGISTER);
                                                // Trial: the native side records a trial start, and
                                                // routing continues as after registering.
                                                PapagoJNI.RegisterTry();

                                                if (!getSharedPreferences("com.ixretix.M11General_preferences",
                                                                          MODE_PRIVATE)
                                                        .getBoolean("bIntroduction_s1dot001dot009",
                                                                    false))
                                                {
                                                    getSharedPreferences("com.ixretix.M11General_preferences",
                                                                         MODE_PRIVATE)
                                                            .edit()
                                                            .putBoolean("bIntroduction_s1dot001dot009",
                                                                        true)
                                                            .commit();
                                                    Intent myIntent = new Intent();
                                                    myIntent.setClass(Papago.this,
                                                                      FlipActivity.class);
                                                    startActivity(myIntent);
                                                } else
                                                {
                                                    if (!handleGeoIntent(getIntent()))
                                                        goToMainMenu();
                                                }
                                                PapagoJNI.Jni_StartNavigation();
                                                initRegisterState();
                                                registDialogShown = false;
                                            }
                                        }).create();
                return registDialog;
            case DIALOG_AVC_RESUME_NAVI:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(
                                R.string.alert_dialog_install_service_package)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton)
                                               {
                                                   // OK opens the store page for the companion service;
                                                   // Cancel finishes and exits.
                                                   openServiceInstallPage();
                                               }
                                           })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton)
                                               {
                                                   Papago.this.finish();
                                                   finishHandler.sendEmptyMessage(0);
                                               }

                                           }).create();
            case DIALOG_NO_MAP_BUT_CAN_DOWNLOAD:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(
                                R.string.alert_DIALOG_MSG_NONAVI_DOWNLOADMAP)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_DIALOG_MSG_DOWNLOAD_NOW,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton)
                                               {
                                                   // Download now goes through the mandatory-download
                                                   // prompt, which checks network, version result and
                                                   // wifi.
                                                   downloadRequested = true;
                                                   showDialog(Papago.DIALOG_V30_MANDATORY_PROGRESS);
                                                   dialog.dismiss();

                                               }
                                           })
                        .setNegativeButton(R.string.alert_DIALOG_MSG_DOWNLOAD_LATER,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton)
                                               {
                                                   dialog.dismiss();
                                                   exitApp();
                                               }

                                           }).create();
            case DIALOG_ALREADY_UP_TO_DATE:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.iMapUpdateToastAlreadyUpToDate)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton)
                                               {
                                                   dialog.dismiss();
                                               }
                                           }).create();
            case DIALOG_NETWORK_FAIL:
                listener =
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog)
                            {
                                // Cancelling only closes this dialog; OK exits the app.
                                dialog.dismiss();
                            }
                        };
                builder1 =
                        new AlertDialog.Builder(this);
                dialog =
                        builder1
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        R.string.InternetNeeded)
                                .setOnCancelListener(
                                        listener)
                                .setPositiveButton(
                                        R.string.alert_dialog_ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton)
                                            {
                                                dialog.dismiss();
                                                exitApp();
                                            }
                                        }).create();
                return dialog;
            case DIALOG_OPEN_WEBVIEW_NETWORK_FAIL:
                DialogInterface.OnCancelListener listener32 =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                dialog.dismiss();
                                exitApp();
                            }
                        };
                dialog =
                        new AlertDialog.Builder(this)
                                .setIcon(R.drawable.icon_logo)
                                .setTitle(R.string.app_name)
                                .setMessage(
                                        R.string.alert_DIALOG_MSG_NOWIFI_DOWNLOADMAP)
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.alert_DIALOG_MSG_DOWNLOAD_NOW,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which)
                                            {
                                                // On mobile data, Download now starts the download
                                                // anyway; Later exits.
                                                startMapDownload();
                                            }
                                        })
                                .setNegativeButton(
                                        R.string.alert_DIALOG_MSG_DOWNLOAD_LATER,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which)
                                            {
                                                dialog.dismiss();
                                                exitApp();
                                            }
                                        }).create();
                return dialog;
            case DIALOG_MAPDOWNLOAD_VERSION_FAIL:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon_logo)
                        .setTitle(R.string.app_name)
                        .setCancelable(false)
                        .setMessage(
                                R.string.iMapDownloadErrorInternetNeeded)
                        .setPositiveButton(R.string.alert_dialog_ok,
                                           new DialogInterface.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(DialogInterface dialog, int whichButton)
                                               {
                                                   dialog.dismiss();
                                                   // Version failure only finishes this activity and
                                                   // does not end the process.
                                                   finish();
                                               }
                                           }).create();
            // Android does not run assert statements by default, so an unknown id falls through to
            // return null.
            default:
                assert false;
        }
        return null;
    }

    /**
     * Reads the clipboard as coordinates or a short place name, hands the result to
     * MainMenu_S1.poiList, opens the function list and finishes this activity.
     */
    private void handleClipboardGeo() {
        ClipboardManager clipboard =
                (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        CharSequence cs = clipboard.getText();
        // Empty or very short clipboard text, 3 characters or fewer, goes straight to the main
        // menu.
        if (cs == null) {
            tw.com.velrenia.log.HelperUtil
                    .logDebug(this.TAG, "invalid clipboard data - null text");
            Intent myIntent = new Intent();
            myIntent.setClass(Papago.this, MainMenu_S1.class);
            startActivity(myIntent);
            return;
        }

        if (cs.length() <= 3) {
            tw.com.velrenia.log.HelperUtil
                    .logDebug(this.TAG,
                              "invalid clipboard data - length = " +
                              cs.length());
            Intent myIntent = new Intent();
            myIntent.setClass(Papago.this, MainMenu_S1.class);
            startActivity(myIntent);
            return;
        }

        Papago.geoResults = null;
        try {
            // A parse exception leaves geoResults null, and the text is then treated as a name.
            Papago.geoResults = CoordinateFormatter.parse(cs);
        } catch (Exception iae) {
            tw.com.velrenia.log.HelperUtil
                    .logWarning(this.TAG, "GeoUri : " + iae.getMessage());
        }
        // Text that is not a coordinate becomes a single named point only when it is under 10
        // characters: "Cafe" yields one entry, while a 12-character text leaves the list null.
        if (Papago.geoResults == null) {
            // not a coordinate: treat the text as a POI name
            if (cs != null && cs.length() < 10) {
                Papago.geoResults = new ArrayList<PoiLocation>();
                PoiLocation item = new PoiLocation();
                item.name = cs.toString();
                Papago.geoResults.add(item);
            }
        } else {
            // A parsed entry with an address under 10 characters uses the address as its name.
            for (PoiLocation item : Papago.geoResults) {
                if (item.address != null &&
                    item.address.length() < 10) {
                    item.name = item.address;
                }
            }
        }

        // The list, which may be null, goes to the main menu through a static field rather than
        // the intent.
        MainMenu_S1.poiList = Papago.geoResults;
        Intent myIntent = new Intent();
        myIntent.setAction(FuncList.ACTION_ORIG_FROM_MAIN_MENU_S1);
        myIntent.setClass(Papago.this, FuncList.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(myIntent);
        this.finish();
    }

    /**
     * Same parsing as handleClipboardGeo, with no minimum length and no screen change; the result
     * can be null.
     */
    public static ArrayList<PoiLocation> parseGeoUris(String value) {
        ArrayList<PoiLocation> geoResults = null;
        try {
            geoResults = CoordinateFormatter.parse(value);
        } catch (Exception iae) {
            tw.com.velrenia.log.HelperUtil
                    .logDebug("Papago", "GeoUri : " + iae.getMessage());
        }
        if (geoResults == null) {
            // not a coordinate: treat the text as a POI name
            if (value != null && value.length() < 10) {
                geoResults = new ArrayList<PoiLocation>();
                PoiLocation item = new PoiLocation();
                item.name = value.toString();
                geoResults.add(item);
            }
        } else {
            for (PoiLocation item : geoResults) {
                if (item.address != null &&
                    item.address.length() < 10) {
                    item.name = item.address;
                }
            }
        }
        return geoResults;
    }

    /**
     * Lowers CountDownA by ticks and returns 1000, or CountLimitA when the countdown lands exactly
     * on zero. From 2000, ticks of 1000 give 1000 and then 4047; a countdown that skips past zero
     * keeps returning 1000.
     */
    public static int tickCounterA(int ticks) {
        Papago.CountDownA -= ticks;
        int tickInterval = 1000;
        if (Papago.CountDownA == 0)
            tickInterval = Papago.CountLimitA;

        return tickInterval;
    }

    /**
     * Works the same way on CountDownB, returning CountLimitB when it reaches exactly zero.
     */
    public static int tickCountdownB(int ticks) {
        Papago.CountDownB -= ticks;
        int tickInterval = 1000;
        if (Papago.CountDownB == 0)
            tickInterval = Papago.CountLimitB;

        return tickInterval;
    }

    /**
     * Sets NeedRegister and RegisterFlag from the registry state and returns CountLimitA plus
     * CountLimitB. It reads prefs, so an instance must have been created first.
     */
    public static int initRegisterState() {
        if (EngineeringModeDialog.isSrmMode()) {
            Papago.NeedRegister = 0;
            Papago.RegisterFlag = 0;
        } else {
            switch (AuthState.registryType) {
                case em_LocalRegistry:
                case em_RegistryPioneer:
                case em_OnLineAuth:
                    // For the three registry types, registration is needed when the native
                    // register code is invalid and the stored account-auth flag is false. Other
                    // types leave both fields unchanged.
                    if (!PapagoJNI.Jni_CheckRegisterCode() &&
                        prefs.getBoolean("isGOLiFEAccountAuth", false) == false) {
                        Papago.NeedRegister = 1;
                        Papago.RegisterFlag = 1;
                    } else {
                        Papago.NeedRegister = 0;
                        Papago.RegisterFlag = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        int result = Papago.CountLimitA + Papago.CountLimitB;
        return result;
    }

    /**
     * Lowers tickCounter by ticks outside SRM mode; the return value is 0 in every case.
     */
    public static int tickCounterC(int ticks) {
        if (!EngineeringModeDialog.isSrmMode())
            Papago.tickCounter -= ticks;
        int result = 0;
        return result;
    }

    /**
     * Clears RegisterFlag when the input equals CountLimitA; the return value is 1193 in every
     * case.
     */
    public static int clearRegisterFlag(int input) {
        if (input == Papago.CountLimitA) {
            Papago.RegisterFlag = 0;
        }
        int result = 1193;
        return result;
    }

    /**
     * Searches for the Organic data folder, first under "NaviFolder" and then directly under the
     * product folder. When it is found, naviFolderPath is set to the part before "Organic", ending
     * in a separator.
     */
    public boolean findNaviFolder() {
        String organicPath = PathFinder.find("NaviFolder" + PathConstants.SEPARATOR + AuthState.productFolder
                + PathConstants.SEPARATOR + "Organic" + PathConstants.SEPARATOR, null, this);
        if (organicPath != null) {
            // For a hit ".../NaviFolder/P/Organic/", naviFolderPath becomes ".../NaviFolder/P/".
            // The cut is at the first "Organic" in the path.
            Papago.naviFolderPath = organicPath.substring(0, organicPath.indexOf("Organic"));
        }
        if (organicPath == null) {
            organicPath = PathFinder.find(AuthState.productFolder + PathConstants.SEPARATOR + "Organic"
                    + PathConstants.SEPARATOR, null, this);
            if (organicPath != null) {
                Papago.naviFolderPath = organicPath.substring(0, organicPath.indexOf("Organic"));
            }
        }
        // Appends a separator when the path does not already end with one, because callers
        // concatenate file names directly.
        if (Papago.naviFolderPath != null) {
            int length = Papago.naviFolderPath.length();
            if (!Papago.naviFolderPath.substring(length - 1, length).equalsIgnoreCase(PathConstants.SEPARATOR)) {
                Papago.naviFolderPath = Papago.naviFolderPath + PathConstants.SEPARATOR;
            }
        }
        // The result is whether either search succeeded; on a miss naviFolderPath keeps its
        // earlier value.
        return organicPath != null;
    }

    /**
     * Rebuilds DVRitemList from the .3gp files in the DVR folder, creating the folder when it is
     * missing.
     */
    public static void refreshDvrItemList() {
        DVRitemList.clear();
        String dvrPath = naviFolderPath + "DVR" + fileSeparator;
        File dvrDir = new File(dvrPath);
        b_DVR = true;
        if (!dvrDir.exists()) {
            dvrDir.mkdir();
        }
        String[] files = dvrDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".3gp");
            }
        });
        int i = 0;
        if (files != null) {
            // File.list gives no set order, so the eight kept are whichever come first in the
            // listing, and sorting happens afterwards.
            for (; i < files.length && i < 8; i++) {
                String item = dvrPath + files[i];
                DVRitemList.add(item);
            }
        } else {
            // A null listing, for example when the folder could not be created, marks DVR as
            // unavailable.
            b_DVR = false;
        }
        Collections.sort(DVRitemList);
    }

    /**
     * Returns a new clip path named after the time 1.3 s from now, in the form
     * yyyy_MM_dd_HH_mm_ss.3gp. It adds the path to the list, rotating out the oldest clip when
     * eight exist, but does not create the file.
     */
    public static String newVideoItemString() {
        refreshDvrItemList();
        String dvrPath = naviFolderPath + "DVR" + fileSeparator;
        long time = new Date().getTime() + 1300L;
        // Zero-padded fields from year down to second make name order match time order, so the
        // sort in refreshDvrItemList puts the oldest clip at index 0.
        String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(time));
        tw.com.velrenia.log.HelperUtil.logDebug("DevTest",
                "Papago.newVideoItemString() called filepath: " + fileName);
        String filePath = dvrPath + fileName + ".3gp";
        if (DVRitemList.size() >= 8) {
            String oldest = DVRitemList.get(0);
            // The oldest entry is removed from the list only when its file delete succeeds; if it
            // fails, the list grows to nine.
            if (new File(oldest).delete()) {
                DVRitemList.remove(0);
            }
            // The new path is appended at the end, which keeps the list in order because it is the
            // newest.
            DVRitemList.add(filePath);
        } else {
            DVRitemList.add(filePath);
        }
        return filePath;
    }

    /**
     * Shows the dialog that requestInput queued, if any, and then clears the pending flag. Inline
     * modes 8 and 10 are not dialogs and are not shown.
     */
    public void checkJob() {
        if (pendingInputState == 1) {
            int type = Papago.dialog_type;
            if (type != 8) {
                if (type != 10) {
                    showDialog(type);
                }
            } else {
                tw.com.velrenia.log.HelperUtil.logDebug("Papago",
                        "checkJob 1 !!!!!!!! Not implement yet !!!!!!!!");
            }
        }
        pendingInputState = 0;
    }

    /**
     * Shows and focuses the inline box in mode 8 and hides it otherwise; clearing focus before
     * hiding moves focus elsewhere.
     */
    public static void updateInputVisibility() {
        if (dialog_type != 8) {
            etxtInputEdit.clearFocus();
            etxtInputEdit.setVisibility(View.GONE);
        } else {
            etxtInputEdit.setVisibility(View.VISIBLE);
            etxtInputEdit.requestFocus();
        }
    }

    /**
     * Requests landscape for 0, portrait for 1 and the sensor for anything else. Each request is
     * made only when it differs from the current one, since a change can trigger a configuration
     * change.
     */
    public void setOrientationMode(int mode) {
        orientationMode = mode;
        switch (mode) {
            case 0:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            case 1:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case 2:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
            default:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                break;
        }
    }

    /**
     * Queues a text input for checkJob, or sets up the inline box at once. Types 1 and 2 choose
     * the text or password dialog, 3 shows the inline box with the given text, 5 hides it and 6
     * chooses the system dialog; other types keep the earlier dialog_type.
     */
    public static void requestInput(String text, int maxLength, int inputType) {
        pendingInputState = 1;
        switch (inputType) {
            case 1:
                dialog_type = DIALOG_TEXT_ENTRY;
                Papago.fogDialogMSG = text;
                Papago.max_input_txt = maxLength;
                break;
            case 2:
                dialog_type = DIALOG_TEXT_ENTRY_PWD;
                Papago.fogDialogMSG = text;
                Papago.max_input_txt = maxLength;
                break;
            case 3:
                dialog_type = 8;
                Papago.fogDialogMSG = text;
                Papago.max_input_txt = maxLength;
                // Type 3 changes etxtInputEdit right away, so setupLayout must already have run.
                etxtInputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Papago.max_input_txt)});
                etxtInputEdit.setSingleLine();
                etxtInputEdit.setText(Papago.fogDialogMSG);
                etxtInputEdit.setVisibility(View.VISIBLE);
                break;
            case 5:
                dialog_type = 10;
                etxtInputEdit.setVisibility(View.GONE);
                break;
            case 6:
                dialog_type = DIALOG_SYSTEM;
                break;
            default:
                break;
        }
    }

    /**
     * Mode 0 hides the inline box through dialog_type 10 and mode 1 fills it as type 8; other
     * modes keep the current type. The visibility is reapplied at the end.
     */
    public static void updateInlineInput(String text, int maxLength, int mode) {
        switch (mode) {
            case 0:
                dialog_type = 10;
                Papago.etxtInputEdit.requestFocus();
                break;
            case 1:
                dialog_type = 8;
                Papago.fogDialogMSG = text;
                Papago.max_input_txt = maxLength;
                // The filter is applied only when the box was hidden, so a new maxLength takes
                // effect on the next mode-1 call after the box was hidden.
                if (Papago.etxtInputEdit.getVisibility() != View.VISIBLE) {
                    Papago.etxtInputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Papago.max_input_txt)});
                    Papago.etxtInputEdit.setSingleLine();
                }
                Papago.etxtInputEdit.setText(Papago.fogDialogMSG);
                Papago.etxtInputEdit.setSelection(Papago.etxtInputEdit.length());
                break;
            default:
                break;
        }
        updateInputVisibility();
    }

    /**
     * Handles a MAIN intent that carries a geo URI by opening the main menu with that URI. It
     * returns true when it did so, and false for other intents or a URI that does not parse.
     */
    private boolean handleGeoIntent(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (action != null) {
            try {
                if (action.compareTo(Intent.ACTION_MAIN) == 0 && data != null) {
                    tw.com.velrenia.log.HelperUtil.logDebug(this.TAG, data.toString());
                    // Parsing the URI here makes a bad URI throw IllegalArgumentException before
                    // any screen opens.
                    PoiLocation poi = CoordinateFormatter.fromUri(data).toPoiLocation();
                    if (poi.name == null) {
                        poi.name = getResources()
                                .getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
                    }
                    Intent launchIntent = new Intent();
                    launchIntent.setAction("tw.com.velrenia.nativeui.MAIN_MENU_LAUNCH_FUNC_LIST_FROM_INTENT");
                    launchIntent.setData(data);
                    launchIntent.setClass(this, MainMenu_S1.class);
                    startActivity(launchIntent);
                    return true;
                }
            } catch (IllegalArgumentException e) {
                tw.com.velrenia.log.HelperUtil.logWarning(this.TAG,
                        "GeoUri parsing error - _handleGeoUriIntentAction()");
            }
        }
        return false;
    }

    /**
     * Downloads the fixed TMC data file into dir/fileName. It does network I/O on the calling
     * thread, which must not be the main thread, because the platform throws
     * NetworkOnMainThreadException there.
     */
    public void downloadTmcFile(String dir, String fileName) {
        this.mDownloadDir = dir;
        this.mDownloadFileName = fileName;
        // The code stays -10 on success, and that value is what the native callback receives.
        downloadErrorCode = -10;
        BufferedInputStream input = null;
        FileOutputStream output = null;
        try {
            URLConnection connection = new URL("https://files.vendor.example/PRS_MTMC8A.bin").openConnection();
            connection.connect();
            input = new BufferedInputStream(connection.getInputStream());
            File file = new File(this.mDownloadDir, this.mDownloadFileName);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Copies in 1 KB blocks until read returns -1 at the end of the stream.
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
            PapagoJNI.cbDownloadTMCFileHandler(downloadErrorCode);
        } catch (MalformedURLException e) {
            // A bad URL or an I/O failure shows the TMC failure dialog with the error code
            // appended; the native callback runs when its OK is pressed.
            dialog_type = DIALOG_TMC_DOWNLOAD_FAILED;
            fogDialogMSG = getResources().getString(R.string.alert_dialog_tmcdlfailed) + downloadErrorCode;
            max_input_txt = 32;
            showDialog(dialog_type);
        } catch (IOException e) {
            dialog_type = DIALOG_TMC_DOWNLOAD_FAILED;
            fogDialogMSG = getResources().getString(R.string.alert_dialog_tmcdlfailed) + downloadErrorCode;
            max_input_txt = 32;
            showDialog(dialog_type);
        } finally {
            // Closing again after the normal close is harmless, and it covers the paths where an
            // exception skipped the close.
            FileUtil.closeQuietly(output);
            FileUtil.closeQuietly(input);
        }
    }

    public void doNothing() {
    }

    /**
     * The bitmap-view methods below pass straight to the shared BitmapView, which exists only
     * after setupLayout ran with the system running.
     */
    public void setBitmapViewOrigin(int x, int y) {
        PapagoJNI.ShareBitmapView.setOffset(x, y);
    }

    public void setBitmapViewSize(int width, int height) {
        PapagoJNI.ShareBitmapView.setFrameSize(width, height);
    }

    /**
     * Only shows the number and message in a toast.
     */
    public void sendSms(String phoneNumber, String message) {
        Toast.makeText(getBaseContext(), "SendSMS To:" + phoneNumber + "\n" + message, Toast.LENGTH_SHORT).show();
    }

    public boolean drawBitmapViewText(String text) {
        return PapagoJNI.ShareBitmapView.loadStream(text);
    }

    public void clearBitmapView() {
        PapagoJNI.ShareBitmapView.stopStream();
    }

    public void setBitmapViewMode(int mode) {
        PapagoJNI.ShareBitmapView.setKeepLastFrame(mode);
    }

    /**
     * Deletes the files named in the list without rescanning the folder, then empties the list.
     */
    public static void deleteAllDvrItems() {
        for (int i = 0; i < DVRitemList.size(); i++) {
            String item = DVRitemList.get(i);
            new File(item).delete();
        }
        DVRitemList.clear();
    }

    /**
     * Gives the "lib" folder beside the files directory: "/data/data/pkg/files" becomes
     * "/data/data/pkg/lib". Without a '/' the path is returned unchanged.
     */
    public String getLibPath() {
        String absolutePath = getFilesDir().getAbsolutePath();
        int lastIndexOf = absolutePath.lastIndexOf('/');
        if (lastIndexOf >= 0) {
            lastIndexOf++;
            absolutePath = absolutePath.substring(0, lastIndexOf) + "lib";
        }
        return absolutePath;
    }

    /**
     * The first request, or one with ask set, shows the confirmation dialog and stores the
     * coordinates; later calls with ask false open street view directly.
     */
    public void showStreetView(double lng, double lat, boolean ask) {
        if (!ask && gb_sview) {
            // The street-view URI takes latitude before longitude, the reverse of the parameter
            // order.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.streetview:cbll=" + lat + "," + lng + "&cbp=1,180,,0,1.0"));
            try {
                startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            gb_sview = true;
            dialog_type = DIALOG_STREETVIEW;
            showDialog(dialog_type);
            Papago.gdf_lngstv = lng;
            Papago.gdf_latstv = lat;
        }
    }

    /**
     * Application context saved by initEnvironment; null before the first onCreate.
     */
    public static Context getAppContext() {
        return mContext;
    }

    public void openRouteResultList() {
        // The native side fills the route result data before the list activity reads it.
        PapagoJNI.GetRouteResultdata();
        Intent myIntent = new Intent();
        myIntent.setClass(this, PPGRouteResultList.class);
        this.startActivity(myIntent);

    }

    /**
     * Goes through the handler so the native start and the activity launch run on the main thread
     * in the handler's order.
     */
    public void openNativeStartNavigation() {
        startNavigationHandler.sendEmptyMessage(0);
    }

    public void openMainMenu() {
        Intent myIntent = new Intent();
        myIntent.setClass(this, MainMenu_S1.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(myIntent);
    }

    /**
     * Posts to the UI thread, so background threads may call it.
     */
    public void showToast(final String message) {
        Papago.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(Papago.this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Sends message 0, which runs the foreground-routing task.
     */
    public void postHomeMessage() {
        uiHandler.sendEmptyMessage(0);
    }

    public void openMyPoiList() {
        PapagoJNI.GetMyPoidata();
        Intent myIntent = new Intent();
        myIntent.setClass(this, PPGMyPOIList.class);
        this.startActivity(myIntent);
    }

    /**
     * SINGLE_TOP reuses a main menu already on top instead of stacking a new one.
     */
    public void goToMainMenu() {

        try {
            Log.i("Papago", "GoToMainMenu():進入S1 ");
            Intent myIntent = new Intent();
            myIntent.setClass(Papago.this, MainMenu_S1.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(myIntent);
        } catch (NullPointerException e1) {
            tw.com.velrenia.log.HelperUtil
                    .logDebug(this.TAG, "Papago.java go to MainMenu " +
                                        e1.toString());
        }

    }

    /**
     * False when Build.MODEL equals one of the five listed models, true for every other model.
     */
    public static boolean isSupportedModel() {
        String[] models = {"GT-I9070", "GT-P6800", "GT-P6810", "tablet-c", "A777"};
        boolean supported = false;
        for (int i = 0; i < models.length; i++) {
            if (Build.MODEL.compareTo(models[i]) == 0) {
                return supported;
            }
        }
        supported = true;
        return supported;
    }

    /**
     * needsConnectingDialog returns false here, so this method returns at once. Otherwise it
     * replaces any earlier spinner with a new non-cancelable one.
     */
    public void showConnectingDialog() {
        if (!needsConnectingDialog()) {
            return;
        }
        if (dialogWait != null) {
            try {
                dialogWait.dismiss();
            } catch (Exception e) {
            }
            dialogWait = null;
        }
        dialogWait = new ProgressDialog(this);
        dialogWait.setIcon(R.drawable.icon_logo);
        dialogWait.setTitle(R.string.app_name);
        dialogWait.setMessage(getString(R.string.alert_dialog_connecting));
        dialogWait.setCancelable(false);
        dialogWait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogWait.show();
    }

    /**
     * Returns 1 when online with a non-empty token and gid, -2 when online without them (after
     * trying to show the connecting spinner), and -1 when offline.
     */
    public int checkUltimaLogin() {
        int status;
        if (PapagoJNI.checkConnection(Papago.mContext)) {
            if (PapagoJNI.Ultima_token != null && PapagoJNI.Ultima_token.length() != 0 &&
                PapagoJNI.Ultima_gid != null &&
                PapagoJNI.Ultima_gid.length() != 0) {
                status = 1;
            } else {
                showConnectingDialog();
                status = -2;
            }
        } else {
            status = -1;
        }
        return status;
    }

    /**
     * Gives the same codes as checkUltimaLogin without trying to show a dialog.
     */
    public int getUltimaStatus() {
        if (PapagoJNI.checkConnection(Papago.mContext)) {
            if (PapagoJNI.Ultima_token != null && PapagoJNI.Ultima_token.length() != 0 &&
                PapagoJNI.Ultima_gid != null &&
                PapagoJNI.Ultima_gid.length() != 0)
                return 1;
            else
                return -2;
        } else {
            return -1;
        }
    }

    /**
     * Builds a SnakeYAML loader bound to cls; the provider's flow-style text is loaded as YAML
     * into that type.
     */
    public static Object parseObject(Class<?> cls, String json) {
        Yaml mapper = new Yaml(new Constructor(cls));
        return mapper.load(json);
    }

    /**
     * When the fullname value is tagged !!binary, it is replaced with the username's text before
     * '@', and braces are added so the record reads as a mapping. It needs "fullname:",
     * "username:" and "gotoUserActionUrl:" present in that order, or substring throws.
     */
    public String fixFullnameBinary(String jString) {
        if (jString == null)
            return null;

        String str_head =
                jString.substring(jString.indexOf("fullname:") +
                                  "fullname:".length(), jString.indexOf("username:"));

        if (str_head.indexOf("!!binary") != -1) {
            String str_tail =
                    jString.substring(jString.indexOf("username:") + "username:".length(),
                                      jString.indexOf("gotoUserActionUrl:"));
            // With "username: user1@host, " between the markers, this gives " user1", and ", " is
            // added after it as the new fullname value.
            String sth =
                    str_tail.substring(0, str_tail.indexOf("@"));
            sth += ", ";

            String jsonMession1 =
                    jString.substring(0, jString.indexOf("fullname:") +
                                         "fullname:".length());
            // "{" goes before "fullname:", and "}" goes one character before "gotoUserActionUrl:",
            // replacing nothing.
            jsonMession1 = new StringBuffer(jsonMession1).insert(
                    jsonMession1.indexOf("fullname:"), "{").toString();

            String jsonMession2 =
                    jString.substring(jString.indexOf("username:"),
                                      jString.length());
            jsonMession2 = new StringBuffer(jsonMession2).insert(
                    jsonMession2.indexOf("gotoUserActionUrl:") - 1, "}")
                    .toString();
            jString = jsonMession1 + sth + jsonMession2;
        }

        return jString;
    }

    /**
     * Returns null without a "name:" key. When the name value is tagged !!binary, it is replaced
     * with the stored profile's fullname, and the commas and braces of a flow mapping are added
     * in.
     */
    public String fixNameBinary(String jString) {
        if (jString == null || jString.indexOf("name:") == -1)
            return null;

        String str_head =
                jString.substring(jString.indexOf("name:") + "name:".length(),
                                  jString.indexOf("naviStatus:"));
        if (str_head.indexOf("!!binary") != -1) {
            // Needs a stored profile; getProfileSummary returning null makes this line throw.
            String name = " " + getProfileSummary().goose.fullname + " ";
            String jsonMession =
                    jString.substring(0, jString.indexOf("name:") +
                                         "name:".length()) +
                    name;
            jsonMession +=
                    jString.substring(jString.indexOf("naviStatus:"),
                                      jString.length());

            // The inserts assume the keys appear in this order, so each indexOf finds the key
            // itself; each comma goes one character before its key.
            jsonMession = new StringBuffer(jsonMession).insert(jsonMession.indexOf("createtime:"), "{").toString();
            jsonMession = new StringBuffer(jsonMession).insert(jsonMession.indexOf("fbid:") - 1, ",")
                    .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("getthankscount:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("gid:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("lastupdatetime:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("lx:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("ly:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("mileage:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("motd:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("name:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("naviStatus:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("profile_icon_id:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("snaplx:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("snaply:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("speed:") - 1, ",")
                            .toString();
            // lastIndexOf is used because "getthankscount:" also contains "thankscount:", and the
            // plain key comes later in the record.
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.lastIndexOf("thankscount:") - 1, ",")
                            .toString();
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.indexOf("visible:") - 1, ",")
                            .toString();
            // The closing brace goes before the last character.
            jsonMession =
                    new StringBuffer(jsonMession).insert(jsonMession.length() - 1, "}")
                            .toString();
            jString = jsonMession;
        }
        return jString;
    }

    /**
     * Reads the first column of the first row from the properties provider, runs fixFullnameBinary
     * on it and loads it as ProfileSummaryData; null when there is no cursor or no row.
     */
    public ProfileSummaryData getProfileSummary() {
        Yaml mapper = new Yaml(new Constructor(ProfileSummaryData.class));
        Cursor mCursor =
                this.getContentResolver()
                        .query(Endpoints.propertiesUri, null,
                               null, null, null);
        if (mCursor == null) return null;

        String profileJson;
        try {
            // The cursor is closed in finally, so it is closed even when the text handling throws.
            profileJson = fixFullnameBinary(mCursor.moveToFirst() ? mCursor.getString(0) : null);
        } finally {
            mCursor.close();
        }
        if (profileJson != null) {
            return (ProfileSummaryData) mapper.load(profileJson);
        }
        return null;
    }

    /**
     * Writes the user as YAML into one column of the provider's properties record and returns the
     * number of rows updated.
     */
    public int saveUltimaUser(UserInfo userInfo) {
        Yaml m =
                new Yaml(new Constructor(UPAUSERS.class));
        ContentValues values = new ContentValues();
        values.put("com.goyourlife.account.features.ultima.properties",
                   m.dump(userInfo
                                  .toUPAUSERS()));
        return this.getContentResolver()
                .update(Endpoints.ultimaPropertiesUri,
                        values, null, null);
    }

    /**
     * Reads the stored user record, runs fixNameBinary on it and builds a UserInfo; null when
     * nothing is stored or the provider rejects the URI.
     */
    public UserInfo getUltimaUser() throws IOException {
        try {
            Cursor mCursor =
                    this.getContentResolver()
                            .query(Endpoints.ultimaPropertiesUri, null,
                                   null, null, null);
            if (mCursor == null) return null;

            String userJSON;
            try {
                userJSON = fixNameBinary(mCursor.moveToFirst() ? mCursor.getString(0) : null);
            } finally {
                mCursor.close();
            }
            if (userJSON != null) {
                return new UserInfo((UPAUSERS) Papago.parseObject(UPAUSERS.class, userJSON));
            } else {
                return null;
            }
        } catch (IllegalArgumentException iae) {
            // ContentResolver.query throws IllegalArgumentException for an unknown URI, for
            // example when the provider app is absent; that case is returned as null.
            return null;
        }
    }

    public FacebookPropertiesData getFacebookProperties() {
        Yaml mapper = new Yaml(new Constructor(FacebookPropertiesData.class));
        Cursor mCursor =
                this.getContentResolver().query(
                        Endpoints.facebookUri, null, null,
                        null, null);
        if (mCursor == null) return null;

        String profileJson = null;
        // Only the first column of the first row is read.
        if (mCursor.moveToFirst()) profileJson = mCursor.getString(0);
        mCursor.close();
        FacebookPropertiesData profile = null;
        if (profileJson != null) {
            profile = (FacebookPropertiesData) mapper.load(profileJson);
        }
        return profile;

    }

    /**
     * Returns the token from the first row's first column, or null when there is no cursor or no
     * row.
     */
    public String getUserToken() {
        Cursor mCursor =
                this.getContentResolver().query(
                        Endpoints.userTokenUri, null, null, null,
                        null);
        if (mCursor == null)
            return null;

        String retval = null;
        if (mCursor.moveToFirst())
            retval = mCursor.getString(0);
        mCursor.close();
        return retval;
    }

    /**
     * Copies an asset path to a file path, recursing into folders. strOutFileName is the asset
     * being read and filename the destination.
     */
    public void copyAssetsTo(Context mCon, String strOutFileName,
                             String filename) {
        {
            InputStream mInput = null;
            OutputStream mOutput = null;
            try {
                String[] items = mCon.getAssets().list(strOutFileName);
                // A non-empty listing means a folder: the destination is created and each child
                // copied. An empty listing is treated as a file, so an empty asset folder fails at
                // open and the error is printed.
                if (items.length > 0) {
                    File f2 = new File(filename);
                    f2.mkdirs();
                    for (String item : items) {
                        copyAssetsTo(mCon, strOutFileName + "/" + item,
                                     filename + "/" + item);
                    }
                } else {

                    mInput = mCon.getAssets().open(strOutFileName);

                    File outFile = new File(filename);
                    mOutput = new FileOutputStream(outFile);
                    int size = 0;
                    byte[] buffer = new byte[1024];

                    while ((size = mInput.read(buffer)) != -1)
                        mOutput.write(buffer, 0, size);
                    mOutput.flush();
                    mInput.close();
                    mOutput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing again after the normal close is harmless and covers the exception paths.
                FileUtil.closeQuietly(mInput);
                FileUtil.closeQuietly(mOutput);
            }
        }
    }

    /**
     * Picks one localized phrase by elapsed whole seconds: under 5 "just now", then seconds,
     * minutes, hours or days. 90 s gives 1 minute and 7200 s gives 2 hours; a date later than
     * curTime gives a negative count and falls into "just now".
     */
    public String formatElapsedTime(Date curTime, Date date) {
        String formatTime = "";
        Long passedSecond = (curTime.getTime() - date.getTime()) / 1000;

        if (passedSecond < 5) {
            formatTime =
                    getResources()
                            .getString(
                                    R.string.ids_native_string_ultima_paevent_passtime_just);
        } else if (passedSecond < 60) {
            formatTime =
                    String.format(
                            getResources()
                                    .getString(
                                            R.string.ids_native_string_ultima_paevent_passtime_sec),
                            passedSecond);
        } else if (passedSecond < 3600) {

            formatTime =
                    String.format(
                            getResources()
                                    .getString(
                                            R.string.ids_native_string_ultima_paevent_passtime_min),
                            passedSecond / 60);
        } else if (passedSecond < 86400) {

            formatTime =
                    String.format(
                            getResources()
                                    .getString(
                                            R.string.ids_native_string_ultima_paevent_passtime_hour),
                            passedSecond / (60 * 60));
        } else {
            formatTime =
                    String.format(
                            getResources()
                                    .getString(
                                            R.string.ids_native_string_ultima_paevent_passtime_day),
                            (passedSecond / (60 * 60 * 24)));
        }
        return formatTime;
    }

    /**
     * isUltima and isCommonFunction both return false in this class, so this selector and the
     * three below return their last option.
     */
    public static Class getNaviSceneClass() {
        if (Papago.isUltima()) {
            return NaviScene_Ultima.class;
        } else if (Papago.isCommonFunction()) {
            return NaviScene_Common_Function.class;
        } else
            return NaviScene_S1.class;
    }

    public static Class getMapViewClass() {
        if (Papago.isUltima()) {
            return MapView_Ultima.class;
        } else
            return MapView_S1.class;
    }

    public static Class getRouteResultClass() {
        if (Papago.isCommonFunction()) {
            return Ultima_PPGRouteResultList.class;
        } else
            return PPGRouteResultList_S1.class;
    }

    public static Class getSettingClass() {
        if (Papago.isCommonFunction()) {
            return PPGSetting_Ultima.class;
        } else
            return PPGSetting_S1.class;
    }

    /**
     * Asks the shop server whether the account has an auth code: 200 returns true, 404 clears the
     * stored account-auth flag, and other codes or errors return false. It blocks on the network,
     * so callers run it on a worker thread.
     */
    public static boolean checkAuthCodeOnline() {
        String userAgent = "";
        String account = "user@mail.example";
        String testAuthFile =
                Endpoints.getShopHost(Papago.currentActivity);
        // With no account found, the fixed fallback address is used.
        if (getAccountEmail("com.goyourlife.wsfms") != null) {
            account = Papago.getAccountEmail("com.goyourlife.wsfms");
        }
        boolean result = false;
        try {
            ServerHttpClient c =
                    new ServerHttpClient(Papago.currentActivity);
            try {
                c.setHost(testAuthFile);
                c.setMethod(7);

                userAgent = PapagoJNI.GetUserAgent(Papago.getAppContext(), "iPOI");
                c.setHeader("User-Agent", userAgent);

                // A GET on the check path with the account appended.
                c.get("api/20130410/iap/checkAuthCode/" + account);

                int responeCode = c.getResponseCode();
                if (responeCode == HttpURLConnection.HTTP_OK) {
                    result = true;
                } else if (responeCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    prefs.edit().putBoolean("isGOLiFEAccountAuth", false).commit();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts gid, account and IMEI to the register endpoint. Replies "-1", "0" and "1" set the
     * account-auth flag and return true, "2" sets the flag but returns false, and any other reply
     * or failure returns false.
     */
    public static boolean registerDevice() {
        boolean result = true;
        String registerDeviceAction = Endpoints.getShopHost(Papago.currentActivity);
        String jsonString = "";
        String jsonText = "";
        try {
            ServerHttpClient c =
                    new ServerHttpClient(Papago.currentActivity);
            try {
                c.setHost(registerDeviceAction);
                c.setMethod(7);
                c.setHeader("User-Agent",
                            PapagoJNI.GetUserAgent(Papago.getAppContext(), "iPOI"));
                JSONObject object = new JSONObject();
                try {
                    String account = "user@mail.example";
                    if (getAccountEmail("com.goyourlife.wsfms") != null) {
                        account = Papago.getAccountEmail("com.goyourlife.wsfms");
                    }
                    object.put("gid", PapagoJNI.Ultima_gid);
                    object.put("account", account);
                    object.put("uuid", PapagoJNI.getIMEI());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                jsonText = object.toString();
                c.post("api/20130410/iap/regDevice", (Object) jsonText);
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    jsonString = c.getResponseBody();
                    if (jsonString.equals("-1")) {
                        prefs.edit().putBoolean("isGOLiFEAccountAuth", true).commit();
                    } else if (jsonString.equals("1")) {
                        prefs.edit().putBoolean("isGOLiFEAccountAuth", true).commit();
                    } else if (jsonString.equals("0")) {
                        prefs.edit().putBoolean("isGOLiFEAccountAuth", true).commit();
                    } else if (jsonString.equals("2")) {
                        prefs.edit().putBoolean("isGOLiFEAccountAuth", true).commit();
                        result = false;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
            result = false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * True only when there is an active network that is both connected and available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    /**
     * Copies the recording parameters into the RecorderSettings singleton; a quality below 0, such
     * as -1, turns recording off.
     */
    public static void setRecorderSettings(int width, int height, int quality, String name, Double scale,
                                           Double ratio, int frameRate, int duration, int bufferSize,
                                           int threshold, int timeout) {
        RecorderSettings.getInstance().setWidth(width);
        RecorderSettings.getInstance().setHeight(height);
        RecorderSettings.getInstance().setName(name);
        RecorderSettings.getInstance().setQuality(quality);
        RecorderSettings.getInstance().setEnabled(quality >= 0);
        RecorderSettings.getInstance().setRatio(ratio);
        RecorderSettings.getInstance().setScale(scale);
        RecorderSettings.getInstance().setFrameRate(frameRate);
        RecorderSettings.getInstance().setDuration(duration);
        RecorderSettings.getInstance().setBufferSize(bufferSize);
        RecorderSettings.getInstance().setThreshold(threshold);
        RecorderSettings.getInstance().setTimeout(timeout);
    }

    /**
     * Fetches the map version on a worker thread and then offers the download on the UI thread.
     * With no network it shows the network-failure dialog and the download offer directly.
     */
    public void checkVersion(String Request_URL) {
        if (!isNetworkAvailable()) {
            this.showDialog(DIALOG_NETWORK_FAIL);
            showDialog(DIALOG_NO_MAP_BUT_CAN_DOWNLOAD);
        } else {
            // The url is stored and passed to a VersionManager before the worker thread starts.
            if (checkVersion != null)
                checkVersion.startVersionCheck(Request_URL);

            // the download dialog reads mapUrl: it opens on the UI thread once the check has ended
            Thread mchkThread = new Thread(() -> {
                // run() blocks on the network, so it runs on this thread; the dialog is posted
                // only after it returns, when mapUrl and checkVersionOk are set.
                checkVersion.run();
                runOnUiThread(() -> showDialog(DIALOG_NO_MAP_BUT_CAN_DOWNLOAD));
            });
            mchkThread.start();

        }

    }

    /**
     * Downloads the map package from mapUrl and unpacks it into the app's external files folder.
     * The download is skipped when a complete copy of the right size is already there.
     */
    private void startMapDownload() {

        final VersionManager versionManager = new VersionManager(PapagoJNI.mActivity);
        final String url = mapUrl;
        Log.i(TAG, "mapDownload: download start");
        // The file name is the last path segment of the URL; "full_" marks a copy that finished
        // downloading.
        int fileNameWith = url.split("/").length;
        String fileName = url.split("/")[fileNameWith - 1];
        String fullName = "full_" + fileName;
        File externalFilesDir = getExternalFilesDir(null);
        final String dirPath = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
        // partFile is the name the downloader writes and fullFile the renamed complete copy;
        // ZipExtractor unpacks fullFile into the same folder.
        final File fullFile = new File(dirPath + "/" + fullName);
        final File partFile = new File(dirPath + "/" + fileName);
        final ZipExtractor unzip = new ZipExtractor(fullFile.getPath(), dirPath);
        // Progress is reported every 1048576 bytes (1 MiB) unpacked.
        unzip.setNotifyInterval(1048576L);
        unzip.addObserver((observable, arg) -> onDownloadProgress(unzip, fullFile, observable, arg));
        MapDownloader.download(url, new MapDownloader.DownloadCallback() {
            @Override
            public void onProgress(int size) {
                Log.i(TAG, "file_size = " + size);
                // The downloader first reports the server's file size; 0 or less means the size
                // could not be read, and the app closes after a toast.
                if (size <= 0) {
                    Log.e(TAG, "無法取得線上 APK 大小");
                    Toast.makeText(getBaseContext(), "伺服器取得檔案錯誤，請稍後再試", Toast.LENGTH_LONG).show();
                    finishAffinity();
                } else if (fullFile.exists() && fullFile.length() == size) {
                    // A complete copy of matching size is unpacked without downloading again.
                    Log.i(TAG, "doPostExecute: unzip start");
                    if (hasMapFile()) {
                        new File(naviFolderPath).delete();
                    }
                    showDialog(DIALOG_PROGRESS);
                    if (downloadDialog != null) {
                        downloadDialog.setMessage(getResources().getString(R.string.alert_dialog_unzip));
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Unpacking runs on its own thread, and the stored map version is
                                // updated once it ends.
                                unzip.extract();
                                versionManager.setMapVersion(mVersionData.getMap_version());
                                Log.i(TAG, "serverVersionData: " + mVersionData.getMap_version());
                            } catch (IOException e) {
                                Log.e(TAG, "unzip: " + e);
                                onUnzipFailed();
                            }
                        }
                    }).start();

                } else {
                    showDialog(DIALOG_PROGRESS);
                    // Cleared in case an earlier failure stopped the downloader.
                    FileDownloader.shouldContinue = true;
                    FileDownloader.getInstance().download(url, dirPath, new FileDownloader.DownloadListener() {

                        @Override
                        public void onSuccess() {
                            // The finished download is renamed to its "full_" name, so a later run
                            // can tell a complete copy from a partial one.
                            partFile.renameTo(fullFile);
                            Log.i(TAG, "onDownloadSuccess: unzip start");
                            if (hasMapFile()) {
                                new File(naviFolderPath).delete();
                            }
                            // the download's callbacks come on its own thread
                            if (downloadDialog != null) {
                                runOnUiThread(() -> downloadDialog.setMessage(getResources().getString(R.string.alert_dialog_unzip)));
                            }
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        unzip.extract();
                                        versionManager.setMapVersion(mVersionData.getMap_version());
                                        Log.i(TAG, "serverVersionData: " + mVersionData.getMap_version());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        onUnzipFailed();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onProgress(int progress) {
                            if (downloadDialog != null) {
                                downloadDialog.setProgress(progress);
                            }
                        }

                        @Override
                        public void onFailure() {
                            // A failed download is stopped and its progress closed, and the retry
                            // dialog is posted to the UI thread.
                            FileDownloader.stop();
                            downloadDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(DIALOG_OVERTIME);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "onError: " + e);
                Toast.makeText(getBaseContext(), "伺服器取得檔案錯誤，請稍後再試!!", Toast.LENGTH_LONG).show();
            }

        });
    }

    /** An unpack that failed, on its thread: the progress dialog goes and the retry is offered, as after a failed download. */
    private void onUnzipFailed() {
        runOnUiThread(() -> {
            downloadDialog.dismiss();
            showDialog(DIALOG_OVERTIME);
        });
    }

    /**
     * Called by the extractor on its thread each time it reports. It shows unpack progress and,
     * when unpacking ends, saves the map version, shows a toast and closes the app after 300 ms.
     */
    private void onDownloadProgress(ZipExtractor unzip, File fullFile, Observable observable, Object arg) {
        long unzipBytes = unzip.getBytesWritten();
        if (downloadDialog != null) {
            // The bytes written are capped at the package length, which is also used as the
            // maximum; both are cast to int, so the bar fits packages under 2^31 bytes.
            long unzipLength = unzipBytes >= fullFile.length() ? fullFile.length() : unzipBytes;
            downloadDialog.setMax((int) (fullFile.length()));
            downloadDialog.setProgress((int) unzipLength);
            // It ends only when the count has reached the package length and the extractor reports
            // it has finished.
            if (unzipLength >= fullFile.length() && unzip.isFinished()) {
                Log.i(TAG, "解壓完畢");
                // the unzip thread loops below, so the version is kept here, as MainMenu_S1 does
                new VersionManager(this).setMapVersion(mVersionData.getMap_version());
                // A Looper is prepared on this thread so the Toast and Handler below can be used
                // there; loop() then keeps the thread alive to run the delayed close.
                Looper.prepare();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.toastIMapUpdateCompleteSuccess), Toast.LENGTH_LONG).show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "即將關閉 ");
                        // The downloaded package is deleted before the app closes.
                        FileUtil.deleteRecursively(fullFile);
                        finishAffinity();
                    }
                }, 300L);

                Looper.loop();

            }
        }
    }

    /**
     * True when the active network is wifi.
     */
    private boolean isOnWifi() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null &&
               networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the navigation folder path exists on disk.
     */
    private boolean hasMapFile() {
        final File file = new File(naviFolderPath);
        return file.exists();
    }

    /**
     * Usable space at checkPath in GB, found by dividing bytes by 1024^3: 5368709120 bytes gives
     * 5.0. Returns -1 when storage is not mounted or the path is missing.
     */
    public double getFreeSpaceGb(String checkPath) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = new File(checkPath);
            if (sdcardDir.exists()) {
                long availableBytes = sdcardDir.getUsableSpace();
                double availableGigaBytes = (double) availableBytes / (1024 * 1024 * 1024);
                return availableGigaBytes;
            } else {
                Log.e("Papago", "外部存儲路徑不存在");
            }
        } else {
            Log.e("Papago", "外部存儲空間不可用");
        }
        return -1;
    }

    /**
     * Returns false here, which makes the selectors above choose the S1 classes.
     */
    public static boolean isCommonFunction() {
        return false;
    }

    public static boolean isUltima() {
        return false;
    }

    public static int getFeatureFlag(int feature) {
        return 0;
    }

    /**
     * Returns null here, so the email lookups fall back to their defaults.
     */
    public static String getAccountEmail(String accountType) {
        return null;
    }

    public boolean needsConnectingDialog() {
        return false;
    }

    public void updateUltimaState() {
    }

    /**
     * Fetches the latest map package description from the server and stores it on the outer
     * activity. startVersionCheck must be called before run.
     */
    public class VersionChecker implements Runnable {

        String checkUrl;

        VersionManager downloader;

        String updateStatusKey = "CHECK_VERSION_UPDATE_ALREADY";

        VersionData versionData = null;

        public void startVersionCheck(String url) {
            checkUrl = url;

            downloader = new VersionManager(Papago.mContext);
            downloader.setMapVersion(checkUrl);
        }

        @Override
        public void run() {

            // The version endpoint is fixed, and the url stored by startVersionCheck is not used
            // in the request.
            final String url = "https://maps.server.example/" + "api/car_factories/mobile_map_update?" + "category=3";
            OkHttpClient client = new OkHttpClient().newBuilder().build();
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = client.newCall(request).execute();
                // On 200 the reply is parsed and mVersionData and mapUrl are set. Other codes
                // leave both unchanged and do not touch checkVersionOk.
                if (response.code() == 200) {
                    versionData = VersionData.fromJson(response.body().string());
                    mVersionData = versionData;
                    mapUrl = versionData.getMap_url();
                    Log.i("Papago", "mapUrl: " + mapUrl);
                }
                // Closing the response gives its connection back to OkHttp.
                response.close();

            } catch (Exception e) {
                Log.e("CheckVersionRunnable", e.toString());
                // Any exception, from the network or from parsing, marks the check as failed for
                // the mandatory-download dialog.
                checkVersionOk = false;
            }

        }

    }

    /**
     * Checks an auth code in the background with a blocking progress dialog. The result goes to
     * PapagoJNI and to handler as message 1 for valid and 0 otherwise. context, handler and shop
     * must be set before execute.
     */
    private static class AuthCodeTask extends AsyncTask<String, Integer, Integer> {

        boolean ret;
        private Context context;
        private ProgressDialog dialog;
        private Handler handler;
        private OnLineShopFunc shop;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // An exception leaves ret at its earlier value, false if it was never set.
                ret = shop.CheckAuthCodeStatus(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Integer nothing) {
            super.onPostExecute(nothing);
            PapagoJNI.SetAuthCodePioneerReginfo(ret);
            if (ret) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(0);
            }
            dialog.dismiss();
            dialog = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null == dialog) {
                dialog = new ProgressDialog(context);
                dialog.setMessage(context.getResources().getString(
                                          R.string.ids_native_reg_strCheckProsn));
                dialog.setIndeterminate(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * Indication states from the engine's download messages; in this class only INVALID and
     * PROGRESS_IND_RECEIVED are assigned, and onResume also tests PROCEEDING_IND_RECEIVED.
     */
    private enum IndicationState {
        INVALID,
        PROCEEDING_IND_RECEIVED,
        PENDING_IND_RECEIVED,
        COMPLETE_IND_RECEIVED,
        ABORT_CNF_RECEIVED,
        PROGRESS_IND_RECEIVED
    }
}
