/*
 * Draws a pixel buffer filled by native code onto the view, flipped vertically, then overlays an
 * optional frame read from a network stream and text lines for location providers, satellites, 3G,
 * Wi-Fi and GPS recording. onAttachedToWindow makes sure the shared PapagoJNI.bmp_buffer and the
 * local bitmap exist, then resume() starts a loop. In that loop each onDraw posts invalidateTask
 * 25 ms later, and the task invalidates again until pause() sets idle. The bitmap's size follows
 * resize() and onSizeChanged, and its pixel format follows the native bit count.
 */
package com.pelnevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.LocationProvider;
import android.os.Handler;
import android.view.View;

import com.ixretix.Papago;

import tw.com.velrenia.log.HelperUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

public class BitmapView extends View {
	private String logTag = "PAPAGO!Life-BitmapView";
	private String streamUrl = "http://cif.nfreeway.gov.tw/live-view/mjpg/video.cgi?camera=108";
	/**
	 * While true, invalidateTask does nothing, so the redraw loop ends after the current frame; it
	 * starts true, so the loop runs only after resume().
	 */
	private boolean idle = true;
	private JpegFrameReader stream = null;
	long lastFrameTime = 0;
	/**
	 * With 1, onDraw reads a fresh stream frame on every draw; with 0, it reads one frame, clears
	 * fetchPending, and then keeps redrawing that same bitmap.
	 */
	private int keepLastFrame = 1;
	private boolean fetchPending = true;
	private Bitmap frame = null;

	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Target box in pixels for the stream frame; onDraw scales the decoded frame, whatever its
	 * size, to fit this box.
	 */
	private int frameWidth = 200;
	private int frameHeight = 200;
	
	private Handler handler = null;
	/**
	 * 24 gives ARGB_8888 and 16 gives RGB_565; any other value leaves bitmap null, so onDraw skips
	 * all drawing but still schedules the next pass.
	 */
	private int bitCount = 16;
	
	// draw fps on screen
	private boolean showFps = true;
	int frameIndex = 0;
	long startMillis = System.currentTimeMillis();
	class FpsCounter {
		private double framePeriod;
		private double elapsed;
		private long lastMillis;
		private int window;
		
		public FpsCounter(int avgWindow) {
			window = avgWindow;
			reset();
		}
		
		public void reset() {
			framePeriod = 1.0 / window;
			lastMillis = System.currentTimeMillis();
			elapsed = 0;
		}
	}
	private FpsCounter fpsCounter = new FpsCounter(16); 
	
	private static int drawCount = 0;
	private int width = 320;
	private int height = 480;
	
    private final Paint paint = new Paint();
    public Bitmap bitmap = null;
    Matrix matrix = null;
    
	final float density = Papago.getAppContext().getResources().getDisplayMetrics().density;
	private final int margin = 40;
	private final int titleSize = 25;
	tw.com.velrenia.nativeui.s1.FpsCounter fpsMeter;
	
	public BitmapView(Context context) {
		super(context);
		matrix = new Matrix();
        // Scale -1 and then a shift by the display height maps row y to heightPixels - y; resize
        // and onDraw later redo this using the view height.
        matrix.setScale(1, -1);
        matrix.postTranslate(0, Papago.dm.heightPixels);
        paint.setDither(true);
        
        bitCount = PapagoJNI.Jni_GetBitCount();
        if (showFps) {
        	fpsMeter = new tw.com.velrenia.nativeui.s1.FpsCounter();
        	fpsMeter.start(System.nanoTime());
        }
        
	}
	
	public void resize(int _width, int _height) {
		width = _width;
		height = _height;
		if(null!=matrix){
			matrix.setScale(1, -1);
			matrix.postTranslate(0, _height);
		}
		// Only a size mismatch frees the old bitmap; a bitmap of equal size is kept, and the null
		// check below then skips allocation.
		if(null!=bitmap && (bitmap.getWidth() != width || bitmap.getHeight() != height)){
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}	
		if(bitmap==null){
			if(bitCount==24)
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			else if(bitCount==16)
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}		
	}
	
    public void setOffset(int x, int y) {
    	offsetX = x;
    	offsetY = y;
    }

    public void setFrameSize(int w, int h) {
    	frameWidth = w;
    	frameHeight = h;
    }

	public boolean loadStream(String param) {
    	stream = null;
    	if (null!=param) {
    		streamUrl = param;
    	}
    	// A null param reuses the last URL; a null reader means the connect failed, so fetching is
    	// turned off.
    	stream = JpegFrameReader.connect(streamUrl);
    	if (null!=stream) {
    		fetchPending = true;
    		return true;
    	} else {
    		fetchPending = false;
    		return false;
    	}
    }

    public void stopStream() {
    	stream = null;
    }
	
	public void setKeepLastFrame(int option) {
		// Any option other than 1 is stored as 0.
		if (option == 1)
			keepLastFrame = 1;
		else
			keepLastFrame = 0;
	}

	public void setHandler(Handler h) {
		this.handler = h;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		drawCount = 0;
		
		// onDetachedFromWindow nulls the matrix, so on reattach it is rebuilt here, with the paint
		// colour and text size set as well.
		if (null==matrix) {
			matrix = new Matrix();
	        matrix.setScale(1, -1);
	        matrix.postTranslate(0, Papago.dm.heightPixels);
	        paint.setDither(true);
			paint.setColor(Color.RED);
			paint.setTextSize(titleSize);
		}
		
		if (null==PapagoJNI.bmp_buffer) {
			System.gc();
			PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
			try {
				// Four bytes per screen pixel plus 10% slack; for example, 480x800 gives 1,536,000
				// bytes, times 1.1 = 1,689,600.
				int size = Integer.valueOf((int)(Papago.screenWidth * Papago.screenHeight * 4 * 1.1));
				PapagoJNI.bmp_buffer = ByteBuffer.allocateDirect(size);
			} catch (IllegalArgumentException e) {
				String msg = "bmp_buffer=null" + "Exception=" + e;
				HelperUtil.logDebug(logTag, "system.gc(), " + msg);
				System.gc();
				if (null!=handler) {
					handler.sendEmptyMessage(5);
				}
			}
		} 
		
		if (bitmap == null) {
			if (bitCount == 24) {
				 bitmap = Bitmap.createBitmap(width,
		                    height, Bitmap.Config.ARGB_8888);
			} else if (bitCount == 16) {
				 bitmap = Bitmap.createBitmap(width,
		                    height, Bitmap.Config.RGB_565);
			}
			
		}	
		// Starts the redraw loop once the buffer and bitmap have been prepared.
		resume();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The bitmap is replaced when either the width or the height changes.
		if (bitmap != null && (oldw != w || oldh != h)) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
		// The new size is stored before allocation so that a recreated bitmap matches the view.
		width = w;
		height = h;
		if (bitmap == null) {
			if (bitCount == 24) {
				 bitmap = Bitmap.createBitmap(width,
		                    height, Bitmap.Config.ARGB_8888);
			} else if (bitCount == 16) {
				 bitmap = Bitmap.createBitmap(width,
		                    height, Bitmap.Config.RGB_565);
			}
			
		}	
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		drawCount = 0;
		if (null!=matrix) {
			matrix = null;
		}
		// Once idle is set, the already-posted invalidateTask finds it and does not invalidate, so
		// the loop stops.
		pause();
		System.gc();
	}

	private boolean drawing = false;
	
	@Override
	public void onDraw(Canvas canvas) {
		assert(drawing == false);
		drawing = true;
		// Drawing happens only when both the bitmap and the native buffer exist; otherwise only
		// the next pass is scheduled.
		if(bitmap!=null && PapagoJNI.bmp_buffer!=null){
			PapagoJNI.updateMap();
			drawCount = 0;
			bitmap.copyPixelsFromBuffer(PapagoJNI.bmp_buffer);
			// copyPixelsFromBuffer advances the buffer position by the bytes it copied; rewinding
			// to 0 lets the next frame copy from the start instead of running past the end.
			PapagoJNI.bmp_buffer.position(0);
			matrix.setScale(1, -1);
			// Uses the view height; with height 480, source row 0 lands at 480 and row 480 lands
			// at 0.
			matrix.postTranslate(0, height);
			canvas.drawBitmap(bitmap, matrix, paint);	
			if (showFps) {
				paint.setColor(Color.RED);
				paint.setTextSize(32);
				
				fpsMeter.tick();
				
				canvas.drawText("FPS["+ fpsMeter.getFpsText() + "]", width/3, height/4, paint);
			}
			if (null != stream) {
				if (fetchPending) {
					try {
						// A read that throws leaves frame unchanged, so the previous frame is
						// drawn again.
						frame = stream.readBitmap();
					} catch (IOException e) {
					}

					if (0 == keepLastFrame)
						fetchPending = false;
				}

				if (null!=frame) {
					// Example: a 320x240 frame in the default 200x200 box gives scaleX 0.625 and
					// scaleY about 0.833, and the result is then moved to offsetX, offsetY.
					float scaleY = frameHeight / (float)frame.getHeight();
					float scaleX = frameWidth / (float)frame.getWidth();
					
					matrix.setScale(scaleX, scaleY);	
					matrix.postTranslate(offsetX, offsetY);
					canvas.drawBitmap(frame, matrix, paint);	
				}
			}
			
			// ShowRegisterScreen
			if (Papago.NeedRegister == 1)
			{
				paint.setColor(Color.RED);
		        paint.setTextSize(64);
		        canvas.drawText("DEMO", width/2 - 86, height/2 - 50, paint);
			}
        	
			// INITIAL_GPS
			if (PapagoJNI.loc_status == 1) {
				paint.setColor(Color.RED);
				paint.setTextSize(48);	
				
				String loc_msg = PapagoJNI.locationManager.isProviderEnabled("gps") ? "衛星訊號校正中..." : "您尚未開啟GPS衛星定位服務";
					
		        canvas.drawText(loc_msg, 12, height-height/4-50, paint);
		        
		        if (null!=PapagoJNI.location) {
		        	paint.setColor(Color.YELLOW);
		        	paint.setTextSize(32);
		        	String msg = "上次位置提供者 : " +  String.valueOf(PapagoJNI.location.getProvider().toUpperCase());
		        	 canvas.drawText(msg, 12, height-height/4, paint);
		        	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        	 msg = sdf.format(Long.valueOf(PapagoJNI.location.getTime()));
		        	 canvas.drawText(msg, 12, height-height/4+50, paint);
		        }		        
			}
			paint.setTextSize(28);
			// PROVIDER_STATUS
			if (PapagoJNI.locationManager.isProviderEnabled("gps"))
				paint.setColor(Color.GREEN);
			else
				paint.setColor(Color.RED);
			
			// Status lines are stacked 30 pixels apart, starting at one third of the view height;
			// each is green when its check passes and red when it fails.
			canvas.drawText("PROVIDER_GPS", 12, height/3, paint);
			
			if (PapagoJNI.locationManager.isProviderEnabled("network"))
				paint.setColor(Color.GREEN);
			else
				paint.setColor(Color.RED);
			
			canvas.drawText("PROVIDER_NETWORK", 12, height/3 + 30, paint);
			
			// SATELLITE_STATUS
			if (PapagoJNI.fix_satellite_number >= 3)
				paint.setColor(Color.GREEN);
			else
				paint.setColor(Color.RED);
			
			// Green needs at least 3 satellites; 2 or fewer shows red.
			canvas.drawText("Satellies Number : " + String.valueOf(PapagoJNI.fix_satellite_number), 12, height/3 + 60, paint);
			
			// CONNECT 3G STATUS
			if (PapagoJNI.check3GStatus())
				paint.setColor(Color.GREEN);
			else
				paint.setColor(Color.RED);
			
			canvas.drawText("3G", 12, height/3 + 90, paint);	        
			
			// CONNECT WIFI STATUS
			if (PapagoJNI.checkWifiStatus())
				paint.setColor(Color.GREEN);
			else
				paint.setColor(Color.RED);
			
			canvas.drawText("WIFI", 12, height/3 + 120, paint);	 
			if(PapagoJNI.gpsRecorder.recording)
			{
				paint.setColor(Color.RED);
				paint.setTextSize(25);
				// Prints o when the recorder's current status equals LocationProvider.AVAILABLE
				// and x otherwise, followed by latitude and longitude formatted with %d.
				canvas.drawText(String.format("%s,lat=%d,long=%d", (PapagoJNI.gpsRecorder.current.status==LocationProvider.AVAILABLE ? "o" : "x"),  PapagoJNI.gpsRecorder.current.latitude, PapagoJNI.gpsRecorder.current.longitude), 0, 150,paint);				
			}
		}
		
		// Posted on every pass, even when nothing was drawn; the 25 ms delay keeps the loop near
		// at most 40 redraws per second.
		postDelayed(invalidateTask, 25);
		drawing = false;
	}
	
    private Runnable invalidateTask = new Runnable() {
        public void run() {
            if (!idle) {
                invalidate();
            }
        }
    };

    public void pause() {
        idle = true;
    }

    public void resume() {
        // Only the change from idle to running invalidates, so repeated resume calls do not start
        // extra loops.
        if (idle) {
            idle = false;
            invalidate(); // Start the redraw loop
        }
    }
}
