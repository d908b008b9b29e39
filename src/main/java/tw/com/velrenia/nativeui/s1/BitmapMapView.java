/*
 * Forwards touches on a browsed map to the native layer and, after each draw, posts scale data to
 * the Handler given to setHandler. One-finger down, up and move become mouse messages 0, 1 and 2,
 * and a release also posts the native push pin as 2011. Two-finger gestures become native touch
 * phases 0, 1 and 2, with two flags keeping one-finger input quiet during a pinch and until the
 * last finger lifts.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.BaseBitmapView;
import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;
import tw.com.velrenia.log.HelperUtil;

public class BitmapMapView extends BaseBitmapView {

	private String strLogTag = "BitmapMapView";

	private Handler m_ProcessHandler = null;

	/**
	 * True from a second finger going down until one lifts; while true, one-finger down and move
	 * are not forwarded.
	 */
	private boolean m_bIsMultiTouchMove = false;
	
	// it is used to make drag map without release one of finger on screen
	private boolean m_bIsMultiTouchUp = false;

    /**
     * Angle between the two fingers from getDegree, taken when the second finger goes down.
     */
    private float startAngle;
    private float angleDelta;
    
    public BitmapMapView(Context context)
    {
        super(context);
        m_bShowFPS = false;
    }
    
    @Override
	public void onDraw(Canvas canvas) 
    {	
    	super.onDraw(canvas);
    	try
    	{
    		// Runs after the base view has drawn, so each frame sends fresh scale values (2010,
    		// then 2012); an exception is printed and the frame still completes.
    		updateAllInfo();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
	}
    
	public void setHandler(Handler processHandler)
	{
		m_ProcessHandler = processHandler;
	}

	private void getScaleMeterInfo()
	{
		if (m_ProcessHandler != null)
		{
			int naviMapScale = PapagoJNI.Jni_GetScaleMeter();
			Message msg = m_ProcessHandler.obtainMessage();
			msg.arg1 = naviMapScale;
			msg.what = 2012;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	

	
	private void getPushPOIdata()
	{
		javaSMyPOIInfo pushPOIdata = PapagoJNI.Jni_MapBrowserGetPushPin();
		if (m_ProcessHandler != null && pushPOIdata != null)
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.obj = pushPOIdata;
			msg.what = 2011;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	private void getProfielScale()
	{
		if (m_ProcessHandler != null)
		{
			Message msg = m_ProcessHandler.obtainMessage();
			msg.arg1 = PapagoJNI.Jni_GetScale();
			// The native level is lowered by one, so level 1 goes out as 0.
			msg.arg2 = PapagoJNI.Jni_GetScaleLevel() - 1;
			msg.what = 2010;
			m_ProcessHandler.sendMessage(msg);
		}
	}
	
	/**
	 * update all information of map
	 */
	private void updateAllInfo() 
	{
		getProfielScale();
		getScaleMeterInfo();
	}
	
	private float getDegree(MotionEvent event) {
	     float deltaX = event.getX(1) - event.getX(0);
	     float deltaY = event.getY(1) - event.getY(0);
	     // Fingers at (100,100) and (200,200) give slope 1 and 45 degrees; atan keeps results
	     // between -90 and 90, so swapping the fingers gives the same angle.
	     double slope = deltaY / deltaX;
	     float degree = (float) (Math.atan(slope) * 180 / Math.PI);
	    
	     return degree;
	 }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int touchCnt = event.getPointerCount();
		if(touchCnt == 1)
		{
			switch (event.getAction()) {
				
				case MotionEvent.ACTION_DOWN:
	
					if(!m_bIsMultiTouchMove)
					{
						PapagoJNI.pre_setMouseMessage(0x0000, (int)event.getX(), (int)event.getY());
					}

					return true;
	
				case MotionEvent.ACTION_UP:
					
					// The first one-finger release after a pinch only clears the flag, so lifting
					// the last finger is not sent as a tap.
					if(m_bIsMultiTouchUp)
					{
						m_bIsMultiTouchUp = false;
					}
					else
					{
						PapagoJNI.pre_setMouseMessage(0x0001, (int)event.getX(), (int)event.getY());
						getPushPOIdata();
						
					}
					return true;
	
				case MotionEvent.ACTION_MOVE:
					
					// Dropped during a pinch and after it until the remaining finger lifts.
					if(!m_bIsMultiTouchMove && !m_bIsMultiTouchUp)
					{
						PapagoJNI.pre_setMouseMessage(0x0002, (int)event.getX(), (int)event.getY());					
					}
					return true;
			}
		}
		else if(touchCnt == 2)
		{
			// Equal X positions give a zero deltaX in getDegree, so the event is consumed without
			// being forwarded, except when a finger lifts.
			if(event.getX(0) == event.getX(1)
					&& (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP)
			{
				HelperUtil.logError("Papago", "catch 0");
				return true;
			}
			else
			{

				switch(event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_POINTER_DOWN:
						m_bIsMultiTouchMove = true;

			    		startAngle = getDegree(event);

						PapagoJNI.Jni_process_touch(0, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
						return true;

					 case MotionEvent.ACTION_MOVE:

				    	 PapagoJNI.Jni_process_touch(1, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
				    	 angleDelta = getDegree(event) - startAngle;
				         return true;
	
					 case MotionEvent.ACTION_POINTER_UP:
						 m_bIsMultiTouchUp = true;
						 m_bIsMultiTouchMove = false;
	
						 PapagoJNI.Jni_process_touch(2, (int)event.getX(0), (int)event.getY(0), (int)event.getX(1), (int)event.getY(1));
						 return true;
					 }
			}
		}

		// Other single-finger actions, other two-finger actions and events with three or more
		// pointers fall through to the base view.
		return super.onTouchEvent(event);
	}
}
