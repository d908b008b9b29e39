/*
 * Shows frames drawn by native code: each draw asks PapagoJNI to update, copies its shared direct
 * byte buffer into a screen-sized bitmap, and draws that bitmap flipped vertically and scaled,
 * with optional FPS, DEMO and GPS overlays. Redrawing is a loop that reschedules itself: onDraw
 * posts a tick every 25 ms, and the tick invalidates the view until Stop sets the stopping flag;
 * Resume restarts it. Attaching allocates the buffer and bitmap and then resumes, a size change
 * rebuilds the bitmap and notifies the native layout, and detaching stops the loop and frees the
 * bitmap. Touches go to native code as one-pointer mouse messages or as two-pointer gesture
 * events.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelnevan.PapagoJNI;
import com.ixretix.Papago;

import java.nio.ByteBuffer;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.s1.FpsCounter;

public class BaseBitmapView extends View {
  
	public boolean m_bShowFPS = false;
	public boolean m_bShowDEMO = true;
	private String strLogTag = "BaseBitmapView";
	// ----------------------------for timer
    final float densityMultiplier;
    private final int FRAME_TICK_PER_SECOND = 40; // draw 40 ticks in ONE
                                                  // SECOND
    private final int MILLIS_PER_TICK = 1000 / FRAME_TICK_PER_SECOND;
    
    private boolean _isOnDrawing = false;
	/**
	 * Starts true, so nothing redraws until Resume. nextTick reads it, so Stop ends the loop at
	 * the next tick without removing the posted callback.
	 */
	private boolean b_is_stopping = true;
	private final Paint paint = new Paint();
	public Bitmap bmp = null;
	private Matrix m_matrix = null;
	/**
	 * Selects the bitmap format: 24 gives ARGB_8888 and 16 gives RGB_565. Any other value leaves
	 * bmp null, and onDraw then skips drawing.
	 */
	private int m_nBitCnt = 16;
    private int SCREEN_W = 320;
    private int SCREEN_H = 480;
	private Runnable nextTick = new Runnable() {
	        public void run() {
	            if (!b_is_stopping)
	                invalidate();
	        }
	    };
	/**
	 * Set while a second finger is down; it blocks single-pointer down and move messages.
	 */
	protected boolean m_bIsMultiTouchMove= false;
	/**
	 * Set when the second finger lifts, so the single-pointer up that ends the gesture is
	 * swallowed once instead of being sent as a release.
	 */
	protected boolean m_bIsMultiTouchUp= false;

	public BaseBitmapView(Context context) {
		super(context);
		
		densityMultiplier = this.getResources().getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(dm);
		SCREEN_W = dm.widthPixels;
		SCREEN_H = dm.heightPixels;
		// flip vertically, the native frame is stored bottom-up
		m_matrix = new Matrix();
		// Scaling y by -1 and then shifting by the screen height maps row y to height - y; with
		// height 480, row 0 lands at 480 and row 480 at 0.
		m_matrix.setScale(1.0f, -1.0f);
		m_matrix.postTranslate(0, dm.heightPixels);
		paint.setDither(true);
		
		m_nBitCnt = 16;
		if (m_bShowFPS) {
			fpsMaker = new FpsCounter();
			fpsMaker.start(System.nanoTime());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching nulls the matrix, so a reattached view rebuilds it here from the height stored
		// in Papago.dm.
		if (null == m_matrix) {
			m_matrix = new Matrix();
			m_matrix.setScale(1.0f, -1.0f);
			m_matrix.postTranslate(0, Papago.dm.heightPixels);
			paint.setDither(true);
			paint.setColor(Color.RED);
			paint.setTextSize(25);
		}
		if (PapagoJNI.bmp_buffer == null) {
			System.gc();

			PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
			try {
				// Capacity is width x height x 4 bytes plus 10%; for 320 x 480 that is 614400 x
				// 1.1 = 675840 bytes. If allocation fails, the exception is logged, the buffer
				// stays null and onDraw skips drawing.
				PapagoJNI.bmp_buffer = ByteBuffer
						.allocateDirect(Integer
								.valueOf((int) (Papago.screenHeight
										* Papago.screenWidth * 4 * 1.1)));
			} catch (IllegalArgumentException e) {
				HelperUtil.logDebug(strLogTag, "system.gc(), bmp_buffer=null" + "Exception=" + e);
				System.gc();
			}

		}
		if (null == bmp) {
			if (m_nBitCnt == 24)
				bmp = Bitmap.createBitmap(SCREEN_W, SCREEN_H,
						Config.ARGB_8888);
			else if (m_nBitCnt == 16)
				bmp = Bitmap.createBitmap(SCREEN_W, SCREEN_H,
						Config.RGB_565);
		}
		// Starts the redraw loop; Resume does nothing if the loop is already running.
		Resume();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The bitmap is dropped when either width or height changes; it is then recreated at
		// the new size below.
		if (bmp != null && (oldw != w || oldh != h)) {
			bmp.recycle();
			bmp = null;
			System.gc();
		}

		PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());

		SCREEN_W = Papago.screenWidth;
		SCREEN_H = Papago.screenHeight;
		
		// PapagoJNI receives the size before rounding; only the bitmap is rounded up, so 481 rows
		// become a 482-row bitmap.
		PapagoJNI.width = SCREEN_W;
		PapagoJNI.height = SCREEN_H;

		// bitmap dimensions are kept even
		if (SCREEN_W % 2 == 1)
			SCREEN_W++;
		if (SCREEN_H % 2 == 1)
			SCREEN_H++;

		if (null == bmp) {
			if (m_nBitCnt == 24)
				bmp = Bitmap.createBitmap(SCREEN_W, SCREEN_H,
						Config.ARGB_8888);
			else if (m_nBitCnt == 16)
				bmp = Bitmap.createBitmap(SCREEN_W, SCREEN_H,
						Config.RGB_565);

			// The native layout is notified only when a new bitmap was made, so a size callback
			// with unchanged dimensions does not trigger it.
			PapagoJNI.jniUpdateLayout();

		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (m_matrix != null) {
			m_matrix = null;
		}
		// Stopping first means any tick still queued finds the flag set and does not invalidate.
		Stop();
		if (bmp != null){
			bmp.recycle();
			bmp = null;
		}
		
		System.gc();
	}

	@Override
	public void onDraw(Canvas canvas) {
		_isOnDrawing = true;
		if (bmp != null && PapagoJNI.bmp_buffer != null) {
			PapagoJNI.updateMap();
			bmp.copyPixelsFromBuffer(PapagoJNI.bmp_buffer);
			// copyPixelsFromBuffer advances the buffer position by the bytes it copied; rewinding
			// to 0 lets the next frame read from the start again.
			PapagoJNI.bmp_buffer.position(0);
			// The y scale is negated to flip the bottom-up frame and stretched by an extra 0.01;
			// with both thresholds at 1.0 the matrix scales x by 1.0 and y by -1.01, then shifts
			// down by the display height.
			m_matrix.setScale(PapagoJNI.OnScaleThreshold_X, -PapagoJNI.OnScaleThreshold_Y-0.01f);
			m_matrix.postTranslate(0, PapagoJNI.mActivity.dm.heightPixels);
			canvas.drawBitmap(bmp, m_matrix, paint);
			if (m_bShowFPS) {

				paint.setColor(Color.RED);
				paint.setTextSize(64);
				fpsMaker.tick();
				canvas.drawText("FPS["+fpsMaker.getFpsText()+"]",  SCREEN_W/2, SCREEN_H/3,
						paint);
			}
			
			// DEMO is drawn only while the view flag is on and Papago.NeedRegister equals 1.
			if (m_bShowDEMO && Papago.NeedRegister ==1 ) {
				paint.setColor(Color.RED);
				paint.setTextSize(64);
				canvas.drawText("DEMO" , SCREEN_W/2-86, SCREEN_H/2-50,
						paint);	
			}
			if (PapagoJNI.gpsRecorder.recording)
			{
				paint.setColor(Color.RED);
				paint.setTextSize(25);
				// Status 2 shows o and anything else shows x, followed by the raw integer latitude
				// and longitude.
				canvas.drawText(String.format("%s,lat=%d,long=%d" ,
							PapagoJNI.gpsRecorder.current.status==2?"o":"x" , PapagoJNI.gpsRecorder.current.latitude,PapagoJNI.gpsRecorder.current.longitude), 0, 150,
						paint);	
			}	
		}
		// Posted even when there was nothing to draw, so the loop keeps polling until Stop.
		this.postDelayed(nextTick, MILLIS_PER_TICK);
		_isOnDrawing = false;
	}

	private FpsCounter fpsMaker;
	public void Stop() {
		b_is_stopping = true;
	}

	public void Resume() {
		if (b_is_stopping) {
			b_is_stopping = false;
			invalidate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

			int pointerCount = event.getPointerCount();

			// One pointer maps down, up and move to codes 0, 1 and 2 for pre_setMouseMessage, with
			// coordinates truncated to whole pixels.
			if (pointerCount == 1) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!m_bIsMultiTouchMove) {
						PapagoJNI.pre_setMouseMessage(0, (int) event.getX(),
								(int) event.getY());
					}
					break;
				case MotionEvent.ACTION_UP:

					if (m_bIsMultiTouchUp) {
						m_bIsMultiTouchUp = false;
					} else {
						PapagoJNI.pre_setMouseMessage(1, (int) event.getX(),
								(int) event.getY());
					}
					break;
				case MotionEvent.ACTION_MOVE:
						if (!m_bIsMultiTouchMove && !m_bIsMultiTouchUp ) {
							PapagoJNI.pre_setMouseMessage(2, (int) event
									.getX(), (int) event.getY());
					}
					break;
				}

			} else if (pointerCount == 2) {

				// Events whose two pointers share the same X are dropped, except when a finger
				// lifts.
				if (event.getX(0) == event.getX(1)
						&& (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP) {
					HelperUtil.logError(strLogTag, "catch 0");
					return true;
				}

				// Two-pointer codes for Jni_process_touch are 0 when a second finger goes down, 1
				// for a move and 2 when a finger lifts, each sent with both pointers' coordinates;
				// three or more pointers send nothing.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					m_bIsMultiTouchMove = true;
					PapagoJNI.Jni_process_touch(0, (int) event.getX(0),
							(int) event.getY(0), (int) event.getX(1),
							(int) event.getY(1));
					break;
				case MotionEvent.ACTION_MOVE:
					PapagoJNI.Jni_process_touch(1, (int) event.getX(0),
							(int) event.getY(0), (int) event.getX(1),
							(int) event.getY(1));

					break;
				case MotionEvent.ACTION_POINTER_UP:
					m_bIsMultiTouchUp = true;
					m_bIsMultiTouchMove = false;
					PapagoJNI.Jni_process_touch(2, (int) event.getX(0),
							(int) event.getY(0), (int) event.getX(1),
							(int) event.getY(1));
					break;
				}
			}

		super.onTouchEvent(event);
		// Returning true for every event keeps the view receiving the rest of the gesture.
		return true;
	}
}
