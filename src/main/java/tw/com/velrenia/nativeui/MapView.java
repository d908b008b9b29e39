/*
 * Hosts a map screen whose picture comes from a single shared bitmap view driven by native code
 * through PapagoJNI. One- and two-finger touches are forwarded to that native side, and an info
 * bar with an optional call button shows the selected place. The place comes either from the
 * intent extras "mypoiobj" or "gisobj", or from the native push pin once the user has touched the
 * map. Toolbar buttons recenter, open a start/target dialog, search nearby, add a favourite and
 * zoom. A 100 ms handler loop keeps the zoom buttons current and repeats zooming while one is
 * held. onResume attaches the view and wires every button, and onStop halts the loop.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.StringTokenizer;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.nativeui.s1.MainMenu_S1;

/**
 * State is shared between the touch path, the toolbar listeners and the dialogs: m_bIsTouchPoi
 * decides whether the push pin or the intent extras supply the point they act on.
 */
public class MapView extends PPGBaseActivity
{
	/**
	 * Receives the shared native bitmap view in onResume and is cleared in onDestroy.
	 */
	private FrameLayout    mapview = null;
	/**
	 * Receives every touch event before onTouchEvent does its own handling.
	 */
	GestureDetector gestureDetector = null;
	
	// Pop-up window
	private PopupWindow mPopupWindow = null;
	private TextView mPopupText      = null;
	/**
	 * Keeps the popup's touch interceptor from calling showDialog again for every event of one
	 * gesture; it is reset when the dialog is cancelled or an item is picked.
	 */
	private boolean dialogisshow     = false;
	
	/**
	 * Angle in degrees between the two fingers when the second finger went down.
	 */
	private float oldAngle;
	/**
	 * Change in angle since the second finger went down, for example 45 now minus 30 at start
	 * gives 15.
	 */
	private float lastAngle;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_SHOW_SELECT_ITEM = 101;
	private static final int DIALOG_ROUTE_SET_AS     = 102;
	
	//Multi-Touch
	private boolean m_bIsMultiTouchMove = false;
	/**
	 * Set when one of two fingers lifts, so the finger left on the screen is not sent to native
	 * code as a drag or a release until it too lifts.
	 */
	private boolean m_bIsMultiTouchUp = false;
	
	//long press
	private int nPanModeLongPressStatus = -1;


	/**
	 * Filled from the intent extras in ShowInfoFromStart, and used as the point source until
	 * m_bIsTouchPoi becomes true.
	 */
	private javaSGisObjects m_GisObj = null;
	private javaSMyPOIInfo  m_MypoiObj = null;
	/**
	 * Becomes true after a single-finger release or the recenter button, after which nearby search
	 * and the route dialog use the native push pin instead of the extras.
	 */
	private boolean m_bIsTouchPoi = false;
	/**
	 * Scratch copy of the current place, refilled by the Set*IntoTmpMypoi methods.
	 */
	private javaSMyPOIInfo TmpMypoiObj = null;
	
	String LogTag = "MapView Log:"; 
	
	HomeKeyWatch mHomeWatcher = null;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread and
	 * may touch views.
	 */
	private final Handler handler = new Handler();
	// Refreshes the zoom buttons and keeps zooming while a zoom button is held down
	private final Runnable updateTimer = new Runnable()
	{
		// Runs every 100 ms while the activity is visible, and while a zoom button is held it adds
		// one zoom step per tick. For example, holding zoom-in for about one second gives roughly
		// ten extra steps on top of the click.
		public void run()
		{
			update();
			// nPanModeLongPressStatus is -1 when idle, 1 while zoom-in is pressed and 2 while
			// zoom-out is pressed; the zoom buttons' touch listeners set it.
			if(nPanModeLongPressStatus == 1)
			{
				PapagoJNI.Jni_NaviZoomIn();
			}
			else if(nPanModeLongPressStatus == 2)
			{
				PapagoJNI.Jni_NaviZoomOut();
			}
			// Reposting itself keeps the loop going until removeCallbacks in onStop or onResume.
			handler.postDelayed(this, 100);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Registers this activity in the app-wide list; onDestroy removes it.
		Papago.activities.add(this);

		// Keeps the display on while the map is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Native code gets the display size and refreshes its layout before the content view is
		// inflated and the bitmap layout is set.
		PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
		PapagoJNI.jniUpdateLayout();

		setContentView(R.layout.mapview);
		mapview = (FrameLayout)this.findViewById(R.id.framelayout_mapview);
		PapagoJNI.setBitMaplayout();
		
		// Its listener returns true from onDown, so the detector keeps tracking each gesture.
		gestureDetector = new GestureDetector(this, new GestureListener());
		
		// HomeKey Listener
		mHomeWatcher = new HomeKeyWatch(this);
		// Home, long home and power presses are all handled by the same DoPressHomeProcess call.
		mHomeWatcher.setOnHomePressedListener(new HomeKeyWatch.OnHomePressedListener()
		{
			@Override
			public void onHomePressed()
			{
				HelperUtil.logInfo(LogTag, "onHomePressed");
				DoPressHomeProcess();
			}
			@Override
			public void onHomeLongPressed()
			{
				HelperUtil.logInfo(LogTag, "onHomeLongPressed");
				DoPressHomeProcess();
			}
			@Override
			public void onPowerPressed()
			{
				HelperUtil.logInfo(LogTag, "onPowerPressed");
				DoPressHomeProcess();
			}
		});
		// Watching stays active until stopWatch in onDestroy.
		mHomeWatcher.startWatch();
	}

	/**
	 * Lazily creates the scratch object and resets its strings to "" and its numbers to 0. Fields
	 * that a later copy skips therefore never keep values from an earlier place.
	 */
	void SetTmpMypoiObjClear()
	{
		if(TmpMypoiObj == null)
			TmpMypoiObj = new javaSMyPOIInfo();
		TmpMypoiObj.wszName = "";
		TmpMypoiObj.wszTel = "";
		TmpMypoiObj.wszAddr = "";
		TmpMypoiObj.pntGIS_X = 0;
		TmpMypoiObj.pntGIS_Y = 0;
		TmpMypoiObj.nLayerIndex = 0;
	}
	
	/**
	 * Copies only non-empty strings, so an empty source field stays "". Coordinates are always
	 * copied and nLayerIndex stays 0. Each string must be non-null, since length() is called on
	 * it.
	 */
	void SetMypoiObjIntoTmpMypoi(javaSMyPOIInfo mypoi)
	{
		SetTmpMypoiObjClear();
		if(mypoi.wszName.length()>0)
			TmpMypoiObj.wszName = mypoi.wszName;
		if(mypoi.wszAddr.length()>0)
			TmpMypoiObj.wszAddr = mypoi.wszAddr;
		if(mypoi.wszTel.length()>0)
			TmpMypoiObj.wszTel = mypoi.wszTel;
		TmpMypoiObj.pntGIS_X = mypoi.pntGIS_X;
		TmpMypoiObj.pntGIS_Y = mypoi.pntGIS_Y;
	}
	
	/**
	 * Splits on a literal '|' (escaped because split takes a regex). One piece sets the name, two
	 * set name and address, and three set name, address and phone; more pieces set no strings.
	 * Trailing empty pieces are dropped, so "Cafe||" yields one piece and the whole raw "Cafe||"
	 * becomes the name.
	 */
	void SetGisObjIntoTmpMypoi(javaSGisObjects gisobj)
	{
		SetTmpMypoiObjClear();
		String s[] = gisobj.wcsName.split("\\|");
		if(s.length == 1)
		{
			if(gisobj.wcsName.length()>0)
				TmpMypoiObj.wszName = gisobj.wcsName;
		}
		else if(s.length == 2)
		{
			TmpMypoiObj.wszName = s[0];
			TmpMypoiObj.wszAddr = s[1];
		}
		else if(s.length == 3)
		{
			TmpMypoiObj.wszName = s[0];
			TmpMypoiObj.wszAddr = s[1];
			TmpMypoiObj.wszTel = s[2];
		}
		TmpMypoiObj.pntGIS_X = gisobj.pntPnt_X;
		TmpMypoiObj.pntGIS_Y = gisobj.pntPnt_Y;
	}
	
	/**
	 * Straight-line distance between the first two pointers, for example (0,0) and (3,4) give 5;
	 * at least two pointers are required.
	 */
	private float getDistance(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Uses atan rather than atan2, so results lie in -90 to 90 degrees and opposite directions
	 * give the same value. For example, dx 10 and dy 10 give 45.
	 */
	private float getDegree(MotionEvent event)
	{
		float X = event.getX(1) - event.getX(0);
		float Y = event.getY(1) - event.getY(0);
		
		return (float)(Math.atan(Y/X)*180.0/Math.PI);
	}
	
	/**
	 * Average of the first two pointers, for example (0,0) and (100,50) give (50,25).
	 */
	private PointF midPoint(MotionEvent event)
	{
		PointF p = new PointF();
		
		p.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
		
		return p;
	}
	
	/**
	 * Hides zoom-in at scale index 0 and zoom-out at the last index (levels minus one), and shows
	 * both otherwise. For example, with 5 levels, index 4 hides zoom-out. With a single level,
	 * index 0 takes the first branch, so zoom-out stays visible.
	 */
	void update()
	{
		int index = PapagoJNI.Jni_GetScale();
		int total_level = PapagoJNI.Jni_GetScaleLevel()-1;

		if(index==0)
		{
			((ImageView)this.findViewById(R.id.map_pan_mode_zoom_in)).setVisibility(View.INVISIBLE);
			((ImageView)this.findViewById(R.id.map_pan_mode_zoom_out)).setVisibility(View.VISIBLE);
		}
		else if(index==total_level)
		{
			((ImageView)this.findViewById(R.id.map_pan_mode_zoom_in)).setVisibility(View.VISIBLE);
			((ImageView)this.findViewById(R.id.map_pan_mode_zoom_out)).setVisibility(View.INVISIBLE);
		}
		else
		{
			((ImageView)this.findViewById(R.id.map_pan_mode_zoom_in)).setVisibility(View.VISIBLE);
			((ImageView)this.findViewById(R.id.map_pan_mode_zoom_out)).setVisibility(View.VISIBLE);
		}
			
	}
	
	
	
	/**
	 * Re-run on every resume. If both extras are present, the gisobj text and scratch data are
	 * written last and replace the mypoiobj ones.
	 */
	void ShowInfoFromStart()
	{
		SetTmpMypoiObjClear();
	    m_MypoiObj = (javaSMyPOIInfo) getIntent().getSerializableExtra("mypoiobj");
	    if(m_MypoiObj!= null)
	    {
	    	javaSPoint geoPoint = new javaSPoint();
	    	
	    	geoPoint.Pntx = m_MypoiObj.pntGIS_X;
	    	geoPoint.Pnty = m_MypoiObj.pntGIS_Y;
	    	
	    	SetMypoiObjIntoTmpMypoi(m_MypoiObj);
	    	// Without a phone number the call button is hidden, and the bar shows just the name,
	    	// or the name and address on two lines when an address exists.
	    	if(m_MypoiObj.wszTel.length()==0)
	    	{		    	
	    		((ImageView)this.findViewById(R.id.map_pan_mode_call)).setVisibility(View.INVISIBLE);
	    		if(m_MypoiObj.wszAddr.length()==0)
	    			((TextView)this.findViewById(R.id.map_info_txt)).setText(m_MypoiObj.wszName);
				else
	    			((TextView)this.findViewById(R.id.map_info_txt)).setText(m_MypoiObj.wszName + "\n"
				          + m_MypoiObj.wszAddr);
		    	
	    	}
	    	else
	    	{
	    		((TextView)this.findViewById(R.id.map_info_txt)).setText(m_MypoiObj.wszName + "\n"
				          + m_MypoiObj.wszAddr + "\n"
				          + m_MypoiObj.wszTel);
		    	((ImageView)this.findViewById(R.id.map_pan_mode_call)).setVisibility(View.VISIBLE);			
		    	((ImageView)this.findViewById(R.id.map_pan_mode_call)).setOnClickListener(new View.OnClickListener(){@Override
		    	public void onClick(View v){				
		    		// ACTION_CALL places the call directly rather than opening the dialer, which
		    		// needs the CALL_PHONE permission.
		    		Intent phone_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+m_MypoiObj.wszTel)); startActivity(phone_intent);}}); 
	    	}
	    }
	    
	    
	    m_GisObj = (javaSGisObjects) getIntent().getSerializableExtra("gisobj");
	    if(m_GisObj != null)
	    {
	    	javaSPoint geoPoint = new javaSPoint();

	    	geoPoint.Pntx = m_GisObj.pntPnt_X;
	    	geoPoint.Pnty = m_GisObj.pntPnt_X;

	    	String s="";
	    	// Unlike split, StringTokenizer skips empty pieces, so "A||C" gives two tokens and
	    	// hides the call button. Every token is followed by a newline, so the text ends with
	    	// one.
	    	StringTokenizer st = new StringTokenizer(m_GisObj.wcsName, "|");
	    	int count=0;
	    	
	    	while(st.hasMoreTokens())
	    	{
	    		count++;
	    		s += st.nextToken();
	    		s += "\n";
	    	}
	    	
			((TextView)this.findViewById(R.id.map_info_txt)).setText(s);
			// Exactly three pieces are read as name, address and phone.
			if(count==3)
			{
				((ImageView)this.findViewById(R.id.map_pan_mode_call)).setVisibility(View.VISIBLE);
				((ImageView)this.findViewById(R.id.map_pan_mode_call)).setOnClickListener(new View.OnClickListener(){@Override
				public void onClick(View v){				
				// The number is the text after the last '|', for example "A|B|123" gives "123".
				String phone = m_GisObj.wcsName.substring(m_GisObj.wcsName.lastIndexOf("|")+1, m_GisObj.wcsName.length());
				Intent phone_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone)); startActivity(phone_intent);}});	
			}
			else
			{
				((ImageView)this.findViewById(R.id.map_pan_mode_call)).setVisibility(View.INVISIBLE);
			}
			SetGisObjIntoTmpMypoi(m_GisObj);
	    }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reading the extras first ensures that m_GisObj and m_MypoiObj reflect the current intent
		// before any listener uses them.
		ShowInfoFromStart();
		
		// The bitmap view is a single shared instance, and a View can have only one parent, so it
		// is detached from any earlier screen before addView, which would otherwise throw.
		if(PapagoJNI.ShareBitmapView.getParent() != null)
	    {
	      ((ViewGroup)PapagoJNI.ShareBitmapView.getParent()).removeView(PapagoJNI.ShareBitmapView);
	    }
		
		mapview.addView(PapagoJNI.ShareBitmapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    PapagoJNI.ShareBitmapView.resume();

		((ImageView)this.findViewById(R.id.map_pan_mode_back)).setImageBitmap(Utility.readBmp(this, R.drawable.map_ipoi_location,Bitmap.Config.ALPHA_8,1));
		((ImageView)this.findViewById(R.id.map_pan_mode_startnavi)).setImageBitmap(Utility.readBmp(this, R.drawable.map_ipoi_destination,Bitmap.Config.ALPHA_8,1));
		((ImageView)this.findViewById(R.id.map_pan_mode_nearby)).setImageBitmap(Utility.readBmp(this, R.drawable.map_ipoi_nearby,Bitmap.Config.ALPHA_8,1));
		((ImageView)this.findViewById(R.id.map_pan_mode_add_mypoi)).setImageBitmap(Utility.readBmp(this, R.drawable.map_ipoi_fav,Bitmap.Config.ALPHA_8,1));
		((ImageView)this.findViewById(R.id.map_pan_mode_zoom_in)).setImageBitmap(Utility.readBmp(this, R.drawable.map_zoom_in,Bitmap.Config.ALPHA_8,1));
		((ImageView)this.findViewById(R.id.map_pan_mode_zoom_out)).setImageBitmap(Utility.readBmp(this, R.drawable.map_zoom_out,Bitmap.Config.ALPHA_8,1));
		((ImageView)this.findViewById(R.id.map_pan_mode_call)).setImageBitmap(Utility.readBmp(this, R.drawable.map_ipoi_call,Bitmap.Config.ALPHA_8,1));
				
		((ImageView)this.findViewById(R.id.map_pan_mode_back)).setOnClickListener(new OnPanBackClickListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_startnavi)).setOnClickListener(new OnStartNaviClickListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_nearby)).setOnClickListener(new OnNearbyClickListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_add_mypoi)).setOnClickListener(new OnAddPoiClickListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_zoom_in)).setOnClickListener(new OnZoomInClickListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_zoom_out)).setOnClickListener(new OnZoomOutClickListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_back)).setOnTouchListener(new OnPanBackTouchListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_startnavi)).setOnTouchListener(new OnStartNaviTouchListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_nearby)).setOnTouchListener(new OnNearbyTouchListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_add_mypoi)).setOnTouchListener(new OnAddPoiTouchListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_zoom_in)).setOnTouchListener(new OnZoomInTouchListener());
		((ImageView)this.findViewById(R.id.map_pan_mode_zoom_out)).setOnTouchListener(new OnZoomOutTouchListener());
		// Removing first keeps repeated resumes from stacking two copies of the 100 ms loop.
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
		// Only a hint; the runtime may ignore it.
		System.gc();
	}
	
    @Override    
    protected void onStop() {     
       super.onStop();
       // Stops the zoom and refresh loop while hidden; onResume starts it again.
       handler.removeCallbacks(updateTimer);
       System.gc();
    }
    
	/**
	 * Builds an uncancellable notification with id 919 whose tap reopens this activity with a
	 * custom action and FLAG_ACTIVITY_SINGLE_TOP. Existing notifications are cancelled first.
	 */
	private void NotificationStillRunning()
	{
		int icon = R.drawable.icon_logo_notification;                

		Resources res = getResources();
		Papago.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);    
		Notification noti = new Notification(R.drawable.icon_logo_notification, "PAPAGO! still running ...", System.currentTimeMillis());
		
		Intent notification_intent = new Intent(this, MapView.class);
		notification_intent.setAction("tw.com.velrenia.papago.action.FROM_NOTIFICATION");
		notification_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent contentIntent = null;
		contentIntent = PendingIntent.getActivity(this, 0,
				notification_intent,
				 PendingIntent.FLAG_IMMUTABLE);
		
    	Notification.Builder  notitit = new Notification.Builder(this); 
    	
		notitit.setContentTitle(res.getString(R.string.app_name)+" still running...")
		.setContentIntent(contentIntent)
		.setWhen(System.currentTimeMillis())
		.setSmallIcon(icon);
		
		// Replaces the Notification created above with the one from the builder.
		noti = notitit.getNotification();

		// Keep the notification from being cleared
		noti.flags |= Notification.FLAG_NO_CLEAR;
		
		if( Papago.notificationManager != null )
			Papago.notificationManager.cancelAll();
		Papago.notificationManager.notify(919, noti);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Papago.activities.remove(this);
			 		
		if(this.mPopupWindow != null)
		{
			this.mPopupWindow = null;
		}
		
		if(mapview != null)
		{
			mapview = null;
		}	
		// Must pair with startWatch in onCreate.
		mHomeWatcher.stopWatch();
		mHomeWatcher = null;		
	}

	/**
	 * Asks native code for the push pin. An empty name closes any open popup; otherwise a fresh
	 * popup is built each time and placed at (x, y) from the top-left of the map frame. Any
	 * exception is logged instead of thrown.
	 */
	void PopupWindowsMapView(float x, float y)
	{
		try
		{
			javaSMyPOIInfo obj = PapagoJNI.Jni_MapBrowserGetPushPin();
			if (obj.wszName.length() == 0)
			{
				if (mPopupWindow != null)
				{
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}
			}
			else
			{
				if(mPopupWindow != null)
				{
					mPopupWindow.dismiss();
					mPopupWindow = null;
				}			
				
				LayoutInflater inflater = LayoutInflater.from(this);
				
				final View locationview = inflater.inflate(R.layout.mapview_popwindows, null);
				
				if(mPopupWindow == null)
				{
					mPopupWindow = new PopupWindow(locationview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
					
				LinearLayout bg = (LinearLayout)locationview.findViewById(R.id.mapview_popwindows_background);
				bg.setBackgroundColor(Color.BLUE);
				
				TextView locationText = (TextView)locationview.findViewById(R.id.mapviewinfo);
				locationText.setText(obj.wszName + "\n"
				          + obj.wszAddr + "\n"
				          + obj.wszTel);
						
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				
				mPopupWindow.showAtLocation((View) this.findViewById(R.id.framelayout_mapview), Gravity.TOP|Gravity.LEFT, (int)x, (int)y);    
				// Any touch on the popup opens the item-selection dialog.
				mPopupWindow.setTouchInterceptor(new ButtonPopupWindowListener());
			}
		}
		catch(Exception e)
		{
			HelperUtil.logError("Papago", "PopupWindowsMapView " + e.toString());
			e.printStackTrace();
		}		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		gestureDetector.onTouchEvent(event);
		
		int points = event.getPointerCount();
		
		// Single-finger actions go to native code as 0 for down, 2 for move and 1 for up, with
		// view coordinates cast to int.
		if(points == 1)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{				
				// A press that arrives while a two-finger move is flagged is not sent as a new
				// drag start.
				if(!m_bIsMultiTouchMove)
			        PapagoJNI.pre_setMouseMessage(0,  (int)(event.getX()), (int)(event.getY()));
				return true;
			}
			
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// After a pinch ends, moves of the remaining finger are dropped so the map does
				// not jump.
				if(!m_bIsMultiTouchMove && !m_bIsMultiTouchUp)
					PapagoJNI.pre_setMouseMessage(2,  (int)(event.getX()), (int)(event.getY()));
				return true;
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// The release of the finger left over from a pinch only clears the flag and sends
				// no native release.
				if(m_bIsMultiTouchUp)
				{
					m_bIsMultiTouchUp = false;
				}
				else
				{
			        PapagoJNI.pre_setMouseMessage(1,  (int)(event.getX()), (int)(event.getY()));
				}
				
				// Each single-finger release switches the point source to the push pin and
				// refreshes the info bar.
				m_bIsTouchPoi = true;
				//show inform
				setMapViewInfo();
				return true;
			}						
		}
		
		else if(points == 2)
		{
			// Equal x coordinates make getDegree divide by zero, so such events are consumed here
			// and never reach the native touch handler, except when a finger lifts.
			if(event.getX(0)==event.getX(1)
					&& (event.getAction()&MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_1_UP)
			{
				HelperUtil.logError("Papago", "catch 0");
				return true;
			}
			
			// After masking, ACTION_POINTER_1_DOWN and ACTION_POINTER_1_UP equal the generic
			// pointer down and up codes, so they match whichever finger changed. Native two-finger
			// codes are 0 for start, 1 for move and 2 for end, each with both positions.
			switch(event.getAction()&MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_POINTER_1_DOWN:
				{
					m_bIsMultiTouchMove = true;
					oldAngle = getDegree(event);
			        PapagoJNI.Jni_process_touch(0,(int)(event.getX(0)), (int)(event.getY(0)),(int)(event.getX(1)), (int)(event.getY(1)));
				}
				return true;
			
				case MotionEvent.ACTION_POINTER_1_UP:
				{
					m_bIsMultiTouchUp = true;
					m_bIsMultiTouchMove = false;

			        PapagoJNI.Jni_process_touch(2,(int)(event.getX(0)), (int)(event.getY(0)),(int)(event.getX(1)), (int)(event.getY(1)));
			        // The pinch may have changed the scale, so the zoom buttons are refreshed.
			        update();
				}
				return true;
			
				case MotionEvent.ACTION_MOVE:
				{
					PapagoJNI.Jni_process_touch(1,(int)(event.getX(0)), (int)(event.getY(0)),(int)(event.getX(1)), (int)(event.getY(1)));
					
					float _fAngle = getDegree(event);
					lastAngle = _fAngle - oldAngle;
				}
				return true;

				default:
					break;
			}
		}

		// Three or more pointers, cancel events and unmatched actions go to the default handling.
		return super.onTouchEvent(event);
	}
	
	/**
	 * onDown must return true for the detector to see the rest of a gesture; long presses are
	 * ignored.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		
	    @Override
	    public boolean onDown(MotionEvent e)
	    {
	        return true;
	    }
	    
	    @Override
	    public void onLongPress(MotionEvent e)
	    {
	    }
	}
	
	public static void ShowDialog(String ids, int x, int y)
	{
		      
	}

	/**
	 * Returns false, so the popup still handles the touch normally after the dialog is requested.
	 */
	class ButtonPopupWindowListener implements View.OnTouchListener
	{
	
		public boolean onTouch(View v, MotionEvent event)
		{
			if(dialogisshow == false)
			{
				dialogisshow = true;
				showDialog(DIALOG_SHOW_SELECT_ITEM);
			}
			return false;
		}
	}
	
	/**
	 * Dialogs from showDialog are built once per id and then reused until removeDialog is called.
	 * Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_SHOW_SELECT_ITEM:
			{
				DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						dialogisshow = false;
						dialog.dismiss();
					}
				};
				
				AlertDialog.Builder b = null;
				// Resource --- get POI item's string
				final String[] menuItems = this.getResources().getStringArray(R.array.ids_BrowserMap_item);

				b = new AlertDialog.Builder(this);
				// The title comes from the native POI query, not from the push pin shown in the
				// popup.
				b.setTitle(PapagoJNI.Jni_MapBrowserGetPOI().wszName);
				b.setOnCancelListener(cancel_listener);
				b.setItems(menuItems, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int menuid)
					{
						Toast.makeText(getApplicationContext(), menuItems[menuid],
								Toast.LENGTH_SHORT).show();
						// Item positions 0 to 3 index the ids_BrowserMap_item array, so its order
						// must match these cases.
						switch (menuid)
						{
							case 0: // Navigation
							{
								PapagoJNI.Jni_MapBrowserNavi();

								Intent intent1 = new Intent();
                                intent1.setClass(MapView.this, NaviScene.class);
                                // CLEAR_TOP with SINGLE_TOP brings an existing navigation screen
                                // forward and reuses it, and this screen then finishes.
                                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                MapView.this.startActivity(intent1);
								MapView.this.finish();
							}
								break;
							case 1: // PlusFavourite
								PapagoJNI.Jni_MapBrowserAddPoi();
								break;
							case 2: // ReceiveNewLocation
								PapagoJNI.Jni_MapBrowserHeart();
								break;
							case 3: // nearby
							{
								// Native code prepares the nearby results before the list screen
								// opens to show them.
								PapagoJNI.GetMapBrowserNearbyResultdata();

								Intent intent1 = new Intent();
								intent1.setClass(MapView.this, PPGFindResultList.class);
								intent1.putExtra("nFindType",
										PPGFindResultList.EFX5ResultType.FX5Result_nypoi);
								intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								MapView.this.startActivity(intent1);
								MapView.this.finish();
							}
								break;
							default:
								break;
						}
						// Runs after every item, including those that finish the activity, and
						// clears the guard so the popup can open the dialog again.
						mPopupWindow.dismiss();
						dialogisshow = false;
					}
				});
				return b.show();
			}
			
			case DIALOG_ROUTE_SET_AS:
			{
				// Point source priority: the push pin once touched, else gisobj with its display
				// name, else mypoiobj; with none of them an empty object is used.
				javaSMyPOIInfo info = new javaSMyPOIInfo();
				
				if(m_bIsTouchPoi)
				{
					info = PapagoJNI.Jni_MapBrowserGetPushPin();
				}
				else
				{
					if(m_GisObj != null)
					{
						info.pntGIS_X = m_GisObj.pntPnt_X;
						info.pntGIS_Y = m_GisObj.pntPnt_Y;
						info.wszName = m_GisObj.wcsDisplayName;
					}
					else if(m_MypoiObj != null)
					{
						info = m_MypoiObj;
					}
				}
				
				// Dialogs shown through showDialog(int) are created once per id and then reused,
				// so the caller removes this one first to rebuild the text and inobjs each time.
				String tmpText = String.format(this.getResources().getString(R.string.ids_native_routing_setas),info.wszName);
				final javaSMyPOIInfo inobjs = info;
				
				return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon_logo)
					.setTitle(R.string.app_name)
					.setMessage(tmpText)
					.setPositiveButton(R.string.ids_native_routing_startpoint, new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The positive button sets the place as the route start.
							PapagoJNI.Jni_SetMyPoiStartPoint(inobjs);
							
							Intent intent1 = new Intent();
							intent1.setClass(MapView.this, NaviScene.class);
							intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							MapView.this.startActivity(intent1);
							
							dialog.dismiss();
							MapView.this.finish();
						}
					})
					.setNegativeButton(R.string.ids_native_routing_target, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The negative button navigates to the place, choosing the source with
							// the same priority used to build the message.
							if(m_bIsTouchPoi == true)
							{
								PapagoJNI.Jni_MapBrowserNavi();
							}
							else
							{
								if(m_GisObj != null)
									PapagoJNI.Jni_NaviMapToNavi(m_GisObj);
								else if(m_MypoiObj != null)
									PapagoJNI.Jni_MyPOINavigation(m_MypoiObj);
							}
							Intent intent1 = new Intent();
							intent1.setClass(MapView.this, NaviScene.class);
							intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							MapView.this.startActivity(intent1);
							
							dialog.dismiss();
							MapView.this.finish();
						}
					}) 
					.create();
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Both volume keys adjust the music stream with the volume UI and a sound, and consume the
		// key.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back finishes this screen.
			this.finish();
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Menu is consumed and does nothing.
			return true; 
        }
		return super.onKeyDown(keyCode, event);
	}	

	/**
	 * Opens the main menu, reusing it if it is on top, and finishes this screen.
	 */
	void BackMainMenu()
	{
		// Return main menu
		Intent intent = new Intent();
		intent.setClass(MapView.this, MainMenu_S1.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MapView.this.startActivity(intent);
		MapView.this.finish();
	}
	
	// Shows the push pin's information in the info bar
	void setMapViewInfo()
	{		
		// The call button is hidden first, so only an entry with name, address and phone shows it.
		// A null name or a null phone or address leaves the text unchanged, while an empty name
		// clears it.
		final javaSMyPOIInfo obj = PapagoJNI.Jni_MapBrowserGetPushPin();
		javaSPoint point = new javaSPoint();
		point.Pntx = obj.pntGIS_X;
		point.Pnty = obj.pntGIS_Y;
		    	
    	SetMypoiObjIntoTmpMypoi(obj);
    	
    	((ImageView)this.findViewById(R.id.map_pan_mode_call)).setVisibility(View.INVISIBLE);
    	if(obj.wszName==null)
    		;
    	else if(obj.wszName.length()==0)
			((TextView)this.findViewById(R.id.map_info_txt)).setText("");
    	else if(obj.wszTel==null || obj.wszAddr==null)
    		;
    	else if(obj.wszTel.length()==0)
    	{		    	
    		if(obj.wszAddr.length()==0)
    			((TextView)this.findViewById(R.id.map_info_txt)).setText(obj.wszName);
			else
    			((TextView)this.findViewById(R.id.map_info_txt)).setText(obj.wszName + "\n"
			          + obj.wszAddr);
    	}
    	else
    	{
    		((TextView)this.findViewById(R.id.map_info_txt)).setText(obj.wszName + "\n"
			          + obj.wszAddr + "\n"
			          + obj.wszTel);
	    	((ImageView)this.findViewById(R.id.map_pan_mode_call)).setVisibility(View.VISIBLE);			
    		((ImageView)this.findViewById(R.id.map_pan_mode_call)).setOnClickListener(new View.OnClickListener(){@Override
	    	public void onClick(View v){				
	    		// obj is captured, so the button dials the number read at this refresh even after
	    		// the pin moves.
	    		Intent phone_intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+obj.wszTel)); startActivity(phone_intent);}}); 
    	}
	}
    
	private void DoPressHomeProcess()
	{
	}
	
	class OnPanBackClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Later nearby and route actions then use the push pin.
			m_bIsTouchPoi = true;
			// recenter
			PapagoJNI.Jni_MapBrowserHeart();
			// show inform
			setMapViewInfo();
		}
	}

	class OnStartNaviClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			MapView.this.removeDialog(DIALOG_ROUTE_SET_AS);
			MapView.this.showDialog(DIALOG_ROUTE_SET_AS);
		}
	}

	class OnNearbyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// With no point source at all, the search runs at (0, 0).
			int nPntX=0;
			int nPntY=0;
			
			if(m_bIsTouchPoi == true)
			{
				javaSMyPOIInfo obj = PapagoJNI.Jni_MapBrowserGetPushPin();
				nPntX = obj.pntGIS_X;
				nPntY = obj.pntGIS_Y;
			}
			else
			{
			
				if(m_GisObj != null)
				{
					nPntX = m_GisObj.pntPnt_X;
					nPntY = m_GisObj.pntPnt_Y;
				}
				else if(m_MypoiObj != null)
				{
					nPntX = m_MypoiObj.pntGIS_X;
					nPntY = m_MypoiObj.pntGIS_Y;
				}
			}
			
			// Native code fills the nearby results for this point before the list opens. This
			// screen stays open, unlike the dialog's nearby item.
			PapagoJNI.GetMapBrowserNearbyResultdataByPoint(nPntX,nPntY);
			
			Intent intent = new Intent();
			intent.setClass(MapView.this, PPGMapNearByResultList.class);
			intent.putExtra("nFindType", PPGFindResultList.EFX5ResultType.FX5Result_nypoi);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			MapView.this.startActivity(intent);
		}
	}

	class OnAddPoiClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The same native add call used by the dialog's favourite item, followed by a
			// confirmation toast.
			PapagoJNI.Jni_MapBrowserAddPoi();
			Toast.makeText(getApplicationContext(),
					MapView.this.getResources().getString(R.string.ids_native_naviscene_msg2),
					Toast.LENGTH_SHORT).show();
		}
	}

	class OnZoomInClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// A tap zooms one step at once; the touch listener also marks the button as held so
			// the timer can repeat the step.
			PapagoJNI.Jni_NaviZoomIn();
			update();
		}
	}

	class OnZoomOutClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			PapagoJNI.Jni_NaviZoomOut();
			update();
		}
	}
	
	/**
	 * Only down and up are handled: down swaps in the pressed image and up restores the normal
	 * one. Returning false lets the click listener still fire.
	 */
	class OnPanBackTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_back)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_location_1,Bitmap.Config.ALPHA_8,1));
			}
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_back)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_location,Bitmap.Config.ALPHA_8,1));
			}
			return false;
		}
		
	}
	
	class OnStartNaviTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_startnavi)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_destination_1,Bitmap.Config.ALPHA_8,1));
			}
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_startnavi)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_destination,Bitmap.Config.ALPHA_8,1));
			}
			return false;
		}
		
	}
	
	class OnNearbyTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_nearby)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_nearby_1,Bitmap.Config.ALPHA_8,1));
			}
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_nearby)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_nearby,Bitmap.Config.ALPHA_8,1));
			}
			return false;
		}
		
	}
	
	class OnAddPoiTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_add_mypoi)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_fav_1,Bitmap.Config.ALPHA_8,1));
			}
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				((ImageView)MapView.this.findViewById(R.id.map_pan_mode_add_mypoi)).setImageBitmap(Utility.readBmp(MapView.this, R.drawable.map_ipoi_fav,Bitmap.Config.ALPHA_8,1));
			}
			return false;
		}
		
	}
	
	class OnZoomInTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				// Marks zoom-in as held; only the up event clears it.
				nPanModeLongPressStatus = 1;
			}
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				
				nPanModeLongPressStatus = -1;
			}
			return false;
		}
		
	}
	
	class OnZoomOutTouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				// Marks zoom-out as held for the timer; only the up event clears it.
				nPanModeLongPressStatus = 2;
			}
			else if(event.getAction()==MotionEvent.ACTION_UP)
			{
				nPanModeLongPressStatus = -1;
			}
			return false;
		}
		
	}
}
