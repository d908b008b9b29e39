/*
 * Shows a map with one other user's marker and an info panel about that user, both built from the
 * UserInfo passed in the launching intent's "userobj" extra. onCreate and onConfigurationChanged
 * call initUI, which rebuilds the layout, re-attaches the shared map view, wires the zoom buttons
 * and the panel, and hands ProcessHandler to the map view. Map-view messages then drive
 * ShowUserView, which converts the user's map coordinate to screen pixels through native code and
 * places, hides or removes the marker. While the activity is resumed, updateTimer polls the
 * zoom-button press state every 100 ms. The panel buttons either save a POI or start navigation,
 * which opens NaviScene_Ultima and finishes this activity.
 */
package tw.com.velrenia.nativeui.ultima;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.io.IOException;
import java.util.Date;

import tw.com.velrenia.ipoi.ProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.model.Label;
import tw.com.velrenia.ultima.model.UserInfo;
import tw.com.velrenia.log.HelperUtil;

public class MapView_User extends PPGBaseActivity {
	/**
	 * Dialog id shown by the Together button when the own user's visible flag is "0", and built in
	 * onCreateDialog.
	 */
	private final static int DIALOG_TOGETHER_SHOW_PREWORK = 101;
	private DisplayMetrics dsp = null;
	private FrameLayout m_fl_mapview = null;
	private LinearLayout m_ll_rootlayout = null;
	/**
	 * Map view created once and kept across initUI calls. It is moved into the current layout's
	 * frame each time and nulled in uninit.
	 */
	private BitmapMapViewEvent ShareBitmapView = null;
	/**
	 * 1 while the zoom-in button is held, 2 while zoom-out is held, -1 otherwise. Only the touch
	 * listeners write it; only updateTimer reads it.
	 */
	private int nPanModeLongPressStatus = -1;
	private MapView_Normal_Holder m_h_Mapview;
	/**
	 * Marker bitmap width and height, zero until ShowUserView first loads the drawable and then
	 * cached. They anchor the marker's bottom centre on the user's screen point.
	 */
	private int m_nPaEventSize_W = 0;
	private int m_nPaEventSize_H = 0;
	private UserInfo m_drawobj = null;
	/**
	 * Height of the info panel, read in ShowUserView. The marker is hidden when its top edge would
	 * fall within this distance of the root layout's top.
	 */
	private int m_nViewHeight = 0;
	private final Handler handler = new Handler();
	/**
	 * Reposts itself on the main thread every 100 ms, whether or not a button is held. Holding a
	 * zoom button therefore gives about ten zoom steps per second. onResume starts it; onStop and
	 * onConfigurationChanged remove it.
	 */
	private final Runnable updateTimer = new Runnable() {
		public void run() {
			if (nPanModeLongPressStatus == 1) {
				PapagoJNI.Jni_NaviZoomIn();
			} else if (nPanModeLongPressStatus == 2) {
				PapagoJNI.Jni_NaviZoomOut();
			}
			handler.postDelayed(this, 100);
		}
	};

	private class MapView_ZoomBtn_Holder {
		ImageView bt_ZoomIn = null;
		ImageView bt_ZoomOut = null;
	}
	private class MapView_ViewHolder {
		TextView ultima_update_user_tv_name = null;
		TextView ultima_update_user_tv_desctop = null;
		TextView ultima_update_user_tv_descbelow = null;
		Button ultima_update_user_btn_right = null;
		Button ultima_update_user_btn_left = null;
	}
	/**
	 * Groups the zoom buttons and the panel views. initUI replaces it on each rebuild.
	 */
	private class MapView_Normal_Holder {
		MapView_Normal_Holder() {
			h_zoombtn = new MapView_ZoomBtn_Holder();
			h_viewholder = new MapView_ViewHolder();
		}

		MapView_ZoomBtn_Holder h_zoombtn;
		MapView_ViewHolder h_viewholder;
	}
	/**
	 * Returning false leaves the touch unconsumed, so the view's other handling of the same event
	 * still runs.
	 */
	class OnZoomInTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				nPanModeLongPressStatus = 1;
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				nPanModeLongPressStatus = -1;
			}
			return false;
		}
	}
	class OnZoomOutTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				nPanModeLongPressStatus = 2;
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				nPanModeLongPressStatus = -1;
			}
			return false;
		}
	}
	/**
	 * Called for each map-redraw message. The info panel is found by the same numeric tag that
	 * ShowUserUpdateView set (lx + ly), and the marker by the user's gid.
	 */
	private void ShowUserView() {
		if (m_drawobj == null) {
			return;
		}
		
		if (m_ll_rootlayout == null) {
			return;
		}
		// findViewWithTag compares with equals, so this boxed sum must match the tag's type and
		// value exactly to find the panel.
		View v = m_ll_rootlayout.findViewWithTag(m_drawobj.lx + m_drawobj.ly);
		
		if (v != null) {
			m_nViewHeight = v.getHeight();
		}
		javaSPoint CurrPos = new javaSPoint();
		
		// The snapped position is used only when both snapped coordinates are nonzero. If either
		// is zero, the raw lx/ly are used.
		if (m_drawobj.snapLx != 0 && m_drawobj.snapLy != 0) {
			CurrPos.Pntx = (int)m_drawobj.snapLx;
			CurrPos.Pnty = (int)m_drawobj.snapLy;
		} else {
			CurrPos.Pntx = (int)m_drawobj.lx;
			CurrPos.Pnty = (int)m_drawobj.ly;
		}
		
		javaSPoint ChangePoint = PapagoJNI.Jni_GetSrnCoordinateByJava(CurrPos);
		
		int[] location = new int[2];
		m_ll_rootlayout.getLocationOnScreen(location);
		
		Point p = new Point(ChangePoint.Pntx, ChangePoint.Pnty);
		
		Rect r = new Rect();
		m_ll_rootlayout.getGlobalVisibleRect(r);
		
		View tmpview = m_ll_rootlayout.findViewWithTag(m_drawobj.gid);
		// Example: marker 40x60, screen point (100,300), panel height 120. Left = 100-20 = 80 > 0
		// and top = 300-60 = 240 > 120, so the marker spans (80,240)-(120,300). At x=15, 15-20 < 0
		// hides it instead.
		if (inPtInRect(r, p)==true) {
			if (tmpview != null) {
				if (ChangePoint.Pntx - m_nPaEventSize_W/2 > 0
					&& ChangePoint.Pnty - m_nPaEventSize_H > m_nViewHeight ) {
					tmpview.layout(ChangePoint.Pntx - m_nPaEventSize_W/2, ChangePoint.Pnty - m_nPaEventSize_H,
							ChangePoint.Pntx + m_nPaEventSize_W/2, ChangePoint.Pnty);
					tmpview.setVisibility(View.VISIBLE);
				} else {
					tmpview.setVisibility(View.INVISIBLE);
				}
			} else {
				// The first time the point is inside, the icon is resolved by its resource name
				// and its size is cached. If the same bounds check fails, nothing is added and the
				// next redraw tries again.
				int id = getResources().getIdentifier(m_drawobj.profileIconId, "drawable", getPackageName());
				Drawable d = this.getResources().getDrawable(id);
				
				if (m_nPaEventSize_W == 0) {
					m_nPaEventSize_W = ((BitmapDrawable)d).getBitmap().getWidth();
				}
				if (m_nPaEventSize_H == 0) {
					m_nPaEventSize_H = ((BitmapDrawable)d).getBitmap().getHeight();
				}
				if (ChangePoint.Pntx - m_nPaEventSize_W/2 > 0
					&& ChangePoint.Pnty - m_nPaEventSize_H > m_nViewHeight	) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
					View pop_event_layout  = inflater.inflate( R.layout.ultima_naviscene_pop_event, null );
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// The new view is positioned by its margins; later calls move it with layout()
					// through the tmpview branch, since it carries the gid tag.
					lp.setMargins(ChangePoint.Pntx - m_nPaEventSize_W/2, ChangePoint.Pnty - m_nPaEventSize_H,
							0, 0);
					
					pop_event_layout.setLayoutParams(lp);
					pop_event_layout.setTag(m_drawobj.gid);
					ImageView img = (ImageView)pop_event_layout.findViewById(R.id.iv_pop_event_img);
					img.setImageDrawable(d);
					m_ll_rootlayout.addView(pop_event_layout);
					pop_event_layout.setClickable(false);
				}
			}
		} else if (tmpview != null){
			tmpview.setVisibility(View.INVISIBLE);
			m_ll_rootlayout.removeView(tmpview);
		}
	}
	/**
	 * Left and top edges count as inside; right and bottom do not. With rect (0,0,480,800), x=480
	 * is outside.
	 */
	private boolean inPtInRect(Rect r, Point p) {
		return r.left <= p.x && r.right > p.x && r.top <= p.y && r.bottom > p.y;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dsp = new DisplayMetrics();
		// The native engine is given the display size and updates its layout before initUI creates
		// the map view.
		getWindowManager().getDefaultDisplay().getMetrics(dsp);
		PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
		PapagoJNI.jniUpdateLayout();

		initUI();
	}
	/**
	 * Created on the main thread, so map-view messages are handled there and may touch views
	 * directly.
	 */
	private final Handler ProcessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// zoom level changed: arg1 is the current level, arg2 the maximum
				case 3019:
					updateZoomBtn(msg.arg1, msg.arg2);
					break;
				// map redrawn: reposition the user marker
				case 3016:
					ShowUserView();
					break;
			}
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TOGETHER_SHOW_PREWORK:
				return new AlertDialog.Builder(MapView_User.this)
						.setIcon(R.drawable.icon_logo)
						.setTitle(R.string.app_name)
						.setMessage(R.string.ids_together_prework)
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Removing, rather than dismissing, the dialog makes
								// onCreateDialog build it again on the next showDialog.
								removeDialog(DIALOG_TOGETHER_SHOW_PREWORK);
							}})
						.create();
		}
		return null;
	}
	/**
	 * Builds the info panel. Empty destination-coordinate strings select the idle layout: status
	 * text, an add-POI button and a navigate-to-user button. Otherwise the panel shows destination
	 * and ETA text with a single Together button. m_drawobj.session.profile and its details must
	 * be non-null.
	 */
	private void ShowUserUpdateView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View pop_event_layout  = inflater.inflate( R.layout.ultima_update_user, null );
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pop_event_layout.setLayoutParams(lp);
		pop_event_layout.setVisibility(View.VISIBLE);
		m_h_Mapview.h_viewholder.ultima_update_user_tv_name = (TextView)pop_event_layout.findViewById(R.id.ultima_update_user_tv_name);
		m_h_Mapview.h_viewholder.ultima_update_user_tv_desctop = (TextView)pop_event_layout.findViewById(R.id.ultima_update_user_tv_desctop);
		m_h_Mapview.h_viewholder.ultima_update_user_tv_descbelow = (TextView)pop_event_layout.findViewById(R.id.ultima_update_user_tv_descbelow);
		m_h_Mapview.h_viewholder.ultima_update_user_btn_right = (Button)pop_event_layout.findViewById(R.id.ultima_update_user_btn_right);
		m_h_Mapview.h_viewholder.ultima_update_user_btn_left = (Button)pop_event_layout.findViewById(R.id.ultima_update_user_btn_left);
		
		if ( m_drawobj.session.profile.details.second.length() == 0
			&& m_drawobj.session.profile.details.third.length() == 0)
		{
			m_h_Mapview.h_viewholder.ultima_update_user_tv_name.setText(m_drawobj.name);
			// A non-empty tag shows the driving text; an empty one shows the time since the user's
			// last update.
			if ( m_drawobj.session.profile.tag.length()!= 0)
			{
				m_h_Mapview.h_viewholder.ultima_update_user_tv_desctop.setText(R.string.ids_together_tv_driving);
			}
			else
			{
				String ay = PapagoJNI.mActivity.formatElapsedTime(new Date(), m_drawobj.lastUpdateTime);
			    
			    // The last character of the elapsed-time text is dropped. An empty string here
			    // would make subSequence(0,-1) throw.
			    m_h_Mapview.h_viewholder.ultima_update_user_tv_desctop.setText( getString(R.string.ids_together_tv_connected) + ay.subSequence(0, ay.length()-1));
			}
			m_h_Mapview.h_viewholder.ultima_update_user_tv_descbelow.setText("\t\t\t\t\t\t\t\t\t\t");
			m_h_Mapview.h_viewholder.ultima_update_user_btn_right.setText(R.string.ids_native_navi_qf_recent_addmypoi);
			// Stores the user's raw position (not the snapped one) as a POI. It is saved through
			// ipoiController first, and the returned record is then passed to the native engine.
			m_h_Mapview.h_viewholder.ultima_update_user_btn_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Label addPoi = new Label();
					addPoi.first = "function";
					addPoi.second = "myfriends_addmypoi";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(addPoi);
					javaSMyPOIInfo info = new javaSMyPOIInfo();
	            	
	            	info.wszName = MapView_User.this.getString(R.string.ids_together_txt_addpoi);
	            	info.pntGIS_X = (int) m_drawobj.lx;
	            	info.pntGIS_Y = (int) m_drawobj.ly;
	            	ProfilePoiGpsDataData pi = new ProfilePoiGpsDataData();
	            	pi.name = info.wszName;
	            	pi.tel = info.wszTel;
	            	pi.address = info.wszAddr;
	            	String[] pnt = HelperUtil.formatPoint(info.pntGIS_X, info.pntGIS_Y);
	            	pi.gpsDataData.x = pnt[0];
	            	pi.gpsDataData.y = pnt[1];
					pi.description = info.wszNote;
	        		ProfilePoiGpsDataData mPOIData = ipoiController.AddPOI(pi, 1, null, MapView_User.this.getApplicationContext());
	        		PapagoJNI.Jni_AddPoiByData( info.MypoiToIPOIObj( info, mPOIData ) );
	        		Toast.makeText(MapView_User.this.getBaseContext(), R.string.ids_native_naviscene_msg2, Toast.LENGTH_SHORT).show();
				}
			});
			
			m_h_Mapview.h_viewholder.ultima_update_user_btn_left.setText(R.string.ids_string_ultima_navi_to_this);
			m_h_Mapview.h_viewholder.ultima_update_user_btn_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Label addPoi = new Label();
					addPoi.first = "function";
					addPoi.second = "myfriends_setdestination";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(addPoi);
					// Any active Together session is cancelled before navigation is re-targeted to
					// this user's position.
					if (PapagoJNI.Ulitma_isTogether == true)
					{
						Toast.makeText(MapView_User.this.getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();
			    		PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
					}

            		javaSMyPOIInfo pmyPOIInfo = new javaSMyPOIInfo();
            		 	
            		pmyPOIInfo.pntGIS_X = (int) m_drawobj.lx;
            		pmyPOIInfo.pntGIS_Y = (int) m_drawobj.ly;
        			pmyPOIInfo.wszName = m_drawobj.name+"的位置";
            		
            		PapagoJNI.Jni_MyPOINavigation(pmyPOIInfo);
            		PapagoJNI.Jni_StartNavigation();
            		Intent intent = new Intent();
            		intent.setClass(MapView_User.this, NaviScene_Ultima.class);
            		// CLEAR_TOP with SINGLE_TOP reuses an existing NaviScene_Ultima in the task
            		// and drops the activities above it, instead of stacking a new copy.
            		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            		intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            		MapView_User.this.startActivity(intent);
            		finish();
				}
			});
		}
		else
		{
			m_h_Mapview.h_viewholder.ultima_update_user_tv_name.setText(m_drawobj.name);
			m_h_Mapview.h_viewholder.ultima_update_user_tv_desctop.setText(String.format(getString(R.string.ids_string_golife_gototarget), m_drawobj.session.profile.details.first));
			m_h_Mapview.h_viewholder.ultima_update_user_tv_descbelow.setText(String.format(getString(R.string.ids_together_tv_eta), m_drawobj.session.profile.tag));
			m_h_Mapview.h_viewholder.ultima_update_user_btn_right.setVisibility(View.INVISIBLE);
			m_h_Mapview.h_viewholder.ultima_update_user_btn_left.setText(R.string.ids_together_btn_together);
			// Joins this user's Together group and navigates to their destination. A hidden own
			// user only gets the prework dialog. If an exception is caught, the steps already done
			// stay done, and the click ends after printing the trace.
			m_h_Mapview.h_viewholder.ultima_update_user_btn_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Label addPoi = new Label();
					addPoi.first = "function";
					addPoi.second = "myfriends_together";
					PapagoJNI.Ultima_OOM_API.addBreadCrumb(addPoi);
					try {
						if (PapagoJNI.mActivity.getUltimaUser().visible.equalsIgnoreCase("0"))
						{
							showDialog(DIALOG_TOGETHER_SHOW_PREWORK);
						}
						else
						{
							if (PapagoJNI.Ulitma_isTogether == true)
							{
								Toast.makeText(MapView_User.this.getBaseContext(), getString(R.string.ids_together_tv_cancel), Toast.LENGTH_SHORT).show();
					    		PapagoJNI.Ultima_OOM_API.cancelTogether(PapagoJNI.Ultima_token);
							}
							
		        			// The bShareDest flag is written with commit, which saves it before
		        			// the session calls below run.
		        			SharedPreferences.Editor editor = getSharedPreferences("com.ixretix.M11General_preferences", 0).edit();
		    	           	editor.putBoolean("bShareDest", true);
		    	           	editor.commit();
		            	   	
		        			PapagoJNI.Ultima_OOM_API.endNaviSession();
				    		// The group is identified by the other user's gid and the session
				    		// token held in PapagoJNI.
				    		PapagoJNI.Ultima_OOM_API.joinTogether(m_drawobj.gid, PapagoJNI.Ultima_token);
				    		javaSMyPOIInfo pmyPOIInfo = new javaSMyPOIInfo();
		            	 	
		            		// Both destination texts must hold decimal integers here. This branch
		            		// only guarantees that one of them is non-empty; any other text ends
		            		// the click at the catch below.
		            		pmyPOIInfo.pntGIS_X = Integer.valueOf(m_drawobj.session.profile.details.second);
		            		pmyPOIInfo.pntGIS_Y = Integer.valueOf(m_drawobj.session.profile.details.third);
		        			pmyPOIInfo.wszName = m_drawobj.name+"的目的地";
		            		
		            		PapagoJNI.Jni_MyPOINavigation(pmyPOIInfo);
		            		PapagoJNI.Jni_StartNavigation();
		        			Intent intent = new Intent();
		    				intent.setClass(MapView_User.this, NaviScene_Ultima.class);
		    				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		    				intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		    				MapView_User.this.startActivity(intent);
		    				finish();
						}
					} catch (IOException | NumberFormatException e) {
						e.printStackTrace();
					}
	        		
				}
			});
		}
		
		// This tag lets ShowUserView find the panel and read its height.
		pop_event_layout.setTag( m_drawobj.lx + m_drawobj.ly );
		m_ll_rootlayout.addView(pop_event_layout);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Removing first keeps repeated resumes from running two timer chains at once.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 100);
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(updateTimer);
		System.gc();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		uninit();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.removeCallbacks(updateTimer);
		if (PapagoJNI.init && !PapagoJNI.b_is_stopping) {
			PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
			PapagoJNI.jniUpdateLayout();
			ShareBitmapView.Resume();
		}
		initUI();

		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 200);
	}
	/**
	 * setContentView must come before the findViewById calls. Because a view can have only one
	 * parent, the kept map view is detached from the old layout and added to the new frame only
	 * when it has no parent. The handler is set before the panel is built.
	 */
	void initUI() {
		// Throws if the intent has no extras. Each call re-reads the same user object, so a
		// rotation resets the panel to the intent's data.
		m_drawobj = (UserInfo)getIntent().getExtras().get("userobj");
		m_h_Mapview = new MapView_Normal_Holder();
		setContentView(R.layout.s1_mapview_event);
		
		m_fl_mapview = (FrameLayout)findViewById(R.id.fl_mapview);
		m_ll_rootlayout = (LinearLayout)findViewById(R.id.ll_rootlayout);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if (ShareBitmapView == null) {
			ShareBitmapView = new BitmapMapViewEvent(this);
		}
		if (ShareBitmapView.getParent() != null
			&& ShareBitmapView.getParent() != m_fl_mapview) {
			ViewGroup vg = (ViewGroup)(ShareBitmapView.getParent());
			vg.removeView(ShareBitmapView);
		}
		if (ShareBitmapView.getParent() == null) {
			m_fl_mapview.addView(ShareBitmapView , new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		ShareBitmapView.SetHandler(ProcessHandler);
		getMapViewHolder();

		ShowUserUpdateView();
	}
	/**
	 * Clears the map-view reference only while the view is attached. It is detached only when its
	 * parent is not the current frame.
	 */
	void uninit() {
		
		if (ShareBitmapView.getParent() != null) {
			if (ShareBitmapView.getParent() != m_fl_mapview) {
				ViewGroup vg = (ViewGroup)(ShareBitmapView.getParent());
				vg.removeView(ShareBitmapView);
			}
			ShareBitmapView = null;
		}
		if (m_fl_mapview != null) {
			m_fl_mapview = null;
		}
	}
	
	/**
	 * The zoom buttons are looked up inside the zoom container of the layout set by initUI, so
	 * this must run after setContentView.
	 */
	private void getMapViewHolder() {
		View v = findViewById(R.id.rl_mapview_zoom_event);
		m_h_Mapview.h_zoombtn.bt_ZoomIn = (ImageView)v.findViewById(R.id.bt_mapview_zoomin);
		m_h_Mapview.h_zoombtn.bt_ZoomOut = (ImageView)v.findViewById(R.id.bt_mapview_zoomout);
		
		m_h_Mapview.h_zoombtn.bt_ZoomIn.setOnTouchListener(new OnZoomInTouchListener());
		m_h_Mapview.h_zoombtn.bt_ZoomOut.setOnTouchListener(new OnZoomOutTouchListener());
	}
	
	/**
	 * Alpha values on the 0-255 scale used by ImageView.setAlpha(int).
	 */
	private int m_nZoomBtnEnableAlpha = 150;
	private int m_nZoomBtnDisableAlpha = 50;
	/**
	 * Level 0 disables zoom-in, level max disables zoom-out, and any other level enables both.
	 * When max is 0, the first branch wins, so zoom-out stays enabled.
	 */
	private void updateZoomBtn(int current, int max) {
		if (current == 0 ) {
			if (m_h_Mapview.h_zoombtn.bt_ZoomIn != null) {
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(false);
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setAlpha(m_nZoomBtnDisableAlpha);
			}
			if (m_h_Mapview.h_zoombtn.bt_ZoomOut != null) {
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setAlpha(m_nZoomBtnEnableAlpha);
			}
		} else if (current == max) {
			if (m_h_Mapview.h_zoombtn.bt_ZoomIn != null) {
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setAlpha(m_nZoomBtnEnableAlpha);
			}
			if (m_h_Mapview.h_zoombtn.bt_ZoomOut != null) {
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(false);
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setAlpha(m_nZoomBtnDisableAlpha);
			}
		} else {
			if (m_h_Mapview.h_zoombtn.bt_ZoomIn != null) {
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setAlpha(m_nZoomBtnEnableAlpha);
			}
			if (m_h_Mapview.h_zoombtn.bt_ZoomOut != null) {
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setAlpha(m_nZoomBtnEnableAlpha);
			}
		}
	}
	/**
	 * One zoom step per call, separate from the repeating steps that updateTimer makes while a
	 * button is held.
	 */
	public void onMapviewZoomInClick(View v) {
		PapagoJNI.Jni_NaviZoomIn();
	}
	public void onMapviewZoomOutClick(View v) {
		PapagoJNI.Jni_NaviZoomOut();
	}
}
