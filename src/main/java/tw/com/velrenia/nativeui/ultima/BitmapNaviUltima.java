/*
 * Navigation bitmap view that, after each draw of its BitmapNavi parent, posts three empty
 * messages (5002, 5001, then 5005) to the inherited m_ProcessHandler, so the handler refreshes
 * event, user and notification data once per frame. Touch events are forwarded as copies under
 * 3022 before the parent handles them. Each other override only calls the parent version, so its
 * behavior is that of BitmapNavi.
 */
package tw.com.velrenia.nativeui.ultima;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Message;
import android.view.MotionEvent;

import tw.com.velrenia.nativeui.s1.BitmapNavi;
import tw.com.velrenia.nativeui.s1.NaviScene_S1;

public class BitmapNaviUltima extends BitmapNavi {
    private final int FOR_SIMULATION_DISPLAY_SPEED = 80;
    private Context mcx = null;
    private NaviScene_S1.NameMode m_emOldMode;
    private NaviScene_S1.NameMode m_emNowMode;

    public BitmapNaviUltima(Context context) {
        super(context);
        mcx = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Messages are sent after the parent draw, in the order 5002, 5001, 5005, each only when a
        // handler is set.
        updateUltimaEventInfo();
        updateUltimaUserInfo();
        updateUltimaRunTimeNotification();
    }

    private void updateUltimaEventInfo() {
        if (m_ProcessHandler != null) {
            // obtainMessage gives a pooled message already aimed at this handler; only what is
            // set, so the message carries no data.
            Message msg = m_ProcessHandler.obtainMessage();
            msg.what = 5002;
            m_ProcessHandler.sendMessage(msg);
        }


    }

    private void updateUltimaUserInfo() {
        if (m_ProcessHandler != null) {
            Message msg = m_ProcessHandler.obtainMessage();
            msg.what = 5001;
            m_ProcessHandler.sendMessage(msg);
        }
    }

    private void updateUltimaRunTimeNotification() {
        if (m_ProcessHandler != null) {
            Message msg = m_ProcessHandler.obtainMessage();
            msg.what = 5005;
            m_ProcessHandler.sendMessage(msg);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_ProcessHandler != null) {
            // Nothing is forwarded while m_ProcessHandler is null, but the parent still receives
            // the touch.
            Message msg = m_ProcessHandler.obtainMessage();
            // A copy of the MotionEvent is passed, since the handler reads it only after this
            // method has returned.
            msg.obj = MotionEvent.obtain(event);
            msg.what = 3022;
            m_ProcessHandler.sendMessage(msg);
        }
        // The parent's result is returned unchanged, so forwarding never decides whether the touch
        // is consumed.
        return super.onTouchEvent(event);
    }

    /**
     * Pure pass-through to BitmapNavi, as are all overrides that follow.
     */
    @Override
    public void getCompassAngel(int iHandlerCase) {
        super.getCompassAngel(iHandlerCase);
    }

    @Override
    public void getScaleMeterInfo(int iHandlerCase) {
        super.getScaleMeterInfo(iHandlerCase);

    }

    @Override
    public void getSpeedCameraInfo(int iRoadType) {
        super.getSpeedCameraInfo(iRoadType);
    }

    @Override
    public void getStickyResult(int iRoadType) {
        super.getStickyResult(iRoadType);
    }

    @Override
    public void getProfielScale(int iHandlerCase) {
        super.getProfielScale(iHandlerCase);
    }

    @Override
    public void getPushPOIdata(int iRotationDegree) {
        super.getPushPOIdata(iRotationDegree);
    }

    @Override
    public void getGpsInfo(int iSpeed, int iRoadType) {
        super.getGpsInfo(iSpeed, iRoadType);
    }

    @Override
    public void getNaviRouteInfo(int iRoadType, int iDA) {
        super.getNaviRouteInfo(iRoadType, iDA);
    }

    @Override
    public void NaviRouteInfo_NoSticky(int type) {
        super.NaviRouteInfo_NoSticky(type);
    }

    @Override
    public void updateStatusinfo(int type) {
        super.updateStatusinfo(type);
    }

    @Override
    public void setLayoutMode(int mode, int id) {
        super.setLayoutMode(mode, id);
    }

    @Override
    public void CheckReroutingFailErrmsg(int out) {
        super.CheckReroutingFailErrmsg(out);
    }
}
