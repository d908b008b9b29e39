/*
 * Runs the map screen shown during driving and route guidance. The PapagoJNI engine draws the map
 * into a view that this activity moves into its own frame. A 150 ms timer then polls PapagoJNI for
 * speed, road, camera and route data, plays queued speech, tracks routing progress and decides
 * which overlay popup to show: the next-turn panel while a route has a valid fix, or the pan
 * toolbar after a tap on the map. Touches are hit-tested against the on-screen buttons and the
 * rest are passed to PapagoJNI as mouse or two-finger messages. onPause and onConfigurationChanged
 * store the open popup in nMode so that onResume or the rebuild after a rotation can reopen it.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaren.audio.TtsPlayStream;
import com.prilaren.engine.CBSDKTool;
import com.pelnevan.CameraDvrRecorder;
import com.pelnevan.DvrRecorder;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;
import com.ixretix.auth.AuthState;

import java.util.ArrayList;
import java.util.List;

import tw.com.velrenia.gps.BluetoothGpsReceiver;
import tw.com.velrenia.gps.EngineeringModeDialog;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.geo.CoordinateFormatter;
import tw.com.velrenia.geo.PoiLocation;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviRouteInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

public class NaviScene extends Activity
{
	javaSPoint 			sNowPosition=new javaSPoint();
	/**
	 * Scratch point-of-interest record. SetTmpMypoiObjClear creates it on first use, so it stays
	 * null until the first pan-mode touch or copy fills it.
	 */
	private javaSMyPOIInfo TmpMypoiObj = null;
	
	String LogTag="NaviScene Log:";
	private FrameLayout naviscene = null;
	/**
	 * Latest sticky result from PapagoJNI. updateAllInfo replaces it on every timer tick, so it is
	 * only as fresh as the last tick.
	 */
	javaSNaviStickyResult ssobj=null;
	/**
	 * Id for showDialog and removeDialog. Every caller checks and sets m_bIsOpenQuictSetting
	 * first, so the quick menu opens at most once at a time.
	 */
	private static final int DIALOG_SHOW_QUICK_SETTING = 101;
	/**
	 * Set when a second finger touches down and cleared when one of the two lifts. While it is
	 * set, single-pointer down and move events are not sent to the map as mouse messages.
	 */
	private boolean m_bIsMultiTouchMove = false;
	/**
	 * Set when one of two fingers lifts, so the single-pointer ACTION_UP that follows is swallowed
	 * and is not sent to the map as a tap.
	 */
	private boolean m_bIsMultiTouchUp = false;
	/**
	 * Angle in degrees between the two pointers, taken from getDegree when the second finger
	 * touches down. It is the baseline for the rotation delta.
	 */
	private float oldAngle;
	private float lastAngle;
	/**
	 * Upper and lower bounds in sp for the next-turn road name. initialNextTurnTextSize sets them
	 * and refitText steps between them.
	 */
	private float m_NextTurnmaxTextSize;
	private float m_NextTurnminTextSize;
	/**
	 * Guards the quick-setting dialog. It is set just before showDialog and cleared on cancel,
	 * after an item is chosen, or when the routing progress dialog takes over the screen.
	 */
	private boolean m_bIsOpenQuictSetting = false;
	private PopupWindow mPopupNaviInfoWindow;
	private View mNaviInfoView = null;
	static int iVideoCountLimit = 8;
	/**
	 * The two recorders are static, so a recording outlives this activity instance.
	 * StartRecordVideo and StopRecordVideo use DVRat9 when the SDK level is above 9 and DVRat8
	 * otherwise.
	 */
	public static DvrRecorder DVRat8;
	public static CameraDvrRecorder DVRat9;
	/**
	 * Hold state of the pan-mode buttons: 0 none, 1 rotate-right held, 2 rotate-left held, 3
	 * zoom-in held, 4 zoom-out held. The touch listeners write it and updateAllInfo reads it once
	 * per tick.
	 */
	private int nPanModeLongPressStatus = 0; 
	private PopupWindow mPopupPanWindow; 
	private View mPanView = null;
	/**
	 * Camera preview surface. StartRecordVideo adds it behind the map view and StopRecordVideo
	 * removes it. The quick-menu preview item brings it to the front.
	 */
	private static SurfaceView mPreviewSurface = null;
	/**
	 * True while the camera preview covers the map. The back key and the map-view menu item bring
	 * the map view forward again and clear it.
	 */
	public static boolean bDVRPreview = false;
	/**
	 * Elapsed-realtime stamp of the last accepted 2D/3D switch, used by Switch_2D_3D for a 300 ms
	 * debounce. It is static, so it is shared by all instances.
	 */
	public static long timer_2d_3d_switch = 0;
	/**
	 * Set by init from PapagoJNI.height and width. It decides which views exist in both layouts,
	 * so it controls which holder fields are filled and which are left null.
	 */
	private boolean m_islandscape = false;
	/**
	 * Non-null exactly while the routing progress dialog is showing. checkRoutingProgressBar uses
	 * that null check as its state.
	 */
	protected ProgressDialog m_routeingprogressdialog = null;
    private static final int DIALOG_ROUTING_PROGRESS = 103;
    private static final int DIALOG_ASK_GIVE_COMMENT = 104;
    private static final int DIALOG_ASK_WALKMAN = 105;    
    /**
     * Private copy of the next-turn TextView's paint. refitText changes its size while measuring
     * without touching the view until a size is chosen.
     */
    private Paint m_NextTurnPaint = null;
    Rect m_NextTrunRect = new Rect();
    private static SurfaceHolder mPreviewSurfaceHolder=null;
    /**
     * Popup to restore: 0 none, 1 next-turn info, 2 pan toolbar. It is written in onPause and
     * onConfigurationChanged before the popups are dismissed.
     */
    private int nMode=0;
    private TtsPlayStream mPlayStream;
    /**
     * True from the moment PlayTTSSound starts an entry until mHandler receives the end event. It
     * keeps each entry from being started a second time.
     */
    private boolean bPlaying = false;
    HomeKeyWatch mHomeWatcher = null;
    public int nScreenOrientationType = 0;
    /**
     * Receives events from the TTS player built in initPrilarenTTS. An end-of-play event pops the
     * entry just spoken and clears bPlaying, so the next timer tick can start the next queued
     * entry.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
	        case 18: // TTS play end
	        	HelperUtil.logDebug("PAPAGO!Life", "Get TTS_PLAY_END event!");	        	
	        	// The size check keeps remove(0) from throwing when the queue is already empty as
	        	// the end event arrives.
	        	if(PapagoJNI.TTSListArray.size() > 0) {
	        		PapagoJNI.TTSListArray.remove(0);
	        	}	 	
	        	bPlaying = false;
	            break;
	        default:
	            super.handleMessage(msg);
			}
		}
	};
	/**
	 * View references inside the inflated naviscene_info popup, rebuilt by each
	 * popupNaviInfoWindows call. Dest_Dist, Dest_Time and the three Next_Turn_N_bg rows are set
	 * only in landscape. Next_Turn_2nd_bg is set only in portrait.
	 */
	private class NaviInfoHolder{
		TextView Dest_Dist = null;   		// 剩餘距離
		TextView Dest_Time = null;   		// 剩餘時分
		TextView Next_Turn = null;   		// 下一目的地的名字
		TextView Next_Turn_Dist = null;   	// 下一目的地距離
		ImageView Next_Turn_Reminder = null;// 下一目的地剩餘圖
		ImageView Next_Turn_Icon = null;	// 下一目的地圖示
		
		LinearLayout Next_Turn_2_bg = null;
		LinearLayout Next_Turn_3_bg = null;
		LinearLayout Next_Turn_4_bg = null;
		LinearLayout Next_Turn_2nd_bg = null;
		
		TextView Next_Turn_2 = null;   		
		TextView Next_Turn_3 = null;   
		TextView Next_Turn_4 = null;   
		
		ImageView Next_Turn_2_img = null;	
		ImageView Next_Turn_3_img = null;
		ImageView Next_Turn_4_img = null;
	}
	NaviInfoHolder m_NaviInfoHolder;
	/**
	 * Route info last read from PapagoJNI by updateAllInfo. updateNonPanInfo also reads its turn
	 * road name when deciding whether to close the info popup.
	 */
	private javaSNaviRouteInfo naviobj = null;
		
	/**
	 * Views of the main layout, looked up in init on each resume or rotation. Dest_Dist and
	 * Dest_Time are filled only in portrait, because landscape shows those values in the info
	 * popup.
	 */
	private class BaseHolder{
		
		ImageView SpeedCarema = null;
		TextView CityTown = null;
		TextView RoadName = null;
		TextView NowSpeed = null;
		TextView Dest_Dist = null;   		// 剩餘距離
		TextView Dest_Time = null;   		// 剩餘時分
		ImageView BackMainMenu = null;
		ImageView quictsetup = null;
		ImageView switch_2D_3D = null;
	}
	
	BaseHolder m_BaseHolder;	
	
	/**
	 * Buttons of the pan-mode popup, looked up again on each popupPanWindows call.
	 */
	private class PanHolder{
		ImageView ZoomIn    = null;
		ImageView ZoomOut   = null;
		ImageView Back      = null;
		ImageView StartNavi = null;
		ImageView NearBy    = null;
		ImageView AddMyPoi  = null;
		ImageView ShiftRight= null;
		ImageView ShiftLeft = null;
	}
	
	PanHolder m_PanHolder;
	
	/**
	 * Published as PapagoJNI.hNaviSceneHandler in onCreate and cleared in onDestroy, so PapagoJNI
	 * can post messages to this scene while it exists.
	 */
	private Handler hNaviSceneDialog = new Handler(){
		public void handleMessage(Message msg) 
		{
			switch (msg.what){
				case 4:
			        SharedPreferences prefs = getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE);
			        boolean bShowComment = prefs.getBoolean("bShowComment", false);
					break;				
			}	
		} 
		
	};

	/**
	 * Handed to the shared map view in init, which posts the codes below: 0 routing progress, 1
	 * all info, 2 speed camera, 3 popup choice, 4 speech, 5 missing bitmap buffer.
	 */
	private Handler dialogHandler = new Handler()
	{
		public void handleMessage(Message me) 
		{
			switch (me.what)
			{
				case 2:
					updateCamera();
					break;
				case 1:
					updateAllInfo();
					break;
				case 3:
					updateNonPanInfo();
					break;
				case 0:
					checkRoutingProgressBar();
					break;
				case 4:
					PlayTTSSound();
					break;
				case 5: // bitmap buffer is null
					HelperUtil.logDebug("PAPAGO!Life", "Error!!!bmp_buffer=null");
					Toast.makeText( getApplicationContext(), getResources().getString(R.string.ids_native_msg_err_bmpbuffer_null), Toast.LENGTH_LONG).show();
					// DoIthandler delays the shutdown 3 s, so the toast above can show before
					// JustDoItAgain kills the process.
					DoIthandler.sendEmptyMessage(0);
					break;
			}
		}
	};
	
	/**
	 * True from init until onStop or onDestroy. The timer checks it before each run and both popup
	 * builders refuse to open while it is false.
	 */
	private Boolean bUpdateTmer = false;
		
	private final Handler handler = new Handler();
	/**
	 * Repeats every 150 ms, starting 1000 ms after init. Each tick queues speech playback, runs
	 * the due-day check and then either tracks routing progress or refreshes the screen, never
	 * both.
	 */
	private final Runnable updateTimer = new Runnable() 
	{
		public void run() 
		{
			if(bUpdateTmer==true)
			{
				dialogHandler.sendEmptyMessage(4);
				
				checkDueDay();
				
				// A true result means the routing dialog is up, so the map info refresh is skipped
				// for this tick.
				if (checkRoutingProgressBar()){
				} else {
					// Runs once per process. Papago.bWalkmanChecked is set as soon as the options
					// are readable, so the walking prompt for nRoutePrefer == 2 appears at most
					// once, and only after speed first exceeds 10.
					if(!Papago.bWalkmanChecked && PapagoJNI.Jni_NaviGetSpeed() > 10) {
						// The options may not be readable yet. If they are null the flag stays
						// clear and the check repeats on later ticks.
						javaSOption option = PapagoJNI.Jni_GetPPGOption();
						if(option != null) {
							Papago.bWalkmanChecked = true;
							if(option.nRoutePrefer == 2) showDialog(DIALOG_ASK_WALKMAN);
						}
					}
					
					updateCamera();
					updateAllInfo();
					updateNonPanInfo();
				}
				// The chain keeps going by reposting itself. init, onPause and
				// onConfigurationChanged remove it before posting again, so only one chain runs.
				handler.postDelayed(this, 150);
			} else {
				// This clears every post on this handler, including a pending BlueGPS retry,
				// because both use the same handler.
				handler.removeCallbacksAndMessages(null);
			}
		}
	};
	/**
	 * Gives the angle of the line between pointers 0 and 1, from -90 to 90 degrees. Example:
	 * pointers at (0,0) and (10,10) give atan(10/10) = π/4, which is 45. TouchFunc drops events
	 * with equal x values, so the divisor is not zero here.
	 */
	private float getDegree(MotionEvent event) 
	{
		return (float)(Math.atan((event.getY(1) - event.getY(0))/ (event.getX(1) - event.getX(0)))*180/Math.PI);
	}
	/**
	 * Location bootstrap. What 0 means a location is known: it is pushed to the listener now and
	 * again after 1 s. What 1 means none is known yet: status 99 is reported and the check repeats
	 * every 3 s until a location appears or the scene pauses.
	 */
	private final Handler updatelastknowGPS_Handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case 0: // update last know network location
					// A known location is pushed at once, and updatelastknowGPS_Runnable pushes it
					// again after one second and marks network location as set up.
					PapagoJNI.gpsListener.onLocationChanged(PapagoJNI.location);
					updatelastknowGPS_Handler.postDelayed(updatelastknowGPS_Runnable, 1000); 
					break;
				// This branch loops through updateLastLocation with no retry limit, ending once both
				// gpsListener and PapagoJNI.location are non-null or onPause clears the handler.
				case 1: 
					updatelastknowGPS_Handler.postDelayed(retryUpdatelastKnowGPS_Runnable, 3000); 
					PapagoJNI.gpsStatusListener.handleGpsStatus(99);
					
					break;
			}
		}
	};
	/**
	 * Spinner shown by onResume while BlueGPS connects. It is dismissed on success, after the last
	 * failed attempt, or on an exception.
	 */
	ProgressDialog progressDialog_WaitingConnection = null;
	/**
	 * Reset to 0 by onResume before the first attempt. It is counted before each try, so tries 1
	 * and 2 retry on failure and try 3 gives up.
	 */
	int iRetryBlueGPSConnectCount = 0 ;
	/**
	 * Each run throws away any existing Bluetooth GPS receiver, builds a new one on
	 * PapagoJNI.locationManager and connects to the address stored in preferences. Trace: try 1
	 * fails with count 1 and retries in 1 s. Try 2 fails with count 2 and retries. Try 3 fails
	 * with count 3, so the spinner closes and the error toast shows.
	 */
	Runnable BlueGPS = new Runnable()
	{
		public void run()
		{
			try
			{
				// The old receiver is disconnected before the shared PapagoJNI.BluetoothGPS field
				// is given a new one.
				if(PapagoJNI.BluetoothGPS!=null)
				{
					PapagoJNI.BluetoothGPS.disconnect();
					PapagoJNI.BluetoothGPS=null;
				}
				
				iRetryBlueGPSConnectCount++;
				PapagoJNI.BluetoothGPS = new BluetoothGpsReceiver(PapagoJNI.locationManager,"BT_GPS",PapagoJNI.bgpsl, NaviScene.this);
				SharedPreferences prefs = getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE);
				String strBlueGPSAddress = prefs.getString("strBlueGPSAddress", "");
				if(PapagoJNI.BluetoothGPS.connect(strBlueGPSAddress) )
				{
					if(progressDialog_WaitingConnection!=null) {
						progressDialog_WaitingConnection.dismiss();
						progressDialog_WaitingConnection = null;
					}
					// Durations 1 and 0 are the values of Toast.LENGTH_LONG and LENGTH_SHORT.
					Toast.makeText(NaviScene.this,R.string.ids_java_setting_bluegpsconnectOK, 1).show();
				}
				else
				{
					if(iRetryBlueGPSConnectCount<3)
					{
						handler.postDelayed(BlueGPS,1000);
					}
					else
					{
						if(progressDialog_WaitingConnection!=null) {
							progressDialog_WaitingConnection.dismiss();
							progressDialog_WaitingConnection = null;
						}
						Toast.makeText(NaviScene.this, R.string.ids_java_setting_bluegpsconnectError, 0).show();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if(progressDialog_WaitingConnection!=null) {
					progressDialog_WaitingConnection.dismiss();
					progressDialog_WaitingConnection = null;
				}
			}
		}
	};
	/**
	 * Second push of the known location, one second after the first, which also marks network
	 * location as set up in PapagoJNI.
	 */
	private final Runnable updatelastknowGPS_Runnable = new Runnable() 
	{
		public void run() 
		{
			PapagoJNI.gpsListener.onLocationChanged(PapagoJNI.location);
			PapagoJNI.isNetworkLocationInitialed = true;
		}
	};
	/**
	 * Runs 3 s after a "no location" result and calls updateLastLocation again, which sends
	 * another 0 or 1 message.
	 */
	private final Runnable retryUpdatelastKnowGPS_Runnable = new Runnable() 
	{
		public void run() 
		{
			updateLastLocation();
		}
	};
	/**
	 * Starts the head of PapagoJNI.TTSListArray only when nothing is playing. The entry stays in
	 * the list during playback and mHandler removes it on the end event, so the list order is the
	 * play order. The stream is rewound and stopped before the load. When mPlayStream is null,
	 * after onPause or onStop, nothing is played.
	 */
	void PlayTTSSound()
	{
		if(PapagoJNI.TTSListArray.size() > 0 && bPlaying == false){
			if (mPlayStream != null) {				
				mPlayStream.seek(0L);
				mPlayStream.stop();
				mPlayStream.load(PapagoJNI.TTSListArray.get(0),0);
				mPlayStream.play();
				bPlaying = true;
			}
		}
	}
	
	/**
	 * Message 0 posts the process shutdown 3 s later. It is sent by the missing bitmap buffer case
	 * and by checkDueDay.
	 */
	private final Handler DoIthandler = new Handler()
	{
		public void handleMessage(Message me) 
		{
			switch (me.what)
			{
				case 0:
					DoIthandler.postDelayed(JustDoItAgain,3000);
					break;
			}
		}
	};
	
	/**
	 * Shuts the app down: it finishes every registered activity and PapagoJNI.mActivity, releases
	 * the input method, drops the shared bitmap references and kills the current process. Any
	 * JustDoItAgain still pending is removed first, so it runs once even when several were posted.
	 */
	private final Runnable JustDoItAgain = new Runnable() 
	{
		public void run() 
		{				
				DoIthandler.removeCallbacks(JustDoItAgain);
				for(Activity activity : Papago.activities)
				{
					activity.finish();
				}
				Papago.activities.clear();
				PapagoJNI.mActivity.finish();
				PapagoJNI.Jni_UnInitQPinIme();
				if (PapagoJNI.ShareBitmapView != null){
					PapagoJNI.ShareBitmapView = null;
				}
				
				if (PapagoJNI.bmp_buffer != null){
					PapagoJNI.bmp_buffer = null;
				}	
				HelperUtil.logDebug("PAPAGO!Life", "JustDoIt!!");
				android.os.Process.killProcess(android.os.Process.myPid());	
		}
	};
	/**
	 * Resets the scratch POI so that fields the callers do not fill keep no stale values from an
	 * earlier touch.
	 */
	void SetTmpMypoiObjClear()
	{
		if(TmpMypoiObj == null)
		{
			TmpMypoiObj = new javaSMyPOIInfo();
		}
		TmpMypoiObj.wszName = "";
		TmpMypoiObj.wszTel = "";
		TmpMypoiObj.wszAddr = "";
		TmpMypoiObj.wszNote = "";
		TmpMypoiObj.pntGIS_X = 0;
		TmpMypoiObj.pntGIS_Y = 0;
	}
	/**
	 * Only non-empty strings are copied and the rest keep the values set by the clear. All four
	 * string fields of MypoiObj must be non-null, because length() is called on each.
	 */
	void SetMypoiObjIntoTmpMypoi(javaSMyPOIInfo MypoiObj){
		SetTmpMypoiObjClear();
		if(MypoiObj.wszName.length() > 0) TmpMypoiObj.wszName = MypoiObj.wszName;
		if(MypoiObj.wszAddr.length() > 0) TmpMypoiObj.wszAddr = MypoiObj.wszAddr;
		if(MypoiObj.wszTel.length() > 0) TmpMypoiObj.wszTel = MypoiObj.wszTel;
		if(MypoiObj.wszNote.length() > 0) TmpMypoiObj.wszNote = MypoiObj.wszNote;
		TmpMypoiObj.pntGIS_X = MypoiObj.pntGIS_X;	
		TmpMypoiObj.pntGIS_Y = MypoiObj.pntGIS_Y;
	}
	/**
	 * Fills the scratch POI from an object on the map. wcsName holds up to three parts split by
	 * '|'. Example: "A|B" gives name A and address B, and "A|B|C" also gives telephone C. Four or
	 * more parts set no strings, so only the coordinates are copied.
	 */
	void SetGisObjIntoTmpMypoi(javaSGisObjects gisobjects)
	{
		SetTmpMypoiObjClear();
		// The pipe is escaped because split takes a regular expression. Trailing empty parts are
		// dropped, so "A|B|" gives two parts.
		String result[] = gisobjects.wcsName.split("\\|"); 
		
		if(result.length == 1)
		{
			if(gisobjects.wcsName.length() > 0)
			{
				TmpMypoiObj.wszName = gisobjects.wcsName;
			}
		}
		else if(result.length == 2)
		{
			TmpMypoiObj.wszName = result[0];
			TmpMypoiObj.wszAddr = result[1];
		}
		else if(result.length == 3)
		{
			TmpMypoiObj.wszName = result[0];
			TmpMypoiObj.wszAddr = result[1];
			TmpMypoiObj.wszTel = result[2];			
		}
		
		TmpMypoiObj.pntGIS_X = gisobjects.pntPnt_X;	
		TmpMypoiObj.pntGIS_Y = gisobjects.pntPnt_Y;
	}
	/**
	 * Rebuilds the whole screen on each resume or rotation. setContentView replaces the layout, so
	 * every view lookup must come after it. The timer and TTS start here, so init also restarts
	 * polling and speech.
	 */
	private void init() 
	{
		bUpdateTmer = true;
		setContentView(R.layout.naviscene_2nd);
		naviscene = (FrameLayout)findViewById(R.id.framelayout_navi_scene_2nd);
		
		PapagoJNI.setBitMaplayout();
		
		// Portrait only when the height is strictly greater than the width, so a square display
		// counts as landscape.
		if(PapagoJNI.height>PapagoJNI.width)
		{
			m_islandscape = false; 
			this.findViewById(R.id.navi_image_bottom).setBackgroundResource(R.drawable.navi_bg_bottom_bar_pro);
		}
		else
		{
			m_islandscape = true;
			this.findViewById(R.id.navi_image_bottom).setBackgroundResource(R.drawable.navi_bg_bottom_bar_land);
		}
		
		// A view can have only one parent. The shared map view is detached from any other parent
		// before it is added to this frame, and it is left alone if it is already here.
		if(PapagoJNI.ShareBitmapView.getParent() != null){
			if(PapagoJNI.ShareBitmapView.getParent() != naviscene){
				((ViewGroup) PapagoJNI.ShareBitmapView.getParent()).removeView(PapagoJNI.ShareBitmapView);
			}
		}
		if(PapagoJNI.ShareBitmapView.getParent() == null){
			// The map view fills the frame and is brought to the front, above the layout's own
			// views.
			naviscene.addView(PapagoJNI.ShareBitmapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			naviscene.bringChildToFront(PapagoJNI.ShareBitmapView);
		}
		// From here on the map view posts dialogHandler codes to this instance.
		PapagoJNI.ShareBitmapView.setHandler(dialogHandler);
		PapagoJNI.ShareBitmapView.resume();
		
		// init runs on every resume and rotation, so removing the callback before posting keeps a
		// single timer chain.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 1000);
		
		PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
		
		m_BaseHolder = new BaseHolder();	
		
		m_BaseHolder.SpeedCarema = (ImageView)findViewById(R.id.navi_img_speedlimit);
		m_BaseHolder.CityTown = (TextView)findViewById(R.id.navi_txt_citytown);
		m_BaseHolder.RoadName = (TextView)findViewById(R.id.navi_txt_roadname);
		m_BaseHolder.NowSpeed = (TextView)findViewById(R.id.navi_txt_nowspeed);
		if(!m_islandscape)
		{
			m_BaseHolder.Dest_Dist = (TextView)findViewById(R.id.navi_info_dest_dist);
			m_BaseHolder.Dest_Time = (TextView)findViewById(R.id.navi_info_dest_time);
		}		
		m_BaseHolder.BackMainMenu = (ImageView)findViewById(R.id.navi_img_back_mainmenu);
		
		m_BaseHolder.switch_2D_3D = (ImageView)findViewById(R.id.navi_img_2d_3d_switch);
		// Car mode 0 shows the navi_2d image on the switch button.
		if(PapagoJNI.Jni_GetNaviMapCarMode() == 0) m_BaseHolder.switch_2D_3D.setImageResource(R.drawable.navi_2d);
		else m_BaseHolder.switch_2D_3D.setImageResource(R.drawable.navi_3d);
		
		m_BaseHolder.quictsetup = (ImageView)findViewById(R.id.navi_img_quictsetup);
		m_BaseHolder.quictsetup.setImageResource(R.drawable.icon_btn_setting);		
		m_BaseHolder.BackMainMenu.setImageResource(R.drawable.icon_btn_back);
		
		// Both buttons start hidden. The touch handlers show them on press and hide them on
		// release, so they appear only while held.
		m_BaseHolder.quictsetup.setVisibility(View.INVISIBLE);
		m_BaseHolder.BackMainMenu.setVisibility(View.INVISIBLE);
		
		// Restarting the stamp means a 2D/3D tap within 300 ms of init is ignored.
		timer_2d_3d_switch = SystemClock.elapsedRealtime();
		initPrilarenTTS();
	}
	/**
	 * Closes the pan popup and re-centres the map on GPS if it was open, then leaves for the main
	 * menu.
	 */
	private void DoPressHomeProcess()
	{
		if(mPopupPanWindow!=null) {
			mPopupPanWindow.dismiss();
			mPopupPanWindow = null;
			PapagoJNI.Jni_NaviMapGPSNow();
		}
		
		BackMainMenu();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// quit all other activities
		for(Activity activity : Papago.activities) activity.finish();
		Papago.activities.clear();
		// This activity becomes the only registered entry. onPause and onDestroy remove it again.
		Papago.activities.add(this);
		
		// The screen stays on while this activity's window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
		
		mHomeWatcher = new HomeKeyWatch(this);
		// All three callbacks do the same teardown: close the pan popup and re-centre on GPS, stop
		// any recording, and stop a running simulation.
		mHomeWatcher.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
            	HelperUtil.logInfo(LogTag, "onHomePressed");
            	if(mPopupPanWindow!=null)
        		{
        			mPopupPanWindow.dismiss();
        			mPopupPanWindow = null;
        			PapagoJNI.Jni_NaviMapGPSNow();
        		}
        		StopRecordVideo();    		
        		if (PapagoJNI.Jni_IsSimulation()){
        			PapagoJNI.Jni_StopSimulation();
        		}    		
            }
            @Override
            public void onHomeLongPressed() {
            	HelperUtil.logInfo(LogTag, "onHomeLongPressed");
            	if(mPopupPanWindow!=null)
        		{
        			mPopupPanWindow.dismiss();
        			mPopupPanWindow = null;
        			PapagoJNI.Jni_NaviMapGPSNow();
        		}
        		StopRecordVideo();    		
        		if (PapagoJNI.Jni_IsSimulation()){
        			PapagoJNI.Jni_StopSimulation();
        		} 
            }
            @Override
            public void onPowerPressed() {
            	HelperUtil.logInfo(LogTag, "onPowerPressed");
            	if(mPopupPanWindow!=null)
        		{
        			mPopupPanWindow.dismiss();
        			mPopupPanWindow = null;
        			PapagoJNI.Jni_NaviMapGPSNow();
        		}
        		StopRecordVideo();    		
        		if (PapagoJNI.Jni_IsSimulation()){
        			PapagoJNI.Jni_StopSimulation();
        		} 
            }
		});
        mHomeWatcher.startWatch();
		
        // hNaviSceneDialog is set when the object is built, so this condition holds and the
        // handler is always published.
        if (PapagoJNI.hNaviSceneHandler != null || hNaviSceneDialog != null)
            PapagoJNI.hNaviSceneHandler = hNaviSceneDialog;		
	}
	/**
	 * Posts a notification that cannot be cleared, with id 919. Tapping it reopens this activity
	 * single-top through the FROM_NOTIFICATION action.
	 */
	private void NotificationStillRunning()
	{
		Resources res = this.getResources();
		Papago.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		new Notification(R.drawable.icon_logo_notification,"PAPAGO! still running ...",System.currentTimeMillis());
		Intent iStillFromNotification=new Intent(this,NaviScene.class);
		iStillFromNotification.setAction("tw.com.velrenia.papago.action.FROM_NOTIFICATION");
		iStillFromNotification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pendingintent=PendingIntent.getActivity(NaviScene.this, 0, iStillFromNotification, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder n_builder = new Notification.Builder(this);		
		n_builder.setContentTitle(res.getString(R.string.app_name)+" still running...").setContentIntent(pendingintent).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.icon_logo_notification);
		
		Notification notification = n_builder.getNotification();
		
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// cancelAll removes the app's earlier notifications, so only this one remains.
		if (Papago.notificationManager != null) Papago.notificationManager.cancelAll();		
		Papago.notificationManager.notify(919, notification);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		System.gc();
	}
	
	@Override
	public void onResume()
	{
		// On a return from the background, location updates and the PapagoJNI process restart
		// first, and the notifications posted while away are cleared.
		System.gc();
		
		if(Papago.inBackground == true) 
		{
			PapagoJNI.requestAndroidLocationUpdate(PapagoJNI.gpsListener);
			HelperUtil.logInfo("PAPAGO!Life","NaviScnen requestLocationUpdates");
			
			Papago.inBackground = false;
			PapagoJNI.ReStartJNIProc();
			if (Papago.notificationManager != null) Papago.notificationManager.cancelAll();
		}
		super.onResume();
		
		// If PapagoJNI is not initialised, all registered activities are finished and the process
		// is killed, so none of the code below runs.
		if(!PapagoJNI.init)
		{
			for(Activity activity : Papago.activities)
			{
				activity.finish();
			}
			Papago.activities.clear();

			if(PapagoJNI.init)	PapagoJNI.jniExit();
			android.os.Process.killProcess(android.os.Process.myPid());		
		}
		
		// The engine layout is refreshed before init lays out the views and reattaches the map
		// view.
		PapagoJNI.jniUpdateLayout();		
		
		init();
		
		// nMode comes from onPause. The next-turn popup is restored with the map re-centred on GPS
		// first.
		if (nMode == 1){
			PapagoJNI.Jni_NaviMapGPSNow();
			popupNaviInfoWindows();
		}
		else if (nMode == 2)
			popupPanWindows();
		
		// registration check
		switch (AuthState.registryType) {
		case em_LocalRegistry:
		case em_RegistryPioneer:
			// In SRM mode the check is skipped. Otherwise the app shuts down only when all three
			// hold: no valid register code, no account auth flag, and a register date of 0 or
			// less.
			if (EngineeringModeDialog.isSrmMode()) break;
			if(!PapagoJNI.Jni_CheckRegisterCode() &&
					!Papago.prefs.getBoolean("isGOLiFEAccountAuth", false) &&
					PapagoJNI.Jni_GetRegTdate() <= 0) {
				PapagoJNI.JustDoit();
				// checkDueDay may schedule the 3 s process shutdown.
				checkDueDay();
			}
			break;
		default:
			break;
		}

		SharedPreferences prefs = getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE);
		int BGPSonoff = prefs.getInt("bBlueGPSOnOff", 0);
		// Bluetooth GPS is used only when the preference holds 1.
		if(BGPSonoff==1)
		{
        	String message="";
        	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        	if (mBluetoothAdapter == null) 
        	{
        		message = "\n"+this.getResources().getString(R.string.ids_java_setting_bluegpsDeviceNoSupport)+"\n";
        		Toast.makeText(this, message, 1).show();
        	}
        	else if (!mBluetoothAdapter.isEnabled() ) 
        	{
        		message = "\n"+this.getResources().getString(R.string.ids_java_setting_bluegpsSwitchOff)+ "\n";
        		Toast.makeText(this, message, 1).show();
        	}
        	else
        	{
        		// The connection is started only when no receiver exists or it has lost its link.
        		// Any spinner left over is replaced by a new one.
        		if(PapagoJNI.BluetoothGPS==null || PapagoJNI.BluetoothGPS.connected == false)
    			{
        			if(progressDialog_WaitingConnection!=null) {
        				progressDialog_WaitingConnection.dismiss();
        				progressDialog_WaitingConnection = null;
        			}
        			progressDialog_WaitingConnection = new ProgressDialog(NaviScene.this);
        			progressDialog_WaitingConnection.setIcon(R.drawable.icon_logo);
        			progressDialog_WaitingConnection.setTitle(R.string.app_name);
        			message = this.getResources().getString(R.string.ids_java_setting_bluegpsconnecting);
        			progressDialog_WaitingConnection.setMessage(message);
        			progressDialog_WaitingConnection.setCancelable(false);
        			progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        			progressDialog_WaitingConnection.show();
    				
    				iRetryBlueGPSConnectCount = 0;
    				// The first connection attempt runs one second after the spinner appears.
    				handler.postDelayed(BlueGPS,1000);
    			}
        		
        	}
		}
		
		if(PapagoJNI.location == null)
		{
			// GPS is preferred over network when both are enabled
			int iConnectProviderType = 0;
			if (PapagoJNI.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) iConnectProviderType = 2;
			if (PapagoJNI.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))     iConnectProviderType = 1; 
			
			if (iConnectProviderType != 0){
				// getLastKnownLocation can return null. That null still reaches gpsListener, and
				// updateLastLocation below then takes the 3 s retry path.
				PapagoJNI.location = PapagoJNI.locationManager.getLastKnownLocation((iConnectProviderType == 1) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
				PapagoJNI.gpsListener.onLocationChanged(PapagoJNI.location);
			}		
		}
		updateLastLocation();
	}
	
	/**
	 * Picks the path for updatelastknowGPS_Handler: 0 when both the listener and a location exist,
	 * otherwise 1.
	 */
	private void updateLastLocation()
	{			
		Message myMessage = new Message();
		if (PapagoJNI.gpsListener != null && PapagoJNI.location != null)
		{
			myMessage.what = 0;	
		}
		else
		{
			myMessage.what = 1;
		}
		
		updatelastknowGPS_Handler.sendMessage(myMessage);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
        // The home-key watcher is stopped and dropped when the window detaches.
        if(mHomeWatcher != null) {
        	mHomeWatcher.stopWatch();
        	mHomeWatcher = null;
        }
	}
	
	@Override
	public void onPause() {	
        super.onPause();
        // Both polling loops stop first, so no tick touches a view while it is being torn down.
        handler.removeCallbacks(updateTimer);
        updatelastknowGPS_Handler.removeCallbacksAndMessages(null);
		Papago.activities.remove(this);
		// The mode must be read here, before the popups are dismissed below, because getNaviMode
		// and getPanMode test the popup fields.
		nMode = 0;
		if(getNaviMode()) nMode = 1;
		else if(getPanMode()) nMode =2;
		
		if (PapagoJNI.Jni_IsSimulation()){
			PapagoJNI.Jni_StopSimulation();
		}
		
        // Releasing the stream makes PlayTTSSound do nothing until init builds a new one on
        // resume.
        if (mPlayStream != null) {
        	mPlayStream.stop();
        	mPlayStream.seek(0L);
        	mPlayStream.release();
        	mPlayStream = null;
        }
		
        if(mPopupNaviInfoWindow!=null)
        {
        	mPopupNaviInfoWindow.dismiss();
        	mPopupNaviInfoWindow = null;
        }
        
        if(mPopupPanWindow != null){
        	mPopupPanWindow.dismiss();
        	mPopupPanWindow = null;
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag stops the timer at its next run and blocks both popup builders until
		// init sets it again.
		bUpdateTmer = false;
		// This also empties the speech queue and the wave file list in PapagoJNI.
		UninitPrilarenTTS();
		System.gc();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		bUpdateTmer = false;
		
		if(mPopupNaviInfoWindow!=null)
		{
			mPopupNaviInfoWindow.dismiss();
			mPopupNaviInfoWindow = null;
		}
		if(mPopupPanWindow!=null)
		{
			mPopupPanWindow.dismiss();
			mPopupPanWindow = null;
		}
		mNaviInfoView = null;
		mPanView = null;
		m_BaseHolder = null;
		m_NaviInfoHolder = null;
		m_PanHolder = null;
		Papago.activities.remove(this);
		// Removing all views detaches the shared map view, so the next init can add it to a new
		// frame.
		naviscene.removeAllViews();
		naviscene = null;
		PapagoJNI.Jni_SaveUserData();
		// PapagoJNI stops posting to this instance once the handler is cleared.
		if(PapagoJNI.hNaviSceneHandler != null) PapagoJNI.hNaviSceneHandler = null;
	}
	
	/**
	 * Stops and releases the player before the engine queues are cleaned, so no end event refers
	 * to a released entry.
	 */
	private void UninitPrilarenTTS() {
		if(mPlayStream != null) {
			mPlayStream.stop();
			mPlayStream.seek(0L);
			mPlayStream.release();
			mPlayStream = null;
		 }
		 
		 PapagoJNI.CleanTTS();
		 PapagoJNI.CleanWaveFileList();
	}
	
	/**
	 * Clears old speech, points CBSDKTool at the library directory and the TTSEng language folder,
	 * then builds the player with mHandler as its event target. Result 201 skips
	 * setEngineSupported, and every other value is applied as returned.
	 */
	private void initPrilarenTTS() {
		PapagoJNI.CleanTTS();
		
		CBSDKTool.specifyLanguage((byte) 4, (byte) 1);
		String fullpathSnd = PapagoJNI.mActivity.getLibPath();
		String fullpathLang = Papago.naviFolderPath + "TTSEng";
		CBSDKTool.setLibResDir(fullpathSnd,fullpathLang);

		int mSupportEngine = CBSDKTool.getEngineSupported();
		if(mSupportEngine == 201){ // engine sample rate error
			Log.d("TTS", "Engine sample rate error");
		}else{
			Log.d("TTS", "setEngineSupported = " + "ALL_8K_16K_ENGINE");
			CBSDKTool.setEngineSupported(mSupportEngine);
		}
		Log.d("TTS", "mSupportEngine = " + mSupportEngine);

		mPlayStream = new TtsPlayStream(this,mHandler);
		boolean initRet = mPlayStream.init(true);
		
		// A failed init is only logged. mPlayStream stays set, so PlayTTSSound will still call
		// into it.
		if ( mPlayStream == null || initRet == false){
			HelperUtil.logDebug("PAPAGO!Life", "initPrilarenTTS init false");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// On press, a touch inside any base button returns at once without reaching the map. The
		// back and settings buttons are made visible as press feedback.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			Rect rect = new Rect();
			
			// Each hit returns before TouchFunc, so a button press never pans the map.
			if(m_BaseHolder.SpeedCarema!=null) {
				m_BaseHolder.SpeedCarema.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {
					return false;
				}
			}
			
			if(m_BaseHolder.CityTown!=null) {
				m_BaseHolder.CityTown.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {
					return false;
				}
			}
			
			if(m_BaseHolder.RoadName!=null) {
				m_BaseHolder.RoadName.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {
					return false;
				}
			}
			
			if(m_BaseHolder.NowSpeed!=null)
			{
				m_BaseHolder.NowSpeed.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY()))
				{
					return false;
				}
			}
			
			if(m_BaseHolder.Dest_Dist!=null)
			{
				m_BaseHolder.Dest_Dist.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY()))
				{
					return false;
				}
			}
			
			if(m_BaseHolder.Dest_Time!=null)
			{
				m_BaseHolder.Dest_Time.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY()))
				{
					return false;
				}
			}

			if(m_BaseHolder.BackMainMenu!=null)
			{
				m_BaseHolder.BackMainMenu.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY()))
				{
					m_BaseHolder.BackMainMenu.setVisibility(View.VISIBLE);
					return false;
				}
			}
			if(m_BaseHolder.quictsetup!=null)
			{
				m_BaseHolder.quictsetup.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY()))
				{
					m_BaseHolder.quictsetup.setVisibility(View.VISIBLE);
					
					return false;
				}
			}
			if(m_BaseHolder.switch_2D_3D!=null)
			{
				m_BaseHolder.switch_2D_3D.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY()))
				{
					
					return false;
				}
			}
		}
		// On release, the button under the finger acts and hides its press image. A release
		// anywhere else opens the pan popup if it is not open.
		if(event.getAction()==MotionEvent.ACTION_UP)
		{
			Rect rect = new Rect();
			if(m_BaseHolder.BackMainMenu!=null)
			{
				m_BaseHolder.BackMainMenu.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {
					m_BaseHolder.BackMainMenu.setVisibility(View.INVISIBLE);
					BackMainMenu();
					return false;
				}
			}
			if(m_BaseHolder.quictsetup!=null) {
				m_BaseHolder.quictsetup.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {
					m_BaseHolder.quictsetup.setVisibility(View.INVISIBLE);
					if(!m_bIsOpenQuictSetting ){
						m_bIsOpenQuictSetting = true;
						showDialog(DIALOG_SHOW_QUICK_SETTING);
					}
					return false;
				}
			}	
			if(m_BaseHolder.SpeedCarema!=null) {
				m_BaseHolder.SpeedCarema.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {
					// The icon shows the state after the toggle: with sound currently off
					// (nPlaySound 0) it switches to volume-on, and Jni_NaviMapOptMute then flips
					// the option.
					if(PapagoJNI.Jni_GetPPGOption().nPlaySound == 0) m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_on);
					else m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_off);
					PapagoJNI.Jni_NaviMapOptMute();
					return false;
				}
			}	
			if(m_BaseHolder.switch_2D_3D!=null) {
				m_BaseHolder.switch_2D_3D.getGlobalVisibleRect(rect);
				if(rect.contains((int)event.getRawX(),(int)event.getRawY())) {				
					Switch_2D_3D();
					return false;
				}
			}	
			// A release on the map falls through to TouchFunc after this, so it also reaches
			// PapagoJNI as a mouse-up.
			if(mPopupPanWindow == null) popupPanWindows();
		}
		TouchFunc(event);
		return false;
	}
	/**
	 * Sends touches to the map. One pointer becomes mouse messages (0 down, 2 move, 1 up) with
	 * screen coordinates. Two pointers become Jni_process_touch calls (0 start, 1 move, 2 end)
	 * with view-local coordinates for both fingers.
	 */
	private void TouchFunc(MotionEvent event)
	{
		int  pointerCount = event.getPointerCount();	
		
		if(pointerCount == 1) 
		{	
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:					
					if(m_bIsMultiTouchMove == false){
						PapagoJNI.pre_setMouseMessage(0, (int)event.getRawX(), (int)event.getRawY());
					}
					break;
				case MotionEvent.ACTION_MOVE:	
					if( m_bIsMultiTouchMove == false 	&&
							m_bIsMultiTouchUp == false ){
					PapagoJNI.pre_setMouseMessage(2, (int)event.getRawX(), (int)event.getRawY());
					}
					break;
				case MotionEvent.ACTION_UP:
					// The first single-pointer release after a pinch only clears the flag, so
					// lifting the last finger does not count as a tap.
					if(m_bIsMultiTouchUp) { 
						m_bIsMultiTouchUp = false;
						break;
					}  
					PapagoJNI.pre_setMouseMessage(1, (int)event.getRawX(), (int)event.getRawY());  
					break;	
			}	
			
			// In pan mode, every single-pointer event reads the object under the screen point.
			// StartNavi gets a dimmed image when both coordinates are zero, and the scratch POI is
			// refilled.
			if(mPopupPanWindow != null && m_PanHolder!=null)
			{
				javaSGisObjects result = PapagoJNI.Jni_GetScreenObject();
				
				if(result.pntPnt_X==0 && result.pntPnt_Y==0)
				{
					m_PanHolder.StartNavi.setImageResource(R.drawable.map_ipoi_destination_2);
				}
				else
				{
					m_PanHolder.StartNavi.setImageResource(R.drawable.map_ipoi_destination);
				}
				
				SetGisObjIntoTmpMypoi(result);
				
			}
		}
		else if(pointerCount == 2)
		{
			// Equal x coordinates would give getDegree a zero denominator. Such events are dropped,
			// including the native pinch call, except when a finger lifts.
			if(event.getX(0) == event.getX(1)
					&& (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP)
			{
				HelperUtil.logError("Papago","catch 0");
			}
			else
			{
				// Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match for
				// either finger.
				switch (event.getAction() & MotionEvent.ACTION_MASK) 
				{
					case MotionEvent.ACTION_DOWN:
						
						break;
					case MotionEvent.ACTION_POINTER_UP:
						m_bIsMultiTouchUp = true;
						m_bIsMultiTouchMove = false;
						PapagoJNI.Jni_process_touch(2, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
						break;
					case MotionEvent.ACTION_UP:
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						m_bIsMultiTouchMove = true;
						oldAngle = getDegree(event);
						// The baseline angle is taken here, and each move computes the change from
						// it.
						PapagoJNI.Jni_process_touch(0, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
						break;
					case MotionEvent.ACTION_MOVE:
						PapagoJNI.Jni_process_touch(1, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
						lastAngle = getDegree(event) - oldAngle;
						break;
				}				
				
			}			
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The volume keys change the music stream, with the system volume UI and a feedback sound,
		// and the key is consumed.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			AudioManager audioManager;
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			AudioManager audioManager;
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Back first closes the pan popup and re-centres on GPS, then leaves camera preview,
			// and only otherwise returns to the main menu.
			if(mPopupPanWindow!=null)
			{
				mPopupPanWindow.dismiss();
				mPopupPanWindow = null;
				PapagoJNI.Jni_NaviMapGPSNow();
				return true;
			}			
			if (bDVRPreview){
				PapagoJNI.ShareBitmapView.bringToFront();
				bDVRPreview = false;
				return true;
			}
			else BackMainMenu();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) 
		{
			// Writes one line at each log level, so the logging setup can be checked, before
			// opening the quick menu.
			HelperUtil.logError("Papago","log.e");
			HelperUtil.logWarning("Papago","log.w");
			HelperUtil.logInfo("Papago","log.i");			
			HelperUtil.logDebug("Papago","log.d");
			HelperUtil.logVerbose("Papago","log.v");
			if(!m_bIsOpenQuictSetting ){
				m_bIsOpenQuictSetting = true;
				showDialog(DIALOG_SHOW_QUICK_SETTING);
			}
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Without an active camera warning the icon shows the sound state. With a warning it shows
	 * icon_navi_speed_carema_<speed>. Example: a camera speed of 60 looks up
	 * icon_navi_speed_carema_60. getIdentifier returns 0 when no drawable has that name.
	 */
	private void updateCamera()
	{
		if(!PapagoJNI.Jni_GetSpeedWarningObj().bSpeedCameraWarning)
		{
			javaSOption option = PapagoJNI.Jni_GetPPGOption();
			if(option != null){
				if(option.nPlaySound == 0) m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_off); 
				else m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_on); 
			}
		}
		else
		{
			int ncamerasped = PapagoJNI.Jni_GetSpeedWarningObj().nCameraSpeed;
			Resources res = getResources();
			int id = res.getIdentifier(String.format("icon_navi_speed_carema_%d",ncamerasped), "drawable", getPackageName());			
			m_BaseHolder.SpeedCarema.setImageResource(id);
		}
	}
		
	/**
	 * Returns true while routing is in progress. No dialog and status 1 with max and progress both
	 * above 0: the dialog is created, the quick menu closes and the map view resumes. Dialog
	 * showing: status 0 closes it, status 1 updates it, and any other status returns false but
	 * leaves it open. Example: max 100 and progress 30 show a bar at 30/100.
	 */
	private boolean checkRoutingProgressBar()
	{
		boolean ret = true;
		if(m_routeingprogressdialog==null)
		{
			// Status 1 with progress still 0 shows no dialog until progress goes above 0.
			if (PapagoJNI.g_nstatus == 1 && PapagoJNI.g_nMaxV >0 && PapagoJNI.g_nProV >0)
			{
				
				Resources res = this.getResources();
				String message = res.getString(R.string.ids_native_routing_to)+" "+ PapagoJNI.iPoiP2pGetDestNameNative()+" ," + res.getString(R.string.alert_dialog_isRoutingCalIng);
				m_routeingprogressdialog = new ProgressDialog(this);
				m_routeingprogressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				m_routeingprogressdialog.setMessage(message);
				m_routeingprogressdialog.setIndeterminate(false);
				m_routeingprogressdialog.setCancelable(false);
				m_routeingprogressdialog.show();
				ret = true;
				m_bIsOpenQuictSetting = false;
				removeDialog(DIALOG_SHOW_QUICK_SETTING);
				
				PapagoJNI.ShareBitmapView.resume();
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			if(PapagoJNI.g_nstatus == 0) 
			{
				ret = false;
				if(m_routeingprogressdialog!=null)
				{
					m_routeingprogressdialog.dismiss();
					m_routeingprogressdialog = null;
				}
			}
			else if(PapagoJNI.g_nstatus == 1)
			{
				m_routeingprogressdialog.setMax(PapagoJNI.g_nMaxV);
				m_routeingprogressdialog.setProgress(PapagoJNI.g_nProV);
				ret = true;			
			}
			else
			{
				ret =false;
			}
		}
		
		return ret;
	}
	/**
	 * Refreshes the base bar each tick, then whichever popup is open: route totals, next-turn data
	 * and following turns for the info popup, or zoom limits, screen object and held rotation for
	 * the pan popup.
	 */
	private void updateAllInfo()
	{
		// get NaviInfo
		ssobj = PapagoJNI.Jni_NaviGetStickyResult();
			
		int nZoom = PapagoJNI.Jni_GetScale();
		// Zoom indexes run from 0 to levels minus one. Example: 18 levels give nMaxZoom 17.
		int nMaxZoom = PapagoJNI.Jni_GetScaleLevel() - 1;
		
		if (ssobj.strCity != null && ssobj.strTown != null)
			m_BaseHolder.CityTown.setText(ssobj.strCity + "\n" + ssobj.strTown);
				
		EngineeringModeDialog engineeringModeDialog = Papago.engineeringMode;
		// Engineering mode adds the scale to the road name as "name zoom/max-meters", for example
		// "road 5/17-200".
		if (engineeringModeDialog.isPimGpsEnabled())
			m_BaseHolder.RoadName.setText(ssobj.strRoadinfo + " " + nZoom + "/" + nMaxZoom + "-" +  PapagoJNI.Jni_GetScaleMeter());
		else
			m_BaseHolder.RoadName.setText(ssobj.strRoadinfo);
		
		int iCurrentSpeedLimit = PapagoJNI.Jni_GetRoadDefaultSpeedLimit();
		int iNowSpeed = PapagoJNI.Jni_NaviGetSpeed();
		
		// The speed turns a warning colour only when a limit is known (above 0) and is exceeded.
		if(iNowSpeed > iCurrentSpeedLimit && iCurrentSpeedLimit>0) m_BaseHolder.NowSpeed.setTextColor(0xFFFF9900);
		else m_BaseHolder.NowSpeed.setTextColor(0xFFFFFFFF);
		
		m_BaseHolder.NowSpeed.setText(Integer.toString(iNowSpeed));
		// The portrait totals are reset each tick and filled below only while the info popup is
		// open, so they show "--" with no route panel.
		if(!m_islandscape)
		{
			m_BaseHolder.Dest_Dist.setText("--");
			m_BaseHolder.Dest_Time.setText("--");
		}		
		
		if(mPopupNaviInfoWindow != null)
		{
			naviobj = PapagoJNI.Jni_GetNaviMapRouteInfo();
			if(m_islandscape)
			{
				m_NaviInfoHolder.Dest_Dist.setText(naviobj.strTotalDist);//總距離
				m_NaviInfoHolder.Dest_Time.setText(naviobj.strTotalHM);//總時間
			}
			else
			{
				m_BaseHolder.Dest_Dist.setText(naviobj.strTotalDist);
				m_BaseHolder.Dest_Time.setText(naviobj.strTotalHM);
			}
			refitText(naviobj.strTurnRoadName.toString(),  m_NaviInfoHolder.Next_Turn.getWidth(),  m_NaviInfoHolder.Next_Turn.getHeight());
			m_NaviInfoHolder.Next_Turn_Dist.setText(naviobj.strTurnDist);
			// 99 hides the reminder. Values 0 to 4 map to counters 1 to 5, 5 maps to counter 0,
			// and any other value keeps 0. Example: 2 gives icon_navi_counter_3.
			if(naviobj.nReminderIdx == 99) 
			{
				m_NaviInfoHolder.Next_Turn_Reminder.setVisibility(View.INVISIBLE);
			}
			else
			{
				int index = 0;
				if(naviobj.nReminderIdx < 6) {
					switch( naviobj.nReminderIdx){
					case 0: index = 1;break;
					case 1: index = 2;break;
					case 2: index = 3;break;
					case 3: index = 4;break;
					case 4: index = 5;break;
					case 5: index = 0;break;
					}
				}
				m_NaviInfoHolder.Next_Turn_Reminder.setVisibility(View.VISIBLE);
				Resources res = getResources();
				int id = res.getIdentifier(String.format("icon_navi_counter_%d",index), "drawable", getPackageName());
				m_NaviInfoHolder.Next_Turn_Reminder.setImageResource(id);
			}
			
			Resources res = getResources();
			// The icon index is zero-padded to two digits. Example: 7 gives ntil07.
			int id = res.getIdentifier(String.format("ntil%02d",naviobj.nIconIdx), "drawable", getPackageName());
			m_NaviInfoHolder.Next_Turn_Icon.setImageResource(id);
			
			// Landscape has three separate rows, each hidden when its road name is empty. Portrait
			// has one shared panel, hidden when the first name is empty. Its second and third
			// lines are blanked one by one.
			if(m_islandscape)
			{
				if(naviobj.NextTurnObj[0].strNextRoadName.equalsIgnoreCase(""))
				{
					m_NaviInfoHolder.Next_Turn_2_bg.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_NaviInfoHolder.Next_Turn_2_bg.setVisibility(View.VISIBLE);
					m_NaviInfoHolder.Next_Turn_2.setText(naviobj.NextTurnObj[0].strNextRoadName+" "+naviobj.NextTurnObj[0].strNextDistance);
					res = getResources();
					id = res.getIdentifier(String.format("ntil%02d",naviobj.NextTurnObj[0].nNextIcon), "drawable", getPackageName());
					m_NaviInfoHolder.Next_Turn_2_img.setImageResource(id);
				}
				
				if(naviobj.NextTurnObj[1].strNextRoadName.equalsIgnoreCase(""))
				{
					m_NaviInfoHolder.Next_Turn_3_bg.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_NaviInfoHolder.Next_Turn_3_bg.setVisibility(View.VISIBLE);
					m_NaviInfoHolder.Next_Turn_3.setText(naviobj.NextTurnObj[1].strNextRoadName+" "+naviobj.NextTurnObj[1].strNextDistance);
					res = getResources();
					id = res.getIdentifier(String.format("ntil%02d",naviobj.NextTurnObj[1].nNextIcon), "drawable", getPackageName());
					m_NaviInfoHolder.Next_Turn_3_img.setImageResource(id);
				}
				
				if(naviobj.NextTurnObj[2].strNextRoadName.equalsIgnoreCase(""))
				{
					m_NaviInfoHolder.Next_Turn_4_bg.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_NaviInfoHolder.Next_Turn_4_bg.setVisibility(View.VISIBLE);
					m_NaviInfoHolder.Next_Turn_4.setText(naviobj.NextTurnObj[2].strNextRoadName+" "+naviobj.NextTurnObj[2].strNextDistance);
					res = getResources();
					id = res.getIdentifier(String.format("ntil%02d",naviobj.NextTurnObj[2].nNextIcon), "drawable", getPackageName());
					m_NaviInfoHolder.Next_Turn_4_img.setImageResource(id);
				}
			}
			else
			{
				if(naviobj.NextTurnObj[0].strNextRoadName.equalsIgnoreCase(""))
				{
					m_NaviInfoHolder.Next_Turn_2nd_bg.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_NaviInfoHolder.Next_Turn_2nd_bg.setVisibility(View.VISIBLE);
					m_NaviInfoHolder.Next_Turn_2.setText(naviobj.NextTurnObj[0].strNextRoadName+" "+naviobj.NextTurnObj[0].strNextDistance);
					res = getResources();
					id = res.getIdentifier(String.format("ntil%02d",naviobj.NextTurnObj[0].nNextIcon), "drawable", getPackageName());
					m_NaviInfoHolder.Next_Turn_2_img.setImageResource(id);
					
					if(naviobj.NextTurnObj[1].strNextRoadName.equalsIgnoreCase(""))
					{
						m_NaviInfoHolder.Next_Turn_3.setText("");
						m_NaviInfoHolder.Next_Turn_3_img.setVisibility(View.INVISIBLE);
					}
					else
					{
						m_NaviInfoHolder.Next_Turn_3_img.setVisibility(View.VISIBLE);
						m_NaviInfoHolder.Next_Turn_3.setText(naviobj.NextTurnObj[1].strNextRoadName+" "+naviobj.NextTurnObj[1].strNextDistance);
						res = getResources();
						id = res.getIdentifier(String.format("ntil%02d",naviobj.NextTurnObj[1].nNextIcon), "drawable", getPackageName());
						m_NaviInfoHolder.Next_Turn_3_img.setImageResource(id);
					}
					
					if(naviobj.NextTurnObj[2].strNextRoadName.equalsIgnoreCase(""))
					{
						m_NaviInfoHolder.Next_Turn_4.setText("");
						m_NaviInfoHolder.Next_Turn_4_img.setVisibility(View.INVISIBLE);
					}
					else
					{
						m_NaviInfoHolder.Next_Turn_4_img.setVisibility(View.VISIBLE);
						m_NaviInfoHolder.Next_Turn_4.setText(naviobj.NextTurnObj[2].strNextRoadName+" "+naviobj.NextTurnObj[2].strNextDistance);
						res = getResources();
						id = res.getIdentifier(String.format("ntil%02d",naviobj.NextTurnObj[2].nNextIcon), "drawable", getPackageName());
						m_NaviInfoHolder.Next_Turn_4_img.setImageResource(id);
					}
				}
			}
		}
		else if(mPopupPanWindow != null)
		{
			javaSGisObjects result = PapagoJNI.Jni_GetScreenObject();
			// Zoom 0 hides ZoomIn and zoom nMaxZoom hides ZoomOut. If nMaxZoom is 0, the first
			// test wins and ZoomOut stays visible.
			if(nZoom == 0)
			{
				m_PanHolder.ZoomIn.setVisibility(View.INVISIBLE);
				m_PanHolder.ZoomOut.setVisibility(View.VISIBLE);
			}
			else if(nZoom == nMaxZoom) 
			{
				m_PanHolder.ZoomIn.setVisibility(View.VISIBLE);
				m_PanHolder.ZoomOut.setVisibility(View.INVISIBLE);
			}
			else
			{
				m_PanHolder.ZoomIn.setVisibility(View.VISIBLE);
				m_PanHolder.ZoomOut.setVisibility(View.VISIBLE);
			}
			
			// Both coordinates zero means no object is under the screen point, so StartNavi is
			// disabled.
			if(result.pntPnt_X==0 && result.pntPnt_Y==0)
			{
				m_PanHolder.StartNavi.setEnabled(false);
			}
			else
			{
				m_PanHolder.StartNavi.setEnabled(true);
			}
			if(result.wcsCity != null && result.wcsTown != null)
				m_BaseHolder.CityTown.setText(result.wcsCity + "\n" + result.wcsTown);
		
			engineeringModeDialog = Papago.engineeringMode;
			if (engineeringModeDialog.isPimGpsEnabled())
				m_BaseHolder.RoadName.setText(result.wcsDisplayName + " " + nZoom + "/" + nMaxZoom + "-" +  PapagoJNI.Jni_GetScaleMeter());
			else
				m_BaseHolder.RoadName.setText(result.wcsDisplayName);

			
			// In portrait the route totals stay visible in pan mode while a route exists.
			if(!m_islandscape && PapagoJNI.isRoute())
			{
				naviobj = PapagoJNI.Jni_GetNaviMapRouteInfo();			
				m_BaseHolder.Dest_Dist.setText(naviobj.strTotalDist);
				m_BaseHolder.Dest_Time.setText(naviobj.strTotalHM);
			}
			
			// keep rotating while a shift button is held down
			switch(nPanModeLongPressStatus)
			{
			// Values 3 and 4 from the zoom buttons have no case here, so holding a zoom button
			// does not repeat.
			case 1:
				PapagoJNI.Jni_NaviMapRotateRight();
				break;
			case 2:
				PapagoJNI.Jni_NaviMapRotateLeft();
				break;			
			}
		}
	}
	
	/**
	 * While the pan popup is open nothing changes. Otherwise the info popup opens when a route
	 * exists and the fix is 'A' or 'T' or a simulation runs. It closes on a lost fix only when the
	 * turn road name is empty, and always closes once the route ends.
	 */
	private void updateNonPanInfo()
	{
		if (mPopupPanWindow == null)
		{
			if (PapagoJNI.isRoute() == true && mPopupNaviInfoWindow == null)
			{
				if(PapagoJNI.Jni_GetNaviGPSInfo().byValidity == 'A' || PapagoJNI.Jni_GetNaviGPSInfo().byValidity == 'T' || PapagoJNI.Jni_IsSimulation()){
					popupNaviInfoWindows();
				}
			}
			else if (PapagoJNI.isRoute() == true && mPopupNaviInfoWindow != null)
			{
				// The test holds whenever the validity is not 'A' ('T' included) and no simulation
				// runs.
				if((PapagoJNI.Jni_GetNaviGPSInfo().byValidity != 'A' || PapagoJNI.Jni_GetNaviGPSInfo().byValidity == 'T') && !PapagoJNI.Jni_IsSimulation()){
					if (naviobj != null && naviobj.strTurnRoadName.length() == 0){
						mPopupNaviInfoWindow.dismiss();
			        	mPopupNaviInfoWindow = null;
					}
				}
			}
		}
		
		if (mPopupNaviInfoWindow != null && PapagoJNI.isRoute() == false){
			mPopupNaviInfoWindow.dismiss();
        	mPopupNaviInfoWindow = null;
		}
	}
	
	/**
	 * Stops recording and simulation, clears the frame, then starts MainMenu_S1 single-top and
	 * finishes. After onDestroy naviscene is null, and the NullPointerException from that is only
	 * logged.
	 */
	void BackMainMenu(){
		StopRecordVideo();
		if (PapagoJNI.Jni_IsSimulation()){
			PapagoJNI.Jni_StopSimulation();
		}
		
		try {
			naviscene.removeAllViews();
			Intent i = new Intent();
			i.setClass(NaviScene.this, MainMenu_S1.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		} 
		catch (NullPointerException e) //捕捉異常
		{HelperUtil.logDebug("Papago","NaviScene BackMainMenu "+e.toString());}
	}
	
    /**
     * The next-turn and pan popups never show together: each builder closes both first. The
     * inflated view is kept and reused, but its holder is rebuilt every time. Any exception is
     * logged and the popup stays closed.
     */
    void popupNaviInfoWindows(){    
		try {    		
    		if(!bUpdateTmer) return;
    		
    		if(mPopupNaviInfoWindow!=null)
    		{
    			mPopupNaviInfoWindow.dismiss();
    			mPopupNaviInfoWindow = null;
    		}
    		if(mPopupPanWindow != null) 
    		{
    			mPopupPanWindow.dismiss();
    			mPopupPanWindow = null;
    		}
    		
    		// mNaviInfoView is cleared in onDestroy and onConfigurationChanged, so a rotation
    		// inflates the layout for the new orientation.
    		if (mNaviInfoView == null)
    		{
    			LayoutInflater inflater = LayoutInflater.from(this);
    			mNaviInfoView = inflater.inflate(R.layout.naviscene_info, null);
    		}
    		
    		m_NaviInfoHolder = new NaviInfoHolder();
    		
    		if(m_islandscape)
			{
    			m_NaviInfoHolder.Dest_Dist = (TextView)mNaviInfoView.findViewById(R.id.navi_info_dest_dist);   		// 剩餘距離
    			m_NaviInfoHolder.Dest_Time = (TextView)mNaviInfoView.findViewById(R.id.navi_info_dest_time);   		// 剩餘時分
    			m_NaviInfoHolder.Next_Turn_2_bg = (LinearLayout)mNaviInfoView.findViewById(R.id.linearlayout_navi_info_next_turn_2_bg); 
    			m_NaviInfoHolder.Next_Turn_3_bg = (LinearLayout)mNaviInfoView.findViewById(R.id.linearlayout_navi_info_next_turn_3_bg); 
    			m_NaviInfoHolder.Next_Turn_4_bg = (LinearLayout)mNaviInfoView.findViewById(R.id.linearlayout_navi_info_next_turn_4_bg); 
				
			}
    		else
    		{
    			m_NaviInfoHolder.Next_Turn_2nd_bg = (LinearLayout)mNaviInfoView.findViewById(R.id.linearlayout_navi_info_next_turn_2nd_bg); 
    		}
    		
    		m_NaviInfoHolder.Next_Turn =(TextView)mNaviInfoView.findViewById(R.id.navi_info_next_turn_name);   		// 下一目的地的名字
    		m_NaviInfoHolder.Next_Turn_Dist = (TextView)mNaviInfoView.findViewById(R.id.navi_info_next_turn_dist);   	// 下一目的地距離
    		m_NaviInfoHolder.Next_Turn_Reminder = (ImageView)mNaviInfoView.findViewById(R.id.navi_info_next_turn_reminder);// 下一目的地剩餘圖
    		m_NaviInfoHolder.Next_Turn_Icon = (ImageView)mNaviInfoView.findViewById(R.id.navi_info_next_turn_icon);	// 下一目的地圖示
    		
    		m_NaviInfoHolder.Next_Turn_2 = (TextView)mNaviInfoView.findViewById(R.id.navi_info_next_2_turn_txt);
    		m_NaviInfoHolder.Next_Turn_3 = (TextView)mNaviInfoView.findViewById(R.id.navi_info_next_3_turn_txt);
    		m_NaviInfoHolder.Next_Turn_4 = (TextView)mNaviInfoView.findViewById(R.id.navi_info_next_4_turn_txt);
    		
    		m_NaviInfoHolder.Next_Turn_2_img = (ImageView)mNaviInfoView.findViewById(R.id.navi_info_next_2_turn_icon);	
    		m_NaviInfoHolder.Next_Turn_3_img = (ImageView)mNaviInfoView.findViewById(R.id.navi_info_next_3_turn_icon);
    		m_NaviInfoHolder.Next_Turn_4_img = (ImageView)mNaviInfoView.findViewById(R.id.navi_info_next_4_turn_icon);
    		
    		// Landscape 與Pro UI 部分不同，以下做相關設定
    		if(!m_islandscape)
    		{
    			mNaviInfoView.findViewById(R.id.linearlayout_navi_info_next_turn_bg).setBackgroundResource(R.drawable.navi_bg_1st_bar_pro);
    			m_NaviInfoHolder.Next_Turn_2nd_bg.setBackgroundResource(R.drawable.navi_bg_2nd_bar_pro);
    			// Alpha 150 of 255 makes the second bar partly see-through over the map.
    			m_NaviInfoHolder.Next_Turn_2nd_bg.getBackground().setAlpha(150);
    		}
    		else
    		{
    			mNaviInfoView.findViewById(R.id.linearlayout_navi_info_next_turn_bg).setBackgroundResource(R.drawable.navi_bg_1st_bar_land);
    			mNaviInfoView.findViewById(R.id.navi_info_land_time_dest).setBackgroundResource(R.drawable.navi_bg_time_bar);
    			m_NaviInfoHolder.Next_Turn_2_bg.setBackgroundResource(R.drawable.navi_bg_2rd_bar);
    			m_NaviInfoHolder.Next_Turn_2_bg.getBackground().setAlpha(150);
    			m_NaviInfoHolder.Next_Turn_3_bg.setBackgroundResource(R.drawable.navi_bg_2rd_bar);
    			m_NaviInfoHolder.Next_Turn_4_bg.setBackgroundResource(R.drawable.navi_bg_2rd_bar);
    		}
    		mPopupNaviInfoWindow = new PopupWindow(mNaviInfoView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    		mPopupNaviInfoWindow.setIgnoreCheekPress();
    	    mPopupNaviInfoWindow.setBackgroundDrawable(new BitmapDrawable());
    	    mPopupNaviInfoWindow.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
    	    mPopupNaviInfoWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
    	    // The full-screen popup is anchored at the top left of the frame and covers the map.
    	    // The interceptor below routes its touches.
    	    mPopupNaviInfoWindow.showAtLocation(naviscene, Gravity.LEFT|Gravity.TOP, 0, 0);
    	    mPopupNaviInfoWindow.setTouchInterceptor(new OnNaviInfoWindowTouchListener());
    	    // This must run after the holder is filled, because it copies the Next_Turn paint and
    	    // size.
    	    initialNextTurnTextSize();
		 } catch (Exception e) {
			 HelperUtil.logError("Papago","popupNaviInfoWindows "+e.toString());
			 e.printStackTrace();
		 }
	}
	
    /**
     * Touch routing while the next-turn popup covers the map. It matches onTouchEvent, except that
     * the back button closes the pan popup if present and a plain release swaps this popup for the
     * pan popup.
     */
    class OnNaviInfoWindowTouchListener implements View.OnTouchListener
    {    	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if (e.getAction() == MotionEvent.ACTION_DOWN)
    		{

    			Rect rect = new Rect();
    			
    			if(m_BaseHolder.SpeedCarema!=null) {
    				m_BaseHolder.SpeedCarema.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {
    					return false;
    				}
    			}
    			
    			if(m_BaseHolder.CityTown!=null) {
    				m_BaseHolder.CityTown.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {
    					return false;
    				}
    			}
    			
    			if(m_BaseHolder.RoadName!=null) {
    				m_BaseHolder.RoadName.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {
    					return false;
    				}
    			}
    			
    			if(m_BaseHolder.NowSpeed!=null)
    			{
    				m_BaseHolder.NowSpeed.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    				{
    					return false;
    				}
    			}
    			
    			if(m_BaseHolder.Dest_Dist!=null)
    			{
    				m_BaseHolder.Dest_Dist.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    				{
    					return false;
    				}
    			}
    			
    			if(m_BaseHolder.Dest_Time!=null)
    			{
    				m_BaseHolder.Dest_Time.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    				{
    					return false;
    				}
    			}
    			
    			if(m_BaseHolder.BackMainMenu!=null)
    			{
    				m_BaseHolder.BackMainMenu.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    				{
    					m_BaseHolder.BackMainMenu.setVisibility(View.VISIBLE);

    					return false;
    				}
    			} 
    			if(m_BaseHolder.quictsetup!=null)
    			{
    				m_BaseHolder.quictsetup.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    				{
    					m_BaseHolder.quictsetup.setVisibility(View.VISIBLE);

    					return false;
    				}
    			}
    			if(m_BaseHolder.switch_2D_3D!=null)
    			{
    				m_BaseHolder.switch_2D_3D.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    				{
    					return false;
    				}
    			}
    		}
    		if (e.getAction() == MotionEvent.ACTION_UP)
    		{
    			Rect rect = new Rect();
    			
    			if(m_BaseHolder.SpeedCarema!=null) {
    				m_BaseHolder.SpeedCarema.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {
    					if(PapagoJNI.Jni_GetPPGOption().nPlaySound == 0) m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_on);
    					else									m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_off);
    					PapagoJNI.Jni_NaviMapOptMute();
    					return false;
    				}
    			}	
    			
    			if(m_BaseHolder.BackMainMenu!=null) {
    				m_BaseHolder.BackMainMenu.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {
    					m_BaseHolder.BackMainMenu.setVisibility(View.INVISIBLE);
    					if(mPopupPanWindow!=null)
    					{
    						mPopupPanWindow.dismiss();
    						mPopupPanWindow = null;
    						PapagoJNI.Jni_NaviMapGPSNow();
    					}
    					else
    						BackMainMenu();
    					return false;
    				}
    			}
    			if(m_BaseHolder.quictsetup!=null) {
    				m_BaseHolder.quictsetup.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {
    					m_BaseHolder.quictsetup.setVisibility(View.INVISIBLE);    					
    					
    					if(!m_bIsOpenQuictSetting ){
    						m_bIsOpenQuictSetting = true;
    						showDialog(DIALOG_SHOW_QUICK_SETTING);
    					}
    					return false;
    				}
    			}
    			if(m_BaseHolder.switch_2D_3D!=null) {
    				m_BaseHolder.switch_2D_3D.getGlobalVisibleRect(rect);
    				if(rect.contains((int)e.getRawX(),(int)e.getRawY())) {    					
    					Switch_2D_3D();
    					return false;
    				}
    			}    	
    			
    			// The info popup is closed first. popupPanWindows would also close it, so the
    			// order is not required.
    			if(mPopupNaviInfoWindow!=null)
    			{
    				mPopupNaviInfoWindow.dismiss();
    				mPopupNaviInfoWindow = null;
    			}
    			if(mPopupPanWindow == null) popupPanWindows();
    		}
    		// Returning false after TouchFunc leaves the popup's normal dispatch in place.
    		TouchFunc(e);
    		return false;
    	}
    	
    }
    
    /**
     * Sets the size bounds from the view. Example: 300 becomes 64, 18 becomes 20, and 40 is kept.
     * The minimum is always 10. The paint copy is made once and kept.
     */
    private void initialNextTurnTextSize()
    {
    	if(m_NextTurnPaint==null) 
        {
    		m_NextTurnPaint = new Paint();
    		m_NextTurnPaint.set(m_NaviInfoHolder.Next_Turn.getPaint());
        }
        
    	m_NextTurnmaxTextSize = m_NaviInfoHolder.Next_Turn.getTextSize();
    	if(m_NextTurnmaxTextSize>256) m_NextTurnmaxTextSize = 64f;
    	if(m_NextTurnmaxTextSize<=20) m_NextTurnmaxTextSize = 20;
        m_NextTurnminTextSize = 10.f;
    }
    
    // shrinks the next-turn text until it fits the given width and height
    private void refitText(String text,int width,int height){
        // With no width yet, before layout, the text is set without sizing. Otherwise the size
        // drops by 1 from the maximum until the text fits or the minimum is reached. Each try
        // measures at size × density pixels. Example: maximum 20 at density 2 first measures at 40
        // px, then 38 px, and never goes below 10.
        if (width > 0) {
        	float m_ambient_roadname_width =  width;
        	float m_maxTextSize = m_NextTurnmaxTextSize;
        	float m_tempambient_roadname_width;
        	float lineHeight = m_NextTurnPaint.getFontSpacing();
        	m_NextTurnPaint.getTextBounds(text, 0, text.length(), m_NextTrunRect);
        	float m_multiplier = getBaseContext().getResources().getDisplayMetrics().density;		
        	Rect m_rectambient_roadname = new Rect();
        	m_NaviInfoHolder.Next_Turn.getGlobalVisibleRect(m_rectambient_roadname);   	
        	
        	int TextSize = 0;  
        	while(m_maxTextSize > m_NextTurnminTextSize) {
        		m_NextTurnPaint.setTextSize(m_maxTextSize*m_multiplier);
        		m_tempambient_roadname_width = m_NextTurnPaint.measureText(text);
        		m_NextTurnPaint.getTextBounds(text, 0, text.length(), m_NextTrunRect);        		
        		TextSize = (m_NextTrunRect.bottom - m_NextTrunRect.top);
        		boolean b_OutofBound;
        		// A size fails when the measured width exceeds the view width, or when the bounds
        		// height times density exceeds the view height.
        		if(m_tempambient_roadname_width > m_ambient_roadname_width) b_OutofBound = true;
        		else if(TextSize*m_multiplier > height) b_OutofBound = true;
        		else b_OutofBound = false;
        		
        		if(b_OutofBound == false) break;
        		//reduce the text size
        		m_maxTextSize = m_maxTextSize-1.f;
        		if(m_maxTextSize <= m_NextTurnminTextSize) {
        			m_maxTextSize = m_NextTurnminTextSize;
        			break;
        		}
        	}
        	// set the final text size
        	m_NaviInfoHolder.Next_Turn.setTextSize(m_maxTextSize);
        }
        
        m_NaviInfoHolder.Next_Turn.setText(text);
    }	

    /**
     * Closes any open popup, reuses the inflated pan view, rebuilds its holder and wires two
     * listeners per button. Any exception is logged and pan mode stays closed.
     */
    void popupPanWindows(){    
		try {
			if(!bUpdateTmer) return;
    		
			if(mPopupNaviInfoWindow!=null)
    		{
				mPopupNaviInfoWindow.dismiss();
				mPopupNaviInfoWindow = null;
    		}
			if(mPopupPanWindow != null) 
    		{
				mPopupPanWindow.dismiss();
				mPopupPanWindow = null;
    		}		
    		if (mPanView == null)
    		{
    			LayoutInflater inflater = LayoutInflater.from(this);
    			mPanView = inflater.inflate(R.layout.naviscene_pan_mode, null);
    		}

    		m_PanHolder = new PanHolder();    		
    		m_PanHolder.ZoomIn    = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_zoom_in);
    		m_PanHolder.ZoomOut   = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_zoom_out);
    		m_PanHolder.Back      = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_back);
    		m_PanHolder.StartNavi = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_startnavi);
    		m_PanHolder.NearBy    = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_nearby);
    		m_PanHolder.AddMyPoi  = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_add_mypoi);
    		m_PanHolder.ShiftRight= (ImageView)mPanView.findViewById(R.id.navi_pan_mode_right_shift);
    		m_PanHolder.ShiftLeft = (ImageView)mPanView.findViewById(R.id.navi_pan_mode_left_shift);
    		m_PanHolder.Back.setImageResource(R.drawable.map_ipoi_location);
    		m_PanHolder.StartNavi.setImageResource(R.drawable.map_ipoi_destination);
    		m_PanHolder.NearBy.setImageResource(R.drawable.map_ipoi_nearby);
    		m_PanHolder.AddMyPoi.setImageResource(R.drawable.map_ipoi_fav);
    		m_PanHolder.ShiftRight.setImageResource(R.drawable.map_direction_left);
    		m_PanHolder.ZoomIn.setImageResource(R.drawable.map_zoom_in);
    		m_PanHolder.ZoomOut.setImageResource(R.drawable.map_zoom_out);
    		m_PanHolder.ShiftLeft.setImageResource(R.drawable.map_direction_right);
    		
    		// The click listeners do the action. The touch listeners return false, so the click
    		// still fires after they swap press images or set the hold state.
    		m_PanHolder.Back.setOnClickListener(new OnPanBackClickListener());
    		m_PanHolder.StartNavi.setOnClickListener(new OnStartNaviClickListener());
    		m_PanHolder.NearBy.setOnClickListener(new OnNearbyClickListener());
    		m_PanHolder.AddMyPoi.setOnClickListener(new OnAddPoiClickListener());
    		m_PanHolder.ShiftRight.setOnClickListener(new OnShiftRightClickListener());
    		m_PanHolder.ZoomIn.setOnClickListener(new OnZoomInClickListener());
    		m_PanHolder.ZoomOut.setOnClickListener(new OnZoomOutClickListener());
    		m_PanHolder.ShiftLeft.setOnClickListener(new OnShiftLeftClickListener());
    		
    		m_PanHolder.Back.setOnTouchListener(new OnPanBackTouchListener());
    		m_PanHolder.StartNavi.setOnTouchListener(new OnStartNaviTouchListener());
    		m_PanHolder.NearBy.setOnTouchListener(new OnNearbyTouchListener());
    		m_PanHolder.AddMyPoi.setOnTouchListener(new OnAddPoiTouchListener());
    		m_PanHolder.ShiftRight.setOnTouchListener(new OnShiftRightOnTouchListener());
    		m_PanHolder.ZoomIn.setOnTouchListener(new OnZoomInOnTouchListener());
    		m_PanHolder.ZoomOut.setOnTouchListener(new OnZoomOutOnTouchListener());
    		m_PanHolder.ShiftLeft.setOnTouchListener(new OnShiftLeftOnTouchListener());
    		    		    		
    		mPopupPanWindow = new PopupWindow(mPanView,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    		mPopupPanWindow.setIgnoreCheekPress();
    		mPopupPanWindow.setBackgroundDrawable(new BitmapDrawable());
    		mPopupPanWindow.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
    		mPopupPanWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
    		mPopupPanWindow.showAtLocation(naviscene, Gravity.LEFT|Gravity.TOP, 0, 0);    		    		
    		mPopupPanWindow.setTouchInterceptor(new OnPanWindowTouchListener());
    		
		} catch (Exception e) {
			HelperUtil.logError("Papago","popupPanWindows "+e.toString());
			e.printStackTrace();
		}
	}
	
    class OnPanBackClickListener implements View.OnClickListener
	{
	   	/**
	   	 * The pan popup closes and the map re-centres on the GPS position.
	   	 */
	   	public void onClick(View arg0)
	    {	    	
	    		mPopupPanWindow.dismiss();
	    		mPopupPanWindow = null;
	    		PapagoJNI.Jni_NaviMapGPSNow();	
	    	
	    }
	}
    
    class OnStartNaviClickListener implements View.OnClickListener
    {
    	/**
    	 * Navigation starts to the object read at tap time, then the pan popup closes, and
    	 * updateNonPanInfo can open the next-turn popup on a later tick.
    	 */
    	public void onClick(View arg0)
	    {
    		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg1), Toast.LENGTH_SHORT);
		    toast.show();
    		PapagoJNI.Jni_NaviMapToNavi(PapagoJNI.Jni_GetScreenObject());
    		mPopupPanWindow.dismiss();
    		mPopupPanWindow = null;
    	}
    }

    class OnNearbyClickListener implements View.OnClickListener
    {
    	public void onClick(View arg0)
	    {
    		// The nearby results are fetched before the list activity starts, so it can read them
    		// when it opens.
    		PapagoJNI.GetNaviMapNearbyResultdata();
    		Intent i = new Intent(); 
    		i.setClass(NaviScene.this, PPGNaviNearByResultList.class);
				
			i.putExtra("strTitle", getString(R.string.ids_native_nearbytitle));
			i.putExtra("nFindType", PPGFindResultList.EFX5ResultType.FX5Result_nypoi);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(i);
    	}
    }
    
    class OnAddPoiClickListener implements View.OnClickListener
	{
	   	public void onClick(View arg0)
	    {
	    	PapagoJNI.Jni_NaviMapAddMyPOI();	    		    	
	    	Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg2), Toast.LENGTH_SHORT);
		    toast.show();
	    }
	}
	
	class OnShiftRightClickListener implements View.OnClickListener
    {    	
    	public void onClick(View arg0)
	    {    
    		PapagoJNI.Jni_NaviMapRotateRight();	    		    	
    	}
    }
	
	class OnZoomInClickListener implements View.OnClickListener
    {    	
    	public void onClick(View arg0)
	    {    
    		PapagoJNI.Jni_NaviZoomIn();	    		    	
    	}
    }
	
	class OnZoomOutClickListener implements View.OnClickListener
    {    	
    	public void onClick(View arg0)
	    {    
    		PapagoJNI.Jni_NaviZoomOut();	    		    	
    	}
    }
	
	class OnShiftLeftClickListener implements View.OnClickListener
    {    	
    	public void onClick(View arg0)
	    {    
    		PapagoJNI.Jni_NaviMapRotateLeft();	    		    	
    	}
    }
    class OnPanBackTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent  e)
		{
			if(e.getAction() == MotionEvent.ACTION_DOWN) m_PanHolder.Back.setImageResource(R.drawable.map_ipoi_location_1);
			else if(e.getAction() == MotionEvent.ACTION_UP) m_PanHolder.Back.setImageResource(R.drawable.map_ipoi_location);  			
			return false;   		
		}
	}
    
    class OnStartNaviTouchListener implements View.OnTouchListener
    {    	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) m_PanHolder.StartNavi.setImageResource(R.drawable.map_ipoi_destination_1);
    		else if(e.getAction() == MotionEvent.ACTION_UP) m_PanHolder.StartNavi.setImageResource(R.drawable.map_ipoi_destination);  			
    		return false;   		
    	}
    }
    
    class OnNearbyTouchListener implements View.OnTouchListener
    {    	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) m_PanHolder.NearBy.setImageResource(R.drawable.map_ipoi_nearby_1);
    		else if(e.getAction() == MotionEvent.ACTION_UP) m_PanHolder.NearBy.setImageResource(R.drawable.map_ipoi_nearby);  			
    		return false;   		
    	}
    }
    
    class OnAddPoiTouchListener implements View.OnTouchListener
    { 	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) m_PanHolder.AddMyPoi.setImageResource(R.drawable.map_ipoi_fav_1);
    		else if(e.getAction() == MotionEvent.ACTION_UP) m_PanHolder.AddMyPoi.setImageResource(R.drawable.map_ipoi_fav);  			
    		return false;   		
    	}
    }
    
    /**
     * Holding this button sets state 1, so updateAllInfo rotates right on each 150 ms tick until
     * release.
     */
    class OnShiftRightOnTouchListener implements View.OnTouchListener
    {    	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) nPanModeLongPressStatus = 1;					
    		else if(e.getAction() == MotionEvent.ACTION_UP) nPanModeLongPressStatus = 0;					
    		return false;   		
    	}
    }
    
    class OnZoomInOnTouchListener implements View.OnTouchListener
    {    	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) nPanModeLongPressStatus = 3;		
    		else if(e.getAction() == MotionEvent.ACTION_UP) nPanModeLongPressStatus = 0;	
    		return false;   		
    	}
    }
    
    class OnZoomOutOnTouchListener implements View.OnTouchListener
    {   	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) nPanModeLongPressStatus = 4;
    		else if(e.getAction() == MotionEvent.ACTION_UP) nPanModeLongPressStatus = 0;	
    		return false;   		
    	}
    }
    
    class OnShiftLeftOnTouchListener implements View.OnTouchListener
    {    	
    	public boolean onTouch(View v, MotionEvent  e)
    	{
    		if(e.getAction() == MotionEvent.ACTION_DOWN) nPanModeLongPressStatus = 2;					
    		else if(e.getAction() == MotionEvent.ACTION_UP) nPanModeLongPressStatus = 0;					
    		return false;   		
    	}
    }
    
    /**
     * Touch routing while the pan popup is open. Presses on its own buttons return false at once
     * so their listeners run. The base buttons act on release and show press feedback on press.
     * Every other press and release goes to TouchFunc.
     */
    class OnPanWindowTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent  e)
		{
			if (e.getAction() == MotionEvent.ACTION_UP  || e.getAction() == MotionEvent.ACTION_DOWN)
    		{

    			Rect rect = new Rect();
    			m_PanHolder.StartNavi.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			m_PanHolder.NearBy.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			m_PanHolder.AddMyPoi.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			m_PanHolder.ShiftRight.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			m_PanHolder.ZoomIn.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			m_PanHolder.ZoomOut.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			m_PanHolder.ShiftLeft.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY())) return false;
    			
    			m_BaseHolder.SpeedCarema.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    			{
    				// The sound toggle acts only on release. A press inside it is consumed without
    				// reaching the map.
    				if (e.getAction() == MotionEvent.ACTION_UP)
    				{
    					if(PapagoJNI.Jni_GetPPGOption().nPlaySound == 0) m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_on);
        				else									m_BaseHolder.SpeedCarema.setImageResource(R.drawable.icon_navi_volume_off);
    					PapagoJNI.Jni_NaviMapOptMute();
    				}
    				return false;
    			}
    			
    			m_BaseHolder.BackMainMenu.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    			{
    				if (e.getAction() == MotionEvent.ACTION_UP)
    				{
    					m_BaseHolder.BackMainMenu.setVisibility(View.INVISIBLE);
    					if(mPopupPanWindow!=null)
    					{
    						mPopupPanWindow.dismiss();
    						mPopupPanWindow = null;
    						PapagoJNI.Jni_NaviMapGPSNow();
    					}
    					else
    					{
    						BackMainMenu();   					
    					}    					
    				}
    				else 
    				{
    					m_BaseHolder.BackMainMenu.setVisibility(View.VISIBLE);    					
    				}
    				return false;   			
    			}
    			
    			m_BaseHolder.quictsetup.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    			{
    				if (e.getAction() == MotionEvent.ACTION_UP)
    				{
    					m_BaseHolder.quictsetup.setVisibility(View.INVISIBLE);
    					if(!m_bIsOpenQuictSetting ){
    						m_bIsOpenQuictSetting = true;
    						showDialog(DIALOG_SHOW_QUICK_SETTING);			
    					}
    				}
    				else 
    				{
    					m_BaseHolder.quictsetup.setVisibility(View.VISIBLE);
    				}
    				return false;
    			}
    			
    			m_BaseHolder.switch_2D_3D.getGlobalVisibleRect(rect);
    			if(rect.contains((int)e.getRawX(),(int)e.getRawY()))
    			{
    				if (e.getAction() == MotionEvent.ACTION_UP) Switch_2D_3D();
    				return false;
    			}    				 				    		
    		}
			TouchFunc(e);			
			return false;   		
		}
	}
    
	/**
	 * Builds the dialogs for showDialog. The quick menu is rebuilt on every open and shows items
	 * for the current state: stop navigation, mute toggle, 2D/3D, north or car heading in 3D,
	 * routes, recording, preview, mail and SMS.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{		
        switch(id)
        {
            case DIALOG_SHOW_QUICK_SETTING:
            	// The map view is paused while the menu is open. Every way of closing the menu
            	// resumes it.
            	PapagoJNI.ShareBitmapView.pause();
            	DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() 
            	{
					public void onCancel(DialogInterface arg0) 
					{
						arg0.dismiss();
						m_bIsOpenQuictSetting = false;
						NaviScene.this.removeDialog(DIALOG_SHOW_QUICK_SETTING);
						PapagoJNI.ShareBitmapView.resume();
					}
            	};
                
            	javaSOption QuickSetObj = PapagoJNI.Jni_GetPPGOption();
            	final String[] GetQuickMenuItem = this.getResources().getStringArray(R.array.ids_NaviScene_QuickMenu_item);
            	List<String> aMessageToShow = new ArrayList<String>();
            	List<Drawable> aIcon = new ArrayList<Drawable>();
            	final Resources res = getResources();
            	float fm_fScale = this.getBaseContext().getResources().getDisplayMetrics().density;
            	// aMessageToShow and aIcon are parallel lists: every item added must add exactly
            	// one icon, in the same order, because itemInfos pairs them by index.
            	if(PapagoJNI.isRoute())
            	{
            		aMessageToShow.add(GetQuickMenuItem[0]);//ids_NaviScene_QuickMenu_Stop_Navi
                	Drawable d = res.getDrawable(R.drawable.icon_qk_stop);
                	d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	aIcon.add(d);
            	}
            	
        		if(QuickSetObj.nPlaySound == 0)
        		{        			
        			aMessageToShow.add(GetQuickMenuItem[1]);//ids_NaviScene_QuickMenu_Turn_Mute_Off
        			
        			Drawable d = res.getDrawable(R.drawable.icon_qk_volume_on);
        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	 aIcon.add(d);
        		}
        		else
        		{
        			aMessageToShow.add(GetQuickMenuItem[2]);//ids_NaviScene_QuickMenu_Turn_Mute_On
                	
                	Drawable d = res.getDrawable(R.drawable.icon_qk_volume_off);
                	d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	aIcon.add(d);
        		}

        		Drawable d;
        		if(PapagoJNI.Jni_GetNaviMapCarMode() == 0)
        		{
        			aMessageToShow.add(GetQuickMenuItem[3]);//ids_NaviScene_QuickMenu_Switch_3D
        			
           			d = res.getDrawable(R.drawable.icon_qk_2d);
        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	aIcon.add(d);
        		}
        		else
        		{
        			aMessageToShow.add(GetQuickMenuItem[4]);//ids_NaviScene_QuickMenu_Switch_2D
				   	d = res.getDrawable(R.drawable.icon_qk_3d); 
        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	 aIcon.add(d);
                	 
        			if(QuickSetObj.nMap2North == 1)
        			{
        				aMessageToShow.add(GetQuickMenuItem[6]);//ids_NaviScene_QuickMenu_Map_2Car
                    	
        				d = res.getDrawable(R.drawable.icon_qk_car_direction);
	        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
	                	 aIcon.add(d);
        			}
	        		else
	        		{
	        			aMessageToShow.add(GetQuickMenuItem[5]);//ids_NaviScene_QuickMenu_Map_2North
	                	
	        			d = res.getDrawable(R.drawable.icon_qk_north);
	        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
	                	 aIcon.add(d);
	        		}
        		}
        		if(PapagoJNI.isRoute())
        		{
        			aMessageToShow.add(GetQuickMenuItem[7]);//ids_NaviScene_QuickMenu_Routes_Plan
                	
        			d = res.getDrawable(R.drawable.icon_qk_routes_plan);
        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	 aIcon.add(d);
        		}
                SharedPreferences prefs = getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE);
                if(prefs.getInt("iDVROnOff", 0) == 1) {
                	
                	// The SDK string is parsed as an integer. Levels above 9 use
                	// CameraDvrRecorder, the rest DvrRecorder, matching StartRecordVideo.
                	if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9)
                	{
                		if(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_INITIAL)  aMessageToShow.add(GetQuickMenuItem[10]);
                    	else aMessageToShow.add(GetQuickMenuItem[11]);
                	}
                	else
                	{
                		if(DvrRecorder.state == DvrRecorder.RecordState.S_INITIAL)  aMessageToShow.add(GetQuickMenuItem[10]);
                    	else aMessageToShow.add(GetQuickMenuItem[11]);
                	}

        			d = res.getDrawable(R.drawable.icon_qk_record);
        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	 aIcon.add(d);
                	 
                	 if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9)
                     {
	                	 if(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_RECORDING) {
		                	if(!bDVRPreview) aMessageToShow.add(GetQuickMenuItem[12]);
		                	else  aMessageToShow.add(GetQuickMenuItem[13]);
		        			
		        			d = res.getDrawable(R.drawable.icon_qk_navi);
		        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
		                	 aIcon.add(d);
		                 }
                     }
                	 else
                	 {
                		 if(DvrRecorder.state == DvrRecorder.RecordState.S_RECORDING) {
 		                	if(!bDVRPreview) aMessageToShow.add(GetQuickMenuItem[12]);
 		                	else  aMessageToShow.add(GetQuickMenuItem[13]);
 		        			
 		        			d = res.getDrawable(R.drawable.icon_qk_navi);
 		        			d.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
 		                	 aIcon.add(d);
 		                 }
                	 }
                }
        		d.setCallback(null);
        		
        		final PoiLocation profilePoiGpsDataData = PapagoJNI.iPoiP2pGetDest();
            	
            	// Mail and SMS appear only when both destination coordinates are non-zero.
            	if(profilePoiGpsDataData.position.x!=0 && profilePoiGpsDataData.position.y!=0)
            	{
            		aMessageToShow.add(GetQuickMenuItem[8]);//ids_NaviScene_QuickMenu_Mail
                	
        			Drawable d_mail = res.getDrawable(R.drawable.icon_qk_mail);
        			d_mail.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	 aIcon.add(d_mail);
                	 
            		aMessageToShow.add(GetQuickMenuItem[9]);//ids_NaviScene_QuickMenu_SMS
                	
        			Drawable d_sms = res.getDrawable(R.drawable.icon_qk_sms);
        			d_sms.setBounds(0, 0,  (int)(24*fm_fScale), (int)(24*fm_fScale));
                	 aIcon.add(d_sms);
            	}
            	
            	final String[] aMessageToShow_a = new String[aMessageToShow.size()];
                aMessageToShow.toArray(aMessageToShow_a);
                final Drawable[] mIcon = new Drawable[aIcon.size()];
                aIcon.toArray(mIcon);
                
                // Each item holds its text and icon. The adapter below draws the icon on the left
                // of the row's text with 5 dp padding.
                final NaviQuickSettingItem[] itemInfos = new NaviQuickSettingItem[aMessageToShow.size()];
                for(int i=0;i<aMessageToShow.size();i++)
				{				
					itemInfos[i] = new NaviQuickSettingItem(aMessageToShow_a[i], mIcon[i]);
					mIcon[i].setCallback(null);
				}
                ArrayAdapter<NaviQuickSettingItem> adapter = 
        			new ArrayAdapter<NaviQuickSettingItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, itemInfos)
        		{
        			public View getView(int iItemPosition, View convertView, ViewGroup parent)
        			{
        				View v = super.getView(iItemPosition, convertView, parent);
        				TextView tv = (TextView) v.findViewById(android.R.id.text1);
        				tv.setCompoundDrawables(itemInfos[iItemPosition].icon, null, null, null);
        				tv.setCompoundDrawablePadding (
        					(int) (5 * getResources().getDisplayMetrics().density + 0.5f));
        				return v;
        			}
        		};
        		
        		AlertDialog.Builder ddb = new AlertDialog.Builder(this);
        		ddb.setOnCancelListener(ocl);
        		ddb.setIcon(R.drawable.icon_logo);
        		ddb.setTitle(getResources().getString(R.string.ids_native_naviscene_title));
                ddb.setAdapter(adapter, 
                		new DialogInterface.OnClickListener() 
                		{
                    	public void onClick(DialogInterface dialog, int which) 
                    	{
                    		// Items are found by comparing their text, not by position, because
                    		// the list changes with state. Array entries with equal text would all
                    		// run the first matching branch.
                    		String itemText =  itemInfos[which].text;
                    		if(itemText.equalsIgnoreCase(GetQuickMenuItem[0])) PapagoJNI.Jni_RoutingNaviEnd();//ids_NaviScene_QuickMenu_Stop_Navi
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[1])) PapagoJNI.Jni_NaviMapOptMute();//ids_NaviScene_QuickMenu_Turn_Mute_Off
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[2])) PapagoJNI.Jni_NaviMapOptMute();//ids_NaviScene_QuickMenu_Turn_Mute_On
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[3])) Switch_2D_3D();//ids_NaviScene_QuickMenu_Switch_3D
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[4])) Switch_2D_3D();//ids_NaviScene_QuickMenu_Switch_2D
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[5])) PapagoJNI.Jni_NaviMap2DNorthMap();//ids_NaviScene_QuickMenu_Map_2North
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[6])) PapagoJNI.Jni_NaviMap2DNorthMap();//ids_NaviScene_QuickMenu_Map_2Car
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[7])) 
                    		{
                    			Intent i = new Intent(); 
                        		i.setClass(NaviScene.this, PPGRouteResultList.class);
                    			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    			
                    			startActivity(i);
                    		}
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[8]))
                    		{            			       			

                    			CoordinateFormatter coordinatefor = CoordinateFormatter.from(profilePoiGpsDataData);
                    			
                    			String titlereal =coordinatefor.getName();
                    			// The mail body is HTML with two links, each closed by a </a>
                    			// after its caption, followed by the plain coordinate text.
                    			String content =
                    					(titlereal == null ? "" : titlereal) + " : <br/><br/>" +
                    					" - " + coordinatefor.getPapagoLink() +
                    					res.getString(R.string.iPoiP2pEmailPapagoHyperLink) + "</a><br/><br/>" +
                    					" - " + coordinatefor.getGoogleMapsLink() +
                    					res.getString(R.string.iPoiP2pEmailGoogleMapsHyperLink) + "</a><br/><br/>" +
                    					"<br/>" +
                    					"ps: " + res.getString(R.string.iPoiP2pEmailPureTextHint) + " : <br/><br/>" +
                    					coordinatefor.toString();
                    			Intent intent = new Intent(Intent.ACTION_SEND);
                    			intent.setType("text/html");                				
                    			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
                    			intent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.iPoiP2pEmailSubjectCaption) + " : " + (titlereal == null ? "" : titlereal));
                    			startActivity(Intent.createChooser(intent, "Email"));
                    		}
            				else if(itemText.equalsIgnoreCase(GetQuickMenuItem[9])) 
                    		{            			
            					CoordinateFormatter coordinatefor = CoordinateFormatter.from(profilePoiGpsDataData);
            					String content = coordinatefor.getName() + " : " + coordinatefor.toString() + " (" + res.getString(R.string.iPoiP2pSmsPrompt) + ")";

    	            			Intent it = new Intent(Intent.ACTION_SEND); 
    	            			it.setType("text/plain"); 
    	            			it.putExtra(Intent.EXTRA_TEXT, content);
    	            			startActivity(Intent.createChooser(it, "SMS"));            				
                    		}
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[10])) {//ids_NaviScene_QuickMenu_Start_DVR                    			
                    			StartRecordVideo();
                    		}
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[11])) {//ids_NaviScene_QuickMenu_Stop_DVR                    			
                    			StopRecordVideo();
                    		}
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[12])) {//ids_NaviScene_QuickMenu_DVR_Preview                  			
                    			mPreviewSurface.bringToFront();
                    			bDVRPreview = true;
                    		}
                    		else if(itemText.equalsIgnoreCase(GetQuickMenuItem[13])) {//ids_NaviScene_QuickMenu_MapView                   			
                    			PapagoJNI.ShareBitmapView.bringToFront();
                    			bDVRPreview = false;
                    		}
                    		
                    		// Each choice ends by closing and removing the dialog, so the next
                    		// open rebuilds it from the current state. The guard is then cleared
                    		// and the map resumed.
                    		dialog.dismiss();
                    		NaviScene.this.removeDialog(DIALOG_SHOW_QUICK_SETTING);
                    		m_bIsOpenQuictSetting = false;
                    		PapagoJNI.ShareBitmapView.resume();
                    	}
            	});

        		// Landscape on pre-Honeycomb devices narrows the dialog to two thirds of the
        		// screen, for example 533 px on an 800 px width. setLayout comes after show().
        		// Height -1 is MATCH_PARENT.
        		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        			AlertDialog alert = ddb.create();
        			alert.show();
        			alert.getWindow().setLayout(PapagoJNI.width*2/3, -1);
        			return alert;
        		}        		
        		
        		return ddb.show();
            // Plain routing dialog for showDialog. The timer creates its own dialog in
            // checkRoutingProgressBar and does not use this id.
            case DIALOG_ROUTING_PROGRESS:
            	String message = getResources().getString(R.string.alert_dialog_isRoutingCalIng);
        		m_routeingprogressdialog = new ProgressDialog(this);
        		m_routeingprogressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		m_routeingprogressdialog.setMessage(message);
        		m_routeingprogressdialog.setIndeterminate(false);
        		m_routeingprogressdialog.setCancelable(false);
        		m_routeingprogressdialog.show();
        		return m_routeingprogressdialog;
        		
            case DIALOG_ASK_GIVE_COMMENT:
                return new AlertDialog.Builder(NaviScene.this)
                    .setIcon(R.drawable.icon_logo)
                    .setTitle(R.string.alert_dialog_comment_title)
                    .setMessage(R.string.alert_dialog_comment_message)
                    .setPositiveButton(R.string.alert_dialog_comment_good, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        try {
	        						// A market: link is tried first and the web store address is
	        						// used if no activity handles it. The good and don't-show
	        						// answers store bShowComment as true, and the bad answer
	        						// stores nothing.
	        						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixretix.M11General")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        					} catch(ActivityNotFoundException e) {
	        						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ixretix.M11General")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        					}
	        					
	        			        SharedPreferences prefs = getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE);
	        			        SharedPreferences.Editor editor = prefs.edit();
		                    	editor.putBoolean("bShowComment", true);
		                    	editor.commit();
		                    	
		                    	dialog.dismiss();
		                    	NaviScene.this.removeDialog(DIALOG_ASK_GIVE_COMMENT);
		                    }
                    })
                    .setNegativeButton(R.string.alert_dialog_comment_bad, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        
		                    	dialog.dismiss();
		                    	NaviScene.this.removeDialog(DIALOG_ASK_GIVE_COMMENT);
		                    }
                    })
                    .setNeutralButton(R.string.alert_dialog_comment_dontshow, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                        
		        		        SharedPreferences prefs = getSharedPreferences("com.ixretix.M11General_preferences", Activity.MODE_PRIVATE);
		        		        SharedPreferences.Editor editor = prefs.edit();
		                    	editor.putBoolean("bShowComment", true);
		                    	editor.commit();
		                    	
		                    	dialog.dismiss();
		                    	NaviScene.this.removeDialog(DIALOG_ASK_GIVE_COMMENT);
		                    }
                    })
                    .create();
            case DIALOG_ASK_WALKMAN:
            	return new AlertDialog.Builder(NaviScene.this)
            			.setIcon(R.drawable.icon_logo)
            			.setTitle(R.string.app_name)
            			.setMessage(R.string.Alter_DIALOG_ARE_YOU_WALKMAN)
            			.setPositiveButton(R.string.alert_dialog_ok,
            					new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	dialog.dismiss();
		                    	NaviScene.this.removeDialog(DIALOG_ASK_WALKMAN);
		                    }
                    }).create();
        }
        return null;
    }
    
	/**
	 * Rebuilds the screen after a rotation. The open popup is noted, polling stops, PapagoJNI is
	 * given the new display size and layout, TTS and all popups, holders and inflated views are
	 * dropped, and init rebuilds them. The saved popup is then reopened.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{			
        super.onConfigurationChanged(newConfig);	
				
		nMode = 0;
		if(getNaviMode()) nMode = 1;
		else if(getPanMode()) nMode =2;
        handler.removeCallbacks(updateTimer);
        
		// The engine is skipped while it is not initialised or is stopping. The view teardown
		// below still runs.
		if(PapagoJNI.init && !PapagoJNI.b_is_stopping)
		{ 
			PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
			
			PapagoJNI.Jni_SetJCVPoint(PapagoJNI.nJCVx, PapagoJNI.nJCVy);
			PapagoJNI.Jni_SetJCVSize(PapagoJNI.nJCVw, PapagoJNI.nJCVh);
			
			PapagoJNI.jniUpdateLayout();
			
			PapagoJNI.setBitMaplayout();	
			PapagoJNI.ShareBitmapView.resume();			
		}
		
		UninitPrilarenTTS();
		if(mPopupNaviInfoWindow!=null)
	    {
	       	mPopupNaviInfoWindow.dismiss();
	       	mPopupNaviInfoWindow = null;
			}
			
			if(mPopupPanWindow!=null)
			{
				mPopupPanWindow.dismiss();
				mPopupPanWindow = null;
			}
			if(m_BaseHolder != null) m_BaseHolder = null;
			if(m_PanHolder != null) m_PanHolder = null;
			if(m_NaviInfoHolder != null) m_NaviInfoHolder = null;
			if(mNaviInfoView != null) mNaviInfoView = null;
			if(mPanView != null) mPanView = null;
			
			init();
			
	    if (nMode == 1)
	    	popupNaviInfoWindows();
	    else if (nMode == 2)
			popupPanWindows();   
	    
        // init posted the timer for 1000 ms. It is replaced here so the first tick after a
        // rotation comes after 200 ms.
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 200);
        }
    
    public boolean getNaviMode()
		{				
      	return mPopupNaviInfoWindow != null;
    }
    
    public boolean getPanMode()
    {				
      	return mPopupPanWindow != null;
    }
    
    /**
     * Taps within 300 ms of the last accepted switch are ignored. Example: a tap at 1000 ms is
     * accepted and one at 1200 ms is dropped. The button then shows the image for the mode it now
     * offers.
     */
    private void Switch_2D_3D() {
		if(SystemClock.elapsedRealtime() - NaviScene.timer_2d_3d_switch > 300) {
			NaviScene.timer_2d_3d_switch = SystemClock.elapsedRealtime();
			if(PapagoJNI.Jni_GetNaviMapCarMode() == 0) {
				PapagoJNI.Jni_NaviMapCar2D();
				m_BaseHolder.switch_2D_3D.setImageResource(R.drawable.navi_3d);
			} else {
				PapagoJNI.Jni_NaviMapCar3D();
				m_BaseHolder.switch_2D_3D.setImageResource(R.drawable.navi_2d);
			}
		}
	}
    
    /**
     * A result above 9999 shows the overdue toast and schedules the process shutdown in 3 s. It
     * runs every tick, so several shutdowns can be queued, and the first one to run removes the
     * rest.
     */
    void checkDueDay() {
		int nDresult = 0;
		nDresult = PapagoJNI.DontDoit();
		
		if(nDresult > 9999) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_dialog_OverDueContext), Toast.LENGTH_SHORT).show();
			DoIthandler.sendEmptyMessage(0);
		}
		
		return ;
	}
    
	/**
	 * Refuses in portrait. Otherwise it locks landscape, adds a full-size preview surface with the
	 * map view in front of it, and attaches that surface to a new or existing recorder when the
	 * recorder is in its initial state. With no back camera (id -1), or on any exception, the
	 * recorder and surface are dropped again.
	 */
	public void StartRecordVideo(){        
        Log.e("CameraTest", "---- Under REC----");
        if (PapagoJNI.height > PapagoJNI.width){
        	Toast.makeText(this, R.string.alert_dialog_DVRPortScreenError,Toast.LENGTH_LONG).show();
        	return;
        }            
            
        bDVRPreview = false;                
        setRequestedOrientation(0);//SCREEN_ORIENTATION_LANDSCAPE
                
        mPreviewSurface = new SurfaceView(this);
        mPreviewSurfaceHolder = mPreviewSurface.getHolder();
        // Push buffers are set for camera recording on the preview surface, as the existing
        // comment notes.
        mPreviewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//for camera record
        naviscene.addView(mPreviewSurface,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        PapagoJNI.ShareBitmapView.bringToFront();
                                
        if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9){
	        if(CameraDvrRecorder.state == CameraDvrRecorder.RecordState.S_INITIAL) try {            	            		            	
    			if(DVRat9 == null) DVRat9 = new CameraDvrRecorder(this,120); 
            	if(DVRat9.backCameraId == -1){
            		DVRat9 = null;
            		naviscene.removeView(mPreviewSurface);
                	mPreviewSurface = null;
                	mPreviewSurfaceHolder = null;
            		Toast.makeText(this, R.string.alert_dialog_DVRNoSupport, Toast.LENGTH_LONG).show();
            		return;
	            } else {
	            	DVRat9.attachSurface(mPreviewSurfaceHolder);
	            }
	        }
			catch (Exception e) //捕捉異常
	        {
	        	Toast.makeText(this, "NaviScene StartRecordVideo() "+e.toString(), Toast.LENGTH_LONG).show();
	        	e.printStackTrace();
	        	DVRat9 = null;
        		naviscene.removeView(mPreviewSurface);
            	mPreviewSurface = null;
            	mPreviewSurfaceHolder = null;
	        }			
		} else {
			if(DvrRecorder.state == DvrRecorder.RecordState.S_INITIAL) try {            	            		            	
    			if(DVRat8 == null) DVRat8 = new DvrRecorder(this,120); 
            	DVRat8.attachSurface(mPreviewSurfaceHolder);
	        }
			catch (Exception e) //捕捉異常
	        {
	        	Toast.makeText(this, "NaviScene StartRecordVideo() "+e.toString(), Toast.LENGTH_LONG).show();
	        	e.printStackTrace();
	        	DVRat8 = null;
        		naviscene.removeView(mPreviewSurface);
            	mPreviewSurface = null;
            	mPreviewSurfaceHolder = null;
	        }
		}
    }
	/**
	 * Does nothing unless the active recorder is recording. It drops the recorder reference and
	 * removes the preview surface. The finally block puts the orientation back to sensor, whether
	 * or not removal succeeded.
	 */
	public void StopRecordVideo(){
		Log.e("CameraTest", "----Stop----");	     
		
		if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9){
			if(CameraDvrRecorder.state != CameraDvrRecorder.RecordState.S_RECORDING) return;
		} else {
			if(DvrRecorder.state != DvrRecorder.RecordState.S_RECORDING) return;
		}
		
		try{
			if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9){
				if(DVRat9!= null){
					DVRat9 = null;
				}
			} else {
	            if(DVRat8 != null){
	            	DVRat8 = null;
	            }
			}

            // release the preview surface
            naviscene.removeView(mPreviewSurface);
            mPreviewSurface = null;
            mPreviewSurfaceHolder = null;
    	}
		catch (Exception e)
		{//捕捉異常
			Toast.makeText(this, "NaviScene StopRecordVideo() "+e.toString(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
        } finally {
        	setRequestedOrientation(4);//ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
    }
}
