/*
 * Connects the Android side to the native navigation engine through static state and native
 * methods. init(Papago) must run first: it stores mActivity and locationManager, passes a device
 * id to the engine, creates the AudioTrack cache and starts the audio worker thread, and many
 * later methods use these without a null check. GPS fixes arrive in the loc_status, latitude and
 * related fields, and UpdateGPS turns loc_status into the state code sent to updateLocationInfo.
 * Search and list results come back as Get* wrappers that clear a static list and then call native
 * code. Insert* methods append to those lists. Handler runnables on the class-load thread run the
 * engine's main step, reset the GPS logger and push Ultima updates.
 */
package com.pelnevan;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;
import com.ixretix.SatelliteStatusCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.velrenia.app.purchase.SaleItemData;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.gps.GnssSatelliteCallback;
import tw.com.velrenia.gps.GpsLocationListener;
import tw.com.velrenia.gps.SatelliteInfo;
import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.nativeui.PPGFindResultList;
import tw.com.velrenia.nativeui.ppgclass.javaETCFreePath;
import tw.com.velrenia.nativeui.ppgclass.javaNewPOILayer;
import tw.com.velrenia.nativeui.ppgclass.javaQPinFindCandidateData;
import tw.com.velrenia.nativeui.ppgclass.javaQPinResultData;
import tw.com.velrenia.nativeui.ppgclass.javaRouteResultData;
import tw.com.velrenia.nativeui.ppgclass.javaSCityInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSDrawPOI;
import tw.com.velrenia.nativeui.ppgclass.javaSGPSRawData;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSIPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOILayer;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviRouteInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSRipeGPSInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSSpeedCamera;
import tw.com.velrenia.nativeui.ppgclass.javaSTBookInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSTownInfo;
import tw.com.velrenia.nativeui.ppgclass.javaTBookContenData;
import tw.com.velrenia.nativeui.ppgclass.javaTBookDetail;
import tw.com.velrenia.nativeui.ppgclass.javaTBookType;
import tw.com.velrenia.nativeui.ppgclass.javatagTMCResultData;
import tw.com.velrenia.nativeui.s1.MapView_S1;
import tw.com.velrenia.nativeui.ultima.MapView_Ultima;
import tw.com.velrenia.nativeui.ultima.NaviScene_Common_Function;
import tw.com.velrenia.nativeui.ultima.NaviScene_Ultima;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.PALocationInfo;
import tw.com.velrenia.ultima.model.RecentPAEventsInfo;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.storage.FileUtil;

/**
 * class PapagoJNI: static bridge between the Java UI and the native navigation engine.
 */
public class PapagoJNI {
    /**
     * View that setBitMaplayout resizes and whose bitmap it recycles; it must be assigned before
     * that method runs, since it is dereferenced without a check.
     */
    public static BitmapView ShareBitmapView;
    public static LocationManager locationManager;
    /**
     * Stream type given to every AudioTrack built in playStatic and playStream, so all prompts
     * follow the music volume.
     */
    public static final int PPG_AudioStreamType = AudioManager.STREAM_MUSIC;
    public static boolean isShowUltimaMessage = false;
    public static int routetotaldist = 0;
    public static final int Ultima_ArrayLimit = 20;

    public static PALocationInfo Ultima_PALocation = new PALocationInfo();
    public static PALocationInfo Ultima_PANMODE_PALocation = new PALocationInfo();
    public static RecentPAEventsInfo Ultima_RecentlyPAEvents_Info = new RecentPAEventsInfo();
    public static String Ultima_gid = "";
    public static String username = "";
    public static String password = "";
    public static String Ultima_token = "";
    public static JSONObject Ultima_navisession = null;
    public static JSONArray Ultima_breadcrumbs = new JSONArray();
    public static JSONArray Ultima_track = new JSONArray();
    /**
     * Client whose updateLocation and updateEagoKpi the two Ultima runnables call;
     * EnableUltimaLocationUpdate sets its update range and limit before scheduling.
     */
    public static UltimaApi Ultima_OOM_API = new UltimaApi(null);
    public static boolean Ulitma_isTogether = false;
    public static String appauth = "9";
    public static tw.com.velrenia.ultima.api.UltimaServerConnection UCR = new tw.com.velrenia.ultima.api.UltimaServerConnection(
            false);

    /* Ultima_Together */
    public static String ULTIMA_togetherCount = "";
    public static String ULTIMA_togetherCode = "";

    /* start gps_satellite feature */
    public static List<GpsSatellite> satelliteList = new ArrayList<GpsSatellite>();

    public static List<SatelliteInfo> satelliteInfoList = new ArrayList<SatelliteInfo>();
    public static boolean isNetworkLocationInitialed = false;
    public static int fix_satellite_number = 0;
    public static boolean isShowsatellitesAtNaviScene = false;
    public static String satelliteschangecount = "|";
    /* end gps_satellite feature */

    public static int mVSRTimeout = 6000;

    /**
     * Junction-view rectangle read back through GetJCVX, GetJCVY, GetJCVW and GetJCVH; each stays
     * 0 until something assigns it.
     */
    public static int nJCVx = 0;
    public static int nJCVy = 0;
    public static int nJCVw = 0;
    public static int nJCVh = 0;

    public static boolean isGPSSettingFirst = true;

    public static boolean isTrailDayShow = false;

    /**
     * getTMCPath appends this name to TMC8AFilePath(), so a naviFolderPath of "/sdcard/Navi/" on a
     * "/" separator gives "/sdcard/Navi/Save/PRS_MTMC8A.bin".
     */
    public static final String TMC8AFileName = "PRS_MTMC8A.bin";
    /** The Save folder of the map folder in use (Papago.naviFolderPath), read at each call. */
    public static String TMC8AFilePath() {
        return Papago.naviFolderPath + "Save" + System.getProperty("file.separator");
    }

    public final static boolean ULTIMA_ISLOG = false;

    /**
     * SetGPSRecordData stamps this with SystemClock.elapsedRealtime(), and updateTimer compares
     * against it with a 10000 ms limit, so it must use that same clock.
     */
    public static long GPS_TIMER = 0; // 用來判斷多久沒有更新GPS
    /**
     * Set true by SetGPSRecordData and by UpdateGPS when loc_status is 2; set false when UpdateGPS
     * sees status 0 or 1.
     */
    public static boolean m_bGPSUpdataStatus = false;
    /**
     * Assigned in init; SimulateButtonVibrate dereferences it, so it must not be called before
     * init.
     */
    static Vibrator mVibrator;
    public static int layoutstatus = 0;
    /**
     * Number of clips currently playing: playStatic and playStream raise it before play and lower
     * it after stop, and WAV_LastTime then records the end time in milliseconds.
     */
    public static int WAV_time = 0;
    public static long WAV_LastTime = 0;
    public static long location_using_GPS_TimeStamp = 0;
    public static int UpdateGPS_3secCount = 0;
    public static int al_gps_test_Endtime = 10000;
    public static long al_gps_test_Lasttime = 0;
    public static long al_gps_simulate_Endtime = 6000;
    /**
     * Nanoseconds per millisecond, used as the divisor of System.nanoTime(); for example
     * 5,000,000,000 ns becomes 5000 ms in WAV_LastTime.
     */
    public static long al_nano2milli = 1000000;
    public static long al_gps_simulate_Lasttime = 0;
    public static int al_gps_simulate_max = 3;

    /**
     * Becomes true only after jniInit succeeds inside init; getListJamInPAEvent does no work while
     * it is false and returns the current cached list.
     */
    public static boolean init = false;

    /**
     * Replaced by the background thread started in ResetPOIDBlist, so a reader on another thread
     * may see the old list or null until that thread assigns it.
     */
    public static ArrayList<LocalProfilePoiGpsDataData> DBList = null;
    // the ID of APK.
    public static String strIMEI = "";

    public static int nJNIVersionCode = 20110118;


    /**
     * Set by init before any device-id lookup; getIMEI checks it for null, but most other helpers
     * dereference it directly.
     */
    public static Papago mActivity = null;
    /**
     * Its zone is switched to UTC in init, so text formatted before init uses the device's default
     * zone.
     */
    public static SimpleDateFormat sdf_timezone_utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault());

    /**
     * Seeded in init with the newer of the last known GPS and network fixes, and reset by
     * UpdateGPSStatus(0).
     */
    public static Location location;
    public static GnssSatelliteCallback gpsStatusListener = new GnssSatelliteCallback();

    // Satellite
    public static SatelliteStatusCallback gnssStatusListener = new SatelliteStatusCallback();
    public static GpsLocationListener gpsListener = new GpsLocationListener();
    public static GpsLogger gpsRecorder = new GpsLogger();

    /**
     * Holds one of the DEVICEID_TYPE_* constants and is assigned during the device-id fallback
     * chain in init and getIMEI.
     */
    public static int m_nDeviceIDType = 0;
    private static final int DEVICEID_TYPE_IMEI = 1;
    private static final int DEVICEID_TYPE_WIFIMACADDRESS = 2;
    private static final int DEVICEID_TYPE_SDCARDID = 3;
    private static final int DEVICEID_TYPE_BLUETOOTHADDRESS = 4;
    // Android only.
    private static final int DEVICEID_TYPE_ANDROIDID = 5;
    private static final int DEVICEID_TYPE_NA = 0;
    /**
     * GPS state read by UpdateGPS: 0, 1 and 2 are forwarded as native states 0, 86 and 65, and any
     * other value sends nothing.
     */
    public static int loc_status = 0;
    public static int angle = 0;
    public static int sensor_orientation_x = 0;
    /**
     * Integer fix fields copied from a GpsSample by SetGPSRecordData and zeroed by
     * UpdateGPSStatus(0).
     */
    public static int latitude = 0;
    public static int longitude = 0;
    public static int altitude = 0;
    public static int speedkm = 0;
    public static int accuracy = 0;
    public static long utctime = 0;

    public static int bypassmouseevent = 0;
    /**
     * ResetPlayback sets this field and the two after it back to 0.
     */
    public static int playpreviousvideo = 0;
    public static int playnextvideo = 0;
    public static int stopplayvideo = 0;
    /**
     * Set from Papago.screenWidth and screenHeight in init and again from a Point in
     * GetDisplayPixels; setBitMaplayout compares them to tell landscape from portrait.
     */
    public static int height, width;
    /**
     * Display values stored by init from the default display and its metrics.
     */
    static int pixel_format;
    static float xdpi, ydpi;

    /**
     * Asset manager of the activity passed to init.
     */
    static AssetManager asset_manager;

    /**
     * Paths waiting for audioTrackThread; with capacity 3, PlayPCMBlock blocks in put while three
     * paths are already waiting.
     */
    static BlockingQueue<String> audioTrackQueue = new LinkedBlockingQueue<String>(3);

    // Audio start
    public static boolean b_is_stopping = true;
    // Audio end

    public static boolean m_bEnableReadSatellite = false;

    /**
     * Dialog texts filled by SysDialog just before it asks the activity for input mode 6.
     */
    public static String mSysDialog_Title = null;
    public static String mSysDialog_Content = null;
    public static String mSysDialog_PosBtnText = null;
    public static String mSysDialog_PNegBtnText = null;

    public static boolean bstartvideoplay = false;
    // Record Video
    public static int recordvideo = 0;
    /**
     * Target of NaviDialog messages; while it is null those messages are dropped.
     */
    public static Handler hNaviSceneHandler = null;

    /**
     * Cache of AudioTrack objects keyed by format text, created in init; playStream and the cached
     * path of playStatic call get on it, so they must not run before init.
     */
    public static HashMap<String, AudioTrack> s_mAudioTrackStore = null;
    static MediaPlayer s_mp;
    /**
     * Direct buffer sized once at class load as screenHeight × screenWidth × 4 bytes per pixel
     * plus 10%; for 800 × 480 that is 1,536,000 × 1.1 = 1,689,600 bytes, and a later screen change
     * does not resize it.
     */
    public static ByteBuffer bmp_buffer = ByteBuffer
            .allocateDirect((int) ((Papago.screenHeight) * (Papago.screenWidth) * 4 * 1.1));

    public static String iPoiSerach = "";
    private static String strSearchKeyWord = "";

    private static String StrLogTag = "PapagoJNI";

    public static tw.com.velrenia.gps.GpsStatusChangeListener bgpsl = new tw.com.velrenia.gps.GpsStatusChangeListener();

    public static tw.com.velrenia.gps.BluetoothGpsReceiver BluetoothGPS = null;

    /**
     * Counter with a start value of 9999; JustDoit adds one and DontDoit returns it, so after two
     * JustDoit calls DontDoit gives 10001.
     */
    private static int m_nRegStatus = 9999;

    // Ratios between the engine's bitmap size and the device display size.
    public static float OnTouchThreshold_X = 0.0F;
    /**
     * OnTouchThreshold_X and _Y are engine bitmap size over display size, set in GetDisplayPixels;
     * pre_setMouseMessage multiplies touch points by them, so a 640-pixel bitmap width on a
     * 1280-pixel display turns touch x 1000 into 500.
     */
    public static float OnTouchThreshold_Y = 0.0F;
    /**
     * OnScaleThreshold_X and _Y are the inverse ratios, used by Jni_GetSrnCoordinateByJava to map
     * engine screen points back to display pixels; with the figures above the factor is 2.0.
     */
    public static float OnScaleThreshold_X = 0.0F;
    public static float OnScaleThreshold_Y = 0.0F;

    private static final String CHARSET = "ASCII";
    private static final String RIFF_HEADER = "RIFF";
    private static final String WAVE_HEADER = "WAVE";
    private static final String FMT_HEADER = "fmt ";
    private static final String DATA_HEADER = "data";
    /**
     * Length of the fixed WAV header that readHeader reads in one call; GetOffsetSize adds it to
     * the data size.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * Format values that readHeader extracts; dataSize is the PCM byte count that readWavPcm
     * allocates and that playStatic uses as its minimum buffer size and cache key.
     */
    public static class WavHeader {
        public WavHeader(int s, int c, int bib, int d) {
            sampleRate = s;
            channels = c;
            bitsPerSample = bib;
            dataSize = d;
        }

        public int sampleRate;
        public int channels;
        public int bitsPerSample;
        public int dataSize;
    }

    /**
     * Interruptions are only printed, so the caller carries on as if the full delay had passed
     * even when it ends early.
     */
    private static void Sleep(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports true when there is an active network that is connected or still connecting; with no
     * active network the result is false.
     */
    public static boolean checkConnection(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        boolean isAvailable = false;
        if ((activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    public static void ClearSearchKeyWord() {
        strSearchKeyWord = "";
    }

    public static void SetSearchKeyWord(String strkeyword) {
        strSearchKeyWord = strkeyword;
    }

    public static String GetSearchKeyWord() {
        return strSearchKeyWord;
    }

    public static void JustDoit() {

        m_nRegStatus++;
    }

    public static int DontDoit() {

        return m_nRegStatus;
    }

    /**
     * Maps loc_status to a native state code; for example status 1 sends updateLocationInfo(86)
     * and clears m_bGPSUpdataStatus, while a status outside 0 to 2 sends nothing and leaves the
     * flag unchanged.
     */
    static void UpdateGPS() {
        if (loc_status == 0) {
            updateLocationInfo(0);
            m_bGPSUpdataStatus = false;
        }
        if (loc_status == 1) {
            updateLocationInfo(86);
            m_bGPSUpdataStatus = false;
        }

        if (loc_status == 2) {
            updateLocationInfo(65);
            m_bGPSUpdataStatus = true;
        }

    }

    /**
     * For status 0 the fix fields are zeroed and location is reset before UpdateGPS runs, so the
     * engine never receives a stale position together with a no-fix state.
     */
    public static void UpdateGPSStatus(int status) {
        loc_status = status;
        if (loc_status == 0) {
            accuracy = 0;
            angle = 0;
            latitude = 0;
            longitude = 0;
            altitude = 0;
            speedkm = 0;
            if (location != null) {
                location.reset();
            }
        }

        UpdateGPS();
    }

    /**
     * Returns true whenever a LocationManager exists, even if neither provider is enabled. GPS
     * updates are asked for with no minimum time or distance, network updates at most once per
     * 1000 ms, and both go to the same listener.
     */
    public static boolean requestAndroidLocationUpdate(GpsLocationListener onLocationListener) {

        boolean result = false;


        if (locationManager != null) {
            result = true;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String provider = LocationManager.GPS_PROVIDER;
                int minTime = 0;
                int minDistance = 0;

                locationManager.requestLocationUpdates(provider, minTime, minDistance, onLocationListener);
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                String provider = LocationManager.NETWORK_PROVIDER;
                int minTime = 1000;
                int minDistance = 0;

                locationManager.requestLocationUpdates(provider, minTime, minDistance, onLocationListener);
            }
        }
        return result;
    }

    public static boolean removeAndroidLocationUpdates(GpsLocationListener onLocationListener) {
        boolean result = false;
        // The status listener is given 99 even when locationManager is null and nothing is
        // unregistered.
        gpsStatusListener.handleGpsStatus(99);

        if (locationManager != null) {
            result = true;
            locationManager.removeUpdates(onLocationListener);
        }

        return result;
    }

    /**
     * Replays a recorded sample as if it were a live fix; stamping GPS_TIMER here keeps
     * updateTimer from treating the replay as a lost signal.
     */
    public static void SetGPSRecordData(GpsLogger.GpsSample sample) {
        GPS_TIMER = SystemClock.elapsedRealtime();
        m_bGPSUpdataStatus = true;
        loc_status = sample.status;
        angle = sample.angle;
        latitude = sample.latitude;
        longitude = sample.longitude;
        altitude = sample.altitude;
        speedkm = sample.speedKm;
        accuracy = sample.accuracy;
        utctime = sample.utcTime;
        UpdateGPS();
    }

    /**
     * p.x is stored in height and p.y in width, and the ratios are taken against Papago.dm; for
     * example p = (480, 800) on a 1600-pixel-wide display gives OnTouchThreshold_X 0.5 and
     * OnScaleThreshold_X 2.0.
     */
    public static void GetDisplayPixels(Point p) {
        height = p.x;
        width = p.y;

        OnTouchThreshold_X = (float) width / (float) Papago.dm.widthPixels;
        OnTouchThreshold_Y = (float) height / (float) Papago.dm.heightPixels;
        OnScaleThreshold_X = (float) Papago.dm.widthPixels / (float) width;
        OnScaleThreshold_Y = (float) Papago.dm.heightPixels / (float) height;
    }

    /**
     * Reads the CID of the SD card in slot mmc1.
     *
     * @return the CID, or null when it cannot be read.
     */
    public static String GetSDCardID() {
        // Takes the first entry in the mmc1 folder whose name starts with "mmc1:" and reads its
        // cid file; if no entry matches, the initial empty string is returned rather than null.
        String strSDCardID = "";

        File file = new File("/sys/class/mmc_host/mmc1");
        if (true == file.exists()) {

            for (String curFile : file.list()) {
                // The length test comes first so that substring cannot throw on entry names
                // shorter than five characters.
                if (curFile.length() < "mmc1:".length()
                        || curFile.substring(0, "mmc1:".length()).compareTo("mmc1:") != 0) {
                    continue;
                }

                // Read SDCARD ID.
                strSDCardID = FileUtils.readTextFile("/sys/class/mmc_host/mmc1/"
                        + curFile + "/cid");
                if (0 == strSDCardID.length()) {
                    return null;
                }
                break;
            }
            return strSDCardID;
        }

        return null;
    }

    /**
     * May switch Wi-Fi on and sleep on the calling thread up to three times for 3000 ms each, 9 s
     * in all, before reading the MAC address. Separators are removed, so "AA:BB:CC:DD:EE:FF"
     * becomes "AABBCCDDEEFF". The result is never null; a missing address yields "".
     */
    public static String GetWifiMacAddress() {
        boolean isDisableWifi = false;

        WifiManager wifiMgr = (WifiManager) (mActivity
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE));

        // Check Wifi status.
        if (wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                isDisableWifi = true;
            }
            wifiMgr.setWifiEnabled(true);
            Sleep(3000);
        }

        // Wait for Wifi Enabled.
        if (wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLED
                && wifiMgr.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
            Sleep(3000);
        }

        WifiInfo wifiinfo = null;
        String wifiMacAdd = "";

        wifiinfo = wifiMgr.getConnectionInfo();
        wifiMacAdd = wifiinfo.getMacAddress();

        // A null address triggers one more enable and wait, and it marks Wi-Fi to be switched off
        // again at the end.
        if (wifiMacAdd == null) {
            isDisableWifi = true;
            wifiMgr.setWifiEnabled(true);
            Sleep(3000);
            wifiinfo = wifiMgr.getConnectionInfo();
            wifiMacAdd = wifiinfo.getMacAddress();
        }

        if (wifiMacAdd != null) {
            StringBuilder sb = new StringBuilder();

            // Addresses without a colon are split on dots instead, so "aabb.ccdd.eeff" becomes
            // "aabbccddeeff".
            if ((wifiMacAdd
                    .indexOf(":")) == -1) {
                String[] sl = wifiMacAdd.split("\\.");
                for (int x = 0; x < sl.length; x++) {
                    sb.append(sl[x]);
                }
                wifiMacAdd = sb.toString();
            } else {
                String[] sl = wifiMacAdd.split(":");
                for (int x = 0; x < sl.length; x++) {
                    sb.append(sl[x]);
                }
                wifiMacAdd = sb.toString();
            }
        }

        // Restores the off state when this method turned Wi-Fi on, including the case where the
        // address first came back null.
        if (isDisableWifi) {
            wifiMgr.setWifiEnabled(false);
            isDisableWifi = false;
        }


        return wifiMacAdd != null ? wifiMacAdd : "";
    }

    /**
     * Returns "" when the device has no Bluetooth adapter; otherwise whatever the adapter reports.
     */
    public static String GetBlueToothAddress() {
        String strBlueToothAddress = "";

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {
            strBlueToothAddress = mBluetoothAdapter.getAddress();
        }

        return strBlueToothAddress;
    }

    public static String GetAndroidID() {
        String secureAndroidID = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return secureAndroidID;
    }

    public static com.prilaren.audio.TtsPlayStream GetPlayStremaAudio() {
        return Papago.PrilarenEngine;
    }

    /**
     * Removes any pending run of Mainproc from MainProcehandler.
     */
    public static void StopPAPAGOJNIProc() {

        MainProcehandler.removeCallbacks(Mainproc);
    }

    /**
     * Clearing first keeps at most one pending copy queued; Mainproc does not post itself again,
     * so each call produces one run 100 ms later.
     */
    public static void ReStartJNIProc() {
        StopPAPAGOJNIProc();
        MainProcehandler.postDelayed(Mainproc, 100L);

    }

    /**
     * Builds a short device id and falls back through Wi-Fi MAC, SD card CID, Bluetooth address
     * and Wi-Fi MAC again, stopping at the first step that returns non-null. With no activity it
     * returns "". With every step null it returns "N/A".
     */
    public static String getIMEI() {
        if (mActivity != null) {

            TelephonyManager tManager = (TelephonyManager) mActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tManager != null) {
                m_nDeviceIDType = DEVICEID_TYPE_IMEI;
            } else {
                strIMEI = null;
            }

            if (strIMEI == null) {
                strIMEI = GetWifiMacAddress();
                if (strIMEI != null) {
                    m_nDeviceIDType = DEVICEID_TYPE_WIFIMACADDRESS;
                }
                m_nDeviceIDType = DEVICEID_TYPE_SDCARDID;
            }

            if (strIMEI == null) {
                strIMEI = GetSDCardID();
                if (strIMEI != null) {
                    m_nDeviceIDType = DEVICEID_TYPE_SDCARDID;
                }
                m_nDeviceIDType = DEVICEID_TYPE_BLUETOOTHADDRESS;
            }

            if (strIMEI == null) {
                strIMEI = GetBlueToothAddress();
                if (strIMEI != null) {
                    m_nDeviceIDType = DEVICEID_TYPE_BLUETOOTHADDRESS;
                }
                m_nDeviceIDType = DEVICEID_TYPE_ANDROIDID;
            }

            if (strIMEI == null) {
                strIMEI = GetWifiMacAddress();
                if (strIMEI != null) {
                    m_nDeviceIDType = DEVICEID_TYPE_ANDROIDID;
                }
            }

            // Only the last 8 characters are kept.
            if (strIMEI == null) {
                strIMEI = "N/A";
            } else {
                // In case strIMEI is too long.
                int iLength = strIMEI.length();
                // Keeps the last eight characters; "AABBCCDDEEFF" (12 characters) becomes
                // substring(4, 12), "CCDDEEFF", and an id of eight or fewer characters stays as it
                // is.
                if (iLength >= 8) {
                    strIMEI = strIMEI.substring(iLength - 8, iLength);
                }
            }
        } else {
            strIMEI = "";
        }

        return strIMEI;
    }

    /**
     * Brings up the engine in a fixed order: timers and display data, location services, a device
     * id given to jniGetImei, then jniInit. Only when jniInit succeeds are the AudioTrack cache,
     * the init flag, the audio worker, the last known location and the POI layer table set up. A
     * false return leaves init false and the cache null.
     */
    @SuppressLint("MissingPermission")
    @SuppressWarnings("deprecation")
    public static boolean init(Papago r) {
        sdf_timezone_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        /* start gps_satellite feature */
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 3000);
        /* end gps_satellite feature */
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager service = (WindowManager) r.getSystemService(Context.WINDOW_SERVICE);
        Display d = service.getDefaultDisplay();
        d.getMetrics(dm);
        // Save dpi.
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;

        // Get width and height
        width = Papago.screenWidth;
        height = Papago.screenHeight;

        pixel_format = d.getPixelFormat();
        asset_manager = r.getAssets();

        locationManager = (LocationManager) r.getSystemService(Context.LOCATION_SERVICE);

        // GNSS status callbacks exist only from API level 24, so older devices get no satellite
        // callback from here.
        if (Build.VERSION.SDK_INT >= 24) {
            locationManager.registerGnssStatusCallback(gnssStatusListener);
        }

        mVibrator = (Vibrator) r.getSystemService(Context.VIBRATOR_SERVICE);

        TelephonyManager tManager = (TelephonyManager) r
                .getSystemService(Context.TELEPHONY_SERVICE);

        // mActivity must be assigned before the fallback chain, because GetWifiMacAddress reads it
        // without a null check.
        mActivity = r;
        if (tManager != null) {
            m_nDeviceIDType = DEVICEID_TYPE_IMEI;
        } else {
            strIMEI = null;
        }

        if (strIMEI == null) {
            strIMEI = GetWifiMacAddress();
            if (strIMEI != null) {
                m_nDeviceIDType = DEVICEID_TYPE_WIFIMACADDRESS;
            }
            m_nDeviceIDType = DEVICEID_TYPE_SDCARDID;
        }

        if (strIMEI == null) {
            strIMEI = GetSDCardID();
            if (strIMEI != null) {
                m_nDeviceIDType = DEVICEID_TYPE_SDCARDID;
            }
            m_nDeviceIDType = DEVICEID_TYPE_BLUETOOTHADDRESS;
        }

        if (strIMEI == null) {
            strIMEI = GetBlueToothAddress();
            if (strIMEI != null) {
                m_nDeviceIDType = DEVICEID_TYPE_BLUETOOTHADDRESS;
            }
            m_nDeviceIDType = DEVICEID_TYPE_ANDROIDID;
        }

        if (strIMEI == null) {
            strIMEI = GetWifiMacAddress();
            if (strIMEI != null) {
                m_nDeviceIDType = DEVICEID_TYPE_ANDROIDID;
            }
        }

        // Reached only when every id source returned null; init then fails before any native call
        // is made.
        if (strIMEI == null) {
            strIMEI = "N/A";
            HelperUtil.logError(StrLogTag, "strIMEI == null");
            return false;
        }

        // The engine receives the device id before jniInit runs.
        jniGetImei(strIMEI);
        HelperUtil.logError(StrLogTag, "NAVI_FOLDER =" + Papago.naviFolderPath);
        // When jniInit returns false, init returns false at once, skipping the audio cache, the
        // init flag and the worker thread.
        if (jniInit(Papago.naviFolderPath, "R51_09Q204_"))
            ;
        else {

            return false;
        }

        // call open AudioTrack
        s_mAudioTrackStore = new HashMap<String, AudioTrack>();
        init = true;
        // A Thread can be started only once, so the NEW check lets init run again without an
        // IllegalThreadStateException; as a daemon it does not keep the process alive.
        if (audioTrackThread.getState() == Thread.State.NEW) {
            audioTrackThread.setDaemon(true);
            audioTrackThread.start();
        }
        HelperUtil.logInfo(StrLogTag, "JNI init = true");

        // 取得上一次所得資訊
        Location gps_lastknow = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network_lastknow = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // Prefers the fix with the later time and picks network on a tie; for example GPS 1000 and
        // network 2000 pick network, and both 1500 also pick network.
        if (gps_lastknow != null & network_lastknow != null) {
            location = gps_lastknow.getTime() <= network_lastknow.getTime() ? network_lastknow
                    : gps_lastknow;
        } else if (gps_lastknow != null) {
            location = gps_lastknow;
        } else if (network_lastknow != null) {
            location = network_lastknow;
        }

        // A failure while reading the layer resource is ignored, and init still returns true with
        // whatever NewLayerResult holds.
        try {
            getNewLayerData();
        } catch (IOException e) {
        }
        return true;
    }

    native static boolean jniInit(String path, String pass);

    public native static void jniExit();

    native static void jniGetImei(String imei);


    // *********************************************************************************************
    // *************************************** GPS ******************************************
    // *********************************************************************************************
    static native void updateLocationInfo(int state);

    public static native void updateGpsSatellite(int total, int fixed, int s1_Prn, int s1_Elevation, int s1_Azimuth,
                                                 int s1_SNR);

    public static native void updateBatteryStatus(int nLevel);


    static native void setMouseMove(int action, int x, int y, int id);

    public static native void updateMap();

    public static native void Jni_updateMap(ByteBuffer buffer);

    public static native void Jni_process_touch(int action, int x, int y, int x2, int y2);

    public static native int getJniInitFailCode();

    public static native void commandxPaPaGO(int command, String strParam, int nParam1, int nParam2);

    /**
     * true sets range 250 and limit 100 and schedules one run of ultimaupdate_Timer after 20 s;
     * the runnable does not repost itself, so each true call yields one update. false cancels a
     * pending run.
     */
    public static void EnableUltimaLocationUpdate(boolean bflag) {
        if (bflag) {
            Ultima_OOM_API.setUpdateRange(250);
            Ultima_OOM_API.setUpdateLimit(100);

            ultimaupdate_handler.postDelayed(ultimaupdate_Timer, 20000);

        } else {
            ultimaupdate_handler.removeCallbacks(ultimaupdate_Timer);
        }
    }

    public static boolean isRunUpdateKPI = false;

    /**
     * true starts one delayed run after 30 s only while isRunUpdateKPI is false; every other call,
     * including a second true, cancels pending runs and clears the flag.
     */
    public static void EnableUpdateEagoKPI(boolean bflag) {
        if (bflag && !isRunUpdateKPI) {
            isRunUpdateKPI = true;
            ultimaupdate_handler.postDelayed(update_eago_kpi_Timer, 30000);
        } else {
            ultimaupdate_handler.removeCallbacks(update_eago_kpi_Timer);
            update_eago_kpi_handler.removeCallbacks(update_eago_kpi_Timer);
            isRunUpdateKPI = false;
        }
    }


    public static native void stopPlayVideo();

    public static native void jniUpdateLayout();

    /**
     * layoutstatus is 0 before the first call, 1 for landscape and 2 for portrait. The bitmap is
     * recycled and resized only when the orientation flips; for example 800 × 480 gives status 1.
     * With equal width and height the first call sets 2, and later calls never flip it.
     */
    public static void setBitMaplayout() {
        if (layoutstatus == 0) {
            ShareBitmapView.resize(width, height);
            if (width > height) {
                layoutstatus = 1;
            } else {
                layoutstatus = 2;
            }
        } else {
            if (layoutstatus == 1 && width < height) {
                if (ShareBitmapView.bitmap != null) {
                    ShareBitmapView.bitmap.recycle();
                    ShareBitmapView.bitmap = null;
                }
                ShareBitmapView.resize(width, height);
                layoutstatus = 2;

            } else if (layoutstatus == 2 && width > height) {
                if (ShareBitmapView.bitmap != null) {
                    ShareBitmapView.bitmap.recycle();
                    ShareBitmapView.bitmap = null;
                }
                ShareBitmapView.resize(width, height);
                layoutstatus = 1;
            }
        }
    }

    /**
     * Both keys live in the activity's private preferences, and commit writes them before the
     * setter returns.
     */
    private static final String REG_INFO_KEY = "REG_INFO_TD";
    private static final String PIONEER_REG_INFO = "PIONEER_REG_INFO_KEY_REG_INFO";

    public static void SetAuthCodePioneerReginfo(boolean bval) {
        SharedPreferences.Editor mEditor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();

        mEditor.putBoolean(PIONEER_REG_INFO, bval);
        mEditor.commit();
    }

    public static boolean GetAuthCodePioneerReginfo() {
        SharedPreferences mEditor = mActivity.getPreferences(Context.MODE_PRIVATE);

        return mEditor.getBoolean(PIONEER_REG_INFO, false);
    }

    /**
     * Reads the header and all PCM, then chooses playback by file name: Click01 clips play from
     * the static cache for 53 ms, VolumeAdjust for 100 ms, StartUP on a background task, and
     * anything else streams. Errors are logged, and the finally block closes the stream again;
     * closing twice is harmless.
     */
    public static void PlaySound(String sounddata) {
        FileInputStream fi = null;
        try {
            File file = new File(sounddata);
            fi = new FileInputStream(file);
            HelperUtil.logError(StrLogTag, "PlaySound File = " + sounddata);
            WavHeader wh = readHeader(fi);
            byte[] w = readWavPcm(wh, fi);
            // The checks are tested in this order, so a path containing more than one of these
            // names takes the first match.
            if (sounddata.contains("Click01.")) {
                playStatic(wh, w, true, 53);
                fi.close();


            } else if (sounddata.contains("VolumeAdjust.")) {
                playStatic(wh, w, true, 100);
                fi.close();

            } else if (sounddata.contains("StartUP.")) {
                // 開機
                new PlaySoundTask().execute(new String[]{sounddata});
            } else {
                playStream(wh, w);
                fi.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            HelperUtil.logDebug(StrLogTag, "FileNotFoundException !!!!!!!!!!" + sounddata);
        } catch (IOException e) {
            e.printStackTrace();
            HelperUtil.logDebug(StrLogTag, "IOException !!!!!!!!!!" + sounddata);
        } finally {
            FileUtil.closeQuietly(fi);
        }
    }

    static void PlaySoundBlock(String sounddata) {

        PlayPCMBlock(sounddata);
    }

    /**
     * Copying into a new String gives each caller its own monitor, so the worker's notify wakes
     * only this caller. The lock is held from put until wait releases it, and the worker needs
     * that lock to notify, so a clip that finishes quickly cannot notify before the wait starts.
     */
    static void PlayPCMBlock(String r) {
        try {
            String waitPlayWav = new String(r);
            synchronized (waitPlayWav) {
                audioTrackQueue.put(waitPlayWav);
                waitPlayWav.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * The one consumer of audioTrackQueue, started with the engine: it plays each path as
     * PlaySound does, then notifies on that same string so its PlayPCMBlock caller returns.
     */
    static final Thread audioTrackThread = new Thread("audioTrackQueue") {
        @Override
        public void run() {
            try {
                while (true) {
                    // take blocks until a path arrives; an interrupt ends the loop and the thread.
                    String r = audioTrackQueue.take();
                    PlaySound(r);
                    synchronized (r) {
                        r.notify();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    };

    /**
     * Reads 44 bytes little-endian: format at offset 20, channels at 22, rate at 24, bits at 34,
     * then a chunk id at 36 and its size at 40. checkFormat only logs, so out-of-range values are
     * still returned.
     */
    public static WavHeader readHeader(InputStream stream) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        stream.read(buffer.array(), buffer.arrayOffset(), buffer.capacity());
        ((Buffer) buffer).rewind();
        buffer.get(new byte[4], buffer.position(), 4);
        ((Buffer) buffer).position(20);
        short format = buffer.getShort();
        checkFormat(format == 1, "Unsupported encoding: " + (int) format);
        short channels = buffer.getShort();
        checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + (int) channels);
        int rate = buffer.getInt();
        checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: " + rate);
        ((Buffer) buffer).position(buffer.position() + 6);
        short bits = buffer.getShort();
        checkFormat(bits == 16 || bits == 8, "Unsupported bits: " + (int) bits);
        // 1635017060 is the "data" chunk id read as a little-endian int.
        while (buffer.getInt() != 1635017060) {
            HelperUtil.logDebug("papagoActivity", "Skipping non-data chunk");
            // The stream is already past the 8-byte header of this chunk, so skipping its size
            // lands on the next chunk; for example a 26-byte chunk at offset 36 is skipped from 44
            // to 70, and the next 8 bytes give the next id and size.
            stream.skip(buffer.getInt());
            ((Buffer) buffer).rewind();
            stream.read(buffer.array(), buffer.arrayOffset(), 8);
            ((Buffer) buffer).rewind();
        }
        int dataSize = buffer.getInt();
        checkFormat(dataSize > 0, "wrong datasize: " + dataSize);
        return new WavHeader(rate, channels, bits, dataSize);
    }

    /**
     * Makes a single read call into a buffer of dataSize bytes; if fewer bytes arrive, the rest of
     * the array stays zero.
     */
    public static byte[] readWavPcm(WavHeader header, InputStream stream) throws IOException {
        byte[] data = new byte[header.dataSize];
        stream.read(data, 0, data.length);
        return data;
    }

    /**
     * The buffer is at least dataSize bytes so the whole clip fits in static mode, and the track
     * stops after playTimeMs, which cuts longer clips. Uncached tracks are released after use.
     * Cached tracks stay in s_mAudioTrackStore.
     */
    public static void playStatic(WavHeader header, byte[] data, boolean useCache, int playTimeMs) {
        int encoding = header.bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(header.sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding);
        int bufferSize = minBufferSize <= header.dataSize ? header.dataSize : minBufferSize;
        if (!useCache) {
            AudioTrack track = new AudioTrack(PPG_AudioStreamType, header.sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding, bufferSize, AudioTrack.MODE_STATIC);
            WAV_time++;
            track.write(data, 0, data.length);
            track.play();
            try {
                Thread.sleep(playTimeMs);
            } catch (InterruptedException e) {
            }
            track.stop();
            WAV_time--;
            WAV_LastTime = System.nanoTime() / al_nano2milli;
            track.release();
        } else {
            // For example 22050 Hz, 16 bits, 4410 bytes gives
            // "22050Hz_16bits_MONO:STATIC_buf4410"; PCM is written only when the track is created,
            // and later calls with the same key replay that stored data through reloadStaticData.
            String key = header.sampleRate + "Hz_" + header.bitsPerSample + "bits_MONO:STATIC_buf" + header.dataSize;
            AudioTrack track = s_mAudioTrackStore.get(key);
            if (track == null) {
                track = new AudioTrack(PPG_AudioStreamType, header.sampleRate,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding, bufferSize, AudioTrack.MODE_STATIC);
                HelperUtil.logDebug("papagoActivity", "AudioTrack map add: " + key);
                s_mAudioTrackStore.put(key, track);
                track.write(data, 0, data.length);
            } else {
                track.reloadStaticData();
            }
            WAV_time++;
            track.play();
            try {
                Thread.sleep(playTimeMs);
            } catch (InterruptedException e) {
            }
            track.stop();
            WAV_time--;
            WAV_LastTime = System.nanoTime() / al_nano2milli;
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap; a nine-patch is drawn at its intrinsic size, using
     * ARGB_8888 unless it is opaque, in which case RGB_565; any other drawable type gives null.
     */
    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof NinePatchDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * One streaming track is kept per sample rate and bit depth, for example
     * "16000Hz_16bits_MONO:STREAM". write blocks until all data is queued, and stop in stream mode
     * lets the queued audio finish. The track is kept for reuse and never released here.
     */
    public static void playStream(WavHeader header, byte[] data) {
        int encoding = header.bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(header.sampleRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding);
        String key = header.sampleRate + "Hz_" + header.bitsPerSample + "bits_MONO:STREAM";
        AudioTrack track = s_mAudioTrackStore.get(key);
        if (track == null) {
            track = new AudioTrack(PPG_AudioStreamType, header.sampleRate,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, encoding, minBufferSize, AudioTrack.MODE_STREAM);
            HelperUtil.logDebug("papagoActivity", "AudioTrack map add: " + key);
            s_mAudioTrackStore.put(key, track);
        }
        WAV_time++;
        track.play();
        track.write(data, 0, data.length);
        track.stop();
        WAV_time--;
        WAV_LastTime = System.nanoTime() / al_nano2milli;
    }

    /**
     * Only logs the message; invalid input is not rejected.
     */
    public static void checkFormat(boolean valid, String message) {
        if (!valid) {
            HelperUtil.logDebug("papagoActivity", "WavException: " + message);
        }
    }

    /**
     * Prefixes "/." to the device manufacturer string, so a manufacturer "X" gives "/.X".
     */
    public static String GetFileName() {
        return "/." + Build.MANUFACTURER;
    }

    /**
     * Returns the header's data size plus 44, for example 1000 bytes of PCM gives 1044; a missing
     * or unreadable file gives 0.
     */
    public static int GetOffsetSize() {
        String path = Jni_GetVirusPath();
        try {
            File file = new File(path);
            FileInputStream fi = new FileInputStream(file);
            try {
                return readHeader(fi).dataSize + HEADER_SIZE;
            } finally {
                fi.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            HelperUtil.logDebug(StrLogTag, "FileNotFoundException !!!!!!!!!!" + path);
        } catch (IOException e) {
            e.printStackTrace();
            HelperUtil.logDebug(StrLogTag, "FileNotFoundException !!!!!!!!!!" + path);
        }
        return 0;
    }

    public static void SetReginfo(int nDay) {
        SharedPreferences.Editor mEditor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        mEditor.putInt(REG_INFO_KEY, nDay);
        mEditor.commit();
    }

    /**
     * -99 is returned when SetReginfo has never stored a value.
     */
    public static int GetReginfoTDay() {
        return mActivity.getPreferences(Context.MODE_PRIVATE).getInt(REG_INFO_KEY, -99);
    }

    public static String GetReplaceRString(int resId) {
        return mActivity.getResources().getString(resId);
    }

    static void AppExit() {
        Papago.exitApp();
    }

    /**
     * Any non-zero value enables satellite reading, and UpdateGPS then resends the current GPS
     * state.
     */
    static void EnableGpsSatellite(int enable) {
        if (enable == 0) {
            m_bEnableReadSatellite = false;
        } else {
            m_bEnableReadSatellite = true;
        }
        UpdateGPS();
    }

    /**
     * Waits 1 ms, vibrates 1 ms, waits 40 ms, vibrates 41 ms; -1 means the pattern plays once.
     */
    static void SimulateButtonVibrate() {
        long thePattern[] = {1, 1, 40, 41};
        mVibrator.vibrate(thePattern, -1);
    }

    /**
     * EditNumber, ShowInput and HideInput pass input modes 2, 1 and 0 to Papago.requestInput, and
     * SysDialog uses 6.
     */
    static void EditNumber(String szTitle, int nMaxInputLen) {
        Papago.requestInput(szTitle, nMaxInputLen, 2);
    }

    static void ShowInput(String szTitle, int nMaxInputLen) {
        Papago.requestInput(szTitle, nMaxInputLen, 1);
    }

    static void HideInput() {
        Papago.requestInput("discard", 0, 0);
    }

    static void StartDownloadTMCFile(String url, String TMCSavePath) {
        // TMCSavePath is the file's path (getTMCPath); downloadTmcFile takes its folder and name
        mActivity.downloadTmcFile(new File(TMCSavePath).getParent(), new File(TMCSavePath).getName());
    }

    static void StopDownloadTMCFile() {
        mActivity.doNothing();
    }

    /**
     * ACTION_CALL dials at once rather than opening the dialer, so the app needs the CALL_PHONE
     * permission.
     */
    static void MakeCall(String d) {
        HelperUtil.logDebug(StrLogTag, "MakeCall" + d + " ...");
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + d));
        mActivity.startActivity(intent);
    }

    /**
     * Type 1 shows OK only and type 2 shows OK and Cancel; any other type keeps the button texts
     * from the previous call. The texts are stored before requestInput mode 6 and checkJob are
     * called.
     */
    static void SysDialog(String sTitle, String sMsg, int nType) {
        mSysDialog_Title = sTitle;
        mSysDialog_Content = sMsg;
        switch (nType) {
            case 1:

                mSysDialog_PosBtnText = (String) mActivity.getResources().getText(
                        R.string.alert_dialog_ok);
                mSysDialog_PNegBtnText = null;

                break;
            case 2:

                mSysDialog_PosBtnText = (String) mActivity.getResources().getText(
                        R.string.alert_dialog_ok);
                mSysDialog_PNegBtnText = (String) mActivity.getResources().getText(
                        R.string.alert_dialog_cancel);

                break;
            default:
                break;
        }

        Papago.requestInput(null, 0, 6);
        mActivity.checkJob();

    }

    /**
     * Copied to a local so a concurrent reset to null between the check and the send cannot cause
     * a NullPointerException.
     */
    static void NaviDialog(int type) {
        Handler h = hNaviSceneHandler;
        if (h != null) {
            h.sendEmptyMessage(type);
        }
    }

    static boolean IsAPKAuthorized() {
        return !EngineeringModeDialog.isUnauthorized();
    }

    public static native void Jni_FooInit(String strPathName, String strVersion);

    public native static void Jni_GoHome();

    public native static void Jni_GoOffice();

    public native static void Jni_GoFindAddr();

    public native static void Jni_GoFindPOI();

    public native static void Jni_GoMyPOIList();

    public native static void Jni_GoFindTel();

    public native static void Jni_GoGPSStatus();

    public native static void Jni_GoNearByPOI();

    public native static void Jni_GoBrowserMap();

    public native static void Jni_GoBackJob();

    public native static int Jni_IsHome();

    public native static int Jni_IsOffice();

    public native static javaSGisObjects Jni_GetDestinationPoint();

    public native static javaSOption Jni_GetPPGOption();

    public native static void Jni_SetPPGOption(javaSOption new_op);

    public native static void Jni_ResetPPGOption();

    public native static int Jni_GetRoadTypeforAction(javaSGisObjects sgis);

    // *** Navi Function
    public native static void Jni_StartNavigation();
    // *** End Navi Function

    public native static void Jni_StartSimulation();

    public native static void Jni_StopSimulation();

    public native static boolean Jni_IsSimulation();

    public native static void Jni_SetSimulationSpeed(int iSpeed);

    public native static int Jni_GetSimulationSpeed();

    public native static void Jni_StartCheckAmbiguous();

    public native static void Jni_RoutingNaviEnd();

    public native static void Jni_FindFunction(int type);

    public native static void Jni_GetFilterTBookDetail(String keyword, String category, int nLocalPage,
                                                       int nLocalViewZize);

    public native static void Jni_GerRecentData();

    public native static void Jni_ReInitPAPAGO(String szPAPAGO_resource_folder);

    public native static void Jni_SaveUserData();

    public native static void Jni_SetBackgroundNaviFunction(int nFunction);

    public native static int Jni_ComputeETAbyMinutes();

    public static void SetRoutingBar(int value) {
        g_nstatus = value;
    }

    public static int g_nstatus = 0;

    /**
     * Logs only when the progress value changes; starting from 0, the calls 3, 3, 4 log twice. All
     * three fields are updated on every call.
     */
    public static void SetRoutingProcess(int nProcs, int nMaxVal) {
        if (old_prov != nProcs) {
            HelperUtil.logDebug(StrLogTag, "nProcs=[" + nProcs + "]");
        }
        old_prov = nProcs;
        g_nProV = nProcs;
        g_nMaxV = nMaxVal;
    }

    public static String strRoutingErrMsg = "";
    public static int g_nProV = 1;
    public static int g_nMaxV = 1;
    private static int old_prov = 0;

    public static void OpneNaviSceneRouteFialMsg(String sZRoutingErrMsg) {
        strRoutingErrMsg = sZRoutingErrMsg;
    }

    public static native javaSGisObjects Jni_GetStartPoint();

    public static native javaSGisObjects Jni_GetScreenObject();

    public static native javaSPoint Jni_GetPushPinPoint();

    public static native javaSPoint Jni_GetHighLightPoint();

    public static native javaSPoint Jni_GetGisCoordinate(javaSPoint srn);

    public static native javaSPoint Jni_GetSrnCoordinate(javaSPoint srn);

    /**
     * Converts a point to engine screen coordinates, then scales them to display pixels in place;
     * Pntx 300 with OnScaleThreshold_X 2.0 becomes 600, and fractions are truncated.
     */
    public static javaSPoint Jni_GetSrnCoordinateByJava(javaSPoint gis) {
        javaSPoint srn = Jni_GetSrnCoordinate(gis);
        srn.Pntx = (int) (srn.Pntx * OnScaleThreshold_X);
        srn.Pnty = (int) (srn.Pnty * OnScaleThreshold_Y);
        return srn;
    }

    public static native void Jni_GetRouteResultData();

    public static native void Jni_GetPath_FindPOILayerResult(int pressIndex, int pageIndex);

    public static native void Jni_GetMyPOIData();

    public native static void Jni_GetTMCResultData();

    public static native void Jni_StopNavigation();

    // ************ GPS credit Check ****************************************
    public static native boolean Jni_CheckRegisterCode();

    public static native String Jni_GetRealRegCode();

    public static native void Jni_SetRegisterCode(String str);

    public static native int Jni_GetRegTdate();

    public static native void Jni_MapBrowserHeart();

    public static native void Jni_MapBrowsesSetHeart(javaSPoint ptSet);

    public static native void Jni_MapBrowserNavi();

    public static native void Jni_MapBrowserAddPoi();

    public static native javaSMyPOIInfo Jni_MapBrowserGetPOI();

    public static native javaSMyPOIInfo Jni_MapBrowserGetPushPin();

    public static native void Jni_MapBrowserNear();

    public static native void Jni_MapBrowserNearByPnt(int x, int y);

    public static native void Jni_NaviMapCar2D();

    public static native void Jni_NaviMapCar3D();

    public static native void Jni_NaviMapCarNaviStop();

    public static native int Jni_GetNaviMapCarMode();

    public static native int Jni_SwitchNaviMapCarMode(int nMode);

    public static native void Jni_NaviMapNavi();

    public static native void Jni_NaviMapToNavi(javaSGisObjects obj);

    public static native void Jni_NaviMapNearBy();

    public static native void Jni_NaviMapAddMyPOI();

    public static native void Jni_NaviMap2DNorthMap();

    public static native javaSRipeGPSInfo Jni_GetNaviGPSInfo();

    public static native int Jni_GetNaviPanMode();

    public static native int Jni_NaviGetSpeed();

    public static native javaSGPSRawData Jni_NaviMapGetGpsRawData();

    public static native String Jni_NaviGetScaleUnit();

    public static native int Jni_GetRampMode();

    public static native javaSNaviRouteInfo Jni_GetNaviMapRouteInfo();

    public static native javaSNaviStickyResult Jni_NaviGetStickyResult();

    public static native javaSSpeedCamera Jni_GetSpeedWarningObj();

    public native static void Jni_AddPoiByData(javaSIPOIInfo poi);

    public native static void Jni_UpdatePoiByData(javaSIPOIInfo poi, boolean breplace);

    public native static void Jni_UpdateMyPOI(int iIndex, javaSMyPOIInfo poi);

    public static native boolean Jni_StartGPS(int nDrawIndex);

    public static native int Jni_InitialBluetoothGPS();

    public native static void Jni_CoordinateFinishtoBrowserMap(long x, long y);

    public native static void Jni_UltimaEventBrowserMap(long x, long y);

    public static native void Jni_GetMyPOILayerResutlList();

    public static native void Jni_MyPOIBrowserMap(int iMode, javaSMyPOIInfo poi);

    public static native void Jni_MyPOIDelete(int iMyPOIIndex);

    public static native void Jni_MyPOINavigation(javaSMyPOIInfo poi);

    public static native String Jni_GetMyPOILayerName(int iMyLayerIndex);

    public static native int Jni_GetMyPOIIconIndex(int iMyLayerIndex);

    public static native void Jni_GOMainMenu();

    public static native long Jni_IsPointInAngle(javaSPoint pt, int degree);

    // *********************************************************************************************
    // ***** Map Brow Scene *******************************************
    // *********************************************************************************************
    public static native void Jni_BrowserMapZoomIn();

    public static native void Jni_BrowserMapZoomOut();

    public static native void Jni_SetMapMoveTarget(javaSPoint tarP);

    public static native void Jni_SetJCVPoint(int x, int y);

    public static native void Jni_SetJCVSize(int w, int h);

    public native static void Jni_GetTownList(int index);

    public native static void Jni_GetCityList();

    public native static void Jni_SetZoomCtrlScaleByRect(int x, int y);

    public native static void Jni_NaviZoomIn();

    public native static void Jni_NaviZoomOut();

    public native static void Jni_NaviMapRotateLeft();

    public native static void Jni_NaviMapRotateRight();

    public native static void Jni_NaviMapRotate();

    public native static int Jni_GetScaleLevel();

    public native static void Jni_SetPushPinNavi(javaSGisObjects obj);

    public native static void Jni_SetMyPoiStartPoint(javaSMyPOIInfo obj);

    public native static void Jni_SaveMyPOI(javaSMyPOIInfo poi);

    public static native void Jni_NaviMapGPSNow();

    public native static int Jni_GetMapAngle();

    public native static void Jni_SetMapAngle(float angle);

    // **** Add quickly search
    public static native void Jni_QPinFindCandidate(int mode, String strKeyword, int nLocalViewZize);

    public static native void Jni_QPinFindCandidate(int mode, String strKeyword, int nLocalPage,
                                                    int nLocalViewZize);

    public static native void Jni_QPinFindResult();

    public static native void Jni_QPinFindtoResult(int mode, String strKeyword, int nLocalViewZize);

    public static native void Jni_QPinFindtoResult(int mode, String strKeyword, int nLocalPage,
                                                   int nLocalViewZize);

    public native static int Jni_GetQPinHeadCount();

    public native static void Jni_GetQPinHeadResultall();

    public native static void Jni_GetQPinHeadResult(int iIndex);

    public static native void Jni_QPinReset();

    public static native void Jni_QpinOpenTable(int iIndex);

    public native static String Jni_QPinGetInputResult();

    public native static String Jni_QPinGetStatsAry();

    public native static void Jni_QPinAddInput(String inputService);

    public native static void Jni_InitQPinIme();

    public native static void Jni_UnInitQPinIme();

    public native static boolean Jni_QPinBackSpace();

    public native static boolean Jni_GetIsStickyOnRoad();

    public native static void Jni_OpenExtraPoiData();

    public native static byte[] Jni_GetJunctionView();

    // ***** ETC Function
    public native static float Jni_GetETCFee();

    public native static javaETCFreePath Jni_GetETCFeePathbyNode(int iStratNodeID, int iEndNodeID);

    static String GetAugData() {
        return "行車紀錄器功能";
    }

    public static native void Jni_NaviMapOptMute();

    public native static String Jni_PlaySoundGetDistance(int dtype);

    public native static int Jni_GetRoadDefaultSpeedLimit();

    public native static void Jni_GetTBookCityList();

    public native static void Jni_GetTBookList();

    public native static void Jni_GetTBookTypeList();

    public native static int Jni_GetScale();

    public native static int Jni_GetScaleMeter();

    /**
     * These lists only grow through the Insert* methods below; the Get* wrappers clear the
     * matching list before their native call, so the list then holds only the new results.
     */
    public static ArrayList<javaQPinFindCandidateData> QPinCandidateResult = new ArrayList<javaQPinFindCandidateData>();

    public static ArrayList<javaQPinResultData> QPinResult = new ArrayList<javaQPinResultData>();
    public static ArrayList<javaSCityInfo> CityItems = new ArrayList<javaSCityInfo>();
    public static ArrayList<javaSTownInfo> TownItems = new ArrayList<javaSTownInfo>();
    public static ArrayList<javaSGisObjects> FindResultItems = new ArrayList<javaSGisObjects>();
    public static ArrayList<javaRouteResultData> RouteResultItems = new ArrayList<javaRouteResultData>();
    public static ArrayList<javatagTMCResultData> TMCResultItems = new ArrayList<javatagTMCResultData>();
    public static ArrayList<javaSMyPOILayer> MyPOILayerItems = new ArrayList<javaSMyPOILayer>();
    public static ArrayList<javaSMyPOIInfo> MyPOIDataItems = new ArrayList<javaSMyPOIInfo>();
    public static ArrayList<javaSRecentInfo> RecentDataItems = new ArrayList<javaSRecentInfo>();
    public static ArrayList<String> TTSListArray = new ArrayList<String>();
    public static ArrayList<javaSDrawPOI> arraylist_DrawPOI = new ArrayList<javaSDrawPOI>();
    public static ArrayList<javaSTBookInfo> TBookInfoItems = new ArrayList<javaSTBookInfo>();
    public static ArrayList<javaTBookDetail> TBookDetailItems = new ArrayList<javaTBookDetail>();
    public static ArrayList<javaTBookContenData> TBookContentData = new ArrayList<javaTBookContenData>();
    public static ArrayList<javaTBookType> TBookDatasTypes = new ArrayList<javaTBookType>();
    public static ArrayList<String> WavFileArray = new ArrayList<String>();
    public static ArrayList<SaleItemData> MySaleItems = new ArrayList<SaleItemData>();
    public static ArrayList<javaNewPOILayer> NewLayerResult = new ArrayList<javaNewPOILayer>();

    public static void InsertQPinFindCandidateList(javaQPinFindCandidateData value) {
        QPinCandidateResult.add(value);
    }

    public static void InsertQPinResultList(javaQPinResultData value) {
        QPinResult.add(value);
    }

    public static void InsertCityList(javaSCityInfo value) {

        CityItems.add(value);
    }

    public static void InsertTownList(javaSTownInfo value) {
        TownItems.add(value);
    }

    public static void InsertResultdatatoList(javaSGisObjects value) {
        FindResultItems.add(value);
    }

    public static void InsertRouteResultdatatoList(javaRouteResultData value) {
        RouteResultItems.add(value);
    }

    public static void InsertTMCResultdatatoList(javatagTMCResultData value) {
        TMCResultItems.add(value);
    }

    public static void InsertMyPOILayertoList(javaSMyPOILayer value) {
        MyPOILayerItems.add(value);
    }

    public static void InsertMyPOIDatatoList(javaSMyPOIInfo value) {
        MyPOIDataItems.add(value);
    }

    public static void InsertRecentDatatoList(javaSRecentInfo value) {
        RecentDataItems.add(value);
    }

    public static void InsertTTStoList(String szTTS) {
        TTSListArray.add(szTTS);
    }

    /**
     * The null checks here and in the wrappers below never trigger for lists created at class load
     * unless something assigns null to them.
     */
    public static void CleanTTS() {
        if (TTSListArray != null) {
            TTSListArray.clear();
        }
    }

    public static void InsertDrawPOIList(javaSDrawPOI value) {
        arraylist_DrawPOI.add(value);
    }

    public static void ClearDrawPOIList() {
        arraylist_DrawPOI.clear();
    }

    public static void InsertTBookList(javaSTBookInfo value) {
        TBookInfoItems.add(value);
    }

    public static void ClearTBookList() {
        TBookInfoItems.clear();
    }

    public static void InsertTBookDetailList(javaTBookDetail value) {
        TBookDetailItems.add(value);
    }

    public static void InsertTBookContent(javaTBookContenData value) {
        TBookContentData.add(value);
    }

    public static void InsertTBookTypeList(javaTBookType value) {
        TBookDatasTypes.add(value);
    }

    public static void InsertWaveFiletoList(String value) {
        WavFileArray.add(value);
    }

    public static void CleanWaveFileList() {
        if (WavFileArray != null) {
            WavFileArray.clear();
        }
    }

    static void OpenPPGMyPoiResult() {
        mActivity.openMyPoiList();
    }

    public static void GetMyPoidata() {
        if (MyPOIDataItems != null) {

            MyPOIDataItems.clear();

        }
        Jni_GetMyPOIData();
    }

    public static void OpenPPGExtraPoiData() {
        if (MyPOIDataItems != null) {

            MyPOIDataItems.clear();

        }
        Jni_OpenExtraPoiData();

    }

    public static void GetRecentData() {
        if (RecentDataItems != null) {
            RecentDataItems.clear();

        }
        Jni_GerRecentData();
    }

    public static void InsertSaleItemDatatoList(SaleItemData value) {
        MySaleItems.add(value);
    }

    public static void GetRouteResultdata() {
        if (RouteResultItems != null) {
            RouteResultItems.clear();
        }
        Jni_GetRouteResultData();
    }

    public static void GetTMCResultdata() {
        if (TMCResultItems != null) {
            TMCResultItems.clear();
        }
        Jni_GetTMCResultData();
    }

    /**
     * The enum's ordinal is sent, so reordering the constants of EFX5ResultType changes the search
     * code the engine receives.
     */
    public static void GetFindResultdata(PPGFindResultList.EFX5ResultType type) {
        if (FindResultItems != null) {
            FindResultItems.clear();
        }
        Jni_FindFunction(type.ordinal());
    }

    public static void GetFindNearbyResultdata(PPGFindResultList.EFX5ResultType type) {
        if (FindResultItems != null) {
            FindResultItems.clear();
        }
        Jni_GoNearByPOI();
    }

    public static void GetMapBrowserNearbyResultdata() {
        if (FindResultItems != null) {
            FindResultItems.clear();
        }
        Jni_MapBrowserNear();
    }

    public static void GetMapBrowserNearbyResultdataByPoint(int x, int y) {
        if (FindResultItems != null) {
            FindResultItems.clear();
        }
        Jni_MapBrowserNearByPnt(x, y);
    }

    public static void GetNaviMapNearbyResultdata() {
        if (FindResultItems != null) {
            FindResultItems.clear();
        }
        Jni_NaviMapNearBy();
    }

    public static void GetFindByPhoneNOResultData(String strPhone) {
        if (FindResultItems != null) {
            FindResultItems.clear();
        }
        Jni_SetFindPhoneNumString(strPhone);
    }

    public static boolean GetEngMode_ProfileInfo() {
        return EngineeringModeDialog.isPimGpsEnabled();
    }

    public static int GetJCVX() {
        return nJCVx;
    }

    public static int GetJCVY() {
        return nJCVy;
    }

    public static int GetJCVW() {
        return nJCVw;
    }

    public static int GetJCVH() {
        return nJCVh;
    }

    /**
     * Each of the three resource sections has a start, data and end state; em_none is the only
     * state not tied to a section.
     */
    public enum ParserState {

        em_none,
        em_poi_layer1_start,
        em_poi_layer1_data,
        em_poi_layer1_end,

        em_poi_layer2_start,
        em_poi_layer2_data,
        em_poi_layer2_end,

        em_poi_icon_start,
        em_poi_icon_data,
        em_poi_icon_end,

    }

    /**
     * Parser state carried from one line to the next; it is never reset, so a new getNewLayerData
     * run starts from the state the last line left.
     */
    private static ParserState m_parserStatus = null;

    /**
     * Copies the raw ppgextrapoi resource to Save/PPGEXTRAPOI.DAT in 4 KB chunks, but only when
     * that file does not yet exist, so an existing copy is never overwritten.
     */
    public static void getSamSungExtraPOI() {
        BufferedReader buffer = new BufferedReader(new InputStreamReader(mActivity.getResources()
                .openRawResource(R.raw.nearbypoiresource_utf8)));
        final String RESOURCEPATH = Papago.naviFolderPath + "Save"
                + System.getProperty("file.separator") + "PPGEXTRAPOI.DAT";
        File f = new File(RESOURCEPATH);

        if (!f.exists()) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = mActivity.getResources().openRawResource(R.raw.ppgextrapoi);
                fos = new FileOutputStream(RESOURCEPATH);
                byte[] buf = new byte[1024 * 4];
                int l = -1;

                while ((l = is.read(buf)) != -1) {
                    fos.write(buf, 0, l);
                }
                is.close();
                fos.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(is);
                FileUtil.closeQuietly(fos);
            }

        }
        FileUtil.closeQuietly(buffer);


    }

    /**
     * A section header (case-insensitive) yields that section's start state; a non-empty line
     * right after a start or data state yields that section's data state. Any other non-empty line
     * yields null, so the resource must open with a header before its first line of two or more
     * characters.
     */
    private static ParserState parserDataStatus(String data) {
        ParserState fs = null;
        if (data.equalsIgnoreCase("[POILayer0]")) {
            fs = ParserState.em_poi_layer1_start;
        }

        if (data.equalsIgnoreCase("[POILayer1]")) {
            fs = ParserState.em_poi_layer2_start;
        }

        if (data.equalsIgnoreCase("[IconMappingTable]")) {
            fs = ParserState.em_poi_icon_start;
        }

        if (fs != ParserState.em_poi_layer1_start
                && fs != ParserState.em_poi_layer2_start
                && fs != ParserState.em_poi_icon_start) {
            if (data.length() < 1) {
                if (m_parserStatus == ParserState.em_poi_layer1_data) {
                    fs = ParserState.em_poi_layer1_end;
                } else {
                    fs = m_parserStatus;
                }

                if (m_parserStatus == ParserState.em_poi_layer2_data) {
                    fs = ParserState.em_poi_layer2_end;
                } else {
                    fs = m_parserStatus;
                }

                if (m_parserStatus == ParserState.em_poi_icon_data) {
                    fs = ParserState.em_poi_icon_end;
                } else {
                    fs = m_parserStatus;
                }

            } else {
                if (m_parserStatus == ParserState.em_poi_layer1_start
                        || m_parserStatus == ParserState.em_poi_layer1_data) {
                    fs = ParserState.em_poi_layer1_data;
                }

                if (m_parserStatus == ParserState.em_poi_layer2_start
                        || m_parserStatus == ParserState.em_poi_layer2_data) {
                    fs = ParserState.em_poi_layer2_data;
                }

                if (m_parserStatus == ParserState.em_poi_icon_start
                        || m_parserStatus == ParserState.em_poi_icon_data) {
                    fs = ParserState.em_poi_icon_data;
                }

            }

        }

        m_parserStatus = fs;
        return fs;
    }

    /**
     * Fills NewLayerResult from the layer resource in three sections: top-level layers,
     * sub-layers, then icon indexes. The list is filled anew on every engine start.
     */
    private static void getNewLayerData() throws IOException {
        NewLayerResult.clear();

        BufferedReader buffer = new BufferedReader(new InputStreamReader(mActivity.getResources()
                .openRawResource(R.raw.nearbypoiresource_utf8)));
        try {
            String line = "";
            String[] Layer1;
            String[] Layer2;

            while (true) {
                if ((line = buffer.readLine()) != null) {

                    // Lines shorter than two characters, blank lines included, are skipped before
                    // the parser sees them.
                    if (line.length() < 2) {
                        continue;
                    }

                    switch (parserDataStatus(line)) {
                        case em_poi_layer1_data: {
                            // TextUtils.split keeps empty pieces, so "Name=12" gives layer 12 with
                            // bSubLayer false, while "Name=" gives layer 0 with bSubLayer true. A
                            // non-numeric value throws NumberFormatException, which is not caught
                            // here.
                            Layer1 = TextUtils.split(line, "=");
                            javaNewPOILayer newdata = new javaNewPOILayer();
                            newdata.strName = Layer1[0];
                            if (Layer1.length > 0) {

                                if (Layer1[1].length() > 0) {
                                    newdata.nPOILayer = Integer.valueOf(Layer1[1]);
                                    newdata.bSubLayer = false;
                                } else {
                                    newdata.nPOILayer = 0;
                                    newdata.bSubLayer = true;

                                }

                            }
                            NewLayerResult.add(newdata);
                        }
                        break;
                        case em_poi_layer2_data: {
                            Layer1 = TextUtils.split(line, "=");

                            if (Layer1.length > 1) {
                                // "Parent-Child=34" stores Child with layer 34 in sublayer[nCnt]
                                // of the first top-level layer named Parent, then advances nCnt. A
                                // line without a known parent is dropped. With more hyphens, as in
                                // "A-B-C", the child name is B.
                                Layer2 = Layer1[0].split("-");
                                if (Layer2.length > 1) {
                                    for (int a = 0; a < NewLayerResult.size(); a++) {
                                        if (NewLayerResult.get(a).strName.equalsIgnoreCase(Layer2[0])) {
                                            javaNewPOILayer temp = NewLayerResult.get(a);

                                            if (Layer2.length > 1) {
                                                // sublayer is indexed by nCnt, so its array must
                                                // have room for every child line of one parent.
                                                temp.sublayer[temp.nCnt].strName = Layer2[1];
                                            }
                                            temp.sublayer[temp.nCnt].nPOILayer = Integer
                                                    .valueOf(Layer1[1]);
                                            temp.nCnt++;
                                            NewLayerResult.set(a, temp);
                                            break;
                                        }
                                    }

                                }
                            }
                            break;
                        }
                        case em_poi_icon_data: {
                            // "Key=7" sets icon 7 on each top-level layer named Key and on each
                            // child named Key; if the parent itself is named Key, all its children
                            // get 7 too. Later lines overwrite earlier ones.
                            Layer1 = TextUtils.split(line, "=");

                            if (Layer1.length > 1) {
                                for (int a = 0; a < NewLayerResult.size(); a++) {
                                    javaNewPOILayer temp = NewLayerResult.get(a);

                                    if (NewLayerResult.get(a).strName.equalsIgnoreCase(Layer1[0])) {
                                        temp.nIconIndex = Integer.valueOf(Layer1[1]);
                                    }

                                    if (temp.nCnt > 0) {
                                        for (int b = 0; b < temp.nCnt; b++) {
                                            if (temp.sublayer[b].strName.equalsIgnoreCase(Layer1[0])) {
                                                temp.sublayer[b].nIconIndex = Integer.valueOf(Layer1[1]);
                                            } else if (temp.strName.equalsIgnoreCase(Layer1[0])) {
                                                temp.sublayer[b].nIconIndex = Integer.valueOf(Layer1[1]);
                                            }
                                        }
                                    }

                                    NewLayerResult.set(a, temp);

                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                } else {
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            buffer.close();
        }

    }

    public native static String Jni_GetVirusPath();

    public native static void Jni_SetFindPhoneNumString(String strinput);

    private boolean isInLauncher() {
        ActivityManager mActivityManager = (ActivityManager) Papago.getAppContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskList = mActivityManager.getRunningTasks(1);
        RunningTaskInfo runningTaskInfo = runningTaskList.get(0);
        ComponentName componentName = runningTaskInfo.topActivity;
        String clsName = componentName.getClassName();
        String packName = "tw.com.velrenia.nativeui";
        if (clsName.equals(packName)) {
            return true;
        }
        return false;
    }

    /**
     * Runs on a new thread: loads all stored POIs into DBList and hands each to the engine as a
     * javaSIPOIInfo with converted GIS coordinates. The byte cast keeps only the low 8 bits of
     * CategoryID, so 300 becomes 44.
     */
    public static void ResetPOIDBlist(javaSPoint point) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBList = ipoiController.GetAllPoiList(false, true, 0, mActivity);
                if (DBList != null) {
                    int size = DBList.size();
                    for (int i = 0; i < size; i++) {
                        javaSIPOIInfo info = new javaSIPOIInfo();
                        info.LocalID = Integer.valueOf(DBList.get(i).LocalID);
                        info.nLayerIndex = (byte) DBList.get(i).CategoryID.intValue();
                        info.wszName = DBList.get(i).PoiName;
                        int[] gis = HelperUtil.toGisPoint(DBList.get(i).X, DBList.get(i).Y);
                        info.pntGIS_X = gis[0];
                        info.pntGIS_Y = gis[1];
                        Jni_AddPoiByData(info);
                    }
                }
            }
        }).start();
    }

    public static void BrowserFindResultAndAddHistory(javaSGisObjects _bFindResult, boolean bFlag) {
        Jni_BrowserFindResult(_bFindResult);
    }

    public static boolean jni_init(String path, String pass) {
        return jniInit(path, pass);
    }

    /**
     * arg3 and arg4 are widened to Double for setRecorderSettings; for example 25 becomes 25.0.
     */
    public static void SandBrodCastPAPAGOHUDMessage(int msgId, String msgText, int arg1, int arg2, int arg3,
                                                    String extra, int arg4, int arg5, int arg6, int arg7,
                                                    int arg8, int arg9) {
        Papago.setRecorderSettings(msgId, arg1, arg2, extra, Double.valueOf(arg3), Double.valueOf(arg4),
                arg5, arg6, arg7, arg8, arg9);
    }

    public native static void Jni_BrowserFindResult(javaSGisObjects obj);

    public native static void Jni_AddRecentData(javaSRecentInfo pRecentInfo);

    public native static int Jni_GetDistance(javaSPoint gPoint, javaSPoint dPoint);

    public native static int Jni_GetForeGroundJob();

    public native static void Jni_DeleteAllRecent();

    public native static void Jni_DeleteRecentData(int iTag, String strData);

    public native static long Jni_GetDistanceOfPAEventInRoute(long paEventId,
                                                               javaSPoint paPoint, long iNullRouteIndex);

    public native static javaSPoint Jni_GetGpsNowFromPPG();

    public native static int Jni_GetBitCount();

    public static native String Jni_GetDistanceString(javaSPoint OriginPoint,
                                                      javaSPoint DestinationPoint);

    public static native String Jni_GetDistanceIntToString(int _iDistance);

    public static native boolean isRoute();

    /**
     * m_bUltimaUpdateLock is a check-then-set flag, and gglock records who holds it. If it is
     * already set, or a null event or NullPointerException occurs while copying, the previous list
     * comes back unchanged. Otherwise the shared list is rebuilt, so callers holding it see the
     * new contents.
     */
    public static ArrayList<EventInfo> getListJamInPAEvent() {
        if (init && !NaviScene_Common_Function.m_bUltimaUpdateLock) {
            NaviScene_Common_Function.m_bUltimaUpdateLock = true;
            gglock = "Lock By PapagoJNI";
            ArrayList<EventInfo> events = new ArrayList<EventInfo>();
            try {
                int size = NaviScene_Common_Function.m_Ultima_PALocation.paEvents.size();
                new EventInfo();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        if (NaviScene_Common_Function.m_Ultima_PALocation.paEvents.get(i) == null) {
                            NaviScene_Common_Function.m_bUltimaUpdateLock = false;
                            gglock = "Unlock By PapagoJNI";
                            return return_getListJamInPAEvent;
                        }
                        events.add(NaviScene_Common_Function.m_Ultima_PALocation.paEvents.get(i).clone());
                    }
                }
            } catch (NullPointerException e) {
                NaviScene_Common_Function.m_bUltimaUpdateLock = false;
                gglock = "Unlock By PapagoJNI";
                return return_getListJamInPAEvent;
            }
            return_getListJamInPAEvent.clear();
            // At most 150 events are examined.
            int count = 150;
            // Caps the scan at 150 events; 200 events are cut to the first 150, and 90 events are
            // all scanned.
            if (events.size() <= 150) {
                count = events.size();
            }
            for (int i = 0; i < count; i++) {
                EventInfo event = events.get(i).clone();
                for (int j = 0; j < strCheckType.length; j++) {
                    // An event is kept only if its type matches one of strCheckType ignoring case
                    // and its message contains the given text; "JAM_HEAVY" becomes "2".
                    if (event.type.equalsIgnoreCase(strCheckType[j]) && event.message.indexOf("\u6642\u901f") >= 0) {
                        // The jam level replaces the type string.
                        event.type = String.valueOf(j);
                        return_getListJamInPAEvent.add(event);
                        break;
                    }
                }
            }
            NaviScene_Common_Function.m_bUltimaUpdateLock = false;
            gglock = "Unlock By PapagoJNI";
        }
        return return_getListJamInPAEvent;
    }

    static void ChangeNaviButtonStatus() {

    }

    static void ChangeMainMenuButtonStatus() {

    }

    static void StartRecordVideo() {

    }

    static void StopRecordVideo() {

    }

    static void OpenPPGRouteResult() {
        {

            mActivity.openRouteResultList();
        }
    }

    static String GetProductTag() {
        return AuthState.productFolder;
    }

    static String AndroidAPKVersionString() {
        return getAppVersion();
    }

    static String GetNAVIPath() {
        return Papago.naviFolderPath;
    }

    static String GetFileSeparator() {
        return Papago.fileSeparator;
    }

    public static String getTMCPath() {
        return TMC8AFilePath() + TMC8AFileName;
    }

    /**
     * The build date comes from the modification time of the classes.dex entry in the installed
     * APK. Any failure leaves the date empty, so the result then ends with a space.
     */
    public static String getAppVersion() {
        String strDate = "";
        String strVersion = mActivity.getResources().getString(R.string.ids_appversion);
        try {
            ApplicationInfo applicationInfo = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(), 0);
            // Build date is taken from the timestamp of classes.dex in the APK.
            ZipFile zf = new ZipFile(applicationInfo.sourceDir);
            try {
                long time = zf.getEntry("classes.dex").getTime();
                strDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
            } finally {
                zf.close();
            }
        } catch (Exception e) {
        }
        return strVersion + " " + strDate;
    }

    public static boolean checkWifiStatus() {
        NetworkInfo networkInfo = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean check3GStatus() {
        NetworkInfo networkInfo = ((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Locale.toString joins language and country, for example "zh_TW" or "en_US".
     */
    public static String GetLocaleString() {
        Locale persianLocale = Locale.getDefault();
        String persianLanguageCode = persianLocale.toString();
        return persianLanguageCode;
    }

    /**
     * The leading number is the text before the first dot; versionName "5.1.2" with versionCode
     * 512 and pre "X" gives "M5 X <package> <model> <app name> r512 V5.1.2 (<sdk>; <locale>)". An
     * unknown package gives "".
     */
    public static String GetUserAgent(Context context, String pre)
    {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;

            int l = versionName.length();
            int s = l;
            for (int i = 0; i < l; ++i) {
                String c = versionName.substring(i, i + 1);
                if (c.equalsIgnoreCase(".")) {
                    s = i;
                    break;
                }
            }

            String ua = "M" + versionName.substring(0, s) +
                    " "+ pre +
                    " " + context.getApplicationContext().getPackageName() +
                    " " + Build.MODEL +
                    " " + context.getResources().getString(R.string.app_name) +
                    " r" + versionCode +
                    " V" + versionName +
                    " (" + String.valueOf(Build.VERSION.SDK_INT) + "; " +
                    GetLocaleString() + ")";

            return ua;


        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void SetScreenOrientation(int i) {
        mActivity.setOrientationMode(i);
    }

    /**
     * Converts integer millionths of a degree to degrees; 25033000 becomes 25.033.
     */
    static void OpenStreetView(int i, int r) {
        mActivity.showStreetView((1.0 * i) / 1E6, (1.0 * r) / 1E6, false);
    }

    static void SendSMS(String r, String s) {

        mActivity.sendSms(r, s);
    }

    static void SetCCTVPos(int x, int y) {
        mActivity.setBitmapViewSize(x, y);

    }

    static void SetCCTVScreen(int x, int y) {
        mActivity.setBitmapViewOrigin(x, y);
    }

    static boolean OpenCurrentCCTV() {
        return mActivity.drawBitmapViewText(null);
    }

    static boolean OpenCCTV(String r) {

        return mActivity.drawBitmapViewText(r);
    }

    static void CloseCCTV() {
        mActivity.clearBitmapView();
    }


    static void ClearDVRPlaylist() {
        Papago.deleteAllDvrItems();
    }

    static void SetCCTVMode(int r) {

        mActivity.setBitmapViewMode(r);
    }


    static void ResetPlayback() {
        playpreviousvideo = 0;
        playnextvideo = 0;
        stopplayvideo = 0;
    }

    /**
     * Empty messages are ignored; others are logged and appended to TTSListArray.
     */
    static public void playPrilarenTTS(String message) {
        if (message.length() > 0) {
            HelperUtil.logDebug(StrLogTag, message);
            PapagoJNI.InsertTTStoList(message);
        }

    }

    /**
     * Chains F4, F1 and F5; only when that result equals 4047 does it call F2 and F3 with fixed
     * values.
     */
    public static void RegisterTry() {
        if (F5(F1(F4())) == 4047) {
            F2(8751);
            F3(10123);
        }
    }

    public static int F1(int value) {
        return Papago.tickCounterC(value);
    }

    public static int F2(int value) {
        return Papago.tickCountdownB(value);
    }

    public static int F3(int value) {
        return Papago.clearRegisterFlag(value);
    }

    public static int F4() {
        return Papago.initRegisterState();
    }

    /**
     * F5 and F6 call the same Papago method.
     */
    public static int F5(int value) {
        return Papago.tickCounterA(value);
    }

    public static int F6(int value) {
        return Papago.tickCounterA(value);
    }

    public static void OpenNaviveMainMenu() {
        mActivity.openMainMenu();
    }

    public static void OpenNaviveStartNavigation() {
        mActivity.openNativeStartNavigation();
    }

    public static boolean iPoiP2pNewDest(PoiLocation dest) {
        return iPoiP2pNewDestNative(dest.name, dest.address, dest.note, dest.position.x, dest.position.y);
    }

    /**
     * Only the position and name come from the engine. Address and note keep the PoiLocation
     * defaults.
     */
    public static PoiLocation iPoiP2pGetDest() {
        PoiLocation dest = new PoiLocation();
        dest.position.x = iPoiP2pGetDestXNative();
        dest.position.y = iPoiP2pGetDestYNative();
        dest.name = iPoiP2pGetDestNameNative();
        return dest;
    }

    public static native String iPoiP2pGetDestNameNative();

    public static native int iPoiP2pGetDestXNative();

    public static native int iPoiP2pGetDestYNative();

    public static native boolean iPoiP2pNewDestNative(String strName, String strAddress, String strNote, int x,
                                                      int y);

    public static native boolean iPoiP2pSearchAddressNative(String strCity, String strTown, String strAddress);

    public static native boolean iPoiP2pSearchPoi(String strKeyword);

    public static native boolean iPoiP2pSearchTel(String strTel);

    public static native void cbDownloadTMCFileHandler(int status);

    public static native void cbEditInput(String strInput);

    public static native void cbSysDialogCancel();

    public static native void cbSysDialogOK();

    /**
     * Raw AsyncTask: doInBackground casts its varargs to String[], so execute must receive a
     * String[] as PlaySound passes it; execute("path") would pass an Object[] and the cast would
     * throw ClassCastException.
     */
    private static class PlaySoundTask extends AsyncTask {
        String filePath;

        public PlaySoundTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return playSoundFile((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            handleProgressUpdate((Integer[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostResult((Integer) result);
        }

        /**
         * Streams the whole file through playStream on the background thread; errors are only
         * printed, and the result is 0 in every case.
         */
        protected Integer playSoundFile(String... params) {
            FileInputStream fi = null;
            try {
                filePath = params[0];
                File file = new File(filePath);
                fi = new FileInputStream(file);

                HelperUtil.logError(StrLogTag, "PlaySound File = " + filePath);
                WavHeader wh = readHeader(fi);
                byte w[] = readWavPcm(wh, fi);
                playStream(wh, w);
                fi.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtil.closeQuietly(fi);
            }

            return 0;
        }

        protected void handlePostResult(Integer result) {
            super.onPostExecute(result);
        }

        protected void handleProgressUpdate(Integer... progress) {

        }
    }

    /**
     * new Handler() binds to the looper of the thread that loads this class, which must have one;
     * the other handlers below follow the same rule.
     */
    private static final Handler handler = new Handler();
    /**
     * Reposts itself first, so it keeps running every 3 s even if the check throws. It resets the
     * logger when there has been no fix for over 10 s while the logger is recording but not
     * active; GPS_TIMER 100000 and now 111000 give 11000 ms.
     */
    private static final Runnable updateTimer = new Runnable() {

        @Override
        public void run() {
            handler.postDelayed(this, 3000);
            if (SystemClock.elapsedRealtime() - GPS_TIMER > 10000 && !gpsRecorder.active
                    && gpsRecorder.recording) {
                gpsRecorder.resetCurrent();
            }
        }

    };

    public final static Handler ultimaupdate_handler = new Handler();
    /**
     * Runs one location push and does not repost itself; EnableUltimaLocationUpdate schedules each
     * run.
     */
    public final static Runnable ultimaupdate_Timer = new Runnable() {

        @Override
        public void run() {

            Ultima_OOM_API.updateLocation();

        }
    };

    public final static Handler update_eago_kpi_handler = new Handler();
    public final static Runnable update_eago_kpi_Timer = new Runnable() {

        @Override
        public void run() {

            Ultima_OOM_API.updateEagoKpi();

        }
    };


    private static final Handler MainProcehandler = new Handler();
    /**
     * Runs one engine step per post and does not repost itself. The first task of this package
     * decides whether a navigation or map screen is on top. Nothing runs while the app is in the
     * background; otherwise Jni_MainProc runs, then Jni_SceneLoop when such a screen is on top.
     */
    private static final Runnable Mainproc = new Runnable() {

        @Override
        public void run() {
            if (mActivity != null) {
                ActivityManager am = (ActivityManager) mActivity
                        .getSystemService(Context.ACTIVITY_SERVICE);
                String packName = mActivity.getPackageName();
                List<RunningTaskInfo> taskInfo = am.getRunningTasks(30);
                boolean isNaviRunning = false;
                for (RunningTaskInfo info : taskInfo) {
                    if (info.baseActivity.getPackageName().toString().equals(packName)
                            && info.topActivity != null) {
                        String calssname = info.topActivity.getClassName();

                        if (calssname.equalsIgnoreCase(NaviScene_Ultima.class.getName())) {
                            isNaviRunning = true;
                        } else if (calssname.equalsIgnoreCase(NaviScene_Common_Function.class
                                .getName())) {
                            isNaviRunning = true;
                        } else if (calssname.equalsIgnoreCase(MapView_S1.class.getName())) {
                            isNaviRunning = true;
                        } else if (calssname.equalsIgnoreCase(MapView_Ultima.class.getName())) {
                            isNaviRunning = true;
                        }

                        // The loop stops at the first task of this package whether or not its top
                        // activity matched one of the four classes.
                        break;
                    }
                }

                if (Papago.inBackground)
                    return;

                PapagoJNI.Jni_MainProc();

                if (isNaviRunning) {
                    PapagoJNI.Jni_SceneLoop();

                }
            }

        }
    };

    /**
     * The index of the matching entry, 0 for "jam" to 3 for "jam_standstill", replaces the event
     * type in getListJamInPAEvent.
     */
    private static final String[] strCheckType = {"jam", "jam_moderate", "jam_heavy", "jam_standstill"};

    private static ArrayList<EventInfo> return_getListJamInPAEvent = new ArrayList<EventInfo>();

    /**
     * Text set on each take and release of m_bUltimaUpdateLock in getListJamInPAEvent.
     */
    public static String gglock = "";

    public static native void Jni_MainProc();

    public static native void Jni_SceneLoop();


    public static native void setMouseMessage(int action, int x, int y);

    /**
     * Scales display touch points to engine bitmap pixels and truncates; x 1000 with
     * OnTouchThreshold_X 0.5 sends 500.
     */
    public static void pre_setMouseMessage(int state, int x, int y) {
        float bitmapX = x * OnTouchThreshold_X;
        float bitmapY = y * OnTouchThreshold_Y;
        setMouseMessage(state, (int) bitmapX, (int) bitmapY);

    }

    private static int m_Screen_Dpi = -1;

    /**
     * The result is cached: -1 means not computed, and it is set to 0 first so a density that
     * matches no case stays 0. When the engine width differs from the display width and the screen
     * is under 7 inches, the density is recomputed from the engine size and snapped down to a
     * listed value; for example 1080 × 1920 at 480 dpi is 4.59 inches, and an engine size of 700 ×
     * 1200 gives 302, which snaps to 240 and code 3.
     */
    private static int getScreenDPI_Once() {
        if (m_Screen_Dpi == -1)
            m_Screen_Dpi = 0;
        else
            return m_Screen_Dpi;

        int ppgDpi = Papago.getAppContext().getResources().getDisplayMetrics().densityDpi;

        // When the engine bitmap is scaled, estimate the density from the screen diagonal
        // and snap it down to a standard density bucket.
        if (Papago.screenWidth != Papago.dm.widthPixels) {
            double pxScreenDiagonal = Math.sqrt((Papago.dm.heightPixels * Papago.dm.heightPixels
                    + Papago.dm.widthPixels * Papago.dm.widthPixels));

            double inchScreenDiagonal = pxScreenDiagonal / ppgDpi;
            if (inchScreenDiagonal < 7.0) {
                final double dpi_denominator = Math.sqrt((Papago.screenHeight * Papago.screenHeight
                        + Papago.screenWidth * Papago.screenWidth));
                ppgDpi = (int) (dpi_denominator / inchScreenDiagonal);
                final int[] binMap = {120, 160, 213, 240, 320, 480, 640};
                // Walks from the largest value down and takes the first one not above the computed
                // density, so 700 becomes 640, and anything under 120 stays unchanged and later
                // maps to 0.
                for (int i = binMap.length - 1; i >= 0; i--) {
                    if (ppgDpi - binMap[i] >= 0) {
                        ppgDpi = binMap[i];
                        break;
                    }
                }
            }
        }

        switch (ppgDpi) {
            case 120:
                m_Screen_Dpi = 1;
                break;
            case 160:
                m_Screen_Dpi = 2;
                break;
            case 213:
                m_Screen_Dpi = 11;
                break;
            case 240:
                m_Screen_Dpi = 3;
                break;
            case 320:
                m_Screen_Dpi = 4;
                break;
            case 480:
                m_Screen_Dpi = 5;
                break;
            case 640:
                m_Screen_Dpi = 6;
                break;
        }
        return m_Screen_Dpi;
    }

    /**
     * Every call after the first returns the cached code, so display changes after that call are
     * not reflected.
     */
    public static int getScreenDPI() {
        return getScreenDPI_Once();
    }

    public static native void Jni_GetTBookDetail(String strBookName, int iBookType, int iCurrentPage);

    public static native void Jni_GetTBookDetailContentData(int iBookIndex);

    public static native javaTBookContenData Jni_GetTBookDetailContentDataObj(int iIndex);

}
