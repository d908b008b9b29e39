/*
 * Shows a map that native code renders, and passes touch input back to that code. A background
 * RenderThread runs in a loop: it asks the native side to update, copies its pixel buffer into a
 * bitmap, draws that bitmap flipped onto the surface and can lay POI icons on top. The surface
 * callbacks size the bitmap and start and stop the thread. The holder serves as the lock that the
 * callbacks and the thread share. One-finger touches go to native code as mouse messages and
 * two-finger touches as pinch or rotation steps, while private helpers read native values and post
 * them to the Handler passed to setHandler.
 */
package tw.com.velrenia.nativeui.s1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnevan.PapagoJNI;

import java.nio.Buffer;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.ppgclass.javaSDrawPOI;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviRouteInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSNaviStickyResult;
import tw.com.velrenia.nativeui.ppgclass.javaSRipeGPSInfo;
import tw.com.velrenia.nativeui.ppgclass.javaSSpeedCamera;

public class MapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private String tag = MapSurfaceView.class.getSimpleName();
    private SurfaceHolder holder;
    private RenderThread renderThread = null;
    private Handler handler = null;
    private Context context;
    private boolean showPoi = false;
    /**
     * Reassigned for each POI drawn, so after a frame it holds the last icon used.
     */
    private Bitmap bmp_poi = null;
    /**
     * angle_base is fixed when the second finger goes down, and each rotation is measured against
     * it; angle_delta only records the latest difference.
     */
    private float angle_base, angle_delta;

    public MapSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    void init(Context context) {
        // In the layout editor nothing is set up, so holder and renderThread stay null; the
        // surface callbacks check renderThread for null for this reason.
        if (isInEditMode())
            return;
        this.context = context;
        this.holder = getHolder();
        holder.addCallback(this);
        setFocusableInTouchMode(true);
        renderThread = new RenderThread(holder, context);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderThread != null)
            renderThread.setSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so after surfaceDestroyed clears renderThread a fresh
        // one is built here; on the first creation the thread from init is used.
        if (renderThread == null)
            renderThread = new RenderThread(this.holder, context);
        if (renderThread != null) {
            renderThread.setSize(this.getWidth(), this.getHeight());
            // running must be true before start, otherwise run's loop exits at once.
            renderThread.resumeRendering();
            renderThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            // Clearing running lets the loop end after the current frame, and the join below then
            // waits for it.
            renderThread.pause();
            renderThread.interrupt();
        }
        boolean retry = true;
        // Joins in 600 ms steps until the thread has exited. After that renderThread is null,
        // so a later surfaceCreated creates and starts a new thread.
        while (retry) {
            try {
                if (renderThread != null) {
                    renderThread.join(600);
                    if (!renderThread.isAlive()) {
                        renderThread = null;
                        retry = false;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public RenderThread getThread() {
        return renderThread;
    }

    class RenderThread extends Thread {
        private SurfaceHolder holder;
        private Context context;
        private Bitmap bmp = null;
        private int bmp_press = 0;
        private Matrix matrix;
        private Paint paint = null;
        private int width = 0;
        private int height = 0;
        boolean running = false;
        private boolean fps_show = false;
        FpsCounter fpsCounter;

        public void setRunning(boolean running) {
            this.running = running;
        }

        public RenderThread(SurfaceHolder holder, Context context) {
            this.holder = holder;
            this.context = context;
            // The bit count picks the bitmap format in setSize: 24 gives ARGB_8888 and 16 gives
            // RGB_565; any other value leaves bmp null, so no map is drawn.
            bmp_press = PapagoJNI.Jni_GetBitCount();
            width = PapagoJNI.width;
            height = PapagoJNI.height;
            // The native buffer is bottom-up, so flip it vertically
            matrix = new Matrix();
            matrix.setScale(1, -1);
            // Row y is drawn at height minus y; with height 480, row 0 lands at 480 and row 480 at
            // 0. The height comes from PapagoJNI at construction, and setSize does not rebuild the
            // matrix.
            matrix.postTranslate(0, height);
            paint = new Paint();
            paint.setDither(true);

            // With fps_show false, fpsCounter stays null, and run guards its use with the same
            // flag.
            if (fps_show) {
                fpsCounter = new FpsCounter();
                fpsCounter.start(System.nanoTime());
            }
        }

        public void resumeRendering() {
            synchronized (holder) {
                setRunning(true);
            }
        }

        public void pause() {
            synchronized (holder) {
                setRunning(false);
            }
        }

        public void setSize(int width, int height) {
            // The bitmap is swapped under the holder lock, so run never copies pixels into a
            // recycled bitmap in the middle of a frame.
            synchronized (holder) {
                this.width = width;
                this.height = height;
                if (bmp != null) {
                    bmp.recycle();
                    bmp = null;
                }

                if (bmp_press == 24)
                    bmp = Bitmap.createBitmap(this.width, this.height,
                            Bitmap.Config.ARGB_8888);
                else if (bmp_press == 16)
                    bmp = Bitmap.createBitmap(this.width, this.height,
                            Bitmap.Config.RGB_565);

            }
        }

        @Override
        public void run() {
            Canvas canvas = null;
            while (running) {
                try {
                    // lockCanvas can return null, for example before the surface is ready; the
                    // frame is then skipped and finally has nothing to unlock.
                    canvas = holder.lockCanvas();
                    synchronized (holder) {
                        if (bmp != null && canvas != null && PapagoJNI.bmp_buffer != null) {

                            // The map is updated before the copy so the buffer holds this frame's
                            // pixels.
                            PapagoJNI.updateMap();

                            bmp.copyPixelsFromBuffer(PapagoJNI.bmp_buffer);
                            ((Buffer) PapagoJNI.bmp_buffer).position(0);
                            canvas.drawBitmap(bmp, matrix, paint);
                            /**
                             * Draw the POI icons centred on their positions.
                             */
                            if (showPoi && PapagoJNI.arraylist_DrawPOI.size() > 0) {
                                for (int i = 0; i < PapagoJNI.arraylist_DrawPOI.size(); i++) {
                                    javaSDrawPOI drawPoi = (javaSDrawPOI) PapagoJNI.arraylist_DrawPOI.get(i);
                                    // The index is padded to three digits after the prefix: index
                                    // 7 gives "poi_0007" and index 1234 gives "poi_01234".
                                    String drawableName = "poi_0" + String.format("%03d", drawPoi.index);
                                    int resId = getResources().getIdentifier(drawableName, "drawable",
                                            context.getPackageName());
                                    // getIdentifier returns 0 when no drawable has that name, so
                                    // such POIs are skipped.
                                    if (resId > 0) {
                                        bmp_poi = ((BitmapDrawable) context.getResources()
                                                .getDrawable(resId)).getBitmap();
                                        // A 32x32 icon at (100, 200) gets its top-left corner at
                                        // (84, 184); the halves use integer division.
                                        canvas.drawBitmap(bmp_poi, (drawPoi.x - (bmp_poi.getWidth() / 2)),
                                                (drawPoi.y - (bmp_poi.getHeight() / 2)), paint);
                                    }
                                }
                            }
                        }
                        if (fps_show) {
                            paint.setColor(Color.RED);
                            paint.setTextSize(32);
                            fpsCounter.tick();
                            // On an 800x480 surface the text starts at (600, 240).
                            canvas.drawText("FPS[" + fpsCounter.getFpsText() + "]", width
                                            - (width / 4), height - (height / 2), paint);
                        }
                    }
                } catch (Exception e) {
                    // A failing frame is logged and the loop goes on; finally posts every canvas
                    // that was locked.
                    e.printStackTrace();
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    // touch map
    private boolean pinching = false;
    /**
     * pinchENDing stays set after the second finger lifts and until the remaining finger comes up,
     * so that finger sends no moves and its release reaches native code only as a cleared flag.
     */
    private boolean pinchENDing = false;

    /*
     * For two pointers only the lower bits of the action are checked, because
     * when a second finger goes down the MotionEvent combines the pointer index
     * (shifted to the left) with the actual action code.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        if (pointerCount == 1) {
            // Codes 0, 1 and 2 for down, up and move go to native code with the coordinates cut to
            // int; the unmasked action works here because one pointer carries no index bits.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!pinching)
                        PapagoJNI.pre_setMouseMessage(0, (int)event.getX(), (int)event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    if (pinchENDing) {
                        pinchENDing = false;
                    } else {
                        PapagoJNI.pre_setMouseMessage(1, (int)event.getX(), (int)event.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!pinching && !pinchENDing) {
                        PapagoJNI.pre_setMouseMessage(2, (int)event.getX(), (int)event.getY());
                    }
                    break;
            }
        } else if (pointerCount == 2) {
            // Events whose two pointers share an X coordinate are consumed without reaching native
            // code, except when a finger lifts.
            if (event.getX(0) == event.getX(1)
                    && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_1_UP) {
                HelperUtil.logError(tag, "catch " + "0");
                return true;
            }
            final int action = (event.getAction() & MotionEvent.ACTION_MASK);
            float currentAngle;
            float angleDiff;
            switch (action) {
                case MotionEvent.ACTION_POINTER_1_DOWN:
                    pinching = true;
                    // getX() and getY() without an index read the first pointer, so rotation
                    // follows the first finger around the view centre.
                    angle_base = (float) computeAngle(event.getX(), event.getY());
                    PapagoJNI.Jni_process_touch(0, (int) event.getX(0), (int) event.getY(0),(int) event.getX(1), (int) event.getY(1));
                    break;
                case MotionEvent.ACTION_POINTER_1_UP:
                    pinchENDing = true;
                    pinching = false;
                    PapagoJNI.Jni_process_touch(2, (int) event.getX(0), (int) event.getY(0),(int) event.getX(1), (int) event.getY(1));
                    break;
                case MotionEvent.ACTION_MOVE:
                    currentAngle = (float) computeAngle(event.getX(), event.getY());
                    angleDiff = currentAngle - angle_base;
                    // With a base of 30° and a current angle of 50°, the difference of 20 sets the
                    // map angle. A difference of 3 counts as a pinch step. A base of 350° and a
                    // current angle of 10° gives -340, which is outside the range and is handled
                    // as a pinch, so rotating across 0° does not turn the map.
                    if (Math.abs(angleDiff) > 5 && Math.abs(angleDiff) < 180) {
                        // The value passed is the total turn since the second finger went down,
                        // not the change since the last move.
                        PapagoJNI.Jni_SetMapAngle(angleDiff);
                    } else {
                        PapagoJNI.Jni_process_touch(1, (int) event.getX(0), (int) event.getY(0),(int) event.getX(1), (int) event.getY(1));
                    }
                    angle_delta = angleDiff;
                    break;
            }
        }
        return true;
    }

    /**
     * Moves the point to axes centred on the view with y pointing up and returns its angle from
     * the positive x axis, from 0 to 360 counterclockwise. On an 800x480 view a touch at (600,
     * 140) gives x = 200 and y = 100, which is in quadrant 1, so asin(100 / 223.6) ≈ 26.6°.
     */
    private double computeAngle(double x, double y) {
        double horizontalMiddle = getWidth() / 2.0;
        double verticalMiddle = getHeight() / 2.0;
        double actualX = x - horizontalMiddle;
        double actualY = getHeight() - y - verticalMiddle;
        switch (quadrant(actualX, actualY)) {
            case 1:
                return Math.asin(actualY / Math.hypot(actualX, actualY)) * 180 / Math.PI;

            case 2:
                return 180 - Math.asin(actualY / Math.hypot(actualX, actualY)) * 180 / Math.PI;

            case 3:
                return 180 + (-1 * Math.asin(actualY / Math.hypot(actualX, actualY)) * 180 / Math.PI);

            case 4:
                // In quadrant 4 asin is negative, so adding 360 maps -30° to 330°.
                return 360 + Math.asin(actualY / Math.hypot(actualX, actualY)) * 180 / Math.PI;

            default:
                return 0;
        }
    }

    private static int quadrant(double x, double y) {
        // Points on an axis count as being on the right or the upper side.
        if (x >= 0) {
            return y >= 0 ? 1 : 4;
        } else {
            return y >= 0 ? 2 : 3;
        }
    }

    private void getCompassAngel() {
        // Each of these helpers reads one native value, puts it in a Message from the handler
        // under a fixed what code and sends it.
        int angel = PapagoJNI.Jni_GetMapAngle();
        Message message = this.handler.obtainMessage();
        message.arg1 = angel;
        message.what = 3017;
        handler.sendMessage(message);
    }

    private void getScaleMeterInfo() {
        int scaleMeter = PapagoJNI.Jni_GetScaleMeter();
        Message message = this.handler.obtainMessage();
        message.arg1 = scaleMeter;
        message.what = 3016;
        handler.sendMessage(message);
    }

    private void getSpeedCameraInfo() {
        javaSSpeedCamera speedCamera = PapagoJNI.Jni_GetSpeedWarningObj();
        // When the native side returns null, nothing is posted; the helpers below that carry
        // objects do the same.
        if (speedCamera != null) {
            Message message = this.handler.obtainMessage();
            message.obj = speedCamera;
            message.what = 3013;
            handler.sendMessage(message);
        }
    }

    private void getStickyResult() {
        javaSNaviStickyResult StickyResult = PapagoJNI.Jni_NaviGetStickyResult();
        if (StickyResult != null) {
            Message message = this.handler.obtainMessage();
            message.obj = StickyResult;
            message.what = 3012;
            handler.sendMessage(message);
        }
    }

    private void getProfielScale() {
        Message message = this.handler.obtainMessage();
        message.arg1 = PapagoJNI.Jni_GetScale();
        // The level is shifted down by one: a native level of 1 is sent as 0.
        message.arg2 = PapagoJNI.Jni_GetScaleLevel() - 1;
        message.what = 3019;
        handler.sendMessage(message);
    }

    private void getPushPOIdata() {
        javaSGisObjects SGisObjects = PapagoJNI.Jni_GetScreenObject();
        if (SGisObjects != null) {
            Message message = this.handler.obtainMessage();
            message.obj = SGisObjects;
            message.what = 3021;
            handler.sendMessage(message);
        }
    }

    private void getGpsInfo() {
        javaSRipeGPSInfo gpsLocaktion = PapagoJNI.Jni_GetNaviGPSInfo();
        if (gpsLocaktion != null) {
            Message message = this.handler.obtainMessage();
            message.obj = gpsLocaktion;
            message.what = 3011;
            handler.sendMessage(message);
        }
    }

    private void getNaviRouteInfo() {
        javaSNaviRouteInfo naviRouteInfo = PapagoJNI.Jni_GetNaviMapRouteInfo();
        if (naviRouteInfo != null) {
            Message message = this.handler.obtainMessage();
            message.obj = naviRouteInfo;
            message.what = 3014;
            handler.sendMessage(message);
        }
    }

    private void setLayoutMode(int LayoutMode) {
        // A message is sent only once setHandler has supplied a handler.
        if (handler != null) {
            Message message = this.handler.obtainMessage();
            message.arg1 = LayoutMode;
            message.what = 3018;
            handler.sendMessage(message);
        }
    }
}
