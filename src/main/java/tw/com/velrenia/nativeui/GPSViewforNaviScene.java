/*
 * Draws GPS satellite signals on a SurfaceView from a background thread. Callers push satellite
 * lists through repaintSatellites into a bounded queue. The thread takes lists from that queue and
 * keeps redrawing while it runs. The surface callbacks set the drawing size and start the thread,
 * and surfaceDestroyed stops it, joins it and drops it. Frame drawing, size changes and queue
 * offers all lock on the SurfaceHolder, so the drawing areas never change in the middle of a
 * frame.
 */
package tw.com.velrenia.nativeui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.GpsSatellite;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnevan.PapagoJNI;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class GPSViewforNaviScene extends SurfaceView implements SurfaceHolder.Callback {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "GPSView";
	/**
	 * Null between surfaceDestroyed and the next surfaceCreated, which is why every method here
	 * checks it first.
	 */
	private DrawGPSThread DrawGPSthread;

	public GPSViewforNaviScene(Context context) {
		super(context);
		DrawGPSthread = null;
		init(context);
	}

	public GPSViewforNaviScene(Context context, AttributeSet attrs) {
		super(context, attrs);
		DrawGPSthread = null;
		init(context);
	}

	public GPSViewforNaviScene(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DrawGPSthread = null;
		init(context);
	}

	private void init(Context context) {
		// SurfaceView
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// surface view thread
		DrawGPSthread = new DrawGPSThread(holder, context, new Handler() {
			@Override
			public void handleMessage(Message m) {
				int what = m.what;
			}
		});
		this.setKeepScreenOn(true);
	}

	/**
	 * Safe to call from any thread. Before the thread exists or after teardown, the list is
	 * ignored.
	 */
	public void repaintSatellites(List<GpsSatellite> lstSatellites) {
		if (DrawGPSthread != null) {
			DrawGPSthread.repaintSatellites(lstSatellites);
		}
	}

	public DrawGPSThread getThread() {
		return DrawGPSthread;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (DrawGPSthread != null) {
			DrawGPSthread.setSurfaceSize(width, height);
		}
	}

	/**
	 * doStart must run before start. Otherwise run sees bRunning false and ends after the first
	 * frame. surfaceDestroyed sets the field to null, so a surface created later in this view's
	 * life builds a new thread here.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (DrawGPSthread == null) {
			DrawGPSthread = new DrawGPSThread(holder, getContext(), new Handler());
		}
		if (DrawGPSthread != null) {
			DrawGPSthread.doStart();
			DrawGPSthread.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean bRetry = true;

		if (DrawGPSthread != null) {
			// Clearing bRunning is what ends the run loop. The interrupt alone would not stop it,
			// because take is only called when the queue is not empty and so never waits.
			DrawGPSthread.pause();

			DrawGPSthread.clearbmp();

			DrawGPSthread.interrupt();
		}

		while (bRetry) {
			try {
				if (DrawGPSthread != null) {
					// Waits up to 600 ms per try and repeats until the thread is dead. Only then
					// is the field cleared, so a later surfaceCreated builds a new Thread, since a
					// Thread cannot be started twice.
					DrawGPSthread.join(600);
					if (!DrawGPSthread.isAlive()) {
						DrawGPSthread.queue = null;
						DrawGPSthread = null;
						bRetry = false;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	class DrawGPSThread extends Thread {

		private SurfaceHolder mSurfaceHolder;
		private Handler mHandler;
		private Context mContext;

		/** Flag used to pause and resume this. */
		boolean bRunning = false;

		int m_nWidth = 0;
		int m_nHeight = 0;
		Paint paint;
		/**
		 * This field initializer reads the enclosing view's resources. The sizes below scale by
		 * it: at density 3.0 the bar half-height is 9 px and the circle radius is 30 px.
		 */
		final float densityMultiplier = getResources().getDisplayMetrics().density;

		/**
		 * These fixed sizes apply only until setSurfaceSize replaces the right and bottom edges;
		 * top and left stay 0.
		 */
		Rect m_rDrawSatelliteSignalArea = new Rect(0, 0, 610, 710);
		Rect m_rDrawSatelliteNOArea = new Rect(0, 0, 680, 710);
		Rect m_rDrawSignal = new Rect(0, 0, 0, 0);

		private Bitmap m_BackGroudBitmap;
		private Bitmap m_satelliteBitmap;
		
		float m_nGPSSignal_BarWidth = 3 * densityMultiplier;
		float m_nGPSSignal_CycleRadius = 10 * densityMultiplier;

		/**
		 * Holds at most 60 lists. repaintSatellites adds to it and run takes from it.
		 */
		public LinkedBlockingQueue<List<GpsSatellite>> queue;

		public DrawGPSThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			queue = new LinkedBlockingQueue<List<GpsSatellite>>(60);
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
			mContext = context;

			paint = new Paint();
			paint.setSubpixelText(true);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			paint.setColor(Color.RED);
			paint.setTextSize(12 * densityMultiplier);
			paint.setTextAlign(Align.CENTER);
		}

		public void setRunning(boolean b) {
			bRunning = b;
		}

		/**
		 * Starts the drawing loop.
		 */
		public void doStart() {
			synchronized (mSurfaceHolder) {
				setRunning(true);
			}
		}

		/**
		 * Stops the drawing loop.
		 */
		public void pause() {
			synchronized (mSurfaceHolder) {
				setRunning(false);
			}
		}

		/* Callback invoked when the surface dimensions change. */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				m_nWidth = width;
				m_nHeight = height;
				
				// init our drawing rect
				m_rDrawSatelliteSignalArea.bottom = m_rDrawSatelliteSignalArea.top
						+ m_nHeight;
				m_rDrawSatelliteSignalArea.right = m_rDrawSatelliteSignalArea.left
						+ m_nWidth;
				// The signal area spans the full height and the width minus 25 dp on the right,
				// and the number strip is the last 20 dp. Example: width 1080 at density 3 gives a
				// signal right edge of 1005 and a strip from 1020 to 1080.
				m_rDrawSatelliteSignalArea.right -= (int) (25 * densityMultiplier);

				m_rDrawSatelliteNOArea.top = m_rDrawSatelliteSignalArea.top;
				m_rDrawSatelliteNOArea.left = m_nWidth
						- (int) (20 * densityMultiplier);
				m_rDrawSatelliteNOArea.bottom = m_rDrawSatelliteSignalArea.bottom;
				m_rDrawSatelliteNOArea.right = m_nWidth;

			}
		}

		public void repaintSatellites(List<GpsSatellite> lstSatellites) {
			synchronized (mSurfaceHolder) {
				try {
					// offer does not block: when 60 lists are already waiting, it returns false
					// and this list is dropped.
					queue.offer(lstSatellites);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void doDrawBG(Canvas canvas) {
			canvas.drawBitmap(m_BackGroudBitmap, 0, 0, null);
		}

		@SuppressLint("NewApi")
		private void doDraw(Canvas canvas, List<GpsSatellite> lstSatellites) {
			if (canvas != null) {
				// CLEAR wipes the whole canvas to transparent before each frame. The shared paint
				// then keeps SRC for every later draw.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				if (lstSatellites != null) {
					for (int i = 0; i < lstSatellites.size(); i++) {
						drawSatellite(canvas, lstSatellites.get(i));
					}
				}
				Paint p = new Paint();
				p.setTextSize(48);
				// The centre text shows the fix count, a slash, the list size, a tab and the
				// change count, all read from PapagoJNI static fields. It is green when more than
				// 3 satellites are in the fix.
				if (PapagoJNI.fix_satellite_number > 3) {
					p.setColor(Color.GREEN);
				} else {
					p.setColor(Color.RED);
				}
				canvas.drawText(String.valueOf(PapagoJNI.fix_satellite_number)
						+ "/" + String.valueOf(PapagoJNI.satelliteList.size())
						+ "\t" + PapagoJNI.satelliteschangecount,
						canvas.getWidth() / 2, canvas.getHeight() / 2, p);
			}
		}

		private void drawSatellite(Canvas canvas, GpsSatellite sate) {
			int nEl = (int) sate.getElevation();
			double dAz = sate.getAzimuth();
			int nAz = 180;
			int nY = 0;
			int nXsim = 0;

			// Shifts the azimuth by half a turn: 0 becomes 180, 90 becomes 270, and 270 becomes
			// 90.
			if (dAz < 180) {
				nAz = nAz + (int) dAz;
			} else {
				nAz = (int) dAz - nAz;
			}

			int nX = m_rDrawSatelliteNOArea.left;
			nX += (m_rDrawSatelliteNOArea.right - m_rDrawSatelliteNOArea.left)
					* nEl / 90;
			nY = m_rDrawSatelliteNOArea.top;
			// Maps the shifted azimuth linearly down the strip. Example: a strip height of 1800
			// and nAz 270 give top + 1350.
			nY += (m_rDrawSatelliteNOArea.bottom - m_rDrawSatelliteNOArea.top)
					* nAz / 360;
			int snr = (int) sate.getSnr();
			// The bar fills the signal width minus 2 at SNR 40 and scales linearly with SNR.
			// Example: width 1005 and SNR 30 give 1003 * 30 / 40 = 752. An SNR of zero or less
			// draws no bar.
			nXsim = (m_rDrawSatelliteSignalArea.right - m_rDrawSatelliteSignalArea.left) - 2;
			if (snr > 0) {
				nXsim = nXsim * snr / 40;
			} else {
				nXsim = 0;
			}

			// keep the bar and circle inside the signal area
			if (nY - m_nGPSSignal_CycleRadius - m_nGPSSignal_BarWidth < m_rDrawSatelliteSignalArea.top) {
				// Each shift is the radius plus the bar width (39 px at density 3). It is
				// truncated to int by the compound assignment.
				nY += m_nGPSSignal_CycleRadius;
				nY += m_nGPSSignal_BarWidth;
			}
			if (nY + m_nGPSSignal_CycleRadius + m_nGPSSignal_BarWidth > m_rDrawSatelliteSignalArea.bottom) {
				nY -= m_nGPSSignal_CycleRadius;
				nY -= m_nGPSSignal_BarWidth;
			}
			
			// The bar is a horizontal strip twice the bar width tall, centred on nY and starting
			// at the left edge of the signal area.
			m_rDrawSignal.bottom = (int) (nY + m_nGPSSignal_BarWidth);
			m_rDrawSignal.top = (int) (nY - m_nGPSSignal_BarWidth);
			m_rDrawSignal.left = (m_rDrawSatelliteSignalArea.left);
			m_rDrawSignal.right = (int) (m_rDrawSatelliteSignalArea.left
					+ nXsim
					);

			// Green marks a satellite used in the fix and yellow one that is not. The colour
			// applies to both the bar and the circle.
			if (sate.usedInFix()) {
				paint.setColor(Color.GREEN);
			} else {
				paint.setColor(Color.YELLOW);
			}
			canvas.drawRect(m_rDrawSignal, paint);
			// The circle sits on the strip's left edge, half a radius above nY. The two-digit PRN
			// is then drawn at nY in red, centred by the paint's alignment.
			canvas.drawCircle(m_rDrawSatelliteNOArea.left, nY
					- m_nGPSSignal_CycleRadius / 2, m_nGPSSignal_CycleRadius,
					paint);

			paint.setColor(Color.RED);
			canvas.drawText(String.format("%02d", sate.getPrn()),
					m_rDrawSatelliteNOArea.left, nY, paint);
		}

		/*
		 * Run
		 */
		@Override
		public void run() {
			Canvas c;

			// draw first
			c = null;
			try {
				// This frame is drawn before bRunning is checked, so it always appears: a cleared
				// canvas with only the centre text.
				c = mSurfaceHolder.lockCanvas(null);
				synchronized (mSurfaceHolder) {
					doDraw(c, null);
				}
			} finally {
				// do this in a finally so that if an exception is thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null) {
					mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}

			// the last taken list is drawn again while the queue is empty
			List<GpsSatellite> lstSatellites;
			lstSatellites = null;
			while (bRunning) {
				try {
					// Testing isEmpty first keeps take from waiting, so the loop draws one frame
					// per lockCanvas without pause.
					if(!queue.isEmpty()){
						lstSatellites = queue.take();
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				try {
					// lockCanvas returns null when the surface is not available, so doDraw and the
					// finally block both check for null.
					c = mSurfaceHolder.lockCanvas();

					synchronized (mSurfaceHolder) {
						doDraw(c, lstSatellites);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		private double degreeToRadian(double degree) {
			return degree * Math.PI / 180;
		}

		/**
		 * Maps SNR ranges to levels 4 to 9. Example: 30 gives 6. A negative or NaN SNR fails every
		 * test and gives 0.
		 */
		private int snrToSignalLevel(float snr) {
			int level = 0;
			if (snr >= 0 && snr < 5) {
				level = 4;
			} else if (snr >= 5 && snr < 10) {
				level = 5;
			} else if (snr >= 10 && snr < 50) {
				level = 6;
			} else if (snr >= 50 && snr < 100) {
				level = 7;
			} else if (snr >= 100 && snr < 500) {
				level = 8;
			} else if (snr >= 500) {
				level = 9;
			}
			return level;
		}

		public void clearbmp() {
		}

	}
}
