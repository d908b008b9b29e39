/*
 * An Android screen that shows one road event on a live map and lets the user act on it. onCreate
 * reads the event from the "eventobj" intent extra, and each onResume or configuration change
 * rebuilds the layout through initUI. initUI re-attaches the shared map bitmap view and fills an
 * info panel with the event's place, type, distance, message, reporter and action buttons. The map
 * view is given ProcessHandler, which redraws the event marker on message 3016 and updates the
 * zoom buttons on 3019. A 100 ms repeating timer keeps zooming while a zoom button is held down.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.util.Date;

import tw.com.velrenia.app.purchase.MyImageLoader;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.data.EventInfo;
import tw.com.velrenia.ultima.model.Label;

public class MapView_Event extends PPGBaseActivity{
	
	/**
	 * Action codes passed to DoUltimeProc; ROAD_REPORT has no case there and falls through to the
	 * default branch, doing nothing.
	 */
	public static final int Ulitma_ACTION_ACTION_AN_EVENT_CANCEL = 1;
	public static final int Ulitma_ACTION_ACTION_AN_EVENT_LIKE = 2;
	public static final int Ulitma_ACTION_ROAD_REPORT = 3;
	/**
	 * Log Tag.
	 */
	private String LogTag = "MapView_Event";
	
	/**
	 * Rebuilt by every initUI call, so view references held in it always belong to the current
	 * content view.
	 */
	private MapView_Normal_Holder m_h_Mapview;
	private FrameLayout m_fl_mapview=null;
	/**
	 * Kept across initUI calls and moved into the new map frame each time the layout is replaced.
	 */
	private BitmapMapViewEvent ShareBitmapView = null;
	
	/**
	 * Long-press zoom state read by updateTimer: -1 idle, 1 zoom in, 2 zoom out.
	 */
	private int nPanModeLongPressStatus = -1;
	private LinearLayout m_ll_rootlayout=null;
	
	/**
	 * The event being shown, set in onCreate; ShowEventUpdateView and ShowEventView both do
	 * nothing useful without it.
	 */
	private EventInfo m_drawobj = null;
	private int status = -1;
	
	private DisplayMetrics dsp = null;
	
	/**
	 * Marker bitmap sizes cached by ShowEventView when it creates a marker, then reused to
	 * reposition it; they stay 0 until the first marker of each kind is built.
	 */
	private int m_nPaEventSize_W = 0;
	private int m_nPaEventSize_H = 0;
	private int m_nPaEventSpeedSize_W = 0;
	private int m_nPaEventSpeedSize_H = 0;
	
	/**
	 * Height of the info panel, measured in ShowEventView and used as the top limit below which
	 * markers may be drawn.
	 */
	private int m_nViewHeight = 0;
	
	/**
	 * Used both as the request code for the message screen and as the result code onActivityResult
	 * expects back.
	 */
	public static final int ResponseEvent = 789654;

	private boolean m_bIsAlreadyLike = false;	
	/**
	 * Set from the event in ShowEventUpdateView; DoUltimeProc sends it with cancel and thanks
	 * actions.
	 */
	private String UpdateEventID;
	private String UpdateEventURL;
	
	/**
	 * ShareBitmapView gets this handler through SetHandler in initUI; 3016 redraws the event
	 * marker and 3019 passes the current and maximum scale in arg1 and arg2 to updateZoomBtn.
	 */
	private Handler ProcessHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch ((int)msg.what) {
			case 3016 :
				ShowEventView();
			break;
			case 3019:
				updateZoomBtn(msg.arg1, msg.arg2);
			break;
			}
		}
	};
	/**
	 * Guards the photo dialog against opening twice; reset to false each time the info panel is
	 * rebuilt.
	 */
	boolean Ultima_bShowImage = false;
	/**
	 * Message 0 swaps the like button to its second icon, if the panel has bound that button.
	 */
	private Handler m_ProcessHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int msg_id = msg.what;
			switch (msg_id) {
			case 0:
				{
					if(m_h_Mapview.h_viewholder.Ultima_Btn_Like != null)
					{
						m_h_Mapview.h_viewholder.Ultima_Btn_Like.setImageResource(R.drawable.ultima_btn_icon_event_like2);
					}
				}
				break;
			default:
				break;
			}
		}

	};
	
	
	private final Handler handler = new Handler();

	/**
	 * Runs on the main thread every 100 ms while scheduled, so holding a zoom button zooms about
	 * ten steps per second.
	 */
	private final Runnable updateTimer = new Runnable() {
		public void run() {
			if(nPanModeLongPressStatus == 1){
				PapagoJNI.Jni_NaviZoomIn();
			}
			else if(nPanModeLongPressStatus == 2){
				PapagoJNI.Jni_NaviZoomOut();
			}
			// Reschedules itself whatever the state, so the timer only stops when onStop or
			// onConfigurationChanged removes it.
			handler.postDelayed(this, 100);
		}
	};
	
	/**
	 * Reads screen metrics into dsp, gives the display size to the native engine and refreshes its
	 * layout before loading the event; the UI itself is built later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dsp = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dsp);
		PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
		PapagoJNI.jniUpdateLayout();
		// The panel size in ShowEventUpdateView depends on the dsp field filled in above.
		m_drawobj = (EventInfo) getIntent().getSerializableExtra("eventobj");
	}
	
	/**
	 * Rebuilds the whole UI on every resume, then starts the zoom timer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initUI();
		// Removing any pending run first keeps a single timer chain; posting again without it
		// would run two chains and double the zoom rate.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 100);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	/**
	 * Stops the zoom timer while the screen is not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(updateTimer);
		System.gc();
	}
	
	/**
	 * Detaches the shared bitmap view and drops the map frame reference.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		uninit();
	}
	
	/**
	 * Volume keys change the music stream with the system volume UI and a feedback sound, and are
	 * consumed so nothing else handles them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;

		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;

		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes this screen directly and consumes the key.
			finish();
			return true;
        }

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Pauses the zoom timer, refreshes the native display size and layout and resumes the bitmap
	 * view, then rebuilds the UI and restarts the timer after 200 ms.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.removeCallbacks(updateTimer);
		// The native refresh and ShareBitmapView.Resume run only while the engine is initialised
		// and not stopping; initUI below runs either way.
		if(PapagoJNI.init && !PapagoJNI.b_is_stopping){
			PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
			PapagoJNI.jniUpdateLayout();
			ShareBitmapView.Resume();
		}
		initUI();
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 200);
	}
    
    /**
     * 事件icon.
     * @param type 事件類型
     * @return icon資源id
     */	
    private int getIconID(String type){
    	
    	// Maps an event type to its list icon drawable id; type must not be null, since equals is
    	// called on it.
    	String strTmp = "";
    	boolean strFlag = false;
    	String[] ids_native_eventtype_array = getResources().getStringArray(R.array.ids_native_eventtype);
    	String[] ids_native_eventtype_png_name = getResources().getStringArray(R.array.ids_native_eventtype_to_png);
    	
    	// The two resource arrays are parallel: a case-sensitive match at index i in the type
    	// array selects the png name at the same index.
    	for(int i = 0; i < ids_native_eventtype_array.length; i++){
    		
    		if(type.equals(ids_native_eventtype_array[i])){
    			strTmp = ids_native_eventtype_png_name[i];
    			strFlag = true;
    			break;
    		}
    	}
    	
    	// An unmatched type falls back to the "all" icon; a matched one, say with png name "x",
    	// becomes "ultima_icon_eventlist_x".
    	if(strFlag == false){
    		strTmp = "ultima_icon_eventlist_all";
    	}
    	else{
    		String StrPictureName = "ultima_icon_eventlist_" + strTmp;
    		strTmp = StrPictureName;
    	}
    	
		// getIdentifier returns 0 when no drawable has that name.
		return getResources().getIdentifier(strTmp, "drawable",getPackageName());
    }
    
    /**
     * Takes the new comment count from the message screen and redraws the info panel with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only the matching request code together with the matching result code is handled; any
    	// other result leaves the panel unchanged.
    	if(requestCode == ResponseEvent && resultCode == ResponseEvent){
    		int i = data.getIntExtra("MessageCount", 0);
    		// A missing extra reads as 0 and still updates the count; negative values are ignored.
    		if(i >=0 ){
    			m_drawobj.commentscount = String.valueOf(i);
    			ShowEventUpdateView();
    		}
    	}
    }
	
	/**
	 * Inflates the event info panel, binds its views into the holder, fills them from m_drawobj,
	 * wires the buttons and adds the panel to the root layout.
	 */
	private void ShowEventUpdateView(){
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View MY_EVENT_Window = inflater.inflate(R.layout.ultima_update_event, null);
		// Panel height is 28% of the screen height held in dsp, for example 1920 px gives 537 px.
		MY_EVENT_Window.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,(int)(dsp.heightPixels*0.28)));
		MY_EVENT_Window.setVisibility(View.VISIBLE);
		
		// Holder references are replaced on every call, so they always point at the newest panel.
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_ICON = (ImageView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_ICON);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_City = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_City);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Town = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_Town);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Address = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_Address);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_TYPE = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_TYPE);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_DIST = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_DIST);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Message = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_Message);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_WHO_and_Time = (TextView)MY_EVENT_Window.findViewById(R.id.Ultima_MyEvenets_WHO_and_Time);
		m_h_Mapview.h_viewholder.Ultima_Btn_Cancel = (Button)MY_EVENT_Window.findViewById(R.id.Ultima_Btn_Cancel);
		m_h_Mapview.h_viewholder.Ultima_Btn_Like = (ImageButton)MY_EVENT_Window.findViewById(R.id.Ultima_Btn_Like);
		m_h_Mapview.h_viewholder.Ultima_Btn_NaviToEvent = (Button)MY_EVENT_Window.findViewById(R.id.Ultima_Btn_NaviToEvent);
		this.UpdateEventID = m_drawobj.paeventid;
		// ShowEventView finds the panel by this tag, the sum lx + ly, to measure its height.
		MY_EVENT_Window.setTag(m_drawobj.lx+m_drawobj.ly);
		Ultima_bShowImage = false;
		
		// With a photo the icon shows the downloaded image and opens it in a dialog when tapped;
		// without one it shows the type icon.
		if(m_drawobj.photo_url.length() !=0  )
		{
			this.UpdateEventURL = m_drawobj.photo_url;
			
			try
			{
				// A failure while starting the image load is printed and the panel is still built.
				new MyImageLoader(this).DisplayImage(UpdateEventURL, m_h_Mapview.h_viewholder.Ultima_MyEvenets_ICON);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			m_h_Mapview.h_viewholder.Ultima_MyEvenets_ICON.setOnClickListener(new Button.OnClickListener(){

				public void onClick(View v) 
				{
					// Keeps a second tap from opening another dialog. The flag clears when the
					// dialog is cancelled or when opening it fails.
					if(Ultima_bShowImage ){
						return;
					}
					
					try{
						Ultima_bShowImage =true;
						LayoutInflater factory = LayoutInflater.from(MapView_Event.this);// 提示窗口
						// The dialog holds its own image view, loaded from the same URL.
						final View myView = factory.inflate(R.layout.jcv_popwindows, null);		
						
						ImageView testimg = (ImageView) myView.findViewById(R.id.jcv_popwindows_testimg);
						new MyImageLoader(MapView_Event.this).DisplayImage(UpdateEventURL, testimg);
						AlertDialog.Builder builder = new AlertDialog.Builder(MapView_Event.this);
						builder.setView(myView);
						builder.setCancelable(true);
						builder.setOnCancelListener( new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog) {
								Ultima_bShowImage = false;
							}
						});
						builder.show();					
					}catch(Exception e){
						Ultima_bShowImage = false;
						e.printStackTrace();
					}
				}
			});

		}
		else
		{
			// Falls back to the "all" list icon when the type is unknown.
			m_h_Mapview.h_viewholder.Ultima_MyEvenets_ICON.setImageResource(getIconID(m_drawobj.type));
		}

		m_h_Mapview.h_viewholder.Ultima_MyEvenets_City.setText(m_drawobj.city);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Town.setText(m_drawobj.town);
	
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Address.setText(m_drawobj.address);
		
		// set type in show view.
		String[] ids_native_eventtype_string_array = getResources().getStringArray(R.array.ids_native_eventtype_string_with_group);
		String[] ids_native_eventtype_array = getResources().getStringArray(R.array.ids_native_eventtype);
		
		// Unlike getIconID, this match ignores case; when nothing matches, the type text keeps the
		// layout's default.
		for(int i = 0; i < ids_native_eventtype_array.length; i++)
		{
			if(ids_native_eventtype_array[i].toString().equalsIgnoreCase(m_drawobj.type) == true)
			{
				m_h_Mapview.h_viewholder.Ultima_MyEvenets_TYPE.setText(ids_native_eventtype_string_array[i].toString());
				break;
			}
		}
		
		String StrDist = "";
		javaSPoint j_sPoint_tmp = new javaSPoint();
		
		// The snapped position is used only when both snapped coordinates are non-zero; otherwise
		// the raw lx, ly position is used. Empty, ShowEventView and navigation repeat this rule.
		if(m_drawobj.snaplx != 0 && m_drawobj.snaply != 0){
			j_sPoint_tmp.Pntx = (int) m_drawobj.snaplx;
			j_sPoint_tmp.Pnty = (int) m_drawobj.snaply;
		}
		else{
			j_sPoint_tmp.Pntx = (int) m_drawobj.lx;
			j_sPoint_tmp.Pnty = (int) m_drawobj.ly;
		}
		
		// Distance is measured by the native engine from the current GPS position and returned as
		// ready-made text.
		StrDist = PapagoJNI.Jni_GetDistanceString(PapagoJNI.Jni_GetGpsNowFromPPG(), j_sPoint_tmp);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_DIST.setText(StrDist);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Message.setText(m_drawobj.message);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_Message.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Shows the full message in a centred toast, so text cut off in the panel can be
				// read; an empty message shows nothing.
				if(m_drawobj.message.length() != 0){
					Toast toast = Toast.makeText(getBaseContext(), m_drawobj.message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	
				}
				
			}
		});
		String str_reportby = getResources().getString(R.string.ids_native_string_ultima_reportbywho);
		// Fills the reporter name into the format string, then appends the elapsed time since
		// createtime measured against now.
		String strWho_and_Time = String.format(str_reportby,  m_drawobj.reportername) + " " + PapagoJNI.mActivity.formatElapsedTime(new Date(), m_drawobj.createtime);
		m_h_Mapview.h_viewholder.Ultima_MyEvenets_WHO_and_Time.setText(strWho_and_Time);
		
		// Looks up a string named after the type, e.g. type "jam" gives
		// "ids_string_ultima_paeventtype_jam_return"; getIdentifier returns 0 when no such string
		// exists.
		int far_id = getResources().getIdentifier(String.format("ids_string_ultima_paeventtype_%s_return", m_drawobj.type), "string", getPackageName());
		if(far_id != 0)
		{
			m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setText(getResources().getString(far_id));
			m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setOnClickListener(new Button.OnClickListener(){

				@Override
				public void onClick(View v) {
					DoUltimeProc(Ulitma_ACTION_ACTION_AN_EVENT_CANCEL);
					m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setClickable(false);
					m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setBackgroundResource(R.drawable.ultima_btn2);
				}
			});
		}
		else
		{
			// Types with no such string hide the cancel button; INVISIBLE keeps its space in the
			// layout.
			m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setVisibility(View.INVISIBLE);
		}

		m_h_Mapview.h_viewholder.Ultima_Btn_NaviToEvent = (Button)MY_EVENT_Window.findViewById(R.id.Ultima_Btn_NaviToEvent);
		m_h_Mapview.h_viewholder.Ultima_Btn_NaviToEvent.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				
				// Report Log for Private Analytic.
				Label NewLabel = new Label();
				NewLabel.first = "function";
				NewLabel.second = "paevent_setdestination";
				PapagoJNI.Ultima_OOM_API.addBreadCrumb(NewLabel);				
				
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ids_native_naviscene_msg1), Toast.LENGTH_SHORT).show();
				
				// deciding x , y between snap and lx, ly.
				int[] RetN = null;
				
				// Picks snapped or raw coordinates by the same rule as the distance, then converts
				// both to ints through HelperUtil.parseVersionNumbers; RetN[0] and RetN[1] become
				// the destination X and Y.
				if(m_drawobj.snaplx != 0 && m_drawobj.snaply != 0){
					RetN = HelperUtil.parseVersionNumbers(String.valueOf(m_drawobj.snaplx), String.valueOf(m_drawobj.snaply));
				}
				else{
					RetN = HelperUtil.parseVersionNumbers(String.valueOf(m_drawobj.lx), String.valueOf(m_drawobj.ly));
				}
				
				javaSMyPOIInfo POIinfo = new javaSMyPOIInfo();
				POIinfo.wszName = m_drawobj.message;
				// RetN must hold at least two numbers, or the indexing here throws.
				POIinfo.pntGIS_X = RetN[0];
				POIinfo.pntGIS_Y = RetN[1];
				POIinfo.wszAddr = m_drawobj.address;
				POIinfo.wszCity = m_drawobj.city;
				POIinfo.wszTown = m_drawobj.town;
				// The destination is set before navigation starts, then the navigation screen
				// opens.
				PapagoJNI.Jni_MyPOINavigation(POIinfo);
				PapagoJNI.Jni_StartNavigation();
				
				Intent intent = new Intent();
				intent.setClass(MapView_Event.this, NaviScene_Ultima.class);
				// CLEAR_TOP with SINGLE_TOP reuses a NaviScene_Ultima already in the task and
				// closes the screens above it; finish then closes this screen too.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				
				return;
			}
		});
		// An empty comment count shows as "0".
		String totalmsg = "0";
		if(m_drawobj.commentscount.length() > 0)
			totalmsg = m_drawobj.commentscount;
		((Button)MY_EVENT_Window.findViewById(R.id.Ultima_Btn_Message)).setText(totalmsg + getString(R.string.ids_string_ultima_messages));
		((Button)MY_EVENT_Window.findViewById(R.id.Ultima_Btn_Message)).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				
				// Report Log for Private Analytic.
				Label NewLabel = new Label();
				NewLabel.first = "function";
				NewLabel.second = "paevent_writemessage";
				PapagoJNI.Ultima_OOM_API.addBreadCrumb(NewLabel);				
				
				Intent intent = new Intent();
				intent.setClass(MapView_Event.this, Ultima_PPGEventMessage.class);
				intent.putExtra("eventobj" , m_drawobj);
				// The result comes back to onActivityResult, which redraws the panel with the new
				// comment count.
				startActivityForResult(intent, ResponseEvent);
			}
		});
		
	
		// Sends a thanks action and disables the button, so one panel cannot send it twice.
		m_h_Mapview.h_viewholder.Ultima_Btn_Like.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				DoUltimeProc(Ulitma_ACTION_ACTION_AN_EVENT_LIKE);
				m_h_Mapview.h_viewholder.Ultima_Btn_Like.setEnabled(false);
				m_h_Mapview.h_viewholder.Ultima_Btn_Like.setBackgroundResource(R.drawable.ultima_btn2);
			}
		});
		
		// On the user's own event, matched case-insensitively against Ultima_gid, both buttons are
		// made unclickable and grey, and the like icon switches to its second form.
		if(m_drawobj.reporterid.equalsIgnoreCase(PapagoJNI.Ultima_gid) == true )
		{
			m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setClickable(false);
			m_h_Mapview.h_viewholder.Ultima_Btn_Like.setClickable(false);
			
			m_h_Mapview.h_viewholder.Ultima_Btn_Cancel.setBackgroundResource(R.drawable.ultima_btn2);
			m_h_Mapview.h_viewholder.Ultima_Btn_Like.setBackgroundResource(R.drawable.ultima_btn2);
			
			m_h_Mapview.h_viewholder.Ultima_Btn_Like.setImageResource(R.drawable.ultima_btn_icon_event_like2);
		}
		// The panel is added after every view is filled, so it appears complete.
		m_ll_rootlayout.addView(MY_EVENT_Window);
	}
	/**
	 * Moves the map's target to the event, with the same snapped-or-raw coordinate rule as the
	 * distance.
	 */
	public void Empty(View v)
	{
		javaSPoint j_sPoint_tmp = new javaSPoint();

		if(m_drawobj.snaplx != 0 && m_drawobj.snaply != 0)
		{
			j_sPoint_tmp.Pntx = (int) m_drawobj.snaplx;
			j_sPoint_tmp.Pnty = (int) m_drawobj.snaply;
		}
		else
		{
			j_sPoint_tmp.Pntx = (int) m_drawobj.lx;
			j_sPoint_tmp.Pnty = (int) m_drawobj.ly;
		}
	
		PapagoJNI.Jni_SetMapMoveTarget(j_sPoint_tmp);
	}
	
	/**
	 * Half-open test: left and top are inside, right and bottom are outside; with rect
	 * (0,0,100,100) point (0,0) is in but (100,50) is not.
	 */
	private boolean inPtInRect(Rect rc, Point pt)
	{
		if(rc.left <= pt.x && rc.right > pt.x && rc.top <= pt.y && rc.bottom > pt.y)
			return true;
		return false;
	}	
	
/**
 * Builds a map marker drawable name from the type's png name, a prefix and a pressed suffix, then
 * looks up its id.
 */
private int getMapIconID(String type, boolean bFlag, boolean bPressed){
    	
    	String strTmp = "";
    	boolean strFlag = false;
    	String[] ids_native_eventtype_array = getResources().getStringArray(R.array.ids_native_eventtype);
    	String[] ids_native_eventtype_png_name = getResources().getStringArray(R.array.ids_native_eventtype_to_png);
    	
    	// Same parallel-array, case-sensitive lookup as getIconID; an unknown type uses "all".
    	for(int i = 0; i < ids_native_eventtype_array.length; i++){
    		
    		if(type.equals(ids_native_eventtype_array[i])){
    			strTmp = ids_native_eventtype_png_name[i];
    			strFlag = true;
    			break;
    		}
    	}
    	
    	if(strFlag == false){
    		strTmp = "all";
    	}
    	
    	String StrPictureName = "";
    	
    	// bFlag selects the "map_file_" set; ShowEventView passes true when the event has a photo.
    	if(bFlag){
    		// map_file_xxxx
    		StrPictureName = "map_file_" + strTmp;
    	}
    	else{
    		// map_XXX
    		StrPictureName = "map_" + strTmp;
    	}
    	
    	// Pressed variants end in "2", e.g. png name "x" with a photo and pressed gives
    	// "map_file_x2".
    	if(bPressed){
    		StrPictureName = StrPictureName + "2";
    	}
    	
    	strTmp = StrPictureName;
    	
		return getResources().getIdentifier(strTmp, "drawable",getPackageName());
    }
    /**
     * Places, moves or removes the event's marker over the map: its screen point comes from the
     * native engine, and it is drawn only inside the root layout and below the info panel.
     */
    private void ShowEventView()
	{
		// Does nothing until onCreate has loaded the event and initUI has bound the root layout.
		if(m_drawobj != null &&  m_ll_rootlayout != null)
		{
			// 若事件包含車速 , 需繪製特別標牌 , 識別字串
			String SpeedEventTag[] 			= {"jam",	  "jam_moderate",     "jam_heavy", 	   "jam_standstill"};
			// Parallel to SpeedEventTag: the entry at the same index is the background drawn
			// behind the speed text.
			String SpeedEventDrawable_Tag[] = {"ultima_bg_jam_default_moderate", "ultima_bg_jam_mild", "ultima_bg_jam_default_moderate", "ultima_bg_jam_serious"}; 
			
			boolean InputSpeedIcon = false;
			String StrSpeed = "";
			int i =0;

			for(i =0 ; i<SpeedEventTag.length ; i++)
			{
				// The speed sits between the marker "時速 : " and "km/h"; the marker is five
				// characters long, hence the +5. For "報告內容 : 時速 : 100km/h" this gives "100". Only
				// the four jam types are checked, and only when the marker is present with "km/h" after it.
				if(m_drawobj.type.equalsIgnoreCase(SpeedEventTag[i]) == true && m_drawobj.message.indexOf("時速 : ") >= 0
						&& m_drawobj.message.indexOf("km/h") >= m_drawobj.message.indexOf("時速 : ") + 5)
				{
					// example string = "報告內容 : 時速 : 100km/h"
					StrSpeed = m_drawobj.message.substring(m_drawobj.message.indexOf("時速 : ") + 5 ,m_drawobj.message.indexOf("km/h")); 
					InputSpeedIcon = true;
					break;
				}
			}
			
			javaSPoint srcPoint ;
			Point srcPoint_android = null;
			srcPoint = new javaSPoint();

			// Same snapped-or-raw choice as the info panel, so the marker and the distance refer
			// to one point.
			if(m_drawobj.snaplx != 0 && m_drawobj.snaply != 0){
				srcPoint.Pntx = (int) m_drawobj.snaplx;
				srcPoint.Pnty = (int) m_drawobj.snaply;
			}
			else{
				srcPoint.Pntx = (int) m_drawobj.lx;
				srcPoint.Pnty = (int) m_drawobj.ly;
			}

			// Converts the map coordinate to a screen pixel position.
			javaSPoint ptMapObj = PapagoJNI.Jni_GetSrnCoordinateByJava(srcPoint);

			// 繪製節點事件
			View add_event = null;
			// Finds the info panel by the lx + ly tag set in ShowEventUpdateView; if it is not
			// found, the last measured height is kept.
			add_event = m_ll_rootlayout.findViewWithTag(m_drawobj.lx+m_drawobj.ly);
			
			if(add_event != null)
			{
				m_nViewHeight = add_event.getHeight();
			}
			
			int[] location = new int[2];
			m_ll_rootlayout.getLocationOnScreen(location);

			srcPoint_android = new Point(ptMapObj.Pntx, ptMapObj.Pnty);
			
			// The root layout's visible rect and the point from the native engine are compared as
			// screen-space coordinates.
			Rect rc = new Rect();
			m_ll_rootlayout.getGlobalVisibleRect(rc);

			if(inPtInRect(rc, srcPoint_android) == true )// 如果事件座標落在螢幕內 , 進行繪製
			{
				View list_view = null;
				list_view = m_ll_rootlayout.findViewWithTag(m_drawobj.paeventid);
				// A marker tagged with the event id already exists, so it is only moved, using the
				// cached sizes.
				if(list_view != null)
				{
					int m_nPaEventSize_W_Tmp;
					int m_nPaEventSize_H_Tmp;
					if(InputSpeedIcon)
					{
						// Negative cached sizes count as 0.
						m_nPaEventSize_W_Tmp = m_nPaEventSpeedSize_W>0?m_nPaEventSpeedSize_W:0;
						m_nPaEventSize_H_Tmp = m_nPaEventSpeedSize_H>0?m_nPaEventSpeedSize_H:0;
					}
					else
					{
						m_nPaEventSize_W_Tmp = m_nPaEventSize_W>0?m_nPaEventSize_W:0;
						m_nPaEventSize_H_Tmp = m_nPaEventSize_H>0?m_nPaEventSize_H:0;
					}
					
					/**
					 * UPDATE PA EVENT
					 */
					if(ptMapObj.Pntx - (m_nPaEventSize_W_Tmp/2) > 0 && (ptMapObj.Pnty - m_nPaEventSize_H_Tmp) > m_nViewHeight)
					{
						// Example: point (300,800), icon 60x80 and panel height 500 give left 270
						// > 0 and top 720 > 500, so the marker spans (270,720)-(330,800), its
						// bottom centre on the point.
						list_view.layout(ptMapObj.Pntx - (m_nPaEventSize_W_Tmp/2), ptMapObj.Pnty - m_nPaEventSize_H_Tmp , ptMapObj.Pntx + (m_nPaEventSize_W_Tmp/2), ptMapObj.Pnty);
						list_view.setVisibility(View.VISIBLE);
					}
					else
					{
						list_view.setVisibility(View.INVISIBLE);
					}						

				}
				else
				{
					// Both marker drawables come from getMapIconID, with the photo flag taken from
					// whether photo_url is non-empty.
					Drawable iconDrawable = getResources().getDrawable(getMapIconID(m_drawobj.type, m_drawobj.photo_url.length()!=0, false));
					Drawable PressedDrawable = getResources().getDrawable(getMapIconID(m_drawobj.type, m_drawobj.photo_url.length()!=0, true));
					int m_nPaEventSize_W_Tmp;
					int m_nPaEventSize_H_Tmp;
					
					if(InputSpeedIcon)
					{
						// After the speed-parse loop breaks, i still holds the matched index, so
						// it selects the matching background; without a match this branch is not
						// reached.
						int nResId = getResources().getIdentifier(SpeedEventDrawable_Tag[i], "drawable",getPackageName());
						if(nResId > 0){
							iconDrawable = getResources().getDrawable(nResId);
						}

						// Width and height are cached from the bitmap of the speed drawable; if
						// the conversion yields null, the earlier cached sizes are kept.
						Bitmap inputBmp = PapagoJNI.drawable2Bitmap(iconDrawable);
						if(inputBmp != null)
						{
							if(m_nPaEventSpeedSize_W != PapagoJNI.drawable2Bitmap(iconDrawable).getWidth())
							{
								m_nPaEventSpeedSize_W =  PapagoJNI.drawable2Bitmap(iconDrawable).getWidth();
							}
							
							if(m_nPaEventSpeedSize_H != PapagoJNI.drawable2Bitmap(iconDrawable).getHeight())
							{
								m_nPaEventSpeedSize_H =  PapagoJNI.drawable2Bitmap(iconDrawable).getHeight();
							}
						}
						// Sizes are read back from the fields, so a failed bitmap conversion uses
						// whatever was cached before.
						m_nPaEventSize_W_Tmp = m_nPaEventSpeedSize_W;
						m_nPaEventSize_H_Tmp = m_nPaEventSpeedSize_H;
					}
					else
					{
						// This cast requires the marker icon to be a BitmapDrawable.
						BitmapDrawable bd_tmp = (BitmapDrawable) iconDrawable;
						if(m_nPaEventSize_W != bd_tmp.getBitmap().getWidth())
						{
							m_nPaEventSize_W =  bd_tmp.getBitmap().getWidth();
						}
						
						if(m_nPaEventSize_H != bd_tmp.getBitmap().getHeight())
						{
							m_nPaEventSize_H =  bd_tmp.getBitmap().getHeight();
						}
						m_nPaEventSize_W_Tmp = m_nPaEventSize_W;
						m_nPaEventSize_H_Tmp = m_nPaEventSize_H;
					}
					
					// The same on-screen test as for a moved marker: left edge right of 0 and top
					// edge below the info panel.
					if(ptMapObj.Pntx - (m_nPaEventSize_W_Tmp/2) > 0 && (ptMapObj.Pnty - m_nPaEventSize_H_Tmp) > m_nViewHeight)
					{
						View m_eventview = null;
						if(InputSpeedIcon)
						{
							// A speed marker is a TextView such as " 100 \n km/h " in white 20sp,
							// drawn over the speed background and sized to it.
							m_eventview = new TextView(this);
							LinearLayout.LayoutParams lp =  new  LinearLayout.LayoutParams(m_nPaEventSize_W_Tmp, m_nPaEventSize_H_Tmp );
							lp.setMargins(ptMapObj.Pntx - (m_nPaEventSize_W_Tmp/2), ptMapObj.Pnty - m_nPaEventSize_H_Tmp , 0, 0);
					
							// init SPEED INFORMATION!
							((TextView)m_eventview).setText(" " + StrSpeed + " " + "\n km/h ");
							
							// The event id tag is how the next pass finds this marker to move it.
							m_eventview.setTag(m_drawobj.paeventid);
							
							((TextView)m_eventview).setBackgroundDrawable(iconDrawable);
							((TextView)m_eventview).setTextColor(0xFFFFFFFF);
							((TextView)m_eventview).setTextSize(20);
							((TextView)m_eventview).setGravity(Gravity.CENTER);
							m_eventview.setLayoutParams(lp);
							// Created hidden; a later pass shows it once layout() places it.
							m_eventview.setVisibility(View.INVISIBLE);
							m_ll_rootlayout.addView(m_eventview);
							
						}
						else
						{
							LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The normal marker is inflated from a layout, wraps its content and
							// is placed by its left and top margins.
							m_eventview = inflater.inflate(R.layout.ultima_naviscene_pop_event, null);
							
							LinearLayout.LayoutParams lp =  new  LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							// Margins put the icon's bottom centre on the event point, as in the
							// move branch.
							lp.setMargins(ptMapObj.Pntx - (m_nPaEventSize_W_Tmp/2), ptMapObj.Pnty - m_nPaEventSize_H_Tmp, 0, 0);
							m_eventview.setLayoutParams(lp);
							m_eventview.setTag(m_drawobj.paeventid);
							
							((ImageView)m_eventview.findViewById(R.id.iv_pop_event_img)).setImageDrawable(iconDrawable);
							
							m_ll_rootlayout.addView(m_eventview);
						}
						
						// On tap, walks Ultima_PALocation.paEvents and stops at the first entry
						// whose id equals this view's tag, ignoring case.
						m_eventview.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) 
							{
								int i = 0;
								// v.getTag() is the event id set when the marker was created.
								for(i = 0 ; i < PapagoJNI.Ultima_PALocation.paEvents.size(); i++)
								{
									if(PapagoJNI.Ultima_PALocation.paEvents.get(i).paeventid.equalsIgnoreCase(v.getTag().toString()) == true )
									{
										break;
									}
								}
							}
						});
					}

				}
			}
			else //list out!
			{
				// When the point leaves the visible area the marker is removed, so it is created
				// afresh when the point comes back.
				View list_view = m_ll_rootlayout.findViewWithTag(m_drawobj.paeventid);
				if(list_view != null)
				{
					list_view.setVisibility(View.INVISIBLE);
					m_ll_rootlayout.removeView(list_view);
				}
			}
		}	
	}
	
	/**
	 * 放大.
	 * @param v View.
	 */
	public void onMapviewZoomInClick(View v){
		// One zoom step per click; holding the button is handled by the touch listeners and
		// updateTimer.
		PapagoJNI.Jni_NaviZoomIn();
	}
	
	/**
	 * 縮小.
	 * @param v View.
	 */
	public void onMapviewZoomOutClick(View v){
		// One zoom-out step per click.
		PapagoJNI.Jni_NaviZoomOut();
	}
	
	// Initial Methods
	void uninit()
	{
		// Detaches the shared bitmap view from any parent other than the map frame; the reference
		// is cleared only when the view had a parent.
		if(ShareBitmapView.getParent() != null)
		{
			if(ShareBitmapView.getParent() != m_fl_mapview)
				((ViewGroup)ShareBitmapView.getParent()).removeView(ShareBitmapView);
			ShareBitmapView = null;
		}	
		
		// Drops the map frame reference so it is not held after destroy.
		if(m_fl_mapview != null)
		{
			m_fl_mapview = null;
		}
	}
	
	/**
	 * Replaces the content view, moves the shared bitmap view into the new map frame, binds the
	 * zoom buttons and builds the info panel.
	 */
	void initUI()
	{
		
		// A fresh holder matches the fresh content view set next.
		m_h_Mapview = new MapView_Normal_Holder();
		// setContentView discards all earlier views, markers and info panel included, so they are
		// rebuilt from here.
		setContentView(R.layout.s1_mapview_event);

		m_fl_mapview = (FrameLayout)findViewById(R.id.fl_mapview);
		m_ll_rootlayout = (LinearLayout)findViewById(R.id.ll_rootlayout);
		// These metrics are local; ShowEventUpdateView still sizes its panel from the dsp field
		// set in onCreate.
		DisplayMetrics dsp = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dsp);
	
		// Created once and reused, so the bitmap view survives layout rebuilds.
		if(ShareBitmapView == null)
		{
			ShareBitmapView = new BitmapMapViewEvent(this);
		}

		// A bitmap view still attached to a frame from an older layout is detached first; addView
		// throws for a child that already has a parent.
		if(ShareBitmapView.getParent() != null)
		{
			if(ShareBitmapView.getParent() != m_fl_mapview)
				((ViewGroup)ShareBitmapView.getParent()).removeView(ShareBitmapView);
		}	
		// Fills the new map frame with the bitmap view.
		if(ShareBitmapView.getParent() == null)
		{		
			m_fl_mapview.addView(ShareBitmapView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		// Hands the handler over again after each rebuild, so marker and zoom-button updates reach
		// this screen.
		ShareBitmapView.SetHandler(ProcessHandler);
		
		// Initial 
		getMapViewHolder();
		
		ShowEventUpdateView();
	}
	
	/**
	 * 取得放大縮小按鈕的Holder, 並設定長按連續縮放.
	 */
	private void getMapViewHolder(){
		
		// The zoom buttons are looked up inside their own container in the current layout.
		View zoomView = findViewById(R.id.rl_mapview_zoom_event);
		m_h_Mapview.h_zoombtn.bt_ZoomIn = (ImageView) zoomView.findViewById(R.id.bt_mapview_zoomin);
		m_h_Mapview.h_zoombtn.bt_ZoomOut = (ImageView) zoomView.findViewById(R.id.bt_mapview_zoomout);
		// Touch listeners rather than click listeners are used so that press and hold can drive
		// updateTimer.
		m_h_Mapview.h_zoombtn.bt_ZoomIn.setOnTouchListener(new OnZoomInTouchListener());
		m_h_Mapview.h_zoombtn.bt_ZoomOut.setOnTouchListener(new OnZoomOutTouchListener());
	}
	
	/**
	 * 如果地圖放大到極限,放大按鈕就不能按.
	 * 如果地圖縮小到極限,縮小按鈕就不能按.
	 * Update Zoom
	 * @param CurrScale 當前縮放Scale
	 * @param MaxScale 最大縮放Scale
	 */
	private void updateZoomBtn(int CurrScale, int MaxScale){
		
		// Scale 0 disables zoom in and scale == MaxScale disables zoom out; if MaxScale is also 0,
		// the first case wins. Any other scale enables both.
		if(CurrScale == 0){
			
			if(m_h_Mapview.h_zoombtn.bt_ZoomIn != null){
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(false);
			}
			if(m_h_Mapview.h_zoombtn.bt_ZoomOut != null){
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(true);
			}
		}
		else if(CurrScale == MaxScale){
			
			// At the maximum scale zoom out is disabled and zoom in stays enabled.
			if(m_h_Mapview.h_zoombtn.bt_ZoomIn != null){
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(true);
			}
			if(m_h_Mapview.h_zoombtn.bt_ZoomOut != null){
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(false);
			}
		}
		else{
			
			if(m_h_Mapview.h_zoombtn.bt_ZoomIn != null){
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(true);
			}
			if(m_h_Mapview.h_zoombtn.bt_ZoomOut != null){
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(true);
			}
		}
	}
	
	/**
	 * 放大縮小按鈕Holder.
	 */
	private class MapView_ZoomBtn_Holder{
		/**
		 * Zoom buttons for the current layout; null until getMapViewHolder binds them.
		 */
		ImageView bt_ZoomIn = null;
		ImageView bt_ZoomOut = null;
	}
	
	/**
	 * View references of the info panel, replaced every time ShowEventUpdateView runs.
	 */
	private class MapView_ViewHolder
	{
		ImageView   Ultima_MyEvenets_ICON = null;
		TextView 	Ultima_MyEvenets_City = null;
		TextView  	Ultima_MyEvenets_Town = null;
		TextView  	Ultima_MyEvenets_Address = null;
		TextView  	Ultima_MyEvenets_TYPE = null;
		TextView  	Ultima_MyEvenets_DIST = null;
		TextView  	Ultima_MyEvenets_Message = null;
		TextView  	Ultima_MyEvenets_WHO_and_Time = null;
		
		Button		Ultima_Btn_Cancel = null;
		Button		Ultima_Btn_NaviToEvent = null;
		ImageButton Ultima_Btn_Like = null;
	}
	
	/**
	 * 地圖頁面Holder包含放大縮小Holder + MapView上工具列Holder
	 */
	private class MapView_Normal_Holder{
		/**
		 * Both inner holders are created with the outer one, so their fields are reachable though
		 * possibly still null.
		 */
		MapView_ZoomBtn_Holder h_zoombtn = new MapView_ZoomBtn_Holder();
		MapView_ViewHolder h_viewholder = new MapView_ViewHolder();
	}
	
	/**
	 * Down starts continuous zoom through updateTimer and up or cancel stops it. Returning false
	 * leaves the rest of the touch handling to the view.
	 */
	class OnZoomInTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View view, MotionEvent motionevent) 
		{
			if (motionevent.getAction() == MotionEvent.ACTION_DOWN)
			{		
				nPanModeLongPressStatus=1;
			}
			else if (motionevent.getAction() == MotionEvent.ACTION_UP || motionevent.getAction() == MotionEvent.ACTION_CANCEL)
			{
				nPanModeLongPressStatus= -1;
			}

			return false;
		}
	}

	/**
	 * Mirror of OnZoomInTouchListener, setting state 2 so updateTimer zooms out while the button
	 * is held.
	 */
	class OnZoomOutTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View view, MotionEvent motionevent) 
		{
			if (motionevent.getAction() == MotionEvent.ACTION_DOWN)
			{		
				nPanModeLongPressStatus=2;
			}
			else if (motionevent.getAction() == MotionEvent.ACTION_UP || motionevent.getAction() == MotionEvent.ACTION_CANCEL)
			{
				nPanModeLongPressStatus= -1;
			}

			return false;
		}
	}
	
	 /**
	  * Sends an event action to the server API with the token and UpdateEventID; for a like it
	  * also raises the thanks count in the cached event lists.
	  */
	 private void DoUltimeProc(int Action){
	    	switch(Action)
	    	{
	    	// 取消事件
	    	case Ulitma_ACTION_ACTION_AN_EVENT_CANCEL:
	    		// The cancel request sends only the action; no local list changes here.
	    		PapagoJNI.Ultima_OOM_API.sendEventAction(PapagoJNI.Ultima_token, UpdateEventID, "cancel");
	    		break;
			
	    	case Ulitma_ACTION_ACTION_AN_EVENT_LIKE:
	    		PapagoJNI.Ultima_OOM_API.sendEventAction(PapagoJNI.Ultima_token, UpdateEventID, "thanks");
	    		// Reads the event again from the intent; this local hides the m_drawobj field
	    		// within this case.
	    		EventInfo m_drawobj = (EventInfo)getIntent().getExtras().get("eventobj");
	    		
	    		int i;
	    		boolean TakeOK = false;
	    		// The lists are searched in order jam, accident, hazard, police, camera,
	    		// restaurant, chat, and only the first matching id, ignoring case, is updated;
	    		// here the TakeOK test ends the loop instead of a break.
	    		for(i=0;(i<PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.size() && TakeOK== false); i++)
	    		{
	    			if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.get(i).paeventid) == true)
	    			{
	    				String Little = "";
	    				Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.get(i).getthankscount;
	    				// The count is kept as a string, e.g. "4" becomes "5"; a non-numeric count
	    				// makes Integer.valueOf throw NumberFormatException.
	    				int LittleNumber = Integer.valueOf(Little).intValue();
	    				LittleNumber += 1;
	    				PapagoJNI.Ultima_RecentlyPAEvents_Info.jamList.get(i).getthankscount = String.valueOf(LittleNumber);
	    				
	    				TakeOK = true;
	    			}
	    		}
	    		
	    		// Each later list is searched only when no earlier list held the event.
	    		if(TakeOK == false )
	    		{
	    			for(i=0;i<PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.size(); i++)
	    			{
	    				if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.get(i).paeventid) == true)
	    				{
	    					String Little = "";
	    					Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.get(i).getthankscount;
	    					int LittleNumber = Integer.valueOf(Little).intValue();
	    					LittleNumber += 1;
	    					PapagoJNI.Ultima_RecentlyPAEvents_Info.accidentList.get(i).getthankscount = String.valueOf(LittleNumber);
	    					
	    					TakeOK = true;
	    					break;
	    				}
	    			}
	    		}
	    		if(TakeOK == false)
	    		{
	    			for(i=0;i<PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.size(); i++)
	    			{
	    				if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.get(i).paeventid) == true)
	    				{
	    					String Little = "";
	    					Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.get(i).getthankscount;
	    					int LittleNumber = Integer.valueOf(Little).intValue();
	    					LittleNumber += 1;
	    					PapagoJNI.Ultima_RecentlyPAEvents_Info.hazardList.get(i).getthankscount = String.valueOf(LittleNumber);
	    					
	    					TakeOK = true;
	    					break;
	    				}
	    			}
	    		}
	    		if(TakeOK == false )
	    		{
	    			for(i=0;i<PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.size(); i++)
	    			{
	    				if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.get(i).paeventid) == true)
	    				{
	    					String Little = "";
	    					Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.get(i).getthankscount;
	    					int LittleNumber = Integer.valueOf(Little).intValue();
	    					LittleNumber += 1;
	    					PapagoJNI.Ultima_RecentlyPAEvents_Info.policeList.get(i).getthankscount = String.valueOf(LittleNumber);
	    					
	    					TakeOK = true;
	    					break;
	    				}
	    			}
	    		}
	    		if(TakeOK == false )
	    		{
	    			for(i=0;i<PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.size(); i++)
	    			{
	    				if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.get(i).paeventid) == true)
	    				{
	    					String Little = "";
	    					Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.get(i).getthankscount;
	    					int LittleNumber = Integer.valueOf(Little).intValue();
	    					LittleNumber += 1;
	    					PapagoJNI.Ultima_RecentlyPAEvents_Info.cameraList.get(i).getthankscount = String.valueOf(LittleNumber);
	    					
	    					TakeOK = true;
	    					break;
	    				}
	    			}
	    		}
	    		if(TakeOK == false )
	    		{
	    			for(i=0;i<PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.size(); i++)
	    			{
	    				if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.get(i).paeventid) == true)
	    				{
	    					String Little = "";
	    					Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.get(i).getthankscount;
	    					int LittleNumber = Integer.valueOf(Little).intValue();
	    					LittleNumber += 1;
	    					PapagoJNI.Ultima_RecentlyPAEvents_Info.restaurantList.get(i).getthankscount = String.valueOf(LittleNumber);
	    					
	    					TakeOK = true;
	    					break;
	    				}
	    			}
	    		}
	    		if(TakeOK == false )
	    		{
	    			for(i=0;i<PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.size(); i++)
	    			{
	    				if(m_drawobj.paeventid.equalsIgnoreCase(PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.get(i).paeventid) == true)
	    				{
	    					String Little = "";
	    					Little = PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.get(i).getthankscount;
	    					int LittleNumber = Integer.valueOf(Little).intValue();
	    					LittleNumber += 1;
	    					PapagoJNI.Ultima_RecentlyPAEvents_Info.chatList.get(i).getthankscount = String.valueOf(LittleNumber);
	    					
	    					TakeOK = true;
	    					break;
	    				}
	    			}
	    		}
	    		// An event found in none of the lists still had its thanks action sent.
	    		break;
	    		
			default:
				break;
	    	}
	    }
}
