/*
 * Runs the navigation map screen: it hosts the shared map view and redraws one of three overlay
 * layouts from updates that the map view and the native layer post as numbered messages. Each
 * update is stored in a field, then drawn into the holder of the current mode: em_NaviMode uses
 * NormalHolder, em_TouchMode uses PanHolder and em_PanMode uses MoveHolder, each rebound by
 * ChangeModeLayout after it inflates that mode's layout. A 100 ms ticker started by initUI polls
 * the native layer for routing progress, queued speech, map rotation and expiry. onResume prepares
 * speech, checks registration, connects a Bluetooth GPS receiver and pushes a last known location;
 * onPause, onStop and onDestroy release these unless background navigation is enabled in
 * preferences. The quick-setting dialog, DVR recording over a preview surface and a running daily
 * ETC discount total are also managed here.
 */
package tw.com.velrenia.nativeui.s1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.audio.SpeechPlayer;
import com.prilaren.audio.TtsPlayStream;
import com.pelnevan.CameraDvrRecorder;
import com.pelnevan.DvrRecorder;
import com.pelnevan.PapagoJNI;
import com.pelnevan.RecorderSettings;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.app.purchase.OnLineShopFunc;
import tw.com.velrenia.gps.BluetoothGpsReceiver;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.GPSViewforNaviScene;
import tw.com.velrenia.nativeui.HomeKeyWatch;
import tw.com.velrenia.nativeui.NaviQuickSettingItem;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.ppgclass.javaETCFreePath;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviRouteInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSRipeGPSInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSSpeedCamera;
import tw.com.velrenia.nativeui.ultima.BitmapNaviUltima;
import tw.com.velrenia.nativeui.ultima.PPGUltima_Setting;
import tw.com.velrenia.nativeui.ultima.Ultima_MileageList;
import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.ultima.api.Facebook_Function;
import tw.com.velrenia.ultima.api.UltimaApi;
import tw.com.velrenia.ultima.model.UserInfo;

/**
 * Many fields are static, so their values outlive a single instance of the activity and are shared
 * by every instance in the process.
 */
@SuppressLint("NewApi")
public class NaviScene_S1 extends PPGBaseActivity {
	/**
	 * Dialog IDs for showDialog; onCreateDialog builds quick setting, routing progress, comment
	 * request, walking question, routing error and ETC, and returns null from its default branch
	 * for every other ID.
	 */
	private static final int DIALOG_SHOW_QUICK_SETTING	= 1101;
	private static final int DIALOG_ROUTING_PROGRESS 	= 1103;
	private static final int DIALOG_ASK_GIVE_COMMENT 	= 1104;
	private static final int DIALOG_ASK_WALKMAN 		= 1105;
	private static final int DIALOG_ROUTING_ERR 		= 1106;
	protected static final int DIALOG_ASK_MILEAGE = 1107;
	protected static final int DIALOG_GOLIFE_AGREE = 1108;
	protected static final int DIALOG_ROUTE_SET_AS = 1109;
	protected static final int DIALOG_ULTIMA_REPORT_FAILED = 1110;
	protected static final int DIALOG_ULTIMA_REPORT_OK = 1111;
	protected static final int DIALOG_POST_FB = 1112;
	protected static final int DIALOG_ETC = 1113;

	/**
	 * DVRat8 is used when the SDK level is 9 or lower and DVRat9 above it; both are static, so a
	 * recorder stays referenced across recreations of the activity.
	 */
	public static DvrRecorder			DVRat8;		// SDK 9 and below
	public static CameraDvrRecorder 	DVRat9;		// above SDK 9
	/**
	 * True while the DVR preview surface sits on top of the map; the back key, the back buttons
	 * and the DVR status button bring the map forward again first.
	 */
	public static boolean 				bDVRPreview;
	/**
	 * Next path ID of the last ETC section that was counted, so repeated sticky updates on the
	 * same section add its discount only once; reset to 0 when no ETC path is returned.
	 */
	private static int etcPathID;
	static int iVideoCountLimit = 8;
	private static SurfaceView 			mPreviewSurface;
	private static SurfaceHolder 		mPreviewSurfaceHolder;
	public static RequestHandler mRequestHandler;
	/**
	 * Counter that alternates the speed camera icon between its _00 and _01 frames; reset to 0
	 * whenever no warning is shown.
	 */
	static int nChage;
	/**
	 * Last logged routing status and progress, so checkRoutingProgressBar logs only when a value
	 * changes rather than on every 100 ms tick.
	 */
	static int old_prov;
	static int old_status;
	/**
	 * Time of the last accepted 2D/3D switch, from elapsedRealtime; Switch_2D_3D ignores requests
	 * within 300 ms of it.
	 */
	public static long timer_2d_3d_switch;

	byte[] byaray;
	ByteBuffer bybuffer;
	private LinearLayout ll_coin;
	private AudioManager mAudioManager;
	private MoveHolder m_h_Navi_Move;
	public NormalHolder m_h_Navi_Normal;
	private PanHolder m_h_Navi_Pan;
	/**
	 * The routing progress task in flight, or null; RouteTask.onPostExecute clears it so the next
	 * routing run starts a new task.
	 */
	private RouteTask rtask;
	/**
	 * Set on every onResume and cleared when RouteTask first shows the ETC fee, so the fee dialog
	 * appears at most once per resume.
	 */
	boolean bFlagShowETC_Fee = false;

	private GPSViewforNaviScene m_GPSViewforNaviScene = null;
	int status = -1;

	/**
	 * Last junction view bitmap decoded in updateNaviRouteJCVInfo; uninit recycles it.
	 */
	private Bitmap bmpJCV = null;
	private String LogTag			= "NaviScene_S1";
	/**
	 * Text for DIALOG_ROUTING_ERR; message 4004 sets it just before showDialog, because
	 * onCreateDialog reads it when building the dialog.
	 */
	private String strRoutingErrMsg = null;
	/**
	 * While false, ChangeModeLayout loads the fade animations but never starts them.
	 */
	private boolean m_bIsSupportAnimation = false;
	/**
	 * Guards against opening the quick-setting dialog twice from the menu key and the function
	 * button; cleared when the dialog is cancelled or an item is picked.
	 */
	private boolean m_bIsOpenQuictSetting = false;
	/**
	 * ETC fee of the newly calculated route, read in RouteTask.onPostExecute and formatted into
	 * the DIALOG_ETC message.
	 */
	private float fmoney = 0;

	/**
	 * Latest payloads from ProcessHandler; each update method reads its field and returns without
	 * drawing while it is still null.
	 */
	private javaSRipeGPSInfo m_PPGGPSinfo = null;
	public javaSNaviStickyResult m_PPGNaviStickyResult = null;
	private javaSSpeedCamera m_PPGSpeedCamera = null;
	private javaSNaviRouteInfo m_PPGNaviRouteInfo = null;
	public javaSOption m_PPGOption = null;
	private javaSGisObjects m_PPGPushPinGisObj = null;
	/**
	 * Routing progress dialog shared by RouteTask and DIALOG_ROUTING_PROGRESS; RouteTask creates
	 * one only when this is null and clears it on dismissal.
	 */
	protected ProgressDialog m_routeingprogressdialog = null;

	/**
	 * Delay in ms between map refreshes while navigating in the background;
	 * doExecuteQueue_UpdateMap posts Runnable_UpdateMap with it.
	 */
	public final int Backgound_Delay_Timer = 800;
	public Handler UpdateMap_Handler = new Handler();
	/**
	 * True while background navigation runs; set by the home key or screen-off receiver, cleared
	 * in onResume and onDestroy.
	 */
	private boolean bIsBackGroundNavi = false;
	/**
	 * Default shared preferences, assigned in onCreate before the home watcher and screen receiver
	 * that read "setting_background_navi" are registered.
	 */
	SharedPreferences prefs_BackGroundNavi = null;

	private ImageView iv_coin = null;
	private TextView  tv_coin_hint = null;
	public Handler coin_Handler = new Handler();
	boolean b_show_coin = true;
	boolean b_isFirstInit = true;
	UltimaApi API = null;
	ProgressDialog pdWaitSync = null;

	/**
	 * Set by the rotate buttons' touch listeners and read on each tick of updateTimer, which
	 * rotates the map one step per tick while a button is held.
	 */
	private LongPressMode m_emLongPressMode = LongPressMode.em_LongPress_None;
	/**
	 * Current overlay mode; ChangeModeLayout and every update method branch on it, and message
	 * 3018 sets it from an ordinal.
	 */
	protected NameMode m_emNameMode = NameMode.em_NaviMode;
	/**
	 * Chooses total time or arrival time for the time field; toggled by onDistPanelClick and
	 * applied on the next route update.
	 */
	private ArrTimeMode m_emArrTimeMode = ArrTimeMode.em_ArrTime_total;
	/**
	 * Detail mode shows up to three further turns below the next one; simple mode hides them.
	 */
	private RouteInfoMode m_emRouteInfoMode = RouteInfoMode.em_RouteInfo_detail;

	private TtsPlayStream mPlayStream 	= null;
	private SpeechPlayer  mCReaderCtrl 	= null;
	/**
	 * True from the start of a clip until the end-of-play handler runs, so a new clip is not
	 * started over one that is playing.
	 */
	private boolean	m_bPlaying			= false;
	private HomeKeyWatch mHomeWatcher 	= null;
	public int nScreenOrientationType = 0;

	private boolean m_bUseBitmapView 		= true;		// this is for use Bitmap view or use Surface view
	protected BitmapNavi ShareBitmapView 	= null;
	private FrameLayout  m_fl_bmpView		= null;		// This view include ShareBitmapView and DVR preview SurfaceView

	private boolean m_bUseSurfaceView 		= false;
	MapSurfaceView  mapSurfaceView 			= null;

	private javaSMyPOIInfo TmpMypoiObj = null;

	/**
	 * On message 18 it releases audio focus, drops the clip at the head of the shared speech list
	 * and clears m_bPlaying, letting the next tick start the following clip.
	 */
	private Handler	mTTSHandler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 18) {
				super.handleMessage(msg);
			} else {
				HelperUtil.logInfo(LogTag, "MSG_PLAY_END");
				if (mAudioManager != null)
					mAudioManager.abandonAudioFocus(null);
				if (PapagoJNI.TTSListArray.size() > 0)
					PapagoJNI.TTSListArray.remove(0);
				m_bPlaying = false;
			}
		}
	};

	/**
	 * Handler given to the SpeechPlayer in initPrilarenTTS; on message 20502 it does the same
	 * cleanup as mTTSHandler, so the queue advances one clip per completed play.
	 */
	private Handler mCReaderTTSHandler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != 20502) {
				super.handleMessage(msg);
			} else {
				if (mAudioManager != null)
					mAudioManager.abandonAudioFocus(null);
				if (PapagoJNI.TTSListArray.size() > 0)
					PapagoJNI.TTSListArray.remove(0);
				m_bPlaying = false;
			}
		}
	};

	// Handles the messages posted from the map view and the native layer
	protected Handler ProcessHandler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes 3010 to 3023 carry map and route updates, with the payload in obj or in arg1
			// and arg2; each case stores the payload first because the update methods read the
			// fields, not the message.
			switch (msg.what) {
			case 3010:
				checkRoutingProgressBar();
				break;
			case 3011:
				m_PPGGPSinfo = (javaSRipeGPSInfo) msg.obj;
				updateGpsInfo();
				break;
			case 3012:
				m_PPGNaviStickyResult = (javaSNaviStickyResult) msg.obj;
				updateStickyInfo();
				break;
			case 3013:
				m_PPGSpeedCamera = (javaSSpeedCamera) msg.obj;
				updateCameraInfo();
				break;
			case 3014:
				m_PPGNaviRouteInfo = (javaSNaviRouteInfo) msg.obj;
				// updateRouteTotalTime is empty in this class, so only updateNaviRouteInfo has a
				// visible effect here.
				updateRouteTotalTime(m_PPGNaviRouteInfo.strArrivalHM);
				updateNaviRouteInfo();
				break;
			case 3015:
				m_PPGNaviRouteInfo = (javaSNaviRouteInfo) msg.obj;
				updateNaviRouteJCVInfo();
				break;
			case 3016:
				updateScaleMeter(msg.arg1);
				break;
			case 3017:
				updateCompassInfo(msg.arg1);
				break;
			case 3018:
				// arg1 is an ordinal of NameMode, 0 to 3; a value of 3 (em_EventMode) matches no
				// branch of ChangeModeLayout, so the layouts are left as they were.
				m_emNameMode = NameMode.values()[msg.arg1];
				ChangeModeLayout();
				break;
			case 3019:
				updateZoomBtn(msg.arg1, msg.arg2);
				break;
			case 3020:
				m_PPGOption = (javaSOption) msg.obj;
				updateStatusInfo();
				break;
			case 3021:
				m_PPGPushPinGisObj = (javaSGisObjects) msg.obj;
				updatePushPinObjInfo();
				break;
			case 3022:
				DO_UPDATE_TOUCHEVENT_INFO((MotionEvent) msg.obj);
				break;
			case 3023:
				NaviRouteInfo_NoStickyRoad();
				break;
			case 4004:
				// The message's obj must be non-null, as toString is called on it.
				strRoutingErrMsg = msg.obj.toString();
				showDialog(DIALOG_ROUTING_ERR);
				break;
			case 5001:
				// Messages 5001 and 5002 show their views only when the matching preference is on;
				// both preferences default to false.
				if (getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("setting_ultima_show_PAUSER", false))
					ShowPAUserView();
				break;
			case 5002:
				if (getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("setting_ultima_show_PAEVENT", false))
					ShowEventView();
				break;
			case 8001:
				// updateTimer sends 8001 on every tick, so a queued clip starts within about 100
				// ms of the previous one ending.
				PlayCReaderTTSSound();
				break;
			case 9001:
				// Handed on to JustDoIthandler, which waits 3 s before closing every activity and
				// killing the process.
				JustDoIthandler.sendEmptyMessage(9001);
				break;
			case 10001:
				removeUltimaDialog(DIALOG_ULTIMA_REPORT_OK);
				break;
			default:
				break;
			}
		}
	};

	private Boolean bUpdateTmer = false;

	/**
	 * initUI installs this handler as the native layer's scene handler.
	 */
	private Handler hNaviSceneDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bShowComment", false);
			}
		}
	};

	private final Handler updatehandler = new Handler();
	/**
	 * Ticker that re-posts itself every 100 ms while bUpdateTmer is true; once uninit clears the
	 * flag, the next run removes everything pending on updatehandler and stops.
	 */
	private final Runnable updateTimer = new Runnable() {
		public void run() {
			if (bUpdateTmer) {
				// Satellites are repainted only when the native layer asks for them and has at
				// least one in its list.
				if (PapagoJNI.isShowsatellitesAtNaviScene && PapagoJNI.satelliteList.size() != 0 && m_GPSViewforNaviScene != null)
					m_GPSViewforNaviScene.repaintSatellites(PapagoJNI.satelliteList);
				ProcessHandler.sendEmptyMessage(8001);
				checkDueDay();
				// checkRoutingProgressBar returns true while a route is being calculated, so the
				// walking question and held-button rotation are skipped during routing.
				if (!checkRoutingProgressBar()) {
					// ask once whether the user is walking when moving faster than 10
					if (m_PPGGPSinfo != null && !Papago.bWalkmanChecked && m_PPGGPSinfo.nSpeed > 10 && m_PPGOption != null) {
						// The flag is set before the transport test, so the check happens only the
						// first time speed exceeds 10, and the dialog appears only when
						// nTransportation is 6.
						Papago.bWalkmanChecked = true;
						if (m_PPGOption.nTransportation == 6)
							showDialog(DIALOG_ASK_WALKMAN);
					}
					// With a rotate button held, the map turns one step per tick, which is about
					// ten steps a second.
					switch (m_emLongPressMode) {
					case em_LongPress_RotateRight:
						PapagoJNI.Jni_NaviMapRotateRight();
						break;
					case em_LongPress_RotateLeft:
						PapagoJNI.Jni_NaviMapRotateLeft();
						break;
					default:
						break;
					}
				}
				// Re-posting from inside run keeps exactly one pending tick, since initUI removes
				// any earlier one before posting.
				updatehandler.postDelayed(updateTimer, 100);
			} else {
				// removeCallbacksAndMessages(null) clears everything on updatehandler, including
				// pending BlueGPS retries, which share this handler.
				updatehandler.removeCallbacksAndMessages(null);
			}
		}
	};

	private boolean m_bChangeToNavi = false;
	private final int _GOLIFE_ADD_ACCOUNT = 6969;
	private CheckAuthTask checktask = null;

	/**
	 * Reacts to message 0 after a failed authorization: when the trial day count is 0 or below and
	 * is not -99, JustDoit runs and the due day is checked.
	 */
	public Handler hPostPioneerHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {	// Authorized Fail!
				int	nregday = PapagoJNI.Jni_GetRegTdate();
				if ((nregday <= 0) && (nregday != -99))	{
					PapagoJNI.JustDoit();
					checkDueDay();
				}
			}
		}
	};

	private final Handler updatelastknowGPS_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// With a location, it is pushed now and again after 1 s; the second push also marks
			// network location as initialised. Without a listener or location, status 99 is
			// reported and updateLastLocation is retried every 3 s until a location exists or
			// onPause clears the handler.
			case 0:
				PapagoJNI.gpsListener.onLocationChanged(PapagoJNI.location);
				updatelastknowGPS_Handler.postDelayed(updatelastknowGPS_Runnable, 1000);
				break;
			case 1:
				// The retry is posted before status 99 is reported, so a further attempt is queued
				// even while the status listener is running.
				updatelastknowGPS_Handler.postDelayed(retryUpdatelastKnowGPS_Runnable, 3000);
				PapagoJNI.gpsStatusListener.handleGpsStatus(99);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Second push of the same location, 1 s after the first; only this one sets
	 * isNetworkLocationInitialed.
	 */
	private final Runnable updatelastknowGPS_Runnable = new Runnable() {
		public void run() {
			PapagoJNI.gpsListener.onLocationChanged(PapagoJNI.location);
			PapagoJNI.isNetworkLocationInitialed = true;
		}
	};

	/**
	 * Re-runs updateLastLocation, which re-evaluates the listener and location and picks message 0
	 * or 1 again.
	 */
	private final Runnable retryUpdatelastKnowGPS_Runnable = new Runnable() {
		public void run() {
			updateLastLocation();
		}
	};

	protected ProgressDialog progressDialog_WaitingConnection = null;
	int iRetryBlueGPSConnectCount = 0;

	// Connects the Bluetooth GPS, retrying up to three times
	Runnable BlueGPS = new Runnable() {
		public void run() {
			try {
				// Any previous receiver is disconnected and dropped first, so at most one
				// Bluetooth GPS connection is open.
				if (PapagoJNI.BluetoothGPS != null) {
					PapagoJNI.BluetoothGPS.disconnect();
					PapagoJNI.BluetoothGPS = null;
				}
				// Counts attempts: onResume resets the count to 0, and with failures at counts 1
				// and 2 a retry follows 1 s later, while a failure at count 3 ends with the error
				// toast, so there are three attempts in all.
				iRetryBlueGPSConnectCount++;
				PapagoJNI.BluetoothGPS = new BluetoothGpsReceiver(PapagoJNI.locationManager, "BT_GPS", PapagoJNI.bgpsl, NaviScene_S1.this);
				// The device address comes from preferences and defaults to an empty string when
				// none is stored.
				if (PapagoJNI.BluetoothGPS.connect(getSharedPreferences("com.ixretix.M11General_preferences", 0).getString("strBlueGPSAddress", ""))) {
					if (progressDialog_WaitingConnection != null) {
						progressDialog_WaitingConnection.dismiss();
						progressDialog_WaitingConnection = null;
					}
					Toast.makeText(NaviScene_S1.this, R.string.ids_java_setting_bluegpsconnectOK, Toast.LENGTH_LONG).show();
				} else if (iRetryBlueGPSConnectCount < 3) {
					// Retries go through updatehandler, so uninit's removal of all its callbacks
					// also cancels a pending retry.
					updatehandler.postDelayed(BlueGPS, 1000);
				} else {
					if (progressDialog_WaitingConnection != null) {
						progressDialog_WaitingConnection.dismiss();
						progressDialog_WaitingConnection = null;
					}
					Toast.makeText(NaviScene_S1.this, R.string.ids_java_setting_bluegpsconnectError, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// An exception closes the waiting dialog without a toast and without another
				// retry.
				e.printStackTrace();
				if (progressDialog_WaitingConnection != null) {
					progressDialog_WaitingConnection.dismiss();
					progressDialog_WaitingConnection = null;
				}
			}
		}
	};

	/**
	 * Running ETC discount total for today; restored from preferences in initUI and written back
	 * each time a new ETC section is counted.
	 */
	private int nETCTotal = 0;
	/**
	 * Preference key holding today's total as JSON with "date" and "etcfree" fields.
	 */
	final String m_StrETCPreferecesName = "ETC_FREE_CNT";

	private final Handler dialogDismisshandler = new Handler();
	/**
	 * Closes DIALOG_ETC; RouteTask posts it 3 s after showing the fee.
	 */
	private final Runnable dialogDismissTimer = new Runnable() {
		public void run() {
			dialogDismisshandler.removeCallbacks(dialogDismissTimer);
			removeDialog(DIALOG_ETC);
		}
	};

	/**
	 * Each 9001 message schedules JustDoItAgain 3 s later; checkDueDay can send 9001 on several
	 * ticks in a row, and the first run removes the copies still pending.
	 */
	private final Handler JustDoIthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 9001)
				JustDoIthandler.postDelayed(JustDoItAgain, 3000);
		}
	};

	// Closes all activities and kills the process
	private final Runnable JustDoItAgain = new Runnable() {
		public void run() {
			JustDoIthandler.removeCallbacks(JustDoItAgain);
			// Finishes every activity in the shared list and clears it, then finishes the native
			// layer's activity, before ending the process.
			for (Activity activity : Papago.activities) {
				activity.finish();
			}
			Papago.activities.clear();
			PapagoJNI.mActivity.finish();
			PapagoJNI.Jni_UnInitQPinIme();
			if (ShareBitmapView != null)
				ShareBitmapView = null;
			if (PapagoJNI.bmp_buffer != null)
				PapagoJNI.bmp_buffer = null;
			HelperUtil.logInfo(LogTag, "JustDoIt!!");
			// Killing the process ends everything, so nothing after this line runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	/**
	 * One background map refresh, after which doExecuteQueue_UpdateMap re-posts it, repeating
	 * every 800 ms until onResume or onDestroy removes it.
	 */
	private Runnable Runnable_UpdateMap = new Runnable() {
		public void run() {
			PapagoJNI.updateMap();
			ShareBitmapView.updateAllInfo();
			doExecuteQueue_UpdateMap();
		}
	};

	/**
	 * Only screen-off is acted on: with the background navigation preference on and background
	 * mode not already active, it enters background mode and starts the refresh loop; screen-on is
	 * ignored.
	 */
	private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)
					&& prefs_BackGroundNavi.getBoolean("setting_background_navi", false) && !bIsBackGroundNavi) {
				bIsBackGroundNavi = true;
				PapagoJNI.Jni_SetBackgroundNaviFunction(1);
				doExecuteQueue_UpdateMap();
			}
		}
	};

	/**
	 * Hides the coin icon and its hint; doHiddenCoin schedules it 6 s after each call.
	 */
	private Runnable Runnable_coin = new Runnable() {
		public void run() {
			iv_coin.setVisibility(View.INVISIBLE);
			tv_coin_hint.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Reuses one scratch POI object, creating it on first use, and resets its texts to empty
	 * strings and its coordinates to 0.
	 */
	void SetTmpMypoiObjClear() {
		if (TmpMypoiObj == null)
			TmpMypoiObj = new javaSMyPOIInfo();
		TmpMypoiObj.wszName = "";
		TmpMypoiObj.wszTel = "";
		TmpMypoiObj.wszAddr = "";
		TmpMypoiObj.wszNote = "";
		TmpMypoiObj.pntGIS_X = 0;
		TmpMypoiObj.pntGIS_Y = 0;
	}

	/**
	 * Only non-empty texts are copied, so an empty field keeps the cleared value; every text field
	 * of info must be non-null because length() is called on it, and the coordinates are always
	 * copied.
	 */
	void SetMypoiObjIntoTmpMypoi(javaSMyPOIInfo info) {
		SetTmpMypoiObjClear();
		if (info.wszName.length() > 0)
			TmpMypoiObj.wszName = info.wszName;
		if (info.wszAddr.length() > 0)
			TmpMypoiObj.wszAddr = info.wszAddr;
		if (info.wszTel.length() > 0)
			TmpMypoiObj.wszTel = info.wszTel;
		if (info.wszNote.length() > 0)
			TmpMypoiObj.wszNote = info.wszNote;
		TmpMypoiObj.pntGIS_X = info.pntGIS_X;
		TmpMypoiObj.pntGIS_Y = info.pntGIS_Y;
	}

	// The name of a GIS object may hold "name|address|tel"
	void SetGisObjIntoTmpMypoi(javaSGisObjects gisobj) {
		SetTmpMypoiObjClear();
		// split takes a regular expression, so the pipe is escaped; "Cafe|Main St|123" gives name
		// "Cafe", address "Main St" and phone "123".
		String[] parts = gisobj.wcsName.split("\\|");
		// split drops trailing empty parts, so "Cafe|" yields one part and the whole string
		// "Cafe|" becomes the name; an input of four or more parts sets no text, only the
		// coordinates.
		if (parts.length == 1) {
			if (gisobj.wcsName.length() > 0)
				TmpMypoiObj.wszName = gisobj.wcsName;
		} else if (parts.length == 2) {
			TmpMypoiObj.wszName = parts[0];
			TmpMypoiObj.wszAddr = parts[1];
		} else if (parts.length == 3) {
			TmpMypoiObj.wszName = parts[0];
			TmpMypoiObj.wszAddr = parts[1];
			TmpMypoiObj.wszTel = parts[2];
		}
		TmpMypoiObj.pntGIS_X = gisobj.pntPnt_X;
		TmpMypoiObj.pntGIS_Y = gisobj.pntPnt_Y;
	}

	/**
	 * Adds a full-size preview surface beneath the map and attaches it to the recorder for the SDK
	 * level; every failure removes the surface and clears both static references, so a later call
	 * starts over.
	 */
	public void StartRecordVideo() {
		HelperUtil.logDebug(LogTag, "CameraTest---- Under REC----");
		// Refused in portrait, judged from the native layer's screen size, so recording always
		// starts with the screen in landscape.
		if (PapagoJNI.height > PapagoJNI.width) {
			Toast.makeText(this, R.string.alert_dialog_DVRPortScreenError, Toast.LENGTH_LONG).show();
			return;
		}
		bDVRPreview = false;
		// 0 is the platform's landscape orientation, which locks the screen while recording;
		// StopRecordVideo sets 4, the sensor orientation, to release it.
		setRequestedOrientation(0);
		mPreviewSurface = new SurfaceView(this);
		mPreviewSurfaceHolder = mPreviewSurface.getHolder();
		mPreviewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// -1 is MATCH_PARENT for both sizes; the map is then brought to the front so the preview
		// stays hidden until the user switches to it.
		m_fl_bmpView.addView(mPreviewSurface, new WindowManager.LayoutParams(-1, -1));
		ShareBitmapView.bringToFront();
		// The listener consumes every touch on the preview surface.
		mPreviewSurface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Build.VERSION.SDK is the SDK level as a string; above 9 the camera-based recorder is
		// used, otherwise the older one.
		if (Integer.parseInt(Build.VERSION.SDK) > 9) {
			// A recorder is attached only from its initial state; in any other state the surface
			// is added and nothing is attached to it.
			if (CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_INITIAL) {
				try {
					if (DVRat9 == null)
						DVRat9 = new CameraDvrRecorder(this, 120);
					// A backCameraId of -1 means the recorder found no back camera, so the surface
					// is taken down again and an unsupported message is shown.
					if (DVRat9.backCameraId == -1) {
						DVRat9 = null;
						m_fl_bmpView.removeView(mPreviewSurface);
						mPreviewSurface = null;
						mPreviewSurfaceHolder = null;
						Toast.makeText(this, R.string.alert_dialog_DVRNoSupport, Toast.LENGTH_LONG).show();
						return;
					}
					DVRat9.attachSurface(mPreviewSurfaceHolder);
				} catch (Exception e) {
					// The toast shows the exception text, then the surface is removed as in the
					// other failure paths.
					Toast.makeText(this, "NaviScene StartRecordVideo() " + e.toString(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
					DVRat9 = null;
					m_fl_bmpView.removeView(mPreviewSurface);
					mPreviewSurface = null;
					mPreviewSurfaceHolder = null;
				}
			}
		} else if (DvrRecorder.state == DvrRecorder.RecordState.S_INITIAL) {
			try {
				if (DVRat8 == null)
					DVRat8 = new DvrRecorder(this, 120);
				DVRat8.attachSurface(mPreviewSurfaceHolder);
			} catch (Exception e) {
				Toast.makeText(this, "NaviScene StartRecordVideo() " + e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				DVRat8 = null;
				m_fl_bmpView.removeView(mPreviewSurface);
				mPreviewSurface = null;
				mPreviewSurfaceHolder = null;
			}
		}
	}

	/**
	 * Does nothing unless the recorder for this SDK level is recording; otherwise it drops the
	 * recorder reference and removes the preview surface.
	 */
	public void StopRecordVideo() {
		HelperUtil.logDebug(LogTag, "CameraTest----Stop----");
		if (Integer.parseInt(Build.VERSION.SDK) > 9) {
			if (CameraDvrRecorder.state != CameraDvrRecorder.RecordState.S_RECORDING)
				return;
		} else if (DvrRecorder.state != DvrRecorder.RecordState.S_RECORDING) {
			return;
		}
		try {
			if (Integer.parseInt(Build.VERSION.SDK) > 9) {
				if (DVRat9 != null)
					DVRat9 = null;
			} else if (DVRat8 != null) {
				DVRat8 = null;
			}
			m_fl_bmpView.removeView(mPreviewSurface);
			mPreviewSurface = null;
			mPreviewSurfaceHolder = null;
		} catch (Exception e) {
			Toast.makeText(this, "NaviScene StopRecordVideo() " + e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} finally {
			// In finally, so orientation 4, the sensor orientation, is restored even when removing
			// the surface throws.
			setRequestedOrientation(4);
		}
	}

	/**
	 * Plays the head of the shared speech list when nothing is playing; the entry stays in the
	 * list until the end-of-play handler removes it, so it is never played twice at once.
	 */
	void PlayTTSSound() {
		if (PapagoJNI.TTSListArray.size() > 0 && !m_bPlaying && mPlayStream != null) {
			if (mAudioManager != null)
				mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			// The stream is rewound and stopped before the new clip is loaded, so no leftover
			// position carries into it.
			mPlayStream.seek(0);
			mPlayStream.stop();
			mPlayStream.load(PapagoJNI.TTSListArray.get(0), 0);
			mPlayStream.play();
			m_bPlaying = true;
		}
	}

	/**
	 * The same flow for the SpeechPlayer, which is the player initPrilarenTTS creates; message
	 * 8001 calls this on every tick.
	 */
	void PlayCReaderTTSSound() {
		if (PapagoJNI.TTSListArray.size() > 0 && !m_bPlaying && mCReaderCtrl != null) {
			if (mAudioManager != null)
				mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			// Audio focus is requested as transient with ducking, and the handlers give it up when
			// a clip ends.
			mCReaderCtrl.stop();
			mCReaderCtrl.play(PapagoJNI.TTSListArray.get(0));
			m_bPlaying = true;
		}
	}

	/**
	 * Stops and releases both players, gives up audio focus, and clears the native speech and wave
	 * lists so no queued clip survives.
	 */
	private void UninitPrilarenTTS() {
		if (mPlayStream != null) {
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
			mPlayStream.stop();
			mPlayStream.seek(0);
			mPlayStream.release();
			mPlayStream = null;
		}
		if (mCReaderCtrl != null) {
			if (mAudioManager != null) {
				mAudioManager.abandonAudioFocus(null);
			}
			mCReaderCtrl.stop();
			mCReaderCtrl.release();
			mCReaderCtrl = null;
		}
		PapagoJNI.CleanTTS();
		PapagoJNI.CleanWaveFileList();
	}

	/**
	 * Runs on every onResume and clears the native speech list before creating a new player bound
	 * to mCReaderTTSHandler.
	 */
	private void initPrilarenTTS()
	{
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		PapagoJNI.CleanTTS();
		mCReaderCtrl	= new	SpeechPlayer(this,	mCReaderTTSHandler);
	}

	/**
	 * Fresh holders drop view references into any previous layout; initUI calls this before
	 * ChangeModeLayout, which fills them.
	 */
	private void initHolder()
	{
		m_h_Navi_Normal = new NormalHolder();
		m_h_Navi_Pan = new PanHolder();
		m_h_Navi_Move = new MoveHolder();
	}

	/**
	 * Undoes initUI: frees the junction bitmap, stops the ticker and drops the map view and its
	 * container; onConfigurationChanged calls it right before initUI, and onDestroy calls it as
	 * well.
	 */
	protected void uninit() {
		if (bmpJCV != null) {
			bmpJCV.recycle();
			bmpJCV = null;
		}

		// With the flag false, the next run of updateTimer clears updatehandler instead of
		// re-posting itself.
		bUpdateTmer = false;

		if (m_bUseBitmapView) {
			ShareBitmapView.Stop();

			if (this.ShareBitmapView != null) {
				ShareBitmapView = null;
			}
			if (m_fl_bmpView != null) {
				m_fl_bmpView = null;
			}
		}

		// Pending view updates from the map view are discarded so none reaches views that are
		// about to be replaced.
		ProcessHandler.removeCallbacksAndMessages(null);
		updatehandler.removeCallbacks(updateTimer);
	}

	/**
	 * Builds the screen; the ticker flag is set before the first tick is posted, and
	 * setContentView precedes every findViewById.
	 */
	protected void initUI() {
		bUpdateTmer = true;

		if(m_bUseBitmapView) {
			setContentView(R.layout.s1_naviscene_root_view);
		}
		if (m_bUseSurfaceView) {
			setContentView(R.layout.s1_naviscene_root);
		}

		// show GPS signal
		m_GPSViewforNaviScene = (GPSViewforNaviScene) findViewById(R.id.GPSView_NaviScene);
		if (m_GPSViewforNaviScene != null) {
			if (PapagoJNI.isShowsatellitesAtNaviScene == false)
				m_GPSViewforNaviScene.setVisibility(View.GONE);
			else
				m_GPSViewforNaviScene.setVisibility(View.VISIBLE);
		}

		// Removing before posting keeps a single ticker when initUI runs again after a
		// configuration change; the first tick comes after 200 ms.
		updatehandler.removeCallbacks(updateTimer);
		updatehandler.postDelayed(updateTimer, 200);
		timer_2d_3d_switch = SystemClock.elapsedRealtime();

		// Holders must exist before ChangeModeLayout, which inflates the current mode's layout and
		// binds its views into them.
		initHolder();
		ChangeModeLayout();

		if(m_bUseBitmapView) {
			m_fl_bmpView 	= (FrameLayout) findViewById(R.id.fl_naviscene);

			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			window.getDefaultDisplay().getMetrics(metrics);

			// The map view is created when none exists; uninit sets it to null, so a configuration
			// change also builds a new one.
			if (ShareBitmapView == null) {
				ShareBitmapView = new BitmapNaviUltima(this);
			}

			// A view can have only one parent, so the map view is detached from any other
			// container before being added here.
			if (ShareBitmapView.getParent() != null && ShareBitmapView.getParent() != m_fl_bmpView)
				((ViewGroup)ShareBitmapView.getParent()).removeView(ShareBitmapView);

			if (ShareBitmapView.getParent() == null) {
				m_fl_bmpView.addView(ShareBitmapView, new WindowManager.LayoutParams(-1, -1));
				m_fl_bmpView.bringChildToFront(ShareBitmapView);
			}

			// The map view posts its updates to ProcessHandler, which drives every update method.
			ShareBitmapView.SetHandler(this.ProcessHandler);
			ShareBitmapView.Resume();

			if (PapagoJNI.init && !PapagoJNI.b_is_stopping) {
				ShareBitmapView.Resume();
			}
		}

		if (m_bUseSurfaceView) {
			m_fl_bmpView 	= (FrameLayout) findViewById(R.id.fl_naviscene);
			mapSurfaceView 	= (MapSurfaceView) findViewById(R.id.mapsurfaceview);
			mapSurfaceView.setHandler(this.ProcessHandler);
		}

		// hNaviSceneDialog is assigned where it is declared, so this condition holds and the
		// native scene handler is always set to it.
		if (PapagoJNI.hNaviSceneHandler != null || hNaviSceneDialog != null)
			PapagoJNI.hNaviSceneHandler = hNaviSceneDialog;

		// Restores today's ETC total so counting continues after the activity is recreated.
		getETCFreeDataInPreferences();
	}

	/**
	 * Binds the default layout's views into m_h_Navi_Normal after ChangeModeLayout inflates it,
	 * hiding the speed camera, speed limit, DVR, volume, route, junction and coin views until the
	 * update methods show them.
	 */
	public void getNaviNormalHolder()
	{
		getLayoutInflater();
		findViewById(R.id.rl_navi_root_mode_normal);
		View toolbar = findViewById(R.id.rl_navi_root_default_toolbar);

		m_h_Navi_Normal.toolbar.cityText = (TextView)toolbar.findViewById(R.id.tv_navi_city);
		m_h_Navi_Normal.toolbar.townText = (TextView)toolbar.findViewById(R.id.tv_navi_town);
		m_h_Navi_Normal.toolbar.roadNameText = (TextView)toolbar.findViewById(R.id.tv_navi_roadname);
		m_h_Navi_Normal.toolbar.speedText = (TextView)toolbar.findViewById(R.id.tv_navi_speed);
		m_h_Navi_Normal.toolbar.distText = (TextView)toolbar.findViewById(R.id.tv_navi_dist);
		m_h_Navi_Normal.toolbar.hmTitleText = (TextView)toolbar.findViewById(R.id.tv_navi_hm_title);
		m_h_Navi_Normal.toolbar.hmTitleText.setText(getResources().getString(R.string.ids_native_navi_info_total_time_s1));
		m_h_Navi_Normal.toolbar.hmText = (TextView)toolbar.findViewById(R.id.tv_navi_hm);
		m_h_Navi_Normal.toolbar.speedCameraIcon = (ImageView)toolbar.findViewById(R.id.iv_navi_speedcamera);
		// The null checks let a layout omit these optional views.
		if ( m_h_Navi_Normal.toolbar.speedCameraIcon != null )
			 m_h_Navi_Normal.toolbar.speedCameraIcon.setVisibility(View.INVISIBLE);

		m_h_Navi_Normal.toolbar.speedLimitText = (TextView)toolbar.findViewById(R.id.tv_navi_speed_limit);
		if ( m_h_Navi_Normal.toolbar.speedLimitText != null )
			 m_h_Navi_Normal.toolbar.speedLimitText.setVisibility(View.INVISIBLE);

		m_h_Navi_Normal.toolbar.compassIcon = (ImageView)toolbar.findViewById(R.id.iv_navi_compass);
		m_h_Navi_Normal.toolbar.backButton = (Button)toolbar.findViewById(R.id.bt_navi_back);
		m_h_Navi_Normal.toolbar.funcButton = (Button)toolbar.findViewById(R.id.bt_navi_func);
		m_h_Navi_Normal.toolbar.roadSwitchButton = (Button)toolbar.findViewById(R.id.bt_navi_roadswith);

		// the road switch button is hidden while simulating
		if (PapagoJNI.init == true) {
			if (PapagoJNI.Jni_IsSimulation() == true) {
				m_h_Navi_Normal.toolbar.roadSwitchButton.setVisibility(View.INVISIBLE);
			} else
				m_h_Navi_Normal.toolbar.roadSwitchButton.setVisibility(View.VISIBLE);
		}

		View route = findViewById(R.id.rl_navi_route_info);
		m_h_Navi_Normal.route.nextName0Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_0);
		m_h_Navi_Normal.route.turn0View = route.findViewById(R.id.rl_navi_route_info_turn_0);
		m_h_Navi_Normal.route.icon0 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_0);
		m_h_Navi_Normal.route.dist0Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_0);

		m_h_Navi_Normal.route.turn1View = route.findViewById(R.id.rl_navi_route_info_turn_1);
		m_h_Navi_Normal.route.nextName1Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_1);
		m_h_Navi_Normal.route.icon1 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_1);
		m_h_Navi_Normal.route.dist1Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_1);

		m_h_Navi_Normal.route.turn2View = route.findViewById(R.id.rl_navi_route_info_turn_2);
		m_h_Navi_Normal.route.nextName2Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_2);
		m_h_Navi_Normal.route.icon2 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_2);
		m_h_Navi_Normal.route.dist2Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_2);

		m_h_Navi_Normal.route.turn3View = route.findViewById(R.id.rl_navi_route_info_turn_3);
		m_h_Navi_Normal.route.nextName3Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_3);
		m_h_Navi_Normal.route.icon3 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_3);
		m_h_Navi_Normal.route.dist3Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_3);

		// The route panel starts hidden; updateNaviRouteInfo shows it once a route exists.
		route.setVisibility(View.INVISIBLE);

		View jcv = findViewById(R.id.rl_navi_route_info_jcv);
		m_h_Navi_Normal.jcv.nextNameText = (TextView)jcv.findViewById(R.id.tv_navi_route_jcv_next_name);
		m_h_Navi_Normal.jcv.jcvIcon = (ImageView)jcv.findViewById(R.id.iv_navi_route_jcv);
		m_h_Navi_Normal.jcv.distText = (TextView)jcv.findViewById(R.id.tv_navi_route_jcv_dist);
		jcv.setVisibility(View.INVISIBLE);

		View status = findViewById(R.id.rl_navi_root_default_status);
		m_h_Navi_Normal.status.dvrButton = (Button)status.findViewById(R.id.bt_navi_status_dvr);
		if ( m_h_Navi_Normal.status.dvrButton != null )
			 m_h_Navi_Normal.status.dvrButton.setVisibility(View.INVISIBLE);

		m_h_Navi_Normal.status.volumeButton = (Button)status.findViewById(R.id.bt_navi_status_volume);
		if ( m_h_Navi_Normal.status.volumeButton != null )
			 m_h_Navi_Normal.status.volumeButton.setVisibility(View.INVISIBLE);

		m_h_Navi_Normal.status.speedCameraDistIcon = (ImageView)status.findViewById(R.id.iv_navi_speedcamera_dist);
		if ( m_h_Navi_Normal.status.speedCameraDistIcon != null )
			 m_h_Navi_Normal.status.speedCameraDistIcon.setVisibility(View.INVISIBLE);

		m_h_Navi_Normal.status.speedCameraDistText =
				(TextView)status.findViewById(R.id.tv_navi_speedcamera_dist);
		if ( m_h_Navi_Normal.status.speedCameraDistText != null )
			 m_h_Navi_Normal.status.speedCameraDistText.setVisibility(View.INVISIBLE);

		// The coin views are used without null checks, so the default layout must contain them.
		iv_coin = (ImageView)findViewById(R.id.iv_navi_coin);
		tv_coin_hint = (TextView)findViewById(R.id.tv_navi_coin_hint);
		iv_coin.setVisibility(View.INVISIBLE);
		tv_coin_hint.setVisibility(View.INVISIBLE);
		b_isFirstInit = false;
	}

	/**
	 * Binds the pan layout's views into m_h_Navi_Pan; ChangeModeLayout calls it for em_TouchMode,
	 * and unlike the default layout no view is hidden here.
	 */
	private void getNaviPanHolder()
	{
		getLayoutInflater();
		findViewById(R.id.rl_navi_root_mode_pan);

		View toolbar = findViewById(R.id.rl_navi_root_pan_toolbar);
		m_h_Navi_Pan.toolbar.cityText = (TextView)toolbar.findViewById(R.id.tv_navi_city);
		m_h_Navi_Pan.toolbar.townText = (TextView)toolbar.findViewById(R.id.tv_navi_town);
		m_h_Navi_Pan.toolbar.roadNameText = (TextView)toolbar.findViewById(R.id.tv_navi_roadname);
		m_h_Navi_Pan.toolbar.speedText = (TextView)toolbar.findViewById(R.id.tv_navi_speed);
		m_h_Navi_Pan.toolbar.distText = (TextView)toolbar.findViewById(R.id.tv_navi_dist);
		m_h_Navi_Pan.toolbar.hmTitleText = (TextView)toolbar.findViewById(R.id.tv_navi_hm_title);
		m_h_Navi_Pan.toolbar.hmTitleText.setText(getResources().getString(R.string.ids_native_navi_info_total_time_s1));
		m_h_Navi_Pan.toolbar.hmText = (TextView)toolbar.findViewById(R.id.tv_navi_hm);
		m_h_Navi_Pan.toolbar.speedCameraIcon = (ImageView)toolbar.findViewById(R.id.iv_navi_speedcamera);
		m_h_Navi_Pan.toolbar.compassIcon = (ImageView)toolbar.findViewById(R.id.iv_navi_compass);
		m_h_Navi_Pan.toolbar.backButton = (Button)toolbar.findViewById(R.id.bt_navi_back);
		m_h_Navi_Pan.toolbar.funcButton = (Button)toolbar.findViewById(R.id.bt_navi_func);

		View zoom = findViewById(R.id.rl_navi_root_pan_zoom);
		m_h_Navi_Pan.zoom.zoomInButton = (Button)zoom.findViewById(R.id.bt_navi_zoomin);
		m_h_Navi_Pan.zoom.zoomOutButton = (Button)zoom.findViewById(R.id.bt_navi_zoomout);
		m_h_Navi_Pan.zoom.scaleText = (TextView)zoom.findViewById(R.id.tv_navi_scalem);

		View route = findViewById(R.id.rl_navi_route_info);
		m_h_Navi_Pan.route.nextName0Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_0);
		m_h_Navi_Pan.route.turn0View = route.findViewById(R.id.rl_navi_route_info_turn_0);
		m_h_Navi_Pan.route.icon0 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_0);
		m_h_Navi_Pan.route.dist0Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_0);

		m_h_Navi_Pan.route.turn1View = route.findViewById(R.id.rl_navi_route_info_turn_1);
		m_h_Navi_Pan.route.nextName1Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_1);
		m_h_Navi_Pan.route.icon1 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_1);
		m_h_Navi_Pan.route.dist1Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_1);

		m_h_Navi_Pan.route.turn2View = route.findViewById(R.id.rl_navi_route_info_turn_2);
		m_h_Navi_Pan.route.nextName2Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_2);
		m_h_Navi_Pan.route.icon2 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_2);
		m_h_Navi_Pan.route.dist2Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_2);

		m_h_Navi_Pan.route.turn3View = route.findViewById(R.id.rl_navi_route_info_turn_3);
		m_h_Navi_Pan.route.nextName3Text = (TextView)route.findViewById(R.id.tv_navi_route_next_name_3);
		m_h_Navi_Pan.route.icon3 = (ImageView)route.findViewById(R.id.iv_navi_route_next_icon_3);
		m_h_Navi_Pan.route.dist3Text = (TextView)route.findViewById(R.id.tv_navi_route_next_dist_3);

		View jcv = findViewById(R.id.rl_navi_route_info_jcv);
		m_h_Navi_Pan.jcv.nextNameText = (TextView)jcv.findViewById(R.id.tv_navi_route_jcv_next_name);
		m_h_Navi_Pan.jcv.jcvIcon = (ImageView)jcv.findViewById(R.id.iv_navi_route_jcv);
		m_h_Navi_Pan.jcv.distText = (TextView)jcv.findViewById(R.id.tv_navi_route_jcv_dist);

		View status = findViewById(R.id.rl_navi_root_pan_status);
		m_h_Navi_Pan.status.dvrButton = (Button)status.findViewById(R.id.bt_navi_status_dvr);
		m_h_Navi_Pan.status.volumeButton = (Button)status.findViewById(R.id.bt_navi_status_volume);
		m_h_Navi_Pan.status.speedCameraDistIcon = (ImageView)status.findViewById(R.id.iv_navi_speedcamera_dist);
		m_h_Navi_Pan.status.speedCameraDistText = (TextView)status.findViewById(R.id.tv_navi_speedcamera_dist);
	}

	/**
	 * Binds the move layout's views into m_h_Navi_Move for em_PanMode, and adds touch listeners
	 * that set the long-press rotation mode.
	 */
	private void getNaviMoveHolder()
	{
		getLayoutInflater();
		findViewById(R.id.rl_navi_root_mode_move);

		View toolbar = findViewById(R.id.rl_navi_root_move_toolbar);
		m_h_Navi_Move.toolbar.roadNameText = (TextView)toolbar.findViewById(R.id.tv_navi_move_roadname);
		m_h_Navi_Move.toolbar.backButton = (Button)toolbar.findViewById(R.id.bt_navi_move_back);
		m_h_Navi_Move.toolbar.compassIcon = (ImageView)toolbar.findViewById(R.id.iv_navi_move_compass);

		View zoom = findViewById(R.id.rl_navi_root_move_zoom);
		m_h_Navi_Move.zoom.zoomInButton = (Button)zoom.findViewById(R.id.bt_navi_zoomin);
		m_h_Navi_Move.zoom.zoomOutButton = (Button)zoom.findViewById(R.id.bt_navi_zoomout);
		m_h_Navi_Move.zoom.scaleText = (TextView)zoom.findViewById(R.id.tv_navi_scalem);

		View rotate = findViewById(R.id.rl_navi_root_move_rotate);
		m_h_Navi_Move.rotate.mapModeButton = (Button)rotate.findViewById(R.id.bt_navi_move_mapmode);
		m_h_Navi_Move.rotate.rotateLeftButton = (Button)rotate.findViewById(R.id.bt_navi_move_rotate_left);
		// The touch listener drives rotation while held, and onRotateLeftClick can still rotate
		// one step, because the listener returns false.
		m_h_Navi_Move.rotate.rotateLeftButton.setOnTouchListener(new RotateLeftTouchListener());
		m_h_Navi_Move.rotate.rotateRightButton = (Button)rotate.findViewById(R.id.bt_navi_move_rotate_right);
		m_h_Navi_Move.rotate.rotateRightButton.setOnTouchListener(new RotateRightTouchListener());

		View function = findViewById(R.id.rl_navi_root_move_function);
		m_h_Navi_Move.function.naviButton = (Button)function.findViewById(R.id.bt_navi_move_func_navi);
		m_h_Navi_Move.function.nearbyButton = (Button)function.findViewById(R.id.bt_navi_move_func_nearby);
		m_h_Navi_Move.function.addFavButton = (Button)function.findViewById(R.id.bt_navi_move_func_addfav);

		//update the different data of map mode button
		if (m_h_Navi_Move.rotate.mapModeButton != null) {
			// Mode 1 is the 2D car map per the inline note; in 2D the icon depends on north-up,
			// and with no option data yet the button keeps its previous background.
			if(PapagoJNI.Jni_GetNaviMapCarMode() == 1/*EM_CAR_2D*/) {
				if (m_PPGOption != null) {
					if (m_PPGOption.nMap2North == 1) {
						m_h_Navi_Move.rotate.mapModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_2dnorth_00));
					} else {
						m_h_Navi_Move.rotate.mapModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_2d_00));
					}
				}
			} else {
				m_h_Navi_Move.rotate.mapModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_3d_00));
			}
		}
	}

	/**
	 * Used when home is pressed without background navigation: the map recentres on the GPS
	 * position and any simulation stops.
	 */
	private void DoPressHomeProcess()
	{
		PapagoJNI.Jni_NaviMapGPSNow();
		if (PapagoJNI.Jni_IsSimulation() == true)
			PapagoJNI.Jni_StopSimulation();
	}

	/**
	 * Opening the navigation scene finishes every activity in the shared list and empties it
	 * before this activity is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		for(Activity activity : Papago.activities) {
			activity.finish();
		}
		Papago.activities.clear();
		super.onCreate(savedInstanceState);

		// Preferences are read before the home watcher and the screen receiver are registered, as
		// both listeners use them.
		prefs_BackGroundNavi = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		initUI();

		// Register the home key listener
		mHomeWatcher = new HomeKeyWatch(this);
		// Home and long home press behave alike: enter background navigation once when enabled,
		// else recentre and stop simulation.
		mHomeWatcher.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				HelperUtil.logWarning(LogTag, "onHomePressed");

				if ( prefs_BackGroundNavi.getBoolean("setting_background_navi", false) ) {
					if ( bIsBackGroundNavi == false ) {
						bIsBackGroundNavi = true;
						PapagoJNI.Jni_SetBackgroundNaviFunction(1);
						doExecuteQueue_UpdateMap();
					}
				} else {
					DoPressHomeProcess();
				}
			}

			@Override
			public void onHomeLongPressed() {
				HelperUtil.logWarning(LogTag, "onHomeLongPressed");

				if ( prefs_BackGroundNavi.getBoolean("setting_background_navi", false) ) {
					if ( bIsBackGroundNavi == false ) {
						bIsBackGroundNavi = true;
						PapagoJNI.Jni_SetBackgroundNaviFunction(1);
						doExecuteQueue_UpdateMap();
					}
				} else {
					DoPressHomeProcess();
				}
			}

			@Override
			public void onPowerPressed() {
				HelperUtil.logWarning(LogTag, "onPowerPressed");
			}
		});
		// The watcher is stopped in onDetachedFromWindow.
		mHomeWatcher.startWatch();

		// Register the screen on/off receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Both screen-on and screen-off are registered, though the receiver acts only on
		// screen-off.
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		try {
			// From API level 33 the receiver is registered as not exported; failures are only
			// logged, so the screen-off path is then simply absent.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mScreenOnOffReceiver, filter, RECEIVER_NOT_EXPORTED);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(mScreenOnOffReceiver, filter);
			} else {
				registerReceiver(mScreenOnOffReceiver, filter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Enabled for the activity's lifetime; onDestroy disables it.
		PapagoJNI.EnableUpdateEagoKPI(true);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	/**
	 * Returning to the foreground ends background navigation: the 800 ms loop stops and the native
	 * background function is switched off.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(bIsBackGroundNavi == true)
		{
			UpdateMap_Handler.removeCallbacks(Runnable_UpdateMap);
			PapagoJNI.Jni_SetBackgroundNaviFunction(0);
			bIsBackGroundNavi = false;
		}

		// Re-arms the one-time ETC fee dialog for routes calculated after this resume.
		bFlagShowETC_Fee = true;

		// TTS
		initPrilarenTTS();

		// When the launching intent sets bChangeToNavi, the back key does not return to the main
		// menu; checkRoutingProgressBar clears it once routing is no longer in progress.
		m_bChangeToNavi = getIntent().getBooleanExtra("bChangeToNavi", false);

		// registration check
		if (!EngineeringModeDialog.isSrmMode()) {
			// The registration check is skipped in SRM engineering mode; each registry type has
			// its own test, and failing it with 0 or fewer days left runs JustDoit and
			// checkDueDay.
			switch (AuthState.registryType) {
			case em_LocalRegistry:
			case em_RegistryPioneer:
				// Local and pioneer registries fail only when the register code is invalid, no
				// account authorization is stored, and no days remain.
				if ((!PapagoJNI.Jni_CheckRegisterCode()) && (!Papago.prefs.getBoolean("isGOLiFEAccountAuth", false)) && (PapagoJNI.Jni_GetRegTdate() <= 0)) {
					PapagoJNI.JustDoit();
					checkDueDay();
				}
				break;
			case em_OnLineAuth:
				// Online authorization fails only when the stored pioneer registration info is
				// false and no days remain.
				if ((PapagoJNI.GetAuthCodePioneerReginfo() == false) && (PapagoJNI.Jni_GetRegTdate() <= 0)) {
					PapagoJNI.JustDoit();
					checkDueDay();
				}
				break;
			default:
				break;
			}
		}

		// Bluetooth GPS
		if (getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("bBlueGPSOnOff", 0) == 1) {
			// A missing adapter or a switched-off adapter only shows a toast; a connection starts
			// only when no receiver exists or the current one is not connected.
			BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBTAdapter == null) {
				String str="";
				str += "\n";
				str += getResources().getString(R.string.ids_java_setting_bluegpsDeviceNoSupport);
				str += "\n";
				Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			} else if(!mBTAdapter.isEnabled()) {
				String str="";
				str += "\n";
				str += getResources().getString(R.string.ids_java_setting_bluegpsSwitchOff);
				str += "\n";
				Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			} else {
				if (PapagoJNI.BluetoothGPS == null || !PapagoJNI.BluetoothGPS.connected) {
					if (progressDialog_WaitingConnection != null) {
						progressDialog_WaitingConnection.dismiss();
						progressDialog_WaitingConnection = null;
					}
					// The waiting dialog cannot be cancelled; BlueGPS dismisses it on success,
					// after the final failure, or on an exception.
					progressDialog_WaitingConnection = new ProgressDialog(this);
					progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
					progressDialog_WaitingConnection.setTitle(R.string.app_name);
					String strConnecting = getResources().getString(R.string.ids_java_setting_bluegpsconnecting);
					progressDialog_WaitingConnection.setMessage(strConnecting);
					progressDialog_WaitingConnection.setCancelable(false);
					progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog_WaitingConnection.show();
					iRetryBlueGPSConnectCount = 0;
					// The first attempt runs after 1 s, with the attempt count reset to 0.
					updatehandler.postDelayed(BlueGPS, 1*1000);
				}
			}
		}

		// Lastest GPS
		if (PapagoJNI.location == null) {
			// Provider 2 is network and 1 is GPS; GPS is tested second and overwrites, so with
			// both enabled the GPS provider's last location is used.
			int pnProviderType = 0;
			if (PapagoJNI.locationManager.isProviderEnabled("network")) {
				pnProviderType = 2;
			}
			if (PapagoJNI.locationManager.isProviderEnabled("gps")) {
				pnProviderType = 1;
			}
			if (pnProviderType != 0) {
				// getLastKnownLocation can return null, and the result is passed to the listener
				// as it is.
				PapagoJNI.location = PapagoJNI.locationManager.getLastKnownLocation(pnProviderType == 1 ? "gps" : "network");
				PapagoJNI.gpsListener.onLocationChanged(PapagoJNI.location);
			}
		}
		// Always called, so the repeated location push or retry loop starts on every resume.
		updateLastLocation();
		// Passes checkInit's Base64 signature hash to the native init call.
		PapagoJNI.Jni_FooInit(checkInit(), "YOUR_NATIVE_INIT_KEY");
	}

	/**
	 * runOnUiThread lets native or worker threads show a toast.
	 */
	public void ShowToast(final String pstrMsg) {
		runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(NaviScene_S1.this, pstrMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Message 0 pushes the known location twice, 1 s apart; message 1 reports status 99 and
	 * retries in 3 s, until a location exists or onPause clears the handler.
	 */
	private void updateLastLocation() {
		Message message = new Message();
		if (PapagoJNI.gpsListener != null && PapagoJNI.location != null)
			message.what = 0;
		else
			message.what = 1;
		this.updatelastknowGPS_Handler.sendMessage(message);
	}

	/**
	 * Pairs with startWatch in onCreate; the watcher is dropped so a later stop is not repeated.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mHomeWatcher != null) {
			mHomeWatcher.stopWatch();
			mHomeWatcher = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending location pushes and retries stop on every pause, background navigation or not.
		updatelastknowGPS_Handler.removeCallbacksAndMessages(null);

		// keep simulating and speaking when background navigation is on
		if ( prefs_BackGroundNavi.getBoolean("setting_background_navi", false) ) return;

		// Without background navigation, the mode goes back to em_NaviMode and simulation stops.
		m_emNameMode = NameMode.em_NaviMode;
		if (PapagoJNI.Jni_IsSimulation() == true)
			PapagoJNI.Jni_StopSimulation();

		// The players are stopped and dropped here. onResume creates a new SpeechPlayer through
		// initPrilarenTTS.
		if (mPlayStream != null) {
			mPlayStream.stop();
			mPlayStream.seek(0);
			mPlayStream = null;
		}

		if (mCReaderCtrl != null) {
			mCReaderCtrl.stop();
			mCReaderCtrl.release();
			mCReaderCtrl = null;
		}
	}

	/**
	 * With background navigation on, speech stays active past onStop and onDestroy releases it
	 * instead.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ( !prefs_BackGroundNavi.getBoolean("setting_background_navi", false) )
			UninitPrilarenTTS();
	}

	/**
	 * Teardown order: stop the background refresh and coin timer, release speech when background
	 * navigation kept it, remove the UI, unregister the screen receiver, then save user data.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Background mode is cleared here as well, so no refresh loop outlives the activity.
		if (UpdateMap_Handler != null) {
			UpdateMap_Handler.removeCallbacks(Runnable_UpdateMap);
			bIsBackGroundNavi = false;
		}

		if (coin_Handler != null )
			coin_Handler.removeCallbacks(Runnable_coin);

		if ( prefs_BackGroundNavi.getBoolean("setting_background_navi", false) )
			UninitPrilarenTTS();

		uninit();
		// Pairs with the registration in onCreate.
		unregisterReceiver( mScreenOnOffReceiver );

		PapagoJNI.Jni_SaveUserData();
		PapagoJNI.EnableUpdateEagoKPI(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys adjust the music stream, the same stream requested for speech focus, and
		// show the system volume UI.
		if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
			AudioManager mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
			AudioManager mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			mAudioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_PLAY_SOUND);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Outside navi mode, em_PanMode recentres, restarts navigation unless simulating and
			// returns to em_NaviMode; em_TouchMode keeps its mode, and ChangeModeLayout rebuilds
			// its layout.
			if ( m_emNameMode != NameMode.em_NaviMode ) {
				if ( m_emNameMode == NameMode.em_PanMode ) {
					PapagoJNI.Jni_NaviMapGPSNow();

					if(PapagoJNI.Jni_IsSimulation() != true)
						PapagoJNI.Jni_StartNavigation();

					m_emNameMode = NameMode.em_NaviMode;
				}
				ChangeModeLayout();
			} else {
				// In navi mode the key first leaves a visible DVR preview; only then does it
				// return to the main menu, unless bChangeToNavi is set.
				if (bDVRPreview == true) {
					ShareBitmapView.bringToFront();
					bDVRPreview = false;
				}
				else if (!m_bChangeToNavi)
					BackMainMenu();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The same guard as onNaviFuncClick keeps the quick menu from opening twice.
			if (!m_bIsOpenQuictSetting) {
				m_bIsOpenQuictSetting = true;
				showDialog(DIALOG_SHOW_QUICK_SETTING);
			}
			return true;
		} else return super.onKeyDown(keyCode, event);
	}

	// Returns true while a route is being calculated and shows its progress
	private boolean checkRoutingProgressBar() {
		// Returns true only while the native routing status is 1.
		boolean rc = true;
		// The old values are updated after the comparison, so each change is logged once.
		if (old_status != PapagoJNI.g_nstatus)
			HelperUtil.logInfo(LogTag, "g_nstatus=["+PapagoJNI.g_nstatus+"]");
		if (old_prov != PapagoJNI.g_nProV)
			HelperUtil.logInfo(LogTag, "g_nProV=["+PapagoJNI.g_nProV+"]");
		old_status = PapagoJNI.g_nstatus;
		old_prov = PapagoJNI.g_nProV;
		// Status 1 means routing is in progress; RouteTask polls until it changes. A task still
		// running is only pointed at this activity, not started again; a finished one has let go.
		if (PapagoJNI.g_nstatus == 1)
		{
			if (rtask != null) {
				rtask.setContext(this);
				rtask.getStatus();
			} else {
				rtask = new RouteTask(this);
				rtask.execute(new String[0]);
			}
		} else {
			// Once routing is no longer in progress, bChangeToNavi is cleared, so the back key can
			// return to the main menu again.
			m_bChangeToNavi = false;
			rc = false;
		}

		return rc;
	}

	/**
	 * Copies a view's drawing into a new bitmap, temporarily enabling the drawing cache with a
	 * transparent background and restoring both settings after the copy.
	 */
	private Bitmap getViewBitmap(View pView) {
		pView.clearFocus();
		pView.setPressed(false);

		boolean willNotCache = pView.willNotCacheDrawing();
		pView.setWillNotCacheDrawing(false);

		int color = pView.getDrawingCacheBackgroundColor();
		pView.setDrawingCacheBackgroundColor(0);

		// A cache built with a non-transparent background is destroyed first, so the new one is
		// drawn on transparency.
		if (color != 0) {
			pView.destroyDrawingCache();
		}
		pView.buildDrawingCache();

		Bitmap bitmap = pView.getDrawingCache();
		if (bitmap == null) {
			return null;
		}

		// The cache is destroyed right after, so the pixels are copied into a bitmap the caller
		// owns.
		bitmap = Bitmap.createBitmap(bitmap);

		pView.destroyDrawingCache();
		pView.setWillNotCacheDrawing(willNotCache);
		pView.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	/**
	 * Maps a heading in degrees to one of twelve compass icons, each covering 30 degrees, and
	 * draws it in the current mode's toolbar.
	 */
	private void updateCompassInfo(final int pnData) {
		// Headings from 15 to 344 give (pnData+15)/30+1, anything else gives 1: 0 and 14 give 01,
		// 15 gives 02, 45 gives 03, 344 gives 12 and 345 wraps back to 01.
		String strBitmapIconName = String.format("icon_compass%02d_00", (pnData>=15 && pnData<345) ? ((pnData+15)/30)+1 : 1);
		// getIdentifier returns 0 when no drawable has that name.
		int iBitmapIconID = getResources().getIdentifier(strBitmapIconName, "drawable", getPackageName());

		// em_TouchMode uses the pan holder and em_PanMode the move holder, matching what
		// ChangeModeLayout binds.
		if (m_emNameMode == NameMode.em_NaviMode) {
			if (m_h_Navi_Normal.toolbar.compassIcon != null) {
				m_h_Navi_Normal.toolbar.compassIcon.setImageResource(iBitmapIconID);
			}
		} else if (m_emNameMode == NameMode.em_TouchMode) {
			if (m_h_Navi_Pan.toolbar.compassIcon != null) {
				m_h_Navi_Pan.toolbar.compassIcon.setImageResource(iBitmapIconID);
			}
		} else if (m_emNameMode == NameMode.em_PanMode) {
			if (m_h_Navi_Move.toolbar.compassIcon != null) {
				m_h_Navi_Move.toolbar.compassIcon.setImageResource(iBitmapIconID);
			}
		}
	}

	private void updateScaleMeter(final int pnData) {
		// Navi mode has no scale text, so that branch is empty; the others format the value with
		// the native distance formatter.
		if (m_emNameMode == NameMode.em_NaviMode) {
		} else if (m_emNameMode == NameMode.em_TouchMode) {
			if (m_h_Navi_Pan.zoom.scaleText != null) {
				m_h_Navi_Pan.zoom.scaleText.setText(PapagoJNI.Jni_GetDistanceIntToString(pnData));
			}
		} else if (m_emNameMode == NameMode.em_PanMode) {
			if (m_h_Navi_Move.zoom.scaleText != null) {
				m_h_Navi_Move.zoom.scaleText.setText(PapagoJNI.Jni_GetDistanceIntToString(pnData));
			}
		}
	}

	/**
	 * num is the current zoom level and num2 the last one: 0 disables zoom in, num2 disables zoom
	 * out, anything between enables both.
	 */
	private void updateZoomBtn(int num,int num2) {
		if (m_emNameMode == NameMode.em_NaviMode) {
		} else if (m_emNameMode == NameMode.em_TouchMode) {
			// With num2 of 10, level 0 disables zoom in, level 10 disables zoom out and level 5
			// enables both; when num2 is 0 the first branch wins.
			if (num == 0) {
				if (m_h_Navi_Pan.zoom.zoomInButton != null) {
					m_h_Navi_Pan.zoom.zoomInButton.setEnabled(false);
				}
				if (m_h_Navi_Pan.zoom.zoomOutButton != null) {
					m_h_Navi_Pan.zoom.zoomOutButton.setEnabled(true);
				}
			} else if (num == num2) {
				if (m_h_Navi_Pan.zoom.zoomInButton != null) {
					m_h_Navi_Pan.zoom.zoomInButton.setEnabled(true);
				}
				if (m_h_Navi_Pan.zoom.zoomOutButton != null) {
					m_h_Navi_Pan.zoom.zoomOutButton.setEnabled(false);
				}
			} else {
				if (m_h_Navi_Pan.zoom.zoomInButton != null) {
					m_h_Navi_Pan.zoom.zoomInButton.setEnabled(true);
				}
				if (m_h_Navi_Pan.zoom.zoomOutButton != null) {
					m_h_Navi_Pan.zoom.zoomOutButton.setEnabled(true);
				}
			}
		} else if (m_emNameMode == NameMode.em_PanMode) {
			if (num == 0) {
				if (m_h_Navi_Move.zoom.zoomInButton != null) {
					m_h_Navi_Move.zoom.zoomInButton.setEnabled(false);
				}
				if (m_h_Navi_Move.zoom.zoomOutButton != null) {
					m_h_Navi_Move.zoom.zoomOutButton.setEnabled(true);
				}
			} else if (num == num2) {
				if (m_h_Navi_Move.zoom.zoomInButton != null) {
					m_h_Navi_Move.zoom.zoomInButton.setEnabled(true);
				}
				if (m_h_Navi_Move.zoom.zoomOutButton != null) {
					m_h_Navi_Move.zoom.zoomOutButton.setEnabled(false);
				}
			} else {
				if (m_h_Navi_Move.zoom.zoomInButton != null) {
					m_h_Navi_Move.zoom.zoomInButton.setEnabled(true);
				}
				if (m_h_Navi_Move.zoom.zoomOutButton != null) {
					m_h_Navi_Move.zoom.zoomOutButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Shows the speed camera warning in navi mode, or the road's speed limit when there is no
	 * warning.
	 */
	private void updateCameraInfo() {
		if (this.m_emNameMode == NameMode.em_NaviMode) {
			if (m_PPGSpeedCamera != null) {
				// When the distance icon is missing from the layout, nothing is drawn.
				if (m_PPGSpeedCamera.bSpeedCameraWarning && RecorderSettings.getInstance().getDuration() !=3) {
					if (m_h_Navi_Normal.status.speedCameraDistIcon != null) {
						m_h_Navi_Normal.status.speedCameraDistIcon.setVisibility(View.VISIBLE);
						m_h_Navi_Normal.status.speedCameraDistText.setVisibility(View.VISIBLE);

						// The icon number is the camera's speed limit and the distance is the
						// camera's. The whole warning is skipped while the recorder's duration is 3.
						int slowly = m_PPGSpeedCamera.nCameraSpeed;
						double TestCameraDist = m_PPGSpeedCamera.nCameraDist;
						// The km test is made before negatives are clamped, so a negative distance
						// shows as "0.0m".
						boolean bIsUseKB =  TestCameraDist >= 1000 ?  true:false ;
						TestCameraDist = TestCameraDist<0 ? 0: TestCameraDist;
						String strBitmapIconName;
						// blink the camera icon
						if (nChage%3 == 0 )
							strBitmapIconName = String.format("icon_speedcamera%02d_00", slowly);
						else
							strBitmapIconName = String.format("icon_speedcamera%02d_01", slowly);

						// The speed is formatted with %02d, so a limit of 60 yields
						// "icon_speedcamera60_00" and 100 yields "icon_speedcamera100_00".
						int iBitmapIconID = getResources().getIdentifier(strBitmapIconName, "drawable", getPackageName());
						m_h_Navi_Normal.status.speedCameraDistIcon.setImageResource(iBitmapIconID);

						// Distances from 1000 show in km with two decimals, so 1234 becomes
						// "1.23"; below that the double is concatenated, so 850 becomes "850.0m".
						m_h_Navi_Normal.status.speedCameraDistText.setText(String.valueOf(bIsUseKB ? String.format("%.2f", TestCameraDist/1000.0) : TestCameraDist + "m"));
						nChage++;
					}
				} else {
					m_h_Navi_Normal.status.speedCameraDistIcon.setVisibility(View.INVISIBLE);
					m_h_Navi_Normal.status.speedCameraDistText.setVisibility(View.INVISIBLE);
					nChage = 0;
					// The limit comes from the latest sticky road; 0, or no sticky result yet,
					// hides the limit and the camera distance.
					int nRoadLimite = 0;
					if (m_PPGNaviStickyResult != null)
						nRoadLimite = m_PPGNaviStickyResult.gisObj.nRoadMaxSpeed;
					if ( m_h_Navi_Normal.toolbar.speedCameraIcon != null ) // Speed Icon
						 if ( nRoadLimite != 0 ) {
							 m_h_Navi_Normal.toolbar.speedCameraIcon.setVisibility(View.VISIBLE);
							 m_h_Navi_Normal.toolbar.speedLimitText.setVisibility(View.VISIBLE);
							 m_h_Navi_Normal.toolbar.speedLimitText.setText(String.valueOf(nRoadLimite));
						 } else {
							 m_h_Navi_Normal.toolbar.speedCameraIcon.setVisibility(View.INVISIBLE);
							 m_h_Navi_Normal.toolbar.speedLimitText.setVisibility(View.INVISIBLE);
							 if ( m_h_Navi_Normal.status.speedCameraDistIcon != null )
								  m_h_Navi_Normal.status.speedCameraDistIcon.setVisibility(View.INVISIBLE);
							 if ( m_h_Navi_Normal.status.speedCameraDistText != null )
								  m_h_Navi_Normal.status.speedCameraDistText.setVisibility(View.INVISIBLE);
						 }
				}
			}
		} else if (this.m_emNameMode == NameMode.em_TouchMode) {
		} else if (this.m_emNameMode == NameMode.em_PanMode) {
		}
	}

	/**
	 * Shows the current speed in navi mode, in red when it is over a known speed limit.
	 */
	private void updateGpsInfo() {
		if (this.m_emNameMode == NameMode.em_NaviMode) {
			if (m_PPGGPSinfo != null) {
				if (m_h_Navi_Normal.toolbar.speedText != null) {
					m_h_Navi_Normal.toolbar.speedText.setText(Integer.toString(m_PPGGPSinfo.nSpeed));
				}
			}
			// speed shown in red when over the road's speed limit
			if (m_PPGGPSinfo != null && m_PPGNaviStickyResult != null) {
				// A limit of 0 counts as unknown, so with limit 50 a speed of 55 is red, while on
				// a road with limit 0 nothing is red.
				if ( m_PPGGPSinfo.nSpeed > m_PPGNaviStickyResult.gisObj.nRoadMaxSpeed && m_PPGNaviStickyResult.gisObj.nRoadMaxSpeed > 0 ) {
					m_h_Navi_Normal.toolbar.speedText.setTextColor(Color.RED);
				} else {
					m_h_Navi_Normal.toolbar.speedText.setTextColor(Color.BLACK);
				}
			}
		} else if (this.m_emNameMode == NameMode.em_TouchMode) {
		} else if (this.m_emNameMode == NameMode.em_PanMode) {
		}
	}

	/**
	 * In navi mode the DVR button appears only when DVR is enabled in preferences and recording;
	 * the touch-mode layout never shows it.
	 */
	private void updateStatusInfo() {
		if (this.m_emNameMode == NameMode.em_NaviMode) {
			if (m_h_Navi_Normal.status.dvrButton != null) {//DVR
				if (getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iDVROnOff", 0) == 1)
				{
					 m_h_Navi_Normal.status.dvrButton.setVisibility(View.VISIBLE);
					 // While recording, the rec icon shows when the map is in front and the nav
					 // icon when the preview is, matching what the button toggles to.
					 if (Integer.parseInt(android.os.Build.VERSION.SDK) > 9){
						 if(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_RECORDING) {
							if (bDVRPreview == false)
								m_h_Navi_Normal.status.dvrButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dvr_rec_00));
							else  // nav icon
								m_h_Navi_Normal.status.dvrButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dvr_nav_00));
						 }
						 else
							 m_h_Navi_Normal.status.dvrButton.setVisibility(View.INVISIBLE);
					 } else {
						 if(DvrRecorder.state == DvrRecorder.RecordState.S_RECORDING) {
							if (bDVRPreview == false)
								m_h_Navi_Normal.status.dvrButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dvr_rec_00));
							else  // nav icon
								m_h_Navi_Normal.status.dvrButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dvr_nav_00));
						 } else {
							 m_h_Navi_Normal.status.dvrButton.setVisibility(View.INVISIBLE);
						 }
					 }
				} else {
					m_h_Navi_Normal.status.dvrButton.setVisibility(View.INVISIBLE);
				}
			}

			if (m_h_Navi_Normal.status.volumeButton != null) {//volume (mute)
				if (m_PPGOption != null) {
					// The volume button is visible only when nPlaySound is 0.
					if (m_PPGOption.nPlaySound == 0) {
						m_h_Navi_Normal.status.volumeButton.setVisibility(View.VISIBLE);
					} else {
						m_h_Navi_Normal.status.volumeButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else if (this.m_emNameMode == NameMode.em_TouchMode) {
			if (m_h_Navi_Pan.status.dvrButton != null) {
				m_h_Navi_Pan.status.dvrButton.setVisibility(View.INVISIBLE);
			}

			if (m_h_Navi_Pan.status.volumeButton != null) {//volume (mute)
				if (m_PPGOption != null) {
					if (m_PPGOption.nPlaySound == 0) {
						m_h_Navi_Pan.status.volumeButton.setVisibility(View.VISIBLE);
					} else {
						m_h_Navi_Pan.status.volumeButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else if (this.m_emNameMode == NameMode.em_PanMode) {
		}
	}

	/**
	 * Only in em_PanMode: fills the move toolbar with the pin's name and enables navigation only
	 * when the pin has coordinates.
	 */
	private void updatePushPinObjInfo() {
		if (this.m_emNameMode == NameMode.em_PanMode) {
			if (m_PPGPushPinGisObj != null) {
				// A pin at (0, 0) counts as having no location, so the navigate button is
				// disabled.
				if ( (m_PPGPushPinGisObj.pntPnt_X == 0) && (m_PPGPushPinGisObj.pntPnt_Y == 0) ) {
					m_h_Navi_Move.function.naviButton.setEnabled(false);
				} else
					m_h_Navi_Move.function.naviButton.setEnabled(true);

				if(EngineeringModeDialog.isPimGpsEnabled()) {
					int curScale = PapagoJNI.Jni_GetScale();
					int curScaleCount = PapagoJNI.Jni_GetScaleLevel()-1;
					// In PIM GPS engineering mode the name is prefixed with the scale and the last
					// level, so scale 3 of 12 levels gives "[3/11]-" plus the name.
					m_h_Navi_Move.toolbar.roadNameText.setText("[" + curScale + "/"+ curScaleCount + "]" +"-"+m_PPGPushPinGisObj.wcsDisplayName);
				} else {
					m_h_Navi_Move.toolbar.roadNameText.setText(m_PPGPushPinGisObj.wcsDisplayName);
				}
			}
		}
	}

	// Restores today's ETC discount total
	private void getETCFreeDataInPreferences() {
		// An empty stored string leaves the total as it is.
		String tempStr = getSharedPreferences("com.ixretix.M11General_preferences", 0).getString(m_StrETCPreferecesName, "");
		if(tempStr.length() > 0) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
			try {
				JSONObject json = new JSONObject(tempStr);
				String currDate = formatter.format(new Date());
				// Dates are compared as "yyyy/MM/dd" strings, so a total stored on any other day
				// restarts from 0.
				if(currDate.compareTo(json.get("date").toString()) != 0)
					nETCTotal = 0;
				else
					nETCTotal = json.getInt("etcfree");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws city, town and road in navi mode, clears the distance and time texts when there is no
	 * route, and adds the ETC discount when a new charged section begins.
	 */
	private void updateStickyInfo() {
		if (this.m_emNameMode == NameMode.em_NaviMode) {
			if (m_PPGNaviStickyResult != null) {
				if (m_h_Navi_Normal.toolbar.cityText != null) {
					m_h_Navi_Normal.toolbar.cityText.setText(m_PPGNaviStickyResult.strCity);
				}
				if (m_h_Navi_Normal.toolbar.townText != null) {
					m_h_Navi_Normal.toolbar.townText.setText(m_PPGNaviStickyResult.strTown);
				}
				if (m_h_Navi_Normal.toolbar.roadNameText != null) {
					if(EngineeringModeDialog.isPimGpsEnabled()) {
						int curScale = PapagoJNI.Jni_GetScale();
						int curScaleCount = PapagoJNI.Jni_GetScaleLevel()-1;
						m_h_Navi_Normal.toolbar.roadNameText.setText("[" + curScale + "/"+ curScaleCount + "]" +"-"+m_PPGNaviStickyResult.strRoadinfo);
					} else {
						m_h_Navi_Normal.toolbar.roadNameText.setText(m_PPGNaviStickyResult.strRoadinfo);
					}
				}
				if (!PapagoJNI.isRoute()) {
					if (m_h_Navi_Normal.toolbar.distText != null) {
						m_h_Navi_Normal.toolbar.distText.setText("");
					}
					if (m_h_Navi_Normal.toolbar.hmText != null) {
						m_h_Navi_Normal.toolbar.hmText.setText("");
					}
				}
			}

			// add up the ETC discount of each new highway section
			if  (PapagoJNI.Jni_GetIsStickyOnRoad() && !PapagoJNI.Jni_IsSimulation())
			{
				// Uses the node and path of the latest sticky result, so a sticky update must have
				// arrived before this runs.
				javaETCFreePath  ETC_Path = PapagoJNI.Jni_GetETCFeePathbyNode(m_PPGNaviStickyResult.nNodeAhead, m_PPGNaviStickyResult.nPathID);
				if(ETC_Path.bReturn == true)
				{
					// A section counts only when its next path ID differs from the last one
					// counted; IDs 7, 7, 9 add the fee for the first 7 and for 9.
					if( etcPathID != ETC_Path.nNextPathID )
					{
						try {
							nETCTotal += ETC_Path.nETCFree;
							JSONObject json = new JSONObject();
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
							String currDate = formatter.format(new Date());
							json.put("date", currDate);
							json.put("etcfree", nETCTotal);
							// The new total is written at once together with today's date, so
							// getETCFreeDataInPreferences can restore it after a restart.
							getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putString(m_StrETCPreferecesName, json.toString()).commit();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// A missing ETC path resets the remembered ID to 0, so re-entering the same
					// section later counts again.
					etcPathID = ETC_Path.nNextPathID;
				} else
					etcPathID = 0;
			}
		} else if (this.m_emNameMode == NameMode.em_TouchMode) {
		} else if (this.m_emNameMode == NameMode.em_PanMode) {
		}
	}

	/**
	 * On a route in navi mode, swaps the turn panel for the junction view panel and scales the
	 * native junction image into its icon; without a route both panels are hidden.
	 */
	private void updateNaviRouteJCVInfo() {
		if (this.m_emNameMode == NameMode.em_NaviMode) {
			if (PapagoJNI.isRoute()) {
				View routeArea = findViewById(R.id.rl_navi_route_info);
				if (routeArea != null) {
					routeArea.setVisibility(View.INVISIBLE);
					View jcvArea = findViewById(R.id.rl_navi_route_info_jcv);
					if (jcvArea != null) {
						jcvArea.setVisibility(View.VISIBLE);
					}
				}

				if (m_h_Navi_Normal.jcv.nextNameText != null) {
					m_h_Navi_Normal.jcv.nextNameText.setText(m_PPGNaviRouteInfo.strTurnRoadName);
				}
				if (m_h_Navi_Normal.jcv.distText != null) {
					m_h_Navi_Normal.jcv.distText.setText(m_PPGNaviRouteInfo.strTurnDist);
				}

				// The native layer returns encoded image bytes, or null when there is no junction
				// image, in which case the old image stays.
				byte[] JCV = PapagoJNI.Jni_GetJunctionView();
				if (JCV != null) {
					this.bmpJCV = BitmapFactory.decodeByteArray(JCV, 0, JCV.length);
					int width = bmpJCV.getWidth();
					int height = bmpJCV.getHeight();

					if (width > 0 && height > 0) {
						// scale the junction view to the size of its image view
						Rect jcvIconRect = new Rect();
						// The visible rectangle is empty while the icon is not laid out or on
						// screen, so scaling is skipped then.
						m_h_Navi_Normal.jcv.jcvIcon.getGlobalVisibleRect(jcvIconRect);
						int iconWidth = jcvIconRect.width();
						int iconHeight = jcvIconRect.height();

						if (iconWidth > 0 && iconHeight > 0) {
							// Width and height scale independently, so a 400x300 image in a
							// 200x100 icon is scaled by 0.5 and 0.333 and loses its aspect ratio.
							float jcvScaleWidth = ((float)iconWidth) / width;
							float jcvScaleHeight = ((float)iconHeight) / height;
							Matrix jcvMatrix = new Matrix();
							jcvMatrix.postScale(jcvScaleWidth, jcvScaleHeight);
							Bitmap finalJcv = Bitmap.createBitmap(bmpJCV, 0, 0, width, height, jcvMatrix, true);

							m_h_Navi_Normal.jcv.jcvIcon.setImageBitmap(finalJcv);
						}
					}
				}
			} else {
				View routeArea = findViewById(R.id.rl_navi_route_info);
				if (routeArea != null) {
					routeArea.setVisibility(View.INVISIBLE);
					View jcvArea = findViewById(R.id.rl_navi_route_info_jcv);
					if (jcvArea != null) {
						jcvArea.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * While routed and off any sticky road, hides both the turn panel and the junction panel.
	 */
	private void NaviRouteInfo_NoStickyRoad() {
		if (m_emNameMode == NameMode.em_NaviMode) {
			if (PapagoJNI.isRoute()) {
				View routeArea = findViewById(R.id.rl_navi_route_info);
				if (routeArea != null) {
					routeArea.setVisibility(View.INVISIBLE);
					View jcvArea = findViewById(R.id.rl_navi_route_info_jcv);
					if (jcvArea != null) {
						jcvArea.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Message 3014 runs this, showing the turn panel and filling the total distance, time and up
	 * to four turn rows from the route info.
	 */
	private void updateNaviRouteInfo() {
		if (this.m_emNameMode == NameMode.em_NaviMode) {
			if (PapagoJNI.isRoute()) {
				View routeArea = findViewById(R.id.rl_navi_route_info);
				if (routeArea != null) {
					routeArea.setVisibility(View.VISIBLE);
					View jcvArea = findViewById(R.id.rl_navi_route_info_jcv);
					if (jcvArea != null) {
						jcvArea.setVisibility(View.INVISIBLE);
					}
				}

				if (m_PPGNaviRouteInfo != null) {
					if (m_h_Navi_Normal.toolbar.distText != null) {
						m_h_Navi_Normal.toolbar.distText.setText(m_PPGNaviRouteInfo.strTotalDist);
					}

					// total time or arrival time, switched by onDistPanelClick
					if (m_h_Navi_Normal.toolbar.hmText != null) {
						// The title and the value switch together, so the label always matches the
						// time shown.
						if (m_emArrTimeMode == ArrTimeMode.em_ArrTime_total) {
							m_h_Navi_Normal.toolbar.hmTitleText.setText(getResources().getString(R.string.ids_native_navi_info_total_time_s1));
							m_h_Navi_Normal.toolbar.hmText.setText(m_PPGNaviRouteInfo.strTotalHM);
						} else if (m_emArrTimeMode == ArrTimeMode.em_ArrTime_arrival) {
							m_h_Navi_Normal.toolbar.hmTitleText.setText(getResources().getString(R.string.ids_native_navi_info_arrival_time_s1));
							m_h_Navi_Normal.toolbar.hmText.setText(m_PPGNaviRouteInfo.strArrivalHM);
						}
					}

					// Row 0 is the next turn; an empty road name hides its text and row with GONE
					// so the rows below move up.
					if (m_PPGNaviRouteInfo.strTurnRoadName.length() > 0) {
						if (m_h_Navi_Normal.route.nextName0Text != null) {
							m_h_Navi_Normal.route.nextName0Text.setVisibility(View.VISIBLE);
							m_h_Navi_Normal.route.nextName0Text.setText(m_PPGNaviRouteInfo.strTurnRoadName);
						}
						if (m_h_Navi_Normal.route.turn0View != null) {
							m_h_Navi_Normal.route.turn0View.setVisibility(View.VISIBLE);
						}
						if (m_h_Navi_Normal.route.icon0 != null) {
							// Turn icons are named from the index, so index 5 gives "ntil05".
							String iBitmapIconName = String.format("ntil%02d", m_PPGNaviRouteInfo.nIconIdx);
							int iBitmapIconID = getResources().getIdentifier(iBitmapIconName, "drawable", getPackageName());
							m_h_Navi_Normal.route.icon0.setImageResource(iBitmapIconID);
						}
						if (m_h_Navi_Normal.route.dist0Text != null) {
							m_h_Navi_Normal.route.dist0Text.setText(m_PPGNaviRouteInfo.strTurnDist);
						}
					} else {
						if (m_h_Navi_Normal.route.nextName0Text != null) {
							m_h_Navi_Normal.route.nextName0Text.setVisibility(View.GONE);
						}
						if (m_h_Navi_Normal.route.turn0View != null) {
							m_h_Navi_Normal.route.turn0View.setVisibility(View.GONE);
						}
					}

					// Rows 1 to 3 read NextTurnObj[0] to [2], so the route info must hold at least
					// three entries.
					if (m_emRouteInfoMode == RouteInfoMode.em_RouteInfo_detail) {
						if (m_PPGNaviRouteInfo.NextTurnObj[0].strNextRoadName.length() > 0) {
							if (m_h_Navi_Normal.route.turn1View != null) {
								m_h_Navi_Normal.route.turn1View.setVisibility(View.VISIBLE);
							}
							if (m_h_Navi_Normal.route.nextName1Text != null) {
								m_h_Navi_Normal.route.nextName1Text.setText(m_PPGNaviRouteInfo.NextTurnObj[0].strNextRoadName);
							}
							if (m_h_Navi_Normal.route.icon1 != null) {
								String iBitmapIconName = String.format("ntil%02d", m_PPGNaviRouteInfo.NextTurnObj[0].nNextIcon);
								int iBitmapIconID = getResources().getIdentifier(iBitmapIconName, "drawable", getPackageName());
								m_h_Navi_Normal.route.icon1.setImageResource(iBitmapIconID);
							}
							if (m_h_Navi_Normal.route.dist1Text != null) {
								m_h_Navi_Normal.route.dist1Text.setText(m_PPGNaviRouteInfo.NextTurnObj[0].strNextDistance);
							}
						} else {
							if (m_h_Navi_Normal.route.turn1View != null) {
								m_h_Navi_Normal.route.turn1View.setVisibility(View.GONE);
							}
						}

						if (m_PPGNaviRouteInfo.NextTurnObj[1].strNextRoadName.length() > 0) {
							if (m_h_Navi_Normal.route.turn2View != null) {
								m_h_Navi_Normal.route.turn2View.setVisibility(View.VISIBLE);
							}
							if (m_h_Navi_Normal.route.nextName2Text != null) {
								m_h_Navi_Normal.route.nextName2Text.setText(m_PPGNaviRouteInfo.NextTurnObj[1].strNextRoadName);
							}
							if (m_h_Navi_Normal.route.icon2 != null) {
								String iBitmapIconName = String.format("ntil%02d", m_PPGNaviRouteInfo.NextTurnObj[1].nNextIcon);
								int iBitmapIconID = getResources().getIdentifier(iBitmapIconName, "drawable", getPackageName());
								m_h_Navi_Normal.route.icon2.setImageResource(iBitmapIconID);
							}
							if (m_h_Navi_Normal.route.dist2Text != null) {
								m_h_Navi_Normal.route.dist2Text.setText(m_PPGNaviRouteInfo.NextTurnObj[1].strNextDistance);
							}
						} else {
							if (m_h_Navi_Normal.route.turn2View != null) {
								m_h_Navi_Normal.route.turn2View.setVisibility(View.GONE);
							}
						}

						if (m_PPGNaviRouteInfo.NextTurnObj[2].strNextRoadName.length() > 0) {
							if (m_h_Navi_Normal.route.turn3View != null) {
								m_h_Navi_Normal.route.turn3View.setVisibility(View.VISIBLE);
							}
							if (m_h_Navi_Normal.route.nextName3Text != null) {
								m_h_Navi_Normal.route.nextName3Text.setText(m_PPGNaviRouteInfo.NextTurnObj[2].strNextRoadName);
							}
							if (m_h_Navi_Normal.route.icon3 != null) {
								String iBitmapIconName = String.format("ntil%02d", m_PPGNaviRouteInfo.NextTurnObj[2].nNextIcon);
								int iBitmapIconID = getResources().getIdentifier(iBitmapIconName, "drawable", getPackageName());
								m_h_Navi_Normal.route.icon3.setImageResource(iBitmapIconID);
							}
							if (m_h_Navi_Normal.route.dist3Text != null) {
								m_h_Navi_Normal.route.dist3Text.setText(m_PPGNaviRouteInfo.NextTurnObj[2].strNextDistance);
							}
						} else {
							if (m_h_Navi_Normal.route.turn3View != null) {
								m_h_Navi_Normal.route.turn3View.setVisibility(View.GONE);
							}
						}
					} else {
						if (m_h_Navi_Normal.route.turn1View != null) {
							m_h_Navi_Normal.route.turn1View.setVisibility(View.GONE);
						}
						if (m_h_Navi_Normal.route.turn2View != null) {
							m_h_Navi_Normal.route.turn2View.setVisibility(View.GONE);
						}
						if (m_h_Navi_Normal.route.turn3View != null) {
							m_h_Navi_Normal.route.turn3View.setVisibility(View.GONE);
						}
					}
				}
			} else {
				View routeArea = findViewById(R.id.rl_navi_route_info);
				if (routeArea != null) {
					routeArea.setVisibility(View.INVISIBLE);
					View jcvArea = findViewById(R.id.rl_navi_route_info_jcv);
					if (jcvArea != null) {
						jcvArea.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else if (this.m_emNameMode == NameMode.em_TouchMode) {
		} else if (this.m_emNameMode == NameMode.em_PanMode) {
		}
	}

	/**
	 * Empties all three mode containers, inflates the current mode's layout into its container and
	 * then rebinds that mode's holder; it must run after setContentView and initHolder.
	 */
	protected void ChangeModeLayout() {
		if (m_emNameMode == NameMode.em_NaviMode) {
			LayoutInflater	mLI = getLayoutInflater();
			FrameLayout ll = (FrameLayout)findViewById(R.id.rl_navi_root_mode_normal);
			if (ll != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					ll.startAnimation(anim);
				// The old views are discarded here, so any holder references to them point at
				// detached views until the rebinding at the end.
				ll.removeAllViews();

				View v = mLI.inflate(R.layout.s1_naviscene_root_mode_default, null, false);
				anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
				if (m_bIsSupportAnimation)
					ll.startAnimation(anim);
				ll.setVisibility(View.VISIBLE);
				ll.addView(v);
			}
			FrameLayout llPan = (FrameLayout)findViewById(R.id.rl_navi_root_mode_pan);
			if (llPan != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					llPan.startAnimation(anim);
				llPan.removeAllViews();
			}
			FrameLayout llMove = (FrameLayout)findViewById(R.id.rl_navi_root_mode_move);
			if (llMove != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					llMove.startAnimation(anim);
				llMove.removeAllViews();
			}
			// Rebinding last lets the holder pick up the freshly inflated views.
			getNaviNormalHolder();
		} else if (m_emNameMode == NameMode.em_TouchMode) {
			LayoutInflater	mLI = getLayoutInflater();
			FrameLayout ll = (FrameLayout)findViewById(R.id.rl_navi_root_mode_normal);
			if (ll != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					ll.startAnimation(anim);
				ll.removeAllViews();
			}
			FrameLayout llPan = (FrameLayout)findViewById(R.id.rl_navi_root_mode_pan);
			if (llPan != null) {
				llPan.removeAllViews();
				View v = mLI.inflate(R.layout.s1_naviscene_root_mode_pan, null, false);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
				if (m_bIsSupportAnimation)
					llPan.startAnimation(anim);
				llPan.addView(v);
			}
			FrameLayout llMove = (FrameLayout)findViewById(R.id.rl_navi_root_mode_move);
			if (llMove != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					llMove.startAnimation(anim);
				llMove.removeAllViews();
			}
			// em_TouchMode uses the pan layout and PanHolder; em_PanMode below uses the move
			// layout and MoveHolder.
			getNaviPanHolder();
		} else if (m_emNameMode == NameMode.em_PanMode) {
			LayoutInflater	mLI = getLayoutInflater();
			FrameLayout ll = (FrameLayout)findViewById(R.id.rl_navi_root_mode_normal);
			if (ll != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					ll.startAnimation(anim);
				ll.removeAllViews();
			}
			FrameLayout llPan = (FrameLayout)findViewById(R.id.rl_navi_root_mode_pan);
			if (llPan != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					llPan.startAnimation(anim);
				llPan.removeAllViews();
			}
			FrameLayout llMove = (FrameLayout)findViewById(R.id.rl_navi_root_mode_move);
			if (llMove != null) {
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
				if (m_bIsSupportAnimation)
					llMove.startAnimation(anim);
				llMove.removeAllViews();
				View v = mLI.inflate(R.layout.s1_naviscene_root_mode_move, null, false);
				anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
				if (m_bIsSupportAnimation)
					llMove.startAnimation(anim);
				llMove.addView(v);
			}
			getNaviMoveHolder();
		}
	}

	/**
	 * Stops the surface map thread when one is used, ends simulation and opens the main menu as
	 * single top before finishing this activity.
	 */
	protected void BackMainMenu() {
		if (m_bUseSurfaceView)
			mapSurfaceView.getThread().setRunning(false);

		if (PapagoJNI.Jni_IsSimulation()==true)
			PapagoJNI.Jni_StopSimulation();

		try {
			Intent intent = new Intent();
			intent.setClass(this, MainMenu_S1.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// A NullPointerException during the switch is only logged.
			finish();
		} catch (NullPointerException e) {
			HelperUtil.logInfo(LogTag, "NaviScene BackMainMenu " + e.toString());
		}
	}

	/**
	 * Managed dialogs are cached after their first creation, so the handlers call removeDialog to
	 * have content rebuilt from current state on the next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String strType = null;
		switch(id) {
		case DIALOG_ROUTING_PROGRESS:
			strType = getResources().getString(R.string.alert_dialog_isRoutingCalIng);

			// The dialog is also stored in the shared field, so RouteTask reuses it instead of
			// creating its own.
			m_routeingprogressdialog = new ProgressDialog(this);
			m_routeingprogressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_routeingprogressdialog.setMessage(strType);
			m_routeingprogressdialog.setIndeterminate(false);
			m_routeingprogressdialog.setCancelable(false);
			m_routeingprogressdialog.show();

			return m_routeingprogressdialog;

		case DIALOG_ASK_GIVE_COMMENT:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_logo)
				.setTitle(R.string.alert_dialog_comment_title)
				.setMessage(R.string.alert_dialog_comment_message)
				.setPositiveButton(R.string.alert_dialog_comment_good,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try{
							// Tries the store app first and falls back to the web store page when
							// no activity handles the market link.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixretix.M11General")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}catch(ActivityNotFoundException anfe){
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixretix.M11General")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
						// Rating and "don't show" both store bShowComment true; the negative
						// button does not, so the request can come back.
						getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bShowComment", true).commit();
						dialog.dismiss();
						removeDialog(DIALOG_ASK_GIVE_COMMENT);
					}
				})
				.setNegativeButton(R.string.alert_dialog_comment_bad,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						removeDialog(DIALOG_ASK_GIVE_COMMENT);
					}
				})
				.setNeutralButton(R.string.alert_dialog_comment_dontshow,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putBoolean("bShowComment", true).commit();
						dialog.dismiss();
						removeDialog(DIALOG_ASK_GIVE_COMMENT);
					}
				})
				.create();

		case DIALOG_ASK_WALKMAN:
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon_logo)
			.setTitle(R.string.app_name)
			.setMessage(R.string.Alter_DIALOG_ARE_YOU_WALKMAN)
			.setPositiveButton(R.string.alert_dialog_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					removeDialog(DIALOG_ASK_WALKMAN);
				}
			})
			.create();

		case DIALOG_ETC:
		{
			// Cancelling removes the dialog so the next fee is formatted afresh.
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_ETC);
				}
			};

			// Built only after native init; otherwise null is returned and nothing is shown.
			if (PapagoJNI.init) {
				AlertDialog.Builder d = new AlertDialog.Builder(this);
				// fmoney is formatted with String.valueOf, so a fee of 45 shows as "45.0".
				d.setIcon(R.drawable.icon_logo)
				 .setTitle(R.string.app_name)
				 .setMessage(String.format(getString(R.string.ids_etc_money), String.valueOf(fmoney)))
				 .setPositiveButton(R.string.alert_dialog_ok,
				 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				 }).setOnCancelListener(onCancelListener);

				AlertDialog d1;
				d1= d.setTitle(R.string.app_name)
					 .setMessage(String.format(getString(R.string.ids_etc_money), String.valueOf(fmoney)))
					 .create();

				// The dialog is shown here and then returned; dialogDismissTimer removes it after
				// 3 s.
				d1.show();

				return d1;
			}
			return null;
		}

		// The title is the app name, with the transport type appended when option data exists.
		case DIALOG_ROUTING_ERR:
		{
			strType = getResources().getString(R.string.app_name);

			// append the transportation type to the title
			if (m_PPGOption != null) {
				String[] stringArray = getResources().getStringArray(R.array.ids_native_strarray_route_transporation_values);
				String[] stringRouteTransport = getResources().getStringArray(R.array.ids_native_strarray_route_transporation);
				// The value and label arrays are parallel: the index whose numeric value equals
				// nTransportation selects the label, and the loop stops at the first match.
				for(int i = 0 ; i < stringArray.length ; i++)
				{
					// Each value must parse as an integer, or parseInt throws.
					if( Integer.parseInt(stringArray[i].toString()) == m_PPGOption.nTransportation)
					{
						strType = strType + " [" + getResources().getString(R.string.ids_native_setting_route_transporation) + ":" + stringRouteTransport[i] + "]";
						break;
					}
				}
			}

			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon_logo)
			.setTitle(strType)
			.setMessage(strRoutingErrMsg)
			.setPositiveButton(R.string.alert_dialog_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					removeDialog(DIALOG_ROUTING_ERR);
				}
			})
			.create();
		}

		// Builds the quick menu from current state: stop, mute, 2D/3D, north-up, route list, DVR
		// items, then e-mail and SMS for a destination.
		case DIALOG_SHOW_QUICK_SETTING:
		{
			// The map view is stopped while the menu is open and resumed on cancel or after an
			// item is picked.
			ShareBitmapView.Stop();

			DialogInterface.OnCancelListener onCancelListenerr = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					m_bIsOpenQuictSetting = false;
					removeDialog(DIALOG_SHOW_QUICK_SETTING);
					ShareBitmapView.Resume();
				}
			};

			// Reads options straight from the native layer, since m_PPGOption may still be null.
			javaSOption pSOption = PapagoJNI.Jni_GetPPGOption();

			final String[] stringArray = this.getResources().getStringArray(R.array.ids_NaviScene_QuickMenu_item);
			List<String> itemList = new ArrayList<String>();
			List<Drawable> iconList = new ArrayList<Drawable>();
			final Resources resources = this.getResources();
			// Icons are 24 dp square, so at density 2.0 they are 48 pixels.
			final float scale = this.getBaseContext().getResources().getDisplayMetrics().density;
			int ImageWidth = (int) (scale * 24);

			//stop navi
			if(PapagoJNI.isRoute() == true)
			{
				itemList.add(stringArray[0]);

				Drawable stopImage = resources.getDrawable(R.drawable.icon_qk_stop);
				stopImage.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(stopImage);
			}

			Drawable image;
			//playsound on/off switch
			if(pSOption.nPlaySound == 0)
			{
				// Label 1 or 2 is chosen by nPlaySound; both run the same native mute toggle when
				// picked.
				itemList.add(stringArray[1]);

				image = resources.getDrawable(R.drawable.icon_qk_volume_on);
				image.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(image);
			} else {
				itemList.add(stringArray[2]);

				image = resources.getDrawable(R.drawable.icon_qk_volume_off);
				image.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(image);
			}

			// Car mode 1 adds only the 2D item; mode 2 adds the 3D item plus a north-up or
			// car-direction item; other values add neither.
			if(PapagoJNI.Jni_GetNaviMapCarMode() == 1/*EM_CAR_2D*/) {
				itemList.add(stringArray[3]);

				image = resources.getDrawable(R.drawable.icon_qk_2d);
				image.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(image);

			} else if(PapagoJNI.Jni_GetNaviMapCarMode() == 2/*EM_CAR_3D*/) {
				itemList.add(stringArray[4]);
				Drawable image3D = resources.getDrawable(R.drawable.icon_qk_3d);
				image3D.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(image3D);

				if(pSOption.nMap2North == 1){
					itemList.add(stringArray[6]);

					image = resources.getDrawable(R.drawable.icon_qk_car_direction);
					image.setBounds(0, 0, ImageWidth, ImageWidth);
					iconList.add(image);
				} else {
					itemList.add(stringArray[5]);

					image = resources.getDrawable(R.drawable.icon_qk_north);
					image.setBounds(0, 0, ImageWidth, ImageWidth);
					iconList.add(image);
				}
			}

			if(PapagoJNI.isRoute() == true) {
				itemList.add(stringArray[7]);

				image = resources.getDrawable(R.drawable.icon_qk_routes_plan);
				image.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(image);
			}

			// DVR items
			if (getSharedPreferences("com.ixretix.M11General_preferences", 0).getInt("iDVROnOff", 0) == 1) {
				// The start or stop label follows the recorder state: 10 when initial, 11
				// otherwise; both use the record icon.
				if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9) {
					if(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_INITIAL) {
						itemList.add(stringArray[10]);
					}
					else {
						itemList.add(stringArray[11]);
					}
				} else {
					if(DvrRecorder.state == DvrRecorder.RecordState.S_INITIAL) {
						itemList.add(stringArray[10]);
					}
					else {
						itemList.add(stringArray[11]);
					}
				}

				image = resources.getDrawable(R.drawable.icon_qk_record);
				image.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(image);

				// While recording, a preview-or-map item is added, labelled by which of the two is
				// in front.
				if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9) {
					if(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_RECORDING) {
						if (bDVRPreview == false)
							itemList.add(stringArray[12]);
						else
							itemList.add(stringArray[13]);

						image = resources.getDrawable(R.drawable.icon_qk_navi);
						image.setBounds(0, 0, ImageWidth, ImageWidth);
						iconList.add(image);
					}
				}
				else {
					if(DvrRecorder.state == DvrRecorder.RecordState.S_RECORDING) {
						if (bDVRPreview == false)
							itemList.add(stringArray[12]);
						else
							itemList.add(stringArray[13]);

						image = resources.getDrawable(R.drawable.icon_qk_navi);
						image.setBounds(0, 0, ImageWidth, ImageWidth);
						iconList.add(image);
					}
				}
			}
			// The sound branch always assigns image, so it is set here whatever the later branches
			// did.
			image.setCallback(null);

			// e-mail and SMS only for a valid destination
			final PoiLocation loc = PapagoJNI.iPoiP2pGetDest();
			// A destination with either coordinate 0 is treated as none, so no e-mail or SMS items
			// appear.
			if (loc.position.x != 0 && loc.position.y != 0) {
				itemList.add(stringArray[8]);

				Drawable sendEmailImage = resources.getDrawable(R.drawable.icon_qk_mail);
				sendEmailImage.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(sendEmailImage);

				itemList.add(stringArray[9]);

				Drawable sendSmsImage = resources.getDrawable(R.drawable.icon_qk_sms);
				sendSmsImage.setBounds(0, 0, ImageWidth, ImageWidth);
				iconList.add(sendSmsImage);
			}

			String[] strQuickSettingItemArr = new String[itemList.size()];
			itemList.toArray(strQuickSettingItemArr);

			Drawable[] iconArray = new Drawable[iconList.size()];
			iconList.toArray(iconArray);

			// Labels and icons pair by index, so every branch above must add exactly one icon per
			// label.
			final NaviQuickSettingItem[] items = new NaviQuickSettingItem[itemList.size()];
			for(int i = 0 ; i <itemList.size() ; i++ ) {
				items[i] = new NaviQuickSettingItem(strQuickSettingItemArr[i], iconArray[i]);
				// Each icon's callback is cleared once it is stored in its item.
				iconArray[i].setCallback(null);
			}

			// Uses the platform's dialog item row, placing the item's icon left of the text.
			ArrayAdapter<NaviQuickSettingItem> adapter = new ArrayAdapter<NaviQuickSettingItem>(this,
					android.R.layout.select_dialog_item, android.R.id.text1, items) {
					public View getView(int position, View convertView, ViewGroup parent) {
						//Use super class to create the View
						View v = super.getView(position, convertView, parent);
						TextView tv = (TextView)v.findViewById(android.R.id.text1);

						//Put the image on the TextView
						tv.setCompoundDrawables(items[position].icon, null, null, null);

						//Add margin between image and text (support various screen densities)
						int dp5 = (int) (NaviScene_S1.this.getResources().getDisplayMetrics().density * 5 + 0.5f);
						// Padding is 5 dp rounded, so density 2.0 gives (int)(10 + 0.5) = 10
						// pixels.
						tv.setCompoundDrawablePadding(dp5);

						return v;
					}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnCancelListener(onCancelListenerr);
			builder.setIcon(R.drawable.icon_logo);
			builder.setTitle(getResources().getString(R.string.ids_native_naviscene_title));

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The pick is matched by label text, ignoring case, so the labels in the
					// string array must differ from each other.
					String result = items[which].text;
					if (result.equalsIgnoreCase(stringArray[0])) {
						// Ending the route also stops any simulation.
						PapagoJNI.Jni_RoutingNaviEnd();
						if (PapagoJNI.Jni_IsSimulation() == true)
							PapagoJNI.Jni_StopSimulation();
					} else if (result.equalsIgnoreCase(stringArray[1])) {
						PapagoJNI.Jni_NaviMapOptMute();
					} else if (result.equalsIgnoreCase(stringArray[2])) {
						PapagoJNI.Jni_NaviMapOptMute();
					} else if (result.equalsIgnoreCase(stringArray[3])) {
						Switch_2D_3D();
					} else if (result.equalsIgnoreCase(stringArray[4])) {
						Switch_2D_3D();
					} else if (result.equalsIgnoreCase(stringArray[5])) {
						PapagoJNI.Jni_NaviMap2DNorthMap();
					} else if (result.equalsIgnoreCase(stringArray[6])) {
						PapagoJNI.Jni_NaviMap2DNorthMap();
					} else if (result.equalsIgnoreCase(stringArray[7])) {
						// Opens the route result screen given by the app class as single top,
						// leaving this activity running.
						addBreadCrumbForRouteResultList();
						Intent intent = new Intent();
						intent.setClass(NaviScene_S1.this, Papago.getRouteResultClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if (result.equalsIgnoreCase(stringArray[8])) {
						CoordinateFormatter formatter = CoordinateFormatter.from(loc);
						String subjectPoiName = formatter.getName();
						if (subjectPoiName == null)
							subjectPoiName = "";

						// The HTML body holds the place name, two map links taken from the
						// formatter, and the plain coordinate text; a missing name becomes an
						// empty string.
						String body_plain  = subjectPoiName + " : <br/><br/>"
								+ " - " + formatter.getPapagoLink() + resources.getString(R.string.iPoiP2pEmailPapagoHyperLink) + "</a><br/><br/>"
								+ " - " + formatter.getGoogleMapsLink() + resources.getString(R.string.iPoiP2pEmailGoogleMapsHyperLink) + "</a><br/><br/><br/>"
								+ "ps: " + resources.getString(R.string.iPoiP2pEmailPureTextHint) + " : <br/><br/>"
								+ formatter.toString();

						Intent email = new Intent(Intent.ACTION_SEND);
						email.setType("text/html");
						email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body_plain));
						email.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.iPoiP2pEmailSubjectCaption) + " : " + subjectPoiName);
						// The chooser lets the user pick the app that sends the message.
						startActivity(Intent.createChooser(email , "Email"));
					} else if (result.equalsIgnoreCase(stringArray[9])) {
						CoordinateFormatter formatter = CoordinateFormatter.from(loc);
						String body = formatter.getName() + " : " + formatter.toString()
								+ " (" + resources.getString(R.string.iPoiP2pSmsPrompt) + ")";
						Intent sms = new Intent(Intent.ACTION_SEND);
						sms.setType("text/plain");
						sms.putExtra(Intent.EXTRA_TEXT, body);
						startActivity(Intent.createChooser(sms, "SMS"));
					} else if (result.equalsIgnoreCase(stringArray[10])) {
						StartRecordVideo();
					} else if (result.equalsIgnoreCase(stringArray[11])) {
						StopRecordVideo();
					} else if (result.equalsIgnoreCase(stringArray[12])) {
						// Brings the DVR preview in front of the map; mPreviewSurface is set only
						// by StartRecordVideo.
						mPreviewSurface.bringToFront();
						bDVRPreview = true;
					} else if (result.equalsIgnoreCase(stringArray[13])) {
						ShareBitmapView.bringToFront();
						bDVRPreview = false;
					}

					// After any pick, the dialog is removed so the next opening rebuilds it, the
					// guard is cleared and the map view resumes.
					dialog.dismiss();
					removeDialog(DIALOG_SHOW_QUICK_SETTING);
					m_bIsOpenQuictSetting = false;
					ShareBitmapView.Resume();
				}
			});

			// Before Honeycomb in landscape, the dialog is shown first and then sized, so the
			// window layout exists when setLayout runs.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				AlertDialog dialog = builder.create();
				dialog.show();
				// Width is two thirds of the native screen width, so 800 gives 533 pixels.
				dialog.getWindow().setLayout(PapagoJNI.width*2/3, WindowManager.LayoutParams.MATCH_PARENT);
				return dialog;
			} else {
				AlertDialog dialog = builder.create();
				// Keeps the list's scrollbar visible so a long menu shows that it scrolls.
				dialog.getListView().setScrollbarFadingEnabled(false);
				return dialog;
			}
		}

		default:
			return null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the UI for the new configuration; the mode is kept, so ChangeModeLayout redraws
		// the same mode.
		uninit();
		initUI();
	}

	public void onNaviBackClick(View v) {
		// Outside navi mode it recentres and restarts navigation unless simulating, without
		// changing m_emNameMode.
		if ( m_emNameMode != NameMode.em_NaviMode ) {
			if(!PapagoJNI.Jni_IsSimulation()) {
				PapagoJNI.Jni_NaviMapGPSNow();
				PapagoJNI.Jni_StartNavigation();
			}
		} else {
			if (bDVRPreview == true) {
				ShareBitmapView.bringToFront();
				bDVRPreview = false;
			} else
				BackMainMenu();
		}
	}

	public void onNaviMoveBackClick(View v) {
		// Unlike onNaviBackClick, this always recentres and always returns to em_NaviMode;
		// navigation restarts only when not simulating.
		if ( m_emNameMode != NameMode.em_NaviMode ) {
			PapagoJNI.Jni_NaviMapGPSNow();

			if (PapagoJNI.Jni_IsSimulation() != true)
				PapagoJNI.Jni_StartNavigation();
			m_emNameMode = NameMode.em_NaviMode;
			ChangeModeLayout();
		} else {
			if (bDVRPreview == true) {
				ShareBitmapView.bringToFront();
				bDVRPreview = false;
			} else
				BackMainMenu();
		}
	}

	public void onNaviFuncClick(View v){
		if (!m_bIsOpenQuictSetting) {
			m_bIsOpenQuictSetting = true;
			showDialog(DIALOG_SHOW_QUICK_SETTING);
		}
	}

	public void onZoomInClick(View v){
		PapagoJNI.Jni_NaviZoomIn();
	}

	public void onZoomOutClick(View v){
		PapagoJNI.Jni_NaviZoomOut();
	}

	/**
	 * Takes effect on the next route update, which redraws the time field.
	 */
	public void onDistPanelClick(View v){
		if (this.m_emArrTimeMode == ArrTimeMode.em_ArrTime_total)
			m_emArrTimeMode = ArrTimeMode.em_ArrTime_arrival;
		else
			m_emArrTimeMode = ArrTimeMode.em_ArrTime_total;
	}

	/**
	 * One rotation step per click; holding the button rotates continuously through the ticker.
	 */
	public void onRotateLeftClick(View v) {
		PapagoJNI.Jni_NaviMapRotateLeft();
	}

	public void onRotateRightClick(View v) {
		PapagoJNI.Jni_NaviMapRotateRight();
	}

	public void onMapModeClick(View v){
		Switch_2D_3D();
	}

	public void onRoadSwitchClick(View v){
		PapagoJNI.Jni_StartCheckAmbiguous();
	}

	/**
	 * Starts navigation to the object under the screen centre, using a default caption when it has
	 * no name, and adds it to the recent list.
	 */
	public void onNaviFuncNaviClick(View v){
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg1), Toast.LENGTH_SHORT).show();

		javaSGisObjects gisobj = PapagoJNI.Jni_GetScreenObject();
		if(gisobj.wcsName.length() == 0)
			gisobj.wcsName = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);

		PapagoJNI.Jni_NaviMapToNavi(gisobj);

		javaSRecentInfo recentObj = new javaSRecentInfo();
		recentObj.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, gisobj);
	}

	public void onNaviFuncNearbyClick(View v){
		// Loads the nearby results before opening the search screen with nfrom 1.
		PapagoJNI.GetNaviMapNearbyResultdata();

		Intent i = new Intent();
		i.setClass(this, PPGFindClassLayer_S1.class);
		i.putExtra("nfrom", 1);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Adds the current map object to the user's POIs, then confirms with a toast.
	 */
	public void onNaviFuncAddfavClick(View v){
		PapagoJNI.Jni_NaviMapAddMyPOI();
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg2), Toast.LENGTH_SHORT).show();
	}

	// Toggles between the DVR preview and the map while recording
	public void onNaviStatusDVRClick(View v) {
		// Only while recording: swaps which of the preview and the map is in front, and flips
		// bDVRPreview to match.
		if (Integer.parseInt(Build.VERSION.SDK) > 9) {
			if (CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_RECORDING) {
				if (!bDVRPreview) {
					mPreviewSurface.bringToFront();
					bDVRPreview = true;
				} else {
					ShareBitmapView.bringToFront();
					bDVRPreview = false;
				}
			}
		} else if (DvrRecorder.state == DvrRecorder.RecordState.S_RECORDING) {
			if (!bDVRPreview) {
				mPreviewSurface.bringToFront();
				bDVRPreview = true;
			} else {
				ShareBitmapView.bringToFront();
				bDVRPreview = false;
			}
		}
	}

	/**
	 * Takes effect on the next route update, which shows or hides rows 1 to 3.
	 */
	public void onNaviRouteInfoChange(View v) {
		if (this.m_emRouteInfoMode == RouteInfoMode.em_RouteInfo_simple)
			m_emRouteInfoMode = RouteInfoMode.em_RouteInfo_detail;
		else
			m_emRouteInfoMode = RouteInfoMode.em_RouteInfo_simple;
	}

	// Switches the map between 2D and 3D, at most once per 300 ms
	private void Switch_2D_3D() {
		// Presses at 0 ms and 200 ms switch once; a third at 350 ms switches again, because the
		// timer moves only on an accepted switch.
		if (SystemClock.elapsedRealtime() - timer_2d_3d_switch > 300) {
			timer_2d_3d_switch = SystemClock.elapsedRealtime();
			if (PapagoJNI.Jni_GetNaviMapCarMode() == 1) {
				// Options are fetched from the native layer when no 3020 message has arrived yet.
				if (m_PPGOption == null)
					m_PPGOption = PapagoJNI.Jni_GetPPGOption();
				addBreadCrumbFor2D(m_PPGOption.nMap2North == 0);
				PapagoJNI.Jni_NaviMapCar2D();
				// The move layout's button icon is updated only in em_PanMode, the only mode where
				// it is bound.
				if (m_h_Navi_Move.rotate.mapModeButton != null && m_emNameMode == NameMode.em_PanMode)
					m_h_Navi_Move.rotate.mapModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_3d_00));
			} else {
				addBreadCrumbFor3D();
				PapagoJNI.Jni_NaviMapCar3D();
				if (m_PPGOption != null) {
					if (m_PPGOption.nMap2North == 1) {
						if (m_h_Navi_Move.rotate.mapModeButton != null && m_emNameMode == NameMode.em_PanMode)
							m_h_Navi_Move.rotate.mapModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_2dnorth_00));
					} else if (m_h_Navi_Move.rotate.mapModeButton != null && m_emNameMode == NameMode.em_PanMode) {
						m_h_Navi_Move.rotate.mapModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_2d_00));
					}
				}
			}
		}
	}

	void checkDueDay()
	{
		// Above 9999 it warns and sends 9001, which closes the app 3 s later; updateTimer calls
		// this every 100 ms.
		if (PapagoJNI.DontDoit() > 9999){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_dialog_OverDueContext), Toast.LENGTH_SHORT).show();
			ProcessHandler.sendEmptyMessage(9001);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is still dispatched to the views, but the activity reports every touch as
		// consumed.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Single-pointer events reach an empty switch, so every touch is simply consumed.
		if (ev.getPointerCount() == 1) {
			switch (ev.getAction()) {
			default:
				break;
			}
		}
		return true;
	}

	public void OpneNaviSceneRouteFialMsg(String strRoutingErrMsg) {
		PapagoJNI.OpneNaviSceneRouteFialMsg(strRoutingErrMsg);
	}

	/**
	 * Removing before posting keeps at most one refresh pending, even when both the home watcher
	 * and the screen receiver start it.
	 */
	private void doExecuteQueue_UpdateMap() {
		UpdateMap_Handler.removeCallbacks(Runnable_UpdateMap);
		UpdateMap_Handler.postDelayed(Runnable_UpdateMap, Backgound_Delay_Timer);
	}

	public void onMileageListClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, Ultima_MileageList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Each call restarts the 6 s countdown.
	 */
	private void doHiddenCoin() {
		coin_Handler.removeCallbacks(Runnable_coin);
		coin_Handler.postDelayed(Runnable_coin, 6000);
	}

	// Posts the mileage to Facebook when it grew by more than 300 since the last post
	private void SetDefaultData()
	{
		try{
			if (false) throw new IOException("");

			UserInfo UA = PapagoJNI.mActivity.getUltimaUser();
			// Without a user record, the activity finishes.
			if (UA == null) {
				finish();
				return;
			}

			// Posts only when sharing is enabled and the mileage grew by more than 300: stored
			// 1000 and current 1350.5 posts and stores 1350.5.
			if( UA.mileage.length() > 0
					&& getSharedPreferences("com.ixretix.M11General_preferences", 0).getBoolean("bShareMileage", false)
					&& Float.valueOf(UA.mileage) - getSharedPreferences("com.ixretix.M11General_preferences", 0).getFloat("fMyMileage", 0) > 300 )
			{
				try
				{
					// The new mileage is stored before the sharing activity starts, so the next
					// post needs another 300.
					getSharedPreferences("com.ixretix.M11General_preferences", 0).edit().putFloat("fMyMileage", Float.valueOf(UA.mileage)).commit();
					Intent intent = new Intent();
					intent.setClass(this, Facebook_Function.class);
					intent.putExtra("Command", 5483);
					JSONObject json = new JSONObject();

					json.put("name", getString(R.string.ids_string_ultima_fb_mil_title));
					json.put("caption", getString(R.string.app_name));
					// The mileage appears with one decimal, so 1350.5 shows as "1350.5".
					json.put("description",String.format(getString(R.string.ids_string_ultima_fb_mil), String.format("%.1f", Float.valueOf(UA.mileage))));

					intent.putExtra("para",json.toString());
					startActivity(intent);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the Base64 SHA-1 hash of the first signing certificate, or "Non" when the package or
	 * its signatures cannot be read.
	 */
	public String checkInit() {
		try {
			Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures.length > 0) {
				return getSignatureHash(signatures[0]);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "Non";
	}

	public String getSignatureHash(Signature signature)	{
		try {
			MessageDigest messageDigest  = MessageDigest.getInstance("SHA-1");
			byte[] hashCode = messageDigest.digest(signature.toByteArray());
			// SHA-1 gives 20 bytes, which Base64 without line wrapping turns into 28 characters.
			return Base64.encodeToString(hashCode, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// null is returned when SHA-1 is unavailable.
			return null;
		}
	}

	/**
	 * No-op here; RouteTask.onPostExecute calls it after every routing run.
	 */
	public void CallUltimaFunction() {
	}

	/**
	 * No-op here; message 3022 passes the touch event to it.
	 */
	protected void DO_UPDATE_TOUCHEVENT_INFO(MotionEvent event) {
	}

	/**
	 * No-op here; message 5002 calls it when its preference is on.
	 */
	protected void ShowEventView() {
	}

	/**
	 * No-op here; message 5001 calls it when its preference is on.
	 */
	protected void ShowPAUserView() {
	}

	/**
	 * No-op here; Switch_2D_3D calls it before changing to 2D, passing whether north-up is off.
	 */
	protected void addBreadCrumbFor2D(boolean flag) {
	}

	protected void addBreadCrumbFor3D() {
	}

	/**
	 * No-op here; the route list item of the quick menu calls it before opening the route results.
	 */
	protected void addBreadCrumbForRouteResultList() {
	}

	public void onNaviStatusVolumeClick(View v) {
	}

	public void onNonePanelClick1(View v){
	}

	public void onNonePanelClick2(View v){
	}

	/**
	 * No-op here; message 10001 calls it with DIALOG_ULTIMA_REPORT_OK.
	 */
	protected void removeUltimaDialog(int iDialogID) {
	}

	/**
	 * No-op here; message 3014 calls it with the arrival time string.
	 */
	protected void updateRouteTotalTime(String totalinfo) {
	}

	/**
	 * Handles message 1 with a result code in arg1: 1 stores the user info in obj, 2 and other
	 * codes show network toasts; every case then runs SetDefaultData.
	 */
	public final class RequestHandler extends Handler
	{
		/**
		 * Must be assigned before a message arrives, as every branch uses it.
		 */
		NaviScene_S1 naviScene;

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				if ( msg.arg1 == 1 )
				{
					PPGUltima_Setting.MyPauserInfoOnLine = (UserInfo) msg.obj;
					PapagoJNI.mActivity.saveUltimaUser(PPGUltima_Setting.MyPauserInfoOnLine);
				}
				else if ( msg.arg1 == 2 )
				{
					Toast.makeText( naviScene.getBaseContext(), naviScene.getResources().getString(R.string.iMapDownloadErrorInternetNeeded), Toast.LENGTH_SHORT ).show();
				}
				else
				{
					Toast.makeText( naviScene.getBaseContext(), naviScene.getResources().getString(R.string.ids_network_status_not_connection), Toast.LENGTH_SHORT ).show();
				}
				naviScene.SetDefaultData();
			}
		}
	}

	/**
	 * Views of the move layout, used in em_PanMode.
	 */
	private class MoveHolder
	{
		MoveToolbarHolder toolbar = new MoveToolbarHolder();
		MoveZoomHolder zoom = new MoveZoomHolder();
		MoveRotateHolder rotate = new MoveRotateHolder();
		MoveFunctionHolder function = new MoveFunctionHolder();
	}

	/**
	 * Views of the pan layout, used in em_TouchMode.
	 */
	private class PanHolder
	{
		ToolbarHolder toolbar = new ToolbarHolder();
		MoveZoomHolder zoom = new MoveZoomHolder();
		JcvHolder jcv = new JcvHolder();
		RouteInfoHolder route = new RouteInfoHolder();
		StatusHolder status = new StatusHolder();
	}

	public class MiscViews
	{
		public ImageView icon = null;
		public TextView cityText = null;
		public TextView townText = null;
		public TextView speedText = null;
		public TextView distText = null;
		public TextView timeText = null;
	}

	/**
	 * Views of the default layout, used in em_NaviMode.
	 */
	public class NormalHolder
	{
		public ToolbarHolder toolbar = new ToolbarHolder();
		public JcvHolder jcv = new JcvHolder();
		public RouteInfoHolder route = new RouteInfoHolder();
		public MiscViews misc = new MiscViews();
		public StatusHolder status = new StatusHolder();
		public EventInfoHolder eventInfo = new EventInfoHolder();
	}

	public class EventInfoHolder
	{
		public ImageView ivIcon = null;
		public TextView tvType = null;
		public TextView tvDist = null;
	}

	/**
	 * Status-bar views shared by the default and pan layouts.
	 */
	private class StatusHolder
	{
		TextView  speedCameraDistText;
		ImageView speedCameraDistIcon;
		Button dvrButton = null;
		Button volumeButton = null;
	}

	private class MoveFunctionHolder
	{
		Button naviButton = null;
		Button nearbyButton = null;
		Button addFavButton = null;
	}

	private class MoveZoomHolder
	{
		Button zoomInButton = null;
		Button zoomOutButton = null;
		TextView scaleText = null;
	}

	private class MoveRotateHolder
	{
		Button rotateLeftButton = null;
		Button rotateRightButton = null;
		Button mapModeButton = null;
	}

	/**
	 * Row 0 is the next turn; rows 1 to 3 are the following turns from NextTurnObj.
	 */
	private class RouteInfoHolder
	{
		TextView nextName0Text = null;
		View turn0View = null;
		ImageView icon0 = null;
		TextView dist0Text = null;

		View turn1View = null;
		TextView nextName1Text = null;
		ImageView icon1 = null;
		TextView dist1Text = null;

		View turn2View = null;
		TextView nextName2Text = null;
		ImageView icon2 = null;
		TextView dist2Text = null;

		View turn3View = null;
		TextView nextName3Text = null;
		ImageView icon3 = null;
		TextView dist3Text = null;
	}

	/**
	 * Junction view panel, which updateNaviRouteJCVInfo shows in place of the turn rows.
	 */
	private class JcvHolder
	{
		TextView nextNameText = null;
		ImageView jcvIcon = null;
		TextView distText = null;
	}

	private class MoveToolbarHolder
	{
		TextView roadNameText = null;
		Button backButton = null;
		ImageView compassIcon = null;
	}

	/**
	 * Toolbar views; the pan layout leaves the speed limit and road switch fields unbound.
	 */
	public class ToolbarHolder
	{
		public TextView cityText = null;
		public TextView townText = null;
		public TextView roadNameText = null;
		public TextView speedText = null;
		public TextView distText = null;
		public TextView hmTitleText = null;
		public TextView hmText = null;
		public ImageView speedCameraIcon = null;
		public TextView speedLimitText = null;
		public ImageView compassIcon = null;
		public Button backButton = null;
		public Button funcButton = null;
		public Button roadSwitchButton = null;
	}

	// Shows the routing progress until the native routing has finished
	class RouteTask extends AsyncTask<String, Integer, Integer> {
		Context context = null;

		/**
		 * checkRoutingProgressBar passes the activity in and updates it through setContext when
		 * the task is already running.
		 */
		public RouteTask(Context context) {
			this.context = context;
		}

		public void setContext(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A dialog is created only when none exists, so one made by DIALOG_ROUTING_PROGRESS is
			// reused.
			if (m_routeingprogressdialog == null) {
				Resources res = getResources();
				// The message names the destination from the native layer, followed by the routing
				// text.
				String strRouting = res.getString(R.string.ids_native_routing_to)+" "+PapagoJNI.iPoiP2pGetDestNameNative()+" ,"+res.getString(R.string.alert_dialog_isRoutingCalIng);
				m_routeingprogressdialog = new ProgressDialog(NaviScene_S1.this);
				m_routeingprogressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_routeingprogressdialog.setMessage(strRouting);
				m_routeingprogressdialog.setIndeterminate(false);
				m_routeingprogressdialog.setCancelable(false);
				m_routeingprogressdialog.show();
				m_routeingprogressdialog.setMax(100);
				m_routeingprogressdialog.setProgress(0);
				HelperUtil.logInfo(LogTag, "onPreExecute()");
			}
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				// Polls every 50 ms while the status is 1, publishing the native progress, so up
				// to 20 updates a second reach the dialog.
				while (PapagoJNI.g_nstatus == 1) {
					publishProgress(PapagoJNI.g_nProV);
					Thread.sleep(50);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// The result is unused; onPostExecute relies only on the native state.
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Updates arrive on the UI thread and are dropped when the dialog has already been
			// cleared.
			if (m_routeingprogressdialog != null) {
				m_routeingprogressdialog.setProgress(values[0]);
				HelperUtil.logInfo(LogTag, "onProgressUpdate values=["+values[0]+"]");
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Cleared first, so a later routing run creates a new task.
			rtask = null;

			if (m_routeingprogressdialog != null && m_routeingprogressdialog.isShowing()) {
				m_routeingprogressdialog.dismiss();
				m_routeingprogressdialog = null;
				HelperUtil.logInfo(LogTag, "onPostExecute()");
			}
			// Fetches the route result once the routing status is no longer 1.
			PapagoJNI.GetRouteResultdata();

			// show the ETC fee of the new route for a short while
			if (bFlagShowETC_Fee && m_PPGOption != null && m_PPGOption.nTransportation == 0) {
				// For transport 0 only, the fee is shown once per resume; a fee of 0 or less shows
				// nothing and leaves the flag cleared.
				bFlagShowETC_Fee = false;
				fmoney = PapagoJNI.Jni_GetETCFee();
				if(fmoney  > 0 ){
					showDialog(DIALOG_ETC);
					dialogDismisshandler.removeCallbacks(dialogDismissTimer);
					// Any earlier dismiss timer is removed, so the dialog closes 3 s after this
					// display.
					dialogDismisshandler.postDelayed( dialogDismissTimer, 3000);
				}
			}

			if (PapagoJNI.Ultima_navisession != null) {
				PapagoJNI.Ultima_OOM_API.endNaviSession();
			}

			CallUltimaFunction();
		}
	}

	/**
	 * Static, so it holds no activity reference; context, shopFunc and resultHandler must be set
	 * before execute, with the code as the first argument.
	 */
	private static class CheckAuthTask extends AsyncTask<String, Integer, Integer> {

		/**
		 * Stays false when the check throws, which reports a failure.
		 */
		boolean authorized;
		private Context context;
		private ProgressDialog progressDialog;
		private Handler resultHandler;
		private OnLineShopFunc shopFunc;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getResources().getString(R.string.ids_native_reg_strCheckProsn));
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(String... authCode) {
			try {
				authorized = shopFunc.CheckAuthCodeStatus(authCode[0]);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The native layer is told the result before the handler gets 1 for authorized or 0
			// for not.
			PapagoJNI.SetAuthCodePioneerReginfo(authorized);
			if(authorized)
				resultHandler.sendEmptyMessage(1);
			else
				resultHandler.sendEmptyMessage(0);

			progressDialog.dismiss();
			progressDialog = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	// rotates the map to the left while pressed
	class RotateLeftTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Down sets the rotation mode and up clears it, so the ticker rotates only while the
			// finger is down.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					m_emLongPressMode = LongPressMode.em_LongPress_RotateLeft;
					break;

				case MotionEvent.ACTION_UP:
					m_emLongPressMode = LongPressMode.em_LongPress_None;
					break;
			}

			// Returning false lets the button still handle the event, including its press state
			// and click.
			return false;
		}
	}

	// rotates the map to the right while pressed
	class RotateRightTouchListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Same pattern as the left listener, for rotation to the right.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					m_emLongPressMode = LongPressMode.em_LongPress_RotateRight;
					break;

				case MotionEvent.ACTION_UP:
					m_emLongPressMode = LongPressMode.em_LongPress_None;
					break;
			}

			return false;
		}
	}

	private enum RouteInfoMode
	{
		em_RouteInfo_detail,
		em_RouteInfo_simple
	}

	private enum ArrTimeMode
	{
		em_ArrTime_total,
		em_ArrTime_arrival
	}

	/**
	 * Message 3018 selects a value by ordinal, so the order of these constants must match what the
	 * sender uses.
	 */
	public enum NameMode
	{
		em_NaviMode,
		em_TouchMode,
		em_PanMode,
		em_EventMode
	}

	public enum LongPressMode
	{
		em_LongPress_None,
		em_LongPress_RotateRight,
		em_LongPress_RotateLeft,
		em_LongPress_ZoomIn,
		em_LongPress_ZoomOut
	}
}
