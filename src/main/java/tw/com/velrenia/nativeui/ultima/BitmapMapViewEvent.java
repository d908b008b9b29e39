/*
 * Map bitmap view that, after each parent draw, reads scale values from the native PapagoJNI layer
 * and posts them to the handler given by SetHandler. Two messages go out per frame: 3019 with the
 * scale and the zero-based scale level, then 3016 with the scale meter. Before SetHandler is
 * called, or after it is given null, nothing is read or sent.
 */
package tw.com.velrenia.nativeui.ultima;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;

import com.pelnevan.PapagoJNI;

import tw.com.velrenia.nativeui.BaseBitmapView;

public class BitmapMapViewEvent extends BaseBitmapView {
    private Handler m_ProcessHandler = null;

    public BitmapMapViewEvent(Context context) {
        super(context);
        m_bShowFPS = false;
        m_bShowDEMO = false;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An exception from the native reads or sending is printed, so drawing finishes
        // regardless.
        try {
            updateAllInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void SetHandler(Handler handler) {
        m_ProcessHandler = handler;
    }

    private void getScaleMeterInfo() {
        int iScaleMeter;
        Message msg;
        if (m_ProcessHandler != null) {
            iScaleMeter = PapagoJNI.Jni_GetScaleMeter();
            msg = m_ProcessHandler.obtainMessage();
            msg.arg1 = iScaleMeter;
            msg.what = 3016;

            m_ProcessHandler.sendMessage(msg);
        }
    }

    private void getProfielScale() {
        //1.取得比例尺
        Message msg;
        if (m_ProcessHandler != null) {
            msg = m_ProcessHandler.obtainMessage();
            msg.arg1 = PapagoJNI.Jni_GetScale();
            // The level is shifted to start at zero: native level 5 is sent as 4.
            msg.arg2 = PapagoJNI.Jni_GetScaleLevel() - 1;
            msg.what = 3019;

            m_ProcessHandler.sendMessage(msg);
        }
    }

    private void updateAllInfo() {
        // Runs once per draw, so the handler receives 3019 then 3016 each frame.
        getProfielScale();
        getScaleMeterInfo();
    }
}
