/*
 * Draws the navigation map and, after each frame, asks the native layer whether it is in
 * navigation or pan mode, then posts that mode's data to the Handler given through SetHandler,
 * each item under its own message code. A mode change first posts 3018 with the mode ordinal and
 * saves user data. Every frame ends by posting the option object (3020) and any pending routing
 * error (4004). Touches become mouse messages for one finger and native touch phases for two.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.BaseBitmapView;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviRouteInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSOption;
import tw.com.velrenia.nativeui.ppgclass.javaSRipeGPSInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSSpeedCamera;
import tw.com.velrenia.log.HelperUtil;

public class BitmapNavi extends BaseBitmapView {

	private String strLogTag = "BitmapNavi";
	
	protected Handler m_ProcessHandler = null;
	
	// fixed speed shown while simulating
	private final int FOR_SIMULATION_DISPLAY_SPEED = 80;

	/**
	 * True from a second finger going down until one lifts; while true, one-finger down and move
	 * are not forwarded.
	 */
	private boolean m_bIsMultiTouchMove = false;
	/**
	 * Set when a finger lifts from a pinch so the remaining finger's moves are dropped and its
	 * release only clears the flag.
	 */
	private boolean m_bIsMultiTouchUp = false;
	private float lastAngle;
	/**
	 * Angle of the first pointer around the view centre from getAngle, taken when the second
	 * finger goes down.
	 */
	private float oldAngle;

	/**
	 * Mode of the previous frame; starting null, the first frame that reads mode 0 or 1 counts as
	 * a change and posts the layout message.
	 */
	private NaviScene_S1.NameMode m_emOldMode;
	private NaviScene_S1.NameMode m_emNowMode;

	public BitmapNavi(Context context)
	 {
	        super(context);
	 }
	    
	 @Override
	 public void onDraw(Canvas canvas) 
	 {	
    	super.onDraw(canvas);
    	try
    	{
    		// Runs after the base view draws, so data is posted once per frame; an exception is
    		// printed and drawing still completes.
    		updateAllInfo();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
	 } // end onDraw
 
	 /**
	  * Set a handler. 
	  * @param processHandler
	  */
	 public void SetHandler(Handler processHandler)
	 {
		 m_ProcessHandler = processHandler;
	 }
	 
	public void getCompassAngel(int msgNum)
	{
		if (m_ProcessHandler != null)
		{
			int mapAngle = PapagoJNI.Jni_GetMapAngle();
			Message msg = m_ProcessHandler.obtainMessage();
			msg.arg1 = mapAngle;
			msg.what = msgNum;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	/**
	 * get Scale meter infomation
	 */
	public void getScaleMeterInfo(int msgNum)
	{
		if (m_ProcessHandler != null)
		{
			int naviMapScale = PapagoJNI.Jni_GetScaleMeter();
			Message msg = m_ProcessHandler.obtainMessage();
			msg.arg1 = naviMapScale;
			msg.what = msgNum;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	public void getSpeedCameraInfo(int msgNum)
	{
		// Nothing is posted when the native object is null or no handler is set.
		javaSSpeedCamera speedCameraObj = PapagoJNI.Jni_GetSpeedWarningObj();
		if (speedCameraObj != null) 
		{
			if (m_ProcessHandler != null) 
			{
				Message msg = m_ProcessHandler.obtainMessage();
				msg.obj = speedCameraObj;
				msg.what = msgNum;
				m_ProcessHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * get a result of sticky
	 */
	public void getStickyResult(int msgNum)
	{
		javaSNaviStickyResult stickResultObj = PapagoJNI.Jni_NaviGetStickyResult();
		if (stickResultObj != null) 
		{
			if (m_ProcessHandler != null) 
			{
				Message msg = m_ProcessHandler.obtainMessage();
				msg.obj 	= stickResultObj;
				// Scale and level ride in the same message as the sticky result, the level lowered
				// by one so native level 1 is sent as 0.
				msg.arg1	= PapagoJNI.Jni_GetScale();
				msg.arg2 	= PapagoJNI.Jni_GetScaleLevel()-1;
				msg.what 	= msgNum;
				m_ProcessHandler.sendMessage(msg);		
			}
		}
	}
	
	public void getProfielScale(int msgNum)
	{
		if (m_ProcessHandler != null)
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.arg1 = PapagoJNI.Jni_GetScale();
			msg.arg2 = PapagoJNI.Jni_GetScaleLevel() - 1;
			msg.what = msgNum;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	public void getPushPOIdata(int msgNum)
	{
		javaSGisObjects obj = PapagoJNI.Jni_GetScreenObject();
		if(obj != null)
		{
			if (m_ProcessHandler != null) 
			{
				Message msg = m_ProcessHandler.obtainMessage();
				msg.obj = obj;
				msg.what = msgNum;
				m_ProcessHandler.sendMessage(msg);
			}
		}
	}
	
	public void getGpsInfo(int msgNum, int speed)
	{
		javaSRipeGPSInfo gpsObj = PapagoJNI.Jni_GetNaviGPSInfo();
		if (gpsObj != null) 
		{
			if (m_ProcessHandler != null) 
			{
				Message msg = m_ProcessHandler.obtainMessage();
				
				// In simulation the native speed is overwritten on the returned object before
				// posting, so with the 80 passed by updateAllInfo the screen shows 80 whatever the
				// simulated speed.
				if(PapagoJNI.Jni_IsSimulation())
				{
					gpsObj.nSpeed = speed;
				}
				
				msg.obj 		= gpsObj;
				msg.what 		= msgNum;
				m_ProcessHandler.sendMessage(msg);
			}
		}
	}

	public void getNaviRouteInfo(int noStickCondition, int isStickCondition)
	{

		if(m_ProcessHandler != null)
		{


            javaSNaviRouteInfo naviRouteObj = PapagoJNI.Jni_GetNaviMapRouteInfo();
			if(naviRouteObj != null)
			{
				if(m_ProcessHandler != null)
				{
					// Ramp mode 1 selects noStickCondition (3015 from updateAllInfo), any other
					// value isStickCondition (3014); both carry the same route object.
					if(PapagoJNI.Jni_GetRampMode() == 1) //enter RampMode
					{
						Message msg = m_ProcessHandler.obtainMessage();
						msg.obj = naviRouteObj;
						msg.what = noStickCondition;
						m_ProcessHandler.sendMessage(msg);
					}
					else
					{
						Message msg = m_ProcessHandler.obtainMessage();
						msg.obj = naviRouteObj;
						msg.what = isStickCondition;
						m_ProcessHandler.sendMessage(msg);
					}
				}
			} 
		}
	}

	public void NaviRouteInfo_NoSticky(int msgNum)
	{
		if (m_ProcessHandler != null)
		{
			// Carries only the code, with no payload; updateAllInfo sends it as 3023 when the
			// native sticky-on-road check is false.
			Message msg = m_ProcessHandler.obtainMessage();
			msg.what = msgNum;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	/**
	 * update all information of status bar. 
	 */
	public void updateStatusinfo(int msgNum)
	{
		// Unlike the other getters, the option object is posted even when the native call returns
		// null.
		javaSOption obj = PapagoJNI.Jni_GetPPGOption();
		if (m_ProcessHandler != null)
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.what = msgNum;
			msg.obj = obj;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	/**
	 * update layout. 
	 * @param mode
	 */
	public void setLayoutMode(int mode, int msgNum)
	{
		if (m_ProcessHandler != null) 
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.arg1 = mode;
			msg.what = msgNum;
			m_ProcessHandler.sendMessage(msg);		
		}
	}

	
	/**
	 * send rerouting information message
	 */
	private void CheckReroutingInfo() 
	{
		if (m_ProcessHandler != null) 
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.what = 3010;
			m_ProcessHandler.sendMessage(msg);			
		}
	}
	
	/**
	 * check rerouting start 
	 */
	private void CheckReroutingStart() 
	{
		if (m_ProcessHandler != null) 
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.what = 4001;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	/**
	 * check rerouting in progress 
	 */
	private void CheckReroutingRouting() 
	{
		if (m_ProcessHandler != null) 
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.what = 4002;
			m_ProcessHandler.sendMessage(msg);			
		}
	}
	
	/**
	 * check rerouting end
	 */
	private void CheckReroutingEnd() 
	{
		if (m_ProcessHandler != null) 
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.what = 4003;
			m_ProcessHandler.sendMessage(msg);			
		}
	}
	
	public void CheckReroutingFailErrmsg(int errMsgNum)
	{
		if (m_ProcessHandler != null) 
		{
			// An empty shared string means no pending error; the string is cleared after being
			// attached, so the message keeps the text and each error is posted only once.
			if(PapagoJNI.strRoutingErrMsg.length() > 0)
			{
				Message msg = m_ProcessHandler.obtainMessage();
				msg.obj = PapagoJNI.strRoutingErrMsg;
				PapagoJNI.strRoutingErrMsg = "";
				msg.what = errMsgNum;
				m_ProcessHandler.sendMessage(msg);			
			}
		}
	}
	
	/**
	 * update all information in main draw screen. 
	 */
	public void updateAllInfo()
	{
		// 0 maps to navigation and 1 to pan; any other value leaves the mode of the last frame in
		// place.
		int naviOrPan = PapagoJNI.Jni_GetNaviPanMode();
		if ( naviOrPan == 0 )
		{
			m_emNowMode = NaviScene_S1.NameMode.em_NaviMode;
		}
		else if ( naviOrPan == 1 )
		{
			m_emNowMode = NaviScene_S1.NameMode.em_PanMode;
		}

		if (m_emOldMode != m_emNowMode)
		{
			// Sent only on a change, before that frame's per-mode data, and paired with a native
			// save of user data.
			setLayoutMode(m_emNowMode.ordinal(), 3018);
			PapagoJNI.Jni_SaveUserData();			
		}

		m_emOldMode = m_emNowMode;

		// navigation mode
		if (m_emNowMode == NaviScene_S1.NameMode.em_NaviMode)
		{
			getCompassAngel(3017);
			getSpeedCameraInfo(3013);
			getStickyResult(3012);
			// The 80 is used only when the native side reports simulation.
			getGpsInfo(3011, FOR_SIMULATION_DISPLAY_SPEED);
			// An on-road position gets full route info; off road only an empty 3023 message goes
			// out.
			if(PapagoJNI.Jni_GetIsStickyOnRoad())
			{
			    getNaviRouteInfo(3015, 3014);
			}
			else
			{
				NaviRouteInfo_NoSticky(3023);
			}
		}
		// map-touch mode
		else if (m_emNowMode == NaviScene_S1.NameMode.em_TouchMode)
		{
			getScaleMeterInfo(3016);
			getProfielScale(3019);
		}
		// map-pan mode
	    else if (m_emNowMode == NaviScene_S1.NameMode.em_PanMode) 
	    {
	    	getStickyResult(3012);
	    	getCompassAngel(3017);
	    	getScaleMeterInfo(3016);
	    	getProfielScale(3019);
	    	getPushPOIdata(3021);
		}
	    updateStatusinfo(3020);
	    
		// Posts 4004 only when the native side has left a routing error text.
		CheckReroutingFailErrmsg(4004);
	 }

	private float getDegree(MotionEvent event) {
	     float deltaX = event.getX(1) - event.getX(0);
	     float deltaY = event.getY(1) - event.getY(0);
	     float degree = (float) (Math.atan(deltaY/deltaX) * 180 / Math.PI);
	    
	     return degree;
	}
	 
	private double getAngle(double x, double y) {
		double Xdist;
		double Ydist;

		// Coordinates are shifted to the view centre, and Y is flipped so up is positive.
		Xdist = (double)x - (double)(this.getWidth() / 2.0);
		Ydist = (double)(this.getHeight() - y) - (double)(this.getHeight() / 2.0);

		// The result runs counterclockwise from the right, 0 to 360; in a 100 by 100 view, (50,0)
		// gives Xdist 0 and Ydist 50, quadrant 1, asin(1) = 90, and (0,100) gives -50 and -50,
		// quadrant 3, 180 minus -45 = 225.
		switch (getQuadrant(Xdist,Ydist)){
			case 1:
				return (double)(Math.asin(Ydist/Math.hypot(Xdist,Ydist)) * 180/Math.PI);
			case 2:
			case 3:
				return (double)(180 - Math.asin(Ydist/Math.hypot(Xdist,Ydist)) * 180/Math.PI);
			case 4:
				return (double)(360 + Math.asin(Ydist/Math.hypot(Xdist,Ydist)) * 180/Math.PI);
			default:
				return (double)(0);
		}
	}

	private static int getQuadrant(double x, double y) {
		// Points on an axis count as positive, so x = 0 goes to quadrant 1 or 4 and y = 0 to
		// quadrant 1 or 2.
		if (x >= 0.0) {
			return y >= 0.0 ? 1 : 4;
		} else {
			return y >= 0.0 ? 2 : 3;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
        int touchCnt = event.getPointerCount();
        if(touchCnt == 1)
        {
               {
                      switch (event.getAction()) {
                      case MotionEvent.ACTION_DOWN:
                     	 	// Code 0 marks a press and is skipped during a pinch.
                     	 	if(!m_bIsMultiTouchMove)
                     	 		PapagoJNI.pre_setMouseMessage(0x0000, (int)event.getX(), (int)event.getY());
                             break;
          
                      case MotionEvent.ACTION_UP:
	                         // The first release after a pinch only clears the flag, so lifting
	                         // the last finger is not sent as a tap.
	                         if(m_bIsMultiTouchUp)
	                        	 m_bIsMultiTouchUp = false;
	                         else
	                        	 PapagoJNI.pre_setMouseMessage(0x0001, (int)event.getX(), (int)event.getY());
	                         break;                    
          
                      case MotionEvent.ACTION_MOVE:
	                         // Moves are dropped during a pinch and until the remaining finger
	                         // lifts.
	                         if(!m_bIsMultiTouchMove && !m_bIsMultiTouchUp)
	                        	 PapagoJNI.pre_setMouseMessage(0x0002, (int)event.getX(), (int)event.getY());
	                         break;
	                  }
              }
        }
        else if(touchCnt == 2)
        {
               // A zero X distance between the fingers is consumed without reaching the native
               // layer, except when a finger lifts.
               if (event.getX(0) == event.getX(1)
                       && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP)
               {
                      HelperUtil.logError(strLogTag, "catch 0");
                      return true;
               }
               else
               {
                      switch(event.getAction() & MotionEvent.ACTION_MASK)
                      {
                        case MotionEvent.ACTION_POINTER_DOWN:

                        	   m_bIsMultiTouchMove = true;

                               oldAngle = (float)getAngle(event.getX(),event.getY());

                               PapagoJNI.Jni_process_touch(0, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));

                               break;

                         case MotionEvent.ACTION_MOVE:

                                 PapagoJNI.Jni_process_touch(1, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));

                                 break;

                           case MotionEvent.ACTION_POINTER_UP:
                        	   // Both flags change before phase 2 is sent, so the remaining
                        	   // finger's events are quieted from here on.
                        	   m_bIsMultiTouchUp = true;
                        	   m_bIsMultiTouchMove = false;
                               PapagoJNI.Jni_process_touch(2, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
                               break;
                      }

               }
        }
        // Every path returns true, whatever the base view reports, so this view keeps receiving
        // the rest of each gesture, and even events with three or more pointers are consumed.
        super.onTouchEvent(event);
        return true;
	}
}
