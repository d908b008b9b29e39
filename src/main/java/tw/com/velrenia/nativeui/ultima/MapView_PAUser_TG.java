/*
 * An Android activity that shows a map and lays the profile photos and arrival-time labels of a
 * group of users over it, at each user's screen position. initUI builds the views, reads the user
 * list from the intent extra "userobj", fits the map to the users and starts a 60-second
 * countdown. Each time the countdown ends, it requests fresh user data through UltimaApi, refits
 * the map and restarts itself. Responses reach ULTIMA_PAREQUEST_Handler, which keeps only users
 * whose session tag matches the own one. The map view posts 3016 to redraw the overlays and 3019
 * to update the zoom buttons. Overlays are found by tag: the user's gid for the photo and "eta_"
 * plus gid for the label.
 */
package tw.com.velrenia.nativeui.ultima;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import tw.com.velrenia.storage.FileUtil;
import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.StorageHelper;
import tw.com.velrenia.nativeui.PPGBaseActivity;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.ppgclass.javaSPoint;
import tw.com.velrenia.ultima.model.UserInfo;
import tw.com.velrenia.ultima.api.UltimaApi;

public class MapView_PAUser_TG extends PPGBaseActivity
{
	private String LogTag="MapView_PAUser_TG";
	private FrameLayout m_fl_mapview=null;
	private BitmapMapViewEvent ShareBitmapView=null;
	private MapView_Normal_Holder m_h_Mapview;
	private TextView m_tv_title=null;
	/**
	 * Lowest screen y an overlay may reach before the title's real height is known; set to 0 while
	 * the title is hidden.
	 */
	private int m_nTitle_H=100;
	
	/**
	 * Zoom-button hold state read by updateTimer: 1 while zoom-in is held, 2 while zoom-out is
	 * held, -1 when neither is.
	 */
	private int nPanModeLongPressStatus=-1;
	
	private LinearLayout m_ll_rootlayout=null;
	private Rect m_RootRect=new Rect();
	
	/**
	 * Users drawn on the map; replaced by the intent extra in initUI and refilled by each
	 * user-list response.
	 */
	private ArrayList<UserInfo> m_al_TGUser=new ArrayList<UserInfo>();
	private static ULTIMA_PAREQUEST_Handler mRequestHandler;	
	private UserInfo MyPauserInfo=null;	
    private UltimaApi Ulitma_API = null;
    /**
     * Icon size in pixels, taken once from the first icon bitmap loaded and then used to place
     * every user's photo.
     */
    private int m_nPaUserSize_W=0;
    private int m_nPaUserSize_H=0;
    private DisplayMetrics dsp=null;
    private MyCount timerCount=null;
    /**
     * True from the start of a refresh request until the user-list response arrives;
     * ShowAllUserView draws nothing while it is set.
     */
    private boolean m_bIsUpdate=false;
    
	/**
	 * Size of the arrival-time background image, kept to size labels that have not been laid out
	 * yet.
	 */
	int Size_W=0,Size_H=0;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {        
		super.onCreate(savedInstanceState);	
		// The native layout is given the display size before initUI, so screen coordinates from
		// the map match this window.
		dsp = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dsp);
		PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
		PapagoJNI.jniUpdateLayout();

		initUI();
	}
	

	@Override
	public void onResume()
	{
	 	super.onResume();
		// Removing first keeps a second resume from running two copies of the 100 ms zoom loop.
		handler.removeCallbacks(updateTimer);
		handler.postDelayed(updateTimer, 100); 
	}
	
	@Override
	public void onLowMemory() 
	{
	  	super.onLowMemory();
	  	System.gc();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();	
		
		handler.removeCallbacks(updateTimer);
		System.gc();
		return;
	}
	
	public void onDestroy() 
	{		
		super.onDestroy();
		uninit();
		
		return;
	}
	
	/**
	 * Volume keys change the music stream and show the system volume bar; Back closes the
	 * activity; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			  AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);   
              audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_PLAY_SOUND); 
			
			  return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			  AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);   
              audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI|AudioManager.FLAG_PLAY_SOUND); 
			  
			  return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();			

			return true;
		}		
		
		return super.onKeyDown(keyCode, event); 
	}
	
	/**
	 * Compares canonical paths, so ".." parts and links are resolved first. The separator is added
	 * so that a folder "/a/photo" does not match a file "/a/photoX/b.jpg".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Left and top edges count as inside; right and bottom edges do not.
	 */
	private boolean inPtInRect(Rect rect,Point pt)
	{
		return (rect.left<=pt.x &&rect.right>pt.x && rect.top<=pt.y &&rect.bottom>pt.y);
	}
	
	/**
	 * Shows the first named destination in the title, then centres and zooms the map on the box
	 * around all user positions.
	 */
	private void BrowseAllUserInMap()
	{
		if (m_al_TGUser==null)
		{
			return;
		}
		
		Point ptTopLeft=new Point();
		Point ptBottomRight=new Point();				
		
		ptTopLeft.x=0;
		ptTopLeft.y=0;
		
		ptBottomRight.x=0;
		ptBottomRight.y=0;
		
		int count= m_al_TGUser.size();
		
		for (int i=0; i<count; i++) 
		{
			UserInfo tmp=m_al_TGUser.get(i);
			// Each user without a name hides the title until a user with a name is found; only
			// that first name is shown.
			if (tmp!=null)
			{
				if (tmp.session.profile.details.first.length()!=0)
				{
					m_tv_title.setText("正前往："+tmp.session.profile.details.first);
					m_tv_title.setVisibility(View.VISIBLE);	
					
					m_nTitle_H=m_tv_title.getHeight();
					// A height of 0 means the title has not been laid out yet, so the height is
					// read again after the next layout pass.
					if (m_nTitle_H==0)
					{
						m_tv_title.post(new Runnable()
						{
							public void run()
							{
								m_nTitle_H=m_tv_title.getHeight();
							}
						});
					}
					break;
				}
				else
				{
					m_tv_title.setVisibility(View.INVISIBLE);	
					
					m_nTitle_H=0;
				}
			}
		}
		
		// bounding box of all user positions
		for (int i=0; i<count; i++)
		{
			// A value of 0 stands for "not set yet", so the first user always sets each edge. For
			// users at (100,200) and (300,50) the box is (100,50)-(300,200) and the centre is
			// (200,125).
			if (ptTopLeft.x==0 || m_al_TGUser.get(i).lx<ptTopLeft.x)
			{
				ptTopLeft.x=(int)m_al_TGUser.get(i).lx;
			}
			
			if (ptTopLeft.y==0 || m_al_TGUser.get(i).ly<ptTopLeft.y)
			{
				ptTopLeft.y=(int)m_al_TGUser.get(i).ly;
			}
			
			if (ptBottomRight.x==0 || m_al_TGUser.get(i).lx>ptBottomRight.x)
			{
				ptBottomRight.x=(int)m_al_TGUser.get(i).lx;
			}
			
			if (ptBottomRight.y==0 || m_al_TGUser.get(i).ly>ptBottomRight.y)
			{
				ptBottomRight.y=(int)m_al_TGUser.get(i).ly;
			}
		}
		
		Point MidiPt=new Point((ptTopLeft.x+ptBottomRight.x)/2,(ptTopLeft.y+ptBottomRight.y)/2);
		javaSPoint MidiPptSrn=new javaSPoint(MidiPt.x,MidiPt.y);
		
		// A centre coordinate of 0 means there is no usable position, so the map is left as it is.
		if (MidiPt.x==0 || MidiPt.y==0)
		{
			return;
		}
		
		PapagoJNI.Jni_MapBrowsesSetHeart(MidiPptSrn);
		
		// Takes the top-left x and the bottom-right y. The distance from the top-left to it spans
		// only y, and the distance from the bottom-right to it spans only x, which gives the box's
		// height and width for the zoom scale.
		Point ptUpRight=new Point(ptTopLeft.x,ptBottomRight.y);
		javaSPoint ptTL=new javaSPoint(ptTopLeft.x,ptTopLeft.y);
		javaSPoint ptBR=new javaSPoint(ptBottomRight.x,ptBottomRight.y);
		javaSPoint ptUR=new javaSPoint(ptUpRight.x,ptUpRight.y);
		
		int DisHeight=PapagoJNI.Jni_GetDistance(ptTL,ptUR);
		int DisWidth=PapagoJNI.Jni_GetDistance(ptBR,ptUR);
		
		PapagoJNI.Jni_SetZoomCtrlScaleByRect(DisWidth, DisHeight);			
	}		
	
	/**
	 * Places the arrival-time label centred above the top edge of the user's photo v. The label is
	 * created on the first call and moved on later calls.
	 */
	private void ShowUserETAText(View v,UserInfo userinfo)
	{
		if (m_al_TGUser==null)
		{
			return;
		}
		
		m_ll_rootlayout.getGlobalVisibleRect(m_RootRect);
		Rect vRect=new Rect();
		v.getGlobalVisibleRect(vRect);
		
		String zTime="";
		
		// An empty profile tag leaves zTime empty, which hides an existing label. The label text
		// is the tag followed by a fixed suffix.
		if (userinfo.session.profile.tag.length()>0)
		{
			zTime=userinfo.session.profile.tag+"抵達";
		}		
		
		String strV_Tag="eta_"+userinfo.gid;
		View viewETA_text=m_ll_rootlayout.findViewWithTag(strV_Tag);
		
		// Horizontal centre of v at its top edge. For v spanning x 100..180 with top 400, this
		// point is (140,400).
		Point pptVCenter = new Point(vRect.right-(vRect.right-vRect.left)/2,vRect.top);
		
		if (viewETA_text!=null)
		{
			Rect r=new Rect();
			viewETA_text.getGlobalVisibleRect(r);
			
			if (zTime.length()==0)
			{
				viewETA_text.setVisibility(View.INVISIBLE);
			}
			else
			{
				int Time_W=r.right-r.left;
				int Time_H=r.bottom-r.top;
				// The label is shown only if it stays right of the left screen edge and below the
				// title strip.
				if (pptVCenter.x-viewETA_text.getWidth()/2>0 && pptVCenter.y-viewETA_text.getHeight()>m_nTitle_H)
				{
					TextView tv_EtaText=(TextView) viewETA_text;
					// A label that has never been drawn has an empty visible rect, so the cached
					// background size is used for it instead.
					if (Time_W>0 && Time_H>0)
					{
						tv_EtaText.layout(pptVCenter.x-Time_W/2, pptVCenter.y-Time_H, pptVCenter.x+Time_W/2, pptVCenter.y);
					}
					else
					{
						tv_EtaText.layout(pptVCenter.x-Size_W/2, pptVCenter.y-Size_H, pptVCenter.x+Size_W/2, pptVCenter.y);
					}
					viewETA_text.setVisibility(View.VISIBLE);
				}
				else
				{
					viewETA_text.setVisibility(View.INVISIBLE);
				}
			}
		}
		else
		{	
			// The label's size is the size of its background image, read through the native
			// helper.
			Drawable pic_GoPhoto=getResources().getDrawable(R.drawable.ultima_bg_arrivaltime);
			if (PapagoJNI.drawable2Bitmap(pic_GoPhoto)!=null)
			{
				Size_W= PapagoJNI.drawable2Bitmap(pic_GoPhoto).getWidth();
				Size_H= PapagoJNI.drawable2Bitmap(pic_GoPhoto).getHeight();
			}
			
			if (pptVCenter.x-Size_W/2>0 && pptVCenter.y-Size_H>m_nTitle_H)
			{
				TextView tv_etatext=new TextView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Size_W, Size_H);
				layoutParams.setMargins(pptVCenter.x-Size_W/2, pptVCenter.y-Size_H, 0, 0);
				tv_etatext.setText(zTime);
				tv_etatext.setTag(strV_Tag);
				tv_etatext.setBackgroundResource(R.drawable.ultima_bg_arrivaltime);
				tv_etatext.setTextColor(Color.BLACK);
				tv_etatext.setTextSize(20);
				tv_etatext.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				tv_etatext.setSingleLine();
				tv_etatext.setLayoutParams(layoutParams);
				// Added hidden; a later call finds it by tag, lays it out and shows it.
				tv_etatext.setVisibility(View.INVISIBLE);
				m_ll_rootlayout.addView(tv_etatext);
			}			
		}
	}
	
	/**
	 * Removes every user's photo and label from the root layout. It runs before the list is
	 * replaced, while the old gids can still be looked up.
	 */
	private void RemoveAllUserView()
	{
		for (int i=0; i<m_al_TGUser.size(); i++) 
		{
			UserInfo userinfo=m_al_TGUser.get(i);
			View v = m_ll_rootlayout.findViewWithTag(userinfo.gid);
			m_ll_rootlayout.removeView(v);
			
			String strV_Tag="eta_"+userinfo.gid;
			View viewETA_text_remove=m_ll_rootlayout.findViewWithTag(strV_Tag);
			
			if (viewETA_text_remove!=null)
			{
				m_ll_rootlayout.removeView(viewETA_text_remove);
			}
		}
	}
	
	/**
	 * Redraws the overlays for every user on each map redraw. A user is placed if on screen,
	 * removed if off screen, and created if it has no view yet.
	 */
	private void ShowAllUserView()
	{
		if (m_bIsUpdate)
		{
			return;
		}
		
		if (m_al_TGUser==null)
		{
			return;
		}
		
		m_ll_rootlayout.getGlobalVisibleRect(m_RootRect);					
		
		for (int i=0; i<m_al_TGUser.size(); i++) 
		{
			UserInfo userinfo=m_al_TGUser.get(i);
			
			if (userinfo!=null)
			{			
				javaSPoint Designpt=new javaSPoint();
				
				// prefer the map position when it is set
				if (userinfo.snapLx!=0 && userinfo.snapLy!=0)
				{
					Designpt.Pntx=(int)userinfo.snapLx;
					Designpt.Pnty=(int)userinfo.snapLy;
				}
				else
				{
					Designpt.Pntx=(int)userinfo.lx;
					Designpt.Pnty=(int)userinfo.ly;					
				}
				
				// Converts the map coordinate to screen pixels through the native map.
				javaSPoint sourceSrnptVscr=PapagoJNI.Jni_GetSrnCoordinateByJava(Designpt);
				Point pVCenter = new Point(sourceSrnptVscr.Pntx,sourceSrnptVscr.Pnty);
				
				if(inPtInRect(m_RootRect,pVCenter))
				{
					View v = m_ll_rootlayout.findViewWithTag(userinfo.gid);					
					
					if (v!=null)
					{
						// The photo sits with its bottom centre on the user's point. It is
						// dropped, together with its label, if it would cross the left edge or
						// reach into the title strip.
						if (sourceSrnptVscr.Pntx-m_nPaUserSize_W/2>0 && sourceSrnptVscr.Pnty-m_nPaUserSize_H>m_nTitle_H)
						{
							v.layout(sourceSrnptVscr.Pntx-m_nPaUserSize_W/2, sourceSrnptVscr.Pnty-m_nPaUserSize_H, sourceSrnptVscr.Pntx+m_nPaUserSize_W/2, sourceSrnptVscr.Pnty);
							v.setVisibility(View.VISIBLE);
							
							ShowUserETAText(v,userinfo);
						}
						else
						{
							v.setVisibility(View.INVISIBLE);
							m_ll_rootlayout.removeView(v);
							
							String strV_Tag="eta_"+userinfo.gid;
							View viewETA_text_remove=m_ll_rootlayout.findViewWithTag(strV_Tag);
							
							if (viewETA_text_remove!=null)
							{
								m_ll_rootlayout.removeView(viewETA_text_remove);
							}
						}
					}
					else
					{
						boolean bIsPicture;
						// A photo is created only when the user's icon id is listed in the icon
						// array and both that drawable and the same name with "2" appended exist.
						String[] stringArray=getResources().getStringArray(R.array.ids_native_string_ultima_select_icon_pic_array);
						bIsPicture=false;
						for(String str_pic : stringArray)
						{
							if (str_pic.equalsIgnoreCase(userinfo.profileIconId))
							{
								bIsPicture=true;
							}
						}					
						
						if (bIsPicture)
						{
							int resIdNormal=getResources().getIdentifier(userinfo.profileIconId, "drawable", getPackageName());
							int resIdSelect=getResources().getIdentifier(userinfo.profileIconId+"2", "drawable", getPackageName());
							
							if(0!=resIdNormal && 0!=resIdSelect)
							{
								Drawable Use_IconNormal=getResources().getDrawable(resIdNormal);
								getResources().getDrawable(resIdSelect);
								
								// The first icon loaded fixes the size used for every user.
								if (m_nPaUserSize_W==0)
								{
									m_nPaUserSize_W=((BitmapDrawable)Use_IconNormal).getBitmap().getWidth();
								}
								
								if (m_nPaUserSize_H==0)
								{
									m_nPaUserSize_H=((BitmapDrawable)Use_IconNormal).getBitmap().getHeight();									
								}
								
								if (sourceSrnptVscr.Pntx-m_nPaUserSize_W/2>0 && sourceSrnptVscr.Pnty-m_nPaUserSize_H>m_nTitle_H)
								{
									ImageView profile_photo=new ImageView(this);									
									// Without a photo id the view keeps only its background. With
									// one, a cached file is shown at once; otherwise a background
									// thread downloads it.
									if (userinfo.fbId.length()!=0)
									{
										try 
										{
											if (FileUtil.findCachedFile(userinfo.fbId+".jpg", "GoLifePhoto", null, this)!=null)
											{
												profile_photo.setVisibility(View.VISIBLE);
												profile_photo.setImageBitmap(Utility.readBmpResized(this, FileUtil.findCachedFile(userinfo.fbId+".jpg", "GoLifePhoto", null, this) , 100, 100));												
											}
											else
											{
												// Final copy, so the thread can read it.
												final UserInfo userinfo_inser=userinfo;
												
												// download the profile picture into the local photo folder
												new Thread()
												{
													public void run()
													{
														synchronized (this) 
										            	{
											            	try 
									                    	{
									                    		File photoDir=new File(StorageHelper.getStoragePath(1L, MapView_PAUser_TG.this)+PathConstants.SEPARATOR+"GoLifePhoto");
									                    		File photoFile=new File(StorageHelper.getStoragePath(1L, MapView_PAUser_TG.this)+PathConstants.SEPARATOR+"GoLifePhoto"+PathConstants.SEPARATOR+userinfo_inser.fbId+".jpg");
									                    		// The id becomes part of the file name, so a path
									                    		// that resolves outside the photo folder is not
									                    		// written.
									                    		if (!isInsideFolder(photoDir, photoFile))
									                    		{
									                    			return;
									                    		}
									                    		
									                    		URL url=new URL(String.format("https://graph.facebook.com/%s/picture",userinfo_inser.fbId));
								                    			InputStream input=url.openConnection().getInputStream();
								                    			Bitmap bitmap;
								                    			try
								                    			{
								                    				bitmap= BitmapFactory.decodeStream(input);
								                    			}
								                    			finally
								                    			{
								                    				input.close();
								                    			}
								                    			// Data that cannot be decoded as an image writes no
								                    			// file.
								                    			if (bitmap==null)
								                    			{
								                    				return;
								                    			}
								                    			
								                    			// The download only writes the cache file; this view
								                    			// is not changed by it, and the photo is read from
								                    			// the cache when the view is created again.
								                    			FileOutputStream fd=new FileOutputStream(photoFile);
								                    			
								                    			try
								                    			{
								                    				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fd);
								                    			}
								                    			finally
								                    			{
								                    				fd.close();
								                    			}
									                    	} 
									            			catch (Exception e) 
									                	    {
									            				// Download and write errors are printed and dropped.
									            				e.printStackTrace();
									                	    }			
									            			
									            			return;
										            	}
													}
												}.start();
											}
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}							
									}		
									
									LinearLayout.LayoutParams userlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
									userlayoutParams.setMargins(sourceSrnptVscr.Pntx-m_nPaUserSize_W/2, sourceSrnptVscr.Pnty-m_nPaUserSize_H, 0, 0);
									profile_photo.setLayoutParams(userlayoutParams);
									profile_photo.setScaleType(ImageView.ScaleType.FIT_XY);
									profile_photo.setBackgroundResource(R.drawable.ultima_bg_photo);
									profile_photo.setTag(userinfo.gid);
									// Added hidden; the next redraw finds it by tag, lays it out
									// and shows it.
									profile_photo.setVisibility(View.INVISIBLE);
									
									m_ll_rootlayout.addView(profile_photo);
								}
							}
						}
					}
				}
				else
				{
					View v = m_ll_rootlayout.findViewWithTag(userinfo.gid);
					
					if (v!=null)
					{
						v.setVisibility(View.INVISIBLE);
						m_ll_rootlayout.removeView(v);						
					}
					
					String strV_Tag="eta_"+userinfo.gid;
					View viewETA_text_remove=m_ll_rootlayout.findViewWithTag(strV_Tag);
					
					if (viewETA_text_remove!=null)
					{
						viewETA_text_remove.setVisibility(View.INVISIBLE);
						m_ll_rootlayout.removeView(viewETA_text_remove);
					}
				}
			}
		}
	}
	
    /**
     * Runs its callbacks on the thread that created the activity, the UI thread.
     */
    private final Handler handler = new Handler();  
  
    // repeats zooming while a zoom button is held down
    private final Runnable updateTimer = new Runnable() 
    {  
        // Reposts itself every 100 ms from onResume until onStop removes it, so holding a zoom
        // button zooms again on each cycle.
        public void run() 
        {  
        	if (nPanModeLongPressStatus==1)
    		{
    			PapagoJNI.Jni_NaviZoomIn();
    		}
    		else if (nPanModeLongPressStatus==2)
    		{
    			PapagoJNI.Jni_NaviZoomOut();
    		}
        	
        	handler.postDelayed(updateTimer, 100);
        }
    };
    
    /**
     * Receives UltimaApi responses. msg.what 1 carries the own UserInfo and 15 carries the user
     * list; arg1 of 1 marks a usable response.
     */
    public final class ULTIMA_PAREQUEST_Handler extends Handler
    {
    	
    	@Override
    	public void handleMessage(Message msg) 
    	{
    		switch(msg.what)
    		{

    		case 1: // login response
    		{
    			if (msg.arg1 == 1) 
    			{
    				if (((UserInfo) msg.obj).session!=null)
    				{
    					// Kept only when it has a session, because the list filter below reads its
    					// session tag.
    					MyPauserInfo=(UserInfo)msg.obj;	
    				}
                }
    			break;
    		} // case	
    		
    		case 15: // user list response
    		{
    	    		if (msg.arg1 == 1) 
    	    		{
    	    			ArrayList<UserInfo> al = (ArrayList<UserInfo>) msg.obj;

    	    			// An empty list keeps the current users and their views.
    	    			if (al.size() > 0) 
    	    			{
    	    				if (m_al_TGUser==null)
    	    				{
    	    					m_al_TGUser=new ArrayList<UserInfo>();
    	    				}
    	    				RemoveAllUserView();
    	    				m_al_TGUser.clear();
    	    				for (int i = 0; i < al.size(); i++) 
    	    				{	
    	    					// While the own info or its tag is missing, no user passes, and
    	    					// the list ends up empty.
    	    					if (MyPauserInfo!=null && MyPauserInfo.session!=null && MyPauserInfo.session.tag.length()>0)
    	    					{
	    	    					// keep only users of the same team
	    	    					if (al.get(i).session.tag.equalsIgnoreCase(MyPauserInfo.session.tag))
	    	    					{
	    	    						m_al_TGUser.add(al.get(i));
	    	    					}
    	    					}    	    				
    	    				}
    	    			}
    	    		}
    	    		// Cleared on every list response, even an empty or failed one, so drawing
    	    		// resumes.
    	    		m_bIsUpdate=false;
    	    		break;
    		} 
    		} //switch
    	}//handleMessage
    }//ULTIMA_PAREQUEST_Handler
    
    /**
     * A countdown whose only event is its end. Each end starts a refresh and then restarts the
     * same timer, so a refresh starts every 60 seconds.
     */
    public class MyCount extends CountDownTimer
	{ 
		public void onFinish() 
		{
			m_bIsUpdate=true;
			Ulitma_API.getUserInfo(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
			Ulitma_API.getMyFriends(PapagoJNI.Ultima_gid, PapagoJNI.Ultima_token);
			
			// Uses the list as it is before the new responses arrive.
			BrowseAllUserInMap();
			
			UpdateMapTimer();
		}	

		public void onTick(long millisUntilFinished) 
		{
		}
		
		public MyCount(long millisInFuture, long countDownInterval) 
		{
            super(millisInFuture, countDownInterval);
		}
	}
    
    /**
     * Makes the 60-second timer once and then reuses it; start() runs the countdown from the
     * beginning again.
     */
    private void UpdateMapTimer()
    {
    	if (timerCount==null)
		{			
			timerCount=new MyCount(60000L,60000L);
		}
    	
		timerCount.start();
    }
  
    /**
     * Holds the zoom buttons so updateZoomBtn can reach them.
     */
    private class MapView_Normal_Holder
    {
    	public MapView_ZoomBtn_Holder h_zoombtn = new MapView_ZoomBtn_Holder();
    } 
    

    private class MapView_ZoomBtn_Holder 
	{
		ImageView bt_ZoomIn = null;
		ImageView bt_ZoomOut = null;
		
		public MapView_ZoomBtn_Holder() 
		{			
			
		}
	}
    
	/**
	 * Each of these two methods zooms one step.
	 */
	public void onMapviewZoomInClick(View view) 
	{
		PapagoJNI.Jni_NaviZoomIn();
	}
	
	public void onMapviewZoomOutClick(View view) 
	{
		PapagoJNI.Jni_NaviZoomOut();
	}
	
	/**
	 * Detaches the shared map view when another parent holds it, drops the view references, stops
	 * the refresh timer and clears the response handler.
	 */
	void uninit()
	{	
		if(ShareBitmapView.getParent()!=null)
		{
			if (ShareBitmapView.getParent()!=m_fl_mapview)
			{
				((ViewGroup)ShareBitmapView.getParent()).removeView(ShareBitmapView);
			}
			
			ShareBitmapView=null;
		}		
		
		if (m_fl_mapview!=null)
		{
			m_fl_mapview=null;
		}
					
		if (timerCount!=null)
		{
			timerCount.cancel();
		}
		
		mRequestHandler=null;
	}
   
    /**
     * setContentView must come first so that the lookups find the layout. The map view is attached
     * before its handler is set. The title is added before BrowseAllUserInMap writes to it.
     */
    void initUI()
    {
    	m_h_Mapview=new MapView_Normal_Holder();
    	setContentView(R.layout.s1_mapview_event);
    	m_fl_mapview=(FrameLayout) findViewById(R.id.fl_mapview);
    	
    	m_ll_rootlayout=(LinearLayout) findViewById(R.id.ll_rootlayout);
    	
    	DisplayMetrics metric = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metric);   	
    
    	if (ShareBitmapView==null)
		{
    		ShareBitmapView=new BitmapMapViewEvent(this);
		}
		
		// The map view can only have one parent, so it is taken out of any parent other than this
		// frame before being added here.
		if (ShareBitmapView.getParent()!=null)
		{
			if (ShareBitmapView.getParent()!=m_fl_mapview)
			{
				((ViewGroup)ShareBitmapView.getParent()).removeView(ShareBitmapView);
			}			
		}

		if (ShareBitmapView.getParent()==null)
		{
			m_fl_mapview.addView(ShareBitmapView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
    
		ShareBitmapView.SetHandler(ProcessHandler);
		
		// The API and its response handler are made only once, while Ulitma_API is still null.
		if (Ulitma_API==null)
    	{    		
    		mRequestHandler = new ULTIMA_PAREQUEST_Handler();     		
    		Ulitma_API = new UltimaApi(mRequestHandler);
    		
    		Ulitma_API.setDebugMode(false);
    	}
    		
   		if (m_tv_title==null)
    	{
   			m_ll_rootlayout.getGlobalVisibleRect(m_RootRect);
   			
   			m_tv_title=new TextView(this);
   			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
   			layoutParams.setMargins(m_RootRect.left, m_RootRect.top, m_RootRect.right, m_nTitle_H);
   			m_tv_title.setBackgroundColor(Color.WHITE);
   			m_tv_title.setTextColor(Color.BLACK);
   			m_tv_title.setTextSize(20);
   			m_tv_title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
   			m_tv_title.setLayoutParams(layoutParams);
   			m_tv_title.setBackgroundResource(R.drawable.ultima_bg_photo);
 			
   			m_ll_rootlayout.addView(m_tv_title);
    	}
   		
   		getMapViewHolder();
  
    	// Replaces the list made at construction; this extra is the starting set of users drawn
    	// before the first refresh.
    	m_al_TGUser = (ArrayList<UserInfo>)getIntent().getSerializableExtra("userobj");
		
		BrowseAllUserInMap();
		
    	UpdateMapTimer();
    }
    
    private void getMapViewHolder() 
    {
		View view = findViewById(R.id.rl_mapview_zoom_event);
		
		m_h_Mapview.h_zoombtn.bt_ZoomIn = (ImageView) view.findViewById(R.id.bt_mapview_zoomin);
		m_h_Mapview.h_zoombtn.bt_ZoomOut = (ImageView) view.findViewById(R.id.bt_mapview_zoomout);

		m_h_Mapview.h_zoombtn.bt_ZoomIn.setOnTouchListener(new OnZoomInTouchListener());
		m_h_Mapview.h_zoombtn.bt_ZoomOut.setOnTouchListener(new OnZoomOutTouchListener());
	}
	
	/**
	 * Sets the hold state on press and clears it on release or cancel. Returning false leaves the
	 * touch to the button's own handling.
	 */
	class OnZoomInTouchListener implements View.OnTouchListener 
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
			{
				nPanModeLongPressStatus = 1;
			} 
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
			{
				nPanModeLongPressStatus = -1;
			}

			return false;
		}
	}

	class OnZoomOutTouchListener implements View.OnTouchListener 
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
			{
				nPanModeLongPressStatus = 2;
			} 
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) 
			{
				nPanModeLongPressStatus = -1;
			}

			return false;
		}
	}
    
    /**
     * Messages from the map view: 3016 redraws the user overlays and 3019 updates the zoom
     * buttons, with the zoom level in arg1 and its limit in arg2.
     */
    private Handler ProcessHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
	    		case 3016:
	    		{
	    			ShowAllUserView();
	    			break;
	    		}
	    		
	    		case 3019:
	    		{
	    			updateZoomBtn(msg.arg1,msg.arg2);
	    			break;
	    		}
    		}//switch
    	}//handleMessage
    };//Handler
    
    /**
     * ImageView alpha on a 0-255 scale: enabled buttons are drawn half-opaque, disabled ones
     * faint.
     */
    private int m_nZoomBtnEnableAlpha = 150;
	private int m_nZoomBtnDisableAlpha = 50;
    
    // disables the zoom button whose limit has been reached
    private void updateZoomBtn(int nZoomPow, int nZoomPowOri) 
	{
		// Level 0 disables zoom-in; a level equal to nZoomPowOri disables zoom-out; any other
		// level enables both buttons.
		if (0==nZoomPow)
		{
			if (null!=m_h_Mapview.h_zoombtn.bt_ZoomIn)
			{
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(false);
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setAlpha(m_nZoomBtnDisableAlpha);
			}
			
			if (null!=m_h_Mapview.h_zoombtn.bt_ZoomOut)
			{
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setAlpha(m_nZoomBtnEnableAlpha);
			}
		}
		else if (nZoomPow==nZoomPowOri)
		{
			if (null!=m_h_Mapview.h_zoombtn.bt_ZoomIn)
			{
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setAlpha(m_nZoomBtnEnableAlpha);
			}
			
			if (null!=m_h_Mapview.h_zoombtn.bt_ZoomOut)
			{
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(false);
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setAlpha(m_nZoomBtnDisableAlpha);
			}
		}
		else
		{
			if (null!=m_h_Mapview.h_zoombtn.bt_ZoomIn)
			{
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomIn.setAlpha(m_nZoomBtnEnableAlpha);
			}
			
			if (null!=m_h_Mapview.h_zoombtn.bt_ZoomOut)
			{
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setEnabled(true);
				m_h_Mapview.h_zoombtn.bt_ZoomOut.setAlpha(m_nZoomBtnEnableAlpha);
			}
		}
	}
}
