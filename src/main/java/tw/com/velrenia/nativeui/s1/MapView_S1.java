/*
 * Shows one point of interest over a map view, with its name, address and phone, plus buttons to
 * zoom, navigate, search nearby, add a point and call. onCreate builds the layout with initUI,
 * then ShowInfoFromStart reads the starting intent into m_MypoiObj and fills the info panel
 * through setMapViewInfo. The BitmapMapView posts messages to ProcessHandler, which updates the
 * zoom buttons and the scale meter and switches to push-pin info by setting m_bIsPushPin. Once
 * that flag is set, later actions read the point from PapagoJNI.Jni_MapBrowserGetPushPin instead
 * of m_MypoiObj. A 100 ms self-reposting timer repeats zoom steps while a zoom button is held
 * down.
 */
package tw.com.velrenia.nativeui.s1;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.HomeKeyWatch;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.ppgclass.javaSRecentInfo;

@SuppressLint("NewApi") 
public class MapView_S1 extends PPGBaseActivity{

    String LogTag = "MapView_S1";
	
	/**
	 * Rebuilt on every initUI call, so after a configuration change it holds only views from the
	 * newly inflated layout.
	 */
	private MapViewHolder m_h_Mapview;

	
	private LinearLayout m_ll_rootlayout = null;
    private FrameLayout m_fl_mapview = null;
    /**
     * Created once and kept across initUI calls; each rebuild moves this same view into the new
     * frame layout instead of making another.
     */
    private BitmapMapView ShareBitmapView = null;

    /**
     * Taken from the "GoLife" extra in onCreate and set false by any touch that reaches
     * onTouchEvent.
     */
    protected boolean m_SendResult = false;
    
	private final static int DIALOG_ROUTE_SET_AS = 0x1006;

	// 1 = zoom in held, 2 = zoom out held, -1 = none
	private int nPanModeLongPressStatus = -1; 
	
	/**
	 * Point from the starting intent; the route dialog and the nearby search use it while
	 * m_bIsPushPin is false.
	 */
	protected javaSMyPOIInfo m_MypoiObj = null;
	
	HomeKeyWatch mHomeWatcher = null;
	
    private void DoPressHomeProcess() {}
	
    private javaSMyPOIInfo TmpMypoiObj = null; //for push pin or parsing gisobj
    /**
     * Set true by updatePushPinObjInfo and false by the back button; it picks where the dialog,
     * the nearby search and updatePushPinUI read their point.
     */
    protected boolean m_bIsPushPin = false;
	
	/**
	 * Values of Message.what that ProcessHandler handles; handleMessage reads the payload from
	 * arg1, arg2 or obj.
	 */
	static final int UPDATE_PROFILESCALE_INFO = 0x07DA; 
	static final int UPDATE_PUSHPINGISOBJ_INFO = 0x07DB; 
	static final int UPDATE_SCALEMETER_INFO = 0x07DC; 	
	static final int UPDATE_ULTIMA_PA_USERINFO   = 0x1389; 
    static final int UPDATE_ULTIMA_PA_EVNETINFO  = 0x138A; 
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * messages posted from the map view run on that thread and can touch views.
	 */
	private Handler ProcessHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch(what)
			{
				// arg1 is the current scale level and arg2 the maximum level.
				case UPDATE_PROFILESCALE_INFO:
					updateZoomBtn(msg.arg1, msg.arg2);				
					break;
				case UPDATE_PUSHPINGISOBJ_INFO:
					updatePushPinObjInfo((javaSMyPOIInfo)msg.obj);
					break;
				case UPDATE_SCALEMETER_INFO:
					updateScaleMeter(msg.arg1);
					break;
				case UPDATE_ULTIMA_PA_USERINFO:
					break;
				case UPDATE_ULTIMA_PA_EVNETINFO:
					break;
			}
		}
	};
	
	
	/**
	 * Euclidean distance between the first two pointers, e.g. (0,0) and (3,4) give 5; the event
	 * must carry at least two pointers.
	 */
	private float getDistance(MotionEvent event) { 
		float x = event.getX(0) - event.getX(1); 
		float y = event.getY(0) - event.getY(1); 
		return (float)Math.sqrt(x * x + y * y); 
	} 
	
	/**
	 * Math.atan of dy/dx yields -90..90 degrees, so opposite directions give the same angle; dx =
	 * 1, dy = 1 gives 45, and dx = 0 makes the float quotient infinite, so the result is ±90.
	 */
	private float getDegree(MotionEvent event) { 
		float dx = event.getX(1) - event.getX(0); 
		float dy = event.getY(1) - event.getY(0); 
		double radians = Math.atan(dy / dx); 
		return (float)(radians * 180 / Math.PI); 
	} 
	
	/**
	 * Midpoint of the first two pointers, e.g. (0,0) and (4,2) give (2,1).
	 */
	private PointF midPoint(MotionEvent event) { 
		PointF p = new PointF(); 
		float x = (event.getX(0) + event.getX(1))/ 2; 
		float y = (event.getY(0) + event.getY(1))/ 2; 
		p.set(x, y); 
		return p; 
	} 
        
    protected void addBreadCrumbForZoom() {	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUI must run first: ShowInfoFromStart ends in setMapViewInfo, which writes into the
        // text views that initUI looks up.
        initUI();       
        ShowInfoFromStart();
        //register home key watcher
        mHomeWatcher = new HomeKeyWatch(this);
        // Home, long home and power presses all log and then go to the same DoPressHomeProcess.
        mHomeWatcher.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                HelperUtil.logInfo(LogTag , "onHomePressed");
                DoPressHomeProcess();
            }
 
            @Override
            public void onHomeLongPressed() {
                HelperUtil.logInfo(LogTag , "onHomeLongPressed");
                DoPressHomeProcess();
            }

            @Override
            public void onPowerPressed() {
                HelperUtil.logInfo(LogTag , "onPowerPressed");
                DoPressHomeProcess();
            }
        });
        mHomeWatcher.startWatch();

        // getExtras is used without a null check, so the starting intent must carry extras;
        // ShowInfoFromStart has already required one of the point extras.
        Bundle bun = getIntent().getExtras();
        m_SendResult = bun.getBoolean("GoLife", false);
		
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Removing before posting keeps a single timer chain; a second chain would double the zoom
        // repeat rate while a button is held.
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 100);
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
    };
	@Override
	 protected void onStop() 
	{
		super.onStop();
		
		// Stops the repeating timer while the activity is not visible; onResume starts it again.
		handler.removeCallbacks(updateTimer);
        System.gc();
	 }
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		// uninit detaches the shared map view and stops the home key watcher after the base class
		// teardown.
		this.uninit();
	};	
    
	/**
	 * showDialog caches the dialog built here, so every exit path calls removeDialog; the next
	 * showDialog then rebuilds it with the point current at that moment.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{		
        switch (id) 
        {
        case DIALOG_ROUTE_SET_AS:
        	javaSMyPOIInfo ProfilePointInfo = m_MypoiObj;
			// After a push-pin update the current pin replaces the intent's point.
			if(m_bIsPushPin){
				ProfilePointInfo =PapagoJNI.Jni_MapBrowserGetPushPin(); 
			}				
		      	
    		String strSetAsMessage = 
	        		String.format(getResources().getString(R.string.ids_native_routing_setas), ProfilePointInfo.wszName);
    		
    		// An empty name is replaced in the message and in the object itself. The start or
    		// target call then gets the default caption, and so does m_MypoiObj when it is the
    		// same object.
    		if (ProfilePointInfo.wszName.length()==0)
    		{
    			strSetAsMessage = String.format(getResources().getString(R.string.ids_native_routing_setas), 
    					getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption));
    			ProfilePointInfo.wszName = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
    		}
        	
    		// Final copy so the anonymous button listeners can capture it.
    		final javaSMyPOIInfo selectedPoi = ProfilePointInfo;
        	return new AlertDialog.Builder(this).setIcon(R.drawable.icon_logo)
            .setTitle(R.string.app_name)
            .setMessage(strSetAsMessage)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_ROUTE_SET_AS);
				}
            	
            })
            		

            .setPositiveButton(R.string.ids_native_routing_startpoint, new DialogInterface.OnClickListener() 
            {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Positive button: the point becomes the start point, navigation starts, and
					// the navigation scene opens.
					PapagoJNI.Jni_SetMyPoiStartPoint(selectedPoi);
	                PapagoJNI.Jni_StartNavigation();
					Intent intent = new Intent();
		            intent.setClass(MapView_S1.this, Papago.getNaviSceneClass());	        		  	       
		             
		             // CLEAR_TOP with SINGLE_TOP reuses a navigation scene already in the task:
		             // activities above it close and it gets the intent through onNewIntent
		             // instead of a new instance being made.
		             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		             intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(intent);
		            
	                dialog.dismiss();
					removeDialog(DIALOG_ROUTE_SET_AS);
					
					// This activity finishes, so back from the navigation scene does not return
					// here.
					finish();
				}
            	
            })
            
            .setNegativeButton(R.string.ids_native_routing_target, new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Negative button: the point becomes the navigation target and is added to the
					// recent list; only this choice records a recent entry.
					PapagoJNI.Jni_MyPOINavigation(selectedPoi);
					PapagoJNI.Jni_StartNavigation();
					
					javaSRecentInfo obj = new javaSRecentInfo();
					obj.addToRecent(javaSRecentInfo.EM_AddRecentType.em_recenttype_mapview, selectedPoi);
															
					Intent intent = new Intent();
		            intent.setClass(MapView_S1.this, Papago.getNaviSceneClass());	        		  	       
		             
		             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		             intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            startActivity(intent);
		            
	                dialog.dismiss();
					removeDialog(DIALOG_ROUTE_SET_AS);
					
					finish();		            
				}
			
            }
            )
            .create();

        default:
        	break;
        }
        
        return null;
	}
	
	private final Handler handler = new Handler();
	/**
	 * Runs about every 100 ms from onResume until onStop. On each tick while a zoom button is held
	 * it takes one zoom step, so holding for one second gives roughly ten steps. It always reposts
	 * itself, so only removeCallbacks ends it.
	 */
	private final Runnable updateTimer = new Runnable() 
	{
        @Override
        public void run() 
        {
        	addBreadCrumbForZoom();
        	if(nPanModeLongPressStatus == 1)
        	{
        		PapagoJNI.Jni_NaviZoomIn();
        	}else if(nPanModeLongPressStatus == 2){
        		PapagoJNI.Jni_NaviZoomOut();        		
        	}
        	handler.postDelayed(this, 100);
        }
    };
    
  
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {  
   	 // Volume keys change the music stream and show the system volume UI with a sound; returning
   	 // true keeps the default key handling from running as well.
   	 if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
   	 {      
            AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);            
        
            audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);     
            return true;
        }
   	
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
   	 {
            AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);            
           
            audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);     
            return true;
        }
   	
	    // Back closes this screen directly.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	        finish();
	        return true;
	    }
	    
	    // disable menu
	    if (keyCode == KeyEvent.KEYCODE_MENU) 
	    {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
    }	
         
   /**
    * The timer stops during the rebuild. When PapagoJNI is initialized and not stopping, display
    * size and layout are refreshed and the map view resumes. initUI then inflates the new layout
    * and moves the same map view into it. The timer restarts after 200 ms, and the panel is
    * refilled from the current push pin whatever m_bIsPushPin holds.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      handler.removeCallbacks(updateTimer);
      
      if( PapagoJNI.init == true  
    		  && PapagoJNI.b_is_stopping == false )
    	{
    	    PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
    	    PapagoJNI.jniUpdateLayout();
    	    ShareBitmapView.Resume();
    	}
        this.initUI();
        
        // Removing again right before posting keeps exactly one timer chain after the rebuild.
        handler.removeCallbacks(updateTimer);
        handler.postDelayed(updateTimer, 200);
        
        setMapViewInfo(PapagoJNI.Jni_MapBrowserGetPushPin());
      
   }

           
	/**
	 * Opens MainMenu_S1, reusing it if it is already on top, and closes this screen.
	 */
	void BackMainMenu()
	{
		Intent intent=new Intent();
		intent.setClass(MapView_S1.this, MainMenu_S1.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Groups the zoom, function and info-panel views that getMapViewHolder looks up from the
	 * current layout.
	 */
	private class MapViewHolder 
	{
		ZoomHolder zoomHolder = new ZoomHolder();
		FunctionHolder functionHolder = new FunctionHolder();
		PoiInfoHolder poiInfoHolder = new PoiInfoHolder();
	}

	private class ZoomHolder 
	{
    	Button zoomInButton = null;
	    Button zoomOutButton = null;
	    TextView scaleMeterView = null;    	
	}
	private class FunctionHolder 
	{
		Button backButton = null;
		Button naviButton = null;
		Button nearbyButton = null;
		Button addPoiButton = null;
	}
    private class PoiInfoHolder
    {
    	TextView nameView = null;
    	TextView addrView = null;
    	TextView telView = null;
    	Button callButton = null;
    }	    	    
 
	/**
	 * The "mypoiobj" extra takes precedence; without it, a "gisobj" extra must be present or the
	 * field copy fails on null. A "gisobj" name packed as "name|address|tel" is split.
	 */
	void ShowInfoFromStart()
	{ 
		// Clears leftovers in TmpMypoiObj from an earlier parse before a new one.
		SetTmpMypoiObjClear();
		
		m_MypoiObj = (javaSMyPOIInfo)getIntent().getSerializableExtra("mypoiobj");
		if(m_MypoiObj == null){
			javaSGisObjects gisObj = (javaSGisObjects)getIntent().getSerializableExtra("gisobj");
			SetGisObjIntoTmpMypoi(gisObj);
			m_MypoiObj = new javaSMyPOIInfo();
			// Name comes from the parsed temp, coordinates, city and town from the gis object.
			// Address and phone prefer the parsed parts and fall back to the gis fields. For
			// wcsName "Cafe|1 Main St" the name is Cafe, the address is 1 Main St, and the phone
			// comes from gisObj.wszTel.
			m_MypoiObj.wszName = TmpMypoiObj.wszName;
			m_MypoiObj.pntGIS_X = gisObj.pntPnt_X;
			m_MypoiObj.pntGIS_Y = gisObj.pntPnt_Y;
			m_MypoiObj.wszAddr = TmpMypoiObj.wszAddr.length()>0 ? TmpMypoiObj.wszAddr : gisObj.wszAddr;
			m_MypoiObj.wszCity = gisObj.wcsCity;
			m_MypoiObj.wszTown = gisObj.wcsTown;
			m_MypoiObj.wszTel = TmpMypoiObj.wszTel.length()>0 ? TmpMypoiObj.wszTel : gisObj.wszTel;
		}		
		setMapViewInfo(m_MypoiObj);
	}
    /**
     * Copies the point into TmpMypoiObj, then fills the three text views. Name, address and phone
     * must be non-null, since their lengths are read or the text is set directly.
     */
    void setMapViewInfo(javaSMyPOIInfo ProfilePointInfo){
    	SetMypoiObjIntoTmpMypoi(ProfilePointInfo);
    	m_h_Mapview.poiInfoHolder.nameView.setText(ProfilePointInfo.wszName);
    	m_h_Mapview.poiInfoHolder.nameView.setSelected(true);
    	// Without an address, city and town are joined with no separator, e.g. "Taipei" + "Daan"
    	// shows "TaipeiDaan".
    	if(ProfilePointInfo.wszAddr.length()>0)
    		m_h_Mapview.poiInfoHolder.addrView.setText(ProfilePointInfo.wszAddr);
    	else 
    		m_h_Mapview.poiInfoHolder.addrView.setText(ProfilePointInfo.wszCity + ProfilePointInfo.wszTown);
    	// setSelected(true) lets a TextView laid out with marquee ellipsizing scroll its long
    	// text.
    	m_h_Mapview.poiInfoHolder.addrView.setSelected(true);
    	m_h_Mapview.poiInfoHolder.telView.setText(ProfilePointInfo.wszTel);
    	m_h_Mapview.poiInfoHolder.telView.setSelected(true);
    	// The call button shows only when a phone number is present.
    	if(ProfilePointInfo.wszTel.length()>0)
    		m_h_Mapview.poiInfoHolder.callButton.setVisibility(View.VISIBLE);
    	else
    		m_h_Mapview.poiInfoHolder.callButton.setVisibility(View.GONE);
    }
    /**
     * Creates TmpMypoiObj on first use and resets name, phone, address, coordinates and layer
     * index; city and town are not reset here.
     */
    void SetTmpMypoiObjClear()
    {
       	if(TmpMypoiObj == null){        		
       		TmpMypoiObj = new javaSMyPOIInfo();     
       	}
       	TmpMypoiObj.wszName = "";
   		TmpMypoiObj.wszTel = "";
   		TmpMypoiObj.wszAddr = ""; 
   		TmpMypoiObj.pntGIS_X = 0;
   		TmpMypoiObj.pntGIS_Y = 0;  
   		TmpMypoiObj.nLayerIndex = 0;
   	}
    /**
     * Only non-empty strings are copied, so empty fields keep the "" set by the clear; a null
     * string field would throw on length().
     */
    void SetMypoiObjIntoTmpMypoi(javaSMyPOIInfo parm){
    	SetTmpMypoiObjClear();
    	if(parm.wszName.length()>0){
    		TmpMypoiObj.wszName = parm.wszName;
    	}
    	if(parm.wszAddr.length()>0){
    		TmpMypoiObj.wszAddr = parm.wszAddr;
    	}
    	if(parm.wszTel.length()>0){
    		TmpMypoiObj.wszTel = parm.wszTel;
    	}
    	TmpMypoiObj.pntGIS_X = parm.pntGIS_X;
    	TmpMypoiObj.pntGIS_Y = parm.pntGIS_Y;  
    }
    /**
     * Splits the gis name on the literal pipe, escaped because split takes a regex. "A|B|C" gives
     * name A, address B, phone C. Java's split drops trailing empty parts, so "A|B|" yields two
     * parts. With more than three parts nothing is copied and the name stays "".
     */
    void SetGisObjIntoTmpMypoi(javaSGisObjects parm)
    {
    	SetTmpMypoiObjClear();
    	
    	 // name may carry "name|address|tel"
    	 String[] values = parm.wcsName.split("\\|");
    	  
    	 if(values.length == 1 ){
    		 if(parm.wcsName.length()>0){
    	     	TmpMypoiObj.wszName = parm.wcsName;
    		 }
    	 }else if(values.length == 2){
    		 TmpMypoiObj.wszName = values[0];
    		 TmpMypoiObj.wszAddr = values[1];
    	 }else if(values.length == 3){
    		 TmpMypoiObj.wszName = values[0];
    		 TmpMypoiObj.wszAddr = values[1];
    		 TmpMypoiObj.wszTel = values[2];    		 
    	 }
    	 
    	TmpMypoiObj.pntGIS_X = parm.pntPnt_X;
    	TmpMypoiObj.pntGIS_Y = parm.pntPnt_Y;    	
    }
	
	/**
	 * When the map view has a parent other than the frame, it is removed from it; when its parent
	 * is the frame, it stays attached and only the reference is dropped. The watcher is stopped
	 * before its reference is cleared.
	 */
	void uninit()
    {
	    if(ShareBitmapView.getParent() != null)
	    {
	    	if( ShareBitmapView.getParent() != m_fl_mapview)
	    	{
	    		((ViewGroup) ShareBitmapView.getParent()).removeView(ShareBitmapView);
	    	}

            ShareBitmapView = null;
	    }
	    if( m_fl_mapview != null )
	    {
	    	m_fl_mapview = null;
	    }
	    
        mHomeWatcher.stopWatch();
        mHomeWatcher = null;
    }
	
	void initUI()
	{	    
		m_h_Mapview = new MapViewHolder();
		  
	    // setContentView replaces the whole previous view tree, so every view reference has to be
	    // looked up again afterwards.
	    setContentView(R.layout.s1_mapview_view); 
		
	    m_fl_mapview = (FrameLayout) findViewById(R.id.fl_mapview); 
	    m_ll_rootlayout = (LinearLayout) findViewById(R.id.ll_rootlayout); 
	    
	    DisplayMetrics dm = new DisplayMetrics(); 
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display dis = wm.getDefaultDisplay();
	    dis.getMetrics(dm); 
	    	    
		if (ShareBitmapView == null) 
		{

			ShareBitmapView = new BitmapMapView(this);
		}		    
		
		
		// A View can have only one parent, and addView throws if it already has one. After a
		// configuration change the map view still sits in the old layout's frame, so it is
		// detached first.
		if( ShareBitmapView.getParent() != null && 
		    ShareBitmapView.getParent() != m_fl_mapview )
		{
		    ((ViewGroup) ShareBitmapView.getParent()).removeView(ShareBitmapView);
		}		
	
		if( ShareBitmapView.getParent() == null )
		{
			m_fl_mapview.addView(ShareBitmapView, 
					new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		// The handler is set again on every rebuild, so map view messages keep reaching
		// ProcessHandler.
		ShareBitmapView.setHandler(ProcessHandler);
		
		getMapViewHolder();
		
				
	}
	
    /**
     * Looks up the views inside three sub-layouts and puts them in the new holder. The zoom
     * buttons get touch listeners that drive the hold-to-zoom timer.
     */
    private void getMapViewHolder(){
    	
    	this.getLayoutInflater();
    	 	
    	View mainView = findViewById(R.id.rl_mapview_zoom);
    	//Zoom
    	m_h_Mapview.zoomHolder.zoomInButton = (Button)mainView.findViewById(R.id.bt_mapview_zoomin);
    	m_h_Mapview.zoomHolder.zoomOutButton = (Button)mainView.findViewById(R.id.bt_mapview_zoomout);
    	m_h_Mapview.zoomHolder.scaleMeterView = (TextView)mainView.findViewById(R.id.tv_mapview_scalem);
    	m_h_Mapview.zoomHolder.zoomInButton.setOnTouchListener(new ZoomInTouchListener());
    	m_h_Mapview.zoomHolder.zoomOutButton.setOnTouchListener(new ZoomOutTouchListener());
    	
    	View mainView2 = findViewById(R.id.rl_mapview_function);
    	//Function
    	m_h_Mapview.functionHolder.backButton = (Button)mainView2.findViewById(R.id.bt_mapview_back);
    	m_h_Mapview.functionHolder.naviButton = (Button)mainView2.findViewById(R.id.bt_mapview_navi);
    	m_h_Mapview.functionHolder.nearbyButton = (Button)mainView2.findViewById(R.id.bt_mapview_nearby);
    	m_h_Mapview.functionHolder.addPoiButton = (Button)mainView2.findViewById(R.id.bt_mapview_addpoi);
    	
    	View mainView3 = findViewById(R.id.rl_mapview_poi_info);
    	//POI Info
    	m_h_Mapview.poiInfoHolder.nameView = (TextView)mainView3.findViewById(R.id.tv_mapview_poi_name);
    	m_h_Mapview.poiInfoHolder.addrView = (TextView)mainView3.findViewById(R.id.tv_mapview_poi_addr);
    	m_h_Mapview.poiInfoHolder.telView = (TextView)mainView3.findViewById(R.id.tv_mapview_poi_tel);
    	m_h_Mapview.poiInfoHolder.callButton = (Button)mainView3.findViewById(R.id.bt_mapview_call);
    	// The call button starts hidden; setMapViewInfo shows it once a phone number is known.
    	if(m_h_Mapview.poiInfoHolder.callButton!=null){
    		m_h_Mapview.poiInfoHolder.callButton.setVisibility(View.GONE);
    	}
    	
    	
    }
    /**
     * The public (View) signature matches what Android requires for layout onClick handlers. Back
     * leaves push-pin mode, calls Jni_MapBrowserHeart, then shows the pin's info.
     */
    public void onMapViewBackClick(View v){
		m_bIsPushPin = false;
		PapagoJNI.Jni_MapBrowserHeart();
		setMapViewInfo(PapagoJNI.Jni_MapBrowserGetPushPin());
	}
	public void onMapViewNaviClick(View v){
		showDialog(DIALOG_ROUTE_SET_AS);
	}
	/**
	 * Searches near the push pin when one is active, otherwise near the intent's point, then opens
	 * PPGFindClassLayer_S1 with nfrom set to 2.
	 */
	public void onMapViewNearbyClick(View v){
		javaSMyPOIInfo mypoi = m_MypoiObj;        	
    	if (m_bIsPushPin)
    	{
    		mypoi = PapagoJNI.Jni_MapBrowserGetPushPin(); 
		}
		PapagoJNI.GetMapBrowserNearbyResultdataByPoint(mypoi.pntGIS_X, mypoi.pntGIS_Y);
		Intent intent = new Intent();
		 intent.setClass(MapView_S1.this, PPGFindClassLayer_S1.class);
		 intent.putExtra("nfrom", 2);
		 intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 startActivity(intent);
	}
	public void onMapViewAddpoiClick(View v){
		PapagoJNI.Jni_MapBrowserAddPoi();
		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.ids_native_naviscene_msg2)
				, Toast.LENGTH_SHORT).show();
	}
	/**
	 * The number is read back from the phone view. ACTION_CALL needs the call permission, and
	 * without it startActivity throws SecurityException, which is shown in a toast here.
	 */
	public void onMapviewCallClick(View v){
		String phone = m_h_Mapview.poiInfoHolder.telView.getText().toString();
		if(phone.length()>0){
			try {
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone)));
				} catch (SecurityException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();			
			}
		}
	}
	public void onMapviewZoomInClick(View v){ 	               
		PapagoJNI.Jni_NaviZoomIn();
    }
    
    public void onMapviewZoomOutClick(View v){  
        PapagoJNI.Jni_NaviZoomOut();
    }
    
	/**
	 * DOWN marks zoom-in as held and UP or CANCEL clears it; updateTimer reads the mark. Returning
	 * false leaves the event to the button's own handling.
	 */
	class ZoomInTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {						
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{			
				nPanModeLongPressStatus = 1;
				
			} 
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
			{	
				nPanModeLongPressStatus = -1;
			}						
			return false;
		}
	};
	/**
	 * Same as the zoom-in listener, but marks zoom-out (2) as held.
	 */
	class ZoomOutTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {						
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{			
				nPanModeLongPressStatus = 2;
			} 
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
			{					
				nPanModeLongPressStatus = -1;
			}						
			return false;
		}
	};
    private ImageView rocketImage = null;
	/**
	 * Converts the point's map coordinates to screen coordinates through PapagoJNI and places the
	 * view tagged "pushpin" with its bottom centre on that point. With x=200, y=300 and a 40x60
	 * image, the bounds are (180,240,220,300). A point at zero or negative x or y hides the pin.
	 */
	private void updatePushPinUI()
	{
		javaSMyPOIInfo mypoi = m_MypoiObj;        	
		if (m_bIsPushPin)
		{
			mypoi = PapagoJNI.Jni_MapBrowserGetPushPin(); 
		}
    	javaSPoint map_point = new javaSPoint();
    	map_point.Pntx = mypoi.pntGIS_X;
    	map_point.Pnty = mypoi.pntGIS_Y;
    	javaSPoint screen_point = PapagoJNI.Jni_GetSrnCoordinateByJava(map_point);    	
    	Point pushPinPoint = new Point(screen_point.Pntx, screen_point.Pnty);	
    	rocketImage = (ImageView) m_ll_rootlayout.findViewWithTag("pushpin"); 
    	
    	if(rocketImage != null)
    	{    		
    		if( screen_point.Pntx > 0 && screen_point.Pnty > 0)
    		{
                rocketImage.layout(screen_point.Pntx - rocketImage.getWidth()/2,
		    			           screen_point.Pnty - rocketImage.getHeight(),
		    			           screen_point.Pntx + rocketImage.getWidth()/2,
	                               screen_point.Pnty);
                
    			rocketImage.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			rocketImage.setVisibility(View.INVISIBLE);
    		}   		
    		
    	}
    	else
    	{
	    	// create a new ImageView
	    	rocketImage = new ImageView(this);
	    	rocketImage.setImageResource(R.drawable.ani_mapfocus);
	    	rocketImage.setTag("pushpin");
	    	
	    	// set some more params
	    	LinearLayout.LayoutParams rocketParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					                                                               android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    	rocketParams.setMargins(screen_point.Pntx - rocketImage.getWidth()/2,
	    			                screen_point.Pnty - rocketImage.getHeight(),
	    			                screen_point.Pntx + rocketImage.getWidth()/2,
                                    screen_point.Pnty);
	    	rocketImage.layout(screen_point.Pntx - rocketImage.getWidth()/2,
                               screen_point.Pnty - rocketImage.getHeight(),
                               screen_point.Pntx + rocketImage.getWidth()/2,
                               screen_point.Pnty);
	    	
	    	// add newly created imageview to the root linear layout
	    	m_ll_rootlayout.addView(rocketImage);
	    	
	    	// start the animation
	    	AnimationDrawable animation = (AnimationDrawable) rocketImage.getDrawable();
	    	animation.start();
			rocketImage.setVisibility(View.INVISIBLE);
    	}

 	}  
	/**
	 * Makes the push pin the current point, so the dialog and the nearby search read it from
	 * PapagoJNI, and refreshes the panel with its info.
	 */
	private void updatePushPinObjInfo(javaSMyPOIInfo ProfilePointInfo)
	{
		m_bIsPushPin = true;
		SetMypoiObjIntoTmpMypoi(ProfilePointInfo);
		setMapViewInfo(ProfilePointInfo);
		
	}
	
	private void updateScaleMeter(int  nDistanceScale)
	{
		if(m_h_Mapview.zoomHolder.scaleMeterView != null){
			// PapagoJNI turns the integer distance into the text shown.
			m_h_Mapview.zoomHolder.scaleMeterView.setText(PapagoJNI.Jni_GetDistanceIntToString(nDistanceScale));
		}
	}
	/**
	 * Level 0 disables zoom-in and the maximum level disables zoom-out. With a maximum of 10:
	 * level 0 gives in off, out on; level 10 gives in on, out off; level 5 gives both on. A
	 * maximum of 0 takes the first branch.
	 */
	private void updateZoomBtn(int ScaleLevel,int MaxScaleLevel)
	{
	 	if(ScaleLevel == 0)
	   	{
	   		if(m_h_Mapview.zoomHolder.zoomInButton != null){
	   			m_h_Mapview.zoomHolder.zoomInButton.setEnabled(false);
	   		}
    		if(m_h_Mapview.zoomHolder.zoomOutButton != null){
    			m_h_Mapview.zoomHolder.zoomOutButton.setEnabled(true);
    		}
    	}
    	else if(ScaleLevel == MaxScaleLevel)
    	{
    		if(m_h_Mapview.zoomHolder.zoomInButton != null){
    			m_h_Mapview.zoomHolder.zoomInButton.setEnabled(true);
    		}
    		if(m_h_Mapview.zoomHolder.zoomOutButton != null){
    			m_h_Mapview.zoomHolder.zoomOutButton.setEnabled(false);
    		}
    	}
    	else{
    		if(m_h_Mapview.zoomHolder.zoomInButton != null){
    			m_h_Mapview.zoomHolder.zoomInButton.setEnabled(true);
    		}
    		if(m_h_Mapview.zoomHolder.zoomOutButton != null){
    			m_h_Mapview.zoomHolder.zoomOutButton.setEnabled(true);
    		} 
    	}
	}
    /**
     * Activity.onTouchEvent only gets touches that no view consumed, so touching empty space
     * clears m_SendResult before the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        m_SendResult = false;    
        return super.onTouchEvent(event);
    }   	

}
