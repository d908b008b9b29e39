/*
 * Draws one horizontal signal bar per GPS satellite on a SurfaceView, with a circle and the
 * two-digit PRN at the right edge, placed vertically by azimuth and coloured by whether the
 * satellite is used in the fix. Callers push satellite lists through repaintSatellites into a
 * bounded queue, and a background drawing thread takes from that queue and redraws repeatedly
 * while its running flag is set. The surface callbacks drive the thread's lifecycle:
 * surfaceChanged lays out the drawing areas, surfaceCreated starts the thread, and
 * surfaceDestroyed stops it and waits for it to end. The holder object is the shared lock for the
 * running flag, the layout rectangles, queue offers and each frame's drawing.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.GpsSatellite;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnevan.PapagoJNI;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import tw.com.velrenia.gps.SatelliteInfo;

public class GPSView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String LOG_TAG = "GPSView";
	/**
	 * Created in init, recreated by surfaceCreated when null, and set to null by surfaceDestroyed
	 * once the thread has died, so every use checks for null.
	 */
	private DrawGPSThread DrawGPSthread = null;

	public GPSView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GPSView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GPSView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Registers this view for surface callbacks before the thread exists; surfaceChanged and
	 * surfaceCreated then act on the thread built here, and the screen stays on while the view is
	 * shown.
	 */
	private void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(GPSView.this);
		DrawGPSthread = new DrawGPSThread(holder, context, new Handler() {
			@Override
			public void handleMessage(Message m) {
				int state = m.what;
			}

		});
		this.setKeepScreenOn(true);
	}

	/**
	 * Lists passed while no thread exists are dropped.
	 */
	public void repaintSatellites(List<GpsSatellite> gpsSatelliteCount) {
		if (DrawGPSthread != null) {
			DrawGPSthread.repaintSatellites(gpsSatelliteCount);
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
	 * doStart must come before start so run sees the running flag set and enters its loop instead
	 * of exiting after the first frame.
	 */
	public void surfaceCreated(SurfaceHolder arg0) {
		if (DrawGPSthread == null) {
			DrawGPSthread = new DrawGPSThread(arg0, getContext(), new Handler());
		}
		if (DrawGPSthread != null) {
			DrawGPSthread.doStart();
			DrawGPSthread.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback stays registered so a later surfaceCreated starts a new drawing thread.

		if (DrawGPSthread != null) {
			// Clearing the flag makes run leave its loop after the current frame, and interrupt
			// wakes any blocking wait in the thread.
			DrawGPSthread.pause();
			DrawGPSthread.clearbmp();
			DrawGPSthread.interrupt();

		}
		// Wait until the drawing thread has finished
		boolean joinedDone = true;
		// Joins in 600 ms slices and ends once the thread is found dead, then drops its queue and
		// the reference, so this callback blocks until drawing has stopped.
		do {
			try {
				if (DrawGPSthread != null) {
					DrawGPSthread.join(600);

					if (!DrawGPSthread.isAlive()) {
						DrawGPSthread.queue = null;
						DrawGPSthread = null;
						joinedDone = false;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while (joinedDone);
		
		
	}
	
	// ================Graph Thread =================
		class DrawGPSThread extends Thread {
			/**
			 * Surface size from surfaceChanged; both stay 0 until the first call.
			 */
			int m_nWidth = 0, m_nHeight = 0;
			private Context mContext;
			private SurfaceHolder mSurfaceHolder;
			private Handler mHandler;
			boolean bRunning = false;
			final float densityMultiplier = getResources().getDisplayMetrics().density;
			private Bitmap m_satelliteBitmap;
			private Bitmap m_BackGroudBitmap;
			/**
			 * Starting sizes only; setSurfaceSize replaces them. The first rectangle holds the
			 * bars, the second is the narrow strip for circles and labels.
			 */
			Rect m_rDrawSatelliteSignalArea = new Rect(0, 0, 610, 710);
			Rect m_rDrawSatelliteNOArea = new Rect(0, 0, 680, 710);
			/**
			 * Reused for every satellite's bar so drawing allocates no rectangle per satellite.
			 */
			Rect m_rDrawSignal = new Rect(0, 0, 0, 0);
			Paint paint;
			float m_nGPSSignal_BarWidth = 3 * densityMultiplier;
			float m_nGPSSignal_CycleRadius = 10 * densityMultiplier;

			// Queue of satellite lists waiting to be drawn
			public LinkedBlockingQueue<List<GpsSatellite>> queue;

			public DrawGPSThread(SurfaceHolder surfaceHolder, Context context,
					Handler handler) {
				// Capacity 60; offer adds nothing when full, so a caller never blocks.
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
				paint.setTextAlign(Paint.Align.CENTER);
			}
			
			public void setRunning(boolean b) {
				bRunning = b;
			}

			public void doStart() {
				synchronized (mSurfaceHolder) {
					setRunning(true);
				}
			}
			
			public void pause() {
				synchronized (mSurfaceHolder) {
					setRunning(false);
				}
			}
			
			/**
			 * Example at density 3 with a 1080x600 surface: bar area right = 1080 - 75 = 1005 and
			 * bottom 600; label strip from 1080 - 60 = 1020 to 1080, leaving a 5 dp gap between
			 * them.
			 */
			public void setSurfaceSize(int width, int height) {
				synchronized (mSurfaceHolder) {
					m_nWidth = width;
					m_nHeight = height;
					m_rDrawSatelliteSignalArea.bottom = m_rDrawSatelliteSignalArea.top + m_nHeight;
					m_rDrawSatelliteSignalArea.right = m_rDrawSatelliteSignalArea.left + m_nWidth
							- (int)(25 * densityMultiplier);
					
					m_rDrawSatelliteNOArea.top = m_rDrawSatelliteSignalArea.top;
					m_rDrawSatelliteNOArea.left = m_nWidth - (int)(20 * densityMultiplier);
					m_rDrawSatelliteNOArea.bottom = m_rDrawSatelliteSignalArea.bottom;
					m_rDrawSatelliteNOArea.right = m_nWidth;
				}
			}
			
			/**
			 * Runs under the same lock the drawing thread holds while it draws.
			 */
			public void repaintSatellites(List<GpsSatellite> gpsSatelliteCount) {
				synchronized (mSurfaceHolder) {
					try {
						queue.offer(gpsSatelliteCount);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			private void doDrawBG(Canvas canvas) {
				canvas.drawBitmap(m_BackGroudBitmap, 0, 0, null);
			}
			
			/**
			 * CLEAR wipes the whole surface to transparent each frame, then SRC lets later shapes
			 * replace pixels outright.
			 */
			private void doDraw(Canvas canvas, List<GpsSatellite> satellites) {
				if (canvas != null) {
					// Transparency
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					// Draw a transparent color
					canvas.drawPaint(paint);
					// Restore paint mode
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

					// On Android N and later the satellites argument is ignored and the static
					// list kept in PapagoJNI is drawn instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						for (int i = 0; i < PapagoJNI.satelliteInfoList.size(); i++) {
							drawSatellite(canvas, PapagoJNI.satelliteInfoList.get(i));
						}
					} else {
						if (null != satellites) {
							for (int i = 0; i < satellites.size(); i++)
								drawSatellite(canvas, satellites.get(i));
						}
					}
					
				}
			}
			
			/**
			 * Adding or subtracting 180 moves azimuth 0 to the middle. With a 600 px tall strip,
			 * az 90 becomes 270 and y = 600 * 270 / 360 = 450; az 270 becomes 90 and y = 150.
			 */
			private void drawSatellite(Canvas canvas, GpsSatellite satellite) {
				int elevation = (int) satellite.getElevation();
				double az = satellite.getAzimuth();

				int azimuth = 0;
				if (az < 180)
					azimuth = (int) az + 180;
				else
					azimuth = (int) az - 180;

				// Calculate x, y axis
				int x = m_rDrawSatelliteNOArea.left
						+ (m_rDrawSatelliteNOArea.right - m_rDrawSatelliteNOArea.left) * elevation / 90;
				int y = m_rDrawSatelliteNOArea.top
						+ (m_rDrawSatelliteNOArea.bottom - m_rDrawSatelliteNOArea.top) * azimuth / 360;
				// Signal intensity
				int nSNR = (int) satellite.getSnr();
				// Two pixels less than the bar area; e.g. 1005 - 0 - 2 = 1003, so SNR 20 gives
				// 1003 * 20 / 40 = 501. Values above 40 run past that width.
				int nSignalWidth = (m_rDrawSatelliteSignalArea.right - m_rDrawSatelliteSignalArea.left) - 2;
				int nSignal = 0;
				if (nSNR > 0) {
					nSignal = nSignalWidth * nSNR / 40; // an SNR of 40 fills the whole bar width
				}
				// Shifts y inward by radius plus bar width so the circle and bar stay inside the
				// area; at density 3 (radius 30, bar 9) a y of 20 fails 20 - 39 < 0 and becomes
				// 59.
				if (y - m_nGPSSignal_CycleRadius - m_nGPSSignal_BarWidth < m_rDrawSatelliteSignalArea.top)
					y = (int) ((int) (y + m_nGPSSignal_CycleRadius) + m_nGPSSignal_BarWidth);
				if (y + m_nGPSSignal_CycleRadius + m_nGPSSignal_BarWidth > m_rDrawSatelliteSignalArea.bottom)
					y = (int) ((int) (y - m_nGPSSignal_CycleRadius) - m_nGPSSignal_BarWidth);
				// The bar is twice the bar width tall, centred on y, and starts at the area's left
				// edge.
				m_rDrawSignal.bottom = (int) (y + m_nGPSSignal_BarWidth);
				m_rDrawSignal.top = (int) (y - m_nGPSSignal_BarWidth);
				m_rDrawSignal.left = m_rDrawSatelliteSignalArea.left;
				m_rDrawSignal.right = m_rDrawSatelliteSignalArea.left + nSignal;
				// Green for satellites used in the fix, yellow otherwise; the label is then drawn
				// red over the circle.
				if (satellite.usedInFix()) {
					paint.setColor(Color.GREEN);
				} else {
					paint.setColor(Color.YELLOW);
				}
				canvas.drawRect(m_rDrawSignal, paint);
				// The circle is centred on the strip's left edge, half a radius above y.
				canvas.drawCircle((float) m_rDrawSatelliteNOArea.left, (float) (y - m_nGPSSignal_CycleRadius / 2),
						m_nGPSSignal_CycleRadius, paint);

				paint.setColor(Color.RED);
				canvas.drawText(String.format("%02d", satellite.getPrn()), (float) m_rDrawSatelliteNOArea.left, (float) y,
						paint);
			}
			
			/**
			 * Same layout and colours as the GpsSatellite overload, applied to SatelliteInfo
			 * entries from the native list.
			 */
			private void drawSatellite(Canvas canvas, SatelliteInfo satellite) {
				int elevation = (int) (satellite.getElevation());
				double az = satellite.getAzimuth();

				int azimuth = 0;
				if (az < 180)
					azimuth = (int) az + 180;
				else
					azimuth = (int) az - 180;

				// Calculate x, y axis
				int x = m_rDrawSatelliteNOArea.left
						+ (m_rDrawSatelliteNOArea.right - m_rDrawSatelliteNOArea.left) * elevation / 90;
				int y = m_rDrawSatelliteNOArea.top
						+ (m_rDrawSatelliteNOArea.bottom - m_rDrawSatelliteNOArea.top) * azimuth / 360;
				// Signal intensity
				int nSNR = (int) (satellite.getSnr());
				int nSignalWidth = (m_rDrawSatelliteSignalArea.right - m_rDrawSatelliteSignalArea.left) - 2;
				int nSignal = 0;
				if (nSNR > 0) {
					nSignal = nSignalWidth * nSNR / 40; // an SNR of 40 fills the whole bar width
				}
				if (y - m_nGPSSignal_CycleRadius - m_nGPSSignal_BarWidth < m_rDrawSatelliteSignalArea.top)
					y = (int) ((int) (y + m_nGPSSignal_CycleRadius) + m_nGPSSignal_BarWidth);
				if (y + m_nGPSSignal_CycleRadius + m_nGPSSignal_BarWidth > m_rDrawSatelliteSignalArea.bottom)
					y = (int) ((int) (y - m_nGPSSignal_CycleRadius) - m_nGPSSignal_BarWidth);
				m_rDrawSignal.bottom = (int) (y + m_nGPSSignal_BarWidth);
				m_rDrawSignal.top = (int) (y - m_nGPSSignal_BarWidth);
				m_rDrawSignal.left = m_rDrawSatelliteSignalArea.left;
				m_rDrawSignal.right = m_rDrawSatelliteSignalArea.left + nSignal;
				if (satellite.usedInFix()) {
					paint.setColor(Color.GREEN);
				} else {
					paint.setColor(Color.YELLOW);
				}
				canvas.drawRect(m_rDrawSignal, paint);
				canvas.drawCircle((float) m_rDrawSatelliteNOArea.left, (float) (y - m_nGPSSignal_CycleRadius / 2),
						m_nGPSSignal_CycleRadius, paint);

				paint.setColor(Color.RED);
				canvas.drawText(String.format("%02d", satellite.getPrn()), (float) m_rDrawSatelliteNOArea.left, (float) y,
						paint);
			}
			
			/**
			 * Draws one frame first with no list, which only clears below Android N, then redraws
			 * in a loop until the running flag is cleared.
			 */
			@Override
			public void run() {
				List<GpsSatellite> satellites = null;
				Canvas c = null;
				try {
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

				while (bRunning) {
					// keep the last list when nothing new has been queued
					try {
						// take is called only when the queue is not empty, so it never waits;
						// otherwise the previous list is drawn again.
						if (!queue.isEmpty()) {
							satellites = queue.take();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						// lockCanvas can return null when the surface is not ready; doDraw skips a
						// null canvas and unlock is called only for a non-null one.
						c = mSurfaceHolder.lockCanvas();
						synchronized (mSurfaceHolder) {
							doDraw(c, satellites);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					finally {
						// do this in a finally so that if an exception is thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}
				}
			}

			/**
			 * Multiplies by pi over 180, e.g. 180 degrees gives pi.
			 */
			private double degreeToRadian(double degree) {
				return (degree * Math.PI / 180.0);
			}

			/**
			 * Maps SNR bands to levels 4 to 9, e.g. 25 falls in [10, 50) and gives 6; negative
			 * values match no band and give 0.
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
